/*
 * Drives one running game through JUnit tests that share its state. NAME_ASCENDING ordering runs
 * a_ through h_ in sequence, and each test starts from the screen the previous one left. The
 * static fields savedMoney and savedHour carry values from the quit in e_ to the checks after the
 * restart in f_ and g_. The helpers flatten the visible screen to a string, hide and show the
 * canvas, reboot the game, and read the save record. Assertions then compare whole screen
 * snapshots taken before and after a pause, an interruption or a quit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, saving and Continue, pause, quit and interruption, played in one game in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    /**
     * Record name that h_ passes to readRecord and writeRecord to read the stored bytes back and
     * to overwrite them with damaged copies.
     */
    static final String RECORD = "GH3BSP-savegame";
    /**
     * Key code used as back. In a_ it is one of three keys that must each leave the pause menu for
     * the same page.
     */
    static final int BACK = -8;

    /**
     * These are set in e_ and checked in f_ and g_, so those tests only pass after e_ has run.
     */
    static int savedMoney;
    static int savedHour;

    /** What the player sees of the current screen: state, sub-state, lines and soft keys. */
    static String screen() throws Exception {
        // The screen is flattened into one string so that tests compare whole screens with
        // assertEquals, and match the intro page by its 516/ prefix and its 17,8 soft-key suffix.
        return Game.state() + "/" + Game.get("currentState") + " " + new Vector((Vector) Game.get("textLines"))
                + " " + Game.get("leftSoftKey") + "," + Game.get("rightSoftKey");
    }

    /** The canvas is hidden and shown again, as by a call. */
    static void interrupt() throws Exception {
        Game.call("hideNotify");
        // The pauses give the game time to handle each notification before the test checks for
        // state 156 or an unchanged menu.
        Thread.sleep(150);
        Game.call("showNotify");
        Thread.sleep(150);
    }

    static void mainMenu() throws Exception {
        assertTrue(Game.waitState(100, 3000));
        Game.waitMenu();
    }

    static byte[] record() throws Exception {
        return (byte[]) Game.call("readRecord", RECORD);
    }

    /** The game starts again, as after closing the emulator: nothing in memory, boot from state 1. */
    static void restart(boolean interruptSplash) throws Exception {
        // String literals are interned, so this locks the same object as every other "gs_mutex"
        // literal in the program. The player is cleared and the boot state set without another
        // holder of that lock seeing one step done and not the other.
        synchronized ("gs_mutex") {
            Game.set("player", null);
            Game.call("switchScreen", 1);
        }
        if (interruptSplash) {
            interrupt();
            // An interruption during the boot splash must leave state 1 rather than show the 156
            // screen.
            assertEquals(1, Game.state());
        }
        // Boot has up to 15 s to reach state 10, which the left soft key then answers.
        assertTrue("no sound prompt, state " + Game.state(), Game.waitState(10, 15000));
        Game.press(Game.LEFT_SOFT);
        mainMenu();
    }

    /** Waits until the intro has loaded and shows its first page. */
    static void waitIntro() throws Exception {
        // Polls every 20 ms for at most 10 s, and a timeout reports the last screen seen.
        long end = System.currentTimeMillis() + 10000;
        while (!screen().startsWith("516/") || !screen().endsWith(" 17,8")) {
            assertTrue(screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void quitToMainMenu() throws Exception {
        // Right soft opens the pause menu, entry 150 asks to quit, and left soft confirms it. g_
        // and h_ repeat the same three steps to give up the intro.
        Game.press(Game.RIGHT_SOFT);
        Game.choose(150);
        Game.press(Game.LEFT_SOFT);
        mainMenu();
    }

    @Test
    public void a_pauseInTheIntroResumesOnItsPage() throws Exception {
        Game.toMainMenu();
        Game.press(Game.KEY_5);
        waitIntro();
        // loadTotal must be 8 once the first intro page shows.
        assertEquals(8, Game.get("loadTotal"));
        Game.press(Game.KEY_5);
        String page = screen();
        assertTrue(page, page.startsWith("516/") && page.endsWith(" 17,8"));
        // Each of these keys must close the pause menu (state 102) and restore exactly the page
        // captured above.
        int[] resumeKeys = {Game.RIGHT_SOFT, BACK, Game.KEY_5};
        for (int i = 0; i < resumeKeys.length; i++) {
            Game.press(Game.RIGHT_SOFT);
            assertEquals(102, Game.state());
            Game.press(resumeKeys[i]);
            assertEquals(page, screen());
        }
    }

    @Test
    public void b_interruptionShows156AndOkResumesWherePlayStood() throws Exception {
        String page = screen();
        interrupt();
        assertEquals(156, Game.state());
        Game.press(Game.LEFT_SOFT);
        assertEquals(page, screen());
        // hidden twice before OK, then hidden in the pause menu: one 156, and the menu waits
        interrupt();
        interrupt();
        Game.press(Game.LEFT_SOFT);
        assertEquals(page, screen());
        Game.press(Game.RIGHT_SOFT);
        String menu = screen();
        interrupt();
        assertEquals(menu, screen());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(page, screen());
        // the MIDlet paused and started again
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(150);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(150);
        // A MIDlet pause and restart must lead to the same 156 screen as a hidden canvas.
        assertEquals(156, Game.state());
        Game.press(Game.LEFT_SOFT);
        assertEquals(page, screen());
    }

    @Test
    public void c_newGameLeavesTheIntroForTheMapWithAFreshSave() throws Exception {
        // The player exists only after the intro is paged through, and a save is written at that
        // point.
        assertNull(Game.get("player"));
        assertTrue(Game.pageIntro());
        assertNotNull(Game.get("player"));
        ByteBuffer saved = ByteBuffer.wrap(record());
        // ByteBuffer reads big-endian by default. Offset 0 must hold 20408, offset 20 must hold 1,
        // and offset 24 must hold the player's stage.
        assertEquals(20408, saved.getInt(0));
        assertEquals(1, saved.getInt(20));
        assertEquals(Game.get(Game.player(), "stage"), saved.getInt(24));
    }

    @Test
    public void d_pauseAndInterruptionOnTheMapResumePlay() throws Exception {
        // Waits at most 100 × 30 ms = 3 s for right soft key 8 before snapshotting the map.
        for (int i = 0; i < 100 && !screen().endsWith(",8"); i++) {
            Thread.sleep(30);
        }
        String map = screen();
        Game.press(Game.RIGHT_SOFT);
        // On the map the pause menu is state 103, not the 102 seen in the intro.
        assertEquals(103, Game.state());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(map, screen());
        interrupt();
        assertEquals(156, Game.state());
        Game.press(Game.LEFT_SOFT);
        assertEquals(map, screen());
        // a menu of the map waits as it is
        Game.press(Game.KEY_5);
        String menu = screen();
        // KEY_5 opens sub-state 1002 of state 501, and an interruption must leave that menu
        // unchanged.
        assertTrue(menu, menu.startsWith("501/1002 "));
        interrupt();
        assertEquals(menu, screen());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(map, screen());
    }

    @Test
    public void e_quitFromTheMapAsksThenSavesForTheMainMenu() throws Exception {
        // what play on the map would change: money and the clock
        savedMoney = Game.pnum("money") + 1234;
        savedHour = Game.pnum("hour") + 3;
        Game.pset("money", savedMoney);
        Game.pset("hour", savedHour);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(150);
        // The first choice of 150 only asks: right soft declines back to pause state 103, and the
        // second choice, confirmed with left soft, quits.
        assertEquals(150, Game.state());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(103, Game.state());
        Game.choose(150);
        Game.press(Game.LEFT_SOFT);
        mainMenu();
        // After the save, the first main-menu entry is 143, which f_ chooses to continue.
        assertEquals(143, ((int[]) Game.get("itemData"))[0]);
    }

    @Test
    public void f_continueAfterARestartOpensTheSavedMap() throws Exception {
        restart(true);
        // With a valid save the menu has 6 entries, against the 5 that h_ sees without one.
        assertEquals(6, Game.get("itemCount"));
        Game.choose(143);
        assertTrue(Game.waitState(501, 10000) && Game.waitSub(1001, 10000));
        assertEquals(savedMoney, Game.get(Game.player(), "money"));
        assertEquals(savedHour, Game.get(Game.player(), "hour"));
        // The arc is rebuilt from the loaded clock as minutes since hour 8. For example, hour 19
        // and minute 30 give (19 - 8) * 60 + 30 = 690.
        assertEquals(Game.call("toAngle", (savedHour - 8) * 60 + Game.pnum("minute")), Game.get("usedTimeArc"));
    }

    @Test
    public void g_newGameOverASaveAsksAndGivingUpTheIntroKeepsTheSave() throws Exception {
        quitToMainMenu();
        // Entry 140 over a save first asks at state 140. Right soft declines to the menu, and the
        // second time left soft accepts and opens the intro.
        Game.choose(140);
        assertEquals(140, Game.state());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(100, Game.state());
        Game.choose(140);
        Game.press(Game.LEFT_SOFT);
        waitIntro();
        Game.press(Game.RIGHT_SOFT);
        Game.choose(150);
        Game.press(Game.LEFT_SOFT);
        mainMenu();
        assertNull(Game.get("activeScene"));
        assertEquals(143, ((int[]) Game.get("itemData"))[0]);
        assertEquals(savedMoney, Game.get(Game.player(), "money"));
    }

    @Test
    public void h_togglesSaveTheRecordWhichRoundTripsAndDamagedRecordsLeaveNoContinue() throws Exception {
        Game.choose(101);
        // Entry 1 toggles sound, and the int at offset 8 of the record must flip at once, 0 to 1
        // or 1 to 0.
        int sound = (Integer) Game.get("soundOn");
        Game.choose(1);
        assertEquals(1 - sound, ByteBuffer.wrap(record()).getInt(8));
        Game.press(BACK);
        assertEquals(100, Game.state());
        Game.call("saveGame");
        byte[] saved = record();
        assertTrue((Boolean) Game.call("loadGame"));
        Game.call("saveGame");
        // A save, a load and a second save must give identical bytes.
        assertArrayEquals(saved, record());
        byte[] wrongMagic = saved.clone();
        // Incrementing byte 3 damages the first int of the record, and a copy cut to 30 bytes
        // truncates it. Each must make loadGame return false.
        wrongMagic[3]++;
        byte[] cut = new byte[30];
        System.arraycopy(saved, 0, cut, 0, cut.length);
        byte[][] damaged = {wrongMagic, cut};
        for (int i = 0; i < damaged.length; i++) {
            Game.call("writeRecord", RECORD, damaged[i]);
            assertFalse((Boolean) Game.call("loadGame"));
            restart(false);
            assertNull(Game.get("player"));
            assertEquals(5, Game.get("itemCount"));
        }
        // giving up the intro reads the damaged record back: still no game
        Game.choose(140);
        waitIntro();
        Game.press(Game.RIGHT_SOFT);
        Game.choose(150);
        Game.press(Game.LEFT_SOFT);
        mainMenu();
        assertNull(Game.get("player"));
    }
}
