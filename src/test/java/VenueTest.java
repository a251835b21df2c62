import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The venue activities: the item picker, the scenes that GameScreen builds as new
 * ImageLoader(this) (main event 513, practice 510, side event 531, big event 532), the finale and
 * the ending (537). Each starts from a venue's building menu (1002) and is played with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VenueTest {
    static final int FIRE = -5;

    static int money() throws Exception {
        return Game.pnum("money");
    }

    static int exp() throws Exception {
        return Game.pnum("experience");
    }

    static int[] slot(int i) throws Exception {
        return ((int[][]) Game.get(Game.player(), "slots"))[i];
    }

    static boolean completed(int place) throws Exception {
        return ((Boolean) Game.callOn(Game.player(), "isCompleted", Integer.valueOf(place))).booleanValue();
    }

    static Object scene() throws Exception {
        return Game.get("activeScene");
    }

    /** On the map at the given venue, at the given stage and experience, in the afternoon. */
    static void atVenue(int cell, int stage, int experience) throws Exception {
        if (Game.screen == null) {
            Game.toMap();
        }
        synchronized ("gs_mutex") {
            Object p = Game.player();
            ((int[]) Game.get(p, "flags"))[0] = stage;
            Game.set(p, "experience", experience);
            Game.set(p, "hour", 16);
            Game.set(p, "errorCode", 0);
            Game.set(p, "dayOver", false);
            Game.set(p, "currentPlace", cell);
            Game.set("focusedCell", Integer.valueOf(cell));
        }
    }

    /** Opens the focused building's menu, as a tap or confirm on it does. */
    static void menu() throws Exception {
        synchronized ("gs_mutex") {
            Game.call("runState", Integer.valueOf(1002));
        }
    }

    /** Presses down n times in the menu, then fire. */
    static void choose(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            Game.press(Game.KEY_8);
        }
        Game.press(FIRE);
    }

    /** Opens the scene's pause menu and gives up: its last entry, then Yes. */
    static void giveUp() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        while (Game.num("selectedIndex") != 3) {
            Game.press(Game.KEY_8);
        }
        Game.press(FIRE);
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitState(100, 5000));
    }

    /** Waits for the scene state, then goes from the activity's page to the marker. */
    static void enter(int state) throws Exception {
        assertTrue("scene " + state + ", state " + Game.state(), Game.waitState(state, 10000));
        Thread.sleep(200);
        Game.press(FIRE);
        assertEquals(1, Game.num(scene(), "phase"));
    }

    /**
     * Stops the marker near the middle (the test holds it there until the frame that reads the
     * key) and returns the timing of that stop.
     */
    static int stopNearMiddle() throws Exception {
        final Object s = scene();
        final int take = Game.num(s, "take");
        Thread press = new Thread() {
            public void run() {
                try {
                    Game.press(FIRE);
                } catch (Exception e) {
                }
            }
        };
        press.start();
        int marker = -1;
        while (marker < 0) {
            // between two frames of the game: one 40 ms frame's step short of the middle
            synchronized ("gs_mutex") {
                if (Game.num(s, "take") == take && Game.num(s, "phase") == 1) {
                    Game.set(s, "cycle", 500 - 20 * (Game.num(s, "tier") + 2));
                } else {
                    marker = Game.num(s, "marker");
                }
            }
            // leaves the game its frames, so that they keep their length
            Thread.sleep(1);
        }
        press.join();
        return 100 - Math.abs(marker - 500) / 5;
    }

    /** The scene's result page is confirmed; the map shows the rating, then the summary. */
    static void toSummary() throws Exception {
        Game.press(FIRE);
        assertTrue(Game.waitSub(1083, 10000));
        Game.press(FIRE);
        assertTrue(Game.waitSub(1085, 3000));
        // the changes run out to the new figures
        for (int i = 0; i < 100 && Game.num("animLength") > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, Game.num("animLength"));
    }

    @Test
    public void a_mainEventPicksItemsAndEarnsByTheirStarsAndTheVenue() throws Exception {
        // venue 13 is of level 2: two items of 2 stars or more
        atVenue(13, 3, 50);
        slot(1)[1] = 2;
        slot(2)[1] = 3;
        slot(3)[1] = 2;
        menu();
        choose(0);
        assertEquals(1021, Game.sub());
        // a pick toggles: slot 1 in and out again
        Game.press(FIRE);
        Game.press(FIRE);
        assertEquals(0, Game.num("pickCount"));
        // back returns to the building menu
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1002, 3000));
        choose(0);
        Game.press(Game.KEY_8);
        Game.press(FIRE);
        Game.press(Game.KEY_8);
        int cash = money();
        int xp = exp();
        Game.press(FIRE);
        int[] picks = (int[]) Game.get("pickedSlots");
        assertEquals(2, picks[0]);
        assertEquals(3, picks[1]);
        enter(513);
        int first = stopNearMiddle();
        int second = stopNearMiddle();
        assertEquals(2, Game.num(scene(), "phase"));
        int tier = 1;
        int rating = (Math.min(100, first * (3 + 1) / (tier + 2)) + Math.min(100, second * (2 + 1) / (tier + 2))) / 2;
        assertEquals(rating, Game.num(scene(), "rating"));
        toSummary();
        int[][] items = (int[][]) Game.get("cellTable");
        assertEquals(items[13][4] * rating / 100, money() - cash);
        assertEquals((tier + 1) * rating / 10, exp() - xp);
        assertEquals(rating, Game.pnum("rating"));
    }

    @Test
    public void b_practiceAddsPipsToTheChosenWayAndStarsFollow() throws Exception {
        atVenue(11, 3, 10);
        int[] item = slot(0);
        item[8] = 8;
        menu();
        // Practice is below the main event; stage 3 offers two ways, the second is column 8
        choose(1);
        Game.press(FIRE);
        assertTrue(Game.waitSub(1088, 3000));
        choose(1);
        assertEquals(2, Game.num("chosenOption"));
        enter(510);
        int timing = stopNearMiddle();
        Game.press(FIRE);
        assertTrue(Game.waitSub(1085, 10000));
        assertEquals(Math.min(10, 8 + timing / 20), item[8]);
        assertEquals(1 + (item[7] + item[8] + item[9] + item[10]) / 10, item[1]);
        assertEquals(1, item[0]);
    }

    @Test
    public void c_sideAndBigEventsAgainstTheRivalCompleteTheVenueOnlyWhenWon() throws Exception {
        // venue 12's rival asks for 10 experience; enough of it leaves the timing as it is
        atVenue(12, 4, 10);
        menu();
        int cash = money();
        int xp = exp();
        // the side event is below the main event
        choose(1);
        enter(531);
        int timing = stopNearMiddle();
        toSummary();
        int[][] items = (int[][]) Game.get("cellTable");
        assertEquals(items[12][4] * timing / 200, money() - cash);
        assertEquals(timing / 20, exp() - xp);
        assertTrue(!completed(12));

        // venue 14 asks for 100: with none the big event is lost and pays nothing
        atVenue(14, 4, 0);
        menu();
        cash = money();
        choose(3);
        enter(532);
        for (int take = 0; take < 2; take++) {
            stopNearMiddle();
        }
        int rating = Game.num(scene(), "rating");
        assertTrue(rating < 50);
        toSummary();
        assertEquals(cash, money());
        assertTrue(!completed(14));
        // a lost big event no longer marks the next result: a main event elsewhere
        atVenue(11, 4, 10);
        menu();
        choose(0);
        Game.press(FIRE);
        enter(513);
        stopNearMiddle();
        toSummary();
        assertTrue(!completed(11));

        // won, the big event completes the venue
        atVenue(12, 4, 10);
        menu();
        choose(3);
        enter(532);
        timing = stopNearMiddle();
        toSummary();
        assertEquals(items[12][4] * timing / 100 > 0, completed(12));
    }

    @Test
    public void d_pauseResumesTheSceneAndGivingUpHandsOnNoResult() throws Exception {
        atVenue(12, 4, 10);
        int[] item = slot(0);
        int pips = item[7];
        menu();
        // practice, first item, first way
        choose(2);
        Game.press(FIRE);
        assertTrue(Game.waitSub(1088, 3000));
        choose(0);
        enter(510);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(102, 3000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(510, 3000));
        assertEquals(1, Game.num(scene(), "phase"));
        giveUp();
        assertEquals(1, item[0]);
        assertEquals(pips, item[7]);

        // the side event given up leaves the rating at 0 and the money as it was
        Game.press(FIRE);
        assertTrue(Game.waitState(501, 10000));
        atVenue(12, 4, 10);
        menu();
        int cash = money();
        choose(1);
        enter(531);
        giveUp();
        assertEquals(0, Game.pnum("rating"));
        assertEquals(cash, money());
        Game.press(FIRE);
        assertTrue(Game.waitState(501, 10000));
    }

    @Test
    public void e_finaleAtVenue18AfterEightLeadsToTheEndingWhichWipesTheSave() throws Exception {
        // with the finale won before, the big event there is the venue's own
        atVenue(18, 4, 900);
        Game.pset("done", 0xff << 10 | 1 << 30);
        menu();
        choose(3);
        assertEquals(((Integer) Game.call("findRivalRow", 18)).intValue(), Game.num("rivalRow"));
        enter(532);
        giveUp();
        Game.press(FIRE);
        assertTrue(Game.waitState(501, 10000));
        Game.pset("done", 0xff << 12);
        // the big event: below what is needed, the side event and practice (the main event is
        // not open); played again until won
        for (int tries = 0; tries < 6; tries++) {
            atVenue(18, 4, 900);
            menu();
            choose(3);
            assertEquals(666, Game.num("rivalRow"));
            enter(532);
            for (int take = 0; take < 4; take++) {
                stopNearMiddle();
            }
            if (Game.num(scene(), "rating") >= 50) {
                break;
            }
            toSummary();
        }
        assertTrue(Game.num(scene(), "rating") >= 50);
        Game.press(FIRE);
        assertTrue(Game.waitState(537, 20000));
        // the ending's two pages, each going on with fire
        for (int i = 0; i < 10 && Game.state() == 537; i++) {
            Thread.sleep(300);
            Game.press(FIRE);
        }
        assertTrue(Game.waitState(100, 20000));
        assertEquals(null, Game.player());
        // no Continue, and the stored game is gone
        assertEquals(5, Game.num("itemCount"));
        Game.call("loadGame");
        assertEquals(null, Game.player());
    }
}
