/*
 * The level's Sprites, one for each image number, made on first use.
 */
package Norlevan;

import java.util.Hashtable;

import javax.microedition.lcdui.game.Sprite;

public final class SpriteCache {
    private final Hashtable sprites = new Hashtable();

    public Sprite getSprite(int n) {
        Integer key = new Integer(n);
        Sprite sprite = (Sprite) sprites.get(key);
        if (sprite == null) {
            sprite = SpriteLoader.loadSprite(n);
            sprites.put(key, sprite);
        }
        return sprite;
    }
}
