    public void spawnAttack(Monster monster, int type) {
        switch (type) {
            case 1: {
                Actor bullet = new Actor(this);
                this.initBullet(bullet, monster, type);
                bullet.hp = player.posX;
                bullet.attack = player.posY;
                // hp / attack hold the target point. The per-tick step is a tenth of the distance,
                // truncated.
                bullet.idleFrame = (byte)((bullet.hp - bullet.posX) / 10);
                bullet.walkFrame = (byte)((bullet.attack - bullet.posY) / 10);
                // Both components are halved together to keep the direction. For example, player
                // 80 px right and 30 px down gives 8,3, which becomes 4,1.
                if (bullet.idleFrame > 5) {
                    bullet.idleFrame = (byte)(bullet.idleFrame * 5 / 10);
                    bullet.walkFrame = (byte)(bullet.walkFrame * 5 / 10);
                } else if (bullet.walkFrame > 5) {
                    bullet.idleFrame = (byte)(bullet.idleFrame * 5 / 10);
                    bullet.walkFrame = (byte)(bullet.walkFrame * 5 / 10);
                }
                activeEnemies.addElement(bullet);
                break;
            }
            case 2: {
                // four bullets flying off in the four directions
                for (int n = 0; n < 4; n++) {
                    Actor bullet = new Actor(this);
                    this.initBullet(bullet, monster, type);
                    // For n = 0..3 this yields (-4,0), (0,4), (4,0), (0,-4).
                    bullet.idleFrame = (byte)((n + 1) % 2 * (n % 3 == 0 ? -1 : 1) * 4);
                    bullet.walkFrame = (byte)(n % 2 * (n % 3 == 0 ? -1 : 1) * 4);
                    activeEnemies.addElement(bullet);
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
                if (dx < - player.speedX) {
                    bullet.idleFrame = -4;
                } else if (dx > player.speedX) {
                    bullet.idleFrame = 4;
                } else {
                    bullet.idleFrame = 0;
                }
                if (dy < - player.speedY) {
                    bullet.walkFrame = -4;
                } else if (dy > player.speedY) {
                    bullet.walkFrame = 4;
                } else {
                    bullet.walkFrame = 0;
                }
                activeEnemies.addElement(bullet);
                break;
            }
            case 4: {
                Actor bullet = new Actor(this);
                bullet.accel = (short)type;
                bullet.setPos(player.posX, player.posY);
                bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[7]) + ".sprite", SkillEffect.skillPaths[7]);
                bullet.sprite.setAction(16);
                bullet.sprite.repeatCount = 3;
                bullet.speedX = 10;
                bullet.speedY = 10;
                bullet.actionPending = true;
                bullet.animTick = 0;
                // monster.linkedActor keeps only the latest type-4 bullet.
                monster.linkedActor = bullet;
                activeEnemies.addElement(bullet);
                break;
            }
            case 5: {
                // three long bullets fanning out downwards
                for (int n = 0; n < 3; n++) {
                    Actor bullet = new Actor(this);
                    bullet.accel = (short)type;
                    bullet.sprite = SpriteLoader.loadSprite("/longbullet.sprite", "longbullet");
                    bullet.setAction(1);
                    bullet.setPos(monster.posX, monster.posY);
                    // Targets lie 120 px below at x offsets -50, 0, 50, so the steps are (-5,12),
                    // (0,12), (5,12).
                    bullet.hp = (short)(monster.posX + (n == 0 ? -50 : (n == 1 ? 0 : 50)));
                    bullet.attack = (short)(monster.posY + 120);
                    bullet.idleFrame = (byte)((bullet.hp - bullet.posX) / 10);
                    bullet.walkFrame = (byte)((bullet.attack - bullet.posY) / 10);
                    bullet.actionPending = true;
                    bullet.animTick = 5000;
                    // The damage adds a random bonus drawn from half the attack power.
                    bullet.defense = (short)(monster.attackPower + DrawUtil.randomInt(monster.attackPower / 2));
                    activeEnemies.addElement(bullet);
                }
                break;
            }
            case 54: {
                Actor bullet = new Actor(this);
                bullet.setPos(player.posX, player.posY);
                this.configureBullet(bullet, monster, type);
                activeEnemies.addElement(bullet);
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
                    activeEnemies.addElement(bullet);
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
                        activeEnemies.addElement(left);
                        Actor right = new Actor(this);
                        right.cooldown += n + 1;
                        int rightX = monster.posX + 112 + stepXB * (n / 2);
                        int rightY = monster.posY + stepYB * (n / 2);
                        right.sprite = new Sprite2(first.sprite);
                        right.setAction(11);
                        right.setPos(rightX, rightY);
                        this.configureBullet(right, monster, type);
                        activeEnemies.addElement(right);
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
                        activeEnemies.addElement(strike);
                    }
                    break;
                }
                int startX = monster.posX - side * 112 + stepXA;
                int startY = monster.posY + stepYA;
                first.setAction(11);
                first.setPos(startX, startY);
                this.configureBullet(first, monster, type);
                activeEnemies.addElement(first);
                for (int n = 0; n < 5; n++) {
                    Actor next = new Actor(this);
                    next.cooldown += n * 3;
                    int x = monster.posX - side * 112 + stepXA * (n + 1);
                    int y = monster.posY + stepYA * (n + 1);
                    next.sprite = new Sprite2(first.sprite);
                    next.setAction(11);
                    next.setPos(x, y);
                    this.configureBullet(next, monster, type);
                    activeEnemies.addElement(next);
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
                activeEnemies.addElement(bullet);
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
                activeEnemies.addElement(bullet);
            }
        } else if (type >= 10 && type < 50) {
            // a grid of strikes three columns wide; the layout depends on type / 10
            int count = 9;
            int rowStep = 32;
            int y = player.posY;
            // lastLevelIndex is the default damage base, and targetHeight is the grid's centre column.
            int power = GameWorld.lastLevelIndex;
            // The columns are targetHeight - 36, targetHeight and targetHeight + 36. Tens digit 1 gives 7
            // rows from 80 px above using player.hp2. Tens digits 2 and 3 give 3 rows down or up.
            // Tens digit 4 gives 6 rows.
            if (type / 10 == 1) {
                count = 21;
                y = player.posY - 80;
                power = player.hp2;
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
                bullet.accel = (short)type;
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
                bullet.speedX = 10;
                bullet.speedY = 10;
                bullet.defense = (short)(power + player.damage);
                bullet.actionPending = true;
                bullet.animTick = 0;
                activeEnemies.addElement(bullet);
            }
        }
        GameWorld.dirty = true;
    }

    private void configureBullet(Actor bullet, Monster monster, int type) {
        // Only subtypes 2 and 3 replace the sprite. Other subtypes keep whatever the caller
        // loaded. accel, defense and maxHp are always overwritten.
        if (monster.subtype == 2) {
            bullet.sprite = SpriteLoader.loadSprite("/ssattack.sprite", "/ssattack.png");
            bullet.sprite.setAction(0);
        }
        if (monster.subtype == 3) {
            bullet.sprite = SpriteLoader.loadSprite(String.valueOf(SkillEffect.skillPaths[12]) + ".sprite", SkillEffect.skillPaths[12]);
            bullet.sprite.setAction(22);
        }
        bullet.accel = (short)type;
        bullet.defense = monster.attackPower;
        bullet.maxHp = monster.maxHp;
        bullet.facingRight = false;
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
        bullet.accel = (short)type;
        bullet.speedX = 10;
        bullet.speedY = 10;
        bullet.defense = monster.attackPower;
        bullet.maxHp = monster.maxHp;
    }

    public void addItem(SkillEffect effect) {
        effects2.addElement(effect);
        dirty = true;
    }

    public void updateChase(Monster monster, int alertLevel, int targetX, int targetY) {
        if (monster.state == 4) {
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
        if (monster.state == 5) {
            return;
        }
        if (monster.state == 2) {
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
        if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.speedY / 2 - (monster.posY - monster.speedY / 2)) < monster.speedY / 2 + 2) {
            // dirX 3 faces right, 2 left, 1 down and 0 up.
            if (monster.posX - player.posX <= 0) {
                monster.dirX = 3;
            } else if (monster.posX - player.posX > 0) {
                monster.dirX = 2;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
            if (monster.state != 2) {
                monster.setState(-1);
            }
        } else if (Math.abs(player.posY - player.speedY / 2 - monster.posY - monster.speedY / 2) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.speedX / 2 + 2) {
            if (monster.posY - player.posY <= 0) {
                monster.dirX = 1;
            } else if (monster.posY - player.posY > 0) {
                monster.dirX = 0;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
            if (monster.state != 2) {
                monster.setState(-1);
            }
        }
        // This resets every chase tick, so updateIdle's counter starts fresh once the player
        // leaves range.
        monster.animStep = 0;
        if (shouldAttack != 0) {
            monster.setState(2);
            monster.walkRate = 0;
            monster.jumpSpeed = 0;
            // Subtype 3 sets cooldown2 when randomInt(10) is below 3, subtype 4 when it is below
            // 7, and subtype 5 always.
            if (monster.subtype == 3) {
                if (DrawUtil.randomInt(10) < 3) {
                    monster.cooldown2 = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 4) {
                if (DrawUtil.randomInt(10) < 7) {
                    monster.cooldown2 = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 5) {
                monster.cooldown2 = monster.walkFrames + 1;
            }
        } else if (monster.jumpSpeed > 20) {
            this.moveBack(monster, targetX, targetY);
        }
        monster.jumpSpeed++;
    }

    public void updateChaseTimed(Monster monster, int alertLevel, int targetX, int targetY) {
        if (monster.state == 4) {
            if (alertLevel == 1) {
                monster.jumpSpeed = 0;
                monster.walkRate = 0;
            } else if (monster.walkRate < 4 * alertLevel + 2) {
                monster.walkRate = (byte)DrawUtil.randomBetween(4 * alertLevel + 2, 5 * alertLevel + 5);
            }
            return;
        }
        if (monster.state == 5) {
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
        if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.speedY / 2 - (monster.posY - monster.speedY / 2)) < monster.speedY / 2 + 2) {
            if (monster.posX - player.posX <= 0) {
                monster.dirX = 3;
            } else if (monster.posX - player.posX > 0) {
                monster.dirX = 2;
            }
            if (monster.walkRate >= threshold) {
                shouldAttack = 1;
            }
        } else if (Math.abs(player.posY - player.speedY / 2 - monster.posY - monster.speedY / 2) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.speedX / 2 + 2) {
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
            monster.setState(2);
            monster.walkRate = 0;
            monster.jumpSpeed = 0;
            if (monster.subtype == 3) {
                if (DrawUtil.randomInt(10) < 3) {
                    monster.cooldown2 = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 4) {
                if (DrawUtil.randomInt(10) < 7) {
                    monster.cooldown2 = monster.walkFrames + 1;
                }
            } else if (monster.subtype == 5) {
                monster.cooldown2 = monster.walkFrames + 1;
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
            monster.setWalking(false);
            return;
        }
        monster.walkRate = Monster.defaultDamage;
        // This starts a walk. If already walking and stopped by something, it gives up instead.
        if (monster.state != 1) {
            monster.setState(1);
        } else if (!monster.moving) {
            monster.jumpSpeed = 0;
            monster.setWalking(false);
            return;
        }
        // Horizontal moves are chosen only when the vertical gap to the player exceeds a height.
        // Otherwise it moves vertically toward targetY, and it stops within the tolerance.
        if (monster.posX - targetX <= - monster.speedX / 2 + 2 && Math.abs(monster.posY - player.posY) > monster.speedY) {
            monster.dirX = 3;
        } else if (monster.posX - targetX > monster.speedX / 2 - 2 && Math.abs(monster.posY - player.posY) > monster.speedY) {
            monster.dirX = 2;
        } else if (monster.posY - targetY <= - monster.speedY / 2 + 2) {
            monster.dirX = 1;
        } else if (monster.posY - targetY > monster.speedY / 2 - 2) {
            monster.dirX = 0;
        } else {
            monster.setWalking(false);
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
            if (monster.state != 1 && monster.animStep >= 20) {
                if (DrawUtil.randomBetween(0, 100) > 50) {
                    return;
                }
                monster.animStep = 0;
                monster.dirX = (byte)DrawUtil.randomBetween(0, 3);
                // rowOffset is static, so every new walk changes the limit for all monsters.
                rowOffset = (byte)DrawUtil.randomBetween(6, 10);
                monster.setState(1);
            } else if (monster.animStep >= rowOffset || !monster.moving) {
                monster.setWalking(false);
            }
        } else if (monster.animStep >= 10) {
            // wandered too far from home: walk back
            monster.returning = true;
            // state is assigned directly rather than through setState.
            monster.state = 1;
            monster.moveTo(monster.homeX, monster.homeY);
        }
    }

    public void useSkill(Monster monster, int skill) {
        // While enabled3 is false only skill 7 runs. Unknown skills do nothing.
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
