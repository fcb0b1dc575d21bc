/*
 * A piece's shape: the sprite of its current frame, whose size is the collision size.
 */
package Norlevan;

import javax.microedition.lcdui.game.Sprite;

public final class Hitbox {
    public Sprite sprite;
    public int width, height, frame, direction;
    public boolean flip;

    /** Frame n is image n; frame 0 has no image and keeps the current sprite and size. */
    public void setFrame(int n) {
        frame = n;
        if (n > 0) {
            sprite = NorlevanPets.instance.level.spriteCache.getSprite(n);
            width = sprite.getWidth();
            height = sprite.getHeight();
        }
    }

    public void reset() {
        flip = false;
        direction = 0;
    }

    public void release() {
        sprite = null;
    }
}
