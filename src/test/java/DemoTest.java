/*
 * Runs a demo build from its own descriptor through the main menu, the promotion and link entries,
 * exit and the timed end of play. The four tests share one booted game and run in name order, each
 * starting from the main menu (state 100) that the previous one returned to.
 */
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
    /**
     * Text of the last platform message, filled by the listener that d_ registers.
     */
    private static String request;

    @Test
    public void a_demoMainMenuHidesContinueOfASavedGameAndListsPromoAndLink() throws Exception {
        Game.boot("--propertiesjad", "src/test/jad/demo.jad");
        Game.toMainMenu();
        Game.choose(140);
        Game.waitIntro();
        assertTrue(Game.pageIntro());
        assertEquals(Boolean.TRUE, Game.get("endingShown"));
        Game.press(Game.RIGHT_SOFT);
        at(103);
        Game.choose(150);
        // Left soft answers the question in state 150 and reaches the main menu with a player set
        // up, while the demo menu still lacks entry 143.
        Game.press(Game.LEFT_SOFT);
        at(100);
        assertTrue(Game.get("player") != null);
        assertEquals(-1, Game.indexOf(143));
        assertEquals(681, Game.get("linkTextId"));
        String[] labels = (String[]) Game.get("labels");
        assertEquals(labels[Game.indexOf(81)], labels[Game.indexOf(70)]);
    }

    @Test
    public void b_linkAndPromoEntriesAskFirstAndNoReturns() throws Exception {
        String label = ((String[]) Game.get("labels"))[Game.indexOf(70)];
        Game.choose(70);
        at(70);
        assertEquals(label, Game.get("title"));
        // KEY_5 does not answer here; only the soft keys leave state 70.
        Game.press(Game.KEY_5);
        assertEquals(70, Game.state());
        Game.press(Game.RIGHT_SOFT);
        at(100);
        Game.choose(81);
        at(81);
        assertEquals(16, Game.get("leftSoftKey"));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void c_exitIsConfirmedTowardsTheNagScreen() throws Exception {
        Game.choose(90);
        at(90);
        assertEquals(80, Game.get("confirmTarget"));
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
        // Five seconds short of ten minutes the game stays at the menu; half a second past them it
        // moves to the nag screen, state 80.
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
        // Left soft in the outro ends play by sending a message whose text ends with the link,
        // polled for up to 2.5 seconds.
        Game.press(Game.LEFT_SOFT);
        for (int i = 0; i < 50 && request == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(request, request.endsWith("http://example.com/game"));
        assertEquals(Boolean.TRUE, Game.get("exitRequested"));
    }

    private static void at(int state) throws Exception {
        // Waits up to five seconds for the state, then 100 ms for its screen.
        assertTrue("state " + state + ", not " + Game.state(), Game.waitState(state, 5000));
        Thread.sleep(100);
    }
}
