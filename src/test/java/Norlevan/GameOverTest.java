/*
 * Plays games to their end in name order. Hits spend the lives, and the tally ranks 650 among the
 * six seeded scores and opens name entry on that row. Multi-tap then types the name. A second game
 * ranks 750 above it, which pushes the first name down a row.
 */
package Norlevan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Hits that cost the lives, the game-over tally, the ranked score and its name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    @BeforeClass
    public static void toTitle() {
        Play.toTitle(1, false);
        // Seeds six descending scores. This makes 650 land at row 3, and 750 later at row 2.
        String[] scores = {"900", "800", "700", "600", "500", "400"};
        System.arraycopy(scores, 0, NorlevanPets.playerScores, 0, 6);
    }

    @Test
    public void a_aHitKnocksThePetOffAndCostsALifeThenTheLevelRestarts() {
        LevelScreen level = Play.newGame();
        NorlevanPets.instance.totalScore = 650;
        Play.getHit(level);
        assertEquals(1, NorlevanPets.lives);
        // After the hit the level has restarted: its frame is low, nothing is held and one actor
        // is active.
        assertTrue(level.frame < 20 && !level.holding);
        assertEquals(1, level.actors.activeCount);
    }

    @Test
    public void b_withNoLifeLeftTheTallyRanksTheScoreAndOpensItsNameEntry() {
        LevelScreen level = NorlevanPets.instance.level;
        Play.until(() -> level.effectActive);
        // Each hit waits until the restarted level's effect is active. The two hits take lives
        // from 1 to below zero.
        Play.getHit(level);
        Play.until(() -> level.effectActive);
        Play.getHit(level);
        Play.until(() -> GameScreen.currentMode == 3);
        assertTrue(NorlevanPets.lives < 0);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 1);
        assertEquals(6, PetMenuScreen.screenState);
        assertTrue(NorlevanPets.nameEntry);
        assertEquals(3, NorlevanPets.nameRow);
        assertArrayEquals(new String[] {"900", "800", "700", "650", "600", "500"}, NorlevanPets.playerScores);
        // The test also expects savedLevel to be back at 0 once the game has ended.
        assertEquals(0, NorlevanPets.savedLevel);
    }

    @Test
    public void c_multiTapTypesTheNameAndConfirmSavesIt() {
        Play.press('2', '2');
        // A 60-frame pause after a letter lets the next press start a new letter. '2' twice, then
        // '3' four times, then '5' are expected to spell BDJ.
        Play.frames(60);
        Play.press('3', '3', '3', '3', '5');
        Play.frames(60);
        Play.press(Play.FIRE);
        assertEquals("BDJ", NorlevanPets.playerNames[3]);
        assertTrue(!NorlevanPets.nameEntry);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, PetMenuScreen.screenState);
    }

    @Test
    public void d_aSecondRankedScoreTypesItsOwnNameFromTheFirstLetter() {
        LevelScreen level = Play.newGame();
        // With lives at 0, one hit ends the game. 750 outranks 700, so it takes row 2, and the
        // earlier BDJ moves from row 3 to row 4.
        NorlevanPets.setLives(0);
        NorlevanPets.instance.totalScore = 750;
        Play.getHit(level);
        Play.until(() -> GameScreen.currentMode == 3);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 1 && NorlevanPets.nameEntry);
        assertEquals(2, NorlevanPets.nameRow);
        Play.press('4');
        Play.frames(60);
        Play.press('6');
        Play.frames(60);
        Play.press('8');
        Play.frames(60);
        Play.press(Play.FIRE);
        assertEquals("GMT", NorlevanPets.playerNames[2]);
        assertEquals("BDJ", NorlevanPets.playerNames[4]);
    }
}
