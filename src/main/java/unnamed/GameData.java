/*
 * Runs the in-game menu screen: the character sheet, equipment and bag, life and combat skills,
 * crafting, collections, save and load, shop, drug exchange, depot, area map, quest list and a
 * script-driven note page. When the screen is open and the player has control, init calls
 * processInput, which routes keys by the static page (the open category) and by mode (focus depth
 * from 0 on the category bar up to 3). paintScreen draws the header, then the matching panel, then
 * the newest queued message. Panels are ItemMenu lists built lazily and kept in fields, and a
 * shared action popup (setData, cycleAction, drawSelectionList) offers commands that index
 * actionNames. closeScreen sets page 99, and the next paintScreen marks the screen closing and
 * reports closeReason to the host; script events arrive through onEvent and drive the note page
 * through runSmsScript.
 */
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

/**
 * Besides drawing and input, the class is the EventListener that scripts call through onEvent and
 * a Runnable whose run sends one text message. Many fields are static, so they are shared by every
 * instance and keep their values between openings of the menu.
 */
public class GameData extends GameScreen implements EventListener, Runnable {

	/**
	 * enterScreen adds one category tab per entry, so these eight values give eight tabs. The
	 * value at a bar position is the page that tab opens and also the word1 action drawn as the
	 * header title while that tab is selected.
	 */
	public byte[] mainArrowImageSeq = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Arrow drawn beside the header title. drawHeader runs action 0 and ticks it while the
	 * category bar has focus, and shows action 1 without ticking otherwise. loadSprites creates
	 * it.
	 */
	private Sprite2 mainArrowImage;
	/**
	 * A second Sprite2 built from mainArrowImage in loadSprites; it is handed out through
	 * getStageIcons.
	 */
	private Sprite2 stageIcons;
	/**
	 * Title glyph sprites used by drawWord1, drawWord2 and drawWord3. They are static and filled
	 * by loadSprites, so that call must come before any paint, and drawHeader changes their
	 * imageIndex whenever the depth changes.
	 */
	private static Sprite2 word1Sprite;
	private static Sprite2 word2Sprite;
	public static Sprite2 word3Sprite;
	/**
	 * Bag tab labels in drawPropPanel: action i marks the selected tab while the tabs are active,
	 * and action i + 5 is used for every other tab.
	 */
	public static Sprite2 labelSprite;
	/**
	 * Loaded once in enterScreen together with menuPaletteSprite, which reuses the same sprite
	 * layout with a palette file. Other classes reach both through getMenuSprite and
	 * getMenuPaletteSprite.
	 */
	private Sprite2 menuSprite;
	private Sprite2 menuPaletteSprite;
	/**
	 * Draws the link arrows under combat skill cells. reset sets it to null and the next
	 * enterScreen loads it again.
	 */
	private Sprite2 arrowSprite;
	/**
	 * Focus depth: 0 the category bar, 1 the open panel, 2 a sub-list or item cursor, 3 a list
	 * reached from a sub-list. processInput switches on it, and the draw methods use it to pick
	 * colours and which menu to paint.
	 */
	private byte mode;
	/**
	 * Set to 1 by action 9 while the player picks a bag item to take the place of an equipped one.
	 * The back handlers in processInput put it back to 0.
	 */
	private byte replaceMode;
	/**
	 * The category bar at the top. It is built once in enterScreen and kept until a successful
	 * load sets it to null. enterScreen resets its selection to 0 on every entry.
	 */
	ItemMenu categoryTabs;
	/**
	 * Panel menus indexed by category position: 0 attribute grid, 1 equipment header, 2 life skill
	 * grid, 3 skill tree, 4 crafting tabs, 5 reputation, 6 collection tabs, 7 system tabs, 8 shop
	 * header, 9 drug exchange header. Some are made in enterScreen and the rest on first paint;
	 * entries 8 and 9 are set to null when their screens close.
	 */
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

	/**
	 * The two crafting lists of page 4, chosen by buttons[4].selectedIndex. Index 1 works on
	 * Item.toolSlots and index 0 on Item.sideSlots. drawLife builds both the first time it runs.
	 */
	ItemMenu[] materialLists = null;
	public final byte BAG_TAB_ITEMS = 1;
	public final byte BAG_TAB_EQUIPMENT = 0;
	public final byte BAG_TAB_MATERIALS = 2;

	ItemMenu[] attributeBars = null;
	public final byte FORCE = 0;
	public final byte PHYSICAL = 1;
	public final byte STAMINA = 2;
	public final byte VIGOUR = 3;

	/**
	 * The page 100 quest list. updateTaskList creates it once and refills it from
	 * GameWorld.cellList on every openTaskList.
	 */
	ItemMenu taskList;
	/**
	 * Six menus behind the system tabs, indexed like buttons[7]: 0 quest descriptions, 1 save
	 * slots, 2 load slots, 3 the panel whose left and right keys change music volume, 4 and 5
	 * single-entry panels. createSystemMenus builds any entry that is null.
	 */
	ItemMenu[] systemMenus = new ItemMenu[6];
	public final byte PAGE_EQUIP_HELMET = 0;//头盔
	public final byte PAGE_EQUIP_ARMOUR = 1;//盔甲
	public final byte PAGE_EQUIP_STAGET = 2;//腰带
	public final byte PAGE_EQUIP_LEFT_WEAPON = 3;//武器左
	public final byte PAGE_EQUIP_RIGHT_WEAPON = 4;//右
	public final byte PAGE_EQUIP_NECKLACE = 5;//项链

	/**
	 * Three collection lists (weapons, recovery items, monsters) built by buildCollectLists. Page
	 * 6 shows the one chosen in buttons[6], and depth 3 of page 7 reuses them, indexed by the
	 * selection of the open system menu.
	 */
	ItemMenu[] collectionMenus = new ItemMenu[3];
	public final byte PAGE_OPERATION_EQUIP = 0;//装备
	public final byte PAGE_OPERATION_QUICK_USE = 1;//快捷
	public final byte PAGE_OPERATION_CANCEL = 2;//取消

	/**
	 * List of note options on page 90. The first setNoteOption event builds it from scriptQueue;
	 * later events leave the list as it is.
	 */
	public ItemMenu noteList;
	/**
	 * Points assigned while the attribute panel is in adjust mode, one entry per shown stat value.
	 * drawStatsPanel adds each entry to its value, and processInput applies entries 0 to 3 on
	 * confirm. Confirm and cancel both replace it with six zeros.
	 */
	public short[] addedPoints = new short[6];
	/**
	 * Working copy of player.attackLevel while points are assigned. It is written back only when
	 * the dialog is confirmed, and it is restored from attackLevel on cancel and on each
	 * enterScreen.
	 */
	public short freePoints;
	/**
	 * Set by paintScreen once page 99 has been reached. init, update and paintScreen return early
	 * while it is set, and enterScreen clears it.
	 */
	public static boolean closing = false;
	/**
	 * Code handed to host.onSceneFinished by paintScreen. closeScreen stores whatever it is called
	 * with, for example 60 when the shop closes or 0 from the category bar.
	 */
	public static byte closeReason;
	/**
	 * When false, both save paths show a temporary refusal message in place of saving.
	 */
	public static boolean saveAllowed = true;
	public static boolean saving = false;
	public static boolean menuOpen, dataReady, unlockFlag;
	/**
	 * Layout values set by setLayout. offsetX ends up equal to contentX, and offsetY is the
	 * vertically centred position lifted by 10 pixels.
	 */
	public static short offsetX;
	public static short offsetY;
	public static short contentWidth;
	public static short dialogHeight;
	/**
	 * Counts updates and drives the colour cycle of drawSelectionHighlight; update keeps it at 0
	 * or above.
	 */
	public short frameCounter;
	/**
	 * The open page, shared by all instances: category pages 0 to 7, plus 15 map, 60 shop, 65 drug
	 * exchange, 80 depot, 90 notes, 99 closing and 100 quests. processInput, paintScreen and
	 * update each switch on it.
	 */
	public static byte page;
	/**
	 * Slot coordinate tables, already shifted by offsetX and offsetY. initDepot, loadShopItems and
	 * initLayout rebuild them, so they hold the offsets in force at the time of that call.
	 */
	private short[][] gridX;
	private short[][] gridY;
	private short[] fixedX;
	private short[] fixedY;
	public short selectedSlot;
	/**
	 * Replaced with a fresh zeroed array after each equipment change and on layout. initLayout
	 * makes six entries and the other builders make seven.
	 */
	public short[] slotIds;
	/**
	 * Shared cursor whose meaning depends on the page. On page 3 it is the combat grid cell, on
	 * the bag and shop it is the slot of the chosen item, and on page 80 values below
	 * Item.bag.length point into the depot and higher ones into the bag.
	 */
	private short cursorIndex;
	private byte columnCount = 6;
	private byte rowCount = 3;
	/**
	 * The item the open action popup works on. It is static so that the static helpers and
	 * getSelectedProp can reach it. The message window titles read its name.
	 */
	private static Item selectedProp;
	/**
	 * The bag item last browsed in the bag column. drawPropPanel compares its stats against the
	 * equipped item in the same slot.
	 */
	private static Item comparedItem;
	/**
	 * Labels of the action codes. Every value placed in actionCommandsList is an index into this
	 * array, so code 16 shows 合成 and code 3 shows 取消.
	 */
	public static String[] actionNames =
		{"装备","使用","卸载","取消","详情","丢弃","读取","新游戏","交换","更换","快捷键","升级","购买","卖出",
		 "切割","镶嵌","合成","自动恢复开","自动恢复关","炼魂"};
	/**
	 * Context given to setData, usually the selected item's state. Action handlers branch on it: 0
	 * and 1 for equipment, 2 for consumables, 50 for the life-skill popup. openHotkeyChoice sets
	 * 100.
	 */
	public static short actionContext;
	/**
	 * True while the action popup is open. setData with an array sets it, and setData with null
	 * clears it.
	 */
	public static boolean busy;
	/**
	 * Set by action 15 when a gem can be socketed. While true, processInput only waits for a
	 * confirm or back key, and drawPropPanel shows the confirmation box.
	 */
	public static boolean socketPrompt;
	/**
	 * Highlighted row of the action popup or the hotkey choice. On page 90 it also picks the note
	 * option: scripts read it through getNoteSelect, and it indexes buttonLabels and buttonIds.
	 */
	public static byte actionIndex;
	/**
	 * Action codes of the open popup, in display order. cycleAction wraps within its length.
	 */
	private static int[] actionCommandsList;
	/**
	 * Popup geometry: centre x, top y, width and height, written by setData and openHotkeyChoice.
	 */
	private static short[] actionBox = new short[4];
	/**
	 * True while the four-slot hotkey choice is open for a life skill.
	 */
	private boolean hotkeyChoice;
	/**
	 * Twelve life skills built by initLifeSkills, with slot i holding skill id i + 1.
	 * lifeSkillPositions holds the screen position of each of the first nine and is written by
	 * drawSkillGrid.
	 */
	public static Unit[] lifeSkills = new Unit[12];
	public static int[][] lifeSkillPositions = new int[12][2];
	/**
	 * The 25-cell combat skill tree in row-major order, 5 by 5, with null for empty cells.
	 * combatSkillPositions holds each cell's offset inside the tree and is rebuilt by enterScreen.
	 */
	public static Unit[] combatSkills;
	public static int[][] combatSkillPositions;
	/**
	 * Captured from GameWorld.player on each enterScreen. The stat and equipment actions change
	 * this object directly.
	 */
	private Monster player;
	/**
	 * Canvas stored by the constructor and passed to the note script loader in runSmsScript.
	 */
	private static GameCanvas canvas;
	/**
	 * The sixteen items offered by the shop and the drug panel, filled by loadShopItems; slots
	 * with no item are null.
	 */
	private Item[] propSlots;
	/**
	 * Queue of messages shown one at a time. paintScreen draws the newest element, while
	 * processInput removes the oldest.
	 */
	private Vector pendingMessages = new Vector();
	/**
	 * True while pendingMessages holds at least one message. processInput handles no other input
	 * while it is set.
	 */
	private boolean dialogPending;
	/**
	 * Opening animation counter. The add methods set it to 12 and paintScreen lowers it by 4 per
	 * frame, so the box is fully open after three paints; input waits until it reaches 0.
	 */
	private byte messageStep;
	/**
	 * Frames left before the current message closes by itself; -1 means it waits for a key.
	 */
	private byte messageTimer;
	/**
	 * Script context told to continue with setWaiting(true) once the message queue becomes empty.
	 */
	ScriptContext script;
	public static boolean confirmOpen;
	/**
	 * Counts paints while confirmOpen is set and goes back to 0 otherwise.
	 */
	private byte confirmChoice;
	/**
	 * Paint counter. Handlers and the accessor setTick reset it, and drawPropPanel uses it to
	 * slide the item hint in, so a reset restarts that slide.
	 */
	private int tick;
	/**
	 * When set, the first cancel on the note page clears it in place of closing the screen.
	 */
	public boolean shown;
	/**
	 * Set when an overwrite is confirmed. The save runs at the top of the next processInput, after
	 * the 存档中 message has been queued.
	 */
	private boolean savePending;
	/**
	 * Cleared at the start of each paint and set again by drawNotePanel while a note detail is
	 * shown.
	 */
	public static boolean needsRefresh;
	/**
	 * Positions of two buttons, derived in setLayout.
	 */
	public static short[][] buttonPositions;
	/**
	 * contentX starts as half the screen width less the width of sprite 206, and setLayout
	 * replaces it.
	 */
	public static short halfScreenWidth = (short) (screenWidth / 2);
	public static short contentX = (short) (halfScreenWidth - SpriteLoader.getWidth(206));
	public static byte contentY;
	/**
	 * Multiplier for drug crafting: each ingredient need is multiplied by it. It is reset to 1
	 * after every drug action and is drawn in the shop quantity box.
	 */
	byte craftCount = 1;
	/**
	 * Guards the combat grid row wrap in processInput so that at most one wrap is recorded per key
	 * press. It is set back to true when that wrap is handled.
	 */
	private static boolean reDraw = true;
	public byte tabIndex;
	public static boolean autoRecover = true;
	/**
	 * Raised whenever the whole screen needs redrawing: on entry, on close, and while a message or
	 * the log covers the note page.
	 */
	public static boolean repaintNeeded = true;
	/**
	 * Set by a crafting action on page 4 and resolved by the next processInput.
	 */
	private boolean craftPending;
	Unit selectedSkill;
	short selectedSkillIndex;
	byte skillTab;
	/**
	 * The 16-cell ingredient grid and the exchange list of the drug panel. drawDrugPanel builds
	 * them when null, and handleDrugPanel sets them back to null when the page is left.
	 */
	private ItemMenu buyPropButton = null;
	private ItemMenu drugExchangeButton = null;
	/**
	 * Which shop column has focus: 0 the buy list, 1 the sell tabs and pages. closeScreen resets
	 * it to 0.
	 */
	private byte shopColumn = 0;
	/**
	 * Shop menus built by initShopMenus on every loadShopItems. closeScreen drops the tabs and the
	 * buy list.
	 */
	private ItemMenu sellTabs;
	private ItemMenu buyList;
	private ItemMenu[] sellPages = new ItemMenu[3];
	/**
	 * Description of the item under the shop cursor, shown in the text box of drawShopPanel.
	 */
	private String shopInfo = "";
	/**
	 * Ids used by the collection lists. buildCollectLists makes one list entry per id, so the
	 * lists hold 8, 9 and 8 entries.
	 */
	public static Vector collectedWeapons = new Vector();
	public static Vector collectedRecoveryItems = new Vector();
	public static Vector collectedMonsters = new Vector();
	public static byte[] weaponCollectIds = { 90, 91, 92, 93, 94, 95, 96, 97 };
	public static byte[] recoveryCollectIds = { 90, 91, 92, 93, 94, 95, 96, 97, 98 };
	public static byte[] featuredIds = { 1, 103, 15, 125, 26, 40, 41, 69 };
	final byte MODE_LIST = 0;
	final byte MODE_DETAIL = 1;
	/**
	 * Slide animation between two menus. startAnimation fills these fields and stepAnimation
	 * advances them each paint; slideStep grows by one per frame and the shift per frame is its
	 * square.
	 */
	byte slideStep = 1;
	boolean swapping = false;
	boolean slideForward = false;
	ItemMenu slideFrom;
	ItemMenu slideTo;
	boolean slideRunning;
	/**
	 * Combat tree cursor and scrolling. treeColumn and treeRow are the cursor cell,
	 * treeFirstColumn and treeFirstRow the first visible cell, treeTarget* the scroll offset to
	 * reach, and treeScroll* the offset drawn, which drawSkillScreen eases toward the target.
	 */
	public byte treeColumn;
	public byte treeVisibleColumns = 3;
	public byte treeFirstColumn;
	private int treeTargetX;
	public byte treeRow;
	public byte treeVisibleRows = 3;
	public byte treeFirstRow = 0;
	private int treeTargetY = 0;
	private int treeScrollY = 0;
	private int treeScrollX = 0;
	Sprite2 iconSprite;
	Sprite2 panelSprite;
	short[][] cursorPositions = new short[][] { { 122, 6 }, { 25, 21 }, { 122, 37 } };
	/**
	 * Focused column on the equipment page: 0 the equipped slots, 1 the bag.
	 */
	private byte equipColumn = 0;
	/**
	 * Bag tabs and their three 16-cell pages. A bag slot index is the page cell plus the tab times
	 * Item.slotsPerPage.
	 */
	private ItemMenu bagTabs;
	private ItemMenu equipSlots;	// 普通装备
	private ItemMenu[] bagPages = new ItemMenu[3];
	/**
	 * Body text of drawMessageWindow, written by showMessage.
	 */
	private static String lastMessage = "";
	/**
	 * Map cell label that drawMapGrid marks with mapIconSprite in place of its normal marker.
	 */
	public static String inputText = "";
	/**
	 * Area map loaded by loadMapInfo: cell labels (empty for no cell), explored flags, and link
	 * codes whose two digits pick the arrows drawn. exploredByArea keeps the explored grid of each
	 * area visited.
	 */
	public static String[][] mapCells;
	public static boolean[][] mapExplored;
	public static Hashtable exploredByArea = new Hashtable();
	public static short[][] mapLinks;
	/**
	 * Map scroll offset, kept by drawMapGrid between the map's far edge and 0.
	 */
	short mapX;
	short mapY;
	/**
	 * Map size in pixels, 80 plus 91 per column or row, set by loadMapInfo.
	 */
	public static short mapWidth = 626;
	public static short mapHeight = 808;
	String title = "";
	/**
	 * areaName is the area whose data is loaded and areaInfo the one requested; loadMapInfo
	 * reloads only when the two differ.
	 */
	public static String mapName = "地图名字";
	public static String areaName = "";
	public static String areaInfo = "";
	public static Sprite2 mapSprite = null;
	public static Sprite2 mapIconSprite = null;
	public static int mapIndex = 0;
	public static byte mapState = 0;
	/**
	 * Option code of each note list entry, in read order, from setNoteOption.
	 */
	public static byte[] visitedMaps;
	/**
	 * Note detail state: -1 shows the note list, and any other value comes from setNoteInfo and
	 * shows the detail view.
	 */
	public static byte statValue = -1;
	/**
	 * Page or code to return to from the note page. handleCancel reads it, and scripts read and
	 * write it through getReturnState and setReturnState.
	 */
	public static byte fileState = 0;
	/**
	 * Script waiting on initNote. It is released with setWaiting(true) when the note page closes.
	 */
	public static ScriptContext pendingScript;
	/**
	 * Labels of the note options from setNoteOption, one per visitedMaps entry.
	 */
	Vector scriptQueue = new Vector();
	/**
	 * Note script loaded by runSmsScript and reused. sendSms also stores its reader here, so
	 * update can hand the result back to it.
	 */
	public static ScriptContext activeScript;
	/**
	 * Set by setRevival; a true value also revives the player.
	 */
	public static boolean scriptRunning;
	LevelData composite;
	private String compositeInfo;
	public Vector compositeList = new Vector();
	/**
	 * Index of the chosen note list entry. It stays fixed while a note detail is open.
	 */
	private static byte dialogStep;
	/**
	 * Units per buy or sell; reset to 1 after each trade and in loadShopItems.
	 */
	public byte tradeCount = 1;
	/**
	 * Address and text sent by run.
	 */
	private String noteTitle;
	private String noteText;
	/**
	 * Item granted by addBuyEquip and named by getBuyEquipName.
	 */
	Item noteItem;
	public boolean noteOpen;
	/**
	 * True while a send or payment result is pending. processInput ignores every key until
	 * selectedButton leaves -1.
	 */
	public static boolean skillMode;
	/**
	 * Set by the returnSend event. The next update on page 90 clears it and runs the main note
	 * script.
	 */
	public boolean isTag;
	public String[] noteExtras;
	public String[] buttonLabels;
	/**
	 * Digits of the price code from setNoteInfo; getNoteMoney returns the entry at actionIndex.
	 */
	public byte[] buttonIds;
	/**
	 * Result of the pending send: -1 waiting, 1 success, 0 failure.
	 */
	public byte selectedButton = -1;
	public static Thread worker;
	/**
	 * Requirement or detail lines, drawn by drawInfo while infoShown is set.
	 */
	boolean infoShown;
	Vector infoLines;
	/**
	 * While true, the page draws a message window with lastMessage, and processInput only waits
	 * for a key to close it.
	 */
	public static boolean messageShown;
	byte[] taskCursor = new byte[2];
	Item infoItem;
	int pressedRow = -1;
	int pressedColumn = -1;
	byte visibleRows = 6;
	public static byte windowStyle = 0;
	public static int textColor = 11316396;
	public static int borderColor = 6579300;
	public static int shadowColor = 4605765;
	/**
	 * Values from the setUC event, handed to Payment.request by sendSms.
	 */
	public static String tipTitle;
	public static String tipText;
	public static int tipTimer;

	// Builds the life skill table and links each skill to the skills listed in its column 14.
	public static void initLifeSkills() {
		// Slot i gets skill id i + 1, and no entry is 0, so every slot is filled.
		int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		for (int i = 0; i < lifeSkills.length; i++) {
			if (ids[i] != 0) {
				lifeSkills[i] = new Unit(1);
				// Columns read: 1 name, 3 max level, 4 growth pair, 5 cost, 6 harm, 7 title, 12
				// tier and 14 linked ids.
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
					// For example "3,2" gives damage growth 3 and cost growth 2.
					lifeSkills[i].damageGrowth = (byte) Integer.parseInt(position[0]);
					lifeSkills[i].costGrowth = (byte) Integer.parseInt(position[1]);
				}
				lifeSkills[i].cost = (short) Integer.parseInt(row[5]);
				lifeSkills[i].harm = (short) Integer.parseInt(row[6]);
				lifeSkills[i].tier = (byte) Integer.parseInt(row[12]);
				lifeSkills[i].title = row[7];
				lifeSkills[i].slot = (byte) i;
				lifeSkills[i].level = 1;
				// Column 14 holds "0" when there are no links; otherwise its comma list, such as
				// "2,5", is stored through setCounts.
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
		// Second pass: links can point to any slot, so ids are turned into Unit references only
		// after every slot exists.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0 && !SkillEffect.loadPSkill(ids[i])[14].equals("0")) {
				byte[] linkedIds = findSkill(lifeSkills, ids[i]).counts;
				if (linkedIds != null) {
					Unit[] linked = new Unit[linkedIds.length];
					// found counts matched ids and zero ids; once it reaches the list length, the
					// search over slots stops early. Entries for zero ids stay null.
					int found = 0;
					for (int k = 0; k < ids.length; k++) {
						if (ids[i] != 0) {
							for (int m = 0; m < linkedIds.length; m++) {
								// Each outer step fills at most one entry: the first empty one
								// whose id equals ids[k].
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
					// The resolved array keeps the order of the id list, and ids with no matching
					// slot stay null.
					lifeSkills[i].setDependents(linked);
				}
			}
		}
	}

	/**
	 * Linear search by rank, the id stored at build time. It returns the first match, or null when
	 * nothing matches or the array is null.
	 */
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
		// Cell ids in row-major order. For example, index 7 is row 1, column 2 and holds skill 5,
		// and 0 marks an empty cell.
		int[] ids = { 3, 6, 7, 1, 15, 13, 14, 5, 2, 9, 8, 0, 17, 4, 10, 0, 0, 0, 0, 11, 0, 0, 0, 0, 12 };
		// The units are built only on the first call. The link pass below runs on every call and
		// rebuilds the references.
		if (combatSkills == null) {
			combatSkills = new Unit[25];
			for (int i = 0; i < combatSkills.length; i++) {
				if (ids[i] != 0) {
					combatSkills[i] = new Unit(2);
					combatSkills[i].rank = (byte) ids[i];
					String[] row = SkillEffect.loadPSkill(ids[i]);
					// Columns read: 1 name, 3 base harm, 4 harm growth, 5 max level, 8 title, 9
					// tier, 10 prerequisites, 11 links, 12 slot, 13 base soul and 14 soul growth.
					combatSkills[i].tier = (byte) Integer.parseInt(row[9]);
					combatSkills[i].title = row[8];
					combatSkills[i].name = row[1];
					combatSkills[i].slot = (byte) i;
					combatSkills[i].baseHarm = (byte) Integer.parseInt(row[3]);
					combatSkills[i].harmGrowth = (byte) Integer.parseInt(row[4]);
					combatSkills[i].maxLevel = (byte) Integer.parseInt(row[5]);
					// This replaces the grid index stored above. drawSkillScreen uses this value
					// as the arrow action and skips the arrow when it is -1.
					combatSkills[i].slot = (byte) Integer.parseInt(row[12]);
					combatSkills[i].baseSoul = (short) Integer.parseInt(row[13]);
					combatSkills[i].soulGrowth = (short) Integer.parseInt(row[14]);
					if (!row[10].equals("0")) {
						// entries look like "id|level,id|level"
						String[] parts = DrawUtil.splitString(row[10], ',');
						byte[] prerequisiteIds = new byte[parts.length];
						byte[] prerequisiteLevels = new byte[parts.length];
						for (int j = 0; j < prerequisiteIds.length; j++) {
							// For example, the part "5|3" stores 5 in prerequisiteIds and 3 in
							// prerequisiteLevels.
							int[] pair = DrawUtil.parseInts(DrawUtil.splitString(parts[j], '|'));
							prerequisiteIds[j] = (byte) pair[0];
							prerequisiteLevels[j] = (byte) pair[1];
						}
						// The ids are kept in levelCosts and the levels in weights; the second
						// pass reads levelCosts back as prerequisite ids.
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
		// Second pass: prerequisite and link ids become Unit references once all 25 cells exist.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0) {
				String[] row = SkillEffect.loadPSkill(ids[i]);
				if (!row[10].equals("0")) {
					byte[] prerequisiteIds = findSkill(combatSkills, ids[i]).levelCosts;
					Unit[] prerequisites = new Unit[prerequisiteIds.length];
					int found = 0;
					for (int k = 0; k < ids.length; k++) {
						if (ids[i] != 0) {
							for (int m = 0; m < prerequisiteIds.length; m++) {
								if (prerequisiteIds[m] == 0) {
									found++;
								} else if (prerequisites[m] == null && ids[k] == prerequisiteIds[m]) {
									prerequisites[m] = combatSkills[k];
									found++;
									break;
								}
							}
						}
						if (found == prerequisiteIds.length) {
							break;
						}
					}
					// The first prerequisite's name is what the upgrade action reports while the
					// skill is locked.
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
				// A skill with no prerequisites starts unlocked; the others keep their current
				// unlocked value.
				if (combatSkills[i].requirements == null) {
					combatSkills[i].unlocked = true;
				}
			}
		}
	}

	/**
	 * The canvas goes into a static field, so the last screen constructed decides which canvas the
	 * note script receives.
	 */
	public GameData(int width, int height, GameCanvas gameCanvas) {
		super(width, height);
		canvas = gameCanvas;
	}

	/**
	 * Derives the content area from the given size. offsetX is first centred and then replaced by
	 * contentX, which right-aligns the content: with screenWidth 240 and width 184, both become
	 * 56.
	 */
	public void setLayout(int width, int height) {
		contentWidth = (short) width;
		dialogHeight = (short) height;
		offsetX = (short) ((screenWidth - width) / 2);
		contentY = 0;
		offsetY = (short) ((screenHeight - height) / 2 - 10);
		contentX = (short) (screenWidth - contentWidth);
		offsetX = contentX;
		// The two buttons sit 173 px below offsetY at 16 px and 138 px from offsetX, so this must
		// run after both are set.
		buttonPositions = (new short[][] {
				{ (short) (offsetX + 16), (short) (GameData.offsetY + 173) },
				{ (short) (offsetX + 138), (short) (GameData.offsetY + 173) } });

	}

	public void enterScreen() {
		// GameWorld.player must be set before entry, since its attackLevel is read at the end.
		this.player = GameWorld.player;

		// frameCounter restarts, so the highlight colour cycle begins at its first entry.
		frameCounter = 0;

		// initLayout reads this.player, which is why the player is assigned above.
		initLayout();
		confirmOpen = false;
		fileState = 0;
		closing = false;
		repaintNeeded = true;

		// Sprites load only once per instance; later entries reuse them.
		if (menuSprite == null) {
			menuSprite = SpriteLoader.loadSprite("/ui/menu.sprite", "/ui/menu.png");
			menuPaletteSprite = SpriteLoader.loadSprite("/ui/menu.sprite", "/ui/menu_p0.plte");
		}
		if (arrowSprite == null) {
			arrowSprite = SpriteLoader.loadSprite("/arrow1.sprite", "/arrow1.png");
		}

		if (categoryTabs == null) {
			categoryTabs = new ItemMenu(this, (byte) 0, 10,
					contentX + 30, contentY + 28, 13, 14, 3, 0);

			categoryTabs.setColors(11316396, 3947833);
			int length = mainArrowImageSeq.length;
			for (int i = 0; i < length; i++)
				categoryTabs.addItem("menu");
			// The weapon table loads only when the category tabs are first built.
			if (Item.weaponDb == null)
				Item.weaponDb = DrawUtil.loadTable("/gamedb/weapon.db");
		}

		// Only the bar's selection is reset here; the panels keep their own selection between
		// openings.
		categoryTabs.selectedIndex = 0;
		// The attribute grid of four entries. drawStatsPanel builds the same menu if it is still
		// null when painted.
		if (buttons[0] == null) {
			buttons[0] = new ItemMenu(this, (byte) 9, 2,
					contentX + 10 + 44, contentY + 116 + 4, 34, 13, 41, 5);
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
		// Two crafting tabs labelled "9" and "8"; their index selects the entry of materialLists.
		if (buttons[4] == null) {
			buttons[4] = new ItemMenu(this, (byte) 7, 1,
					contentX + 10, contentY + 50, 164, 18, 0, 31);
			buttons[4].setAllColors(6579300, 4671303, 4605510, 3552822);
			for (int i = 0; i < 2; i++) {
				buttons[4].addItem("" + (9 - i));
				buttons[4].showExtraIcon = true;
			}
			buttons[4].setFocused(false);
			buttons[4].setActive(false);
			buttons[4].setDescription("生活技能", 0, 112);
		}
		// Three collection tabs; their index selects the entry of collectionMenus.
		if (buttons[6] == null) {
			buttons[6] = new ItemMenu(this, (byte) 1, 1,
					contentX + 10, contentY + 50, 164, 18, 0, 5);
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
					contentX + 10, contentY + 50, 164, 43, 0, 8);
			buttons[5].setAllColors(6579300, 4671303, 4605510, 3552822);
			for (int i = 0; i < 3; i++)
				buttons[5].addItem("声望 " + i);
			buttons[5].setActive(false);
			buttons[5].setFocused(false);
		}

		// Grid offsets are column times 40 and row times 36, so cell 7 (row 1, column 2) sits at
		// (80, 36) inside the tree.
		combatSkillPositions = new int[25][2];
		for (int i = 0; i < combatSkillPositions.length; i++) {
			combatSkillPositions[i][0] = (i % 5) * 40;
			combatSkillPositions[i][1] = (i / 5) * 36;
		}
		// A full-screen solid image that paintScreen draws behind the menu until closeScreen drops
		// it.
		GameCanvas.subtitleBackdrop = GameCanvas.createSolidImage(GameCanvas.screenWidth,
				GameCanvas.screenHeight, 0, 130);
		page = 0;
		mode = 0;

		// The point pool starts from the player's current attackLevel.
		freePoints = player.attackLevel;
	}

	/**
	 * Loads the title and arrow sprites into the fields used by drawHeader, drawWord1 to drawWord3
	 * and drawPropPanel; it must run before the first paint.
	 */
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
		processInput();

		// On the note page, a pending message or the log forces a full repaint.
		if (page != 99 && page == 90 && (dialogPending || GameCanvas.logVisible)) {
			repaintNeeded = true;
		}
	}

	/**
	 * Handles page 65. With no popup open, the ingredient grid moves the cursor and confirm opens
	 * the craft popup. With the popup open, cycleAction moves the highlight and confirm runs the
	 * chosen action.
	 */
	public void handleDrugPanel() {

		if (busy) {
			cycleAction();

			if (KeyState.consumeKey(131136)) {
				switch (actionCommandsList[actionIndex]) {
				case 4:// 详情
					showMessage(selectedProp.describe());
					break;
				case 16:// 合成
					int count = 0;
					// Room for the slot indexes of six matched ingredients, filled in the order
					// the matches are found.
					byte mixerCount = 0;
					byte modPropCount[] = new byte[6];
					// A side slot counts for an ingredient when its actorId matches and it can
					// give the need times craftCount while keeping one unit. A slot holding 4
					// covers a need of 1 at craftCount 3, since 3 is at least 3.
					for (int i = 0; i < Item.sideSlots.length; i++) {
						byte modPropMaxCount = (byte) (Item.sideSlots[i].count - 1);
						for (int j = 0; j < selectedProp.quantities.length; j++) {
							if (Item.sideSlots[i].actorId == selectedProp.quantities[j]
									&& modPropMaxCount >= selectedProp.secondaryQuantities[j] * craftCount) {
								modPropCount[mixerCount] = (byte) i;
								mixerCount++;
							}
						}
					}
					// Crafting goes ahead only when every ingredient found a slot. The amounts are
					// taken first and given back if the bag has no room for the result.
					if (selectedProp.quantities.length == mixerCount) {
						for (int j = 0; j < selectedProp.quantities.length; j++) {
							Item.sideSlots[modPropCount[j]].count -= selectedProp.secondaryQuantities[j] * craftCount;
						}
						boolean canadd = Item.pickUpWeapon(selectedProp);
						if (canadd) {
							addTimedMessage("获得:" + selectedProp.name, 10);
						} else {
							addTimedMessage("物品栏已满", 10);
							for (int j = 0; j < selectedProp.quantities.length; j++) {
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
				// Every confirmed action closes the popup and sets craftCount back to 1.
				setData((int[]) null, 0);
				craftCount = 1;
			} else if (!KeyState.consumeKey(65536)
					&& !KeyState.consumeKey(32768)
					&& KeyState.consumeKey(524288)) {
				// Reached only when neither of the two codes tested first was pressed, since each
				// test consumes its key; code 524288 then closes the popup.
				setData((int[]) null, 0);
			}
		} else {

			// The grid is built by drawDrugPanel, so a frame before the first paint skips this.
			if (buyPropButton != null) {
				buyPropButton.handleKey();
				// The selection follows the grid cell into propSlots, which loadShopItems must
				// have filled.
				selectedProp = propSlots[buyPropButton.selectedIndex];
			}
			if (KeyState.consumeKey(131136)) {
				if (selectedProp != null) {
					// Action codes index actionNames: 16 craft, 4 details, 3 cancel.
					setData(new int[] { 16, 4, 3 }, selectedProp.state);
				}
			} else if (KeyState.consumeKey(524288)) {
				// The menus are dropped so drawDrugPanel builds them fresh the next time this page
				// opens.
				closeScreen(65);
				buyPropButton = null;
				drugExchangeButton = null;
				buttons[9] = null;
			}
		}

	}

	/**
	 * Moves focus from one menu to another and activates the target. The source keeps its active
	 * flag, so callers clear it when it should look inactive.
	 */
	public void switchButtons(ItemMenu from, ItemMenu to) {
		from.setFocused(false);
		to.setFocused(true);
		to.setActive(true);
	}

	// Returns base plus perLevel times the sum of every level from level up to lastLevel.
	public static int sumLevelGrowth(int base, int perLevel, int lastLevel, int level) {
		// Recurses once per level: sumLevelGrowth(10, 2, 3, 0) gives 10 + 2 * (0 + 1 + 2 + 3) =
		// 22.
		int sum = base + perLevel * level;
		// With level already at or past lastLevel, the result is just base plus perLevel times
		// level.
		if (level < lastLevel) {
			sum = sumLevelGrowth(sum, perLevel, lastLevel, ++level);
		}
		return sum;
	}

	/**
	 * Adds one skill's bonus to the player or world stats. The bonus is the full sum for the
	 * current level: with column 6 at 10, column 7 at 2 and level 2, it is 10 + 2 * (0 + 1 + 2) =
	 * 16, and that amount is added on every call.
	 */
	public void applySkillEffect(Unit skill) {
		String propConfig[] = SkillEffect.loadPSkill(skill.rank);
		// Column 2 chooses the stat; a type with no branch, such as 8, changes nothing.
		int propType = Integer.parseInt(propConfig[2]);
		int bonus = sumLevelGrowth(Integer.parseInt(propConfig[6]),
				Integer.parseInt(propConfig[7]), skill.level, 0);
		if (propType == 1) {
			player.vitality += bonus;
		} else if (propType == 2) {
			player.attack += bonus;
		} else if (propType == 3) {
			player.maxHealth += bonus;
		} else if (propType == 4) {
			player.strengthLevel += bonus;
		} else if (propType == 5) {
			player.defense += bonus;
		} else if (propType == 6) {
			player.maxEnergy += bonus;
		} else if (propType == 7) {
			player.attackSpeed += bonus;
		} else if (propType == 9) {
			GameWorld.singleSkillBonus += bonus;
		} else if (propType == 10) {
			GameWorld.doubleSkillBonus += bonus;
		} else if (propType == 11) {
			GameWorld.tripleSkillBonus += bonus;
		} else if (propType == 12) {
			// Type 12 raises the pair-skill bonus and the single, double and triple skill bonuses together.
			GameWorld.pairSkillBonus += bonus;
			GameWorld.singleSkillBonus += bonus;
			GameWorld.doubleSkillBonus += bonus;
			GameWorld.tripleSkillBonus += bonus;
		} else if (propType == 13) {
			// Types 13 and 14 also switch their feature on and record the skill level.
			GameWorld.criticalBaseChance += bonus;
			GameWorld.criticalEnabled = true;
			GameWorld.criticalBonus = skill.level;
		} else if (propType == 14) {
			GameWorld.healChance += bonus;
			GameWorld.healEnabled = true;
			GameWorld.healBonus = skill.level;
		} else if (propType == 15) {
			GameWorld.goldDoubleChance += bonus;
		} else if (propType == 16) {
			GameWorld.moneyDoubleChance += bonus;
		} else if (propType == 17) {
			GameWorld.itemDropDoubleChance += bonus;
		}
	}

	/**
	 * Per-frame input handler. The checks run in a fixed priority: pending save, message queue,
	 * pending transition, page 90, log, then the open menu by state and mode. Each earlier
	 * branch returns, so later handlers see no keys on that frame.
	 */
	public void processInput() {
		// Finish a save that was confirmed on the previous frame
		if (savePending) {
			// The slot saved is the one selected in the save menu, systemMenus[1].
			boolean saved = GameCanvas.mapScene.saveGame(systemMenus[1].selectedIndex);
			savePending = false;
			clearMessages();
			// Older queued messages, including the in-progress one, are cleared, so only the
			// result is shown.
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
						if (script != null) {
							script.setWaiting(true);
							script = null;
						}
					}
				}
			}
			return;
		}
		// While a send result is pending, no key is handled.
		if (skillMode && selectedButton == -1) {
			return;
		}
		if (page == 90) {
			handleNotePage();
			return;
		}
		if (GameCanvas.logVisible) {
			GameCanvas.updateLog();
			return;
		}
		// Menu input only runs in state 1, which paintOverlay sets.
		switch (state) {
		case 1: {
			// Map page: held arrow keys scroll, and either close code leaves.
			if (page == 15) {
				pollDirectionKeys();
				return;
			}
			// Quest list page: either of the two key codes closes it with reason 100.
			if (page == 100) {
				if (taskList != null) {
					taskList.handleKey();
				}
				if (KeyState.consumeKey(4) || KeyState.consumeKey(524288)) {
					closeScreen(100);
				}
				return;
			}
			// An open dialog takes every key. Each page reads only its own confirm and cancel
			// codes, and then the method returns.
			if (GameCanvas.dialogVisible) {
				if (page == 1) {
					// Dialog from action 19: confirming gives limitNum / 5 souls (9 for a limitNum
					// of 47) and removes the item at cursorIndex.
					if (KeyState.consumeKey(262144)) {
						int soulGain = selectedProp.limitNum / 5;
						addTimedMessage("获得" + soulGain + "魂", 30);
						GameWorld.player.dropGold += soulGain;
						Item.useWeapon(this.cursorIndex);
						GameCanvas.closeDialog(false);
						selectedProp = null;
					} else if (KeyState.consumeKey(524288)) {
						GameCanvas.closeDialog(false);
						selectedProp = null;
					}
				} else if (page == 0) {
					// Attribute dialog: confirm applies the four pending point counts and the
					// reduced pool; cancel throws both away.
					if (GameCanvas.dialogVisible) {
						if (KeyState.consumeKey(262144)) {
							buttons[0].inAdjustMode = false;
							// addedPoints[0..3] hold the points assigned during editing, and
							// freePoints is the working copy of attackLevel. Both are applied
							// only on confirm.
							player.upgradeVitality(addedPoints[0]);
							player.upgradeStrength(addedPoints[1]);
							player.upgradeAgility(addedPoints[2]);
							player.upgradeEnergy(addedPoints[3]);
							player.attackLevel = freePoints;
							addedPoints = new short[6];
							freePoints = player.attackLevel;
							GameCanvas.closeDialog(false);
						} else if (KeyState.consumeKey(524288)) {
							addedPoints = new short[6];
							freePoints = player.attackLevel;
							GameCanvas.closeDialog(false);
						}
					}
				} else if (page == 7) {
					// Save overwrite dialog: confirm queues the in-progress message and sets
					// savePending, so the save itself runs at the top of the next processInput.
					if (KeyState.consumeKey(262144)) {
						if (saveAllowed) {
							if (GameCanvas.dialogVisible) {
								addMessage("存档中...");
								savePending = true;
								GameCanvas.closeDialog(false);
							}
						} else {
							addTimedMessage("暂时无法存档", 20);
						}
					} else if (KeyState.consumeKey(524288) && GameCanvas.dialogVisible) {
						GameCanvas.closeDialog(false);
					}
				} else if (page == 60) {
					// Shop gold dialog: confirm opens the note page with menu 1 and return page
					// 60.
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
			// The requirement and detail boxes close on either key and swallow every other key.
			if (infoShown) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					hideMessage();
					hideInfo();
				}
				return;
			}
			if (messageShown) {
				if (KeyState.consumeKey(131136) || KeyState.consumeKey(524288)) {
					hideMessage();
					tick = 0;
				}
				return;
			}
			// Confirm socketing a gem into the equipped weapon or armor
			if (socketPrompt) {
				if (!KeyState.consumeKey(131136) && !KeyState.consumeKey(262144)) {
					if (KeyState.consumeKey(524288)) {
						GameCanvas.clearSubtitle();
						tick = 0;
						socketPrompt = false;
					}
				} else {
					socketPrompt = false;
					tick = 0;
					GameCanvas.clearSubtitle();
					// Gems with effectType 1 to 3 go into the weapon, and the others into the
					// recoveryType slot. tiles[0] is the number of free sockets, and one is used
					// per gem.
					if (selectedProp.effectType <= 3) {
						// With the weapon slot empty, the prompt just closes and nothing is shown.
						if (Item.equippedItems[Item.weaponType] != null) {
							if (Item.equippedItems[Item.weaponType].tiles[0] > 0) {
								Item.equippedItems[Item.weaponType].tiles[0]--;
								if (selectedProp.effectType == 1) {
									Item.equippedItems[Item.weaponType].attackPower += selectedProp.magicDamage;
									player.attack += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 2) {
									Item.equippedItems[Item.weaponType].magicDamage += selectedProp.magicDamage;
									player.attackBonus += selectedProp.magicDamage;
								} else if (selectedProp.effectType == 3) {
									Item.equippedItems[Item.weaponType].speedBonus += selectedProp.magicDamage;
									player.attackSpeed += selectedProp.magicDamage;
								}
								addMessage("镶嵌成功");
								// Removes the gem from its bag slot, tab times 16 plus cell, so
								// tab 1, cell 3 is slot 19.
								Item.useWeapon(bagTabs.selectedIndex * 16 + bagPages[bagTabs.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					} else {
						if (Item.equippedItems[Item.recoveryType] != null) {
							if (Item.equippedItems[Item.recoveryType].tiles[0] > 0) {
								Item.equippedItems[Item.recoveryType].tiles[0]--;
								if (selectedProp.effectType == 4) {
									Item.equippedItems[Item.recoveryType].defensePower += selectedProp.magicDamage;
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
								Item.useWeapon(bagTabs.selectedIndex * 16 + bagPages[bagTabs.selectedIndex].selectedIndex);
							} else {
								addMessage("镶嵌孔不足");
							}
						}
					}
				}
				return;
			}
			// Set by a depth-2 or depth-3 handler to slide back one level at the end of its case.
			int exitPending = 0;
			switch (mode) {
			case 0: {
				// Shop page at depth 0: confirm enters the focused column at depth 1, codes 16384
				// and 8192 switch columns, and 524288 closes the shop.
				if (page == 60) {
					if (KeyState.consumeKey(131136)) {
						// shopColumn records which column has focus: 0 means buyList, and 1
						// means the sellTabs list.
						if (shopColumn == 0) {
							if (buyList != null) {
								buyList.setFocused(true);
								buyList.setActive(true);
								sellPages[buttons[8].selectedIndex].setFocused(false);
								buttons[8].noHighlight = true;
							}
						} else if (shopColumn == 1) {
							sellTabs.noHighlight = true;
							for (int idx = 0; idx < bagPages.length; idx++) {
								sellPages[idx].setFocused(false);
							}
							sellPages[buttons[8].selectedIndex].setFocused(true);
							sellPages[buttons[8].selectedIndex].setActive(true);
						}
						mode++;
						break;
					}
					if (KeyState.consumeKey(16384)) {
						buttons[8].setActive(false);
						sellTabs.setFocused(true);
						sellTabs.setActive(true);
						buyList.setFocused(false);
						buyList.setActive(false);
						for (int idx = 0; idx < bagPages.length; idx++) {
							sellPages[idx].setFocused(true);
						}
						shopColumn = 1;
						break;
					}
					if (KeyState.consumeKey(8192)) {
						buyList.setFocused(true);
						sellTabs.setActive(false);
						buttons[8].setFocused(true);
						buttons[8].setActive(true);
						for (int idx = 0; idx < sellPages.length; idx++) {
							sellPages[idx].setFocused(false);
						}
						shopColumn = 0;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						closeScreen(60);
						break;
					}
					if (shopColumn == 1) {
						sellTabs.handleKey();
					}
					break;
				}
				// The drug exchange and depot pages handle their own keys at depth 0.
				if (page == 65) {
					handleDrugPanel();
					break;
				}
				if (page == 80) {
					handleDepot();
					break;
				}
				// Moving the bar selection changes page at once, so the panel behind a tab is
				// drawn before it is entered.
				if (categoryTabs != null) {
					if (categoryTabs.handleKey() != -1) {
						// The bar position maps to a category through mainArrowImageSeq. With the
						// default table, position n is category n.
						page = mainArrowImageSeq[categoryTabs.selectedIndex];
					}
					if (KeyState.consumeKey(131136)) {
						System.out.println("PPPPPPPPPPP:" + categoryTabs.selectedIndex);
						// Entering a panel hands focus from the bar to buttons[position], and the
						// page-specific setup below then runs.
						switchButtons(categoryTabs, buttons[categoryTabs.selectedIndex]);
						if (page != 0) {
							if (page == 1) {
								if (page == 1) {
									// On the equipment page, focus goes straight to the bag
									// column.
									bagTabs.setFocused(true);
									bagTabs.setActive(true);
									bagPages[bagTabs.selectedIndex].setFocused(true);
									buttons[1].setActive(false);
									for (int idx = 0; idx < bagPages.length; idx++) {
										bagPages[idx].setFocused(true);
									}
									equipColumn = 1;
								} else if (page == 3) {
									cursorIndex = 0;
									treeRow = 0;
								}
								GameCanvas.clearSubtitle();
							} else if (page == 3) {
								// Every entry to page 3 starts the grid at the top-left cell
								// with no scroll.
								cursorIndex = 0;
								treeRow = 0;
								treeFirstRow = 0;
								treeColumn = 0;
								treeFirstColumn = 0;
								treeTargetX = 0;
								treeTargetY = 0;
							} else if (page == 5) {
								if (buttons[categoryTabs.selectedIndex] == null) {
									;
								} else {
									buttons[categoryTabs.selectedIndex].setActive(false);
								}
							}
						}
						// tick restarts, so the item hint slides in again.
						tick = 0;
						mode++;
					} else if (KeyState.consumeKey(524288)) {
						closeScreen(0);
					}
				}
			}
				break;
			// Depth 1: inside a category panel.
			case 1: {
				switch (page) {
				case 60:
					handleShop();
					break;
				default:
					break;
				}
				// A position with no panel gets only the page-60 handling above.
				if (buttons[categoryTabs.selectedIndex] != null) {
					// Equipment page: 16384 moves to the bag column and 8192 to the equipment
					// column.
					if (page == 1) {
						if (KeyState.consumeKey(16384)) {
							bagTabs.setActive(true);
							buttons[1].setActive(false);
							equipSlots.setFocused(false);
							for (int idx = 0; idx < bagPages.length; idx++) {
								bagPages[idx].setFocused(true);
							}
							equipColumn = 1;
						}
						// Moving to the right column is ignored while replaceMode is 1, so
						// replacement picking stays on the bag.
						if (KeyState.consumeKey(8192) && replaceMode != 1) {
							bagTabs.setActive(false);
							buttons[1].setActive(true);
							equipSlots.setFocused(true);
							for (int idx = 0; idx < bagPages.length; idx++) {
								bagPages[idx].setFocused(false);
							}
							equipColumn = 0;
						}
						// replaceMode 1 is the replace-equipment mode entered by action 9. Backing
						// out returns to the equipment column at depth 2.
						if (replaceMode == 1 && KeyState.consumeKey(524288)) {
							replaceMode = 0;
							equipSlots.setActive(true);
							equipSlots.setFocused(true);
							buttons[1].noHighlight = true;
							buttons[1].setFocused(true);
							buttons[1].setActive(true);
							bagTabs.setActive(false);
							for (int idx = 0; idx < bagPages.length; idx++) {
								bagPages[idx].setFocused(false);
							}
							mode++;
							equipColumn = 0;
						}
						// Only the bag column lets its tabs take keys at this depth.
						if (equipColumn == 1) {
							bagTabs.handleKey();
						}
					} else if (page == 2) {
						// busy means an action menu is open. actionCommandsList[actionIndex] is the
						// highlighted action.
						if (busy) {
							cycleAction();
							if (KeyState.consumeKey(131136)) {
								switch (actionCommandsList[actionIndex]) {
								case 4:
									// Shows the upgrade description of the selected life skill.
									showMessage(lifeSkills[buttons[2].selectedIndex].describeUpgrade());
									break;
								case 10:
									// Action 10 opens the four-slot hotkey choice, which is
									// handled at depth 2 of page 2.
									openHotkeyChoice(1, this.cursorIndex);
									mode++;
									break;
								// An upgrade costs soulNeeded(1) souls, taken only if levelUp
								// succeeds. The early return skips setData, so the popup stays
								// open after the limit message.
								case 11: {
									Unit skill = lifeSkills[buttons[2].selectedIndex];
									int soulCost = skill.soulNeeded(1);
									if (GameWorld.player.dropGold >= soulCost) {
										if (!skill.levelUp(1)) {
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
							// Without a popup, the grid moves and selectedSkill follows its
							// selection.
							buttons[categoryTabs.selectedIndex].handleKey();
							selectedSkill = lifeSkills[buttons[categoryTabs.selectedIndex].selectedIndex];
						}
					} else if (page == 3) {
						if (busy) {
							cycleAction();
							if (KeyState.consumeKey(131136)) {
								switch (actionCommandsList[actionIndex]) {
								case 4:
									showMessage(combatSkills[this.cursorIndex].describe());
									break;
								case 11: {
									// Checks run in order: unlocked, player level against
									// currentCost, max level, then souls. Only when all of them
									// pass is the level raised, the souls paid and the effect
									// applied.
									Unit skill = combatSkills[this.cursorIndex];
									int soulCost = skill.soulNeeded(2);
									int currentCost = skill.currentCost();
									if (!skill.unlocked) {
										if (skill.requirements != null) {
											addMessage("请先学习" + skill.requirements[0].name);
										} else {
											addMessage("您的等级不够，无法学习此技能");
										}
									} else if (GameWorld.player.level < currentCost) {
										addMessage("您的等级不够，无法学习此技能");
									} else if (skill.level >= skill.maxLevel) {
										addMessage("该技能已经是最高等级");
									} else {
										if (GameWorld.player.dropGold >= soulCost) {
											if (!combatSkills[this.cursorIndex].levelUp(1)) {
												addMessage("已达等级上限");
											} else {
												GameWorld.player.dropGold -= soulCost;
												addMessage("技能等级提升");
												applySkillEffect(combatSkills[this.cursorIndex]);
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
								// Searches down the same column for the next non-empty cell and
								// goes back if row 4 is reached first. From cell 7, the next cell,
								// 12, holds skill 17, so the cursor lands there.
								int stepping = 1;
								int found = 0;
								short savedSkill = this.cursorIndex;
								byte savedRow = treeRow;
								while (stepping != 0) {
									treeRow++;
									if (treeRow > 4) {
										treeRow = 4;
									}
									this.cursorIndex = (short) (this.cursorIndex % 5 + treeRow * 5);
									if (combatSkills[this.cursorIndex] != null) {
										stepping = 0;
										found = 1;
									} else if (treeRow == 4) {
										stepping = 0;
										this.cursorIndex = savedSkill;
										treeRow = savedRow;
									}
								}
								// Once the cursor row reaches treeFirstRow + treeVisibleRows, the view
								// scrolls one row. treeFirstRow 2 gives treeTargetY -72.
								if (treeRow >= treeVisibleRows && found != 0 && treeRow >= treeFirstRow + treeVisibleRows && treeRow < 5) {
									treeFirstRow++;
									treeScrollY = treeTargetY;
									treeTargetY = treeFirstRow * -36;
								}
							} else if (KeyState.consumeKey(8200)) {
								// Searches up the same column in the same way, giving up at row 0.
								short savedSkill = this.cursorIndex;
								byte savedRow = treeRow;
								int stepping = 1;
								while (stepping != 0) {
									treeRow--;
									if (treeRow < 0) {
										treeRow = 0;
									}
									this.cursorIndex = (short) (this.cursorIndex % 5 + treeRow * 5);
									if (combatSkills[this.cursorIndex] != null) {
										stepping = 0;
									} else if (treeRow == 0) {
										stepping = 0;
										this.cursorIndex = savedSkill;
										treeRow = savedRow;
									}
								}
								// The view scrolls back one row when the cursor moves above the
								// first visible row.
								if (treeRow < treeFirstRow) {
									treeFirstRow--;
									treeScrollY = treeTargetY;
									treeTargetY = treeFirstRow * -36;
								}
							} else if (KeyState.consumeKey(65664)) {
								// Moves right within the row. With this ids table every row has a
								// skill in column 4, so the search ends on a skill.
								byte savedColumn = treeColumn;
								int steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									treeColumn++;
									if (treeColumn > 4) {
										treeColumn = 4;
									}
									if ((this.cursorIndex + 1) % 5 != 0) {
										this.cursorIndex++;
									}
									if (this.cursorIndex > combatSkills.length - 1) {
										this.cursorIndex = (short) (combatSkills.length - 1);
										stepping = 0;
										treeColumn = savedColumn;
									} else if (combatSkills[this.cursorIndex] != null) {
										stepping = 0;
									}
									// A row wrap is recorded at most once per press. reDraw
									// stays false until the wrap is handled below.
									if ((!reDraw) || ((wrapped = this.cursorIndex % 5 == 0 ? 1 : 0) == 0)) {
										continue;
									}
									reDraw = false;
								}
								// Scrolls by the number of cells crossed once the cursor passes
								// the visible columns.
								if (treeColumn >= treeVisibleColumns && treeColumn >= treeFirstColumn + treeVisibleColumns && treeColumn < 5) {
									treeFirstColumn += steps;
									treeScrollX = treeTargetX;
									treeTargetX = treeFirstColumn * -40;
								}
								// The horizontal scroll is capped at 2 columns. treeFirstColumn 2 gives
								// treeTargetX -80.
								if (treeFirstColumn >= 2) {
									treeFirstColumn = 2;
								}
								if (wrapped != 0) {
									// This is the cursor's column, cursorIndex % 5.
									treeFirstColumn = (byte) (((this.cursorIndex - this.cursorIndex / 5 * 5) % 5));
									if (treeFirstColumn >= 2) {
										treeFirstColumn = 2;
									}
									treeTargetX = treeFirstColumn * -40;
									reDraw = true;
									treeRow++;
									if (treeRow >= 4) {
										treeRow = 4;
									}
									if (treeRow >= treeVisibleRows && treeRow >= treeFirstRow + treeVisibleRows && treeRow < 5) {
										treeFirstRow++;
										treeTargetY = treeFirstRow * -40;
									}
								}
							} else if (KeyState.consumeKey(32800)) {
								// Moves left within the row; at column 0, an empty cell sends the
								// cursor back to where it started.
								short savedSkill = this.cursorIndex;
								short steps = 0;
								int stepping = 1;
								int wrapped = 0;
								while (stepping != 0) {
									steps++;
									if (this.cursorIndex % 5 != 0) {
										this.cursorIndex--;
									} else if (combatSkills[this.cursorIndex] == null) {
										this.cursorIndex = savedSkill;
										stepping = 0;
									}
									if (this.cursorIndex < 0) {
										this.cursorIndex = 0;
										stepping = 0;
									} else if (combatSkills[this.cursorIndex] != null) {
										stepping = 0;
									}
									if (reDraw) {
										if ((wrapped = (this.cursorIndex + 1) % 5 == 0 ? 1 : 0) != 0) {
											reDraw = false;
										}
										if (this.cursorIndex == combatSkills.length - 1) {
											wrapped = 0;
										}
									}
									// treeColumn is derived from the index on every step, so it
									// always matches the cell.
									treeColumn = (byte) ((this.cursorIndex - this.cursorIndex / 5 * 5) % 5);
								}
								if (treeColumn < treeFirstColumn) {
									treeFirstColumn -= steps;
									if (treeFirstColumn < 0) {
										treeFirstColumn = 0;
									}
									treeTargetX = treeFirstColumn * -40;
								}
								if (wrapped != 0) {
									reDraw = true;
									treeRow--;
									if (treeRow < 0) {
										treeRow = 0;
									}
									if (treeRow < treeFirstRow) {
										treeFirstRow--;
										treeScrollX = treeTargetX;
										treeTargetY = treeFirstRow * -40;
									}
								}
							} else if (KeyState.consumeKey(131136)) {
								// Confirm on a cell opens upgrade, details and cancel, with
								// context 0.
								setData(new int[] { 11, 4, 3 }, 0);
							}
						}
					} else {
						buttons[categoryTabs.selectedIndex].handleKey();
					}
					// Back at depth 1: in adjust mode, the pending points are dropped and the
					// panel stays open; otherwise focus returns to the bar at depth 0.
					if (KeyState.consumeKey(524288)) {
						if (!buttons[categoryTabs.selectedIndex].inAdjustMode) {
							mode--;
							buttons[categoryTabs.selectedIndex].setActive(false);
							switchButtons(buttons[categoryTabs.selectedIndex], categoryTabs);
							if (page == 1) {
								equipSlots.setFocused(false);
								bagTabs.setFocused(false);
								bagTabs.setActive(false);
								for (int idx = 0; idx < bagPages.length; idx++) {
									bagPages[idx].setFocused(false);
								}
							}
						} else {
							buttons[categoryTabs.selectedIndex].inAdjustMode = false;
							addedPoints = new short[6];
							freePoints = player.attackLevel;
						}
						equipColumn = 0;
					}
					if (KeyState.consumeKey(131136)) {
						switch (page) {
						// The first confirm enters adjust mode. The next one asks for confirmation
						// only when points were added, and otherwise leaves adjust mode.
						case 0:
							if (!buttons[0].inAdjustMode) {
								buttons[0].inAdjustMode = true;
							} else if (!GameCanvas.dialogVisible) {
								if (addedPoints[0] + addedPoints[1] + addedPoints[2] + addedPoints[3] > 0) {
									GameCanvas.showDialog("确定这样加点吗？");
								} else {
									buttons[0].inAdjustMode = false;
								}
							}
							break;
						case 1:
							// Equipment column: go to depth 2 on the equipped slots.
							if (equipColumn == 0) {
								equipSlots.setActive(true);
								buttons[1].noHighlight = true;
								mode++;
								tick = 0;
							} else if (equipColumn == 1) {
								// A tab after the first, while weaponBag holds only one page (its
								// length equals slotsPerPage), opens the note page with menu 2 and
								// no return page in place of the grid.
								if (bagTabs.selectedIndex > 0 && Item.weaponBag.length == Item.slotsPerPage) {
									GameCanvas.showNoteMenu();
									startNote(2, -1);
								} else {
									bagPages[bagTabs.selectedIndex].setActive(true);
									bagTabs.noHighlight = true;
									mode++;
									tick = 0;
								}
							}
							break;
						case 2:
							// A locked skill gets a message in place of the popup.
							if (lifeSkills[buttons[2].selectedIndex].unlocked) {
								// Action 10 below acts only when actionContext is 50, the value
								// passed here.
								setData(new int[] { 11, 10, 4, 3 }, 50);
							} else {
								addMessage("未学习此技能");
							}
							break;
						case 4:
							// Crafting, collection and system panels slide to the sub-list for the
							// selected tab.
							mode++;
							startAnimation(buttons[4], materialLists[buttons[4].selectedIndex], true);
							break;
						case 6:
							mode++;
							startAnimation(buttons[6], collectionMenus[buttons[6].selectedIndex], true);
							break;
						case 7:
							mode++;
							startAnimation(buttons[7], systemMenus[buttons[7].selectedIndex], true);
							break;
						default:
							break;
						}
					}
				}
			}
				break;
			// Depth 2: item cursors and sub-lists.
			case 2: {
				switch (page) {
				case 1:
					if (!busy && !hotkeyChoice) {
						// With no popup or hotkey choice open, the cursor moves and the subtitle
						// shows the item, or the slot name for an empty equipment slot.
						if (equipColumn == 0) {
							equipSlots.handleKey();
							selectedProp = Item.equippedItems[equipSlots.selectedIndex];
						} else if (equipColumn == 1) {
							bagPages[bagTabs.selectedIndex].handleKey();
							// The bag slot index is the page cell plus the tab times slotsPerPage.
							selectedProp = Item.weaponBag[bagPages[bagTabs.selectedIndex].selectedIndex
									+ bagTabs.selectedIndex * Item.slotsPerPage];
							comparedItem = selectedProp;
						}
						if (selectedProp != null) {
							GameCanvas.setSubtitle(selectedProp.describe());
						} else if (equipColumn == 0) {
							if (equipSlots.selectedIndex == 0) {
								GameCanvas.setSubtitle("武器栏");
							} else if (equipSlots.selectedIndex == 1) {
								GameCanvas.setSubtitle("盔甲栏");
							} else if (equipSlots.selectedIndex == 2) {
								GameCanvas.setSubtitle("饰品栏");
							} else if (equipSlots.selectedIndex == 3) {
								GameCanvas.setSubtitle("战靴栏");
							}
						}
						if (KeyState.consumeKey(131136)) {
							int slotIndex = 0;
							if (equipColumn == 0) {
								slotIndex = equipSlots.selectedIndex;
								selectedProp = Item.equippedItems[slotIndex];
							} else if (equipColumn == 1) {
								slotIndex = bagPages[bagTabs.selectedIndex].selectedIndex
										+ bagTabs.selectedIndex * Item.slotsPerPage;
								selectedProp = Item.weaponBag[slotIndex];
							}
							if (selectedProp != null) {
								GameCanvas.clearSubtitle();
								this.cursorIndex = (byte) slotIndex;
								System.out.println(
										"选择了第" + slotIndex + "个道具" + "propType = " + selectedProp.effectType + "   selectProp.type = " + selectedProp.state + " selectProp.name = " + selectedProp.name
												+ " selectProp.position = " + selectedProp.equipSlot);
								int[] menuIds = null;
								if (replaceMode == 1) {
									// In replace mode, a bag item is accepted only if its
									// equipSlot matches the equipped slot's. The displaced item
									// goes into the same bag cell.
									byte slotPos = Item.equippedItems[equipSlots.selectedIndex].equipSlot;
									if (slotPos == selectedProp.equipSlot) {
										Item oldItem = Item.equippedItems[equipSlots.selectedIndex];
										if (Item.equipItem(player, selectedProp.equipSlot, selectedProp)) {
											Item.weaponBag[this.cursorIndex] = oldItem;
											// Sprites are reloaded only when the changed slot has
											// equipSlot 0.
											if (Item.equippedItems[equipSlots.selectedIndex].equipSlot == 0) {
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
									// Popup contents depend on item state. States 0 and 1 offer
									// replace in the equipment column, and equip or soul exchange
									// in the bag, except state 0 with effect type 1 in the bag,
									// which only gets details. State 2 gets use and the auto
									// toggle, and state 8 gets socketing; other states open no
									// popup.
									if (equipColumn == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										if (selectedProp.effectType == 1) {
											menuIds = new int[] { 4, 3 };
										} else {
											menuIds = new int[] { 0, 19, 4, 3 };
										}
									}
								} else if (selectedProp.state == 2) {
									if (Item.autoPotion) {
										menuIds = new int[] { 1, 17, 4, 3 };
									} else {
										menuIds = new int[] { 1, 18, 4, 3 };
									}
								} else if (selectedProp.state == 1) {
									if (equipColumn == 0) {
										menuIds = new int[] { 9, 4, 3 };
									} else {
										menuIds = new int[] { 0, 19, 4, 3 };
									}
								} else if (selectedProp.state == 8) {
									menuIds = new int[] { 15, 4, 3 };
								}
								if (menuIds != null) {
									setData(menuIds, selectedProp.state);
									bagPages[bagTabs.selectedIndex].noHighlight = true;
								}
							}
							break;
						}
						if (KeyState.consumeKey(524288)) {
							GameCanvas.clearSubtitle();
							if (equipColumn == 0) {
								equipSlots.setActive(false);
								buttons[1].noHighlight = false;
							} else if (equipColumn == 1) {
								if (replaceMode == 1) {
									replaceMode = 0;
									equipSlots.setActive(false);
									buttons[1].noHighlight = false;
								}
								bagPages[bagTabs.selectedIndex].setActive(false);
								bagTabs.noHighlight = false;
							}
							mode--;
						}
						break;
					}
					// Popup open: cycleAction moves the highlight.
					cycleAction();
					if (KeyState.consumeKey(131136)) {
						switch (actionCommandsList[actionIndex]) {
						case 0:
							// Context 0 equips into the weapon slot; context 1 equips into the
							// slot named by the item's equipSlot.
							if (actionContext == 0) {
								Item oldItem = Item.equippedItems[Item.weaponType];
								if (Item.equipItem(player, Item.weaponType, selectedProp)) {
									// The new item leaves the bag before the old one is picked up.
									Item.useWeapon(this.cursorIndex);
									if (oldItem != null) {
										Item.pickUpWeapon(oldItem);
									}
									iconSprite = new Sprite2(player.sprite);
									panelSprite = new Sprite2(player.bodySprite);
									slotIds = new short[7];
								} else {
									showRequirements(selectedProp);
								}
							} else if (actionContext == 1) {
								Item oldItem = Item.equippedItems[selectedProp.equipSlot];
								System.out.println(" _____-----------------------------selectProp.position = " + selectedProp.equipSlot);
								if (Item.equipItem(player, selectedProp.equipSlot, selectedProp)) {
									Item.useWeapon(this.cursorIndex);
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
							if (actionContext == 2) {
								// Result 1 means the item was consumed; -2 to -4 report full
								// health, full mana or both.
								int result = Item.applyEffect(player, selectedProp);
								if (result == 1) {
									Item.useWeapon(this.cursorIndex);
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
							hotkeyChoice = false;
							bagPages[bagTabs.selectedIndex].noHighlight = false;
							break;
						case 4:
							// actionContext 0 and 1 show the equipment detail view. 2 and 8 show the
							// description text.
							if (actionContext != 0) {
								if (actionContext != 1) {
									if (actionContext == 2) {
										showMessage(selectedProp.describe() + " ");
									} else {
										if (actionContext == 8) {
											showMessage(selectedProp.describe() + " ");
										}
									}
									break;
								}
							}
							showEquipDetail(selectedProp);
							break;
						case 5:
							// The item is placed in the world before its bag slot is cleared.
							dropItem(selectedProp);
							Item.useWeapon(this.cursorIndex);
							selectedProp = null;
							break;
						case 9:
							// This enters replace mode: the bag column is focused at tab 0, depth
							// returns to 1, and replaceMode becomes 1.
							bagTabs.setActive(true);
							buttons[1].setActive(false);
							equipSlots.setFocused(false);
							for (int idx = 0; idx < bagPages.length; idx++) {
								bagPages[idx].setFocused(true);
							}
							equipColumn = 1;
							bagTabs.selectedIndex = 0;
							mode--;
							replaceMode++;
							break;
						case 10:
							// Only the life-skill popup uses context 50, so this does nothing
							// elsewhere.
							if (actionContext == 50) {
								openHotkeyChoice(2, this.cursorIndex - 2);
							}
							break;
						case 15:
							// This only sets socketPrompt; the gem is socketed when the prompt is
							// confirmed on a later frame. Effect types above 6 do nothing.
							if (selectedProp.effectType <= 3) {
								if (Item.equippedItems[Item.weaponType] != null) {
									socketPrompt = true;
								} else {
									addMessage("尚未装备,无法镶嵌");
								}
							} else {
								if (selectedProp.effectType <= 6) {
									if (Item.equippedItems[Item.recoveryType] != null) {
										socketPrompt = true;
									} else {
										addMessage("尚未装备,无法镶嵌");
									}
								}
							}
							break;
						case 17:
							Item.autoPotion = false;
							break;
						case 18:
							Item.autoPotion = true;
							break;
						case 19:
							// Shows the soul value; the page 1 dialog branch performs the
							// exchange.
							GameCanvas.showDialog("可获得" + selectedProp.limitNum / 5 + "魂");
							break;
						}
						// Any action closes the popup and restores the bag highlight.
						setData(null, 0);
						bagPages[bagTabs.selectedIndex].noHighlight = false;
						break;
					}
					if (KeyState.consumeKey(524288)) {
						setData(null, 0);
						hotkeyChoice = false;
						bagPages[bagTabs.selectedIndex].noHighlight = false;
						GameCanvas.subtitleVisible = true;
					}
					break;
				case 2:
					// Hotkey choice: confirm binds the selected life skill's rank to slot
					// actionIndex, 0 to 3.
					if (hotkeyChoice) {
						cycleAction();
						if (KeyState.consumeKey(131136)) {
							GameCanvas.getInstance();
							GameCanvas.mapScene.bindSkill(lifeSkills[buttons[2].selectedIndex].rank,
									actionIndex);
							hotkeyChoice = false;
							mode--;
						} else if (KeyState.consumeKey(524288)) {
							hotkeyChoice = false;
							mode--;
						}
					}
					break;
				case 4: {
					byte tabIndex = buttons[4].selectedIndex;
					// craftPending is set by action 14 or 16 and resolved on the next frame, after the
					// in-progress message was queued.
					if (craftPending) {
						craftPending = false;
						// rank is a percentage: with a roll from randomBetween(1, 100), a rank of
						// 30 succeeds on rolls up to 30.
						if (DrawUtil.randomBetween(1, 100) <= selectedProp.rank) {
							// The product is a random entry of the source item's quantities list.
							int itemId = selectedProp.quantities[DrawUtil.randomBetween(0,
									selectedProp.quantities.length - 1)];
							int iconKind;
							if (tabIndex == 1) {
								iconKind = 8;
							} else {
								iconKind = 2;
							}
							Item made = Item.createItem(iconKind, itemId, 0);
							// A full bag shows a message, and the source unit is still used below.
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
						// One unit of the source item is used whether or not crafting succeeded.
						selectedProp = null;
						if (tabIndex == 1) {
							Item.useToolSlot(materialLists[tabIndex].selectedIndex);
						} else {
							Item.useSideSlot(materialLists[tabIndex].selectedIndex);
						}
					} else if (busy) {
						cycleAction();
						if (KeyState.consumeKey(131136)) {
							switch (actionCommandsList[actionIndex]) {
							case 3:
								selectedProp = null;
								break;
							case 4:
								showMessage(selectedProp.describe());
								break;
							case 14:
								// At least two units are needed, so a count of 1 is refused.
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用矿石", 10);
								} else {
									addTimedMessage("切割中...", 5);
									craftPending = true;
								}
								break;
							case 16:
								if (selectedProp.count <= 1) {
									addTimedMessage("没有可用药材", 5);
								} else {
									addTimedMessage("提炼中...", 5);
									craftPending = true;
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
							// Tab 1 reads tool slots and offers cutting; tab 0 reads side slots
							// and offers refining.
							byte slot = materialLists[tabIndex].selectedIndex;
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
							materialLists[tabIndex].handleKey();
						}
						if (exitPending != 0) {
							mode--;
							startAnimation(materialLists[tabIndex], buttons[4], false);
						}
					}
					break;
				}
				case 6: {
					// Collection list: only back leaves.
					collectionMenus[buttons[6].selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(collectionMenus[buttons[6].selectedIndex], buttons[6], false);
					}
					break;
				}
				case 7: {
					// System sub-menu: keys are read according to which tab is open.
					systemMenus[buttons[7].selectedIndex].handleKey();
					switch (buttons[7].selectedIndex) {
					case 0:
						if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					case 1:
						if (KeyState.consumeKey(131136) || KeyState.consumeKey(262144)) {
							if (saveAllowed) {
								// An empty name marks a free slot, which is saved at once. An
								// occupied slot asks first, and that dialog's confirm is handled
								// in the page 7 branch above, which sets savePending.
								if (GameWorld.names[systemMenus[1].selectedIndex].equals("")) {
									if (!GameCanvas.mapScene.saveGame(systemMenus[1].selectedIndex)) {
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
							// Scripts are cleared before the load is tried, whatever its result.
							DrawUtil.clearAllScripts();
							// Only a successful load clears categoryTabs and closes the menu. On
							// failure the menu stays.
							if (GameCanvas.mapScene
									.loadGame(systemMenus[2].selectedIndex)) {
								this.categoryTabs = null;
								clearSystemMenus();
								host.onSceneFinished(sceneId, 0, 0, "");
							}
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					case 3:
						// Volume moves by 5 each frame while a key is held and stays within 0 to
						// 100.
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
							// Returns to the main menu with the depth reset to 0.
							mode = 0;
							GameCanvas.getInstance().showMenu();
						} else if (KeyState.consumeKey(524288)) {
							exitPending = 1;
						}
						break;
					}
					if (exitPending != 0) {
						mode--;
						startAnimation(systemMenus[buttons[7].selectedIndex], buttons[7], false);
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
					// Depth 3 on the system page works the collection list picked by the open
					// system menu.
					ItemMenu sideButton = systemMenus[buttons[7].selectedIndex];
					collectionMenus[sideButton.selectedIndex].handleKey();
					if (KeyState.consumeKey(524288)) {
						exitPending = 1;
					}
				}
				default:
					break;
				}
				if (exitPending != 0) {
					mode--;
					// Depth 3 exits back from slideTo to slideFrom.
					startAnimation(slideTo, slideFrom, false);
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

	/**
	 * Shop at depth 1. The popup buys or sells; without the popup, shopColumn decides whether the
	 * buy list or the sell grid takes keys and fills shopInfo.
	 */
	private void handleShop() {
		if (busy) {
			cycleAction();
			if (KeyState.consumeKey(131136)) {
				switch (actionCommandsList[actionIndex]) {
				case 12:
					// Gold is checked against one unit. Each copy that fits is charged, and a copy
					// that does not fit is not charged.
					if (Item.gold >= selectedProp.amount) {
						for (byte i = 0; i < this.tradeCount; i++) {
							if (Item.copyItem(selectedProp)) {
								Item.addGold(-selectedProp.amount);
							} else {
								addTimedMessage("物品栏已满", 10);
							}
						}
					} else {
						// With too little gold, the gold dialog opens; the page 60 dialog branch
						// turns its confirm into the note page.
						GameCanvas.showDialog("金钱不足,购买金币?");
					}
					break;
				case 13:
					// The sale pays sellPrice times the quantity up front, then calls useWeapon on the
					// same bag slot once per unit.
					Item.addGold(selectedProp.sellPrice * this.tradeCount);
					for (byte i = 0; i < this.tradeCount; i++) {
						Item.useWeapon(cursorIndex);
					}
					break;
				default:
					break;
				}
				// Quantity and selection reset after each trade.
				this.tradeCount = 1;
				selectedProp = null;
				setData((int[]) null, 0);
			} else if (!KeyState.consumeKey(65664)
					&& !KeyState.consumeKey(32800)
					&& KeyState.consumeKey(524288)) {
				// Left and right codes are swallowed while the popup is open, so only a frame
				// without them lets 524288 close it.
				setData((int[]) null, 0);
				selectedProp = null;
			}
		} else if (this.shopColumn == 0) {
			// Buy column: the cursor picks a propSlots entry.
			this.buyList.handleKey();
			selectedProp = this.propSlots[this.buyList.selectedIndex];
			if (selectedProp != null) {
				this.shopInfo = selectedProp.describe();
			} else {
				this.shopInfo = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.buyList.selectedIndex;
				selectedProp = this.propSlots[i];
				if (selectedProp != null) {
					this.cursorIndex = i;
					setData(
							new int[] { 12, 3 },
							selectedProp.state);
				}
			} else if (KeyState.consumeKey(524288)) {
				this.shopInfo = "";
				this.buyList.setActive(false);
				this.buttons[8].setFocused(true);
				this.buttons[8].setActive(true);
				this.buttons[8].noHighlight = false;
				// Back returns focus to the shop header at depth 0.
				this.mode--;
			}
		} else if (this.shopColumn == 1) {
			// Sell column: the cursor picks a bag slot by its cell index.
			this.sellPages[this.sellTabs.selectedIndex].handleKey();
			selectedProp = Item.weaponBag[this.sellPages[this.sellTabs.selectedIndex].selectedIndex];
			if (selectedProp != null) {
				this.shopInfo = selectedProp.describe();
			} else {
				this.shopInfo = "";
			}
			if (KeyState.consumeKey(131136)) {
				byte i = 0;
				i = this.sellPages[this.sellTabs.selectedIndex].selectedIndex;

				selectedProp = Item.weaponBag[i];
				if (selectedProp != null) {
					GameCanvas.clearSubtitle();
					this.cursorIndex = i;
					// Quest items (state 0 with price 0, or state 3) and state 8 items cannot be
					// sold.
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
				this.shopInfo = "";
				// This loops over bagPages.length but indexes sellPages, so sellPages
				// needs at least that many entries.
				for (int i = 0; i < this.bagPages.length; i++) {
					this.sellPages[i].setFocused(true);
					this.sellPages[i].setActive(false);
				}
				this.sellTabs.setFocused(true);
				this.sellTabs.setActive(true);
				this.sellTabs.noHighlight = false;
				// Back returns to the sell tabs at depth 0.
				this.mode--;
			}
		}
	}

	/**
	 * Note page input: the list moves, confirm opens the chosen option, back goes through
	 * handleCancel, and 262144 with a note open runs the send label.
	 */
	private void handleNotePage() {
		if (this.noteList != null) {
			this.noteList.handleKey();
			// While a send is pending (statValue != -1), the chosen slot stays frozen, and confirm
			// does not start a new request.
			if (statValue == -1) {
				dialogStep = this.noteList.selectedIndex;
			}
		}
		if (KeyState.consumeKey(131136)) {
			if (statValue == -1) {
				// The chosen entry's option code becomes mapState, and the main script runs with
				// the current page as the return state.
				mapState = visitedMaps[dialogStep];
				startNote(mapState, page);
			}
		} else if (KeyState.consumeKey(524288)) {
			this.handleCancel();
		} else if (KeyState.consumeKey(262144)
				&& statValue != -1) {
			runSmsScript("send");
		}
	}

	/** Places the item at the player's lane, or near another walkable lane if that spot is blocked. */
	public static void dropItem(Item prop) {
		// The first candidate is the lane given by the player's dirX.
		int newX = GameWorld.laneOffsets[GameWorld.player.dirX][0];
		int newY = GameWorld.laneOffsets[GameWorld.player.dirX][1];
		if (!GameWorld.isPassable(newX, newY)) {
			// The other lanes are tried with up to 5 pixels of jitter each way; if none is
			// passable, the last one tried is used.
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
		// The position is set both through setPos and on posX and posY.
		prop.setPos(newX, newY);
		prop.posX = (short) newX;
		prop.posY = (short) newY;
		// The item joins the world entities, and the map scene is notified of the change.
		GameWorld.addEntity(prop);
		GameCanvas.mapScene.onItemChanged(prop, false);
	}

	private void handleCancel() {
		// The first cancel only clears shown. A later cancel stops the background music and
		// leaves through closeScreen(90).
		if (statValue == -1) {
			if (shown) {
				shown = false;
			} else {
				if (pendingScript != null) {
					pendingScript.setWaiting(true);
					pendingScript = null;
				}
				closeScreen(90);
			}
		} else if (fileState == 90) {
			// With a note open, fileState 90 returns to the note list.
			statValue = -1;
		} else if (fileState == -1) {
			// fileState -1 releases the waiting script and closes the screen.
			if (pendingScript != null) {
				pendingScript.setWaiting(true);
				pendingScript = null;
			}
			closeScreen(90);
		} else {
			// Any other fileState switches to that page, for example 60 for the shop.
			page = fileState;
		}
	}

	/**
	 * Moves the highlight up or down with wrap: with three rows, going up from row 0 gives row 2.
	 */
	public static void cycleAction() {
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

	/**
	 * Clears per-session state: the message queue, note state, slot tables and composite list.
	 * arrowSprite is dropped so the next enterScreen reloads it.
	 */
	public void reset() {
		this.arrowSprite = null;
		confirmOpen = false;
		activeScript = null;
		this.clearMessages();
		script = null;
		this.dialogPending = false;
		gridX = null;
		gridY = null;

		fixedX = null;
		this.fixedY = null;
		this.noteItem = null;
		this.shown = false;
		needsRefresh = false;
		selectedProp = null;
		this.compositeList.removeAllElements();
		page = 0;
		activeScript = null;
	}

	/**
	 * Page 99 makes the next paintScreen request the scene for closeReason. The cleared menus are
	 * rebuilt on the next open.
	 */
	public void closeScreen(int reason) {
		// Drawing may leave a clip in place, so the clip is reset before closing.
		SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		closeReason = (byte) reason;
		page = 99;
		repaintNeeded = true;
		GameCanvas.subtitleBackdrop = null;
		// The shop menus are dropped; loadShopItems rebuilds them the next time.
		this.buttons[8] = null;
		this.buyList = null;
		this.sellTabs = null;
		this.shopColumn = 0;
	}

	/**
	 * Per-frame logic outside input: the frame counter and the page 90 script hand-offs.
	 */
	public void update() {
		if (closing) {
			return;
		}
		this.frameCounter++;
		// A short wraps to -32768 after 32767, and this puts the counter back to 0 so frameCounter
		// stays non-negative.
		if (this.frameCounter < 0) {
			this.frameCounter = 0;
		}
		switch (page) {
		case 90:
			// A returnSend event asks for the main script to run once, on the next update.
			if (isTag) {
				isTag = false;
				runSmsScript("main");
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

	/**
	 * Painting the overlay puts the screen into state 1, which lets init handle input.
	 */
	public void paintOverlay(Graphics graphics) {
		state = 1;
	}

	/**
	 * Draws the frame, the header sprite, the title and, on category pages, the category bar with
	 * its arrow. It also sets the digit sets and title image indexes for the current depth.
	 */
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
		// The frame starts just below header sprite 206 and overlaps it by 3 pixels.
		drawFrame((short) 13, x, y
				+ SpriteLoader.getHeight(206) - 3, contentWidth,
				dialogHeight, 2237213);
		SpriteLoader.drawFrame(206, x, y, 0);
		SpriteLoader.drawIcon(206, x
				+ contentWidth, y, 1, 2, 5000);
		int titleShift = 0;
		// The shop and drug pages show title 0 from word3.
		if (page == 60 || page == 65) {
			drawWord3(contentX + contentWidth
					/ 2, y + 17 + titleShift, 0);
		}
		// These pages have no category bar; the quest page draws title 12 from word2.
		if (page == 60 || page == 65 || page == 80 || page == 15
				|| page == 100) {
			if (page == 100) {
				word2Sprite.imageIndex = 227;
				drawWord2(contentX + contentWidth
						/ 2, y + 17 + titleShift, 12);
			}
		} else {
			// mainArrowImageSeq has 8 entries, so categoryTabs must not offer more than 8 tabs.
			drawWord1(contentX + contentWidth
					/ 2, y + 17 + titleShift,
					this.mainArrowImageSeq[this.categoryTabs.selectedIndex]);
			this.categoryTabs.paint();
			if (this.categoryTabs.isFocused()) {
				this.mainArrowImage.setAction(0);
				this.mainArrowImage.tick();
				this.mainArrowImage.drawAt(contentX + contentWidth
						/ 2 + 6, y + 28, 5000);
			} else {
				this.mainArrowImage.setAction(1);
				this.mainArrowImage.drawAt(contentX + contentWidth
						/ 2 + 6, y + 28, 5000);
			}
		}
	}

	/**
	 * Draws the current page each frame, then the newest queued message, then reports the close
	 * when page 99 was set.
	 */
	public void paintScreen(Graphics graphics) {

		SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (closing) {
			return;
		}
		// Cleared on every paint; drawNotePanel sets it again while a note is open.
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
		// The map, closing and note pages draw their own frame.
		if (page != 15 && page != 99 && page != 90) {
			drawHeader(contentX, contentY);
		}
		switch (page) {
		case 0:
			drawStatsPanel(graphics, contentX, contentY);
			break;
		case 1:
			drawPropPanel(graphics, contentX, contentY);
			break;
		case 2:
			this.drawSkillGrid(graphics, contentX, contentY);
			break;
		case 3:
			drawSkillScreen(graphics, contentX, contentY);
			break;
		case 4:
			this.drawLife(graphics, contentX, contentY);
			break;
		case 5:
			this.drawReputationPage(graphics, contentX, contentY);
			break;
		case 6:
			this.drawCollect(graphics, contentX, contentY);
			break;
		case 7:
			drawSystemPanel(graphics, contentX, contentY);
			break;
		case 15:
			drawMapGrid(graphics);
			break;
		case 60:
			drawShopPanel(graphics, contentX, contentY);
			break;
		case 65:
			drawDrugPanel(graphics, contentX, contentY);
			break;
		case 80:
			drawDepotPanel();
			break;
		case 90:
			drawNotePanel(graphics);
			break;
		case 100:
			drawTaskList(graphics);
			break;
		default:
			break;
		}
		// The box shows the last element of the queue.
		if (dialogPending) {
			String text = (String) pendingMessages.elementAt(pendingMessages
					.size() - 1);
			char[] charArray = text.toCharArray();
			// number of text lines needed at the given character width
			int fullLines = charArray.length
					* GameCanvas.charWidth / (contentWidth - 10);
			// Example: 30 characters at charWidth 12 with contentWidth 184 give 360 / 174 = 2 full
			// lines and a remainder, so 3 lines.
			int partLine = (charArray.length * GameCanvas.charWidth % (contentWidth - 10)) == 0 ? 0
					: 1;
			// messageStep shrinks the box's height and moves it down by half as much. As the
			// delay counts down, the box grows out from its centre line.
			drawFramedBox(offsetX + 5, offsetY + dialogHeight
					/ 2 - 24 + messageStep / 2,
					contentWidth - 10,
					GameCanvas.fontHeight * (fullLines + partLine) + 10 - messageStep);
			if (messageStep > 0) {
				// From 12 the step goes 8, 4, 0 over three paints, so the box reaches full size on
				// the third.
				messageStep -= 4;
			}
			DrawUtil.drawTextWithWidth(text, offsetX
					+ contentWidth / 2, offsetY + dialogHeight / 2 - 20,
					contentWidth - 4, 2, 16777215);
		}

		// Setting closing makes update and paintScreen return early from the next frame on, so the
		// scene is requested only once per closeScreen().
		if (page == 99) {
			closing = true;
			host.onSceneFinished(sceneId, closeReason, 0, "");
		}
	}

	/**
	 * Crafting page: builds its two lists once, then paints the tab list or sub-list, the popup
	 * and any message window.
	 */
	private void drawLife(Graphics graphics, short x, byte y) {
		// Built once and kept until materialLists is cleared. Both lists share layout and differ
		// only in their item key.
		if (materialLists == null) {
			materialLists = new ItemMenu[2];
			materialLists[1] = new ItemMenu(
					this, (byte) 8, 2, x + 10,
					y + 50, 61, 17, 12, 8);
			materialLists[1].setAllColors(4408383, 4408383, 4408383,
					4408383);
			materialLists[1].setCellBounds(13, 19, 61, 17);
			materialLists[1].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				materialLists[1].addItem("life_m");
			}
			materialLists[1].setDescription("life", 0, 112);
			materialLists[0] = new ItemMenu(
					this, (byte) 8, 2, x + 10,
					y + 50, 61, 17, 12, 8);
			materialLists[0].setAllColors(4408383, 4408383, 4408383,
					4408383);
			materialLists[0].setCellBounds(13, 19, 61, 17);
			materialLists[0].setBanner(true, 164, 106);
			for (byte b = 0; b < 6; ++b) {
				materialLists[0].addItem("life_c");
			}
			materialLists[0].setDescription("life", 0, 112);
		}
		this.updateButtons(4, materialLists);
		drawSelectionList(graphics);
		// The message window is titled with the selected item's name.
		if (messageShown) {
			drawMessageWindow(x + 47 - 29, y + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					selectedProp.name);
		}
	}

	/**
	 * Shared painter for panels with a tab list and sub-lists: the tab list at depth 0 or 1, the
	 * selected sub-list at depth 2, slideTo at depth 3.
	 */
	private void updateButtons(int panel, ItemMenu[] subMenus) {
		// stepAnimation returns true while the slide is still running. When it ends, the switch is
		// applied and the shift is reset.
		if (this.swapping) {
			this.swapping = this.stepAnimation(this.slideFrom,
					this.slideTo);
			if (!this.swapping) {
				this.switchButtons(this.slideFrom, this.slideTo);
				this.slideFrom.xShift = 0;
			}
		} else if (this.mode < 2) {
			this.buttons[panel].paint();
		} else if (this.mode == 2) {
			subMenus[this.buttons[panel].selectedIndex].paint();
		} else if (this.mode == 3) {
			this.slideTo.paint();
		}
	}

	/**
	 * Builds the three collection lists once, each with one entry per id in its id array and three
	 * visible rows.
	 */
	private void buildCollectLists(int x, int y) {
		if (this.collectionMenus[0] == null) {
			this.collectionMenus[0] = new ItemMenu(this, (byte) 4,
					1, x + 10,
					y + 50, 164, 106, 0, 5);
			this.collectionMenus[0].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < weaponCollectIds.length; ++b) {
				this.collectionMenus[0].addItem("collect_weapon");
			}
			this.collectionMenus[0].setFocused(false);
			this.collectionMenus[0].setActive(false);
			this.collectionMenus[0].visibleRows = 3;
			this.collectionMenus[0].setDescription("weapon", 0, 112);
			this.collectionMenus[0].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.collectionMenus[1] == null) {
			this.collectionMenus[1] = new ItemMenu(this, (byte) 4,
					1, x + 10,
					y + 50, 164, 106, 0, 5);
			this.collectionMenus[1].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < recoveryCollectIds.length; ++b) {
				this.collectionMenus[1].addItem("collect_recovery");
			}
			this.collectionMenus[1].setFocused(false);
			this.collectionMenus[1].setActive(false);
			this.collectionMenus[1].visibleRows = 3;
			this.collectionMenus[1].setDescription("recovery", 0, 112);
			this.collectionMenus[1].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
		}
		if (this.collectionMenus[2] == null) {
			this.collectionMenus[2] = new ItemMenu(this, (byte) 4,
					1, x + 10,
					y + 50, 164, 106, 0, 5);
			this.collectionMenus[2].setAllColors(4408383, 4408383,
					4408383, 4408383);
			for (byte b = 0; b < featuredIds.length; ++b) {
				this.collectionMenus[2].addItem("collect_monster");
			}
			this.collectionMenus[2].setFocused(false);
			this.collectionMenus[2].setActive(false);
			this.collectionMenus[2].setDescription("monster", 0, 112);
			this.collectionMenus[2].setCellBounds(57, 17, 95, GameCanvas.fontHeight);
			this.collectionMenus[2].visibleRows = 3;
		}
	}

	/**
	 * Collection page: builds its lists if needed and paints through updateButtons.
	 */
	private void drawCollect(Graphics graphics, short x, byte y) {
		this.buildCollectLists(x, y);
		this.updateButtons(6, collectionMenus);
	}

	/**
	 * The reputation page paints only its list.
	 */
	private void drawReputationPage(Graphics graphics, short x, byte y) {
		this.buttons[5].paint();
	}

	/**
	 * Life skill page: builds the grid menu once, then draws a box for each enabled row, the soul
	 * count, every skill icon, the title box and any popup, hotkey choice or message.
	 */
	private void drawSkillGrid(Graphics graphics, short x, byte y) {
		if (this.buttons[2] == null) {
			this.buttons[2] = new ItemMenu(this, (byte) 0,
					3, x + 65, y + 77,
					22, 22, 13, 14);
			this.buttons[2].setAllColors(4408131, 7237230,
					2237213, 3750201);
			// A cell is added for each of the 9 positions whose row, b / 3, is enabled in
			// player.canTurn.
			for (byte b = 0; b < 9; b++) {

				if (player.canTurn[b / 3]) {
					this.buttons[2].addItem("");
				}
			}
			this.buttons[2].setFocused(false);
			this.buttons[2].setActive(false);
		}
		final int barX = x + 10;
		final int barY = y + 48;
		drawPanel(barX, barY, contentWidth - 20, 18, 5592405,
				3684408, -1);
		// Soul counter: a label box and a value box showing player.dropGold.
		fillRoundedRect(barX + 3, barY + 2, 52, 14, 2237213);
		fillRoundedRect(barX + 83, barY + 3, 69, 12, 3815994);
		drawWord1(barX + 11, barY + 3, 28);
		DrawUtil.drawNumberString(0, new StringBuffer().append("").append(
						player.dropGold).toString(), x + 150,
				y + 54, 5000);
		for (int i = 0; i < 3; ++i) {

			if (player.canTurn[i]) {
				byte selectedCell = this.buttons[2].selectedIndex;
				final int rowX = x + 10;
				final int rowY = y + 71 + i * 36;
				int style = 2;
				// Row box style: 2 at depth 0; deeper, 0 for the row of the selected cell and 1
				// for the others.
				if (mode != 0) {
					if (selectedCell / 3 == i) {
						style = 0;
					} else {
						style = 1;
					}
				}
				drawStyledBox(rowX, rowY, 33, 33, style);
				drawStyledBox(rowX + 36, rowY, 128, 33,
						style);
				drawWord2(rowX + 5, rowY + 5, 4 + i);
			}
		}
		this.buttons[2].paint();
		// The first 9 of the 12 slots are laid out on a 3-column grid, 35 px apart horizontally
		// and 36 px vertically. Slot 4 lands at (x+100, y+113).
		for (int i = 0; i < lifeSkillPositions.length - 3; ++i) {
			lifeSkillPositions[i][0] = x + 65
					+ i % 3 * 35;
			lifeSkillPositions[i][1] = y + 77
					+ i / 3 * 36;
			this.drawUnitIcon(
					graphics, lifeSkills[i],
					lifeSkillPositions[i][0],
					lifeSkillPositions[i][1], mode == 1);
		}
		// The title shows only for an unlocked skill, at depth above 0 and while no message window
		// is open.
		this.drawTextBox(
				(lifeSkills[this.buttons[2].selectedIndex].unlocked
						&& !messageShown && mode > 0) ? lifeSkills[this.buttons[2].selectedIndex].title
						: "", barX,
				contentY + 179, contentWidth - 20,
				33);
		drawSelectionList(graphics);
		this.drawHotkeyChoice(graphics);
		if (messageShown) {
			drawMessageWindow(x + 47 - 29, y + 101
							- 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34,
					lifeSkills[this.buttons[2].selectedIndex].name);
		}
	}

	/**
	 * Draws the hotkey choice: a framed box, a highlight at actionIndex and four 7-pixel icons cut
	 * from sprite 220, one per 15-pixel row.
	 */
	private void drawHotkeyChoice(Graphics graphics) {
		if (this.hotkeyChoice) {
			// actionBox holds centre x, top y, width and height. The border is centred on x.
			drawFramedBox(actionBox[0] - actionBox[2]
					/ 2, actionBox[1], actionBox[2],
					actionBox[3]);
			SpriteLoader.drawRect(
					(byte) 1, actionBox[0] - 5,
					actionBox[1] + 5 + 15 * actionIndex, 11, 12, true, 0,
					6077169, 5000);
			for (int i = 0; i < 4; ++i) {
				SpriteLoader.drawPart(220,
						actionBox[0] - 3,
						actionBox[1] + 7 + 15 * i, i * 7, 0, 7,
						7, 0);
			}
		}
	}

	/**
	 * Draws a nine-slice frame cut from sprite id around an optional image;
	 * without an image the inside is filled with fillColor.
	 */
	public static void drawFramedImage(short id, Image image, int x,
			int y, int w, int h, int fillColor, int depth) {
		final int width = SpriteLoader.getWidth(id);
		final int height = SpriteLoader.getHeight(id);
		// Each tile is a third of the sprite in each direction.
		final int tileW = width / 3;
		final int tileH = height / 3;
		final int tilesAcross = w / tileW;
		final int tilesDown = h / tileH;
		if (image == null) {
			SpriteLoader.drawRect((byte) 1, x + 2, y
					+ 2, w - 4, h - 4, true, 0, fillColor, depth);
		} else {
			SpriteLoader.drawImage(image, x + 2, y + 2, 0, 0,
					depth);
		}
		// The corners are drawn first, at the four corners of the box.
		SpriteLoader.drawTile(id, x, y, 0, 0, tileW, tileH, 0, 0,
				depth);
		SpriteLoader.drawTile(id, x + w, y, tileW * 2,
				0, tileW, tileH, 1, 0, depth);
		SpriteLoader.drawTile(id, x, y + h, 0,
				tileH * 2, tileW, tileH, 4, 0, depth);
		SpriteLoader.drawTile(id,
				x + w, y + h, tileW * 2, tileH * 2, tileW, tileH,
				5, 0, depth);
		int coveredX = 0;
		// Edge pieces are tiled along the top and bottom; each width is capped by what is left
		// between the two corners.
		for (int i = 0; i < tilesAcross; ++i) {
			SpriteLoader.drawTile(
					id, x + tileW * i + tileW, y, tileW, 0,
					Math.min(tileW, w - coveredX - tileW * 2), tileH, 0,
					0, depth);
			SpriteLoader.drawTile(
					id, x + tileW * i + tileW, y + h - tileH,
					tileW, tileH * 2, Math.min(tileW, w - coveredX - tileW * 2), tileH, 0, 0,
					depth);
			coveredX += tileW;
		}
		int coveredY = 0;
		// The left and right edges are tiled downward in the same way.
		for (int i = 0; i < tilesDown; ++i) {
			SpriteLoader.drawTile(id, x, y
							+ i * tileH + tileH, 0, tileH, tileW,
					Math.min(tileH, h - coveredY - tileH * 2), 0, 0, depth);
			SpriteLoader.drawTile(id, x + w
					- tileW, y + i * tileH + tileH,
					tileW * 2, tileH, tileW,
					Math.min(tileH, h - coveredY - tileH * 2), 0, 0, depth);
			coveredY += tileH;
		}
	}

	/** Draws a nine-slice frame cut from sprite id; a negative fillColor leaves the inside unfilled. */
	public static void drawFrame(short id, int x, int y,
			int w, int h, int fillColor) {
		// Same layout as drawFramedImage, but always at depth 5000 and with drawPart for the
		// edges.
		final int width = SpriteLoader.getWidth(id);
		final int height = SpriteLoader.getHeight(id);
		final int tileW = width / 3;
		final int tileH = height / 3;
		final int tilesAcross = w / tileW;
		final int tilesDown = h / tileH;
		if (fillColor >= 0) {
			SpriteLoader.drawRect((byte) 1, x + 2, y
					+ 2, w - 4, h - 4, true, 0, fillColor, 5000);
		}
		SpriteLoader.drawTile(id, x, y, 0, 0, tileW, tileH, 0, 0, 5000);
		SpriteLoader.drawTile(id, x
				+ w, y, tileW * 2, 0, tileW, tileH,
				1, 0, 5000);
		SpriteLoader.drawTile(id, x, y
				+ h, 0, tileH * 2, tileW, tileH, 4, 0,
				5000);
		SpriteLoader.drawTile(id, x
				+ w, y + h, tileW * 2,
				tileH * 2, tileW, tileH, 5, 0, 5000);
		int coveredX = 0;
		for (int i = 0; i < tilesAcross; ++i) {
			SpriteLoader.drawPart(id, x
							+ tileW * i + tileW, y, tileW, 0,
					Math.min(tileW, w - coveredX - tileW * 2), tileH, 0);
			SpriteLoader.drawPart(id, x
							+ tileW * i + tileW, y + h
							- tileH, tileW, tileH * 2,
					Math.min(tileW, w - coveredX - tileW * 2), tileH, 0);
			coveredX += tileW;
		}
		int coveredY = 0;
		for (int j = 0; j < tilesDown; ++j) {
			SpriteLoader.drawPart(id, x, y
							+ j * tileH + tileH, 0, tileH, tileW,
					Math.min(tileH, h - coveredY - tileH * 2), 0);
			SpriteLoader.drawPart(id, x + w
					- tileW, y + j * tileH + tileH,
					tileW * 2, tileH, tileW,
					Math.min(tileH, h - coveredY - tileH * 2), 0);
			coveredY += tileH;
		}
	}

    /**
     * Drug exchange page: builds its header, the 16-cell ingredient grid and the exchange list
     * when they are null, then paints them with the description box and the popup.
     */
    private void drawDrugPanel(Graphics g, short x, byte y) {
        int curX = x + 10;
        int curY = y + 29;
        if(buttons[9] == null) {
            // The header box spans the content width less 20 pixels.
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

            // Sixteen ingredient cells, one per propSlots entry.
            for(int i = 0; i < 16; i++) {
                buyPropButton.addItem("buyProp" + i);
            }
            buyPropButton.setFocused(true);
            buyPropButton.setActive(true);
        }
        buyPropButton.paint();
        curY += 52;
        if(drugExchangeButton == null) {
            // Six exchange entries laid out as a banner list.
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
        // Description of the ingredient under the cursor, or an empty box.
        drawTextBox(selectedProp != null ?selectedProp.description:"", curX, curY, contentWidth - 20, 37);

        drawSelectionList(g);
        // selectedProp must be non-null whenever messageShown is set, because its name titles
        // the dialog. The dialog lands at x + 18, y + 41.
        if(messageShown) {
            int dialogX = 47, dialogY = 101;
            dialogX += x;
            dialogY += y;

            drawMessageWindow(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);

        }
    }

    /**
     * Shop page: draws the header, the buy grid, the gold and price bar, the sell tabs and page,
     * the description and, while the popup is open, the quantity box.
     */
    private void drawShopPanel(Graphics g, int x, int y) {
        int curX = x + 10;
        int curY = y + 29;

        // buttons[8], buyList, sellTabs and sellPages are not created here. They must
        // already exist before this panel is drawn.
        buttons[8].paint();

        buyList.paint();

        // gold and amount/sellPrice bar
        drawPanel(x + 10, y + 79, contentWidth - 20, 18, 0x555555, 0x383838, -1);
        fillRoundedRect(x + 10 + 3, y + 79 + 2, 31, 14, 0x22231d);
        fillRoundedRect(x + 10 + 37, y + 79 + 3, 39, 12, 0x3a3a3a);

        fillRoundedRect(x + 10 + 88, y + 79 + 2, 31, 14, 0x22231d);
        fillRoundedRect(x + 10 + 122, y + 79 + 3, 39, 12, 0x3a3a3a);

        drawWord3(x + 10 + 18, y + 79 + 2 + 12, 2);
        drawWord3(x + 10 + 105, y + 79 + 2 + 12, 1);
        DrawUtil.drawNumberString(0, "" + Item.gold, x + 10 + 67, y + 79 + 6, 5000);

        if(selectedProp != null) {
            // The right-hand field shows amount when shopColumn is 0, otherwise sellPrice.
            if(shopColumn == 0) {
                DrawUtil.drawNumberString(0, "" + selectedProp.amount, x + 10 + 149, y + 79 + 6, 5000);
            }else{
                DrawUtil.drawNumberString(0, "" + selectedProp.sellPrice, x + 10 + 149, y + 79 + 6, 5000);
            }
        }


        curY += 86;
        sellTabs.paint();

        // sellPages must have an entry for every index sellTabs can select.
        sellPages[sellTabs.selectedIndex].paint();

        drawTextBox(shopInfo, curX, y + 164, contentWidth - 20, 48);

        if(busy) {
            // actionBox holds x, y, width, height of the anchor cell. The quantity box is centred
            // on x and placed 3 pixels below the cell's bottom.
            drawFramedBox(actionBox[0] - actionBox[2] / 2, actionBox[1] + actionBox[3] + 3, actionBox[2], GameCanvas.fontHeight + 4);
            SpriteLoader.drawText("" + craftCount, actionBox[0], actionBox[1] + actionBox[3] + 5, 2, 16777215, 5000);
        }
        drawSelectionList(g);
    }


    /**
     * Opens the depot on page 80 with the cursor on depot slot 0, and builds the slot tables for
     * both grids.
     */
    public void initDepot() {
        cursorIndex = 0;
        selectedSkillIndex = 0;
        page = 80;
        skillTab = 0;
        columnCount = 2;

        // The slot tables use offsetX and offsetY as they are at this call, so those must be set
        // first.
        slotIds = new short[7];

        gridX = new short[2][];
        gridY = new short[2][];
        gridX[0] = new short[18];
        gridY[0] = new short[18];
        for(int i = 0; i < gridX[0].length; i++) {
            // Grid 0 is 18 cells, 6 across, with a 19-pixel pitch: cell 7 is column 1, row 1, at
            // (44, 41) plus the offsets.
            gridX[0][i] = (short) (25 + i % 6 * 19 + offsetX);
            gridY[0][i] = (short) (22 + i / 6 * 19 + offsetY);
        }

        gridX[1] = new short[12];
        gridY[1] = new short[12];
        for(int i = 0; i < gridX[1].length; i++) {
            // Grid 1 is 12 cells in the same columns, starting at y 103.
            gridX[1][i] = (short) (25 + i % 6 * 19 + offsetX);
            gridY[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        // Eight fixed positions, shifted by the offsets just below.
        fixedX = new short[]{

                7, 7, 19, 19, 19, 93, 93, 93
        };
        fixedY = new short[]{
                6, 87, 153, 169, 185, 153, 169, 185
        };
        for (int i = 0; i < fixedX.length; i++) {
            fixedX[i] += offsetX;
            fixedY[i] += offsetY;
        }
    }

    /**
     * The depot page (category 80): the depot's 18 slots (Item.bag) in grid 0 and the hero's bag
     * (Item.weaponBag) in grid 1, twelve slots a page, on the grids initDepot builds. cursorIndex
     * runs over both: below 18 the depot, from 18 on the bag.
     */
    private void drawDepotPanel() {
        // First bag slot of the visible page: with an 18-slot depot, cursor 31 is bag slot 13, so
        // the page starts at slot 12.
        int bagBase = cursorIndex < Item.bag.length ? 0 : (cursorIndex - Item.bag.length) / 12 * 12;
        for (int g = 0; g < 2; g++) {
            for (int i = 0; i < gridX[g].length; i++) {
                int index = g == 0 ? i : Item.bag.length + bagBase + i;
                // Bag cells past the end of weaponBag are drawn empty.
                Item item = g == 0 ? Item.bag[i] : (bagBase + i < Item.weaponBag.length ? Item.weaponBag[bagBase + i] : null);
                boolean chosen = index == cursorIndex;
                drawRoundedBox(gridX[g][i], gridY[g][i], 17, 17, chosen ? 6053208 : 2237213, chosen ? 12500670 : 3750201);
                if (item != null) {
                    item.draw(gridX[g][i] + 9, gridY[g][i] + 16);
                    if (item.count > 1) {
                        DrawUtil.drawNumberString(8, String.valueOf(item.count), gridX[g][i] + 12, gridY[g][i] + 10, 5000);
                    }
                }
            }
        }
        Item item = depotItem();
        drawTextBox(item != null ? item.describe() : "", contentX + 10, contentY + 164, contentWidth - 20, 48);
    }

    /**
     * Returns the item under the depot cursor: cursor 20 with an 18-slot depot gives weaponBag[2].
     */
    private Item depotItem() {
        if (cursorIndex < Item.bag.length) {
            return Item.bag[cursorIndex];
        }
        return Item.weaponBag[cursorIndex - Item.bag.length];
    }

    /** Arrows move over both grids (6 a row); OK moves one of the chosen item across; RSK closes. */
    private void handleDepot() {
        // Only one key is read per frame, and the move below is applied after any action.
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
                boolean fromDepot = cursorIndex < Item.bag.length;
                // A new item is made from the source's state, actorId and quality, with its attack
                // and defence copied. It goes to Item.addItem with target code 0 when it came from
                // the depot and 1 otherwise.
                Item copy = Item.createItem(item.state, item.actorId, item.quality);
                copy.attackPower = item.attackPower;
                copy.defensePower = item.defensePower;
                if (Item.addItem(copy, fromDepot ? 0 : 1)) {
                    // One unit leaves the source only after the copy was accepted.
                    Item.removeOne(fromDepot ? Item.bag : Item.weaponBag, fromDepot ? cursorIndex : cursorIndex - Item.bag.length, 2);
                } else {
                    addTimedMessage("物品栏已满", 10);
                }
            }
        } else if (KeyState.consumeKey(524288)) {
            closeScreen(80);
        }
        int target = cursorIndex + step;
        // A move that leaves the combined range is ignored, so -6 from index 3 keeps the cursor at
        // 3.
        if (target >= 0 && target < Item.bag.length + Item.weaponBag.length) {
            cursorIndex = (short) target;
        }
    }

    /**
     * System page: builds the menus if needed, then paints the slide, the tab list, the open
     * sub-menu or the depth-3 list.
     */
    private void drawSystemPanel(Graphics g, int x, int y) {
        createSystemMenus(x, y);

        if (this.swapping) {
            this.swapping = stepAnimation(slideFrom, slideTo);
            if (!this.swapping) {
                switchButtons(slideFrom, slideTo);
                // The volume panel is deactivated after every slide ends.
                this.systemMenus[3].isActive = false;
                this.slideFrom.xShift = 0;
            }
        } else if (mode < 2) {
            this.buttons[7].paint();
        } else if (mode == 2) {
            this.systemMenus[buttons[7].selectedIndex].paint();
        } else if (mode == 3) {
            this.slideTo.paint();
        }
    }

    public void clearSystemMenus() {
        // Nulling the entries makes createSystemMenus rebuild every menu on the next paint.
        for(int i = 0; i < systemMenus.length; i++) {
            systemMenus[i] = null;
        }
    }

    /**
     * Builds the system tabs and any missing sub-menus; the quest list is refilled on every call.
     */
    private void createSystemMenus(int x, int y) {
        if (this.buttons[7] == null) {
            this.buttons[7] = new ItemMenu(this, (byte) 1, 1, x + 10, y + 50, 164, 18, 0, 5);
            this.buttons[7].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);

            // The tab row gets one entry per systemMenus slot. Its index later selects the menu to
            // paint in mode 2.
            for(int j = 0; j < systemMenus.length; j++) {
                if(j == 0) {
                    // Tab labels are "12", then "19" to "23".
                    buttons[7].addItem("12");
                }else{
                    buttons[7].addItem(18 + j + "");
                }
                this.buttons[7].showExtraIcon = true;
            }
            this.buttons[7].setFocused(false);
            this.buttons[7].setActive(false);
        }

        // systemMenus must hold at least six entries; indices 0 to 5 are filled here.
        if (this.systemMenus[0] == null) {
            this.systemMenus[0] = new ItemMenu(this, (byte) 6, 1, contentX + 10, contentY + 50, 164, 106, 0, 5);
            this.systemMenus[0].setAllColors(0x434343, 0xbebebe, 0x434343, 0xbebebe);
            this.systemMenus[0].setFocused(false);
            this.systemMenus[0].setActive(false);
            this.systemMenus[0].visibleRows = 3;
            this.systemMenus[0].setDescription("任务描述", 0, 112);
            this.systemMenus[0].setCellBounds(7, 17, 145, GameCanvas.fontHeight);
        }
        // Cleared and refilled on every paint, so the list follows GameWorld.cellList.
        systemMenus[0].clear();
        for(int i = 0; i < GameWorld.cellList.size(); i++) {
            systemMenus[0].addItem(((LevelData) GameWorld.cellList.elementAt(i)).description);
        }
        // The save and load menus hold three slots each.
        if (this.systemMenus[1] == null) {
            this.systemMenus[1] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.systemMenus[1].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.systemMenus[1].addItem(j + "");
            }
            this.systemMenus[1].setFocused(false);
            this.systemMenus[1].setActive(false);
        }

        if (this.systemMenus[2] == null) {
            this.systemMenus[2] = new ItemMenu(this, (byte) 2, 1, x + 10, y + 50, 164, 49, 0, 5);
            this.systemMenus[2].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            for(int j = 0; j < 3; j++) {
                this.systemMenus[2].addItem(j + "");
            }
            this.systemMenus[2].setFocused(false);
            this.systemMenus[2].setActive(false);
        }

        if(this.systemMenus[3] == null) {
            this.systemMenus[3] = new ItemMenu(this, (byte) 3, 1, x + 10, y + 50, contentWidth - 20, 106, 0, 0);
            this.systemMenus[3].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.systemMenus[3].addItem("");
            this.systemMenus[3].setFocused(false);
            this.systemMenus[3].setActive(false);
        }

        if(this.systemMenus[4] == null) {
            this.systemMenus[4] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.systemMenus[4].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.systemMenus[4].addItem("help");
            this.systemMenus[4].setFocused(false);
            this.systemMenus[4].setActive(false);
        }

        if (this.systemMenus[5] == null) {
            this.systemMenus[5] = new ItemMenu(this, (byte) 8, 1, x + 10, y + 50, contentWidth - 20, 156, 0, 0);
            this.systemMenus[5].setAllColors(0x646464, 0x474747, 0x464646, 0x363636);
            this.systemMenus[5].addItem("exit");
            this.systemMenus[5].setFocused(false);
            this.systemMenus[5].setActive(false);
        }
    }
    /**
     * The incoming menu starts one content width to the right for a forward slide, or to the left
     * for a backward one.
     */
    private void startAnimation(ItemMenu from, ItemMenu to, boolean forward) {
        this.slideFrom = from;
        this.slideTo = to;
        this.swapping = true;
        this.slideForward = forward;
        this.slideTo.xShift = (short)(this.slideForward ? contentWidth : -contentWidth);
        this.slideStep = 1;
    }
    // Slides both menus by a growing step; returns true while the incoming menu is still moving.
    private boolean stepAnimation(ItemMenu from, ItemMenu to) {
        // The shift per frame is the square of the step: going forward from 184, the incoming menu
        // is at 180, 171, 155, 130, 94, 45 and then 0, seven frames.
        ++this.slideStep;
        if (this.slideForward) {
            to.xShift = (short)Math.max(0, to.xShift - this.slideStep * this.slideStep);
            from.xShift -= this.slideStep * this.slideStep;
        } else {
            to.xShift = (short)Math.min(0, to.xShift + this.slideStep * this.slideStep);
            from.xShift += this.slideStep * this.slideStep;
        }

        // Both menus are clipped to the content area, so the parts off the side stay hidden.
        SpriteLoader.setClip(contentX + 5, contentY, contentWidth - 10, dialogHeight + 10);
        from.paint();
        to.paint();
        SpriteLoader.resetClip();
        if (to.xShift == 0) {
            this.slideRunning = false;
            return false;
        } else {
            this.slideRunning = true;
            return true;
        }
    }
    /**
     * Draws a 1-pixel frame around a cell; its colour steps through ten entries, one per
     * frameCounter value.
     */
    private void drawSelectionHighlight(int x, int y, int width, int height) {
        int[] colors = new int[] {0xfffd05, 0xffed05, 0xffcd05, 0xffbd05, 0xffad05, 0xff9d05, 0xffad05, 0xffbd05, 0xffcd05, 0xffed05};
        int color = colors[frameCounter % colors.length];
        int thickness = 1;
        fillRoundedRect(x - thickness, y - thickness, width + thickness + thickness, height + thickness + thickness, color);
    }

    /**
     * Combat skill tree: builds the panel once, draws the box with both scroll bars, eases the
     * scroll, draws every cell with its icon and link arrow, then the title, message and popup.
     */
    public void drawSkillScreen(Graphics g, int x, int y) {
        if(this.buttons[3] == null) {
            this.buttons[3] = new ItemMenu(this, (byte) 11, 3, contentX + 10, contentY + 48, 164, 134, 0, 6);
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
        int boxX = contentX + 10, boxY = contentY + 48, boxWidth = 164, boxHeight = 131;

        drawPanel(boxX, boxY, boxWidth, boxHeight, mode == 1 ? 0x646464: 0x474747, 0x474747, -1);
        SpriteLoader.drawRect((byte) 1, boxX, boxY + 18, boxWidth, boxHeight - 20, true, 0, mode == 1 ? 0xacacac: 0x646464,  5000);
        SpriteLoader.drawLine( boxX + boxWidth - 5, boxY + 16, boxX + boxWidth - 5, boxY + boxHeight - 4, 0, mode == 1 ? 0x646464: 0x474747, 5000);

        // vertical scroll bar
        SpriteLoader.drawRect((byte) 1, boxX + boxWidth - 4, boxY + 18, 4, boxHeight - 20, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // Thumb position is treeRow times 106 / 4, so row 2 puts it 53 pixels down the bar.
        SpriteLoader.drawRect((byte) 1, boxX + boxWidth - 4, boxY + 18 + treeRow * 1000 * (boxHeight - 16 - 9) / 4 / 1000, 4, 7, true, 0, mode == 1 ? 0xe9e9e9:0x939893,  5000);

        // horizontal scroll bar
        SpriteLoader.drawLine( boxX, boxY + boxHeight -1 -4, boxX + boxWidth -5, boxY + boxHeight -1 -4, 0, mode == 1 ? 0x646464: 0x474747,  5000);
        SpriteLoader.drawRect((byte) 1, boxX, boxY + boxHeight - 4, boxWidth, 4, true, 0, mode == 1 ? 0x939393: 0x646464,  5000);
        // Column 4 puts the horizontal thumb 155 pixels along.
        SpriteLoader.drawRect((byte) 1, boxX + treeColumn * 1000 * (boxWidth - 9) / 4 / 1000, boxY + boxHeight - 4, 9, 4, true, 0, mode == 1 ?  0xe9e9e9:0x939893,  5000);
        fillRoundedRect(curX + 3, curY + 2, 52, 14, 0x22231d);
        fillRoundedRect(curX + 83, curY + 3, 69, 12, 0x3a3a3a);
        drawWord1(curX + 11, curY + 3, 28);
        DrawUtil.drawNumberString(0, player.dropGold + "", curX + 140, curY + 6, 5000);

        SpriteLoader.setClip(boxX + 24, boxY + 20, (boxWidth - 48), (boxHeight - 24));
        // ease the visible scroll position toward the target
        if(treeTargetX > treeScrollX) {
            treeScrollX += 8;
        }else
        if(treeTargetX < treeScrollX) {
            treeScrollX -= 8;
        }
        if(treeTargetY > treeScrollY) {
            treeScrollY += 6;
        }else
        if(treeTargetY < treeScrollY) {
            treeScrollY -= 6;
        }
        // combatSkillPositions needs at least as many rows as combatSkills.
        for(int i = 0; i < combatSkills.length; i++) {
            int cellX = treeScrollX + boxX + 26 + combatSkillPositions[i][0],
                    cellY = treeScrollY + boxY + 22 + combatSkillPositions[i][1];
            // The highlight is drawn for empty cells too.
            if(cursorIndex == i && mode == 1) {
                drawSelectionHighlight(cellX, cellY, 22, 22);
            }
            if(combatSkills[i] == null) {
                continue;
            }

            drawUnitIcon(g, combatSkills[i],
                    cellX, cellY, mode == 1);
            // Arrows appear only for skills with dependents and a slot other than -1. The action
            // is the slot at depth 1 and slot + 2 otherwise.
            if(combatSkills[i].dependents == null || combatSkills[i].slot == -1) {
                continue;
            }

            if(mode == 1) {
                arrowSprite.setAction(combatSkills[i].slot);
            }else{
                arrowSprite.setAction(combatSkills[i].slot + 2);
            }
            arrowSprite.drawAt(cellX + 7, cellY + 7 + 18, 5000);

        }
        SpriteLoader.resetClip();

        // Below the tree: the title of an unlocked skill under the cursor, or a not-learned line;
        // nothing at depth 0.
        String text = "";
        if(mode == 1) {
            if(combatSkills[cursorIndex] != null && combatSkills[cursorIndex].unlocked) {
                text = combatSkills[cursorIndex].title;
            }else{
                text = "该技能尚未学习。";
            }
        }

        if(messageShown) {
            int dialogX = 13 + 34, dialogY = 41 + 60;
            dialogX += x;
            dialogY += y;
            drawMessageWindow(dialogX - 29, dialogY - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, combatSkills[cursorIndex].name);
        }

        // The text box is empty while a message window is up.
        drawTextBox(messageShown ? "":text, boxX + 0, boxY + 133, boxWidth, 28);

        drawSelectionList(g);

    }

	/**
	 * Equipment and bag page: paints the player figure, the equipment slots, the bag tabs and
	 * page, stats with comparison, the sliding hint, any message or socket box, and the info box.
	 */
	private void drawPropPanel(Graphics g, int x, int y) {
		// Made from player.sprite the first time; equipment changes replace it.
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
		if (this.equipSlots == null) {
			// Four equipment slots; when a slot is empty, processInput names it as weapon, armour,
			// accessory or boots.
			this.equipSlots = new ItemMenu(this, (byte) 0, 2, left + 25, top + 6, 17, 17, 80, 14);
			this.equipSlots.setAllColors(6053208, 12500670, 2237213, 3750201);
			for (int i = 0; i < 4; ++i) {
				this.equipSlots.addItem(new StringBuffer().append("eqiup").append(i).toString());
			}

			this.equipSlots.setFocused(false);
			this.equipSlots.setActive(false);
		}

		this.equipSlots.paint();
		int tabY = y + 126;
		if (this.bagTabs == null) {
			this.bagTabs = new ItemMenu(this, (byte) 10, 3, left + 4, tabY - 12, 25, 11, 3, 0);
			this.bagTabs.setAllColors(3947833, 7697781, 3947833, 5066061);
			for (int i = 0; i < 3; ++i) {
				this.bagTabs.addItem("");
			}

			this.bagTabs.setFocused(false);
			this.bagTabs.setActive(false);
		}

		this.bagTabs.paint();

		// Each tab label uses action i when it is selected and the tabs are active, i + 5
		// otherwise, and the selected one sits a pixel lower.
		for (int i = 0; i < this.bagTabs.items.size(); ++i) {
			if ((this.bagTabs.selectedIndex == i) && this.bagTabs.isActive) {
				labelSprite.setAction(i);
			} else {
				labelSprite.setAction(i + 5);
			}

			labelSprite.drawAt(left + 15 + (i * 30),
					(i == this.bagTabs.selectedIndex) ? (tabY - 2) : (tabY - 3), 5000);
		}

		drawWord1(left + 124, tabY - 3, 9);
		DrawUtil.drawNumberString(11, new StringBuffer().append("").append(Item.gold).toString(), left + 130 + 30,
				tabY - 9, 5000);

		// The bagPages array has to exist already; only its entries are created here, one per
		// tab, each opened on the page of its index. bagTabs.selectedIndex must stay below
		// bagPages.length.
		for (int i = 0; i < this.bagPages.length; ++i) {
			if (this.bagPages[i] == null) {
				this.bagPages[i] = new ItemMenu(this, (byte) 0, 8, left + 4, tabY + 4, 17, 17, 3, 3);
				this.bagPages[i].setAllColors(6053208, 12500670, 2237213, 3750201);
				for (int j = 0; j < 16; ++j) {
					this.bagPages[i].addItem(new StringBuffer().append("prop").append(j).toString());
				}

				this.bagPages[i].currentPage = i;
				this.bagPages[i].setFocused(false);
				this.bagPages[i].setActive(false);
			}
		}

		this.bagPages[this.bagTabs.selectedIndex].paint();
		int statsY = y + 177;
		// Panel colours switch between depth 0 and deeper levels.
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
		// equipColumn 1, and slot 0 is the weapon. With 12 against an equipped 8, agility is shown
		// 4 higher in digit set 150.
		if ((comparedItem != null) && (comparedItem.equipSlot == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.equipColumn == 1)) {
			if (comparedItem.attackPower > Item.equippedItems[0].attackPower) {
				firstDigits = 150;
			} else if (comparedItem.attackPower < Item.equippedItems[0].attackPower) {
				firstDigits = 151;
			}
			bonus = comparedItem.attackPower - Item.equippedItems[0].attackPower;
		}

		drawWord1(left + 12, statsY + 3 + 0, 13);
		DrawUtil.drawDigitStringAligned(firstDigits,
				new StringBuffer().append(this.player.attack + bonus).append("").toString(),
				valueX1, valueY, 7, 7, 5000, -1, 2);
		int secondDigits = DrawUtil.digitIds[0];
		// The second stat shows magic damage when a weapon is compared, and defence otherwise.
		if ((comparedItem != null) && (comparedItem.equipSlot == 0) && (Item.equippedItems[0] != null)
				&& (mode == 2) && (this.equipColumn == 1)) {
			if (comparedItem.magicDamage > Item.equippedItems[0].magicDamage) {
				secondDigits = 150;
			} else if (comparedItem.magicDamage < Item.equippedItems[0].magicDamage) {
				secondDigits = 151;
			}
			int magicBonus = comparedItem.magicDamage - Item.equippedItems[0].magicDamage;
			drawWord1(left + 87, statsY + 3 + 0, 17);
			DrawUtil.drawDigitStringAligned(secondDigits,
					new StringBuffer().append(this.player.attackBonus + magicBonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		} else {
			if ((comparedItem != null) && (mode == 2) && (this.equipColumn == 1)) {
				// Armour slots 1 to 3 compare defencePower with the equipped item of the same
				// slot.
				for (int slot = 1; slot < 4; ++slot) {
					if ((comparedItem.equipSlot == slot) && (Item.equippedItems[slot] != null)) {
						if (comparedItem.defensePower > Item.equippedItems[slot].defensePower) {
							secondDigits = 150;
						} else if (comparedItem.defensePower < Item.equippedItems[slot].defensePower) {
							secondDigits = 151;
						}
						bonus = comparedItem.defensePower - Item.equippedItems[slot].defensePower;
						break;
					}
				}
			}

			drawWord1(left + 87, statsY + 3 + 0, 14);
			DrawUtil.drawDigitStringAligned(secondDigits,
					new StringBuffer().append(this.player.defense + bonus).append("").toString(),
					valueX2, valueY, 7, 7, 5000, -1, 2);
		}

		// Second row: level and energy, always in the default digit set.
		int valueY2 = statsY + 6 + 15;
		drawWord1(left + 12, statsY + 3 + 15, 15);
		DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.level).append("").toString(), valueX1, valueY2, 7, 7, 5000, -1, 2);
		drawWord1(left + 87, statsY + 3 + 15, 16);
		DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0],
				new StringBuffer().append(this.player.energy).append("").toString(), valueX2, valueY2, 7, 7, 5000, -1, 2);
		// the subtitle hint slides in from the side as tick grows
		if (tick > 10) {
			if ((mode == 2) && !socketPrompt && !dialogPending && !busy
					&& ((equipColumn == 0) || (selectedProp != null)) && !messageShown && !infoShown
					&& !GameCanvas.dialogVisible) {
				int hintWidth = 100;
				int hintHeight = 50;
				// The hint slides in by the square of the ticks past 5, capped at its width. At
				// tick 11 it has moved 36 px, and from 15 on it is fully shown at 100.
				int slide = ((tick - 5) * (tick - 5) >= hintWidth) ? hintWidth : (tick - 5) * (tick - 5);
				GameCanvas.subtitleVisible = true;

				// Equipment slots 1 and 3 take the hint from the right edge; the others take it
				// from the left.
				if (equipColumn == 0) {
					if ((equipSlots.selectedIndex != 1) && (equipSlots.selectedIndex != 3)) {
						GameCanvas.subtitleX = x + 6 - hintWidth + slide;
					} else {
						GameCanvas.subtitleX = x + contentWidth - 6 - slide;
					}
					GameCanvas.subtitleY = y + 111;
				} else {
					// Bag cells whose index / 4 is 1 or 3 take the hint from the right edge.
					if ((bagPages[bagTabs.selectedIndex].selectedIndex / 4 != 1) && (bagPages[bagTabs.selectedIndex].selectedIndex / 4 != 3)) {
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
		if (messageShown) {
			drawMessageWindow(x + 47 - 29, y + 101 - 60, 148, 118, GameCanvas.fontHeight + 7, 1, 34, selectedProp.name);
		}

		if (socketPrompt) {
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
			// socketPrompt or messageShown is on.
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
			int textH = boxY + boxH - (iconY + 5) - (10 + GameCanvas.fontHeight);
			SpriteLoader.drawRect((byte) 1, textX, textY, textW, textH, true, 0, 0, 5000);
			SpriteLoader.setClip(textX, textY, textW, textH);
			DrawUtil.drawText(new StringBuffer().append(selectedProp.describe()).append("  ").toString(), textX + 2, textY + 2, textW - 4, textH - 4, 0, 16777215);
			SpriteLoader.restoreClip();
		}
		drawInfo(g);
	}

	/**
	 * Three outline rectangles, each inset by one pixel, then a filled one inside them.
	 */
	public static void drawFramedBox(int x, int y, int w, int h) {
		SpriteLoader.drawRect((byte) 1, x, y, w, h, false, 0, 2237213, 5000);
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, false, 0, 13025729, 5000);
		SpriteLoader.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, false, 0, 14606302, 5000);
		SpriteLoader.drawRect((byte) 1, x + 3, y + 3, w - 5, h - 5, true, 0, 2237213, 5000);
	}

	/**
	 * Style 0 uses the default colours; styles 1 and 2 pick darker pairs.
	 */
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

	/**
	 * Active boxes use the darker colours and add an inner line colour.
	 */
	public void drawToggleBox(int x, int y, int w, int h, boolean active) {
		drawPanel(x, y, w, h, active ? 4605510 : 6579300, active ? 3552822 : 4671303, active ? 5066061 : 7895160);
	}

	/**
	 * Draws a panel with an inner field and, when text is given, wraps the text inside a clip.
	 */
	public void drawTextBox(String text, int x, int y, int w, int h) {
		drawPanel(x, y, w, h, 5592405, 3684408, -1);
		fillRoundedRect(x + 3, y + 4, w - 6, h - 8, 3815994);

		if ((text != null) && (text != "")) {
			SpriteLoader.saveClip();
			SpriteLoader.setClip(contentX + 14, y + 5, w - 8, h - 10);
			DrawUtil.drawText(text, x + 4, y + 5, w - 8, h - 10, 0, 16777215);
			// While slideRunning, the clip goes back to the dialog area instead of being reset, so
			// later drawing stays inside the dialog.
			if (slideRunning) {
				SpriteLoader.setClip(contentX + 5, contentY, contentWidth - 10, dialogHeight + 10);
			} else {
				SpriteLoader.resetClip();
			}
		}
	}

	public void fillToggleRect(int x, int y, int w, int h, boolean active) {
		fillRoundedRect(x, y, w, h, active ? 3750201 : 4802889);
	}

	/**
	 * Draws a box with cut corners: lines stop one pixel short of each corner, and fill-coloured
	 * lines cover the next pixel. An innerColor of -1 skips the inner side lines.
	 */
	public static void drawPanel(int x, int y, int w, int h, int fillColor, int borderColor, int innerColor) {
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + 1, y, x + w - 2, y, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 2, y, x + w - 3, y, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1, 0, fillColor, 5000);
		SpriteLoader.drawLine(x, y + 1, x, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x, y + 2, x, y + h - 3, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3, 0, fillColor, 5000);
		if (innerColor != -1) {
			SpriteLoader.drawLine(x + 2, y + 1, x + 2, y + h - 2, 0, borderColor, 5000);
			SpriteLoader.drawLine(x + 3, y + 1, x + 3, y + h - 2, 0, innerColor, 5000);
			SpriteLoader.drawLine(x + w - 3, y + 1, x + w - 3, y + h - 2, 0, borderColor, 5000);
			SpriteLoader.drawLine(x + w - 4, y + 1, x + w - 4, y + h - 2, 0, innerColor, 5000);
		}
	}

	/**
	 * A box whose corner pixels are left undrawn.
	 */
	public static void drawRoundedBox(int x, int y, int w, int h, int fillColor, int borderColor) {
		SpriteLoader.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 0, fillColor, 5000);
		SpriteLoader.drawLine(x + 1, y, x + w - 2, y, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1, 0, borderColor, 5000);
		SpriteLoader.drawLine(x, y + 1, x, y + h - 2, 0, borderColor, 5000);
		SpriteLoader.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2, 0, borderColor, 5000);
	}

	/**
	 * Draws nested filled rectangles, each one pixel inside the previous, so the last colour is
	 * the innermost.
	 */
	public static void fillLayers(int x, int y, int w, int h, int[] colors) {
		int i;
		for (i = 0; i < colors.length; ++i) {
			SpriteLoader.drawRect((byte) 1, x + i, y + i, w - 2 * i, h - 2 * i, true, 0, colors[i], 5000);
		}
	}

	/**
	 * The same box with one colour for both border and fill.
	 */
	public static void fillRoundedRect(int x, int y, int w, int h, int color) {
		drawRoundedBox(x, y, w, h, color, color);
	}

	public static void showMessage(String text) {
		// Turning on messageShown makes drawPropPanel open the message window on its next paint.
		messageShown = true;
		lastMessage = new StringBuffer().append(text).append(" ").toString();
	}

	/**
	 * Draws a window with a title strip and a body. With titleHeight 19 the border is 4 pixels and
	 * the title strip 15 high; for h 118 the body starts 21 below the top and is 93 high.
	 */
	public static void drawMessageWindow(int x, int y, int w, int h, int titleHeight, int titleMode, int titleIcon, String title) {
		int[] frameColors = {2237213, 13025729, 14606302};
		int border = 1 + frameColors.length;
		int gap = 2;
		int titleBoxHeight = titleHeight - border;
		int bodyY = y + titleHeight + gap;
		int bodyHeight = y + h - border - bodyY;
		fillLayers(x, y, w, h, frameColors);
		fillLayers(x + border, y + border, w - border * 2, titleBoxHeight, new int[]{6579300, 2237213});
		fillLayers(x + border, bodyY, w - border * 2, bodyHeight, new int[]{6579300, 2237213});
		// titleMode 1 writes the title text, or a word1 glyph when title is null; other modes use
		// word3.
		if (titleMode == 1) {
			if (title != null) {
				SpriteLoader.drawText(title, x + w / 2, y + titleHeight - 2, 6, 16777215, 5000);
			} else {
				drawWord1(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
			}
		} else {
			drawWord3(GameCanvas.screenWidth / 2, y + titleHeight - 4, titleIcon);
		}

		SpriteLoader.setClip(x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6);
		// The body always shows lastMessage, which showMessage sets, rather than the title.
		DrawUtil.drawText(lastMessage, x + border + 3, bodyY + 2, w - border * 2 - 6, bodyHeight - 6, 0, -1);
		SpriteLoader.restoreClip();
	}

	/**
	 * Fills a box whose top corners are cut by one and two pixels.
	 */
	public void fillTopRoundedRect(int x, int y, int w, int h, int color) {
		SpriteLoader.drawLine(x + 1, y + 1, x + w - 2, y + 1, 0, color, 5000);
		SpriteLoader.drawLine(x + 2, y, x + w - 3, y, 0, color, 5000);
		SpriteLoader.drawRect((byte) 1, x, y + 2, w, h - 2, true, 0, color, 5000);
	}

	/**
	 * Draws a skill icon. The sprite depends on page 3 and on focus; a locked skill shows the
	 * sprite's last action, and an unlocked one shows its tier with the level. A promoted skill
	 * plays the upgrade effect until its last frame, then the flag clears.
	 */
	public void drawUnitIcon(Graphics g, Unit unit, int x, int y, boolean focused) {
		Sprite2 sprite = null;
		if (focused) {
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
				unit.promoted = false;
			}
		}
	}

	/**
	 * Opens the map on page 15 and scrolls so the cell whose label matches sits 20 pixels from the
	 * top left: column 2 gives mapX 20 - 182 = -162.
	 */
	public void locateMap(String label, String searchName) {
		page = 15;
		title = label;
		if (searchName != null) {
			// The search uses searchName when one is given, while title always keeps the
			// label passed in.
			label = searchName;
		}

		// The area data loads before the search, and the map sprites load only once.
		loadMapInfo();
		if (mapSprite == null) {
			mapSprite = SpriteLoader.loadSprite("mapsign.sprite", "mapsign.png");
			mapIconSprite = new Sprite2(mapSprite);
		}

		boolean found = false;

		// The first match in row-major order wins.
		for (int row = 0; row < mapCells.length; ++row) {
			for (int col = 0; col < mapCells[row].length; ++col) {
				// Empty labels mark positions with no cell and are skipped.
				if (mapCells[row][col].equals("")) {
					continue;
				}
				// labels carry one trailing character after the map name
				if (mapCells[row][col].substring(0, mapCells[row][col].length() - 1).equals(label)) {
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

	/**
	 * Reloads the map only when the requested area differs from the loaded one, first storing the
	 * old explored grid under the old area name.
	 */
	private void loadMapInfo() {
		if (!areaInfo.equals(areaName)) {
			// The grid of the area being left is stored only the first time that area is left.
			if ((areaName != "") && !exploredByArea.containsKey(areaName)) {
				exploredByArea.put(areaName, mapExplored);
			}
			ConfigFile cfg = new ConfigFile();
			cfg.loadResource(new StringBuffer().append("/mapinfo/").append(areaInfo).toString());
			String size = cfg.getString("size", "");
			// The size entry lists rows, then columns.
			String[] sizeParts = DrawUtil.splitString(size, ',');
			System.out.println(new StringBuffer().append(size).append(" ------------------------ ").append(sizeParts[0]).append(" ").append(sizeParts[1]).toString());
			int rows = Integer.parseInt(sizeParts[0]);
			int cols = Integer.parseInt(sizeParts[1]);
			if (areaInfo != "") {
				// An area visited before gets its stored explored grid back.
				if (exploredByArea.containsKey(areaInfo)) {
					mapExplored = (boolean[][]) exploredByArea.get(areaInfo);
				} else {
					mapExplored = new boolean[rows][cols];
				}
			}

			mapCells = new String[rows][cols];
			mapLinks = new short[rows][cols];
			// Three rows, for example, give a height of 80 + 273 = 353.
			mapHeight = (short) (80 + 91 * rows);
			mapWidth = (short) (80 + 91 * cols);
			String names = cfg.getString("mapName", "");
			String links = cfg.getString("mapLink", "");
			String[] nameParts = DrawUtil.splitString(names, ',');
			String[] linkParts = DrawUtil.splitString(links, ',');
			mapName = cfg.getString("name", "地图名");
			for (int idx = 0; idx < nameParts.length; ++idx) {
				// Names fill the grid row by row: with 4 columns, entry 5 goes to row 1, column 1,
				// and "0" means no cell.
				mapCells[idx / cols][idx % cols] = nameParts[idx].equals("0") ? "" : nameParts[idx];
				mapLinks[idx / cols][idx % cols] = Short.parseShort(linkParts[idx]);
			}

			// The loaded area is recorded so the next call skips reloading.
			areaName = areaInfo;
		}
	}

  /**
   * Draws the map page: the frame and title, then each non-empty cell in view with its label,
   * marker and link arrows, clipped to the view.
   */
  private void drawMapGrid(Graphics g)
  {
    short width = contentWidth;
    int height = dialogHeight + SpriteLoader.getHeight(206) - 3;
    short left = contentX;
    byte top = contentY;
    drawFrame((short)13, left, top, width, height, 2237213);
    // The map name is centred at the top.
    SpriteLoader.drawText(mapName, left + width / 2, top + 7, 2, 16777215, 5000);

    // underline below the title
    SpriteLoader.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 2, left + width - 4, top + 7 + GameCanvas.fontHeight + 2, 0, 15329769, 5000);
    SpriteLoader.drawLine(left + 4, top + 7 + GameCanvas.fontHeight + 3, left + width - 4, top + 7 + GameCanvas.fontHeight + 3, 0, 15329769, 5000);
    SpriteLoader.drawLine(left + 5, top + 7 + GameCanvas.fontHeight + 4, left + width - 5, top + 7 + GameCanvas.fontHeight + 4, 0, 9672851, 5000);

    // The view starts below the underline.
    int viewY = top + 5 + 4 + 3 + GameCanvas.fontHeight + 2;
    int viewX = left + 7;
    int viewWidth = width - 14;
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
    for (int row = 0; row < mapCells.length; row++)
    {
      for (int col = 0; col < mapCells[row].length; col++)
      {
        if (!mapCells[row][col].equals(""))
        {
          int showMarker = 1;
          // Cells sit on a 91-pixel pitch: 80 pixels of box and an 11-pixel gap, after a 40-pixel
          // margin. For example, column 2 starts at mapX + 222, relative to the frame.
          int cellX = mapX + 91 * col + 40;
          int cellY = mapY + 91 * row + 40;
          // Cells outside the drawing area are skipped, and visible ones are clipped to it.
          if (DrawUtil.rectOverlap(cellX, cellY, 80, 80, areaX, areaY, areaWidth, areaHeight))
          {
            // The visible part is clipped to x from 3 to width - 3 and y from 10 to height, then
            // shifted by the frame position.
            int x1 = Math.max(cellX, 3) + left;
            int y1 = Math.max(cellY, 10) + top;
            int x2 = Math.min(cellX + 80, width - 3) + left;
            int y2 = Math.min(cellY + 80, height) + top;
            SpriteLoader.drawRect((byte)1, x1, y1, x2 - x1, y2 - y1, true, 0, 9013641, 5000);
            SpriteLoader.drawRect((byte)1, x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, true, 0, 6579300, 5000);

            // the last character of a cell label is its marker type
            String label = mapCells[row][col].substring(0, mapCells[row][col].length() - 1);
            int actionShift = 0;
            // The cell named by title is highlighted, and its marker uses the action one lower.
            if (label.equals(title))
            {
              actionShift = -1;
              SpriteLoader.drawRect((byte)1, x1 + 4, y1 + 4, x2 - x1 - 8, y2 - y1 - 8, true, 0, 11316396, 5000);
              if (!label.startsWith("#"))
              {
                SpriteLoader.drawText(label, cellX + 41 + left, cellY + 73 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 6579300, 5000);
                SpriteLoader.drawText(label, cellX + 40 + left, cellY + 72 + top, 3 + left, 10 + top, contentWidth - 8, dialogHeight - 23, 6, 16777215, 5000);
              }
            }
            else
            {
              // Other labels appear only for explored cells; labels starting with # are not
              // written in either branch.
              if ((!label.startsWith("#")) && (mapExplored[row][col]))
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
            // The last label character picks the marker: '1' none, '2' action 4, '3' action 2.
            if ((showMarker != 0) && (mapCells[row][col].charAt(mapCells[row][col].length() - 1) != '1'))
            {
              if (mapCells[row][col].charAt(mapCells[row][col].length() - 1) == '2')
              {
                mapSprite.setAction(4 + actionShift);
                mapSprite.tick();
                mapSprite.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
              else if (mapCells[row][col].charAt(mapCells[row][col].length() - 1) == '3')
              {
                mapSprite.setAction(2 + actionShift);
                mapSprite.tick();
                mapSprite.drawAt(cellX + 40 + left, cellY + top + 50, 5000);
              }
            }
          }
          // Link arrows use a 91-pixel test box, the cell plus its gap.
          if ((mapLinks[row][col] != 0) && (DrawUtil.rectOverlap(cellX, cellY, 91, 91, areaX, areaY, areaWidth, areaHeight)))
          {
            int x1 = cellX + left;
            int y1 = cellY + top;
            int x2 = cellX + 80 + left;
            int y2 = cellY + 80 + top;
            // each decimal digit of the flag is one connection arrow
            int[] arrows = { mapLinks[row][col] / 10, mapLinks[row][col] % 10 };
            for (int k = 0; k < arrows.length; k++)
            {
              if (arrows[k] != 0)
              {
                // Digits 2, 4, 6 and 8 have arrows; any other digit draws nothing.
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
    SpriteLoader.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /**
   * Scrolls the map 20 pixels per frame in one held direction; either close code leaves with
   * reason 0.
   */
  private void pollDirectionKeys()
  {
    if (KeyState.isKeyDown(8200))
      this.mapY += 20;
    else if (KeyState.isKeyDown(16896))
      this.mapY -= 20;
    else if (KeyState.isKeyDown(32800))
      this.mapX += 20;
    else if (KeyState.isKeyDown(65664))
      this.mapX -= 20;
    else if (KeyState.consumeKey(524288))
      closeScreen(0);
    else if (KeyState.consumeKey(16))
      closeScreen(0);
  }

  /**
   * Attribute page: the level and experience rows, the figure, the free points, the attribute grid
   * and the six stat values with any pending points.
   */
  private void drawStatsPanel(Graphics g, int x, int y)
  {
    // initLayout loads iconSprite, so a null iconSprite means the layout has not been built yet.
    if (this.iconSprite == null)
      initLayout();

    int topX = x + 10;
    int topY = y + 48;
    int topW = contentWidth - 20;
    int topH = 52;
    // Boxes use the inactive style at depth 0.
    drawToggleBox(topX, topY, topW, topH, this.mode == 0);
    drawRoundedBox(topX + 12, topY + 2, 44, 48, 2237213, 4408131);
    int topDigits = DrawUtil.digitIds[0];
    // Rows are level, experience and experience for the next level.
    for (int i = 0; i < 3; i++) {
      int rowY = topY + 3 + i * 17;
      fillToggleRect(topX + 111, rowY, 41, 12, this.mode == 0);
      drawWord1(topX + 68, rowY, 10 + i);
      if (i == 0) {
        DrawUtil.drawDigitStringAligned(topDigits, new StringBuffer().append(this.player.level).append("").toString(), topX + 111 + 20, rowY + 3, 7, 7, 5000, 1, 2);
      } else if (i == 1) {
        DrawUtil.drawDigitStringAligned(topDigits, new StringBuffer().append(this.player.exp).append("").toString(), topX + 111 + 20, rowY + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      } else if (i == 2) {
        DrawUtil.drawDigitStringAligned(topDigits, new StringBuffer().append(this.player.expForNextLevel()).append("").toString(), topX + 111 + 20, rowY + 3, 7, 7, 5000, 0xFFFFFFFF, 2);
      }
    }
    this.iconSprite.setAction(0);
    this.iconSprite.tick();
    this.iconSprite.drawAt(x + 45, y + 95, 5000);

    drawWord1(topX + 105, topY + 54, 8);
    DrawUtil.drawNumberString(11, new StringBuffer().append("").append(this.freePoints).toString(), topX + 155, topY + 59, 5000);

    int attrX = x + 10;
    int attrY = y + 116;

    if (this.buttons[0] == null) {
      this.buttons[0] = new ItemMenu(this, (byte)9, 2, attrX + 44, attrY + 4, 34, 13, 41, 5);
      this.buttons[0].setAllColors(4408131, 7697781, 2237213, 3750201);
      for (int i = 0; i < 4; i++) {
        if (i == 0) this.buttons[0].addItem("force"); else if (i == 1) this.buttons[0].addItem("physical"); else if (i == 2) this.buttons[0].addItem("stamina"); else if (i == 3) this.buttons[0].addItem("vigour");
      }

      this.buttons[0].setFocused(false);
      this.buttons[0].setActive(false);
    }

    drawStyledBox(attrX, attrY, contentWidth - 20, 40, this.buttons[0].isFocused() ? 0 : 2);
    this.buttons[0].paint();
    for (int i = 0; i < 2; i++) {
drawWord2(attrX + 11, attrY + 4 + 18 * i, 0 + i * 2);
drawWord2(attrX + 86, attrY + 4 + 18 * i, 1 + i * 2);
}

    int statsX = x + 10;
    int statsY = y + 162;
    drawToggleBox(statsX, statsY, contentWidth - 20, 48, this.mode == 0);
    for (int i = 0; i < 3; i++) {
      fillToggleRect(statsX + 44, statsY + 4 + i * 15, 34, 11, this.mode == 0);
      drawWord1(statsX + 12, statsY + 3 + i * 15, 13 + i * 2);
      fillToggleRect(statsX + 119, statsY + 4 + i * 15, 34, 11, this.mode == 0);
      drawWord1(statsX + 87, statsY + 3 + i * 15, 14 + i * 2);
    }
    for (int i = 0; i < 3; i++) {
      int valueX1 = statsX + 12 + 50;
      int valueX2 = statsX + 12 + 50 + 75;
      int valueY = statsY + 6 + i * 15;

      // Pairs per row: attack and damage, health and energy, attackBonus and attackSpeed.
      int firstValue = 0;
      short secondValue = 0;
      if (i == 0) {
        firstValue = this.player.attack;
        secondValue = this.player.damage;
      } else if (i == 1) {
        firstValue = this.player.health;
        secondValue = this.player.energy;
      } else if (i == 2) {
        firstValue = this.player.attackBonus;
        secondValue = this.player.attackSpeed;
      }

      int digitSet = DrawUtil.digitIds[0];
      // addedPoints holds one bonus per value, two per row, so it needs at least 6 entries. A
      // positive bonus switches the digit set to 150 and is added to the shown value.
      if (this.addedPoints[(i * 2)] > 0)
        digitSet = 150;
      DrawUtil.drawDigitStringAligned(digitSet, new StringBuffer().append(firstValue + this.addedPoints[(i * 2)]).append("").toString(), valueX1, valueY, 7, 7, 5000, 0xFFFFFFFF, 2);

      digitSet = DrawUtil.digitIds[0];
      if (this.addedPoints[(i * 2 + 1)] > 0)
        digitSet = 150;
      DrawUtil.drawDigitStringAligned(digitSet, new StringBuffer().append(secondValue + this.addedPoints[(i * 2 + 1)]).append("").toString(), valueX2, valueY, 7, 7, 5000, 0xFFFFFFFF, 2);
    }
  }

  public static void drawSelectionList(Graphics g)
  {
    if (busy == true)
    {
      // actionBox holds the centre x, top y, width and height. The border is drawn starting half
      // the width to the left of the centre.
      drawFramedBox(actionBox[0] - actionBox[2] / 2, actionBox[1], actionBox[2], actionBox[3]);

      // Rows are fontHeight + 3 pixels apart. The highlight frame follows actionIndex.
      drawFrameBorder(actionBox[0], actionBox[1] + 4 + (GameCanvas.fontHeight + 3) * actionIndex, actionBox[2] - 12, GameCanvas.fontHeight + 4);

      // Each entry in actionCommandsList is an index into actionNames.
      for (int i = 0; i < actionCommandsList.length; i++)
        SpriteLoader.drawText(actionNames[actionCommandsList[i]], actionBox[0], actionBox[1] + 6 + (GameCanvas.fontHeight + 3) * i, 2, i == actionIndex ? 15329769 : 9736591, 5000);
    }
  }

  /**
   * Draws the highlight frame of the popup: top and bottom bars, two sides and four corner dots.
   */
  private static void drawFrameBorder(int x, int y, int w, int h)
  {
    SpriteLoader.drawRect((byte)0, x, y, w - 4, 2, true, 2, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x + 2 - w / 2 - 2, y + 2, 2, h - 4, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x + w / 2 - 2, y + 2, 2, h - 4, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x, y + h - 2, w - 4, 2, true, 2, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x - w / 2 + 1, y + 1, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x + w / 2 - 3, y + 1, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x - w / 2 + 1, y + h - 3, 2, 2, true, 0, 16776453, 5000);

    SpriteLoader.drawRect((byte)0, x + w / 2 - 3, y + h - 3, 2, 2, true, 0, 16776453, 5000);
  }

  /**
   * Resets the cursor and slot tables for the current offsets and makes fresh player sprites.
   */
  public void initLayout()
  {
    selectedProp = null;

    page = 0;
    this.selectedSlot = 0;

    this.cursorIndex = 0;
    // initLayout makes six slotIds entries.
    this.slotIds = new short[6];
    // Thirteen fixed positions, shifted just below.
    this.fixedX = new short[] { 14, 75, 75, 75, 19, 19, 19, 19, 19, 107, 107, 107, 107 };

    this.fixedY = new short[] { 16, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176 };

    // Both arrays are rebuilt from literals just above, so calling initLayout again shifts them by
    // offsetX and offsetY once, never twice.
    for (int i = 0; i < this.fixedX.length; i++) {
      this.fixedX[i] += offsetX;
      this.fixedY[i] += offsetY;
    }

    this.iconSprite = new Sprite2(this.player.sprite);
    this.panelSprite = new Sprite2(this.player.bodySprite);
  }



  /**
   * Puts the note page into its list state, with fileState 90 so that a cancel from an open note
   * goes back to the list.
   */
  public void resetState()
  {
    page = 90;
    actionIndex = 0;
    dialogStep = 0;
    statValue = -1;

    fileState = page;
  }

  /**
   * Refreshes the quest list and opens it on page 100.
   */
  public void openTaskList()
  {
    updateTaskList();
    page = 100;

    System.out.println(new StringBuffer().append("state1--------: ").append(page).toString());
  }

  /**
   * Builds the list once and refills it from GameWorld.cellList on every call.
   */
  private void updateTaskList() {
    if (this.taskList == null) {
      this.taskList = new ItemMenu(this, (byte)13, 1, contentX + 10, contentY + 26, 164, 106, 0, 5);

      this.taskList.setAllColors(4408131, 12500670, 4408131, 12500670);

      // Focused and active at once, since the quest page has no other list.
      this.taskList.setFocused(true);
      this.taskList.setActive(true);
      this.taskList.visibleRows = 3;

      this.taskList.setDescription("任务描述", 0, 112);

      this.taskList.setCellBounds(7, 17, 145, GameCanvas.fontHeight);
    }
    this.taskList.clear();

    for (int i = 0; i < GameWorld.cellList.size(); i++)
      this.taskList.addItem(((LevelData)GameWorld.cellList.elementAt(i)).description);
  }

  private void drawTaskList(Graphics g)
  {
    if (this.taskList != null)
      this.taskList.paint();
  }

  /**
   * Note page: skipped while a message or the log covers it. Otherwise it draws the frame and
   * either the list or the detail view with extra lines, the chosen option text and two labels.
   */
  private void drawNotePanel(Graphics g)
  {
    if ((this.dialogPending) || (GameCanvas.logVisible)) {
      repaintNeeded = true;
      return;
    }
    // Each option takes fontHeight + 6 pixels plus 20 in all; a list taller than dialogHeight
    // moves boxY up by half the excess.
    int listHeight = (GameCanvas.fontHeight + 6) * this.scriptQueue.size() + 20;
    int boxY = offsetY;
    int boxHeight = dialogHeight;
    if (listHeight > dialogHeight)
    {
      boxY = offsetY - (listHeight - dialogHeight) / 2;
      boxHeight = listHeight;
    }

    drawFrame((short)13, contentX, contentY, contentWidth, dialogHeight, 2237213);

    // A statValue of -1 means no entry is open, so the note list is shown instead of the
    // detail view.
    if (statValue == -1) {
      this.noteList.paint();
    } else {
      needsRefresh = true;
      // Extra lines start 18 pixels below offsetY and are fontHeight + 10 apart.
      int lineY = 18;
      int restHeight = 165;
      if (this.noteExtras != null)
        for (int i = 0; i < this.noteExtras.length; i++) {
          int lift = 0;
          // The extra line at actionIndex is lifted one pixel.
          if (actionIndex == i) {
            lift = -1;
          }
          SpriteLoader.drawText(this.noteExtras[i], offsetX + contentWidth / 2, offsetY + lineY + 2 + lift, 2, 16777215, 5000);

          lineY += GameCanvas.fontHeight + 10;
          restHeight -= GameCanvas.fontHeight + 10;
        }
      int textX = contentX + 10;
      int textY = contentY + 10;
      int textW = contentWidth - 20;
      int textH = dialogHeight - 5 - GameCanvas.fontHeight - 10;

      String leftLabel = "点播";
      // Option code 11 changes the left label.
      if (mapState == 11) {
        leftLabel = "兑换";
      }
      SpriteLoader.saveClip();
      SpriteLoader.setClip(textX, textY, textW, textH);

      // The detail text is the option text at actionIndex.
      DrawUtil.drawText(this.buttonLabels[actionIndex], textX, textY, textW, textH, 0, 16777215);

      SpriteLoader.restoreClip();

      // Each label is drawn twice, one pixel apart, giving a shadow.
      SpriteLoader.drawText(leftLabel, contentX + 5, contentY + dialogHeight - 5 + 1, 4, 0, 5000);

      SpriteLoader.drawText(leftLabel, contentX + 5, contentY + dialogHeight - 5, 4, 16711680, 5000);

      SpriteLoader.drawText("返回", contentX + contentWidth - 5 + 1, contentY + dialogHeight - 5 + 1, 5, 0, 5000);

      SpriteLoader.drawText("返回", contentX + contentWidth - 5, contentY + dialogHeight - 5, 5, 16777215, 5000);
    }
  }

  /**
   * Runs a label of the note script, loading the script on the first call.
   */
  public static void runSmsScript(String label)
  {
    // The script is loaded on first use and reused on later calls.
    if (activeScript == null) {
      activeScript = SpriteLoader.loadScript("/gamess/sms.s", canvas);
    }
    activeScript.run(label);
  }

    /**
     * Fills the 16 shop slots with items from one database, sorted by level and filtered to the
     * level range. It then builds the slot tables and shop menus and opens page 60.
     */
    public void loadShopItems(int type, int minLevel, int maxLevel) {
        this.cursorIndex = 0;
        this.selectedSkillIndex = 0;
        this.columnCount = 2;
        this.tradeCount = 1;
        String[] ids;
        String[] levels;
        {
            Vector itemIds = new Vector();
            int weaponCount = 0;
            // Type 0 is weapons, 1 recovery items, 2 common items, and 5 weapons followed by
            // recovery items.
            switch (type) {
                case 0:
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
                        // Both bounds of the level range are inclusive.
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
                    // weaponCount marks where the weapons end in the combined list.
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
            // itemType starts as the shop type; only type 5 changes it per slot.
            int itemType = type;
            //武器为0 恢复道具为1
            this.propSlots = new Item[16];
            // The bag and buyList both hold 16 entries. Any matches beyond 16 are dropped. For a
            // type other than 0, 1, 2 or 5, itemIds stays empty and every bag slot stays null.
            for (int slot = 0; slot < this.propSlots.length && slot < itemIds.size(); ++slot) {
                // Type 5 makes slots below weaponCount weapons and the rest recovery items: with 5
                // weapons, slot 5 is the first recovery item.
                if (type == 5) {

                    if (slot < weaponCount) {
                        itemType = 0;
                    } else {
                        itemType = 1;
                    }
                }
                // Items are made with quality 1.
                this.propSlots[slot] = Item.createItem
                        (itemType, Integer.parseInt((String) itemIds.elementAt(slot)), 1);
            }
        }

        this.slotIds = new short[7];
        // Opens the shop page.
        page = 60;
        this.gridX = new short[2][];
        this.gridY = new short[2][];
        this.gridX[0] = new short[14];
        this.gridY[0] = new short[14];
        this.gridX[1] = new short[12];
        this.gridY[1] = new short[12];

        for (int i = 0; i < this.gridX[0].length; ++i) {
            this.gridX[0][i] = (short) (21 + i % 7 * 19 + offsetX);
            this.gridY[0][i] = (short) (15 + i / 7 * 19 + offsetY);
        }

        for (int i = 0; i < this.gridX[1].length; ++i) {
            this.gridX[1][i] = (short) (25 + i % 6 * 19 + offsetX);
            this.gridY[1][i] = (short) (89 + i / 6 * 19 + offsetY);
        }

        this.fixedX = new short[]{
                4, 14,
                96,
                6, 19, 19, 19,
                93, 93, 93};
        this.fixedY = new short[]{
                16, 64, 64, 90,
                140, 156, 172,
                140, 156, 172};

        // Grid 0 is 7 columns by 2 rows with a 19 px pitch. For example, i = 8 gives column 1, row
        // 1, so x = 40 + offsetX and y = 41 + offsetY.
        for (int i = 0; i < this.gridX[0].length; ++i) {
            this.gridX[0][i] = (short) (21 + i % 7 * 19 + offsetX);
            this.gridY[0][i] = (short) (22 + i / 7 * 19 + offsetY);
        }

        // Grid 1 is 6 columns by 2 rows. For example, i = 7 gives column 1, row 1, so x = 44 +
        // offsetX and y = 122 + offsetY.
        for (int i = 0; i < this.gridX[1].length; ++i) {
            this.gridX[1][i] = (short) (25 + i % 6 * 19 + offsetX);
            this.gridY[1][i] = (short) (103 + i / 6 * 19 + offsetY);
        }

        this.fixedX = new short[]{
                7, 14,
                96,
                7, 19, 19, 19,
                93, 93, 93};
        this.fixedY = new short[]{
                6, 71, 71, 87,
                153, 169, 185,
                153, 169, 185};


        for (int i = 0; i < this.fixedX.length; ++i) {
            this.fixedX[i] += offsetX;
            this.fixedY[i] += offsetY;
        }

        // The shop menus are rebuilt on every call.
        this.initShopMenus();
    }

    /**
     * Builds the shop header, the 16-cell buy grid, three sell tabs and their pages, with the buy
     * grid focused but inactive.
     */
    private void initShopMenus() {
        short left = contentX;
        byte top = contentY;

        int x = left + 10;
        int y = top + 29;
        this.buttons[8] = new ItemMenu(this, (byte) 1, 1,
                x, y, contentWidth - 20, 45, 0, 0);
        this.buttons[8].setAllColors(6579300, 4671303, 3355443, 3355443);
        this.buttons[8].addItem("");
        this.buttons[8].setFocused(true);
        this.buttons[8].setActive(true);
        this.buyList = new ItemMenu(this, (byte) 0, 8,
                x + 3, y + 4, 17, 17, 3, 3);
        this.buyList.setAllColors(6053208, 12500670, 2237213, 3750201);

        // One entry per bag slot, so the count matches the 16 entries of propSlots.
        for (int i = 0; i < 16; ++i) {
            this.buyList.addItem("buyProp" + i);
        }

        this.buyList.setFocused(true);
        this.buyList.setActive(false);

        int lowerY = top + 115;
        // The sell tabs use the same layout as the bag tabs.
        this.sellTabs = new ItemMenu(this, (byte) 10, 3, x + 4, lowerY - 12, 25, 11, 3, 0);
        this.sellTabs.setAllColors(3947833, 7697781, 3947833, 5066061);

        for (int i = 0; i < 3; ++i) {
            this.sellTabs.addItem("");
        }

        this.sellTabs.setFocused(false);
        this.sellTabs.setActive(false);

        // sellPages must already be allocated. This loop only fills its slots, and each menu
        // records its own index in currentPage.
        for (int i = 0; i < this.sellPages.length; ++i) {
            this.sellPages[i] = new ItemMenu(this, (byte) 0, 8, x + 4, lowerY + 4, 17, 17, 3, 3);

            this.sellPages[i].setAllColors(6053208, 12500670, 2237213, 3750201);

            for (int j = 0; j < 16; ++j) {
                this.sellPages[i].addItem("prop" + j);
            }

            this.sellPages[i].setFocused(false);
            this.sellPages[i].setActive(false);
            this.sellPages[i].currentPage = i;
        }
    }

    /**
     * A null actions array only clears busy and leaves the previous actionCommandsList and actionBox in
     * place.
     */
    public static void setData(int[] actions, int context) {
        confirmOpen = false;
        if (actions != null) {
            actionContext = (short) context;
            actionIndex = 0;
            busy = true;
            actionCommandsList = actions;
            // The box sits at the content centre, 44 pixels below offsetY, six characters wide;
            // with fontHeight 12 and three actions it is 15 * 3 + 8 = 53 pixels high.
            actionBox[0] = (short) (offsetX + contentWidth / 2);
            actionBox[1] = (short) (offsetY + 44);
            actionBox[2] = (short) (GameCanvas.charWidth * 6);
            actionBox[3] = (short) ((GameCanvas.fontHeight + 3) * actionCommandsList.length + 8);
        } else {
            busy = false;
        }
    }

    /**
     * Opens the four-slot hotkey choice with context 100 and the highlight on row 0.
     */
    public void openHotkeyChoice(int x, int y) {
        this.hotkeyChoice = true;
        actionContext = 100;
        actionIndex = 0;
        // Four entries give cycleAction four rows to wrap over.
        actionCommandsList = new int[4];
        // Alpha 220 is set for drawing the choice.
        SpriteLoader.setAlpha(220);
        actionBox[0] = (short) (offsetX + contentWidth / 2);
        actionBox[2] = 20;
        actionBox[3] = 68;
        // This is computed after actionBox[3] because it centres the box vertically on that
        // height. With dialogHeight 200, it lands at offsetY + 66.
        actionBox[1] = (short) (offsetY + dialogHeight / 2 - actionBox[3] / 2);
    }

    /**
     * Queues a message that stays until a key is pressed: a timer of -1 is not counted down, so it
     * never reaches 0.
     */
    public void addMessage(String msg) {
        this.pendingMessages.addElement(msg);
        this.dialogPending = true;
        this.messageStep = 12;
        this.messageTimer = -1;
    }

    /**
     * Queues a message that closes after the given number of frames once its opening has finished,
     * or sooner on a key.
     */
    public void addTimedMessage(String msg, int ticks) {
        this.pendingMessages.addElement(msg);
        this.dialogPending = true;
        this.messageStep = 12;
        this.messageTimer = (byte) ticks;
    }

    /**
     * Empties the queue without resuming any waiting script.
     */
    public void clearMessages() {
        this.pendingMessages.removeAllElements();
        this.dialogPending = false;
        this.messageTimer = -1;
    }


    /**
     * Handles script events by name; each branch reads or writes values in the order the script
     * uses.
     */
    public void onEvent(ScriptContext reader, String event) {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Menu    " + event);
        if (event.equals("setNoteOption")) {
            int count = reader.readInt();
            // setNoteOption: a count, then that many pairs of option code and label.
            visitedMaps = new byte[count];
            scriptQueue.removeAllElements();
            // The loop counts down, but the write index count - i - 1 runs 0 to count - 1, so
            // visitedMaps keeps the order the values were read. Each entry is read as an int
            // followed by a string, and that pairing must match the writer.
            for (int i = count - 1; i >= 0; --i) {
                visitedMaps[count - i - 1] = (byte) reader.readInt();
                scriptQueue.addElement(reader.readString());
            }
            // noteList is built only on the first call. Later calls refresh visitedMaps and
            // messages only.
            if (noteList == null) {
                this.noteList = new ItemMenu(this, (byte) 12,
                        1, contentX + 10, contentY + 10, 164,
                        GameCanvas.fontHeight + 4, 0, 5);
                this.noteList.setAllColors(6579300, 4671303, 4605510,
                        3552822);
                for (int i = 0; i < scriptQueue.size(); ++i) {
                    this.noteList.addItem((String) scriptQueue.elementAt(i));
                }
                this.noteList.setFocused(true);
                this.noteList.setActive(true);
            }
            // The event leaves the page on the note list.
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
            // The query events write the current option code, note state or highlighted row back
            // to the script.
            reader.putInt(mapState);
        } else if (event.equals("getNoteState")) {
            reader.putInt(statValue);
        } else if (event.equals("getNoteSelect")) {
            reader.putInt(actionIndex);
        } else if (event.equals("setNoteInfo")) {
            // setNoteInfo: option texts, extra lines, a price code and the note state. A price
            // code of 7 gives one entry, 7; a code of 12 gives two, 1 and 2.
            String priceList = reader.readString();
            String progressText = reader.readString();
            if (progressText.equals("")) {
                noteExtras = null;
            } else {
                // The extra lines are split on |, and an empty string means none.
                noteExtras = DrawUtil.splitString(progressText, '|');
            }
            buttonLabels = DrawUtil.splitString(priceList, '|');
            int priceCode = reader.readInt();
            buttonIds = new byte[priceCode / 10 + 1];
            if (buttonIds.length == 1) {
                buttonIds[0] = (byte) (priceCode % 10);
            } else {
                buttonIds[0] = (byte) (priceCode / 10);
                buttonIds[1] = (byte) (priceCode % 10);
            }
            // A state other than -1 switches the page to the detail view.
            statValue = (byte) reader.readInt();
            page = 90;
        } else if (event.equals("updateInfo")) {
            // updateInfo replaces the texts without touching the price or the state.
            String labels = reader.readString();
            String extras = reader.readString();
            if (extras.equals("")) {
                this.noteExtras = null;
            } else {
                this.noteExtras = DrawUtil.splitString(extras, '|');
            }
            this.buttonLabels = DrawUtil.splitString(labels, '|');
        } else if (event.equals("setCue")) {
            // The boolean is read and dropped so that the string after it is read in order.
            reader.readBoolean();
            addTimedMessage(reader.readString(), 20);
        } else if (event.equals("sendSms")) {
            // sendSms: the script is stored in activeScript, and skillMode holds input until
            // update hands it the Payment.request result, 1 for true and 0 for false.
            reader.setWaiting(false);
            activeScript = reader;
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
            // setRevival with true also revives the player with a state timer of 20.
            scriptRunning = reader.readBoolean();
            if (scriptRunning) {
                this.player.alive = true;
                this.player.stateTimer = 20;
            }
        } else if (event.equals("getIsBuyNote")) {
            reader.setReturn(noteOpen);
        } else if (event.equals("addBuyEquip")) {
            // The item is given only when none of that state and actor is owned.
            if (noteItem != null && Item.countItems(noteItem.state, noteItem.actorId) == 0) {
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
            // setUC: timer, text and title, used by the next sendSms.
            tipTimer = reader.readInt();
            tipText = reader.readString();
            tipTitle = reader.readString();
        } else if (event.equals("updatePaidMoney")) {
            // Passes tipText on to Payment.updatePaidMoney.
            Payment.updatePaidMoney(tipText, 0);
        }
    }

    /**
     * Stores the option and the return state, resets the highlight and runs the main label.
     */
    public static void startNote(int menu, int state) {
        fileState = (byte) state;
        mapState = (byte) menu;
        actionIndex = 0;

        runSmsScript("main");
    }

    /**
     * Sends noteText to the noteTitle number as a text message and stores 1 in selectedButton on
     * success, or 0 on any failure.
     */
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

            // Connector.open with the sms address gives the connection, and newMessage("text")
            // creates the message.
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

        // Success is recorded only after the connection closes without error.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                this.selectedButton = 0;
                return;
            }

            this.selectedButton = 1;
        } else {
            this.selectedButton = 0;
        }
    }

    /**
     * Builds the cannot-equip box: a heading line and one line per requirement, shown by drawInfo.
     */
    public void showRequirements(Item item) {
        if (item != null) {
            this.infoShown = true;
            if (this.infoLines == null) {
                this.infoLines = new Vector();
            }

            this.infoLines.removeAllElements();
            this.infoLines.addElement("无法装备");

            // Requirement types 1 to 4 are attributes, 5 means none and 6 is a level; other types
            // add no line here.
            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.infoLines.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.infoLines.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.infoLines.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.infoLines.addElement("精力需求：" + item.requirementValues[i]);
                        break;
                    case 5:
                        this.infoLines.addElement("需求：无");
                        break;
                    case 6:
                        this.infoLines.addElement("等级需求：" + item.requirementValues[i]);
                }
            }

        }
    }

    /**
     * Draws the info box above the dialog middle, growing upward with the number of lines.
     */
    public void drawInfo(Graphics g) {
        if (this.infoShown) {
            int size = this.infoLines.size();
            int left = offsetX;
            // The top is lifted by one font line per entry plus 15: three lines at fontHeight 12
            // put it 51 pixels above the middle.
            int top = offsetY + dialogHeight / 2 - GameCanvas.fontHeight * size - 15;
            drawFramedBox(left, top, contentWidth, 12 + (GameCanvas.fontHeight + 1) * size);
            for (int i = 0; i < size; ++i) {
                SpriteLoader.drawText((String) this.infoLines.elementAt(i),
                        GameCanvas.screenWidth / 2, top + 4 + (GameCanvas.fontHeight + 1) * i, 2, 16777215, 5000);
            }

        }
    }

    /**
     * Closes the info box and drops its lines.
     */
    public void hideInfo() {
        this.infoLines = null;
        this.infoShown = false;
    }

    /**
     * Lists the item's stats (attack, magic and crit for state 0, defence and dodge otherwise) and
     * its requirements. It joins them with the text /n between entries and shows the result
     * through showMessage.
     */
    public void showEquipDetail(Item item) {
        if (item != null) {

            // The item is kept in infoItem until hideMessage clears it.
            this.infoItem = item;
            if (this.infoLines == null) {
                this.infoLines = new Vector();
            }
            this.infoLines.removeAllElements();
            if (item.state == 0) {
                this.infoLines.addElement("攻击力：" + item.attackPower);
                this.infoLines.addElement("法伤：" + item.magicDamage);
                this.infoLines.addElement("暴击：" + item.mpBonus);
            } else {
                this.infoLines.addElement("防御力：" + item.defensePower);
                this.infoLines.addElement("闪避：" + item.dodgeRate);
            }

            // Here an unknown requirement type gets the default no-requirement line.
            for (int i = 0; i < item.requirementTypes.length; ++i) {
                switch (item.requirementTypes[i]) {
                    case 1:
                        this.open(this.player.vitality);
                        this.infoLines.addElement("力量需求：" + item.requirementValues[i]);
                        break;
                    case 2:
                        this.open(this.player.strengthLevel);
                        this.infoLines.addElement("体能需求：" + item.requirementValues[i]);
                        break;
                    case 3:
                        this.open(this.player.agilityLevel);
                        this.infoLines.addElement("耐力需求：" + item.requirementValues[i]);
                        break;
                    case 4:
                        this.open(this.player.wisdomLevel);
                        this.infoLines.addElement("精力需求：" + item.requirementValues[i]);
                        break;

                    case 6:
                        this.infoLines.addElement("等级需求：" + item.requirementValues[i]);
                        break;
                    default:
                        this.infoLines.addElement("需求：无");
                }
            }

            int size = this.infoLines.size();
            String text = "";

            for (int i = 0; i < size; ++i) {
                text = text + this.infoLines.elementAt(i) + (i == size - 1 ? "" : "/n");
            }

            this.showMessage(text);
        }
    }

    private void open(short value) {}

    public void hideMessage() {
        infoLines = null;
        // messageShown is static, so this clears it for every GameData, not only this one.
        messageShown = false;
        infoItem = null;
    }
	
    /**
     * Draws the given action of the word1Sprite sprite at (x, y). It throws
     * NullPointerException while word1Sprite is unassigned.
     */
    public static void drawWord1(int x, int y, int action)
    {
        word1Sprite.setAction(action);
        word1Sprite.drawAt(x, y, 5000);
    }

    /**
     * Same order as drawWord1, on the word2Sprite sprite.
     */
    public static void drawWord2(int x, int y, int action)
    {
        word2Sprite.setAction(action);
        word2Sprite.drawAt(x, y, 5000);
    }

    /**
     * Same order as drawWord1, on the word3Sprite sprite.
     */
    public static void drawWord3(int x, int y, int action)
    {
        word3Sprite.setAction(action);
        word3Sprite.drawAt(x, y, 5000);
    }

    /**
     * Static access to the item the popup works on.
     */
    static Item getSelectedProp()
    {
        return selectedProp;
    }

    /**
     * These accessors take the instance explicitly, so a null screen throws NullPointerException.
     */
    static Sprite2 getMenuSprite(GameData screen)
    {
        return screen.menuSprite;
    }

    static Sprite2 getMenuPaletteSprite(GameData screen)
    {
        return screen.menuPaletteSprite;
    }

    static Item[] getPropSlots(GameData screen)
    {
        return screen.propSlots;
    }

    static Monster getPlayer(GameData screen)
    {
        return screen.player;
    }

    static Sprite2 getStageIcons(GameData screen)
    {
        return screen.stageIcons;
    }

    static byte getMode(GameData screen)
    {
        return screen.mode;
    }

    static Sprite2 getMainArrowImage(GameData screen)
    {
        return screen.mainArrowImage;
    }

    /**
     * These setters return the value they stored.
     */
    static String setCompositeInfo(GameData screen, String s)
    {
        screen.compositeInfo = s;
        return s;
    }

    static String getCompositeInfo(GameData screen)
    {
        return screen.compositeInfo;
    }

    static int setTick(GameData screen, int value)
    {
        screen.tick = value;
        return value;
    }
}
