package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen fade the scripts' toEffect and toWhiteEffect open over the map. Effect 7 fades
 * the screen out to the colour GameWorld.fillBase and keeps covering it; effect 8 (fadeIn) fades
 * the cover away again, after which GameCanvas drops it. whiteFlash shows one white frame before
 * the fade. GameCanvas calls update and paint every frame and ticks its layers only while finished
 * is set.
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
     * A 120x160 tile drawn over the whole screen by GameCanvas.fadePixels, kept between effects so
     * a fade-in clears the colour the fade-out left.
     */
    private int[] pixels;
    private int duration;
    private long lastTime;
    private int step;

    public void start(int effectType, int duration) {
        fadeIn = effectType == 8;
        if (pixels == null) {
            pixels = new int[120 * 160];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (fadeIn ? 0xff000000 : 0) + GameWorld.fillBase;
            }
        }
        this.duration = duration;
        lastTime = System.currentTimeMillis();
        finished = false;
    }

    public void update() {
        // The alpha moves 255 over duration ms: 80 ms of 8000 gives a step of 2, and the 0.55 left
        // over stays in lastTime.
        step = (int) ((System.currentTimeMillis() - lastTime) * 255 / duration);
        lastTime += (long) step * duration / 255;
    }

    public void paint(Graphics g) {
        if (whiteFlash) {
            whiteFlash = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return;
        }
        finished = !GameCanvas.fadePixels(g, pixels, 0, 0, step, !fadeIn);
    }
}
