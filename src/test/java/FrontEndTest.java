/*
 * Walks the front end of the full build on one booted game, with tests run in name order so that
 * each starts where the previous one ended. a_ picks a language, b_ answers the sound prompt, and
 * the later tests start from the main menu (state 100). Settings are checked twice: in the live
 * fields, and after loadGame rereads the stored ones, which shows what was saved. Help is walked
 * recursively, and the last test exits the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end of the full version (the shipped descriptor): language, sound prompt, menu
 * music, options, help, About and exit, played with keys and taps on one booted game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    private static final int KEY_6 = 54;

    @Test
    public void a_languageMenuShowsEachLanguageByItsOwnNamePreviewsAndStoresTheChoice() throws Exception {
        Game.boot("--propertiesjad", "src/main/jad/game.jad");
        at(20);
        assertEquals(2, Game.get("itemCount"));
        String[] labels = (String[]) Game.get("labels");
        assertEquals("English", labels[0]);
        assertEquals("Deutsch", labels[1]);
        // No language is stored yet, so the Config class reports -1.
        assertEquals(-1, Game.stat("Config", "readLanguage"));
        // Moving the cursor previews the soft key text in the highlighted language before any
        // choice is made.
        Game.press(Game.KEY_8);
        assertEquals("Wählen", Game.get("leftSoftKeyText"));
        Game.press(Game.KEY_2);
        assertEquals("Select", Game.get("leftSoftKeyText"));
        Game.press(Game.KEY_8);
        Game.press(Game.KEY_5);
        at(10);
        assertEquals(1, Game.stat("Config", "readLanguage"));
        assertEquals("Deutsch", text(9));
        assertEquals("Ja", Game.get("leftSoftKeyText"));
    }

    @Test
    public void b_soundPromptIsAnsweredBySoftKeysOnlyAndNoTurnsSoundOff() throws Exception {
        Game.press(Game.KEY_5);
        // KEY_5 leaves the sound prompt open; only the soft keys answer it, with right soft
        // meaning No.
        assertEquals(10, Game.state());
        Game.press(Game.RIGHT_SOFT);
        at(100);
        assertEquals(0, Game.get("soundOn"));
        assertEquals(Boolean.FALSE, Game.stat("SoundPlayer", "enabled"));
    }

    @Test
    public void c_nextStartSkipsTheLanguageMenuAndYesTurnsSoundOn() throws Exception {
        // the last boot splash decides between the language menu and the sound prompt
        Game.call("switchScreen", 3);
        // With a language now stored, the splash leads to the sound prompt (10) instead of the
        // language menu (20).
        at(10);
        assertEquals(1, Game.get("languageSlot"));
        assertEquals("Deutsch", text(9));
        // The tap at (10, 410) answers Yes, as soundOn becomes 1.
        tap(10, 410);
        at(100);
        assertEquals(1, Game.get("soundOn"));
        assertEquals(Boolean.TRUE, Game.stat("SoundPlayer", "enabled"));
    }

    @Test
    public void d_eachMainMenuEntryPlaysTheNextOfFiveTracks() throws Exception {
        int track = Game.num("musicTrack");
        for (int i = 1; i <= 5; i++) {
            Game.choose(101);
            Game.press(Game.RIGHT_SOFT);
            at(100);
            // Each round trip to options advances the track modulo 5: from track 3 the tracks go
            // 4, 0, 1, 2, 3.
            assertEquals((track + i) % 5, Game.get("musicTrack"));
        }
    }

    @Test
    public void e_optionsShowSwitchAndSaveSoundAndVibration() throws Exception {
        Game.choose(101);
        at(101);
        String[] hints = (String[]) Game.get("valueTexts");
        assertEquals(text(58), hints[0]);
        assertEquals(text(58), hints[1]);
        assertEquals(2, Game.get("itemCount"));
        // KEY_5 toggles the selected first entry, sound, from on (text 58) to off (text 57).
        Game.press(Game.KEY_5);
        assertEquals(0, Game.get("soundOn"));
        assertEquals(Boolean.FALSE, Game.stat("SoundPlayer", "enabled"));
        assertEquals(text(57), ((String[]) Game.get("valueTexts"))[0]);
        // After the two taps vibration is off, so the first tap selects the entry and the second
        // toggles it.
        tapItem(1);
        tapItem(1);
        assertEquals(0, Game.get("vibrationOn"));
        assertEquals(text(57), ((String[]) Game.get("valueTexts"))[1]);
        // Left soft also toggles the selected entry, turning vibration back on.
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, Game.get("vibrationOn"));
        // the stored settings come back over changed ones
        Game.set("soundOn", Integer.valueOf(1));
        Game.set("vibrationOn", Integer.valueOf(0));
        // loadGame puts the stored 0 and 1 back over the changed fields, so each toggle was saved
        // when it was made.
        Game.call("loadGame");
        assertEquals(0, Game.get("soundOn"));
        assertEquals(1, Game.get("vibrationOn"));
        Game.press(Game.KEY_2);
        Game.press(Game.KEY_5);
        assertEquals(1, Game.get("soundOn"));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void f_everyHelpPageOpensWithHeadingAndBodyAndBackGoesUpOneLevel() throws Exception {
        Game.choose(104);
        at(104);
        // The 35 pages count each help page and each submenu under entry 104.
        assertEquals(35, walk(104));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void g_aboutShowsNameAndVersionFromThePropertiesThenTexts4To6() throws Exception {
        Game.choose(30);
        at(30);
        assertEquals(text(49), Game.get("title"));
        Vector lines = (Vector) Game.get("textLines");
        assertEquals("City Game", lines.elementAt(0));
        assertEquals("1.0.0", lines.elementAt(1));
        assertTrue(lines.contains(text(6)));
        Game.press(Game.RIGHT_SOFT);
        at(100);
    }

    @Test
    public void h_optionsAndHelpFromBothPauseMenusReturnThereAndDeleteRemovesContinue() throws Exception {
        Game.choose(140);
        Game.waitIntro();
        Game.press(Game.RIGHT_SOFT);
        // Right soft during the intro opens its pause menu (102), and right soft there resumes the
        // intro (516). After paging through the intro, right soft opens the second pause menu
        // (103).
        at(102);
        Game.choose(101);
        at(101);
        Game.press(Game.RIGHT_SOFT);
        at(102);
        Game.press(Game.RIGHT_SOFT);
        at(516);
        assertTrue(Game.pageIntro());
        Game.press(Game.RIGHT_SOFT);
        at(103);
        Game.choose(104);
        Game.press(Game.RIGHT_SOFT);
        at(103);
        Game.choose(101);
        assertEquals(3, Game.get("itemCount"));
        Game.press(Game.RIGHT_SOFT);
        at(103);
        Game.choose(150);
        Game.press(Game.LEFT_SOFT);
        at(100);
        // Entry 143 appears once a game exists; deleting the game through 152 and 153 removes both
        // the delete entry and 143.
        assertTrue(Game.indexOf(143) >= 0);
        Game.choose(101);
        Game.choose(152);
        at(152);
        // KEY_5 does not confirm the deletion; left soft does, and then again in state 153.
        Game.press(Game.KEY_5);
        assertEquals(152, Game.state());
        Game.press(Game.LEFT_SOFT);
        at(153);
        Game.press(Game.LEFT_SOFT);
        at(101);
        assertFalse(Game.indexOf(152) >= 0);
        Game.press(Game.RIGHT_SOFT);
        at(100);
        assertFalse(Game.indexOf(143) >= 0);
        // the deletion is stored
        Game.call("loadGame");
        assertEquals(null, Game.get("player"));
    }

    @Test
    public void z_exitAsksThenShowsTheOutroSavesTheSettingsAndEnds() throws Exception {
        // Right soft on the main menu asks to exit (state 90); KEY_5 leaves the question open, and
        // right soft declines.
        Game.press(Game.RIGHT_SOFT);
        at(90);
        Game.press(Game.KEY_5);
        assertEquals(90, Game.state());
        Game.press(Game.RIGHT_SOFT);
        at(100);
        Game.choose(90);
        Game.set("vibrationOn", Integer.valueOf(0));
        Game.press(Game.LEFT_SOFT);
        at(91);
        // Reloading brings back 0 although memory holds 1, so confirming exit saved the settings
        // before the outro (91) and the end state (99).
        Game.set("vibrationOn", Integer.valueOf(1));
        Game.call("loadGame");
        assertEquals(0, Game.get("vibrationOn"));
        at(99);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Game.get("exitRequested"));
    }

    // Opens every entry below the menu in state, checks its page, goes back; the pages seen.
    private static int walk(int state) throws Exception {
        // Recurses into every entry that opens a menu of its own and counts that entry too: a menu
        // with one page and one submenu of three pages gives 1 + 3 + 1 = 5.
        int pages = 0;
        int count = Game.num("itemCount");
        for (int i = 0; i < count; i++) {
            int target = ((int[]) Game.get("itemData"))[i];
            Game.choose(target);
            at(target);
            assertTrue("heading of " + target, ((String) Game.get("title")).length() > 0);
            if (Game.num("itemCount") > 0) {
                pages += walk(target);
            } else {
                assertFalse("body of " + target, ((Vector) Game.get("textLines")).isEmpty());
            }
            pages++;
            Game.press(Game.RIGHT_SOFT);
            at(state);
        }
        return pages;
    }

    // Waits for the screen state, then for the frame that builds it.
    private static void at(int state) throws Exception {
        assertTrue("state " + state + ", not " + Game.state(), Game.waitState(state, 20000));
        Thread.sleep(100);
    }

    private static void tap(int x, int y) throws Exception {
        Game.tap(x, y);
        Thread.sleep(100);
    }

    // Taps the menu entry i where the list lays it out.
    private static void tapItem(int i) throws Exception {
        // Rows sit rowHeight plus rowGap apart from listTop, and the tap hits the middle of a row
        // at x 176: height 30, gap 4, top 100 and i 1 give y 151.
        int row = Game.num("rowHeight") + Game.num("rowGap");
        int top = Game.num("listTop");
        tap(176, top + row * i + row / 2);
    }

    private static String text(int id) throws Exception {
        return (String) Game.stat("Config", "getText", id);
    }
}
