/*
 * Draws a framed dialogue box whose text appears one character per paint, plus a highlighted list
 * of choices, with the state kept in static fields. Callers set the box with setBounds before
 * setText, and the list with setOrigin, setItemSize and setItems. On each frame, init reads keys:
 * it pages or skips the reveal through pageDown, or moves the choice through moveSelection.
 * paintScreen then draws, and paintText advances the reveal using rowProgress, step and topRow. A
 * key that closes the panel sets mode 4, which paintScreen turns into the host callback and the
 * finished flag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text panel that reveals dialogue character by character and can show a selection list;
 * panelMode selects the mode. Most fields are static and shared across instances. Reaching state
 * 4 reports the result through host.onSceneFinished.
 */
public class OptionPanel extends GameScreen {
    /**
     * Adds one pixel of spacing. The same width sets lineLength in setText and each character's x
     * position in paintText.
     */
    public static final byte charWidth = (byte) (GameCanvas.charWidth + 1);
    public static final byte lineHeight = (byte) (GameCanvas.fontHeight + 2);
    /**
     * While this is above zero, init counts it down once per call and drops all keys. It is set to
     * 8 when choices first appear, or when the text is closed in mode 3.
     */
    public static byte cooldown; //在按下选中项后关闭界面延迟输入 

    /**
     * Index 0 is the default text color. A "/n" marker in setText selects index n, from 0 to 8.
     */
    public static final int[] palette = new int[]{0xfffccc, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xc0c0c0, 0x00ffff, 0xffffff, 0x000000};
    /**
     * The panelMode that was active when the panel closed, passed to onSceneFinished.
     */
    public static byte savedState;
    /**
     * Set once mode 4 is reported. From then on paintScreen draws nothing and init discards keys,
     * until setText or setItems clears it.
     */
    public static boolean finished;

    public static boolean useBackground = true;
    Image background;

    private short x;
    private short y;
    private short width;
    private short height;
    /**
     * Inset in pixels between the box edge and the text on every side; it also sizes the title
     * tab.
     */
    private byte padding = 8;
    /**
     * One palette index per character of text, filled forward from the last marker. -1 before the
     * first marker means palette[0].
     */
    private byte[] colorIndex;
    private static char[] text = new char[0];
    private static byte lineLength = 8;
    public static Vector items = new Vector();
    private static String title;
    /**
     * rowProgress[r] counts the revealed characters of row r, capped at lineLength.
     */
    private static byte[] rowProgress;//渐进式行数组
    /**
     * Number of rows drawn from topRow. It grows by one each time the last drawn row fills, up to
     * maxStep.
     */
    private static byte step;//渐进式步 
    private static byte topRow;//渐进式最上一行  
    private static byte rowCount;//渐进式总行
    private static byte maxStep;//渐进式一次滚动的行数

    public static boolean panelOpen;

    /**
     * Set by paintScreen the first time mode 3 shows its choices, so the delay is armed only once
     * and moveSelection runs only after that.
     */
    public static boolean shownOnce;
    public static String selectedText;
    public static Sprite2 overlay;

    private short originX;
    private short originY;
    public short itemWidth;
    public short itemHeight;
    private byte selectedIndex;
    /**
     * 状态 0初始化 1 对话 2增项 3凑数
     */
    public static byte panelMode = 0;

    /**
     * Set by paintText once the last character has been drawn, or when nothing is left to draw. It
     * switches pageDown from paging to closing and lets mode 3 show its choices.
     */
    static boolean textDone;

    /**
     * steps is the number of rows one page holds. Call this before setText, which derives
     * lineLength from width.
     */
    public void setBounds(int x, int y, int w, int h, int steps) {
        this.x = (short) x;
        this.y = (short) y;
        width = (short) w;
        height = (short) h;
        maxStep = (byte) steps;
    }

    public void setText(String s) {
        finished = false;
        panelOpen = true;
        textDone = false;
        // Example: width 176, padding 8 and charWidth 13 give (176 - 16) / 13 = 12 characters per
        // row.
        lineLength = (byte) ((width - 2 * padding) / charWidth);
        // 整理出标题并从原字串中删除

        int index = s.indexOf('\uff1a');
        // Text before the first fullwidth colon becomes the title: "Guard：Halt" gives title
        // "Guard" and text "Halt".
        if (index != -1) {
            title = s.substring(0, index);
            s = s.substring(index + 1, s.length());
        } else {
            title = null;
        }
        // 颜色用: "/"后跟一位数字为颜色序号
        StringBuffer msg = new StringBuffer(s);
        int count = msg.length();
        int pos;
        int[] markers = new int[count];
        // Scanning backwards means deleting a marker never shifts characters that are still to be
        // visited, so markers stays indexed by position in s. For "ab/2cd", the slash and digit
        // are marked -2 and 'c' gets 2, leaving markers [-1,-1,-2,-2,2,-1] and msg "abcd".
        for (pos = count - 1; pos >= 0; pos--) {
            markers[pos] = -1;
            if (msg.charAt(pos) == '/') {
                msg.deleteCharAt(pos);
                markers[pos] = -2;
                if ((pos + 1) < count) {
                    markers[pos + 1] = -2;
                    if ((pos + 2) < count) {
                        // msg.charAt(pos) is the digit here, because the slash was just deleted.
                        markers[pos + 2] = msg.charAt(pos) - '0';
                    }
                    msg.deleteCharAt(pos);
                }
            }
        }
        // Dropping the -2 entries leaves one entry per remaining character of msg, so the example
        // gives [-1,-1,2,-1].
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            if (markers[i] != -2) {
                v.addElement(new Integer(markers[i]));
            }
        }
        colorIndex = new byte[v.size()];
        byte lastColor = -1;
        // Fills forward so each character carries the last color set before it: [-1,-1,2,-1]
        // becomes [-1,-1,2,2].
        for (int i = 0, len = colorIndex.length - 1; i < colorIndex.length; i++, len--) {
            colorIndex[i] = ((Integer) v.elementAt(i)).byteValue();
            if (colorIndex[i] != -1) {
                lastColor = colorIndex[i];
            } else {
                colorIndex[i] = lastColor;
            }
        }
        text = msg.toString().toCharArray();
        // Rounds up: 25 characters at 12 per row give 3 rows.
        rowCount = (byte) (text.length / lineLength);
        if ((text.length % lineLength) != 0) {
            rowCount++;
        }
        // The reveal starts with one row visible, on the first page, with every row empty.
        step = 1;
        topRow = 0;
        rowProgress = new byte[rowCount];
    }

    public OptionPanel(int delay, int capacity) {
        super(delay, capacity);
    }

    /**
     * Each call draws the revealed part of the visible rows, then adds one character to the last
     * visible row.
     */
    public void paintText(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Visible rows run from topRow up to topRow + step, clipped at rowCount.
        int rowEnd = Math.min((topRow + step), rowCount);
        if (topRow >= rowEnd || text == null) {
            textDone = true;
            return;
        }
        // Color restarts at palette[0] on every call and changes only at characters that carry a
        // palette index.
        int currentColor = palette[0];
        int k = 0;
        for (int row = topRow; row < rowEnd; row++) {
            for (int col = 0; col < rowProgress[row]; col++) {
                if (row * lineLength + col < colorIndex.length) {
                    if (colorIndex[row * lineLength + col] != -1) {
                        currentColor = palette[colorIndex[row * lineLength + col]];
                    }
                }
                g.setColor(currentColor);
                g.drawString("" + text[row * lineLength + col], x + padding + col * charWidth, y + padding + k * lineHeight, 0);
                // Drawing the final character of text ends the reveal, before the counter below
                // advances.
                if ((row * lineLength + col) >= (text.length - 1)) {
                    textDone = true;
                    return;
                }
            }
            k++;
        }
        // Example with maxStep 3 and a 12-wide row: after 12 calls, row 0 is full and step becomes
        // 2, so row 1 begins. Once step is 3 and row 2 is full, the counter stays capped and the
        // reveal waits for pageDown.
        rowProgress[rowEnd - 1]++;
        if (rowProgress[rowEnd - 1] >= lineLength) {
            rowProgress[rowEnd - 1] = lineLength;
            step = (byte) Math.min(step + 1, maxStep);
        }
    }

    public void init() {
        // Clearing keyState here means a press made during the delay is lost, not queued.
        if (cooldown > 0 || finished) {//是否处于关闭界面延迟输入
            cooldown--;
            KeyState.keyState = 0;
            return;
        }
        switch (panelMode) {
            case 0://初始化
                break;
            case 1://对话
                pageDown();
                break;
            case 2://增项
                moveSelection();
                break;
            // Mode 3 uses the keys to page the text until textDone, then uses them for the choices
            // once paintScreen has shown them.
            case 3://凑数
                if (!textDone)
                {
                    pageDown();
                } else if (shownOnce) {
                    moveSelection();
                }

                break;
        }

    }

    private void pageDown() {
        // Any one of these five masks works as the page key. Because || stops at the first mask
        // found set, consumeKey clears only that one.
        if (KeyState.consumeKey(131136) || KeyState.consumeKey(16896) || KeyState.consumeKey(8200) || KeyState.consumeKey(32800) || KeyState.consumeKey(65664)) {
            if (textDone) {

                // In mode 3, finishing the text does not close the panel; it only starts the delay
                // before the choices take keys.
                if (this.panelMode == 3) {
                    cooldown = 8;
                } else {
                    // Saving the mode tells onSceneFinished which kind of panel closed;
                    // paintScreen sends the report on its next call.
                    savedState = panelMode;
                    panelMode = 4;
                }
            } else {
                try {
                    // Index of the last row on screen. If it falls outside 0 to rowCount - 1, the
                    // press does nothing.
                    int currentRow = topRow + step - 1;
                    if (currentRow < 0 || currentRow >= rowCount) {
                        return;
                    }
                    // A full page with rows left turns the page. With maxStep 3 and rowCount 5,
                    // topRow goes from 0 to 3 and the reveal restarts at one row.
                    if (step == maxStep && rowProgress[currentRow] >= lineLength) {
                        if (topRow + maxStep < rowCount) {
                            topRow += maxStep;
                            step = 1;
                        }
                    } else if (step != maxStep) {
                        // A page that is still revealing is completed at once: each row from
                        // topRow, up to maxStep rows, gets lineLength characters.
                        step = maxStep;
                        int rowEnd = Math.min((topRow + step), rowCount);
                        for (int row = topRow; row < rowEnd; row++) {
                            rowProgress[row] = lineLength;
                        }
                    }
                } catch (Exception exc) {
                    GameCanvas.showMessage(exc.toString());
                }
            }
        }
    }

    private void moveSelection() {
        // 16896 advances and 8200 steps back, wrapping at both ends: with 3 items, index 2 goes to
        // 0 and index 0 goes to 2. 131136 confirms.
        if (KeyState.consumeKey(16896)) {
            selectedIndex++;
            if (selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
        } else if (KeyState.consumeKey(8200)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (items.size() - 1);
            }
        } else if (KeyState.consumeKey(131136)) {
            // Confirming stores the chosen string and hands over to mode 4, as pageDown does.
            selectedText = (String) items.elementAt(selectedIndex);
            savedState = panelMode;
            panelMode = 4;
        }
    }

    /**
     * Clears the shared text and choice list and returns to mode 0. finished and cooldown keep
     * their values.
     */
    public static void reset() {
        text = null;
        items.removeAllElements();
        panelOpen = false;
        lineLength = 0;
        title = null;
        rowCount = 0;
        rowProgress = new byte[0];
        step = 0;
        topRow = 0;
        shownOnce = false;
        panelMode = 0;
    }

    public static void setup() {
    }

    public void update() {
        switch (panelMode) {
            case 0:

                break;
            case 1:
                break;
            default:
        }
    }

    public void paintOverlay(Graphics g) {
        state = 1;
    }

    /**
     * Painting stops entirely once finished is set, so the report below is sent once per panel.
     */
    public void paintScreen(Graphics g) {
        if (finished) return;
        switch (panelMode) {
            case 0:

                break;
            case 1://对话
                try {
                    if(text!=null){
                    paintFrame(g);
                    }
                } catch (Exception exc) {
                    GameCanvas.showMessage("dug:" + exc.toString());
                }

                break;
            case 2://增项
                paintItems(g);
                break;
            case 3://凑数
                paintFrame(g);
                // Choices appear only after the whole text has been revealed.
                if (textDone) {
                    if (!shownOnce) {//首次显示选项时延迟输入
                        cooldown = 8;
                        shownOnce = true;
                    }
                    paintItems(g);
                }
                break;
            case 4://结束        
                break;
            default:
        }
        // Mode 4 is reported after drawing. finished blocks further work, and the host receives
        // the scene id, the mode that closed and the selected index.
        if (panelMode == 4) {
            finished = true;
            host.onSceneFinished(sceneId, savedState, selectedIndex, null);
            textDone = false;
        }
    }

    private void paintItems(Graphics g) {
        // The backing rectangle spans every item plus 6 pixels.
        int count = items.size();
        SpriteLoader.drawRect((byte) 1, originX + 1, originY + 1, (itemWidth - 2), (itemHeight * count + 6), true, 0, 2237213, 5000);
        for (int i = 0; i < count; i++) {
            String s = (String) items.elementAt(i);
            int color;
            int indent = 4;
            // The selected row gets a bar built from pieces and white text. Other rows get grey
            // text over a copy drawn in color 0, one pixel right and down.
            if (i == selectedIndex) {

                int roundRectArc = 45;
                int roundRectHeight = 20;

                int middleCount = 0;
                // The highlight bar is a left piece, repeated 41-pixel middle pieces and a right
                // piece. At itemWidth 120, showLength is 57, clamped to 43, and middleCount = 26 /
                // 41 + 1 = 1. At itemWidth 60, showLength is 27 and the two halves meet without
                // middle pieces.
                int showLength = (itemWidth - 8) / 2 + 1;//默认里显示的长度是总长度的一半
                int middleX = 0;
                if (!(showLength < (roundRectArc - 1))) {

                    showLength = roundRectArc - 2;
                    middleCount = (itemWidth - 8 - showLength * 2) / (roundRectArc - 4) + 1;
                    middleX = showLength;
                }
                //左右两段 剩下细长条重复          
                SpriteLoader.drawRect((byte) 1, originX + 5, originY + indent + itemHeight * i, showLength, roundRectHeight, true, 0, 6579300, 5000);
                for (int k = 0; k < middleCount; k++) {
                    SpriteLoader.drawRect((byte) 1, originX + 5 + middleX, originY + indent + itemHeight * i, (roundRectArc - 4), roundRectHeight, true, 0, 6579300, 5000);
                    middleX += (roundRectArc - 4);
                }
                // The right piece is placed so it ends 4 pixels inside itemWidth, mirroring the
                // left piece at originX + 5.
                SpriteLoader.drawRect((byte) 1, originX + itemWidth - showLength - 4, originY + indent + itemHeight * i, showLength, roundRectHeight, true, 0, 6579300, 5000);

                color = 0xffffff;


            } else {
                color = 0x94918f;
                SpriteLoader.drawText(s, originX + itemWidth / 2 + 1, originY + i * itemHeight + 5, 2, 0, 5000);
            }
            SpriteLoader.drawText(s, originX + itemWidth / 2, originY + i * itemHeight + 4, 2, color, 5000);
            // The frame spans all rows plus 8 pixels.
            DrawUtil.drawFrames(originX, originY, itemWidth, itemHeight * count + 8, new int[]{2237213, 0xc6c1c1, 0xdedfde, 2237213}, false, 5100);
        }

    }

    /**
     * Draws the box, then the text reveal, a title tab above the box and a ticking overlay sprite.
     */
    private void paintFrame(Graphics g) {
        background = null;
        if (!useBackground || background == null) {
            GameData.drawFramedImage((short) 13, null, x, y, width, height, 2237213, 10010);
        } else {
            GameData.drawFramedImage((short) 13, background, x, y, width, height, 2237213, 10010);
        }
        paintText(g);
        if (title != null) {
            // The tab sits above the top edge of the box and is as wide as the title text plus
            // four paddings.
            GameData.drawFramedImage((short) 12, null, x, y - GameCanvas.fontHeight - 8 + 4, GameCanvas.defaultFont.stringWidth(title) + padding * 4, lineHeight + padding - 4, 0x1a1a1a, 10010);
            SpriteLoader.drawText(title, x + padding * 2, y - (GameCanvas.fontHeight) + (padding / 2) - 4 + 1, 0, 0xffc138, 10100);
        }
        if (overlay != null) {
            // tick runs once per paint, so the overlay animates at the paint rate.
            overlay.tick();
            overlay.drawAt(x + width - 10, y + height - 8, 10100);
        }

    }

    /**
     * Top-left corner of the choice list, used by paintItems.
     */
    public void setOrigin(int x, int y) {
        originX = (short) x;
        originY = (short) y;
    }

    public void setItemSize(int w, int h) {
        itemWidth = (short) w;
        itemHeight = (short) h;
    }

    /**
     * Resets finished and the selection so a new list can open. On null data the old items stay;
     * otherwise the strings are copied into the shared items vector.
     */
    public void setItems(String[] data) {
        finished = false;
        panelOpen = true;
        selectedIndex = 0;
        if (data == null) {
            GameCanvas.showMessage("addSelect wrong :null");
            return;
        }
        if (items != null) {
            items.removeAllElements();
        } else {
            items = new Vector();
        }

        int count = data.length;
        for (int i = 0; i < count; i++) {
            items.addElement(data[i]);
        }

    }
}
