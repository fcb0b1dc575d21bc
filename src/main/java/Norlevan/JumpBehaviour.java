/*
 * Jumps as high as the play area allows and turns around when struck.
 */
package Norlevan;

public final class JumpBehaviour extends Behaviour {
    public JumpBehaviour(Obstacle piece) {
        super(piece);
    }

    public void load() {
        for (int i = 0; i < piece.scaledSpeeds.length; i++) {
            piece.scaledSpeeds[i] = 250;
        }
    }

    public void strike() {
        piece.velocityX = -piece.velocityX;
    }
}
