package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image cache and depth-sorted draw queue; everything is static.
 *
 * Images live in slots addressed by a short id. Ids below FIXED are the images the code draws by
 * number (digit strips, frame pieces, panels): id n is the resource "/n.png", so 213 is
 * "/213.png". A path given to loadImage or getImageIndex takes the next free id from FIXED up.
 * Paths are normalised first (a leading "/", ".png" when the last segment has no extension), so
 * "xgg", "/xgg" and "/xgg.png" share one id. An id keeps its path for good: freeing drops only
 * the pixels, and the next use loads them again.
 *
 * Draw calls without a Graphics are queued with a depth and the clip current at the call.
 * drawOverlay draws them in ascending depth, equal depths in call order, and empties the queue.
 * Anchor arguments are indexes into anchors (0..6); larger values are Graphics anchors as they
 * are. Transforms are the Sprite.TRANS_* values of Graphics.drawRegion.
 */
public class SpriteLoader {
    public static int viewWidth;
    public static int viewHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Anchor index to Graphics anchor: top left, top right, top centre, centre, bottom left,
     * bottom right, bottom centre.
     */
    public static final int[] anchors = {20, 24, 17, 3, 36, 40, 33};

    static final int FIXED = 256;
    static final int SLOTS = 1024;
    static String[] names = new String[SLOTS];
    static Image[] images = new Image[SLOTS];
    static boolean[] locked = new boolean[SLOTS];
    static Image[][] parts = new Image[SLOTS][];
    static short lastImage = -1;
    static int alpha = 255;
    // A saved width of -1 means nothing is saved, and restoreClip then gives the whole view.
    static int savedX, savedY, savedWidth = -1, savedHeight;

    // Each queued command is STRIDE ints: kind, depth, clip x, y, width, height, then x, y,
    // width, height, source x, source y, transform, anchor, colour. Images and rectangles keep
    // their top left corner in x, y; lines keep x2, y2 in the width and height places;
    // rectangles keep fill in source x and alpha in anchor.
    static final int RECT = 0, LINE = 1, TEXT = 2, REGION = 3, STRIDE = 15;
    static int[] queue = new int[STRIDE * 256];
    static Object[] queueObjects = new Object[256];
    static int queued;

    static {
        for (int i = 0; i < FIXED; i++) {
            names[i] = "/" + i + ".png";
        }
    }

    public static Sprite2 loadSprite(String spritePath, String imagePath) {
        return loadSprite(spritePath, imagePath, false);
    }

    /**
     * frameCache cuts the image into one Image per source rectangle (usePalette) as it loads.
     */
    public static Sprite2 loadSprite(String spritePath, String imagePath, boolean frameCache) {
        Sprite2 sprite = new Sprite2();
        sprite.usePalette = frameCache;
        sprite.loadSprite(spritePath, imagePath);
        return sprite;
    }

    public static ScriptContext loadScript(String path, EventListener owner) {
        return ObjectPool.getInstance().createObject(path, owner);
    }

    /**
     * Finds or registers the slot of the path without loading it; -1 when every slot is taken.
     */
    public static short getImageIndex(String path) {
        if (path == null) {
            return -1;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.indexOf('.', path.lastIndexOf('/')) < 0) {
            path = path + ".png";
        }
        int free = -1;
        for (int i = 0; i < SLOTS; i++) {
            if (path.equals(names[i])) {
                return (short) i;
            }
            if (free < 0 && names[i] == null) {
                free = i;
            }
        }
        if (free >= 0) {
            names[free] = path;
        }
        return (short) free;
    }

    /**
     * Returns the id of the loaded image, or -1 when the resource is missing or not an image.
     */
    public static short loadImage(String path) {
        short id = getImageIndex(path);
        if (getImage(id) == null) {
            return -1;
        }
        return lastImage = id;
    }

    /**
     * Loads the slot's image on first use; null for an unknown id or a missing resource.
     */
    public static Image getImage(int id) {
        if (id < 0 || id >= SLOTS || names[id] == null) {
            return null;
        }
        if (images[id] == null) {
            try {
                InputStream in = "".getClass().getResourceAsStream(names[id]);
                if (in != null) {
                    images[id] = Image.createImage(in);
                    in.close();
                }
            } catch (Exception e) {
                images[id] = null;
            }
        }
        return images[id];
    }

    public static int getWidth(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getWidth();
    }

    public static int getHeight(int id) {
        Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    }

    /**
     * Drops the pixels and the cut parts, and the lock too: unlockImage then freeImage and a bare
     * freeImage end the same way.
     */
    public static void freeImage(int id) {
        if (id >= 0 && id < SLOTS) {
            images[id] = null;
            parts[id] = null;
            locked[id] = false;
        }
    }

    /**
     * ScriptedActor's initKSpriteX frees the image of the sprite it has just built; the sprite
     * keeps its id, and the pixels load again when it is drawn.
     */
    public static void freeImage(String path) {
        freeImage(getImageIndex(path));
    }

    public static void preloadImage(int id) {
        getImage(id);
    }

    public static void preloadImage(String path) {
        loadImage(path);
    }

    /**
     * A reserved image survives clearCache.
     */
    public static void reserveImage(int id) {
        if (id >= 0 && id < SLOTS) {
            locked[id] = true;
        }
    }

    public static void unlockImage(int id) {
        if (id >= 0 && id < SLOTS) {
            locked[id] = false;
        }
    }

    /**
     * The id loadImage returned last. Its one caller preloads it after loading the xgg sprite,
     * so it is that image, already loaded.
     */
    public static int pendingImage() {
        return lastImage;
    }

    public static void clearCache() {
        for (int i = 0; i < SLOTS; i++) {
            if (!locked[i]) {
                images[i] = null;
                parts[i] = null;
            }
        }
    }

    /**
     * Sprites are not cached here (every loadSprite reads its file), so there is nothing to drop.
     */
    public static void clearSprites() {
    }

    /**
     * The only script cache is ObjectPool's, and it holds the running scripts, among them the one
     * that asked for the level; the save-load path clears it itself (DrawUtil.clearAllScripts) before
     * resetLevelState. So this drops nothing.
     */
    public static void clearScripts() {
    }

    /**
     * Frame cache: cuts the image into one Image per rectangle {x, y, w, h}, once; later calls
     * return at once.
     */
    public static void usePalette(int id, short[][] rects) {
        if (id < 0 || id >= SLOTS || parts[id] != null || rects == null || getImage(id) == null) {
            return;
        }
        Image[] cut = new Image[rects.length];
        for (int i = 0; i < rects.length; i++) {
            cut[i] = Image.createImage(images[id], rects[i][0], rects[i][1], rects[i][2], rects[i][3], 0);
        }
        parts[id] = cut;
    }

    /**
     * Drops the cut parts and makes sure the plain image is loaded.
     */
    public static void prepareImage(int id) {
        if (id >= 0 && id < SLOTS) {
            parts[id] = null;
            getImage(id);
        }
    }

    public static Image getTileImage(int id, int part, int transform, boolean flag) {
        if (id < 0 || id >= SLOTS || parts[id] == null || part < 0 || part >= parts[id].length) {
            return null;
        }
        return parts[id][part];
    }

    public static void setAlpha(int a) {
        alpha = a;
    }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public static void resetClip() {
        setClip(0, 0, viewWidth, viewHeight);
    }

    public static void saveClip() {
        savedX = clipX;
        savedY = clipY;
        savedWidth = clipWidth;
        savedHeight = clipHeight;
    }

    public static void restoreClip() {
        if (savedWidth < 0) {
            resetClip();
        } else {
            setClip(savedX, savedY, savedWidth, savedHeight);
        }
        savedWidth = -1;
    }

    private static int anchor(int index) {
        return index >= 0 && index < anchors.length ? anchors[index] : index;
    }

    // Images and rectangles are placed by their top left corner, worked out here from the anchor,
    // so every Graphics draws them in the same place (MicroEmulator's drawRegion puts right and
    // bottom anchors one pixel off).
    private static int left(int x, int w, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    private static int add(int kind, Object object, int depth) {
        if (queued == queueObjects.length) {
            int[] grownQueue = new int[queue.length * 2];
            System.arraycopy(queue, 0, grownQueue, 0, queue.length);
            queue = grownQueue;
            Object[] grownObjects = new Object[queueObjects.length * 2];
            System.arraycopy(queueObjects, 0, grownObjects, 0, queueObjects.length);
            queueObjects = grownObjects;
        }
        int p = queued * STRIDE;
        queue[p] = kind;
        queue[p + 1] = depth;
        queue[p + 2] = clipX;
        queue[p + 3] = clipY;
        queue[p + 4] = clipWidth;
        queue[p + 5] = clipHeight;
        queueObjects[queued++] = object;
        return p;
    }

    private static void region(Image image, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int depth) {
        // An empty region draws nothing (drawRegion would throw).
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        int p = add(REGION, image, depth);
        // Transforms 4 to 7 turn the region a quarter, so its width and height swap on screen.
        queue[p + 6] = left(x, transform < 4 ? w : h, anchor(anchor));
        queue[p + 7] = top(y, transform < 4 ? h : w, anchor(anchor));
        queue[p + 8] = w;
        queue[p + 9] = h;
        queue[p + 10] = sx;
        queue[p + 11] = sy;
        queue[p + 12] = transform;
    }

    /**
     * Draws the queue on g in ascending depth, equal depths in call order, each command inside
     * the clip it was queued with; then empties the queue and leaves g clipped to the view.
     */
    public static void drawOverlay(Graphics g) {
        int[] order = new int[queued];
        for (int i = 0; i < queued; i++) {
            int depth = queue[i * STRIDE + 1];
            int j = i;
            for (; j > 0 && queue[order[j - 1] * STRIDE + 1] > depth; j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
        for (int i = 0; i < order.length; i++) {
            int p = order[i] * STRIDE;
            Object object = queueObjects[order[i]];
            g.setClip(queue[p + 2], queue[p + 3], queue[p + 4], queue[p + 5]);
            g.setColor(queue[p + 14]);
            switch (queue[p]) {
                case RECT:
                    if (queue[p + 10] == 0) {
                        g.drawRect(queue[p + 6], queue[p + 7], queue[p + 8], queue[p + 9]);
                    } else if (queue[p + 13] < 255 && queue[p + 8] > 0 && queue[p + 9] > 0) {
                        // A kind 0 fill is blended with the alpha set by setAlpha.
                        g.drawImage(GameCanvas.createSolidImage(queue[p + 8], queue[p + 9], queue[p + 14] & 0xFFFFFF, queue[p + 13]), queue[p + 6], queue[p + 7], Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.fillRect(queue[p + 6], queue[p + 7], queue[p + 8], queue[p + 9]);
                    }
                    break;
                case LINE:
                    g.drawLine(queue[p + 6], queue[p + 7], queue[p + 8], queue[p + 9]);
                    break;
                case TEXT:
                    g.drawString((String) object, queue[p + 6], queue[p + 7], queue[p + 13]);
                    break;
                default:
                    g.drawRegion((Image) object, queue[p + 10], queue[p + 11], queue[p + 8], queue[p + 9], queue[p + 12], queue[p + 6], queue[p + 7], Graphics.TOP | Graphics.LEFT);
            }
            queueObjects[order[i]] = null;
        }
        queued = 0;
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * The anchor moves the rectangle like an image's. Outlines follow Graphics.drawRect, one
     * pixel wider and taller than a fill of the same size. Kind 0 fills use the alpha of
     * setAlpha, kind 1 fills are opaque.
     */
    public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        int p = add(RECT, null, depth);
        queue[p + 6] = left(x, w, anchor(anchor));
        queue[p + 7] = top(y, h, anchor(anchor));
        queue[p + 8] = w;
        queue[p + 9] = h;
        queue[p + 10] = fill ? 1 : 0;
        queue[p + 13] = kind == 0 ? alpha : 255;
        queue[p + 14] = color;
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int style, int color, int depth) {
        int p = add(LINE, null, depth);
        queue[p + 6] = x1;
        queue[p + 7] = y1;
        queue[p + 8] = x2;
        queue[p + 9] = y2;
        queue[p + 14] = color;
    }

    public static void drawText(String text, int x, int y, int anchor, int color, int depth) {
        int p = add(TEXT, text, depth);
        queue[p + 6] = x;
        queue[p + 7] = y;
        queue[p + 13] = anchor(anchor);
        queue[p + 14] = color;
    }

    /**
     * The text is clipped to cx, cy, cw, ch within the current clip.
     */
    public static void drawText(String text, int x, int y, int cx, int cy, int cw, int ch, int anchor, int color, int depth) {
        drawText(text, x, y, anchor, color, depth);
        int p = (queued - 1) * STRIDE;
        queue[p + 2] = Math.max(cx, clipX);
        queue[p + 3] = Math.max(cy, clipY);
        queue[p + 4] = Math.max(0, Math.min(cx + cw, clipX + clipWidth) - queue[p + 2]);
        queue[p + 5] = Math.max(0, Math.min(cy + ch, clipY + clipHeight) - queue[p + 3]);
    }

    public static void drawTile(int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int depth) {
        region(getImage(id), x, y, sx, sy, w, h, anchor, transform, depth);
    }

    public static void drawPart(int id, int x, int y, int sx, int sy, int w, int h, int anchor) {
        drawTile(id, x, y, sx, sy, w, h, anchor, 0, 5000);
    }

    public static void drawTile(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        drawImage(g, getImage(id), x, y, sx, sy, w, h, anchor, transform, false);
    }

    public static void drawFrame(int id, int x, int y, int anchor) {
        drawIcon(id, x, y, anchor, 0, 5000);
    }

    public static void drawIcon(int id, int x, int y, int anchor, int transform, int depth) {
        drawImage(getImage(id), x, y, anchor, transform, depth);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        drawImage(image, x, y, anchor, 0, 5000);
    }

    public static void drawImage(Image image, int x, int y, int anchor, int transform, int depth) {
        if (image != null) {
            region(image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, boolean flag) {
        if (image != null && w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, transform, left(x, transform < 4 ? w : h, anchor(anchor)), top(y, transform < 4 ? h : w, anchor(anchor)), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws part number part of the image as cut by usePalette; nothing when it is not cut.
     */
    public static void drawTileIndexed(int id, int x, int y, int part, int w, int h, int anchor, int transform, int depth, boolean flag) {
        region(getTileImage(id, part, transform, flag), x, y, 0, 0, w, h, anchor, transform, depth);
    }
}
