package unnamed;

/**
 * One grid of a TileMap: columns by rows packed cell values, row by row. A cell value holds the
 * tile in bits 0-15 (1-based in its tile set), the tile set in bits 16-23 (1-based; 0 is an empty
 * cell) and the transform it is drawn with in bits 24-31 (a Sprite.TRANS_* value, 0 to 7). Cells
 * are 16 by 16 pixels.
 */
public class TileLayer {

    int columns;

    int rows;

    int[] cells;

    public TileLayer(int columns, int rows, int[] cells) {
        this.columns = columns;
        this.rows = rows;
        this.cells = cells;
    }

    /**
     * Cell width in pixels.
     */
    public int getCellWidth() {
        return 16;
    }

    /**
     * Cell height in pixels.
     */
    public int getCellHeight() {
        return 16;
    }

    /**
     * Width in cells.
     */
    public int getWidth() {
        return columns;
    }

    /**
     * Height in cells.
     */
    public int getHeight() {
        return rows;
    }

    public int getCellValue(int col, int row) {
        return cells[indexAt(col, row)];
    }

    public int getSetIndex(int cell) {
        return cell >> 16 & 0xFF;
    }

    public int getTileIndex(int cell) {
        return cell & 0xFFFF;
    }

    public int getTransform(int cell) {
        return cell >>> 24;
    }

    public int indexAt(int col, int row) {
        return row * columns + col;
    }

    public int tileAt(int index) {
        return cells[index];
    }
}
