package unnamed;
import javax.microedition.lcdui.Graphics;

public class GameData extends GameScreen implements EventListener, Runnable{

    public static Sprite2 frame;
    private Sprite2 auxSprite;
    private Sprite2 extraSprite;
    private Sprite2 infoPanel;
    private byte mode;
    ItemMenu currentMenu;
    ItemMenu[] buttons = new ItemMenu[10];
    public final byte firstTab;
    public final byte secondTab;
    public final byte thirdTab;
    public final byte fourthTab;
    public final byte fifthTab;
    ItemMenu[] menuButtons;
    public static short offsetX2;
    public static short offsetY;
    public static short contentWidth;
    public static short dialogHeight;
    public short tick;
    public static byte category;
    private short[][] slotX;
    private short[][] slotY;
    private short[] fixedX;
    private short[] fixedY;
    public short[] craftSlots;
    private short selectedIndex2;
    private byte currentPage;
    private static Item selectedProp;
    public static boolean busy;
    private static short[] comboCodes = new short[4];
    public static SkillNode[] recipeTable;
    public static int[][] slotOffsets;
    private Monster player;
    public static short contentWidth2 = (short) (GameData.screenWidth - SpriteLoader.getSpriteOffset(206));
    public static byte contentY;
    byte quantity;
    short animTimer;
    byte pageCount;
    private ItemMenu buyPropButton;
    private ItemMenu drugExchangeButton;
    private byte menuCursor;
    private ItemMenu leftCursor;
    private ItemMenu buyButton;
    private ItemMenu[] cursorButtons;
    private String descriptionText;
    byte animStep;
    boolean animating;
    boolean animForward;
    ItemMenu fromButton;
    ItemMenu tertiaryCell;
    boolean animRunning;
    public byte expBarRatio;
    private int scrollX;
    public byte hpBarRatio;
    private int scrollY;
    private int prevScrollY;
    private int prevScrollX;
    public static boolean inMaterialMenu;

    private void drawDrugPanel(Graphics g, short x, byte y) {
        int curX = x + 10;
        int curY = y + 29;
        // Each menu is built once, at the position from the first call. Later changes to x or y do
        // not move it.
        if(buttons[9] == null) {
            buttons[9] = new ItemMenu(this, (byte) 1, 1, curX, curY, contentWidth - 20, 45,  0, 0);
            buttons[9].setAllColors(0x646464, 0x474747, 0x333333, 0x333333);
            buttons[9].addItem("药材");
            buttons[9].setFocused(true);
            buttons[9].setActive(true);
            buttons[9].noHighlight = true;
        }
        buttons[9].paint();
        if(buyPropButton == null) {
            buyPropButton = new ItemMenu(this, (byte) 0, 8, curX + 3, curY + 7 - 3, 17, 17, 3, 3);
            buyPropButton.setAllColors(0x5c5d58, 0xbebebe, 0x22231d, 0x393939);

            for(int i = 0; i < 16; i++) {
                buyPropButton.addItem("buyProp" + i);
            }
            buyPropButton.setFocused(true);
            buyPropButton.setActive(true);
        }
        buyPropButton.paint();
        curY += 52;
        if(drugExchangeButton == null) {
            drugExchangeButton = new ItemMenu(this, (byte) 8, 2, x + 10, curY, 50, 17,  27, 7);
            drugExchangeButton.setAllColors(0x43443f, 0x43443f, 0, 0);
            drugExchangeButton.setCellBounds(8, 12, 50, 17);
            drugExchangeButton.setBanner(true, 164, 90);

            for(int i = 0; i < 6; i++) {
                drugExchangeButton.addItem("药材兑换");
            }
            drugExchangeButton.setFocused(true);
            drugExchangeButton.setActive(false);
        }
        drugExchangeButton.paint();
        curY += 18 + 76;
        drawLabel(selectedProp != null ?selectedProp.description:"", curX, curY, contentWidth - 20, 37);

        drawSelectionList(g);
        // selectedProp must be non-null whenever inMaterialMenu is set, because its name titles
        // the dialog. The dialog lands at x + 18, y + 41.
        if(inMaterialMenu) {
            int dialogX = 47, dialogY = 101;
            dialogX += x;
            dialogY += y;

            drawDialog(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);

        }
    }

    private void drawSkillTreePanel(Graphics g, int x, int y) {
        int curX = x + 10;
        int curY = y + 29;

        // buttons[8], buyButton, leftCursor and cursorButtons are not created here. They must
        // already exist before this panel is drawn.
        buttons[8].paint();

        buyButton.paint();

        // gold and amount/power bar
        drawWindow(x + 10, y + 79, contentWidth - 20, 18, 0x555555, 0x383838, -1);
        drawFilledBox(x + 10 + 3, y + 79 + 2, 31, 14, 0x22231d);
        drawFilledBox(x + 10 + 37, y + 79 + 3, 39, 12, 0x3a3a3a);

        drawFilledBox(x + 10 + 88, y + 79 + 2, 31, 14, 0x22231d);
        drawFilledBox(x + 10 + 122, y + 79 + 3, 39, 12, 0x3a3a3a);

        playVoice(x + 10 + 18, y + 79 + 2 + 12, 2);
        playVoice(x + 10 + 105, y + 79 + 2 + 12, 1);
        DrawUtil.drawNumberString(0, "" + Item.gold, x + 10 + 67, y + 79 + 6, 5000);

        if(selectedProp != null) {
            // The right-hand field shows amount when menuCursor is 0, otherwise power.
            if(menuCursor == 0) {
                DrawUtil.drawNumberString(0, "" + selectedProp.amount, x + 10 + 149, y + 79 + 6, 5000);
            }else{
                DrawUtil.drawNumberString(0, "" + selectedProp.power, x + 10 + 149, y + 79 + 6, 5000);
            }
        }


        curY += 86;
        leftCursor.paint();

        // cursorButtons must have an entry for every index leftCursor can select.
        cursorButtons[leftCursor.selectedIndex].paint();

        drawLabel(descriptionText, curX, y + 164, contentWidth - 20, 48);

        if(busy) {
            // comboCodes holds x, y, width, height of the anchor cell. The quantity box is centred
            // on x and placed 3 pixels below the cell's bottom.
            drawBorder(comboCodes[0] - comboCodes[2] / 2, comboCodes[1] + comboCodes[3] + 3, comboCodes[2], GameCanvas.fontHeight + 4);
            SpriteLoader.drawText("" + quantity, comboCodes[0], comboCodes[1] + comboCodes[3] + 5, 2, 16777215, 5000);
        }
        drawSelectionList(g);
    }


    public void resetLayout() {
        selectedIndex2 = 0;
        animTimer = 0;
        category = (byte) 80;
        pageCount = 0;
        currentPage = 2;

        // The slot tables use offsetX2 and offsetY as they are at this call, so those must be set
        // first.
        craftSlots = new short[7];

        slotX = new short[2][];
        slotY = new short[2][];
        slotX[0] = new short[18];
        slotY[0] = new short[18];
        for(int i = 0; i < slotX[0].length; i++) {
            // Both grids have 6 columns on a 19-pixel pitch. Index 7 lands at x 44, y 41 before
            // offsets. The second grid starts lower, at y 103.
            slotX[0][i] = (short) (25 + i % 6 * 19 + offsetX2);
            slotY[0][i] = (short) (22 + i / 6 * 19 + offsetY);
        }

        slotX[1] = new short[12];
        slotY[1] = new short[12];
        for(int i = 0; i < slotX[1].length; i++) {
            slotX[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            slotY[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        fixedX = new short[]{

                7, 7, 19, 19, 19, 93, 93, 93
        };
        fixedY = new short[]{
                6, 87, 153, 169, 185, 153, 169, 185
        };
        // fixedX and fixedY are paired by index and must stay the same length.
        for (int i = 0; i < fixedX.length; i++) {
            fixedX[i] += offsetX2;
            fixedY[i] += offsetY;
        }
    }

    private void drawAnimatedPanel(Graphics g, int x, int y) {
        createButtons(x, y);

        if (this.animating) {
            this.animating = stepAnimation(fromButton, tertiaryCell);
            if (!this.animating) {
                // Once the slide finishes, the outgoing menu's xShift is left wherever the
                // animation pushed it. It is zeroed here so it draws in place the next time it is
                // shown.
                switchButtons(fromButton, tertiaryCell);
                this.menuButtons[3].isActive = false;
                this.fromButton.xShift = 0;
            }
        } else if (mode < 2) {
            this.buttons[7].paint();
        } else if (mode == 2) {
            this.menuButtons[buttons[7].selectedIndex].paint();
        } else if (mode == 3) {
            this.tertiaryCell.paint();
        }
    }

    public void clearButtons() {
        // Nulling the entries makes createButtons rebuild every menu on the next paint.
        for(int i = 0; i < menuButtons.length; i++) {
            menuButtons[i] = null;
        }
    }

    private void createButtons(int x, int y) {
        if (this.buttons[7] == null) {
            this.buttons[7] = new ItemMenu(this, (byte) 1, 1, x + 10, y + 50, 164, 18, 0, 5);
            this.buttons[7].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);

            // The tab row gets one entry per menuButtons slot. Its index later selects the menu to
            // paint in mode 2.
            for(int j = 0; j < menuButtons.length; j++) {
                if(j == 0) {
                    buttons[7].addItem("12");
                }else{
                    buttons[7].addItem(18 + j + "");
                }
                this.buttons[7].showExtraIcon = true;
            }
            this.buttons[7].setFocused(false);
            this.buttons[7].setActive(false);
        }

        // menuButtons must hold at least six entries; indices 0 to 5 are filled here.
        if (this.menuButtons[0] == null) {
            this.menuButtons[0] = new ItemMenu(this, (byte) 6, 1, contentWidth2 + 10, contentY + 50, 164, 106, 0, 5);
            this.menuButtons[0].setAllColors(0x434343, 0xbebebe, 0x434343, 0xbebebe);
            this.menuButtons[0].setFocused(false);
            this.menuButtons[0].setActive(false);
            this.menuButtons[0].visibleRows = 3;
            this.menuButtons[0].setDescription("任务描述", 0, 112);
            this.menuButtons[0].setCellBounds(7, 17, 145, GameCanvas.fontHeight);
        }
        // The quest list is rebuilt from GameWorld.cellList on every call, so it always matches
        // the current list.
        menuButtons[0].clear();
        for(int i = 0; i < GameWorld.cellList.size(); i++) {
            menuButtons[0].addItem(((LevelData) GameWorld.cellList.elementAt(i)).description);
        }
        if (this.menuButtons[1] == null) {
            this.menuButtons[1] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.menuButtons[1].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.menuButtons[1].addItem(j + "");
            }
            this.menuButtons[1].setFocused(false);
            this.menuButtons[1].setActive(false);
        }

        if (this.menuButtons[2] == null) {
            this.menuButtons[2] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.menuButtons[2].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.menuButtons[2].addItem(j + "");
            }
            this.menuButtons[2].setFocused(false);
            this.menuButtons[2].setActive(false);
        }

        if(this.menuButtons[3] == null) {
            this.menuButtons[3] = new ItemMenu(this, (byte) 3, 1, x + 10, y + 50, contentWidth - 20, 106, 0, 0);
            this.menuButtons[3].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.menuButtons[3].addItem("");
            this.menuButtons[3].setFocused(false);
            this.menuButtons[3].setActive(false);
        }

        if(this.menuButtons[4] == null) {
            this.menuButtons[4] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.menuButtons[4].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.menuButtons[4].addItem("help");
            this.menuButtons[4].setFocused(false);
            this.menuButtons[4].setActive(false);
        }

        if (this.menuButtons[5] == null) {
            this.menuButtons[5] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.menuButtons[5].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.menuButtons[5].addItem("exit");
            this.menuButtons[5].setFocused(false);
            this.menuButtons[5].setActive(false);
        }
    }
    private void startAnimation(ItemMenu from, ItemMenu to, boolean forward) {
        this.fromButton = from;
        this.tertiaryCell = to;
        this.animating = true;
        this.animForward = forward;
        // Forward places the incoming menu one panel width to the right, backward one width to the
        // left. stepAnimation then brings it back to 0.
        this.tertiaryCell.xShift = (short)(this.animForward ? contentWidth : -contentWidth);
        this.animStep = 1;
    }
    // Slides both menus by a growing step; returns true while the incoming menu is still moving.
    private boolean stepAnimation(ItemMenu from, ItemMenu to) {
        ++this.animStep;
        if (this.animForward) {
            to.xShift = (short)Math.max(0, to.xShift - this.animStep * this.animStep);
            from.xShift -= this.animStep * this.animStep;
        } else {
            to.xShift = (short)Math.min(0, to.xShift + this.animStep * this.animStep);
            from.xShift += this.animStep * this.animStep;
        }

        // The clip keeps the two shifted menus inside the panel. It has to be set before either
        // paint and reset afterwards.
        SpriteLoader.fillArea(contentWidth2 + 5, contentY, contentWidth - 10, dialogHeight + 10);
        from.paint();
        to.paint();
        SpriteLoader.resetClip();
        if (to.xShift == 0) {
            this.animRunning = false;
            return false;
        } else {
            this.animRunning = true;
            return true;
        }
    }
    private void drawSelectionHighlight(int x, int y, int width, int height) {
        int frameIndex = 0;
        int[] colors = new int[] {0xfffd05, 0xffed05, 0xffcd05, 0xffbd05, 0xffad05, 0xff9d05, 0xffad05, 0xffbd05, 0xffcd05, 0xffed05};
        // The colour cycles through ten entries, one per tick, fading out and back so the cycle
        // loops without a jump.
        int color = colors[tick % colors.length];
        int thickness = 1;
        drawFilledBox(x - thickness, y - thickness, width + thickness + thickness, height + thickness + thickness, color);
    }

    public void drawSkillScreen(Graphics g, int x, int y) {
        if(this.buttons[3] == null) {
            this.buttons[3] = new ItemMenu(this, (byte) 11, 3, contentWidth2 + 10, contentY + 48, 164, 134, 0, 6);
            this.buttons[3].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.buttons[3].visibleRows = 5;
            this.buttons[3].setFocused(false);
            this.buttons[3].setActive(false);
            for(int i = 0; i < 3; i++) {
                this.buttons[3].addItem("");
            }
            this.buttons[3].setCellBounds(7, 19, 20, 20);
            this.buttons[3].setDescription("skillTree", 0, 136);
        }

        int curX = x + 10,
                curY = y + 48;
        int boxX = contentWidth2 + 10, boxY = contentY + 48, boxWidth = 164, boxHeight = 131;

        drawWindow(boxX, boxY, boxWidth, boxHeight, mode == 1 ? 0x646464: 0x474747, 0x474747, -1);
        SpriteLoader.drawGradientBar((byte) 1, boxX, boxY + 18, boxWidth, boxHeight - 20, true, 0, mode == 1 ? 0xacacac: 0x646464,  5000);
        SpriteLoader.drawLine( boxX + boxWidth - 5, boxY + 16, boxX + boxWidth - 5, boxY + boxHeight - 4, 0, mode == 1 ? 0x646464: 0x474747, 5000);

        // vertical scroll bar
        SpriteLoader.drawGradientBar((byte) 1, boxX + boxWidth - 4, boxY + 18, 4, boxHeight - 20, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // A ratio of 0 to 4 spans the track. Ratio 2 gives 2*1000*106/4/1000 = 53 pixels down, and
        // ratio 4 gives 106, which puts the 7-pixel thumb flush with the box bottom at 131.
        SpriteLoader.drawGradientBar((byte) 1, boxX + boxWidth - 4, boxY + 18 + hpBarRatio * 1000 * (boxHeight - 16 - 9) / 4 / 1000, 4, 7, true, 0, mode == 1 ? 0xe9e9e9:0x939893,  5000);

        // horizontal scroll bar
        SpriteLoader.drawLine( boxX, boxY + boxHeight -1 -4, boxX + boxWidth -5, boxY + boxHeight -1 -4, 0, mode == 1 ? 0x646464: 0x474747,  5000);
        SpriteLoader.drawGradientBar((byte) 1, boxX, boxY + boxHeight - 4, boxWidth, 4, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // The same scale is used horizontally over boxWidth - 9 = 155. Ratio 4 places the 9-pixel
        // thumb at 155, ending at the right edge, 164.
        SpriteLoader.drawGradientBar((byte) 1, boxX + expBarRatio * 1000 * (boxWidth - 9) / 4 / 1000, boxY + boxHeight - 4, 9, 4, true, 0, mode == 1 ?  0xe9e9e9:0x939893,  5000);
        drawFilledBox(curX + 3, curY + 2, 52, 14, 0x22231d);
        drawFilledBox(curX + 83, curY + 3, 69, 12, 0x3a3a3a);
        playMusic(curX + 11, curY + 3, 28);
        DrawUtil.drawNumberString(0, player.dropGold + "", curX + 140, curY + 6, 5000);

        SpriteLoader.fillArea(boxX + 24, boxY + 20, (boxWidth - 48), (boxHeight - 24));
        // ease the visible scroll position toward the target
        if(scrollX > prevScrollX) {
            prevScrollX += 8;
        }else
        if(scrollX < prevScrollX) {
            prevScrollX -= 8;
        }
        if(scrollY > prevScrollY) {
            prevScrollY += 6;
        }else
        if(scrollY < prevScrollY) {
            prevScrollY -= 6;
        }
        // slotOffsets needs at least as many rows as recipeTable.
        for(int i = 0; i < recipeTable.length; i++) {
            int cellX = prevScrollX + boxX + 26 + slotOffsets[i][0],
                    cellY = prevScrollY + boxY + 22 + slotOffsets[i][1];
            // The highlight is drawn before the null check, so an empty cell can still show the
            // cursor. It is drawn first so the slot paints over its middle and only the one-pixel
            // rim stays visible.
            if(selectedIndex2 == i && mode == 1) {
                drawSelectionHighlight(cellX, cellY, 22, 22);
            }
            if(recipeTable[i] == null) {
                continue;
            }

            drawItemSlot(g, recipeTable[i],
                    cellX, cellY, mode == 1);
            if(recipeTable[i].dependents == null || recipeTable[i].slot == -1) {
                continue;
            }

            // The focused mode uses the node's own action, and the unfocused mode uses the action
            // two further on.
            if(mode == 1) {
                infoPanel.setAction(recipeTable[i].slot);
            }else{
                infoPanel.setAction(recipeTable[i].slot + 2);
            }
            infoPanel.drawAt(cellX + 7, cellY + 7 + 18, 5000);

        }
        SpriteLoader.resetClip();

        String text = "";
        if(mode == 1) {
            // A missing or locked node shows the not-learned message instead of a title.
            if(recipeTable[selectedIndex2] != null && recipeTable[selectedIndex2].unlocked) {
                text = recipeTable[selectedIndex2].title;
            }else{
                text = "该技能尚未学习。";
            }
        }

        if(inMaterialMenu) {
            int dialogX = 13 + 34, dialogY = 41 + 60;
            dialogX += x;
            dialogY += y;
            drawDialog(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, recipeTable[selectedIndex2].name);
        }

        drawLabel(inMaterialMenu ? "":text, boxX + 0, boxY + 133, boxWidth, 28);

        drawSelectionList(g);

    }
}
