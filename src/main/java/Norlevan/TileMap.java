/*
 * The level's map of 16x16 cells of 22 pixels, read from a .map resource: '.' is empty, '#' a
 * block that stops a piece on every side, '=' a platform that a piece lands on from above. The
 * shot clears the cells it reaches; reset brings them back.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {
    private static final int COLUMNS = 16, ROWS = 16;
    /** Collision bits of each cell value: 8 blocks left, 4 blocks right, 1 floor, 2 ceiling. */
    private static final int[] FLAGS = {0, 0, 15, 1};

    public final int tileWidth = 22, tileHeight = 22;
    /** Height of the ground under the play area. */
    public final int baseLevel = 22;
    /** For each stage image: its size in pixels and the cells it spans. */
    public final int[][] frameSizes = {{40, 2}, {30, 2}, {20, 1}};

    /** Cell values, one spare row below the area for a shot leaving it. */
    public int[] tiles = new int[COLUMNS * (ROWS + 1)];
    private int[] original;
    private TiledLayer map;
    private Image tileImage;
    public LayerManager layer;

    public void load(byte[] data) {
        int cell = 0;
        for (int i = 0; i < data.length && cell < COLUMNS * ROWS; i++) {
            switch (data[i]) {
                case '#':
                    tiles[cell++] = 2;
                    break;
                case '=':
                    tiles[cell++] = 3;
                    break;
                case '.':
                    tiles[cell++] = 0;
                    break;
                default:
                    break;
            }
        }
        original = new int[tiles.length];
        System.arraycopy(tiles, 0, original, 0, tiles.length);
        tileImage = SpriteLoader.loadImage(53);
        map = new TiledLayer(COLUMNS, ROWS, tileImage, tileWidth, tileHeight);
        layer = new LayerManager();
        layer.append(map);
        reset();
    }

    public boolean isReady() {
        return layer != null;
    }

    public void reset() {
        System.arraycopy(original, 0, tiles, 0, tiles.length);
        for (int i = 0; i < COLUMNS * ROWS; i++) {
            map.setCell(i % COLUMNS, i / COLUMNS, tiles[i]);
        }
    }

    public void dispose() {
        layer = null;
        map = null;
        tileImage = null;
    }

    public void paint(Graphics g) {
        layer.paint(g, NorlevanPets.offsetX, NorlevanPets.offsetY);
    }

    /** The map has no animated cells. */
    public void update(int delta) {
    }

    public int indexAt(int col, int row, Image unused) {
        return row * COLUMNS + col;
    }

    /**
     * Sets the cell to tile and paints the empty look over it on target, or on the level's
     * background when target is null, since that image holds a copy of the map.
     */
    public void clearTile(int index, int col, int row, Graphics target, int tile) {
        tiles[index] = tile;
        map.setCell(col, row, tile);
        if (target == null) {
            target = NorlevanPets.instance.level.levelImage.getGraphics();
        }
        target.drawRegion(tileImage, 0, 0, tileWidth, tileHeight, 0, col * tileWidth, row * tileHeight, 0);
    }

    /** The collision bits of the cells a piece at stage subIndex spans along the row. */
    public int flagsAt(int col, int row, int subIndex) {
        int cells = subIndex < frameSizes.length ? frameSizes[subIndex][1] : 1;
        int flags = 0;
        for (int c = col; c < col + cells; c++) {
            if (c >= 0 && c < COLUMNS && row >= 0 && row < ROWS) {
                flags |= FLAGS[tiles[row * COLUMNS + c]];
            }
        }
        return flags;
    }
}
