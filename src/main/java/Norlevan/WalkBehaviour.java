/*
 * Walks along in low hops.
 */
package Norlevan;

public final class WalkBehaviour extends Behaviour {
    public WalkBehaviour(Obstacle piece) {
        super(piece);
    }

    public void load() {
        for (int i = 0; i < piece.scaledSpeeds.length; i++) {
            // Stage i gets 90 − 10i, so stage 0 gets 90 and stage 2 gets 70.
            piece.scaledSpeeds[i] = 90 - i * 10;
        }
    }
}
