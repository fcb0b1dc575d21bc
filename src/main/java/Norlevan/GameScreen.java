/*
 * Drives one 352-pixel-square play area through four modes: 0 runs the intro LoadScreen, 1 the
 * PetMenuScreen, 2 the game itself, and 3 an animated score tally. Mode 2 covers a scripted intro
 * cutscene, a level-loading picture and then the LevelScreen. setMode records a pending mode and
 * blanks the current one. Each tick first calls step to load that mode's resources, switches
 * currentMode only once step reports success, and then forwards the tick to the active mode. paint
 * dispatches on currentMode, and in mode 2 paint itself advances the cutscene clock scrollTicks.
 * Nearly all state is static and shared with NorlevanPets, which supplies the drawing offsets,
 * level numbers, scores and save data.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn relative to NorlevanPets.offsetX and offsetY, which place the 352 by 352 area
 * on the display. Several fillRect calls paint the margins outside that area black, so sprites
 * sliding in or out do not show there.
 */
public final class GameScreen {
    /**
     * Images for the mode-2 cutscene and loading picture. The end of the cutscene and the first
     * level paint set them back to null, so they exist only from loading up to that point.
     */
    public static Image groundImage;
    public static Image petFrameA;
    public static Image petFrameB;
    public static Image ballEven;
    public static Image ballOdd;
    public static Image flashEven;
    public static Image flashOdd;
    public static Image dropEven;
    public static Image dropOdd;
    public static Image petFrameDone;
    public static Image leftSlice;
    public static Image ropeLeft;
    public static Image ropeMid;
    public static Image ropeRight;
    public static Image ropeFar;
    public static Image cloudImage;
    public static Image cloudPuffA;
    public static Image cloudPuffB;
    public static Image cloudPuffC;
    public static Image cloudPuffD;
    public static Image hillImage;
    public static Image treeLeft;
    public static Image treeRight;
    public static Image spareImage;
    public static Image ropeTile;
    public static Image bannerImage;
    public static Image overlayImage;
    public static Image loadingImage;
    public static Image levelBackdrop;
    public static Image spriteSheet;
    public static Graphics offscreen;
    public static Image introImage;
    /**
     * Set by step when mode 2 begins. While it is set and inGame holds, tick loads cutscene images
     * and paint shows only the progress bar. It is cleared when loading reaches 100.
     */
    private static boolean loadingDone = false;
    /**
     * Latest percentage returned by SpriteLoader.loadNext; loading stops once it reaches 100.
     */
    private int progressPercent = 0;
    /**
     * Index passed to SpriteLoader.loadNext, advanced once per tick and reset to 1 when loading
     * ends.
     */
    public static int loadStep = 0;
    /**
     * True for ordinary levels, whose loading picture is drawn over background. False for levels
     * 0, 21 and 42, which use a black fill instead.
     */
    private boolean showBackground = true;
    private Image background;
    /**
     * Direction flags for the four bounce offsets below; true means the offset is decreasing.
     */
    private boolean scrollDown0 = true;
    private boolean scrollDown1 = false;
    private boolean scrollDown2 = false;
    private boolean scrollDown3 = true;
    public static boolean titleVisible = true;
    /**
     * Bounce offsets in pixels, subtracted from the y of the rope images and later from the y of
     * the background layers.
     */
    private int scrollY2 = 2;
    private int scrollY3 = 20;
    private int scrollY4 = 8;
    private int scrollY5 = 0;
    /**
     * Cloud-puff frame counter. Once running it cycles 1 to 8, with two values per puff image.
     */
    private int animFrame = 0;
    /**
     * Loading-picture state: 0 or -1 means not built, 1 to 4 picks the image set to load, and 5
     * means done.
     */
    private int loadStage;
    /**
     * Cutscene clock counted in paint passes. It is -1 when idle, 1 when the cutscene starts, and
     * 320 or more when it is over; the loading picture sets it to 321.
     */
    public static int scrollTicks = -1;
    /**
     * Holds 0, 1 or 2 for level 0, 21 or 42, the levels that start with the cutscene.
     */
    public static int modeIndex = 0;
    /**
     * Mode currently painted and ticked; -1 while a new mode is still loading.
     */
    public static int currentMode = -1;
    /**
     * Mode waiting for step to load it, or -1 when none is pending. Its starting value of 0 makes
     * the first tick load the intro screen.
     */
    private static int pendingMode = 0;
    private boolean blinkToggle = false;
    public static boolean inGame = false;
    public static PetMenuScreen subScreen;
    /**
     * Level being loaded or played in mode 2, taken from NorlevanPets.instance.level when a
     * level starts.
     */
    private static LevelScreen level;
    private static LoadScreen introScreen;
    private static int loadPercent;
    /**
     * Size of one of the seven frames cut from the loading sprite sheet.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Size of the clip window through which one ropeTile frame is shown during the cutscene.
     */
    public static int ropeWidth;
    public static int ropeHeight;
    /**
     * Level index picked by the level-select code, or -1 when none; tick consumes it.
     */
    public static int levelToLoad = -1;
    private static int statsFrame = 0;
    private static Image backdrop;
    private static Sprite2 statsBgA;
    private static Sprite2 statsBgB;
    /**
     * Total shown on the tally's last row; finishScore saves or ranks this value.
     */
    public static long displayedScore;
    /**
     * Set by a finishing key on the tally screen. It stops the counting and makes the next paint
     * finish the tally.
     */
    private static boolean scoreFinished = false;
    /**
     * Level score plus bonus, captured when the tally starts and added to totalScore once it
     * finishes.
     */
    public static long statsTotalTarget;
    /**
     * Index of the tally row now counting up; each row takes 8 ticks.
     */
    public static int statsRow = 0;
    /**
     * Position within the current row's 8-tick count, from 0 to 7.
     */
    private static int scoreTick = 0;

    /**
     * When mode 2 is already pending at construction, level 0 is prepared at once. pendingMode
     * starts at 0, so this happens only after an earlier setMode(2).
     */
    public GameScreen() {
        if (pendingMode == 2) {
            NorlevanPets.instance.prepareLevel(0);
        }
    }

    /**
     * Loads what pendingMode needs and returns whether the switch may happen; tick calls it again
     * on each tick until it returns true. Mode 0 waits on LoadScreen.loadImages reporting
     * completion, so it can span several ticks, while modes 1 to 3 finish in one call. Mode 2
     * loads only the progress-bar picture and raises loadingDone, which tick then uses to pull in
     * the remaining images step by step. Any other mode clears both mode fields, leaving nothing
     * active.
     */
    private static boolean step() {
        switch (pendingMode) {
            case 0:
                if (introScreen == null) {
                    introScreen = new LoadScreen();
                }
                return LoadScreen.loadImages();
            case 1:
                if (subScreen == null) {
                    subScreen = new PetMenuScreen();
                }
                subScreen.loadImages();
                return true;
            case 2:
                loadingImage = SpriteLoader.loadImage(70);
                loadingDone = true;
                titleVisible = true;
                return true;
            case 3:
                initStats();
                return loadStatsImages();
            default:
                currentMode = -1;
                pendingMode = -1;
                return true;
        }
    }


    /**
     * Draws the active mode. Mode 2 holds three phases, told apart by inGame, loadingDone and
     * scrollTicks. First comes a progress bar while the cutscene images load, then the cutscene
     * while scrollTicks runs up to 320. After that it shows either the level-loading picture or,
     * once the level reports loaded, the level itself.
     */
    public final void paint(Graphics g) {
        switch (currentMode) {
            case 0:
                introScreen.paint(g);
                return;
            case 1:
                if (subScreen != null) {
                    subScreen.paint(g);
                    return;
                }
                return;
            case 2:
                // The cutscene phase runs only for levels started with inGame set. The skip key
                // jumps scrollTicks to 320, so the next pass still enters here once and reaches
                // the release branch.
                if (inGame && scrollTicks <= 320) {
                    // While tick is still loading the cutscene images, only the bar is shown,
                    // filled from progressPercent.
                    if (loadingDone) {
                        // Loading state - draw progress
                        g.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
                        g.setColor(0);
                        g.fillRect(0, 0, 352 + NorlevanPets.offsetX, 352 + NorlevanPets.offsetY);
                        LoadScreen.drawProgressBar(g, 44, Layout.barY, 264, 7,
                                progressPercent, 16373098, 0, 14981663);
                        g.drawImage(loadingImage, 176 + NorlevanPets.offsetX,
                                NorlevanPets.offsetY + 352 - 22, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                    System.out.println("what happened");

                    g.setColor(0);
                    g.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352 - groundImage.getHeight());
                    g.fillRect(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);

                    // Incremented here rather than in tick, so the cutscene advances once per
                    // repaint; every timed window below is measured in these paint passes.
                    scrollTicks++;

                    // Title scroll
                    if (titleVisible) {
                        g.setColor(0);
                        g.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352 - groundImage.getHeight());
                        // The title rises 1.5 pixels per pass, starting 30 below the area's base.
                        // At scrollTicks 100 its top is at 352 - 150 + 30 = 232.
                        g.drawImage(introImage, 176 + NorlevanPets.offsetX,
                                NorlevanPets.offsetY + 352 - (scrollTicks + scrollTicks / 2) + 30,
                                Graphics.TOP | Graphics.HCENTER);
                    }

                    // During the first 80 passes, four rope images bounce in place while sliding
                    // right 8 pixels per pass, each starting 5 passes after the one before.
                    if (scrollTicks < 80) {
                        // Rope swing animation
                        if (!scrollDown0) {
                            // Each bounce offset moves 5 pixels per pass at or below 17 and 2
                            // above it, is clamped to the range 2 to 22, and flips direction at
                            // either end. Going up from 2 it reads 7, 12, 17, 22, then 20, 18, 16,
                            // 11, 6, and clamps back to 2.
                            if (scrollY2 > 17) scrollY2 += 2; else scrollY2 += 5;
                            if (scrollY2 >= 22) { scrollDown0 = true; scrollY2 = 22; }
                        } else {
                            if (scrollY2 > 17) scrollY2 -= 2; else scrollY2 -= 5;
                            if (scrollY2 <= 2) { scrollDown0 = false; scrollY2 = 2; }
                        }
                        if (!scrollDown1) {
                            if (scrollY3 > 17) scrollY3 += 2; else scrollY3 += 5;
                            if (scrollY3 >= 22) { scrollDown1 = true; scrollY3 = 22; }
                        } else {
                            if (scrollY3 > 17) scrollY3 -= 2; else scrollY3 -= 5;
                            if (scrollY3 <= 2) { scrollDown1 = false; scrollY3 = 2; }
                        }
                        if (!scrollDown2) {
                            if (scrollY4 > 17) scrollY4 += 2; else scrollY4 += 5;
                            if (scrollY4 >= 22) { scrollDown2 = true; scrollY4 = 22; }
                        } else {
                            if (scrollY4 > 17) scrollY4 -= 2; else scrollY4 -= 5;
                            if (scrollY4 <= 2) { scrollDown2 = false; scrollY4 = 2; }
                        }
                        if (!scrollDown3) {
                            if (scrollY5 > 17) scrollY5 += 2; else scrollY5 += 5;
                            if (scrollY5 >= 22) { scrollDown3 = true; scrollY5 = 22; }
                        } else {
                            if (scrollY5 > 17) scrollY5 -= 2; else scrollY5 -= 5;
                            if (scrollY5 <= 2) { scrollDown3 = false; scrollY5 = 2; }
                        }
                        // The formula x = (scrollTicks - 10) * 8 puts ropeFar's centre on the
                        // area's left edge at pass 10, and the other three follow at passes 15, 20
                        // and 25. Each bottom sits 22 pixels above the base, raised by its bounce
                        // offset.
                        g.drawImage(ropeFar, (scrollTicks - 10) * 8 + NorlevanPets.offsetX,
                                352 - scrollY2 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(ropeRight, (scrollTicks - 15) * 8 + NorlevanPets.offsetX,
                                352 - scrollY3 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(ropeMid, (scrollTicks - 20) * 8 + NorlevanPets.offsetX,
                                352 - scrollY4 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(ropeLeft, (scrollTicks - 25) * 8 + NorlevanPets.offsetX,
                                352 - scrollY5 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.HCENTER);

                    } else if (scrollTicks >= 160 && scrollTicks < 220) {
                        // Between passes 160 and 219 the ball enters from the right at 4 pixels
                        // per pass, swapping frames on odd and even passes. With x = 352 -
                        // (scrollTicks - 170) * 4, it is at the right edge at pass 170 and at x =
                        // 156 at pass 219.
                        if (scrollTicks % 2 == 0) {
                            g.drawImage(ballEven, 352 - (scrollTicks - 170) * 40 / 10 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(ballOdd, 352 - (scrollTicks - 170) * 40 / 10 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // Blacks out the margin right of the area, so the part of the sprite still
                        // outside it does not show. The colour is still black from the start of
                        // the pass.
                        g.fillRect(352 + NorlevanPets.offsetX, 79 + NorlevanPets.offsetY, NorlevanPets.offsetX, 97);
                    }

                    // Passes 220 to 279 form a separate chain. The drop frames alternate at x =
                    // 152, a still frame holds for ten passes, and then the flash leaves to the
                    // right. The flash's x = 352 + (scrollTicks - 265) * 8 equals 152 at pass 240,
                    // so it starts where the still frame stood.
                    if (scrollTicks >= 220 && scrollTicks < 230) {
                        if (scrollTicks % 2 == 0) {
                            g.drawImage(dropEven, 152 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(dropOdd, 152 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.fillRect(352 + NorlevanPets.offsetX, 79 + NorlevanPets.offsetY, NorlevanPets.offsetX, 97);
                    } else if (scrollTicks >= 230 && scrollTicks < 240) {
                        g.drawImage(leftSlice, 152 + NorlevanPets.offsetX,
                                352 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else if (scrollTicks >= 240 && scrollTicks < 280) {
                        if (scrollTicks % 2 == 0) {
                            g.drawImage(flashEven, 352 + (scrollTicks - 265) * 8 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(flashOdd, 352 + (scrollTicks - 265) * 8 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // This phase moves rightward, so the left margin is the one covered here.
                        g.fillRect(0, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                    }

                    // A third chain shows ropeTile as a strip of frames through a clip window
                    // ropeWidth wide. Shifting the image left by 3 or 2 widths shows the fourth or
                    // third frame, alternating per pass. The window reaches 152 at pass 265, where
                    // the first frame holds for ten passes. The later formula (scrollTicks - 256)
                    // * 8 also starts at 152 at pass 275, so the motion continues without a jump.
                    if (scrollTicks >= 210 && scrollTicks < 265) {
                        g.setClip((scrollTicks - 246) * 8 + NorlevanPets.offsetX,
                                352 - ropeHeight + NorlevanPets.offsetY - groundImage.getHeight(),
                                ropeWidth, ropeHeight);
                        if (scrollTicks % 2 == 0) {
                            g.drawImage(ropeTile, (scrollTicks - 246) * 8 - ropeWidth * 3 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(ropeTile, (scrollTicks - 246) * 8 - ropeWidth * 2 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // Both margins are filled with the clip set to each margin in turn,
                        // because the narrow rope clip would otherwise cut these fills away.
                        g.setClip(0, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        g.fillRect(0, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        g.setClip(352 + NorlevanPets.offsetX, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        g.fillRect(352 + NorlevanPets.offsetX, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                    } else if (scrollTicks >= 265 && scrollTicks < 275) {
                        g.setClip(152 + NorlevanPets.offsetX,
                                352 - ropeHeight + NorlevanPets.offsetY - groundImage.getHeight(),
                                ropeWidth, ropeHeight);
                        g.drawImage(ropeTile, 152 + NorlevanPets.offsetX, 352 + NorlevanPets.offsetY - 22,
                                Graphics.BOTTOM | Graphics.LEFT);
                    } else if (scrollTicks >= 275 && scrollTicks < 320) {
                        g.setClip((scrollTicks - 256) * 8 + NorlevanPets.offsetX,
                                352 - ropeHeight + NorlevanPets.offsetY - groundImage.getHeight(),
                                ropeWidth, ropeHeight);
                        if (scrollTicks % 2 == 0) {
                            g.drawImage(ropeTile, (scrollTicks - 256) * 8 - ropeWidth * 3 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(ropeTile, (scrollTicks - 256) * 8 - ropeWidth * 2 + NorlevanPets.offsetX,
                                    352 + NorlevanPets.offsetY - 22, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.setClip(352 + NorlevanPets.offsetX, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        g.fillRect(352 + NorlevanPets.offsetX, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                    } else if (scrollTicks >= 70 && scrollTicks < 200) {
                        // Background animation
                        if (!scrollDown0) {
                            // From pass 70 to 199, whenever no rope window is active, the
                            // background layers slide in from the right at 4, 8, 6 and 12 pixels
                            // per pass, each with its own bounce range. Passes 70 to 79 also run
                            // the first bounce block, so the offsets are stepped twice in those
                            // passes.
                            if (scrollY2 > 30) scrollY2 += 2; else scrollY2 += 5;
                            if (scrollY2 >= 40) { scrollDown0 = true; scrollY2 = 40; }
                        } else {
                            if (scrollY2 > 30) scrollY2 -= 2; else scrollY2 -= 5;
                            if (scrollY2 <= -5) { scrollDown0 = false; scrollY2 = 5; }
                        }
                        if (!scrollDown1) {
                            if (scrollY3 > 30) scrollY3 += 2; else scrollY3 += 7;
                            if (scrollY3 >= 40) { scrollDown1 = true; scrollY3 = 40; }
                        } else {
                            if (scrollY3 > 30) scrollY3 -= 2; else scrollY3 -= 7;
                            if (scrollY3 <= 0) { scrollDown1 = false; scrollY3 = 0; }
                        }
                        if (!scrollDown2) {
                            if (scrollY4 > 30) scrollY4 += 2; else scrollY4 += 5;
                            if (scrollY4 >= 40) { scrollDown2 = true; scrollY4 = 40; }
                        } else {
                            if (scrollY4 > 30) scrollY4 -= 2; else scrollY4 -= 5;
                            if (scrollY4 <= 0) { scrollDown2 = false; scrollY4 = 0; }
                        }
                        if (!scrollDown3) {
                            if (scrollY5 > 20) scrollY5 += 2; else scrollY5 += 5;
                            if (scrollY5 >= 30) { scrollDown3 = true; scrollY5 = 30; }
                        } else {
                            if (scrollY5 > 20) scrollY5 -= 2; else scrollY5 -= 5;
                            if (scrollY5 <= 0) { scrollDown3 = false; scrollY5 = 0; }
                        }
                        g.setColor(0);
                        // The tree picture switches between treeLeft and treeRight depending on
                        // whether its bounce offset is above 5.
                        if (scrollY2 > 5) {
                            g.drawImage(treeLeft, 352 - (scrollTicks - 90) * 40 / 10 + NorlevanPets.offsetX, 352 - scrollY2 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(treeRight, 352 - (scrollTicks - 90) * 40 / 10 + NorlevanPets.offsetX, 352 - scrollY2 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        g.drawImage(hillImage, 352 - (scrollTicks - 110) * 8 + NorlevanPets.offsetX, 352 - scrollY3 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        // Each cloud-puff image stays for two passes. animFrame starts at 0, so no
                        // puff is drawn on the very first pass.
                        if (animFrame == 1 || animFrame == 2) g.drawImage(cloudPuffA, 352 - (scrollTicks - 130) * 60 / 10 + NorlevanPets.offsetX, 352 - scrollY4 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        if (animFrame == 3 || animFrame == 4) g.drawImage(cloudPuffB, 352 - (scrollTicks - 130) * 60 / 10 + NorlevanPets.offsetX, 352 - scrollY4 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        if (animFrame == 5 || animFrame == 6) g.drawImage(cloudPuffC, 352 - (scrollTicks - 130) * 60 / 10 + NorlevanPets.offsetX, 352 - scrollY4 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        if (animFrame == 7 || animFrame == 8) g.drawImage(cloudPuffD, 352 - (scrollTicks - 130) * 60 / 10 + NorlevanPets.offsetX, 352 - scrollY4 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(cloudImage, 352 - (scrollTicks - 150) * 12 + NorlevanPets.offsetX, 352 - scrollY5 + NorlevanPets.offsetY - SpriteLoader.fontHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        g.fillRect(0, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        g.fillRect(352 + NorlevanPets.offsetX, 75 + NorlevanPets.offsetY, NorlevanPets.offsetX, 101);
                        animFrame++;
                        if (animFrame >= 9) animFrame = 1;
                    }

                    // Overlay
                    g.setClip(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
                    // The overlay band at the top is cleared and redrawn every pass. When offsetY
                    // is negative, the overlay is pinned to screen row 0 instead of the area's
                    // top.
                    g.fillRect(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, overlayImage.getHeight());
                    if (NorlevanPets.offsetY < 0) {
                        g.drawImage(overlayImage, NorlevanPets.offsetX + 176, 0, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawImage(overlayImage, NorlevanPets.offsetX + 176, NorlevanPets.offsetY, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.drawImage(groundImage, NorlevanPets.offsetX, 352 + NorlevanPets.offsetY - groundImage.getHeight(), 0);

                    // Footer text
                    if (!NorlevanPets.footerPrefixed) {
                        // Message 29 sits 2 pixels above the bottom. When footerPrefixed is set,
                        // the text gains a "{:" prefix and is drawn 3 pixels lower.
                        SpriteLoader.drawText(g, false, LoadScreen.messages[29], 0, 352 - SpriteLoader.fontHeight() - 2, false);
                    } else {
                        SpriteLoader.drawText(g, false, new StringBuffer().append("{:").append(LoadScreen.messages[29]).toString(), 0,
                                352 - SpriteLoader.fontHeight() + 1, false);
                    }

                    // Intro finished: release its images
                    if (scrollTicks >= 320) {
                        // Releases every cutscene image and clears introRunning. The mode stays 2,
                        // but inGame is now false, so later passes go to the level branch. Level
                        // 42 also sets its timer to 5000, sets the extra-life threshold to
                        // 99999999, changes state to -1, drops the level and runs one tick at
                        // once.
                        NorlevanPets.stopSound();
                        inGame = false;
                        loadStage = -1;
                        loadingImage = null;
                        overlayImage = null;
                        groundImage = null;
                        ropeLeft = null; ropeMid = null; ropeRight = null; ropeFar = null;
                        cloudImage = null; cloudPuffA = null; hillImage = null;
                        treeLeft = null; spriteSheet = null;
                        ballEven = null; ballOdd = null;
                        flashEven = null; flashOdd = null; dropEven = null; dropOdd = null;
                        leftSlice = null; spareImage = null; ropeTile = null;
                        introImage = null;
                        offscreen = null;
                        NorlevanPets.introRunning = false;
                        if (NorlevanPets.currentLevel == 42) {
                            NorlevanPets.stopSound();
                            level.timer = 5000;
                            NorlevanPets.nextLifeScore = 99999999;
                            NorlevanPets.changeState(-1);
                            level = null;
                            tick(NorlevanPets.keyState);
                            return;
                        }
                        if (NorlevanPets.currentLevel == 4) {
                            return;
                        }
                    }
                    break;
                }
                // Reached when the cutscene is not running. A loaded level is painted only if
                // scrollTicks is -1 or at least 320. The loading picture sets scrollTicks to 321,
                // so this test holds after any loading pass.
                if (level != null && level.isLoaded()) {
                    if (level != null && level.isLoaded() && (scrollTicks == -1 || scrollTicks >= 320)) {
                        // petFrameA is non-null only right after the loading picture was built, so
                        // this runs once per level. The loading images are dropped, and loadStage
                        // goes back to -1 so the next level rebuilds them. The one-second sleep
                        // keeps the last loading frame up before the first level frame.
                        if (petFrameA != null) {
                            loadStage = -1;
                            scrollTicks = -1;
                            ropeFar = null;
                            ropeRight = null;
                            ropeMid = null;
                            ropeLeft = null;
                            petFrameA = null;
                            petFrameB = null;
                            petFrameDone = null;
                            bannerImage = null;
                            levelBackdrop = null;
                            spriteSheet = null;
                            try { Thread.sleep(1000L); } catch (Exception ex) {}
                        }
                        level.render(g);
                        return;
                    }
                    break;
                }
                // Level still loading: load the loading-screen images in stages
                try {
                    // A loadStage of 0 (the initial value) or -1 means the picture is not built
                    // yet. The shared sheet is cut into seven equal frames: frames 5 and 6 are the
                    // blinking pet and frame 2 is the finished pet. For example, a 210-wide sheet
                    // gives tileWidth 30, so petFrameA starts at x 150.
                    if (loadStage == 0 || loadStage == -1) {
                        levelBackdrop = SpriteLoader.loadImage(34);
                        spriteSheet = SpriteLoader.loadImage(25);
                        tileWidth = spriteSheet.getWidth() / 7;
                        tileHeight = spriteSheet.getHeight();
                        petFrameA = Image.createImage(spriteSheet, tileWidth * 5, 0, tileWidth, tileHeight, 0);
                        petFrameB = Image.createImage(spriteSheet, tileWidth * 6, 0, tileWidth, tileHeight, 0);
                        petFrameDone = Image.createImage(spriteSheet, tileWidth * 2, 0, tileWidth, tileHeight, 0);
                        bannerImage = SpriteLoader.loadImage(23);
                        // random(4) + 1 selects one of the four image sets in the switch below.
                        // Each case ends by setting loadStage to 5, which no case matches, so a
                        // set is loaded once per level.
                        loadStage = NorlevanPets.random(4) + 1;
                        if (!showBackground) {
                            g.setColor(0);
                            g.fillRect(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
                        } else {
                            g.drawImage(background, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);
                        }
                    }
                    switch (loadStage) {
                        case 1: {
                            Image farSheet = SpriteLoader.loadImage(14);
                            Image rightSheet = SpriteLoader.loadImage(15);
                            Image midSheet = SpriteLoader.loadImage(16);
                            ropeLeft = SpriteLoader.loadImage(17);
                            // Only the first frame of each sheet is kept. Set 1 keeps half the
                            // width, set 2 the full width and set 3 a quarter, while set 4 mixes
                            // halves and quarters.
                            ropeMid = Image.createImage(midSheet, 0, 0, midSheet.getWidth() / 2, midSheet.getHeight(), 0);
                            ropeRight = Image.createImage(rightSheet, 0, 0, rightSheet.getWidth() / 2, rightSheet.getHeight(), 0);
                            ropeFar = Image.createImage(farSheet, 0, 0, farSheet.getWidth() / 2, farSheet.getHeight(), 0);
                            loadStage = 5;
                            break;
                        }
                        case 2: {
                            Image farSheet = SpriteLoader.loadImage(40);
                            Image rightSheet = SpriteLoader.loadImage(42);
                            Image midSheet = SpriteLoader.loadImage(44);
                            ropeLeft = SpriteLoader.loadImage(45);
                            ropeMid = Image.createImage(midSheet, 0, 0, midSheet.getWidth(), midSheet.getHeight(), 0);
                            ropeRight = Image.createImage(rightSheet, 0, 0, rightSheet.getWidth(), rightSheet.getHeight(), 0);
                            ropeFar = Image.createImage(farSheet, 0, 0, farSheet.getWidth(), farSheet.getHeight(), 0);
                            loadStage = 5;
                            break;
                        }
                        case 3: {
                            Image farSheet = SpriteLoader.loadImage(57);
                            Image rightSheet = SpriteLoader.loadImage(58);
                            Image midSheet = SpriteLoader.loadImage(59);
                            ropeLeft = SpriteLoader.loadImage(60);
                            ropeMid = Image.createImage(midSheet, 0, 0, midSheet.getWidth() / 4, midSheet.getHeight(), 0);
                            ropeRight = Image.createImage(rightSheet, 0, 0, rightSheet.getWidth() / 4, rightSheet.getHeight(), 0);
                            ropeFar = Image.createImage(farSheet, 0, 0, farSheet.getWidth() / 4, farSheet.getHeight(), 0);
                            loadStage = 5;
                            break;
                        }
                        case 4: {
                            Image farSheet = SpriteLoader.loadImage(30);
                            Image rightSheet = SpriteLoader.loadImage(31);
                            Image midSheet = SpriteLoader.loadImage(32);
                            ropeLeft = SpriteLoader.loadImage(33);
                            ropeMid = Image.createImage(midSheet, 0, 0, midSheet.getWidth() / 2, midSheet.getHeight(), 0);
                            ropeRight = Image.createImage(rightSheet, 0, 0, rightSheet.getWidth() / 4, rightSheet.getHeight(), 0);
                            ropeFar = Image.createImage(farSheet, 0, 0, farSheet.getWidth() / 4, farSheet.getHeight(), 0);
                            loadStage = 5;
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ex) {}
                loadPercent = 0;
                if (level != null) {
                    // level.tickCount is scaled against 26 steps and capped. A progress of 13
                    // gives 50, and 30 gives 115, which is cut to 100.
                    loadPercent = 100 * level.tickCount / 26;
                    if (loadPercent > 100) {
                        loadPercent = 100;
                    }
                    // Flips on every pass while a level exists, which alternates the two pet
                    // frames.
                    blinkToggle = !blinkToggle;
                }
                if (loadPercent < 100) {
                    if (!showBackground) {
                        g.setColor(0);
                        g.fillRect(NorlevanPets.offsetX, NorlevanPets.offsetY, 352, 352);
                    } else {
                        g.drawImage(background, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);
                    }
                    if (level != null) {
                        g.drawImage(levelBackdrop, 176 + NorlevanPets.offsetX, 176 + NorlevanPets.offsetY, Graphics.TOP | Graphics.HCENTER);
                        // The picture tracks progress in 20-percent bands. Below 80 the pet
                        // blinks, and the second image steps through ropeLeft, ropeMid, ropeRight
                        // and ropeFar for 0-19, 20-39, 40-59 and 60-79. From 80 the finished pet
                        // and the banner replace them, and at 100 this block draws nothing.
                        if (loadPercent < 80) {
                            if (blinkToggle) {
                                g.drawImage(petFrameB, 176 + NorlevanPets.offsetX - 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawImage(petFrameA, 176 + NorlevanPets.offsetX - 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                        if (loadPercent < 20) {
                            g.drawImage(ropeLeft, 176 + NorlevanPets.offsetX + 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (loadPercent >= 20 && loadPercent < 40) {
                            g.drawImage(ropeMid, 176 + NorlevanPets.offsetX + 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (loadPercent >= 40 && loadPercent < 60) {
                            g.drawImage(ropeRight, 176 + NorlevanPets.offsetX + 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (loadPercent >= 60 && loadPercent < 80) {
                            g.drawImage(ropeFar, 176 + NorlevanPets.offsetX + 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (loadPercent >= 80 && petFrameDone != null && bannerImage != null) {
                            g.drawImage(petFrameDone, 176 + NorlevanPets.offsetX - 20, 176 + NorlevanPets.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                            g.drawImage(bannerImage, 176 + NorlevanPets.offsetX + 20, 176 + NorlevanPets.offsetY - bannerImage.getHeight() / 2,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        // Setting 321 lets the level branch's scrollTicks >= 320 test pass as soon
                        // as the level reports loaded.
                        scrollTicks = 321;
                        return;
                    }
                }
                break;
            case 3:
                paintScore(g);
                return;
            default:
                return;
        }
    }

    /**
     * Runs one game step. A pending mode is loaded through step first, and nothing else happens in
     * a tick where step is not yet done. Only when step returns true does the new mode become
     * current and pendingMode clear.
     */
    public final void tick(int keys) {
        if (pendingMode > -1) {
            if (!step()) {
                return;
            }
            currentMode = pendingMode;
            pendingMode = -1;
        }
        switch (currentMode) {
            case 0:
                introScreen.update();
                return;
            case 1:
                subScreen.update();
                return;
            case 2:
                // levelToLoad comes from the level-select code on the score screen. It resets the
                // cutscene clock and prepares that level.
                if (levelToLoad >= 0) {
                    scrollTicks = -1;
                    NorlevanPets.instance.nextLevel = levelToLoad;
                    NorlevanPets.instance.prepareLevel(levelToLoad);
                    levelToLoad = -1;
                }

                // While the cutscene images load, each tick runs one SpriteLoader.loadNext step,
                // whose return value becomes the new percentage. Flags.ready stays false and
                // NorlevanPets.busy stays true until it reaches 100. At that point scrollTicks is
                // set to 1 to start the cutscene, the counters reset, and looping sound 2 starts
                // when sound is on.
                if (loadingDone && inGame) {
                    Flags.ready = false;
                    NorlevanPets.busy = true;
                    if (progressPercent < 100) {
                        progressPercent = SpriteLoader.loadNext(loadStep);
                        loadStep++;
                    } else {
                        Flags.ready = true;
                        System.out.println("isLoadingEnable become f" + loadingDone);
                        scrollTicks = 1;
                        loadStep = 1;
                        progressPercent = 0;
                        loadingDone = false;
                        NorlevanPets.busy = false;
                        if (NorlevanPets.soundOn) {
                            NorlevanPets.stopSound();
                            NorlevanPets.playSound((byte) 2, true);
                            System.out.println("here loooop");
                        }
                    }
                }

                // Ordinary levels (1 and up, except 21 and 42) start without a cutscene. inGame is
                // cleared, the loading picture uses the menu background, and nextLevel is reset to
                // -1 so this branch runs once.
                if (level == null && NorlevanPets.instance.nextLevel >= 1 && NorlevanPets.instance.nextLevel != 21 && NorlevanPets.instance.nextLevel != 42) {
                    try { Thread.sleep(1000L); } catch (Exception ex) {}
                    inGame = false;
                    showBackground = true;
                    background = PetMenuScreen.createBackground(true);
                    NorlevanPets.instance.startLevel(NorlevanPets.instance.nextLevel);
                    level = NorlevanPets.instance.level;
                    NorlevanPets.instance.nextLevel = -1;
                    return;
                } else if (level == null && scrollTicks < 0) {
                    // Levels 0, 21 and 42 start with the cutscene, and only while scrollTicks is
                    // negative. modeIndex records which of the three it is, and the loading
                    // picture uses a black fill instead of a background.
                    if (NorlevanPets.instance.nextLevel == 0 || NorlevanPets.instance.nextLevel == 21 || NorlevanPets.instance.nextLevel == 42) {
                        try { Thread.sleep(1000L); } catch (Exception ex) {}
                        inGame = true;
                        scrollTicks = -1;
                        if (NorlevanPets.instance.nextLevel == 0) modeIndex = 0;
                        else if (NorlevanPets.instance.nextLevel == 21) modeIndex = 1;
                        else modeIndex = 2;
                        showBackground = false;
                        NorlevanPets.instance.startLevel(NorlevanPets.instance.nextLevel);
                        level = NorlevanPets.instance.level;
                        return;
                    }
                }

                if (level != null) {
                    level.update(keys);
                    // On completion the next level is the current one, advanced by one unless
                    // retryLevel is set. The level is unloaded, both references to it are dropped,
                    // and screenManager is set to mode 3. scoreFinished is cleared, since the
                    // mode-3 tally reads it.
                    if (level.isLevelComplete()) {
                        NorlevanPets.instance.nextLevel = NorlevanPets.currentLevel;
                        if (!NorlevanPets.retryLevel) {
                            NorlevanPets.instance.nextLevel++;
                        }
                        level.unload();
                        level = null;
                        NorlevanPets.instance.level = null;
                        NorlevanPets.instance.screenManager.setMode(3);
                        scoreFinished = false;
                    }
                }
                return;
            case 3:
                tickScore();
                return;
            default:
                return;
        }
    }

    /**
     * Drops whatever screens and level are active before recording the new mode. currentMode
     * becomes -1, so paint and tick do nothing for the old mode until the next tick's step
     * succeeds.
     */
    public final void setMode(int mode) {
        if (introScreen != null) {
            LoadScreen.unloadImages();
            introScreen = null;
        }
        if (subScreen != null) {
            subScreen = null;
        }
        if (level != null) {
            level.unload();
            level = null;
        }
        pendingMode = mode;
        currentMode = -1;
    }

    /**
     * Sends a key to every screen that exists, not just the active mode, and appends "3" to
     * Flags.trace on each call. Exceptions from any handler are swallowed.
     */
    public final void handleKey(int keyCode) {
        try {
            Flags.trace += "3";
            if (introScreen != null && LoadScreen.screen != 0) {
                introScreen.handleKey(keyCode);
            }
            if (currentMode == 3) {
                handleCodeEntry(keyCode);
            }
            if (subScreen != null) {
                subScreen.handleKey(keyCode);
            }
            // Skip the intro
            if ((keyCode == -5 || keyCode == -6 || keyCode == '5') && inGame && scrollTicks > 1) {
                // scrollTicks > 1 holds only after loading finished and the cutscene painted at
                // least once; 53 is the MIDP code for the 5 key. Jumping to 320 makes the next
                // paint pass reach 321 and run the release branch.
                scrollTicks = 320;
                titleVisible = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records a game-over score. If it beats the sixth entry, the first entry it beats is found
     * from the top, lower entries shift down one place, and the score goes in with a three-space
     * name; rank = 20 ends the search. For [900, 800, 700, 600, 500, 400] and 650, rank 3 wins and
     * the list becomes [900, 800, 700, 650, 600, 500]. Either way the save resets to the current
     * level with 2 lives and the menu images reload.
     */
    private static void saveScore(long score) {
        NorlevanPets.busy = true;
        int last = 5;
        if (score > Integer.parseInt(NorlevanPets.playerScores[last])) {
            int rank = -1;
            while (rank <= 5) {
                rank++;
                if (score > Integer.parseInt(NorlevanPets.playerScores[rank])) {
                    int slot = 5;
                    if (rank < 5) {
                        while (slot > rank) {
                            NorlevanPets.playerScores[slot] = NorlevanPets.playerScores[slot - 1];
                            NorlevanPets.playerNames[slot] = NorlevanPets.playerNames[slot - 1];
                            slot--;
                        }
                    }
                    NorlevanPets.playerScores[rank] = String.valueOf(score);
                    NorlevanPets.playerNames[rank] = "   ";
                    NorlevanPets.nameEntry = true;
                    NorlevanPets.nameRow = rank;
                    rank = 20;
                }
            }
            // PetMenuScreen state 6 is set only when the score ranked.
            PetMenuScreen.screenState = 6;
        }
        NorlevanPets.pendingScore = 0L;
        NorlevanPets.savedLevel = NorlevanPets.currentLevel;
        NorlevanPets.savedLives = 2;
        NorlevanPets.saveGame();
        NorlevanPets.instance.screenManager.setMode(1);
        try {
            SpriteLoader.headerImage = SpriteLoader.loadImage(56);
            SpriteLoader.petImage = SpriteLoader.loadImage(39);
            SpriteLoader.cornerImage = SpriteLoader.loadImage(37);
        } catch (Exception ignored) {
        }
        NorlevanPets.busy = false;
    }

    /**
     * Resets the tally. The target is this level's score plus bonus, and the row and frame
     * counters restart at 0 so the first row counts up from nothing.
     */
    private static void initStats() {
        statsTotalTarget = NorlevanPets.instance.levelScore + NorlevanPets.instance.timeBonus;
        scoreFinished = false;
        statsRow = 0;
        scoreTick = 0;
        statsFrame = 0;
    }

    /**
     * Builds the tally backdrop from the menu background, with statsBgA painted at x 24 and both
     * sprites clipped to the backdrop's size. It always returns true, so step switches to mode 3
     * in the same tick.
     */
    private static boolean loadStatsImages() {
        statsBgA = SpriteLoader.loadSprite(3);
        statsBgB = SpriteLoader.loadSprite(8);
        backdrop = PetMenuScreen.createBackground(true);
        statsBgA.setArea(0, 0, backdrop.getWidth(), backdrop.getHeight());
        statsBgB.setArea(0, 0, backdrop.getWidth(), backdrop.getHeight());
        statsBgA.paint(backdrop.getGraphics(), 24, 0);
        return true;
    }

    // Draws one score row; the row being revealed counts up over 8 ticks.
    private int drawScoreRow(Graphics g, String label, int value, int row, boolean animated) {
        // Animated rows not yet reached are skipped and contribute 0, and rows already passed show
        // their full value.
        if (statsRow < row && animated) {
            return 0;
        }
        int displayVal = value;
        if (statsRow == row && animated) {
            // Integer arithmetic: value 500 at scoreTick 3 shows 1500 / 8 = 187, and scoreTick 0
            // shows 0.
            displayVal = value * scoreTick / 8;
        }
        // Rows are spaced one line plus 2 pixels apart, offset by 6 rows, so row 0 sits six lines
        // down. Labels start at x 66, and values are right-aligned to end at x 234.
        int y = (NorlevanPets.lineHeight + 2) * (row + 6);
        String s = String.valueOf(displayVal);
        SpriteLoader.drawText(g, false, label, 66, y + 5, false);
        SpriteLoader.drawText(g, false, s, 234 - SpriteLoader.textWidth(s), y + 5, false);
        return displayVal;
    }

    /**
     * While counting (statsRow up to 3), each pass redraws the backdrop, the title, the level and
     * bonus rows, the lives and the running total. The total is totalScore plus the amounts shown
     * so far in the two rows, and it is kept in displayedScore for finishScore. With statsRow past
     * 3 and no finishing key yet, a pass draws nothing.
     */
    private void paintScore(Graphics g) {
        System.out.println("Cscore_paint");
        if (!scoreFinished && statsRow <= 3) {
            g.drawImage(backdrop, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);
            SpriteLoader.drawText(g, false, LoadScreen.messages[6], 64 + 14 * (LoadScreen.messages[6].length() + 3) / SpriteLoader.fontScale / 2 - 16, 109, false);
            int shownSum = 0;
            shownSum += drawScoreRow(g, LoadScreen.messages[7], NorlevanPets.instance.levelScore, 0, true);
            shownSum += drawScoreRow(g, LoadScreen.messages[8], NorlevanPets.instance.timeBonus, 1, true);
            // Up to row 2, statsBgA is repainted onto the backdrop. From row 3, busy is released
            // and bars with message 30 are drawn.
            if (statsRow <= 2) {
                statsBgA.paint(backdrop.getGraphics(), 24, 0);
            } else if (statsRow > 2 && !scoreFinished) {
                NorlevanPets.busy = false;
                PetMenuScreen.drawBars(LoadScreen.messages[30], null, g);
            }

            // Extra life for reaching the score threshold
            if (displayedScore >= NorlevanPets.nextLifeScore) {
                // Each extra life raises the threshold by half of itself plus 1000 times (lives +
                // 1), counted before the gain. From 10000 with 2 lives it becomes 10000 + 5000 +
                // 3000 = 18000. Lives cap at 9, but the threshold still rises.
                NorlevanPets.nextLifeScore += NorlevanPets.nextLifeScore / 2 + 1000 * (NorlevanPets.lives + 1);
                if (NorlevanPets.lives < 9) NorlevanPets.lives++;
            }
            // The icon row is centred on x 176 by starting half its total width to the left. Three
            // icons 16 wide start at 176 - 24 = 152.
            for (int icon = 0; icon < NorlevanPets.lives; icon++) {
                g.drawImage(SpriteLoader.lifeIcon,
                        176 + icon * SpriteLoader.lifeIcon.getWidth() + NorlevanPets.offsetX - NorlevanPets.lives * SpriteLoader.lifeIcon.getWidth() / 2,
                        98 + NorlevanPets.offsetY + 90, 0);
            }
            // Row 4 is not animated, so it always shows the total, including the amounts of partly
            // counted rows.
            drawScoreRow(g, LoadScreen.messages[9], NorlevanPets.instance.totalScore + shownSum, 4, false);
            displayedScore = NorlevanPets.instance.totalScore + shownSum;
        } else if (scoreFinished) {
            // Finishing paints a fresh background, drops the tally images, resets the cutscene
            // clock and hands over to finishScore.
            backdrop = PetMenuScreen.createBackground(true);
            g.drawImage(backdrop, NorlevanPets.offsetX, NorlevanPets.offsetY, 0);
            backdrop = null;
            statsBgA = null;
            statsBgB = null;
            scrollTicks = -1;
            finishScore();
        }
    }

    /**
     * Advances the tally one frame per tick. scoreTick runs 1 to 7 and then wraps to 0, and each
     * wrap moves statsRow on; at statsFrame 8 the second row begins. Once scoreFinished is set, it
     * instead clears the level and bonus scores, adds statsTotalTarget to totalScore and refreshes
     * the totals.
     */
    private static void tickScore() {
        if (!scoreFinished) {
            statsFrame++;
            scoreTick = statsFrame % 8;
            if (scoreTick == 0) {
                statsRow++;
            }
        }
        if (scoreFinished) {
            NorlevanPets.instance.levelScore = 0;
            NorlevanPets.instance.timeBonus = 0;
            NorlevanPets.instance.totalScore += statsTotalTarget;
            NorlevanPets.instance.updateTotals();
        }
    }

    // Level select code: 3, 1, two digits, then '#'.
    private static void handleCodeEntry(int keyCode) {
        // While codeEntry is on, each key other than # fills the next empty slot of codeDigits,
        // where -1 marks empty. The first key must be 3 (code 51) and the second 1 (code 49), or
        // the code resets. The next two keys store keyCode - 48, the digit for number keys, and a
        // fifth key resets.
        if (NorlevanPets.codeEntry && keyCode != '#') {
            if (NorlevanPets.codeDigits[0] == -1) {
                if (keyCode == '3') {
                    NorlevanPets.codeDigits[0] = 3;
                } else {
                    NorlevanPets.resetCode();
                }
            } else if (NorlevanPets.codeDigits[1] == -1) {
                if (keyCode == '1') {
                    NorlevanPets.codeDigits[1] = 1;
                } else {
                    NorlevanPets.resetCode();
                }
            } else if (NorlevanPets.codeDigits[2] == -1) {
                NorlevanPets.codeDigits[2] = keyCode - 48;
            } else if (NorlevanPets.codeDigits[3] == -1) {
                NorlevanPets.codeDigits[3] = keyCode - 48;
            } else {
                NorlevanPets.resetCode();
            }
        }
        // Keys -6, -5 and 5 (code 53) end the tally by setting scoreFinished. A 5 that the code
        // took after its 3 is a digit only, so a code with a 5 can be completed.
        if (keyCode == '5' && NorlevanPets.codeEntry && NorlevanPets.codeDigits[0] != -1) {
            return;
        }
        switch (keyCode) {
            case -6:
            case -5:
            case '5':
                scoreFinished = true;
                return;
            case '#':
                // The # key (code 35) closes entry. With prefix 3, 1 and two digits, the level
                // index is the two-digit number minus one, so 3 1 0 7 # selects index 6. Indexes
                // outside 0 to 42 reset the code, while a valid one goes to tick through
                // levelToLoad, the state changes to 2, and the tally finishes at once.
                NorlevanPets.codeEntry = false;
                if (NorlevanPets.codeDigits[0] == 3 && NorlevanPets.codeDigits[1] == 1) {
                    if (NorlevanPets.codeDigits[2] == -1 || NorlevanPets.codeDigits[3] == -1) {
                        NorlevanPets.resetCode();
                        return;
                    }
                    NorlevanPets.chosenLevel = (NorlevanPets.codeDigits[2] * 10 + NorlevanPets.codeDigits[3]) - 1;
                    if (NorlevanPets.chosenLevel < 0 || NorlevanPets.chosenLevel >= 43) {
                        NorlevanPets.resetCode();
                        return;
                    } else {
                        levelToLoad = NorlevanPets.chosenLevel;
                        NorlevanPets.changeState(2);
                        NorlevanPets.codeEntry = false;
                        finishScore();
                        return;
                    }
                }
                NorlevanPets.resetCode();
                return;
            default:
                return;
        }
    }

    /**
     * With lives at 0 or more, screenManager is set to mode 2 and the game is saved to resume at the
     * next level, with the current lives and displayedScore pending. With negative lives, the
     * score goes through saveScore instead.
     */
    private static void finishScore() {
        System.out.println("CScore_end");
        if (NorlevanPets.lives >= 0) {
            NorlevanPets.instance.screenManager.setMode(2);
            NorlevanPets.pendingScore = displayedScore;
            NorlevanPets.savedLevel = NorlevanPets.currentLevel + 1;
            NorlevanPets.savedLives = NorlevanPets.lives;
            NorlevanPets.saveGame();
            return;
        }
        saveScore(displayedScore);
    }
}
