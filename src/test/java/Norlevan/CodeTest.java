/*
 * Drives the level-select code by key presses in one running game. The tests run in name order, so
 * each starts where the last one left off: the setup parks the menu, codes are typed, and the
 * later tests rely on the level and the tally that the earlier ones reached.
 */
package Norlevan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The level-select code in the menu and on the tally, and the last level's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeTest {

    /**
     * Runs once. It picks file 1 with sound off and moves the cursor to item 12, the item
     * Play.newGame also opens.
     */
    @BeforeClass
    public static void toMenu() {
        Play.toTitle(1, false);
        Play.toMenuItem(12);
    }

    @Test
    public void a_aCodeOutsideTheLevelsIsDropped() {
        // The asserts below expect this code, and the unfinished one after it, to leave the game
        // in mode 1, with the first digit slot at -1 and the menu state at 1.
        Play.press('#', '3', '1', '4', '4', '#');
        Play.press('#', '3', '2');
        assertEquals(1, GameScreen.currentMode);
        assertEquals(-1, NorlevanPets.codeDigits[0]);
        assertEquals(1, PetMenuScreen.screenState);
    }

    @Test
    public void b_aCodeStartsThatLevelEvenWithA5InIt() {
        // Until the closing '#' the code is not acted on, so the mode stays 1. After it, level 4
        // loads and inGame stays false.
        Play.press('#', '3', '1', '0', '5');
        assertEquals(1, GameScreen.currentMode);
        Play.press('#');
        Play.until(() -> GameScreen.currentMode == 2 && NorlevanPets.instance.level != null);
        assertEquals(4, NorlevanPets.currentLevel);
        assertTrue(!GameScreen.inGame);
    }

    @Test
    public void c_theLastLevelStartsWithItsCutscene() {
        // Continues on the level that b loaded. Once its effect is active, the right soft key
        // opens the in-game menu and two UPs reach item 37.
        Play.until(() -> NorlevanPets.instance.level.effectActive);
        Play.press(Play.SOFT_RIGHT, Play.UP, Play.UP);
        Play.until(() -> PetMenuScreen.scrollSpeed == 0);
        assertEquals(37, PetMenuScreen.subItems[PetMenuScreen.subCursorIndex]);
        // The two FIREs pick item 37 and confirm it, which returns to mode 1. There, code 3143
        // starts level 42 with 2 lives.
        Play.press(Play.FIRE, Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 1);
        Play.press('#', '3', '1', '4', '3', '#');
        Play.until(() -> GameScreen.inGame);
        assertEquals(42, NorlevanPets.currentLevel);
        assertEquals(2, NorlevanPets.lives);
    }

    @Test
    public void d_theLastLevelsCutsceneEndsTheGameInTheTally() {
        // Waits past the first cutscene tick before FIRE, as Play.newGame does. The tally (mode 3)
        // then shows lives below zero and nextLifeScore at 99999999.
        Play.until(() -> GameScreen.scrollTicks > 1);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 3);
        assertTrue(NorlevanPets.lives < 0);
        assertEquals(99999999, NorlevanPets.nextLifeScore);
    }

    @Test
    public void e_onTheTallyTheCodeLoadsTheChosenLevel() {
        // No leading '#' is typed here, yet the test expects 3107 and '#' to load level 6 with 2
        // lives and code entry closed.
        Play.press('3', '1', '0', '7', '#');
        Play.until(() -> GameScreen.currentMode == 2 && NorlevanPets.currentLevel == 6);
        Play.until(() -> NorlevanPets.instance.level.isLoaded());
        assertEquals(2, NorlevanPets.lives);
        assertTrue(!NorlevanPets.codeEntry);
    }
}
