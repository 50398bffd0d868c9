package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen fade the scripts' toEffect and toWhiteEffect open over the map. Effect 7 fades
 * the screen out to the map's fade colour GameWorld.fadeColor and keeps it covered; effect 8
 * (fadeIn) fades the cover away again, after which GameCanvas drops it. whiteFlash shows one
 * white frame first. GameCanvas calls update and paint every frame and ticks its layers only
 * while finished is set.
 */
public class Transition {
    /**
     * GameCanvas skips the effect while this is set. Nothing sets it.
     */
    public static boolean pending;
    public static boolean finished = true;
    public static boolean whiteFlash;
    public boolean fadeIn;
    /**
     * 0 is clear and 255 covered. It is kept between effects, so a fade-in clears the cover a
     * fade-out left, in that cover's colour.
     */
    private int alpha;
    private int color;
    private int depth;

    /**
     * depth is the draw depth of the cover: GameCanvas passes 8000, above the map (5000-6000) and
     * below the dialogue box (10010).
     */
    public void start(int effectType, int depth) {
        fadeIn = effectType == 8;
        // A fade-in with nothing to clear starts from a full cover.
        if (!fadeIn || alpha == 0) {
            color = GameWorld.fadeColor;
            alpha = fadeIn ? 255 : alpha;
        }
        this.depth = depth;
        finished = false;
    }

    public void update() {
        // 17 per frame, the rate of the map's own fade (GameWorld.render): 15 frames either way.
        alpha = fadeIn ? Math.max(0, alpha - 17) : Math.min(255, alpha + 17);
        finished = alpha == (fadeIn ? 0 : 255);
    }

    public void paint(Graphics g) {
        // Queued, so the next SpriteLoader.drawOverlay draws it in depth order.
        SpriteLoader.drawImage(GameCanvas.createSolidImage(GameCanvas.screenWidth, GameCanvas.screenHeight, whiteFlash ? 0xffffff : color, whiteFlash ? 255 : alpha), 0, 0, 0, 0, depth);
        whiteFlash = false;
    }
}
