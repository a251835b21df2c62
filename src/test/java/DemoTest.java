import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * A demo distribution with promotion, link and outro (src/test/jad/demo.jad): the entries these
 * add, and the ten-minute limit that starts with the first map entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    private static String request;

    @Test
    public void a_demoMainMenuHidesContinueOfASavedGameAndListsPromoAndLink() throws Exception {
        Game.boot("--propertiesjad", "src/test/jad/demo.jad");
        Game.toMainMenu();
        choose(140);
        intro();
        while (Game.state() == 516) {
            Game.press(Game.KEY_5);
        }
        assertTrue(Game.waitState(501, 10000) && Game.waitSub(1001, 10000));
        assertEquals(Boolean.TRUE, Game.get("endingShown"));
        Game.press(Game.RIGHT_SOFT);
        at(103);
        choose(150);
        Game.press(Game.LEFT_SOFT);
        at(100);
        assertTrue(Game.get("player") != null);
        assertEquals(-1, indexOf(143));
        assertEquals(681, Game.get("linkTextId"));
        String[] labels = (String[]) Game.get("labels");
        assertEquals(labels[indexOf(81)], labels[indexOf(70)]);
    }

    @Test
    public void b_linkAndPromoEntriesAskFirstAndNoReturns() throws Exception {
        String label = ((String[]) Game.get("labels"))[indexOf(70)];
        choose(70);
        at(70);
        assertEquals(label, Game.get("title"));
        Game.press(Game.KEY_5);
        assertEquals(70, Game.state());
        Game.press(Game.RIGHT_SOFT);
        at(100);
        choose(81);
        at(81);
        assertEquals(16, Game.get("leftSoftKey"));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void c_exitIsConfirmedTowardsTheNagScreen() throws Exception {
        choose(90);
        at(90);
        assertEquals(80, Game.get("animPhase"));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void d_tenMinutesAfterTheFirstMapEntryPlayEndsThroughNagAndOutro() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request = text;
            }
        });
        Game.set("startTime", Long.valueOf(System.currentTimeMillis() - 595000));
        Thread.sleep(500);
        assertEquals(100, Game.state());
        Game.set("startTime", Long.valueOf(System.currentTimeMillis() - 600500));
        at(80);
        assertEquals(16, Game.get("leftSoftKey"));
        assertEquals(2, Game.get("rightSoftKey"));
        Game.press(Game.KEY_5);
        at(91);
        assertEquals(15, Game.get("leftSoftKey"));
        Game.press(Game.LEFT_SOFT);
        for (int i = 0; i < 50 && request == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(request, request.endsWith("http://example.com/game"));
        assertEquals(Boolean.TRUE, Game.get("exitRequested"));
    }

    // Waits until the new-game intro has loaded and shows its Continue key.
    private static void intro() throws Exception {
        for (int i = 0; i < 200 && !(Game.state() == 516 && Game.get("leftSoftKey").equals(17)); i++) {
            Thread.sleep(50);
        }
        assertEquals(17, Game.get("leftSoftKey"));
    }

    private static void at(int state) throws Exception {
        assertTrue("state " + state + ", not " + Game.state(), Game.waitState(state, 5000));
        Thread.sleep(100);
    }

    private static void choose(int target) throws Exception {
        for (int n = 0; n < 16 && selected() != target; n++) {
            Game.press(Game.KEY_8);
        }
        assertEquals(target, selected());
        Game.press(Game.KEY_5);
    }

    private static int selected() throws Exception {
        int index = ((Integer) Game.get("selectedIndex")).intValue();
        return index < 0 ? -1 : ((int[]) Game.get("colY"))[index];
    }

    private static int indexOf(int target) throws Exception {
        int[] data = (int[]) Game.get("colY");
        for (int i = 0; i < ((Integer) Game.get("itemCount")).intValue(); i++) {
            if (data[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
