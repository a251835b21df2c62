import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A single play round: entities cross the screen from spawn points, the player throws projectiles
 * at them, and each first hit during play adds a per-type reward to the score. Phases run from the
 * reward overview (5) through intro (0) to playing (1), then to results (2) when time runs out, or
 * to the list (4) when the round ends early.
 * Positions of entities and projectiles are fixed point with 4096 units per pixel.
 */
public final class GameLevel
  implements Scene
{
  // Per-type tables, indexed by entity type (0-5)
  
  private static int[] frameCounts = {  // Number of animation frames per entity type
    4, 4, 4, 4, 3, 3 };
  private static int[] bottomSpawnValues = {  // Initial value for entities entering from the bottom
    0, 0, 0, 0, 0, 0 };
  private static int[] sideSpawnValues = {  // Initial value for entities entering from the sides
    5, 5, 5, 5, 3, 3 };
  private static int[] panelFrames = {  // Initial value for entities entering from the top; frame on the result panel
    0, 0, 0, 0, 0, 0 };
  private GameScreen host;
  private int phase;  // Current game phase: 0=intro, 1=playing, 2=results, 4=list, 5=reward overview
  
  // Time management:
  private int timeLeft;  // Remaining play time (ms)
  private int goalPercent;  // Marker position on the time bar, in percent
  private int phaseTimer;  // Timer for phase transitions
  private int earlyEndChance;  // Chance per mille that the round ends early
  private int earlyEndThreshold;  // Time left below which the early-end chance rises
  private int tickCounter;  // Ticks since the last spawn attempt
  private int objectCount;  // Number of active entities
  private int projectileCount;  // Number of active projectiles
  private int throwCount;  // Total number of projectiles thrown
  private int playerPose;  // Player state: 0-3=throw direction, 5=steering
  
  private int poseTimer;  // Animation ticks of the player sprite

  // Entity arrays (indexed 0-14):
  private int[] objectX = new int[15];  // Entity X position in fixed-point (12-bit shift)
  /**
   * Same fixed point as X. Example: 45056 is 11 << 12, which is 11 pixels.
   */
  private int[] objectY = new int[15];
  private int[] objectVelX = new int[15];  // Entity X velocity in fixed-point
  private int[] objectVelY = new int[15];
  private int[] objectType = new int[15];  // Entity type (0-5)
  private int[] objectAge = new int[15];  // Animation frame counter
  private int[] objectMirror = new int[15];  // Above 500: drawn mirrored
  private boolean[] objectHitAnimating = new boolean[15];  // Hit animation is playing
  private boolean[] objectHit = new boolean[15];  // Entity has been hit
  
  // Projectile arrays (indexed 0-9):
  private int[] projectileX = new int[10];  // Projectile X position in fixed-point
  private int[] projectileY = new int[10];
  private int[] projectileVelX = new int[10];  // Projectile X velocity in fixed-point
  private int[] projectileVelY = new int[10];
  private int[] projectileAge = new int[10];  // Projectile animation frame
  
  // Collection and display arrays (indexed by type 0-5):

  private int[] typeCounts = new int[6];  // Hits per entity type
  /**
   * Codes: 200 is the player, 300 + i is decoration i, and any value below 200 is an entity index.
   * At most 1 + 6 + 14 = 21 entries are used.
   */
  private int[] drawOrder = new int[32];  // Z-order rendering indices
  private int[] decorX = new int[6];  // Decoration X position
  private int[] decorY = new int[6];  // Decoration Y position
  private int[] decorType = new int[6];  // Decoration type
  
  // Spawn point arrays (indexed 0-3):
  private int[] spawnX = new int[4];  // Spawn point X position
  private int[] spawnY = new int[4];  // Spawn point Y position
  private int[] spawnType = new int[4];  // Entity type for this spawn point
  private int levelIndex;  // Level number taken from the level table
  private int spawnCount;  // Number of spawn points in current level
  private int decorCount;  // Number of decorations in current level
  private int heading;  // Throw direction (4096 steps per full turn)
  private int dirX;  // X direction component (fixed-point velocity)
  private int dirY;  // Y direction component (fixed-point velocity)
  private int score;  // Current level score (times 10 internally, divide by 10 for display)
  private int lastScore;  // Previous score for change detection
  private int stepCounter;  // Ticks since the last steering step
  private int stepLimit;  // Delay between steering steps; shrinks while a key is held
  private int turnStartTime;  // Time left when the turn key was first pressed
  private boolean turning;  // Turn key pressed once; a second press turns around
  private int startMoney;  // Player money at the start of the round
  private int rewardTier0;  // Reward for type 0
  private int rewardTier1;  // Reward for types 1 and 5
  private int rewardTier2;  // Reward for types 2 and 4
  private int rewardTier3;  // Reward for type 3
  private int blinkTimer = 0;  // Timer for the warning blink effect
  private boolean showHint;  // Whether the controls hint is shown
  private Sprite playerSprite;
  private Sprite markerSprite;
  private Sprite hitMarkerSprite;
  private Sprite barSprite;
  private Sprite backgroundSprite;
  private Sprite leftArrow;
  private Sprite rightArrow;
  private Sprite projectileSprite;
  /**
   * Indexed by entity type 0-5.
   */
  private Sprite[] spriteSheets = new Sprite[6];
  private int playerX = BaseCanvas.screenWidth >> 1;  // Player X position (screen center initially)
  private int playerY = BaseCanvas.screenHeight >> 1;
  private int frameCounter;  // Global frame counter for animations
  
  // Game phase constants
  private static final int PHASE_INTRO = 0;        // Tutorial/intro screen
  private static final int PHASE_PLAYING = 1;      // Main gameplay
  private static final int PHASE_SUMMARY = 2;      // Results summary
  private static final int PHASE_LIST = 4;         // Item list display
  private static final int PHASE_OVERVIEW = 5;       // Reward overview
  
  // Player state while steering
  private static final int POSE_STEER = 5;   // Free steering (player controlled)
  
  // Early-end chance once time drops below the threshold
  private static final int EARLY_END_CHANCE_STEP = 3;     // Chance increase per step
  private static final int EARLY_END_THRESHOLD_STEP = 750;   // Threshold decrease per step (ms)
  
  // Animation timing constants
  private static final int WARNING_BLINK_TICKS = 20;         // Warning blink duration
  private static final int STEER_ANIMATION_TICKS = 24;       // Idle animation loop length

  // Size of one steering step.
  private static final int STEER_STEP = 15;

  private static final int TYPE_ROLL_RANGE = 100;          // Range of the spawn type roll
  private static final int EARLY_END_ROLL_RANGE = 1000;    // Range of the early-end roll

  // Entity types
  private static final int OBJECT_TYPE_COIN = 0;
  private static final int OBJECT_TYPE_DOLLAR = 1;
  private static final int OBJECT_TYPE_STAR = 2;
  private static final int OBJECT_TYPE_BOSS = 3;

  public GameLevel(GameScreen gameScreen)
  {
    this.host = gameScreen;
  }

  /**
   * Aim from the player position towards the pointer, ignoring
   * pointer positions within 75 pixels
   */
  public final void handlePress()
  {
    int deltaX = this.host.pointerX - this.playerX;
    // The aim origin sits 75 pixels above the player's Y position.
    int deltaY = this.host.pointerY - this.playerY + 75;
    int absX = deltaX < 0 ? -deltaX : deltaX;
    int absY = deltaY < 0 ? -deltaY : deltaY;
    int maxDist;
    int minDist;
    if (absX > absY)
    {
      maxDist = absX;
      minDist = absY;
    }
    else
    {
      maxDist = absY;
      minDist = absX;
    }
    
    // This is the larger axis distance, not the true distance. A pointer closer than 75 pixels on
    // both axes leaves the heading unchanged and throws nothing.
    if (maxDist >= 75)
    {
      // First-octant angle as a ratio times 512, where 512 steps is 45 degrees. For deltaX 100 and
      // deltaY -100 the heading is 100 * 512 / 100 = 512. None of the flips below apply, so that
      // is 45 degrees up and to the right. A pointer straight above gives 0.
      this.heading = (minDist << 9) / maxDist;
      if (absX > absY)
      {
        // The flips below mirror the octant result into the right quadrant. Beyond the horizontal
        // the heading exceeds 1024, below the origin it exceeds 2048, and left of the origin it is
        // taken from 4096.
        this.heading = 1024 - this.heading;
      }
      if (deltaY >= 0)
      {
        this.heading = 2048 - this.heading;
      }
      if (deltaX < 0)
      {
        this.heading = 4096 - this.heading;
      }
      this.updateDirection();
      if (this.phase == PHASE_PLAYING)
      {
        // Quadrants are centred on the axes. Above 512 through 1536 is 1, through 2560 is 2,
        // through 3584 is 3, and the rest, around heading 0, is 0.
        if (this.heading > 512 && this.heading <= 1536)
        {
          this.playerPose = 1;
        }
        else if (this.heading > 1536 && this.heading <= 2560)
        {
          this.playerPose = 2;
        }
        else if (this.heading > 2560 && this.heading <= 3584)
        {
          this.playerPose = 3;
        }
        else
        {
          this.playerPose = 0;
        }
        this.poseTimer = 0;
        this.addProjectile();
      }
    }
  }

  public final void handleRelease() {}

  /**
   * Initialize level resources based on stage
   * Each stage loads different gameplay elements
   */
  public final void load(int stage)
  {
    switch (stage)
    {
      case 1:  // Load level data
        this.levelIndex = GameScreen.cellTable[GameScreen.focusedCell][0];
        this.levelIndex = GameScreen.objectTable[this.levelIndex][7];
        this.loadLevel(this.levelIndex);
        break;
      case 2:  // Load projectile and entity sprites
        this.projectileSprite = ImageLoader.loadSprite(119, 8196);  // Projectile sprite
        this.spriteSheets[OBJECT_TYPE_BOSS] = ImageLoader.loadSprite(117, 8196);
        this.spriteSheets[OBJECT_TYPE_BOSS].setSpeed(5);
        this.spriteSheets[OBJECT_TYPE_STAR] = ImageLoader.loadSprite(115, 8196);
        this.spriteSheets[OBJECT_TYPE_STAR].setSpeed(5);
        this.spriteSheets[4] = ImageLoader.loadSprite(116, 8196);
        this.spriteSheets[4].setSpeed(5);
        break;
      case 3:  // Load remaining entity sprites
        this.spriteSheets[OBJECT_TYPE_DOLLAR] = ImageLoader.loadSprite(113, 8196);
        this.spriteSheets[OBJECT_TYPE_DOLLAR].setSpeed(5);
        this.spriteSheets[5] = ImageLoader.loadSprite(114, 8196);
        this.spriteSheets[5].setSpeed(5);
        this.spriteSheets[OBJECT_TYPE_COIN] = ImageLoader.loadSprite(112, 8196);
        this.spriteSheets[OBJECT_TYPE_COIN].setSpeed(5);
        break;
      case 4:  // Load HUD and background sprites
        this.backgroundSprite = ImageLoader.loadSprite(120);  // Background
        this.playerSprite = ImageLoader.loadSprite(118, 20);  // Player sprite
        this.playerSprite.setSpeed(2);
        this.markerSprite = ImageLoader.loadSprite(110, 0);   // Time bar marker
        this.hitMarkerSprite = ImageLoader.loadSprite(111, 0);
        this.barSprite = ImageLoader.loadSprite(81);
        this.leftArrow = ImageLoader.loadSprite(88);
        this.rightArrow = ImageLoader.loadSprite(89);
        this.host.loadImage(125);
        Config.preload();
        break;
      case 5:  // Initialize gameplay parameters
        this.timeLeft = GameScreen.scriptValues[12] * 1000;
        this.phaseTimer = 2500;
        this.throwCount = 0;
        this.objectCount = 0;
        this.playerPose = 0;
        this.drawOrder[0] = 200;
        this.poseTimer = 0;
        this.goalPercent = GameScreen.currentNodeValue();
        this.earlyEndChance = 0;
        // Example: 60000 ms of play and a goal of 25 give a threshold of 15000 ms.
        this.earlyEndThreshold = this.timeLeft * this.goalPercent / 100;

        // Burn through a few updates to pre-populate the world before control is handed to the player.
        for (int step = 0; step < 300; step++)
        {
          // 300 steps of 51 advance entities about 1.8 pixels each step (144 * 51 = 7344 units).
          // Spawning is attempted every 21 steps, so about 14 attempts happen before play starts.
          this.moveObjects(51);
        }
        this.heading = 0;
        this.updateDirection();
        this.score = 0;
        this.lastScore = 0;
        this.stepLimit = 6;
        this.startMoney = this.host.player.money;

        // Load reward values
        this.rewardTier0 = GameScreen.scriptValues[17];
        this.rewardTier1 = GameScreen.scriptValues[16];
        this.rewardTier2 = GameScreen.scriptValues[15];
        this.rewardTier3 = GameScreen.scriptValues[14];

        // Apply player bonuses
        this.rewardTier0 += (this.rewardTier0 * this.host.player.bonusPercent()) / 200;
        this.rewardTier1 += (this.rewardTier1 * this.host.player.bonusPercent()) / 200;
        this.rewardTier2 += (this.rewardTier2 * this.host.player.bonusPercent()) / 200;
        this.rewardTier3 += (this.rewardTier3 * this.host.player.bonusPercent()) / 200;

        // Round down to a multiple of 10
        this.rewardTier0 = (this.rewardTier0 / 10) * 10;
        this.rewardTier1 = (this.rewardTier1 / 10) * 10;
        this.rewardTier2 = (this.rewardTier2 / 10) * 10;
        this.rewardTier3 = (this.rewardTier3 / 10) * 10;
        break;
    }
  }

  /**
   * Switch to the reward overview and show its message
   */
  public final void finishLoading()
  {
    this.phase = PHASE_OVERVIEW;
    // messageWrapWidth is 210 only while setLines runs, then restored.
    int prevFade = this.host.messageWrapWidth;
    this.host.messageWrapWidth = 210;
    this.host.setLines(BaseCanvas.getText(404));
    this.host.messageWrapWidth = prevFade;
    this.host.setButtons(17, 0);
  }

  /**
   * Clean up all level resources
   */
  public final void release()
  {
    // host is cleared at the end, so this must be the last call made on the level.
    this.playerSprite = null;
    this.markerSprite = null;
    this.barSprite = null;
    this.rightArrow = null;
    this.leftArrow = null;
    this.hitMarkerSprite = null;
    
    for (int i = 0; i < 6; i++)
    {
      this.spriteSheets[i] = null;
    }
    
    Sprite.release(119);
    Sprite.release(118);
    Sprite.release(117);
    Sprite.release(116);
    Sprite.release(113);
    Sprite.release(115);
    Sprite.release(114);
    Sprite.release(112);
    Sprite.release(110);
    Sprite.release(111);
    this.host.releaseAllSprites();
    this.host = null;
  }

  /**
   * Main game loop update - called every frame
   * Handles all phase-based logic, input processing, movement, and collisions
   */
  public final void update(int delta)
  {
    // Update animation timers
    this.poseTimer++;
    
    // After a throw, return to steering after 3 ticks; the steering animation loops every 24 ticks
    if (this.playerPose != POSE_STEER)
    {
      // The throw pose lasts 3 ticks before steering resumes.
      if (3 <= this.poseTimer)
      {
        this.poseTimer = 0;
        this.playerPose = POSE_STEER;
      }
    }
    else if (this.poseTimer >= STEER_ANIMATION_TICKS)
    {
      this.poseTimer = 0;
    }
    
    // Increment global frame counter for sprite animations
    this.frameCounter++;
    
    // Handle phase-specific logic using state machine
    switch (this.phase)
    {
      case PHASE_INTRO:  // Initial instructions/intro screen
        // Leaves the intro on a confirm key, or once 2500 ms have run out.
        this.phaseTimer -= delta;
        // Check for any key press or timer completion
        if ((this.host.keysPressed & 0x21020) == 0 && this.phaseTimer >= 0)
        {
          break;
        }
        // Move to main gameplay phase
        this.host.setLines((String)null);
        this.phase = PHASE_PLAYING;
        // From here phaseTimer holds the full round length. paint divides by it to size the time
        // bar.
        this.phaseTimer = this.timeLeft;
        break;
        
      case PHASE_PLAYING:  // Main gameplay loop
      {
        this.timeLeft -= delta;
        int keys = this.host.keysPressed;
        
        // Check for level completion or early exit
        if (this.timeLeft <= 0 || (keys & 0x20000) != 0)
        {
          // Ends the round on timeout or on the exit key. The last argument is false here and true
          // for an early end.
          this.host.startMove(this.score, this.throwCount, false);
          this.phase = PHASE_SUMMARY;
          this.phaseTimer = 2500;
          this.host.setButtons(17, 8);
          break;
        }
        
        // Below the threshold the round may end early
        if (this.timeLeft < this.earlyEndThreshold)
        {
          // earlyEndChance is 0 only at the first crossing, so the warning blink starts once per
          // round.
          if (this.earlyEndChance == 0)
          {
            this.blinkTimer = WARNING_BLINK_TICKS;  // Warning blink
          }
          // The threshold drops 750 ms each time it is crossed, so the chance grows by 3 per mille
          // at each crossing: 3, 6, 9 and so on.
          this.earlyEndChance += EARLY_END_CHANCE_STEP;
          this.earlyEndThreshold -= EARLY_END_THRESHOLD_STEP;
          
          // Roll for an early end
          if (GameScreen.randomRange(0, EARLY_END_ROLL_RANGE) < this.earlyEndChance)
          {
            this.host.startMove(this.score, this.throwCount, true);
            this.host.runState(1080);
            this.phase = PHASE_LIST;
            this.blinkTimer = 0;
            this.host.setButtons(17, 8);
            // Returning here skips moveObjects and the draw-order rebuild for this tick.
            return;
          }
        }
        else if (this.blinkTimer > 0)
        {
          this.blinkTimer--;
        }
        
        // Handle input when in free-steer mode
        if (this.playerPose == POSE_STEER)
        {
          // Held keys step the player sideways, faster the longer they are held
          if ((this.host.keysDown & 0x4040) != 0)
          {
            this.stepCounter++;
            // The wait is more than stepLimit / 2 ticks: 4 ticks at a limit of 6, then 3, 3, 2, 2,
            // 1. Once the limit goes negative, -1 >> 1 is -1, so a step happens every tick while
            // the key is held.
            if (this.stepCounter > this.stepLimit >> 1)
            {
              this.stepCounter = 0;
              // A step moves 15 pixels, and the player stays 15 pixels from either edge.
              this.playerX += STEER_STEP;
              // Clamp to screen bounds
              if (this.playerX > BaseCanvas.screenWidth - STEER_STEP)
              {
                this.playerX = BaseCanvas.screenWidth - STEER_STEP;
              }
              this.stepLimit--;  // Accelerate
            }
          }
          else if ((this.host.keysDown & 0x10010) != 0)
          {
            this.stepCounter++;
            if (this.stepCounter > this.stepLimit >> 1)
            {
              this.stepCounter = 0;
              this.playerX -= STEER_STEP;
              // Clamp to screen bounds
              if (this.playerX < STEER_STEP)
              {
                this.playerX = STEER_STEP;
              }
              this.stepLimit--;  // Accelerate
            }
          }
          // Check for a throw
          else if ((keys & 0x1020) != 0)
          {
            // Pick the throw animation from the heading angle
            if (this.heading > 512 && this.heading <= 1536)
            {
              this.playerPose = 1;
            }
            else if (this.heading > 1536 && this.heading <= 2560)
            {
              this.playerPose = 2;
            }
            else if (this.heading > 2560 && this.heading <= 3584)
            {
              this.playerPose = 3;
            }
            else
            {
              this.playerPose = 0;
            }
            this.poseTimer = 0;
            this.addProjectile();  // Throw along the heading
            // After the throw the player faces forward again.
            this.heading = 0;  // Reset to forward direction
            this.updateDirection();
          }
          // Check for 180-degree turn
          else if ((keys & 0x8100) != 0)
          {
            // The first press only arms the turn and records the time left. A second press turns
            // by 2048, which is half of a full turn.
            if (this.turning)
            {
              this.heading += 2048;  // Turn 180 degrees
              this.updateDirection();
              this.turning = false;
              this.turnStartTime = 0;
            }
            else
            {
              this.turning = true;
              this.turnStartTime = this.timeLeft;
            }
          }
          // Reset the turn and steering delay when neither key is pressed
          else if ((keys & 0x2004) == 0)
          {
            // An armed turn is dropped once more than 500 ms of play time pass without either key.
            // turnStartTime holds time left here, not a position.
            if (this.turning && this.turnStartTime - 500 > this.timeLeft)
            {
              this.turning = false;
              this.turnStartTime = 0;
            }
            // When no steering key is held, the step delay returns to its slowest value.
            this.stepLimit = 6;
          }
        }
        
        // Update projectile positions and collisions
        this.moveProjectiles(delta);
        break;
      }
      case PHASE_SUMMARY:
      {
        int confirmKeys = this.host.keysPressed & 0x21020;
        this.phaseTimer -= delta;
        if (confirmKeys == 0 && this.phaseTimer >= 0)
        {
          // Let projectiles still in flight finish
          if (this.projectileCount > 0)
          {
            // Projectiles still in flight keep moving until the summary closes, but no longer
            // score.
            this.moveProjectiles(delta);
          }
          break;
        }
        // Returns at once, because the host takes over from the level here.
        this.host.finishGame();
        return;
      }

      case PHASE_LIST:
        if ((this.host.keysPressed & 0x21020) != 0)
        {
          this.phase = PHASE_SUMMARY;
          this.phaseTimer = 2500;
          return;
        }
        else if ((this.host.keysPressed & 0x8100) != 0)
        {
          // Scrolling stops when the last visible row reaches the end of the item list.
          if (this.host.scrollOffset < this.host.textLines.size() - this.host.visibleRows)
          {
            this.host.scrollOffset++;
          }
        }
        else if ((this.host.keysPressed & 0x2004) != 0 && this.host.scrollOffset > 0)
        {
          this.host.scrollOffset--;
        }
        break;

      case PHASE_OVERVIEW:
      {
        this.phaseTimer -= delta;
        
        // Check for key press or timer completion
        if ((this.host.keysPressed & 0x21020) != 0 || this.phaseTimer < 0)
        {
          this.phaseTimer = 2500;
          // Whether the controls hint is shown is decided once, on leaving the reward overview.
          this.showHint = this.host.player.firstTimeHint(11);
          this.phase = PHASE_INTRO;
          this.host.setLines(BaseCanvas.getText(309));
          this.host.setButtons(23, 8);
        }
        break;
      }

    }

    // Update entity positions and spawn new ones
    this.moveObjects(delta);
    
    // Build draw order (depth sorting) - player, decorations, entities
    this.drawOrder[0] = 200;  // Player entry

    // Add decorations to draw order
    for (int i = 0; i < this.decorCount; i++)
    {
      this.drawOrder[i + 1] = i + 300;  // Decoration indices start at 300
    }

    // Sort entities by Y position (painter's algorithm)
    if (this.objectCount > 0)
    {
      // Insertion sort by fixed-point Y. Each entity is appended after the player and decoration
      // entries, then moved toward the front while the entry before it lies lower on screen. The
      // decorations must already be in Y order (see loadLevel). Equal Y keeps the earlier entry in
      // front because the test is strict.
      for (int i = 0; i < this.objectCount; i++)
      {
        int entityY = this.objectY[i];  // Current entity Y position
        this.drawOrder[i + 1 + this.decorCount] = i;
        int j;
        
        for (j = i + this.decorCount; j >= 0; j--)
        {
          int entry = this.drawOrder[j];
          // Lower Y values should be drawn first (appear behind)
          if (((entry == 200 && this.playerY << 12 > entityY) || (entry < 200 && this.objectY[entry] > entityY)) || (entry >= 300 && this.decorY[entry - 300] << 12 > entityY))
          {
            // The player's and decorations' Y are in pixels, so they are shifted by 12 before
            // being compared with entity Y.
            this.drawOrder[j] = this.drawOrder[j + 1];
            this.drawOrder[j + 1] = entry;
          }
          else
          {
            break;
          }
        }
      }
    }
  }

  /**
   * Calculate movement direction vector based on the heading
   * Updates dirX and dirY for projectiles
   * Heading covers a full turn in 4096 steps, dirX/dirY are fixed-point velocities
   */
  private void updateDirection()
  {
    // Normalize heading to 0-4095 range
    if (this.heading < 0)
    {
      // Only one wrap is corrected, so the heading must lie within -4096..8191 on entry. The +2048
      // turn stays within that range.
      this.heading += 4096;
    }
    if (this.heading >= 4096)
    {
      this.heading -= 4096;
    }
    
    // Calculate direction based on quadrant using easing curve
    if (this.heading < 1024)  // Q0: 0-90°
    {
      this.dirX = GameScreen.ease(this.heading);
      this.dirY = -GameScreen.ease(1024 - this.heading);
    }
    else if (this.heading < 2048)  // Q1: 90-180°
    {
      this.dirX = GameScreen.ease(2048 - this.heading);
      this.dirY = GameScreen.ease(this.heading - 1024);
    }
    else if (this.heading < 3072)  // Q2: 180-270°
    {
      this.dirX = -GameScreen.ease(this.heading - 2048);
      this.dirY = GameScreen.ease(3072 - this.heading);
    }
    else  // Q3: 270-360°
    {
      this.dirX = -GameScreen.ease(4096 - this.heading);
      this.dirY = -GameScreen.ease(this.heading - 3072);
    }
    
    // Scale down directions
    this.dirX = this.dirX * 22 / 32;
    this.dirY = this.dirY * 22 / 32;
  }

  /**
   * Move entities, advance their animation and spawn new ones
   */
  private void moveObjects(int delta)
  {
    for (int i = 0; i < this.objectCount; i++)
    {
      boolean keepObject = true;
      
      // Update X position and remove if off-screen
      if (this.objectVelX[i] != 0)
      {
        int newX = this.objectX[i] + this.objectVelX[i] * delta;
        // Entities are kept from 22 pixels beyond the left or top edge (-90112 units) to 22 pixels
        // past the right or bottom edge. Spawns start 11 pixels outside, inside this range.
        if (newX >= -90112 && newX <= BaseCanvas.screenWidth + 22 << 12)
        {
          this.objectX[i] = newX;
        }
        else
        {
          this.removeObject(i);
          // The array shifted left, so the same index is checked again for the next entity.
          i--;
          keepObject = false;
        }
      }
      
      // Update Y position and remove if off-screen
      if (keepObject && this.objectVelY[i] != 0)
      {
        int newY = this.objectY[i] + this.objectVelY[i] * delta;
        if (newY >= -90112 && newY <= BaseCanvas.screenHeight + 22 << 12)
        {
          this.objectY[i] = newY;
        }
        else
        {
          this.removeObject(i);
          i--;
          keepObject = false;
        }
      }
      
      // Update animation frame
      if (keepObject)
      {
        this.objectAge[i]++;
        
        // Hit animation ends after 6 ticks
        if (this.objectHitAnimating[i])
        {
          if (this.objectAge[i] >= 6)
          {
            this.objectAge[i] = 0;
            this.objectHitAnimating[i] = false;
          }
        }
        else
        {
          // Normal animation cycle (reset to prevent overflow)
          int entityType = this.objectType[i];
          // objectAge resets after one cycle of 3 ticks per frame for type 3 (12 ticks), and after
          // two cycles for the other types. Drawing uses frameCounter for normal frames; objectAge
          // times the hit animation.
          if (this.objectAge[i] >= frameCounts[entityType] * 3)
          {
            if (entityType == OBJECT_TYPE_BOSS)  // Type 3 loops after one cycle
            {
              this.objectAge[i] = 0;
            }
            else if (this.objectAge[i] >= frameCounts[entityType] * 3 << 1)
            {
              this.objectAge[i] = 0;
            }
          }
        }
      }
    }
    
    // Handle spawning from spawn points
    this.tickCounter++;
    // Attempts come every 21 ticks, because the counter must exceed 20.
    if (this.tickCounter > 20)  // Spawn attempt once more than 20 ticks have passed
    {
      this.tickCounter = 0;
      
      // Determine which spawn point and entity type to use
      int typeRoll = GameScreen.randomRange(0, TYPE_ROLL_RANGE);
      // Rolls below 30 pick type 1, below 70 type 2, below 85 type 3, and the rest type 0.
      int spawnIndex = -1;
      int newType;
      
      // Weighted choice of the entity type
      if (typeRoll < 30)
      {
        newType = OBJECT_TYPE_DOLLAR;
      }
      else if (typeRoll < 70)
      {
        newType = OBJECT_TYPE_STAR;
      }
      else if (typeRoll < 85)
      {
        newType = OBJECT_TYPE_BOSS;
      }
      else
      {
        newType = OBJECT_TYPE_COIN;
      }
      
      // Find matching spawn point
      for (int i = 0; i < this.spawnCount; i++)
      {
        // Only the first spawn point listed for a type is ever used. With none listed, no entity
        // spawns.
        if (this.spawnType[i] == newType)
        {
          spawnIndex = i;
          break;
        }
      }
      
      // Half of types 2 and 1 become their variants 4 and 5
      if (newType == OBJECT_TYPE_STAR && GameScreen.randomRange(0, 2) == 0)
      {
        // Variants are chosen after the spawn point lookup, so spawn points are only ever listed
        // for base types 0-3.
        newType = 4;
      }
      else if (newType == OBJECT_TYPE_DOLLAR && GameScreen.randomRange(0, 2) == 0)
      {
        newType = 5;
      }
      
      // Spawn new entity if spawn point found and capacity available
      if (spawnIndex > -1 && this.objectCount < 14)
      {
        // The limit is 14, not 15, so removeObject can copy from slot objectCount without leaving
        // the arrays.
        this.objectType[this.objectCount] = newType;
        this.objectAge[this.objectCount] = 0;
        
        // Set position and velocity based on which edge of screen
        int spawnX = this.spawnX[spawnIndex];
        int spawnY = this.spawnY[spawnIndex];
        
        if (spawnY < 0)  // Top of screen
        {
          // The lateral jitter is a multiple of 4 pixels, from -8 to +4. Precedence makes this
          // (spawnX + jitter) << 12.
          this.objectX[this.objectCount] = spawnX + (GameScreen.randomRange(-2, 2) << 2) << 12;
          // This is 11 pixels above the screen, since -45056 is -11 << 12.
          this.objectY[this.objectCount] = -45056;  // Above screen
          this.objectVelX[this.objectCount] = 0;
          this.objectVelY[this.objectCount] = 144;  // Move downward
          this.objectMirror[this.objectCount] = panelFrames[newType];
        }
        else if (spawnX < 0)  // Left of screen
        {
          this.objectX[this.objectCount] = -45056;  // Left of screen
          this.objectY[this.objectCount] = spawnY + (GameScreen.randomRange(-2, 2) << 2) << 12;
          this.objectVelX[this.objectCount] = 144;  // Move right
          this.objectVelY[this.objectCount] = 0;
          // Values above 500 are drawn mirrored, so only entities entering from the left (moving
          // right) are flipped.
          this.objectMirror[this.objectCount] = 500 + sideSpawnValues[newType];
        }
        else if (spawnX > BaseCanvas.screenWidth)  // Right of screen
        {
          this.objectX[this.objectCount] = BaseCanvas.screenWidth + 11 << 12;
          this.objectY[this.objectCount] = spawnY + (GameScreen.randomRange(-2, 2) << 2) << 12;
          this.objectVelX[this.objectCount] = -144;  // Move left
          this.objectVelY[this.objectCount] = 0;
          this.objectMirror[this.objectCount] = sideSpawnValues[newType];
        }
        else if (spawnY > BaseCanvas.screenHeight)  // Bottom of screen
        {
          this.objectX[this.objectCount] = spawnX + (GameScreen.randomRange(-2, 2) << 2) << 12;
          this.objectY[this.objectCount] = BaseCanvas.screenHeight + 11 << 12;
          this.objectVelX[this.objectCount] = 0;
          this.objectVelY[this.objectCount] = -144;  // Move upward
          this.objectMirror[this.objectCount] = bottomSpawnValues[newType];
        }
        
        // Apply speed modifiers based on entity type
        if (newType == OBJECT_TYPE_BOSS)  // Twice as fast
        {
          // Base speed is 144 units per delta. Type 3 moves at 288, and types 1 and 5 at 144 * 5 /
          // 4 = 180.
          this.objectVelX[this.objectCount] <<= 1;
          this.objectVelY[this.objectCount] <<= 1;
        }
        else if (newType == OBJECT_TYPE_DOLLAR || newType == 5)  // A quarter faster
        {
          this.objectVelX[this.objectCount] = this.objectVelX[this.objectCount] * 5 >> 2;
          this.objectVelY[this.objectCount] = this.objectVelY[this.objectCount] * 5 >> 2;
        }
        
        this.objectCount++;
      }
    }
  }

  /**
   * Remove an entity from the active list
   * Shifts array elements to fill gap
   */
  private void removeObject(int index)
  {
    // An index outside the active range is ignored.
    if (this.objectCount == 0)
    {
      return;
    }
    else if (index < 0 || index >= 15 || index >= this.objectCount)
    {
      return;
    }
    
    // Shift all elements after index down
    while (index < this.objectCount)
    {
      // This reads slot index + 1 up to slot objectCount. Spawning stops at 14 entities, so the
      // highest slot read is 14, which stays inside the 15-slot arrays.
      this.objectX[index] = this.objectX[index + 1];
      this.objectY[index] = this.objectY[index + 1];
      this.objectVelX[index] = this.objectVelX[index + 1];
      this.objectVelY[index] = this.objectVelY[index + 1];
      this.objectType[index] = this.objectType[index + 1];
      this.objectAge[index] = this.objectAge[index + 1];
      this.objectMirror[index] = this.objectMirror[index + 1];
      this.objectHitAnimating[index] = this.objectHitAnimating[index + 1];
      this.objectHit[index] = this.objectHit[index + 1];
      index++;
    }
    this.objectCount--;
  }

  /**
   * Update projectile positions and handle entity collisions
   * Manages projectile movement, aging, and scoring when entities are hit
   */
  private void moveProjectiles(int delta)
  {
    // Declared outside the loop, and set for each projectile before it is used in any collision
    // test.
    int blockY = 0;  // Y position of current projectile
    
    for (int i = 0; i < this.projectileCount; i++)
    {
      boolean keepBlock = true;
      int blockX = this.projectileX[i];
      
      // Update X position and remove if off-screen
      if (this.projectileVelX[i] != 0)
      {
        blockX += this.projectileVelX[i] * delta;
        if (blockX >= -90112 && blockX <= BaseCanvas.screenWidth + 22 << 12)
        {
          this.projectileX[i] = blockX;
        }
        else
        {
          this.removeProjectile(i);
          i--;
          keepBlock = false;
        }
      }
      
      // Update Y position and remove if off-screen
      if (keepBlock)
      {
        blockY = this.projectileY[i];
        if (this.projectileVelY[i] != 0)
        {
          blockY += this.projectileVelY[i] * delta;
          // The usable area starts a third of the way down the screen, or 25 pixels down on short
          // screens; a projectile above it is removed.
          int minY = BaseCanvas.screenHeight / 3;
          if (BaseCanvas.screenHeight < 130)
          {
            minY = 25;
          }
          if (blockY >= minY << 12 && blockY <= BaseCanvas.screenHeight + 22 << 12)
          {
            this.projectileY[i] = blockY;
          }
          else
          {
            this.removeProjectile(i);
            i--;
            keepBlock = false;
          }
        }
      }
      
      // Update animation frame and check for entity collisions
      if (keepBlock)
      {
        this.projectileAge[i]++;
        // After the first 12 ticks the animation alternates between frames 10 and 11.
        if (this.projectileAge[i] >= 12)  // Loop the last animation frames
        {
          this.projectileAge[i] = 10;
        }
        
        // Check collision with each active entity
        for (int j = 0; j < this.objectCount; j++)
        {
          int entityX = this.objectX[j];
          int entityY = this.objectY[j];
          // Widths are 22 pixels, or 14 pixels for types 1 and 5. The projectile box is 11 pixels
          // wide, and in Y the entity spans 11 pixels and the projectile 5.5 pixels.
          int collisionWidth = 90112;  // Collision box width
          
          // Adjust collision box for different entity types
          if (this.objectType[j] == OBJECT_TYPE_DOLLAR || this.objectType[j] == 5)
          {
            collisionWidth = 57344;
          }
          
          // Check AABB collision
          if (entityY + 45056 > blockY && blockY + 22528 > entityY && entityX + collisionWidth > blockX && blockX + 45056 > entityX)
          {
            // Collision detected - handle based on entity type
            boolean absorbed = false;
            int entityTypeHit = this.objectType[j];
            
            // Hit entities of types 1 and 5 still absorb projectiles without scoring. Other hit
            // entities let projectiles pass through.
            if (this.objectHit[j])  // Entity already hit
            {
              if (entityTypeHit == OBJECT_TYPE_DOLLAR || entityTypeHit == 5)
              {
                absorbed = true;
              }
            }
            else  // First hit - award points
            {
              this.typeCounts[entityTypeHit]++;  // Track hits by type
              this.objectHitAnimating[j] = true;
              this.objectAge[j] = 0;
              this.objectHit[j] = true;
              // paint compares lastScore with score to pick the score colour.
              this.lastScore = this.score;  // Store for change detection
              int rewardAmount = 0;
              
              // Award points based on entity type
              switch (entityTypeHit)
              {
                case OBJECT_TYPE_COIN:
                  rewardAmount = this.rewardTier0;
                  break;
                case OBJECT_TYPE_DOLLAR:
                case 5:
                  rewardAmount = this.rewardTier1;
                  break;
                case OBJECT_TYPE_STAR:
                case 4:
                  rewardAmount = this.rewardTier2;
                  break;
                case OBJECT_TYPE_BOSS:
                  rewardAmount = this.rewardTier3;
                  break;
              }
              // The round's score is handed on as play ends, so hits during the summary pay nothing.
              if (this.phase != PHASE_SUMMARY)
              {
                this.score += rewardAmount;
              }
              
              // Speed up the entity when hit (except types 1 and 5)
              if (entityTypeHit == OBJECT_TYPE_COIN)
              {
                // A hit type 0 leaves at 4 times its speed, and types 2, 3 and 4 at twice theirs.
                // Types 1 and 5 keep their speed.
                this.objectVelX[j] <<= 2;
                this.objectVelY[j] <<= 2;
              }
              else if (entityTypeHit != OBJECT_TYPE_DOLLAR && entityTypeHit != 5)
              {
                this.objectVelX[j] <<= 1;
                this.objectVelY[j] <<= 1;
              }
              absorbed = true;
            }
            if (absorbed)
            {
              this.removeProjectile(i);
              i--;
              keepBlock = false;
              break;
            }
          }
        }
      }

      // Check collision with decorations
      if (keepBlock)
      {
        for (int j = 0; j < this.decorCount; j++)
        {
          int decorPosX = this.decorX[j] << 12;
          int decorPosY = this.decorY[j] << 12;

          // Check AABB collision
          if (decorPosY > blockY && blockY + 22528 > decorPosY - 45056 && decorPosX + 90112 > blockX && blockX + 45056 > decorPosX)
          {
            // The box covers the 11 pixels above the decoration's Y. keepBlock stays true here,
            // but the break ends the decoration scan for this projectile.
            this.removeProjectile(i);
            i--;
            break;
          }
        }
      }
    }
  }

  /**
   * Launch a new projectile from the player position along the current direction
   */
  private void addProjectile()
  {
    // The limit is 9 of the 10 slots so removeProjectile's read of index + 1 stays in bounds.
    if (this.projectileCount >= 9)  // Projectile limit reached
    {
      return;
    }
    
    this.projectileX[this.projectileCount] = this.playerX << 12;  // Convert to fixed-point
    this.projectileY[this.projectileCount] = this.playerY << 12;
    this.projectileVelX[this.projectileCount] = this.dirX;
    this.projectileVelY[this.projectileCount] = this.dirY;
    this.projectileAge[this.projectileCount] = 0;
    this.projectileCount++;
    // throwCount counts every throw, and each throw is charged against money in the HUD.
    this.throwCount++;

  }

  /**
   * Remove a projectile from the active list
   * Shifts array elements to fill gap
   */
  private void removeProjectile(int index)
  {
    if (this.projectileCount == 0)
    {
      return;
    }
    else if (index < 0 || index >= 10 || index >= this.projectileCount)
    {
      return;
    }
    
    // Shift all elements after index down
    while (index < this.projectileCount)
    {
      // This reads up to slot projectileCount. addProjectile caps projectileCount at 9, so slot 9 is the last one
      // read.
      this.projectileX[index] = this.projectileX[index + 1];
      this.projectileY[index] = this.projectileY[index + 1];
      this.projectileVelX[index] = this.projectileVelX[index + 1];
      this.projectileVelY[index] = this.projectileVelY[index + 1];
      this.projectileAge[index] = this.projectileAge[index + 1];
      index++;
    }
    this.projectileCount--;
  }

  public final void paint(Graphics graphics)
  {
    // The fill shows only when the background is shorter than the screen.
    if (this.backgroundSprite.getHeight() < BaseCanvas.screenHeight)
    {
      graphics.setColor(8490632);
      graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
    for (int x = 0; x < BaseCanvas.screenWidth; x += this.backgroundSprite.getWidth())
    {
      // The background is tiled across the width, 50 pixels above the top edge.
      this.backgroundSprite.draw(graphics, x, -50, 0);
    }
    // The entry count here matches what update wrote into drawOrder.
    for (int idx = 0; idx < this.objectCount + 1 + this.decorCount; idx++)
    {
      int entry;
      Sprite sprite;
      int drawX;
      int drawY;
      int frameIndex;
      int flip;
      if ((entry = this.drawOrder[idx]) == 200)
      {
        for (int b = 0; b < this.projectileCount; b++)
        {
          int bx = this.projectileX[b] >> 12;
          int by = this.projectileY[b] >> 12;
          int age = this.projectileAge[b];
          // Projectiles are drawn with the player's depth entry, 60 pixels above their tracked
          // position.
          this.projectileSprite.draw(graphics, bx, by - 60, age, 0);
        }
        if (this.playerPose == POSE_STEER)
        {
          // The frame advances every 6 ticks over 3 frames. The throw pose uses frames from 4 up.
          frameIndex = this.poseTimer / 6 % 3;
        }
        else
        {
          frameIndex = this.poseTimer / 6 % 3 + 4;
        }
        sprite = this.playerSprite;
        drawX = this.playerX;
        drawY = this.playerY;
        flip = 0;
      }
      else
      {
        // Decoration entries only affect depth order and draw nothing here.
        if (entry >= 300) continue;
        int mirrored;
        if (this.objectMirror[entry] > 500)
        {
          mirrored = 1;
        }
        else
        {
          mirrored = 0;
        }
        int type = this.objectType[entry];
        if (this.objectHitAnimating[entry])
        {
          // A hit entity shows frame frameCounts[type], the frame just past its normal cycle.
          this.spriteSheets[type].draw(graphics, this.objectX[entry] >> 12, this.objectY[entry] >> 12, frameCounts[type], mirrored != 0 ? 512 : 0);
          continue;
        }
        // idx offsets the frame so entities do not animate in step with each other.
        frameIndex = (this.frameCounter + idx) / 3 % frameCounts[type];
        sprite = this.spriteSheets[type];
        drawX = this.objectX[entry] >> 12;
        drawY = this.objectY[entry] >> 12;
        if (mirrored != 0)
        {
          flip = 512;
        }
        else
        {
          flip = 0;
        }
      }
      sprite.draw(graphics, drawX, drawY, frameIndex, flip);
    }

    // Draw HUD
    GameScreen.selectFont(2);

    // Score
    if (this.lastScore == this.score)
    {
      // The colour is 0 while the score is unchanged, 5 after it rose, and 6 if it fell.
      this.host.setTextColor(0);
    }
    else if (this.lastScore < this.score)
    {
      this.host.setTextColor(5);
    }
    else
    {
      this.host.setTextColor(6);
    }
    String scoreText = String.valueOf(score / 10);
    int scoreWidth = GameScreen.textWidth(2, scoreText);
    GameScreen.drawText(graphics, scoreText, BaseCanvas.screenWidth - 5 - scoreWidth, 53, 20);
    this.host.drawIcon(graphics, BaseCanvas.screenWidth - 2 - 5 - scoreWidth, 56, 6, 8);

    // Money
    int multiplier;
    if ((multiplier = this.host.player.multiplier()) < 1)
    {
      multiplier = 1;
    }

    // Money left is the starting money minus the throw cost, rounded up. Example: 7 throws at a
    // cost of 30 with multiplier 1 give (210 + 99) / 100 = 3, so money minus 3 is shown. A
    // multiplier below 1 counts as 1.
    String moneyText = this.host.formatNumber(this.startMoney - (throwCount * GameScreen.scriptValues[13] * multiplier + 99) / 100, 2);
    int moneyWidth = GameScreen.textWidth(2, moneyText);
    if (this.throwCount > 0)
    {
      this.host.setTextColor(6);
    }
    else
    {
      this.host.setTextColor(0);
    }
    GameScreen.drawText(graphics, moneyText, BaseCanvas.screenWidth - 5 - moneyWidth, 68, 20);
    this.host.drawIcon(graphics, BaseCanvas.screenWidth - 2 - 5 - moneyWidth, 71, 8, 8);

    if (this.phase == PHASE_LIST)
    {
      this.host.drawMessageBox(graphics, BaseCanvas.screenHeight - 124 >> 1);
    }
    else if (this.phase == PHASE_INTRO)
    {
      int listY;
      if (this.showHint)
      {
        // Toggles every 500 ms of the intro timer.
        boolean blink = this.phaseTimer / 500 % 2 == 0;
        int textY = BaseCanvas.screenHeight >> 1;
        this.host.setTextColor(0);
        if (!Config.hasPointer)
        {
          String hintText = BaseCanvas.getText(401);
          int hintWidth = GameScreen.textWidth(2, hintText);
          GameScreen.drawText(graphics, hintText, BaseCanvas.screenWidth - hintWidth >> 1, textY, 20);

          if (blink)
          {
            // Arrows on both sides of the hint
            this.leftArrow.draw(graphics, (BaseCanvas.screenWidth - hintWidth >> 1) - 5, textY - 5, 8);
            this.rightArrow.draw(graphics, (BaseCanvas.screenWidth + hintWidth >> 1) + 5, textY - 5, 0);
          }

          String hintText2 = BaseCanvas.getText(402);
          int hintWidth2 = GameScreen.textWidth(2, hintText2);
          if (Config.hasPointer)
          {
            textY += 15;
          }
          else
          {
            textY += 30;
          }
          GameScreen.drawText(graphics, hintText2, BaseCanvas.screenWidth - hintWidth2 >> 1, textY, 20);
          this.host.drawPointer(graphics, BaseCanvas.screenWidth >> 1, textY + 15, blink);
        }
        else
        {
          String hintText = BaseCanvas.getText(403);
          int hintWidth = GameScreen.textWidth(2, hintText);
          GameScreen.drawText(graphics, hintText, BaseCanvas.screenWidth - hintWidth >> 1, textY, 20);
        }

        // With the hint shown, the list moves up to end 5 pixels above the screen centre.
        listY = (BaseCanvas.screenHeight >> 1) - 124 - 5;
      }
      else
      {
        listY = BaseCanvas.screenHeight - 124 >> 1;
      }

      this.host.drawMessageBox(graphics, listY);
    }
    else
    {
      if (this.phase == PHASE_OVERVIEW)
      {
        // The overview shows the reward per single hit in display units. Total -1 selects the
        // message-line layout.
        this.drawResultPanel(graphics, this.rewardTier3 / 10, this.rewardTier2 / 10, this.rewardTier1 / 10, this.rewardTier0 / 10, -1);
        // The early return skips the warning text and the hit markers below. The summary branch
        // does the same.
        return;
      }
      else if (this.phase == PHASE_SUMMARY)
      {
        // Short screens, and wide screens shorter than 241 pixels, use the fixed two-row panel.
        if (BaseCanvas.screenHeight < 221 || (BaseCanvas.screenHeight < 241 && BaseCanvas.screenWidth > 300))
        {
          this.drawResultPanel(graphics, this.typeCounts[OBJECT_TYPE_BOSS] * (this.rewardTier3 / 10), (this.typeCounts[OBJECT_TYPE_STAR] + this.typeCounts[4]) * (this.rewardTier2 / 10), (this.typeCounts[OBJECT_TYPE_DOLLAR] + this.typeCounts[5]) * (this.rewardTier1 / 10), this.typeCounts[OBJECT_TYPE_COIN] * (this.rewardTier0 / 10), this.score / 10);
          return;
        }
        int[] counts = new int[4];
        int spacing = 210;
        int rows = 4;
        counts[0] = this.typeCounts[OBJECT_TYPE_BOSS];
        counts[1] = this.typeCounts[OBJECT_TYPE_STAR] + this.typeCounts[4];
        counts[2] = this.typeCounts[OBJECT_TYPE_DOLLAR] + this.typeCounts[5];
        counts[3] = this.typeCounts[OBJECT_TYPE_COIN];

        // Calculate spacing and rows
        for (int k = 0; k < 4; k++)
        {
          // Row 2 (types 1 and 5) is never drawn in this layout, so it always removes a row.
          // Spacing is the smaller of 210 and 120 / count, so 5 hits give 24 pixels per icon.
          if (counts[k] != 0 && k != 2)
          {
            int candidate;
            if ((candidate = 120 / counts[k]) < spacing)
            {
              spacing = candidate;
            }
          }
          else
          {
            rows--;
          }
        }

        // Center it
        int panelH = rows * 118 + 15;
        // Each row is 118 pixels tall plus 15 pixels of margin. Two rows give 251 pixels, centred
        // vertically.
        int panelY = BaseCanvas.screenHeight - panelH >> 1;
        int panelX = BaseCanvas.screenWidth - 210 >> 1;
        GameScreen.drawFrame(graphics, panelX, panelY - 5, 210, panelH + 10);
        panelX += 27;

        GameScreen.selectFont(2);
        this.host.setTextColor(5);

        int firstCount;
        if ((firstCount = counts[0]) > 0)
        {
          // Type 3
          graphics.setClip(0, panelY, BaseCanvas.screenWidth, 113);

          int i = 0;
          while (i < firstCount)
          {
            // The clip limits icons to this row's 113-pixel band.
            this.spriteSheets[OBJECT_TYPE_BOSS].draw(graphics, panelX + i * spacing, panelY + 113, this.panelFrames[OBJECT_TYPE_BOSS], 0);
            i++;
          }
          GameScreen.drawText(graphics, String.valueOf(firstCount * (this.rewardTier3 / 10)), BaseCanvas.screenWidth - panelX, panelY, 24);
          panelY += 118;
        }

        // Types 2 and 4
        if (counts[1] > 0)
        {
          int type2Count = this.typeCounts[OBJECT_TYPE_STAR];
          int type4Count = this.typeCounts[4];
          graphics.setClip(0, panelY, BaseCanvas.screenWidth, 113);

          int i = 0;
          while (i < type2Count)
          {
            this.spriteSheets[OBJECT_TYPE_STAR].draw(graphics, panelX + i * spacing, panelY + 113, this.panelFrames[OBJECT_TYPE_STAR], 0);
            i++;
          }

          for (int k = 0; k < type4Count; k++)
          {
            this.spriteSheets[4].draw(graphics, panelX + (type2Count + k) * spacing, panelY + 113, this.panelFrames[4], 0);
          }
          GameScreen.drawText(graphics, String.valueOf((type2Count + type4Count) * (this.rewardTier2 / 10)), BaseCanvas.screenWidth - panelX, panelY, 24);
          panelY += 118;
        }

        // Type 0
        int lastCount;
        if ((lastCount = counts[3]) > 0)
        {
          this.host.setTextColor(6);

          graphics.setClip(0, panelY, BaseCanvas.screenWidth, 113);
          for (int k = 0; k < lastCount; k++)
          {
            this.spriteSheets[OBJECT_TYPE_COIN].draw(graphics, panelX + k * spacing, panelY + 113, this.panelFrames[OBJECT_TYPE_COIN], 0);
          }
          GameScreen.drawText(graphics, String.valueOf(lastCount * (this.rewardTier0 / 10)), BaseCanvas.screenWidth - panelX, panelY, 24);
          panelY += 118;
        }

        // Reset clip
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        if (BaseCanvas.screenHeight <= 128)
        {
          panelY -= 5;
        }

        // Result
        GameScreen.selectFont(1);
        this.host.setTextColor(2);
        GameScreen.drawText(graphics, BaseCanvas.getText(311) + ' ' + (this.score / 10), BaseCanvas.screenWidth - panelX, panelY, 24);
        return;
      }
      else
      {
        int barX = BaseCanvas.screenWidth - 220 >> 1;
        // The bar is green while the percentage of time left exceeds the goal percentage, and red
        // otherwise.
        if (100 * this.timeLeft / this.phaseTimer > this.goalPercent)
        {
          graphics.setColor(0, 255, 0);
        }
        else
        {
          graphics.setColor(255, 0, 0);
        }
        // Example: 30000 ms left of 60000 fills 89 of the 178 pixels.
        graphics.fillRect(barX + 21, 17, 178 * this.timeLeft / this.phaseTimer, 21);
        this.barSprite.draw(graphics, barX, 2, 0);
        // The marker sits at the goal percentage along the bar, shifted left by 6 pixels.
        this.markerSprite.draw(graphics, barX + 21 + 178 * this.goalPercent / 100 - 6, 2, 0, 0);
        graphics.setColor(0);
      }
    }
    // The warning text is shown during alternate 4-tick spans while blinkTimer counts down.
    if (this.blinkTimer > 0 && (blinkTimer >> 2) % 2 == 0)
    {
      this.host.setTextColor(0);
      GameScreen.drawText(graphics, BaseCanvas.getText(310), BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - 18 >> 1, 17);
    }
    for (int order = 0; order < this.objectCount + 1 + this.decorCount; order++)
    {
      int entry;
      if ((entry = this.drawOrder[order]) < 200)
      {
        int type = this.objectType[entry];
        if (this.objectHitAnimating[entry])
        {
          int hazardFrame = 2;
          int offsetX = 20;
          if (type == OBJECT_TYPE_BOSS)
          {
            offsetX = 0;
          }
          else if (type == OBJECT_TYPE_COIN)
          {
            hazardFrame = 3;
            offsetX = 20;
          }
          else if (type == OBJECT_TYPE_DOLLAR || type == 5)
          {
            hazardFrame = 0;
            offsetX = 0;
          }
          int hazardY;
          // The marker goes 113 pixels above a hit entity, but its Y never goes below the frame
          // height plus 2.
          if ((hazardY = (this.objectY[entry] >> 12) - 113) < this.hitMarkerSprite.getFrameHeight(hazardFrame) + 2)
          {
            hazardY = this.hitMarkerSprite.getFrameHeight(hazardFrame) + 2;
          }
          this.hitMarkerSprite.draw(graphics, (this.objectX[entry] >> 12) + offsetX, hazardY, hazardFrame, 33);
        }
      }
    }
  }

  private void drawResultPanel(Graphics graphics, int value3, int value2, int value1, int value0, int total)
  {
    int frameH = 236;
    int rowCount = this.host.textLines.size();
    // A non-negative total means the summary: no message rows, plus 15 pixels for the total line.
    if (total >= 0)
    {
      frameH += 15;
      rowCount = 0;
    }
    // Example: 3 message rows give 236 + 45 = 281 pixels.
    int height = frameH + rowCount * 15;
    int y = BaseCanvas.screenHeight - height >> 1;
    int x = BaseCanvas.screenWidth - 210 >> 1;
    GameScreen.drawFrame(graphics, x, y - 5, 210, height + 10);
    x += 27;

    // Message lines
    GameScreen.selectFont(1);
    this.host.setTextColor(2);
    if (rowCount > 0)
    {
      for (int k = 0; k < rowCount; k++)
      {
        GameScreen.drawText(graphics, (String)this.host.textLines.elementAt(k), BaseCanvas.screenWidth >> 1, y, 17);
        y += 15;
      }
    }

    // First row: types 3, 2 and 4
    graphics.setClip(0, y, BaseCanvas.screenWidth, 113);
    GameScreen.selectFont(2);
    this.host.setTextColor(5);

    this.spriteSheets[OBJECT_TYPE_BOSS].draw(graphics, x + 22, y + 113, this.panelFrames[OBJECT_TYPE_BOSS], 0);
    GameScreen.drawText(graphics, String.valueOf(value3), x + 45, y, 20);
    x += 105;

    this.spriteSheets[OBJECT_TYPE_STAR].draw(graphics, x, y + 113, this.panelFrames[OBJECT_TYPE_STAR], 0);
    this.spriteSheets[4].draw(graphics, x + 45, y + 113, this.panelFrames[4], 0);
    GameScreen.drawText(graphics, String.valueOf(value2), x + 45, y, 20);
    int x2 = BaseCanvas.screenWidth - 210 >> 1;
    x2 += 27;
    y += 118;
    graphics.setClip(0, y, BaseCanvas.screenWidth, 113);
    this.host.setTextColor(0);
    graphics.setClip(0, y, BaseCanvas.screenWidth, 113);

    // Second row: types 1, 5 and 0
    this.spriteSheets[OBJECT_TYPE_DOLLAR].draw(graphics, x2, y + 113, this.panelFrames[OBJECT_TYPE_DOLLAR], 0);
    this.spriteSheets[5].draw(graphics, x2 + 45, y + 113, this.panelFrames[5], 0);
    GameScreen.drawText(graphics, String.valueOf(value1), x2 + 45, y, 20);
    x2 += 105;
    this.host.setTextColor(6);

    this.spriteSheets[OBJECT_TYPE_COIN].draw(graphics, x2 + 22, y + 113, this.panelFrames[OBJECT_TYPE_COIN], 0);
    GameScreen.drawText(graphics, String.valueOf(value0), x2 + 45, y, 20);

    // Reset clip
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

    // Result
    if (total >= 0)
    {
      int totalX = BaseCanvas.screenWidth - 210 >> 1;
      totalX += 27;
      y += 113;
      GameScreen.selectFont(1);
      this.host.setTextColor(2);
      GameScreen.drawText(graphics, BaseCanvas.getText(311) + ' ' + total, totalX, y, 20);
    }
  }

  /**
   * Load level data from resources
   * Initializes spawn points and decorations positions from data file
   */
  public final void loadLevel(int levelNumber)
  {
    String baseName = "leaf1";
    int[][] grid = new int[7][6];
    
    try
    {
      // Load base grid
      InputStream resourceAsStream = this.getClass().getResourceAsStream(baseName + ".dat");
      DataInputStream stream = new DataInputStream(resourceAsStream);
      // A read at end of stream returns -1, which then lands in the grid.
      stream.read(); // Skip header (2 bytes)
      stream.read();
      
      // Read 7x6 grid
      for (int y = 0; y < 6; y++)
      {
        for (int x = 0; x < 7; x++)
        {
          grid[x][y] = stream.read();
        }
      }
      stream.close();
      resourceAsStream.close();
    }
    catch (Exception ex) {}

    // Level data is laid out for 132 by 154 pixels and centred horizontally.
    int baseX = BaseCanvas.screenWidth - 132 >> 1;
    int baseY = BaseCanvas.screenHeight - 154;
    // Level 10 is aligned to the bottom of the screen. All other levels are centred vertically.
    if (levelNumber != 10)
    {
      baseY >>= 1;
    }
    int entityX;
    int entityY;  // Entity position
    int entryType;  // Entry type: 1 player, 2-5 spawn points, 10-15 decorations
    this.decorCount = 0;  // Reset decorations
    this.spawnCount = 0;  // Reset spawn points
    
    int entryCount = 0;
    int[][] objects = new int[16][3];  // Entity positions/types array
    
    try
    {
      // Load entity spawn data
      InputStream resourceAsStream = this.getClass().getResourceAsStream(baseName + "_object_data.dat");
      DataInputStream stream = new DataInputStream(resourceAsStream);
      // At end of stream this is -1 and no entries are read. If reading fails partway, unread
      // entries stay zero, and the switch below ignores type 0.
      entryCount = stream.read();
      for (int i = 0; i < entryCount; i++)
      {
        int px = stream.read();
        int py = stream.read();
        int pt = stream.read();
        // Example: a stored 192 becomes 132.
        objects[i][0] = px * 22 / 32;
        objects[i][1] = py * 22 / 32;
        objects[i][2] = pt;
      }
      stream.close();
      resourceAsStream.close();
    }
    catch (Exception ex) {}
    
    // Process entities from data to set up spawn points and initial decorations
    for (int i = 0; i < entryCount; i++)
    {
      boolean edge;
      switch (entryType = objects[i][2])
      {
        case 1:  // Player spawn
          this.playerX = objects[i][0] + baseX;
          // The player sits at the bottom of the screen, but never above Y 140.
          this.playerY = BaseCanvas.screenHeight;
          if (this.playerY < 140)
          {
            this.playerY = 140;
          }
          break;
        case 2:  // Spawn points (various types)
        case 3:
        case 4:
        case 5:
          
          // Skip certain types based on level
          if ((levelNumber != 4 || entryType != 5) && ((levelNumber != 5 && levelNumber != 3) || entryType != 2))
          {
            // Determine which edge of screen to spawn from
            edge = false;
            // Reached only when the entry is allowed for this level. Level 4 drops type 5 entries,
            // and levels 3 and 5 drop type 2 entries.
            entityX = objects[i][0];
            entityY = objects[i][1];
            // Points within 11 pixels of the top or left, below 143 or right of 132 become edge
            // markers (-1 or just past the screen). Along that edge, the other coordinate is
            // offset by the base and clamped to 5 .. size - 16 pixels.
            if (entityY < 11)
            {
              entityY = -1;  // Top edge
              edge = true;
            }
            else if (entityY > 143)
            {
              entityY = BaseCanvas.screenHeight + 1;  // Bottom edge
              edge = true;
            }
            if (edge)
            {
              entityX += baseX;
              if (entityX < 5)
              {
                entityX = 5;
              }
              if (entityX > BaseCanvas.screenWidth - 16)
              {
                entityX = BaseCanvas.screenWidth - 16;
              }
            }
            else
            {
              if (entityX < 11)
              {
                entityX = -1;  // Left edge
                edge = true;
              }
              else if (entityX > 132)
              {
                entityX = BaseCanvas.screenWidth + 1;  // Right edge
                edge = true;
              }
              if (edge)
              {
                entityY += baseY;
                if (entityY < 5)
                {
                  entityY = 5;
                }
                if (entityY > BaseCanvas.screenHeight - 16)
                {
                  entityY = BaseCanvas.screenHeight - 16;
                }
              }
            }
            
            // Add spawn point
            this.spawnX[this.spawnCount] = entityX;
            // Example: an entityY of 60 is stored as 60 / 3 + 106 = 126. Top and bottom edge
            // markers are kept as they are, so that spawning can tell them.
            this.spawnY[this.spawnCount] = entityY < 0 || entityY > BaseCanvas.screenHeight ? entityY : entityY / 3 + 106;
            // Entry types 2-5 map to entity types 0-3.
            this.spawnType[this.spawnCount] = entryType - 2;
            this.spawnCount++;
          }
          break;
        case 10:  // Decoration types
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          int decorKind;
          // Entry types 10-15 give kinds 1-6. Kinds 1 and 4 are not placed.
          if ((decorKind = entryType - 10 + 1) == 4 || decorKind == 1)
          {
            break;
          }
          this.decorX[this.decorCount] = objects[i][0] + baseX;
          this.decorY[this.decorCount] = objects[i][1] + baseY;
          this.decorType[this.decorCount] = decorKind;
          this.decorCount++;
          break;
      }
    }
    // Keeps the player's X within 0..screenWidth.
    if (this.playerX < 0)
    {
      this.playerX = 0;
    }
    else if (this.playerX > BaseCanvas.screenWidth)  // Clamp to screen bounds
    {
      this.playerX = BaseCanvas.screenWidth;
    }
    
    // Sort decorations by Y position for proper depth ordering
    for (int i = 1; i < this.decorCount; i++)
    {
      // Insertion sort by decorY, ascending. update copies decorations into drawOrder in array
      // order, and the entity sort there relies on that sequence already being sorted.
      entityY = this.decorY[i];
      int prev = i - 1;
      
      while (this.decorY[prev] > entityY)
      {
        int tmpX = this.decorX[prev];
        int tmpY = this.decorY[prev];
        int tmpType = this.decorType[prev];
        this.decorX[prev] = this.decorX[prev + 1];
        this.decorY[prev] = this.decorY[prev + 1];
        this.decorType[prev] = this.decorType[prev + 1];
        this.decorX[prev + 1] = tmpX;
        this.decorY[prev + 1] = tmpY;
        this.decorType[prev + 1] = tmpType;
        if (--prev < 0)
        {
          break;
        }
      }
    }
  }
}
