/*
 * Holds one level's state and runs it from loading through play to its end overlay. loadLevel sets
 * up header text and overlay images, and then each update call runs one runLoadStep step until
 * loadStep reaches 6. After that, update advances the shared frame counter and animates the tile
 * map, obstacles and physics actor. render draws those layers plus overlays, and it chooses and
 * ends each overlay by comparing frame with the timers messageStart, nextStart, effectEnd,
 * releaseFrame and exitFrame. startHold and releaseHold switch to the end messages, and
 * isLevelComplete reports the result to the caller.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single level of the game.
 */

public final class LevelScreen {

    /** Backdrop TileMap */
    public TileMap backdrop = null;

    /** List of all Obstacles in the level */
    public ActorList actors = null;

    /** Norlevan instance */
    public BounceActor physics = null;

    /** HUD for info display */
    public Hud hud = null;

    /** Sprites of the level's images, made once each */
    public SpriteCache spriteCache = new SpriteCache();

    /** A fall below the ground costs a life while the level is active; the pet may shoot */
    public boolean active = true;
    public boolean shootEnabled = true;
    public boolean powerUp = false;
    public int timer;

    /** Count of loading ticks */
    public int tickCount = 0;

    /** Message currently shown on screen */
    public String message;

    // Vars for a popup, ex. "+24" that floats upward
    public int popupFrame;
    public int popupX;
    public int popupY;
    public int popupValue;

    // Various variables for internal state
    private boolean assetsLoaded = false;
    /**
     * Goes from 0 to 6, one step per runLoadStep call; isLoaded treats any value of 6 or more as
     * finished.
     */
    public int loadStep = 0;
    private int levelIndex;
    /**
     * Static, so it keeps its value across instances; loadLevel sets it, and it picks the header
     * text, the bonus flag and the level image.
     */
    public static int levelNumber = 1;
    public Image levelImage;
    /**
     * Counts update calls after loading ends; every overlay timer below is an absolute value of
     * this counter.
     */
    public int frame = 0;
    private int actorCount = 0;
    private int spawnTotal = 0;
    private int spawnIndex = 0;
    private int actorType = 0;
    public boolean levelComplete = false;
    private boolean finished = false;
    private boolean startPending = true;
    public boolean effectActive = false;
    private boolean introShowing = false;
    public boolean holding = false;
    private boolean needsRedraw = false;
    /**
     * Each timer holds the frame at which render may stop drawing an overlay and take the next
     * step in the intro, hold or release sequence.
     */
    private int messageStart = 0;
    private int effectEnd = 0;
    private int nextStart = 0;
    private int exitFrame = 0;
    private int releaseFrame = 0;
    /**
     * Set when the intro ends, in render; releaseHold measures the time bonus from this point.
     */
    private long startTime;
    public boolean bonusLevel;
    private Image releaseImage;
    private Image goodImage;
    private Image badImage;
    private Image flashImage;
    private Image introImage;
    private String holdMessage = "END";
    private String releaseMessage = "RELEASE";
    private String levelTitle;

    /**
     * Seconds limits for the time bonus. loadLevel sets fastSeconds back to 5, each obstacle loaded
     * in runLoadStep adds to it, and the other two always stay 10 and 20 seconds above it.
     */
    public static int fastSeconds = 5;
    public static int mediumSeconds = 0;
    public static int slowSeconds = 0;

    /**
     * Resets the TileMap, clears some variables.
     */

    public final void reset() {

        // Each obstacle goes back to frame 0 and calls enter again, so the level restarts without
        // being loaded again; the loop runs actors.size times from the rewound position.
        actors.rewind();

        for (int i = 0; i < actors.size; i++) {
            final Obstacle obstacle = (Obstacle) actors.next();
            obstacle.shape.setFrame(0);
            obstacle.enter();
        }

        // The physics actor and tile map reset themselves; the flags below then restart the title,
        // intro and effect sequence that render drives.
        physics.reset();

        backdrop.reset();

        frame = 0;

        levelComplete = false;
        finished = false;
        startPending = true;
        effectActive = false;
        holding = false;
        needsRedraw = false;
        nextStart = 0;
        messageStart = 0;
        effectEnd = 0;
        exitFrame = 0;
        releaseFrame = 0;

        // Painting the tile layer onto levelImage again covers anything drawn on that image during
        // play.
        if (levelImage != null) {
            backdrop.layer.paint(levelImage.getGraphics(), 0, 0);
        }

        String newHeader; // set appropriate level header text
        // Header example: levelNumber 5 gives messages[5] plus " 6", and levelNumber 25 gives
        // messages[5] plus " 25", so the numbers below 20 are shifted up by one. Levels 20 and 41
        // use messages[4] and set bonusLevel.
        bonusLevel = false; // make sure it's reset on each new level

        // levels 20 and 41 are bonus levels
        if (levelNumber == 20 || levelNumber == 41) {
            newHeader = LoadScreen.messages[4];
            bonusLevel = true;

        } else if (levelNumber < 20) {
            newHeader = LoadScreen.messages[5] + " " + (levelNumber + 1);
        } else {
            newHeader = LoadScreen.messages[5] + " " + levelNumber;
        }

        // render keeps showing the title until frame 16, and only then schedules the intro.
        messageStart = 16;
        levelTitle = newHeader;
        message = newHeader;
        needsRedraw = true;
        // A popupFrame of -1 stops drawPopup from drawing anything.
        popupFrame = -1; // popup count-down disabled
    }

    /**
     * Minimal setup for the level. Kicks off background loading to do any other
     * setup.
     * 
     * @param index (int): select level to be loaded
     */
    public final void loadLevel(int index) {
        // Only setup that must happen at once is done here; update finishes loading over later
        // frames through runLoadStep. Any failure while loading images is swallowed, so an image
        // field can stay null.
        assetsLoaded = false;
        // Load Level assets
        try {
            releaseImage = SpriteLoader.loadImage(64);
            badImage = SpriteLoader.loadImage(26);
            goodImage = SpriteLoader.loadImage(71);
            flashImage = SpriteLoader.loadImage(67);
            introImage = SpriteLoader.loadImage(66);
        } catch (final Exception e) {
        }
        try {
            SpriteLoader.loadImage(69);
        } catch (final Exception e) {
        }
        frame = 0;
        NorlevanPets.levelVisible = false;
        // Setting loadStep to 0 makes isLoaded false, so the next update calls runLoadStep instead
        // of playing.
        loadStep = 0;
        levelIndex = index;
        levelNumber = index;

        String newHeader; // set appropriate level header text
        bonusLevel = false; // make sure it's reset on each new level

        // levels 20 and 41 are bonus levels
        if (levelNumber == 20 || levelNumber == 41) {
            newHeader = LoadScreen.messages[4];
            bonusLevel = true;

        } else if (levelNumber < 20) {
            newHeader = LoadScreen.messages[5] + " " + (levelNumber + 1);
        } else {
            newHeader = LoadScreen.messages[5] + " " + levelNumber;
        }

        Image.createImage(10 * SpriteLoader.charWidth(), SpriteLoader.fontHeight() + 2);
        hidePopup();
        messageStart = 16;
        levelTitle = newHeader;
        // The score and time bonus for the level are cleared on the shared game instance.
        NorlevanPets.instance.levelScore = 0;
        NorlevanPets.instance.timeBonus = 0;
        fastSeconds = 5;
    }

    /**
     * Load Level in multiple steps (called each frame while loading)
     */
    private void runLoadStep() {
        // No step runs while GameScreen.inGame is set, so loading waits; each later case returns
        // after one piece of work so the load is spread over frames.
        if (GameScreen.inGame) {
            return;
        }
        tickCount++;
        switch (loadStep) {
            case 0:
                try {
                    // Step 0 only blocks the calling thread for one second before loading starts.
                    Thread.sleep(1000);
                } catch (final Exception e) {
                }
                loadStep++;
                return;
            case 1:
                NorlevanPets.actionPending = false;
                NorlevanPets.inputLocked = false;
                hud = new Hud();

                SpriteLoader.loadLevel(levelIndex + 1);

                spawnIndex = 0;
                levelImage = null;
                try {
                    // Levels below 21 use one background image and the rest use another. It is
                    // copied into an image made with Image.createImage(width, height), which is
                    // mutable, because MIDP's getGraphics works only on mutable images.
                    if (levelNumber < 21) {
                        levelImage = SpriteLoader.loadImage(18);
                    } else {
                        levelImage = SpriteLoader.loadImage(19);
                    }
                    // Copy into a mutable image so it can be drawn upon
                    final Image newImage = Image.createImage(levelImage.getWidth(), levelImage.getHeight());
                    newImage.getGraphics().drawImage(levelImage, 0, 0, 0);
                    levelImage = newImage;
                    SpriteLoader.sharedImage = SpriteLoader.loadImage(62);
                } catch (final Exception e) {
                }
                loadStep++;
                return;
            // Step 2 builds the tile map from a data resource indexed at levelIndex + 11.
            case 2:
                backdrop = new TileMap();
                backdrop.load(SpriteLoader.loadData(levelIndex + 11));
                loadStep++;
                return;
            case 3:
                // Step 3 stays at the same step until the tile map reports it is ready, then
                // paints its layer into the background image once.
                if (backdrop.isReady()) {
                    if (levelImage != null) {
                        backdrop.layer.paint(levelImage.getGraphics(), 0, 0);
                    }
                    loadStep++;
                    return;
                }
                return;
            case 4:
                // Load Circle information for the level
                spawnTotal = SpriteLoader.obstacleData.length;
                actorCount = SpriteLoader.obstacleData.length;

                // A bonus level gets one extra slot in the actor list beyond the number of
                // obstacle rows.
                if (bonusLevel) {
                    actors = new ActorList(actorCount + 1);
                } else {
                    actors = new ActorList(actorCount);
                }

                // The physics actor starts from the walking limits and position that
                // SpriteLoader.loadLevel gave in step 1.
                physics = new BounceActor(SpriteLoader.leftPercent, SpriteLoader.rightPercent, SpriteLoader.startPercent);
                physics.load();
                loadStep++;
                return;
            case 5:
                // Step 5 builds one obstacle per call from a row of obstacleData; after the last
                // row it moves loadStep to 6, which ends loading.
                if (spawnIndex < spawnTotal) {
                    final int x = SpriteLoader.obstacleData[spawnIndex][0];
                    final int y = SpriteLoader.obstacleData[spawnIndex][1];
                    final int type = SpriteLoader.obstacleData[spawnIndex][2];
                    final int startFrame = SpriteLoader.obstacleData[spawnIndex][4];
                    final int startDir = SpriteLoader.obstacleData[spawnIndex][3];
                    actorType = type;

                    // Each obstacle is added and the list is advanced past it before init runs;
                    // types 0 to 7 add 5, 6, 7, 8, 15, 20, 35 or 40 seconds to fastSeconds, and
                    // other types add nothing.
                    final Obstacle obstacle = new Obstacle();
                    actors.add(obstacle);
                    actors.next();

                    // each obstacle type adds to the time limits
                    if (actorType == 0)
                        fastSeconds += 5;
                    if (actorType == 1)
                        fastSeconds += 6;
                    if (actorType == 2)
                        fastSeconds += 7;
                    if (actorType == 3)
                        fastSeconds += 8;
                    if (actorType == 4)
                        fastSeconds += 15;
                    if (actorType == 5)
                        fastSeconds += 20;
                    if (actorType == 6)
                        fastSeconds += 35;
                    if (actorType == 7)
                        fastSeconds += 40;

                    // Example: if fastSeconds is 5 and two type-0 obstacles load, fastSeconds is
                    // 15, mediumSeconds 25 and slowSeconds 35.
                    mediumSeconds = fastSeconds + 10;
                    slowSeconds = mediumSeconds + 10;
                    obstacle.init(actorType, x, y, startFrame, startDir, true);
                    spawnIndex++;
                } else {
                    loadStep++;
                }
                return;
        }
    }

    /**
     * Has the level fully loaded?
     * 
     * @return boolean True if loaded.
     */
    public final boolean isLoaded() {
        // loadStep becomes 6 only when step 5 has used every obstacle row.
        if (loadStep >= 6) {

            return true;
        }
        return false;
    }

    /**
     * Release all resources owned by level.
     */
    public final void unload() {
        // Clean up the level

        hud.dispose();
        // Every field released here is non-null only once loading has reached step 5. After this,
        // render and update fail until loadLevel and a full load run again.
        hud = null;
        physics.release();
        physics = null;
        actors.clear();
        actors = null;
        backdrop.dispose();
        backdrop = null;
        levelImage = null;
    }

    /**
     * Renders the level onto the screen.
     * 
     * @param graphics graphics context to render upon.
     * 
     */
    public final void render(final Graphics graphics) {
        // During the first two frames the title message is restored and a full repaint is forced,
        // so the level shows with its header.
        try {
            if (frame < 2) {
                if (levelImage != null) {
                    graphics.drawImage(levelImage, NorlevanPets.offsetX, NorlevanPets.offsetY, Graphics.TOP | Graphics.LEFT);
                }

                message = levelTitle;
                needsRedraw = true;
                NorlevanPets.forceRepaint = true;
                NorlevanPets.levelVisible = true;
            }
        } catch (final Exception x) {
        }
        // The playfield is 352 by 352 pixels with its centre at 176, so it is filled white if
        // there is no background image.
        if (levelImage != null) {
            graphics.drawImage(levelImage, NorlevanPets.offsetX, NorlevanPets.offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, 352, 352);
        }
        // Layers are drawn in order: background, tile map, obstacles, physics actor, then
        // overlays.
        backdrop.paint(graphics);

        actors.paint(graphics);

        // physics paint
        physics.paint(graphics);
        hud.paint(graphics);

        // The flash image shows for the last 10 frames before effectEnd. Its offset (effectEnd -
        // frame) * 2 drops from 20 to 2, so it rises toward the centre.
        if (effectActive && frame < effectEnd && frame >= effectEnd - 12 + 2) {
            graphics.drawImage(flashImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - flashImage.getHeight()
                    + ((effectEnd - frame) * 2), Graphics.HCENTER | Graphics.VCENTER);
        }

        // At the same frame the effect stops drawing, the buffer is flipped.
        if (frame == effectEnd) {
            NorlevanPets.flipBuffer();
        }

        if (needsRedraw) {
            // Once frame has passed every timer, the current overlay is finished and the next
            // stage of the sequence starts.
            if (frame >= messageStart && frame >= nextStart && frame >= releaseFrame && frame >= exitFrame) {
                needsRedraw = false;
                // The intro ends here: the flash effect gets 12 frames and the play timer starts.
                // This check comes before startPending so the pass that starts the intro does not
                // also end it.
                if (introShowing) {
                    NorlevanPets.flipBuffer();
                    introShowing = false;
                    effectActive = true;
                    effectEnd = frame + 12;
                    startTime = System.currentTimeMillis();
                    if (Flags.pendingReset) {
                        NorlevanPets.instance.controls.firstControl.deactivate();
                        NorlevanPets.instance.controls.refresh();
                        Flags.pendingReset = false;
                    }
                }
                // After the title, the intro image is scheduled for 12 frames, and needsRedraw
                // stays set so the intro ends on a later pass.
                if (startPending) {
                    nextStart = frame + 12;
                    startPending = false;
                    introShowing = true;
                    needsRedraw = true;
                }
                // levelComplete becomes true only after a hold or release overlay has run out its
                // timer; isLevelComplete reads it.
                if (finished && !levelComplete) {
                    levelComplete = true;
                }
            } else {
                // While a timer is still running, the plain message is centred on the playfield
                // unless an intro, release or hold overlay applies.
                if ((!introShowing) && (message != releaseMessage) && (message != holdMessage)) {
                    // draw the standard message
                    SpriteLoader.drawText(graphics, false, message, (352 - SpriteLoader.textWidth(message)) >> 1,
                            176 - SpriteLoader.fontHeight() / 2, false);
                } else if (introShowing) {
                    // The intro image moves down 3 pixels a frame for 6 frames after messageStart,
                    // then stays at an offset of 18.
                    if ((frame - messageStart) < 6) {
                        graphics.drawImage(introImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - introImage.getHeight()
                                + ((frame - messageStart) * 3), Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(introImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - introImage.getHeight()
                                + 6 * 3, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // draw the RELEASE header if needed
                if (message == releaseMessage && actors.activeCount == 0 && !NorlevanPets.actionPending) {
                    // releaseFrame is 16 frames ahead when set, so the offset (releaseFrame -
                    // frame) * 2 starts at 32 and falls by 2 each frame.
                    if ((frame - releaseFrame) < 6) {
                        graphics.drawImage(releaseImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - releaseImage.getHeight()
                                + ((releaseFrame - frame) * 2), Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawImage(releaseImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - 12, Graphics.HCENTER
                                | Graphics.TOP);
                    }
                }// draw the END header if needed
                else if (message == holdMessage && NorlevanPets.bounceCount <= 0) {
                    // With no bounces left, the hold shows the bad image and sets bounceCount to
                    // -1, so this branch keeps running while the overlay stays up.
                    NorlevanPets.stateTimer = 99999999;
                    NorlevanPets.bounceCount = -1;
                    // exitFrame is 24 frames ahead, so the offset (frame - exitFrame) * 2 goes
                    // from -48 up to -14, and in the last 6 frames the image stays fixed at -12.
                    if ((frame - exitFrame) < (-6)) {
                        graphics.drawImage(badImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY)
                                + ((frame - exitFrame) * 2), Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawImage(badImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - 12, Graphics.HCENTER
                                | Graphics.TOP);
                    }
                } else if (message == holdMessage && NorlevanPets.bounceCount > 0) {
                    // With bounces left, the good image moves the same way as the bad one.
                    if ((frame - exitFrame) < (-6)) {
                        graphics.drawImage(goodImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY)
                                + ((frame - exitFrame) * 2), Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawImage(goodImage, (176 + NorlevanPets.offsetX), (176 + NorlevanPets.offsetY) - 12, Graphics.HCENTER
                                | Graphics.TOP);
                    }
                }
            }
        }
        // While the menu is open, drawing is clipped to the playfield and the background is drawn
        // again over the level before the menu. The popup is skipped, so its animation pauses.
        if (NorlevanPets.subMenuShown) {
            graphics.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
            graphics.drawImage(levelImage, NorlevanPets.offsetX, NorlevanPets.offsetY, Graphics.TOP | Graphics.LEFT);
            PetMenuScreen.paintSub(graphics);
            NorlevanPets.paused = false;
        } else {
            drawPopup(graphics);
        }
    }

    /**
     * Run the level for one frame.
     * 
     * @param delta Time since the last frame.
     * 
     */
    public final void update(final int delta) {

        // While loading, each update runs exactly one load step and nothing else.
        if (!isLoaded()) {
            runLoadStep();
            return;
        }

        // The level sound starts when frame 2 is reached, after render has shown the title.
        if (frame == 2) {
            NorlevanPets.stopSound();
            NorlevanPets.playSound((byte) 3, false);
        }

        frame++;

        // After 600 frames, every obstacle's slide duration is set to its nudge speed.
        if (frame > 600)
            Obstacle.slideFrames = Obstacle.riseSpeed;

        // only animate once the effect has nearly finished
        if (effectActive && frame >= (effectEnd - 4)) {
            // Play starts 4 frames before the flash effect ends; before that, nothing in the level
            // moves.
            NorlevanPets.paused = false;
            backdrop.update(delta);
            actors.update(delta);
            physics.update(delta);
            releaseHold();
        }
    }

    /**
     * Begins the HOLD effect, setting message and updating screen.
     */
    public final void startHold() {
        // The holding guard makes calls after the first do nothing. finished stops releaseHold,
        // and exitFrame keeps the hold overlay up for 24 frames.
        if (!holding) {

            NorlevanPets.paused = true;
            NorlevanPets.flipBuffer();
            finished = true;
            holding = true;
            message = holdMessage;
            exitFrame = frame + 24;
            needsRedraw = true;
            NorlevanPets.stopSound();
            NorlevanPets.playSound((byte) 1, false);
        }
    }

    /**
     * Checks for completion of this level.
     * 
     * @return boolean True if complete.
     */
    public final boolean isLevelComplete() {
        // A true result needs three things: render has finished the end overlay, loading is
        // complete, and no obstacle is still active.
        if (levelComplete && isLoaded() && (actors.activeCount == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Releases the current HOLD, checks score and updates variables.
     */
    public final void releaseHold() {
        // Only one of startHold and releaseHold can take effect, because each sets finished, and a
        // release also needs every obstacle to be inactive.
        if (!finished && actors.activeCount == 0 && !holding) {

            final long endTime = System.currentTimeMillis();
            // Example: with thresholds of 15, 25 and 35 seconds, finishing in 20000 ms misses the
            // first limit and gives a time bonus of 500.
            final long bonus = endTime - startTime;

            NorlevanPets.flipBuffer();
            NorlevanPets.instance.controls.secondControl.activate();
            finished = true;
            releaseFrame = frame + 16;
            message = releaseMessage;
            needsRedraw = true;
            NorlevanPets.stopSound();
            NorlevanPets.playSound((byte) 4, false);

            // time bonus depends on how fast the level was finished
            if (bonus < (fastSeconds * 1000)) {
                NorlevanPets.instance.timeBonus = 1000;

            } else if (bonus < (mediumSeconds * 1000)) {
                NorlevanPets.instance.timeBonus = 500;

            } else if (bonus < (slowSeconds * 1000)) {
                NorlevanPets.instance.timeBonus = 200;
            } else {

                NorlevanPets.instance.timeBonus = 0;
            }
        }
    }

    /**
     * Clear a popup
     */
    private void hidePopup() {
        popupFrame = -1;
    }

    /**
     * Displays a popup (such as "+20") within this screen
     * 
     * @param graphics (Graphics): Graphics Object upon which to render the popup
     */
    private void drawPopup(final Graphics graphics) {
        // The popup advances once per render call, not per update, and it is not drawn while the
        // menu is shown.
        if (popupFrame >= 0 && !NorlevanPets.subMenuShown) {
            final int x0 = popupX;
            // The text rises 4 pixels per step. It is drawn for popupFrame 0 to 10, ending 40
            // pixels above popupY, and then popupFrame goes back to -1.
            final int y0 = popupY - (popupFrame << 2);
            SpriteLoader.drawText(graphics, false, "" + popupValue, (x0 + 2), (y0 + 2), false);
            popupFrame++;

            // animation lasts 10 ticks
            if (popupFrame > 10) {
                // disable popup
                popupFrame = -1;
            }
        }
    }

    /**
     * Displays a popup (such as "+20") within this screen
     * 
     * @param x (int): Horizontal position to render popup
     * @param y (int): Vertical position to render popup.
     * @param val (int): Value to print.
     */
    public final void showPopup(int x, final int y, final int val) {

        final int textW = 3 * SpriteLoader.charWidth();
        // The width of three characters is reserved. If characters are 8 pixels wide, maxX is 352
        // - 26 = 326, so x is limited to 0 to 326; y is not limited.
        final int maxX = 352 - (textW + 2);

        // keep the popup on screen
        if (x < 0) {
            x = 0;
        }
        if (x > maxX) {
            x = maxX;
        }

        popupX = x;
        popupY = y;
        popupFrame = 0;
        popupValue = val;
    }

}
