/*
 * Plays the in-game menu, the world map, saving and loading a saved game through the running
 * MIDlet, reading and writing the game's private fields by reflection with helpers imported from
 * GameStartTest and NewGameTest. The class setup starts a game, brings the hero to the village,
 * waits for player control, skips the rising text and walks to the stash so the bag holds items.
 * The tests run in name order on one shared game, so state carries from test to test: z05 runs
 * last, overwrites the slot that p31 saved and expects the sword that p25 equipped. Keys are timed
 * against the game's frameCounter rather than wall-clock delays, so each key lands in its own
 * frames of the loop.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (P23-P31), the world map (P32) and continuing a saved game (P5), played through
 * the real MIDlet from a new game in the village.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Game key codes passed to GameCanvas.keyPressed; tap treats the range -4..-1 as arrows, so
     * RIGHT and LEFT get the longer arrow wait.
     */
    static final int RIGHT = -4, LEFT = -3, RSK = -7;

    @BeforeClass
    public static void village() throws Exception {
        // None of the polling loops below fail on their own when they time out; the stash
        // assertion and the controlMode await at the end report a setup that never arrived.
        start();
        toVillage();
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameWorld", "playerControl")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        // The first entry's rising text takes the menu keys until '0' skips it.
        for (int i = 0; i < 30 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        // Each press takes about 600 ms, and the loop stops as soon as scrollActive clears, so the
        // text is skipped with at most five presses.
        for (int i = 0; i < 5 && ((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            press(109);
        }
        // The stash in the north-west corner gives what the tabs act on.
        walk(UP, "posY", 44);
        // The hero goes north to posY 44 first and then west to posX 36.
        walk(LEFT, "posX", 36);
        // labels[40] stays 0 until the stash has given its items; z05 clears this label and
        // expects the load to bring back 1.
        for (int i = 0; i < 100 && ((short[]) get(null, "LabelStore", "labels"))[40] == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the stash gave its things", 1, ((short[]) get(null, "LabelStore", "labels"))[40]);
        // controlMode must reach 1 before any test sends menu keys.
        await("GameWorld", "controlMode", null, 1);
    }

    /** Frames of the game's loop: the map ticks under the menu, before the menu takes the keys. */
    static int frames() throws Exception {
        // Read from the world() object, so it counts loop ticks even while the menu is open.
        return num(world(), "GameWorld", "frameCounter");
    }

    /**
     * Polls every 10 ms, at most 100 times (about 1 s), and returns quietly if the counter has not
     * moved n frames by then; 8 frames of an 80 ms loop take about 640 ms, inside that cap.
     */
    static void waitFrames(int n) throws Exception {
        int f0 = frames();
        for (int i = 0; i < 100 && frames() < f0 + n; i++) Thread.sleep(10);
    }

    /** A short press, over one frame of the loop (the menus move faster the more often an arrow is
     * taken in one direction); after an arrow, the repeat delay (up to six frames) runs out before
     * the next key. */
    static void tap(int keyCode) throws Exception {
        // The key stays down for at least one counted frame so the loop sees it as held; the 5 ms
        // sleep keeps the release from falling into the same tick.
        key("keyPressed", keyCode);
        waitFrames(1);
        Thread.sleep(5);
        key("keyReleased", keyCode);
        // Eight frames after an arrow outlast the repeat delay of up to six frames, so the next
        // key is not read as a repeat; other keys need only three.
        waitFrames(keyCode >= -4 && keyCode <= -1 ? 8 : 3);
    }

    /**
     * The int is narrowed to the field's own type: short and byte fields take a cast (30000 still
     * fits a short), and every other field type is written with setInt.
     */
    static void set(Object target, String className, String name, int value) throws Exception {
        java.lang.reflect.Field f = game.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == short.class) f.setShort(target, (short) value);
        else if (f.getType() == byte.class) f.setByte(target, (byte) value);
        else f.setInt(target, value);
    }

    /**
     * Used only in assertion messages, so a failed step shows the menu's mode, page, cursor,
     * dialog and key state at once.
     */
    static String dump() throws Exception {
        return "mode " + mode() + " page " + page() + " cursor " + get(note(), "GameData", "equipColumn") + " busy " + get(null, "GameData", "busy")
                + " running " + get(note(), "GameData", "infoShown") + " task " + get(null, "GameData", "messageShown") + " dlg " + get(null, "GameCanvas", "dialogVisible")
                + " log " + get(null, "GameCanvas", "logVisible") + " msgs " + get(note(), "GameData", "pendingMessages") + " ea " + get(null, "GameWorld", "playerControl")
                + " stack " + get(null, "GameCanvas", "sceneStack") + " swap " + get(note(), "GameData", "swapping") + " keys " + get(null, "KeyState", "keyState")
                + " skillMode " + get(null, "GameData", "skillMode") + " inSkill " + get(null, "GameData", "socketPrompt") + " closing " + get(null, "GameData", "closing");
    }

    /**
     * Read afresh on every call; the mode, cursor and panel fields below belong to this scene
     * object, while page, busy and similar fields are static on GameData.
     */
    static Object note() throws Exception {
        return get(null, "GameCanvas", "noteScene");
    }

    static Object tabs() throws Exception {
        return get(note(), "GameData", "categoryTabs");
    }

    /**
     * The menu counts as open exactly while its scene is on GameCanvas's scene stack.
     */
    static boolean open() throws Exception {
        return ((java.util.Vector) get(null, "GameCanvas", "sceneStack")).contains(note());
    }

    static int page() throws Exception {
        return ((Number) get(null, "GameData", "page")).intValue();
    }

    /**
     * As the tests use it, 0 is the tab bar, 1 is inside a tab's panel and 2 is one level deeper,
     * such as the bag cursor or an entry of the system tab.
     */
    static int mode() throws Exception {
        return num(note(), "GameData", "mode");
    }

    /** Opens the menu with the left soft key and goes to a tab, as a player does. */
    static void openTab(int tab) throws Exception {
        // Up to three LEFT_SOFT presses, each waiting up to 3 s, so one missed press does not fail
        // the test.
        for (int k = 0; k < 3 && !open(); k++) {
            press(LEFT_SOFT);
            for (int i = 0; i < 30 && !open(); i++) Thread.sleep(100);
        }
        assertTrue("the menu is open", open());
        // Backs out of any open panel until the arrows move the tab bar itself.
        for (int i = 0; i < 6 && mode() > 0; i++) tap(RSK);
        // Steps one arrow at a time toward the tab; on reaching it, waits eight frames and reads
        // the cursor again, so a late repeat that carried it past is corrected in the next round.
        // From tab 2 to tab 5 this is three RIGHT taps, then the check.
        for (int i = 0; i < 20; i++) {
            int at = num(tabs(), "ItemMenu", "selectedIndex");
            // A tap that landed inside a panel is undone with RSK before the next arrow.
            if (mode() > 0) tap(RSK);
            if (at == tab) {
                waitFrames(8);
                if (num(tabs(), "ItemMenu", "selectedIndex") == tab) break;
            } else {
                tap(at < tab ? RIGHT : LEFT);
            }
        }
        tap(OK);
        settle();
    }

    /** Waits until the panel is painted and no panel slides, as the player sees it before the next key. */
    static void settle() throws Exception {
        // Polls for up to 2 s: the panel for pages 0-7 is buttons[page], and any higher page, such
        // as the world map's 15, checks buttons[0]; it returns without failing if the panel never
        // settles.
        for (int i = 0; i < 100; i++) {
            Object panel = ((Object[]) get(note(), "GameData", "buttons"))[page() < 8 ? page() : 0];
            if (panel != null && !((Boolean) get(note(), "GameData", "swapping")).booleanValue()) break;
            Thread.sleep(20);
        }
    }

    static void closeMenu() throws Exception {
        // Each RSK backs out one level (panel, tab bar, then the menu), with at most eight taps.
        for (int i = 0; i < 8 && open(); i++) tap(RSK);
    }

    @Test
    public void p23LeftSoftKeyOpensTheMenuArrowsMoveOverTabsRightSoftKeyCloses() throws Exception {
        press(LEFT_SOFT);
        for (int i = 0; i < 50 && !open(); i++) Thread.sleep(100);
        assertTrue("the menu is open", open());
        // For each tab 1 to 7, RIGHT moves the selection onto it, OK enters a panel whose page
        // equals the tab, and RSK returns to mode 0.
        for (int t = 1; t < 8; t++) {
            tap(RIGHT);
            assertEquals(t, num(tabs(), "ItemMenu", "selectedIndex"));
            tap(OK);
            assertEquals("OK enters the panel of tab " + t, 1, mode());
            assertEquals(t, page());
            tap(RSK);
            assertEquals("RSK goes back to the tab bar", 0, mode());
        }
        tap(RSK);
        assertFalse("RSK on the tab bar closes the menu", open());
        // Walking 16 pixels east after the close shows that the player controls the map again.
        int x = num(player(), "Actor", "posX");
        walk(RIGHT, "posX", x + 16);
        assertTrue("the map goes on", num(player(), "Actor", "posX") > x);
    }

    /** The tab bar's boxes keep the border colour they were given while the bar has the focus. */
    @Test
    public void p23bTheTabBarsBoxesKeepTheirBorderWithTheFocus() throws Exception {
        press(LEFT_SOFT);
        for (int i = 0; i < 50 && !open(); i++) Thread.sleep(100);
        // The second's wait lets the bar finish its opening animation and be painted before pixels
        // are read.
        Thread.sleep(1000);
        Object tabs = tabs();
        int w = num(tabs, "ItemMenu", "width");
        // x is the middle of tab 6, six steps of box width plus gap to the right of the bar's
        // shifted origin; with width 30, gap 4 and origin 10, x = 10 + 6 * 34 + 15 = 229. y is the
        // bar's last pixel row.
        int x = num(tabs, "ItemMenu", "originX") + num(tabs, "ItemMenu", "xShift") + 6 * (num(tabs, "ItemMenu", "columnGap") + w) + w / 2;
        int y = num(tabs, "ItemMenu", "originY") + num(tabs, "ItemMenu", "height") - 1;
        // The alpha byte is masked off so only the 24-bit colour is compared.
        assertEquals("tab 6's bottom edge, below its icon", 3947833, screen().getRGB(x, y) & 0xffffff);
        tap(RSK);
        assertFalse(open());
    }

    static boolean dialog() throws Exception {
        return ((Boolean) get(null, "GameCanvas", "dialogVisible")).booleanValue();
    }

    @Test
    public void p24StatPointsMoveInEditAndRiseOnConfirm() throws Exception {
        Object hero = player();
        // In this test attackLevel holds the free points that editing hands out, and spending them
        // lowers it.
        assertEquals("the village gave 5 points", 5, num(hero, "Monster", "attackLevel"));
        int vitality = num(hero, "Monster", "vitality");
        openTab(0);
        // OK enters the edit, then RIGHT, RIGHT, LEFT, RIGHT moves points out of the pool; the
        // note scene's freePoints shows the pool while editing.
        tap(OK);
        tap(RIGHT);
        tap(RIGHT);
        tap(LEFT);
        tap(RIGHT);
        assertTrue("points move from the free pool", num(note(), "GameData", "freePoints") < 5);
        tap(OK);
        assertTrue("确定这样加点吗？", dialog());
        // RSK on the confirm dialog drops the edit: vitality and the free points stay as they
        // were.
        tap(RSK);
        assertEquals("RSK discards", vitality, num(hero, "Monster", "vitality"));
        assertEquals(5, num(hero, "Monster", "attackLevel"));
        // A second edit confirmed with LEFT_SOFT; every point spent lands on vitality, so two
        // points moved leave attackLevel at 3 and vitality two higher.
        tap(RIGHT);
        tap(RIGHT);
        tap(OK);
        tap(LEFT_SOFT);
        assertFalse(dialog());
        int spent = 5 - num(hero, "Monster", "attackLevel");
        assertTrue("points were spent: " + spent, spent > 0);
        assertEquals("LSK applies them to the first stat", vitality + spent, num(hero, "Monster", "vitality"));
        closeMenu();
    }

    static Object[] bag() throws Exception {
        return (Object[]) get(null, "Item", "weaponBag");
    }

    /**
     * Slot 0 is where the tests expect the equipped sword.
     */
    static Object equipped(int slot) throws Exception {
        return ((Object[]) get(null, "Item", "equippedItems"))[slot];
    }

    static String name(Object item) throws Exception {
        return item == null ? null : (String) get(item, "Item", "name");
    }

    /** In tab 1's bag (page 0), moves the cursor to a cell and opens its action box. */
    static void bagAction(int cell) throws Exception {
        // Cells are the items of bagPages[0]; a cellOf miss gives -1, which the assertion stops
        // before any arrow is pressed.
        Object cells = ((Object[]) get(note(), "GameData", "bagPages"))[0];
        assertTrue("the item is in the bag", cell >= 0);
        // One arrow per step toward the cell, at most 40 taps; the cursor index matches the bag
        // cell index.
        for (int i = 0; i < 40 && num(cells, "ItemMenu", "selectedIndex") != cell; i++) {
            tap(num(cells, "ItemMenu", "selectedIndex") < cell ? RIGHT : LEFT);
        }
        tap(OK);
        // Prints the menu's state to standard output when no action box opened, just before the
        // assertion fails.
        if (!((Boolean) get(null, "GameData", "busy")).booleanValue()) {
            System.out.println("DBG no box: mode " + mode() + " infoShown " + get(note(), "GameData", "infoShown") + " messageShown " + get(null, "GameData", "messageShown") + " pending " + get(note(), "GameData", "pendingMessages") + " dp " + get(note(), "GameData", "dialogPending"));
        }
        assertTrue("the action box is open", ((Boolean) get(null, "GameData", "busy")).booleanValue());
    }

    /** Picks an action of the open action box by its code (GameData.actionNames) and confirms it. */
    static void action(int code) throws Exception {
        // at becomes the position of the code in actionCommandsList; a code missing from the list
        // runs off the array's end with ArrayIndexOutOfBoundsException.
        int[] codes = (int[]) get(null, "GameData", "actionCommandsList");
        int at = 0;
        while (codes[at] != code) at++;
        // Only DOWN is tapped, at most ten times, until the box's highlighted row is that
        // position.
        for (int i = 0; i < 10 && ((Number) get(null, "GameData", "actionIndex")).intValue() != at; i++) tap(DOWN);
        tap(OK);
    }

    static int cellOf(String itemName) throws Exception {
        Object[] bag = bag();
        // Only the bag's first 16 cells are searched; the first match wins and -1 means none.
        for (int i = 0; i < 16; i++) if (itemName.equals(name(bag[i]))) return i;
        return -1;
    }

    static void dismiss() throws Exception {
        // OK clears the shown message or info panel, and 200 ms lets it close before the next key.
        tap(OK);
        Thread.sleep(200);
    }

    @Test
    public void p25BagItemsEquipRefuseShowDetailsAndHeal() throws Exception {
        openTab(1);
        tap(DOWN);
        // DOWN from the panel's top row moves equipColumn to 1, the bag column.
        assertEquals("DOWN goes to the bag " + dump(), 1, num(note(), "GameData", "equipColumn"));
        tap(OK);
        assertEquals("the bag's first page has the cursor", 2, mode());
        Object hero = player();
        int attack = num(hero, "Monster", "attack");
        // 重剑 needs 20 in each stat: 装备 is refused and its requirements show
        bagAction(cellOf("重剑"));
        action(0);
        assertNull(equipped(0));
        assertTrue("无法装备 and the requirements", ((Boolean) get(note(), "GameData", "infoShown")).booleanValue());
        dismiss();
        bagAction(cellOf("重剑"));
        action(4);
        assertTrue("详情 stays in the menu", open());
        java.util.Vector lines = (java.util.Vector) get(note(), "GameData", "infoLines");
        // Rows 3 and 6 of infoLines carry the two requirement lines.
        assertEquals("力量需求：20", lines.elementAt(3));
        assertEquals("精力需求：20", lines.elementAt(6));
        dismiss();
        bagAction(cellOf("木剑"));
        action(0);
        assertEquals("木剑", name(equipped(0)));
        assertTrue("the sword raises the attack", num(hero, "Monster", "attack") > attack);
        // a potion at full health keeps; after a wound it heals
        int potion = cellOf("金疮药");
        bagAction(potion);
        action(1);
        assertEquals("血值已满", ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement());
        // At full health the use is refused with a message and the stack count stays at 2.
        assertEquals("the potion is kept", 2, num(bag()[potion], "Item", "count"));
        dismiss();
        set(hero, "Monster", "health", num(hero, "Monster", "maxHealth") - 40);
        int hp = num(hero, "Monster", "health");
        bagAction(potion);
        action(1);
        assertTrue("使用 heals", num(hero, "Monster", "health") > hp);
        closeMenu();
    }

    @Test
    public void p25bALevelLimitedWeaponKeepsItsFirstStatNeed() throws Exception {
        // 战刀 (weapon 22) needs level 1 and 90 strength: the hero has the level, not the strength
        Class item = game.loadClass("unnamed.Item");
        // Builds weapon 22 with Item.createItem and equips it into slot 0 directly, without the
        // menu; equipItem answers with a Boolean.
        Object blade = item.getMethod("createItem", int.class, int.class, int.class).invoke(null, 0, 22, 0);
        Object equipped = item.getMethod("equipItem", game.loadClass("unnamed.Monster"), int.class, item)
                .invoke(null, player(), 0, blade);
        assertEquals("装备 is refused", Boolean.FALSE, equipped);
    }

    @Test
    public void p26UpgradeNeedsSoulsAndStopsAtTheTopLevel() throws Exception {
        // The skill tab acts on lifeSkills[0], which the village has already unlocked.
        Object skill = ((Object[]) get(null, "GameData", "lifeSkills"))[0];
        assertTrue("the village taught skill 1", ((Boolean) get(skill, "Unit", "unlocked")).booleanValue());
        // The hero's dropGold is the soul count that upgrades spend.
        int souls = hero("dropGold");
        openTab(2);
        tap(OK);
        assertTrue("升级/快捷键/详情/取消", ((Boolean) get(null, "GameData", "busy")).booleanValue());
        action(11);
        // With the village's souls the upgrade is refused and dropGold is unchanged.
        assertEquals("灵魂不足", ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement());
        assertEquals(souls, hero("dropGold"));
        Thread.sleep(1500);
        set(player(), "Monster", "dropGold", 30000);
        tap(OK);
        action(11);
        assertEquals("skill 1's top level is 1", "已达等级上限", ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement());
        assertEquals(30000, hero("dropGold"));
        dismiss();
        set(player(), "Monster", "dropGold", souls);
        closeMenu();
    }

    @Test
    public void p29ReputationShowsTheFameTheVillageGave() throws Exception {
        openTab(5);
        assertEquals(5, page());
        // Fame 120 in bonusPoints[0] and level 3 in actionTable[0] are checked side by side.
        assertEquals(120, ((short[]) get(null, "GameWorld", "bonusPoints"))[0]);
        assertEquals("fame 120 is level 3", 3, ((byte[]) get(null, "GameWorld", "actionTable"))[0]);
        closeMenu();
    }

    @Test
    public void p32ThreeOpensTheWorldMapOnTheVillageArrowsScrollThreeCloses() throws Exception {
        // Key code sent for the '3' key that opens and closes the world map.
        final int THREE = 121;
        press(THREE);
        for (int i = 0; i < 30 && !open(); i++) Thread.sleep(100);
        assertTrue("the world map is open", open());
        // The world map is shown as page 15 of the same menu scene.
        assertEquals(15, page());
        assertEquals("世界地图", get(null, "GameData", "mapName"));
        assertEquals("the current area is the village", "村庄", get(note(), "GameData", "title"));
        assertEquals("野外1", ((String[][]) get(null, "GameData", "mapCells"))[0][1]);
        int x = num(note(), "GameData", "mapX");
        hold(RIGHT, 400);
        // mapX falls as the view scrolls east; a 400 ms hold is enough for at least one step.
        assertTrue("a held arrow scrolls east", num(note(), "GameData", "mapX") < x);
        // The same key that opened the map closes it; the map is then reopened to show that RSK
        // closes it too.
        tap(THREE);
        assertFalse("'3' closes it", open());
        press(THREE);
        for (int i = 0; i < 30 && !open(); i++) Thread.sleep(100);
        tap(RSK);
        assertFalse("RSK closes it", open());
    }

    static Object systemRow(int row) throws Exception {
        // systemMenus[row] is the list a system entry opens; for row 1 it is the save list, whose
        // selectedIndex is the slot.
        return ((Object[]) get(note(), "GameData", "systemMenus"))[row];
    }

    /** In tab 7, moves to a row and enters it. */
    static void systemEntry(int row) throws Exception {
        openTab(7);
        // buttons[7] is the system tab's row list; the same move, wait eight frames and recheck
        // loop as openTab, but with DOWN and UP.
        Object rows = get(note(), "GameData", "buttons");
        Object list = ((Object[]) rows)[7];
        for (int i = 0; i < 20; i++) {
            int at = num(list, "ItemMenu", "selectedIndex");
            if (at == row) {
                waitFrames(8);
                if (num(list, "ItemMenu", "selectedIndex") == row) break;
            } else {
                tap(at < row ? DOWN : UP);
            }
        }
        tap(OK);
        settle();
        assertEquals(dump(), 2, mode());
    }

    static String[] slots() throws Exception {
        // Each slot's label begins with the saved level once that slot holds a game.
        return (String[]) get(null, "GameWorld", "names");
    }

    static int hero(String field) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so fields kept on Actor
        // (posX, posY and others) are retried there when Monster lacks them.
        try {
            return num(player(), "Monster", field);
        } catch (NoSuchFieldException e) {
            return num(player(), "Actor", field);
        }
    }

    static String[] saved;

    @Test
    public void p31SaveToAnEmptySlotThenOverwriteAfterAsking() throws Exception {
        // Save list of the system tab; OK on the empty slot 0 saves without asking.
        systemEntry(1);
        tap(OK);
        assertTrue("slot 0 now holds the game: " + slots()[0], slots()[0].startsWith("等级 1"));
        // OK on the now filled slot opens the overwrite dialog; RSK declines, and OK followed by
        // LEFT_SOFT accepts it.
        tap(OK);
        assertTrue("是否覆盖存档", dialog());
        tap(RSK);
        assertFalse(dialog());
        tap(OK);
        tap(LEFT_SOFT);
        Thread.sleep(500);
        assertEquals("存档成功", ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement());
        dismiss();
        closeMenu();
    }

    /** A store closed with nothing written keeps an empty record 1, which opens again as no data. */
    @Test
    public void p31bAStoreClosedUnwrittenOpensAgainEmpty() throws Exception {
        // Works on RecordStream directly: deletes any leftover "probe" store, opens it, closes it
        // without writing, reopens it, expects read to give -1, then deletes it again.
        Class rs = game.loadClass("unnamed.RecordStream");
        java.lang.reflect.Method open = rs.getMethod("open", String.class, int.class);
        Object s = rs.getConstructor().newInstance();
        rs.getMethod("delete", String.class).invoke(null, "probe");
        assertEquals(Boolean.TRUE, open.invoke(s, "probe", 6));
        rs.getMethod("close").invoke(s);
        assertEquals("it opens again", Boolean.TRUE, open.invoke(s, "probe", 1));
        assertEquals("with no data", -1, rs.getMethod("read").invoke(s));
        rs.getMethod("close").invoke(s);
        rs.getMethod("delete", String.class).invoke(null, "probe");
    }

    /** The save list's rows name their slots in white. */
    @Test
    public void p31aTheSaveListNamesItsSlotsInWhite() throws Exception {
        systemEntry(1);
        Thread.sleep(500);
        Object list = systemRow(1);
        // x is the middle of the save list; the scan covers 80 pixels around it and one font
        // height down from 2 pixels below the list's top, and any pure white pixel passes.
        int x = num(list, "ItemMenu", "originX") + num(list, "ItemMenu", "xShift") + num(list, "ItemMenu", "width") / 2;
        int y = num(list, "ItemMenu", "originY") + 2;
        boolean white = false;
        for (int i = x - 40; i < x + 40; i++) {
            for (int j = y; j < y + num(null, "GameCanvas", "fontHeight"); j++) {
                white |= (screen().getRGB(i, j) & 0xffffff) == 0xffffff;
            }
        }
        assertTrue("row 0's name", white);
        closeMenu();
    }

    /** A dialog's text with a break before its last character is two lines high. */
    @Test
    public void p31bADialogBreakingBeforeItsLastCharacterIsTwoLinesHigh() throws Exception {
        Class canvas = game.loadClass("unnamed.GameCanvas");
        // The text's break marker sits just before its final character, so the dialog lays it out
        // as two lines.
        canvas.getMethod("showDialog", String.class).invoke(null, "覆盖/n吗");
        // Each line takes a font height plus one pixel: a 12-pixel font gives 2 * 13 = 26.
        assertEquals(2 * (num(null, "GameCanvas", "fontHeight") + 1), num(null, "GameCanvas", "dialogHeight"));
        canvas.getMethod("closeDialog", boolean.class).invoke(null, true);
    }

    @Test
    public void p31VolumeMovesInStepsOfFiveWithinZeroAndHundred() throws Exception {
        // Row 3 of the system tab; the volume is set to 50 first so the test starts from a known
        // value.
        systemEntry(3);
        set(null, "GameCanvas", "musicVolume", 50);
        tap(RIGHT);
        int v = num(null, "GameCanvas", "musicVolume");
        // One tap may move more than 5, since the menus speed up with repeated arrows, but every
        // value stays a multiple of 5.
        assertTrue("RIGHT raises it in steps of 5: " + v, v > 50 && v % 5 == 0);
        // Three-second holds push the volume to both limits, where it stops at 100 and 0.
        hold(RIGHT, 3000);
        assertEquals(100, num(null, "GameCanvas", "musicVolume"));
        hold(LEFT, 3000);
        assertEquals(0, num(null, "GameCanvas", "musicVolume"));
        closeMenu();
    }

    @Test
    public void z05ContinueLoadsTheSavedGame() throws Exception {
        // the hero's state at a save from the system tab
        walk(DOWN, "posY", num(player(), "Actor", "posY") + 40);
        set(player(), "Monster", "health", hero("maxHealth") - 25);
        String[] fields = {"posX", "posY", "health", "maxHealth", "vitality", "strengthLevel", "agilityLevel", "wisdomLevel",
                "attack", "defense", "attackLevel", "level", "dropGold"};
        int[] before = new int[fields.length];
        // Snapshot of the stats and bag that the load must reproduce.
        for (int i = 0; i < fields.length; i++) before[i] = hero(fields[i]);
        String[] bagBefore = new String[16];
        for (int i = 0; i < 16; i++) bagBefore[i] = name(bag()[i]);
        systemEntry(1);
        // Slot 0 already holds p31's save, so the overwrite dialog must show, and LEFT_SOFT
        // accepts it.
        tap(OK);
        assertTrue("是否覆盖存档 " + dump() + " row " + num(((Object[]) get(note(), "GameData", "buttons"))[7], "ItemMenu", "selectedIndex") + " slot " + num(systemRow(1), "ItemMenu", "selectedIndex"), dialog());
        tap(LEFT_SOFT);
        Thread.sleep(500);
        assertEquals("存档成功", ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement());
        dismiss();
        // back to the main menu
        systemEntry(5);
        tap(LEFT_SOFT);
        Object menu = menu();
        for (int i = 0; i < 50 && !((java.util.Vector) get(null, "GameCanvas", "sceneStack")).contains(menu); i++) Thread.sleep(100);
        await("MainMenu", "menuState", menu, 2);
        // what the load must bring back is changed in memory meanwhile
        for (int i = 0; i < fields.length; i++) {
            set(player(), fields[i].startsWith("pos") || fields[i].equals("attack") || fields[i].equals("defense") ? "Actor" : "Monster", fields[i], before[i] + 13);
        }
        java.util.Arrays.fill(bag(), null);
        ((Object[]) get(null, "Item", "equippedItems"))[0] = null;
        game.loadClass("unnamed.LabelStore").getMethod("setLabel", int.class, int.class).invoke(null, 40, 0);
        ((java.util.Vector) get(null, "GameWorld", "cellList")).removeAllElements();
        // OK opens the slot list (menuState 3), and two further OK presses load slot 0 back into
        // the village.
        press(OK);
        await("MainMenu", "menuState", menu, 3);
        assertTrue(slots()[0].startsWith("等级 1"));
        press(OK);
        press(OK);
        for (int i = 0; i < 100 && !((java.util.Vector) get(null, "GameCanvas", "sceneStack")).contains(world()); i++) Thread.sleep(100);
        // The loaded game counts as running once the world scene is on the stack and
        // GameScreen.state reaches 1.
        await("GameScreen", "state", world(), 1);
        assertEquals("/map/village.map", level());
        for (int i = 0; i < fields.length; i++) assertEquals(fields[i], before[i], hero(fields[i]));
        for (int i = 0; i < 16; i++) assertEquals("bag cell " + i, bagBefore[i], name(bag()[i]));
        assertEquals("木剑", name(equipped(0)));
        assertEquals("the label of the village's gifts", 1, ((Number) game.loadClass("unnamed.LabelStore").getMethod("getLabel", int.class).invoke(null, 40)).intValue());
        assertEquals("the quest", 1, ((java.util.Vector) get(null, "GameWorld", "cellList")).size());
    }
}
