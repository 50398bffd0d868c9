package unnamed;
import java.util.Vector;

// Representa el MUNDO del juego (niveles y gameplay).
public class GameWorld extends GameScreen implements ActionHandler, GameEventListener {
    public static TileMap camera;
    public static byte gameState;
    public static ScriptedActor currentTransport;
    public static String[] levelNames;
    public static boolean canAttackFreely = true;
    private static short frameTick;
    public static ScriptContext currentScript;
    public static Actor[] actors;
    public static Monster player = null;
    private static Vector buildingVector = new Vector();
    public static Vector effects = new Vector();
    public static Vector enemies = new Vector();
    public static Vector sprites = new Vector();
    public static Vector eventList = new Vector();
    public static Vector balls = new Vector();
    private static ScriptContext brushI;
    private static ScriptContext brushJ;
    private static ScriptContext brushK;
    private static short boxId;
    public static boolean enemiesActive;
    public static boolean canAttack = true;
    // 最近一次碰撞检测得到的阻挡区域
    private static short[] tileOffsets = null;
    static short cameraTargetY;
    static short iLeft;
    static short cameraX;
    static short jLeft;

    public static boolean hideUi = false;
    public static byte skillIndex = 0;
    public static short[] skillIds = {4, 5, 6};
    static Vector eventTriggers;
    ScriptContext activeAction;
    public boolean previousLoaded;
    boolean flagN;
    public static Vector floatingTexts = new Vector();
    public static byte[] flagBytes = new byte[0];
    public static SkillEffect skillEffect;
    public static Actor lastTarget;
    public static ScriptedActor hudHero;
    public static short lastNpcId;
    public static Vector cellList = new Vector();
    public static short[][] laneOffsets = new short[4][2];
    private boolean busy;
    static Monster lastBoss;
    private static boolean flagAl;
    public static Picture pic = null;
    public static String mapTitle = "小地图";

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
                if ((monster.state3 != 0) || (monster.actionState == 5) || (monster.actionState == 6))
                    continue;
            }
            // With both flags set, the first live monster that is not busy makes this return true,
            // with no overlap test. Later entries are not checked.
            if (monstersOnly && pickTarget)
                return true;

            // 可穿透的对象不参与碰撞
            if ((actor.penetrable && actor.blockMode == 0)
                    || (actor.stepCount == 2 && (((Chest) actor).state5 == Chest.kindPassable || ((Chest) actor).state5 == Chest.kindIgnored)))
                continue;

            if (actor.stepCount == 8) {
                short[] rect;
                for (int part = 0; (rect = actor.sprite.getCollisionRect(part)) != null; part++) {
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
                        if (player.actionState == 4) {
                            tileOffsets[0] = ((short) (actor.posY + rect[1] - 2));
                            tileOffsets[1] = ((short) (actor.posY + rect[1] + rect[3] + 2));
                            tileOffsets[2] = ((short) (actor.posX + rect[0] - 1));
                            tileOffsets[3] = ((short) (actor.posX + rect[0] + rect[2] + 2));
                            return false;
                        }
                        // Touching part 2 or above of a stepCount 8 actor starts boarding instead
                        // of blocking. hp and attack hold the landing point, 54 pixels to the left
                        // or right of the actor.
                        player.readyToAttack = false;
                        player.boarding = true;
                        if (player.direction == 2) {
                            player.direction = 2;
                            player.setAnimation(5 + player.animBase);
                            previousLoaded = enemiesActive;
                            enemiesActive = false;
                            player.setTimer(50);
                            player.hp = ((short) (actor.posX - 54));
                            player.attack = ((short) (actor.posY - 70));
                        } else if (player.direction == 3) {
                            player.setAnimation(7 + player.animBase);
                            previousLoaded = enemiesActive;
                            enemiesActive = false;
                            player.setTimer(50);
                            player.direction = 3;
                            player.hp = ((short) (actor.posX + 54));
                            player.attack = ((short) (actor.posY - 15));
                        }
                        // Returning true lets the move go ahead while the boarding timer runs. A
                        // player facing up or down is marked boarding without an animation.
                        return true;
                    }
                }
            }

            // A stepCount 8 actor whose parts were all missed still gets this body-box test.
            // Example: width 20, height 30 at (100,200) covers x 90..110 and y 170..200.
            if (actor.stepCount != 6 && actor.stepCount != 2) {
                if (DrawUtil.rectOverlap(x, y, w, h, ax - actor.width / 2, ay - actor.height, actor.width, actor.height)) {
                    if (pickTarget)
                        lastTarget = actor;
                    tileOffsets[0] = ((short) (actor.posY - actor.height - 2));
                    tileOffsets[1] = ((short) (actor.posY + 2));
                    tileOffsets[2] = ((short) (actor.posX - actor.width / 2 - 2));
                    tileOffsets[3] = ((short) (actor.posX + actor.width / 2 + 2));
                    return false;
                }
            } else {
                int part = 0;
                boolean selectable = true;
                short[] rect;
                // part is bumped before the overlap test, so for a kindPartial chest part==1 is
                // the first rect and is skipped, part==2 blocks and can be picked, and later rects
                // block but never set lastTarget.
                while ((rect = actor.sprite.getCollisionRect(part)) != null) {
                    part++;
                    if (DrawUtil.rectOverlap(actor.posX + rect[0], actor.posY + rect[1], rect[2], rect[3], x, y, w, h)) {
                        if (actor.stepCount == 2 && ((Chest) actor).state5 == Chest.kindPartial) {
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
        // Only one skill runs at a time. A new one waits until skillEffect is null again.
        if (player.actionState == 3 || skillEffect != null || Monster.aiMode == 4)
            return;

        skillEffect = new SkillEffect(this, player);
        // skillIndex must stay within skillIds, which is 0..2 for the three ids.
        skillEffect.applySkill(skillIds[skillIndex]);

        player.setTimer(3);
        // A skill with no duration starts at animation step 0, otherwise at step 4.
        if (skillEffect.duration == 0) {
            player.animStep = 0;
        } else {
            player.animStep = 4;
        }
        player.cooldown2 = 5;
        player.readyToAttack = false;
        System.out.println("播放技能-------------------------");
    }

    public void handleInput() {
        // 游戏逻辑被接管时不处理输入
        if (player.hp2 <= 0 || player.actionState == 3 || player.actionState == 7 || player.actionState == 4 || hudHero != null)
            return;

        int i;
        if (eventTriggers != null) {
            // Only the highest-index trigger that is pressed is handled on each call, because of
            // the break.
            for (i = eventTriggers.size() - 1; i >= 0; i--) {
                int id = ((Integer) eventTriggers.elementAt(i)).intValue();
                //如果当前事件 没有被触发
                if ((KeyState.keyState & id) == 0)
                    continue;

                // 判断哪个 事件被触发则删除这个事件
                if (flagN) {
                    // flagN mode removes one trigger per press. Otherwise any trigger ends the
                    // whole event, unloads image 53 and restores enemiesActive.
                    eventTriggers.removeElementAt(i);
                } else {
                    // 终止这个事件
                    if (activeAction != null) {
                        activeAction.setPaused(true);
                        activeAction = null;
                    }
                    eventTriggers = null;
                    pic = null;
                    SpriteLoader.unloadImage(53);
                    enemiesActive = previousLoaded;
                }
                break;
            }
            // 所有触发键都已按下
            if (flagN && eventTriggers.size() == 0) {
                if (activeAction != null) {
                    activeAction.setPaused(true);
                    activeAction = null;
                }
                eventTriggers = null;
            }
        }

        if (!hideUi) {
            // The else-if chain consumes at most one menu key per frame.
            if (KeyState.consumeKey(2048)) {
                castSpell(2);
            } else if (KeyState.consumeKey(4096)) {
                castSpell(3);
            } else if (KeyState.consumeKey(2)) {
                GameCanvas.showNotes();
                GameCanvas.noteScene.dismiss();
            } else if (KeyState.consumeKey(256)) {
                castSpell(0);
            } else if (KeyState.consumeKey(1024)) {
                castSpell(1);
            } else if (KeyState.consumeKey(262144)) {
                if (GameData.ready) {
                    GameCanvas.showNotes();
                    stopCamera();
                }
            } else if (KeyState.consumeKey(2)) {
            } else if (KeyState.consumeKey(16)) {
                if (!GameData.mapName.equals("")) {
                    stopCamera();
                    GameCanvas.showNotes();
                    GameCanvas.noteScene.startLevel(mapTitle, null);
                }
            } else if (KeyState.consumeKey(524288)) {
                stopCamera();
                GameData.start("init");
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
            if (player.actionState == 2)
                player.animStep = ((byte) player.sprite.getFrame());
            else {
                player.animStep = 0;
            }

            // isClear becomes true when there is something to hit, either a monster inside the
            // detect box or a chest from tryChestHit.
            boolean isClear = false;
            for (int idx = 0; idx < effects.size(); idx++) {
                Monster monster = (Monster) effects.elementAt(idx);
                if ((monster.state3 != 0) || (monster.actionState == 5) || (monster.actionState == 6))
                    continue;
                else if (isSpriteClear(monster))
                    continue;
                else if (!monster.alive)
                    continue;

                // 碰撞 - 在此认为 攻击
                if (DrawUtil.rectOverlap(player.posX - player.detectRangeX / 2, player.posY - player.detectRangeY / 2, player.detectRangeX, player.detectRangeY, monster.posX - monster.width / 2, monster.posY - monster.height, monster.width, monster.height)) {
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
                player.setTimer(2);
                // Auto-facing only happens with no boss and a direction of 0 (up), 1 (down), 2
                // (left) or 3 (right).
                if (lastBoss == null && player.direction < 5) {
                    byte savedDirection = player.direction;

                    for (int idx = 0; idx < effects.size(); idx++) {
                        Monster monster = (Monster) effects.elementAt(idx);
                        if ((monster.state3 != 0) || (monster.actionState == 5) || (monster.actionState == 6))
                            continue;

                        else if (isSpriteClear(monster))
                            continue;

                        else if (!monster.alive)
                            continue;

                        // The 10x10 probe at laneOffsets[direction] already touches this monster,
                        // so the facing is kept.
                        if (DrawUtil.rectOverlap(laneOffsets[player.direction][0], laneOffsets[player.direction][1], 10, 10, monster.posX - monster.width / 2, monster.posY - monster.height, monster.width, monster.height)) {
                            player.direction = savedDirection;
                            return;
                        } else if (Math.abs(player.posY - player.height / 2 - (monster.posY - monster.height / 2)) < player.height / 2 + monster.height / 2) {
                            if (Math.abs(player.posX - monster.posX) < 40) {
                                // A dead zone of ±2 pixels leaves the facing unchanged when the
                                // two are almost aligned.
                                if (monster.posX - player.posX <= -2)
                                    player.direction = 2;
                                else if (monster.posX - player.posX > 2) {
                                    player.direction = 3;
                                }

                                return;
                            }
                        } else if ((Math.abs(player.posX - monster.posX) < monster.width / 2 + player.width / 2)
                                && (Math.abs(player.posY - player.height / 2 - (monster.posY - monster.height / 2)) < 40)) {
                            if (monster.posY - player.posY <= -2)
                                player.direction = 0;
                            else if (monster.posY - player.posY > 2) {
                                player.direction = 1;
                            }
                            return;
                        }
                    }
                }

                return;
            }

            // Nothing to hit: the swing still plays, on timer 8.
            player.setVisible(true);
            player.setTimer(8);
            player.targetY = 0;
            return;
        }

        // Only one direction is taken per frame. Left wins over right, then up, then down.
        if (KeyState.isKeyDown(32800)) {
            player.direction = 2;
            player.setTimer(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(65664)) {
            player.direction = 3;
            player.setTimer(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(8200)) {
            player.direction = 0;
            player.setTimer(1);
            moveToTarget();
            processPending(false);
        } else if (KeyState.isKeyDown(16896)) {
            player.direction = 1;
            player.setTimer(1);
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
            KeyState.keyState = 0;
            stopCamera();
        }
    }

    /* 检查角色周围是否有可触发的宝箱 */
    public boolean tryChestHit(Monster monster) {
        // The search box is twice the monster's size, centred on its mid-height. Example: 16x32 at
        // (100,200) gives x 84..116 and y 152..216.
        int width = monster.width * 2;
        int height = monster.height * 2;
        for (int idx = 0; (buildingVector != null) && (idx < buildingVector.size()); idx++) {
            Chest chest = (Chest) buildingVector.elementAt(idx);
            // Only kindMtongB chests count. The first one that overlaps is stored, together with
            // its frameIndex.
            if (chest.state5 != Chest.kindMtongB)
                continue;

            short bounds[] = chest.sprite.getBounds();
            if (DrawUtil.rectOverlap(chest.posX + bounds[0], chest.posY + bounds[1], bounds[2], bounds[3], monster.posX - width / 2, monster.posY - monster.height / 2
                    - height / 2, width, height)) {
                monster.chest = chest;
                monster.idleLimit2 = chest.frameIndex;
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
                SpriteLoader.unloadImage(player.bodySprite.imageIndex);
                SpriteLoader.clearCache();
            }
            player.bodySprite = SpriteLoader.loadSprite("/flyb.sprite", player.bodySprite.imagePath, DrawUtil.debugMode);

            if (!recheck)
                player.setVisible(true);
        } else {
            // 检查玩家当前位置是否能落地
            if (recheck && (!isPassable(player.posX, player.posY) || !isRegionFreeCheck(player.posX - player.width / 2, player.posY - player.height, player.width, player.height, 3, -1))) {
                player.flying = true;
            } else {
                player.sprite = SpriteLoader.loadSprite("/actor1.sprite", "/actor1.png", DrawUtil.debugMode);

                if (DrawUtil.debugMode) {
                    SpriteLoader.unloadImage(player.bodySprite.imageIndex);
                    SpriteLoader.clearCache();
                }

                player.bodySprite = SpriteLoader.loadSprite("/sword.sprite", player.bodySprite.imagePath, DrawUtil.debugMode);
                // offsetY is reset when landing.
                player.offsetY = 0;
                player.setVisible(true);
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
            Item temp = (Item) sprites.elementAt(idx);
            // 4为金钱
            if ((temp.kind == 3) && (!newFly)) {

                int count = this.cellList.size();
                for (idy = 0; idy < count; idy++) {
                    LevelData wall = (LevelData) this.cellList.elementAt(idy);

                    if (wall.flags <= 0)
                        continue;

                    for (int idz = 0; idz < wall.flags; idz++) {
                        for (int i = 0; i < wall.tileGrid[idz].length; i++) {
                            if (wall.tileGrid[idz][i] != temp.id)
                                continue;

                            newFly = true;
                            break;
                        }

                        if (newFly)
                            break;
                    }
                }
            }
            if ((temp.kind != 4) && (!newFly))
                continue;

            if (actorsOverlap(player, temp)) {
                // Gold may reach maxGold exactly. It is refused only when the total would go over.
                if ((temp.kind == 4) && (Item.gold + temp.amount > Item.maxGold)) {
                    addMessage("金钱已上限");
                }
                // 拾取物品
                else if (Item.pickUpWeapon(temp)) {
                    recordItemEvent(temp, true);
                    removeEntity(temp);
                    addMessage("获得:" + temp.name);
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
    public static void addMessage(String mgs) {
        floatingTexts.addElement(mgs);
        // flagBytes grows by one per message. Each new slot holds the message count, so the third
        // message leaves {…,…,3}. The byte cast wraps, so message 128 is stored as -128.
        byte[] temp = flagBytes;
        flagBytes = new byte[floatingTexts.size()];

        System.arraycopy(temp, 0, flagBytes, 0, temp.length);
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
        switch (target.direction) {
            case 0:
                point[0] = target.posX;
                point[1] = target.posY - target.reachY;
                break;
            case 1:
                point[0] = target.posX;
                point[1] = target.posY + target.reachY;
                break;
            case 2:
                point[0] = target.posX - target.reachX;
                point[1] = target.posY;
                break;
            case 3:
                point[0] = target.posX + target.reachX;
                point[1] = target.posY;
        }
        return point;
    }

    private boolean enterTarget() {
        // lastTarget is always cleared before returning, whether or not a script started.
        if (lastTarget != null) {
            // 宝箱
            if (lastTarget.stepCount == 2) {
                Chest chest = (Chest) lastTarget;
                // A chest with a null or empty name never starts a script.
                if ((chest.name != null) && (!chest.name.equals(""))) {
                    brushI = SpriteLoader.loadScript(chest.name, chest);

                    if (brushI != null) {
                        resetState2();
                        boxId = chest.id;
                        brushI.start("main");
                        lastTarget = null;
                        return true;
                    }
                }
                // NPC
            } else if (lastTarget.stepCount == 1) {
                ScriptedActor sa = (ScriptedActor) lastTarget;
                if (!sa.blinkForever) {
                    // lastNpcId is set even when the touch script does not start.
                    lastNpcId = sa.id;
                    if (sa.triggerScript("touch")) {
                        resetState2();
                        hudHero = (ScriptedActor) lastTarget;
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
        // Bounds are half-open: x in [cameraTargetY, cameraX) and y in [iLeft, jLeft).
        if ((x >= cameraTargetY) && (x < cameraX) && (y >= iLeft) && (y < jLeft)) {
            if (!isTileFree(x, y)) {

                return false;
            }
            return true;
        }
        // Outside the bounds, tileOffsets receives the bound values themselves.
        tileOffsets[0] = ((short) (jLeft - 1));
        tileOffsets[1] = iLeft;
        tileOffsets[2] = cameraX;
        tileOffsets[3] = cameraTargetY;
        return false;
    }

    public static boolean actorsOverlap(Actor a1, Actor a2) {
        if (DrawUtil.rectOverlap(a1.posX - a1.width / 2, a1.posY - a1.height, a1.width, a1.height, a2.posX - a2.width / 2, a2.posY - a2.height, a2.width, a2.height))
            return true;
        return false;
    }

    /**
     * Same bounds as isPassable, with no tile test.
     */
    public static boolean isOutsideBounds(int x, int y) {
        if ((x >= cameraTargetY) && (x < cameraX) && (y >= iLeft) && (y < jLeft)) {
            return false;
        }
        tileOffsets[0] = ((short) (jLeft - 1));
        tileOffsets[1] = iLeft;
        tileOffsets[2] = cameraX;
        tileOffsets[3] = cameraTargetY;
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
}
