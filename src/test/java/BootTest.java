/*
 * Boots the game through its start screens to the main menu and checks it shows five entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLanguageAndSoundPromptToMainMenu() throws Exception {
        Game.toMainMenu();
        assertEquals(5, Game.get("itemCount"));
    }
}
