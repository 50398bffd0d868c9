package unnamed;
import java.util.Vector;

public class GameWorld extends Layer implements Drawable, Renderable {

    public static Camera camera;
    public static byte layerIndex = (byte) 0xF;
    private static short frameTick;
    private static Hitbox cameraTarget;
    public static MessageReader currentScript;
    public static Vector enemies = new Vector();
    public static Vector effectList = new Vector();
    public static Vector effects = new Vector();
    public static Vector effects2 = new Vector();
    public static Vector balls = new Vector();
    private static MessageReader sceneScript;
    public static MessageReader clickScript;

    public static short[] bonusPoints = new short[]{0, 0, 0};
    public static byte[] actionTable = new byte[]{(byte) 1, (byte) 1, (byte) 1};
    public static short[] flags = new short[]{1, 1};
    private Sprite background;
    static short cameraTargetY;
    static short bonusCounter;
    static short cameraY;
    static short cameraX;
    static short coinTotal;
    static short gridHeight;
    static short cooldownTimer;
    static short gridOffsetY;
    public static short lastNpcId;
    public static boolean flagY;
    private ScriptedActor lastNpc;

    public static Vector cellList = new Vector();
    public static Vector finishedMissions = new Vector();
    public static short pauseDuration;
    public static short pauseTicks;
    public static short gold2;
    public static byte pauseMode;
    public static short backTimer;
    public static short backDuration;
    public static boolean attributeBonus;
    private Sprite[] partSprites;
    private boolean busy;
    private static boolean sharedFlag;

    public static String mapTitle = "小地图";


    /**
     * 标记地图已经探索过的位置
     */
    private void markDiscovered(String point) {
        // An empty level id means there are no markers to update.
        if (Level.levelId.equals("")) {
            return;
        }
        if (Level.markerNames == null) {
            GameCanvas.noteScene.show(mapTitle, null);
        }
        Object marker = null;
        for (int y = 0; y < Level.markerNames.length; y++) {
            for (int x = 0; x < Level.markerNames[y].length; x++) {
                marker = Level.markerNames[y][x];
                // Empty marker cells are skipped, so substring never runs on an empty name.
                if (((String) marker).equals("")) {
                    continue;
                }
                // Stored marker names carry one extra trailing character that is dropped before
                // comparing. Only the first match is marked.
                if (point.equals(((String) marker).substring(0, ((String) marker).length() - 1))) {
                    Level.markerFound[y][x] = true;
                    return;
                }
            }
        }
    }

    private void handleMissionCommand(MessageReader reader, String command) {
        if (command.equals("addMission")) {
            // Description is read before title, and the id is read last.
            String missionDesc = reader.readString();
            String missionTitle = reader.readString();
            addOrUpdateMission(reader.readInt(), 1, missionTitle, missionDesc);
        } else if (command.equals("removeMission")) {
            int missionId = reader.readInt();
            for (int i = 0, size = cellList.size(); i < size; i++) {
                Minion c = (Minion) cellList.elementAt(i);
                if (c.missionId == missionId) {
                    if (c.npcId != 0) {
                        ScriptedActor npc = (ScriptedActor) findById(c.npcId, enemies);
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
            reader.setResult(isTriggerMet(reader.readInt()));
        } else if (command.equals("setMissionFinish")) {//设置成已完成任务
            boolean isFnished = reader.readBoolean();
            int missionId = reader.readInt();
            Minion c = findTriggerById(missionId);
            if (c != null) {
                // An unknown id only logs and does not create a mission.
                c.finished = isFnished;

            } else {
                System.out.println("任务已删除  " + missionId);
            }

        } else if (command.equals("setMissionLabel")) {
            String missionLabel = reader.readString();
            int missionState = reader.readInt();
            int missionId = reader.readInt();
            Minion c = findTriggerById(missionId);
            if (c != null) {
                c.label = (byte) missionState;
                c.finished = false;
                // One part sets only the description. Two parts set description and hint. Three
                // set title, subtitle and description. Four or more add the hint, and any parts
                // after the fourth are ignored. A subtitle of "无" is stored as empty.
                String[] texts = GameUtil.splitString(missionLabel, '|');
                if (texts.length == 1) {
                    c.description = missionLabel;
                } else if (texts.length == 2) {
                    c.description = texts[0];
                    c.hint = texts[1];
                } else if (texts.length == 3) {

                    c.title = texts[0];
                    if (texts[1].equals("无")) {
                        c.subtitle = "";
                    } else {
                        c.subtitle = texts[1];
                    }
                    c.description = texts[2];

                } else {
                    c.title = texts[0];
                    if (texts[1].equals("无")) {
                        c.subtitle = "";
                    } else {
                        c.subtitle = texts[1];
                    }
                    c.description = texts[2];
                    c.hint = texts[3];
                }
                // The progress, watch and trigger records are reset before the description is
                // parsed again, so records from an earlier label do not carry over.
                c.progress = 0;
                c.target = 0;
                c.itemIds = null;
                c.watchCounts = null;
                c.watchTargets = null;
                c.triggerIds = null;
                c.triggerCounts = null;
                c.triggerTypes = null;
                String getonlyitem = c.description;

                // 解析描述中的 #、@、$、%、* 标记
                int getonlyitemlen = getonlyitem.length();
                // Each '#' marker is '#', one digit N, N two-digit ids, one separator character,
                // then a two-digit count. For "#21203x05" at i = 0 the ids are 12 and 3 and the
                // count is 5. Markers starting in the last four characters are never parsed.
                for (int i = 0; i < getonlyitemlen - 4; i++) {
                    if (getonlyitem.charAt(i) == '#') {
                        int idLen = Integer.parseInt(getonlyitem.substring(i + 1, i + 2));

                        byte[] pic = new byte[idLen];
                        for (int i2 = 0; i2 < idLen; i2++) {
                            pic[i2] = (byte) Integer.parseInt(getonlyitem.substring(i + 2 + i2 * 2, i + 4 + i2 * 2));
                        }
                        int num = Integer.parseInt(getonlyitem.substring(i + 3 + idLen * 2, i + 5 + idLen * 2));
                        addWatchRecord(c, pic, num);
                        // With idLen 2 this sets i to 9; the loop's own increment then moves past
                        // one more character.
                        i = i + 5 + idLen * 2;
                    } else if (getonlyitem.charAt(i) == '@' || getonlyitem.charAt(i) == '$' || getonlyitem.charAt(i) == '%') {
                        int npcImageId = Integer.parseInt(getonlyitem.substring(i + 1, i + 3));
                        int num = Integer.parseInt(getonlyitem.substring(i + 4, i + 6));
                        if (getonlyitem.charAt(i) == '@') {
                            addTriggerRecord(c, npcImageId, num, 3);
                        }
                        if (getonlyitem.charAt(i) == '%') {
                            addTriggerRecord(c, npcImageId, num, 8);
                        } else {
                            addTriggerRecord(c, npcImageId, num, 9);
                        }
                        i = i + 6;
                    } else if (getonlyitem.charAt(i) == '*') {
                        int num = countActiveAnimals();
                        addWatchRecord(c, new byte[]{0}, num);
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
            Minion c = findTriggerById(missionId);
            if (c != null) {
                reader.setResult(c.label);
            } else {
                // The result is the label for an active mission, -1 for a finished one and 0 for
                // an unknown id.
                for (int i = 0, size = finishedMissions.size(); i < size; i++) {
                    if (((Integer) finishedMissions.elementAt(i)).intValue() == missionId) {
                        System.out.println("已完成任务     " + missionId);
                        reader.setResult(-1);
                        return;
                    }
                }
                System.out.println("没有任务     " + missionId);
                reader.setResult(0);
            }
        } else if (command.equals("isMissionFinish")) {
            int missionId = reader.readInt();
            Minion c = findTriggerById(missionId);
            if (c != null) {
                reader.setResult(c.finished);
            } else {
                System.out.println("----------------------------------\u672a\u52a0\u5165\u6b64\u4efb\u52a1ID\uff1a" + missionId);
                reader.setResult(false);
            }

        } else if (command.equals("setMissionScript")) {
            String missionScriptPath = reader.readString();
            int missionId = reader.readInt();
            Minion c = findTriggerById(missionId);
            if (c != null) {
                c.script = missionScriptPath;
            }
        } else {
            System.out.println("mission没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }

    private void handleNpcCommand(MessageReader reader, String command) {
        if (command.equals("setMissionNpc")) {
            int npcId = reader.readInt();
            int missionId = reader.readInt();
            Minion c = findTriggerById(missionId);
            if (c != null) {
                int beforeNpc = c.npcId;

                // The cue is cleared from the NPC previously tied to this mission before the
                // mission moves to the new NPC.
                ScriptedActor beforeH = (ScriptedActor) findById(beforeNpc, enemies);
                if (beforeH != null) {
                    beforeH.setInteractAction(null);
                }
                // Ids are stored as bytes, so mission and NPC ids must stay within -128..127 to
                // compare equal to the int read from the script.
                c.npcId = (byte) npcId;
            } else {
                // A finished mission does not get a new record. Otherwise a record holding only
                // the mission and NPC ids is added.
                for (int i = 0, size = finishedMissions.size(); i < size; i++) {
                    if (((Integer) finishedMissions.elementAt(i)).intValue() == missionId) {
                        return;
                    }
                }
                Minion c1 = new Minion();
                c1.missionId = (byte) missionId;
                c1.npcId = (byte) npcId;
                cellList.addElement(c1);
            }
        } else if (command.equals("setNpcCollision")) {
            // Height is read before width, so scripts must pass the values in that order.
            int i_h = reader.readInt();
            int i_width = reader.readInt();
            int i_id = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(i_id, enemies);
            if (npc != null) {
                npc.hitWidth = (short) i_width;
                npc.hitHeight = (short) i_h;
            }

        } else if (command.equals("setNpcCue")) {
            boolean showCue = reader.readBoolean();
            int i_idx = reader.readInt();
            int i_id = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(i_id, enemies);
            if (npc != null) {
                if (!showCue) {
                    npc.setInteractAction(null);
                } else {
                    // The cue sprite is loaded each time a cue is shown.
                    npc.setInteractAction(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
                    npc.setAction(i_idx);
                }
            }

        } else if (command.equals("addNpc")) {
            int i_idx = reader.readInt();
            int i_row = reader.readInt();
            int i_col = reader.readInt();
            String s_name = reader.readString();
            String s_shadow = reader.readString();
            String s_piclist = reader.readString();
            int i_kind = reader.readInt();
            // Tile coordinates become pixels at the tile's horizontal centre and bottom edge.
            // Column 3, row 2 gives (56, 48).
            addNpc(i_kind,
                    i_col * 16 + 8,
                    (i_row + 1) * 16,
                    s_name,
                    s_piclist,
                    s_shadow,
                    i_idx);
            this.lastNpc = null;
        } else if (command.equals("addNpcWH")) {
            int i_idx = reader.readInt();
            int i_second = reader.readInt();
            int i_width = reader.readInt();
            int i_thirst = reader.readInt();
            int i_h = reader.readInt();
            String s_name = reader.readString();
            String s_path = reader.readString();
            String s_bg = reader.readString();
            int s_last = reader.readInt();
            // addNpc leaves the new actor in lastNpc, so the hitbox overrides below must come
            // after this call.
            addNpc(s_last,
                    i_h * 16 + 8,
                    (i_thirst + 1) * 16,
                    s_name,
                    s_bg,
                    s_path,
                    i_width);
            this.lastNpc.hitWidth = (short) i_second;
            this.lastNpc.hitHeight = (short) i_idx;
            this.lastNpc = null;

        } else if (command.equals("addNpcSite")) {
            int i_idx = reader.readInt();
            int i_row = reader.readInt();
            int i_col = reader.readInt();
            String s_name = reader.readString();
            String s_path = reader.readString();
            String s_bg = reader.readString();
            int i_kind = reader.readInt();
            // Unlike addNpc, this passes the row and column straight through as pixel coordinates.
            addNpc(i_kind,
                    i_col,
                    i_row,
                    s_name,
                    s_bg,
                    s_path,
                    i_idx);
            this.lastNpc = null;


        } else if (command.equals("getNpcId")) {
            reader.setResult(lastNpcId);

        } else if (command.equals("setViewToNpc")) {
            boolean _isMove = reader.readBoolean();
            int idx = reader.readInt();
            // setViewTo runs only when the id matches an entity in enemies.
            Hitbox hb = findById(idx, enemies);
            if (hb == null) {
                GameCanvas.showMessage("setViewToNpc id 错误：" + idx);
                return;
            }
            setViewTo(hb, reader, _isMove);

        } else if (command.equals("setNpcAction")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcAction wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setAction");
            npc.setMode(0);
        } else if (command.equals("setNpcCartoon")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcCartoon wrong:" + idx);
                return;
            }
            npc.setIdle(reader.readInt(), reader.readInt(), reader.readInt(), reader.readInt());
            // Kind 19 idling from frame 16 drops its overlay action.
            if (npc.kind == 19 && npc.idleStart == 16) {
                npc.overlayAction = null;
            }
        } else if (command.equals("setNpcRoute")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcRoute wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setRoute");
        } else if (command.equals("addNpcSaunter")) {
            int leng = reader.readInt();
            byte[] pic = new byte[leng];
            for (int i = 0; i < leng; i++) {
                pic[i] = (byte) reader.readInt();
            }
            int playSpeed = reader.readInt();
            String s_piclist = reader.readString();
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSaunter wrong:" + idx);
                return;
            }
            npc.addFrames(s_piclist, playSpeed, pic);
        } else if (command.equals("setNpcSite")) {
            int i_row = reader.readInt();
            int i_col = reader.readInt();
            int i_idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(i_idx, enemies);
            if (npc == null) {
                return;
            }
            npc.setPosition(i_col * 16 + 8,
                    (i_row + 1) * 16);
        } else if (command.equals("setNpcAlive")) {
            boolean b_alive = reader.readBoolean();
            int i_idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(i_idx, enemies);
            if (npc != null) {
                npc.alive = b_alive;
            }
        } else if (command.equals("setNpcLook")) {
            int idx = reader.readInt();
            int i_type = reader.readInt();
            setLookSprite(i_type, idx);
        } else if (command.equals("closeNpcLook")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("closeNpcLook id wrong:" + idx);
                return;
            }
            npc.setMoveAction(null);
        } else if (command.equals("setNpcSymbol")) {
            int idx = reader.readInt();
            int idx2 = reader.readInt();
            Sprite s = null;
            ScriptedActor npc = (ScriptedActor) findById(idx2, enemies);
            if (npc != null) {
                npc.setLookMotion(SpriteLoader.loadSprite("symbol.sprite", "symbol.png"), idx);
            }
        } else if (command.equals("closeNpcSymbol")) {
            ScriptedActor npc = (ScriptedActor) findById(reader.readInt(), enemies);
            if (npc == null) {
                return;
            }
            npc.setLookMotion(null, 0);
        } else if (command.equals("moveNpcTo")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("moveNpcTo id wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "moveTo");
        } else if (command.equals("setNpcSpeed")) {
            int idx = reader.readInt();
            ScriptedActor npc = (ScriptedActor) findById(idx, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcSpeed id wrong:" + idx);
                return;
            }
            npc.onEvent(reader, "setSpeed");
        } else if (command.equals("removeNpc")) {
            int idx = reader.readInt();
            Hitbox target = findById(idx, enemies);
            if (target != null) {
                removeEntity(target);
            } else {
                System.out.println("没有NPC：" + idx);
            }
        } else if (command.equals("setNpcDir")) {
            int idx = reader.readInt();
            int idx2 = reader.readInt();
            // The direction is read before the NPC id.
            ScriptedActor npc = (ScriptedActor) findById(idx2, enemies);
            if (npc == null) {
                GameCanvas.showMessage("setNpcDir wrong:" + idx2);
                return;
            }
            npc.direction = (byte) idx;
            // The facing is recomputed right away so the new direction takes effect.
            npc.resetFacing(true);
        } else {
            System.out.println("npc没有这个方法:" + command + "  脚本" + reader.scriptName);
        }
    }


    private void setViewBounds(MessageReader reader) {
        // The four values are tile counts scaled to pixels. The first and third are matched
        // against the screen height, and the second and fourth against the screen width.
        gridOffsetY = (short) (reader.readInt() * 16);
        cooldownTimer = (short) (reader.readInt() * 16);
        gridHeight = (short) (reader.readInt() * 16);
        coinTotal = (short) (reader.readInt() * 16);
        int dx = GameCanvas.screenWidth - (cooldownTimer - coinTotal);
        int dy = GameCanvas.screenHeight - (gridOffsetY - gridHeight);
        if (dy <= 0) {
            cameraX = gridOffsetY;
            bonusCounter = gridHeight;
        } else {
            cameraX = (short) (gridOffsetY + dy / 2);
            bonusCounter = (short) (gridHeight - dy / 2);
        }

        // When the area is narrower than the screen, each limit moves in by half the gap. For
        // screenWidth 240, cooldownTimer 160 and coinTotal 0, dx is 80, so cameraY becomes 200 and
        // cameraTargetY becomes -40. For an area wider than the screen, the limits are used as
        // read.
        if (dx <= 0) {
            cameraY = cooldownTimer;
            cameraTargetY = coinTotal;
        } else {
            cameraY = (short) (cooldownTimer + dx / 2);
            cameraTargetY = (short) (coinTotal - dx / 2);
        }

        centerCamera();
    }


    private int countActiveAnimals() {
        int i_count = 0;
        // Null entries and dead monsters are not counted.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Monster animal = (Monster) effects.elementAt(i);
            if (animal != null) {
                if (animal.alive) {
                    i_count++;
                }
            }
        }
        return i_count;
    }

    private void setShake(int value) {
        // Zero stops the effect. Any other value starts it with that duration. The timer restarts
        // from zero either way.
        if (value == 0) {
            backDuration = 0;
            attributeBonus = false;
            backTimer = 0;
        } else {
            backDuration = (short) value;
            attributeBonus = true;
            backTimer = 0;
        }

    }

    private void addNpc(int id, int x, int y, String name, String spritePath, String colorList, int facing) {
        ScriptedActor npc = new ScriptedActor(this);
        npc.kind = (short) id;
        npc.posX = (short) x;
        npc.posY = (short) y;
        npc.setPosition(npc.posX, npc.posY);
        npc.setScriptName(name);
        // An empty sprite path leaves the NPC without a sprite.
        if (!spritePath.equals("")) {
            npc.sprite = SpriteLoader.loadSprite(spritePath, colorList, GameUtil.debugMode);
        } else {
            npc.sprite = null;
        }
        // A negative facing makes the NPC fixed and stores the value in fixedParam with direction
        // 0. A facing of zero or more sets the direction and a default 20x10 hitbox.
        if (facing < 0) {
            npc.fixed = true;
            npc.fixedParam = facing;
            npc.direction = 0;
        } else {
            npc.direction = (byte) facing;
            npc.hitWidth = 20;
            npc.hitHeight = 10;
        }
        npc.resetFacing(true);
        this.lastNpc = npc;
        registerActor(npc);
    }

    private void setPause(int i, int i_idx, int i_idy) {
        // The tick counter is reset before the effect starts, and pauseDuration and gold2 both
        // hold the same starting value.
        pauseTicks = 0;
        startEffect(1, 2, i);
        gold2 = (short) i_idx;
        pauseDuration = gold2;
        pauseMode = (byte) i_idy;
    }

    private void addTrap(int type, int id, String spritePath, String colorFile, String label, int x, int y, int frame, int altY) {
        Chest chest = new Chest(this, id);
        chest.state5 = (byte) type;
        chest.setPosition(x, y);
        chest.label = label;
        chest.sprite = SpriteLoader.loadSprite(spritePath, colorFile, GameUtil.debugMode);
        chest.setAction(frame);
        // The chest is fixed only when altY differs from its y.
        if (altY != y) {
            chest.fixed = true;
            chest.fixedParam = (short) altY;
        }
        registerActor(chest);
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
        monster.setPosition(monster.posX, monster.posY);
        monster.direction = (byte) direction;
        // A monster with a captor starts with hitCount 6 and shows the captor sprite instead of
        // resetting its facing.
        if (withCaptor) {
            monster.hitCount = 6;
            monster.setCaptor(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            monster.resetFacing(true);
        }

        // In state 5, range is in tiles and may be negative. From posX 56 with range 3, targetX is
        // 56 + 48 + 8 = 112. Speed is 5 for a negative range and 7 otherwise.
        if (monster.state == 5) {
            monster.offsets = new short[1];
            monster.offsets[0] = (short) range;
            if (range < 0) {
                monster.moveSpeed = 5;
            } else {
                monster.moveSpeed = 7;
            }
            monster.setAction(direction);
            monster.direction = 0;
            monster.targetX = (short) (monster.posX + range * 16 + 8);
            monster.setMode(32);
        } else if (monster.state == 10) {
            monster.setAction(direction);
        } else if (monster.state == 3) {
            // Parts 2 and 3 load their own sprite files but share part 1's image. Each such
            // monster replaces partSprites.
            if (monster.subtype == 7) {
                partSprites = new Sprite[4];
                partSprites[0] = SpriteLoader.loadSprite("niu_part0.sprite", "niu_part0");
                partSprites[1] = SpriteLoader.loadSprite("niu_part1.sprite", "niu_part1");
                for (int i7 = 2; i7 < partSprites.length; i7++) {
                    partSprites[i7] = SpriteLoader.loadSprite("niu_part" + i7 + ".sprite", "niu_part1");
                }
            }
        } else if (monster.state == 6) {
            // A chest with frame 0 or 1 is placed 4 pixels below the monster. Because altY is 0,
            // it is fixed unless its y is 0.
            int i6 = GameUtil.randomBetween(0, 1);
            addTrap(Chest.kindMtongC, enemyType, "/map/cs.sprite", "/map/cs.png", "", monster.posX, monster.posY + 4, i6, 0);
        }
        registerActor(monster);
    }

    private Monster findAnimalById(int i_monsterId) {
        // The search runs from the end, so the most recently added monster with this id wins.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Monster animal = (Monster) effects.elementAt(i);
            if (animal.monsterId == i_monsterId) {
                return animal;
            }
        }
        return null;
    }


    private void addOrUpdateMission(int missionId, int missionKind, String missionTitle, String missionDesc) {
        Minion c = findTriggerById(missionId);
        // An existing mission keeps its other fields, and only id, title and description are
        // overwritten.
        if (c == null) {
            c = new Minion();
            c.missionId = (byte) missionId;
            c.title = missionTitle;
            c.description = missionDesc;
            cellList.addElement(c);
            System.out.println("添加任务---id" + missionId);
        } else {
            c.missionId = (byte) missionId;
            c.title = missionTitle;
            c.description = missionDesc;
        }
    }


    /**
     * The parameters are (kind, y, x), with y before x.
     */
    private void addActor(int kind, int y, int x) {
        Hitbox hitbox = new Hitbox(this);
        hitbox.setPosition(x, y);
        // Kind 1 gets no sprite, and kind 2 uses a different sprite from all other kinds.
        if (kind != 1) {
            if (kind == 2) {
                hitbox.sprite = SpriteLoader.loadSprite("/jxjt.sprite", "/jxjt.png");
            } else {
                hitbox.sprite = SpriteLoader.loadSprite("/arrow.sprite", "/arrow");
            }
        }
        hitbox.kind = (short) kind;
        hitbox.fixed = true;
        if (kind == 2) {
            hitbox.fixedParam = 5000;
        } else {
            hitbox.fixedParam = 0;
        }
        // At exactly (666, 336) the hitbox is built but never added to the layer.
        if (x == 666 && y == 336) {
            return;
        }
        addLayerItem(hitbox);
    }
}
