/*
 * Draws layer 0 of a TileMap into an off-screen image used as a wrapping buffer, where map tile
 * (k, l) lands at pixel (k*tileWidth mod bufferWidth, l*tileHeight mod bufferHeight). The
 * constructor reads sizes through reset, and createBuffer must then size the image for the view.
 * Each frame, setPosition, updateView and paint are called in that order. updateView redraws
 * through redrawRegion only the tiles a scroll exposed, and paint copies the buffer out in four
 * pieces that undo the wrap, limited to the setClip rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer
{
	int scrollX;
	int scrollY;
	/**
	 * Positions from the previous updateView; -1 means nothing has been drawn yet.
	 */
	int lastScrollX;
	int lastScrollY;
	int lastTileX;
	int lastTileY;
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	int tilesWide;
	int tilesHigh;
	Graphics bufferGraphics;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	TileMap world;
	int tileWidth;
	int tileHeight;
	int mapColumns;
	int mapRows;
	boolean dirty;
	
	/**
	 * Cell size comes from layer 0's getCellWidth()/getCellHeight(), and redraw bounds come from
	 * its getWidth()/getHeight(). The -1 markers force a full redraw on the next updateView.
	 */
	public void reset() 
    {
        this.mapColumns = this.world.getLayer(0).getWidth();
        this.mapRows = this.world.getLayer(0).getHeight();
        this.tileWidth = this.world.getLayer(0).getCellWidth();
        this.tileHeight = this.world.getLayer(0).getCellHeight();
        this.lastTileX = -1;
        this.lastTileY = -1;
        this.lastScrollX = -1;
        this.lastScrollY = -1;
    }
	
	public TileMapRenderer(TileMap world) 
    {
        this.world = world;
        reset(); 
    }
 
    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }
 
    public void setPosition(final int x, final int y) {
        this.scrollX = x;
        this.scrollY = y;
    }
 
    public void setClip(final int x, final int y, final int width, final int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

	/**
	 * Allocates one tile more than the view needs, plus one more for a partial tile. A width of
	 * 176 with 16-pixel tiles gives 12 columns (192 pixels), and 180 gives 13 (208 pixels). Must
	 * follow reset so the tile size is set.
	 */
	public void createBuffer(final int width, final int height) 
    {
        this.tilesWide = width / this.tileWidth + 1;
        if (width % this.tileWidth != 0) {
            ++this.tilesWide;
        }
        this.tilesHigh = height / this.tileHeight + 1;
        if (height % this.tileHeight != 0) {
            ++this.tilesHigh;
        }
        this.bufferWidth = this.tilesWide * this.tileWidth;
        this.bufferHeight = this.tilesHigh * this.tileHeight;
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        (this.bufferGraphics = this.buffer.getGraphics()).setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    }
	
	public void updateView() 
	{
		final int tileX = this.scrollX / this.tileWidth;
        final int tileY = this.scrollY / this.tileHeight;
        final int prevTileX = this.lastScrollX / this.tileWidth;
        final int prevTileY = this.lastScrollY / this.tileHeight;
        // Within the same tile nothing new is exposed, so only the pixel position is kept for the
        // next call.
        if (tileX == this.lastTileX && tileY == this.lastTileY) {
            this.lastScrollX = this.scrollX;
            this.lastScrollY = this.scrollY;
            return;
        }
        // A full redraw happens on the first call, and when the view moved a whole buffer width or
        // height.
        if ((this.lastTileX == -1 && this.lastTileY == -1) || Math.abs(tileX - prevTileX) >= this.tilesWide || Math.abs(tileY - prevTileY) >= this.tilesHigh) {
            this.redrawRegion(tileX, tileY, tileX + this.tilesWide, tileY + this.tilesHigh);
        }
        else {
            // only the newly exposed column strip and row strip are redrawn
            final int minTileX = (this.scrollX >= this.lastScrollX) ? prevTileX : tileX;
            final int minTileY = (this.scrollY >= this.lastScrollY) ? prevTileY : tileY;
            // min and max are the smaller and larger of the old and new tile index; moving right
            // from column 3 to 5 gives 3 and 5.
            final int maxTileX = tileX + prevTileX - minTileX;
            final int maxTileY = tileY + prevTileY - minTileY;
            // With tilesWide 12, moving right from column 3 to 5 redraws columns 15 and 16 at the
            // right edge, and moving left from 5 to 3 redraws 3 and 4.
            int start = (this.lastScrollX < this.scrollX) ? (minTileX + this.tilesWide) : minTileX;
            int end = start - minTileX + maxTileX;
            // When the tile column is unchanged, one column on the side of the pixel movement is
            // still redrawn; with no horizontal movement the range stays empty and redrawRegion
            // returns.
            if (start == end) {
                if (this.scrollX > this.lastScrollX) {
                    --start;
                }
                else if (this.scrollX < this.lastScrollX) {
                    ++end;
                }
            }
            // Both branches start at tileY, so the strip spans the rows of the new view.
            redrawRegion(start, (this.lastScrollY <= this.scrollY) ? maxTileY : minTileY, end, (((this.lastScrollY <= this.scrollY) ? maxTileY : minTileY) + this.tilesHigh));

            // The row strip covers only the columns both views share, since the column strip drew
            // the rest.
            final int left = maxTileX;
            final int right = minTileX + this.tilesWide;
            start = ((this.lastScrollY < this.scrollY) ? (minTileY + this.tilesHigh) : minTileY);
            end = ((this.lastScrollY < this.scrollY) ? (maxTileY + this.tilesHigh) : maxTileY);
            if (start == end) {
                if (this.scrollY > this.lastScrollY) {
                    --start;
                }
                else if (this.scrollY < this.lastScrollY) {
                    ++end;
                }
            }
            this.redrawRegion(left, start, right, end);
        }
        this.lastTileX = tileX;
        this.lastTileY = tileY;
        this.lastScrollX = this.scrollX;
        this.lastScrollY = this.scrollY;
	}
	
	/**
	 * Clamps the range to the map, treats end values as exclusive, and returns on an empty range.
	 */
	public void redrawRegion(int startX, int startY, int endX, int endY) 
    {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX > this.mapColumns) {
            endX = this.mapColumns;
        }
        if (endY > this.mapRows) {
            endY = this.mapRows;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        for (int k = startX; k < endX; ++k) {
            for (int l = startY; l < endY; ++l) {
                // With 16-pixel tiles and a 208-pixel buffer, column 14 goes to 224 mod 208 = 16.
                final int px = k * this.tileWidth % this.bufferWidth;
                final int py = l * this.tileHeight % this.bufferHeight;
                final TileLayer layer = this.world.getLayer(0);
                final int cellWidth = layer.getCellWidth();
                final int cellHeight = layer.getCellHeight();
                final int cellValue = layer.getCellValue(k, l);
                final int setIndex = layer.getSetIndex(cellValue);
                // Clearing first leaves a cell with set index 0, or a missing tile set, black.
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.setClip(px, py, cellWidth, cellHeight);
                this.bufferGraphics.fillRect(px, py, cellWidth, cellHeight);
                this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                if (setIndex > 0) {
                    // Set and frame indices stored in the cell are one-based.
                    final TileSheet set = this.world.getTileSet(setIndex - 1);
                    final int tileIndex = layer.getTileIndex(cellValue);
                    final int transform = layer.getTransform(cellValue);
                    if (set != null) {
                        set.drawFrame(this.bufferGraphics, px, py, tileIndex - 1, transform);
                    }
                }
            }
        }
    }
	
	public void paint(final Graphics graphics) {
        // With bufferWidth 208 and scrollX 220, offsetX is 12: screen x 0 to 195 shows buffer x 12
        // to 207, and screen x 196 to 207 shows buffer x 0 to 11.
        final int offsetX = this.scrollX % this.bufferWidth;
        final int offsetY = this.scrollY % this.bufferHeight;
        final int leftWidth = this.bufferWidth - offsetX;
        final int rightWidth = this.bufferWidth - leftWidth;
        final int topHeight = this.bufferHeight - offsetY;
        final int bottomHeight = this.bufferHeight - topHeight;
        this.drawPart(graphics, 0, 0, leftWidth, topHeight, -offsetX, -offsetY);
        this.drawPart(graphics, leftWidth, 0, rightWidth, topHeight, leftWidth, -offsetY);
        this.drawPart(graphics, 0, topHeight, leftWidth, bottomHeight, -offsetX, topHeight);
        this.drawPart(graphics, leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
    }
	
	/**
	 * The rectangle is clipped to setClip's area, and only that part of the buffer is drawn, with
	 * the buffer placed at imageX, imageY. The target Graphics clip is not changed.
	 */
	public void drawPart(final Graphics graphics, int x, int y, int width, int height, int imageX, int imageY) {
        if (x < this.clipX) {
            width = width - this.clipX + x;
            x = this.clipX;
        }
        if (y < this.clipY) {
            height = height - this.clipY + y;
            y = this.clipY;
        }
        if (x + width > this.clipX + this.clipWidth) {
            width = this.clipX + this.clipWidth - x;
        }
        if (y + height > this.clipY + this.clipHeight) {
            height = this.clipY + this.clipHeight - y;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // Source coordinates shift with the clipped destination so the buffer stays aligned;
        // anchor 20 is TOP|LEFT and transform 0 leaves the image unrotated.
        graphics.drawRegion(this.buffer, x - imageX, y - imageY, width, height, 0, x, y, 20);
    }
}
