/*
 * Runs the title and main menu as a GameScreen driven by a loaded script. init reads keys and
 * changes menuState, update steps the list scroll and the save panel's tick, and paintScreen draws
 * the title, or the list plus whichever panel matches menuState or prevState. setMenuState starts
 * a horizontal slide, and prevState keeps the outgoing panel drawn until that slide ends. The
 * script is loaded from scriptPath on first use with this object as its listener, is entered
 * through showScript, and calls back through onEvent to read the selection and to set the state,
 * entry count, text and URLs.
 */
package unnamed;

import basic.BeginMidlet;

/**
 * menuState selects the screen. 1 is the title prompt, 2 the menu list, 3 the three save slots, 4 a
 * text page, 5 exit confirmation, 6 the link prompt, 7 the promotion page and 8 the volume bar.
 */
public class MainMenu extends GameScreen implements EventListener {
    private byte menuState;
    /**
     * Title counter: it climbs to 50 and then drops by 40, so after start-up it cycles through
     * 10..50; input in state 1 waits until it passes 6.
     */
    byte menuAnim = 0;
    /**
     * Set by the script through setMenuNum; selected wraps within 0..menuCount-1 and scroll within
     * 0..menuCount*3-1.
     */
    short menuCount;
    private byte selected;
    /**
     * Action index of menuSprite, with three steps per entry; a scroll stops on the next multiple
     * of 3, e.g. with menuCount 4, moving down from 3 runs 4, 5, 6 and stops at 6.
     */
    private byte scroll;
    private boolean scrolling;
    private boolean scrollDown;


    /**
     * Counts frames only while the save panel is shown or sliding out, and picks the selected
     * slot's border colour.
     */
    private int tick;

    /**
     * Save slot index, always kept in 0..2.
     */
    private byte chosen;
    private ScriptContext script;
    public static String scriptPath;

    private String textContent;


    public static String helpText;


    /**
     * Horizontal offset of the sliding panel, running between 0 and -screenWidth.
     */
    private short slideOffset;
    private boolean sliding;
    private boolean slideBack;
    private byte prevState;
    private byte slideSpeed;

    private String moreUrl;
    private String exitUrl;

    private Sprite2 menuSprite;
    private Sprite2 arrowSprite;



    public static short slideCount; 



    public static short fadeImageId;


    public static short fadeImageX;

    public static short fadeImageY;

    /**
     * While false, the title phase calls startFade instead of drawing the title.
     */
    public static boolean started;


    /**
     * Set by startFade and cleared when the title is first drawn; while set, state 1 ignores the
     * confirm key and startFade does nothing.
     */
    public static boolean transitioning;
    public GameCanvas canvas;

    /**
     * The "init" script function runs before canvas is assigned.
     */
    public MainMenu(int width, int height, GameCanvas gameCanvas) {
        super(width, height);

        // scriptPath must already be set here, because showScript loads the script on first use.
        showScript("init");
        started = true;
        // A value below 10 makes the title phase skip the countdown and draw the title on the
        // first frame.
        fadeImageY = 5;

        this.canvas = gameCanvas;
    }


    /**
     * Puts the menu straight into the list with the first entry selected, and drops any script so
     * the next showScript reloads it.
     */
    public void loadResources() {
        selected = 0;
        menuState = 2;   
        script = null;
        slideOffset = 0;
        menuSprite = SpriteLoader.loadSprite("/mainmenu.sprite", "/mainmenu.png");
        arrowSprite = SpriteLoader.loadSprite("/main_arrow.sprite", "/main_arrow");
        menuAnim = 0;
    }


    /**
     * Handles keys for the current menuState; each branch consumes at most one key per call.
     */
    public void init() {
        // keys are ignored while a panel slides or the menu scrolls
        if (sliding || scrolling) return;
        switch (menuState) {
            case 1: 
                // Confirm is accepted only after the fade has finished and menuAnim has passed 6;
                // keyState is then cleared.
                if (!transitioning && menuAnim > 6 && KeyState.consumeKey(131136)) {
                    menuState = 2;
                    KeyState.keyState = 0;
                }
                break;
            case 2: 

                if (KeyState.consumeKey(65664) || KeyState.consumeKey(8200)) {

                    System.out.println("menuNum : " + (int) menuCount);
                    // Wraps downward, e.g. with menuCount 3, selected 2 goes back to 0.
                    if (selected < menuCount - 1) selected++;
                    else selected = 0;
                    // update steps scroll until it lands on a multiple of 3, and until then init
                    // ignores keys.
                    scrolling = true;
                    scrollDown = true;
                } else if (KeyState.consumeKey(32800) || KeyState.consumeKey(16896)) {
                    if (selected > 0) selected--;
                    else selected = (byte) (menuCount - 1);
                    scrolling = true;
                    scrollDown = false;
                } else if (KeyState.consumeKey(393280)) {
                    // The script's "main" function reads the entry chosen here through the
                    // getSelect event.
                    showScript("main");
                    if (selected == 0) {

                    }
                }
                break;
            case 3: 
                // While the option dialog for a slot is open, keys drive the dialog instead of the
                // slots; in the context-0 case, action 0 loads the chosen slot and leaves the
                // menu, and action 1 runs the "newGame" script.
                if (GameData.busy) {
                    GameData.cycleAction();
                    if (!KeyState.consumeKey(393280)) {
                        if (KeyState.consumeKey(524288)) {
                            GameData.setData((int[]) null, 0);
                            // Cancelling closes the dialog and resets offsetX to contentX, as the
                            // confirm path does.
                            GameData.offsetX = GameData.contentX;
                        }
                    } else {
                        if (GameData.actionContext == 0) {
                            if (GameData.actionIndex == 0) {
                                canvas.mapScene.loadGame(chosen);
                                resetMenu();
                            }
                            if (GameData.actionIndex == 1) {
                                showScript("newGame");
                            }

                            GameData.setData((int[]) null, 0);
                        }
                        GameData.offsetX = GameData.contentX;
                    }
                } else if (KeyState.consumeKey(16896)) {
                    // Slot selection wraps through 0..2 in either direction.
                    if (chosen < 2) chosen++;
                    else chosen = 0;
                } else if (KeyState.consumeKey(8200)) {
                    if (chosen > 0) chosen--;
                    else chosen = 2;
                } else if (KeyState.consumeKey(393280)) {
                    // Centres the option dialog. It goes back to defaultDialogX once a choice is
                    // confirmed or the dialog is cancelled.
                    GameData.offsetX = (short) ((GameCanvas.screenWidth - GameData.contentWidth) / 2);
                    // An empty name marks an unused slot, which starts a new game directly; a
                    // filled slot opens the GameData option list instead.
                    if (GameWorld.names[chosen].equals("")) {
                        showScript("newGame");
                    } else {
                        GameData.setData(new int[]{6, 7, 3}, 0);
                    }
                } else if (KeyState.consumeKey(524288)) {
                    // Passing true slides the save panel back out while the list becomes the
                    // state.
                    setMenuState(2, true);
                }
                break;
            case 4: 
                if (KeyState.consumeKey(524288)) setMenuState(2, true);
                break;
            case 5:

                // One key returns to the list, the other requests that the MIDlet exit.
                if (KeyState.consumeKey(262144)) setMenuState(2, true);
                else if (KeyState.consumeKey(524288)) BeginMidlet.requestExit();
                break;
            case 6: 


                // One key hands moreUrl to the platform, the other slides back to the list.
                if (KeyState.consumeKey(262144)) BeginMidlet.requestPlatform(moreUrl, true);
                else if (KeyState.consumeKey(524288)) setMenuState(2, true);
                break;
            case 7:
                if (KeyState.consumeKey(262144)) {
                } else if (KeyState.consumeKey(524288)) BeginMidlet.requestExit();
                break;
            case 8: 
                // Volume moves in steps of 5, clamped to 0..100, e.g. 98 + 5 becomes 100, and each
                // change is applied at once.
                if (KeyState.isKeyDown(65664)) {
                    GameCanvas.musicVolume += 5;
                    if (GameCanvas.musicVolume > 100) GameCanvas.musicVolume = 100;
                    GameCanvas.setMusicVolume(GameCanvas.musicVolume);
                } else if (KeyState.isKeyDown(32800)) {
                    GameCanvas.musicVolume -= 5;
                    if (GameCanvas.musicVolume < 0) GameCanvas.musicVolume = 0;
                    GameCanvas.setMusicVolume(GameCanvas.musicVolume);
                } else if (KeyState.consumeKey(524288)) {
                    setMenuState(2, true);
                }
                break;
        }
    }


    /**
     * Draws a background, a left edge line, a track and then a fill of value*(width-2)/max pixels,
     * e.g. value 50 of 100 on a width of 98 fills 48 pixels.
     */
    private void drawBar(int x, int y, int width, int height, int value, int max, int color) {

        SpriteLoader.drawRect((byte) 1, x, y, width, height, true, 0, 9736591, 5000);

        SpriteLoader.drawLine(x, y, x, y + (height - 1), 0, 6579300, 5000);

        SpriteLoader.drawRect((byte) 1, x + 1, y, width - 2, height - 1, true, 0, 4802889, 5000);

        SpriteLoader.drawRect((byte) 1, x + 1, y, value * (width - 2) / max, height - 1, true, 0, color, 5000);

    }

    /**
     * Loading is lazy and registers this object as the listener, so script callbacks arrive in
     * onEvent; loadResources and resetMenu clear script to force a reload.
     */
    public void showScript(String fnName) {
        if (script == null) script = SpriteLoader.loadScript(scriptPath, this);
        script.run(fnName);
    }

    /**
     * Leaves the menu: drops the script and sprites, reports the scene finished to the host, sets
     * menuState to 0 and frees cached images, including 57 and 163, which paintScreen draws.
     */
    public void resetMenu() {
        script = null;
        menuSprite = null;
        arrowSprite = null;
        host.onSceneFinished(sceneId, 0, 0, "");
        menuState = 0;
        GameCanvas.clearPixelBuffers();
        SpriteLoader.freeImage(58);
        SpriteLoader.freeImage(163);
        SpriteLoader.freeImage(57);
        SpriteLoader.freeImage(65);
    }

    /**
     * Only the list state animates here; scrolling is cleared once scroll reaches a multiple of 3.
     */
    public void update() {
        switch (menuState) {
            case 2: 
                if (scrolling) {
                    if (scrollDown) {
                        scroll++;
                        if (scroll >= menuCount * 3) scroll = 0;
                    } else {
                        scroll--;
                        if (scroll < 0) scroll = (byte) (menuCount * 3 - 1);
                    }
                    if (scroll % 3 == 0) scrolling = false;
                }
                break;
        }

        // Counts while the save panel is current or still sliding out, so its border keeps cycling
        // during the slide.
        if (menuState == 3 || prevState == 3) {
            tick++;
        }
    }

    public void paintOverlay(javax.microedition.lcdui.Graphics g) {
    }

    /**
     * Only the first call while not transitioning takes effect, so repeated calls do not restart
     * the fade.
     */
    public void startFade(short imageId, int x, int y) {
        if (!transitioning) {
            transitioning = true;
            fadeImageX = (short) x;
            fadeImageY = (short) y;
            slideCount = 5;
            MainMenu.fadeImageId = imageId;
        }
    }

    /**
     * State 1 draws only the title phase and returns; every other state draws the background,
     * advances any slide, draws the list sprite and then the panels for menuState and prevState.
     */
    public void paintScreen(javax.microedition.lcdui.Graphics g) {


        if (menuState == 1) {
            if (!started) {


                int w = SpriteLoader.getWidth(57);
                // Centres image 57 horizontally, 50 pixels above the vertical centre.
                startFade((short) 57, GameCanvas.screenWidth / 2 - w / 2, GameCanvas.screenHeight / 2 - 50);
            } else if (fadeImageY >= 10) {


                // Counts fadeImageY down by 5 per frame until it falls below 10.
                fadeImageY -= 5;
            } else {
                if (menuAnim == 0) {
                    // Runs once, on the first title frame after the fade, and sets menuAnim to 1
                    // so it does not repeat.
                    transitioning = false;
                    GameCanvas.clearPixelBuffers();
                    sliding = false;


                    menuAnim = 1;
                }

                int w = SpriteLoader.getWidth(163);
                if (!GameCanvas.drawCachedImage(g, 163, GameCanvas.screenWidth / 2 - w / 2, 0, 15, 0)) {

                    // menuAnim advances only when drawCachedImage returns false; the prompt below
                    // is hidden whenever menuAnim % 10 is 0 or 1, e.g. at 20 and 21, and shown
                    // from 22 to 29.
                    if (menuAnim < 50) menuAnim++;
                    else menuAnim -= 40;
                }


                // blinking prompt
                if (menuAnim > 2 && menuAnim % 10 > 1) {


                    w = 8;
                    int h = 15 - GameCanvas.fontHeight / 2;

                    SpriteLoader.drawText("按确定键进入游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 15, 6, 16777215, 5000);
                }
            }
            return;
        }

        SpriteLoader.drawIcon(163, 0, 0, 0, 0, -1);

        // accelerating slide of the sub panel
        if (sliding) {
            // Speed grows by 10 each frame, so a forward slide moves the offset to -10, -30, -60,
            // -100, -150, -210 and -280; on a 240-pixel screen the seventh frame clamps it to -240
            // and ends the slide.
            slideOffset += slideBack ? slideSpeed : -slideSpeed;
            slideSpeed += 10;
            if (slideBack) {
                if (slideOffset >= 0) {
                    slideOffset = 0;
                    sliding = false;
                    prevState = 0;
                }
            } else if (slideOffset < -GameCanvas.screenWidth) {
                slideOffset = (short) -GameCanvas.screenWidth;
                sliding = false;
                prevState = 0;
            }
        }

        // Each scroll step is one action of menuSprite, so the list visibly animates between
        // entries.
        menuSprite.setAction(scroll);
        menuSprite.drawAt(GameCanvas.screenWidth / 2 + 125, GameCanvas.screenHeight - 8);


        int mw = 176;
        int mh = 208;
        // The 176 by 208 panel is centred horizontally.
        int mx = (GameCanvas.screenWidth - mw) / 2;
        int my = 40 + 16;

        int ty = 0;
        int tx = 0;

        if (menuState == 3 || prevState == 3) {
            int[] lights = {16776453, 16772357, 16764165, 16760069, 16755973,
                    16751877, 16755973, 16760069, 16764165, 16772357};
            // One entry per tick, e.g. tick 12 picks entry 2; the second half repeats the first in
            // reverse order.
            int borderColor = lights[tick % lights.length];

            int drawOffX = mx;
            // Adding slideOffset + screenWidth makes a forward slide start one screen width to the
            // right and end at mx, and a back slide move from mx out to the right.
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;

            GameData.drawFrame((short) 13, drawOffX, ty, mw, mh, 2237213);

            int growW = 2;
            for (int i = 0; i < 3; i++) {
                int sx = drawOffX + 11;
                // Slots sit 61 pixels apart from 14 below the top; the selected slot gets a border
                // growW pixels wider on every side.
                int sy = ty + 14 + i * 61;
                int textColor = 0;
                if (chosen == i) {
                    GameData.fillRoundedRect(sx - growW, sy - growW, 154 + growW + growW, 57 + growW + growW, borderColor);
                    GameData.fillRoundedRect(sx, sy, 154, 57, 11316396);
                    textColor = 16776960;
                } else {
                    GameData.drawPanel(sx, sy, 154, 57, 4605510, 3552822, -1);
                    textColor = 7368816;
                }

                if (GameWorld.names[i].equals("")) {
                    SpriteLoader.drawText("新游戏", sx + 77, sy + 20, 2, textColor, 5000);
                } else {
                    DrawUtil.drawTextWithWidth(GameWorld.names[i], sx + 77, sy + 8, 150, 2, textColor);
                }
            }

            GameData.drawSelectionList(g);
            SpriteLoader.drawFrame(218, drawOffX, ty + mh, 4);
            SpriteLoader.drawFrame(219, drawOffX + mw, ty + mh, 5);
        }

        if (menuState == 4 || prevState == 4) {
            int drawOffX = mx;
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;

            GameData.drawFrame((short) 13, drawOffX, ty, mw, mh, 2237213);

            int textX = drawOffX + 6;
            int textY = ty + 6;


            // The clip is saved and restored so the text stays inside the panel's 6-pixel margins
            // without affecting later drawing.
            SpriteLoader.saveClip();
            SpriteLoader.setClip(textX, textY, mw - 12, mh - 12);
            DrawUtil.drawText(textContent, textX, textY, mw - 12, mh - 12, 0, 16777215);

            SpriteLoader.restoreClip();

            SpriteLoader.drawFrame(219, drawOffX + mw, ty + mh, 5);
        }

        if (menuState == 6 || prevState == 6) {
            int drawOffX = mx;
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;

            GameData.drawFrame((short) 13, drawOffX, ty, GameData.contentWidth, GameData.dialogHeight, 2237213);

            DrawUtil.drawText("是否连接网址/n退出游戏", GameCanvas.screenWidth / 2 + drawOffX, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 6, 16777215);

            SpriteLoader.drawFrame(218, drawOffX, ty + mh, 4);
            SpriteLoader.drawFrame(219, drawOffX + mw, ty + mh, 5);
        }

        if (menuState == 8 || prevState == 8) {
            int drawOffX = mx;
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;

            GameData.drawFrame((short) 13, drawOffX, ty, mw, mh, 2237213);

            int boxX = drawOffX + 10;
            int boxY = ty + 50;
            int boxW = mw - 20;
            int boxH = 106;
            // The volume box shows two arrows, from arrowSprite actions 7 and 8, around the bar.
            GameData.drawPanel(boxX, boxY, boxW, boxH, 6579300, 4671303, -1);
            SpriteLoader.drawRect((byte) 1, boxX, boxY + 8, boxW, boxH - 16, true, 0, 11316396, 5000);

            SpriteLoader.drawRect((byte) 1, boxX, boxY + 40, boxW, 17, true, 0, 9736591, 5000);

            arrowSprite.setAction(7);
            arrowSprite.drawAt(boxX + 14, boxY + 53, 5000);
            arrowSprite.setAction(8);
            arrowSprite.drawAt(boxX + 138, boxY + 53, 5000);
            // The bar shows musicVolume out of 100.
            drawBar(boxX + 33, boxY + 46, 98, 5, GameCanvas.musicVolume, 100, 16776453);
            SpriteLoader.drawFrame(219, drawOffX + mw, ty + mh, 5);
        }

        if (menuState == 5 || prevState == 5) {
            int drawOffX = mx;
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;
            // Exit confirmation covers the whole screen and does not slide with the panel.
            SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 5000);

            drawText("确定退出", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, 16777215, 5000, 0);
            drawText("否", 0, GameCanvas.screenHeight, 4, 16777215, 5000, 0);
            drawText("是", GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 16777215, 5000, 0);


        }

        // Checked only against menuState, not prevState, so this page is not drawn while sliding
        // out.
        if (menuState == 7) {
            int drawOffX = mx;
            if (sliding) drawOffX += slideOffset + GameCanvas.screenWidth;
            drawText("更多劲爆免费游戏", GameCanvas.screenWidth / 2 + drawOffX, GameCanvas.screenHeight / 2 - GameCanvas.fontHeight / 2, 6, 16777215, 5000, 0);
            drawText("应用请确认进入", GameCanvas.screenWidth / 2 + drawOffX, GameCanvas.screenHeight / 2 + GameCanvas.fontHeight / 2 + 2, 6, 16777215, 5000, 0);
            drawText("确认", 0, GameCanvas.screenHeight, 4, 16777215, 5000, 0);
            drawText("退出", GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 16777215, 5000, 0);
        }
    }


    /**
     * Dispatches script callbacks by name; read calls take arguments in order, so setMore reads
     * its flag before its URL, and unknown names are ignored.
     */
    public void onEvent(ScriptContext ctx, String eventName) {
        if (eventName.equals("setMore")) {
            boolean askFirst = ctx.readBoolean();
            moreUrl = ctx.readString();
            if (askFirst) {
                // When the flag is set, the link prompt is shown first; otherwise the platform
                // request is made at once.
                setMenuState(6, false);
            } else {

                BeginMidlet.requestPlatform(moreUrl, true);
            }
        } else if (eventName.equals("getSelect")) {
            ctx.putInt(selected);
        } else if (eventName.equals("clearMenu")) {
            resetMenu();
        } else if (eventName.equals("setState")) {

            setMenuState(ctx.readInt(), false);
        } else if (eventName.equals("getState")) {
            ctx.putInt(menuState);
        } else if (eventName.equals("setMenuNum")) {

            menuCount = (short) ctx.readInt();
        } else if (eventName.equals("setText")) {


            // Switches to the text page and stores its text in the same call, before the next
            // paint.
            setMenuState(4, false);
            textContent = ctx.readString();
        } else if (eventName.equals("isChuMo")) {


            // Always answers false.
            ctx.setReturn(false);
        } else if (eventName.equals("setExitUrl")) {

            exitUrl = ctx.readString();
        } else if (eventName.equals("initHelpText")) {

            helpText = ctx.readString();
        }
    }


    /**
     * Remembering prevState lets paintScreen keep drawing the outgoing panel; slideSpeed restarts
     * at 10, but slideOffset stays where the last slide left it: 0 after loadResources or a back
     * slide, and -screenWidth after a forward one.
     */
    private void setMenuState(int state, boolean slideReversed) {
        prevState = menuState;
        menuState = (byte) state;
        slideBack = slideReversed;
        sliding = true;
        slideSpeed = 10;
    }

    // text with a one-pixel shadow drawn in the last colour
    private void drawText(String text, int x, int y, int anchor, int color, int depth, int shadowColor) {
        // The shadow is drawn first, one pixel to the right, so the main text covers it.
        SpriteLoader.drawText(text, x + 1, y, anchor, shadowColor, depth);
        SpriteLoader.drawText(text, x, y, anchor, color, depth);
    }
}
