import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    int cursor2 = 0;
    static int state;
    private static int lastState;
    private static int backState;
    private static int languageIndex;
    static Vector messages;
    Vector items = new Vector();
    private Vector pendingItems;
    private boolean dirty2;
    static MenuSprite menuSprite = new MenuSprite();
    private static Scene activeMenu;
    private static Image logoImage;
    /**
     * final fixes the reference only; the array elements can still be reassigned.
     */
    public static final String[] playerNames = {"AXEL", "JUDY"};
    GameData player;
    static int[] cellValues;
    static int cursor3;
    static short[][] levelData;
    private int lives = 1;
    int soundOn = 1;
    int level = 1;
    private int pageIndex = 0;
    private int bonus = 0;
    private int frameTick = 0;
    private int[] buffer = new int[20];
    private int trailIndex = 0;
    int columns;
    int elapsedMs2;
    int cashDelta;
    int deltaZ;
    private int frameIndex;
    int animLength;
    private int heading = 0;
    int[] cursorState = new int[3];
    private int idleTicks = -1;
    int countdown;
    private Sprite popup;
    private Sprite flashSprite;
    static int focusIndex2 = -1;
    private int focusIndex;
    /**
     * Five score slots.
     */
    public static int[] highScores = new int[5];
    public static int bestScore;
    private int damage;
    private int armor;
    private int ammo;
    private int leftNeighbor;
    private int cooldown;
    private int blinkPhase = 0;
    private boolean busy;
    private boolean dirty3;
    boolean dirty;
    private int delayA = 0;
    private int delayB = 0;
    private int cursorCol;
    private int cursorRow;
    Sprite[] sprites;
    private Sprite cursor;
    private static int[] palette = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
    private static String[] levelNames = {"C2M_logo", "actlogo", "ghlogo"};
    private static int[] animFrames = {1, 8, 5, 5, 6, 7};
    private static boolean lowRes = false;
    /**
     * Parallel to percentSteps; both have three entries ending in 100.
     */
    private static int[] percentThresholds = {50, 95, 100};
    private static int[] percentSteps = {50, 88, 100};
    /**
     * Twelve entries, like curveTable.
     */
    private static int[] offsetsX = {0, -3, -4, -4, -3, -1, 2, 6, 7, 7, 6, 4};
    private static int[] curveTable = {0, 2, 3, 4, 5, 6, 8, 10, 12, 13, 14, 16};
    /**
     * Parallel to gravityTable, eight entries each.
     */
    private static int[] jumpTable = {9, 3, -3, -3, 1, 6, 9, 11};
    private static int[] gravityTable = {76, 71, 64, 57, 51, 46, 42, 41};
    /**
     * Parallel to spawnYTable, nine entries each; the last three y values are 0.
     */
    private static int[] spawnXTable = {-25, 25, 5, 10, -10, -15, 28, 56, 84};
    private static int[] spawnYTable = {5, 35, 5, 25, 15, 50, 0, 0, 0};
    /**
     * Both rows are identical, five x,y pairs each.
     */
    private static int[][] markerOffsets = {new int[]{104, 20, 104, 32, 104, 44, 104, 58, 104, 70}, new int[]{104, 20, 104, 32, 104, 44, 104, 58, 104, 70}};
    private int labelWidth;
    private int labelHeight;
    /**
     * The hit and item bound arrays are parallel, 16 entries each, so at most 16 boxes fit.
     */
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
    private static int animDuration;
    private static int loadedCount = 0;
    private static long startTime = 0;
    private static long elapsedMs = 0;
    private static boolean endingShown = false;
    private static boolean bonusAwarded = false;
    private static EnemySprite[] fonts;
    private static EnemySprite activeSprite;
    private static int[][] colorPairs = {new int[]{-1, -49088}, new int[]{-1, -16777216}, new int[]{-16777216, -11776}, new int[]{-16777216, -8355712}, new int[]{-16777216, -16711936}, new int[]{-16777216, -49088}};
    private static int[][] altColorPairs = {new int[]{-1, -49088}, new int[]{-1, -16777216}, new int[]{-16777216, -11776}};
    private static int errorCode;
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
    private int itemCount;
    private int selectedIndex;
    private int rowHeight;
    private int rowGap;
    private int listTop;
    int visibleRows;
    int scrollOffset;
    private int firstSelectable;
    private boolean isSelected;
    private String title;
    private int animPhase;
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
    private static int killCount;
    static int counterX;
    int animation;
    int fadeLevel = 250;
    private boolean blinking;
    private boolean fading;
    private int highlightIndex = -1;
    private int hoverIndex = -1;
    private int arrowOffset;
    private int arrowSize;
    private int rotation;
    private int titleWidth;
    private String hintText;
    private String footerText;
    private static int lineHeight2 = 7;
    /**
     * One generator shared by all instances.
     */
    static Random rng = new Random();
    private boolean musicEnabled = true;
    /**
     * Thirteen stages, each a list of five-int rows; stage 11 is the only one whose first value is
     * -1.
     */
    private int[][][] stageData = {new int[][]{new int[]{24, 0, 0, 0, 0}}, new int[][]{new int[]{33, 4, 0, 165, 75}}, new int[][]{new int[]{33, 5, 0, 75, 80}, new int[]{33, 6, 0, 55, 150}, new int[]{33, 7, 0, 197, 148}, new int[]{33, 8, 0, 190, 233}}, new int[][]{new int[]{33, 0, 0, 54, 242}, new int[]{33, 1, 0, 150, 241}, new int[]{33, 2, 0, 133, 153}, new int[]{33, 3, 0, 95, 65}}, new int[][]{new int[]{27, 0, 0, 0, 197}}, new int[][]{new int[]{29, 0, 0, 170, 53}}, new int[][]{new int[]{31, 0, 0, 175, 165}}, new int[][]{new int[]{30, 0, 0, 100, 58}}, new int[][]{new int[]{32, 0, 0, 91, 213}}, new int[][]{new int[]{26, 0, 0, 21, 9}}, new int[][]{new int[]{25, 0, 0, 0, 196}}, new int[][]{new int[]{-1, 0, 0, 23, 91}}, new int[][]{new int[]{28, 0, 0, 179, 80}}};
    private int[][] bonusTable = {new int[]{0, 199, 128, 121}, new int[]{167, 85, 73, 64}, new int[]{151, 183, 89, 85}, new int[]{93, 56, 74, 74}, new int[]{111, 233, 51, 75}, new int[]{4, 13, 66, 70}, new int[]{0, 174, 55, 59}, new int[]{0, 80, 94, 81}};
    /**
     * Thirteen rows, one per stageData stage, so both tables must keep the same stage count.
     */
    private int[][] flagTable = {new int[]{1, 0, 0}, new int[]{0, 0, 0}, new int[]{0, 0, 0}, new int[]{0, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}, new int[]{1, 0, 0}};
    private boolean animating = false;
    private int cursorX = -1;
    private int cursorY = -1;
    private int dragIndex = -1;
    private int baseCost;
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
    private int gapX;
    private int gapY;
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
    private static short[][] rewardTable = {new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{0, 0, 0, 1}, new short[]{1, 0, 0, 1}, new short[]{10, 0, 0, 1}, new short[]{50, 0, 0, 2}, new short[]{100, 0, 0, 2}, new short[]{250, 0, 0, 3}, new short[]{300, 0, 0, 3}, new short[]{550, 0, 0, 4}, new short[]{666, 0, 0, 4}, new short[]{900, 0, 0, 5}};
    /**
     * Eight rows, the same count as bonusTable.
     */
    private int[][] enemyTable = {new int[]{13, 373, 0, 0}, new int[]{15, 374, 1, 1}, new int[]{17, 375, 2, 2}, new int[]{12, 377, 3, 3}, new int[]{14, 378, 4, 4}, new int[]{16, 380, 6, 5}, new int[]{18, 381, 5, 6}, new int[]{19, 382, 7, 7}};
    /**
     * Twenty rows of five ints; the second column runs consecutively from 639 to 658, and -1 fills
     * columns that do not apply to a row.
     */
    public static final int[][] itemTable = {new int[]{3, 639, -1, -1, 0}, new int[]{3, 640, -1, -1, 0}, new int[]{3, 641, -1, -1, 0}, new int[]{3, 642, -1, -1, 0}, new int[]{4, 643, -1, -1, -1}, new int[]{4, 644, -1, -1, -1}, new int[]{11, 645, 6, 8, -1}, new int[]{11, 646, 7, 10, -1}, new int[]{12, 647, 0, 7, -1}, new int[]{12, 648, 1, 8, -1}, new int[]{12, 649, 2, 11, -1}, new int[]{2, 650, 11, 7, 80}, new int[]{2, 651, 12, 7, 120}, new int[]{7, 652, 13, 8, 1750}, new int[]{7, 653, 14, 8, 1850}, new int[]{8, 654, 15, 9, 9000}, new int[]{8, 655, 16, 9, 9500}, new int[]{9, 656, 17, 10, 22500}, new int[]{9, 657, 18, 10, 24000}, new int[]{10, 658, 19, 11, 45000}};
    /**
     * Public, static and not final, so any class can change these rows and every instance sees the
     * change.
     */
    public static int[][] objectTable = {new int[]{30, 48, 33, 10, 17, 50, 662, 1}, new int[]{77, 85, 20, 0, 24, 20, 659, 4}, new int[]{80, 107, 49, 16, 24, 30, 660, 1}, new int[]{77, 85, 20, 0, 24, 60, 663, 1}, new int[]{93, 85, 97, 0, 24, 90, 661, 5}, new int[]{77, 65, 18, 0, 24, 20, 659, 1}, new int[]{55, 49, 18, 0, 24, 20, 659, 1}, new int[]{73, 53, 50, 16, 24, 30, 660, 1}, new int[]{72, 48, 51, 16, 24, 30, 660, 1}, new int[]{88, 80, 52, 16, 24, 30, 660, 1}, new int[]{114, 95, 53, 16, 24, 30, 660, 1}, new int[]{85, 110, 66, 8, 14, 80, 664, 1}, new int[]{92, 122, 82, 9, 17, 70, 665, 1}, new int[]{89, 85, 81, 10, 16, 40, 666, 1}, new int[]{62, 52, 34, 10, 17, 50, 662, 1}, new int[]{97, 86, 65, 14, 20, 80, 664, 1}};
    private static int[] levelCosts = {0, 0, 0, 0, 0};
    /**
     * Parallel to cellYs; both hold 20 entries, and index i of each describes the same cell, so
     * add or remove entries in both together.
     */
    private static short[] cellXs = {128, 118, 470, 454, 544, 212, 60, 389, 216, 164, 360, 14, 550, 218, 13, 4, 380, 568, 342, 488};
    private static short[] cellYs = {475, 188, 476, 168, 227, 226, 380, 537, 350, 59, 75, 511, 341, 525, 226, 86, 383, 484, 200, 26};
    public static int[] spriteIds = {3, 22, 37, 38, 39, 40, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 93, 30, 1, 6, 7, 8, 15, 4, 5};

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

}
