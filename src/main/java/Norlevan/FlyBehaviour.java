/*
 * Floats: its arcs are run at half speed.
 */
package Norlevan;

public final class FlyBehaviour extends Behaviour {
    public FlyBehaviour(Obstacle piece) {
        super(piece);
    }

    public void load() {
        piece.initialSpeed = Obstacle.blockSize / 2;
    }
}
