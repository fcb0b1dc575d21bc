/*
 * The game's two soft-key controls: the first is on during play, the second once a level is
 * cleared. refresh asks for a full repaint so their change shows.
 */
package Norlevan;

public final class Controls {
    public Control firstControl = new Control(true);
    public Control secondControl = new Control(false);

    public void refresh() {
        NorlevanPets.forceRepaint = true;
        NorlevanPets.flipBuffer();
    }

    public static final class Control {
        public boolean active;

        Control(boolean active) {
            this.active = active;
        }

        public void activate() {
            active = true;
        }

        public void deactivate() {
            active = false;
        }
    }
}
