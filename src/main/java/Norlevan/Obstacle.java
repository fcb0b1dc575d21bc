/*
 * Moves one bouncing piece using 8-bit fixed-point positions. init stores the start parameters,
 * picks a behaviour from the mode and calls enter, which places the piece on the tile map and
 * restarts its arc through resetPosition and layout. Each update adds velocityY to phase, derives
 * fixedY from phase squared below topY and adds velocityX to fixedX. It then bounces off the
 * play-area edges and off the tile flags of every row crossed. Taps and hits either advance the
 * stage through beginMove or hand drawing and updating over to the effect pool through explode;
 * slideFrames is static and so shared by every instance.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Pion rebondissant : il se déplace par rebonds sur les bords de l'écran
 * ainsi que sur les cases solides de la carte, selon le comportement de son type.
 */
public final class Obstacle extends Actor {
    /**
     * Scaled by NorlevanPets.scale; it is also the default initialSpeed, so at the start of an arc
     * phase first drops by this amount on each update.
     */
    public static final int blockSize = 32 * NorlevanPets.scale;
    /**
     * Added to fixedX on every update; with a scale of 1 that is 192/256 = 0.75 pixel per update.
     */
    public static final int kickSpeed = 192 * NorlevanPets.scale; // vitesse horizontale, en fixed point
    public static final int riseSpeed = 40 * NorlevanPets.scale;

    // facteur d'amorti
    public static int slideFrames = 0;

    public int scaledWidth; // dimensions réelles de l'objet, compte-tenu
    public int scaledHeight; // de l'échelle d'agrandissement.

    public int frameWidth; // dimensions de la forme, avant mise à l'échelle
    public int frameHeight;

    /**
     * Created in init just before enter; layout, resetPosition, update and collideTile all read
     * its width and height, so it must exist before enter runs.
     */
    public Hitbox shape = null;

    public int flashTimer; // compteur de clignotement

    /**
     * Always posX << 8 after a reset; the low 8 bits collect the fractions of velocityX, so speeds
     * below one pixel per update still move the piece.
     */
    public int fixedX; // position courante en fixed point
    public int fixedY;
    public int posX; // position courante en pixels
    public int posY;
    public int prevX; // position précédente en pixels
    public int prevY;

    /**
     * Row of the previous update; update compares it with the current row to test every row
     * crossed in one step.
     */
    public int lastRow; // mémorise la dernière ligne de mosaique explorée

    public int offsetX; // décalage de l'image centrée dans sa case
    public int offsetY;

    public int screenHeight;
    public int velocityX;
    /**
     * Set by computeFloor; translateImpact adds it to the distance to the floor to get the bounce
     * frontier, and uses floorY - scaledHeight to size the next arc.
     */
    public int floorY;                 // décalage du sol, en pixels
    /**
     * If a bounce would leave the arc apex lower than floor + bounceMargin + height,
     * translateImpact raises topY to that value.
     */
    public int bounceMargin = 10;      // marge de rebond lorsque la balle est trop basse
    /**
     * Apex of the arc, measured upward from screenHeight; at phase 0 the piece sits at posY =
     * screenHeight - topY.
     */
    public int topY;
    /**
     * Fixed-point distance from the apex; the drop below the apex is phase*phase >> 8. For
     * example, phase 2560 gives 2560*2560 >> 8 = 25600, which is 100 pixels below the apex.
     */
    public int phase;
    /**
     * Added to phase on each update. A negative value brings the piece up toward the apex; the
     * sign flips when phase reaches zero.
     */
    public int velocityY;            // V = amplitude de la vitesse
    public int frameSlot;
    public int frameIndex;
    public int savedState;

    /**
     * While it is 0 or more, tick counts it down; when it goes below zero, shape.frame gets
     * savedState back. -1 means no restore is pending.
     */
    public int countdown = -1; // comptage à rebours avant restauration de la frame mémorisée

    public int initialSpeed = blockSize; // vitesse initiale de la phase verticale

    /**
     * Added to topY; its integer square root, shifted by 8, becomes the starting phase, so the arc
     * starts angleBase pixels below its apex.
     */
    public int angleBase = 0;

    public int mode;

    public TileMap tileMap; // carte du niveau

    public int kind = 0; // type de pion
    /**
     * Set by frameFor to the behaviour's index for the current frame; it selects the row of
     * tileMap.frameSizes and is passed to tileMap.flagsAt.
     */
    public int subIndex = 0;
    public int frameCount = 3;   // le nombre d'étapes de cet objet
    /**
     * Takes the initial value 3 of frameCount when the object is built.
     */
    public int frameCountCopy = frameCount; // initialement, le nombre d'étapes du pion
    public int firstFrame = 14; // l'indice de sa première image
    /**
     * Copied into scaledSpeeds by init; computeFloor reads each entry as a fraction of 256, so 250
     * gives about 98 percent of the free height.
     */
    public int[] multipliers = {250, 250, 180, 180, 100, 100};
    public int[] scaledSpeeds; // vitesses de déplacement étalonnées

    public int stepAmount;
    public int gridSize;

    /**
     * scaledWidth = frameWidth * scaleX >> 8; 256 keeps the size and 512 doubles it.
     */
    public int scaleX;          // échelle selon X, en fixed point (256 = 100%)
    public int scaleY;        // ...idem, mais selon Y

    public Sprite effectSprite;
    private int effectWidth;          // dimensions de l'effet
    private int effectHeight;
    private int effectTimer;
    public EffectPool effects;
    public Behaviour behaviour;
    private boolean passive; // si vrai, le pion n'est pas inscrit auprès du niveau
    private int startCol; // colonne de départ, passée en paramètre
    private int startRow; // idem, en ligne
    private int startFrame;  // première frame au départ
    private int startDir;    // sens horizontal de départ

    /**
     * Set again on every update at the screen edges; collideTile skips any axis already handled by
     * an edge during the same update.
     */
    private boolean hitFloor;       // le sol a t'il été touché lors de la translation verticale ?
    private boolean hitCeiling;       // le toit a t'il été touché lors du rebond ?
    private boolean hitLeftWall;       // le bord gauche a t'il été touché lors du rebond ?
    private boolean hitRightWall;       // le bord droit a t'il été touché lors du rebond ?

    /**
     * Pixel movement since the previous update; its sign decides which wall, floor or ceiling can
     * apply.
     */
    public int deltaX;                // offset horizontal à chaque déplacement

    private int deltaY;                // offset vertical à chaque déplacement
    /**
     * Recomputed by layout, beginMove and resetPosition from NorlevanPets.offsetX and offsetY and
     * the 352-pixel play area.
     */
    private int minY, minX;             // limitations des zones de déplacement
    private int maxY, maxX;
    /**
     * Half the gap between the cell span (cells * 22) and the shape size. A negative marginY is
     * made positive and moves maxY down.
     */
    public int marginX, marginY;          // tolérance de collision aux bords de l'écran

    {
        // Score added by each explode.
        stepAmount = 8;
        gridSize = 16;

        scaleX = 256;          // le zoom de base de l'image
        scaleY = 256;

        // -1 means no effect is drawn; triggerEffect starts it.
        effectTimer = -1;
        behaviour = null;
        effects = new EffectPool();
    }

    /**
     * Modes 1 to 3 set a behaviour and its first sprite index; 4 and 5 set a behaviour and keep
     * the current firstFrame; 6 and 7 leave behaviour unchanged; every other value, 0 included,
     * uses IdleBehaviour with firstFrame 14.
     */
    private void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.behaviour = new WalkBehaviour(this);
                this.firstFrame = 40;
                break;
            case 2:
                this.behaviour = new RollBehaviour(this);
                this.firstFrame = 57;
                break;
            case 3:
                this.behaviour = new JumpBehaviour(this);
                this.firstFrame = 30;
                break;
            case 4:
                behaviour = new FlyBehaviour(this);
                break;
            case 5:
                behaviour = new FallBehaviour(this);
                break;
            case 6:
            case 7:
                // aucun comportement associé
                break;
            default:
                behaviour = new IdleBehaviour(this);
                firstFrame = 14;
                break;
        }
    }

    /**
     * Lets the behaviour prepare, then derives the scaled size, offsets, margins and limits from
     * the current shape. For example, with 1 cell and an 18-pixel-wide shape, offsetX = (22 - 18)
     * / 2 = 2. With a 30-pixel-tall shape, marginY = -4, which becomes 4, and maxY =
     * NorlevanPets.offsetY + 352 - 22 + 4 - 2.
     */
    private void layout() {
        behaviour.prepare();

        frameWidth = shape.width;
        frameHeight = shape.height;
        // dimensionnement de la collision opaque, selon l'échelle du sprite
        scaledWidth = (frameWidth * scaleX) >> 8;
        scaledHeight = (frameHeight * scaleY) >> 8;

        // calcul du décalage interne du sprite dans sa case telle qu'elle apparait au joueur
        int cells = 1;
        // A subIndex beyond frameSizes counts as a single cell.
        if (subIndex < tileMap.frameSizes.length) {
            cells = tileMap.frameSizes[subIndex][1];
        }
        this.offsetX = (cells * 22 - shape.width) / 2;
        this.offsetY = (cells * 22 - shape.height) / 2;

        // limites de la zone de jeu
        this.maxX = 352 + NorlevanPets.offsetX;
        this.minX = NorlevanPets.offsetX;
        this.minY = NorlevanPets.offsetY - 5;

        slideFrames = 0;

        this.marginX = (cells * 22 - shape.width) / 2;
        this.marginY = (cells * 22 - shape.height) / 2;

        // affectation du bord maximum de déplacement vertical
        this.maxY = NorlevanPets.offsetY + 352 - 22;

        // ajustement des limites de la zone dynamique de déplacement
        if (marginY < 0) {
            marginY = -marginY;
            maxY = NorlevanPets.offsetY + 352 - 22 + marginY - 2;
        }

        effects.active = false;
    }

    /**
     * Maps a frame to a sprite index, firstFrame + behaviour index. For example, mode 2 with index
     * 1 gives 57 + 1 = 58. It stores the index in subIndex as a side effect and returns -1 once
     * the index reaches frameCount.
     */
    private int frameFor(int frame) {
        int index = behaviour.indexFor(frame);
        subIndex = index;
        if (index >= this.frameCount) {
            return -1;
        }
        return this.firstFrame + index;
    }

    /**
     * Returns a pixel offset of scaledSpeeds[step] * (screenHeight - tileHeight) >> 8. For
     * example, 250 with screenHeight 352 and tile height 22 gives 250 * 330 >> 8 = 322. A step
     * past the table gives the full screenHeight.
     */
    private int computeFloor(int frame) {
        int step;
        int offset = 0; // exceptionnellement en pixels, pour éviter le fixed point
        if ((step = behaviour.indexFor(frame)) < scaledSpeeds.length) {
            offset = (this.scaledSpeeds[step] * (screenHeight - tileMap.tileHeight)) >> 8;
        } else {
            offset = screenHeight;
        }
        return offset;
    }

    /**
     * Returns -1 and changes nothing when frame is past the last stage. Otherwise frameSlot must
     * be set before resetPosition, which loads that frame into shape. The arc then restarts from
     * the current position and the floor is recomputed for the new frame.
     */
    public final int beginMove(int frame) {
        int slot;
        if ((slot = frameFor(frame)) == -1) {
            return -1;
        }
        this.frameSlot = slot;
        this.resetPosition();
        this.floorY = computeFloor(frame);
        behaviour.setFrame(frame);
        frameIndex = frame;

        // calcul du décalage interne du sprite dans sa case telle qu'elle apparait à l'écran
        int cells = 1;
        if (subIndex < tileMap.frameSizes.length) {
            cells = tileMap.frameSizes[subIndex][1];
        }
        frameWidth = shape.width;
        frameHeight = shape.height;
        // dimensionnement de la collision opaque, selon l'échelle du sprite
        scaledWidth = (frameWidth * scaleX) >> 8;
        scaledHeight = (frameHeight * scaleY) >> 8;

        this.offsetX = (cells * 22 - shape.width) / 2;
        this.offsetY = (cells * 22 - shape.height) / 2;
        this.maxX = 352 + NorlevanPets.offsetX;
        this.minX = NorlevanPets.offsetX;
        slideFrames = 0;
        this.minY = NorlevanPets.offsetY - 5;

        this.marginX = (cells * 22 - shape.width) / 2;
        this.marginY = (cells * 22 - shape.height) / 2;

        // affectation du bord maximum de déplacement vertical de l'image
        this.maxY = NorlevanPets.offsetY + 352 - 22;

        // ajustement des limites de la zone dynamique de déplacement
        if (marginY < 0) {
            marginY = -marginY;
            maxY = NorlevanPets.offsetY + 352 - 22 + marginY - 2;
        }

        return slot;
    }

    /**
     * Moves the piece and restarts its arc there. Unlike resetPosition, topY is measured against
     * 352 rather than screenHeight.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.prevX = posX;
        this.prevY = posY;

        this.fixedX = (this.posX << 8);
        this.fixedY = (this.posY << 8);

        this.topY = 352 - this.posY + this.angleBase;
        // isqrt(angleBase) << 8 squared and shifted gives about angleBase pixels. For example,
        // angleBase 16 gives phase 1024 and a drop of 16 pixels, which cancels the +16 in topY, so
        // the arc passes through posY.
        this.phase = NorlevanPets.isqrt(this.angleBase) << 8; // phase de départ de la translation verticale
        this.velocityY = -this.initialSpeed;

        this.floorY = computeFloor(this.frameIndex);
    }

    /**
     * Loads frameSlot into shape before layout so sizes come from the new frame. floorY = topY is
     * temporary: beginMove and enter overwrite it with computeFloor. Modes 4 and up get 2 extra
     * pixels of floor.
     */
    private void resetPosition() {
        this.shape.setFrame(this.frameSlot);
        this.layout();
        this.prevX = posX;
        this.prevY = posY;

        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;

        this.topY = this.screenHeight - this.posY + this.angleBase;
        this.phase = NorlevanPets.isqrt(this.angleBase) << 8; // phase de départ de la translation verticale
        this.velocityY = -this.initialSpeed;
        this.floorY = this.topY;

        // calcul du décalage interne du sprite dans sa case telle qu'elle apparait à l'écran
        int cells = 1;
        if (subIndex < tileMap.frameSizes.length) {
            cells = tileMap.frameSizes[subIndex][1];
        }

        slideFrames = 0;
        // dimensions de l'ecran de jeu
        this.maxX = 352 + NorlevanPets.offsetX;
        this.minX = NorlevanPets.offsetX;
        this.minY = NorlevanPets.offsetY - 5;

        this.offsetX = (cells * 22 - shape.width) / 2;
        this.offsetY = (cells * 22 - shape.height) / 2;
        this.marginX = (cells * 22 - shape.width) / 2;
        this.marginY = (cells * 22 - shape.height) / 2;

        // affectation du bord maximum de déplacement vertical de l'image
        this.maxY = NorlevanPets.offsetY + 352 - 22;

        // ajustement des limites de la zone dynamique de déplacement
        if (marginY < 0) {
            marginY = -marginY;
            maxY = NorlevanPets.offsetY + 352 - 22 + marginY - 2;
        }

        if (mode >= 4) {
            maxY += 2;
        }
    }

    // chargement préalable des images de chaque étape du pion
    private void loadEffects() {
        for (int i = 0; i < frameCount; i++) {
            NorlevanPets.instance.level.spriteCache.getSprite(firstFrame + i);
        }
    }

    /**
     * Works only from values saved by init, so it can run again later to restart the piece.
     */
    public final void enter() {
        flashTimer = 0;

        int col = startCol; // colonne de départ dans la map
        int row = startRow; // ligne de départ
        int direction = startDir; // sens de la translation horizontale
        int frame = startFrame; // frame courante de départ

        // inscription auprès du niveau courant
        if (!this.passive) {
            // Passive pieces are never added to the level's actor list.
            NorlevanPets.instance.level.actors.add(this);
        }

        // -1 : départ sur la dernière étape
        if (frame == -1) {
            // A start frame of -1 selects the last stage, frameCount - 1.
            frame = this.frameCount - 1;
        }
        countdown = -1;

        slideFrames = 0;

        this.frameIndex = frame;
        this.frameSlot = this.frameFor(frame);

        this.shape.setFrame(this.frameSlot);

        behaviour.setFrame(frame);
        tileMap = NorlevanPets.instance.level.backdrop;

        posX = col * (tileMap.tileWidth);
        posY = row * (tileMap.tileHeight);

        // Direction 0 moves right, 1 keeps the piece still horizontally, and any other value moves
        // left.
        if (direction == 0) {
            velocityX = kickSpeed;
        } else if (direction == 1) {
            velocityX = 0;
        } else {
            velocityX = -kickSpeed;
        }

        resetPosition();
        floorY = computeFloor(frame);

        shape.reset();

        // Seeds lastRow so the first update only checks the rows actually crossed.
        lastRow = posY / tileMap.tileHeight;

        behaviour.start();
    }

    /**
     * Order matters: scaledSpeeds must exist before setMode and behaviour.load, shape must exist
     * and screenHeight must be set before enter, because resetPosition and computeFloor read both.
     */
    public final void init(int kind, int col, int row, int frame, int direction, boolean passively) {
        this.flashTimer = 0;
        this.passive = passively;

        startCol = col; // pour un fonctionnement par appel décalé
        startRow = row;
        startFrame = frame;
        startDir = direction;

        this.kind = kind;

        this.scaledSpeeds = new int[multipliers.length];

        int j;
        for (j = 0; j < multipliers.length; j++) {
            scaledSpeeds[j] = multipliers[j];
        }

        this.setMode(this.kind);

        for (j = 0; j < multipliers.length; j++) {
            scaledSpeeds[j] = multipliers[j];
        }

        behaviour.load();

        // The pool receives the sprite index just after the last stage, firstFrame + frameCount.
        this.effects.init(firstFrame + frameCount, this);

        if (mode < 4) {
            loadEffects();
        }

        effectSprite = NorlevanPets.instance.level.spriteCache.getSprite(23);
        effectWidth = effectSprite.getWidth();
        effectHeight = effectSprite.getHeight();

        // construction de la fenêtre de collision
        this.shape = new Hitbox();

        screenHeight = 352;
        this.enter();
    }

    /**
     * Drops every reference; after this the piece cannot be updated or painted.
     */
    public final void release() {
        this.shape.release();
        this.shape = null;
        tileMap = null;
        behaviour = null;

        this.multipliers = null;
        this.scaledSpeeds = null;
        effectSprite = null;

        effects.release();
        effects = null;
    }

    /**
     * Only forwards to Actor when the state actually changes.
     */
    public final void setActive(boolean b) {
        if (b == super.active) {
            return;
        }
        super.setActive(b);
    }

    /**
     * While the effect pool is active it alone draws the piece.
     */
    public final void paint(Graphics g) {
        if (effects.active) {
            effects.paint(g);
            return;
        }
        if (super.active) {
            behaviour.draw(g);

            // affichage de l'effet, centré sur le pion
            if (effectTimer >= 0) {
                effectTimer--;
                // Centres the effect on the piece: for example, posX 100, scaledWidth 40 and
                // effectWidth 20 give 100 + 20 - 10 = 110.
                int effectX = posX + (this.scaledWidth / 2) - (effectWidth / 2);
                int effectY = posY + (this.scaledHeight / 2) - (effectHeight / 2);
                effectSprite.setPosition(effectX + NorlevanPets.offsetX, effectY + NorlevanPets.offsetY);
                effectSprite.paint(g);
            }
        }
    }

    /**
     * Acts only while the piece falls. It flips velocityY so phase now falls toward the apex,
     * picks a new apex, and resets the horizontal speed to kickSpeed in the current direction;
     * zero stays zero. With avoid 0 (screen floor) the first branch needs topY to equal the
     * frontier; with avoid 1 (tile floor) any topY at or below it qualifies.
     */
    private void translateImpact(int avoid) {
        int frontier;

        if (this.velocityY > 0) { // rapide sens haut->bas
            this.velocityY = -this.velocityY;
            int floor = screenHeight - posY - this.scaledHeight;
            frontier = floor + this.floorY;

            int elasticMargin = floor + this.bounceMargin + this.scaledHeight;

            if (topY <= frontier && (avoid != 0 || topY >= frontier)) {
                if (topY < elasticMargin) // si la balle est trop basse
                {
                    topY = elasticMargin;
                    phase = NorlevanPets.isqrt((bounceMargin) << 16);
                    fixedY = ((screenHeight - topY) << 8) + ((this.phase * this.phase) >> 8);
                    posY = fixedY >> 8;
                } else {
                    // Chooses the phase so the arc passes through the current posY: a piece d
                    // pixels below the apex gets isqrt(d << 16), about sqrt(d) * 256, whose square
                    // >> 8 is d pixels again.
                    phase = NorlevanPets.isqrt((topY - (screenHeight - posY)) << 16);
                    fixedY = ((screenHeight - topY) << 8) + ((this.phase * this.phase) >> 8);
                    posY = fixedY >> 8;
                }
            } else // le rebond normal
            {
                this.topY = frontier;
                // Sizes the new arc so the drop from the frontier apex is floorY - scaledHeight
                // pixels.
                phase = NorlevanPets.isqrt((this.floorY - this.scaledHeight) << 16);
                fixedY = ((screenHeight - topY) << 8) + ((this.phase * this.phase) >> 8);
                posY = fixedY >> 8;
            }

            if (slideFrames > 0) {
                if (this.velocityX > 0) {
                    this.velocityX = kickSpeed + (slideFrames >> 1) - NorlevanPets.random(slideFrames);
                } else if (this.velocityX < 0) {
                    this.velocityX = -kickSpeed + (slideFrames >> 1) - NorlevanPets.random(slideFrames);
                }
            } else {
                if (this.velocityX > 0) {
                    this.velocityX = kickSpeed;
                } else if (this.velocityX < 0) {
                    this.velocityX = -kickSpeed;
                }
            }
            behaviour.bounced();
        }
    }

    /**
     * Only acts while the piece climbs (velocityY negative); flipping the sign sends it back down
     * from the same phase.
     */
    private void reboundUp(int avoid) {
        if (this.velocityY < 0) {
            this.velocityY = -this.velocityY;
            behaviour.rebound();
        }
    }

    /**
     * Only acts while the piece moves right; it keeps any slideFrames jitter.
     */
    private void reflectLeft() {

        if (this.velocityX > 0) {
            if (slideFrames > 0) {
                this.velocityX = -kickSpeed + (slideFrames >> 1) - NorlevanPets.random(slideFrames);
            } else {
                this.velocityX = -kickSpeed;
            }
        }
    }

    /**
     * Mirror of reflectLeft: only acts while the piece moves left.
     */
    private void reflectRight() {
        if (this.velocityX < 0) {
            if (slideFrames > 0) {
                this.velocityX = kickSpeed + (slideFrames >> 1) - NorlevanPets.random(slideFrames);
            } else {
                this.velocityX = kickSpeed;
            }
        }
    }

    private void tick(int cycle) {
        behaviour.advance(cycle);

        // restauration de la frame mémorisée à la fin du compte à rebours
        if (this.countdown >= 0) {
            this.countdown--;
            if (this.countdown < 0) {
                shape.frame = savedState;
            }
        }
    }

    /**
     * The effect pool takes precedence, then flashing: while flashTimer runs, shape.flip
     * alternates on each update and the piece does not move.
     */
    public final void update(int cycle) {
        if (effects.active) {
            effects.tick();
            return;
        }
        if (flashTimer > 0) {
            flashTimer--;
            shape.flip = (flashTimer % 2) == 0;
            return;
        }
        {
            this.phase += this.velocityY;

            // Phase crossing zero means the apex was passed; mirroring both values keeps the speed
            // and starts the descent.
            if (this.phase <= 0) {
                this.velocityY = -this.velocityY; // inversion de sens
                this.phase = -this.phase;
            }

            // trajectoire parabolique : la hauteur dépend du carré de la phase
            this.fixedY = ((screenHeight - this.topY) << 8) + ((this.phase * this.phase) >> 8);

            this.fixedX += this.velocityX;

            posX = this.fixedX >> 8;
            posY = this.fixedY >> 8;

            // Must be computed before any edge or tile correction moves posX or posY.
            deltaX = posX - prevX;
            deltaY = posY - prevY;

            // Cell coordinates in 22-pixel cells, the same size collideTile uses.
            int col = posX / 22;
            int row = posY / 22;

            hitLeftWall = false;
            hitRightWall = false;
            hitFloor = false;
            hitCeiling = false;

            // Edge tests include offsetX on the left side, while minX and maxX already contain it, so
            // the clamps take it off again.
            if (posX + NorlevanPets.offsetX + marginX <= minX && deltaX < 0) // arrivé en bord de limite de jeu vers la gauche
            {
                posX = minX - NorlevanPets.offsetX - marginX; // exclusion du recouvrement
                reflectRight();
                hitLeftWall = true;

            } else if (posX + NorlevanPets.offsetX + shape.width + marginX >= maxX && deltaX > 0) // arrivé en bord droit
            {
                posX = maxX - NorlevanPets.offsetX - shape.width - marginX;

                reflectLeft();
                hitRightWall = true;
            }

            // The floor test runs after the walls, so a corner hit turns both axes in the same
            // update.
            if (posY + NorlevanPets.offsetY - marginY + shape.height >= maxY && deltaY > 0) { // seuil de rebond au sol
                posY = maxY - NorlevanPets.offsetY + marginY - shape.height; // exclusion du recouvrement

                translateImpact(0);

                hitFloor = true;
            } else if (posY + NorlevanPets.offsetY + marginY <= minY && deltaY < 0) // seuil du plafond
            {
                reboundUp(0);
                hitCeiling = true;
            }

            // When more than one row was crossed, rows are visited in travel order, ending at the
            // current row, and the first vertical hit stops the loop. For example, lastRow 3 and
            // row 6 give n = 3 and step 1, so rows 4, 5 and 6 are checked.
            int rowDelta = row - lastRow;

            // parcours dans l'ordre des lignes de mosaique franchies depuis le dernier cycle
            if (rowDelta > 1 || rowDelta < -1) {
                int step = 1;
                if (rowDelta < 0) {
                    step = -1;
                }

                int n = Math.abs(rowDelta);

                for (int start = 0; start < n; start++) {
                    if (collideTile(col, row - step * (n - start - 1))) {
                        break;
                    }
                }
            } else {
                // A move of zero or one row only checks the current row.
                collideTile(col, row);
            }
            lastRow = row;

            prevX = posX;
            prevY = posY;

            tick(cycle);
        }

    }

    // collision avec la case de la carte; bits 8 : bloque à gauche, 4 : à droite, 1 : au sol, 2 : au plafond
    private boolean collideTile(int col, int row) {

        // Only vertical hits return true, which ends the row loop in update; a side hit alone lets
        // later rows still be checked.
        int flags = tileMap.flagsAt(col, row, subIndex);

        if (flags == 0) {
            return false;
        }

        if (!hitLeftWall && (flags & 8) != 0 && deltaX < 0) {
            // Places the piece on the right edge of the blocking cell before sending it right.
            posX = (col + 1) * 22;
            reflectRight();
        } else if (!hitRightWall && (flags & 4) != 0 && deltaX > 0) {
            posX = col * 22;

            System.out.println("onCollideRight(1);");
            reflectLeft();

        }

        if (!hitFloor && (flags & 1) != 0 && deltaY > 0) {
            // Sits the piece on the top of the floor row before the bounce.
            posY = row * 22;

            translateImpact(1);

            return true;
        } else if (!hitCeiling && (flags & 2) != 0 && deltaY < 0) {
            // Places the piece just below the ceiling cell.
            posY = (row + 1) * 22;
            reboundUp(1);
            return true;
        }
        return false;
    }

    /**
     * Horizontal bounds are strict; for y, any point above the bottom edge counts. In mode 3 at
     * frames 3, 6 or 8 the behaviour strikes first; the result always comes from behaviour.onHit.
     */
    public final boolean isHit(int x, int y) {
        boolean hit = false;

        if (((posY + scaledHeight) > (y))
                && (posX < x && x < posX + scaledWidth)) {

            if (mode == 3 && (frameIndex == 3 || frameIndex == 6 || frameIndex == 8)) {
                behaviour.strike();
            }
            hit = behaviour.onHit();
        }
        return (hit);
    }

    /**
     * Always returns true. In mode 3 at frames 3, 6 or 8 it strikes. Below a per-mode limit it
     * advances one stage; for example, mode 1 at frame 3 calls beginMove(4). Otherwise it explodes
     * with effect 0 when critical and 2 when not.
     */
    public final boolean onTap(boolean critical) {
        boolean ok = true;

        if (mode == 3 && (frameIndex == 3 || frameIndex == 6 || frameIndex == 8)) {
            behaviour.strike();
        } else if (mode == 0 && frameIndex < 2
                || mode == 1 && frameIndex < 4 || mode == 2 && frameIndex < 2
                || mode == 3 && frameIndex < 8) {
            ok = true;
            this.beginMove(frameIndex + 1);
        } else {
            if (critical) {
                explode(0);
            } else {
                explode(2);
            }

        }
        return (ok);
    }

    // écart horizontal entre le centre du pion et le point touché; 0 si hors du pion
    public final int touchOffset(int x, int y) {

        if (effects.active) {
            return (0);
        }

        // For example, posX 100, scaledWidth 40 and x 130 give 100 + 20 - 130 = -10; a touch right
        // of the centre gives a negative value.
        if ((posY + scaledHeight > y) && // du sommet au sol de la cellule
                (posX < x && x < posX + scaledWidth)) {
            int offset = posX + (scaledWidth >> 1) - x; // le centre

            if (offset == 0) {
                offset = 1; // 0 est réservé à l'absence de contact
            }
            return (offset);
        }
        return (0);
    }

    /**
     * True when the span x to x + dimension overlaps the piece horizontally and the piece's bottom
     * is below y; always false while the effect pool is active.
     */
    public final boolean overlaps(int x, int y, int dimension) {
        if (effects.active) {
            return (false);
        }

        if ((posX + scaledWidth > x) && (posX < x + dimension) &&
                (posY + scaledHeight > y)) {
            return (true);
        }
        return (false);
    }

    public final void triggerEffect() {
        // Gives two painted frames (timer 1, then 0) before it returns to -1.
        effectTimer = 1;
    }

    /**
     * Does nothing while the effect pool is already active. It advances frameIndex, adds
     * stepAmount (8 by default) to the score and starts the pool at the piece's position; from
     * then on update and paint go to the pool. The mode parameter hides the field and is passed
     * only to spawn.
     */
    public final void explode(int mode) {
        if (effects.active) {
            return;
        }
        ++this.frameIndex;
        NorlevanPets.instance.levelScore += this.stepAmount;
        NorlevanPets.instance.refreshScore();

        effects.spawn(posX, posY, mode);

        NorlevanPets.instance.level.showPopup(posX, posY, this.stepAmount);
    }

    /**
     * Reports true only while the flash countdown runs.
     */
    public final boolean isFinished() {
        if (flashTimer > 0) return true;
        return false;
    }
}
