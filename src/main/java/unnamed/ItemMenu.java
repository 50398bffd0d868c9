/*
 * Provides a menu of string items laid out in a grid that draws itself and moves its own selection
 * from directional keys. Callers fill it with addItem, set geometry and colours with
 * setCellBounds, setAllColors, setDescription and setBanner, and then call handleKey and paint
 * every frame. handleKey changes selectedIndex, scrollTop and moved, which the next paint reads to
 * place the cursor and the visible window. paint draws from scrollTop in the style picked by
 * rowType, reading tables in GameData, GameWorld and Item, and some styles write back into
 * description, host.composite or GameWorld.actionTable. Key repeat is paced through
 * GameData.windowStyle and counters on the host.
 */
package unnamed;

import java.util.Vector;

class ItemMenu {
    /**
     * Page number used by the "prop" items, whose slot is offset by currentPage *
     * Item.slotsPerPage into Item.weaponBag. It starts at -1, so the caller sets it before such
     * items are painted.
     */
    int currentPage;
    short originX;
    short originY;
    /**
     * Chooses the drawing branch in paint. Types 0 to 13 have branches, and any other value draws
     * only the cursor and the side arrows.
     */
    byte rowType;
    /**
     * Index of the highlighted item. handleKey keeps it between 0 and itemCount - 1, but clear
     * does not reset it.
     */
    byte selectedIndex;
    /**
     * Items per grid row. paint divides by it and handleKey steps up and down by it, so it must be
     * at least 1.
     */
    byte columns;
    short rowGap;
    short columnGap;
    /**
     * Size of one item cell in the plain grid layout. The scroll frame, the type 3 panel and the
     * tooltip box also use it as the panel size.
     */
    short width;
    short height;
    /**
     * Rectangle of the cursor drawCursor drew last, padding included.
     */
    short cursorX;
    short cursorY;
    short cursorWidth;
    short cursorHeight;
    /**
     * Offset and size of the cell used by windowed layouts and by the cursor when offsetX is
     * non-zero. All stay zero until setCellBounds is called.
     */
    short offsetX;
    short offsetY;
    short cellWidth;
    short cellHeight;
    /**
     * When set, paint draws arrow frames 6 and 5 beside the selected row while the menu has focus.
     */
    boolean showAltIcon;
    boolean showExtraIcon;
    boolean showBanner;
    int bannerWidth;
    int bannerHeight;
    int selectedFillColor;
    int selectedBorderColor;
    int fillColor;
    int borderColor;
    /**
     * -1 turns scrolling off. A positive value draws the scroll frame, makes handleKey move
     * scrollTop, and limits row types 4, 6, 11 and 13 to that many items from scrollTop.
     */
    byte visibleRows;
    /**
     * First item index paint draws. handleKey shifts it by one when the selection crosses the edge
     * of the window.
     */
    byte scrollTop;
    /**
     * Tooltip text drawn after the items unless it is null or rowType is 9. Types 4, 6, 7, 8 and
     * 13 replace it while they draw.
     */
    String description;
    short descOffsetX;
    short descOffsetY;
    /**
     * Added to originX to give the x every row is drawn from. In the type 8 help page a non-zero
     * shift also leaves the clip set.
     */
    short xShift;
    /**
     * Number of items. paint and handleKey bound themselves by this count, not by items.size(), so
     * it must change together with the Vector.
     */
    byte itemCount;
    /**
     * When false, handleKey ignores all keys and paint draws no cursor for the selection.
     */
    boolean isActive;
    /**
     * Picks the selected or normal colour set for every box and turns on the pulsing cursor
     * colour.
     */
    boolean focused;
    boolean noHighlight;
    Vector items;
    /**
     * Set to 1 by handleKey when the selection changes. drawCursor reads it and clears it, so only
     * the next frame's cursor is drawn with one pixel less padding.
     */
    byte moved;
    /**
     * Stat-adjust state for type 9 menus: left and right move points instead of the selection, and
     * paint draws a fixed highlight and an icon on the selected stat.
     */
    boolean inAdjustMode;
    /**
     * Only true while paint draws the large type 10 panel cursor. It sends drawCursor down its
     * plain rounded-rectangle path.
     */
    private boolean drawingOverlay;
    /**
     * Owner that supplies sprites, player data, the pending stat points and the key-repeat
     * counters.
     */
    private final GameData host;

    /**
     * Only rowType, the origin, the size, columns and the gaps come from the arguments. The rest
     * take defaults: no scrolling, focused and active, empty list. The narrowing casts keep only
     * the low bits, so columns 300 would be stored as 44.
     */
    public ItemMenu(GameData owner, byte type, int columns, int originX, int originY, int width, int height, int columnGap, int rowGap) {
        host = owner;
        currentPage = -1;
        this.rowGap = 1;
        this.columnGap = 1;
        showAltIcon = false;
        showExtraIcon = false;
        // Default selected colours, and zero for the normal colours, until setColors or
        // setAllColors replaces them.
        selectedFillColor = 4408383;
        selectedBorderColor = 7697781;
        fillColor = 0;
        borderColor = 0;
        visibleRows = -1;
        scrollTop = 0;
        description = null;
        isActive = true;
        focused = true;
        noHighlight = false;
        items = null;
        moved = 0;
        inAdjustMode = false;
        rowType = type;
        this.originX = (short) originX;
        this.originY = (short) originY;
        this.columns = (byte) columns;
        this.height = (short) height;
        this.width = (short) width;
        this.columnGap = (short) columnGap;
        this.rowGap = (short) rowGap;
        scrollTop = 0;
        this.selectedIndex = 0;
        itemCount = 0;
        items = new Vector();

        this.xShift = 0;
    }

    /**
     * Sets the rectangle used by windowed rows and by the cursor. offsetX and offsetY are relative
     * to each cell's grid position.
     */
    public void setCellBounds(int offsetX, int offsetY, int cellWidth, int cellHeight) {
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;
        this.cellWidth = (short) cellWidth;
        this.cellHeight = (short) cellHeight;
    }

    /**
     * Uses one fill and border pair for both states, so focus changes only the cursor and the icon
     * palettes, not the boxes.
     */
    public void setColors(int fillColor, int borderColor) {
        this.setAllColors(fillColor, borderColor, fillColor, borderColor);
    }

    public void setAllColors(int selectedFill, int selectedBorder, int fillColor, int borderColor) {
        this.selectedFillColor = selectedFill;
        this.selectedBorderColor = selectedBorder;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    /**
     * Resets the count but leaves selectedIndex and scrollTop alone. After a shorter refill they
     * can point past the new items until the caller resets them.
     */
    public void clear() {
        items.removeAllElements();
        this.itemCount = 0;
    }

    /**
     * The text is also the key that picks what paint shows, for example a prefix such as "prop"
     * followed by a slot number, or a numeric id.
     */
    public void addItem(String item) {
        items.addElement(item);
        ++this.itemCount;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * The offsets are measured from the shifted origin (originX + xShift, originY) where paint
     * draws the tooltip box.
     */
    public void setDescription(String description, int offsetX, int offsetY) {
        this.description = description;
        descOffsetX = (short) offsetX;
        descOffsetY = (short) offsetY;
    }

    /**
     * When enabled, paint draws a header frame of this size at the origin before any item. Type 8
     * tooltips also take bannerWidth as their width.
     */
    public void setBanner(boolean enabled, int width, int height) {
        showBanner = enabled;
        bannerWidth = width;
        bannerHeight = height;
    }

    /**
     * Fills the highlight as a rounded rectangle grown by pad on every side and records that
     * rectangle. A 40x12 cell at (10,20) with pad 2 becomes a 44x16 rectangle at (8,18). On the
     * frame after a move pad is 1, giving 42x14 at (9,19).
     */
    private void drawCursor(int x, int y, int width, int height) {
        int color;
        if (focused && !noHighlight) {
            // pulsing yellow while the menu has focus
            int[] cursorPalette = {
                    16776453, 16772357, 16764165, 16760069, 16755973,
                    16751877, 16755973, 16760069, 16764165, 16772357
            };
            // frameCounter must be non-negative. The table rises and falls back, so stepping the
            // index makes the colour pulse smoothly.
            color = cursorPalette[host.frameCounter % cursorPalette.length];
        } else {
            // Without focus, or with noHighlight set, the cursor is a fixed colour and does not
            // pulse.
            color = 10711331;
        }
        // moved is cleared here, so the narrower padding lasts for exactly one drawn cursor.
        int pad = 0;
        if (moved == 0) {
            pad = 2;
        } else {
            moved = 0;
            ++pad;
        }
        // Type 10 menus draw the row cursor with host.fillTopRoundedRect. While paint sets drawingOverlay for
        // the large panel cursor, the outline path is used instead.
        if (rowType == 10 && !drawingOverlay) {
            host.fillTopRoundedRect(x - pad, y - pad, width + pad + pad, height + pad + pad, color);
            cursorX = (short) (x - pad);
            cursorY = (short) (y - pad);
            cursorWidth = (short) (width + pad + pad);
            cursorHeight = (short) (height + pad + pad);
        } else {
            // Stores the same rectangle as the branch above, so cursorX to cursorHeight do not
            // depend on which fill routine was used.
            GameData.fillRoundedRect(x - pad, y - pad, width + pad + pad, height + pad + pad, color);
            cursorX = (short) (x - pad);
            cursorY = (short) (y - pad);
            cursorWidth = (short) (width + pad + pad);
            cursorHeight = (short) (height + pad + pad);
        }
    }

    /**
     * Draws the visible items from scrollTop up to itemCount in the style chosen by rowType, then
     * shows the description tooltip. Several row types also set description, host.composite or
     * GameWorld tables as they draw.
     */
    void paint() {
        boolean stop = false;
        // Every branch draws relative to this shifted x, so xShift slides the whole menu sideways.
        int baseX = originX + this.xShift;
        if (showBanner) {
            drawHeader(baseX, originY, bannerWidth, bannerHeight);
        }
        // Scroll frame: a panel, an inset band, a divider at x + 159 and a 4 pixel track at x +
        // 160, so these menus need to be at least 164 pixels wide.
        if (visibleRows > 0) {
            GameData.drawPanel(baseX, originY, width, height, 6579300, 4671303, -1);
            SpriteLoader.drawRect((byte) 1, baseX, originY + 8, width, height - 16, true, 0, 11316396,
                    5000);
            SpriteLoader.drawLine(baseX + 159, originY + 8, baseX + 159, originY + height - 8, 0, 6579300,
                    5000);
            SpriteLoader.drawRect((byte) 1, baseX + 160, originY + 8, 4, height - 16, true, 0, 9671571,
                    5000);
            int scrollRange = 0;
            // A full list (itemCount equal to visibleRows) gives 0, which is replaced by 1 so the
            // thumb formula does not divide by zero.
            scrollRange = itemCount - visibleRows;
            if (scrollRange == 0) {
                scrollRange = 1;
            }
            // The thumb travels height - 25 pixels (16 for the borders, 9 for the thumb), scaled
            // by 1000 so the integer division keeps precision. With height 100, itemCount 10,
            // visibleRows 5 and scrollTop 5, this gives 75000, so the thumb's top sits at originY
            // + 83 and its bottom at originY + 92.
            int scrollOffset = scrollTop * 1000 * (height - 16 - 9) / scrollRange;
            SpriteLoader.drawRect((byte) 1, baseX + 160, originY + 8 + scrollOffset / 1000, 4, 9, true, 0,
                    15329769, 5000);
        }
        // Loops until itemCount is reached, or until a windowed branch sets stop for the first row
        // past the visible window.
        int index = scrollTop;
        while (true) {
            if (index >= itemCount) {
                break;
            }
            String text = items.elementAt(index).toString();
            // Plain grid position from the cell size and the gaps. With columns 3, index 4 is row
            // 1, column 1: down by rowGap + height and right by columnGap + width.
            int rowOffset = index / columns * (rowGap + height);
            int colOffset = index % columns * (columnGap + width);
            int labelYOffset = 0;
            // The cursor is drawn before the row's own content, so the content appears on top of
            // it.
            if (index == selectedIndex && isActive) {
                if (visibleRows > 0) {
                    // Windowed menus place the cursor relative to scrollTop and use the cell size
                    // rather than the item size.
                    rowOffset = (index - scrollTop) / columns * (rowGap + cellHeight);
                    colOffset = (index - scrollTop) % columns * (columnGap + cellWidth);
                    drawCursor(baseX + colOffset + offsetX, originY + rowOffset + offsetY, cellWidth, cellHeight);
                } else if (inAdjustMode) {
                    // In stat-adjust mode the selection is marked by a fixed 78x15 box centred
                    // about 37 pixels left of the cell's x, instead of the cursor.
                    GameData.fillRoundedRect(baseX + colOffset - 37, originY + rowOffset - 1, 78, 15, 16760361);
                } else {
                    // Labels ending in "menu" are raised 2 pixels, and the type 0 and 9 box below
                    // uses the same offset for them.
                    if (text.endsWith("menu")) {
                        labelYOffset = -2;
                    }
                    // A non-zero offsetX means the cell rectangle was set, so the cursor follows
                    // it. Otherwise it covers the whole item.
                    if (offsetX != 0) {
                        drawCursor(baseX + colOffset + offsetX, originY + rowOffset + offsetY, cellWidth, cellHeight);
                    } else {
                        drawCursor(baseX + colOffset, originY + rowOffset + labelYOffset, width, height);
                    }
                }
            }
            int drawX = baseX + colOffset;
            int drawY = originY + rowOffset;
            // rows of type 1, 12 and 7 finish with a numbered cell below
            boolean numberCell = false;
            switch (rowType) {
                case 0:
                case 9: {
                    // Types 0 and 9 draw a rounded box and then pick extra content from the item
                    // text. Several of the checks below can match the same text.
                    GameData.drawRoundedBox(drawX, drawY + labelYOffset, width, height, focused ? selectedFillColor : fillColor,
                            focused ? selectedBorderColor : borderColor);
                    // Items ending in "menu" use sprite frame equal to their index, so the sprite
                    // frames must follow the order the items were added. The focused selection
                    // uses the normal menu sprite and every other case uses the palette sprite.
                    if (text.endsWith("menu")) {
                        if (focused) {
                            if (index == selectedIndex) {
                                GameData.getMenuSprite(host).setFrame(index);
                                GameData.getMenuSprite(host).drawAt(
                                        drawX + width/2 + 1,
                                        drawY + height - 1 + labelYOffset,
                                        5000);
                            } else {
                                GameData.getMenuPaletteSprite(host).setFrame(index);
                                GameData.getMenuPaletteSprite(host).drawAt(
                                        drawX + width/2 + 1,
                                        drawY + height - 1,
                                        5000);
                            }
                        } else {
                            GameData.getMenuPaletteSprite(host).setFrame(index);
                            GameData.getMenuPaletteSprite(host).drawAt(
                                    drawX + width/2 + 1,
                                    drawY + height - 1 + labelYOffset,
                                    5000);
                        }
                    }
                    if (text.startsWith("buyProp")) {
                        // The slot is the number after the 7-character prefix, so "buyProp3" reads
                        // prop slot 3. Text that is not a number after the prefix throws
                        // NumberFormatException out of paint.
                        int slot = Integer.parseInt(text.substring(7, text.length()));
                        Item item = GameData.getPropSlots(host)[slot];
                        if (item != null) {
                            if (focused) {
                                item.draw(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            } else {
                                item.drawWithPalette(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            }
                        }
                    }
                    if (text.startsWith("eqiup")) {
                        // Item.equippedItems is indexed by the number after the five characters of
                        // "eqiup", and the item text must use that same spelling.
                        int slot = Integer.parseInt(text.substring(5, text.length()));
                        Item item = Item.equippedItems[slot];
                        if (item != null) {
                            if (focused) {
                                item.draw(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            } else {
                                item.drawWithPalette(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            }
                        }
                    }
                    if (text.startsWith("prop")) {
                        int slot = Integer.parseInt(text.substring(4, text.length()));
                        Item item = null;
                        // Adds the page offset. Slot 2 on page 1 with 8 slots per page reads
                        // weaponBag[10], and an index past the bag's end leaves the cell empty.
                        if (slot + currentPage * Item.slotsPerPage < Item.weaponBag.length) {
                            item = Item.weaponBag[slot + currentPage * Item.slotsPerPage];
                        }
                        if (item != null) {
                            if (focused) {
                                item.draw(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            } else {
                                item.drawWithPalette(
                                        drawX + width/2 + 1,
                                        drawY + height - 1);
                            }
                            // Only stacks larger than 1 show a count.
                            if (item.count > 1) {
                                DrawUtil.drawNumberString(8, String.valueOf(item.count),
                                        drawX + width/2 + 4,
                                        drawY + height/2 + 2,
                                        5000);
                            }
                        }
                    }
                    // addedPoints is indexed 0 to 3 as force, physical, stamina, vigour, and
                    // handleKey changes addedPoints[selectedIndex]. The items of a type 9 menu must
                    // therefore be added in that order.
                    if (rowType == 9) {
                        // Shows the base level plus the points not yet committed. With vitality 5
                        // and addedPoints[0] 2, "force" shows 7. Any other label shows 0.
                        int stat = 0;
                        if (text.equals("force")) {
                            stat = GameData.getPlayer(host).vitality + host.addedPoints[0];
                        } else if (text.equals("physical")) {
                            stat = GameData.getPlayer(host).strengthLevel + host.addedPoints[1];
                        } else if (text.equals("stamina")) {
                            stat = GameData.getPlayer(host).agilityLevel + host.addedPoints[2];
                        } else if (text.equals("vigour")) {
                            stat = GameData.getPlayer(host).wisdomLevel + host.addedPoints[3];
                        }
                        DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0], String.valueOf(stat),
                                drawX + width/2, drawY + 3, 7, 7, 5000, -1, 2);
                        if (inAdjustMode && index == selectedIndex) {
                            // The icon animates only while adjusting, because tick is called once
                            // per paint of the selected stat.
                            GameData.getStageIcons(host).setFrame(2);
                            GameData.getStageIcons(host).drawAt(
                                    drawX + width/2,
                                    drawY + 10,
                                    5000);
                            GameData.getStageIcons(host).tick();
                        }
                    }
                    break;
                }
                case 1:
                case 12:
                    // Types 1 and 12 draw all their content in the numbered-cell block after the
                    // switch.
                    numberCell = true;
                    break;
                case 2: {
                    // The focused selection gets a solid fill and other rows get a framed panel.
                    if (index == selectedIndex && focused) {
                        GameData.fillRoundedRect(drawX, drawY, width, height, 11316396);
                    } else {
                        GameData.drawPanel(drawX, drawY, width, height,
                                focused ? selectedFillColor : fillColor,
                                focused ? selectedBorderColor : borderColor,
                                -1);
                    }
                    // The item text must be an integer index into GameWorld.names. An empty name
                    // is replaced by a fixed placeholder label.
                    int mapId = Integer.parseInt(text);
                    String label;
                    if (GameWorld.names[mapId].equals("")) {
                        label = "空记录";
                    } else {
                        label = GameWorld.names[mapId];
                    }
                    SpriteLoader.drawText(label,
                            drawX + width/2,
                            drawY + 2,
                            2,
                            16777215, 5000);
                    break;
                }
                case 3:
                    // A type 3 menu turns itself inactive when drawn, so handleKey ignores input
                    // from then on. It shows GameCanvas.musicVolume as progress out of 100.
                    isActive = false;
                    GameData.drawPanel(baseX, originY, width, height, 6579300, 4671303, -1);
                    SpriteLoader.drawRect((byte) 1, baseX, originY + 8, width, height - 16, true, 0, 11316396,
                            5000);
                    SpriteLoader.drawRect((byte) 1, baseX, originY + 40, width, 17, true, 0, 9736591,
                            5000);
                    // Arrow frames 7 and 8 are drawn at the two ends of the volume bar.
                    GameData.getMainArrowImage(host).setFrame(7);
                    GameData.getMainArrowImage(host).drawAt(baseX + 14, originY + 53, 5000);
                    GameData.getMainArrowImage(host).setFrame(8);
                    GameData.getMainArrowImage(host).drawAt(baseX + 138, originY + 53, 5000);
                    drawProgressBar(baseX + 33, originY + 46, 98, 5, GameCanvas.musicVolume, 100, 16776453);
                    break;
                case 4: {
                    // Windowed layout: the cell is placed relative to scrollTop using the cell
                    // size, so index scrollTop lands in the first cell.
                    rowOffset = (index - scrollTop) / columns * (rowGap + cellHeight);
                    drawX = baseX + (index - scrollTop) % columns * (columnGap + cellWidth);
                    int rowY = originY + rowOffset;
                    // The first row past the window draws nothing and sets stop, which ends the
                    // loop after this pass.
                    if (index >= scrollTop && index < scrollTop + visibleRows) {
                        GameData.drawRoundedBox(drawX + offsetX, rowY + offsetY, cellWidth, cellHeight,
                                focused ? selectedFillColor : fillColor, focused ? selectedBorderColor : borderColor);
                        if (text.startsWith("collect")) {
                            // The preview frame is drawn at a fixed spot for each row up to the
                            // selection, so it ends up behind the selected entry's sprite.
                            if (index <= selectedIndex) {
                                GameData.drawRoundedBox(baseX + 6, originY + 16, 44, 61, 4408131, 7697781);
                            }
                            // The item text's suffix chooses which collected list this row reads.
                            // A row whose index is not yet in that list shows "???".
                            String displayName = "???";
                            int count = 0;
                            Item item = null;
                            if (text.endsWith("weapon")) {
                                count = GameData.collectedWeapons.size();
                                if (index < count) {
                                    item = (Item) GameData.collectedWeapons.elementAt(index);
                                    displayName = item.name;
                                }
                            } else if (text.endsWith("recovery")) {
                                count = GameData.collectedRecoveryItems.size();
                                if (index < count) {
                                    item = (Item) GameData.collectedRecoveryItems.elementAt(index);
                                    displayName = item.name;
                                }
                            } else if (text.endsWith("monster")) {
                                count = GameData.collectedMonsters.size();
                                if (index < count) {
                                    Monster monster = (Monster) GameData.collectedMonsters.elementAt(index);
                                    displayName = monster.displayName;
                                    if (monster != null && index == selectedIndex) {
                                        monster.sprite.tick();
                                        monster.sprite.drawAt(baseX + 6 + 22,
                                                originY + 16 + 45,
                                                5000);
                                        if (!monster.invulnerable) {
                                            SpriteLoader.drawIcon(121,
                                                    baseX + 6 + 43,
                                                    originY + 16 + 60,
                                                    5, 0, 5000);
                                        }
                                        description = monster.displayName;
                                    }
                                }
                            }
                            // Only the selected entry shows its sprite and sets the tooltip. Icon
                            // 121 marks items whose active flag is false, and monsters whose
                            // invulnerable flag is false.
                            if (item != null && index == selectedIndex) {
                                item.sprite.loaded = true;
                                item.sprite.drawAt(baseX + 6 + 22,
                                        originY + 16 + 35,
                                        5000);
                                if (!item.active) {
                                    SpriteLoader.drawIcon(121,
                                            baseX + 6 + 43,
                                            originY + 16 + 60,
                                            5, 0, 5000);
                                }
                                description = item.description;
                            } else if (selectedIndex >= count) {
                                description = "";
                            }
                            SpriteLoader.drawText(displayName,
                                    drawX + offsetX + cellWidth / 2,
                                    rowY + offsetY, 2, 16777215, 5000);
                        } else {
                            SpriteLoader.drawText(text,
                                    drawX + offsetX + cellWidth / 2,
                                    rowY + offsetY, 2, 16777215, 5000);
                        }
                    } else {
                        stop = true;
                    }
                    break;
                }
                case 5: {
                    // One row per index of GameWorld.bonusPoints, drawn as a bar and a
                    // "points/1500" label against a fixed maximum of 1500.
                    GameData.drawPanel(drawX, drawY, width, height, focused ? selectedFillColor : fillColor,
                            focused ? selectedBorderColor : borderColor, focused ? 7895160 : 5066061);
                    SpriteLoader.drawRect((byte) 1, drawX + 3, drawY + 21, 158, 14, true, 0,
                            focused ? 9736591 : 6908265, 5000);
                    drawProgressBar(drawX + 55, drawY + 25, 98, 5, GameWorld.bonusPoints[index], 1500,
                            16776453);
                    GameData.drawWord1(drawX + 10, drawY + 2, 20 + index);
                    DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[11],
                            String.valueOf(GameWorld.bonusPoints[index]) + "/" + 1500, drawX + 49, drawY + 25,
                            5, 5, 5000, 0, 1);
                    GameData.fillRoundedRect(drawX + 93, drawY + 3, 57, 15, 3815994);
                    int iconId = 0;
                    // Picks the rank icon and writes the rank into GameWorld.actionTable while
                    // drawing. An exact match with fameThresholds[0] gives icon 27 and rank 1.
                    // Otherwise the first of fameThresholds[1] to [3] that the value does not
                    // exceed gives icons 26 to 24 and ranks 2 to 4. Above all of them the icon is
                    // 0 and actionTable is left unchanged.
                    if (GameWorld.bonusPoints[index] == GameWorld.fameThresholds[0]) {
                        iconId = 27;
                        GameWorld.actionTable[index] = 1;
                    } else if (GameWorld.bonusPoints[index] <= GameWorld.fameThresholds[1]) {
                        iconId = 26;
                        GameWorld.actionTable[index] = 2;
                    } else if (GameWorld.bonusPoints[index] <= GameWorld.fameThresholds[2]) {
                        iconId = 25;
                        GameWorld.actionTable[index] = 3;
                    } else if (GameWorld.bonusPoints[index] <= GameWorld.fameThresholds[3]) {
                        iconId = 24;
                        GameWorld.actionTable[index] = 4;
                    }
                    GameData.drawWord1(drawX + 122, drawY + 15, iconId);
                    break;
                }
                case 6:
                case 13: {
                    // The same windowed placement as type 4. Each row reads the LevelData at its
                    // own index in GameWorld.cellList.
                    rowOffset = (index - scrollTop) / columns * (rowGap + cellHeight);
                    drawX = baseX + (index - scrollTop) % columns * (columnGap + cellWidth);
                    int rowY = originY + rowOffset;
                    int relX = 0;
                    int relY = 0;
                    relX = offsetX;
                    relY = offsetY;
                    if (index >= scrollTop && index < scrollTop + visibleRows) {
                        GameData.drawRoundedBox(drawX + relX, rowY + relY, cellWidth, cellHeight,
                                focused ? selectedFillColor : fillColor, focused ? selectedBorderColor : borderColor);
                        SpriteLoader.drawText(text, drawX + relX + cellWidth / 2,
                                rowY + relY, 2, 16777215, 5000);
                        // This runs for every row in the visible window, so after the loop
                        // host.composite is the last row drawn, not the selected one. Only the
                        // selected row rebuilds the hint text.
                        host.composite = (LevelData) GameWorld.cellList.elementAt(index);
                        if (index == selectedIndex) {
                            // An enabled level shows its versionText as it is. Otherwise the
                            // author template is expanded below.
                            if (host.composite.enabled) {
                                GameData.setCompositeInfo(host, host.composite.versionText);
                            } else {
                                // fill the '#', '@', '$', '%' and '*' placeholders of the template with the level's values
                                StringBuffer buffer = new StringBuffer(host.composite.author);
                                System.out.println(host.composite.author);
                                int length = buffer.length();
                                // Scans from the end so that the edits at pos do not move
                                // characters that are still to be scanned.
                                for (int pos = length - 1; pos >= 0; pos--) {
                                    // '#' is followed by a digit count d and a two-digit condition
                                    // id. The next d*2 characters are dropped, the tile value
                                    // whose tileGrid id matches is inserted, and the two digits
                                    // after one more character are reparsed to drop leading zeros.
                                    // With tile value 12, "#105/07" becomes "12/7".
                                    if (buffer.charAt(pos) == '#') {
                                        buffer.deleteCharAt(pos);
                                        if (pos + 1 < length) {
                                            int digits = Integer.parseInt("" + buffer.charAt(pos));
                                            buffer.deleteCharAt(pos);
                                            int conditionId = Integer.parseInt("" + buffer.charAt(pos)
                                                    + buffer.charAt(pos + 1));
                                            buffer.delete(pos, pos + digits * 2);
                                            int inserted = 0;
                                            for (int j = 0; j < host.composite.flags; j++) {
                                                if (host.composite.tileGrid[j][0] == conditionId) {
                                                    buffer.insert(pos, "" + host.composite.tiles[j]);
                                                    // inserted is the width of the value plus one for
                                                    // the separator that follows it: 3 for two-digit
                                                    // values and 2 for one-digit values.
                                                    inserted = host.composite.tiles[j] / 10 > 0 ? 3 : 2;
                                                    break;
                                                }
                                            }
                                            int number = Integer.parseInt("" + buffer.charAt(pos + inserted)
                                                    + buffer.charAt(pos + inserted + 1));
                                            buffer.delete(pos + inserted, pos + inserted + 2);
                                            buffer.insert(pos + inserted, number);
                                        }
                                    }
                                    // The '@', '$' and '%' markers take a two-digit reward id
                                    // matched against layers and replace it with the matching
                                    // colors entry. With colors[j] 4, "@03/10" becomes "4/10".
                                    if (buffer.charAt(pos) == '@' || buffer.charAt(pos) == '$'
                                            || buffer.charAt(pos) == '%') {
                                        buffer.deleteCharAt(pos);
                                        if (pos + 1 < length) {
                                            int rewardId = Integer.parseInt("" + buffer.charAt(pos)
                                                    + buffer.charAt(pos + 1));
                                            int inserted = 0;
                                            for (int j = 0; j < host.composite.level; j++) {
                                                if (host.composite.layers[j] == rewardId) {
                                                    buffer.delete(pos, pos + 2);
                                                    buffer.insert(pos, "" + host.composite.colors[j]);
                                                    inserted = host.composite.colors[j] / 10 > 0 ? 3 : 2;
                                                    break;
                                                }
                                            }
                                            int number = Integer.parseInt("" + buffer.charAt(pos + inserted)
                                                    + buffer.charAt(pos + inserted + 1));
                                            buffer.delete(pos + inserted, pos + inserted + 2);
                                            buffer.insert(pos + inserted, number);
                                        }
                                    }
                                    // '*' drops the two characters after it and inserts
                                    // "tiles[0]/attributes[0]", for example "3/5".
                                    if (buffer.charAt(pos) == '*') {
                                        buffer.deleteCharAt(pos);
                                        if (pos + 1 < length) {
                                            buffer.delete(pos, pos + 2);
                                            buffer.insert(pos, "" + host.composite.tiles[0] + "/"
                                                    + host.composite.attributes[0]);
                                        }
                                    }
                                }
                                GameData.setCompositeInfo(host, buffer.toString());
                            }
                            // Only the selected row reaches here, so the tooltip shows the
                            // selected level's text.
                            description = GameData.getCompositeInfo(host);
                        }
                    } else {
                        stop = true;
                    }
                    break;
                }
                case 7:
                    // One row per skill index: a toggle box, a progress bar of tierPoints against
                    // tierPointGoals, the "points/goal" text and the tier level.
                    host.drawToggleBox(drawX, drawY + 20, width, 22, !focused);
                    SpriteLoader.drawRect((byte) 1, drawX + 3, drawY + 24, 158, 14, true, 0,
                            focused ? 9736591 : 6908265, 5000);
                    // Row 0 uses one bar colour pair and every other row another, each pair
                    // switching to its dimmer colour when unfocused.
                    drawProgressBar(drawX + 52, drawY + 28, 83, 5,
                            GameWorld.tierPoints[index], GameWorld.tierPointGoals[index],
                            index == 0 ? focused ? 65535 : 684142 : focused ? 65280 : 684040);
                    if (focused) {
                        SpriteLoader.drawRect((byte) 1, drawX + 8, drawY + 27, 42, 7, true, 0, 6908265,
                                5000);
                        SpriteLoader.drawRect((byte) 1, drawX + 143, drawY + 27, 15, 7, true, 0, 6908265,
                                5000);
                    }
                    GameData.fillRoundedRect(drawX + 8, drawY + 27, 42, 7, focused ? 3881787 : 3289649);
                    GameData.fillRoundedRect(drawX + 143, drawY + 27, 15, 7, focused ? 3881787 : 3289649);
                    DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[11], String.valueOf(GameWorld.tierPoints[index]) +
                            "/" + GameWorld.tierPointGoals[index], drawX + 46,
                            drawY + 28, 5, 5, 5000, 0, 1);
                    DrawUtil.drawDigitStringAligned(DrawUtil.digitIds[0], String.valueOf(GameWorld.tierLevels[index]),
                            drawX + 147, drawY + 27, 7, 7, 5000, 0, 0);
                    // Type 7 also draws the numbered cell at the row's top, so its item text is
                    // read as a word id.
                    numberCell = true;
                    // In mode 0 the tooltip text is cleared. Otherwise the text follows
                    // selectedIndex, not this row, so every row writes the same value: index 1
                    // gets the ore text and any other gets the herb text.
                    if (GameData.getMode(host) == 0) {
                        description = "";
                        break;
                    }
                    if (selectedIndex == 1) {
                        description = "该生活技能可以采集地图上的矿脉，并且可以把采集的矿石进行切割，成为宝石。";
                        break;
                    }
                    description = "该生活技能可以采集地图上的药草，并且可以把采集的药草进行合成，把药草合成合剂。";
                    break;
                case 8:
                    // With no cell offset, the whole menu rectangle is drawn as a header frame
                    // behind the page.
                    if (offsetX == 0) {
                        drawHeader(baseX, originY, width, height);
                    }
                    // Each button label is drawn twice, first dark and one pixel down and right,
                    // then white, which gives it a shadow.
                    if (text.endsWith("help")) {
                        SpriteLoader.drawText("确定", drawX + 6, drawY + height + 3, 4, 0, 5000);
                        SpriteLoader.drawText("确定", drawX + 5, drawY + height + 2, 4, 16777215, 5000);
                        SpriteLoader.drawText("返回", drawX + width - 4, drawY + height + 3, 5, 0, 5000);
                        SpriteLoader.drawText("返回", drawX + width - 5, drawY + height + 2, 5, 16777215, 5000);
                        int textStartX = baseX + 2;
                        int textStartY = originY + 10;
                        int textWidth = width - 4;
                        int textHeight = height - 15 - 10;
                        // Clips the help text to the inside of the box, leaving 10 pixels at the
                        // top and 15 for the button row at the bottom.
                        SpriteLoader.setClip(originX + 2, originY + 10, textWidth, textHeight);
                        DrawUtil.drawText(MainMenu.helpText, textStartX, textStartY,
                                textWidth, textHeight, 0,
                                16777215);
                        // With a non-zero xShift the clip stays set after the help text.
                        if (xShift == 0) {
                            SpriteLoader.resetClip();
                        }
                    } else if (text.endsWith("exit")) {
                        // The exit page shows a question with yes and no labels in the bottom
                        // corners.
                        SpriteLoader.drawText("返回主菜单？", drawX + width/2, drawY + height/2 - 20, 2,
                                16777215,
                                5000);
                        SpriteLoader.drawText("是", drawX + 5, drawY + height - 10, 4, 16777215,
                                5000);
                        SpriteLoader.drawText("否", drawX + width - 5, drawY + height - 10, 5, 16777215,
                                5000);
                    } else {
                        GameData.drawRoundedBox(drawX + offsetX, drawY + offsetY, cellWidth, cellHeight,
                                focused ? selectedFillColor : fillColor, focused ? selectedBorderColor : borderColor);
                        if (text.endsWith("life_m")) {
                            // Shows the tool's count minus one after a fixed glyph. The number
                            // moves 7 pixels right for each extra digit, so count 13 prints "12"
                            // at offsetX + 50.
                            Item.toolSlots[index].setAction(Item.toolSlots[index].iconId);
                            Item.toolSlots[index].draw(
                                    drawX + offsetX + 20,
                                    drawY + offsetY + 16);
                            SpriteLoader.drawTile(DrawUtil.digitIds[0],
                                    drawX + offsetX + 32,
                                    drawY + offsetY + 6,
                                    70, 0, 7, 7, 0, 0, 5000);
                            DrawUtil.drawNumberString(0,
                                    String.valueOf(Item.toolSlots[index].count - 1),
                                    drawX + offsetX + 43 + (String.valueOf(Item.toolSlots[index].count - 1).length() - 1) * 7,
                                    drawY + offsetY + 6,
                                    5000);
                            if (index == selectedIndex) {
                                description = Item.toolSlots[index].description;
                            }
                        } else if (text.endsWith("life_c")) {
                            // The same layout as the tool rows, reading Item.sideSlots instead.
                            Item.sideSlots[index].draw(
                                    drawX + offsetX + 20,
                                    drawY + offsetY + 16);
                            SpriteLoader.drawTile(DrawUtil.digitIds[0],
                                    drawX + offsetX + 32,
                                    drawY + offsetY + 6,
                                    70, 0, 7, 7, 0, 0, 5000);
                            DrawUtil.drawNumberString(0,
                                    String.valueOf(Item.sideSlots[index].count - 1),
                                    drawX + offsetX + 43 + (String.valueOf(Item.sideSlots[index].count - 1).length() - 1) * 7,
                                    drawY + offsetY + 6,
                                    5000);
                            if (index == selectedIndex) {
                                description = Item.sideSlots[index].description;
                            }
                        } else if (text.endsWith("药材兑换")) {
                            // This layout adds a 20-pixel box right of the cell for the recipe
                            // requirement.
                            GameData.drawRoundedBox(drawX + offsetX + cellWidth + 1, drawY + offsetY, 20, cellHeight,
                                    focused ? selectedFillColor : fillColor, focused ? selectedBorderColor : borderColor);
                            int count = Item.sideSlots[index].count - 1;
                            Item.sideSlots[index].draw(
                                    drawX + offsetX + 13,
                                    drawY + offsetY + 16);
                            SpriteLoader.drawTile(DrawUtil.digitIds[0],
                                    drawX + offsetX + 23,
                                    drawY + offsetY + 6,
                                    70, 0, 7, 7, 0, 0, 5000);
                            DrawUtil.drawNumberString(0, String.valueOf(count),
                                    drawX + offsetX + 35 + (String.valueOf(count).length() - 1) * 7, drawY + offsetY + 6, 5000);
                            // Only the first ingredient of the selected recipe whose id matches
                            // this slot's actorId is shown. Needing 3 with craftCount 2 shows 6,
                            // and with 5 held the second glyph set is used.
                            if (GameData.getSelectedProp() != null) {
                                for (int i = 0; i < GameData.getSelectedProp().quantities.length; ++i) {
                                    if (GameData.getSelectedProp().quantities[i] == Item.sideSlots[index].actorId) {
                                        // The required amount is secondaryQuantities[i] times
                                        // host.craftCount. digitIds[9] is used when the held
                                        // count reaches it, and digitIds[10] when it does not.
                                        SpriteLoader.drawTile(count >= GameData.getSelectedProp().secondaryQuantities[i] * host.craftCount ?
                                                        DrawUtil.digitIds[9] :
                                                        DrawUtil.digitIds[10],
                                                drawX + offsetX + 55,
                                                drawY + offsetY + 7,
                                                60, 0, 5, 5, 0, 0, 5000);
                                        DrawUtil.drawNumberString(count >= GameData.getSelectedProp().secondaryQuantities[i] * host.craftCount ? 9 : 10,
                                                String.valueOf(GameData.getSelectedProp().secondaryQuantities[i] * host.craftCount),
                                                drawX + offsetX + 62,
                                                drawY + offsetY + 7,
                                                5000);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 10: {
                    // The selected tab takes the text, border or shadow colour depending on focus
                    // and active state. Other tabs take the normal cell fill.
                    int tileFill = focused ? (isActive ? GameData.textColor : GameData.borderColor) : GameData.shadowColor;
                    int cellFill = focused ? selectedFillColor : fillColor;
                    if (index == selectedIndex) {
                        if (isActive) {
                            // The large content panel below the tabs is drawn with drawCursor. The
                            // flag sends it down the plain rounded path and must be cleared
                            // straight away, or later tab cursors would lose their top-rounded
                            // shape.
                            drawingOverlay = true;
                            drawCursor(baseX - 4, originY + 12, GameData.contentWidth - 20, 45);
                            drawingOverlay = false;
                        }
                        // The selected tab is drawn one pixel lower and one taller than the others
                        // (drawY and height + 1 against drawY - 1 and height), so it meets the
                        // panel.
                        host.fillTopRoundedRect(drawX, drawY - 1 + (index == selectedIndex ? 1 : 0), width, height + 1, tileFill);
                        GameData.drawPanel(baseX - 4, originY + 12, GameData.contentWidth - 20, 45,
                                tileFill, isActive ? 11316396 : 4671303, -1);
                    } else {
                        host.fillTopRoundedRect(drawX, drawY - 1 + (index == selectedIndex ? 1 : 0), width, height, cellFill);
                    }
                    if (selectedIndex == index && isActive) {
                        // Frames 0 to 4 are the highlighted set and index + 5 the plain set.
                        // labelSprite needs at least itemCount + 5 frames.
                        GameData.labelSprite.setFrame(index);
                    } else {
                        GameData.labelSprite.setFrame(index + 5);
                    }
                    break;
                }
                case 11: {
                    // The visible-window test below uses the windowed row, but the box is placed
                    // at the drawX and drawY already taken from the plain grid layout.
                    rowOffset = (index - scrollTop) / columns * (rowGap + cellHeight);
                    int relX = 0;
                    int relY = 0;
                    relX = offsetX;
                    relY = offsetY;
                    if (index >= scrollTop && index < scrollTop + visibleRows) {
                        GameData.drawRoundedBox(drawX + relX, drawY + relY, cellWidth, cellHeight,
                                focused ? selectedFillColor : fillColor, focused ? selectedBorderColor : borderColor);
                        SpriteLoader.drawText(text, drawX + relX + cellWidth / 2,
                                drawY + relY, 2, 16777215, 5000);
                    } else {
                        stop = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // The numbered cell is used by types 1, 7 and 12. The selection gets a solid fill in
            // the state colour and other rows get a framed panel.
            if (numberCell) {
                int cellColor = focused ? (isActive ? GameData.textColor : GameData.borderColor) : GameData.shadowColor;
                if (index == selectedIndex) {
                    GameData.fillRoundedRect(drawX, drawY, width, height, cellColor);
                } else {
                    GameData.drawPanel(drawX, drawY, width, height,
                            focused ? selectedFillColor : fillColor,
                            focused ? selectedBorderColor : borderColor,
                            -1);
                }
                // Type 12 prints the item text. Types 1 and 7 parse it as a word id, and any
                // failure is swallowed, so a non-numeric label leaves the cell without a word.
                try {
                    if (rowType == 12) {
                        SpriteLoader.drawText(text,
                                drawX + width/2,
                                drawY + 2,
                                2, 16777215, 5000);
                    } else {
                        int tileId = Integer.parseInt(text);
                        GameData.drawWord2(drawX + width/2,
                                drawY + height - 3,
                                tileId);
                    }
                } catch (Exception ignored) {
                }
            }
            // The side arrows are placed from the row offset, so windowed branches that recomputed
            // rowOffset keep them level with their cell.
            if (focused && index == selectedIndex) {
                if (showExtraIcon) {
                    GameData.getMainArrowImage(host).setFrame(5);
                    GameData.getMainArrowImage(host).drawAt(drawX + 145, originY + rowOffset + 5, 5000);
                }
                if (showAltIcon) {
                    GameData.getMainArrowImage(host).setFrame(6);
                    GameData.getMainArrowImage(host).drawAt(drawX + 10, originY + rowOffset + 5, 5000);
                }
            }
            // Checked after the row's branch has run, so the first row past the window is visited
            // once but draws nothing.
            if (stop) {
                break;
            }
            ++index;
        }
        // The tooltip box is 50 high by default, 74 for type 13 and 28 when the text equals
        // "skillTree", and type 8 boxes use bannerWidth. Type 9 menus never show one.
        if (description != null && rowType != 9) {
            if (rowType == 6) {
                host.drawTextBox(description, baseX + descOffsetX, originY + descOffsetY, width, 50);
            } else if (rowType == 13) {
                host.drawTextBox(description, baseX + descOffsetX, originY + descOffsetY, width, 74);
            } else if (description.equals("skillTree")) {
                host.drawTextBox(description, baseX + descOffsetX, originY + descOffsetY, width, 28);
            } else if (rowType == 8) {
                host.drawTextBox(description, baseX + descOffsetX, originY + descOffsetY, bannerWidth, 50);
            } else {
                host.drawTextBox(description, baseX + descOffsetX, originY + descOffsetY, width, 50);
            }
        }
    }

    /**
     * The fill width is value * (width - 2) / max, so volume 50 of 100 in a 98-wide bar fills 48
     * pixels. max must be non-zero, and a value above max draws the fill past the track.
     */
    private void drawProgressBar(int x, int y, int width, int height, int value, int max, int color) {
        SpriteLoader.drawRect((byte) 1, x, y, width, height, true, 0,
                focused ? 16777215 : 9736591, 5000);
        SpriteLoader.drawLine(x, y, x, y + (height - 1), 0, 6579300, 5000);
        SpriteLoader.drawRect((byte) 1, x + 1, y, width - 2, height - 1, true, 0,
                4802889, 5000);
        SpriteLoader.drawRect((byte) 1, x + 1, y, value * (width - 2) / max, height - 1, true, 0,
                color, 5000);
    }

    /**
     * The same frame as the scroll panel: an outer panel with an inset band leaving 8 pixels at
     * the top and the bottom.
     */
    private void drawHeader(int x, int y, int width, int height) {
        GameData.drawPanel(x, y, width, height, 6579300, 4671303, -1);
        SpriteLoader.drawRect((byte) 1, x, y + 8, width, height - 16, true, 0,
                11316396, 5000);
    }

    // key codes: 32800 left, 65664 right, 8200 up, 16896 down
    public int handleKey() {
        // Returns -1 when nothing was handled, including calls swallowed by the repeat delay.
        // Otherwise it returns the code of the key that was processed, even if the selection could
        // not move.
        int keyHandled = -1;
        // While the shared repeat counter is positive, each call only counts it down, so held keys
        // are slowed.
        if (GameData.windowStyle > 0) {
            GameData.windowStyle--;
            return keyHandled;
        }
        if (!isActive) {
            return keyHandled;
        }
        // In adjust mode left and right move single points between freePoints and
        // addedPoints[selectedIndex]. The total is conserved and neither side goes below zero. The
        // key is reported even when nothing moves.
        if (inAdjustMode) {
            if (KeyState.isKeyDown(65664)) {
                if (host.freePoints > 0) {
                    host.addedPoints[this.selectedIndex]++;
                    host.freePoints--;
                }
                keyHandled = 65664;
            } else if (KeyState.isKeyDown(32800)) {
                if (host.addedPoints[this.selectedIndex] > 0) {
                    host.addedPoints[this.selectedIndex]--;
                    host.freePoints++;
                }
                keyHandled = 32800;
            }
        } else if (KeyState.isKeyDown(32800)) {
            GameData.setTick(host, 0);
            if (columns > 1) {
                if (selectedIndex > 0) {
                    this.selectedIndex--;
                    moved = 1;
                } else {
                    this.selectedIndex = (byte) (itemCount - 1);
                    moved = 1;
                }
            }
            updateKeyRepeat(32800);
            keyHandled = 32800;
        } else if (KeyState.isKeyDown(65664)) {
            GameData.setTick(host, 0);
            if (columns > 1) {
                if (selectedIndex < itemCount - 1) {
                    this.selectedIndex++;
                    moved = 1;
                } else {
                    this.selectedIndex = 0;
                    moved = 1;
                }
            }
            updateKeyRepeat(65664);
            keyHandled = 65664;
        } else if (KeyState.isKeyDown(8200)) {
            GameData.setTick(host, 0);
            // Up moves one whole row. When the selection is at scrollTop, the window scrolls up
            // first so the selection stays visible.
            if (selectedIndex - columns >= 0) {
                if (visibleRows != -1 && selectedIndex == scrollTop && scrollTop > 0) {
                    --scrollTop;
                }
                selectedIndex = (byte) (selectedIndex - columns);
                moved = 1;
            }
            updateKeyRepeat(8200);
            keyHandled = 8200;
        } else if (KeyState.isKeyDown(16896)) {
            GameData.setTick(host, 0);
            // Down moves one row. When the selection is on the last visible row, scrollTop
            // advances: with scrollTop 0, visibleRows 5 and selection 4 in a single column, the
            // result is scrollTop 1 and selection 5.
            if (selectedIndex + columns < itemCount) {
                if (visibleRows != -1 && selectedIndex == scrollTop + visibleRows - 1 && scrollTop < itemCount) {
                    ++scrollTop;
                }
                this.selectedIndex = (byte) (selectedIndex + columns);
                moved = 1;
            }
            updateKeyRepeat(16896);
            keyHandled = 16896;
        }
        return keyHandled;
    }

    /**
     * Paces held keys. The first press of a key sets a one-call delay and loads the host counter
     * with 6. Each repeat of the same key sets the delay to the counter and lowers it, so the
     * waits shrink 6, 5, 4, 3, 2, 1 calls and then vanish. A different key starts over.
     */
    private void updateKeyRepeat(int direction) {
        // pressedRow keeps the previous key and pressedColumn the current one, so comparing them
        // tells whether the same key was repeated.
        host.pressedRow = host.pressedColumn;
        host.pressedColumn = direction;
        if (host.pressedRow == host.pressedColumn) {
            if (host.visibleRows > 0) {
                // windowStyle is static on GameData, so the throttle is shared by every menu, not
                // held per instance.
                GameData.windowStyle = host.visibleRows;
                --host.visibleRows;
            }
        } else {
            // host.visibleRows here is the host's repeat counter, separate from this menu's
            // visibleRows.
            host.pressedRow = -1;
            GameData.windowStyle = 1;
            host.visibleRows = 6;
        }
    }
}
