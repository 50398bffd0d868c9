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
    static final int RIGHT = -4, LEFT = -3, RSK = -7;

    @BeforeClass
    public static void village() throws Exception {
        start();
        Object menu = menu();
        press(OK);
        await("MainMenu", "state6", menu, 3);
        press(OK);
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        press(109);
        for (int i = 0; i < 150 && !"/map/village.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        await("GameScreen", "state", world(), 1);
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameWorld", "enemiesActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
    }

    /** A short press, as a player taps an arrow: the menus repeat a held arrow. */
    static void tap(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(120);
        key("keyReleased", keyCode);
        Thread.sleep(300);
    }

    static void set(Object target, String className, String name, int value) throws Exception {
        java.lang.reflect.Field f = game.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == short.class) f.setShort(target, (short) value);
        else f.setInt(target, value);
    }

    static Object note() throws Exception {
        return get(null, "GameCanvas", "noteScene");
    }

    static Object tabs() throws Exception {
        return get(note(), "GameData", "backButton");
    }

    static boolean open() throws Exception {
        return ((java.util.Vector) get(null, "GameCanvas", "sceneStack")).contains(note());
    }

    static int page() throws Exception {
        return ((Number) get(null, "GameData", "page")).intValue();
    }

    static int mode() throws Exception {
        return num(note(), "GameData", "mode");
    }

    /** Opens the menu with the left soft key and goes to a tab, as a player does. */
    static void openTab(int tab) throws Exception {
        if (!open()) {
            press(LEFT_SOFT);
            for (int i = 0; i < 50 && !open(); i++) Thread.sleep(100);
            Thread.sleep(300);
        }
        for (int i = 0; i < 6 && mode() > 0; i++) tap(RSK);
        for (int i = 0; i < 10 && num(tabs(), "ItemMenu", "selectedIndex") != tab; i++) tap(RIGHT);
        tap(OK);
    }

    static void closeMenu() throws Exception {
        for (int i = 0; i < 8 && open(); i++) tap(RSK);
    }

    @Test
    public void p23LeftSoftKeyOpensTheMenuArrowsMoveOverTabsRightSoftKeyCloses() throws Exception {
        press(LEFT_SOFT);
        for (int i = 0; i < 50 && !open(); i++) Thread.sleep(100);
        assertTrue("the menu is open", open());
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
        int x = num(player(), "Actor", "posX");
        walk(RIGHT, "posX", x + 16);
        assertTrue("the map goes on", num(player(), "Actor", "posX") > x);
    }

    static boolean dialog() throws Exception {
        return ((Boolean) get(null, "GameCanvas", "dialogVisible")).booleanValue();
    }

    @Test
    public void p24StatPointsMoveInEditAndRiseOnConfirm() throws Exception {
        Object hero = player();
        assertEquals("the village gave 5 points", 5, num(hero, "Monster", "attackLevel"));
        int vitality = num(hero, "Monster", "vitality");
        openTab(0);
        tap(OK);
        tap(RIGHT);
        tap(RIGHT);
        tap(LEFT);
        tap(RIGHT);
        assertTrue("points move from the free pool", num(note(), "GameData", "menuScrollLimit") < 5);
        tap(OK);
        assertTrue("确定这样加点吗？", dialog());
        tap(RSK);
        assertEquals("RSK discards", vitality, num(hero, "Monster", "vitality"));
        assertEquals(5, num(hero, "Monster", "attackLevel"));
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

    static Object equipped(int slot) throws Exception {
        return ((Object[]) get(null, "Item", "equippedItems"))[slot];
    }

    static String name(Object item) throws Exception {
        return item == null ? null : (String) get(item, "Item", "name");
    }

    /** In tab 1's bag (page 0), moves the cursor to a cell and opens its action box. */
    static void bagAction(int cell) throws Exception {
        Object cells = ((Object[]) get(note(), "GameData", "cursorButtons"))[0];
        assertTrue("the item is in the bag", cell >= 0);
        for (int i = 0; i < 40 && num(cells, "ItemMenu", "selectedIndex") != cell; i++) {
            tap(num(cells, "ItemMenu", "selectedIndex") < cell ? RIGHT : LEFT);
        }
        tap(OK);
        assertTrue("the action box is open", ((Boolean) get(null, "GameData", "busy")).booleanValue());
    }

    /** Picks an action of the open action box by its code (GameData.itemNames) and confirms it. */
    static void action(int code) throws Exception {
        int[] codes = (int[]) get(null, "GameData", "actionCommandsList");
        int at = 0;
        while (codes[at] != code) at++;
        for (int i = 0; i < 10 && ((Number) get(null, "GameData", "actionIndex")).intValue() != at; i++) tap(DOWN);
        tap(OK);
    }

    static int cellOf(String itemName) throws Exception {
        Object[] bag = bag();
        for (int i = 0; i < 16; i++) if (itemName.equals(name(bag[i]))) return i;
        return -1;
    }

    static void dismiss() throws Exception {
        tap(OK);
        Thread.sleep(200);
    }

    @Test
    public void p25BagItemsEquipRefuseShowDetailsAndHeal() throws Exception {
        openTab(1);
        tap(DOWN);
        tap(OK);
        assertEquals("the bag's first page has the cursor", 2, mode());
        Object hero = player();
        int attack = num(hero, "Monster", "attack");
        // 重剑 needs 20 in each stat: 装备 is refused and its requirements show
        bagAction(cellOf("重剑"));
        action(0);
        assertNull(equipped(0));
        assertTrue("无法装备 and the requirements", ((Boolean) get(note(), "GameData", "running")).booleanValue());
        dismiss();
        bagAction(cellOf("重剑"));
        action(4);
        assertTrue("详情 stays in the menu", open());
        java.util.Vector lines = (java.util.Vector) get(note(), "GameData", "tasks");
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
        assertEquals("the potion is kept", 2, num(bag()[potion], "Item", "count"));
        dismiss();
        set(hero, "Monster", "hp2", num(hero, "Monster", "maxHp2") - 40);
        int hp = num(hero, "Monster", "hp2");
        bagAction(potion);
        action(1);
        assertTrue("使用 heals", num(hero, "Monster", "hp2") > hp);
        closeMenu();
    }
}
