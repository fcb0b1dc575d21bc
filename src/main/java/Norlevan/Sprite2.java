/*
 * A Sprite that paints only inside the area set by setArea, at a position given with paint.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprite2 extends Sprite {
    private int areaX, areaY, areaWidth = 352, areaHeight = 352;

    public Sprite2(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void setArea(int x, int y, int width, int height) {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
    }

    public void paint(Graphics g, int x, int y) {
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        setPosition(x, y);
        paint(g);
    }
}
