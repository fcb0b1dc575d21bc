/*
 * The level's pieces, walked with rewind and next or read with get. update moves them all and
 * counts those still active.
 */
package Norlevan;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActorList {
    private final Vector actors;
    private int cursor = 0;
    public int size = 0;
    public int activeCount = 0;

    public ActorList(int capacity) {
        actors = new Vector(capacity);
    }

    public void add(Actor actor) {
        actors.addElement(actor);
        size = actors.size();
    }

    /** Returns the actor at the cursor and moves past it, back to the first after the last. */
    public Actor next() {
        Actor actor = (Actor) actors.elementAt(cursor);
        cursor = (cursor + 1) % size;
        return actor;
    }

    public void rewind() {
        cursor = 0;
    }

    public Actor get(int i) {
        return (Actor) actors.elementAt(i);
    }

    public void clear() {
        actors.removeAllElements();
        size = 0;
        activeCount = 0;
        cursor = 0;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < size; i++) {
            get(i).paint(g);
        }
    }

    public void update(int delta) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            Actor actor = get(i);
            actor.update(delta);
            if (actor.active) {
                count++;
            }
        }
        activeCount = count;
    }
}
