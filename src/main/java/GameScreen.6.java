import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {
    int tickCount = 0;
    static int currentState;
    private static int lastScreen;
    private static int languageIndex;
    static Vector activeLines;
    Vector textLines = new Vector();
    private Vector savedLines;
    private boolean scrollable;
    private static ScreenEffect screenEffect;
    private static Image logoImage;
    GameData gameData;
    static int frameIndex;
    private int savedProgress = 1;
    int soundEnabled = 1;
    int vibrationEnabled = 1;
    private int musicTrack = 0;
    private int[] levelScores = new int[20];
    int scoreGained;
    int totalGained;
    int auxX;
    int auxY;
    int resultTimer;
    int[] resultFlags = new int[3];
    int resultValue;
    private Sprite extraSprite;
    private boolean paused;
    private boolean redraw;
    Sprite[] sprites;
    private static int[] paletteColors = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static String[] logoNames = {"C2M_logo", "actlogo", "ghlogo"};
    private static boolean storageFailed = false;
    private static int[] percentSteps = {50, 88, 100};
    private int iconWidth;
    private int iconHeight;
    private static int[][] menuColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}, {-16777216, -8355712},
            {-16777216, -16711936}, {-16777216, -49088}};
    private static int[][] dialogColors = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
    private int[] itemTypes;
    private int[] itemData;
    private String[] itemLabels;
    private String[] itemTexts;
    private int[] itemValues;
    private int[] stateSelections;
    private int itemCount;
    private int selectedItem;
    private int itemHeight;
    private int itemSpacing;
    private int itemsTop;
    int visibleItems;
    int scrollOffset;
    private int firstSelectable;
    private boolean altKeys;
    private String title;
    private int confirmTarget;
    private int backTarget;
    private int menuHeight;
    private int menuTop;
    private int textTop;
    private int textHeight;
    private int textWidth;
    int lineHeight;
    static int globalTicks;
    int nextState;
    int fadeTime = 250;
    private boolean hasText;
    private int lastCommand = -1;
    private boolean keepBattleSprites = true;
    private int targetValue;
    private int barStart;
    private int barValue;
    int arcAngle;
    private int targetAngle;
    public static int shownValue;
    private int transitionOffset = -1;
    private int barSteps;
    private int currentLevel;
    private Image backgroundImage = null;
    public static int selectedLevel;
    // quarter sine curve scaled to 0..1024, sampled in 32 steps
    private static short[] easingTable = {0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724,
            759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024};
    private int[][] itemTable = {{13, 373, 0, 0}, {15, 374, 1, 1}, {17, 375, 2, 2}, {12, 377, 3, 3}, {14, 378, 4, 4},
            {16, 380, 6, 5}, {18, 381, 5, 6}, {19, 382, 7, 7}};

    public final void addResult(int amount, int bonus, int kind, int extra) {
        // Taking the deltas around the GameData call means only this call's gain is shown.
        int oldScore = gameData.score;
        int oldTotal = gameData.getTotal();
        gameData.addResult(amount, bonus, kind, extra);
        totalGained = gameData.getTotal() - oldTotal;
        scoreGained = gameData.score - oldScore;
        resultTimer = 60;
        arcAngle = 360;
        // Kind 5 with a non-zero amount sets 1087 as the next state.
        if (kind == 5 && amount != 0) {
            resultFlags[0] = 8;
            nextState = 1087;
        }
    }

    public final void startTransition() {
        nextState = 1068;
        transitionOffset = -300;
        arcAngle = 360;
    }

    public final void finishGame() {
        // This save happens while gameData is still present.
        saveGame();
        if (gameData.completed) {
            // Dropping the game and saving again stores the no-game flag, so a completed game
            // cannot be resumed.
            gameData = null;
            saveGame();
            doChangeState(100);
        } else {
            doChangeState(501);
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
                // These states expect screenEffect to exist on exit; it is disposed and cleared.
                screenEffect.dispose();
                screenEffect = null;
                break;
            case 520:
                if (extraSprite != null) {
                    extraSprite = null;
                }
                break;
            case 527:
            case 536:
                Sprite.release(44);
                extraSprite = null;
                break;
            case 533:
                // Battle sprites stay loaded while keepBattleSprites is set.
                if (!keepBattleSprites) {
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
        if (!BoxALMidlet.skipGc) {
            System.gc();
        }
    }

    private void drawSplash(Graphics tg, boolean withVersion) {
        // The logo moves up only when the version line is drawn on a screen with a footer.
        int dy = withVersion && BaseCanvas.hasFooter ? getScreenValue(3) : 0;
        fillScreen(tg, 16777215);
        drawLogo(tg, dy);
        if (withVersion) {
            viewHeight = BaseCanvas.fullHeight;
            tg.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            selectScreen(0);
            setCurrentValue(2);
            int i = BaseCanvas.screenWidth >> 1;
            drawText(tg, BaseCanvas.getText(0) + " " + BaseCanvas.getText(1), i, 0, 17);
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

    private static void drawFooterText(Graphics tg, String version, int width, int side) {
        int x;
        // Side 4 is Graphics.LEFT and puts the text 2 pixels from the left edge. Any other value
        // right-aligns it with a 2 pixel margin.
        if (side == 4) {
            x = 2;
        } else {
            x = BaseCanvas.screenWidth - width - 2;
        }
        // Anchor 36 is BOTTOM | LEFT, so the text's bottom edge sits at screenHeight + 4.
        drawText(tg, version, x, BaseCanvas.screenHeight + 4, 36);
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
            savedProgress = dis.readInt();
            soundEnabled = dis.readInt();
            if (BaseCanvas.nativeSoundControl) {
                SoundPlayer.setEnabled(soundEnabled != 0);
            }
            vibrationEnabled = dis.readInt();
            musicTrack = dis.readInt();
            if (dis.readInt() > 0) {
                gameData = new GameData(this);
                gameData.load(dis);
                // A loaded game at stage 0 counts as no game.
                if (gameData.stage == 0) {
                    gameData = null;
                }
            } else {
                gameData = null;
            }
            dis.close();
            bais.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private int findItemSlot(int itemType) {
        // Matches column 0 and returns column 3, so type 16 gives 5. An unknown type gives -1.
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == itemType) {
                return itemTable[i][3];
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
            dos.writeInt(savedProgress);
            dos.writeInt(soundEnabled);
            dos.writeInt(vibrationEnabled);
            dos.writeInt(musicTrack);
            // loadGame reads the game block only when this flag is positive.
            if (gameData != null) {
                dos.writeInt(1);
                gameData.save(dos);
            } else {
                dos.writeInt(0);
            }
            byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
            // Errors are swallowed here; a failed write only shows in storageFailed.
            writeRecord("GH3BSP-savegame", b);
        } catch (Exception ignored) {
        }
    }

    private static boolean writeRecord(String record, byte[] data) {
        // A null or empty name writes nothing but still reports success.
        if (record != null && !"".equals(record)) {
            try {
                RecordStore rs;
                // The store holds a single record. Once it exists it is overwritten at id 1, and
                // the first add in an empty store gets id 1.
                if ((rs = RecordStore.openRecordStore(record, true)).getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
                return true;
            } catch (Exception ignored) {
                storageFailed = true;
                return false;
            }
        }
        return true;
    }

    private static byte[] readRecord(String record) {
        byte[] data = null;
        try {
            RecordStore rs;
            // A missing store or record ends in the catch and yields null.
            data = (rs = RecordStore.openRecordStore(record, false)).getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Opens a menu whose title is given by a text id.
     */
    private void showMessageId(int title, int dataId, int backTo, int confirmTarget, int backTarget) {
        showMenu(BaseCanvas.getText(title), dataId, backTo, confirmTarget, backTarget);
    }

    /**
     * Opens a menu.
     *
     * @param title         title
     * @param confirmTarget state entered on confirm
     * @param backTarget    state entered on back
     */
    private void showMenu(String title, int dataId, int backTo, int confirmTarget, int backTarget) {
        clearItems();
        this.title = title;
        this.confirmTarget = confirmTarget;
        this.backTarget = backTarget;
        openMenu(dataId, backTo);
    }

    private void clearItems() {
        lastCommand = -1;
        itemsTop = 0;
        itemCount = 0;
        altKeys = false;
        scrollOffset = 0;
        selectedItem = -1;
        firstSelectable = -1;
        backTarget = 0;
        confirmTarget = 0;
        // All 16 slots are reset, matching the cap in addItem.
        for (int i = 0; i < 16; i++) {
            itemLabels[i] = null;
            itemTexts[i] = null;
            itemTypes[i] = -1;
            itemData[i] = -1;
            itemValues[i] = 0;
        }
        textLines.removeAllElements();
        if (!BoxALMidlet.skipGc) {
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
            itemLabels[itemCount] = dispText;
            itemData[itemCount] = dataId;
            // the first selectable item gets the initial focus
            if ((itemType & 0x200) != 0 && firstSelectable < 0) {
                firstSelectable = itemCount;
                selectedItem = itemCount;
            }
            itemCount++;
        }
    }

    private void setItemText(int textId) {
        // Targets the most recently added item, so at least one item must exist.
        int index = itemCount - 1;
        itemTexts[index] = BaseCanvas.getText(textId);
    }

    private void setItemValue(int value) {
        // Like setItemText, this targets the last added item.
        int index = itemCount - 1;
        itemValues[index] = value;
    }

    private void setTitleFromId(int textId) {
        showList(BaseCanvas.getText(textId));
    }

    /**
     * Wraps a text into the line list; ignored while menu items are shown.
     *
     * @param text content
     */
    private void showList(String text) {
        if (itemCount > 0) {
            return;
        }
        activeLines = textLines;
        wrapText(text, textWidth, 0);
    }

    private void layoutItems() {
        // Menu states 100 to 120 restore their remembered selection, but only if that item is
        // selectable.
        if (currentState >= 100 && currentState <= 120) {
            restoreSelection(stateSelections[currentState - 100]);
        }
        int menuH = this.menuHeight;
        int menuY = this.menuTop;
        if (BaseCanvas.tallScreenLayout && currentState == 100 && BaseCanvas.screenHeight > 130) {
            menuY += 10;
        }
        int optionCount;
        int slotSize;
        if (itemCount > 0) {
            // Example: a 100 pixel menu with 20 pixel items shows 5 rows. With 3 items, the 40
            // spare pixels give gaps of min(40 / 4, 10) = 10, and the block starts 10 pixels below
            // menuY.
            visibleItems = menuH / this.itemHeight;
            optionCount = Math.min(itemCount, visibleItems);
            slotSize = this.itemHeight;
        } else {
            menuY = textTop;
            menuH = textHeight;
            visibleItems = textHeight / lineHeight;
            optionCount = Math.min(textLines.size(), visibleItems);
            slotSize = lineHeight;
            scrollable = textLines.size() > visibleItems;
        }
        int remaining = menuH - optionCount * slotSize;
        // Gaps are capped at half a slot rounded up, or one and a half slots with wide spacing.
        int maxGap = slotSize + 1 >> 1;
        if (Config.wideSpacing) {
            maxGap = slotSize + (slotSize >> 1);
        }
        itemSpacing = Math.min(remaining / (optionCount + 1), maxGap);
        // Centers the block: the spare space minus the inner gaps, halved.
        itemsTop = menuY + (remaining - itemSpacing * (optionCount - 1) >> 1);
        while (selectedItem > scrollOffset + visibleItems - 1) {
            scrollOffset++;
        }
        // Menus without a confirm target act on the focused item at once.
        if (confirmTarget == 0 && itemCount > 0 && selectedItem >= 0) {
            processDataItem();
        }
    }

    private void restoreSelection(int index) {
        if (index >= 0 && (itemTypes[index] & 0x200) != 0) {
            this.selectedItem = index;
        }
    }

    private void handleInput() {
        int cmd = 0;
        int evt = 512;
        int confirmKeys = altKeys ? 131072 : 135200;
        int backKeys = altKeys ? 262144 : 1310720;
        if ((super.keysPressed & confirmKeys) != 0) {
            // Type 514 items never supply their own command. Like items with data 0 or -1, they
            // fall back to confirmTarget.
            if (selectedItem >= 0 && (evt = itemTypes[selectedItem]) != 514) {
                cmd = itemData[selectedItem];
            }
            if (cmd == 0 || cmd == -1) {
                evt = 512;
                cmd = confirmTarget;
            }
        } else if ((super.keysPressed & backKeys) != 0) {
            cmd = backTarget;
        }
        if (cmd > 0) {
            switch (evt) {
                case 512:
                case 514:
                    // Commands from 1000 up run as actions, with the state set to 501 first.
                    // Smaller ones are states.
                    if (cmd >= 1000) {
                        currentState = 501;
                        runCommand(cmd);
                        return;
                    }
                    doChangeState(cmd);
                    return;
                case 518:
                    // Language item data is the language index plus one.
                    languageIndex = cmd - 1;
                    loadLanguage();
                    doChangeState(confirmTarget);
                    return;
                case 1537:
                    // Command 1 toggles sound and 2 toggles vibration; both are saved at once.
                    switch (cmd) {
                        case 1:
                            soundEnabled ^= 1;
                            if (BaseCanvas.nativeSoundControl) {
                                SoundPlayer.setEnabled(soundEnabled != 0);
                            }
                            setSoundEnabled(soundEnabled);
                            // Music restarts only when sound is switched on from screen 100.
                            if (lastScreen == 100 && soundEnabled > 0) {
                                musicPaused = false;
                                playMusic(musicTrack);
                            }
                            saveGame();
                            break;
                        case 2:
                            if (!BoxALMidlet.vibrationDisabled) {
                                vibrationEnabled ^= 1;
                                saveGame();
                                if (vibrationEnabled > 0) {
                                    Config.vibrate(150);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Re-entering the state rebuilds the menu so the labels show the new setting.
                    // State 501 is left alone.
                    if (currentState != 501) {
                        doChangeState(currentState);
                    }
                    break;
                default:
                    break;
            }
        }
        boolean down = (super.keysPressed & 0x8100) != 0;
        boolean up = (super.keysPressed & 0x2004) != 0;
        if (itemCount > 0) {
            if (selectedItem >= 0) {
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
                if (itemValues[selectedItem] > 0) {
                    targetValue = itemValues[selectedItem];
                    targetAngle = valueToAngle(itemValues[selectedItem]);
                }
                return;
            }
            // Without a selectable item, the keys scroll the list instead.
            if (down && scrollOffset < itemCount - visibleItems) {
                scrollOffset++;
            }
            if (up && scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (hasText || !textLines.isEmpty()) {
            if (down && scrollOffset < textLines.size() - visibleItems) {
                scrollOffset++;
                // Text scrolls six lines per key press.
                scrollOffset += 5;
            }
            if (up && scrollOffset > 0) {
                scrollOffset--;
                scrollOffset -= 5;
            }
        }
    }

    private boolean moveSelection(int step) {
        int optionIndex = this.selectedItem;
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
            if (optionIndex == this.selectedItem) {
                return false;
            }
        } while (itemTypes[optionIndex] == 516);
        this.selectedItem = optionIndex;
        if (this.selectedItem > scrollOffset + visibleItems - 1) {
            scrollOffset = this.selectedItem - visibleItems + 1;
        }
        if (this.selectedItem < scrollOffset) {
            scrollOffset = this.selectedItem;
        }
        return true;
    }

    private void processDataItem() {
        int dataItem;
        // Language items preview their language while focused, using data minus one as the index.
        if ((dataItem = itemTypes[selectedItem]) == 518) {
            Config.previewLanguage = (byte) (itemData[selectedItem] - 1);
        } else if (dataItem == 1537) {
            // Toggle items get soft key set 7; all others get set 1.
            setSoftKeys(7);
            return;
        }
        setSoftKeys(1);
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
        int total = progress >> 5;
        int amount = progress & 0x1f;
        int result = easingTable[total];
        if (amount > 0) {
            // Example: progress 40 gives entry 1 (50) plus 8/32 of the step to 100, which is 62.
            result += (easingTable[total + 1] - result) * amount >> 5;
        }
        return result;
    }

    private void loadScreenResources(int screenId) {
        switch (screenId) {
            case 1:
                loadImage(128);
                loadImage(125);
                // Needs the 125 load above, which fills sprites[4].
                iconWidth = sprites[4].getFrameWidth(10);
                iconHeight = sprites[4].getFrameHeight(10);
                loadImage(126);
                loadImage(127);
                for (int i = 0; i < BACKGROUND_TYPES.length; i++) {
                    int type = BACKGROUND_TYPES[i][0];
                    // sprites[7] comes from the 128 load above.
                    backgroundSizes[type][0] = sprites[7].getFrameWidth(type);
                    backgroundSizes[type][1] = sprites[7].getFrameHeight(type);
                }
                loadLevel(0, 0);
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
        backgroundImage = null;
        clearItems();
        if (!BoxALMidlet.skipGc) {
            System.gc();
        }
    }

    final void startNewGame() {
        if (gameData != null) {
            // The old game loses its owner link before it is replaced.
            gameData.owner = null;
            gameData = null;
        }
        gameData = new GameData(this);
        gameData.init("xx", 0);
        gameData.reset();
        setGameMode(gameData.mode);
        arcAngle = 0;
        barValue = 0;
        targetAngle = 0;
        barStart = 0;
        targetValue = 0;
        shownValue = 0;
        // Saving at once replaces any stored game with the new one.
        saveGame();
    }

    private void nextLevel() {
        arcAngle = 0;
        barValue = 0;
        targetAngle = 0;
        barStart = 0;
        targetValue = 0;
        // shownValue is not reset here, unlike in startNewGame.
        loadLevel(currentLevel + 1, 0);
    }
}
