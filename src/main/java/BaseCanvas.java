import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game runs on. A thread of its own runs the frame loop: each frame
 * hands the pointer events to the game, builds the key masks, calls advance with the time since
 * the last frame and repaints. The game draws everything itself, soft-key labels included.
 *
 * Key bits of keysPressed and keysDown: digit n is bit n, then * 0x400, # 0x800, FIRE 0x1000,
 * UP 0x2000, RIGHT 0x4000, DOWN 0x8000, LEFT 0x10000, left soft key 0x20000, right soft key
 * 0x40000 and back/clear 0x100000.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * Soft-key label ids are not text ids: label n is the text SOFT_KEY_TEXT + n.
     */
    static final int SOFT_KEY_TEXT = 700;
    // 40 ms per frame gives about 25 frames a second.
    private static final int FRAME_MS = 40;
    private static final int POINTER_PRESSED = 0;
    private static final int POINTER_DRAGGED = 1;
    private static final int POINTER_RELEASED = 2;
    private static final int MAX_EVENTS = 16;

    /**
     * Canvas size used for all layout, read from the canvas in full-screen mode.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * The full drawable height; the whole canvas, since the game draws its own soft-key footer.
     */
    static int fullHeight;
    /**
     * The soft-key labels are drawn in a footer line at the bottom of the canvas.
     */
    static boolean hasFooter = true;
    /**
     * Portrait screens, where the main menu moves down a little.
     */
    static boolean tallScreenLayout;
    /**
     * Music can be switched on and off (it plays through the media API).
     */
    static boolean soundAvailable = true;
    /**
     * Set by the game to quit: the frame loop stops and the MIDlet exits.
     */
    static boolean exitRequested;
    /**
     * Key bits injected by a tap; the frame that takes them treats them as newly pressed keys.
     */
    static int pendingAction;

    /**
     * Pointer position in canvas pixels, -1 when the pointer is not down.
     */
    int pointerX = -1;
    int pointerY = -1;
    /**
     * Vertical drag distance not yet used by updateScroll; positive when dragged downwards.
     */
    int dragDelta;
    /**
     * Keys pressed since the last frame.
     */
    int keysPressed;
    /**
     * Keys held down.
     */
    int keysDown;
    /**
     * Soft-key label ids (0 = no label) and their texts.
     */
    int leftSoftKey;
    int rightSoftKey;
    String leftSoftKeyText;
    String rightSoftKeyText;
    /**
     * Label widths in pixels; 0 until the footer drawing measures them.
     */
    int leftSoftKeyWidth;
    int rightSoftKeyWidth;
    /**
     * The language the text table was loaded for, -1 when the asked one does not exist.
     */
    int languageSlot;
    int viewHeight;
    /**
     * The music was paused when the canvas was hidden and goes on when it is shown again.
     */
    boolean musicPaused;
    /**
     * Distribution settings, given by the MIDlet from its properties.
     */
    boolean demoVersion;
    boolean optionsEnabled = true;
    boolean promoEnabled;
    boolean linkEnabled;
    boolean showOutro;
    int linkTextId;
    String appTitle = "";
    String appVersion = "";

    private Thread loop;
    private volatile boolean running;
    private volatile boolean paused;
    // Set when the canvas is hidden or the MIDlet paused; the next frame shows the interruption
    // screen.
    private volatile boolean interrupted;
    private final Object inputLock = new Object();
    // Key bits gathered by the key events until the next frame takes them.
    private int pressedBits;
    private int downBits;
    // Pointer events waiting for the next frame, three ints each: type, x, y.
    private final int[] events = new int[MAX_EVENTS * 3];
    private final int[] takenEvents = new int[MAX_EVENTS * 3];
    private int eventCount;
    // Where the current drag started, and the last y seen while dragging.
    private int pressX = -1;
    private int pressY = -1;
    private int lastDragY;
    // A release keeps the pointer position for the frame that takes it; it is cleared after.
    private boolean releasePending;

    public BaseCanvas() {
        setFullScreenMode(true);
        readSize(getWidth(), getHeight());
        Config.init(this);
    }

    /**
     * Draws one frame.
     */
    public abstract void renderScreen(Graphics g);

    /**
     * One update, given the time since the last frame in ms.
     */
    public abstract void advance(int elapsedMs);

    /**
     * The pointer was pressed at pointerX, pointerY.
     */
    protected abstract void handlePointerPress();

    /**
     * The pointer was dragged; dragDelta holds the distance not yet used.
     */
    protected abstract void updateScroll();

    /**
     * The pointer was released.
     */
    protected abstract void handlePointerRelease();

    /**
     * The game was interrupted (canvas hidden or MIDlet paused); called on the next frame.
     */
    abstract void showInterruption();

    static String getText(int id) {
        return Config.getText(id);
    }

    protected void paint(Graphics g) {
        renderScreen(g);
    }

    protected void sizeChanged(int w, int h) {
        readSize(w, h);
    }

    private void readSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        fullHeight = h;
        viewHeight = h;
        tallScreenLayout = h > w;
    }

    /**
     * Starts the frame loop, or lets it go on after pauseLoop.
     */
    void startLoop() {
        paused = false;
        resumeMusic();
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Holds the frame loop while the MIDlet is paused; on return the game shows the
     * interruption screen.
     */
    void pauseLoop() {
        paused = true;
        interruptGame();
    }

    /**
     * Ends the frame loop for good.
     */
    void stopLoop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running && !exitRequested) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;
            if (!paused) {
                if (interrupted) {
                    interrupted = false;
                    showInterruption();
                }
                takePointerEvents();
                takeKeys();
                advance(elapsed);
                if (releasePending) {
                    releasePending = false;
                    pointerX = -1;
                    pointerY = -1;
                }
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        if (exitRequested) {
            GameMidlet.instance.exit();
        }
    }

    // Builds this frame's key masks from the key events since the last frame and the tap
    // injected in pendingAction.
    private void takeKeys() {
        synchronized (inputLock) {
            keysPressed = pressedBits | pendingAction;
            keysDown = downBits;
            pressedBits = 0;
        }
        pendingAction = 0;
    }

    // Hands the pointer events since the last frame to the game, in order.
    private void takePointerEvents() {
        int count;
        synchronized (inputLock) {
            count = eventCount;
            System.arraycopy(events, 0, takenEvents, 0, count * 3);
            eventCount = 0;
        }
        for (int i = 0; i < count * 3; i += 3) {
            int type = takenEvents[i];
            int x = takenEvents[i + 1];
            int y = takenEvents[i + 2];
            pointerX = x;
            pointerY = y;
            if (type == POINTER_PRESSED) {
                releasePending = false;
                pressX = x;
                pressY = y;
                lastDragY = y;
                dragDelta = 0;
                handlePointerPress();
            } else if (type == POINTER_DRAGGED) {
                dragDelta += y - lastDragY;
                lastDragY = y;
                updateScroll();
            } else {
                handlePointerRelease();
                releasePending = true;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (inputLock) {
            pressedBits |= bit;
            downBits |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (inputLock) {
            downBits &= ~bit;
        }
    }

    // Maps a MIDP key code to its key bit: digits, * and # by code, the soft keys and clear by
    // the codes MicroEmulator sends (-6, -7, -8), everything else by its game action.
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 0x400;
            case KEY_POUND:
                return 0x800;
            case -6:
                return 0x20000;
            case -7:
                return 0x40000;
            case -8:
                return 0x100000;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 0x1000;
            case UP:
                return 0x2000;
            case RIGHT:
                return 0x4000;
            case DOWN:
                return 0x8000;
            case LEFT:
                return 0x10000;
            default:
                return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        queuePointer(POINTER_PRESSED, x, y);
    }

    protected void pointerDragged(int x, int y) {
        queuePointer(POINTER_DRAGGED, x, y);
    }

    protected void pointerReleased(int x, int y) {
        queuePointer(POINTER_RELEASED, x, y);
    }

    private void queuePointer(int type, int x, int y) {
        synchronized (inputLock) {
            int at = eventCount * 3;
            // Drags in a row are merged into the last one; the drag distance comes from the
            // positions, so nothing is lost.
            if (type == POINTER_DRAGGED && eventCount > 0 && events[at - 3] == POINTER_DRAGGED) {
                at -= 3;
            } else if (eventCount < MAX_EVENTS) {
                eventCount++;
            } else {
                return;
            }
            events[at] = type;
            events[at + 1] = x;
            events[at + 2] = y;
        }
    }

    protected void hideNotify() {
        interruptGame();
    }

    protected void showNotify() {
        resumeMusic();
    }

    private void interruptGame() {
        interrupted = true;
        if (SoundPlayer.pause()) {
            musicPaused = true;
        }
    }

    private void resumeMusic() {
        if (musicPaused) {
            musicPaused = false;
            SoundPlayer.resume();
        }
    }

    /**
     * Whether the pointer lies in the box from left, top (inside) to right, bottom (outside).
     */
    boolean pointerIn(int left, int top, int right, int bottom) {
        return pointerX >= left && pointerX < right && pointerY >= top && pointerY < bottom;
    }

    /**
     * Whether the current drag started in the box from left, top (inside) to right, bottom
     * (outside).
     */
    boolean dragIn(int left, int top, int right, int bottom) {
        return pressX >= left && pressX < right && pressY >= top && pressY < bottom;
    }

    /**
     * Forgets all keys, held ones and injected ones included.
     */
    void resetKeys() {
        synchronized (inputLock) {
            pressedBits = 0;
            downBits = 0;
        }
        keysPressed = 0;
        keysDown = 0;
        pendingAction = 0;
    }

    /**
     * Forgets the pointer and any pointer events not handled yet.
     */
    void resetPointer() {
        synchronized (inputLock) {
            eventCount = 0;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
        dragDelta = 0;
        releasePending = false;
    }

    /**
     * Sets both soft-key labels by label id (0 = none).
     */
    void setButtons(int left, int right) {
        setLeftSoftKey(left);
        rightSoftKey = right;
        rightSoftKeyText = softKeyText(right);
        rightSoftKeyWidth = 0;
    }

    /**
     * Sets the left soft-key label by label id (0 = none).
     */
    void setLeftSoftKey(int left) {
        leftSoftKey = left;
        leftSoftKeyText = softKeyText(left);
        leftSoftKeyWidth = 0;
    }

    private static String softKeyText(int id) {
        return id > 0 ? getText(SOFT_KEY_TEXT + id) : null;
    }

    void playMusic(int track) {
        SoundPlayer.play(track);
    }

    void stopMusic() {
        musicPaused = false;
        SoundPlayer.stop();
    }

    /**
     * Switches the music on (non-zero) or off.
     */
    void setSoundEnabled(int on) {
        SoundPlayer.setEnabled(on != 0);
    }

    /**
     * Opens the link of this distribution through the MIDlet.
     */
    void launchRequest() {
        GameMidlet.instance.launchLink();
    }
}
