/*
 * Checks the file list from a fresh start. The red selection frame must sit at or above the list's
 * first title. Then the keys move and confirm the choice, and the chosen file's texts, the sound
 * prompt and the menu follow. frameTop finds the frame by scanning a painted image, and
 * firstTitleY gives where centred text would begin.
 */
package Norlevan;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileChoiceTest {

    @Test
    public void movingTheFrameAndConfirmingLoadsThatFilesTexts() {
        Play.start();
        Play.until(() -> LoadScreen.screen == 2);
        assertTrue(frameTop() <= firstTitleY());
        // DOWN, DOWN, UP leaves file 1 chosen. '8' is expected to change nothing, and '5'
        // confirms.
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

    /** The top row of the list's red selection frame, as the game paints it. */
    private static int frameTop() {
        Image shot = Image.createImage(352, 352);
        NorlevanPets.instance.screenManager.paint(shot.getGraphics());
        int[] row = new int[352];
        for (int y = 0; y < 352; y++) {
            shot.getRGB(row, 0, 352, 0, y, 352, 1);
            for (int pixel : row) {
                if ((pixel & 0xFFFFFF) == 0xCF3E27) {
                    return y;
                }
            }
        }
        return -1;
    }

    private static int firstTitleY() {
        // itemCount titles with a blank line between each take 2 × itemCount − 1 lines, and
        // halving what is left of 352 centres them. For example, 2 items at 20-pixel lines give
        // (352 − 60) / 2 = 146.
        return (352 - (2 * LoadScreen.itemCount - 1) * NorlevanPets.lineHeight) >> 1;
    }
}
