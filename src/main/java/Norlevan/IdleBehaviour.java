/*
 * Bounces in place: a kick moves it until its next bounce on a floor.
 */
package Norlevan;

public final class IdleBehaviour extends Behaviour {
    public IdleBehaviour(Obstacle piece) {
        super(piece);
    }

    public void bounced() {
        piece.velocityX = 0;
    }
}
