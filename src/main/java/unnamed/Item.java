/*
 * Builds game items of several types (the type is the inherited state field) as Actors whose stats
 * are read by position from per-type resource tables keyed by id, and keeps the player's
 * inventories as static arrays. loadItem fills an instance from the table its type selects and
 * then attaches icon and palette sprites; createItem and copyItem wrap it. addItem routes an item
 * into gold, onto an existing stack, or into the first empty slot of the chosen array, while
 * removeOne and its wrappers decrement and compact those arrays. equipItem and applyEffect move an
 * item's numbers onto a Monster. initBags must run before the bag methods, since every bag array
 * except bag starts null.
 */
package unnamed;

import java.util.Vector;

public class Item extends Actor {
  /**
   * Shared sprite definitions: loadItem copies goodsSprite for each item's icon and goodsPalette
   * for its palette layer, then selects the action matching iconId.
   */
  public static Sprite2 goodsSprite = SpriteLoader.loadSprite("/goods.sprite",
      "/goods.png");

  public static Sprite2 goodsPalette = SpriteLoader.loadSprite("/goods.sprite",
      "/goods_p0.plte");

  public Sprite2 paletteSprite = null;
  /**
   * Set only when the item's table cell holds at least two comma-separated numbers; otherwise it
   * stays null on a freshly built item.
   */
  public short[] valuePair;

  public boolean active;
  public byte iconId;
  public byte rank;
  public int[] quantities;
  public int[] secondaryQuantities;
  public String name;
  public short price;
  public short effectType;
  public byte limitNum;
  public short[] requirementTypes;
  public short[] requirementValues;
  public int amount;
  public short sellPrice;
  public short attackPower = 0;
  public short magicDamage;
  public short speedBonus;
  public byte quality;
  public short mpBonus;
  public byte equipSlot = -1;
  public short dodgeRate;
  public short defensePower;
  public String description = "";
  public short recoverHp;
  public short recoverMp;
  /**
   * Weapon bag capacity is slotsPerPage times (extraPages + 1): with the initial 16 that is 16
   * slots with no extra pages and 48 after expandBag(2).
   */
  public static short slotsPerPage = 16;
  public static byte shortcutIndex = 16; //快捷键
  public static short extraPages = 0; //除去公共
  public static short bagSize = 18;
  public static Item[] bag = new Item[bagSize];
  /**
   * Null until initBags runs; the methods that index it would throw before then.
   */
  public static Item[] weaponBag = null;
  public static Item[] toolSlots = null;
  public static Item[] sideSlots = null;
  public static byte weaponType = 0;
  public static byte recoveryType = 1;
  public static byte physicType = 2;
  public static byte missionType = 3;
  /**
   * Four equipment slots, indexes 0 to 3 as equipItem checks; only a weapon in slot 0 swaps the
   * wearer's sprites.
   */
  public static Item[] equippedItems = null;

  public static byte expMultiple = 1;

  public static byte moneyMultiple = 1;
  public static byte dropMultiple = 1;
  public static boolean inSession = false;
  public static boolean autoPotion = false;
  /**
   * removeOne compares a gold item's amount with this value to decide whether to reset goldLockA
   * or goldLockB.
   */
  public static int unlimitedGold = 9999;
  public static int gold;

  public static int maxGold = 999999;
  public static int spentGold;
  public static int goldLockA = 0;
  public static int goldLockB = 0;
  public static ResourceTable weaponDb;

  public static ResourceTable physicDb;
  public static ResourceTable recoveryDb;
  public static ResourceTable missionDb;
  public static ResourceTable sourceDb;
  public static ResourceTable diamondDb;
  public String swordSpriteName;
  public String effectSpriteName;
  public byte socketCount = 0;
  public boolean used;
  /**
   * Stack size: addItem raises it up to 99 for stackable types, and removeOne clears the slot when
   * it reaches 0.
   */
  public byte count = 1;
  /**
   * When true, equipItem still replaces the slot but leaves the wearer's stats alone, and
   * applyEffect skips restoring HP and MP.
   */
  public static boolean suppressed;

  /**
   * Loads the table on the first call and caches it; clearDatabases does not reset this cache or
   * the diamond one, so later calls reuse the loaded table.
   */
  public static ResourceTable getSourceDb() {
    if (sourceDb == null) {
      sourceDb = DrawUtil.loadTable("/gamedb/src.db");
    }
    return sourceDb;
  }

  public static ResourceTable getDiamondDb() {
    if (diamondDb == null) {
      diamondDb = DrawUtil.loadTable("/gamedb/diamond.db");
    }
    return diamondDb;
  }

  /**
   * Items start with no sprite, and loadItem attaches one. The velocities and actorKind 4 are set
   * on every item the class creates.
   */
  public Item() {
    super(null);
    velocityX = 2;
    velocityY = -3;
    actorKind = 4;
  }

  /**
   * Does nothing when there is no palette sprite. An action index at or past the sprite's action
   * count is printed to standard output and the current action is kept.
   */
  public void setPaletteAction(int action) {
    if (paletteSprite == null) {
      return;
    }
    if (action >= paletteSprite.getActionCount()) {
      System.out.println("动作设置错误  " + this + " " + action);
      return;
    }
    paletteSprite.setAction(action);

  }

  /**
   * Draws the palette layer shifted down by offsetY, using fixedDepth when hasFixedDepth is set;
   * loadItem sets both, with a depth of 5000.
   */
  public void drawWithPalette(int x, int y) {
    if (paletteSprite != null) {
      if (hasFixedDepth) {
        paletteSprite.drawAt(x, y + offsetY, fixedDepth);
      }
      else {
        paletteSprite.drawAt(x, y + offsetY);
      }
    }

  }

  /**
   * Drops the weapon, physic, recovery and mission tables so that the next loadItem of those types
   * reloads them from resources.
   */
  public static void clearDatabases() {
    weaponDb = null;
    physicDb = null;
    recoveryDb = null;
    missionDb = null;
  }

  /**
   * Any bag type other than 0, 7 or 9 selects the general bag, so 1 routes there.
   */
  public static boolean pickUp(Item item) {
    return addItem(item, 1);
  }

  public static boolean pickUpWeapon(Item item) {
    return addItem(item, 0);
  }

  /**
   * Rebuilds the item from its table row with the same type, id and quality. It then carries over
   * the instance's attack (type 0) or defense (type 1), which may differ from the table. The copy
   * always goes into the weapon bag, and a null source adds nothing.
   */
  public static boolean copyItem(Item item) {
    if (item == null) {
      return false;
    }

    Item copy = new Item();
    copy.loadItem(item.state, item.actorId, item.quality);
    if (item.state == 0) {
      copy.attackPower = item.attackPower; //同一武器攻击不一样
    }
    else if (item.state == 1) {
      copy.defensePower = item.defensePower;
    }
    return addItem(copy, 0);
  }

  /**
   * Accepts a gain only while gold is below maxGold, and always accepts zero or negative amounts.
   * The result is clamped: 999990 plus 20 gives 999999, 30 minus 50 gives 0, and a gain at exactly
   * 999999 returns false with gold unchanged.
   */
  public static boolean addGold(int n) {
    if (gold < maxGold || n <= 0) {
      gold += n;

      if (n > 0) {
        gold = Math.min(gold, maxGold);
      }
      else {
        gold = Math.max(gold, 0);
      }

      return true;
    }
    return false;
  }

  /**
   * Returns true when the item was stored or stacked or its gold was added. Returns false for
   * null, a full array, or gold already at its cap.
   */
  public static boolean addItem(Item item, int bagType) {
    if (item == null) {
      return false;
    }
    // Gold items never occupy a slot; their amount goes straight into gold.
    if (item.state == 4) {
      return addGold(item.amount);
    }

    Item[] array = null;

    if (bagType == 0) {
      array = weaponBag;
    }
    else if (bagType == 7) {
      array = toolSlots;
    }
    else if (bagType == 9) {
      array = sideSlots;
    }
    else {
      array = bag;
    }

    // Types 2, 3, 7 and 9 stack. The first entry with the same type and id and a count under 99
    // gains one, and the passed object is discarded. A stack at 99 makes the item take a new slot.
    if (item.state == 2 || item.state == 3
        || item.state == 7
        || item.state == 9) {
      for (int i = 0; i < array.length; ++i) {
        if (array[i] != null && array[i].state == item.state
            && array[i].actorId == item.actorId && array[i].count < 99) {
          ++array[i].count;
          return true;
        }
      }
    }

    boolean unrecorded = false;
    Vector records = null;
    byte[] idList = null;
    // Types 0 and 1 are also checked against a collection. When the id is in the type's id list
    // and no recorded item shares it, the item is recorded and a 148 by 118 dialog opens centred
    // and raised 10 pixels; on a 240-wide screen x = (240 - 148) / 2 = 46. This runs before the
    // slot search, so it happens even when the bag is full.
    if (item.state == 0) {
      records = GameData.collectedWeapons;
      idList = GameData.weaponCollectIds;
    }
    else if (item.state == 1) {
      records = GameData.collectedRecoveryItems;
      idList = GameData.recoveryCollectIds;
    }
    if (records != null) {
      boolean listed = false;
      for (int i = 0; i < idList.length; ++i) {
        if (item.actorId == idList[i]) {
          listed = true;
          break;
        }
      }
      if (listed) {
        unrecorded = true;

        for (int i = 0; i < records.size(); ++i) {
          Item owned = (Item) records.elementAt(i);
          if (item.actorId == owned.actorId) {
            unrecorded = false;
            break;
          }

        }
        if (unrecorded) {

          records.addElement(item);
          GameWorld.openDialog(item.name, (GameCanvas.screenWidth - 148) / 2,
                               (GameCanvas.screenHeight - 118) / 2 - 10, 148,
                               118);
          GameWorld.bonusSprite = item.sprite;
        }
      }
    }

    // Slots are kept packed from the front, so the first null marks the end of the stored items.
    // The placed item gets the fixed draw depth used for icons.
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == null) {
        array[i] = item;
        item.hasFixedDepth = true;
        item.fixedDepth = 5000;
        sortBag(array);
        return true;
      }
    }

    return false;
  }

  /**
   * Makes one forward pass of adjacent swaps by type over the packed prefix and stops at the first
   * null. For types [0, 2, 1], only the last pair is out of order, so it is swapped to give [0, 1,
   * 2].
   */
  private static void sortBag(Item[] array) {
    for (int i = 1; i < array.length; i++) {
      if (array[i] == null) {
        return;
      }

      if (array[i - 1].state > array[i].state) {
        Item tmp = array[i];
        array[i] = array[i - 1];
        array[i - 1] = tmp;
      }
    }
  }

  /**
   * Consumes one of the weapon-bag entry at index; state 0 selects the gold-deduction branch of
   * removeOne.
   */
  public static void useWeapon(int index) {
    removeOne(weaponBag, index, 0);
  }

  /**
   * Tool and side slots pass state 2, which matches neither gold branch in removeOne, so gold is
   * never changed here.
   */
  public static void useToolSlot(int index) {
    removeOne(toolSlots, index, 2);
  }

  public static void useSideSlot(int index) {
    removeOne(sideSlots, index, 2);
  }

  /**
   * The index must lie within the array, and an empty slot is ignored. For a gold item, state 0
   * deducts from gold and state 1 from spentGold, resetting the matching lock unless the amount
   * equals unlimitedGold.
   */
  static void removeOne(Item[] array, int index, int state) {

    if (array[index] == null) {
      return;
    }

    if (array[index].state == 4) {
      if (state == 0) {
        gold -= array[index].amount;
        if (array[index].amount != unlimitedGold) {
          goldLockA = 0;
        }

      }
      else if (state == 1) {
        spentGold -= array[index].amount;
        if (array[index].amount != unlimitedGold) {
          goldLockB = 0;
        }
      }
    }
    // When the count runs out, the slot is cleared and each later non-null entry moves one slot
    // left. So [A, B, C, null] with B removed becomes [A, C, null, null], keeping the packing
    // addItem relies on.
    array[index].count--;
    if (array[index].count <= 0) {
      array[index] = null;
      if (index != array.length - 1) {
        for (int n = index + 1; n < array.length; ++n) {
          if (array[n] != null) {
            array[n - 1] = array[n];
            array[n] = null;
          }
        }
      }

    }
  }

  /**
   * Returns a new item filled by loadItem; the type codes are those of loadItem's switch.
   */
  public static Item createItem(int type, int id, int quality) {
    Item item = new Item();
    item.loadItem(type, id, quality);
    return item;
  }

  /**
   * Types 9 and 7 search their own slot arrays, and every other type searches the weapon bag. Only
   * the first entry matching both type and id loses one from its count, and nothing happens if
   * none matches.
   */
  public static void removeItem(int type, int id) {
    Item[] array;
    int state = -1;
    if (type == 9) {
      state = 2;
      array = sideSlots;
    }
    else if (type == 7) {
      state = 2;
      array = toolSlots;
    }
    else {
      state = 0;
      array = weaponBag;
    }

    for (int i = 0; i < array.length; ++i) {
      if (array[i] != null && array[i].state == type
          && array[i].actorId == id) {
        removeOne(array, i, state);
        break;
      }
    }

  }

  /**
   * Sets type, id and quality, then reads the row keyed by the id from the type's table, loading
   * that table on first use. Cells are parsed by position with Integer.parseInt, so a non-numeric
   * cell throws NumberFormatException. Types 5 and 6 only set text and icon.
   */
  public void loadItem(int state, int id, int quality) {
    this.state = (byte) state;
    this.actorId = (short) id;
    this.quality = (byte) quality;

    switch (state) {
      case 0:

        if (weaponDb == null) {
          weaponDb = DrawUtil.loadTable("/gamedb/weapon.db");
        }
        // Type 0 columns in order: name, price, effect type, level limit and requirements. From
        // column 6 come amount, sell price, attack, MP bonus, description, icon, magic damage,
        // image suffixes, sockets, speed and the value pair.
        String[] weaponRow = DrawUtil.lookupRow(weaponDb, "" + id);
        name = weaponRow[1];
        price = (short) Integer.parseInt(weaponRow[2]);
        effectType = (short) Integer.parseInt(weaponRow[3]);
        limitNum = (byte) Integer.parseInt(weaponRow[4]);

        // Requirement layout: when limitNum > 0, slot 0 is type 6 with the level limit and the
        // entries fill the slots after it. A lone one-character entry with no limit means no
        // requirement and becomes type 5; with a limit it leaves its slot type 0. Otherwise the
        // leading letter L/T/N/J maps to types 1-4 and the rest parses as the value, so "T12" is
        // type 2, value 12.
        String[] requireDef = DrawUtil.splitString(weaponRow[5], ',');

        int limitOffset = 0;
        if (limitNum > 0) {
          limitOffset = 1;
        }
        requirementValues = new short[requireDef.length + limitOffset];
        requirementTypes = new short[requireDef.length + limitOffset];

        if (limitNum == 0 && requireDef.length == 1
            && requireDef[0].length() == 1) {
          requirementValues[0] = 0;
          requirementTypes[0] = 5;
        }
        else {
          if (limitOffset != 0) {
            requirementTypes[0] = 6;
            requirementValues[0] = limitNum;
          }
          System.out.println("limitNum：" + requirementValues.length);
          for (int i = 0; i < requireDef.length; i++) {
            if (requireDef[i].startsWith("L")) { //判断是那种属性
              requirementTypes[i + limitOffset] = 1;
            }
            else if (requireDef[i].startsWith("T")) {
              requirementTypes[i + limitOffset] = 2;
            }
            else if (requireDef[i].startsWith("N")) {
              requirementTypes[i + limitOffset] = 3;
            }
            else if (requireDef[i].startsWith("J")) {
              requirementTypes[i + limitOffset] = 4;
            }
            System.out.println("初始化武器：" + requireDef[i]);
            if (requireDef[i].length() > 1) {
              requirementValues[i + limitOffset] = (short) Integer.parseInt(requireDef[i]
                  .substring(1));
            }
          }

        }

        amount = Integer.parseInt(weaponRow[6]);
        sellPrice = (short) Integer.parseInt(weaponRow[7]);
        attackPower = (short) Integer.parseInt(weaponRow[8]);
        mpBonus = (short) Integer.parseInt(weaponRow[9]);
        description = weaponRow[10];
        iconId = (byte) Integer.parseInt(weaponRow[11]);
        magicDamage = (short) Integer.parseInt(weaponRow[12]);

        // Column 13 holds two comma-separated suffixes: the first names the body image and the
        // second the effect image that equipItem loads.
        String[] imageSuffixes = DrawUtil.splitString(weaponRow[13], ',');
        swordSpriteName = "sword0_" + imageSuffixes[0];
        effectSpriteName = "effect_" + imageSuffixes[1];

        socketCount = (byte) Integer.parseInt(weaponRow[14]);

        // The remaining-socket count starts equal to socketCount; describe reports both.
        tiles = new short[1];
        tiles[0] = socketCount;
        speedBonus = (short) Integer.parseInt(weaponRow[15]);

        String[] pair = DrawUtil.splitString(weaponRow[16], ',');
        if (pair.length > 1) {
          valuePair = new short[2];
          valuePair[0] = (short) Integer.parseInt(pair[0]);
          valuePair[1] = (short) Integer.parseInt(pair[1]);
        }

        // Weapons always target equipment slot 0, the slot that triggers the sprite swap in
        // equipItem.
        equipSlot = 0;

        break;

      case 1:

        if (recoveryDb == null) {
          recoveryDb = DrawUtil.loadTable("/gamedb/recovery.db");
        }

        // Type 1 reads the limit and requirements from columns 3 and 4 with the same layout as
        // type 0. It has no effect-type column, and column 11 is not read.
        String[] armourRow = DrawUtil.lookupRow(recoveryDb, "" + id);
        System.out.println(" 防具 ＩＤ：　" + id);
        name = armourRow[1];
        price = (short) Integer.parseInt(armourRow[2]);
        limitNum = (byte) Integer.parseInt(armourRow[3]);
        String[] armourRequireDef = DrawUtil.splitString(armourRow[4], ',');

        int armourLimitOffset = 0;
        if (limitNum > 0) {
          armourLimitOffset = 1;
        }
        requirementValues = new short[armourRequireDef.length + armourLimitOffset];
        requirementTypes = new short[armourRequireDef.length + armourLimitOffset];

        if (limitNum == 0 && armourRequireDef.length == 1
            && armourRequireDef[0].length() == 1) {
          requirementValues[0] = 0;
          requirementTypes[0] = 5;
        }
        else {
          if (armourLimitOffset != 0) {
            requirementTypes[0] = 6;
            requirementValues[0] = limitNum;
          }
          System.out.println("limitNum：" + requirementValues.length);
          for (int i = 0; i < armourRequireDef.length; i++) {
            if (armourRequireDef[i].startsWith("L")) { //判断是那种属性
              requirementTypes[i + armourLimitOffset] = 1;
            }
            else if (armourRequireDef[i].startsWith("T")) {
              requirementTypes[i + armourLimitOffset] = 2;
            }
            else if (armourRequireDef[i].startsWith("N")) {
              requirementTypes[i + armourLimitOffset] = 3;
            }
            else if (armourRequireDef[i].startsWith("J")) {
              requirementTypes[i + armourLimitOffset] = 4;
            }
            System.out.println("初始化武器：" + armourRequireDef[i]);
            if (armourRequireDef[i].length() > 1) {
              requirementValues[i + armourLimitOffset] = (short) Integer.parseInt(armourRequireDef[i]
                  .substring(1));
            }
          }

        }

        amount = Integer.parseInt(armourRow[5]);
        sellPrice = (short) Integer.parseInt(armourRow[6]);
        dodgeRate = (short) Integer.parseInt(armourRow[7]);
        // Both branches take the first part, so a cell like "12/20" gives defensePower 12.
        String[] defenseParts = DrawUtil.splitString(armourRow[8], '/');
        if (defenseParts.length == 1) {
          this.defensePower = (short) Integer.parseInt(defenseParts[0]);
        }
        else {
          this.defensePower = (short) Integer.parseInt(defenseParts[0]);
        }

        // Only the text before the first 'a' is kept as the description.
        description = DrawUtil.splitString(armourRow[9], 'a')[0]; //描述

        iconId = (byte) Integer.parseInt(armourRow[10]);

        // equipSlot comes from the table here; describe shows socket lines only when it is 0 or 1.
        equipSlot = (byte) Integer.parseInt(armourRow[12]);
        socketCount = (byte) Integer.parseInt(armourRow[13]);
        tiles = new short[1];
        tiles[0] = socketCount;

        String[] armourPair = DrawUtil.splitString(armourRow[14], ',');
        if (armourPair.length > 1) {
          valuePair = new short[2];
          valuePair[0] = (short) Integer.parseInt(armourPair[0]);
          valuePair[1] = (short) Integer.parseInt(armourPair[1]);
        }

        break;

      case 2:
        if (physicDb == null) {
          physicDb = DrawUtil.loadTable("/gamedb/physic.db");
        }

        String[] physicRow = DrawUtil.lookupRow(physicDb, "" + id);

        name = physicRow[1];

        price = (short) Integer.parseInt(physicRow[2]);
        effectType = (short) Integer.parseInt(physicRow[3]);
        amount = Integer.parseInt(physicRow[4]);
        this.sellPrice = (short) Integer.parseInt(physicRow[5]);
        description = physicRow[6];
        this.recoverHp = (short) Integer.parseInt(physicRow[7]);
        this.recoverMp = (short) Integer.parseInt(physicRow[8]);
        iconId = (byte) Integer.parseInt(physicRow[9]);
        // Column 10 is a comma list of entries, each a primary number optionally followed by '*'
        // and a secondary one. So "3*2,5" gives quantities [3, 5] and secondaryQuantities [2, 0].
        String[] quantityParts = DrawUtil.splitString(physicRow[10], ',');

        quantities = new int[quantityParts.length];
        secondaryQuantities = new int[quantityParts.length];

        for (int i = 0; i < quantityParts.length; i++) {
          int[] q = DrawUtil.parseInts(DrawUtil.splitString(quantityParts[i],
              '*'));
          quantities[i] = q[0]; //数量
          if (q.length > 1) {
            secondaryQuantities[i] = q[1];
          }

        }
        // The table amount is halved with integer division, so 7 becomes 3.
        amount = amount / 2;
        break;

      case 3:
        if (missionDb == null) {
          missionDb = DrawUtil.loadTable("/gamedb/mission.db");
        }
        String[] missionRow = DrawUtil.lookupRow(missionDb, "" + id);
        name = missionRow[1];
        effectType = (short) Integer.parseInt(missionRow[2]);
        description = missionRow[3]; //描述
        iconId = (byte) Integer.parseInt(missionRow[4]);
        break;

      case 4: //金币
        // This reads the int parameter, which shadows the byte field, so the amount keeps its full
        // value. Quality 500 gives amount 500 while the quality field holds the truncated byte
        // -12.
        amount = quality;
        name = "金钱" + amount;
        description = "金钱";
        iconId = 5;
        break;

      case 5:
        description = "可以增加物品栏数量";
        iconId = 19;
        break;

      case 6:
        description = "任务信息";
        iconId = 6;
        break;

      case 7:
      case 9:
        // getSourceDb caches as well, so this check only skips the call.
        if (sourceDb == null) {
          sourceDb = Item.getSourceDb();
        }
        String[] sourceRow = DrawUtil.lookupRow(sourceDb, "" + id);

        name = sourceRow[1];
        effectType = (byte) Integer.parseInt(sourceRow[2]);
        rank = (byte) Integer.parseInt(sourceRow[3]);
        description = sourceRow[4];
        // Types 7 and 9 share one table, and their quantities are a plain comma list of ints.
        quantities = DrawUtil.parseInts(DrawUtil.splitString(sourceRow[5], ','));
        iconId = (byte) Integer.parseInt(sourceRow[6]);

        break;

      case 8: //钻石
        if (diamondDb == null) {
          diamondDb = Item.getDiamondDb();
        }
        String[] diamondRow = DrawUtil.lookupRow(diamondDb, "" + id);
        name = diamondRow[1];
        effectType = (byte) Integer.parseInt(diamondRow[2]);
        description = diamondRow[3]; //描述
        magicDamage = (short) Integer.parseInt(diamondRow[4]);
        iconId = (byte) Integer.parseInt(diamondRow[5]);
        break;
    }

    // Every type ends here. Icon and palette sprites are copied from the shared definitions and
    // set to iconId, and fixed depth 5000 is applied.
    sprite = new Sprite2(goodsSprite);
    setAction(iconId);

    paletteSprite = new Sprite2(goodsPalette);
    setPaletteAction(iconId);
    hasFixedDepth = true;
    fixedDepth = 5000;

  }

  /**
   * Builds tooltip text with "/n" between lines. The socket lines read tiles[0], which loadItem
   * sets only for types 0 and 1. Gold shows its description plus the amount, types 5 and 6 show
   * only the description, and every other type shows name and description.
   */
  public String describe() {

    if (state == 0) {
      return name
          + ("/n总物攻:" + attackPower)
          + ("/n总法伤:" + magicDamage)
          + ("/n凹槽总数:" + socketCount) + ("/n剩余凹槽:" + tiles[0]);
    }
    else if (state == 1) {
      String defenseStr = "/n防御:" + defensePower;
      String dodgeStr = "";
      if (dodgeRate != 0) {
        dodgeStr = "/n闪避:" + dodgeRate;
      }
      if ( (equipSlot == 1 || equipSlot == 0)) {
        return name + defenseStr + dodgeStr
            + ("/n凹槽总数:" + socketCount) + ("/n剩余凹槽:" + tiles[0]);
      }
      return name + defenseStr + dodgeStr;
    }
    else if (state == 4) {
      return description + amount;
    }
    else if (state == 5 || state == 6) {
      return description;
    }
    return name + ":" + description;
  }

  /**
   * 装备物品到指定位置，属性条件不满足或位置无效时返回false
   */

  public static boolean equipItem(Monster wearer, int equipIndex,
      Item equipItem) {
    // Indexes outside 0 to 3 are rejected before anything changes. A null item is accepted and
    // empties the slot, removing the old item's bonuses.
    if (equipIndex < 0 || equipIndex > 3) {
      return false;
    }

    if (equipItem != null) {
      // Each requirement compares one wearer stat with its value: 1 vitality, 2 strengthLevel, 3
      // agilityLevel, 4 wisdomLevel and 6 level. Type 6 falls through into the empty 5 and 0
      // cases, which, like unknown types, require nothing.
      for (int i = 0; i < equipItem.requirementTypes.length; i++) {
        switch (equipItem.requirementTypes[i]) {

          case 1:
            if (wearer.vitality < equipItem.requirementValues[i]) {
              return false;

            }
            break;

          case 2:

            if (wearer.strengthLevel
                < equipItem.requirementValues[i]) {
              return false;
            }
            break;
          case 3:

            if (wearer.agilityLevel
                < equipItem.requirementValues[i]) {
              return false;
            }

            break;
          case 4:

            if (wearer.wisdomLevel
                < equipItem.requirementValues[i]) {
              return false;
            }

            break;

          case 6:
            if (wearer.level <
                equipItem.requirementValues[i]) {
              return false;
            }

          case 5:
          case 0:
        }
      }
    }

    // The previous item's six bonuses are subtracted before the slot is overwritten, mirroring the
    // additions below: attackPower to attack, defensePower to damage, mpBonus to maxEnergy,
    // dodgeRate to armor, magicDamage to attackBonus and speedBonus to attackSpeed.
    if (equippedItems[equipIndex] != null
        && (!Item.suppressed)) {

      wearer.attack -= equippedItems[equipIndex].attackPower;
      wearer.damage -= equippedItems[equipIndex].defensePower;
      wearer.maxEnergy -= equippedItems[equipIndex].mpBonus;
      wearer.armor -= equippedItems[equipIndex].dodgeRate;

      wearer.attackBonus -= equippedItems[equipIndex].magicDamage;

      wearer.attackSpeed -= equippedItems[equipIndex].speedBonus;
    }

    // The slot is replaced even when suppressed; in that case only the stats are left alone.
    equippedItems[equipIndex] = equipItem;

    if (equipItem != null && (!Item.suppressed)) {

      wearer.attack += equipItem.attackPower;
      System.out.println(wearer.attack + "   " + equipItem.attackPower);
      wearer.damage += equipItem.defensePower;
      wearer.maxEnergy += equipItem.mpBonus;
      wearer.armor += equipItem.dodgeRate;

      wearer.attackBonus += equipItem.magicDamage;

      wearer.attackSpeed += equipItem.speedBonus;

      // Only a type 0 item in slot 0 changes the wearer's look. The current action is saved,
      // action 24 is set while the images are swapped, and the saved action is restored
      // afterwards.
      if (equipIndex == 0 && equippedItems[equipIndex].state == 0) {
        int lastAction = wearer.getAction();
        wearer.setAction(24);

        // 换武器时重新加载身体和特效的图像
        if (SpriteLoader.getImageIndex(equipItem.swordSpriteName)
            != wearer.bodySprite.imageIndex) {
          // If the weapon's image is already the body image, nothing is freed or reloaded.
          // Otherwise both old images are freed first, and the new body sprite uses the flying
          // layout when the wearer flies.
          SpriteLoader.freeImage(wearer.bodySprite.imageIndex);
          SpriteLoader.freeImage(wearer.overlaySprite.imageIndex);
          if (wearer.flying) {
            wearer.setBodySprite(SpriteLoader.loadSprite(
                "/flyb.sprite", equipItem.swordSpriteName, DrawUtil.debugMode));
          }
          else {
            wearer.setBodySprite(SpriteLoader.loadSprite(
                "/sword.sprite", equipItem.swordSpriteName,
                DrawUtil.debugMode));
          }
          wearer.overlaySprite.imagePath = equipItem.effectSpriteName;
          wearer.overlaySprite.imageIndex = SpriteLoader.getImageIndex(
              wearer.overlaySprite.imagePath);

          // Debug mode applies the palette to the effect image's part rects; otherwise the effect
          // image is prepared and the body image preloaded.
          if (DrawUtil.debugMode) {
            SpriteLoader.usePalette(wearer.overlaySprite.imageIndex,
                                   wearer.overlaySprite.partRects);

          }
          else {
            SpriteLoader.prepareImage(wearer.overlaySprite.imageIndex);
            SpriteLoader.preloadImage(equipItem.swordSpriteName);
          }
        }

        wearer.setAction(lastAction);
      }
    }
    return true;
  }

  /**
   * 使用物品：成功返回1，空物品返回-1，生命或法力已满时返回负值
   */

  public static int applyEffect(Monster target, Item item) {
    // Returns 1 for any non-null item, including unknown effect types and a suppressed restore,
    // and -1 for null.
    if (item != null) {
      switch (item.effectType) {
        case 8: //法力药
        case 9: //体力药
        case 10: //回复药剂

          if (!Item.suppressed) {
            // Checks run in order: type 9 with full HP gives -2, type 8 with full MP gives -3, and
            // any restore type with both full gives -4. Type 10 with HP full but MP not full
            // passes and applies both amounts.
            if (item.effectType == 9
                && target.health >= target.maxHealth) {
              return -2; //血满

            }
            if (item.effectType == 8
                && target.energy >= target.maxEnergy) {
              return -3;
            }

            if (target.health >= target.maxHealth) {
              if (target.energy >= target.maxEnergy) {
                return -4;
              }
            }

            // Both the HP and MP amounts are applied for every restore type. The floating text
            // shows HP for types 9 and 10 and MP for type 8.
            target.changeHp( item.recoverHp);
            target.changeEnergy( item.recoverMp);
            if (item.effectType == 9 || item.effectType == 10) {
              target.addFloatingText(item.recoverHp,
                                         false);
            }
            else if (item.effectType == 8) {
              target.addFloatingText(item.recoverMp, false);
            }

          }

          break;

        case 13:
          GameData.unlockFlag = true;
          break;

        // Stat potions reuse recoverHp as their amount and add it directly to the target's field.
        // Speed gets ten times the value, so 3 adds 30.
        case 16: //攻击
          target.attack += item.recoverHp;
          break;
        case 17: //法攻
          target.attackBonus += item.recoverHp;
          break;
        case 18:
          target.damage += item.recoverHp;
          break;
        case 19: //总法力
          target.maxEnergy += item.recoverHp;
          break;

        case 20: //速度
          target.attackSpeed += item.recoverHp * 10;
          break;

        case 21: //增加最大生命
          target.maxHealth += item.recoverHp;
          break;

        default:

      }
      return 1;
    }
    else {
      System.out.println("使用空的物品");
      return -1;
    }

  }

  /**
   * 统计背包中某物品的数量，工具栏和侧栏的物品少算一个
   */

  public static int countItems(int type, int id) {
    // Searches the weapon bag unless the type is 9 or 7, summing the counts of every entry that
    // matches type and id.
    int n = 0;
    Item[] array = weaponBag;
    if (type == 9) {
      array = sideSlots;
    }
    else if (type == 7) {
      array = toolSlots;
    }

    for (int i = 0; i < array.length; ++i) {
      if (array[i] != null && array[i].state == type
          && array[i].actorId == id) {
        n += array[i].count;
      }
    }
    // For tool and side slot types, one is taken off a positive total, so a stack of 3 reports 2
    // and a total of 0 stays 0.
    if ( (type == 9 || type == 7)
        && n > 0) {
      n--;
    }
    return n;

  }

  /**
   * weaponBag must be non-null, and the new length slotsPerPage * (1 + size) must be at least the
   * old one, or System.arraycopy throws. Size 2 gives 48 slots, with the existing entries kept at
   * their indexes.
   */
  public static void expandBag(int size) {

    Item[] t = weaponBag;
    extraPages = (short) size;
    weaponBag = new Item[slotsPerPage * (1 + extraPages)];
    System.arraycopy(t, 0, weaponBag, 0, t.length);
  }

  /**
   * Resets the inventories for a new session. Tool and side slots are created and filled first,
   * with ids 1 to 6 and 7 to 12. After that, the general and weapon bags and the four equipment
   * slots are recreated, and all gold counters are zeroed.
   */
  public static void initBags() {
    shortcutIndex = 0;

    toolSlots = new Item[6];
    sideSlots = new Item[6];

    // Each id differs, so none of these stack and each lands in its own slot.
    for (int i = 0; i < toolSlots.length; i++) {
      addItem(createItem(7, i + 1, 0),
              7);
    }

    for (int i = 0; i < sideSlots.length; i++) {
      addItem(createItem(9, 7 + i, 0),
              9);
    }

    bag = new Item[bagSize];
    weaponBag = new Item[slotsPerPage * (extraPages + 1)];
    equippedItems = new Item[4];

    gold = 0;
    spentGold = 0;
    goldLockA = 0;
    goldLockB = 0;
  }

  /**
   * 背包是否已满
   */

  public static boolean isBagFull() {
    // Only the weapon bag is checked; any null slot means there is room.
    for (int row = 0; row < weaponBag.length; row++) {
      if (weaponBag[row] == null) {

        return false;

      }
    }
    return true;
  }

  /**
   * 背包空位剩余个数
   */

  public static int countEmptySlots() {
    // Counts nulls in the weapon bag only, not in the general bag or the slot arrays.
    int count = 0;
    for (int i = 0; i < weaponBag.length; i++) {

      if (weaponBag[i] == null) {
        count++;
      }
    }
    return count;
  }

}
