  private void updateEnemyMarkers() {
    int numActive = enemies.size();
    tickCount++;
    for (int i = numActive - 1; i >= 0; i--) {
      ScriptedActor e = (ScriptedActor) enemies.elementAt(i);
      if (e == null || isSpriteClear(e))
        continue;
      int count = cellList.size();
      for (int j = 0; j < count; j++) {
        // Markers are refreshed only on every tenth call.
        if (tickCount % 10 != 0)
          continue;
        LevelData ld = (LevelData) cellList.elementAt(j);
        // A marker belongs to the LevelData entry whose count equals the enemy's accel. Its sprite
        // is loaded once and reused, showing action 0 when the trigger is met and 1 otherwise.
        if (e.accel == ld.count) {
          if (e.interactAction == null)
            e.setInteractAction(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
          if (isQuestComplete(j)) {
            e.interactAction.setAction(0);
          } else {
            e.interactAction.setAction(1);
          }
          break;
        }
      }
      // Enemies that blink forever are removed once blinkCounter passes blinkLimit.
      if (e.blinkForever && e.blinkCounter > e.blinkLimit)
        enemies.removeElementAt(i);
    }
  }

  private void updateMovingEntities() {
    for (int i = sprites.size() - 1; i >= 0; --i) {
      Item tmpItem = (Item) sprites.elementAt(i);
      // hp and attack hold the target position, and a zero in either means the item has nowhere to
      // go.
      if (tmpItem.hp == 0 || tmpItem.attack == 0)
        continue;
      // vertical hop offsets while the item slides towards its target
      byte[] jumpTable = new byte[] {
        -3, -5, -7, -8, -6, -3, -1
      };
      // walkFrame runs through the seven hop offsets once and then leaves the item level.
      if (tmpItem.walkFrame >= 0 && tmpItem.walkFrame < jumpTable.length)
        tmpItem.offsetY = jumpTable[tmpItem.walkFrame++];
      else
        tmpItem.offsetY = 0;
      if (tmpItem.posX == tmpItem.hp && tmpItem.posY == tmpItem.attack)
        continue;
      // The step halves the remaining distance. From 0 towards 20 it goes 10, 5, 2, then takes the
      // last 3 at once, because steps below 2 cover the whole remainder. Negative steps are always
      // below 2.
      int moveStepX = (tmpItem.hp - tmpItem.posX) / 2;
      int moveStepY = (tmpItem.attack - tmpItem.posY) / 2;
      if (moveStepX < 2)
        moveStepX = tmpItem.hp - tmpItem.posX;
      if (moveStepY < 2)
        moveStepY = tmpItem.attack - tmpItem.posY;
      // A blocked move turns the current position into the target, so the item stops there.
      if (!isTileFree(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY) || !canMoveTo(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY, 8, 8, 4, -1)) {
        tmpItem.hp = tmpItem.posX;
        tmpItem.attack = tmpItem.posY;
        continue;
      }
      tmpItem.setPos(tmpItem.posX + moveStepX, tmpItem.posY + moveStepY);
    }
  }

  private void updateUnits() {
    if(autoSave && autoScroll) {
      // Scene mode 0 runs no unit logic at all.
      if ((byteC == 0)){
        return;
      }
      int followerCount = 0;
      if (player != null) {
        // All lists here are walked backwards so that removeElementAt does not skip the next
        // element.
        for (int i = effects.size() - 1; i >= 0; i--) {
          Monster curMonster = (Monster) effects.elementAt(i);
          if(curMonster == null){
            effects.removeElementAt(i);
            continue;
          }

          // A monster with state3 2 is dead; it goes to deadUnits only when it has no revives
          // left.
          if (curMonster.state3 == 2) {
            onMonsterKilled(curMonster.accel);
            if (curMonster.reviveCount == 0) {
              deadUnits.addElement(curMonster);
              dirty = true;
            }
          } else {
            if (curMonster.state == 3) {
              useSkill(curMonster, curMonster.subtype);
            }
            
            if (curMonster.state3 == 0) {
              if ((curMonster.hitCount != 5) && (curMonster.hitCount != 6) && (curMonster.facingRight) && ((!isSpriteClear(curMonster)) || alwaysMove || (curMonster.state == 10) || (curMonster.state == 6))) {
                if ((curMonster.readyToAttack) && (curMonster.state != 5) && (curMonster.state != 10) && (curMonster.state != 6)) {
                  if ((player.collidesWith(curMonster)) || ((curMonster.state == 3) && ((curMonster.subtype == 4) || (curMonster.subtype == 7)))) {
                    if (player.overlaySprite.collidesWithParts(curMonster.sprite)) {
                      // Subtype 10 turns into subtype 2 on the first hit, and the matching marker
                      // actor faces again.
                      if (curMonster.subtype == 10) {
                        curMonster.subtype = 2;
                        ScriptedActor mon = (ScriptedActor) findById(curMonster.uid, enemies);
                        if (mon != null) {
                          mon.resetFacing(true);
                        }
                      }
                      if (((curMonster.state != 3) || (curMonster.subtype != 9) || (curMonster.getFrameCount() != 18))) {
                        applyHit(player, curMonster);
                      }
                      int r = DrawUtil.randomInt(1000);
                      // A critical hit also heals the player by 5 plus twice criticalBonus; a
                      // bonus of 3 heals 11.
                      if ((criticalEnabled) && (r <= criticalBaseChance)) {
                        r = 5 + criticalBonus * 2;
                        player.changeHp(r);
                        player.addFloatingText(r, true);
                      }
                      r = DrawUtil.randomInt(1000);
                      // With cleanup on, maxHp serves as a per-mille chance to heal 5 plus twice
                      // splashBonus.
                      if ((cleanup) && (r <= maxHp)) {
                        r = 5 + splashBonus * 2;
                        player.changeHp(r);
                        player.addFloatingText(r, true);
                      }
                      if (curMonster.state == 3 && curMonster.subtype == 7) {
                        if (player.overlaySprite.getHitPartIndex() == 1) {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX - 80, curMonster.posY);
                        } else if (player.overlaySprite.getHitPartIndex() == 2) {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX + 80, curMonster.posY);
                        } else {
                          spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX, curMonster.posY);
                        }
                      } else {
                        spawnEffect(0, new Sprite2(SkillEffect.xggSprite), curMonster.posX, curMonster.posY);
                      }
                    }
                  }
                  // A monster killed by the player's hit makes no attack of its own this frame.
                  if ((curMonster.hp2 <= 0))
                    continue;
                }
                if ((curMonster.hitCount == 2)) {
                  if ((player.readyToAttack) && (curMonster.collidesWith(player))) {
                    if ((curMonster.state == 3) && (curMonster.subtype == 6)) {
                      if (curMonster.overlaySprite.collidesWith(player.sprite)) {
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                      }
                    } else if (curMonster.bodySprite != null) {
                      if (curMonster.bodySprite.collidesWith(player.sprite)) {
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                      }
                    } else if (DrawUtil.spritesOverlap(curMonster.sprite, player.sprite, 1, 0)) {
                      applyHit(curMonster, player);
                      spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                    }
                  }
                } else if ((curMonster.hitCount == 32)) {
                  if (curMonster.state == 5) {
                    for (int bl = 0; ; bl++) {
                      short[] ret = curMonster.sprite.getPartBounds(bl);
                      if (ret == null)
                        break;
                      // The player's hit box is speedX wide and speedY tall, centred on posX and
                      // ending at posY.
                      if (DrawUtil.rectOverlap(curMonster.posX + ret[0], curMonster.posY + ret[1], ret[2], ret[3], player.posX - player.speedX / 2, player.posY - player.speedY, player.speedX, player.speedY)) {
                        // The hit is 15 to 20% of the player's maxHp2 plus player.damage. With
                        // maxHp2 400 and a roll of 175, that is 70 plus damage.
                        curMonster.defense = (short) (player.maxHp2 * (DrawUtil.randomBetween(150, 200)) / 1000 + player.damage);
                        applyHit(curMonster, player);
                        spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                        break;
                      }
                    }
                  }
                } else if ((curMonster.state == 10) || (curMonster.state == 6)) {
                  if ((curMonster.state == 10)) {
                    // Actions 1 and 3 repeat until stateTimer reaches subtype. Action 3 jumps
                    // straight to that limit, so it plays once before the action cycles on.
                    if (curMonster.sprite.advanceRepeat()) {
                      if ((curMonster.sprite.getAction() == 1) || (curMonster.sprite.getAction() == 3)) {
                        curMonster.stateTimer++;
                        if (curMonster.sprite.getAction() == 3) {
                          curMonster.stateTimer = (short) curMonster.subtype;
                        }
                        if (curMonster.stateTimer >= curMonster.subtype) {
                          curMonster.stateTimer = 0;
                          curMonster.setAction((curMonster.getFrameCount() + 1) % curMonster.sprite.getActionCount());
                        }
                      } else {
                        curMonster.setAction((curMonster.getFrameCount() + 1) % curMonster.sprite.getActionCount());
                      }
                    }
                  } else if (curMonster.state == 6) {
                    // After waiting subtype ticks, the monster steps through actions 1 to 3 and
                    // then returns to action 0 with the timer reset.
                    curMonster.stateTimer++;
                    if (curMonster.stateTimer >= curMonster.subtype) {
                      if (curMonster.getFrameCount() == 0) {
                        curMonster.setAction(1);
                      }
                      if (curMonster.sprite.advanceRepeat()) {
                        if (curMonster.getFrameCount() == 3) {
                          curMonster.stateTimer = 0;
                          curMonster.setAction(0);
                        } else {
                          curMonster.setAction(curMonster.getFrameCount() + 1);
                        }
                      }
                    }
                  }
                  short[] ret = curMonster.sprite.getPartBounds(0);
                  if ((ret != null)
                  && DrawUtil.rectOverlap(curMonster.posX + ret[0], 
                        curMonster.posY + ret[1], 
                        ret[2], 
                        ret[3], 
                        player.posX - player.speedX / 2, 
                        player.posY - player.speedY, 
                        player.speedX, 
                        player.speedY)) {
                    curMonster.defense = (short) (player.maxHp2 * (DrawUtil.randomBetween(150, 200)) / 1000 + player.damage);
                    applyHit(curMonster, player);
                    spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                    continue;
                  }
                }
                // each chasing monster takes the next of at most four lane offsets
                 if (curMonster.state == 1) {
                  this.updateChaseTimed(curMonster, curMonster.subtype, 
                    laneOffsets[followerCount][0], 
                    laneOffsets[followerCount][1]);
                 } else if(curMonster.state == 20) {
                  this.updateChase(curMonster, curMonster.subtype, 
                    laneOffsets[followerCount][0], 
                    laneOffsets[followerCount][1]);
                }
                followerCount++;
                // laneOffsets has four rows, so followers beyond the fourth share the last lane.
                followerCount = Math.min(3, followerCount);
              }
            }
          }
        }      
      }
      // When the countdown reaches zero, the next cue is played from saveBuffer; spawnIndex wraps
      // back to 0 at the end.
      if (saveCount > 0) {
        saveCount--;
        if (saveCount == 0) {
          GameCanvas.playMusic(null, (byte) saveBuffer[spawnIndex]);
          spawnIndex++;
          if (spawnIndex >= saveBuffer.length)
            spawnIndex = 0;
        }
      }
      for (int i = activeEnemies.size() - 1; i >= 0; i--) {
        Actor enemy = (Actor) activeEnemies.elementAt(i);
        // For kinds 1, 2, 3 and 5, idleFrame and walkFrame act as the per-frame velocity. Kind 4
        // lives only until its animation finishes.
        switch(enemy.accel){
          case 1 :
          case 2 :
          case 3 :
          case 5 :
            enemy.posX += enemy.idleFrame;
            enemy.posY += enemy.walkFrame;
            break;
          case 4 :
            if (enemy.sprite.advanceRepeat()) {
              enemy.sprite = null;
              activeEnemies.removeElementAt(i);
              dirty = true;
            }
            break;
          default:
            break;
        }
        // Kinds 50 and up, except 59, wait for cooldown to reach zero, then play their animation
        // once and disappear.
        if (enemy.accel >= 50 && enemy.accel != 59) {
          if (enemy.cooldown > 0) {
            enemy.cooldown--;
          } else {
            enemy.facingRight = true;
            if (enemy.sprite.advanceRepeat()) {
              enemy.sprite = null;
              activeEnemies.removeElementAt(i);
              dirty = true;
            }
          }
         }
        if (player.readyToAttack) {
          if(enemy.accel < 5){
            if(enemy.accel != 4 && actorsOverlap(enemy,player)){
              applyHit(enemy, player);
              spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
              enemy.sprite = null;
              activeEnemies.removeElementAt(i);
              dirty = true;
              continue;
            }
          }else{
            // Kind 60 stays after touching the player and can hit again on later frames; other
            // kinds are removed on contact.
            if(enemy.accel == 60){
              if (enemy.sprite != null && enemy.sprite.collidesWith(player.sprite)) {
                applyHit(enemy, player);
                spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
              }
            }else{
              if (enemy.sprite != null && enemy.sprite.collidesWith(player.sprite)) {
                applyHit(enemy, player);
                spawnEffect(0, new Sprite2(SkillEffect.effectAttackedSprite), player.posX, player.posY);
                enemy.sprite = null;
                activeEnemies.removeElementAt(i);
                dirty = true;
              }
            }
          }

        }         
        // drop projectiles that have reached their target point
        if (DrawUtil.rectOverlap(enemy.posX - 2, enemy.posY - 2, 4, 4, enemy.hp - 5, enemy.attack - 5, 10, 10) && enemy.accel != 60) {
          activeEnemies.removeElementAt(i);
          dirty = true;
        }
      }
    }
  }

  private void updateWaves() {
    if (companion != null) {
      // A finished companion restores its owner's facing and, for category 1 with step 3, resets
      // the monster AI unless aiMode is 3.
      if (!companion.running) {
        if (companion.owner.stepCount != 1 && companion.owner.hitCount == 3)
          companion.owner.resetFacing(true);
        if (companion.owner.stepCount == 3 && companion.category == 1 && Monster.aiMode != 3) {
          Monster.setAction((byte) 5, (byte) 0);
        }
        companion = null;
      }
    }
    for (int i = effects2.size() - 1; i >= 0; i--) {
      SkillEffect skillEffect = (SkillEffect) effects2.elementAt(i);
      if((skillEffect != null) && (!skillEffect.running)) {
        effects2.removeElementAt(i);
        dirty = true;
        if (skillEffect == companion) {
          if (skillEffect.owner.stepCount != 1 && companion.owner.hitCount == 3)
            companion.owner.resetFacing(true);
          if (companion.owner.stepCount == 3 && companion.category == 1 && Monster.aiMode != 3) {
            Monster.setAction((byte) 5, (byte) 0);
          }
          companion = null;
        }
      } else if (skillEffect != null && skillEffect.owner != null) {
        if (skillEffect.owner.equals(player)) {
          /* skill cast by the player hits the first monster it touches */
          {
            for (int j = 0; j < skillEffect.effects.length; j++) {
              Actor skillActive = skillEffect.effects[j];
              if (skillActive == null) continue;
              if (!isSpriteClear(skillActive)) {
                for (int k = 0; k < effects.size(); k++) {
                  Monster monster = (Monster) effects.elementAt(k);
                  if ((monster.state3 != 0) || (monster.hitCount == 5) || (monster.hitCount == 6) || (!monster.facingRight))
                    continue;
                  if (isSpriteClear(monster))
                    continue;
                  if ((monster.readyToAttack) && (monster.state != 5) && (monster.state != 10) && (monster.state != 6)) {
                    if (skillActive.sprite.collidesWith(monster.sprite)) {
                      if (monster.subtype == 10) {
                        monster.subtype = 2;
                        ScriptedActor mon = (ScriptedActor) findById(monster.uid, enemies);
                        if (mon != null) {
                          mon.resetFacing(true);
                        }
                      }
                      int xx = 0;
                      if (skillEffect.cooldown == SkillEffect.kindSingle) {
                        xx = gold;
                      } else if (skillEffect.cooldown == SkillEffect.kindDouble) {
                        xx = exp;
                      } else if (skillEffect.cooldown == SkillEffect.kindTriple) {
                        xx = level;
                      } else if (skillEffect.cooldown == SkillEffect.kindPair) {
                        xx = hp;
                      }
                      // Skill damage is the owner's attackBonus plus the skill range plus the
                      // player stat chosen by the skill kind. Defense is then subtracted by
                      // matchup: Double against Triple takes half of defense3, the same kind takes
                      // 150%, and all others take the full value. With defense3 40 that is 20, 60
                      // or 40.
                      xx = ((Monster) skillEffect.owner).attackBonus + skillEffect.range + xx;
                      if (((skillEffect.cooldown == SkillEffect.kindDouble) && (monster.kind == SkillEffect.kindTriple))
                      || ((monster.kind == SkillEffect.kindDouble) && (skillEffect.cooldown == SkillEffect.kindTriple))) {
                        xx -= monster.defense3 * 50 / 100;
                      } else if (((skillEffect.cooldown == SkillEffect.kindDouble) && (monster.kind == SkillEffect.kindDouble))
                      || ((monster.kind == SkillEffect.kindTriple) && (skillEffect.cooldown == SkillEffect.kindTriple))) {
                        xx -= monster.defense3 * 150 / 100;
                      } else {
                        xx -= monster.defense3;
                      }
                      applyDamage(xx, monster);
                      // A skill part damages only the first monster it touches in each frame.
                      break;
                    }
                  }
                }
              }
            }
          }
        } else if (skillEffect.owner.stepCount == 5) {
          for (int j = 0; j < skillEffect.effects.length; j++) {
            Actor skillActive = skillEffect.effects[j];
            if (skillActive != null && !isSpriteClear(skillActive)) {
              // collidesWithPart works in screen coordinates, so the player box has the camera
              // scroll subtracted.
              if (player.readyToAttack && skillActive.sprite.collidesWithPart(0, player.posX - player.speedX / 2 - camera.getScrollX(), player.posY - player.speedY - camera.getScrollY(), player.speedX, player.speedY)) {
                applyDamage(((Monster) skillEffect.owner).attackBonus + skillEffect.range, player);
              }
            }
          }
        }
      }

      if (skillEffect != null) {
        skillEffect.update();
      }
    }

    if (companion != null) {
      // A running companion fades one alpha step per frame and is dropped once alpha goes below
      // zero.
      companion.alpha--;
      if (companion.alpha < 0) {
        companion = null;
      }
    }
  }

  public void spawnEffect(int type, Sprite2 spr, int x, int y) {
    Sprite2 effect = new Sprite2(spr);
    effect.setAction(type);
    effect.setPosition(x, y);
    addObject(effect);
  }

  private void applyHit(Actor from, Monster to) {
    // hint is 1 when the player strikes. Hits by anyone else count only while DrawUtil.vibrateOn
    // is set.
    int hint = 0;
    if (from.equals(player)) {
      hint = 1;
      currentHit = to;
      attackStep = 0;
      comboCount++;
      comboTimer = 0;
    } else {
      if (!DrawUtil.vibrateOn) {
        return;
      }
    }
    // Active targets take nothing, but the combo counters above have already been updated.
    if (to.active) {
      return;
    }
    if (hint == 1) {
      if (to.state == 3) {
        buildCount++;
      }
      to.cooldown2 = 5;
      if (to.state != 3 || to.subtype == 6) {
        to.dirX = (byte) (from.dirX ^ 1);
        if (to.hitCount != 2) {
          to.setMode(4);
        }
      }
      if (to.hitCount != 2) {
        if (player.variant == 2) {
          to.moveSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
        } else {
          to.moveSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
        }
      }
    } else {
      to.moveSteps = new short[]{4, 3, 2, 0, 0, 0, 0};
      hitCounter = 0;
      if (from instanceof Monster) {
        Monster aa = (Monster) from;
        if (aa.state != 6 && aa.state != 10 && aa.state != 5) {
          to.dirX = (byte) (from.dirX ^ 1);
        } else {
          to.dirX = to.dirX;
        }
      } else {
        to.dirX = (byte) (from.dirX ^ 1);
      }
      to.setMode(4);
    }
    to.readyToAttack = false;
    if (to.equals(player)) {
      // Attackers in states 5, 6 and 10 cannot hit the player again while the cooldown2 from an
      // earlier hit is still above zero.
      if ((from.state == 6 || from.state == 10 || from.state == 5) && to.cooldown2 > 0) {
        return;
      }
    }
    if (hint == 0) {
      to.cooldown2 = 12;
    }
    // Damage is the attacker's defense minus the target's damage, made negative for changeHp. For
    // example, defense 30 against damage 10 gives -20. Any result of -5 or weaker is replaced by a
    // random value from the 5 to 10 range, so every hit hurts.
    int xx = (short) -(from.defense - to.damage);
    if (xx >= -5) {
      xx = -DrawUtil.randomBetween(5, 10);
    }
    int bb = 0;
    int ii = DrawUtil.randomInt(1000);
    int b = 0;
    // The attacker's maxHp acts as a per-mille critical chance; a critical doubles the damage and
    // marks the floating text.
    if (ii < from.maxHp) {
      xx *= 2;
      b = 1;
      if (hint == 1) {
        setShake(1, 4, 2);
        if (to.subtype == 7) {
          bb = 1;
        } else {
          spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
        }
      }
    }
    if (hint == 0) {
      ii = Math.max(1, xx * 20 / 100);
      xx -= ii;
      deductValue(ii, 2);
    } else {
      if (comboCount > 5) {
        setSliding(true);
        // Beyond five combo hits the bonus is 5% per extra hit. Because xx is negative, Math.max
        // keeps the smaller loss: with combo 9 and xx -20, -40 and -24 give -24.
        xx = Math.max(xx * 2, xx * (100 + (5 * (comboCount - 5))) / 100);
        if (DrawUtil.randomInt(100) < 30) {
          setShake(1, 4, 2);
          spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
        }
      }
    }
    if (hint == 0) {
      if (canAttackFreely) {
        to.changeHp(xx);
      } else {
        // Unless canAttackFreely is set, a hit that would leave the player at or below 10% of
        // maxHp2 is dropped. With maxHp2 200 the player's HP must stay above 20.
        if (player.hp2 + xx > ((10 * player.maxHp2) / 100)) {
          to.changeHp(xx);
        }
      }
    } else {
      to.changeHp(xx);
    }

    if (to.subtype == 7) {
      // For subtype 7 the struck part decides the offset: part 1 shifts by -80, part 2 by +80, and
      // anything else leaves it centred.
      int hitPart = player.overlaySprite.getHitPartIndex();
      int dx = 0;
      if (hitPart == 1) {
        dx = -80;
      } else if (hitPart == 2) {
        dx = 80;
      } else {
        dx = 0;
      }
      to.setSpriteOffset(dx, 0);
      if (bb != 0) {
        spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX + dx, to.posY + 1);
      }

    }
    to.addFloatingText(xx, b == 1);
  }

  private void applyDamage(int dmg, Monster to) {

    int hint = 0;
    if (to.equals(player)) {
      if (!DrawUtil.vibrateOn) {
        return;
      }
      hint = 1;
      hitCounter = 0;
    } else {
      currentHit = to;
      attackStep = 0;
      // player.attackSpeed is the per-mille chance that skill damage against a monster is doubled.
      if (DrawUtil.randomInt(1000) <= player.attackSpeed) {
        dmg *= 2;
        setShake(1, 4, 2);
        spawnEffect(2, new Sprite2(SkillEffect.xggSprite), to.posX, to.posY + 1);
      }
    }
    if (to.active) {
      return;
    }
    if (to.state != 3) {
      to.setMode(4);
    } else {
      buildCount++;
    }
    to.cooldown2 = 3;
    to.readyToAttack = false;

    int xx = 0;
    // Only the player reduces skill damage by its own damage value. At least 1 point is always
    // lost.
    if (to.equals(player)) {
      xx = -(dmg - to.damage);
    } else {
      xx = (short) -dmg;
    }
    if (xx >= 0) {
      xx = -1;
    }
    if (hint == 1) {
      if (canAttackFreely) {
        to.changeHp(xx);
      } else {
        if (player.hp2 + xx > ((10 * player.maxHp2) / 100)) {
          to.changeHp(xx);
        }
      }
    } else {
      to.changeHp(xx);
    }
    to.addFloatingText(xx, false);
  }
