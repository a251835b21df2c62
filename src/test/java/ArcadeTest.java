import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The arcade round (GameLevel, state 511) from the last entry of a building menu, played on one
 * game: the way in, a round to its end on the map, and the rules the round rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Object level() throws Throwable {
        return Game.get("activeScene");
    }

    static int cell(int i) throws Throwable {
        return ((int[]) Game.get("scriptValues"))[i];
    }

    static boolean waitPhase(int phase) throws Throwable {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object l = level();
            if (l != null && Game.num(l, "phase") == phase) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the map: the home building's menu, its last entry, Yes; then on to the playing phase. */
    static Object startRound() throws Throwable {
        Game.pset("arcadeOpen", true);
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1002, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1011, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(511, 5000));
        assertTrue(waitPhase(5));
        Object l = level();
        assertEquals(cell(12) * 1000, Game.num(l, "timeLeft"));
        Game.press(Game.KEY_5);
        assertTrue(waitPhase(0));
        Game.press(Game.KEY_5);
        assertTrue(waitPhase(1));
        return l;
    }

    /** After a round: the summary, then the map with the status summary; closes it. */
    static void backToMap() throws Throwable {
        assertTrue(waitPhase(2));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(501, 5000));
        assertTrue(Game.waitSub(1085, 5000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
    }

    @Test
    public void a_lastMenuEntryWithoutMoneyOnlySaysSo() throws Throwable {
        Game.toMap();
        int money = Game.pnum("money");
        Game.pset("money", 0);
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1002, 3000));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1011, 3000));
        assertTrue(Game.get("textLines").toString().indexOf((String) Game.call("getText", 237)) >= 0);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1002, 3000));
        Game.pset("money", money);
        // with money the question has its two answers, and they stay when the text is scrolled
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1011, 3000));
        int answers = rows(0);
        assertTrue(answers >= 2);
        assertEquals(answers, rows(1));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1002, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1001, 3000));
    }

    /** The rounded rectangles (the answers' rows) of one frame drawn with the text scrolled so far. */
    static int rows(int scroll) throws Throwable {
        final int[] n = {0};
        synchronized ("gs_mutex") {
            Game.set("scrollOffset", scroll);
            Game.call("renderScreen", new Graphics() {
                public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
                    n[0]++;
                }
            });
        }
        return n[0];
    }

    @Test
    public void b_roundIsPlayedPausedAndPaidOnTheMap() throws Throwable {
        int money = Game.pnum("money");
        int reputation = Game.pnum("reputation");
        Object l = startRound();
        Game.press(Game.KEY_5);
        assertEquals(1, Game.num(l, "throwCount"));
        Game.tap(Game.num(l, "playerX") + 100, Game.num(l, "playerY") - 200);
        assertEquals(2, Game.num(l, "throwCount"));
        int x = Game.num(l, "playerX");
        Game.call("keyPressed", RIGHT);
        Thread.sleep(400);
        Game.call("keyReleased", RIGHT);
        assertTrue(Game.num(l, "playerX") > x);
        // a step to the left is as long as one to the right
        x = Game.num(l, "playerX");
        Game.call("keyPressed", LEFT);
        while (Game.num(l, "playerX") == x) {
            Thread.sleep(1);
        }
        Game.call("keyReleased", LEFT);
        assertEquals(x - 15, Game.num(l, "playerX"));
        // down twice turns the player round, and the next throw flies that way
        while (Game.num(l, "projectileCount") > 0) {
            Thread.sleep(20);
        }
        Game.press(Game.KEY_8);
        Game.press(Game.KEY_8);
        Game.call("keyPressed", Game.KEY_5);
        while (Game.num(l, "projectileCount") == 0) {
            Thread.sleep(1);
        }
        assertTrue(((int[]) Game.get(l, "projectileVelY"))[0] > 0);
        Game.call("keyReleased", Game.KEY_5);

        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        int left = Game.num(l, "timeLeft");
        Thread.sleep(300);
        assertEquals(left, Game.num(l, "timeLeft"));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(511, 3000));
        assertEquals(1, Game.num(l, "phase"));

        while (Game.num(l, "projectileCount") > 0) {
            Thread.sleep(40);
        }
        int score = Game.num(l, "score");
        Game.press(Game.LEFT_SOFT);
        assertTrue(waitPhase(2));
        // three throws at scriptValues[13] hundredths each, multiplier 1, rounded up
        int paid = score / 10 - (3 * cell(13) + 99) / 100;
        assertEquals(money + paid, Game.pnum("money"));
        assertEquals(reputation + score / 100, Game.pnum("reputation"));

        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(501, 5000));
        assertTrue(Game.waitSub(1085, 5000));
        assertEquals(paid, Game.num("moneyDelta"));
        long end = System.currentTimeMillis() + 4000;
        while (Game.num("animLength") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(40);
        }
        assertEquals(0, Game.num("animLength"));
        // the round was saved: the stored game has the new money
        Game.pset("money", -1);
        Game.call("loadGame");
        assertEquals(money + paid, Game.pnum("money"));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1001, 3000));
    }

    @Test
    public void c_timeUpEndsTheRoundAndChargesEveryThrowTimesTheMultiplier() throws Throwable {
        Game.pset("unlockedAreas", 2);
        int money = Game.pnum("money");
        Object l = startRound();
        Game.set(l, "throwCount", 7);
        Game.set(l, "timeLeft", 1);
        assertTrue(waitPhase(2));
        int score = Game.num(l, "score");
        assertEquals(money + score / 10 - (7 * cell(13) * 2 + 99) / 100, Game.pnum("money"));
        // a throw that hits while the summary shows pays nothing: the round was counted as it ended
        synchronized ("gs_mutex") {
            // the summary stays until the key below
            Game.set(l, "phaseTimer", 10000);
            standingTarget(l);
            Game.callOn(l, "addProjectile");
        }
        boolean[] hit = (boolean[]) Game.get(l, "objectHit");
        for (int i = 0; i < 100 && !hit[0]; i++) {
            Thread.sleep(10);
        }
        assertTrue(hit[0]);
        assertEquals(score, Game.num(l, "score"));
        backToMap();
    }

    @Test
    public void d_pastTheGoalMarkTheRoundMayEndEarlyWithADebt() throws Throwable {
        int due = Game.pnum("amountDue");
        Object l = startRound();
        // the goal mark of the home building: the early-end rolls start below it
        assertEquals(cell(12) * 1000 * (Integer) Game.call("currentNodeValue") / 100, Game.num(l, "earlyEndThreshold"));
        Game.set(l, "earlyEndThreshold", Game.num(l, "timeLeft") + 60000);
        Game.set(l, "earlyEndChance", 1000 - 3);
        assertTrue(waitPhase(4));
        assertEquals(1080, Game.get("currentState"));
        int areas = Game.pnum("unlockedAreas");
        assertEquals(due + areas * 50 * areas, Game.pnum("amountDue"));
        Game.press(Game.KEY_5);
        backToMap();
    }

    /** A level loaded apart from the game, as GameScreen loads one: stages 1 to 5. */
    static Object newLevel() throws Throwable {
        Class c = Game.screen.getClass().getClassLoader().loadClass("GameLevel");
        Constructor k = c.getConstructor(Game.screen.getClass());
        Object l = k.newInstance(Game.screen);
        for (int stage = 1; stage <= 5; stage++) {
            Game.callOn(l, "load", stage);
        }
        return l;
    }

    /** Leaves one standing type 3 target, not hit yet, 100 pixels above the player. */
    static void standingTarget(Object l) throws Throwable {
        Game.set(l, "objectCount", 1);
        ((int[]) Game.get(l, "objectType"))[0] = 3;
        ((int[]) Game.get(l, "objectX"))[0] = Game.num(l, "playerX") << 12;
        ((int[]) Game.get(l, "objectY"))[0] = Game.num(l, "playerY") - 100 << 12;
        ((int[]) Game.get(l, "objectVelX"))[0] = 0;
        ((int[]) Game.get(l, "objectVelY"))[0] = 0;
        ((boolean[]) Game.get(l, "objectHit"))[0] = false;
    }

    @Test
    public void e_theLevelFileSendsMovingTargetsOfEveryType() throws Throwable {
        // loading runs the level 300 steps, so targets of the level file, from all four edges,
        // are on their way
        Object l = newLevel();
        int[] types = (int[]) Game.get(l, "spawnType");
        int seen = 0;
        for (int i = 0; i < Game.num(l, "spawnCount"); i++) {
            seen |= 1 << types[i];
        }
        assertEquals(15, seen);
        int[] vx = (int[]) Game.get(l, "objectVelX");
        int[] vy = (int[]) Game.get(l, "objectVelY");
        assertTrue(Game.num(l, "objectCount") > 0);
        for (int i = 0; i < Game.num(l, "objectCount"); i++) {
            assertTrue(vx[i] != 0 || vy[i] != 0);
        }
    }

    @Test
    public void f_aFirstHitPaysItsTierRaisedByHalfTheBonus() throws Throwable {
        Game.pset("influence", 50);
        Object l = newLevel();
        int[] tiers = {cell(17), cell(16), cell(15), cell(14)};
        for (int t = 0; t < 4; t++) {
            assertEquals((tiers[t] + tiers[t] * 50 / 200) / 10 * 10, Game.num(l, "rewardTier" + t));
        }
        // one standing type 3 target above the player, hit twice: only the first hit pays
        standingTarget(l);
        Game.set(l, "score", 0);
        for (int shot = 0; shot < 2; shot++) {
            Game.callOn(l, "addProjectile");
            for (int i = 0; i < 100 && Game.num(l, "projectileCount") > 0; i++) {
                Game.callOn(l, "moveProjectiles", 40);
            }
        }
        assertEquals(Game.num(l, "rewardTier3"), Game.num(l, "score"));
        assertEquals(2, Game.num(l, "throwCount"));
    }

    @Test
    public void g_givingUpFromThePauseMenuLeavesForTheMainMenu() throws Throwable {
        int money = Game.pnum("money");
        startRound();
        Game.press(Game.KEY_5);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        for (int i = 0; i < 3; i++) {
            Game.press(Game.KEY_8);
        }
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(150, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(100, 5000));
        assertNull(Game.get("activeScene"));
        assertEquals(money, Game.pnum("money"));
    }
}
