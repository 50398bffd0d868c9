package unnamed;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public class GameData extends GameScreen implements EventListener, Runnable {
	public static Sprite2 labelSprite;
	private Sprite2 infoPanel;
	private byte mode;
	ItemMenu backButton;
	ItemMenu[] buttons = new ItemMenu[10];

	public final byte cellLimit;
	public final byte dropLimit;
	public final byte columnCount;
	public final byte spacing;
	public final byte visibleCount;
	public final byte maxPages;

	public static short contentWidth;
	public static short dialogHeight;
	public static byte category;

	private static Item selectedProp;
	private static Item currentProp;
	public static boolean busy;
	public static boolean confirming;
	private Monster player;
	private boolean dialogOpen;
	private byte skillCursor;
	private int idleTicks;
	public static short contentWidth2 = (short) (GameData.pressedKeys - SpriteLoader.scaledValue(206));
	public static byte contentY;

	boolean animRunning;

	Sprite2 leftPanel;

	private byte cursorMode;
	private ItemMenu tabList;
	private ItemMenu armorCursor;
	private ItemMenu[] gemCursors;

	private static String statusText = "";
	public static String[][] cellLabels;
	public static boolean[][] cellEnabled;
	public static Hashtable textCache = new Hashtable();
	public static short[][] cellFlags;
	short scrollX2;
	short scrollY2;

	public static short mapPixelHeight = 626;

	public static short mapHeightPx = 808;
	String currentLabel;
	public static String mapName = "地图名字";
	public static String loadedMap = "";
	public static String currentMap = "";
	public static Sprite2 actionIconA = null;
	public static Sprite2 actionIconB = null;
	boolean hasInfo;
	public static boolean inMaterialMenu;

	private void drawPropPanel(Graphics g, int x, int y) {
		// Loaded once from the player's sprite path, so player must be set before the first paint.
		if (this.leftPanel == null) {
			this.leftPanel = SpriteLoader.loadCharacterSprite(this.player.spritePath);
		}

		int left = x + 10;
		int top = y + 48;
		if (this.buttons[1] == null) {
			this.buttons[1] = new ItemMenu(this, (byte) 1, 1, left, top, contentWidth - 20, 60, 0, 0);
			this.buttons[1].setAllColors(6579300, 4671303, 3355443, 3355443);
			this.buttons[1].addItem("");
			this.buttons[1].setFocused(false);
			this.buttons[1].setActive(false);
		}

		this.buttons[1].paint();
		drawRoundedBox(left + 60, top + 6, 44, 48, (this.buttons[1].isActive ? 4868933 : 2237213),
				(this.buttons[1].isActive ? 7039851 : 4408131));

		this.leftPanel.setAction(0);
		this.leftPanel.tick();
		this.leftPanel.drawAt(left + 83, top + 52, 5000);
		if (this.armorCursor == null) {
			this.armorCursor = new ItemMenu(this, (byte) 0, 2, left + 25, top + 6, 17, 17, 80, 14);
			this.armorCursor.setAllColors(6053208, 12500670, 2237213, 3750201);
			for (int i = 0; i < 4; ++i) {
				this.armorCursor.addItem(new StringBuffer().append("eqiup").append(i).toString());
			}

			this.armorCursor.setFocused(false);
			this.armorCursor.setActive(false);
		}

		this.armorCursor.paint();
		int tabY = y + 126;
		if (this.tabList == null) {
			this.tabList = new ItemMenu(this, (byte) 10, 3, left + 4, tabY - 12, 25, 11, 3, 0);
			this.tabList.setAllColors(3947833, 7697781, 3947833, 5066061);
			for (int i = 0; i < 3; ++i) {
				this.tabList.addItem("");
			}

			this.tabList.setFocused(false);
			this.tabList.setActive(false);
		}

		this.tabList.paint();

		for (int i = 0; i < this.tabList.items.size(); ++i) {
			// The selected tab uses action i only while the tab list is active; every other case
			// uses i + 5. The selected tab is also drawn 1 px lower.
			if ((this.tabList.selectedIndex == i) && this.tabList.isActive) {
				labelSprite.setAction(i);
			} else {
				labelSprite.setAction(i + 5);
			}

			labelSprite.drawAt(left + 15 + (i * 30),
					(i == this.tabList.selectedIndex) ? (tabY - 2) : (tabY - 3), 5000);
		}

		drawIconAt(left + 124, tabY - 3, 9);
		DrawUtil.drawNumberString(11, new StringBuffer().append("").append(Item.gold).toString(), left + 130 + 30,
				tabY - 9, 5000);

		// The gemCursors array has to exist already; only its entries are created here, one per
		// tab, each opened on the page of its index. tabList.selectedIndex must stay below
		// gemCursors.length.
		for (int i = 0; i < this.gemCursors.length; ++i) {
			if (this.gemCursors[i] == null) {
				this.gemCursors[i] = new ItemMenu(this, (byte) 0, 8, left + 4, tabY + 4, 17, 17, 3, 3);
				this.gemCursors[i].setAllColors(6053208, 12500670, 2237213, 3750201);
				for (int j = 0; j < 16; ++j) {
					this.gemCursors[i].addItem(new StringBuffer().append("prop").append(j).toString());
				}

				this.gemCursors[i].currentPage = i;
				this.gemCursors[i].setFocused(false);
				this.gemCursors[i].setActive(false);
			}
		}

		this.gemCursors[this.tabList.selectedIndex].paint();
		int statsY = y + 177;
		drawPanel(left, statsY, contentWidth - 20, 33, ((mode == 0) ? 4605765 : 6579300),
				((mode == 0) ? 3750200 : 4671303), ((mode == 0) ? 5066061 : 7895160));
		int color = (mode == 0) ? 3750200 : 4802889;
		for (int i = 0; i < 2; ++i) {
			fillRoundedRect(left + 44, statsY + 4 + (i * 15), 34, 11, color);
			fillRoundedRect(left + 119, statsY + 4 + (i * 15), 34, 11, color);
		}
		int valueX1 = left + 12 + 50;
		int valueX2 = left + 12 + 50 + 75;
		int valueY = statsY + 6;
		// digit set 150 marks a value above the equipped item's, 151 one below it
		int firstDigits = DrawUtil.digitIds[0];
		int bonus = 0;
		// The gap to the equipped item is shown only while an item is browsed in mode 2 with
		// cursorMode 1, and slot 0 is the weapon. With 12 against an equipped 8, agility is shown
		// 4 higher in digit set 150.
		if ((currentProp != null) && (currentProp.swingCount == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.cursorMode == 1)) {
			if (currentProp.attackPower > Item.equippedItems[0].attackPower) {
				firstDigits = 150;
			} else if (currentProp.attackPower < Item.equippedItems[0].attackPower) {
				firstDigits = 151;
			}
			bonus = currentProp.attackPower - Item.equippedItems[0].attackPower;
		}

		drawIconAt(left + 12, statsY + 3 + 0, 13);
		DrawUtil.drawNumberStringAligned(firstDigits,
				new StringBuffer().append(this.player.agility + bonus).append("").toString(),
				valueX1, valueY, 7, 7, 5000, -1, 2);
		int secondDigits = DrawUtil.digitIds[0];
		if ((currentProp != null) && (currentProp.swingCount == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.cursorMode == 1)) {
			if (currentProp.magicDamage > Item.equippedItems[0].magicDamage) {
				secondDigits = 150;
			} else if (currentProp.magicDamage < Item.equippedItems[0].magicDamage) {
				secondDigits = 151;
			}
			// For weapons the second value becomes attack bonus plus the magic difference, shown
			// with icon 17 instead of the defense icon 14.
			int magicBonus = currentProp.magicDamage - Item.equippedItems[0].magicDamage;
			drawIconAt(left + 87, statsY + 3 + 0, 17);
			DrawUtil.drawNumberStringAligned(secondDigits,
					new StringBuffer().append(this.player.attackBonus + magicBonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		} else {
			// bonus is still 0 on entry, because the first comparison ran under the same
			// condition. Only armor slots 1 to 3 are compared here.
			if ((currentProp != null) && (mode == 2) && (this.cursorMode == 1)) {
				for (int slot = 1; slot < 4; ++slot) {
					if ((currentProp.swingCount == slot) && (Item.equippedItems[slot] != null)) {
						if (currentProp.defense2 > Item.equippedItems[slot].defense2) {
							secondDigits = 150;
						} else if (currentProp.defense2 < Item.equippedItems[slot].defense2) {
							secondDigits = 151;
						}
						bonus = currentProp.defense2 - Item.equippedItems[slot].defense2;
						break;
					}
				}
			}

			drawIconAt(left + 87, statsY + 3 + 0, 14);
			DrawUtil.drawNumberStringAligned(secondDigits,
					new StringBuffer().append(this.player.defense + bonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		}

		int valueY2 = statsY + 6 + 15;
		drawIconAt(left + 12, statsY + 3 + 15, 15);
		DrawUtil.drawNumberStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.level).append("").toString(), valueX1, valueY2, 7, 7, 5000, -1, 2);
		drawIconAt(left + 87, statsY + 3 + 15, 16);
		DrawUtil.drawNumberStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.energy).append("").toString(), valueX2, valueY2, 7, 7, 5000, -1, 2);
		// the subtitle hint slides in from the side as idleTicks grows
		if (idleTicks > 10) {
			if ((mode == 2) && !confirming && !dialogOpen && !busy
					&& ((cursorMode == 0) || (selectedProp != null)) && !inMaterialMenu && !hasInfo
					&& !GameCanvas.pressedKeysFlag) {
				int hintWidth = 100;
				int hintHeight = 50;
				// The hint slides in by the square of the ticks past 5, capped at its width. At
				// idleTicks 11 it has moved 36 px, and from 15 on it is fully shown at 100.
				int slide = ((idleTicks - 5) * (idleTicks - 5) >= hintWidth) ? hintWidth : (idleTicks - 5) * (idleTicks - 5);
				GameCanvas.subtitleVisible = true;

				if (cursorMode == 0) {
					// Armor slots 1 and 3 slide in from the right edge; the others slide in from
					// the left.
					if ((armorCursor.selectedIndex != 1) && (armorCursor.selectedIndex != 3)) {
						GameCanvas.subtitleX = x + 6 - hintWidth + slide;
					} else {
						GameCanvas.subtitleX = x + contentWidth - 6 - slide;
					}
					GameCanvas.subtitleY = y + 111;
				} else {
					// Gem indices whose quotient by 4 is 1 or 3 slide in from the right edge, like
					// armor slots 1 and 3.
					if ((gemCursors[tabList.selectedIndex].selectedIndex / 4 != 1) && (gemCursors[tabList.selectedIndex].selectedIndex / 4 != 3)) {
						GameCanvas.subtitleX = x + 6 - hintWidth + slide;
					} else {
						GameCanvas.subtitleX = x + contentWidth - 6 - slide;
					}
					GameCanvas.subtitleY = y + 114 - hintHeight;
				}
				GameCanvas.subtitleWidth = hintWidth;
				GameCanvas.subtitleHeight = hintHeight;
			}
		} else {
			GameCanvas.subtitleVisible = false;
		}

		drawSharedLayer(g);
		if (inMaterialMenu) {
			drawMessageWindow(x + 47 - 29, y + 101 - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);
		}

		if (confirming) {
			int boxX = x + 5;
			int boxY = y + 101 - 60;
			int boxW = contentWidth - 10;
			int boxH = 138;
			fillRoundedRect(boxX, boxY, boxW, boxH, 4408383);
			SpriteLoader.drawStringAt("是", boxX + 5, boxY + boxH - 5, 4, 16777215, 5000);
			SpriteLoader.drawStringAt("否", boxX + boxW - 5, boxY + boxH - 5, 5, 16777215, 5000);
			int iconY = boxY + 5 + GameCanvas.fontHeight + 20;
			System.out.println(new StringBuffer().append("selectProp.propType   :").append(selectedProp.effectType).toString());
			// Effect types up to 3 go into the equipped weapon slot, and all others into the
			// recovery slot. That slot must hold an item, and selectedProp must be set whenever
			// confirming or inMaterialMenu is on.
			if (selectedProp.effectType <= 3) {
				SpriteLoader.drawStringAt("镶嵌到此武器?", boxX + (boxW / 2), boxY + 5, 2, 16777215, 5000);
				Item.equippedItems[Item.weaponType].drawIcon(boxX + (boxW / 2), iconY);
			} else {
				SpriteLoader.drawStringAt("镶嵌到此防具?", boxX + (boxW / 2), boxY + 5, 2, 16777215, 5000);
				Item.equippedItems[Item.recoveryType].drawIcon(boxX + (boxW / 2), iconY);
			}

			int textX = boxX;
			int textY = iconY + 5;
			int textW = boxW;
			// The text area fills what remains between the icon and the yes/no row at the bottom.
			int textH = boxY + boxH - (iconY + 5) - (10 + GameCanvas.fontHeight);
			SpriteLoader.fillRect((byte) 1, textX, textY, textW, textH, true, 0, 0, 5000);
			SpriteLoader.setClip(textX, textY, textW, textH);
			DrawUtil.drawText(new StringBuffer().append(selectedProp.describe()).append("  ").toString(), textX + 2, textY + 2, textW - 4, textH - 4, 0, 16777215);
			SpriteLoader.popClip();
		}
		drawForeground(g);
	}

	public static void drawFramedBox(int x, int y, int w, int h) {
		SpriteLoader.fillRect((byte) 1, x, y, w, h, false, 0, 2237213, 5000);
		SpriteLoader.fillRect((byte) 1, x + 1, y + 1, w - 2, h - 2, false, 0, 13025729, 5000);
		SpriteLoader.fillRect((byte) 1, x + 2, y + 2, w - 4, h - 4, false, 0, 14606302, 5000);
		SpriteLoader.fillRect((byte) 1, x + 3, y + 3, w - 5, h - 5, true, 0, 2237213, 5000);
	}

	public void drawStyledBox(int x, int y, int w, int h, int style) {
		int fillColor = 11316396;
		int borderColor = 7434609;
		if (style == 1) {
			fillColor = 6579300;
			borderColor = 4671303;
		} else if (style == 2) {
			fillColor = 4605510;
			borderColor = 3552822;
		}

		drawPanel(x, y, w, h, fillColor, borderColor, -1);
	}

	public void drawToggleBox(int x, int y, int w, int h, boolean active) {
		drawPanel(x, y, w, h, active ? 4605510 : 6579300, active ? 3552822 : 4671303, active ? 5066061 : 7895160);
	}

	public void drawTextBox(String text, int x, int y, int w, int h) {
		drawPanel(x, y, w, h, 5592405, 3684408, -1);
		fillRoundedRect(x + 3, y + 4, w - 6, h - 8, 3815994);

		if ((text != null) && (text != "")) {
			SpriteLoader.pushClip();
			SpriteLoader.setClip(contentWidth2 + 14, y + 5, w - 8, h - 10);
			DrawUtil.drawText(text, x + 4, y + 5, w - 8, h - 10, 0, 16777215);
			// While animRunning, the clip goes back to the dialog area instead of being reset, so
			// later drawing stays inside the dialog.
			if (animRunning) {
				SpriteLoader.setClip(contentWidth2 + 5, contentY, contentWidth - 10, dialogHeight + 10);
			} else {
				SpriteLoader.resetClip();
			}
		}
	}

	public void fillToggleRect(int x, int y, int w, int h, boolean active) {
		fillRoundedRect(x, y, w, h, active ? 3750201 : 4802889);
	}

	public static void drawPanel(int x, int y, int w, int h, int fillColor, int borderColor, int innerColor) {
		SpriteLoader.fillRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
		// Each fill-colored line is drawn after the border line on the same edge and covers its
		// middle. Border color then shows only next to the corners, and the corner pixels stay
		// unpainted.
		SpriteLoader.drawLine(x + 1, y, x + w - 2, y, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 2, y, x + w - 3, y, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1, 0, fillColor, 5000);
		SpriteLoader.drawLine(x, y + 1, x, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x, y + 2, x, y + h - 3, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3, 0, fillColor, 5000);
		// An innerColor of -1 skips the inner vertical stripes.
		if (innerColor != -1) {
			SpriteLoader.drawLine(x + 2, y + 1, x + 2, y + h - 2, 0, borderColor, 5000);
			SpriteLoader.drawLine(x + 3, y + 1, x + 3, y + h - 2, 0, innerColor, 5000);
			SpriteLoader.drawLine(x + w - 3, y + 1, x + w - 3, y + h - 2, 0, borderColor, 5000);
			SpriteLoader.drawLine(x + w - 4, y + 1, x + w - 4, y + h - 2, 0, innerColor, 5000);
		}
	}

	/**
	 * The four corner pixels are left unpainted, which gives the box 1 px rounded corners.
	 */
	public static void drawRoundedBox(int x, int y, int w, int h, int fillColor, int borderColor) {
		SpriteLoader.fillRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + 1, y, x + w - 2, y, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1, 0, borderColor, 5000);
		SpriteLoader.drawLine(x, y + 1, x, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2, 0, borderColor, 5000);
	}

	/**
	 * Each layer is inset 1 px on every side, and later colors draw over earlier ones. Three
	 * colors on a 10x10 box give 10x10, then 8x8 at +1, then 6x6 at +2.
	 */
	public static void fillLayers(int x, int y, int w, int h, int[] colors) {
		int i;
		for (i = 0; i < colors.length; ++i) {
			SpriteLoader.fillRect((byte) 1, x + i, y + i, w - 2 * i, h - 2 * i, true, 0, colors[i], 5000);
		}
	}

	public static void fillRoundedRect(int x, int y, int w, int h, int color) {
		drawRoundedBox(x, y, w, h, color, color);
	}

	public static void showMessage(String text) {
		// Turning on inMaterialMenu makes drawPropPanel open the message window on its next paint.
		inMaterialMenu = true;
		statusText = new StringBuffer().append(text).append(" ").toString();
	}

	public static void drawMessageWindow(int x, int y, int w, int h, int titleHeight, int titleMode, int titleIcon, String title) {
		int[] frameColors = {2237213, 13025729, 14606302};
		// The frame is 1 px plus one per frame color, 4 px in all. With titleHeight 20 and h 118
		// the body starts 22 px down and is 92 px tall.
		int border = 1 + frameColors.length;
		int gap = 2;
		int titleBoxHeight = titleHeight - border;
		int bodyY = y + titleHeight + gap;
		int bodyHeight = y + h - border - bodyY;
		fillLayers(x, y, w, h, frameColors);
		fillLayers(x + border, y + border, w - border * 2, titleBoxHeight, new int[]{6579300, 2237213});
		fillLayers(x + border, bodyY, w - border * 2, bodyHeight, new int[]{6579300, 2237213});
		if (titleMode == 1) {
			if (title != null) {
				SpriteLoader.drawStringAt(title, x + w / 2, y + titleHeight - 2, 6, 16777215, 5000);
			} else {
				drawIconAt(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
			}
		} else {
			drawTitleAt(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
		}

		SpriteLoader.setClip(x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6);
		// The body always shows statusText, which showMessage sets, rather than the title.
		DrawUtil.drawText(statusText, x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6, 0, -1);
		SpriteLoader.popClip();
	}

	public void fillTopRoundedRect(int x, int y, int w, int h, int color) {
		SpriteLoader.drawLine(x + 1, y + 1, x + w - 2, y + 1, 0, color, 5000);
		SpriteLoader.drawLine(x + 2, y, x + w - 3, y, 0, color, 5000);
		SpriteLoader.fillRect((byte) 1, x, y + 2, w, h - 2, true, 0, color, 5000);
	}

	public void drawUnitIcon(Graphics g, Unit unit, int x, int y, boolean isAlly) {
		Sprite2 sprite = null;
		if (isAlly) {
			// The icon sprites are shared, so every call rewrites their imageIndex before drawing.
			if (category == 3) {
				UiSprites.skillIconSprite.imageIndex = 186;
				sprite = UiSprites.skillIconSprite;
			} else {
				UiSprites.skillIcon1Sprite.imageIndex = 187;
				sprite = UiSprites.skillIcon1Sprite;
			}
		} else {
			if (category == 3) {
				UiSprites.skillIconSprite.imageIndex = 189;
				sprite = UiSprites.skillIconSprite;
			} else {
				UiSprites.skillIcon1Sprite.imageIndex = 188;
				sprite = UiSprites.skillIcon1Sprite;
			}
		}

		if (!unit.unlocked) {
			// Locked units show the sprite's last action and no level.
			sprite.setAction(sprite.getActionCount() - 1);
			sprite.drawAt(x + 11, y + 21, 5000);
		} else {
			sprite.setAction(unit.tier);
			sprite.drawAt(x + 11, y + 21, 5000);
			DrawUtil.drawNumberString(0, new StringBuffer().append("").append(unit.level).toString(),
					x + 11 + 4, y + 21 - 7, 5000);
		}

		if (unit.promoted) {
			if (!UiSprites.effectSprite.isFinished()) {
				UiSprites.effectSprite.tick();
				UiSprites.effectSprite.drawAt(x + 11, y + 21, 5000);
			} else {
				// The promotion effect plays once per unit: the flag is cleared when the effect
				// finishes.
				unit.promoted = false;
			}
		}
	}

	public void locateMap(String label, String searchName) {
		category = 15;
		currentLabel = label;
		if (searchName != null) {
			// The search uses searchName when one is given, while currentLabel always keeps the
			// label passed in.
			label = searchName;
		}

		loadMapInfo();
		if (actionIconA == null) {
			actionIconA = SpriteLoader.loadSprite("mapsign.sprite", "mapsign.png");
			actionIconB = new Sprite2(actionIconA);
		}

		boolean found = false;

		for (int row = 0; row < cellLabels.length; ++row) {
			for (int col = 0; col < cellLabels[row].length; ++col) {
				if (cellLabels[row][col].equals("")) {
					continue;
				}
				// labels carry one trailing character after the map name
				if (cellLabels[row][col].substring(0, cellLabels[row][col].length() - 1).equals(label)) {
					// Cells sit 91 px apart with a 20 px margin, so column 2 scrolls to 20 - 182 =
					// -162.
					scrollX2 = (short) (20 - 91 * col);
					scrollY2 = (short) (20 - 91 * row);
					found = true;
					break;
				}
			}

			if (found) {
				break;
			}
		}
	}

	private void loadMapInfo() {
		// Nothing is reparsed while the requested map is the one already loaded.
		if (!currentMap.equals(loadedMap)) {
			// Before the grids are replaced, the enabled flags of the outgoing map are stored
			// under its name. They are only stored the first time, so a later visit to that map
			// gets the same array back.
			if ((loadedMap != "") && !textCache.containsKey(loadedMap)) {
				textCache.put(loadedMap, cellEnabled);
			}
			ConfigFile cfg = SpriteLoader.loadResource(new StringBuffer().append("/mapinfo/").append(currentMap).toString());
			String size = cfg.getString("size", "");
			String[] sizeParts = DrawUtil.splitString(size, ',');
			System.out.println(new StringBuffer().append(size).append(" ------------------------ ").append(sizeParts[0]).append(" ").append(sizeParts[1]).toString());
			// The "size" entry is read as "rows,cols"; an entry with fewer than two parts fails
			// here.
			int rows = Integer.parseInt(sizeParts[0]);
			int cols = Integer.parseInt(sizeParts[1]);
			if (currentMap != "") {
				if (textCache.containsKey(currentMap)) {
					cellEnabled = (boolean[][]) textCache.get(currentMap);
				} else {
					cellEnabled = new boolean[rows][cols];
				}
			}

			cellLabels = new String[rows][cols];
			cellFlags = new short[rows][cols];
			// This matches the 91 px cell pitch plus an 80 px border: 3 rows give 80 + 273 = 353.
			mapHeightPx = (short) (80 + 91 * rows);
			mapPixelHeight = (short) (80 + 91 * cols);
			String names = cfg.getString("mapName", "");
			String links = cfg.getString("mapLink", "");
			String[] nameParts = DrawUtil.splitString(names, ',');
			String[] linkParts = DrawUtil.splitString(links, ',');
			mapName = cfg.getString("name", "地图名");
			for (int idx = 0; idx < nameParts.length; ++idx) {
				// Names fill the grid row by row, so with 4 columns entry 5 lands at row 1, column
				// 1. A name of "0" marks an empty cell. mapLink needs at least as many entries as
				// mapName.
				cellLabels[idx / cols][idx % cols] = nameParts[idx].equals("0") ? "" : nameParts[idx];
				cellFlags[idx / cols][idx % cols] = Short.parseShort(linkParts[idx]);
			}

			loadedMap = currentMap;
		}
	}
}
