package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens GameCanvas keeps on its scene stack (GameWorld, GameData, MainMenu,
 * MenuScreen, OptionPanel). state 1 means ready; any other state paints the loading overlay and
 * skips update.
 */
public class GameScreen {
    /**
     * The logical screen size, set by every constructor. GameCanvas builds the map first, so it is
     * set before GameData's static initialisers read it.
     */
    public static short screenWidth;
    public static short screenHeight;
    public boolean active = true;
    public boolean visible = true;
    public boolean enabled = true;
    public byte state = 1;
    public int phase;
    /**
     * The scene id passed back to the host in onSceneFinished.
     */
    public int sceneId;
    public GameHost host;

    public GameScreen(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
    }

    /**
     * GameWorld calls it with 0 to start loading a level or a save, so the loading steps count
     * from phase 0 again.
     */
    public void setState(int state) {
        this.state = (byte) state;
        phase = 0;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setCanvas(GameCanvas canvas) {
        host = canvas;
    }

    public void paint(Graphics g) {
        if (state != 1) {
            paintOverlay(g);
        } else {
            paintScreen(g);
        }
    }

    public void paintOverlay(Graphics g) {
    }

    public void paintScreen(Graphics g) {
    }

    public void tick() {
        if (state == 1) {
            update();
        }
    }

    public void update() {
    }

    public void init() {
    }
}
