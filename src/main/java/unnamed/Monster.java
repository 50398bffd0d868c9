/*
 * Runs one combatant in the game world. loadEnemy fills an enemy from enemy.db and loadActor fills
 * a player-side actor from actor.db; each loads the main sprite that the animation routines read.
 * update branches on lifePhase for the death, revive and respawn flow, and otherwise refreshes the
 * attack cooldown and dispatches actorMode to the melee, skill, hit, death, gather and return-home
 * routines. A death runs through playDeath to the bestiary, loot and experience, and later to a
 * respawn after reviveDelay while reviveCount lasts. The actorKind 3 instance also steers and
 * draws a companion whose position, mode and offset tables are static, so all instances share
 * them.
 */
package unnamed;

import java.util.Vector;

public final class Monster extends ScriptedActor {

    public short gatherTime = 50;

    /**
     * Counts calls in actorMode 8 and is zeroed after each gather attempt.
     */
    public byte gatherTimer;

    /**
     * The prop being gathered. gather does nothing while it is null, and gather sets it back to
     * null once the prop has no gathers left.
     */
    public Prop hitbox;

    public byte extraState = 0;

    /**
     * Besides the meaning given in update, draw skips the monster entirely in phase 2 and shows
     * the aura only in phase 0.
     */
    public byte lifePhase = 0;

    /**
     * Ticks counted inside lifePhase 1 and 2. playDeath and each phase switch zero it, so every
     * phase starts counting from 0.
     */
    public short stateTimer;

    /**
     * Respawns left. At 0, phase 2 never ends.
     */
    public byte reviveCount = 0;

    /**
     * Ticks lifePhase 2 waits before a respawn. stateTimer is a short, so a delay of 32767 or more
     * is never passed.
     */
    public short reviveDelay = 2000;

    public boolean active = false;

    /**
     * Ticks until readyToAttack may turn true. update counts it down, and several branches pin it
     * to 1, 10 or 20.
     */
    public int attackCooldown;

    public Sprite2 bodySprite;

    public Sprite2 overlaySprite;

    /**
     * Recomputed on each normal update from attackCooldown, blocked and boarding.
     */
    public boolean readyToAttack;

    /**
     * While true, readyToAttack stays false. returnHome clears it on GameWorld.player once the
     * return finishes.
     */
    public boolean boarding;

    /**
     * Set from enemy column 28 only when that column holds at least two comma-separated values;
     * otherwise it stays null.
     */
    public short[] spawnOffset;

    public boolean invulnerable;

    public short jumpSpeed = 20;

    public static byte defaultDamage = 50;

    /**
     * Used with walkFrames by meleeAttack in state 1. An integer walkRate/walkFrames of 0 pins
     * frame 1. The defaults 20/7 give 2, so pinning needs walkRate below walkFrames.
     */
    public byte walkRate = 20;

    public boolean hitFlag = false;

    /**
     * Step counter for chargeAttack, advanced once per finished animation pass. meleeAttack and
     * playHit reset it to 0.
     */
    public byte animStep;

    /**
     * Combo index from 0 to 3, added to the base melee action in state 0. It wraps through % 4 and
     * returns to 0 when a combo ends.
     */
    public byte variant;

    /**
     * loadEnemy overwrites this with column 26 times 16, so a range of 5 gives 80 on both axes.
     */
    public short detectRangeX = 100;

    public short detectRangeY = 100;

    /**
     * loadEnemy overrides this only for states 1, 3 (subtypes 8 and 9) and 20; enemies in other
     * states keep 70.
     */
    public short attackRangeX = 70;

    public short attackRangeY = 70;

    /**
     * Comes from enemy column 23. Subtype 1 lets a state 3 enemy melee, and subtype 6 selects the
     * multi-step cast in chargeAttack.
     */
    public byte subtype = 0;

    public byte attackPhase = 0;

    public byte walkFrames = 7;

    /**
     * Replaced by column 2 of the enemy row or by column 13 of the actor row.
     */
    public String displayName = "\u51ef\u6587";

    public short level = 1;

    /**
     * For an enemy, the experience its kill grants. For the actor, the progress toward the next
     * level, capped in addExp.
     */
    public int exp = 0;

    public int maxHealth;

    public short maxEnergy;

    public int health;

    public short energy;

    /**
     * Lower bound that changeHp applies last; it defaults to 0.
     */
    public short minHp;

    public short attackBonus;

    public short attack;

    public short attackSpeed;

    public short damage;

    public short armor;

    public short dropGold = 0;

    public boolean[] canTurn = { true, true, true, true };

    public short skillDefense;

    public short vitality;

    public short strengthLevel;

    public short agilityLevel;

    public short wisdomLevel;

    public byte kind;

    /**
     * Parallel to textOffsets and textIsBad: entry k's text, its vertical offset and its style
     * flag sit at the same index. drawTexts sets the vector to null once it is empty.
     */
    public Vector floatingTexts;

    public int[] textOffsets;

    /**
     * Offset at or below which drawTexts removes an entry; addFloatingText sets it to -13.
     */
    public byte textFloor;

    public boolean[] textIsBad;

    public short blastPower;

    /**
     * Parallel to physicDropChances. dropLoot rolls each id on its own, so the chances array must
     * be at least as long.
     */
    public short[] physicDropIds;

    /**
     * dropItemId and dropItemChance come from the same random index in columns 11 and 12, as do
     * spawnItemId and spawnChance in columns 13 and 14.
     */
    public short dropItemId;

    public short spawnItemId;

    public short dropId;

    /**
     * Chance for a money drop worth blastPower/2 before multipliers, compared with randomInt(1000)
     * in dropLoot.
     */
    public short rockChance;

    public short[] physicDropChances;

    public short dropItemChance;

    public short spawnChance;

    /**
     * Base chance for the dropId item. dropLoot makes it thirty times larger when a level cell
     * lists dropId.
     */
    public short boxChance;

    public short extraChance;

    /**
     * Level ceiling. addExp also caps the stored exp at (maxLevel+1)^2*5, which is 50000 for 99.
     */
    public static short maxLevel = 99;

    /**
     * Extra level ceiling for tryLevelUp; 0 means only maxLevel applies.
     */
    public static short levelCap = 0;

    public short bonusRange;

    public Sprite2 auraSprite;

    /**
     * -1 means none. Any other value replaces the normal item loot; only values of 0 and up spawn
     * a single type 3 item.
     */
    public byte auraItemId = -1;

    public Sprite2 weaponSprite;

    /**
     * One-shot hit effect, drawn at half the sprite's height and dropped after its last frame.
     */
    public Sprite2 hitSprite;

    /**
     * The companion fields from here on are static and shared by every Monster instance,
     * except homeX/homeY, each monster's home and respawn point.
     */
    public static Sprite2 lunaSprite;

    /**
     * Icon drawn above the companion. Each time it reaches its last frame, draw resets it to
     * targetAction.
     */
    private static Sprite2 targetSprite;

    private static byte targetAction;

    /**
     * World position of the companion, moved a step at a time by stepToward.
     */
    public static short targetX;

    public static short targetY;

    /**
     * Also the goal of companion mode 8 when this instance drives the companion.
     */
    public short homeX;

    public short homeY;

    /**
     * Largest per-tick companion step; otherwise stepToward takes a quarter of the remaining
     * distance.
     */
    public static short maxStep = 8;

    public static short stepX = 0;

    public static short stepY = 0;

    /**
     * Rows are indexed by dirX from 0 to 3. Columns 0 and 1 are the x and y offsets from the
     * followed point that companion mode 6 moves to.
     */
    public static short[][] attackOffsets = { { 0, -50, 0 }, { 0, 30, 0 }, { -30, -20, 0 }, { 30, -20, 0 } };

    /**
     * Same layout, used for trailing. updateTarget rewrites column 2 of the current row on every
     * call with the companion's draw depth, and because the array is static, every instance shares
     * those writes.
     */
    public static short[][] moveOffsets = { { 10, -30, 0 }, { 20, -40, 0 }, { 20, -30, 0 }, { -20, -30, 0 } };

    public static boolean enabled2 = true;

    /**
     * Companion mode: 0 trails, 1 snaps, 4 and 5 play one-shot animations, 6 approaches the attack
     * point and 8 returns home. Both 6 and 8 switch to 7, which does not move. draw hides the
     * companion in mode 3.
     */
    public static byte aiMode;

    /**
     * Companion facing from 0 to 3. stepToward picks it from the dominant axis of movement, and
     * updateTarget maps it to animAction.
     */
    public static byte facing;

    public static byte animAction = 0;

    public static byte subMode;

    public Actor linkedActor;

    public static byte spawnState = 0;

    public Sprite2 shieldSprite = null;

    /**
     * Loaded by the first Monster constructed and then shared; playDeath copies it for each death
     * effect.
     */
    public static Sprite2 deadSprite;

    /**
     * Enemy table loaded by the first loadEnemy and kept for later lookups.
     */
    public static ResourceTable enemyDb;

    /**
     * Set when the revive dialog is confirmed. In lifePhase 1 it picks the one-third heal over the
     * full restore, and playDeath clears it.
     */
    boolean attackedPlayer = false;

    /**
     * Gold subtracted from Item.gold when the revive dialog is confirmed.
     */
    public static int reviveCost;

    /**
     * Multiplies the gold, the experience, the money amounts and the drop chances in dropLoot.
     */
    public static byte expMultiplier = 1;

    /**
     * Shift applied only to the floating texts; set by setSpriteOffset.
     */
    private short drawOffsetX;

    private short drawOffsetY;

    /**
     * Per-frame knockback step for playHit, indexed by sprite frame. All zero unless filled.
     */
    public short[] knockbackSteps = new short[7];

    /**
     * Counts the ticks that the state 20 dash holds at frame 2; reset when the hold ends.
     */
    public int frameCounter = 0;

    /**
     * Set by tryLevelUp after a level is gained.
     */
    public boolean leveledUp;

    public boolean flying;

    public short attackLevel;

    public short monsterId;

    public byte collisionGroup, moveType;

    public boolean removed;

    public static short killCount, deathCount;

    /**
     * dirX starts at 1. The dead effect sprite loads only while the static field is null, so
     * instances share a single copy.
     */
    public Monster(GameWorld container) {
        super(container);
        dirX = 1;
        if (deadSprite == null) {
            deadSprite = SpriteLoader.loadSprite("/dead.sprite", "/dead");
        }
    }

    /**
     * Fills the stats from the enemy.db row keyed by the id as decimal text, so 12 looks up "12".
     * Columns are read at fixed indexes, so a row needs at least 29 fields, and any numeric field
     * that fails to parse makes parseInt throw.
     */
    public void loadEnemy(int id) {
        // actorKind 5 marks an enemy. The velocities set here are replaced by column 25 below.
        actorKind = 5;
        actorId = (short) id;
        velocityX = 4;
        velocityY = 4;
        if (enemyDb == null) {
            enemyDb = DrawUtil.loadTable("/gamedb/enemy.db");
        }
        String[] row = DrawUtil.lookupRow(enemyDb, (new StringBuffer()).append("").append(id).toString());
        level = (short) Integer.parseInt(row[1]);
        displayName = row[2];
        maxHealth = Integer.parseInt(row[3]);
        health = maxHealth;
        defense = (short) Integer.parseInt(row[4]);
        damage = (short) Integer.parseInt(row[5]);
        attack = (short) Integer.parseInt(row[6]);
        armor = (short) Integer.parseInt(row[7]);
        maxHp = (short) Integer.parseInt(row[8]);
        String[] parts = DrawUtil.splitString(row[9], ',');
        physicDropIds = new short[parts.length];
        for (int j = 0; j < physicDropIds.length; j++) {
            physicDropIds[j] = (short) Integer.parseInt(parts[j]);
        }

        parts = DrawUtil.splitString(row[10], ',');
        physicDropChances = new short[parts.length];
        for (int j = 0; j < parts.length; j++) {
            physicDropChances[j] = (short) Integer.parseInt(parts[j]);
        }

        // pick indexes columns 11 and 12 together, so the chosen item keeps its own chance. Column
        // 12 must have at least as many entries as column 11.
        parts = DrawUtil.splitString(row[11], ',');
        int pick = DrawUtil.randomInt(parts.length);
        dropItemId = (short) Integer.parseInt(parts[pick]);
        parts = DrawUtil.splitString(row[12], ',');
        dropItemChance = (short) Integer.parseInt(parts[pick]);
        parts = DrawUtil.splitString(row[13], ',');
        // A fresh pick pairs columns 13 and 14 in the same way.
        pick = DrawUtil.randomInt(parts.length);
        spawnItemId = (short) Integer.parseInt(parts[pick]);
        parts = DrawUtil.splitString(row[14], ',');
        spawnChance = (short) Integer.parseInt(parts[pick]);
        parts = DrawUtil.splitString(row[15], ',');
        // dropId takes a random entry with no paired chance; its chance is the single boxChance
        // from column 16.
        dropId = (short) Integer.parseInt(parts[DrawUtil.randomInt(parts.length)]);
        boxChance = (short) Integer.parseInt(row[16]);
        blastPower = (short) Integer.parseInt(row[17]);
        rockChance = (short) Integer.parseInt(row[18]);
        exp = (short) Integer.parseInt(row[19]);
        state = (byte) Integer.parseInt(row[20]);
        super.sprite = SpriteLoader.loadSprite(row[21], row[22], DrawUtil.debugMode);
        subtype = (byte) Integer.parseInt(row[23]);
        kind = (byte) Integer.parseInt(row[24]);
        // Column 25 sets both velocities.
        velocityX = (byte) Integer.parseInt(row[25]);
        velocityY = (byte) Integer.parseInt(row[25]);
        int range = Integer.parseInt(row[26]);
        detectRangeX = (short) (range * 16);
        detectRangeY = (short) (range * 16);
        dropGold = Short.parseShort(row[27]);
        parts = DrawUtil.splitString(row[28], ',');
        if (parts.length > 1) {
            spawnOffset = new short[2];
            spawnOffset[0] = (short) Integer.parseInt(parts[0]);
            spawnOffset[1] = (short) Integer.parseInt(parts[1]);
        }
        attackPhase = 0;
        // Only states 1, 3 and 20 get their own collision box and attack range here; other states
        // keep their current values.
        switch (state) {
            case 1:
                boxWidth = 20;
                boxHeight = 10;
                attackRangeX = 50;
                attackRangeY = 30;
                return;

            case 3:
                if (subtype == 8) {
                    boxWidth = 20;
                    boxHeight = 10;
                    attackRangeX = 60;
                    attackRangeY = 40;
                } else if (subtype == 9) {
                    boxWidth = 30;
                    boxHeight = 20;
                    attackRangeX = 100;
                    attackRangeY = 100;
                }
                return;

            case 20:
                boxWidth = 20;
                boxHeight = 10;
                attackRangeX = 50;
                attackRangeY = 30;
                break;
        }
    }

    /**
     * A missing sprite or an action index past the sprite's action count is ignored, so callers
     * may ask for actions a sprite lacks. The body and overlay layers follow the main action only
     * in state 0.
     */
    public void setAction(int action) {
        if (sprite == null) {
            return;
        }
        if (action >= sprite.getActionCount()) {
            return;
        }
        super.setAction(action);
        if (super.state == 0) {
            if (bodySprite != null) {
                bodySprite.setAction(action);
            }
            if (overlaySprite != null) {
                overlaySprite.setAction(action);
            }
        }
    }

    /**
     * lifePhase: 0 is normal play, 1 the post-death sequence, 2 waiting to respawn.
     */
    public void update() {
        // In state 0, phase 1 waits on the note scene and the revive dialog. Returning early keeps
        // stateTimer from advancing until a choice is made.
        if (lifePhase == 1) {
            if (super.state == 0) {
                if (GameCanvas.containsLayer(GameCanvas.noteScene)) {
                    return;
                }
                if (GameCanvas.dialogVisible) {
                    // The first key code confirms the revive: it pays reviveCost and sets
                    // scriptRunning and attackedPlayer. The second key code only closes the
                    // dialog. Any other tick returns and keeps waiting.
                    if (KeyState.consumeKey(0x40000)) {
                        GameData.scriptRunning = true;
                        GameCanvas.closeDialog(true);
                        super.resetFacing(true);
                        Item.gold -= reviveCost;
                        attackedPlayer = true;
                    } else if (KeyState.consumeKey(0x80000)) {
                        GameCanvas.closeDialog(true);
                    } else {
                        return;
                    }
                }
            }
            // After more than 20 counted ticks, a state 0 actor returns to play with a 10-tick
            // cooldown. Any other state moves to phase 2, reports the kill to owner and advances
            // the stage.
            stateTimer++;
            if (stateTimer > 20) {
                if (super.state == 0) {
                    if (!GameData.scriptRunning) {
                        GameCanvas.tickScene();
                        GameCanvas.showCursor();
                    }
                    GameWorld.canMove = true;
                    attackCooldown = 10;
                    lifePhase = 0;
                } else {
                    lifePhase = 2;
                    owner.onMonsterKilled(actorId);
                    GameWorld.advanceStage();
                    stateTimer = 0;
                }
            }
            // The restore below runs only for state 0 and only while GameData.scriptRunning is set.
            if (super.state != 0 || !GameData.scriptRunning) {
                sprite.tick();
                return;
            }
            // playDeath zeroes stateTimer, and the dialog wait returns before the increment, so
            // the restore runs on the tick the counter reaches 1. A confirmed revive leaves a
            // third of maxHealth, so 300 gives 100. Otherwise health and energy refill, the
            // companion is rebuilt with skill 18, and mode 3 is entered.
            if (stateTimer <= 1) {
                if (attackedPlayer) {
                    health = maxHealth / 3;
                } else {
                    health = maxHealth;
                    energy = maxEnergy;
                    GameWorld.companion = null;
                    GameWorld.companion = new SkillEffect(owner, this);
                    GameWorld.companion.applySkill(18);
                    owner.addSkillEffect(GameWorld.companion);
                    setMode(3);
                }
            }
            // Holds the cooldown at 20 on every tick that reaches this point.
            attackCooldown = 20;
        } else
            if (lifePhase == 2) {
                // respawn at the spawn point after the revive delay
                if (stateTimer > reviveDelay && reviveCount > 0) {
                    reviveCount--;
                    health = maxHealth;
                    posX = homeX;
                    posY = homeY;
                    enabled = true;
                    dirX = 1;
                    // actorMode 6 plays the effect set by setCaptor through the secondary-action
                    // branch below.
                    super.actorMode = 6;
                    setCaptor(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
                    lifePhase = 0;
                    stateTimer = 0;
                } else {
                    stateTimer++;
                }
                return;
            }
        // While blocked or boarding, the counter keeps decreasing and can go below zero, so
        // attacking resumes as soon as both clear.
        if (attackCooldown <= 0 && !blocked && !boarding) {
            readyToAttack = true;
        } else {
            attackCooldown--;
            readyToAttack = false;
        }
        if (bodySprite != null) {
            bodySprite.tick();
        }
        if (overlaySprite != null) {
            overlaySprite.tick();
        }
        super.update();
        switch (super.actorMode) {
            case 2: // '\002'
                meleeAttack();
                break;

            case 3: // '\003'
                chargeAttack();
                break;

            case 4: // '\004'
                playHit();
                break;

            case 5: // '\005'
                playDeath();
                break;

            // Mode 6 plays the secondary action set by setCaptor. When it finishes a pass, the
            // facing pose returns, the clip rectangles are cleared and the action is dropped.
            case 6: // '\006'
                attackCooldown = 1;
                if (super.secondaryAction != null) {
                    super.secondaryAction.tick();
                    if (super.secondaryAction.advanceRepeat()) {
                        super.resetFacing(true);
                        super.sprite.setClipRect(null);
                        if (bodySprite != null) {
                            bodySprite.setClipRect(null);
                        }
                        super.secondaryAction = null;
                    }
                }
                break;

            case 8: // '\b'
                // The post-increment compares the old value, so with the default limit
                // gather runs when the counter was 51, on every 52nd call. gatherTimer
                // is a byte, so a limit of 127 or more is never passed.
                if (gatherTimer++ > gatherTime) {
                    gatherTimer = 0;
                    gather();
                }
                break;

            case 50: // '2'
                returnHome();
                break;
        }
        // actorKind 3 is set only by loadActor, and that actor also drives the shared companion.
        if (actorKind == 3) {
            updateTarget(posX, posY);
        }
    }

    /**
     * Moves toward hp/attack by 6 px horizontally and 4 vertically per tick, snapping once
     * closer than a step.
     */
    private void returnHome() {
        short goalX = super.hp;
        short goalY = super.attack;
        int stepH = 6;
        int stepV = 4;
        if (Math.abs(posX - super.hp) < stepH) {
            posX = super.hp;
        }
        if (Math.abs(posY - super.attack) < stepV) {
            posY = super.attack;
        }
        // On arrival it restores the facing pose and lets the player attack freely again.
        if (goalY == posY && goalX == posX) {
            super.resetFacing(true);
            GameWorld.canAttackFreely = true;
            GameWorld.player.readyToAttack = true;
            GameWorld.player.boarding = false;
        } else {
            // Both axes step in the direction given by dirX alone: 2 moves toward smaller values
            // and any other value toward larger ones. Each clamp stops the move at the goal rather
            // than past it.
            if (goalX != posX) {
                if (super.dirX == 2) {
                    posX -= stepH;
                    if (posX - super.hp <= 0) {
                        posX = super.hp;
                    }
                } else {
                    posX += stepH;
                    if (posX - super.hp >= 0) {
                        posX = super.hp;
                    }
                }
            }
            if (goalY != posY) {
                if (super.dirX == 2) {
                    posY -= stepV;
                    if (posY - super.attack <= 0) {
                        posY = super.attack;
                    }
                } else {
                    posY += stepV;
                    if (posY - super.attack >= 0) {
                        posY = super.attack;
                    }
                }
            }
        }
    }

    /**
     * Mode 4 adds 4 for subMode 0 or 8 for subMode 1 to the current animAction, so facing action 2
     * becomes 6 or 10; other subModes add 0. Mode 5 sets action 12. aiMode is stored last for
     * every mode.
     */
    public static void setCompanionMode(byte mode, byte sub) {
        subMode = sub;
        switch (mode) {
            case 4: // '\004'
                int step = 0;
                if (subMode == 0) {
                    step = 4;
                } else
                    if (subMode == 1) {
                        step = 8;
                    }
                System.out.println((new StringBuffer().append("luna_action_1_: ").append(animAction).toString()));
                animAction += step;
                System.out.println((new StringBuffer().append("luna_action_2_: ").append(animAction).toString()));
                break;

            case 5: // '\005'
                animAction = 12;
                break;
        }
        aiMode = mode;
    }

    public static void setTargetSprite(Sprite2 spx) {
        targetSprite = spx;
    }

    /**
     * Stored so that draw can restart the target sprite on this action after each pass.
     */
    public static void setTargetAction(int action) {
        targetAction = (byte) action;
        if (targetSprite != null) {
            targetSprite.setAction(action);
        }
    }

    /**
     * Moves the shared companion for the current aiMode, with x and y as the followed point, then
     * sets its draw depth and its walk animation.
     */
    public void updateTarget(int x, int y) {
        switch (aiMode) {
            case 0: // '\0'
                // Trails the point by the facing's moveOffsets row; dirX 1, for example, aims 20
                // px toward larger x and 40 px toward smaller y.
                stepToward(x + moveOffsets[super.dirX][0], y + moveOffsets[super.dirX][1]);
                break;
        
            case 1: // '\001'
                targetX = (short) (posX + moveOffsets[super.dirX][0]);
                targetY = (short) (posY + moveOffsets[super.dirX][1]);
                // Mode 1 snaps to the offset and returns to trailing once actorMode is 1 or 40.
                facing = super.dirX;
                if (super.actorMode == 1 || super.actorMode == 40) {
                    aiMode = 0;
                }
                break;
        
            case 4: // '\004'
                System.out.println((new StringBuffer().append("spx_luna.setAction:  ").append(animAction).toString()));
                lunaSprite.setAction(animAction);
                // With subMode 1 a finished pass switches to action 16; with subMode 0 it ends
                // mode 4.
                if (subMode == 1 && lunaSprite.advanceRepeat()) {
                    animAction = 16;
                } else
                    if (subMode == 0 && lunaSprite.advanceRepeat()) {
                        aiMode = 0;
                    }
                break;
        
            case 5: // '\005'
                if (lunaSprite.advanceRepeat()) {
                    aiMode = 0;
                }
                break;
        
            case 6: // '\006'
                int goalX = x + attackOffsets[super.dirX][0];
                int goalY = y + attackOffsets[super.dirX][1];
                stepToward(goalX, goalY);
                // The exact match is reachable because stepToward never steps past its goal.
                if (targetX == goalX && targetY == goalY) {
                    aiMode = 7;
                    // dirX ^ 1 swaps 0 with 1 and 2 with 3, which gives the opposite facing.
                    facing = (byte) (super.dirX ^ 1);
                }
                break;
        
            case 8: // '\b'
                stepToward(homeX, homeY);
                // On reaching home, the companion takes GameWorld.lunaDirection, marks the active
                // script as waiting and clears the reference.
                if (targetX == homeX && targetY == homeY) {
                    aiMode = 7;
                    facing = GameWorld.lunaDirection;
                    if (GameWorld.activeScript != null) {
                        GameWorld.activeScript.setWaiting(true);
                        GameWorld.activeScript = null;
                    }
                }
                break;
        
            default:
                break;
        }
        // Column 2 of the facing's row becomes the companion's draw depth. Facing 0 uses targetY
        // plus this actor's sprite height; the other facings use 2 less than posY.
        switch (super.dirX) {
            case 0: // '\0'
                moveOffsets[super.dirX][2] = (short) (targetY + sprite.getHeight());
                break;
        
            case 1: // '\001'
                moveOffsets[super.dirX][2] = (short) (posY - 2);
                break;
        
            case 2: // '\002'
                moveOffsets[super.dirX][2] = (short) (posY - 2);
                break;
        
            case 3: // '\003'
                moveOffsets[super.dirX][2] = (short) (posY - 2);
                break;
        }
        // Movement modes pick the walk action from facing: 0 gives 2, 1 gives 0, 2 gives 1 and 3
        // gives 3. Modes 4 and 5 keep the action they set.
        if (aiMode == 1 || aiMode == 0 || aiMode == 6 || aiMode == 7 || aiMode == 8) {
            switch (facing) {
                case 0: // '\0'
                    animAction = 2;
                    break;
        
                case 1: // '\001'
                    animAction = 0;
                    break;
        
                case 2: // '\002'
                    animAction = 1;
                    break;
        
                case 3: // '\003'
                    animAction = 3;
                    break;
            }
        }
        lunaSprite.setAction(animAction);
    }

    /**
     * Moves targetX and targetY toward x and y by a quarter of the remaining distance, capped at
     * maxStep. A quarter of 0 becomes 1 below 2 px and 2 otherwise, so 40 px gives 8, 6 gives 1
     * and 3 gives 2. The step never exceeds the distance, so the target lands exactly on the goal.
     */
    private void stepToward(int x, int y) {
        if (targetY == y && targetX == x) {
            facing = super.dirX;
        } else {
            // Facing follows the larger gap, with ties going to y: 2 when the goal lies at smaller
            // x, 3 when it lies at larger or equal x, 0 at smaller y and 1 otherwise.
            if (Math.abs(targetX - x) > Math.abs(targetY - y)) {
                facing = (byte) ((targetX - x) <= 0 ? 3 : 2);
            } else {
                facing = (byte) ((targetY - y) <= 0 ? 1 : 0);
            }
            int distX = Math.abs(x - targetX);
            int distY = Math.abs(y - targetY);
            stepX = (short) Math.min(maxStep, distX / 4);
            stepY = (short) Math.min(maxStep, distY / 4);
            if (stepX == 0) {
                if (distX < 2) {
                    stepX = 1;
                } else {
                    stepX = 2;
                }
            }
            if (stepY == 0) {
                if (distY < 2) {
                    stepY = 1;
                } else {
                    stepY = 2;
                }
            }
            // when set, move along one axis at a time
            if (GameWorld.singleAxisMove) {
                // The x axis finishes first, then the y axis.
                if (targetX != x) {
                    targetX += (x - targetX > 0 ? stepX : -stepX);
                } else
                    if (targetY != y) {
                        targetY += (y - targetY > 0 ? stepY : -stepY);
                    }
            } else {
                if (targetX != x) {
                    targetX += (x - targetX > 0 ? stepX : -stepX);
                }
                if (targetY != y) {
                    targetY += (y - targetY > 0 ? stepY : -stepY);
                }
            }
        }
    }

    /**
     * Death sequence for actorMode 5: recoil, effects, then phase 1.
     */
    private void playDeath() {
        readyToAttack = false;
        // Recoil per frame, applied opposite to the facing. Frames past the table use its last
        // entry, which is 0.
        int[] knockback = { 6, 4, 2, 0, 0, 0 };
        int frame = sprite.getFrame();
        if (frame >= knockback.length) {
            frame = 5;
        }
        if (super.dirX == 1) {
            owner.moveObject(this, 0, -knockback[frame], true);
        } else
            if (super.dirX == 0) {
                owner.moveObject(this, 0, knockback[frame], true);
            } else
                if (super.dirX == 2) {
                    owner.moveObject(this, knockback[frame], 0, true);
                } else
                    if (super.dirX == 3) {
                        owner.moveObject(this, -knockback[frame], 0, true);
                    }
        // Frame 1 spawns the death effects at the body, slightly below it. The owner's shadow
        // sprite is loaded on first use.
        if (frame == 1) {
            Sprite2 deadEffect = new Sprite2(deadSprite);
            Sprite2 skillEffect = new Sprite2(SkillEffect.xggSprite);
            skillEffect.setAction(1);
            deadEffect.setPosX(posX);
            skillEffect.setPosX(posX);
            deadEffect.setPosY(posY + 16);
            skillEffect.setPosY(posY + 15);
            deadEffect.positionFromDraw = false;
            skillEffect.positionFromDraw = false;
            GameWorld.addObject(deadEffect);
            GameWorld.addObject(skillEffect);
            if (owner.shadowSprite == null) {
                owner.shadowSprite = SpriteLoader.loadSprite("/xgg.sprite", "xgg", DrawUtil.debugMode);
            }
            Sprite2 xggEffect = new Sprite2(owner.shadowSprite);
            xggEffect.setPosX(posX);
            xggEffect.setPosY(posY + 15);
            xggEffect.setAction(1);
            xggEffect.positionFromDraw = false;
            GameWorld.addObject(xggEffect);
        }
        // When the death animation finishes a pass, an enemy (state not 0) hides, may be recorded
        // in the bestiary and drops loot. A state 0 actor instead may open note 10 and enters
        // phase 1 with action 52, where update runs the revive flow.
        if (sprite.advanceRepeat()) {
            stateTimer = 0;
            if (super.state != 0) {
                lifePhase = 1;
                enabled = false;
                boolean firstKill = false;
                // Only types listed in featuredIds that are not yet in the bestiary count as a
                // first kill.
                for (int j = 0; j < GameData.featuredIds.length; j++) {
                    if (super.actorId != GameData.featuredIds[j]) {
                        continue;
                    }
                    firstKill = true;
                    break;
                }

                if (firstKill) {
                    for (int k = 0; k < GameData.collectedMonsters.size(); k++) {
                        Monster known = (Monster)GameData.collectedMonsters.elementAt(k);
                        if (super.actorId != known.actorId) {
                            continue;
                        }
                        firstKill = false;
                        break;
                    }

                    // first kill of this enemy type: record it and show its card
                    if (firstKill) {
                        // The bestiary keeps its own Monster built from the table, not this
                        // instance.
                        Monster entry = new Monster(GameCanvas.mapScene);
                        entry.loadEnemy(super.actorId);
                        GameData.collectedMonsters.addElement(entry);
                        // The card dialog is 148 by 118, centered horizontally and placed 10 px
                        // above the vertical middle.
                        GameWorld.openDialog(displayName, (GameCanvas.screenWidth - 148) / 2, (GameCanvas.screenHeight - 118) / 2 - 10, 148, 118);
                        GameWorld.bonusSprite = new Sprite2(this.sprite);
                    }
                }
                dropLoot();
                return;
            }
            GameData.scriptRunning = false;
            attackedPlayer = false;
            if (GameWorld.canMove) {
                GameCanvas.getInstance().pauseGame();
                GameData.startNote(10, -1);
            }
            sprite.setAction(52);
            lifePhase = 1;
        }
    }

    /**
     * One gathering attempt on the hitbox prop. Every attempt, success or not, uses up one of its
     * gathers (type, which a respawn restores from tiles[1]).
     */
    public void gather() {
        if (hitbox != null) {
            int itemLevel;
            // data 102 picks a level from 7 to tierLevels[0]*2+6; anything else picks from 1 to
            // tierLevels[1]*2.
            if (hitbox.data[0] == 102) {
                itemLevel = DrawUtil.randomBetween(7, GameWorld.tierLevels[0] * 2 + 6);
            } else {
                itemLevel = DrawUtil.randomBetween(1, GameWorld.tierLevels[1] * 2);
            }
            // The penalty is 50 for every two levels past each band's start. Levels 1 and 2 give
            // 0, level 4 gives 50, and level 12 gives (12-7)/2*50 = 100.
            int penalty;
            if (itemLevel > 6) {
                penalty = (itemLevel - 6 - 1) / 2 * 50;
            } else {
                penalty = (itemLevel - 1) / 2 * 50;
            }
            // Success needs offsets[0] minus the penalty to be at least randomInt(1000). A null
            // offsets array always fails.
            if (hitbox.offsets == null || hitbox.offsets[0] - penalty < DrawUtil.randomInt(1000)) {
                GameWorld.addMessage("\u91C7\u96C6\u5931\u8D25");
            } else {
                Item item = Item.createItem(7, itemLevel, 0);
                // track is 1 for effectType 1, 0 otherwise.
                int track = 0;
                if (item.effectType == 1) {
                    track = 1;
                    Item.addItem(item, 7);
                } else
                    if (item.effectType == 2) {
                        item.state = 9;
                        Item.addItem(item, 9);
                    }
                GameWorld.addMessage((new StringBuffer()).append("\u83B7\u5F97:").append(item.name).toString());
                // tierLevels[track] must be at least 1 to index lootWeights.
                GameWorld.tierPoints[track] += GameWorld.lootWeights[GameWorld.tierLevels[track] - 1];
                // With a goal of 100, 90 points and a weight of 20, the points become 110, then 10
                // with one more level. At level 3 the points are pinned to the goal.
                if (GameWorld.tierPoints[track] >= GameWorld.tierPointGoals[track]) {
                    GameWorld.tierPoints[track] -= GameWorld.tierPointGoals[track];
                    GameWorld.tierLevels[track]++;
                    if (GameWorld.tierLevels[track] >= 3) {
                        GameWorld.tierLevels[track] = 3;
                        GameWorld.tierPoints[track] = GameWorld.tierPointGoals[track];
                    }
                }
            }
            hitbox.type--;
            System.out.println((new StringBuffer()).append("box. dropPhysicNum  : ").append(hitbox.type).toString());
            // At 0 gathers left the prop is removed, its list entry's respawn counter restarts and
            // actorMode is reset.
            if (hitbox.type <= 0) {
                super.actorMode = 0;
                GameWorld.removeProp(hitbox);
                System.out.println("box remove");
                int index = GameWorld.effectList.indexOf(hitbox);
                if (index != -1) {
                    ((Prop)GameWorld.effectList.elementAt(index)).tiles[0] = 0;
                }
                hitbox = null;
                return;
            }
        }
    }

    /**
     * Awards gold and experience first. State 3 enemies stop there, and aura carriers stop after
     * their aura item. Then come the random item drops, each aimed at a nearby point that falls
     * back to the body's position when that point is not passable.
     */
    private void dropLoot() {
        if (GameWorld.hideUi) {
            return;
        }
        Item item = null;
        if (dropGold > 0) {
            // Gold doubles when the roll is at or below GameWorld.goldDoubleChance.
            int roll = DrawUtil.randomInt(1000);
            // dropGold 15 with expMultiplier 1 gives 15, or 30 on a doubling roll.
            int amount = dropGold * expMultiplier;
            int factor = roll <= GameWorld.goldDoubleChance ? 2 : 1;
            owner.addGold(posX, posY, (short)(amount * factor));
        }
        if (exp != 0) {
            int gained = exp;
            // Experience drops 5% for each level the player is above the enemy, never below 1. For
            // example, 40 exp with the player at level 8 and the enemy at 5 gives 40*85/100 = 34.
            if (GameWorld.player.level > level) {
                gained = Math.max((exp * (100 - (GameWorld.player.level - level) * 5)) / 100, 1);
            }
            // A blocked player gets a tenth, never below 1, so 34 becomes 3.
            if (GameWorld.player.blocked) {
                gained = Math.max(gained / 10, 1);
            }
            // Item.expMultiple and expMultiplier scale the award after those reductions. The
            // message shows the same product and is skipped at maxLevel.
            GameWorld.player.addExp(gained * Item.expMultiple * expMultiplier);
            if (GameWorld.player.level < maxLevel) {
                GameWorld.addMessage((new StringBuffer()).append("\u83B7\u5F97\u7ECF\u9A8C:").append(gained * Item.expMultiple * expMultiplier).toString());
            }
        }
        // State 3 enemies give gold and experience but no items.
        if (state == 3) {
            return;
        }
        // Any auraItemId other than -1 ends the loot here. Only values of 0 and up spawn the aura
        // item, which is marked used.
        if (auraItemId != -1) {
            if (auraItemId >= 0) {
                Item auraItem = Item.createItem(3, auraItemId, 0);
                auraItem.setPos(posX, posY);
                auraItem.dirX = 3;
                auraItem.hp = (short)(posX + DrawUtil.randomBetween(6, 12));
                auraItem.attack = (short)(posY + DrawUtil.randomBetween(6, 12));
                auraItem.used = true;
                if (!GameWorld.isPassable(auraItem.hp, auraItem.attack)) {
                    auraItem.hp = posX;
                    auraItem.attack = posY;
                }
                GameWorld.addEntity(auraItem);
            }
            return;
        }
        new Item();
        int roll = DrawUtil.randomInt(1000);
        int bonus = 0;
        // If any level cell lists dropId among its layers, the dropId chance becomes boxChance*30,
        // so boxChance 10 needs a roll under 300.
        int count = GameWorld.cellList.size();
        for (int i = 0; i < count; i++) {
            LevelData cell = (LevelData)GameWorld.cellList.elementAt(i);
            if (cell.level > 0) {
                for (int k = 0; k < cell.level; k++) {
                    if (cell.layers[k] == dropId) {
                        bonus = boxChance * 29;
                        break;
                    }
                }

            }
        }

        if (dropId != 0 && roll < boxChance + bonus) {
            item = Item.createItem(3, dropId, 0);
            item.setPos(posX, posY);
            item.dirX = 3;
            item.hp = (short)(posX + DrawUtil.randomBetween(6, 12));
            item.attack = (short)(posY + DrawUtil.randomBetween(6, 12));
            if (!GameWorld.isPassable(item.hp, item.attack)) {
                item.hp = posX;
                item.attack = posY;
            }
            if (auraItemId != -1) {
                item.used = true;
            }
            GameWorld.addEntity(item);
        }
        // A blocked player gets no physical, money, item or spawn drops.
        if (GameWorld.player.blocked) {
            return;
        }
        DrawUtil.randomInt(1000);
        if (physicDropIds != null) {
            // Each physical id rolls on its own, so several can drop from one kill.
            for (int j = 0; j < physicDropIds.length; j++) {
                if (DrawUtil.randomInt(1000) < physicDropChances[j] * Item.dropMultiple * expMultiplier) {
                    item = Item.createItem(2, physicDropIds[j], 0);
                    item.setPos(posX, posY);
                    item.dirX = 2;
                    item.hp = (short)(posX - DrawUtil.randomBetween(-8, 8));
                    item.attack = (short)(posY + DrawUtil.randomBetween(6, 10));
                    if (!GameWorld.isPassable(item.hp, item.attack)) {
                        item.hp = posX;
                        item.attack = posY;
                    }
                    GameWorld.addEntity(item);
                }
            }

        }
        roll = DrawUtil.randomInt(1000);
        // blastPower 30 with both multipliers at 1 gives 15, or 30 when the passing roll is also
        // at or below moneyDoubleChance.
        if (roll < rockChance * Item.dropMultiple * expMultiplier) {
            // The amount is blastPower/2 scaled by moneyMultiple and expMultiplier, doubled when the
            // roll is at or below GameWorld.moneyDoubleChance.
            item = Item.createItem(4, 0, blastPower / 2 * Item.moneyMultiple * expMultiplier * (roll <= GameWorld.moneyDoubleChance ? 2 : 1));
            item.setPos(posX, posY);
            item.dirX = 2;
            item.hp = (short)(posX + DrawUtil.randomBetween(-8, 8));
            item.attack = (short)(posY + DrawUtil.randomBetween(1, 5));
            if (!GameWorld.isPassable(item.hp, item.attack)) {
                item.hp = posX;
                item.attack = posY;
            }
            GameWorld.addEntity(item);
        }
        roll = DrawUtil.randomInt(1000);
        // The dropItemId roll uses its paired chance with no doubling.
        if (dropItemId != 0 && roll < dropItemChance * Item.dropMultiple * expMultiplier) {
            item = Item.createItem(0, dropItemId, 0);
            item.setPos(posX, posY);
            item.dirX = 3;
            item.hp = (short)(posX - DrawUtil.randomBetween(4, 12));
            item.attack = (short)(posY + DrawUtil.randomBetween(10, 14));
            if (!GameWorld.isPassable(item.hp, item.attack)) {
                item.hp = posX;
                item.attack = posY;
            }
            GameWorld.addEntity(item);
        }
        roll = DrawUtil.randomInt(1000);
        // The chance doubles when the roll is at or below GameWorld.itemDropDoubleChance.
        if (spawnItemId != 0 && roll < spawnChance * Item.dropMultiple * expMultiplier * (roll <= GameWorld.itemDropDoubleChance ? 2 : 1)) {
            item = Item.createItem(1, spawnItemId, 0);
            item.setPos(posX, posY);
            item.dirX = 3;
            item.hp = (short)(posX + DrawUtil.randomBetween(0, 6));
            item.attack = (short)(posY + DrawUtil.randomBetween(2, 8));
            if (!GameWorld.isPassable(item.hp, item.attack)) {
                item.hp = posX;
                item.attack = posY;
            }
            GameWorld.addEntity(item);
        }
    }

    public void setSpriteOffset(int x, int y) {
        drawOffsetX = (short)x;
        drawOffsetY = (short)y;
    }

    /**
     * Skipped entirely in phase 2. Drawing runs in order: secondary action, body layers, companion
     * and target icon, weapon, hit effect, aura, then floating texts.
     */
    public void draw(int x, int y) {
        if (lifePhase == 2) {
            return;
        }
        if (super.secondaryAction != null) {
            super.secondaryAction.drawAt(x, y, y + 2);
            if (super.secondaryAction.getFrame() > 2) {
                bodyHidden = false;
            }
            // A secondary action also ends here at its last frame, besides the pass check in
            // update's mode 6.
            if (super.secondaryAction.isLastFrame()) {
                super.resetFacing(true);
                super.secondaryAction = null;
            }
        }
        // layerShift moves the body layers' depth by one relative to y. For state 0 the second
        // test overrides the first: +1 when facing 0 and -1 otherwise. State 3 subtype 6 gets -1
        // facing 0 outside actorMode 7.
        int layerShift = 0;
        if ((super.state == 0 || super.state == 3 && subtype == 6) && super.dirX == 0 && super.actorMode != 7) {
            layerShift = -1;
        }
        if (super.state == 0 && (super.dirX == 1 || super.dirX == 2 || super.dirX == 3)) {
            layerShift = -1;
        } else
            if (super.state == 0 && super.dirX == 0) {
                layerShift = 1;
            }
        if (!bodyHidden) {
            super.draw(x, y);
            if (bodySprite != null) {
                // With hasFixedDepth the body uses fixedDepth as its depth instead of y.
                if (hasFixedDepth && super.state != 3) {
                    bodySprite.drawAt(x, y + offsetY, fixedDepth + layerShift);
                } else {
                    bodySprite.drawAt(x, y + offsetY, y + layerShift);
                }
            }
            if (overlaySprite != null) {
                overlaySprite.drawAt(x, y, y + layerShift);
            }
        }
        // Only the actorKind 3 instance draws the companion, and only outside phase 1 and
        // companion mode 3. The world position is converted to screen space with the camera, and
        // the companion is sorted by the depth stored in moveOffsets.
        if (actorKind == 3 && lifePhase != 1 && aiMode != 3 && lunaSprite != null) {
            int screenX = targetX - GameWorld.camera.getX();
            int screenY = targetY - GameWorld.camera.getY();
            lunaSprite.drawAt(screenX, screenY, moveOffsets[super.dirX][2] - GameWorld.camera.getY());
            lunaSprite.tick();
            if (targetSprite != null) {
                targetSprite.tick();
                if (hasFixedDepth) {
                    // With hasFixedDepth the target icon uses layerShift as its depth; otherwise
                    // it uses the companion's screen y.
                    targetSprite.drawAt(screenX, screenY - lunaSprite.getHeight() - 2, layerShift);
                } else {
                    targetSprite.drawAt(screenX, screenY - lunaSprite.getHeight() - 2, screenY);
                }
                if (targetSprite.isLastFrame()) {
                    targetSprite.setAction(targetAction);
                }
            }
        }
        if (weaponSprite != null) {
            weaponSprite.tick();
            weaponSprite.drawAt(x, y);
        }
        if (hitSprite != null) {
            hitSprite.tick();
            hitSprite.drawAt(x, y - sprite.getHeight() * 1 / 2, y);
            if (hitSprite.isLastFrame()) {
                hitSprite = null;
            }
        }
        if (lifePhase == 0 && auraSprite != null) {
            auraSprite.tick();
            auraSprite.drawAt(x, y - markerOffset - 2, y);
        }
        // Floating texts use the offset from setSpriteOffset; the body sprites do not.
        drawTexts(x + drawOffsetX, y + drawOffsetY);
    }

    /**
     * Each call raises every entry by 2 px until its offset reaches textFloor or below, then
     * removes it. From 0 with a floor of -13, an entry is drawn at 0, -2 and so on down to -12
     * (seven calls) and removed at -14. The first five draws use one style and the last two, below
     * -9, the other.
     */
    private void drawTexts(int x, int y) {
        if (floatingTexts != null) {
            if (floatingTexts.size() == 0) {
                floatingTexts = null;
                return;
            }
            for (int k = 0; k < floatingTexts.size(); k++) {
                if (textOffsets[k] > textFloor) {
                    // The text "0" is drawn with tile 118 instead of digits, with a second variant
                    // once the offset reaches -9 or below.
                    if (((String)floatingTexts.elementAt(k)).equals("0")) {
                        if (textOffsets[k] > -9) {
                            SpriteLoader.drawTile(118, x - 10, (y + textOffsets[k]) - 80, 0, 0, 37, 16, 0, 0, 5000);
                        } else {
                            SpriteLoader.drawTile(118, x - 10, (y + textOffsets[k]) - 80, 0, 16, 37, 16, 0, 0, 5000);
                        }
                        textOffsets[k] -= 2;
                        continue;
                    }
                    // Entries flagged bad use digit sets 48 and 49, drawn 10 px left and 80 px
                    // higher. The others use sets 46 and 47, drawn 60 px higher.
                    if (textIsBad[k]) {
                        if (textOffsets[k] > -9) {
                            DrawUtil.drawDigitStringAligned(48, (String)floatingTexts.elementAt(k), x - 10, (y + textOffsets[k]) - 80, 16, 21, 5000, 0, 0);
                        } else {
                            DrawUtil.drawDigitStringAligned(49, (String)floatingTexts.elementAt(k), x - 10, (y + textOffsets[k]) - 80, 16, 21, 5000, 0, 0);
                        }
                        textOffsets[k] -= 2;
                    } else {
                        if (textOffsets[k] > -9) {
                            DrawUtil.drawDigitStringAligned(46, (String)floatingTexts.elementAt(k), x, (y + textOffsets[k]) - 60, 13, 16, 5000, 0, 0);
                        } else {
                            DrawUtil.drawDigitStringAligned(47, (String)floatingTexts.elementAt(k), x, (y + textOffsets[k]) - 60, 13, 16, 5000, 0, 0);
                        }
                        textOffsets[k] -= 2;
                    }
                } else {
                    floatingTexts.removeElementAt(k);
                    int[] oldOffsets = textOffsets;
                    textOffsets = new int[textOffsets.length - 1];
                    System.arraycopy(oldOffsets, 0, textOffsets, 0, k);
                    System.arraycopy(oldOffsets, k + 1, textOffsets, k, textOffsets.length);
                    boolean[] oldFlags = textIsBad;
                    textIsBad = new boolean[textIsBad.length - 1];
                    System.arraycopy(oldFlags, 0, textIsBad, 0, k);
                    System.arraycopy(oldFlags, k + 1, textIsBad, k, textIsBad.length);
                    // k-- revisits slot k, which now holds the next entry.
                    k--;
                }
            }

        }
    }

    /**
     * Hit reaction for actorMode 4. Steps come from knockbackSteps by frame, so the sprite's
     * frames must stay below its length of 7.
     */
    private void playHit() {
        if (super.state != 3) {
            // Hit actions are 44 to 47 in state 0 and 12 to 15 otherwise. The push is opposite the
            // facing, so facing 1 moves toward smaller y.
            if (super.dirX == 1) {
                setAction(super.state == 0 ? 44 : 12);
                owner.moveObject(this, 0, -knockbackSteps[sprite.getFrame()], true);
            } else
                if (super.dirX == 0) {
                    setAction(super.state == 0 ? 46 : 14);
                    owner.moveObject(this, 0, knockbackSteps[sprite.getFrame()], true);
                } else
                    if (super.dirX == 2) {
                        setAction(super.state == 0 ? 45 : 13);
                        owner.moveObject(this, knockbackSteps[sprite.getFrame()], 0, true);
                    } else
                        if (super.dirX == 3) {
                            setAction(super.state == 0 ? 47 : 15);
                            owner.moveObject(this, -knockbackSteps[sprite.getFrame()], 0, true);
                        }
            if (sprite.advanceRepeat()) {
                animStep = 0;
                // At 0 hp after the pass, it goes to actorMode 5 for the death sequence.
                if (health <= 0) {
                    if (super.dirX == 1) {
                        setAction(super.state == 0 ? 48 : 16);
                    } else
                        if (super.dirX == 0) {
                            setAction(super.state == 0 ? 50 : 18);
                        } else
                            if (super.dirX == 2) {
                                setAction(super.state == 0 ? 49 : 17);
                            } else
                                if (super.dirX == 3) {
                                    setAction(super.state == 0 ? 51 : 19);
                                }
                    super.actorMode = 5;
                    idleCounter = 0;
                } else {
                    super.resetFacing(true);
                }
            }
        } else {
            // State 3 skips the animation and decides at once: death mode 5 at 0 hp, otherwise
            // mode 0.
            if (health <= 0) {
                super.actorMode = 5;
            } else {
                setMode(0);
            }
            return;
        }
    }

    private void meleeAttack() {
        // Melee for actorMode 2. An attacker outside state 0 that is already at 0 hp goes straight
        // to the death sequence with actions 16 to 19.
        if (super.state != 0 && health <= 0) {
            if (super.dirX == 1) {
                setAction(super.state == 0 ? 48 : 16);
            } else
                if (super.dirX == 0) {
                    setAction(super.state == 0 ? 50 : 18);
                } else
                    if (super.dirX == 2) {
                        setAction(super.state == 0 ? 49 : 17);
                    } else
                        if (super.dirX == 3) {
                            setAction(super.state == 0 ? 51 : 19);
                        }
            super.actorMode = 5;
            idleCounter = 0;
            return;
        }
        // State 3 enemies melee only with subtype 1.
        if (super.state == 3 && subtype != 1) {
            return;
        }
        if (super.dirX == 1) {
            // State 0 uses combo actions 24, 28, 32 or 36 plus variant; other states use 8 to 11.
            // In state 0 each frame nudges the body by the shift table, which needs the frame
            // below 6. Variant 2 lunges 6 px instead of 2.
            setAction(super.state == 0 ? 24 + variant : 8);
            if (super.state == 0) {
                int[] shift = { 0, 0, 0, 0, 2, 0 };
                if (variant == 2) {
                    shift = (new int[] { 0, 0, 0, 0, 6, 0 });
                }
                owner.moveObject(this, 0, shift[sprite.getFrame()], false);
            }
        } else
            if (super.dirX == 0) {
                setAction(super.state == 0 ? 32 + variant : 10);
                if (super.state == 0) {
                    int[] shift = { 0, 0, 0, 0, -2, 0 };
                    if (variant == 2) {
                        shift = (new int[] { 0, 0, 0, 0, -6, 0 });
                    }
                    owner.moveObject(this, 0, shift[sprite.getFrame()], false);
                }
            } else
                if (super.dirX == 2) {
                    setAction(super.state == 0 ? 28 + variant : 9);
                    if (super.state == 0) {
                        int[] shift = { 0, 0, 0, 0, -2, 0 };
                        if (variant == 2) {
                            shift = (new int[] { 0, 0, 0, -6, 0, 0 });
                        }
                        owner.moveObject(this, shift[sprite.getFrame()], 0, false);
                    }
                } else
                    if (super.dirX == 3) {
                        setAction(super.state == 0 ? 36 + variant : 11);
                        if (super.state == 0) {
                            int[] shift = { 0, 0, 0, 0, 2, 0 };
                            if (variant == 2) {
                                shift = (new int[] { 0, 0, 0, 0, 6, 0 });
                            }
                            owner.moveObject(this, shift[sprite.getFrame()], 0, false);
                        }
                    }
        // This pins every layer on frame 1, holding the state 1 attack on a single pose.
        if (super.state == 1 && walkRate / walkFrames == 0) {
            sprite.setFrame(1);
            if (bodySprite != null) {
                bodySprite.setFrame(1);
            }
            if (overlaySprite != null) {
                overlaySprite.setFrame(1);
            }
        }
        // State 20 is a dash. It holds frame 2 for ten extra calls by resetting to frame 1, then
        // moves velocity plus extra along its facing on each call, with slideHint adding a
        // sideways move.
        if (sprite != null && super.state == 20) {
            if (sprite.getFrame() == 2) {
                System.out.println((new StringBuffer().append("spriteX.getFrame(): ").append(sprite.getFrame()).toString()));
                if (frameCounter++ < 10) {
                    sprite.setFrame(1);
                    return;
                }
            }
            frameCounter = 0;
            // extra is 10 on frames 0 to 1 and 3 to 5, 0 on frame 2 and -2 past frame 5. With a
            // velocity of 4, a frame 3 call moves 14 px.
            int extra = 10;
            if (sprite.getFrame() == 2) {
                extra = 0;
            } else
                if (sprite.getFrame() > 5) {
                    extra = -2;
                } else
                    if (sprite.getFrame() > 2) {
                        extra = 10;
                    }
            switch (super.dirX) {
                case 0: // '\0'
                    owner.moveObject(this, 0, -(super.velocityY + extra), false);
                    // slideHint adds a sideways move; -1 means none.
                    if (super.slideHint != -1) {
                        owner.moveObject(this, super.slideHint != 2 ? super.velocityX + extra : -(super.velocityX + extra), 0, false);
                    }
                    break;
        
                case 1: // '\001'
                    owner.moveObject(this, 0, super.velocityY + extra, false);
                    if (super.slideHint != -1) {
                        owner.moveObject(this, super.slideHint != 2 ? super.velocityX + extra : -(super.velocityX + extra), 0, false);
                    }
                    break;
        
                case 2: // '\002'
                    owner.moveObject(this, -(super.velocityX + extra), 0, false);
                    if (super.slideHint != -1) {
                        owner.moveObject(this, 0, super.slideHint != 0 ? super.velocityY + extra : -(super.velocityY + extra), false);
                    }
                    break;
        
                case 3: // '\003'
                    owner.moveObject(this, super.velocityX + extra, 0, false);
                    if (super.slideHint != -1) {
                        owner.moveObject(this, 0, super.slideHint != 0 ? super.velocityY + extra : -(super.velocityY + extra), false);
                    }
                    break;
            }
        }
        // At the end of a pass, a state 0 combo advances to the next variant, wrapping 3 to 0,
        // once animStep has reached frameCount minus 2. Otherwise the facing pose returns and the
        // combo resets.
        if (sprite.advanceRepeat()) {
            if (super.state == 0 && animStep >= sprite.getFrameCount() - 2) {
                animStep = 0;
                variant = (byte) (++variant % 4);
                if (super.dirX == 1) {
                    setAction(24 + variant);
                } else
                    if (super.dirX == 0) {
                        setAction(32 + variant);
                    } else
                        if (super.dirX == 2) {
                            setAction(28 + variant);
                        } else
                            if (super.dirX == 3) {
                                setAction(36 + variant);
                            }
            } else {
                super.resetFacing(true);
                variant = 0;
                animStep = 0;
            }
        }
    }

    /**
     * Skill attack for actorMode 3. State 3 enemies use it only with subtype 6.
     */
    private void chargeAttack() {
        if (super.state == 3 && subtype != 6) {
            return;
        }
        if (super.state != 0 && subtype == 6) {
            // Subtype 6 sets its cast action only on steps 0 and 4; facing 1, for example, gives
            // 28 and then 32.
            if (animStep == 0 || animStep == 4) {
                if (super.dirX == 1) {
                    setAction(28 + animStep);
                } else
                    if (super.dirX == 0) {
                        setAction(30 + animStep);
                    } else
                        if (super.dirX == 2) {
                            setAction(29 + animStep);
                        } else
                            if (super.dirX == 3) {
                                setAction(31 + animStep);
                            }
            }
        } else
            if (super.state != 0) {
                if (super.dirX == 1) {
                    setAction(20);
                } else
                    if (super.dirX == 0) {
                        setAction(22);
                    } else
                        if (super.dirX == 2) {
                            setAction(21);
                        } else
                            if (super.dirX == 3) {
                                setAction(23);
                            }
            }
        attackCooldown = 1;
        readyToAttack = false;
        // Casts outside state 0 advance animStep once per finished pass. Step 0 switches to the
        // follow-through action and releases the effect (currentProjectile for subtype 6,
        // otherwise the companion), step 1 restores the facing pose, and step 4 releases the
        // effect again.
        if (super.state != 0 && sprite.advanceRepeat()) {
            if (animStep == 0) {
                if (super.dirX == 1) {
                    setAction(24);
                } else
                    if (super.dirX == 0) {
                        setAction(32);
                    } else
                        if (super.dirX == 2) {
                            setAction(28);
                        } else
                            if (super.dirX == 3) {
                                setAction(36);
                            }
                if (subtype == 6) {
                    owner.addSkillEffect(GameWorld.currentProjectile);
                } else {
                    owner.addSkillEffect(GameWorld.companion);
                }
            } else
                if (animStep == 1) {
                    super.resetFacing(true);
                } else
                    if (animStep == 4) {
                        if (subtype == 6) {
                            owner.addSkillEffect(GameWorld.currentProjectile);
                        } else {
                            owner.addSkillEffect(GameWorld.companion);
                        }
                    }
            animStep++;
        } else
            if (super.state == 0) {
                if (GameWorld.companion != null) {
                    owner.addSkillEffect(GameWorld.companion);
                    if (aiMode != 3) {
                        setCompanionMode((byte) 4, GameWorld.companion.category);
                    }
                }
                super.resetFacing(true);
            }
    }

    public void setBodySprite(Sprite2 spx) {
        bodySprite = spx;
    }

    public void setOverlaySprite(Sprite2 spx) {
        overlaySprite = spx;
    }

    public boolean collidesWith(Actor actor) {
        boolean collidesX = Math.abs(actor.posX - posX) <= boxWidth / 2 + actor.boxWidth / 2;
        if (collidesX) {
            return collidesX;
        }
        return Math.abs((actor.posY - actor.boxHeight / 2) - (posY - boxHeight / 2)) <= boxHeight / 2 + actor.boxHeight / 2;
    }

    /**
     * posY is the box's bottom edge, so the vertical test measures from the center posY -
     * boxHeight/2; posY 100 with height 20 measures from 90.
     */
    public boolean isOutOfRange(int x, int y, int rangeX, int rangeY) {
        return Math.abs(x - posX) > rangeX || Math.abs(y - (posY - boxHeight / 2)) > rangeY;
    }

    /**
     * health 20 changed by -50 floors at 0, and a minHp of 5 then raises it to 5.
     */
    public void changeHp(int amount) {
        health += amount;
        if (health < 0) {
            health = 0;
        } else
            if (health > maxHealth) {
                health = maxHealth;
            }
        // minHp is applied last and wins over both the 0 floor and maxHealth.
        health = Math.max(minHp, health);
    }

    /**
     * Clamped to the range 0 to maxEnergy, with no minimum like minHp.
     */
    public void changeEnergy(int amount) {
        energy += amount;
        if (energy < 0) {
            energy = 0;
        } else
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
    }

    /**
     * Base stats for actor row 1. actorKind 3 enables the companion logic in update and draw.
     */
    public void loadActor() {
        actorKind = 3;
        actorId = 1;
        level = 1;
        exp = 0;
        attackBonus = 0;
        skillDefense = 0;
        lunaSprite = SpriteLoader.loadSprite("/luna.sprite", "luna");
        ResourceTable table = DrawUtil.loadTable("/gamedb/actor.db");
        String[] row = DrawUtil.lookupRow(table, (new StringBuffer()).append("").append(actorId).toString());
        // The actor table is cleared after its single lookup, unlike enemyDb, which stays loaded.
        table.clear();
        DrawUtil.resetTable();
        maxHealth = Integer.parseInt(row[1]);
        health = maxHealth;
        maxEnergy = (short) Integer.parseInt(row[2]);
        energy = maxEnergy;
        defense = (short) Integer.parseInt(row[3]);
        maxHp = (short) Integer.parseInt(row[4]);
        attackBonus = (short) Integer.parseInt(row[5]);
        attackSpeed = (short) Integer.parseInt(row[6]);
        damage = (short) Integer.parseInt(row[7]);
        armor = (short) Integer.parseInt(row[8]);
        vitality = (short) Integer.parseInt(row[9]);
        strengthLevel = (short) Integer.parseInt(row[10]);
        agilityLevel = (short) Integer.parseInt(row[11]);
        wisdomLevel = (short) Integer.parseInt(row[12]);
        displayName = row[13];
    }

    /**
     * The stored total is capped at the threshold one level past maxLevel, 100*100*5 = 50000 for
     * maxLevel 99, before leveling is tried.
     */
    public void addExp(int amount) {
        exp += amount;
        exp = Math.min(exp, (maxLevel + 1) * (maxLevel + 1) * 5);
        tryLevelUp();
    }

    public void tryLevelUp() {
        // Needs exp strictly above (level+1)^2*5, so 21 at level 1, where the threshold is 20. The
        // recursion spends leftover exp on further levels, and leveledUp is set after them.
        if (level < maxLevel && (level < levelCap || levelCap == 0)) {
            int needed = (level + 1) * (level + 1) * 5;
            if (exp > needed) {
                exp -= needed;
                levelUp();
                tryLevelUp();
                leveledUp = true;
            }
        }
    }

    public void levelUp() {
        if (level >= maxLevel) {
            return;
        } else {
            // The upgrades read level before it is incremented below, so vitality adds 1 defense
            // at level 9 and 2 at level 10. attackSpeed stops rising once it is 333 or more, so
            // 330 ends at 340.
            upgradeVitality(1);
            upgradeStrength(1);
            upgradeAgility(1);
            upgradeEnergy(1);
            if (attackSpeed < 333) {
                attackSpeed += 10;
            }
            skillDefense += 3;
            level++;
            health = maxHealth;
            energy = maxEnergy;
            GameWorld.levelUpShowing = true;
            return;
        }
    }

    public void upgradeEnergy(int points) {
        wisdomLevel += points;
        short oldMaxEnergy = maxEnergy;
        maxEnergy += points * 5;
        // keep the same energy ratio after raising the maximum
        energy = (short)((maxEnergy * energy * 100) / (oldMaxEnergy * 100));
        attackBonus += points;
    }

    public void upgradeStrength(int points) {
        strengthLevel += points;
        damage += points * 2;
    }

    public void upgradeVitality(int points) {
        vitality += points;
        defense += points * (level / 10 + 1);
    }

    public void upgradeAgility(int points) {
        agilityLevel += points;
        int oldMaxHp = maxHealth;
        // At level 25 one point adds 6. hp keeps its ratio; oldMaxHp must be nonzero and
        // maxHealth*health*100 must fit an int.
        maxHealth += 4 * points + level / 10;
        health = (maxHealth * health * 100) / (oldMaxHp * 100);
    }

    /**
     * Same threshold that tryLevelUp uses; level 4 gives 125.
     */
    public int expForNextLevel() {
        return (level + 1) * (level + 1) * 5;
    }

    /**
     * Target 1 reloads the base stats from actor.db. Any other target applies target minus the
     * current level levelUps, so a lower target changes nothing.
     */
    public void setLevel(int target) {
        if (target == 1) {
            loadActor();
        } else {
            for (int j = level; j < target; j++) {
                if (level < maxLevel) {
                    levelUp();
                }
            }

        }
    }

    /**
     * Positive values get a plus sign; zero and negatives show the magnitude, so 0 becomes "0",
     * which drawTexts draws as a tile. Each new entry starts at offset 0.
     */
    public void addFloatingText(int value, boolean isBad) {
        if (floatingTexts == null) {
            floatingTexts = new Vector();
            textOffsets = new int[0];
            textIsBad = new boolean[0];
        }
        if (value > 0) {
            floatingTexts.addElement((new StringBuffer()).append("+").append(value).toString());
        } else {
            floatingTexts.addElement((new StringBuffer()).append("").append(Math.abs(value)).toString());
        }
        int[] grown = new int[textOffsets.length + 1];
        System.arraycopy(textOffsets, 0, grown, 0, textOffsets.length);
        textOffsets = grown;
        boolean[] oldFlags = textIsBad;
        textIsBad = new boolean[textIsBad.length + 1];
        System.arraycopy(oldFlags, 0, textIsBad, 0, oldFlags.length);
        textIsBad[oldFlags.length] = isBad;
        if (textIsBad[oldFlags.length]) {
            textFloor = -13;
        } else {
            textFloor = -13;
        }
    }

    /**
     * Also switches the main sprite to its last action, which shows once the body reappears.
     */
    public void setCaptor(Sprite2 spx) {
        super.secondaryAction = spx;
        // bodyHidden hides the main sprite until the secondary action passes frame 2.
        bodyHidden = true;
        if (sprite != null) {
            sprite.setAction(sprite.getActionCount() - 1);
        }
    }

    /**
     * -1 leaves the current aura in place.
     */
    public void setAura(int type) {
        if (type != -1) {
            auraItemId = (byte) type;
            auraSprite = SpriteLoader.loadSprite("/djts.sprite", "/djts.png");
        }
    }

}
