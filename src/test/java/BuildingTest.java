import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
        Game.toMainMenu();
        press(Game.KEY_5);
        // the intro: its pages go on with 5 until the map is loaded
        for (int i = 0; i < 100 && (Game.state() != 501 || sub() != 1001); i++) {
            if (Game.state() == 516) {
                press(Game.KEY_5);
            }
            Thread.sleep(100);
        }
        waitFor(1001);
    }

    /**
     * Calls a method of the screen through a method handle: Method.invoke, used often, would make
     * the JVM define an accessor class in the emulator's class loader, which cannot load it.
     */
    static Object call(String name, Object... args) throws Throwable {
        return callOn(Game.screen, name, args);
    }

    static Object callOn(Object target, String name, Object... args) throws Throwable {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    ArrayList<Object> all = new ArrayList<Object>();
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        all.add(target);
                    }
                    all.addAll(java.util.Arrays.asList(args));
                    return MethodHandles.privateLookupIn(c, MethodHandles.lookup()).unreflect(m).invokeWithArguments(all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Throwable {
        call("keyPressed", key);
        Thread.sleep(120);
        call("keyReleased", key);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Throwable {
        call("pointerPressed", x, y);
        Thread.sleep(120);
        call("pointerReleased", x, y);
        Thread.sleep(120);
    }

    static Object player() throws Exception {
        return Game.get("player");
    }

    static Field pf(String name) throws Throwable {
        Field f = player().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int pint(String name) throws Throwable {
        return pf(name).getInt(player());
    }

    static void pset(String name, Object v) throws Throwable {
        pf(name).set(player(), v);
    }

    static int[] flags() throws Throwable {
        return (int[]) pf("flags").get(player());
    }

    static int clock() throws Throwable {
        return pint("hour") * 60 + pint("minute");
    }

    static int sub() throws Throwable {
        return ((Integer) Game.get("currentState")).intValue();
    }

    static int num(String name) throws Throwable {
        return ((Integer) Game.get(name)).intValue();
    }

    /** The lines of the message on screen, joined without spaces. */
    static String text() throws Throwable {
        Vector v = (Vector) Game.get("items");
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
        return squeeze((String) call("getText", id));
    }

    /** Waits for a sub-state, then a few frames for its screen. */
    static void waitFor(int state) throws Throwable {
        boolean reached = Game.waitSub(state, 10000);
        assertTrue("state " + sub(), reached);
        Thread.sleep(150);
    }

    /** From the idle map: a fresh day state for the next job. */
    static void setUp(int stage, int hour, int minute) throws Throwable {
        waitFor(1001);
        synchronized ("gs_mutex") {
            flags()[0] = stage;
            pset("hour", new Integer(hour));
            pset("minute", new Integer(minute));
            pset("emergencyMode", Boolean.FALSE);
            pset("errorCode", new Integer(0));
        }
    }

    /** Scrolls the map to a building, then taps it twice: focus, then open. */
    static void open(int cell) throws Throwable {
        int x, y;
        synchronized ("gs_mutex") {
            int[][] items = (int[][]) Game.get("itemTable");
            int[][] objects = (int[][]) Game.get("objectTable");
            int[] o = objects[items[cell][0]];
            x = ((Integer) call("get_x", cell)).intValue() + o[0] / 2;
            y = ((Integer) call("get_y", cell)).intValue() + o[1] / 2;
            call("scrollTo", x, y);
            x += num("offsetX") - num("tileCol") * 170;
            y += num("offsetY") - num("tileRow") * 170;
        }
        tap(x, y);
        tap(x, y);
        Thread.sleep(100);
    }

    /** Moves the menu cursor onto the entry with the given text and confirms it. */
    static void choose(int textId) throws Throwable {
        String[] labels = (String[]) Game.get("labels");
        for (int i = 0; i < 12 && !squeeze(labels[num("selectedIndex")]).equals(t(textId)); i++) {
            press(i < 6 ? Game.KEY_2 : Game.KEY_8);
        }
        assertEquals(t(textId), squeeze(labels[num("selectedIndex")]));
        press(Game.KEY_5);
    }

    /** The menu of a building: entries with their minutes, enabled as their conditions say. */
    @Test
    public void a_menuShowsEntriesWithMinutesAndBackReturnsToMap() throws Throwable {
        setUp(4, 10, 0);
        open(OFFICE);
        assertEquals(1002, sub());
        int[] ids = (int[]) Game.get("itemIds");
        int[] minutes = (int[]) Game.get("itemValues");
        // requirements met: 229 is off; the job (70) and the quick job (234) are on
        assertEquals(516, ids[0]);
        assertEquals(30, minutes[0]);
        assertEquals(512, ids[1]);
        assertEquals(90, minutes[1]);
        assertEquals(1, num("selectedIndex"));
        assertEquals(call("toAngle", 90), Game.get("arcSweepB"));
        press(Game.RIGHT_SOFT);
        waitFor(1001);
    }

    /** Away from the player, an activity walks there first and the clock takes the walk. */
    @Test
    public void b_travelWalksThereAndAddsTheMinutesConfirmSkips() throws Throwable {
        setUp(4, 10, 0);
        open(VENUE);
        int walk = num("distance");
        assertTrue(walk > 0);
        choose(227);
        assertEquals(1087, sub());
        assertEquals(7, ((int[]) Game.get("cursorState"))[0]);
        waitFor(1026);
        assertEquals(VENUE, pint("lastPlace"));
        assertEquals(600 + walk + 30, clock());
        press(Game.LEFT_SOFT);
        press(Game.LEFT_SOFT);
        waitFor(1001);
        // another walk, skipped: the clock takes it all the same
        setUp(4, 8, 0);
        open(LOCK);
        walk = num("distance");
        choose(229);
        assertEquals(1087, sub());
        press(Game.KEY_5);
        assertEquals(LOCK, pint("lastPlace"));
        assertEquals(480 + walk + 30, clock());
        press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** Opening hours count the walk: closed on arrival it offers to wait, after closing it says the hours. */
    @Test
    public void c_closedBuildingOffersToWaitOrSaysItsHours() throws Throwable {
        setUp(4, 8, 0);
        pset("lastPlace", new Integer(HOME));
        open(OFFICE);
        int walk = num("distance");
        press(Game.RIGHT_SOFT);
        // arriving one minute before 9:00: closed, wait until 9:00, then the job runs
        setUp(4, 0, 0);
        pset("minute", new Integer(9 * 60 - walk - 1));
        open(OFFICE);
        choose(70);
        assertEquals(1075, sub());
        assertEquals(t(288) + "9" + t(289), text());
        choose(18);
        assertEquals(1041, sub());
        assertEquals(9 * 60 + 90, clock());
        assertEquals(t(260), text());
        press(Game.LEFT_SOFT);
        waitFor(1001);
        assertTrue(((Boolean) pf("tracking").get(player())).booleanValue());
        // arriving at 9:00 sharp: open, so the walk starts
        setUp(4, 0, 9 * 60 - walk);
        pset("lastPlace", new Integer(HOME));
        open(OFFICE);
        choose(70);
        assertEquals(1087, sub());
        press(Game.KEY_5);
        assertEquals(1001, sub());
        assertEquals(9 * 60 + 90, clock());
        // after closing only the hours are shown
        setUp(4, 17, 0);
        open(OFFICE);
        choose(70);
        assertEquals(t(290) + "9:00-17:00", text());
        press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** Requirements list what is missing, then how many records qualify. */
    @Test
    public void d_requirementsListWhatIsMissing() throws Throwable {
        setUp(4, 10, 0);
        pset("lastPlace", new Integer(VENUE));
        pset("experience", new Integer(20));
        ((int[][]) pf("slots").get(player()))[0][1] = 2;
        open(VENUE);
        int[] ids = (int[]) Game.get("itemIds");
        assertEquals(512, ids[0]);
        assertEquals(516, ids[1]);
        choose(227);
        assertEquals(t(266) + "30" + t(267), text());
        press(Game.LEFT_SOFT);
        assertEquals(1027, sub());
        assertEquals(t(270) + "1" + t(272) + "2" + t(274), text());
        press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** A debt is paid when the money covers it; otherwise the message says so. */
    @Test
    public void e_debtIsPaidOnlyWithEnoughMoney() throws Throwable {
        setUp(4, 10, 0);
        synchronized ("gs_mutex") {
            pset("unlockedAreas", new Integer(2));
            call("mapNew", 2);
            pset("money", new Integer(100));
            pset("amountDue", new Integer(60));
        }
        open(DEBT);
        int walk = num("distance");
        choose(233);
        assertEquals(t(276) + squeeze((String) call("formatNumber", 60, 0)), text());
        choose(18);
        // paid, then the walk there, skipped: the clock still takes the walk and the 30 minutes
        assertEquals(40, pint("money"));
        assertEquals(0, pint("amountDue"));
        assertEquals(1087, sub());
        press(Game.KEY_5);
        waitFor(1001);
        assertEquals(10 * 60 + walk + 30, clock());
        // the entry is off without a debt
        open(DEBT);
        assertEquals(516, ((int[]) Game.get("itemIds"))[0]);
        press(Game.RIGHT_SOFT);
        pset("amountDue", new Integer(500));
        open(DEBT);
        choose(233);
        assertEquals(t(237), text());
        press(Game.RIGHT_SOFT);
        assertEquals(1002, sub());
        assertEquals(40, pint("money"));
        assertEquals(500, pint("amountDue"));
        press(Game.RIGHT_SOFT);
    }

    /** The early end of an arcade round adds the fine to the debt, and its message names the debt. */
    @Test
    public void f_earlyArcadeEndAddsTheDebtItNames() throws Throwable {
        setUp(4, 10, 0);
        int due = pint("amountDue");
        open(DEBT);
        choose(234);
        choose(18);
        assertTrue(Game.waitState(511, 5000));
        Object level = Game.get("activeMenu");
        Field phase = level.getClass().getDeclaredField("phase");
        phase.setAccessible(true);
        for (int i = 0; i < 40 && phase.getInt(level) != 1; i++) {
            press(Game.KEY_5);
        }
        synchronized ("gs_mutex") {
            Field f = level.getClass().getDeclaredField("spawnChance");
            f.setAccessible(true);
            f.setInt(level, 2000);
            f = level.getClass().getDeclaredField("spawnThreshold");
            f.setAccessible(true);
            f.setInt(level, Integer.MAX_VALUE);
        }
        waitFor(1080);
        assertEquals(due + 2 * 50 * 2, pint("amountDue"));
        assertTrue(text().indexOf(squeeze((String) call("formatNumber", due + 200, 0))) > 0);
        press(Game.KEY_5);
        press(Game.KEY_5);
        waitFor(1085);
        press(Game.LEFT_SOFT);
        waitFor(1001);
    }

    /** A task: accepted in c_, fulfilled by three good results, then completed with a rank. */
    @Test
    public void g_taskIsCompletedWithRankAndTypewriter() throws Throwable {
        assertEquals(OFFICE, pint("trackedCell"));
        for (int i = 0; i < 3; i++) {
            callOn(player(), "apply", 4, 80);
        }
        assertEquals(1, flags()[2]);
        setUp(4, 10, 0);
        pset("lastPlace", new Integer(OFFICE));
        open(OFFICE);
        choose(232);
        assertEquals(1055, sub());
        assertEquals(t(256) + "1" + t(258), text());
        press(Game.LEFT_SOFT);
        assertEquals(1087, sub());
        assertEquals(2, ((int[]) Game.get("cursorState"))[0]);
        waitFor(1001);
        assertEquals(OFFICE, ((Integer) callOn(player(), "getTeamIndex")).intValue());
        assertEquals(1, pint("rank"));
        assertEquals(0, flags()[2]);
    }

    /** Activities past midnight warn first; late in the day the map asks once whether to end it. */
    @Test
    public void h_errorsShowTheirMessageAndReturn() throws Throwable {
        setUp(4, 23, 45);
        pset("lastPlace", new Integer(DEBT));
        pset("amountDue", new Integer(10));
        open(DEBT);
        choose(233);
        assertEquals(1060, sub());
        assertEquals(t(791), text());
        press(Game.LEFT_SOFT);
        assertEquals(1031, sub());
        choose(19);
        // back on the map at 23:45: the question, No keeps the day going
        assertEquals(1060, sub());
        assertEquals(t(790), text());
        press(Game.RIGHT_SOFT);
        waitFor(1001);
        assertEquals(Boolean.FALSE, pf("emergencyMode").get(player()));
        // asked once a day: leaving a menu asks no more
        open(HOME);
        press(Game.RIGHT_SOFT);
        waitFor(1001);
        assertEquals(0, pint("errorCode"));
    }

    /** At midnight the day is over, only home lets the player in, and sleeping starts the next day. */
    @Test
    public void i_dayEndsAndSleepStartsTheNext() throws Throwable {
        setUp(4, 24, 0);
        pset("visits", new Integer(5));
        int day = pint("day"), influence = pint("influence");
        open(HOME);
        press(Game.RIGHT_SOFT);
        waitFor(1085);
        assertEquals(Boolean.TRUE, pf("emergencyMode").get(player()));
        press(Game.LEFT_SOFT);
        waitFor(1001);
        open(OFFICE);
        assertEquals(1067, sub());
        assertEquals(t(278), text());
        press(Game.LEFT_SOFT);
        waitFor(1001);
        open(HOME);
        assertEquals(1066, sub());
        choose(18);
        assertEquals(t(285) + "2" + t(286), text());
        press(Game.LEFT_SOFT);
        assertEquals(6, ((int[]) Game.get("cursorState"))[0]);
        waitFor(1001);
        assertEquals(day + 1, pint("day"));
        assertEquals(8 * 60, clock());
        assertEquals(influence + 2, pint("influence"));
        assertEquals(0, num("angle"));
        assertEquals(Boolean.FALSE, pf("emergencyMode").get(player()));
        // the employer asks for an item on the new day
        assertEquals(OFFICE, ((Integer) callOn(player(), "getTargetCell")).intValue());
        // a night with few visits and a debt reminds of the debt
        pset("emergencyMode", Boolean.TRUE);
        pset("amountDue", new Integer(70));
        open(HOME);
        choose(18);
        assertEquals(t(283) + squeeze((String) call("formatNumber", 70, 0)) + t(284), text());
        press(Game.LEFT_SOFT);
        press(Game.KEY_5);
        waitFor(1001);
        assertEquals(day + 2, pint("day"));
    }

    /** A delivery for the employer: pick one item, hand it in, get paid by rank. */
    @Test
    public void j_itemIsHandedInAtTheTarget() throws Throwable {
        setUp(4, 10, 0);
        pset("lastPlace", new Integer(OFFICE));
        int money = pint("money");
        open(OFFICE);
        choose(232);
        assertEquals(t(265), text());
        press(Game.LEFT_SOFT);
        assertEquals(1021, sub());
        press(Game.KEY_5);
        waitFor(1087);
        assertEquals(1, ((int[]) Game.get("cursorState"))[0]);
        waitFor(1001);
        assertEquals(money + 100, pint("money"));
        assertEquals(-1, ((Integer) callOn(player(), "getTargetCell")).intValue());
    }
}
