import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city map (501): cursor and view, focus and info panel, markers, status, overview map, end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;

    @BeforeClass
    public static void toMap() throws Exception {
        Game.toMap();
    }

    static int[][] table(String name) throws Exception {
        return (int[][]) Game.get(name);
    }

    static int viewX() throws Exception {
        return Game.num("tileCol") * 170 - Game.num("offsetX");
    }

    static int viewY() throws Exception {
        return Game.num("tileRow") * 170 - Game.num("offsetY");
    }

    static int cellX(int cell) throws Exception {
        return ((Integer) Game.call("cellMapX", cell)).intValue();
    }

    static int cellY(int cell) throws Exception {
        return ((Integer) Game.call("cellMapY", cell)).intValue();
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long ms) throws Exception {
        Game.call("keyPressed", key);
        Thread.sleep(ms);
        Game.call("keyReleased", key);
        Thread.sleep(100);
    }

    /** Puts the view so that the given cell is on screen and returns its centre on the screen. */
    static int[] show(int cell) throws Exception {
        int[] obj = table("objectTable")[table("cellTable")[cell][0]];
        int cx = cellX(cell) + (obj[0] >> 1);
        int cy = cellY(cell) + (obj[1] >> 1);
        synchronized ("gs_mutex") {
            Game.call("scrollTo", cx, cy);
        }
        Thread.sleep(100);
        return new int[] {cx - viewX(), cy - viewY()};
    }

    /** Paints one frame of the screen as the game does and returns the colour at x, y. */
    static int pixel(int x, int y) throws Exception {
        Image image = Image.createImage(352, 416);
        synchronized ("gs_mutex") {
            Game.call("renderScreen", image.getGraphics());
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Centres the view on a map point, as far as the open areas allow. */
    static void view(int x, int y) throws Exception {
        synchronized ("gs_mutex") {
            Game.call("scrollTo", x, y);
        }
    }

    @Test
    public void a_arrowsMoveTheCursorAndScrollTheViewUpToTheAreaLimits() throws Exception {
        int x = Game.num("mapCursorX");
        hold(LEFT, 300);
        assertTrue("cursor moves left", Game.num("mapCursorX") < x);
        // Held, each arrow takes the view to the limit of the open areas (map type 0: the
        // bottom-left quarter; the top limit is 680 less the 86 px of the panel).
        view(340, 594 + 150 + 208);
        hold(UP, 2500);
        assertTrue("top " + viewY(), viewY() <= 594 && viewY() > 594 - 7);
        view(680 - 176 - 150, 1000);
        hold(RIGHT, 2500);
        assertTrue("right " + viewX(), viewX() + 352 >= 680 && viewX() + 352 < 680 + 7);
        view(340, 1360 + 18 - 208 - 150);
        hold(DOWN, 2500);
        assertTrue("bottom " + viewY(), viewY() + 416 - 18 >= 1360 && viewY() + 416 - 18 < 1367);
        view(176 + 150, 1000);
        hold(LEFT, 2500);
        assertTrue("left " + viewX(), viewX() <= 0 && viewX() > -7);
        // With the left half open (type 2) the view goes up to the top of the map.
        Game.call("mapNew", 2);
        view(340, 150 + 208);
        hold(UP, 2500);
        assertTrue("top " + viewY(), viewY() <= -86 && viewY() > -86 - 7);
        Game.call("mapNew", 0);
    }

    @Test
    public void b_theCursorFollowsThePointer() throws Exception {
        Game.call("pointerPressed", 200, 250);
        Thread.sleep(150);
        assertEquals(200, Game.num("mapCursorX"));
        assertEquals(250, Game.num("mapCursorY"));
        Game.call("pointerDragged", 150, 260);
        Thread.sleep(150);
        Game.call("pointerReleased", 150, 260);
        Thread.sleep(150);
        assertEquals(150, Game.num("mapCursorX"));
    }

    @Test
    public void c_aFocusedBuildingShowsItsPanelAndOpensItsMenu() throws Exception {
        int cell = 11;
        int[] at = show(cell);
        Game.tap(at[0], at[1]);
        assertEquals(cell, Game.get("focusedCell"));
        int type = table("cellTable")[cell][0];
        Thread.sleep(100);
        assertEquals(Game.call("getText", table("cellTable")[cell][1]), Game.get("infoName"));
        assertEquals(Game.call("getText", table("objectTable")[type][6]), Game.get("infoDetail"));
        assertEquals(1, Game.num("leftSoftKey"));
        // A second tap on it opens its menu; Back returns to the map.
        Game.tap(at[0], at[1]);
        assertTrue(Game.waitSub(1002, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1001, 2000));
        Game.press(FIRE);
        assertTrue("confirm opens the menu", Game.waitSub(1002, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitSub(1001, 2000));
    }

    @Test
    public void d_theFocusBoxExcludesItsEdgesAndTheTravelTimeFollowsDistanceAndSpeed()
            throws Exception {
        int cell = 11;
        int[] obj = table("objectTable")[table("cellTable")[cell][0]];
        show(cell);
        int left = cellX(cell) - viewX(), top = cellY(cell) - viewY();
        Game.tap(left + obj[0] + 20, top + obj[1] / 2);
        assertEquals(-1, Game.get("focusedCell"));
        assertEquals(0, Game.num("leftSoftKey"));
        Game.tap(left, top + obj[1] / 2);
        assertEquals(-1, Game.get("focusedCell"));
        Game.tap(left + 1, top + obj[1] / 2);
        assertEquals(cell, Game.get("focusedCell"));
        // Minutes on foot: the Manhattan distance of the half-scale centres, doubled, over the
        // speed; the clock arc shows them.
        short[] xs = (short[]) Game.get("cellXs"), ys = (short[]) Game.get("cellYs");
        int home = Game.pnum("currentPlace");
        int[] from = table("objectTable")[table("cellTable")[home][0]];
        int span = Math.abs(xs[cell] + (obj[0] >> 1) - xs[home] - (from[0] >> 1))
                + Math.abs(ys[cell] + (obj[1] >> 1) - ys[home] - (from[1] >> 1));
        for (int speed = 1; speed <= 2; speed++) {
            Game.pset("speed", speed);
            Game.tap(left - 20, top);
            Game.tap(left + 1, top + obj[1] / 2);
            assertEquals(span * 2 / speed, Game.num("walkMinutes"));
            assertEquals(-(span * 2 / speed * 360 / 960), Game.num("walkArc"));
        }
        Game.pset("speed", 1);
    }

    @Test
    public void e_rewardMarkersHoverTargetIsMarkedAndTheCursorSparklesWithProgress()
            throws Exception {
        Game.call("mapNew", 4);
        int[] enemy = table("rivalTable")[0];
        int node = enemy[0];
        int[] obj = table("objectTable")[table("cellTable")[node][0]];
        show(node);
        Game.tap(cellX(node) - viewX() + (obj[0] >> 1), cellY(node) - viewY() + obj[1]);
        Thread.sleep(150);
        assertEquals(0, Game.num("hoverIndex"));
        assertEquals(Game.call("getText", enemy[1]), Game.get("infoName"));
        // The target building gets a marker on it, or an arrow at the edge when it is off
        // screen (here straight above the view: the up arrow below the panel).
        int cell = 11;
        int[] at = show(cell);
        Game.tap(10, 200);
        int none = pixel(at[0] + 8, at[1] + 10);
        Game.pset("targetCell", cell);
        Game.pset("targetSlot", 0);
        assertTrue(pixel(at[0] + 8, at[1] + 10) != none);
        cell = 9;
        obj = table("objectTable")[table("cellTable")[cell][0]];
        Game.pset("targetCell", cell);
        view(cellX(cell) + (obj[0] >> 1), cellY(cell) + (obj[1] >> 1) + 700);
        Thread.sleep(100);
        int arrow = pixel(176, 130);
        Game.pset("targetCell", -1);
        assertTrue(pixel(176, 130) != arrow);
        // From a progress of 25 a sparkle sits on the still cursor.
        Game.tap(200, 250);
        Thread.sleep(300);
        none = pixel(200, 246);
        Game.pset("experience", 250);
        assertTrue(pixel(200, 246) != none);
        Game.pset("experience", 0);
        Game.call("mapNew", 0);
    }

    @Test
    public void f_starOpensTheStatusWithItsChangesAndCloses() throws Exception {
        int money = Game.pnum("money");
        Game.call("addResult", 30, 5, 0, 50);
        Game.press(STAR);
        assertTrue(Game.waitSub(1085, 2000));
        assertEquals(17, Game.num("leftSoftKey"));
        assertEquals(30, Game.num("moneyDelta"));
        assertEquals(money + 30, Game.pnum("money"));
        // The changes count down to the new figures.
        assertTrue(Game.num("animLength") > 0);
        Thread.sleep(3500);
        assertEquals(0, Game.num("animLength"));
        Game.press(STAR);
        assertTrue(Game.waitSub(1001, 2000));
        Game.press(STAR);
        assertTrue(Game.waitSub(1085, 2000));
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.waitSub(1001, 2000));
        // The bottom-left label does the same as the key.
        Game.tap(10, 416 - 50);
        assertTrue(Game.waitSub(1085, 2000));
        Game.press(STAR);
        assertTrue(Game.waitSub(1001, 2000));
    }

    @Test
    public void g_hashOpensTheOverviewOnceAnAreaIsOpenAndMovesOnlyOverOpenQuadrants()
            throws Exception {
        assertEquals(0, Game.pnum("unlockedAreas"));
        Game.press(HASH);
        Thread.sleep(200);
        assertEquals(1001, Game.sub());
        // Ten points of experience and reputation together make stage 3, which opens the first
        // area.
        Game.call("addResult", 0, 10 - Game.pnum("experience"), 0, 0);
        assertEquals(1, Game.pnum("unlockedAreas"));
        Game.press(HASH);
        assertTrue(Game.waitSub(1003, 2000));
        assertEquals(0, Game.num("cursorCol"));
        assertEquals(1, Game.num("cursorRow"));
        // Up and right lead into locked quadrants, which shake (grid index column + 3 * row).
        Game.press(UP);
        assertEquals(1, Game.num("cursorRow"));
        assertEquals(0, Game.num("viewShakeX"));
        assertTrue(Game.num("viewShakeY") > 0);
        // The top-left quadrant's lock (40 px wide, 55 px in) is drawn shaking sideways.
        java.util.HashSet seen = new java.util.HashSet();
        for (int i = 0; i < 12; i++) {
            seen.add(pixel(26 + 55 - 1, 100) + "," + pixel(26 + 55 + 39, 100));
        }
        assertTrue(seen.size() > 1);
        Game.press(RIGHT);
        assertEquals(0, Game.num("cursorCol"));
        assertEquals(4, Game.num("viewShakeX"));
        // A tap on a locked quadrant shakes it too; the cursor stays.
        int left = 26, top = (416 - 320 + 15) >> 1;
        Game.tap(left + 75, top + 75);
        assertEquals(1, Game.num("cursorRow"));
        assertEquals(0, Game.num("viewShakeX"));
        Game.press(HASH);
        assertTrue(Game.waitSub(1001, 2000));
        // Fifty points open the top-left quarter: back on the map its lock falls off the
        // overview map, then the map goes on.
        Game.call("addResult", 0, 50 - Game.pnum("experience"), 0, 0);
        assertEquals(2, Game.pnum("unlockedAreas"));
        Game.press(STAR);
        Game.press(STAR);
        assertTrue(Game.waitSub(1087, 2000));
        assertEquals(9, ((int[]) Game.get("animState"))[0]);
        assertTrue(Game.waitSub(1001, 4000));
        // Now the cursor goes up, and confirm centres the view on that quadrant.
        Game.press(HASH);
        assertTrue(Game.waitSub(1003, 2000));
        Game.press(UP);
        assertEquals(0, Game.num("cursorRow"));
        Game.press(FIRE);
        assertTrue(Game.waitSub(1001, 2000));
        assertEquals(340 - 176, viewX());
        assertEquals(340 - 208, viewY());
        // With three areas the top-right quadrant stays locked, to keys and taps alike.
        Game.call("addResult", 0, 100 - Game.pnum("experience"), 0, 0);
        Game.press(STAR);
        Game.press(STAR);
        assertTrue(Game.waitSub(1087, 2000));
        Game.press(FIRE);
        assertTrue(Game.waitSub(1001, 2000));
        Game.press(HASH);
        assertTrue(Game.waitSub(1003, 2000));
        Game.press(RIGHT);
        assertEquals(0, Game.num("cursorCol"));
        Game.press(DOWN);
        Thread.sleep(1000);
        Game.tap(left + 225, top + 75);
        assertEquals(0, Game.num("cursorCol"));
        assertEquals(1, Game.num("cursorRow"));
        assertTrue(Game.num("viewShakeY") > 0);
        // A tap selects an open quadrant, a second one on it confirms.
        Game.tap(left + 225, top + 225);
        assertEquals(1, Game.num("cursorCol"));
        Game.tap(left + 225, top + 225);
        assertTrue(Game.waitSub(1001, 2000));
        assertTrue(viewX() + 176 > 680 && viewY() + 208 > 680);
    }

    @Test
    public void z_theMapGoesToTheEndingOnceTheGameIsComplete() throws Exception {
        Game.pset("finaleWon", true);
        assertTrue(Game.waitSub(1093, 2000));
    }
}
