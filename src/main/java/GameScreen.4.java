import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    // ── State & layout fields ─────────────────────────────────────────────────
    static int state;
    private static int lastState;
    Vector items = new Vector();
    private Vector pendingItems;
    private boolean active;
    private static PopupMenu activeMenu;
    GameData player;
    private int[] buffer = new int[20];
    int mode;
    private int idleTicks = -1;
    private int armor, ammo,
            leftNeighbor, cooldown;
    private boolean shown;
    private boolean locked;
    private int delayA = 0, delayB = 0,
            cursorCol, cursorRow;

    /** Colour table */
    private static int[] palette = new int[]{
            0x85d97d, 0xbdbdbd, 0xffffff, 0xc79eff, 0x7285e4,
            0xffffff, 0x000000, 0x000000, 0x000000, 0x000000
    };
    private static int[] steps = {50, 88, 100};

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
    private int alpha = 0, clipRight = 0, clipTop = 0, clipBottom = 0,
            flash = 0;
    private static int animDuration;

    private static EnemySprite[] fonts;
    private static EnemySprite activeSprite;
    private static int[][] colorPairs = new int[][]{
            {0xffffffff, 0xffff4040}, {0xffffffff, 0xff000000}, {0xff000000, 0xffffd200},
            {0xff000000, 0xff808080}, {0xff000000, 0xff00ff00}, {0xff000000, 0xffff4040}
    };
    private String errorName = "";

    // ── item-menu panel ───────────────────────────────────────────────────────
    /** Parallel arrays: item IDs, labels, values */
    private int[] itemIds;
    private String[] labels;
    private int[] itemValues;
    /** Number of items loaded, selected index, row layout */
    private int itemCount, selectedIndex, rowHeight, rowGap, listTop;
    int visibleRows, scrollOffset;

    private String title;
    private static int currentState;

    private boolean fading;
    private int arrowOffset, arrowSize, baseCost, arcSweepB;

    /** Map cell under the pointer */
    public static int focusedCell;
    private int tileCol = -1;
    private int tileRow = -1;
    private int offsetX, offsetY, touchX, touchY;

    // ── message panel ─────────────────────────────────────────────────────────
    /**
     * Lines produced by wrapText
     */
    static Vector messages;

    protected final void processInput() {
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
            // arrow is arrowSize + 5 wide and 20 px tall.
            if (pointerIn(0,
                    BaseCanvas.screenHeight - arrowOffset, arrowSize + 5,
                    BaseCanvas.screenHeight - arrowOffset + 15 + 5)) {
                BaseCanvas.pendingAction = 1024;
                return;
            }
            if (player.level > 0) {
                // The right arrow reacts only once player.level > 0.
                if (pointerIn(BaseCanvas.screenWidth - (arrowSize + 5),
                        BaseCanvas.screenHeight - arrowOffset,
                        BaseCanvas.screenWidth - (arrowSize + 5) + arrowSize + 5,
                        BaseCanvas.screenHeight - arrowOffset + 15 + 5)) {
                    BaseCanvas.pendingAction = 2048;
                    return;
                }
            }
        }

        // && binds tighter than ||, so this is state 523 alone, or state 501 together with
        // currentState 1021.
        if (state == 523 || state == 501 && currentState == 1021) {
            // arrow buttons, then the slot under the pointer
            if (armor > leftNeighbor && pointerIn(hitLeft[0], hitTop[0], hitRight[0], hitBottom[0])) {
                BaseCanvas.pendingAction = 8196;
            } else if (cooldown > armor && pointerIn(hitLeft[1], hitTop[1], hitRight[1], hitBottom[1])) {
                BaseCanvas.pendingAction = 33024;
            }
            // The loop starts at ammo and stops at slot 5, at the first slot with itemBottom 0,
            // once any action is pending (an arrow press above included), or once armor changes.
            // One tap selects or activates at most one slot.
            int slot = ammo, selected = armor;
            while (slot < 5 && BaseCanvas.pendingAction == 0
                    && selected == armor && itemBottom[slot] != 0) {
                if (pointerIn(itemLeft[slot], itemTop[slot],
                        itemRight[slot], itemBottom[slot])) {
                    if (slot == armor) {
                        BaseCanvas.pendingAction = 4128; // second tap activates
                    } else {
                        armor = slot; // first tap selects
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

        } else if (activeMenu != null
                && !fading && (state == 513
                        || state == 516
                        || state == 510
                        || state == 511
                        || state == 514
                        || state == 532
                        || state == 515)) {
            // an open menu handles the press itself
            activeMenu.handlePress();

        } else if (currentState == 1003) {
            // 2x2 grid of 150 px cells
            final int zoneX = BaseCanvas.screenWidth - 300 >> 1;
            // >> binds weaker than + and -, so the whole sum is halved. A screenWidth of 360 gives
            // zoneX 30; zoneY centres the 300 px grid in screenHeight minus 20 plus the height of
            // font 2.
            final int zoneY = BaseCanvas.screenHeight - 300 - 5
                    - 15 + getScreenValue(2) >> 1;
            for (int z = 0; z < 4; z++) {
                // z % 2 is the column and z / 2 the row, so z 3 covers zoneX+150..zoneX+300 and
                // zoneY+150..zoneY+300.
                final int zoneX_i = zoneX + z % 2 * 150;
                final int zoneY_i = zoneY + z / 2 * 150;
                if (pointerIn(
                        zoneX_i, zoneY_i,
                        zoneX + (z % 2 + 1) * 150,
                        zoneY + (z / 2 + 1) * 150)) {
                    final int tapZone = z;
                    System.out.println(
                            new StringBuffer()
                                    .append("zone:").append(tapZone).toString());
                    // limits of the cursor depending on the player's level
                    int maxCol = 1, maxRow = 0;
                    if (player.level == 3) {
                        if (cursorRow == 0) {
                            maxCol = 0;
                        }
                        if (cursorCol == 1) {
                            maxRow = 1;
                        }
                    }
                    if (player.level == 2) {
                        maxCol = 0;
                        maxRow = 0;
                    } else if (player.level < 2) {
                        maxCol = 0;
                        maxRow = 1;
                    }
                    if (tapZone >= 0) {
                        int row = tapZone / 2,
                                col = tapZone - (row << 1);
                        // A cell beyond the limits from upperLimit and rightLimit (divided by 680)
                        // is not selected. Instead delayA gets its index col + row * 3 (row 1, col
                        // 1 gives 4) and delayB gets 20.
                        if (row < (upperLimit(col) + 115) / 680
                                || col > rightLimit(row) / 680) {
                            delayA = col + row * 3;
                            delayB = 20;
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

        } else if (itemCount > 0 || fading
                || !items.isEmpty()) {
            // scroll arrows of the item list
            if (scrollOffset != 0 &&
                    pointerIn(hitLeft[0], hitTop[0],
                            hitRight[0], hitBottom[0])) {
                // One step per press. Scrolling down is allowed while either list still has rows
                // below the visible ones.
                scrollOffset--;
            } else if ((scrollOffset < itemCount - visibleRows
                    || scrollOffset < items.size() - visibleRows)
                    && pointerIn(
                            hitLeft[1], hitTop[1],
                            hitRight[1], hitBottom[1])) {
                scrollOffset++;
            }

            final int first = scrollOffset;
            int row = 0;
            final int scoreSnapshot = selectedIndex;
            int index = first;
            // Rows are laid out by visual row but stored by absolute index. The loop stops once an
            // action is pending or selectedIndex changes.
            while (
            itemCount > 0 && index < first + visibleRows
                    && index < itemCount
                    && BaseCanvas.pendingAction == 0
                    && scoreSnapshot == selectedIndex) {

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
                if (itemIds[index] != 0x204) {
                    if (pointerIn(itemLeft[index], itemTop[index],
                            itemRight[index], itemBottom[index])) {
                        if (index == selectedIndex) {
                            BaseCanvas.pendingAction = 4128;
                        } else {
                            selectedIndex = index;
                            // A non-positive value leaves baseCost and arcSweepB as they were.
                            if (itemValues[selectedIndex] > 0) {
                                baseCost = itemValues[selectedIndex];
                                arcSweepB = angleFor(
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
            if (Settings.touchEnabled && pointerIn(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 36 - 5)) {
                touchX = super.pointerX;
                touchY = pointerY;
                if (touchX > BaseCanvas.screenWidth - 7 - 7) {
                    touchX = BaseCanvas.screenWidth - 7 - 7;
                }
                if (touchY < 115) {
                    touchY = 115;
                }
                // Captured before updateHover changes focusedCell, so only a second tap on an
                // already focused cell can enter it.
                final int lastCell = focusedCell;
                updateHover();
                if (focusedCell > -1 && focusedCell == lastCell) {
                    // Uses the raw pointer, not the clamped touchX/touchY, converted to map
                    // coordinates with 170 px tiles.
                    final int cxx = super.pointerX + tileCol * 170 - offsetX;
                    final int cyy = pointerY + tileRow * 170 - offsetY;
                    final int ou = nodeX(focusedCell);
                    final int ov = nodeY(focusedCell);
                    final int oj = itemTable[focusedCell][0];
                    if (cxx > ou && cyy > ov
                            && cxx < ou + objectTable[oj][0]
                            && cyy < ov + objectTable[oj][1]) {
                        runState(1002);
                    }
                }
            }
        }
    }

    protected final void updateScroll() {
        // With a menu open in these states, dragging does nothing. 514, 515 and 532 are not in
        // this set.
        if (activeMenu != null && (
                state == 513
                        || state == 516
                        || state == 510
                        || state == 511)) {
            return;
        }
        if (itemCount > 0 && visibleRows < itemCount
                || fading || !items.isEmpty()) {
            if (!dragIn(alpha, clipTop,
                    clipRight, clipBottom)) {
                return;
            }
            // scroll the list by one row per drag step
            if (super.dragDelta >= flash) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                super.dragDelta -= flash;
            } else if (super.dragDelta <= -flash) {
                if (itemCount > 0 && visibleRows < itemCount
                        && scrollOffset < itemCount - visibleRows
                        || (fading || !items.isEmpty())
                        && scrollOffset < items.size() - visibleRows) {
                    scrollOffset++;
                }
                super.dragDelta += flash;
            }
        }
    }

    protected final void onDismiss() {
        // pass the release to an open menu
        if (activeMenu != null && (
                state == 513
                        || state == 516
                        || state == 510
                        || state == 532
                        || state == 511)) {
            activeMenu.handleRelease();
        }
    }

    final void enterScreen() {
        // Keys and pointer are reset so earlier input does not act on the new screen. lastState
        // keeps the state from before changeState(156).
        resetKeys();
        resetPointer();
        lastState = state;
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
    static void selectScreen(int i) {
        // activeSprite is shared by all drawing and by setCurrentValue until the next
        // selectScreen.
        activeSprite = fonts[i];
    }

    final void setCurrentValue(int val) {
        activeSprite.setValue(val);
    }

    static int getScreenValue(int i) {
        return fonts[i].getHeight();
    }

    /**
     * @param i font
     * @param s the string
     */
    static int textWidth(int i, String s) {
        return fonts[i].stringWidth(s);
    }

    private static int textWidthRange(int i, String s, int j, int k) {
        // Measures the chars from j to k - 1.
        return fonts[i].stringWidth(s.substring(j, k));
    }

    static void drawLabel(Graphics g, String s, int x, int y, int z) {
        drawTextAligned(g, s, x, y, z, false);
    }

    static void drawTextAligned(Graphics g, String s,
            int x, int y, int z, boolean j) {
        activeSprite.drawString(g, s, x, y, z, j);
    }

    /**
     * Draws a string with the active sprite set.
     */
    static int drawText(Graphics g, String s, int x, int y) {
        return activeSprite.drawStringAnchored(g, s, x, 4, y, 17, false);
    }

    /**
     * Sets the vector that receives the wrapped lines.
     */
    public static void setLines(Vector ms) {
        messages = ms;
    }

    // ─── text wrapping ────────────────────────────────────────────────────────

    /**
     * Wrap the text into multiple lines so that each line fits in the specified
     * width.
     *
     * @param t    the text to wrap.
     * @param boxW the maximum line width (pixels).
     * @param font the font to use.
     */
    public static void wrapText(final String t, final int boxW,
            final int font) {
        // messages must be set with setLines first. Lines are only appended; the vector is never
        // cleared here.
        int lineStart = 0; // start of current line
        int wordStart = 0; // start of the word on this line
        boolean newLine = false; // is the current char a line break marker?
        int i = 0;
        while (i < t.length()) {
            final char c = t.charAt(i);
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
                // The cut below can move i backwards, so j keeps the separator index and wordStart
                // ends up on it.
                final int j = i;
                // width of the line up to this char
                int glyphWidth = textWidthRange(
                        font, t, lineStart, i);
                // While the text up to this separator is wider than boxW, emit it up to the last
                // word boundary. A single over-wide word is instead cut back char by char, and i
                // stays at the cut so scanning resumes from there.
                while (glyphWidth > boxW) {
                    if (lineStart == wordStart) {
                        // a single word is too wide: cut it where it fits
                        while (
                        textWidthRange(font, t,
                                lineStart, i) > boxW && i > lineStart) {
                            i--;
                        }
                        wordStart = i;
                    }
                    addLine(t, lineStart, wordStart);
                    lineStart = wordStart;
                    if (t.charAt(lineStart) == ' ') {
                        lineStart++; // skip white
                    }
                    wordStart = i;
                    glyphWidth = 0;
                    if (i > lineStart) {
                        glyphWidth = textWidthRange(
                                font, t, lineStart, i);
                    }
                    // When nothing is left on the line after wrapping, a pending forced break is
                    // dropped, so a '|' right after a wrap adds no empty line.
                    if (glyphWidth == 0) {
                        newLine = false;
                    }
                }
                wordStart = j; // start of new word
                if (newLine) {
                    // The marker itself is excluded from both lines. Consecutive markers give
                    // empty lines: "a||b" gives "a", "", "b".
                    addLine(t, lineStart, i);
                    wordStart = i + 1;
                    lineStart = i + 1;
                    newLine = false;
                }
            }
            i++;
        }
        // add the last line to the list
        if (i > lineStart) {
            final int glyphWidth = textWidthRange(
                    font, t, lineStart, i);
            // The tail is split at most once, at wordStart, which is a separator index skipped by
            // the +1. The final word is not cut here.
            if (glyphWidth > boxW && lineStart < wordStart) {
                addLine(t, lineStart, wordStart);
                lineStart = wordStart + 1;
            }
            if (lineStart < i) {
                addLine(t, lineStart, i);
            }
        }
    }

    private static void addLine(final String t, final int i1,
            final int i2) {
        final String s = t.substring(i1, i2);

        // trim drops leading and trailing spaces and control chars, so a stored line can be
        // shorter than its range.
        messages.addElement(s.trim());
    }

    final void switchScreen(int newState) {
        // exitState receives the old state before changeState runs.
        exitState(state);
        changeState(newState);
    }
}
