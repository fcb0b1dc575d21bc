/*
 * A walking pet at the bottom of the play field and the shot it fires upward. load must run after
 * the level's sprite cache, tile map, obstacle list and player exist; then each tick update and
 * paint run, and release drops the references. update moves the pet and advances the shot
 * (updatePhysics), then either runs the fall after a bounce or clamps walking, picks an animation
 * frame and tests the obstacles. The shot clears the first tile it crosses and kicks or breaks
 * obstacles. Both parts share the static jumping, frozen, offsetX, offsetY and lives state in
 * NorlevanPets.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The pet uses posX, posY and velocityY; the shot uses the riding fields and tracks the level's
 * player through anchor.
 */
public final class BounceActor {
    public static final int baseScale = NorlevanPets.scale;
    public int velocityY = 0;
    public int jumpBaseY = 0;
    public int groundHeight;
    public int posX;
    public int posY;
    public int hitWidth;
    public int hitHeight;
    public int spriteWidth;
    public int spriteHeight;
    public int positionPercent;
    private ActorList obstacles;
    private Sprite mainSprite;
    private int groundLimit;
    public int speedX = 0;
    private int tick = 0;
    private int frameDelay = 0;
    private boolean facingRight = false;
    private Sprite effectSprite;
    private int effectWidth;
    private int effectHeight;
    private int effectTimer = -1;
    private int leftX = 0;
    private int rightX = 0;
    private int minX;
    private int maxX;
    private int basePercent;
    private Graphics graphics;
    /**
     * Shot launch speed in 8-bit fixed point; each tick moves the shot by 1.5 times its velocity,
     * so at scale 1 the shot rises 480/256, about 1.9 pixels, per tick.
     */
    private static final int shotSpeed = 320 * NorlevanPets.scale;
    public boolean riding;
    private int ridingX;
    private int ridingY;
    private int ridingYFixed;
    private int ridingVelocity;
    private int ballWidth;
    private int ballHeight;
    private int imageWidth;
    private int flashWidth;
    private int flashHeight;
    private int screenWidth;
    private int screenHeight;
    private Image sheetImage;
    private Sprite currentSprite;
    private Sprite normalSprite;
    private Sprite alternateSprite;
    private ActorList platforms;
    private BounceActor anchor;
    private TileMap tileMap;
    private int frameCounter;
    private int flashTimer = -1;
    private Sprite flashSprite;
    private int lastRow;
    private int mode;
    private int dropTicks;
    private boolean bouncing = false;

    /**
     * The limits are percentages of the 352-pixel width, so leftPercent = 10 gives 35; load turns
     * them into the walking limits, and startPercent is the starting position as a percentage.
     */
    public BounceActor(int leftPercent, int rightPercent, int startPercent) {
        basePercent = startPercent;
        positionPercent = basePercent;
        leftX = leftPercent * 352 / 100;
        rightX = rightPercent * 352 / 100;
    }

    /**
     * Needs load to have run, since mainSprite is used; it also clears the shared jumping flag.
     */
    public final void reset() {
        velocityY = 0;
        positionPercent = basePercent;
        NorlevanPets.jumping = false;
        mainSprite.setFrame(0);
        // Centers the hit box on the percentage: 50 percent with hitWidth 20 gives 176 - 10 = 166.
        posX = 352 * positionPercent / 100 - hitWidth / 2;
        posY = 352 + NorlevanPets.offsetY - (22 + spriteHeight);
    }

    /**
     * Any exception leaves the remaining fields unset and is swallowed, so the order of these
     * steps decides what is ready after a failure.
     */
    public final void load() {
        try {
            mainSprite = SpriteLoader.loadSprite(36);
            effectSprite = NorlevanPets.instance.level.spriteCache.getSprite(55);
            effectWidth = effectSprite.getWidth();
            effectHeight = effectSprite.getHeight();
            spriteWidth = mainSprite.getWidth();
            spriteHeight = mainSprite.getHeight();
            // The hit box is 80/256 of the sprite width and half its height, so a 32-pixel sprite
            // gives 10 by 16.
            hitWidth = spriteWidth * 80 >> 8;
            hitHeight = spriteHeight * 128 >> 8;
            groundLimit = 352;
            // Works out to baseLevel for non-negative values (3 gives 768 >> 8 = 3); drawShot
            // subtracts it from the trail height.
            groundHeight = 2048 * NorlevanPets.instance.level.backdrop.baseLevel / 8 >> 8;
            posX = 352 * positionPercent / 100;
            posY = 352 + NorlevanPets.offsetY - (22 + spriteHeight);
            if (NorlevanPets.instance.level.powerUp)
                setVariant(1);
            else
                setVariant(0);
            obstacles = NorlevanPets.instance.level.actors;
            velocityY = 0;
            // Bounds that update clamps posX to while walking, inset by half the hit width plus 3
            // pixels.
            minX = leftX - (hitWidth >> 1) + 3;
            maxX = rightX - (hitWidth >> 1) - 3;
        } catch (Exception e) {
        }
    }

    public final void release() {
        mainSprite = null;
        effectSprite = null;
        obstacles = null;
        clearSprites();
    }

    /**
     * The shot and its trail are drawn under the pet only while the pet is not in a fall.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (!NorlevanPets.jumping)
            drawShot(graphics);
        mainSprite.setPosition(posX + NorlevanPets.offsetX - spriteWidth / 2 + 4, posY);
        mainSprite.paint(graphics);
        // effectTimer = 1 from tryStart draws the effect on two paints, centered above the hit
        // box.
        if (effectTimer >= 0) {
            int effectX = posX + hitWidth / 2 - effectWidth / 2;
            int effectY = posY - effectHeight;
            effectSprite.setPosition(effectX + NorlevanPets.offsetX, effectY);
            effectTimer--;
            effectSprite.paint(graphics);
        }

    }

    /**
     * tick still advances while frozen, so the walking frame parity keeps moving; the shot is
     * moved before the pet's own state.
     */
    public final void update(int delta)
    {
        tick++;
        if(NorlevanPets.frozen)
            return;
        posX += speedX;
        updatePhysics();
        boolean facingLast = facingRight;
        if(NorlevanPets.jumping)
        {
            // The parabola peaks at jumpBaseY when velocityY reaches 0; with hitHeight 16 and
            // sqrt(16) = 4, velocityY starts at -1024 and posY = jumpBaseY + 16, the height at
            // takeoff, peaking 16 pixels higher four ticks later.
            velocityY += 256;
            posY = jumpBaseY + (velocityY * velocityY >> 16);
            // Falling past groundLimit while the level is active costs a life and shortens delay
            // by 1000 only while it stays above minDelay; with lives left the level restarts,
            // otherwise the obstacles are cleared.
            if(posY > groundLimit && NorlevanPets.instance.level.active)
            {
                NorlevanPets.setLives(NorlevanPets.lives - 1);
                NorlevanPets.displayedLives = NorlevanPets.lives;
                NorlevanPets.livesChanged();
                if(NorlevanPets.minDelay < NorlevanPets.delay - 1000)
                    NorlevanPets.delay -= 1000;
                if(NorlevanPets.lives >= 0)
                    NorlevanPets.instance.level.reset();
                else
                    obstacles.clear();
            }
        } else
        {
            if(posX < minX)
                posX = minX;
            if(posX > maxX)
                posX = maxX;
            // Frames are only picked once frameDelay has run out; walking alternates frames 1 and
            // 2 on tick parity, and TRANS_MIRROR faces the pet right.
            if(frameDelay <= 0) {
                int frameIdx = 0;
                int transform = Sprite.TRANS_NONE;
                if(speedX != 0)
                {
                    frameIdx = 1 + (tick & 1);
                    facingRight = speedX > 0;
                }
                if(facingRight)
                    transform = Sprite.TRANS_MIRROR;
                // A change of direction shows standing frame 0 for one extra tick before walking
                // frames resume.
                if(facingLast != facingRight)
                {
                    frameDelay = 1;
                    frameIdx = 0;
                    if(facingRight)
                        transform = Sprite.TRANS_MIRROR;
                    else
                        transform = Sprite.TRANS_NONE;
                }
                mainSprite.setFrame(frameIdx);
                mainSprite.setTransform(transform);
            }
            frameDelay--;
            // Each obstacle is probed at four heights around the pet, the +10 probe only when
            // offsetY is not negative; the first overlapping probe starts the bounce and reports
            // the hit, and every overlapping obstacle reports onHit, even though bounce is ignored
            // once jumping.
            int obstacleCount = obstacles.size;
            for(int j = 0; j < obstacleCount; j++)
            {
                Obstacle obstacle = (Obstacle)obstacles.get(j);
                if(obstacle.overlaps(posX, posY - 30, hitWidth))
                {
                    bounce();
                    NorlevanPets.instance.level.startHold();
                } else
                if(obstacle.overlaps(posX, posY, hitWidth))
                {
                    bounce();
                    NorlevanPets.instance.level.startHold();
                } else
                if(obstacle.overlaps(posX, posY + 10, hitWidth) && NorlevanPets.offsetY >= 0)
                {
                    bounce();
                    NorlevanPets.instance.level.startHold();
                } else
                if(obstacle.overlaps(posX, posY + 20, hitWidth))
                {
                    bounce();
                    NorlevanPets.instance.level.startHold();
                }
            }

        }
    }

    /**
     * Sets the shared frozen flag once; update then skips all movement.
     */
    public final void trigger() {
        if (!NorlevanPets.frozen) {
            NorlevanPets.frozen = true;
            mainSprite.setFrame(4);
        }
    }

    private void bounce() {
        if (!NorlevanPets.jumping) {
            speedX = 0;
            mainSprite.setFrame(3);
            NorlevanPets.jumping = true;
            // The negative start speed is sized so the fall formula in update begins at the
            // current height and rises hitHeight pixels.
            velocityY = -NorlevanPets.isqrt(hitHeight) << 8;
            jumpBaseY = posY - hitHeight;
        }
    }

    private int getCenterX() {
        return posX + hitWidth / 2;
    }

    /**
     * Fires only when no shot is in flight, the pet is on the ground and the level allows
     * shooting; effectTimer = 1 shows the launch effect.
     */
    public final void tryStart() {
        if (!riding && !NorlevanPets.jumping && NorlevanPets.instance.level != null && NorlevanPets.instance.level.shootEnabled) {
            effectTimer = 1;
            startRiding();
        }
    }

    /**
     * Must run after currentSprite, sheetImage and flashSprite are set, and again whenever
     * currentSprite changes.
     */
    private void updateSize() {
        ballWidth = currentSprite.getWidth();
        ballHeight = currentSprite.getHeight();
        imageWidth = sheetImage.getWidth();
        flashWidth = flashSprite.getWidth();
        flashHeight = flashSprite.getHeight();
    }

    /**
     * Mode 1 draws the shot with the alternate sprite; a failed sheet load is ignored and leaves
     * sheetImage unchanged.
     */
    private void setVariant(int variant) {
        mode = variant;
        try {
            sheetImage = SpriteLoader.loadImage(27);
        } catch (Exception e) {
        }
        normalSprite = NorlevanPets.instance.level.spriteCache.getSprite(28);
        currentSprite = normalSprite;
        alternateSprite = null;
        if (mode == 1) {
            alternateSprite = NorlevanPets.instance.level.spriteCache.getSprite(29);
            currentSprite = alternateSprite;
        }
        flashSprite = NorlevanPets.instance.level.spriteCache.getSprite(23);
        updateSize();
        screenWidth = 352;
        screenHeight = 352;
        ridingX = screenWidth / 2 - ballWidth / 2;
        // Parks the shot at the bottom center, 22 pixels above the bottom edge, with its
        // fixed-point copy kept in step.
        ridingY = screenHeight - ballHeight - 22;
        ridingYFixed = ridingY << 8;
        platforms = NorlevanPets.instance.level.actors;
        anchor = NorlevanPets.instance.level.physics;
        riding = false;
        tileMap = NorlevanPets.instance.level.backdrop;
    }

    private void clearSprites() {
        currentSprite = null;
        sheetImage = null;
        platforms = null;
        anchor = null;
        tileMap = null;
        flashSprite = null;
    }

    /**
     * The flash is drawn only while the player's velocityY is 0; the trail is a strip of
     * sheetImage from the bottom of the shot down toward the ground.
     */
    private void drawShot(Graphics graphics) {
        if (flashTimer >= 0 && anchor.velocityY == 0) {
            flashTimer--;
            flashSprite.paint(graphics);
        }
        if (!riding)
            return;
        int drawX = ridingX - ballWidth / 2 + 1 + NorlevanPets.offsetX + mode * 4;
        int drawRowY;

        if (NorlevanPets.offsetY >= 0) {
            drawRowY = ridingY + NorlevanPets.offsetY;
        } else {
            drawRowY = ridingY;
        }

        // A shot at or past row 352 is pushed a further 50 pixels down.
        if (drawRowY < 352) {
            currentSprite.setPosition(drawX, drawRowY);
        } else {
            currentSprite.setPosition(drawX, drawRowY + 50);
        }

        currentSprite.paint(graphics);

        int bottomY;

        if (NorlevanPets.offsetY >= 0) {
            bottomY = ridingY + ballHeight + NorlevanPets.offsetY;
        } else {
            bottomY = ridingY + ballHeight;
        }
        int transform = Sprite.TRANS_NONE;
        // The trail switches between plain and mirrored on alternate ticks of frameCounter.
        if ((frameCounter & 1) == 0) {
            transform = Sprite.TRANS_MIRROR;
        }

        // With ridingY 200, ballHeight 10, offsetY 0 and groundHeight 3, bottomY is 210 and the strip
        // is 352 - 3 - 210 + 2 = 141 pixels tall.
        int regionHeight = (screenHeight - anchor.groundHeight - bottomY + NorlevanPets.offsetY) + 2;

        if (regionHeight > 1) {

            graphics.drawRegion(sheetImage, 0, 0, imageWidth, regionHeight, transform, ridingX + NorlevanPets.offsetX + mode * 4, bottomY, 0);
        }
    }

    /**
     * Ends the flight and parks the shot at the bottom edge, keeping the fixed-point copy in step.
     */
    private void resetDrop() {
        ridingY = screenHeight;
        ridingYFixed = ridingY << 8;
        riding = false;
    }

    private void updatePhysics() {
        if (!riding)
            return;
        frameCounter++;
        // Reaching the top, adjusted by offsetY when negative, ends the flight; within 28 pixels
        // of the top the shot is snapped to row 2, so it ends on the next tick.
        if (ridingY <= 2 && NorlevanPets.offsetY >= 0 || ridingY <= 2 + NorlevanPets.offsetY && NorlevanPets.offsetY < 0) {
            resetDrop();
            return;
        }
        if (ridingY < 28 && NorlevanPets.offsetY >= 0) {
            ridingY = 2;
        } else if (ridingY < 6 + NorlevanPets.offsetY + 22 && NorlevanPets.offsetY < 0) {
            ridingY = 2 + NorlevanPets.offsetY;
        } else {
            ridingYFixed += ridingVelocity + ridingVelocity / 2;
            ridingY = ridingYFixed >> 8;
        }
        // Downward travel only happens in mode 1 after an obstacle contact; dropTicks counts
        // those ticks.
        if (ridingVelocity > 0) {
            dropTicks++;
            // After a hit at scale 1 the velocity is 80, or 120 per tick; counting from 0, the
            // 50th tick gives 6000 >> 8 = 23 > 22, and the slow drop becomes the fast 320.
            if ((dropTicks * (ridingVelocity + ridingVelocity / 2) >> 8) > 22 && bouncing) {
                ridingVelocity = (shotSpeed * 128 >> 8) * 2;
            }
            // Falling below the visible bottom ends the flight and puts the shot back under the
            // player.
            if (ridingY > NorlevanPets.offsetY + 352) {
                land();
            }
        }
        // Column and row of the shot's center in 22-pixel cells; lastRow keeps the previous row
        // minus one.
        int col = (ridingX + (ballWidth >> 1)) / 22;
        int lastScanned = lastRow;
        int row = (ridingY + (ballHeight >> 1)) / 22;
        lastRow = row - 1;
        if (!(ridingVelocity > 0)) {
            // While rising, every row between the current one and the last one scanned is checked,
            // so a shot that crosses two rows in one tick misses none; startRiding sets lastRow to
            // the launch row so it is checked on the first tick.
            for (int r = row; r <= lastScanned; r++) {
                int tileIndex = tileMap.indexAt(col, r, null);
                if (tileMap.tiles[tileIndex] != 0) {
                    tileMap.clearTile(tileIndex, col, r, null, 0);
                    resetDrop();
                    return;
                }
            }

            int obstacleCount = platforms.size;
            for (int i = 0; i < obstacleCount; i++) {
                Obstacle obstacle = (Obstacle) platforms.get(i);
                // For kind 6 only its behaviour's trigger matters; it ends the flight at once.
                if (obstacle.kind == 6) {
                    if (obstacle.behaviour.isTriggered()) {
                        land();
                        return;
                    }
                } else {
                    // A nonzero result means the shot touches the obstacle, and its sign gives the
                    // side.
                    int side = obstacle.touchOffset(ridingX + ballWidth / 2, ridingY + (ballHeight >> 1));
                    if (side != 0) {
                        boolean hit = obstacle.isHit(ridingX + ballWidth / 2, ridingY);
                        int baseFrame = obstacle.frameIndex;
                        int newFrame = baseFrame;
                        // A hit advances the frame except in mode 1.
                        if (hit && mode != 1) newFrame++;
                        // For kind 3, a set direction steps the frame up when it matches the
                        // touched side and down otherwise; an unset direction is first set to 256
                        // or -256 from that side.
                        if (obstacle.kind == 3) {
                            int direction = obstacle.shape.direction;
                            if (direction != 0) {
                                if ((direction > 0) == (side > 0)) newFrame = baseFrame + 1;
                                else newFrame = baseFrame - 1;
                            } else if (side > 0) obstacle.shape.direction = 256;
                            else obstacle.shape.direction = -256;
                        }
                        // Stepping past frameCountCopy destroys the obstacle; otherwise it flashes
                        // at the contact point, moves to the new frame and is kicked sideways.
                        if (newFrame >= obstacle.frameCountCopy) {
                            obstacle.explode(side);
                        } else {
                            int contactY = ridingY;
                            if (contactY < obstacle.posY) contactY = obstacle.posY;
                            flashAt(ridingX - flashWidth / 2 + NorlevanPets.offsetX, contactY - flashHeight / 2 + NorlevanPets.offsetY);
                            int struckWidth = obstacle.scaledWidth;
                            obstacle.beginMove(newFrame);

                            // Touching at half the struck width gives the full Obstacle.kickSpeed, so side
                            // = 10 on an obstacle 40 wide gives half of it, and any result closer
                            // to zero than 100 * scale is pushed out to that size with the same
                            // sign.
                            int kickSpeed = side * Obstacle.kickSpeed / (struckWidth >> 1);

                            int minThreshold = 100 * NorlevanPets.scale;
                            if (kickSpeed > -minThreshold && kickSpeed < 0) kickSpeed = -minThreshold;
                            else if (kickSpeed < minThreshold && kickSpeed >= 0) kickSpeed = minThreshold;
                            obstacle.velocityX = kickSpeed;
                        }
                        // A mode 0 shot ends at its first contact.
                        if (mode == 0) {
                            land();
                            return;
                        }
                        if (mode == 1) {
                            if (hit) {
                                ridingX = (obstacle.posX + obstacle.scaledWidth / 2) - alternateSprite.getWidth() / 2;
                                ridingY = obstacle.posY + obstacle.scaledHeight / 2;
                                // shotSpeed / 4, 80 at scale 1: a hit drops the shot slowly from
                                // the obstacle center with bouncing set, while a miss drops it at
                                // shotSpeed with no speed change.
                                ridingVelocity = (shotSpeed * 128 >> 8) / 2;
                                bouncing = true;
                            } else {

                                ridingVelocity = (shotSpeed * 128 >> 8) * 2;
                                bouncing = false;
                            }
                            return;
                        }
                        return;
                    }
                }
            }

        }
    }

    /**
     * Parks the shot under the bottom edge and lines it up with the player's position.
     */
    private void land() {
        ridingY = screenHeight;
        ridingYFixed = ridingY << 8;
        ridingX = anchor.posX + ballWidth / 2;
        riding = false;
    }

    /**
     * Launches upward from the player's center and top edge, resetting the counters used by
     * updatePhysics.
     */
    private void startRiding() {
        if (!riding) {
            riding = true;
            ridingX = anchor.getCenterX() - ballWidth / 2;
            ridingY = anchor.posY;
            ridingYFixed = ridingY << 8;
            lastRow = (ridingY + (ballHeight >> 1)) / 22;
            ridingVelocity = -shotSpeed;
            dropTicks = 0;
            bouncing = false;
        }
    }

    /**
     * Switching to mode 1 keeps mode 0 and its sprite when setVariant loaded no alternate sprite,
     * since a mode 1 hit places the shot by that sprite.
     */
    public final void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            if (mode == 0)
                currentSprite = normalSprite;
            else {
                if (alternateSprite == null) {
                    mode = 0;
                    return;
                }
                currentSprite = alternateSprite;
            }
            updateSize();
        }
    }

    /**
     * flashTimer = 1 draws the flash on two paints while the player is on the ground.
     */
    private void flashAt(int x, int y) {
        flashSprite.setPosition(x, y);
        flashTimer = 1;
    }
}
