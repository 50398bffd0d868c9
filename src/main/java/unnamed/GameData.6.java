package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameData extends GameScreen
  implements EventListener, Runnable
{
  private Sprite2 sprite;
  private static Sprite2 sharedSprite;
  private Sprite2 secondSprite;
  private byte mode;
  ItemMenu activeMenu;
  private ItemMenu[] buttons = new ItemMenu[10];
  public final byte cellLimit;
  public final byte dropLimit;
  public final byte buttonGap;
  public final byte columnCount;
  public final byte tileE;
  private ItemMenu taskPanel;
  public final byte spacing;
  public final byte extraLimit;
  public final byte tabCount;
  public ItemMenu noteBox;
  public short[] itemSlotWeights;
  public short coinTotal;
  public static short offsetX2;
  public static short offsetY;
  public static short contentWidth;
  public static short dialogHeight;
  public static byte category;
  private short[] fixedX;
  private short[] fixedY;
  public short scrollOffset;
  public short[] craftSlots;
  private short selectedIndexShort;
  private static UiButton leftButton;
  public static boolean busy;
  public static byte selectedIndex;
  private static int[] actionCodes;
  private static short[] comboCodes = new short[4];
  private Monster player;
  private static GameCanvas game;
  private boolean dialogOpen;
  public static boolean dialogActive;
  public static short contentWidth2 = (short)(panelRight - Painter.getWidth(206));
  public static byte contentY;
  public static boolean pendingRedraw = true;
  Sprite2 leftPanel;
  Sprite2 rightPanel;
  public static String currentText = "";
  public static String[][] cellLabels;
  public static boolean[][] cellEnabled;
  public static short[][] cellFlags;
  short scrollX2;
  short scrollY2;
  public static short mapPixelHeight = 626;
  public static short mapHeightPx = 808;
  String currentLabel;
  public static String mapName = "地图名字";
  public static Sprite2 actionIconA = null;
  public static Sprite2 actionIconB = null;
  public static byte menuIndex = 0;
  public static byte selectedIndex2 = -1;
  public static byte lastState = 0;
  Vector messages;
  public static ScriptContext sfxMusic;
  private static byte noteSlot;
  public String[] noteExtras;
  public String[] buttonLabels;

  private void drawMapGrid(Graphics g)
  {
    short width = contentWidth;
    int height = dialogHeight + Painter.getHeight(206) - 3;
    short left = contentWidth2;
    byte top = contentY;
    drawFrame((short)13, left, top, width, height, 2237213);
    Painter.drawTextLine(mapName, left + width / 2, top + 7, 2, 16777215, 5000);

    // underline below the title
    Painter.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 2, left + width - 4, top + 7 + GameCanvas.fontHeight + 2, 0, 15329769, 5000);
    Painter.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 3, left + width - 4, top + 7 + GameCanvas.fontHeight + 3, 0, 15329769, 5000);
    Painter.drawLine(left + 5, top + 7 + GameCanvas.fontHeight + 4, left + width - 5, top + 7 + GameCanvas.fontHeight + 4, 0, 9672851, 5000);

    // The view starts just below the third underline, which sits at top + fontHeight + 11.
    int viewY = top + 5 + 4 + 3 + GameCanvas.fontHeight + 2;
    int viewX = left + 7;
    int viewWidth = width - 14;
    // This leaves a 5-pixel margin between the view and the bottom of the frame.
    int viewHeight = height - viewY - 5 + top;
    Painter.setClip(viewX, viewY, viewWidth, viewHeight);

    // keep the scroll position inside the map
    scrollX2 = ((short)Math.min(scrollX2, 0));
    scrollY2 = ((short)Math.min(scrollY2, 0));
    scrollX2 = ((short)Math.max(scrollX2, -mapPixelHeight + viewWidth));
    scrollY2 = ((short)Math.max(scrollY2, -mapHeightPx + viewHeight));

    int areaX = 3;
    int areaY = 10;
    int areaWidth = width - 6;
    int areaHeight = height - 23;
    for (int row = 0; row < cellLabels.length; row++)
    {
      for (int col = 0; col < cellLabels[row].length; col++)
      {
        if (!cellLabels[row][col].equals(""))
        {
          int showMarker = 1;
          // Cells sit on a 91-pixel pitch: 80 pixels of box and an 11-pixel gap, after a 40-pixel
          // margin. For example, column 2 starts at scrollX2 + 222, relative to the frame.
          int cellX = scrollX2 + 91 * col + 40;
          int cellY = scrollY2 + 91 * row + 40;
          // Both rectangles are relative to the frame, so left and top are added only after
          // clipping against the area.
          if (DrawUtil.rectOverlap(cellX, cellY, 80, 80, areaX, areaY, areaWidth, areaHeight))
          {
            int x1 = Math.max(cellX, 3) + left;
            int y1 = Math.max(cellY, 10) + top;
            int x2 = Math.min(cellX + 80, width - 3) + left;
            int y2 = Math.min(cellY + 80, height) + top;
            Painter.drawBox((byte)1, x1, y1, x2 - x1, y2 - y1, true, 0, 9013641, 5000);
            Painter.drawBox((byte)1, x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, true, 0, 6579300, 5000);

            // the last character of a cell label is its marker type
            String label = cellLabels[row][col].substring(0, cellLabels[row][col].length() - 1);
            int actionShift = 0;
            if (label.equals(currentLabel))
            {
              // The selected cell uses the icon action one below the normal one: marker '2' gives
              // action 3 and marker '3' gives action 2.
              actionShift = -1;
              Painter.drawBox((byte)1, x1 + 4, y1 + 4, x2 - x1 - 8, y2 - y1 - 8, true, 0, 11316396, 5000);
              if (!label.startsWith("#"))
              {
                // The label is drawn as a shadow offset by (1,1), then again in the highlight
                // colour.
                Painter.drawWrappedText(label, cellX + 41 + left, cellY + 73 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 6579300, 5000);
                Painter.drawWrappedText(label, cellX + 40 + left, cellY + 72 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 16777215, 5000);
              }
            }
            else
            {
              if ((!label.startsWith("#")) && (cellEnabled[row][col]))
              {
                Painter.drawWrappedText(label, cellX + 41 + left, cellY + 73 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 6579300, 5000);
                Painter.drawWrappedText(label, cellX + 40 + left, cellY + 72 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 9013641, 5000);
              }
              // A cell whose label equals currentText shows actionIconB in place of its marker,
              // and showMarker suppresses the marker below.
              if (currentText.equals(label))
              {
                showMarker = 0;
                actionIconB.setAction(0);
                actionIconB.tick();
                actionIconB.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
            }
            // The marker character '1', or any character other than '2' or '3', draws no icon.
            if ((showMarker != 0) && (cellLabels[row][col].charAt(cellLabels[row][col].length() - 1) != '1'))
            {
              if (cellLabels[row][col].charAt(cellLabels[row][col].length() - 1) == '2')
              {
                actionIconA.setAction(4 + actionShift);
                actionIconA.tick();
                actionIconA.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
              else if (cellLabels[row][col].charAt(cellLabels[row][col].length() - 1) == '3')
              {
                actionIconA.setAction(2 + actionShift);
                actionIconA.tick();
                actionIconA.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
            }
          }
          // This overlap test uses the full 91-pixel pitch rather than 80, so arrows drawn in the
          // gap still show when only that gap is inside the area.
          if ((cellFlags[row][col] != 0) && (DrawUtil.rectOverlap(cellX, cellY, 91, 91, areaX, areaY, areaWidth, areaHeight)))
          {
            int x1 = cellX + left;
            int y1 = cellY + top;
            int x2 = cellX + 80 + left;
            int y2 = cellY + 80 + top;
            // each decimal digit of the flag is one connection arrow
            int[] arrows = { cellFlags[row][col] / 10, cellFlags[row][col] % 10 };
            for (int k = 0; k < arrows.length; k++)
            {
              if (arrows[k] != 0)
              {
                switch (arrows[k])
                {
                case 2:
                  Painter.drawIcon(55, x1 + 40, y2 + 5, 3, 0, 5001);
                  break;
                case 4:
                  Painter.drawIcon(55, x2 + 5, y1 + 40, 3, 5, 5001);
                  break;
                case 6:
                  Painter.drawIcon(56, x1 - 6, y2 + 5, 3, 0, 5001);
                  break;
                case 8:
                  Painter.drawIcon(56, x1 + 40 + 26 + 19, y2 + 5, 3, 2, 5001);
                  break;
                default:
                  break;
                }
              }
            }
          }
        }
      }
    }
    // Reset the clip to the full screen so that the map viewport clip does not cut off later
    // drawing.
    Painter.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private void pollDirectionKeys()
  {
    // Only the first matching key in this order acts on each call. Direction keys repeat while
    // held, and the two open keys are consumed so that one press opens only once. Scrolling moves
    // 20 pixels per step and is clamped the next time the grid is drawn.
    if (KeyState.isKeyDown(8200))
      this.scrollY2 += 20;
    else if (KeyState.isKeyDown(16896))
      this.scrollY2 -= 20;
    else if (KeyState.isKeyDown(32800))
      this.scrollX2 += 20;
    else if (KeyState.isKeyDown(65664))
      this.scrollX2 -= 20;
    else if (KeyState.consumeKey(524288))
      open(0);
    else if (KeyState.consumeKey(16))
      open(0);
  }

  private void drawStatsPanel(Graphics g, int x, int y)
  {
    // initLayout loads leftPanel, so a null leftPanel means the layout has not been built yet.
    if (this.leftPanel == null)
      initLayout();

    int i1 = x + 10;
    int i2 = y + 48;
    int i3 = contentWidth - 20;
    int i4 = 52;
    drawToggleBox(i1, i2, i3, i4, this.mode == 0);
    drawPanel(i1 + 12, i2 + 2, 44, 48, 2237213, 4408131);
    int i5 = DrawUtil.digitIds[0];
    for (int i6 = 0; i6 < 3; i6++) {
      int i7 = i2 + 3 + i6 * 17;
      drawHighlight(i1 + 111, i7, 41, 12, this.mode == 0);
      playMusic(i1 + 68, i7, 10 + i6);
      if (i6 == 0) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.level).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 1, 2);
      } else if (i6 == 1) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.exp).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      } else if (i6 == 2) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.expForNextLevel()).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      }
    }
    this.leftPanel.setAction(0);
    this.leftPanel.tick();
    this.leftPanel.drawAt(x + 45, y + 95, 5000);

    playMusic(i1 + 105, i2 + 54, 8);
    DrawUtil.drawNumberString(11, new StringBuffer().append("").append(this.coinTotal).toString(), i1 + 155, i2 + 59, 5000);

    int i7 = x + 10;
    int i8 = y + 116;

    // The attribute menu is built on first draw only and is kept for later frames.
    if (this.buttons[0] == null) {
      this.buttons[0] = new ItemMenu(this, (byte)9, 2, i7 + 44, i8 + 4, 34, 13, 41, 5);
      this.buttons[0].setAllColors(4408131, 7697781, 2237213, 3750201);
      for (int i9 = 0; i9 < 4; i9++) {
        if (i9 == 0) this.buttons[0].addItem("force"); else if (i9 == 1) this.buttons[0].addItem("physical"); else if (i9 == 2) this.buttons[0].addItem("stamina"); else if (i9 == 3) this.buttons[0].addItem("vigour");
      }

      this.buttons[0].setFocused(false);
      this.buttons[0].setActive(false);
    }

    drawStyledBox(i7, i8, contentWidth - 20, 40, this.buttons[0].isFocused() ? 0 : 2);
    this.buttons[0].paint();
    for (int i9 = 0; i9 < 2; i9++) {
playEffect(i7 + 11, i8 + 4 + 18 * i9, 0 + i9 * 2);
playEffect(i7 + 86, i8 + 4 + 18 * i9, 1 + i9 * 2);
}

    int i9 = x + 10;
    int i10 = y + 162;
    drawToggleBox(i9, i10, contentWidth - 20, 48, this.mode == 0);
    for (int i11 = 0; i11 < 3; i11++) {
      drawHighlight(i9 + 44, i10 + 4 + i11 * 15, 34, 11, this.mode == 0);
      playMusic(i9 + 12, i10 + 3 + i11 * 15, 13 + i11 * 2);
      drawHighlight(i9 + 119, i10 + 4 + i11 * 15, 34, 11, this.mode == 0);
      playMusic(i9 + 87, i10 + 3 + i11 * 15, 14 + i11 * 2);
    }
    for (int i11 = 0; i11 < 3; i11++) {
      int i12 = i9 + 12 + 50;
      int i13 = i9 + 12 + 50 + 75;
      int i14 = i10 + 6 + i11 * 15;

      int i15 = 0;
      short s = 0;
      if (i11 == 0) {
        i15 = ((Monster)this.player).attackValue;
        s = this.player.damage;
      } else if (i11 == 1) {
        i15 = this.player.hp2;
        s = this.player.energy;
      } else if (i11 == 2) {
        i15 = this.player.attackBonus;
        s = this.player.attackSpeed;
      }

      int i16 = DrawUtil.digitIds[0];
      // itemSlotWeights holds one bonus per value, two per row, so it needs at least 6 entries. A
      // positive bonus switches the digit set to 150 and is added to the shown value.
      if (this.itemSlotWeights[(i11 * 2)] > 0)
        i16 = 150;
      DrawUtil.drawDigitStringAligned(i16, new StringBuffer().append(i15 + this.itemSlotWeights[(i11 * 2)]).append("").toString(), i12, i14, 7, 7, 5000, 0xFFFFFFFF, 2);

      i16 = DrawUtil.digitIds[0];
      if (this.itemSlotWeights[(i11 * 2 + 1)] > 0)
        i16 = 150;
      DrawUtil.drawDigitStringAligned(i16, new StringBuffer().append(s + this.itemSlotWeights[(i11 * 2 + 1)]).append("").toString(), i13, i14, 7, 7, 5000, 0xFFFFFFFF, 2);
    }
  }

  public static void drawSelectionList(Graphics g)
  {
    if (busy == true)
    {
      // comboCodes holds the centre x, top y, width and height. The border is drawn starting half
      // the width to the left of the centre.
      drawBorder(comboCodes[0] - comboCodes[2] / 2, comboCodes[1], comboCodes[2], comboCodes[3]);

      // Rows are fontHeight + 3 pixels apart. The highlight frame follows selectedIndex.
      drawFrameBorder(comboCodes[0], comboCodes[1] + 4 + (GameCanvas.fontHeight + 3) * selectedIndex, comboCodes[2] - 12, GameCanvas.fontHeight + 4);

      // Each entry in actionCodes is an index into menuLabels.
      for (int i = 0; i < actionCodes.length; i++)
        Painter.drawTextLine(menuLabels[actionCodes[i]], comboCodes[0], comboCodes[1] + 6 + (GameCanvas.fontHeight + 3) * i, 2, i == selectedIndex ? 15329769 : 9736591, 5000);
    }
  }

  /**
   * x is the horizontal centre. This draws top and bottom bars, side bars at plus and minus half
   * the width, and a 2x2 dot inside each corner.
   */
  private static void drawFrameBorder(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    Painter.drawBox((byte)0, paramInt1, paramInt2, paramInt3 - 4, 2, true, 2, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 + 2 - paramInt3 / 2 - 2, paramInt2 + 2, 2, paramInt4 - 4, true, 0, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 + paramInt3 / 2 - 2, paramInt2 + 2, 2, paramInt4 - 4, true, 0, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1, paramInt2 + paramInt4 - 2, paramInt3 - 4, 2, true, 2, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 - paramInt3 / 2 + 1, paramInt2 + 1, 2, 2, true, 0, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 + paramInt3 / 2 - 3, paramInt2 + 1, 2, 2, true, 0, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 - paramInt3 / 2 + 1, paramInt2 + paramInt4 - 3, 2, 2, true, 0, 16776453, 5000);

    Painter.drawBox((byte)0, paramInt1 + paramInt3 / 2 - 3, paramInt2 + paramInt4 - 3, 2, 2, true, 0, 16776453, 5000);
  }

  public void initLayout()
  {
    leftButton = null;

    category = 0;
    this.scrollOffset = 0;

    this.selectedIndexShort = 0;
    this.craftSlots = new short[6];
    this.fixedX = new short[] { 14, 75, 75, 75, 19, 19, 19, 19, 19, 107, 107, 107, 107 };

    this.fixedY = new short[] { 16, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176 };

    // Both arrays are rebuilt from literals just above, so calling initLayout again shifts them by
    // offsetX2 and offsetY once, never twice.
    for (int i = 0; i < this.fixedX.length; i++) {
      this.fixedX[i] += offsetX2;
      this.fixedY[i] += offsetY;
    }

    this.leftPanel = Painter.loadSprite(this.player.spriteId);
    this.rightPanel = Painter.loadSprite(this.player.bodySprite);
  }



  public void resetState()
  {
    category = 90;
    selectedIndex = 0;
    noteSlot = 0;
    selectedIndex2 = -1;

    lastState = category;
  }

  public void enterStateOne()
  {
    // The task panel is refreshed before category switches to 100.
    updateTaskPanel();
    category = 100;

    System.out.println(new StringBuffer().append("state1--------: ").append(category).toString());
  }

  private void updateTaskPanel() {
    if (this.taskPanel == null) {
      this.taskPanel = new ItemMenu(this, (byte)13, 1, contentWidth2 + 10, contentY + 26, 164, 106, 0, 5);

      this.taskPanel.setAllColors(4408131, 12500670, 4408131, 12500670);

      this.taskPanel.setFocused(true);
      this.taskPanel.setActive(true);
      this.taskPanel.visibleRows = 3;

      this.taskPanel.setDescription("任务描述", 0, 112);

      this.taskPanel.setCellBounds(7, 17, 145, GameCanvas.fontHeight);
    }
    // The panel is created once, but its entries are rebuilt from GameWorld.cellList on every call
    // so they match the current list.
    this.taskPanel.clear();

    for (int i = 0; i < GameWorld.cellList.size(); i++)
      this.taskPanel.addItem(((LevelData)GameWorld.cellList.elementAt(i)).description);
  }

  private void drawTaskPanel(Graphics g)
  {
    if (this.taskPanel != null)
      this.taskPanel.paint();
  }

  private void drawDialogPanel(Graphics g)
  {
    // While another dialog or the log covers the screen, nothing is drawn here and a redraw is
    // requested for later.
    if ((this.dialogOpen) || (GameCanvas.logVisible)) {
      pendingRedraw = true;
      return;
    }
    int i = (GameCanvas.fontHeight + 6) * this.messages.size() + 20;
    int j = offsetY;
    int k = dialogHeight;
    if (i > dialogHeight)
    {
      j = offsetY - (i - dialogHeight) / 2;
      k = i;
    }

    drawFrame((short)13, contentWidth2, contentY, contentWidth, dialogHeight, 2237213);

    // A selectedIndex2 of -1 means no entry is open, so the note list is shown instead of the
    // detail view.
    if (selectedIndex2 == -1) {
      this.noteBox.paint();
    } else {
      dialogActive = true;
      int i1 = 18;
      int n = 165;
      if (this.noteExtras != null)
        for (int i2 = 0; i2 < this.noteExtras.length; i2++) {
          int i3 = 0;
          // The selected extra line is drawn one pixel higher.
          if (selectedIndex == i2) {
            i3 = -1;
          }
          Painter.drawTextLine(this.noteExtras[i2], offsetX2 + contentWidth / 2, offsetY + i1 + 2 + i3, 2, 16777215, 5000);

          i1 += GameCanvas.fontHeight + 10;
          n -= GameCanvas.fontHeight + 10;
        }
      int i4 = contentWidth2 + 10;
      int i5 = contentY + 10;
      int i6 = contentWidth - 20;
      // The text area stops above the bottom row, which holds the two soft-key labels.
      int i7 = dialogHeight - 5 - GameCanvas.fontHeight - 10;

      String str = "点播";
      if (menuIndex == 11) {
        str = "兑换";
      }
      // The clip is saved and restored so that text clipping does not leak into the frame and
      // labels drawn after it.
      Painter.saveClip();
      Painter.setClip(i4, i5, i6, i7);

      DrawUtil.drawText(this.buttonLabels[selectedIndex], i4, i5, i6, i7, 0, 16777215);

      Painter.restoreClip();

      // Each soft-key label is drawn twice: a black copy offset by 1 pixel first, then the
      // coloured text on top.
      Painter.drawTextLine(str, contentWidth2 + 5, contentY + dialogHeight - 5 + 1, 4, 0, 5000);

      Painter.drawTextLine(str, contentWidth2 + 5, contentY + dialogHeight - 5, 4, 16711680, 5000);

      Painter.drawTextLine("返回", contentWidth2 + contentWidth - 5 + 1, contentY + dialogHeight - 5 + 1, 5, 0, 5000);

      Painter.drawTextLine("返回", contentWidth2 + contentWidth - 5, contentY + dialogHeight - 5, 5, 16777215, 5000);
    }
  }

  public static void playSmsSound(String paramString)
  {
    // The sound is loaded on first use and reused on later calls.
    if (sfxMusic == null) {
      sfxMusic = Painter.loadSound("/gamess/sms.s", game);
    }
    sfxMusic.play(paramString);
  }
}
