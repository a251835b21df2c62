import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {
    int rivalRow = 0;

    // ── State & layout fields ─────────────────────────────────────────────────

    static int state;
    private static int lastState;
    private static int backState;
    private static int languageIndex;

    // ── message panel ─────────────────────────────────────────────────────────
    /**
     * Lines produced by wrapText
     */

    static Vector messages;
    Vector textLines = new Vector();
    private Vector savedLines;
    private boolean textScrollable;
    static MenuSprite menuSprite = new MenuSprite();
    private static Scene activeScene;
    private static Image logoImage;
    /**
     * final fixes the reference only; the array elements can still be reassigned.
     */

    public static final String[] playerNames = {"AXEL", "JUDY"};
    GameData player;
    static int[] scriptValues;
    static int levelCount;
    static short[][] levelData;
    private int lives = 1;
    int soundOn = 1;
    int vibrationOn = 1;
    private int musicTrack = 0;
    int entryFee = 0;
    private int frameTick = 0;
    /**
     * Recent cursor positions: 10 (x, y) pairs in world coordinates, used as a ring.
     */

    private int[] trailPoints = new int[20];
    /**
     * This is the next write slot in trailPoints; it is always even and wraps at 20.
     */

    private int trailIndex = 0;
    int moneyDelta;
    int experienceDelta;
    int reputationDelta;
    int ratingDelta;
    private int amountDueDelta;
    int animLength;
    private int bubbleIcon = 0;
    /**
     * In state 1087, [0] is the popup phase, [1] a sub-step or first counter, and [2] a frame
     * count or second counter.
     */

    int[] animState = new int[3];
    /**
     * -1 means the idle labels are not shown.
     */

    private int idleTicks = -1;
    private Sprite popup;
    private Sprite flashSprite;
    static int messageIcon = -1;
    private int pickColumn;
    /**
     * The picked item slots, in pick order.
     */

    public static int[] pickedSlots = new int[5];
    public static int pickCount;
    private int pickLimit;
    private int pickCursor;
    private int pickFirstLine;
    private int firstPickable;
    private int lastPickable;
    private int blinkPhase = 0;
    private boolean recenterPending;
    private boolean placeChanged;
    boolean picksComplete;
    private int viewShakeX = 0;
    private int viewShakeY = 0;
    private int cursorCol;
    private int cursorRow;
    /**
     * The player's unlockedAreas the map has shown; a rise plays the unlock (1087, phase 9).
     */
    private int shownAreas;
    Sprite[] sprites;
    private Sprite messageIconSprite;

    /** Colour table */

    private static int[] palette = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static String[] logoNames = {"C2M_logo", "actlogo", "ghlogo"};
    private static int[] bubbleIconFrames = {1, 8, 5, 5, 6, 7};
    private static boolean saveFailed = false;
    /**
     * Parallel to slideInOffsets; both have three entries ending in 100.
     */

    private static int[] slideOutOffsets = {50, 95, 100};
    private static int[] slideInOffsets = {50, 88, 100};
    /**
     * Twelve entries, like offsetsY.
     */

    private static int[] offsetsX = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] offsetsY = {0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    /**
     * Parallel to hopOffsetsY, eight entries each.
     *
     * hopOffsetsX and hopOffsetsY are indexed by the same step (0 to 7) and must keep the same
     * length.
     */

    private static int[] hopOffsetsX = {9, 3, -3, -3, 1, 6, 9, 11};
    private static int[] hopOffsetsY = {76, 71, 64, 57, 51, 46, 42, 41};
    /**
     * Parallel to spawnYTable, nine entries each; the last three y values are 0.
     *
     * These 9 entries match the 9 bursts of phase 8. Entries 6 to 8 are also mirrored.
     */

    private static int[] spawnXTable = {-25, 25, 5, 10, -10, -15, 28, 56, 84};
    private static int[] spawnYTable = {5, 35, 5, 25, 15, 50, 0, 0, 0};
    /**
     * Both rows are identical, five x,y pairs each.
     */

    private static int[][] markerOffsets = {new int[]{104, 20, 104, 32, 104, 44, 104, 58, 104, 70}, new int[]{104, 20, 104, 32, 104, 44, 104, 58, 104, 70}};
    private int arrowWidth;
    private int arrowHeight;
    /**
     * The hit and item bound arrays are parallel, 16 entries each, so at most 16 boxes fit.
     *
     * Hit boxes indexed by row, at most 16. A value of -1 means unset.
     */


    // Rectangles of the arrow buttons (indexed by button)

    private int[] hitLeft = new int[16];
    private int[] hitRight = new int[16];
    private int[] hitTop = new int[16];
    private int[] hitBottom = new int[16];
    // Rectangles of the list entries (indexed by slot)

    private int[] itemLeft = new int[16];
    private int[] itemRight = new int[16];
    private int[] itemTop = new int[16];
    private int[] itemBottom = new int[16];

    // Drag area and the drag distance of one scroll step

    private int dragLeft = 0;
    private int dragRight = 0;
    private int dragTop = 0;
    private int dragBottom = 0;
    private int dragStep = 0;
    private static int animDuration;
    private static int loadedCount = 0;
    private static long startTime = 0;
    private static long elapsedMs = 0;
    private static boolean endingShown = false;
    private static boolean bonusAwarded = false;
    private static EnemySprite[] fonts;
    private static EnemySprite activeFont;
    private static int[][] colorPairs = {new int[]{-1, -49088}, new int[]{-1, -16777216}, new int[]{-16777216, -11776}, new int[]{-16777216, -8355712}, new int[]{-16777216, -16711936}, new int[]{-16777216, -49088}};
    private static int[][] altColorPairs = {new int[]{-1, -49088}, new int[]{-1, -16777216}, new int[]{-16777216, -11776}};
    // Step of the incremental loading done across several frames

    private static int loadStep;
    private static String lockName = "gs_mutex";
    private int loadProgress;
    private int loadTotal;
    private boolean crashed = false;
    private String errorName = "";

    // ── item-menu panel ───────────────────────────────────────────────────────
    /** Parallel arrays: item IDs, labels, values */

    private int[] itemTypes;
    private int[] itemData;
    private String[] labels;
    private String[] valueTexts;
    private int[] itemValues;
    private int[] menuSelections;
    /** Number of items loaded, selected index, row layout */

    private int itemCount;
    private int selectedIndex;
    private int rowHeight;
    private int rowGap;
    private int listTop;
    int visibleRows;
    int scrollOffset;
    private int firstSelectable;
    private boolean softKeysOnly;
    private String title;
    private int confirmTarget;
    private int backTarget;
    private int listWidth;
    private int listHeight;
    private int listLeft;
    private int areaY;
    private int pageTextTop;
    private int pageTextHeight;
    private int pageWrapWidth;
    int textLineHeight;
    private int slideMode = 0;
    private int slideStep = 0;
    private int textScroll = 0;
    private int textScrollMax = 0;
    private static int currentState;
    /**
     * This holds the state to return to after loading and after phase 7 of the 1087 popup.
     */

    private static int returnState;
    static int sceneVariant;
    int followUpState;
    int messageWrapWidth = 250;
    private boolean cursorMoved;
    private boolean messageShown;
    private int badgeIndex = -1;
    private int hoverIndex = -1;
    private int idleLabelRise;
    private int idleLabelWidth;
    private int marqueeOffset;
    private int titleWidth;
    private String infoName;
    private String infoDetail;
    private static int panelPadding = 7;
    /**
     * One generator shared by all instances.
     */

    static Random rng = new Random();
    private boolean notebookAsList = true;
    /**
     * Thirteen stages, each a list of five-int rows; stage 11 is the only one whose first value is
     * -1.
     */

    private int[][][] notebookLayers = {new int[][]{new int[]{24, 0, 0, 0, 0}}, new int[][]{new int[]{33, 4, 0, 165, 75}}, new int[][]{new int[]{33, 5, 0, 75, 80}, new int[]{33, 6, 0, 55, 150}, new int[]{33, 7, 0, 197, 148}, new int[]{33, 8, 0, 190, 233}}, new int[][]{new int[]{33, 0, 0, 54, 242}, new int[]{33, 1, 0, 150, 241}, new int[]{33, 2, 0, 133, 153}, new int[]{33, 3, 0, 95, 65}}, new int[][]{new int[]{27, 0, 0, 0, 197}}, new int[][]{new int[]{29, 0, 0, 170, 53}}, new int[][]{new int[]{31, 0, 0, 175, 165}}, new int[][]{new int[]{30, 0, 0, 100, 58}}, new int[][]{new int[]{32, 0, 0, 91, 213}}, new int[][]{new int[]{26, 0, 0, 21, 9}}, new int[][]{new int[]{25, 0, 0, 0, 196}}, new int[][]{new int[]{-1, 0, 0, 23, 91}}, new int[][]{new int[]{28, 0, 0, 179, 80}}};
    /**
     * Each row is an x, y, width, height box in unscaled coordinates. updatePointer scales the
     * boxes and hit-tests them in this order.
     */

    private int[][] notebookHotspots = {new int[]{0, 199, 128, 121}, new int[]{167, 85, 73, 64}, new int[]{151, 183, 89, 85}, new int[]{93, 56, 74, 74}, new int[]{111, 233, 51, 75}, new int[]{4, 13, 66, 70}, new int[]{0, 174, 55, 59}, new int[]{0, 80, 94, 81}};
    /**
     * Thirteen rows, one per notebookLayers stage, so both tables must keep the same stage count.
     */

    private int[][] notebookLayerFlags = {new int[]{1, 0, 0}, new int[]{0, 0, 0}, new int[]{0, 0, 0}, new int[]{0, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}};
    private boolean notebookLayersScaled = false;
    private int cursorX = -1;
    private int cursorY = -1;
    private int notebookHotspot = -1;
    private int actionMinutes;

    /** Minutes not yet added to the clock. */

    private int walkMinutes;
    private int walkArc;
    int usedTimeArc;
    private int actionArc;

    /** Map cell under the pointer */


    /** Which building is being looked at, walked to or talked to. */

    public static int focusedCell;
    private int tileCol = -1;
    private int tileRow = -1;
    /**
     * The view's world origin is tileCol * 170 - offsetX and tileRow * 170 - offsetY.
     */

    private int offsetX;
    private int offsetY;
    private int mapCursorX;
    private int mapCursorY;
    private int bufferTileCols;
    private int bufferTileRows;
    private int animCounter;
    private int anchorX;
    private int anchorY;
    private int anchorOffset;
    private static int mapTop;
    private static int mapRight;
    private static int mapType;
    private Image backBuffer = null;
    private int[] drawOrder;
    public static int creditCount;
    /**
     * Thirty-three entries rising from 0 to 1024; the step shrinks from 50 at the start to 1 at
     * the end.
     */

    // quarter sine curve scaled to 0..1024, sampled in 32 steps

    private static short[] curveSteps = {0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024};
    private static final short[][] shapeMask = {new short[]{0, 1, 0, 0, 1, 0, 1, 0}, new short[]{0, 0, 0, 1, 0, 0, 0, 0}, new short[]{1, 0, 1, 0, 1, 0, 1, 1}, new short[]{0, 0, 0, 1, 0, 1, 0, 0}, new short[]{1, 0, 0, 0, 0, 0, 0, 0}, new short[]{1, 0, 1, 0, 1, 0, 0, 0}, new short[]{0, 0, 0, 1, 0, 0, 0, 1}, new short[]{0, 1, 0, 0, 0, 1, 0, 0}, new short[]{0, 0, 1, 1, 0, 0, 1, 0}};
    /**
     * Only row 7 has a second entry, so reading index 1 is valid for row 7 alone; the other rows
     * hold a single value.
     */

    public static final short[][] comboLimits = {new short[]{0}, new short[]{20}, new short[]{30}, new short[]{40}, new short[]{50}, new short[]{60}, new short[]{70}, new short[]{80, 1000}, new short[]{90}};
    /**
     * Same contents as comboLimits, including the two-entry row 7.
     */

    public static final short[][] comboLimitsAlt = {new short[]{0}, new short[]{20}, new short[]{30}, new short[]{40}, new short[]{50}, new short[]{60}, new short[]{70}, new short[]{80, 1000}, new short[]{90}};
    /**
     * Same row shape as comboLimits: nine rows, and only row 7 has two entries.
     */

    public static final short[][] rateTable = {new short[]{0}, new short[]{50}, new short[]{60}, new short[]{65}, new short[]{70}, new short[]{75}, new short[]{80}, new short[]{85, 95}, new short[]{90}};
    /**
     * First column never decreases, from 0 up to 900; last column steps from 1 to 5.
     */

    static short[][] requirementTable = {new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{1, 0, 0, 1}, new short[]{10, 0, 0, 1}, new short[]{50, 0, 0, 2}, new short[]{100, 0, 0, 2}, new short[]{250, 0, 0, 3}, new short[]{300, 0, 0, 3}, new short[]{550, 0, 0, 4}, new short[]{666, 0, 0, 4}, new short[]{900, 0, 0, 5}};
    /**
     * Eight rows, the same count as notebookHotspots.
     *
     * Column 0 is the node index into cellTable, and column 2 is the frame of sprites[22].
     */

    int[][] rivalTable = {new int[]{13, 373, 0, 0}, new int[]{15, 374, 1, 1}, new int[]{17, 375, 2, 2}, new int[]{12, 377, 3, 3}, new int[]{14, 378, 4, 4}, new int[]{16, 380, 6, 5}, new int[]{18, 381, 5, 6}, new int[]{19, 382, 7, 7}};
    /**
     * Twenty rows of five ints; the second column runs consecutively from 639 to 658, and -1 fills
     * columns that do not apply to a row.
     */

    public static final int[][] cellTable = {new int[]{3, 639, -1, -1, 0}, new int[]{3, 640, -1, -1, 0}, new int[]{3, 641, -1, -1, 0}, new int[]{3, 642, -1, -1, 0}, new int[]{4, 643, -1, -1, -1}, new int[]{4, 644, -1, -1, -1}, new int[]{11, 645, 6, 8, -1}, new int[]{11, 646, 7, 10, -1}, new int[]{12, 647, 0, 7, -1}, new int[]{12, 648, 1, 8, -1}, new int[]{12, 649, 2, 11, -1}, new int[]{2, 650, 11, 7, 80}, new int[]{2, 651, 12, 7, 120}, new int[]{7, 652, 13, 8, 1750}, new int[]{7, 653, 14, 8, 1850}, new int[]{8, 654, 15, 9, 9000}, new int[]{8, 655, 16, 9, 9500}, new int[]{9, 656, 17, 10, 22500}, new int[]{9, 657, 18, 10, 24000}, new int[]{10, 658, 19, 11, 45000}};
    /**
     * Public, static and not final, so any class can change these rows and every instance sees the
     * change.
     */

    public static int[][] objectTable = {new int[]{30, 48, 33, 10, 17, 50, 662, 1}, new int[]{77, 85, 20, 0, 24, 20, 659, 4}, new int[]{80, 107, 49, 16, 24, 30, 660, 1}, new int[]{77, 85, 20, 0, 24, 60, 663, 1}, new int[]{93, 85, 97, 0, 24, 90, 661, 5}, new int[]{77, 65, 18, 0, 24, 20, 659, 1}, new int[]{55, 49, 18, 0, 24, 20, 659, 1}, new int[]{73, 53, 50, 16, 24, 30, 660, 1}, new int[]{72, 48, 51, 16, 24, 30, 660, 1}, new int[]{88, 80, 52, 16, 24, 30, 660, 1}, new int[]{114, 95, 53, 16, 24, 30, 660, 1}, new int[]{85, 110, 66, 8, 14, 80, 664, 1}, new int[]{92, 122, 82, 9, 17, 70, 665, 1}, new int[]{89, 85, 81, 10, 16, 40, 666, 1}, new int[]{62, 52, 34, 10, 17, 50, 662, 1}, new int[]{97, 86, 65, 14, 20, 80, 664, 1}};

    /** Fee per building level. */

    private static int[] levelCosts = {0, 0, 0, 0, 0};
    /**
     * Parallel to cellYs; both hold 20 entries, and index i of each describes the same cell, so
     * add or remove entries in both together.
     *
     * cellXs and cellYs are parallel and must keep the same length. Coordinates lie in a 680-unit
     * space.
     */


    /**
     * Per-cell coordinates at half scale, read through cellMapX and cellMapY in 1002 and 1068; cellXs
     * and cellYs must stay the same length.
     */

    private static short[] cellXs = {128, 118, 470, 454, 544, 212, 60, 389, 216, 164, 360, 14, 550, 218, 13, 4, 380, 568, 342, 488};
    private static short[] cellYs = {475, 188, 476, 168, 227, 226, 380, 537, 350, 59, 75, 511, 341, 525, 226, 86, 383, 484, 200, 26};
    public static int[] spriteIds = {3, 22, 37, 38, 39, 40, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 93, 30, 1, 6, 7, 8, 15, 4, 5};
    /**
     * The soft keys of the map or the running scene, kept by saveSoftKeys while a pause screen shows
     * its own.
     */

    private int pausedLeftKey;
    private int pausedRightKey;
	private String statusText = "";
    int chosenOption;


    /**
     * state and languageIndex are static, so building a new screen resets them for every instance.
     */

    public GameScreen() {
        state = 0;
        languageIndex = -1;
    }


    // Fills the canvas area, or the whole device screen when it is larger than the canvas.

    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        int realH = Config.getDeviceHeight();
        int realW = Config.getDeviceWidth();
        // The canvas area is filled only when both device dimensions fit inside it; if either one
        // is larger, the whole device area is filled instead.
        if (realH <= BaseCanvas.screenHeight && realW <= BaseCanvas.screenWidth) {
            // The clip set here is not restored, so later drawing on g stays limited to this
            // rectangle.
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        } else {
            g.setClip(0, 0, realW, realH);
            g.fillRect(0, 0, realW, realH);
        }
    }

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
                    dragLeft = -1;
                    dragRight = -1;
                    dragTop = -1;
                    dragBottom = -1;
                    dragStep = -1;
                    // States 102 and 103 always paint the list.
                    if (state != 103 && state != 102) {
                        if (state == 155) {
                            // loading screen
                            if (sprites[0] == null) {
                                loadImage(121);
                                loadImage(122);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            selectFont(2);
                            setTextColor(0);
                            drawText(graphics, getText(10), screenWidth >> 1, 5, 17);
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
                                int startX = screenWidth - (barCount - 1) * 60 - sprites[1].getWidth() >> 1;
                                int barY = areaY + 138;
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
                                    // from the bottom. At level 15 the clip opens at areaY.
                                    graphics.setClip(0, areaY + 276 - level * 276 / 15, screenWidth, screenHeight);
                                    sprites[0].draw(graphics, startX + 7 + bar * 60, barY, 0, 2);
                                }
                            }
                        } else if (state >= 500) {
                            if (state == 501) {
                                if (currentState == 1021) {
                                    drawPicker(graphics);
                                } else if (currentState == 1087 && animState[0] == 7) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    int step = animState[2];
                                    int playerX;
                                    // Here step*scale<<2 is (step*scale)·4, and *20/20 leaves it
                                    // unchanged. For example, width 240, scale 2 and step 10 give
                                    // 160. The result is floored at screenWidth/3.
                                    if ((playerX = screenWidth - (step * player.speed << 2) * 20 / 20) < screenWidth / 3) {
                                        playerX = screenWidth / 3;
                                    }
                                    int groundY = screenHeight * 3 >> 2;
                                    int object = cellTable[focusedCell][0];
                                    int objectX = (screenWidth << 1) / 3 - playerX;
                                    sprites[7].draw(graphics, objectX - (objectTable[object][0] >> 1),
                                            groundY - objectTable[object][1], object, 0);
                                    int bounce;
                                    // figureFrame 0 maps animState[1] to a lift of 0, 2 or 3 px.
                                    // Other frames jitter randomly, and figureFrame 3 is lifted 20
                                    // px more.
                                    if (player.figureFrame == 0) {
                                        if ((bounce = animState[1]) == 2) {
                                            bounce = 3;
                                        } else if (bounce != 0) {
                                            bounce = 2;
                                        }
                                    } else {
                                        bounce = randomRange(0, 2);
                                        if (player.figureFrame == 3) {
                                            bounce += 20;
                                        }
                                    }
                                    sprites[19].draw(graphics, playerX, groundY - bounce + 5, player.figureFrame, 0);
                                    selectFont(1);
                                    setTextColor(0);
                                    drawText(graphics, getText(426), screenWidth >> 1, 15, 17);
                                    drawInfoPanel(graphics, false, 50, 35);
                                    drawBorderTiles(graphics);
                                } else if (currentState == 1087 && animState[0] == 9 || currentState == 1003) {
                                    // overview map split into four quadrants
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    selectFont(1);
                                    setTextColor(0);
                                    // This centres the 300 px map. It goes negative on screens
                                    // narrower than 300.
                                    int mapX = screenWidth - 300 >> 1;
                                    // This is the room left for a title after the 300 px map and
                                    // fixed margins of 5, 15 and 15. For example, height 400
                                    // leaves 65. With a 15 px line that gives mapY = 40.
                                    int titleSpace = screenHeight - 300 - 5 - 15;
                                    titleSpace -= 15;
                                    int lineHeight = fontHeight(2);
                                    int mapY;
                                    // If not even one text line fits, the title is dropped and the
                                    // map is pinned 5 px from the top.
                                    if (titleSpace < lineHeight) {
                                        mapY = 5;
                                    } else {
                                        selectFont(2);
                                        setTextColor(0);
                                        drawText(graphics, getText(435), screenWidth >> 1, 0, 17);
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
                                        switch (type = cellTable[cell][0]) {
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
                                    selectFont(1);
                                    setTextColor(0);
                                    // Doubling the coordinate and dividing by 680 maps it to
                                    // quadrant 0 or 1. For example, Y 475 gives 950/680 = 1.
                                    // Coordinates must stay below 680 for the result to stay in
                                    // 0..1.
                                    int quadrantRow = (cellYs[player.currentPlace] << 1) / 680;
                                    int quadrantCol = (cellXs[player.currentPlace] << 1) / 680;
                                    sprites[19].draw(graphics, mapX + 75 + quadrantCol * 150,
                                            mapY + (quadrantRow + 1) * 150, player.figureFrame, 0);
                                    int lockOffsetX = 150 - sprites[4].getFrameWidth(13) >> 1;
                                    int lockOffsetY = 150 - sprites[4].getFrameHeight(13) >> 1;
                                    boolean[] locked = new boolean[4];
                                    boolean[] unlocking = new boolean[4];
                                    // The fall-through is deliberate. Level 1 locks quadrants 1 to
                                    // 3, level 2 locks 2 and 3, level 3 locks only 3, and any
                                    // other level locks none.
                                    switch (player.unlockedAreas) {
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
                                    int animStep = animState[2];
                                    // During the unlock animation (1087, phase 9) the quadrant for
                                    // the current level is marked unlocking: level 2 unlocks 1, 3
                                    // unlocks 2 and 4 unlocks 3. It is then drawn even though
                                    // locked[] is false for it.
                                    if (currentState == 1087 && animState[0] == 9) {
                                        if (player.unlockedAreas == 4) {
                                            unlocking[3] = true;
                                        } else if (player.unlockedAreas == 3) {
                                            unlocking[2] = true;
                                        } else if (player.unlockedAreas == 2) {
                                            unlocking[1] = true;
                                        }
                                    }
                                    // The clip is saved because the quadrant loop narrows it. It
                                    // is restored before the cursor frames are drawn.
                                    int clipX = graphics.getClipX();
                                    int clipY = graphics.getClipY();
                                    int clipWidth = graphics.getClipWidth();
                                    int clipHeight = graphics.getClipHeight();
                                    int tileWidth = sprites[21].getWidth();
                                    int tileHeight = sprites[21].getHeight();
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
                                            // While viewShakeY is positive, the quadrant whose grid
                                            // index (column + 3 * row, as the key and tap code
                                            // store it) is viewShakeX shakes. The same two fields are
                                            // used below as the scene translation.
                                            if (viewShakeY > 0 && viewShakeX == quadrant / 2 + 3 * (1 - quadrant % 2)) {
                                                shakeX = randomRange(-1, 2);
                                                shakeY = randomRange(-1, 2);
                                            }
                                            drawIcon(graphics, quadX + lockOffsetX + shakeX,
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
                                    drawText(graphics, getText(440), screenWidth >> 1, mapY + 300 + 5, 17);
                                } else {
                                    // The whole scene is offset by (viewShakeX, viewShakeY). The matching
                                    // translate at the end of this branch undoes it, so the two
                                    // must stay paired.
                                    graphics.translate(viewShakeX, viewShakeY);
                                    // Anchor 20 is TOP|LEFT in Graphics.
                                    graphics.drawImage(backBuffer, offsetX, offsetY, 20);
                                    // Tiles are 170 px, so this is the world position of the
                                    // screen's top-left corner.
                                    int viewX = tileCol * 170 - offsetX;
                                    int viewY = tileRow * 170 - offsetY;
                                    int playerX = anchorX - viewX;
                                    int playerY = anchorY + anchorOffset - viewY;
                                    if (player.figureFrame == 3) {
                                        playerY += randomRange(-1, 2) - 20;
                                    }
                                    sprites[19].draw(graphics, playerX, playerY, player.figureFrame, 0);
                                    hoverIndex = -1;
                                    // Enemy markers, and the hover hit test below, exist only
                                    // while the player is neither armed, hidden nor frozen.
                                    if (!player.hidden && !player.fogged && !player.dark) {
                                        for (int enemy = 0; enemy < rivalTable.length; enemy++) {
                                            int node = rivalTable[enemy][0];
                                            int object = cellTable[node][0];
                                            int objectWidth = objectTable[object][0];
                                            int objectHeight = objectTable[object][1];
                                            int markerX = cellMapX(node) - viewX + (objectWidth >> 1)
                                                    - (sprites[23].getFrameWidth(0) >> 1);
                                            int markerY = cellMapY(node) - viewY + objectHeight
                                                    - (sprites[23].getFrameHeight(0) >> 1);
                                            sprites[23].draw(graphics, markerX, markerY, 0, 0);
                                            sprites[22].draw(graphics, markerX + 9, markerY + 11, rivalTable[enemy][2], 0);
                                            // The test uses a 45x45 box with strict bounds. If
                                            // markers overlap, the last enemy in the table wins
                                            // hoverIndex.
                                            if (mapCursorX > markerX && mapCursorX < markerX + 45 && mapCursorY > markerY
                                                    && mapCursorY < markerY + 45) {
                                                hoverIndex = enemy;
                                            }
                                        }
                                    }
                                    selectFont(2);
                                    if (currentState != 1087) {
                                        if (!player.hidden && !player.fogged && !player.dark
                                                && player.targetSlot >= 0 && player.getTargetCell() >= 0
                                                && player.getTargetCell() < cellTable.length) {
                                            int object = cellTable[player.getTargetCell()][0];
                                            int targetX = cellMapX(player.getTargetCell()) + (objectTable[object][0] >> 1) - viewX;
                                            int targetY = cellMapY(player.getTargetCell()) - viewY + (objectTable[object][1] >> 1);
                                            // bob flips every 4 frames to make the target marker
                                            // bounce 8 px.
                                            boolean bob = (frameTick >> 2) % 2 == 0;
                                            // The target counts as on screen only outside the top
                                            // 19 px and bottom 36 px, which the overlays cover.
                                            if (targetX >= 0 && targetX < screenWidth && targetY >= 19
                                                    && targetY < screenHeight - 36) {
                                                drawIcon(graphics, targetX, targetY - (bob ? 8 : 0), 21, 0);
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
                                                    drawIcon(graphics, arrowX, arrowY, 11, 1);
                                                    drawIcon(graphics, arrowX, arrowY + 48 - 12 + 8 - (bob ? 8 : 0),
                                                            21, 0);
                                                } else if (dy > 0 && absDx * bottomRange / dy < halfWidth) {
                                                    int arrowX = (screenWidth >> 1) + dx * bottomRange / dy;
                                                    int arrowY = (screenHeight >> 1) + dy * bottomRange / dy;
                                                    drawIcon(graphics, arrowX, arrowY, 10, 33);
                                                    drawIcon(graphics, arrowX, arrowY - 48 - (bob ? 8 : 0), 21, 0);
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
                                                        drawIcon(graphics, arrowX, arrowY, 12, 10);
                                                        drawIcon(graphics, arrowX - 48 + 12, arrowY - (bob ? 8 : 0),
                                                                21, 8);
                                                    } else {
                                                        int arrowX = edgeX + (screenWidth >> 1);
                                                        drawIcon(graphics, arrowX, arrowY, 9, 2);
                                                        drawIcon(graphics, arrowX + 48 - 12, arrowY - (bob ? 8 : 0),
                                                                21, 0);
                                                    }
                                                }
                                            }
                                        }
                                        int cursorHalfWidth = sprites[20].getFrameWidth(0) >> 1;
                                        int cursorHalfHeight = sprites[20].getFrameHeight(0) >> 1;
                                        // Progress thresholds: 25 adds a sparkle at the cursor, 50
                                        // adds a trail of 5 sparks, and 95 lengthens it to 10.
                                        if (player.progress() >= 25) {
                                            if (!cursorMoved) {
                                                sprites[8].draw(graphics, mapCursorX, mapCursorY, frameTick % 3, 33);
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
                                        if (cursorMoved) {
                                            cursorFrame = frameTick % 4 + 1;
                                        }
                                        sprites[20].draw(graphics, mapCursorX, mapCursorY, cursorFrame, 0);
                                    }
                                    drawInfoPanel(graphics, true, 2, 2);
                                    if (idleTicks >= 0 && currentState == 1001) {
                                        // The idle labels slide 56 px up over ticks 0 to 9.
                                        // Between ticks 51 and 60 they slide back down, unless
                                        // Config.hasPointer is set. For example, tick 5 and tick 55 both
                                        // give 28.
                                        String leftLabel = getText(Config.hasPointer ? 42 : 438);
                                        idleLabelWidth = textWidth(1, leftLabel);
                                        selectFont(1);
                                        setTextColor(2);
                                        idleLabelRise = 56;
                                        if (idleTicks < 10) {
                                            idleLabelRise = idleLabelRise * idleTicks / 10;
                                        } else if (idleTicks > 50 && !Config.hasPointer) {
                                            idleLabelRise = idleLabelRise * (60 - idleTicks) / 10;
                                        }
                                        drawFrame(graphics, 0, screenHeight - idleLabelRise, idleLabelWidth + 5, 20);
                                        drawText(graphics, leftLabel, 2, screenHeight - idleLabelRise, 20);
                                        // The right-hand label appears only once the player's
                                        // level is above 0.
                                        if (player.unlockedAreas > 0) {
                                            String rightLabel = getText(Config.hasPointer ? 43 : 439);
                                            idleLabelWidth = textWidth(1, rightLabel);
                                            drawFrame(graphics, screenWidth - (idleLabelWidth + 5), screenHeight - idleLabelRise,
                                                    idleLabelWidth + 5, 20);
                                            drawText(graphics, rightLabel, screenWidth - (idleLabelWidth + 5) + 2,
                                                    screenHeight - idleLabelRise, 20);
                                        }
                                    }
                                    drawBorderTiles(graphics);
                                    if (currentState == 1002) {
                                        selectFont(2);
                                        int panelWidth = sprites[15].getWidth();
                                        int panelX = screenWidth - panelWidth - 5;
                                        int rowY = drawHeader(graphics, panelX, 0) + 65;
                                        int centerX = panelX + (panelWidth >> 1);
                                        // The visible window runs from scrollOffset for
                                        // visibleRows rows, capped by itemCount. Hit boxes are
                                        // stored by row index, so rows must stay below 16.
                                        for (int row = scrollOffset; row < scrollOffset + visibleRows && row < itemCount; row++) {
                                            // Row 516 uses text style 4 and shows selection by
                                            // shifting 2 px down instead of highlighting.
                                            if (itemTypes[row] == 516) {
                                                setTextColor(4);
                                            } else {
                                                setTextColor(0);
                                            }
                                            boolean highlighted = false;
                                            int pressOffset = 0;
                                            if (row == selectedIndex) {
                                                if (itemTypes[row] == 516) {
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
                                        if ((phase = animState[0]) == 1) {
                                            int mode = animState[1];
                                            int step = animState[2];
                                            int baseX = cellMapX(player.currentPlace) - tileCol * 170 + offsetX;
                                            int baseY = cellMapY(player.currentPlace) - tileRow * 170 + offsetY;
                                            int frameSize = sprites[4].getFrameWidth(4);
                                            if (mode == 0) {
                                                drawIcon(graphics, baseX + hopOffsetsX[step], baseY + hopOffsetsY[step], 4, 0);
                                                // For the first three steps, frame 12 of sprites[7]
                                                // is redrawn clipped to the sprite box, so it
                                                // overlays only that area. The full-screen clip is
                                                // restored afterwards.
                                                if (step < 3) {
                                                    graphics.setClip(baseX + hopOffsetsX[step], baseY + hopOffsetsY[step],
                                                            frameSize, frameSize);
                                                    sprites[7].draw(graphics, baseX, baseY, 12, 0);
                                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                                }
                                            } else {
                                                // All modes other than 0 start from the last entry
                                                // of the step tables, the end point of the jump.
                                                int centerX = baseX + hopOffsetsX[hopOffsetsX.length - 1];
                                                int centerY = baseY + hopOffsetsY[hopOffsetsY.length - 1];
                                                if (mode == 1) {
                                                    drawIcon(graphics, centerX, centerY, 4, 0);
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
                                                        drawIcon(graphics, centerX + pieceX, centerY + pieceY, 4, 0);
                                                    }
                                                }
                                            }
                                        } else if (phase == 2) {
                                            int step = animState[2];
                                            selectFont(2);
                                            setTextColor(0);
                                            String message;
                                            // This is a typewriter effect that shows min(step,
                                            // length) characters.
                                            int length = (message = getText(293)).length();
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
                                                drawIcon(graphics, textX - 10, textY, 6, 0);
                                                sprites[8].draw(graphics, textX + messageWidth + 10, textY, frameTick / 3, 33);
                                                drawIcon(graphics, textX + messageWidth + 10, textY, 6, 0);
                                            } else {
                                                for (int letter = 0; letter < length >> 1; letter++) {
                                                    int age;
                                                    // Particle i starts at step 2i and lives 8 steps.
                                                    // Its height is -8·age + 3·age², so it rises first
                                                    // (-5 at age 1) and is below its start by age 3.
                                                    // Ages under 3 use frame 2.
                                                    if ((age = step - (letter << 1)) >= 0 && age < 8) {
                                                        drawIcon(graphics,
                                                                textX + messageWidth * letter / (length >> 1) - age * 5,
                                                                textY - (age << 3) + age * 3 * age,
                                                                age < 3 ? 2 : 1, 0);
                                                    }
                                                }
                                            }
                                        } else if (phase == 3 || phase == 4) {
                                            int step = animState[2];
                                            int baseX = cellMapX(player.currentPlace) - tileCol * 170 + offsetX;
                                            int baseY = cellMapY(player.currentPlace) - tileRow * 170 + offsetY;
                                            // offsetsX and offsetsY are indexed with the same
                                            // modulus and must keep the same length (12).
                                            int length = offsetsX.length;
                                            int spacing = objectTable[cellTable[focusedCell][0]][0] / 9;
                                            int objectHeight = objectTable[cellTable[focusedCell][0]][1];
                                            // Three sprites sit at 1, 4 and 6 times spacing, each
                                            // starting 3 steps after the previous one. Their frame
                                            // changes every 12 steps across 0 to 2, and the second
                                            // sprite runs its frames in reverse.
                                            sprites[16].draw(graphics, baseX + spacing + (offsetsX[step % length] << 1),
                                                    baseY + objectHeight * 30 / 85 - (offsetsY[step % length] << 1),
                                                    step / length % 3, 0);
                                            if (step > 3) {
                                                sprites[16].draw(graphics,
                                                        baseX + (spacing << 2) + (offsetsX[(step - 3) % length] << 1),
                                                        baseY + objectHeight * 20 / 85 - (offsetsY[(step - 3) % length] << 1),
                                                        2 - (step - 3) / length % 3, 0);
                                            }
                                            if (step > 6) {
                                                sprites[16].draw(graphics,
                                                        baseX + spacing * 6 + (offsetsX[(step - 6) % length] << 1),
                                                        baseY + objectHeight * 35 / 85 - (offsetsY[(step - 6) % length] << 1),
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
                                            selectFont(1);
                                            setTextColor(2);
                                            int padding = panelPadding;
                                            String title = getText(231);
                                            drawTextAligned(graphics, title, screenWidth >> 1, panelY + padding, 17, false);
                                            // The star count is column 3 of the target's item
                                            // minus 6.
                                            int stars = cellTable[player.currentPlace][3] - 7 + 1;
                                            int starWidth = sprites[4].getFrameWidth(2) + 1 >> 1;
                                            int starHeight = sprites[4].getFrameHeight(2) + 1 >> 1;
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
                                                drawIcon(graphics, starX + starWidth * star, panelY + starY, 2, 0);
                                                drawIcon(graphics, screenWidth - starX - (starWidth << 1) - starWidth * star,
                                                        panelY + starY, 2, 0);
                                            }
                                            // Stars beyond 3 go on a second row, shifted by half a
                                            // star width.
                                            if (stars > 3) {
                                                stars -= 3;
                                                int secondRowY = starY + starHeight;
                                                for (int star = 0; star < stars; star++) {
                                                    drawIcon(graphics, starX + (starWidth + 1 >> 1) + starWidth * star,
                                                            panelY + secondRowY, 2, 0);
                                                    drawIcon(graphics,
                                                            screenWidth - starX - (starWidth << 1) - (starWidth + 1 >> 1)
                                                                    - starWidth * star,
                                                            panelY + secondRowY, 2, 0);
                                                }
                                            }
                                            int rightPips = 0;
                                            int barY = panelPadding + 15 + 2;
                                            int pipWidth = starWidth + 1 >> 1;
                                            // pickedSlots[0] selects which row of player.slots
                                            // feeds the pips.
                                            int leftPips = player.slots[pickedSlots[0]][1];
                                            boolean dropping = false;
                                            boolean success = animState[0] == 3;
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
                                                        rightPips = player.slots[pickedSlots[0]][2];
                                                    } else {
                                                        rightPips = player.slots[pickedSlots[0]][3];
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
                                            drawIcon(graphics, leftX, panelY + barY, 1, 0);
                                            for (int pip = 0; pip < leftPips; pip++) {
                                                drawIcon(graphics, leftX + 24 + pipWidth * pip, panelY + barY, 2, 0);
                                            }
                                            int rightX = (106 - (pipWidth << 3) >> 1) + (screenWidth >> 1);
                                            drawIcon(graphics, rightX, panelY + barY, success ? 3 : 4, 0);
                                            for (int pip = 0; pip < rightPips; pip++) {
                                                drawIcon(graphics, rightX + 24 + pipWidth * pip, panelY + barY, 2, 0);
                                            }
                                            // Each falling pip drops starHeight/2 per tick after
                                            // the transfer ends. It is clipped 2 px above the
                                            // panel's bottom edge, so it disappears into the
                                            // frame. The full-screen clip is restored afterwards.
                                            if (dropping) {
                                                graphics.setClip(0, 0, screenWidth, panelY + panelPadding + 15 + 27 + 5 - 2);
                                                for (int pip = rightPips; pip < leftPips; pip++) {
                                                    drawIcon(graphics, rightX + 24 + pipWidth * pip,
                                                            panelY + barY + (starHeight >> 1) * (tick - 6 - leftPips), 2, 0);
                                                }
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                            }
                                        } else if (phase == 6) {
                                            selectFont(2);
                                            setTextColor(0);
                                            int baseX = cellMapX(player.currentPlace) - tileCol * 170 + offsetX;
                                            int baseY = cellMapY(player.currentPlace) - tileRow * 170 + offsetY;
                                            int objectWidth = objectTable[cellTable[focusedCell][0]][0];
                                            int rightX = baseX + objectWidth;
                                            sprites[14].draw(graphics, rightX - 105, baseY - 48, 0);
                                            drawIcon(graphics, rightX - 80, baseY - 40, bubbleIconFrames[bubbleIcon], 0);
                                            int leftX = rightX - objectWidth;
                                            int firstSnore;
                                            // animState[1] and [2] serve here as two snore
                                            // counters, where -1 means none. Each counter divided
                                            // by 3 indexes offsetsX, so it must stay below 36.
                                            if ((firstSnore = animState[1]) > -1) {
                                                int frame = firstSnore / 3;
                                                drawText(graphics, "Z", leftX + offsetsX[frame], baseY - offsetsY[frame], 20);
                                            }
                                            int secondSnore;
                                            if ((secondSnore = animState[2]) > -1) {
                                                int frame = secondSnore / 3;
                                                drawText(graphics, "Z", leftX + offsetsX[frame], baseY - offsetsY[frame], 20);
                                            }
                                        } else if (phase == 8) {
                                            int step = animState[2];
                                            int object = cellTable[focusedCell][0];
                                            int centerX = cellMapX(player.currentPlace) + (objectTable[object][0] >> 1)
                                                    - tileCol * 170 + offsetX;
                                            int bottomY = cellMapY(player.currentPlace) + objectTable[object][1]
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
                                    if (messageShown) {
                                        drawMessageBox(graphics, 100);
                                    }
                                    graphics.translate(-viewShakeX, -viewShakeY);
                                }
                            } else if (state == 520) {
                                // state 520 has four rows, matching icons and iconFrames. The row
                                // loop's itemCount cap keeps indexes in 0..3.
                                String[] lines = {new StringBuffer().append(getText(298)).append(player.getExperience()).toString(),
                                        new StringBuffer().append(getText(299)).append(player.getReputation()).toString(),
                                        formatNumber(player.money, 0),
                                        new StringBuffer().append(getText(301)).append(formatNumber(player.amountDue, 1))
                                                .toString()};
                                Sprite[] icons = {sprites[4], sprites[4], sprites[4], sprites[4]};
                                int[] iconFrames = {1, 6, 8, 15};
                                int lineY = 44;
                                itemCount = lines.length;
                                drawBackground(graphics, 0, 0);
                                String title = getText(69);
                                selectFont(2);
                                setTextColor(0);
                                // Adding 33 before halving centres the title 16 px right of the
                                // screen centre.
                                drawText(graphics, title, screenWidth + 33 >> 1, 4, 17);
                                selectFont(1);
                                setTextColor(0);
                                for (int row = scrollOffset; row < scrollOffset + visibleRows && row < itemCount; row++) {
                                    icons[row].draw(graphics, 60, lineY + 7, iconFrames[row], 3);
                                    drawText(graphics, lines[row], 120, lineY, 20);
                                    lineY += 32;
                                }
                                // Hit slots 0 and 1 are the scroll-up area above the first row and
                                // the scroll-down area below the last. They are set even when no
                                // arrow is drawn.
                                hitLeft[0] = screenWidth + 33 - arrowWidth >> 1;
                                hitRight[0] = screenWidth + 33 + arrowWidth >> 1;
                                hitTop[0] = 44 - arrowHeight;
                                hitBottom[0] = 44;
                                hitLeft[1] = screenWidth + 33 - arrowWidth >> 1;
                                hitRight[1] = screenWidth + 33 + arrowWidth >> 1;
                                hitTop[1] = lineY;
                                hitBottom[1] = lineY + arrowHeight;
                                // Arrows appear only when rows lie above or below the window.
                                if (scrollOffset != 0) {
                                    drawIcon(graphics, screenWidth + 33 >> 1, 44, 11, 33);
                                }
                                if (scrollOffset < itemCount - visibleRows) {
                                    drawIcon(graphics, screenWidth + 33 >> 1, lineY, 10, 1);
                                }
                            } else if (state == 521) {
                                drawStats(graphics);
                            } else if (state == 527 || state == 536) {
                                drawGallery(graphics);
                            } else if (state == 522) {
                                drawTeams(graphics);
                            } else if (state == 524) {
                                drawRanking(graphics);
                            } else if (state == 523) {
                                drawPicker(graphics);
                            } else if (state == 533) {
                                if (!notebookAsList) {
                                    drawNotebook(graphics);
                                    // -1 means the cursor is not placed yet. It starts at the
                                    // screen centre.
                                    if (cursorX == -1) {
                                        cursorX = screenWidth >> 1;
                                        cursorY = screenHeight >> 1;
                                    }
                                    sprites[20].draw(graphics, cursorX, cursorY, 0, 0);
                                    if (notebookHotspot > -1) {
                                        drawText(graphics, labels[notebookHotspot], screenWidth >> 1, 5, 17);
                                        setLeftSoftKey(1);
                                    } else {
                                        setLeftSoftKey(0);
                                    }
                                } else {
                                    drawList(graphics, true);
                                }
                            } else if (state == 534) {
                                drawBackground(graphics, 0, 0);
                                String title = getText(36);
                                selectFont(2);
                                setTextColor(0);
                                drawText(graphics, title, screenWidth + 33 >> 1, 4, 17);
                                selectFont(1);
                                setTextColor(0);
                            } else if (state == 535) {
                                drawBackground(graphics, 0, 0);
                            } else {
                                activeScene.paint(graphics);
                            }
                        } else {
                            switch (state) {
                                case 0:
                                    fillScreen(graphics, 0);
                                    break;
                                case 1:
                                    drawSplash(graphics, false);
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
                                    drawSplash(graphics, true);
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
                    int footerColor = state != 501 && state != 520 && state != 521 && state != 527 && state != 536
                            && state != 522 && state != 523 && state != 529 && state != 91 && state != 99
                            && state != 524 && state != 530 && state != 528 && state != 515 ? 0 : 2;
                    if (state == 501 && currentState == 1087 && animState[0] == 9) {
                        footerColor = 0;
                    }
                    // Each footer width is measured only while the cached value is 0.
                    if ((leftSoftKey | rightSoftKey) != 0) {
                        selectFont(3);
                        setTextColor(footerColor);
                        if (leftSoftKey > 0) {
                            if (leftSoftKeyWidth == 0) {
                                leftSoftKeyWidth = textWidth(3, leftSoftKeyText);
                            }
                            drawFooterText(graphics, leftSoftKeyText, leftSoftKeyWidth, 4);
                        }
                        if (rightSoftKey > 0) {
                            if (rightSoftKeyWidth == 0) {
                                rightSoftKeyWidth = textWidth(3, rightSoftKeyText);
                            }
                            drawFooterText(graphics, rightSoftKeyText, rightSoftKeyWidth, 8);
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
        // the state, loadStep and the exception's class name, drawn with anchor TOP|LEFT.
        if (crashed) {
            graphics.setFont(Font.getDefaultFont());
            int height = graphics.getFont().getHeight();
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, Config.getDeviceWidth(), height * 3);
            graphics.setColor(0);
            graphics.fillRect(5, 5, Config.getDeviceWidth() - 10, height * 3 - 10);
            graphics.setColor(0);
            graphics.drawRect(0, 0, Config.getDeviceWidth() - 1, height * 3 - 1);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("Error: ").append(state).append(": ").append(loadStep)
                    .toString(), 12, 12, 20);
            if (errorName != null) {
                graphics.drawString(errorName, 12, height + 12, 20);
            }
        }
    }


    /**
     * The resource holds a short count followed by that many shorts for scriptValues. Next comes a
     * short level count, and then each level as a short length followed by its shorts. All values
     * are signed big-endian 16-bit, read with DataInputStream.
     */

    private void loadScriptData() {
        // The count read below must not exceed 143. A larger count throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        scriptValues = new int[143];
        try {
            // The resource must be present in the jar root. A null stream makes the first
            // readShort throw NullPointerException, which is not caught here.
            InputStream inputStream = "".getClass().getResourceAsStream("/script.bin");
            DataInputStream dataInputStream;
            short valueCount = (dataInputStream = new DataInputStream(inputStream)).readShort();
            for (int index = 0; index < valueCount; index++) {
                scriptValues[index] = dataInputStream.readShort();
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


    /**
     * This is one update step, given the elapsed time, with all work done under the lockName lock.
     */

    public final void advance(int elapsed) {
        // After any Throwable, updating stops for good; nothing here clears crashed.
        if (!this.crashed) {
            try {
                // lockName is a string literal, so it is interned, and any code synchronizing on
                // the same literal shares this lock.
                synchronized (lockName) {
                    if (endingShown && demoVersion) {
                        if (startTime == 0L)
                            startTime = System.currentTimeMillis();
                        // 600000 ms is ten minutes. The test reads elapsedMs from the previous
                        // frame, and once the limit is passed elapsedMs is no longer refreshed.
                        if (elapsedMs > 600000L && !bonusAwarded) {
                            switchScreen(80);
                        } else {
                            elapsedMs = System.currentTimeMillis() - startTime;
                        }
                    }
                    loadedCount += elapsed;
                    // animDuration counts down by elapsed and stops at 0. Key 0x20 skips the rest,
                    // except in state 91.
                    if (animDuration > 0) {
                        animDuration -= elapsed;
                        if (animDuration < 0)
                            animDuration = 0;
                        if (state != 91) {
                            if ((keysPressed & 0x20) != 0)
                                animDuration = 0;
                        }
                    }
                    // In states 102 and 103, these keys leave for screen 145 and end the frame.
                    if (state == 103 || state == 102) {
                        if ((keysPressed & 0x40000) != 0 && rightSoftKey == 9) {
                            switchScreen(145);
                            return;
                        } else if ((keysPressed & 0x100000) != 0) {
                            switchScreen(145);
                            return;
                        }
                    }
                    // In in-game states, bit 0x40000 with command 8 copies textLines into savedLines
                    // before the state is pushed. Every element of textLines must be a String, or the
                    // cast throws and the catch below stops all updating. With textLines empty,
                    // savedLines keeps its earlier contents.
                    if (state >= 500 && (keysPressed & 0x40000) != 0
                            && rightSoftKey == 8) {
                        this.getSpriteCount();
                        if (!this.textLines.isEmpty()) {
                            int size = this.textLines.size();
                            this.savedLines = new Vector(size);
                            for (int index = 0; index < size; ++index)
                                this.savedLines.addElement(
                                        (String) this.textLines.elementAt(index));
                        }
                        // Without an active menu, the return target is fixed to 501 rather than
                        // the current state.
                        if (activeScene == null) {
                            lastState = 501;
                            saveSoftKeys();
                            changeState(103);
                            return;
                        }
                        // There is no return here, so the rest of this frame runs against whatever
                        // state holds after changeState.
                        lastState = state;
                        saveSoftKeys();
                        changeState(102);
                    }
                    if (state == 151) {
                        leaveGame();
                        this.switchScreen(100);
                    } else if (state == 155) {
                        ++this.loadProgress;
                        if (this.loadProgress > this.loadTotal) {
                            // state is assigned directly here, not through changeState or
                            // switchScreen.
                            state = returnState;
                            if (returnState == 501) {
                                // On the way back to play, a set recenterPending flag is settled once and
                                // the idle count restarts from 0.
                                if (this.recenterPending) {
                                    this.updateFocus();
                                    this.placeChanged = false;
                                    this.recenterPending = false;
                                }
                                this.idleTicks = 0;
                                this.runState(1001);
                            } else {
                                activeScene.finishLoading();
                            }
                        } else {
                            if (returnState == 501) {
                                this.loadScreenResources(this.loadProgress);
                            } else {
                                activeScene.load(this.loadProgress);
                            }
                        }
                    } else if (state >= 500) {
                        if (state == 501) {
                            ++this.frameTick;
                            if (this.frameTick % 3 == 0) {
                                // Every third frame a point is recorded in world coordinates: the
                                // screen cursor plus the view origin (tileCol * 170 - offsetX),
                                // with jitter. Example: mapCursorX 100, tileCol 2 and offsetX -30 give
                                // 470 before jitter.
                                this.trailPoints[this.trailIndex] = this.mapCursorX
                                        + (this.tileCol * 170)
                                        - this.offsetX
                                        + this.randomRange(-15, 20);
                                // -10000 marks a point taken while the cursor was still, so the x
                                // slot holds a marker instead of a position.
                                if (!this.cursorMoved)
                                    this.trailPoints[this.trailIndex] = -10000;
                                // Each point takes two slots and trailIndex starts even, so it
                                // stays even. The y write therefore never passes the 20-int
                                // trailPoints, and wrapping at 20 keeps the last 10 points.
                                ++this.trailIndex;
                                this.trailPoints[this.trailIndex] = this.mapCursorY
                                        + (this.tileRow * 170)
                                        - this.offsetY
                                        + this.randomRange(-15, 20);
                                ++this.trailIndex;
                                if (this.trailIndex >= 20)
                                    this.trailIndex = 0;
                            }
                            // 15 is a multiple of 3, so this reset keeps the every-third-frame
                            // sampling regular.
                            if (this.frameTick >= 15)
                                this.frameTick = 0;
                            // State 1021 hands the whole frame to updatePicker().
                            if (currentState == 1021) {
                                this.updatePicker();
                            } else {
                                ++this.animCounter;
                                switch (currentState) {
                                    case 1001:
                                        boolean moved = false;
                                        // While slideMode is set, slideStep counts down and
                                        // textScroll restarts at 0 when it ends. Otherwise textScroll runs
                                        // from -5 to textScrollMax + 5 and wraps; a textScrollMax of 10 cycles -5
                                        // through 15.
                                        if (this.slideMode != 0) {
                                            --this.slideStep;
                                            if (this.slideStep == 0) {
                                                this.slideMode = 0;
                                                this.textScroll = 0;
                                            }
                                        } else if (this.textScrollMax > 0) {
                                            ++this.textScroll;
                                            if (this.textScroll > this.textScrollMax + 5)
                                                this.textScroll = 0 - 5;
                                        }
                                        // An idleTicks of -1 means not counting. At 60 the count
                                        // holds with a pointer, and counting switches off without
                                        // one.
                                        if (this.idleTicks != -1) {
                                            ++this.idleTicks;
                                            if (this.idleTicks >= 60) {
                                                if (Config.hasPointer) {
                                                    this.idleTicks = 60;
                                                } else {
                                                    this.idleTicks = -1;
                                                }
                                            }
                                        }
                                        if ((keysPressed & 0x21020) != 0) {
                                            if (focusedCell > -1) {
                                                int x = this.mapCursorX
                                                        + (this.tileCol * 170)
                                                        - this.offsetX;
                                                int y = this.mapCursorY
                                                        + (this.tileRow * 170)
                                                        - this.offsetY;
                                                int nodeX = cellMapX(focusedCell);
                                                int nodeY = cellMapY(focusedCell);
                                                int itemIndex = cellTable[focusedCell][0];
                                                // The hit test is in world coordinates. The node's
                                                // width and height come from objectTable for its
                                                // item, and the edges themselves do not count.
                                                if (x > nodeX && y > nodeY
                                                        && x < nodeX + objectTable[itemIndex][0]
                                                        && y < nodeY + objectTable[itemIndex][1])
                                                    this.runState(1002);
                                            }
                                        } else if ((keysPressed & 0x400) != 0) {
                                            this.runState(1085);
                                        } else if ((keysPressed & 0x800) != 0
                                                && this.player.unlockedAreas > 0) {
                                            this.runState(1003);
                                        } else if (Config.hasPointer && this.pointerIn(0, 0,
                                                BaseCanvas.screenWidth,
                                                BaseCanvas.screenHeight - 36)) {
                                            this.mapCursorX = this.pointerX;
                                            this.mapCursorY = this.pointerY;
                                            if (this.mapCursorX > BaseCanvas.screenWidth - 7 - 7)
                                                this.mapCursorX = BaseCanvas.screenWidth - 7 - 7;
                                            if (this.mapCursorY < 115)
                                                this.mapCursorY = 115;
                                            moved = true;
                                        }
                                        int topEdge;
                                        int scrollEdge;
                                        if (Config.hasPointer
                                                || (keysDown & 0x2004) != 0) {
                                            // This sets the upper scroll band; a height of 640
                                            // gives (640 + 115) >> 2 = 188.
                                            topEdge = BaseCanvas.screenHeight + 115 >> 2;
                                            // tileRow * 170 - offsetY is the world y of the view
                                            // top. Scrolling adds 7 to offsetY, and when it passes
                                            // 0 it drops by a tile while tileRow moves up one,
                                            // which leaves the view top in place. Example: tileRow
                                            // 2 with offsetY 3 is y 337, and after the wrap
                                            // tileRow 1 with offsetY -167 is still 337.
                                            // renderTiles then fills the row that came into view.
                                            if (this.mapCursorY < topEdge && this.tileRow * 170 - this.offsetY > this
                                                    .upLimitAt(this.tileCol * 170 - this.offsetX
                                                            + BaseCanvas.screenWidth)) {
                                                this.offsetY += 7;
                                                if (this.offsetY > 0) {
                                                    this.offsetY -= 170;
                                                    --this.tileRow;
                                                    this.renderTiles(0, -1);
                                                }
                                                moved = true;
                                            } else if ((keysDown & 0x2004) != 0
                                                    && this.mapCursorY > 115) {
                                                this.mapCursorY -= 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (keysDown & 0x8100) != 0) {
                                            scrollEdge = (BaseCanvas.screenHeight >> 2) * 3;
                                            // Rearranged, this keeps view top + height - 18 below
                                            // 8 * 170 = 1360, the lowest point the view may reach.
                                            if (this.mapCursorY > scrollEdge
                                                    && BaseCanvas.screenHeight - 18 - this.offsetY < (8
                                                            - this.tileRow) * 170) {
                                                this.offsetY -= 7;
                                                // Adding 170 to offsetY and one to tileRow together
                                                // keeps the view top's world y unchanged.
                                                if (this.offsetY + this.bufferTileRows * 170 < BaseCanvas.screenHeight) {
                                                    this.offsetY += 170;
                                                    ++this.tileRow;
                                                    this.renderTiles(0, 1);
                                                }
                                                moved = true;
                                            } else if ((keysDown & 0x8100) != 0
                                                    && this.mapCursorY < BaseCanvas.screenHeight - 36) {
                                                this.mapCursorY += 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (keysDown & 0x10010) != 0) {
                                            scrollEdge = BaseCanvas.screenWidth >> 2;
                                            // The view scrolls left only while its left edge,
                                            // tileCol * 170 - offsetX, is above 0.
                                            if (this.mapCursorX < scrollEdge
                                                    && this.tileCol * 170 - this.offsetX > 0) {
                                                this.offsetX += 7;
                                                if (this.offsetX > 0) {
                                                    this.offsetX -= 170;
                                                    --this.tileCol;
                                                    this.renderTiles(-1, 0);
                                                }
                                                moved = true;
                                            } else if ((keysDown & 0x10010) != 0
                                                    && this.mapCursorX > 0) {
                                                this.mapCursorX -= 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (keysDown & 0x4040) != 0) {
                                            scrollEdge = (BaseCanvas.screenWidth >> 2) * 3;
                                            // The view's right edge must stay below rightLimitAt for
                                            // the current view top.
                                            if (this.mapCursorX > scrollEdge && this.tileCol * 170 - this.offsetX
                                                    + BaseCanvas.screenWidth < this.rightLimitAt(
                                                            this.tileRow * 170 - this.offsetY)) {
                                                this.offsetX -= 7;
                                                if (this.offsetX + this.bufferTileCols * 170 < BaseCanvas.screenWidth) {
                                                    this.offsetX += 170;
                                                    ++this.tileCol;
                                                    this.renderTiles(1, 0);
                                                }
                                                moved = true;
                                            } else if ((keysDown & 0x4040) != 0
                                                    && this.mapCursorX < BaseCanvas.screenWidth - 7 - 7) {
                                                this.mapCursorX += 7;
                                                moved = true;
                                            }
                                        }
                                        // cursorMoved records whether the cursor moved this frame,
                                        // and the next trail sample reads it.
                                        this.cursorMoved = moved;
                                        if (moved)
                                            this.updateHover();
                                        if (this.player.finaleWon)
                                            this.runState(1093);
                                        break;
                                    case 1003:
                                        if (this.viewShakeY > 0)
                                            --this.viewShakeY;
                                        // maxRow is the lowest row index the up key may reach, not
                                        // an upper bound. With three areas unlocked, row 0 allows
                                        // only column 0, and column 1 cannot go above row 1. Two
                                        // unlocked pins both limits at 0, and fewer than two allow
                                        // column 0 only and stop the up key at row 1.
                                        int maxCol = 1, maxRow = 0;
                                        if (this.player.unlockedAreas == 3) {
                                            if (this.cursorRow == 0)
                                                maxCol = 0;
                                            if (this.cursorCol == 1)
                                                maxRow = 1;
                                        }
                                        if (this.player.unlockedAreas == 2) {
                                            maxCol = maxRow = 0;
                                        } else if (this.player.unlockedAreas < 2) {
                                            maxCol = 0;
                                            maxRow = 1;
                                        }
                                        // The else-if chain takes one direction per frame, in the
                                        // order up, down, left, right.
                                        if ((keysPressed & 0x2004) > 0) {
                                            if (this.cursorRow > maxRow) {
                                                --this.cursorRow;
                                            } else {
                                                // A blocked move stores the grid index of the cell
                                                // it tried to reach, 3 per row, and starts a
                                                // 20-frame countdown in viewShakeY. Example: row 1,
                                                // column 1 blocked upward gives 1 + 3 * 0 = 1.
                                                this.viewShakeX = this.cursorCol
                                                        + 3 * (this.cursorRow - 1);
                                                this.viewShakeY = 20;
                                            }
                                        } else if ((keysPressed & 0x8100) > 0) {
                                            if (this.cursorRow < 1)
                                                ++this.cursorRow;
                                        } else if ((keysPressed & 0x10010) > 0) {
                                            if (this.cursorCol > 0)
                                                --this.cursorCol;
                                        } else if ((keysPressed & 0x4040) > 0) {
                                            if (this.cursorCol < maxCol) {
                                                ++this.cursorCol;
                                            } else {
                                                this.viewShakeX = this.cursorCol + 1
                                                        + 3 * this.cursorRow;
                                                this.viewShakeY = 20;
                                            }
                                        } else if ((keysPressed & 0x140800) != 0) {
                                            this.viewShakeX = 0;
                                            this.viewShakeY = 0;
                                            this.runState(1001);
                                        } else if ((keysPressed & 0x21020) != 0) {
                                            this.mapCursorX = BaseCanvas.screenWidth >> 1;
                                            this.mapCursorY = BaseCanvas.screenHeight >> 1;
                                            // Area centres are 680 pixels (4 tiles) apart and
                                            // start 340 in, so column 1, row 0 scrolls to 1020,
                                            // 340.
                                            this.scrollTo(340 + (this.cursorCol * 680),
                                                    340 + (this.cursorRow * 680));
                                            this.updateHover();
                                            // viewShakeX and viewShakeY also hold the phase 8 shake
                                            // offsets in state 1087, so they are zeroed when
                                            // handing back to 1001.
                                            this.viewShakeX = 0;
                                            this.viewShakeY = 0;
                                            this.runState(1001);
                                        }
                                        break;
                                    case 1053:
                                    case 1054:
                                        if (!isIdle() && (keysPressed & 0x21020) == 0)
                                            break;
                                        this.runState(1001);
                                        break;
                                    case 1085:
                                        if (this.animLength > 0)
                                            --this.animLength;
                                        // 0x400 both opens this state from 1001 and closes it.
                                        if ((keysPressed & 0x400) != 0) {
                                            this.runState(1001);
                                            break;
                                        }
                                        this.handleInput();
                                        break;
                                    case 1087:
                                        int phase = this.animState[0];
                                        if ((keysPressed & 0x21020) != 0) {
                                            if (phase == 7) {
                                                // returnState values of 1000 and above are gameplay
                                                // sub-states run by runState, and lower values are
                                                // screens.
                                                if (returnState >= 1000) {
                                                    this.runState(returnState);
                                                } else {
                                                    this.switchScreen(returnState);
                                                }
                                            } else {
                                                // This is the same cleanup as the timed end of phase
                                                // 8: slots 49 and 51 are freed and their references
                                                // dropped.
                                                if (phase == 8) {
                                                    this.viewShakeX = 0;
                                                    this.viewShakeY = 0;
                                                    Sprite.release(49);
                                                    this.popup = null;
                                                    Sprite.release(51);
                                                    this.flashSprite = null;
                                                }
                                                if (phase == 6)
                                                    this.startNewDay();
                                                this.runState(1001);
                                            }
                                        } else if (phase == 1) {
                                            // Phase 1 walks sub-steps 0 to 4 lasting 8, 3, 3, 3
                                            // and 20 frames, 37 in all. animState[2] counts
                                            // frames within the current sub-step.
                                            int sub = this.animState[1];
                                            ++this.animState[2];
                                            int tick = this.animState[2];
                                            if (sub == 0) {
                                                if (tick >= 8) {
                                                    ++this.animState[1];
                                                    this.animState[2] = 0;
                                                }
                                            } else if (sub == 1) {
                                                if (tick >= 3) {
                                                    ++this.animState[1];
                                                    this.animState[2] = 0;
                                                }
                                            } else if (sub == 2) {
                                                if (tick >= 3) {
                                                    ++this.animState[1];
                                                    this.animState[2] = 0;
                                                }
                                            } else if (sub == 3) {
                                                if (tick >= 3) {
                                                    ++this.animState[1];
                                                    this.animState[2] = 0;
                                                }
                                            } else if (sub == 4) {
                                                if (tick >= 20)
                                                    this.runState(1001);
                                            }
                                        } else if (phase == 2) {
                                            // This phase lasts the length of text 293 plus 54
                                            // frames; a 40-character text gives 94.
                                            ++this.animState[2];
                                            if (this.animState[2] >= BaseCanvas
                                                    .getText(293).length() + 6 + 48)
                                                this.runState(1001);
                                        } else if (phase == 3 || phase == 4) {
                                            ++this.animState[2];
                                            if (this.animState[2] >= 60)
                                                this.runState(1001);
                                        } else if (phase == 6) {
                                            if (isIdle()) {
                                                this.startNewDay();
                                                this.runState(1001);
                                            } else {
                                                if (this.animState[1] >= 0)
                                                    ++this.animState[1];
                                                if (this.animState[2] >= 0)
                                                    ++this.animState[2];
                                                // Each counter runs 0 to 35 (offsetsX.length * 3)
                                                // and then rests at -1. Whichever reaches 24
                                                // restarts the other at 0, so they take turns every
                                                // 24 frames and overlap for 12. A counter at -1
                                                // wakes only this way.
                                                if (this.animState[1] >= offsetsX.length * 3)
                                                    this.animState[1] = -1;
                                                if (this.animState[2] >= offsetsX.length * 3)
                                                    this.animState[2] = -1;
                                                if (this.animState[1] == 24)
                                                    this.animState[2] = 0;
                                                if (this.animState[2] == 24)
                                                    this.animState[1] = 0;
                                                // frameTick also drives the trail sampling, so
                                                // resetting it here shifts the trail cadence too.
                                                if (this.frameTick % 12 == 0) {
                                                    this.frameTick = 0;
                                                    this.bubbleIcon = this
                                                            .randomRange(0, bubbleIconFrames.length);
                                                }
                                            }
                                        } else if (phase == 7) {
                                            ++this.animState[2];
                                            int step = this.animState[2];
                                            int rem;
                                            // Each step moves 4 * speed pixels (the * 20 / 20
                                            // cancels), so rem falls from the width toward width /
                                            // 3. player.speed must be above zero, because the same
                                            // product is a divisor below. Once rem is past width /
                                            // 3, the phase waits 10 more steps, then leaves for
                                            // the returnState target.
                                            if ((rem = BaseCanvas.screenWidth
                                                    - ((step * this.player.speed << 2) * 20 / 20)) <= BaseCanvas.screenWidth
                                                            / 3) {
                                                if (rem <= BaseCanvas.screenWidth / 3 - (10
                                                        * ((this.player.speed << 2) * 20 / 20))) {
                                                    if (returnState >= 1000) {
                                                        this.runState(returnState);
                                                        break;
                                                    }
                                                    this.switchScreen(returnState);
                                                }
                                                break;
                                            }
                                            // divisor is the number of steps left before rem
                                            // reaches width / 3, so what remains of walkArc and
                                            // walkMinutes is spread over them. Example: width 240 and
                                            // speed 2 give a step of 8. At step 1, rem is 232 and
                                            // divisor is (232 - 80) / 8 + 1 = 20, so walkMinutes
                                            // 1000 pays out 50 points this frame.
                                            int divisor = (rem - (BaseCanvas.screenWidth / 3))
                                                    / ((this.player.speed << 2) * 20 / 20)
                                                    + 1;
                                            int arcShare = this.walkArc / divisor, minuteShare = this.walkMinutes
                                                    / divisor;
                                            this.usedTimeArc += arcShare;
                                            this.walkArc -= arcShare;
                                            this.walkMinutes -= minuteShare;
                                            this.player.advanceTime(minuteShare);
                                            ++this.animState[1];
                                            if (this.animState[1] >= 4)
                                                this.animState[1] = 0;
                                        } else if (phase == 8) {
                                            ++this.animState[2];
                                            if (this.animState[2] > 20) {
                                                Sprite.release(49);
                                                this.popup = null;
                                                Sprite.release(51);
                                                this.flashSprite = null;
                                                this.runState(1001);
                                                this.viewShakeX = 0;
                                                this.viewShakeY = 0;
                                            } else {
                                                // Until frame 20, the view shakes by random offsets
                                                // held in viewShakeX and viewShakeY.
                                                this.viewShakeX = this.randomRange(-2, 3);
                                                this.viewShakeY = this.randomRange(-2, 3);
                                            }
                                        } else if (phase == 9) {
                                            ++this.animState[2];
                                            int fall;
                                            // The first 20 frames are a pause before the fall
                                            // starts.
                                            if ((fall = this.animState[2] - 20) > 0) {
                                                int gravity = 5;
                                                int startSpeed = 10;
                                                int limit = 300;
                                                // This is the displacement of a throw with start
                                                // speed 10 upward and gravity 5, where positive
                                                // means below the start. It first exceeds 300 at
                                                // fall 14 (490 - 140 = 350; fall 13 gives 292), so
                                                // the phase ends 34 frames after it began.
                                                if ((fall * -startSpeed
                                                        + ((fall * gravity * fall) >> 1)) > limit)
                                                    this.runState(1001);
                                            }
                                        }
                                        break;
                                    default:
                                        this.handleInput();
                                        break;
                                }
                            }
                        } else if (activeScene != null) {
                            activeScene.update(elapsed);
                        } else if (state == 523) {
                            if (backState == 533)
                                backTarget = backState;
                            this.updatePicker();
                        } else if (state == 533 && !notebookAsList) {
                            this.updatePointer();
                        } else if (state != 527 && state != 536) {
                            this.handleInput();
                        } else {
                            int oldValue = this.player.selectedPicture;
                            // Confirming changes state, so the range below is the page's own.
                            int page = state;
                            // When softKeysOnly is set, only 0x40000 confirms; otherwise 0x100000
                            // confirms as well.
                            int mask = softKeysOnly ? 0x40000 : 0x140000;
                            if ((keysPressed & mask) != 0) {
                                // Confirming still falls through to the clamp below. A backTarget of
                                // 1000 or more returns to play with that sub-state, and lower
                                // values are screens.
                                if (backTarget >= 1000) {
                                    state = 501;
                                    this.runState(backTarget);
                                } else {
                                    switchScreen(backTarget);
                                }
                            } else if ((keysPressed & 0x10010) != 0) {
                                --this.player.selectedPicture;
                            } else if ((keysPressed & 0x4040) != 0) {
                                ++this.player.selectedPicture;
                            }

                            // State 527 picks options 0 to 9 and state 536 options 10 to 21. The
                            // text id is 141 + index, so 141 to 150 and 151 to 162.
                            int minValue = 0, maxValue = 9;
                            if (page != 527) {
                                minValue = 10;
                                maxValue = 21;
                            }
                            if (this.player.selectedPicture < minValue)
                                this.player.selectedPicture = minValue;
                            if (this.player.selectedPicture > maxValue)
                                this.player.selectedPicture = maxValue;

                            if (this.player.selectedPicture != oldValue) {
                                this.setLines(getText(141 + this.player.selectedPicture));
                            }
                        }
                    } else {
                        int keys;
                        switch (state) {
                            case 0:
                                switchScreen(1);
                                break;
                            case 1:
                                // Each loading state reads loadStep from case 0 and advances one
                                // step per frame, so loadStep must be 0 whenever one of these
                                // states is entered.
                                switch (loadStep) {
                                    case 0:
                                        this.detectPointer();
                                        ++loadStep;
                                        break;
                                    case 1:
                                        // If the save cannot be loaded, player is left null.
                                        if (!this.loadGame())
                                            this.player = null;
                                        ++loadStep;
                                        break;
                                    case 2:
                                        Sprite.loadPack("/res.dat");
                                        this.sprites = new Sprite[34];
                                        ++loadStep;
                                        break;
                                    case 3:
                                        ++loadStep;
                                        break;
                                    default:
                                        if (isIdle()) {
                                            // Dropping this reference lets the logo be collected
                                            // before the fonts are built.
                                            logoImage = null;
                                            fonts = new EnemySprite[4];
                                            fonts[0] = new EnemySprite("/fsmall", altColorPairs);
                                            fonts[1] = new EnemySprite("/facme", altColorPairs);
                                            fonts[2] = new EnemySprite("/fsqlr", colorPairs);
                                            fonts[1].setSpacing(-3);
                                            fonts[1].prepare();
                                            fonts[2].setSpacing(-2);
                                            // fonts[3] and activeFont are the same object as
                                            // fonts[1], so its spacing of -3 and its preparation
                                            // apply to all three.
                                            fonts[3] = fonts[1];
                                            activeFont = fonts[1];
                                            int size = 16;
                                            this.itemTypes = new int[size];
                                            this.itemData = new int[size];
                                            this.labels = new String[size];
                                            this.valueTexts = new String[size];
                                            this.itemValues = new int[size];
                                            this.menuSelections = new int[21];
                                            this.rowHeight = fontHeight(1);
                                            textLineHeight = fontHeight(0);
                                            // bottom is the top of the 36-pixel bar at the foot of
                                            // the screen, and the list area runs from areaY down
                                            // to it.
                                            this.areaY = fontHeight(2) + 22;
                                            int bottom = BaseCanvas.screenHeight - 36;
                                            this.listHeight = bottom - this.areaY;
                                            this.listWidth = BaseCanvas.screenWidth - 70;
                                            // Shift binds looser than minus, so this is (width -
                                            // listWidth) >> 1. Since listWidth is width - 70, the
                                            // result is always 35.
                                            this.listLeft = BaseCanvas.screenWidth
                                                    - this.listWidth >> 1;
                                            this.pageTextTop = this.areaY + 5;
                                            this.pageTextHeight = bottom - this.pageTextTop;
                                            // This is two thirds of the width, e.g. 160 for a
                                            // width of 240.
                                            this.pageWrapWidth = BaseCanvas.screenWidth
                                                    - BaseCanvas.screenWidth / 3;
                                            switchScreen(2);
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (loadStep) {
                                    case 0:
                                        this.loadScriptData();
                                        ++loadStep;
                                        break;
                                    default:
                                        if (isIdle()) {
                                            switchScreen(3);
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                switch (loadStep) {
                                    case 0:
                                        if (!GameMidlet.skipGc)
                                            System.gc();
                                        ++loadStep;
                                        break;
                                    case 1:
                                        int sheet = 123;
                                        this.loadImage(sheet);
                                        this.loadImage(++sheet);
                                        this.loadImage(++sheet);
                                        ++loadStep;
                                        break;
                                    default:
                                        if (isIdle()) {
                                            // A negative language index means none is stored yet,
                                            // so screen 20 is shown instead of applying the
                                            // config.
                                            if ((languageIndex = Config.readLanguage()) >= 0) {
                                                this.loadLanguage();
                                                switchScreen(10);
                                            } else {
                                                switchScreen(20);
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 10:
                                keys = keysPressed;
                                // soundOn keeps the choice even when sound is unavailable;
                                // SoundPlayer is told only when sound is available.
                                if ((keys & 0x20000) != 0) {
                                    if (soundOn == 0)
                                        soundOn = 1;
                                    if (BaseCanvas.soundAvailable) {
                                        SoundPlayer.setEnabled(soundOn != 0);
                                    }
                                } else if ((keys & 0x40000) != 0) {
                                    soundOn = 0;
                                    if (BaseCanvas.soundAvailable) {
                                        SoundPlayer.setEnabled(soundOn != 0);
                                    }
                                }
                                this.handleInput();
                                break;
                            case 15:
                                keys = keysPressed;
                                if ((keys & 0x140000) != 0) {
                                    BaseCanvas.exitRequested = true;
                                } else {
                                    this.handleInput();
                                }
                                break;
                            case 80:
                                this.handleInput();
                                if (isIdle())
                                    this.switchScreen(91);
                                break;
                            case 91:
                                // State 91 takes input only while showOutro is set, but still
                                // moves to 99 once idle.
                                if (showOutro)
                                    this.handleInput();
                                if (isIdle())
                                    this.switchScreen(99);
                                break;
                            default:
                                this.handleInput();
                                break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Every Throwable, Errors included, lands here. The class name is kept without the
                // java.lang. prefix (e.g. NullPointerException), while other packages keep the
                // full name.
                this.crashed = true;
                this.errorName = e.getClass().getName();
                if (this.errorName != null && this.errorName.startsWith("java.lang."))
                    this.errorName = this.errorName.substring("java.lang.".length());
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps the soft keys of the map or the running scene before a pause screen (102, 103 or 156)
     * replaces them, so that the resume (state 145) can set them again.
     */

    private void saveSoftKeys() {
        this.pausedLeftKey = leftSoftKey;
        this.pausedRightKey = rightSoftKey;
    }


    /**
     * Runs after quitting (state 151), just before the main menu: the map and scene resources are
     * freed, and the lines kept for a resume are dropped.
     */

    private void leaveGame() {
        this.savedLines = null;
        this.releaseResources();
    }


    /**
     * Ends the night of 1087 phase 6: the new day starts with an empty clock and no walk pending.
     */

    private void startNewDay() {
        this.usedTimeArc = 0;
        this.walkArc = 0;
        this.walkMinutes = 0;
    }


    /**
     * Returns how many sprite slots are loaded.
     */

    private int getSpriteCount() {
        int count = 0;
        for (int index = 0; index < this.sprites.length; ++index) {
            if (this.sprites[index] != null)
                ++count;
        }
        return count;
    }


    /**
     * Boot step 0: Config learns from the canvas whether the device has a pointer.
     */

    private void detectPointer() {
        Config.hasPointer = this.hasPointerEvents();
    }

    protected final void handlePointerPress() {
        // soft key areas
        if (leftSoftKey > 0 && pointerIn(0,
                BaseCanvas.screenHeight + 12 - 36, BaseCanvas.screenWidth / 3, BaseCanvas.screenHeight)) {
            // Each soft key sets one action and returns, so no other area handles the same tap.
            // The left key covers the bottom 24 px of the left third.
            BaseCanvas.pendingAction = 131072;
            return;
        }
        if (rightSoftKey > 0 && pointerIn(BaseCanvas.screenWidth - rightSoftKeyWidth, BaseCanvas.screenHeight - 24,
                BaseCanvas.screenWidth, BaseCanvas.screenHeight)) {
            BaseCanvas.pendingAction = 262144;
            return;
        }
        // left and right arrows at the bottom
        if (idleTicks >= 0) {
            // The bottom arrows react only while idleTicks >= 0, and idleTicks starts at -1. Each
            // arrow is idleLabelWidth + 5 wide and 20 px tall.
            if (pointerIn(0,
                    BaseCanvas.screenHeight - idleLabelRise, idleLabelWidth + 5,
                    BaseCanvas.screenHeight - idleLabelRise + 15 + 5)) {
                BaseCanvas.pendingAction = 1024;
                return;
            }
            if (player.unlockedAreas > 0) {
                // The right arrow reacts only once player.unlockedAreas > 0.
                if (pointerIn(BaseCanvas.screenWidth - (idleLabelWidth + 5),
                        BaseCanvas.screenHeight - idleLabelRise,
                        BaseCanvas.screenWidth - (idleLabelWidth + 5) + idleLabelWidth + 5,
                        BaseCanvas.screenHeight - idleLabelRise + 15 + 5)) {
                    BaseCanvas.pendingAction = 2048;
                    return;
                }
            }
        }

        // && binds tighter than ||, so this is state 523 alone, or state 501 together with
        // currentState 1021.
        if (state == 523 || state == 501 && currentState == 1021) {
            // arrow buttons, then the slot under the pointer
            if (pickCursor > firstPickable && pointerIn(hitLeft[0], hitTop[0], hitRight[0], hitBottom[0])) {
                BaseCanvas.pendingAction = 8196;
            } else if (lastPickable > pickCursor && pointerIn(hitLeft[1], hitTop[1], hitRight[1], hitBottom[1])) {
                BaseCanvas.pendingAction = 33024;
            }
            // The loop starts at pickFirstLine and stops at slot 5, at the first slot with itemBottom 0,
            // once any action is pending (an arrow press above included), or once pickCursor changes.
            // One tap selects or activates at most one slot.
            int slot = pickFirstLine, selected = pickCursor;
            while (slot < 5 && BaseCanvas.pendingAction == 0
                    && selected == pickCursor && itemBottom[slot] != 0) {
                if (pointerIn(itemLeft[slot], itemTop[slot],
                        itemRight[slot], itemBottom[slot])) {
                    if (slot == pickCursor) {
                        BaseCanvas.pendingAction = 4128; // second tap activates
                    } else {
                        pickCursor = slot; // first tap selects
                    }
                }
                slot++;
            }

        } else if (state == 527 || state == 536) {
            if (pointerIn(hitLeft[0], hitTop[0], hitRight[0], hitBottom[0])) {
                BaseCanvas.pendingAction = 8196;
            } else if (pointerIn(hitLeft[1], hitTop[1], hitRight[1], hitBottom[1])) {
                BaseCanvas.pendingAction = 33024;
            }
            // These checks run independently of the pair above, so if both rectangles hold the
            // pointer the second action wins.
            if (pointerIn(hitLeft[2], hitTop[2], hitRight[2], hitBottom[2])) {
                BaseCanvas.pendingAction = 16448;
            } else if (pointerIn(hitLeft[3], hitTop[3], hitRight[3], hitBottom[3])) {
                BaseCanvas.pendingAction = 65552;
            }

        } else if (activeScene != null
                && !messageShown && (state == 513
                        || state == 516
                        || state == 510
                        || state == 511
                        || state == 514
                        || state == 532
                        || state == 515)) {
            // an open menu handles the press itself
            activeScene.handlePress();

        } else if (currentState == 1003) {
            // 2x2 grid of 150 px cells
            final int zoneX = BaseCanvas.screenWidth - 300 >> 1;
            // >> binds weaker than + and -, so the whole sum is halved. A screenWidth of 360 gives
            // zoneX 30; zoneY centres the 300 px grid in screenHeight minus 20 plus the height of
            // font 2.
            final int zoneY = BaseCanvas.screenHeight - 300 - 5
                    - 15 + fontHeight(2) >> 1;
            for (int z = 0; z < 4; z++) {
                // z % 2 is the column and z / 2 the row, so z 3 covers zoneX+150..zoneX+300 and
                // zoneY+150..zoneY+300.
                final int cellLeft = zoneX + z % 2 * 150;
                final int cellTop = zoneY + z / 2 * 150;
                if (pointerIn(
                        cellLeft, cellTop,
                        zoneX + (z % 2 + 1) * 150,
                        zoneY + (z / 2 + 1) * 150)) {
                    final int tapZone = z;
                    System.out.println(
                            new StringBuffer()
                                    .append("zone:").append(tapZone).toString());
                    // limits of the cursor depending on the player's level
                    int maxCol = 1, maxRow = 0;
                    if (player.unlockedAreas == 3) {
                        if (cursorRow == 0) {
                            maxCol = 0;
                        }
                        if (cursorCol == 1) {
                            maxRow = 1;
                        }
                    }
                    if (player.unlockedAreas == 2) {
                        maxCol = 0;
                        maxRow = 0;
                    } else if (player.unlockedAreas < 2) {
                        maxCol = 0;
                        maxRow = 1;
                    }
                    if (tapZone >= 0) {
                        int row = tapZone / 2,
                                col = tapZone - (row << 1);
                        // A cell beyond the limits from upLimitAt and rightLimitAt (looked up at
                        // the cell's map position, divided by 680) is not selected. Instead viewShakeX
                        // gets its index col + row * 3 (row 1, col 1 gives 4) and viewShakeY gets 20.
                        if (row < (upLimitAt(col * 680) + 115) / 680
                                || col > rightLimitAt(row * 680) / 680) {
                            viewShakeX = col + row * 3;
                            viewShakeY = 20;
                        } else if (cursorCol == col && cursorRow == row) {
                            BaseCanvas.pendingAction = 4128;
                        } else {
                            cursorRow = row;
                            cursorCol = col;
                        }
                        // The clamp runs after every branch, including an activation.
                        if (cursorCol > maxCol) {
                            cursorCol = maxCol;
                        }
                        // maxRow 0 disables the row clamp, so cursorRow is never forced to 0.
                        if (cursorRow > maxRow && maxRow != 0) {
                            cursorRow = maxRow;
                        }
                    }
                }
            }

        } else if (itemCount > 0 || messageShown
                || !textLines.isEmpty()) {
            // scroll arrows of the item list
            if (scrollOffset != 0 &&
                    pointerIn(hitLeft[0], hitTop[0],
                            hitRight[0], hitBottom[0])) {
                // One step per press. Scrolling down is allowed while either list still has rows
                // below the visible ones.
                scrollOffset--;
            } else if ((scrollOffset < itemCount - visibleRows
                    || scrollOffset < textLines.size() - visibleRows)
                    && pointerIn(
                            hitLeft[1], hitTop[1],
                            hitRight[1], hitBottom[1])) {
                scrollOffset++;
            }

            final int first = scrollOffset;
            int row = 0;
            final int selectedBefore = selectedIndex;
            int index = first;
            // Rows are laid out by visual row but stored by absolute index. The loop stops once an
            // action is pending or selectedIndex changes.
            while (
            itemCount > 0 && index < first + visibleRows
                    && index < itemCount
                    && BaseCanvas.pendingAction == 0
                    && selectedBefore == selectedIndex) {

                // states 501 and 515 lay out their rows themselves
                if (state != 501 && state != 515) {
                    itemLeft[index] = 0;
                    itemRight[index] = BaseCanvas.screenWidth;
                    // Each rectangle includes the gap below its row: listTop 100, rowHeight 30,
                    // rowGap 4 and row 2 give 168..202.
                    itemTop[index] = listTop + rowHeight * row
                            + rowGap * row;
                    itemBottom[index] = listTop
                            + rowHeight * (1 + row)
                            + rowGap * (1 + row);
                }
                // Entries with id 0x204 never react to the pointer.
                if (itemTypes[index] != 0x204) {
                    if (pointerIn(itemLeft[index], itemTop[index],
                            itemRight[index], itemBottom[index])) {
                        if (index == selectedIndex) {
                            BaseCanvas.pendingAction = 4128;
                        } else {
                            selectedIndex = index;
                            // A non-positive value leaves actionMinutes and actionArc as they were.
                            if (itemValues[selectedIndex] > 0) {
                                actionMinutes = itemValues[selectedIndex];
                                actionArc = toAngle(
                                        itemValues[selectedIndex]);
                            }
                        }
                    }
                }
                index++;
                row++;
            }

        } else if (currentState == 1001) {
            // tap on the map; a second tap on the same cell enters it
            if (Config.hasPointer && pointerIn(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 36 - 5)) {
                mapCursorX = super.pointerX;
                mapCursorY = pointerY;
                if (mapCursorX > BaseCanvas.screenWidth - 7 - 7) {
                    mapCursorX = BaseCanvas.screenWidth - 7 - 7;
                }
                if (mapCursorY < 115) {
                    mapCursorY = 115;
                }
                // Captured before updateHover changes focusedCell, so only a second tap on an
                // already focused cell can enter it.
                final int lastCell = focusedCell;
                updateHover();
                if (focusedCell > -1 && focusedCell == lastCell) {
                    // Uses the raw pointer, not the clamped mapCursorX/mapCursorY, converted to map
                    // coordinates with 170 px tiles.
                    final int worldX = super.pointerX + tileCol * 170 - offsetX;
                    final int worldY = pointerY + tileRow * 170 - offsetY;
                    final int nodeX = cellMapX(focusedCell);
                    final int nodeY = cellMapY(focusedCell);
                    final int objectIndex = cellTable[focusedCell][0];
                    if (worldX > nodeX && worldY > nodeY
                            && worldX < nodeX + objectTable[objectIndex][0]
                            && worldY < nodeY + objectTable[objectIndex][1]) {
                        runState(1002);
                    }
                }
            }
        }
    }

    protected final void updateScroll() {
        // With a menu open in these states, dragging does nothing. 514, 515 and 532 are not in
        // this set.
        if (activeScene != null && (
                state == 513
                        || state == 516
                        || state == 510
                        || state == 511)) {
            return;
        }
        if (itemCount > 0 && visibleRows < itemCount
                || messageShown || !textLines.isEmpty()) {
            if (!dragIn(dragLeft, dragTop,
                    dragRight, dragBottom)) {
                return;
            }
            // scroll the list by one row per drag step
            if (super.dragDelta >= dragStep) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                super.dragDelta -= dragStep;
            } else if (super.dragDelta <= -dragStep) {
                if (itemCount > 0 && visibleRows < itemCount
                        && scrollOffset < itemCount - visibleRows
                        || (messageShown || !textLines.isEmpty())
                        && scrollOffset < textLines.size() - visibleRows) {
                    scrollOffset++;
                }
                super.dragDelta += dragStep;
            }
        }
    }

    protected final void handlePointerRelease() {
        // pass the release to an open menu
        if (activeScene != null && (
                state == 513
                        || state == 516
                        || state == 510
                        || state == 532
                        || state == 511)) {
            activeScene.handleRelease();
        }
    }

    final void showInterruption() {
        // Keys and pointer are reset so earlier input does not act on the new screen. lastState
        // keeps the state from before changeState(156).
        resetKeys();
        resetPointer();
        // Only play runs on and needs 156: a scene, loading, or the map while no menu or message
        // of its own waits there. Other screens (menus, the splash screens, 156 itself) just wait,
        // so the pause menus keep their lastState and a map menu keeps its entries.
        if (state < 500 && state != 155
                || state == 501 && (itemCount > 0 || backTarget != 0 || confirmTarget != 0)) {
            return;
        }
        lastState = state;
        // As the pause key does, the lines and soft keys are kept for the resume (145).
        savedLines = new Vector(textLines.size());
        for (int index = 0; index < textLines.size(); ++index)
            savedLines.addElement(textLines.elementAt(index));
        saveSoftKeys();
        changeState(156);
    }


    // ─── static helpers ───────────────────────────────────────────────────────

    /**
     * returns true if the animation duration has run out
     */

    private static boolean isIdle() {
        return animDuration <= 0;
    }


    /**
     * Makes the sprite set at the given index the active one.
     */

    static void selectFont(int font) {
        // activeFont is shared by all drawing and by setTextColor until the next
        // selectFont.
        activeFont = fonts[font];
    }

    final void setTextColor(int color) {
        activeFont.setColor(color);
    }

    static int fontHeight(int font) {
        return fonts[font].getHeight();
    }


    /**
     * @param font the font
     * @param s the string
     */

    static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    private static int textWidthRange(int font, String s, int start, int end) {
        // Measures the chars from start to end - 1.
        return fonts[font].stringWidth(s.substring(start, end));
    }

    static void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextAligned(g, s, x, y, anchor, false);
    }

    static void drawTextAligned(Graphics g, String s,
            int x, int y, int anchor, boolean highlight) {
        activeFont.drawString(g, s, x, y, anchor, highlight);
    }


    /**
     * Draws a string with the active sprite set.
     */

    static int drawText(Graphics g, String s, int x, int y) {
        return activeFont.drawStringAnchored(g, s, x, 4, y, 17, false);
    }


    /**
     * Sets the vector that receives the wrapped lines.
     */

    public static void setLines(Vector lines) {
        messages = lines;
    }


    // ─── text wrapping ────────────────────────────────────────────────────────

    /**
     * Wrap the text into multiple lines so that each line fits in the specified
     * width.
     *
     * @param text the text to wrap.
     * @param boxW the maximum line width (pixels).
     * @param font the font to use.
     */

    public static void wrapText(final String text, final int boxW,
            final int font) {
        // messages must be set with setLines first. Lines are only appended; the vector is never
        // cleared here.
        int lineStart = 0; // start of current line
        int wordStart = 0; // start of the word on this line
        boolean newLine = false; // is the current char a line break marker?
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            // Any char up to ' ' or a '|' ends a word. Only ' ' is a soft break; '|' and control
            // chars such as '\n' force a line break.
            if (c <= ' ' || c == '|') {
                if (c >= ' ' && c != '|') {
                    // skip a space at the start of a line
                    if (i == lineStart) {
                        i++;
                        wordStart = i;
                        lineStart = i;
                        continue;
                    }
                } else {
                    newLine = true;
                }
                // width of the line up to this char
                int lineWidth = textWidthRange(
                        font, text, lineStart, i);
                // While the text up to this separator is wider than boxW, emit it up to the last
                // word boundary. A single over-wide word is instead cut back char by char, and i
                // stays at the cut so scanning resumes from there.
                while (lineWidth > boxW) {
                    if (lineStart == wordStart) {
                        // a single word is too wide: cut it where it fits
                        while (
                        textWidthRange(font, text,
                                lineStart, i) > boxW && i > lineStart + 1) {
                            i--;
                        }
                        wordStart = i;
                    }
                    addLine(text, lineStart, wordStart);
                    lineStart = wordStart;
                    if (text.charAt(lineStart) == ' ') {
                        lineStart++; // skip white
                    }
                    // what is left is one word, which the next pass cuts if it is still too wide
                    wordStart = lineStart;
                    lineWidth = 0;
                    if (i > lineStart) {
                        lineWidth = textWidthRange(
                                font, text, lineStart, i);
                    }
                    // When nothing is left on the line after wrapping, a pending forced break is
                    // dropped, so a '|' right after a wrap adds no empty line.
                    if (lineWidth == 0) {
                        newLine = false;
                    }
                }
                // start of new word: the separator, or after a cut the rest of the cut word
                wordStart = i;
                if (newLine) {
                    // The marker itself is excluded from both lines. Consecutive markers give
                    // empty lines: "a||b" gives "a", "", "b".
                    addLine(text, lineStart, i);
                    wordStart = i + 1;
                    lineStart = i + 1;
                    newLine = false;
                }
            }
            i++;
        }
        // add the last line to the list
        if (i > lineStart) {
            final int lineWidth = textWidthRange(
                    font, text, lineStart, i);
            // The tail is split at most once, at wordStart, which is a separator index skipped by
            // the +1. The final word is not cut here.
            if (lineWidth > boxW && lineStart < wordStart) {
                addLine(text, lineStart, wordStart);
                lineStart = wordStart + 1;
            }
            if (lineStart < i) {
                addLine(text, lineStart, i);
            }
        }
    }

    private static void addLine(final String text, final int start,
            final int end) {
        // trim drops leading and trailing spaces and control chars, so a stored line can be
        // shorter than its range.
        messages.addElement(text.substring(start, end).trim());
    }

    final void switchScreen(int newState) {
        // releaseState receives the old state before changeState runs.
        releaseState(state);
        changeState(newState);
    }


	/**
	 * Runs in three passes on the new state: the first handles the top-level and main menus, the
	 * second the option, help and in-game screens, and the third the scene transitions. A state is
	 * handled by the first pass that matches it.
	 */

	private void changeState(int newState) {
		int prevState = state;
		state = newState;
		loadStep = 0;

		// remember the selection of the menu that is being left
		if (prevState >= 100 && prevState <= 120) {
			menuSelections[prevState - 100] = selectedIndex;
		}
		{
			int enteredState = state;
			if (enteredState == 1) {
				animDuration = 4500;
				loadImage(0);
			} else if (enteredState == 2) {
				animDuration = 2000;
				setButtons(0, 0);
				loadImage(1);
			} else if (enteredState == 3) {
				animDuration = 2000;
				loadImage(2);
			} else if (enteredState == 10) {
				if (saveFailed) {
					showMenu(null, 4, 5, 15, 15);
				} else {
					showMenu(null, 4, 5, 100, 100);
				}
				softKeysOnly = true;
				addTextFromId(470);
				layoutItems();
			} else if (enteredState == 15) {
				showMenu(null, 6, 2, 100, 0);
				addTextFromId(471);
				layoutItems();
			} else if (enteredState == 20) {
				showMenu(null, 1, 0, 10, 0);
				// Add only the enabled entries
				for (int i = 0; i < Config.enabledLanguages.length; i++) {
					if (!Config.enabledLanguages[i]) {
						continue;
					}
					// currentLanguage is set to each row's index before that row is added, then set
					// back to the language of the first row below.
					Config.currentLanguage = (byte) i;
					addItemFromId(518, 9, i + 1);
				}
				selectedIndex = 0;
				languageIndex = itemData[selectedIndex] - 1;
				Config.currentLanguage = (byte) languageIndex;
				layoutItems();
			} else {
				switch (enteredState) {
					case 90: {
						int msgId = 52;
						int backTarget = 100;
						// In demo builds, confirming goes to state 80 instead of 91. Back always
						// returns to 100.
						int nextState = demoVersion ? 80 : 91;
						showMessageId(msgId, 4, 5, nextState, backTarget);
						softKeysOnly = true;
						addTextFromId(130);
						layoutItems();
						break;
					}
					case 70: {
						showMessageId(linkTextId, 4, 5, 71, 100);
						softKeysOnly = true;
						addTextFromId(131);
						layoutItems();
						break;
					}
					case 71: {
						exitRequested = true;
						launchRequest();
						// Waits 250 ms after the launch request. An interrupt during the wait is
						// ignored.
						try {
							Thread.sleep(250L);
						} catch (Exception e1) {
						}
						break;
					}
					case 80: {
						// A Throwable from actions 123 or 124 is swallowed, so action 125 is still
						// queued. The same pattern appears in states 100, 102, 103 and 156.
						try {
							loadImage(123);
							loadImage(124);
						} catch (Throwable ignored) {
						}
						loadImage(125);
						if (promoEnabled) {
							showMenu(null, 16, 2, 71, 91);
							softKeysOnly = true;
							addTextFromId(132);
							addText("\n");
							addTextFromId(133);
							addText("\n");
							addTextFromId(134);
							layoutItems();
						} else {
							showMenu(null, 0, 2, 0, 91);
							addTextFromId(132);
							addText("\n");
							addTextFromId(135);
							layoutItems();
						}
						animDuration = 10000;
						bonusAwarded = true;
						break;
					}
					case 81: {
						showMenu(null, 16, 3, 71, 100);
						softKeysOnly = true;
						addTextFromId(132);
						addText("\n");
						addTextFromId(133);
						addText("\n");
						addTextFromId(134);
						layoutItems();
						break;
					}
					case 91: {
						resetAll();
						if (optionsEnabled) {
							SoundPlayer.save();
						}
						loadImage(0);
						animDuration = 4000;
						if (showOutro) {
							showMenu(null, 15, 2, 71, 99);
						} else {
							showMenu(null, 0, 0, 0, 0);
						}
						break;
					}
					case 99: {
						exitRequested = true;
						break;
					}
					case 100: {
						stopMusic();
						try {
							loadImage(123);
							loadImage(124);
						} catch (Throwable ignored) {
						}
						loadImage(125);
						showMenu(null, 1, 2, 0, 90);
						backState = 100;
						if (player != null && !demoVersion) {
							addItemFromId(512, 44, 143);
						}
						addItemFromId(512, 45, 140);
						addItemFromId(512, 47, 101);
						addItemFromId(512, 48, 104);
						addItemFromId(512, 49, 30);
						if (promoEnabled) {
							addItemFromId(512, linkTextId, 81);
						}
						if (linkEnabled) {
							addItemFromId(512, linkTextId, 70);
						}
						addItemFromId(512, 52, 90);
						layoutItems();
						// musicTrack cycles 0..4 on each visit to this menu, for example 4 -> 5 ->
						// 0.
						if (++this.musicTrack >= 5) {
							this.musicTrack = 0;
						}
						this.playMusic(this.musicTrack);
						break;
					}
					default:
						break;
				}
			}
		}
		int enteredState = state;
		switch (enteredState) {
			case 101: {
				showMessageId(47, 0, 3, 0, backState);
				if (optionsEnabled) {
					addItemFromId(1537, 54, 1);
					// The value label follows the option, for example soundOn 1 shows text
					// 58.
					setItemText(57 + soundOn);
				}
				if (!GameMidlet.vibrationOptionHidden) {
					addItemFromId(1537, 55, 2);
					setItemText(57 + vibrationOn);
				}
				if (player != null) {
					addItemFromId(512, 56, 152);
				}
				layoutItems();
				break;
			}
			case 102: {
				try {
					loadImage(123);
					loadImage(124);
				} catch (Throwable ignored) {
				}
				loadImage(125);
				showMessageId(68, 1, 9, 0, 0);
				backState = 102;
				addItemFromId(512, 60, 145);
				addItemFromId(512, 47, 101);
				addItemFromId(512, 48, 104);
				addItemFromId(512, 61, 150);
				layoutItems();
				break;
			}
			case 103: {
				try {
					loadImage(123);
					loadImage(124);
				} catch (Throwable ignored) {
				}
				loadImage(125);
				showMessageId(297, 1, 9, 0, 0);
				backState = 103;
				addItemFromId(512, 60, 145);
				addItemFromId(512, 235, 533);
				addItemFromId(512, 47, 101);
				addItemFromId(512, 48, 104);
				addItemFromId(512, 59, 150);
				layoutItems();
				break;
			}
			// With no player, or in a demo build, this state becomes 516 and falls through into
			// its case below.
			case 140: {
				if (player != null && !demoVersion) {
					showMessageId(45, 4, 5, 516, 100);
					softKeysOnly = true;
					addTextFromId(64);
					layoutItems();
					break;
				} else {
					state = 516;
				}
			}
			case 516: {
				clearItems();
				player = null;
				setHandled(false);
				sceneVariant = 6;
				clearItems();
				activeScene = new ImageLoader(this);
				beginTransition(8);
				break;
			}
			case 142: {
				if (activeScene != null) {
					activeScene.release();
				}
				// Requires a non-null player, as does state 143.
				focusedCell = player.currentPlace;
				switchScreen(501);
				break;
			}
			case 143: {
				setHandled(false);
				releaseSprite(123);
				releaseSprite(124);
				loadImage(125);
				focusedCell = player.currentPlace;
				walkArc = 0;
				walkMinutes = 0;
				mapNew(player.unlockedAreas);
				shownAreas = player.unlockedAreas;
				if (player.mapIndex >= 0) {
					player.loadDescription(levelData[player.mapIndex]);
				}
				switchScreen(501);
				if (!player.finaleWon && !player.dayOver && !player.completed) {
					// Hours before 8 are clamped to 8 and usedTimeArc is left unchanged. Otherwise
					// the time since 8:00 is converted, for example 10:30 -> 150 minutes. A
					// stopped, expired or completed player gets a fixed 360.
					if (player.hour < 8) {
						player.hour = 8;
					} else {
						usedTimeArc = toAngle((player.hour - 8) * 60 + player.minute);
					}
				} else {
					usedTimeArc = 360;
				}
				recenterPending = true;
				break;
			}
			case 145: {
				releaseState(102);
				clearItems();
				stopMusic();
				// Only entries from 102 or 156 return to the previous screen and its saved menu.
				// Any other entry goes back to the game (501) and replays currentState only when
				// it is 1001 or 1085.
				if (prevState != 102 && prevState != 156) {
					state = 501;
					restoreSoftKeys();
					if (currentState != 1001 && currentState != 1085) {
						break;
					}
					runState(currentState);
					break;
				}
				state = lastState;
				restoreSoftKeys();
				if (savedLines != null) {
					textLines.removeAllElements();
					textLines = null;
					textLines = savedLines;
					savedLines = null;
				}
				resumeMenu();
				break;
			}
			case 150: {
				// Confirming goes to 151. Back returns to whichever menu opened this screen.
				if (prevState == 102) {
					showMessageId(61, 4, 5, 151, prevState);
					addTextFromId(63);
				} else {
					showMessageId(59, 4, 5, 151, prevState);
					addTextFromId(62);
				}
				softKeysOnly = true;
				layoutItems();
				break;
			}
			case 151: {
				{
					// The break at the end of this block leaves the switch, so state 151 does not
					// fall into 152.
					if (lastState == 501) {
						resetAll();
					} else {
						if (lastState == 516) {
							reloadGame();
						} else if (lastState == 513 || lastState == 514 || lastState == 531 || lastState == 532) {
							// With lastState 513, 514, 531 or 532, sceneVariant decides the follow-up. A value of 1
							// advances the player and animates the position and rating change, 3
							// or 4 applies move 0, 8 does nothing, and anything else updates the
							// layout.
							if (sceneVariant != 3 && sceneVariant != 4) {
								if (sceneVariant == 1) {
									int oldRating = player.rating;
									int oldMoney = this.player.money;
									this.player.advance();
									this.ratingDelta = this.player.rating - oldRating;
									this.moneyDelta = this.player.money - oldMoney;
									this.animLength = 60;
									this.followUpState = 1085;
								} else if (sceneVariant != 8) {
									addResult(0, 0, 0, 0);
								}
							} else {
								applyMove(0);
							}
						} else if (lastState == 510) {
							setUpgradePips(0, 0);
						}
						releaseState(lastState);
						refresh();
					}
					break;
				}
			}
			case 152: {
				showMessageId(56, 4, 5, 153, 101);
				softKeysOnly = true;
				addTextFromId(453);
				layoutItems();
				break;
			}
			case 153: {
				if (player != null) {
					player.clear();
					// As in finishGame: the game is dropped and the no-game flag stored, so
					// Continue and this entry are gone.
					player = null;
					saveGame();
				}
				showMessageId(56, 6, 0, 101, 0);
				addTextFromId(454);
				layoutItems();
				break;
			}
			case 156: {
				try {
					loadImage(123);
					loadImage(124);
				} catch (Throwable ignored) {
				}
				loadImage(125);
				showMenu(null, 6, 0, 145, 0);
				addTextFromId(467);
				layoutItems();
				break;
			}
			case 520: {
				showMenu(null, 0, 3, 0, backState);
				itemCount = 5;
				scrollOffset = 0;
				// For example, screenHeight 320 gives (320 - 44) / 32 = 8 rows.
				visibleRows = (screenHeight - 30 - 14) / 32;
				selectedIndex = -1;
				break;
			}
			case 523: {
				clearItems();
				loadImage(134);
				configure(0, 0, -1);
				break;
			}
			case 524: {
				showMenu(null, 0, 3, 0, backState);
				scrollOffset = 0;
				// For example, screenHeight 208 gives 148 / 48 = 3 rows. For screenHeight 120 this
				// gives 1, and the adjustment below makes it 0.
				visibleRows = (screenHeight - 30 - 30) / 48;
				if (screenHeight < 128) {
					visibleRows -= 1;
				}
				itemCount = 10;
				selectedIndex = -1;
				break;
			}
			case 527:
			case 536: {
				showMenu(null, 0, 3, 0, backState);
				player.selectedPicture = 0;
				// State 527 uses textOffset 0 and text 141. State 536 uses textOffset 10 and text
				// 151.
				if (state != 527) {
					player.selectedPicture = 10;
				}
				{
					// messageWrapWidth is set to screenWidth - 38 only while the text is laid out. It is
					// restored afterwards so later drawing sees the old value. States 521 and 522
					// follow the same rule.
					int savedWidth = messageWrapWidth;
					messageWrapWidth = screenWidth - 33 - 5;
					setLines(getText(141 + player.selectedPicture));
					popup = ImageLoader.loadSprite(44, 20);
					// For example, screenHeight 320 gives (320 - 176) / 16 = 9 rows.
					visibleRows = (screenHeight - 110 - 66) / 16;
					messageWrapWidth = savedWidth;
				}
				break;
			}
			case 521: {
				showMenu(null, 0, 3, 0, backState);
				{
					int savedWidth = messageWrapWidth;
					messageWrapWidth = screenWidth - 33 - 5;
					if (player.getDeliveryCount() <= 0) {
						if (player.tracking) {
							if (player.flags[2] != 0) {
								setLines(getText(443) + getText(cellTable[player.trackedCell][1]));
							} else {
								setLines(getText(442) + getText(cellTable[player.trackedCell][1]));
							}
						} else {
							setLines(getText(306));
						}
					}
					messageWrapWidth = savedWidth;
				}
				break;
			}
			case 522: {
				showMenu(null, 0, 3, 0, backState);
				// The text is the title plus a blank line, then the description. Text 307 is used
				// when both are null or the result is empty.
				String info = "";
				if (player.title != null) {
					info = player.title + "\n\n";
				}
				if (player.description != null) {
					info = info + player.description;
				}
				if (info.length() == 0) {
					info = getText(307);
				}
				{
					int savedWidth = messageWrapWidth;
					messageWrapWidth = screenWidth - 33 - 5;
					setLines(info);
					messageWrapWidth = savedWidth;
				}
				scrollOffset = 0;
				visibleRows = (screenHeight - 60 - 36) / 16;
				break;
			}
			case 533: {
				// Music is turned off only for screens 330..352 wide and 400..416 high. In that
				// case actions 145..154 are queued.
				notebookAsList = !(screenWidth >= 330 && screenWidth <= 352 && screenHeight >= 400 && screenHeight <= 416);
				if (!notebookAsList) {
					loadImage(145);
					loadImage(154);
					loadImage(146);
					loadImage(147);
					loadImage(148);
					loadImage(149);
					loadImage(150);
					loadImage(151);
					loadImage(152);
					loadImage(153);
				}
				// Back returns to 103 when this screen was opened from there, otherwise to the
				// game (501).
				showMessageId(235, 1, 3, 0, prevState == 103 ? 103 : 501);
				backState = 533;
				addItemFromId(512, 71, 527);
				addItemFromId(512, 74, 524);
				addItemFromId(512, 73, 523);
				addItemFromId(512, 69, 520);
				addItemFromId(512, 72, 522);
				addItemFromId(512, 75, 536);
				addItemFromId(512, 70, 521);
				layoutItems();
				break;
			}
			default:
				break;
		}

		if (enteredState == 104) {
			showMessageId(48, 0, 3, 0, backState);

			if (demoVersion) {
				addItemFromId(512, 91, 160);
			}
			addItemFromId(512, 88, 179);
			addItemFromId(512, 65, 105);
			addItemFromId(512, 66, 106);
			layoutItems();
		} else if (enteredState == 160) {
			showMessageId(91, 0, 3, 0, 104);
			addTextFromId(95);
			layoutItems();
		} else if (enteredState == 105) {
			showMessageId(65, 0, 3, 0, 104);
			addItemFromId(512, 67, 161);
			addItemFromId(512, 77, 162);
			addItemFromId(512, 78, 108);
			addItemFromId(512, 235, 107);
			layoutItems();
		} else if (enteredState == 161 || enteredState == 162) {
			showMessageId(state == 161 ? 67 : 77, 0, 3, 0, 105);
			// State 161 uses title 96 and state 162 uses title 97.
			addTextFromId(state - 161 + 96);
			layoutItems();
		} else if (enteredState == 107) {
			showMessageId(235, 0, 3, 0, 105);
			addItemFromId(512, 69, 163);
			addItemFromId(512, 70, 164);
			addItemFromId(512, 71, 165);
			addItemFromId(512, 72, 166);
			addItemFromId(512, 73, 167);
			addItemFromId(512, 74, 168);
			layoutItems();
		} else if (enteredState == 163 || enteredState == 164 || enteredState == 165 || enteredState == 166 ||
				enteredState == 167 || enteredState == 168 || enteredState == 169) {
			// Text and title ids run in step with the state, for example 165 -> text 71, title
			// 100.
			showMessageId(69 + state - 163, 0, 3, 0, 107);
			addTextFromId(state - 163 + 98);
			layoutItems();
		} else if (enteredState == 108) {
			showMessageId(78, 0, 3, 0, 105);
			addItemFromId(512, 79, 170);
			addItemFromId(512, 80, 171);
			addItemFromId(512, 82, 173);
			addItemFromId(512, 83, 174);
			addItemFromId(512, 85, 176);
			addItemFromId(512, 87, 178);
			layoutItems();
		} else if (enteredState == 170 || enteredState == 171 || enteredState == 172 || enteredState == 173 ||
				enteredState == 174 || enteredState == 175 || enteredState == 176 || enteredState == 177 || enteredState == 178) {
			// For example, state 173 -> text 82, title 108.
			showMessageId(79 + state - 170, 0, 3, 0, 108);
			addTextFromId(state - 170 + 105);
			layoutItems();
		}

		if (enteredState == 106) {
			showMessageId(66, 0, 3, 0, 104);
			addItemFromId(512, 89, 180);
			addItemFromId(512, 90, 109);
			layoutItems();
		} else if (enteredState == 179) {
			showMessageId(88, 0, 3, 0, 104);
			addTextFromId(92);
			if (linkEnabled) {
				addText("\n\n" + getText(linkTextId));
				addTextFromId(93);
			}
			if (promoEnabled) {
				addText("\n\n" + getText(linkTextId));
				addTextFromId(94);
			}
			layoutItems();
		} else if (enteredState == 180) {
			showMessageId(89, 0, 3, 0, 106);
			addTextFromId(114);
			layoutItems();
		} else if (enteredState == 109) {
			showMessageId(90, 0, 3, 0, 106);
			addItemFromId(512, 169, 181);
			addItemFromId(512, 170, 182);
			addItemFromId(512, 171, 183);
			addItemFromId(512, 187, 196);
			addItemFromId(512, 188, 197);
			addItemFromId(512, 189, 194);
			addItemFromId(512, 190, 198);
			addItemFromId(512, 191, 195);
			addItemFromId(512, 485, 193);
			addItemFromId(512, 174, 186);
			addItemFromId(512, 175, 187);
			addItemFromId(512, 179, 191);
			addItemFromId(512, 177, 189);
			addItemFromId(512, 180, 192);
			layoutItems();
		} else if (enteredState == 181 ||
				enteredState == 182 ||
				enteredState == 183 ||
				enteredState == 184 ||
				enteredState == 185 ||
				enteredState == 186 ||
				enteredState == 187 ||
				enteredState == 188 ||
				enteredState == 189 ||
				enteredState == 190 ||
				enteredState == 191 ||
				enteredState == 192 ||
				enteredState == 193 ||
				enteredState == 194 ||
				enteredState == 196 ||
				enteredState == 197 ||
				enteredState == 198 ||
				enteredState == 195) {
			// The default ids step with the state, for example 186 -> text 174, title 120. The
			// cases below override the states that do not fit this rule. States 196..198 share
			// title 122.
			int headingId = 169 + state - 181;
			int bodyId = state - 181 + 115;
			switch (state) {
				case 188: {
					headingId = 176;
					break;
				}
				case 197: {
					bodyId = 122;
					headingId = 188;
					break;
				}
				case 196: {
					bodyId = 122;
					headingId = 187;
					break;
				}
				case 194: {
					headingId = 189;
					break;
				}
				case 193: {
					headingId = 485;
					break;
				}
				case 198: {
					bodyId = 122;
					headingId = 190;
					break;
				}
				case 195: {
					headingId = 191;
					break;
				}
			}
			showMessageId(headingId, 0, 3, 0, 109);
			addTextFromId(bodyId);
			layoutItems();
		} else if (enteredState == 30) {
			showMessageId(49, 0, 3, 0, 100);
			addText(appTitle + "\n");
			addText(appVersion + "\n\n");
			addTextFromId(4);
			addTextFromId(5);
			addTextFromId(6);
			layoutItems();
		}

		if (enteredState == 501) {
			stopMusic();
			beginTransition(5);
			// The first entry in a demo build ends here and marks the intro as shown. The return
			// has no other effect because nothing runs after this chain.
			if (demoVersion && !endingShown) {
				endingShown = true;
				return;
			}
		} else if (enteredState == 510) {
			// If commitTicks leaves placeChanged set, the scene is not entered. The requested state is
			// kept in returnState and the game runs event 1087 from state 501 instead. States 531,
			// 532, 511, 513 and 514 do the same.
			commitTicks();
			if (placeChanged) {
				returnState = state;
				animState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			clearItems();
			sceneVariant = 7;
			activeScene = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (enteredState == 531) {
			commitTicks();
			if (placeChanged) {
				returnState = state;
				animState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			clearItems();
			sceneVariant = 9;
			activeScene = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (enteredState == 532) {
			commitTicks();
			if (placeChanged) {
				returnState = state;
				animState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			clearItems();
			sceneVariant = 8;
			activeScene = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (enteredState == 537) {
			clearItems();
			sceneVariant = 10;
			activeScene = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (enteredState == 511) {
			messageShown = false;
			commitTicks();
			if (placeChanged) {
				returnState = state;
				animState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			clearItems();
			activeScene = new GameLevel(this);
			beginTransition(5);
			return;
		} else if (enteredState == 513) {
			// Coming from 514 or 142 skips the tick commit and the entryFee deduction.
			if (prevState != 514 && prevState != 142) {
				commitTicks();
				if (placeChanged) {
					returnState = state;
					animState[0] = 7;
					state = 501;
					runState(1087);
					return;
				}
				player.addMoney(-entryFee);
			}
			clearItems();
			// With sceneVariant 1, a GameLevel is loaded at level 10 and released before the
			// ImageLoader scene is created.
			if (sceneVariant == 1) {
				activeScene = new GameLevel(this);
				((GameLevel) activeScene).loadLevel(10);
				activeScene.release();
				activeScene = null;
			}
			activeScene = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (enteredState == 514) {
			commitTicks();
			if (placeChanged) {
				returnState = state;
				state = 501;
				animState[0] = 7;
				runState(1087);
				return;
			}
			// A cell whose cellTable type is 11 uses sceneVariant 3. Any other type uses 4.
			if (cellTable[focusedCell][0] == 11) {
				sceneVariant = 3;
			} else {
				sceneVariant = 4;
			}
			clearItems();
			activeScene = new CodeLockScene(this);
			beginTransition(5);
		}
	}


	/**
	 * Stores the current state in returnState and switches to 155. loadProgress restarts at 0 and
	 * stepCount is kept in loadTotal.
	 */

	private void beginTransition(int stepCount) {
		returnState = state;
		state = 155;
		setButtons(0, 0);
		loadProgress = 0;
		loadTotal = stepCount;
	}


	/**
	 * reputationDelta and moneyDelta record how much reputation and money changed for the 1085 animation.
	 * When animated, the debt grows by unlockedAreas * 50 * unlockedAreas, for example 3 -> 450. amountDueDelta
	 * ends up holding the change actually seen in player.amountDue.
	 */

	public final void startMove(int score, int shots, boolean animated) {
		int oldReputation = player.getReputation();
		int oldMoney = player.money;
		player.addArcadeResult(score, shots);
		reputationDelta = player.getReputation() - oldReputation;
		moneyDelta = player.money - oldMoney;
		animLength = 60;
		if (animated) {
			amountDueDelta = player.amountDue;
			player.addDebt(player.unlockedAreas * 50 * player.unlockedAreas);
			amountDueDelta = player.amountDue - amountDueDelta;
		}
		followUpState = 1085;
	}

	public final void setUpgradePips(int upgrade, int value) {
		player.setUpgradePips(upgrade, pickedSlots[0], value);
	}

	public final void applyChoice(int choice) {
		player.choose(choice);
		applyMove(choice);
		saveGame();
		switchScreen(501);
	}


	/**
	 * Records the reputation and rating change under the current sceneVariant and starts animation 1083.
	 */

	public final void applyMove(int result) {
		int oldReputation = player.getReputation();
		int oldRating = player.rating;
		player.apply(sceneVariant, result);
		reputationDelta = player.getReputation() - oldReputation;
		ratingDelta = player.rating - oldRating;
		animLength = 60;
		followUpState = 1083;
	}


	/**
	 * Gives the state restored by 145 back the soft keys that the pause screens replaced: on the
	 * map and in a running scene the keys kept by saveSoftKeys; none elsewhere. Screens that are built
	 * by changeState get theirs again in resumeMenu.
	 */

	private void restoreSoftKeys() {
		if (state >= 500) {
			setButtons(pausedLeftKey, pausedRightKey);
		} else {
			setButtons(0, 0);
		}
	}


	/**
	 * Carries on in the state restored by 145. The map and a running scene go on as they were,
	 * with their saved lines put back. Any other screen lost its entries in 145 and is built
	 * again; the splash screens (below 10) and loading (155) go on by themselves.
	 */

	private void resumeMenu() {
		if (state != 501 && activeScene == null && state >= 10 && state != 155) {
			changeState(state);
		}
	}


	/**
	 * handled false sets recenterPending, so the next arrival on the map (the end of loading, in advance)
	 * centres the view on focusedCell once.
	 */

	private void setHandled(boolean handled) {
		recenterPending = !handled;
	}


	/**
	 * Leaves the game, for the main menu (151) or for good (91): the game is saved, then every
	 * loaded sprite, the map buffer and the menu are dropped.
	 */

	private void resetAll() {
		saveGame();
		releaseResources();
	}


	/**
	 * The new-game intro (516) was quit. 516 dropped the game in memory, so the stored one is read
	 * back: the old game, or the new one once the intro has saved it. As at boot, a record that
	 * cannot be read leaves no game.
	 */

	private void reloadGame() {
		if (!loadGame())
			player = null;
	}

    public final void addResult(int amount, int experience, int kind, int rating) {
        // Taking the deltas around the GameData call means only this call's gain is shown.
        int oldMoney = player.money;
        int oldExperience = player.getExperience();
        player.addResult(amount, experience, kind, rating);
        experienceDelta = player.getExperience() - oldExperience;
        moneyDelta = player.money - oldMoney;
        animLength = 60;
        usedTimeArc = 360;
        // Kind 5 with a non-zero amount sets 1087 as the next state.
        if (kind == 5 && amount != 0) {
            animState[0] = 8;
            followUpState = 1087;
        }
    }

    public final void startTransition() {
        followUpState = 1068;
        tileCol = -300;
        usedTimeArc = 360;
    }

    public final void finishGame() {
        // This save happens while player is still present.
        saveGame();
        if (player.completed) {
            // Dropping the game and saving again stores the no-game flag, so a completed game
            // cannot be resumed.
            player = null;
            saveGame();
            switchScreen(100);
        } else {
            switchScreen(501);
        }
        refresh();
    }

    private void releaseState(int state) {
        // States 1 to 3 only drop the logo and return before the sprite cache is flushed. All
        // other states flush it.
        switch (state) {
            case 1:
            case 2:
            case 3:
                logoImage = null;
                return;
            case 510:
            case 511:
            case 513:
            case 514:
            case 516:
            case 531:
            case 532:
            case 537:
                // These states expect activeScene to exist on exit; it is disposed and cleared.
                activeScene.release();
                activeScene = null;
                break;
            case 520:
                if (popup != null) {
                    popup = null;
                }
                break;
            case 527:
            case 536:
                Sprite.release(44);
                popup = null;
                break;
            case 533:
                // Battle sprites stay loaded while notebookAsList is set.
                if (!notebookAsList) {
                    releaseSprite(145);
                    releaseSprite(154);
                    releaseSprite(146);
                    releaseSprite(147);
                    releaseSprite(148);
                    releaseSprite(149);
                    releaseSprite(150);
                    releaseSprite(151);
                    releaseSprite(152);
                    releaseSprite(153);
                }
                break;
            default:
                break;
        }
        Sprite.flushCache();
    }

    private void loadLanguage() {
        Config.loadTexts("/language", null, languageIndex);
        // A negative slot after loading falls back to 0.
        if (super.languageSlot < 0) {
            super.languageSlot = 0;
        }
        onLanguageChanged();
    }


    /**
     * Loads a sprite (ids from 121 on) or one of the logo images.
     *
     * @param imgId image id
     */

    final void loadImage(int imgId) {
        // Ids from 121 map to sprites[id - 121] and load only once. Lower ids index logoNames, so
        // only 0 to 2 are valid there.
        if (imgId >= 121) {
            if (sprites[imgId - 121] == null) {
                sprites[imgId - 121] = ImageLoader.loadSprite(imgId, 0);
            }
            return;
        }
        String pathToLoad = "/" + logoNames[imgId] + ".png";
        try {
            // Only one logo is held at a time, and loading another replaces it.
            logoImage = Image.createImage(pathToLoad);
        } catch (Exception e) {
            // A missing logo becomes a 120 by 40 placeholder showing the failed path, so the
            // splash still has something to draw.
            logoImage = null;
            logoImage = Image.createImage(120, 40);
            Graphics tg = logoImage.getGraphics();
            tg.setColor(0);
            tg.fillRect(0, 0, 120, 40);
            tg.setColor(16711935);
            tg.drawString("ERR: " + pathToLoad, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Releases a sprite; sprites 121 to 125 stay loaded.
     *
     * @param index sprite id
     */

    final void releaseSprite(int index) {
        if (index >= 121) {
            index -= 121;
            // Ids 121 to 125 stay loaded, and ids below 121 are ignored.
            if (sprites[index] != null && index + 121 != 121 && index + 121 != 122 && index + 121 != 125
                    && index + 121 != 123 && index + 121 != 124) {
                sprites[index] = null;
                Sprite.release(index + 121);
                ImageLoader.unload(index + 121);
            }
        }
    }

    final void releaseAllSprites() {
        logoImage = null;
        // Walks every slot, so only ids 121 to 125 remain afterwards.
        for (int i = sprites.length - 1; i >= 0; i--) {
            releaseSprite(i + 121);
        }
        if (!GameMidlet.skipGc) {
            System.gc();
        }
    }

    private void drawSplash(Graphics tg, boolean withVersion) {
        // The logo moves up only when the version line is drawn on a screen with a footer.
        int dy = withVersion && BaseCanvas.hasFooter ? fontHeight(3) : 0;
        fillScreen(tg, 16777215);
        drawLogo(tg, dy);
        if (withVersion) {
            viewHeight = BaseCanvas.fullHeight;
            tg.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            selectFont(0);
            setTextColor(2);
            drawText(tg, BaseCanvas.getText(0) + " " + BaseCanvas.getText(1), BaseCanvas.screenWidth >> 1, 0, 17);
        }
    }

    private static void drawLogo(Graphics tg, int offsetY) {
        if (logoImage != null) {
            // Shift binds looser than minus, so each coordinate is half the free space. offsetY
            // raises the logo by half its value. Anchor 20 is TOP | LEFT.
            tg.drawImage(logoImage, BaseCanvas.screenWidth - logoImage.getWidth() >> 1,
                    BaseCanvas.screenHeight - offsetY - logoImage.getHeight() >> 1, 20);
        }
    }

    private static void drawFooterText(Graphics tg, String label, int width, int side) {
        int x;
        // Side 4 is Graphics.LEFT and puts the text 2 pixels from the left edge. Any other value
        // right-aligns it with a 2 pixel margin.
        if (side == Graphics.LEFT) {
            x = 2;
        } else {
            x = BaseCanvas.screenWidth - width - 2;
        }
        // Anchor 36 is BOTTOM | LEFT, so the text's bottom edge sits at screenHeight + 4.
        drawText(tg, label, x, BaseCanvas.screenHeight + 4, 36);
    }


    /**
     * Loads the saved game.
     *
     * @return whether a valid save was read
     */

    private boolean loadGame() {
        byte[] data;
        if ((data = readRecord("GH3BSP-savegame")) == null) {
            return false;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis;
            // Any other first int is an unknown format, and every setting keeps its current value.
            if ((dis = new DataInputStream(bais)).readInt() != 20408) {
                return false;
            }
            lives = dis.readInt();
            soundOn = dis.readInt();
            if (BaseCanvas.soundAvailable) {
                SoundPlayer.setEnabled(soundOn != 0);
            }
            vibrationOn = dis.readInt();
            musicTrack = dis.readInt();
            if (dis.readInt() > 0) {
                player = new GameData(this);
                player.load(dis);
                // A loaded game at stage 0 counts as no game.
                if (player.stage == 0) {
                    player = null;
                }
            } else {
                player = null;
            }
            dis.close();
            bais.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private int findRivalRow(int cell) {
        // Matches column 0 and returns column 3, so cell 16 gives 5. An unknown cell gives -1.
        for (int i = 0; i < rivalTable.length; i++) {
            if (rivalTable[i][0] == cell) {
                return rivalTable[i][3];
            }
        }
        return -1;
    }


    /**
     * Saves the game.
     *
     * @see #loadGame
     */

    private void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(20408);
            dos.writeInt(lives);
            dos.writeInt(soundOn);
            dos.writeInt(vibrationOn);
            dos.writeInt(musicTrack);
            // loadGame reads the game block only when this flag is positive.
            if (player != null) {
                dos.writeInt(1);
                player.save(dos);
            } else {
                dos.writeInt(0);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // Errors are swallowed here; a failed write only shows in saveFailed.
            writeRecord("GH3BSP-savegame", data);
        } catch (Exception ignored) {
        }
    }

    static boolean writeRecord(String storeName, byte[] data) {
        // A null or empty name writes nothing but still reports success.
        if (storeName != null && !"".equals(storeName)) {
            try {
                RecordStore rs;
                // The store holds a single record. Once it exists it is overwritten at id 1, and
                // the first add in an empty store gets id 1.
                if ((rs = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
                return true;
            } catch (Exception ignored) {
                saveFailed = true;
                return false;
            }
        }
        return true;
    }

    static byte[] readRecord(String storeName) {
        byte[] data = null;
        try {
            RecordStore rs;
            // A missing store or record ends in the catch and yields null.
            data = (rs = RecordStore.openRecordStore(storeName, false)).getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }


    /**
     * Opens a menu whose title is given by a text id.
     */

    private void showMessageId(int titleId, int leftKey, int rightKey, int confirmTarget, int backTarget) {
        showMenu(BaseCanvas.getText(titleId), leftKey, rightKey, confirmTarget, backTarget);
    }


    /**
     * Opens a menu.
     *
     * @param title         title
     * @param confirmTarget state entered on confirm
     * @param backTarget    state entered on back
     */

    private void showMenu(String title, int leftKey, int rightKey, int confirmTarget, int backTarget) {
        clearItems();
        this.title = title;
        this.confirmTarget = confirmTarget;
        this.backTarget = backTarget;
        setButtons(leftKey, rightKey);
    }

    private void clearItems() {
        badgeIndex = -1;
        listTop = 0;
        itemCount = 0;
        softKeysOnly = false;
        scrollOffset = 0;
        selectedIndex = -1;
        firstSelectable = -1;
        backTarget = 0;
        confirmTarget = 0;
        // All 16 slots are reset, matching the cap in addItem.
        for (int i = 0; i < 16; i++) {
            labels[i] = null;
            valueTexts[i] = null;
            itemTypes[i] = -1;
            itemData[i] = -1;
            itemValues[i] = 0;
        }
        textLines.removeAllElements();
        if (!GameMidlet.skipGc) {
            System.gc();
        }
    }

    private void addItemFromId(int itemType, int dispId, int dataId) {
        addItem(itemType, BaseCanvas.getText(dispId), dataId);
    }

    private void addItem(int itemType, String dispText, int dataId) {
        // At most 16 items; further adds are ignored.
        if (itemCount < 16) {
            itemTypes[itemCount] = itemType;
            labels[itemCount] = dispText;
            itemData[itemCount] = dataId;
            // the first selectable item gets the initial focus
            if ((itemType & 0x200) != 0 && firstSelectable < 0) {
                firstSelectable = itemCount;
                selectedIndex = itemCount;
            }
            itemCount++;
        }
    }

    private void setItemText(int textId) {
        // Targets the most recently added item, so at least one item must exist.
        valueTexts[itemCount - 1] = BaseCanvas.getText(textId);
    }

    private void setItemValue(int value) {
        // Like setItemText, this targets the last added item.
        itemValues[itemCount - 1] = value;
    }

    private void addTextFromId(int textId) {
        addText(BaseCanvas.getText(textId));
    }


    /**
     * Wraps a text into the line list; ignored while menu items are shown.
     *
     * @param text content
     */

    private void addText(String text) {
        if (itemCount > 0) {
            return;
        }
        messages = textLines;
        wrapText(text, pageWrapWidth, 0);
    }

    private void layoutItems() {
        // Menu states 100 to 120 restore their remembered selection, but only if that item is
        // selectable.
        if (state >= 100 && state <= 120) {
            restoreSelection(menuSelections[state - 100]);
        }
        int menuH = this.listHeight;
        int menuY = this.areaY;
        if (BaseCanvas.tallScreenLayout && state == 100 && BaseCanvas.screenHeight > 130) {
            menuY += 10;
        }
        int optionCount;
        int slotSize;
        if (itemCount > 0) {
            // Example: a 100 pixel menu with 20 pixel items shows 5 rows. With 3 items, the 40
            // spare pixels give gaps of min(40 / 4, 10) = 10, and the block starts 10 pixels below
            // menuY.
            visibleRows = menuH / this.rowHeight;
            optionCount = Math.min(itemCount, visibleRows);
            slotSize = this.rowHeight;
        } else {
            menuY = pageTextTop;
            menuH = pageTextHeight;
            visibleRows = pageTextHeight / textLineHeight;
            optionCount = Math.min(textLines.size(), visibleRows);
            slotSize = textLineHeight;
            textScrollable = textLines.size() > visibleRows;
        }
        int remaining = menuH - optionCount * slotSize;
        // Gaps are capped at half a slot rounded up, or one and a half slots with wide spacing.
        int maxGap = slotSize + 1 >> 1;
        if (Config.wideSpacing) {
            maxGap = slotSize + (slotSize >> 1);
        }
        rowGap = Math.min(remaining / (optionCount + 1), maxGap);
        // Centers the block: the spare space minus the inner gaps, halved.
        listTop = menuY + (remaining - rowGap * (optionCount - 1) >> 1);
        while (selectedIndex > scrollOffset + visibleRows - 1) {
            scrollOffset++;
        }
        // Menus without a confirm target act on the focused item at once.
        if (confirmTarget == 0 && itemCount > 0 && selectedIndex >= 0) {
            processDataItem();
        }
    }

    private void restoreSelection(int index) {
        if (index >= 0 && (itemTypes[index] & 0x200) != 0) {
            this.selectedIndex = index;
        }
    }

    private void handleInput() {
        int cmd = 0;
        int itemType = 512;
        int confirmKeys = softKeysOnly ? 131072 : 135200;
        int backKeys = softKeysOnly ? 262144 : 1310720;
        if ((super.keysPressed & confirmKeys) != 0) {
            // Type 514 items never supply their own command. Like items with data 0 or -1, they
            // fall back to confirmTarget.
            if (selectedIndex >= 0 && (itemType = itemTypes[selectedIndex]) != 514) {
                cmd = itemData[selectedIndex];
            }
            if (cmd == 0 || cmd == -1) {
                itemType = 512;
                cmd = confirmTarget;
            }
        } else if ((super.keysPressed & backKeys) != 0) {
            cmd = backTarget;
        }
        if (cmd > 0) {
            switch (itemType) {
                case 512:
                case 514:
                    // Commands from 1000 up run as actions, with the state set to 501 first.
                    // Smaller ones are states.
                    if (cmd >= 1000) {
                        state = 501;
                        runState(cmd);
                        return;
                    }
                    switchScreen(cmd);
                    return;
                case 518:
                    // Language item data is the language index plus one.
                    languageIndex = cmd - 1;
                    loadLanguage();
                    switchScreen(confirmTarget);
                    return;
                case 1537:
                    // Command 1 toggles sound and 2 toggles vibration; both are saved at once.
                    switch (cmd) {
                        case 1:
                            soundOn ^= 1;
                            if (BaseCanvas.soundAvailable) {
                                SoundPlayer.setEnabled(soundOn != 0);
                            }
                            setSoundEnabled(soundOn);
                            // Music restarts only when sound is switched on from screen 100.
                            if (backState == 100 && soundOn > 0) {
                                musicPaused = false;
                                playMusic(musicTrack);
                            }
                            saveGame();
                            break;
                        case 2:
                            if (!GameMidlet.vibrationOptionHidden) {
                                vibrationOn ^= 1;
                                saveGame();
                                if (vibrationOn > 0) {
                                    Config.vibrate(150);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Re-entering the state rebuilds the menu so the labels show the new setting.
                    // State 501 is left alone.
                    if (state != 501) {
                        switchScreen(state);
                    }
                    break;
                default:
                    break;
            }
        }
        boolean down = (super.keysPressed & 0x8100) != 0;
        boolean up = (super.keysPressed & 0x2004) != 0;
        if (itemCount > 0) {
            if (selectedIndex >= 0) {
                if (down) {
                    moveSelection(1);
                }
                if (up) {
                    moveSelection(-1);
                }
                if (confirmTarget == 0 || confirmTarget == 10) {
                    processDataItem();
                }
                // Only positive item values move the bar target.
                if (itemValues[selectedIndex] > 0) {
                    actionMinutes = itemValues[selectedIndex];
                    actionArc = toAngle(itemValues[selectedIndex]);
                }
                return;
            }
            // Without a selectable item, the keys scroll the list instead.
            if (down && scrollOffset < itemCount - visibleRows) {
                scrollOffset++;
            }
            if (up && scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (messageShown || !textLines.isEmpty()) {
            if (down && scrollOffset < textLines.size() - visibleRows) {
                scrollOffset++;
                // Text scrolls six lines per key press.
                scrollOffset += 5;
            }
            if (up && scrollOffset > 0) {
                scrollOffset--;
                scrollOffset -= 5;
                // A position left off the six-line grid by a pointer scroll stops at the top.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
    }

    private boolean moveSelection(int step) {
        int optionIndex = this.selectedIndex;
        // Skips type 516 items. Wrapping past either end happens only with more than two items.
        do {
            if ((optionIndex += step) < 0) {
                if (itemCount <= 2) {
                    return false;
                }
                optionIndex = itemCount - 1;
            }
            if (optionIndex >= itemCount) {
                if (itemCount <= 2) {
                    return false;
                }
                optionIndex = 0;
            }
            // Returning to the start item means nothing else is selectable, so the selection
            // stays.
            if (optionIndex == this.selectedIndex) {
                return false;
            }
        } while (itemTypes[optionIndex] == 516);
        this.selectedIndex = optionIndex;
        if (this.selectedIndex > scrollOffset + visibleRows - 1) {
            scrollOffset = this.selectedIndex - visibleRows + 1;
        }
        if (this.selectedIndex < scrollOffset) {
            scrollOffset = this.selectedIndex;
        }
        return true;
    }

    private void processDataItem() {
        int itemType;
        // Language items preview their language while focused, using data minus one as the index.
        if ((itemType = itemTypes[selectedIndex]) == 518) {
            Config.currentLanguage = (byte) (itemData[selectedIndex] - 1);
        } else if (itemType == 1537) {
            // Toggle items get soft key set 7; all others get set 1.
            setLeftSoftKey(7);
            return;
        }
        setLeftSoftKey(1);
    }

    static int interpolate(int start, int target, int progress, int total, int flags) {
        int range = target - start;
        if (progress < 0) {
            progress = 0;
        }
        if (progress > total) {
            progress = total;
        }
        // p is progress scaled to 0..1024, and total must be positive. Example: progress 5 of
        // total 10 gives p 512, so a linear move from 0 to 200 returns 100.
        int p = (progress << 10) / total;
        // Bit 0x10 runs the curve backwards before it is shaped.
        if ((flags & 0x10) > 0) {
            p = 1024 - p;
        }
        // The low four bits pick the curve: 3 eases with the table, 2 mirrors it, and 4 joins both
        // around 512. Other values stay linear. With mode 3, p 512 becomes 724 and the same move
        // returns 141.
        switch (flags & 0xf) {
            case 2:
                p = 1024 - ease(1024 - p);
                break;
            case 3:
                p = ease(p);
                break;
            case 4:
                if (p >= 512) {
                    // Doubles the upper half into 0..1024 for the table, then halves the result
                    // back above 512.
                    p = 512 + (ease(p - 512 << 1) >> 1);
                    break;
                }
                p = 512 - (ease(512 - p << 1) >> 1);
                break;
            default:
                break;
        }
        // Shifting by 10 undoes the 1024 scale, so range times p must fit in an int.
        return start + (range * p >> 10);
    }

    static int ease(int progress) {
        // Input must lie in 0..1024. The top bits pick a table entry and the low five bits blend
        // toward the next one. At 1024 the index is 32 with no blend, so no entry past the last is
        // read.
        int index = progress >> 5;
        int fraction = progress & 0x1f;
        int result = curveSteps[index];
        if (fraction > 0) {
            // Example: progress 40 gives entry 1 (50) plus 8/32 of the step to 100, which is 62.
            result += (curveSteps[index + 1] - result) * fraction >> 5;
        }
        return result;
    }

    private void loadScreenResources(int screenId) {
        switch (screenId) {
            case 1:
                loadImage(128);
                loadImage(125);
                // Needs the 125 load above, which fills sprites[4].
                arrowWidth = sprites[4].getFrameWidth(10);
                arrowHeight = sprites[4].getFrameHeight(10);
                loadImage(126);
                loadImage(127);
                for (int i = 0; i < cellTable.length; i++) {
                    int type = cellTable[i][0];
                    // sprites[7] comes from the 128 load above.
                    objectTable[type][0] = sprites[7].getFrameWidth(type);
                    objectTable[type][1] = sprites[7].getFrameHeight(type);
                }
                renderTiles(0, 0);
                return;
            case 2:
                loadImage(129);
                loadImage(130);
                loadImage(131);
                loadImage(132);
                loadImage(143);
                loadImage(144);
                return;
            case 3:
                loadImage(133);
                loadImage(134);
                loadImage(135);
                return;
            case 4:
                loadImage(136);
                loadImage(137);
                loadImage(138);
                loadImage(139);
                return;
            case 5:
                loadImage(140);
                loadImage(141);
                Config.preload();
                break;
            default:
                break;
        }
    }

    private void releaseResources() {
        releaseAllSprites();
        backBuffer = null;
        clearItems();
        if (!GameMidlet.skipGc) {
            System.gc();
        }
    }

    final void startNewGame() {
        if (player != null) {
            // The old game loses its owner link before it is replaced.
            player.owner = null;
            player = null;
        }
        player = new GameData(this);
        player.init("xx", 0);
        player.reset();
        mapNew(player.unlockedAreas);
        shownAreas = player.unlockedAreas;
        usedTimeArc = 0;
        walkArc = 0;
        actionArc = 0;
        walkMinutes = 0;
        actionMinutes = 0;
        focusedCell = 0;
        // Saving at once replaces any stored game with the new one.
        saveGame();
    }

    private void nextLevel() {
        usedTimeArc = 0;
        walkArc = 0;
        actionArc = 0;
        walkMinutes = 0;
        actionMinutes = 0;
        // focusedCell is not reset here, unlike in startNewGame.
        renderTiles(bufferTileCols + 1, 0);
    }


    /**
     * Drops the input of this frame after a screen change made outside the menu handler, so the
     * key or tap that caused it does not act again on the new screen.
     */

    private void refresh() {
        resetKeys();
        resetPointer();
    }


    /**
     * The texts changed language: the soft keys are set again, so their labels come from the new
     * texts and their widths are measured anew.
     */

    private void onLanguageChanged() {
        leftSoftKeyWidth = 0;
        rightSoftKeyWidth = 0;
        setButtons(leftSoftKey, rightSoftKey);
    }


    /**
     * The state machine. A state either waits for the user (showing a menu or a message) and returns,
     * or sets the next state and runs it at once.
     */

    final void runState(int newState) {
        // A chained transition sets newState and continues this loop rather than calling back in.
        // Every other path returns after the switch, and an unknown state returns through default.
        while (true) {
            GameScreen.currentState = newState;
            // messageShown is cleared on every pass, chained states included.
            this.messageShown = false;
            switch (GameScreen.currentState) {
                case 1001: {
                    GameScreen.messageIcon = -1;
                    // A pending follow-up: values from 1000 on are states, the rest are screens.
                    if (this.followUpState != 0) {
                        if (this.followUpState >= 1000) {
                            // This is a nested call. followUpState is reset to 0 only after it
                            // returns, so any value the called state stores in followUpState is
                            // dropped.
                            this.runState(this.followUpState);
                        } else {
                            if (this.followUpState == 524) {
                                // backState is set only for screen 524.
                                GameScreen.backState = 1001;
                            }
                            this.switchScreen(this.followUpState);
                        }
                        this.followUpState = 0;
                        break;
                    }
                    // A newly opened area is shown on the overview map, its lock falling off.
                    // Area 1 opens no quadrant of its own.
                    if (this.player.unlockedAreas > this.shownAreas) {
                        this.shownAreas = this.player.unlockedAreas;
                        if (this.shownAreas > 1) {
                            this.animState[0] = 9;
                            newState = 1087;
                            continue;
                        }
                    }
                    this.actionArc = 0;
                    this.moneyDelta = 0;
                    this.reputationDelta = 0;
                    this.ratingDelta = 0;
                    this.amountDueDelta = 0;
                    this.experienceDelta = 0;
                    if (this.player.hasError()) {
                        // Error pattern used by every acting state: remember the current state in
                        // returnState and show 1060. Clearing the error through 1061 runs that state
                        // again.
                        GameScreen.returnState = 1001;
                        newState = 1060;
                        continue;
                    }
                    this.picksComplete = false;
                    this.player.performAction(17);
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1001;
                        newState = 1060;
                        continue;
                    }
                    if (this.messageIconSprite != null) {
                        this.messageIconSprite = null;
                    }
                    this.clearItems();
                    this.setButtons(1, 8);
                    break;
                }

                case 1002: {
                    final int cell = GameScreen.focusedCell;
                    final int object = GameScreen.cellTable[cell][0];
                    final int type = GameScreen.objectTable[object][2];
                    if (this.player.dayOver) {
                        // 20 is 0x14, so the type-20 exception lies inside the 0x10 group. Other
                        // 0x10 types need access to this cell.
                        if ((type & 0xf0) == 0x10 && (type == 20 || this.player.isOwnedCell(cell))) {
                            newState = 1066;
                            continue;
                        }
                        newState = 1067;
                        continue;
                    }
                    // A fifth of the screen width, e.g. 48 on a 240-wide screen. The scroll target
                    // is the cell position plus half of objectTable columns 0 and 1, shifted by
                    // this offset.
                    final int scrollOffset = BaseCanvas.screenWidth / 5;
                    this.scrollTo(GameScreen.cellMapX(cell) + (GameScreen.objectTable[object][0] >> 1) + scrollOffset,
                            GameScreen.cellMapY(cell) + (GameScreen.objectTable[object][1] >> 1));
                    // Subtracted only when mapCursorX is larger, so a mapCursorX at or below the offset is
                    // kept as it is.
                    this.mapCursorX -= ((this.mapCursorX > scrollOffset) ? scrollOffset : 0);
                    this.showMenu(null, 1, 3, 0, 1001);
                    // Menu entries depend on the kind of building; 512 marks an enabled entry, 516 a disabled one.
                    switch (type & 0xf0) {
                        case 0x10: {
                            addItemFromId(512, 235, 533);
                            break;
                        }

                        case 0x30: {
                            int entryType = 512;
                            // Only cells with a reward entry (column 2 above -1) get the 1026
                            // entry. If requirementsMet is false, 1026 is enabled and entryType
                            // turns the next 1071 entry off. If it is true, 1026 is disabled and
                            // 1071 keeps its own check.
                            if (GameScreen.cellTable[cell][2] > -1) {
                                if (this.requirementsMet()) {
                                    addItemFromId(516, 227, 1026);
                                    this.setItemValue(30);
                                } else {
                                    addItemFromId(512, 227, 1026);
                                    this.setItemValue(30);
                                    entryType = 516;
                                }
                            }
                            // Thresholds on flags[0]: 2 for 1010, 3 for 1071, 4 for 1090 and 1091.
                            addItemFromId((this.player.flags[0] >= 3) ? entryType : 516, 228, 1071);
                            this.setItemValue(360);
                            // Cell 11 never gets the 1090 and 1091 entries.
                            if (cell != 11) {
                                addItemFromId((this.player.flags[0] >= 4) ? 512 : 516, 484, 1090);
                                this.setItemValue(180);
                            }
                            addItemFromId((this.player.flags[0] >= 2) ? 512 : 516, 169, 1010);
                            this.setItemValue(180);
                            if (cell != 11) {
                                boolean enabled = this.player.flags[0] >= 4 && !this.player.isCompleted(cell);
                                // For cell 18, once 8 cells are completed and cell 30 is not, the
                                // entry is enabled regardless of flags[0] or the cell's own
                                // completion. State 1091 maps the same case to rivalRow 666.
                                if (cell == 18 && this.player.getCompletedCount() >= 8 && !this.player.isCompleted(30)) {
                                    enabled = true;
                                }
                                addItemFromId(enabled ? 512 : 516, 485, 1091);
                                this.setItemValue(120);
                            }
                            // sceneVariant is set only for 0x30 buildings.
                            GameScreen.sceneVariant = 5;
                            break;
                        }

                        case 0x40: {
                            int entryType = 512;
                            if (GameScreen.cellTable[cell][2] > -1) {
                                if (this.requirementsMet()) {
                                    addItemFromId(516, 229, 1026);
                                    this.setItemValue(30);
                                } else {
                                    addItemFromId(512, 229, 1026);
                                    this.setItemValue(30);
                                    entryType = 516;
                                }
                            }
                            addItemFromId((this.player.flags[0] >= 4) ? entryType : 516, 230, 1037);
                            this.setItemValue(150);
                            break;
                        }

                        case 0x50: {
                            int entryType = 512;
                            if (GameScreen.cellTable[cell][2] > -1) {
                                if (this.requirementsMet()) {
                                    addItemFromId(516, 229, 1026);
                                    this.setItemValue(30);
                                } else {
                                    addItemFromId(512, 229, 1026);
                                    this.setItemValue(30);
                                    entryType = 516;
                                }
                            }
                            // Only type 0x52 gets the 1041 entry.
                            if (type == 0x52) {
                                int turnInActionTextId;
                                if (this.player.getTargetCell() == cell) {
                                    turnInActionTextId = 0xe8;
                                } else {
                                    turnInActionTextId = 0x46;
                                }
                                // For text 0x46 the blocked check replaces entryType and overrides
                                // what the 1026 branch set. With 0xe8 that value stays.
                                if (turnInActionTextId == 0x46) {
                                    entryType = this.player.isBlocked(cell) ? 516 : 512;
                                }
                                addItemFromId((this.player.flags[0] >= 4) ? entryType : 516, turnInActionTextId, 1041);
                                this.setItemValue(90);
                            }
                            break;
                        }

                        case 0x60: {
                            // Enabled only while amountDue is above 0.
                            addItemFromId((0 >= this.player.amountDue) ? 516 : 512, 233, 1031);
                            this.setItemValue(30);
                            break;
                        }
                    }
                    // Every building menu ends with the 1011 entry.
                    addItemFromId(this.player.arcadeOpen ? 512 : 516, 234, 1011);
                    this.setItemValue(60);
                    this.layoutEntries();
                    // The selection starts at the last entry and moves one step before its value
                    // is read.
                    this.selectedIndex = this.itemCount - 1;
                    this.moveSelection(1);
                    this.actionMinutes = this.itemValues[this.selectedIndex];
                    this.actionArc = GameScreen.toAngle(this.itemValues[this.selectedIndex]);
                    break;
                }

                case 1003: {
                    this.clearItems();
                    this.loadImage(134);
                    this.setButtons(1, 9);
                    this.loadImage(142);
                    // Example: tileCol 3 and mapCursorX - offsetX 340 give (3 + 340 / 170) >> 2 = 5 >>
                    // 2 = 1. The shift rounds down, so -1 >> 2 is -1.
                    this.cursorCol = (this.tileCol + ((this.mapCursorX - this.offsetX) / 170)) >> 2;
                    // Only a negative tileCol is clamped to column 0; the row is capped at 1.
                    if (this.tileCol < 0) {
                        this.cursorCol = 0;
                    }
                    this.cursorRow = (this.tileRow + ((this.mapCursorY - this.offsetY) / 170)) >> 2;
                    if (this.cursorRow > 1) {
                        this.cursorRow = 1;
                    }
                    break;
                }

                case 1010: {
                    this.player.performAction(1);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1010;
                        newState = 1060;
                        continue;
                    }
                    this.configure(0, 1, 1088);
                    break;
                }

                case 1011: {
                    this.player.performAction(3);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1011;
                        newState = 1060;
                        continue;
                    }
                    // With no money only a message is shown. Otherwise text 18 leads to 511 and
                    // text 19 back to the building menu.
                    if (this.player.money <= 0) {
                        this.showMenu(null, 0, 3, 0, 1002);
                        this.showMessage(BaseCanvas.getText(237), -1);
                        break;
                    }
                    this.showMenu(null, 1, 3, 0, 1002);
                    this.queueMessage(BaseCanvas.getText(238), -1);
                    addItemFromId(512, 18, 511);
                    addItemFromId(512, 19, 1002);
                    this.layoutEntries();
                    break;
                }

                case 1026: {
                    this.commitTicks();
                    // When commitTicks leaves placeChanged set, the flow goes to 1087 with variant 7,
                    // and returnState keeps this state for the return.
                    if (this.placeChanged) {
                        GameScreen.returnState = GameScreen.currentState;
                        this.animState[0] = 7;
                        newState = 1087;
                        continue;
                    }
                    this.player.setActivity(13);
                    final int requirementRow = GameScreen.cellTable[GameScreen.focusedCell][2];
                    // If column 2 is -1, nothing is shown and no next state is set.
                    if (requirementRow > -1) {
                        final short[] requirementEntry = GameScreen.requirementTable[requirementRow];
                        // Collect one line per unmet requirement.
                        String requirementText = "";
                        if (requirementEntry[0] > this.player.getExperience()) {
                            requirementText = new StringBuffer().append(requirementText).append("\n")
                                .append(requirementEntry[0] - this.player.getExperience()).append(BaseCanvas.getText(267)).toString();
                        }
                        if (requirementEntry[2] > this.player.getReputation()) {
                            requirementText = new StringBuffer().append(requirementText).append("\n")
                                .append(requirementEntry[2] - this.player.getReputation()).append(BaseCanvas.getText(268)).toString();
                        }
                        final int itemType = GameScreen.objectTable[GameScreen.cellTable[GameScreen.focusedCell][0]][2];
                        if ((itemType & 0xf0) == 0x30) {
                            // Column 3 minus 7 indexes the five-entry levelCosts, so 0x30
                            // buildings need a column 3 from 7 to 11. 1027, 1055 and 1071 use the
                            // same offset.
                            final int levelIndex = GameScreen.cellTable[GameScreen.focusedCell][3] - 7;
                            final int neededBalance = GameScreen.levelCosts[levelIndex];
                            if (this.player.money < neededBalance) {
                                // The money line is appended without a leading newline, unlike the
                                // other two.
                                requirementText = new StringBuffer().append(requirementText).append(BaseCanvas.getText(275)).append(this.formatNumber(neededBalance, 0)).toString();
                            }
                        }
                        // Fewer than three characters counts as no requirement; an empty string
                        // goes straight on to 1027.
                        if (requirementText.length() < 3) {
                            newState = 1027;
                            continue;
                        }
                        final String msgText = new StringBuffer().append(BaseCanvas.getText(266)).append(requirementText).toString();
                        this.showMenu(null, 17, 0, 1027, 0);
                        int badge = 2;
                        if ((itemType & 0xf0) == 0x30) {
                            badge = 5;
                        }
                        this.showMessage(msgText, badge);
                    }
                    break;
                }

                case 1027: {
                    final int requirementRow = GameScreen.cellTable[GameScreen.focusedCell][2];
                    if (requirementRow > -1) {
                        final short[] requirementEntry = GameScreen.requirementTable[requirementRow];
                        final int levelIndex = GameScreen.cellTable[GameScreen.focusedCell][3] - 7;
                        String lvReqText = null;
                        int qualifyingItems = 0;
                        final int requiredItems = requirementEntry[3];
                        if (requiredItems > 0) {
                            for (int i = 0; i < 5; i++) {
                                // Counts how many of the first five records are above the needed
                                // level; records needs at least five rows.
                                if (this.player.slots[i][1] > levelIndex) {
                                    qualifyingItems++;
                                }
                            }
                            // Example: column 3 of the reward is 3 and two records are above the
                            // level, so one more is needed and the singular texts 272 and 274 are
                            // used.
                            final int missingItems = requiredItems - qualifyingItems;
                            if (missingItems > 0) {
                                final String baseText = new StringBuffer().append(BaseCanvas.getText(270)).append(missingItems).toString();
                                if (missingItems > 1) {
                                    // The level is shown one-based.
                                    lvReqText = new StringBuffer().append(baseText).append(BaseCanvas.getText(271)).append(levelIndex + 1).append(BaseCanvas.getText(273)).toString();
                                } else {
                                    lvReqText = new StringBuffer().append(baseText).append(BaseCanvas.getText(272)).append(levelIndex + 1).append(BaseCanvas.getText(274)).toString();
                                }
                            }
                        }
                        // There is no message when column 3 of the reward is 0 or less or enough
                        // records already qualify, and the flow goes straight to 1001.
                        if (lvReqText == null) {
                            newState = 1001;
                            continue;
                        }
                        this.showMenu(null, 17, 0, 1001, 0);
                        int badge = 2;
                        final int itemType = GameScreen.objectTable[GameScreen.cellTable[GameScreen.focusedCell][0]][2];
                        if ((itemType & 0xf0) == 0x30) {
                            badge = 5;
                        }
                        this.showMessage(lvReqText, badge);
                    }
                    break;
                }

                case 1031: {
                    this.player.performAction(16);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1031;
                        newState = 1060;
                        continue;
                    }
                    // With enough money, text 18 leads to 1032, which calls payDue, and text 19
                    // back to 1001. Otherwise only the message is shown.
                    if (this.player.money >= this.player.amountDue) {
                        this.showMenu(null, 1, 3, 0, 1002);
                        this.queueMessage(new StringBuffer().append(BaseCanvas.getText(276)).append(this.formatNumber(this.player.amountDue, 0)).toString(), 4);
                        addItemFromId(512, 18, 1032);
                        addItemFromId(512, 19, 1001);
                        this.layoutEntries();
                    } else {
                        this.showMenu(null, 0, 3, 0, 1002);
                        this.showMessage(BaseCanvas.getText(237), 4);
                    }
                    break;
                }

                case 1032: {
                    this.player.payDue();
                    this.commitTicks();
                    // Same placeChanged check. The walk returns to this state, whose commitTicks then
                    // adds the rest of the walk and the activity's minutes; paying again is a
                    // no-op once the debt is 0.
                    if (this.placeChanged) {
                        GameScreen.returnState = GameScreen.currentState;
                        this.animState[0] = 7;
                        newState = 1087;
                        continue;
                    } else {
                        newState = 1001;
                        continue;
                    }
                }

                case 1037: {
                    this.player.performAction(5);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1037;
                        newState = 1060;
                        continue;
                    }
                    // When checkTimeWindow returns true, nothing else runs for this state, not
                    // even the screen switch.
                    if (this.checkTimeWindow()) {
                        return;
                    }
                    this.switchScreen(514);
                    return;
                }

                case 1041: {
                    this.player.performAction(6);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1041;
                        newState = 1060;
                        continue;
                    }
                    if (this.checkTimeWindow()) {
                        return;
                    }
                    this.commitTicks();
                    if (this.placeChanged) {
                        GameScreen.returnState = GameScreen.currentState;
                        this.animState[0] = 7;
                        newState = 1087;
                        continue;
                    }
                    // Tracking another cell gives message 254. The tracked cell goes to 1055 when
                    // flags[2] is 1, and back to 1001 otherwise.
                    if (this.player.tracking) {
                        if (this.player.trackedCell != GameScreen.focusedCell) {
                            this.showMenu(null, 17, 0, 1001, 0);
                            this.showMessage(BaseCanvas.getText(254), 1);
                            break;
                        }
                        if (this.player.flags[2] == 1) {
                            newState = 1055;
                            continue;
                        }
                        newState = 1001;
                        continue;
                    }
                    if (this.player.getTargetCell() == GameScreen.focusedCell) {
                        newState = 1044;
                        continue;
                    }
                    // -1 means no target, so 1043 is offered to start one. A different target
                    // gives message 254.
                    if (this.player.getTargetCell() == -1) {
                        this.showMenu(null, 6, 0, 1043, 0);
                        this.showMessage(BaseCanvas.getText(260), 1);
                        break;
                    }
                    this.showMenu(null, 17, 0, 1001, 0);
                    this.showMessage(BaseCanvas.getText(254), 1);
                    break;
                }

                case 1043: {
                    this.player.setActivity(6);
                    this.player.rating = 1;
                    this.player.tracking = true;
                    this.player.trackedCell = GameScreen.focusedCell;
                    this.player.rank = 0;
                    // Runs 1041 again, which now takes the tracking branch because trackedCell
                    // equals focusedCell.
                    newState = 1041;
                    continue;
                }

                case 1044: {
                    this.showMenu(null, 6, 0, 1045, 0);
                    this.showMessage(BaseCanvas.getText(265), 1);
                    break;
                }

                case 1045: {
                    this.configure(0, 1, 1046);
                    break;
                }

                case 1046: {
                    this.player.finishDelivery();
                    this.animState[0] = 1;
                    newState = 1087;
                    continue;
                }

                case 1055: {
                    // flags[2] equal to 1 is what routes 1041 here; clearing it ends that route.
                    this.player.flags[2] = 0;
                    this.player.recordCell(GameScreen.focusedCell);
                    final int levelIndex = GameScreen.cellTable[this.player.trackedCell][3] - 7;
                    final int newRank = levelIndex + 1;
                    // rank becomes the tracked building's one-based level. Text 257 is used for a
                    // rank above 1, 258 otherwise.
                    this.player.rank = newRank;
                    this.player.bonusCount = 0;
                    this.player.penaltyCount = 0;
                    if (this.player.rank > newRank) {
                        this.player.rank = newRank;
                    }
                    this.player.tracking = false;
                    this.player.setActivity(6);
                    this.player.rating = 5;
                    this.animState[0] = 2;
                    this.showMenu(null, 17, 0, 1087, 0);
                    final String rankText = new StringBuffer().append(BaseCanvas.getText(256)).append(this.player.rank)
                        .append(BaseCanvas.getText((this.player.rank > 1) ? 257 : 258)).toString();
                    this.showMessage(rankText, 1);
                    break;
                }

                case 1060: {
                    // Shows the player's pending error and returns to returnState afterwards.
                    if (this.player.errorCode == 6) {
                        this.animLength = 60;
                        newState = 1085;
                        continue;
                    } else if (this.player.errorCode == 4) {
                        // Only error code 4 offers 1061, which clears the error before returning.
                        this.showMenu(null, 4, 5, GameScreen.returnState, 1061);
                    } else {
                        this.showMenu(null, 6, 0, GameScreen.returnState, 0);
                    }
                    this.showMessage(this.player.getErrorMessage(), -1);
                    break;
                }

                case 1061: {
                    // State 1001 checks hasError before acting, so returning to it with the error
                    // still set would lead straight back to 1060.
                    this.player.clearError();
                    newState = GameScreen.returnState;
                    continue;
                }

                case 1065: {
                    this.showMenu(null, 17, 0, 1001, 0);
                    this.showMessage(BaseCanvas.getText(277), -1);
                    break;
                }

                case 1066: {
                    final String sleepText = BaseCanvas.getText(279);
                    this.showMenu(null, 1, 3, 0, 1001);
                    this.queueMessage(sleepText, -1);
                    addItemFromId(512, 18, 1068);
                    addItemFromId(512, 19, 1001);
                    this.layoutEntries();
                    break;
                }

                case 1067: {
                    this.showMenu(null, 17, 0, 1001, 0);
                    this.showMessage(BaseCanvas.getText(278), 4);
                    break;
                }

                case 1068: {
                    String alertText = null;
                    this.player.startNextDay();
                    if (this.player.visits > 3) {
                        // Influence is read before recalculate so the message can report the gain.
                        // Text 286 is used for a gain above 1, 287 otherwise.
                        final int influenceBefore = this.player.influence;
                        this.player.recalculate();
                        // Move the focus to the first matching cell of kind 4 inside the bounds.
                        for (int idx = 0; idx < GameScreen.cellTable.length; idx++) {
                            if (GameScreen.cellTable[idx][0] == 4 && GameScreen.cellMapX(idx) < GameScreen.rightLimitAt(GameScreen.cellMapY(idx))
                                    && GameScreen.cellMapY(idx) > GameScreen.upLimitAt(GameScreen.cellMapX(idx))) {
                                GameScreen.focusedCell = idx;
                                break;
                            }
                        }
                        final int influenceGained = this.player.influence - influenceBefore;
                        alertText = new StringBuffer().append(BaseCanvas.getText(285)).append(influenceGained)
                            .append((influenceGained > 1) ? BaseCanvas.getText(286) : BaseCanvas.getText(287)).toString();
                    } else if (this.player.amountDue > 0) {
                        alertText = new StringBuffer().append(BaseCanvas.getText(283)).append(this.formatNumber(this.player.amountDue, 0))
                            .append(BaseCanvas.getText(284)).toString();
                    }
                    // updateFocus runs with dayOver on. The flag is turned off right after,
                    // and placeChanged is cleared.
                    this.player.dayOver = true;
                    this.updateFocus();
                    this.placeChanged = false;
                    this.player.dayOver = false;
                    // Variant 6 makes 1087 set animDuration to 4000 and animState[2] to -1.
                    this.animState[0] = 6;
                    if (alertText != null) {
                        this.showMenu(null, 17, 0, 1087, 0);
                        this.showMessage(alertText, 4);
                    } else {
                        newState = 1087;
                        continue;
                    }
                    break;
                }

                case 1071: {
                    this.player.performAction(4);
                    GameScreen.messageIcon = -1;
                    if (this.player.hasError()) {
                        GameScreen.returnState = 1071;
                        newState = 1060;
                        continue;
                    }
                    if (this.checkTimeWindow()) {
                        return;
                    }
                    final int levelIndex = GameScreen.cellTable[GameScreen.focusedCell][3] - 7;
                    // The fee is the level cost. It is waived when the player owns this cell and
                    // flags[0] is at least 6, and the one-based level goes to configure.
                    this.entryFee = GameScreen.levelCosts[levelIndex];
                    if (this.player.ownedCell == GameScreen.focusedCell && this.player.flags[0] >= 6) {
                        this.entryFee = 0;
                    }
                    this.configure(1, levelIndex + 1, 513);
                    break;
                }

                case 1075: {
                    final int object = GameScreen.cellTable[GameScreen.focusedCell][0];
                    // Opening hour of the building.
                    final int openingHour = GameScreen.objectTable[object][3];
                    // Pending minutes count toward the hour. Example: hour 8, minute 50, walkMinutes
                    // 20 gives 70 / 60 = 1, so 9 is compared with the opening hour.
                    if ((this.player.minute + this.walkMinutes) / 60 + this.player.hour < openingHour) {
                        this.showMenu(null, 1, 3, 0, 1001);
                        this.queueMessage(new StringBuffer().append(BaseCanvas.getText(288)).append(openingHour).append(BaseCanvas.getText(289)).toString(), -1);
                        addItemFromId(512, 18, 1076);
                        addItemFromId(512, 19, 1001);
                        this.layoutEntries();
                    } else {
                        // Closing hour of the building.
                        final int closingHour = GameScreen.objectTable[object][4];
                        this.showMenu(null, 17, 0, 1001, 0);
                        // A closing hour of 24 or more is shown as "00".
                        this.showMessage(new StringBuffer().append(BaseCanvas.getText(290)).append(openingHour).append(":00-")
                            .append((closingHour < 24) ? new StringBuffer().append("").append(closingHour).toString() : "00").append(":00").toString(), -1);
                    }
                    break;
                }

                case 1076: {
                    final int object = GameScreen.cellTable[GameScreen.focusedCell][0];
                    final int openingHour = GameScreen.objectTable[object][3];
                    // Minutes left until the opening hour.
                    final int minutesToOpening = 60 - this.player.minute + (60 * (openingHour - this.player.hour - 1)) - this.walkMinutes;
                    final int alreadyWalked = this.walkArc;

                    this.usedTimeArc += alreadyWalked;
                    this.usedTimeArc += GameScreen.toAngle(minutesToOpening);

                    // Pending walkMinutes are added here too, so the example advances 70 minutes to
                    // 10:00. walkMinutes must be zeroed after this call or those minutes would count
                    // twice.
                    this.player.advanceTime(minutesToOpening + this.walkMinutes);

                    this.walkMinutes = 0;
                    this.walkArc = 0;
                    this.updateFocus();
                    // 515 is a screen, not a state, so it is switched to. Any other returnState runs
                    // again as a state.
                    if (GameScreen.returnState == 515) {
                        this.switchScreen(515);
                        break;
                    }
                    newState = GameScreen.returnState;
                    continue;
                }

                case 1080: {
                    this.showMenu(null, 17, 0, 1085, 0);
                    this.showMessage(new StringBuffer().append(BaseCanvas.getText(291)).append(this.formatNumber(this.player.amountDue, 0)).append(BaseCanvas.getText(292)).toString(), -1);
                    break;
                }

                case 1083: {
                    final int rating = this.player.rating;
                    int ratingTextId;
                    // Rating bands of 20: below 20 gives text 395, and 80 or more gives 391.
                    if (rating < 20) {
                        ratingTextId = 395;
                    } else if (rating < 40) {
                        ratingTextId = 394;
                    } else if (rating < 60) {
                        ratingTextId = 393;
                    } else if (rating < 80) {
                        ratingTextId = 392;
                    } else {
                        ratingTextId = 391;
                    }
                    this.showMenu(null, 17, 0, 1085, 0);
                    this.showMessage(BaseCanvas.getText(ratingTextId), -1);
                    break;
                }

                case 1085: {
                    this.showMenu(null, 17, 0, 1001, 0);
                    break;
                }

                case 1087: {
                    this.clearItems();
                    this.setButtons(26, 0);
                    this.animState[1] = 0;
                    // animState[0] picks the variant. 6 gets the long animation, 8 loads the
                    // sprites and 9 recomputes the cursor cell; 1, 2 and 7 keep the defaults.
                    if (this.animState[0] == 6) {
                        this.animState[2] = -1;
                        GameScreen.animDuration = 4000;
                    } else {
                        this.animState[2] = 0;
                    }
                    if (this.animState[0] == 8) {
                        this.popup = ImageLoader.loadSprite(49);
                        this.flashSprite = ImageLoader.loadSprite(51, 4);
                    }
                    if (this.animState[0] == 9) {
                        this.loadImage(134);
                        this.loadImage(142);
                        // This is the same cursor cell as in 1003, without its clamps.
                        this.cursorCol = (this.tileCol + ((this.mapCursorX - this.offsetX) / 170)) >> 2;
                        this.cursorRow = (this.tileRow + ((this.mapCursorY - this.offsetY) / 170)) >> 2;
                    }
                    this.layoutEntries();
                    break;
                }

                case 1088: {
                    this.showMenu(null, 1, 3, 0, 1010);
                    this.queueMessage(BaseCanvas.getText(483), -1);
                    final int upgradeLevel = this.player.upgradeLevel();
                    // One entry per option, at most four, and all lead to 1089.
                    if (upgradeLevel > 0) {
                        addItemFromId(512, 475, 1089);
                    }
                    if (upgradeLevel > 1) {
                        addItemFromId(512, 476, 1089);
                    }
                    if (upgradeLevel > 2) {
                        addItemFromId(512, 477, 1089);
                    }
                    if (upgradeLevel > 3) {
                        addItemFromId(512, 478, 1089);
                    }
                    this.layoutEntries();
                    break;
                }

                case 1089: {
                    // chosenOption is one-based: the first entry gives 1.
                    this.chosenOption = this.selectedIndex + 1;
                    this.changeState(510);
                    break;
                }

                case 1090: {
                    this.rivalRow = this.findRivalRow(GameScreen.focusedCell);
                    this.player.setActivity(23);
                    this.changeState(531);
                    break;
                }

                case 1091: {
                    this.rivalRow = this.findRivalRow(GameScreen.focusedCell);
                    if (GameScreen.focusedCell == 18 && this.player.getCompletedCount() >= 8 && !this.player.isCompleted(30)) {
                        // This is the same cell-18 case that enables this entry in 1002.
                        this.rivalRow = 666;
                    }
                    this.player.setActivity(2);
                    this.changeState(532);
                    break;
                }

                case 1092: {
                    this.showMenu(null, 1, 3, 0, 1001);
                    this.queueMessage(BaseCanvas.getText(235), 1);
                    this.layoutEntries();
                    break;
                }

                case 1093: {
                    this.changeState(537);
                    break;
                }

                default:
                    return;
            }
            return;
        }
    }


   /**
    * Level is capped at 5. With level above zero, firstPickable gets the first slot holding a
    * positive count in this column and lastPickable gets the last later one. Either stays -1 if no
    * such slot exists.
    */

   private void configure(int column, int level, int returnTo) {
      this.clearItems();
      this.pickColumn = column;
      if (level > 5) {
         level = 5;
      }

      this.pickLimit = level;
      pickCount = 0;
      this.pickCursor = -1;
      this.pickFirstLine = 0;
      this.moveCursor(1);
      this.picksComplete = false;
      if (level == 0) {
         this.backTarget = 103;
         this.setButtons(0, 3);
         this.firstPickable = 0;
         this.lastPickable = 4;
      } else {
         this.firstPickable = -1;
         this.lastPickable = -1;

         for(int slot = 0; slot < 5; ++slot) {
            if (this.player.slots[slot][this.pickColumn] > 0) {
               if (this.firstPickable == -1) {
                  this.firstPickable = slot;
               } else {
                  this.lastPickable = slot;
               }
            }
         }

         currentState = 1021;
         returnState = returnTo;
         this.backTarget = 1002;
         this.setButtons(1, 3);
      }
   }

   private boolean requirementsMet() {
      if (focusedCell > -1) {
         if (focusedCell == this.player.getTeamIndex()) {
            return true;
         }

         int requirementRow;
         // A cell with no reward row (column 2 below zero) is always available.
         if ((requirementRow = cellTable[focusedCell][2]) > -1) {
            short[] requirementEntry;
            // Column 0 of the reward row is checked against experience, column 2 against reputation
            // and column 1 against influence.
            if ((requirementEntry = requirementTable[requirementRow])[0] <= this.player.getExperience()
               && requirementEntry[2] <= this.player.getReputation()
               && requirementEntry[1] <= this.player.influence) {
               // The value in column 3 of the item table, minus 7, is the level row. It indexes
               // levelCosts (five entries), so it must be 0 to 4 whenever an object reaches the
               // price check.
               int row = cellTable[focusedCell][3] - 7;
               int qualifying;
               if (requirementEntry[3] > 0) {
                  qualifying = 0;

                  // Counts how many of the five slots have a column-1 value above the level row.
                  // The focus is refused if fewer slots qualify than requirementEntry[3] asks for.
                  for(int i = 0; i < 5; ++i) {
                     if (this.player.slots[i][1] > row) {
                        ++qualifying;
                     }
                  }

                  if (qualifying < requirementEntry[3]) {
                     return false;
                  }
               }

               int object = cellTable[focusedCell][0];
               // Only objects whose high flag nibble equals 48 are priced.
               if ((objectTable[object][2] & 240) == 48) {
                  int price;
                  if ((price = levelCosts[row]) > 0) {
                     // Short on coins is still allowed at the player's own cell once flags[0]
                     // is at least 6.
                     if (this.player.money < price && (this.player.ownedCell != focusedCell || this.player.flags[0] < 6)) {
                        return false;
                     }

                     return true;
                  }
               }

               return true;
            } else {
               return false;
            }
         }
      }

      return true;
   }

   private void updateHover() {
      int lastFocusCell = focusedCell;
      // Converts the touch into world pixels using 170-pixel tiles. For example, touch 100, offset
      // 20 and tile column 2 give 420.
      int pointerX = this.mapCursorX + this.tileCol * 170 - this.offsetX;
      int pointerY = this.mapCursorY + this.tileRow * 170 - this.offsetY;
      int object;
      if (focusedCell != -1) {
         int baseX = cellMapX(focusedCell);
         int baseY = cellMapY(focusedCell);
         object = cellTable[focusedCell][0];
         // A current focus is kept while the pointer stays inside its box, so overlapping boxes do
         // not flip the focus back and forth.
         if (pointerX < baseX || pointerY < baseY || pointerX > baseX + objectTable[object][0] || pointerY > baseY + objectTable[object][1]) {
            focusedCell = -1;
         }
      }

      if (focusedCell == -1) {
         // The loop scans from the last cell down and keeps assigning, so the lowest-indexed box
         // under the pointer wins. Bounds here are strict, while the keep test above is inclusive.
         for(int i = cellTable.length - 1; i >= 0; --i) {
            int baseX = cellMapX(i);
            int baseY = cellMapY(i);
            object = cellTable[i][0];
            if (pointerX > baseX && pointerY > baseY && pointerX < baseX + objectTable[object][0] && pointerY < baseY + objectTable[object][1]) {
               focusedCell = i;
            }
         }
      }

      if (!this.player.dayOver) {
         object = cellTable[this.player.currentPlace][0];
         int placeX = cellXs[this.player.currentPlace] + (objectTable[object][0] >> 1);
         int placeY = cellYs[this.player.currentPlace] + (objectTable[object][1] >> 1);
         int destX;
         int destY;
         if (focusedCell != -1) {
            object = cellTable[focusedCell][0];
            destX = cellXs[focusedCell] + (objectTable[object][0] >> 1);
            destY = cellYs[focusedCell] + (objectTable[object][1] >> 1);
         } else {
            // Without a focused cell, the pointer is mapped to half scale (85 per tile) to match
            // the cell tables. For example, touch minus offset of 100 in tile column 2 gives 50 +
            // 170 = 220.
            destX = (this.mapCursorX - this.offsetX) * 85 / 170 + this.tileCol * 85;
            destY = (this.mapCursorY - this.offsetY) * 85 / 170 + this.tileRow * 85;
         }

         // Manhattan distance between the two centres. It is doubled, then divided by speed: span
         // 60 with speed 3 gives 40. A speed of zero would throw ArithmeticException.
         int span = destX > placeX ? destX - placeX : placeX - destX;
         span += destY > placeY ? destY - placeY : placeY - destY;
         int speed = this.player.speed;
         this.walkMinutes = span << 1;
         this.walkMinutes /= speed;
         this.walkArc = toAngle(this.walkMinutes);
      }

      // A change of focus restarts the slide. Mode 1 (focus lost) walks slideOutOffsets and mode
      // 2 walks slideInOffsets, both starting at their last index.
      if (lastFocusCell != focusedCell) {
         if (focusedCell == -1) {
            this.slideMode = 1;
            this.slideStep = slideOutOffsets.length - 1;
         } else {
            this.slideMode = 2;
            this.slideStep = slideInOffsets.length - 1;
         }
      }

      this.setButtons(focusedCell == -1 ? 0 : 1, 8);
   }


   /**
    * White box inset by 2 with black edges. Two-pixel squares step diagonally to round each
    * corner. Width and height below 6 give negative fills.
    */

   static void drawFrame(Graphics g, int x, int y, int w, int h) {
      g.setColor(16777215);
      g.fillRect(x + 2, y + 2, w - 4, h - 4);
      g.setColor(0);
      g.fillRect(x + 3, y, w - 6, 2);
      g.fillRect(x + 3, y + h - 2, w - 6, 2);
      g.fillRect(x, y + 3, 2, h - 6);
      g.fillRect(x + w - 2, y + 3, 2, h - 6);
      g.fillRect(x + 2, y + 1, 2, 2);
      g.fillRect(x + 1, y + 2, 2, 2);
      g.fillRect(x + w - 4, y + 1, 2, 2);
      g.fillRect(x + w - 3, y + 2, 2, 2);
      g.fillRect(x + 2, y + h - 3, 2, 2);
      g.fillRect(x + 1, y + h - 4, 2, 2);
      g.fillRect(x + w - 4, y + h - 3, 2, 2);
      g.fillRect(x + w - 3, y + h - 4, 2, 2);
   }

   private void layoutEntries() {
      if (this.itemCount > 0) {
         int available;
         if (this.sprites[15] != null) {
            available = this.sprites[15].getHeight() - 130;
         } else {
            // Without the header sprite, three quarters of the screen is used. Height 320 gives
            // 240.
            available = BaseCanvas.screenHeight * 3 >> 2;
         }

         this.visibleRows = available / this.rowHeight;
         int shown = Math.min(this.itemCount, this.visibleRows);
         // Leftover height is spread over shown+1 gaps and capped at half a row. For example,
         // available 240, rowHeight 40 and three items give visibleRows 6 and gap 30, capped to
         // 20. A rowHeight of zero would throw.
         int gap = (available - shown * this.rowHeight) / (shown + 1);
         int halfRow = this.rowHeight + 1 >> 1;
         this.rowGap = Math.min(gap, halfRow);
      } else {
         this.rowGap = 0;
      }

      if (this.confirmTarget == 0 && this.itemCount > 0 && this.selectedIndex >= 0) {
         this.processDataItem();
      }

      // Message mode forces twelve visible rows. Otherwise, with nothing selected, the text lines
      // are dropped.
      if (this.messageShown) {
         this.visibleRows = 12;
      } else if (this.selectedIndex < 0) {
         this.textLines.removeAllElements();
      }
   }

   private void showMessage(String text, int badge) {
      this.messageShown = true;
      this.badgeIndex = badge;
      this.setLines(text);
      this.layoutEntries();
   }


   /**
    * Same as showMessage but skips layoutEntries, so row sizes stay as they were until the next
    * layout.
    */

   private void queueMessage(String text, int badge) {
      this.messageShown = true;
      this.badgeIndex = badge;
      this.setLines(text);
   }


   /**
    * Clears the lines and scroll even for null text. Only non-null text repoints the shared static
    * messages list at this screen's textLines before wrapping.
    */

   final void setLines(String text) {
      this.textLines.removeAllElements();
      this.scrollOffset = 0;
      if (text != null) {
         messages = this.textLines;
         wrapText(text, this.messageWrapWidth, 1);
      }
   }

   private void drawBorderTiles(Graphics g) {
      int tileWidth = this.sprites[17].getWidth();

      // A tile width of zero would never end this loop.
      for (int x = 0; x < BaseCanvas.screenWidth; x += tileWidth) {
         this.sprites[17].draw(g, x, BaseCanvas.screenHeight, 32);
      }

   }

   final void drawMessageBox(Graphics g, int top) {
      int size = this.textLines.size();
      int boxHeight = 0;
      int iconHeight = 0;
      int iconSprite = -1;
      int iconFrame = -1;
      if (size > 0) {
         if (messageIcon > 0) {
            if (messageIcon >= 59 && messageIcon <= 68) {
               iconSprite = 9;
               // Ids 59 to 68 map to frames 0 to 4 of sprite 9 and then of sprite 10.
               if ((iconFrame = messageIcon - 59) >= 5) {
                  ++iconSprite;
                  iconFrame -= 5;
               }

               iconHeight = this.sprites[iconSprite].getFrameHeight(0) + 5;
            } else if (messageIcon >= 37 && messageIcon <= 40) {
               iconSprite = 19;
               iconFrame = messageIcon - 37;
               iconHeight = this.sprites[19].getFrameHeight(iconFrame) + 5;
            } else if (messageIcon >= 26 && messageIcon <= 29) {
               iconSprite = 4;
               iconFrame = 23;
               iconHeight = this.sprites[4].getFrameHeight(23) + 5;
            } else if (messageIcon >= 0 && messageIcon <= 21) {
               iconSprite = 4;
               iconFrame = messageIcon;
               iconHeight = this.sprites[4].getFrameHeight(iconFrame) + 5;
            } else if (messageIcon == 22) {
               iconSprite = 20;
               iconFrame = 0;
               iconHeight = this.sprites[20].getFrameHeight(0) + 5;
            } else if (messageIcon == 30) {
               iconSprite = 16;
               iconFrame = 0;
               iconHeight = this.sprites[16].getFrameHeight(0) + 5;
            } else if (messageIcon == 93) {
               if (this.messageIconSprite == null) {
                  // Loaded once on first use and kept afterwards.
                  this.messageIconSprite = ImageLoader.loadSprite(119, 4);
               }

               iconSprite = -2;
               iconFrame = 0;
               iconHeight = this.messageIconSprite.getFrameHeight(0) + 5;
            }
         }

         int headerHeight = iconHeight;
         // Lines that fit between top and the bottom 36-pixel band, after 5 pixels of padding and
         // the icon. textLineHeight is the line height, and zero would throw.
         this.visibleRows = (BaseCanvas.screenHeight - 36 - 5 - top - headerHeight) / this.textLineHeight;
         if (this.visibleRows > 12 && this.itemCount <= 1) {
            this.visibleRows = 12;
         }

         int textOffset = 0;
         if (size < this.visibleRows) {
            // Fewer lines than fit are centred vertically. Otherwise 48 pixels above (96 in total)
            // are reserved for the arrows.
            top += (this.visibleRows - size) * this.textLineHeight >> 1;
            boxHeight = headerHeight + (size * this.textLineHeight + 5);
         } else {
            // space for the scroll arrows
            textOffset = 48;
            boxHeight = headerHeight + (this.visibleRows * this.textLineHeight + 5 + 96);
         }

         int totalHeight = (this.rowHeight + 5) * this.itemCount + boxHeight;
         // Moves the box up when the box plus its option rows would enter the bottom band. It is
         // then clamped so it never starts above 2.
         if (top + totalHeight > BaseCanvas.screenHeight - 36) {
            top += BaseCanvas.screenHeight - 36 - (top + totalHeight);
         }

         if (top < 2) {
            top = 2;
         }

         drawFrame(g, BaseCanvas.screenWidth - 260 >> 1, top, 260, boxHeight);
         if (messageIcon > 0) {
            if (iconSprite >= 0) {
               if (iconSprite == 4) {
                  drawIcon(g, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               } else if (iconSprite != 19 && iconSprite != 20 && iconSprite != 16) {
                  this.sprites[iconSprite].draw(g, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               } else {
                  drawSprite(g, this.sprites[iconSprite], BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               }
            } else if (iconSprite == -2) {
               drawSprite(g, this.messageIconSprite, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
            }

            textOffset += iconHeight;
         }

         int lineY = textOffset + top;
         if (size > this.scrollOffset + this.visibleRows) {
            size = this.scrollOffset + this.visibleRows;
         }

         selectFont(1);
         setTextColor(2);

         for (int line = this.scrollOffset; line < size; ++line) {
            drawText(g, (String)this.textLines.elementAt(line), BaseCanvas.screenWidth >> 1, lineY, 17);
            lineY += this.textLineHeight;
         }

         this.dragLeft = BaseCanvas.screenWidth - 260 >> 1;
         this.dragRight = BaseCanvas.screenWidth + 260 >> 1;
         this.dragTop = top;
         this.dragBottom = top + boxHeight;
         this.dragStep = this.textLineHeight;
         // Hit areas 0 and 1 are the strips at the top and bottom of the box where the scroll
         // arrows sit.
         this.hitLeft[0] = BaseCanvas.screenWidth - this.arrowWidth >> 1;
         this.hitRight[0] = BaseCanvas.screenWidth + this.arrowWidth >> 1;
         this.hitTop[0] = top + iconHeight + 2;
         this.hitBottom[0] = top + iconHeight + 2 + this.arrowHeight;
         this.hitLeft[1] = BaseCanvas.screenWidth - this.arrowWidth >> 1;
         this.hitRight[1] = BaseCanvas.screenWidth + this.arrowWidth >> 1;
         this.hitTop[1] = top + boxHeight - 2 - this.arrowHeight;
         this.hitBottom[1] = top + boxHeight - 2;
         // Each arrow is drawn only while lines remain hidden in that direction.
         if (this.scrollOffset > 0) {
            drawIcon(g, BaseCanvas.screenWidth >> 1, top + iconHeight + 2, 11, 1);
         }

         if (this.scrollOffset < this.textLines.size() - this.visibleRows) {
            drawIcon(g, BaseCanvas.screenWidth >> 1, top + boxHeight - 2, 10, 33);
         }
      }

      if (this.badgeIndex != -1) {
         int badgeSize = this.sprites[9].getHeight();
         int badgeX = BaseCanvas.screenWidth - BaseCanvas.screenWidth / 9 - badgeSize - 6;
         int badgeY = top - badgeSize - 6 - 1;
         g.setColor(0);
         g.fillRect(badgeX, badgeY, badgeSize + 6, badgeSize + 6);
         // badgeIndex must lie in 0 to 9 to index the palette. Values from 5 up use sprite 10.
         g.setColor(palette[this.badgeIndex]);
         g.fillRect(badgeX + 3, badgeY + 3, badgeSize, badgeSize);
         if (this.badgeIndex < 5) {
            this.sprites[9].draw(g, badgeX + 3, badgeY + 3, this.badgeIndex, 0);
         } else {
            this.sprites[10].draw(g, badgeX + 3, badgeY + 3, this.badgeIndex - 5, 0);
         }
      }

      if (this.itemCount > 0) {
         int entryY = top + boxHeight + 2;
         selectFont(1);
         g.setColor(255, 255, 255);

         for (int entry = 0; entry < this.itemCount; ++entry) {
            if (entry == this.selectedIndex) {
               setTextColor(1);
            } else {
               setTextColor(2);
            }

            // Entry rectangles are kept for hit testing. The arrays hold 16, so itemCount must not
            // exceed 16.
            this.itemLeft[entry] = BaseCanvas.screenWidth >> 2;
            this.itemTop[entry] = entryY - 1;
            this.itemRight[entry] = (BaseCanvas.screenWidth >> 2) + (BaseCanvas.screenWidth >> 1);
            this.itemBottom[entry] = entryY - 1 + this.rowHeight - 2;
            g.fillRoundRect(BaseCanvas.screenWidth >> 2, entryY - 1, BaseCanvas.screenWidth >> 1, this.rowHeight - 2, 5, 5);
            drawTextAligned(g, this.labels[entry], BaseCanvas.screenWidth >> 1, entryY - 2, 17, false);
            entryY += this.rowHeight + 5;
         }
      }

   }

   static int computeCellWeight(int cell) {
      // Groups cells into blocks of four 85-pixel tiles: weight = 1 + blockX + 3*blockY. Cell
      // (470, 476) gives 5/4 = 1 and 1, so the weight is 5.
      return 1 + (cellXs[cell] / 85 >> 2) + (cellYs[cell] / 85 >> 2) * 3;
   }

   private void drawInfoPanel(Graphics g, boolean animate, int x, int y) {
      setTextColor(0);
      Sprite frame = this.sprites[11];
      int leftWidth = frame.getFrameWidth(0);
      int middleWidth = frame.getFrameWidth(1);
      // How far the full panel would extend past the right screen edge. The title area shrinks by
      // that much.
      int overflow = x + (leftWidth + middleWidth + frame.getFrameWidth(2) + frame.getFrameWidth(3)) - BaseCanvas.screenWidth;
      if (overflow < 0) {
         overflow = 0;
      }

      this.titleWidth = middleWidth + frame.getFrameWidth(2) - overflow;
      int clipWidth = Math.min(frame.getFrameWidth(2) + BaseCanvas.screenWidth - (x + leftWidth + frame.getFrameWidth(3)), frame.getFrameWidth(1));
      if (this.hoverIndex != -1) {
         int reward = this.rivalTable[this.hoverIndex][0];
         this.infoName = getText(this.rivalTable[this.hoverIndex][1]);
         this.infoDetail = new StringBuffer().append(getText(199)).append(" ").append(requirementTable[reward][0]).toString();
      } else if (focusedCell != -1) {
         this.infoName = getText(cellTable[focusedCell][1]);
         this.infoDetail = getText(objectTable[cellTable[focusedCell][0]][6]);
      } else {
         this.infoName = null;
         this.infoDetail = null;
      }

      if (this.infoName != null) {
         // textScrollMax is how far the longer text exceeds the title width, which is the maximum
         // horizontal scroll.
         this.textScrollMax = Math.max(textWidth(2, this.infoName), textWidth(2, this.infoDetail)) - this.titleWidth;
         if (this.textScrollMax < 0) {
            this.textScrollMax = 0;
         }
      } else {
         this.textScrollMax = 0;
      }

      if (this.slideMode == 0) {
         if (focusedCell == -1 && this.hoverIndex == -1 || !animate) {
            frame.draw(g, x + leftWidth, y, 3, 0);
            this.infoName = null;
         } else {
            // Two copies of the middle tile, placed one middleWidth apart, give a seamless scroll.
            // A middleWidth of zero would throw.
            this.marqueeOffset += 27;
            g.setClip(x + leftWidth, 0, clipWidth, BaseCanvas.screenHeight);
            frame.draw(g, x + leftWidth - this.marqueeOffset % middleWidth, y, 1, 0);
            frame.draw(g, x + leftWidth - this.marqueeOffset % middleWidth + middleWidth, y, 1, 0);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            frame.draw(g, x + leftWidth + middleWidth, y, 2, 0);
            frame.draw(g, x + leftWidth + this.titleWidth, y, 3, 0);
            if (this.textScrollMax > 0) {
               // text is wider than the panel: shift it by the clamped scroll position
               int scroll = this.textScroll;
               // The scroll position is clamped to the range 0 to textScrollMax.
               if (this.textScroll > this.textScrollMax) {
                  scroll = this.textScrollMax;
               } else if (this.textScroll < 0) {
                  scroll = 0;
               }

               if (scroll >= 0) {
                  g.setClip(x + leftWidth + 2, 0, this.titleWidth - 2, BaseCanvas.screenHeight);
                  drawText(g, this.infoName, x + leftWidth + 2 - scroll, y + 55, 6);
                  selectFont(1);
                  setTextColor(0);
                  drawText(g, this.infoDetail, x + leftWidth - scroll, y + 64, 20);
                  selectFont(2);
                  g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               }
            } else {
               drawText(g, this.infoName, x + leftWidth + 2, y + 55, 6);
               selectFont(1);
               setTextColor(0);
               drawText(g, this.infoDetail, x + leftWidth, y + 64, 20);
               selectFont(2);
            }
         }
      } else {
         int slide;
         if (this.slideMode == 1) {
            slide = slideOutOffsets[this.slideStep];
         } else {
            slide = slideInOffsets[this.slideStep];
         }

         // During a slide, the middle tile is shifted left by the table value and is hidden once
         // it reaches middleWidth.
         if (slide < middleWidth) {
            g.setClip(x + leftWidth, 0, clipWidth - slide, BaseCanvas.screenHeight);
            this.sprites[11].draw(g, x + leftWidth - slide, y, 1, 0);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         }

         frame.draw(g, x + leftWidth - slide + this.titleWidth, y, 3, 0);
      }

      this.sprites[12].draw(g, x + 10, y + 15, 0);
      // The three arcs share a centre at (x+54, y+56) with radius 45. Each starts where the
      // previous one ends, beginning at 90 degrees.
      if (this.usedTimeArc != 0) {
         g.setColor(49, 57, 157);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90, this.usedTimeArc);
      }

      if (this.walkArc != 0) {
         g.setColor(85, 176, 242);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90 + this.usedTimeArc, this.walkArc);
      }

      if (this.actionArc != 0) {
         g.setColor(153, 237, 255);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90 + this.usedTimeArc + this.walkArc, this.actionArc);
      }

      // The frame is painted after the arcs so it covers their edges.
      frame.draw(g, x, y, 0, 0);
      int level;
      if (this.slideMode == 0 && focusedCell >= 0 && (level = cellTable[focusedCell][3] - 7) >= 0 && level < 5) {
         // Both rows hold the same offsets, so the parity of the level changes nothing. Level+1
         // markers are drawn as x,y pairs.
         int[] offsets = markerOffsets[level & 1];

         for (int step = 0; step <= level; ++step) {
            drawIcon(g, x + offsets[step << 1], y + offsets[(step << 1) + 1], 27, 0);
         }
      }

      drawText(g, this.player.getClockText(), x + 57, y + 115 - 2, 17);
   }

   final int drawHeader(Graphics g, int x, int y) {
      int height = this.sprites[15].getHeight();
      // Centres the header in the height above an 18-pixel band, with at least 5 at the top.
      // Height 320 and sprite 200 give 51.
      int top = y + (BaseCanvas.screenHeight - 18 - height >> 1);
      if (top < 5) {
         top = 5;
      }

      this.sprites[15].draw(g, x, top, 0);
      return top;
   }

    public final void drawSummary(Graphics graphics, int right) {
        int boxWidth = this.sprites[15].getWidth();
        int left = right - boxWidth - 5;
        int y = this.drawHeader(graphics, left, 0);
        selectFont(0);
        this.setTextColor(0);
        drawTextAligned(graphics, getText(468), left + (boxWidth >> 1), y + 65, 17, false);
        selectFont(2);
        this.setTextColor(0);
        y += 75;
        drawTextAligned(graphics, getText(298), left + 12, y, 20, false);
        int value = this.player.getExperience();
        if (this.experienceDelta != 0) {
            if (this.experienceDelta > 0) {
                this.setTextColor(5);
            } else {
                this.setTextColor(6);
            }
        }

        if (value == 1000 && (this.animLength == 0 || this.experienceDelta == 0)) {
            this.setTextColor(3);
        }

        // At animLength 0 the final value is shown. Each 60 steps of animLength remove one whole
        // delta. For example, experienceDelta = 30 and animLength = 20 show value - 10. Colour 5 marks
        // a rise, 6 a fall, and 3 an exact 1000 at rest.
        drawTextAligned(graphics, String.valueOf(value - this.experienceDelta * this.animLength / 60), left + boxWidth - 12, y, 24, false);
        y += 15;
        // The colour is reset after each row so a highlight never carries into the next label.
        this.setTextColor(0);
        drawTextAligned(graphics, getText(299), left + 12, y, 20, false);
        value = this.player.getReputation();
        if (this.reputationDelta != 0) {
            if (this.reputationDelta > 0) {
                this.setTextColor(5);
            } else {
                this.setTextColor(6);
            }
        }

        if (value == 1000 && (this.animLength == 0 || this.reputationDelta == 0)) {
            this.setTextColor(3);
        }

        drawTextAligned(graphics, String.valueOf(value - this.reputationDelta * this.animLength / 60), left + boxWidth - 12, y, 24, false);
        y += 15;
        this.setTextColor(0);
        drawTextAligned(graphics, getText(301), left + 12, y, 20, false);
        value = this.player.amountDue;
        if (this.amountDueDelta != 0) {
            // The third score only ever takes the falling colour when it changes.
            this.setTextColor(6);
        }

        drawTextAligned(graphics, this.formatNumber(value - this.amountDueDelta * this.animLength / 60, 1), left + boxWidth - 12, y, 24, false);
        y += 15;
        this.setTextColor(0);
        drawTextAligned(graphics, getText(320), left + (boxWidth >> 1), y, 17, false);
        y += 15;
        value = this.player.money;
        if (this.moneyDelta != 0) {
            if (this.moneyDelta > 0) {
                this.setTextColor(5);
            } else {
                this.setTextColor(6);
            }
        }

        drawTextAligned(graphics, this.formatNumber(value - this.moneyDelta * this.animLength / 60, 0), left + (boxWidth >> 1), y, 17, false);
    }

    private void drawList(Graphics graphics, boolean refresh) {
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int centerX = BaseCanvas.screenWidth >> 1;
        int labelX = this.listLeft + 10;
        int valueX = this.listLeft + this.listWidth - 3;
        if (this.sprites[3] != null && this.sprites[2] != null) {
            for (int tileY = 0; tileY < BaseCanvas.screenHeight; tileY += this.sprites[3].getHeight()) {
                // Anchor 20 (TOP|LEFT) and 24 (TOP|RIGHT) put the strips flush against the left
                // and right screen edges.
                this.sprites[3].draw(graphics, 0, tileY, 20);
                this.sprites[2].draw(graphics, BaseCanvas.screenWidth, tileY, 24);
            }
        }

        if (state == 100 && super.demoVersion) {
            selectFont(1);
            this.setTextColor(0);
            drawText(graphics, getText(91), centerX, 0, 17);
        }

        selectFont(2);
        this.setTextColor(0);
        if (this.title != null) {
            drawText(graphics, this.title, BaseCanvas.screenWidth >> 1, 5, 17);
        }

        int markerY = 0;
        int y = this.listTop;
        if (this.itemCount > 0) {
            if (this.scrollOffset > 0) {
                // Slot 0 of the hit arrays is the scroll-up arrow and slot 1 the scroll-down
                // arrow. Each arrow box is 48 by 48 around the screen centre.
                this.drawIcon(graphics, BaseCanvas.screenWidth >> 1, y, 11, 33);
                this.hitLeft[0] = (BaseCanvas.screenWidth >> 1) - 24;
                this.hitTop[0] = y - 48;
                this.hitRight[0] = (BaseCanvas.screenWidth >> 1) + 24;
                this.hitBottom[0] = y;
            }

            for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleRows && index < this.itemCount; index++) {
                int rowY = y;
                if (index == this.selectedIndex) {
                    markerY = rowY + this.rowGap + (this.rowHeight >> 1);
                    this.setTextColor(1);
                } else {
                    this.setTextColor(0);
                }

                if (this.valueTexts[index] == null) {
                    drawText(graphics, this.labels[index], centerX, rowY, 17);
                } else {
                    drawText(graphics, this.labels[index], labelX, rowY, 20);
                    drawText(graphics, this.valueTexts[index], valueX, rowY, 24);
                }

                y += this.rowHeight + this.rowGap;
            }

            if (this.visibleRows < this.itemCount) {
                // The selected row maps linearly onto a 276-pixel track, because areaY + 276 -
                // (276 - k) is just areaY + k. With 5 items and selectedIndex 2, k = 2 * 276 / 4 =
                // 138. This branch needs visibleRows of at least 1, so that itemCount - 1 is never
                // zero here.
                markerY = this.areaY + 276 - (276 - this.selectedIndex * 276 / (this.itemCount - 1)) + (this.rowHeight >> 1);
                if (this.scrollOffset + this.visibleRows < this.itemCount) {
                    this.drawIcon(graphics, BaseCanvas.screenWidth >> 1, y + 4, 10, 1);
                    this.hitLeft[1] = (BaseCanvas.screenWidth >> 1) - 24;
                    this.hitTop[1] = y + 4;
                    this.hitRight[1] = (BaseCanvas.screenWidth >> 1) + 24;
                    this.hitBottom[1] = y + 4 + 48;
                }

                // The list bounds and row pitch are kept in fields so that they outlast this draw
                // call.
                this.dragLeft = this.listLeft + 10;
                this.dragRight = this.listLeft + this.listWidth - 3;
                this.dragTop = this.areaY;
                this.dragBottom = this.areaY + this.listHeight;
                this.dragStep = this.rowHeight + this.rowGap;
            }
        } else if (!this.textLines.isEmpty()) {
            // Addition binds tighter than the shift, so this is (width + 8) / 2, centre shifted
            // right by 4. The recurring (width + 33) >> 1 likewise shifts the centre right by
            // about 16, e.g. 136 for a width of 240.
            int textX = BaseCanvas.screenWidth + 8 >> 1;
            if (this.textScrollable) {
                this.dragLeft = this.listLeft + 10;
                this.dragRight = this.listLeft + this.listWidth - 3;
                this.dragTop = this.areaY;
                this.dragBottom = this.areaY + this.listHeight;
                this.dragStep = this.textLineHeight + this.rowGap;
                // Here the scroll position, not a selection, is mapped onto the track. Both
                // textLines.size() and visibleRows feed the divisor, so textScrollable may only be set while
                // textLines outnumber visibleRows. If they are equal, the division throws
                // ArithmeticException.
                markerY = this.areaY + 276 - (276 - this.scrollOffset * 276 / (this.textLines.size() - this.visibleRows)) + (this.textLineHeight >> 1);
            } else {
                // With nothing to scroll, the marker sits at mid-track, 138 of 276.
                markerY = this.areaY + 276 - 138;
            }

            selectFont(0);
            this.setTextColor(0);
            if (this.scrollOffset > 0) {
                this.drawIcon(graphics, BaseCanvas.screenWidth >> 1, y, 11, 33);
            }

            for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleRows && index < this.textLines.size(); index++) {
                drawText(graphics, (String) this.textLines.elementAt(index), textX, y, 17);
                y += this.textLineHeight + this.rowGap;
            }

            if (this.scrollOffset + this.visibleRows < this.textLines.size()) {
                this.drawIcon(graphics, BaseCanvas.screenWidth >> 1, y, 10, 1);
            }
        }

        // marker position mapped to a 0..15 level with a little random jitter
        int level = (this.areaY + 276 - markerY) * 15 / 276 + (randomRange(0, 4) + randomRange(0, 4) - 5);
        // Each randomRange(0, 4) gives 0..3, so the jitter is -5..+1. A marker at mid-track gives
        // 138 * 15 / 276 = 7, so the level is 2..8. Only the lower bound is clamped.
        if (level < 0) {
            level = 0;
        }

        int clipY = this.areaY + 276 - level * 276 / 15;
        graphics.setClip(0, clipY, BaseCanvas.screenWidth, BaseCanvas.screenHeight - clipY);
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    static int randomRange(int min, int max) {
        // This returns a value in [min, max), with max never reached. For example, randomRange(0,
        // 4) takes (4 * r) >> 10 with r in 0..1023, which gives 0..3. (max - min) * 1023 must fit
        // in an int.
        return min + ((max - min) * (rng.nextInt() & 1023) >> 10);
    }

    private void drawStats(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getText(70);
        selectFont(2);
        this.setTextColor(0);
        drawText(g, s, BaseCanvas.screenWidth + 33 >> 1, 4, 17);
        selectFont(1);
        this.setTextColor(0);
        s = new StringBuffer().append(getText(303)).append(this.player.day).toString();
        drawText(g, s, BaseCanvas.screenWidth + 33 >> 1, 44, 17);
        // This picks one of seven strings, 328 to 334, cycling with the day.
        s = getText(328 + this.player.day % 7);
        drawText(g, s, BaseCanvas.screenWidth + 33 >> 1, 60, 17);
        if (this.player.getTeamIndex() > 0) {
            this.drawIcon(g, 60, 99, 4, 3);
            this.drawIcon(g, 60, 99, 1, 3);
            s = getText(cellTable[this.player.getTeamIndex()][1]);
            drawText(g, s, 120, 92, 20);
            this.drawIcon(g, 60, 131, 4, 3);
            s = new StringBuffer().append(this.player.rank).append(getText(304)).toString();
            drawText(g, s, 120, 124, 20);
            this.drawIcon(g, 60, 163, 8, 3);
            s = new StringBuffer().append(10).append(getText(305)).toString();
            drawText(g, s, 120, 156, 20);
        } else {
            // With no team, the item lines are listed in 15-pixel steps instead.
            int count = this.textLines.size();
            int row = 92;

            for (int i = 0; i < count; i++) {
                drawText(g, (String) this.textLines.elementAt(i), BaseCanvas.screenWidth + 33 >> 1, row, 17);
                row += 15;
            }
        }
    }

    private void drawGallery(Graphics g) {
        this.drawBackground(g, 0, 0);
        int pos = 44;
        String title = getText(36);
        int minSlot = 0;
        int max = 9;
        if (state != 527) {
            max = 21;
            minSlot = 10;
            title = getText(492);
        }

        // selectedPicture is clamped before it indexes pictureUnlocked. State 527 allows slots 0..9 and
        // every other state allows slots 10..21.
        if (this.player.selectedPicture < minSlot) {
            this.player.selectedPicture = minSlot;
        }

        if (this.player.selectedPicture > max) {
            this.player.selectedPicture = max;
        }

        selectFont(2);
        this.setTextColor(0);
        drawText(g, title, BaseCanvas.screenWidth + 33 >> 1, 4, 17);
        selectFont(1);
        this.setTextColor(0);
        String info;
        // Slots 0..9 are shown as 1..10, and slots 10..21 as 1..12 under a different label.
        if (this.player.selectedPicture <= 9) {
            info = new StringBuffer().append(getText(318)).append(this.player.selectedPicture + 1).toString();
        } else {
            info = new StringBuffer().append(getText(319)).append(this.player.selectedPicture - 9).toString();
        }

        drawText(g, info, BaseCanvas.screenWidth + 33 >> 1, 44, 17);
        pos += 32;
        if (this.player.pictureUnlocked[this.player.selectedPicture] == 1) {
            if (this.player.selectedPicture <= 9) {
                int[] avatars = new int[]{1, 5, 3, 9, 2, 4, 6, 7, 8, 10};
                int id = avatars[this.player.selectedPicture];
                pos += 48;
                pos += 48;
                if (this.popup != null) {
                    this.popup.draw(g, BaseCanvas.screenWidth + 33 >> 1, 172, id, 0);
                    // The list starts below the popup frame, in whole 16-pixel rows and never
                    // fewer than 3. A frame 80 high gives 172 + 4 * 16 = 236.
                    pos = 172 + (Math.max(3, this.popup.getFrameHeight(id) / 16 - 1) << 4);
                    if (BaseCanvas.screenHeight < 128) {
                        pos -= 32;
                    }
                }
            } else {
                pos += 16;
                this.drawIcon(g, BaseCanvas.screenWidth >> 1, 92, 16, 0);
                if (BaseCanvas.screenHeight < 128) {
                    pos += 32;
                } else {
                    pos += 64;
                }
            }
        } else {
            pos += 16;
            info = getText(308);
            drawText(g, info, BaseCanvas.screenWidth + 33 >> 1, 92, 17);
            pos += 64;
        }

        int btnY = 95;
        if (BaseCanvas.screenHeight < 128) {
            btnY -= 32;
        }

        // Slot 2 is the next arrow and slot 3 the previous arrow. Each is drawn only when a
        // further slot exists in that direction.
        if (this.player.selectedPicture < max) {
            this.drawIcon(g, BaseCanvas.screenWidth - 33, btnY, 12, 0);
            this.hitLeft[2] = BaseCanvas.screenWidth - 33;
            this.hitRight[2] = BaseCanvas.screenWidth - 33 + this.arrowWidth;
            this.hitTop[2] = btnY;
            this.hitBottom[2] = btnY + 48;
        }

        if (this.player.selectedPicture > minSlot) {
            this.drawIcon(g, 33, btnY, 9, 0);
            this.hitLeft[3] = 33;
            this.hitRight[3] = 33 + this.arrowWidth;
            this.hitTop[3] = btnY;
            this.hitBottom[3] = btnY + 48;
        }
        if (this.textLines.size() > 0 && this.player.pictureUnlocked[this.player.selectedPicture] == 1) {
            // Rows are 16 pixels each and fill what is left below pos. If pos is past the bottom
            // edge, no row is drawn.
            this.visibleRows = (BaseCanvas.screenHeight - pos) / 16;
            this.hitLeft[0] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
            this.hitRight[0] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
            this.hitTop[0] = pos - 5 - this.arrowHeight;
            this.hitBottom[0] = pos - 5;
            if (this.scrollOffset != 0) {
                this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, pos - 5, 11, 33);
            }

            for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.textLines.size(); i++) {
                drawText(g, (String) this.textLines.elementAt(i), BaseCanvas.screenWidth + 33 >> 1, pos, 17);
                pos += 16;
            }

            this.hitLeft[1] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
            this.hitRight[1] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
            this.hitTop[1] = pos + 5;
            this.hitBottom[1] = pos + 5 + this.arrowHeight;
            if (this.scrollOffset + this.visibleRows < this.textLines.size()) {
                this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, pos + 5, 10, 1);
            }
        }
    }

    private void drawTeams(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getText(72);
        selectFont(2);
        this.setTextColor(0);
        drawText(g, s, BaseCanvas.screenWidth + 33 >> 1, 4, 17);
        selectFont(1);
        this.setTextColor(0);
        if (!this.textLines.isEmpty()) {
            int pos = 60;
            this.hitLeft[0] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
            this.hitRight[0] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
            this.hitTop[0] = 55 - this.arrowHeight;
            this.hitBottom[0] = 55;
            if (this.scrollOffset != 0) {
                this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, 55, 11, 33);
            }

            for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.textLines.size(); i++) {
                drawText(g, (String) this.textLines.elementAt(i), BaseCanvas.screenWidth + 33 >> 1, pos, 17);
                pos += 16;
            }

            this.hitLeft[1] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
            this.hitRight[1] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
            this.hitTop[1] = pos + 5;
            this.hitBottom[1] = pos + 5 + this.arrowHeight;
            if (this.scrollOffset + this.visibleRows < this.textLines.size()) {
                this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, pos + 5, 10, 1);
            }
        }
    }

    private void drawRanking(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getText(74);
        selectFont(2);
        this.setTextColor(0);
        drawText(g, s, BaseCanvas.screenWidth + 33 >> 1, 4, 17);
        selectFont(1);
        this.setTextColor(0);
        int pos = 60;

        // formerPlaces, names and scoreTexts are read up to scrollOffset + visibleRows - 1 with no bound
        // check. The down arrow below assumes 10 entries, so that sum must stay within 10.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; i++) {
            // A 0 former place is unset. A former place equal to i + 1 gets frame 17, one at most i gets
            // frame 18, and anything higher gets frame 19.
            if (this.player.formerPlaces[i] == 0) {
                this.drawIcon(g, 9, pos - 3, 1, 0);
            } else if (this.player.formerPlaces[i] == i + 1) {
                this.drawIcon(g, 9, pos - 3, 17, 0);
            } else if (this.player.formerPlaces[i] <= i) {
                this.drawIcon(g, 9, pos - 3, 18, 0);
            } else {
                this.drawIcon(g, 9, pos - 3, 19, 0);
            }

            s = new StringBuffer().append(i + 1).append(".").toString();
            selectFont(2);
            drawText(g, s, 31, pos - 3, 24);
            selectFont(1);
            drawText(g, this.player.names[i], 30, pos, 20);
            pos += 16;
            // Notes over 20 characters sit 2 pixels from the right edge instead of 5.
            if (this.player.scoreTexts[i].length() > 20) {
                drawText(g, this.player.scoreTexts[i], BaseCanvas.screenWidth - 2, pos, 24);
            } else {
                drawText(g, this.player.scoreTexts[i], BaseCanvas.screenWidth - 5, pos, 24);
            }

            // Each entry takes three 16-pixel rows.
            pos += 16;
            pos += 16;
        }

        this.hitLeft[0] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
        this.hitRight[0] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
        this.hitTop[0] = 60 - this.arrowHeight;
        this.hitBottom[0] = 60;
        this.hitLeft[1] = BaseCanvas.screenWidth + 33 - this.arrowWidth >> 1;
        this.hitRight[1] = BaseCanvas.screenWidth + 33 + this.arrowWidth >> 1;
        this.hitTop[1] = pos;
        this.hitBottom[1] = pos + this.arrowHeight;
        if (this.scrollOffset != 0) {
            this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, 60, 11, 33);
        }

        if (this.scrollOffset < 10 - this.visibleRows) {
            // This puts the arrow 12 pixels above the point after the last entry.
            pos -= 16;
            pos += 4;
            this.drawIcon(g, BaseCanvas.screenWidth + 33 >> 1, pos, 10, 1);
        }
    }

    private void drawNotebook(Graphics graphics) {
        int score = this.player.getExperience();

        // Column 0 is recomputed on every call, so a layer stays visible only while the conditions
        // below hold. Columns 1 and 2 are x and y offsets added to every part of the layer.
        // notebookLayerFlags must have at least as many rows as notebookLayers has layers.
        for (int i = 0; i < this.notebookLayerFlags.length; ++i) {
            this.notebookLayerFlags[i][0] = 0;
        }

        this.notebookLayerFlags[0][0] = 1;
        // Layer 1 is shown only from a first score of 900 up.
        if (score >= 300 && score >= 600 && score >= 900) {
            this.notebookLayerFlags[1][0] = 1;
        }

        // A touched area i shows layer i + 4. Touching area 1 while layer 1 is hidden shows layer
        // 12 instead. Area 7 would map to layer 11, which is switched off just below.
        if (this.notebookHotspot > -1) {
            if (this.notebookHotspot != 1 || this.notebookLayerFlags[1][0] == 1) {
                this.notebookLayerFlags[this.notebookHotspot + 4][0] = 1;
            }

            if (this.notebookHotspot == 1 && this.notebookLayerFlags[1][0] != 1) {
                this.notebookLayerFlags[12][0] = 1;
            }
        }

        this.notebookLayerFlags[11][0] = 0;
        // the stage coordinates are scaled to the screen only once
        if (!this.notebookLayersScaled) {
            // The scaled values overwrite the originals in notebookLayers, so scaling them again would
            // scale twice. The notebookLayersScaled flag keeps this to the first call.
            for (int i = 0; i < this.notebookLayers.length; ++i) {
                for (int j = 0; j < this.notebookLayers[i].length; ++j) {
                    this.notebookLayers[i][j][3] = ImageLoader.scale(this.notebookLayers[i][j][3]);
                    this.notebookLayers[i][j][4] = ImageLoader.scale(this.notebookLayers[i][j][4]);
                }
            }

            this.notebookLayersScaled = true;
        }

        Sprite[] spriteList = this.sprites;
        int[][][] layers = this.notebookLayers;
        int[][] flags = this.notebookLayerFlags;

        for (int i = 0; i < layers.length; i++) {
            if (flags[i][0] > 0) {
                int[][] layer = layers[i];

                for (int j = 0; j < layer.length; ++j) {
                    int spriteIndex;
                    if ((spriteIndex = layer[j][0]) >= 0) {
                        Sprite sprite = spriteList[spriteIndex];
                        int x = layer[j][3] + flags[i][1];
                        int y = layer[j][4] + flags[i][2];
                        // A frame is drawn only if some part of it can land on screen. Its
                        // top-left corner must lie between minus the frame size and the screen
                        // size.
                        if (sprite != null && x <= BaseCanvas.screenWidth && y <= BaseCanvas.screenHeight) {
                            int frame = layer[j][1];
                            if (x >= -sprite.getFrameWidth(frame) && y >= -sprite.getFrameHeight(frame)) {
                                sprite.draw(graphics, x, y, frame, layer[j][2]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updatePointer() {
        // In touch mode the pointer position replaces the key-driven one.
        if (Config.hasPointer && super.pointerX != -1 && pointerY != -1) {
            this.cursorX = super.pointerX;
            this.cursorY = pointerY;
        }

        int fireKeyMask = 135200;
        int softKeyMask = 1310720;
        int maxX = BaseCanvas.screenWidth;
        // The pointer may not go below the top of sprites[20], which occupies the bottom of the
        // screen.
        int maxY = BaseCanvas.screenHeight - this.sprites[20].getHeight();
        // direction keys move the pointer in steps of 8, kept inside the screen
        if ((super.keysDown & 0x10010) != 0) {
            this.cursorX -= 8;
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
        }

        if ((super.keysDown & 0x4040) != 0) {
            this.cursorX += 8;
            if (this.cursorX > maxX) {
                this.cursorX = maxX;
            }
        }

        if ((super.keysDown & 0x2004) != 0) {
            this.cursorY -= 8;
            if (this.cursorY < 0) {
                this.cursorY = 0;
            }
        }

        if ((super.keysDown & 0x8100) != 0) {
            this.cursorY += 8;
            if (this.cursorY > maxY) {
                this.cursorY = maxY;
            }
        }

        this.notebookHotspot = -1;
        // The first box containing the pointer wins. Both edges are scaled separately, the same
        // way the stage coordinates are. notebookHotspot stays -1 when no box matches.
        for (int i = 0; i < this.notebookHotspots.length; i++) {
            if (this.cursorX >= ImageLoader.scale(this.notebookHotspots[i][0])
                    && this.cursorY >= ImageLoader.scale(this.notebookHotspots[i][1])
                    && this.cursorX < ImageLoader.scale(this.notebookHotspots[i][0] + this.notebookHotspots[i][2])
                    && this.cursorY < ImageLoader.scale(this.notebookHotspots[i][1] + this.notebookHotspots[i][3])) {
                this.notebookHotspot = i;
                break;
            }
        }

        this.restoreSelection(this.notebookHotspot);
        if ((super.keysPressed & softKeyMask) != 0) {
            this.setLeftSoftKey(0);
            // Values from 1000 up are treated as states to run. Smaller values are screens to
            // switch to, with panel 1 set first.
            if (this.backTarget >= 1000) {
                this.runState(this.backTarget);
            } else {
                this.setLeftSoftKey(1);
                this.switchScreen(this.backTarget);
            }
        }

        if ((super.keysPressed & fireKeyMask) != 0 && this.notebookHotspot > -1
                || Config.hasPointer && this.pointerIn(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight) && this.notebookHotspot > -1) {
            // keysPressed is overwritten before handleInput, so the same press is not handled again
            // as the original key.
            super.keysPressed = 4128;
            this.handleInput();
        }
    }


    // draws a frame shifted by its anchor offsets from the sprite's frame table

    private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int frame, int flags) {
        int[] offsets = Sprite.frameTable[sprite.frameSet];
        int index;
        if ((index = frame << 1) >= offsets.length) {
            index = 0;
        }

        sprite.draw(graphics, x - offsets[index++], y - offsets[index], frame, flags);
    }

   public final void drawIcon(Graphics g, int x, int y, int frame, int flags) {
      drawSprite(g, sprites[4], x, y, frame, flags);
   }

   final void drawPointer(Graphics g, int x, int y, boolean raised) {
      // The pointer sits half a frame lower; the second icon is 7 px left and lifted 8 px when
      // raised.
      y += (sprites[4].getFrameHeight(20) >> 1);
      drawIcon(g, x, y, 20, 1);
      drawIcon(g, x - 7, y - (raised ? 8 : 0), 21, 2);
   }

   private void drawPicker(Graphics g) {
      drawBackground(g, 0, 0);
      String str = BaseCanvas.getText(73);

      // With a pick limit set, the title shows the limit instead of the default text.
      if (pickLimit > 0) {
         str = new StringBuffer().append(BaseCanvas.getText(434)).append(pickLimit).toString();
      }

      selectFont(2);
      setTextColor(0);
      int y;
      if (BaseCanvas.screenHeight >= 128) {
         drawText(g, str, (BaseCanvas.screenWidth + 33) >> 1, 4, Graphics.TOP | Graphics.HCENTER);
         y = 44;
      } else {
         y = 22;
      }

      selectFont(1);
      setTextColor(2);

      int entryHeight = 0;
      int selectionTop = -1;
      int selectionBottom = -1;
      boolean rowDrawn = false;
      boolean dimmed = false;
      int i, k;
      // (screenWidth + 33) / 2 is the centre of the area right of a 33 px margin; centred text and
      // hit areas all use it.
      final int rightX = BaseCanvas.screenWidth - 15;
      final int maxWidth = rightX - 48 - (sprites[13].getWidth() / 3);

      // hit area of the up arrow
      hitLeft[0] = (BaseCanvas.screenWidth + 33 - arrowWidth) >> 1;
      hitRight[0] = (BaseCanvas.screenWidth + 33 + arrowWidth) >> 1;
      hitTop[0] = y - arrowHeight;
      hitBottom[0] = y;

      if (pickCursor > firstPickable) {
         drawIcon(g, (BaseCanvas.screenWidth + 33) >> 1, y, 11, 33);
      }

      // The list starts one line above the cursor on short screens and two lines above otherwise.
      if (BaseCanvas.screenHeight < 128) {
         this.pickFirstLine = Math.max(pickCursor - 1, 0);
      } else {
         this.pickFirstLine = Math.max(pickCursor - 2, 0);
      }

      // display each menu line in the menu
      for (int line = this.pickFirstLine; line < 5; line++) {
         itemTop[line] = y;
         int[] row;
         if ((row = player.slots[line])[0] == 0) {
            if (line < 5) {
               // no item here, just needs spacing
               drawText(g, BaseCanvas.getText(308), (BaseCanvas.screenWidth + 33) >> 1, y, Graphics.TOP | Graphics.HCENTER);
               entryHeight += 16;
            }
            itemLeft[line] = (BaseCanvas.screenWidth + 33 - textWidth(1, BaseCanvas.getText(308))) >> 1;
            itemRight[line] = (BaseCanvas.screenWidth + 33 + textWidth(1, BaseCanvas.getText(308))) >> 1;

         } else {

            if (this.pickColumn == 0 && row[1] == 0) {
               dimmed = true;
               setTextColor(3);
            }

            // we have a line with an item drawn in it
            drawText(g, fonts[1].truncate(GameData.itemName(line), maxWidth, ".."), (BaseCanvas.screenWidth + 33) >> 1, y, Graphics.TOP | Graphics.HCENTER);
            itemLeft[line] = (BaseCanvas.screenWidth + 33 - textWidth(1, GameData.itemName(line))) >> 1;
            itemRight[line] = (BaseCanvas.screenWidth + 33 + textWidth(1, GameData.itemName(line))) >> 1;

            if (dimmed) {
               dimmed = false;
               setTextColor(2);
            }

            entryHeight += 16;

            // Stop the list after this name when the rows under it would pass 290 px.
            if (y + 16 + 27 > 290 && (row[1] > 0 || row[6] > 0)) break;

            // display stars under it
            if (row[1] > 0) {
               // row[1] of five stars are filled, 27 px apart.
               for (i = 0; i < 5; ++i) {
                  drawIcon(g, 65 + i * 27, y + 16, (i < row[1]) ? 1 : 0, 0);
               }

               rowDrawn = true;
            }
            // paint the modifiers for the selected line
            if (line == pickCursor) {
               if (rowDrawn) {
                  rowDrawn = false;
                  entryHeight += 27;
               }

               // Upgrade levels above 0, 1, 2 and 3 each add one icon with row[7]..row[10] pips
               // spaced 4 px, two icons per 27 px row.
               if (row[1] > 0) {
                  if (player.upgradeLevel() > 0) {
                     rowDrawn = true;
                     drawIcon(g, 65, y + entryHeight, 23, 0);
                     for (i = 0; i < row[7]; ++i) {
                        drawIcon(g, 89 + (i << 2), y + entryHeight + 6, 2, 0);
                     }
                  }
                  if (player.upgradeLevel() > 1) {
                     drawIcon(g, 140, y + entryHeight, 24, 0);
                     for (i = 0; i < row[8]; ++i) {
                        drawIcon(g, 166 + (i << 2), y + entryHeight + 6, 2, 0);
                     }
                  }
               }

               if (rowDrawn) {
                  rowDrawn = false;
                  entryHeight += 27;
               }

               if (row[1] > 0) {

                  if (player.upgradeLevel() > 2) {
                     rowDrawn = true;
                     drawIcon(g, 65, y + entryHeight, 25, 0);
                     for (i = 0; i < row[9]; ++i) {
                        drawIcon(g, 89 + (i << 2), y + entryHeight + 6, 2, 0);
                     }
                  }
                  if (player.upgradeLevel() > 3) {
                     drawIcon(g, 140, y + entryHeight, 26, 0);
                     for (i = 0; i < row[10]; ++i) {
                        drawIcon(g, 166 + (i << 2), y + entryHeight + 6, 2, 0);
                     }
                  }
               }
            }

            if (rowDrawn) {
               rowDrawn = false;
               entryHeight += 27;
            }

            // mark lines that have been picked
            for (k = 0; k < pickCount; ++k) {
               if (pickedSlots[k] == line) {
                  // frameTick / 3 changes the marker frame once every three frames; a picked line
                  // is marked at both edges.
                  sprites[8].draw(g, 48, y + entryHeight - 5, frameTick / 3, 33);
                  sprites[8].draw(g, BaseCanvas.screenWidth - 15, y + entryHeight - 5, frameTick / 3, 40);
               }
            }

         }
         if (line == pickCursor) {
            // bounds of the selection rectangle
            selectionTop = y - 1;
            selectionBottom = y + entryHeight;
            // A line holding only its name gets its selection frame extended 5 px lower.
            if (entryHeight == 16) selectionBottom += 5;
         }

         // round the line height up to a multiple of 16
         y += (entryHeight + 16 - 1) / 16 << 4;

         entryHeight = 0;
         itemBottom[line] = y - 1;

         // The last line may always draw. Earlier lines stop the list once the next would pass 290
         // px, or 80 px on short screens.
         if (line != 4 && (y + 16 > 290 || (BaseCanvas.screenHeight < 128 && y > 80))) break;
      }

      if (selectionTop != -1) {
         int xOffset = (blinkPhase >> 1) + 48 - (blinkPhase >> 1);
         sprites[13].draw(g, xOffset, selectionTop, 0, 0);
         sprites[13].draw(g, rightX, selectionBottom, 1, 0);
      }

      // draw the down arrow, if needed
      if (lastPickable > pickCursor) {
         if (entryHeight > 0) y += (entryHeight + 16 - 1) / 16 << 4;
         drawIcon(g, (BaseCanvas.screenWidth + 33) >> 1, y, 10, 1);
      }

      // hit area of the down arrow
      hitLeft[1] = (BaseCanvas.screenWidth + 33 - arrowWidth) >> 1;
      hitRight[1] = (BaseCanvas.screenWidth + 33 + arrowWidth) >> 1;
      hitTop[1] = y + 2;
      hitBottom[1] = y + 2 + arrowHeight;

   }

   private void updatePicker() {
      ++blinkPhase;
      int toggleKeys = 135200;
      int confirmKeys = 1310720;

      // blinkPhase cycles through 0..6.
      if (blinkPhase > 6) {
         blinkPhase = 0;
      }

      // Reaching the pick limit only sets picksComplete. The resulting state or screen switch happens
      // here on the next tick, using returnState.
      if (picksComplete) {
         picksComplete = false;

         if (returnState >= 1000) {
            runState(returnState);
         } else {
            switchScreen(returnState);
         }
      }

      // Confirm keys take precedence over toggle and cursor keys in the same tick.
      if ((super.keysPressed & confirmKeys) != 0) {
         if (backTarget >= 1000) {
            runState(backTarget);
            return;
         }
         switchScreen(backTarget);
         return;
      }

      if ((super.keysPressed & toggleKeys) != 0) {
         if (pickLimit == 0) return;

         // Toggling a picked line removes it and shifts later picks down, keeping
         // pickedSlots[0..pickCount) in pick order. Only lines with a positive value in the current
         // column react.
         if (player.slots[pickCursor][pickColumn] > 0) {
            // picking an already picked line removes it
            for (int i = 0; i < pickCount; ++i) {
               if (pickedSlots[i] == pickCursor) {
                  System.arraycopy(pickedSlots, i + 1, pickedSlots, i, pickCount - i - 1);
                  --pickCount;
                  return;
               }
            }

            // Reaching the pick limit (pickLimit) ends picking.
            pickedSlots[pickCount] = pickCursor;

            if (++pickCount >= pickLimit) {
               picksComplete = true;
               return;
            }
         }

      } else {
         if ((super.keysPressed & 0x2004) != 0) {
            moveCursor(-1);
            return;
         }
         if ((super.keysPressed & 0x8100) != 0) {
            moveCursor(1);
         }
      }
   }

   private void drawBackground(Graphics g, int x, int y) {
    Sprite spr = sprites[18];

    for (int tileY = 0; tileY < BaseCanvas.screenHeight; tileY += spr.getHeight()) {
     for (int tileX = 0; tileX < BaseCanvas.screenWidth; tileX += spr.getWidth()) {
      spr.draw(g, tileX, tileY, 0);
     }
    }
   }

   private boolean moveCursor(int step) {
      int menuCursor = pickCursor;

      // Steps through lines 0..4 with wraparound, skipping lines whose value in the current column
      // is below the pick limit (pickLimit). Arriving back at the starting line returns false: no
      // other line qualifies.
      do {
         if ((menuCursor += step) < 0) {
            menuCursor = 4;
         }

         if (menuCursor >= 5) {
            menuCursor = 0;

            // With no current selection, wrapping past the last line just selects line 0.
            if (pickCursor == -1) {
               pickCursor = 0;
               return false;
            }
         }

         if (menuCursor == pickCursor) {
            return false;
         }

      } while ((player.slots[menuCursor][this.pickColumn] < pickLimit) || (pickLimit == 0 && menuCursor >= 5 && (player.slots[menuCursor][this.pickColumn]) == 0));

      boolean movedDown = menuCursor > pickCursor;
      pickCursor = menuCursor;

      if (movedDown) {
         int listBottom;

         // scroll down until the selected line fits on the screen
         do {
            // Height from pickFirstLine down to the cursor, starting at the 44 px list top. Each item
            // is 16 px plus 27 per extra row, rounded up to 16 (16 + 27 + 27 = 70 becomes 80). The
            // first visible line advances until this fits in 290 px.
            listBottom = 44;

            for (int i = this.pickFirstLine; i <= pickCursor; ++i) {
               int[] row = player.slots[i];
               int entryHeight = 16;

               if (row[0] > 0) {
                  if (row[1] > 0 || row[6] > 0) entryHeight += 27;
                  if (row[2] > 0 || row[3] > 0) entryHeight += 27;
                  listBottom += (entryHeight + 16 - 1) / 16 << 4;
               }
                  else if (i < 5)
               {
                  listBottom += 16;
               }
            }

            if (listBottom > 290) ++(this.pickFirstLine);

         } while (listBottom > 290);
      }

      if (pickCursor < this.pickFirstLine) {
         this.pickFirstLine = pickCursor;
      }

      return true;
   }

   private void commitTicks() {
      updateFocus();

      // Right after the focus moves to a new place nothing is committed; pending minutes and
      // deltas stay accumulated for the next call.
      if (placeChanged) {
         return;
      }

      usedTimeArc += walkArc + actionArc;
      actionArc = 0;
      player.advanceTime(actionMinutes + walkMinutes);
      actionMinutes = 0;
      walkArc = 0;
      walkMinutes = 0;
   }

   private boolean checkTimeWindow() {
      int type = cellTable[focusedCell][0];
      int startTime = objectTable[type][3];
      int finishTime = objectTable[type][4];

      // Whole hours including pending travel: hours 9, minutes 50 and 20 travel minutes give 9 +
      // 70 / 60 = 10.
      int realHour = (player.minute + walkMinutes) / 60 + player.hour;

      // A finish time of 24 means no closing hour, so the window always contains the current hour
      // once the start is reached.
      if (finishTime == 24) {
         finishTime = realHour + 1;
      }

      // Outside the window, currentState is saved in returnState before state 1075 runs; true tells
      // the caller this happened.
      if (!(realHour >= startTime && realHour < finishTime)) {
         returnState = currentState;
         runState(1075);
         return true;
      }

      return false;
   }

   static int toAngle(int time) {
      // 960 time units make a full turn: 240 gives -90 degrees.
      return -((time * 360 / 960));
   }

   public static void mapNew(int mode) {
      mapType = mode;
      mapTop = 0;
      mapRight = 1359;

      switch (mapType) {
         case 1:
         case 0:
            mapTop = 680;
            mapRight = 680;
            break;
         case 2:
            mapTop = 0;
            mapRight = 680;
            break;
      }

      System.out.println("map up limit: " + mapTop);
      System.out.println("map right limit: " + mapRight);
      // The 86 px reduction applies to every type; types other than 0, 1 and 2 keep 0 and 1359 up
      // to here.
      mapTop -= (86);
   }


   /**
    * On map type 3, x above 679 raises the top limit to 680.
    */

   private static int upLimitAt(int x) {
      if (mapType == 3 && x > 679) {
         return 680;
      }

      return mapTop;
   }


   /**
    * On map type 3, y below 679 caps the right limit at 680.
    */

   private static int rightLimitAt(int y) {
      if (mapType == 3 && y < 679) {
         return 680;
      }

      return mapRight;
   }

   private void renderTiles(int dx, int dy) {
      // The first call creates the buffer and forces a full redraw. When both dx and dy are
      // non-zero, a pass with dy cleared runs first, then the loop continues with dx cleared. With
      // no change at all the buffer is left as is.
      while (true) {
         if (backBuffer == null) {
            // One tile more than the screen needs: a 176 px wide screen gives ceil(176 / 170) + 1
            // = 3 tiles, a 510 px buffer.
            this.bufferTileCols = ((BaseCanvas.screenWidth + (152 + 18) - 1) / (152 + 18)) + 1;
            this.bufferTileRows = ((BaseCanvas.screenHeight + (152 + 18) - 1) / (152 + 18)) + 1;
            backBuffer = Image.createImage(bufferTileCols * (152 + 18), bufferTileRows * (152 + 18));

            dx = bufferTileCols + 1;
            dy = 0;
         }

         if (dx == 0 || dy == 0) {
            break;
         }
         renderTiles(dx, 0);
         dx = 0;
      }

      if (dx == 0 && dy == 0) {
         return;
      }

      Graphics g = backBuffer.getGraphics();

      // size of the buffer, in tiles
      int bufferCols = bufferTileCols;
      int bufferRows = bufferTileRows;

      Sprite.beginBuffer(bufferTileCols * (152 + 18), bufferTileRows * (152 + 18));

      boolean obscured = player.hidden || player.fogged || player.dark;

      // When the player is hidden, fogged or dark the terrain is filled black, and unvisited
      // places other than types 0, 3 and 14 get a marker icon further down.
      if (obscured) {
        g.setColor(0);
        g.fillRect(0, 0, (bufferCols * (152 + 18)), (bufferRows * (152 + 18)));
      } else {
        int col;
        short[] maskRow = null;
        for (int row = tileRow, j = 0; j < bufferRows; ++j) {
         col = tileCol;

         boolean rowInMask = (row >= 0 && row < 8);
         if (rowInMask) {
            maskRow = shapeMask[row];
         }

         for (int k = 0; k < bufferCols; ++k, ++col) {

            // Only an 8 by 8 grid has mask tiles. The sprite index works out to 5 plus the mask
            // value, and everything outside the grid uses sprite 5.
            if (rowInMask && col >= 0 && col < 8) {
               sprites[126 + maskRow[col] - 121].draw(g, k * (152 + 18), j * (152 + 18), 0);
            } else {
               // empty space
               (sprites[5]).draw(g, k * (152 + 18), j * (152 + 18), 0);
            }
         }
         ++row;
        }
      }

      // Buffer bounds in map pixels. drawOrder must be sorted by y ascending, because the loop
      // below stops at the first place lying below the buffer.
      int bufferTop = tileRow * (152 + 18);
      int bufferBottom = (tileRow + bufferRows) * (152 + 18);
      int bufferLeft = tileCol * (152 + 18);
      int bufferRight = (tileCol + bufferCols) * (152 + 18);

      // draw the places, sorted from top to bottom
      for (int k = 0; k < drawOrder.length; k++) {
        int id = drawOrder[k];
        int y = cellMapY(id);
        int type = cellTable[id][0];

        if (bufferTop < y + objectTable[type][1]) {
          int x = cellMapX(id);

          if (bufferRight > x && bufferBottom > y && bufferLeft < x + objectTable[type][0]) {
            int frameCount = sprites[7].getFrameCount();
            int frame = type;
            int[] offset = new int[2];

            // frame offset, stored either as packed 12-bit pairs or as plain pairs
            if (Sprite.offsetTable[128] != null) {
              int length;
              boolean packed;
              // Offsets in table 128 come in two layouts: three bytes per frame (low x, low y,
              // then one byte holding both high nibbles) or two values per frame. A table of
              // exactly 3 or 2 entries holds one offset shared by every frame. Any other length
              // counts as packed only when it has three bytes for each frame.
              if ((length = Sprite.offsetTable[128].length) != 3 && length != 2) {
                packed = length / 3 == frameCount;
              } else {
                packed = length == 3;
              }

              if (packed) {
                int pos = frame * 3;
                if (length == 3) {
                  pos = 0;
                }
                int lowX = Sprite.offsetTable[128][pos++] & 0xff;
                int lowY = Sprite.offsetTable[128][pos++] & 0xff;
                int high = Sprite.offsetTable[128][pos] & 0xff;
                // Rebuild two signed 12-bit values, turning anything above 2047 negative. For
                // lowX 0x10 and high 0x0F, offX is 16 + 3840 = 3856, which becomes -240.
                int offX = lowX + ((high & 0xf) << 8);
                int offY = lowY + ((high & 0xf0) << 4);
                if (offX > 2047) {
                  offX -= 4096;
                }
                if (offY > 2047) {
                  offY -= 4096;
                }
                offset[0] = offX;
                offset[1] = offY;
              } else {
                int pos = frame << 1;
                if (length == 2) {
                  pos = 0;
                }
                offset[0] = Sprite.offsetTable[128][pos++];
                offset[1] = Sprite.offsetTable[128][pos];
              }
            }

            sprites[7].draw(g, x - tileCol * (152 + 18) - offset[0], y - tileRow * (152 + 18) - offset[1], type, 0);

            if (obscured && type != 3 && type != 0 && type != 14 && !player.isVisited(id)) {
              drawIcon(g, x + (objectTable[type][0] >> 1) - tileCol * (152 + 18), y + objectTable[type][1] - tileRow * (152 + 18), 13, 3);
            }
          }
        }

        if (bufferBottom < y) {
          break;
        }
      }

      Sprite.endBuffer();
   }

   private void updateFocus() {
      int type = cellTable[focusedCell][0];
      int width = objectTable[type][0];
      int height = objectTable[type][1];
      int cx = ((cellMapX(focusedCell) + (width >> 1)));
      int cy = ((cellMapY(focusedCell) + (height >> 1)));

      scrollTo(cx, cy);

      anchorX = cx;
      anchorY = cy;
      anchorOffset = objectTable[type][1] >> 1;

      // placeChanged is true only on the first call after focusedCell changes.
      if (player.currentPlace != focusedCell) {
         player.currentPlace = focusedCell;
         placeChanged = true;
         return;
      }
      placeChanged = false;
   }


   /**
    * Table coordinates are stored at half scale: 128 becomes 256 px.
    */

   private static int cellMapX(int id) {
      return (cellXs[id] * 170 / 85);
   }

   private static int cellMapY(int id) {
      return (cellYs[id] * 170 / 85);
   }

   private void scrollTo(int centerX, int centerY) {
      int requestedSx = centerX - (BaseCanvas.screenWidth >> 1);
      int requestedSy = centerY - (BaseCanvas.screenHeight >> 1);
      int sx = requestedSx;
      int sy = requestedSy;

      // The horizontal clamp runs before the vertical one, and each limit is looked up with the
      // other coordinate because map type 3 limits depend on position. The 1360 bottom bound is
      // applied before the top limit, so the top limit wins when both conflict.
      if (sx < 0) {
         sx = 0;
      }
      if (sx + BaseCanvas.screenWidth > rightLimitAt(sy + BaseCanvas.screenHeight - 18)) {
         sx = rightLimitAt(sy + BaseCanvas.screenHeight - 18) - BaseCanvas.screenWidth;
      }
      if (sy + BaseCanvas.screenHeight - 18 > 1360) {
         sy = 1360 - BaseCanvas.screenHeight + 18;
      }
      if (sy < upLimitAt(sx)) {
          sy = upLimitAt(sx);
      }

      int oldTileCol = tileCol;
      int oldTileRow = tileRow;

      // Java division truncates toward zero, so a negative sx is floored by hand. sx = -10 gives
      // tileCol -1 and offsetX -160, so that tile starts 160 px left of the screen. For sx = 400,
      // tileCol is 2 and offsetX is -60.
      if (sx < 0) {
         tileCol = (sx - (152 + 18) + 1) / (152 + 18);
         offsetX = -sx % (152 + 18) - (152 + 18);
      } else {
         tileCol = sx / (152 + 18);
         offsetX = -(sx % (152 + 18));
      }

      if (sy < 0) {
         tileRow = -1;
         offsetY = -sy - (152 + 18);
      } else {
         tileRow = sy / (152 + 18);
         offsetY = -(sy % (152 + 18));
      }

      // When clamping moved the view, the focused place is no longer centred; mapCursorX/mapCursorY hold
      // where it now appears on screen.
      int diffX = sx - requestedSx;
      int diffY = sy - requestedSy;

      mapCursorX = (BaseCanvas.screenWidth >> 1) - diffX;
      mapCursorY = (BaseCanvas.screenHeight >> 1) - diffY;

      renderTiles(tileCol - oldTileCol, tileRow - oldTileRow);

   }

   public static int currentNodeValue() {
      int type = cellTable[focusedCell][0];
      return objectTable[type][5];
   }

   public final String formatNumber(int value, int flags) {
      boolean negative = false;

      if (value < 0) {
         value = -value;
         negative = true;
      }

      boolean plainForm = true;
      StringBuffer str = new StringBuffer();

      if ((flags & 1) > 0) {

         // 1,000,000 or over: millions with two decimals
         if (value >= 1000000) {
            // Millions keep two truncated, zero-padded decimals: 2,345,678 gives "2.34" and
            // 2,050,000 gives "2.05", while an exact 3,000,000 shows no decimals. Bit 1 of flags
            // turns these short forms on; bit 2 leaves out the dollar sign.
            int hundredths = value / 10000 % 100;

            value /= 1000000;
            str.append(value);

            if (hundredths > 0) {
               str.append('.').append(GameData.padNumber(hundredths, 2));
            }

            str.append(BaseCanvas.getText(295));

            plainForm = false;

         // 10,000 or over: whole thousands
         } else if (value >= 10000) {
            value /= 1000;
            str.append(value).append(BaseCanvas.getText(296));
            plainForm = false;

         // 1,000 or over on narrow screens: thousands with one decimal
         } else if (value >= 1000 && BaseCanvas.screenWidth <= 132) {

            // The single decimal is truncated, not rounded: 1,999 shows as "1.9".
            int tenths = value % 1000 / 100;

            value /= 1000;

            str.append(value);
            str.append('.');
            str.append(tenths);
            str.append(BaseCanvas.getText(296));

            plainForm = false;
         }
      }

      if (plainForm) {
         // Groups of three digits are inserted from the right, each zero-padded, so 1,002,003
         // keeps its zeros.
         while (value > 999) {
            str = str.insert(0, GameData.padNumber((value % 1000), 3)).insert(0, ',');
            value /= 1000;
         }

         str = str.insert(0, value);
      }

      if (negative) {
         str = str.insert(0, '-');
      }

      if ((flags & 2) == 0) {
         str = str.insert(0, '$');
      }

      return str.toString();
   }
}
