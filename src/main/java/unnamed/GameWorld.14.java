   /**
    * Writes the whole save record. The order and width of each field is the save layout, and the
    * loading side must read exactly the same sequence. Any exception is printed and ends writing
    * wherever it happened, so the stream keeps a partial record.
    */
   private void writeMapData(RecordStream stream) {
      try {
         stream.writeBoolean(enemyLoadEnabled);
         stream.writeUTF(levelName);
         stream.writeUTF(currentMapLabel);
         stream.writeUTF(defaultMapLabel);
         stream.writeUTF(mapTitle);
         stream.writeShort(mapMinX);
         stream.writeShort(mapMinY);
         stream.writeShort(mapMaxX);
         stream.writeShort(mapMaxY);
         stream.writeBoolean(flagFrame);
         stream.writeShort(coinTotal);
         stream.writeShort(gridHeight);
         stream.writeShort(cooldownTimer);
         stream.writeShort(gridOffsetY);
         stream.writeShort(player.posX);
         stream.writeShort(player.posY);
         stream.writeByte(player.direction);
         stream.writeBoolean(player.locked);
         stream.writeBoolean(DrawUtil.musicOn);
         this.writePlayerData(stream);
         this.saveQuests(stream);
         writeAllSections(stream);
         stream.writeBoolean(lockedFlag);
         stream.writeBoolean(autoSave);
         stream.writeBoolean(canAttack);
         stream.writeBoolean(GameData.autoRecover);
         stream.writeBoolean(actionFlagA);
         stream.writeBoolean(actionFlagB);
         stream.writeInt(revision);
         stream.writeBoolean(backToTown);
         if (backToTown) {
            stream.writeUTF(customTitle);
            stream.writeUTF(customSubtitle);
            stream.writeShort(backPlayerX);
            stream.writeShort(backPlayerY);
            stream.writeByte(backPlayerDir);
         }

         stream.writeUTF(GameData.inputText);
         stream.writeUTF(GameData.areaInfo);
         // The number of grids is written in a single byte, and the reader must read it at that
         // same width.
         stream.writeByte(GameData.cache.size());
         Enumeration e = GameData.cache.keys();
         int i;
         int j;
         if (e != null) {
            while(e.hasMoreElements()) {
               String key = (String)e.nextElement();
               stream.writeUTF(key);
               boolean[][] grid = (boolean[][])GameData.cache.get(key);
               stream.writeInt(grid.length);
               // Every row is assumed to have row 0's length. A grid with no rows throws here, and
               // writing stops partway through the record.
               stream.writeInt(grid[0].length);

               for(i = 0; i < grid.length; ++i) {
                  for(j = 0; j < grid[0].length; ++j) {
                     stream.writeBoolean(grid[i][j]);
                  }
               }
            }
         }

         // A 0 byte marks the absence of a wall grid. A 1 byte is followed by its size and cells.
         if (GameData.dialogFlags == null) {
            stream.writeByte(0);
         } else {
            stream.writeByte(1);
            stream.writeInt(GameData.dialogFlags.length);
            stream.writeInt(GameData.dialogFlags[0].length);

            for(i = 0; i < GameData.dialogFlags.length; ++i) {
               for(j = 0; j < GameData.dialogFlags[0].length; ++j) {
                  stream.writeBoolean(GameData.dialogFlags[i][j]);
               }
            }
         }

         stream.writeShort(this.bgOffsetX);
         stream.writeShort(this.bgOffsetY);
         stream.writeUTF(this.mapDescription);
         stream.writeByte(this.mapFlag);
         stream.writeShort(this.viewX);
         stream.writeShort(this.viewY);
         stream.writeShort(this.viewZ);
         stream.writeShort(this.viewWidth);
         stream.writeShort(messageWidth);
         stream.writeBoolean(drawSky);
         stream.writeBoolean(canAttackFreely);
         // Only this length is stored. idsB and idNames are written with no count of their own, so
         // the reader must take all three lengths from this one value.
         stream.writeInt(this.idsA.length);
         if (this.idsA != null && this.idsA.length > 0) {
            for(i = 0; i < this.idsA.length; ++i) {
               stream.writeInt(this.idsA[i]);
            }

            for(i = 0; i < this.idsB.length; ++i) {
               stream.writeInt(this.idsB[i]);
            }

            for(i = 0; i < this.idNames.length; ++i) {
               stream.writeUTF(this.idNames[i]);
            }
         }

         if (this.enemyIds != null) {
            stream.write(1);
            stream.writeInt(this.enemyIds.length);

            for(i = 0; i < this.enemyIds.length; ++i) {
               stream.writeInt(this.enemyIds[i]);
            }
         } else {
            stream.write(0);
         }

         stream.writeShort(enemyNum);
         stream.writeShort(enemyNumById);
         stream.writeUTF(this.judgeKey);
         // Only whether a judge script exists is saved, not its contents.
         if (judgeScript != null) {
            stream.writeByte(1);
         } else {
            stream.writeByte(0);
         }

         stream.writeShort(hpPercent);
         // A presence byte comes first, and when an enemy is present its posY and minHp follow.
         if (judgedEnemy != null) {
            stream.writeByte(1);
            stream.writeShort(judgedEnemy.posY);
            stream.writeShort(judgedEnemy.minHp);
         } else {
            stream.writeByte(0);
         }

         // Every skill slot writes a presence byte, and filled slots add the skill id as a byte.
         // The slot count is fixed by the array length.
         for(i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] != null) {
               stream.writeByte(1);
               stream.writeByte(this.skillSlots[i].skillId);
            } else {
               stream.writeByte(0);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void writePlayerData(RecordStream stream) {
      try {
         stream.writeUTF(player.displayName);
         stream.writeShort(player.level);
         stream.writeInt(player.exp);
         stream.writeShort(player.hp);
         stream.writeInt(player.nextLevelExp);
         stream.writeShort(player.maxHp);
         stream.writeShort(player.energy);
         stream.writeShort(player.maxEnergy);
         stream.writeShort(player.attack);
         stream.writeShort(player.defense);
         stream.writeShort(player.agilityLevel);
         stream.writeShort(player.luck);
         stream.writeShort(player.gold);
         stream.writeShort(player.attackBonus);
         stream.writeShort(player.defenseBonus);
         stream.writeShort(player.critRate);
         stream.writeShort(player.dodgeRate);
         stream.writeShort(player.hitRate);
         stream.writeShort(player.moveSpeed);

         int i;
         // These fixed-size tables are written without counts. readPlayerData reads the same
         // number of entries back from each array's length, so the lengths must match between save
         // and load.
         for(i = 0; i < actionTable.length; ++i) {
            stream.writeByte(actionTable[i]);
         }

         // This is a constant placeholder. readPlayerData reads it and discards it, so it only
         // keeps the layout.
         stream.writeShort(1);
         stream.writeByte(player.skillPoints);

         for(i = 0; i < bonusPoints.length; ++i) {
            stream.writeShort(bonusPoints[i]);
         }

         for(i = 0; i < layerFlagsC.length; ++i) {
            stream.writeShort(layerFlagsC[i]);
         }

         for(i = 0; i < flags.length; ++i) {
            stream.writeShort(flags[i]);
         }

         // readPlayerData reads these two strings back in this order, weapon first and then
         // effect.
         stream.writeUTF(player.bodySprite.imagePath);
         stream.writeUTF(player.overlaySprite.imagePath);
         stream.writeByte(Monster.bonusMode);
         stream.writeShort(Monster.killCount);
         stream.writeShort(Monster.deathCount);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the hero with a fixed size of 16x10 and full energy of 100, then passes it to
    * setMainQuest.
    */
   public void createPlayer() {
      Monster hero = new Monster(this);
      hero.speedY = 10;
      hero.speedX = 16;
      hero.maxEnergy = 100;
      hero.energy = 100;
      hero.sprite = SpriteLoader.loadSprite("/actor1.sprite", "/actor1.png");
      hero.setBodySprite(SpriteLoader.loadSprite("/sword.sprite", "sword0_5", DrawUtil.debugMode));
      hero.setOverlaySprite(SpriteLoader.loadSprite("/effect.sprite", "effect_5_9", DrawUtil.debugMode));
      hero.initStats();
      this.setMainQuest(hero);
   }

   private void readPlayerData(RecordStream stream) {
      try {
         player.displayName = stream.readUTF();
         player.level = stream.readShort();
         player.exp = stream.readInt();
         player.hp = stream.readShort();
         player.nextLevelExp = stream.readInt();
         player.maxHp = stream.readShort();
         player.energy = stream.readShort();
         player.maxEnergy = stream.readShort();
         player.attack = stream.readShort();
         player.defense = stream.readShort();
         player.agilityLevel = stream.readShort();
         player.luck = stream.readShort();
         player.gold = stream.readShort();
         player.attackBonus = stream.readShort();
         player.defenseBonus = stream.readShort();
         player.critRate = stream.readShort();
         player.dodgeRate = stream.readShort();
         player.hitRate = stream.readShort();
         player.moveSpeed = stream.readShort();

         int i;
         for(i = 0; i < actionTable.length; ++i) {
            actionTable[i] = stream.readByte();
         }

         // This discards the placeholder short written by writePlayerData.
         stream.readShort();
         player.skillPoints = stream.readByte();

         for(i = 0; i < bonusPoints.length; ++i) {
            bonusPoints[i] = stream.readShort();
         }

         for(i = 0; i < layerFlagsC.length; ++i) {
            layerFlagsC[i] = stream.readShort();
         }

         for(i = 0; i < flags.length; ++i) {
            flags[i] = stream.readShort();
         }

         String weaponName = stream.readUTF();
         String effectName = stream.readUTF();
         System.out.println("effectpng: ------------------------------: " + effectName);
         // reload the weapon and effect sprites only when the saved weapon differs from the current one
         if (SpriteLoader.getImageIndex(weaponName) != player.bodySprite.imageIndex) {
            // The old weapon and effect images are unlocked and freed before the replacements are
            // loaded.
            SpriteLoader.unlockImage(player.bodySprite.imageIndex);
            SpriteLoader.unlockImage(player.overlaySprite.imageIndex);
            SpriteLoader.freeImage(player.bodySprite.imageIndex);
            SpriteLoader.freeImage(player.overlaySprite.imageIndex);
            player.setBodySprite(SpriteLoader.loadSprite("/sword.sprite", weaponName, DrawUtil.debugMode));
            player.setOverlaySprite(SpriteLoader.loadSprite("/effect.sprite", effectName, DrawUtil.debugMode));
            // When the frame cache is on, the effect image is prepared with its palette. Otherwise
            // it is prepared plainly.
            if (DrawUtil.debugMode) {
               SpriteLoader.usePalette(player.overlaySprite.imageIndex, player.overlaySprite.partRects);
            } else {
               SpriteLoader.prepareImage(player.overlaySprite.imageIndex);
            }

            player.setAction(4);
            player.setAction(player.sprite.getAction());
         }

         Monster.bonusMode = stream.readByte();
         Monster.killCount = stream.readShort();
         Monster.deathCount = stream.readShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The section order is part of the save layout. readSections reads a section at each of these
    * same positions.
    */
   private static void writeAllSections(RecordStream stream) {
      writeNpcs(stream);
      writeActors(stream);
      writeObstacles(stream);
      writeLabels(stream);
      writeZones(stream);
      writeTriggers(stream);
   }

   private static void writeTriggers(RecordStream stream) {
      try {
         int i = balls.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Actor actor = (Actor)balls.elementAt(j);
            stream.writeShort(actor.posX);
            stream.writeShort(actor.posY);
            stream.writeShort(actor.getFrameCount());

            // readTriggers reads exactly four tile values back for each entry, so every tiles
            // array must hold four shorts for the stream to stay aligned.
            for(int k = 0; k < actor.tiles.length; ++k) {
               stream.writeShort(actor.tiles[k]);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void readTriggers(RecordStream stream) {
      try {
         // The list is emptied first, so loading replaces the current triggers instead of adding
         // to them.
         balls.removeAllElements();
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            short x = stream.readShort();
            short y = stream.readShort();
            short w = stream.readShort();
            short[] arr = new short[4];

            for(int j = 0; j < arr.length; ++j) {
               arr[j] = stream.readShort();
            }

            // The third value written for each entry, the frame count, is passed last, after the
            // four tile values.
            addBox(x, y, arr[0], arr[1], arr[2], arr[3], w);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeZones(RecordStream stream) {
      try {
         int count = dropList.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            Actor actor = (Actor)dropList.elementAt(i);
            stream.writeShort(actor.posX);
            stream.writeShort(actor.posY);
            stream.writeByte(actor.accel);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeActors(RecordStream stream) {
      try {
         int count = effects.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            Monster actor = (Monster)effects.elementAt(i);
            stream.writeBoolean(actor.removed);
            if (!actor.removed) {
               stream.writeShort(actor.posX);
               stream.writeShort(actor.posY);
               stream.writeByte(actor.direction);
               stream.writeShort(actor.tileX);
               stream.writeShort(actor.tileY);
               stream.writeByte(actor.sprite.getAction());
               if (actor.weaponTypes != null) {
                  stream.writeByte(1);
                  stream.writeByte(actor.weaponTypes[0]);
               } else {
                  // With no weapon type, two zero bytes take the place of the flag and the type.
                  // The fixed zero written below then completes the entry. In both branches three
                  // bytes follow, and readActors always consumes exactly those three.
                  stream.writeByte(0);
                  stream.writeByte(0);
               }

               stream.writeByte(0);
               stream.writeByte(actor.summonType);
               stream.writeByte(actor.reviveCount);
               stream.writeBoolean(actor.awake);
               stream.writeInt(actor.spawnTime);
               stream.writeShort(actor.reviveDelay);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void writeLabels(RecordStream stream) {
      try {
         stream.writeUTF(lastDialogKey);
         int i = hiddenList.size();
         // entries are kept in groups of four: name, x, y, label
         stream.writeShort(i / 4);

         for(int j = 0; j < i; j += 4) {
            stream.writeUTF((String)hiddenList.elementAt(j));
            // Entries 1 and 2 of each group must be Integer objects, or the cast throws.
            stream.writeShort((Integer)hiddenList.elementAt(j + 1));
            stream.writeShort((Integer)hiddenList.elementAt(j + 2));
            stream.writeUTF((String)hiddenList.elementAt(j + 3));
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeNpcs(RecordStream stream) {
      try {
         int count = enemies.size();
         stream.writeShort(count);

         for(int i = 0; i < count; ++i) {
            ScriptedActor npc = (ScriptedActor)enemies.elementAt(i);
            stream.writeShort(npc.actorId);
            stream.writeUTF(npc.scriptName);
            if (npc.sprite != null) {
               stream.writeByte(1);
               stream.writeUTF(npc.sprite.resourcePath);
               stream.writeUTF(npc.sprite.imagePath);
               stream.writeByte(npc.sprite.getAction());
            } else {
               stream.writeByte(0);
            }

            stream.writeByte(npc.direction);
            // Animated NPCs store their patrol range in the two position slots. readNpcs always
            // loads these two shorts as the patrol range.
            if (npc.animated) {
               stream.writeShort(npc.patrolMinX);
               stream.writeShort(npc.patrolMaxX);
            } else {
               stream.writeShort(npc.posX);
               stream.writeShort(npc.posY);
            }

            stream.writeShort(npc.speedX);
            stream.writeShort(npc.speedY);
            stream.writeByte(npc.idleMin);
            stream.writeByte(npc.idleMax);
            stream.writeBoolean(npc.animated);
            if (npc.animated) {
               // The frame count comes from frameDurations. animFrames holds pairs, a name at 2k
               // and a byte array at 2k+1, so it needs at least twice that many entries.
               int j = npc.frameDurations.length;
               stream.writeByte(j);

               for(int k = 0; k < j; ++k) {
                  stream.writeUTF((String)npc.animFrames.elementAt(k * 2));
                  stream.writeByte(npc.frameDurations[k]);
                  byte[] arr = (byte[])npc.animFrames.elementAt(k * 2 + 1);
                  stream.writeByte(arr.length);

                  for(int l = 0; l < arr.length; ++l) {
                     stream.writeByte(arr[l]);
                  }
               }
            }

            stream.writeBoolean(npc.blockable);
            stream.writeShort(npc.routeId);
            stream.writeBoolean(npc.hasInteractAction);
            if (npc.hasInteractAction) {
               stream.writeUTF(npc.interactAction.imagePath);
               stream.writeUTF(npc.interactAction.resourcePath);
            }

            stream.writeBoolean(npc.lookActive);
            if (npc.lookActive) {
               stream.writeUTF(npc.lookAction.imagePath);
               stream.writeUTF(npc.lookAction.resourcePath);
               stream.writeByte(npc.lookAction.getAction());
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void writeObstacles(RecordStream stream) {
      try {
         int i = buildingVector.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Prop prop = (Prop)buildingVector.elementAt(j);
            // Props of this kind are saved as a lone 0 byte, and readObstacles does not recreate
            // them on load.
            if (prop.state5 == Prop.kindMtongB) {
               stream.writeByte(0);
            } else {
               stream.writeByte(1);
               stream.writeBoolean(prop.removed);
               if (!prop.removed) {
                  stream.writeShort(prop.variant);
                  stream.writeByte(prop.state5);
                  stream.writeUTF(prop.label);
                  stream.writeShort(prop.posX);
                  stream.writeShort(prop.posY);
                  stream.writeUTF(prop.sprite.resourcePath);
                  stream.writeUTF(prop.sprite.imagePath);
                  stream.writeShort(prop.getTileIndex());
                  stream.writeBoolean(prop.visible);
                  stream.writeShort(prop.lifeTicks);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readSections(RecordStream stream) {
      this.readNpcs(stream);
      this.readActors(stream);
      this.readObstacles(stream);
      this.readLabels(stream);
      this.readTileEdits(stream);
      readTriggers(stream);
   }

   private void readTileEdits(RecordStream stream) {
      try {
         short i = readStream.readShort();

         for(int j = 0; j < i; ++j) {
            short k = readStream.readShort();
            short l = readStream.readShort();
            int m = readStream.readByte();
            // The arguments go in reverse of the read order: the byte first, then the second
            // short, then the first short.
            addActor(m, l, k);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readActors(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            boolean removed = stream.readBoolean();
            if (!removed) {
               Monster actor = new Monster(this);
               // Removed actors were saved as only their flag, so nothing is built for them.
               actor.removed = false;
               short enemyId = stream.readShort();
               actor.loadEnemy(enemyId);
               actor.posY = stream.readShort();
               actor.direction = stream.readByte();
               actor.tileX = stream.readShort();
               actor.tileY = stream.readShort();
               // The position is set from the tile fields once they have been read.
               actor.setPos(actor.tileX, actor.tileY);
               byte action = stream.readByte();
               // Type 1 actors resume auto-moving, and the saved action byte is read but not
               // applied to them.
               if (actor.type == 1) {
                  actor.setAutoMove(true);
               } else {
                  actor.setAction(action);
               }

               // Either branch consumes two bytes after this flag, including the fixed zero that
               // writeActors writes after the weapon type. This keeps the stream aligned for the
               // aura byte that follows.
               byte weaponFlag = stream.readByte();
               if (weaponFlag == 1) {
                  actor.weaponTypes = new short[1];
                  actor.weaponTypes[0] = (short)stream.readByte();
                  stream.readByte();
               } else {
                  stream.readByte();
                  stream.readByte();
               }

               actor.setAura(stream.readByte());
               actor.reviveCount = stream.readByte();
               actor.awake = stream.readBoolean();
               actor.spawnTime = stream.readInt();
               actor.reviveDelay = stream.readShort();
               // Only type 5 actors with a saved weapon type get a spriteType: 5 for a negative
               // value and 7 otherwise.
               if (actor.weaponTypes != null && actor.type == 5) {
                  if (actor.weaponTypes[0] < 0) {
                     actor.spriteType = 5;
                  } else {
                     actor.spriteType = 7;
                  }

                  // This is the draw position offset by whole tiles from tileX. For example, tileX
                  // 100 and weaponTypes[0] 2 give 100 + 2*16 + 8 = 140. The result is narrowed to
                  // short.
                  actor.drawX = (short)(actor.tileX + actor.weaponTypes[0] * 16 + 8);
                  actor.setChargeTime(32);
               }

               addQuest(actor);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readLabels(RecordStream stream) {
      try {
         lastDialogKey = stream.readUTF();
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            String name = stream.readUTF();
            short x = stream.readShort();
            short y = stream.readShort();
            String lbl = stream.readUTF();
            addNamedArea(name, x, y, lbl);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readNpcs(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            ScriptedActor npc = new ScriptedActor(this);
            npc.actorId = stream.readShort();
            npc.scriptName = stream.readUTF();
            if (stream.readByte() == 1) {
               npc.sprite = SpriteLoader.loadSprite(stream.readUTF(), stream.readUTF());
               npc.sprite.setAction(stream.readByte());
            }

            npc.direction = stream.readByte();
            short minX = stream.readShort();
            short maxX = stream.readShort();
            npc.patrolMinX = minX;
            npc.patrolMaxX = maxX;
            npc.setPatrolRange(minX, maxX);
            npc.speedX = stream.readShort();
            npc.speedY = stream.readShort();
            npc.idleMin = stream.readByte();
            npc.idleMax = stream.readByte();
            if (stream.readBoolean()) {
               // Facing is reset only for NPCs saved with animation frames.
               npc.resetFacing(true);
               byte frameCount = stream.readByte();

               for(int j = 0; j < frameCount; ++j) {
                  String frameName = stream.readUTF();
                  byte duration = stream.readByte();
                  byte[] frames = new byte[stream.readByte()];

                  for(int k = 0; k < frames.length; ++k) {
                     frames[k] = stream.readByte();
                  }

                  npc.addFrames(frameName, duration, frames);
               }
            }

            npc.blockable = stream.readBoolean();
            npc.routeId = stream.readShort();
            // A route id of -1 means the NPC has no route. Any other value makes the route loop.
            if (npc.routeId != -1) {
               npc.routeLoop = true;
            }

            npc.hasInteractAction = stream.readBoolean();
            if (npc.hasInteractAction) {
               String path = stream.readUTF();
               // The first string is the image path, so it is passed second to loadSprite,
               // matching the resource-then-image order used elsewhere.
               npc.setInteractAction(SpriteLoader.loadSprite(stream.readUTF(), path));
            }

            npc.lookActive = stream.readBoolean();
            if (npc.lookActive) {
               // writeNpcs writes the image path first, so this variable holds the image path.
               // loadSprite receives the two strings in resource, image order.
               String resource = stream.readUTF();
               String image = stream.readUTF();
               byte mode = stream.readByte();
               npc.setLookMotion(SpriteLoader.loadSprite(image, resource), mode);
            }

            addNpc(npc);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readObstacles(RecordStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            byte flag = stream.readByte();
            // The boolean is read only when the flag byte is nonzero, because of the
            // short-circuit. This matches writeObstacles, which writes nothing after a 0 flag and
            // writes the removed boolean after a 1. Entries with flag 0 or removed set are skipped
            // and not rebuilt.
            if (flag != 0 && !stream.readBoolean()) {
               Prop prop = new Prop(this, stream.readShort());
               prop.removed = false;
               prop.state5 = stream.readByte();
               prop.label = stream.readUTF();
               prop.setPos(stream.readShort(), stream.readShort());
               prop.sprite = SpriteLoader.loadSprite(stream.readUTF(), stream.readUTF());
               // The width and height come from entries 2 and 3 of the sprite bounds.
               short[] arr = prop.sprite.getBounds();
               prop.width = arr[2];
               prop.height = arr[3];
               // This is the tile index saved by writeObstacles.
               prop.setVariant(stream.readShort());
               prop.visible = stream.readBoolean();
               prop.lifeTicks = stream.readShort();
               // A lifeTicks value of -1 means the prop has no frame animation.
               if (prop.lifeTicks != -1) {
                  prop.hasFrames = true;
               }

               addBlock(prop);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }
