/*
 * How a piece moves and looks, chosen by its kind in Obstacle.setMode. The piece does the bouncing;
 * a behaviour picks the stage images, sets the bounce heights and reacts to bounces and hits. This
 * base bounces at the piece's own heights and draws its stage sprite.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Behaviour {
    protected final Obstacle piece;
    protected int frame;
    private int ticks;

    public Behaviour(Obstacle piece) {
        this.piece = piece;
    }

    /** Runs once in init, after the bounce heights were copied into scaledSpeeds. */
    public void load() {
    }

    public void prepare() {
    }

    public void start() {
        piece.setActive(true);
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** Stage n shows stage image n. */
    public int indexFor(int frame) {
        return frame;
    }

    public void advance(int cycle) {
        ticks++;
    }

    /** The stage sprite, its animation frames changing every fourth update. */
    public void draw(Graphics g) {
        Sprite sprite = piece.shape.sprite;
        sprite.setFrame((ticks >> 2) % sprite.getFrameSequenceLength());
        sprite.setTransform(piece.shape.flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        sprite.setPosition(piece.posX + NorlevanPets.offsetX, piece.posY + NorlevanPets.offsetY);
        sprite.paint(g);
    }

    public void bounced() {
    }

    public void rebound() {
    }

    public void strike() {
    }

    /** Whether a touch of the shot counts as a hit. */
    public boolean onHit() {
        return true;
    }

    public boolean isTriggered() {
        return false;
    }
}
