    /**
     * Restores a saved game one phase per call, so every read must follow the same order as the
     * data was written. Phases 2, 6 and 8 read nothing. When critChance is already set, a
     * shorter record is read and the stream is left open.
     */
    private void animateIntroEnd() {
        try {
            switch (phase) {
                case 1:
                    SpriteLoader.clearCache();
                    DrawUtil.clearScenes();
                    // critChance picks the record shape: set means a short record where only
                    // experience is read for the player and the long block in phase 10 is skipped.
                    if (!critChance) {
                        loadGame();
                    }
                    inputLocked = false;
                    isCastle = false;
                    busy = false;
                    showBalls = false;
                    rolled = false;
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
                    gold2 = 0;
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
                    // animateIntroStart phase 5.
                    mapMinX = readStream.readShort();
                    mapMinY = readStream.readShort();
                    mapMaxX = readStream.readShort();
                    mapMaxY = readStream.readShort();
                    flagFrame = readStream.readBoolean();
                    coinTotal = readStream.readShort();
                    gridHeight = readStream.readShort();
                    cooldownTimer = readStream.readShort();
                    gridOffsetY = readStream.readShort();
                    break;
                case 7:
                    if (player == null) {
                        createPlayer();
                    }
                    player.setPos(readStream.readShort(), readStream.readShort());
                    player.direction = readStream.readByte();
                    player.locked = readStream.readBoolean();
                    DrawUtil.musicOn = readStream.readBoolean();
                    player.setAction(4);
                    if (!critChance) {
                        // The full player record is read only for the long save shape. The short
                        // shape holds just the experience int.
                        readPlayerData(readStream);
                    } else {
                        player.exp = readStream.readInt();
                    }
                    setFlying(player.locked, false);
                    player.setActive(true);
                    loadQuests(readStream);
                    break;
                case 9:
                    readSections(readStream);
                    break;
                case 10:
                    enemiesActive = true;
                    setMode(1);
                    centerCamera();
                    lockedFlag = readStream.readBoolean();
                    autoSave = readStream.readBoolean();
                    canAttack = readStream.readBoolean();
                    GameData.autoRecover = readStream.readBoolean();
                    actionFlagA = readStream.readBoolean();
                    actionFlagB = readStream.readBoolean();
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
                        GameData.cache.clear();
                        // The map count is a signed byte, so at most 127 maps are read. A negative
                        // count reads none.
                        byte len = readStream.readByte();
                        for (int i = 0; i < len; i++) {
                            String mapKey = readStream.readUTF();
                            int size = readStream.readInt();
                            int size2 = readStream.readInt();
                            // Each map is written row by row, size rows of size2 booleans. For
                            // example, 3 by 4 is 12 booleans after the two ints.
                            boolean targ[][] = new boolean[size][size2];
                            for (int j = 0; j < size; j++) {
                                for (int k = 0; k < size2; k++) {
                                    targ[j][k] = readStream.readBoolean();
                                }
                            }
                            GameData.cache.put(mapKey, targ);
                        }
                        // A byte of 1 means a grid follows. Any other value means no grid, and the
                        // previous dialogFlags is kept.
                        if (readStream.readByte() == 1) {
                            GameData.dialogFlags = new boolean[readStream.readInt()][readStream.readInt()];
                            for (int i = 0; i < GameData.dialogFlags.length; i++) {
                                for (int j = 0; j < GameData.dialogFlags[0].length; j++) {
                                    GameData.dialogFlags[i][j] = readStream.readBoolean();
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
                        idsA = new int[0];
                        idsB = new int[0];
                        idNames = new String[0];
                        // The three arrays share one count and are written as a block: all idsA,
                        // then all idsB, then all names. A count of zero or less leaves all three
                        // empty.
                        int tnt = readStream.readInt();
                        if (tnt > 0) {
                            idsA = new int[tnt];
                            idsB = new int[tnt];
                            idNames = new String[tnt];
                            for (int i = 0; i < idsA.length; i++) {
                                idsA[i] = readStream.readInt();
                            }
                            for (int i = 0; i < idsB.length; i++) {
                                idsB[i] = readStream.readInt();
                            }
                            for (int i = 0; i < idNames.length; i++) {
                                idNames[i] = readStream.readUTF();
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
                            judgedEnemy = findQuestById(readStream.readShort());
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
                    critShown = readStream.readBoolean();
                    if (critShown) {
                        equipList = new Vector();
                        byte len = readStream.readByte();
                        for (int i = 0; i < len; i++) {
                            short[] edit = {readStream.readShort(), readStream.readShort(), readStream.readShort(), readStream.readShort()};
                            equipList.addElement(edit);
                        }
                    }
                    camera.loadTileSets();
                    GameCanvas.playMusic(readStream.readUTF(), -1);
                    // This boolean only chooses between backDuration and view 0. The view mode
                    // itself is not stored here.
                    if (readStream.readBoolean()) {
                        setShake(backDuration);
                    } else {
                        setShake(0);
                    }
                    // The short works only as a flag. The pause uses the current pauseDuration,
                    // pauseTicks and pauseMode, not values from the stream.
                    if (readStream.readShort() > 0) {
                        setPause(pauseDuration, pauseTicks, pauseMode);
                    }
                    // critChance is read last, so the record shape chosen at the start of
                    // this load comes from the previous value. The stream is closed only on the
                    // long shape.
                    if (!critChance) {
                        critChance = readStream.readBoolean();
                        soundOn = readStream.readBoolean();
                        // musicOn2 wins over the stored soundOn.
                        if (musicOn2) {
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
    private void animateIntroStart() {
        switch (phase) {
            case 1:
                SpriteLoader.clearCache();
                alwaysMove = false;
                drawSky = false;
                inputLocked = false;
                isCastle = false;
                busy = false;
                showBalls = false;
                rolled = false;
                setShake(0, 2, 0);
                gold2 = 0;
                attributeBonus = false;
                autoSave = true;
                GameData.autoRecover = true;
                canMove = true;
                particlePos = null;
                particleSpeed = null;
                particleLife = null;
                // Outside an event call, the pending save-confirm state and the cached "event"
                // stream are dropped. The flag is cleared afterwards, so it affects only one load.
                if (!dirty2) {
                    critChance = false;
                    RecordStream.evictCache("event");
                }
                dirty2 = false;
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
                // mapMaxX and cooldownTimer start from the map's pixelWidth, and mapMaxY and
                // gridOffsetY from its pixelHeight. The rest start at zero.
                mapMaxX = camera.pixelWidth;
                mapMaxY = camera.pixelHeight;
                flagFrame = false;
                gridOffsetY = camera.pixelHeight;
                cooldownTimer = camera.pixelWidth;
                gridHeight = 0;
                coinTotal = 0;
                showTitle = enemyLoadEnabled;
                enemyLoadEnabled = true;
                break;
            case 8:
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
                // Enemy activity is restored from previousLoaded instead of being forced on as the
                // save-load path does.
                enemiesActive = previousLoaded;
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
        a.drawLayer = 16;
        a.drawOrder = 8;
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
        // No cast happens in control states 4 or 5, or while the player's actionState is 1. When
        // suspended, the call cancels the active skill instead.
        if (Monster.controlState != 5 && Monster.controlState != 4 && player.actionState != 1) {
            if (hideUi) {
                cancelSkill();
                return;
            }
            // While companion is set, no other cast can start. slot must be 0 to 3 to index
            // skillSlots.
            if (canAttack && !player.locked && companion == null) {
                if (skillSlots[slot] != null && player.actionState != 3 && companion == null) {
                    SkillEffect skill = new SkillEffect(this, player);
                    skill.applySkill(skillSlots[slot].skillId);
                    Unit data = GameData.findSkill(GameData.lifeSkills, skillSlots[slot].skillId);
                    skill.manaCost = data.cost;
                    skill.damage = data.harm;
                    // The mana check applies only when mana costs are enabled. The notice is shown
                    // only if no other notice is queued, so repeated presses don't stack it.
                    if (player.energy < skill.manaCost && DrawUtil.musicOn) {
                        if (GameCanvas.logLines.size() == 0) {
                            GameCanvas.showWordCue("魔法值不够", 2000, 500);
                        }
                    } else {
                        skillSlots[slot].used = true;
                        SkillEffect.current.select(0);
                        companion = skill;
                        player.changeState(3);
                        // duration 0 uses pose 0. Every other skill uses pose 4.
                        if (companion.duration == 0) {
                            player.animStep = 0;
                        } else {
                            player.animStep = 4;
                        }
                        player.castTimer = 5;
                        player.moving = false;
                        if (DrawUtil.musicOn) {
                            player.changeEnergy(-companion.manaCost);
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
        // Banner timing with 17 colours: actionByte grows by 10 per frame and is clamped at 33
        // (10, 20, 30, 33). shakeOffset counts every frame, so shrinking starts once it passes 10.
        if (!shakeEnabled) {
            return;
        }
        // grow the banner, hold it, then shrink it away
        if (shakeOffset > 10) {
            // The banner shrinks by 10 per frame, for example 33, 23, 13, 3, -7. The leftover
            // value is not reset, so the next banner grows from it.
            actionByte -= 10;
            if (actionByte <= 0) {
                shakeEnabled = false;
                shakeOffset = 0;
            }
        } else if (actionByte < colorTable.length * 2) {
            actionByte += 10;
            if (actionByte > colorTable.length * 2 - 1) {
                actionByte = (byte) (colorTable.length * 2 - 1);
            }
        }
        short top = (short) (GameCanvas.screenHeight / 4 + 10);
        for (int i = 0; i < colorTable.length; i++) {
            // Band i is 2*i pixels shorter than the one before it. Bands are centred on top and
            // drawn in order, so later colours sit inside earlier ones. On a 320-pixel-high
            // screen, top is 90.
            int height = actionByte - 2 * i;
            if (height > 0) {
                SpriteLoader.drawRect((byte) 1, -2, top - height / 2, GameCanvas.screenWidth + 4, height, true, 0, colorTable[i], 5000);
            }
        }
        System.out.println("----------------------升级");
        if (dropSprite == null) {
            dropSprite = SpriteLoader.loadSprite("update.sprite", "update", DrawUtil.debugMode);
        }
        dropSprite.tick();
        dropSprite.drawAt(GameCanvas.screenWidth / 2, top + colorTable.length / 2 + 8, 5000);
        // The sprite is dropped when the banner ends so that the next banner loads it again.
        if (!shakeEnabled) {
            dropSprite = null;
        } else {
            shakeOffset++;
        }
    }

    public void setSliding(boolean sliding) {
        GameWorld.spawnFlag = sliding;
        // Resetting the hold count gives each slide the full pause at its furthest point.
        pauseMax = 0;
    }

    public void drawSlide(Graphics graphics) {
        // Once the count is above 5, the timer runs until it passes 30, then the count is cleared.
        // Setting the timer to 40 means a later streak above 5 is cleared on the next call unless
        // comboTimer is lowered elsewhere.
        if (comboCount > 5 && comboTimer++ > 30) {
            comboCount = 0;
            comboTimer = 40;
        }
        if (spawnFlag) {
            int step = SpriteLoader.getWidth(1);
            if (firstFrame) {
                // The slide moves half a line height per frame. It is clamped at minus one line
                // height, and each clamped frame adds to the hold. With a step of 20, the offsets
                // go -10, -20, then clamp at -20.
                if ((startX -= step / 2) < -step) {
                    startX = (short) -step;
                    pauseMax++;
                }
                // After 11 held frames the slide reverses. Reaching offset 0 ends the slide and
                // re-arms firstFrame.
                if (pauseMax > 10) {
                    firstFrame = false;
                }
            } else if ((startX += step / 2) >= 0) {
                startX = 0;
                firstFrame = true;
                setSliding(false);
            }
            // At offset 0 the image starts at the right screen edge. The y position scales 99 by
            // screen height over 320.
            startY = (short) (GameCanvas.screenWidth + startX);
            SpriteLoader.drawIcon(1, startY, 99 * GameCanvas.screenHeight / 320, 0, 0, 5000);
        }
    }
