/*
 * Follows one new game in name order, starting from menu item 12. It covers the cutscene and FIRE
 * skipping it, the loading picture, and the pet's walk limits. It then shoots level 0's piece
 * until the level is complete, checks the tally's count-up and life award, and ends with the save
 * and the load of level 1. Each test picks up the game state that the previous one left.
 */
package Norlevan;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A new game: the cutscene, the loading picture and level 0 played to its tally. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void toTitle() {
        Play.toTitle(1, true);
    }

    @Test
    public void a_newGameStartsLevelZeroWithTheCutscene() {
        Play.toMenuItem(12);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.inGame);
        assertEquals(0, NorlevanPets.currentLevel);
        // groundImage and the player are expected once the cutscene has scrolled past 20 ticks.
        // Skipping it must null groundImage.
        Play.until(() -> GameScreen.scrollTicks > 20);
        assertNotNull(GameScreen.groundImage);
        assertNotNull(NorlevanPets.player);
    }

    @Test
    public void b_fireSkipsTheCutscene() {
        Play.press(Play.FIRE);
        Play.until(() -> !GameScreen.inGame);
        assertNull(GameScreen.groundImage);
    }

    @Test
    public void c_theLoadingPictureShowsUntilTheLevelIsLoaded() {
        // petFrameA is non-null while the loading picture shows. It must be nulled only once the
        // level reports loaded. The level's message then reads messages[5] followed by " 1".
        Play.until(() -> GameScreen.petFrameA != null);
        assertTrue(!NorlevanPets.instance.level.isLoaded());
        Play.until(() -> NorlevanPets.instance.level.isLoaded() && GameScreen.petFrameA == null);
        Play.until(() -> (LoadScreen.messages[5] + " 1").equals(NorlevanPets.instance.level.message));
    }

    @Test
    public void d_thePetWalksWithinItsLimitsOnceTheIntroIsOver() {
        LevelScreen level = NorlevanPets.instance.level;
        Play.until(() -> level.effectActive);
        int start = level.physics.posX;
        // Ten frames of LEFT must move the pet. After 120 more it is expected to be at its limit,
        // so five further frames leave posX unchanged. That limit must lie above 0.
        Play.hold(Play.LEFT, 10);
        assertTrue(level.physics.posX < start);
        Play.hold(Play.LEFT, 120);
        int left = level.physics.posX;
        Play.hold(Play.LEFT, 5);
        assertEquals(left, level.physics.posX);
        assertTrue(left > 0);
    }

    @Test
    public void e_shootingTheObstacleClearsTheLevelForTheTally() {
        LevelScreen level = NorlevanPets.instance.level;
        Obstacle target = (Obstacle) level.actors.get(0);
        for (int i = 0; i < 2000 && !level.levelComplete; i++) {
            // aim is the piece's centre minus the pet's centre along x. When the piece's bottom is
            // past y 200 and it is within 50 pixels, the pet steps away. Otherwise the pet walks
            // until it is within 4 pixels and fires. For example, aim 30 with a low piece gives
            // LEFT.
            int aim = target.posX + target.scaledWidth / 2 - (level.physics.posX + level.physics.hitWidth / 2);
            if (target.posY + target.scaledHeight > 200 && Math.abs(aim) < 50) {
                Play.hold(aim > 0 ? Play.LEFT : Play.RIGHT, 1);
            } else if (aim > 4) {
                Play.hold(Play.RIGHT, 1);
            } else if (aim < -4) {
                Play.hold(Play.LEFT, 1);
            } else {
                Play.press(Play.FIRE);
            }
        }
        Play.until(() -> GameScreen.currentMode == 3);
        // The burst piece's 8 points make the whole levelScore, and nextLevel is 1.
        assertEquals(8, NorlevanPets.instance.levelScore);
        assertEquals(1, NorlevanPets.instance.nextLevel);
    }

    @Test
    public void f_theTallyCountsUpGivesALifePastTheThresholdAndAddsToTheTotal() {
        int lives = NorlevanPets.lives;
        int bonus = NorlevanPets.instance.timeBonus;
        // Lowering nextLifeScore to 5 lets the count pass it. One life is added, and the threshold
        // becomes 5 + 2 + 1000 × the new lives. For example, 3 lives before gives 5 + 2 + 4000 =
        // 4007.
        NorlevanPets.nextLifeScore = 5;
        Play.until(() -> GameScreen.statsRow == 1);
        Play.until(() -> GameScreen.statsRow == 3);
        assertEquals(lives + 1, NorlevanPets.lives);
        assertEquals(5 + 2 + 1000 * (lives + 1), NorlevanPets.nextLifeScore);
        // The shown score is the 8 level points plus timeBonus, and FIRE carries the same sum into
        // totalScore.
        assertEquals(8 + bonus, GameScreen.displayedScore);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.currentMode == 2);
        assertEquals(8 + bonus, NorlevanPets.instance.totalScore);
    }

    @Test
    public void g_theGameIsSavedAndTheNextLevelLoadsWithItsPicture() {
        // After the tally, the save holds level 1, the current lives and the total score. Once
        // level 1 has loaded, PetMenuScreen.mode is expected to be 1.
        assertEquals(1, NorlevanPets.savedLevel);
        assertEquals(NorlevanPets.lives, NorlevanPets.savedLives);
        assertEquals(NorlevanPets.instance.totalScore, NorlevanPets.pendingScore);
        Play.until(() -> GameScreen.petFrameA != null);
        assertEquals(1, NorlevanPets.currentLevel);
        Play.until(() -> NorlevanPets.instance.level.isLoaded() && GameScreen.petFrameA == null);
        assertEquals(1, PetMenuScreen.mode);
    }
}
