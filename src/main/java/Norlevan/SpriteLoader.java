/*
 * Loads the numbered resources: images /n.png, text files /n.txt, level rows /n.lvl and tile maps
 * /n.map. It also draws text with a monospaced font, so that every character is charWidth wide as
 * the screens measure it, and holds the images that every screen shares.
 */
package Norlevan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chargement des ressources et affichage du texte.
 */
public final class SpriteLoader {

    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int fontScale = 1;

    /** Strip of 13 tileSize-square frame tiles that the menus are built from. */
    public static Image frameTiles = loadImage(50);
    public static Image backgroundTile = loadImage(51);
    public static Image lifeIcon = loadImage(52);
    public static Image headerImage, petImage, cornerImage, sharedImage;

    /** Filled by loadLevel: walking limits and start, in percent, and rows {col, row, type, direction, frame}. */
    public static int leftPercent, rightPercent, startPercent;
    public static int[][] obstacleData;

    static {
        PetMenuScreen.tileSize = frameTiles.getHeight();
        loadMenuImages();
    }

    public static Image loadImage(int n) {
        try {
            return Image.createImage("/" + n + ".png");
        } catch (Exception e) {
            throw new IllegalArgumentException("/" + n + ".png");
        }
    }

    /** Frames are squares of the image's height when its width holds a whole number of them. */
    public static Sprite2 loadSprite(int n) {
        Image image = loadImage(n);
        int h = image.getHeight();
        return new Sprite2(image, image.getWidth() % h == 0 ? h : image.getWidth(), h);
    }

    public static void loadMenuImages() {
        headerImage = loadImage(56);
        petImage = loadImage(39);
        cornerImage = loadImage(37);
    }

    public static byte[] loadData(int n) {
        return read("/" + n + ".map");
    }

    private static byte[] read(String name) {
        try {
            InputStream in = SpriteLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                data.write(c);
            }
            in.close();
            return data.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }

    /** Lines of a UTF-8 resource, without their line ends. */
    private static Vector lines(String name) {
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(SpriteLoader.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString());
            in.close();
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
        return lines;
    }

    /**
     * Text file n: its title line, then the messages one a line, then menuTitles, menuOptions and
     * menuNotes, each block ending at a blank line.
     */
    public static void loadTexts(int n) {
        Vector lines = lines("/" + n + ".txt");
        String[][] blocks = new String[4][];
        int line = 1;
        for (int b = 0; b < 4; b++) {
            Vector block = new Vector();
            while (line < lines.size() && ((String) lines.elementAt(line)).length() > 0) {
                block.addElement(lines.elementAt(line++));
            }
            line++;
            blocks[b] = new String[block.size()];
            block.copyInto(blocks[b]);
        }
        System.arraycopy(blocks[0], 0, LoadScreen.messages, 0, blocks[0].length);
        LoadScreen.menuTitles = blocks[1];
        LoadScreen.menuOptions = blocks[2];
        LoadScreen.menuNotes = blocks[3];
    }

    /** Level n: "left right start" in percent, then one obstacle a line. */
    public static void loadLevel(int n) {
        Vector lines = lines("/" + n + ".lvl");
        int[] limits = numbers((String) lines.elementAt(0));
        leftPercent = limits[0];
        rightPercent = limits[1];
        startPercent = limits[2];
        Vector rows = new Vector();
        for (int i = 1; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).length() > 0) {
                rows.addElement(numbers((String) lines.elementAt(i)));
            }
        }
        obstacleData = new int[rows.size()][];
        rows.copyInto(obstacleData);
    }

    private static int[] numbers(String line) {
        Vector values = new Vector();
        int start = 0;
        line = line + " ";
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                if (i > start) {
                    values.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }

    /**
     * Loads the cutscene images into GameScreen's fields, one group a call, and returns the
     * percentage done. Step 0 loads nothing, so a run that starts at step 1 misses no image.
     */
    public static int loadNext(int step) {
        switch (step) {
            case 1:
                GameScreen.groundImage = loadImage(4);
                GameScreen.introImage = loadImage(5);
                GameScreen.overlayImage = loadImage(6);
                break;
            case 2:
                GameScreen.ropeFar = frame(loadImage(14), 0, 2);
                GameScreen.ropeRight = frame(loadImage(15), 0, 2);
                GameScreen.ropeMid = frame(loadImage(16), 0, 2);
                GameScreen.ropeLeft = loadImage(17);
                break;
            case 3:
                Image ball = loadImage(7);
                GameScreen.ballEven = frame(ball, 0, 2);
                GameScreen.ballOdd = frame(ball, 1, 2);
                Image drop = loadImage(9);
                GameScreen.dropEven = frame(drop, 0, 2);
                GameScreen.dropOdd = frame(drop, 1, 2);
                break;
            case 4:
                Image flash = loadImage(10);
                GameScreen.flashEven = frame(flash, 0, 3);
                GameScreen.flashOdd = frame(flash, 1, 3);
                GameScreen.leftSlice = frame(flash, 2, 3);
                GameScreen.ropeTile = loadImage(11);
                GameScreen.ropeWidth = GameScreen.ropeTile.getWidth() / 4;
                GameScreen.ropeHeight = GameScreen.ropeTile.getHeight();
                break;
            case 5:
                Image tree = loadImage(12);
                GameScreen.treeLeft = frame(tree, 0, 2);
                GameScreen.treeRight = frame(tree, 1, 2);
                GameScreen.hillImage = loadImage(13);
                break;
            case 6:
                Image puffs = loadImage(20);
                GameScreen.cloudPuffA = frame(puffs, 0, 4);
                GameScreen.cloudPuffB = frame(puffs, 1, 4);
                GameScreen.cloudPuffC = frame(puffs, 2, 4);
                GameScreen.cloudPuffD = frame(puffs, 3, 4);
                GameScreen.cloudImage = loadImage(21);
                break;
            default:
                break;
        }
        return step >= 6 ? 100 : step * 100 / 6;
    }

    /** Frame i of an image cut into count equal columns. */
    private static Image frame(Image image, int i, int count) {
        int w = image.getWidth() / count;
        return Image.createImage(image, w * i, 0, w, image.getHeight(), 0);
    }

    /** The intro's loading percentage after the given number of steps. */
    public static int step(int ticks) {
        return Math.min(100, ticks * 25);
    }

    public static int fontHeight() {
        return fontHeight;
    }

    public static int charWidth() {
        return font.charWidth('M');
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /** Draws text in the 352 area; highlighted text is yellow, the rest white. */
    public static void drawText(Graphics g, boolean highlighted, String text, int x, int y, boolean centred) {
        g.setFont(font);
        g.setColor(highlighted ? 0xFFD800 : 0xFFFFFF);
        g.drawString(text, x + NorlevanPets.offsetX, y + NorlevanPets.offsetY, centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    /** A soft-key label in the bar at the bottom left or right. */
    public static void drawSoftKey(Graphics g, boolean right, String label) {
        drawText(g, false, label, right ? 352 - 6 - textWidth(label) : 6, 352 - fontHeight - 6, false);
    }
}
