import javax.microedition.lcdui.Graphics;

/**
 * Loads sprites from the pack by id, keeping each in the sprite cache until it is released.
 *
 * As a scene it is the one that GameScreen creates with new ImageLoader(this) and loads in 8
 * steps; GameScreen.counterX names its variant when it is created (6: the new-game intro).
 */
public final class ImageLoader implements Scene {
    // The intro's pages are the texts INTRO_TEXT to INTRO_TEXT + INTRO_PAGES - 1.
    private static final int INTRO_TEXT = 690;
    private static final int INTRO_PAGES = 3;

    private GameScreen host;
    private int variant;
    private int page;

    public ImageLoader(GameScreen host) {
        this.host = host;
        variant = GameScreen.counterX;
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
        if (stage == 8) {
            // the menu background tile
            host.loadImage(139);
        }
    }

    public void finishLoading() {
        page = 0;
        showPage();
    }

    private void showPage() {
        host.setLines(BaseCanvas.getText(INTRO_TEXT + page));
        host.setButtons(17, 8);
    }

    public void update(int elapsed) {
        // Confirm turns the page; after the last one the new game starts on the map.
        if ((host.keysPressed & 0x21020) != 0) {
            if (++page < INTRO_PAGES) {
                showPage();
            } else {
                host.startNewGame();
                host.finishGame();
            }
        }
    }

    public void paint(Graphics g) {
        Sprite tile = host.sprites[18];
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        for (int y = 0; y < BaseCanvas.screenHeight; y += tile.getHeight()) {
            for (int x = 0; x < BaseCanvas.screenWidth; x += tile.getWidth()) {
                tile.draw(g, x, y, 0);
            }
        }
        host.drawList(g, 40);
    }

    /**
     * A tap goes on, as confirm does.
     */
    public void handlePress() {
        BaseCanvas.pendingAction = 4128;
    }

    public void handleRelease() {
    }

    public void release() {
        host = null;
    }
}
