import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    static int state;
    static Vector sharedItems;
    Vector items = new Vector();
    private Vector pendingItems;
    private boolean enabled;
    private static MenuScreen activeMenu;
    GameData player;
    static int[] cellValues;
    static int levelCount;
    static short[][] levelData;
    private int frameTick = 0;
    /**
     * 10 (x, y) pairs in world coordinates, used as a ring.
     */
    private int[] trailPoints = new int[20];
    private int trailIndex = 0;
    int columns;
    private int heading = 0;
    /**
     * Holds [0] phase, [1] mode or first counter, and [2] step or second counter.
     */
    int[] cursorState = new int[3];
    /**
     * -1 means the idle labels are not shown.
     */
    private int idleTicks = -1;
    private Sprite popup;
    private Sprite flashSprite;
    public static int[] optionSlots = new int[5];
    private int delayA = 0;
    private int delayB = 0;
    private int cursorCol;
    private int cursorRow;
    Sprite[] sprites;
    private static int[] headingFrames = {1, 8, 5, 5, 6, 7};
    private static int[] thresholds = {50, 88, 100};
    private static int[] offsetsX = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] curveTable = {0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    /**
     * jumpTable and gravityTable are indexed by the same step (0 to 7) and must keep the same
     * length.
     */
    private static int[] jumpTable = {9, 3, -3, -3, 1, 6, 9, 11};
    private static int[] gravityTable = {76, 71, 64, 57, 51, 46, 42, 41};
    /**
     * These 9 entries match the 9 bursts of phase 8. Entries 6 to 8 are also mirrored.
     */
    private static int[] spawnXTable = {-25, 25, 5, 10, -10, -15, 28, 56, 84};
    private static int[] spawnYTable = {5, 35, 5, 25, 15, 50, 0, 0, 0};
    private int labelWidth;
    private int labelHeight;
    /**
     * Hit boxes indexed by row, at most 16. A value of -1 means unset.
     */
    private int[] hitLeft = new int[16];
    private int[] hitRight = new int[16];
    private int[] hitTop = new int[16];
    private int[] hitBottom = new int[16];
    private int[] itemLeft = new int[16];
    private int[] itemRight = new int[16];
    private int[] itemTop = new int[16];
    private int[] itemBottom = new int[16];
    private int alpha = 0;
    private int clipRight = 0;
    private int clipTop = 0;
    private int clipBottom = 0;
    private int flash = 0;
    private static int[][] textColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
            {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] menuColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    private static int errorCode;
    private static String lockName = "gs_mutex";
    private int loadProgress;
    private int loadTotal;
    private boolean crashed = false;
    private String errorName = "";
    private int[] itemIds;
    private String[] labels;
    private int[] itemValues;
    private int itemCount;
    private int selectedIndex;
    private int rowHeight;
    private int rowGap;
    int visibleRows;
    int scrollOffset;
    private String statusText;
    private int barOffsetY;
    private static int currentState;
    private boolean blinking;
    private boolean fading;
    private int hoverIndex = -1;
    private int arrowOffset;
    private int arrowSize;
    private static int panelPadding = 7;
    private boolean musicEnabled = true;
    private int cursorX = -1;
    private int cursorY = -1;
    private int dragIndex = -1;
    public static int focusedCell;
    private int tileCol = -1;
    private int tileRow = -1;
    private int offsetX;
    private int offsetY;
    private int touchX;
    private int touchY;
    private int anchorX;
    private int anchorY;
    private int anchorOffset;
    private Image backBuffer = null;
    private int[] drawOrder;
    /**
     * Column 0 is the node index into itemTable, and column 2 is the frame of sprites[22].
     */
    private int[][] enemyTable = {{13, 373, 0, 0}, {15, 374, 1, 1}, {17, 375, 2, 2}, {12, 377, 3, 3}, {14, 378, 4, 4},
            {16, 380, 6, 5}, {18, 381, 5, 6}, {19, 382, 7, 7}};
    /**
     * cellXs and cellYs are parallel and must keep the same length. Coordinates lie in a 680-unit
     * space.
     */
    private static short[] cellXs = {128, 118, 470, 454, 544, 212, 60, 389, 216, 164, 360, 14, 550, 218, 13, 4, 380, 568,
            342, 488};
    private static short[] cellYs = {475, 188, 476, 168, 227, 226, 380, 537, 350, 59, 75, 511, 341, 525, 226, 86, 383,
            484, 200, 26};

    public final void renderScreen(Graphics graphics) {
        if (!crashed) {
            try {
                // String literals with equal contents are one shared object, so this block shares
                // its monitor with any other code that locks on an equal literal. Painting waits
                // for that other code and excludes it.
                synchronized (lockName) {
                    // Every frame starts with all 16 hit boxes at -1, which marks them as unset.
                    // Only boxes written while drawing this frame can be hit.
                    for (int index = 0; index < 16; index++) {
                        hitLeft[index] = -1;
                        hitRight[index] = -1;
                        hitTop[index] = -1;
                        hitBottom[index] = -1;
                    }
                    alpha = -1;
                    clipRight = -1;
                    clipTop = -1;
                    clipBottom = -1;
                    flash = -1;
                    // States 102 and 103 always paint the list.
                    if (state != 103 && state != 102) {
                        if (state == 155) {
                            // loading screen
                            if (sprites[0] == null) {
                                loadSprite(121);
                                loadSprite(122);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            selectScreen(2);
                            setCurrentValue(0);
                            drawText(graphics, text(10), screenWidth >> 1, 5, 17);
                            if (sprites[0] != null) {
                                // fillLevel runs from 5 when nothing is loaded to 15 when
                                // loadProgress reaches loadTotal. For example, 3 of 6 gives 10.
                                // loadTotal must be nonzero: a division by zero throws, and the
                                // catch below turns that into the error banner.
                                int fillLevel = 5 + loadProgress * 10 / loadTotal;
                                // One bar fits per 60 px after a 30 px margin. For example, width
                                // 240 gives 3 bars.
                                int barCount = (screenWidth - 30) / 60;
                                // The shift binds after the subtractions, so the whole difference
                                // is halved to centre the row of bars. For example, width 240,
                                // three bars and a 40 px sprite give (240-120-40)>>1 = 40.
                                int startX = screenWidth - (barCount - 1) * 60 - sprites[1].width() >> 1;
                                int barY = barOffsetY + 138;
                                for (int bar = 0; bar < barCount; bar++) {
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    sprites[1].draw(graphics, startX + bar * 60, barY, 0, 2);
                                    int level;
                                    // A random jitter makes each bar flicker around the common
                                    // level. Negative results are clamped to 0.
                                    if ((level = fillLevel + (randomRange(0, 4) + randomRange(0, 4) - 5)) < 0) {
                                        level = 0;
                                    }
                                    // The clip top moves up 276/15 px per level, so the fill grows
                                    // from the bottom. At level 15 the clip opens at barOffsetY.
                                    graphics.setClip(0, barOffsetY + 276 - level * 276 / 15, screenWidth, screenHeight);
                                    sprites[0].draw(graphics, startX + 7 + bar * 60, barY, 0, 2);
                                }
                            }
                        } else if (state >= 500) {
                            if (state == 501) {
                                if (currentState == 1021) {
                                    drawMenu(graphics);
                                } else if (currentState == 1087 && cursorState[0] == 7) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    int step = cursorState[2];
                                    int playerX;
                                    // Here step*scale<<2 is (step*scale)·4, and *20/20 leaves it
                                    // unchanged. For example, width 240, scale 2 and step 10 give
                                    // 160. The result is floored at screenWidth/3.
                                    if ((playerX = screenWidth - (step * player.scale << 2) * 20 / 20) < screenWidth / 3) {
                                        playerX = screenWidth / 3;
                                    }
                                    int groundY = screenHeight * 3 >> 2;
                                    int object = itemTable[focusedCell][0];
                                    int objectX = (screenWidth << 1) / 3 - playerX;
                                    sprites[7].draw(graphics, objectX - (objectTable[object][0] >> 1),
                                            groundY - objectTable[object][1], object, 0);
                                    int bounce;
                                    // Variant 0 maps cursorState[1] to a lift of 0, 2 or 3 px.
                                    // Other variants jitter randomly, and variant 3 is lifted 20
                                    // px more.
                                    if (player.variant == 0) {
                                        if ((bounce = cursorState[1]) == 2) {
                                            bounce = 3;
                                        } else if (bounce != 0) {
                                            bounce = 2;
                                        }
                                    } else {
                                        bounce = randomRange(0, 1);
                                        if (player.variant == 3) {
                                            bounce += 20;
                                        }
                                    }
                                    sprites[19].draw(graphics, playerX, groundY - bounce + 5, player.variant, 0);
                                    selectScreen(1);
                                    setCurrentValue(0);
                                    drawText(graphics, text(426), screenWidth >> 1, 15, 17);
                                    drawInfoPanel(graphics, false, 50, 35);
                                    drawBorderTiles(graphics);
                                } else if (currentState == 1087 && cursorState[0] == 9 || currentState == 1003) {
                                    // overview map split into four quadrants
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    selectScreen(1);
                                    setCurrentValue(0);
                                    // This centres the 300 px map. It goes negative on screens
                                    // narrower than 300.
                                    int mapX = screenWidth - 300 >> 1;
                                    // This is the room left for a title after the 300 px map and
                                    // fixed margins of 5, 15 and 15. For example, height 400
                                    // leaves 65. With a 15 px line that gives mapY = 40.
                                    int titleSpace = screenHeight - 300 - 5 - 15;
                                    titleSpace -= 15;
                                    int lineHeight = getScreenValue(2);
                                    int mapY;
                                    // If not even one text line fits, the title is dropped and the
                                    // map is pinned 5 px from the top.
                                    if (titleSpace < lineHeight) {
                                        mapY = 5;
                                    } else {
                                        selectScreen(2);
                                        setCurrentValue(0);
                                        drawText(graphics, text(435), screenWidth >> 1, 0, 17);
                                        mapY = titleSpace + lineHeight >> 1;
                                    }
                                    graphics.setColor(138, 138, 138);
                                    graphics.fillRect(mapX, mapY, 300, 300);
                                    // Cells are drawn from the last index down, so lower-numbered
                                    // cells end up on top.
                                    for (int cell = cellXs.length - 1; cell >= 0; cell--) {
                                        int type;
                                        int color;
                                        int size;
                                        switch (type = itemTable[cell][0]) {
                                            case 2:
                                                color = 16383148;
                                                size = 4;
                                                break;
                                            case 3:
                                                color = 16296875;
                                                size = 5;
                                                break;
                                            case 4:
                                                color = 9736896;
                                                size = 6;
                                                break;
                                            case 11:
                                                color = 16699750;
                                                size = 6;
                                                break;
                                            case 12:
                                                color = 11711154;
                                                size = 8;
                                                break;
                                            default:
                                                color = 16383148;
                                                // Here size equals type. Type 0 gives size 0, and
                                                // that cell is skipped below.
                                                size = type - 2 + 2;
                                                break;
                                        }
                                        if (size != 0) {
                                            graphics.setColor(0);
                                            // Cell coordinates live in a 680-unit space and are
                                            // scaled to the 300 px map. For example, X 544 gives
                                            // 240. The black rectangle one pixel larger on every
                                            // side forms the outline.
                                            graphics.fillRect(mapX + cellXs[cell] * 300 / 680 - 1,
                                                    mapY + cellYs[cell] * 300 / 680 - 1, size + 2, size + 2);
                                            graphics.setColor(color);
                                            graphics.fillRect(mapX + cellXs[cell] * 300 / 680,
                                                    mapY + cellYs[cell] * 300 / 680, size, size);
                                        }
                                    }
                                    graphics.setColor(0);
                                    graphics.drawLine(mapX, mapY + 150 - 1, mapX + 300, mapY + 150 - 1);
                                    graphics.drawLine(mapX + 150, mapY, mapX + 150, mapY + 300);
                                    selectScreen(1);
                                    setCurrentValue(0);
                                    // Doubling the coordinate and dividing by 680 maps it to
                                    // quadrant 0 or 1. For example, Y 475 gives 950/680 = 1.
                                    // Coordinates must stay below 680 for the result to stay in
                                    // 0..1.
                                    int quadrantRow = (cellYs[player.targetIndex] << 1) / 680;
                                    int quadrantCol = (cellXs[player.targetIndex] << 1) / 680;
                                    sprites[19].draw(graphics, mapX + 75 + quadrantCol * 150,
                                            mapY + (quadrantRow + 1) * 150, player.variant, 0);
                                    int lockOffsetX = 150 - sprites[4].pixelWidth(13) >> 1;
                                    int lockOffsetY = 150 - sprites[4].pixelHeight(13) >> 1;
                                    boolean[] locked = new boolean[4];
                                    boolean[] unlocking = new boolean[4];
                                    // The fall-through is deliberate. Level 1 locks quadrants 1 to
                                    // 3, level 2 locks 2 and 3, level 3 locks only 3, and any
                                    // other level locks none.
                                    switch (player.level) {
                                        case 1:
                                            locked[1] = true;
                                        case 2:
                                            locked[2] = true;
                                        case 3:
                                            locked[3] = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    int animStep = cursorState[2];
                                    // During the unlock animation (1087, phase 9) the quadrant for
                                    // the current level is marked unlocking: level 2 unlocks 1, 3
                                    // unlocks 2 and 4 unlocks 3. It is then drawn even though
                                    // locked[] is false for it.
                                    if (currentState == 1087 && cursorState[0] == 9) {
                                        if (player.level == 4) {
                                            unlocking[3] = true;
                                        } else if (player.level == 3) {
                                            unlocking[2] = true;
                                        } else if (player.level == 2) {
                                            unlocking[1] = true;
                                        }
                                    }
                                    // The clip is saved because the quadrant loop narrows it. It
                                    // is restored before the cursor frames are drawn.
                                    int clipX = graphics.getClipX();
                                    int clipY = graphics.getClipY();
                                    int clipWidth = graphics.getClipWidth();
                                    int clipHeight = graphics.getClipHeight();
                                    int tileWidth = sprites[21].width();
                                    int tileHeight = sprites[21].height();
                                    for (int quadrant = 0; quadrant < unlocking.length; quadrant++) {
                                        // quadrant/2 picks the column and quadrant%2 the row. This
                                        // makes 0 bottom-left, 1 top-left, 2 bottom-right and 3
                                        // top-right.
                                        int quadX = mapX + quadrant / 2 * 150;
                                        int quadY = mapY + (150 - quadrant % 2 * 150);
                                        if (locked[quadrant] || unlocking[quadrant]) {
                                            // The cover tiles vanish once an unlocking quadrant
                                            // passes step 10, while its lock sprite keeps
                                            // animating.
                                            if (!unlocking[quadrant] || animStep <= 10) {
                                                graphics.setClip(quadX, quadY, 150, 150);
                                                for (int tileY = 0; tileY < 150; tileY += tileHeight) {
                                                    for (int tileX = 0; tileX < 150; tileX += tileWidth) {
                                                        sprites[21].draw(graphics, quadX + tileX, quadY + tileY, 0);
                                                    }
                                                }
                                            }
                                            int shakeX = 0;
                                            int shakeY = 0;
                                            if (unlocking[quadrant]) {
                                                if (animStep < 10) {
                                                    shakeY = randomRange(-1, 2);
                                                } else {
                                                    graphics.setClip(mapX, mapY, 300, 300);
                                                    int fallStep;
                                                    // This is a parabola in fallStep: -10f + 5f²/2. For
                                                    // f = 1, 4 and 6 it gives -8, 0 and 30, so the lock
                                                    // rises briefly and then drops. The clip was widened
                                                    // to the whole map so the lock stays visible once it
                                                    // leaves its quadrant.
                                                    shakeY = (fallStep = animStep - 10) * -10
                                                            + (fallStep * 5 * fallStep >> 1);
                                                }
                                            }
                                            // While delayB is positive, the quadrant numbered
                                            // delayA shakes. The same two fields are used below as
                                            // the scene translation.
                                            if (delayB > 0 && delayA == quadrant) {
                                                shakeX = randomRange(-1, 2);
                                                shakeY = randomRange(-1, 2);
                                            }
                                            drawFrame2(graphics, quadX + lockOffsetX + shakeX,
                                                    quadY + lockOffsetY + shakeY, 13, 0);
                                        }
                                    }
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    // The two corner frames mark the top-left and bottom-right
                                    // corners of the 150 px cell at cursorCol, cursorRow.
                                    sprites[13].draw(graphics, mapX + cursorCol * 150, mapY + cursorRow * 150, 0, 0);
                                    sprites[13].draw(graphics, mapX + (cursorCol + 1) * 150,
                                            mapY + (cursorRow + 1) * 150, 1, 0);
                                    if (screenHeight < 128) {
                                        mapY -= 4;
                                    }
                                    drawText(graphics, text(440), screenWidth >> 1, mapY + 300 + 5, 17);
                                } else {
                                    // The whole scene is offset by (delayA, delayB). The matching
                                    // translate at the end of this branch undoes it, so the two
                                    // must stay paired.
                                    graphics.translate(delayA, delayB);
                                    // Anchor 20 is TOP|LEFT in Graphics.
                                    graphics.drawImage(backBuffer, offsetX, offsetY, 20);
                                    // Tiles are 170 px, so this is the world position of the
                                    // screen's top-left corner.
                                    int viewX = tileCol * 170 - offsetX;
                                    int viewY = tileRow * 170 - offsetY;
                                    int playerX = anchorX - viewX;
                                    int playerY = anchorY + anchorOffset - viewY;
                                    if (player.variant == 3) {
                                        playerY += randomRange(-1, 2) - 20;
                                    }
                                    sprites[19].draw(graphics, playerX, playerY, player.variant, 0);
                                    hoverIndex = -1;
                                    // Enemy markers, and the hover hit test below, exist only
                                    // while the player is neither armed, hidden nor frozen.
                                    if (!player.armed && !player.hidden && !player.frozen) {
                                        for (int enemy = 0; enemy < enemyTable.length; enemy++) {
                                            int node = enemyTable[enemy][0];
                                            int object = itemTable[node][0];
                                            int objectWidth = objectTable[object][0];
                                            int objectHeight = objectTable[object][1];
                                            int markerX = nodeX(node) - viewX + (objectWidth >> 1)
                                                    - (sprites[23].pixelWidth(0) >> 1);
                                            int markerY = nodeY(node) - viewY + objectHeight
                                                    - (sprites[23].pixelHeight(0) >> 1);
                                            sprites[23].draw(graphics, markerX, markerY, 0, 0);
                                            sprites[22].draw(graphics, markerX + 9, markerY + 11, enemyTable[enemy][2], 0);
                                            // The test uses a 45x45 box with strict bounds. If
                                            // markers overlap, the last enemy in the table wins
                                            // hoverIndex.
                                            if (touchX > markerX && touchX < markerX + 45 && touchY > markerY
                                                    && touchY < markerY + 45) {
                                                hoverIndex = enemy;
                                            }
                                        }
                                    }
                                    selectScreen(2);
                                    if (currentState != 1087) {
                                        if (!player.armed && !player.hidden && !player.frozen
                                                && player.targetSlot >= 0 && player.targetId >= 0
                                                && player.targetId < itemTable.length) {
                                            int object = itemTable[player.targetId][0];
                                            int targetX = nodeX(player.targetId) + (objectTable[object][0] >> 1) - viewX;
                                            int targetY = nodeY(player.targetId) - viewY + (objectTable[object][1] >> 1);
                                            // bob flips every 4 frames to make the target marker
                                            // bounce 8 px.
                                            boolean bob = (frameTick >> 2) % 2 == 0;
                                            // The target counts as on screen only outside the top
                                            // 19 px and bottom 36 px, which the overlays cover.
                                            if (targetX >= 0 && targetX < screenWidth && targetY >= 19
                                                    && targetY < screenHeight - 36) {
                                                drawFrame2(graphics, targetX, targetY - (bob ? 8 : 0), 21, 0);
                                            } else {
                                                // target is off screen: point an arrow at it from the screen edge
                                                int topRange = (screenHeight >> 1) - 115;
                                                int bottomRange = (screenHeight >> 1) - 36;
                                                int halfWidth = screenWidth >> 1;
                                                int dx = targetX - (screenWidth >> 1);
                                                int dy = targetY - (screenHeight >> 1);
                                                int absDx = dx < 0 ? -dx : dx;
                                                // The top-edge crossing lies inside the screen width
                                                // only when |dx|·topRange/|dy| is less than
                                                // halfWidth. Because dy*topRange/-dy is exactly
                                                // -topRange, arrowY lands on the top edge.
                                                if (dy < 0 && absDx * topRange / -dy < halfWidth) {
                                                    int arrowX = (screenWidth >> 1) + dx * topRange / -dy;
                                                    int arrowY = (screenHeight >> 1) + dy * topRange / -dy;
                                                    drawFrame2(graphics, arrowX, arrowY, 11, 1);
                                                    drawFrame2(graphics, arrowX, arrowY + 48 - 12 + 8 - (bob ? 8 : 0),
                                                            21, 0);
                                                } else if (dy > 0 && absDx * bottomRange / dy < halfWidth) {
                                                    int arrowX = (screenWidth >> 1) + dx * bottomRange / dy;
                                                    int arrowY = (screenHeight >> 1) + dy * bottomRange / dy;
                                                    drawFrame2(graphics, arrowX, arrowY, 10, 33);
                                                    drawFrame2(graphics, arrowX, arrowY - 48 - (bob ? 8 : 0), 21, 0);
                                                } else {
                                                    // This branch is reached only after the top and
                                                    // bottom tests fail. With dx at zero, one of those
                                                    // earlier branches is taken unless dy is also zero,
                                                    // so absDx is nonzero here when the target is off
                                                    // centre.
                                                    int arrowY = (screenHeight >> 1) + dy * halfWidth / absDx;
                                                    int edgeX;
                                                    if ((edgeX = dx * halfWidth / absDx) > 0) {
                                                        int arrowX = edgeX + (screenWidth >> 1);
                                                        drawFrame2(graphics, arrowX, arrowY, 12, 10);
                                                        drawFrame2(graphics, arrowX - 48 + 12, arrowY - (bob ? 8 : 0),
                                                                21, 8);
                                                    } else {
                                                        int arrowX = edgeX + (screenWidth >> 1);
                                                        drawFrame2(graphics, arrowX, arrowY, 9, 2);
                                                        drawFrame2(graphics, arrowX + 48 - 12, arrowY - (bob ? 8 : 0),
                                                                21, 0);
                                                    }
                                                }
                                            }
                                        }
                                        int cursorHalfWidth = sprites[20].pixelWidth(0) >> 1;
                                        int cursorHalfHeight = sprites[20].pixelHeight(0) >> 1;
                                        // Progress thresholds: 25 adds a sparkle at the cursor, 50
                                        // adds a trail of 5 sparks, and 95 lengthens it to 10.
                                        if (player.progress() >= 25) {
                                            if (!blinking) {
                                                sprites[8].draw(graphics, touchX, touchY, frameTick % 3, 33);
                                            }
                                            if (player.progress() >= 50) {
                                                // trailPoints is a ring of 10 (x, y) pairs. Walking
                                                // back 2 ints per spark wraps from below 0 to 18,
                                                // the last pair. trailIndex must stay even so that
                                                // trail+1 stays in range.
                                                int trail = trailIndex;
                                                int sparkCount = 10;
                                                if (player.progress() < 95) {
                                                    sparkCount = 5;
                                                }
                                                for (int spark = 0; spark < sparkCount; spark++) {
                                                    trail -= 2;
                                                    if (trail < 0) {
                                                        trail = 18;
                                                    }
                                                    sprites[8].draw(graphics, trailPoints[trail] - viewX + cursorHalfWidth,
                                                            trailPoints[trail + 1] - viewY + cursorHalfHeight,
                                                            (frameTick % 3 + spark + (spark % 2 == 0 ? 2 : 0)) % 5, 33);
                                                }
                                            }
                                        }
                                        int cursorFrame = 0;
                                        if (blinking) {
                                            cursorFrame = frameTick % 4 + 1;
                                        }
                                        sprites[20].draw(graphics, touchX, touchY, cursorFrame, 0);
                                    }
                                    drawInfoPanel(graphics, true, 2, 2);
                                    if (idleTicks >= 0 && currentState == 1001) {
                                        // The idle labels slide 56 px up over ticks 0 to 9.
                                        // Between ticks 51 and 60 they slide back down, unless
                                        // altText is set. For example, tick 5 and tick 55 both
                                        // give 28.
                                        String leftLabel = text(GameMidlet.altText ? 42 : 438);
                                        arrowSize = textWidth(1, leftLabel);
                                        selectScreen(1);
                                        setCurrentValue(2);
                                        arrowOffset = 56;
                                        if (idleTicks < 10) {
                                            arrowOffset = arrowOffset * idleTicks / 10;
                                        } else if (idleTicks > 50 && !GameMidlet.altText) {
                                            arrowOffset = arrowOffset * (60 - idleTicks) / 10;
                                        }
                                        drawFrame(graphics, 0, screenHeight - arrowOffset, arrowSize + 5, 20);
                                        drawText(graphics, leftLabel, 2, screenHeight - arrowOffset, 20);
                                        // The right-hand label appears only once the player's
                                        // level is above 0.
                                        if (player.level > 0) {
                                            String rightLabel = text(GameMidlet.altText ? 43 : 439);
                                            arrowSize = textWidth(1, rightLabel);
                                            drawFrame(graphics, screenWidth - (arrowSize + 5), screenHeight - arrowOffset,
                                                    arrowSize + 5, 20);
                                            drawText(graphics, rightLabel, screenWidth - (arrowSize + 5) + 2,
                                                    screenHeight - arrowOffset, 20);
                                        }
                                    }
                                    drawBorderTiles(graphics);
                                    if (currentState == 1002) {
                                        selectScreen(2);
                                        int panelWidth = sprites[15].width();
                                        int panelX = screenWidth - panelWidth - 5;
                                        int rowY = drawHeader(graphics, panelX, 0) + 65;
                                        int centerX = panelX + (panelWidth >> 1);
                                        // The visible window runs from scrollOffset for
                                        // visibleRows rows, capped by itemCount. Hit boxes are
                                        // stored by row index, so rows must stay below 16.
                                        for (int row = scrollOffset; row < scrollOffset + visibleRows && row < itemCount; row++) {
                                            // Row 516 uses text style 4 and shows selection by
                                            // shifting 2 px down instead of highlighting.
                                            if (itemIds[row] == 516) {
                                                setCurrentValue(4);
                                            } else {
                                                setCurrentValue(0);
                                            }
                                            boolean highlighted = false;
                                            int pressOffset = 0;
                                            if (row == selectedIndex) {
                                                if (itemIds[row] == 516) {
                                                    pressOffset = 2;
                                                } else {
                                                    highlighted = true;
                                                }
                                            }
                                            drawTextAligned(graphics, labels[row], centerX, rowY + pressOffset, 17,
                                                    highlighted);
                                            itemLeft[row] = centerX - (textWidth(2, labels[row]) >> 1);
                                            itemRight[row] = centerX + (textWidth(2, labels[row]) >> 1);
                                            itemTop[row] = rowY;
                                            itemBottom[row] = rowY + rowHeight + rowGap;
                                            rowY += rowHeight + rowGap;
                                        }
                                    } else if (currentState == 1085) {
                                        drawSummary(graphics, screenWidth);
                                    } else if (currentState == 1087) {
                                        int phase;
                                        if ((phase = cursorState[0]) == 1) {
                                            int mode = cursorState[1];
                                            int step = cursorState[2];
                                            int baseX = nodeX(player.targetIndex) - tileCol * 170 + offsetX;
                                            int baseY = nodeY(player.targetIndex) - tileRow * 170 + offsetY;
                                            int frameSize = sprites[4].pixelWidth(4);
                                            if (mode == 0) {
                                                drawFrame2(graphics, baseX + jumpTable[step], baseY + gravityTable[step], 4, 0);
                                                // For the first three steps, frame 12 of sprites[7]
                                                // is redrawn clipped to the sprite box, so it
                                                // overlays only that area. The full-screen clip is
                                                // restored afterwards.
                                                if (step < 3) {
                                                    graphics.setClip(baseX + jumpTable[step], baseY + gravityTable[step],
                                                            frameSize, frameSize);
                                                    sprites[7].draw(graphics, baseX, baseY, 12, 0);
                                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                                }
                                            } else {
                                                // All modes other than 0 start from the last entry
                                                // of the step tables, the end point of the jump.
                                                int centerX = baseX + jumpTable[jumpTable.length - 1];
                                                int centerY = baseY + gravityTable[gravityTable.length - 1];
                                                if (mode == 1) {
                                                    drawFrame2(graphics, centerX, centerY, 4, 0);
                                                } else {
                                                    // eight pieces around the center, spreading outwards
                                                    for (int piece = 0; piece < 8; piece++) {
                                                        int pieceX;
                                                        int pieceY;
                                                        if (piece % 2 == 0) {
                                                            if (piece % 4 == 0) {
                                                                pieceX = 0;
                                                                pieceY = (1 - (piece >> 1)) * -frameSize;
                                                            } else {
                                                                pieceX = (2 - (piece >> 1)) * -frameSize;
                                                                pieceY = 0;
                                                            }
                                                        } else {
                                                            int diagonalX = piece < 4 ? -frameSize : frameSize;
                                                            int diagonalY = piece != 1 && piece != 7 ? frameSize : -frameSize;
                                                            // Scaling by 10/14 (about 1/√2) keeps the diagonal
                                                            // pieces at roughly the same distance from the
                                                            // centre as the axis pieces. With frameSize 28 the
                                                            // offset is 20 on each axis.
                                                            pieceX = diagonalX * 10 / 14;
                                                            pieceY = diagonalY * 10 / 14;
                                                        }
                                                        if (mode == 2 && step == 1) {
                                                            // In mode 2, step 1 pushes every piece out to 9/8 of
                                                            // its distance.
                                                            pieceX = pieceX * 9 >> 3;
                                                            pieceY = pieceY * 9 >> 3;
                                                        } else {
                                                            int spread;
                                                            // Piece n starts moving when step exceeds 2n - 1, so
                                                            // the pieces fly out one after another. The push
                                                            // grows with spread²/4: spread 2 doubles the offset,
                                                            // and spread 4 makes it five times the start.
                                                            if (mode == 4 && (spread = step - (piece << 1) + 1) > 0) {
                                                                pieceX += pieceX * spread * spread >> 2;
                                                                pieceY += pieceY * spread * spread >> 2;
                                                            }
                                                        }
                                                        drawFrame2(graphics, centerX + pieceX, centerY + pieceY, 4, 0);
                                                    }
                                                }
                                            }
                                        } else if (phase == 2) {
                                            int step = cursorState[2];
                                            selectScreen(2);
                                            setCurrentValue(0);
                                            String message;
                                            // This is a typewriter effect that shows min(step,
                                            // length) characters.
                                            int length = (message = text(293)).length();
                                            int messageWidth = textWidth(2, message);
                                            int shown = step;
                                            if (step > length) {
                                                shown = length;
                                            }
                                            String visible = message.substring(0, shown);
                                            int textY = screenHeight - 10 >> 1;
                                            int textX = screenWidth - messageWidth >> 1;
                                            drawTextAligned(graphics, visible, textX, textY, 20, false);
                                            // Because shown never exceeds length, this holds only
                                            // from 6 steps after the whole message is shown.
                                            // Sparkles then appear on both sides.
                                            if (step >= shown + 6) {
                                                textY += 15;
                                                sprites[8].draw(graphics, textX - 10, textY, frameTick / 3, 33);
                                                drawFrame2(graphics, textX - 10, textY, 6, 0);
                                                sprites[8].draw(graphics, textX + messageWidth + 10, textY, frameTick / 3, 33);
                                                drawFrame2(graphics, textX + messageWidth + 10, textY, 6, 0);
                                            } else {
                                                for (int letter = 0; letter < length >> 1; letter++) {
                                                    int age;
                                                    // Particle i starts at step 2i and lives 8 steps.
                                                    // Its height is -8·age + 3·age², so it rises first
                                                    // (-5 at age 1) and is below its start by age 3.
                                                    // Ages under 3 use frame 2.
                                                    if ((age = step - (letter << 1)) >= 0 && age < 8) {
                                                        drawFrame2(graphics,
                                                                textX + messageWidth * letter / (length >> 1) - age * 5,
                                                                textY - (age << 3) + age * 3 * age,
                                                                age < 3 ? 2 : 1, 0);
                                                    }
                                                }
                                            }
                                        } else if (phase == 3 || phase == 4) {
                                            int step = cursorState[2];
                                            int baseX = nodeX(player.targetIndex) - tileCol * 170 + offsetX;
                                            int baseY = nodeY(player.targetIndex) - tileRow * 170 + offsetY;
                                            // offsetsX and curveTable are indexed with the same
                                            // modulus and must keep the same length (12).
                                            int length = offsetsX.length;
                                            int spacing = objectTable[itemTable[focusedCell][0]][0] / 9;
                                            int objectHeight = objectTable[itemTable[focusedCell][0]][1];
                                            // Three sprites sit at 1, 4 and 6 times spacing, each
                                            // starting 3 steps after the previous one. Their frame
                                            // changes every 12 steps across 0 to 2, and the second
                                            // sprite runs its frames in reverse.
                                            sprites[16].draw(graphics, baseX + spacing + (offsetsX[step % length] << 1),
                                                    baseY + objectHeight * 30 / 85 - (curveTable[step % length] << 1),
                                                    step / length % 3, 0);
                                            if (step > 3) {
                                                sprites[16].draw(graphics,
                                                        baseX + (spacing << 2) + (offsetsX[(step - 3) % length] << 1),
                                                        baseY + objectHeight * 20 / 85 - (curveTable[(step - 3) % length] << 1),
                                                        2 - (step - 3) / length % 3, 0);
                                            }
                                            if (step > 6) {
                                                sprites[16].draw(graphics,
                                                        baseX + spacing * 6 + (offsetsX[(step - 6) % length] << 1),
                                                        baseY + objectHeight * 35 / 85 - (curveTable[(step - 6) % length] << 1),
                                                        (step - 6) / length % 3, 0);
                                            }
                                            int tick = step >> 1;
                                            // This centres the panel (padding+15+27+5 high) in the
                                            // lower half above the bottom 36 px. For example,
                                            // height 320 and padding 7 give a 54 px panel at y
                                            // 195.
                                            int panelY = (screenHeight >> 1)
                                                    + ((screenHeight >> 1) - 36 - (panelPadding + 15 + 27 + 5) >> 1);
                                            drawFrame(graphics, screenWidth - 260 >> 1, panelY, 260, panelPadding + 15 + 27 + 5);
                                            selectScreen(1);
                                            setCurrentValue(2);
                                            int padding = panelPadding;
                                            String title = text(231);
                                            drawTextAligned(graphics, title, screenWidth >> 1, panelY + padding, 17, false);
                                            // The star count is column 3 of the target's item
                                            // minus 6.
                                            int stars = itemTable[player.targetIndex][3] - 7 + 1;
                                            int starWidth = sprites[4].pixelWidth(2) + 1 >> 1;
                                            int starHeight = sprites[4].pixelHeight(2) + 1 >> 1;
                                            int starY = padding + (starHeight * 3 - 15 >> 1);
                                            int starX = ((260 - textWidth(1, title) >> 1) - (starWidth << 2) >> 1)
                                                    + (screenWidth - 260 >> 1);
                                            if (stars > 3) {
                                                starY -= starHeight >> 1;
                                            }
                                            // Stars are mirrored on both sides. A count of 1 draws
                                            // only star 0, 2 draws stars 0 and 2, and 3 or more
                                            // draws all three.
                                            for (int star = 0; star < 3; star++) {
                                                if (star == 1) {
                                                    if (stars == 1) {
                                                        break;
                                                    }
                                                    if (stars == 2) {
                                                        continue;
                                                    }
                                                }
                                                drawFrame2(graphics, starX + starWidth * star, panelY + starY, 2, 0);
                                                drawFrame2(graphics, screenWidth - starX - (starWidth << 1) - starWidth * star,
                                                        panelY + starY, 2, 0);
                                            }
                                            // Stars beyond 3 go on a second row, shifted by half a
                                            // star width.
                                            if (stars > 3) {
                                                stars -= 3;
                                                int secondRowY = starY + starHeight;
                                                for (int star = 0; star < stars; star++) {
                                                    drawFrame2(graphics, starX + (starWidth + 1 >> 1) + starWidth * star,
                                                            panelY + secondRowY, 2, 0);
                                                    drawFrame2(graphics,
                                                            screenWidth - starX - (starWidth << 1) - (starWidth + 1 >> 1)
                                                                    - starWidth * star,
                                                            panelY + secondRowY, 2, 0);
                                                }
                                            }
                                            int rightPips = 0;
                                            int barY = panelPadding + 15 + 2;
                                            int pipWidth = starWidth + 1 >> 1;
                                            // optionSlots[0] selects which row of player.options
                                            // feeds the pips.
                                            int leftPips = player.options[optionSlots[0]][1];
                                            boolean dropping = false;
                                            boolean success = cursorState[0] == 3;
                                            // tick advances once per two steps. Ticks 1, 3 and 5
                                            // blank the left pips to make them blink. From tick 7
                                            // one pip moves from left to right per tick until all
                                            // leftPips have moved. After that the right side shows
                                            // options column 2 on success or column 3 on failure.
                                            if (tick != 1 && tick != 3 && tick != 5) {
                                                if (tick > 6 && tick <= leftPips + 6) {
                                                    rightPips = tick - 6;
                                                    leftPips -= rightPips;
                                                } else if (tick > leftPips + 6) {
                                                    if (success) {
                                                        rightPips = player.options[optionSlots[0]][2];
                                                    } else {
                                                        rightPips = player.options[optionSlots[0]][3];
                                                    }
                                                    // leftPips still holds the starting count here. A
                                                    // final count that differs from it makes the extra
                                                    // pips fall.
                                                    if (rightPips != leftPips) {
                                                        dropping = true;
                                                    }
                                                }
                                            } else {
                                                leftPips = 0;
                                            }
                                            int leftX = (106 - (pipWidth << 3) >> 1) + (screenWidth - 260 >> 1);
                                            drawFrame2(graphics, leftX, panelY + barY, 1, 0);
                                            for (int pip = 0; pip < leftPips; pip++) {
                                                drawFrame2(graphics, leftX + 24 + pipWidth * pip, panelY + barY, 2, 0);
                                            }
                                            int rightX = (106 - (pipWidth << 3) >> 1) + (screenWidth >> 1);
                                            drawFrame2(graphics, rightX, panelY + barY, success ? 3 : 4, 0);
                                            for (int pip = 0; pip < rightPips; pip++) {
                                                drawFrame2(graphics, rightX + 24 + pipWidth * pip, panelY + barY, 2, 0);
                                            }
                                            // Each falling pip drops starHeight/2 per tick after
                                            // the transfer ends. It is clipped 2 px above the
                                            // panel's bottom edge, so it disappears into the
                                            // frame. The full-screen clip is restored afterwards.
                                            if (dropping) {
                                                graphics.setClip(0, 0, screenWidth, panelY + panelPadding + 15 + 27 + 5 - 2);
                                                for (int pip = rightPips; pip < leftPips; pip++) {
                                                    drawFrame2(graphics, rightX + 24 + pipWidth * pip,
                                                            panelY + barY + (starHeight >> 1) * (tick - 6 - leftPips), 2, 0);
                                                }
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                            }
                                        } else if (phase == 6) {
                                            selectScreen(2);
                                            setCurrentValue(0);
                                            int baseX = nodeX(player.targetIndex) - tileCol * 170 + offsetX;
                                            int baseY = nodeY(player.targetIndex) - tileRow * 170 + offsetY;
                                            int objectWidth = objectTable[itemTable[focusedCell][0]][0];
                                            int rightX = baseX + objectWidth;
                                            sprites[14].draw(graphics, rightX - 105, baseY - 48, 0);
                                            drawFrame2(graphics, rightX - 80, baseY - 40, headingFrames[heading], 0);
                                            int leftX = rightX - objectWidth;
                                            int firstSnore;
                                            // cursorState[1] and [2] serve here as two snore
                                            // counters, where -1 means none. Each counter divided
                                            // by 3 indexes offsetsX, so it must stay below 36.
                                            if ((firstSnore = cursorState[1]) > -1) {
                                                int frame = firstSnore / 3;
                                                drawText(graphics, "Z", leftX + offsetsX[frame], baseY - curveTable[frame], 20);
                                            }
                                            int secondSnore;
                                            if ((secondSnore = cursorState[2]) > -1) {
                                                int frame = secondSnore / 3;
                                                drawText(graphics, "Z", leftX + offsetsX[frame], baseY - curveTable[frame], 20);
                                            }
                                        } else if (phase == 8) {
                                            int step = cursorState[2];
                                            int object = itemTable[focusedCell][0];
                                            int centerX = nodeX(player.targetIndex) + (objectTable[object][0] >> 1)
                                                    - tileCol * 170 + offsetX;
                                            int bottomY = nodeY(player.targetIndex) + objectTable[object][1]
                                                    - tileRow * 170 + offsetY;
                                            // Burst b is visible from step b for 5 frames. Burst 5
                                            // instead uses flashSprite for 10 frames. Burst 2 also
                                            // spawns a copy at slot 5's position, and bursts 6 to
                                            // 8 are mirrored to the left as well.
                                            for (int burst = 0; burst < 9; burst++) {
                                                if (burst == 5) {
                                                    if (step - burst >= 0 && step - burst < 10) {
                                                        flashSprite.draw(graphics, centerX, bottomY, step - burst, 33);
                                                    }
                                                } else {
                                                    if (step - burst >= 0 && step - burst < 5) {
                                                        popup.draw(graphics, centerX + spawnXTable[burst],
                                                                bottomY - spawnYTable[burst], step - burst, 33);
                                                    }
                                                    if (burst == 2 && step - burst >= 0 && step - burst < 5) {
                                                        popup.draw(graphics, centerX + spawnXTable[5],
                                                                bottomY - spawnYTable[5], step - burst, 33);
                                                    }
                                                    if (burst >= 6 && step - burst >= 0 && step - burst < 5) {
                                                        popup.draw(graphics, centerX - spawnXTable[burst],
                                                                bottomY - spawnYTable[burst], step - burst, 33);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (fading) {
                                        drawFade(graphics, 100);
                                    }
                                    graphics.translate(-delayA, -delayB);
                                }
                            } else if (state == 520) {
                                // state 520 has four rows, matching icons and iconFrames. The row
                                // loop's itemCount cap keeps indexes in 0..3.
                                String[] lines = {new StringBuffer().append(text(298)).append(player.labelA()).toString(),
                                        new StringBuffer().append(text(299)).append(player.labelB()).toString(),
                                        formatList(player.scores, 0),
                                        new StringBuffer().append(text(301)).append(formatList(player.bonuses, 1))
                                                .toString()};
                                Sprite[] icons = {sprites[4], sprites[4], sprites[4], sprites[4]};
                                int[] iconFrames = {1, 6, 8, 15};
                                int lineY = 44;
                                itemCount = lines.length;
                                drawBackground(graphics, 0, 0);
                                String title = text(69);
                                selectScreen(2);
                                setCurrentValue(0);
                                // Adding 33 before halving centres the title 16 px right of the
                                // screen centre.
                                drawText(graphics, title, screenWidth + 33 >> 1, 4, 17);
                                selectScreen(1);
                                setCurrentValue(0);
                                for (int row = scrollOffset; row < scrollOffset + visibleRows && row < itemCount; row++) {
                                    icons[row].draw(graphics, 60, lineY + 7, iconFrames[row], 3);
                                    drawText(graphics, lines[row], 120, lineY, 20);
                                    lineY += 32;
                                }
                                // Hit slots 0 and 1 are the scroll-up area above the first row and
                                // the scroll-down area below the last. They are set even when no
                                // arrow is drawn.
                                hitLeft[0] = screenWidth + 33 - labelWidth >> 1;
                                hitRight[0] = screenWidth + 33 + labelWidth >> 1;
                                hitTop[0] = 44 - labelHeight;
                                hitBottom[0] = 44;
                                hitLeft[1] = screenWidth + 33 - labelWidth >> 1;
                                hitRight[1] = screenWidth + 33 + labelWidth >> 1;
                                hitTop[1] = lineY;
                                hitBottom[1] = lineY + labelHeight;
                                // Arrows appear only when rows lie above or below the window.
                                if (scrollOffset != 0) {
                                    drawFrame2(graphics, screenWidth + 33 >> 1, 44, 11, 33);
                                }
                                if (scrollOffset < itemCount - visibleRows) {
                                    drawFrame2(graphics, screenWidth + 33 >> 1, lineY, 10, 1);
                                }
                            } else if (state == 521) {
                                drawStats(graphics);
                            } else if (state == 527 || state == 536) {
                                drawRanking(graphics);
                            } else if (state == 522) {
                                drawTeams(graphics);
                            } else if (state == 524) {
                                drawRoster(graphics);
                            } else if (state == 523) {
                                drawMenu(graphics);
                            } else if (state == 533) {
                                if (!musicEnabled) {
                                    drawSprites(graphics);
                                    // -1 means the cursor is not placed yet. It starts at the
                                    // screen centre.
                                    if (cursorX == -1) {
                                        cursorX = screenWidth >> 1;
                                        cursorY = screenHeight >> 1;
                                    }
                                    sprites[20].draw(graphics, cursorX, cursorY, 0, 0);
                                    if (dragIndex > -1) {
                                        drawText(graphics, labels[dragIndex], screenWidth >> 1, 5, 17);
                                        setHint(1);
                                    } else {
                                        setHint(0);
                                    }
                                } else {
                                    drawList(graphics, true);
                                }
                            } else if (state == 534) {
                                drawBackground(graphics, 0, 0);
                                String title = text(36);
                                selectScreen(2);
                                setCurrentValue(0);
                                drawText(graphics, title, screenWidth + 33 >> 1, 4, 17);
                                selectScreen(1);
                                setCurrentValue(0);
                            } else if (state == 535) {
                                drawBackground(graphics, 0, 0);
                            } else {
                                activeMenu.paint(graphics);
                            }
                        } else {
                            switch (state) {
                                case 0:
                                    fillScreen(graphics, 0);
                                    break;
                                case 1:
                                    paintFrame(graphics, false);
                                    break;
                                case 2:
                                    fillScreen(graphics, 0);
                                    drawLogo(graphics, 0);
                                    break;
                                case 3:
                                    fillScreen(graphics, 6950406);
                                    drawLogo(graphics, 0);
                                    break;
                                case 91:
                                case 99:
                                    paintFrame(graphics, true);
                                    break;
                                default:
                                    drawList(graphics, true);
                                    break;
                            }
                        }
                    } else {
                        drawList(graphics, true);
                    }
                    // Footer style 2 applies to the listed states and style 0 to all others. The
                    // map-unlock animation forces 0.
                    int footerValue = state != 501 && state != 520 && state != 521 && state != 527 && state != 536
                            && state != 522 && state != 523 && state != 529 && state != 91 && state != 99
                            && state != 524 && state != 530 && state != 528 && state != 515 ? 0 : 2;
                    if (state == 501 && currentState == 1087 && cursorState[0] == 9) {
                        footerValue = 0;
                    }
                    // Each footer width is measured only while the cached value is 0.
                    if ((primaryLines | secondaryLines) != 0) {
                        selectScreen(3);
                        setCurrentValue(footerValue);
                        if (primaryLines > 0) {
                            if (primaryX == 0) {
                                primaryX = textWidth(3, primaryText);
                            }
                            drawFooterText(graphics, primaryText, primaryX, 4);
                        }
                        if (secondaryLines > 0) {
                            if (secondaryX == 0) {
                                secondaryX = textWidth(3, secondaryText);
                            }
                            drawFooterText(graphics, secondaryText, secondaryX, 8);
                        }
                    }
                }
            } catch (Exception exception) {
                crashed = true;
                errorName = exception.getClass().getName();
                exception.printStackTrace();
            }
        }
        // The banner is three default-font lines tall: a red band with a black inner box. It shows
        // the state, errorCode and the exception's class name, drawn with anchor TOP|LEFT.
        if (crashed) {
            graphics.setFont(Font.getDefaultFont());
            int height = graphics.getFont().getHeight();
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameMidlet.getWidth(), height * 3);
            graphics.setColor(0);
            graphics.fillRect(5, 5, GameMidlet.getWidth() - 10, height * 3 - 10);
            graphics.setColor(0);
            graphics.drawRect(0, 0, GameMidlet.getWidth() - 1, height * 3 - 1);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("Error: ").append(state).append(": ").append(errorCode)
                    .toString(), 12, 12, 20);
            if (errorName != null) {
                graphics.drawString(errorName, 12, height + 12, 20);
            }
        }
    }

    /**
     * The resource holds a short count followed by that many shorts for cellValues. Next comes a
     * short level count, and then each level as a short length followed by its shorts. All values
     * are signed big-endian 16-bit, read with DataInputStream.
     */
    private void loadScriptData() {
        // The count read below must not exceed 143. A larger count throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        cellValues = new int[143];
        try {
            // The resource must be present in the jar root. A null stream makes the first
            // readShort throw NullPointerException, which is not caught here.
            InputStream inputStream = "".getClass().getResourceAsStream("/script.bin");
            DataInputStream dataInputStream;
            short valueCount = (dataInputStream = new DataInputStream(inputStream)).readShort();
            for (int index = 0; index < valueCount; index++) {
                cellValues[index] = dataInputStream.readShort();
            }
            levelData = new short[levelCount = dataInputStream.readShort()][];
            for (int level = 0; level < levelCount; level++) {
                short length = dataInputStream.readShort();
                levelData[level] = new short[length];
                for (int index = 0; index < length; index++) {
                    levelData[level][index] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            inputStream.close();
        } catch (IOException ignored) {}
        // sort cell indices by their Y coordinate so lower cells are drawn last
        int cellCount = cellXs.length;
        drawOrder = new int[cellCount];
        for (int cell = 0; cell < cellCount; cell++) {
            drawOrder[cell] = cell;
            if (cell > 0) {
                short cellY = cellYs[cell];
                for (int previous = cell - 1; previous >= 0 && cellYs[drawOrder[previous]] > cellY; previous--) {
                    drawOrder[previous + 1] = drawOrder[previous];
                    // The moving cell is written into each freed slot as it shifts left, so
                    // drawOrder always holds a permutation of the indices.
                    drawOrder[previous] = cell;
                }
            }
        }
    }
}
