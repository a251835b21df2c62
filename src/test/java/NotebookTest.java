import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The notebook (533) and its pages, played on the 352 x 416 screen of the tests, where the
 * notebook is the illustrated room. From the third test on, each test starts and ends in the room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotebookTest {
    // Hot spot i opens notebook entry i; a point of each hot spot, in the 240 x 320 design space.
    private static final int[] PAGES = {527, 524, 523, 520, 522, 536, 521};
    private static final int[][] SPOTS = {{60, 260}, {200, 115}, {200, 230}, {130, 90}, {145, 290},
            {35, 45}, {25, 185}, {45, 120}};

    @BeforeClass
    public static void toMap() throws Exception {
        Game.toMap();
    }

    @Test
    public void a_opensFromPauseMenuAsRoomAndBackReturnsThere() throws Exception {
        fromPauseMenu();
        assertFalse((Boolean) Game.get("notebookAsList"));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(103, 3000));
        Game.press(Game.RIGHT_SOFT);
        waitMap();
    }

    @Test
    public void b_opensFromHomeBuildingAndBackReturnsToMap() throws Exception {
        assertEquals(0, (int) (Integer) Game.get("focusedCell"));
        Game.press(Game.KEY_5);
        assertTrue(Game.waitSub(1002, 3000));
        // the menu starts on its last entry; the notebook is the first
        Game.press(Game.KEY_2);
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(533, 3000));
        Game.press(Game.RIGHT_SOFT);
        waitMap();
        fromPauseMenu();
    }

    @Test
    public void c_roomHotSpotsByKeysAndTapsAndListElsewhere() throws Exception {
        // keys: the held key moves the cursor from the centre up onto the profile's hot spot
        Game.call("keyPressed", 50);
        long end = System.currentTimeMillis() + 3000;
        while ((Integer) Game.get("notebookHotspot") != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Game.call("keyReleased", 50);
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(520, 3000));
        back();
        // the eighth hot spot has no entry: it is named by nothing and opens nothing
        tapSpot(7);
        assertEquals(7, (int) (Integer) Game.get("notebookHotspot"));
        shot();
        assertEquals(533, Game.state());
        assertFalse((Boolean) Game.get("crashed"));
        // on other screens the notebook is the list; after a page, its Back returns to the map
        Game.press(Game.RIGHT_SOFT);
        waitMap();
        Game.set("screenWidth", 240);
        try {
            fromPauseMenu();
            assertTrue((Boolean) Game.get("notebookAsList"));
            Game.press(Game.KEY_8);
            Game.press(Game.KEY_5);
            assertTrue(Game.waitState(524, 3000));
            back();
            Game.press(Game.RIGHT_SOFT);
            waitMap();
        } finally {
            Game.set("screenWidth", 352);
        }
        fromPauseMenu();
    }

    @Test
    public void d_profileShowsTheFiguresOfGameData() throws Exception {
        open(520);
        Object p = Game.get("player");
        String[] figures = {"experience", "reputation", "money", "amountDue"};
        for (int i = 0; i < figures.length; i++) {
            assertTrue(figures[i], redraws(p, figures[i], Game.num(p, figures[i]) + 7));
        }
        back();
    }

    @Test
    public void e_calendarShowsDayWeekdayBuildingAndRank() throws Exception {
        open(521);
        Object p = Game.get("player");
        assertTrue(redraws(p, "day", Game.num(p, "day") + 1));
        assertTrue(redraws(p, "teamCell", 11));
        assertTrue(redraws(p, "teamCell", 12));
        assertTrue(redraws(p, "rank", Game.num(p, "rank") + 3));
        Game.set(p, "teamCell", -1);
        back();
    }

    @Test
    public void f_taskShowsTheCurrentTaskText() throws Exception {
        Object p = Game.get("player");
        open(522);
        assertEquals(Arrays.asList(new Object[] {Game.call("getText", 307)}), Game.get("textLines"));
        back();
        Game.set(p, "title", "Deliver the parcel");
        Game.set(p, "description", "Bring it to the bank.");
        open(522);
        Vector lines = (Vector) Game.get("textLines");
        assertEquals("Deliver the parcel", lines.firstElement());
        assertEquals("Bring it to the bank.", lines.lastElement());
        back();
        Game.set(p, "title", null);
        Game.set(p, "description", null);
    }

    @Test
    public void g_inventoryShowsSlotsStarsAndUpgradePips() throws Exception {
        open(523);
        Object p = Game.get("player");
        int[][] slots = (int[][]) Game.get(p, "slots");
        int[] flags = (int[]) Game.get(p, "flags");
        int[] row = slots[0];
        assertTrue(redraws(row, 1, 4));
        assertTrue(redraws(slots[1], 0, 0));
        assertTrue(redraws(flags, 0, 3));
        assertTrue(redraws(row, 7, 3));
        assertTrue(redraws(row, 8, 2));
        // pips show on the cursor's line only
        Game.press(Game.KEY_8);
        assertEquals(1, (int) (Integer) Game.get("pickCursor"));
        assertFalse(redraws(row, 7, 1));
        slots[1][0] = 1;
        row[1] = 1;
        row[7] = 0;
        row[8] = 0;
        flags[0] = 1;
        back();
    }

    @Test
    public void h_recordsShowIconNameAndNoteOfTenRows() throws Exception {
        open(524);
        Object p = Game.get("player");
        String[] names = (String[]) Game.get(p, "names");
        String[] notes = (String[]) Game.get(p, "scoreTexts");
        int[] answers = (int[]) Game.get(p, "formerPlaces");
        assertTrue(redraws(names, 0, "Somebody"));
        assertTrue(redraws(notes, 0, "1234"));
        assertTrue(redraws(answers, 0, answers[0] == 1 ? 0 : 1));
        assertFalse(redraws(names, 9, "Nobody"));
        for (int i = 0; i < 10; i++) {
            Game.press(Game.KEY_8);
        }
        assertTrue(redraws(names, 9, "Last one"));
        back();
    }

    @Test
    public void i_galleriesBrowseWithKeysAndArrowsAndShowLockedSlots() throws Exception {
        Object p = Game.get("player");
        int[] unlocked = (int[]) Game.get(p, "pictureUnlocked");
        open(527);
        assertEquals(0, Game.num(p, "selectedPicture"));
        Game.press(52);
        assertEquals(0, Game.num(p, "selectedPicture"));
        Game.press(54);
        assertEquals(1, Game.num(p, "selectedPicture"));
        assertEquals(Game.call("getText", 142), ((Vector) Game.get("textLines")).firstElement());
        tapBox(2);
        assertEquals(2, Game.num(p, "selectedPicture"));
        int old = unlocked[2];
        assertTrue(redraws(unlocked, 2, old == 1 ? 0 : 1));
        unlocked[2] = old;
        tapBox(3);
        assertEquals(1, Game.num(p, "selectedPicture"));
        back();
        assertEquals(1, Game.num(p, "selectedPicture"));
        open(536);
        assertEquals(10, Game.num(p, "selectedPicture"));
        Game.press(52);
        assertEquals(10, Game.num(p, "selectedPicture"));
        for (int i = 0; i < 12; i++) {
            Game.press(54);
        }
        assertEquals(21, Game.num(p, "selectedPicture"));
        assertEquals(Game.call("getText", 162), ((Vector) Game.get("textLines")).firstElement());
        back();
    }

    // From the room, taps the page's hot spot and waits for the page.
    private static void open(int page) throws Exception {
        int spot = 0;
        while (PAGES[spot] != page) {
            spot++;
        }
        tapSpot(spot);
        assertTrue("page " + page, Game.waitState(page, 3000));
    }

    private static void tapSpot(int spot) throws Exception {
        Game.tap(scale(SPOTS[spot][0]), scale(SPOTS[spot][1]));
    }

    // Taps the middle of a hit box of the last frame.
    private static void tapBox(int box) throws Exception {
        int[] left = (int[]) Game.get("hitLeft");
        int[] right = (int[]) Game.get("hitRight");
        int[] top = (int[]) Game.get("hitTop");
        int[] bottom = (int[]) Game.get("hitBottom");
        Game.tap((left[box] + right[box]) / 2, (top[box] + bottom[box]) / 2);
    }

    // From the map, opens the notebook, the pause menu's second entry.
    private static void fromPauseMenu() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(103, 3000));
        while ((Integer) Game.get("selectedIndex") != 1) {
            Game.press((Integer) Game.get("selectedIndex") > 1 ? Game.KEY_2 : Game.KEY_8);
        }
        Game.press(Game.KEY_5);
        assertTrue(Game.waitState(533, 3000));
    }

    // Waits for the map, loaded and idle: its right soft key is the pause menu's (8).
    private static void waitMap() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((Game.state() != 501 || (Integer) Game.get("rightSoftKey") != 8) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Game.waitSub(1001, 10));
    }

    private static void back() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitState(533, 3000));
    }

    private static int scale(int v) throws Exception {
        return (Integer) Game.stat("ImageLoader", "scale", v);
    }

    // Whether the page is drawn differently once the field or array element holds the value.
    private static boolean redraws(Object owner, Object at, Object value) throws Exception {
        String before = shot();
        assertEquals(before, shot());
        if (at instanceof String) {
            Game.set(owner, (String) at, value);
        } else {
            Array.set(owner, (Integer) at, value);
        }
        return !before.equals(shot());
    }

    // One frame of the screen as the list of image parts it draws (sprite frames, font glyphs).
    private static String shot() throws Exception {
        final StringBuilder parts = new StringBuilder();
        Game.call("renderScreen", new Graphics() {
            public void drawRegion(Image image, int x0, int y0, int w, int h, int t, int x, int y, int anchor) {
                parts.append(image.hashCode()).append(' ').append(x0).append(' ').append(y0).append(' ').append(w)
                        .append(' ').append(x).append(' ').append(y).append(';');
            }
        });
        return parts.toString();
    }
}
