/*
 * Checks play rules by driving LevelScreen directly on a level started beside the running menu.
 * Each frame is an update plus a render into an off-screen 352×352 image. This lets the tests set
 * positions and speeds and read results without key timing. play loads a level and runs it until
 * its effect is active, and run advances a given number of frames. The tests cover level data,
 * bounces, stages, bursts, the shot's kick, the time bonus and losses.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that play rests on, on levels loaded beside the running menu. */
public class PlayRulesTest {
    private static Graphics screen;

    @BeforeClass
    public static void toTitle() {
        Play.toTitle(0, false);
        screen = Image.createImage(352, 352).getGraphics();
    }

    /** Loads level n as the game does and runs it until its intro is over. */
    private static LevelScreen play(int n) {
        // startLevel replaces the level. It is updated with no render until it reports loaded, and
        // is then run frame by frame until effectActive.
        NorlevanPets.instance.startLevel(n);
        LevelScreen level = NorlevanPets.instance.level;
        while (!level.isLoaded()) {
            level.update(0);
        }
        while (!level.effectActive) {
            run(level, 1);
        }
        return level;
    }

    private static void run(LevelScreen level, int frames) {
        for (int i = 0; i < frames; i++) {
            level.update(0);
            level.render(screen);
        }
    }

    @Test
    public void everyLevelHasPiecesOfAKindWithABehaviourAndAMap() {
        // For levels 0 to 42, the obstacle data comes from loadLevel(n + 1) and the map from
        // loadData(n + 11). Each obstacle row must have five values, the third between 0 and 5.
        for (int n = 0; n <= 42; n++) {
            SpriteLoader.loadLevel(n + 1);
            assertTrue(SpriteLoader.obstacleData.length > 0);
            for (int[] row : SpriteLoader.obstacleData) {
                assertEquals(5, row.length);
                assertTrue(row[2] >= 0 && row[2] <= 5);
            }
            TileMap map = new TileMap();
            map.load(SpriteLoader.loadData(n + 11));
            assertTrue(map.isReady());
        }
    }

    @Test
    public void piecesBounceOnTheFloorTheWallsAndThePlatforms() {
        LevelScreen level = play(0);
        level.physics.posX = 150; // out of the way
        Obstacle piece = (Obstacle) level.actors.get(0);
        // Dropped at x 30, the piece is tracked for its largest posY over 400 frames. That value
        // must be above 150 and at most 9 × 22 = 198.
        piece.setPosition(30, 100);
        int lowest = 0;
        for (int i = 0; i < 400; i++) {
            run(level, 1);
            lowest = Math.max(lowest, piece.posY);
        }
        // it stands above the platform in row 9, columns 1 to 3
        assertTrue(lowest <= 9 * 22 && lowest > 150);

        piece.setPosition(300, 100);
        // Kicked right from x 300, the piece must turn, meaning velocityX goes below 0, within 600
        // frames. Its right edge must never pass 352.
        piece.velocityX = Obstacle.kickSpeed;
        int rightmost = 0;
        boolean turned = false;
        for (int i = 0; i < 600 && !turned; i++) {
            run(level, 1);
            rightmost = Math.max(rightmost, piece.posX + piece.shape.width);
            turned = piece.velocityX < 0;
        }
        assertTrue(turned);
        assertTrue(rightmost <= 352);

        // on a display wider than the area, the walls stay at the area's edges
        NorlevanPets.offsetX = 24;
        // finally restores offsetX to 0, so a failed assert here cannot shift the walls for the
        // later tests.
        try {
            piece.beginMove(piece.frameIndex);
            piece.setPosition(300, 100);
            piece.velocityX = Obstacle.kickSpeed;
            for (int i = 0; i < 600 && piece.velocityX > 0; i++) {
                run(level, 1);
                assertTrue(piece.posX + piece.shape.width <= 352);
            }
            piece.setPosition(40, 100);
            piece.velocityX = -Obstacle.kickSpeed;
            for (int i = 0; i < 600 && piece.velocityX < 0; i++) {
                run(level, 1);
            }
            // With offsetX 24, the left wall is expected at x 0 of the area, not at 24: posX plus
            // marginX must be exactly 0 once the piece has turned.
            assertEquals(0, piece.posX + piece.marginX);
        } finally {
            NorlevanPets.offsetX = 0;
        }

        // away from the platforms it falls to the ground, 22 pixels above the bottom
        piece.setPosition(264, 100);
        int lowestOnFloor = 0;
        for (int i = 0; i < 600; i++) {
            run(level, 1);
            lowestOnFloor = Math.max(lowestOnFloor, piece.posY + piece.shape.height);
        }
        // At x 264 the piece's bottom must pass 310 and stop no lower than 352 − 22 + marginY,
        // which is the ground's top allowing for the shape's margin.
        assertTrue(lowestOnFloor > 310 && lowestOnFloor <= 352 - 22 + piece.marginY);
    }

    @Test
    public void aHitAdvancesTheStageAndTheLastOneBurstsThePiece() {
        LevelScreen level = play(0);
        Obstacle piece = (Obstacle) level.actors.get(0);
        // Stage 0 is 40 wide. beginMove(1) returns 15 and narrows the piece to 30, as in
        // TileMap.frameSizes. beginMove(3) returns -1 and leaves the stage at 1.
        assertEquals(40, piece.shape.width);
        assertEquals(15, piece.beginMove(1));
        assertEquals(30, piece.shape.width);
        assertEquals(-1, piece.beginMove(3));
        assertEquals(1, piece.frameIndex);

        int before = NorlevanPets.instance.levelScore;
        // explode must add 8 to levelScore at once and show 8 as the popup. After 40 frames no
        // actor is active, the level is complete, and timeBonus reads 1000.
        piece.explode(-10);
        assertTrue(piece.effects.active);
        assertEquals(before + 8, NorlevanPets.instance.levelScore);
        assertEquals(8, level.popupValue);
        run(level, 40);
        assertEquals(0, level.actors.activeCount);
        assertTrue(level.isLevelComplete());
        assertEquals(1000, NorlevanPets.instance.timeBonus);
    }

    @Test
    public void aShotEndsAtThePieceItTouchesAndAdvancesItsStage() {
        LevelScreen level = play(0);
        level.physics.setMode(1); // this level gives no power-up, so the shot stays as it was
        level.physics.posX = 250; // under no platform
        Obstacle piece = (Obstacle) level.actors.get(0);
        // Centres the piece over the pet at y 60, using posX = 250 + hitWidth / 2 − scaledWidth /
        // 2. The loop runs while physics.riding, for at most 200 frames. The shot must stop and
        // advance the piece to stage 1.
        piece.setPosition(250 + level.physics.hitWidth / 2 - piece.scaledWidth / 2, 60);
        level.physics.tryStart();
        for (int i = 0; i < 200 && level.physics.riding; i++) {
            run(level, 1);
        }
        assertTrue(!level.physics.riding);
        assertEquals(1, piece.frameIndex);

        // struck 16 left of its centre: the kick divides by the half width it had when struck
        level = play(0);
        level.physics.posX = 250;
        piece = (Obstacle) level.actors.get(0);
        // The +16 puts the piece's centre 16 to the right of the pet's. With a struck width of 40
        // the expected speed is 16 × kickSpeed / 20. A narrower width read after the hit would
        // give a smaller divisor and a faster kick.
        piece.setPosition(250 + level.physics.hitWidth / 2 - piece.scaledWidth / 2 + 16, 60);
        int struckWidth = piece.scaledWidth;
        level.physics.tryStart();
        for (int i = 0; i < 200 && level.physics.riding; i++) {
            run(level, 1);
        }
        assertEquals(1, piece.frameIndex);
        assertEquals(16 * Obstacle.kickSpeed / (struckWidth >> 1), piece.velocityX);
    }

    @Test
    public void theTimeBonusFollowsItsBands() {
        // This first play(0) only records the level's fastSeconds. The second play(0) must read
        // the same value. Its actors are then cleared so the bands can be tried with no pieces.
        play(0);
        int limit = LevelScreen.fastSeconds;
        LevelScreen level = play(0);
        assertEquals(limit, LevelScreen.fastSeconds); // the level's own limits, not grown by the last one
        level.actors.clear();
        // Each row holds the fast, medium and slow limits, then the expected bonus. Only the first
        // nonzero limit changes from row to row, so each row picks its band: 1000, 500, 200, and 0
        // when every limit is 0.
        int[][] bands = {{100, 100, 100, 1000}, {0, 100, 100, 500}, {0, 0, 100, 200}, {0, 0, 0, 0}};
        for (int[] band : bands) {
            LevelScreen.fastSeconds = band[0];
            LevelScreen.mediumSeconds = band[1];
            LevelScreen.slowSeconds = band[2];
            level.reset();
            level.releaseHold();
            assertEquals(band[3], NorlevanPets.instance.timeBonus);
        }
    }

    @Test
    public void aFallBelowTheGroundCostsALifeAndRestartsOrEndsTheLevel() {
        // With one life, a piece placed at the pet's x and y 200 on level 1 must cost that life.
        // The level then restarts, with frame under 5 and one actor. On the second run, at 0
        // lives, the loss must take lives below zero and leave no actors.
        NorlevanPets.setLives(1);
        LevelScreen level = play(1);
        Obstacle piece = (Obstacle) level.actors.get(0);
        piece.setPosition(level.physics.posX, 200);
        for (int i = 0; i < 400 && NorlevanPets.lives == 1; i++) {
            run(level, 1);
        }
        assertEquals(0, NorlevanPets.lives);
        assertTrue(level.frame < 5);
        assertEquals(1, level.actors.size);

        level = play(1);
        piece = (Obstacle) level.actors.get(0);
        piece.setPosition(level.physics.posX, 200);
        for (int i = 0; i < 400 && NorlevanPets.lives == 0; i++) {
            run(level, 1);
        }
        assertTrue(NorlevanPets.lives < 0);
        assertEquals(0, level.actors.size);
    }
}
