import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The arcade round (GameLevel, state 511) from the last entry of a building menu, played on one
 * game: the way in, a round to its end on the map, and the rules the round rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    static final int RIGHT = -4;

    static Field field(Object o, String name) throws Throwable {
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

    static int num(Object o, String name) throws Throwable {
        return field(o, name).getInt(o);
    }

    static void put(Object o, String name, int value) throws Throwable {
        field(o, name).setInt(o, value);
    }

    /**
     * Calls a method of a game object through a method handle: Method.invoke, after some calls,
     * makes the JDK define an accessor class that the host's class loader cannot load.
     */
    static Object invoke(Object o, String name, Object... args) throws Throwable {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Throwable {
        invoke(Game.screen, "keyPressed", key);
        Thread.sleep(120);
        invoke(Game.screen, "keyReleased", key);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Throwable {
        invoke(Game.screen, "pointerPressed", x, y);
        Thread.sleep(120);
        invoke(Game.screen, "pointerReleased", x, y);
        Thread.sleep(120);
    }

    static Object level() throws Throwable {
        return Game.get("activeMenu");
    }

    static Object player() throws Throwable {
        return Game.get("player");
    }

    static int cell(int i) throws Throwable {
        return ((int[]) Game.get("cellValues"))[i];
    }

    static boolean waitPhase(int phase) throws Throwable {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object l = level();
            if (l != null && num(l, "phase") == phase) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the map: the home building's menu, its last entry, Yes; then on to the playing phase. */
    static Object startRound() throws Throwable {
        field(player(), "serviceAvailable").setBoolean(player(), true);
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1002, 3000));
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1011, 3000));
        press(Game.KEY_5);
        assertTrue(Game.waitState(511, 5000));
        assertTrue(waitPhase(5));
        Object l = level();
        assertEquals(cell(12) * 1000, num(l, "timeLeft"));
        press(Game.KEY_5);
        assertTrue(waitPhase(0));
        press(Game.KEY_5);
        assertTrue(waitPhase(1));
        return l;
    }

    /** After a round: the summary, then the map with the status summary; closes it. */
    static void backToMap() throws Throwable {
        assertTrue(waitPhase(2));
        press(Game.KEY_5);
        assertTrue(Game.waitState(501, 5000));
        assertTrue(Game.waitSub(1085, 5000));
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
    }

    /**
     * A new game to the map. Game.toMap can see state 516 for the instant before the intro starts
     * loading, and then waits for the map while the intro waits for a key; this waits out loading.
     */
    static void toMap() throws Throwable {
        Game.toMainMenu();
        press(Game.KEY_5);
        long end = System.currentTimeMillis() + 20000;
        while (!Game.waitSub(1001, 50) && System.currentTimeMillis() < end) {
            if (Game.state() == 516) {
                press(Game.KEY_5);
            }
        }
    }

    @Test
    public void a_lastMenuEntryWithoutMoneyOnlySaysSo() throws Throwable {
        toMap();
        int money = num(player(), "money");
        put(player(), "money", 0);
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1002, 3000));
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1011, 3000));
        assertTrue(Game.get("items").toString().indexOf((String) Game.call("getText", 237)) >= 0);
        press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1002, 3000));
        put(player(), "money", money);
        press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1001, 3000));
    }

    @Test
    public void b_roundIsPlayedPausedAndPaidOnTheMap() throws Throwable {
        int money = num(player(), "money");
        int reputation = num(player(), "reputation");
        Object l = startRound();
        press(Game.KEY_5);
        assertEquals(1, num(l, "stepCount"));
        tap(num(l, "cursorX") + 100, num(l, "cursorY") - 200);
        assertEquals(2, num(l, "stepCount"));
        int x = num(l, "cursorX");
        invoke(Game.screen, "keyPressed", RIGHT);
        Thread.sleep(400);
        invoke(Game.screen, "keyReleased", RIGHT);
        assertTrue(num(l, "cursorX") > x);

        press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        int left = num(l, "timeLeft");
        Thread.sleep(300);
        assertEquals(left, num(l, "timeLeft"));
        press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(511, 3000));
        assertEquals(1, num(l, "phase"));

        while (num(l, "blockCount") > 0) {
            Thread.sleep(40);
        }
        int score = num(l, "score");
        press(Game.LEFT_SOFT);
        assertTrue(waitPhase(2));
        // two throws at cellValues[13] hundredths each, multiplier 1, rounded up
        int paid = score / 10 - (2 * cell(13) + 99) / 100;
        assertEquals(money + paid, num(player(), "money"));
        assertEquals(reputation + score / 100, num(player(), "reputation"));

        press(Game.KEY_5);
        assertTrue(Game.waitState(501, 5000));
        assertTrue(Game.waitSub(1085, 5000));
        assertEquals(paid, num(Game.screen, "columns"));
        long end = System.currentTimeMillis() + 4000;
        while (num(Game.screen, "animLength") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(40);
        }
        assertEquals(0, num(Game.screen, "animLength"));
        // the round was saved: the stored game has the new money
        put(player(), "money", -1);
        Game.call("loadGame");
        assertEquals(money + paid, num(player(), "money"));
        press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
    }

    @Test
    public void c_timeUpEndsTheRoundAndChargesEveryThrowTimesTheMultiplier() throws Throwable {
        put(player(), "unlockedAreas", 2);
        int money = num(player(), "money");
        Object l = startRound();
        put(l, "stepCount", 7);
        put(l, "timeLeft", 1);
        assertTrue(waitPhase(2));
        int score = num(l, "score");
        assertEquals(money + score / 10 - (7 * cell(13) * 2 + 99) / 100, num(player(), "money"));
        backToMap();
    }

    @Test
    public void d_pastTheGoalMarkTheRoundMayEndEarlyWithADebt() throws Throwable {
        int due = num(player(), "amountDue");
        Object l = startRound();
        // the goal mark of the home building: the early-end rolls start below it
        assertEquals(cell(12) * 1000 * (Integer) Game.call("currentNodeValue") / 100, num(l, "spawnThreshold"));
        put(l, "spawnThreshold", num(l, "timeLeft") + 60000);
        put(l, "spawnChance", 1000 - 3);
        assertTrue(waitPhase(4));
        assertEquals(1080, Game.get("currentState"));
        int areas = num(player(), "unlockedAreas");
        assertEquals(due + areas * 50 * areas, num(player(), "amountDue"));
        press(Game.KEY_5);
        backToMap();
    }

    /** A level loaded apart from the game, as GameScreen loads one: stages 1 to 5. */
    static Object newLevel() throws Throwable {
        Class c = Game.screen.getClass().getClassLoader().loadClass("GameLevel");
        Constructor k = c.getConstructor(Game.screen.getClass());
        Object l = k.newInstance(Game.screen);
        for (int stage = 1; stage <= 5; stage++) {
            invoke(l, "load", stage);
        }
        return l;
    }

    @Test
    public void e_theLevelFileSendsMovingTargetsOfEveryType() throws Throwable {
        // loading runs the level 300 steps, so targets of the level file are on their way
        Object l = newLevel();
        int[] types = (int[]) field(l, "spawnType").get(l);
        int seen = 0;
        for (int i = 0; i < num(l, "spawnCount"); i++) {
            seen |= 1 << types[i];
        }
        assertEquals(15, seen);
        int[] vx = (int[]) field(l, "objectVelX").get(l);
        int[] vy = (int[]) field(l, "objectVelY").get(l);
        assertTrue(num(l, "objectCount") > 0);
        for (int i = 0; i < num(l, "objectCount"); i++) {
            assertTrue(vx[i] != 0 || vy[i] != 0);
        }
    }

    @Test
    public void f_aFirstHitPaysItsTierRaisedByHalfTheBonus() throws Throwable {
        put(player(), "influence", 50);
        Object l = newLevel();
        int[] tiers = {cell(17), cell(16), cell(15), cell(14)};
        for (int t = 0; t < 4; t++) {
            assertEquals((tiers[t] + tiers[t] * 50 / 200) / 10 * 10, num(l, "rewardTier" + t));
        }
        // one standing type 3 target above the player, hit twice: only the first hit pays
        put(l, "objectCount", 1);
        ((int[]) field(l, "objectType").get(l))[0] = 3;
        ((int[]) field(l, "objectX").get(l))[0] = num(l, "cursorX") << 12;
        ((int[]) field(l, "objectY").get(l))[0] = num(l, "cursorY") - 100 << 12;
        ((int[]) field(l, "objectVelX").get(l))[0] = 0;
        ((boolean[]) field(l, "objectActive").get(l))[0] = false;
        put(l, "score", 0);
        for (int shot = 0; shot < 2; shot++) {
            invoke(l, "addBlock");
            for (int i = 0; i < 100 && num(l, "blockCount") > 0; i++) {
                invoke(l, "moveBlocks", 40);
            }
        }
        assertEquals(num(l, "rewardTier3"), num(l, "score"));
        assertEquals(2, num(l, "stepCount"));
    }

    @Test
    public void g_givingUpFromThePauseMenuLeavesForTheMainMenu() throws Throwable {
        int money = num(player(), "money");
        startRound();
        press(Game.KEY_5);
        press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        for (int i = 0; i < 3; i++) {
            press(Game.KEY_8);
        }
        press(Game.KEY_5);
        assertTrue(Game.waitState(150, 3000));
        press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(100, 5000));
        assertNull(Game.get("activeMenu"));
        assertEquals(money, num(player(), "money"));
    }
}
