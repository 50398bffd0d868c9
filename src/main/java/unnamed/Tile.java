package unnamed;

/**
 * One tile of a TileSheet, from its BSET record. The rectangle x, y, w, h is not kept: TileSheet
 * draws a tile from its grid cell. elev becomes height, the depth the tile adds in tile heights.
 * hpts is the collision data: hpts[0] bits 0-3 are the quadrants a walker may enter, as the tile
 * is drawn untransformed (1 top left, 8 top right, 4 bottom left, 2 bottom right), and its higher
 * bits are getFlags(). A tile without hpts may be entered everywhere and has no flags.
 */
public class Tile {

    /**
     * Quadrant bits by quadrant, row by row: top left, top right, bottom left, bottom right.
     */
    static final int[] QUADRANTS = {1, 8, 4, 2};

    public int height;

    int data;

    public Tile(int x, int y, int w, int h, int elev, int[] hpts) {
        height = elev;
        data = hpts == null ? 15 : hpts[0];
    }

    /**
     * True when a walker may enter at least one quadrant; false blocks the whole cell.
     */
    public boolean isSolid() {
        return (data & 15) != 0;
    }

    /**
     * The quadrants a walker may enter as the tile lies in a cell. cell is the packed cell value
     * (TileLayer); its transform (bits 24-31) moves the quadrants as it moves the drawing: bit 2
     * mirrors left and right, bit 1 top and bottom, and then bit 4 swaps the axes.
     */
    public byte lookupType(int cell) {
        int t = cell >>> 24;
        int type = 0;
        for (int q = 0; q < 4; q++) {
            if ((data & QUADRANTS[q]) != 0) {
                int qx = (q & 1) ^ (t >> 1 & 1);
                int qy = (q >> 1) ^ (t & 1);
                type |= QUADRANTS[(t & 4) != 0 ? qx * 2 + qy : qy * 2 + qx];
            }
        }
        return (byte) type;
    }

    public boolean hasFlag(byte material, int bit) {
        return (material & bit) != 0;
    }

    public int getFlags() {
        return data >> 4;
    }
}
