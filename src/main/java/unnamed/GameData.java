package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameData extends GameScreen implements EventListener, Runnable {

	public byte[] mainArrowImageSeq = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private Sprite2 mainArrowImage;
	private Sprite2 stageIcons;
	private static Sprite2 word1Sprite;
	private static Sprite2 word2Sprite;
	public static Sprite2 word3Sprite;
	public static Sprite2 labelSprite;
	private Sprite2 menuSprite;
	private Sprite2 menuPaletteSprite;
	private Sprite2 arrowSprite;
	private byte mode;
	private byte selectedRow;
	ItemMenu backButton;
	ItemMenu[] buttons = new ItemMenu[10];

	// Indices into buttons
	public final byte PANEL_ATTRIBUTES = 0;
	public final byte PANEL_EQUIPMENT = 1;
	public final byte PANEL_BAG = 2;
	public final byte PANEL_SKILLS = 3;
	public final byte PANEL_LIFE_SKILLS = 4;
	public final byte PANEL_REPUTATION = 5;
	public final byte PANEL_COMBAT_SKILLS = 6;
	public final byte PANEL_TASKS = 7;
	public final byte PANEL_SYSTEM = 8;
	public final byte PANEL_SHOP = 9;

	ItemMenu[] propBar = null;
	public final byte BAG_TAB_ITEMS = 1;
	public final byte BAG_TAB_EQUIPMENT = 0;
	public final byte BAG_TAB_MATERIALS = 2;

	ItemMenu[] attributeBars = null;
	public final byte FORCE = 0;
	public final byte PHYSICAL = 1;
	public final byte STAMINA = 2;
	public final byte VIGOUR = 3;

	ItemMenu equipCursor;
	ItemMenu[] equipButtons2 = new ItemMenu[6];
	public final byte PAGE_EQUIP_HELMET = 0;//头盔
	public final byte PAGE_EQUIP_ARMOUR = 1;//盔甲
	public final byte PAGE_EQUIP_STAGET = 2;//腰带
	public final byte PAGE_EQUIP_LEFT_WEAPON = 3;//武器左
	public final byte PAGE_EQUIP_RIGHT_WEAPON = 4;//右
	public final byte PAGE_EQUIP_NECKLACE = 5;//项链

	ItemMenu[] equipButtons = new ItemMenu[3];
	public final byte PAGE_OPERATION_EQUIP = 0;//装备
	public final byte PAGE_OPERATION_QUICK_USE = 1;//快捷
	public final byte PAGE_OPERATION_CANCEL = 2;//取消

	public ItemMenu taskPanel;
	public short[] slotValues = new short[6];
	public short menuScrollLimit;
	public static boolean closing = false;
	public static byte activePartyIdx;
	public static boolean isQuit = true;
	public static boolean saving = false;
	public static boolean menuOpen, dataReady, unlockFlag;
	public static short offsetX2;
	public static short offsetY;
	public static short contentWidth;
	public static short dialogHeight;
	public short scrollOffset;
	public static byte page;
	private short[][] itemGrid;
	private short[][] equipGrid;
	private short[] rowOffsets;
	private short[] columnOffsets;
	public short selectedSlot;
	public short[] slotIds;
	private short scrollRow;
	private byte columnCount = 6;
	private byte rowCount = 3;
	private static Item selectedProp;
	private static Item addonItem;
	public static String[] itemNames =
		{"装备","使用","卸载","取消","详情","丢弃","读取","新游戏","交换","更换","快捷键","升级","购买","卖出",
		 "切割","镶嵌","合成","自动恢复开","自动恢复关","炼魂"};
	public static short skillPoints;
	public static boolean busy;
	public static boolean inSkillMenu;
	public static byte actionIndex;
	private static int[] actionCommandsList;
	private static short[] skillCostBuffer = new short[4];
	private boolean vipMode;
	public static Unit[] lifeSkills = new Unit[12];
	public static int[][] lifeSkillPositions = new int[12][2];
	public static Unit[] combatSkills;
	public static int[][] combatSkillPositions;
	private Monster player;
	private static GameCanvas canvas;
	private Item[] propSlots;
	private Vector pendingMessages = new Vector();
	private boolean dialogPending;
	private byte messageStep;
	private byte messageTimer;
	ScriptContext script;
	public static boolean confirmOpen;
	private byte confirmChoice;
	private int tick;
	public boolean shown;
	private boolean loaded;
	public static boolean needsRefresh;
	public static short[][] buttonPositions;
	public static short halfScreenWidth = (short) (screenWidth / 2);
	public static short contentWidth2 = (short) (halfScreenWidth - SpriteLoader.getWidth(206));
	public static byte contentY;
	byte craftCount = 1;
	private static boolean reDraw = true;
	public byte tabIndex;
	public static boolean autoRecover = true;
	public static boolean repaintNeeded = true;
	private boolean detailShown;
	Unit selectedSkill;
	short selectedSkillIndex;
	byte skillTab;
	private ItemMenu buyPropButton = null;
	private ItemMenu drugExchangeButton = null;
	private byte exchangeMode = 0;
	private ItemMenu upgradeButton;
	private ItemMenu confirmButton;
	private ItemMenu[] upgradeOptions = new ItemMenu[3];
	private String upgradeInfo = "";
	public static Vector messageQueue = new Vector();
	public static Vector dialogQueue = new Vector();
	public static Vector eventQueue = new Vector();
	public static byte[] colorA = { 90, 91, 92, 93, 94, 95, 96, 97 };
	public static byte[] colorB = { 90, 91, 92, 93, 94, 95, 96, 97, 98 };
	public static byte[] featuredIds = { 1, 103, 15, 125, 26, 40, 41, 69 };
	final byte MODE_LIST = 0;
	final byte MODE_DETAIL = 1;
	byte listMode = 1;
	boolean swapping = false;
	boolean moving = false;
	ItemMenu gemButtons;
	ItemMenu nameButtons;
	boolean gemMode;
	public byte gemCursor;
	public byte gemColumns = 3;
	public byte gemRow;
	private int gemTimer;
	public byte nameCursor;
	public byte nameColumns = 3;
	public byte nameRow = 0;
	private int animX = 0;
	private int animY = 0;
	private int animFrame = 0;
	Sprite2 iconSprite;
	Sprite2 panelSprite;
	short[][] cursorPositions = new short[][] { { 122, 6 }, { 25, 21 }, { 122, 37 } };
	private byte menuCursor = (byte) 0;
	private ItemMenu leftCursor;
	private ItemMenu setting;	// 普通装备
	private ItemMenu[] cursorButtons = new ItemMenu[3];
	private static String lastMessage = "";
	public static String inputText = "";
	public static String[][] dialogData;
	public static boolean[][] dialogFlags;
	public static Hashtable cache = new Hashtable();
	public static short[][] mapPoints;
	short mapX;
	short mapY;
	public static short mapWidth = 626;
	public static short mapHeight = 808;
	String title = "";
	public static String mapName = "地图名字";
	public static String areaName = "";
	public static String areaInfo = "";
	public static Sprite2 mapSprite = null;
	public static Sprite2 mapIconSprite = null;
	public static int mapIndex = 0;
	public static byte mapState = 0;
	public static byte[] visitedMaps;
	public static byte statValue = -1;
	public static byte fileState = 0;
	public static ScriptContext pendingScript;
	Vector scriptQueue = new Vector();
	public static ScriptContext activeScript;
	public static boolean scriptRunning;
	LevelData composite;
	private String compositeInfo;
	public Vector compositeList = new Vector();
	private static byte dialogStep;
	public byte notePage = 1;
	private String noteTitle;
	private String noteText;
	Item noteItem;
	public boolean noteOpen;
	public static boolean skillMode;
	public boolean isTag;
	public String[] noteExtras;
	public String[] buttonLabels;
	public byte[] buttonIds;
	public byte selectedButton = -1;
	public static Thread worker;
	boolean running;
	Vector tasks;
	public static boolean taskUpdated;
	byte[] taskCursor = new byte[2];
	Item taskItem;
	int pressedRow = -1;
	int pressedColumn = -1;
	byte visibleRows = 6;
	public static byte windowStyle = 0;
	public static int textColor = 11316396;
	public static int borderColor = 6579300;
	public static int shadowColor = 4605765;
	public static String tipTitle;
	public static String tipText;
	public static int tipTimer;

	// Builds the life skill table and links each skill to the skills listed in its column 14.
	public static void initLifeSkills() {
		int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		for (int i = 0; i < lifeSkills.length; i++) {
			if (ids[i] != 0) {
				lifeSkills[i] = new Unit(1);
				String[] row = SkillEffect.loadPSkill(ids[i]);
				lifeSkills[i].rank = (byte) ids[i];
				lifeSkills[i].name = row[1];
				lifeSkills[i].maxLevel = (byte) Integer.parseInt(row[3]);
				String[] position = DrawUtil.splitString(row[4], ',');
				// A value with no comma gives no damage or cost growth.
				if (position.length == 1) {
					lifeSkills[i].damageGrowth = 0;
					lifeSkills[i].costGrowth = 0;
				} else {
					lifeSkills[i].damageGrowth = (byte) Integer.parseInt(position[0]);
					lifeSkills[i].costGrowth = (byte) Integer.parseInt(position[1]);
				}
				lifeSkills[i].cost = (short) Integer.parseInt(row[5]);
				lifeSkills[i].harm = (short) Integer.parseInt(row[6]);
				lifeSkills[i].tier = (byte) Integer.parseInt(row[12]);
				lifeSkills[i].title = row[7];
				lifeSkills[i].slot = (byte) i;
				lifeSkills[i].level = 1;
				// "0" means no links. linkedIds then stays unset, and the second pass below skips
				// the skill because it is null.
				if (!row[14].equals("0")) {
					String[] parts = DrawUtil.splitString(row[14], ',');
					byte[] linkedIds = new byte[parts.length];
					int[] values = DrawUtil.parseInts(parts);
					for (int j = 0; j < values.length; j++) {
						linkedIds[j] = (byte) values[j];
					}
					lifeSkills[i].setCounts(linkedIds);
				}
			}
		}
		// Links are resolved only after every life skill exists, so forward references in column
		// 14 can be found.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0 && !SkillEffect.loadPSkill(ids[i])[14].equals("0")) {
				byte[] linkedIds = findSkill(lifeSkills, ids[i]).counts;
				// findSkill returns null for an id not in the table, which would fail here before
				// the null check.
				if (linkedIds != null) {
					Unit[] linked = new Unit[linkedIds.length];
					int found = 0;
					for (int k = 0; k < ids.length; k++) {
						if (ids[i] != 0) {
							for (int m = 0; m < linkedIds.length; m++) {
								if (linkedIds[m] == 0) {
									found++;
								} else if (linked[m] == null && ids[k] == linkedIds[m]) {
									linked[m] = lifeSkills[k];
									found++;
									break;
								}
							}
						}
						if (found == linkedIds.length) {
							break;
						}
					}
					lifeSkills[i].setDependents(linked);
				}
			}
		}
	}

	public static Unit findSkill(Unit[] skills, int id) {
		if (skills == null) {
			return null;
		}
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] != null && skills[i].rank == id) {
				return skills[i];
			}
		}
		return null;
	}

	// Builds the combat skill grid (5 x 5, empty cells are 0) and resolves prerequisites and links.
	public static void initCombatSkills() {
		// The index in this table is the grid cell: row i / 5, column i % 5.
		int[] ids = { 3, 6, 7, 1, 15, 13, 14, 5, 2, 9, 8, 0, 17, 4, 10, 0, 0, 0, 0, 11, 0, 0, 0, 0, 12 };
		// Skills are built only on the first call. Later calls reuse them and just rebuild their
		// prerequisite and link arrays.
		if (combatSkills == null) {
			combatSkills = new Unit[25];
			for (int i = 0; i < combatSkills.length; i++) {
				if (ids[i] != 0) {
					combatSkills[i] = new Unit(2);
					combatSkills[i].rank = (byte) ids[i];
					String[] row = SkillEffect.loadPSkill(ids[i]);
					combatSkills[i].tier = (byte) Integer.parseInt(row[9]);
					combatSkills[i].title = row[8];
					combatSkills[i].name = row[1];
					combatSkills[i].slot = (byte) i;
					combatSkills[i].baseHarm = (byte) Integer.parseInt(row[3]);
					combatSkills[i].harmGrowth = (byte) Integer.parseInt(row[4]);
					combatSkills[i].maxLevel = (byte) Integer.parseInt(row[5]);
					combatSkills[i].slot = (byte) Integer.parseInt(row[12]);
					combatSkills[i].baseSoul = (short) Integer.parseInt(row[13]);
					combatSkills[i].soulGrowth = (short) Integer.parseInt(row[14]);
					if (!row[10].equals("0")) {
						// entries look like "id|level,id|level"
						String[] parts = DrawUtil.splitString(row[10], ',');
						byte[] prerequisiteIds = new byte[parts.length];
						byte[] prerequisiteLevels = new byte[parts.length];
						for (int j = 0; j < prerequisiteIds.length; j++) {
							// Each pair gives the prerequisite skill id and the level it must
							// reach. Both are cast to byte, so values above 127 wrap.
							int[] pair = DrawUtil.parseInts(DrawUtil.splitString(parts[j], '|'));
							prerequisiteIds[j] = (byte) pair[0];
							prerequisiteLevels[j] = (byte) pair[1];
						}
						combatSkills[i].setLevelCosts(prerequisiteIds);
						combatSkills[i].setWeights(prerequisiteLevels);
					}
					if (!row[11].equals("0")) {
						String[] parts = DrawUtil.splitString(row[11], ',');
						byte[] linkedIds = new byte[parts.length];
						int[] values = DrawUtil.parseInts(parts);
						for (int j = 0; j < values.length; j++) {
							linkedIds[j] = (byte) values[j];
						}
						combatSkills[i].setCounts(linkedIds);
					}
				}
			}
		}
		// Links are resolved in a second pass because a skill can name a skill that sits later in
		// the grid and does not exist yet during the first pass.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0) {
				String[] row = SkillEffect.loadPSkill(ids[i]);
				if (!row[10].equals("0")) {
					byte[] prerequisiteIds = findSkill(combatSkills, ids[i]).levelCosts;
					Unit[] prerequisites = new Unit[prerequisiteIds.length];
					int found = 0;
					// Each linked or prerequisite slot m keeps the order of the id list. An id of
					// 0 counts as resolved and leaves its slot null, and an id not found in the
					// grid also leaves null.
					for (int k = 0; k < ids.length; k++) {
						if (ids[i] != 0) {
							for (int m = 0; m < prerequisiteIds.length; m++) {
								if (prerequisiteIds[m] == 0) {
									found++;
								} else if (prerequisites[m] == null && ids[k] == prerequisiteIds[m]) {
									prerequisites[m] = combatSkills[k];
									found++;
									// One grid cell fills at most one slot per pass. The scan
									// stops as soon as found reaches the list length.
									break;
								}
							}
						}
						if (found == prerequisiteIds.length) {
							break;
						}
					}
					combatSkills[i].setRequirements(prerequisites);
				}
				if (!row[11].equals("0")) {
					byte[] linkedIds = findSkill(combatSkills, ids[i]).counts;
					Unit[] linked = new Unit[linkedIds.length];
					int found = 0;
					for (int k = 0; k < ids.length; k++) {
						if (ids[i] != 0) {
							for (int m = 0; m < linkedIds.length; m++) {
								if (linkedIds[m] == 0) {
									found++;
								} else if (linked[m] == null && ids[k] == linkedIds[m]) {
									linked[m] = combatSkills[k];
									found++;
									break;
								}
							}
						}
						if (found == linkedIds.length) {
							break;
						}
					}
					combatSkills[i].setDependents(linked);
				}
				// Only skills without prerequisites are made available here. Others keep whatever
				// available flag they already had.
				if (combatSkills[i].requirements == null) {
					combatSkills[i].unlocked = true;
				}
			}
		}
	}

	public GameData(int width, int height, GameCanvas gameCanvas) {
		super(width, height);
		canvas = gameCanvas;
	}

	public void setLayout(int width, int height) {
		contentWidth = (short) width;
		dialogHeight = (short) height;
		offsetX2 = (short) ((screenWidth - width) / 2);
		contentY = 0;
		// The dialog is centred vertically and then raised 10 px. A 320 px screen with a 200 px
		// dialog gives 50.
		offsetY = (short) ((screenHeight - height) / 2 - 10);
		contentWidth2 = (short) (screenWidth - contentWidth);
		offsetX2 = contentWidth2;
		// The two buttons sit 173 px below offsetY at 16 px and 138 px from offsetX2, so this must
		// run after both are set.
		buttonPositions = (new short[][] {
				{ (short) (offsetX2 + 16), (short) (GameData.offsetY + 173) },
				{ (short) (offsetX2 + 138), (short) (GameData.offsetY + 173) } });

	}

	public void enterScreen() {
		// GameWorld.player must be set before entry, since its attackLevel is read at the end.
		this.player = GameWorld.player;

		scrollOffset = (short) 0;

		initLayout();
		confirmOpen = false;
		fileState = 0;
		closing = false;
		repaintNeeded = true;

		// Sprites load once and are kept for later entries.
		if (menuSprite == null) {
			menuSprite = SpriteLoader.loadSprite("/ui/menu.sprite", "/ui/menu.png");
			menuPaletteSprite = SpriteLoader.loadSprite("/ui/menu.sprite", "/ui/menu_p0.plte");
		}
		if (arrowSprite == null) {
			arrowSprite = SpriteLoader.loadSprite("/arrow1.sprite", "/arrow1.png");
		}

		if (backButton == null) {
			backButton = new ItemMenu(this, (byte) 0, 10,
					contentWidth2 + 30, contentY + 28, 13, 14, 3, 0);

			backButton.setColors(11316396, 3947833);
			// One menu entry per frame of mainArrowImageSeq, eight in all.
			int length = mainArrowImageSeq.length;
			for (int i = 0; i < length; i++)
				backButton.addItem("menu");
			// The weapon table loads only when the back button is first built.
			if (Item.weaponDb == null)
				Item.weaponDb = DrawUtil.loadTable("/gamedb/weapon.db");
		}

		backButton.selectedIndex = 0;
		// Panel menus are built once and then reused. Each starts unfocused and inactive until its
		// tab is chosen.
		if (buttons[0] == null) {
			buttons[0] = new ItemMenu(this, (byte) 9, 2,
					contentWidth2 + 10 + 44, contentY + 116 + 4, 34, 13, 41, 5);
			buttons[0].setAllColors(4408131, 7697781, 2237213, 3750201);
			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					buttons[0].addItem("force");
				} else if (i == 1) {
					buttons[0].addItem("physical");
				} else if (i == 2) {
					buttons[0].addItem("stamina");
				} else if (i == 3) {
					buttons[0].addItem("vigour");
				}
			}
			buttons[0].setFocused(false);
			buttons[0].setActive(false);
		}
		if (buttons[4] == null) {
			buttons[4] = new ItemMenu(this, (byte) 7, 1,
					contentWidth2 + 10, contentY + 50, 164, 18, 0, 31);
			buttons[4].setAllColors(6579300, 4671303, 4605510, 3552822);
			for (int i = 0; i < 2; i++) {
				// Labels run downward: "9" and then "8".
				buttons[4].addItem("" + (9 - i));
				buttons[4].showExtraIcon = true;
			}
			buttons[4].setFocused(false);
			buttons[4].setActive(false);
			buttons[4].setDescription("生活技能", 0, 112);
		}
		if (buttons[6] == null) {
			buttons[6] = new ItemMenu(this, (byte) 1, 1,
					contentWidth2 + 10, contentY + 50, 164, 18, 0, 5);
			buttons[6].setAllColors(6579300, 4671303, 4605510, 3552822);
			for (int i = 0; i < 3; i++) {
				buttons[6].addItem("" + (15 + i));
				buttons[6].showExtraIcon = true;
			}
			buttons[6].setFocused(false);
			buttons[6].setActive(false);
		}
		if (buttons[5] == null) {
			buttons[5] = new ItemMenu(this, (byte) 5, 1,
					contentWidth2 + 10, contentY + 50, 164, 43, 0, 8);
			buttons[5].setAllColors(6579300, 4671303, 4605510, 3552822);
			for (int i = 0; i < 3; i++)
				buttons[5].addItem("声望 " + i);
			buttons[5].setActive(false);
			buttons[5].setFocused(false);
		}

		// Positions are rebuilt on every entry. Columns are 40 px apart and rows 36 px, so cell 7
		// sits at (80, 36).
		combatSkillPositions = new int[25][2];
		for (int i = 0; i < combatSkillPositions.length; i++) {
			combatSkillPositions[i][0] = (i % 5) * 40;
			combatSkillPositions[i][1] = (i / 5) * 36;
		}
		GameCanvas.subtitleBackdrop = GameCanvas.createSolidImage(GameCanvas.screenWidth,
				GameCanvas.screenHeight, 0, 130);
		page = (byte) 0;
		mode = 0;

		// The scroll limit follows the player's unspent points at entry time.
		menuScrollLimit = player.attackLevel;
	}

	public void loadSprites() {
		mainArrowImage = SpriteLoader.loadSprite("/main_arrow.sprite", "/main_arrow");
		stageIcons = new Sprite2(mainArrowImage);
		word1Sprite = SpriteLoader.loadSprite("/word1.sprite", "/word1");
		word2Sprite = SpriteLoader.loadSprite("/word2.sprite", "/word2");
		word3Sprite = SpriteLoader.loadSprite("/word3.sprite", "/word3");
		labelSprite = SpriteLoader.loadSprite("/label.sprite", "/label");
	}

	public void init() {
		// Updates run only while the screen is not closing, its state is 1, and the player has
		// control.
		if (closing || state != 1) {
			return;
		}
		if (!GameWorld.playerControl) {
			return;
		}
		update2();

		// A repaint is forced only on page 90 while a dialog or canvas message is pending.
		if (page != 99 && page == 90 && (dialogPending || GameCanvas.logVisible)) {
			repaintNeeded = true;
		}
	}

	public void handleActions() {

		if (busy) {
			// While the action list is open, input goes to it and not to the item list.
			cycleTab();

			if (KeyState.consumeKey(131136)) {
				switch (actionCommandsList[actionIndex]) {
				case 4:// 详情
					showMessage(selectedProp.describe());
					break;
				case 16:// 合成
					int count = 0;
					byte mixerCount = 0;
					byte modPropCount[] = new byte[6];
					for (int i = 0; i < Item.sideSlots.length; i++) {
						byte modPropMaxCount = (byte) (Item.sideSlots[i].count - 1);
						for (int j = 0; j < selectedProp.quantities.length; j++) {
							// A slot qualifies only if it keeps at least one unit after paying.
							// For example, 2 per craft with craftCount 3 needs a count of 7 or
							// more.
							if (Item.sideSlots[i].accel == selectedProp.quantities[j]
									&& modPropMaxCount >= selectedProp.secondaryQuantities[j] * craftCount) {
								modPropCount[mixerCount] = (byte) i;
								mixerCount++;
							}
						}
					}
					// Crafting goes ahead only when the number of qualifying slot/material matches
					// equals the number of required materials.
					if (selectedProp.quantities.length == mixerCount) {
						for (int j = 0; j < selectedProp.quantities.length; j++) {
							// Materials are paid before the item is added, so a full inventory
							// must put back exactly the same amounts below.
							Item.sideSlots[modPropCount[j]].count -= selectedProp.secondaryQuantities[j] * craftCount;
						}
						boolean canadd = Item.pickUpWeapon(selectedProp);
						if (canadd) {
							addTimedMessage("获得:" + selectedProp.name, 10);
						} else {
							addTimedMessage("物品栏已满", 10);
							for (int j = 0; j < selectedProp.quantities.length; j++) {
								// Refund mirrors the deduction above, leaving side slot counts as
								// they were before the attempt.
								Item.sideSlots[modPropCount[j]].count += selectedProp.secondaryQuantities[j] * craftCount;
							}
						}

					} else {
						addTimedMessage("材料不足,无法合成", 10);
					}
					break;
				default:
					break;
				}
				// Any confirmed action closes the action list, and the craft multiplier starts
				// again at 1 for the next one.
				setData((int[]) null, 0);
				craftCount = 1;
			} else if (!KeyState.consumeKey(65536)
					&& !KeyState.consumeKey(32768)
					&& KeyState.consumeKey(524288)) {
				setData((int[]) null, 0);
			}
		} else {

			if (buyPropButton != null) {
				buyPropButton.handleKey();
				// propSlots must have an entry for every index the buy button can select.
				selectedProp = propSlots[buyPropButton.selectedIndex];
			}
			if (KeyState.consumeKey(131136)) {
				if (selectedProp != null) {
					// Action codes index itemNames: 16 craft, 4 details, 3 cancel.
					setData(new int[] { 16, 4, 3 }, selectedProp.state);
				}
			} else if (KeyState.consumeKey(524288)) {
				open(65);
				buyPropButton = null;
				drugExchangeButton = null;
				// Shop buttons are dropped on leaving, so the next visit builds them again.
				buttons[9] = null;
			}
		}

	}

	public void switchButtons(ItemMenu and1, ItemMenu and2) {
		// The first menu loses focus but stays active. Only the second is switched on.
		and1.setFocused(false);
		and2.setFocused(true);
		and2.setActive(true);
	}

	// Returns ia plus ib times the sum of every level from n up to ic.
	public static int calcuB(int ia, int ib, int ic, int n) {
		int x = ia + ib * n;
		if (n < ic) {
			x = calcuB(x, ib, ic, ++n);
		}
		return x;
	}

	public void applySkillEffect(Unit skill) {
		String propConfig[] = SkillEffect.loadPSkill(skill.rank);
		int propType = Integer.parseInt(propConfig[2]);
		// The bonus is column 6 plus column 7 times 1+2+...+currentLV. Level 4 with 10 and 3 gives
		// 10 + 3*10 = 40.
		int propirty = calcuB(Integer.parseInt(propConfig[6]),
				Integer.parseInt(propConfig[7]), skill.level, 0);
		// Types not listed here, such as 8, change nothing.
		if (propType == 1) {
			// Each call adds the full bonus again, so applying the same skill twice doubles its
			// effect.
			player.vitality += propirty;
		} else if (propType == 2) {
			player.attack += propirty;
		} else if (propType == 3) {
			player.maxHp2 += propirty;
		} else if (propType == 4) {
			player.strengthLevel += propirty;
		} else if (propType == 5) {
			player.defense += propirty;
		} else if (propType == 6) {
			player.maxEnergy += propirty;
		} else if (propType == 7) {
			player.attackSpeed += propirty;
		} else if (propType == 9) {
			GameWorld.gold += propirty;
		} else if (propType == 10) {
			GameWorld.exp += propirty;
		} else if (propType == 11) {
			GameWorld.level += propirty;
		} else if (propType == 12) {
			// Type 12 raises the shared bonus and the exp, gold and honour bonuses together.
			GameWorld.hp += propirty;
			GameWorld.gold += propirty;
			GameWorld.exp += propirty;
			GameWorld.level += propirty;
		} else if (propType == 13) {
			GameWorld.criticalBaseChance += propirty;
			GameWorld.criticalEnabled = true;
			// Types 13 and 14 also record the current skill level besides adding the bonus.
			GameWorld.criticalBonus = skill.level;
		} else if (propType == 14) {
			GameWorld.maxHp += propirty;
			GameWorld.cleanup = true;
			GameWorld.splashBonus = skill.level;
		} else if (propType == 15) {
			GameWorld.maxMp += propirty;
		} else if (propType == 16) {
			GameWorld.attack += propirty;
		} else if (propType == 17) {
			GameWorld.defense += propirty;
		}
	}

	/**
	 * Per-frame input handler. The checks run in a fixed priority: pending save, message queue,
	 * pending transition, page 90, log, then the open menu by state and mode. Each earlier
	 * branch returns, so later handlers see no keys on that frame.
	 */
	public void update2() {
		// Finish a save that was confirmed on the previous frame
		if (loaded) {
			GameCanvas gameRef = canvas;
			// The save runs one frame after the flag is set at the confirm, so the in-progress
			// message queued alongside the flag exists before saveGame runs. The slot is the
			// save-list cursor.
			boolean saved = GameCanvas.mapScene.saveGame(equipButtons2[1].selectedIndex);
			loaded = false;
			// This drops the in-progress message so only the result message remains.
			clearMessages();
			addMessage(saved ? "存档成功" : "存档失败");
			return;
		}
		// Queued messages advance on a key press or when their countdown runs out
		if (dialogPending) {
			// Nothing advances while messageStep is nonzero.
			if (messageStep == 0) {
				// messageTimer counts down once per frame. A value of 3 removes the message on the
				// third frame, unless a key removes it sooner. A value already at 0 removes it on
				// the first frame.
				if (messageTimer > 0) {
					messageTimer--;
				}
				if (KeyState.consumeKey(393280) || messageTimer == 0) {
					// This relies on dialogPending being true only while the queue holds at least one
					// entry.
					pendingMessages.removeElementAt(0);
					if (pendingMessages.size() == 0) {
						dialogPending = false;
						// The callback resumes only when the last queued message is gone. It is
						// cleared so it resumes once.
						if (script != null) {
							script.setWaiting(true);
							script = null;
						}
					}
				}
			}
			// While messages are shown, every other input is ignored.
			return;
		}
		// Input is held until the pending transition has a result other than -1.
		if (skillMode && selectedButton == -1) {
			return;
		}
		if (page == 90) {
			handleSelect();
			return;
		}
		if (GameCanvas.logVisible) {
			GameCanvas.updateLog();
			return;
		}
		// Only state 1 takes input here.
		switch (state) {
		case 1: {
			if (page == 15) {
				pollDirectionKeys();
				return;
			}
			if (page == 100) {
				if (equipCursor != null) {
					equipCursor.handleKey();
				}
				if (KeyState.consumeKey(4) || KeyState.consumeKey(524288)) {
					open(100);
				}
				return;
			}
			if (GameCanvas.dialogVisible) {
				if (page == 1) {
					if (KeyState.consumeKey(262144)) {
						// Integer division: level 23 gives 4 souls, and levels below 5 give 0. The
						// dialog built at action 19 uses the same formula, so it matches the gain.
						int soulGain = selectedProp.limitNum / 5;
						addTimedMessage("获得" + soulGain + "魂", 30);
						GameWorld.player.dropGold += soulGain;
						Item.useWeapon(this.scrollRow);
						GameCanvas.closeDialog(false);
						selectedProp = null;
					} else if (KeyState.consumeKey(524288)) {
						GameCanvas.closeDialog(false);
						selectedProp = null;
					}
				} else if (page == 0) {
					if (GameCanvas.dialogVisible) {
						if (KeyState.consumeKey(262144)) {
							buttons[0].inAdjustMode = false;
							// slotValues[0..3] hold the points assigned during editing, and
							// menuScrollLimit is the working copy of attackLevel. Both are applied
							// only on confirm.
							player.upgradeVitality(slotValues[0]);
							player.upgradeStrength(slotValues[1]);
							player.upgradeAgility(slotValues[2]);
							player.upgradeEnergy(slotValues[3]);
							player.attackLevel = menuScrollLimit;
							// The buffer is reset to six zeros and the working copy
							// resynchronised, on confirm and cancel alike.
							slotValues = new short[6];
							menuScrollLimit = player.attackLevel;
							GameCanvas.closeDialog(false);
						} else if (KeyState.consumeKey(524288)) {
							slotValues = new short[6];
							menuScrollLimit = player.attackLevel;
							GameCanvas.closeDialog(false);
						}
					}
				} else if (page == 7) {
					if (KeyState.consumeKey(262144)) {
						if (isQuit) {
							if (GameCanvas.dialogVisible) {
								addMessage("存档中...");
								loaded = true;
								GameCanvas.closeDialog(false);
							}
						} else {
							// The dialog stays open when saving is not allowed.
							addTimedMessage("暂时无法存档", 20);
						}
					} else if (KeyState.consumeKey(524288) && GameCanvas.dialogVisible) {
						GameCanvas.closeDialog(false);
					}
				} else if (page == 60) {
					if (KeyState.consumeKey(262144)) {
						GameCanvas.showNoteMenu();
						startNote(1, 60);
						GameCanvas.closeDialog(false);
					} else if (KeyState.consumeKey(524288) && GameCanvas.dialogVisible) {
						GameCanvas.closeDialog(false);
					}
				}
				return;
			}
			if (running) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					reset2();
					hideInfo();
				}
				return;
			}
			if (taskUpdated) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					reset2();
					tick = 0;
				}
				return;
			}
			// Confirm socketing a gem into the equipped weapon or armor
			if (inSkillMenu) {
				// Either confirm key applies the gem. The cancel key only closes the prompt.
				if (!KeyState.consumeKey(131136) && !KeyState.consumeKey(262144)) {
					if (KeyState.consumeKey(524288)) {
						GameCanvas.clearSubtitle();
						tick = 0;
						inSkillMenu = false;
					}
				} else {
					// The flag is cleared before the slot checks, so if the target slot has
					// emptied the prompt just closes with no message.
					inSkillMenu = false;
					tick = 0;
					GameCanvas.clearSubtitle();
					// Gems with effectType 1 to 3 go into the weapon, and the others into the
					// recoveryType slot. tiles[0] is the number of free sockets, and one is used
					// per gem.
					if (selectedProp.effectType <= 3) {
						if (Item.equippedItems[Item.weaponType] != null) {
							if (Item.equippedItems[Item.weaponType].tiles[0] > 0) {
								Item.equippedItems[Item.weaponType].tiles[0]--;
								if (selectedProp.effectType == 1) {
									// The bonus is added both to the item and to the player's live
									// stat, so it takes effect without re-equipping.
									Item.equippedItems[Item.weaponType].attackPower += selectedProp.magicDamage;
									((Monster) player).attack += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 2) {
									Item.equippedItems[Item.weaponType].magicDamage += selectedProp.magicDamage;
									player.attackBonus += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 3) {
									Item.equippedItems[Item.weaponType].hpBonus += selectedProp.magicDamage;
									player.attackSpeed += selectedProp.magicDamage;
								}
								addMessage("镶嵌成功");
								// This removes the gem from the bag cell under the cursor.
								Item.useWeapon(leftCursor.selectedIndex * 16 + cursorButtons[leftCursor.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					} else {
						if (Item.equippedItems[Item.recoveryType] != null) {
							if (Item.equippedItems[Item.recoveryType].tiles[0] > 0) {
								Item.equippedItems[Item.recoveryType].tiles[0]--;
								if (selectedProp.effectType == 4) {
									Item.equippedItems[Item.recoveryType].defense2 += selectedProp.magicDamage;
									player.damage += selectedProp.magicDamage;
								} else {
									if (selectedProp.effectType == 5) {
										;
									} else if (selectedProp.effectType == 6) {
										Item.equippedItems[Item.recoveryType].dodgeRate += selectedProp.magicDamage;
										player.armor += selectedProp.magicDamage;
									}
								}
								addMessage("镶嵌成功");
								Item.useWeapon(leftCursor.selectedIndex * 16 + cursorButtons[leftCursor.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					}
				}
				return;
			}
			// Sub-handlers set this to leave the current level. It is checked after their keys are
			// read, and it steps mode back with a reverse animation.
			int exitPending = 0;
			// mode is the menu depth. 0 is the category bar, 1 is inside a category panel, 2 is a
			// cursor within that panel, and 3 is one level deeper. Entering increments it and back
			// decrements it.
			switch (mode) {
			case 0: {
				if (page == 60) {
					if (KeyState.consumeKey(131136)) {
						// exchangeMode records which column has focus: 0 means confirmButton, and 1
						// means the upgradeButton list.
						if (exchangeMode == 0) {
							if (confirmButton != null) {
								confirmButton.setFocused(true);
								confirmButton.setActive(true);
								upgradeOptions[buttons[8].selectedIndex].setFocused(false);
								buttons[8].noHighlight = true;
							}
						} else if (exchangeMode == 1) {
							upgradeButton.noHighlight = true;
							for (int idx = 0; idx < cursorButtons.length; idx++) {
								upgradeOptions[idx].setFocused(false);
							}
							upgradeOptions[buttons[8].selectedIndex].setFocused(true);
							upgradeOptions[buttons[8].selectedIndex].setActive(true);
						}
						mode++;
						break;
					}
					if (KeyState.consumeKey(16384)) {
						buttons[8].setActive(false);
						upgradeButton.setFocused(true);
						upgradeButton.setActive(true);
						confirmButton.setFocused(false);
						confirmButton.setActive(false);
						for (int idx = 0; idx < cursorButtons.length; idx++) {
							upgradeOptions[idx].setFocused(true);
						}
						exchangeMode = 1;
						break;
					}
					if (KeyState.consumeKey(8192)) {
						confirmButton.setFocused(true);
						upgradeButton.setActive(false);
						buttons[8].setFocused(true);
						buttons[8].setActive(true);
						for (int idx = 0; idx < upgradeOptions.length; idx++) {
							upgradeOptions[idx].setFocused(false);
						}
						exchangeMode = 0;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						open(60);
						break;
					}
					if (exchangeMode == 1) {
						upgradeButton.handleKey();
					}
					break;
				}
				if (page == 65) {
					handleActions();
					break;
				}
				if (page == 80) {
					handleDepot();
					break;
				}
				if (backButton != null) {
					if (backButton.handleKey() != -1) {
						// The bar position maps to a category through mainArrowImageSeq. With the
						// default table, position n is category n.
						page = mainArrowImageSeq[backButton.selectedIndex];
					}
					if (KeyState.consumeKey(131136)) {
						System.out.println("PPPPPPPPPPP:" + backButton.selectedIndex);
						// Focus moves from the bar to the category panel before the
						// category-specific setup below.
						switchButtons(backButton, buttons[backButton.selectedIndex]);
						if (page != 0) {
							if (page == 1) {
								if (page == 1) {
									leftCursor.setFocused(true);
									leftCursor.setActive(true);
									cursorButtons[leftCursor.selectedIndex].setFocused(true);
									buttons[1].setActive(false);
									for (int idx = 0; idx < cursorButtons.length; idx++) {
										cursorButtons[idx].setFocused(true);
									}
									menuCursor = 1;
								} else if (page == 3) {
									scrollRow = 0;
									nameCursor = 0;
								}
								GameCanvas.clearSubtitle();
							} else if (page == 3) {
								// Every entry to page 3 starts the grid at the top-left cell
								// with no scroll.
								scrollRow = 0;
								nameCursor = 0;
								nameRow = 0;
								gemCursor = 0;
								gemRow = 0;
								gemTimer = 0;
								animX = 0;
							} else if (page == 5) {
								if (buttons[backButton.selectedIndex] == null) {
									;
								} else {
									buttons[backButton.selectedIndex].setActive(false);
								}
							}
						}
						tick = 0;
						mode++;
					} else if (KeyState.consumeKey(524288)) {
						open(0);
					}
				}
			}
				break;
			case 1: {
				switch (page) {
				case 60:
					handleKeys();
					break;
				default:
					break;
				}
				// A position with no panel gets only the page-60 handling above.
				if (buttons[backButton.selectedIndex] != null) {
					if (page == 1) {
						if (KeyState.consumeKey(16384)) {
							leftCursor.setActive(true);
							buttons[1].setActive(false);
							setting.setFocused(false);
							for (int idx = 0; idx < cursorButtons.length; idx++) {
								cursorButtons[idx].setFocused(true);
							}
							menuCursor = 1;
						}
						// Moving to the right column is ignored while selectedRow is 1, so
						// replacement picking stays on the bag.
						if (KeyState.consumeKey(8192) && selectedRow != 1) {
							leftCursor.setActive(false);
							buttons[1].setActive(true);
							setting.setFocused(true);
							for (int idx = 0; idx < cursorButtons.length; idx++) {
								cursorButtons[idx].setFocused(false);
							}
							menuCursor = 0;
						}
						// selectedRow 1 is the replace-equipment mode entered by action 9. Backing
						// out returns to the equipment column at depth 2.
						if (selectedRow == 1 && KeyState.consumeKey(524288)) {
							selectedRow = 0;
							setting.setActive(true);
							setting.setFocused(true);
							buttons[1].noHighlight = true;
							buttons[1].setFocused(true);
							buttons[1].setActive(true);
							leftCursor.setActive(false);
							for (int idx = 0; idx < cursorButtons.length; idx++) {
								cursorButtons[idx].setFocused(false);
							}
							mode++;
							menuCursor = 0;
						}
						if (menuCursor == 1) {
							leftCursor.handleKey();
						}
					} else if (page == 2) {
						// busy means an action menu is open. actionCommandsList[actionIndex] is the
						// highlighted action.
						if (busy) {
							cycleTab();
							if (KeyState.consumeKey(131136)) {
								switch (actionCommandsList[actionIndex]) {
								case 4:
									showMessage(lifeSkills[buttons[2].selectedIndex].describeUpgrade());
									break;
								case 10:
									openScreen(1, this.scrollRow);
									mode++;
									break;
								case 11: {
									Unit ae1 = lifeSkills[buttons[2].selectedIndex];
									// The cost is read before levelUp, and souls are deducted only
									// when levelUp succeeds.
									int soulCost = ae1.soulNeeded(1);
									if (GameWorld.player.dropGold >= soulCost) {
										if (!ae1.levelUp(1)) {
											addMessage("已达等级上限");
											return;
										}
										GameWorld.player.dropGold -= soulCost;
										addTimedMessage("技能等级提升", 10);
									} else {
										addTimedMessage("灵魂不足", 10);
									}
									break;
								}
								default:
									break;
								}
								setData(null, 0);
							} else if (KeyState.consumeKey(524288)) {
								setData(null, 0);
							}
						} else {
							buttons[backButton.selectedIndex].handleKey();
							selectedSkill = lifeSkills[buttons[backButton.selectedIndex].selectedIndex];
						}
					} else if (page == 3) {
						if (busy) {
							cycleTab();
							if (KeyState.consumeKey(131136)) {
								switch (actionCommandsList[actionIndex]) {
								case 4:
									showMessage(combatSkills[this.scrollRow].describe());
									break;
								case 11: {
									Unit ae1 = combatSkills[this.scrollRow];
									int soulCost = ae1.soulNeeded(2);
									int currentCost = ae1.currentCost();
									// The checks run in a fixed order: unlocked, player level
									// against currentCost, max level, then souls. Only the first
									// failure is reported.
									if (!ae1.unlocked) {
										if (ae1.requirements != null) {
											addMessage("请先学习" + ae1.requirements[0].name);
										} else {
											addMessage("您的等级不够，无法学习此技能");
										}
									} else if (GameWorld.player.level < currentCost) {
										addMessage("您的等级不够，无法学习此技能");
									} else if (ae1.level >= ae1.maxLevel) {
										addMessage("该技能已经是最高等级");
									} else {
										if (GameWorld.player.dropGold >= soulCost) {
											if (!combatSkills[this.scrollRow].levelUp(1)) {
												addMessage("已达等级上限");
											} else {
												GameWorld.player.dropGold -= soulCost;
												addMessage("技能等级提升");
												// This is applied after the level rises, so the
												// effect uses the new level.
												applySkillEffect(combatSkills[this.scrollRow]);
											}
										} else {
											addMessage("魂魄值不足");
										}
										break;
									}
									break;
								}
								default:
									break;
								}
								setData(null, 0);
							} else if (KeyState.consumeKey(524288)) {
								setData(null, 0);
							}
						} else {
							// Grid of 5 columns: move the cursor, skipping empty cells
							if (KeyState.consumeKey(16896)) {
								int stepping = 1;
								int found = 0;
								short savedSkill = this.scrollRow;
								byte savedRow = nameCursor;
								// The search goes down row by row in the same column. If rows up
								// to 4 are all empty, the cursor is restored.
								while (stepping != 0) {
									nameCursor++;
									if (nameCursor > 4) {
										nameCursor = 4;
									}
									this.scrollRow = (short) (this.scrollRow % 5 + nameCursor * 5);
									if (combatSkills[this.scrollRow] != null) {
										stepping = 0;
										found = 1;
									} else if (nameCursor == 4) {
										stepping = 0;
										this.scrollRow = savedSkill;
										nameCursor = savedRow;
									}
								}
								// Once the cursor row reaches nameRow + nameColumns, the view
								// scrolls one row. nameRow 2 gives animX -72.
								if (nameCursor >= nameColumns && found != 0 && nameCursor >= nameRow + nameColumns && nameCursor < 5) {
									nameRow++;
									animY = animX;
									animX = nameRow * -36;
								}
							} else if (KeyState.consumeKey(8200)) {
								short savedSkill = this.scrollRow;
								byte savedRow = nameCursor;
								int stepping = 1;
								// If every row up to 0 is empty, the cursor is restored.
								while (stepping != 0) {
									nameCursor--;
									if (nameCursor < 0) {
										nameCursor = 0;
									}
									this.scrollRow = (short) (this.scrollRow % 5 + nameCursor * 5);
									if (combatSkills[this.scrollRow] != null) {
										stepping = 0;
									} else if (nameCursor == 0) {
										stepping = 0;
										this.scrollRow = savedSkill;
										nameCursor = savedRow;
									}
								}
								// Scrolling up happens only when the cursor passes above the first
								// visible row.
								if (nameCursor < nameRow) {
									nameRow--;
									animY = animX;
									animX = nameRow * -36;
								}
							} else if (KeyState.consumeKey(65664)) {
								byte savedColumn = gemCursor;
								int steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									gemCursor++;
									if (gemCursor > 4) {
										gemCursor = 4;
									}
									if ((this.scrollRow + 1) % 5 != 0) {
										this.scrollRow++;
									}
									// The index is clamped to the last table entry, and the column
									// is restored.
									if (this.scrollRow > combatSkills.length - 1) {
										this.scrollRow = (short) (combatSkills.length - 1);
										stepping = 0;
										gemCursor = savedColumn;
									} else if (combatSkills[this.scrollRow] != null) {
										stepping = 0;
									}
									// A row wrap is recorded at most once per press. reDraw
									// stays false until the wrap is handled below.
									if ((!reDraw) || ((wrapped = this.scrollRow % 5 == 0 ? 1 : 0) == 0)) {
										continue;
									}
									reDraw = false;
								}
								if (gemCursor >= gemColumns && gemCursor >= gemRow + gemColumns && gemCursor < 5) {
									gemRow += steps;
									animFrame = gemTimer;
									gemTimer = gemRow * -40;
								}
								// The horizontal scroll is capped at 2 columns. gemRow 2 gives
								// gemTimer -80.
								if (gemRow >= 2) {
									gemRow = 2;
								}
								if (wrapped != 0) {
									// This is index % 5. Index 13 gives column 3, which is then
									// capped to 2.
									gemRow = (byte) (((this.scrollRow - this.scrollRow / 5 * 5) % 5));
									if (gemRow >= 2) {
										gemRow = 2;
									}
									gemTimer = gemRow * -40;
									reDraw = true;
									nameCursor++;
									if (nameCursor >= 4) {
										nameCursor = 4;
									}
									if (nameCursor >= nameColumns && nameCursor >= nameRow + nameColumns && nameCursor < 5) {
										nameRow++;
										animX = nameRow * -40;
									}
								}
							} else if (KeyState.consumeKey(32800)) {
								// At column 0 an empty cell restores the starting cell instead of
								// moving.
								short savedSkill = this.scrollRow;
								short steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									if (this.scrollRow % 5 != 0) {
										this.scrollRow--;
									} else if (combatSkills[this.scrollRow] == null) {
										this.scrollRow = savedSkill;
										stepping = 0;
									}
									if (this.scrollRow < 0) {
										this.scrollRow = 0;
										stepping = 0;
									} else if (combatSkills[this.scrollRow] != null) {
										stepping = 0;
									}
									if (reDraw) {
										if ((wrapped = (this.scrollRow + 1) % 5 == 0 ? 1 : 0) != 0) {
											reDraw = false;
										}
										if (this.scrollRow == combatSkills.length - 1) {
											wrapped = 0;
										}
									}
									// The column is recomputed from the index each step. Index 13
									// gives 3.
									gemCursor = (byte) ((this.scrollRow - this.scrollRow / 5 * 5) % 5);
								}
								if (gemCursor < gemRow) {
									gemRow -= steps;
									if (gemRow < 0) {
										gemRow = 0;
									}
									gemTimer = gemRow * -40;
								}
								if (wrapped != 0) {
									reDraw = true;
									nameCursor--;
									if (nameCursor < 0) {
										nameCursor = 0;
									}
									if (nameCursor < nameRow) {
										nameRow--;
										animFrame = gemTimer;
										animX = nameRow * -40;
									}
								}
							} else if (KeyState.consumeKey(131136)) {
								// This opens the action menu for the grid cell.
								setData(new int[] { 11, 4, 3 }, 0);
							}
						}
					} else {
						buttons[backButton.selectedIndex].handleKey();
					}
					if (KeyState.consumeKey(524288)) {
						// While stat points are being edited, back discards the pending points and
						// stays in the panel.
						if (!buttons[backButton.selectedIndex].inAdjustMode) {
							mode--;
							buttons[backButton.selectedIndex].setActive(false);
							switchButtons(buttons[backButton.selectedIndex], backButton);
							if (page == 1) {
								setting.setFocused(false);
								leftCursor.setFocused(false);
								leftCursor.setActive(false);
								for (int idx = 0; idx < cursorButtons.length; idx++) {
									cursorButtons[idx].setFocused(false);
								}
							}
						} else {
							buttons[backButton.selectedIndex].inAdjustMode = false;
							slotValues = new short[6];
							menuScrollLimit = player.attackLevel;
						}
						menuCursor = 0;
					}
					if (KeyState.consumeKey(131136)) {
						switch (page) {
						case 0:
							// The first confirm enters editing. A second confirm asks for
							// confirmation only if some of the first four weights are nonzero, and
							// otherwise just leaves editing.
							if (!buttons[0].inAdjustMode) {
								buttons[0].inAdjustMode = true;
							} else if (!GameCanvas.dialogVisible) {
								if (slotValues[0] + slotValues[1] + slotValues[2] + slotValues[3] > 0) {
									GameCanvas.showDialog("确定这样加点吗？");
								} else {
									buttons[0].inAdjustMode = false;
								}
							}
							break;
						case 1:
							if (menuCursor == 0) {
								setting.setActive(true);
								buttons[1].noHighlight = true;
								mode++;
								tick = 0;
							} else if (menuCursor == 1) {
								// When weaponBag holds exactly one page, tabs after the first open
								// the note menu instead of a page.
								if (leftCursor.selectedIndex > 0 && Item.weaponBag.length == Item.slotsPerPage) {
									GameCanvas.showNoteMenu();
									startNote(2, -1);
								} else {
									cursorButtons[leftCursor.selectedIndex].setActive(true);
									leftCursor.noHighlight = true;
									mode++;
									tick = 0;
								}
							}
							break;
						case 2:
							if (lifeSkills[buttons[2].selectedIndex].unlocked) {
								// Action 10 below acts only when skillPoints is 50, the value
								// passed here.
								setData(new int[] { 11, 10, 4, 3 }, 50);
							} else {
								addMessage("未学习此技能");
							}
							break;
						case 4:
							mode++;
							// Passing true plays the forward transition. Exits call startAnimation
							// with false to reverse it.
							startAnimation(buttons[4], propBar[buttons[4].selectedIndex], true);
							break;
						case 6:
							mode++;
							startAnimation(buttons[6], equipButtons[buttons[6].selectedIndex], true);
							break;
						case 7:
							mode++;
							startAnimation(buttons[7], equipButtons2[buttons[7].selectedIndex], true);
							break;
						default:
							break;
						}
					}
				}
			}
				break;
			case 2: {
				switch (page) {
				case 1:
					if (!busy && !vipMode) {
						if (menuCursor == 0) {
							setting.handleKey();
							// selectedProp is refreshed from the cursor every frame so the hint
							// follows it.
							selectedProp = Item.equippedItems[setting.selectedIndex];
						} else if (menuCursor == 1) {
							cursorButtons[leftCursor.selectedIndex].handleKey();
							// The bag index is the cell plus the tab times the page size. With 16
							// per page, tab 1 cell 3 is 19.
							selectedProp = Item.weaponBag[cursorButtons[leftCursor.selectedIndex].selectedIndex
									+ leftCursor.selectedIndex * Item.slotsPerPage];
							addonItem = selectedProp;
						}
						if (selectedProp != null) {
							GameCanvas.setSubtitle(selectedProp.describe());
						} else if (menuCursor == 0) {
							if (setting.selectedIndex == 0) {
								GameCanvas.setSubtitle("武器栏");
							} else if (setting.selectedIndex == 1) {
								GameCanvas.setSubtitle("盔甲栏");
							} else if (setting.selectedIndex == 2) {
								GameCanvas.setSubtitle("饰品栏");
							} else if (setting.selectedIndex == 3) {
								GameCanvas.setSubtitle("战靴栏");
							}
						}
						if (KeyState.consumeKey(131136)) {
							int slotIndex = 0;
							if (menuCursor == 0) {
								slotIndex = setting.selectedIndex;
								selectedProp = Item.equippedItems[slotIndex];
							} else if (menuCursor == 1) {
								slotIndex = cursorButtons[leftCursor.selectedIndex].selectedIndex
										+ leftCursor.selectedIndex * Item.slotsPerPage;
								selectedProp = Item.weaponBag[slotIndex];
							}
							if (selectedProp != null) {
								GameCanvas.clearSubtitle();
								// The slot index must fit in a byte (up to 127) to survive this
								// cast.
								this.scrollRow = (byte) slotIndex;
								System.out.println(
										"选择了第" + slotIndex + "个道具" + "propType = " + selectedProp.effectType + "   selectProp.type = " + selectedProp.state + " selectProp.name = " + selectedProp.name
												+ " selectProp.position = " + selectedProp.swingCount);
								int[] menuIds = null;
								if (selectedRow == 1) {
									// In replace mode, a bag item is accepted only if its
									// swingCount matches the equipped slot's. The displaced item
									// goes into the same bag cell.
									byte slotPos = Item.equippedItems[setting.selectedIndex].swingCount;
									if (slotPos == selectedProp.swingCount) {
										Item oldItem = Item.equippedItems[setting.selectedIndex];
										if (Item.equipItem(player, selectedProp.swingCount, selectedProp)) {
											Item.weaponBag[this.scrollRow] = oldItem;
											// Sprites are reloaded only when the changed slot has
											// swingCount 0.
											if (Item.equippedItems[setting.selectedIndex].swingCount == 0) {
												iconSprite = new Sprite2(player.sprite);
												panelSprite = new Sprite2(player.bodySprite);
											}
											// slotIds is reset to seven zeros after every
											// equipment change.
											slotIds = new short[7];
										}
									} else if (selectedProp != null) {
										if (slotPos == 0) {
											addMessage("请选择武器");
										} else if (slotPos == 1) {
											addMessage("请选择盔甲");
										} else if (slotPos == 2) {
											addMessage("请选择饰品");
										} else if (slotPos == 3) {
											addMessage("请选择战靴");
										}
									}
								} else if (selectedProp.state == 0) {
									// The action set depends on item category and on whether the
									// cursor is in the equipment column or the bag.
									if (menuCursor == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										if (selectedProp.effectType == 1) {
											menuIds = new int[] { 4, 3 };
										} else {
											menuIds = new int[] { 0, 19, 4, 3 };
										}
									}
								} else if (selectedProp.state == 2) {
									if (Item.paused) {
										menuIds = new int[] { 1, 17, 4, 3 };
									} else {
										menuIds = new int[] { 1, 18, 4, 3 };
									}
								} else if (selectedProp.state == 1) {
									if (menuCursor == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										menuIds = new int[] { 0, 19, 4, 3 };
									}
								} else if (selectedProp.state == 8) {
									menuIds = new int[] { 15, 4, 3 };
								}
								if (menuIds != null) {
									setData(menuIds, selectedProp.state);
									cursorButtons[leftCursor.selectedIndex].noHighlight = true;
								}
							}
							break;
						}
						if (KeyState.consumeKey(524288)) {
							GameCanvas.clearSubtitle();
							if (menuCursor == 0) {
								setting.setActive(false);
								buttons[1].noHighlight = false;
							} else if (menuCursor == 1) {
								if (selectedRow == 1) {
									selectedRow = 0;
									setting.setActive(false);
									buttons[1].noHighlight = false;
								}
								cursorButtons[leftCursor.selectedIndex].setActive(false);
								leftCursor.noHighlight = false;
							}
							mode--;
						}
						break;
					}
					cycleTab();
					if (KeyState.consumeKey(131136)) {
						// After any action the menu closes and the highlight is restored. The
						// break skips the back-key check on this frame.
						switch (actionCommandsList[actionIndex]) {
						case 0:
							if (skillPoints == 0) {
								Item oldItem = Item.equippedItems[Item.weaponType];
								// The old weapon returns to the bag only after equipItem succeeds.
								// On failure the requirements are shown instead.
								if (Item.equipItem(player, Item.weaponType, selectedProp)) {
									Item.useWeapon(this.scrollRow);
									if (oldItem != null) {
										Item.pickUpWeapon(oldItem);
									}
									iconSprite = new Sprite2(player.sprite);
									panelSprite = new Sprite2(player.bodySprite);
									slotIds = new short[7];
								} else {
									showRequirements(selectedProp);
								}
							} else if (skillPoints == 1) {
								Item oldItem = Item.equippedItems[selectedProp.swingCount];
								System.out.println(" _____-----------------------------selectProp.position = " + selectedProp.swingCount);
								if (Item.equipItem(player, selectedProp.swingCount, selectedProp)) {
									Item.useWeapon(this.scrollRow);
									if (oldItem != null) {
										Item.pickUpWeapon(oldItem);
									}
									slotIds = new short[7];
								} else {
									showRequirements(selectedProp);
								}
							}
							break;
						case 1:
							if (skillPoints == 2) {
								// 1 means applied and the item is consumed. -2, -3 and -4 mean HP,
								// MP or both are already full, and the item is kept.
								int result = Item.applyEffect(player, selectedProp);
								if (result == 1) {
									Item.useWeapon(this.scrollRow);
									selectedProp = null;
								} else if (result == -2) {
									addMessage("血值已满");
								} else if (result == -3) {
									addMessage("魔法值已满");
								} else if (result == -4) {
									addMessage("血值和魔法值已满");
								}
							}
							break;
						case 3:
							setData(null, 0);
							vipMode = false;
							cursorButtons[leftCursor.selectedIndex].noHighlight = false;
							break;
						case 4:
							// skillPoints 0 and 1 show the equipment detail view. 2 and 8 show the
							// description text.
							if (skillPoints != 0) {
								if (skillPoints != 1) {
									if (skillPoints == 2) {
										showMessage(selectedProp.describe() + " ");
									} else {
										if (skillPoints == 8) {
											showMessage(selectedProp.describe() + " ");
										}
									}
									break;
								}
							}
							showEquipDetail(selectedProp);
							break;
						case 5:
							useItem(selectedProp);
							Item.useWeapon(this.scrollRow);
							selectedProp = null;
							break;
						case 9:
							// This enters replace mode: the bag column is focused at tab 0, depth
							// returns to 1, and selectedRow becomes 1.
							leftCursor.setActive(true);
							buttons[1].setActive(false);
							setting.setFocused(false);
							for (int idx = 0; idx < cursorButtons.length; idx++) {
								cursorButtons[idx].setFocused(true);
							}
							menuCursor = 1;
							leftCursor.selectedIndex = 0;
							mode--;
							selectedRow++;
							break;
						case 10:
							if (skillPoints == 50) {
								openScreen(2, this.scrollRow - 2);
							}
							break;
						case 15:
							// Gems with effectType 1 to 3 need a weapon equipped, and 4 to 6 need
							// the recoveryType slot. Higher values do nothing.
							if (selectedProp.effectType <= 3) {
								if (Item.equippedItems[Item.weaponType] != null) {
									inSkillMenu = true;
								} else {
									addMessage("尚未装备,无法镶嵌");
								}
							} else {
								if (selectedProp.effectType <= 6) {
									if (Item.equippedItems[Item.recoveryType] != null) {
										inSkillMenu = true;
									} else {
										addMessage("尚未装备,无法镶嵌");
									}
								}
							}
							break;
						case 17:
							Item.paused = false;
							break;
						case 18:
							Item.paused = true;
							break;
						case 19:
							GameCanvas.showDialog("可获得" + selectedProp.limitNum / 5 + "魂");
							break;
						}
						setData(null, 0);
						cursorButtons[leftCursor.selectedIndex].noHighlight = false;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						setData(null, 0);
						vipMode = false;
						cursorButtons[leftCursor.selectedIndex].noHighlight = false;
						GameCanvas.subtitleVisible = true;
					}
					break;
				case 2:
					if (vipMode) {
						cycleTab();
						if (KeyState.consumeKey(131136)) {
							GameCanvas.getInstance();
							GameCanvas.mapScene.bindSkill((short) lifeSkills[buttons[2].selectedIndex].rank,
									(short) actionIndex);
							vipMode = false;
							mode--;
						} else if (KeyState.consumeKey(524288)) {
							vipMode = false;
							mode--;
						}
					}
					break;
				case 4: {
					byte tabIndex = buttons[4].selectedIndex;
					// crafting is set by action 14 or 16 and resolved on the next frame, after the
					// in-progress message was queued.
					if (detailShown) {
						detailShown = false;
						// successRate is compared with a roll from 1 to 100. A rate of 70 succeeds
						// on rolls 1 to 70.
						if (DrawUtil.randomBetween(1, 100) <= selectedProp.rank) {
							int itemId = selectedProp.quantities[DrawUtil.randomBetween(0,
									selectedProp.quantities.length - 1)];
							int slotNo = 0;
							int iconKind;
							// Tab 1 draws from toolSlots and makes icon kind 8. Other tabs use
							// sideSlots and icon kind 2.
							if (tabIndex == 1) {
								iconKind = 8;
							} else {
								iconKind = 2;
							}
							Item made = Item.createItem(iconKind, itemId, 0);
							if (Item.pickUpWeapon(made)) {
								addTimedMessage("获得" + made.name, 5);
							} else {
								addTimedMessage("背包已满", 10);
							}
						} else if (tabIndex == 1) {
							addTimedMessage("切割失败", 10);
						} else {
							addTimedMessage("提炼失败", 10);
						}
						selectedProp = null;
						// The material is consumed on success and failure alike, including when
						// the bag is full.
						if (tabIndex == 1) {
							Item.useToolSlot(propBar[tabIndex].selectedIndex);
						} else {
							Item.useSideSlot(propBar[tabIndex].selectedIndex);
						}
					} else if (busy) {
						cycleTab();
						if (KeyState.consumeKey(131136)) {
							switch (actionCommandsList[actionIndex]) {
							case 3:
								selectedProp = null;
								break;
							case 4:
								showMessage(selectedProp.describe());
								break;
							case 14:
								// A stack must have a count above 1 to be processed.
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用矿石", 10);
								} else {
									addTimedMessage("切割中...", 5);
									detailShown = true;
								}
								break;
							case 16:
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用药材", 5);
								} else {
									addTimedMessage("提炼中...", 5);
									detailShown = true;
								}
								break;
							}
							setData(null, 0);
						} else if (KeyState.consumeKey(524288)) {
							setData(null, 0);
						}
					} else {
						if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						} else if (KeyState.consumeKey(131136)) {
							byte slot = propBar[tabIndex].selectedIndex;
							int[] menuIds;
							if (tabIndex == 1) {
								selectedProp = Item.toolSlots[slot];
								menuIds = new int[] { 14, 4, 3 };
							} else {
								selectedProp = Item.sideSlots[slot];
								menuIds = new int[] { 16, 4, 3 };
							}
							System.out.println("SELECT________:  " + selectedProp);
							if (selectedProp != null) {
								setData(menuIds, selectedProp.state);
							}
						} else {
							propBar[tabIndex].handleKey();
						}
						if (exitPending != 0) {
							mode--;
							startAnimation(propBar[tabIndex], buttons[4], false);
						}
					}
					break;
				}
				case 6: {
					equipButtons[buttons[6].selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(equipButtons[buttons[6].selectedIndex], buttons[6], false);
					}
					break;
				}
				case 7: {
					equipButtons2[buttons[7].selectedIndex].handleKey();
					switch (buttons[7].selectedIndex) {
					case 0:
						if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 1:
						if (KeyState.consumeKey(131136) || KeyState.consumeKey(262144)) {
							if (isQuit) {
								// An empty name marks a free slot, which is saved at once. An
								// occupied slot asks first, and that dialog's confirm is handled
								// in the page 7 branch above, which sets loaded.
								if (GameWorld.names[equipButtons2[1].selectedIndex].equals("")) {
									GameCanvas gameRef = canvas;
									if (!GameCanvas.mapScene.saveGame(equipButtons2[1].selectedIndex)) {
										addTimedMessage("存档失败", 20);
									}
								} else {
									GameCanvas.showDialog("是否覆盖存档");
								}
							} else {
								addTimedMessage("暂时无法存档", 20);
							}
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 2: {
						if (KeyState.consumeKey(131136)
								|| KeyState.consumeKey(262144)) {
							DrawUtil.clearScenes();
							GameCanvas gameRef = canvas;
							// Only a successful load clears backButton and closes the menu. On
							// failure the menu stays.
							if (GameCanvas.mapScene
									.loadGame(equipButtons2[2].selectedIndex)) {
								this.backButton = null;
								clearButtons();
								host.onSceneFinished(delay, 0, 0, "");
							}
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					case 3:
						// isKeyDown repeats while the key is held, so volume moves 5 per frame.
						// Going from 0 to 100 takes 20 frames, clamped to the 0 to 100 range.
						if (KeyState.isKeyDown(65664)) {
							GameCanvas.musicVolume += 5;
							if (GameCanvas.musicVolume > 100) {
								GameCanvas.musicVolume = 100;
							}
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						} else if (KeyState.isKeyDown(32800)) {
							GameCanvas.musicVolume -= 5;
							if (GameCanvas.musicVolume < 0) {
								GameCanvas.musicVolume = 0;
							}
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 4:
						if (KeyState.consumeKey(262144)) {
							exitPending = 1;
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 5:
						if (KeyState.consumeKey(262144)) {
							// Depth is reset before the main menu is shown, so the bar starts
							// fresh on return.
							mode = 0;
							GameCanvas.getInstance().showMenu();
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(equipButtons2[buttons[7].selectedIndex], buttons[7], false);
					}
				}
					break;
				default:
					break;
				}
			}
				break;
			case 3: {
				switch (page) {
				case 7: {
					ItemMenu sideButton = equipButtons2[buttons[7].selectedIndex];
					equipButtons[sideButton.selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
				}
				default:
					break;
				}
				if (exitPending != 0) {
					mode--;
					// Depth 3 exits back from nameButtons to gemButtons.
					startAnimation(nameButtons, gemButtons, false);
				}
			}
				break;
			default:
				break;
			}
		}
			break;
		default:
			break;
		}
	}

	private void handleKeys() {
		if (busy) {
			cycleTab();
			if (KeyState.consumeKey(131136)) {
				switch (actionCommandsList[actionIndex]) {
				case 12:
					// Gold is checked once against one unit's amount. Each copy that succeeds then
					// charges amount, and a copy that fails shows the full-bag message and charges
					// nothing.
					if (Item.gold >= selectedProp.amount) {
						for (byte i = 0; i < this.notePage; i++) {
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
					Item.addGold(selectedProp.power * this.notePage);
					for (byte i = 0; i < this.notePage; i++) {
						Item.useWeapon(scrollRow);
					}
					break;
				default:
					break;
				}
				// Every confirmed action resets the quantity to 1 and closes the action menu.
				this.notePage = 1;
				selectedProp = null;
				setData((int[]) null, 0);
			} else if (!KeyState.consumeKey(65664)
					&& !KeyState.consumeKey(32800)
					&& KeyState.consumeKey(524288)) {
				setData((int[]) null, 0);
				selectedProp = null;
			}
		} else if (this.exchangeMode == 0) {
			this.confirmButton.handleKey();
			selectedProp = this.propSlots[this.confirmButton.selectedIndex];
			if (selectedProp != null) {
				this.upgradeInfo = selectedProp.describe();
			} else {
				this.upgradeInfo = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.confirmButton.selectedIndex;
				selectedProp = this.propSlots[i];
				if (selectedProp != null) {
					this.scrollRow = (short) (byte) i;
					setData(
							new int[] { 12, 3 },
							selectedProp.state);
				}
			} else if (KeyState.consumeKey(524288)) {
				this.upgradeInfo = "";
				this.confirmButton.setActive(false);
				this.buttons[8].setFocused(true);
				this.buttons[8].setActive(true);
				this.buttons[8].noHighlight = false;
				this.mode--;
			}
		} else if (this.exchangeMode == 1) {
			this.upgradeOptions[this.upgradeButton.selectedIndex].handleKey();
			selectedProp = Item.weaponBag[this.upgradeOptions[this.upgradeButton.selectedIndex].selectedIndex];
			if (selectedProp != null) {
				this.upgradeInfo = selectedProp.describe();
			} else {
				this.upgradeInfo = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.upgradeOptions[this.upgradeButton.selectedIndex].selectedIndex;

				selectedProp = Item.weaponBag[i];
				if (selectedProp != null) {
					GameCanvas.clearSubtitle();
					this.scrollRow = (short) (byte) i;
					// Kind 0 with price 0 and kind 3 are reported as quest items, and kind 8 as
					// untradeable. Only other kinds get the sell menu.
					if ((selectedProp.state == 0 && selectedProp.price == 0)
							|| selectedProp.state == 3) {
						this.addTimedMessage("任务品", 10);
					} else if (selectedProp.state == 8) {
						this.addTimedMessage("该物品无法交易", 10);
					} else {
						setData(
								new int[] { 13, 3 },
								selectedProp.state);
					}
				}
			} else if (KeyState.consumeKey(524288)) {
				this.upgradeInfo = "";
				// This loops over cursorButtons.length but indexes upgradeOptions, so upgradeOptions
				// needs at least that many entries.
				for (int i = 0; i < this.cursorButtons.length; i++) {
					this.upgradeOptions[i].setFocused(true);
					this.upgradeOptions[i].setActive(false);
				}
				this.upgradeButton.setFocused(true);
				this.upgradeButton.setActive(true);
				this.upgradeButton.noHighlight = false;
				this.mode--;
			}
		}
	}

	private void handleSelect() {
		if (this.taskPanel != null) {
			this.taskPanel.handleKey();
			// While a send is pending (statValue != -1), the chosen slot stays frozen, and confirm
			// does not start a new request.
			if (statValue == -1) {
				dialogStep = this.taskPanel.selectedIndex;
			}
		}
		if (KeyState.consumeKey(131136)) {
			if (statValue == -1) {
				mapState = visitedMaps[dialogStep];
				startNote(mapState, page);
			}
		} else if (KeyState.consumeKey(524288)) {
			this.handleCancel();
		} else if (KeyState.consumeKey(262144)
				&& statValue != -1) {
			playSmsSound("send");
		}
	}

	/** Places the item at the player's lane, or near another walkable lane if that spot is blocked. */
	public static void useItem(Item prop) {
		int newX = GameWorld.laneOffsets[GameWorld.player.dirX][0];
		int newY = GameWorld.laneOffsets[GameWorld.player.dirX][1];
		if (!GameWorld.isPassable(newX, newY)) {
			// Tries the other two lanes in order with up to 5 px of jitter. If none is walkable,
			// the last position tried is kept anyway.
			for (int b = 0; b < 3; b++) {
				if (b != GameWorld.player.dirX) {
					newX = GameWorld.laneOffsets[b][0]
							+ DrawUtil.randomBetween(-5, 5);
					newY = GameWorld.laneOffsets[b][1]
							+ DrawUtil.randomBetween(-5, 5);
					if (GameWorld.isPassable(newX, newY)) {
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
		GameCanvas.mapScene.onItemChanged(prop, false);
	}

	private void handleCancel() {
		// The first cancel only clears shown. A later cancel stops the background music and
		// leaves through open(90).
		if (statValue == -1) {
			if (shown) {
				shown = false;
			} else {
				if (pendingScript != null) {
					pendingScript.setWaiting(true);
					pendingScript = null;
				}
				open(90);
			}
		} else if (fileState == 90) {
			statValue = -1;
		} else if (fileState == -1) {
			if (pendingScript != null) {
				pendingScript.setWaiting(true);
				pendingScript = null;
			}
			open(90);
		} else {
			page = fileState;
		}
	}

	/**
	 * Moves through the action codes with wrap-around: left from 0 goes to the last entry, and
	 * right from the last goes to 0.
	 */
	public static void cycleTab() {
		if (KeyState.consumeKey(8200)) {
			actionIndex--;
			if (actionIndex < 0) {
				actionIndex = (byte) (actionCommandsList.length - 1);
			}
		} else if (KeyState.consumeKey(16896)) {
			actionIndex++;
			if (actionIndex >= actionCommandsList.length) {
				actionIndex = 0;
			}
		}
	}

	public void reset() {
		this.arrowSprite = null;
		confirmOpen = false;
		activeScript = null;
		this.clearMessages();
		script = null;
		this.dialogPending = false;
		itemGrid = null;
		equipGrid = null;

		rowOffsets = null;
		this.columnOffsets = null;
		this.noteItem = null;
		this.shown = false;
		needsRefresh = false;
		selectedProp = null;
		this.compositeList.removeAllElements();
		page = 0;
		activeScript = null;
	}

	/**
	 * Page 99 makes the next paintScreen request the scene for activePartyIdx. The cleared menus are
	 * rebuilt on the next open.
	 */
	public void open(int n) {
		SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		activePartyIdx = (byte) n;
		page = 99;
		repaintNeeded = true;
		GameCanvas.subtitleBackdrop = null;
		this.buttons[8] = null;
		this.confirmButton = null;
		this.upgradeButton = null;
		this.exchangeMode = 0;
	}

	public void update() {
		if (closing) {
			return;
		}
		this.scrollOffset++;
		// A short wraps to -32768 after 32767, and this puts the counter back to 0 so tick stays
		// non-negative.
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
		switch (page) {
		case 90:
			if (isTag) {
				isTag = false;
				playSmsSound("main");
			}
			// selectedButton -1 means no result yet. The transition is held until a result arrives, and
			// only then is activeScript stopped.
			if (skillMode && selectedButton != -1) {
				if (selectedButton == 1) {
					activeScript.setReturn(true);
				} else {
					activeScript.setReturn(false);
				}
				activeScript.setWaiting(true);
				skillMode = false;
				worker = null;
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
		if (page == 65) {
			DrawUtil.digitIds[0] = 213;
		} else if (mode == 0) {
			word1Sprite.imageIndex = 225;
			word2Sprite.imageIndex = 228;
			DrawUtil.digitIds[0] = 214;
			DrawUtil.digitIds[8] = 217;
			DrawUtil.digitIds[11] = 155;
		} else {
			word1Sprite.imageIndex = 224;
			word2Sprite.imageIndex = 227;
			DrawUtil.digitIds[0] = 213;
			DrawUtil.digitIds[8] = 212;
			DrawUtil.digitIds[11] = 154;
		}
		// The frame starts 3 px above the bottom of sprite 206, so the header overlaps its top
		// edge.
		drawFrame((short) 13, x, y
				+ SpriteLoader.getHeight(206) - 3, contentWidth,
				dialogHeight, 2237213);
		SpriteLoader.drawFrame(206, x, y, 0);
		SpriteLoader.drawIcon(206, x
				+ contentWidth, y, 1, 2, 5000);
		int n2 = 0;
		if (page == 60 || page == 65) {
			playVoice(contentWidth2 + contentWidth
					/ 2, y + 17 + n2, 0);
		}
		if (page == 60 || page == 65 || page == 80 || page == 15
				|| page == 100) {
			if (page == 100) {
				word2Sprite.imageIndex = 227;
				playEffect(contentWidth2 + contentWidth
						/ 2, y + 17 + n2, 12);
			}
		} else {
			// mainArrowImageSeq has 8 entries, so backButton must not offer more than 8 tabs.
			playMusic(contentWidth2 + contentWidth
					/ 2, y + 17 + n2,
					this.mainArrowImageSeq[this.backButton.selectedIndex]);
			this.backButton.paint();
			// The pointer only animates (ticks) while the tab strip has focus. Otherwise it shows
			// a still frame.
			if (this.backButton.isFocused()) {
				this.mainArrowImage.setAction(0);
				this.mainArrowImage.tick();
				this.mainArrowImage.drawAt(contentWidth2 + contentWidth
						/ 2 + 6, y + 28, 5000);
			} else {
				this.mainArrowImage.setAction(1);
				this.mainArrowImage.drawAt(contentWidth2 + contentWidth
						/ 2 + 6, y + 28, 5000);
			}
		}
	}

	public void paintScreen(Graphics graphics) {

		SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (closing) {
			return;
		}
		needsRefresh = false;
		this.tick++;
		if (confirmOpen) {
			confirmChoice++;
		} else {
			this.confirmChoice = 0;

		}
		if (GameCanvas.subtitleBackdrop != null) {
			SpriteLoader.drawImage(GameCanvas.subtitleBackdrop, GameCanvas.screenWidth
					>> 1, GameCanvas.screenHeight >> 1, 3);
		}
		// Categories 15, 99 and 90 draw without the framed header.
		if (page != 15 && page != 99 && page != 90) {
			drawHeader(contentWidth2, contentY);
		}
		switch (page) {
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
		case 80:
			drawDepotPanel();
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
		if (dialogPending) {
			String text = (String) pendingMessages.elementAt(pendingMessages
					.size() - 1);
			char[] charArray = text.toCharArray();
			// number of text lines needed at the given character width
			int n = charArray.length
					* GameCanvas.charWidth / (contentWidth - 10);
			int n2 = (charArray.length * GameCanvas.charWidth % (contentWidth - 10)) == 0 ? 0
					: 1;
			// messageStep shrinks the box's height and moves it down by half as much. As the
			// delay counts down, the box grows out from its centre line.
			drawFramedBox(offsetX2 + 5, offsetY + dialogHeight
					/ 2 - 24 + messageStep / 2,
					contentWidth - 10,
					GameCanvas.fontHeight * (n + n2) + 10 - messageStep);
			// The delay drops by 4 per frame and can pass zero: 6 becomes 2, then -2, and then it
			// stops.
			if (messageStep > 0) {
				messageStep -= 4;
			}
			DrawUtil.drawTextWithWidth(text, offsetX2
					+ contentWidth / 2, offsetY + dialogHeight / 2 - 20,
					contentWidth - 4, 2, 16777215);
		}

		// Setting closing makes update and paintScreen return early from the next frame on, so the
		// scene is requested only once per open().
		if (page == 99) {
			closing = true;
			host.onSceneFinished(delay, activePartyIdx, 0, "");
		}
	}

	private void drawLife(Graphics graphics, short n, byte n2) {
		// Built once and kept until propBar is cleared. Both lists share layout and differ
		// only in their item key.
		if (propBar == null) {
			propBar = new ItemMenu[2];
			propBar[1] = new ItemMenu(
					this, (byte) 8, 2, n + 10,
					n2 + 50, 61, 17, 12, 8);
			propBar[1].setAllColors(4408383, 4408383, 4408383,
					4408383);
			propBar[1].setCellBounds(13, 19, 61, 17);
			propBar[1].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				propBar[1].addItem("life_m");
			}
			propBar[1].setDescription("life", 0, 112);
			propBar[0] = new ItemMenu(
					this, (byte) 8, 2, n + 10,
					n2 + 50, 61, 17, 12, 8);
			propBar[0].setAllColors(4408383, 4408383, 4408383,
					4408383);
			propBar[0].setCellBounds(13, 19, 61, 17);
			propBar[0].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				propBar[0].addItem("life_c");
			}
			propBar[0].setDescription("life", 0, 112);
		}
		this.updateButtons(4, propBar);
		drawSelectionList(graphics);
		if (taskUpdated) {
			drawMessageWindow(n + 47 - 29, n2 + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					selectedProp.name);
		}
	}

	private void updateButtons(int n, ItemMenu[] array) {
		// switchButtons returns true while the slide is still running. When it ends, the switch is
		// applied and the shift is reset.
		if (this.swapping) {
			this.swapping = this.stepAnimation(this.gemButtons,
					this.nameButtons);
			if (!this.swapping) {
				this.switchButtons(this.gemButtons, this.nameButtons);
				this.gemButtons.xShift = 0;
			}
		} else if (this.mode < 2) {
			this.buttons[n].paint();
		} else if (this.mode == 2) {
			array[this.buttons[n].selectedIndex].paint();
		} else if (this.mode == 3) {
			this.nameButtons.paint();
		}
	}

	private void buildCollectLists(int n, int n2) {
		if (this.equipButtons[0] == null) {
			this.equipButtons[0] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.equipButtons[0].setAllColors(4408383, 4408383,
					4408383, 4408383);
			// Item counts follow the code tables: 8 weapons, 9 recovery items and 8 monsters.
			for (byte b = 0; b < colorA.length; ++b) {
				this.equipButtons[0].addItem("collect_weapon");
			}
			this.equipButtons[0].setFocused(false);
			this.equipButtons[0].setActive(false);
			this.equipButtons[0].visibleRows = 3;
			this.equipButtons[0].setDescription("weapon", 0, 112);
			this.equipButtons[0].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.equipButtons[1] == null) {
			this.equipButtons[1] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.equipButtons[1].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < colorB.length; ++b) {
				this.equipButtons[1].addItem("collect_recovery");
			}
			this.equipButtons[1].setFocused(false);
			this.equipButtons[1].setActive(false);
			this.equipButtons[1].visibleRows = 3;
			this.equipButtons[1].setDescription("recovery", 0, 112);
			this.equipButtons[1].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.equipButtons[2] == null) {
			this.equipButtons[2] = new ItemMenu(this, (byte) 4,
					1, n + 10,
					n2 + 50, 164, 106, 0, 5);
			this.equipButtons[2].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < featuredIds.length; ++b) {
				this.equipButtons[2].addItem("collect_monster");
			}
			this.equipButtons[2].setFocused(false);
			this.equipButtons[2].setActive(false);
			this.equipButtons[2].setDescription("monster", 0, 112);
			this.equipButtons[2].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
			this.equipButtons[2].visibleRows = 3;
		}
	}

	private void drawCollect(Graphics graphics, short n, byte n2) {
		this.buildCollectLists(n, n2);
		this.updateButtons(6, equipButtons);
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
		fillRoundedRect(n3 + 3, n4 + 2, 52, 14, 2237213);
		fillRoundedRect(n3 + 83, n4 + 3, 69, 12, 3815994);
		playMusic(n3 + 11, n4 + 3, 28);
		DrawUtil.drawNumberString(0, new StringBuffer().append("").append(
						player.dropGold).toString(), n + 150,
				n2 + 54, 5000);
		for (int i = 0; i < 3; ++i) {

			if (player.canTurn[i]) {
				byte actionIndex = this.buttons[2].selectedIndex;
				final int n5 = n + 10;
				final int n6 = n2 + 71 + i * 36;
				// Style 2 is used for every row in mode 0. Otherwise the row holding the selection
				// gets 0 and the rest get 1.
				int b2 = 2;
				if (mode != 0) {
					if (actionIndex / 3 == i) {
						b2 = 0;
					} else {
						b2 = 1;
					}
				}
				drawStyledBox(n5, n6, 33, 33, b2);
				drawStyledBox(n5 + 36, n6, 128, 33,
						b2);
				playEffect(n5 + 5, n6 + 5, 4 + i);
			}
		}
		this.buttons[2].paint();
		// The first 9 of the 12 slots are laid out on a 3-column grid, 35 px apart horizontally
		// and 36 px vertically. Slot 4 lands at (n+100, n2+113).
		for (int i = 0; i < lifeSkillPositions.length - 3; ++i) {
			lifeSkillPositions[i][0] = n + 65
					+ i % 3 * 35;
			lifeSkillPositions[i][1] = n2 + 77
					+ i / 3 * 36;
			this.drawUnitIcon(
					graphics, lifeSkills[i],
					lifeSkillPositions[i][0],
					lifeSkillPositions[i][1], mode == 1);
		}
		this.drawTextBox(
				(lifeSkills[this.buttons[2].selectedIndex].unlocked
						&& !taskUpdated && mode > 0) ? lifeSkills[this.buttons[2].selectedIndex].title
						: "", n3,
				contentY + 179, contentWidth - 20,
				33);
		drawSelectionList(graphics);
		this.drawEquipPanel(graphics);
		if (taskUpdated) {
			drawMessageWindow(n + 47 - 29, n2 + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					lifeSkills[this.buttons[2].selectedIndex].name);
		}
	}

	private void drawEquipPanel(Graphics graphics) {
		if (this.vipMode) {
			// skillCostBuffer holds centre x, top y, width and height. The border is centred on x.
			drawFramedBox(skillCostBuffer[0] - skillCostBuffer[2]
					/ 2, skillCostBuffer[1], skillCostBuffer[2],
					skillCostBuffer[3]);
			// The highlight moves 15 px per entry, matching the row spacing of the icons below.
			SpriteLoader.drawRect(
					(byte) 1, skillCostBuffer[0] - 5,
					skillCostBuffer[1] + 5 + 15 * actionIndex, 11, 12, true, 0,
					6077169, 5000);
			for (int i = 0; i < 4; ++i) {
				// Each of the 4 icons is a 7x7 piece of sprite 220, taken at x offset i*7.
				SpriteLoader.drawPart(220,
						skillCostBuffer[0] - 3,
						skillCostBuffer[1] + 7 + 15 * i, i * 7, 0, 7,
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
			SpriteLoader.drawRect((byte) 1, n2 + 2, n3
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
			SpriteLoader.drawRect((byte) 1, n2 + 2, n3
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
        drawTextBox(selectedProp != null ?selectedProp.description:"", curX, curY, contentWidth - 20, 37);

        drawSelectionList(g);
        // selectedProp must be non-null whenever taskUpdated is set, because its name titles
        // the dialog. The dialog lands at x + 18, y + 41.
        if(taskUpdated) {
            int dialogX = 47, dialogY = 101;
            dialogX += x;
            dialogY += y;

            drawMessageWindow(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);

        }
    }

    private void drawSkillTreePanel(Graphics g, int x, int y) {
        int curX = x + 10;
        int curY = y + 29;

        // buttons[8], confirmButton, upgradeButton and upgradeOptions are not created here. They must
        // already exist before this panel is drawn.
        buttons[8].paint();

        confirmButton.paint();

        // gold and amount/power bar
        drawPanel(x + 10, y + 79, contentWidth - 20, 18, 0x555555, 0x383838, -1);
        fillRoundedRect(x + 10 + 3, y + 79 + 2, 31, 14, 0x22231d);
        fillRoundedRect(x + 10 + 37, y + 79 + 3, 39, 12, 0x3a3a3a);

        fillRoundedRect(x + 10 + 88, y + 79 + 2, 31, 14, 0x22231d);
        fillRoundedRect(x + 10 + 122, y + 79 + 3, 39, 12, 0x3a3a3a);

        playVoice(x + 10 + 18, y + 79 + 2 + 12, 2);
        playVoice(x + 10 + 105, y + 79 + 2 + 12, 1);
        DrawUtil.drawNumberString(0, "" + Item.gold, x + 10 + 67, y + 79 + 6, 5000);

        if(selectedProp != null) {
            // The right-hand field shows amount when exchangeMode is 0, otherwise power.
            if(exchangeMode == 0) {
                DrawUtil.drawNumberString(0, "" + selectedProp.amount, x + 10 + 149, y + 79 + 6, 5000);
            }else{
                DrawUtil.drawNumberString(0, "" + selectedProp.power, x + 10 + 149, y + 79 + 6, 5000);
            }
        }


        curY += 86;
        upgradeButton.paint();

        // upgradeOptions must have an entry for every index upgradeButton can select.
        upgradeOptions[upgradeButton.selectedIndex].paint();

        drawTextBox(upgradeInfo, curX, y + 164, contentWidth - 20, 48);

        if(busy) {
            // skillCostBuffer holds x, y, width, height of the anchor cell. The quantity box is centred
            // on x and placed 3 pixels below the cell's bottom.
            drawFramedBox(skillCostBuffer[0] - skillCostBuffer[2] / 2, skillCostBuffer[1] + skillCostBuffer[3] + 3, skillCostBuffer[2], GameCanvas.fontHeight + 4);
            SpriteLoader.drawText("" + craftCount, skillCostBuffer[0], skillCostBuffer[1] + skillCostBuffer[3] + 5, 2, 16777215, 5000);
        }
        drawSelectionList(g);
    }


    public void resetLayout() {
        scrollRow = 0;
        selectedSkillIndex = 0;
        page = (byte) 80;
        skillTab = 0;
        columnCount = 2;

        // The slot tables use offsetX2 and offsetY as they are at this call, so those must be set
        // first.
        slotIds = new short[7];

        itemGrid = new short[2][];
        equipGrid = new short[2][];
        itemGrid[0] = new short[18];
        equipGrid[0] = new short[18];
        for(int i = 0; i < itemGrid[0].length; i++) {
            // Both grids have 6 columns on a 19-pixel pitch. Index 7 lands at x 44, y 41 before
            // offsets. The second grid starts lower, at y 103.
            itemGrid[0][i] = (short) (25 + i % 6 * 19 + offsetX2);
            equipGrid[0][i] = (short) (22 + i / 6 * 19 + offsetY);
        }

        itemGrid[1] = new short[12];
        equipGrid[1] = new short[12];
        for(int i = 0; i < itemGrid[1].length; i++) {
            itemGrid[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            equipGrid[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        rowOffsets = new short[]{

                7, 7, 19, 19, 19, 93, 93, 93
        };
        columnOffsets = new short[]{
                6, 87, 153, 169, 185, 153, 169, 185
        };
        // rowOffsets and columnOffsets are paired by index and must stay the same length.
        for (int i = 0; i < rowOffsets.length; i++) {
            rowOffsets[i] += offsetX2;
            columnOffsets[i] += offsetY;
        }
    }

    /**
     * The depot page (category 80): the depot's 18 slots (Item.bag) in grid 0 and the hero's bag
     * (Item.weaponBag) in grid 1, twelve slots a page, on the grids resetLayout builds. scrollRow
     * runs over both: below 18 the depot, from 18 on the bag.
     */
    private void drawDepotPanel() {
        int bagBase = scrollRow < Item.bag.length ? 0 : (scrollRow - Item.bag.length) / 12 * 12;
        for (int g = 0; g < 2; g++) {
            for (int i = 0; i < itemGrid[g].length; i++) {
                int index = g == 0 ? i : Item.bag.length + bagBase + i;
                Item item = g == 0 ? Item.bag[i] : (bagBase + i < Item.weaponBag.length ? Item.weaponBag[bagBase + i] : null);
                boolean chosen = index == scrollRow;
                drawRoundedBox(itemGrid[g][i], equipGrid[g][i], 17, 17, chosen ? 6053208 : 2237213, chosen ? 12500670 : 3750201);
                if (item != null) {
                    item.draw(itemGrid[g][i] + 9, equipGrid[g][i] + 16);
                    if (item.count > 1) {
                        DrawUtil.drawNumberString(8, String.valueOf(item.count), itemGrid[g][i] + 12, equipGrid[g][i] + 10, 5000);
                    }
                }
            }
        }
        Item item = depotItem();
        drawTextBox(item != null ? item.describe() : "", contentWidth2 + 10, contentY + 164, contentWidth - 20, 48);
    }

    private Item depotItem() {
        if (scrollRow < Item.bag.length) {
            return Item.bag[scrollRow];
        }
        return Item.weaponBag[scrollRow - Item.bag.length];
    }

    /** Arrows move over both grids (6 a row); OK moves one of the chosen item across; RSK closes. */
    private void handleDepot() {
        int step = 0;
        if (KeyState.consumeKey(32800)) {
            step = -1;
        } else if (KeyState.consumeKey(65664)) {
            step = 1;
        } else if (KeyState.consumeKey(8200)) {
            step = -6;
        } else if (KeyState.consumeKey(16896)) {
            step = 6;
        } else if (KeyState.consumeKey(131136)) {
            Item item = depotItem();
            if (item != null) {
                boolean fromDepot = scrollRow < Item.bag.length;
                Item copy = Item.createItem(item.state, item.accel, item.quality);
                copy.attackPower = item.attackPower;
                copy.defense2 = item.defense2;
                if (Item.addItem(copy, fromDepot ? 0 : 1)) {
                    Item.removeOne(fromDepot ? Item.bag : Item.weaponBag, fromDepot ? scrollRow : scrollRow - Item.bag.length, 2);
                } else {
                    addTimedMessage("物品栏已满", 10);
                }
            }
        } else if (KeyState.consumeKey(524288)) {
            open(80);
        }
        int n = scrollRow + step;
        if (n >= 0 && n < Item.bag.length + Item.weaponBag.length) {
            scrollRow = (short) n;
        }
    }

    private void drawAnimatedPanel(Graphics g, int x, int y) {
        createButtons(x, y);

        if (this.swapping) {
            this.swapping = stepAnimation(gemButtons, nameButtons);
            if (!this.swapping) {
                // Once the slide finishes, the outgoing menu's xShift is left wherever the
                // animation pushed it. It is zeroed here so it draws in place the next time it is
                // shown.
                switchButtons(gemButtons, nameButtons);
                this.equipButtons2[3].isActive = false;
                this.gemButtons.xShift = 0;
            }
        } else if (mode < 2) {
            this.buttons[7].paint();
        } else if (mode == 2) {
            this.equipButtons2[buttons[7].selectedIndex].paint();
        } else if (mode == 3) {
            this.nameButtons.paint();
        }
    }

    public void clearButtons() {
        // Nulling the entries makes createButtons rebuild every menu on the next paint.
        for(int i = 0; i < equipButtons2.length; i++) {
            equipButtons2[i] = null;
        }
    }

    private void createButtons(int x, int y) {
        if (this.buttons[7] == null) {
            this.buttons[7] = new ItemMenu(this, (byte) 1, 1, x + 10, y + 50, 164, 18, 0, 5);
            this.buttons[7].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);

            // The tab row gets one entry per equipButtons2 slot. Its index later selects the menu to
            // paint in mode 2.
            for(int j = 0; j < equipButtons2.length; j++) {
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

        // equipButtons2 must hold at least six entries; indices 0 to 5 are filled here.
        if (this.equipButtons2[0] == null) {
            this.equipButtons2[0] = new ItemMenu(this, (byte) 6, 1, contentWidth2 + 10, contentY + 50, 164, 106, 0, 5);
            this.equipButtons2[0].setAllColors(0x434343, 0xbebebe, 0x434343, 0xbebebe);
            this.equipButtons2[0].setFocused(false);
            this.equipButtons2[0].setActive(false);
            this.equipButtons2[0].visibleRows = 3;
            this.equipButtons2[0].setDescription("任务描述", 0, 112);
            this.equipButtons2[0].setCellBounds(7, 17, 145, GameCanvas.fontHeight);
        }
        // The quest list is rebuilt from GameWorld.cellList on every call, so it always matches
        // the current list.
        equipButtons2[0].clear();
        for(int i = 0; i < GameWorld.cellList.size(); i++) {
            equipButtons2[0].addItem(((LevelData) GameWorld.cellList.elementAt(i)).description);
        }
        if (this.equipButtons2[1] == null) {
            this.equipButtons2[1] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.equipButtons2[1].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.equipButtons2[1].addItem(j + "");
            }
            this.equipButtons2[1].setFocused(false);
            this.equipButtons2[1].setActive(false);
        }

        if (this.equipButtons2[2] == null) {
            this.equipButtons2[2] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.equipButtons2[2].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.equipButtons2[2].addItem(j + "");
            }
            this.equipButtons2[2].setFocused(false);
            this.equipButtons2[2].setActive(false);
        }

        if(this.equipButtons2[3] == null) {
            this.equipButtons2[3] = new ItemMenu(this, (byte) 3, 1, x + 10, y + 50, contentWidth - 20, 106, 0, 0);
            this.equipButtons2[3].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.equipButtons2[3].addItem("");
            this.equipButtons2[3].setFocused(false);
            this.equipButtons2[3].setActive(false);
        }

        if(this.equipButtons2[4] == null) {
            this.equipButtons2[4] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.equipButtons2[4].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.equipButtons2[4].addItem("help");
            this.equipButtons2[4].setFocused(false);
            this.equipButtons2[4].setActive(false);
        }

        if (this.equipButtons2[5] == null) {
            this.equipButtons2[5] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.equipButtons2[5].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.equipButtons2[5].addItem("exit");
            this.equipButtons2[5].setFocused(false);
            this.equipButtons2[5].setActive(false);
        }
    }
    private void startAnimation(ItemMenu from, ItemMenu to, boolean forward) {
        this.gemButtons = from;
        this.nameButtons = to;
        this.swapping = true;
        this.moving = forward;
        // Forward places the incoming menu one panel width to the right, backward one width to the
        // left. stepAnimation then brings it back to 0.
        this.nameButtons.xShift = (short)(this.moving ? contentWidth : -contentWidth);
        this.listMode = 1;
    }
    // Slides both menus by a growing step; returns true while the incoming menu is still moving.
    private boolean stepAnimation(ItemMenu from, ItemMenu to) {
        ++this.listMode;
        if (this.moving) {
            to.xShift = (short)Math.max(0, to.xShift - this.listMode * this.listMode);
            from.xShift -= this.listMode * this.listMode;
        } else {
            to.xShift = (short)Math.min(0, to.xShift + this.listMode * this.listMode);
            from.xShift += this.listMode * this.listMode;
        }

        // The clip keeps the two shifted menus inside the panel. It has to be set before either
        // paint and reset afterwards.
        SpriteLoader.setClip(contentWidth2 + 5, contentY, contentWidth - 10, dialogHeight + 10);
        from.paint();
        to.paint();
        SpriteLoader.resetClip();
        if (to.xShift == 0) {
            this.gemMode = false;
            return false;
        } else {
            this.gemMode = true;
            return true;
        }
    }
    private void drawSelectionHighlight(int x, int y, int width, int height) {
        int frameIndex = 0;
        int[] colors = new int[] {0xfffd05, 0xffed05, 0xffcd05, 0xffbd05, 0xffad05, 0xff9d05, 0xffad05, 0xffbd05, 0xffcd05, 0xffed05};
        // The colour cycles through ten entries, one per tick, fading out and back so the cycle
        // loops without a jump.
        int color = colors[scrollOffset % colors.length];
        int thickness = 1;
        fillRoundedRect(x - thickness, y - thickness, width + thickness + thickness, height + thickness + thickness, color);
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

        drawPanel(boxX, boxY, boxWidth, boxHeight, mode == 1 ? 0x646464: 0x474747, 0x474747, -1);
        SpriteLoader.drawRect((byte) 1, boxX, boxY + 18, boxWidth, boxHeight - 20, true, 0, mode == 1 ? 0xacacac: 0x646464,  5000);
        SpriteLoader.drawLine( boxX + boxWidth - 5, boxY + 16, boxX + boxWidth - 5, boxY + boxHeight - 4, 0, mode == 1 ? 0x646464: 0x474747, 5000);

        // vertical scroll bar
        SpriteLoader.drawRect((byte) 1, boxX + boxWidth - 4, boxY + 18, 4, boxHeight - 20, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // A ratio of 0 to 4 spans the track. Ratio 2 gives 2*1000*106/4/1000 = 53 pixels down, and
        // ratio 4 gives 106, which puts the 7-pixel thumb flush with the box bottom at 131.
        SpriteLoader.drawRect((byte) 1, boxX + boxWidth - 4, boxY + 18 + nameCursor * 1000 * (boxHeight - 16 - 9) / 4 / 1000, 4, 7, true, 0, mode == 1 ? 0xe9e9e9:0x939893,  5000);

        // horizontal scroll bar
        SpriteLoader.drawLine( boxX, boxY + boxHeight -1 -4, boxX + boxWidth -5, boxY + boxHeight -1 -4, 0, mode == 1 ? 0x646464: 0x474747,  5000);
        SpriteLoader.drawRect((byte) 1, boxX, boxY + boxHeight - 4, boxWidth, 4, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // The same scale is used horizontally over boxWidth - 9 = 155. Ratio 4 places the 9-pixel
        // thumb at 155, ending at the right edge, 164.
        SpriteLoader.drawRect((byte) 1, boxX + gemCursor * 1000 * (boxWidth - 9) / 4 / 1000, boxY + boxHeight - 4, 9, 4, true, 0, mode == 1 ?  0xe9e9e9:0x939893,  5000);
        fillRoundedRect(curX + 3, curY + 2, 52, 14, 0x22231d);
        fillRoundedRect(curX + 83, curY + 3, 69, 12, 0x3a3a3a);
        playMusic(curX + 11, curY + 3, 28);
        DrawUtil.drawNumberString(0, player.dropGold + "", curX + 140, curY + 6, 5000);

        SpriteLoader.setClip(boxX + 24, boxY + 20, (boxWidth - 48), (boxHeight - 24));
        // ease the visible scroll position toward the target
        if(gemTimer > animFrame) {
            animFrame += 8;
        }else
        if(gemTimer < animFrame) {
            animFrame -= 8;
        }
        if(animX > animY) {
            animY += 6;
        }else
        if(animX < animY) {
            animY -= 6;
        }
        // combatSkillPositions needs at least as many rows as combatSkills.
        for(int i = 0; i < combatSkills.length; i++) {
            int cellX = animFrame + boxX + 26 + combatSkillPositions[i][0],
                    cellY = animY + boxY + 22 + combatSkillPositions[i][1];
            // The highlight is drawn before the null check, so an empty cell can still show the
            // cursor. It is drawn first so the slot paints over its middle and only the one-pixel
            // rim stays visible.
            if(scrollRow == i && mode == 1) {
                drawSelectionHighlight(cellX, cellY, 22, 22);
            }
            if(combatSkills[i] == null) {
                continue;
            }

            drawUnitIcon(g, combatSkills[i],
                    cellX, cellY, mode == 1);
            if(combatSkills[i].dependents == null || combatSkills[i].slot == -1) {
                continue;
            }

            // The focused mode uses the node's own action, and the unfocused mode uses the action
            // two further on.
            if(mode == 1) {
                arrowSprite.setAction(combatSkills[i].slot);
            }else{
                arrowSprite.setAction(combatSkills[i].slot + 2);
            }
            arrowSprite.drawAt(cellX + 7, cellY + 7 + 18, 5000);

        }
        SpriteLoader.resetClip();

        String text = "";
        if(mode == 1) {
            // A missing or locked node shows the not-learned message instead of a title.
            if(combatSkills[scrollRow] != null && combatSkills[scrollRow].unlocked) {
                text = combatSkills[scrollRow].title;
            }else{
                text = "该技能尚未学习。";
            }
        }

        if(taskUpdated) {
            int dialogX = 13 + 34, dialogY = 41 + 60;
            dialogX += x;
            dialogY += y;
            drawMessageWindow(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, combatSkills[scrollRow].name);
        }

        drawTextBox(taskUpdated ? "":text, boxX + 0, boxY + 133, boxWidth, 28);

        drawSelectionList(g);

    }

	private void drawPropPanel(Graphics g, int x, int y) {
		// Loaded once from the player's sprite path, so player must be set before the first paint.
		if (this.iconSprite == null) {
			this.iconSprite = new Sprite2(this.player.sprite);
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

		this.iconSprite.setAction(0);
		this.iconSprite.tick();
		this.iconSprite.drawAt(left + 83, top + 52, 5000);
		if (this.setting == null) {
			this.setting = new ItemMenu(this, (byte) 0, 2, left + 25, top + 6, 17, 17, 80, 14);
			this.setting.setAllColors(6053208, 12500670, 2237213, 3750201);
			for (int i = 0; i < 4; ++i) {
				this.setting.addItem(new StringBuffer().append("eqiup").append(i).toString());
			}

			this.setting.setFocused(false);
			this.setting.setActive(false);
		}

		this.setting.paint();
		int tabY = y + 126;
		if (this.leftCursor == null) {
			this.leftCursor = new ItemMenu(this, (byte) 10, 3, left + 4, tabY - 12, 25, 11, 3, 0);
			this.leftCursor.setAllColors(3947833, 7697781, 3947833, 5066061);
			for (int i = 0; i < 3; ++i) {
				this.leftCursor.addItem("");
			}

			this.leftCursor.setFocused(false);
			this.leftCursor.setActive(false);
		}

		this.leftCursor.paint();

		for (int i = 0; i < this.leftCursor.items.size(); ++i) {
			// The selected tab uses action i only while the tab list is active; every other case
			// uses i + 5. The selected tab is also drawn 1 px lower.
			if ((this.leftCursor.selectedIndex == i) && this.leftCursor.isActive) {
				labelSprite.setAction(i);
			} else {
				labelSprite.setAction(i + 5);
			}

			labelSprite.drawAt(left + 15 + (i * 30),
					(i == this.leftCursor.selectedIndex) ? (tabY - 2) : (tabY - 3), 5000);
		}

		playMusic(left + 124, tabY - 3, 9);
		DrawUtil.drawNumberString(11, new StringBuffer().append("").append(Item.gold).toString(), left + 130 + 30,
				tabY - 9, 5000);

		// The cursorButtons array has to exist already; only its entries are created here, one per
		// tab, each opened on the page of its index. leftCursor.selectedIndex must stay below
		// cursorButtons.length.
		for (int i = 0; i < this.cursorButtons.length; ++i) {
			if (this.cursorButtons[i] == null) {
				this.cursorButtons[i] = new ItemMenu(this, (byte) 0, 8, left + 4, tabY + 4, 17, 17, 3, 3);
				this.cursorButtons[i].setAllColors(6053208, 12500670, 2237213, 3750201);
				for (int j = 0; j < 16; ++j) {
					this.cursorButtons[i].addItem(new StringBuffer().append("prop").append(j).toString());
				}

				this.cursorButtons[i].currentPage = i;
				this.cursorButtons[i].setFocused(false);
				this.cursorButtons[i].setActive(false);
			}
		}

		this.cursorButtons[this.leftCursor.selectedIndex].paint();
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
		// menuCursor 1, and slot 0 is the weapon. With 12 against an equipped 8, agility is shown
		// 4 higher in digit set 150.
		if ((addonItem != null) && (addonItem.swingCount == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.menuCursor == 1)) {
			if (addonItem.attackPower > Item.equippedItems[0].attackPower) {
				firstDigits = 150;
			} else if (addonItem.attackPower < Item.equippedItems[0].attackPower) {
				firstDigits = 151;
			}
			bonus = addonItem.attackPower - Item.equippedItems[0].attackPower;
		}

		playMusic(left + 12, statsY + 3 + 0, 13);
		DrawUtil.drawDigitStringAligned(firstDigits,
				new StringBuffer().append(this.player.attack + bonus).append("").toString(),
				valueX1, valueY, 7, 7, 5000, -1, 2);
		int secondDigits = DrawUtil.digitIds[0];
		if ((addonItem != null) && (addonItem.swingCount == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.menuCursor == 1)) {
			if (addonItem.magicDamage > Item.equippedItems[0].magicDamage) {
				secondDigits = 150;
			} else if (addonItem.magicDamage < Item.equippedItems[0].magicDamage) {
				secondDigits = 151;
			}
			// For weapons the second value becomes attack bonus plus the magic difference, shown
			// with icon 17 instead of the defense icon 14.
			int magicBonus = addonItem.magicDamage - Item.equippedItems[0].magicDamage;
			playMusic(left + 87, statsY + 3 + 0, 17);
			DrawUtil.drawDigitStringAligned(secondDigits,
					new StringBuffer().append(this.player.attackBonus + magicBonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		} else {
			// bonus is still 0 on entry, because the first comparison ran under the same
			// condition. Only armor slots 1 to 3 are compared here.
			if ((addonItem != null) && (mode == 2) && (this.menuCursor == 1)) {
				for (int slot = 1; slot < 4; ++slot) {
					if ((addonItem.swingCount == slot) && (Item.equippedItems[slot] != null)) {
						if (addonItem.defense2 > Item.equippedItems[slot].defense2) {
							secondDigits = 150;
						} else if (addonItem.defense2 < Item.equippedItems[slot].defense2) {
							secondDigits = 151;
						}
						bonus = addonItem.defense2 - Item.equippedItems[slot].defense2;
						break;
					}
				}
			}

			playMusic(left + 87, statsY + 3 + 0, 14);
			DrawUtil.drawDigitStringAligned(secondDigits,
					new StringBuffer().append(this.player.defense + bonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		}

		int valueY2 = statsY + 6 + 15;
		playMusic(left + 12, statsY + 3 + 15, 15);
		DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.level).append("").toString(), valueX1, valueY2, 7, 7, 5000, -1, 2);
		playMusic(left + 87, statsY + 3 + 15, 16);
		DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.energy).append("").toString(), valueX2, valueY2, 7, 7, 5000, -1, 2);
		// the subtitle hint slides in from the side as tick grows
		if (tick > 10) {
			if ((mode == 2) && !inSkillMenu && !dialogPending && !busy
					&& ((menuCursor == 0) || (selectedProp != null)) && !taskUpdated && !running
					&& !GameCanvas.dialogVisible) {
				int hintWidth = 100;
				int hintHeight = 50;
				// The hint slides in by the square of the ticks past 5, capped at its width. At
				// tick 11 it has moved 36 px, and from 15 on it is fully shown at 100.
				int slide = ((tick - 5) * (tick - 5) >= hintWidth) ? hintWidth : (tick - 5) * (tick - 5);
				GameCanvas.subtitleVisible = true;

				if (menuCursor == 0) {
					// Armor slots 1 and 3 slide in from the right edge; the others slide in from
					// the left.
					if ((setting.selectedIndex != 1) && (setting.selectedIndex != 3)) {
						GameCanvas.subtitleX = x + 6 - hintWidth + slide;
					} else {
						GameCanvas.subtitleX = x + contentWidth - 6 - slide;
					}
					GameCanvas.subtitleY = y + 111;
				} else {
					// Gem indices whose quotient by 4 is 1 or 3 slide in from the right edge, like
					// armor slots 1 and 3.
					if ((cursorButtons[leftCursor.selectedIndex].selectedIndex / 4 != 1) && (cursorButtons[leftCursor.selectedIndex].selectedIndex / 4 != 3)) {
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

		drawSelectionList(g);
		if (taskUpdated) {
			drawMessageWindow(x + 47 - 29, y + 101 - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);
		}

		if (inSkillMenu) {
			int boxX = x + 5;
			int boxY = y + 101 - 60;
			int boxW = contentWidth - 10;
			int boxH = 138;
			fillRoundedRect(boxX, boxY, boxW, boxH, 4408383);
			SpriteLoader.drawText("是", boxX + 5, boxY + boxH - 5, 4, 16777215, 5000);
			SpriteLoader.drawText("否", boxX + boxW - 5, boxY + boxH - 5, 5, 16777215, 5000);
			int iconY = boxY + 5 + GameCanvas.fontHeight + 20;
			System.out.println(new StringBuffer().append("selectProp.propType   :").append(selectedProp.effectType).toString());
			// Effect types up to 3 go into the equipped weapon slot, and all others into the
			// recovery slot. That slot must hold an item, and selectedProp must be set whenever
			// inSkillMenu or taskUpdated is on.
			if (selectedProp.effectType <= 3) {
				SpriteLoader.drawText("镶嵌到此武器?", boxX + (boxW / 2), boxY + 5, 2, 16777215, 5000);
				Item.equippedItems[Item.weaponType].draw(boxX + (boxW / 2), iconY);
			} else {
				SpriteLoader.drawText("镶嵌到此防具?", boxX + (boxW / 2), boxY + 5, 2, 16777215, 5000);
				Item.equippedItems[Item.recoveryType].draw(boxX + (boxW / 2), iconY);
			}

			int textX = boxX;
			int textY = iconY + 5;
			int textW = boxW;
			// The text area fills what remains between the icon and the yes/no row at the bottom.
			int textH = boxY + boxH - (iconY + 5) - (10 + GameCanvas.fontHeight);
			SpriteLoader.drawRect((byte) 1, textX, textY, textW, textH, true, 0, 0, 5000);
			SpriteLoader.setClip(textX, textY, textW, textH);
			DrawUtil.drawText(new StringBuffer().append(selectedProp.describe()).append("  ").toString(), textX + 2, textY + 2, textW - 4, textH - 4, 0, 16777215);
			SpriteLoader.restoreClip();
		}
		drawInfo(g);
	}

	public static void drawFramedBox(int x, int y, int w, int h) {
		SpriteLoader.drawRect((byte) 1, x, y, w, h, false, 0, 2237213, 5000);
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, false, 0, 13025729, 5000);
		SpriteLoader.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, false, 0, 14606302, 5000);
		SpriteLoader.drawRect((byte) 1, x + 3, y + 3, w - 5, h - 5, true, 0, 2237213, 5000);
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
			SpriteLoader.saveClip();
			SpriteLoader.setClip(contentWidth2 + 14, y + 5, w - 8, h - 10);
			DrawUtil.drawText(text, x + 4, y + 5, w - 8, h - 10, 0, 16777215);
			// While gemMode, the clip goes back to the dialog area instead of being reset, so
			// later drawing stays inside the dialog.
			if (gemMode) {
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
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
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
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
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
			SpriteLoader.drawRect((byte) 1, x + i, y + i, w - 2 * i, h - 2 * i, true, 0, colors[i], 5000);
		}
	}

	public static void fillRoundedRect(int x, int y, int w, int h, int color) {
		drawRoundedBox(x, y, w, h, color, color);
	}

	public static void showMessage(String text) {
		// Turning on taskUpdated makes drawPropPanel open the message window on its next paint.
		taskUpdated = true;
		lastMessage = new StringBuffer().append(text).append(" ").toString();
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
				SpriteLoader.drawText(title, x + w / 2, y + titleHeight - 2, 6, 16777215, 5000);
			} else {
				playMusic(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
			}
		} else {
			playVoice(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
		}

		SpriteLoader.setClip(x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6);
		// The body always shows lastMessage, which showMessage sets, rather than the title.
		DrawUtil.drawText(lastMessage, x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6, 0, -1);
		SpriteLoader.restoreClip();
	}

	public void fillTopRoundedRect(int x, int y, int w, int h, int color) {
		SpriteLoader.drawLine(x + 1, y + 1, x + w - 2, y + 1, 0, color, 5000);
		SpriteLoader.drawLine(x + 2, y, x + w - 3, y, 0, color, 5000);
		SpriteLoader.drawRect((byte) 1, x, y + 2, w, h - 2, true, 0, color, 5000);
	}

	public void drawUnitIcon(Graphics g, Unit unit, int x, int y, boolean isAlly) {
		Sprite2 sprite = null;
		if (isAlly) {
			// The icon sprites are shared, so every call rewrites their imageIndex before drawing.
			if (page == 3) {
				SkillEffect.skillIconSprite.imageIndex = 186;
				sprite = SkillEffect.skillIconSprite;
			} else {
				SkillEffect.skillIcon1Sprite.imageIndex = 187;
				sprite = SkillEffect.skillIcon1Sprite;
			}
		} else {
			if (page == 3) {
				SkillEffect.skillIconSprite.imageIndex = 189;
				sprite = SkillEffect.skillIconSprite;
			} else {
				SkillEffect.skillIcon1Sprite.imageIndex = 188;
				sprite = SkillEffect.skillIcon1Sprite;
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
			if (!SkillEffect.skillUpEffectSprite.isLastFrame()) {
				SkillEffect.skillUpEffectSprite.tick();
				SkillEffect.skillUpEffectSprite.drawAt(x + 11, y + 21, 5000);
			} else {
				// The promotion effect plays once per unit: the flag is cleared when the effect
				// finishes.
				unit.promoted = false;
			}
		}
	}

	public void locateMap(String label, String searchName) {
		page = 15;
		title = label;
		if (searchName != null) {
			// The search uses searchName when one is given, while title always keeps the
			// label passed in.
			label = searchName;
		}

		loadMapInfo();
		if (mapSprite == null) {
			mapSprite = SpriteLoader.loadSprite("mapsign.sprite", "mapsign.png");
			mapIconSprite = new Sprite2(mapSprite);
		}

		boolean found = false;

		for (int row = 0; row < dialogData.length; ++row) {
			for (int col = 0; col < dialogData[row].length; ++col) {
				if (dialogData[row][col].equals("")) {
					continue;
				}
				// labels carry one trailing character after the map name
				if (dialogData[row][col].substring(0, dialogData[row][col].length() - 1).equals(label)) {
					// Cells sit 91 px apart with a 20 px margin, so column 2 scrolls to 20 - 182 =
					// -162.
					mapX = (short) (20 - 91 * col);
					mapY = (short) (20 - 91 * row);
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
		if (!areaInfo.equals(areaName)) {
			// Before the grids are replaced, the enabled flags of the outgoing map are stored
			// under its name. They are only stored the first time, so a later visit to that map
			// gets the same array back.
			if ((areaName != "") && !cache.containsKey(areaName)) {
				cache.put(areaName, dialogFlags);
			}
			ConfigFile cfg = new ConfigFile();
			cfg.loadResource(new StringBuffer().append("/mapinfo/").append(areaInfo).toString());
			String size = cfg.getString("size", "");
			String[] sizeParts = DrawUtil.splitString(size, ',');
			System.out.println(new StringBuffer().append(size).append(" ------------------------ ").append(sizeParts[0]).append(" ").append(sizeParts[1]).toString());
			// The "size" entry is read as "rows,cols"; an entry with fewer than two parts fails
			// here.
			int rows = Integer.parseInt(sizeParts[0]);
			int cols = Integer.parseInt(sizeParts[1]);
			if (areaInfo != "") {
				if (cache.containsKey(areaInfo)) {
					dialogFlags = (boolean[][]) cache.get(areaInfo);
				} else {
					dialogFlags = new boolean[rows][cols];
				}
			}

			dialogData = new String[rows][cols];
			mapPoints = new short[rows][cols];
			// This matches the 91 px cell pitch plus an 80 px border: 3 rows give 80 + 273 = 353.
			mapHeight = (short) (80 + 91 * rows);
			mapWidth = (short) (80 + 91 * cols);
			String names = cfg.getString("mapName", "");
			String links = cfg.getString("mapLink", "");
			String[] nameParts = DrawUtil.splitString(names, ',');
			String[] linkParts = DrawUtil.splitString(links, ',');
			mapName = cfg.getString("name", "地图名");
			for (int idx = 0; idx < nameParts.length; ++idx) {
				// Names fill the grid row by row, so with 4 columns entry 5 lands at row 1, column
				// 1. A name of "0" marks an empty cell. mapLink needs at least as many entries as
				// mapName.
				dialogData[idx / cols][idx % cols] = nameParts[idx].equals("0") ? "" : nameParts[idx];
				mapPoints[idx / cols][idx % cols] = Short.parseShort(linkParts[idx]);
			}

			areaName = areaInfo;
		}
	}

  private void drawMapGrid(Graphics g)
  {
    short width = contentWidth;
    int height = dialogHeight + SpriteLoader.getHeight(206) - 3;
    short left = contentWidth2;
    byte top = contentY;
    drawFrame((short)13, left, top, width, height, 2237213);
    SpriteLoader.drawText(mapName, left + width / 2, top + 7, 2, 16777215, 5000);

    // underline below the title
    SpriteLoader.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 2, left + width - 4, top + 7 + GameCanvas.fontHeight + 2, 0, 15329769, 5000);
    SpriteLoader.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 3, left + width - 4, top + 7 + GameCanvas.fontHeight + 3, 0, 15329769, 5000);
    SpriteLoader.drawLine(left + 5, top + 7 + GameCanvas.fontHeight + 4, left + width - 5, top + 7 + GameCanvas.fontHeight + 4, 0, 9672851, 5000);

    // The view starts just below the third underline, which sits at top + fontHeight + 11.
    int viewY = top + 5 + 4 + 3 + GameCanvas.fontHeight + 2;
    int viewX = left + 7;
    int viewWidth = width - 14;
    // This leaves a 5-pixel margin between the view and the bottom of the frame.
    int viewHeight = height - viewY - 5 + top;
    SpriteLoader.setClip(viewX, viewY, viewWidth, viewHeight);

    // keep the scroll position inside the map
    mapX = ((short)Math.min(mapX, 0));
    mapY = ((short)Math.min(mapY, 0));
    mapX = ((short)Math.max(mapX, -mapWidth + viewWidth));
    mapY = ((short)Math.max(mapY, -mapHeight + viewHeight));

    int areaX = 3;
    int areaY = 10;
    int areaWidth = width - 6;
    int areaHeight = height - 23;
    for (int row = 0; row < dialogData.length; row++)
    {
      for (int col = 0; col < dialogData[row].length; col++)
      {
        if (!dialogData[row][col].equals(""))
        {
          int showMarker = 1;
          // Cells sit on a 91-pixel pitch: 80 pixels of box and an 11-pixel gap, after a 40-pixel
          // margin. For example, column 2 starts at mapX + 222, relative to the frame.
          int cellX = mapX + 91 * col + 40;
          int cellY = mapY + 91 * row + 40;
          // Both rectangles are relative to the frame, so left and top are added only after
          // clipping against the area.
          if (DrawUtil.rectOverlap(cellX, cellY, 80, 80, areaX, areaY, areaWidth, areaHeight))
          {
            int x1 = Math.max(cellX, 3) + left;
            int y1 = Math.max(cellY, 10) + top;
            int x2 = Math.min(cellX + 80, width - 3) + left;
            int y2 = Math.min(cellY + 80, height) + top;
            SpriteLoader.drawRect((byte)1, x1, y1, x2 - x1, y2 - y1, true, 0, 9013641, 5000);
            SpriteLoader.drawRect((byte)1, x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, true, 0, 6579300, 5000);

            // the last character of a cell label is its marker type
            String label = dialogData[row][col].substring(0, dialogData[row][col].length() - 1);
            int actionShift = 0;
            if (label.equals(title))
            {
              // The selected cell uses the icon action one below the normal one: marker '2' gives
              // action 3 and marker '3' gives action 2.
              actionShift = -1;
              SpriteLoader.drawRect((byte)1, x1 + 4, y1 + 4, x2 - x1 - 8, y2 - y1 - 8, true, 0, 11316396, 5000);
              if (!label.startsWith("#"))
              {
                // The label is drawn as a shadow offset by (1,1), then again in the highlight
                // colour.
                SpriteLoader.drawText(label, cellX + 41 + left, cellY + 73 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 6579300, 5000);
                SpriteLoader.drawText(label, cellX + 40 + left, cellY + 72 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 16777215, 5000);
              }
            }
            else
            {
              if ((!label.startsWith("#")) && (dialogFlags[row][col]))
              {
                SpriteLoader.drawText(label, cellX + 41 + left, cellY + 73 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 6579300, 5000);
                SpriteLoader.drawText(label, cellX + 40 + left, cellY + 72 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 9013641, 5000);
              }
              // A cell whose label equals inputText shows mapIconSprite in place of its marker,
              // and showMarker suppresses the marker below.
              if (inputText.equals(label))
              {
                showMarker = 0;
                mapIconSprite.setAction(0);
                mapIconSprite.tick();
                mapIconSprite.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
            }
            // The marker character '1', or any character other than '2' or '3', draws no icon.
            if ((showMarker != 0) && (dialogData[row][col].charAt(dialogData[row][col].length() - 1) != '1'))
            {
              if (dialogData[row][col].charAt(dialogData[row][col].length() - 1) == '2')
              {
                mapSprite.setAction(4 + actionShift);
                mapSprite.tick();
                mapSprite.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
              else if (dialogData[row][col].charAt(dialogData[row][col].length() - 1) == '3')
              {
                mapSprite.setAction(2 + actionShift);
                mapSprite.tick();
                mapSprite.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
            }
          }
          // This overlap test uses the full 91-pixel pitch rather than 80, so arrows drawn in the
          // gap still show when only that gap is inside the area.
          if ((mapPoints[row][col] != 0) && (DrawUtil.rectOverlap(cellX, cellY, 91, 91, areaX, areaY, areaWidth, areaHeight)))
          {
            int x1 = cellX + left;
            int y1 = cellY + top;
            int x2 = cellX + 80 + left;
            int y2 = cellY + 80 + top;
            // each decimal digit of the flag is one connection arrow
            int[] arrows = { mapPoints[row][col] / 10, mapPoints[row][col] % 10 };
            for (int k = 0; k < arrows.length; k++)
            {
              if (arrows[k] != 0)
              {
                switch (arrows[k])
                {
                case 2:
                  SpriteLoader.drawIcon(55, x1 + 40, y2 + 5, 3, 0, 5001);
                  break;
                case 4:
                  SpriteLoader.drawIcon(55, x2 + 5, y1 + 40, 3, 5, 5001);
                  break;
                case 6:
                  SpriteLoader.drawIcon(56, x1 - 6, y2 + 5, 3, 0, 5001);
                  break;
                case 8:
                  SpriteLoader.drawIcon(56, x1 + 40 + 26 + 19, y2 + 5, 3, 2, 5001);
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
    SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private void pollDirectionKeys()
  {
    // Only the first matching key in this order acts on each call. Direction keys repeat while
    // held, and the two open keys are consumed so that one press opens only once. Scrolling moves
    // 20 pixels per step and is clamped the next time the grid is drawn.
    if (KeyState.isKeyDown(8200))
      this.mapY += 20;
    else if (KeyState.isKeyDown(16896))
      this.mapY -= 20;
    else if (KeyState.isKeyDown(32800))
      this.mapX += 20;
    else if (KeyState.isKeyDown(65664))
      this.mapX -= 20;
    else if (KeyState.consumeKey(524288))
      open(0);
    else if (KeyState.consumeKey(16))
      open(0);
  }

  private void drawStatsPanel(Graphics g, int x, int y)
  {
    // initLayout loads iconSprite, so a null iconSprite means the layout has not been built yet.
    if (this.iconSprite == null)
      initLayout();

    int i1 = x + 10;
    int i2 = y + 48;
    int i3 = contentWidth - 20;
    int i4 = 52;
    drawToggleBox(i1, i2, i3, i4, this.mode == 0);
    drawRoundedBox(i1 + 12, i2 + 2, 44, 48, 2237213, 4408131);
    int i5 = DrawUtil.digitIds[0];
    for (int i6 = 0; i6 < 3; i6++) {
      int i7 = i2 + 3 + i6 * 17;
      fillToggleRect(i1 + 111, i7, 41, 12, this.mode == 0);
      playMusic(i1 + 68, i7, 10 + i6);
      if (i6 == 0) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.level).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 1, 2);
      } else if (i6 == 1) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.exp).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      } else if (i6 == 2) {
        DrawUtil.drawDigitStringAligned(i5, new StringBuffer().append(this.player.expForNextLevel()).append("").toString(), i1 + 111 + 20, i7 + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      }
    }
    this.iconSprite.setAction(0);
    this.iconSprite.tick();
    this.iconSprite.drawAt(x + 45, y + 95, 5000);

    playMusic(i1 + 105, i2 + 54, 8);
    DrawUtil.drawNumberString(11, new StringBuffer().append("").append(this.menuScrollLimit).toString(), i1 + 155, i2 + 59, 5000);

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
      fillToggleRect(i9 + 44, i10 + 4 + i11 * 15, 34, 11, this.mode == 0);
      playMusic(i9 + 12, i10 + 3 + i11 * 15, 13 + i11 * 2);
      fillToggleRect(i9 + 119, i10 + 4 + i11 * 15, 34, 11, this.mode == 0);
      playMusic(i9 + 87, i10 + 3 + i11 * 15, 14 + i11 * 2);
    }
    for (int i11 = 0; i11 < 3; i11++) {
      int i12 = i9 + 12 + 50;
      int i13 = i9 + 12 + 50 + 75;
      int i14 = i10 + 6 + i11 * 15;

      int i15 = 0;
      short s = 0;
      if (i11 == 0) {
        i15 = ((Monster)this.player).attack;
        s = this.player.damage;
      } else if (i11 == 1) {
        i15 = this.player.hp2;
        s = this.player.energy;
      } else if (i11 == 2) {
        i15 = this.player.attackBonus;
        s = this.player.attackSpeed;
      }

      int i16 = DrawUtil.digitIds[0];
      // slotValues holds one bonus per value, two per row, so it needs at least 6 entries. A
      // positive bonus switches the digit set to 150 and is added to the shown value.
      if (this.slotValues[(i11 * 2)] > 0)
        i16 = 150;
      DrawUtil.drawDigitStringAligned(i16, new StringBuffer().append(i15 + this.slotValues[(i11 * 2)]).append("").toString(), i12, i14, 7, 7, 5000, 0xFFFFFFFF, 2);

      i16 = DrawUtil.digitIds[0];
      if (this.slotValues[(i11 * 2 + 1)] > 0)
        i16 = 150;
      DrawUtil.drawDigitStringAligned(i16, new StringBuffer().append(s + this.slotValues[(i11 * 2 + 1)]).append("").toString(), i13, i14, 7, 7, 5000, 0xFFFFFFFF, 2);
    }
  }

  public static void drawSelectionList(Graphics g)
  {
    if (busy == true)
    {
      // skillCostBuffer holds the centre x, top y, width and height. The border is drawn starting half
      // the width to the left of the centre.
      drawFramedBox(skillCostBuffer[0] - skillCostBuffer[2] / 2, skillCostBuffer[1], skillCostBuffer[2], skillCostBuffer[3]);

      // Rows are fontHeight + 3 pixels apart. The highlight frame follows actionIndex.
      drawFrameBorder(skillCostBuffer[0], skillCostBuffer[1] + 4 + (GameCanvas.fontHeight + 3) * actionIndex, skillCostBuffer[2] - 12, GameCanvas.fontHeight + 4);

      // Each entry in actionCommandsList is an index into itemNames.
      for (int i = 0; i < actionCommandsList.length; i++)
        SpriteLoader.drawText(itemNames[actionCommandsList[i]], skillCostBuffer[0], skillCostBuffer[1] + 6 + (GameCanvas.fontHeight + 3) * i, 2, i == actionIndex ? 15329769 : 9736591, 5000);
    }
  }

  /**
   * x is the horizontal centre. This draws top and bottom bars, side bars at plus and minus half
   * the width, and a 2x2 dot inside each corner.
   */
  private static void drawFrameBorder(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    SpriteLoader.drawRect((byte)0, paramInt1, paramInt2, paramInt3 - 4, 2, true, 2, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 + 2 - paramInt3 / 2 - 2, paramInt2 + 2, 2, paramInt4 - 4, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 + paramInt3 / 2 - 2, paramInt2 + 2, 2, paramInt4 - 4, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1, paramInt2 + paramInt4 - 2, paramInt3 - 4, 2, true, 2, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 - paramInt3 / 2 + 1, paramInt2 + 1, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 + paramInt3 / 2 - 3, paramInt2 + 1, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 - paramInt3 / 2 + 1, paramInt2 + paramInt4 - 3, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, paramInt1 + paramInt3 / 2 - 3, paramInt2 + paramInt4 - 3, 2, 2, true, 0, 16776453, 5000);
  }

  public void initLayout()
  {
    selectedProp = null;

    page = 0;
    this.selectedSlot = 0;

    this.scrollRow = 0;
    this.slotIds = new short[6];
    this.rowOffsets = new short[] { 14, 75, 75, 75, 19, 19, 19, 19, 19, 107, 107, 107, 107 };

    this.columnOffsets = new short[] { 16, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176 };

    // Both arrays are rebuilt from literals just above, so calling initLayout again shifts them by
    // offsetX2 and offsetY once, never twice.
    for (int i = 0; i < this.rowOffsets.length; i++) {
      this.rowOffsets[i] += offsetX2;
      this.columnOffsets[i] += offsetY;
    }

    this.iconSprite = new Sprite2(this.player.sprite);
    this.panelSprite = new Sprite2(this.player.bodySprite);
  }



  public void resetState()
  {
    page = 90;
    actionIndex = 0;
    dialogStep = 0;
    statValue = -1;

    fileState = page;
  }

  public void enterStateOne()
  {
    // The task panel is refreshed before category switches to 100.
    updateTaskPanel();
    page = 100;

    System.out.println(new StringBuffer().append("state1--------: ").append(page).toString());
  }

  private void updateTaskPanel() {
    if (this.equipCursor == null) {
      this.equipCursor = new ItemMenu(this, (byte)13, 1, contentWidth2 + 10, contentY + 26, 164, 106, 0, 5);

      this.equipCursor.setAllColors(4408131, 12500670, 4408131, 12500670);

      this.equipCursor.setFocused(true);
      this.equipCursor.setActive(true);
      this.equipCursor.visibleRows = 3;

      this.equipCursor.setDescription("任务描述", 0, 112);

      this.equipCursor.setCellBounds(7, 17, 145, GameCanvas.fontHeight);
    }
    // The panel is created once, but its entries are rebuilt from GameWorld.cellList on every call
    // so they match the current list.
    this.equipCursor.clear();

    for (int i = 0; i < GameWorld.cellList.size(); i++)
      this.equipCursor.addItem(((LevelData)GameWorld.cellList.elementAt(i)).description);
  }

  private void drawTaskPanel(Graphics g)
  {
    if (this.equipCursor != null)
      this.equipCursor.paint();
  }

  private void drawDialogPanel(Graphics g)
  {
    // While another dialog or the log covers the screen, nothing is drawn here and a redraw is
    // requested for later.
    if ((this.dialogPending) || (GameCanvas.logVisible)) {
      repaintNeeded = true;
      return;
    }
    int i = (GameCanvas.fontHeight + 6) * this.scriptQueue.size() + 20;
    int j = offsetY;
    int k = dialogHeight;
    if (i > dialogHeight)
    {
      j = offsetY - (i - dialogHeight) / 2;
      k = i;
    }

    drawFrame((short)13, contentWidth2, contentY, contentWidth, dialogHeight, 2237213);

    // A statValue of -1 means no entry is open, so the note list is shown instead of the
    // detail view.
    if (statValue == -1) {
      this.taskPanel.paint();
    } else {
      needsRefresh = true;
      int i1 = 18;
      int n = 165;
      if (this.noteExtras != null)
        for (int i2 = 0; i2 < this.noteExtras.length; i2++) {
          int i3 = 0;
          // The selected extra line is drawn one pixel higher.
          if (actionIndex == i2) {
            i3 = -1;
          }
          SpriteLoader.drawText(this.noteExtras[i2], offsetX2 + contentWidth / 2, offsetY + i1 + 2 + i3, 2, 16777215, 5000);

          i1 += GameCanvas.fontHeight + 10;
          n -= GameCanvas.fontHeight + 10;
        }
      int i4 = contentWidth2 + 10;
      int i5 = contentY + 10;
      int i6 = contentWidth - 20;
      // The text area stops above the bottom row, which holds the two soft-key labels.
      int i7 = dialogHeight - 5 - GameCanvas.fontHeight - 10;

      String str = "点播";
      if (mapState == 11) {
        str = "兑换";
      }
      // The clip is saved and restored so that text clipping does not leak into the frame and
      // labels drawn after it.
      SpriteLoader.saveClip();
      SpriteLoader.setClip(i4, i5, i6, i7);

      DrawUtil.drawText(this.buttonLabels[actionIndex], i4, i5, i6, i7, 0, 16777215);

      SpriteLoader.restoreClip();

      // Each soft-key label is drawn twice: a black copy offset by 1 pixel first, then the
      // coloured text on top.
      SpriteLoader.drawText(str, contentWidth2 + 5, contentY + dialogHeight - 5 + 1, 4, 0, 5000);

      SpriteLoader.drawText(str, contentWidth2 + 5, contentY + dialogHeight - 5, 4, 16711680, 5000);

      SpriteLoader.drawText("返回", contentWidth2 + contentWidth - 5 + 1, contentY + dialogHeight - 5 + 1, 5, 0, 5000);

      SpriteLoader.drawText("返回", contentWidth2 + contentWidth - 5, contentY + dialogHeight - 5, 5, 16777215, 5000);
    }
  }

  public static void playSmsSound(String paramString)
  {
    // The script is loaded on first use and reused on later calls.
    if (activeScript == null) {
      activeScript = SpriteLoader.loadScript("/gamess/sms.s", canvas);
    }
    activeScript.run(paramString);
  }

    public void loadShopItems(int type, int minLevel, int maxLevel) {
        this.scrollRow = 0;
        this.selectedSkillIndex = 0;
        this.columnCount = 2;
        this.notePage = 1;
        String[] ids;
        String[] levels;
        {
            Vector itemIds = new Vector();
            int weaponCount = 0;
            switch (type) {
                case 0:
                    if (Item.weaponDb == null) {
                        Item.weaponDb = DrawUtil.loadTable("/gamedb/weapon.db");
                    }
                    ids = DrawUtil.getColumn(Item.weaponDb, 0);
                    levels = DrawUtil.getColumn(Item.weaponDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        // Bubble sort by numeric level, ascending. The id swap mirrors the level
                        // swap so that ids[k] and levels[k] always describe the same row. A
                        // non-numeric level makes Integer.parseInt throw NumberFormatException.
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        // Both bounds are inclusive, so minLevel == maxLevel picks exactly that
                        // level. Because the list is already sorted, itemIds comes out in
                        // ascending level order.
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                case 1:
                    if (Item.recoveryDb == null) {
                        Item.recoveryDb = DrawUtil.loadTable("/gamedb/recovery.db");
                    }
                    ids = DrawUtil.getColumn(Item.recoveryDb, 0);
                    levels = DrawUtil.getColumn(Item.recoveryDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            System.out.println("id:" + ids[k] + " lv:" + level);
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                //普通道具
                case 2:
                    if (Item.physicDb == null) {
                        Item.physicDb = DrawUtil.loadTable("/gamedb/physic.db");
                    }
                    ids = DrawUtil.getColumn(Item.physicDb, 0);
                    levels = DrawUtil.getColumn(Item.physicDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    break;
                case 5:
                    if (Item.weaponDb == null) {
                        Item.weaponDb = DrawUtil.loadTable("/gamedb/weapon.db");
                    }
                    ids = DrawUtil.getColumn(Item.weaponDb, 0);
                    levels = DrawUtil.getColumn(Item.weaponDb, 2);
                    // 按等级排序
                    for (int pass = 0; pass < levels.length; ++pass) {
                        for (int j = 1; j < levels.length - pass; ++j) {
                            if (Integer.parseInt(levels[j - 1]) > Integer.parseInt(levels[j])) {
                                String tmpLevel = new String(levels[j - 1]);
                                levels[j - 1] = new String(levels[j]);
                                levels[j] = new String(tmpLevel);

                                String tmpId = new String(ids[j - 1]);
                                ids[j - 1] = new String(ids[j]);
                                ids[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < ids.length; ++k) {
                        int level = Integer.parseInt(levels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(ids[k]);
                        }
                    }
                    // For type 5, weapons are placed first and recovery items after them.
                    // weaponCount marks the boundary that the bag loop uses to pick the item type
                    // for each slot.
                    weaponCount = itemIds.size();
                    if (Item.recoveryDb == null) {
                        Item.recoveryDb = DrawUtil.loadTable("/gamedb/recovery.db");
                    }
                    String[] recoveryIds = DrawUtil.getColumn(Item.recoveryDb, 0);
                    String[] recoveryLevels = DrawUtil.getColumn(Item.recoveryDb, 2);
                    for (int pass = 0; pass < recoveryLevels.length; ++pass) {
                        for (int j = 1; j < recoveryLevels.length - pass; ++j) {
                            if (Integer.parseInt(recoveryLevels[j - 1]) > Integer.parseInt(recoveryLevels[j])) {
                                String tmpLevel = new String(recoveryLevels[j - 1]);
                                recoveryLevels[j - 1] = new String(recoveryLevels[j]);
                                recoveryLevels[j] = new String(tmpLevel);

                                String tmpId = new String(recoveryIds[j - 1]);
                                recoveryIds[j - 1] = new String(recoveryIds[j]);
                                recoveryIds[j] = new String(tmpId);
                            }
                        }
                    }
                    for (int k = 0; k < recoveryIds.length; ++k) {
                        int level = Integer.parseInt(recoveryLevels[k]);
                        if (level >= minLevel && level <= maxLevel) {
                            itemIds.addElement(recoveryIds[k]);
                        }
                    }
                    break;
            }
            int itemType = type;
            //武器为0 恢复道具为1
            this.propSlots = new Item[16];
            // The bag and confirmButton both hold 16 entries. Any matches beyond 16 are dropped. For a
            // type other than 0, 1, 2 or 5, itemIds stays empty and every bag slot stays null.
            for (int slot = 0; slot < this.propSlots.length && slot < itemIds.size(); ++slot) {
                if (type == 5) {

                    // Type 5 mixes two tables. With 3 matching weapons, slots 0 to 2 are created
                    // as type 0 and slot 3 onward as type 1.
                    if (slot < weaponCount) {
                        itemType = 0;
                    } else {
                        itemType = 1;
                    }
                }
                this.propSlots[slot] = Item.createItem
                        (itemType, Integer.parseInt((String) itemIds.elementAt(slot)), 1);
            }
        }

        this.slotIds = new short[7];
        page = 60;
        this.itemGrid = new short[2][];
        this.equipGrid = new short[2][];
        this.itemGrid[0] = new short[14];
        this.equipGrid[0] = new short[14];
        this.itemGrid[1] = new short[12];
        this.equipGrid[1] = new short[12];

        for (int i = 0; i < this.itemGrid[0].length; ++i) {
            this.itemGrid[0][i] = (short) (21 + i % 7 * 19 + offsetX2);
            this.equipGrid[0][i] = (short) (15 + i / 7 * 19 + offsetY);
        }

        for (int i = 0; i < this.itemGrid[1].length; ++i) {
            this.itemGrid[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            this.equipGrid[1][i] = (short) (89 + i / 6 * 19 + offsetY);
        }

        this.rowOffsets = new short[]{
                (short) (4), (short) (14),
                (short) (96),
                (short) (6), (short) (19), (short) (19), (short) (19),
                (short) (93), (short) (93), (short) (93)};
        this.columnOffsets = new short[]{
                (short) (16), (short) (64), (short) (64), (short) (90),
                (short) (140), (short) (156), (short) (172),
                (short) (140), (short) (156), (short) (172)};

        // Grid 0 is 7 columns by 2 rows with a 19 px pitch. For example, i = 8 gives column 1, row
        // 1, so x = 40 + offsetX2 and y = 41 + offsetY.
        for (int i = 0; i < this.itemGrid[0].length; ++i) {
            this.itemGrid[0][i] = (short) (21 + i % 7 * 19 + offsetX2);
            this.equipGrid[0][i] = (short) (22 + i / 7 * 19 + offsetY);
        }

        // Grid 1 is 6 columns by 2 rows. For example, i = 7 gives column 1, row 1, so x = 44 +
        // offsetX2 and y = 122 + offsetY.
        for (int i = 0; i < this.itemGrid[1].length; ++i) {
            this.itemGrid[1][i] = (short) (25 + i % 6 * 19 + offsetX2);
            this.equipGrid[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        this.rowOffsets = new short[]{
                (short) (7), (short) (14),
                (short) (96),
                (short) (7), (short) (19), (short) (19), (short) (19),
                (short) (93), (short) (93), (short) (93)};
        this.columnOffsets = new short[]{
                (short) (6), (short) (71), (short) (71), (short) (87),
                (short) (153), (short) (169), (short) (185),
                (short) (153), (short) (169), (short) (185)};


        // columnOffsets is indexed by rowOffsets.length, so both arrays must keep the same length. The
        // offsets are added in place, so this loop must run exactly once after the final arrays
        // are assigned.
        for (int i = 0; i < this.rowOffsets.length; ++i) {
            this.rowOffsets[i] += offsetX2;
            this.columnOffsets[i] += offsetY;
        }

        this.initButtons();
    }

    private void initButtons() {
        short left = contentWidth2;
        byte top = contentY;

        int x = left + 10;
        int y = top + 29;
        // Index 8 of buttons serves as the framed panel that starts focused and active. The other
        // two menus created here start inactive.
        this.buttons[8] = new ItemMenu(this, (byte) 1, 1,
                x, y, contentWidth - 20, 45, 0, 0);
        this.buttons[8].setAllColors(6579300, 4671303, 3355443, 3355443);
        this.buttons[8].addItem("");
        this.buttons[8].setFocused(true);
        this.buttons[8].setActive(true);
        this.confirmButton = new ItemMenu(this, (byte) 0, 8,
                x + 3, y + 4, 17, 17, 3, 3);
        this.confirmButton.setAllColors(6053208, 12500670, 2237213, 3750201);

        // One entry per bag slot, so the count matches the 16 entries of propSlots.
        for (int i = 0; i < 16; ++i) {
            this.confirmButton.addItem("buyProp" + i);
        }

        this.confirmButton.setFocused(true);
        this.confirmButton.setActive(false);

        int lowerY = top + 115;
        this.upgradeButton = new ItemMenu(this, (byte) 10, 3, x + 4, lowerY - 12, 25, 11, 3, 0);
        this.upgradeButton.setAllColors(3947833, 7697781, 3947833, 5066061);

        for (int i = 0; i < 3; ++i) {
            this.upgradeButton.addItem("");
        }

        this.upgradeButton.setFocused(false);
        this.upgradeButton.setActive(false);

        // upgradeOptions must already be allocated. This loop only fills its slots, and each menu
        // records its own index in currentPage.
        for (int i = 0; i < this.upgradeOptions.length; ++i) {
            this.upgradeOptions[i] = new ItemMenu(this, (byte) 0, 8, x + 4, lowerY + 4, 17, 17, 3, 3);

            this.upgradeOptions[i].setAllColors(6053208, 12500670, 2237213, 3750201);

            for (int j = 0; j < 16; ++j) {
                this.upgradeOptions[i].addItem("prop" + j);
            }

            this.upgradeOptions[i].setFocused(false);
            this.upgradeOptions[i].setActive(false);
            this.upgradeOptions[i].currentPage = i;
        }
    }

    /**
     * A null data array only clears busy and leaves the previous actionCommandsList and skillCostBuffer in
     * place.
     */
    public static void setData(int[] data, int v) {
        confirmOpen = false;
        if (data != null) {
            skillPoints = (short) v;
            actionIndex = 0;
            busy = true;
            actionCommandsList = data;
            skillCostBuffer[0] = (short) (offsetX2 + contentWidth / 2);
            skillCostBuffer[1] = (short) (offsetY + 44);
            // The box is six characters wide, and each code gets one text line plus 3 px, with 8
            // px padding. For example, 4 codes with fontHeight 12 give 15 * 4 + 8 = 68.
            skillCostBuffer[2] = (short) (GameCanvas.charWidth * 6);
            skillCostBuffer[3] = (short) ((GameCanvas.fontHeight + 3) * actionCommandsList.length + 8);
        } else {
            busy = false;
        }
    }

    public void openScreen(int x, int y) {
        this.vipMode = true;
        skillPoints = 100;
        actionIndex = 0;
        actionCommandsList = new int[4];
        SpriteLoader.setAlpha(220);
        skillCostBuffer[0] = (short) (offsetX2 + contentWidth / 2);
        skillCostBuffer[2] = (short) 20;
        skillCostBuffer[3] = (short) 68;
        // This is computed after skillCostBuffer[3] because it centres the box vertically on that
        // height. With dialogHeight 200, it lands at offsetY + 66.
        skillCostBuffer[1] = (short) (offsetY + dialogHeight / 2 - skillCostBuffer[3] / 2);
    }

    public void addMessage(String msg) {
        this.pendingMessages.addElement(msg);
        this.dialogPending = true;
        this.messageStep = 12;
        // -1 marks a message without a timed mode. addTimedMessage stores its mode here instead.
        this.messageTimer = -1;
    }

    public void addTimedMessage(String msg, int v) {
        this.pendingMessages.addElement(msg);
        this.dialogPending = true;
        this.messageStep = 12;
        this.messageTimer = (byte) v;
    }

    public void clearMessages() {
        this.pendingMessages.removeAllElements();
        this.dialogPending = false;
        this.messageTimer = -1;
    }


    public void onEvent(ScriptContext reader, String event) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Menu    " + event);
        if (event.equals("setNoteOption")) {
            int count = reader.readInt();
            visitedMaps = new byte[count];
            scriptQueue.removeAllElements();
            // The loop counts down, but the write index count - i - 1 runs 0 to count - 1, so
            // visitedMaps keeps the order the values were read. Each entry is read as an int
            // followed by a string, and that pairing must match the writer.
            for (int i = count - 1; i >= 0; --i) {
                visitedMaps[count - i - 1] = (byte) reader.readInt();
                scriptQueue.addElement(reader.readString());
            }
            // taskPanel is built only on the first call. Later calls refresh visitedMaps and
            // messages only.
            if (taskPanel == null) {
                this.taskPanel = new ItemMenu(this, (byte) 12,
                        1, contentWidth2 + 10, contentY + 10, 164,
                        GameCanvas.fontHeight + 4, 0, 5);
                this.taskPanel.setAllColors(6579300, 4671303, 4605510,
                        3552822);
                for (int i = 0; i < scriptQueue.size(); ++i) {
                    this.taskPanel.addItem((String) scriptQueue.elementAt(i));
                }
                this.taskPanel.setFocused(true);
                this.taskPanel.setActive(true);
            }
            page = 90;
        } else if (event.equals("initNote")) {
            // The layer is pushed before the two ints are read. The reader is kept in pendingScript and
            // released with setWaiting(false) as the last step.
            enterScreen();
            GameCanvas.pushLayer(this);
            GameCanvas.hideCursor();
            fileState = (byte) reader.readInt();
            dialogStep = (byte) reader.readInt();
            startNote(dialogStep, fileState);
            pendingScript = reader;
            reader.setWaiting(false);
        } else if (event.equals("getSelect")) {
            reader.putInt(mapState);
        } else if (event.equals("getNoteState")) {
            reader.putInt(statValue);
        } else if (event.equals("getNoteSelect")) {
            reader.putInt(actionIndex);
        } else if (event.equals("setNoteInfo")) {
            String priceList = reader.readString();
            String progressText = reader.readString();
            // An empty string sets noteExtras to null rather than to an empty array, so readers of
            // noteExtras must check for null.
            if (progressText.equals("")) {
                noteExtras = null;
            } else {
                noteExtras = DrawUtil.splitString(progressText, '|');
            }
            buttonLabels = DrawUtil.splitString(priceList, '|');
            int priceCode = reader.readInt();
            // The int packs the prices as decimal digits. For example, 7 gives {7} and 12 gives
            // {1, 2}.
            buttonIds = new byte[priceCode / 10 + 1];
            if (buttonIds.length == 1) {
                buttonIds[0] = (byte) (priceCode % 10);
            } else {
                buttonIds[0] = (byte) (priceCode / 10);
                buttonIds[1] = (byte) (priceCode % 10);
            }
            // This is read after the price int, so the field order must match the writer.
            statValue = (byte) reader.readInt();
            page = 90;
        } else if (event.equals("updateInfo")) {
            String labels = reader.readString();
            String extras = reader.readString();
            if (extras.equals("")) {
                this.noteExtras = null;
            } else {
                this.noteExtras = DrawUtil.splitString(extras, '|');
            }
            this.buttonLabels = DrawUtil.splitString(labels, '|');
        } else if (event.equals("setCue")) {
            reader.readBoolean();
            addTimedMessage(reader.readString(), 20);
        } else if (event.equals("sendSms")) {
            reader.setWaiting(false);
            activeScript = reader;
            // -1 means pending until Payment.request returns. Then 1 means it returned true and 0
            // means it returned false.
            selectedButton = -1;
            skillMode = true;
            if (Payment.request(BeginMidlet.getInstance(), GameCanvas.getInstance(), tipTitle, "102", "19", tipText, "01", tipTimer)) {
                selectedButton = 1;
            } else {
                selectedButton = 0;
            }
        } else if (event.equals("return")) {
            handleCancel();
        } else if (event.equals("setRevival")) {
            scriptRunning = reader.readBoolean();
            if (scriptRunning) {
                this.player.alive = true;
                // Revival is applied only when the flag read is true. A false flag leaves the
                // player's state untouched.
                this.player.stateTimer = 20;
            }
        } else if (event.equals("getIsBuyNote")) {
            reader.setReturn(noteOpen);
        } else if (event.equals("addBuyEquip")) {
            // Skipping items already owned keeps the same equipment from being added to the bag
            // twice.
            if (noteItem != null && Item.countItems(noteItem.state, noteItem.accel) == 0) {
                Item.pickUpWeapon(noteItem);
            }
        } else if (event.equals("getBuyEquipName")) {
            // Nothing is written when noteItem is null.
            if (noteItem != null) {
                reader.putString(noteItem.name);
            }
        } else if (event.equals("setReturnState")) {
            fileState = (byte) reader.readInt();
        } else if (event.equals("getReturnState")) {
            reader.putInt(fileState);
        } else if (event.equals("getNoteMoney")) {
            // This requires setNoteInfo to have run, and actionIndex must be below
            // buttonIds.length. Otherwise the index is out of range.
            reader.putInt(buttonIds[actionIndex]);
        } else if (event.equals("returnSend")) {
            isTag = true;
        } else if (event.equals("setUC")) {
            // Read order is amount, then account, then code, and it must match the writer.
            tipTimer = reader.readInt();
            tipText = reader.readString();
            tipTitle = reader.readString();
        } else if (event.equals("updatePaidMoney")) {
            Payment.updatePaidMoney(tipText, 0);
        }
    }

    public static void startNote(int menu, int state) {
        fileState = (byte) state;
        mapState = (byte) menu;
        actionIndex = 0;

        playSmsSound("main");
    }

    public void run() {
        skillMode = true;
        MessageConnection connection = null;

        try {
            String address;
            if (this.noteTitle.startsWith("sms://")) {
                address = this.noteTitle;
            } else {
                address = "sms://" + this.noteTitle;
            }

            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
                this.selectedButton = 0;
                return;
            }
            message.setAddress(address);
            message.setPayloadText(this.noteText);
            connection.send(message);
        } catch (IOException e) {
            this.selectedButton = 0;
            return;
        } catch (Throwable e) {
            this.selectedButton = 0;
            return;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                this.selectedButton = 0;
                return;
            }

            // The result is 1 only after both send and close have succeeded.
            this.selectedButton = 1;
        } else {
            this.selectedButton = 0;
        }
    }

    /**
     * The first line is a fixed heading. Requirement codes 1 to 6 map to labels, and an unknown
     * code adds no line. A null item changes nothing.
     */
    public void showRequirements(Item item) {
        if (item != null) {
            this.running = true;
            if (this.tasks == null) {
                this.tasks = new Vector();
            }

            this.tasks.removeAllElements();
            this.tasks.addElement("无法装备");

            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.tasks.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.tasks.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.tasks.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.tasks.addElement("精力需求：" + item.requirementValues[i]);
                        break;
                    case 5:
                        this.tasks.addElement("需求：无");
                        break;
                    case 6:
                        this.tasks.addElement("等级需求：" + item.requirementValues[i]);
                }
            }

        }
    }

    public void drawInfo(Graphics g) {
        if (this.running) {
            int size = this.tasks.size();
            int left = offsetX2;
            // The box sits above the vertical middle and grows upward with each line. For example,
            // with dialogHeight 200, fontHeight 12 and 3 lines, top = offsetY + 49 and height = 12
            // + 13 * 3 = 51.
            int top = offsetY + dialogHeight / 2 - GameCanvas.fontHeight * size - 15;
            drawFramedBox(left, top, contentWidth, 12 + (GameCanvas.fontHeight + 1) * size);
            for (int i = 0; i < size; ++i) {
                SpriteLoader.drawText((String) this.tasks.elementAt(i),
                        GameCanvas.screenWidth / 2, top + 4 + (GameCanvas.fontHeight + 1) * i, 2, 16777215, 5000);
            }

        }
    }

    /**
     * tasks is set back to null here. showRequirements and showEquipDetail recreate it when
     * needed.
     */
    public void hideInfo() {
        this.tasks = null;
        this.running = false;
    }

    public void showEquipDetail(Item item) {
        if (item != null) {

            this.taskItem = item;
            if (this.tasks == null) {
                this.tasks = new Vector();
            }
            this.tasks.removeAllElements();
            // equipKind 0 lists attack stats. Every other kind lists defence stats.
            if (item.state == 0) {
                this.tasks.addElement("攻击力：" + item.attackPower);
                this.tasks.addElement("法伤：" + item.magicDamage);
                this.tasks.addElement("暴击：" + item.mpBonus);
            } else {
                this.tasks.addElement("防御力：" + item.defense2);
                this.tasks.addElement("闪避：" + item.dodgeRate);
            }

            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.open(this.player.vitality);
                        this.tasks.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.open(this.player.strengthLevel);
                        this.tasks.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.open(this.player.agilityLevel);
                        this.tasks.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.open(this.player.wisdomLevel);
                        this.tasks.addElement("精力需求：" + item.requirementValues[i]);
                        break;

                    case 6:
                        this.tasks.addElement("等级需求：" + item.requirementValues[i]);
                        break;
                    // Unlike showRequirements, an unknown code, including 5, still adds the "none"
                    // line.
                    default:
                        this.tasks.addElement("需求：无");
                }
            }

            int size = this.tasks.size();
            String text = "";

            for (int i = 0; i < size; ++i) {
                // Entries are joined with the literal "/n" separator, with none after the last
                // entry.
                text = text + this.tasks.elementAt(i) + (i == size - 1 ? "" : "/n");
            }

            this.showMessage(text);
        }
    }

    private void open(short value) {}

    public void reset2() {
        tasks = null;
        // taskUpdated is static, so this clears it for every GameData, not only this one.
        taskUpdated = false;
        taskItem = null;
    }
	
    /**
     * Draws action vol of the word1Sprite sprite at musicID, musicLen (x, y). It throws
     * NullPointerException while word1Sprite is unassigned.
     */
    public static void playMusic(int musicID, int musicLen, int vol)
    {
        word1Sprite.setAction(vol);
        word1Sprite.drawAt(musicID, musicLen, 5000);
    }

    /**
     * Same order as playMusic, on the word2Sprite sprite.
     */
    public static void playEffect(int voiceID, int voiceLen, int hs)
    {
        word2Sprite.setAction(hs);
        word2Sprite.drawAt(voiceID, voiceLen, 5000);
    }

    /**
     * Same order as playMusic, on the word3Sprite sprite.
     */
    public static void playVoice(int effectID, int effectLen, int hs)
    {
        word3Sprite.setAction(hs);
        word3Sprite.drawAt(effectID, effectLen, 5000);
    }

    static Item getSharedSample()
    {
        return selectedProp;
    }

    /**
     * These accessors take the instance explicitly, so a null ism throws NullPointerException.
     */
    static Sprite2 getCursorSprite(GameData ism)
    {
        return ism.menuSprite;
    }

    static Sprite2 getArrowSprite(GameData ism)
    {
        return ism.menuPaletteSprite;
    }

    static Item[] getItems(GameData ism)
    {
        return ism.propSlots;
    }

    static Monster getBuffer(GameData ism)
    {
        return ism.player;
    }

    static Sprite2 getBorderSprite(GameData ism)
    {
        return ism.stageIcons;
    }

    static byte getMode(GameData ism)
    {
        return ism.mode;
    }

    static Sprite2 getPanelSprite(GameData ism)
    {
        return ism.mainArrowImage;
    }

    /**
     * Returns the stored string so the assignment can be used inside an expression.
     */
    static String setName(GameData ism, String s)
    {
        ism.compositeInfo = s;
        return s;
    }

    static String getName(GameData ism)
    {
        return ism.compositeInfo;
    }

    static int setSelectedIndex(GameData ism, int i1)
    {
        ism.tick = i1;
        return i1;
    }
}
