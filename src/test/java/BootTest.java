import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLanguageAndSoundPromptToMainMenu() throws Exception {
        Game.boot();
        assertTrue("language menu", Game.waitState(20, 20000));
        Game.press(Game.KEY_5);
        assertTrue("sound prompt", Game.waitState(10, 3000));
        Game.press(Game.LEFT_SOFT);
        assertTrue("main menu", Game.waitState(100, 3000));
        assertEquals(5, Game.get("itemCount"));
    }
}
