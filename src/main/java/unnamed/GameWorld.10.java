	private void updateActor(Monster monster)
	{
		if (partSprites == null)
		{
			partSprites = new Sprite2[4];
			partSprites[0] = SpriteLoader.loadSprite("niu_part0.sprite", "niu_part0");
			partSprites[1] = SpriteLoader.loadSprite("niu_part1.sprite", "niu_part1");
			partSprites[2] = SpriteLoader.loadSprite("niu_part2.sprite", "niu_part1");
			partSprites[3] = SpriteLoader.loadSprite("niu_part3.sprite", "niu_part1");
		}
		
		
    if (monster != null && monster.hp > 0 && partSprites[0] != null)
    {
      partSprites[0].tick();
      partSprites[0].drawAt(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - 10, monster.posY - camera.getScrollY() - 20);
    }
    
		if (!effectsEnabled)
		{
			return;
		}
		Sprite2 partSprite = null;
		int partIndex = -1;
		if (player.overlaySprite.collidesWithParts(monster.sprite))
		{
			partIndex = player.overlaySprite.getHitPartIndex();
			// Slot 0 is the part drawn every frame, so the hit part index is shifted by one; an
			// index above 2 would run past the four slots.
			partSprite = partSprites[partIndex + 1];
		}
		if (partSprite != null && partIndex != -1)
		{
			if (partSprite.getAction() != monster.getFrameCount())
			{
				partSprite.setAction(monster.getFrameCount());
			}
			partSprite.tick();
			partSprite.drawAt(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY(), monster.posY - camera.getScrollY() + 2);
		}
		monster.walkRate++;
		boolean flagA = false;
		boolean flagB = false;
		if (monster.hitCount == 0)
		{
			int threshold;
			// Below 60% health the first two rolls shrink. At 50 the split is 50% action 1/4, 30%
			// action 7 and 20% projectile. At 30 it is 30%, 30% and 40%.
			if (monster.hp < monster.maxHp2 * 60 / 100)
			{
				threshold = 30;
			}
			else
			{
				threshold = 50;
			}
			// A decision is made only every 40 ticks, and only while no extra enemies are active.
			if (monster.walkRate % 40 == 0 && activeEnemies.size() == 0)
			{
				int roll = DrawUtil.randomInt(100);
				if (roll < threshold)
				{
					if (player.posX < monster.posX)
					{
						monster.setAction(1);
					}
					else
					{
						monster.setAction(4);
					}
          spawnAttack(monster, 60);
          monster.setMode(2);
				}
				else if (roll < threshold + 30)
				{
					monster.setAction(7);
          monster.setMode(2);
          spawnAttack(monster, 60);
				}
				else
				{
					monster.setAction(10);
					currentProjectile = new SkillEffect(this, monster);
					currentProjectile.applySkill(14);
					// The range is 15% of the player's max health plus their damage. For example,
					// 2000 and 50 give 300 + 50 = 350. The result is cast to short.
					currentProjectile.range = (short) (player.maxHp2 * 150 / 1000 + player.damage);
          addItem(currentProjectile);
					monster.setMode(3);
					int spawned = 1;
				}
			}
			if (monster.hp <= 0)
			{
        GameCanvas.startShake(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
				monster.hitCount = 5;
				effectLists = null;
        deathHandled = false;
				enemiesActive = false;
				player.resetFacing(true);
				monster.setAction(0);
				return;
			}
		}
		else if (monster.hitCount == 2)
		{
			// Each attack is a chain of three actions (1-2-3, 4-5-6, 7-8-9); when the wind-up
			// animation finishes it moves to the middle action.
			if (monster.sprite.advanceRepeat())
			{
				if (monster.getFrameCount() == 1)
				{
					monster.setAction(2);
					monster.setMode(3);
				}
				else if (monster.getFrameCount() == 4)
				{
					monster.setAction(5);
					monster.setMode(3);
				}
				else if (monster.getFrameCount() == 7)
				{
					monster.setAction(8);
					monster.setMode(3);
				}
        setShake(1, 2, 30);
			}
		}
		else if (monster.hitCount == 3)
		{
			if (activeEnemies.size() == 0)
			{
				if (monster.getFrameCount() == 2)
				{
					monster.setAction(3);
				}
				else if (monster.getFrameCount() == 5)
				{
					monster.setAction(6);
          setShake(1, 2, 30);
				}
				else if (monster.getFrameCount() == 8)
				{
					monster.setAction(9);
          setShake(1, 2, 30);
				}
			}
			// The last action of any chain returns the monster to idle once its animation
			// completes.
			if ((monster.getFrameCount() == 3 || monster.getFrameCount() == 6 || monster.getFrameCount() == 9) && monster.sprite.advanceRepeat())
			{
				monster.setAction(0);
        setShake(1, 0, 0);
				monster.setMode(0);
			}
			if (currentProjectile != null && !currentProjectile.running)
			{
				currentProjectile = null;
				monster.setAction(0);
				monster.setMode(0);
			}
		}
		else if (monster.hitCount == 5 && !GameCanvas.shakeActive && !deathHandled)
		{
			// death shake finished: reset the level state once
			deathHandled = true;
			resetState();
			enemiesActive = true;
			// Clearing the slots makes them reload when the next fight starts.
			partSprites = null;
		}
	}

  public void updateChaser(Monster monster)
  {
    monster.updateTicks++;
    if (monster.hitCount == 6)
    {
      return;
    }
    if (monster.hitCount == 0)
    {
      // After a charge ends, idleTimer starts at 1 and the monster waits until it reaches 10,
      // which is nine ticks.
      if (idleTimer >= 1)
      {
        idleTimer++;
        if (idleTimer == 10)
        {
          idleTimer = 0;
          monster.pose = 0;
          monster.resetFacing(true);
        }
        return;
      }
      // Action 18 is the low-health summon. When it finishes, it adds enemies 201 and 202 at
      // random spots, and pendingRestart holds the monster in action 19.
      if (monster.getFrameCount() == 18)
      {
        if (monster.sprite.advanceRepeat())
        {
          monster.setAction(19);
          addAnimal(163, 201, DrawUtil.randomBetween(16, 19), DrawUtil.randomBetween(33, 37), 0, true, 0, true);
          addAnimal(163, 202, DrawUtil.randomBetween(16, 19), DrawUtil.randomBetween(33, 37), 0, true, 0, true);
          enemyIds = new int[] {201, 202};
          enemyNumById = 0;
          pendingRestart = true;
        }
        return;
      }
      if (monster.getFrameCount() == 19)
      {
        // Action 19 is held until pendingRestart is cleared.
        if (!pendingRestart)
        {
          monster.resetFacing(true);
        }
        return;
      }
    }
    else
    {
      if (monster.hitCount == 5)
      {
        deathHandled = false;
        monster.setAction(16);
        if (!GameCanvas.shakeActive && !deathHandled)
        {
          enemiesActive = true;
          // The first tick after the shake ends only clears the effect lists. The level is reset
          // on the following tick.
          if (monster.introStep == 0)
          {
            monster.introStep = 1;
            effectLists = null;
          }
          else
          {
            deathHandled = true;
            resetState();
          }
        }
        return;
      }
      if (monster.hitCount == 3)
      {
        if (currentProjectile == null)
        {
          monster.setAction(17);
          currentProjectile = new SkillEffect(this, monster);
          currentProjectile.applySkill(16);
        }
        else
        {
          if (monster.sprite.advanceRepeat())
          {
            addItem(currentProjectile);
            monster.resetFacing(true);
          }
          // Leaving action 17 drops the pending projectile, whether or not it was added.
          if (monster.getFrameCount() != 17)
          {
            currentProjectile = null;
            monster.animStep++;
          }
        }
        return;
      }
      if (monster.hitCount == 2)
      {
        monster.pose = 4;
        monster.setAction(10);
        // After 20 counted attacks the monster goes back to mode 1.
        if (hudMode >= 20)
        {
          hudMode = 0;
          monster.setMode(1);
        }
      }
    }
    if (monster.hp <= 0)
    {
      GameCanvas.startShake(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
      monster.hitCount = 5;
      effectLists = null;
      deathHandled = false;
      enemiesActive = false;
      player.resetFacing(true);
      return;
    }
    // Setting walkRate to fallbackDelay skips the cooldown, so a decision happens on this tick.
    if (buildCount > 5)
    {
      buildCount = 0;
      monster.walkRate = fallbackDelay;
    }
    if (player.overlaySprite.collidesWith(monster.sprite) && (monster.hitCount == 0 || monster.hitCount == 1))
    {
      monster.setAction(14);
    }
    if (monster.hitCount == 1 && chasing)
    {
      monster.gapX = 30;
      monster.gapY = 30;
      monster.pose = 4;
      monster.walkRate = 0;
      monster.jumpSpeed = 0;
      // stop the charge once the remembered target spot is reached
      if (DrawUtil.rectOverlap(monster.posX - monster.speedX / 2, monster.posY - monster.speedY, monster.speedX, monster.speedY, targetPos[0] - player.speedX / 2 - 6, targetPos[1] - player.speedY - 6, player.speedX + 12, player.speedY + 12))
      {
        monster.gapX = 4;
        monster.gapY = 4;
        chasing = false;
        monster.pose = 8;
        monster.resetFacing(true);
        idleTimer = 1;
        targetPos = null;
      }
    }
    // Below a quarter of max health there is a 5 in 1000 chance per tick to start the summon.
    if (monster.hp < monster.maxHp2 / 4 && DrawUtil.randomInt(1000) < 5)
    {
      monster.setMode(0);
      monster.setAction(18);
      return;
    }
    // walkRate counts up to fallbackDelay as a cooldown between decisions.
    if (monster.walkRate < fallbackDelay)
    {
      monster.walkRate++;
      return;
    }
    boolean roll = false;
    if (DrawUtil.randomInt(1000) < 10)
    {
      roll = true;
    }
    if (roll)
    {
      hudMode = 0;
      // Starting walkRate at 15 shortens the next cooldown to fallbackDelay - 15 ticks.
      monster.walkRate = 15;
      monster.animStep = 0;
      monster.setMode(3);
      return;
    }
    boolean hit = false;
    int targetX = player.posX;
    int targetY = player.posY;
    // While charging, the monster aims at the remembered spot, not the player's current position.
    if (chasing)
    {
      targetX = targetPos[0];
      targetY = targetPos[1];
    }
    // Horizontal lane: the target is within attackRangeX and the vertical centres are closer than
    // the half heights plus 2. For example, heights 40 and 30 allow a gap of up to 36.
    if (Math.abs(targetX - monster.posX) < monster.attackRangeX && Math.abs(targetY - player.speedY / 2 - (monster.posY - monster.speedY / 2)) < monster.speedY / 2 + player.speedY / 2 + 2)
    {
      if (monster.posX - targetX <= 0)
      {
        monster.dirX = 3;
      }
      else if (monster.posX - targetX > 0)
      {
        monster.dirX = 2;
      }
      hit = true;
    }
    // Vertical lane, checked second, so its facing wins when both lanes match.
    if (Math.abs(targetY - monster.posY) < monster.attackRangeY && Math.abs(targetX - monster.posX) < monster.speedX / 2 + player.speedX / 2)
    {
      if (monster.posY - targetY <= 0)
      {
        monster.dirX = 1;
      }
      else if (monster.posY - targetY > 0)
      {
        monster.dirX = 0;
      }
      hit = true;
    }
    if (hit)
    {
      monster.setMode(2);
      // The target spot is captured only when a charge starts.
      if (!chasing)
      {
        targetPos = new int[2];
        targetPos[0] = player.posX;
        targetPos[1] = player.posY;
      }
      chasing = true;
      hudMode++;
    }
    else if (monster.jumpSpeed > 5)
    {
      byte dir = monster.dirX;
      boolean moved = false;
      monster.pose = 0;
      monster.walkRate = fallbackDelay;
      if (monster.hitCount != 1)
      {
        monster.setMode(1);
      }
      if (monster.posX - targetX <= -monster.speedX / 2)
      {
        if (isPassable(monster.posX + (monster.gapX + monster.speedX / 2), monster.posY))
        {
          dir = 3;
        }
      }
      else if (monster.posX - targetX > monster.speedX / 2)
      {
        if (isPassable(monster.posX - (monster.gapX + monster.speedX / 2), monster.posY))
        {
          dir = 2;
        }
      }
      else if (monster.posY - targetY <= -monster.speedY / 2)
      {
        if (isPassable(monster.posX, monster.posY + monster.gapY + monster.speedY / 2))
        {
          dir = 1;
        }
      }
      else if (monster.posY - targetY > monster.speedY / 2)
      {
        if (isPassable(monster.posX, monster.posY - monster.speedY / 2 - monster.gapY))
        {
          dir = 0;
        }
      }
      else
      {
        // The target is within half the monster's size on both axes, so there is nothing to step
        // toward.
        monster.resetFacing(false);
      }
      monster.dirX = (byte) dir;
    }
    else
    {
      monster.jumpSpeed++;
    }
  }

  public void updateShooter(Monster monster)
  {
    if (monster.hitCount == 6)
    {
      return;
    }
    if (monster.hitCount == 5)
    {
      deathHandled = false;
      monster.setAction(16);
      if (!GameCanvas.shakeActive && !deathHandled)
      {
        enemiesActive = true;
        deathHandled = true;
        resetState();
      }
      return;
    }
    if (monster.hitCount == 3)
    {
      if (currentProjectile != null && currentProjectile.running)
      {
        monster.setAction(21);
      }
      else
      {
        monster.setAction(22);
        if (monster.sprite.advanceRepeat())
        {
          currentProjectile = null;
          monster.resetFacing(true);
        }
      }
      return;
    }
    if (monster.hitCount == 2)
    {
      if (monster.dirX == 1)
      {
        monster.setAction(8);
      }
      else if (monster.dirX == 0)
      {
        monster.setAction(10);
      }
      else if (monster.dirX == 2)
      {
        monster.setAction(9);
      }
      else if (monster.dirX == 3)
      {
        monster.setAction(11);
      }
    }
    if (monster.hp <= 0)
    {
      GameCanvas.startShake(monster.posX - camera.getScrollX(), monster.posY - camera.getScrollY() - monster.sprite.getHeight() / 2);
      monster.hitCount = 5;
      effectLists = null;
      deathHandled = false;
      enemiesActive = false;
      player.resetFacing(true);
      return;
    }
    // This is an absolute health threshold, not a share of max health.
    if (monster.hp < 300)
    {
      stepCount = 2;
    }
    if (player.overlaySprite.collidesWith(monster.sprite) && (monster.hitCount == 0 || monster.hitCount == 1))
    {
      // Actions 8 to 11 mirror the current frame count offset by 8.
      monster.setAction(monster.getFrameCount() + 8);
    }
    else
    {
      monster.pose = 0;
    }
    if (monster.walkRate < fallbackDelay)
    {
      monster.walkRate++;
      return;
    }
    boolean roll = false;
    if (!monster.isOutOfRange(player.posX, player.posY - player.speedY / 2, monster.attackRangeX, monster.attackRangeY))
    {
      // In range, the fire chance is 3 in 1000 per tick, or 10 in 1000 below 300 health.
      int chance = 3;
      if (monster.hp < 300)
      {
        chance = 10;
      }
      if (DrawUtil.randomInt(1000) < chance)
      {
        roll = true;
        currentProjectile = new SkillEffect(this, monster);
        currentProjectile.applySkill(15);
        addItem(currentProjectile);
      }
    }
    else
    {
      if (DrawUtil.randomInt(1000) < 3)
      {
        roll = true;
        currentProjectile = new SkillEffect(this, monster);
        currentProjectile.applySkill(15);
        addItem(currentProjectile);
      }
    }
    if (roll)
    {
      hudMode = 0;
      monster.walkRate = 15;
      monster.animStep = 0;
      monster.setMode(3);
      return;
    }
    boolean hit = false;
    if (Math.abs(player.posX - monster.posX) < monster.attackRangeX && Math.abs(player.posY - player.speedY / 2 - (monster.posY - monster.speedY / 2)) < monster.speedY / 2 + player.speedY / 2 + 2)
    {
      if (monster.posX - player.posX <= 0)
      {
        monster.dirX = 3;
      }
      else if (monster.posX - player.posX > 0)
      {
        monster.dirX = 2;
      }
      // Both lane checks increment animStep, so sitting in both lanes fills the 60-tick wait twice
      // as fast.
      if (monster.animStep++ > 60)
      {
        hit = true;
      }
    }
    if (Math.abs(player.posY - monster.posY) < monster.attackRangeY && Math.abs(player.posX - monster.posX) < monster.speedX / 2 + player.speedX / 2)
    {
      if (monster.posY - player.posY <= 0)
      {
        monster.dirX = 1;
      }
      else if (monster.posY - player.posY > 0)
      {
        monster.dirX = 0;
      }
      if (monster.animStep++ > 60)
      {
        hit = true;
      }
    }
    if (hit)
    {
      monster.setMode(2);
      monster.walkRate = 0;
      monster.jumpSpeed = 0;
      hudMode++;
    }
    else if (monster.jumpSpeed > 20)
    {
      byte dir = monster.dirX;
      boolean moved = false;
      monster.walkRate = fallbackDelay;
      if (monster.hitCount != 1)
      {
        monster.setMode(1);
      }
      if (monster.posX - player.posX <= -monster.speedX / 2)
      {
        if (isPassable(monster.posX + (monster.gapX + monster.speedX / 2), monster.posY))
        {
          dir = 3;
        }
      }
      else if (monster.posX - player.posX > monster.speedX / 2)
      {
        if (isPassable(monster.posX - (monster.gapX + monster.speedX / 2), monster.posY))
        {
          dir = 2;
         }
      }
      else if (monster.posY - player.posY <= -monster.speedY / 2)
      {
        if (isPassable(monster.posX, monster.posY + monster.gapY + monster.speedY / 2))
        {
          dir = 1;
        }
      }
      else if (monster.posY - player.posY > monster.speedY / 2)
      {
        if (isPassable(monster.posX, monster.posY - monster.speedY / 2 - monster.gapY))
        {
          dir = 0;
        }
      }
      else
      {
        monster.resetFacing(false);
      }
      monster.dirX = (byte) dir;
    }
    else
    {
      monster.jumpSpeed++;
    }
  }

  /**
   * These are static fields, so the reset affects every instance.
   */
  private static void resetState()
  {
    tileData = null;
    mapData = null;
    collisionMap = (short[][]) null;
    currentProjectile = null;
    stage = 0;
    effectsEnabled = true;
    tileMap = (byte[][]) null;
    buildCount = 0;
    hudMode = 0;
  }

  public void paintOverlay(Graphics graphics)
  {
    if (!BeginMidlet.started)
    {
      switch (loadState)
      {
        case 1:
          animateIntroStart();
          phase++;
          break;
        case 2:
          animateIntroEnd();
          phase++;
          break;
      }
    }
    SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 5000);
    if (phase >= 13)
    {
      if (wordLabels != null)
      {
        // wordLabels is read in pairs, so the index cycles over length/2 entries. Six labels give
        // 0, 1, 2, 0, and fewer than two would divide by zero.
        wordIndex = (byte) ((wordIndex + 1) % (wordLabels.length / 2));
      }
      Monster.enemyDb = null;
      DrawUtil.resetTable();
      state = 1;
    }
    int offset = 0;
    int barY = GameCanvas.screenHeight / 2 - 20;
    SpriteLoader.drawFrame(208, GameCanvas.screenWidth / 2, barY, 2);
    // loading bar grows with the phase counter
    int barX = GameCanvas.screenWidth / 2 - 58;
    // The width is phase * 10, capped at 117, so the bar is full from phase 12, one phase before
    // loading completes.
    int min = Math.min(phase * 10, 117);
    SpriteLoader.drawLine(barX, barY + 4, barX + min, barY + 4, 0, 2590463, 5000);
    SpriteLoader.drawLine(barX, barY + 5, barX + min, barY + 5, 0, 909823, 5000);
    SpriteLoader.drawLine(barX, barY + 6, barX + min, barY + 6, 0, 2590463, 5000);
    if (background == null)
    {
      background = SpriteLoader.loadSprite("/word3.sprite", "/word3");
    }
    background.setAction(3);
    background.tick();
    background.drawAt(GameCanvas.screenWidth / 2, barY + 25, 5000);
    // Once loading completes, the sprites are released.
    if (state == 1)
    {
      dialogA = null;
      background = null;
    }
  }
