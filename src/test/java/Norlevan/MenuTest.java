/*
 * Exercises the main menu in one running game. The tests run in name order, so each starts where
 * the last left off. They cover the title opening the menu and its wrapping cursor, the paged
 * lists, the high scores, the options' file and sound switches, and the sound item that the
 * one-file menu shows. The exit comes last and stops the game. clip reads the clip inside
 * MicroEmulator's player by reflection, so the test can check that music is actually running.
 */
package Norlevan;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu's jobs, one after another in one running game; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void toTitle() {
        Play.toTitle(1, false);
    }

    @Test
    public void a_titleOpensTheMenuWhichScrollsOneItemAKeyAndWraps() {
        // The title has screenState 0, and '5' opens the menu at item 0. DOWN then UP returns to
        // 0, and one more UP wraps to the last item. Each step waits for scrollSpeed 0 before
        // cursorIndex is read.
        assertEquals(0, PetMenuScreen.screenState);
        Play.press('5');
        Play.until(() -> PetMenuScreen.screenState == 1);
        assertEquals(0, PetMenuScreen.mode);
        assertEquals(0, PetMenuScreen.cursorIndex);
        Play.press(Play.DOWN);
        Play.until(() -> PetMenuScreen.scrollSpeed == 0);
        assertEquals(1, PetMenuScreen.cursorIndex);
        Play.press(Play.UP);
        Play.until(() -> PetMenuScreen.scrollSpeed == 0);
        Play.press(Play.UP);
        Play.until(() -> PetMenuScreen.scrollSpeed == 0);
        assertEquals(PetMenuScreen.menuItems[0].length - 1, PetMenuScreen.cursorIndex);
    }

    @Test
    public void b_pagedListsTurnTheirPagesAndGoBack() {
        Play.toMenuItem(31);
        Play.press(Play.FIRE);
        Play.until(() -> PetMenuScreen.screenState == 5);
        // Two DOWNs leave listOffset at 1 and one UP returns it to 0. List 10 below turns a page
        // on a single DOWN.
        Play.press(Play.DOWN, Play.DOWN);
        assertEquals(1, PetMenuScreen.listOffset);
        Play.press(Play.UP);
        assertEquals(0, PetMenuScreen.listOffset);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
        Play.toMenuItem(15);
        Play.press(Play.FIRE);
        assertEquals(7, PetMenuScreen.screenState);
        Play.press(Play.SOFT_RIGHT);
        Play.toMenuItem(10);
        Play.press(Play.FIRE);
        assertEquals(8, PetMenuScreen.screenState);
        Play.press(Play.DOWN);
        assertEquals(1, PetMenuScreen.listOffset);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
    }

    @Test
    public void c_highScoresShowTheTableAndGoBack() {
        Play.toMenuItem(13);
        Play.press(Play.FIRE);
        assertEquals(6, PetMenuScreen.screenState);
        // The table is expected to show 6000 as the top stored score.
        assertEquals("6000", NorlevanPets.playerScores[0]);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
    }

    @Test
    public void d_optionsSwitchTheTextFileAndTheSound() {
        Play.toMenuItem(11);
        Play.press(Play.FIRE);
        assertEquals(2, PetMenuScreen.screenState);
        Play.press(Play.FIRE);
        assertEquals(3, PetMenuScreen.screenState);
        // In state 3, DOWN then FIRE picks file 0 and returns to state 2 with that file's texts,
        // so messages[31] reads "Aide".
        Play.press(Play.DOWN, Play.FIRE);
        Play.until(() -> PetMenuScreen.screenState == 2);
        assertEquals(0, NorlevanPets.selectedFile);
        assertEquals("Aide", LoadScreen.messages[31]);

        // The setup chose sound off, so this FIRE turns sound on and the item shows 23. The test
        // waits until the clip is actually running. The next FIRE turns sound off, shows 24 and
        // releases the player.
        Play.press(Play.DOWN, Play.FIRE);
        assertTrue(NorlevanPets.soundOn);
        assertEquals(23, PetMenuScreen.optionItems[1]);
        Play.until(() -> NorlevanPets.player != null && clip(NorlevanPets.player).isRunning());
        Play.press(Play.FIRE);
        assertEquals(24, PetMenuScreen.optionItems[1]);
        Play.until(() -> NorlevanPets.player == null);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
    }

    /** The Java Sound clip under MicroEmulator's player. */
    private static Clip clip(Player player) {
        // Reads the private "clip" field. A missing field fails the test as an AssertionError, not
        // as a checked exception.
        try {
            Field clip = player.getClass().getDeclaredField("clip");
            clip.setAccessible(true);
            return (Clip) clip.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void e_withASingleTextFileTheSoundToggleStandsInTheMenu() {
        // With itemCount 1, the rebuilt menu lists sound item 24 directly. FIRE turns sound on and
        // shows 23, and a second FIRE turns it off. The two-file menu is rebuilt afterwards.
        LoadScreen.itemCount = 1;
        new PetMenuScreen();
        Play.toMenuItem(24);
        Play.press(Play.FIRE);
        assertTrue(NorlevanPets.soundOn);
        assertEquals(23, PetMenuScreen.menuItems[0][PetMenuScreen.cursorIndex]);
        Play.until(() -> NorlevanPets.player != null);
        Play.press(Play.FIRE);
        assertTrue(!NorlevanPets.soundOn);
        LoadScreen.itemCount = 2;
        new PetMenuScreen();
    }

    @Test
    public void f_exitAsksThenEndsTheGame() {
        // Exit opens the confirm state 9, and SOFT_RIGHT cancels back to state 1 with exit still
        // under the cursor. So FIRE, FIRE asks again and confirms, which must stop the game and
        // leave the player null.
        Play.toMenuItem(25);
        Play.press(Play.FIRE);
        assertEquals(9, PetMenuScreen.screenState);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
        Play.press(Play.FIRE, Play.FIRE);
        Play.until(() -> !NorlevanPets.running);
        assertNull(NorlevanPets.player);
    }
}
