import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static int state;
    static Vector messages;
    Vector items = new Vector<>();
    private Vector saveBuffer;
    private boolean dirty2;
    GameData player;
    private int[] buffer = new int[20];
    int selectedU;
    int elapsedMs2;
    int selectedC;
    private int selectedS;
    int animLength;
    private Sprite popup;
    Sprite[] sprites;
    private static int[] palette = new int[]{
            8771965,
            12434877,
            16777215,
            13082367,
            7505380,
            16777215,
            0,
            0,
            0,
            0
    };
    private int labelWidth;
    private int labelHeight;
    private int[] hitLeft = new int[16];
    private int[] hitRight = new int[16];
    private int[] hitTop = new int[16];
    private int[] hitBottom = new int[16];
    private int clipLeft = 0;
    private int clipRight = 0;
    private int clipTop = 0;
    private int clipBottom = 0;
    private int rowStep = 0;
    private static int[][] colorPairs = new int[][]{
            {-1, -49088},
            {-1, -16777216},
            {-16777216, -11776},
            {-16777216, -8355712},
            {-16777216, -16711936},
            {-16777216, -49088}
    };
    private static int[][] altColorPairs = new int[][]{
            {-1, -49088},
            {-1, -16777216},
            {-16777216, -11776}
    };
    private static String lockName = "gs_mutex";
    private String errorName = "";
    private String[] labels;
    private String[] hints;
    private int itemCount;
    private int selectedIndex;
    private int rowHeight;
    private int rowGap;
    private int listTop;
    int visibleRows;
    int scrollOffset;
    private String title;
    private int heldKey;
    private int maxScroll;
    private int listHeight;
    private int barHeight;
    private int areaY;
    int lineHeight;
    int delayFrames = 250;
    static Random rng = new Random();
    /**
     * Each row is an x, y, width, height box in unscaled coordinates. updatePointer scales the
     * boxes and hit-tests them in this order.
     */
    private int[][] bonusTable = {{0, 199, 128, 121}, {167, 85, 73, 64}, {151, 183, 89, 85}, {93, 56, 74, 74},
            {111, 233, 51, 75}, {4, 13, 66, 70}, {0, 174, 55, 59}, {0, 80, 94, 81}};
    private int[][] flagTable = {{1, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0},
            {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}};
    private boolean animating = false;
    private int currentSelection = -1;
    private int maxSelection = -1;
    private int touchedFlag = -1;

    public final void drawSummary(Graphics graphics, int right) {
        int boxWidth = this.sprites[15].getWidth();
        int left = right - boxWidth - 5;
        int y = this.drawHeader(graphics, left, 0);
        selectScreen(0);
        this.setCurrentValue(0);
        drawTextAligned(graphics, getString(468), left + (boxWidth >> 1), y + 65, 17, false);
        selectScreen(2);
        this.setCurrentValue(0);
        y += 75;
        drawTextAligned(graphics, getString(298), left + 12, y, 20, false);
        int value = this.player.getFirstScore();
        if (this.elapsedMs2 != 0) {
            if (this.elapsedMs2 > 0) {
                this.setCurrentValue(5);
            } else {
                this.setCurrentValue(6);
            }
        }

        if (value == 1000 && (this.animLength == 0 || this.elapsedMs2 == 0)) {
            this.setCurrentValue(3);
        }

        // At animLength 0 the final value is shown. Each 60 steps of animLength remove one whole
        // delta. For example, elapsedMs2 = 30 and animLength = 20 show value - 10. Colour 5 marks
        // a rise, 6 a fall, and 3 an exact 1000 at rest.
        drawTextAligned(graphics, String.valueOf(value - this.elapsedMs2 * this.animLength / 60), left + boxWidth - 12, y, 24, false);
        y += 15;
        // The colour is reset after each row so a highlight never carries into the next label.
        this.setCurrentValue(0);
        drawTextAligned(graphics, getString(299), left + 12, y, 20, false);
        value = this.player.getSecondScore();
        if (this.selectedC != 0) {
            if (this.selectedC > 0) {
                this.setCurrentValue(5);
            } else {
                this.setCurrentValue(6);
            }
        }

        if (value == 1000 && (this.animLength == 0 || this.selectedC == 0)) {
            this.setCurrentValue(3);
        }

        drawTextAligned(graphics, String.valueOf(value - this.selectedC * this.animLength / 60), left + boxWidth - 12, y, 24, false);
        y += 15;
        this.setCurrentValue(0);
        drawTextAligned(graphics, getString(301), left + 12, y, 20, false);
        value = this.player.thirdScore;
        if (this.selectedS != 0) {
            // The third score only ever takes the falling colour when it changes.
            this.setCurrentValue(6);
        }

        drawTextAligned(graphics, this.formatNumber(value - this.selectedS * this.animLength / 60, 1), left + boxWidth - 12, y, 24, false);
        y += 15;
        this.setCurrentValue(0);
        drawTextAligned(graphics, getString(320), left + (boxWidth >> 1), y, 17, false);
        y += 15;
        value = this.player.fourthScore;
        if (this.selectedU != 0) {
            if (this.selectedU > 0) {
                this.setCurrentValue(5);
            } else {
                this.setCurrentValue(6);
            }
        }

        drawTextAligned(graphics, this.formatNumber(value - this.selectedU * this.animLength / 60, 0), left + (boxWidth >> 1), y, 17, false);
    }

    private void drawList(Graphics graphics, boolean refresh) {
        graphics.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.width, BaseCanvas.height);
        int centerX = BaseCanvas.width >> 1;
        int labelX = this.barHeight + 10;
        int valueX = this.barHeight + this.maxScroll - 3;
        if (this.sprites[3] != null && this.sprites[2] != null) {
            for (int tileY = 0; tileY < BaseCanvas.height; tileY += this.sprites[3].getHeight()) {
                // Anchor 20 (TOP|LEFT) and 24 (TOP|RIGHT) put the strips flush against the left
                // and right screen edges.
                this.sprites[3].draw(graphics, 0, tileY, 20);
                this.sprites[2].draw(graphics, BaseCanvas.width, tileY, 24);
            }
        }

        if (state == 100 && BaseCanvas.soundEnabled) {
            selectScreen(1);
            this.setCurrentValue(0);
            drawText(graphics, getString(91), centerX, 0, 17);
        }

        selectScreen(2);
        this.setCurrentValue(0);
        if (this.title != null) {
            drawText(graphics, this.title, BaseCanvas.width >> 1, 5, 17);
        }

        int markerY = 0;
        int y = this.listTop;
        if (this.itemCount > 0) {
            if (this.scrollOffset > 0) {
                // Slot 0 of the hit arrays is the scroll-up arrow and slot 1 the scroll-down
                // arrow. Each arrow box is 48 by 48 around the screen centre.
                this.drawFrame2(graphics, BaseCanvas.width >> 1, y, 11, 33);
                this.hitLeft[0] = (BaseCanvas.width >> 1) - 24;
                this.hitTop[0] = y - 48;
                this.hitRight[0] = (BaseCanvas.width >> 1) + 24;
                this.hitBottom[0] = y;
            }

            for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleRows && index < this.itemCount; index++) {
                int rowY = y;
                if (index == this.selectedIndex) {
                    markerY = rowY + this.rowGap + (this.rowHeight >> 1);
                    this.setCurrentValue(1);
                } else {
                    this.setCurrentValue(0);
                }

                if (this.hints[index] == null) {
                    drawText(graphics, this.labels[index], centerX, rowY, 17);
                } else {
                    drawText(graphics, this.labels[index], labelX, rowY, 20);
                    drawText(graphics, this.hints[index], valueX, rowY, 24);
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
                    this.drawFrame2(graphics, BaseCanvas.width >> 1, y + 4, 10, 1);
                    this.hitLeft[1] = (BaseCanvas.width >> 1) - 24;
                    this.hitTop[1] = y + 4;
                    this.hitRight[1] = (BaseCanvas.width >> 1) + 24;
                    this.hitBottom[1] = y + 4 + 48;
                }

                // The list bounds and row pitch are kept in fields so that they outlast this draw
                // call.
                this.clipLeft = this.barHeight + 10;
                this.clipRight = this.barHeight + this.maxScroll - 3;
                this.clipTop = this.areaY;
                this.clipBottom = this.areaY + this.listHeight;
                this.rowStep = this.rowHeight + this.rowGap;
            }
        } else if (!this.items.isEmpty()) {
            // Addition binds tighter than the shift, so this is (width + 8) / 2, centre shifted
            // right by 4. The recurring (width + 33) >> 1 likewise shifts the centre right by
            // about 16, e.g. 136 for a width of 240.
            int textX = BaseCanvas.width + 8 >> 1;
            if (this.dirty2) {
                this.clipLeft = this.barHeight + 10;
                this.clipRight = this.barHeight + this.maxScroll - 3;
                this.clipTop = this.areaY;
                this.clipBottom = this.areaY + this.listHeight;
                this.rowStep = this.lineHeight + this.rowGap;
                // Here the scroll position, not a selection, is mapped onto the track. Both
                // items.size() and visibleRows feed the divisor, so dirty2 may only be set while
                // items outnumber visibleRows. If they are equal, the division throws
                // ArithmeticException.
                markerY = this.areaY + 276 - (276 - this.scrollOffset * 276 / (this.items.size() - this.visibleRows)) + (this.lineHeight >> 1);
            } else {
                // With nothing to scroll, the marker sits at mid-track, 138 of 276.
                markerY = this.areaY + 276 - 138;
            }

            selectScreen(0);
            this.setCurrentValue(0);
            if (this.scrollOffset > 0) {
                this.drawFrame2(graphics, BaseCanvas.width >> 1, y, 11, 33);
            }

            for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleRows && index < this.items.size(); index++) {
                drawText(graphics, (String) this.items.elementAt(index), textX, y, 17);
                y += this.lineHeight + this.rowGap;
            }

            if (this.scrollOffset + this.visibleRows < this.items.size()) {
                this.drawFrame2(graphics, BaseCanvas.width >> 1, y, 10, 1);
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
        graphics.setClip(0, clipY, BaseCanvas.width, BaseCanvas.height - clipY);
        graphics.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);
    }

    static int randomRange(int min, int max) {
        // This returns a value in [min, max), with max never reached. For example, randomRange(0,
        // 4) takes (4 * r) >> 10 with r in 0..1023, which gives 0..3. (max - min) * 1023 must fit
        // in an int.
        return min + ((max - min) * (rng.nextInt() & 1023) >> 10);
    }

    private void drawStats(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getString(70);
        selectScreen(2);
        this.setCurrentValue(0);
        drawText(g, s, BaseCanvas.width + 33 >> 1, 4, 17);
        selectScreen(1);
        this.setCurrentValue(0);
        s = new StringBuffer().append(getString(303)).append(this.player.day).toString();
        drawText(g, s, BaseCanvas.width + 33 >> 1, 44, 17);
        // This picks one of seven strings, 328 to 334, cycling with the day.
        s = getString(328 + this.player.day % 7);
        drawText(g, s, BaseCanvas.width + 33 >> 1, 60, 17);
        if (this.player.getTeamIndex() > 0) {
            this.drawFrame2(g, 60, 99, 4, 3);
            this.drawFrame2(g, 60, 99, 1, 3);
            s = getString(itemTable[this.player.getTeamIndex()][1]);
            drawText(g, s, 120, 92, 20);
            this.drawFrame2(g, 60, 131, 4, 3);
            s = new StringBuffer().append(this.player.rank).append(getString(304)).toString();
            drawText(g, s, 120, 124, 20);
            this.drawFrame2(g, 60, 163, 8, 3);
            s = new StringBuffer().append(10).append(getString(305)).toString();
            drawText(g, s, 120, 156, 20);
        } else {
            // With no team, the item lines are listed in 15-pixel steps instead.
            int count = this.items.size();
            int row = 92;

            for (int i = 0; i < count; i++) {
                drawText(g, (String) this.items.elementAt(i), BaseCanvas.width + 33 >> 1, row, 17);
                row += 15;
            }
        }
    }

    private void drawLevelSelect(Graphics g) {
        this.drawBackground(g, 0, 0);
        int pos = 44;
        String title = getString(36);
        int minSlot = 0;
        int max = 9;
        if (state != 527) {
            max = 21;
            minSlot = 10;
            title = getString(492);
        }

        // selectedSlot is clamped before it indexes unlockState. State 527 allows slots 0..9 and
        // every other state allows slots 10..21.
        if (this.player.selectedSlot < minSlot) {
            this.player.selectedSlot = minSlot;
        }

        if (this.player.selectedSlot > max) {
            this.player.selectedSlot = max;
        }

        selectScreen(2);
        this.setCurrentValue(0);
        drawText(g, title, BaseCanvas.width + 33 >> 1, 4, 17);
        selectScreen(1);
        this.setCurrentValue(0);
        String info;
        // Slots 0..9 are shown as 1..10, and slots 10..21 as 1..12 under a different label.
        if (this.player.selectedSlot <= 9) {
            info = new StringBuffer().append(getString(318)).append(this.player.selectedSlot + 1).toString();
        } else {
            info = new StringBuffer().append(getString(319)).append(this.player.selectedSlot - 9).toString();
        }

        drawText(g, info, BaseCanvas.width + 33 >> 1, 44, 17);
        pos += 32;
        if (this.player.unlockState[this.player.selectedSlot] == 1) {
            if (this.player.selectedSlot <= 9) {
                int[] avatars = new int[]{1, 5, 3, 9, 2, 4, 6, 7, 8, 10};
                int id = avatars[this.player.selectedSlot];
                pos += 48;
                pos += 48;
                if (this.popup != null) {
                    this.popup.drawFrame(g, BaseCanvas.width + 33 >> 1, 172, id, 0);
                    // The list starts below the popup frame, in whole 16-pixel rows and never
                    // fewer than 3. A frame 80 high gives 172 + 4 * 16 = 236.
                    pos = 172 + (Math.max(3, this.popup.frameHeight(id) / 16 - 1) << 4);
                    if (BaseCanvas.height < 128) {
                        pos -= 32;
                    }
                }
            } else {
                pos += 16;
                this.drawFrame2(g, BaseCanvas.width >> 1, 92, 16, 0);
                if (BaseCanvas.height < 128) {
                    pos += 32;
                } else {
                    pos += 64;
                }
            }
        } else {
            pos += 16;
            info = getString(308);
            drawText(g, info, BaseCanvas.width + 33 >> 1, 92, 17);
            pos += 64;
        }

        int btnY = 95;
        if (BaseCanvas.height < 128) {
            btnY -= 32;
        }

        // Slot 2 is the next arrow and slot 3 the previous arrow. Each is drawn only when a
        // further slot exists in that direction.
        if (this.player.selectedSlot < max) {
            this.drawFrame2(g, BaseCanvas.width - 33, btnY, 12, 0);
            this.hitLeft[2] = BaseCanvas.width - 33;
            this.hitRight[2] = BaseCanvas.width - 33 + this.labelWidth;
            this.hitTop[2] = btnY;
            this.hitBottom[2] = btnY + 48;
        }

        if (this.player.selectedSlot > minSlot) {
            this.drawFrame2(g, 33, btnY, 9, 0);
            this.hitLeft[3] = 33;
            this.hitRight[3] = 33 + this.labelWidth;
            this.hitTop[3] = btnY;
            this.hitBottom[3] = btnY + 48;
        }
        if (this.items.size() > 0 && this.player.unlockState[this.player.selectedSlot] == 1) {
            // Rows are 16 pixels each and fill what is left below pos. If pos is past the bottom
            // edge, no row is drawn.
            this.visibleRows = (BaseCanvas.height - pos) / 16;
            this.hitLeft[0] = BaseCanvas.width + 33 - this.labelWidth >> 1;
            this.hitRight[0] = BaseCanvas.width + 33 + this.labelWidth >> 1;
            this.hitTop[0] = pos - 5 - this.labelHeight;
            this.hitBottom[0] = pos - 5;
            if (this.scrollOffset != 0) {
                this.drawFrame2(g, BaseCanvas.width + 33 >> 1, pos - 5, 11, 33);
            }

            for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.items.size(); i++) {
                drawText(g, (String) this.items.elementAt(i), BaseCanvas.width + 33 >> 1, pos, 17);
                pos += 16;
            }

            this.hitLeft[1] = BaseCanvas.width + 33 - this.labelWidth >> 1;
            this.hitRight[1] = BaseCanvas.width + 33 + this.labelWidth >> 1;
            this.hitTop[1] = pos + 5;
            this.hitBottom[1] = pos + 5 + this.labelHeight;
            if (this.scrollOffset + this.visibleRows < this.items.size()) {
                this.drawFrame2(g, BaseCanvas.width + 33 >> 1, pos + 5, 10, 1);
            }
        }
    }

    private void drawTeams(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getString(72);
        selectScreen(2);
        this.setCurrentValue(0);
        drawText(g, s, BaseCanvas.width + 33 >> 1, 4, 17);
        selectScreen(1);
        this.setCurrentValue(0);
        if (!this.items.isEmpty()) {
            int pos = 60;
            this.hitLeft[0] = BaseCanvas.width + 33 - this.labelWidth >> 1;
            this.hitRight[0] = BaseCanvas.width + 33 + this.labelWidth >> 1;
            this.hitTop[0] = 55 - this.labelHeight;
            this.hitBottom[0] = 55;
            if (this.scrollOffset != 0) {
                this.drawFrame2(g, BaseCanvas.width + 33 >> 1, 55, 11, 33);
            }

            for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.items.size(); i++) {
                drawText(g, (String) this.items.elementAt(i), BaseCanvas.width + 33 >> 1, pos, 17);
                pos += 16;
            }

            this.hitLeft[1] = BaseCanvas.width + 33 - this.labelWidth >> 1;
            this.hitRight[1] = BaseCanvas.width + 33 + this.labelWidth >> 1;
            this.hitTop[1] = pos + 5;
            this.hitBottom[1] = pos + 5 + this.labelHeight;
            if (this.scrollOffset + this.visibleRows < this.items.size()) {
                this.drawFrame2(g, BaseCanvas.width + 33 >> 1, pos + 5, 10, 1);
            }
        }
    }

    private void drawRoster(Graphics g) {
        this.drawBackground(g, 0, 0);
        String s = getString(74);
        selectScreen(2);
        this.setCurrentValue(0);
        drawText(g, s, BaseCanvas.width + 33 >> 1, 4, 17);
        selectScreen(1);
        this.setCurrentValue(0);
        int pos = 60;

        // answers, names and notes are read up to scrollOffset + visibleRows - 1 with no bound
        // check. The down arrow below assumes 10 entries, so that sum must stay within 10.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; i++) {
            // A 0 answer is unanswered. An answer equal to i + 1 gets frame 17, one at most i gets
            // frame 18, and anything higher gets frame 19.
            if (this.player.answers[i] == 0) {
                this.drawFrame2(g, 9, pos - 3, 1, 0);
            } else if (this.player.answers[i] == i + 1) {
                this.drawFrame2(g, 9, pos - 3, 17, 0);
            } else if (this.player.answers[i] <= i) {
                this.drawFrame2(g, 9, pos - 3, 18, 0);
            } else {
                this.drawFrame2(g, 9, pos - 3, 19, 0);
            }

            s = new StringBuffer().append(i + 1).append(".").toString();
            selectScreen(2);
            drawText(g, s, 31, pos - 3, 24);
            selectScreen(1);
            drawText(g, this.player.names[i], 30, pos, 20);
            pos += 16;
            // Notes over 20 characters sit 2 pixels from the right edge instead of 5.
            if (this.player.notes[i].length() > 20) {
                drawText(g, this.player.notes[i], BaseCanvas.width - 2, pos, 24);
            } else {
                drawText(g, this.player.notes[i], BaseCanvas.width - 5, pos, 24);
            }

            // Each entry takes three 16-pixel rows.
            pos += 16;
            pos += 16;
        }

        this.hitLeft[0] = BaseCanvas.width + 33 - this.labelWidth >> 1;
        this.hitRight[0] = BaseCanvas.width + 33 + this.labelWidth >> 1;
        this.hitTop[0] = 60 - this.labelHeight;
        this.hitBottom[0] = 60;
        this.hitLeft[1] = BaseCanvas.width + 33 - this.labelWidth >> 1;
        this.hitRight[1] = BaseCanvas.width + 33 + this.labelWidth >> 1;
        this.hitTop[1] = pos;
        this.hitBottom[1] = pos + this.labelHeight;
        if (this.scrollOffset != 0) {
            this.drawFrame2(g, BaseCanvas.width + 33 >> 1, 60, 11, 33);
        }

        if (this.scrollOffset < 10 - this.visibleRows) {
            // This puts the arrow 12 pixels above the point after the last entry.
            pos -= 16;
            pos += 4;
            this.drawFrame2(g, BaseCanvas.width + 33 >> 1, pos, 10, 1);
        }
    }

    private void drawSprites(Graphics graphics) {
        int score = this.player.getFirstScore();

        // Column 0 is recomputed on every call, so a layer stays visible only while the conditions
        // below hold. Columns 1 and 2 are x and y offsets added to every part of the layer.
        // flagTable must have at least as many rows as stageData has layers.
        for (int i = 0; i < this.flagTable.length; ++i) {
            this.flagTable[i][0] = 0;
        }

        this.flagTable[0][0] = 1;
        // Layer 1 is shown only from a first score of 900 up.
        if (score >= 300 && score >= 600 && score >= 900) {
            this.flagTable[1][0] = 1;
        }

        // A touched area i shows layer i + 4. Touching area 1 while layer 1 is hidden shows layer
        // 12 instead. Area 7 would map to layer 11, which is switched off just below.
        if (this.touchedFlag > -1) {
            if (this.touchedFlag != 1 || this.flagTable[1][0] == 1) {
                this.flagTable[this.touchedFlag + 4][0] = 1;
            }

            if (this.touchedFlag == 1 && this.flagTable[1][0] != 1) {
                this.flagTable[12][0] = 1;
            }
        }

        this.flagTable[11][0] = 0;
        // the stage coordinates are scaled to the screen only once
        if (!this.animating) {
            // The scaled values overwrite the originals in stageData, so scaling them again would
            // scale twice. The animating flag keeps this to the first call.
            for (int i = 0; i < this.stageData.length; ++i) {
                for (int j = 0; j < this.stageData[i].length; ++j) {
                    this.stageData[i][j][3] = ImageLoader.scale(this.stageData[i][j][3]);
                    this.stageData[i][j][4] = ImageLoader.scale(this.stageData[i][j][4]);
                }
            }

            this.animating = true;
        }

        Sprite[] spriteList = this.sprites;
        int[][][] layers = this.stageData;
        int[][] flags = this.flagTable;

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
                        if (sprite != null && x <= BaseCanvas.width && y <= BaseCanvas.height) {
                            int frame = layer[j][1];
                            if (x >= -sprite.frameWidth(frame) && y >= -sprite.frameHeight(frame)) {
                                sprite.drawFrame(graphics, x, y, frame, layer[j][2]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updatePointer() {
        // In touch mode the pointer position replaces the key-driven one. Despite their names,
        // currentSelection holds x and maxSelection holds y.
        if (Config.touchMode && super.pointerX != -1 && pointerY != -1) {
            this.currentSelection = super.pointerX;
            this.maxSelection = pointerY;
        }

        int fireKeyMask = 135200;
        int softKeyMask = 1310720;
        int maxX = BaseCanvas.width;
        // The pointer may not go below the top of sprites[20], which occupies the bottom of the
        // screen.
        int maxY = BaseCanvas.height - this.sprites[20].getHeight();
        // direction keys move the pointer in steps of 8, kept inside the screen
        if ((super.keysDown & 0x10010) != 0) {
            this.currentSelection -= 8;
            if (this.currentSelection < 0) {
                this.currentSelection = 0;
            }
        }

        if ((super.keysDown & 0x4040) != 0) {
            this.currentSelection += 8;
            if (this.currentSelection > maxX) {
                this.currentSelection = maxX;
            }
        }

        if ((super.keysDown & 0x2004) != 0) {
            this.maxSelection -= 8;
            if (this.maxSelection < 0) {
                this.maxSelection = 0;
            }
        }

        if ((super.keysDown & 0x8100) != 0) {
            this.maxSelection += 8;
            if (this.maxSelection > maxY) {
                this.maxSelection = maxY;
            }
        }

        this.touchedFlag = -1;
        // The first box containing the pointer wins. Both edges are scaled separately, the same
        // way the stage coordinates are. touchedFlag stays -1 when no box matches.
        for (int i = 0; i < this.bonusTable.length; i++) {
            if (this.currentSelection >= ImageLoader.scale(this.bonusTable[i][0])
                    && this.maxSelection >= ImageLoader.scale(this.bonusTable[i][1])
                    && this.currentSelection < ImageLoader.scale(this.bonusTable[i][0] + this.bonusTable[i][2])
                    && this.maxSelection < ImageLoader.scale(this.bonusTable[i][1] + this.bonusTable[i][3])) {
                this.touchedFlag = i;
                break;
            }
        }

        this.selectItem(this.touchedFlag);
        if ((super.keysPressed & softKeyMask) != 0) {
            this.setPanel(0);
            // Values from 1000 up are treated as states to run. Smaller values are screens to
            // switch to, with panel 1 set first.
            if (this.heldKey >= 1000) {
                this.runState(this.heldKey);
            } else {
                this.setPanel(1);
                this.switchScreen(this.heldKey);
            }
        }

        if ((super.keysPressed & fireKeyMask) != 0 && this.touchedFlag > -1
                || Config.touchMode && this.inArea(0, 0, BaseCanvas.width, BaseCanvas.height) && this.touchedFlag > -1) {
            // keysPressed is overwritten before resetState, so the same press is not handled again
            // as the original key.
            super.keysPressed = 4128;
            this.resetState();
        }
    }

    // draws a frame shifted by its anchor offsets from the sprite's frame table
    private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int frame, int flags) {
        int[] offsets = Sprite.frameTable[sprite.frameSet];
        int index;
        if ((index = frame << 1) > offsets.length) {
            index = 0;
        }

        sprite.drawFrame(graphics, x - offsets[index++], y - offsets[index], frame, flags);
    }
}
