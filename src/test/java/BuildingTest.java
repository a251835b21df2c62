import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Building activities played from the map: menu, travel, opening hours, requirements, debts,
 * tasks, errors and the end of the day. Each test sets the player's figures, then taps the
 * building and answers with keys as a player does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingTest {
    static final int HOME = 0, DEBT = 5, LOCK = 6, OFFICE = 8, VENUE = 13;

    @BeforeClass
    public static void start() throws Throwable {
        Game.toMap();
    }

    static int[] flags() throws Throwable {
        return (int[]) Game.get(Game.player(), "flags");
    }

    static int clock() throws Throwable {
        return Game.pnum("hour") * 60 + Game.pnum("minute");
    }

    /** The lines of the message on screen, joined without spaces. */
    static String text() throws Throwable {
        Vector v = (Vector) Game.get("textLines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(v.elementAt(i));
        }
        return squeeze(b.toString());
    }

    static String squeeze(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > ' ' && s.charAt(i) != '|') {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String t(int id) throws Throwable {
        return squeeze((String) Game.call("getText", id));
    }

    /** Waits for a sub-state, then a few frames for its screen. */
    static void waitFor(int state) throws Throwable {
        boolean reached = Game.waitSub(state, 10000);
        assertTrue("state " + Game.sub(), reached);
        Thread.sleep(150);
    }

    /** From the idle map: a fresh day state for the next job. */
    static void setUp(int stage, int hour, int minute) throws Throwable {
        waitFor(1001);
        synchronized ("gs_mutex") {
            flags()[0] = stage;
            Game.pset("hour", new Integer(hour));
            Game.pset("minute", new Integer(minute));
            Game.pset("dayOver", Boolean.FALSE);
            Game.pset("errorCode", new Integer(0));
        }
    }

    /** Scrolls the map to a building, then taps it twice: focus, then open. */
    static void open(int cell) throws Throwable {
        int x, y;
        synchronized ("gs_mutex") {
            int[][] items = (int[][]) Game.get("cellTable");
            int[][] objects = (int[][]) Game.get("objectTable");
            int[] o = objects[items[cell][0]];
            x = ((Integer) Game.call("cellMapX", cell)).intValue() + o[0] / 2;
            y = ((Integer) Game.call("cellMapY", cell)).intValue() + o[1] / 2;
            Game.call("scrollTo", x, y);
            x += Game.num("offsetX") - Game.num("tileCol") * 170;
            y += Game.num("offsetY") - Game.num("tileRow") * 170;
        }
        Game.tap(x, y);
        Game.tap(x, y);
        Thread.sleep(100);
    }

    /** Moves the menu cursor onto the entry with the given text and confirms it. */
    static void choose(int textId) throws Throwable {
        String[] labels = (String[]) Game.get("labels");
        for (int i = 0; i < 12 && !squeeze(labels[Game.num("selectedIndex")]).equals(t(textId)); i++) {
            Game.press(i < 6 ? Game.KEY_2 : Game.KEY_8);
        }
        assertEquals(t(textId), squeeze(labels[Game.num("selectedIndex")]));
        Game.press(Game.KEY_5);
    }

    /** The menu of a building: entries with their minutes, enabled as their conditions say. */
    @Test
    public void a_menuShowsEntriesWithMinutesAndBackReturnsToMap() throws Throwable {
        setUp(4, 10, 0);
        open(OFFICE);
        assertEquals(1002, Game.sub());
        int[] ids = (int[]) Game.get("itemTypes");
        int[] minutes = (int[]) Game.get("itemValues");
        // requirements met: 229 is off; the job (70) and the quick job (234) are on
        assertEquals(516, ids[0]);
        assertEquals(30, minutes[0]);
        assertEquals(512, ids[1]);
        assertEquals(90, minutes[1]);
        assertEquals(1, Game.num("selectedIndex"));
        assertEquals(Game.call("toAngle", 90), Game.get("actionArc"));
        Game.press(Game.RIGHT_SOFT);
        waitFor(1001);
    }

    /** Away from the player, an activity walks there first and the clock takes the walk. */
    @Test
    public void b_travelWalksThereAndAddsTheMinutesConfirmSkips() throws Throwable {
        setUp(4, 10, 0);
        open(VENUE);
        int walk = Game.num("walkMinutes");
        assertTrue(walk > 0);
        choose(227);
        assertEquals(1087, Game.sub());
        assertEquals(7, ((int[]) Game.get("animState"))[0]);
        waitFor(1026);
        assertEquals(VENUE, Game.pnum("currentPlace"));
        assertEquals(600 + walk + 30, clock());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
        // another walk, skipped: the clock takes it all the same
        setUp(4, 8, 0);
        open(LOCK);
        walk = Game.num("walkMinutes");
        choose(229);
        assertEquals(1087, Game.sub());
        Game.press(Game.KEY_5);
        assertEquals(LOCK, Game.pnum("currentPlace"));
        assertEquals(480 + walk + 30, clock());
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** Opening hours count the walk: closed on arrival it offers to wait, after closing it says the hours. */
    @Test
    public void c_closedBuildingOffersToWaitOrSaysItsHours() throws Throwable {
        setUp(4, 8, 0);
        Game.pset("currentPlace", new Integer(HOME));
        open(OFFICE);
        int walk = Game.num("walkMinutes");
        Game.press(Game.RIGHT_SOFT);
        // arriving one minute before 9:00: closed, wait until 9:00, then the job runs
        setUp(4, 0, 0);
        Game.pset("minute", new Integer(9 * 60 - walk - 1));
        open(OFFICE);
        choose(70);
        assertEquals(1075, Game.sub());
        assertEquals(t(288) + "9" + t(289), text());
        choose(18);
        assertEquals(1041, Game.sub());
        assertEquals(9 * 60 + 90, clock());
        assertEquals(t(260), text());
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
        assertTrue(((Boolean) Game.get(Game.player(), "tracking")).booleanValue());
        // arriving at 9:00 sharp: open, so the walk starts
        setUp(4, 0, 9 * 60 - walk);
        Game.pset("currentPlace", new Integer(HOME));
        open(OFFICE);
        choose(70);
        assertEquals(1087, Game.sub());
        Game.press(Game.KEY_5);
        assertEquals(1001, Game.sub());
        assertEquals(9 * 60 + 90, clock());
        // after closing only the hours are shown
        setUp(4, 17, 0);
        open(OFFICE);
        choose(70);
        assertEquals(t(290) + "9:00-17:00", text());
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** Requirements list what is missing, then how many records qualify. */
    @Test
    public void d_requirementsListWhatIsMissing() throws Throwable {
        setUp(4, 10, 0);
        Game.pset("currentPlace", new Integer(VENUE));
        Game.pset("experience", new Integer(20));
        ((int[][]) Game.get(Game.player(), "slots"))[0][1] = 2;
        open(VENUE);
        int[] ids = (int[]) Game.get("itemTypes");
        assertEquals(512, ids[0]);
        assertEquals(516, ids[1]);
        choose(227);
        assertEquals(t(266) + "30" + t(267), text());
        Game.press(Game.LEFT_SOFT);
        assertEquals(1027, Game.sub());
        assertEquals(t(270) + "1" + t(272) + "2" + t(274), text());
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** A debt is paid when the money covers it; otherwise the message says so. */
    @Test
    public void e_debtIsPaidOnlyWithEnoughMoney() throws Throwable {
        setUp(4, 10, 0);
        synchronized ("gs_mutex") {
            Game.pset("unlockedAreas", new Integer(2));
            Game.call("mapNew", 2);
            Game.pset("money", new Integer(100));
            Game.pset("amountDue", new Integer(60));
        }
        open(DEBT);
        int walk = Game.num("walkMinutes");
        choose(233);
        assertEquals(t(276) + squeeze((String) Game.call("formatNumber", 60, 0)), text());
        choose(18);
        // paid, then the walk there, skipped: the clock still takes the walk and the 30 minutes
        assertEquals(40, Game.pnum("money"));
        assertEquals(0, Game.pnum("amountDue"));
        assertEquals(1087, Game.sub());
        Game.press(Game.KEY_5);
        waitFor(1001);
        assertEquals(10 * 60 + walk + 30, clock());
        // the entry is off without a debt
        open(DEBT);
        assertEquals(516, ((int[]) Game.get("itemTypes"))[0]);
        Game.press(Game.RIGHT_SOFT);
        Game.pset("amountDue", new Integer(500));
        open(DEBT);
        choose(233);
        assertEquals(t(237), text());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1002, Game.sub());
        assertEquals(40, Game.pnum("money"));
        assertEquals(500, Game.pnum("amountDue"));
        Game.press(Game.RIGHT_SOFT);
    }

    /** The early end of an arcade round adds the fine to the debt, and its message names the debt. */
    @Test
    public void f_earlyArcadeEndAddsTheDebtItNames() throws Throwable {
        setUp(4, 10, 0);
        int due = Game.pnum("amountDue");
        open(DEBT);
        choose(234);
        choose(18);
        assertTrue(Game.waitState(511, 5000));
        Object level = Game.get("activeScene");
        for (int i = 0; i < 40 && Game.num(level, "phase") != 1; i++) {
            Game.press(Game.KEY_5);
        }
        synchronized ("gs_mutex") {
            Game.set(level, "earlyEndChance", 2000);
            Game.set(level, "earlyEndThreshold", Integer.MAX_VALUE);
        }
        waitFor(1080);
        assertEquals(due + 2 * 50 * 2, Game.pnum("amountDue"));
        assertTrue(text().indexOf(squeeze((String) Game.call("formatNumber", due + 200, 0))) > 0);
        Game.press(Game.KEY_5);
        Game.press(Game.KEY_5);
        waitFor(1085);
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** A task: accepted in c_, fulfilled by three good results, then completed with a rank. */
    @Test
    public void g_taskIsCompletedWithRankAndTypewriter() throws Throwable {
        assertEquals(OFFICE, Game.pnum("trackedCell"));
        for (int i = 0; i < 3; i++) {
            Game.callOn(Game.player(), "apply", 4, 80);
        }
        assertEquals(1, flags()[2]);
        setUp(4, 10, 0);
        Game.pset("currentPlace", new Integer(OFFICE));
        open(OFFICE);
        choose(232);
        assertEquals(1055, Game.sub());
        assertEquals(t(256) + "1" + t(258), text());
        Game.press(Game.LEFT_SOFT);
        assertEquals(1087, Game.sub());
        assertEquals(2, ((int[]) Game.get("animState"))[0]);
        waitFor(1001);
        assertEquals(OFFICE, ((Integer) Game.callOn(Game.player(), "getTeamIndex")).intValue());
        assertEquals(1, Game.pnum("rank"));
        assertEquals(0, flags()[2]);
    }

    /** Activities past midnight warn first; late in the day the map asks once whether to end it. */
    @Test
    public void h_errorsShowTheirMessageAndReturn() throws Throwable {
        setUp(4, 23, 45);
        Game.pset("currentPlace", new Integer(DEBT));
        Game.pset("amountDue", new Integer(10));
        open(DEBT);
        choose(233);
        assertEquals(1060, Game.sub());
        assertEquals(t(791), text());
        Game.press(Game.LEFT_SOFT);
        assertEquals(1031, Game.sub());
        choose(19);
        // back on the map at 23:45: the question, No keeps the day going
        assertEquals(1060, Game.sub());
        assertEquals(t(790), text());
        Game.press(Game.RIGHT_SOFT);
        waitFor(1001);
        assertEquals(Boolean.FALSE, Game.get(Game.player(), "dayOver"));
        // asked once a day: leaving a menu asks no more
        open(HOME);
        Game.press(Game.RIGHT_SOFT);
        waitFor(1001);
        assertEquals(0, Game.pnum("errorCode"));
    }

    /** At midnight the day is over, only home lets the player in, and sleeping starts the next day. */
    @Test
    public void i_dayEndsAndSleepStartsTheNext() throws Throwable {
        setUp(4, 24, 0);
        Game.pset("visits", new Integer(5));
        int day = Game.pnum("day"), influence = Game.pnum("influence");
        open(HOME);
        Game.press(Game.RIGHT_SOFT);
        waitFor(1085);
        assertEquals(Boolean.TRUE, Game.get(Game.player(), "dayOver"));
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
        open(OFFICE);
        assertEquals(1067, Game.sub());
        assertEquals(t(278), text());
        Game.press(Game.LEFT_SOFT);
        waitFor(1001);
        open(HOME);
        assertEquals(1066, Game.sub());
        choose(18);
        assertEquals(t(285) + "2" + t(286), text());
        Game.press(Game.LEFT_SOFT);
        assertEquals(6, ((int[]) Game.get("animState"))[0]);
        waitFor(1001);
        assertEquals(day + 1, Game.pnum("day"));
        assertEquals(8 * 60, clock());
        assertEquals(influence + 2, Game.pnum("influence"));
        assertEquals(0, Game.num("usedTimeArc"));
        assertEquals(Boolean.FALSE, Game.get(Game.player(), "dayOver"));
        // the employer asks for an item on the new day
        assertEquals(OFFICE, ((Integer) Game.callOn(Game.player(), "getTargetCell")).intValue());
        // a night with few visits and a debt reminds of the debt
        Game.pset("dayOver", Boolean.TRUE);
        Game.pset("amountDue", new Integer(70));
        open(HOME);
        choose(18);
        assertEquals(t(283) + squeeze((String) Game.call("formatNumber", 70, 0)) + t(284), text());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.KEY_5);
        waitFor(1001);
        assertEquals(day + 2, Game.pnum("day"));
    }

    /** A delivery for the employer: pick one item, hand it in, get paid by rank. */
    @Test
    public void j_itemIsHandedInAtTheTarget() throws Throwable {
        setUp(4, 10, 0);
        Game.pset("currentPlace", new Integer(OFFICE));
        int money = Game.pnum("money");
        open(OFFICE);
        choose(232);
        assertEquals(t(265), text());
        Game.press(Game.LEFT_SOFT);
        assertEquals(1021, Game.sub());
        Game.press(Game.KEY_5);
        waitFor(1087);
        assertEquals(1, ((int[]) Game.get("animState"))[0]);
        waitFor(1001);
        assertEquals(money + 100, Game.pnum("money"));
        assertEquals(-1, ((Integer) Game.callOn(Game.player(), "getTargetCell")).intValue());
    }
}
