import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

   static int mode;
   static Vector messages;
   Vector itemList = new Vector<>();
   private Vector pendingList;
   private boolean listDirty;
   GameData player;
   private int animFrame = 0;
   private int[] slotValues = new int[20];
   private int menu_foot;
   public static int highScores[] = new int[5];
   public static int bestScore;
   private int pickLimit;
   private int menu_cursor;
   private int menu_line;
   private int menu_first;
   private int menu_last;
   private int go_screen_count = 0;
   private boolean shown;
   private boolean focusChanged;
   boolean picksDone;

   Sprite menuFonts[];

   private static int color_table[] = {
      8771965, 12434877, 16777215,
      13082367, 7505380, 16777215,
      0, 0, 0,
      0,
   };

   private int iconW;         // width of the scroll arrow hit areas
   private int iconH;         // height of the scroll arrow hit areas
   private int left[] = new int[16];
   private int right[] = new int[16];
   private int top[] = new int[16];
   private int bottom[] = new int[16];
   private int ileft[] = new int[16];
   private int iright[] = new int[16];
   private int itop[] = new int[16];
   private int ibottom[] = new int[16];
   private static EnemySprite[] fonts;
   private static int[][] color_table2 = {
      {-1, -49088},
      {-1, -16777216},
      {-16777216, -11776},
      {-16777216, -8355712},
      {-16777216, -16711936},
      {-16777216, -49088},
   };

   private String menuStrings[];
   private String titleText;

   private int key;

   private static int returnKey;
   private static int key_current;
   private int waitMinutes;
   private int travelMinutes;
   private int delta;
   int go_now_time;
   private int bonusDelta;
   public static int currentPlace;

   private int tile_col = -1;
   private int tile_row = -1;

   private int key_x;          // pixel offset of the first visible tile
   private int key_y;          // pixel offset of the first visible tile
   private int fling_x;        // screen position of the focused place
   private int fling_y;        // screen position of the focused place
   private int SCREEN_JUNK_WIDTH;
   private int SCREEN_JUNK_HEIGHT;
   private int focus_x;
   private int focus_y;
   private int focus_half_height;
   private static int mapUpLimit;
   private static int mapRightLimit;
   private static int mapType;

   private Image XJunk = null;

   private int nodeOrder[];

   private static short x_table[] = {
       128,  118,   470,   454,   544,   212,
        60,  389,   216,   164,   360,    14,
       550,  218,    13,     4,   380,   568,
       342,  488,
   };

   private static short y_table[] = {
       475,  188,   476,   168,   227,   226,
       380,  537,   350,    59,    75,   511,
       341,  525,   226,    86,   383,   484,
       200,   26,
   };

   public final void drawIcon(Graphics g, int x, int y, int sequence, int sequence2) {
      drawSprite(g, menuFonts[4], x, y, sequence, sequence2);
   }

   final void drawPointer(Graphics g, int x, int y, boolean raised) {
      // The pointer sits half a frame lower; the second icon is 7 px left and lifted 8 px when
      // raised.
      y += (menuFonts[4].getFrameHeight(20) >> 1);
      drawIcon(g, x, y, 20, 1);
      drawIcon(g, x - 7, y - (raised ? 8 : 0), 21, 2);
   }

   private void menuDraw(Graphics g) {
      drawBackground(g, 0, 0);
      String str = BaseCanvas.getString(73);

      // With a pick limit set, the title shows the limit instead of the default text.
      if (pickLimit > 0) {
         str = new StringBuffer().append(BaseCanvas.getString(434)).append(pickLimit).toString();
      }

      selectScreen(2);
      setCurrentValue(0);
      int y;
      if (BaseCanvas.screenHeight >= 128) {
         drawText(g, str, (BaseCanvas.screenWidth + 33) >> 1, 4, Graphics.TOP | Graphics.HCENTER);
         y = 44;
      } else {
         y = 22;
      }

      selectScreen(1);
      setCurrentValue(2);

      int lineCount = 0;
      int staringH = -1;
      int endingH = -1;
      boolean getTicketFlag = false;
      boolean highlight_dimed = false;
      int i, k;
      // (screenWidth + 33) / 2 is the centre of the area right of a 33 px margin; centred text and
      // hit areas all use it.
      final int x = (BaseCanvas.screenWidth + 33) >> 1;
      final int right_x = BaseCanvas.screenWidth - 15;
      final int max_w = right_x - 48 - (menuFonts[13].getWidth() / 3);

      // hit area of the up arrow
      left[0] = (BaseCanvas.screenWidth + 33 - iconW) >> 1;
      right[0] = (BaseCanvas.screenWidth + 33 + iconW) >> 1;
      top[0] = y - iconH;
      bottom[0] = y;

      if (menu_cursor > menu_first) {
         drawIcon(g, (BaseCanvas.screenWidth + 33) >> 1, y, 11, 33);
      }

      // The list starts one line above the cursor on short screens and two lines above otherwise.
      if (BaseCanvas.screenHeight < 128) {
         this.menu_line = Math.max(menu_cursor - 1, 0);
      } else {
         this.menu_line = Math.max(menu_cursor - 2, 0);
      }

      // display each menu line in the menu
      for (int line = this.menu_line; line < 5; line++) {
         itop[line] = y;
         int[] row;
         if ((row = player.balance[line])[0] == 0) {
            if (line < 5) {
               // no item here, just needs spacing
               drawText(g, BaseCanvas.getString(308), (BaseCanvas.screenWidth + 33) >> 1, y, Graphics.TOP | Graphics.HCENTER);
               lineCount += 16;
            }
            ileft[line] = (BaseCanvas.screenWidth + 33 - textWidth(1, BaseCanvas.getString(308))) >> 1;
            iright[line] = (BaseCanvas.screenWidth + 33 + textWidth(1, BaseCanvas.getString(308))) >> 1;

         } else {

            if (this.menu_foot == 0 && row[1] == 0) {
               highlight_dimed = true;
               setCurrentValue(3);
            }

            // we have a line with an item drawn in it
            String word;
            word = GameData.itemName(line);
            drawText(g, fonts[1].truncate(word, max_w, ".."), (BaseCanvas.screenWidth + 33) >> 1, y, Graphics.TOP | Graphics.HCENTER);
            ileft[line] = (BaseCanvas.screenWidth + 33 - textWidth(1, GameData.itemName(line))) >> 1;
            iright[line] = (BaseCanvas.screenWidth + 33 + textWidth(1, GameData.itemName(line))) >> 1;

            if (highlight_dimed) {
               highlight_dimed = false;
               setCurrentValue(2);
            }

            lineCount += 16;

            // Stop the list after this name when the rows under it would pass 290 px.
            if (y + 16 + 27 > 290 && (row[1] > 0 || row[6] > 0)) break;

            // display stars under it
            if (row[1] > 0) {
               // row[1] of five stars are filled, 27 px apart.
               for (i = 0; i < 5; ++i) {
                  drawIcon(g, 65 + i * 27, y + 16, (i < row[1]) ? 1 : 0, 0);
               }

               getTicketFlag = true;
            }
            // paint the modifiers for the selected line
            if (line == menu_cursor) {
               if (getTicketFlag) {
                  getTicketFlag = false;
                  lineCount += 27;
               }

               // Upgrade levels above 0, 1, 2 and 3 each add one icon with row[7]..row[10] pips
               // spaced 4 px, two icons per 27 px row.
               if (row[1] > 0) {
                  if (player.upgradeLevel() > 0) {
                     getTicketFlag = true;
                     drawIcon(g, 65, y + lineCount, 23, 0);
                     for (i = 0; i < row[7]; ++i) {
                        drawIcon(g, 89 + (i << 2), y + lineCount + 6, 2, 0);
                     }
                  }
                  if (player.upgradeLevel() > 1) {
                     drawIcon(g, 140, y + lineCount, 24, 0);
                     for (i = 0; i < row[8]; ++i) {
                        drawIcon(g, 166 + (i << 2), y + lineCount + 6, 2, 0);
                     }
                  }
               }

               if (getTicketFlag) {
                  getTicketFlag = false;
                  lineCount += 27;
               }

               if (row[1] > 0) {

                  if (player.upgradeLevel() > 2) {
                     getTicketFlag = true;
                     drawIcon(g, 65, y + lineCount, 25, 0);
                     for (i = 0; i < row[9]; ++i) {
                        drawIcon(g, 89 + (i << 2), y + lineCount + 6, 2, 0);
                     }
                  }
                  if (player.upgradeLevel() > 3) {
                     drawIcon(g, 140, y + lineCount, 26, 0);
                     for (i = 0; i < row[10]; ++i) {
                        drawIcon(g, 166 + (i << 2), y + lineCount + 6, 2, 0);
                     }
                  }
               }
            }

            if (getTicketFlag) {
               getTicketFlag = false;
               lineCount += 27;
            }

            // mark lines that have been picked
            for (k = 0; k < bestScore; ++k) {
               if (highScores[k] == line) {
                  // animFrame / 3 changes the marker frame once every three frames; a picked line
                  // is marked at both edges.
                  menuFonts[8].drawFrame(g, 48, y + lineCount - 5, animFrame / 3, 33);
                  menuFonts[8].drawFrame(g, BaseCanvas.screenWidth - 15, y + lineCount - 5, animFrame / 3, 40);
               }
            }

         }
         if (line == menu_cursor) {
            // bounds of the selection rectangle
            staringH = y - 1;
            endingH = y + lineCount;
            // A line holding only its name gets its selection frame extended 5 px lower.
            if (lineCount == 16) endingH += 5;
         }

         // round the line height up to a multiple of 16
         y += (lineCount + 16 - 1) / 16 << 4;

         lineCount = 0;
         ibottom[line] = y - 1;

         // The last line may always draw. Earlier lines stop the list once the next would pass 290
         // px, or 80 px on short screens.
         if (line != 4 && (y + 16 > 290 || (BaseCanvas.screenHeight < 128 && y > 80))) break;
      }

      if (staringH != -1) {
         int x_offset = (go_screen_count >> 1) + 48 - (go_screen_count >> 1);
         menuFonts[13].drawFrame(g, x_offset, staringH, 0, 0);
         menuFonts[13].drawFrame(g, right_x, endingH, 1, 0);
      }

      // draw the down arrow, if needed
      if (menu_last > menu_cursor) {
         if (lineCount > 0) y += (lineCount + 16 - 1) / 16 << 4;
         drawIcon(g, (BaseCanvas.screenWidth + 33) >> 1, y, 10, 1);
      }

      // hit area of the down arrow
      left[1] = (BaseCanvas.screenWidth + 33 - iconW) >> 1;
      right[1] = (BaseCanvas.screenWidth + 33 + iconW) >> 1;
      top[1] = y + 2;
      bottom[1] = y + 2 + iconH;

   }

   private void tick() {
      ++go_screen_count;
      int toggleKeys = 135200;
      int confirmKeys = 1310720;

      // go_screen_count cycles through 0..6.
      if (go_screen_count > 6) {
         go_screen_count = 0;
      }

      // Reaching the pick limit only sets picksDone. The resulting state or screen switch happens
      // here on the next tick, using key_current.
      if (picksDone) {
         picksDone = false;

         if (key_current >= 1000) {
            runState(key_current);
         } else {
            switchScreen(key_current);
         }
      }

      // Confirm keys take precedence over toggle and cursor keys in the same tick.
      if ((super.HELD & confirmKeys) != 0) {
         if (key >= 1000) {
            runState(key);
            return;
         }
         switchScreen(key);
         return;
      }

      if ((super.HELD & toggleKeys) != 0) {
         if (pickLimit == 0) return;

         // Toggling a picked line removes it and shifts later picks down, keeping
         // highScores[0..bestScore) in pick order. Only lines with a positive value in the current
         // column react.
         if (player.balance[menu_cursor][menu_foot] > 0) {
            // picking an already picked line removes it
            for (int i = 0; i < bestScore; ++i) {
               if (highScores[i] == menu_cursor) {
                  System.arraycopy(highScores, i + 1, highScores, i, bestScore - i);
                  --bestScore;
                  return;
               }
            }

            // Reaching pickLimit ends picking.
            highScores[bestScore] = menu_cursor;

            if (++bestScore >= pickLimit) {
               picksDone = true;
               return;
            }
         }

      } else {
         if ((super.HELD & 0x2004) != 0) {
            moveCursor(-1);
            return;
         }
         if ((super.HELD & 0x8100) != 0) {
            moveCursor(1);
         }
      }
   }

   private void drawBackground(Graphics g, int x, int y) {
    Sprite spr = menuFonts[18];

    for (int i2 = 0; i2 < BaseCanvas.screenHeight; i2 += spr.getHeight()) {
     for (int j = 0; j < BaseCanvas.screenWidth; j += spr.getWidth()) {
      spr.draw(g, j, i2, 0);
     }
    }
   }

   private boolean moveCursor(int step) {
      int menuCursor = menu_cursor;

      // Steps through lines 0..4 with wraparound, skipping lines whose value in the current column
      // is below pickLimit. Arriving back at the starting line returns false: no other line
      // qualifies.
      do {
         if ((menuCursor += step) < 0) {
            menuCursor = 4;
         }

         if (menuCursor >= 5) {
            menuCursor = 0;

            // With no current selection, wrapping past the last line just selects line 0.
            if (menu_cursor == -1) {
               menu_cursor = 0;
               return false;
            }
         }

         if (menuCursor == menu_cursor) {
            return false;
         }

      } while ((player.balance[menuCursor][this.menu_foot] < pickLimit) || (pickLimit == 0 && menuCursor >= 5 && (player.balance[menuCursor][this.menu_foot]) == 0));

      boolean flag = menuCursor > menu_cursor;
      menu_cursor = menuCursor;

      if (flag) {
         int lineCount;

         // scroll down until the selected line fits on the screen
         do {
            // Height from menu_line down to the cursor, starting at the 44 px list top. Each item
            // is 16 px plus 27 per extra row, rounded up to 16 (16 + 27 + 27 = 70 becomes 80). The
            // first visible line advances until this fits in 290 px.
            lineCount = 44;

            for (int i = this.menu_line; i <= menu_cursor; ++i) {
               int[] row = player.balance[i];
               int inc = 16;

               if (row[0] > 0) {
                  if (row[1] > 0 || row[6] > 0) inc += 27;
                  if (row[2] > 0 || row[3] > 0) inc += 27;
                  lineCount += (inc + 16 - 1) / 16 << 4;
               }
                  else if (i < 5)
               {
                  lineCount += 16;
               }
            }

            if (lineCount > 290) ++(this.menu_line);

         } while (lineCount > 290);
      }

      if (menu_cursor < this.menu_line) {
         this.menu_line = menu_cursor;
      }

      return true;
   }

   private void commitTicks() {
      updateFocus();

      // Right after the focus moves to a new place nothing is committed; pending minutes and
      // deltas stay accumulated for the next call.
      if (focusChanged) {
         return;
      }

      go_now_time += delta + bonusDelta;
      bonusDelta = 0;
      player.addMinutes(waitMinutes + travelMinutes);
      waitMinutes = 0;
      delta = 0;
      travelMinutes = 0;
   }

   private boolean checkTimeWindow() {
      int delegateIndex = itemTable[currentPlace][0];
      int startTime = objectTable[delegateIndex][3];
      int finishTime = objectTable[delegateIndex][4];

      // Whole hours including pending travel: hours 9, minutes 50 and 20 travel minutes give 9 +
      // 70 / 60 = 10.
      int realHour = (player.minutes + travelMinutes) / 60 + player.hours;

      // A finish time of 24 means no closing hour, so the window always contains the current hour
      // once the start is reached.
      if (finishTime == 24) {
         finishTime = realHour + 1;
      }

      // Outside the window, returnKey is saved in key_current before state 1075 runs; true tells
      // the caller this happened.
      if (!(realHour >= startTime && realHour < finishTime)) {
         key_current = returnKey;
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
      mapUpLimit = 0;
      mapRightLimit = 1359;

      switch (mapType) {
         case 1:
         case 0:
            mapUpLimit = 680;
            mapRightLimit = 680;
            break;
         case 2:
            mapUpLimit = 0;
            mapRightLimit = 680;
            break;
      }

      System.out.println("map up limit: " + mapUpLimit);
      System.out.println("map right limit: " + mapRightLimit);
      // The 86 px reduction applies to every type; types other than 0, 1 and 2 keep 0 and 1359 up
      // to here.
      mapUpLimit -= (86);
   }

   /**
    * On map type 3, x above 679 raises the top limit to 680.
    */
   private static int upLimitAt(int x) {
      if (mapType == 3 && x > 679) {
         return 680;
      }

      return mapUpLimit;
   }

   /**
    * On map type 3, y below 679 caps the right limit at 680.
    */
   private static int rightLimitAt(int y) {
      if (mapType == 3 && y < 679) {
         return 680;
      }

      return mapRightLimit;
   }

   private void renderTiles(int dx, int dy) {
      // The first call creates the buffer and forces a full redraw. When both dx and dy are
      // non-zero, a pass with dy cleared runs first, then the loop continues with dx cleared. With
      // no change at all the buffer is left as is.
      while (true) {
         if (XJunk == null) {
            // One tile more than the screen needs: a 176 px wide screen gives ceil(176 / 170) + 1
            // = 3 tiles, a 510 px buffer.
            this.SCREEN_JUNK_WIDTH = ((BaseCanvas.screenWidth + (152 + 18) - 1) / (152 + 18)) + 1;
            this.SCREEN_JUNK_HEIGHT = ((BaseCanvas.screenHeight + (152 + 18) - 1) / (152 + 18)) + 1;
            XJunk = Image.createImage(SCREEN_JUNK_WIDTH * (152 + 18), SCREEN_JUNK_HEIGHT * (152 + 18));

            dx = SCREEN_JUNK_WIDTH + 1;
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

      Graphics g = XJunk.getGraphics();

      // size of the buffer, in tiles
      int screen_w = SCREEN_JUNK_WIDTH;
      int screen_h = SCREEN_JUNK_HEIGHT;

      Sprite.beginBuffer(SCREEN_JUNK_WIDTH * (152 + 18), SCREEN_JUNK_HEIGHT * (152 + 18));

      boolean MAP_DONT_HAVE_FUN = player.hidden || player.fogged || player.dark;

      // When the player is hidden, fogged or dark the terrain is filled black, and unvisited
      // places other than types 0, 3 and 14 get a marker icon further down.
      if (MAP_DONT_HAVE_FUN) {
        g.setColor(0);
        g.fillRect(0, 0, (screen_w * (152 + 18)), (screen_h * (152 + 18)));
      } else {
        int col;
        short[] my_shape = null;
        for (int row = tile_row, j = 0; j < screen_h; ++j) {
         col = tile_col;

         boolean my_shape_ok = (row >= 0 && row < 8);
         if (my_shape_ok) {
            my_shape = shapeMask[row];
         }

         for (int k = 0; k < screen_w; ++k, ++col) {

            // Only an 8 by 8 grid has mask tiles. The sprite index works out to 5 plus the mask
            // value, and everything outside the grid uses sprite 5.
            if (my_shape_ok && col >= 0 && col < 8) {
               menuFonts[126 + my_shape[col] - 121].draw(g, k * (152 + 18), j * (152 + 18), 0);
            } else {
               // empty space
               (menuFonts[5]).draw(g, k * (152 + 18), j * (152 + 18), 0);
            }
         }
         ++row;
        }
      }

      // Buffer bounds in map pixels. nodeOrder must be sorted by y ascending, because the loop
      // below stops at the first place lying below the buffer.
      int screen_top = tile_row * (152 + 18);
      int screen_bottom = (tile_row + screen_h) * (152 + 18);
      int screen_left = tile_col * (152 + 18);
      int screen_right = (tile_col + screen_w) * (152 + 18);

      // draw the places, sorted from top to bottom
      for (int k = 0; k < nodeOrder.length; k++) {
        int id = nodeOrder[k];
        int y = get_y(id);
        int type = itemTable[id][0];

        if (screen_top < y + objectTable[type][1]) {
          int x = get_x(id);

          if (screen_right > x && screen_bottom > y && screen_left < x + objectTable[type][0]) {
            int frameCount = menuFonts[7].getFrameCount();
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
                int low_x = Sprite.offsetTable[128][pos++] & 0xff;
                int low_y = Sprite.offsetTable[128][pos++] & 0xff;
                int high = Sprite.offsetTable[128][pos] & 0xff;
                // Rebuild two signed 12-bit values, turning anything above 2047 negative. For
                // low_x 0x10 and high 0x0F, off_x is 16 + 3840 = 3856, which becomes -240.
                int off_x = low_x + ((high & 0xf) << 8);
                int off_y = low_y + ((high & 0xf0) << 4);
                if (off_x > 2047) {
                  off_x -= 4096;
                }
                if (off_y > 2047) {
                  off_y -= 4096;
                }
                offset[0] = off_x;
                offset[1] = off_y;
              } else {
                int pos = frame << 1;
                if (length == 2) {
                  pos = 0;
                }
                offset[0] = Sprite.offsetTable[128][pos++];
                offset[1] = Sprite.offsetTable[128][pos];
              }
            }

            menuFonts[7].drawFrame(g, x - tile_col * (152 + 18) - offset[0], y - tile_row * (152 + 18) - offset[1], type, 0);

            if (MAP_DONT_HAVE_FUN && type != 3 && type != 0 && type != 14 && !player.isVisited(id)) {
              drawIcon(g, x + (objectTable[type][0] >> 1) - tile_col * (152 + 18), y + objectTable[type][1] - tile_row * (152 + 18), 13, 3);
            }
          }
        }

        if (screen_bottom < y) {
          break;
        }
      }

      Sprite.endBuffer();
   }

   private void updateFocus() {
      int scene = itemTable[currentPlace][0];
      int width = objectTable[scene][0];
      int height = objectTable[scene][1];
      int cx = ((get_x(currentPlace) + (width >> 1)));
      int cy = ((get_y(currentPlace) + (height >> 1)));

      scrollTo(cx, cy);

      focus_x = cx;
      focus_y = cy;
      focus_half_height = objectTable[scene][1] >> 1;

      // focusChanged is true only on the first call after currentPlace changes.
      if (player.lastPlace != currentPlace) {
         player.lastPlace = currentPlace;
         focusChanged = true;
         return;
      }
      focusChanged = false;
   }

   /**
    * Table coordinates are stored at half scale: 128 becomes 256 px.
    */
   private static int get_x(int id) {
      return (x_table[id] * 170 / 85);
   }

   private static int get_y(int id) {
      return (y_table[id] * 170 / 85);
   }

   private void scrollTo(int iCenterIndex, int jCenterIndex) {
      int requestedSx = iCenterIndex - (BaseCanvas.screenWidth >> 1);
      int requestedSy = jCenterIndex - (BaseCanvas.screenHeight >> 1);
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

      int old_tile_col = tile_col;
      int old_tile_row = tile_row;

      // Java division truncates toward zero, so a negative sx is floored by hand. sx = -10 gives
      // tile_col -1 and key_x -160, so that tile starts 160 px left of the screen. For sx = 400,
      // tile_col is 2 and key_x is -60.
      if (sx < 0) {
         tile_col = (sx - (152 + 18) + 1) / (152 + 18);
         key_x = -sx % (152 + 18) - (152 + 18);
      } else {
         tile_col = sx / (152 + 18);
         key_x = -(sx % (152 + 18));
      }

      if (sy < 0) {
         tile_row = -1;
         key_y = -sy - (152 + 18);
      } else {
         tile_row = sy / (152 + 18);
         key_y = -(sy % (152 + 18));
      }

      // When clamping moved the view, the focused place is no longer centred; fling_x/fling_y hold
      // where it now appears on screen.
      int diff_x = sx - requestedSx;
      int diff_y = sy - requestedSy;

      fling_x = (BaseCanvas.screenWidth >> 1) - diff_x;
      fling_y = (BaseCanvas.screenHeight >> 1) - diff_y;

      renderTiles(tile_col - old_tile_col, tile_row - old_tile_row);

   }

   public static int currentNodeValue() {
      int delegateIndex = itemTable[currentPlace][0];
      return objectTable[delegateIndex][5];
   }

   public final String formatNumber(int value, int flags) {
      boolean negative = false;

      if (value < 0) {
         value = -value;
         negative = true;
      }

      boolean SIMPLE_MATH = true;
      StringBuffer str = new StringBuffer();

      if ((flags & 1) > 0) {

         // 1,000,000 or over: millions with two decimals
         if (value >= 1000000) {
            // Millions keep two truncated, zero-padded decimals: 2,345,678 gives "2.34" and
            // 2,050,000 gives "2.05", while an exact 3,000,000 shows no decimals. Bit 1 of flags
            // turns these short forms on; bit 2 leaves out the dollar sign.
            int tail = value / 10000 % 100;

            value /= 1000000;
            str.append(value);

            if (tail > 0) {
               str.append('.').append(GameData.padNumber(tail, 2));
            }

            str.append(BaseCanvas.getString(295));

            SIMPLE_MATH = false;

         // 10,000 or over: whole thousands
         } else if (value >= 10000) {
            value /= 1000;
            str.append(value).append(BaseCanvas.getString(296));
            SIMPLE_MATH = false;

         // 1,000 or over on narrow screens: thousands with one decimal
         } else if (value >= 1000 && BaseCanvas.screenWidth <= 132) {

            // The single decimal is truncated, not rounded: 1,999 shows as "1.9".
            int dot = (value % 1000);
            int dec = dot / 100;

            value /= 1000;

            str.append(value);
            str.append('.');
            str.append(dec);
            str.append(BaseCanvas.getString(296));

            SIMPLE_MATH = false;
         }
      }

      if (SIMPLE_MATH) {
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
