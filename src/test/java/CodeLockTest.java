/*
 * Plays the code lock reached from the map in three tests that run in name order on one booted
 * game, each starting where the previous one ended. openLock prepares the player, focuses a
 * building cell and taps it, so its menu opens and the lock scene (state 514) starts. The tests
 * then drive the lock from phase 1, while the code runs, to phase 2, once it stops, and check the
 * rating, the reputation and the stored game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The code lock (CodeLockScene, state 514) at the 0x40 buildings, cells 6 and 7, played by a
 * player whose level (unlocked areas) is not 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeLockTest {
    /** From the map: a stage-5 player (three areas open) with a good enough item opens the cell's lock. */
    static Object openLock(int cell, int itemLevel) throws Exception {
        // Boots to the map only on the first call; later calls reuse the running game.
        if (Game.screen == null) {
            Game.toMap();
        }
        Object p = Game.get("player");
        Game.set(p, "experience", 100);
        // Recomputes the player's progress from the raised experience, which the unlocked-area
        // check in a_ relies on.
        Game.callOn(p, "updateProgress");
        ((int[][]) Game.get(p, "slots"))[0][1] = itemLevel;
        Game.set(p, "hour", 9);
        // The cell is focused first, so the single tap below opens its menu (sub-state 1002).
        Game.set("focusedCell", cell);
        Game.call("updateFocus");
        Thread.sleep(200);
        // a tap on the middle of the building, where the map shows it
        int[] size = ((int[][]) Game.get("objectTable"))[((int[][]) Game.get("cellTable"))[cell][0]];
        // Converts the building's centre from map to screen coordinates with 170-pixel tiles: map
        // x 400, width 60, tile column 2 and offset 10 give 400 + 30 - 340 + 10 = 100.
        Game.tap(((Integer) Game.call("cellMapX", cell)).intValue() + size[0] / 2
                - Game.num("tileCol") * 170 + Game.num("offsetX"),
                ((Integer) Game.call("cellMapY", cell)).intValue() + size[1] / 2
                - Game.num("tileRow") * 170 + Game.num("offsetY"));
        assertTrue(Game.waitSub(1002, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(514, 5000));
        return Game.get("activeScene");
    }

    @Test
    public void a_tapStopsTheCodeAndTheRatingIsShownAndSaved() throws Exception {
        Object lock = openLock(6, 2);
        Object p = Game.get("player");
        assertTrue(Game.num(p, "unlockedAreas") > 0);
        assertEquals(3, Game.get("sceneVariant"));
        assertEquals(5, Game.get("loadTotal"));
        assertEquals(4, Game.get(lock, "digitCount"));
        // the first visit shows the message; a key dismisses it
        assertTrue(((Boolean) Game.get(lock, "showingHint")).booleanValue());
        Game.press(Game.KEY_5);
        waitPhase(lock, 1);
        int code = Game.num(lock, "code");
        int reputation = Game.num(p, "reputation");
        // A tap near the bottom-left corner stops the code; the code read just before is the one
        // rated.
        Game.tap(5, height() - 5);
        waitPhase(lock, 2);
        assertTrue(Game.waitSub(1083, 5000));
        Thread.sleep(200);
        // Four digits are rated against 10000: code 4567 gives 45 percent, 4 reputation points and
        // band text 393.
        int percent = code * 100 / 10000;
        assertEquals(percent, Game.get(p, "rating"));
        assertEquals(reputation + percent / 10, Game.get(p, "reputation"));
        int band = percent < 20 ? 395 : percent < 40 ? 394 : percent < 60 ? 393 : percent < 80 ? 392 : 391;
        assertEquals(text(band), ((java.util.Vector) Game.get("textLines")).elementAt(0));
        // Reloading the stored game shows the rating was saved, not only held in memory.
        Game.call("loadGame");
        assertEquals(percent, Game.get(Game.get("player"), "rating"));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1085, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
    }

    @Test
    public void b_theFifthCodeIsForcedAndRatedOnItsSixDigitRange() throws Exception {
        Object lock = openLock(7, 4);
        assertEquals(6, Game.get(lock, "digitCount"));
        // seen before: no message
        assertFalse(((Boolean) Game.get(lock, "showingHint")).booleanValue());
        waitPhase(lock, 1);
        // With four strikes set, the next strike is the fifth and stops the code without a tap, as
        // phase 2 and strikes 5 show.
        Game.set(lock, "strikes", 4);
        waitPhase(lock, 2);
        assertEquals(5, Game.get(lock, "strikes"));
        int code = Game.num(lock, "code");
        assertTrue(code % 1000 != 0 && code < 1000000);
        assertTrue(Game.waitSub(1083, 5000));
        // Six digits are rated against 1000000: code 123456 gives 12.
        assertEquals((int) ((long) code * 100 / 1000000), Game.get(Game.get("player"), "rating"));
    }

    @Test
    public void c_pauseResumesTheLockAndGivingUpRatesZero() throws Exception {
        // Leaves the rating screen b_ ended on, through 1085 back to the map.
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1085, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
        Object lock = openLock(6, 2);
        Object p = Game.get("player");
        Game.set(p, "rating", 50);
        // Right soft opens the pause menu (state 102), and right soft there resumes the same lock
        // object.
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(514, 2000));
        assertSame(lock, Game.get("activeScene"));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 2000));
        // Three steps down and KEY_5 pick the entry that leads to the question in state 150; left
        // soft gives up, and the rating of 50 drops to 0.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.KEY_8);
        }
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(150, 2000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(100, 3000));
        assertEquals(0, Game.get(p, "rating"));
        assertEquals(-50, Game.get("ratingDelta"));
        assertEquals(1083, Game.get("followUpState"));
    }

    /**
     * Polls every 10 ms for up to ten seconds, then asserts, so a timeout reports the phase
     * actually reached.
     */
    static void waitPhase(Object lock, int phase) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Game.num(lock, "phase") != phase && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(phase, Game.get(lock, "phase"));
    }

    static int height() throws Exception {
        return Game.num("screenHeight");
    }

    static String text(int id) throws Exception {
        return (String) Game.call("getText", id);
    }
}
