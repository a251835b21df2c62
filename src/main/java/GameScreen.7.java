import java.util.Vector;

/**
 * The game screen: the map cell tables and the state machine behind the building menus.
 */
public final class GameScreen extends BaseCanvas {
    int cursor2 = 0;
    static int sharedIndex;
    private static int backState;
    static Vector sharedEntries;
    Vector entries = new Vector<>();
    private boolean active;
    Player player;
    private int bonus = 0;
    int columns;
    int elapsedMs2;
    int cashDelta;
    int deltaZ;
    private int frameIndex;
    int countdown;
    int[] cursorState = new int[3];
    int chosenOption;
    private Sprite popup;
    private Sprite flashSprite;
    static int highlightedCell = -1;
    private boolean dirty3;
    boolean dirty;
    private int cursorCol;
    private int cursorRow;
    private Sprite cursor;
    private static int[] palette = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static int[] percentSteps = {50, 88, 100};
    private static int animDuration;
    private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
            {-16777216, -16711936}, {-16777216, -49088}};
    private String[] entryLabels;
    private int[] entryValues;
    private int entryCount;
    private int selectedIndex;
    private static int state;
    private static int oldState;
    static int counterX;
    int animation;
    private boolean fading;
    private int selectedValue;

    /** Minutes not yet added to the clock. */
    private int distance;

    private int accumTicks;
    int angle;
    private int arcSweepB;

    /** Which building is being looked at, walked to or talked to. */
    public static int focusedCell;

    private int tileCol = -1;
    private int tileRow = -1;
    private int offsetX;
    private int offsetY;
    private int touchX;
    private int touchY;

    /** Fee per building level. */
    private static int[] levelCosts = {0, 0, 0, 0, 0};

    /**
     * Per-cell coordinates indexed by cell in 1068; nodeX and nodeY must stay the same length.
     */
    private static short[] nodeX = {128, 118, 470, 454, 544, 212, 60, 389, 216, 164, 360, 14, 550, 218, 13, 4, 380, 568,
            342, 488};
    private static short[] nodeY = {475, 188, 476, 168, 227, 226, 380, 537, 350, 59, 75, 511, 341, 525, 226, 86, 383,
            484, 200, 26};

    /**
     * The state machine. A state either waits for the user (showing a menu or a message) and returns,
     * or sets the next state and runs it at once.
     */
    final void switchState(int newState) {
        // A chained transition sets newState and continues this loop rather than calling back in.
        // Every other path returns after the switch, and an unknown state returns through default.
        while (true) {
            GameScreen.state = newState;
            // fading is cleared on every pass, chained states included.
            this.fading = false;
            switch (GameScreen.state) {
                case 1001: {
                    GameScreen.highlightedCell = -1;
                    // A pending follow-up: values from 1000 on are states, the rest are screens.
                    if (this.animation != 0) {
                        if (this.animation >= 1000) {
                            // This is a nested call. animation is reset to 0 only after it
                            // returns, so any value the called state stores in animation is
                            // dropped.
                            this.switchState(this.animation);
                        } else {
                            if (this.animation == 524) {
                                // backState is set only for screen 524.
                                GameScreen.backState = 1001;
                            }
                            this.switchScreen(this.animation);
                        }
                        this.animation = 0;
                        break;
                    }
                    this.arcSweepB = 0;
                    this.columns = 0;
                    this.cashDelta = 0;
                    this.deltaZ = 0;
                    this.frameIndex = 0;
                    this.elapsedMs2 = 0;
                    if (this.player.hasError()) {
                        // Error pattern used by every acting state: remember the current state in
                        // oldState and show 1060. Clearing the error through 1061 runs that state
                        // again.
                        GameScreen.oldState = 1001;
                        newState = 1060;
                        continue;
                    }
                    this.dirty = false;
                    this.player.performAction(17);
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1001;
                        newState = 1060;
                        continue;
                    }
                    if (this.cursor != null) {
                        this.cursor = null;
                    }
                    this.resetCounters();
                    this.openPanel(1, 8);
                    break;
                }

                case 1002: {
                    final int cell = GameScreen.focusedCell;
                    final int arg = GameScreen.itemTable[cell][0];
                    final int type = GameScreen.objectTable[arg][2];
                    if (this.player.emergencyMode) {
                        // 20 is 0x14, so the type-20 exception lies inside the 0x10 group. Other
                        // 0x10 types need access to this cell.
                        if ((type & 0xf0) == 0x10 && (type == 20 || this.player.hasAccess(cell))) {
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
                    this.scrollTo(GameScreen.cellX(cell) + (GameScreen.objectTable[arg][0] >> 1) + scrollOffset,
                            GameScreen.cellY(cell) + (GameScreen.objectTable[arg][1] >> 1));
                    // Subtracted only when touchX is larger, so a touchX at or below the offset is
                    // kept as it is.
                    this.touchX -= ((this.touchX > scrollOffset) ? scrollOffset : 0);
                    this.showMenu((String) null, 1, 3, 0, 1001);
                    // Menu entries depend on the kind of building; 512 marks an enabled entry, 516 a disabled one.
                    switch (type & 0xf0) {
                        case 0x10: {
                            addItemFromId(512, 235, 533);
                            break;
                        }

                        case 0x30: {
                            int addArg = 512;
                            // Only cells with a reward entry (column 2 above -1) get the 1026
                            // entry. If isFocusAvailable is false, 1026 is enabled and addArg
                            // turns the next 1071 entry off. If it is true, 1026 is disabled and
                            // 1071 keeps its own check.
                            if (GameScreen.itemTable[cell][2] > -1) {
                                if (this.isFocusAvailable()) {
                                    addItemFromId(516, 227, 1026);
                                    this.pause(30);
                                } else {
                                    addItemFromId(512, 227, 1026);
                                    this.pause(30);
                                    addArg = 516;
                                }
                            }
                            // Thresholds on flags[0]: 2 for 1010, 3 for 1071, 4 for 1090 and 1091.
                            addItemFromId((this.player.flags[0] >= 3) ? addArg : 516, 228, 1071);
                            this.pause(360);
                            // Cell 11 never gets the 1090 and 1091 entries.
                            if (cell != 11) {
                                addItemFromId((this.player.flags[0] >= 4) ? 512 : 516, 484, 1090);
                                this.pause(180);
                            }
                            addItemFromId((this.player.flags[0] >= 2) ? 512 : 516, 169, 1010);
                            this.pause(180);
                            if (cell != 11) {
                                boolean enabled = this.player.flags[0] >= 4 && !this.player.isCompleted(cell);
                                // For cell 18, once 8 cells are completed and cell 30 is not, the
                                // entry is enabled regardless of flags[0] or the cell's own
                                // completion. State 1091 maps the same case to cursor2 666.
                                if (cell == 18 && this.player.getCompletedCount() >= 8 && !this.player.isCompleted(30)) {
                                    enabled = true;
                                }
                                addItemFromId(enabled ? 512 : 516, 485, 1091);
                                this.pause(120);
                            }
                            // counterX is set only for 0x30 buildings.
                            GameScreen.counterX = 5;
                            break;
                        }

                        case 0x40: {
                            int addArg = 512;
                            if (GameScreen.itemTable[cell][2] > -1) {
                                if (this.isFocusAvailable()) {
                                    addItemFromId(516, 229, 1026);
                                    this.pause(30);
                                } else {
                                    addItemFromId(512, 229, 1026);
                                    this.pause(30);
                                    addArg = 516;
                                }
                            }
                            addItemFromId((this.player.flags[0] >= 4) ? addArg : 516, 230, 1037);
                            this.pause(150);
                            break;
                        }

                        case 0x50: {
                            int addArg = 512;
                            if (GameScreen.itemTable[cell][2] > -1) {
                                if (this.isFocusAvailable()) {
                                    addItemFromId(516, 229, 1026);
                                    this.pause(30);
                                } else {
                                    addItemFromId(512, 229, 1026);
                                    this.pause(30);
                                    addArg = 516;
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
                                // For text 0x46 the blocked check replaces addArg and overrides
                                // what the 1026 branch set. With 0xe8 that value stays.
                                if (turnInActionTextId == 0x46) {
                                    addArg = this.player.isBlocked(cell) ? 516 : 512;
                                }
                                addItemFromId((this.player.flags[0] >= 4) ? addArg : 516, turnInActionTextId, 1041);
                                this.pause(90);
                            }
                            break;
                        }

                        case 0x60: {
                            // Enabled only while amountDue is above 0.
                            addItemFromId((0 >= this.player.amountDue) ? 516 : 512, 233, 1031);
                            this.pause(30);
                            break;
                        }
                    }
                    // Every building menu ends with the 1011 entry.
                    addItemFromId(this.player.serviceAvailable ? 512 : 516, 234, 1011);
                    this.pause(60);
                    this.layoutEntries();
                    // The selection starts at the last entry and moves one step before its value
                    // is read.
                    this.selectedIndex = this.entryCount - 1;
                    this.moveSelection(1);
                    this.selectedValue = this.entryValues[this.selectedIndex];
                    this.arcSweepB = GameScreen.angleFor(this.entryValues[this.selectedIndex]);
                    break;
                }

                case 1003: {
                    this.resetCounters();
                    this.setSlot(134);
                    this.openPanel(1, 9);
                    this.setSlot(142);
                    // Example: tileCol 3 and touchX - offsetX 340 give (3 + 340 / 170) >> 2 = 5 >>
                    // 2 = 1. The shift rounds down, so -1 >> 2 is -1.
                    this.cursorCol = (this.tileCol + ((this.touchX - this.offsetX) / 170)) >> 2;
                    // Only a negative tileCol is clamped to column 0; the row is capped at 1.
                    if (this.tileCol < 0) {
                        this.cursorCol = 0;
                    }
                    this.cursorRow = (this.tileRow + ((this.touchY - this.offsetY) / 170)) >> 2;
                    if (this.cursorRow > 1) {
                        this.cursorRow = 1;
                    }
                    break;
                }

                case 1010: {
                    this.player.performAction(1);
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1010;
                        newState = 1060;
                        continue;
                    }
                    this.configure(0, 1, 1088);
                    break;
                }

                case 1011: {
                    this.player.performAction(3);
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1011;
                        newState = 1060;
                        continue;
                    }
                    // With no money only a message is shown. Otherwise text 18 leads to 511 and
                    // text 19 back to the building menu.
                    if (this.player.money <= 0) {
                        this.showMenu((String) null, 0, 3, 0, 1002);
                        this.showMessage(BaseCanvas.getText(237), -1);
                        break;
                    }
                    this.showMenu((String) null, 1, 3, 0, 1002);
                    this.queueMessage(BaseCanvas.getText(238), -1);
                    addItemFromId(512, 18, 511);
                    addItemFromId(512, 19, 1002);
                    this.layoutEntries();
                    break;
                }

                case 1026: {
                    this.commitTicks();
                    // When commitTicks leaves dirty3 set, the flow goes to 1087 with variant 7,
                    // and oldState keeps this state for the return.
                    if (this.dirty3) {
                        GameScreen.oldState = GameScreen.state;
                        this.cursorState[0] = 7;
                        newState = 1087;
                        continue;
                    }
                    this.player.setActivity(13);
                    final int arg = GameScreen.itemTable[GameScreen.focusedCell][2];
                    // If column 2 is -1, nothing is shown and no next state is set.
                    if (arg > -1) {
                        final short[] rewardEntry = GameScreen.rewards[arg];
                        // Collect one line per unmet requirement.
                        String requirementText = "";
                        if (rewardEntry[0] > this.player.getExperience()) {
                            requirementText = new StringBuffer().append(requirementText).append("\n")
                                .append(rewardEntry[0] - this.player.getExperience()).append(BaseCanvas.getText(267)).toString();
                        }
                        if (rewardEntry[2] > this.player.getReputation()) {
                            requirementText = new StringBuffer().append(requirementText).append("\n")
                                .append(rewardEntry[2] - this.player.getReputation()).append(BaseCanvas.getText(268)).toString();
                        }
                        final int itemType = GameScreen.objectTable[GameScreen.itemTable[GameScreen.focusedCell][0]][2];
                        if ((itemType & 0xf0) == 0x30) {
                            // Column 3 minus 7 indexes the five-entry levelCosts, so 0x30
                            // buildings need a column 3 from 7 to 11. 1027, 1055 and 1071 use the
                            // same offset.
                            final int _tier = GameScreen.itemTable[GameScreen.focusedCell][3] - 7;
                            final int neededBalance = GameScreen.levelCosts[_tier];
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
                        this.showMenu((String) null, 17, 0, 1027, 0);
                        int _msgType = 2;
                        if ((itemType & 0xf0) == 0x30) {
                            _msgType = 5;
                        }
                        this.showMessage(msgText, _msgType);
                    }
                    break;
                }

                case 1027: {
                    final int arg = GameScreen.itemTable[GameScreen.focusedCell][2];
                    if (arg > -1) {
                        final short[] requirementEntry = GameScreen.rewards[arg];
                        final int neededResLv = GameScreen.itemTable[GameScreen.focusedCell][3] - 7;
                        String lvReqText = null;
                        int unmetRequirements = 0;
                        final int maxNorcon = requirementEntry[3];
                        if (maxNorcon > 0) {
                            for (int i = 0; i < 5; i++) {
                                // Counts how many of the first five records are above the needed
                                // level; records needs at least five rows.
                                if (this.player.records[i][1] > neededResLv) {
                                    unmetRequirements++;
                                }
                            }
                            // Example: column 3 of the reward is 3 and two records are above the
                            // level, so one more is needed and the singular texts 272 and 274 are
                            // used.
                            final int finalNeededNorcon = maxNorcon - unmetRequirements;
                            if (finalNeededNorcon > 0) {
                                final String baseText = new StringBuffer().append(BaseCanvas.getText(270)).append(finalNeededNorcon).toString();
                                if (finalNeededNorcon > 1) {
                                    // The level is shown one-based.
                                    lvReqText = new StringBuffer().append(baseText).append(BaseCanvas.getText(271)).append(neededResLv + 1).append(BaseCanvas.getText(273)).toString();
                                } else {
                                    lvReqText = new StringBuffer().append(baseText).append(BaseCanvas.getText(272)).append(neededResLv + 1).append(BaseCanvas.getText(274)).toString();
                                }
                            }
                        }
                        // There is no message when column 3 of the reward is 0 or less or enough
                        // records already qualify, and the flow goes straight to 1001.
                        if (lvReqText == null) {
                            newState = 1001;
                            continue;
                        }
                        this.showMenu((String) null, 17, 0, 1001, 0);
                        int _msgType2 = 2;
                        final int itemBase = GameScreen.objectTable[GameScreen.itemTable[GameScreen.focusedCell][0]][2];
                        if ((itemBase & 0xf0) == 0x30) {
                            _msgType2 = 5;
                        }
                        this.showMessage(lvReqText, _msgType2);
                    }
                    break;
                }

                case 1031: {
                    this.player.performAction(16);
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1031;
                        newState = 1060;
                        continue;
                    }
                    // With enough money, text 18 leads to 1032, which calls payDue, and text 19
                    // back to 1001. Otherwise only the message is shown.
                    if (this.player.money >= this.player.amountDue) {
                        this.showMenu((String) null, 1, 3, 0, 1002);
                        this.queueMessage(new StringBuffer().append(BaseCanvas.getText(276)).append(this.formatNumber(this.player.amountDue, 0)).toString(), 4);
                        addItemFromId(512, 18, 1032);
                        addItemFromId(512, 19, 1001);
                        this.layoutEntries();
                    } else {
                        this.showMenu((String) null, 0, 3, 0, 1002);
                        this.showMessage(BaseCanvas.getText(237), 4);
                    }
                    break;
                }

                case 1032: {
                    this.player.payDue();
                    this.commitTicks();
                    // Same dirty3 check, but the return is to 1001 rather than to this state.
                    if (this.dirty3) {
                        GameScreen.oldState = 1001;
                        this.cursorState[0] = 7;
                        newState = 1087;
                        continue;
                    } else {
                        newState = 1001;
                        continue;
                    }
                }

                case 1037: {
                    this.player.performAction(5);
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1037;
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
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1041;
                        newState = 1060;
                        continue;
                    }
                    if (this.checkTimeWindow()) {
                        return;
                    }
                    this.commitTicks();
                    if (this.dirty3) {
                        GameScreen.oldState = GameScreen.state;
                        this.cursorState[0] = 7;
                        newState = 1087;
                        continue;
                    }
                    // Tracking another cell gives message 254. The tracked cell goes to 1055 when
                    // flags[2] is 1, and back to 1001 otherwise.
                    if (this.player.tracking) {
                        if (this.player.trackedCell != GameScreen.focusedCell) {
                            this.showMenu((String) null, 17, 0, 1001, 0);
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
                        this.showMenu((String) null, 6, 0, 1043, 0);
                        this.showMessage(BaseCanvas.getText(260), 1);
                        break;
                    }
                    this.showMenu((String) null, 17, 0, 1001, 0);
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
                    this.showMenu((String) null, 6, 0, 1045, 0);
                    this.showMessage(BaseCanvas.getText(265), 1);
                    break;
                }

                case 1045: {
                    this.configure(0, 1, 1046);
                    break;
                }

                case 1046: {
                    this.player.finishTracking();
                    this.cursorState[0] = 1;
                    newState = 1087;
                    continue;
                }

                case 1055: {
                    // flags[2] equal to 1 is what routes 1041 here; clearing it ends that route.
                    this.player.flags[2] = 0;
                    this.player.recordCell(GameScreen.focusedCell);
                    final int playerLevel = GameScreen.itemTable[this.player.trackedCell][3] - 7;
                    final int playerInf = playerLevel + 1;
                    // rank becomes the tracked building's one-based level. Text 257 is used for a
                    // rank above 1, 258 otherwise.
                    this.player.rank = playerInf;
                    this.player.bonusCount = 0;
                    this.player.penaltyCount = 0;
                    if (this.player.rank > playerInf) {
                        this.player.rank = playerInf;
                    }
                    this.player.tracking = false;
                    this.player.setActivity(6);
                    this.player.rating = 5;
                    this.cursorState[0] = 2;
                    this.showMenu((String) null, 17, 0, 1087, 0);
                    final String killedText = new StringBuffer().append(BaseCanvas.getText(256)).append(this.player.rank)
                        .append(BaseCanvas.getText((this.player.rank > 1) ? 257 : 258)).toString();
                    this.showMessage(killedText, 1);
                    break;
                }

                case 1060: {
                    // Shows the player's pending error and returns to oldState afterwards.
                    if (this.player.errorCode == 6) {
                        this.countdown = 60;
                        newState = 1085;
                        continue;
                    } else if (this.player.errorCode == 4) {
                        // Only error code 4 offers 1061, which clears the error before returning.
                        this.showMenu((String) null, 4, 5, GameScreen.oldState, 1061);
                    } else {
                        this.showMenu((String) null, 6, 0, GameScreen.oldState, 0);
                    }
                    this.showMessage(this.player.getErrorMessage(), -1);
                    break;
                }

                case 1061: {
                    // State 1001 checks hasError before acting, so returning to it with the error
                    // still set would lead straight back to 1060.
                    this.player.clearError();
                    newState = GameScreen.oldState;
                    continue;
                }

                case 1065: {
                    this.showMenu((String) null, 17, 0, 1001, 0);
                    this.showMessage(BaseCanvas.getText(277), -1);
                    break;
                }

                case 1066: {
                    final String forbiddenMsg = BaseCanvas.getText(279);
                    this.showMenu((String) null, 1, 3, 0, 1001);
                    this.queueMessage(forbiddenMsg, -1);
                    addItemFromId(512, 18, 1068);
                    addItemFromId(512, 19, 1001);
                    this.layoutEntries();
                    break;
                }

                case 1067: {
                    this.showMenu((String) null, 17, 0, 1001, 0);
                    this.showMessage(BaseCanvas.getText(278), 4);
                    break;
                }

                case 1068: {
                    String alertText = null;
                    this.player.refresh();
                    if (this.player.visits > 3) {
                        // Influence is read before recalculate so the message can report the gain.
                        // Text 286 is used for a gain above 1, 287 otherwise.
                        final int prevWelfare = this.player.influence;
                        this.player.recalculate();
                        // Move the focus to the first matching cell of kind 4 inside the bounds.
                        for (int idx = 0; idx < GameScreen.itemTable.length; idx++) {
                            if (GameScreen.itemTable[idx][0] == 4 && GameScreen.nodeX[idx] < GameScreen.rightLimit(GameScreen.nodeY[idx])
                                    && GameScreen.nodeY[idx] > GameScreen.upperLimit(GameScreen.nodeX[idx])) {
                                GameScreen.focusedCell = idx;
                                break;
                            }
                        }
                        final int influenceGained = this.player.influence - prevWelfare;
                        alertText = new StringBuffer().append(BaseCanvas.getText(285)).append(influenceGained)
                            .append((influenceGained > 1) ? BaseCanvas.getText(286) : BaseCanvas.getText(287)).toString();
                    } else if (this.player.amountDue > 0) {
                        alertText = new StringBuffer().append(BaseCanvas.getText(283)).append(this.formatNumber(this.player.amountDue, 0))
                            .append(BaseCanvas.getText(284)).toString();
                    }
                    // updateFocus runs with emergencyMode on. The flag is turned off right after,
                    // and dirty3 is cleared.
                    this.player.emergencyMode = true;
                    this.updateFocus();
                    this.dirty3 = false;
                    this.player.emergencyMode = false;
                    // Variant 6 makes 1087 set animDuration to 4000 and cursorState[2] to -1.
                    this.cursorState[0] = 6;
                    if (alertText != null) {
                        this.showMenu((String) null, 17, 0, 1087, 0);
                        this.showMessage(alertText, 4);
                    } else {
                        newState = 1087;
                        continue;
                    }
                    break;
                }

                case 1071: {
                    this.player.performAction(4);
                    GameScreen.highlightedCell = -1;
                    if (this.player.hasError()) {
                        GameScreen.oldState = 1071;
                        newState = 1060;
                        continue;
                    }
                    if (this.checkTimeWindow()) {
                        return;
                    }
                    final int _porTemp = GameScreen.itemTable[GameScreen.focusedCell][3] - 7;
                    // The fee is the level cost. It is waived when the player owns this cell and
                    // flags[0] is at least 6, and the one-based level goes to configure.
                    this.bonus = GameScreen.levelCosts[_porTemp];
                    if (this.player.ownedCell == GameScreen.focusedCell && this.player.flags[0] >= 6) {
                        this.bonus = 0;
                    }
                    this.configure(1, _porTemp + 1, 513);
                    break;
                }

                case 1075: {
                    final int arg = GameScreen.itemTable[GameScreen.focusedCell][0];
                    // Opening hour of the building.
                    final int day0 = GameScreen.objectTable[arg][3];
                    // Pending minutes count toward the hour. Example: hour 8, minute 50, distance
                    // 20 gives 70 / 60 = 1, so 9 is compared with the opening hour.
                    if ((this.player.minute + this.distance) / 60 + this.player.hour < day0) {
                        this.showMenu((String) null, 1, 3, 0, 1001);
                        this.queueMessage(new StringBuffer().append(BaseCanvas.getText(288)).append(day0).append(BaseCanvas.getText(289)).toString(), -1);
                        addItemFromId(512, 18, 1076);
                        addItemFromId(512, 19, 1001);
                        this.layoutEntries();
                    } else {
                        // Closing hour of the building.
                        final int day1 = GameScreen.objectTable[arg][4];
                        this.showMenu((String) null, 17, 0, 1001, 0);
                        // A closing hour of 24 or more is shown as "00".
                        this.showMessage(new StringBuffer().append(BaseCanvas.getText(290)).append(day0).append(":00-")
                            .append((day1 < 24) ? new StringBuffer().append("").append(day1).toString() : "00").append(":00").toString(), -1);
                    }
                    break;
                }

                case 1076: {
                    final int arg = GameScreen.itemTable[GameScreen.focusedCell][0];
                    final int day0 = GameScreen.objectTable[arg][3];
                    // Minutes left until the opening hour.
                    final int targetOffset = 60 - this.player.minute + (60 * (day0 - this.player.hour - 1)) - this.distance;
                    final int alreadyWalked = this.accumTicks;

                    this.angle += alreadyWalked;
                    this.angle += GameScreen.angleFor(targetOffset);

                    // Pending distance is added here too, so the example advances 70 minutes to
                    // 10:00. distance must be zeroed after this call or those minutes would count
                    // twice.
                    this.player.advanceTime(targetOffset + this.distance);

                    this.distance = 0;
                    this.accumTicks = 0;
                    this.updateFocus();
                    // 515 is a screen, not a state, so it is switched to. Any other oldState runs
                    // again as a state.
                    if (GameScreen.oldState == 515) {
                        this.switchScreen(515);
                        break;
                    }
                    newState = GameScreen.oldState;
                    continue;
                }

                case 1080: {
                    this.showMenu((String) null, 17, 0, 1085, 0);
                    this.showMessage(new StringBuffer().append(BaseCanvas.getText(291)).append(this.formatNumber(this.player.amountDue, 0)).append(BaseCanvas.getText(292)).toString(), -1);
                    break;
                }

                case 1083: {
                    final int aCompanyHumor = this.player.rating;
                    int resTextId;
                    // Rating bands of 20: below 20 gives text 395, and 80 or more gives 391.
                    if (aCompanyHumor < 20) {
                        resTextId = 395;
                    } else if (aCompanyHumor < 40) {
                        resTextId = 394;
                    } else if (aCompanyHumor < 60) {
                        resTextId = 393;
                    } else if (aCompanyHumor < 80) {
                        resTextId = 392;
                    } else {
                        resTextId = 391;
                    }
                    this.showMenu((String) null, 17, 0, 1085, 0);
                    this.showMessage(BaseCanvas.getText(resTextId), -1);
                    break;
                }

                case 1085: {
                    this.showMenu((String) null, 17, 0, 1001, 0);
                    break;
                }

                case 1087: {
                    this.resetCounters();
                    this.openPanel(26, 0);
                    this.cursorState[1] = 0;
                    // cursorState[0] picks the variant. 6 gets the long animation, 8 loads the
                    // sprites and 9 recomputes the cursor cell; 1, 2 and 7 keep the defaults.
                    if (this.cursorState[0] == 6) {
                        this.cursorState[2] = -1;
                        GameScreen.animDuration = 4000;
                    } else {
                        this.cursorState[2] = 0;
                    }
                    if (this.cursorState[0] == 8) {
                        this.popup = ImageLoader.loadSprite(49);
                        this.flashSprite = ImageLoader.loadFrames(51, 4);
                    }
                    if (this.cursorState[0] == 9) {
                        this.setSlot(134);
                        this.setSlot(142);
                        // This is the same cursor cell as in 1003, without its clamps.
                        this.cursorCol = (this.tileCol + ((this.touchX - this.offsetX) / 170)) >> 2;
                        this.cursorRow = (this.tileRow + ((this.touchY - this.offsetY) / 170)) >> 2;
                    }
                    this.layoutEntries();
                    break;
                }

                case 1088: {
                    this.showMenu((String) null, 1, 3, 0, 1010);
                    this.queueMessage(BaseCanvas.getText(483), -1);
                    final int purchaseStore = this.player.getOptionCount();
                    // One entry per option, at most four, and all lead to 1089.
                    if (purchaseStore > 0) {
                        addItemFromId(512, 475, 1089);
                    }
                    if (purchaseStore > 1) {
                        addItemFromId(512, 476, 1089);
                    }
                    if (purchaseStore > 2) {
                        addItemFromId(512, 477, 1089);
                    }
                    if (purchaseStore > 3) {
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
                    this.cursor2 = this.findItemArg(GameScreen.focusedCell);
                    this.player.setActivity(23);
                    this.changeState(531);
                    break;
                }

                case 1091: {
                    this.cursor2 = this.findItemArg(GameScreen.focusedCell);
                    if (GameScreen.focusedCell == 18 && this.player.getCompletedCount() >= 8) {
                        // This is the same cell-18 case that enables this entry in 1002.
                        this.cursor2 = 666;
                    }
                    this.player.setActivity(2);
                    this.changeState(532);
                    break;
                }

                case 1092: {
                    this.showMenu((String) null, 1, 3, 0, 1001);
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
}
