import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless host, as GameMidlet starts it, and
 * plays it with the key codes of the emulated phone. The host loads the game's classes in its
 * own class loader (so that resources load as on a phone), so the running game is reached by
 * reflection.
 */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_2 = 50;
    static final int KEY_5 = 53;
    static final int KEY_8 = 56;

    static Object screen;

    private Game() {
    }

    /** Boots the game once per test JVM, with the given extra host arguments, and waits for its screen. */
    static void boot(String... extra) throws Exception {
        if (screen != null) {
            return;
        }
        String[] args = new String[extra.length + 4];
        args[0] = "--resizableDevice";
        args[1] = "352";
        args[2] = "416";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "GameMidlet";
        org.microemu.app.Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while (screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
    }

    /** A field of the running GameScreen or of its superclasses, private ones too. */
    static Object get(String name) throws Exception {
        return get(screen, name);
    }

    static void set(String name, Object value) throws Exception {
        set(screen, name, value);
    }

    /** An int field of the running GameScreen. */
    static int num(String name) throws Exception {
        return num(screen, name);
    }

    static int state() throws Exception {
        return num("state");
    }

    /** The in-game sub-state (currentState). */
    static int sub() throws Exception {
        return num("currentState");
    }

    /** The player's record (GameData) of the running game. */
    static Object player() throws Exception {
        return get("player");
    }

    /** An int field of the player's record. */
    static int pnum(String name) throws Exception {
        return num(player(), name);
    }

    static void pset(String name, Object value) throws Exception {
        set(player(), name, value);
    }

    /** A field of a game object (screen, player, level, scene) or of its superclasses, private ones too. */
    static Field field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static int num(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    /** Calls a method of the running GameScreen or of its superclasses by name. */
    static Object call(String name, Object... args) throws Exception {
        return callOn(screen, name, args);
    }

    /** Calls a method of a game object or of its superclasses by name and number of arguments. */
    static Object callOn(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A static field of a game class, or the result of its static method. */
    static Object stat(String cls, String name, Object... args) throws Exception {
        Class c = screen.getClass().getClassLoader().loadClass(cls);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Presses and releases a key, a few frames each. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(120);
        call("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** Taps the touch screen at x, y. */
    static void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        Thread.sleep(120);
        call("pointerReleased", x, y);
        Thread.sleep(120);
    }

    /** From a fresh boot: picks the first language, answers the sound prompt, reaches the main menu. */
    static void toMainMenu() throws Exception {
        boot();
        if (!waitState(20, 20000)) {
            throw new AssertionError("no language menu, state " + state());
        }
        press(KEY_5);
        waitState(10, 3000);
        press(LEFT_SOFT);
        if (!waitState(100, 3000)) {
            throw new AssertionError("no main menu, state " + state());
        }
    }

    /** From a fresh boot: starts a new game, pages through the intro and waits for the map. */
    static void toMap() throws Exception {
        toMainMenu();
        press(KEY_5);
        if (!waitState(516, 30000)) {
            throw new AssertionError("no intro, state " + state());
        }
        // The intro loads (state 155) before its pages show; each page goes on with 5.
        long end = System.currentTimeMillis() + 30000;
        while (state() != 501 && System.currentTimeMillis() < end) {
            if (state() == 516) {
                press(KEY_5);
            } else {
                Thread.sleep(50);
            }
        }
        if (!waitState(501, 10000) || !waitSub(1001, 10000)) {
            throw new AssertionError("no map, state " + state());
        }
    }

    /** Waits until the new-game intro has loaded and shows its Continue key. */
    static void waitIntro() throws Exception {
        for (int i = 0; i < 200 && !(state() == 516 && get("leftSoftKey").equals(17)); i++) {
            Thread.sleep(50);
        }
        assertEquals(17, get("leftSoftKey"));
    }

    /** Pages through the shown intro with 5; whether the map then comes up. */
    static boolean pageIntro() throws Exception {
        while (state() == 516) {
            press(KEY_5);
        }
        return waitState(501, 10000) && waitSub(1001, 10000);
    }

    /** Waits until the menu has been built (the main menu starts its music first). */
    static void waitMenu() throws Exception {
        for (int i = 0; i < 100 && num("selectedIndex") < 0; i++) {
            Thread.sleep(30);
        }
    }

    /** The command id (itemData) of the selected menu entry; -1 with none selected. */
    static int selected() throws Exception {
        int index = num("selectedIndex");
        return index < 0 ? -1 : ((int[]) get("itemData"))[index];
    }

    /** Once the menu is built, moves the cursor down to the entry leading to target and confirms it. */
    static void choose(int target) throws Exception {
        waitMenu();
        for (int n = 0; n < 16 && selected() != target; n++) {
            press(KEY_8);
        }
        assertEquals(target, selected());
        press(KEY_5);
    }

    /** The index of the menu entry leading to target; -1 with none. */
    static int indexOf(int target) throws Exception {
        int[] data = (int[]) get("itemData");
        for (int i = 0; i < num("itemCount"); i++) {
            if (data[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the in-game sub-state (currentState) is the given one; false on time-out. */
    static boolean waitSub(int sub, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (sub() != sub && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return sub() == sub;
    }

    /** Waits until the screen state is the given one; false on time-out. */
    static boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return state() == state;
    }
}
