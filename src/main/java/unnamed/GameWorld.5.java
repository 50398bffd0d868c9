package unnamed;
import java.util.Vector;

/**
 * Game-world screen whose onEvent dispatches script API calls by name. Most of its state is
 * static, so it is shared by every instance.
 */
public class GameWorld extends GameScreen implements ActionHandler, EventListener {
	public static TileMap camera;
	public static byte gameState;
	public static ScriptedActor currentTransport;
	public static String[] levelNames;
	public static boolean canAttackFreely = true;
	private static short frameTick;
	private static short viewTileY;
	private static Actor cameraTarget;
	public static ScriptContext currentScript;
	public static Actor[] actors;
	public static Monster player;
	public static Vector enemies = new Vector();
	private static Vector buildingVector = new Vector();
	public static Vector effectList = new Vector();
	public static Vector effects = new Vector();
	public static Vector effects2 = new Vector();
	public static Vector sprites = new Vector();
	public static Vector balls = new Vector();
	public static Vector arrows = new Vector();
	public static byte byteC;
	private static ScriptContext brushI;
	private static ScriptContext brushJ;
	private static ScriptContext brushK;
	public ScriptContext currentActor;
	public static ScriptContext clickScript;
	public static ScriptContext activeScript;
	private static short boxId;
	public static boolean enemiesActive;
	public static boolean canAttack = true;
	public static short[] bonusPoints = new short[]{0, 0, 0};
	public static byte[] actionTable = new byte[]{1, 1, 1};
	public static short[] fameThresholds = new short[]{0, 100, 500, 1500};
	public static short[] layerFlagsC = new short[]{0, 0};
	public static short[] lifeValues = new short[]{100, 100};
	public static short[] flags = new short[]{1, 1};
	private Sprite2 dialogA;
	private Sprite2 background;
	public static Sprite2 activeDialog;
	public static boolean alwaysMove = false;
	static short cameraTargetY;
	static short bonusCounter;
	static short cameraY;
	static short cameraX;
	static boolean flagFrame;
	public static boolean hideUi = false;
	public boolean previousLoaded;

	public static Vector floatingTexts = new Vector();
	public static SkillEffect skillPlayer;
	static String currentDialogKey = "";
	public static boolean dirty;
	public static String customTitle;
	public static boolean flagY;
	boolean dirty2;
	public short rangeValue;
	private ScriptedActor lastNpc;
	public int frameCounter = 0;
	public static byte cameraOffsetX;
	public static boolean autoScroll = true;
	public static short hpPercent;
	public static short backTimer;
	public int[] enemyIds = null;
	public boolean pendingRestart;
	public static int gold;
	public static boolean cleanup;
	static Vector[] effectLists = null;
	private boolean busy;
	public static boolean toMapEffectActive;
	public static boolean toMapEffectFlag;
	public static ScriptContext loadingSprite;
	private static boolean flagAl;
	public static byte hintTimer;
	public short hintX;
	public short hintY;
	public short arrowTimer;
	public boolean hintActive;
	public static boolean flagT;
	public static boolean blackScreenKeep;
	public static short blackScreenTimer;
	public static byte blackScreenAlpha = 3;
	public static short blackScreenValue = 0;
	public static boolean drawPlayerState = true;
	public static boolean bossDead;
	public static int flashDuration;
	public static int flashColor = 0;
	public static boolean flagX2;
	public static byte lunaDirection;
	public static String currentMapLabel = "地图";
	public static String defaultMapLabel = "地图";
	public static String mapTitle = "小地图";
	public SkillEffect[] skillSlots = new SkillEffect[4];
	public static boolean dialogOpen;
	public static boolean bonusShown;
	public static String acceptText = "";
	public static String cancelText = "";
	public static int dialogX;
	public static int dialogY;
	public static int dialogW;
	public static int dialogMode;
	public static String dialogText = "";
	public static String panelSubtitle = "任务";
	public static boolean dialogVisible;
	public static boolean actionFlagA;
	public static boolean actionFlagB;

	/**
	 * Each branch reads its arguments from ctx in a fixed order, so a script must supply exactly
	 * that order; one value too few or too many shifts every later argument. The containment and
	 * prefix tests run before the exact names, so an event whose name contains "Enemy", "player",
	 * "npc" or "Mission", or starts with "3_", goes to those handlers and never reaches the
	 * exact-name branches below.
	 */
	@Override
	public void onEvent(ScriptContext ctx, String event) {
		System.out.println((new StringBuffer()).append(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>mapDraw callApi:").append(event).toString());
		if (containsIgnoreCase(event, "Enemy")) {
			this.handleEnemyCommand(ctx, event);
		} else if (event.startsWith("3_")) {
			this.handleSceneCommand(ctx, event);
		} else if (containsIgnoreCase(event, "player")) {
			this.processPlayerCommand(ctx, event);
		} else if (containsIgnoreCase(event, "npc")) {
			this.handleNpcCommand(ctx, event);
		} else if (containsIgnoreCase(event, "Mission")) {
			this.handleMissionCommand(ctx, event);
		} else if (event.equals("toMapEffect")) {
			toMapEffectActive = true;
			toMapEffectFlag = ctx.readFlag();
			loadingSprite = ctx;
			ctx.setWaiting(false);
		} else if (event.equals("addArrow")) {
			int idx = ctx.readInt();
			// Tile to pixel: the row is read first and becomes the bottom edge of that tile, and
			// the column becomes its centre. Row 2, column 3 gives y 48 and x 56.
			int y = (ctx.readInt() + 1) * 16;
			int x = ctx.readInt() * 16 + 8;
			addActor(idx, y, x);
		} else if (event.equals("addArrowXY")) {
			addActor(ctx.readInt(), ctx.readInt(), ctx.readInt());
		} else if (event.equals("setHintSite")) {
			this.hintY = (short) (ctx.readInt() * 16 + 8);
			this.hintX = (short) (ctx.readInt() * 16 + 8);
			this.hintActive = true;
			this.arrowTimer = 20;
		} else if (event.equals("setCamera")) {
			// All four values arrive in tiles and are stored in pixels.
			cameraX = (short) (ctx.readInt() * 16);
			cameraY = (short) (ctx.readInt() * 16);
			bonusCounter = (short) (ctx.readInt() * 16);
			cameraTargetY = (short) (ctx.readInt() * 16);
		} else if (event.equals("setShowAreaNoBlack")) {
			flagFrame = false;
			this.setViewBounds(ctx);
		} else if (event.equals("setShowArea")) {
			flagFrame = true;
			this.setViewBounds(ctx);
		} else if (event.equals("setCanAttack")) {
			canAttack = ctx.readFlag();
		} else if (event.equals("searchWay")) {
			int v1 = ctx.readInt();
			int v2 = ctx.readInt();
			player.searching = true;
			player.setSearchTarget(v2, v1);
			player.setTimer(40);
			ctx.setWaiting(false);
			this.currentActor = ctx;
		} else if (event.equals("addBldg")) {
			int a1 = ctx.readInt();
			int a2 = ctx.readInt();
			int a3 = ctx.readInt();
			int a4 = ctx.readInt();
			String s1 = ctx.readString();
			String s2 = ctx.readString();
			String s3 = ctx.readString();
			int a5 = ctx.readInt();
			int a6 = ctx.readInt();
			// The nine arguments are passed to addTrap in the reverse of the order they are read.
			addTrap(a6, a5, s3, s2, s1, a4, a3, a2, a1);
		} else if (event.equals("getBldgX")) {
			Prop p = (Prop) findById(ctx.readInt(), buildingVector);
			if (p != null) {
				// When no building has the id, no result is set.
				ctx.setResult(p.posX);
			}
		} else if (event.equals("getBldgY")) {
			Prop p = (Prop) findById(ctx.readInt(), buildingVector);
			if (p != null) {
				ctx.setResult(p.posY);
			}
		} else if (event.equals("setBldgAction")) {
			int idx = ctx.readInt();
			int a2 = ctx.readInt();
			int id = ctx.readInt();
			Prop p2 = (Prop) findById(id, buildingVector);
			if (p2 != null) {
				p2.setAction(a2);
				p2.state = (byte) idx;
			}
		} else if (event.equals("removeBldg")) {
			int i = ctx.readInt();
			// Counting down keeps the walk correct if removeTrap takes p out of buildingVector.
			// Every building whose group matches is removed, not just the first.
			for (int j = buildingVector.size() - 1; j >= 0; j--) {
				Prop p = (Prop) buildingVector.elementAt(j);
				if (p.group == i) {
					removeTrap(p);
				}
			}
		} else if (event.equals("toMapCue")) {
			this.gotoMap(ctx.readString());
		} else if (event.equals("toGameMenu")) {
			GameCanvas.showNotes();
		} else if (event.equals("setMenuKey")) {
			int k = ctx.readInt();
			// Simulates a full key press and release around the note-scene refresh, with the menu
			// forced open and menuIndex reset to -1.
			KeyState.keyState = 1;
			GameData.menuOpen = true;
			GameData.menuIndex = -1;
			GameCanvas.getInstance().keyPressed(KeyState.keyCodes[k]);
			GameCanvas.noteScene.state = 0;
			GameCanvas.noteScene.refresh();
			GameCanvas.getInstance().keyReleased(KeyState.keyCodes[k]);
		} else if (event.equals("setBlackScreen")) {
			blackScreenAlpha = (byte) ctx.readInt();
			blackScreenValue = (short) ctx.readInt();
			// The script gives this value for a 320-pixel-tall screen, and it is scaled to the
			// real height: 100 on a 640-pixel screen becomes 200.
			blackScreenValue = (short) (GameCanvas.screenHeight * (int) blackScreenValue / 320);
			flagT = ctx.readFlag();
			if (flagT) {
				blackScreenTimer = 0;
			}
			blackScreenKeep = ctx.readFlag();
			this.currentActor = ctx;
			ctx.setWaiting(false);
		} else if (event.equals("playFlash")) {
			bossDead = true;
			// Stores an absolute frame number rather than a length. parseInt with radix 16 takes a
			// hex string such as "FF0000" and throws NumberFormatException on anything else.
			flashDuration = this.frameCounter + ctx.readInt();
			flashColor = Integer.parseInt(ctx.readString(), 16);
		} else if (event.equals("playSkill")) {
			int skillId = ctx.readInt();
			player.setTimer(3);
			skillPlayer = new SkillEffect(this, player);
			skillPlayer.applySkill(skillId);
			// A skill with zero duration leaves animStep at 0; any other skill uses step 4.
			if (skillPlayer.duration == 0) {
				player.animStep = 0;
			} else {
				player.animStep = 4;
			}
		} else if (event.equals("addBox")) {
			int y = ctx.readInt();
			int x = ctx.readInt();
			String label = ctx.readString();
			int typeIdx = ctx.readInt();
			int id = ctx.readInt();
			// Stored state 2 creates no box. States 0 and 1 pick the initial action, and any other
			// value builds a Prop that is never added.
			int st = LabelStore.getBoxLabel(id);
			if (st == 2) {
				return;
			} else {
				Prop p = new Prop(this, id);
				p.setPos(x * 16 + 8, (y + 1) * 16);
				p.typeId = (byte) typeIdx;
				p.sprite = SpriteLoader.loadSprite(Prop.spritePaths[typeIdx], Prop.imagePaths[typeIdx]);
				p.label = label;
				p.width = 20;
				p.height = 10;
				if (st == 0) {
					p.setAction(0);
					this.addBlock(p);
				} else if (st == 1) {
					p.setAction(1);
					this.addBlock(p);
				}
			}
		} else if (event.equals("openBox")) {
			int st = ctx.readInt();
			int id = ctx.readInt();
			// The state is recorded before the lookup, so it is kept even when no building with
			// this id is found.
			LabelStore.setBoxLabel(id, st);
			Prop p = (Prop) findById(id, buildingVector);
			if (p != null) {
				if (st == 1) {
					p.setAction(1);
				} else if (st == 2) {
					removeTrap(p);
				}
			} else {
				GameCanvas.showMessage((new StringBuffer()).append("openBox :").append(id).append("没有找到").toString());
			}
		} else if (event.equals("setMapView")) {
			int y = ctx.readInt();
			frameTick = (short) ctx.readInt();
			viewTileY = (short) y;
			this.setMode(1);
			this.updateView(ctx, true);
		} else if (event.equals("setToView")) {
			int y = ctx.readInt();
			frameTick = (short) ctx.readInt();
			viewTileY = (short) y;
			// Centres tile (frameTick, viewTileY) on screen, then clamps the scroll into the map.
			// With tile column 2 and a 240-pixel screen, 40 - 120 = -80 becomes 0. The min runs
			// after the max, so a map narrower than the screen yields a negative scroll.
			int sx = 16 * frameTick + 8 - GameCanvas.screenWidth / 2;
			int sy = 16 * viewTileY + 8 - GameCanvas.screenHeight / 2;
			sx = Math.max(sx, 0);
			sy = Math.max(sy, 0);
			sx = Math.min(sx, camera.getColumns() * 16 - GameCanvas.screenWidth);
			sy = Math.min(sy, camera.getRows() * 16 - GameCanvas.screenHeight);
			camera.setScroll(sx, sy);
			this.setMode(1);
			this.updateView(ctx, false);
		} else if (event.equals("addTransport")) {
			int y = ctx.readInt();
			int x = ctx.readInt();
			String s1 = ctx.readString();
			String s2 = ctx.readString();
			int i = ctx.readInt();
			// Tile coordinates are converted to a centre x and bottom y in pixels. The last
			// argument is -2 here and -1 in addRouteFloor, which also passes its coordinates
			// without the tile scaling.
			addNpc(i, x * 16 + 8, (y + 1) * 16, "", s2, s1, -2);
			this.lastNpc = null;
		} else if (event.equals("startTransport")) {
			int id = ctx.readInt();
			ScriptedActor npc = (ScriptedActor) findById(id, enemies);
			if (npc == null) {
				GameCanvas.showMessage((new StringBuffer()).append("setNpcRoute wrong:").append(id).toString());
			} else {
				boolean b = ctx.readFlag();
				if (levelNames == null) {
					levelNames = new String[3];
				}
				// The three names arrive in the order 1, 0, 2, and index 0 is loaded into the
				// player at once.
				levelNames[1] = ctx.readString();
				levelNames[0] = ctx.readString();
				levelNames[2] = ctx.readString();
				player.loadScript(levelNames[0]);
				// The current control state is saved before it is switched off for the transport.
				this.previousLoaded = enemiesActive;
				enemiesActive = false;
				gameState = 1;
				currentTransport = npc;
				if (b) {
					player.pendingScript = ctx;
					player.pendingScript.setWaiting(false);
				} else {
					player.pendingScript = null;
				}

			}
		} else if (event.equals("getBoxId")) {
			ctx.setResult(boxId);
		} else if (event.equals("setViewToGrid")) {
			int y = ctx.readInt();
			frameTick = (short) ctx.readInt();
			viewTileY = (short) y;
			this.setMode(1);
			this.updateView(ctx, true);
		} else if (event.equals("setControl")) {
			if (!ctx.readFlag()) {
				actionFlagA = false;
				enemiesActive = false;
				player.setEnabled(false);
			} else {
				actionFlagA = true;
				enemiesActive = true;
				this.applyControlState(1);
				this.startControl(player, ctx, false);
			}
		} else if (event.equals("loadMap")) {
			String path = ctx.readString();
			// Dialog, bonus and hint state are cleared before the new level starts.
			dialogOpen = false;
			bonusShown = false;
			hintTimer = 0;
			this.startLevel(path, ctx);
		} else if (event.equals("addScriptTile")) {
			int v1 = ctx.readInt();
			int v2 = ctx.readInt();
			String s1 = ctx.readString();
			this.addNamedArea(s1, v2, v1, "main");
		} else if (event.equals("addMoreScript")) {
			int v1 = ctx.readInt();
			int v2 = ctx.readInt();
			int v3 = ctx.readInt();
			int v4 = ctx.readInt();
			String s1 = ctx.readString();
			// Inclusive rectangle from (v4, v3) to (v2, v1) with v6 columns and v7 rows, so v3 = 2
			// and v1 = 4 give 3 rows. If an end is smaller than its start, nothing is added.
			int v6 = v2 + 1 - v4;
			int v7 = v1 + 1 - v3;
			for (int i = 0; i < v7; i++) {
				for (int j = 0; j < v6; j++) {
					this.addNamedArea(s1, v4 + j, v3 + i, "main");
				}
			}
		} else if (event.equals("delectScriptTile")) {
			this.removeNamedArea(ctx.readString());
		} else if (event.equals("clearMemory")) {
			DrawUtil.showScene(ctx);
			this.unloadLevel();
		} else if (event.equals("saveRMS")) {
			this.saveGame(ctx.readInt());
		} else if (event.equals("loadRMS")) {
			int slot = ctx.readInt();
			DrawUtil.showScene(ctx);
			this.loadGame(slot);
		} else if (event.equals("wearEquip")) {
			int t = 0;
			int pos = ctx.readInt();
			int id = ctx.readInt();
			Item item = Item.createItem(ctx.readInt(), id, t);
			// Whatever is in slot pos goes through pickUpWeapon before the new item takes its
			// place.
			Item.pickUpWeapon(Item.equippedItems[pos]);
			Item.equipItem(player, pos, item);
		} else if (event.equals("doffEquip")) {
			int pos = ctx.readInt();
			// The second argument is read and discarded so the argument stream matches the layout
			// wearEquip uses.
			ctx.readInt();
			Item.pickUpWeapon(Item.equippedItems[pos]);
			Item.equipItem(player, pos, null);
		} else if (event.equals("showMapName")) {
			currentMapLabel = defaultMapLabel;
			markDiscovered(ctx.readString());
			mapTitle = defaultMapLabel;
			setLocationName(defaultMapLabel);
		} else if (event.equals("changeSmallMapName")) {
			mapTitle = ctx.readString();
		} else if (event.equals("addExp")) {
			player.addExp(ctx.readInt());
		} else if (event.equals("upgrade")) {
			int levels = ctx.readInt();
			for (int k = 0; k < levels; k++) {
				player.levelUp();
			}
			player.leveledUp = true;
		} else if (event.equals("revertHp")) {
			int a = ctx.readInt();
			// Restores a percentage of the maximum, with integer truncation: 50 with maxHp2 301
			// adds 150.
			player.changeHp(player.maxHp2 * a / 100);
		} else if (event.equals("revertMp")) {
			int a = ctx.readInt();
			player.changeEnergy(player.maxEnergy * a / 100);
		} else if (event.equals("tremorScreen")) {
			int a = ctx.readInt();
			int b = ctx.readInt();
			int c = ctx.readInt();
			// The arguments are passed in the reverse of the order they are read.
			this.setShake(c, b, a);
		} else if (event.equals("getFame")) {
			int id = ctx.readInt();
			// An id past the last index only logs and leaves the result unset.
			if (id > bonusPoints.length - 1) {
				System.out.println("声望索引越界");
			} else {
				ctx.setResult(bonusPoints[id]);
			}

		} else if (event.equals("addFame")) {
			int add = ctx.readInt();
			int id = ctx.readInt();
			bonusPoints[id] += add;
			// Fame is capped at 1500 before the level lookup. Exactly 0 gives level 1, up to 100
			// gives 2, up to 500 gives 3 and up to 1500 gives 4. For example, 120 gives 3, and a
			// negative total falls into level 2.
			if (bonusPoints[id] >= 1500) {
				bonusPoints[id] = 1500;
			}
			if (bonusPoints[id] == fameThresholds[0]) {
				actionTable[id] = 1;
			} else if (bonusPoints[id] <= fameThresholds[1]) {
				actionTable[id] = 2;
			} else if (bonusPoints[id] <= fameThresholds[2]) {
				actionTable[id] = 3;
			} else if (bonusPoints[id] <= fameThresholds[3]) {
				actionTable[id] = 4;
			}
		} else if (event.equals("addRouteFloor")) {
			int v1 = ctx.readInt();
			int id = ctx.readInt();
			String s1 = ctx.readString();
			String s2 = ctx.readString();
			int i = ctx.readInt();
			addNpc(i, id, v1, "", s2, s1, -1);
			this.lastNpc = null;
		} else if (event.equals("isOpenMenu")) {
			GameData.menuVisible = ctx.readFlag();
		} else if (event.equals("moveLunaTo")) {
			// The context is kept in activeScript only when the flag is false. The direction and
			// home position are set either way.
			if (!ctx.readFlag()) {
				activeScript = ctx;
				activeScript.setWaiting(false);
			}
			lunaDirection = (byte) ctx.readInt();
			player.homeY = (short) ((ctx.readInt() + 1) * 16);
			player.homeX = (short) (ctx.readInt() * 16 + 8);
			player.aiMode = 8;
		} else if (event.equals("setViewToLuna")) {
			flagX2 = ctx.readFlag();
		} else if (event.equals("setSmallMapInfo")) {
			GameData.mapInfo = ctx.readString();
		} else if (event.equals("setTaskMapSign")) {
			boolean b = ctx.readFlag();
			GameData.taskMapSign = ctx.readString();
			if (b) {
				GameCanvas.showNotes();
				GameCanvas.noteScene.setNoteText(defaultMapLabel, GameData.taskMapSign);
			}
		} else if (event.equals("setOneMapOpen")) {
			mapTitle = ctx.readString();
		} else if (event.equals("setShowNextMapRect")) {
			int v1 = ctx.readInt();
			int v2 = ctx.readInt();
			int v3 = ctx.readInt();
			int v4 = ctx.readInt();
			String s1 = ctx.readString();
			// The first loop marks the top row v3 and the bottom row v1 across columns v4..v2. The
			// second adds the side columns v4 and v2, starting one row below the top. Each
			// addPoint is preceded by addLabel with the same text.
			for (int i = 0; i < v2 - v4 + 1; i++) {
				addLabel(s1);
				this.addPoint(v4 + i, v3);
				addLabel(s1);
				this.addPoint(v4 + i, v1);
			}
			for (int i = 1; i < v1 - v3 + 1; i++) {
				addLabel(s1);
				this.addPoint(v4, v3 + i);
				addLabel(s1);
				this.addPoint(v2, v3 + i);
			}
		} else if (event.equals("isShortcutSkill")) {
			int index = ctx.readInt();
			int id = ctx.readInt();
			// An index of -1 searches every slot and returns true on the first match; the last
			// iteration sets false when none matched. Any other index checks only that slot.
			if (index == -1) {
				for (int i = 0; i < this.skillSlots.length; i++) {
					if (this.skillSlots[i] != null && this.skillSlots[i].skillId == id) {
						ctx.setReturn(true);
						return;
					}
					if (i == this.skillSlots.length - 1) {
						if (this.skillSlots[i] != null && this.skillSlots[i].skillId == id) {
							ctx.setReturn(true);
						} else {
							ctx.setReturn(false);
						}
					}
				}
			} else {
				if (this.skillSlots[index] != null && this.skillSlots[index].skillId == id) {
					ctx.setReturn(true);
				} else {
					ctx.setReturn(false);
				}
			}
		} else if (event.equals("putBall")) {
			short id = (short) ctx.readInt();
			short mx = (short) ctx.readInt();
			short my = (short) ctx.readInt();
			short movey = (short) ctx.readInt();
			short movex;
			short cxc;
			short cyc;
			// -1 selects a default 4x4 area starting two tiles before the ball
			if (movey == -1) {
				movey = 4;
				movex = 4;
				cxc = (short) (my - 2);
				cyc = (short) (mx - 2);
			} else {
				movex = (short) ctx.readInt();
				cyc = (short) ctx.readInt();
				cxc = (short) ctx.readInt();
			}
			addBox((short) (my * 16 + 8), (short) ((mx + 1) * 16), cxc, cyc, movex, movey, id);
		} else if (event.equals("moveBall")) {
			if (ctx.readFlag()) {
				brushJ = ctx;
				brushJ.setWaiting(false);
			}
			for (int i = 0; i < balls.size(); i++) {
				Actor a = (Actor) balls.elementAt(i);
				a.moving = true;
			}
		} else if (event.equals("getSrcNum")) {
			int num = ctx.readInt();
			int srcType = ctx.readInt();
			Item[] rels;
			if (srcType == 1) {
				rels = Item.sideSlots;
			} else {
				rels = Item.toolSlots;
			}
			for (int i = 0; i < rels.length; i++) {
				if (rels[i].slotId == num) {
					// Stored counts sit one above the amount reported to scripts, so a count of 3
					// returns 2. No result is set when no slot matches num.
					ctx.setResult(rels[i].count - 1);
					break;
				}
			}

		} else if (event.equals("addSrc")) {
			int mounth = ctx.readInt();
			int num = ctx.readInt();
			int srcType = ctx.readInt();
			Item[] rels;
			if (srcType == 1) {
				rels = Item.sideSlots;
			} else {
				rels = Item.toolSlots;
			}
			for (int i = 0; i < rels.length; i++) {
				if (rels[i].slotId == mounth) {
					rels[i].count = rels[i].count + num;
					// The floor of 1 keeps the reported amount at zero or more: a count of 3 plus
					// -5 gives -2, which is stored as 1 and reported as 0.
					if (rels[i].count < 1)
						rels[i].count = 1;
					break;
				}
			}

		} else if (event.equals("setDrawDialogueAlph")) {
			OptionPanel.useBackground = ctx.readFlag();
		} else if (event.equals("selectPanel")) {
			dialogText = ctx.readString();
			panelSubtitle = ctx.readString();
			dialogX = GameData.savedX;
			dialogY = GameData.savedY;
			dialogW = GameData.savedW;
			dialogMode = GameData.savedH;
			acceptText = "接受";
			cancelText = "取消";
			ctx.setWaiting(false);
			brushK = ctx;
			dialogOpen = true;
		} else if (event.equals("getPanelSelect")) {
			ctx.setReturn(dialogVisible);
		} else if (event.equals("setObjectLayout")) {
			int type = ctx.readInt();
			int layer = ctx.readInt();
			int id = ctx.readInt();
			if (type == 1) {
				Monster e = this.findQuestById(id);
				if (e != null) {
					e.placed = true;
					e.layer = layer;
				} else {
					System.out.println((new StringBuffer()).append(id).append("的ID敌人不存在").toString());
				}
			}
		} else if (event.equals("isMinus")) {
			DrawUtil.musicOn = ctx.readFlag();
		} else if (event.equals("showTip")) {
			if (ctx.readFlag()) {
				int v1 = ctx.readInt();
				activeDialog = SpriteLoader.loadSprite("ann", "ann");
				if (activeDialog != null) {
					activeDialog.setAction(v1);
				}
			} else {
				activeDialog = null;
			}
		} else if (event.equals("getFameLevel")) {
			ctx.setResult(actionTable[ctx.readInt()]);
		} else if (event.equals("getReward")) {
			int v1 = ctx.readInt();
			// Sums entry v1 of spawnOffset or valuePair over entries whose flag is still unset.
			// Type 3 means monsters, 1 means items and 2 means weapons; any other type returns 0.
			int tempNum = 0;
			int v2 = ctx.readInt();
			if (v2 == 3) {
				for (int i = 0; i < GameData.collectMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectMonsters.elementAt(i);
					if (!e.invulnerable) {
						tempNum += e.spawnOffset[v1];
					}
				}
			} else if (v2 == 1) {
				for (int i = 0; i < GameData.collectItems.size(); i++) {
					Item item = (Item) GameData.collectItems.elementAt(i);
					if (!item.active) {
						tempNum += item.valuePair[v1];
					}
				}
			} else if (v2 == 2) {
				for (int i = 0; i < GameData.collectWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectWeapons.elementAt(i);
					if (!weapon.active) {
						tempNum += weapon.valuePair[v1];
					}
				}
			}
			ctx.setResult(tempNum);
		} else if (event.equals("exchangeCollect")) {
			// Sets the flag that getReward and isHaveNewCollect test. Afterwards those entries add
			// nothing to getReward and no longer count as new.
			int v2 = ctx.readInt();
			if (v2 == 3) {
				for (int i = 0; i < GameData.collectMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectMonsters.elementAt(i);
					if (!e.invulnerable) {
						e.invulnerable = true;
					}
				}
			} else if (v2 == 1) {
				for (int i = 0; i < GameData.collectItems.size(); i++) {
					Item item = (Item) GameData.collectItems.elementAt(i);
					if (!item.active) {
						item.active = true;
					}
				}
			} else if (v2 == 2) {
				for (int i = 0; i < GameData.collectWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectWeapons.elementAt(i);
					if (!weapon.active) {
						weapon.active = true;
					}
				}
			}
		} else if (event.equals("isHaveNewCollect")) {
			int type = ctx.readInt();
			if (type == 3) {
				for (int i = 0; i < GameData.collectMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectMonsters.elementAt(i);
					if (!e.invulnerable) {
						ctx.setReturn(true);
						return;
					}
				}
			} else if (type == 1) {
				for (int i = 0; i < GameData.collectItems.size(); i++) {
					Item item = (Item) GameData.collectItems.elementAt(i);
					if (!item.active) {
						ctx.setReturn(true);
						return;
					}
				}
			} else if (type == 2) {
				for (int i = 0; i < GameData.collectWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectWeapons.elementAt(i);
					if (!weapon.active) {
						ctx.setReturn(true);
						return;
					}
				}
			}
			ctx.setReturn(false);
		} else if (event.equals("clearSpriteOnMap")) {
			clearSpriteLists();
		} else if (event.equals("getPlayerControl")) {
			ctx.setReturn(enemiesActive);
		} else if (event.equals("showAnimaPanel")) {
			actionFlagB = ctx.readFlag();
		} else if (event.equals("addAnimaValue")) {
			player.dropGold += ctx.readInt();
		} else if (event.equals("clearPlayingSkill")) {
			if (skillPlayer != null)
				skillPlayer.running = false;
		} else {
			System.out.println((new StringBuffer()).append("CALLAPI没有这个方法:").append(event).append("  脚本").append(ctx.scriptName).toString());
		}
	}

}
