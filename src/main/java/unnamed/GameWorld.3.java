package unnamed;
import java.util.Vector;

/**
 * Most level state is static, so every instance shares it and it persists until explicitly
 * changed.
 */
public class GameWorld extends GameScreen implements ActionHandler, EventListener {

    public static TileMap camera;

    public static byte gameState;

    public static String[] levelNames;

    public static byte layerIndex = 15;

    private static short frameTick;

    public static MessageReader currentScript;

    public static Actor[] actors;

    public static Monster player;

    public static Vector objects = new Vector<>();

    private static Vector buildingVector = new Vector<>();

    public static Vector effectList = new Vector<>();

    public static Vector enemies = new Vector<>();

    public static Vector effects = new Vector<>();

    public static Vector effects2 = new Vector<>();

    public static Vector sprites = new Vector<>();

    public static byte byteC;

    private static MessageReader dialogScript;

    private static MessageReader brushI;

    private static MessageReader brushK;

    public static MessageReader activeScript;

    private static String lastMessage;

    public static boolean enemiesActive;

    public static short[] flags = {1, 1};

    private static Vector hiddenList = new Vector<>();

    private static short[] tileOffsets = null;

    public static boolean alwaysMove = false;

    static String lastDialogKey = "";

    public static SkillEffect companion;

    static boolean dirtyFlag;

    static String currentDialogKey = "";

    public static boolean showEnemies = true;

    public static boolean enemyLoadEnabled = true;

    public static boolean enemyVisibilityChanged;

    public static boolean backToTown = false;

    public static boolean flagZ;

    public static ResourceTable npcDb;

    public static short shakeStrength;

    public static short pauseTicks;

    public static short shakeDuration;

    public static byte pauseMode;

    public static boolean enemyRun = true;

    public static short hpPercent;

    public static short enemyNum = -1;

    public static short enemyNumById = -1;

    public static Monster judgedEnemy;

    public static short backTimer;

    public static short backDuration;

    public static boolean attributeBonus;

    public static boolean canMove = true;

    public int[] enemyIds = null;

    public String judgeScriptPath = "";

    private static MessageReader judgeScript;

    private boolean flag;

    private static boolean flagAl;

    public static boolean animaActive = false;

    public static short animaX = 0;

    public static short animaY = 0;

    public static MessageReader animaScript;

    private short bgSpeed;

    private String bgc = "";

    private byte bgt;

    public static boolean drawSky = false;

    public static short layoutX = 40;

    public SkillEffect[] skillslot = new SkillEffect[4];

    public static Sprite2 ne;

    public static boolean dialogOpen;

    public static boolean bonusShown;

    public static String dialogText = "";

    public static boolean dialogVisible;

    // Moves the actor by (dx, dy), snapping it to the tile edge and recording the blocked side when it hits something.
    public void moveObject(Actor actor, int dx, int dy, boolean z) {
        byte kind = actor.stepCount;
        byte collisionGroup = -1;
        // stepCount 5 marks a Monster, which the casts below rely on. A monster already inside an
        // air-blocked cell is left untouched, enableMoving included.
        if (kind == 5) {
            collisionGroup = ((Monster) actor).collisionGroup;
            if (isAirBlocked(actor.posX, actor.posY)) {
                return;
            }
        }
        short x = actor.posX;
        short y = actor.posY;
        short width = actor.width;
        short height = actor.height;
        short halfWidth = (short) (width / 2);
        short top = (short) (y - height);
        int moved = 0;
        actor.enableMoving = true;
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
                    x = (short) (tileOffsets[edge ^ 1] + (left != 0 ? (int) halfWidth : -halfWidth));
                    actor.enableMoving = false;
                    actor.lastAction = -1;
                    break;
                }
                // Monsters with moveType 2 test with isAirBlocked instead of isWalkable and leave
                // no slide hint.
                if (kind == 5 && ((Monster) actor).moveType == 2) {
                    if (isAirBlocked(probeX, top)) {
                        actor.enableMoving = false;
                    } else if (isAirBlocked(probeX, y)) {
                        actor.enableMoving = false;
                    }
                    if (!actor.enableMoving) {
                        actor.lastAction = -1;
                        x = (short) (tileOffsets[edge ^ 1] + (left != 0 ? (int) halfWidth : -halfWidth));
                        break;
                    }
                } else {
                    // Top and foot points are probed separately so lastAction can tell which was
                    // blocked: 0 means only the foot, 1 only the top, -1 both.
                    boolean topFree = true;
                    boolean bottomFree = true;
                    short snapX = 0;
                    if (!isWalkable(probeX, top)) {
                        snapX = (short) (tileOffsets[edge ^ 1] + (left != 0 ? (int) halfWidth : -halfWidth));
                        actor.enableMoving = false;
                        topFree = false;
                    }
                    if (!isWalkable(probeX, y)) {
                        snapX = (short) (tileOffsets[edge ^ 1] + (left != 0 ? (int) halfWidth : -halfWidth));
                        actor.enableMoving = false;
                        bottomFree = false;
                    }
                    if (!actor.enableMoving) {
                        if (topFree) {
                            actor.lastAction = 0;
                        } else if (bottomFree) {
                            actor.lastAction = 1;
                        } else {
                            actor.lastAction = -1;
                        }
                        x = snapX;
                        break;
                    }
                }
                if (actor.enableMoving) {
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
                    actor.enableMoving = false;
                    actor.lastAction = -1;
                    break;
                }
                // Probes the head row after the step when moving up, and the foot row when moving
                // down.
                int probeY = y + (up != 0 ? -step - height : step);
                if (kind == 5 && ((Monster) actor).moveType == 2) {
                    if (isAirBlocked(x - halfWidth, probeY)) {
                        actor.enableMoving = false;
                    } else if (isAirBlocked(x + halfWidth - 1, probeY)) {
                        actor.enableMoving = false;
                    }
                    if (!actor.enableMoving) {
                        actor.lastAction = -1;
                        y = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        break;
                    }
                } else {
                    // Three columns are probed. lastAction 2 means only the right one was blocked,
                    // 3 only the left, and any other mix gives -1.
                    boolean leftFree = true;
                    boolean middleFree = true;
                    boolean rightFree = true;
                    short snapY = 0;
                    if (!isWalkable(x - halfWidth, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.enableMoving = false;
                        leftFree = false;
                    }
                    if (!isWalkable(x, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.enableMoving = false;
                        middleFree = false;
                    }
                    // x + halfWidth - 1 is the rightmost pixel column inside the box.
                    if (!isWalkable(x + halfWidth - 1, probeY)) {
                        snapY = (short) (tileOffsets[edge ^ 1] + (up != 0 ? height : (short) 0));
                        actor.enableMoving = false;
                        rightFree = false;
                    }
                    if (!actor.enableMoving) {
                        if (leftFree && middleFree) {
                            actor.lastAction = 2;
                        } else if (rightFree && middleFree) {
                            actor.lastAction = 3;
                        } else {
                            actor.lastAction = -1;
                        }
                        y = snapY;
                        break;
                    }
                }
                if (actor.enableMoving) {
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
            resetState2();
            dialogScript.runScript(lastMessage);
            return true;
        }
        if (byteC != 0) {
            int size = hiddenList.size();

            // hiddenList holds groups of four: key, cell column, cell row, message label. A
            // trailing partial group makes elementAt throw.
            for (int i = 0; i < size; i += 4) {
                int cellX = ((Integer) hiddenList.elementAt(i + 1)).intValue() * 16;
                int cellY = ((Integer) hiddenList.elementAt(i + 2)).intValue() * 16;

                // The player's box is placed as if standing at (x, y), with x at its centre and y
                // at its foot, and tested against the 16-pixel cell. Cell (3, 5) covers pixels
                // 48–63 by 80–95.
                if (DrawUtil.rectOverlap(x - player.width / 2, y - player.height, player.width, player.height, cellX, cellY, 16, 16)) {
                    String key = (String) hiddenList.elementAt(i);

                    // The script is reloaded only for a new key or when none is loaded. The
                    // previous one is switched out only if the key also differs from
                    // lastDialogKey.
                    if (!currentDialogKey.equals(key) || dialogScript == null) {
                        if (dialogScript != null && !key.equals(lastDialogKey)) {
                            DrawUtil.switchSceneWithFlag(dialogScript, false);
                            dialogScript = null;
                        }

                        dialogScript = SpriteLoader.loadScript(key, this);
                        currentDialogKey = key;
                    }

                    if (dialogScript != null) {
                        resetState2();
                        dialogScript.runScript((String) hiddenList.elementAt(i + 3));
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
                // Both keys close the dialog and resume brushK; they differ only in the
                // dialogVisible value left behind, and this key is checked first.
                if (KeyState.consumeKey(262144)) {
                    dialogVisible = true;
                    if (brushK != null) {
                        brushK.setRunning(true);
                        brushK = null;
                    }
                    dialogText = "";
                    dialogOpen = false;
                    if (bonusShown) {
                        bonusShown = false;
                        ne = null;
                    }
                } else if (KeyState.consumeKey(524288)) {
                    dialogVisible = false;
                    if (brushK != null) {
                        brushK.setRunning(true);
                        brushK = null;
                    }
                    dialogText = "";
                    dialogOpen = false;
                    if (bonusShown) {
                        bonusShown = false;
                        ne = null;
                    }
                }

            }

            switch (byteC) {
                case 1:
                    if (enemiesActive && GameCanvas.noteScene.pendingState != 90) {
                        clearDialogState();
                    }
                    break;
                default:
                    break;
            }

            // One shake fires every pauseMode * 12 + 1 calls until shakeDuration runs out.
            // pauseMode 2 shakes every 25 calls; pauseMode 0 shakes every call.
            if (shakeDuration > 0) {
                pauseTicks++;
                if (pauseTicks > pauseMode * 12) {
                    pauseTicks = 0;
                    shakeDuration--;
                    setShake(1, 2, shakeStrength);
                }
            }

            if (attributeBonus) {

                backTimer++;
                // backDuration counts units of 12 calls. With 10, the display counts down from 10
                // to 0 and the bonus ends on call 121, removing maxHp2 worth of HP and stopping
                // movement and attacks. backTimer is not reset here.
                if (backTimer > backDuration * 12) {
                    attributeBonus = false;
                    player.changeHp(-player.maxHp2);
                    player.kindCode = 5;
                    canMove = false;
                    player.readyToAttack = false;
                    player.cooldown2 = 3;
                } else {
                    DrawUtil.drawDigitStringAligned(7, backDuration - backTimer / 12 + "", GameCanvas.screenWidth - 25, 5, 20, 25, 5000, 0, 1);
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
                recallEffect.spawnX = (short) (tileX * 16 + 8);
                recallEffect.spawnY = (short) ((tileY + 1) * 16);
                recallEffect.setPos(recallEffect.spawnX, recallEffect.spawnY);
                recallEffect.setSize(4, 4);
                recallEffect.reviveCount = 50;
                recallEffect.moveSpeed = 1;
                recallEffect.kindCode = 6;
                recallEffect.setCaptor(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
                recallEffect.active = true;
                addQuest(recallEffect);
                break;
            case 3:
            case 8:
                System.out.println(" objectID =" + objectType);
                Prop prop = new Prop(this, 0);

                if (objectType == 8) {
                    System.out.println("--------------加载矿石-------------------" + "ID:  " + value);

                    prop.state5 = Prop.KIND_ORE;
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
                    prop.extents = new short[2];
                    prop.extents[0] = prop.frameCount;
                    prop.extents[1] = (short) prop.type;
                    // Ore goes into effectList and, below, into the block list as well.
                    effectList.addElement(prop);
                } else if (objectType == 3) {
                    prop.state5 = Prop.KIND_BOX;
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
                prop.width = bounds[2];
                prop.height = bounds[3];
                prop.setFrame(0);
                addBlock(prop);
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
                    // A top byte of 1 in flags marks a pending action. animTick starts at -3 here
                    // and at -200 for steps.
                    if (flags >> 24 == 1) {
                        actor.actionPending = true;
                        actor.animTick = -3;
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
                        actor.actionPending = true;
                        actor.animTick = -200;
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
    private void handleSceneCommand(MessageReader msgReader, String value) {
        if (value.equals("3_setBldgAlive")) {
            boolean alive = msgReader.readBoolean();
            Prop prop = (Prop) findById(msgReader.readInt(), buildingVector);
            if (prop != null) {
                prop.isActive = alive;
            }

            return;
        }

        if (value.equals("3_addAnima")) {
            short w = (short) msgReader.readInt();
            short h = (short) msgReader.readInt();
            // The arguments go in reverse of their read order.
            addAnimation((short) msgReader.readInt(), h, w);
            return;
        }

        if (value.equals("3_setAnima")) {
            boolean visible = msgReader.readBoolean();
            // Y is read before X.
            animaY = (short) msgReader.readInt();
            animaX = (short) msgReader.readInt();
            animaActive = true;
            // The reader is kept and paused while the animation runs.
            animaScript = msgReader;
            animaScript.setRunning(false);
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
                // layoutX is the read value minus 4. The string is read only to keep later values
                // aligned, since bgc is then fixed to map/sky.png; the last int is read and
                // dropped for the same reason.
                layoutX = (short) (msgReader.readInt() - 4);
                bgt = (byte) msgReader.readInt();
                bgc = msgReader.readString();
                bgc = "map/sky.png";
                bgSpeed = (short) msgReader.readInt();
                msgReader.readInt();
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
            Monster.setAction(charId, state);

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
            // The first value read is the stored value; the second is the slot.
            short value2 = (short) msgReader.readInt();
            setShortcut((short) msgReader.readInt(), value2);
            return;
        }

        if (value.equals("3_clearShort")) {
            this.skillslot = new SkillEffect[4];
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
    public void handleEnemyCommand(MessageReader reader, String command) {
        if (command.equals("removeEnemy")) {
            removeActor((Actor) getEnemy(reader.readInt()));
        } else if (command.equals("setRevivalEnemy")) {
            int reviveCount = reader.readInt();
            int enemyId = reader.readInt();
            Object match = null;
            // Every enemy sharing the script id is updated, and the count is cut to a byte.
            for (int i = enemies.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) enemies.elementAt(i);
                if (enemy.scriptId == enemyId) {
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
            for (int i = 0; i < enemies.size(); i++) {
                if (((Monster) enemies.elementAt(i)).scriptId == enemyId) {
                    return;
                }
            }
            spawnEnemy(enemyType, enemyId, third, second, first, enabled, 0, true);
        } else if (command.equals("addEnemyHatchet")) {
            if (backToTown) {
                return;
            }
            int first = reader.readInt();
            int second = reader.readInt();
            int third = reader.readInt();
            int fourth = reader.readInt();
            int enemyId = reader.readInt();
            spawnEnemy(reader.readInt(), enemyId, third, second, fourth, false, first, false);
        } else if (command.equals("setEnemyFlash")) {
            Monster enemy = lookupEnemy(reader.readInt());
            if (enemy != null) {
                enemy.flashing = reader.readBoolean();
                enemy.flashInterval = (byte) reader.readInt();
                enemy.flashTick = 0;
                enemy.flashLoop = reader.readBoolean();
            }
        } else if (command.equals("hideEnemy")) {
            showEnemies = false;
            enemyVisibilityChanged = true;
        } else if (command.equals("showEnemy")) {
            showEnemies = true;
            enemyVisibilityChanged = true;
        } else if (command.equals("setLoadEnemy")) {
            enemyLoadEnabled = reader.readBoolean();
        } else if (command.equals("judgeEnemyHp")) {
            judgeScriptPath = reader.readString();
            hpPercent = (short) reader.readInt();
            short enemyId = (short) reader.readInt();
            judgedEnemy = getEnemy(enemyId);
            if (judgedEnemy != null) {
                // The threshold is a share of maxHp2: 480 at 25 percent gives 120. If the enemy is
                // missing, judgeScript keeps its previous value.
                judgedEnemy.hpThreshold = (short) (judgedEnemy.maxHp2 * hpPercent / 100);
                judgeScript = SpriteLoader.loadScript(judgeScriptPath, this);
            } else {
                System.out.println("id" + enemyId + "判断的敌人为null");
            }
        } else if (command.equals("judgeEnemyNum")) {
            judgeScriptPath = reader.readString();
            enemyNum = (short) reader.readInt();
            judgeScript = SpriteLoader.loadScript(judgeScriptPath, this);
        } else if (command.equals("judgeEnemyNumByID")) {
            judgeScriptPath = reader.readString();
            // Ids arrive '#'-separated, such as "3#7#12".
            enemyIds = DrawUtil.parseIntArray(DrawUtil.splitString(reader.readString(), '#'));
            enemyNumById = (short) reader.readInt();
            judgeScript = SpriteLoader.loadScript(judgeScriptPath, this);
        } else if (command.equals("isEnemyRun")) {
            enemyRun = reader.readBoolean();
        } else if (command.equals("enemyPlaySkill")) {
            int skillId = reader.readInt();
            int enemyId = reader.readInt();
            Monster enemy = getEnemy(enemyId);
            if (enemy == null) {
                GameCanvas.printError("enemyVector id null:" + enemyId);
            } else {
                enemy.setPhase(3);
                // companion holds only the latest enemy skill; each call replaces it.
                companion = new SkillEffect(this, enemy);
                companion.applySkill(skillId);
                addSkillEffect(companion);
            }
        } else if (command.equals("addEnemyDefend")) {
            int amount = reader.readInt();
            int enemyId = reader.readInt();
            Monster enemy = getEnemy(enemyId);
            if (enemy != null) {
                enemy.defense += amount;
            } else {
                System.out.println("敌人" + enemyId + "为空");
            }
        } else {
            System.out.println("enemy没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }
}
