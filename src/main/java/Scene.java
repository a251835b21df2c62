import javax.microedition.lcdui.Graphics;

/**
 * The active scene of the game screen (a mini-game or an animated sequence). GameScreen keeps
 * it in activeScene, loads it step by step while the loading screen runs, then updates and paints
 * it once per frame and forwards pointer presses and releases to it.
 */
public interface Scene {

    /**
     * One loading step; stage runs from 1 to the step count given to the loading screen.
     */
    void load(int stage);

    /**
     * Called once after the last loading step, when the scene becomes the current screen.
     */
    void finishLoading();

    /**
     * One update, given the time since the last frame in ms.
     */
    void update(int elapsed);

    void paint(Graphics g);

    /**
     * The pointer was pressed; the position is in the canvas's pointerX and pointerY.
     */
    void handlePress();

    /**
     * The pointer was released.
     */
    void handleRelease();

    /**
     * Frees what the scene loaded.
     */
    void release();
}
