package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The map of a level and the view (the camera) over it.
 *
 * Map file: the resource loadMap names, as named (e.g. "/map/town.map"). Numbers are
 * little-endian, as in the body of a BSET tile set and in ResourceEntry's list. A string is what
 * DrawUtil.readStringByFormat(in, 0) reads: a ubyte char count, then each char as a ushort. Four
 * sections follow one another, and parseSection(n) reads section n:
 * 0 header: ushort columns, ushort rows, ubyte layer count (at least 1). Cells are 16 by 16
 * pixels.
 * 1 layers: for each layer, rows times columns cells, row by row, one int each: tile in bits 0-15
 * (1-based in its tile set), tile set in bits 16-23 (1-based; 0 is an empty cell), transform in
 * bits 24-31 (a Sprite.TRANS_* value). As bytes: ushort tile, ubyte set, ubyte transform. Layer 0
 * is the ground, drawn through a TileMapRenderer; the higher layers are queued with the sprites
 * and sorted by depth. Every layer's tiles can block the walker (Tile).
 * 2 tile sets: ubyte count, then count strings, each a path for TileSheet.load (the BSET data at
 * the path with its 'Z's removed, the image at the path itself, to which SpriteLoader.loadImage
 * adds ".png" when it has no extension). loadTileSets loads them.
 * 3 objects: ResourceEntry's list: ushort count, then count times {ushort id, ushort column,
 * ushort row, string script}; the script basePath + script runs from label "main" when the
 * player bumps the cell. Then the spawns: ushort count, then count times {ubyte type, ubyte
 * direction, ushort x, ushort y (pixels), int flags, string value}, each passed to onAction(type,
 * direction, x, y, value, flags) of the handler given to createView.
 * The file is closed after section 3. parseSection(4), called after a save is loaded, reads
 * nothing.
 */
public class TileMap {

    /**
     * Prefix of the map object script paths.
     */
    public static String basePath = "/map/";

    public static boolean compressedTiles;

    public static boolean doubleBuffered;

    /**
     * Shake offsets: the map is drawn moved by them.
     */
    public int offsetX;

    public int offsetY;

    public short pixelWidth;

    public short pixelHeight;

    public int scrollX;

    public int scrollY;

    /**
     * The same scroll, under the name GameWorld reads.
     */
    public int viewX;

    public int viewY;

    int viewWidth;

    int viewHeight;

    int columns;

    int rows;

    TileLayer[] layers;

    String[] tileSetPaths;

    TileSheet[] tileSets;

    ResourceEntry[] objects;

    ActionHandler handler;

    TileMapRenderer view;

    InputStream in;

    /**
     * Keeps the handler the spawns of section 3 go to. The TileMapRenderer needs layer 0, so
     * setViewSize makes it.
     */
    public void createView(ActionHandler handler) {
        this.handler = handler;
    }

    public void loadMap(String name) {
        in = "".getClass().getResourceAsStream(name);
    }

    public void parseSection(int n) {
        try {
            switch (n) {
                case 0:
                    columns = DrawUtil.readUShort(in, 1);
                    rows = DrawUtil.readUShort(in, 1);
                    layers = new TileLayer[DrawUtil.readUByte(in)];
                    pixelWidth = (short) (columns * 16);
                    pixelHeight = (short) (rows * 16);
                    break;
                case 1:
                    for (int i = 0; i < layers.length; i++) {
                        int[] cells = new int[columns * rows];
                        for (int k = 0; k < cells.length; k++) {
                            cells[k] = DrawUtil.readInt(in, 1);
                        }
                        layers[i] = new TileLayer(columns, rows, cells);
                    }
                    break;
                case 2:
                    tileSetPaths = new String[DrawUtil.readUByte(in)];
                    tileSets = new TileSheet[tileSetPaths.length];
                    for (int i = 0; i < tileSetPaths.length; i++) {
                        tileSetPaths[i] = DrawUtil.readStringByFormat(in, 0);
                    }
                    break;
                case 3:
                    objects = ResourceEntry.readEntries(in);
                    for (int i = DrawUtil.readUShort(in, 1); i > 0; i--) {
                        int type = DrawUtil.readUByte(in);
                        int direction = DrawUtil.readUByte(in);
                        int x = DrawUtil.readUShort(in, 1);
                        int y = DrawUtil.readUShort(in, 1);
                        int flags = DrawUtil.readInt(in, 1);
                        String value = DrawUtil.readStringByFormat(in, 0);
                        handler.onAction(type, direction, x, y, value, flags);
                    }
                    in.close();
                    in = null;
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        view = new TileMapRenderer(this);
        view.createBuffer(width, height);
        view.setClip(0, 0, width, height);
        setScroll(scrollX, scrollY);
    }

    /**
     * Until then, and for a tile set that does not load, the tile set is null and its cells stay
     * black. The ground is drawn again in full, with the tile sets.
     */
    public void loadTileSets() {
        for (int i = 0; i < tileSets.length; i++) {
            tileSets[i] = TileSheet.load(tileSetPaths[i]);
        }
        view.reset();
    }

    public void release() {
        for (int i = 0; i < tileSets.length; i++) {
            if (tileSets[i] != null) {
                tileSets[i].release();
            }
        }
    }

    /**
     * Brings the ground buffer up to the scroll.
     */
    public void update() {
        view.setPosition(scrollX, scrollY);
        view.updateView();
    }

    /**
     * GameWorld moves the camera after its update() in the same tick, so the buffer is brought up
     * to the scroll again first. The layers above the ground are queued
     * cell by cell for the visible cells.
     */
    public void paint(Graphics g) {
        update();
        g.translate(offsetX, offsetY);
        view.paint(g);
        g.translate(-offsetX, -offsetY);
        for (int i = 1; i < layers.length; i++) {
            for (int col = scrollX / 16; col < columns && col * 16 < scrollX + viewWidth; col++) {
                for (int row = scrollY / 16; row < rows && row * 16 < scrollY + viewHeight; row++) {
                    int v = layers[i].getCellValue(col, row);
                    TileSheet set = layers[i].getSetIndex(v) > 0 ? getTileSet(layers[i].getSetIndex(v) - 1) : null;
                    if (set != null) {
                        set.drawFrame(null, col * 16 - getX(), row * 16 - getY(), layers[i].getTileIndex(v) - 1, layers[i].getTransform(v));
                    }
                }
            }
        }
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /**
     * The far edge of the map stops the view first and its near edge last, so on a map smaller
     * than the view the scroll is 0, as GameWorld.updateCamera clamps its goal.
     */
    public void setScroll(int x, int y) {
        scrollX = viewX = Math.max(Math.min(x, pixelWidth - viewWidth), 0);
        scrollY = viewY = Math.max(Math.min(y, pixelHeight - viewHeight), 0);
    }

    public void scrollBy(int dx, int dy) {
        setScroll(scrollX + dx, scrollY + dy);
    }

    /**
     * The world point drawn at the view's left edge: the scroll moved by the shake.
     */
    public int getX() {
        return scrollX - offsetX;
    }

    public int getY() {
        return scrollY - offsetY;
    }

    /**
     * View height in pixels.
     */
    public int getHeight() {
        return viewHeight;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getLayerCount() {
        return layers.length;
    }

    public TileLayer getLayer(int i) {
        return layers[i];
    }

    public TileSheet getTileSet(int i) {
        return tileSets[i];
    }

    /**
     * Null for an empty cell or a tile set that did not load.
     */
    public Tile getTile(int layer, int col, int row) {
        int v = layers[layer].getCellValue(col, row);
        TileSheet set = layers[layer].getSetIndex(v) > 0 ? getTileSet(layers[layer].getSetIndex(v) - 1) : null;
        return set == null ? null : set.getFrame(layers[layer].getTileIndex(v) - 1);
    }

    public ResourceEntry[] getObjects() {
        return objects;
    }
}
