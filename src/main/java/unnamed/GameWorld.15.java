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
     * field added, removed or retyped in one method must change in the other.
     */
    public static void saveGame() {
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
            s.writeByte(Item.potionType);
            s.writeByte(Item.ammoType);
            s.writeByte(Item.gemType);
            s.writeBoolean(Item.inSession);
            s.writeBoolean(Item.paused);
            s.writeBoolean(musicOn2);
            s.writeBoolean(musicOn);
            s.writeInt(gold);
            s.writeInt(exp);
            s.writeInt(level);
            s.writeInt(hp);
            s.writeInt(criticalBaseChance);
            s.writeInt(maxHp);
            s.writeInt(maxMp);
            s.writeInt(attack);
            s.writeInt(defense);
            s.writeBoolean(criticalEnabled);
            s.writeInt(criticalBonus);
            s.writeBoolean(cleanup);
            s.writeInt(splashBonus);
            // Each monster is stored as its id and invulnerable flag only. loadGame rebuilds the
            // rest through loadEnemy.
            s.writeInt(GameData.eventQueue.size());

            for (int i = 0; i < GameData.eventQueue.size(); i++) {
                Monster monster = (Monster) GameData.eventQueue.elementAt(i);
                s.writeShort(monster.accel);
                s.writeBoolean(monster.invulnerable);
            }

            s.writeInt(GameData.messageQueue.size());

            for (int i = 0; i < GameData.messageQueue.size(); i++) {
                Item item = (Item) GameData.messageQueue.elementAt(i);
                s.writeShort(item.accel);
                s.writeBoolean(item.active);
            }

            s.writeInt(GameData.dialogQueue.size());

            for (int i = 0; i < GameData.dialogQueue.size(); i++) {
                Item item = (Item) GameData.dialogQueue.elementAt(i);
                s.writeShort(item.accel);
                s.writeBoolean(item.active);
            }

            s.close();
        } catch (Exception err) {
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
                Item.potionType = s.readByte();
                Item.ammoType = s.readByte();
                Item.gemType = s.readByte();
                Item.inSession = s.readBoolean();
                Item.paused = s.readBoolean();
                musicOn2 = s.readBoolean();
                musicOn = s.readBoolean();
                gold = s.readInt();
                exp = s.readInt();
                level = s.readInt();
                hp = s.readInt();
                criticalBaseChance = s.readInt();
                maxHp = s.readInt();
                maxMp = s.readInt();
                attack = s.readInt();
                defense = s.readInt();
                criticalEnabled = s.readBoolean();
                criticalBonus = s.readInt();
                cleanup = s.readBoolean();
                splashBonus = s.readInt();
                GameData.eventQueue.removeAllElements();

                int count = s.readInt();
                for (int i = 0; i < count; i++) {
                    short typeIndex = s.readShort();
                    Monster monster = new Monster(GameCanvas.mapScene);
                    monster.loadEnemy(typeIndex);
                    monster.invulnerable = s.readBoolean();
                    GameData.eventQueue.addElement(monster);
                }

                GameData.messageQueue.removeAllElements();
                count = s.readInt();
                for (int i = 0; i < count; i++) {
                    // Items are created with first argument 0 and depot items with 1, matching the
                    // two lists saveGame writes.
                    Item item = Item.createItem(0, s.readShort(), 0);
                    item.active = s.readBoolean();
                    GameData.messageQueue.addElement(item);
                }

                GameData.dialogQueue.removeAllElements();
                count = s.readInt();
                for (int i = 0; i < count; i++) {
                    Item item = Item.createItem(1, s.readShort(), 0);
                    item.active = s.readBoolean();
                    GameData.dialogQueue.addElement(item);
                }

                s.close();
            } catch (Exception err) {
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
                SkillEffect.skillIcon1Sprite.setAction(skillSlots[i].hitCount);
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
        int innerH2 = t + h - outerThick - innerTop;

        GameData.fillLayers(l, t, w, h, outerColors);
        GameData.fillLayers(l + outerThick, t + outerThick, w - outerThick * 2, innerH, new int[]{6579300, 2237213});
        GameData.fillLayers(l + outerThick, innerTop, w - outerThick * 2, innerH2, new int[]{6579300, 2237213});

        // The text area stops one font height plus 8 above the body bottom, leaving room for the
        // accept and cancel labels drawn at t + h - 6.
        SpriteLoader.setClip(l + outerThick + 3, innerTop + 2, w - outerThick * 2 - 6,
                     innerH2 - 6 - GameCanvas.fontHeight - 2);

        if (dialogOpen) {
            DrawUtil.drawText(dialogText, l + outerThick + 3, innerTop + 2, w - outerThick * 2 - 6,
                         innerH2 - 6 - GameCanvas.fontHeight - 2, 0, -1);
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
