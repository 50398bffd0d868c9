package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData extends GameScreen implements EventListener, Runnable {
	public byte[] iconIndexes = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private Sprite2 iconDrawer;
	private static Sprite2 leftButton;
	private static Sprite2 rightButton;
	public static Sprite2 frame;
	private Sprite2 infoPanel;

	private byte mode;

	ItemMenu backButton;
	ItemMenu[] buttons = new ItemMenu[10];
	public final byte maxLevel;
	public final byte cellLimit;
	public final byte dropLimit;
	public final byte buttonGap;
	public final byte rowCount;
	ItemMenu[] slotButtons;
	public final byte columnCount;
	public final byte spacing;
	public final byte upgradeLimit;
	public final byte visibleCount;
	ItemMenu[] extraButtons;
	public ItemMenu noteBox;

	public static boolean closing = false;
	public static byte openMode;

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

	private short selectedIndex2;
	private static Item selectedProp;
	public static boolean busy;
	public static byte selectedIndex;
	private static int[] actionCodes;

	private static short[] comboCodes = new short[4];
	private boolean inLearnMenu;

	public static Unit[] skillSlots = new Unit[12];

	public static int[][] skillPositions = new int[12][2];
	private Monster player;
	private static GameCanvas game;
	private Item[] bagItems;
	private Vector messageQueue2;
	private boolean dialogOpen;
	private byte messageDelay;

	ScriptContext messageCallback;

	public static boolean loadPending;
	private byte blinkTick;
	private int idleTicks;
	public boolean flagPending;
	public static boolean dialogActive;
	public static short contentWidth2 = (short) (pressedKeys - SpriteLoader
			.getWidth(206));
	public static byte contentY;
	public static boolean pendingRedraw = true;
	private byte menuCursor;
	private ItemMenu leftCursor;
	private ItemMenu buyButton;
	private ItemMenu[] cursorButtons;
	private String descriptionText;
	public static byte[] colorCodesA = { 90, 91, 92, 93, 94, 95, 96, 97 };
	public static byte[] colorCodesB = { 90, 91, 92, 93, 94, 95, 96, 97, 98 };
	public static byte[] colorCodesC = { 1, 103, 15, 125, 26, 40, 41, 69 };
	boolean animating;
	ItemMenu fromButton;
	ItemMenu tertiaryCell;
	private ItemMenu[] gemCursors;
	public static byte menuIndex = 0;
	public static byte[] craftBuffer;
	public static byte sendState = -1;
	public static byte lastState = 0;
	public static ScriptContext bgMusic;
	public static ScriptContext sfxMusic;

	public Vector itemList;
	private static byte noteSlot;
	public byte phase2;
	Item buyEquip;
	public static boolean hasPendingTransition;
	public boolean returnSent;
	public byte smsResult;
	public static Thread gameThread;
	public static boolean inMaterialMenu;

	private void handleKeys() {
		if (busy) {
			cycleTab();
			if (KeyState.consumeKey(131136)) {
				switch (actionCodes[selectedIndex]) {
				case 12:
					// Gold is checked once against one unit's amount. Each copy that succeeds then
					// charges amount, and a copy that fails shows the full-bag message and charges
					// nothing.
					if (Item.gold >= selectedProp.amount) {
						for (byte i = 0; i < this.phase2; i++) {
							if (Item.copyItem(selectedProp)) {
								Item.addGold(-selectedProp.amount);
							} else {
								addTimedMessage("物品栏已满", 10);
							}
						}
					} else {
						GameCanvas.showDialog("金钱不足,购买金币?");
					}
					break;
				case 13:
					// The sale pays power times the quantity up front, then calls useWeapon on the
					// same bag slot once per unit.
					Item.addGold(selectedProp.power * this.phase2);
					for (byte i = 0; i < this.phase2; i++) {
						Item.useWeapon(selectedIndex2);
					}
					break;
				default:
					break;
				}
				// Every confirmed action resets the quantity to 1 and closes the action menu.
				this.phase2 = 1;
				selectedProp = null;
				showActionMenu((int[]) null, 0);
			} else if (!KeyState.consumeKey(65664)
					&& !KeyState.consumeKey(32800)
					&& KeyState.consumeKey(524288)) {
				showActionMenu((int[]) null, 0);
				selectedProp = null;
			}
		} else if (this.menuCursor == 0) {
			this.buyButton.handleKey();
			selectedProp = this.bagItems[this.buyButton.selectedIndex];
			if (selectedProp != null) {
				this.descriptionText = selectedProp.describe();
			} else {
				this.descriptionText = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.buyButton.selectedIndex;
				selectedProp = this.bagItems[i];
				if (selectedProp != null) {
					this.selectedIndex2 = (short) (byte) i;
					showActionMenu(
							new int[] { 12, 3 },
							selectedProp.kind);
				}
			} else if (KeyState.consumeKey(524288)) {
				this.descriptionText = "";
				this.buyButton.setActive(false);
				this.buttons[8].setFocused(true);
				this.buttons[8].setActive(true);
				this.buttons[8].noHighlight = false;
				this.mode--;
			}
		} else if (this.menuCursor == 1) {
			this.cursorButtons[this.leftCursor.selectedIndex].handleKey();
			selectedProp = Item.weaponBag[this.cursorButtons[this.leftCursor.selectedIndex].selectedIndex];
			if (selectedProp != null) {
				this.descriptionText = selectedProp.describe();
			} else {
				this.descriptionText = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.cursorButtons[this.leftCursor.selectedIndex].selectedIndex;

				selectedProp = Item.weaponBag[i];
				if (selectedProp != null) {
					GameCanvas.clearSubtitle();
					this.selectedIndex2 = (short) (byte) i;
					// Kind 0 with price 0 and kind 3 are reported as quest items, and kind 8 as
					// untradeable. Only other kinds get the sell menu.
					if ((selectedProp.kind == 0 && selectedProp.price == 0)
							|| selectedProp.kind == 3) {
						this.addTimedMessage("任务品", 10);
					} else if (selectedProp.kind == 8) {
						this.addTimedMessage("该物品无法交易", 10);
					} else {
						showActionMenu(
								new int[] { 13, 3 },
								selectedProp.kind);
					}
				}
			} else if (KeyState.consumeKey(524288)) {
				this.descriptionText = "";
				// This loops over gemCursors.length but indexes cursorButtons, so cursorButtons
				// needs at least that many entries.
				for (int i = 0; i < this.gemCursors.length; i++) {
					this.cursorButtons[i].setFocused(true);
					this.cursorButtons[i].setActive(false);
				}
				this.leftCursor.setFocused(true);
				this.leftCursor.setActive(true);
				this.leftCursor.noHighlight = false;
				this.mode--;
			}
		}
	}

	private void handleSelect() {
		if (this.noteBox != null) {
			this.noteBox.handleKey();
			// While a send is pending (sendState != -1), the chosen slot stays frozen, and confirm
			// does not start a new request.
			if (sendState == -1) {
				noteSlot = this.noteBox.selectedIndex;
			}
		}
		if (KeyState.consumeKey(131136)) {
			if (sendState == -1) {
				menuIndex = craftBuffer[noteSlot];
				get(menuIndex, category);
			}
		} else if (KeyState.consumeKey(524288)) {
			this.handleCancel();
		} else if (KeyState.consumeKey(262144)
				&& sendState != -1) {
			playSmsSound("send");
		}
	}

	/** Places the item at the player's lane, or near another walkable lane if that spot is blocked. */
	public static void useItem(Item prop) {
		int newX = GameWorld.laneOffsets[GameWorld.player.lane][0];
		int newY = GameWorld.laneOffsets[GameWorld.player.lane][1];
		if (!GameWorld.isWalkable(newX, newY)) {
			// Tries the other two lanes in order with up to 5 px of jitter. If none is walkable,
			// the last position tried is kept anyway.
			for (int b = 0; b < 3; b++) {
				if (b != GameWorld.player.lane) {
					newX = GameWorld.laneOffsets[b][0]
							+ DrawUtil.randomBetween(-5, 5);
					newY = GameWorld.laneOffsets[b][1]
							+ DrawUtil.randomBetween(-5, 5);
					if (GameWorld.isWalkable(newX, newY)) {
						break;
					}
				}
			}
		}
		prop.setPos(newX, newY);
		// posX and posY are cut to short, so coordinates must fit in -32768..32767.
		prop.posX = (short) newX;
		prop.posY = (short) newY;
		GameWorld.addEntity(prop);
		GameCanvas.mapScene.recordItemEvent(prop, false);
	}

	private void handleCancel() {
		// The first cancel only clears flagPending. A later cancel stops the background music and
		// leaves through open(90).
		if (sendState == -1) {
			if (flagPending) {
				flagPending = false;
			} else {
				if (bgMusic != null) {
					bgMusic.stop(true);
					bgMusic = null;
				}
				open(90);
			}
		} else if (lastState == 90) {
			sendState = -1;
		} else if (lastState == -1) {
			if (bgMusic != null) {
				bgMusic.stop(true);
				bgMusic = null;
			}
			open(90);
		} else {
			category = lastState;
		}
	}

	/**
	 * Moves through the action codes with wrap-around: left from 0 goes to the last entry, and
	 * right from the last goes to 0.
	 */
	public static void cycleTab() {
		if (KeyState.consumeKey(8200)) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = (byte) (actionCodes.length - 1);
			}
		} else if (KeyState.consumeKey(16896)) {
			selectedIndex++;
			if (selectedIndex >= actionCodes.length) {
				selectedIndex = 0;
			}
		}
	}

	public void reset() {
		this.infoPanel = null;
		loadPending = false;
		sfxMusic = null;
		this.addMessage((String) null);
		messageCallback = null;
		this.dialogOpen = false;
		slotX = null;
		slotY = null;

		fixedX = null;
		this.fixedY = null;
		this.buyEquip = null;
		this.flagPending = false;
		dialogActive = false;
		selectedProp = null;
		this.itemList.removeAllElements();
		category = 0;
		sfxMusic = null;
	}

	/**
	 * Category 99 makes the next paintScreen request the scene for openMode. The cleared menus are
	 * rebuilt on the next open.
	 */
	public void open(int n) {
		SpriteLoader.clearRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		openMode = (byte) n;
		category = 99;
		pendingRedraw = true;
		GameCanvas.subtitleBackdrop = null;
		this.buttons[8] = null;
		this.buyButton = null;
		this.leftCursor = null;
		this.menuCursor = 0;
	}

	public void update() {
		if (closing) {
			return;
		}
		this.tick++;
		// A short wraps to -32768 after 32767, and this puts the counter back to 0 so tick stays
		// non-negative.
		if (this.tick < 0) {
			this.tick = 0;
		}
		switch (category) {
		case 90:
			if (returnSent) {
				returnSent = false;
				playSmsSound("main");
			}
			// smsResult -1 means no result yet. The transition is held until a result arrives, and
			// only then is sfxMusic stopped.
			if (hasPendingTransition && smsResult != -1) {
				if (smsResult == 1) {
					sfxMusic.setActive(true);
				} else {
					sfxMusic.setActive(false);
				}
				sfxMusic.stop(true);
				hasPendingTransition = false;
				gameThread = null;
			}
			break;
		default:
			break;
		}
	}

	public void paintOverlay(Graphics graphics) {
		state = 1;
	}

	private void drawHeader(int x, int y) {
		if (category == 65) {
			DrawUtil.digitIds[0] = 213;
		} else if (mode == 0) {
			leftButton.imageIndex = 225;
			rightButton.imageIndex = 228;
			DrawUtil.digitIds[0] = 214;
			DrawUtil.digitIds[8] = 217;
			DrawUtil.digitIds[11] = 155;
		} else {
			leftButton.imageIndex = 224;
			rightButton.imageIndex = 227;
			DrawUtil.digitIds[0] = 213;
			DrawUtil.digitIds[8] = 212;
			DrawUtil.digitIds[11] = 154;
		}
		// The frame starts 3 px above the bottom of sprite 206, so the header overlaps its top
		// edge.
		drawFrame((short) 13, x, y
				+ SpriteLoader.getHeight(206) - 3, contentWidth,
				dialogHeight, 2237213);
		SpriteLoader.drawSprite(206, x, y, 0);
		SpriteLoader.drawSpriteFrame(206, x
				+ contentWidth, y, 1, 2, 5000);
		int n2 = 0;
		if (category == 60 || category == 65) {
			drawCenteredTitle(contentWidth2 + contentWidth
					/ 2, y + 17 + n2, 0);
		}
		if (category == 60 || category == 65 || category == 15
				|| category == 100) {
			if (category == 100) {
				rightButton.imageIndex = 227;
				drawIcon(contentWidth2 + contentWidth
						/ 2, y + 17 + n2, 12);
			}
		} else {
			// iconIndexes has 8 entries, so backButton must not offer more than 8 tabs.
			drawTitleSprite(contentWidth2 + contentWidth
					/ 2, y + 17 + n2,
					this.iconIndexes[this.backButton.selectedIndex]);
			this.backButton.paint();
			// The pointer only animates (ticks) while the tab strip has focus. Otherwise it shows
			// a still frame.
			if (this.backButton.isFocused()) {
				this.iconDrawer.setAction(0);
				this.iconDrawer.tick();
				this.iconDrawer.drawAt(contentWidth2 + contentWidth
						/ 2 + 6, y + 28, 5000);
			} else {
				this.iconDrawer.setAction(1);
				this.iconDrawer.drawAt(contentWidth2 + contentWidth
						/ 2 + 6, y + 28, 5000);
			}
		}
	}

	public void paintScreen(Graphics graphics) {

		SpriteLoader.clearRegion(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (closing) {
			return;
		}
		dialogActive = false;
		this.idleTicks++;
		if (loadPending) {
			blinkTick++;
		} else {
			this.blinkTick = 0;

		}
		if (GameCanvas.subtitleBackdrop != null) {
			SpriteLoader.drawImage(GameCanvas.subtitleBackdrop, GameCanvas.screenWidth
					>> 1, GameCanvas.screenHeight >> 1, 3);
		}
		// Categories 15, 99 and 90 draw without the framed header.
		if (category != 15 && category != 99 && category != 90) {
			drawHeader(contentWidth2, contentY);
		}
		switch (category) {
		case 0:
			drawStatsPanel(graphics, contentWidth2, contentY);
			break;
		case 1:
			drawPropPanel(graphics, contentWidth2, contentY);
			break;
		case 2:
			this.drawItemGrid(graphics, contentWidth2, contentY);
			break;
		case 3:
			drawSkillScreen(graphics, (int) contentWidth2, (int) contentY);
			break;
		case 4:
			this.drawLife(graphics, contentWidth2, contentY);
			break;
		case 5:
			this.drawEmptyPage(graphics, contentWidth2, contentY);
			break;
		case 6:
			this.drawCollect(graphics, contentWidth2, contentY);
			break;
		case 7:
			drawAnimatedPanel(graphics, contentWidth2, contentY);
			break;
		case 15:
			drawMapGrid(graphics);
			break;
		case 60:
			drawSkillTreePanel(graphics, contentWidth2, contentY);
			break;
		case 65:
			drawDrugPanel(graphics, contentWidth2, contentY);
			break;
		case 90:
			drawDialogPanel(graphics);
			break;
		case 100:
			drawTaskPanel(graphics);
			break;
		default:
			break;
		}
		if (dialogOpen) {
			String text = (String) messageQueue2.elementAt(messageQueue2
					.size() - 1);
			char[] charArray = text.toCharArray();
			// number of text lines needed at the given character width
			int n = charArray.length
					* GameCanvas.charWidth / (contentWidth - 10);
			int n2 = (charArray.length * GameCanvas.charWidth % (contentWidth - 10)) == 0 ? 0
					: 1;
			// messageDelay shrinks the box's height and moves it down by half as much. As the
			// delay counts down, the box grows out from its centre line.
			drawBorder(offsetX2 + 5, offsetY + dialogHeight
					/ 2 - 24 + messageDelay / 2,
					contentWidth - 10,
					GameCanvas.fontHeight * (n + n2) + 10 - messageDelay);
			// The delay drops by 4 per frame and can pass zero: 6 becomes 2, then -2, and then it
			// stops.
			if (messageDelay > 0) {
				messageDelay -= 4;
			}
			DrawUtil.drawTextWithWidth(text, offsetX2
					+ contentWidth / 2, offsetY + dialogHeight / 2 - 20,
					contentWidth - 4, 2, 16777215);
		}

		// Setting closing makes update and paintScreen return early from the next frame on, so the
		// scene is requested only once per open().
		if (category == 99) {
			closing = true;
			GameHost.requestScene(delay, openMode, 0, "");
		}
	}

	private void drawLife(Graphics graphics, short n, byte n2) {
		// Built once and kept until slotButtons is cleared. Both lists share layout and differ
		// only in their item key.
		if (slotButtons == null) {
			slotButtons = new ItemMenu[2];
			slotButtons[1] = new ItemMenu(
					this, (byte) 8, 2, n + 10,
					n2 + 50, 61, 17, 12, 8);
			slotButtons[1].setAllColors(4408383, 4408383, 4408383,
					4408383);
			slotButtons[1].setCellBounds(13, 19, 61, 17);
			slotButtons[1].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				slotButtons[1].addItem("life_m");
			}
			slotButtons[1].setDescription("life", 0, 112);
			slotButtons[0] = new ItemMenu(
					this, (byte) 8, 2, n + 10,
					n2 + 50, 61, 17, 12, 8);
			slotButtons[0].setAllColors(4408383, 4408383, 4408383,
					4408383);
			slotButtons[0].setCellBounds(13, 19, 61, 17);
			slotButtons[0].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				slotButtons[0].addItem("life_c");
			}
			slotButtons[0].setDescription("life", 0, 112);
		}
		this.updateButtons(4, slotButtons);
		drawOverlays(graphics);
		if (inMaterialMenu) {
			drawDialog(n + 47 - 29, n2 + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					selectedProp.name);
		}
	}

	private void updateButtons(int n, ItemMenu[] array) {
		// switchButtons returns true while the slide is still running. When it ends, the switch is
		// applied and the shift is reset.
		if (this.animating) {
			this.animating = this.switchButtons(this.fromButton,
					this.tertiaryCell);
			if (!this.animating) {
				this.finishSwitch(this.fromButton, this.tertiaryCell);
				this.fromButton.xShift = 0;
			}
		} else if (this.mode < 2) {
			this.buttons[n].paint();
		} else if (this.mode == 2) {
			array[this.buttons[n].selectedIndex].paint();
		} else if (this.mode == 3) {
			this.tertiaryCell.paint();
		}
	}

	private void buildCollectLists(int n, int n2) {
		if (this.extraButtons[0] == null) {
			this.extraButtons[0] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.extraButtons[0].setAllColors(4408383, 4408383,
					4408383, 4408383);
			// Item counts follow the code tables: 8 weapons, 9 recovery items and 8 monsters.
			for (byte b = 0; b < colorCodesA.length; ++b) {
				this.extraButtons[0].addItem("collect_weapon");
			}
			this.extraButtons[0].setFocused(false);
			this.extraButtons[0].setActive(false);
			this.extraButtons[0].visibleRows = 3;
			this.extraButtons[0].setDescription("weapon", 0, 112);
			this.extraButtons[0].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.extraButtons[1] == null) {
			this.extraButtons[1] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.extraButtons[1].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < colorCodesB.length; ++b) {
				this.extraButtons[1].addItem("collect_recovery");
			}
			this.extraButtons[1].setFocused(false);
			this.extraButtons[1].setActive(false);
			this.extraButtons[1].visibleRows = 3;
			this.extraButtons[1].setDescription("recovery", 0, 112);
			this.extraButtons[1].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.extraButtons[2] == null) {
			this.extraButtons[2] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.extraButtons[2].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < colorCodesC.length; ++b) {
				this.extraButtons[2].addItem("collect_monster");
			}
			this.extraButtons[2].setFocused(false);
			this.extraButtons[2].setActive(false);
			this.extraButtons[2].setDescription("monster", 0, 112);
			this.extraButtons[2].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
			this.extraButtons[2].visibleRows = 3;
		}
	}

	private void drawCollect(Graphics graphics, short n, byte n2) {
		this.buildCollectLists(n, n2);
		this.updateButtons(6, extraButtons);
	}

	private void drawEmptyPage(Graphics graphics, short n, byte n2) {
		this.buttons[5].paint();
	}

	private void drawItemGrid(Graphics graphics, short n, byte n2) {
		if (this.buttons[2] == null) {
			this.buttons[2] = new ItemMenu(this, (byte) 0,
					3, n + 65, n2 + 77,
					22, 22, 13, 14);
			this.buttons[2].setAllColors(4408131, 7237230,
					2237213, 3750201);
			// Three cells per row, and a row is added only when canTurn allows it, so the menu may
			// hold fewer than 9 items.
			for (byte b = 0; b < 9; b++) {

				if (player.canTurn[b / 3]) {
					this.buttons[2].addItem("");
				}
			}
			this.buttons[2].setFocused(false);
			this.buttons[2].setActive(false);
		}
		final int n3 = n + 10;
		final int n4 = n2 + 48;
		drawPanel(n3, n4, contentWidth - 20, 18, 5592405,
				3684408, -1);
		drawColorBox(n3 + 3, n4 + 2, 52, 14, 2237213);
		drawColorBox(n3 + 83, n4 + 3, 69, 12, 3815994);
		drawTitleSprite(n3 + 11, n4 + 3, 28);
		DrawUtil.drawNumberString(0, new StringBuffer().append("").append(
						player.dropGold).toString(), n + 150,
				n2 + 54, 5000);
		for (int i = 0; i < 3; ++i) {

			if (player.canTurn[i]) {
				byte selectedIndex = this.buttons[2].selectedIndex;
				final int n5 = n + 10;
				final int n6 = n2 + 71 + i * 36;
				// Style 2 is used for every row in mode 0. Otherwise the row holding the selection
				// gets 0 and the rest get 1.
				int b2 = 2;
				if (mode != 0) {
					if (selectedIndex / 3 == i) {
						b2 = 0;
					} else {
						b2 = 1;
					}
				}
				drawStyledBox(n5, n6, 33, 33, b2);
				drawStyledBox(n5 + 36, n6, 128, 33,
						b2);
				drawIcon(n5 + 5, n6 + 5, 4 + i);
			}
		}
		this.buttons[2].paint();
		// The first 9 of the 12 slots are laid out on a 3-column grid, 35 px apart horizontally
		// and 36 px vertically. Slot 4 lands at (n+100, n2+113).
		for (int i = 0; i < skillPositions.length - 3; ++i) {
			skillPositions[i][0] = n + 65
					+ i % 3 * 35;
			skillPositions[i][1] = n2 + 77
					+ i / 3 * 36;
			this.drawItemSlot(
					graphics, skillSlots[i],
					skillPositions[i][0],
					skillPositions[i][1], mode == 1);
		}
		this.drawLabel(
				(skillSlots[this.buttons[2].selectedIndex].unlocked
						&& !inMaterialMenu && mode > 0) ? skillSlots[this.buttons[2].selectedIndex].title
						: "", n3,
				contentY + 179, contentWidth - 20,
				33);
		drawOverlays(graphics);
		this.drawEquipPanel(graphics);
		if (inMaterialMenu) {
			drawDialog(n + 47 - 29, n2 + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					skillSlots[this.buttons[2].selectedIndex].name);
		}
	}

	private void drawEquipPanel(Graphics graphics) {
		if (this.inLearnMenu) {
			// comboCodes holds centre x, top y, width and height. The border is centred on x.
			drawBorder(comboCodes[0] - comboCodes[2]
					/ 2, comboCodes[1], comboCodes[2],
					comboCodes[3]);
			// The highlight moves 15 px per entry, matching the row spacing of the icons below.
			SpriteLoader.drawBox(
					(byte) 1, comboCodes[0] - 5,
					comboCodes[1] + 5 + 15 * selectedIndex, 11, 12, true, 0,
					6077169, 5000);
			for (int i = 0; i < 4; ++i) {
				// Each of the 4 icons is a 7x7 piece of sprite 220, taken at x offset i*7.
				SpriteLoader.drawPart(220,
						comboCodes[0] - 3,
						comboCodes[1] + 7 + 15 * i, i * 7, 0, 7,
						7, 0);
			}
		}
	}

	/**
	 * Draws a nine-slice frame cut from sprite n around an optional image;
	 * without an image the inside is filled with color n6.
	 */
	public static void drawFramedImage(short n, Image image, int n2,
			int n3, int n4, int n5, int n6, int n7) {
		final int width = SpriteLoader.getWidth(n);
		final int height = SpriteLoader.getHeight(n);
		// Corners and edges are each a third of the source sprite, so a 30 px wide sprite gives 10
		// px corners.
		final int n8 = width / 3;
		final int n9 = height / 3;
		final int width2 = n4 / n8;
		final int height2 = n5 / n9;
		// The fill and the image are inset 2 px so the frame border covers their edges.
		if (image == null) {
			SpriteLoader.drawBox((byte) 1, n2 + 2, n3
					+ 2, n4 - 4, n5 - 4, true, 0, n6, n7);
		} else {
			SpriteLoader.drawImage(image, n2 + 2, n3 + 2, 0, 0,
					n7);
		}
		SpriteLoader.drawTile(n, n2, n3, 0, 0, n8, n9, 0, 0,
				n7);
		SpriteLoader.drawTile(n, n2 + n4, n3, n8 * 2,
				0, n8, n9, 1, 0, n7);
		SpriteLoader.drawTile(n, n2, n3 + n5, 0,
				n9 * 2, n8, n9, 4, 0, n7);
		SpriteLoader.drawTile(n,
				n2 + n4, n3 + n5, n8 * 2, n9 * 2, n8, n9,
				5, 0, n7);
		int b = 0;
		// Edges are laid in pieces of one third of the sprite. Math.min trims each piece to the
		// room left between the corners.
		for (int b2 = 0; b2 < width2; ++b2) {
			SpriteLoader.drawTile(
					n, n2 + n8 * b2 + n8, n3, n8, 0,
					Math.min(n8, n4 - b - n8 * 2), n9, 0,
					0, n7);
			SpriteLoader.drawTile(
					n, n2 + n8 * b2 + n8, n3 + n5 - n9,
					n8, n9 * 2, Math.min(n8, n4 - b - n8 * 2), n9, 0, 0,
					n7);
			b += n8;
		}
		int b3 = 0;
		for (int b2 = 0; b2 < height2; ++b2) {
			SpriteLoader.drawTile(n, n2, n3
							+ b2 * n9 + n9, 0, n9, n8,
					Math.min(n9, n5 - b3 - n9 * 2), 0, 0, n7);
			SpriteLoader.drawTile(n, n2 + n4
					- n8, n3 + b2 * n9 + n9,
					n8 * 2, n9, n8,
					Math.min(n9, n5 - b3 - n9 * 2), 0, 0, n7);
			b3 += n9;
		}
	}

	/** Draws a nine-slice frame cut from sprite n; a negative n6 leaves the inside unfilled. */
	public static void drawFrame(short n, int n2, int n3,
			int n4, int n5, int n6) {
		final int width = SpriteLoader.getWidth(n);
		final int height = SpriteLoader.getHeight(n);
		final int n7 = width / 3;
		final int n8 = height / 3;
		final int width2 = n4 / n7;
		final int height2 = n5 / n8;
		// A fill inset 2 px on each side, drawn before the border tiles so the border sits on top.
		if (n6 >= 0) {
			SpriteLoader.drawBox((byte) 1, n2 + 2, n3
					+ 2, n4 - 4, n5 - 4, true, 0, n6, 5000);
		}
		SpriteLoader.drawTile(n, n2, n3, 0, 0, n7, n8, 0, 0, 5000);
		SpriteLoader.drawTile(n, n2
				+ n4, n3, n7 * 2, 0, n7, n8,
				1, 0, 5000);
		SpriteLoader.drawTile(n, n2, n3
				+ n5, 0, n8 * 2, n7, n8, 4, 0,
				5000);
		SpriteLoader.drawTile(n, n2
				+ n4, n3 + n5, n7 * 2,
				n8 * 2, n7, n8, 5, 0, 5000);
		int b = 0;
		for (int b2 = 0; b2 < width2; ++b2) {
			SpriteLoader.drawPart(n, n2
							+ n7 * b2 + n7, n3, n7, 0,
					Math.min(n7, n4 - b - n7 * 2), n8, 0);
			SpriteLoader.drawPart(n, n2
							+ n7 * b2 + n7, n3 + n5
							- n8, n7, n8 * 2,
					Math.min(n7, n4 - b - n7 * 2), n8, 0);
			b += n7;
		}
		int b3 = 0;
		for (int j = 0; j < height2; ++j) {
			SpriteLoader.drawPart(n, n2, n3
							+ j * n8 + n8, 0, n8, n7,
					Math.min(n8, n5 - b3 - n8 * 2), 0);
			SpriteLoader.drawPart(n, n2 + n4
					- n7, n3 + j * n8 + n8,
					n7 * 2, n8, n7,
					Math.min(n8, n5 - b3 - n8 * 2), 0);
			b3 += n8;
		}
	}

}
