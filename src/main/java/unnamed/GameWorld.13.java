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
        int j = effects2.size();

        int index;
        SkillEffect effect;
        for (index = 0; index < j; ++index) {
            effect = (SkillEffect) effects2.elementAt(index);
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
                if (actors[k] != null && actors[k].facingRight) {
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
        // The bar width scales with hp2 / maxHp2, and the next one with energy / maxEnergy. Both
        // maxima must be nonzero.
        SpriteLoader.drawTile(45, x + 53, y + 9, 0, 0, player.hp2 * size / player.maxHp2, SpriteLoader.getHeight(45), 0, 0, 5000);
        size = SpriteLoader.getWidth(119);
        SpriteLoader.drawTile(119, x + 55, y + 24, 0, 0, player.energy * size / player.maxEnergy, SpriteLoader.getHeight(119), 0, 0, 5000);
        DrawUtil.drawDigitStringAligned(147, "" + player.hp2 + "/" + player.maxHp2, x + 93, y + 4, 6, 7, 5000, -1, 0);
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
        state4 = 2;
        cameraTarget = player;
    }

    /**
     * Clears the location counters and sets locationChanged. isCastle is true only for an exact
     * match of the name.
     */
    public static void setLocationName(String name) {
        defaultMapLabel = name;
        locationStateA = 0;
        locationStateB = 0;
        locationStateC = 0;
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
     * loader expects.
     */
    public void saveGame(int slot) {
        readStream = new RecordStream();
        RecordStream.delete(savePrefix + slot);
        readStream.open(savePrefix + slot, 6);
        writeMapData(readStream);
        writeGameData(readStream);
        saveWorld(readStream);

        try {
            readStream.writeUTF(ScriptManager.currentScript);
            // While the cursor is hidden, the saved cursor state is written in place of
            // autoScroll. A reload therefore restores the value from before the cursor was hidden.
            if (GameCanvas.cursorHidden) {
                readStream.writeBoolean(GameCanvas.savedCursorState);
            } else {
                readStream.writeBoolean(autoScroll);
            }

            readStream.writeBoolean(critShown);
            int count;
            int i;
            short[] entry;
            if (critShown) {
                // The count is written as a single byte, so only its low 8 bits are kept. Each
                // entry is four shorts.
                count = equipList.size();
                readStream.writeByte(count);

                for (i = 0; i < count; ++i) {
                    entry = (short[]) equipList.elementAt(i);
                    readStream.writeShort(entry[0]);
                    readStream.writeShort(entry[1]);
                    readStream.writeShort(entry[2]);
                    readStream.writeShort(entry[3]);
                }
            }

            readStream.writeUTF(GameCanvas.musicPath);
            readStream.writeBoolean(attributeBonus);
            readStream.writeShort(gold2);
            readStream.writeBoolean(critChance);
            readStream.writeBoolean(soundOn);
        } catch (IOException e) {
            e.printStackTrace();
        }

        readStream.close();
        // The slot label is built after the record is closed, from the current level and map
        // label.
        names[slot] = "\u7b49\u7ea7 " + player.level + "   " + defaultMapLabel;
        System.out.println("-----" + defaultMapLabel);
        saveGame();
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
                    stream.writeShort(Item.equippedItems[n].accel);
                    stream.writeByte(Item.equippedItems[n].quality);
                    if (Item.equippedItems[n].state == 0) {
                        stream.writeShort(Item.equippedItems[n].attackPower);
                        stream.writeShort(Item.equippedItems[n].magicDamage);
                        stream.writeShort(Item.equippedItems[n].hpBonus);
                        stream.writeByte(Item.equippedItems[n].maxCombo);
                        stream.writeByte(Item.equippedItems[n].tiles[0]);
                    } else if (Item.equippedItems[n].state == 1) {
                        stream.writeShort(Item.equippedItems[n].defense2);
                        stream.writeByte(Item.equippedItems[n].maxCombo);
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
                    stream.writeShort(Item.weaponBag[i].accel);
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
                        stream.writeShort(Item.weaponBag[i].hpBonus);
                        stream.writeByte(Item.weaponBag[i].maxCombo);
                        stream.writeByte(Item.weaponBag[i].tiles[0]);
                    } else if (Item.weaponBag[i].state == 1) {
                        stream.writeShort(Item.weaponBag[i].defense2);
                        stream.writeByte(Item.weaponBag[i].maxCombo);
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
                    stream.writeShort(Item.bag[i].accel);
                    if (Item.bag[i].state == 4) {
                        stream.writeInt(Item.bag[i].amount);
                    } else {
                        stream.writeInt(Item.bag[i].quality);
                    }

                    // Bag entries keep only attackPower or defense2, unlike weapon bag entries, so
                    // the two record layouts differ.
                    if (Item.bag[i].state == 0) {
                        stream.writeShort(Item.bag[i].attackPower);
                    } else if (Item.bag[i].state == 1) {
                        stream.writeShort(Item.bag[i].defense2);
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
                    stream.writeShort(item.accel);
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
                    stream.writeShort(item.accel);
                    stream.writeByte(item.count);
                }
            }

            stream.writeInt(Item.spentGold);
            stream.writeInt(Item.goldLockB);

            // Only the level fields are written, with no count in front, so the reader depends on
            // GameData.levels having the same length.
            for (int i = 0; i < GameData.levels.length; ++i) {
                stream.writeBoolean(GameData.levels[i].visited);
                stream.writeByte(GameData.levels[i].tier);
                stream.writeByte(GameData.levels[i].rank);
                stream.writeShort(GameData.levels[i].cost);
                stream.writeShort(GameData.levels[i].score);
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
                        Item.equippedItems[i].hpBonus = stream.readShort();
                        Item.equippedItems[i].maxCombo = stream.readByte();
                        Item.equippedItems[i].tiles = new short[1];
                        Item.equippedItems[i].tiles[0] = (short) stream.readByte();
                    } else if (Item.equippedItems[i].state == 1) {
                        Item.equippedItems[i].defense2 = stream.readShort();
                        Item.equippedItems[i].maxCombo = stream.readByte();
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
                        Item.weaponBag[i].hpBonus = stream.readShort();
                        Item.weaponBag[i].maxCombo = stream.readByte();
                        Item.weaponBag[i].tiles = new short[1];
                        Item.weaponBag[i].tiles[0] = (short) stream.readByte();
                    } else if (Item.weaponBag[i].state == 1) {
                        Item.weaponBag[i].defense2 = stream.readShort();
                        Item.weaponBag[i].maxCombo = stream.readByte();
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
                        Item.bag[i].defense2 = stream.readShort();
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
            // The level count is not stored. prepareLevels must run first so that GameData.levels
            // has the length the save was written with.
            GameData.prepareLevels();

            for (int i = 0; i < GameData.levels.length; ++i) {
                GameData.levels[i].visited = stream.readBoolean();
                GameData.levels[i].tier = stream.readByte();
                GameData.levels[i].rank = stream.readByte();
                GameData.levels[i].cost = stream.readShort();
                GameData.levels[i].score = stream.readShort();
            }

            GameData.finishLevels();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
