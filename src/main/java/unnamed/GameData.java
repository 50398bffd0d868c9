package unnamed;

import java.util.Hashtable;
import java.util.Vector;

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
	public static Skill[] lifeSkills = new Skill[12];
	public static int[][] lifeSkillPositions = new int[12][2];
	public static Skill[] combatSkills;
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
	public static short contentWidth2 = (short) (halfScreenWidth - SpriteLoader.scale(206));
	public static byte contentY;
	byte craftCount = 1;
	private static boolean reDraw = true;
	public byte tabIndex;
	public static boolean autoRecover = true;
	public static boolean repaintNeeded = true;
	private boolean detailShown;
	Skill selectedSkill;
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
	Composite composite;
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
				lifeSkills[i] = new Skill(1);
				String[] row = SkillEffect.loadLifeSkill(ids[i]);
				lifeSkills[i].id = (byte) ids[i];
				lifeSkills[i].name = row[1];
				lifeSkills[i].maxLevel = (byte) Integer.parseInt(row[3]);
				String[] position = DrawUtil.split(row[4], ',');
				// A position with no comma puts the skill at grid 0,0.
				if (position.length == 1) {
					lifeSkills[i].gridX = 0;
					lifeSkills[i].gridY = 0;
				} else {
					lifeSkills[i].gridX = (byte) Integer.parseInt(position[0]);
					lifeSkills[i].gridY = (byte) Integer.parseInt(position[1]);
				}
				lifeSkills[i].cost = (short) Integer.parseInt(row[5]);
				lifeSkills[i].baseValue = (short) Integer.parseInt(row[6]);
				lifeSkills[i].iconId = (byte) Integer.parseInt(row[12]);
				lifeSkills[i].description = row[7];
				lifeSkills[i].slotIndex = (byte) i;
				lifeSkills[i].currentLV = 1;
				// "0" means no links. linkedIds then stays unset, and the second pass below skips
				// the skill because it is null.
				if (!row[14].equals("0")) {
					String[] parts = DrawUtil.split(row[14], ',');
					byte[] linkedIds = new byte[parts.length];
					int[] values = DrawUtil.parseInts(parts);
					for (int j = 0; j < values.length; j++) {
						linkedIds[j] = (byte) values[j];
					}
					lifeSkills[i].setLinkedIds(linkedIds);
				}
			}
		}
		// Links are resolved only after every life skill exists, so forward references in column
		// 14 can be found.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0 && !SkillEffect.loadPSkill(ids[i])[14].equals("0")) {
				byte[] linkedIds = findSkill(lifeSkills, ids[i]).linkedIds;
				// findSkill returns null for an id not in the table, which would fail here before
				// the null check.
				if (linkedIds != null) {
					Skill[] linked = new Skill[linkedIds.length];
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
					lifeSkills[i].setLinked(linked);
				}
			}
		}
	}

	public static Skill findSkill(Skill[] skills, int id) {
		if (skills == null) {
			return null;
		}
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] != null && skills[i].id == id) {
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
			combatSkills = new Skill[25];
			for (int i = 0; i < combatSkills.length; i++) {
				if (ids[i] != 0) {
					combatSkills[i] = new Skill(2);
					combatSkills[i].id = (byte) ids[i];
					String[] row = SkillEffect.loadPSkill(ids[i]);
					combatSkills[i].iconId = (byte) Integer.parseInt(row[9]);
					combatSkills[i].description = row[8];
					combatSkills[i].name = row[1];
					combatSkills[i].slotIndex = (byte) i;
					combatSkills[i].kind = (byte) Integer.parseInt(row[3]);
					combatSkills[i].subKind = (byte) Integer.parseInt(row[4]);
					combatSkills[i].maxLevel = (byte) Integer.parseInt(row[5]);
					combatSkills[i].levelStep = (byte) Integer.parseInt(row[12]);
					combatSkills[i].minValue = (short) Integer.parseInt(row[13]);
					combatSkills[i].maxValue = (short) Integer.parseInt(row[14]);
					if (!row[10].equals("0")) {
						// entries look like "id|level,id|level"
						String[] parts = DrawUtil.split(row[10], ',');
						byte[] prerequisiteIds = new byte[parts.length];
						byte[] prerequisiteLevels = new byte[parts.length];
						for (int j = 0; j < prerequisiteIds.length; j++) {
							// Each pair gives the prerequisite skill id and the level it must
							// reach. Both are cast to byte, so values above 127 wrap.
							int[] pair = DrawUtil.parseInts(DrawUtil.split(parts[j], '|'));
							prerequisiteIds[j] = (byte) pair[0];
							prerequisiteLevels[j] = (byte) pair[1];
						}
						combatSkills[i].setPrerequisiteIds(prerequisiteIds);
						combatSkills[i].setPrerequisiteLevels(prerequisiteLevels);
					}
					if (!row[11].equals("0")) {
						String[] parts = DrawUtil.split(row[11], ',');
						byte[] linkedIds = new byte[parts.length];
						int[] values = DrawUtil.parseInts(parts);
						for (int j = 0; j < values.length; j++) {
							linkedIds[j] = (byte) values[j];
						}
						combatSkills[i].setLinkedIds(linkedIds);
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
					byte[] prerequisiteIds = findSkill(combatSkills, ids[i]).prerequisiteIds;
					Skill[] prerequisites = new Skill[prerequisiteIds.length];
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
					combatSkills[i].setPrerequisites(prerequisites);
				}
				if (!row[11].equals("0")) {
					byte[] linkedIds = findSkill(combatSkills, ids[i]).linkedIds;
					Skill[] linked = new Skill[linkedIds.length];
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
					combatSkills[i].setLinked(linked);
				}
				// Only skills without prerequisites are made available here. Others keep whatever
				// available flag they already had.
				if (combatSkills[i].prerequisites == null) {
					combatSkills[i].available = true;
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
		// GameWorld.player must be set before entry, since its freePoints is read at the end.
		this.player = GameWorld.player;

		scrollOffset = (short) 0;

		selectTab(0);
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
			buttons[5].highlighted = false;
		}

		// Positions are rebuilt on every entry. Columns are 40 px apart and rows 36 px, so cell 7
		// sits at (80, 36).
		combatSkillPositions = new int[25][2];
		for (int i = 0; i < combatSkillPositions.length; i++) {
			combatSkillPositions[i][0] = (i % 5) * 40;
			combatSkillPositions[i][1] = (i / 5) * 36;
		}
		GameCanvas.backgroundImage = GameCanvas.createSolidImage(GameCanvas.canvasWidth,
				GameCanvas.canvasHeight, 0, 130);
		page = (byte) 0;
		mode = 0;

		// The scroll limit follows the player's unspent points at entry time.
		menuScrollLimit = player.freePoints;
	}

	public void loadSprites() {
		mainArrowImage = SpriteLoader.loadSprite("/main_arrow.sprite", "/main_arrow");
		stageIcons = SpriteLoader.loadFrames(mainArrowImage);
		word1Sprite = SpriteLoader.loadSprite("/word1.sprite", "/word1");
		word2Sprite = SpriteLoader.loadSprite("/word2.sprite", "/word2");
		word3Sprite = SpriteLoader.loadSprite("/word3.sprite", "/word3");
		labelSprite = SpriteLoader.loadSprite("/label.sprite", "/label");
	}

	public void init() {
		// Updates run only while the screen is not closing, its state is 1, and enemies are
		// active.
		if (closing || state != 1) {
			return;
		}
		if (!GameWorld.enemiesActive) {
			return;
		}
		update2();

		// A repaint is forced only on page 90 while a dialog or canvas message is pending.
		if (page != 99 && page == 90 && (dialogPending || GameCanvas.showMessage)) {
			repaintNeeded = true;
		}
	}

	public void handleActions() {

		if (busy) {
			// While the action list is open, input goes to it and not to the item list.
			cycleTab();

			if (KeyState.getKeyStatesPressed(131136)) {
				switch (actionCommandsList[actionIndex]) {
				case 4:// 详情
					showDetail(selectedProp.describe());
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
							if (Item.sideSlots[i].materialId == selectedProp.quantities[j]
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
			} else if (!KeyState.getKeyStatesPressed(65536)
					&& !KeyState.getKeyStatesPressed(32768)
					&& KeyState.getKeyStatesPressed(524288)) {
				setData((int[]) null, 0);
			}
		} else {

			if (buyPropButton != null) {
				buyPropButton.handleKey();
				// propSlots must have an entry for every index the buy button can select.
				selectedProp = propSlots[buyPropButton.selectedIndex];
			}
			if (KeyState.getKeyStatesPressed(131136)) {
				if (selectedProp != null) {
					// Action codes index itemNames: 16 craft, 4 details, 3 cancel.
					setData(new int[] { 16, 4, 3 }, selectedProp.typeCode);
				}
			} else if (KeyState.getKeyStatesPressed(524288)) {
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

	public void applySkillEffect(Skill skill) {
		String propConfig[] = SkillEffect.loadPSkill(skill.id);
		int propType = Integer.parseInt(propConfig[2]);
		// The bonus is column 6 plus column 7 times 1+2+...+currentLV. Level 4 with 10 and 3 gives
		// 10 + 3*10 = 40.
		int propirty = calcuB(Integer.parseInt(propConfig[6]),
				Integer.parseInt(propConfig[7]), skill.currentLV, 0);
		// Types not listed here, such as 8, change nothing.
		if (propType == 1) {
			// Each call adds the full bonus again, so applying the same skill twice doubles its
			// effect.
			player.force += propirty;
		} else if (propType == 2) {
			player.attack += propirty;
		} else if (propType == 3) {
			player.hpMax += propirty;
		} else if (propType == 4) {
			player.physical += propirty;
		} else if (propType == 5) {
			player.defense += propirty;
		} else if (propType == 6) {
			player.energyMax += propirty;
		} else if (propType == 7) {
			player.speed += propirty;
		} else if (propType == 9) {
			GameWorld.expBonus += propirty;
		} else if (propType == 10) {
			GameWorld.goldBonus += propirty;
		} else if (propType == 11) {
			GameWorld.honourBonus += propirty;
		} else if (propType == 12) {
			// Type 12 raises the shared bonus and the exp, gold and honour bonuses together.
			GameWorld.allBonus += propirty;
			GameWorld.expBonus += propirty;
			GameWorld.goldBonus += propirty;
			GameWorld.honourBonus += propirty;
		} else if (propType == 13) {
			GameWorld.repeatAttackBonus += propirty;
			GameWorld.isRepeatAttack = true;
			// Types 13 and 14 also record the current skill level besides adding the bonus.
			GameWorld.bloodRatio = skill.currentLV;
		} else if (propType == 14) {
			GameWorld.energySaveBonus += propirty;
			GameWorld.energySaving = true;
			GameWorld.energyUseRatio = skill.currentLV;
		} else if (propType == 15) {
			GameWorld.critBonus += propirty;
		} else if (propType == 16) {
			GameWorld.dodgeBonus += propirty;
		} else if (propType == 17) {
			GameWorld.hitBonus += propirty;
		}
	}

}
