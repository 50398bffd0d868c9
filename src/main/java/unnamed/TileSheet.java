/*
 * Loads a tile sheet, made of an image registered with SpriteLoader plus a binary resource giving
 * tile size, column count and per-tile records, and draws tiles by number. load builds the Tile
 * array and passes it to the constructor, which fills order with the identity mapping. drawFrame
 * maps a frame number through order to a tile id and derives its source cell from columns and tile
 * size. It then draws to the given Graphics or through SpriteLoader's own drawing calls, chosen by
 * whether g is null and by TileMap.compressedTiles.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileSheet {

    public int imageId;

    int tileWidth;

    int tileHeight;

    int columns;

    int margin;

    Tile[] frames;

    /**
     * Maps frame numbers to tile ids; it is identity after resetOrder and read by drawFrame.
     */
    int[] order;

    public TileSheet(int id, int tw, int th, int cols, int mgn, Tile[] frms) {
        imageId = id;
        tileWidth = tw;
        tileHeight = th;
        columns = cols;
        margin = mgn;
        frames = frms;
        order = new int[frames.length];
        resetOrder();
    }

    /**
     * Returns null when the stripped resource is missing, the image fails to load, or the magic
     * number or version does not match. An IOException is printed and also yields null. The image
     * is loaded with the unstripped path.
     */
    public static TileSheet load(String path) {
        StringBuffer sb = new StringBuffer(path);
        // the resource name is the path with all 'Z' characters removed
        for (int i = 0, l = sb.length(); i < l; i++) {
            if (sb.charAt(i) == 'Z') {
                sb.deleteCharAt(i);
                i--;
                l--;
            }
        }

        InputStream in = "".getClass().getResourceAsStream(sb.toString());
        if (in == null) {
            return null;
        }

        TileSheet ts = null;
        try {
            int id = SpriteLoader.loadImage(path);
            if (id == -1) {
                System.out.println("获取图片错误     " + path);
                return null;
            }
            int magicNum = DrawUtil.readInt(in, 0);
            if (magicNum != 1112753492) {
                return null;
            }
            int version = DrawUtil.readUByte(in);
            if (version != 1) {
                return null;
            }
            int tw = DrawUtil.readUShort(in, 1);
            int th = DrawUtil.readUShort(in, 1);
            int cols = DrawUtil.readUShort(in, 1);
            int mgn = DrawUtil.readUShort(in, 1);
            int len = DrawUtil.readInt(in, 1);
            Tile[] frms = new Tile[len];
            for (int i = 0; i < len; i++) {
                int x = DrawUtil.readUByte(in);
                int y = DrawUtil.readUByte(in);
                int w = DrawUtil.readUByte(in);
                int h = DrawUtil.readUByte(in);
                int elev = DrawUtil.readUByte(in);
                // The six bytes per tile are followed by b ints, kept as the tile's extra data, or
                // null when b is 0.
                int b = DrawUtil.readUByte(in);
                int hpts[] = null;
                if (b != 0) {
                    hpts = new int[b];
                    for (int k = 0; k < hpts.length; k++) {
                        hpts[k] = DrawUtil.readInt(in, 1);
                    }
                }

                frms[i] = new Tile(x, y, w, h, elev, hpts);
            }


            ts = new TileSheet(id, tw, th, cols, mgn, frms);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return ts;
    }

    public void resetOrder() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Returns null rather than throwing for a missing table or an out-of-range number.
     */
    public final Tile getFrame(int frameNum) {
        if (frames == null) {
            return null;
        }
        if (frameNum >= 0 && frameNum < frames.length) {
            return frames[frameNum];
        }

        return null;
    }

    public final void drawFrame(Graphics g, int tx, int ty, int frameNum, int transform) {
        if (frameNum > order.length - 1 || frameNum < 0) {
            return;
        }
        int tid = order[frameNum];
        // Example: with 8 columns and 16x16 tiles, tile id 19 sits at source 48, 32.
        int ox = (tid % columns * tileWidth);
        int oy = (tid / columns * tileHeight);
        if (g != null) {
            if (TileMap.compressedTiles) {
                SpriteLoader.drawImage(g, SpriteLoader.getTileImage(imageId, tid, transform, false), tx, ty, 0, 0,
                        tileWidth, tileHeight, 20, transform, false);
            } else {
                SpriteLoader.drawTile(g, imageId, tx, ty, ox, oy, tileWidth, tileHeight, 20, transform);
            }
        } else if (TileMap.compressedTiles) {
            // The last argument is ty plus the tile's height field times tileHeight: height 2,
            // tileHeight 16 and ty 100 pass 132.
            SpriteLoader.drawTileIndexed(imageId, tx, ty, tid, tileWidth, tileHeight, 0, transform, ty
                    + (frames[tid].height * tileHeight), false);
        } else {
            SpriteLoader.drawTile(imageId, tx, ty, ox, oy, tileWidth, tileHeight, 0, transform, ty
                    + (frames[tid].height * tileHeight));
        }
    }

    public void release() {
        SpriteLoader.freeImage(imageId);
    }
}
