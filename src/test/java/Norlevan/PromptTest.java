/*
 * Drives the game from start-up through the sound prompt using simulated key presses, and checks
 * that the left soft key turns sound on and reaches the title menu.
 */
package Norlevan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PromptTest {

    @Test
    public void yesTurnsSoundOnAndOpensTheTitle() {
        Play.start();
        Play.until(() -> LoadScreen.screen == 2);
        // FIRE moves on from screen 2, and the prompt then appears on screen 1.
        Play.press(Play.FIRE);
        Play.until(() -> LoadScreen.screen == 1);
        assertEquals("Activer le son ?", LoadScreen.messages[1]);
        Play.press(Play.SOFT_LEFT);
        Play.until(() -> GameScreen.currentMode == 1);
        assertTrue(NorlevanPets.soundOn);
        assertEquals(23, PetMenuScreen.optionItems[1]);
        assertEquals(0, PetMenuScreen.screenState);
    }
}
