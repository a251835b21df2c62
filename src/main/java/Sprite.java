import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the resource pack, cut into frames that each have their own size. A frame is
 * placed by a Graphics anchor and then moved by its own offset from frameTable; flag 512 mirrors
 * it horizontally in place. Drawing respects the clip.
 *
 * The pack (/res.dat, big-endian) starts with a directory: u16 count, u16 size (highest id + 1),
 * then per image u16 id, u16 frame count, per frame s16 x, y, w, h (its rectangle in the image),
 * per frame 3 bytes of offsets (low x, low y, then the high nibbles: x in bits 0-3, y in bits
 * 4-7; 12-bit signed), u32 start of the PNG in the pack and u32 its length. The PNGs follow.
 */
public final class Sprite {

    /**
     * Per-frame offsets by frame set: dx, dy for each frame, added to the anchored position. A
     * caller that subtracts them first places the frame by its anchor alone.
     */
    public static int[][] frameTable;

    /**
     * The same offsets by image id, packed as in the pack: three bytes per frame.
     */
    public static byte[][] offsetTable;

    /**
     * Loaded sprites by id (Integer); ImageLoader fills it.
     */
    static Hashtable cache = new Hashtable();

    private static String packPath;
    private static short[][] frameRects;  // by id: x, y, w, h of each frame
    private static int[] imageStart;      // by id: where the PNG starts in the pack
    private static int[] imageLength;

    // Size of the offscreen buffer being drawn into; 0 while drawing to the screen.
    private static int bufferWidth;
    private static int bufferHeight;

    /**
     * Row of this sprite in frameTable; the pack gives each image its own, under its id.
     */
    public int frameSet;

    private Image image;
    private short[] rects;
    private int speed;

    /**
     * Reads the image with this id from the pack.
     */
    Sprite(int id) {
        rects = frameRects[id];
        frameSet = id;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(packPath));
            in.skipBytes(imageStart[id]);
            byte[] data = new byte[imageLength[id]];
            in.readFully(data);
            in.close();
            image = Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            throw new RuntimeException("sprite " + id);
        }
    }

    /**
     * Reads the directory of the pack: frame rectangles and offsets of every image. The images
     * themselves are read when a sprite is loaded.
     */
    public static void loadPack(String path) {
        packPath = path;
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
            int count = in.readUnsignedShort();
            int size = in.readUnsignedShort();
            frameTable = new int[size][];
            offsetTable = new byte[size][];
            frameRects = new short[size][];
            imageStart = new int[size];
            imageLength = new int[size];
            for (int i = 0; i < count; i++) {
                int id = in.readUnsignedShort();
                int frames = in.readUnsignedShort();
                short[] rects = new short[frames << 2];
                for (int j = 0; j < rects.length; j++) {
                    rects[j] = in.readShort();
                }
                byte[] packed = new byte[frames * 3];
                in.readFully(packed);
                int[] offsets = new int[frames << 1];
                for (int f = 0; f < frames; f++) {
                    int high = packed[f * 3 + 2] & 0xff;
                    int dx = (packed[f * 3] & 0xff) + ((high & 0xf) << 8);
                    int dy = (packed[f * 3 + 1] & 0xff) + ((high & 0xf0) << 4);
                    // 12-bit signed
                    offsets[f << 1] = dx > 2047 ? dx - 4096 : dx;
                    offsets[(f << 1) + 1] = dy > 2047 ? dy - 4096 : dy;
                }
                frameRects[id] = rects;
                frameTable[id] = offsets;
                offsetTable[id] = packed;
                imageStart[id] = in.readInt();
                imageLength[id] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /**
     * Drops the sprite with this id from the cache; holders of it keep their copy.
     */
    public static void release(int id) {
        cache.remove(new Integer(id));
    }

    public static void flushCache() {
        cache.clear();
    }

    /**
     * Drawing goes into an offscreen buffer of w by h until endBuffer: frames are skipped only
     * when they lie outside the buffer rather than outside the screen.
     */
    public static void beginBuffer(int w, int h) {
        bufferWidth = w;
        bufferHeight = h;
    }

    public static void endBuffer() {
        bufferWidth = 0;
        bufferHeight = 0;
    }

    /**
     * Draws a frame at the anchored position plus the frame's offset.
     */
    public void draw(Graphics g, int x, int y, int frame, int flags) {
        int[] offsets = frameTable[frameSet];
        int rect = frame << 2;
        drawArea(g, rects[rect], rects[rect + 1], rects[rect + 2], rects[rect + 3],
                x + offsets[frame << 1], y + offsets[(frame << 1) + 1], flags);
    }

    /**
     * Draws the whole image.
     */
    public void draw(Graphics g, int x, int y, int flags) {
        drawArea(g, 0, 0, image.getWidth(), image.getHeight(), x, y, flags);
    }

    private void drawArea(Graphics g, int sx, int sy, int w, int h, int x, int y, int flags) {
        if ((flags & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((flags & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((flags & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int areaWidth = bufferWidth > 0 ? bufferWidth : BaseCanvas.screenWidth;
        int areaHeight = bufferWidth > 0 ? bufferHeight : BaseCanvas.screenHeight;
        int left = x + g.getTranslateX();
        int top = y + g.getTranslateY();
        if (left >= areaWidth || top >= areaHeight || left + w <= 0 || top + h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h,
                (flags & 512) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width of the whole image.
     */
    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getFrameWidth(int f) {
        return rects[(f << 2) + 2];
    }

    public int getFrameHeight(int f) {
        return rects[(f << 2) + 3];
    }

    public int getFrameCount() {
        return rects.length >> 2;
    }

    /**
     * Animation speed; the owners pick the frames themselves.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
