    /**
     * A new width * height buffer is allocated on every call, e.g. 120 * 160 = 19200 ints. flag
     * selects an alpha of 0 instead of fully opaque for every pixel.
     */
    public static void fillOverlay(int width, int height, boolean flag) {
        int idx;
        GameCanvas.pixelBuffer = new int[width * height];
        for (idx = 0; idx < GameCanvas.pixelBuffer.length; ++idx) {
            if (flag) {
                GameCanvas.pixelBuffer[idx] = 0x000000 + totalTime;
            } else {
                GameCanvas.pixelBuffer[idx] = 0xff000000 + totalTime;
            }
        }
    }

    /**
     * Removes at most one queued unit from the effect list per call and rebuilds the sprite list.
     */
    private synchronized void flushPending() {
        int idx;
        int size = deadUnits.size();
        if (dirty || size > 0) {
            idx = 0;
            // Only the first queued unit is removed per call. Any others stay queued and keep
            // triggering a rebuild on later frames until the queue is empty.
            if (idx < size) {
                effects.removeElement(deadUnits.elementAt(idx));
                deadUnits.removeElementAt(idx);
            }
            rebuildSpriteList(autoSave);
            dirty = false;
        }
    }

    /**
     * Renders the game world for one frame, drawing all overlay layers.
     */
    public void paintScreen(Graphics graphics) {
        int tileInset = GameCanvas.screenWidth / 2;
        int markerY = 93;
        int idx;

        if (toMapEffectActive) {
            if (GameCanvas.pixelBuffer == null) {
                totalTime = 0;
                fillOverlay(120, 160, toMapEffectFlag);
            }
            if (!toMapEffectFlag) {
                toMapEffectActive = false;
                // Drawing the world under the fade requires clearing toMapEffectActive first.
                // Otherwise this recursive call would take the same branch again and never return.
                // The flag is set back afterwards so the fade continues next frame.
                paintScreen(graphics);
                SpriteLoader.drawOverlay(graphics);
                toMapEffectActive = true;
            }
            // fadePixels returning false ends the effect. The buffer is cleared and loadingScript
            // released, so loadingScript must be non-null whenever the effect runs to completion.
            if (!GameCanvas.fadePixels(graphics, GameCanvas.pixelBuffer, 0, 0, 17, toMapEffectFlag)) {
                toMapEffectActive = false;
                GameCanvas.clearPixelBuffers();
                loadingScript.setWaiting(true);
                loadingScript = null;
            }
        } else {
            if (camera != null) {
                // While the note scene layer is open and the HUD is not hidden, the whole frame is
                // skipped. This includes flushPending, so queued units wait.
                if (GameCanvas.containsLayer(GameCanvas.noteScene) && !GameData.closing) {
                    return;
                }
                camera.paint(graphics);
                if (flagFrame) {
                    // The four rectangles mask everything outside the box from gridHeight to
                    // gridOffsetY and from coinTotal - 16 to cooldownTimer + 16, in world
                    // coordinates. Sprite 18 is tiled every 32 px along its top and bottom edges.
                    SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, gridHeight - camera.getScrollY(), true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, 0, gridOffsetY - camera.getScrollY(), screenWidth, GameCanvas.screenHeight - (gridOffsetY - camera.getScrollY()), true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, 0, 0, coinTotal - camera.getScrollX() - 16, GameCanvas.screenHeight, true, 0, 0, 5000);
                    SpriteLoader.drawRect((byte) 1, cooldownTimer - camera.getScrollX() + 16, 0, GameCanvas.screenWidth - (cooldownTimer - camera.getScrollX()), GameCanvas.screenHeight, true, 0, 0, 5000);
                    // One extra tile covers the remainder, e.g. a 240 px width needs 240 / 32 + 1
                    // = 8 tiles.
                    int count = GameCanvas.screenWidth / 32 + 1;
                    for (idx = 0; idx < count; ++idx) {
                        SpriteLoader.drawFrame(18, idx * 32, gridHeight - camera.getScrollY(), 0);
                        SpriteLoader.drawIcon(18, idx * 32, gridOffsetY - camera.getScrollY(), 4, 1, 5000);
                    }
                }
                drawNotice(tileInset, markerY);
            }
            
            drawHammers(graphics);
            drawSprites(graphics);
            updateItems(graphics);
            drawStars(graphics);
            updateBallEffects(graphics);
            drawEffects(graphics);
            removeFinished();
            drawMessage(graphics);
            drawLevelUp(graphics);
            drawSlide(graphics);
            drawBanner(graphics);
            if (showBalls) {
                drawParticles(graphics);
            }
            if (drawPlayerState) {

                // While the player stands under the panels, the status panel slides up 10 px per
                // frame to -80. The gold panel slides left 12 px per frame to -60, and both slide
                // back when the player leaves.
                if (player.posY - camera.getScrollY() - 40 < SpriteLoader.getWidth(51) && player.posX - 15 - camera.getScrollX() < SpriteLoader.getHeight(51)) {
                    frameStep -= 10;
                    if (frameStep < -80) {
                        frameStep = -80;
                    }
                    if (actionFlagA) {
                        timeStep -= 12;
                        if (timeStep < -60) {
                            timeStep = -60;
                        }
                    }
                } else {
                    frameStep += 10;
                    if (frameStep >= 0) {
                        frameStep = 0;
                    }
                    if (actionFlagA) {
                        timeStep += 12;
                        if (timeStep >= 0) {
                            timeStep = 0;
                        }
                    } else {
                        timeStep -= 12;
                        if (timeStep < -60) {
                            timeStep = -60;
                        }
                    }
                }
                
                // A hidden gold panel is forced fully off-screen regardless of the slide state.
                if(!actionFlagB){
                    timeStep = -60;
                }
                
                drawStatusPanel(graphics, 0, 0 + frameStep);
                drawGoldPanel(graphics, 0 + timeStep, 0);
                if (!OptionPanel.active2) {
                    drawSkillSlots(graphics);
                }
                
            }
            if (currentHit != null) {
                int barColor;
                if (currentHit.kind == SkillEffect.kindDouble) {
                    barColor = 16725504;
                } else if (currentHit.kind == SkillEffect.kindTriple) {
                    barColor = 54015;
                } else {
                    barColor = 12369084;
                }
                // The hit panel slides in from the right by 25 px per frame until blockSize reaches
                // 0.
                blockSize = (short) Math.max(0, blockSize -= 25);
                drawPanel(GameCanvas.screenWidth - blockBase + blockSize, GameCanvas.screenHeight - 55, currentHit.displayName, currentHit.hp2, currentHit.maxHp2, blockBase, barColor);
                attackStep++;
                // The hit panel stays up for 21 frames or until the target's hp2 drops to 0.
                // blockSize is reset so the next hit slides in again.
                if (attackStep > 20 || currentHit.hp2 <= 0) {
                    blockSize = blockBase;
                    attackStep = 0;
                    currentHit = null;
                }
            }
            // -1 disables the range box. A value of 0 only advances the counter, so the box first
            // appears one frame later.
            if (sortKey >= 0) {
                if (sortKey < 1) {
                    ++sortKey;
                } else {
                    SpriteLoader.drawRect((byte) 1, rangeValue - 15 - camera.getScrollX(), statValue - 17 - camera.getScrollY(), 42, 180, true, 0, 16317688, hintLevel);
                }
            }
            updateArrow();
            drawMessages(graphics, GameCanvas.screenWidth - 1, GameCanvas.screenHeight / 2);
            drawAnnotations(player.posX - camera.getScrollX(), player.posY - camera.getScrollY());
            drawTitle(graphics);
            if (busy) {
            }
            if (activeDialog != null) {
                activeDialog.tick();
                activeDialog.drawAt(player.posX - camera.scrollX, player.posY - camera.scrollY - player.sprite.getPartHeight(0) - 3, 5000);
            }
            drawDialog(dialogX, dialogY, dialogW, dialogMode, panelSubtitle);
            
            if(bonusSprite!=null && bonusShown){
                int bx = dialogX + dialogW / 2;
                int by = dialogY + dialogMode / 2 + 10;
                bonusSprite.drawAt(bx, by, 5000);
                SpriteLoader.drawText("收集成功", bx, by + 4, 2, -1, 5000);
            }
            
            updateHint();
            drawCurtain(graphics);
            flushPending();
        }
    }

    /**
     * Registers a new marker at the given tile position.
     *
     * @param x tile column of the marker
     * @param y tile row of the marker
     */
    public void addPoint(int x, int y) {
        
        // idsA and idsB are parallel arrays, and each call grows both by one with a full copy.
        // idNames is indexed by the same markerIndex, so one label must be added per point, in the
        // same order.
        int[] newA = new int[idsA.length + 1];
        System.arraycopy(idsA, 0, newA, 0, idsA.length);
        newA[newA.length - 1] = x;
        idsA = newA;
        
        int[] newB = new int[idsB.length + 1];
        System.arraycopy(idsB, 0, newB, 0, idsB.length);
        newB[newB.length - 1] = y;
        idsB = newB;
    }

    /**
     * Appends a textual label that will be displayed for the most recently added marker.
     *
     * @param label text to display in the banner
     */
    public void addLabel(String label) {
        String[] names = new String[idNames.length + 1];
        System.arraycopy(idNames, 0, names, 0, idNames.length);
        names[names.length - 1] = label;
        idNames = names;
    }

    /**
     * Determines whether a marker exists at the given tile offset from the player.
     *
     * @param x horizontal tile delta to test
     * @param y vertical tile delta to test
     * @return true if a marker is located at the provided delta
     */
    public boolean isAtMarker(int x, int y) {
        int idx;
        for (idx = 0; idx < idsA.length; ++idx) {
            // Offsets are relative to the player's current tile. With duplicate points the first
            // match wins, and markerIndex is updated as a side effect.
            if (player.getCol() + x == idsA[idx] && player.getRow() + y == idsB[idx]) {
                markerIndex = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all markers and labels and hides the banner.
     */
    public void clearMarkers() {
        // bannerPending, introShown and bannerX are left as they are, so a banner in mid-slide
        // keeps its position.
        idsA = null;
        idsB = null;
        idsA = new int[0];
        idsB = new int[0];
        idNames = null;
        idNames = new String[0];
        markerIndex = 0;
        bannerVisible = false;
    }

    /**
     * Renders the info banner associated with the current marker, if any.
     *
     * @param graphics drawing context that receives the banner elements
     */
    public void drawBanner(Graphics graphics) {
        if (bannerVisible) {

            // The width is the label width plus 35 px of padding and icon. For example, 4
            // characters at charWidth 12 give 83, and on a 240 px screen targetX is 162. The
            // banner then slides 20 px (targetX / 8) per frame.
            short width = (short) (idNames[markerIndex].length() * GameCanvas.charWidth + 10 + 16 + 4 + 5);

            short height = (short) (GameCanvas.fontHeight + 14);
            
            short targetX = (short) (GameCanvas.screenWidth - width + 5);
            
             if (introShown) {
                // Once bannerX passes the screen width it snaps to exactly screenWidth. That exact
                // value is what ends the hide and clears the banner.
                bannerX = (short) (bannerX < GameCanvas.screenWidth ? bannerX + targetX / 8 : GameCanvas.screenWidth);
                if (bannerX == GameCanvas.screenWidth) {
                    introShown = false;
                    dialogKind = 0;
                    bannerVisible = false;
                }
            } else {
                bannerX -= targetX / 8;
                if (bannerX <= targetX) {
                    bannerX = targetX;
                }
                // The 20-frame countdown runs only after the banner is fully in and the player has
                // left the marker.
                if (bannerX == targetX && bannerPending) {
                    ++dialogKind;
                    if (dialogKind >= 20) {
                        introShown = true;
                        bannerPending = false;
                    }
                }
            }

            GameData.drawFrame((short) 13, bannerX, bannerY, width, height, 2105884);

            SpriteLoader.drawIcon(6, bannerX + 5 + 8 + 2, bannerY + height / 2, 3, 0, 5000);
            SpriteLoader.drawText(idNames[markerIndex], bannerX + 5 + 16 + 4, bannerY + 7, 0, 16777215, 5000);
        }
    }

    /**
     * After a short warm-up, shows the banner while the player stands on a marker
     * and lets it hide once the player has left.
     */
    public void updateHint() {
        // hintTimer is capped at 50 so the byte never wraps. Markers are ignored for the first 50
        // calls.
        hintTimer = ++hintTimer > 50 ? (byte) 50 : hintTimer;
        if (hintTimer < 50) {
            return;
        }
        if (isAtMarker(0, 0)) {
            bannerVisible = true;
        } else if (bannerVisible) {
            bannerPending = true;
        }
    }

    /**
     * Draws the title texts and dismisses them on key press once the timer has run out.
     */
    private void drawTitle(Graphics graphics) {
        if (titleVisible) {
            DrawUtil.drawTextWithWidth(titleText, screenWidth / 2, GameData.offsetY + 15, 176, 2, 7874576);
            DrawUtil.drawTextWithWidth(subtitleText, screenWidth / 2, GameData.offsetY + 25 + GameCanvas.fontHeight * 2, 176, 2, 7874576);
            // A key press is accepted only once titleTimer has reached 0. Before that, presses do
            // not dismiss the title.
            if (titleTimer > 0) {
                --titleTimer;
            } else if (KeyState.consumeKey(131136)) {
                titleVisible = false;
                titleText = null;
                subtitleText = null;
                enemiesActive = true;
                canMove = true;
            }
        }
    }

    // Moves collected balls towards the player and plays the pickup effect on arrival.
    private void updateBallEffects(Graphics graphics) {
        short playerX = player.posX;
        short playerY = player.posY;
        // The loop walks backwards so that removing an arrived ball does not skip the next one.
        for (int idx = balls.size() - 1; idx >= 0; idx--) {
            Actor ball = (Actor) balls.elementAt(idx);
            if (ball.moving) {
                ball.actionPending = true;
                ball.animTick = 5010;
                // The step is half the remaining gap, capped at rowHeight only on the positive
                // side. A ball 100 px right of the player moves 16, one 6 px right moves 3, and
                // one 100 px left moves 50.
                short stepX = (short) Math.min(rowHeight, (ball.posX - playerX) / 2);
                short stepY = (short) Math.min(rowHeight, (ball.posY - playerY) / 2);
                int offX = 0, offY = 0;
                ball.hp = player.posX;
                ball.attack = player.posY;

                ball.setPos(ball.posX - stepX + offX, ball.posY - stepY + offY);
                // A ball counts as arrived within 5 px on both axes. Each arrival spawns a fresh
                // pickup sprite and releases eventScript.
                if (Math.abs(ball.posX - player.posX) <= 5 && Math.abs(ball.posY - player.posY) <= 5) {
                    balls.removeElement(ball);
                    dirty = true;
                    Sprite2 ballSprite = SpriteLoader.loadSprite("/ballEffect.sprite", "/ballEffect.png");
                    ballSprite.setPosition(player.posX, player.posY);
                    if (eventScript != null) {
                        eventScript.setWaiting(true);
                        eventScript = null;
                    }
                    addObject(ballSprite);
                }
            }

        }
    }

    // Moves dropped items towards the gold counter and credits them on arrival.
    private void updateItems(Graphics graphics) {

        // While no anima effect runs, the target follows the camera. Items therefore fly toward a
        // fixed screen point at scroll plus (colWidth, panelPadding), i.e. 8 px right and 18
        // px down of the view's corner.
        if (!animaActive) {
            touchLockTime = (short) camera.scrollX;
            hintCount = (short) camera.scrollY;

        }
        for (int idx = eventList.size() - 1; idx >= 0; idx--) {
            Actor item = (Actor) eventList.elementAt(idx);
            if (item.moving) {
                item.sprite.setAction(1);
                item.actionPending = true;
                item.animTick = 5010;

                Sprite2 itemSprite = new Sprite2(item.sprite);

                itemSprite.setPosition(item.posX, item.posY);

                itemSprite.setAction(2);

                // A copy of the item sprite is queued every frame the item moves. This leaves a
                // trail that is drawn and dropped below once each copy reaches its last frame.
                arrows.addElement(itemSprite);

                short stepX = (short) Math.min(rowHeight, (item.posX - (touchLockTime + colWidth)) / 2);
                short stepY = (short) Math.min(rowHeight, (item.posY - (hintCount + panelPadding)) / 2);
                short offX = 0, offY = 0;
                // item.hp and item.attack hold the camera scroll from the previous frame. The
                // difference shifts the item with the camera along the axis selected by
                // player.dirX, 3 for horizontal and 1 for vertical.
                if (!animaActive) {
                    switch (player.dirX) {
                        case 1:
                            offX = 0;
                            offY = (short) (camera.scrollY - item.attack);
                            break;
                        case 3:
                            offX = (short) (camera.scrollX - item.hp);
                            offY = 0;
                            break;
                        default:
                            offX = 0;
                            offY = 0;
                            break;
                    }
                    item.hp = (short) camera.scrollX;
                    item.attack = (short) camera.scrollY;
                }
                item.setPos(item.posX - stepX + offX, item.posY - stepY + offY);
                if (Math.abs(item.posX - (touchLockTime + colWidth)) <= 5 && Math.abs(item.posY - (hintCount + panelPadding)) <= 5) {
                    // The item's defense value is the amount credited to dropGold on arrival.
                    player.dropGold += item.defense;
                    eventList.removeElement(item);
                    dirty = true;
                    hintActive = true;
                }
            }

        }
        // placeholderScript is released only after the last flying item has arrived.
        if (eventList.size() == 0 && placeholderScript != null) {
            placeholderScript.setWaiting(true);
            placeholderScript = null;
        }

        for (int idx = arrows.size() - 1; idx >= 0; idx--) {
            Sprite2 arrow = (Sprite2) arrows.elementAt(idx);
            arrow.drawAt(arrow.getPosX() - camera.getScrollX(), arrow.getPosY() - camera.getScrollY(), 5010);
            if (arrow.isLastFrame()) {
                arrows.removeElement(arrow);
            } else {
                arrow.tick();
            }
        }

    }

    private void drawHammers(Graphics graphics) {

        Prop prop;
        
        for (int idx = buildingVector.size() - 1; idx >= 0; idx--) {
            prop = (Prop) buildingVector.elementAt(idx);
            // Props are scanned from the end. The first matching prop with type 0 or less stops
            // the scan, so earlier entries are not drawn that frame.
            if (prop.state5 == Prop.kindMtongB) {
                if (prop.type > 0) {
                    // Types 1 and 2 map to action 0, types 3 and 4 to action 1, and so on.
                    prop.sprite.setAction(prop.type - 1 >> 1);
                    if (player.hitCount == 8 && prop.equals(player.hitbox)) {
                        short barX = (short) (prop.posX - prop.sprite.getWidth() / 2 - camera.scrollX);
                        short barY = (short) (prop.posY - 33 - camera.scrollY);
                        short barW = (short) (prop.sprite.getWidth());
                        SpriteLoader.drawRect((byte) 1, barX, barY, barW, 3, true, 4, 4532775, 4990);
                        SpriteLoader.drawRect((byte) 1, barX + 1, barY - 1, barW - 2, 1, true, 4, 6437686, 4990);
                        // The fill is idleCounter2 * (barW - 2) / idleLimit2, so idleLimit2 must
                        // be non-zero.
                        SpriteLoader.drawRect((byte) 1, barX + 1, barY - 1, player.idleCounter2 * (barW - 2) / player.idleLimit2, 1, true, 4, 65535, 4990);
                    } else {
                        short[] bounds = prop.sprite.getBounds();
                        // The prop's bounds are widened by 16 px on each side before testing
                        // overlap with the player's movement box.
                        if (DrawUtil.rectOverlap(prop.posX + bounds[0] - 16, prop.posY + bounds[1] - 16, bounds[2] + 32, bounds[3] + 32, player.posX - player.speedX / 2, player.posY - player.speedY / 2, player.speedX, player.speedY)) {
                            if (dialogTop == null) {
                                dialogTop = SpriteLoader.loadSprite("/hammer.sprite", "/hammer.png");
                            }
                            dialogTop.drawAt(prop.posX + prop.sprite.getPointX(0, prop.sprite.getFrame(), 0) - camera.scrollX, prop.posY + prop.sprite.getPointY(0, prop.sprite.getFrame(), 0) - camera.scrollY, prop.posY + 1);
                            dialogTop.tick();
                        } else {
                            if (dialogBottom == null) {
                                dialogBottom = SpriteLoader.loadSprite("/flash.sprite", "/flash.png");
                            }
                            dialogBottom.drawAt(prop.posX - camera.getScrollX(), prop.posY - camera.getScrollY() - 3, prop.posY + 1);
                        }
                    }
                } else {
                    break;
                }
            }
        }
        if (dialogBottom != null) {
            dialogBottom.tick();
        }

    }

    private void drawStars(Graphics graphics) {
        Item item;
        int idx;
        for (idx = sprites.size() - 1; idx >= 0; --idx) {
            item = (Item) sprites.elementAt(idx);
            if (starFieldSprite == null) {
                starFieldSprite = SpriteLoader.loadSprite("/star.sprite", "/star.png");
            }
            starFieldSprite.drawAt(item.posX - camera.getScrollX() + 3, item.posY - 16 - camera.getScrollY(), item.posY - camera.getScrollY());
            int baseX = item.posX - camera.getScrollX();
            int baseY;
            if (item.state == 4) {
                baseY = item.posY - camera.getScrollY() - 4;
            } else {
                baseY = item.posY - camera.getScrollY() - 2;
            }
            int width = item.sprite.getWidth();
            // Five lines of widths width-4, width-2, width, width-2, width-4 form the oval shadow.
            // State 4 raises it by 2 px.
            SpriteLoader.drawLine(baseX - (width - 4) / 2, baseY - 2, baseX + (width - 4) / 2, baseY - 2, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 2) / 2, baseY - 1, baseX + (width - 2) / 2, baseY - 1, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - width / 2, baseY, baseX + width / 2, baseY, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 2) / 2, baseY + 1, baseX + (width - 2) / 2, baseY + 1, 0, 3615785, 0);
            SpriteLoader.drawLine(baseX - (width - 4) / 2, baseY + 2, baseX + (width - 4) / 2, baseY + 2, 0, 3615785, 0);
        }
        // The shared star sprite advances only on even frameCounter values, i.e. at half speed.
        if (starFieldSprite != null && frameCounter % 2 == 0) {
            starFieldSprite.tick();
        }
    }

    private void drawNotice(int x, int y) {

        if (locationChanged && Transition.finished) {

            boolean showLabel = true;
            if (locationStateA < 172) {
                locationStateA += 28;
                showLabel = false;
            }

            locationStateA = (short) (GameCanvas.screenWidth + 8);

            // The box height grows and shrinks in steps of (fontHeight + 2) / 4 starting from 0.
            // Because of this it lands exactly on 0 again. For example, with fontHeight 14 it goes
            // 4, 8, 12, 16 and back down.
            if (locationStateC > 20) {
                showLabel = false;
                locationStateB -= (GameCanvas.fontHeight + 2) / 4;
                if (locationStateB == 0) {
                    locationChanged = false;
                }
            } else if (locationStateB < GameCanvas.fontHeight + 2) {
                locationStateB += (GameCanvas.fontHeight + 2) / 4;
                showLabel = false;
            }

            SpriteLoader.drawRect((byte) 1, x - locationStateA / 2, y - locationStateB / 2, locationStateA, locationStateB, true, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - locationStateA / 2 - 1, y - locationStateB / 2 - 1, locationStateA + 1, locationStateB + 1, false, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - locationStateA / 2 - 2, y - locationStateB / 2 - 2, locationStateA + 3, locationStateB + 3, false, 0, 2237213, 5000);
            SpriteLoader.drawRect((byte) 1, x - locationStateA / 2 - 3, y - locationStateB / 2 - 3, locationStateA + 5, locationStateB + 5, false, 0, 14407125, 5000);

            if (showLabel) {
                // locationStateC counts the frames the label has been shown. After 20, the box
                // starts to close.
                ++locationStateC;
                if (locationStateC > 20) {
                }
                String label = defaultMapLabel;
                // A leading "#" is not displayed.
                if (label.startsWith("#")) {
                    label = label.substring(1);
                }
                SpriteLoader.drawText(label, x, y - GameCanvas.fontHeight / 2, 2, 16776960, 5000);
            }

        }

    }

    // Shows a blinking arrow at the screen edge pointing towards an off-screen target.
    private void updateArrow() {

        if (rolled) {

            // A target already on screen ends the hint at once.
            if (DrawUtil.rectOverlap(hintX - camera.getScrollX(), hintY - camera.getScrollY(), 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
                System.out.println("目标在屏幕内...");
                rolled = false;
                return;
            }

            if (arrowSprite2 == null) {
                arrowSprite2 = SpriteLoader.loadSprite("/arrow.sprite", "arrow");
            }
            // The timer makes the arrow blink. Starting from 18 it shows for 17 frames, then hides
            // until the value passes -100, about 102 frames.
            arrowTimer--;
            if (arrowTimer <= 0) {
                if (arrowTimer < -100) {
                    arrowTimer = 18;
                }
                return;
            }

            int dir = 0;
            int startOffset = 0;
            int spanX = 64;
            int spanY = 70;
            int sideOffset = 43;
            int edgeMargin = 50;
            
            int dx = player.posX - hintX;
            int dy = player.posY - hintY;

            // The dominant axis picks the direction and ties go horizontal. A positive dx means
            // the target lies left of the player, so the arrow is drawn at the left edge.
            if (Math.abs(player.posX - hintX) >= Math.abs(player.posY - hintY)) {
                if (dx > 0) {
                    dir = 2;
                } else {
                    dir = 3;
                }
            } else {
                if (dy > 0) {
                    dir = 0;
                } else {
                    dir = 1;
                }
            }

            arrowSprite2.setAction(dir);
            arrowSprite2.tick();
            switch (dir) {
                case 0:
                    arrowSprite2.drawAt(GameCanvas.screenWidth / 2, edgeMargin + 2, 5000);
                    break;
                case 1:
                    arrowSprite2.drawAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 5000);
                    break;
                case 2:
                    arrowSprite2.drawAt(edgeMargin / 2 + 2, GameCanvas.screenHeight / 2 + sideOffset / 2 , 5000);
                    break;
                case 3:
                    arrowSprite2.drawAt(GameCanvas.screenWidth - edgeMargin / 2 - 2, GameCanvas.screenHeight / 2 + sideOffset / 2, 5000);
                    break;
                default:
                    break;
            }

        }
    }

    private void drawPanel(int x, int y, String text, int value, int max, int barW, int barColor) {

        int h = 23 + GameCanvas.fontHeight;

        SpriteLoader.drawLine(x, y - h + 1, x, y - 1, 0, 0, 5000);

        SpriteLoader.drawLine(x + 1, y - h, x + barW - 1, y - h, 0, 0, 5000);

        SpriteLoader.drawLine(x + barW, y - h + 1, x + barW, y - 1, 0, 0, 5000);

        SpriteLoader.drawLine(x + 1, y, x + barW - 1, y, 0, 0, 5000);

        SpriteLoader.drawRect((byte) 1, x + 1, y - h + 1, barW - 2, h - 2, false, 0, 16777215, 5000);
        SpriteLoader.drawRect((byte) 1, x + 2, y - h + 2, barW - 4, h - 4, false, 0, 16777215, 5000);
        SpriteLoader.drawRect((byte) 1, x + 2, y - h + 2, barW - 4, h - 3, false, 0, 11316394, 5000);

        SpriteLoader.drawRect((byte) 1, x + 3, y - h + 2, barW - 2, h - 4, true, 0, 2237213, 5000);

        SpriteLoader.drawRect((byte) 1, x + 8, y - 6 - 6, barW - 17, 5, false, 0, 7566698, 5000);
        SpriteLoader.drawRect((byte) 1, x + 9, y - 7 - 4, barW - 19, 3, false, 0, 2237213, 5000);
        SpriteLoader.drawRect((byte) 1, x + 10, y - 8 - 2, barW - 20, 2, true, 0, 4606014, 5000);

        // The fill width is value * (barW - 20) / max. max must be non-zero, and value above max
        // overdraws the track. For example, barW 64, value 30 and max 120 give 11 px.
        SpriteLoader.drawRect((byte) 1, x + 10, y - 8 - 2, value * (barW - 20) / max, 2, true, 0, 16759094, 5000);

        SpriteLoader.drawText(text, x + barW / 2, y - 17, 6, barColor, 5000);
    }
