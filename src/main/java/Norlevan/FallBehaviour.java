/*
 * Drops back down at once from a ceiling instead of finishing its climb.
 */
package Norlevan;

public final class FallBehaviour extends Behaviour {
    public FallBehaviour(Obstacle piece) {
        super(piece);
    }

    public void rebound() {
        piece.velocityY += piece.velocityY;
    }
}
