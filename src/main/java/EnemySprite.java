import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. Its file holds u8 height, u16 count, then for each glyph, left to right in the
 * strip, u16 char and u8 width, then u32 length and the strip as PNG: glyphs filled white with a
 * black outline on transparent.
 *
 * Colour 0 draws the strip as it is; colour n draws it with colour pair n - 1, each pair being
 * {outline, fill} as ARGB. A colour without a pair falls back to 0.
 */
public final class EnemySprite {

    private int[][] colorPairs;
    private Image[] images;       // [0] the strip; [n] the strip in colour pair n - 1, once made
    private int[] glyphX;
    private int[] glyphWidth;
    private int[] glyphIndex = new int[256];  // glyph of each char up to 255
    private int unknown;          // glyph drawn for any other char
    private int height;
    private int spacing;
    private int color;

    public EnemySprite(String path, int[][] colorPairs) {
        this.colorPairs = colorPairs;
        images = new Image[colorPairs.length + 1];
        for (int c = 0; c < 256; c++) {
            glyphIndex[c] = -1;
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            height = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            glyphX = new int[count];
            glyphWidth = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                char c = in.readChar();
                glyphX[i] = x;
                glyphWidth[i] = in.readUnsignedByte();
                x += glyphWidth[i];
                if (c < 256) {
                    glyphIndex[c] = i;
                }
                if (c == '?') {
                    unknown = i;
                }
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            in.close();
            images[0] = Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
        // Chars the file lacks show as '?'.
        for (int c = 0; c < 256; c++) {
            if (glyphIndex[c] < 0) {
                glyphIndex[c] = unknown;
            }
        }
    }

    /**
     * Extra pixels between characters (negative: outlines overlap).
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Makes the strips of all colour pairs now instead of on first use.
     */
    public void prepare() {
        for (int i = 1; i < images.length; i++) {
            strip(i);
        }
    }

    public void setColor(int color) {
        if (color < 0 || color > colorPairs.length) {
            color = 0;
        }
        this.color = color;
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String s) {
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            width += glyphWidth[glyph(s.charAt(i))] + spacing;
        }
        return length > 0 ? width - spacing : 0;
    }

    /**
     * Draws s at the anchor; a highlighted string uses the first colour pair, the selection
     * colours. A null string draws nothing: a list slot without an entry has no label (the
     * notebook room's eighth hot spot).
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean highlight) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        Image image = strip(highlight ? 1 : color);
        int length = s.length();
        for (int i = 0; i < length; i++) {
            int glyph = glyph(s.charAt(i));
            g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], height, 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
            x += glyphWidth[glyph] + spacing;
        }
    }

    /**
     * Draws s like drawString and returns the y of the next line, gap pixels below this one.
     */
    public int drawStringAnchored(Graphics g, String s, int x, int gap, int y, int anchor,
            boolean highlight) {
        drawString(g, s, x, y, anchor, highlight);
        return y + height + gap;
    }

    /**
     * s cut so that it fits in width, with tail appended when it was cut.
     */
    public String truncate(String s, int width, String tail) {
        if (stringWidth(s) <= width) {
            return s;
        }
        int end = s.length();
        while (end > 0 && stringWidth(s.substring(0, end) + tail) > width) {
            end--;
        }
        return s.substring(0, end) + tail;
    }

    private int glyph(char c) {
        return c < 256 ? glyphIndex[c] : unknown;
    }

    private Image strip(int color) {
        if (images[color] == null) {
            Image image = images[0];
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            int outline = colorPairs[color - 1][0];
            int fill = colorPairs[color - 1][1];
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xff000000) != 0) {
                    rgb[i] = (rgb[i] & 0xffffff) == 0xffffff ? fill : outline;
                }
            }
            images[color] = Image.createRGBImage(rgb, w, h, true);
        }
        return images[color];
    }
}
