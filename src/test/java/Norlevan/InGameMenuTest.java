/*
 * Opens the in-game menu over level 0 of a game started with sound on, and works through its items
 * in name order. Each test starts from the submenu state the last one left. toItem moves the
 * cursor down to an item code, waiting for each scroll to stop. d rebuilds PetMenuScreen with
 * itemCount 1 and then restores 2, so e and f see the two-file menu.
 */
package Norlevan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The menu that the right soft key opens over a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    private static LevelScreen level;

    @BeforeClass
    public static void play() {
        Play.toTitle(1, true);
        level = Play.newGame();
    }

    /**
     * Loops with no limit, so code must be an item of the open submenu.
     */
    private static void toItem(int code) {
        while (PetMenuScreen.subItems[PetMenuScreen.subCursorIndex] != code) {
            Play.press(Play.DOWN);
            Play.until(() -> PetMenuScreen.scrollSpeed == 0);
        }
    }

    @Test
    public void a_itHoldsTheLevelUntilContinue() {
        Play.press(Play.SOFT_RIGHT);
        assertTrue(NorlevanPets.subMenuShown);
        assertEquals(0, PetMenuScreen.subState);
        assertEquals(27, PetMenuScreen.subItems[PetMenuScreen.subCursorIndex]);
        // The level's frame counter must stay still while the menu is open. FIRE on the first item
        // closes the menu, and the frame counter must then advance again.
        int frame = level.frame;
        Play.frames(10);
        assertEquals(frame, level.frame);
        Play.press(Play.FIRE);
        assertTrue(!NorlevanPets.subMenuShown);
        Play.until(() -> level.frame > frame);
    }

    @Test
    public void b_aboutPagesItsListAndGoesBack() {
        Play.press(Play.SOFT_RIGHT);
        toItem(15);
        Play.press(Play.FIRE);
        assertEquals(1, PetMenuScreen.subState);
        Play.press(Play.DOWN);
        assertEquals(1, PetMenuScreen.listOffset);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, PetMenuScreen.subState);
    }

    @Test
    public void c_optionsSwitchTheTextFileAndTheSound() {
        toItem(11);
        Play.press(Play.FIRE);
        assertEquals(2, PetMenuScreen.subState);
        // FIRE opens state 5. UP then FIRE selects file 0, whose messages[37] reads "Menu
        // principal".
        Play.press(Play.FIRE);
        assertEquals(5, PetMenuScreen.subState);
        Play.press(Play.UP, Play.FIRE);
        Play.until(() -> PetMenuScreen.subState == 2);
        assertEquals(0, NorlevanPets.selectedFile);
        assertEquals("Menu principal", LoadScreen.messages[37]);
        // Switching sound off leaves the player null. The next FIRE turns sound on again, and
        // SOFT_RIGHT returns to state 0.
        Play.press(Play.DOWN, Play.FIRE);
        assertTrue(!NorlevanPets.soundOn);
        assertNull(NorlevanPets.player);
        Play.press(Play.FIRE);
        assertTrue(NorlevanPets.soundOn);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, PetMenuScreen.subState);
    }

    @Test
    public void d_withASingleTextFileTheSoundToggleStandsInTheSubMenu() {
        // With one text file, item 23 toggles sound where it stands and then shows 24. The test
        // puts itemCount back to 2 and rebuilds the menu for the tests that follow.
        LoadScreen.itemCount = 1;
        new PetMenuScreen();
        toItem(23);
        Play.press(Play.FIRE);
        assertTrue(!NorlevanPets.soundOn);
        assertEquals(24, PetMenuScreen.subItems[PetMenuScreen.subCursorIndex]);
        Play.press(Play.FIRE);
        assertTrue(NorlevanPets.soundOn);
        LoadScreen.itemCount = 2;
        new PetMenuScreen();
    }

    @Test
    public void e_backToTheMainMenuDropsTheLevel() {
        toItem(37);
        Play.press(Play.FIRE);
        assertEquals(3, PetMenuScreen.subState);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 1);
        assertTrue(!NorlevanPets.subMenuShown);
        assertEquals(1, PetMenuScreen.screenState);
        // Going back to the main menu is expected to null the dropped level's physics.
        assertNull(level.physics);
    }

    @Test
    public void f_exitEndsTheGame() {
        // e dropped the level, so a new game is started before the menu opens again.
        Play.newGame();
        Play.press(Play.SOFT_RIGHT);
        toItem(25);
        Play.press(Play.FIRE);
        assertEquals(4, PetMenuScreen.subState);
        Play.press(Play.FIRE);
        Play.until(() -> !NorlevanPets.running);
    }
}
