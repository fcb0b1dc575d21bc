/*
 * The burst that takes a piece's place once it is destroyed. While active it alone updates and
 * draws the piece; when its frames have run out the piece counts as gone.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class EffectPool {
    public boolean active;
    private Sprite sprite;
    private Actor owner;
    private int x, y, drift, timer;

    public void init(int spriteIndex, Actor owner) {
        sprite = NorlevanPets.instance.level.spriteCache.getSprite(spriteIndex);
        this.owner = owner;
        active = false;
    }

    /** The burst drifts toward the side given by the sign of mode. */
    public void spawn(int x, int y, int mode) {
        this.x = x;
        this.y = y;
        drift = mode > 0 ? 2 : (mode < 0 ? -2 : 0);
        timer = 12;
        active = true;
    }

    public void tick() {
        if (timer > 0) {
            timer--;
            x += drift;
            y--;
            if (timer == 0) {
                owner.setActive(false);
            }
        }
    }

    public void paint(Graphics g) {
        if (timer > 0) {
            sprite.setFrame(timer % sprite.getFrameSequenceLength());
            sprite.setPosition(x + NorlevanPets.offsetX, y + NorlevanPets.offsetY);
            sprite.paint(g);
        }
    }

    public void release() {
        sprite = null;
        owner = null;
    }
}
