package unnamed;

import basic.BeginMidlet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends GameScreen implements ActionHandler, EventListener {
    public static TileMap camera;
    public static byte gameState;
    public static ScriptedActor focusNpc;
    public static String[] levelNames;
    public static boolean canAttackFreely = true;
    public static boolean paused = false;
    public static byte cameraStep = 15;
    private static byte state4;
    private static short frameTick;
    private static short viewTileY;
    private static Actor cameraTarget;
    public static ScriptContext currentScript;
    public static Actor[] actors;
    public static Monster player;
    public static Vector enemies = new Vector<>();
    private static Vector buildingVector = new Vector<>();
    public static Vector effectList = new Vector<>();
    public static Vector effects = new Vector<>();
    private static Vector activeEnemies = new Vector<>();
    public static Vector effects2 = new Vector<>();
    private static Vector dropList = new Vector<>();
    private static Vector deadList = new Vector<>();
    public static Vector sprites = new Vector<>();
    public static Vector eventList = new Vector<>();
    public static Vector balls = new Vector<>();
    public static Vector arrows = new Vector<>();
    public static byte byteC;
    private static ScriptContext dialogScript;
    private static ScriptContext sceneScript;
    private static ScriptContext eventScript;
    private static ScriptContext talkScript;
    public ScriptContext localScript;
    public static ScriptContext clickScript;
    public static ScriptContext activeScript;
    private static String lastMessage;
    private static short boxId;
    public static boolean enemiesActive;
    public static boolean canAttack = true;
    public static short[] bonusPoints = {0, 0, 0};
    public static byte[] actionTable = {1, 1, 1};
    public static short[] fameThresholds = {0, 100, 500, 1500};
    public static short[] layerFlagsC = {0, 0};
    public static short[] lifeValues = {100, 100};
    public static byte[] lootWeights = {5, 2, 1};
    public static short[] flags = {1, 1};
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
    static boolean flagFrame;
    static short coinTotal;
    static short gridHeight;
    static short cooldownTimer;
    static short gridOffsetY;
    public static boolean hideUi = false;
    public static byte pendingMode = 0;
    public static short[] skillIds = {4, 5, 6};
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean firstRun = true;
    public static boolean musicOn2;
    public static boolean lockedFlag;
    public static short maxSpeed = 100;
    static Vector annotations;
    ScriptContext defaultScript;
    public boolean previousLoaded;
    boolean loaded;
    public static Vector floatingTexts = new Vector<>();
    public static byte[] flagBytes = new byte[0];
    public static SkillEffect companion;
    public static Actor lastTarget;
    public static ScriptedActor hudHero;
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
    public static boolean critShown;
    public static Vector equipList;
    boolean dirty2;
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
    public static short gold2;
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
    public static short backTimer;
    public static short backDuration;
    public static boolean attributeBonus;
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
    public static int gold;
    public static int exp;
    public static int level;
    public static int hp;
    public static int criticalBaseChance;
    public static int maxHp;
    public static int maxMp;
    public static int attack;
    public static int defense;
    public static boolean criticalEnabled;
    public static int criticalBonus;
    public static boolean cleanup;
    public static int splashBonus;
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
    Sprite2 dropSprite;
    private static int[] colorTable = {10586, 2706035, 3240902, 2727151, 4374007, 2727151, 4374007, 4911103, 4911103,
            10876927, 10876927, 16776664, 16776664, 16776664, 16776664, 16776664, 16776664};
    private byte actionByte;
    private short shakeOffset;
    public static boolean shakeEnabled;
    public byte fontSize = 12;
    short startX;
    short startY;
    boolean firstFrame = true;
    short pauseMax;
    public static boolean toMapEffectActive;
    public static boolean toMapEffectFlag;
    public static ScriptContext loadingScript;
    public static int frameStep = 0;
    public static int timeStep = 0;
    public static int totalTime = 0;
    int[] idsA = new int[0];
    int[] idsB = new int[0];
    String[] idNames = new String[0];
    boolean bannerPending = false;
    boolean bannerVisible;
    byte dialogKind;
    int markerIndex = 0;
    private static boolean introShown;
    short bannerX = GameCanvas.screenWidth;
    short bannerY = 50;
    public static byte hintTimer;
    public static byte rowHeight = 16;
    public static byte colWidth = 8;
    public static byte panelPadding = 18;
    public static boolean animaActive = false;
    public static short touchLockTime = 0;
    public static short hintCount = 0;
    public static ScriptContext placeholderScript;
    Sprite2 dialogTop;
    Sprite2 dialogBottom;
    Sprite2 starFieldSprite;
    public short hintX;
    public short hintY;
    public short arrowTimer;
    public boolean rolled;
    public Sprite2 arrowSprite2;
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
    public static short locationStateA;
    public static short locationStateB = 0;
    public static byte locationStateC;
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
    public static boolean actionFlagA;
    public static boolean actionFlagB;
    public static byte dialogLines = 5;
    public static short comboCount;
    public static short comboTimer;
    public static boolean spawnFlag;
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
        setFlag(2);
        setCurrentScript(exitScript, hasExit);
    }

    private void setCurrentScript(ScriptContext ctx, boolean enabled) {
        if (enabled) {
            currentScript = ctx;
            currentScript.setActive(false);
        } else {
            currentScript = null;
        }
    }

    public void releaseHud() {
        byteC = 1;
        if (hudHero != null) {
            // The hero's script is switched off before the reference is dropped.
            DrawUtil.switchSceneWithFlag(hudHero.scriptHandler, false);
            hudHero.scriptHandler = null;
            hudHero = null;
        }
    }

    public static void resetState2() {
        byteC = 0;
    }

    public void setMode(int mode) {
        byteC = (byte) mode;
    }

    public static void setFlag(int flags) {
        state4 = (byte) flags;
    }

    public static void addNpc(ScriptedActor npc) {
        // NPCs without a sprite are still added; only their image id is not recorded.
        if (npc.sprite != null) addUsedId(npc.sprite.imageIndex);
        enemies.addElement(npc);
        dirty = true;
    }

    public static void addItem(Actor actor) {
        actor.stepCount = 6;
        addUsedId(actor.sprite.imageIndex);
        deadList.addElement(actor);
        dirty = true;
    }

    public static void addDeferredItem(Actor actor) {
        actor.stepCount = 8;
        addUsedId(actor.sprite.imageIndex);
        deadList.addElement(actor);
        dirty = true;
    }

    /**
     * Matches on accel and scans from the end, so the most recently added match wins. Returns null
     * when nothing matches.
     */
    public Actor findById(int pid, Vector list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) list.elementAt(i);
            if (actor.accel == pid) return actor;
        }

        return null;
    }

    /**
     * Scans effects newest first, and every element is cast to Monster.
     */
    public Monster findQuestById(int questId) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            Monster m = (Monster) effects.elementAt(i);
            if (m.enemyId == questId) return m;
        }

        return null;
    }

    public void addBlock(Prop block) {
        addUsedId(block.sprite.imageIndex);
        buildingVector.addElement(block);
        dirty = true;
    }

    public void addQuest(Monster enemy) {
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

        effects.addElement(enemy);
        dirty = true;
    }

    /**
     * Only one item with accel 2 is kept: an earlier one is removed before the new one is appended
     * at the end.
     */
    public void addLayerItem(Actor item) {
        addUsedId(item.sprite.imageIndex);
        if (item.accel == 2) {
            for (int i = 0; i < dropList.size(); i++) {
                if (((Actor) dropList.elementAt(i)).accel == 2) {
                    dropList.removeElementAt(i);
                    break;
                }
            }
        }

        dropList.addElement(item);
    }

    public void setMainQuest(Monster m) {
        player = m;
    }

    /**
     * Places the player, not the camera, at cell (x, y): centred horizontally and on the cell's
     * bottom edge, so cell (3,4) gives (56, 80).
     */
    public void centerCameraOn(int x, int y) {
        player.setPosition(x * 16 + 8, (y + 1) * 16);
    }

    /**
     * Rebuilds actors in a fixed order. Slot 0 holds the player and stays null when there is none.
     * After it come enemies, buildings, effects, activeEnemies, the parts of instant skill
     * effects, deadList, sprites, eventList and balls. With two enemies and one building, the
     * building lands at index 3. When full is false, effects and activeEnemies are left out of the
     * array entirely.
     */
    public void rebuildSpriteList(boolean full) {
        int overhead = 1;
        int enemyCount = enemies.size();
        int buildingCount = buildingVector.size();
        int effectCount = effects.size();
        int ballCount = activeEnemies.size();
        if (!full) {
            effectCount = 0;
            ballCount = 0;
        }

        int count = 0;
        // The part count must be summed before the array is sized; the fill loop below writes
        // exactly count entries, taking effects[0..count-1] of each instant effect.
        int effectsCount = effects2.size();

        int i;
        for (i = 0; i < effectsCount; i++) {
            SkillEffect eff = (SkillEffect) effects2.elementAt(i);
            if (eff != null && eff.instant) {
                count += ((SkillEffect) effects2.elementAt(i)).count;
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
            actors[i + overhead] = (Actor) enemies.elementAt(i);
        }

        for (i = 0; i < buildingCount; i++) {
            actors[i + overhead + enemyCount] = (Actor) buildingVector.elementAt(i);
        }

        for (i = 0; i < effectCount; i++) {
            actors[i + overhead + enemyCount + buildingCount] = (Actor) effects.elementAt(i);
        }

        for (i = 0; i < ballCount; i++) {
            actors[i + overhead + enemyCount + buildingCount + effectCount] = (Actor) activeEnemies.elementAt(i);
        }

        // idx runs across all instant effects, so their parts sit back to back in one block.
        int idx = 0;

        for (i = 0; i < effectsCount; i++) {
            SkillEffect eff2 = (SkillEffect) effects2.elementAt(i);
            if (eff2.instant) {
                byte b = eff2.count;

                for (int j = 0; j < b; j++) {
                    actors[overhead + enemyCount + buildingCount + effectCount + ballCount + idx] = ((SkillEffect) effects2.elementAt(i)).effects[j];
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
        effects2.removeAllElements();
        companion = null;
        activeEnemies.removeAllElements();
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
     * (frameTick, viewTileY). Any other state leaves the goal at -1, which the clamps pull to the
     * map's top-left.
     */
    public void updateCamera() {
        int sx = -1;
        int sy = -1;
        if (state4 == 2) {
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
        } else if (state4 == 1) {
            // For example, cell 5 gives a centre of 16 * 5 + 8 = 88 pixels.
            sx = 16 * frameTick + 8 - GameCanvas.screenWidth / 2;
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
            currentScript.setActive(true);
            currentScript = null;
        }

    }

    public void stopCamera() {
        player.setWalking(false);
    }

    // Returns false when the area is blocked; the blocking bounds are kept in tileOffsets
    public boolean canMoveTo(int x, int y, int w, int h, int mode, int duration) {
        // bigW is set only in mode 3. It enables the map-edge and effects checks and makes an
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
            if (autoSave && !isClearOf(true, x, y, w, h, effects, true)) return false;
        }

        if (!isClearOf(bigW, x, y, w, h, deadList, false)) return false;
        // Buildings are checked only in modes 3 and 5; every other mode passes through them. The
        // final false is reached only when one of those modes hits a building.
        if (mode != 3 && mode != 5 || isClearOf(bigW, x, y, w, h, buildingVector, false)) {
            if (!isClearOf(bigW, x, y, w, h, enemies, false)) return false;
            int i;
            if (camera.getObjects() != null) {
                ResourceEntry[] ob = camera.getObjects();

                for (i = 0; i < ob.length; i++) {
                    // Object width and height are used as cell coordinates, at 16 pixels per cell.
                    int dx = ob[i].getWidth() * 16;
                    int dy = ob[i].getHeight() * 16;
                    if (DrawUtil.rectOverlap(x, y, w, h, dx, dy, 16, 16)) {
                        // The stored bounds pad the 16-pixel cell: for cell (2,3), dx 32 and dy 48
                        // give 46, 65, 31 and 50.
                        tileOffsets[0] = (short) (dy - 2);
                        tileOffsets[1] = (short) (dy + 16 + 1);
                        tileOffsets[2] = (short) (dx - 1);
                        tileOffsets[3] = (short) (dx + 16 + 2);
                        if (bigW) {
                            String path = ob[i].getPath();
                            // The object's script is loaded only when its path differs from the
                            // last one or none is loaded. The previous script is switched off
                            // before it is replaced.
                            if (!currentDialogKey.equals(path) || dialogScript == null) {
                                if (dialogScript != null) {
                                    DrawUtil.switchSceneWithFlag(dialogScript, false);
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
                int dx2 = ((Integer) hiddenList.elementAt(i + 1)).intValue() * 16;
                int dy2 = ((Integer) hiddenList.elementAt(i + 2)).intValue() * 16;
                if (DrawUtil.rectOverlap(x, y, w, h, dx2, dy2, 16, 16)) {
                    tileOffsets[0] = (short) (dy2 - 2);
                    tileOffsets[1] = (short) (dy2 + 16 + 1);
                    tileOffsets[2] = (short) (dx2 - 1);
                    tileOffsets[3] = (short) (dx2 + 16 + 2);
                    return false;
                }
            }

            return true;
        }
        return false;
    }
}
