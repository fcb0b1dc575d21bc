/*
 * Rolls along the floor, barely leaving it.
 */
package Norlevan;

public final class RollBehaviour extends Behaviour {
    public RollBehaviour(Obstacle piece) {
        super(piece);
    }

    public void load() {
        for (int i = 0; i < piece.scaledSpeeds.length; i++) {
            piece.scaledSpeeds[i] = 30;
        }
    }
}
