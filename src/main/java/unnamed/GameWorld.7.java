package unnamed;
import java.util.Vector;

/**
 * World state lives in static fields shared by every instance, and resetLevelState clears it
 * between levels.
 */
public class GameWorld extends GameScreen implements ActionHandler, EventListener {
    public static TileMap camera;
    public static byte gameState;
    public static ScriptedActor currentTransport;
    public static byte stageLimit = 15;
    private static short pauseTicks;
    private static Actor cameraTarget;
    public static ScriptContext currentScript;
    public static Actor[] actors;
    public static Monster player;
    public static Vector enemies = new Vector();
    private static Vector buildingVector = new Vector();
    public static Vector effectList = new Vector();
    public static Vector effects = new Vector();
    private static Vector activeEnemies = new Vector();
    public static Vector effects2 = new Vector();
    private static Vector dropList = new Vector();
    private static Vector deadList = new Vector();
    public static Vector sprites = new Vector();
    public static Vector eventList = new Vector();
    public static byte loadPhase;
    private static ScriptContext dialogScript;
    private static ScriptContext brushI;
    private static ScriptContext brushJ;
    private static ScriptContext brushK;
    public ScriptContext currentActor;
    public static ScriptContext clickScript;
    public static ScriptContext activeScript;
    private static String lastMessage;
    public static boolean autoScroll;
    public static byte[] actionTable = new byte[]{1, 1, 1};
    public static short[] fameThresholds = new short[]{0, 100, 500, 1500};
    public static short[] lifeValues = new short[]{100, 100};
    private static Vector hiddenList = new Vector();
    private Sprite2 dialogA;
    private Sprite2 background;
    public static Sprite2 sharedSprite;
    static boolean labaActive;
    static short labaTimer;
    static short labaTextTimer;
    public static boolean firstRun = true;
    public boolean savedAutoScroll;
    boolean ready;
    public static Vector floatingTexts = new Vector();
    public static byte[] flagBytes = new byte[0];
    public static SkillEffect companion;
    public static Actor lastTarget;
    public static ScriptedActor hudHero;
    static boolean dirtyFlag;
    public static boolean dirty;
    public static boolean backToTown = false;
    public static boolean hazardsEnabled;
    public static Vector equipList;
    boolean waiting;
    private static boolean canToScript = true;
    public static Vector quests = new Vector();
    static Vector usedIds = new Vector();
    public int frameCounter = 0;
    private static byte shakeMode = 0;
    public static byte shakeAmount;
    public static short shakeDuration;
    public static short levelNum;
    public static byte offsetY;
    public static byte offsetX;
    public static int shakeTimer = 0;
    public static boolean enemiesActive = true;
    public static short hpPercent;
    public static short enemyNum = -1;
    public static short enemyNumById = -1;
    public static short hpPercentLimit = -1;
    public static Monster judgedEnemy;
    public static boolean attributeBonus;
    public static boolean canMove = true;
    public int[] enemyIds = null;
    public boolean pendingRestart;
    public static byte[] saveBuffer;
    public static int saveCount;
    public static boolean bossHealthBar;
    public static boolean winLevel;
    private static ScriptContext triggerScript;
    static Vector[] effectLists = null;
    public static short[][] laneOffsets = new short[4][2];
    public byte loadState;
    private boolean busy;
    static Monster currentHit;
    private static boolean suspended;
    Sprite2 dialogTop;
    Sprite2 dialogBottom;
    public static boolean blackScreenKeep;
    public static boolean drawPlayerState = true;
    public static boolean bossDead;
    public static String levelName;
    public static boolean spawnEnabled;
    public static boolean spawnAllowed;

    /**
     * Grows the three parallel item arrays by one. Progress starts from the count already held in
     * source, so items picked up earlier count at once. All values are stored as bytes and wrap
     * outside -128..127.
     */
    private void addItemGoal(Quest quest, int itemId, int required, int source) {
        quest.itemCount++;
        if (quest.itemIds == null) {
            quest.itemIds = new byte[0];
            quest.itemProgress = new byte[0];
            quest.itemRequired = new byte[0];
        }
        byte[] itemIds = quest.itemIds;
        byte[] itemProgress = quest.itemProgress;
        byte[] itemRequired = quest.itemRequired;
        quest.itemIds = new byte[quest.itemCount];
        quest.itemProgress = new byte[quest.itemCount];
        quest.itemRequired = new byte[quest.itemCount];
        System.arraycopy(itemIds, 0, quest.itemIds, 0, itemIds.length);
        System.arraycopy(itemProgress, 0, quest.itemProgress, 0, itemProgress.length);
        System.arraycopy(itemRequired, 0, quest.itemRequired, 0, itemRequired.length);
        quest.itemIds[quest.itemCount - 1] = (byte) itemId;
        quest.itemProgress[quest.itemCount - 1] = (byte) Item.countOf(source, itemId);
        quest.itemRequired[quest.itemCount - 1] = (byte) required;
    }

    /**
     * Grows the kill arrays by one, with progress at 0. The targets array is kept by reference, so
     * later writes to it change the goal.
     */
    private void addKillGoal(Quest quest, byte[] targets, int required) {
        quest.killCount++;
        if (quest.killTargets == null) {
            quest.killTargets = new byte[0][0];
            quest.killProgress = new byte[0];
            quest.killRequired = new byte[0];
        }
        byte[][] killTargets = quest.killTargets;
        byte[] killProgress = quest.killProgress;
        byte[] killRequired = quest.killRequired;
        quest.killTargets = new byte[quest.killCount][];
        quest.killProgress = new byte[quest.killCount];
        quest.killRequired = new byte[quest.killCount];
        System.arraycopy(killTargets, 0, quest.killTargets, 0, killTargets.length);
        System.arraycopy(killProgress, 0, quest.killProgress, 0, killProgress.length);
        System.arraycopy(killRequired, 0, quest.killRequired, 0, killRequired.length);
        quest.killTargets[quest.killCount - 1] = targets;
        quest.killProgress[quest.killCount - 1] = 0;
        quest.killRequired[quest.killCount - 1] = (byte) required;
    }

    private boolean isQuestComplete(int id) {
        Quest quest = findQuest(id);
        if (quest != null) {
            // Kill goals take precedence. When any exist, item goals are not checked.
            // quest.completed is used only when the quest has neither kind. An unknown id gives
            // false.
            if (quest.killCount != 0) {
                int done = 0;
                for (int i = 0; i < quest.killCount; i++) {
                    if (quest.killProgress[i] >= quest.killRequired[i]) {
                        done++;
                    }
                }
                if (done == quest.killCount) {
                    return true;
                }
                return false;
            }
            if (quest.itemCount != 0) {
                int done = 0;
                for (int i = 0; i < quest.itemCount; i++) {
                    if (quest.itemProgress[i] >= quest.itemRequired[i]) {
                        done++;
                    }
                }
                if (done == quest.itemCount) {
                    return true;
                }
                return false;
            }
            return quest.completed;
        }
        return false;
    }

    /**
     * Linear scan. With duplicate ids the first quest in the list wins. Returns null when no quest
     * has the id.
     */
    public static Quest findQuest(int id) {
        int size = quests.size();
        for (int i = 0; i < size; i++) {
            Quest quest = (Quest) quests.elementAt(i);
            if (quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    public void onMonsterKilled(int monsterId) {
        int size = quests.size();
        for (int i = 0; i < size; i++) {
            Quest quest = (Quest) quests.elementAt(i);
            if (quest.killCount > 0) {
                int done = 0;
                for (int j = 0; j < quest.killCount; j++) {
                    // One kill adds to every goal whose target list holds this id or 0, and it can
                    // add more than once when a list matches twice.
                    for (int k = 0; k < quest.killTargets[j].length; k++) {
                        // a target of 0 matches any monster
                        if (quest.killTargets[j][k] == monsterId || quest.killTargets[j][k] == 0) {
                            quest.killProgress[j]++;
                        }
                    }
                    if (quest.killProgress[j] >= quest.killRequired[j]) {
                        done++;
                    }
                }
                // Returns after the first quest that completes, so quests later in the list are
                // not credited with this kill. Kill goals are cleared only if finishQuest ran a
                // script; otherwise finishQuest is tried again on each later kill.
                if (done == quest.killCount) {
                    if (finishQuest(quest)) {
                        quest.killCount = 0;
                        quest.killTargets = null;
                        quest.killProgress = null;
                        quest.killRequired = null;
                    }
                    return;
                }
            }
        }
    }

    public void onItemChanged(Item item, boolean added) {
        // Only items in mode 3 count toward item goals.
        if (item.mode != 3) {
            return;
        }
        int size = quests.size();
        for (int i = 0; i < size; i++) {
            Quest quest = (Quest) quests.elementAt(i);
            if (quest.itemCount > 0) {
                int done = 0;
                // done counts only the goals whose id equals this item's id.
                for (int j = 0; j < quest.itemCount; j++) {
                    if (quest.itemIds[j] == item.id) {
                        if (added) {
                            quest.itemProgress[j]++;
                        } else {
                            quest.itemProgress[j]--;
                        }
                        if (quest.itemProgress[j] >= quest.itemRequired[j]) {
                            done++;
                        }
                    }
                }
                if (done == quest.itemCount) {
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
    public boolean finishQuest(Quest quest) {
        Object o = null;
        if (!quest.finishScript.equals("")) {
            if (quest.finishScript.endsWith(".s")) {
                ScriptContext script = SpriteLoader.loadScript(quest.finishScript, this);
                if (script != null) {
                    script.run("main");
                    return true;
                }
            } else {
                // a plain label is run inside the shared finish script
                ScriptContext script = SpriteLoader.loadScript("/map/NPCS/npc_finish.s", this);
                if (script != null) {
                    script.run(quest.finishScript);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the level scene if it is stacked, leaves this world as the only scene, disables the
     * calling actor and records autoScroll at entry.
     */
    public void enter(String levelName, ScriptContext currentActor) {
        GameWorld.levelName = levelName;
        setState(0);
        loadState = 1;
        Renderer.needsRedraw = true;
        if (GameCanvas.contains(GameCanvas.level)) {
            GameCanvas.level.close();
        }
        GameCanvas.clearScenes();
        GameCanvas.pushScene(this);
        this.currentActor = currentActor;
        if (this.currentActor != null) {
            this.currentActor.setEnabled(false);
        }
        resetView();
        savedAutoScroll = autoScroll;
    }

    public void showEmote(int actorId, int duration) {
        Object o = null;
        ScriptedActor target;
        // An actorId of 0 means the player. Other ids are looked up in enemies.
        if (actorId == 0) {
            target = GameWorld.player;
        } else {
            target = (ScriptedActor) findById(actorId, enemies);
        }
        if (target != null) {
            target.setEmote(SpriteLoader.loadSprite("/look.sprite", "/look.png"));
            target.setEmoteTime(duration);
        }
    }

    public static void removeEntity(Actor enemy) {
        GameWorld.enemies.removeElement(enemy);
        dirty = true;
    }

    public static void removeTrap(Prop enemy) {
        GameWorld.buildingVector.removeElement(enemy);
        dirty = true;
    }

    public static void removeNpc(Actor s) {
        if (s != null) {
            // s must be a Monster. Mode 3 monsters release their sprite image before removal.
            Monster a = (Monster) s;
            if (a.mode == 3) {
                SpriteLoader.release(s.sprite.imageIndex);
                switch (a.subtype) {
                    default:
                        break;
                }
            }
            GameWorld.effects.removeElement(s);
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
        canToScript = true;
        Monster.expRate = 1;

        firstRun = true;
        enemies.removeAllElements();
        buildingVector.removeAllElements();
        effectList.removeAllElements();

        // When returning to town, the effects list, hazardsEnabled and equipList survive the
        // reset.
        if (!backToTown) effects.removeAllElements();

        dropList.removeAllElements();
        hiddenList.removeAllElements();
        deadList.removeAllElements();
        sprites.removeAllElements();
        eventList.removeAllElements();
        effects2.removeAllElements();
        companion = null;
        activeEnemies.removeAllElements();
        if (usedIds != null) {
            for (int i = 0, length = usedIds.size(); i < length; i++) {
                SpriteLoader.release(Integer.parseInt((String) usedIds.elementAt(i)));
            }
            usedIds.removeAllElements();
        }
        // keep only the actors of kind 3
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].stepCount != 3) {
                    actors[i] = null;
                }
            }
        }

        brushI = null;
        dialogScript = null;
        dirtyFlag = false;
        lastTarget = null;
        enemyNum = -1;
        judgedEnemy = null;
        hpPercentLimit = -1;
        floatingTexts = new Vector();
        flagBytes = new byte[0];

        blackScreenKeep = false;
        bossDead = false;
        currentHit = null;
        drawPlayerState = true;
        saveBuffer = null;
        saveCount = 0;
        effectLists = null;
        hudHero = null;

        SpriteLoader.clearSprites();
        DataArchive.archiveCache.clear();

        SpriteLoader.clearImages();
        SpriteLoader.clearScripts();

        Item.clearDatabases();
        Monster.enemyDb = null;
        SkillEffect.skillDb = null;

        DrawUtil.resetTable();
        for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
            SpriteLoader.release(SpriteLoader.getImageId(SkillEffect.skillPaths[i]));
        }

        if (!backToTown) {
            hazardsEnabled = false;
            equipList = null;
        }

        clickScript = null;

        resetState();

        SkillEffect.skillCache.clear();
    }

    public void unloadLevel() {
        setState(2);
        loadState = 1;
        loadPhase = 0;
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
        if (dialogTop != null) {
            dialogTop = null;
        }
        if (dialogBottom != null) {
            dialogBottom = null;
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
        updateInput();
        // four points around the player: above, below, left, right
        for (int i = 0; i < laneOffsets.length; i++) {
            // With the player at (100, 100), the points are (100, 76), (100, 124), (70, 100) and
            // (130, 100).
            laneOffsets[i][0] = (short) (player.x + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            laneOffsets[i][1] = (short) (player.y + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
        }
        if (Item.autoUse) {
            boolean needed = false;
            int effect = -1;
            // Health takes priority over mana. Below one fifth (maxHp 250 gives 50), an effect 9
            // item is used, and if there is none, an effect 10 item is used. At most one item is
            // used per frame.
            if (player.hp <= player.maxHp / 5) {
                needed = true;
                effect = 9;
            } else if (player.mp <= player.maxMp / 5) {
                needed = true;
                effect = 8;
            }
            if (needed) {
                for (int i = 0; i < Item.inventory.length; i++) {
                    if (Item.inventory[i] != null && Item.inventory[i].effect == effect) {
                        Item.use(player, Item.inventory[i]);
                        Item.remove(i);
                        needed = false;
                        break;
                    }
                }
                if (needed && effect == 9) {
                    for (int i = 0; i < Item.inventory.length; i++) {
                        if (Item.inventory[i] != null && Item.inventory[i].effect == 10) {
                            Item.use(player, Item.inventory[i]);
                            Item.remove(i);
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
                if (actors[i] != null && actors[i].stepCount != 7 && actors[i].active && (actors[i].stepCount != 5 || enemiesActive)) {
                    // the off-screen test has no effect: every actor is updated
                    if (actors[i].stepCount == 5 && ((Monster) actors[i]).mode != 3 && actors[i].state != 30 && !DrawUtil.intersects(actors[i].x, actors[i].y, 1,
                            1, camera.getX() - marginX, camera.getY() - marginY, GameCanvas.screenWidth + marginX * 2, GameCanvas.screenHeight + marginY * 2)) {}
                    actors[i].update();
                }
            }
        }
        if (hazardsEnabled) {
            int size = equipList.size();
            for (int i = 0; i < size; i++) {
                short[] area = (short[]) equipList.elementAt(i);
                // A hit clears vulnerable, so overlapping hazard areas cost only 1 hp per frame.
                // equipList must be set whenever hazardsEnabled is true.
                if (player.vulnerable && DrawUtil.intersects(player.x, player.y, 1, 1, area[0], area[1], area[2], area[3])) {
                    player.changeHp(-1);
                    player.showDamage(-1, false);
                    player.recoverTimer = 5;
                    player.vulnerable = false;
                    if (player.hp <= 0) {
                        player.state = 5;
                    }
                }
            }
        }
        // frameCounter advances only in updateShake, which runs only while a camera exists, so
        // waves spawn on that cadence. The interval is max(30, 70 - level/2) frames: level 10
        // gives 65, level 80 or above gives 30. Above level 50 each wave spawns 2.
        if (!GameCanvas.sceneStack.contains(GameCanvas.level) && spawnEnabled && spawnAllowed && frameCounter % Math.max(30, 70 - player.level / 2) == 0) {
            spawnWave(player.level > 50 ? 2 : 1, 1);
        }
        checkTriggers();
        updateEffects();
        updateSprites();
        updateTexts();
        updateDrops();
        updateNpcs();
        updateProps();
        updateCamera();
        if (effectLists != null) {
            for (int i = 0; i < effectLists.length; i++) {
                if (effectLists[i] != null) {
                    // Walked backwards so removing a finished entry does not skip the next one.
                    // Only the first sprite of each entry decides when it ends.
                    for (int j = effectLists[i].size() - 1; j >= 0; j--) {
                        Sprite2[] animations = (Sprite2[]) effectLists[i].elementAt(j);
                        animations[0].update();
                        if (animations[0].isFinished()) {
                            effectLists[i].removeElementAt(j);
                        }
                    }
                }
            }
        }
    }

    private void updateProps() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Prop prop = (Prop) effectList.elementAt(i);
            if (prop != null) {
                prop.spawnTimer[0]++;
                // The spawn fires on the frame the counter equals spawnDelay. The prop takes its
                // state from spawnTimer[1], and the entry stays in effectList.
                if (prop.spawnTimer[0] == prop.spawnDelay) {
                    prop.stateId = (byte) prop.spawnTimer[1];
                    addObject(prop);
                }
            }
        }
        int size = buildingVector.size();
        Object o = null;
        // Walked backwards because removeTrap can drop the current prop.
        for (int i = size - 1; i >= 0; i--) {
            Prop prop = (Prop) buildingVector.elementAt(i);
            if (prop != null) {
                if (prop.propType == Prop.TYPE_CHEST) {
                    if (!prop.triggered) {
                        if (!isDisabled(prop) && DrawUtil.collides(player.hitSprite, prop.sprite, 0, 1)) {
                            prop.triggered = true;
                            if (prop.loot != null) {
                                Object o1 = null;
                                // Each extra drop goes 4/5 of the prop height higher. With height
                                // 30, the first drop is 20 above prop.y and the next is 44 above.
                                // A drop moves to the left side when the right side is blocked.
                                int dropOffset = prop.height * 2 / 3;
                                // every entry but the last may drop as an item; the last one is always given
                                for (int j = 0; j < prop.loot.length - 1; j++) {
                                    if (DrawUtil.random(100) < 15) {
                                        Item item = Item.create(2, prop.loot[j], 0);
                                        int dropX = prop.x + prop.width / 2 + 10;
                                        int dropY = prop.y - dropOffset;
                                        if (!isPassable(dropX, dropY)) {
                                            dropX = prop.x - prop.width / 2 - 10;
                                        }
                                        dropOffset += prop.height * 4 / 5;
                                        item.setPosition(dropX, dropY);
                                        addObject(item);
                                    }
                                }
                                // loot must hold at least one entry when it is non-null. The last
                                // entry is always given, through Item.create type 4.
                                Item item = Item.create(4, 0, prop.loot[prop.loot.length - 1]);
                                item.setPosition(prop.x, prop.y + 20);
                                addObject(item);
                            }
                            prop.setAction(1);
                        }
                    } else if (prop.sprite.getActionCount() > 1 && prop.sprite.isFinished()) {
                        removeTrap(prop);
                    }
                } else if (prop.propType == Prop.TYPE_GATE) {
                    if (!isDisabled(prop)) {
                        // A single-action gate advances its action by one when the player starts
                        // touching it and again when the player leaves. The player's box is
                        // widened by 2 pixels on each side, and at most two collision boxes are
                        // tested.
                        if (prop.sprite.getActionCount() <= 1) {
                            boolean touching = false;
                            short[] box;
                            for (int j = 0; j < 2 && (box = prop.sprite.getCollisionBox(j)) != null; j++) {
                                if (DrawUtil.intersects(prop.x + box[0], prop.y + box[1], box[2], box[3], player.x - player.width / 2 - 2,
                                        player.y - player.height - 2, player.width + 4, player.height + 4)) {
                                    touching = true;
                                    break;
                                }
                            }
                            if (touching) {
                                if (!prop.triggered) {
                                    prop.sprite.setAction(prop.getAction() + 1);
                                    prop.triggered = true;
                                }
                                continue;
                            }
                            if (prop.triggered) {
                                prop.sprite.setAction(prop.getAction() + 1);
                                prop.triggered = false;
                            }
                            continue;
                        }
                        if (prop.triggered) {
                            if (prop.sprite.isFinished()) {
                                prop.sprite.setAction(prop.getAction() + 1);
                                prop.frameTick = 0;
                            }
                        } else if (prop.sprite.isFinished()) {
                            // Going back 3 happens only from action 4 or higher: action 5 goes to
                            // 2.
                            if (prop.getAction() - 3 > 0) {
                                prop.sprite.setAction(prop.getAction() - 3);
                            }
                            prop.frameTick = 0;
                        }
                    }
                } else if (prop.propType == Prop.TYPE_TRAP && !isDisabled(prop)) {
                    short[] box = prop.sprite.getCollisionBox(0);
                    if (DrawUtil.intersects(prop.x + box[0], prop.y + box[1], box[2], box[3], player.x - player.width / 2, player.y - player.height, player.width, player.height)) {
                        if (prop.getAction() != 1) {
                            prop.setAction(1);
                        }
                        // The companion null check allows one companion at a time. findMonster(10)
                        // relies on spawnMonster having just added monster 10.
                        if (prop.getAction() == 1 && companion == null) {
                            spawnMonster(1, 10, -1, -1, 0, false, 0, true);
                            Monster monster = findMonster(10);
                            monster.spawnPoint = new short[]{prop.x, prop.y};
                            monster.setMode(3);
                            companion = new SkillEffect(this, monster);
                            companion.setSkill(17);
                            // Damage is 15% of the player's maxHp plus attack: maxHp 400 with
                            // attack 30 gives 60 + 30 = 90.
                            companion.damage = (short) (player.maxHp * 150 / 1000 + player.attack);
                            addObject(companion);
                        }
                    } else if (prop.getAction() != 0) {
                        prop.setAction(0);
                    }
                }
            }
        }
    }

    private void checkTriggers() {
        if (enemyIds != null) {
            int size = effects.size();
            int length = enemyIds.length;
            boolean cleared = true;
            short count = 0;
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < length; j++) {
                    if (((Monster) effects.elementAt(i)).monsterId == enemyIds[j]) {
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
            // While a restart is pending, the list is dropped once cleared, and triggerScript is
            // not run.
            if (pendingRestart) {
                if (cleared) {
                    enemyIds = null;
                    pendingRestart = false;
                }
                return;
            }
            if (cleared && triggerScript != null) {
                triggerScript.run("main");
                triggerScript = null;
                enemyIds = null;
            }
        }
        // Each condition runs triggerScript at most once and then nulls it. A later condition met
        // in the same frame finds it null but still resets its own watch value.
        if (enemyNum != -1 && effects.size() <= enemyNum) {
            if (triggerScript != null) {
                triggerScript.run("main");
                triggerScript = null;
            }
            enemyNum = -1;
        }
        if (judgedEnemy != null) {
            // With hpPercent 0 the script waits for hp to be exactly 0 and for mode 3 or status 2.
            // Otherwise it fires at a share of maxHp: maxHp 500 with hpPercent 30 fires at hp 150
            // or less.
            if (hpPercent == 0) {
                if (judgedEnemy.hp == 0) {
                    if (judgedEnemy.mode == 3) {
                        if (triggerScript != null) {
                            triggerScript.run("main");
                            triggerScript = null;
                        }
                        judgedEnemy = null;
                    } else if (judgedEnemy.status == 2) {
                        if (triggerScript != null) {
                            triggerScript.run("main");
                            triggerScript = null;
                        }
                        judgedEnemy = null;
                    }
                }
            } else if (judgedEnemy.hp <= judgedEnemy.maxHp * hpPercent / 100) {
                if (triggerScript != null) {
                    triggerScript.run("main");
                    triggerScript = null;
                }
                // After firing, the judged enemy is put in mode 0 with recoverTimer 20, and
                // watching stops.
                judgedEnemy.setMode(0);
                judgedEnemy.recoverTimer = 20;
                judgedEnemy = null;
            }
        }
        // A value of -1 turns off the player health watch. The threshold works like the enemy one:
        // maxHp 200 at 25 fires at hp 50 or less.
        if (hpPercentLimit != -1 && player != null && player.hp <= player.maxHp * hpPercentLimit / 100) {
            if (triggerScript != null) {
                triggerScript.run("main");
                triggerScript = null;
            }
            hpPercentLimit = -1;
        }
    }

    /**
     * Offsets go to both the camera and the static offsetX/offsetY. Modes 1, 2 and 4 alternate
     * each frame, so every pair of frames cancels out. Mode 3 moves 4 pixels right, up, left, then
     * down over four frames, returning to the start.
     */
    private void updateShake() {
        frameCounter++;
        switch (shakeMode) {
            case 1:
                if (frameCounter % 2 == 0) {
                    camera.offsetY += shakeAmount;
                    offsetY += shakeAmount;
                    break;
                }
                camera.offsetY -= shakeAmount;
                offsetY -= shakeAmount;
                break;
            case 2:
                if (frameCounter % 2 == 0) {
                    camera.offsetX += shakeAmount;
                    offsetX += shakeAmount;
                    break;
                }
                camera.offsetX -= shakeAmount;
                offsetX -= shakeAmount;
                break;
            case 3:
                if (frameCounter % 4 == 0) {
                    camera.offsetX += 4;
                    offsetX += 4;
                } else if (frameCounter % 4 == 2) {
                    camera.offsetX -= 4;
                    offsetX -= 4;
                }
                if (frameCounter % 4 == 1) {
                    camera.offsetY -= 4;
                    offsetY -= 4;
                    break;
                }
                if (frameCounter % 4 == 3) {
                    camera.offsetY += 4;
                    offsetY += 4;
                }
                break;
            case 4:
                if (frameCounter % 2 == 0) {
                    camera.offsetX++;
                    offsetX++;
                } else {
                    camera.offsetX--;
                    offsetX--;
                }
                if (frameCounter % 2 == 0) {
                    camera.offsetY++;
                    offsetY++;
                    break;
                }
                camera.offsetY--;
                offsetY--;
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
