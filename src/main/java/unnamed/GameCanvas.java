/*
 * Runs the game on a fixed 320 by 240 full-screen canvas with its own loop thread: each pass of
 * run starts any pending MIDI player, calls updateGame to tick the object pool and the layer
 * stack, repaints and sleeps out the rest of frameDelay. Layers sit in sceneStack with index 0 on
 * top; paint draws them bottom-up and then the text, scroll, burst, option-panel and transition
 * overlays over them. Script commands reach onEvent by name; many store the calling ScriptContext
 * after setWaiting(false) and call setWaiting(true) on it when the matching overlay or scene ends.
 * Most state is static, shared by onEvent, updateGame and paint.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Serves as the drawing surface, as the host whose onSceneFinished each scene it creates reports
 * to, and as the listener whose onEvent answers script calls. The constructor stores the new
 * canvas in instance, so getInstance returns the most recently built one.
 */
public class GameCanvas extends Canvas implements GameHost, EventListener, Runnable {
    /**
     * onSceneFinished dispatches on these numbers, and each scene is given its number through
     * setSceneId when it is created.
     */
    private final int idLogo = 1001;
    private final int idLogoEnd = 1002;
    private final int idMenu = 1101;
    private final int idMap = 1201;
    private final int idCue = 1301;
    private final int idEffect = 1501;
    private final int idBuy = 1560;
    private final int idNote = 1701;
    /**
     * Target length of one frame in milliseconds. run sleeps out whatever part of it the frame did
     * not use; drawBurst raises it to 200 for one slow frame and sets it back to 80, and showMap
     * resets it to 80.
     */
    public static short frameDelay = 80;
    /**
     * Timing scratch values written by run on each pass; they are static, so only the loop thread
     * should write them.
     */
    private static long frameElapsed;
    private static long sleepMillis;
    /**
     * Every text metric below is taken from this small system font, and paint sets it on the
     * Graphics at the start of each frame.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final byte fontHeight = (byte) defaultFont.getHeight();
    /**
     * Width of one wide CJK glyph. drawLog and addLogLine use it as a fixed advance per character
     * instead of measuring each character.
     */
    public static final byte charWidth = (byte) defaultFont.stringWidth("宽");
    /**
     * Set by startGameThread, whose null check starts at most one loop thread while this field
     * holds a thread.
     */
    public static Thread gameThread;
    public static short screenWidth;
    public static short screenHeight;
    private static GameCanvas instance;
    /**
     * Layer stack of GameScreen objects. pushLayer inserts at index 0, paint draws index 0 last
     * and updateGame lets only index 0 init, so index 0 is the top layer.
     */
    public static Vector sceneStack;
    private static MenuScreen logoScene;
    private static MainMenu menuScene;
    private static OptionPanel messageBox;
    /**
     * Fade or flash transition. paint advances and draws it, and drops it only after a finished
     * run whose fadeIn flag is set; otherwise openEffect reuses the same object.
     */
    private static Transition effectScene;
    /**
     * Map scene, built once in the constructor and registered in the object pool under "map"; it
     * is also the scene whose state gates transition drawing in paint.
     */
    public static GameWorld mapScene;
    public static GameData noteScene;
    private static ObjectPool objectPool;
    /**
     * Script held by say, sayUp, toSelect and toSelectSay. The cue scene's finish calls
     * setWaiting(true) on it but leaves the reference in place.
     */
    public static ScriptContext sayScript;
    /**
     * Script held by toEffect and toWhiteEffect. paint releases and clears it when the transition
     * reports finished.
     */
    public static ScriptContext effectScript;
    /**
     * Script held by the logo commands. A finish with idLogo releases it and keeps it; a finish
     * with idLogoEnd releases it and clears it.
     */
    private static ScriptContext logoScript;
    /**
     * Script held by toBuyMenu unless its noWait flag was set. The note scene's finish with reason
     * 0x3C or 0x41 releases and clears it.
     */
    public static ScriptContext buyScript;
    /**
     * Script held by toDepotMenu unless its noWait flag was set. The note scene's finish with
     * reason 80 releases and clears it.
     */
    public static ScriptContext depotScript;
    private static ScriptManager scriptManager;
    private static LabelStore labelStore;
    /**
     * Index chosen in the option panel, stored when the cue scene finishes with a reason other
     * than 1 and returned to scripts by getSelect.
     */
    public static short selectIndex;
    public static boolean screenFlag = true;
    public static int counter = 0;
    /**
     * Lines produced by showMessage through DrawUtil.wrapText at the full screen width.
     */
    public static Vector messageLines = new Vector();
    /**
     * Subtitle box state. drawSubtitle draws nothing until setSubtitle turns subtitleVisible on
     * with a non-empty title, and clearSubtitle zeroes the box rectangle.
     */
    public static boolean subtitleVisible = false;
    /**
     * Translucent backdrop image built lazily by drawSubtitle from subtitleWidth and
     * subtitleHeight while this field is null; clearSubtitle does not reset it.
     */
    public static Image subtitleImage = null;
    public static Image subtitleBackdrop = null;
    public static int subtitleX;
    public static int subtitleY;
    public static int subtitleWidth;
    public static int subtitleHeight;
    /**
     * Text drawn in the subtitle box. setSubtitle overwrites it even with null or empty text, in
     * which case only the backdrop is drawn.
     */
    private static String title = "说明";
    /**
     * Pixel arrays that clearPixelBuffers drops together; fadePixels works on a caller-supplied
     * array of the same kind.
     */
    public static int[] pixelBuffer;
    public static int[] pixelCache;
    /**
     * Typewriter state: charIndex counts characters revealed on the line being typed, frameTick
     * counts frames for the cursor blink and typing pace, lineIndex is that line and pageIndex the
     * page in scrollTexts.
     */
    int charIndex;
    int frameTick;
    byte lineIndex;
    byte pageIndex;
    /**
     * Image paths drawn with the typewriter text: the first above it, an optional second near the
     * bottom; null means text only.
     */
    String[] titleImagePaths;
    /**
     * Set by drawCharsOneByOne and cleared by drawTypewriter after the last page.
     */
    boolean typewriterActive;
    /**
     * Fruit overlay state. The bubble height grows from 0 to 132 and the sprite's x then slides
     * from -20 to the screen centre; showFruit with false restores both start values.
     */
    public static short fruitBubbleHeight = 0;
    public static short fruitSlideX = -20;
    public static Sprite2 fruitAnim;
    /**
     * Burst of rays drawn by drawBurst. burstAmplitude is the ray length and counts down from 300
     * until its magnitude exceeds 300, which ends the burst.
     */
    public static boolean burstActive = false;
    static int burstAmplitude = 300;
    static short burstX;
    static short burstY;
    /**
     * Scrolling-text overlay flag. setStart, subtitles and setOver set it, and drawScrollText
     * clears it when the text or its sprite sequence ends or the skip key is consumed.
     */
    static boolean scrollActive;
    /**
     * While false, drawScrollText shows the skip hint; subtitles sets it false.
     */
    private static boolean scrollDone;
    /**
     * Script held by setStart, subtitles, drawCharsOneByOne and setOver, released when the scroll
     * or typewriter overlay ends. A second start replaces it without releasing the first.
     */
    private static ScriptContext subtitleScript;
    /**
     * Sprite that plays between scroll pages; its action number decides when drawScrollText moves
     * on to the next page.
     */
    private static Sprite2 scrollAnim;
    /**
     * Wrapped lines of the current page, shared by the scroll and typewriter overlays, so only one
     * of them should run at a time.
     */
    private static Vector scrollLines;
    /**
     * Pages of text. Every loader reads them from the script in reverse, so the first value read
     * fills the last slot.
     */
    private static String[] scrollTexts;
    /**
     * Y of the first scroll line, lowered by one each frame. scrollBaseY marks the top band where
     * lines fade and the end check applies, and scrollBottom is passed to drawText with it;
     * initScroll sets all three.
     */
    private short scrollY;
    private short scrollBottom;
    /**
     * When set, the scroll ends once its text has passed the top band, with no sprite sequence;
     * only subtitles sets it.
     */
    private static boolean scrollAutoEnd;
    private short scrollBaseY;
    /**
     * scrollIndex picks the page in scrollTexts and grows by one per page; scrollTargetIndex is
     * the sprite action at which the sequence ends.
     */
    private byte scrollIndex;
    private byte scrollTargetIndex;
    /**
     * Current MIDI player. playMusic and stopMusic(true) close and drop it; run creates a new one
     * when musicPending is set.
     */
    private static Player midiPlayer;
    /**
     * Resource path that run opens for the next player; playMusic sets it.
     */
    public static String musicPath = "";
    /**
     * Asks the loop thread to create and start a player from musicPath. run acts on it only while
     * musicVolume is non-zero, and stopMusic always clears it.
     */
    private static boolean musicPending = false;
    /**
     * Volume handed to VolumeControl.setLevel. Zero means music is off, and run creates no player
     * while it is zero.
     */
    public static byte musicVolume;
    /**
     * Control fetched from the running player after start; null when no player exists, in which
     * case setMusicVolume sets musicPending instead.
     */
    private static VolumeControl volumeControl;
    /**
     * Loop count for Player.setLoopCount; playMusic callers here pass -1, which MMAPI treats as
     * looping indefinitely.
     */
    private static byte musicLoops;
    /**
     * Value of GameWorld.autoScroll saved by the first hideCursor and restored by showCursor.
     */
    public static boolean savedCursorState;
    /**
     * Set by showDialogue when the dialogue comes with an action. actionType is -2 for the monster
     * target sprite, 0 for the player and otherwise an NPC id, and the cue scene's finish with
     * reason 1 undoes the matching action.
     */
    public static boolean pendingAction;
    public static short actionType;
    /**
     * Inventory and gold stashed by saveProp and put back by revertProp; savedMulti holds
     * goldLockA and savedCount holds goldLockB.
     */
    Item[] savedBag;
    Item[] savedEquip;
    Item[] savedDepot;
    byte[] savedBytes;
    int savedGold;
    int savedMinGold;
    int savedMulti;
    int savedCount;
    /**
     * Script held by toCue unless its noWait flag was set; advanceLog releases and clears it on
     * every call.
     */
    public static ScriptContext cueScript;
    /**
     * Message log. Ordinary messages are stored as pairs, the text followed by its pixel height as
     * a string; messages starting with one of the two marker characters are stored as one entry
     * per line.
     */
    public static Vector logLines = new Vector();
    /**
     * Pair index into logLines for ordinary messages, so the text is at logPage * 2 and its height
     * at logPage * 2 + 1.
     */
    public static byte logPage;
    public static boolean logVisible;
    /**
     * Width of the log and dialog boxes in pixels; addLogLine and showDialog centre the box with
     * it, e.g. (320 - 170) / 2 = 75.
     */
    private static short logWidth = 170;
    static short logY = 0;
    static short logX = 0;
    int textColor = 16777215;
    /**
     * Time of the last log change in milliseconds, the base for both timers in updateLog.
     */
    static long logTimeStamp;
    /**
     * Milliseconds after which updateLog advances the log without a key; zero turns this off.
     */
    static int logMinDelay;
    /**
     * Delay before a key may advance the log: compared with elapsed milliseconds in updateLog, but
     * counted down once per frame by updateGame while the game is paused.
     */
    static int logTimeout;
    /**
     * Makes hideCursor and showCursor idempotent: repeated hides save the cursor state once, and a
     * single showCursor restores it.
     */
    public static boolean cursorHidden = false;
    /**
     * Confirmation dialog state. showDialog sets the text and its height in pixels from
     * countLines, and drawDialog draws it while dialogVisible is set.
     */
    static String dialogText;
    static short dialogHeight;
    public static boolean dialogVisible;
    /**
     * Inset of the dialog frame, starting at 24 and shrinking by 12 per drawn frame so the box
     * opens over three frames.
     */
    public static byte dialogPadding;

    /**
     * Sets up the key table and two DrawUtil flags; the constructor calls it before any scene is
     * built.
     */
    public void initTables() {
        // Entry i is the key code that keyPressed maps to bit i of KeyState.keyState. Index 0 is
        // never matched, because bit 0 is the released flag.
        KeyState.keyCodes = new int[]{0, 109, 114, 116, 121, 102, 103, 104, 118, 98, 110, 117, 106, 1, 2, 3, 4, 5, 6, 7};
        DrawUtil.vibrateOn = true;
        DrawUtil.archiveMode = true;
    }

    /**
     * Builds the shared scenes, registers most of them in the object pool under fixed names, then
     * runs the "main" function of the begin script and loads the saved game tables.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // The logical screen is fixed at 320 by 240 whatever the device size, and the SpriteLoader
        // view and clip areas match it.
        screenWidth = (short) 320;
        screenHeight = (short) 240;
        SpriteLoader.viewWidth = screenWidth;
        SpriteLoader.viewHeight = screenHeight;
        SpriteLoader.clipWidth = screenWidth;
        SpriteLoader.clipHeight = screenHeight;
        initTables();
        objectPool = ObjectPool.getInstance();
        // Pool names matter: other code can look these objects up by them, and tickScene updates
        // pool members every frame.
        objectPool.register(this, "main");
        scriptManager = new ScriptManager();
        objectPool.register(scriptManager, "temp");
        mapScene = new GameWorld(screenWidth, screenHeight);
        objectPool.register(mapScene, "map");
        mapScene.setSceneId(idMap);
        mapScene.setCanvas(this);
        labelStore = new LabelStore();
        objectPool.register(labelStore, "event");
        noteScene = new GameData(screenWidth, screenHeight, this);
        noteScene.setLayout(184, 202);
        noteScene.setSceneId(idNote);
        noteScene.setCanvas(this);
        objectPool.register(noteScene, "note");
        // The option panel is not put in the pool; updateGame and paint drive it directly while
        // OptionPanel.panelOpen is set.
        messageBox = new OptionPanel(screenWidth, screenHeight);
        messageBox.setSceneId(idCue);
        messageBox.setCanvas(this);
        sceneStack = new Vector();
        // instance is set before the begin script runs, so anything that calls getInstance during
        // that run finds this canvas.
        instance = this;
        initDigitIds();
        SpriteLoader.loadScript("/gamess/begin.s", this).run("main");
        GameWorld.loadGame();
        SkillEffect.loadTables();
    }

    /**
     * Fills DrawUtil.digitIds with sprite ids: 213 to 215 at the start, a consecutive run from 46
     * in the middle and four fixed ids at the end. With 14 entries, for instance, indices 3 to 9
     * get 46 to 52. The table needs at least 7 entries for the parts not to overlap, and fewer
     * than 4 makes the fixed tail index negative.
     */
    private void initDigitIds() {
        int i;
        for (i = 0; i < 3; i++) {
            DrawUtil.digitIds[i] = 213 + i;
        }
        for (i = 3; i < DrawUtil.digitIds.length - 4; i++) {
            DrawUtil.digitIds[i] = 46 + (i - 3);
        }
        DrawUtil.digitIds[DrawUtil.digitIds.length - 4] = 212;
        DrawUtil.digitIds[DrawUtil.digitIds.length - 3] = 156;
        DrawUtil.digitIds[DrawUtil.digitIds.length - 2] = 153;
        DrawUtil.digitIds[DrawUtil.digitIds.length - 1] = 154;
    }

    /**
     * Advances every object registered in the pool; updateGame calls it once per unpaused frame,
     * before the layers tick.
     */
    public static void tickScene() {
        objectPool.updateObjects();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Starts the loop in run on a new thread the first time; later calls do nothing while
     * gameThread is set.
     */
    public void startGameThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Wraps a message to the screen width into messageLines for whichever screen reads them.
     */
    public static void showMessage(String message) {
        DrawUtil.wrapText(message, defaultFont, screenWidth, screenWidth, messageLines);
    }

    /**
     * Draw order decides what covers what: layers first, then the fruit, log, dialog, scroll,
     * typewriter, sprite overlay and subtitle, then the menu fade, the burst, the option panel and
     * finally the transition on top.
     */
    protected void paint(Graphics g) {
        GameScreen layer;
        g.setFont(defaultFont);
        // Walks from the last element to index 0, so the top layer at index 0 is painted last;
        // inactive layers are skipped but keep their place.
        for (int i = sceneStack.size() - 1; i >= 0; i--) {
            layer = (GameScreen) sceneStack.elementAt(i);
            if (layer.active) {
                layer.paint(g);
            }
        }
        drawFruit(g);
        drawLog(g);
        drawDialog(g);
        drawScrollText(g);
        drawTypewriter(g);
        SpriteLoader.drawOverlay(g);
        drawSubtitle(g);
        // During the menu transition the screen is cleared to black and the fade image drawn.
        // drawCachedImage always returns false, so MainMenu.started is set on the first such
        // frame.
        if (MainMenu.transitioning) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (!drawCachedImage(g, MainMenu.fadeImageId, MainMenu.fadeImageX, MainMenu.fadeImageY, 5, 0)) {
                MainMenu.started = true;
            }
        }
        drawBurst(g, burstX, burstY);
        if (OptionPanel.panelOpen) {
            messageBox.paint(g);
        }
        // The transition is advanced here, once per repaint, and only while the map scene's state
        // is 1, so it pauses whenever that state changes.
        if (effectScene != null && !Transition.pending && mapScene.state == 1) {
            effectScene.update();
            effectScene.paint(g);
            // When the transition finishes, the effect script is released once and the cursor
            // state restored; the object itself is dropped only for a fade-in.
            if (Transition.finished) {
                if (effectScript != null) {
                    effectScript.setWaiting(true);
                    effectScript = null;
                    showCursor();
                }
                if (effectScene.fadeIn) {
                    effectScene = null;
                }
            }
        }
    }

    /**
     * Changes the subtitle text and shows the box for non-empty text; it never hides the box,
     * which clearSubtitle does.
     */
    public static void setSubtitle(String subtitle) {
        title = subtitle;
        if (title != null && !title.equals("")) {
            subtitleVisible = true;
        }
    }

    /**
     * Draws the subtitle box and its text clipped to the GameData content area, then restores the
     * full-screen clip so later overlays are not cut off.
     */
    public static void drawSubtitle(Graphics g) {
        if (!subtitleVisible) {
            return;
        }
        // The translucent backdrop (alpha 190 on black) is built once both sizes are positive;
        // before that a solid black rectangle is drawn instead.
        if (subtitleImage == null && subtitleWidth > 0 && subtitleHeight > 0) {
            subtitleImage = createSolidImage(subtitleWidth, subtitleHeight, 0, 190);
        }
        // The clip is inset by 6 pixels on each side of the content area, so a box wider than
        // contentWidth - 12 is cut at the sides.
        g.setClip(GameData.contentX + 6, GameData.contentY, GameData.contentWidth - 12, GameData.dialogHeight);
        if (subtitleImage != null) {
            g.drawImage(subtitleImage, subtitleX, subtitleY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0);
            g.fillRect(subtitleX, subtitleY, subtitleWidth, subtitleHeight);
        }
        if (title != null) {
            // The text clip is narrowed by 2 pixels top and bottom to keep text off the box edge.
            g.setClip(GameData.contentX + 6, subtitleY + 2, GameData.contentWidth - 12, subtitleHeight - 4);
            DrawUtil.drawTextBlock(g, title, subtitleX + 2, subtitleY + 2, subtitleWidth - 4, subtitleHeight - 4, 0, 16777215);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Hides the subtitle and zeroes its rectangle; DrawUtil.lastText is emptied as well, and
     * subtitleImage is left as it is.
     */
    public static void clearSubtitle() {
        DrawUtil.lastText = "";
        subtitleVisible = false;
        subtitleX = 0;
        subtitleY = 0;
        subtitleWidth = 0;
        subtitleHeight = 0;
    }

    /**
     * Builds a width by height ARGB image filled with one colour. Each pixel is (alpha << 24) +
     * color, so color must fit in 24 bits or it carries into the alpha; alpha 190 on black gives
     * 0xBE000000.
     */
    public static Image createSolidImage(int width, int height, int color, int alpha) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (alpha << 24) + color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void clearPixelBuffers() {
        pixelBuffer = null;
        pixelCache = null;
    }

    /**
     * Draws the image at the given index with anchor 0 and ignores the last two arguments; it
     * always returns false, which paint reads as done.
     */
    public static boolean drawCachedImage(Graphics g, int imageIndex, int x, int y, int extraA, int extraB) {
        g.drawImage(SpriteLoader.getImage(imageIndex), x, y, 0);
        return false;
    }

    /**
     * Moves every pixel's alpha by intensity, up towards 255 when fullyOpaque is set and down
     * towards 0 otherwise, keeping the RGB bits, and returns whether any pixel still changed so
     * the caller can stop once it returns false. The buffer is then drawn as a 3 by 2 grid of 120
     * by 160 tiles from (left, top), so it must hold at least 19200 pixels.
     */
    public static boolean fadePixels(Graphics g, int[] pixels, int left, int top, int intensity, boolean fullyOpaque) {
        int bufWidth = 120;
        int bufHeight = 160;
        boolean changed = false;
        if (pixels != null) {
            // Alpha is clamped: fading in from 250 with intensity 10 gives 255, and fading out
            // from 5 with intensity 10 gives 0.
            for (int i = 0; i < pixels.length; i++) {
                int alpha = (pixels[i] & -16777216) >>> 24;
                int delta = 0;
                if (fullyOpaque) {
                    if (alpha < 255) {
                        pixels[i] = (Math.min(255, alpha + intensity) << 24) | (pixels[i] & 16777215);
                        changed = true;
                    }
                } else if (alpha > 0) {
                    pixels[i] = (Math.max(0, alpha - intensity) << 24) | (pixels[i] & 16777215);
                    changed = true;
                }
            }
            // Each of the six tiles draws the same first 19200 pixels, so the grid repeats one
            // tile over a 360 by 320 area.
            for (int strip = 0; strip < 3; strip++) {
                g.drawRGB(pixels, 0, bufWidth, left + strip * bufWidth, top, bufWidth, bufHeight, true);
                g.drawRGB(pixels, 0, bufWidth, left + strip * bufWidth, top + bufHeight, bufWidth, bufHeight, true);
            }
        }
        return changed;
    }

    /**
     * Types the current page of scrollTexts line by line on a black screen, fades the finished
     * page to black and moves to the next page. After the last page it releases the held script
     * and resets its state; consuming the skip key jumps to the next page at once.
     */
    private void drawTypewriter(Graphics g) {
        if (typewriterActive) {
            // consumeKey(2) tests mask 2, the bit keyPressed sets for keyCodes[1].
            if (KeyState.consumeKey(2)) {
                charIndex = 0;
                lineIndex = 0;
                pageIndex++;
                if (pageIndex < scrollTexts.length) {
                    scrollLines.removeAllElements();
                    DrawUtil.wrapToVector(scrollTexts[pageIndex], screenWidth - 40, scrollLines);
                } else {
                    if (subtitleScript != null) {
                        subtitleScript.setWaiting(true);
                        subtitleScript = null;
                    }
                    titleImagePaths = null;
                    typewriterActive = false;
                    pageIndex = 0;
                    scrollLines.removeAllElements();
                }
            }
            frameTick++;
            // Full-screen black backdrop for the typewriter.
            SpriteLoader.drawRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 0, 0, 5000);
            int linePadding = 0;
            int baseY;
            // With title images the text starts just below the first image, and linePadding (image
            // heights plus 5-pixel margins) shortens the clip so text stays clear of the second
            // image.
            if (titleImagePaths != null) {
                int margin = 5;
                SpriteLoader.drawIcon(SpriteLoader.loadImage(titleImagePaths[0]), screenWidth / 2, margin, 2, 0, 5000);
                linePadding = SpriteLoader.getHeight(SpriteLoader.loadImage(titleImagePaths[0])) + margin;
                if (titleImagePaths.length > 1) {
                    linePadding += SpriteLoader.getHeight(SpriteLoader.loadImage(titleImagePaths[1])) + margin;
                    SpriteLoader.drawIcon(SpriteLoader.loadImage(titleImagePaths[1]), screenWidth / 2, screenHeight - margin * 2, 6, 0, 5000);
                }
                baseY = margin + SpriteLoader.getHeight(SpriteLoader.loadImage(titleImagePaths[0]));
            } else {
                // Without images the block is centred and raised 20 pixels: 3 lines with a font
                // height of 12 give (240 - 39) / 2 - 20 = 80.
                baseY = (screenHeight - scrollLines.size() * (fontHeight + 1)) / 2 - 20;
            }
            int textColor = 16777215;
            // Once every line is shown, charIndex keeps growing and drives the fade: after 30 it
            // darkens white by 0x111111 per 2 steps, capped at 15 steps, which is exactly black at
            // charIndex 60. Reaching black turns the page.
            if (lineIndex >= scrollLines.size()) {
                int tail = 30;
                if (charIndex > tail) {
                    int fade = Math.min((charIndex - tail) / 2, 15);
                    textColor = 16777215 - 1118481 * fade;
                    if (textColor == 0) {
                        charIndex = 0;
                        lineIndex = 0;
                        pageIndex++;
                        if (pageIndex < scrollTexts.length) {
                            scrollLines.removeAllElements();
                            DrawUtil.wrapToVector(scrollTexts[pageIndex], screenWidth - 40, scrollLines);
                        } else {
                            if (subtitleScript != null) {
                                subtitleScript.setWaiting(true);
                                subtitleScript = null;
                            }
                            titleImagePaths = null;
                            typewriterActive = false;
                            pageIndex = 0;
                            scrollLines.removeAllElements();
                        }
                    }
                }
            }
            // Lines already typed are drawn in full in the current text colour, so they fade
            // together at the end of the page.
            for (int i = 0; i < lineIndex; i++) {
                SpriteLoader.drawText((String) scrollLines.elementAt(i), 20, baseY + (fontHeight + 1) * i, 0, 0, screenWidth, screenHeight - linePadding, 0, textColor, 5001);
            }
            if (lineIndex < scrollLines.size()) {
                // The prefix one character longer is drawn in the blinking cursor colour (white on
                // every third frame, grey otherwise) under the normal prefix, so only the newest
                // character blinks.
                char[] lineChars = ((String) scrollLines.elementAt(lineIndex)).toCharArray();
                int visible = 0;
                int cursorColor = frameTick % 3 == 0 ? 16777215 : 8947848;
                SpriteLoader.drawText(String.valueOf(lineChars, 0, Math.min(charIndex + 1, lineChars.length - 1)), 20, baseY + (fontHeight + 1) * lineIndex, 0, 0, screenWidth, screenHeight, 0, cursorColor, 5001);
                SpriteLoader.drawText(String.valueOf(lineChars, 0, Math.min(charIndex, lineChars.length - 1)), 20, baseY + (fontHeight + 1) * lineIndex, 0, 0, screenWidth, screenHeight, 0, textColor, 5001);
                // The line counts as typed once charIndex reaches its length minus one; typing
                // then continues on the next line from zero.
                if (charIndex >= lineChars.length - 1) {
                    charIndex = 0;
                    lineIndex++;
                }
            }
            // Every third frame reveals 2 to 3 more characters, a pace of roughly one character
            // per frame.
            if (frameTick % 3 == 0) {
                charIndex += DrawUtil.randomBetween(2, 3);
            }
            SpriteLoader.drawText("0键跳过", screenWidth - 2, screenHeight - 2, 5, 16777215, 5001);
        }
    }

    /**
     * Scrolls the current page of scrollLines up by one pixel per frame and fades lines as they
     * pass scrollBaseY. In sprite mode an animation plays between pages; the overlay ends on the
     * skip key, when auto-end text has passed, or when the sprite reaches scrollTargetIndex at the
     * end of a page.
     */
    private void drawScrollText(Graphics g) {
        if (scrollActive) {
            int finish = 0;
            if (KeyState.consumeKey(2)) {
                finish = 1;
            }
            scrollY--;
            int lineCount = scrollLines.size();
            // The page is done when the bottom of its text rises above one line below scrollBaseY.
            if (scrollY + fontHeight * lineCount < scrollBaseY + fontHeight) {
                if (scrollAutoEnd) {
                    finish = 1;
                } else if (scrollAnim.getAction() == scrollTargetIndex) {
                    finish = 1;
                } else {
                    // Moving scrollBaseY to -1000 keeps the end check false while the sprite plays
                    // its transition; initScroll restores it with the next page.
                    scrollBaseY = -1000;
                    scrollIndex++;
                    // Each page ends by stepping the sprite to its next action; only a page change
                    // from index 0 to 1 starts the next page at once.
                    if (scrollIndex != 1) {
                        scrollAnim.setAction(scrollAnim.getAction() + 1);
                    } else {
                        initScroll(scrollIndex, scrollTexts[scrollIndex]);
                    }
                }
            }
            if (finish != 0) {
                if (subtitleScript != null) {
                    subtitleScript.setWaiting(true);
                    subtitleScript = null;
                }
                // Ending the overlay resets every scroll flag and turns GameData.autoRecover back
                // on, which subtitles had turned off.
                GameData.autoRecover = true;
                scrollActive = false;
                scrollAutoEnd = false;
                scrollAnim = null;
                scrollLines.removeAllElements();
                return;
            }
            SpriteLoader.drawRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 0, 0, 5000);
            // Sprite mode draws a box in the upper half and plays the sprite below it; an odd
            // action that reaches its last frame steps to the following even action and loads page
            // scrollIndex, so odd actions are transitions and even actions accompany the text.
            if (scrollIndex > 0 && scrollAnim != null) {
                int animLift = 15;
                SpriteLoader.drawRect((byte) 1, screenWidth / 2, screenHeight / 2 - 0x5F, 160, 0x5F, true, 2, 14007390, 5001);
                scrollAnim.tick();
                scrollAnim.drawAt(screenWidth / 2, screenHeight / 2 + animLift, 5001);
                if (scrollAnim.getAction() % 2 == 1 && scrollAnim.isLastFrame()) {
                    scrollAnim.setAction(scrollAnim.getAction() + 1);
                    initScroll(scrollIndex, scrollTexts[scrollIndex]);
                }
            }
            int lines = scrollLines.size();
            int span = scrollBaseY + (fontHeight + 1) * 3;
            // Lines at or above fadeStart darken by 0x111111 per 3 pixels, capped at 15 steps: 9
            // pixels above gives 0xCCCCCC, and 45 or more gives black.
            int fadeStart = scrollBaseY + fontHeight * 2;
            for (int i = lines - 1; i >= 0; i--) {
                String txt = (String) scrollLines.elementAt(i);
                int y = scrollY + (fontHeight + 1) * i;
                int tint;
                if (y <= fadeStart) {
                    int fade = Math.min((fadeStart - y) / 3, 15);
                    tint = 16777215 - 1118481 * fade;
                } else {
                    tint = 16777215;
                }
                SpriteLoader.drawText(txt, screenWidth / 2, y, 0, scrollBaseY, screenWidth, scrollBottom, 2, tint, 5001);
            }
            if (!scrollDone) {
                SpriteLoader.drawText("0键跳过", screenWidth - 2, screenHeight - 2, 5, 16777215, 5001);
            }
        }
    }

    /**
     * Grows a framed band across the middle of the screen by 50 pixels per frame (50, 100, 132),
     * then slides the fruit sprite in by 30 pixels per frame from -20 to the screen centre, which
     * takes six frames. Both positions follow the camera offsets.
     */
    private void drawFruit(Graphics g) {
        if (fruitAnim != null) {
            int targetH = 132;
            fruitBubbleHeight = (short) Math.min(targetH, fruitBubbleHeight + 50);
            GameData.drawFrame((short) 13, -8, screenHeight / 2 - fruitBubbleHeight / 2 + GameWorld.cameraOffsetY, screenWidth + 25 + GameWorld.cameraOffsetX, fruitBubbleHeight, 2237213);
            if (fruitBubbleHeight >= targetH) {
                int slideStep = 30;
                fruitSlideX = (short) Math.min(screenWidth / 2, fruitSlideX + slideStep);
                fruitAnim.drawAt(fruitSlideX + GameWorld.cameraOffsetY, screenHeight / 2 + 50 + GameWorld.cameraOffsetX, 6000);
                fruitAnim.tick();
            }
        }
    }

    /**
     * Draws the current log message. Ordinary messages that fit 154 pixels get a one-line box;
     * wider ones are laid out per character with colour and line-break codes. Marker messages are
     * drawn as a list with the first line white and the rest yellow.
     */
    public void drawLog(Graphics g) {
        if (!logVisible) {
        	return;
        }
        if (logLines.size() <= 0) {
        	return;
        }
        // The first entry decides the layout for the whole log, since a marker message is stored
        // as several plain lines.
        if (!((String) logLines.elementAt(0)).startsWith("\u83b7") && !((String) logLines.elementAt(0)).startsWith("任")) {
            if (defaultFont.stringWidth((String) logLines.elementAt(logPage * 2)) <= logWidth - 16) {
                int height = fontHeight + 1 + 10;
                GameData.drawFrame((short) 13, logX - 5, logY, logWidth + 10, height, 2237213);
                SpriteLoader.drawText((String) logLines.elementAt(logPage * 2), screenWidth / 2, logY + 5, 2, OptionPanel.palette[0], 5000);
            } else {
                String currentText = (String) logLines.elementAt(logPage * 2);
                // The height stored by addLogLine next to the text is parsed back here; a pair
                // without it would make this read fail.
                int contentHeight = Integer.parseInt((String) logLines.elementAt(logPage * 2 + 1));
                char[] chars = currentText.toCharArray();
                short lineCount = 0;
                int i = 0;
                // Counts the "/n" codes so the box can grow by one line per explicit break.
                while (i < chars.length) {
                    if (chars[i] == '/' && chars[i + 1] == 'n') {
                        i += 2;
                        lineCount++;
                        continue;
                    }
                    i++;
                }
                // Example: stored height 26, one "/n" and a font height of 12 give 26 + 13 + 10 =
                // 49 pixels.
                int boxHeight = contentHeight + (lineCount * fontHeight + 1) + 10;
                GameData.drawFrame((short) 13, logX - 5, logY, logWidth + 10, boxHeight, 2237213);
                chars = currentText.toCharArray();
                int textX = logX + 8;
                int textY = logY + 5;
                int currentColor = OptionPanel.palette[0];
                i = 0;
                // "/0".."/8" switch the palette colour, "/n" starts a new line
                while (i < chars.length) {
                    boolean drawChar = true;
                    if (chars[i] == '/' && chars[i + 1] >= '0' && chars[i + 1] <= '8') {
                        currentColor = OptionPanel.palette[chars[i + 1] - 48];
                        i += 2;
                        drawChar = false;
                    } else if (chars[i] == '/' && chars[i + 1] == 'n') {
                        textX = logX + 8;
                        textY += fontHeight + 1;
                        i += 2;
                        drawChar = false;
                    }
                    // Text wraps when x reaches 16 pixels short of the box's right edge,
                    // independent of the stored height.
                    if (textX >= logX + logWidth - 16) {
                        textX = logX + 8;
                        textY += fontHeight + 1;
                    }
                    if (drawChar) {
                        if (boxHeight < (fontHeight + 1) * 2) {
                            SpriteLoader.drawText(chars[i] + "", textX, textY, 0, currentColor, 5000);
                        } else {
                            SpriteLoader.drawText(chars[i] + "", textX, textY, 0, currentColor, 5000);
                        }
                        textX += charWidth;
                        i++;
                    }
                }
            }
            return;
        }
        // Marker list: the box height is one line per entry plus 10, and all entries are shown at
        // once.
        int width = logWidth;
        int listHeight = logLines.size() * (fontHeight + 1) + 10;
        GameData.drawFrame((short) 13, logX, logY, width, listHeight, 2237213);
        for (int i = 0; i < logLines.size(); i++) {
            int lineColor = 16776960;
            if (i == 0) {
                lineColor = 16777215;
            }
            SpriteLoader.drawText((String) logLines.elementAt(i), screenWidth / 2, logY + 5 + i * (fontHeight + 1), 2, lineColor, 5000);
        }
        // Setting logPage to the entry count makes the next advanceLog reach the end test at once
        // and clear the list.
        logPage = (byte) logLines.size();
    }

    /**
     * Restarts the burst at full amplitude around the given point; paint draws it from the next
     * frame.
     */
    public static void startBurst(int baseX, int baseY) {
        burstActive = true;
        burstAmplitude = 300;
        burstX = (short) baseX;
        burstY = (short) baseY;
    }

    /**
     * Draws one frame of the burst and shrinks it. From 300 it drops by 30 per frame (270, 240,
     * 210, 180, 150); the value 150 falls in the 150 to 170 band, gets one slow 200 ms frame and
     * drops by 5 to 145, then steps of 30 resume through negative values until -305 ends the
     * burst.
     */
    private void drawBurst(Graphics g, int baseX, int baseY) {
        if (!burstActive || Math.abs(burstAmplitude) > 300) {
            burstActive = false;
            return;
        }
        if (burstAmplitude >= 150 && burstAmplitude <= 170) {
            frameDelay = 200;
            burstAmplitude -= 5;
        } else {
            frameDelay = 80;
            burstAmplitude -= 30;
        }
        // Ten rays at 30-degree steps; 0 and 180 degrees are skipped. The angle is converted to
        // thousandths of a full turn, so 90 degrees becomes 250, and the fastSin and fastCos
        // results are scaled by amplitude / 1000.
        for (int i = 0; i < 12; i++) {
            if (i != 0 && i != 6) {
                int angleDeg = i * 30;
                int angle = 1000 * angleDeg / 360;
                int rayX = DrawUtil.fastSin(angle) * burstAmplitude / 1000;
                int rayY = DrawUtil.fastCos(angle) * burstAmplitude / 1000;
                // A ray is drawn only if both its x and y extent are at least 5 pixels, so
                // near-zero amplitudes draw nothing. Each ray is five lines from half length to
                // the tip, three in a warm colour and two in white, offset slightly for thickness.
                if (Math.abs(rayX) >= 5 && Math.abs(rayY) >= 5) {
                    g.setColor(16764108);
                    g.drawLine(baseX + rayX / 2, baseY + rayY / 2, baseX + rayX, baseY + rayY);
                    g.drawLine(baseX + rayX / 2, baseY + rayY / 2, baseX + rayX + 2, baseY + rayY + 3);
                    g.drawLine(baseX + rayX / 2, baseY + rayY / 2, baseX + rayX + 1, baseY + rayY + 3);
                    g.setColor(16777215);
                    g.drawLine(baseX + rayX / 2, baseY + rayY / 2, baseX + rayX + 1, baseY + rayY + 1);
                    g.drawLine(baseX + rayX / 2, baseY + rayY / 2, baseX + rayX + 2, baseY + rayY + 2);
                }
            }
        }
    }

    /**
     * Resets the scroll position for a new page and wraps its text to the full screen width into a
     * fresh vector.
     */
    private void initScroll(int index, String text) {
        // Page 0 is a full-screen crawl: it starts at 220 and fades below y 20. Later pages start
        // at 220 but fade from the middle (145), below the sprite box.
        if (index == 0) {
            scrollBaseY = 20;
            scrollY = (short) (screenHeight - 20);
            scrollBottom = (short) (screenHeight - 40);
        } else {
            scrollBaseY = (short) (screenHeight / 2 + 25);
            scrollY = (short) (screenHeight - 20);
            scrollBottom = (short) (screenHeight / 2 - 50);
        }
        scrollLines = new Vector();
        DrawUtil.wrapToVector(text, screenWidth, scrollLines);
    }

    /**
     * Tears down the current player at once and records the new track; the loop thread creates and
     * starts the new player on its next pass. Null or empty paths are ignored and leave the
     * current music playing.
     */
    public static void playMusic(String resourcePath, int loopCount) {
        if (resourcePath == null || resourcePath.equals("")) {
            return;
        }
        // stop, deallocate and close follow the MMAPI state order, from STARTED through PREFETCHED
        // to CLOSED.
        if (midiPlayer != null) {
            try {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                if (midiPlayer.getState() == Player.PREFETCHED) {
                    midiPlayer.deallocate();
                }
                midiPlayer.close();
                midiPlayer = null;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        musicPath = resourcePath;
        musicLoops = (byte) loopCount;
        musicPending = true;
    }

    /**
     * Restarts the stopped player that stopMusic(false) left in place; pauses use this pair.
     */
    public static void resumeMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level 0 releases the player entirely; another level applies at once when a control exists,
     * otherwise it asks run to create a player, which needs musicPath to be set.
     */
    public static void setMusicVolume(int level) {
        if (level == 0) {
            stopMusic(true);
            return;
        }
        musicVolume = (byte) level;
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        } else {
            musicPending = true;
        }
    }

    /**
     * With release, closes and forgets the player and zeroes the volume, so run will not recreate
     * it until setMusicVolume is called with a non-zero level. Without release, only stops it for
     * resumeMusic. Either way a pending start is cancelled.
     */
    public static void stopMusic(boolean release) {
        try {
            if (midiPlayer != null) {
                if (release) {
                    if (midiPlayer.getState() == Player.STARTED) {
                        midiPlayer.stop();
                    }
                    if (midiPlayer.getState() == Player.PREFETCHED) {
                        midiPlayer.deallocate();
                    }
                    midiPlayer.close();
                    midiPlayer = null;
                    volumeControl = null;
                    musicVolume = 0;
                } else {
                    midiPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        musicPending = false;
    }

    /**
     * Game loop: creates pending music, updates, requests a repaint, sleeps out the frame and
     * handles launch and exit requests from the MIDlet. It returns only on exit.
     */
    public void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            try {
                // The player is created on this thread rather than in playMusic; the loop count is
                // set before start, and the volume control is fetched afterwards and given
                // musicVolume.
                if (musicPending && musicVolume != 0) {
                    midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
                    if (midiPlayer.getState() == Player.UNREALIZED) {
                        midiPlayer.realize();
                    }
                    if (midiPlayer.getState() == Player.REALIZED) {
                        midiPlayer.prefetch();
                    }
                    midiPlayer.setLoopCount(musicLoops);
                    midiPlayer.start();
                    volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
                    volumeControl.setLevel(musicVolume);
                    musicPending = false;
                }
            } catch (MediaException e) {
                // Clearing the flag after a media failure stops the loop from retrying the same
                // track every frame.
                e.printStackTrace();
                musicPending = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateGame();
            repaint();
            frameElapsed = System.currentTimeMillis() - frameStart;
            if (frameElapsed < frameDelay) {
                try {
                    // Sleeps 2 ms less than the remainder, floored at 0: delay 80 with 30 ms used
                    // sleeps 48 ms.
                    sleepMillis = frameDelay - frameElapsed - 2L;
                    if (sleepMillis < 0L) {
                        sleepMillis = 0L;
                    }
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (frameElapsed > frameDelay) {
            }
            // While launching, the platform request is made (launchPlatform clears launching). A
            // pending exit stops and releases the music before the MIDlet is destroyed, and ends
            // the loop.
            if (BeginMidlet.launching) {
                if (BeginMidlet.pendingExit) {
                    yieldThread();
                }
                BeginMidlet.getInstance().launchPlatform();
                if (BeginMidlet.pendingExit) {
                    stopMusic(true);
                    BeginMidlet.getInstance().destroy();
                    return;
                }
            } else if (BeginMidlet.pendingExit) {
                stopMusic(true);
                yieldThread();
                BeginMidlet.getInstance().destroy();
                return;
            }
        }
    }

    /**
     * Clears the released flag (bit 0) and sets the bit of the first matching key searched from
     * the top of the table down; the absolute value is looked up, so a negative code matches its
     * positive entry. An unknown code changes only bit 0.
     */
    public void keyPressed(int keyCode) {
        int lookup = Math.abs(keyCode);
        KeyState.keyState &= -2;
        for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
            if (KeyState.keyCodes[i] == lookup) {
                KeyState.keyState |= 1 << i;
                break;
            }
        }
    }

    /**
     * Sets the released flag and clears the key's bit; bit 0 is set on any release, even while
     * other keys remain down.
     */
    public void keyReleased(int keyCode) {
        int lookup = Math.abs(keyCode);
        KeyState.keyState |= 1;
        for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
            if (KeyState.keyCodes[i] == lookup) {
                KeyState.keyState &= ~(1 << i);
                break;
            }
        }
    }

    /**
     * While paused, waits out logTimeout frames and then resumes on any key. Otherwise ticks the
     * pool, ticks visible layers, lets the top layer init, and runs the log timers and the option
     * panel.
     */
    public void updateGame() {
        GameScreen layer;
        int i;
        if (BeginMidlet.paused) {
            // pauseGame sets logTimeout to 5, so keys are ignored for five frames and the sixth
            // frame is the first to resume on a key.
            logTimeout--;
            if (logTimeout >= 0) {
                return;
            }
            if (KeyState.hasPendingKey()) {
                // Resuming restarts the music, advances the log to remove the pause message and
                // clears all key bits so the resuming key does nothing else.
                BeginMidlet.paused = false;
                resumeMusic();
                advanceLog();
                KeyState.keyState = 0;
            }
            return;
        }
        tickScene();
        // Layers are frozen while a transition is running; Transition.finished gates all of them.
        if (Transition.finished) {
            i = sceneStack.size() - 1;
            while (i >= 0) {
                layer = (GameScreen) sceneStack.elementAt(i);
                if (layer.visible) {
                    layer.tick();
                }
                // Only the top layer may init, and not while the option panel is open, so the
                // panel takes input ahead of the scenes.
                if (i == 0 && layer.enabled && !OptionPanel.panelOpen) {
                    layer.init();
                }
                i--;
            }
        }
        if (logVisible) {
            updateLog();
        }
        if (OptionPanel.panelOpen) {
            messageBox.update();
            messageBox.init();
        }
    }

    /**
     * Advances the log by time when logMinDelay is set, or by the key mask once logTimeout
     * milliseconds have passed; each advance restarts the timer.
     */
    public static void updateLog() {
        if (logMinDelay != 0 && System.currentTimeMillis() - logTimeStamp >= (long) logMinDelay) {
            logTimeStamp = System.currentTimeMillis();
            advanceLog();
        }
        if (System.currentTimeMillis() - logTimeStamp >= (long) logTimeout && KeyState.consumeKey(131136)) {
            logTimeStamp = System.currentTimeMillis();
            advanceLog();
        }
    }

    public static void removeLayer(GameScreen layer) {
        sceneStack.removeElement(layer);
    }

    /**
     * Moves the layer to the top, removing an earlier copy first, so a layer appears at most once.
     */
    public static void pushLayer(GameScreen layer) {
        if (sceneStack.contains(layer)) {
            sceneStack.removeElement(layer);
        }
        sceneStack.insertElementAt(layer, 0);
    }

    public static boolean containsLayer(GameScreen layer) {
        return sceneStack.contains(layer);
    }

    public void yieldThread() {
        Thread.yield();
    }

    /**
     * Starts the transition with the given type and a length of 8000 (units are Transition's) and
     * hides the cursor; paint draws and advances it.
     */
    public void openEffect(int effectType) {
        if (effectScene == null) {
            effectScene = new Transition();
        }
        effectScene.start(effectType, 8000);
        hideCursor();
    }

    /**
     * Opens the note scene on its first page on top of the stack.
     */
    public static void showNotes() {
        noteScene.enterScreen();
        GameData.page = 0;
        hideCursor();
        pushLayer(noteScene);
    }

    /**
     * Opens the note scene filled with shop items for the given type and level range; callers hold
     * the buy script until it closes.
     */
    public static void showShop(int shopType, int minLevel, int maxLevel) {
        noteScene.enterScreen();
        noteScene.loadShopItems(shopType, minLevel, maxLevel);
        hideCursor();
        pushLayer(noteScene);
    }

    /**
     * Drops every layer at once by replacing the vector; showMenu uses it so the menu is the only
     * layer.
     */
    public static void resetLayers() {
        sceneStack = new Vector();
    }

    /**
     * Shows a centred vertical list of the comma-separated options. Item width is the widest entry
     * plus 16, and height is the larger of 20 and fontHeight + 2, so three 20-pixel items start at
     * y (240 - 60) / 2 = 90.
     */
    public void showSelect(String options) {
        OptionPanel.setup();
        String[] entries = DrawUtil.splitString(options, ',');
        messageBox.setItemSize(DrawUtil.maxStringWidth(entries) + 16, Math.max(20, fontHeight + 2));
        messageBox.setOrigin((screenWidth - messageBox.itemWidth) / 2, (screenHeight - messageBox.itemHeight * entries.length) / 2);
        messageBox.setItems(entries);
        // Mode 2 marks a pure selection; the cooldown of 8 is set here together with the mode.
        OptionPanel.cooldown = 8;
        OptionPanel.panelMode = 2;
    }

    /**
     * Opens a two-line dialogue box at the bottom of the screen, or at y 5 when topAnchor is set,
     * optionally starting an action that the cue scene's finish undoes. The camera is stopped and
     * the cursor hidden while the box is up.
     */
    public void showDialogue(String text, int action, int actionArg, boolean topAnchor) {
        GameWorld.goldPanelOpen = false;
        // -1 means no action; -2 shows the look sprite on the monster target with actionArg; any
        // other value is passed with actionArg to the map's showEmote and is later used as the
        // actor id to stop.
        if (action == -1) {
            pendingAction = false;
        } else if (action == -2) {
            pendingAction = true;
            actionType = (short) action;
            Monster.setTargetSprite(SpriteLoader.loadSprite("/look.sprite", "/look.png"));
            Monster.setTargetAction(actionArg);
        } else {
            pendingAction = true;
            actionType = (short) action;
            mapScene.showEmote(actionType, actionArg);
        }
        if (OptionPanel.overlay == null) {
            OptionPanel.overlay = SpriteLoader.loadSprite("/ui/next.sprite", "/ui/next.png");
        }
        // The bottom position leaves room for the black-screen band: with a line height of 14 and
        // no band it is 240 - 28 - 16 = 196.
        int anchor = screenHeight - OptionPanel.lineHeight * 2 - 16 - GameWorld.blackScreenValue;
        if (topAnchor) {
            anchor = 5;
        }
        messageBox.setBounds(0, anchor, screenWidth, OptionPanel.lineHeight * 2 + 16, 2);
        messageBox.setText(text);
        OptionPanel.cooldown = 8;
        OptionPanel.panelMode = 1;
        mapScene.stopCamera();
        hideCursor();
    }

    /**
     * Builds the logo scene on first use and puts it on top; the logo commands in onEvent expect
     * it to exist.
     */
    public void showLogo() {
        if (logoScene == null) {
            logoScene = new MenuScreen(screenWidth, screenHeight);
            logoScene.setSceneId(idLogo);
            logoScene.setCanvas(this);
        }
        pushLayer(logoScene);
    }

    /**
     * Puts the map on top, sets its phase to 10 and restores the normal frame length.
     */
    public void showMap() {
        mapScene.phase = 10;
        pushLayer(mapScene);
        frameDelay = 80;
    }

    /**
     * Returns to the menu: clears the map's enemy and restart state, builds the menu scene if
     * needed, starts the looping menu music and makes the menu the only layer.
     */
    public void showMenu() {
        GameWorld.enemyNumById = -1;
        mapScene.enemyIds = null;
        mapScene.judgeKey = "";
        mapScene.pendingRestart = false;
        if (menuScene == null) {
            menuScene = new MainMenu(screenWidth, screenHeight, instance);
            menuScene.setSceneId(idMenu);
            menuScene.setCanvas(this);
            objectPool.register(menuScene, "menu");
        }
        playMusic("/music/menu.mid", -1);
        menuScene.loadResources();
        resetLayers();
        pushLayer(menuScene);
    }

    /**
     * Called by a scene when it ends; the scene id chooses which held script is released and what
     * is cleaned up, and reason and selection carry the scene's result.
     */
    public void onSceneFinished(int sceneId, int reason, int selectedIndex, String selectedText) {
        // idLogo releases the logo script but keeps it, so a later idLogoEnd can release and clear
        // it; the logo commands set the scene id from script data and so choose which of the two
        // is reported.
        if (sceneId == idLogo) {
            if (logoScript != null) {
                logoScript.setWaiting(true);
            }
        } else if (sceneId == idLogoEnd) {
            if (logoScript != null) {
                logoScript.setWaiting(true);
                logoScript = null;
            }
            removeLayer(logoScene);
            logoScene.releaseResources();
            logoScene = null;
            SpriteLoader.clearCache();
        } else if (sceneId == idMenu) {
            noteScene.loadSprites();
            if (reason == 0) {
                removeLayer(menuScene);
            }
        } else if (sceneId == idCue) {
            if (sayScript != null) {
                sayScript.setWaiting(true);
            }
            if (reason == 1) {
                if (pendingAction) {
                    if (actionType == 0) {
                        GameWorld.player.setMoveAction(null);
                    } else if (actionType == -2) {
                        Monster.setTargetSprite((Sprite2) null);
                    } else {
                        ScriptedActor actor = (ScriptedActor) mapScene.findById(actionType, GameWorld.npcs);
                        if (actor != null) {
                            actor.setMoveAction(null);
                        }
                    }
                    pendingAction = false;
                }
            } else {
                selectIndex = (short) selectedIndex;
            }
            showCursor();
            OptionPanel.reset();
        } else if (sceneId == idEffect) {
            if (effectScript != null) {
                effectScript.setWaiting(true);
            }
        } else if (sceneId == idBuy) {
        } else if (sceneId == idNote) {
            removeLayer(noteScene);
            noteScene.reset();
            if (reason == 1) {
                showMenu();
            } else if (reason == 0x3C || reason == 0x41) {
                if (buyScript != null) {
                    buyScript.setWaiting(true);
                    buyScript = null;
                }
            } else if (reason == 80) {
                if (depotScript != null) {
                    depotScript.setWaiting(true);
                    depotScript = null;
                }
            }
            showCursor();
        }
    }

    /**
     * Resets the player, inventory, collections, tier counters, labels and skills for a new game;
     * the fixed arrays are replaced after loadGame, so these values win over what it loaded.
     */
    public void initGame() {
        mapScene.createPlayer();
        mapScene.skillSlots = new SkillEffect[4];
        GameWorld.loadGame();
        Item.initBags();
        GameWorld.cellList.removeAllElements();
        GameWorld.finishedMissions.removeAllElements();
        GameData.collectedWeapons.removeAllElements();
        GameData.collectedRecoveryItems.removeAllElements();
        GameData.collectedMonsters.removeAllElements();
        GameWorld.bonusPoints = new short[]{0, 0, 0};
        GameWorld.actionTable = new byte[]{1, 1, 1};
        GameWorld.tierPoints = new short[]{0, 0};
        GameWorld.tierLevels = new short[]{1, 1};
        LabelStore.resetLabels();
        GameData.initLifeSkills();
        GameData.initCombatSkills();
    }

    /**
     * Dispatches a script call by name. Arguments are read from the context in a fixed order per
     * command and results are returned with putInt, putString or setReturn. Commands that open a
     * blocking overlay hold the context until that overlay ends.
     */
    public void onEvent(ScriptContext context, String eventName) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>main callApi:" + eventName);
        if (eventName.equals("print")) {
        }
        if (eventName.equals("say")) {
            // With dialogueOn false, say returns before reading its arguments or holding the script.
            if (!DrawUtil.dialogueOn) {
                return;
            }
            sayScript = context;
            sayScript.setWaiting(false);
            // Arguments are read as actionArg, then action, then the text, the same order as in
            // sayUp.
            int actionArg = context.readInt();
            int action = context.readInt();
            showDialogue(context.readString(), action, actionArg, false);
        } else if (eventName.equals("sayUp")) {
            if (!DrawUtil.dialogueOn) {
                return;
            }
            sayScript = context;
            sayScript.setWaiting(false);
            int actionArg = context.readInt();
            int action = context.readInt();
            showDialogue(context.readString(), action, actionArg, true);
        } else if (eventName.equals("return")) {
            if (mapScene != null) {
                mapScene.endNpcTalk();
            }
        } else if (eventName.equals("showMap")) {
            showMap();
        } else if (eventName.equals("toSelect")) {
            sayScript = context;
            sayScript.setWaiting(false);
            showSelect(context.readString());
            hideCursor();
        } else if (eventName.equals("toSelectSay")) {
            sayScript = context;
            sayScript.setWaiting(false);
            String options = context.readString();
            String text = context.readString();
            showSelect(options);
            showDialogue(text, -1, 0, false);
            OptionPanel.panelMode = 3;
        } else if (eventName.equals("getSelect")) {
            context.putInt(selectIndex);
        } else if (eventName.equals("getSelectString")) {
            context.putString(OptionPanel.selectedText);
            OptionPanel.selectedText = null;
        } else if (eventName.equals("toEffect")) {
            effectScript = context;
            effectScript.setWaiting(false);
            int effectType = context.readInt() == 0 ? 8 : 7;
            GameWorld.fadeColor = 0;
            openEffect(effectType);
        } else if (eventName.equals("toWhiteEffect")) {
            effectScript = context;
            effectScript.setWaiting(false);
            // True fades with white; false keeps black but sets Transition.whiteFlash. Both use
            // type 7.
            if (context.readBoolean()) {
                GameWorld.fadeColor = 16777215;
            } else {
                Transition.whiteFlash = true;
                GameWorld.fadeColor = 0;
            }
            openEffect(7);
        } else if (eventName.equals("clearScript")) {
            DrawUtil.clearOtherScripts(context);
        } else if (eventName.equals("initGame")) {
            initGame();
        } else if (eventName.equals("toBigMap")) {
        } else if (eventName.equals("addSpriteLogo")) {
            // The logo commands reuse the logo scene built by toLogo and set the id it will report
            // on finishing, then hold the script until that finish.
            int sceneId = context.readInt();
            logoScene.setSceneId(sceneId);
            String imagePath = context.readString();
            String spritePath = context.readString();
            logoScene.showBoard(SpriteLoader.loadSprite(spritePath, imagePath), screenWidth / 2, screenHeight / 2 + 25);
            context.setWaiting(false);
            logoScript = context;
        } else if (eventName.equals("addImageLogo")) {
            int sceneId = context.readInt();
            logoScene.setSceneId(sceneId);
            int duration = context.readInt();
            String imagePath = context.readString();
            logoScene.showImage(SpriteLoader.getImage(SpriteLoader.loadImage(imagePath)), screenWidth / 2, screenHeight / 2, duration);
            context.setWaiting(false);
            logoScript = context;
        } else if (eventName.equals("addMusicLogo")) {
            int sceneId = context.readInt();
            logoScene.setSceneId(sceneId);
            logoScene.showMusicPrompt();
            context.setWaiting(false);
            logoScript = context;
        } else if (eventName.equals("setLogoBgColor")) {
            // The values are read as blue, green, red and passed to setBackground as red, green,
            // blue.
            int blue = context.readInt();
            int green = context.readInt();
            int red = context.readInt();
            logoScene.setBackground(red, green, blue);
        } else if (eventName.equals("toLogo")) {
            logoScript = context;
            showLogo();
        } else if (eventName.equals("toMenu")) {
            menuScene = null;
            MainMenu.scriptPath = context.readString();
            showMenu();
        } else if (eventName.equals("loadMusic")) {
            playMusic("/music/" + context.readString(), -1);
        } else if (!eventName.equals("gameExit")) {
            if (eventName.equals("toCue")) {
                // delay becomes the automatic advance time and duration the key delay of the log
                // message; without noWait the script is held until advanceLog.
                boolean noWait = context.readBoolean();
                int duration = context.readInt();
                int delay = context.readInt();
                showWordCue(context.readString(), delay, duration);
                if (!noWait) {
                    context.setWaiting(false);
                    cueScript = context;
                }
            } else if (!eventName.equals("gainProp")) {
                if (eventName.equals("removeProp")) {
                    // Removes one item of the given kind and grade per count.
                    int count = context.readInt();
                    int grade = context.readInt();
                    int kind = context.readInt();
                    for (int i = 0; i < count; i++) {
                        Item.removeItem(kind, grade);
                    }
                } else if (eventName.equals("addEquip")) {
                    int grade = context.readInt();
                    int kind = context.readInt();
                    Item item = Item.createItem(context.readInt(), kind, grade);
                    // New equipment goes to the weapon bag when it fits, otherwise through pickUp.
                    if (!Item.pickUpWeapon(item)) {
                        Item.pickUp(item);
                    }
                } else if (eventName.equals("addMoney")) {
                    Item.addGold(context.readInt());
                } else if (eventName.equals("minusMoney")) {
                    Item.addGold(-context.readInt());
                } else if (eventName.equals("getMoney")) {
                    context.putInt(Item.gold);
                } else if (eventName.equals("bagIsFull")) {
                    context.setReturn(Item.isBagFull());
                } else if (eventName.equals("getPropSurplus")) {
                    context.putInt(Item.countEmptySlots());
                } else if (eventName.equals("getPropNum")) {
                    int grade = context.readInt();
                    context.putInt(Item.countItems(context.readInt(), grade));
                } else if (eventName.equals("randomNum")) {
                    // The upper bound is read first, then the lower bound.
                    int max = context.readInt();
                    context.putInt(DrawUtil.randomBetween(context.readInt(), max));
                } else if (eventName.equals("toBuyMenu")) {
                    // noWait leaves no script held; otherwise the shop holds the script until the
                    // note scene closes.
                    boolean noWait = context.readBoolean();
                    int maxLevel = context.readInt();
                    int minLevel = context.readInt();
                    showShop(context.readInt(), minLevel, maxLevel);
                    if (noWait) {
                        buyScript = null;
                    } else {
                        buyScript = context;
                        context.setWaiting(false);
                    }
                } else if (eventName.equals("toMedicineRefine")) {
                    // Runs toBuyMenu on the same context, so it reads the same arguments, then
                    // switches the note scene to page 65.
                    onEvent(context, "toBuyMenu");
                    GameData.page = 65;
                } else if (eventName.equals("toDepotMenu")) {
                    // Without noWait the depot holds the script; with noWait GameData.saving is
                    // set instead.
                    boolean noWait = context.readBoolean();
                    noteScene.enterScreen();
                    noteScene.initDepot();
                    pushLayer(noteScene);
                    if (!noWait) {
                        depotScript = context;
                        context.setWaiting(false);
                    } else {
                        depotScript = null;
                        GameData.saving = true;
                    }
                } else if (eventName.equals("toNoteMenu")) {
                    showNoteMenu();
                } else if (eventName.equals("addDepot")) {
                    int grade = context.readInt();
                    int kind = context.readInt();
                    Item.pickUp(Item.createItem(context.readInt(), kind, grade));
                } else if (eventName.equals("isHaveEquip")) {
                    // Returns true as soon as an equipped item has the requested actor id and
                    // quality.
                    int grade = context.readInt();
                    int kind = context.readInt();
                    for (int i = 0; i < Item.equippedItems.length; i++) {
                        if (Item.equippedItems[i] != null && Item.equippedItems[i].actorId == kind && Item.equippedItems[i].quality == grade) {
                            context.setReturn(true);
                            return;
                        }
                    }
                    context.setReturn(false);
                } else if (eventName.equals("saveProp")) {
                    Item.suppressed = true;
                    savedBag = Item.weaponBag;
                    savedEquip = Item.equippedItems;
                    savedDepot = Item.bag;
                    savedGold = Item.gold;
                    savedMulti = Item.goldLockA;
                    savedMinGold = Item.spentGold;
                    savedCount = Item.goldLockB;
                    Item.weaponBag = new Item[18];
                    Item.equippedItems = new Item[2];
                    Item.bag = new Item[18];
                    Item.gold = 0;
                    Item.goldLockA = 0;
                    Item.spentGold = 0;
                    Item.goldLockB = 0;
                } else if (eventName.equals("revertProp")) {
                    Item.suppressed = false;
                    Item.weaponBag = savedBag;
                    Item.equippedItems = savedEquip;
                    Item.bag = savedDepot;
                    Item.gold = savedGold;
                    Item.goldLockA = savedMulti;
                    Item.spentGold = savedMinGold;
                    Item.goldLockB = savedCount;
                    savedBag = null;
                    savedEquip = null;
                    savedDepot = null;
                    savedBytes = null;
                } else if (eventName.equals("clearProp")) {
                    Item.bag = new Item[Item.bagSize];
                    Item.weaponBag = new Item[Item.slotsPerPage];
                    Item.equippedItems = new Item[4];
                    Item.gold = 0;
                    Item.spentGold = 0;
                    Item.goldLockA = 0;
                    Item.goldLockB = 0;
                    Item.weaponBag[0] = Item.createItem(5, 0, 0);
                    Item.weaponBag[1] = Item.createItem(6, 0, 0);
                } else if (eventName.equals("enlargeProp")) {
                    Item.expandBag(context.readInt());
                    GameWorld.saveGame();
                } else if (eventName.equals("getBagNum")) {
                    context.putInt(1 + Item.extraPages);
                } else if (eventName.equals("addGameNum")) {
                    // Each page added moves shortcutIndex on by 6 and grows the bag, and the game
                    // is saved.
                    int pages = context.readInt();
                    Item.shortcutIndex += pages * 6;
                    Item.expandBag(pages);
                    GameWorld.saveGame();
                } else if (eventName.equals("setMoneyLimit")) {
                    Item.unlimitedGold = context.readInt();
                    for (int i = 0; i < Item.slotsPerPage; i++) {
                        if (Item.weaponBag[i] != null && Item.weaponBag[i].state == 4) {
                            Item.weaponBag[i] = null;
                        }
                    }
                    int oldGold = Item.gold;
                    Item.gold = 0;
                    Item.goldLockA = 0;
                    Item.addGold(oldGold);
                    GameWorld.saveGame();
                } else if (eventName.equals("getMoneyLimit")) {
                    context.putInt(Item.unlimitedGold);
                } else if (eventName.equals("setStart")) {
                    // Loads the pages and the transition sprite and starts at page 1 with
                    // sprite-driven paging that ends at action 4.
                    int pageCount = context.readInt();
                    scrollTexts = new String[pageCount];
                    for (int i = pageCount - 1; i >= 0; i--) {
                        scrollTexts[i] = context.readString();
                    }
                    String imagePath = context.readString();
                    scrollAnim = SpriteLoader.loadSprite(context.readString(), imagePath);
                    scrollTargetIndex = 4;
                    scrollIndex = 1;
                    initScroll(scrollIndex, scrollTexts[scrollIndex]);
                    scrollActive = true;
                    subtitleScript = context;
                    subtitleScript.setWaiting(false);
                } else if (eventName.equals("subtitles")) {
                    scrollTexts = new String[1];
                    scrollTexts[0] = context.readString();
                    scrollIndex = 0;
                    initScroll(0, scrollTexts[0]);
                    scrollDone = false;
                    scrollActive = true;
                    scrollAutoEnd = true;
                    subtitleScript = context;
                    subtitleScript.setWaiting(false);
                    GameData.autoRecover = false;
                } else if (eventName.equals("drawCharsOneByOne")) {
                    int titleCount = context.readInt();
                    if (titleCount == 0) {
                        titleImagePaths = null;
                    } else {
                        titleImagePaths = new String[titleCount];
                        for (int i = 0; i < titleCount; i++) {
                            titleImagePaths[i] = context.readString();
                        }
                    }
                    int pageCount = context.readInt();
                    scrollTexts = new String[pageCount];
                    for (int i = pageCount - 1; i >= 0; i--) {
                        scrollTexts[i] = context.readString();
                        System.out.println("=========: " + scrollTexts[i]);
                    }
                    typewriterActive = true;
                    scrollLines = new Vector();
                    DrawUtil.wrapToVector(scrollTexts[0], screenWidth - 40, scrollLines);
                    subtitleScript = context;
                    subtitleScript.setWaiting(false);
                } else if (eventName.equals("setOver")) {
                    int pageCount = context.readInt();
                    scrollTexts = new String[pageCount];
                    for (int i = pageCount - 1; i >= 0; i--) {
                        scrollTexts[i] = context.readString();
                    }
                    String imagePath = context.readString();
                    scrollAnim = SpriteLoader.loadSprite(context.readString(), imagePath);
                    scrollAnim.setAction(6);
                    scrollTargetIndex = (byte) (scrollAnim.getActionCount() - 1);
                    scrollIndex = 1;
                    initScroll(scrollIndex, scrollTexts[scrollIndex]);
                    scrollActive = true;
                    subtitleScript = context;
                    subtitleScript.setWaiting(false);
                } else if (eventName.equals("gridNum")) {
                    context.putInt(Item.slotsPerPage / 8);
                } else if (eventName.equals("getGameNum")) {
                    context.putInt(Item.shortcutIndex / 8);
                } else if (eventName.equals("setMoneyMultiple")) {
                    Item.moneyMultiple = (byte) context.readInt();
                    GameWorld.saveGame();
                } else if (eventName.equals("setExpMultiple")) {
                    Item.expMultiple = (byte) context.readInt();
                    GameWorld.saveGame();
                } else if (eventName.equals("getMoneyMultiple")) {
                    context.putInt(Item.moneyMultiple);
                } else if (eventName.equals("getExpMultiple")) {
                    context.putInt(Item.expMultiple);
                } else if (eventName.equals("setDropMultiple")) {
                    Item.dropMultiple = (byte) context.readInt();
                    GameWorld.saveGame();
                } else if (eventName.equals("getDropMultiple")) {
                    context.putInt(Item.dropMultiple);
                } else if (eventName.equals("getMoneyMax")) {
                    context.putInt(Item.maxGold);
                } else if (eventName.equals("getEquipMax")) {
                    context.setReturn(Item.inSession);
                } else if (eventName.equals("setEquipMax")) {
                    Item.inSession = context.readBoolean();
                    GameWorld.saveGame();
                } else if (eventName.equals("getMinMoney")) {
                    context.putInt(Item.goldLockA);
                } else if (eventName.equals("getRevert")) {
                    context.setReturn(Item.autoPotion);
                } else if (eventName.equals("setRevert")) {
                    Item.autoPotion = context.readBoolean();
                    GameWorld.saveGame();
                } else if (eventName.equals("getNum")) {
                    context.putInt(99999);
                } else if (eventName.equals("learnSkill")) {
                    int learn = context.readInt();
                    int skillId = context.readInt();
                    for (int i = 0; i < GameData.lifeSkills.length; i++) {
                        if (GameData.lifeSkills[i].rank == skillId) {
                            if (learn > 0) {
                                GameData.lifeSkills[i].unlocked = true;
                            } else {
                                GameData.lifeSkills[i].unlocked = false;
                            }
                        }
                    }
                } else if (eventName.equals("showFruit")) {
                    // True loads the fruit sprite; false removes it and restores the start values
                    // so the next showing grows again.
                    if (context.readBoolean()) {
                        String imagePath = context.readString();
                        fruitAnim = SpriteLoader.loadSprite(context.readString(), imagePath);
                    } else {
                        fruitAnim = null;
                        fruitBubbleHeight = 0;
                        fruitSlideX = -20;
                    }
                } else if (eventName.equals("setFruitAction")) {
                    // Action 1 also shakes the screen; fruitAnim must have been loaded by
                    // showFruit first.
                    int action = context.readInt();
                    if (action == 1) {
                        GameWorld.setShake(1, 2, 30);
                    }
                    fruitAnim.setAction(action);
                } else if (eventName.equals("compareString")) {
                    String first = context.readString();
                    if (first.equals(context.readString())) {
                        context.setReturn(true);
                    } else {
                        context.setReturn(false);
                    }
                } else if (eventName.equals("playEffect")) {
                    // Reads the image path, sprite path, y and then x, and adds the sprite to the
                    // world's object list.
                    String imagePath = context.readString();
                    Sprite2 effect = SpriteLoader.loadSprite(context.readString(), imagePath);
                    int y = context.readInt();
                    effect.setPosition(context.readInt(), y);
                    GameWorld.addObject(effect);
                } else if (eventName.equals("getModel")) {
                    context.putInt(6);
                } else if (eventName.equals("getQudao")) {
                    context.putInt(0);
                } else if (eventName.equals("isJiaoXue")) {
                    context.setReturn(true);
                } else if (eventName.equals("test")) {
                    System.out.println("text----------" + GameData.sumLevelGrowth(3, 2, 1, 0));
                }
            } else {
                int count = context.readInt();
                int grade = context.readInt();
                int kind = context.readInt();
                // A single Item instance is added count times. Each copy that does not fit the bag
                // goes to the depot. The script receives the number that went into the bag.
                Item item = Item.createItem(context.readInt(), kind, grade);
                int gained = 0;
                for (int i = 0; i < count; i++) {
                    if (Item.pickUpWeapon(item)) {
                        mapScene.onItemChanged(item, true);
                        gained++;
                    } else {
                        Item.pickUp(item);
                    }
                }
                context.putInt(gained);
            }
        } else {
            BeginMidlet.requestExit();
        }
    }

    /**
     * Opens the note menu only if the note scene is not already on the stack.
     */
    public static void showNoteMenu() {
        if (!sceneStack.contains(noteScene)) {
            noteScene.enterScreen();
            noteScene.resetState();
            pushLayer(noteScene);
            hideCursor();
        }
    }

    /**
     * Expands table codes in the text, drops a repeat of the message just added, and shows the
     * result in the log with its timers.
     */
    public static void showWordCue(String script, int delay, int duration) {
        char[] chars = script.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int i = 0;

        boolean append;
        // G, W and R followed by two digits are replaced by entries of the lookup tables
        while (i < chars.length) {
            append = true;
            if (chars[i] == 'G') {
                append = false;
                // The two characters after the code are turned into a decimal key with & 0xf:
                // "G12" looks up "12". Each code must be followed by two characters.
                buffer.append((String) SkillEffect.skillTable.get(((chars[i + 1] & 0xf) * 10 + (chars[i + 2] & 0xf)) + ""));
                i += 3;
            } else if (chars[i] == 'W') {
                append = false;
                buffer.append((String) SkillEffect.weaponTable.get(((chars[i + 1] & 0xf) * 10 + (chars[i + 2] & 0xf)) + ""));
                i += 3;
            } else if (chars[i] == 'R') {
                append = false;
                buffer.append((String) SkillEffect.recoveryTable.get(((chars[i + 1] & 0xf) * 10 + (chars[i + 2] & 0xf)) + ""));
                i += 3;
            }

            if (append) {
                buffer.append(chars[i]);
                ++i;
            }
        }

        String combined = buffer.toString();
        // In pair storage the second-to-last entry is the last message's text, so the same message
        // twice in a row is added only once.
        if (logLines.size() > 1 && ((String) logLines.elementAt(logLines.size() - 2)).equals(combined)) {
        	return;
        }
        logVisible = true;
        addLogLine(combined);
        logTimeStamp = System.currentTimeMillis();
        logMinDelay = delay;
        logTimeout = duration;
    }

    /**
     * Moves to the next message pair and clears the log after the last one: with two messages
     * (four entries) the first call keeps it open and the second closes it. Each call releases a
     * held cue script.
     */
    public static void advanceLog() {
        ++logPage;
        if (logPage >= logLines.size() / 2) {
            logVisible = false;
            logPage = 0;
            logLines.removeAllElements();
        }

        if (cueScript != null) {
            cueScript.setWaiting(true);
            cueScript = null;
        }

    }

    /**
     * Centres the log box and adds text: marker messages are split into lines, and others are
     * stored with their wrapped height.
     */
    public static void addLogLine(String text) {
        logY = (short) (screenHeight / 2 - 24);
        logX = (short) ((screenWidth - logWidth) / 2);
        int textWidth = 0;
        // Marker text is split at "/n" and whenever the counted width reaches 140 pixels; the
        // first four characters are not counted and the width is never reset, so with a 12-pixel
        // glyph the first line holds 16 characters.
        if (text.startsWith("\u83b7") || text.startsWith("任")) {
            char[] chars = text.toCharArray();
            StringBuffer buffer = new StringBuffer();

            int i = 0;
            while (i < chars.length) {
                if (chars[i] == '/' && chars[i + 1] == 'n') {
                    logLines.addElement(buffer.toString());
                    buffer = new StringBuffer();
                    i += 2;
                } else if (textWidth >= logWidth - 30) {
                    logLines.addElement(buffer.toString());
                    buffer = new StringBuffer();
                    textWidth = 0;
                } else {
                    buffer.append(chars[i]);
                    if (i == chars.length - 1) {
                        logLines.addElement(buffer.toString());
                    }

                    if (++i > 4) {
                        textWidth += charWidth;
                    }
                }
            }
        } else {
            // The height is the number of logWidth-wide lines rounded up, times the line height:
            // 30 characters of 12 pixels are 360 pixels, 3 lines, and with a font height of 12
            // that is 39.
            logLines.addElement(text);
            textWidth = charWidth * text.length();
            int height = (textWidth / logWidth + (textWidth % logWidth == 0 ? 0 : 1)) * (fontHeight + 1);
            logLines.addElement(height + "");
        }

    }

    /**
     * Counts the lines text needs at lineWidth pixels, treating "/n" and "/m" as breaks and
     * starting a new line when the running width reaches the limit. The last character always adds
     * a line, so "a/nb" gives 2 and an empty string gives 0.
     */
    public static int countLines(String txt, int lineWidth) {
        int len = txt.length();
        int curWidth = 0;
        int lines = 0;

        for(int i = 0; i < len; ++i) {
            if (i < len - 2) {
                if (txt.substring(i, i + 2).equals("/n")) {
                    i += 2;
                    curWidth = 0;
                    ++lines;
                }

                if (i < len - 2 && txt.substring(i, i + 2).equals("/m")) {
                    i += 2;
                    curWidth = 0;
                    ++lines;
                }
            }

            if (i < len - 1) {
                curWidth += defaultFont.stringWidth(txt.substring(i, i + 1));
            }

            // On overflow the new line starts with the current character's width.
            if (curWidth >= lineWidth) {
                if (i < len - 1) {
                    curWidth = defaultFont.stringWidth(txt.substring(i, i + 1));
                }

                ++lines;
            }

            if (i == len - 1) {
                ++lines;
                break;
            }
        }

        return lines;
    }

    /**
     * Saves GameWorld.autoScroll once and turns it off; further calls change nothing until
     * showCursor.
     */
    public static void hideCursor() {
        if (!cursorHidden) {
            savedCursorState = GameWorld.autoScroll;
            GameWorld.autoScroll = false;
            cursorHidden = true;
        }
    }

    /**
     * Restores the saved autoScroll once; calls without a matching hide do nothing.
     */
    public static void showCursor() {
        if (cursorHidden) {
            GameWorld.autoScroll = savedCursorState;
            cursorHidden = false;
        }
    }

    /**
     * Opens a centred confirmation dialog; its height comes from countLines at 170 pixels, and
     * dialogPadding starts the opening animation.
     */
    public static void showDialog(String text) {
        logY = (short) (screenHeight / 2 - 24);
        logX = (short) ((screenWidth - logWidth) / 2);
        dialogPadding = 24;
        dialogText = text;
        dialogHeight = (short) (countLines(text, 170) * (fontHeight + 1));
        dialogVisible = true;
        hideCursor();
    }

    /**
     * Hides the dialog; the cursor state is restored only when asked, so a caller that opens
     * another overlay can keep it hidden.
     */
    public static void closeDialog(boolean restoreCursor) {
        dialogVisible = false;
        dialogText = null;
        if (restoreCursor) {
            showCursor();
        }

    }

    /**
     * Draws the dialog inset by the current padding, which shrinks by 12 per frame: on the first
     * frame the box is 146 pixels wide and 12 pixels in from the log box.
     */
    public static void drawDialog(Graphics g) {
        if (dialogVisible) {
            // The height includes a margin and an extra line for the two button labels drawn at
            // the bottom corners.
            int height = dialogHeight + 10 + fontHeight + 4;
            int drawX = logX + dialogPadding / 2;
            int drawY = logY + dialogPadding / 2;
            int width = logWidth - dialogPadding;
            height -= dialogPadding;
            GameData.drawFrame((short) 13, drawX, drawY, width, height, 2237213);
            DrawUtil.drawFrames(drawX, drawY, width, height, new int[]{2237213, 13025729, 14606302, 2237213}, true, 5000);
            if (dialogPadding > 0) {
                dialogPadding -= 12;
            }

            // Text and labels are clipped to the frame, and the clip is reset afterwards so later
            // overlays draw normally.
            SpriteLoader.setClip(drawX, drawY, width, height);
            DrawUtil.drawTextWithWidth(dialogText, screenWidth / 2, drawY + 5, 170, 2, 16777215);
            SpriteLoader.drawText("确定", drawX + 5, drawY + height - 3, 4, 16777215, 5000);
            SpriteLoader.drawText("取消", drawX + width - 5, drawY + height - 3, 5, 16777215, 5000);
            SpriteLoader.resetClip();
        }
    }

    public void resumeGame() {
    }

    /**
     * Pauses once, and only when GameData.worker is null: clears the log and keys, shows the pause
     * message with a 5-frame key delay and stops the music without releasing it, so resumeMusic
     * can restart it.
     */
    public void pauseGame() {
        if (GameData.worker == null && !BeginMidlet.paused) {
            BeginMidlet.paused = true;
            cueScript = null;
            logPage = 0;
            logLines.removeAllElements();
            KeyState.keyState = 0;
            showWordCue("暂停", 0, 5);
            stopMusic(false);
        }

    }

    /**
     * MIDP calls this when the canvas becomes visible again; resumeGame does nothing, and the game
     * stays paused until a key is pressed in updateGame.
     */
    public void showNotify() {
        resumeGame();
    }

    /**
     * MIDP calls this when the canvas is hidden, for example by an incoming call, and the game
     * pauses.
     */
    public void hideNotify() {
        pauseGame();
    }

}
