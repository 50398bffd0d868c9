/*
 * Drives the running game through the reflection helpers of GameStartTest and NewGameTest to check
 * four village pages, known by their page numbers 60, 65, 80 and 90. The tests run in name order
 * on one shared game, so each must leave it as the next expects: talk walks the hero to an NPC and
 * opens his page, and endTalk waits until that NPC's script has ended. Static fields such as
 * Item.gold and Payment.paid are written directly through set to reach branches the starting state
 * would not.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The merchant's shop (P34), the herbalist's medicine exchange (P35), the store keeper's depot
 * (P36) and the SMS store (P37), played in the village through the real MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Key codes given to press and hold.
     */
    static final int RIGHT = -4, LEFT = -3, OK = -5, LSK = -6, RSK = -7;

    @BeforeClass
    public static void village() throws Exception {
        // One game for the whole class; every test starts in the village where the NPCs stand.
        start();
        toVillage();
    }

    /**
     * Number of the open page; 60, 65, 80 and 90 tell the four screens apart.
     */
    static int page() throws Exception {
        return num(null, "GameData", "page");
    }

    static boolean noteShown() throws Exception {
        Object note = get(null, "GameCanvas", "noteScene");
        // The note layer counts as shown while noteScene is on the canvas's sceneStack.
        return ((Vector) get(null, "GameCanvas", "sceneStack")).contains(note);
    }

    static void awaitNote(boolean shown) throws Exception {
        // Polls every 100 ms for up to about 10 s, then asserts, so a stall fails instead of
        // hanging.
        for (int i = 0; i < 100 && noteShown() != shown; i++) {
            Thread.sleep(100);
        }
        assertEquals("the note layer is shown", shown, noteShown());
    }

    /** Walks below the NPC standing at (x, 220), comes up on his left and talks (OK). */
    static void talk(int x) throws Exception {
        // Steps down to y 250, clear of the NPC row at 220, lines up 20 px left of x, goes up to
        // 226 and holds RIGHT for 300 ms toward him.
        walk(DOWN, "posY", 250);
        int px = num(player(), "Actor", "posX");
        walk(px < x - 20 ? RIGHT : LEFT, "posX", x - 20);
        walk(UP, "posY", 226);
        hold(RIGHT, 300);
        // Up to four OK presses, each followed by up to 1.5 s of waiting, in case a press is not
        // taken.
        for (int i = 0; i < 4 && !noteShown(); i++) {
            press(OK);
            for (int j = 0; j < 15 && !noteShown(); j++) {
                Thread.sleep(100);
            }
        }
        awaitNote(true);
    }

    /** After the page closes the NPC's script goes on to its last line; its closing words take OK. */
    static void endTalk() throws Exception {
        awaitNote(false);
        // talkNpc stays set while the NPC's script runs; each round waits up to 1.5 s and then
        // presses OK for the closing words, five rounds at most.
        for (int i = 0; i < 5 && get(world(), "GameWorld", "talkNpc") != null; i++) {
            for (int j = 0; j < 15 && get(world(), "GameWorld", "talkNpc") != null; j++) {
                Thread.sleep(100);
            }
            if (get(world(), "GameWorld", "talkNpc") != null) {
                press(OK);
            }
        }
        assertNull("the NPC's script has ended", get(world(), "GameWorld", "talkNpc"));
    }

    /** Waits until the page's timed message (获得:…, 材料不足…) has gone; keys wait for it. */
    static void quiet() throws Exception {
        Object note = get(null, "GameCanvas", "noteScene");
        // Waits at most 5 s; the next key would otherwise be held back by the message.
        for (int i = 0; i < 50 && ((Boolean) get(note, "GameData", "dialogPending")).booleanValue(); i++) {
            Thread.sleep(100);
        }
    }

    static Object slot(String array, int i) throws Exception {
        // Reads one cell of a static Item array, e.g. slot("weaponBag", 0).
        return Array.get(get(null, "Item", array), i);
    }

    static int id(Object item) throws Exception {
        // An empty slot counts as id 0.
        return item == null ? 0 : num(item, "Actor", "actorId");
    }

    static void set(String className, String name, Object value) throws Exception {
        // Loaded through the game's class loader, so the write reaches the class the game runs and
        // not the test's own copy.
        Field f = game.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void p34ShopBuysWithGoldRefusesWithoutAndSells() throws Exception {
        talk(250);
        assertEquals(60, page());
        press(OK);
        press(OK);
        assertTrue("the action list (购买)", ((Boolean) get(null, "GameData", "busy")).booleanValue());
        press(OK);
        // Without enough gold the purchase opens a dialog instead of buying.
        assertTrue("金钱不足,购买金币?", ((Boolean) get(null, "GameCanvas", "dialogVisible")).booleanValue());
        assertNull("nothing bought", slot("weaponBag", 0));
        press(RSK);
        set("Item", "gold", new Integer(100));
        press(OK);
        press(OK);
        assertEquals("the sword costs 50", 50, num(null, "Item", "gold"));
        assertEquals("the sword is in the bag", 30, id(slot("weaponBag", 0)));
        press(RSK);
        press(DOWN);
        press(OK);
        press(OK);
        press(OK);
        assertEquals("selling pays 25", 75, num(null, "Item", "gold"));
        assertNull("the sword is sold", slot("weaponBag", 0));
        press(RSK);
        press(RSK);
        awaitNote(false);
        // buyScript is cleared once the merchant's script resumes.
        assertNull("the merchant's script goes on", get(null, "GameCanvas", "buyScript"));
        endTalk();
    }

    @Test
    public void p35RecipeWithItsHerbsCraftsWithoutThemRefuses() throws Exception {
        talk(300);
        assertEquals(65, page());
        assertEquals("her gift: herb 7 held 3", 4, num(slot("sideSlots", 0), "Item", "count"));
        press(RIGHT);
        press(OK);
        press(OK);
        // The recipe to the right needs an herb that is not held, so it is refused and the count
        // stays 4.
        assertNull("回气散 needs herb 9: 材料不足,无法合成", slot("weaponBag", 0));
        assertEquals(4, num(slot("sideSlots", 0), "Item", "count"));
        // Keys wait while the timed message is up, so the next press must come after it.
        quiet();
        press(LEFT);
        press(OK);
        press(OK);
        assertEquals("获得:小还丹", 30, id(slot("weaponBag", 0)));
        // Crafting took two of herb 7: 4 - 2 = 2.
        assertEquals("it took two of herb 7", 2, num(slot("sideSlots", 0), "Item", "count"));
        assertEquals("and one of herb 8", 2, num(slot("sideSlots", 1), "Item", "count"));
        quiet();
        press(RSK);
        endTalk();
    }

    @Test
    public void p36DepotItemGoesToTheBagAndBackAndClosingResumesTheScript() throws Exception {
        talk(350);
        assertEquals(80, page());
        assertEquals("the keeper's sword is in the depot", 30, id(slot("bag", 0)));
        press(OK);
        assertNull("taken out", slot("bag", 0));
        // Taking it out puts the sword into weaponBag[0].
        assertEquals("into the bag, weapons first", 30, id(slot("weaponBag", 0)));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(OK);
        assertEquals("put back", 30, id(slot("bag", 0)));
        assertEquals("the potion stays", 30, id(slot("weaponBag", 0)));
        assertEquals(2, num(slot("weaponBag", 0), "Actor", "state"));
        press(RSK);
        awaitNote(false);
        // depotScript is cleared once the keeper's script resumes.
        assertNull("open(80) resumed the keeper's script", get(null, "GameCanvas", "depotScript"));
        endTalk();
    }

    @Test
    public void p37SmsStoreUnpaidSendChangesNothingPaidAppliesTheOffer() throws Exception {
        Object note = get(null, "GameCanvas", "noteScene");
        int gold = num(null, "Item", "gold");
        // The bag's length is kept to check the bigger-bag offer was not applied.
        int bag = ((Object[]) get(null, "Item", "weaponBag")).length;
        // RSK in the village opens page 90, with no NPC involved.
        press(RSK);
        awaitNote(true);
        assertEquals(90, page());
        // Each offer is one entry of scriptQueue.
        assertEquals("two offers", 2, ((Vector) get(note, "GameData", "scriptQueue")).size());
        press(DOWN);
        // Down then up lands back on the first offer, the gold one.
        press(UP);
        press(OK);
        assertEquals("the gold offer's page", 1, num(null, "GameData", "mapState"));
        assertEquals(0, num(null, "GameData", "statValue"));
        press(LSK);
        quiet();
        // Payment.request returns paid, false here, so selectedButton stays 0 and nothing is
        // granted.
        assertEquals("the billing stand-in answered unpaid", 0, num(note, "GameData", "selectedButton"));
        assertEquals("unpaid: no gold", gold, num(null, "Item", "gold"));
        assertEquals("unpaid: no bigger bag", bag, ((Object[]) get(null, "Item", "weaponBag")).length);
        set("Payment", "paid", Boolean.TRUE);
        try {
            press(LSK);
            quiet();
        } finally {
            set("Payment", "paid", Boolean.FALSE);
        }
        assertEquals("paid: addMoney(1000)", gold + 1000, num(null, "Item", "gold"));
        press(RSK);
        // statValue -1 marks the offer list again.
        assertEquals("back to the list", -1, num(null, "GameData", "statValue"));
        press(RSK);
        awaitNote(false);
    }
}
