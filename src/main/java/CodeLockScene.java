/*
 * Runs a timed code-stopping round. load is called with stages 1 to 5 in order: it picks a random
 * code, then loads sprites, then places the layout from sprite sizes. After that, update and paint
 * share the phase, tick and strikes fields. In phase 0 each digit box flashes and its digit slides
 * in. In phase 1 a prompt scrolls left until a key stops it, or until a new code starts phase 0
 * again. In phase 2 the code becomes a percentage of its range and is passed to applyChoice.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeLockScene implements Scene {

  private GameScreen canvas;

  /**
   * Counts phase 0 reveals that ended without a stop. The fifth one forces phase 2, the same as a
   * key press.
   */
  private int strikes;

  private boolean twoReels;

  private int code;

  private int digitCount;

  private int mode;

  private Sprite background;

  private Sprite leftReel;

  private Sprite rightReel;

  private Sprite singleReel;

  private Sprite[] faceSprites;

  private Sprite[] cursorSprites;

  private Sprite tickSprite;

  private Sprite flashSprite;

  private int panelX;

  private int centerX;

  private int panelY;

  private int leftReelX;

  private int leftReelY;

  private int leftReelWidth;

  private int leftReelHeight;

  private int rightReelX;

  private int rightReelY;

  private int tickRowY;

  // cursor position relative to the panel, one row per cursor frame
  private int[][] markerOffsets = {{185, 43}, {185, 44}, {185, 44}, {228, 106}};

  /**
   * Set to markerOffsets in load stage 3. Row leftFace gives the cursor's offset from the panel
   * origin.
   */
  private int[][] offsets;

  /**
   * Frame index into faceSprites. It flips between 0 and 1 while unlocked and is set to 2 once the
   * round stops.
   */
  private int rightFace;

  private int rightCountdown;

  /**
   * Used both as the cursor frame and as the offsets row. Being locked sets it to 2.
   */
  private int leftFace;

  private int leftCountdown;

  private boolean locked;

  /**
   * 0 reveals the code, 1 scrolls the prompt and waits for a press, 2 shows the result before
   * applyChoice.
   */
  private int phase;

  private int phaseTimer;

  private boolean showingHint;

  /**
   * Counts updates in phase 0. In phase 1 it is the x position of the scrolling prompt and falls
   * by 5 per update.
   */
  private int tick;

  private int scrollEndX;

  private int labelWidth;

  public CodeLockScene(GameScreen screen) {
    faceSprites = new Sprite[4];
    cursorSprites = new Sprite[3];
    canvas = screen;
  }

  public final void handlePress() {
    // A pointer press only counts in phase 1, inside the bottom-left strip that holds the label
    // and its blinking tick sprite.
    if (phase == 1
        && canvas.pointerIn(
            0, BaseCanvas.screenHeight - 36 - 5,
            labelWidth + 4 + 26, BaseCanvas.screenHeight)) {
      BaseCanvas.pendingAction = 4128;

    }
  }

  public final void handleRelease() {
  }

  public final void load(int stage) {
    switch (stage) {
      case 1:
        mode = canvas.player.unlockedAreas;
        twoReels = GameScreen.sceneVariant == 3;
        phase = 0;
        phaseTimer = 2000;
        strikes = 0;
        locked = false;
        leftFace = 0;
        leftCountdown = 100;
        rightFace = 0;
        rightCountdown = 200;
        // The cell value minus 4 gives the digit count, so a value of 10 gives 6 digits.
        digitCount = GameScreen.cellTable[GameScreen.focusedCell][3] - 7 + 1 + 2;
        int range = 1;
        for (int digit = 0; digit < digitCount; digit++) {
          range *= 10;
        }
        // Above five digits, the leading digits and the last three are drawn separately. With 6
        // digits the range is 1000000, so the leading part is drawn from 1 to 999, multiplied by
        // 1000, and 1 to 999 is added.
        if (digitCount > 5) {
          code = GameScreen.randomRange(1, range / 1000 - 1);
          code = code * 1000 + GameScreen.randomRange(1, 999);
        } else {
          code = GameScreen.randomRange(1, range - 1);
        }
        tick = 0;
        // The negative width of the prompt, so phase 1 ends only once the text is fully off the
        // left edge.
        scrollEndX = -GameScreen.textWidth(2, BaseCanvas.getText(323));
        labelWidth = GameScreen.textWidth(1, BaseCanvas.getText(322));
        break;
      case 2:
        background = ImageLoader.loadSprite(99, 8192);
        if (twoReels) {
          rightReel = ImageLoader.loadSprite(101, 8192);
          leftReel = ImageLoader.loadSprite(100);
        } else {
          singleReel = ImageLoader.loadSprite(102);
        }
        faceSprites[0] = ImageLoader.loadSprite(103);
        faceSprites[1] = ImageLoader.loadSprite(104);
        faceSprites[2] = ImageLoader.loadSprite(105);
        faceSprites[3] = ImageLoader.loadSprite(109);
        break;
      case 3:
        cursorSprites[0] = ImageLoader.loadSprite(106);
        offsets = markerOffsets;
        break;
      case 4:
        tickSprite = ImageLoader.loadSprite(107, 4);
        flashSprite = ImageLoader.loadSprite(108, 4);
        showingHint = canvas.player.firstTimeHint(14);
        if (showingHint) {
          canvas.loadImage(142);
          canvas.setLines(BaseCanvas.getText(422)
              + (twoReels ? BaseCanvas.getText(324) : BaseCanvas.getText(325))
              + BaseCanvas.getText(423));
        }
        break;
      case 5:
        int space;
        // Vertical room left after the 48-pixel top margin, the 36-pixel bottom bar and the panel,
        // clamped at zero. For example, a 320-pixel screen with a 200-pixel panel gives 36, so
        // panelY is 48 + 18 = 66.
        space = BaseCanvas.screenHeight - 36
            - background.getHeight() - 48;
        if (space < 0) {
          space = 0;
        }
        panelY = 48 + (space >> 1);
        centerX = BaseCanvas.screenWidth >> 1;
        // The panel image ends at the centre line, because paint draws a mirrored copy starting at
        // centerX.
        panelX = centerX - background.getWidth();
        if (twoReels) {
          leftReelWidth = leftReel.getWidth();
          leftReelHeight = leftReel.getHeight();
          leftReelX = BaseCanvas.screenWidth - leftReelWidth >> 1;
          leftReelY = panelY + 21;
          rightReelX = centerX - rightReel.getWidth();
          // The right reel pair sits 8 pixels below the left reel.
          rightReelY = leftReelY + leftReelHeight + 8;
        }
        tickRowY = panelY + 270;
        // Clamped so the tick sprites stay on screen on short displays.
        if (tickRowY > BaseCanvas.screenHeight - tickSprite.getHeight()) {
          tickRowY = BaseCanvas.screenHeight - tickSprite.getHeight();
        }
        break;
      default:
        break;
    }
  }

  public final void finishLoading() {
    canvas.setButtons(showingHint ? 17 : 0, 8);
  }

  public final void release() {
    canvas.releaseSprite(142);
    background = null;
    leftReel = null;
    rightReel = null;
    singleReel = null;
    for (int index = 0; index < 4; index++) {
      faceSprites[index] = null;
    }
    faceSprites = null;
    cursorSprites[0] = null;
    cursorSprites = null;
    Sprite.release(107);
    tickSprite = null;
    Sprite.release(108);
    flashSprite = null;
    // canvas is cleared last because releaseSprite above still needs it.
    canvas = null;
  }

  public final void update(int elapsed) {
    // The faces blink at their own random intervals, the left every 400 to 1000 and the right
    // every 200 to 400 time units, until the round is locked.
    if (!locked) {
      leftCountdown -= elapsed;
      if (leftCountdown <= 0) {
        leftFace ^= 1;
        leftCountdown = GameScreen.randomRange(400, 1000);
      }
      rightCountdown -= elapsed;
      if (rightCountdown <= 0) {
        rightFace ^= 1;
        rightCountdown = GameScreen.randomRange(200, 400);
      }
    }
    // While the first-time hint is up, the phases are frozen. Only the listed keys dismiss it and
    // restore the normal buttons.
    if (showingHint) {
      if ((canvas.keysPressed & 0x21020) != 0) {
        showingHint = false;
        canvas.setButtons(0, 8);
      }
      return;
    }
    switch (phase) {
      case 0:
        phaseTimer -= elapsed;
        // The last digit stops sliding at tick 20 + 2(digitCount - 1) + 3, so this adds a short
        // pause. With 6 digits the limit is 37, and the strike is counted on the update after tick
        // reaches 38.
        if (tick > 20 + 2 * digitCount + 5) {
          strikes++;
          if (strikes >= 5) {
            phase = 2;
            phaseTimer = 2000;
            locked = true;
            leftFace = 2;
            rightFace = 2;
          } else {
            phase = 1;
            // Starts the prompt just past the right edge of the screen.
            tick = BaseCanvas.screenWidth;
          }
          return;
        }
        tick++;
        break;

      case 1:
        tick -= 5;
        // scrollEndX is minus the text width, so a new code is drawn only after the text has left
        // the screen completely.
        if (tick < scrollEndX) {
          int range = 1;
          for (int digit = 0; digit < digitCount; digit++) {
            range *= 10;
          }
          if (digitCount > 5) {
            code = GameScreen.randomRange(1, range / 1000 - 1);
            code = code * 1000 + GameScreen.randomRange(1, 999);
          } else {
            code = GameScreen.randomRange(1, range - 1);
          }
          phase = 0;
          phaseTimer = 2000;
          tick = 0;
        }
        // A key stops the round in phase 1. This is checked after a possible code change, so a
        // press on that same update still stops it.
        if ((canvas.keysPressed & 0x21020) != 0) {
          phase = 2;
          phaseTimer = 2000;
          locked = true;
          leftFace = 2;
          rightFace = 2;
        }
        break;

      case 2:
        phaseTimer -= elapsed;
        if (phaseTimer <= 0) {
          int range = 1;
          for (int digit = 0; digit < digitCount; digit++) {
            range *= 10;
          }
          // For example, 6 digits and code 456789 give 45678900 / 1000000 = 45. Phase stays 2
          // here, so this call repeats on every later update.
          int percent = code * 100 / range;
          canvas.applyChoice(percent);
        }
        break;

      default:
        break;
    }
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    if (twoReels) {
      // With two reels, the panel, the faces and the cursor are drawn only inside the left reel's
      // rectangle. The clip is reset before the reels themselves.
      graphics.setClip(leftReelX, leftReelY, leftReelWidth, leftReelHeight);
    }
    // left half as is, right half mirrored
    background.draw(graphics, panelX, panelY, 0);
    background.draw(graphics, centerX, panelY, 512);
    faceSprites[3].draw(graphics, panelX + 38, panelY + 119, 0);
    faceSprites[rightFace].draw(graphics, panelX + 45, panelY + 119, 32);
    // leftFace is at most 2 in update, so this test always passes there.
    if (leftFace < 3) {
      cursorSprites[0].draw(
          graphics,
          panelX + offsets[leftFace][0],
          panelY + offsets[leftFace][1],
          leftFace,
          0);
    }
    if (twoReels) {
      graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      leftReel.draw(graphics, leftReelX, leftReelY, 0);
      rightReel.draw(graphics, rightReelX, rightReelY, 0);
      rightReel.draw(graphics, centerX, rightReelY, 512);
      if (phase == 2) {
        graphics.setColor(0);
        // Once stopped, a black box covers part of the left reel.
        graphics.fillRect(119 + leftReelX, 22 + leftReelY, 62, 11);
      }
    } else {
      singleReel.draw(graphics, centerX, panelY + 142, 1);
    }
    GameScreen.selectFont(2);
    canvas.setTextColor(2);
    GameScreen.drawText(
        graphics,
        twoReels ? BaseCanvas.getText(324) : BaseCanvas.getText(325),
        BaseCanvas.screenWidth >> 1,
        5,
        Graphics.TOP | Graphics.HCENTER);
    if (phase == 2) {
      canvas.setTextColor(5);
      int resultY;
      resultY = tickRowY;
      // Moves the two result lines up by 30 if they would reach the 36-pixel bottom bar.
      if (resultY + 30 > BaseCanvas.screenHeight - 36) {
        resultY -= 30;
      }
      GameScreen.drawText(
          graphics,
          BaseCanvas.getText(326),
          BaseCanvas.screenWidth >> 1,
          resultY,
          Graphics.TOP | Graphics.HCENTER);
      GameScreen.drawText(
          graphics,
          BaseCanvas.getText(327),
          BaseCanvas.screenWidth >> 1,
          resultY + 15,
          Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16, 225, 16);
    } else {
      int startX = (BaseCanvas.screenWidth - 130 - 40) >> 1;
      for (int index = 0; index < 5; index++) {
        // Five strike marks spaced 36 pixels apart. Frame 1 marks the strikes already used.
        tickSprite.draw(
            graphics, startX + index * (14 + 22), tickRowY, index >= strikes ? 0 : 1, 0);
      }
      canvas.setTextColor(0);
      graphics.setColor(192, 192, 192);
    }
    // Centres the boxes: each is 14 wide with a 2-pixel gap, a 16-pixel step. For 6 digits on a
    // 240-pixel screen, (240 - 84 - 10) / 2 = 73.
    int digitX = (BaseCanvas.screenWidth - digitCount * 14 - ((digitCount - 1) << 1)) >> 1;
    int value = code;
    // Runs from the rightmost box leftward, taking value % 10 each time. The lowest digit lands on
    // the right, and unused high places show 0.
    for (int col = digitCount - 1; col >= 0; col--) {
      // Box col flashes until tick 20 + 2col, so boxes stop flashing left to right, two ticks
      // apart.
      if (phase == 0 && tick < 20 + (col << 1)) {
        flashSprite.draw(
            graphics, digitX + (col << 4), 30, tick % 2, 0);
      } else {
        graphics.drawLine(
            digitX + (col << 4), 30, digitX + 16 * col + 14 - 1, 30);
        graphics.drawLine(
            digitX + (col << 4), 47, digitX + 16 * col + 14 - 1, 47);
        graphics.drawLine(
            digitX + (col << 4), 30, digitX + 16 * col, 47);
        graphics.drawLine(
            digitX + (col << 4) + 14 - 1, 30, digitX + 16 * col + 14 - 1, 47);
        int slideOffset;
        slideOffset = 0;
        // For the next three ticks the digit is clipped to its box and drops in by 14, then 7,
        // then 0 pixels.
        if (phase == 0 && tick < 20 + (col << 1) + 4) {
          graphics.setClip(digitX + (col << 4), 31, 14, 16);
          // digit slides into its box over the frames after it stops flashing
          switch (tick - (20 + (col << 1))) {
            case 0:
              slideOffset = 14;
              break;
            case 1:
              slideOffset = 7;
              break;
            case 2:
              slideOffset = 0;
              break;
            default:
              // The fourth tick of the window lands here and lifts the digit by 1 pixel.
              slideOffset = -1;
              break;
          }
        }
        GameScreen.drawText(
            graphics,
            "" + (value % 10),
            digitX + (col << 4) + 3,
            26 - slideOffset,
            Graphics.TOP | Graphics.LEFT);
        if (phase == 0 && tick < 20 + (col << 1) + 4) {
          graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
      }
      value /= 10;
    }
    if (phase == 1) {
      canvas.setTextColor(5);
      // The prompt is drawn at x = tick, so it moves 5 pixels left per update.
      GameScreen.drawText(
          graphics,
          BaseCanvas.getText(323),
          tick,
          tickRowY + 26,
          Graphics.TOP | Graphics.LEFT);
      GameScreen.selectFont(1);
      canvas.setTextColor(0);
      GameScreen.drawText(
          graphics,
          BaseCanvas.getText(322),
          2,
          BaseCanvas.screenHeight + 4,
          Graphics.BOTTOM | Graphics.LEFT);
      tickSprite.draw(
          graphics,
          4 + labelWidth,
          BaseCanvas.screenHeight - 7,
          (tick >= 0 ? tick % 2 : -tick % 2),
          2);
    }
    if (showingHint) {
      paintMessages(graphics);
    }
  }

  /**
   * Tiles sprite 21, if loaded, over the whole screen as a backdrop. The stored hint lines are
   * then centred in 15-pixel rows.
   */
  private void paintMessages(Graphics graphics) {
    if (canvas.sprites[21] != null) {
      int tileWidth = canvas.sprites[21].getWidth();
      int tileHeight = canvas.sprites[21].getHeight();
      for (int row = 0; row < BaseCanvas.screenHeight; row += tileHeight) {
        for (int col = 0; col < BaseCanvas.screenWidth; col += tileWidth) {
          canvas.sprites[21].draw(graphics, col, row, 0);
        }
      }
    }
    int x = BaseCanvas.screenWidth / 2;
    GameScreen.selectFont(2);
    canvas.setTextColor(2);
    canvas.setTextColor(0);
    int size = canvas.textLines.size();
    int y;
    // For example, 4 lines on a 320-pixel screen start at (320 - 60) / 2 = 130.
    y = (BaseCanvas.screenHeight - size * 15) / 2;
    for (int line = 0; line < size; line++) {
      GameScreen.drawText(
          graphics,
          (String) canvas.textLines.elementAt(line),
          x,
          y,
          Graphics.TOP | Graphics.HCENTER);
      y += 15;
    }
  }
}
