/*
 * Checks that scores, the sound setting, the selected file and a saved game are read back after a
 * restart. The fields are overwritten with start-up values before Play.restart, so the asserts can
 * only pass if the values come from stored records. The test then continues the saved game from
 * the title menu.
 */
package Norlevan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordsTest {

    @Test
    public void scoresSoundFileAndSavedGameSurviveARestart() throws Exception {
        Play.toTitle(1, true);
        NorlevanPets.playerNames[0] = "ZED";
        NorlevanPets.playerScores[0] = "9999";
        NorlevanPets.savedLevel = 7;
        NorlevanPets.savedLives = 3;
        NorlevanPets.pendingScore = 1234;
        NorlevanPets.saveGame();
        // Menu item 25 followed by two FIRE presses must stop the run, as the wait for running to
        // turn false shows.
        Play.toMenuItem(25);
        Play.press(Play.FIRE, Play.FIRE);
        Play.until(() -> !NorlevanPets.running);

        // what a fresh start has, before the records are read
        NorlevanPets.playerNames[0] = "PET";
        NorlevanPets.playerScores[0] = "6000";
        NorlevanPets.savedLevel = 0;
        NorlevanPets.pendingScore = 0;
        NorlevanPets.selectedFile = 0;
        NorlevanPets.soundOn = false;
        Play.restart();
        assertEquals("ZED", NorlevanPets.playerNames[0]);
        assertEquals("9999", NorlevanPets.playerScores[0]);
        assertEquals(3, NorlevanPets.savedLives);
        assertEquals(1234, NorlevanPets.pendingScore);
        // Sound and the selected file were never set directly in this test, so the expected true
        // and 1 match the arguments given to Play.toTitle.
        assertTrue(NorlevanPets.soundOn);
        assertEquals(1, NorlevanPets.selectedFile);
        assertEquals(1, PetMenuScreen.mode);
        Play.until(() -> LoadScreen.screen == 1);
        assertEquals("Enable sound?", LoadScreen.messages[1]);

        // continue takes up the saved game
        Play.press(Play.SOFT_RIGHT);
        Play.until(() -> GameScreen.currentMode == 1);
        Play.toMenuItem(27);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 2 && NorlevanPets.instance.level != null);
        assertEquals(7, NorlevanPets.currentLevel);
        assertEquals(3, NorlevanPets.lives);
        assertEquals(1234, NorlevanPets.instance.totalScore);
        // Waits for the level to finish loading, so the test does not end while loading is still
        // in progress.
        Play.until(() -> NorlevanPets.instance.level.isLoaded());
    }
}
