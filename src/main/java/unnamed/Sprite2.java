/*
 * Loads a binary sprite description (source rectangles, frames and actions) from a classpath
 * resource and draws the current frame's parts through SpriteLoader. loadSprite fills partRects,
 * frameParts and actionFrames, and the copy constructor shares these tables by reference with new
 * instances. setAction selects an action, and tick advances currentFrame either by per-frame
 * durations or once per call. draw looks up the frame index in the action table and places each
 * part. The collision helpers read the frame's boxes offset by posX/posY, which draw overwrites
 * while positionFromDraw is set. advanceRepeat counts finished passes so callers know when an
 * action has played defaultRepeat times.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {
    public static final byte[][] TRANSFORM_TABLE = {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    public static final byte[][] CORNER_TABLE = {{6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}};
    public boolean firstTick = true;
    public boolean loaded;
    /**
     * Stays -1 until collidesWithParts records which box of the other sprite was hit.
     */
    private byte hitPartIndex = -1;
    /**
     * Per action: [0] row length, [1] frame count, [2] type, [3] an int read from the file, then
     * from slot 4 either frame indices or, for type 1, (frame, duration) pairs.
     */
    short[][] actionFrames;
    public short[] clipRect;
    /**
     * Each row is source x, y, width and height in the image, chosen by the first field of a part.
     */
    public short[][] partRects;
    short offsetY;
    short offsetX;
    short rectCount;
    boolean singleFrameToggle;
    boolean usePalette;
    long lastTime;
    /**
     * Per frame: [0] row length, [1] parts, [2] boxes, [3] points, [4..7] min Y, max Y, min X, max
     * X as read by getMinY..getMaxX, then the part, box and point records from slot 8.
     */
    short[][] frameParts;
    short actionCount;
    public short currentFrame;
    short frameCount;
    short currentAction;
    public short imageIndex;
    public String resourcePath;
    public String imagePath;
    boolean loopReached;
    public byte defaultRepeat = 1;
    /**
     * Counts down in advanceRepeat and is restored to defaultRepeat on an action change or when it
     * reaches zero.
     */
    public byte repeatCount;
    public boolean reverse;
    boolean stopped;
    private short posX;
    private short posY;
    /**
     * Cleared on every frame change, so the next timed update takes the current time as the start
     * of the new frame's duration.
     */
    boolean timerStarted;
    /**
     * Set by both constructors; while true, each draw call overwrites posX/posY, so collisions use
     * the last drawn position.
     */
    public boolean positionFromDraw;

    public Sprite2() {
        this.positionFromDraw = true;
        this.repeatCount = this.defaultRepeat;
        this.reverse = false;
    }

    /**
     * Shares the loaded tables by reference, so several sprites can animate one resource
     * independently without reading it again. Action and frame start at 0.
     */
    public Sprite2(final Sprite2 source) {
        this.positionFromDraw = true;
        this.repeatCount = this.defaultRepeat;
        this.reverse = false;
        this.usePalette = source.usePalette;
        this.rectCount = source.rectCount;
        this.partRects = source.partRects;
        this.frameCount = source.frameCount;
        this.frameParts = source.frameParts;
        this.actionCount = source.actionCount;
        this.actionFrames = source.actionFrames;
        this.resourcePath = source.resourcePath;
        this.imagePath = source.imagePath;
        this.imageIndex = source.imageIndex;
        this.loaded = true;
    }

    public void setPosition(final int x, final int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public void setClipRect(final short[] clipRect) {
        this.clipRect = clipRect;
    }

    /**
     * Normalises the path so that "hero" becomes "/hero.sprite". Data is read big-endian through
     * DataInputStream. Any exception, including a missing resource whose null stream fails on the
     * first read, is printed and swallowed, and loaded stays false.
     */
    public void loadSprite(String path, final String imagePath) {
        try {
            if (!path.endsWith(".sprite")) {
                path = String.valueOf(path) + ".sprite";
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            this.resourcePath = path;
            this.imagePath = imagePath;
            this.imageIndex = SpriteLoader.loadImage(this.imagePath);
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // Three header checks: a fixed magic int, a version byte of 34, and a flag byte whose
            // low bit must be set. A mismatch throws into the catch below.
            if (dataInputStream.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }
            if (dataInputStream.readByte() != 34) {
                throw new Exception("version no matching\n");
            }
            if ((dataInputStream.readByte() & 0x1) != 0x1) {
                throw new Exception("byte sequence error\n");
            }
            // Counts are read as ints but stored as shorts.
            this.rectCount = (short) dataInputStream.readInt();
            this.partRects = new short[this.rectCount][4];
            for (int i = 0; i < this.rectCount; ++i) {
                this.partRects[i][0] = dataInputStream.readShort();
                this.partRects[i][1] = dataInputStream.readShort();
                this.partRects[i][2] = dataInputStream.readShort();
                this.partRects[i][3] = dataInputStream.readShort();
            }
            this.frameCount = (short) dataInputStream.readInt();
            this.frameParts = new short[this.frameCount][];
            for (int j = 0; j < this.frameCount; ++j) {
                final int partCount = dataInputStream.readInt();
                final int boxCount = dataInputStream.readInt();
                final int pointCount = dataInputStream.readInt();
                // header of 8 shorts, then parts and boxes (4 shorts each) and points (2 shorts each)
                final int length = 8 + partCount * 4 + boxCount * 4 + pointCount * 2;
                (this.frameParts[j] = new short[length])[0] = (short) length;
                this.frameParts[j][1] = (short) partCount;
                this.frameParts[j][2] = (short) boxCount;
                this.frameParts[j][3] = (short) pointCount;
                this.frameParts[j][4] = dataInputStream.readShort();
                this.frameParts[j][5] = dataInputStream.readShort();
                this.frameParts[j][6] = dataInputStream.readShort();
                this.frameParts[j][7] = dataInputStream.readShort();
                int offset = 8;
                for (int k = 0; k < partCount; ++k) {
                    this.frameParts[j][0 + offset] = dataInputStream.readShort();
                    this.frameParts[j][1 + offset] = dataInputStream.readShort();
                    this.frameParts[j][2 + offset] = dataInputStream.readShort();
                    this.frameParts[j][3 + offset] = dataInputStream.readShort();
                    offset += 4;
                }
                for (int l = 0; l < boxCount; ++l) {
                    this.frameParts[j][0 + offset] = dataInputStream.readShort();
                    this.frameParts[j][1 + offset] = dataInputStream.readShort();
                    this.frameParts[j][2 + offset] = dataInputStream.readShort();
                    this.frameParts[j][3 + offset] = dataInputStream.readShort();
                    offset += 4;
                }
                for (int p = 0; p < pointCount; ++p) {
                    this.frameParts[j][0 + offset] = dataInputStream.readShort();
                    this.frameParts[j][1 + offset] = dataInputStream.readShort();
                    offset += 2;
                }
            }
            this.actionCount = (short) dataInputStream.readInt();
            this.actionFrames = new short[this.actionCount][];
            for (int actionIndex = 0; actionIndex < this.actionCount; ++actionIndex) {
                final int frameTotal = dataInputStream.readInt();
                final byte frameType = dataInputStream.readByte();
                int length;
                // type 1 stores a (frame, duration) pair per entry
                if (frameType == 1) {
                    // Example: 5 frames of type 1 give 4 + 10 = 14 shorts, while another type
                    // gives 9.
                    length = 4 + frameTotal * 2;
                }
                else {
                    length = 4 + frameTotal;
                }
                (this.actionFrames[actionIndex] = new short[length])[0] = (short) length;
                this.actionFrames[actionIndex][1] = (short) frameTotal;
                this.actionFrames[actionIndex][2] = frameType;
                this.actionFrames[actionIndex][3] = (short) dataInputStream.readInt();
                int offset = 4;
                if (frameType == 1) {
                    for (int k = 0; k < frameTotal; ++k) {
                        this.actionFrames[actionIndex][offset] = dataInputStream.readShort();
                        this.actionFrames[actionIndex][offset + 1] = dataInputStream.readShort();
                        offset += 2;
                    }
                }
                else {
                    for (int k = 0; k < frameTotal; ++k) {
                        this.actionFrames[actionIndex][offset] = dataInputStream.readShort();
                        ++offset;
                    }
                }
            }
            // This runs only if usePalette was set before the call, because loading never sets it.
            if (this.usePalette) {
                SpriteLoader.usePalette(this.imageIndex, this.partRects);
            }
            this.loaded = true;
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("Resource getKSprite wrong sprite : " + path + " png:" + imagePath);
            ex.printStackTrace();
        }
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    public void setPosX(final int x) {
        this.posX = (short) x;
    }

    public void setPosY(final int y) {
        this.posY = (short) y;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    /**
     * Asking for the current action returns at once, so calling this every update does not restart
     * the animation. Otherwise the action starts at its first frame, or at its last when reverse
     * is set, with timing and repeat state reset.
     */
    public void setAction(final int action) {
        if (action == this.currentAction) {
            return;
        }
        if (action < 0 || action >= this.actionCount) {
            System.out.println("actionIndex -----------: " + action);
            throw new IndexOutOfBoundsException(String.valueOf(this.resourcePath) + " " + action);
        }
        this.currentAction = (short) action;
        if (this.reverse) {
            this.currentFrame = (short) (this.getFrameCount() - 1);
        }
        else {
            this.currentFrame = 0;
        }
        this.timerStarted = false;
        this.firstTick = true;
        this.loopReached = false;
        this.singleFrameToggle = false;
        this.repeatCount = this.defaultRepeat;
    }

    public int getAction() {
        return this.currentAction;
    }

    public int getActionCount() {
        return this.actionCount;
    }

    /**
     * Jumping to a frame restarts its duration timing.
     */
    public void setFrame(final int frame) {
        if (frame < 0 || frame >= this.getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        this.currentFrame = (short) frame;
        this.timerStarted = false;
    }

    public int getFrame() {
        return this.currentFrame;
    }

    /**
     * Wraps around at both ends: with 4 frames, forward from 3 goes to 0, and reverse from 0 goes
     * to 3.
     */
    private void advanceFrame() {
        if (this.reverse) {
            --this.currentFrame;
            if (this.currentFrame < 0) {
                this.currentFrame = (short) (this.getFrameCount() - 1);
            }
            this.timerStarted = false;
        }
        else {
            this.currentFrame = (short) ((this.currentFrame + 1) % this.getFrameCount());
            this.timerStarted = false;
        }
    }

    public boolean isLastFrame() {
        return this.currentFrame == this.getFrameCount() - 1;
    }

    /**
     * Meant to be called once per update. It sets loopReached on the last frame of a pass (frame 0
     * in reverse) and decrements repeatCount when the frame is back at the start. It returns true
     * when the count runs out. Example: defaultRepeat 2 with 3 forward frames returns true the
     * second time frame 0 follows frame 2. A single-frame action counts a pass on every second
     * call through singleFrameToggle.
     */
    public boolean advanceRepeat() {
        if (this.repeatCount > 0) {
            if (this.getFrameCount() == 1) {
                if (this.singleFrameToggle) {
                    this.loopReached = true;
                    this.singleFrameToggle = false;
                }
                else {
                    this.singleFrameToggle = true;
                }
            }
            else if (this.reverse) {
                if (this.currentFrame == 0) {
                    this.loopReached = true;
                }
            }
            else if (this.currentFrame >= this.getFrameCount() - 1) {
                this.loopReached = true;
            }
        }
        if (this.loopReached && (this.reverse ? (this.currentFrame == this.getFrameCount() - 1) : (this.currentFrame == 0))) {
            this.loopReached = false;
            if (--this.repeatCount <= 0) {
                this.repeatCount = this.defaultRepeat;
                return true;
            }
        }
        return false;
    }

    /**
     * Type 1 actions advance once the milliseconds since lastTime reach the current frame's
     * duration. For example, with lastTime 1000 and duration 100, nothing changes at 1099 and the
     * frame advances at 1100. Other types advance on every call, except the first while firstTick
     * is set (setAction sets it, draw clears it).
     */
    private void updateAnimation(final long now) {
        if (!this.isRunning()) {
            return;
        }
        if (this.hasPairedFrames()) {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.lastTime = now;
            }
            if (now - this.lastTime >= this.getFrameDuration()) {
                this.advanceFrame();
                this.lastTime = now;
            }
        }
        else {
            if (!this.timerStarted) {
                this.timerStarted = true;
            }
            if (this.firstTick) {
                this.firstTick = false;
            }
            else {
                this.advanceFrame();
            }
        }
    }

    public void tick() {
        if (!this.isRunning()) {
            return;
        }
        this.updateAnimation(System.currentTimeMillis());
    }

    /**
     * Maps the current action and frame to a frameParts row. Paired actions use a stride of 2, so
     * frame 3 reads slot 10.
     */
    public int getFrameIndex() {
        if (this.hasPairedFrames()) {
            return this.actionFrames[this.currentAction][4 + this.currentFrame * 2];
        }
        return this.actionFrames[this.currentAction][4 + this.currentFrame];
    }

    public int getFrameCount() {
        return this.actionFrames[this.currentAction][1];
    }

    /**
     * Returns the frame's first box, which follows the parts at slot 8 + partCount * 4, so it
     * starts at slot 16 with 2 parts. The result is all zeros when the frame has no boxes, and the
     * collision checks treat a zero width or height as no box.
     */
    public short[] getBounds() {
        final short[] array = new short[4];
        final int frameIndex = this.getFrameIndex();
        final short boxCount = this.frameParts[frameIndex][2];
        final short partCount = this.frameParts[frameIndex][1];
        if (boxCount != 0) {
            System.arraycopy(this.frameParts[frameIndex], 8 + partCount * 4, array, 0, array.length);
        }
        return array;
    }

    /**
     * Returns null for an index at or past the box count, which ends the loop in
     * collidesWithParts.
     */
    public short[] getPartBounds(final int index) {
        final short[] array = new short[4];
        final int frameIndex = this.getFrameIndex();
        final short boxCount = this.frameParts[frameIndex][2];
        final short partCount = this.frameParts[frameIndex][1];
        if (index >= boxCount) {
            return null;
        }
        if (boxCount != 0) {
            System.arraycopy(this.frameParts[frameIndex], 8 + partCount * 4 + index * 4, array, 0, array.length);
        }
        return array;
    }

    private boolean hasPairedFrames() {
        return this.actionFrames[this.currentAction][2] == 1;
    }

    /**
     * Reads the second half of the current (frame, duration) pair, so it fits type 1 actions, the
     * only case where updateAnimation calls it.
     */
    public int getFrameDuration() {
        return this.actionFrames[this.currentAction][4 + this.currentFrame * 2 + 1];
    }

    /**
     * Frame extents are stored relative to the sprite position.
     */
    public int getMinY() {
        return this.frameParts[this.getFrameIndex()][4] + this.posY;
    }

    public int getMaxY() {
        return this.frameParts[this.getFrameIndex()][5] + this.posY;
    }

    public int getMinX() {
        return this.frameParts[this.getFrameIndex()][6] + this.posX;
    }

    public int getMaxX() {
        return this.frameParts[this.getFrameIndex()][7] + this.posX;
    }

    public int getWidth() {
        return this.getMaxX() - this.getMinX();
    }

    public int getHeight() {
        return this.getMaxY() - this.getMinY();
    }

    /**
     * Takes a frameParts row index directly, not a frame number within an action.
     */
    public int getPartHeight(final int frameIndex) {
        return this.frameParts[frameIndex][5] - this.frameParts[frameIndex][4];
    }

    public void drawAtPosition() {
        this.draw(null, this.posX, this.posY, this.posY);
    }

    public void drawAt(final int x, final int y, final int sortY) {
        this.draw(null, x, y, sortY);
    }

    public void drawAt(final int x, final int y) {
        this.draw(null, x, y, y);
    }

    /**
     * Clearing firstTick here lets the next updateAnimation advance instead of skipping. Each part
     * record holds a rect index, x and y offsets and a transform. The part's source rectangle
     * comes from partRects, and sortY minus offsetY goes to SpriteLoader with every tile.
     */
    public void draw(final Graphics graphics, final int x, final int y, final int sortY) {
        if (this.firstTick) {
            this.firstTick = false;
        }
        if (this.positionFromDraw) {
            this.posX = (short) x;
            this.posY = (short) y;
        }
        if (this.loaded) {
            final int baseX = x - this.offsetX;
            final int baseY = y - this.offsetY;
            final int baseSortY = sortY - this.offsetY;
            final int frameIndex = this.getFrameIndex();
            final short partCount = this.frameParts[frameIndex][1];
            int offset = 8;
            for (int i = 0; i < partCount; ++i) {
                final short rectIndex = this.frameParts[frameIndex][0 + offset];
                final int drawX = this.frameParts[frameIndex][1 + offset] + baseX;
                final int drawY = this.frameParts[frameIndex][2 + offset] + baseY;
                final short transform = this.frameParts[frameIndex][3 + offset];
                final short srcX = this.partRects[rectIndex][0];
                final short srcY = this.partRects[rectIndex][1];
                final short srcWidth = this.partRects[rectIndex][2];
                final short srcHeight = this.partRects[rectIndex][3];
                // Only clipRect[3] is used. It trims the part so it ends at that y: drawY 90 with
                // height 20 and a clip bottom of 100 draws 10 rows.
                if (this.clipRect != null) {
                    int clippedHeight;
                    if (drawY + srcHeight > this.clipRect[3]) {
                        clippedHeight = this.clipRect[3] - drawY;
                    }
                    else {
                        clippedHeight = srcHeight;
                    }
                    if (!this.usePalette) {
                        SpriteLoader.drawTile(this.imageIndex, drawX, drawY, srcX, srcY, srcWidth, clippedHeight, 0, transform, baseSortY);
                    }
                    else {
                        // The palette path draws by rect index rather than by source coordinates.
                        SpriteLoader.usePalette(this.imageIndex, this.partRects);
                        SpriteLoader.drawTileIndexed(this.imageIndex, drawX, drawY, rectIndex, srcWidth, clippedHeight, 0, transform, baseSortY, false);
                    }
                }
                else if (!this.usePalette) {
                    SpriteLoader.drawTile(this.imageIndex, drawX, drawY, srcX, srcY, srcWidth, srcHeight, 0, transform, baseSortY);
                }
                else {
                    SpriteLoader.usePalette(this.imageIndex, this.partRects);
                    SpriteLoader.drawTileIndexed(this.imageIndex, drawX, drawY, rectIndex, srcWidth, srcHeight, 0, transform, baseSortY, false);
                }
                offset += 4;
            }
        }
    }

    public void setImagePath(final String imagePath) {
        this.imageIndex = SpriteLoader.loadImage(this.imagePath = imagePath);
    }

    /**
     * Compares both sprites' first boxes, each offset by its own position. A zero width or height
     * on either side means no collision.
     */
    public boolean collidesWith(final Sprite2 other) {
        final short[] bounds = this.getBounds();
        final short[] otherBounds = other.getBounds();
        return bounds[2] != 0 && bounds[3] != 0 && otherBounds[2] != 0 && otherBounds[3] != 0 && DrawUtil.rectOverlap(this.posX + bounds[0], this.posY + bounds[1], bounds[2], bounds[3], other.posX + otherBounds[0], other.posY + otherBounds[1], otherBounds[2], otherBounds[3]);
    }

    public int getHitPartIndex() {
        return this.hitPartIndex;
    }

    /**
     * Tests this sprite's first box against each box of the other sprite in order and stops at the
     * first overlap, recording its index.
     */
    public boolean collidesWithParts(final Sprite2 other) {
        final short[] bounds = this.getBounds();
        final short[] otherBounds = other.getBounds();
        if (bounds[2] == 0 || bounds[3] == 0 || otherBounds[2] == 0 || otherBounds[3] == 0) {
            return false;
        }
        for (int i = 0; other.getPartBounds(i) != null; ++i) {
            final short[] partBounds = other.getPartBounds(i);
            if (DrawUtil.rectOverlap(this.posX + bounds[0], this.posY + bounds[1], bounds[2], bounds[3], other.posX + partBounds[0], other.posY + partBounds[1], partBounds[2], partBounds[3])) {
                this.hitPartIndex = (byte) i;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks one of this sprite's boxes against a rectangle given in the same coordinates as
     * posX/posY.
     */
    public boolean collidesWithPart(final int index, final int x, final int y, final int width, final int height) {
        final short[] partBounds = this.getPartBounds(index);
        if (partBounds == null || partBounds[2] == 0 || partBounds[3] == 0 || width == 0 || height == 0) {
            return false;
        }
        return DrawUtil.rectOverlap(this.posX + partBounds[0], this.posY + partBounds[1], partBounds[2], partBounds[3], x, y, width, height);
    }

    /**
     * Points follow the parts and boxes. With 1 part and 2 boxes, point 1 of that frame is at slot
     * 8 + 4 + 8 + 2 = 22. The action and frame are given explicitly, so the current animation
     * state does not matter.
     */
    public int getPointX(final int point, final int action, final int frame) {
        if (point < 0 || point >= this.frameParts[this.frameIndexOf(action, frame)][3]) {
            throw new ArrayIndexOutOfBoundsException(point);
        }
        return this.frameParts[this.frameIndexOf(action, frame)][8 + this.frameParts[this.frameIndexOf(action, frame)][1] * 4 + this.frameParts[this.frameIndexOf(action, frame)][2] * 4 + point * 2 + 0];
    }

    public int getPointY(final int point, final int action, final int frame) {
        if (point < 0 || point >= this.frameParts[this.frameIndexOf(action, frame)][3]) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return this.frameParts[this.frameIndexOf(action, frame)][8 + this.frameParts[this.frameIndexOf(action, frame)][1] * 4 + this.frameParts[this.frameIndexOf(action, frame)][2] * 4 + point * 2 + 1];
    }

    /**
     * Does the same lookup as getFrameIndex for any action and frame, with the stride chosen by
     * that action's type.
     */
    public int frameIndexOf(final int action, final int frame) {
        if (this.actionFrames[action][2] == 1) {
            return this.actionFrames[action][4 + frame * 2];
        }
        return this.actionFrames[action][4 + frame];
    }
}
