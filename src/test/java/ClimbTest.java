import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The climb of a new game by play: an arcade round a day, thrown at the targets, raises the
 * stage until a venue's practice opens (stage 2), then the overview map (stage 3), then the
 * venue's side and big events and the office's task (stage 4) with the top-left quarter.
 */
public class ClimbTest {
    static final int HOME = 0, OFFICE = 8, VENUE = 13;

    static boolean enabled(int target) throws Throwable {
        return ((int[]) Game.get("itemTypes"))[Game.indexOf(target)] == 512;
    }

    /** Throws at the paying targets of the running round, leading them, until the time is up. */
    static void throwAtTargets(Object l, long ms) throws Throwable {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int x = 0, y = 0;
            synchronized ("gs_mutex") {
                int[] type = (int[]) Game.get(l, "objectType");
                boolean[] hit = (boolean[]) Game.get(l, "objectHit");
                int[] ox = (int[]) Game.get(l, "objectX"), oy = (int[]) Game.get(l, "objectY");
                int[] vx = (int[]) Game.get(l, "objectVelX");
                int cy = Game.num(l, "playerY");
                for (int j = 0; j < Game.num(l, "objectCount") && x == 0; j++) {
                    // a throw flies about a pixel every 4 ms (ease gives 1024 a millisecond)
                    int tx = (ox[j] >> 12) + 5 + (vx[j] * (cy - (oy[j] >> 12)) / 4 >> 12);
                    if (type[j] != 0 && !hit[j] && tx > 0 && tx < 352) {
                        x = tx;
                        y = (oy[j] >> 12) + 2 - 75;
                    }
                }
            }
            if (x != 0) {
                Game.tap(x, y);
            } else {
                Thread.sleep(40);
            }
        }
    }

    @Test
    public void arcadeRoundsOverDaysOpenEachStageUpToFour() throws Throwable {
        Game.toMap();
        int[] flags = BuildingTest.flags();
        for (int day = 1; flags[0] < 4; day++) {
            assertTrue("stage " + flags[0] + " on day " + day, day < 12);
            int points = Game.pnum("experience") + Game.pnum("reputation");
            assertEquals(1 + (points >= 1 ? 1 : 0) + (points >= 10 ? 1 : 0), flags[0]);
            // the venue's entries follow the stage
            BuildingTest.open(VENUE);
            BuildingTest.waitFor(1002);
            assertEquals(flags[0] >= 2, enabled(1010));
            assertTrue(!enabled(1090) && !enabled(1091));
            Game.press(Game.RIGHT_SOFT);
            BuildingTest.waitFor(1001);
            // the overview map opens with the first area, at stage 3
            Game.press(MapTest.HASH);
            Thread.sleep(200);
            assertEquals(flags[0] >= 3 ? 1003 : 1001, Game.sub());
            if (flags[0] >= 3) {
                Game.press(MapTest.HASH);
                BuildingTest.waitFor(1001);
            }
            // the day's arcade round at home
            BuildingTest.open(HOME);
            BuildingTest.choose(234);
            Game.press(Game.KEY_5);
            assertTrue(Game.waitState(511, 5000));
            assertTrue(ArcadeTest.waitPhase(5));
            Game.press(Game.KEY_5);
            Game.press(Game.KEY_5);
            assertTrue(ArcadeTest.waitPhase(1));
            Object l = ArcadeTest.level();
            throwAtTargets(l, 15000);
            Game.set(l, "timeLeft", 1);
            ArcadeTest.backToMap();
            // the rest of the day passes; sleeping at home starts the next one
            Game.pset("hour", 24);
            BuildingTest.open(HOME);
            Game.press(Game.RIGHT_SOFT);
            BuildingTest.waitFor(1085);
            Game.press(Game.LEFT_SOFT);
            BuildingTest.waitFor(1001);
            BuildingTest.open(HOME);
            BuildingTest.choose(18);
            Game.press(Game.LEFT_SOFT);
            BuildingTest.waitFor(1001);
            assertEquals(day + 1, Game.pnum("day"));
        }
        assertTrue(Game.pnum("reputation") >= 50);
        assertEquals(2, Game.pnum("unlockedAreas"));
        BuildingTest.open(VENUE);
        BuildingTest.waitFor(1002);
        assertTrue(enabled(1010) && enabled(1090) && enabled(1091));
        Game.press(Game.RIGHT_SOFT);
        BuildingTest.waitFor(1001);
        BuildingTest.open(OFFICE);
        BuildingTest.waitFor(1002);
        assertTrue(enabled(1041));
    }
}
