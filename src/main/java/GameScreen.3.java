import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * This canvas is a state machine advanced once per frame. States below 500 are boot and menu
 * screens, 500 and above are in-game, and state 501 dispatches on currentState, whose cases start
 * at 1001.
 */
public final class GameScreen extends BaseCanvas {
    static int state;
    private static int lastState;
    private static int backState;
    private static int languageIndex;
    static Vector messages;
    Vector items = new Vector();
    private Vector pendingItems;
    private boolean dirty2;
    private static Scene activeMenu;
    private static Image logoImage;
    GameData player;
    int soundOn = 1;
    private int frameTick = 0;
    // Recent cursor positions, stored as x/y pairs
    private int[] buffer = new int[20];
    /**
     * This is the next write slot in buffer; it is always even and wraps at 20.
     */
    private int trailIndex = 0;
    int columns;
    int countdown;
    private int heading = 0;
    /**
     * In state 1087, [0] is the popup phase, [1] a sub-step or first counter, and [2] a frame
     * count or second counter.
     */
    int[] cursorState = new int[3];
    private int idleTicks = -1;
    int animLength;
    private Sprite popup;
    private Sprite flashSprite;
    private boolean busy;
    private boolean dirty3;
    private int delayA = 0;
    private int delayB = 0;
    private int cursorCol;
    private int cursorRow;
    Sprite[] sprites;
    private static int[] palette = new int[]{8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static int[] animFrames = new int[]{1, 8, 5, 5, 6, 7};
    private static int[] percentSteps = new int[]{50, 88, 100};
    private static int[] offsetsX = new int[]{0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int animDuration;
    private static int tickTotal = 0;
    private static long startTime = 0L, elapsedMs = 0L;
    private static boolean endingShown = false, bonusAwarded = false;
    private static EnemySprite[] fonts;
    private static EnemySprite activeSprite;
    private static int[][] titleFontColors = new int[][]{{-1, -49088},
            {-1, -16777216},
            {-16777216, -11776},
            {-16777216, -8355712},
            {-16777216, -16711936},
            {-16777216, -49088}};
    private static int[][] fontColors = new int[][]{{-1, -49088},
            {-1, -16777216},
            {-16777216, -11776}};
    // Step of the incremental loading done across several frames
    private static int loadStep;
    private static String lockName = "gs_mutex";
    private int counter;
    private int lineHeight;
    private boolean crashed = false;
    private String errorName = "";
    private int[] itemIds;
    private int[] colY;
    private String[] labels;
    private String[] hints;
    private int[] itemValues;
    private int[] inventory;
    private int rowHeight;
    int selectedIndex;
    private boolean isSelected;
    private int heldKey;
    private int maxScroll;
    private int listHeight;
    private int barHeight;
    private int areaY;
    private int bgX;
    private int bgY;
    private int bgSpeed;
    int focus;
    private int blinkTicks = 0;
    private int blinkRemaining = 0;
    private int gridX = 0;
    private int gridY = 0;
    private static int currentState;
    /**
     * This holds the state to return to after loading and after phase 7 of the 1087 popup.
     */
    private static int killCount;
    int fadeLevel = 250;
    private boolean blinking;
    private boolean musicEnabled = true;
    private int distance;
    private int accumTicks;
    int angle;
    public static int focusedCell;
    private int tileCol = -1;
    private int tileRow = -1;
    /**
     * The view's world origin is tileCol * 170 - offsetX and tileRow * 170 - offsetY.
     */
    private int offsetX;
    private int offsetY;
    private int touchX;
    private int touchY;
    private int gapX;
    private int gapY;
    private int animCounter;
    public static int levelIndex;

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
                    if (endingShown && BaseCanvas.gameActive) {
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
                    tickTotal += elapsed;
                    // animDuration counts down by elapsed and stops at 0. Key 0x20 skips the rest,
                    // except in state 91.
                    if (animDuration > 0) {
                        animDuration -= elapsed;
                        if (animDuration < 0)
                            animDuration = 0;
                        if (state != 91) {
                            if ((keyState & 0x20) != 0)
                                animDuration = 0;
                        }
                    }
                    // In states 102 and 103, these keys leave for screen 145 and end the frame.
                    if (state == 103 || state == 102) {
                        if ((keyState & 0x40000) != 0 && commandId == 9) {
                            switchScreen(145);
                            return;
                        } else if ((keyState & 0x100000) != 0) {
                            switchScreen(145);
                            return;
                        }
                    }
                    // In in-game states, bit 0x40000 with command 8 copies items into pendingItems
                    // before the state is pushed. Every element of items must be a String, or the
                    // cast throws and the catch below stops all updating. With no items,
                    // pendingItems keeps its earlier contents.
                    if (state >= 500 && (keyState & 0x40000) != 0
                            && commandId == 8) {
                        this.getSpriteCount();
                        if (!this.items.isEmpty()) {
                            int size = this.items.size();
                            this.pendingItems = new Vector(size);
                            for (int index = 0; index < size; ++index)
                                this.pendingItems.addElement(
                                        (String) this.items.elementAt(index));
                        }
                        // Without an active menu, the return target is fixed to 501 rather than
                        // the current state.
                        if (activeMenu == null) {
                            lastState = 501;
                            changeState(103);
                            return;
                        }
                        // There is no return here, so the rest of this frame runs against whatever
                        // state holds after changeState.
                        lastState = state;
                        pushState();
                        changeState(102);
                    }
                    if (state == 151) {
                        prepareScreen();
                        this.switchScreen(100);
                    } else if (state == 155) {
                        ++this.counter;
                        if (this.counter > this.lineHeight) {
                            // state is assigned directly here, not through changeState or
                            // switchScreen.
                            state = killCount;
                            if (killCount == 501) {
                                // On the way back to play, a pending busy flag is settled once and
                                // the idle count restarts from 0.
                                if (this.busy) {
                                    this.updateFocus();
                                    this.dirty3 = false;
                                    this.busy = false;
                                }
                                this.idleTicks = 0;
                                this.runState(1001);
                            } else {
                                activeMenu.finishLoading();
                            }
                        } else {
                            if (killCount == 501) {
                                this.loadScreenResources(this.counter);
                            } else {
                                activeMenu.load(this.counter);
                            }
                        }
                    } else if (state >= 500) {
                        if (state == 501) {
                            ++this.frameTick;
                            if (this.frameTick % 3 == 0) {
                                // Every third frame a point is recorded in world coordinates: the
                                // screen cursor plus the view origin (tileCol * 170 - offsetX),
                                // with jitter. Example: touchX 100, tileCol 2 and offsetX -30 give
                                // 470 before jitter.
                                this.buffer[this.trailIndex] = this.touchX
                                        + (this.tileCol * 170)
                                        - this.offsetX
                                        + this.randomRange(-15, 20);
                                // -10000 marks a point taken while the cursor was still, so the x
                                // slot holds a marker instead of a position.
                                if (!this.blinking)
                                    this.buffer[this.trailIndex] = -10000;
                                // Each point takes two slots and trailIndex starts even, so it
                                // stays even. The y write therefore never passes the 20-int
                                // buffer, and wrapping at 20 keeps the last 10 points.
                                ++this.trailIndex;
                                this.buffer[this.trailIndex] = this.touchY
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
                            // State 1021 hands the whole frame to tick().
                            if (currentState == 1021) {
                                this.tick();
                            } else {
                                ++this.animCounter;
                                switch (currentState) {
                                    case 1001:
                                        boolean moved = false;
                                        // While blinkTicks is set, blinkRemaining counts down and
                                        // gridX restarts at 0 when it ends. Otherwise gridX runs
                                        // from -5 to gridY + 5 and wraps; a gridY of 10 cycles -5
                                        // through 15.
                                        if (this.blinkTicks != 0) {
                                            --this.blinkRemaining;
                                            if (this.blinkRemaining == 0) {
                                                this.blinkTicks = 0;
                                                this.gridX = 0;
                                            }
                                        } else if (this.gridY > 0) {
                                            ++this.gridX;
                                            if (this.gridX > this.gridY + 5)
                                                this.gridX = 0 - 5;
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
                                        if ((keyState & 0x21020) != 0) {
                                            if (focusedCell > -1) {
                                                int x = this.touchX
                                                        + (this.tileCol * 170)
                                                        - this.offsetX;
                                                int y = this.touchY
                                                        + (this.tileRow * 170)
                                                        - this.offsetY;
                                                int nodeXv = nodeX(focusedCell);
                                                int nodeYv = nodeY(focusedCell);
                                                int itemIndex = itemTable[focusedCell][0];
                                                // The hit test is in world coordinates. The node's
                                                // width and height come from objectTable for its
                                                // item, and the edges themselves do not count.
                                                if (x > nodeXv && y > nodeYv
                                                        && x < nodeXv + objectTable[itemIndex][0]
                                                        && y < nodeYv + objectTable[itemIndex][1])
                                                    this.runState(1002);
                                            }
                                        } else if ((keyState & 0x400) != 0) {
                                            this.runState(1085);
                                        } else if ((keyState & 0x800) != 0
                                                && this.player.unlockedAreas > 0) {
                                            this.runState(1003);
                                        } else if (Config.hasPointer && this.inArea(0, 0,
                                                BaseCanvas.width,
                                                BaseCanvas.height - 36)) {
                                            this.touchX = this.pointerX;
                                            this.touchY = this.pointerY;
                                            if (this.touchX > BaseCanvas.width - 7 - 7)
                                                this.touchX = BaseCanvas.width - 7 - 7;
                                            if (this.touchY < 115)
                                                this.touchY = 115;
                                            moved = true;
                                        }
                                        pressedKeys = 0;
                                        int y;
                                        int minY;
                                        if (Config.hasPointer
                                                || (pressedKeys & 0x2004) != 0) {
                                            // This sets the upper scroll band; a height of 640
                                            // gives (640 + 115) >> 2 = 188.
                                            y = BaseCanvas.height + 115 >> 2;
                                            // tileRow * 170 - offsetY is the world y of the view
                                            // top. Scrolling adds 7 to offsetY, and when it passes
                                            // 0 it drops by a tile while tileRow moves up one,
                                            // which leaves the view top in place. Example: tileRow
                                            // 2 with offsetY 3 is y 337, and after the wrap
                                            // tileRow 1 with offsetY -167 is still 337.
                                            // renderTiles then fills the row that came into view.
                                            if (this.touchY < y && this.tileRow * 170 - this.offsetY > this
                                                    .upperLimit(this.tileCol * 170 - this.offsetX
                                                            + BaseCanvas.width)) {
                                                this.offsetY += 7;
                                                if (this.offsetY > 0) {
                                                    this.offsetY -= 170;
                                                    --this.tileRow;
                                                    this.renderTiles(0, -1);
                                                }
                                                moved = true;
                                            } else if ((pressedKeys & 0x2004) != 0
                                                    && this.touchY > 115) {
                                                this.touchY -= 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (pressedKeys & 0x8100) != 0) {
                                            minY = (BaseCanvas.height >> 2) * 3;
                                            // Rearranged, this keeps view top + height - 18 below
                                            // 8 * 170 = 1360, the lowest point the view may reach.
                                            if (this.touchY > minY
                                                    && BaseCanvas.height - 18 - this.offsetY < (8
                                                            - this.tileRow) * 170) {
                                                this.offsetY -= 7;
                                                // Adding 170 to offsetY and one to tileRow together
                                                // keeps the view top's world y unchanged.
                                                if (this.offsetY + this.gapY * 170 < BaseCanvas.height) {
                                                    this.offsetY += 170;
                                                    ++this.tileRow;
                                                    this.renderTiles(0, 1);
                                                }
                                                moved = true;
                                            } else if ((pressedKeys & 0x8100) != 0
                                                    && this.touchY < BaseCanvas.height - 36) {
                                                this.touchY += 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (pressedKeys & 0x10010) != 0) {
                                            minY = BaseCanvas.width >> 2;
                                            // The view scrolls left only while its left edge,
                                            // tileCol * 170 - offsetX, is above 0.
                                            if (this.touchX < minY
                                                    && this.tileCol * 170 - this.offsetX > 0) {
                                                this.offsetX += 7;
                                                if (this.offsetX > 0) {
                                                    this.offsetX -= 170;
                                                    --this.tileCol;
                                                    this.renderTiles(-1, 0);
                                                }
                                                moved = true;
                                            } else if ((pressedKeys & 0x10010) != 0
                                                    && this.touchX > 0) {
                                                this.touchX -= 7;
                                                moved = true;
                                            }
                                        }
                                        if (Config.hasPointer
                                                || (pressedKeys & 0x4040) != 0) {
                                            minY = (BaseCanvas.width >> 2) * 3;
                                            // The view's right edge must stay below rightLimit for
                                            // the current view top.
                                            if (this.touchX > minY && this.tileCol * 170 - this.offsetX
                                                    + BaseCanvas.width < this.rightLimit(
                                                            this.tileRow * 170 - this.offsetY)) {
                                                this.offsetX -= 7;
                                                if (this.offsetX + this.gapX * 170 < BaseCanvas.width) {
                                                    this.offsetX += 170;
                                                    ++this.tileCol;
                                                    this.renderTiles(1, 0);
                                                }
                                                moved = true;
                                            } else if ((pressedKeys & 0x4040) != 0
                                                    && this.touchX < BaseCanvas.width - 7 - 7) {
                                                this.touchX += 7;
                                                moved = true;
                                            }
                                        }
                                        // blinking records whether the cursor moved this frame,
                                        // and the next trail sample reads it.
                                        this.blinking = moved;
                                        if (moved)
                                            this.updateHover();
                                        if (this.player.levelComplete)
                                            this.runState(1093);
                                        break;
                                    case 1003:
                                        if (this.delayB > 0)
                                            --this.delayB;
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
                                        if ((keyState & 0x2004) > 0) {
                                            if (this.cursorRow > maxRow) {
                                                --this.cursorRow;
                                            } else {
                                                // A blocked move stores the grid index of the cell
                                                // it tried to reach, 3 per row, and starts a
                                                // 20-frame countdown in delayB. Example: row 1,
                                                // column 1 blocked upward gives 1 + 3 * 0 = 1.
                                                this.delayA = this.cursorCol
                                                        + 3 * (this.cursorRow - 1);
                                                this.delayB = 20;
                                            }
                                        } else if ((keyState & 0x8100) > 0) {
                                            if (this.cursorRow < 1)
                                                ++this.cursorRow;
                                        } else if ((keyState & 0x10010) > 0) {
                                            if (this.cursorCol > 0)
                                                --this.cursorCol;
                                        } else if ((keyState & 0x4040) > 0) {
                                            if (this.cursorCol < maxCol) {
                                                ++this.cursorCol;
                                            } else {
                                                this.delayA = this.cursorCol + 1
                                                        + 3 * this.cursorRow;
                                                this.delayB = 20;
                                            }
                                        } else if ((keyState & 0x140800) != 0) {
                                            this.delayA = 0;
                                            this.delayB = 0;
                                            this.runState(1001);
                                        } else if ((keyState & 0x21020) != 0) {
                                            this.touchX = BaseCanvas.width >> 1;
                                            this.touchY = BaseCanvas.height >> 1;
                                            // Area centres are 680 pixels (4 tiles) apart and
                                            // start 340 in, so column 1, row 0 scrolls to 1020,
                                            // 340.
                                            this.scrollTo(340 + (this.cursorCol * 680),
                                                    340 + (this.cursorRow * 680));
                                            this.updateHover();
                                            // delayA and delayB also hold the phase 8 shake
                                            // offsets in state 1087, so they are zeroed when
                                            // handing back to 1001.
                                            this.delayA = 0;
                                            this.delayB = 0;
                                            this.runState(1001);
                                        }
                                        break;
                                    case 1053:
                                    case 1054:
                                        if (!isIdle() && (keyState & 0x21020) == 0)
                                            break;
                                        this.runState(1001);
                                        break;
                                    case 1085:
                                        if (this.countdown > 0)
                                            --this.countdown;
                                        // 0x400 both opens this state from 1001 and closes it.
                                        if ((keyState & 0x400) != 0) {
                                            this.runState(1001);
                                            break;
                                        }
                                        this.handleDefault();
                                        break;
                                    case 1087:
                                        int phase = this.cursorState[0];
                                        if ((keyState & 0x21020) != 0) {
                                            if (phase == 7) {
                                                // killCount values of 1000 and above are gameplay
                                                // sub-states run by runState, and lower values are
                                                // screens.
                                                if (killCount >= 1000) {
                                                    this.runState(killCount);
                                                } else {
                                                    this.switchScreen(killCount);
                                                }
                                            } else {
                                                // This is the same cleanup as the timed end of phase
                                                // 8: slots 49 and 51 are freed and their references
                                                // dropped.
                                                if (phase == 8) {
                                                    this.delayA = 0;
                                                    this.delayB = 0;
                                                    Sprite.free(49);
                                                    this.popup = null;
                                                    Sprite.free(51);
                                                    this.flashSprite = null;
                                                }
                                                if (phase == 6)
                                                    this.dropItem();
                                                this.runState(1001);
                                            }
                                        } else if (phase == 1) {
                                            // Phase 1 walks sub-steps 0 to 4 lasting 8, 3, 3, 3
                                            // and 20 frames, 37 in all. cursorState[2] counts
                                            // frames within the current sub-step.
                                            int sub = this.cursorState[1];
                                            ++this.cursorState[2];
                                            int tick = this.cursorState[2];
                                            if (sub == 0) {
                                                if (tick >= 8) {
                                                    ++this.cursorState[1];
                                                    this.cursorState[2] = 0;
                                                }
                                            } else if (sub == 1) {
                                                if (tick >= 3) {
                                                    ++this.cursorState[1];
                                                    this.cursorState[2] = 0;
                                                }
                                            } else if (sub == 2) {
                                                if (tick >= 3) {
                                                    ++this.cursorState[1];
                                                    this.cursorState[2] = 0;
                                                }
                                            } else if (sub == 3) {
                                                if (tick >= 3) {
                                                    ++this.cursorState[1];
                                                    this.cursorState[2] = 0;
                                                }
                                            } else if (sub == 4) {
                                                if (tick >= 20)
                                                    this.runState(1001);
                                            }
                                        } else if (phase == 2) {
                                            // This phase lasts the length of text 293 plus 54
                                            // frames; a 40-character text gives 94.
                                            ++this.cursorState[2];
                                            if (this.cursorState[2] >= BaseCanvas
                                                    .getText(293).length() + 6 + 48)
                                                this.runState(1001);
                                        } else if (phase == 3 || phase == 4) {
                                            ++this.cursorState[2];
                                            if (this.cursorState[2] >= 60)
                                                this.runState(1001);
                                        } else if (phase == 6) {
                                            if (isIdle()) {
                                                this.dropItem();
                                                this.runState(1001);
                                            } else {
                                                if (this.cursorState[1] >= 0)
                                                    ++this.cursorState[1];
                                                if (this.cursorState[2] >= 0)
                                                    ++this.cursorState[2];
                                                // Each counter runs 0 to 35 (offsetsX.length * 3)
                                                // and then rests at -1. Whichever reaches 24
                                                // restarts the other at 0, so they take turns every
                                                // 24 frames and overlap for 12. A counter at -1
                                                // wakes only this way.
                                                if (this.cursorState[1] >= offsetsX.length * 3)
                                                    this.cursorState[1] = -1;
                                                if (this.cursorState[2] >= offsetsX.length * 3)
                                                    this.cursorState[2] = -1;
                                                if (this.cursorState[1] == 24)
                                                    this.cursorState[2] = 0;
                                                if (this.cursorState[2] == 24)
                                                    this.cursorState[1] = 0;
                                                // frameTick also drives the trail sampling, so
                                                // resetting it here shifts the trail cadence too.
                                                if (this.frameTick % 12 == 0) {
                                                    this.frameTick = 0;
                                                    this.heading = this
                                                            .randomRange(0, animFrames.length);
                                                }
                                            }
                                        } else if (phase == 7) {
                                            ++this.cursorState[2];
                                            int step = this.cursorState[2];
                                            int rem;
                                            // Each step moves 4 * speed pixels (the * 20 / 20
                                            // cancels), so rem falls from the width toward width /
                                            // 3. player.speed must be above zero, because the same
                                            // product is a divisor below. Once rem is past width /
                                            // 3, the phase waits 10 more steps, then leaves for
                                            // the killCount target.
                                            if ((rem = BaseCanvas.width
                                                    - ((step * this.player.speed << 2) * 20 / 20)) <= BaseCanvas.width
                                                            / 3) {
                                                if (rem <= BaseCanvas.width / 3 - (10
                                                        * ((this.player.speed << 2) * 20 / 20))) {
                                                    if (killCount >= 1000) {
                                                        this.runState(killCount);
                                                        break;
                                                    }
                                                    this.switchScreen(killCount);
                                                }
                                                break;
                                            }
                                            // divisor is the number of steps left before rem
                                            // reaches width / 3, so what remains of accumTicks and
                                            // distance is spread over them. Example: width 240 and
                                            // speed 2 give a step of 8. At step 1, rem is 232 and
                                            // divisor is (232 - 80) / 8 + 1 = 20, so a distance of
                                            // 1000 pays out 50 points this frame.
                                            int divisor = (rem - (BaseCanvas.width / 3))
                                                    / ((this.player.speed << 2) * 20 / 20)
                                                    + 1;
                                            int dx = this.accumTicks / divisor, dist = this.distance
                                                    / divisor;
                                            this.angle += dx;
                                            this.accumTicks -= dx;
                                            this.distance -= dist;
                                            this.player.addPoints(dist);
                                            ++this.cursorState[1];
                                            if (this.cursorState[1] >= 4)
                                                this.cursorState[1] = 0;
                                        } else if (phase == 8) {
                                            ++this.cursorState[2];
                                            if (this.cursorState[2] > 20) {
                                                Sprite.free(49);
                                                this.popup = null;
                                                Sprite.free(51);
                                                this.flashSprite = null;
                                                this.runState(1001);
                                                this.delayA = 0;
                                                this.delayB = 0;
                                            } else {
                                                // Until frame 20, the view shakes by random offsets
                                                // held in delayA and delayB.
                                                this.delayA = this.randomRange(-2, 3);
                                                this.delayB = this.randomRange(-2, 3);
                                            }
                                        } else if (phase == 9) {
                                            ++this.cursorState[2];
                                            int fall;
                                            // The first 20 frames are a pause before the fall
                                            // starts.
                                            if ((fall = this.cursorState[2] - 20) > 0) {
                                                int gravity = 5;
                                                int terminal = 10;
                                                int limit = 300;
                                                // This is the displacement of a throw with start
                                                // speed 10 upward and gravity 5, where positive
                                                // means below the start. It first exceeds 300 at
                                                // fall 14 (490 - 140 = 350; fall 13 gives 292), so
                                                // the phase ends 34 frames after it began.
                                                if ((fall * -terminal
                                                        + ((fall * gravity * fall) >> 1)) > limit)
                                                    this.runState(1001);
                                            }
                                        }
                                        break;
                                    default:
                                        this.handleDefault();
                                        break;
                                }
                            }
                        } else if (activeMenu != null) {
                            activeMenu.update(elapsed);
                        } else if (state == 523) {
                            if (backState == 533)
                                heldKey = backState;
                            this.tick();
                        } else if (state == 533 && !musicEnabled) {
                            this.updatePointer();
                        } else if (state != 527 && state != 536) {
                            this.handleDefault();
                        } else {
                            int oldValue = this.player.optionIndex;
                            // When isSelected is set, only 0x40000 confirms; otherwise 0x100000
                            // confirms as well.
                            int mask = isSelected ? 0x40000 : 0x140000;
                            if ((keyState & mask) != 0) {
                                // Confirming still falls through to the clamp below. A heldKey of
                                // 1000 or more returns to play with that sub-state, and lower
                                // values are screens.
                                if (heldKey >= 1000) {
                                    state = 501;
                                    this.runState(heldKey);
                                } else {
                                    switchScreen(heldKey);
                                }
                            } else if ((keyState & 0x10010) != 0) {
                                --this.player.optionIndex;
                            } else if ((keyState & 0x4040) != 0) {
                                ++this.player.optionIndex;
                            }

                            // State 527 picks options 0 to 9 and state 536 options 10 to 21. The
                            // text id is 141 + index, so 141 to 150 and 151 to 162.
                            int minValue = 0, maxValue = 9;
                            if (state != 527) {
                                minValue = 10;
                                maxValue = 21;
                            }
                            if (this.player.optionIndex < minValue)
                                this.player.optionIndex = minValue;
                            if (this.player.optionIndex > maxValue)
                                this.player.optionIndex = maxValue;

                            if (this.player.optionIndex != oldValue) {
                                this.setLines(getText(141 + this.player.optionIndex));
                            }
                        }
                    } else {
                        int cur, old;
                        switch (state) {
                            case 0:
                                switchScreen(1);
                                break;
                            case 1:
                                // Each loading state reads loadStep from case 0 and advances one
                                // step per frame, so loadStep must be 0 whenever one of these
                                // states is entered.
                                cur = loadStep;
                                switch (cur) {
                                    case 0:
                                        this.initCore();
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
                                        int count = 34;
                                        this.sprites = new Sprite[count];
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
                                            fonts[0] = new EnemySprite("/fsmall", fontColors);
                                            fonts[1] = new EnemySprite("/facme", fontColors);
                                            fonts[2] = new EnemySprite("/fsqlr", titleFontColors);
                                            fonts[1].setSpacing(-3);
                                            fonts[1].prepare();
                                            fonts[2].setSpacing(-2);
                                            // fonts[3] and activeSprite are the same object as
                                            // fonts[1], so its spacing of -3 and its preparation
                                            // apply to all three.
                                            fonts[3] = fonts[1];
                                            activeSprite = fonts[1];
                                            int size = 16;
                                            this.itemIds = new int[size];
                                            this.colY = new int[size];
                                            this.labels = new String[size];
                                            this.hints = new String[size];
                                            this.itemValues = new int[size];
                                            this.inventory = new int[21];
                                            this.rowHeight = getScreenValue(1);
                                            focus = getScreenValue(0);
                                            // bottom is the top of the 36-pixel bar at the foot of
                                            // the screen, and the list area runs from areaY down
                                            // to it.
                                            this.areaY = getScreenValue(2) + 22;
                                            int bottom = BaseCanvas.height - 36;
                                            this.listHeight = bottom - this.areaY;
                                            this.maxScroll = BaseCanvas.width - 70;
                                            // Shift binds looser than minus, so this is (width -
                                            // maxScroll) >> 1. Since maxScroll is width - 70, the
                                            // result is always 35.
                                            this.barHeight = BaseCanvas.width
                                                    - this.maxScroll >> 1;
                                            this.bgX = this.areaY + 5;
                                            this.bgY = bottom - this.bgX;
                                            // This is two thirds of the width, e.g. 160 for a
                                            // width of 240.
                                            this.bgSpeed = BaseCanvas.width
                                                    - BaseCanvas.width / 3;
                                            switchScreen(2);
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                cur = loadStep;
                                switch (cur) {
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
                                cur = loadStep;
                                switch (cur) {
                                    case 0:
                                        if (!BoxALMidlet.skipGc)
                                            System.gc();
                                        ++loadStep;
                                        break;
                                    case 1:
                                        int sheet = 123;
                                        this.preloadScreen(sheet);
                                        this.preloadScreen(++sheet);
                                        this.preloadScreen(++sheet);
                                        ++loadStep;
                                        break;
                                    default:
                                        if (isIdle()) {
                                            // A negative language index means none is stored yet,
                                            // so screen 20 is shown instead of applying the
                                            // config.
                                            if ((languageIndex = Config.readLanguage()) >= 0) {
                                                this.applyConfig();
                                                switchScreen(10);
                                            } else {
                                                switchScreen(20);
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 10:
                                old = keyState;
                                // soundOn keeps the choice even when sound is unavailable;
                                // Settings is told only when sound is available.
                                if ((old & 0x20000) != 0) {
                                    if (soundOn == 0)
                                        soundOn = 1;
                                    if (BaseCanvas.soundAvailable) {
                                        Settings.setSoundEnabled(soundOn != 0);
                                    }
                                } else if ((old & 0x40000) != 0) {
                                    soundOn = 0;
                                    if (BaseCanvas.soundAvailable) {
                                        Settings.setSoundEnabled(soundOn != 0);
                                    }
                                }
                                this.handleDefault();
                                break;
                            case 15:
                                old = keyState;
                                if ((old & 0x140000) != 0) {
                                    BaseCanvas.exitRequested = true;
                                } else {
                                    this.handleDefault();
                                }
                                break;
                            case 80:
                                this.handleDefault();
                                if (isIdle())
                                    this.switchScreen(91);
                                break;
                            case 91:
                                // State 91 takes input only while a pause is requested, but still
                                // moves to 99 once idle.
                                if (BaseCanvas.pauseRequested)
                                    this.handleDefault();
                                if (isIdle())
                                    this.switchScreen(99);
                                break;
                            default:
                                this.handleDefault();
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

}
