/*
 * Plays the on-screen animation for one skill cast. applySkill reads the skill's row from
 * skill.db, builds the action sequence, then calls buildEffects, which parses key=value parameters
 * and creates one Actor per slot, placed according to the effect type. A caller then calls update
 * once per tick: a per-type step runs first, then types 43 and 44 use their own lifecycles and
 * every other type uses a shared countdown and action-stepping path. running clears once every
 * slot is empty. render draws the optional trailing effect sprite and the remaining slots offset
 * by the camera. The class also holds shared sprites and static table loaders.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillEffect {
	/**
	 * Indexed by the "spx" and "effspx" parameters. Each entry serves both as the sprite data base
	 * name, with ".sprite" appended, and as the image path.
	 */
	public static String skillPaths[];

	static {
		skillPaths = new String[] { "/skill_01",
				"/skill_02",
				"/skill_03",
				"/skill_04",
				"/skill_05",
				"/skill_06",
				"/skill_07",
				"/skill_08",
				"/skill_09",
				"/skill_10",
				"/skill_11",
				"/skill_12",
				"/skill_13",
				"/boss_niu_skill",
				"/fireBossSk",
				"/seaBoss",
				"/skill_16",
		};
	}

	/**
	 * The shared sprites are loaded once, when the class is first initialized, before any instance
	 * exists.
	 */
	public static Sprite2 xggSprite;

	static {
		xggSprite = SpriteLoader.loadSprite("/xgg.sprite", "/xgg.png");
	}

	public static Sprite2 effectAttackedSprite;
	static {
		effectAttackedSprite = SpriteLoader.loadSprite("/effectattacked.sprite", "/effectattacked.png");
	}

	public static Sprite2 skillIconSprite;
	static {
		skillIconSprite = SpriteLoader.loadSprite("/skill_icon.sprite", "/skill_icon.png");
	}
	public static Sprite2 skillIcon1Sprite;
	static {
		skillIcon1Sprite = SpriteLoader.loadSprite("/skill_icon1.sprite", "/skill_icon1.png");
	}

	public static Sprite2 skillUpEffectSprite;
	static {
		skillUpEffectSprite = SpriteLoader.loadSprite("/skill_up_effect.sprite", "/skill_up_effect.png");
	}

	/**
	 * skillDb is loaded on demand and dropped after each lookup in loadSkill. pskillDb stays
	 * loaded once it has been read.
	 */
	public static ResourceTable skillDb, pskillDb;
	/**
	 * Maps the decimal string of a skill id to its row, so repeat casts of a skill skip the table
	 * read.
	 */
	public static Hashtable skillCache = new Hashtable();

	public static byte kindSingle = 1;
	public static byte kindDouble = 2;
	public static byte kindTriple = 3;
	/**
	 * kindPair has the same value as kindDouble, so the two can't be told apart by value.
	 */
	public static byte kindPair = 2;

	public boolean done = false;

	public GameWorld world;

	public byte skillId;

	public String skillName;
	public byte maxCount;
	public byte castTime;
	public byte offsetX;
	public byte offsetY;
	public byte kind;
	public short range;
	public short speed;

	public String effectName;
	public byte effectType;
	public boolean running, looping;
	/**
	 * One slot per spawned effect. Slots are set to null as they finish, and the cast ends when
	 * all of them are null.
	 */
	public Actor[] effects;
	public byte actionList[];
	/**
	 * actionStep holds each slot's index into the shared actionList.
	 */
	public byte actionStep[];
	public byte loopCounts[];

	/**
	 * The number of ticks before each slot starts. The generic update path counts it down to zero
	 * and keeps the slot hidden until then.
	 */
	public byte delays[];

	public byte category;
	/**
	 * Taken from "num" and multiplied by 7 for types 39 and 44.
	 */
	public byte count = 1;
	public byte strength;
	public byte distance;
	public short duration;
	public int originX, originY;
	public int width, height;
	/**
	 * Ticks since the cast started. It is incremented at the top of each running update and
	 * compared against delays and duration.
	 */
	public short elapsed;
	/**
	 * A "t" value of 1, which is also the default, makes render skip drawing the slots.
	 */
	public boolean instant = true;
	public ScriptedActor owner;
	/**
	 * Degrees for each slot in the ring-shaped types.
	 */
	private short angles[];
	private short radius;
	public Sprite2 effectSprite;
	public byte effectParams[];
	
	private byte tremble=0;
	public byte iconAction;
	public short delay;
	public byte alpha = 100;

	public SkillEffect(GameWorld world, ScriptedActor owner) {
		this.world = world;
		this.owner = owner;
	}

	/**
	 * On a cache miss, loads the table, looks up the row by the id's decimal string, releases the
	 * table and caches the row. The next miss therefore reloads the table.
	 */
	public static String[] loadSkill(int skillId) {
		String data[] = null;
		if (skillCache.containsKey("" + skillId)) {
			data = (String[]) skillCache.get("" + skillId);
		} else {
			if (skillDb == null) {
				skillDb = DrawUtil.loadTable("/gamedb/skill.db");
			}
			data = DrawUtil.lookupRow(skillDb, "" + skillId);
			skillDb = null;
			skillCache.put("" + skillId, data);
		}
		return data;
	}

	/**
	 * Unlike loadSkill, there is no cache here. The table stays referenced, so each call is just a
	 * row lookup.
	 */
	public static String[] loadPSkill(int skillId) {
		String data[] = null;

		if (pskillDb == null) {
			pskillDb = DrawUtil.loadTable("/gamedb/pskill.db");
		}
		data = DrawUtil.lookupRow(pskillDb, "" + skillId);
		return data;
	}

	/**
	 * owner must be set before this runs, because choosing the variant reads owner.dirX. Reading
	 * starts at column 1, and column 0 is never read here.
	 */
	public void applySkill(int skillId) {
		this.running = true;
		this.skillId = (byte) skillId;
		String data[] = loadSkill(skillId);
		System.out.println(data)
;		int ptr = 1;

		this.skillName = data[ptr++];
		this.category = (byte) Integer.parseInt(data[ptr++]);
		this.castTime = (byte) Integer.parseInt(data[ptr++]);
		String points[] = DrawUtil.splitString(data[ptr++], ',');
		// A single token leaves both offsets at 0. Otherwise the column is read as "x,y".
		if (points.length == 1) {
			this.offsetX = this.offsetY = 0;
		} else {
			this.offsetX = (byte) Integer.parseInt(points[0]);
			this.offsetY = (byte) Integer.parseInt(points[1]);
		}

		this.range = (short) Integer.parseInt(data[ptr++]);
		this.speed = (short) Integer.parseInt(data[ptr++]);
		this.effectName = data[ptr++];
		this.effectType = (byte) Integer.parseInt(data[ptr++]);
		// Skips columns 9 to 12, which are read by index below. The layout is 1 name, 2 category,
		// 3 cast time, 4 offset, 5 range, 6 speed, 7 effect name, 8 effect type, 9 action list, 10
		// params, 11 delay, 12 icon action, and 13 kind.
		ptr += 4;
		this.kind = (byte) Integer.parseInt(data[ptr++]);

		String strings[] = DrawUtil.splitString(data[9], '|');
		// Column 9 may hold several '|'-separated sequences, and the owner's dirX picks one of
		// them. For example, "1,2|3,4" with dirX 3 gives 3 % 2 = 1, which selects "3,4".
		int variant = (strings.length == 1) ? 0 : owner.dirX % strings.length;
		strings = DrawUtil.splitString(strings[variant], ',');

		this.actionList = new byte[0];

		// Builds the action sequence. "n*k" appends action n k times and a plain "n" appends it
		// once, so "2*3,5" gives {2,2,2,5}. The result needs at least one entry, because
		// buildEffects reads actionList[0].
		for (int i = 0; i < strings.length; i++) {
			int star = strings[i].indexOf("*");
			if (star != -1) {
				int action = Integer.parseInt(strings[i].substring(0, star));
				int repeat = Integer.parseInt(strings[i].substring(star + 1, strings[i].length()));
				for (int e = 0; e < repeat; e++) {
					byte grown[] = new byte[this.actionList.length + 1];
					System.arraycopy(this.actionList, 0, grown, 0, this.actionList.length);
					grown[grown.length - 1] = (byte) action;
					this.actionList = grown;
				}
			} else {
				byte grown[] = new byte[this.actionList.length + 1];
				System.arraycopy(this.actionList, 0, grown, 0, this.actionList.length);
				grown[grown.length - 1] = (byte) Integer.parseInt(strings[i]);
				this.actionList = grown;
			}
		}
		
		
		this.iconAction = (byte) Integer.parseInt(data[12]);
		// Column 11 is doubled, so 15 becomes 30.
		this.delay = (short) (Integer.parseInt(data[11])*2);		

		// This must run after actionList is built, because buildEffects reads actionList[0].
		this.buildEffects(this.effectType, data[10]);

	}

	// init effects
	public void buildEffects(int type, String paramsString) {
		String paramsToken = "";
		if (this.params == null) {
			this.params = new Hashtable();
			String pairs[] = DrawUtil.splitString(paramsString, ',');
			for (int i = 0; i < pairs.length; i++) {
				int ptr = pairs[i].indexOf("=");
				if (ptr != -1) {
					paramsToken = pairs[i].substring(0, ptr);
					Integer paramsValue = Integer.valueOf(pairs[i].substring(ptr + 1, pairs[i].length()));
					this.params.put(paramsToken.trim(), paramsValue);
				}
			}
		}

		// With no "spx", index 0 selects the first entry of skillPaths.
		int spriteId = this.getParam("spx", 0);
		this.count = (byte) this.getParam("num", 1);
		// These two types handle slots in groups of seven. num=2 gives 14 slots, and since count
		// is a byte, a num above 18 wraps.
		if(type==39 || type==44){
			this.count *=7;
		}
		this.instant = (this.getParam("t", 1) == 1);
		this.strength = (byte) this.getParam("s", 0);
		this.tremble = (byte) this.getParam("tre", 0);//震动
		this.distance = (byte) this.getParam("d", 0);
		this.duration = (short) this.getParam("time", 0);
		this.radius = (short) this.getParam("r", 0);
		this.originX = this.getParam("x", 0);
		this.originY = this.getParam("y", 0);
		this.width = this.getParam("w", GameCanvas.screenWidth);
		this.height = this.getParam("h", GameCanvas.screenHeight);

		// Each slot gets its own Actor and its own sprite load. loaded is cleared here, and update
		// sets it once the slot's delay reaches zero.
		this.effects = new Actor[this.count];
		for (int i = 0; i < count; i++) {
			this.effects[i] = new Actor(this.world);
			this.effects[i].actorKind = 7;
			this.effects[i].sprite = SpriteLoader.loadSprite(skillPaths[spriteId] + ".sprite", skillPaths[spriteId], DrawUtil.debugMode);
			this.effects[i].setAction(this.actionList[0]);
			this.effects[i].sprite.loaded = false;

			this.effects[i].velocityX = 0;
			this.effects[i].velocityY = 0;
		}

		// These per-slot arrays are sized to count. Several of the cases below replace delays.
		this.actionStep = new byte[this.count];
		this.loopCounts = new byte[this.count];
		this.delays = new byte[this.count];

		// The default of -1 means no trailing effect sprite is loaded.
		byte effSpx = (byte) this.getParam("effspx", -1);
		this.effectParams = new byte[2];
		this.effectParams[0] = (byte) this.getParam("ea1", -1);
		this.effectParams[1] = (byte) this.getParam("ea2", -1);

		this.effectParams[0] = 5;
		this.effectParams[1] = -1;

		// When present, effectSprite plays after all slots are empty and ends the cast.
		if (effSpx != -1) {
			this.effectSprite = SpriteLoader.loadSprite(skillPaths[effSpx] + ".sprite", skillPaths[effSpx]);
			int effAct = this.getParam("effact", 5);
			this.effectSprite.setAction(effAct);
			this.effectSprite.loaded = false;
		}

		switch (type) {
		// 圆圈技能
		// ｐａｒａｍｓ{１Ｃ：在原点周围的个数}
		case 21:
			// Two rings. The first "1c" slots are spread evenly at radius. The rest sit 12 further
			// out with delay 5. For count 10 and 1c 6, the inner ring is at 0, 60 … 300 degrees
			// and the outer ring at 0, 90, 180, 270. count must be at least 1c.
			int firstCount = this.getParam("1c", 6);

			this.angles = new short[firstCount];
			for (int i = 0; i < firstCount; i++) {
				this.angles[i] = (short) (i * (360 / firstCount));
			}

			// 最初的特效都放在玩家周围
			for (int i = 0; i < firstCount; i++) {
				// The angle is converted to thousandths of a turn for fastSin and fastCos, and the
				// product is divided by 1000.
				int x = DrawUtil.fastSin(1000 * this.angles[i] / 360) * this.radius / 1000;
				int y = DrawUtil.fastCos(1000 * this.angles[i] / 360) * this.radius / 1000;
				this.effects[i].setPos(this.owner.posX + x, this.owner.posY + y);
			}
			this.radius += 12;
			this.angles = new short[this.count - firstCount];
			for (int i = firstCount; i < this.count; i++) {
				this.angles[i - firstCount] = (short) ((i - firstCount) * (360 / (this.count - firstCount)));
			}

			// 最初的特效都放在玩家周围
			for (int i = firstCount; i < this.count; i++) {
				int x = DrawUtil.fastSin(1000 * this.angles[i - firstCount] / 360) * this.radius / 1000;
				int y = DrawUtil.fastCos(1000 * this.angles[i - firstCount] / 360) * this.radius / 1000;
				this.effects[i].setPos(this.owner.posX + x, this.owner.posY + y);
				this.delays[i] = 5;
			}
			break;
		
		// 玩家周围特效
		case 32:
			// The angles are spaced 360/count apart. The delays run 0, 10, then i+10, so slot 3
			// waits 13 ticks.
			this.angles = new short[this.count];
			int size = 360 / this.count;
			this.distance = GameWorld.player.dirX;
			for (int i = 0; i < this.count; i++) {
				if (i == 0) {
					this.delays[i] = 0;
				} else if (i == 1) {
					this.delays[i] = 10;
				} else {
					this.delays[i] = (byte) (i + 10);
				}
				this.angles[i] = (short) (i * size);
				this.effects[i].velocityX = 0;
				this.effects[i].velocityY = 0;
			}
			break;
		
		// 喷气
		case 33:
			//先判断方向
			//再根据方向推力
			if(owner.dirX == 1){
				this.effects[0].velocityY = this.strength;
			}else if(owner.dirX == 0){
				this.effects[0].velocityY = (byte)-this.strength;
			}else if(owner.dirX == 2){
				this.effects[0].velocityX = (byte)-this.strength;
			}else if(owner.dirX == 3){
				this.effects[0].velocityX = this.strength;
			}
			this.effects[0].setAction(this.actionList[0]);
			if(this.owner.dirX < 2){
				this.effects[0].setPos(this.owner.posX, this.owner.posY + (this.owner.dirX == 0 ? -20 : -4));
			}else{
				this.effects[0].setPos(this.owner.posX + (this.owner.dirX == 2 ? -10 : 10), this.owner.posY - 5);
			}
			break;
			
		//正方向的三个喷气技能
		case 34:
			// A fan of three jets. Slot 1 goes straight along the facing, and slots 0 and 2 go
			// diagonally to either side. This case needs count of at least 3.
			if(owner.dirX == 1){
				this.effects[0].velocityX = this.strength;
				this.effects[0].velocityY = this.strength;
				this.effects[1].velocityY = this.strength;
				this.effects[2].velocityX = (byte)-this.strength;
				this.effects[2].velocityY = this.strength;
			}else if(owner.dirX == 0){
				this.effects[0].velocityX = (byte)-this.strength;
				this.effects[0].velocityY = (byte)-this.strength;
				this.effects[1].velocityY = (byte)-this.strength;
				this.effects[2].velocityX = this.strength;
				this.effects[2].velocityY = (byte)-this.strength;
			}else if(owner.dirX == 2){
				this.effects[0].velocityX = (byte)-this.strength;
				this.effects[0].velocityY = this.strength;
				this.effects[1].velocityX = (byte)-this.strength;
				this.effects[2].velocityX = (byte)-this.strength;
				this.effects[2].velocityY = (byte)-this.strength;
			}else if(owner.dirX == 3){
				this.effects[0].velocityX = this.strength;
				this.effects[0].velocityY = (byte)-this.strength;
				this.effects[1].velocityX = this.strength;
				this.effects[2].velocityX = this.strength;
				this.effects[2].velocityY = this.strength;
			}
			// The side jets use the actions two below and two above the base action. The generic
			// update path keeps this offset on each step.
			this.effects[0].setAction(this.actionList[0]-2);
			this.effects[1].setAction(this.actionList[0]);
			this.effects[2].setAction(this.actionList[0]+2);
			for(int i=0;i<this.count;i++){
				if(this.owner.dirX < 2){
					this.effects[i].setPos(this.owner.posX, this.owner.posY + (this.owner.dirX == 0 ? -20 : 5));
				}else{
					this.effects[i].setPos(this.owner.posX + (this.owner.dirX == 2 ? -20 : 20), this.owner.posY - 5);
				}
			}
			
			break;
			
		// 在屏幕上固定的六个位置
		case 35:
			short screenWidth = GameCanvas.screenWidth;
			short screenHeight = GameCanvas.screenHeight;
			// Six x,y pairs relative to the camera. count must not exceed 6, or points and delays
			// run out.
			int points[] = new int[] { screenWidth / 4, screenHeight / 4, screenWidth * 3 / 4, screenHeight / 4, screenWidth / 4, screenHeight * 2 / 4 + 10, screenWidth * 3 / 4,
					screenHeight * 2 / 4 + 10, screenWidth / 4, screenHeight * 3 / 4 + 30, screenWidth * 3 / 4, screenHeight * 3 / 4 + 30, };

			this.delays = new byte[] { 0, 20, 16, 4, 8, 12 };
			for (int i = 0; i < this.count; i++) {
				this.effects[i].setPos(GameWorld.camera.getX() + points[i * 2], GameWorld.camera.getY() + points[i * 2 + 1]);
			}
			break;

		// 在玩家四角
		case 36:
			this.delays = new byte[this.count];
			// Four corners, 20 px out from the owner on each axis. count must not exceed 4.
			int dx[] = new int[] { this.owner.posX - 20, this.owner.posX + 20, this.owner.posX - 20, this.owner.posX + 20, };
			int dy[] = new int[] { this.owner.posY - 20, this.owner.posY - 20, this.owner.posY + 20, this.owner.posY + 20, };

			for (int i = 0; i < this.delays.length; i++) {
				this.delays[i] = 0;
				this.effects[i].setPos(dx[i], dy[i]);
			}
			break;

		case 37:
			// Each slot starts 4 ticks after the previous one. update then rotates the ring.
			int angleStep = 360 / this.count;
			this.angles = new short[this.count];
			this.delays = new byte[this.count];
			for (int i = 0; i < this.count; i++) {
				angles[i] = (short) (angleStep * i);
				delays[i] = (byte) (i * 4);
			}
			break;

		case 38:
			this.delays = new byte[this.count];
			Sprite2 rsprite = SpriteLoader.loadSprite("skill_101.sprite", "skill_101", DrawUtil.debugMode);
			// Slots come in pairs. The even slot goes to a random spot on screen, and the odd slot
			// gets a copy of the skill_101 sprite 20 px above it. With an odd count, the last slot
			// isn't positioned.
			for (int i = 0; i < this.count - 1; i += 2) {
				this.effects[i + 1].sprite = new Sprite2(rsprite);
				this.effects[i + 1].sprite.loaded = false;
				int rx = GameWorld.camera.getX() + DrawUtil.randomBetween(20, GameCanvas.screenWidth - 20);
				int ry = GameWorld.camera.getY() + DrawUtil.randomBetween(80, GameCanvas.screenHeight);
				this.effects[i].setPos(rx, ry);
				this.delays[i] = (byte) (i * 2);

				this.effects[i + 1].setPos(rx, ry - 20);
				this.delays[i + 1] = (byte) (i * 2 + 1);
			}
			break;

		case 39:
			this.delays = new byte[this.count];
			int xs, ys;
			int replace = 0;
			int offset = 0;
			// Groups of seven start one to one-and-a-half screens right of the camera at random
			// heights. Each member p shows action p. The second group, slots 7 to 13, falls with
			// vertical speed strength-4.
			for (int i = replace; i < this.count; i += 7) {
				for (int p = 0; p < 7; p++) {
					xs = GameWorld.camera.getX() + DrawUtil.randomBetween(GameCanvas.screenWidth, GameCanvas.screenWidth + 3 * GameCanvas.screenWidth / 2);
					ys = GameWorld.camera.getY() + DrawUtil.randomBetween(-GameCanvas.screenHeight / 2, GameCanvas.screenHeight / 2);
					this.effects[i + p].setPos(xs, ys);
					if (i != 7) {
						this.effects[i + p].velocityX = (byte)-this.strength;
						this.effects[i + p].velocityY = this.strength;
					} else {
						this.effects[i + p].velocityX = (byte)-this.strength;
						this.effects[i + p].velocityY = (byte)(this.strength-4);
					}
					this.effects[i + p].setAction(p);
					this.delays[i] = (byte) (offset * i + 2);
				}
			}
			break;

		case 40:
			this.delays = new byte[this.count];
			Sprite2 sprite1 = SpriteLoader.loadSprite("skill_131.sprite", "/map/yj", DrawUtil.debugMode);
			// Pairs are scattered up to 70 px sideways and 16 px vertically around the owner. The
			// odd slot holds a copy of the yj sprite, and the even slot sits one pixel lower. Both
			// wait i*2+20 ticks.
			for (int i = 0; i < this.count - 1; i += 2) {
				this.effects[i + 1].sprite = new Sprite2(sprite1);
				this.effects[i + 1].sprite.loaded = false;
				int rx = this.owner.posX + DrawUtil.randomBetween(-70, 70);
				int ry = this.owner.posY + DrawUtil.randomBetween(-16, 16);
				this.effects[i].setPos(rx, ry + 1);
				this.delays[i] = (byte) (i * 2 + 20);

				this.effects[i + 1].setPos(rx, ry);
				this.delays[i + 1] = (byte) (i * 2 + 20);
			}
			break;
		case 41:
			this.effects[0].setPos(this.owner.posX, this.owner.posY);
			// The fixed depth of 5000 keeps this slot from being sorted by its y position.
			this.effects[0].hasFixedDepth = true;
			this.effects[0].fixedDepth = 5000;
			break;
		case 42:
			this.delays = new byte[this.count];
			// Slots are spread across the screen width minus 20, starting 33 px from the camera's
			// left edge. For a width of 240 and count 5, div is 44. off picks left-to-right or
			// reversed order at random.
			int div = (GameCanvas.screenWidth-20) / this.count;
			int off = DrawUtil.randomBetween(0, 1);
			for (int i = 0; i < this.count; i++) {
				if(this.effects[i] == null)continue;
				this.delays[i] = (byte)(i*5);
				this.effects[i].hasFixedDepth = true;
				this.effects[i].fixedDepth = 5000;
				if(off == 0){
					this.effects[i].setPos(GameWorld.camera.getX() + 33 + ((this.count - 1) - i) * div, GameWorld.camera.getY() - 2);
				}else{
					this.effects[i].setPos(GameWorld.camera.getX() + 33 + i * div, GameWorld.camera.getY() - 2);
				}
			}
						
			break;
		case 43:
			this.delays = new byte[this.count];
			Sprite2 markerSprite = SpriteLoader.loadSprite("seaBossSkill0.sprite", "seaBossSkill0", DrawUtil.debugMode);
			Sprite2 impactSprite = SpriteLoader.loadSprite("seaBossSkill1.sprite", "seaBossSkill1", DrawUtil.debugMode);
			// Slots come in triples: slot i falls, i+1 marks the target and i+2 plays the impact.
			// The loop covers triples that start below count-3, so count 9 gives i = 0 and 3.
			for (int i = 0; i < this.count - 3; i += 3) {
				this.effects[i + 1].sprite = new Sprite2(markerSprite);
				this.effects[i + 1].sprite.loaded = false;
				this.effects[i + 2].sprite = new Sprite2(impactSprite);
				this.effects[i + 2].sprite.loaded = false;
				int rx = DrawUtil.randomBetween(this.originX, this.originX + this.width);
				int ry = DrawUtil.randomBetween(this.originY, this.originY + this.height);

				// The falling slot starts one screen height above its target.
				this.effects[i].setPos(rx, ry - GameCanvas.screenHeight);
				this.delays[i] = (byte) (i / 3 * 2 + 1);

				this.effects[i + 1].setPos(rx, ry);
				this.delays[i + 1] = (byte) (i / 3 * 2 + 3);

				this.effects[i + 2].setPos(rx, ry);
				this.delays[i + 2] = (byte) (i / 3 * 2 + 2);
			}
			break;
		case 44:
			// Groups of seven are shown immediately at depth 1800. They are placed one to three
			// screens right of the camera, from one screen above it to half a screen below.
			for(int i=0;i<this.effects.length;i+=7){
				for(int k=0;k<7;k++){
					this.effects[i+k].hasFixedDepth = true;
					this.effects[i+k].fixedDepth = 1800;
					this.effects[i+k].setAction(k);
					this.effects[i+k].sprite.loaded = true;
					int x = DrawUtil.randomBetween(GameWorld.camera.getX() + GameCanvas.screenWidth, GameWorld.camera.getX() + GameCanvas.screenWidth*3);
					int y = DrawUtil.randomBetween(GameWorld.camera.getY() -1*GameCanvas.screenHeight, GameWorld.camera.getY() + GameCanvas.screenHeight/2);
					this.effects[i+k].setPos(x, y);
				}
			}
			break;
			
		}
	}

	/**
	 * Each tick runs the per-type step, then returns early for type 44, runs the triple lifecycle
	 * for type 43, or otherwise takes the generic path.
	 */
	public void update() {
		if (!this.running)
			return;
		this.elapsed++;

		// 各个特效需要做的预处理（动画未修改之前）
		switch (this.effectType) {
		// 玩家周围转动的特效
		case 32:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] != null) {
					// The slot is re-placed on the ring around the owner's current position each
					// tick while advanceRepeat returns false. The angles don't change here.
					if (this.elapsed > this.delays[i] && !this.effects[i].sprite.advanceRepeat()) {
						int x = DrawUtil.fastSin(1000 * this.angles[i] / 360) * this.radius / 1000;
						int y = DrawUtil.fastCos(1000 * this.angles[i] / 360) * this.radius / 1000;
						this.effects[i].setPos(this.owner.posX + x, this.owner.posY + y);
					}
				}
			}
			break;

		case 33:
			if (this.effects[0] != null)
				if (this.effects[0].sprite.advanceRepeat()) {
					this.effects[0] = null;
				}
			break;

		case 35:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] != null) {
					if (this.elapsed > this.delays[i])
						if (!this.effects[i].sprite.advanceRepeat()) {
						}
				}
			}
			break;

		case 36:
			// For action 2, these arrays push each corner outward. Slot 0 moves by (-s,-s), slot 1
			// by (s,-s), slot 2 by (-s,s) and slot 3 by (s,s), matching the placement in
			// buildEffects.
			byte idle[] = new byte[]{(byte)-this.strength,this.strength,(byte)-this.strength,this.strength};
			byte walk[] = new byte[]{(byte)-this.strength,(byte)-this.strength,this.strength,this.strength};
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] != null) {
					if (this.effects[i].getAction() == 2) {
						this.effects[i].velocityX = idle[i];
						this.effects[i].velocityY = walk[i];
					}
				}
			}
			break;

		case 37://圆形
			// Each tick turns every slot by -20 degrees while the ring follows the owner.
			int turn = -20;
			short ringRadius = this.radius;
			for (int i = 0; i < this.count; i++) {
				if (this.effects == null)
					continue;

				if (this.effects[i] != null) {
					this.angles[i] += turn;
					int x = DrawUtil.fastSin(1000 * this.angles[i] / 360) * ringRadius / 1000;
					int y = DrawUtil.fastCos(1000 * this.angles[i] / 360) * ringRadius / 1000;
					this.effects[i].setPos(this.owner.posX + x, this.owner.posY + y);
				}
			}
			break;

		case 40:
			for (int i = 1; i < this.count - 2 + 1; i += 2) {
				if (this.effects[i] != null) {
					// Icon 142 is drawn under each odd slot once elapsed reaches that slot's delay
					// minus 20.
					if (this.elapsed >= this.delays[i] - 20) {
						SpriteLoader.drawIcon(142, this.effects[i].posX - GameWorld.camera.getX(), this.effects[i].posY - GameWorld.camera.getY() + 6, 6, 0, -1);
					}
				}
			}
			// 继续执行 case 38
		case 38:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] != null) {
					// When getAction() returns 1, the effect drifts upward by strength per
					// tick.
					if (this.effects[i].getAction() == 1) {
						this.effects[i].velocityY = (byte)-this.strength;
					}
				}
			}
			break;

		case 39:// 离开可视范围的特效被移除
			for (int i = 0; i < this.count; i += 7) {
				for (int p = 0; p < 7; p++) {
					if (this.effects[i + p] != null) {
						// A slot is kept while posX+30 is at or past the camera's left edge and
						// posY+30 is at or above the camera's bottom. Otherwise it is removed.
						if (this.effects[i + p].posX + 30 >= GameWorld.camera.getX()
								&& this.effects[i + p].posY + 30 <= GameWorld.camera.getY() + GameWorld.camera.getHeight()) {
							this.effects[i + p].setAction(p);
						} else {
							this.effects[i + p] = null;
						}
					}
				}
			}

			break;

		case 42:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] == null)
					continue;
				// Each slot is pinned just above the camera top so the row scrolls with the view.
				this.effects[i].posY = (short) (GameWorld.camera.getY() - 2);
			}
			break;
		case 43:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] == null)
					continue;
				this.effects[i].sprite.tick();
			}
			break;
		case 44:
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] == null)
					continue;
				// The first three sevenths of the slots move at strength, and the rest move 3 px
				// faster to the left. With count 14, slots 0 to 5 are the slower ones.
				if (i < this.count / 7 * 3) {
					this.effects[i].setPos(this.effects[i].posX - this.strength, this.effects[i].posY + this.strength);
				} else {
					this.effects[i].setPos(this.effects[i].posX - this.strength - 3, this.effects[i].posY + this.strength);
				}
				this.effects[i].sprite.tick();
				// A slot is removed once it is past the camera's left edge or more than 5 px below
				// viewBottom.
				if (this.effects[i].posX < GameWorld.camera.getX() || this.effects[i].posY - GameWorld.camera.getY() > GameWorld.viewBottom + 5) {
					this.effects[i] = null;
				}
			}

			int cleared = 0;
			for (int i = 0; i < this.count; i++) {
				if (this.effects[i] == null) {
					cleared++;
				}
			}
			if (cleared == this.count) {
				this.running = false;
			}
			break;
		}

		// Type 44 finishes inside its own case, so the generic path must not run for it.
		if (this.effectType == 44)
			return;
		if (this.effectType == 43) {
			// The falling slot waits out its delay, then both it and the marker are shown and it
			// drops 30 px per tick. When it reaches the marker's y, both are removed. The impact
			// slot is then shown, shakes the world, and is removed after one pass.
			for (int i = 0; i < this.count - 3; i += 3) {
				if (this.effects[i + 1] != null && this.effects[i] != null) {
					if (this.delays[i] != 0) {
						this.delays[i]--;
					} else {
						this.effects[i + 1].sprite.loaded = true;
						this.effects[i].sprite.loaded = true;
						this.effects[i].posY += 30;
					}
					if (this.effects[i].posY >= this.effects[i + 1].posY) {
						this.effects[i + 1].sprite.loaded = false;
						this.effects[i].sprite.loaded = false;
						this.effects[i + 1] = null;
						this.effects[i] = null;
					}
				}
				if (this.effects[i + 1] == null && this.effects[i + 2] != null) {
					this.effects[i + 2].sprite.loaded = true;
					this.world.setShake(1, 2, 0);
					if (this.effects[i + 2].sprite.advanceRepeat()) {
						this.effects[i + 2].sprite.loaded = false;
						this.effects[i + 2] = null;
					}
				}
			}
			if (this.effects[this.count - 3] == null) {
				this.world.setShake(0, 2, 0);
				this.running = false;
			}
			return;
		}

		// Generic path: while delays[i] is above zero it counts down and the sprite stays hidden.
		// After that, each completed animation pass moves to the next action in actionList. After
		// the last action it restarts while elapsed is within duration; a duration of 0 means no
		// restart. Otherwise the slot is removed.
		int emptycnt = 0;
		for (int i = 0; i < this.count; i++) {
			if (this.effects[i] == null) {
				emptycnt++;
			} else {
				// A slot whose delay has run out is updated, shown and moved by its velocity.
				if (this.delays[i] == 0) {
					this.effects[i].update();
					this.effects[i].sprite.loaded = true;
					// velocityX and velocityY move the effect every tick once the start delay
					// has run out. The build cases set them from strength and the owner's
					// direction.
					this.effects[i].posX += this.effects[i].velocityX;
					this.effects[i].posY += this.effects[i].velocityY;
					// For type 21, the world shakes while the last slot is in its first three
					// frames.
					if (this.effectType == 21) {
						if (i == this.count - 1) {
							if (this.effects[i].sprite.getFrame() < 3) {
								this.world.setShake(1, 2, 0);
							}
						}
					}
					if (this.effects[i].sprite.advanceRepeat()) {
						this.actionStep[i]++;
						if (this.actionStep[i] < this.actionList.length) {
							if(this.effectType == 34){
								if(i == 0){
									this.effects[i].setAction(this.actionList[actionStep[i]]-2);
								}else if(i == 1){
									this.effects[i].setAction(this.actionList[actionStep[i]]);
								}else{
									this.effects[i].setAction(this.actionList[actionStep[i]]+2);
								}
								
							}else{
								this.effects[i].setAction(this.actionList[actionStep[i]]);
							}
						} else if (this.duration != 0 && this.elapsed <= this.duration) {
							this.actionStep[i] = 0;
							this.effects[i].setAction(this.actionList[0]);
						} else {
							this.removeEffect(i);
						}
					}
				} else {
					this.delays[i]--;
					this.effects[i].sprite.loaded = false;
				}
			}
		}

		// Once every slot is empty, the trailing effectSprite plays one pass before running is
		// cleared. Without it, running is cleared at once.
		if (emptycnt == this.count) {
			if (this.effectSprite != null) {
				this.effectSprite.tick();
				if (this.effectSprite.advanceRepeat()) {
					this.world.setShake(0, 2, 0);
					this.running = false;
				}
			} else {
				this.world.setShake(0, 2, 0);
				this.running = false;
			}
		}
	}

	/**
	 * effectSprite is drawn before the running check, so it still draws after the cast ends.
	 */
	public void render(Graphics g) {
		if (this.effectSprite != null) {
			this.effectSprite.drawAtPosition();
		}
		if (!this.running)
			return;
		if (this.instant)
			return;

		if (this.effectType == 41) {
			if (this.effects[0] != null) {
				// Frames 30 to 35 of type 41 also draw a white rectangle at depth 1499, just below
				// the 1500 used for the slots.
				if (this.effects[0].sprite.getFrame() >= 30 && this.effects[0].sprite.getFrame() <= 35) {
					SpriteLoader.drawRect((byte)1, this.effects[0].sprite.getPosX(), this.effects[0].sprite.getPosY() - 45, this.effects[0].sprite.getWidth() -14, this.effects[0].sprite.getHeight()-22, true, 2, 0xffffff, 1499);
				}
			}
		}

		for (int i = 0; i < this.count; i++) {
			if (this.effects[i] == null)
				continue;
			// Slot positions are in world coordinates and are converted to screen coordinates by
			// subtracting the camera origin.
			this.effects[i].drawAt(this.effects[i].posX - GameWorld.camera.getX(), this.effects[i].posY - GameWorld.camera.getY(), 1500);
		}
	}

	/**
	 * Fills the three static maps, each keyed by column 0 with column 1 as the value. skillTable
	 * is separate from skillDb and skillCache.
	 */
	public static void loadTables() {
		skillTable = loadTable("skill.db");
		weaponTable = loadTable("weapon.db");
		recoveryTable = loadTable("recovery.db");
	}

	public static Hashtable skillTable, weaponTable, recoveryTable;

	/**
	 * Rows that share a key replace the earlier ones, because Hashtable.put overwrites.
	 */
	private static Hashtable loadTable(String tableName) {
		Hashtable table = null;
		ResourceTable source = DrawUtil.loadTable("/gamedb/" + tableName);
		int rowCount = source.getRowCount();
		table = new Hashtable();
		for (int i = 0; i < rowCount; i++) {
			String[] row = source.getRow(i);

			table.put(row[0], row[1]);
		}
		return table;
	}

	/**
	 * Filled once by buildEffects and read through getParam.
	 */
	Hashtable params;

	/**
	 * Returns defVal when params is missing or the key is absent. For example, getParam("num", 1)
	 * with no "num" entry returns 1.
	 */
	public int getParam(String key, int defVal) {
		Object value;
		if (this.params != null) {
			value = this.params.get(key);
			if (value != null) {
				return ((Integer) value).intValue();
			}
		}
		return defVal;
	}

	/**
	 * Drops the slot's sprite reference and empties the slot. An already empty slot is left as it
	 * is.
	 */
	public void removeEffect(int index) {
		if (this.effects[index] != null) {
			this.effects[index].sprite = null;
			this.effects[index] = null;
		}
		return;
	}

}
