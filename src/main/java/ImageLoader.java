import javax.microedition.lcdui.Graphics;

/**
 * Loads sprites from the pack by id, keeping each in the sprite cache until it is released.
 *
 * As a scene it is the venue scene that GameScreen creates with new ImageLoader(this) and loads
 * in 8 steps; the scene itself is still to be written.
 */
public final class ImageLoader implements Scene {

    private GameScreen host;

    public ImageLoader(GameScreen host) {
        this.host = host;
    }

    public static Sprite loadSprite(int id) {
        return loadSprite(id, 0);
    }

    /**
     * The flags are hints of the callers (8192: the sprite is also drawn mirrored, which
     * drawRegion does at draw time); loading is the same for all of them.
     */
    public static Sprite loadSprite(int id, int flags) {
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) Sprite.cache.get(key);
        if (sprite == null) {
            sprite = new Sprite(id);
            Sprite.cache.put(key, sprite);
        }
        return sprite;
    }

    /**
     * Scales a coordinate of the 240 by 320 design space so that the design fits the screen.
     */
    public static int scale(int value) {
        return Math.min(value * BaseCanvas.screenWidth / 240, value * BaseCanvas.screenHeight / 320);
    }

    /**
     * The image lives in its cached sprite, so dropping the cache entry unloads it.
     */
    public static void unload(int id) {
        Sprite.release(id);
    }

    public void load(int stage) {
    }

    public void finishLoading() {
    }

    public void update(int elapsed) {
    }

    public void paint(Graphics g) {
    }

    public void handlePress() {
    }

    public void handleRelease() {
    }

    public void release() {
        host = null;
    }
}
