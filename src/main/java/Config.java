import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;

/**
 * Device facts and the text table.
 *
 * The text table is a UTF-8 resource with one section per language, in file order. A line
 * "[name]" starts the next language; the name is only for readers. A line "id=text" gives one
 * text, everything after the first '=' (a '|' in a text is a line break). Blank lines and lines
 * starting with '#' are skipped. Text 9 of each language is the name of that language.
 */
public final class Config {
    private static final String TEXT_PATH = "/language";
    private static final String LANGUAGE_STORE = "language";

    /**
     * The canvas takes pointer events (a touch screen).
     */
    static boolean hasPointer;
    /**
     * Menus may use wider gaps between their items; on touch screens, where items are tapped.
     */
    static boolean wideSpacing;
    /**
     * One entry per language in the text table; the language menu lists the enabled ones.
     */
    static boolean[] enabledLanguages;
    /**
     * The language getText reads from. The language menu sets it to each entry's language
     * before adding that entry, so each entry shows text 9 in its own language.
     */
    static byte currentLanguage;

    private static BaseCanvas canvas;
    // The texts of every language: texts[language][id], null where a language has no text.
    private static String[][] texts;

    static {
        readTexts(TEXT_PATH);
    }

    static void init(BaseCanvas c) {
        canvas = c;
        hasPointer = c.hasPointerEvents();
        wideSpacing = hasPointer;
    }

    /**
     * Width of the device's screen, all of which the full-screen canvas covers.
     */
    static int getDeviceWidth() {
        return canvas.getWidth();
    }

    static int getDeviceHeight() {
        return canvas.getHeight();
    }

    /**
     * Loads the text table from path and makes lang the current language, which is then stored
     * as the chosen one. A language the table does not have gives language 0 and a languageSlot
     * of -1.
     */
    static void loadTexts(String path, Object unused, int lang) {
        readTexts(path);
        if (lang < 0 || lang >= texts.length) {
            currentLanguage = 0;
            canvas.languageSlot = -1;
            return;
        }
        currentLanguage = (byte) lang;
        canvas.languageSlot = lang;
        if (readLanguage() != lang) {
            storeLanguage(lang);
        }
    }

    /**
     * Text id in the current language; "" for an id the language has no text for.
     */
    static String getText(int id) {
        String[] table = texts[currentLanguage];
        if (id < 0 || id >= table.length || table[id] == null) {
            return "";
        }
        return table[id];
    }

    /**
     * The stored language, -1 when none was chosen yet.
     */
    static int readLanguage() {
        byte[] data = GameScreen.readRecord(LANGUAGE_STORE);
        return data == null ? -1 : data[0];
    }

    private static void storeLanguage(int lang) {
        GameScreen.writeRecord(LANGUAGE_STORE, new byte[] {(byte) lang});
    }

    static void vibrate(int ms) {
        Display.getDisplay(GameMidlet.instance).vibrate(ms);
    }

    /**
     * Makes sure the text table is in memory before the screens that follow need it.
     */
    static void preload() {
        if (texts == null) {
            readTexts(TEXT_PATH);
        }
    }

    private static void readTexts(String path) {
        String all;
        try {
            all = new String(readResource(path), "UTF-8");
        } catch (IOException e) {
            all = "";
        }
        // The first pass counts the languages and finds the highest id, the second fills in.
        int languages = 0;
        int maxId = -1;
        int start = 0;
        while (start < all.length()) {
            int end = lineEnd(all, start);
            String line = lineAt(all, start, end);
            if (line.startsWith("[")) {
                languages++;
            } else {
                int id = idOf(line);
                if (id > maxId) {
                    maxId = id;
                }
            }
            start = end + 1;
        }
        String[][] table = new String[languages][maxId + 1];
        int language = -1;
        start = 0;
        while (start < all.length()) {
            int end = lineEnd(all, start);
            String line = lineAt(all, start, end);
            if (line.startsWith("[")) {
                language++;
            } else {
                int id = idOf(line);
                if (id >= 0 && language >= 0) {
                    table[language][id] = line.substring(line.indexOf('=') + 1);
                }
            }
            start = end + 1;
        }
        texts = table;
        enabledLanguages = new boolean[languages];
        for (int i = 0; i < languages; i++) {
            enabledLanguages[i] = true;
        }
    }

    // Index of the '\n' ending the line that starts at start, or the length of the text.
    private static int lineEnd(String all, int start) {
        int end = all.indexOf('\n', start);
        return end < 0 ? all.length() : end;
    }

    // The line from start to end, without a '\r' before its end.
    private static String lineAt(String all, int start, int end) {
        if (end > start && all.charAt(end - 1) == '\r') {
            end--;
        }
        return all.substring(start, end);
    }

    // The id of an "id=text" line, -1 for any other line.
    private static int idOf(String line) {
        int eq = line.indexOf('=');
        if (eq <= 0 || line.charAt(0) == '#') {
            return -1;
        }
        try {
            return Integer.parseInt(line.substring(0, eq).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = Config.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
