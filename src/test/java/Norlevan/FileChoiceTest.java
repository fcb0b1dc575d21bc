package Norlevan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileChoiceTest {

    @Test
    public void movingTheFrameAndConfirmingLoadsThatFilesTexts() {
        Play.start();
        Play.until(() -> LoadScreen.screen == 2);
        Play.press(Play.DOWN, Play.DOWN, Play.UP, '8');
        assertEquals(1, NorlevanPets.selectedFile);
        Play.press('5');
        Play.until(() -> LoadScreen.screen == 1);
        assertEquals("Enable sound?", LoadScreen.messages[1]);
        assertEquals("Help", LoadScreen.messages[31]);
        assertEquals("Left/right: walk", LoadScreen.menuOptions[0]);
        Play.press(Play.SOFT_RIGHT);
        Play.until(() -> GameScreen.currentMode == 1);
        assertTrue(!NorlevanPets.soundOn);
        assertEquals(24, PetMenuScreen.optionItems[1]);
    }
}
