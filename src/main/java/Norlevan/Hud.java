/*
 * Shows the score and the lives over the level during play.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
    /**
     * The icon is taken from SpriteLoader once, when the Hud is created.
     */
    private Image lifeIcon = SpriteLoader.lifeIcon;

    public void paint(Graphics g) {
        SpriteLoader.drawText(g, false, String.valueOf(NorlevanPets.instance.score), 4, 2, false);
        for (int i = 0; i < NorlevanPets.displayedLives; i++) {
            // Icons stack leftward from a 4-pixel right margin: with a 16-wide icon, the first
            // sits at x 332 and the second at 316, before the screen offset.
            g.drawImage(lifeIcon, 352 - 4 - (i + 1) * lifeIcon.getWidth() + NorlevanPets.offsetX, 2 + NorlevanPets.offsetY, 0);
        }
    }

    public void dispose() {
        lifeIcon = null;
    }
}
