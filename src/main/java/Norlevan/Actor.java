/*
 * A piece of the level that the ActorList updates and paints; an inactive one no longer counts.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public boolean active;

    public void setActive(boolean b) {
        active = b;
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);
}
