/*
 * Drives the rest of the in-game menu with key taps and reflection, from the village that
 * GameMenuTest.village sets up once. The tests run in name order and share the hero, the bag and
 * the skill slots, so each test closes the menu for the next. message reads the newest line in the
 * note scene's pending queue to see what an action answered. process walks tab 4 to a material row
 * and runs one action on that row's first material.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMenuTest.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rest of the in-game menu (P25 socket, soul-refine and the bag's page, P26 shortcut, P27, P28, P30), from a new game in the village. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuMoreTest {
    static final int RIGHT = -4, LEFT = -3;

    @BeforeClass
    public static void village() throws Exception {
        GameMenuTest.village();
    }

    /**
     * The newest queued message, or null when the queue is empty.
     */
    static Object message() throws Exception {
        java.util.Vector msgs = (java.util.Vector) get(note(), "GameData", "pendingMessages");
        return msgs.isEmpty() ? null : msgs.lastElement();
    }

    @Test
    public void p25GemSocketsIntoTheEquippedSwordAndASwordRefinesIntoSouls() throws Exception {
        openTab(1);
        // Tab 1's second row is chosen before the bag cells.
        tap(DOWN);
        tap(OK);
        bagAction(cellOf("红宝石"));
        // The socket action is tried with nothing equipped first, to check the refusal.
        action(15);
        assertEquals("镶嵌 needs an equipped weapon", "尚未装备,无法镶嵌", message());
        dismiss();
        bagAction(cellOf("木剑"));
        // Action 0 equips the 木剑, so the gem then has a weapon to go into.
        action(0);
        Object sword = equipped(0);
        int attack = hero("attack"), power = num(sword, "Item", "attackPower");
        bagAction(cellOf("红宝石"));
        action(15);
        assertTrue("镶嵌到此武器?", ((Boolean) get(null, "GameData", "socketPrompt")).booleanValue());
        tap(LEFT_SOFT);
        assertEquals("镶嵌成功", message());
        assertEquals("the gem's 5 on the hero", attack + 5, hero("attack"));
        assertEquals("and on the sword", power + 5, num(sword, "Item", "attackPower"));
        // The sword's single socket reads 0 once the gem fills it.
        assertEquals("its one socket is used", 0, ((short[]) get(sword, "Actor", "tiles"))[0]);
        assertEquals("the gem is gone", -1, cellOf("红宝石"));
        dismiss();
        int souls = hero("dropGold");
        bagAction(cellOf("钢刀"));
        action(19);
        assertTrue("可获得2魂", dialog());
        tap(LEFT_SOFT);
        // The 钢刀 is level 10, and refining gives 10 / 5 = 2 souls.
        assertEquals("level 10 gives 10 / 5 souls", souls + 2, hero("dropGold"));
        assertEquals("the blade is gone", -1, cellOf("钢刀"));
        closeMenu();
    }

    /** The bag's second page tab, while the bag has one page, opens the store's offer of a page. */
    @Test
    public void p25SecondBagPageIsOfferedByTheStoreUnpaidNotPaidAddsIt() throws Exception {
        int cells = bag().length;
        openTab(1);
        tap(DOWN);
        tap(RIGHT);
        tap(OK);
        // Waits up to 5 s for GameData.statValue to return to 0 before checking the page.
        for (int i = 0; i < 50 && num(null, "GameData", "statValue") != 0; i++) Thread.sleep(100);
        assertEquals("the bag offer's page", 2, num(null, "GameData", "mapState"));
        tap(LEFT_SOFT);
        ShopTest.quiet();
        assertEquals("unpaid: no page", cells, bag().length);
        // Payment.paid is forced only for this step and cleared in finally, so the later tests
        // still see unpaid.
        ShopTest.set("Payment", "paid", Boolean.TRUE);
        try {
            tap(LEFT_SOFT);
            for (int i = 0; i < 50 && bag().length == cells; i++) Thread.sleep(100);
        } finally {
            ShopTest.set("Payment", "paid", Boolean.FALSE);
        }
        // The bag doubles, for example 12 cells become 24.
        assertEquals("paid: enlargeProp(1) adds a page", 2 * cells, bag().length);
        closeMenu();
    }

    @Test
    public void p26ShortcutBindsOneToPoundWhichCastsIt() throws Exception {
        openTab(2);
        tap(OK);
        action(10);
        // Moves the action cursor down at most four times to index 3, the slot that the # key
        // uses.
        for (int i = 0; i < 4 && ((Number) get(null, "GameData", "actionIndex")).intValue() != 3; i++) tap(DOWN);
        tap(OK);
        Object slot = ((Object[]) get(world(), "GameWorld", "skillSlots"))[3];
        assertNotNull("快捷键 put the skill on slot 3 (#)", slot);
        assertEquals(1, num(slot, "SkillEffect", "skillId"));
        closeMenu();
        int mp = hero("energy");
        // Presses key 106 at most three times, 500 ms apart, until mana changes.
        for (int i = 0; i < 3 && hero("energy") == mp; i++) {
            press(106);
            Thread.sleep(500);
        }
        assertEquals("# casts it: mana spent", mp - 5, hero("energy"));
    }

    static int cell() throws Exception {
        return num(note(), "GameData", "cursorIndex");
    }

    /** 升级 on the tree's cell under the cursor; the message it gives. */
    static Object upgrade() throws Exception {
        // OK must open the 升级/详情/取消 box before action 11 runs the upgrade.
        tap(OK);
        assertTrue("升级/详情/取消", ((Boolean) get(null, "GameData", "busy")).booleanValue());
        action(11);
        Object m = message();
        dismiss();
        return m;
    }

    @Test
    public void p27TheTreeSkipsEmptyCellsAndLearnsWhatRequirementsAndSoulsAllow() throws Exception {
        openTab(3);
        assertEquals(0, cell());
        tap(DOWN);
        tap(DOWN);
        // Rows are 5 cells wide: DOWN twice from 0 lands on 10. RIGHT from 10 skips the empty 11
        // to 12, and UP then LEFT from 12 gives 7 and then 6.
        assertEquals(10, cell());
        tap(RIGHT);
        assertEquals("cell 11 is empty", 12, cell());
        tap(UP);
        tap(LEFT);
        assertEquals(6, cell());
        assertEquals("金钟 needs 铁骨 at level 1", "请先学习铁骨", upgrade());
        tap(LEFT);
        assertEquals(5, cell());
        int attack = hero("attack");
        int souls = hero("dropGold");
        assertEquals("技能等级提升", upgrade());
        // Learning 铁骨's first level costs 40 souls.
        assertEquals("40 souls", souls - 40, hero("dropGold"));
        assertEquals("铁骨 adds 10 to the attack of tab 0", attack + 10, hero("attack"));
        assertEquals("level 2 costs 50", "魂魄值不足", upgrade());
        assertEquals(attack + 10, hero("attack"));
        tap(RIGHT);
        set(player(), "Monster", "dropGold", 30);
        assertEquals("金钟 is open now", "技能等级提升", upgrade());
        closeMenu();
    }

    static Object[] slots(String name) throws Exception {
        return (Object[]) get(null, "Item", name);
    }

    /** Waits for the menu's message after the one that was last, up to 3 s. */
    static Object next(Object before) throws Exception {
        // Compares by identity, so a new message with the same text as the last one still counts.
        // The loop polls 100 times, 50 ms apart.
        for (int i = 0; i < 100 && (message() == before || message() == null); i++) Thread.sleep(50);
        return message();
    }

    /** In tab 4, enters row 0 (herbs) or 1 (ore), and runs the action on its first material. */
    static Object process(int row, int code) throws Exception {
        openTab(4);
        Object rows = ((Object[]) get(note(), "GameData", "buttons"))[4];
        // Moves toward the row at most four times, down for row 1 and up for row 0.
        for (int i = 0; i < 4 && num(rows, "ItemMenu", "selectedIndex") != row; i++) tap(row > 0 ? DOWN : UP);
        tap(OK);
        settle();
        tap(OK);
        assertTrue("the action box is open", ((Boolean) get(null, "GameData", "busy")).booleanValue());
        java.util.Vector msgs = (java.util.Vector) get(note(), "GameData", "pendingMessages");
        Object before = msgs.isEmpty() ? null : msgs.lastElement();
        action(code);
        Object m = next(before);
        // A message ending in "..." is still in progress, so the test waits for the line that
        // follows it.
        if (m.toString().endsWith("...")) m = next(m);
        closeMenu();
        return m;
    }

    @Test
    public void p28CuttingOreAndRefiningHerbsUseOneMaterialAndSucceedOrFailByTheRate() throws Exception {
        Object ore = slots("toolSlots")[0];
        int ores = num(ore, "Item", "count");
        assertTrue("the village gave ore 1", ores > 1);
        int gems = 0;
        // Counts the red gems across all bag cells before and after, so the test holds wherever
        // the new gem lands.
        for (int i = 0; i < bag().length; i++) if ("红宝石".equals(name(bag()[i]))) gems += num(bag()[i], "Item", "count");
        assertEquals("rate 100: 切割 makes the gem", "获得红宝石", process(1, 14));
        assertEquals(ores - 1, num(ore, "Item", "count"));
        int now = 0;
        for (int i = 0; i < bag().length; i++) if ("红宝石".equals(name(bag()[i]))) now += num(bag()[i], "Item", "count");
        assertEquals(gems + 1, now);
        set(ore, "Item", "rank", 0);
        assertEquals("rate 0", "切割失败", process(1, 14));
        assertEquals("the ore is used all the same", ores - 2, num(ore, "Item", "count"));
        Object herb = slots("sideSlots")[0];
        int herbs = num(herb, "Item", "count");
        assertTrue("the village gave herb 7", herbs > 1);
        assertEquals("提炼 makes the potion", "获得金疮药", process(0, 16));
        assertEquals(herbs - 1, num(herb, "Item", "count"));
        set(herb, "Item", "rank", 0);
        assertEquals("提炼失败", process(0, 16));
    }

    static int fame() throws Exception {
        return ((short[]) get(null, "GameWorld", "bonusPoints"))[0];
    }

    static Object weapons() throws Exception {
        return get(null, "GameData", "collectedWeapons");
    }

    @Test
    public void p30AFoundWeaponIsCollectedShownInTabSixAndRewardedOnceByTheVillage() throws Exception {
        // a weapon of the collection (ids 90-97) comes into the bag, as a chest, a shop or a drop hands it
        Class<?> item = game.loadClass("unnamed.Item");
        // Weapon 90 is the first id of the collection range 90–97. pickUpWeapon takes it in as a
        // chest, a shop or a drop would.
        Object sword = item.getMethod("createItem", int.class, int.class, int.class).invoke(null, 0, 90, 0);
        item.getMethod("pickUpWeapon", item).invoke(null, sword);
        assertTrue("the 'new in the collection' panel", ((Boolean) get(null, "GameWorld", "bonusShown")).booleanValue());
        press(LEFT_SOFT);
        assertFalse("确定 puts it away", ((Boolean) get(null, "GameWorld", "bonusShown")).booleanValue());
        // 确定 must only close the panel and must not open the menu.
        assertFalse("and opens no menu", open());
        java.util.Vector found = (java.util.Vector) weapons();
        assertEquals(1, found.size());
        assertEquals("青锋剑", name(found.elementAt(0)));
        openTab(6);
        tap(OK);
        settle();
        assertEquals("the weapon list", 2, mode());
        closeMenu();
        // the village's script rewards it on the next visit: to the field and back
        int before = fame();
        FieldTest.toField();
        // Fame must not change on leaving for the field, only when the hero comes back into the
        // village.
        assertEquals(before, fame());
        walk(LEFT, "posX", 0);
        for (int i = 0; i < 100 && !"/map/village.map".equals(level()); i++) Thread.sleep(100);
        // Waits up to 10 s for the village's script to pay the reward, then gives it 500 ms more,
        // so a second payment would also show.
        for (int i = 0; i < 100 && fame() == before; i++) Thread.sleep(100);
        Thread.sleep(500);
        assertEquals("getReward(2, 0): the first value of 5,10, once", before + 5, fame());
        // The weapon's active flag marks it as rewarded.
        assertTrue("exchangeCollect marks it", ((Boolean) get(found.elementAt(0), "Item", "active")).booleanValue());
    }
}
