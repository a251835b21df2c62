import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen: message list, hover info panel and overlay drawing.
 */
public final class GameScreen extends BaseCanvas {
   static int state;
   static Vector messages;
   Vector items = new Vector();
   private Vector pendingItems;
   GameData player;
   private int[] buffer = new int[20];
   static int focusIndex2 = -1;
   private int focusIndex;
   public static int bestScore;
   private int damage;
   private int armor;
   private int ammo;
   private int leftNeighbor;
   private int cooldown;
   boolean dirty;
   Sprite[] sprites;
   private Sprite cursor;
   private static int[] palette = new int[]{8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
   private static int[] percentThresholds = new int[]{50, 95, 100};
   private static int[] percentSteps = new int[]{50, 88, 100};
   private static int[][] markerOffsets = new int[][]{
      {104, 20, 104, 32, 104, 44, 104, 58, 104, 70},
      {104, 20, 104, 32, 104, 44, 104, 58, 104, 70}
   };
   private int labelWidth;
   private int labelHeight;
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
   private String[] labels;
   private int itemCount;
   private int selectedIndex;
   private int rowHeight;
   private int rowGap;
   int visibleRows;
   int scrollOffset;
   private String title;
   private int animPhase;
   private int heldKey;
   int focus;
   private int blinkTicks = 0;
   private int blinkRemaining = 0;
   private int gridX = 0;
   private int gridY = 0;
   private static int currentState;
   private static int killCount;
   static int lastKey;
   int fadeLevel = 250;
   private boolean fading;
   private int highlightIndex = -1;
   private int hoverIndex = -1;
   private int rotation;
   private int titleWidth;
   private String hintText;
   private String footerText;
   private int distance;
   private int accumTicks;
   int angle;
   private int arcSweepB;
   public static int focusedCell;
   private int tileCol = -1;
   private int tileRow = -1;
   private int offsetX;
   private int offsetY;
   private int touchX;
   private int touchY;
   private int[][] enemyTable = new int[][]{
      {13, 373, 0, 0},
      {15, 374, 1, 1},
      {17, 375, 2, 2},
      {12, 377, 3, 3},
      {14, 378, 4, 4},
      {16, 380, 6, 5},
      {18, 381, 5, 6},
      {19, 382, 7, 7}
   };
   private static int[] levelCosts = new int[]{0, 0, 0, 0, 0};
   private static short[] cellXs = new short[]{128, 118, 470, 454, 544, 212, 60, 389, 216, 164, 360, 14, 550, 218, 13, 4, 380, 568, 342, 488};
   private static short[] cellYs = new short[]{475, 188, 476, 168, 227, 226, 380, 537, 350, 59, 75, 511, 341, 525, 226, 86, 383, 484, 200, 26};

   /**
    * Level is capped at 5. With level above zero, leftNeighbor gets the first slot holding a
    * positive count for this index and cooldown gets the last later one. Either stays -1 if no
    * such slot exists.
    */
   private void configure(int index, int level, int kills) {
      this.resetState();
      this.focusIndex = index;
      if (level > 5) {
         level = 5;
      }

      this.damage = level;
      bestScore = 0;
      this.armor = -1;
      this.ammo = 0;
      this.moveCursor(1);
      this.dirty = false;
      if (level == 0) {
         this.heldKey = 103;
         this.setPhase(0, 3);
         this.leftNeighbor = 0;
         this.cooldown = 4;
      } else {
         this.leftNeighbor = -1;
         this.cooldown = -1;

         for(int slot = 0; slot < 5; ++slot) {
            if (this.player.slots[slot][this.focusIndex] > 0) {
               if (this.leftNeighbor == -1) {
                  this.leftNeighbor = slot;
               } else {
                  this.cooldown = slot;
               }
            }
         }

         currentState = 1021;
         killCount = kills;
         this.heldKey = 1002;
         this.setPhase(1, 3);
      }
   }

   private boolean isFocusAvailable() {
      if (focusedCell > -1) {
         if (focusedCell == this.player.selection) {
            return true;
         }

         int emptySlot;
         // A cell with no reward row (column 2 below zero) is always available.
         if ((emptySlot = itemTable[focusedCell][2]) > -1) {
            short[] candidate;
            // Column 0 of the reward row is checked against power, column 2 against defense and
            // column 1 against speed. The columns are not in stat order.
            if ((candidate = rewardTable[emptySlot])[0] <= this.player.getPower()
               && candidate[2] <= this.player.getDefense()
               && candidate[1] <= this.player.getSpeed()) {
               // The value in column 3 of the item table, minus 7, is the level row. It indexes
               // levelCosts (five entries), so it must be 0 to 4 whenever an object reaches the
               // price check.
               int row = itemTable[focusedCell][3] - 7;
               int known;
               if (candidate[3] > 0) {
                  known = 0;

                  // Counts how many of the five slots have a column-1 value above the level row.
                  // The focus is refused if fewer slots qualify than candidate[3] asks for.
                  for(int i = 0; i < 5; ++i) {
                     if (this.player.slots[i][1] > row) {
                        ++known;
                     }
                  }

                  if (known < candidate[3]) {
                     return false;
                  }
               }

               known = itemTable[focusedCell][0];
               // Only objects whose high flag nibble equals 48 are priced.
               if ((objectTable[known][2] & 240) == 48) {
                  int price;
                  if ((price = levelCosts[row]) > 0) {
                     // Short on coins is still allowed when this cell was the last move and
                     // tiers[0] is at least 6.
                     if (this.player.coins < price && (this.player.lastMove != focusedCell || this.player.tiers[0] < 6)) {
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
      int pointerX = this.touchX + this.tileCol * 170 - this.offsetX;
      int pointerY = this.touchY + this.tileRow * 170 - this.offsetY;
      int index2;
      int object;
      if (focusedCell != -1) {
         int baseX = nodeX(focusedCell);
         int baseY = nodeY(focusedCell);
         object = itemTable[focusedCell][0];
         // A current focus is kept while the pointer stays inside its box, so overlapping boxes do
         // not flip the focus back and forth.
         if (pointerX < baseX || pointerY < baseY || pointerX > baseX + objectTable[object][0] || pointerY > baseY + objectTable[object][1]) {
            focusedCell = -1;
         }
      }

      index2 = focusedCell;
      if (index2 == -1) {
         // The loop scans from the last cell down and keeps assigning, so the lowest-indexed box
         // under the pointer wins. Bounds here are strict, while the keep test above is inclusive.
         for(int i = itemTable.length - 1; i >= 0; --i) {
            object = nodeX(i);
            int baseY = nodeY(i);
            int tier = itemTable[i][0];
            if (pointerX > object && pointerY > baseY && pointerX < object + objectTable[tier][0] && pointerY < baseY + objectTable[tier][1]) {
               focusedCell = i;
            }
         }
      }

      if (!this.player.loading) {
         index2 = itemTable[this.player.pick][0];
         int targetX = cellXs[this.player.pick] + (objectTable[index2][0] >> 1);
         int targetY = cellYs[this.player.pick] + (objectTable[index2][1] >> 1);
         int mx;
         int my;
         if (focusedCell != -1) {
            index2 = itemTable[focusedCell][0];
            mx = cellXs[focusedCell] + (objectTable[index2][0] >> 1);
            my = cellYs[focusedCell] + (objectTable[index2][1] >> 1);
         } else {
            // Without a focused cell, the pointer is mapped to half scale (85 per tile) to match
            // the cell tables. For example, touch minus offset of 100 in tile column 2 gives 50 +
            // 170 = 220.
            mx = (this.touchX - this.offsetX) * 85 / 170 + this.tileCol * 85;
            my = (this.touchY - this.offsetY) * 85 / 170 + this.tileRow * 85;
         }

         // Manhattan distance between the two centres. It is doubled, then divided by scale: span
         // 60 with scale 3 gives 40. A scale of zero would throw ArithmeticException.
         int span = mx > targetX ? mx - targetX : targetX - mx;
         span += my > targetY ? my - targetY : targetY - my;
         int scale = this.player.scale;
         this.distance = span << 1;
         this.distance /= scale;
         this.accumTicks = angleFor(this.distance);
      }

      // A change of focus restarts the slide. Mode 1 (focus lost) walks percentThresholds and mode
      // 2 walks percentSteps, both starting at their last index.
      if (lastFocusCell != focusedCell) {
         if (focusedCell == -1) {
            this.blinkTicks = 1;
            this.blinkRemaining = percentThresholds.length - 1;
         } else {
            this.blinkTicks = 2;
            this.blinkRemaining = percentSteps.length - 1;
         }
      }

      this.setPhase(focusedCell == -1 ? 0 : 1, 8);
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
            available = this.sprites[15].getSize() - 130;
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

      if (this.animPhase == 0 && this.itemCount > 0) {
         this.initScroll();
      }

      // Message mode forces twelve visible rows. Otherwise, with nothing selected, the text lines
      // are dropped.
      if (this.fading) {
         this.visibleRows = 12;
      } else if (this.selectedIndex < 0) {
         this.items.removeAllElements();
      }
   }

   private void showMessage(String text, int highlight) {
      this.fading = true;
      this.highlightIndex = highlight;
      this.setLines(text);
      this.layoutEntries();
   }

   /**
    * Same as showMessage but skips layoutEntries, so row sizes stay as they were until the next
    * layout.
    */
   private void queueMessage(String text, int highlight) {
      this.fading = true;
      this.highlightIndex = highlight;
      this.setLines(text);
   }

   /**
    * Clears the lines and scroll even for null text. Only non-null text repoints the shared static
    * messages list at this screen's items before wrapping.
    */
   final void setLines(String text) {
      this.items.removeAllElements();
      this.scrollOffset = 0;
      if (text != null) {
         messages = this.items;
         wrapText(text, this.fadeLevel, 1);
      }
   }

   private void drawBorderTiles(Graphics g) {
      int tileWidth = this.sprites[17].getTileWidth();

      // A tile width of zero would never end this loop.
      for (int x = 0; x < BaseCanvas.screenWidth; x += tileWidth) {
         this.sprites[17].paint(g, x, BaseCanvas.screenHeight, 32);
      }

   }

   final void drawList(Graphics g, int top) {
      int size = this.items.size();
      int boxHeight = 0;
      int iconHeight = 0;
      int iconSprite = -1;
      int iconFrame = -1;
      if (size > 0) {
         if (focusIndex2 > 0) {
            if (focusIndex2 >= 59 && focusIndex2 <= 68) {
               iconSprite = 9;
               // Ids 59 to 68 map to frames 0 to 4 of sprite 9 and then of sprite 10.
               if ((iconFrame = focusIndex2 - 59) >= 5) {
                  ++iconSprite;
                  iconFrame -= 5;
               }

               iconHeight = this.sprites[iconSprite].getFrameWidth(0) + 5;
            } else if (focusIndex2 >= 37 && focusIndex2 <= 40) {
               iconSprite = 19;
               iconFrame = focusIndex2 - 37;
               iconHeight = this.sprites[19].getFrameWidth(iconFrame) + 5;
            } else if (focusIndex2 >= 26 && focusIndex2 <= 29) {
               iconSprite = 4;
               iconFrame = 23;
               iconHeight = this.sprites[4].getFrameWidth(23) + 5;
            } else if (focusIndex2 >= 0 && focusIndex2 <= 21) {
               iconSprite = 4;
               iconFrame = focusIndex2;
               iconHeight = this.sprites[4].getFrameWidth(iconFrame) + 5;
            } else if (focusIndex2 == 22) {
               iconSprite = 20;
               iconFrame = 0;
               iconHeight = this.sprites[20].getFrameWidth(0) + 5;
            } else if (focusIndex2 == 30) {
               iconSprite = 16;
               iconFrame = 0;
               iconHeight = this.sprites[16].getFrameWidth(0) + 5;
            } else if (focusIndex2 == 93) {
               if (this.cursor == null) {
                  // Loaded once on first use and kept afterwards.
                  this.cursor = ImageLoader.loadSprite(119, 4);
               }

               iconSprite = -2;
               iconFrame = 0;
               iconHeight = this.cursor.getFrameWidth(0) + 5;
            }
         }

         int headerHeight = iconHeight;
         // Lines that fit between top and the bottom 36-pixel band, after 5 pixels of padding and
         // the icon. focus is the line height, and zero would throw.
         this.visibleRows = (BaseCanvas.screenHeight - 36 - 5 - top - headerHeight) / this.focus;
         if (this.visibleRows > 12 && this.itemCount <= 1) {
            this.visibleRows = 12;
         }

         int textOffset = 0;
         if (size < this.visibleRows) {
            // Fewer lines than fit are centred vertically. Otherwise 48 pixels above (96 in total)
            // are reserved for the arrows.
            top += (this.visibleRows - size) * this.focus >> 1;
            boxHeight = headerHeight + (size * this.focus + 5);
         } else {
            // space for the scroll arrows
            textOffset = 48;
            boxHeight = headerHeight + (this.visibleRows * this.focus + 5 + 96);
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
         if (focusIndex2 > 0) {
            if (iconSprite >= 0) {
               if (iconSprite == 4) {
                  drawIcon(g, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               } else if (iconSprite != 19 && iconSprite != 20 && iconSprite != 16) {
                  this.sprites[iconSprite].paint(g, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               } else {
                  drawSprite(g, this.sprites[iconSprite], BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
               }
            } else if (iconSprite == -2) {
               drawSprite(g, this.cursor, BaseCanvas.screenWidth >> 1, top + 4, iconFrame, 1);
            }

            textOffset += iconHeight;
         }

         int lineY = textOffset + top;
         if (size > this.scrollOffset + this.visibleRows) {
            size = this.scrollOffset + this.visibleRows;
         }

         selectScreen(1);
         setCurrentValue(2);

         for (int line = this.scrollOffset; line < size; ++line) {
            drawText(g, (String)this.items.elementAt(line), BaseCanvas.screenWidth >> 1, lineY, 17);
            lineY += this.focus;
         }

         this.alpha = BaseCanvas.screenWidth - 260 >> 1;
         this.clipRight = BaseCanvas.screenWidth + 260 >> 1;
         this.clipTop = top;
         this.clipBottom = top + boxHeight;
         this.flash = this.focus;
         // Hit areas 0 and 1 are the strips at the top and bottom of the box where the scroll
         // arrows sit.
         this.hitLeft[0] = BaseCanvas.screenWidth - this.labelWidth >> 1;
         this.hitRight[0] = BaseCanvas.screenWidth + this.labelWidth >> 1;
         this.hitTop[0] = top + iconHeight + 2;
         this.hitBottom[0] = top + iconHeight + 2 + this.labelHeight;
         this.hitLeft[1] = BaseCanvas.screenWidth - this.labelWidth >> 1;
         this.hitRight[1] = BaseCanvas.screenWidth + this.labelWidth >> 1;
         this.hitTop[1] = top + boxHeight - 2 - this.labelHeight;
         this.hitBottom[1] = top + boxHeight - 2;
         // Each arrow is drawn only while lines remain hidden in that direction.
         if (this.scrollOffset > 0) {
            drawIcon(g, BaseCanvas.screenWidth >> 1, top + iconHeight + 2, 11, 1);
         }

         if (this.scrollOffset < this.items.size() - this.visibleRows) {
            drawIcon(g, BaseCanvas.screenWidth >> 1, top + boxHeight - 2, 10, 33);
         }
      }

      if (this.highlightIndex != -1) {
         int badgeSize = this.sprites[9].getSize();
         int badgeX = BaseCanvas.screenWidth - BaseCanvas.screenWidth / 9 - badgeSize - 6;
         int badgeY = top - badgeSize - 6 - 1;
         g.setColor(0);
         g.fillRect(badgeX, badgeY, badgeSize + 6, badgeSize + 6);
         // highlightIndex must lie in 0 to 9 to index the palette. Values from 5 up use sprite 10.
         g.setColor(palette[this.highlightIndex]);
         g.fillRect(badgeX + 3, badgeY + 3, badgeSize, badgeSize);
         if (this.highlightIndex < 5) {
            this.sprites[9].paint(g, badgeX + 3, badgeY + 3, this.highlightIndex, 0);
         } else {
            this.sprites[10].paint(g, badgeX + 3, badgeY + 3, this.highlightIndex - 5, 0);
         }
      }

      if (this.itemCount > 0) {
         int entryY = top + boxHeight + 2;
         selectScreen(1);
         g.setColor(255, 255, 255);

         for (int entry = this.scrollOffset; entry < this.itemCount; ++entry) {
            if (entry == this.selectedIndex) {
               setCurrentValue(1);
            } else {
               setCurrentValue(2);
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
      setCurrentValue(0);
      Sprite frame = this.sprites[11];
      int leftWidth = frame.getMetric(0);
      int middleWidth = frame.getMetric(1);
      // How far the full panel would extend past the right screen edge. The title area shrinks by
      // that much.
      int overflow = x + (leftWidth + middleWidth + frame.getMetric(2) + frame.getMetric(3)) - BaseCanvas.screenWidth;
      if (overflow < 0) {
         overflow = 0;
      }

      this.titleWidth = middleWidth + frame.getMetric(2) - overflow;
      int clipWidth = Math.min(frame.getMetric(2) + BaseCanvas.screenWidth - (x + leftWidth + frame.getMetric(3)), frame.getMetric(1));
      if (this.hoverIndex != -1) {
         int reward = this.enemyTable[this.hoverIndex][0];
         this.hintText = getText(this.enemyTable[this.hoverIndex][1]);
         this.footerText = new StringBuffer().append(getText(199)).append(" ").append(rewardTable[reward][0]).toString();
      } else if (focusedCell != -1) {
         this.hintText = getText(itemTable[focusedCell][1]);
         this.footerText = getText(objectTable[itemTable[focusedCell][0]][6]);
      } else {
         this.hintText = null;
         this.footerText = null;
      }

      if (this.hintText != null) {
         // gridY is how far the longer text exceeds the title width, which is the maximum
         // horizontal scroll.
         this.gridY = Math.max(textWidth(2, this.hintText), textWidth(2, this.footerText)) - this.titleWidth;
         if (this.gridY < 0) {
            this.gridY = 0;
         }
      } else {
         this.gridY = 0;
      }

      if (this.blinkTicks == 0) {
         if (focusedCell == -1 && this.hoverIndex == -1 || !animate) {
            frame.paint(g, x + leftWidth, y, 3, 0);
            this.hintText = null;
         } else {
            // Two copies of the middle tile, placed one middleWidth apart, give a seamless scroll.
            // A middleWidth of zero would throw.
            this.rotation += 27;
            g.setClip(x + leftWidth, 0, clipWidth, BaseCanvas.screenHeight);
            frame.paint(g, x + leftWidth - this.rotation % middleWidth, y, 1, 0);
            frame.paint(g, x + leftWidth - this.rotation % middleWidth + middleWidth, y, 1, 0);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            frame.paint(g, x + leftWidth + middleWidth, y, 2, 0);
            frame.paint(g, x + leftWidth + frame.getMetric(2) + this.titleWidth, y, 3, 0);
            if (this.gridY > 0) {
               // text is wider than the panel: shift it by the clamped scroll position
               int scroll = this.gridX;
               // The scroll position is clamped to the range 0 to gridY.
               if (this.gridX > this.gridY) {
                  scroll = this.gridY;
               } else if (this.gridX < 0) {
                  scroll = 0;
               }

               if (scroll >= 0) {
                  g.setClip(x + leftWidth + 2, 0, this.titleWidth - 2, BaseCanvas.screenHeight);
                  drawText(g, this.hintText, x + leftWidth + 2 - scroll, y + 55, 6);
                  selectScreen(1);
                  setCurrentValue(0);
                  drawText(g, this.footerText, x + leftWidth - scroll, y + 64, 20);
                  selectScreen(2);
                  g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               }
            } else {
               drawText(g, this.hintText, x + leftWidth + 2, y + 55, 6);
               selectScreen(1);
               setCurrentValue(0);
               drawText(g, this.footerText, x + leftWidth, y + 64, 20);
               selectScreen(2);
            }
         }
      } else {
         int slide;
         if (this.blinkTicks == 1) {
            slide = percentThresholds[this.blinkRemaining];
         } else {
            slide = percentSteps[this.blinkRemaining];
         }

         // During a slide, the middle tile is shifted left by the table value and is hidden once
         // it reaches middleWidth.
         if (slide < middleWidth) {
            g.setClip(x + leftWidth, 0, clipWidth - slide, BaseCanvas.screenHeight);
            this.sprites[11].paint(g, x + leftWidth - slide, y, 1, 0);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         }

         frame.paint(g, x + leftWidth - slide + this.titleWidth, y, 3, 0);
      }

      this.sprites[12].paint(g, x + 10, y + 15, 0);
      // The three arcs share a centre at (x+54, y+56) with radius 45. Each starts where the
      // previous one ends, beginning at 90 degrees.
      if (this.angle != 0) {
         g.setColor(49, 57, 157);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90, this.angle);
      }

      if (this.accumTicks != 0) {
         g.setColor(85, 176, 242);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90 + this.angle, this.accumTicks);
      }

      if (this.arcSweepB != 0) {
         g.setColor(153, 237, 255);
         g.fillArc(x + 54 - 45, y + 56 - 45, 90, 90, 90 + this.angle + this.accumTicks, this.arcSweepB);
      }

      // The frame is painted after the arcs so it covers their edges.
      frame.paint(g, x, y, 0, 0);
      int level;
      if (this.blinkTicks == 0 && focusedCell >= 0 && (level = itemTable[focusedCell][3] - 7) >= 0 && level < 5) {
         // Both rows hold the same offsets, so the parity of the level changes nothing. Level+1
         // markers are drawn as x,y pairs.
         int[] offsets = markerOffsets[level & 1];

         for (int step = 0; step <= level; ++step) {
            drawIcon(g, x + offsets[step << 1], y + offsets[(step << 1) + 1], 27, 0);
         }
      }

      drawText(g, this.player.getStatus(), x + 57, y + 115 - 2, 17);
   }

   final int drawHeader(Graphics g, int x, int y) {
      int height = this.sprites[15].getSize();
      // Centres the header in the height above an 18-pixel band, with at least 5 at the top.
      // Height 320 and sprite 200 give 51.
      int top = y + (BaseCanvas.screenHeight - 18 - height >> 1);
      if (top < 5) {
         top = 5;
      }

      this.sprites[15].paint(g, x, top, 0);
      return top;
   }
}
