package unnamed;

import basic.BeginMidlet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends GameScreen implements ActionHandler, EventListener {
    public static TileMap camera;
    public static byte transportStep;
    public static ScriptedActor transportNpc;
    public static String[] transportRoutes;
    public static boolean canAttackFreely = true;
    public static boolean paused = false;
    public static byte cameraStep = 15;
    private static byte cameraMode;
    private static short viewTileX;
    private static short viewTileY;
    private static Actor cameraTarget;
    public static ScriptContext currentScript;
    public static Actor[] actors;
    public static Monster player;
    public static Vector npcs = new Vector<>();
    private static Vector buildingVector = new Vector<>();
    public static Vector effectList = new Vector<>();
    public static Vector monsters = new Vector<>();
    private static Vector bullets = new Vector<>();
    public static Vector skillEffects = new Vector<>();
    private static Vector dropList = new Vector<>();
    private static Vector deadList = new Vector<>();
    public static Vector sprites = new Vector<>();
    public static Vector eventList = new Vector<>();
    public static Vector balls = new Vector<>();
    public static Vector arrows = new Vector<>();
    public static byte controlMode;
    private static ScriptContext dialogScript;
    private static ScriptContext sceneScript;
    private static ScriptContext eventScript;
    private static ScriptContext talkScript;
    public ScriptContext localScript;
    public static ScriptContext clickScript;
    public static ScriptContext activeScript;
    private static String lastMessage;
    private static short boxId;
    public static boolean playerControl;
    public static boolean canAttack = true;
    public static short[] bonusPoints = {0, 0, 0};
    public static byte[] actionTable = {1, 1, 1};
    public static short[] fameThresholds = {0, 100, 500, 1500};
    public static short[] tierPoints = {0, 0};
    public static short[] tierPointGoals = {100, 100};
    public static byte[] lootWeights = {5, 2, 1};
    public static short[] tierLevels = {1, 1};
    // Named areas, four entries each: tag, cell x, cell y, script name
    private static Vector hiddenList = new Vector<>();
    private Sprite2 dialogA;
    private Sprite2 background;
    public static Sprite2 activeDialog;
    // Bounds of the last blocking cell or map edge found by canMoveTo
    private static short[] tileOffsets = null;
    public static boolean alwaysMove = false;
    static String lastDialogKey = "";
    static short mapMinX;
    static short mapMinY;
    static short mapMaxX;
    static short mapMaxY;
    static boolean showAreaMasked;
    static short showAreaLeft;
    static short showAreaTop;
    static short showAreaRight;
    static short showAreaBottom;
    public static boolean hideUi = false;
    public static byte pendingMode = 0;
    public static short[] skillIds = {4, 5, 6};
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean firstRun = true;
    public static boolean forceSoundOn;
    public static boolean lockedFlag;
    public static short maxSpeed = 100;
    static Vector annotations;
    ScriptContext waitKeyScript;
    public boolean savedPlayerControl;
    boolean needAllKeys;
    public static Vector floatingTexts = new Vector<>();
    public static byte[] flagBytes = new byte[0];
    public static SkillEffect companion;
    public static Actor lastTarget;
    public static ScriptedActor talkNpc;
    public static short lastNpcId;
    static boolean dirtyFlag;
    static String currentDialogKey = "";
    public static boolean autoSave = true;
    public static boolean enemyLoadEnabled = true;
    public static boolean showTitle = true;
    public static boolean dirty;
    public static boolean backToTown = false;
    public static String customTitle;
    public static String customSubtitle;
    public static short backPlayerX;
    public static short backPlayerY;
    public static byte backPlayerDir;
    public static boolean critChance;
    public static boolean hazardsActive;
    public static Vector hazardAreas;
    boolean calledFromEvent;
    public static ResourceTable npcDb;
    public short rangeValue;
    public short statValue;
    public short hintLevel;
    public byte sortKey = -1;
    private static boolean canSave = true;
    private ScriptedActor lastNpc;
    public static Vector cellList = new Vector<>();
    public static Vector finishedMissions = new Vector<>();
    static Vector usedIds = new Vector<>();
    public int frameCounter = 0;
    private static byte shakeMode = 0;
    public static byte shakeAmount;
    public static short shakeDuration;
    public static short pauseDuration;
    public static short pauseTicks;
    public static short quakePulses;
    public static byte pauseMode;
    public static byte cameraOffsetX;
    public static byte cameraOffsetY;
    public static int shakeTimer = 0;
    public static boolean autoScroll = true;
    public static short hpPercent;
    public static short enemyNum = -1;
    public static short enemyNumById = -1;
    public static short hpPercentLimit = -1;
    public static Monster judgedEnemy;
    public static short countdownTicks;
    public static short countdownLength;
    public static boolean countdownActive;
    public static boolean canMove = true;
    public static byte difficulty = 3;
    private Vector deadUnits = new Vector<>();
    public int[] enemyIds = null;
    public String judgeKey = "";
    public boolean pendingRestart;
    public int tickCount = 0;
    public static byte[] saveBuffer;
    public static int saveCount;
    public static byte spawnIndex;
    public static int singleSkillBonus;
    public static int doubleSkillBonus;
    public static int tripleSkillBonus;
    public static int pairSkillBonus;
    public static int criticalBaseChance;
    public static int healChance;
    public static int goldDoubleChance;
    public static int moneyDoubleChance;
    public static int itemDropDoubleChance;
    public static boolean criticalEnabled;
    public static int criticalBonus;
    public static boolean healEnabled;
    public static int healBonus;
    private static ScriptContext judgeScript;
    static Vector[] effectLists = null;
    static Sprite2 bulletSprite;
    public Sprite2 shadowSprite;
    public static short targetHeight = 0;
    public static byte lastLevelIndex = 0;
    public static short[][] laneOffsets = new short[4][2];
    public static byte tileSize = 64;
    public static byte rowOffset = 0;
    private Sprite2[] partSprites;
    private int[] targetPos;
    private boolean chasing;
    private int idleTimer;
    public static boolean effectsEnabled = true;
    public static byte hudMode;
    public byte stepCount = 3;
    public byte fallbackDelay = 30;
    public static byte stage;
    public static byte[] tileData;
    public static byte[] mapData;
    public static boolean deathHandled;
    public static SkillEffect currentProjectile;
    public static byte buildCount;
    static byte[][] tileMap;
    public static short[][] collisionMap;
    public byte loadState;
    static String[] wordLabels;
    static byte wordIndex;
    public static boolean inputLocked;
    private boolean busy;
    private byte hitCounter;
    private boolean showBalls;
    static Monster currentHit;
    static byte attackStep;
    static byte blockBase = (byte) (GameCanvas.charWidth * 4 + 16);
    static short blockSize = (short) GameWorld.blockBase;
    public static int revision;
    public static byte lightLevel;
    public static String titleText;
    public static String subtitleText;
    public static boolean titleVisible;
    public static short titleTimer;
    public static short[][] slotPositions = {{231, 226}, {255, 226}, {279, 226}, {303, 226}};
    Sprite2 levelUpSprite;
    private static int[] colorTable = {10586, 2706035, 3240902, 2727151, 4374007, 2727151, 4374007, 4911103, 4911103,
            10876927, 10876927, 16776664, 16776664, 16776664, 16776664, 16776664, 16776664};
    private byte levelUpBandHeight;
    private short levelUpTicks;
    public static boolean levelUpShowing;
    public byte fontSize = 12;
    short slideOffset;
    short slideX;
    boolean slidingOut = true;
    short slideHold;
    public static boolean toMapEffectActive;
    public static boolean toMapEffectFlag;
    public static ScriptContext loadingScript;
    public static int statusPanelY = 0;
    public static int goldPanelX = 0;
    public static int fadeColor = 0;
    int[] markerCols = new int[0];
    int[] markerRows = new int[0];
    String[] markerLabels = new String[0];
    boolean bannerPending = false;
    boolean bannerVisible;
    byte bannerHoldTicks;
    int markerIndex = 0;
    private static boolean bannerHiding;
    short bannerX = GameCanvas.screenWidth;
    short bannerY = 50;
    public static byte hintTimer;
    public static byte flyStepMax = 16;
    public static byte animaTargetOffsetX = 8;
    public static byte animaTargetOffsetY = 18;
    public static boolean animaActive = false;
    public static short animaTargetX = 0;
    public static short animaTargetY = 0;
    public static ScriptContext animaScript;
    Sprite2 hammerSprite;
    Sprite2 flashSprite;
    Sprite2 starFieldSprite;
    public short hintX;
    public short hintY;
    public short arrowTimer;
    public boolean hintSiteActive;
    public Sprite2 hintArrowSprite;
    public static Sprite2 annotationSprite;
    boolean hintActive = false;
    short lastHint = 0;
    short hintMaxWidth = 50;
    short hintOffsetX = 0;
    short hintOffsetY = 0;
    Sprite2 animaSprite = SpriteLoader.loadSprite("ui_anima.sprite", "ui_anima.png");
    short hintMaxHeight = 50;
    public static Vector goldEffects = new Vector<>();
    public static boolean blackScreenOn;
    public static boolean blackScreenKeep;
    public static short blackScreenTimer;
    public static byte blackScreenAlpha = 3;
    public static short blackScreenValue = 0;
    public static boolean drawPlayerState = true;
    public static boolean bossDead;
    public static int flashDuration;
    public static int flashColor = 0;
    public static boolean followTargetPoint;
    public static byte lunaDirection;
    public static RecordStream readStream = null;
    public static byte saveSlot = 3;
    /**
     * Both keys are built once at class load, so later changes to saveSlot do not affect them.
     * Slot 3 gives "record3" and "rmsN3".
     */
    public static final String savePrefix = new StringBuffer().append("record").append(GameWorld.saveSlot).toString();
    public static final String saveKey = new StringBuffer().append("rmsN").append(GameWorld.saveSlot).toString();
    public static String levelName;
    public static String currentMapLabel = "\u5730\u56fe";
    public static String defaultMapLabel = "\u5730\u56fe";
    public static String mapTitle = "\u5c0f\u5730\u56fe";
    public static boolean isCastle;
    public static short noticeWidth;
    public static short noticeHeight = 0;
    public static byte noticeTicks;
    public static boolean locationChanged;
    public static String[] names = {"", "", "", ""};
    public static short[][] particlePos;
    public static byte[] particleSpeed;
    public static short[] particleLife;
    public static byte particleMinSpeed = 10;
    public static byte windX = -1;
    public static Random rng = new Random();
    private short bgOffsetX;
    private short bgOffsetY;
    private String mapDescription = "";
    private byte mapFlag;
    private short viewX = 0;
    private short viewY = 93;
    private short viewZ = 0;
    private short viewWidth = 320;
    public static boolean drawSky = false;
    public static short messageWidth = 40;
    public byte[][] layerCells = new byte[4][];
    public SkillEffect[] skillSlots = new SkillEffect[4];
    public static Vector objects = new Vector<>();
    public static Sprite2 bonusSprite;
    public static boolean dialogOpen;
    public static boolean bonusShown;
    public static String acceptText = "";
    public static String cancelText = "";
    public static int dialogX;
    public static int dialogY;
    public static int dialogW;
    public static int dialogMode;
    public static String dialogText = "";
    public static String panelSubtitle = "\u4efb\u52a1";
    public static boolean dialogVisible;
    public static boolean goldPanelOpen;
    public static boolean goldPanelEnabled;
    public static byte dialogLines = 5;
    public static short comboCount;
    public static short comboTimer;
    public static boolean slideActive;
    // Read by Monster (move along one axis at a time) and SkillEffect (screen y limit of effects)
    public static boolean singleAxisMove;
    public static short viewBottom;

    public GameWorld(int x, int y) {
        super(x, y);
        viewBottom = (short) y;
        // tileOffsets is static, so each new world replaces it, and canMoveTo needs a world to
        // have been built first.
        tileOffsets = new short[4];
        // blockBase is recomputed from the current charWidth. The byte cast keeps only the low
        // eight bits: a charWidth of 12 gives 64, but any result above 127 wraps negative.
        blockBase = (byte) (GameCanvas.charWidth * 4 + 16);
        blockSize = (short) blockBase;
    }

    /**
     * The four adds must stay in this order, because canMoveTo reads cell x and cell y as Integer
     * at offsets 1 and 2.
     */
    public void addNamedArea(String tag, int cellX, int cellY, String scriptName) {
        hiddenList.addElement(tag);
        hiddenList.addElement(new Integer(cellX));
        hiddenList.addElement(new Integer(cellY));
        hiddenList.addElement(scriptName);
    }

    public void removeNamedArea(String tag) {
        // Walks the groups from the last one down, so a removal never shifts a group not yet
        // visited. Every group with a matching tag is removed.
        for (int i = hiddenList.size() - 4; i >= 0; i = i - 4) {
            if (((String) hiddenList.elementAt(i)).equals(tag)) {
                // Each removal at the same index pulls the next entry of the group into place.
                hiddenList.removeElementAt(i);
                hiddenList.removeElementAt(i);
                hiddenList.removeElementAt(i);
                hiddenList.removeElementAt(i);
            }
        }

    }

    /**
     * Switches the camera to follow target and holds exitScript inactive until updateCamera
     * reaches its goal. With hasExit false, any pending script is dropped.
     */
    public void enterSceneWith(Actor target, ScriptContext exitScript, boolean hasExit) {
        cameraTarget = target;
        followTargetPoint = false;
        setCameraMode(2);
        setCurrentScript(exitScript, hasExit);
    }

    private void setCurrentScript(ScriptContext ctx, boolean enabled) {
        if (enabled) {
            currentScript = ctx;
            currentScript.setWaiting(false);
        } else {
            currentScript = null;
        }
    }

    /**
     * The state-1 twin of enterSceneWith: the camera goes to the cell (viewTileX, viewTileY).
     */
    private void updateView(ScriptContext ctx, boolean hold) {
        setCameraMode(1);
        setCurrentScript(ctx, hold);
    }

    public void endNpcTalk() {
        controlMode = 1;
        if (talkNpc != null) {
            // The NPC's script is switched off before the reference is dropped.
            DrawUtil.releaseScript(talkNpc.scriptHandler, false);
            talkNpc.scriptHandler = null;
            talkNpc = null;
        }
    }

    public static void clearControlMode() {
        controlMode = 0;
    }

    public void setControlMode(int mode) {
        controlMode = (byte) mode;
    }

    public static void setCameraMode(int mode) {
        cameraMode = (byte) mode;
    }

    public static void addNpc(ScriptedActor npc) {
        // NPCs without a sprite are still added; only their image id is not recorded.
        if (npc.sprite != null) addUsedId(npc.sprite.imageIndex);
        npcs.addElement(npc);
        dirty = true;
    }

    public static void addItem(Actor actor) {
        actor.actorKind = 6;
        addUsedId(actor.sprite.imageIndex);
        deadList.addElement(actor);
        dirty = true;
    }

    public static void addDeferredItem(Actor actor) {
        actor.actorKind = 8;
        addUsedId(actor.sprite.imageIndex);
        deadList.addElement(actor);
        dirty = true;
    }

    /**
     * Matches on actorId and scans from the end, so the most recently added match wins. Returns null
     * when nothing matches.
     */
    public Actor findById(int pid, Vector list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) list.elementAt(i);
            if (actor.actorId == pid) return actor;
        }

        return null;
    }

    /**
     * Scans monsters newest first, and every element is cast to Monster.
     */
    public Monster findMonsterById(int id) {
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Monster m = (Monster) monsters.elementAt(i);
            if (m.actorId == id) return m;
        }

        return null;
    }

    public void addProp(Prop prop) {
        addUsedId(prop.sprite.imageIndex);
        buildingVector.addElement(prop);
        dirty = true;
    }

    public void addMonster(Monster enemy) {
        addUsedId(enemy.sprite.imageIndex);
        if (enemy.bodySprite != null) addUsedId(enemy.bodySprite.imageIndex);
        if (enemy.overlaySprite != null) addUsedId(enemy.overlaySprite.imageIndex);
        // An enemy in state 3 clears the item, enemy and draw tables before it is added.
        if (enemy.state == 3) {
            Item.clearDatabases();
            Monster.enemyDb = null;
            DrawUtil.resetTable();
            switch (enemy.subtype) {
                default:
                    break;
            }
        }

        monsters.addElement(enemy);
        dirty = true;
    }

    /**
     * Only one item with actorId 2 is kept: an earlier one is removed before the new one is appended
     * at the end.
     */
    public void addLayerItem(Actor item) {
        addUsedId(item.sprite.imageIndex);
        if (item.actorId == 2) {
            for (int i = 0; i < dropList.size(); i++) {
                if (((Actor) dropList.elementAt(i)).actorId == 2) {
                    dropList.removeElementAt(i);
                    break;
                }
            }
        }

        dropList.addElement(item);
    }

    public void setPlayer(Monster m) {
        player = m;
    }

    /**
     * Places the player, not the camera, at cell (x, y): centred horizontally and on the cell's
     * bottom edge, so cell (3,4) gives (56, 80).
     */
    public void centerCameraOn(int x, int y) {
        player.setPos(x * 16 + 8, (y + 1) * 16);
    }

    /**
     * Rebuilds actors in a fixed order. Slot 0 holds the player and stays null when there is none.
     * After it come npcs, buildings, monsters, bullets, the parts of instant skill
     * effects, deadList, sprites, eventList and balls. With two npcs and one building, the
     * building lands at index 3. When full is false, monsters and bullets are left out of the
     * array entirely.
     */
    public void rebuildSpriteList(boolean full) {
        int overhead = 1;
        int enemyCount = npcs.size();
        int buildingCount = buildingVector.size();
        int effectCount = monsters.size();
        int ballCount = bullets.size();
        if (!full) {
            effectCount = 0;
            ballCount = 0;
        }

        int count = 0;
        // The part count must be summed before the array is sized; the fill loop below writes
        // exactly count entries, taking effects[0..count-1] of each instant effect.
        int effectsCount = skillEffects.size();

        int i;
        for (i = 0; i < effectsCount; i++) {
            SkillEffect eff = (SkillEffect) skillEffects.elementAt(i);
            if (eff != null && eff.instant) {
                count += ((SkillEffect) skillEffects.elementAt(i)).count;
            }
        }

        int dropCount = deadList.size();
        int dangerCount = sprites.size();
        int eventCount = eventList.size();
        int projectileCount = balls.size();
        // The length is the sum of every section, and each fill loop below offsets by the sizes of
        // the sections before it, so adding a list means changing both places.
        actors = new Actor[overhead + enemyCount + buildingCount + effectCount + ballCount + count + dropCount + dangerCount + eventCount + projectileCount];
        if (player != null) actors[0] = player;

        for (i = 0; i < enemyCount; i++) {
            actors[i + overhead] = (Actor) npcs.elementAt(i);
        }

        for (i = 0; i < buildingCount; i++) {
            actors[i + overhead + enemyCount] = (Actor) buildingVector.elementAt(i);
        }

        for (i = 0; i < effectCount; i++) {
            actors[i + overhead + enemyCount + buildingCount] = (Actor) monsters.elementAt(i);
        }

        for (i = 0; i < ballCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount] = (Actor) bullets.elementAt(i);
        }

        // idx runs across all instant effects, so their parts sit back to back in one block.
        int idx = 0;

        for (i = 0; i < effectsCount; i++) {
            SkillEffect effect = (SkillEffect) skillEffects.elementAt(i);
            if (effect.instant) {
                byte partCount = effect.count;

                for (int j = 0; j < partCount; j++) {
                    actors[overhead + enemyCount + buildingCount + effectCount + ballCount + idx] = ((SkillEffect) skillEffects.elementAt(i)).effects[j];
                    ++idx;
                }
            }
        }

        for (i = 0; i < dropCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount + ballCount + count] = (Actor) deadList.elementAt(i);
        }

        for (i = 0; i < dangerCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount + ballCount + count + dropCount] = (Actor) sprites.elementAt(i);
        }

        for (i = 0; i < eventCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount + ballCount + count + dropCount + dangerCount] = (Actor) eventList.elementAt(i);
        }

        for (i = 0; i < projectileCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount + ballCount + count + dropCount + dangerCount + eventCount] = (Actor) balls.elementAt(i);
        }

    }

    public void clearSpriteLists() {
        skillEffects.removeAllElements();
        companion = null;
        bullets.removeAllElements();
        dirty = true;
    }

    /**
     * Sprites are anchored at bottom centre, so the box starts half the width left of posX and a
     * full height above posY. An actor without a sprite counts as clear.
     */
    public static boolean isSpriteClear(Actor actor) {
        if (actor != null && actor.sprite != null) {
            short x = actor.posX;
            short y = actor.posY;
            int w = actor.sprite.getWidth();
            int h = actor.sprite.getHeight();
            return isRegionFree(x - (w >> 1), y - h, w, h);
        } else {
            return true;
        }
    }

    /**
     * True only when the rectangle shares no area with the visible screen, that is, when it is off
     * screen.
     */
    public static boolean isRegionFree(int x, int y, int w, int h) {
        short vw = GameCanvas.screenWidth;
        short vh = GameCanvas.screenHeight;
        return !DrawUtil.rectOverlap(x, y, w, h, camera.getScrollX(), camera.getScrollY(), vw, vh);
    }

    /**
     * Moves the camera toward a goal. In state 2 the goal centres on cameraTarget, or on
     * Monster.targetX/targetY when followTargetPoint is set. In state 1 it centres on the cell
     * (viewTileX, viewTileY). Any other state leaves the goal at -1, which the clamps pull to the
     * map's top-left.
     */
    public void updateCamera() {
        int sx = -1;
        int sy = -1;
        if (cameraMode == 2) {
            // In follow mode with no target the camera stays put and a pending script is not
            // released.
            if (cameraTarget == null) return;

            if (followTargetPoint) {
                sx = Monster.targetX - GameCanvas.screenWidth / 2;
                sy = Monster.targetY - GameCanvas.screenHeight / 2;
            } else {
                sx = cameraTarget.posX - GameCanvas.screenWidth / 2;
                sy = cameraTarget.posY - GameCanvas.screenHeight / 2;
            }
        } else if (cameraMode == 1) {
            // For example, cell 5 gives a centre of 16 * 5 + 8 = 88 pixels.
            sx = 16 * viewTileX + 8 - GameCanvas.screenWidth / 2;
            sy = 16 * viewTileY + 8 - GameCanvas.screenHeight / 2;
        }

        // The clamps run in this order so the final max with 0 wins: on a map smaller than the
        // screen the goal ends at 0, not at a negative offset.
        sx = Math.max(sx, mapMinX);
        sy = Math.max(sy, mapMinY);
        sx = Math.min(sx, mapMaxX - GameCanvas.screenWidth);
        sy = Math.min(sy, mapMaxY - GameCanvas.screenHeight);
        sx = Math.max(sx, 0);
        sy = Math.max(sy, 0);
        // Each frame covers half the remaining distance, capped at cameraStep. At 40 px away it
        // moves 15. At 5 px away the step is 2, which snaps straight onto the goal.
        int dxStep = Math.min(cameraStep, Math.abs(sx - camera.getScrollX()) / 2);
        int dyStep = Math.min(cameraStep, Math.abs(sy - camera.getScrollY()) / 2);
        int moveX = 0;
        int moveY = 0;
        if (camera.getScrollY() < sy) {
            moveY = dyStep <= 2 ? sy - camera.getScrollY() : dyStep;
        } else if (camera.getScrollY() > sy) {
            moveY = dyStep <= 2 ? sy - camera.getScrollY() : -dyStep;
        }

        if (camera.getScrollX() < sx) {
            moveX = dxStep <= 2 ? sx - camera.getScrollX() : dxStep;
        } else if (camera.getScrollX() > sx) {
            moveX = dxStep <= 2 ? sx - camera.getScrollX() : -dxStep;
        }

        // windX takes the opposite sign of a horizontal move larger than 3 pixels and is 0
        // otherwise.
        if (moveX > 3) windX = -1;
        else if (moveX < -3) windX = 1;
        else windX = 0;
        camera.scrollBy(moveX, moveY);
        // Reaching the goal exactly releases the script held by enterSceneWith. The snap above
        // makes the camera land on the goal instead of circling around it.
        if (camera.getScrollX() == sx && camera.getScrollY() == sy && currentScript != null) {
            currentScript.setWaiting(true);
            currentScript = null;
        }

    }

    public void stopCamera() {
        player.resetFacing(false);
    }

    // Returns false when the area is blocked; the blocking bounds are kept in tileOffsets
    public boolean canMoveTo(int x, int y, int w, int h, int mode, int duration) {
        // bigW is set only in mode 3. It enables the map-edge and monsters checks and makes an
        // object collision load that object's script.
        boolean bigW = false;
        if (mode == 3) {
            bigW = true;
            // Touching the far edge counts as outside: x + w equal to mapMaxX already fails.
            if (x < mapMinX || x + w >= mapMaxX || y < mapMinY || y + h >= mapMaxY) {
                // Out of bounds, the kept bounds are those of the whole map rather than of one
                // cell.
                tileOffsets[0] = (short) (mapMaxY - 2);
                tileOffsets[1] = mapMinY;
                tileOffsets[2] = (short) (mapMaxX - 2);
                tileOffsets[3] = mapMinX;
                return false;
            }

            // Effects block only in mode 3, and only while autoSave is set.
            if (autoSave && !isAreaClear(true, x, y, w, h, monsters, true)) return false;
        }

        if (!isAreaClear(bigW, x, y, w, h, deadList, false)) return false;
        // Buildings are checked only in modes 3 and 5; every other mode passes through them. The
        // final false is reached only when one of those modes hits a building.
        if (mode != 3 && mode != 5 || isAreaClear(bigW, x, y, w, h, buildingVector, false)) {
            if (!isAreaClear(bigW, x, y, w, h, npcs, false)) return false;
            int i;
            if (camera.getObjects() != null) {
                ResourceEntry[] entries = camera.getObjects();

                for (i = 0; i < entries.length; i++) {
                    // Object width and height are used as cell coordinates, at 16 pixels per cell.
                    int dx = entries[i].getWidth() * 16;
                    int dy = entries[i].getHeight() * 16;
                    if (DrawUtil.rectOverlap(x, y, w, h, dx, dy, 16, 16)) {
                        // The stored bounds pad the 16-pixel cell: for cell (2,3), dx 32 and dy 48
                        // give 46, 65, 31 and 50.
                        tileOffsets[0] = (short) (dy - 2);
                        tileOffsets[1] = (short) (dy + 16 + 1);
                        tileOffsets[2] = (short) (dx - 1);
                        tileOffsets[3] = (short) (dx + 16 + 2);
                        if (bigW) {
                            String path = entries[i].getPath();
                            // The object's script is loaded only when its path differs from the
                            // last one or none is loaded. The previous script is switched off
                            // before it is replaced.
                            if (!currentDialogKey.equals(path) || dialogScript == null) {
                                if (dialogScript != null) {
                                    DrawUtil.releaseScript(dialogScript, false);
                                    dialogScript = null;
                                }

                                dialogScript = SpriteLoader.loadScript(path, this);
                                currentDialogKey = path;
                            }

                            lastMessage = "main";
                            dirtyFlag = true;
                        }

                        return false;
                    }
                }
            }

            // Named areas block every mode but never load a script. Entries are read in steps of
            // four, with cell x at i + 1 and cell y at i + 2.
            for (i = 0; i < hiddenList.size(); i += 4) {
                int areaX = ((Integer) hiddenList.elementAt(i + 1)).intValue() * 16;
                int areaY = ((Integer) hiddenList.elementAt(i + 2)).intValue() * 16;
                if (DrawUtil.rectOverlap(x, y, w, h, areaX, areaY, 16, 16)) {
                    tileOffsets[0] = (short) (areaY - 2);
                    tileOffsets[1] = (short) (areaY + 16 + 1);
                    tileOffsets[2] = (short) (areaX - 1);
                    tileOffsets[3] = (short) (areaX + 16 + 2);
                    return false;
                }
            }

            return true;
        }
        return false;
    }

  private void updateEnemyMarkers() {
    int numActive = npcs.size();
    tickCount++;
    for (int i = numActive - 1; i >= 0; i--) {
      ScriptedActor e = (ScriptedActor) npcs.elementAt(i);
      if (e == null || isSpriteClear(e))
        continue;
      int count = cellList.size();
      for (int j = 0; j < count; j++) {
        // Markers are refreshed only on every tenth call.
        if (tickCount % 10 != 0)
          continue;
        LevelData ld = (LevelData) cellList.elementAt(j);
        // A marker belongs to the LevelData entry whose count equals the enemy's actorId. Its sprite
        // is loaded once and reused, showing action 0 when the trigger is met and 1 otherwise.
        if (e.actorId == ld.count) {
          if (e.interactAction == null)
            e.setInteractAction(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
          if (isQuestComplete(j)) {
            e.interactAction.setAction(0);
          } else {
            e.interactAction.setAction(1);
          }
          break;
        }
      }
      // Enemies that blink forever are removed once blinkCounter passes blinkLimit.
      if (e.blinkForever && e.blinkCounter > e.blinkLimit)
        npcs.removeElementAt(i);
    }
  }

  private void updateMovingEntities() {
    for (int i = sprites.size() - 1; i >= 0; --i) {
      Item tmpItem = (Item) sprites.elementAt(i);
      // hp and attack hold the target position, and a zero in either means the item has nowhere to
      // go.
      if (tmpItem.hp == 0 || tmpItem.attack == 0)
        continue;
      // vertical hop offsets while the item slides towards its target
      byte[] jumpTable = new byte[] {
        -3, -5, -7, -8, -6, -3, -1
      };
      // velocityY runs through the seven hop offsets once and then leaves the item level.
      if (tmpItem.velocityY >= 0 && tmpItem.velocityY < jumpTable.length)
        tmpItem.offsetY = jumpTable[tmpItem.velocityY++];
      else
        tmpItem.offsetY = 0;
      if (tmpItem.posX == tmpItem.hp && tmpItem.posY == tmpItem.attack)
        continue;
      // The step halves the remaining distance. From 0 towards 20 it goes 10, 5, 2, then takes the
      // last 3 at once, because steps below 2 cover the whole remainder. Negative steps are always
      // below 2.
      int moveStepX = (tmpItem.hp - tmpItem.posX) / 2;
      int moveStepY = (tmpItem.attack - tmpItem.posY) / 2;
      if (moveStepX < 2)
        moveStepX = tmpItem.hp - tmpItem.posX;
      if (moveStepY < 2)
        moveStepY = tmpItem.attack - tmpItem.posY;
      // A blocked move turns the current position into the target, so the item stops there.
      if (!isTileFree(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY) || !canMoveTo(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY, 8, 8, 4, -1)) {
        tmpItem.hp = tmpItem.posX;
        tmpItem.attack = tmpItem.posY;
        continue;
      }
      tmpItem.setPos(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY);
    }
  }

  private void updateUnits() {
    if(autoSave && autoScroll) {
      // Scene mode 0 runs no unit logic at all.
      if ((controlMode == 0)){
        return;
      }
      int followerCount = 0;
      if (player != null) {
        // All lists here are walked backwards so that removeElementAt does not skip the next
        // element.
        for (int i = monsters.size() - 1; i >= 0; i--) {
          Monster curMonster = (Monster) monsters.elementAt(i);
          if(curMonster == null){
            monsters.removeElementAt(i);
            continue;
          }

          // A monster with lifePhase 2 is dead; it goes to deadUnits only when it has no revives
          // left. Its kill was counted once, as it entered lifePhase 2 (Monster.update).
          if (curMonster.lifePhase == 2) {
            if (curMonster.reviveCount == 0) {
              deadUnits.addElement(curMonster);
              dirty = true;
            }
          } else {
            if (curMonster.state == 3) {
              useSkill(curMonster, curMonster.subtype);
            }
            
            if (curMonster.lifePhase == 0) {
              if ((curMonster.actorMode != 5) && (curMonster.actorMode != 6) && (curMonster.onStage) && ((!isSpriteClear(curMonster)) || alwaysMove || (curMonster.state == 10) || (curMonster.state == 6))) {
                if ((curMonster.readyToAttack) && (curMonster.state != 5) && (curMonster.state != 10) && (curMonster.state != 6)) {
                  if ((player.collidesWith(curMonster)) || ((curMonster.state == 3) && ((curMonster.subtype == 4) || (curMonster.subtype == 7)))) {
                    if (player.overlaySprite.collidesWithParts(curMonster.sprite)) {
                      // Subtype 10 turns into subtype 2 on the first hit, and the matching marker
                      // actor faces again.
                      if (curMonster.subtype == 10) {
                        curMonster.subtype = 2;
                        ScriptedActor mon = (ScriptedActor) findById(curMonster.monsterId, npcs);
                        if (mon != null) {
                          mon.resetFacing(true);
                        }
                      }
                      if (((curMonster.state != 3) || (curMonster.subtype != 9) || (curMonster.getAction() != 18))) {
                        applyHit(player, curMonster);
                      }
                      int r = DrawUtil.randomInt(1000);
                      // A critical hit also heals the player by 5 plus twice criticalBonus; a
                      // bonus of 3 heals 11.
                      if ((criticalEnabled) && (r <= criticalBaseChance)) {
                        r = 5 + criticalBonus * 2;
                        player.changeHp(r);
                        player.addFloatingText(r, true);
                      }
                      r = DrawUtil.randomInt(1000);
                      // With healEnabled on, healChance serves as a per-mille chance to heal 5 plus twice
                      // healBonus.
                      if ((healEnabled) && (r <= healChance)) {
                        r = 5 + healBonus * 2;
                        player.changeHp(r);
                        player.addFloatingText(r, true);
                      }
                      if (curMonster.state == 3 && curMonster.subtype == 7) {
                        if (player.overlaySprite.getHitPartIndex() == 1) {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX - 80, curMonster.posY);
                        } else if (player.overlaySprite.getHitPartIndex() == 2) {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX + 80, curMonster.posY);
                        } else {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX, curMonster.posY);
                        }
                      } else {
                        spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX, curMonster.posY);
                      }
                    }
                  }
                  // A monster killed by the player's hit makes no attack of its own this frame.
                  if ((curMonster.health <= 0))
                    continue;
                }
                if ((curMonster.actorMode == 2)) {
                  if ((player.readyToAttack) && (curMonster.collidesWith(player))) {
                    if ((curMonster.state == 3) && (curMonster.subtype == 6)) {
                      if (curMonster.overlaySprite.collidesWith(player.sprite)) {
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                      }
                    } else if (curMonster.bodySprite != null) {
                      if (curMonster.bodySprite.collidesWith(player.sprite)) {
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                      }
                    } else if (DrawUtil.spritesOverlap(curMonster.sprite, player.sprite, 1, 0)) {
                      applyHit(curMonster, player);
                      spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                    }
                  }
                } else if ((curMonster.actorMode == 32)) {
                  if (curMonster.state == 5) {
                    for (int part = 0; ; part++) {
                      short[] bounds = curMonster.sprite.getPartBounds(part);
                      if (bounds == null)
                        break;
                      // The player's hit box is boxWidth wide and boxHeight tall, centred on posX and
                      // ending at posY.
                      if (DrawUtil.rectOverlap(curMonster.posX + bounds[0], curMonster.posY + bounds[1], bounds[2], bounds[3], player.posX - player.boxWidth / 2, player.posY - player.boxHeight, player.boxWidth, player.boxHeight)) {
                        // The hit is 15 to 20% of the player's maxHealth plus player.damage. With
                        // maxHealth 400 and a roll of 175, that is 70 plus damage.
                        curMonster.defense = (short) (player.maxHealth * (DrawUtil.randomBetween(150, 200)) / 1000 + player.damage);
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                        break;
                      }
                    }
                  }
                } else if ((curMonster.state == 10) || (curMonster.state == 6)) {
                  if ((curMonster.state == 10)) {
                    // Actions 1 and 3 repeat until stateTimer reaches subtype. Action 3 jumps
                    // straight to that limit, so it plays once before the action cycles on.
                    if (curMonster.sprite.advanceRepeat()) {
                      if ((curMonster.sprite.getAction() == 1) || (curMonster.sprite.getAction() == 3)) {
                        curMonster.stateTimer++;
                        if (curMonster.sprite.getAction() == 3) {
                          curMonster.stateTimer = (short) curMonster.subtype;
                        }
                        if (curMonster.stateTimer >= curMonster.subtype) {
                          curMonster.stateTimer = 0;
                          curMonster.setAction((curMonster.getAction() + 1) % curMonster.sprite.getActionCount());
                        }
                      } else {
                        curMonster.setAction((curMonster.getAction() + 1) % curMonster.sprite.getActionCount());
                      }
                    }
                  } else if (curMonster.state == 6) {
                    // After waiting subtype ticks, the monster steps through actions 1 to 3 and
                    // then returns to action 0 with the timer reset.
                    curMonster.stateTimer++;
                    if (curMonster.stateTimer >= curMonster.subtype) {
                      if (curMonster.getAction() == 0) {
                        curMonster.setAction(1);
                      }
                      if (curMonster.sprite.advanceRepeat()) {
                        if (curMonster.getAction() == 3) {
                          curMonster.stateTimer = 0;
                          curMonster.setAction(0);
                        } else {
                          curMonster.setAction(curMonster.getAction() + 1);
                        }
                      }
                    }
                  }
                  short[] bounds = curMonster.sprite.getPartBounds(0);
                  if ((bounds != null)
                  && DrawUtil.rectOverlap(curMonster.posX + bounds[0], 
                        curMonster.posY + bounds[1], 
                        bounds[2], 
                        bounds[3], 
                        player.posX - player.boxWidth / 2, 
                        player.posY - player.boxHeight, 
                        player.boxWidth, 
                        player.boxHeight)) {
                    curMonster.defense = (short) (player.maxHealth * (DrawUtil.randomBetween(150, 200)) / 1000 + player.damage);
                    applyHit(curMonster, player);
                    spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                    continue;
                  }
                }
                // each chasing monster takes the next of at most four lane offsets
                 if (curMonster.state == 1) {
                  this.updateChaseTimed(curMonster, curMonster.subtype, 
                    laneOffsets[followerCount][0], 
                    laneOffsets[followerCount][1]);
                 } else if(curMonster.state == 20) {
                  this.updateChase(curMonster, curMonster.subtype, 
                    laneOffsets[followerCount][0], 
                    laneOffsets[followerCount][1]);
                }
                followerCount++;
                // laneOffsets has four rows, so followers beyond the fourth share the last lane.
                followerCount = Math.min(3, followerCount);
              }
            }
          }
        }      
      }
      // When the countdown reaches zero, the next cue is played from saveBuffer; spawnIndex wraps
      // back to 0 at the end.
      if (saveCount > 0) {
        saveCount--;
        if (saveCount == 0) {
          GameCanvas.playMusic(null, saveBuffer[spawnIndex]);
          spawnIndex++;
          if (spawnIndex >= saveBuffer.length)
            spawnIndex = 0;
        }
      }
      for (int i = bullets.size() - 1; i >= 0; i--) {
        Actor enemy = (Actor) bullets.elementAt(i);
        // For kinds 1, 2, 3 and 5, velocityX and velocityY move the enemy every frame. Kind 4
        // lives only until its animation finishes.
        switch(enemy.actorId){
          case 1 :
          case 2 :
          case 3 :
          case 5 :
            enemy.posX += enemy.velocityX;
            enemy.posY += enemy.velocityY;
            break;
          case 4 :
            if (enemy.sprite.advanceRepeat()) {
              enemy.sprite = null;
              bullets.removeElementAt(i);
              dirty = true;
              continue;
            }
            break;
          default:
            break;
        }
        // Kinds 50 and up, except 59, wait for cooldown to reach zero, then play their animation
        // once and disappear.
        if (enemy.actorId >= 50 && enemy.actorId != 59) {
          if (enemy.cooldown > 0) {
            enemy.cooldown--;
          } else {
            enemy.onStage = true;
            if (enemy.sprite.advanceRepeat()) {
              enemy.sprite = null;
              bullets.removeElementAt(i);
              dirty = true;
              continue;
            }
          }
         }
        if (player.readyToAttack) {
          if(enemy.actorId < 5){
            if(enemy.actorId != 4 && actorsOverlap(enemy,player)){
              applyHit(enemy, player);
              spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
              enemy.sprite = null;
              bullets.removeElementAt(i);
              dirty = true;
              continue;
            }
          }else{
            // Kind 60 stays after touching the player and can hit again on later frames; other
            // kinds are removed on contact.
            if(enemy.actorId == 60){
              if (enemy.sprite != null && enemy.sprite.collidesWith(player.sprite)) {
                applyHit(enemy, player);
                spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
              }
            }else{
              if (enemy.sprite != null && enemy.sprite.collidesWith(player.sprite)) {
                applyHit(enemy, player);
                spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                enemy.sprite = null;
                bullets.removeElementAt(i);
                dirty = true;
                continue;
              }
            }
          }

        }         
        // drop projectiles that have reached their target point
        if (DrawUtil.rectOverlap(enemy.posX - 2, enemy.posY - 2, 4, 4, enemy.hp - 5, enemy.attack - 5, 10, 10) && enemy.actorId != 60) {
          bullets.removeElementAt(i);
          dirty = true;
        }
      }
    }
  }

  private void updateWaves() {
    if (companion != null) {
      // A finished companion restores its owner's facing and, for category 1 with step 3, resets
      // the monster AI unless aiMode is 3.
      if (!companion.running) {
        if (companion.owner.actorKind != 1 && companion.owner.actorMode == 3)
          companion.owner.resetFacing(true);
        if (companion.owner.actorKind == 3 && companion.category == 1 && Monster.aiMode != 3) {
          Monster.setCompanionMode((byte) 5, (byte) 0);
        }
        companion = null;
      }
    }
    for (int i = skillEffects.size() - 1; i >= 0; i--) {
      SkillEffect skillEffect = (SkillEffect) skillEffects.elementAt(i);
      if((skillEffect != null) && (!skillEffect.running)) {
        skillEffects.removeElementAt(i);
        dirty = true;
        if (skillEffect == companion) {
          if (skillEffect.owner.actorKind != 1 && companion.owner.actorMode == 3)
            companion.owner.resetFacing(true);
          if (companion.owner.actorKind == 3 && companion.category == 1 && Monster.aiMode != 3) {
            Monster.setCompanionMode((byte) 5, (byte) 0);
          }
          companion = null;
        }
      } else if (skillEffect != null && skillEffect.owner != null) {
        if (skillEffect.owner.equals(player)) {
          /* skill cast by the player hits the first monster it touches */
          {
            for (int j = 0; j < skillEffect.effects.length; j++) {
              Actor skillActive = skillEffect.effects[j];
              if (skillActive == null) continue;
              if (!isSpriteClear(skillActive)) {
                for (int k = 0; k < monsters.size(); k++) {
                  Monster monster = (Monster) monsters.elementAt(k);
                  if ((monster.lifePhase != 0) || (monster.actorMode == 5) || (monster.actorMode == 6) || (!monster.onStage))
                    continue;
                  if (isSpriteClear(monster))
                    continue;
                  if ((monster.readyToAttack) && (monster.state != 5) && (monster.state != 10) && (monster.state != 6)) {
                    if (skillActive.sprite.collidesWith(monster.sprite)) {
                      if (monster.subtype == 10) {
                        monster.subtype = 2;
                        ScriptedActor mon = (ScriptedActor) findById(monster.monsterId, npcs);
                        if (mon != null) {
                          mon.resetFacing(true);
                        }
                      }
                      int damage = 0;
                      if (skillEffect.kind == SkillEffect.kindSingle) {
                        damage = singleSkillBonus;
                      } else if (skillEffect.kind == SkillEffect.kindDouble) {
                        damage = doubleSkillBonus;
                      } else if (skillEffect.kind == SkillEffect.kindTriple) {
                        damage = tripleSkillBonus;
                      } else if (skillEffect.kind == SkillEffect.kindPair) {
                        damage = pairSkillBonus;
                      }
                      // Skill damage is the owner's attackBonus plus the skill range plus the
                      // player stat chosen by the skill kind. Defense is then subtracted by
                      // matchup: Double against Triple takes half of skillDefense, the same kind takes
                      // 150%, and all others take the full value. With skillDefense 40 that is 20, 60
                      // or 40.
                      damage = ((Monster) skillEffect.owner).attackBonus + skillEffect.range + damage;
                      if (((skillEffect.kind == SkillEffect.kindDouble) && (monster.kind == SkillEffect.kindTriple))
                      || ((monster.kind == SkillEffect.kindDouble) && (skillEffect.kind == SkillEffect.kindTriple))) {
                        damage -= monster.skillDefense * 50 / 100;
                      } else if (((skillEffect.kind == SkillEffect.kindDouble) && (monster.kind == SkillEffect.kindDouble))
                      || ((monster.kind == SkillEffect.kindTriple) && (skillEffect.kind == SkillEffect.kindTriple))) {
                        damage -= monster.skillDefense * 150 / 100;
                      } else {
                        damage -= monster.skillDefense;
                      }
                      applyDamage(damage, monster);
                      // A skill part damages only the first monster it touches in each frame.
                      break;
                    }
                  }
                }
              }
            }
          }
        } else if (skillEffect.owner.actorKind == 5) {
          for (int j = 0; j < skillEffect.effects.length; j++) {
            Actor skillActive = skillEffect.effects[j];
            if (skillActive != null && !isSpriteClear(skillActive)) {
              // collidesWithPart works in screen coordinates, so the player box has the camera
              // scroll subtracted.
              if (player.readyToAttack && skillActive.sprite.collidesWithPart(0, player.posX - player.boxWidth / 2 - camera.getScrollX(), player.posY - player.boxHeight - camera.getScrollY(), player.boxWidth, player.boxHeight)) {
                applyDamage(((Monster) skillEffect.owner).attackBonus + skillEffect.range, player);
              }
            }
          }
        }
      }

      if (skillEffect != null) {
        skillEffect.update();
      }
    }

    if (companion != null) {
      // A running companion fades one alpha step per frame and is dropped once alpha goes below
      // zero.
      companion.alpha--;
      if (companion.alpha < 0) {
        companion = null;
      }
    }
  }

  public void spawnEffect(int type, Sprite2 spr, int x, int y) {
    Sprite2 effect = new Sprite2(spr);
    effect.setAction(type);
    effect.setPosition(x, y);
    addObject(effect);
  }

  private void applyHit(Actor from, Monster to) {
    // hint is 1 when the player strikes. Hits by anyone else count only while DrawUtil.vibrateOn
    // is set.
    int hint = 0;
    if (from.equals(player)) {
      hint = 1;
      currentHit = to;
      attackStep = 0;
      comboCount++;
      comboTimer = 0;
    } else {
      if (!DrawUtil.vibrateOn) {
        return;
      }
    }
    // Active targets take nothing, but the combo counters above have already been updated.
    if (to.active) {
      return;
    }
    if (hint == 1) {
      if (to.state == 3) {
        buildCount++;
      }
      to.attackCooldown = 5;
      if (to.state != 3 || to.subtype == 6) {
        to.dirX = (byte) (from.dirX ^ 1);
        if (to.actorMode != 2) {
          to.setMode(4);
        }
      }
      if (to.actorMode != 2) {
        if (player.variant == 2) {
          to.knockbackSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
        } else {
          to.knockbackSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
        }
      }
    } else {
      to.knockbackSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
      hitCounter = 0;
      if (from instanceof Monster) {
        Monster attacker = (Monster) from;
        if (attacker.state != 6 && attacker.state != 10 && attacker.state != 5) {
          to.dirX = (byte) (from.dirX ^ 1);
        } else {
          to.dirX = to.dirX;
        }
      } else {
        to.dirX = (byte) (from.dirX ^ 1);
      }
      to.setMode(4);
    }
    to.readyToAttack = false;
    if (to.equals(player)) {
      // Attackers in states 5, 6 and 10 cannot hit the player again while the attackCooldown from an
      // earlier hit is still above zero.
      if ((from.state == 6 || from.state == 10 || from.state == 5) && to.attackCooldown > 0) {
        return;
      }
    }
    if (hint == 0) {
      to.attackCooldown = 12;
    }
    // Damage is the attacker's defense minus the target's damage, made negative for changeHp. For
    // example, defense 30 against damage 10 gives -20. Any result of -5 or weaker is replaced by a
    // random value from the 5 to 10 range, so every hit hurts.
    int hpChange = (short) -(from.defense - to.damage);
    if (hpChange >= -5) {
      hpChange = -DrawUtil.randomBetween(5, 10);
    }
    int partFlash = 0;
    int ii = DrawUtil.randomInt(1000);
    int critical = 0;
    // The attacker's maxHp acts as a per-mille critical chance; a critical doubles the damage and
    // marks the floating text.
    if (ii < from.maxHp) {
      hpChange *= 2;
      critical = 1;
      if (hint == 1) {
        setShake(1, 4, 2);
        if (to.subtype == 7) {
          partFlash = 1;
        } else {
          spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
        }
      }
    }
    if (hint == 0) {
      ii = Math.max(1, -hpChange * 20 / 100);
      hpChange -= ii;
      deductValue(ii, 2);
    } else {
      if (comboCount > 5) {
        setSliding(true);
        // Beyond five combo hits the bonus is 5% per extra hit. Because hpChange is negative,
        // Math.max keeps the smaller loss: with combo 9 and hpChange -20, -40 and -24 give -24.
        hpChange = Math.max(hpChange * 2, hpChange * (100 + (5 * (comboCount - 5))) / 100);
        if (DrawUtil.randomInt(100) < 30) {
          setShake(1, 4, 2);
          spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
        }
      }
    }
    if (hint == 0) {
      if (canAttackFreely) {
        to.changeHp(hpChange);
      } else {
        // Unless canAttackFreely is set, a hit that would leave the player at or below 10% of
        // maxHealth is dropped. With maxHealth 200 the player's HP must stay above 20.
        if (player.health + hpChange > ((10 * player.maxHealth) / 100)) {
          to.changeHp(hpChange);
        }
      }
    } else {
      to.changeHp(hpChange);
    }

    if (to.subtype == 7) {
      // For subtype 7 the struck part decides the offset: part 1 shifts by -80, part 2 by +80, and
      // anything else leaves it centred.
      int hitPart = player.overlaySprite.getHitPartIndex();
      int dx = 0;
      if (hitPart == 1) {
        dx = -80;
      } else if (hitPart == 2) {
        dx = 80;
      } else {
        dx = 0;
      }
      to.setSpriteOffset(dx, 0);
      if (partFlash != 0) {
        spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX + dx, to.posY + 1);
      }

    }
    to.addFloatingText(hpChange, critical == 1);
  }

  private void applyDamage(int dmg, Monster to) {

    int hint = 0;
    if (to.equals(player)) {
      if (!DrawUtil.vibrateOn) {
        return;
      }
      hint = 1;
      hitCounter = 0;
    } else {
      currentHit = to;
      attackStep = 0;
      // player.attackSpeed is the per-mille chance that skill damage against a monster is doubled.
      if (DrawUtil.randomInt(1000) <= player.attackSpeed) {
        dmg *= 2;
        setShake(1, 4, 2);
        spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
      }
    }
    if (to.active) {
      return;
    }
    if (to.state != 3) {
      to.setMode(4);
    } else {
      buildCount++;
    }
    to.attackCooldown = 3;
    to.readyToAttack = false;

    int hpChange = 0;
    // Only the player reduces skill damage by its own damage value. At least 1 point is always
    // lost.
    if (to.equals(player)) {
      hpChange = -(dmg - to.damage);
    } else {
      hpChange = (short) -dmg;
    }
    if (hpChange >= 0) {
      hpChange = -1;
    }
    if (hint == 1) {
      if (canAttackFreely) {
        to.changeHp(hpChange);
      } else {
        if (player.health + hpChange > ((10 * player.maxHealth) / 100)) {
          to.changeHp(hpChange);
        }
      }
    } else {
      to.changeHp(hpChange);
    }
    to.addFloatingText(hpChange, false);
  }

    public void spawnAttack(Monster monster, int type) {
        switch (type) {
            case 1: {
                Actor bullet = new Actor(this);
                this.initBullet(bullet, monster, type);
                bullet.hp = player.posX;
                bullet.attack = player.posY;
                // hp / attack hold the target point. The per-tick step is a tenth of the distance,
                // truncated.
                bullet.velocityX = (byte)((bullet.hp - bullet.posX) / 10);
                bullet.velocityY = (byte)((bullet.attack - bullet.posY) / 10);
                // Both components are halved together to keep the direction. For example, player
                // 80 px right and 30 px down gives 8,3, which becomes 4,1.
                if (Math.abs(bullet.velocityX) > 5) {
                    bullet.velocityX = (byte)(bullet.velocityX * 5 / 10);
                    bullet.velocityY = (byte)(bullet.velocityY * 5 / 10);
                } else if (Math.abs(bullet.velocityY) > 5) {
                    bullet.velocityX = (byte)(bullet.velocityX * 5 / 10);
                    bullet.velocityY = (byte)(bullet.velocityY * 5 / 10);
                }
                bullets.addElement(bullet);
                break;
            }
            case 2: {
                // four bullets flying off in the four directions
                for (int n = 0; n < 4; n++) {
                    Actor bullet = new Actor(this);
                    this.initBullet(bullet, monster, type);
                    // For n = 0..3 this yields (-4,0), (0,4), (4,0), (0,-4).
                    bullet.velocityX = (byte)((n + 1) % 2 * (n % 3 == 0 ? -1 : 1) * 4);
                    bullet.velocityY = (byte)(n % 2 * (n % 3 == 0 ? -1 : 1) * 4);
                    bullets.addElement(bullet);
                }
                break;
            }
            case 3: {
                Actor bullet = new Actor(this);
                this.initBullet(bullet, monster, type);
                int dx = player.posX - monster.posX;
                int dy = player.posY - monster.posY;
                // Aim snaps to eight directions at speed 4. A player within one width or height of
                // the monster gives 0 on that axis, and 0,0 when both hold.
                if (dx < - player.boxWidth) {
                    bullet.velocityX = -4;
                } else if (dx > player.boxWidth) {
                    bullet.velocityX = 4;
                } else {
                    bullet.velocityX = 0;
                }
                if (dy < - player.boxHeight) {
                    bullet.velocityY = -4;
                } else if (dy > player.boxHeight) {
                    bullet.velocityY = 4;
                } else {
                    bullet.velocityY = 0;
                }
                bullets.addElement(bullet);
                break;
            }
            case 4: {
                Actor bullet = new Actor(this);
                bullet.actorId = (short)type;
                bullet.setPos(player.posX, player.posY);
                bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[7]) + ".sprite", SkillEffect.skillPaths[7]);
                bullet.sprite.setAction(16);
                bullet.sprite.repeatCount = 3;
                bullet.boxWidth = 10;
                bullet.boxHeight = 10;
                bullet.hasFixedDepth = true;
                bullet.fixedDepth = 0;
                // monster.linkedActor keeps only the latest type-4 bullet.
                monster.linkedActor = bullet;
                bullets.addElement(bullet);
                break;
            }
            case 5: {
                // three long bullets fanning out downwards
                for (int n = 0; n < 3; n++) {
                    Actor bullet = new Actor(this);
                    bullet.actorId = (short)type;
                    bullet.sprite = SpriteLoader.loadSprite("/longbullet.sprite", "longbullet");
                    bullet.setAction(1);
                    bullet.setPos(monster.posX, monster.posY);
                    // Targets lie 120 px below at x offsets -50, 0, 50, so the steps are (-5,12),
                    // (0,12), (5,12).
                    bullet.hp = (short)(monster.posX + (n == 0 ? -50 : (n == 1 ? 0 : 50)));
                    bullet.attack = (short)(monster.posY + 120);
                    bullet.velocityX = (byte)((bullet.hp - bullet.posX) / 10);
                    bullet.velocityY = (byte)((bullet.attack - bullet.posY) / 10);
                    bullet.hasFixedDepth = true;
                    bullet.fixedDepth = 5000;
                    // The damage adds a random bonus drawn from half the attack power.
                    bullet.defense = (short)(monster.attack + DrawUtil.randomInt(monster.attack / 2));
                    bullets.addElement(bullet);
                }
                break;
            }
            case 54: {
                Actor bullet = new Actor(this);
                bullet.setPos(player.posX, player.posY);
                this.configureBullet(bullet, monster, type);
                bullets.addElement(bullet);
                break;
            }
            case 55: {
                // one strike on each side of the player
                for (int n = 0; n < 4; n++) {
                    int x = player.posX;
                    int y = player.posY - 35;
                    if (n == 1) {
                        x = player.posX - 35;
                        y = player.posY;
                    } else if (n == 2) {
                        y = player.posY + 35;
                    } else if (n == 3) {
                        x = player.posX + 35;
                        y = player.posY;
                    }
                    Actor bullet = new Actor(this);
                    bullet.setPos(x, y);
                    this.configureBullet(bullet, monster, type);
                    bullets.addElement(bullet);
                }
                break;
            }
            case 60: {
                // boss skill: a line of strikes from beside the boss towards the player
                int side = player.posX < monster.posX ? 1 : -1;
                // Slopes are in thousandths, and a zero divisor is replaced by 1. With player
                // (0,400), monster (300,300) and side 1, slopeA = 100000 / -188 = -531 (Java
                // truncates toward zero).
                int slopeA = (player.posY - monster.posY) * 1000 / (player.posX - (monster.posX - side * 112) == 0 ? 1 : player.posX - (monster.posX - side * 112));
                int slopeB = (player.posY - monster.posY) * 1000 / (player.posX - (monster.posX + 112) == 0 ? 1 : player.posX - (monster.posX + 112));
                // The line ends 40 px short of the player along the slope, split into six steps.
                // In the same example, stepXA = (40 - 188) / 6 = -24 and stepYA = (400 - 21 - 300)
                // / 6 = 13.
                int stepXA = (player.posX + side * 40 - (monster.posX - side * 112)) / 6;
                int stepYA = (player.posY + side * slopeA * 40 / 1000 - monster.posY) / 6;
                int stepXB = (player.posX - 40 - (monster.posX + 112)) / 6;
                int stepYB = (player.posY - slopeB * 40 / 1000 - monster.posY) / 6;
                int spareX = 0;
                int spareY = 0;
                Actor first = new Actor(this);
                first.sprite = SpriteLoader.loadSprite("/boss_niu_skill.sprite", "boss_niu_skill");
                // Kind 7 uses first only as a sprite template and never adds it. The break below
                // leaves the switch, so kind 7 never spawns the single line.
                if (monster.subtype == 7) {
                    int slopeLeft = (player.posY - monster.posY) * 1000 / (player.posX - (monster.posX - 112) == 0 ? 1 : player.posX - (monster.posX - 112));
                    int stepXLeft = (player.posX + 40 - (monster.posX - 112)) / 6;
                    int stepYLeft = (player.posY + slopeLeft * 40 / 1000 - monster.posY) / 6;
                    // n runs 0, 2 … 10, giving six pairs. Cooldowns are 1, 3 … 11 and step indexes
                    // 0 … 5. The left line always starts at posX - 112 whatever side is, and the
                    // right line reuses stepXB / stepYB.
                    for (int n = 0; n < 12; n += 2) {
                        Actor left = new Actor(this);
                        left.cooldown += n + 1;
                        int leftX = monster.posX - 112 + stepXLeft * (n / 2);
                        int leftY = monster.posY + stepYLeft * (n / 2);
                        left.sprite = new Sprite2(first.sprite);
                        left.setAction(11);
                        left.setPos(leftX, leftY);
                        this.configureBullet(left, monster, type);
                        bullets.addElement(left);
                        Actor right = new Actor(this);
                        right.cooldown += n + 1;
                        int rightX = monster.posX + 112 + stepXB * (n / 2);
                        int rightY = monster.posY + stepYB * (n / 2);
                        right.sprite = new Sprite2(first.sprite);
                        right.setAction(11);
                        right.setPos(rightX, rightY);
                        this.configureBullet(right, monster, type);
                        bullets.addElement(right);
                    }
                    // random strikes across the arena
                    for (int n = 0; n < 20; n++) {
                        Actor strike = new Actor(this);
                        // Delays of 26, 29 … 83 are added after the paired lines, inside the fixed
                        // box x 50..218, y 257..391.
                        strike.cooldown += 26 + n * 3;
                        int x = DrawUtil.randomBetween(50, 218);
                        int y = DrawUtil.randomBetween(257, 391);
                        strike.sprite = new Sprite2(first.sprite);
                        strike.setAction(11);
                        strike.setPos(x, y);
                        this.configureBullet(strike, monster, type);
                        bullets.addElement(strike);
                    }
                    break;
                }
                int startX = monster.posX - side * 112 + stepXA;
                int startY = monster.posY + stepYA;
                first.setAction(11);
                first.setPos(startX, startY);
                this.configureBullet(first, monster, type);
                bullets.addElement(first);
                for (int n = 1; n < 6; n++) {
                    Actor next = new Actor(this);
                    next.cooldown += n * 3;
                    int x = monster.posX - side * 112 + stepXA * (n + 1);
                    int y = monster.posY + stepYA * (n + 1);
                    next.sprite = new Sprite2(first.sprite);
                    next.setAction(11);
                    next.setPos(x, y);
                    this.configureBullet(next, monster, type);
                    bullets.addElement(next);
                }
                break;
            }
            default:
                break;
        }
        // Types 6..9, 59 and any other type with no case and outside these ranges spawn nothing,
        // but dirty is still set.
        if (type >= 50 && type < 54) {
            // a row of four strikes closing in on the player; the direction is type % 50
            for (int n = 0; n < 4; n++) {
                int x = player.posX;
                // Offsets from the player are -47, -12, 23, 58 for the default direction 1.
                // Direction 0 mirrors them from below, 2 comes from the right and 3 from the left.
                int y = player.posY - 82 + 35 * (n + 1);
                int direction = type % 50;
                if (direction == 0) {
                    y = player.posY + 82 - 35 * (n + 1);
                } else if (direction == 2) {
                    x = player.posX + 82 - 35 * (n + 1);
                    y = player.posY;
                } else if (direction == 3) {
                    x = player.posX - 82 + 35 * (n + 1);
                    y = player.posY;
                }
                Actor bullet = new Actor(this);
                bullet.setPos(x, y);
                this.configureBullet(bullet, monster, type);
                // This is set after configureBullet, which leaves cooldown alone. The delays are
                // 0, 8, 16, 24 ticks.
                bullet.cooldown = (byte)(n * 8);
                bullets.addElement(bullet);
            }
        } else if (type >= 56 && type < 59) {
            // two crossing rows of four strikes each
            int pattern = type % 50;
            for (int n = 0; n < 8; n++) {
                int x = player.posX;
                int y = player.posY;
                // n 0..3 form the first row and n 4..7 the second. Pattern 6 crosses on the
                // player. Patterns 7 and 8 give two parallel lines 17 px either side, running in
                // opposite directions.
                if (n >= 4) {
                    if (pattern == 6) {
                        x = player.posX + 82 - 35 * (n % 4 + 1);
                    } else if (pattern == 7) {
                        x = player.posX - 17;
                        y = player.posY - 82 + 35 * (n % 4 + 1);
                    } else if (pattern == 8) {
                        x = player.posX + 82 - 35 * (n % 4 + 1);
                        y = player.posY - 17;
                    }
                } else if (pattern == 6) {
                    y = player.posY - 82 + 35 * (n % 4 + 1);
                } else if (pattern == 7) {
                    x = player.posX + 17;
                    y = player.posY + 82 - 35 * (n % 4 + 1);
                } else if (pattern == 8) {
                    x = player.posX - 82 + 35 * (n % 4 + 1);
                    y = player.posY + 17;
                }
                Actor bullet = new Actor(this);
                bullet.setPos(x, y);
                // Both rows share the delays 0, 8, 16, 24, so matching strikes land together.
                bullet.cooldown = (byte)(n % 4 * 8);
                this.configureBullet(bullet, monster, type);
                bullets.addElement(bullet);
            }
        } else if (type >= 10 && type < 50) {
            // a grid of strikes three columns wide; the layout depends on type / 10
            int count = 9;
            int rowStep = 32;
            int y = player.posY;
            // lastLevelIndex is the default damage base, and targetHeight is the grid's centre column.
            int power = GameWorld.lastLevelIndex;
            // The columns are targetHeight - 36, targetHeight and targetHeight + 36. Tens digit 1 gives 7
            // rows from 80 px above using player.health. Tens digits 2 and 3 give 3 rows down or up.
            // Tens digit 4 gives 6 rows.
            if (type / 10 == 1) {
                count = 21;
                y = player.posY - 80;
                power = player.health;
            } else if (type / 10 == 2) {
                count = 9;
                rowStep = 32;
                y = player.posY;
                power = GameWorld.lastLevelIndex;
            } else if (type / 10 == 3) {
                count = 9;
                rowStep = -32;
                y = player.posY;
                power = GameWorld.lastLevelIndex;
            } else if (type / 10 == 4) {
                count = 18;
                rowStep = 32;
                y = player.posY - 96;
                power = GameWorld.lastLevelIndex;
            }
            for (int n = 0; n < count; n++) {
                Actor bullet = new Actor(this);
                bullet.actorId = (short)type;
                if (type / 10 == 4) {
                    // For tens digit 4, the base moves for n > 8. The rows are then -96, -64, -32,
                    // 22, 54, 86 relative to the player.
                    if (n > count / 2 - 1) {
                        y = player.posY - 74;
                    }
                }
                bullet.setPos(GameWorld.targetHeight - 36 + 36 * (n % 3), y + rowStep * (n / 3));
                bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[7]) + ".sprite", SkillEffect.skillPaths[7]);
                bullet.sprite.setAction(16);
                if (type / 10 == 1) {
                    bullet.maxHp = 0;
                } else {
                    // For downward grids, rows 0, 1, 2 get 3, 2, 1. For the upward grid they get
                    // 0, 1, 2.
                    bullet.maxHp = rowStep > 0 ? (short)(3 - n / 3) : (short)(n / 3);
                }
                bullet.boxWidth = 10;
                bullet.boxHeight = 10;
                bullet.defense = (short)(power + player.damage);
                bullet.hasFixedDepth = true;
                bullet.fixedDepth = 0;
                bullets.addElement(bullet);
            }
        }
        GameWorld.dirty = true;
    }

    private void configureBullet(Actor bullet, Monster monster, int type) {
        // Only subtypes 2 and 3 replace the sprite. Other subtypes keep whatever the caller
        // loaded. actorId, defense and maxHp are always overwritten.
        if (monster.subtype == 2) {
            bullet.sprite = SpriteLoader.loadSprite("/ssattack.sprite", "/ssattack.png");
            bullet.sprite.setAction(0);
        }
        if (monster.subtype == 3) {
            bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[12]) + ".sprite", SkillEffect.skillPaths[12]);
            bullet.sprite.setAction(22);
        }
        bullet.actorId = (short)type;
        bullet.defense = monster.attack;
        bullet.maxHp = monster.maxHp;
        bullet.onStage = false;
    }

    /**
     * This is used by types 1..3. It starts at the monster, uses step 10 and copies the monster's
     * direction.
     */
    private void initBullet(Actor bullet, Monster monster, int type) {
        bullet.setPos(monster.posX, monster.posY);
        bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[11]) + ".sprite", SkillEffect.skillPaths[11]);
        bullet.sprite.setAction(1);
        bullet.dirX = monster.dirX;
        bullet.actorId = (short)type;
        bullet.boxWidth = 10;
        bullet.boxHeight = 10;
        bullet.defense = monster.attack;
        bullet.maxHp = monster.maxHp;
    }

    public void addSkillEffect(SkillEffect effect) {
        skillEffects.addElement(effect);
        dirty = true;
    }

    public void updateChase(Monster monster, int alertLevel, int targetX, int targetY) {
        if (monster.actorMode == 4) {
            if (alertLevel == 1) {
                monster.jumpSpeed = 0;
                monster.walkRate = 0;
            } else if (monster.walkRate < 4 * alertLevel + 2) {
                // alertLevel 1 clears the counters. Higher levels raise walkRate into 4a+2 ..
                // 5a+5, for example 10..15 at level 2.
                monster.walkRate = (byte)DrawUtil.randomBetween(4 * alertLevel + 2, 5 * alertLevel + 5);
            }
            return;
        }
        if (monster.actorMode == 5) {
            return;
        }
        if (monster.actorMode == 2) {
            return;
        }
        // Alert levels 0 and 10 never chase.
        if (alertLevel == 0 || alertLevel == 10) {
            return;
        }
        // With threshold 0, any aligned tick attacks while walkRate is non-negative.
        int threshold = 0;
        if (player.blocked || monster.isOutOfRange(player.posX, player.posY, monster.detectRangeX, monster.detectRangeY)) {
            this.updateIdle(monster);
            return;
        }
        monster.walkRate++;
        int shouldAttack = 0;
        // The player counts as in line horizontally when within attackRangeX and the vertical
        // centres are within half a height plus 2.
        if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < monster.boxHeight / 2 + 2) {
            // dirX 3 faces right, 2 left, 1 down and 0 up.
            if (monster.posX - player.posX <= 0) {
                monster.dirX = 3;
            } else if (monster.posX - player.posX > 0) {
                monster.dirX = 2;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
            if (monster.actorMode != 2) {
                monster.setMode(-1);
            }
        } else if (Math.abs(player.posY - player.boxHeight / 2 - monster.posY - monster.boxHeight / 2) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.boxWidth / 2 + 2) {
            if (monster.posY - player.posY <= 0) {
                monster.dirX = 1;
            } else if (monster.posY - player.posY > 0) {
                monster.dirX = 0;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
            if (monster.actorMode != 2) {
                monster.setMode(-1);
            }
        }
        // This resets every chase tick, so updateIdle's counter starts fresh once the player
        // leaves range.
        monster.animStep = 0;
        if (shouldAttack != 0) {
            monster.setMode(2);
            monster.walkRate = 0;
            monster.jumpSpeed = 0;
            // Subtype 3 sets attackCooldown when randomInt(10) is below 3, subtype 4 when it is below
            // 7, and subtype 5 always.
            if (monster.subtype == 3) {
                if (DrawUtil.randomInt(10) < 3) {
                    monster.attackCooldown = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 4) {
                if (DrawUtil.randomInt(10) < 7) {
                    monster.attackCooldown = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 5) {
                monster.attackCooldown = monster.walkFrames + 1;
            }
        } else if (monster.jumpSpeed > 20) {
            this.moveBack(monster, targetX, targetY);
        }
        monster.jumpSpeed++;
    }

    public void updateChaseTimed(Monster monster, int alertLevel, int targetX, int targetY) {
        if (monster.actorMode == 4) {
            if (alertLevel == 1) {
                monster.jumpSpeed = 0;
                monster.walkRate = 0;
            } else if (monster.walkRate < 4 * alertLevel + 2) {
                monster.walkRate = (byte)DrawUtil.randomBetween(4 * alertLevel + 2, 5 * alertLevel + 5);
            }
            return;
        }
        if (monster.actorMode == 5) {
            return;
        }
        if (alertLevel == 0 || alertLevel == 10) {
            return;
        }
        // A higher alert lowers the wait. Each alert level cuts three ticks after an attack resets
        // walkRate to 0. Idle and moveBack set walkRate to defaultDamage, so the first aligned
        // tick after them already meets the threshold.
        int threshold = Monster.defaultDamage - alertLevel * 3;
        if (player.blocked || monster.isOutOfRange(player.posX, player.posY, monster.detectRangeX, monster.detectRangeY)) {
            this.updateIdle(monster);
            return;
        }
        monster.walkRate++;
        int shouldAttack = 0;
        if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < monster.boxHeight / 2 + 2) {
            if (monster.posX - player.posX <= 0) {
                monster.dirX = 3;
            } else if (monster.posX - player.posX > 0) {
                monster.dirX = 2;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
        } else if (Math.abs(player.posY - player.boxHeight / 2 - monster.posY - monster.boxHeight / 2) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.boxWidth / 2 + 2) {
            if (monster.posY - player.posY <= 0) {
                monster.dirX = 1;
            } else if (monster.posY - player.posY > 0) {
                monster.dirX = 0;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
        }
        monster.animStep = 0;
        if (shouldAttack != 0) {
            monster.setMode(2);
            monster.walkRate = 0;
            monster.jumpSpeed = 0;
            if (monster.subtype == 3) {
                if (DrawUtil.randomInt(10) < 3) {
                    monster.attackCooldown = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 4) {
                if (DrawUtil.randomInt(10) < 7) {
                    monster.attackCooldown = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 5) {
                monster.attackCooldown = monster.walkFrames + 1;
            }
        } else if (monster.jumpSpeed > 20) {
            this.moveBack(monster, targetX, targetY);
        }
        monster.jumpSpeed++;
    }

    private void moveBack(Monster monster, int targetX, int targetY) {
        // After 100 ticks without an attack the monster gives up and stops.
        if (monster.jumpSpeed > 100) {
            monster.jumpSpeed = 0;
            monster.resetFacing(false);
            return;
        }
        monster.walkRate = Monster.defaultDamage;
        // This starts a walk. If already walking and stopped by something, it gives up instead.
        if (monster.actorMode != 1) {
            monster.setMode(1);
        } else if (!monster.moving) {
            monster.jumpSpeed = 0;
            monster.resetFacing(false);
            return;
        }
        // Horizontal moves are chosen only when the vertical gap to the player exceeds a height.
        // Otherwise it moves vertically toward targetY, and it stops within the tolerance.
        if (monster.posX - targetX <= - monster.boxWidth / 2 + 2 && Math.abs(monster.posY - player.posY) > monster.boxHeight) {
            monster.dirX = 3;
        } else if (monster.posX - targetX > monster.boxWidth / 2 - 2 && Math.abs(monster.posY - player.posY) > monster.boxHeight) {
            monster.dirX = 2;
        } else if (monster.posY - targetY <= - monster.boxHeight / 2 + 2) {
            monster.dirX = 1;
        } else if (monster.posY - targetY > monster.boxHeight / 2 - 2) {
            monster.dirX = 0;
        } else {
            monster.resetFacing(false);
        }
    }

    public void updateIdle(Monster monster) {
        monster.jumpSpeed = 0;
        monster.animStep++;
        monster.walkRate = Monster.defaultDamage;
        // Home is a tileSize square centred on homeX/homeY, ±32 px at 64.
        if (DrawUtil.rectOverlap(monster.posX, monster.posY, 1, 1, monster.homeX - tileSize / 2, monster.homeY - tileSize / 2, tileSize, tileSize)) {
            // After 20 idle ticks there is about an even chance each tick to start a walk of 6..10
            // ticks in a random direction 0..3.
            if (monster.actorMode != 1 && monster.animStep >= 20) {
                if (DrawUtil.randomBetween(0, 100) > 50) {
                    return;
                }
                monster.animStep = 0;
                monster.dirX = (byte)DrawUtil.randomBetween(0, 3);
                // rowOffset is static, so every new walk changes the limit for all monsters.
                rowOffset = (byte)DrawUtil.randomBetween(6, 10);
                monster.setMode(1);
            } else if (monster.animStep >= rowOffset || !monster.moving) {
                monster.resetFacing(false);
            }
        } else if (monster.animStep >= 10) {
            // wandered too far from home: walk back
            monster.followingPlayer = true;
            monster.setMode(1);
            monster.setTarget(monster.homeX, monster.homeY);
        }
    }

    public void useSkill(Monster monster, int skill) {
        // While effectsEnabled is false only skill 7 runs. Unknown skills do nothing.
        if (!effectsEnabled) {
            if (skill != 7) {
                return;
            }
        }
        switch (skill) {
            case 7: {
                this.updateActor(monster);
                break;
            }
            case 9: {
                this.updateChaser(monster);
                break;
            }
            case 8: {
                this.updateShooter(monster);
            }
        }
    }

	private void updateActor(Monster monster)
	{
		if (partSprites == null)
		{
			partSprites = new Sprite2[4];
			partSprites[0] = SpriteLoader.loadSprite("niu_part0.sprite", "niu_part0");
			partSprites[1] = SpriteLoader.loadSprite("niu_part1.sprite", "niu_part1");
			partSprites[2] = SpriteLoader.loadSprite("niu_part2.sprite", "niu_part1");
			partSprites[3] = SpriteLoader.loadSprite("niu_part3.sprite", "niu_part1");
		}
		
		
    if (monster != null && monster.hp > 0 && partSprites[0] != null)
    {
      partSprites[0].tick();
      partSprites[0].drawAt(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - 10, monster.posY - camera.getScrollY() - 20);
    }
    
		if (!effectsEnabled)
		{
			return;
		}
		Sprite2 partSprite = null;
		int partIndex = -1;
		if (player.overlaySprite.collidesWithParts(monster.sprite))
		{
			partIndex = player.overlaySprite.getHitPartIndex();
			// Slot 0 is the part drawn every frame, so the hit part index is shifted by one; an
			// index above 2 would run past the four slots.
			partSprite = partSprites[partIndex + 1];
		}
		if (partSprite != null && partIndex != -1)
		{
			if (partSprite.getAction() != monster.getAction())
			{
				partSprite.setAction(monster.getAction());
			}
			partSprite.tick();
			partSprite.drawAt(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY(), monster.posY - camera.getScrollY() + 2);
		}
		monster.walkRate++;
		boolean flagA = false;
		boolean flagB = false;
		if (monster.actorMode == 0)
		{
			int threshold;
			// Below 60% health the first two rolls shrink. At 50 the split is 50% action 1/4, 30%
			// action 7 and 20% projectile. At 30 it is 30%, 30% and 40%.
			if (monster.hp < monster.maxHealth * 60 / 100)
			{
				threshold = 30;
			}
			else
			{
				threshold = 50;
			}
			// A decision is made only every 40 ticks, and only while no extra enemies are active.
			if (monster.walkRate % 40 == 0 && bullets.size() == 0)
			{
				int roll = DrawUtil.randomInt(100);
				if (roll < threshold)
				{
					if (player.posX < monster.posX)
					{
						monster.setAction(1);
					}
					else
					{
						monster.setAction(4);
					}
          spawnAttack(monster, 60);
          monster.setMode(2);
				}
				else if (roll < threshold + 30)
				{
					monster.setAction(7);
          monster.setMode(2);
          spawnAttack(monster, 60);
				}
				else
				{
					monster.setAction(10);
					currentProjectile = new SkillEffect(this, monster);
					currentProjectile.applySkill(14);
					// The range is 15% of the player's max health plus their damage. For example,
					// 2000 and 50 give 300 + 50 = 350. The result is cast to short.
					currentProjectile.range = (short) (player.maxHealth * 150 / 1000 + player.damage);
          addSkillEffect(currentProjectile);
					monster.setMode(3);
					int spawned = 1;
				}
			}
			if (monster.hp <= 0)
			{
        GameCanvas.startBurst(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
				monster.actorMode = 5;
				effectLists = null;
        deathHandled = false;
				playerControl = false;
				player.resetFacing(true);
				monster.setAction(0);
				return;
			}
		}
		else if (monster.actorMode == 2)
		{
			// Each attack is a chain of three actions (1-2-3, 4-5-6, 7-8-9); when the wind-up
			// animation finishes it moves to the middle action.
			if (monster.sprite.advanceRepeat())
			{
				if (monster.getAction() == 1)
				{
					monster.setAction(2);
					monster.setMode(3);
				}
				else if (monster.getAction() == 4)
				{
					monster.setAction(5);
					monster.setMode(3);
				}
				else if (monster.getAction() == 7)
				{
					monster.setAction(8);
					monster.setMode(3);
				}
        setShake(1, 2, 30);
			}
		}
		else if (monster.actorMode == 3)
		{
			if (bullets.size() == 0)
			{
				if (monster.getAction() == 2)
				{
					monster.setAction(3);
				}
				else if (monster.getAction() == 5)
				{
					monster.setAction(6);
          setShake(1, 2, 30);
				}
				else if (monster.getAction() == 8)
				{
					monster.setAction(9);
          setShake(1, 2, 30);
				}
			}
			// The last action of any chain returns the monster to idle once its animation
			// completes.
			if ((monster.getAction() == 3 || monster.getAction() == 6 || monster.getAction() == 9) && monster.sprite.advanceRepeat())
			{
				monster.setAction(0);
        setShake(1, 0, 0);
				monster.setMode(0);
			}
			if (currentProjectile != null && !currentProjectile.running)
			{
				currentProjectile = null;
				monster.setAction(0);
				monster.setMode(0);
			}
		}
		else if (monster.actorMode == 5 && !GameCanvas.burstActive && !deathHandled)
		{
			// death shake finished: reset the level state once
			deathHandled = true;
			resetState();
			playerControl = true;
			// Clearing the slots makes them reload when the next fight starts.
			partSprites = null;
		}
	}

  public void updateChaser(Monster monster)
  {
    monster.frameCounter++;
    if (monster.actorMode == 6)
    {
      return;
    }
    if (monster.actorMode == 0)
    {
      // After a charge ends, idleTimer starts at 1 and the monster waits until it reaches 10,
      // which is nine ticks.
      if (idleTimer >= 1)
      {
        idleTimer++;
        if (idleTimer == 10)
        {
          idleTimer = 0;
          monster.animOffset = 0;
          monster.resetFacing(true);
        }
        return;
      }
      // Action 18 is the low-health summon. When it finishes, it adds enemies 201 and 202 at
      // random spots, and pendingRestart holds the monster in action 19.
      if (monster.getAction() == 18)
      {
        if (monster.sprite.advanceRepeat())
        {
          monster.setAction(19);
          addAnimal(163, 201, DrawUtil.randomBetween(16, 19), DrawUtil.randomBetween(33, 37), 0, true, 0, true);
          addAnimal(163, 202, DrawUtil.randomBetween(16, 19), DrawUtil.randomBetween(33, 37), 0, true, 0, true);
          enemyIds = new int[] {201, 202};
          enemyNumById = 0;
          pendingRestart = true;
        }
        return;
      }
      if (monster.getAction() == 19)
      {
        // Action 19 is held until pendingRestart is cleared.
        if (!pendingRestart)
        {
          monster.resetFacing(true);
        }
        return;
      }
    }
    else
    {
      if (monster.actorMode == 5)
      {
        monster.setAction(16);
        if (!GameCanvas.burstActive && !deathHandled)
        {
          playerControl = true;
          // The first tick after the shake ends only clears the effect lists. The level is reset
          // on the following tick.
          if (monster.attackPhase == 0)
          {
            monster.attackPhase = 1;
            effectLists = null;
          }
          else
          {
            deathHandled = true;
            resetState();
          }
        }
        return;
      }
      if (monster.actorMode == 3)
      {
        if (currentProjectile == null)
        {
          monster.setAction(17);
          currentProjectile = new SkillEffect(this, monster);
          currentProjectile.applySkill(16);
        }
        else
        {
          if (monster.sprite.advanceRepeat())
          {
            addSkillEffect(currentProjectile);
            monster.resetFacing(true);
          }
          // Leaving action 17 drops the pending projectile, whether or not it was added.
          if (monster.getAction() != 17)
          {
            currentProjectile = null;
            monster.animStep++;
          }
        }
        return;
      }
      if (monster.actorMode == 2)
      {
        monster.animOffset = 4;
        monster.setAction(10);
        // After 20 counted attacks the monster goes back to mode 1.
        if (hudMode >= 20)
        {
          hudMode = 0;
          monster.setMode(1);
        }
      }
    }
    if (monster.hp <= 0)
    {
      GameCanvas.startBurst(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
      monster.actorMode = 5;
      effectLists = null;
      deathHandled = false;
      playerControl = false;
      player.resetFacing(true);
      return;
    }
    // Setting walkRate to fallbackDelay skips the cooldown, so a decision happens on this tick.
    if (buildCount > 5)
    {
      buildCount = 0;
      monster.walkRate = fallbackDelay;
    }
    if (player.overlaySprite.collidesWith(monster.sprite) && (monster.actorMode == 0 || monster.actorMode == 1))
    {
      monster.setAction(14);
    }
    if (monster.actorMode == 1 && chasing)
    {
      monster.velocityX = 30;
      monster.velocityY = 30;
      monster.animOffset = 4;
      monster.walkRate = 0;
      monster.jumpSpeed = 0;
      // stop the charge once the remembered target spot is reached
      if (DrawUtil.rectOverlap(monster.posX - monster.boxWidth / 2, monster.posY - monster.boxHeight, monster.boxWidth, monster.boxHeight, targetPos[0] - player.boxWidth / 2 - 6, targetPos[1] - player.boxHeight - 6, player.boxWidth + 12, player.boxHeight + 12))
      {
        monster.velocityX = 4;
        monster.velocityY = 4;
        chasing = false;
        monster.animOffset = 8;
        monster.resetFacing(true);
        idleTimer = 1;
        targetPos = null;
      }
    }
    // Below a quarter of max health there is a 5 in 1000 chance per tick to start the summon.
    if (monster.hp < monster.maxHealth / 4 && DrawUtil.randomInt(1000) < 5)
    {
      monster.setMode(0);
      monster.setAction(18);
      return;
    }
    // walkRate counts up to fallbackDelay as a cooldown between decisions.
    if (monster.walkRate < fallbackDelay)
    {
      monster.walkRate++;
      return;
    }
    boolean roll = false;
    if (DrawUtil.randomInt(1000) < 10)
    {
      roll = true;
    }
    if (roll)
    {
      hudMode = 0;
      // Starting walkRate at 15 shortens the next cooldown to fallbackDelay - 15 ticks.
      monster.walkRate = 15;
      monster.animStep = 0;
      monster.setMode(3);
      return;
    }
    boolean hit = false;
    int targetX = player.posX;
    int targetY = player.posY;
    // While charging, the monster aims at the remembered spot, not the player's current position.
    if (chasing)
    {
      targetX = targetPos[0];
      targetY = targetPos[1];
    }
    // Horizontal lane: the target is within attackRangeX and the vertical centres are closer than
    // the half heights plus 2. For example, heights 40 and 30 allow a gap of up to 36.
    if (Math.abs(targetX - monster.posX) < monster.attackRangeX && Math.abs(targetY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < monster.boxHeight / 2 + player.boxHeight / 2 + 2)
    {
      if (monster.posX - targetX <= 0)
      {
        monster.dirX = 3;
      }
      else if (monster.posX - targetX > 0)
      {
        monster.dirX = 2;
      }
      hit = true;
    }
    // Vertical lane, checked second, so its facing wins when both lanes match.
    if (Math.abs(targetY - monster.posY) < monster.attackRangeY && Math.abs(targetX - monster.posX) < monster.boxWidth / 2 + player.boxWidth / 2)
    {
      if (monster.posY - targetY <= 0)
      {
        monster.dirX = 1;
      }
      else if (monster.posY - targetY > 0)
      {
        monster.dirX = 0;
      }
      hit = true;
    }
    if (hit)
    {
      monster.setMode(2);
      // The target spot is captured only when a charge starts.
      if (!chasing)
      {
        targetPos = new int[2];
        targetPos[0] = player.posX;
        targetPos[1] = player.posY;
      }
      chasing = true;
      hudMode++;
    }
    else if (monster.jumpSpeed > 5)
    {
      byte dir = monster.dirX;
      boolean moved = false;
      monster.animOffset = 0;
      monster.walkRate = fallbackDelay;
      if (monster.actorMode != 1)
      {
        monster.setMode(1);
      }
      if (monster.posX - targetX <= -monster.boxWidth / 2)
      {
        if (isPassable(monster.posX + (monster.velocityX + monster.boxWidth / 2), monster.posY))
        {
          dir = 3;
        }
      }
      else if (monster.posX - targetX > monster.boxWidth / 2)
      {
        if (isPassable(monster.posX - (monster.velocityX + monster.boxWidth / 2), monster.posY))
        {
          dir = 2;
        }
      }
      else if (monster.posY - targetY <= -monster.boxHeight / 2)
      {
        if (isPassable(monster.posX, monster.posY + monster.velocityY + monster.boxHeight / 2))
        {
          dir = 1;
        }
      }
      else if (monster.posY - targetY > monster.boxHeight / 2)
      {
        if (isPassable(monster.posX, monster.posY - monster.boxHeight / 2 - monster.velocityY))
        {
          dir = 0;
        }
      }
      else
      {
        // The target is within half the monster's size on both axes, so there is nothing to step
        // toward.
        monster.resetFacing(false);
      }
      monster.dirX = dir;
    }
    else
    {
      monster.jumpSpeed++;
    }
  }

  public void updateShooter(Monster monster)
  {
    if (monster.actorMode == 6)
    {
      return;
    }
    if (monster.actorMode == 5)
    {
      monster.setAction(16);
      if (!GameCanvas.burstActive && !deathHandled)
      {
        playerControl = true;
        deathHandled = true;
        resetState();
      }
      return;
    }
    if (monster.actorMode == 3)
    {
      if (currentProjectile != null && currentProjectile.running)
      {
        monster.setAction(21);
      }
      else
      {
        monster.setAction(22);
        if (monster.sprite.advanceRepeat())
        {
          currentProjectile = null;
          monster.resetFacing(true);
        }
      }
      return;
    }
    if (monster.actorMode == 2)
    {
      if (monster.dirX == 1)
      {
        monster.setAction(8);
      }
      else if (monster.dirX == 0)
      {
        monster.setAction(10);
      }
      else if (monster.dirX == 2)
      {
        monster.setAction(9);
      }
      else if (monster.dirX == 3)
      {
        monster.setAction(11);
      }
    }
    if (monster.hp <= 0)
    {
      GameCanvas.startBurst(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
      monster.actorMode = 5;
      effectLists = null;
      deathHandled = false;
      playerControl = false;
      player.resetFacing(true);
      return;
    }
    // This is an absolute health threshold, not a share of max health.
    if (monster.hp < 300)
    {
      stepCount = 2;
    }
    if (player.overlaySprite.collidesWith(monster.sprite) && (monster.actorMode == 0 || monster.actorMode == 1))
    {
      // Actions 8 to 11 mirror the current frame count offset by 8.
      monster.setAction(monster.getAction() + 8);
    }
    else
    {
      monster.animOffset = 0;
    }
    if (monster.walkRate < fallbackDelay)
    {
      monster.walkRate++;
      return;
    }
    boolean roll = false;
    if (!monster.isOutOfRange(player.posX, player.posY - player.boxHeight / 2, monster.attackRangeX, monster.attackRangeY))
    {
      // In range, the fire chance is 3 in 1000 per tick, or 10 in 1000 below 300 health.
      int chance = 3;
      if (monster.hp < 300)
      {
        chance = 10;
      }
      if (DrawUtil.randomInt(1000) < chance)
      {
        roll = true;
        currentProjectile = new SkillEffect(this, monster);
        currentProjectile.applySkill(15);
        addSkillEffect(currentProjectile);
      }
    }
    else
    {
      if (DrawUtil.randomInt(1000) < 3)
      {
        roll = true;
        currentProjectile = new SkillEffect(this, monster);
        currentProjectile.applySkill(15);
        addSkillEffect(currentProjectile);
      }
    }
    if (roll)
    {
      hudMode = 0;
      monster.walkRate = 15;
      monster.animStep = 0;
      monster.setMode(3);
      return;
    }
    boolean hit = false;
    if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < monster.boxHeight / 2 + player.boxHeight / 2 + 2)
    {
      if (monster.posX - player.posX <= 0)
      {
        monster.dirX = 3;
      }
      else if (monster.posX - player.posX > 0)
      {
        monster.dirX = 2;
      }
      // Both lane checks increment animStep, so sitting in both lanes fills the 60-tick wait twice
      // as fast.
      if (monster.animStep++ > 60)
      {
        hit = true;
      }
    }
    if (Math.abs(player.posY - monster.posY) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.boxWidth / 2 + player.boxWidth / 2)
    {
      if (monster.posY - player.posY <= 0)
      {
        monster.dirX = 1;
      }
      else if (monster.posY - player.posY > 0)
      {
        monster.dirX = 0;
      }
      if (monster.animStep++ > 60)
      {
        hit = true;
      }
    }
    if (hit)
    {
      monster.setMode(2);
      monster.walkRate = 0;
      monster.jumpSpeed = 0;
      hudMode++;
    }
    else if (monster.jumpSpeed > 20)
    {
      byte dir = monster.dirX;
      boolean moved = false;
      monster.walkRate = fallbackDelay;
      if (monster.actorMode != 1)
      {
        monster.setMode(1);
      }
      if (monster.posX - player.posX <= -monster.boxWidth / 2)
      {
        if (isPassable(monster.posX + (monster.velocityX + monster.boxWidth / 2), monster.posY))
        {
          dir = 3;
        }
      }
      else if (monster.posX - player.posX > monster.boxWidth / 2)
      {
        if (isPassable(monster.posX - (monster.velocityX + monster.boxWidth / 2), monster.posY))
        {
          dir = 2;
         }
      }
      else if (monster.posY - player.posY <= -monster.boxHeight / 2)
      {
        if (isPassable(monster.posX, monster.posY + monster.velocityY + monster.boxHeight / 2))
        {
          dir = 1;
        }
      }
      else if (monster.posY - player.posY > monster.boxHeight / 2)
      {
        if (isPassable(monster.posX, monster.posY - monster.boxHeight / 2 - monster.velocityY))
        {
          dir = 0;
        }
      }
      else
      {
        monster.resetFacing(false);
      }
      monster.dirX = dir;
    }
    else
    {
      monster.jumpSpeed++;
    }
  }

  /**
   * These are static fields, so the reset affects every instance.
   */
  private static void resetState()
  {
    tileData = null;
    mapData = null;
    collisionMap = (short[][]) null;
    currentProjectile = null;
    stage = 0;
    effectsEnabled = true;
    tileMap = (byte[][]) null;
    buildCount = 0;
    hudMode = 0;
  }

  public void paintOverlay(Graphics graphics)
  {
    if (!BeginMidlet.paused)
    {
      switch (loadState)
      {
        case 1:
          loadLevelStep();
          phase++;
          break;
        case 2:
          loadSaveStep();
          phase++;
          break;
      }
    }
    SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 5000);
    if (phase >= 13)
    {
      if (wordLabels != null)
      {
        // wordLabels is read in pairs, so the index cycles over length/2 entries. Six labels give
        // 0, 1, 2, 0, and fewer than two would divide by zero.
        wordIndex = (byte) ((wordIndex + 1) % (wordLabels.length / 2));
      }
      Monster.enemyDb = null;
      DrawUtil.resetTable();
      state = 1;
    }
    int offset = 0;
    int barY = GameCanvas.screenHeight / 2 - 20;
    SpriteLoader.drawFrame(208, GameCanvas.screenWidth / 2, barY, 2);
    // loading bar grows with the phase counter
    int barX = GameCanvas.screenWidth / 2 - 58;
    // The width is phase * 10, capped at 117, so the bar is full from phase 12, one phase before
    // loading completes.
    int min = Math.min(phase * 10, 117);
    SpriteLoader.drawLine(barX, barY + 4, barX + min, barY + 4, 0, 2590463, 5000);
    SpriteLoader.drawLine(barX, barY + 5, barX + min, barY + 5, 0, 909823, 5000);
    SpriteLoader.drawLine(barX, barY + 6, barX + min, barY + 6, 0, 2590463, 5000);
    if (background == null)
    {
      background = SpriteLoader.loadSprite("/word3.sprite", "/word3");
    }
    background.setAction(3);
    background.tick();
    background.drawAt(GameCanvas.screenWidth / 2, barY + 25, 5000);
    // Once loading completes, the sprites are released.
    if (state == 1)
    {
      dialogA = null;
      background = null;
    }
  }

    /**
     * Restores a saved game one phase per call, so every read must follow the same order as the
     * data was written. Phases 2, 6 and 8 read nothing. When critChance is already set, a
     * shorter record is read and the stream is left open.
     */
    private void loadSaveStep() {
        try {
            switch (phase) {
                case 1:
                    SpriteLoader.clearCache();
                    DrawUtil.clearAllScripts();
                    // critChance picks the record shape: set means a short record where only
                    // experience is read for the player and the long block in phase 10 is skipped.
                    if (!critChance) {
                        loadGame();
                    }
                    inputLocked = false;
                    isCastle = false;
                    busy = false;
                    showBalls = false;
                    hintSiteActive = false;
                    particlePos = null;
                    particleSpeed = null;
                    particleLife = null;
                    resetLevelState();
                    GameCanvas.stopMusic(false);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    setShake(0, 2, 0);
                    quakePulses = 0;
                    enemyLoadEnabled = readStream.readBoolean();
                    levelName = readStream.readUTF();
                    currentMapLabel = readStream.readUTF();
                    setLocationName(readStream.readUTF());
                    mapTitle = readStream.readUTF();
                    break;
                case 3:
                    camera = new TileMap();
                    camera.createView(this);
                    camera.loadMap(levelName);
                    camera.parseSection(0);
                    camera.parseSection(1);
                    break;
                case 4:
                    camera.parseSection(2);
                    break;
                case 5:
                    camera.parseSection(3);
                    camera.parseSection(4);
                    camera.setViewSize(GameCanvas.screenWidth,
                            GameCanvas.screenHeight);
                    // These nine fields are read in the same order that a new level sets them in
                    // loadLevelStep phase 5.
                    mapMinX = readStream.readShort();
                    mapMinY = readStream.readShort();
                    mapMaxX = readStream.readShort();
                    mapMaxY = readStream.readShort();
                    showAreaMasked = readStream.readBoolean();
                    showAreaLeft = readStream.readShort();
                    showAreaTop = readStream.readShort();
                    showAreaRight = readStream.readShort();
                    showAreaBottom = readStream.readShort();
                    break;
                case 7:
                    if (player == null) {
                        createPlayer();
                    }
                    player.setPos(readStream.readShort(), readStream.readShort());
                    player.dirX = readStream.readByte();
                    player.flying = readStream.readBoolean();
                    DrawUtil.manaCostOn = readStream.readBoolean();
                    player.setAction(4);
                    if (!critChance) {
                        // The full player record is read only for the long save shape. The short
                        // shape holds just the experience int.
                        readPlayerData(readStream);
                    } else {
                        player.exp = readStream.readInt();
                    }
                    setFlying(player.flying, false);
                    player.resetFacing(true);
                    loadQuests(readStream);
                    break;
                case 9:
                    readSections(readStream);
                    break;
                case 10:
                    playerControl = true;
                    setControlMode(1);
                    centerCamera();
                    lockedFlag = readStream.readBoolean();
                    autoSave = readStream.readBoolean();
                    canAttack = readStream.readBoolean();
                    GameData.autoRecover = readStream.readBoolean();
                    goldPanelOpen = readStream.readBoolean();
                    goldPanelEnabled = readStream.readBoolean();
                    rebuildSpriteList(autoSave);
                    // This block exists only in the long save shape. Everything from here to
                    // loadWorld must keep the writer's order exactly.
                    if (!critChance) {
                        revision = readStream.readInt();
                        backToTown = readStream.readBoolean();
                        if (backToTown) {
                            customTitle = readStream.readUTF();
                            customSubtitle = readStream.readUTF();
                            backPlayerX = readStream.readShort();
                            backPlayerY = readStream.readShort();
                            backPlayerDir = readStream.readByte();
                        }
                        GameData.inputText = readStream.readUTF();
                        GameData.areaInfo = readStream.readUTF();
                        GameData.exploredByArea.clear();
                        // The map count is a signed byte, so at most 127 maps are read. A negative
                        // count reads none.
                        byte len = readStream.readByte();
                        for (int i = 0; i < len; i++) {
                            String mapKey = readStream.readUTF();
                            int rowCount = readStream.readInt();
                            int colCount = readStream.readInt();
                            // Each map is written row by row, rowCount rows of colCount booleans. For
                            // example, 3 by 4 is 12 booleans after the two ints.
                            boolean grid[][] = new boolean[rowCount][colCount];
                            for (int j = 0; j < rowCount; j++) {
                                for (int k = 0; k < colCount; k++) {
                                    grid[j][k] = readStream.readBoolean();
                                }
                            }
                            GameData.exploredByArea.put(mapKey, grid);
                        }
                        // A byte of 1 means a grid follows. Any other value means no grid, and the
                        // previous mapExplored is kept.
                        if (readStream.readByte() == 1) {
                            GameData.mapExplored = new boolean[readStream.readInt()][readStream.readInt()];
                            for (int i = 0; i < GameData.mapExplored.length; i++) {
                                for (int j = 0; j < GameData.mapExplored[0].length; j++) {
                                    GameData.mapExplored[i][j] = readStream.readBoolean();
                                }
                            }
                        }
                        bgOffsetX = readStream.readShort();
                        bgOffsetY = readStream.readShort();
                        mapDescription = readStream.readUTF();
                        mapFlag = readStream.readByte();
                        viewX = readStream.readShort();
                        viewY = readStream.readShort();
                        viewZ = readStream.readShort();
                        viewWidth = readStream.readShort();
                        messageWidth = readStream.readShort();
                        drawSky = readStream.readBoolean();
                        GameWorld.canAttackFreely = readStream.readBoolean();
                        markerCols = new int[0];
                        markerRows = new int[0];
                        markerLabels = new String[0];
                        // The three arrays share one count and are written as a block: all
                        // markerCols, then all markerRows, then all names. A count of zero or less
                        // leaves all three empty.
                        int markerCount = readStream.readInt();
                        if (markerCount > 0) {
                            markerCols = new int[markerCount];
                            markerRows = new int[markerCount];
                            markerLabels = new String[markerCount];
                            for (int i = 0; i < markerCols.length; i++) {
                                markerCols[i] = readStream.readInt();
                            }
                            for (int i = 0; i < markerRows.length; i++) {
                                markerRows[i] = readStream.readInt();
                            }
                            for (int i = 0; i < markerLabels.length; i++) {
                                markerLabels[i] = readStream.readUTF();
                            }
                        }
                        enemyIds = null;
                        if (readStream.readByte() == 1) {
                            enemyIds = new int[readStream.readInt()];
                            for (int i = 0; i < enemyIds.length; i++) {
                                enemyIds[i] = readStream.readInt();
                            }
                        }
                        enemyNum = readStream.readShort();
                        enemyNumById = readStream.readShort();
                        judgeKey = readStream.readUTF();
                        // The script key is always read, but the script is only loaded when this
                        // flag byte is 1.
                        if (readStream.readByte() == 1) {
                            judgeScript = SpriteLoader.loadScript(judgeKey, this);
                        }
                        hpPercent = readStream.readShort();
                        if (readStream.readByte() == 1) {
                            judgedEnemy = findMonsterById(readStream.readShort());
                            // minHp immediately follows the quest id in the stream, so both
                            // shorts are consumed together.
                            judgedEnemy.minHp = readStream.readShort();
                        }
                        skillSlots = null;
                        skillSlots = new SkillEffect[4];
                        // There is one presence byte per slot, four in total. A present slot adds
                        // one more byte holding the skill id.
                        for (int i = 0; i < skillSlots.length; i++) {
                            if (readStream.readByte() == 1) {
                                bindSkill((short) readStream.readByte(), (short) i);
                            }
                        }
                        readGameData(readStream);
                        loadWorld(readStream);
                    }
                    // The loaded music setting is parked in showTitle while music is
                    // forced on, matching the new-level path.
                    showTitle = enemyLoadEnabled;
                    enemyLoadEnabled = true;
                    ScriptManager.currentScript = readStream.readUTF();
                    autoScroll = readStream.readBoolean();
                    hazardsActive = readStream.readBoolean();
                    if (hazardsActive) {
                        hazardAreas = new Vector();
                        byte len = readStream.readByte();
                        for (int i = 0; i < len; i++) {
                            short[] area = {readStream.readShort(), readStream.readShort(), readStream.readShort(), readStream.readShort()};
                            hazardAreas.addElement(area);
                        }
                    }
                    camera.loadTileSets();
                    GameCanvas.playMusic(readStream.readUTF(), -1);
                    // This boolean only chooses between countdownLength and 0. The time already
                    // counted is not stored here.
                    if (readStream.readBoolean()) {
                        setCountdown(countdownLength);
                    } else {
                        setCountdown(0);
                    }
                    // The short works only as a flag. The pause uses the current pauseDuration,
                    // pauseTicks and pauseMode, not values from the stream.
                    if (readStream.readShort() > 0) {
                        setQuake(pauseDuration, pauseTicks, pauseMode);
                    }
                    // critChance is read last, so the record shape chosen at the start of
                    // this load comes from the previous value. The stream is closed only on the
                    // long shape.
                    if (!critChance) {
                        critChance = readStream.readBoolean();
                        soundOn = readStream.readBoolean();
                        // forceSoundOn wins over the stored soundOn.
                        if (forceSoundOn) {
                            soundOn = true;
                        }
                        readStream.close();
                    }
                    // Preloading starts at index 3 and stops before the last entry of digitIds.
                    for (int i = 3; i < DrawUtil.digitIds.length - 1; i++) {
                        SpriteLoader.preloadImage(DrawUtil.digitIds[i]);
                    }
                    SpriteLoader.preloadImage(118);
                    bulletSprite = SpriteLoader.loadSprite(SkillEffect.skillPaths[2] + ".sprite", SkillEffect.skillPaths[2], DrawUtil.debugMode);
                    shadowSprite = SpriteLoader.loadSprite("/xgg.sprite", "xgg", DrawUtil.debugMode);
                    SpriteLoader.preloadImage(SpriteLoader.pendingImage());
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up a freshly entered level one phase per call. Section parsing is spread across phases
     * 3 to 5 so each call does part of the work.
     */
    private void loadLevelStep() {
        switch (phase) {
            case 1:
                SpriteLoader.clearCache();
                alwaysMove = false;
                drawSky = false;
                inputLocked = false;
                isCastle = false;
                busy = false;
                showBalls = false;
                hintSiteActive = false;
                setShake(0, 2, 0);
                quakePulses = 0;
                countdownActive = false;
                autoSave = true;
                GameData.autoRecover = true;
                canMove = true;
                particlePos = null;
                particleSpeed = null;
                particleLife = null;
                // Outside an event call, the pending save-confirm state and the cached "event"
                // stream are dropped. The flag is cleared afterwards, so it affects only one load.
                if (!calledFromEvent) {
                    critChance = false;
                    RecordStream.evictCache("event");
                }
                calledFromEvent = false;
                resetLevelState();
                GameCanvas.stopMusic(false);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                System.gc();
                break;
            case 2:
                SpriteLoader.freeImage(51);
                SpriteLoader.freeImage(45);
                SpriteLoader.freeImage(119);
                SpriteLoader.freeImage(147);
                SpriteLoader.freeImage(148);
                setFlying(false, false);
                break;
            case 3:
                camera = new TileMap();
                camera.createView(this);
                camera.loadMap(levelName);
                camera.parseSection(0);
                break;
            case 4:
                camera.parseSection(1);
                break;
            case 5:
                camera.parseSection(2);
                camera.parseSection(3);
                camera.setViewSize(GameCanvas.screenWidth,
                        GameCanvas.screenHeight);
                autoScroll = true;
                mapMinX = 0;
                mapMinY = 0;
                // mapMaxX and showAreaRight start from the map's pixelWidth, and mapMaxY and
                // showAreaBottom from its pixelHeight. The rest start at zero.
                mapMaxX = camera.pixelWidth;
                mapMaxY = camera.pixelHeight;
                showAreaMasked = false;
                showAreaBottom = camera.pixelHeight;
                showAreaRight = camera.pixelWidth;
                showAreaTop = 0;
                showAreaLeft = 0;
                showTitle = enemyLoadEnabled;
                enemyLoadEnabled = true;
                break;
            case 8:
                // Player control is restored from savedPlayerControl instead of being forced on as the
                // save-load path does, before the level's script goes on (its setControl wins).
                playerControl = savedPlayerControl;
                if (localScript != null) {
                    localScript.setWaiting(true);
                    localScript = null;
                }
                break;
            case 10:
                bulletSprite = SpriteLoader.loadSprite(SkillEffect.skillPaths[2] + ".sprite", SkillEffect.skillPaths[2], DrawUtil.debugMode);
                shadowSprite = SpriteLoader.loadSprite("/xgg.sprite", "xgg", DrawUtil.debugMode);
                for (int i = 3; i < DrawUtil.digitIds.length - 1; i++) {
                    SpriteLoader.preloadImage(DrawUtil.digitIds[i]);
                }
                rebuildSpriteList(autoSave);
                SpriteLoader.preloadImage(118);
                camera.loadTileSets();
                break;
            default:
                break;
        }
        // These four images are reserved after every phase, whichever phase ran.
        SpriteLoader.reserveImage(28);
        SpriteLoader.reserveImage(186);
        SpriteLoader.reserveImage(187);
        SpriteLoader.reserveImage(190);
    }

    /**
     * New items start hidden on layer 16, order 8, and mark the lists dirty.
     */
    public static void addEntity(Item a) {
        // the pick-up box actorsOverlap reads: 16 wide, 8 high
        a.boxWidth = 16;
        a.boxHeight = 8;
        a.visible = false;
        sprites.addElement(a);
        dirty = true;
    }

    public static void addBox(short x, short y, short offX, short offY, short w, short h, short idx) {
        // Each box carries its own hit rectangle, stored as offset x, offset y, width and height.
        Actor ball = new Actor(GameCanvas.mapScene);
        ball.sprite = SpriteLoader.loadSprite("/box1.sprite", "/box1.png");
        ball.setPos(x, y);
        ball.setAction(idx);
        ball.tiles = new short[4];
        ball.tiles[0] = offX;
        ball.tiles[1] = offY;
        ball.tiles[2] = w;
        ball.tiles[3] = h;
        ball.drawLayer = 16;
        ball.drawOrder = 8;
        ball.visible = false;
        addUsedId(ball.sprite.imageIndex);
        balls.addElement(ball);
        dirty = true;
    }

    public void spawnAnimation(short x, short y, short animation) {
        Actor actor = new Actor(this);
        actor.sprite = SpriteLoader.loadSprite("/anima.sprite", "/anima.png");
        actor.defense = animation;
        actor.setPos(x, y);
        addEffect(actor);
    }

    public void addEffect(Actor a) {
        a.drawLayer = 16;
        a.drawOrder = 8;
        a.visible = false;
        addUsedId(a.sprite.imageIndex);
        eventList.addElement(a);
        dirty = true;
    }

    public static void removeEffect(Actor a) {
        // Passing null clears every event effect.
        if (a == null) {
            eventList.removeAllElements();
        } else {
            eventList.removeElement(a);
        }
        dirty = true;
    }

    public static void setEffectsVisible(boolean show) {
        for (int i = eventList.size() - 1; i >= 0; i--) {
            ((Actor) eventList.elementAt(i)).visible = show;
        }
    }

    public void removeEntity(Item a) {
        sprites.removeElement(a);
        dirty = true;
    }

    public void castSkill(int slot) {
        // No cast happens in control states 4 or 5, or while the player's actorMode is 1. When
        // suspended, the call cancels the active skill instead.
        if (Monster.aiMode != 5 && Monster.aiMode != 4 && player.actorMode != 1) {
            if (hideUi) {
                cancelSkill();
                return;
            }
            // While companion is set, no other cast can start. slot must be 0 to 3 to index
            // skillSlots.
            if (canAttack && !player.flying && companion == null) {
                if (skillSlots[slot] != null && player.actorMode != 3 && companion == null) {
                    SkillEffect skill = new SkillEffect(this, player);
                    skill.applySkill(skillSlots[slot].skillId);
                    Unit data = GameData.findSkill(GameData.lifeSkills, skillSlots[slot].skillId);
                    skill.speed = data.cost;
                    skill.range = data.harm;
                    // The mana check applies only when mana costs are enabled. The notice is shown
                    // only if no other notice is queued, so repeated presses don't stack it.
                    if (player.energy < skill.speed && DrawUtil.manaCostOn) {
                        if (GameCanvas.logLines.size() == 0) {
                            GameCanvas.showWordCue("魔法值不够", 2000, 500);
                        }
                    } else {
                        skillSlots[slot].looping = true;
                        SkillEffect.skillUpEffectSprite.setFrame(0);
                        companion = skill;
                        player.setMode(3);
                        // duration 0 uses animStep 0. Every other skill uses animStep 4.
                        if (companion.duration == 0) {
                            player.animStep = 0;
                        } else {
                            player.animStep = 4;
                        }
                        player.attackCooldown = 5;
                        player.moving = false;
                        if (DrawUtil.manaCostOn) {
                            player.changeEnergy(-companion.speed);
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    private void cancelSkill() {
        if (companion != null) {
            companion.running = false;
        }
    }

    /**
     * Counts calls while not suspended. lightLevel changes only when revision equals a threshold
     * exactly, so passing a value by any other route skips that step. After 6000 it stays at 10.
     */
    public static void advanceStage() {
        if (hideUi) {
            return;
        }
        revision++;
        int num = 0;
        // stage thresholds
        switch (revision) {
            case 1:
                num = 1;
                lightLevel = 1;
                break;
            case 50:
                num = 1;
                lightLevel = 2;
                break;
            case 150:
                num = 1;
                lightLevel = 3;
                break;
            case 350:
                num = 1;
                lightLevel = 4;
                break;
            case 600:
                num = 1;
                lightLevel = 5;
                break;
            case 900:
                num = 1;
                lightLevel = 6;
                break;
            case 1500:
                num = 1;
                lightLevel = 7;
                break;
            case 2500:
                num = 1;
                lightLevel = 8;
                break;
            case 4000:
                num = 1;
                lightLevel = 9;
                break;
            case 6000:
                num = 1;
                lightLevel = 10;
                break;
            default:
                break;
        }
    }

    public void drawLevelUp(Graphics graphics) {
        // Banner timing with 17 colours: levelUpBandHeight grows by 10 per frame and is clamped at 33
        // (10, 20, 30, 33). levelUpTicks counts every frame, so shrinking starts once it passes 10.
        if (!levelUpShowing) {
            return;
        }
        // grow the banner, hold it, then shrink it away
        if (levelUpTicks > 10) {
            // The banner shrinks by 10 per frame, for example 33, 23, 13, 3, -7. The leftover
            // value is not reset, so the next banner grows from it.
            levelUpBandHeight -= 10;
            if (levelUpBandHeight <= 0) {
                levelUpShowing = false;
                levelUpTicks = 0;
            }
        } else if (levelUpBandHeight < colorTable.length * 2) {
            levelUpBandHeight += 10;
            if (levelUpBandHeight > colorTable.length * 2 - 1) {
                levelUpBandHeight = (byte) (colorTable.length * 2 - 1);
            }
        }
        short top = (short) (GameCanvas.screenHeight / 4 + 10);
        for (int i = 0; i < colorTable.length; i++) {
            // Band i is 2*i pixels shorter than the one before it. Bands are centred on top and
            // drawn in order, so later colours sit inside earlier ones. On a 320-pixel-high
            // screen, top is 90.
            int height = levelUpBandHeight - 2 * i;
            if (height > 0) {
                SpriteLoader.drawRect((byte) 1, -2, top - height / 2, GameCanvas.screenWidth + 4, height, true, 0, colorTable[i], 5000);
            }
        }
        System.out.println("----------------------升级");
        if (levelUpSprite == null) {
            levelUpSprite = SpriteLoader.loadSprite("update.sprite", "update", DrawUtil.debugMode);
        }
        levelUpSprite.tick();
        levelUpSprite.drawAt(GameCanvas.screenWidth / 2, top + colorTable.length / 2 + 8, 5000);
        // The sprite is dropped when the banner ends so that the next banner loads it again.
        if (!levelUpShowing) {
            levelUpSprite = null;
        } else {
            levelUpTicks++;
        }
    }

    public void setSliding(boolean sliding) {
        GameWorld.slideActive = sliding;
        // Resetting the hold count gives each slide the full pause at its furthest point.
        slideHold = 0;
    }

    public void drawSlide(Graphics graphics) {
        // Once the count is above 5, the timer runs until it passes 30, then the count is cleared.
        // Setting the timer to 40 means a later streak above 5 is cleared on the next call unless
        // comboTimer is lowered elsewhere.
        if (comboCount > 5 && comboTimer++ > 30) {
            comboCount = 0;
            comboTimer = 40;
        }
        if (slideActive) {
            int step = SpriteLoader.getWidth(1);
            if (slidingOut) {
                // The slide moves half a line height per frame. It is clamped at minus one line
                // height, and each clamped frame adds to the hold. With a step of 20, the offsets
                // go -10, -20, then clamp at -20.
                if ((slideOffset -= step / 2) < -step) {
                    slideOffset = (short) -step;
                    slideHold++;
                }
                // After 11 held frames the slide reverses. Reaching offset 0 ends the slide and
                // re-arms slidingOut.
                if (slideHold > 10) {
                    slidingOut = false;
                }
            } else if ((slideOffset += step / 2) >= 0) {
                slideOffset = 0;
                slidingOut = true;
                setSliding(false);
            }
            // At offset 0 the image starts at the right screen edge. The y position scales 99 by
            // screen height over 320.
            slideX = (short) (GameCanvas.screenWidth + slideOffset);
            SpriteLoader.drawIcon(1, slideX, 99 * GameCanvas.screenHeight / 320, 0, 0, 5000);
        }
    }

    /**
     * A new width * height buffer is allocated on every call, e.g. 120 * 160 = 19200 ints.
     * transparent selects an alpha of 0 instead of fully opaque for every pixel.
     */
    public static void fillOverlay(int width, int height, boolean transparent) {
        int idx;
        GameCanvas.pixelBuffer = new int[width * height];
        for (idx = 0; idx < GameCanvas.pixelBuffer.length; ++idx) {
            if (transparent) {
                GameCanvas.pixelBuffer[idx] = 0x000000 + fadeColor;
            } else {
                GameCanvas.pixelBuffer[idx] = 0xff000000 + fadeColor;
            }
        }
    }

    /**
     * Removes at most one queued unit from the effect list per call and rebuilds the sprite list.
     */
    private synchronized void flushPending() {
        int idx;
        int size = deadUnits.size();
        if (dirty || size > 0) {
            idx = 0;
            // Only the first queued unit is removed per call. Any others stay queued and keep
            // triggering a rebuild on later frames until the queue is empty.
            if (idx < size) {
                monsters.removeElement(deadUnits.elementAt(idx));
                deadUnits.removeElementAt(idx);
            }
            rebuildSpriteList(autoSave);
            dirty = false;
        }
    }

    /**
     * Renders the game world for one frame, drawing all overlay layers.
     */
    public void paintScreen(Graphics graphics) {
        int tileInset = GameCanvas.screenWidth / 2;
        int markerY = 93;
        int idx;

        if (toMapEffectActive) {
            if (GameCanvas.pixelBuffer == null) {
                fadeColor = 0;
                fillOverlay(120, 160, toMapEffectFlag);
            }
            if (!toMapEffectFlag) {
                toMapEffectActive = false;
                // Drawing the world under the fade requires clearing toMapEffectActive first.
                // Otherwise this recursive call would take the same branch again and never return.
                // The flag is set back afterwards so the fade continues next frame.
                paintScreen(graphics);
                SpriteLoader.drawOverlay(graphics);
                toMapEffectActive = true;
            }
            // fadePixels returning false ends the effect. The buffer is cleared and loadingScript
            // released, so loadingScript must be non-null whenever the effect runs to completion.
            if (!GameCanvas.fadePixels(graphics, GameCanvas.pixelBuffer, 0, 0, 17, toMapEffectFlag)) {
                toMapEffectActive = false;
                GameCanvas.clearPixelBuffers();
                loadingScript.setWaiting(true);
                loadingScript = null;
            }
        } else {
            if (camera != null) {
                // While the note scene layer is open and the HUD is not hidden, the whole frame is
                // skipped. This includes flushPending, so queued units wait.
                if (GameCanvas.containsLayer(GameCanvas.noteScene) && !GameData.closing) {
                    return;
                }
                camera.paint(graphics);
                if (showAreaMasked) {
                    // The four rectangles mask everything outside the box from showAreaTop to
                    // showAreaBottom and from showAreaLeft - 16 to showAreaRight + 16, in world
                    // coordinates. Sprite 18 is tiled every 32 px along its top and bottom edges.
                    SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, showAreaTop - camera.getScrollY(), true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, 0, showAreaBottom - camera.getScrollY(), screenWidth, GameCanvas.screenHeight - (showAreaBottom - camera.getScrollY()), true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, 0, 0, showAreaLeft - camera.getScrollX() - 16, GameCanvas.screenHeight, true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, showAreaRight - camera.getScrollX() + 16, 0, GameCanvas.screenWidth - (showAreaRight - camera.getScrollX()), GameCanvas.screenHeight, true, 0, 0, 5000);
                    // One extra tile covers the remainder, e.g. a 240 px width needs 240 / 32 + 1
                    // = 8 tiles.
                    int count = GameCanvas.screenWidth / 32 + 1;
                    for (idx = 0; idx < count; ++idx) {
                        SpriteLoader.drawFrame(18, idx * 32, showAreaTop - camera.getScrollY(), 0);
                        SpriteLoader.drawIcon(18, idx * 32, showAreaBottom - camera.getScrollY(), 4, 1, 5000);
                    }
                }
                drawNotice(tileInset, markerY);
            }
            
            drawHammers(graphics);
            drawSprites(graphics);
            updateItems(graphics);
            drawStars(graphics);
            updateBallEffects(graphics);
            drawEffects(graphics);
            removeFinished();
            drawMessage(graphics);
            drawLevelUp(graphics);
            drawSlide(graphics);
            drawBanner(graphics);
            if (showBalls) {
                drawParticles(graphics);
            }
            if (drawPlayerState) {

                // While the player stands under the panels, the status panel slides up 10 px per
                // frame to -80. The gold panel slides left 12 px per frame to -60, and both slide
                // back when the player leaves.
                if (player.posY - camera.getScrollY() - 40 < SpriteLoader.getHeight(51) && player.posX - 15 - camera.getScrollX() < SpriteLoader.getWidth(51)) {
                    statusPanelY -= 10;
                    if (statusPanelY < -80) {
                        statusPanelY = -80;
                    }
                    if (goldPanelOpen) {
                        goldPanelX -= 12;
                        if (goldPanelX < -60) {
                            goldPanelX = -60;
                        }
                    }
                } else {
                    statusPanelY += 10;
                    if (statusPanelY >= 0) {
                        statusPanelY = 0;
                    }
                    if (goldPanelOpen) {
                        goldPanelX += 12;
                        if (goldPanelX >= 0) {
                            goldPanelX = 0;
                        }
                    } else {
                        goldPanelX -= 12;
                        if (goldPanelX < -60) {
                            goldPanelX = -60;
                        }
                    }
                }
                
                // A hidden gold panel is forced fully off-screen regardless of the slide state.
                if(!goldPanelEnabled){
                    goldPanelX = -60;
                }
                
                drawStatusPanel(graphics, 0, 0 + statusPanelY);
                drawGoldPanel(graphics, 0 + goldPanelX, 0);
                if (!OptionPanel.panelOpen) {
                    drawSkillSlots(graphics);
                }
                
            }
            if (currentHit != null) {
                int barColor;
                if (currentHit.kind == SkillEffect.kindDouble) {
                    barColor = 16725504;
                } else if (currentHit.kind == SkillEffect.kindTriple) {
                    barColor = 54015;
                } else {
                    barColor = 12369084;
                }
                // The hit panel slides in from the right by 25 px per frame until blockSize reaches
                // 0.
                blockSize = (short) Math.max(0, blockSize -= 25);
                drawPanel(GameCanvas.screenWidth - blockBase + blockSize, GameCanvas.screenHeight - 55, currentHit.displayName, currentHit.health, currentHit.maxHealth, blockBase, barColor);
                attackStep++;
                // The hit panel stays up for 21 frames or until the target's health drops to 0.
                // blockSize is reset so the next hit slides in again.
                if (attackStep > 20 || currentHit.health <= 0) {
                    blockSize = blockBase;
                    attackStep = 0;
                    currentHit = null;
                }
            }
            // -1 disables the range box. A value of 0 only advances the counter, so the box first
            // appears one frame later.
            if (sortKey >= 0) {
                if (sortKey < 1) {
                    ++sortKey;
                } else {
                    SpriteLoader.drawRect((byte) 1, rangeValue - 15 - camera.getScrollX(), statValue - 17 - camera.getScrollY(), 42, 180, true, 0, 16317688, hintLevel);
                }
            }
            updateArrow();
            drawMessages(graphics, GameCanvas.screenWidth - 1, GameCanvas.screenHeight / 2);
            drawAnnotations(player.posX - camera.getScrollX(), player.posY - camera.getScrollY());
            drawTitle(graphics);
            if (busy) {
            }
            if (activeDialog != null) {
                activeDialog.tick();
                activeDialog.drawAt(player.posX - camera.scrollX, player.posY - camera.scrollY - player.sprite.getPartHeight(0) - 3, 5000);
            }
            drawDialog(dialogX, dialogY, dialogW, dialogMode, panelSubtitle);
            
            if(bonusSprite!=null && bonusShown){
                int bx = dialogX + dialogW / 2;
                int by = dialogY + dialogMode / 2 + 10;
                bonusSprite.drawAt(bx, by, 5000);
                SpriteLoader.drawText("收集成功", bx, by + 4, 2, -1, 5000);
            }
            
            updateHint();
            drawCurtain(graphics);
            flushPending();
        }
    }

    /**
     * Registers a new marker at the given tile position.
     *
     * @param x tile column of the marker
     * @param y tile row of the marker
     */
    public void addPoint(int x, int y) {
        
        // markerCols and markerRows are parallel arrays, and each call grows both by one with a full copy.
        // markerLabels is indexed by the same markerIndex, so one label must be added per point, in the
        // same order.
        int[] newA = new int[markerCols.length + 1];
        System.arraycopy(markerCols, 0, newA, 0, markerCols.length);
        newA[newA.length - 1] = x;
        markerCols = newA;
        
        int[] newB = new int[markerRows.length + 1];
        System.arraycopy(markerRows, 0, newB, 0, markerRows.length);
        newB[newB.length - 1] = y;
        markerRows = newB;
    }

    /**
     * Appends a textual label that will be displayed for the most recently added marker.
     *
     * @param label text to display in the banner
     */
    public void addLabel(String label) {
        String[] names = new String[markerLabels.length + 1];
        System.arraycopy(markerLabels, 0, names, 0, markerLabels.length);
        names[names.length - 1] = label;
        markerLabels = names;
    }

    /**
     * Determines whether a marker exists at the given tile offset from the player.
     *
     * @param x horizontal tile delta to test
     * @param y vertical tile delta to test
     * @return true if a marker is located at the provided delta
     */
    public boolean isAtMarker(int x, int y) {
        int idx;
        for (idx = 0; idx < markerCols.length; ++idx) {
            // Offsets are relative to the player's current tile. With duplicate points the first
            // match wins, and markerIndex is updated as a side effect.
            if (player.getCol() + x == markerCols[idx] && player.getRow() + y == markerRows[idx]) {
                markerIndex = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all markers and labels and hides the banner.
     */
    public void clearMarkers() {
        // bannerPending, bannerHiding and bannerX are left as they are, so a banner in mid-slide
        // keeps its position.
        markerCols = null;
        markerRows = null;
        markerCols = new int[0];
        markerRows = new int[0];
        markerLabels = null;
        markerLabels = new String[0];
        markerIndex = 0;
        bannerVisible = false;
    }

    /**
     * Renders the info banner associated with the current marker, if any.
     *
     * @param graphics drawing context that receives the banner elements
     */
    public void drawBanner(Graphics graphics) {
        if (bannerVisible) {

            // The width is the label width plus 35 px of padding and icon. For example, 4
            // characters at charWidth 12 give 83, and on a 240 px screen targetX is 162. The
            // banner then slides 20 px (targetX / 8) per frame.
            short width = (short) (markerLabels[markerIndex].length() * GameCanvas.charWidth + 10 + 16 + 4 + 5);

            short height = (short) (GameCanvas.fontHeight + 14);
            
            short targetX = (short) (GameCanvas.screenWidth - width + 5);
            
             if (bannerHiding) {
                // Once bannerX passes the screen width it snaps to exactly screenWidth. That exact
                // value is what ends the hide and clears the banner.
                bannerX = (short) (bannerX < GameCanvas.screenWidth ? bannerX + targetX / 8 : GameCanvas.screenWidth);
                if (bannerX == GameCanvas.screenWidth) {
                    bannerHiding = false;
                    bannerHoldTicks = 0;
                    bannerVisible = false;
                }
            } else {
                bannerX -= targetX / 8;
                if (bannerX <= targetX) {
                    bannerX = targetX;
                }
                // The 20-frame countdown runs only after the banner is fully in and the player has
                // left the marker.
                if (bannerX == targetX && bannerPending) {
                    ++bannerHoldTicks;
                    if (bannerHoldTicks >= 20) {
                        bannerHiding = true;
                        bannerPending = false;
                    }
                }
            }

            GameData.drawFrame((short) 13, bannerX, bannerY, width, height, 2105884);

            SpriteLoader.drawIcon(6, bannerX + 5 + 8 + 2, bannerY + height / 2, 3, 0, 5000);
            SpriteLoader.drawText(markerLabels[markerIndex], bannerX + 5 + 16 + 4, bannerY + 7, 0, 16777215, 5000);
        }
    }

    /**
     * After a short warm-up, shows the banner while the player stands on a marker
     * and lets it hide once the player has left.
     */
    public void updateHint() {
        // hintTimer is capped at 50 so the byte never wraps. Markers are ignored for the first 50
        // calls.
        hintTimer = ++hintTimer > 50 ? (byte) 50 : hintTimer;
        if (hintTimer < 50) {
            return;
        }
        if (isAtMarker(0, 0)) {
            bannerVisible = true;
        } else if (bannerVisible) {
            bannerPending = true;
        }
    }

    /**
     * Draws the title texts and dismisses them on key press once the timer has run out.
     */
    private void drawTitle(Graphics graphics) {
        if (titleVisible) {
            DrawUtil.drawTextWithWidth(titleText, screenWidth / 2, GameData.offsetY + 15, 176, 2, 7874576);
            DrawUtil.drawTextWithWidth(subtitleText, screenWidth / 2, GameData.offsetY + 25 + GameCanvas.fontHeight * 2, 176, 2, 7874576);
            // A key press is accepted only once titleTimer has reached 0. Before that, presses do
            // not dismiss the title.
            if (titleTimer > 0) {
                --titleTimer;
            } else if (KeyState.consumeKey(131136)) {
                titleVisible = false;
                titleText = null;
                subtitleText = null;
                playerControl = true;
                canMove = true;
            }
        }
    }

    // Moves collected balls towards the player and plays the pickup effect on arrival.
    private void updateBallEffects(Graphics graphics) {
        short playerX = player.posX;
        short playerY = player.posY;
        // The loop walks backwards so that removing an arrived ball does not skip the next one.
        for (int idx = balls.size() - 1; idx >= 0; idx--) {
            Actor ball = (Actor) balls.elementAt(idx);
            if (ball.moving) {
                ball.hasFixedDepth = true;
                ball.fixedDepth = 5010;
                // The step is half the remaining gap, capped at flyStepMax only on the positive
                // side. A ball 100 px right of the player moves 16, one 6 px right moves 3, and
                // one 100 px left moves 50.
                short stepX = (short) Math.min(flyStepMax, (ball.posX - playerX) / 2);
                short stepY = (short) Math.min(flyStepMax, (ball.posY - playerY) / 2);
                int offX = 0, offY = 0;
                ball.hp = player.posX;
                ball.attack = player.posY;

                ball.setPos(ball.posX - stepX + offX, ball.posY - stepY + offY);
                // A ball counts as arrived within 5 px on both axes. Each arrival spawns a fresh
                // pickup sprite and releases eventScript.
                if (Math.abs(ball.posX - player.posX) <= 5 && Math.abs(ball.posY - player.posY) <= 5) {
                    balls.removeElement(ball);
                    dirty = true;
                    Sprite2 ballSprite = SpriteLoader.loadSprite("/ballEffect.sprite", "/ballEffect.png");
                    ballSprite.setPosition(player.posX, player.posY);
                    if (eventScript != null) {
                        eventScript.setWaiting(true);
                        eventScript = null;
                    }
                    addObject(ballSprite);
                }
            }

        }
    }

    // Moves dropped items towards the gold counter and credits them on arrival.
    private void updateItems(Graphics graphics) {

        // While no anima effect runs, the target follows the camera. Items therefore fly toward a
        // fixed screen point at scroll plus (animaTargetOffsetX, animaTargetOffsetY), i.e. 8 px right and 18
        // px down of the view's corner.
        if (!animaActive) {
            animaTargetX = (short) camera.scrollX;
            animaTargetY = (short) camera.scrollY;

        }
        for (int idx = eventList.size() - 1; idx >= 0; idx--) {
            Actor item = (Actor) eventList.elementAt(idx);
            if (item.moving) {
                item.sprite.setAction(1);
                item.hasFixedDepth = true;
                item.fixedDepth = 5010;

                Sprite2 itemSprite = new Sprite2(item.sprite);

                itemSprite.setPosition(item.posX, item.posY);

                itemSprite.setAction(2);

                // A copy of the item sprite is queued every frame the item moves. This leaves a
                // trail that is drawn and dropped below once each copy reaches its last frame.
                arrows.addElement(itemSprite);

                short stepX = (short) Math.min(flyStepMax, (item.posX - (animaTargetX + animaTargetOffsetX)) / 2);
                short stepY = (short) Math.min(flyStepMax, (item.posY - (animaTargetY + animaTargetOffsetY)) / 2);
                short offX = 0, offY = 0;
                // item.hp and item.attack hold the camera scroll from the previous frame. The
                // difference shifts the item with the camera along the axis selected by
                // player.dirX, 3 for horizontal and 1 for vertical.
                if (!animaActive) {
                    switch (player.dirX) {
                        case 1:
                            offX = 0;
                            offY = (short) (camera.scrollY - item.attack);
                            break;
                        case 3:
                            offX = (short) (camera.scrollX - item.hp);
                            offY = 0;
                            break;
                        default:
                            offX = 0;
                            offY = 0;
                            break;
                    }
                    item.hp = (short) camera.scrollX;
                    item.attack = (short) camera.scrollY;
                }
                item.setPos(item.posX - stepX + offX, item.posY - stepY + offY);
                if (Math.abs(item.posX - (animaTargetX + animaTargetOffsetX)) <= 5 && Math.abs(item.posY - (animaTargetY + animaTargetOffsetY)) <= 5) {
                    // The item's defense value is the amount credited to dropGold on arrival.
                    player.dropGold += item.defense;
                    eventList.removeElement(item);
                    dirty = true;
                    hintActive = true;
                }
            }

        }
        // animaScript is released only after the last flying item has arrived.
        if (eventList.size() == 0 && animaScript != null) {
            animaScript.setWaiting(true);
            animaScript = null;
        }

        for (int idx = arrows.size() - 1; idx >= 0; idx--) {
            Sprite2 arrow = (Sprite2) arrows.elementAt(idx);
            arrow.drawAt(arrow.getPosX() - camera.getScrollX(), arrow.getPosY() - camera.getScrollY(), 5010);
            if (arrow.isLastFrame()) {
                arrows.removeElement(arrow);
            } else {
                arrow.tick();
            }
        }

    }

    private void drawHammers(Graphics graphics) {

        Prop prop;
        
        for (int idx = buildingVector.size() - 1; idx >= 0; idx--) {
            prop = (Prop) buildingVector.elementAt(idx);
            // Props are scanned from the end. The first matching prop with type 0 or less stops
            // the scan, so earlier entries are not drawn that frame.
            if (prop.kind == Prop.kindMtongB) {
                if (prop.type > 0) {
                    // Types 1 and 2 map to action 0, types 3 and 4 to action 1, and so on.
                    prop.sprite.setAction(prop.type - 1 >> 1);
                    if (player.actorMode == 8 && prop.equals(player.hitbox)) {
                        short barX = (short) (prop.posX - prop.sprite.getWidth() / 2 - camera.scrollX);
                        short barY = (short) (prop.posY - 33 - camera.scrollY);
                        short barW = (short) (prop.sprite.getWidth());
                        SpriteLoader.drawRect((byte) 1, barX, barY, barW, 3, true, 4, 4532775, 4990);
                        SpriteLoader.drawRect((byte) 1, barX + 1, barY - 1, barW - 2, 1, true, 4, 6437686, 4990);
                        // The fill is gatherTimer * (barW - 2) / gatherTime, so gatherTime must
                        // be non-zero.
                        SpriteLoader.drawRect((byte) 1, barX + 1, barY - 1, player.gatherTimer * (barW - 2) / player.gatherTime, 1, true, 4, 65535, 4990);
                    } else {
                        short[] bounds = prop.sprite.getBounds();
                        // The prop's bounds are widened by 16 px on each side before testing
                        // overlap with the player's movement box.
                        if (DrawUtil.rectOverlap(prop.posX + bounds[0] - 16, prop.posY + bounds[1] - 16, bounds[2] + 32, bounds[3] + 32, player.posX - player.boxWidth / 2, player.posY - player.boxHeight / 2, player.boxWidth, player.boxHeight)) {
                            if (hammerSprite == null) {
                                hammerSprite = SpriteLoader.loadSprite("/hammer.sprite", "/hammer.png");
                            }
                            hammerSprite.drawAt(prop.posX + prop.sprite.getPointX(0, prop.sprite.getAction(), prop.sprite.getFrame()) - camera.scrollX, prop.posY + prop.sprite.getPointY(0, prop.sprite.getAction(), prop.sprite.getFrame()) - camera.scrollY, prop.posY + 1);
                            hammerSprite.tick();
                        } else {
                            if (flashSprite == null) {
                                flashSprite = SpriteLoader.loadSprite("/flash.sprite", "/flash.png");
                            }
                            flashSprite.drawAt(prop.posX - camera.getScrollX(), prop.posY - camera.getScrollY() - 3, prop.posY + 1);
                        }
                    }
                } else {
                    break;
                }
            }
        }
        if (flashSprite != null) {
            flashSprite.tick();
        }

    }

    private void drawStars(Graphics graphics) {
        Item item;
        int idx;
        for (idx = sprites.size() - 1; idx >= 0; --idx) {
            item = (Item) sprites.elementAt(idx);
            if (starFieldSprite == null) {
                starFieldSprite = SpriteLoader.loadSprite("/star.sprite", "/star.png");
            }
            starFieldSprite.drawAt(item.posX - camera.getScrollX() + 3, item.posY - 16 - camera.getScrollY(), item.posY - camera.getScrollY());
            int baseX = item.posX - camera.getScrollX();
            int baseY;
            if (item.state == 4) {
                baseY = item.posY - camera.getScrollY() - 4;
            } else {
                baseY = item.posY - camera.getScrollY() - 2;
            }
            int width = item.sprite.getWidth();
            // Five lines of widths width-4, width-2, width, width-2, width-4 form the oval shadow.
            // State 4 raises it by 2 px.
            SpriteLoader.drawLine(baseX - (width - 4) / 2, baseY - 2, baseX + (width - 4) / 2, baseY - 2, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 2) / 2, baseY - 1, baseX + (width - 2) / 2, baseY - 1, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - width / 2, baseY, baseX + width / 2, baseY, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 2) / 2, baseY + 1, baseX + (width - 2) / 2, baseY + 1, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 4) / 2, baseY + 2, baseX + (width - 4) / 2, baseY + 2, 0, 3615785, 0);
        }
        // The shared star sprite advances only on even frameCounter values, i.e. at half speed.
        if (starFieldSprite != null && frameCounter % 2 == 0) {
            starFieldSprite.tick();
        }
    }

    private void drawNotice(int x, int y) {

        if (locationChanged && Transition.finished) {

            boolean showLabel = true;
            if (noticeWidth < 172) {
                noticeWidth += 28;
                showLabel = false;
            }

            noticeWidth = (short) (GameCanvas.screenWidth + 8);

            // The box height grows and shrinks in steps of (fontHeight + 2) / 4 starting from 0.
            // Because of this it lands exactly on 0 again. For example, with fontHeight 14 it goes
            // 4, 8, 12, 16 and back down.
            if (noticeTicks > 20) {
                showLabel = false;
                noticeHeight -= (GameCanvas.fontHeight + 2) / 4;
                if (noticeHeight == 0) {
                    locationChanged = false;
                }
            } else if (noticeHeight < GameCanvas.fontHeight + 2) {
                noticeHeight += (GameCanvas.fontHeight + 2) / 4;
                showLabel = false;
            }

            SpriteLoader.drawRect((byte) 1, x - noticeWidth / 2, y - noticeHeight / 2, noticeWidth, noticeHeight, true, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - noticeWidth / 2 - 1, y - noticeHeight / 2 - 1, noticeWidth + 1, noticeHeight + 1, false, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - noticeWidth / 2 - 2, y - noticeHeight / 2 - 2, noticeWidth + 3, noticeHeight + 3, false, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - noticeWidth / 2 - 3, y - noticeHeight / 2 - 3, noticeWidth + 5, noticeHeight + 5, false, 0, 14407125, 5000);

            if (showLabel) {
                // noticeTicks counts the frames the label has been shown. After 20, the box
                // starts to close.
                ++noticeTicks;
                if (noticeTicks > 20) {
                }
                String label = defaultMapLabel;
                // A leading "#" is not displayed.
                if (label.startsWith("#")) {
                    label = label.substring(1);
                }
                SpriteLoader.drawText(label, x, y - GameCanvas.fontHeight / 2, 2, 16776960, 5000);
            }

        }

    }

    // Shows a blinking arrow at the screen edge pointing towards an off-screen target.
    private void updateArrow() {

        if (hintSiteActive) {

            // A target already on screen ends the hint at once.
            if (DrawUtil.rectOverlap(hintX - camera.getScrollX(), hintY - camera.getScrollY(), 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                System.out.println("目标在屏幕内...");
                hintSiteActive = false;
                return;
            }

            if (hintArrowSprite == null) {
                hintArrowSprite = SpriteLoader.loadSprite("/arrow.sprite", "arrow");
            }
            // The timer makes the arrow blink. Starting from 18 it shows for 17 frames, then hides
            // until the value passes -100, about 102 frames.
            arrowTimer--;
            if (arrowTimer <= 0) {
                if (arrowTimer < -100) {
                    arrowTimer = 18;
                }
                return;
            }

            int dir = 0;
            int startOffset = 0;
            int spanX = 64;
            int spanY = 70;
            int sideOffset = 43;
            int edgeMargin = 50;
            
            int dx = player.posX - hintX;
            int dy = player.posY - hintY;

            // The dominant axis picks the direction and ties go horizontal. A positive dx means
            // the target lies left of the player, so the arrow is drawn at the left edge.
            if (Math.abs(player.posX - hintX) >= Math.abs(player.posY - hintY)) {
                if (dx > 0) {
                    dir = 2;
                } else {
                    dir = 3;
                }
            } else {
                if (dy > 0) {
                    dir = 0;
                } else {
                    dir = 1;
                }
            }

            hintArrowSprite.setAction(dir);
            hintArrowSprite.tick();
            switch (dir) {
                case 0:
                    hintArrowSprite.drawAt(GameCanvas.screenWidth / 2, edgeMargin + 2, 5000);
                    break;
                case 1:
                    hintArrowSprite.drawAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 5000);
                    break;
                case 2:
                    hintArrowSprite.drawAt(edgeMargin / 2 + 2, GameCanvas.screenHeight / 2 + sideOffset / 2 , 5000);
                    break;
                case 3:
                    hintArrowSprite.drawAt(GameCanvas.screenWidth - edgeMargin / 2 - 2, GameCanvas.screenHeight / 2 + sideOffset / 2, 5000);
                    break;
                default:
                    break;
            }

        }
    }

    private void drawPanel(int x, int y, String text, int value, int max, int barW, int barColor) {

        int h = 23 + GameCanvas.fontHeight;

        SpriteLoader.drawLine(x, y - h + 1, x, y - 1, 0, 0, 5000);

        SpriteLoader.drawLine(x + 1, y - h, x + barW - 1, y - h, 0, 0, 5000);

        SpriteLoader.drawLine(x + barW, y - h + 1, x + barW, y - 1, 0, 0, 5000);

        SpriteLoader.drawLine(x + 1, y, x + barW - 1, y, 0, 0, 5000);

        SpriteLoader.drawRect((byte) 1, x + 1, y - h + 1, barW - 2, h - 2, false, 0, 16777215, 5000);
        SpriteLoader.drawRect((byte) 1, x + 2, y - h + 2, barW - 4, h - 4, false, 0, 16777215, 5000);
        SpriteLoader.drawRect((byte) 1, x + 2, y - h + 2, barW - 4, h - 3, false, 0, 11316394, 5000);

        SpriteLoader.drawRect((byte) 1, x + 3, y - h + 2, barW - 2, h - 4, true, 0, 2237213, 5000);

        SpriteLoader.drawRect((byte) 1, x + 8, y - 6 - 6, barW - 17, 5, false, 0, 7566698, 5000);
        SpriteLoader.drawRect((byte) 1, x + 9, y - 7 - 4, barW - 19, 3, false, 0, 2237213, 5000);
        SpriteLoader.drawRect((byte) 1, x + 10, y - 8 - 2, barW - 20, 2, true, 0, 4606014, 5000);

        // The fill width is value * (barW - 20) / max. max must be non-zero, and value above max
        // overdraws the track. For example, barW 64, value 30 and max 120 give 11 px.
        SpriteLoader.drawRect((byte) 1, x + 10, y - 8 - 2, value * (barW - 20) / max, 2, true, 0, 16759094, 5000);

        SpriteLoader.drawText(text, x + barW / 2, y - 17, 6, barColor, 5000);
    }

    private void drawAnnotations(int x, int y) {
        if (annotations != null) {
            // Annotation codes are drawn from last to first. The shared sprite is loaded on first
            // use.
            for (int index = annotations.size() - 1; index >= 0; --index) {
                switch (((Integer) annotations.elementAt(index)).intValue()) {
                    case 2:
                        if (annotationSprite == null) {
                            annotationSprite = SpriteLoader.loadSprite("/ann.sprite", "/ann.png");
                        }

                        annotationSprite.setAction(1);
                        annotationSprite.tick();
                        annotationSprite.drawAt(x, y + 20, 5000);
                        break;
                    case 8200:
                        SpriteLoader.drawTile(53, x, y - 40, 0, 0, 22, 22, 6, 0, 5000);
                        break;
                    case 16896:
                        SpriteLoader.drawTile(53, x, y + 10, 44, 0, 22, 22, 2, 0, 5000);
                        break;
                    case 32800:
                        SpriteLoader.drawTile(53, x - 35, y - 22, 22, 0, 22, 22, 2, 0, 5000);
                        break;
                    case 65664:
                        SpriteLoader.drawTile(53, x + 35, y - 22, 66, 0, 22, 22, 2, 0, 5000);
                        break;
                    case 131136:
                        if (annotationSprite == null) {
                            annotationSprite = SpriteLoader.loadSprite("/ann.sprite", "/ann.png");
                        }

                        annotationSprite.setAction(0);
                        annotationSprite.tick();
                        annotationSprite.drawAt(x, y + 20, 5000);
                }
            }
        }

    }

    /**
     * Fills the screen every other frame. The flash ends once frameCounter passes flashDuration;
     * with flashDuration 0 it never ends here.
     */
    private void drawFlashEffect() {
        if (bossDead) {
            if (this.frameCounter % 2 == 0) {
                SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, flashColor, 5000);
            }

            if (flashDuration != 0 && this.frameCounter > flashDuration) {
                bossDead = false;
                flashDuration = 0;
            }
        }

    }

    /**
     * While blackScreenOn is set, both bars grow by blackScreenAlpha per frame until they reach
     * blackScreenValue, and then the waiting script is marked done. Otherwise both values shrink
     * until blackScreenValue is 1 or less. For example, alpha 3 and value 60 take 20 frames to
     * close.
     */
    private void drawCurtain(Graphics graphics) {
        int bottomY;
        if (blackScreenKeep) {
            if (blackScreenOn) {
                drawPlayerState = false;
                if (blackScreenTimer < blackScreenValue) {
                    blackScreenTimer += blackScreenAlpha;
                } else if (this.localScript != null) {
                    this.localScript.setWaiting(true);
                    this.localScript = null;
                }
            } else if (blackScreenValue > 1) {
                blackScreenValue -= blackScreenAlpha;
                blackScreenTimer -= blackScreenAlpha;
            } else if (this.localScript != null) {
                this.localScript.setWaiting(true);
                this.localScript = null;
                drawPlayerState = true;
            }

            SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, blackScreenTimer, true, 0, 0, 5000);
            // The bottom bar mirrors the top one, measured up from the bottom edge.
            bottomY = GameCanvas.screenHeight - blackScreenTimer;
            SpriteLoader.drawRect((byte) 1, 0, bottomY, GameCanvas.screenWidth, blackScreenTimer, true, 0, 0, 5000);
        }

    }

    private void drawEffects(Graphics graphics) {
        int j = skillEffects.size();

        int index;
        SkillEffect effect;
        for (index = 0; index < j; ++index) {
            effect = (SkillEffect) skillEffects.elementAt(index);
            if (effect != null) {
                effect.render(graphics);
            }
        }

        if (effectLists != null) {
            for (index = 0; index < effectLists.length; ++index) {
                if (effectLists[index] != null) {
                    for (j = effectLists[index].size() - 1; j >= 0; --j) {
                        Sprite2[] pair = (Sprite2[]) effectLists[index].elementAt(j);
                        int px = pair[0].getPosX();
                        int py = pair[0].getPosY();
                        // The sprite is drawn at screen coordinates (world minus scroll). Its
                        // world position is then restored so the next frame starts from the same
                        // place.
                        pair[0].drawAt(px - camera.getScrollX(), py - camera.getScrollY(), 5000);
                        pair[0].setPosition(px, py);
                        if (pair[1] != null) {
                            pair[1].tick();
                            pair[1].drawAt(px - camera.getScrollX(), py - camera.getScrollY(), 5000);
                            pair[1].setPosition(px, py);
                        }
                    }
                }
            }
        }

    }

    /**
     * flagBytes runs parallel to floatingTexts, with one counter per text, decremented every
     * frame. A text appears once its counter reaches 0 or less and is removed below -20. A counter
     * starting at 0 shows for 21 frames. The loop runs backward so that removing an entry does not
     * shift entries still to be visited.
     */
    private void drawMessages(Graphics graphics, int x, int y) {
        for (int index = floatingTexts.size() - 1; index >= 0; --index) {
            --flagBytes[index];
            if (flagBytes[index] <= 0) {
                String text = (String) floatingTexts.elementAt(index);
                // The text is drawn twice, offset by one pixel, to give it a shadow. Each older
                // index sits fontHeight + 2 pixels higher.
                SpriteLoader.drawText(text, x, y + 1 - (GameCanvas.fontHeight + 2) * index, 1, 3551178, 5000);
                SpriteLoader.drawText(text, x - 1, y - (GameCanvas.fontHeight + 2) * index, 1, 16777215, 5000);
                if (flagBytes[index] < -20) {
                    floatingTexts.removeElementAt(index);
                    // The array is shrunk by one around index so that it stays aligned with
                    // floatingTexts after removeElementAt.
                    byte[] oldBytes = flagBytes;
                    flagBytes = new byte[flagBytes.length - 1];
                    System.arraycopy(oldBytes, 0, flagBytes, 0, index);
                    System.arraycopy(oldBytes, index + 1, flagBytes, index, flagBytes.length - index);
                }
            }
        }

    }

    private void drawSprites(Graphics graphics) {
        int index;
        if (actors != null) {
            index = actors.length;

            for (int k = 0; k < index; ++k) {
                if (actors[k] != null && actors[k].onStage) {
                    actors[k].draw(actors[k].posX - camera.getScrollX(), actors[k].posY - camera.getScrollY());
                }
            }
        }

        // Drops are updated as well as drawn each frame. The loop runs backward over the vector.
        for (index = dropList.size() - 1; index >= 0; --index) {
            Actor drop = (Actor) dropList.elementAt(index);
            drop.update();
            drop.draw(drop.posX - camera.getScrollX(), drop.posY - camera.getScrollY());
        }

    }

    /**
     * Takes at most what dropGold holds and never goes below zero. For example, dropGold 30 and
     * amount 50 leave 0 and show -30. Nothing happens when dropGold is 0 or amount is 0.
     */
    public void deductValue(int amount, int type) {
        int shown = 0;
        if (player.dropGold > 0 && amount != 0) {
            if (player.dropGold >= amount) {
                player.dropGold -= amount;
                shown = -amount;
            } else {
                int previousGold = player.dropGold;
                player.dropGold = 0;
                shown = -previousGold;
            }

            if (type == 2) {
                animaSprite.setAction(1);
            }

            goldEffects.addElement(new FloatText(this, type, shown));
        }

    }

    private void drawGoldPanel(Graphics graphics, int x, int y) {
        int offset = 4;
        // Right-aligns up to five digits at 7 px each: "123" gives (5 - 3) * 7 = 14. More than
        // five digits makes the shift negative.
        int digitShift = (5 - ("" + player.dropGold).length()) * 7;
        animaSprite.tick();
        animaSprite.drawAt(x, y + 53 + offset, 5000);
        // The action 1 set by deductValue goes back to 0 once the animation has repeated.
        if (animaSprite.advanceRepeat() && animaSprite.getAction() == 1) {
            animaSprite.setAction(0);
        }

        // Half the height difference between the two images, used to center the digits vertically.
        short centerOffset = (short) (SpriteLoader.getHeight(221) - SpriteLoader.getHeight(149) >> 1);
        int textX = x + digitShift + 16;
        int textY = y + 47 + centerOffset + offset;
        DrawUtil.drawDigitStringAligned(149, "" + player.dropGold, textX, textY, 7, 7, 5000, 0, 0);

        for (int k = 0; k < goldEffects.size(); ++k) {
            FloatText text = (FloatText) goldEffects.elementAt(k);
            if (text != null) {
                // A float text takes the panel's text row as its starting Y only once, so its
                // later movement is not reset.
                if (text.posY == 0) {
                    text.posY = (short) textY;
                }

                text.posX = (short) x;
                text.render();
            }
        }

    }

    private void drawStatusPanel(Graphics graphics, int x, int y) {
        SpriteLoader.drawIcon(51, x, y, 0, 0, 5000);
        int size;
        int segY;
        int segX;
        if (player.exp != 0) {
            // The experience bar has 17 segments on a 3 px stride, rounded down. For example, exp
            // 50 of 100 fills 8. expForNextLevel must not be 0.
            size = 17 * player.exp / player.expForNextLevel();
            segY = 0;
            segX = 0;

            for (int k = 0; k < size; ++k) {
                segX = x + 62 + k * 3;
                segY = y + 35;
                SpriteLoader.drawRect((byte) 1, segX, segY, 2, 1, true, 0, 16768132, 5000);
                SpriteLoader.drawRect((byte) 1, segX, segY + 1, 2, 2, true, 0, 16755720, 5000);
            }
        }

        size = SpriteLoader.getWidth(45);
        // The bar width scales with health / maxHealth, and the next one with energy / maxEnergy. Both
        // maxima must be nonzero.
        SpriteLoader.drawTile(45, x + 53, y + 9, 0, 0, player.health * size / player.maxHealth, SpriteLoader.getHeight(45), 0, 0, 5000);
        size = SpriteLoader.getWidth(119);
        SpriteLoader.drawTile(119, x + 55, y + 24, 0, 0, player.energy * size / player.maxEnergy, SpriteLoader.getHeight(119), 0, 0, 5000);
        DrawUtil.drawDigitStringAligned(147, "" + player.health + "/" + player.maxHealth, x + 93, y + 4, 6, 7, 5000, -1, 0);
        DrawUtil.drawDigitStringAligned(147, "" + player.energy + "/" + player.maxEnergy, x + 82, y + 19, 6, 7, 5000, -1, 0);
        DrawUtil.drawDigitStringAligned(148, "" + player.level, x + 51, y + 36, 10, 12, 5000, -2, 2);
        // The mark is drawn for a single frame, and then the flag and the timer are cleared.
        if (this.hintActive) {
            SpriteLoader.drawFrame(222, x + 3, y + 12, 0);
            this.hintActive = false;
            this.lastHint = 0;
        }

    }

    /**
     * Centers the view on the player, then clamps it. mapMinX is the left limit,
     * mapMinY the top, mapMaxX the right edge and mapMaxY the bottom edge. The min calls come
     * after the max calls, so on a map smaller than the screen the right and bottom limits win.
     */
    public void centerCamera() {
        if (player == null) {
            return;
        }

        followTargetPoint = false;
        int left = player.posX - GameCanvas.screenWidth / 2;
        int top = player.posY - GameCanvas.screenHeight / 2;
        left = Math.max(left, mapMinX);
        top = Math.max(top, mapMinY);
        left = Math.min(left, mapMaxX - GameCanvas.screenWidth);
        top = Math.min(top, mapMaxY - GameCanvas.screenHeight);
        camera.setScroll(left, top);
        cameraMode = 2;
        cameraTarget = player;
    }

    /**
     * Clears the location counters and sets locationChanged. isCastle is true only for an exact
     * match of the name.
     */
    public static void setLocationName(String name) {
        defaultMapLabel = name;
        noticeWidth = 0;
        noticeHeight = 0;
        noticeTicks = 0;
        locationChanged = true;
        if (name.equals("\u738b\u57ce")) {
            isCastle = true;
        } else {
            isCastle = false;
        }

    }

    /**
     * Deleting the record before opening it keeps bytes from an older save from staying behind.
     * The section order here (map, game data, world, then the trailing fields) is the order the
     * loader expects. Returns false when the slot or the slot names could not be stored.
     */
    public boolean saveGame(int slot) {
        readStream = new RecordStream();
        RecordStream.delete(savePrefix + slot);
        readStream.open(savePrefix + slot, 6);
        writeMapData(readStream);
        writeGameData(readStream);
        saveWorld(readStream);

        boolean stored = true;
        try {
            readStream.writeUTF(ScriptManager.currentScript);
            // While the cursor is hidden, the saved cursor state is written in place of
            // autoScroll. A reload therefore restores the value from before the cursor was hidden.
            if (GameCanvas.cursorHidden) {
                readStream.writeBoolean(GameCanvas.savedCursorState);
            } else {
                readStream.writeBoolean(autoScroll);
            }

            readStream.writeBoolean(hazardsActive);
            int count;
            int i;
            short[] entry;
            if (hazardsActive) {
                // The count is written as a single byte, so only its low 8 bits are kept. Each
                // entry is four shorts.
                count = hazardAreas.size();
                readStream.writeByte(count);

                for (i = 0; i < count; ++i) {
                    entry = (short[]) hazardAreas.elementAt(i);
                    readStream.writeShort(entry[0]);
                    readStream.writeShort(entry[1]);
                    readStream.writeShort(entry[2]);
                    readStream.writeShort(entry[3]);
                }
            }

            readStream.writeUTF(GameCanvas.musicPath);
            readStream.writeBoolean(countdownActive);
            readStream.writeShort(quakePulses);
            readStream.writeBoolean(critChance);
            readStream.writeBoolean(soundOn);
        } catch (IOException e) {
            e.printStackTrace();
            stored = false;
        }

        stored = readStream.close() && stored;
        // The slot label is built after the record is closed, from the current level and map
        // label.
        names[slot] = "\u7b49\u7ea7 " + player.level + "   " + defaultMapLabel;
        System.out.println("-----" + defaultMapLabel);
        return saveGame() && stored;
    }

    /**
     * A missing record shows a message and returns false. Otherwise this only resets the layers
     * and sets loadState to 2; the data itself is read later through applyLoadState.
     */
    public boolean loadGame(int slot) {
        readStream = new RecordStream();
        if (!readStream.open(savePrefix + slot, 1)) {
            GameCanvas.showMessage("\u6ca1\u6709\u5b58\u6863");
            return false;
        } else {
            critChance = false;
            RecordStream.evictCache("event");
            GameCanvas.resetLayers();
            GameData.dataReady = true;
            this.loadState = 2;
            setState(0);
            GameCanvas.pushLayer(this);
            return true;
        }
    }

    /**
     * Writes the inventory as a fixed sequence that readGameData mirrors field by field. Each slot
     * starts with a marker byte: 0 for empty, 1 for an item followed by its fields. Errors are
     * printed and writing stops partway.
     */
    private static void writeGameData(RecordStream stream) {
        try {
            int n;
            for (n = 0; n < Item.equippedItems.length; ++n) {
                if (Item.equippedItems[n] == null) {
                    stream.writeByte(0);
                } else {
                    stream.writeByte(1);
                    stream.writeByte(Item.equippedItems[n].state);
                    stream.writeShort(Item.equippedItems[n].actorId);
                    stream.writeByte(Item.equippedItems[n].quality);
                    if (Item.equippedItems[n].state == 0) {
                        stream.writeShort(Item.equippedItems[n].attackPower);
                        stream.writeShort(Item.equippedItems[n].magicDamage);
                        stream.writeShort(Item.equippedItems[n].speedBonus);
                        stream.writeByte(Item.equippedItems[n].socketCount);
                        stream.writeByte(Item.equippedItems[n].tiles[0]);
                    } else if (Item.equippedItems[n].state == 1) {
                        stream.writeShort(Item.equippedItems[n].defensePower);
                        stream.writeByte(Item.equippedItems[n].socketCount);
                        stream.writeByte(Item.equippedItems[n].tiles[0]);
                    }
                }
            }

            stream.writeByte(Item.shortcutIndex);
            n = Item.weaponBag.length;
            System.out.println("\u4fdd\u5b58\u7269\u54c1\u6570\u91cf      " + n);
            stream.writeShort(n);

            for (int i = 0; i < n; ++i) {
                if (Item.weaponBag[i] == null) {
                    stream.writeByte(0);
                } else {
                    stream.writeByte(1);
                    stream.writeByte(Item.weaponBag[i].state);
                    stream.writeShort(Item.weaponBag[i].actorId);
                    // Type 4 items store amount in the int field and all other types store
                    // quality. The reader passes either one to createItem as its third argument.
                    if (Item.weaponBag[i].state == 4) {
                        stream.writeInt(Item.weaponBag[i].amount);
                    } else {
                        stream.writeInt(Item.weaponBag[i].quality);
                    }

                    if (Item.weaponBag[i].state == 0) {
                        stream.writeShort(Item.weaponBag[i].attackPower);
                        stream.writeShort(Item.weaponBag[i].magicDamage);
                        stream.writeShort(Item.weaponBag[i].speedBonus);
                        stream.writeByte(Item.weaponBag[i].socketCount);
                        stream.writeByte(Item.weaponBag[i].tiles[0]);
                    } else if (Item.weaponBag[i].state == 1) {
                        stream.writeShort(Item.weaponBag[i].defensePower);
                        stream.writeByte(Item.weaponBag[i].socketCount);
                        stream.writeByte(Item.weaponBag[i].tiles[0]);
                    }

                    stream.writeByte(Item.weaponBag[i].count);
                }
            }

            stream.writeInt(Item.gold);
            stream.writeInt(Item.goldLockA);
            n = Item.bag.length;
            stream.writeShort(n);

            for (int i = 0; i < n; ++i) {
                if (Item.bag[i] == null) {
                    stream.writeByte(0);
                } else {
                    stream.writeByte(1);
                    stream.writeByte(Item.bag[i].state);
                    stream.writeShort(Item.bag[i].actorId);
                    if (Item.bag[i].state == 4) {
                        stream.writeInt(Item.bag[i].amount);
                    } else {
                        stream.writeInt(Item.bag[i].quality);
                    }

                    // Bag entries keep only attackPower or defensePower, unlike weapon bag entries, so
                    // the two record layouts differ.
                    if (Item.bag[i].state == 0) {
                        stream.writeShort(Item.bag[i].attackPower);
                    } else if (Item.bag[i].state == 1) {
                        stream.writeShort(Item.bag[i].defensePower);
                    }

                    stream.writeByte(Item.bag[i].count);
                }
            }

            int slotCount = Item.toolSlots.length;
            stream.writeInt(slotCount);

            Item item;
            for (int i = 0; i < Item.toolSlots.length; ++i) {
                item = Item.toolSlots[i];
                if (item == null) {
                    stream.writeByte(0);
                } else {
                    stream.writeByte(1);
                    stream.writeByte(item.state);
                    stream.writeShort(item.actorId);
                    stream.writeByte(item.count);
                }
            }

            slotCount = Item.sideSlots.length;
            stream.writeInt(slotCount);

            for (int i = 0; i < Item.sideSlots.length; ++i) {
                item = Item.sideSlots[i];
                if (item == null) {
                    stream.writeByte(0);
                } else {
                    stream.writeByte(1);
                    stream.writeByte(item.state);
                    stream.writeShort(item.actorId);
                    stream.writeByte(item.count);
                }
            }

            stream.writeInt(Item.spentGold);
            stream.writeInt(Item.goldLockB);

            // Only the level fields are written, with no count in front, so the reader depends on
            // GameData.lifeSkills having the same length.
            for (int i = 0; i < GameData.lifeSkills.length; ++i) {
                stream.writeBoolean(GameData.lifeSkills[i].unlocked);
                stream.writeByte(GameData.lifeSkills[i].tier);
                stream.writeByte(GameData.lifeSkills[i].rank);
                stream.writeShort(GameData.lifeSkills[i].cost);
                stream.writeShort(GameData.lifeSkills[i].harm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the fields in exactly the order writeGameData writes them. Adding, removing or
     * resizing one field on either side shifts every later read. An exception is only printed,
     * which leaves whatever was read so far in place.
     */
    private void readGameData(RecordStream stream) {
        try {
            // The reader always allocates four equipment slots, so a save must hold exactly four
            // equipment entries.
            Item.equippedItems = new Item[4];

            for (int i = 0; i < Item.equippedItems.length; ++i) {
                if (stream.readByte() == 1) {
                    Item.equippedItems[i] = Item.createItem(stream.readByte(), stream.readShort(), stream.readByte());
                    if (Item.equippedItems[i].state == 0) {
                        Item.equippedItems[i].attackPower = stream.readShort();
                        Item.equippedItems[i].magicDamage = stream.readShort();
                        Item.equippedItems[i].speedBonus = stream.readShort();
                        Item.equippedItems[i].socketCount = stream.readByte();
                        Item.equippedItems[i].tiles = new short[1];
                        Item.equippedItems[i].tiles[0] = (short) stream.readByte();
                    } else if (Item.equippedItems[i].state == 1) {
                        Item.equippedItems[i].defensePower = stream.readShort();
                        Item.equippedItems[i].socketCount = stream.readByte();
                        Item.equippedItems[i].tiles = new short[1];
                        Item.equippedItems[i].tiles[0] = (short) stream.readByte();
                    }
                }
            }

            Item.shortcutIndex = stream.readByte();
            // The stored shortcut index is still read here so the stream moves past that byte; the
            // next line then replaces it with 16.
            Item.shortcutIndex = 16;
            short weaponCount = stream.readShort();
            Item.weaponBag = new Item[weaponCount];
            System.out.println("\u52a0\u8f7d\u7269\u54c1\u7684\u6570\u91cf -----------------------------    " + weaponCount);

            for (int i = 0; i < weaponCount; ++i) {
                if (stream.readByte() == 1) {
                    Item.weaponBag[i] = Item.createItem(stream.readByte(), stream.readShort(), stream.readInt());
                    if (Item.weaponBag[i].state == 0) {
                        Item.weaponBag[i].attackPower = stream.readShort();
                        Item.weaponBag[i].magicDamage = stream.readShort();
                        Item.weaponBag[i].speedBonus = stream.readShort();
                        Item.weaponBag[i].socketCount = stream.readByte();
                        Item.weaponBag[i].tiles = new short[1];
                        Item.weaponBag[i].tiles[0] = (short) stream.readByte();
                    } else if (Item.weaponBag[i].state == 1) {
                        Item.weaponBag[i].defensePower = stream.readShort();
                        Item.weaponBag[i].socketCount = stream.readByte();
                        Item.weaponBag[i].tiles = new short[1];
                        Item.weaponBag[i].tiles[0] = (short) stream.readByte();
                    }

                    Item.weaponBag[i].count = stream.readByte();
                }
            }

            Item.gold = stream.readInt();
            Item.goldLockA = stream.readInt();
            short bagCount = stream.readShort();
            // The bag array is sized from Item.bagSize, while the loop reads the stored bagCount
            // entries.
            Item.bag = new Item[Item.bagSize];

            for (int i = 0; i < bagCount; ++i) {
                if (stream.readByte() == 1) {
                    Item.bag[i] = Item.createItem(stream.readByte(), stream.readShort(), stream.readInt());
                    if (Item.bag[i].state == 0) {
                        Item.bag[i].attackPower = stream.readShort();
                    } else if (Item.bag[i].state == 1) {
                        Item.bag[i].defensePower = stream.readShort();
                    }

                    Item.bag[i].count = stream.readByte();
                }
            }

            int toolCount = stream.readInt();
            // The tool slots start empty and are refilled through Item.addItem (kind 7), once per
            // stored unit. For example, a stored count of 3 adds the same item three times.
            Item.toolSlots = new Item[toolCount];

            for (int i = 0; i < toolCount; ++i) {
                if (stream.readByte() != 0) {
                    Item item = Item.createItem(stream.readByte(), stream.readShort(), 0);
                    byte amount = stream.readByte();

                    for (int j = 0; j < amount; ++j) {
                        Item.addItem(item, 7);
                    }
                }
            }

            int sideCount = stream.readInt();
            // The side slots are rebuilt like the tool slots, but through Item.addItem kind 9.
            Item.sideSlots = new Item[sideCount];

            for (int i = 0; i < sideCount; ++i) {
                if (stream.readByte() != 0) {
                    Item item = Item.createItem(stream.readByte(), stream.readShort(), 0);
                    byte amount = stream.readByte();

                    for (int j = 0; j < amount; ++j) {
                        Item.addItem(item, 9);
                    }
                }
            }

            Item.spentGold = stream.readInt();
            Item.goldLockB = stream.readInt();
            // The level count is not stored. initLifeSkills must run first so that
            // GameData.lifeSkills holds the units the save was written from.
            GameData.initLifeSkills();

            for (int i = 0; i < GameData.lifeSkills.length; ++i) {
                GameData.lifeSkills[i].unlocked = stream.readBoolean();
                GameData.lifeSkills[i].tier = stream.readByte();
                GameData.lifeSkills[i].rank = stream.readByte();
                GameData.lifeSkills[i].cost = stream.readShort();
                GameData.lifeSkills[i].harm = stream.readShort();
            }

            GameData.initCombatSkills();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

   /**
    * Writes the whole save record. The order and width of each field is the save layout, and the
    * loading side must read exactly the same sequence. Any exception is printed and ends writing
    * wherever it happened, so the stream keeps a partial record.
    */
   private void writeMapData(RecordStream stream) {
      try {
         stream.writeBoolean(enemyLoadEnabled);
         stream.writeUTF(levelName);
         stream.writeUTF(currentMapLabel);
         stream.writeUTF(defaultMapLabel);
         stream.writeUTF(mapTitle);
         stream.writeShort(mapMinX);
         stream.writeShort(mapMinY);
         stream.writeShort(mapMaxX);
         stream.writeShort(mapMaxY);
         stream.writeBoolean(showAreaMasked);
         stream.writeShort(showAreaLeft);
         stream.writeShort(showAreaTop);
         stream.writeShort(showAreaRight);
         stream.writeShort(showAreaBottom);
         stream.writeShort(player.posX);
         stream.writeShort(player.posY);
         stream.writeByte(player.dirX);
         stream.writeBoolean(player.flying);
         stream.writeBoolean(DrawUtil.manaCostOn);
         this.writePlayerData(stream);
         this.saveQuests(stream);
         writeAllSections(stream);
         stream.writeBoolean(lockedFlag);
         stream.writeBoolean(autoSave);
         stream.writeBoolean(canAttack);
         stream.writeBoolean(GameData.autoRecover);
         stream.writeBoolean(goldPanelOpen);
         stream.writeBoolean(goldPanelEnabled);
         stream.writeInt(revision);
         stream.writeBoolean(backToTown);
         if (backToTown) {
            stream.writeUTF(customTitle);
            stream.writeUTF(customSubtitle);
            stream.writeShort(backPlayerX);
            stream.writeShort(backPlayerY);
            stream.writeByte(backPlayerDir);
         }

         stream.writeUTF(GameData.inputText);
         stream.writeUTF(GameData.areaInfo);
         // The number of grids is written in a single byte, and the reader must read it at that
         // same width.
         stream.writeByte(GameData.exploredByArea.size());
         Enumeration e = GameData.exploredByArea.keys();
         int i;
         int j;
         if (e != null) {
            while(e.hasMoreElements()) {
               String key = (String)e.nextElement();
               stream.writeUTF(key);
               boolean[][] grid = (boolean[][])GameData.exploredByArea.get(key);
               stream.writeInt(grid.length);
               // Every row is assumed to have row 0's length. A grid with no rows throws here, and
               // writing stops partway through the record.
               stream.writeInt(grid[0].length);

               for(i = 0; i < grid.length; ++i) {
                  for(j = 0; j < grid[0].length; ++j) {
                     stream.writeBoolean(grid[i][j]);
                  }
               }
            }
         }

         // A 0 byte marks the absence of a wall grid. A 1 byte is followed by its size and cells.
         if (GameData.mapExplored == null) {
            stream.writeByte(0);
         } else {
            stream.writeByte(1);
            stream.writeInt(GameData.mapExplored.length);
            stream.writeInt(GameData.mapExplored[0].length);

            for(i = 0; i < GameData.mapExplored.length; ++i) {
               for(j = 0; j < GameData.mapExplored[0].length; ++j) {
                  stream.writeBoolean(GameData.mapExplored[i][j]);
               }
            }
         }

         stream.writeShort(this.bgOffsetX);
         stream.writeShort(this.bgOffsetY);
         stream.writeUTF(this.mapDescription);
         stream.writeByte(this.mapFlag);
         stream.writeShort(this.viewX);
         stream.writeShort(this.viewY);
         stream.writeShort(this.viewZ);
         stream.writeShort(this.viewWidth);
         stream.writeShort(messageWidth);
         stream.writeBoolean(drawSky);
         stream.writeBoolean(canAttackFreely);
         // Only this length is stored. markerRows and markerLabels are written with no count of their own, so
         // the reader must take all three lengths from this one value.
         stream.writeInt(this.markerCols.length);
         if (this.markerCols != null && this.markerCols.length > 0) {
            for(i = 0; i < this.markerCols.length; ++i) {
               stream.writeInt(this.markerCols[i]);
            }

            for(i = 0; i < this.markerRows.length; ++i) {
               stream.writeInt(this.markerRows[i]);
            }

            for(i = 0; i < this.markerLabels.length; ++i) {
               stream.writeUTF(this.markerLabels[i]);
            }
         }

         if (this.enemyIds != null) {
            stream.write(1);
            stream.writeInt(this.enemyIds.length);

            for(i = 0; i < this.enemyIds.length; ++i) {
               stream.writeInt(this.enemyIds[i]);
            }
         } else {
            stream.write(0);
         }

         stream.writeShort(enemyNum);
         stream.writeShort(enemyNumById);
         stream.writeUTF(this.judgeKey);
         // Only whether a judge script exists is saved, not its contents.
         if (judgeScript != null) {
            stream.writeByte(1);
         } else {
            stream.writeByte(0);
         }

         stream.writeShort(hpPercent);
         // A presence byte comes first, and when an enemy is present its posY and minHp follow.
         if (judgedEnemy != null) {
            stream.writeByte(1);
            stream.writeShort(judgedEnemy.posY);
            stream.writeShort(judgedEnemy.minHp);
         } else {
            stream.writeByte(0);
         }

         // Every skill slot writes a presence byte, and filled slots add the skill id as a byte.
         // The slot count is fixed by the array length.
         for(i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] != null) {
               stream.writeByte(1);
               stream.writeByte(this.skillSlots[i].skillId);
            } else {
               stream.writeByte(0);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void writePlayerData(RecordStream stream) {
      try {
         stream.writeUTF(player.displayName);
         stream.writeShort(player.level);
         stream.writeInt(player.exp);
         stream.writeInt(player.health);
         stream.writeInt(player.maxHealth);
         stream.writeShort(player.maxHp);
         stream.writeShort(player.energy);
         stream.writeShort(player.maxEnergy);
         stream.writeShort(player.attack);
         stream.writeShort(player.defense);
         stream.writeShort(player.vitality);
         stream.writeShort(player.strengthLevel);
         stream.writeShort(player.agilityLevel);
         stream.writeShort(player.wisdomLevel);
         stream.writeShort(player.dropGold);
         stream.writeShort(player.attackBonus);
         stream.writeShort(player.skillDefense);
         stream.writeShort(player.attackSpeed);
         stream.writeShort(player.armor);
         stream.writeShort(player.damage);
         stream.writeShort(player.dirY);

         int i;
         // These fixed-size tables are written without counts. readPlayerData reads the same
         // number of entries back from each array's length, so the lengths must match between save
         // and load.
         for(i = 0; i < actionTable.length; ++i) {
            stream.writeByte(actionTable[i]);
         }

         // This is a constant placeholder. readPlayerData reads it and discards it, so it only
         // keeps the layout.
         stream.writeShort(1);
         stream.writeByte(player.attackLevel);

         for(i = 0; i < bonusPoints.length; ++i) {
            stream.writeShort(bonusPoints[i]);
         }

         for(i = 0; i < tierPoints.length; ++i) {
            stream.writeShort(tierPoints[i]);
         }

         for(i = 0; i < tierLevels.length; ++i) {
            stream.writeShort(tierLevels[i]);
         }

         // readPlayerData reads these two strings back in this order, weapon first and then
         // effect.
         stream.writeUTF(player.bodySprite.imagePath);
         stream.writeUTF(player.overlaySprite.imagePath);
         stream.writeByte(Monster.expMultiplier);
         stream.writeShort(Monster.killCount);
         stream.writeShort(Monster.deathCount);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the hero with a fixed size of 16x10 and full energy of 100, then passes it to
    * setPlayer.
    */
   public void createPlayer() {
      Monster hero = new Monster(this);
      hero.boxHeight = 10;
      hero.boxWidth = 16;
      hero.maxEnergy = 100;
      hero.energy = 100;
      hero.sprite = SpriteLoader.loadSprite("/actor1.sprite", "/actor1.png");
      hero.setBodySprite(SpriteLoader.loadSprite("/sword.sprite", "sword0_5", DrawUtil.debugMode));
      hero.setOverlaySprite(SpriteLoader.loadSprite("/effect.sprite", "effect_5_9", DrawUtil.debugMode));
      hero.loadActor();
      this.setPlayer(hero);
   }

   private void readPlayerData(RecordStream stream) {
      try {
         player.displayName = stream.readUTF();
         player.level = stream.readShort();
         player.exp = stream.readInt();
         player.health = stream.readInt();
         player.maxHealth = stream.readInt();
         player.maxHp = stream.readShort();
         player.energy = stream.readShort();
         player.maxEnergy = stream.readShort();
         player.attack = stream.readShort();
         player.defense = stream.readShort();
         player.vitality = stream.readShort();
         player.strengthLevel = stream.readShort();
         player.agilityLevel = stream.readShort();
         player.wisdomLevel = stream.readShort();
         player.dropGold = stream.readShort();
         player.attackBonus = stream.readShort();
         player.skillDefense = stream.readShort();
         player.attackSpeed = stream.readShort();
         player.armor = stream.readShort();
         player.damage = stream.readShort();
         player.dirY = (byte) stream.readShort();

         int i;
         for(i = 0; i < actionTable.length; ++i) {
            actionTable[i] = stream.readByte();
         }

         // This discards the placeholder short written by writePlayerData.
         stream.readShort();
         player.attackLevel = stream.readByte();

         for(i = 0; i < bonusPoints.length; ++i) {
            bonusPoints[i] = stream.readShort();
         }

         for(i = 0; i < tierPoints.length; ++i) {
            tierPoints[i] = stream.readShort();
         }

         for(i = 0; i < tierLevels.length; ++i) {
            tierLevels[i] = stream.readShort();
         }

         String weaponName = stream.readUTF();
         String effectName = stream.readUTF();
         System.out.println("effectpng: ------------------------------: " + effectName);
         // reload the weapon and effect sprites only when the saved weapon differs from the current one
         if (SpriteLoader.getImageIndex(weaponName) != player.bodySprite.imageIndex) {
            // The old weapon and effect images are unlocked and freed before the replacements are
            // loaded.
            SpriteLoader.unlockImage(player.bodySprite.imageIndex);
            SpriteLoader.unlockImage(player.overlaySprite.imageIndex);
            SpriteLoader.freeImage(player.bodySprite.imageIndex);
            SpriteLoader.freeImage(player.overlaySprite.imageIndex);
            player.setBodySprite(SpriteLoader.loadSprite("/sword.sprite", weaponName, DrawUtil.debugMode));
            player.setOverlaySprite(SpriteLoader.loadSprite("/effect.sprite", effectName, DrawUtil.debugMode));
            // When the frame cache is on, the effect image is prepared with its palette. Otherwise
            // it is prepared plainly.
            if (DrawUtil.debugMode) {
               SpriteLoader.usePalette(player.overlaySprite.imageIndex, player.overlaySprite.partRects);
            } else {
               SpriteLoader.prepareImage(player.overlaySprite.imageIndex);
            }

            player.setAction(4);
            player.setAction(player.sprite.getAction());
         }

         Monster.expMultiplier = stream.readByte();
         Monster.killCount = stream.readShort();
         Monster.deathCount = stream.readShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The section order is part of the save layout. readSections reads a section at each of these
    * same positions.
    */
   private static void writeAllSections(RecordStream stream) {
      writeNpcs(stream);
      writeActors(stream);
      writeObstacles(stream);
      writeLabels(stream);
      writeZones(stream);
      writeTriggers(stream);
   }

   private static void writeTriggers(RecordStream stream) {
      try {
         int i = balls.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Actor actor = (Actor)balls.elementAt(j);
            stream.writeShort(actor.posX);
            stream.writeShort(actor.posY);
            stream.writeShort(actor.getAction());

            // readTriggers reads exactly four tile values back for each entry, so every tiles
            // array must hold four shorts for the stream to stay aligned.
            for(int k = 0; k < actor.tiles.length; ++k) {
               stream.writeShort(actor.tiles[k]);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void readTriggers(RecordStream stream) {
      try {
         // The list is emptied first, so loading replaces the current triggers instead of adding
         // to them.
         balls.removeAllElements();
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            short x = stream.readShort();
            short y = stream.readShort();
            short action = stream.readShort();
            short[] box = new short[4];

            for(int j = 0; j < box.length; ++j) {
               box[j] = stream.readShort();
            }

            // The third value written for each entry, the frame count, is passed last, after the
            // four tile values.
            addBox(x, y, box[0], box[1], box[2], box[3], action);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeZones(RecordStream stream) {
      try {
         int count = dropList.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            Actor actor = (Actor)dropList.elementAt(i);
            stream.writeShort(actor.posX);
            stream.writeShort(actor.posY);
            stream.writeByte(actor.actorId);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeActors(RecordStream stream) {
      try {
         int count = monsters.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            Monster actor = (Monster)monsters.elementAt(i);
            stream.writeBoolean(actor.removed);
            if (!actor.removed) {
               stream.writeShort(actor.actorId);
               stream.writeShort(actor.posY);
               stream.writeByte(actor.dirX);
               stream.writeShort(actor.homeX);
               stream.writeShort(actor.homeY);
               stream.writeByte(actor.sprite.getAction());
               if (actor.tiles != null) {
                  stream.writeByte(1);
                  stream.writeByte(actor.tiles[0]);
               } else {
                  // With no weapon type, two zero bytes take the place of the flag and the type.
                  // The fixed zero written below then completes the entry. In both branches three
                  // bytes follow, and readActors always consumes exactly those three.
                  stream.writeByte(0);
                  stream.writeByte(0);
               }

               stream.writeByte(0);
               stream.writeByte(actor.auraItemId);
               stream.writeByte(actor.reviveCount);
               stream.writeBoolean(actor.active);
               stream.writeInt(actor.attackCooldown);
               stream.writeShort(actor.reviveDelay);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void writeLabels(RecordStream stream) {
      try {
         stream.writeUTF(lastDialogKey);
         int i = hiddenList.size();
         // entries are kept in groups of four: name, x, y, label
         stream.writeShort(i / 4);

         for(int j = 0; j < i; j += 4) {
            stream.writeUTF((String)hiddenList.elementAt(j));
            // Entries 1 and 2 of each group must be Integer objects, or the cast throws.
            stream.writeShort((Integer)hiddenList.elementAt(j + 1));
            stream.writeShort((Integer)hiddenList.elementAt(j + 2));
            stream.writeUTF((String)hiddenList.elementAt(j + 3));
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeNpcs(RecordStream stream) {
      try {
         int count = npcs.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            ScriptedActor npc = (ScriptedActor)npcs.elementAt(i);
            stream.writeShort(npc.actorId);
            stream.writeUTF(npc.scriptName);
            if (npc.sprite != null) {
               stream.writeByte(1);
               stream.writeUTF(npc.sprite.resourcePath);
               stream.writeUTF(npc.sprite.imagePath);
               stream.writeByte(npc.sprite.getAction());
            } else {
               stream.writeByte(0);
            }

            stream.writeByte(npc.dirX);
            // Animated NPCs store their patrol range in the two position slots. readNpcs always
            // loads these two shorts as the patrol range and the position.
            if (npc.hasRoutes) {
               stream.writeShort(npc.patrolMinX);
               stream.writeShort(npc.patrolMaxX);
            } else {
               stream.writeShort(npc.posX);
               stream.writeShort(npc.posY);
            }

            stream.writeShort(npc.boxWidth);
            stream.writeShort(npc.boxHeight);
            stream.writeByte(npc.velocityX);
            stream.writeByte(npc.velocityY);
            stream.writeBoolean(npc.hasRoutes);
            if (npc.hasRoutes) {
               // The route count comes from routePauses. routeList holds pairs, a name at 2k
               // and a byte array at 2k+1, so it needs at least twice that many entries.
               int j = npc.routePauses.length;
               stream.writeByte(j);

               for(int k = 0; k < j; ++k) {
                  stream.writeUTF((String)npc.routeList.elementAt(k * 2));
                  stream.writeByte(npc.routePauses[k]);
                  byte[] frames = (byte[])npc.routeList.elementAt(k * 2 + 1);
                  stream.writeByte(frames.length);

                  for(int l = 0; l < frames.length; ++l) {
                     stream.writeByte(frames[l]);
                  }
               }
            }

            stream.writeBoolean(npc.blocked);
            stream.writeShort(npc.fixedDepth);
            stream.writeBoolean(npc.hasInteractAction);
            if (npc.hasInteractAction) {
               stream.writeUTF(npc.interactAction.imagePath);
               stream.writeUTF(npc.interactAction.resourcePath);
            }

            stream.writeBoolean(npc.lookActive);
            if (npc.lookActive) {
               stream.writeUTF(npc.lookAction.imagePath);
               stream.writeUTF(npc.lookAction.resourcePath);
               stream.writeByte(npc.lookAction.getAction());
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeObstacles(RecordStream stream) {
      try {
         int i = buildingVector.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Prop prop = (Prop)buildingVector.elementAt(j);
            // Props of this kind are saved as a lone 0 byte, and readObstacles does not recreate
            // them on load.
            if (prop.kind == Prop.kindMtongB) {
               stream.writeByte(0);
            } else {
               stream.writeByte(1);
               stream.writeBoolean(prop.removed);
               if (!prop.removed) {
                  stream.writeShort(prop.actorId);
                  stream.writeByte(prop.kind);
                  stream.writeUTF(prop.label);
                  stream.writeShort(prop.posX);
                  stream.writeShort(prop.posY);
                  stream.writeUTF(prop.sprite.resourcePath);
                  stream.writeUTF(prop.sprite.imagePath);
                  stream.writeShort(prop.getAction());
                  stream.writeBoolean(prop.visible);
                  stream.writeShort(prop.fixedDepth);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readSections(RecordStream stream) {
      this.readNpcs(stream);
      this.readActors(stream);
      this.readObstacles(stream);
      this.readLabels(stream);
      this.readTileEdits(stream);
      readTriggers(stream);
   }

   private void readTileEdits(RecordStream stream) {
      try {
         short count = readStream.readShort();

         for(int j = 0; j < count; ++j) {
            short x = readStream.readShort();
            short y = readStream.readShort();
            int kind = readStream.readByte();
            // The arguments go in reverse of the read order: the byte first, then the second
            // short, then the first short.
            addActor(kind, y, x);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readActors(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            boolean removed = stream.readBoolean();
            if (!removed) {
               Monster actor = new Monster(this);
               // Removed actors were saved as only their flag, so nothing is built for them.
               actor.removed = false;
               short enemyId = stream.readShort();
               actor.loadEnemy(enemyId);
               actor.posY = stream.readShort();
               actor.dirX = stream.readByte();
               actor.homeX = stream.readShort();
               actor.homeY = stream.readShort();
               // The position is set from homeX and homeY once they have been read.
               actor.setPos(actor.homeX, actor.homeY);
               byte action = stream.readByte();
               // State 1 actors resume auto-moving, and the saved action byte is read but not
               // applied to them.
               if (actor.state == 1) {
                  actor.resetFacing(true);
               } else {
                  actor.setAction(action);
               }

               // Either branch consumes two bytes after this flag, including the fixed zero that
               // writeActors writes after the weapon type. This keeps the stream aligned for the
               // aura byte that follows.
               byte weaponFlag = stream.readByte();
               if (weaponFlag == 1) {
                  actor.tiles = new short[1];
                  actor.tiles[0] = (short)stream.readByte();
                  stream.readByte();
               } else {
                  stream.readByte();
                  stream.readByte();
               }

               actor.setAura(stream.readByte());
               actor.reviveCount = stream.readByte();
               actor.active = stream.readBoolean();
               actor.attackCooldown = stream.readInt();
               actor.reviveDelay = stream.readShort();
               // Only state 5 actors with a saved range get a dirY: 5 for a negative
               // value and 7 otherwise.
               if (actor.tiles != null && actor.state == 5) {
                  if (actor.tiles[0] < 0) {
                     actor.dirY = 5;
                  } else {
                     actor.dirY = 7;
                  }

                  // This is the target position offset by whole tiles from homeX. For example, homeX
                  // 100 and tiles[0] 2 give 100 + 2*16 + 8 = 140. The result is narrowed to
                  // short.
                  actor.targetX = (short)(actor.homeX + actor.tiles[0] * 16 + 8);
                  actor.setMode(32);
               }

               addMonster(actor);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readLabels(RecordStream stream) {
      try {
         lastDialogKey = stream.readUTF();
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            String name = stream.readUTF();
            short x = stream.readShort();
            short y = stream.readShort();
            String lbl = stream.readUTF();
            addNamedArea(name, x, y, lbl);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readNpcs(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            ScriptedActor npc = new ScriptedActor(this);
            npc.actorId = stream.readShort();
            npc.scriptName = stream.readUTF();
            if (stream.readByte() == 1) {
               npc.sprite = SpriteLoader.loadSprite(stream.readUTF(), stream.readUTF());
               npc.sprite.setAction(stream.readByte());
            }

            npc.dirX = stream.readByte();
            short minX = stream.readShort();
            short maxX = stream.readShort();
            npc.patrolMinX = minX;
            npc.patrolMaxX = maxX;
            npc.setPos(minX, maxX);
            npc.boxWidth = stream.readShort();
            npc.boxHeight = stream.readShort();
            npc.velocityX = stream.readByte();
            npc.velocityY = stream.readByte();
            if (stream.readBoolean()) {
               // Facing is reset only for NPCs saved with animation frames.
               npc.resetFacing(true);
               byte frameCount = stream.readByte();

               for(int j = 0; j < frameCount; ++j) {
                  String frameName = stream.readUTF();
                  byte duration = stream.readByte();
                  byte[] frames = new byte[stream.readByte()];

                  for(int k = 0; k < frames.length; ++k) {
                     frames[k] = stream.readByte();
                  }

                  npc.addRoute(frameName, duration, frames);
               }
            }

            npc.blocked = stream.readBoolean();
            npc.fixedDepth = stream.readShort();
            // A fixedDepth of -1 means no fixed draw depth. Any other value fixes it, as in addNpc.
            if (npc.fixedDepth != -1) {
               npc.hasFixedDepth = true;
            }

            npc.hasInteractAction = stream.readBoolean();
            if (npc.hasInteractAction) {
               String path = stream.readUTF();
               // The first string is the image path, so it is passed second to loadSprite,
               // matching the resource-then-image order used elsewhere.
               npc.setInteractAction(SpriteLoader.loadSprite(stream.readUTF(), path));
            }

            npc.lookActive = stream.readBoolean();
            if (npc.lookActive) {
               // writeNpcs writes the image path first, so this variable holds the image path.
               // loadSprite receives the two strings in resource, image order.
               String resource = stream.readUTF();
               String image = stream.readUTF();
               byte mode = stream.readByte();
               npc.setLookMotion(SpriteLoader.loadSprite(image, resource), mode);
            }

            addNpc(npc);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readObstacles(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            byte flag = stream.readByte();
            // The boolean is read only when the flag byte is nonzero, because of the
            // short-circuit. This matches writeObstacles, which writes nothing after a 0 flag and
            // writes the removed boolean after a 1. Entries with flag 0 or removed set are skipped
            // and not rebuilt.
            if (flag != 0 && !stream.readBoolean()) {
               Prop prop = new Prop(this, stream.readShort());
               prop.removed = false;
               prop.kind = stream.readByte();
               prop.label = stream.readUTF();
               prop.setPos(stream.readShort(), stream.readShort());
               prop.sprite = SpriteLoader.loadSprite(stream.readUTF(), stream.readUTF());
               // The width and height come from entries 2 and 3 of the sprite bounds.
               short[] bounds = prop.sprite.getBounds();
               prop.boxWidth = bounds[2];
               prop.boxHeight = bounds[3];
               // This is the tile index saved by writeObstacles.
               prop.setAction(stream.readShort());
               prop.visible = stream.readBoolean();
               prop.fixedDepth = stream.readShort();
               // A fixedDepth of -1 means the prop has no fixed draw depth, as in addTrap.
               if (prop.fixedDepth != -1) {
                  prop.hasFixedDepth = true;
               }

               addProp(prop);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }

    /**
     * Writes the same layout loadQuests reads. The cell and mission counts, each tileGrid row
     * length and each mission value go into one byte. These values must stay within -128..127 to
     * read back as written.
     */
    private void saveQuests(RecordStream s) {
        try {
            int len = LabelStore.labels.length;
            s.writeShort(len);
            for (int i = 0; i < len; i++) {
                s.writeShort(LabelStore.labels[i]);
            }

            len = LabelStore.boxLabels.length;
            s.writeShort(len);
            for (int i = 0; i < len; i++) {
                s.writeByte(LabelStore.boxLabels[i]);
            }

            len = cellList.size();
            s.writeByte(len);
            for (int i = 0; i < len; i++) {
                LevelData cell = (LevelData) cellList.elementAt(i);
                s.writeByte(cell.kind);
                s.writeUTF(cell.description);
                s.writeUTF(cell.author);
                s.writeUTF(cell.versionText);
                s.writeByte(cell.type);
                s.writeByte(cell.flags);
                s.writeByte(cell.level);
                s.writeByte(cell.count);
                s.writeUTF(cell.name);
                s.writeBoolean(cell.enabled);
                s.writeUTF(cell.comment);

                // flags is the number of tile rows and level the number of layer entries. The
                // arrays are written only when these counts are positive, and loadQuests allocates
                // them under the same tests.
                if (cell.flags > 0) {
                    for (int j = 0; j < cell.flags; j++) {
                        s.writeByte(cell.tileGrid[j].length);
                        for (int k = 0; k < cell.tileGrid[j].length; k++) {
                            s.writeByte(cell.tileGrid[j][k]);
                        }
                        s.writeByte(cell.tiles[j]);
                        s.writeByte(cell.attributes[j]);
                    }
                }

                if (cell.level > 0) {
                    for (int j = 0; j < cell.level; j++) {
                        s.writeByte(cell.layers[j]);
                        s.writeByte(cell.colors[j]);
                        s.writeByte(cell.palette[j]);
                    }
                }
            }

            len = finishedMissions.size();
            s.writeByte(len);
            for (int i = 0; i < len; i++) {
                int visitValue = ((Integer) finishedMissions.elementAt(i)).intValue();
                s.writeByte(visitValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An exception is printed and stops reading. Lists cleared before the failure stay partly
     * filled.
     */
    private void loadQuests(RecordStream s) {
        try {
            short len = s.readShort();
            LabelStore.labels = new short[len];
            for (int i = 0; i < len; i++) {
                LabelStore.labels[i] = s.readShort();
            }

            len = s.readShort();
            LabelStore.boxLabels = new byte[len];
            for (int i = 0; i < len; i++) {
                LabelStore.boxLabels[i] = s.readByte();
            }

            cellList.removeAllElements();
            // readByte is signed, so a count written as 128 or more reads back negative and the
            // loop adds no cells.
            byte cellCount = s.readByte();
            for (int i = 0; i < cellCount; i++) {
                LevelData cell = new LevelData();
                cell.kind = s.readByte();
                cell.description = s.readUTF();
                cell.author = s.readUTF();
                cell.versionText = s.readUTF();
                cell.type = s.readByte();
                cell.flags = s.readByte();
                cell.level = s.readByte();
                cell.count = s.readByte();
                cell.name = s.readUTF();
                cell.enabled = s.readBoolean();
                cell.comment = s.readUTF();

                if (cell.flags > 0) {
                    cell.tileGrid = new byte[cell.flags][];
                    cell.tiles = new byte[cell.flags];
                    cell.attributes = new byte[cell.flags];
                    for (int j = 0; j < cell.flags; j++) {
                        cell.tileGrid[j] = new byte[s.readByte()];
                        for (int k = 0; k < cell.tileGrid[j].length; k++) {
                            cell.tileGrid[j][k] = s.readByte();
                        }
                        cell.tiles[j] = s.readByte();
                        cell.attributes[j] = s.readByte();
                    }
                }

                if (cell.level > 0) {
                    cell.layers = new byte[cell.level];
                    cell.colors = new byte[cell.level];
                    cell.palette = new byte[cell.level];
                    for (int j = 0; j < cell.level; j++) {
                        cell.layers[j] = s.readByte();
                        cell.colors[j] = s.readByte();
                        cell.palette[j] = s.readByte();
                    }
                }

                cellList.addElement(cell);
            }

            finishedMissions.removeAllElements();
            byte visitCount = s.readByte();
            for (int i = 0; i < visitCount; i++) {
                Integer data = new Integer(s.readByte());
                finishedMissions.addElement(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order here is the save format. loadGame reads the same fields in the same order, so a
     * field added, removed or retyped in one method must change in the other. Returns false when
     * the record could not be written.
     */
    public static boolean saveGame() {
        RecordStream s = new RecordStream();
        RecordStream.delete(saveKey);
        s.open(saveKey, 6);

        try {
            // No length is written. loadGame reads as many shorts as LabelStore.saveLabels holds
            // at load time, so that array must have the same length when saving and loading.
            int len = LabelStore.saveLabels.length;
            for (int i = 0; i < len; i++) {
                s.writeShort(LabelStore.saveLabels[i]);
            }

            for (int i = 0; i < names.length; i++) {
                s.writeUTF(names[i]);
            }

            // The loader reads this short only to keep the stream position, then sets slotsPerPage
            // to 16.
            s.writeShort(Item.slotsPerPage - Item.shortcutIndex);
            s.writeShort(Item.extraPages);
            s.writeInt(Item.unlimitedGold);
            s.writeByte(Item.moneyMultiple);
            s.writeByte(Item.expMultiple);
            s.writeByte(Item.dropMultiple);
            s.writeBoolean(Item.inSession);
            s.writeBoolean(Item.autoPotion);
            s.writeBoolean(forceSoundOn);
            s.writeBoolean(musicOn);
            s.writeInt(singleSkillBonus);
            s.writeInt(doubleSkillBonus);
            s.writeInt(tripleSkillBonus);
            s.writeInt(pairSkillBonus);
            s.writeInt(criticalBaseChance);
            s.writeInt(healChance);
            s.writeInt(goldDoubleChance);
            s.writeInt(moneyDoubleChance);
            s.writeInt(itemDropDoubleChance);
            s.writeBoolean(criticalEnabled);
            s.writeInt(criticalBonus);
            s.writeBoolean(healEnabled);
            s.writeInt(healBonus);
            // Each monster is stored as its id and invulnerable flag only. loadGame rebuilds the
            // rest through loadEnemy.
            s.writeInt(GameData.collectedMonsters.size());

            for (int i = 0; i < GameData.collectedMonsters.size(); i++) {
                Monster monster = (Monster) GameData.collectedMonsters.elementAt(i);
                s.writeShort(monster.actorId);
                s.writeBoolean(monster.invulnerable);
            }

            s.writeInt(GameData.collectedWeapons.size());

            for (int i = 0; i < GameData.collectedWeapons.size(); i++) {
                Item item = (Item) GameData.collectedWeapons.elementAt(i);
                s.writeShort(item.actorId);
                s.writeBoolean(item.active);
            }

            s.writeInt(GameData.collectedRecoveryItems.size());

            for (int i = 0; i < GameData.collectedRecoveryItems.size(); i++) {
                Item item = (Item) GameData.collectedRecoveryItems.elementAt(i);
                s.writeShort(item.actorId);
                s.writeBoolean(item.active);
            }

            return s.close();
        } catch (Exception err) {
            err.printStackTrace();
            s.close();
            return false;
        }
    }

    /**
     * If the record cannot be opened, nothing changes. A read failure part-way leaves the fields
     * read so far changed and the rest as they were.
     */
    public static void loadGame() {
        RecordStream s = new RecordStream();
        if (s.open(saveKey, 1)) {
            try {
                int len = LabelStore.saveLabels.length;
                LabelStore.saveLabels = new short[len];
                for (int idx = 0; idx < len; idx++) {
                    LabelStore.saveLabels[idx] = s.readShort();
                }

                for (int idx = 0; idx < names.length; idx++) {
                    names[idx] = s.readUTF();
                }

                Item.slotsPerPage = s.readShort();
                // Overwrites the stored value on every load.
                Item.slotsPerPage = 16;
                Item.extraPages = s.readShort();
                Item.unlimitedGold = s.readInt();
                Item.moneyMultiple = s.readByte();
                Item.expMultiple = s.readByte();
                Item.dropMultiple = s.readByte();
                Item.inSession = s.readBoolean();
                Item.autoPotion = s.readBoolean();
                forceSoundOn = s.readBoolean();
                musicOn = s.readBoolean();
                singleSkillBonus = s.readInt();
                doubleSkillBonus = s.readInt();
                tripleSkillBonus = s.readInt();
                pairSkillBonus = s.readInt();
                criticalBaseChance = s.readInt();
                healChance = s.readInt();
                goldDoubleChance = s.readInt();
                moneyDoubleChance = s.readInt();
                itemDropDoubleChance = s.readInt();
                criticalEnabled = s.readBoolean();
                criticalBonus = s.readInt();
                healEnabled = s.readBoolean();
                healBonus = s.readInt();
                GameData.collectedMonsters.removeAllElements();

                int count = s.readInt();
                for (int i = 0; i < count; i++) {
                    short typeIndex = s.readShort();
                    Monster monster = new Monster(GameCanvas.mapScene);
                    monster.loadEnemy(typeIndex);
                    monster.invulnerable = s.readBoolean();
                    GameData.collectedMonsters.addElement(monster);
                }

                GameData.collectedWeapons.removeAllElements();
                count = s.readInt();
                for (int i = 0; i < count; i++) {
                    // Items are created with first argument 0 and depot items with 1, matching the
                    // two lists saveGame writes.
                    Item item = Item.createItem(0, s.readShort(), 0);
                    item.active = s.readBoolean();
                    GameData.collectedWeapons.addElement(item);
                }

                GameData.collectedRecoveryItems.removeAllElements();
                count = s.readInt();
                for (int i = 0; i < count; i++) {
                    Item item = Item.createItem(1, s.readShort(), 0);
                    item.active = s.readBoolean();
                    GameData.collectedRecoveryItems.addElement(item);
                }

                s.close();
            } catch (Exception err) {
                s.close();
            }
        }
    }

    /**
     * Spare units are written as a marker byte, 1 followed by unlocked and level, or 0 for a null
     * slot. harm and cost are kept only for the main units.
     */
    public void saveWorld(RecordStream s) {
        try {
            int count = GameData.lifeSkills.length;
            s.writeInt(count);

            for (int i = 0; i < count; i++) {
                Unit unit = GameData.lifeSkills[i];
                s.writeBoolean(unit.unlocked);
                s.writeByte(unit.level);
                s.writeShort(unit.harm);
                s.writeShort(unit.cost);
            }

            count = GameData.combatSkills.length;
            s.writeInt(count);

            for (int i = 0; i < count; i++) {
                Unit unit = GameData.combatSkills[i];
                if (unit != null) {
                    s.writeByte(1);
                    s.writeBoolean(unit.unlocked);
                    s.writeByte(unit.level);
                } else {
                    s.writeByte(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadWorld(RecordStream s) {
        try {
            // loadWorld writes into the objects created by initUnits and initSpareUnits. The
            // stored counts must not exceed the sizes those create, and index i must be non-null
            // wherever a marker of 1 was saved.
            GameData.lifeSkills = new Unit[12];
            GameData.combatSkills = null;
            GameData.initLifeSkills();
            int count = s.readInt();

            for (int i = 0; i < count; i++) {
                GameData.lifeSkills[i].unlocked = s.readBoolean();
                GameData.lifeSkills[i].level = s.readByte();
                GameData.lifeSkills[i].harm = s.readShort();
                GameData.lifeSkills[i].cost = s.readShort();
            }

            GameData.initCombatSkills();
            count = s.readInt();

            for (int i = 0; i < count; i++) {
                if (s.readByte() == 1) {
                    GameData.combatSkills[i].unlocked = s.readBoolean();
                    GameData.combatSkills[i].level = s.readByte();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * x spans three screen widths starting one width to the left, so wind drift can bring drops in
     * from either side. With screenWidth 240, x is -240..479. y starts between one screen height
     * above the top and 0. Speed is particleMinSpeed plus 0..9.
     */
    private static void initParticle(int i) {
        particlePos[i][0] = (short) (Math.abs(rng.nextInt()) % (screenWidth * 3) - screenWidth);
        particlePos[i][1] = (short) (-Math.abs(rng.nextInt()) % screenHeight);
        particleSpeed[i] = (byte) (Math.abs(rng.nextInt()) % 10 + particleMinSpeed);
        particleLife[i] = 0;
    }

    public static void initParticles() {
        particlePos = new short[150][2];
        particleSpeed = new byte[150];
        particleLife = new short[150];

        for (int i = 0; i < 150; i++) {
            initParticle(i);
        }
    }

    /**
     * particleLife counts the distance a drop has fallen while it is 0 or more. Past screenHeight
     * it turns into a splash with life -1. It is drawn at -1 and -2 and respawned on the update
     * that takes it to -3.
     */
    public static void updateParticles() {
        for (int i = 0; i < 150; i++) {
            if (particleLife[i] >= 0) {
                particlePos[i][1] += particleSpeed[i];

                if (windX != 0) {
                    // Integer division truncates toward zero. With windX -1 and speed 15, x moves
                    // by -7.
                    particlePos[i][0] += windX * particleSpeed[i] / 2;
                }

                particleLife[i] += particleSpeed[i];
                if (particleLife[i] > screenHeight) {
                    particleLife[i] = -1;
                    // The splash position is moved into world coordinates so it stays on the
                    // ground while the camera scrolls.
                    particlePos[i][1] += camera.getScrollY();
                    particlePos[i][0] += camera.getScrollX();
                }
            } else if (--particleLife[i] < -2) {
                initParticle(i);
            }
        }
    }

    /**
     * Particles are created on first draw. Each draw also advances the simulation one step.
     */
    public static void drawParticles(Graphics g) {
        if (particlePos == null) {
            initParticles();
        }

        for (int i = 0; i < 150; i++) {
            if (particleLife[i] >= 0) {
                // Falling drops hold screen coordinates, so scroll is added for the region test.
                // Splashes already hold world coordinates and are tested as they are, then have
                // scroll subtracted for drawing.
                if (isRegionFree(particlePos[i][0] + camera.getScrollX(), particlePos[i][1] + camera.getScrollY(), 10, 10)) {
                    continue;
                }

                for (int j = 0; j < 3; j++) {
                    // 0xCCCCCC minus j times 0x222222 gives three segments fading from light to
                    // darker grey. Each segment is offset by windX across and 2 down, so the
                    // streak slants with the wind.
                    g.setColor(13421772 - j * 2236962);
                    g.drawLine(particlePos[i][0] + j * windX, particlePos[i][1] + j * 2,
                                particlePos[i][0] + (j + 1) * windX, particlePos[i][1] + (j + 1) * 2);
                }
            } else {
                if (isRegionFree(particlePos[i][0], particlePos[i][1], 10, 10)) {
                    continue;
                }

                // radius is -1 or -2. A negative radius shifts x left by its size, and a width of
                // twice its size centres the ellipse. Life -2 gives a 4 by 2 ellipse.
                byte radius = (byte) particleLife[i];
                g.setColor(8947848);
                g.drawArc(particlePos[i][0] + radius - camera.getScrollX(),
                          particlePos[i][1] + 5 + radius - camera.getScrollY(), -radius * 2, -radius, 0, 360);
            }
        }

        updateParticles();
    }

    public void drawMessage(Graphics g) {
        if (!drawSky) {
            return;
        }

        // The image is drawn twice, the second copy one image width to the left, so the scrolling
        // strip has no gap.
        SpriteLoader.drawIcon(SpriteLoader.loadImage(mapDescription), bgOffsetX,
                          bgOffsetY - camera.scrollY, 4, 0, messageWidth);
        SpriteLoader.drawIcon(SpriteLoader.loadImage(mapDescription), bgOffsetX - SpriteLoader.getWidth(SpriteLoader.loadImage(mapDescription)),
                          bgOffsetY - camera.scrollY, 4, 0, messageWidth);
        // Advances 7 pixels a frame and wraps. With width 200, offset 196 becomes 3.
        bgOffsetX = (short) ((bgOffsetX + 7) % SpriteLoader.getWidth(SpriteLoader.loadImage(mapDescription)));
    }

    /**
     * slot must be 0..3. Any slot already holding a skill with the same name is cleared first, so
     * a skill occupies at most one slot. Rebinding to the same slot clears it and then refills it.
     */
    public void bindSkill(short skillId, short slot) {
        System.out.println(new StringBuffer().append("快捷键技能ＩＤ：").append(skillId).toString());
        SkillEffect skill = new SkillEffect(this, player);
        skill.applySkill(skillId);

        for (int i = 0; i < 4; i++) {
            if (skillSlots[i] == null || !skillSlots[i].skillName.equals(skill.skillName)) {
                continue;
            }

            skillSlots[i] = null;
            break;
        }

        skillSlots[slot] = skill;
    }

    private void drawSkillSlots(Graphics g) {
        SpriteLoader.drawFrame(165, screenWidth - 2, screenHeight - 2, 5);

        for (int i = 0; i < 4; i++) {
            if (skillSlots[i] != null) {
                // All slots share one icon sprite, so image and action are set again before each
                // slot is drawn.
                SkillEffect.skillIcon1Sprite.imageIndex = 187;
                SkillEffect.skillIcon1Sprite.setAction(skillSlots[i].iconAction);
                SkillEffect.skillIcon1Sprite.drawAt(slotPositions[i][0], slotPositions[i][1], 5000);

                if (skillSlots[i].looping) {
                    // The level-up effect plays until advanceRepeat reports done, then the slot
                    // stops looping. All looping slots share this sprite, so each one advances it
                    // in the same frame.
                    if (!SkillEffect.skillUpEffectSprite.advanceRepeat()) {
                        SkillEffect.skillUpEffectSprite.tick();
                        SkillEffect.skillUpEffectSprite.drawAt(slotPositions[i][0], slotPositions[i][1], 5000);
                    } else {
                        skillSlots[i].looping = false;
                    }
                }
            }
        }
    }

    public static void addObject(Sprite2 obj) {
        objects.addElement(obj);
    }

    public static void updateObjects() {
        // Size is taken once, so objects added during a tick are first ticked next frame.
        int count = objects.size();
        for (int i = 0; i < count; i++) {
            ((Sprite2) objects.elementAt(i)).tick();
        }
    }

    public static void removeFinished() {
        // Iterating backward lets removeElementAt run without skipping the next element. Each
        // object is drawn before removal, so its last frame is shown once.
        for (int i = objects.size() - 1; i >= 0; i--) {
            Sprite2 spr = (Sprite2) objects.elementAt(i);
            spr.positionFromDraw = false;
            spr.drawAt(spr.getPosX() - camera.getScrollX(), spr.getPosY() - camera.getScrollY(), 500);

            if (((Sprite2) objects.elementAt(i)).isLastFrame()) {
                objects.removeElementAt(i);
            }
        }
    }

    /**
     * Draws nothing unless dialogOpen or bonusShown is set. dialogText is drawn only when
     * dialogOpen is set.
     */
    public static void drawDialog(int l, int t, int w, int h, String title) {
        if (!dialogOpen && !bonusShown) {
            return;
        }

        // outerThick is one more than the number of border colours, 4 here. With fontHeight 12,
        // headerH is 19, the header box is 15 high, the body starts at t + 21 and is h - 25 high.
        int headerH = 5 + GameCanvas.fontHeight + 2;
        int[] outerColors = {2237213, 13025729, 14606302};
        int outerThick = 1 + outerColors.length;
        int margin = 2;
        int innerH = headerH - outerThick;
        int innerTop = t + headerH + margin;
        int bodyH = t + h - outerThick - innerTop;

        GameData.fillLayers(l, t, w, h, outerColors);
        GameData.fillLayers(l + outerThick, t + outerThick, w - outerThick * 2, innerH, new int[]{6579300, 2237213});
        GameData.fillLayers(l + outerThick, innerTop, w - outerThick * 2, bodyH, new int[]{6579300, 2237213});

        // The text area stops one font height plus 8 above the body bottom, leaving room for the
        // accept and cancel labels drawn at t + h - 6.
        SpriteLoader.setClip(l + outerThick + 3, innerTop + 2, w - outerThick * 2 - 6,
                     bodyH - 6 - GameCanvas.fontHeight - 2);

        if (dialogOpen) {
            DrawUtil.drawText(dialogText, l + outerThick + 3, innerTop + 2, w - outerThick * 2 - 6,
                         bodyH - 6 - GameCanvas.fontHeight - 2, 0, -1);
        }

        SpriteLoader.resetClip();
        SpriteLoader.drawText(title, l + w / 2, t + 5, 2, -1, 5000);
        SpriteLoader.drawText(acceptText, l + outerThick + 3, t + h - 6, 4, -1, 5000);
        SpriteLoader.drawText(cancelText, l + w - outerThick - 3, t + h - 6, 5, -1, 5000);
    }

    /**
     * Sets bonusShown and not dialogOpen, so drawDialog shows the frame and button labels without
     * dialogText.
     */
    public static void openDialog(String subtitle, int targetX, int targetY, int panelW, int mode) {
        panelSubtitle = subtitle;
        bonusShown = true;
        dialogX = targetX;
        dialogY = targetY;
        dialogW = panelW;
        dialogMode = mode;
        acceptText = "确定";
        cancelText = "返回";
    }

    // 检查矩形区域是否与 entities 中的对象相交；相交时把阻挡区域记入 tileOffsets 并返回 false
    public boolean isAreaClear(boolean pickTarget, int x, int y, int w, int h, Vector entities, boolean monstersOnly) {
        // A flying player is never blocked by monsters when picking a target.
        if (pickTarget && monstersOnly && player.flying) {
            return true;
        }
        int size = entities.size();
        // The list is scanned from the end, and the first blocking entry decides.
        for (int idx = size - 1; idx >= 0; idx--) {
            Actor actor = (Actor) entities.elementAt(idx);
            if (!actor.alive)
                continue;

            short ax = actor.posX;
            short ay = actor.posY;
            if (monstersOnly) {
                Monster monster = (Monster) entities.elementAt(idx);
                if ((monster.lifePhase != 0) || (monster.actorMode == 5) || (monster.actorMode == 6))
                    continue;
            }
            // With both flags set, the first live monster that is not busy makes this return true,
            // with no overlap test. Later entries are not checked.
            if (monstersOnly && pickTarget)
                return true;

            // 可穿透的对象不参与碰撞
            if ((actor.penetrable && actor.blockMode == 0)
                    || (actor.actorKind == 2 && (((Prop) actor).kind == Prop.kindNine || ((Prop) actor).kind == Prop.kindMtongA)))
                continue;

            if (actor.actorKind == 8) {
                short[] rect;
                for (int part = 0; (rect = actor.sprite.getPartBounds(part)) != null; part++) {
                    if (part < 2) {
                        if (DrawUtil.rectOverlap(actor.posX + rect[0], actor.posY + rect[1], rect[2], rect[3], x, y, w, h)) {
                            // tileOffsets keeps the blocking box as [0] top y, [1] bottom y, [2]
                            // left x, [3] right x, padded by a pixel or two, so the caller can
                            // slide along the edge.
                            tileOffsets[0] = ((short) (actor.posY + rect[1] - 2));
                            tileOffsets[1] = ((short) (actor.posY + rect[1] + rect[3] + 2));
                            tileOffsets[2] = ((short) (actor.posX + rect[0] - 1));
                            tileOffsets[3] = ((short) (actor.posX + rect[0] + rect[2] + 2));
                            return false;
                        }
                    } else if (DrawUtil.rectOverlap(actor.posX + rect[0], actor.posY + rect[1], rect[2], rect[3], x, y, w, h)) {
                        if (player.actorMode == 4) {
                            tileOffsets[0] = ((short) (actor.posY + rect[1] - 2));
                            tileOffsets[1] = ((short) (actor.posY + rect[1] + rect[3] + 2));
                            tileOffsets[2] = ((short) (actor.posX + rect[0] - 1));
                            tileOffsets[3] = ((short) (actor.posX + rect[0] + rect[2] + 2));
                            return false;
                        }
                        // Touching part 2 or above of an actorKind 8 actor starts boarding instead
                        // of blocking. hp and attack hold the landing point, 54 pixels to the left
                        // or right of the actor.
                        player.readyToAttack = false;
                        player.boarding = true;
                        if (player.dirX == 2) {
                            player.dirX = 2;
                            player.setAction(5 + player.animOffset);
                            savedPlayerControl = playerControl;
                            playerControl = false;
                            player.setMode(50);
                            player.hp = ((short) (actor.posX - 54));
                            player.attack = ((short) (actor.posY - 70));
                        } else if (player.dirX == 3) {
                            player.setAction(7 + player.animOffset);
                            savedPlayerControl = playerControl;
                            playerControl = false;
                            player.setMode(50);
                            player.dirX = 3;
                            player.hp = ((short) (actor.posX + 54));
                            player.attack = ((short) (actor.posY - 15));
                        }
                        // Returning true lets the move go ahead while the boarding timer runs. A
                        // player facing up or down is marked boarding without an animation.
                        return true;
                    }
                }
            }

            // An actorKind 8 actor whose parts were all missed still gets this body-box test.
            // Example: width 20, height 30 at (100,200) covers x 90..110 and y 170..200.
            if (actor.actorKind != 6 && actor.actorKind != 2) {
                if (DrawUtil.rectOverlap(x, y, w, h, ax - actor.boxWidth / 2, ay - actor.boxHeight, actor.boxWidth, actor.boxHeight)) {
                    if (pickTarget)
                        lastTarget = actor;
                    tileOffsets[0] = ((short) (actor.posY - actor.boxHeight - 2));
                    tileOffsets[1] = ((short) (actor.posY + 2));
                    tileOffsets[2] = ((short) (actor.posX - actor.boxWidth / 2 - 2));
                    tileOffsets[3] = ((short) (actor.posX + actor.boxWidth / 2 + 2));
                    return false;
                }
            } else {
                int part = 0;
                boolean selectable = true;
                short[] rect;
                // part is bumped before the overlap test, so for a kindBoxAlt prop part==1 is
                // the first rect and is skipped, part==2 blocks and can be picked, and later rects
                // block but never set lastTarget.
                while ((rect = actor.sprite.getPartBounds(part)) != null) {
                    part++;
                    if (DrawUtil.rectOverlap(actor.posX + rect[0], actor.posY + rect[1], rect[2], rect[3], x, y, w, h)) {
                        if (actor.actorKind == 2 && ((Prop) actor).kind == Prop.kindBoxAlt) {
                            selectable = false;
                            if (part < 2)
                                continue;
                            if (part == 2)
                                selectable = true;
                        }
                        if (selectable && pickTarget)
                            lastTarget = actor;
                        tileOffsets[0] = ((short) (actor.posY + rect[1] - 2));
                        tileOffsets[1] = ((short) (actor.posY + rect[1] + rect[3] + 2));
                        tileOffsets[2] = ((short) (actor.posX + rect[0] - 1));
                        tileOffsets[3] = ((short) (actor.posX + rect[0] + rect[2] + 2));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void playSkill() {
        // Only one skill runs at a time. A new one waits until companion is null again.
        if (player.actorMode == 3 || companion != null || Monster.aiMode == 4)
            return;

        companion = new SkillEffect(this, player);
        // pendingMode must stay within skillIds, which is 0..2 for the three ids.
        companion.applySkill(skillIds[pendingMode]);

        player.setMode(3);
        // A skill with no duration starts at animation step 0, otherwise at step 4.
        if (companion.duration == 0) {
            player.animStep = 0;
        } else {
            player.animStep = 4;
        }
        player.attackCooldown = 5;
        player.readyToAttack = false;
        System.out.println("播放技能-------------------------");
    }

    public void handleInput() {
        // 游戏逻辑被接管时不处理输入; nor while a layer on top has stopped the world (hideCursor)
        // Mode 30 is a route (a transport or a scripted walk): the keys are off until it ends.
        // While a panel (a card, a notice, a choice) is up, init's 确定/返回 take the soft keys.
        if (player.health <= 0 || player.actorMode == 3 || player.actorMode == 7 || player.actorMode == 4 || player.actorMode == 30 || talkNpc != null || !autoScroll || dialogOpen || bonusShown)
            return;

        int i;
        if (annotations != null) {
            // Only the highest-index trigger that is pressed is handled on each call, because of
            // the break.
            for (i = annotations.size() - 1; i >= 0; i--) {
                int id = ((Integer) annotations.elementAt(i)).intValue();
                //如果当前事件 没有被触发
                if ((KeyState.keyState & id) == 0)
                    continue;

                // 判断哪个 事件被触发则删除这个事件
                if (needAllKeys) {
                    // needAllKeys mode removes one trigger per press. Otherwise any trigger ends the
                    // whole event, unloads image 53 and restores playerControl.
                    annotations.removeElementAt(i);
                } else {
                    // 终止这个事件
                    if (waitKeyScript != null) {
                        waitKeyScript.setWaiting(true);
                        waitKeyScript = null;
                    }
                    annotations = null;
                    annotationSprite = null;
                    SpriteLoader.freeImage(53);
                    playerControl = savedPlayerControl;
                }
                break;
            }
            // 所有触发键都已按下
            if (needAllKeys && annotations.size() == 0) {
                if (waitKeyScript != null) {
                    waitKeyScript.setWaiting(true);
                    waitKeyScript = null;
                }
                annotations = null;
            }
        }

        // While a story text is up, the menu keys are left to it ('0' skips it).
        if (!hideUi && !GameCanvas.scrollActive && !GameCanvas.getInstance().typewriterActive) {
            // The else-if chain consumes at most one menu key per frame.
            if (KeyState.consumeKey(2048)) {
                castSkill(2);
            } else if (KeyState.consumeKey(4096)) {
                castSkill(3);
            } else if (KeyState.consumeKey(2)) {
                GameCanvas.showNotes();
                GameCanvas.noteScene.openTaskList();
            } else if (KeyState.consumeKey(256)) {
                castSkill(0);
            } else if (KeyState.consumeKey(1024)) {
                castSkill(1);
            } else if (KeyState.consumeKey(262144)) {
                if (GameData.autoRecover) {
                    GameCanvas.showNotes();
                    stopCamera();
                }
            } else if (KeyState.consumeKey(2)) {
            } else if (KeyState.consumeKey(16)) {
                if (!GameData.mapName.equals("")) {
                    stopCamera();
                    GameCanvas.showNotes();
                    GameCanvas.noteScene.locateMap(mapTitle, null);
                }
            } else if (KeyState.consumeKey(524288)) {
                stopCamera();
                GameData.runSmsScript("init");
            }
        }

        if (KeyState.isKeyDown(131136)) {
            // With the UI hidden, the attack key plays a skill instead.
            if (hideUi) {
                playSkill();
                return;
            } else if (processPending(true))
                return;

            if (!canAttack || player.flying)
                return;

            // While in state 2 the current frame is kept, so the attack continues the animation
            // instead of restarting it.
            if (player.actorMode == 2)
                player.animStep = ((byte) player.sprite.getFrame());
            else {
                player.animStep = 0;
            }

            // isClear becomes true when a monster stands inside the detect box, or when no
            // gathering prop is in reach either (tryChestHit); then the hero swings.
            boolean isClear = false;
            for (int idx = 0; idx < monsters.size(); idx++) {
                Monster monster = (Monster) monsters.elementAt(idx);
                if ((monster.lifePhase != 0) || (monster.actorMode == 5) || (monster.actorMode == 6))
                    continue;
                else if (isSpriteClear(monster))
                    continue;
                else if (!monster.alive)
                    continue;

                // 碰撞 - 在此认为 攻击
                if (DrawUtil.rectOverlap(player.posX - player.detectRangeX / 2, player.posY - player.detectRangeY / 2, player.detectRangeX, player.detectRangeY, monster.posX - monster.boxWidth / 2, monster.posY - monster.boxHeight, monster.boxWidth, monster.boxHeight)) {
                    isClear = true;
                    break;
                }
            }

            if (!isClear) {
                if (!tryChestHit(player)) {
                    isClear = true;
                } else
                    isClear = false;
            }
            // 碰撞成功
            if (isClear) {
                player.setMode(2);
                // Auto-facing only happens with no boss and a direction of 0 (up), 1 (down), 2
                // (left) or 3 (right).
                if (currentHit == null && player.dirX < 5) {
                    byte savedDirection = player.dirX;

                    for (int idx = 0; idx < monsters.size(); idx++) {
                        Monster monster = (Monster) monsters.elementAt(idx);
                        if ((monster.lifePhase != 0) || (monster.actorMode == 5) || (monster.actorMode == 6))
                            continue;

                        else if (isSpriteClear(monster))
                            continue;

                        else if (!monster.alive)
                            continue;

                        // The 10x10 probe at laneOffsets[direction] already touches this monster,
                        // so the facing is kept.
                        if (DrawUtil.rectOverlap(laneOffsets[player.dirX][0], laneOffsets[player.dirX][1], 10, 10, monster.posX - monster.boxWidth / 2, monster.posY - monster.boxHeight, monster.boxWidth, monster.boxHeight)) {
                            player.dirX = savedDirection;
                            return;
                        } else if (Math.abs(player.posY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < player.boxHeight / 2 + monster.boxHeight / 2) {
                            if (Math.abs(player.posX - monster.posX) < 40) {
                                // A dead zone of ±2 pixels leaves the facing unchanged when the
                                // two are almost aligned.
                                if (monster.posX - player.posX <= -2)
                                    player.dirX = 2;
                                else if (monster.posX - player.posX > 2) {
                                    player.dirX = 3;
                                }

                                return;
                            }
                        } else if ((Math.abs(player.posX - monster.posX) < monster.boxWidth / 2 + player.boxWidth / 2)
                                && (Math.abs(player.posY - player.boxHeight / 2 - (monster.posY - monster.boxHeight / 2)) < 40)) {
                            if (monster.posY - player.posY <= -2)
                                player.dirX = 0;
                            else if (monster.posY - player.posY > 2) {
                                player.dirX = 1;
                            }
                            return;
                        }
                    }
                }

                return;
            }

            // A gathering prop is in reach (tryChestHit set hitbox): mode 8 gathers from it.
            player.resetFacing(true);
            player.setMode(8);
            player.targetY = 0;
            return;
        }

        // Only one direction is taken per frame. Left wins over right, then up, then down.
        if (KeyState.isKeyDown(32800)) {
            player.dirX = 2;
            player.setMode(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(65664)) {
            player.dirX = 3;
            player.setMode(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(8200)) {
            player.dirX = 0;
            player.setMode(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(16896)) {
            player.dirX = 1;
            player.setMode(1);
            moveToTarget();
            processPending(false);
        } else if (hideUi) {
            // With the UI hidden and no direction held, a pending key plays a skill.
            if (KeyState.hasPendingKey())
                playSkill();
            else
                stopCamera();

            KeyState.keyState = 0;
        } else {
            // While a story text is up, '0' is kept for the text to skip.
            KeyState.keyState &= GameCanvas.scrollActive || GameCanvas.getInstance().typewriterActive ? 2 : 0;
            stopCamera();
        }
    }

    /* 检查角色周围是否有可触发的宝箱 */
    public boolean tryChestHit(Monster monster) {
        // The search box is twice the monster's size, centred on its mid-height. Example: 16x32 at
        // (100,200) gives x 84..116 and y 152..216.
        int width = monster.boxWidth * 2;
        int height = monster.boxHeight * 2;
        for (int idx = 0; (buildingVector != null) && (idx < buildingVector.size()); idx++) {
            Prop chest = (Prop) buildingVector.elementAt(idx);
            // Only kindMtongB chests count. The first one that overlaps is stored, together with
            // its frameIndex.
            if (chest.kind != Prop.kindMtongB)
                continue;

            short bounds[] = chest.sprite.getBounds();
            if (DrawUtil.rectOverlap(chest.posX + bounds[0], chest.posY + bounds[1], bounds[2], bounds[3], monster.posX - width / 2, monster.posY - monster.boxHeight / 2
                    - height / 2, width, height)) {
                monster.hitbox = chest;
                monster.gatherTime = chest.frameIndex;
                return true;
            }
        }
        return false;
    }

    private void setFlying(boolean toFly, boolean recheck) {
        player.flying = toFly;
        if (player.flying) {
            player.sprite = SpriteLoader.loadSprite("/flya.sprite", "/flya.png");

            // In debug mode the old body image and the cache are dropped before the reload.
            // imagePath is reused for the new body sprite.
            if (DrawUtil.debugMode) {
                SpriteLoader.freeImage(player.bodySprite.imageIndex);
                SpriteLoader.clearCache();
            }
            player.bodySprite = SpriteLoader.loadSprite("/flyb.sprite", player.bodySprite.imagePath, DrawUtil.debugMode);

            if (!recheck)
                player.resetFacing(true);
        } else {
            // 检查玩家当前位置是否能落地
            if (recheck && (!isPassable(player.posX, player.posY) || !canMoveTo(player.posX - player.boxWidth / 2, player.posY - player.boxHeight, player.boxWidth, player.boxHeight, 3, -1))) {
                player.flying = true;
            } else {
                player.sprite = SpriteLoader.loadSprite("/actor1.sprite", "/actor1.png", DrawUtil.debugMode);

                if (DrawUtil.debugMode) {
                    SpriteLoader.freeImage(player.bodySprite.imageIndex);
                    SpriteLoader.clearCache();
                }

                player.bodySprite = SpriteLoader.loadSprite("/sword.sprite", player.bodySprite.imagePath, DrawUtil.debugMode);
                // offsetY is reset when landing.
                player.offsetY = 0;
                player.resetFacing(true);
            }
        }
    }

    private boolean processPending(boolean newFly) {
        int idx, idy;

        for (idx = 0; idx < eventList.size(); idx++) {
            Actor actor = (Actor) eventList.elementAt(idx);
            // Event actors touching the player are set moving, and the current camera view
            // position is stored in their hp and attack.
            if (actorsOverlap(player, actor)) {
                actor.moving = true;
                actor.hp = ((short) camera.viewX);
                actor.attack = ((short) camera.viewY);
            }
        }
        int size;
        // If the last message is one of the two "full" messages, nothing is picked up on this
        // call.
        if ((size = floatingTexts.size()) > 0) {
            String str = (String) floatingTexts.elementAt(size - 1);
            if ((str.equals("物品栏已满")) || (str.equals("金钱已上限")))
                return false;
        }
        // 遍历所有物品
        for (idx = sprites.size() - 1; idx >= 0; idx--) {
            Item item = (Item) sprites.elementAt(idx);
            // 4为金钱
            if ((item.state == 3) && (!newFly)) {

                int count = this.cellList.size();
                for (idy = 0; idy < count; idy++) {
                    LevelData quest = (LevelData) this.cellList.elementAt(idy);

                    if (quest.flags <= 0)
                        continue;

                    for (int idz = 0; idz < quest.flags; idz++) {
                        for (int i = 0; i < quest.tileGrid[idz].length; i++) {
                            if (quest.tileGrid[idz][i] != item.actorId)
                                continue;

                            newFly = true;
                            break;
                        }

                        if (newFly)
                            break;
                    }
                }
            }
            if ((item.state != 4) && (!newFly))
                continue;

            if (actorsOverlap(player, item)) {
                // Gold may reach maxGold exactly. It is refused only when the total would go over.
                if ((item.state == 4) && (Item.gold + item.amount > Item.maxGold)) {
                    addMessage("金钱已上限");
                }
                // 拾取物品
                else if (Item.pickUpWeapon(item)) {
                    onItemChanged(item, true);
                    removeEntity(item);
                    addMessage("获得:" + item.name);
                    // When picking up on the attack key, the first item taken ends the call with
                    // true.
                    if (newFly)
                        return true;
                } else {
                    addMessage("物品栏已满");
                }
            }
        }
        return false;
    }


    // 将消息加入 floatingTexts，并在 flagBytes 末尾记录当前条数
    public static void addMessage(String message) {
        floatingTexts.addElement(message);
        // flagBytes grows by one per message. Each new slot holds the message count, so the third
        // message leaves {…,…,3}. The byte cast wraps, so message 128 is stored as -128.
        byte[] oldBytes = flagBytes;
        flagBytes = new byte[floatingTexts.size()];

        System.arraycopy(oldBytes, 0, flagBytes, 0, oldBytes.length);
        flagBytes[flagBytes.length - 1] = ((byte) floatingTexts.size());
    }



    public void moveToTarget() {
        int[] point = getTargetPoint(player);
        // handleClick is tried first. enterTarget then uses the lastTarget that isAreaClear
        // picked.
        if (handleClick(point[0], point[1])) {
            stopCamera();
            return;
        }
        if (enterTarget()) {
            stopCamera();
            return;
        }
    }

    public int[] getTargetPoint(Monster target) {
        int[] point = new int[2];
        // Direction 0 is up, 1 down, 2 left and 3 right. Any other value leaves the point at
        // (0,0).
        switch (target.dirX) {
            case 0:
                point[0] = target.posX;
                point[1] = target.posY - target.velocityY;
                break;
            case 1:
                point[0] = target.posX;
                point[1] = target.posY + target.velocityY;
                break;
            case 2:
                point[0] = target.posX - target.velocityX;
                point[1] = target.posY;
                break;
            case 3:
                point[0] = target.posX + target.velocityX;
                point[1] = target.posY;
        }
        return point;
    }

    private boolean enterTarget() {
        // lastTarget is always cleared before returning, whether or not a script started.
        if (lastTarget != null) {
            // 宝箱
            if (lastTarget.actorKind == 2) {
                Prop chest = (Prop) lastTarget;
                // A chest with a null or empty name never starts a script, nor does a held arrow
                // while its last script runs (each start would load another context).
                if ((chest.label != null) && (!chest.label.equals("")) && (sceneScript == null || sceneScript.state != 2)) {
                    sceneScript = SpriteLoader.loadScript(chest.label, chest);

                    if (sceneScript != null) {
                        clearControlMode();
                        boxId = chest.actorId;
                        sceneScript.run("main");
                        lastTarget = null;
                        return true;
                    }
                }
                // NPC
            } else if (lastTarget.actorKind == 1) {
                ScriptedActor sa = (ScriptedActor) lastTarget;
                if (!sa.blinkForever) {
                    // lastNpcId is set even when the touch script does not start.
                    lastNpcId = sa.actorId;
                    if (sa.triggerScript("touch")) {
                        clearControlMode();
                        talkNpc = (ScriptedActor) lastTarget;
                        lastTarget = null;
                        return true;
                    }
                }
            }
            lastTarget = null;
        }
        return false;
    }

    public static boolean isPassable(int x, int y) {
        // Bounds are half-open: x in [mapMinX, mapMaxX) and y in [mapMinY, mapMaxY).
        if ((x >= mapMinX) && (x < mapMaxX) && (y >= mapMinY) && (y < mapMaxY)) {
            if (!isTileFree(x, y)) {

                return false;
            }
            return true;
        }
        // Outside the bounds, tileOffsets receives the bound values themselves.
        tileOffsets[0] = ((short) (mapMaxY - 1));
        tileOffsets[1] = mapMinY;
        tileOffsets[2] = mapMaxX;
        tileOffsets[3] = mapMinX;
        return false;
    }

    public static boolean actorsOverlap(Actor a1, Actor a2) {
        if (DrawUtil.rectOverlap(a1.posX - a1.boxWidth / 2, a1.posY - a1.boxHeight, a1.boxWidth, a1.boxHeight, a2.posX - a2.boxWidth / 2, a2.posY - a2.boxHeight, a2.boxWidth, a2.boxHeight))
            return true;
        return false;
    }

    /**
     * Same bounds as isPassable, with no tile test.
     */
    public static boolean isOutsideBounds(int x, int y) {
        if ((x >= mapMinX) && (x < mapMaxX) && (y >= mapMinY) && (y < mapMaxY)) {
            return false;
        }
        tileOffsets[0] = ((short) (mapMaxY - 1));
        tileOffsets[1] = mapMinY;
        tileOffsets[2] = mapMaxX;
        tileOffsets[3] = mapMinX;
        return true;
    }

    public static boolean isTileFree(int wx, int wy) {
        // World pixels map to 16-pixel cells. Example: (37,20) gives cell (2,1) and an in-cell
        // offset of (5,4), which is the top-left quadrant.
        int tx = wx / 16;
        int ty = wy / 16;
        // A point off the grid is blocked without tileOffsets being written.
        if ((tx < 0) || (tx >= camera.getColumns()) || (ty < 0) || (ty >= camera.getRows())) {
            return false;
        }

        int count = camera.getLayerCount();
        // Layers are checked in order, and the first blocking layer decides the box recorded.
        for (int idx = 0; idx < count; idx++) {
            Tile tile = camera.getTile(idx, tx, ty);
            if (tile != null) {
                // A tile whose isSolid() is false blocks the whole 16x16 cell.
                if (!tile.isSolid()) {
                    tileOffsets[0] = ((short) (ty * 16 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16));
                    tileOffsets[2] = ((short) (tx * 16));
                    tileOffsets[3] = ((short) ((tx + 1) * 16));
                    return false;
                }
                int tileIndex = camera.getLayer(idx).indexAt(tx, ty);

                byte material = tile.lookupType(camera.getLayer(idx).tileAt(tileIndex));

                // 按瓦片的四个象限分别检查
                if ((!tile.hasFlag(material, 1)) && (wx % 16 < 8) && (wy % 16 < 8)) {
                    tileOffsets[0] = ((short) (ty * 16 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16 - 8));
                    tileOffsets[2] = ((short) (tx * 16));
                    tileOffsets[3] = ((short) ((tx + 1) * 16 - 8));
                    return false;
                }
                if ((!tile.hasFlag(material, 8)) && (wx % 16 > 8) && (wy % 16 < 8)) {
                    tileOffsets[0] = ((short) (ty * 16 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16 - 8));
                    tileOffsets[2] = ((short) (tx * 16 + 8));
                    tileOffsets[3] = ((short) ((tx + 1) * 16));
                    return false;
                }
                if ((!tile.hasFlag(material, 4)) && (wx % 16 < 8) && (wy % 16 > 8)) {
                    tileOffsets[0] = ((short) (ty * 16 + 8 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16));
                    tileOffsets[2] = ((short) (tx * 16));
                    tileOffsets[3] = ((short) ((tx + 1) * 16 - 8));
                    return false;
                }
                if ((!tile.hasFlag(material, 2)) && (wx % 16 > 8) && (wy % 16 > 8)) {
                    tileOffsets[0] = ((short) (ty * 16 + 8 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16));
                    tileOffsets[2] = ((short) (tx * 16 + 8));
                    tileOffsets[3] = ((short) ((tx + 1) * 16));
                    return false;
                }
                if ((TileMap.doubleBuffered) && (tile.getFlags() > 0)) {
                    tileOffsets[0] = ((short) (ty * 16 - 1));
                    tileOffsets[1] = ((short) ((ty + 1) * 16));
                    tileOffsets[2] = ((short) (tx * 16));
                    tileOffsets[3] = ((short) ((tx + 1) * 16));
                    return false;
                }
            }
        }
        return true;
    }

    // Moves the actor by (dx, dy), snapping it to the tile edge and recording the blocked side when it hits something.
    public void moveObject(Actor actor, int dx, int dy, boolean z) {
        byte kind = actor.actorKind;
        byte collisionGroup = -1;
        // actorKind 5 marks a Monster, which the casts below rely on. A monster already inside an
        // air-blocked cell is left untouched, moving included.
        if (kind == 5) {
            collisionGroup = ((Monster) actor).collisionGroup;
            if (isOutsideBounds(actor.posX, actor.posY)) {
                return;
            }
        }
        short x = actor.posX;
        short y = actor.posY;
        short width = actor.boxWidth;
        short height = actor.boxHeight;
        short halfWidth = (short) (width / 2);
        short top = (short) (y - height);
        int moved = 0;
        actor.moving = true;
        if (dx != 0) {
            while (moved < Math.abs(dx)) {
                // The step is the whole remaining distance, never less than 2, so one pass usually
                // settles the move: dx = -7 gives a single 7-pixel step left, and a remaining
                // distance of 1 becomes a step of 2.
                int step = Math.max(Math.abs(dx) - moved, 2);
                int left = dx > 0 ? 0 : 1;
                int edge = left != 0 ? 2 : 3;
                int reach = step + halfWidth;
                int probeX = x + (left != 0 ? -reach : reach);
                // The whole box is tested first at its shifted left edge. A monster passes its
                // collision group here; everything else passes -1.
                if (!canMoveTo(x - halfWidth + (left != 0 ? -step : step), top, width, height, kind, collisionGroup)) {
                    // On a block the actor snaps against tileOffsets entry edge ^ 1 (3 when moving
                    // left, 2 when moving right), with its centre kept halfWidth away from that
                    // edge.
                    x = (short) (tileOffsets[edge ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                    actor.moving = false;
                    actor.slideHint = -1;
                    break;
                }
                // Monsters with moveType 2 test with isOutsideBounds instead of isPassable and leave
                // no slide hint.
                if (kind == 5 && ((Monster) actor).moveType == 2) {
                    if (isOutsideBounds(probeX, top)) {
                        actor.moving = false;
                    } else if (isOutsideBounds(probeX, y)) {
                        actor.moving = false;
                    }
                    if (!actor.moving) {
                        actor.slideHint = -1;
                        x = (short) (tileOffsets[edge ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                        break;
                    }
                } else {
                    // Top and foot points are probed separately so slideHint can tell which was
                    // blocked: 0 means only the foot, 1 only the top, -1 both.
                    boolean topFree = true;
                    boolean bottomFree = true;
                    short snapX = 0;
                    if (!isPassable(probeX, top)) {
                        snapX = (short) (tileOffsets[edge ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                        actor.moving = false;
                        topFree = false;
                    }
                    if (!isPassable(probeX, y)) {
                        snapX = (short) (tileOffsets[edge ^ 1] + (left != 0 ? halfWidth : -halfWidth));
                        actor.moving = false;
                        bottomFree = false;
                    }
                    if (!actor.moving) {
                        if (topFree) {
                            actor.slideHint = 0;
                        } else if (bottomFree) {
                            actor.slideHint = 1;
                        } else {
                            actor.slideHint = -1;
                        }
                        x = snapX;
                        break;
                    }
                }
                if (actor.moving) {
                    x += (short) (left != 0 ? -step : step);
                    moved += Math.abs(step);
                }
            }
        }
        // The vertical pass runs after the horizontal one and probes from the already resolved x.
        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.max(Math.abs(dy) - movedY, 2);
                int up = dy > 0 ? 0 : 1;
                int edge = up != 0 ? 0 : 1;
                // Unlike the horizontal pass, this box test always passes -1 as the collision
                // group.
                if (!canMoveTo(x - halfWidth, y - height + (up != 0 ? -step : step), width, height, kind, -1)) {
                    // y is the actor's foot. Moving up snaps the head onto tileOffsets[1]; moving
                    // down puts the foot on tileOffsets[0].
                    y = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                    actor.moving = false;
                    actor.slideHint = -1;
                    break;
                }
                // Probes the head row after the step when moving up, and the foot row when moving
                // down.
                int probeY = y + (up != 0 ? -step - height : step);
                if (kind == 5 && ((Monster) actor).moveType == 2) {
                    if (isOutsideBounds(x - halfWidth, probeY)) {
                        actor.moving = false;
                    } else if (isOutsideBounds(x + halfWidth - 1, probeY)) {
                        actor.moving = false;
                    }
                    if (!actor.moving) {
                        actor.slideHint = -1;
                        y = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        break;
                    }
                } else {
                    // Three columns are probed. slideHint 2 means only the right one was blocked,
                    // 3 only the left, and any other mix gives -1.
                    boolean leftFree = true;
                    boolean middleFree = true;
                    boolean rightFree = true;
                    short snapY = 0;
                    if (!isPassable(x - halfWidth, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.moving = false;
                        leftFree = false;
                    }
                    if (!isPassable(x, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.moving = false;
                        middleFree = false;
                    }
                    // x + halfWidth - 1 is the rightmost pixel column inside the box.
                    if (!isPassable(x + halfWidth - 1, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.moving = false;
                        rightFree = false;
                    }
                    if (!actor.moving) {
                        if (leftFree && middleFree) {
                            actor.slideHint = 2;
                        } else if (rightFree && middleFree) {
                            actor.slideHint = 3;
                        } else {
                            actor.slideHint = -1;
                        }
                        y = snapY;
                        break;
                    }
                }
                if (actor.moving) {
                    y += (short) (up != 0 ? -step : step);
                    movedY += Math.abs(step);
                }
            }
        }
        // The position is written once, after both axes are resolved.
        actor.setPos(x, y);
    }

    /**
     * The click is consumed when it replays the pending dialog or hits a hidden cell; otherwise
     * this returns false.
     */
    public boolean handleClick(int x, int y) {
        // A pending dialog replays lastMessage and takes precedence over hidden cells.
        if (dirtyFlag && dialogScript != null) {
            dirtyFlag = false;
            clearControlMode();
            dialogScript.run(lastMessage);
            return true;
        }
        if (controlMode != 0) {
            int size = hiddenList.size();

            // hiddenList holds groups of four: key, cell column, cell row, message label. A
            // trailing partial group makes elementAt throw.
            for (int i = 0; i < size; i += 4) {
                int cellX = ((Integer) hiddenList.elementAt(i + 1)).intValue() * 16;
                int cellY = ((Integer) hiddenList.elementAt(i + 2)).intValue() * 16;

                // The player's box is placed as if standing at (x, y), with x at its centre and y
                // at its foot, and tested against the 16-pixel cell. Cell (3, 5) covers pixels
                // 48–63 by 80–95.
                if (DrawUtil.rectOverlap(x - player.boxWidth / 2, y - player.boxHeight, player.boxWidth, player.boxHeight, cellX, cellY, 16, 16)) {
                    String key = (String) hiddenList.elementAt(i);

                    // The script is reloaded only for a new key or when none is loaded. The
                    // previous one is switched out only if the key also differs from
                    // lastDialogKey.
                    if (!currentDialogKey.equals(key) || dialogScript == null) {
                        if (dialogScript != null && !key.equals(lastDialogKey)) {
                            DrawUtil.releaseScript(dialogScript, false);
                            dialogScript = null;
                        }

                        dialogScript = SpriteLoader.loadScript(key, this);
                        currentDialogKey = key;
                    }

                    if (dialogScript != null) {
                        clearControlMode();
                        dialogScript.run((String) hiddenList.elementAt(i + 3));
                    }

                    // The hit counts as handled even if no script could be loaded.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All per-frame work here runs only while state is 1.
     */
    public void init() {
        if (state == 1) {

            if (dialogOpen || bonusShown) {
                // Both keys close the dialog and resume talkScript; they differ only in the
                // dialogVisible value left behind, and this key is checked first.
                if (KeyState.consumeKey(262144)) {
                    dialogVisible = true;
                    if (talkScript != null) {
                        talkScript.setWaiting(true);
                        talkScript = null;
                    }
                    dialogText = "";
                    dialogOpen = false;
                    if (bonusShown) {
                        bonusShown = false;
                        bonusSprite = null;
                    }
                } else if (KeyState.consumeKey(524288)) {
                    dialogVisible = false;
                    if (talkScript != null) {
                        talkScript.setWaiting(true);
                        talkScript = null;
                    }
                    dialogText = "";
                    dialogOpen = false;
                    if (bonusShown) {
                        bonusShown = false;
                        bonusSprite = null;
                    }
                }

            }

            switch (controlMode) {
                case 1:
                    // clearControlMode does not belong here: controlMode 0 would stop the script tiles
                    // (handleClick) whenever the hero has control.
                    break;
                default:
                    break;
            }

            // One shake fires every pauseMode * 12 + 1 calls until quakePulses runs out.
            // pauseMode 2 shakes every 25 calls; pauseMode 0 shakes every call.
            if (quakePulses > 0) {
                pauseTicks++;
                if (pauseTicks > pauseMode * 12) {
                    pauseTicks = 0;
                    quakePulses--;
                    setShake(1, 2, pauseDuration);
                }
            }

            if (countdownActive) {

                countdownTicks++;
                // countdownLength counts units of 12 calls. With 10, the display counts down from 10
                // to 0 and the countdown ends on call 121, removing maxHealth worth of HP and stopping
                // movement and attacks. countdownTicks is not reset here.
                if (countdownTicks > countdownLength * 12) {
                    countdownActive = false;
                    player.changeHp(-player.maxHealth);
                    player.actorMode = 5;
                    canMove = false;
                    player.readyToAttack = false;
                    player.attackCooldown = 3;
                } else {
                    DrawUtil.drawDigitStringAligned(7, countdownLength - countdownTicks / 12 + "", GameCanvas.screenWidth - 25, 5, 20, 25, 5000, 0, 1);
                }

            }
        }
    }

    /**
     * Always returns true, including when enemy loading is skipped or the object id is empty.
     */
    public boolean onAction(int objectType, int direction, int x, int y, String value, int flags) {
        String[] parts = DrawUtil.splitString(value, ',');

        switch (objectType) {
            case 2:
                System.out.println("敌人加载-------------------");
                System.out.println("isLoadEnemy-------------------" + enemyLoadEnabled);
                System.out.println("isBackTown-------------------" + backToTown);
                if (!enemyLoadEnabled || backToTown) {
                    return true;
                }

                int tileX = x / 16;
                int tileY = y / 16;

                Monster recallEffect = new Monster(this);
                // value lists comma-separated enemy ids, and one is picked at random.
                recallEffect.loadEnemy(Integer.parseInt(parts[DrawUtil.randomInt(parts.length)]));
                // The spawn point is the tile's bottom centre: (37, 50) gives tile (2, 3) and
                // spawn point (40, 64).
                recallEffect.homeX = (short) (tileX * 16 + 8);
                recallEffect.homeY = (short) ((tileY + 1) * 16);
                recallEffect.setPos(recallEffect.homeX, recallEffect.homeY);
                recallEffect.boxWidth = 4;
                recallEffect.boxHeight = 4;
                recallEffect.reviveCount = 50;
                recallEffect.dirY = 1;
                recallEffect.actorMode = 6;
                recallEffect.setCaptor(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
                recallEffect.onStage = true;
                addMonster(recallEffect);
                break;
            case 3:
            case 8:
                System.out.println(" objectID =" + objectType);
                Prop prop = new Prop(this, 0);

                if (objectType == 8) {
                    System.out.println("--------------加载矿石-------------------" + "ID:  " + value);

                    prop.kind = Prop.kindMtongB;
                    // For ore, value must be a plain number. It is both the npc.db row key and,
                    // cast to a byte, every data entry. Row columns 1 and 2 are the sprite files,
                    // 4 the offset, and 5 and 6 frameCount and frameIndex.
                    parts = DrawUtil.lookupRow(getNpcDb(), value);
                    prop.sprite = SpriteLoader.loadSprite(parts[1], parts[2]);
                    prop.type = 5;
                    prop.data = new byte[5];

                    for (int i = 0; i < prop.data.length; i++) {
                        prop.data[i] = (byte) Integer.parseInt(value);
                    }

                    // offsets is sized by type, so it has 5 entries.
                    prop.offsets = new short[prop.type];

                    for (int i = 0; i < prop.offsets.length; i++) {
                        prop.offsets[i] = (short) Integer.parseInt(parts[4]);
                    }

                    prop.frameCount = (short) Integer.parseInt(parts[5]);
                    prop.frameIndex = (short) Integer.parseInt(parts[6]);
                    prop.tiles = new short[2];
                    prop.tiles[0] = prop.frameCount;
                    prop.tiles[1] = (short) prop.type;
                    // Ore goes into effectList and, below, into the block list as well.
                    effectList.addElement(prop);
                } else if (objectType == 3) {
                    prop.kind = Prop.kindBox;
                    // direction indexes Prop.spritePaths and Prop.imagePaths, so it must be in
                    // range. Each comma part of value becomes one data byte.
                    prop.sprite = SpriteLoader.loadSprite(Prop.spritePaths[direction], Prop.imagePaths[direction]);
                    prop.data = new byte[parts.length];

                    for (int i = 0; i < parts.length; i++) {
                        prop.data[i] = (byte) Integer.parseInt(parts[i]);
                    }

                    prop.frameCount = (short) 1000;
                }

                prop.setPos(x, y);
                short[] bounds = prop.sprite.getBounds();
                prop.boxWidth = bounds[2];
                prop.boxHeight = bounds[3];
                prop.setAction(0);
                addProp(prop);
                break;
            case 4:
                addActor(0, x, y);
                break;
            case 6:
                if (!value.equals("")) {
                    System.out.println("obj   " + value);
                    parts = DrawUtil.lookupRow(getNpcDb(), value);
                    Actor actor = new Actor(this);
                    actor.setPos(x, y);
                    System.out.println("db1" + parts[1]);
                    actor.sprite = SpriteLoader.loadSprite(parts[1], parts[2]);
                    System.out.println("direction =" + direction);
                    actor.sprite.setAction(direction);
                    // A top byte of 1 in flags marks a pending action. fixedDepth starts at -3 here
                    // and at -200 for steps.
                    if (flags >> 24 == 1) {
                        actor.hasFixedDepth = true;
                        actor.fixedDepth = -3;
                    }

                    addItem(actor);
                } else {
                    System.out.println("地图添加OBJ的ID错误");
                }
                break;
            case 9:
                if (!value.equals("")) {
                    System.out.println("----------加载台阶成功------------------");
                    System.out.println("obj   " + value);
                    parts = DrawUtil.lookupRow(getNpcDb(), value);
                    Actor actor = new Actor(this);
                    actor.setPos(x, y);
                    actor.sprite = SpriteLoader.loadSprite(parts[1], parts[2]);
                    System.out.println("direction = " + direction);
                    actor.sprite.setAction(direction);
                    if (flags >> 24 == 1) {
                        actor.hasFixedDepth = true;
                        actor.fixedDepth = -200;
                    }

                    // Steps go through addDeferredItem; plain objects go through addItem.
                    addDeferredItem(actor);
                } else {
                    System.out.println("地图添加OBJ的ID错误");
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * npc.db is loaded on first use, and the same table is returned on every later call.
     */
    public static ResourceTable getNpcDb() {
        if (npcDb == null) {
            npcDb = DrawUtil.loadTable("/gamedb/npc.db");
        }
        return npcDb;
    }

    /**
     * Each command reads its arguments from msgReader in script order, so the reads must keep
     * their order and count. Unknown commands are ignored.
     */
    private void handleSceneCommand(ScriptContext msgReader, String value) {
        if (value.equals("3_setBldgAlive")) {
            boolean alive = msgReader.readBoolean();
            Prop prop = (Prop) findById(msgReader.readInt(), buildingVector);
            if (prop != null) {
                prop.alive = alive;
            }

            return;
        }

        if (value.equals("3_addAnima")) {
            short w = (short) msgReader.readInt();
            short h = (short) msgReader.readInt();
            // The arguments go in reverse of their read order.
            spawnAnimation((short) msgReader.readInt(), h, w);
            return;
        }

        if (value.equals("3_setAnima")) {
            boolean visible = msgReader.readBoolean();
            // Y is read before X.
            animaTargetY = (short) msgReader.readInt();
            animaTargetX = (short) msgReader.readInt();
            animaActive = true;
            // The reader is kept and paused while the animation runs.
            animaScript = msgReader;
            animaScript.setWaiting(false);
            setEffectsVisible(visible);
            return;
        }

        if (value.equals("3_clearAnima")) {
            removeEffect((Actor) null);
            animaActive = false;
            return;
        }

        if (value.equals("3_isDrawSky")) {
            drawSky = msgReader.readBoolean();
            if (drawSky) {
                // messageWidth is the read value minus 4. The string is read only to keep later values
                // aligned, since mapDescription is then fixed to map/sky.png; the last int is the
                // strip's bottom on the map, bgOffsetY.
                messageWidth = (short) (msgReader.readInt() - 4);
                mapFlag = (byte) msgReader.readInt();
                mapDescription = msgReader.readString();
                mapDescription = "map/sky.png";
                bgOffsetX = (short) msgReader.readInt();
                bgOffsetY = (short) msgReader.readInt();
            }
            return;
        }

        if (value.equals("3_setLunaState")) {
            byte charId = (byte) msgReader.readInt();
            byte state = 0;

            // Only character 4 gets state 1; every other id gets 0.
            if (charId == 4) {
                state = 1;
            }
            Monster.setCompanionMode(charId, state);

            return;
        }

        if (value.equals("3_alwaysMove")) {
            alwaysMove = msgReader.readBoolean();
            return;
        }

        if (value.equals("3_addSkillId")) {
            // The id is read and dropped so the reader stays aligned.
            short skillId = (short) msgReader.readInt();
            return;
        }

        if (value.equals("3_setShort")) {
            // The first value read is the slot; the second is the skill id.
            short slot = (short) msgReader.readInt();
            bindSkill((short) msgReader.readInt(), slot);
            return;
        }

        if (value.equals("3_clearShort")) {
            this.skillSlots = new SkillEffect[4];
            return;
        }
    }

    /**
     * searchStr must be non-empty, or charAt(0) throws. The lowercase first-character check skips
     * most positions before regionMatches. Starts run up to str.length() - searchLen, e.g. 0 to 8
     * for an 11-character str and a 3-character searchStr.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        int searchLen = searchStr.length();
        char searchChar = searchStr.toLowerCase().charAt(0);
        char[] strChar = str.toLowerCase().toCharArray();
        for (int i = 0; i < strChar.length - (searchLen - 1); i++) {
            if (strChar[i] == searchChar) {
                if (str.regionMatches(true, i, searchStr, 0, searchLen)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Commands read their arguments from reader in a fixed order. An unknown command is only
     * logged.
     */
    public void handleEnemyCommand(ScriptContext reader, String command) {
        if (command.equals("removeEnemy")) {
            removeMonster(findAnimalById(reader.readInt()));
        } else if (command.equals("setRevivalEnemy")) {
            int reviveCount = reader.readInt();
            int enemyId = reader.readInt();
            Object match = null;
            // Every enemy sharing the script id is updated, and the count is cut to a byte.
            for (int i = monsters.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) monsters.elementAt(i);
                if (enemy.monsterId == enemyId) {
                    enemy.reviveCount = (byte) reviveCount;
                }
            }
        } else if (command.equals("addEnemy")) {
            // In town the command returns before reading any argument.
            if (backToTown) {
                return;
            }
            boolean enabled = reader.readBoolean();
            int first = reader.readInt();
            int second = reader.readInt();
            int third = reader.readInt();
            int enemyId = reader.readInt();
            // The script's type is offset by 100 here, but not in addEnemyHatchet.
            int enemyType = reader.readInt() + 100;
            // An enemy whose script id already exists is not spawned again.
            for (int i = 0; i < monsters.size(); i++) {
                if (((Monster) monsters.elementAt(i)).monsterId == enemyId) {
                    return;
                }
            }
            addAnimal(enemyType, enemyId, third, second, first, enabled, 0, true);
        } else if (command.equals("addEnemyHatchet")) {
            if (backToTown) {
                return;
            }
            int first = reader.readInt();
            int second = reader.readInt();
            int third = reader.readInt();
            int fourth = reader.readInt();
            int enemyId = reader.readInt();
            addAnimal(reader.readInt(), enemyId, third, second, fourth, false, first, false);
        } else if (command.equals("setEnemyFlash")) {
            Monster enemy = findAnimalById(reader.readInt());
            if (enemy != null) {
                enemy.blinking = reader.readBoolean();
                enemy.blinkLimit = (byte) reader.readInt();
                enemy.blinkCounter = 0;
                enemy.blinkForever = reader.readBoolean();
            }
        } else if (command.equals("hideEnemy")) {
            autoSave = false;
            dirty = true;
        } else if (command.equals("showEnemy")) {
            autoSave = true;
            dirty = true;
        } else if (command.equals("setLoadEnemy")) {
            enemyLoadEnabled = reader.readBoolean();
        } else if (command.equals("judgeEnemyHp")) {
            judgeKey = reader.readString();
            hpPercent = (short) reader.readInt();
            short enemyId = (short) reader.readInt();
            judgedEnemy = findAnimalById(enemyId);
            if (judgedEnemy != null) {
                // The threshold is a share of maxHealth: 480 at 25 percent gives 120. If the enemy is
                // missing, judgeScript keeps its previous value.
                judgedEnemy.minHp = (short) (judgedEnemy.maxHealth * hpPercent / 100);
                judgeScript = SpriteLoader.loadScript(judgeKey, this);
            } else {
                System.out.println("id" + enemyId + "判断的敌人为null");
            }
        } else if (command.equals("judgeEnemyNum")) {
            judgeKey = reader.readString();
            enemyNum = (short) reader.readInt();
            judgeScript = SpriteLoader.loadScript(judgeKey, this);
        } else if (command.equals("judgeEnemyNumByID")) {
            judgeKey = reader.readString();
            // Ids arrive '#'-separated, such as "3#7#12".
            enemyIds = DrawUtil.parseInts(DrawUtil.splitString(reader.readString(), '#'));
            enemyNumById = (short) reader.readInt();
            judgeScript = SpriteLoader.loadScript(judgeKey, this);
        } else if (command.equals("isEnemyRun")) {
            autoScroll = reader.readBoolean();
        } else if (command.equals("enemyPlaySkill")) {
            int skillId = reader.readInt();
            int enemyId = reader.readInt();
            Monster enemy = findAnimalById(enemyId);
            if (enemy == null) {
                GameCanvas.showMessage("enemyVector id null:" + enemyId);
            } else {
                enemy.setMode(3);
                // companion holds only the latest enemy skill; each call replaces it.
                companion = new SkillEffect(this, enemy);
                companion.applySkill(skillId);
                addSkillEffect(companion);
            }
        } else if (command.equals("addEnemyDefend")) {
            int amount = reader.readInt();
            int enemyId = reader.readInt();
            Monster enemy = findAnimalById(enemyId);
            if (enemy != null) {
                enemy.defense += amount;
            } else {
                System.out.println("敌人" + enemyId + "为空");
            }
        } else {
            System.out.println("enemy没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }

    // Dispatches a player-related script command by name.
    private void processPlayerCommand(ScriptContext reader, String method) {
        // Reads arguments in a fixed order: keep flag, facing, tile x, tile y, then whatever
        // setShowArea consumes. Reordering these reads shifts every later argument.
        if (method.equals("playerToNewArea")) {
            boolean keepPosition = reader.readBoolean();
            player.facing = (byte) reader.readInt();
            player.resetFacing(true);
            int tx = reader.readInt();
            int ty = reader.readInt();
            // The script gives x before y, but the call receives them as (ty, tx).
            centerCameraOn(ty, tx);
            countdownTicks = 1;
            if (!keepPosition) {
                // The camera is recentred only when the script asks not to keep the position.
                centerCamera();
            }
            showAreaMasked = true;
            setShowArea(reader);
        } else if (method.equals("drawPlayerState")) {
            drawPlayerState = reader.readBoolean();
        } else if (method.equals("changePlayerAction")) {
            // Each action set spans 8 action indices, so set 2 gives offset 16. The byte cast
            // wraps for sets above 15 (16 * 8 = 128 becomes -128).
            player.animOffset = (byte) (reader.readInt() * 8);
            // Sets 0 and 1 (offsets 0 and 8) turn attacking off. Every other set turns it on.
            if (player.animOffset == 0 || player.animOffset == 8) {
                canAttack = false;
                goldPanelOpen = false;
                goldPanelEnabled = false;
            } else {
                canAttack = true;
                goldPanelEnabled = true;
                goldPanelOpen = true;
            }
            // Maps facing to an index within the set: facing 1 gives 0, 2 gives 1, 0 gives 2, 3
            // gives 3. Any other facing leaves the current action unchanged.
            if (player.facing == 1) {
                player.setAction(0 + player.animOffset);
            } else if (player.facing == 0) {
                player.setAction(2 + player.animOffset);
            } else if (player.facing == 3) {
                player.setAction(3 + player.animOffset);
            } else if (player.facing == 2) {
                player.setAction(1 + player.animOffset);
            }
        } else if (method.equals("getPlayerLevel")) {
            reader.putInt(player.level);
        } else if (method.equals("setPlayerLevel")) {
            player.setLevel(reader.readInt());
        } else if (method.equals("playerChange")) {
            boolean useStored = reader.readBoolean();
            if (useStored) {
                player.sprite.imageIndex = player.extraChance;
            } else {
                // The current image is freed before the sword sprite is loaded in its place.
                SpriteLoader.freeImage(player.sprite.imageIndex);
                player.sprite.imageIndex = 0;
                // The sprite is attached while action 24 is current, then the previous action is
                // put back so the visible action does not change.
                int savedAction = player.sprite.getAction();
                player.setAction(24);
                player.setBodySprite(
                        SpriteLoader.loadSprite(
                                "/sword.sprite", "sword2_0", DrawUtil.debugMode));
                player.setAction(savedAction);
            }
        } else if (method.equals("getBackPlayerX")) {
            reader.putInt(backPlayerX);
        } else if (method.equals("getBackPlayerY")) {
            reader.putInt(backPlayerY);
        } else if (method.equals("getBackPlayerDir")) {
            reader.putInt(backPlayerDir);
        } else if (method.equals("addPlayerAttribute")) {
            player.attackLevel += (short) reader.readInt();
        } else if (method.equals("setPlayerActionBack")) {
            player.sprite.reverse = reader.readBoolean();
        } else if (method.equals("setPlayerNextAction")) {
            player.pendingAction = (byte) reader.readInt();
        } else if (method.equals("setViewToPlayer")) {
            enterSceneWith(player, reader, reader.readBoolean());
        } else if (method.equals("setPlayerTo")) {
            boolean keepPosition = reader.readBoolean();
            int tx = reader.readInt();
            int ty = reader.readInt();
            centerCameraOn(ty, tx);
            // The companion target is the player position plus the offset for the current facing.
            Monster.targetX = (short) (
                    player.posX + Monster.moveOffsets[player.facing][0]);
            Monster.targetY = (short) (
                    player.posY + Monster.moveOffsets[player.facing][1]);
            if (!keepPosition) {
                centerCamera();
            }
        } else if (method.equals("setPlayerSite")) {
            int tx = reader.readInt();
            int ty = reader.readInt();
            player.setPos(ty, tx);
            Monster.targetX = (short) (
                    player.posX + Monster.moveOffsets[player.facing][0]);
            Monster.targetY = (short) (
                    player.posY + Monster.moveOffsets[player.facing][1]);
            centerCamera();
        } else if (method.equals("getPlayerMapX")) {
            reader.putInt(player.getCol());
        } else if (method.equals("getPlayerMapY")) {
            reader.putInt(player.getRow());
        } else if (method.equals("getPlayerX")) {
            reader.putInt(player.posX);
        } else if (method.equals("getPlayerY")) {
            reader.putInt(player.posY);
        } else if (method.equals("setPlayerAction")) {
            int action = reader.readInt();
            player.setAction(action);
            player.setMode(0);
        } else if (method.equals("setPlayerAlive")) {
            player.alive = reader.readBoolean();
        } else if (method.equals("setPlayerRoute")) {
            // Keeps the old control state in savedPlayerControl before control is taken for the route.
            savedPlayerControl = playerControl;
            playerControl = false;
            player.onEvent(reader, "setRoute");
        } else if (method.equals("setPlayerLook")) {
            int idx = reader.readInt();
            showEmote(0, idx);
        } else if (method.equals("closePlayerLook")) {
            // This is the only command here that checks for a missing player.
            if (player != null) {
                player.setMoveAction(null);
            }
        } else if (method.equals("movePlayerTo")) {
            player.onEvent(reader, "moveTo");
        } else if (method.equals("setPlayerSpeed")) {
            // The script gives y first, but setSpeed takes x first.
            int sy = reader.readInt();
            int sx = reader.readInt();
            player.setSpeed(sx, sy);
        } else if (method.equals("initPlayer")) {
            player.loadActor();
        } else if (method.equals("setPlayerDir")) {
            player.facing = (byte) reader.readInt();
            player.resetFacing(true);
        } else if (method.equals("setPlayerInv")) {
            player.active = reader.readBoolean();
        } else if (method.equals("setPlayerAttribute")) {
            int value = reader.readInt();
            int type = reader.readInt();
            // Only types 1 and 2 do anything. The value is truncated to short.
            switch (type) {
                case 1:
                    player.agilityLevel = (short) value;
                    break;
                case 2:
                    player.damage = (short) value;
                    break;
                default:
                    break;
            }
        } else if (method.equals("initPlayer")) {
            player.loadActor();
        } else if (method.equals("setPlayerCanDead")) {
            canAttackFreely = reader.readBoolean();
        } else if (method.equals("getPlayerCanDead")) {
            reader.setReturn(canAttackFreely);
        } else {
            // An unknown command is only logged, and no result is pushed for it.
            System.out.println("player没有这个方法:" + method +
                    "  脚本" + reader.scriptName);
        }
    }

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
			toMapEffectFlag = ctx.readBoolean();
			loadingScript = ctx;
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
			this.hintSiteActive = true;
			this.arrowTimer = 20;
		} else if (event.equals("setCamera")) {
			// All four values arrive in tiles and are stored in pixels.
			mapMaxY = (short) (ctx.readInt() * 16);
			mapMaxX = (short) (ctx.readInt() * 16);
			mapMinY = (short) (ctx.readInt() * 16);
			mapMinX = (short) (ctx.readInt() * 16);
		} else if (event.equals("setShowAreaNoBlack")) {
			showAreaMasked = false;
			this.setShowArea(ctx);
		} else if (event.equals("setShowArea")) {
			showAreaMasked = true;
			this.setShowArea(ctx);
		} else if (event.equals("setCanAttack")) {
			canAttack = ctx.readBoolean();
		} else if (event.equals("searchWay")) {
			int y = ctx.readInt();
			int x = ctx.readInt();
			player.followingPlayer = true;
			player.setTarget(x, y);
			player.setMode(40);
			ctx.setWaiting(false);
			this.localScript = ctx;
		} else if (event.equals("addBldg")) {
			int altY = ctx.readInt();
			int frame = ctx.readInt();
			int y = ctx.readInt();
			int x = ctx.readInt();
			String label = ctx.readString();
			String colorFile = ctx.readString();
			String spritePath = ctx.readString();
			int id = ctx.readInt();
			int type = ctx.readInt();
			// The nine arguments are passed to addTrap in the reverse of the order they are read.
			addTrap(type, id, spritePath, colorFile, label, x, y, frame, altY);
		} else if (event.equals("getBldgX")) {
			Prop p = (Prop) findById(ctx.readInt(), buildingVector);
			if (p != null) {
				// When no building has the id, no result is set.
				ctx.putInt(p.posX);
			}
		} else if (event.equals("getBldgY")) {
			Prop p = (Prop) findById(ctx.readInt(), buildingVector);
			if (p != null) {
				ctx.putInt(p.posY);
			}
		} else if (event.equals("setBldgAction")) {
			int idx = ctx.readInt();
			int action = ctx.readInt();
			int id = ctx.readInt();
			Prop p = (Prop) findById(id, buildingVector);
			if (p != null) {
				p.setAction(action);
				p.state = (byte) idx;
			}
		} else if (event.equals("removeBldg")) {
			int i = ctx.readInt();
			// Counting down keeps the walk correct if removeProp takes p out of buildingVector.
			// Every building whose id matches is removed, not just the first.
			for (int j = buildingVector.size() - 1; j >= 0; j--) {
				Prop p = (Prop) buildingVector.elementAt(j);
				if (p.actorId == i) {
					removeProp(p);
				}
			}
		} else if (event.equals("toMapCue")) {
			GameCanvas.showNotes();
			GameCanvas.noteScene.locateMap(ctx.readString(), null);
		} else if (event.equals("toGameMenu")) {
			GameCanvas.showNotes();
		} else if (event.equals("setMenuKey")) {
			int k = ctx.readInt();
			// Simulates a full key press and release around the note-scene refresh, with the menu
			// forced open and menuIndex reset to -1.
			KeyState.keyState = 1;
			GameData.menuOpen = true;
			GameData.mapState = -1;
			GameCanvas.getInstance().keyPressed(KeyState.keyCodes[k]);
			GameCanvas.noteScene.state = 0;
			GameCanvas.noteScene.processInput();
			GameCanvas.getInstance().keyReleased(KeyState.keyCodes[k]);
		} else if (event.equals("waitKey")) {
			// The hold that handleInput's trigger masks release: the masks come before their
			// count, and any one of them ends the wait.
			annotations = new Vector();
			for (int n = ctx.readInt(); n > 0; n--) {
				annotations.addElement(new Integer(ctx.readInt()));
			}
			savedPlayerControl = playerControl;
			waitKeyScript = ctx;
			ctx.setWaiting(false);
		} else if (event.equals("setBlackScreen")) {
			blackScreenAlpha = (byte) ctx.readInt();
			blackScreenValue = (short) ctx.readInt();
			// The script gives this value for a 320-pixel-tall screen, and it is scaled to the
			// real height: 100 on a 640-pixel screen becomes 200.
			blackScreenValue = (short) (GameCanvas.screenHeight * blackScreenValue / 320);
			blackScreenOn = ctx.readBoolean();
			if (blackScreenOn) {
				blackScreenTimer = 0;
			}
			blackScreenKeep = ctx.readBoolean();
			this.localScript = ctx;
			ctx.setWaiting(false);
		} else if (event.equals("playFlash")) {
			bossDead = true;
			// Stores an absolute frame number rather than a length. parseInt with radix 16 takes a
			// hex string such as "FF0000" and throws NumberFormatException on anything else.
			flashDuration = this.frameCounter + ctx.readInt();
			flashColor = Integer.parseInt(ctx.readString(), 16);
		} else if (event.equals("playSkill")) {
			int skillId = ctx.readInt();
			player.setMode(3);
			companion = new SkillEffect(this, player);
			companion.applySkill(skillId);
			// A skill with zero duration leaves animStep at 0; any other skill uses step 4.
			if (companion.duration == 0) {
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
			int boxState = LabelStore.getBoxLabel(id);
			if (boxState == 2) {
				return;
			} else {
				Prop p = new Prop(this, id);
				p.setPos(x * 16 + 8, (y + 1) * 16);
				p.kind = (byte) typeIdx;
				p.sprite = SpriteLoader.loadSprite(Prop.spritePaths[typeIdx], Prop.imagePaths[typeIdx]);
				p.label = label;
				p.boxWidth = 20;
				p.boxHeight = 10;
				if (boxState == 0) {
					p.setAction(0);
					this.addProp(p);
				} else if (boxState == 1) {
					p.setAction(1);
					this.addProp(p);
				}
			}
		} else if (event.equals("openBox")) {
			int boxState = ctx.readInt();
			int id = ctx.readInt();
			// The state is recorded before the lookup, so it is kept even when no building with
			// this id is found.
			LabelStore.setBoxLabel(id, boxState);
			Prop p = (Prop) findById(id, buildingVector);
			if (p != null) {
				if (boxState == 1) {
					p.setAction(1);
				} else if (boxState == 2) {
					removeProp(p);
				}
			} else {
				GameCanvas.showMessage((new StringBuffer()).append("openBox :").append(id).append("没有找到").toString());
			}
		} else if (event.equals("setMapView")) {
			int y = ctx.readInt();
			viewTileX = (short) ctx.readInt();
			viewTileY = (short) y;
			this.setControlMode(1);
			this.updateView(ctx, true);
		} else if (event.equals("setToView")) {
			int y = ctx.readInt();
			viewTileX = (short) ctx.readInt();
			viewTileY = (short) y;
			// Centres tile (viewTileX, viewTileY) on screen, then clamps the scroll into the map.
			// With tile column 2 and a 240-pixel screen, 40 - 120 = -80 becomes 0. The min runs
			// after the max, so a map narrower than the screen yields a negative scroll.
			int sx = 16 * viewTileX + 8 - GameCanvas.screenWidth / 2;
			int sy = 16 * viewTileY + 8 - GameCanvas.screenHeight / 2;
			sx = Math.max(sx, 0);
			sy = Math.max(sy, 0);
			sx = Math.min(sx, camera.getColumns() * 16 - GameCanvas.screenWidth);
			sy = Math.min(sy, camera.getRows() * 16 - GameCanvas.screenHeight);
			camera.setScroll(sx, sy);
			this.setControlMode(1);
			this.updateView(ctx, false);
		} else if (event.equals("addTransport")) {
			int y = ctx.readInt();
			int x = ctx.readInt();
			String colorList = ctx.readString();
			String spritePath = ctx.readString();
			int npcId = ctx.readInt();
			// Tile coordinates are converted to a centre x and bottom y in pixels. The last
			// argument is -2 here and -1 in addRouteFloor, which also passes its coordinates
			// without the tile scaling.
			addNpc(npcId, x * 16 + 8, (y + 1) * 16, "", spritePath, colorList, -2);
			this.lastNpc = null;
		} else if (event.equals("startTransport")) {
			int id = ctx.readInt();
			ScriptedActor npc = (ScriptedActor) findById(id, npcs);
			if (npc == null) {
				GameCanvas.showMessage((new StringBuffer()).append("setNpcRoute wrong:").append(id).toString());
			} else {
				boolean b = ctx.readBoolean();
				if (transportRoutes == null) {
					transportRoutes = new String[3];
				}
				// The three names arrive in the order 1, 0, 2, and index 0 is loaded into the
				// player at once.
				transportRoutes[1] = ctx.readString();
				transportRoutes[0] = ctx.readString();
				transportRoutes[2] = ctx.readString();
				player.setRoute(transportRoutes[0]);
				// The current control state is saved before it is switched off for the transport.
				this.savedPlayerControl = playerControl;
				playerControl = false;
				transportStep = 1;
				transportNpc = npc;
				if (b) {
					player.routeSource = ctx;
					player.routeSource.setWaiting(false);
				} else {
					player.routeSource = null;
				}

			}
		} else if (event.equals("getBoxId")) {
			ctx.putInt(boxId);
		} else if (event.equals("setViewToGrid")) {
			int y = ctx.readInt();
			viewTileX = (short) ctx.readInt();
			viewTileY = (short) y;
			this.setControlMode(1);
			this.updateView(ctx, true);
		} else if (event.equals("setControl")) {
			if (!ctx.readBoolean()) {
				goldPanelOpen = false;
				playerControl = false;
				player.resetFacing(false);
			} else {
				goldPanelOpen = true;
				playerControl = true;
				this.setControlMode(1);
				this.enterSceneWith(player, ctx, false);
			}
		} else if (event.equals("loadMap")) {
			String path = ctx.readString();
			// Dialog, bonus and hint state are cleared before the new level starts.
			dialogOpen = false;
			bonusShown = false;
			hintTimer = 0;
			this.enter(path, ctx);
		} else if (event.equals("addScriptTile")) {
			int cellY = ctx.readInt();
			int cellX = ctx.readInt();
			String tag = ctx.readString();
			this.addNamedArea(tag, cellX, cellY, "main");
		} else if (event.equals("addMoreScript")) {
			int bottom = ctx.readInt();
			int right = ctx.readInt();
			int top = ctx.readInt();
			int left = ctx.readInt();
			String tag = ctx.readString();
			// Inclusive rectangle from (left, top) to (right, bottom) with cols columns and rows
			// rows, so top = 2 and bottom = 4 give 3 rows. If an end is smaller than its start, nothing is added.
			int cols = right + 1 - left;
			int rows = bottom + 1 - top;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					this.addNamedArea(tag, left + j, top + i, "main");
				}
			}
		} else if (event.equals("delectScriptTile")) {
			this.removeNamedArea(ctx.readString());
		} else if (event.equals("clearMemory")) {
			DrawUtil.clearOtherScripts(ctx);
			this.unloadLevel();
		} else if (event.equals("saveRMS")) {
			this.saveGame(ctx.readInt());
		} else if (event.equals("loadRMS")) {
			int slot = ctx.readInt();
			DrawUtil.clearOtherScripts(ctx);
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
			// Restores a percentage of the maximum, with integer truncation: 50 with maxHealth 301
			// adds 150.
			player.changeHp(player.maxHealth * a / 100);
		} else if (event.equals("revertMp")) {
			int a = ctx.readInt();
			player.changeEnergy(player.maxEnergy * a / 100);
		} else if (event.equals("tremorScreen")) {
			int time = ctx.readInt();
			int amount = ctx.readInt();
			int mode = ctx.readInt();
			// The arguments are passed in the reverse of the order they are read.
			this.setShake(mode, amount, time);
		} else if (event.equals("getFame")) {
			int id = ctx.readInt();
			// An id past the last index only logs and leaves the result unset.
			if (id > bonusPoints.length - 1) {
				System.out.println("声望索引越界");
			} else {
				ctx.putInt(bonusPoints[id]);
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
			int y = ctx.readInt();
			int x = ctx.readInt();
			String colorList = ctx.readString();
			String spritePath = ctx.readString();
			int npcId = ctx.readInt();
			addNpc(npcId, x, y, "", spritePath, colorList, -1);
			this.lastNpc = null;
		} else if (event.equals("isOpenMenu")) {
			GameData.autoRecover = ctx.readBoolean();
		} else if (event.equals("moveLunaTo")) {
			// The context is kept in activeScript only when the flag is false. The direction and
			// home position are set either way.
			if (!ctx.readBoolean()) {
				activeScript = ctx;
				activeScript.setWaiting(false);
			}
			lunaDirection = (byte) ctx.readInt();
			player.homeY = (short) ((ctx.readInt() + 1) * 16);
			player.homeX = (short) (ctx.readInt() * 16 + 8);
			player.aiMode = 8;
		} else if (event.equals("setViewToLuna")) {
			followTargetPoint = ctx.readBoolean();
		} else if (event.equals("setSmallMapInfo")) {
			GameData.areaInfo = ctx.readString();
		} else if (event.equals("setTaskMapSign")) {
			boolean b = ctx.readBoolean();
			GameData.inputText = ctx.readString();
			if (b) {
				GameCanvas.showNotes();
				GameCanvas.noteScene.locateMap(defaultMapLabel, GameData.inputText);
			}
		} else if (event.equals("setOneMapOpen")) {
			mapTitle = ctx.readString();
		} else if (event.equals("setShowNextMapRect")) {
			int bottom = ctx.readInt();
			int right = ctx.readInt();
			int top = ctx.readInt();
			int left = ctx.readInt();
			String label = ctx.readString();
			// The first loop marks the top row and the bottom row across columns left..right. The
			// second adds the side columns left and right, starting one row below the top. Each
			// addPoint is preceded by addLabel with the same text.
			for (int i = 0; i < right - left + 1; i++) {
				addLabel(label);
				this.addPoint(left + i, top);
				addLabel(label);
				this.addPoint(left + i, bottom);
			}
			for (int i = 1; i < bottom - top + 1; i++) {
				addLabel(label);
				this.addPoint(left, top + i);
				addLabel(label);
				this.addPoint(right, top + i);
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
			short row = (short) ctx.readInt();
			short col = (short) ctx.readInt();
			short boxH = (short) ctx.readInt();
			short boxW;
			short offX;
			short offY;
			// -1 selects a default 4x4 area starting two tiles before the ball
			if (boxH == -1) {
				boxH = 4;
				boxW = 4;
				offX = (short) (col - 2);
				offY = (short) (row - 2);
			} else {
				boxW = (short) ctx.readInt();
				offY = (short) ctx.readInt();
				offX = (short) ctx.readInt();
			}
			addBox((short) (col * 16 + 8), (short) ((row + 1) * 16), offX, offY, boxW, boxH, id);
		} else if (event.equals("moveBall")) {
			if (ctx.readBoolean()) {
				eventScript = ctx;
				eventScript.setWaiting(false);
			}
			for (int i = 0; i < balls.size(); i++) {
				Actor a = (Actor) balls.elementAt(i);
				a.moving = true;
			}
		} else if (event.equals("getSrcNum")) {
			int srcId = ctx.readInt();
			int srcType = ctx.readInt();
			Item[] rels;
			if (srcType == 1) {
				rels = Item.sideSlots;
			} else {
				rels = Item.toolSlots;
			}
			for (int i = 0; i < rels.length; i++) {
				if (rels[i].actorId == srcId) {
					// Stored counts sit one above the amount reported to scripts, so a count of 3
					// returns 2. No result is set when no slot matches num.
					ctx.putInt(rels[i].count - 1);
					break;
				}
			}

		} else if (event.equals("addSrc")) {
			int srcId = ctx.readInt();
			int amount = ctx.readInt();
			int srcType = ctx.readInt();
			Item[] rels;
			if (srcType == 1) {
				rels = Item.sideSlots;
			} else {
				rels = Item.toolSlots;
			}
			for (int i = 0; i < rels.length; i++) {
				if (rels[i].actorId == srcId) {
					rels[i].count = (byte) (rels[i].count + amount);
					// The floor of 1 keeps the reported amount at zero or more: a count of 3 plus
					// -5 gives -2, which is stored as 1 and reported as 0.
					if (rels[i].count < 1)
						rels[i].count = 1;
					break;
				}
			}

		} else if (event.equals("setDrawDialogueAlph")) {
			OptionPanel.useBackground = ctx.readBoolean();
		} else if (event.equals("selectPanel")) {
			dialogText = ctx.readString();
			panelSubtitle = ctx.readString();
			dialogX = GameData.offsetX;
			dialogY = GameData.offsetY;
			dialogW = GameData.contentWidth;
			dialogMode = GameData.dialogHeight;
			acceptText = "接受";
			cancelText = "取消";
			ctx.setWaiting(false);
			talkScript = ctx;
			dialogOpen = true;
		} else if (event.equals("getPanelSelect")) {
			ctx.setReturn(dialogVisible);
		} else if (event.equals("setObjectLayout")) {
			int type = ctx.readInt();
			int layer = ctx.readInt();
			int id = ctx.readInt();
			if (type == 1) {
				Monster e = this.findMonsterById(id);
				if (e != null) {
					e.hasFixedDepth = true;
					e.fixedDepth = layer;
				} else {
					System.out.println((new StringBuffer()).append(id).append("的ID敌人不存在").toString());
				}
			}
		} else if (event.equals("isMinus")) {
			DrawUtil.manaCostOn = ctx.readBoolean();
		} else if (event.equals("showTip")) {
			if (ctx.readBoolean()) {
				int action = ctx.readInt();
				activeDialog = SpriteLoader.loadSprite("ann", "ann");
				if (activeDialog != null) {
					activeDialog.setAction(action);
				}
			} else {
				activeDialog = null;
			}
		} else if (event.equals("getFameLevel")) {
			ctx.putInt(actionTable[ctx.readInt()]);
		} else if (event.equals("getReward")) {
			int entry = ctx.readInt();
			// Sums the given entry of spawnOffset or valuePair over entries whose flag is still unset.
			// Type 3 means monsters, 1 means items and 2 means weapons; any other type returns 0.
			int tempNum = 0;
			int type = ctx.readInt();
			if (type == 3) {
				for (int i = 0; i < GameData.collectedMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectedMonsters.elementAt(i);
					if (!e.invulnerable) {
						tempNum += e.spawnOffset[entry];
					}
				}
			} else if (type == 1) {
				for (int i = 0; i < GameData.collectedRecoveryItems.size(); i++) {
					Item item = (Item) GameData.collectedRecoveryItems.elementAt(i);
					if (!item.active) {
						tempNum += item.valuePair[entry];
					}
				}
			} else if (type == 2) {
				for (int i = 0; i < GameData.collectedWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectedWeapons.elementAt(i);
					if (!weapon.active) {
						tempNum += weapon.valuePair[entry];
					}
				}
			}
			ctx.putInt(tempNum);
		} else if (event.equals("exchangeCollect")) {
			// Sets the flag that getReward and isHaveNewCollect test. Afterwards those entries add
			// nothing to getReward and no longer count as new.
			int type = ctx.readInt();
			if (type == 3) {
				for (int i = 0; i < GameData.collectedMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectedMonsters.elementAt(i);
					if (!e.invulnerable) {
						e.invulnerable = true;
					}
				}
			} else if (type == 1) {
				for (int i = 0; i < GameData.collectedRecoveryItems.size(); i++) {
					Item item = (Item) GameData.collectedRecoveryItems.elementAt(i);
					if (!item.active) {
						item.active = true;
					}
				}
			} else if (type == 2) {
				for (int i = 0; i < GameData.collectedWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectedWeapons.elementAt(i);
					if (!weapon.active) {
						weapon.active = true;
					}
				}
			}
		} else if (event.equals("isHaveNewCollect")) {
			int type = ctx.readInt();
			if (type == 3) {
				for (int i = 0; i < GameData.collectedMonsters.size(); i++) {
					Monster e = (Monster) GameData.collectedMonsters.elementAt(i);
					if (!e.invulnerable) {
						ctx.setReturn(true);
						return;
					}
				}
			} else if (type == 1) {
				for (int i = 0; i < GameData.collectedRecoveryItems.size(); i++) {
					Item item = (Item) GameData.collectedRecoveryItems.elementAt(i);
					if (!item.active) {
						ctx.setReturn(true);
						return;
					}
				}
			} else if (type == 2) {
				for (int i = 0; i < GameData.collectedWeapons.size(); i++) {
					Item weapon = (Item) GameData.collectedWeapons.elementAt(i);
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
			ctx.setReturn(playerControl);
		} else if (event.equals("showAnimaPanel")) {
			goldPanelEnabled = ctx.readBoolean();
		} else if (event.equals("addAnimaValue")) {
			player.dropGold += ctx.readInt();
		} else if (event.equals("clearPlayingSkill")) {
			if (companion != null)
				companion.running = false;
		} else {
			System.out.println((new StringBuffer()).append("CALLAPI没有这个方法:").append(event).append("  脚本").append(ctx.scriptName).toString());
		}
	}

    /**
     * 标记地图已经探索过的位置
     */
    private void markDiscovered(String point) {
        // An empty level id means there are no markers to update.
        if (GameData.areaInfo.equals("")) {
            return;
        }
        if (GameData.mapCells == null) {
            GameCanvas.noteScene.locateMap(mapTitle, null);
        }
        Object marker = null;
        for (int y = 0; y < GameData.mapCells.length; y++) {
            for (int x = 0; x < GameData.mapCells[y].length; x++) {
                marker = GameData.mapCells[y][x];
                // Empty marker cells are skipped, so substring never runs on an empty name.
                if (((String) marker).equals("")) {
                    continue;
                }
                // Stored marker names carry one extra trailing character that is dropped before
                // comparing. Only the first match is marked.
                if (point.equals(((String) marker).substring(0, ((String) marker).length() - 1))) {
                    GameData.mapExplored[y][x] = true;
                    return;
                }
            }
        }
    }

    private void handleMissionCommand(ScriptContext reader, String command) {
        if (command.equals("addMission")) {
            // Description is read before title, and the id is read last.
            String missionDesc = reader.readString();
            String missionTitle = reader.readString();
            addOrUpdateMission(reader.readInt(), 1, missionTitle, missionDesc);
        } else if (command.equals("removeMission")) {
            int missionId = reader.readInt();
            for (int i = 0, size = cellList.size(); i < size; i++) {
                LevelData c = (LevelData) cellList.elementAt(i);
                if (c.kind == missionId) {
                    if (c.count != 0) {
                        ScriptedActor npc = (ScriptedActor) findById(c.count, npcs);
                        if (npc != null) {
                            npc.setInteractAction(null);
                        }
                    }
                    // Returning right after the removal means only the first matching mission is
                    // removed, and the shifted indices are never revisited.
                    cellList.removeElementAt(i);
                    return;
                }
            }
        } else if (command.equals("missionIsOver")) {
            reader.setReturn(isQuestComplete(reader.readInt()));
        } else if (command.equals("setMissionFinish")) {//设置成已完成任务
            boolean finished = reader.readBoolean();
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                // An unknown id only logs and does not create a mission.
                c.enabled = finished;

            } else {
                System.out.println("任务已删除  " + missionId);
            }

        } else if (command.equals("setMissionLabel")) {
            String missionLabel = reader.readString();
            int missionState = reader.readInt();
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                c.type = (byte) missionState;
                c.enabled = false;
                // One part sets only the description. Two parts set description and hint. Three
                // set title, subtitle and description. Four or more add the hint, and any parts
                // after the fourth are ignored. A subtitle of "无" is stored as empty.
                String[] texts = DrawUtil.splitString(missionLabel, '|');
                if (texts.length == 1) {
                    c.author = missionLabel;
                } else if (texts.length == 2) {
                    c.author = texts[0];
                    c.versionText = texts[1];
                } else if (texts.length == 3) {

                    c.description = texts[0];
                    if (texts[1].equals("无")) {
                        c.comment = "";
                    } else {
                        c.comment = texts[1];
                    }
                    c.author = texts[2];

                } else {
                    c.description = texts[0];
                    if (texts[1].equals("无")) {
                        c.comment = "";
                    } else {
                        c.comment = texts[1];
                    }
                    c.author = texts[2];
                    c.versionText = texts[3];
                }
                // The progress, watch and trigger records are reset before the description is
                // parsed again, so records from an earlier label do not carry over.
                c.flags = 0;
                c.level = 0;
                c.attributes = null;
                c.tiles = null;
                c.tileGrid = null;
                c.layers = null;
                c.colors = null;
                c.palette = null;
                String goalText = c.author;

                // 解析描述中的 #、@、$、%、* 标记
                int goalTextLength = goalText.length();
                // Each '#' marker is '#', one digit N, N two-digit ids, one separator character,
                // then a two-digit count. For "#21203x05" at i = 0 the ids are 12 and 3 and the
                // count is 5. Markers starting in the last four characters are never parsed.
                for (int i = 0; i < goalTextLength - 4; i++) {
                    if (goalText.charAt(i) == '#') {
                        int idLen = Integer.parseInt(goalText.substring(i + 1, i + 2));

                        byte[] targetIds = new byte[idLen];
                        for (int j = 0; j < idLen; j++) {
                            targetIds[j] = (byte) Integer.parseInt(goalText.substring(i + 2 + j * 2, i + 4 + j * 2));
                        }
                        int num = Integer.parseInt(goalText.substring(i + 3 + idLen * 2, i + 5 + idLen * 2));
                        addKillGoal(c, targetIds, num);
                        // With idLen 2 this sets i to 9; the loop's own increment then moves past
                        // one more character.
                        i = i + 5 + idLen * 2;
                    } else if (goalText.charAt(i) == '@' || goalText.charAt(i) == '$' || goalText.charAt(i) == '%') {
                        int itemId = Integer.parseInt(goalText.substring(i + 1, i + 3));
                        int num = Integer.parseInt(goalText.substring(i + 4, i + 6));
                        if (goalText.charAt(i) == '@') {
                            addItemGoal(c, itemId, num, 3);
                        } else if (goalText.charAt(i) == '%') {
                            addItemGoal(c, itemId, num, 8);
                        } else {
                            addItemGoal(c, itemId, num, 9);
                        }
                        i = i + 6;
                    } else if (goalText.charAt(i) == '*') {
                        int num = countActiveAnimals();
                        addKillGoal(c, new byte[]{0}, num);
                        // Only the '*' itself is read; the next five characters are skipped like
                        // the other markers.
                        i = i + 6;
                    }
                }
            } else {
                System.out.println("任务已删除  " + missionId);
            }
        } else if (command.equals("getMissionLabel")) {
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                reader.putInt(c.type);
            } else {
                // The result is the label for an active mission, -1 for a finished one and 0 for
                // an unknown id.
                for (int i = 0, size = finishedMissions.size(); i < size; i++) {
                    if (((Integer) finishedMissions.elementAt(i)).intValue() == missionId) {
                        System.out.println("已完成任务     " + missionId);
                        reader.putInt(-1);
                        return;
                    }
                }
                System.out.println("没有任务     " + missionId);
                reader.putInt(0);
            }
        } else if (command.equals("isMissionFinish")) {
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                reader.setReturn(c.enabled);
            } else {
                System.out.println("----------------------------------\u672a\u52a0\u5165\u6b64\u4efb\u52a1ID\uff1a" + missionId);
                reader.setReturn(false);
            }

        } else if (command.equals("setMissionScript")) {
            String missionScriptPath = reader.readString();
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                c.name = missionScriptPath;
            }
        } else {
            System.out.println("mission没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }

    private void handleNpcCommand(ScriptContext reader, String command) {
        if (command.equals("setMissionNpc")) {
            int npcId = reader.readInt();
            int missionId = reader.readInt();
            LevelData c = findQuest(missionId);
            if (c != null) {
                int beforeNpc = c.count;

                // The cue is cleared from the NPC previously tied to this mission before the
                // mission moves to the new NPC.
                ScriptedActor beforeH = (ScriptedActor) findById(beforeNpc, npcs);
                if (beforeH != null) {
                    beforeH.setInteractAction(null);
                }
                // Ids are stored as bytes, so mission and NPC ids must stay within -128..127 to
                // compare equal to the int read from the script.
                c.count = (byte) npcId;
            } else {
                // A finished mission does not get a new record. Otherwise a record holding only
                // the mission and NPC ids is added.
                for (int i = 0, size = finishedMissions.size(); i < size; i++) {
                    if (((Integer) finishedMissions.elementAt(i)).intValue() == missionId) {
                        return;
                    }
                }
                LevelData mission = new LevelData();
                mission.kind = (byte) missionId;
                mission.count = (byte) npcId;
                cellList.addElement(mission);
            }
        } else if (command.equals("setNpcCollision")) {
            // Height is read before width, so scripts must pass the values in that order.
            int height = reader.readInt();
            int width = reader.readInt();
            int npcId = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc != null) {
                npc.boxWidth = (short) width;
                npc.boxHeight = (short) height;
            }

        } else if (command.equals("setNpcCue")) {
            boolean showCue = reader.readBoolean();
            int action = reader.readInt();
            int npcId = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc != null) {
                if (!showCue) {
                    npc.setInteractAction(null);
                } else {
                    // The cue sprite is loaded each time a cue is shown.
                    npc.setInteractAction(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.setAction(action);
                }
            }

        } else if (command.equals("addNpc")) {
            int facing = reader.readInt();
            int row = reader.readInt();
            int col = reader.readInt();
            String name = reader.readString();
            String colorList = reader.readString();
            String spritePath = reader.readString();
            int npcId = reader.readInt();
            // Tile coordinates become pixels at the tile's horizontal centre and bottom edge.
            // Column 3, row 2 gives (56, 48).
            addNpc(npcId,
                    col * 16 + 8,
                    (row + 1) * 16,
                    name,
                    spritePath,
                    colorList,
                    facing);
            this.lastNpc = null;
        } else if (command.equals("addNpcWH")) {
            int hitHeight = reader.readInt();
            int hitWidth = reader.readInt();
            int facing = reader.readInt();
            int row = reader.readInt();
            int col = reader.readInt();
            String name = reader.readString();
            String colorList = reader.readString();
            String spritePath = reader.readString();
            int npcId = reader.readInt();
            // addNpc leaves the new actor in lastNpc, so the hitbox overrides below must come
            // after this call.
            addNpc(npcId,
                    col * 16 + 8,
                    (row + 1) * 16,
                    name,
                    spritePath,
                    colorList,
                    facing);
            this.lastNpc.boxWidth = (short) hitWidth;
            this.lastNpc.boxHeight = (short) hitHeight;
            this.lastNpc = null;

        } else if (command.equals("addNpcSite")) {
            int facing = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            String name = reader.readString();
            String colorList = reader.readString();
            String spritePath = reader.readString();
            int npcId = reader.readInt();
            // Unlike addNpc, this passes the row and column straight through as pixel coordinates.
            addNpc(npcId,
                    x,
                    y,
                    name,
                    spritePath,
                    colorList,
                    facing);
            this.lastNpc = null;


        } else if (command.equals("getNpcId")) {
            reader.putInt(lastNpcId);

        } else if (command.equals("setViewToNpc")) {
            boolean hasExit = reader.readBoolean();
            int idx = reader.readInt();
            // setViewTo runs only when the id matches an entity in npcs.
            Actor hb = findById(idx, npcs);
            if (hb == null) {
                GameCanvas.showMessage("setViewToNpc id 错误：" + idx);
                return;
            }
            enterSceneWith(hb, reader, hasExit);

        } else if (command.equals("setNpcAction")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcAction wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setAction");
            npc.setMode(0);
        } else if (command.equals("setNpcCartoon")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcCartoon wrong:" + idx);
                return;
            }
            npc.setIdle(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
            // NPC 19 idling from frame 16 drops its overlay action.
            if (npc.actorId == 19 && npc.idleStart == 16) {
                npc.overlayAction = null;
            }
        } else if (command.equals("setNpcRoute")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcRoute wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
            int frameCount = reader.readInt();
            byte[] frames = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frames[i] = (byte) reader.readInt();
            }
            int playSpeed = reader.readInt();
            String spritePath = reader.readString();
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSaunter wrong:" + idx);
                return;
            }
            npc.addRoute(spritePath, playSpeed, frames);
        } else if (command.equals("setNpcSite")) {
            int row = reader.readInt();
            int col = reader.readInt();
            int npcId = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc == null) {
                return;
            }
            npc.setPos(col * 16 + 8,
                    (row + 1) * 16);
        } else if (command.equals("setNpcAlive")) {
            boolean alive = reader.readBoolean();
            int npcId = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc != null) {
                npc.alive = alive;
            }
        } else if (command.equals("setNpcLook")) {
            int duration = reader.readInt();
            int actorId = reader.readInt();
            showEmote(actorId, duration);
        } else if (command.equals("closeNpcLook")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("closeNpcLook id wrong:" + idx);
                return;
            }
            npc.setMoveAction(null);
        } else if (command.equals("setNpcSymbol")) {
            int action = reader.readInt();
            int npcId = reader.readInt();
            Sprite2 s = null;
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc != null) {
                npc.setLookMotion(SpriteLoader.loadSprite("symbol.sprite", "symbol.png"), action);
            }
        } else if (command.equals("closeNpcSymbol")) {
            ScriptedActor npc = (ScriptedActor) findById(reader.readInt(), npcs);
            if (npc == null) {
                return;
            }
            npc.setLookMotion(null, 0);
        } else if (command.equals("moveNpcTo")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("moveNpcTo id wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSpeed id wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setSpeed");
        } else if (command.equals("removeNpc")) {
            int idx = reader.readInt();
            Actor target = findById(idx, npcs);
            if (target != null) {
                removeNpc(target);
            } else {
                System.out.println("没有NPC：" + idx);
            }
        } else if (command.equals("setNpcDir")) {
            int dir = reader.readInt();
            int npcId = reader.readInt();
            // The direction is read before the NPC id.
            ScriptedActor npc = (ScriptedActor) findById(npcId, npcs);
            if (npc == null) {
                GameCanvas.showMessage("setNpcDir wrong:" + npcId);
                return;
            }
            npc.dirX = (byte) dir;
            // The facing is recomputed right away so the new direction takes effect.
            npc.resetFacing(true);
        } else {
            System.out.println("npc没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }


    private void setShowArea(ScriptContext reader) {
        // The four values are tile counts scaled to pixels. The first and third are matched
        // against the screen height, and the second and fourth against the screen width.
        showAreaBottom = (short) (reader.readInt() * 16);
        showAreaRight = (short) (reader.readInt() * 16);
        showAreaTop = (short) (reader.readInt() * 16);
        showAreaLeft = (short) (reader.readInt() * 16);
        int dx = GameCanvas.screenWidth - (showAreaRight - showAreaLeft);
        int dy = GameCanvas.screenHeight - (showAreaBottom - showAreaTop);
        if (dy <= 0) {
            mapMaxY = showAreaBottom;
            mapMinY = showAreaTop;
        } else {
            mapMaxY = (short) (showAreaBottom + dy / 2);
            mapMinY = (short) (showAreaTop - dy / 2);
        }

        // When the area is narrower than the screen, each limit moves in by half the gap. For
        // screenWidth 240, showAreaRight 160 and showAreaLeft 0, dx is 80, so mapMaxX becomes 200 and
        // mapMinX becomes -40. For an area wider than the screen, the limits are used as
        // read.
        if (dx <= 0) {
            mapMaxX = showAreaRight;
            mapMinX = showAreaLeft;
        } else {
            mapMaxX = (short) (showAreaRight + dx / 2);
            mapMinX = (short) (showAreaLeft - dx / 2);
        }

        centerCamera();
    }


    private int countActiveAnimals() {
        int count = 0;
        // Null entries and dead monsters are not counted.
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Monster animal = (Monster) monsters.elementAt(i);
            if (animal != null) {
                if (animal.alive) {
                    count++;
                }
            }
        }
        return count;
    }

    private void setCountdown(int length) {
        // Zero stops the effect. Any other value starts it with that duration. The timer restarts
        // from zero either way.
        if (length == 0) {
            countdownLength = 0;
            countdownActive = false;
            countdownTicks = 0;
        } else {
            countdownLength = (short) length;
            countdownActive = true;
            countdownTicks = 0;
        }

    }

    private void addNpc(int id, int x, int y, String name, String spritePath, String colorList, int facing) {
        ScriptedActor npc = new ScriptedActor(this);
        npc.actorId = (short) id;
        npc.posX = (short) x;
        npc.posY = (short) y;
        npc.setPos(npc.posX, npc.posY);
        npc.setScriptName(name);
        // An empty sprite path leaves the NPC without a sprite.
        if (!spritePath.equals("")) {
            npc.sprite = SpriteLoader.loadSprite(spritePath, colorList, DrawUtil.debugMode);
        } else {
            npc.sprite = null;
        }
        // A negative facing fixes the NPC's draw depth at that value (fixedDepth) with direction
        // 0. A facing of zero or more sets the direction and a default 20x10 hitbox.
        if (facing < 0) {
            npc.hasFixedDepth = true;
            npc.fixedDepth = facing;
            npc.dirX = 0;
        } else {
            npc.dirX = (byte) facing;
            npc.boxWidth = 20;
            npc.boxHeight = 10;
        }
        npc.resetFacing(true);
        this.lastNpc = npc;
        addNpc(npc);
    }

    private void setQuake(int shakeTime, int pulses, int interval) {
        // The tick counter is reset before the effect starts, and pauseDuration and quakePulses both
        // hold the same starting value.
        pauseTicks = 0;
        setShake(1, 2, shakeTime);
        quakePulses = (short) pulses;
        pauseDuration = quakePulses;
        pauseMode = (byte) interval;
    }

    private void addTrap(int type, int id, String spritePath, String colorFile, String label, int x, int y, int frame, int altY) {
        Prop chest = new Prop(this, id);
        chest.kind = (byte) type;
        chest.setPos(x, y);
        chest.label = label;
        chest.sprite = SpriteLoader.loadSprite(spritePath, colorFile, DrawUtil.debugMode);
        chest.setAction(frame);
        // The chest is fixed only when altY differs from its y.
        if (altY != y) {
            chest.hasFixedDepth = true;
            chest.fixedDepth = (short) altY;
        }
        addProp(chest);
    }

    /**
     * 地图上生成对应的动物
     */
    private void addAnimal(int enemyType, int monsterId, int x, int y, int direction, boolean withCaptor, int range, boolean inTiles) {
        Monster monster = new Monster(this);
        monster.loadEnemy(enemyType);
        monster.reviveDelay = 10;
        monster.monsterId = (short) monsterId;
        // When inTiles is set, x and y are tile coordinates converted as in addNpc. Otherwise they
        // are pixels.
        if (inTiles) {
            monster.posX = (short) (x * 16 + 8);
            monster.posY = (short) ((y + 1) * 16);
        } else {
            monster.posX = (short) x;
            monster.posY = (short) y;
        }
        monster.setPos(monster.posX, monster.posY);
        monster.homeX = monster.posX;
        monster.homeY = monster.posY;
        monster.dirX = (byte) direction;
        // A monster with a captor starts with actorMode 6 and shows the captor sprite instead of
        // resetting its facing.
        if (withCaptor) {
            monster.actorMode = 6;
            monster.setCaptor(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            monster.resetFacing(true);
        }

        // In state 5, range is in tiles and may be negative. From posX 56 with range 3, targetX is
        // 56 + 48 + 8 = 112. dirY is 5 for a negative range and 7 otherwise.
        if (monster.state == 5) {
            monster.tiles = new short[1];
            monster.tiles[0] = (short) range;
            if (range < 0) {
                monster.dirY = 5;
            } else {
                monster.dirY = 7;
            }
            monster.setAction(direction);
            monster.dirX = 0;
            monster.targetX = (short) (monster.posX + range * 16 + 8);
            monster.setMode(32);
        } else if (monster.state == 10) {
            monster.setAction(direction);
        } else if (monster.state == 3) {
            // Parts 2 and 3 load their own sprite files but share part 1's image. Each such
            // monster replaces partSprites.
            if (monster.subtype == 7) {
                partSprites = new Sprite2[4];
                partSprites[0] = SpriteLoader.loadSprite("niu_part0.sprite", "niu_part0");
                partSprites[1] = SpriteLoader.loadSprite("niu_part1.sprite", "niu_part1");
                for (int i = 2; i < partSprites.length; i++) {
                    partSprites[i] = SpriteLoader.loadSprite("niu_part" + i + ".sprite", "niu_part1");
                }
            }
        } else if (monster.state == 6) {
            // A chest with frame 0 or 1 is placed 4 pixels below the monster. Because altY is 0,
            // it is fixed unless its y is 0.
            int frame = DrawUtil.randomBetween(0, 1);
            addTrap(Prop.kindMtongC, enemyType, "/map/cs.sprite", "/map/cs.png", "", monster.posX, monster.posY + 4, frame, 0);
        }
        addMonster(monster);
    }

    private Monster findAnimalById(int monsterId) {
        // The search runs from the end, so the most recently added monster with this id wins.
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Monster animal = (Monster) monsters.elementAt(i);
            if (animal.monsterId == monsterId) {
                return animal;
            }
        }
        return null;
    }


    private void addOrUpdateMission(int missionId, int missionKind, String missionTitle, String missionDesc) {
        LevelData c = findQuest(missionId);
        // An existing mission keeps its other fields, and only id, title and description are
        // overwritten.
        if (c == null) {
            c = new LevelData();
            c.kind = (byte) missionId;
            c.description = missionTitle;
            c.author = missionDesc;
            cellList.addElement(c);
            System.out.println("添加任务---id" + missionId);
        } else {
            c.kind = (byte) missionId;
            c.description = missionTitle;
            c.author = missionDesc;
        }
    }


    /**
     * The parameters are (kind, y, x), with y before x.
     */
    private void addActor(int kind, int y, int x) {
        Actor hitbox = new Actor(this);
        hitbox.setPos(x, y);
        // Kind 1 gets no sprite, and kind 2 uses a different sprite from all other kinds.
        if (kind != 1) {
            if (kind == 2) {
                hitbox.sprite = SpriteLoader.loadSprite("/jxjt.sprite", "/jxjt.png");
            } else {
                hitbox.sprite = SpriteLoader.loadSprite("/arrow.sprite", "/arrow");
            }
        }
        hitbox.actorId = (short) kind;
        hitbox.hasFixedDepth = true;
        if (kind == 2) {
            hitbox.fixedDepth = 5000;
        } else {
            hitbox.fixedDepth = 0;
        }
        // At exactly (666, 336) the hitbox is built but never added to the layer.
        if (x == 666 && y == 336) {
            return;
        }
        addLayerItem(hitbox);
    }

    /**
     * Grows the three parallel item arrays by one. Progress starts from the count already held in
     * source, so items picked up earlier count at once. All values are stored as bytes and wrap
     * outside -128..127.
     */
    private void addItemGoal(LevelData quest, int itemId, int required, int source) {
        quest.level++;
        if (quest.layers == null) {
            quest.layers = new byte[0];
            quest.colors = new byte[0];
            quest.palette = new byte[0];
        }
        byte[] itemIds = quest.layers;
        byte[] itemProgress = quest.colors;
        byte[] itemRequired = quest.palette;
        quest.layers = new byte[quest.level];
        quest.colors = new byte[quest.level];
        quest.palette = new byte[quest.level];
        System.arraycopy(itemIds, 0, quest.layers, 0, itemIds.length);
        System.arraycopy(itemProgress, 0, quest.colors, 0, itemProgress.length);
        System.arraycopy(itemRequired, 0, quest.palette, 0, itemRequired.length);
        quest.layers[quest.level - 1] = (byte) itemId;
        quest.colors[quest.level - 1] = (byte) Item.countItems(source, itemId);
        quest.palette[quest.level - 1] = (byte) required;
    }

    /**
     * Grows the kill arrays by one, with progress at 0. The targets array is kept by reference, so
     * later writes to it change the goal.
     */
    private void addKillGoal(LevelData quest, byte[] targets, int required) {
        quest.flags++;
        if (quest.tileGrid == null) {
            quest.tileGrid = new byte[0][0];
            quest.tiles = new byte[0];
            quest.attributes = new byte[0];
        }
        byte[][] killTargets = quest.tileGrid;
        byte[] killProgress = quest.tiles;
        byte[] killRequired = quest.attributes;
        quest.tileGrid = new byte[quest.flags][];
        quest.tiles = new byte[quest.flags];
        quest.attributes = new byte[quest.flags];
        System.arraycopy(killTargets, 0, quest.tileGrid, 0, killTargets.length);
        System.arraycopy(killProgress, 0, quest.tiles, 0, killProgress.length);
        System.arraycopy(killRequired, 0, quest.attributes, 0, killRequired.length);
        quest.tileGrid[quest.flags - 1] = targets;
        quest.tiles[quest.flags - 1] = 0;
        quest.attributes[quest.flags - 1] = (byte) required;
    }

    private boolean isQuestComplete(int id) {
        LevelData quest = findQuest(id);
        if (quest != null) {
            // Kill goals take precedence. When any exist, item goals are not checked.
            // quest.completed is used only when the quest has neither kind. An unknown id gives
            // false.
            if (quest.flags != 0) {
                int done = 0;
                for (int i = 0; i < quest.flags; i++) {
                    if (quest.tiles[i] >= quest.attributes[i]) {
                        done++;
                    }
                }
                if (done == quest.flags) {
                    return true;
                }
                return false;
            }
            if (quest.level != 0) {
                int done = 0;
                for (int i = 0; i < quest.level; i++) {
                    if (quest.colors[i] >= quest.palette[i]) {
                        done++;
                    }
                }
                if (done == quest.level) {
                    return true;
                }
                return false;
            }
            return quest.enabled;
        }
        return false;
    }

    /**
     * Linear scan. With duplicate ids the first quest in the list wins. Returns null when no quest
     * has the id.
     */
    public static LevelData findQuest(int id) {
        int size = cellList.size();
        for (int i = 0; i < size; i++) {
            LevelData quest = (LevelData) cellList.elementAt(i);
            if (quest.kind == id) {
                return quest;
            }
        }
        return null;
    }

    public void onMonsterKilled(int monsterId) {
        int size = cellList.size();
        for (int i = 0; i < size; i++) {
            LevelData quest = (LevelData) cellList.elementAt(i);
            if (quest.flags > 0) {
                int done = 0;
                for (int j = 0; j < quest.flags; j++) {
                    // One kill adds to every goal whose target list holds this id or 0, and it can
                    // add more than once when a list matches twice.
                    for (int k = 0; k < quest.tileGrid[j].length; k++) {
                        // a target of 0 matches any monster
                        if (quest.tileGrid[j][k] == monsterId || quest.tileGrid[j][k] == 0) {
                            quest.tiles[j]++;
                        }
                    }
                    if (quest.tiles[j] >= quest.attributes[j]) {
                        done++;
                    }
                }
                // Returns after the first quest that completes, so cellList later in the list are
                // not credited with this kill. Kill goals are cleared only if finishQuest ran a
                // script; otherwise finishQuest is tried again on each later kill.
                if (done == quest.flags) {
                    if (finishQuest(quest)) {
                        quest.flags = 0;
                        quest.tileGrid = null;
                        quest.tiles = null;
                        quest.attributes = null;
                    }
                    return;
                }
            }
        }
    }

    public void onItemChanged(Item item, boolean added) {
        // Only items in state 3 count toward item goals.
        if (item.state != 3) {
            return;
        }
        int size = cellList.size();
        for (int i = 0; i < size; i++) {
            LevelData quest = (LevelData) cellList.elementAt(i);
            if (quest.level > 0) {
                int done = 0;
                // done counts only the goals whose id equals this item's id.
                for (int j = 0; j < quest.level; j++) {
                    if (quest.layers[j] == item.actorId) {
                        if (added) {
                            quest.colors[j]++;
                        } else {
                            quest.colors[j]--;
                        }
                        if (quest.colors[j] >= quest.palette[j]) {
                            done++;
                        }
                    }
                }
                if (done == quest.level) {
                    finishQuest(quest);
                    return;
                }
            }
        }
    }

    /**
     * An empty finishScript, or a script that fails to load, returns false and leaves the quest's
     * goals in place. A name ending in ".s" is loaded and its "main" label is run.
     */
    public boolean finishQuest(LevelData quest) {
        Object o = null;
        if (!quest.name.equals("")) {
            if (quest.name.endsWith(".s")) {
                ScriptContext script = SpriteLoader.loadScript(quest.name, this);
                if (script != null) {
                    script.run("main");
                    return true;
                }
            } else {
                // a plain label is run inside the shared finish script
                ScriptContext script = SpriteLoader.loadScript("/map/NPCS/npc_finish.s", this);
                if (script != null) {
                    script.run(quest.name);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the note scene if it is stacked, leaves this world as the only scene, disables the
     * calling actor and records playerControl at entry.
     */
    public void enter(String levelName, ScriptContext currentActor) {
        GameWorld.levelName = levelName;
        setState(0);
        loadState = 1;
        GameData.repaintNeeded = true;
        if (GameCanvas.containsLayer(GameCanvas.noteScene)) {
            GameCanvas.noteScene.reset();
        }
        GameCanvas.resetLayers();
        GameCanvas.pushLayer(this);
        this.localScript = currentActor;
        if (this.localScript != null) {
            this.localScript.setWaiting(false);
        }
        stopCamera();
        savedPlayerControl = playerControl;
    }

    public void showEmote(int actorId, int duration) {
        Object o = null;
        ScriptedActor target;
        // An actorId of 0 means the player. Other ids are looked up in npcs.
        if (actorId == 0) {
            target = GameWorld.player;
        } else {
            target = (ScriptedActor) findById(actorId, npcs);
        }
        if (target != null) {
            target.setMoveAction(SpriteLoader.loadSprite("/look.sprite", "/look.png"));
            target.setLookDirection(duration);
        }
    }

    public static void removeNpc(Actor npc) {
        GameWorld.npcs.removeElement(npc);
        dirty = true;
    }

    public static void removeProp(Prop prop) {
        GameWorld.buildingVector.removeElement(prop);
        dirty = true;
    }

    public static void removeMonster(Actor actor) {
        if (actor != null) {
            // actor must be a Monster. Mode 3 monsters release their sprite image before removal.
            Monster monster = (Monster) actor;
            if (monster.state == 3) {
                SpriteLoader.freeImage(actor.sprite.imageIndex);
                switch (monster.subtype) {
                    default:
                        break;
                }
            }
            GameWorld.monsters.removeElement(actor);
            dirty = true;
        }
    }

    /**
     * Ids are kept as decimal strings without duplicates. resetLevelState parses each with
     * Integer.parseInt to release its image, so every entry must be a number.
     */
    public static void addUsedId(int id) {
        for (int i = usedIds.size() - 1; i >= 0; i--) {
            if (((String) usedIds.elementAt(i)).equals(id + "")) {
                return;
            }
        }
        usedIds.addElement(id + "");
    }

    public static void resetLevelState() {
        canSave = true;
        Monster.expMultiplier = 1;

        firstRun = true;
        npcs.removeAllElements();
        buildingVector.removeAllElements();
        effectList.removeAllElements();

        // When returning to town, the monsters list, hazardsActive and hazardAreas survive the
        // reset.
        if (!backToTown) monsters.removeAllElements();

        dropList.removeAllElements();
        hiddenList.removeAllElements();
        deadList.removeAllElements();
        sprites.removeAllElements();
        eventList.removeAllElements();
        skillEffects.removeAllElements();
        companion = null;
        bullets.removeAllElements();
        if (usedIds != null) {
            for (int i = 0, length = usedIds.size(); i < length; i++) {
                SpriteLoader.freeImage(Integer.parseInt((String) usedIds.elementAt(i)));
            }
            usedIds.removeAllElements();
        }
        // keep only the actors of kind 3
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].actorKind != 3) {
                    actors[i] = null;
                }
            }
        }

        sceneScript = null;
        dialogScript = null;
        dirtyFlag = false;
        lastTarget = null;
        enemyNum = -1;
        judgedEnemy = null;
        hpPercentLimit = -1;
        judgeScript = null;
        GameCanvas.mapScene.enemyIds = null;
        floatingTexts = new Vector();
        flagBytes = new byte[0];

        blackScreenKeep = false;
        bossDead = false;
        currentHit = null;
        drawPlayerState = true;
        saveBuffer = null;
        saveCount = 0;
        effectLists = null;
        talkNpc = null;

        SpriteLoader.clearSprites();
        DataArchive.archiveCache.clear();

        SpriteLoader.clearCache();
        SpriteLoader.clearScripts();

        Item.clearDatabases();
        Monster.enemyDb = null;
        SkillEffect.skillDb = null;

        DrawUtil.resetTable();
        for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
            SpriteLoader.freeImage(SpriteLoader.getImageIndex(SkillEffect.skillPaths[i]));
        }

        if (!backToTown) {
            hazardsActive = false;
            hazardAreas = null;
        }

        clickScript = null;

        resetState();

        SkillEffect.skillCache.clear();
    }

    public void unloadLevel() {
        setState(2);
        loadState = 1;
        controlMode = 0;
        // The camera is released before the reference is dropped.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        // actors is nulled before resetLevelState, so its keep-kind-3 pass is skipped here and no
        // actor survives an unload.
        actors = null;
        resetLevelState();
        companion = null;
        if (hammerSprite != null) {
            hammerSprite = null;
        }
        if (flashSprite != null) {
            flashSprite = null;
        }

        cameraTarget = null;
    }

    public static void setShake(int mode, int amount, int time) {
        shakeMode = (byte) mode;
        shakeAmount = (byte) amount;
        // shakeDuration keeps the starting length. A time of 0 never counts down, so that shake
        // lasts until setShake is called again.
        shakeTimer = time;
        shakeDuration = (short) shakeTimer;
    }

    public void update() {
        // Every visible scene ticks, but only the front one reads the keys (handleInput clears
        // them), so a menu over the map gets its keys.
        if (GameCanvas.sceneStack.elementAt(0) == this) {
            handleInput();
        }
        // four points around the player: above, below, left, right
        for (int i = 0; i < laneOffsets.length; i++) {
            // With the player at (100, 100), the points are (100, 76), (100, 124), (70, 100) and
            // (130, 100).
            laneOffsets[i][0] = (short) (player.posX + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            laneOffsets[i][1] = (short) (player.posY + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
        }
        // Item.autoPotion is the bag menu's auto-recover switch (its actions 17 and 18).
        if (Item.autoPotion) {
            boolean needed = false;
            int effect = -1;
            // Health takes priority over mana. Below one fifth (maxHp 250 gives 50), an effect 9
            // item is used, and if there is none, an effect 10 item is used. At most one item is
            // used per frame.
            if (player.hp <= player.maxHp / 5) {
                needed = true;
                effect = 9;
            } else if (player.energy <= player.maxEnergy / 5) {
                needed = true;
                effect = 8;
            }
            if (needed) {
                for (int i = 0; i < Item.weaponBag.length; i++) {
                    if (Item.weaponBag[i] != null && Item.weaponBag[i].effectType == effect) {
                        Item.applyEffect(player, Item.weaponBag[i]);
                        Item.useWeapon(i);
                        needed = false;
                        break;
                    }
                }
                if (needed && effect == 9) {
                    for (int i = 0; i < Item.weaponBag.length; i++) {
                        if (Item.weaponBag[i] != null && Item.weaponBag[i].effectType == 10) {
                            Item.applyEffect(player, Item.weaponBag[i]);
                            Item.useWeapon(i);
                            break;
                        }
                    }
                }
            }
        }
        if (GameWorld.camera != null) {
            GameWorld.camera.update();
            updateShake();
        }
        int marginX = 100;
        int marginY = 100;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].actorKind != 7 && actors[i].onStage && (actors[i].actorKind != 5 || autoScroll)) {
                    // the off-screen test has no effect: every actor is updated
                    if (actors[i].actorKind == 5 && ((Monster) actors[i]).state != 3 && actors[i].state != 30 && !DrawUtil.rectOverlap(actors[i].posX, actors[i].posY, 1,
                            1, camera.getX() - marginX, camera.getY() - marginY, GameCanvas.screenWidth + marginX * 2, GameCanvas.screenHeight + marginY * 2)) {}
                    actors[i].update();
                }
            }
        }
        if (hazardsActive) {
            int size = hazardAreas.size();
            for (int i = 0; i < size; i++) {
                short[] area = (short[]) hazardAreas.elementAt(i);
                // A hit clears readyToAttack, so overlapping hazard areas cost only 1 hp per frame.
                // hazardAreas must be set whenever hazardsActive is true.
                if (player.readyToAttack && DrawUtil.rectOverlap(player.posX, player.posY, 1, 1, area[0], area[1], area[2], area[3])) {
                    player.changeHp(-1);
                    player.addFloatingText(-1, false);
                    player.attackCooldown = 5;
                    player.readyToAttack = false;
                    if (player.hp <= 0) {
                        player.state = 5;
                    }
                }
            }
        }
        // frameCounter advances only in updateShake, which runs only while a camera exists, so
        // waves spawn on that cadence. The interval is max(30, 70 - level/2) frames: level 10
        // gives 65, level 80 or above gives 30. Above level 50 each wave spawns 2.
        if (!GameCanvas.sceneStack.contains(GameCanvas.noteScene) && isCastle && locationChanged && frameCounter % Math.max(30, 70 - player.level / 2) == 0) {
            spawnWave(player.level > 50 ? 2 : 1, 1);
        }
        checkTriggers();
        updateUnits();
        updateMovingEntities();
        updateObjects();
        updateWaves();
        updateEnemyMarkers();
        updateProps();
        updateCamera();
        if (effectLists != null) {
            for (int i = 0; i < effectLists.length; i++) {
                if (effectLists[i] != null) {
                    // Walked backwards so removing a finished entry does not skip the next one.
                    // Only the first sprite of each entry decides when it ends.
                    for (int j = effectLists[i].size() - 1; j >= 0; j--) {
                        Sprite2[] animations = (Sprite2[]) effectLists[i].elementAt(j);
                        animations[0].tick();
                        if (animations[0].isLastFrame()) {
                            effectLists[i].removeElementAt(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Count monsters of the given enemy type appear at random points in view.
     */
    private void spawnWave(int count, int type) {
        for (int i = 0; i < count; i++) {
            addAnimal(type, 0, camera.getScrollX() + DrawUtil.randomInt(GameCanvas.screenWidth), camera.getScrollY() + DrawUtil.randomInt(GameCanvas.screenHeight), 0, false, 0, false);
        }
    }

    /**
     * A gold drop (item type 4, the amount as its quality) at x, y, as the last loot entry of a chest.
     */
    public void addGold(int x, int y, int amount) {
        Item item = Item.createItem(4, 0, amount);
        item.setPos(x, y);
        addEntity(item);
    }

    private void updateProps() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Prop prop = (Prop) effectList.elementAt(i);
            if (prop != null) {
                prop.tiles[0]++;
                // The spawn fires on the frame the counter equals frameCount. The prop takes its
                // type back from tiles[1], and the entry stays in effectList.
                if (prop.tiles[0] == prop.frameCount) {
                    prop.type = (byte) prop.tiles[1];
                    addProp(prop);
                }
            }
        }
        int size = buildingVector.size();
        Object o = null;
        // Walked backwards because removeProp can drop the current prop.
        for (int i = size - 1; i >= 0; i--) {
            Prop prop = (Prop) buildingVector.elementAt(i);
            if (prop != null) {
                if (prop.kind == Prop.kindBox) {
                    if (!prop.visible) {
                        if (prop.alive && DrawUtil.spritesOverlap(player.hitSprite, prop.sprite, 0, 1)) {
                            prop.visible = true;
                            if (prop.data != null) {
                                Object o1 = null;
                                // Each extra drop goes 4/5 of the prop height higher. With height
                                // 30, the first drop is 20 above prop.y and the next is 44 above.
                                // A drop moves to the left side when the right side is blocked.
                                int dropOffset = prop.boxHeight * 2 / 3;
                                // every entry but the last may drop as an item; the last one is always given
                                for (int j = 0; j < prop.data.length - 1; j++) {
                                    if (DrawUtil.randomInt(100) < 15) {
                                        Item item = Item.createItem(2, prop.data[j], 0);
                                        int dropX = prop.posX + prop.boxWidth / 2 + 10;
                                        int dropY = prop.posY - dropOffset;
                                        if (!isPassable(dropX, dropY)) {
                                            dropX = prop.posX - prop.boxWidth / 2 - 10;
                                        }
                                        dropOffset += prop.boxHeight * 4 / 5;
                                        item.setPos(dropX, dropY);
                                        addEntity(item);
                                    }
                                }
                                // data must hold at least one entry when it is non-null. The last
                                // entry is always given, through Item.create type 4.
                                Item item = Item.createItem(4, 0, prop.data[prop.data.length - 1]);
                                item.setPos(prop.posX, prop.posY + 20);
                                addEntity(item);
                            }
                            prop.setAction(1);
                        }
                    } else if (prop.sprite.getActionCount() > 1 && prop.sprite.isLastFrame()) {
                        removeProp(prop);
                    }
                } else if (prop.kind == Prop.kindGc) {
                    if (prop.alive) {
                        // A single-action gate advances its action by one when the player starts
                        // touching it and again when the player leaves. The player's box is
                        // widened by 2 pixels on each side, and at most two collision boxes are
                        // tested.
                        if (prop.sprite.getActionCount() <= 1) {
                            boolean touching = false;
                            short[] box;
                            for (int j = 0; j < 2 && (box = prop.sprite.getPartBounds(j)) != null; j++) {
                                if (DrawUtil.rectOverlap(prop.posX + box[0], prop.posY + box[1], box[2], box[3], player.posX - player.boxWidth / 2 - 2,
                                        player.posY - player.boxHeight - 2, player.boxWidth + 4, player.boxHeight + 4)) {
                                    touching = true;
                                    break;
                                }
                            }
                            if (touching) {
                                if (!prop.visible) {
                                    prop.sprite.setAction(prop.sprite.getAction() + 1);
                                    prop.visible = true;
                                }
                                continue;
                            }
                            if (prop.visible) {
                                prop.sprite.setAction(prop.sprite.getAction() + 1);
                                prop.visible = false;
                            }
                            continue;
                        }
                        if (prop.visible) {
                            if (prop.sprite.isLastFrame()) {
                                prop.sprite.setAction(prop.sprite.getAction() + 1);
                                prop.frameIndex = 0;
                            }
                        } else if (prop.sprite.isLastFrame()) {
                            // Going back 3 happens only from action 4 or higher: action 5 goes to
                            // 2.
                            if (prop.sprite.getAction() - 3 > 0) {
                                prop.sprite.setAction(prop.sprite.getAction() - 3);
                            }
                            prop.frameIndex = 0;
                        }
                    }
                } else if (prop.kind == Prop.kindNine && prop.alive) {
                    short[] box = prop.sprite.getPartBounds(0);
                    if (DrawUtil.rectOverlap(prop.posX + box[0], prop.posY + box[1], box[2], box[3], player.posX - player.boxWidth / 2, player.posY - player.boxHeight, player.boxWidth, player.boxHeight)) {
                        if (prop.sprite.getAction() != 1) {
                            prop.setAction(1);
                        }
                        // The companion null check allows one companion at a time. findMonster(10)
                        // relies on spawnMonster having just added monster 10.
                        if (prop.sprite.getAction() == 1 && companion == null) {
                            addAnimal(1, 10, -1, -1, 0, false, 0, true);
                            Monster monster = findAnimalById(10);
                            monster.homeX = prop.posX;
                            monster.homeY = prop.posY;
                            monster.setMode(3);
                            companion = new SkillEffect(this, monster);
                            companion.applySkill(17);
                            // Damage is 15% of the player's maxHp plus attack: maxHp 400 with
                            // attack 30 gives 60 + 30 = 90.
                            companion.range = (short) (player.maxHp * 150 / 1000 + player.attack);
                            addSkillEffect(companion);
                        }
                    } else if (prop.sprite.getAction() != 0) {
                        prop.setAction(0);
                    }
                }
            }
        }
    }

    private void checkTriggers() {
        if (enemyIds != null) {
            int size = monsters.size();
            int length = enemyIds.length;
            boolean cleared = true;
            short count = 0;
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < length; j++) {
                    if (((Monster) monsters.elementAt(i)).monsterId == enemyIds[j]) {
                        count++;
                        // The count adds up matches for every listed id, so a monster matching two
                        // ids counts twice. With enemyNumById 2, a third match is enough to keep
                        // cleared false.
                        if (count > enemyNumById) {
                            cleared = false;
                        }
                    }
                }
            }
            // While a restart is pending, the list is dropped once cleared, and judgeScript is
            // not run.
            if (pendingRestart) {
                if (cleared) {
                    enemyIds = null;
                    pendingRestart = false;
                }
                return;
            }
            if (cleared && judgeScript != null) {
                judgeScript.run("main");
                judgeScript = null;
                enemyIds = null;
            }
        }
        // Each condition runs judgeScript at most once and then nulls it. A later condition met
        // in the same frame finds it null but still resets its own watch value.
        if (enemyNum != -1 && monsters.size() <= enemyNum) {
            if (judgeScript != null) {
                judgeScript.run("main");
                judgeScript = null;
            }
            enemyNum = -1;
        }
        if (judgedEnemy != null) {
            // With hpPercent 0 the script waits for hp to be exactly 0 and for mode 3 or status 2.
            // Otherwise it fires at a share of maxHp: maxHp 500 with hpPercent 30 fires at hp 150
            // or less.
            if (hpPercent == 0) {
                if (judgedEnemy.hp == 0) {
                    if (judgedEnemy.state == 3) {
                        if (judgeScript != null) {
                            judgeScript.run("main");
                            judgeScript = null;
                        }
                        judgedEnemy = null;
                    } else if (judgedEnemy.lifePhase == 2) {
                        if (judgeScript != null) {
                            judgeScript.run("main");
                            judgeScript = null;
                        }
                        judgedEnemy = null;
                    }
                }
            } else if (judgedEnemy.health <= judgedEnemy.minHp) {
                if (judgeScript != null) {
                    judgeScript.run("main");
                    judgeScript = null;
                }
                // After firing, the judged enemy is put in mode 0 with attackCooldown 20, and
                // watching stops.
                judgedEnemy.setMode(0);
                judgedEnemy.attackCooldown = 20;
                judgedEnemy = null;
            }
        }
        // A value of -1 turns off the player health watch. The threshold works like the enemy one:
        // maxHp 200 at 25 fires at hp 50 or less.
        if (hpPercentLimit != -1 && player != null && player.hp <= player.maxHp * hpPercentLimit / 100) {
            if (judgeScript != null) {
                judgeScript.run("main");
                judgeScript = null;
            }
            hpPercentLimit = -1;
        }
    }

    /**
     * Offsets go to both the camera and the static cameraOffsetX/cameraOffsetY. Modes 1, 2 and 4 alternate
     * each frame, so every pair of frames cancels out. Mode 3 moves 4 pixels right, up, left, then
     * down over four frames, returning to the start.
     */
    private void updateShake() {
        frameCounter++;
        switch (shakeMode) {
            case 1:
                if (frameCounter % 2 == 0) {
                    camera.offsetY += shakeAmount;
                    cameraOffsetY += shakeAmount;
                    break;
                }
                camera.offsetY -= shakeAmount;
                cameraOffsetY -= shakeAmount;
                break;
            case 2:
                if (frameCounter % 2 == 0) {
                    camera.offsetX += shakeAmount;
                    cameraOffsetX += shakeAmount;
                    break;
                }
                camera.offsetX -= shakeAmount;
                cameraOffsetX -= shakeAmount;
                break;
            case 3:
                if (frameCounter % 4 == 0) {
                    camera.offsetX += 4;
                    cameraOffsetX += 4;
                } else if (frameCounter % 4 == 2) {
                    camera.offsetX -= 4;
                    cameraOffsetX -= 4;
                }
                if (frameCounter % 4 == 1) {
                    camera.offsetY -= 4;
                    cameraOffsetY -= 4;
                    break;
                }
                if (frameCounter % 4 == 3) {
                    camera.offsetY += 4;
                    cameraOffsetY += 4;
                }
                break;
            case 4:
                if (frameCounter % 2 == 0) {
                    camera.offsetX++;
                    cameraOffsetX++;
                } else {
                    camera.offsetX--;
                    cameraOffsetX--;
                }
                if (frameCounter % 2 == 0) {
                    camera.offsetY++;
                    cameraOffsetY++;
                    break;
                }
                camera.offsetY--;
                cameraOffsetY--;
                break;
            default:
                break;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
            if (shakeTimer == 0) {
                shakeMode = 0;
            }
        }
    }
}
