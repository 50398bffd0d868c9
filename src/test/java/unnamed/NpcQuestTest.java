/*
 * Plays the elder's quest from a new game: talking, choosing an answer, accepting or declining, a
 * chest, the task list, two wolf kills on the field and the reward. The tests are chained in name
 * order, so each starts where the last one left the hero and the game. Keys and reads go through
 * GameStartTest and NewGameTest helpers, and FieldTest supplies movement on the field and fights.
 * The event helper builds a ScriptContext by reflection, with LazyText arguments, and calls a
 * listener's onEvent directly. This lets single script events, such as say or setMissionLabel, be
 * checked without a script. The last test tries setMissionLabel's goal codes on quest id 5 and
 * removes it again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village's elder from a new game (P13, P14, P22, P42), played through the real MIDlet, and
 * the goal codes of map setMissionLabel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcQuestTest {
    /**
     * ONE and ZERO are the codes sent for the '1' and '0' keys, and RSK is the right soft key.
     */
    static final int RIGHT = -4, LEFT = -3, RSK = -7, ZERO = 109, ONE = 114;

    @BeforeClass
    public static void newGame() throws Exception {
        // Reuses NewGameTest's setup and walk to the village, so the first test starts at the
        // village's start point.
        start();
        toVillage();
    }

    static int panelState() throws Exception {
        // The text panel's mode: the tests wait for 0 when it is closed, 1 for a page and 2 for a
        // choice list.
        return num(null, "OptionPanel", "panelMode");
    }

    static Vector missions() throws Exception {
        // Accepted quests, as LevelData objects whose description and goal fields the tests read.
        return (Vector) get(null, "GameWorld", "cellList");
    }

    static int gold() throws Exception {
        return num(null, "Item", "gold");
    }

    /** Presses OK until the field reaches the value (text pages, cues). */
    static void okUntil(String className, String name, int value) throws Exception {
        // At most 20 presses. The assertion afterwards names the field if it never reached the
        // value.
        for (int i = 0; i < 20 && num(null, className, name) != value; i++) {
            press(OK);
        }
        assertEquals(className + "." + name, value, num(null, className, name));
    }

    /** From a known point below and west of the elder, up and right into him: his touch script
     * starts its first page. */
    static void talkToElder() throws Exception {
        // FieldTest.goTo moves the hero to (80, 120), and x is then checked to within 3 pixels.
        FieldTest.goTo(80, 120);
        assertEquals("the hero stands below and west of the elder", 80, num(player(), "Actor", "posX"), 3);
        walk(UP, "posY", 100);
        // RIGHT is held for up to five seconds, until talkNpc is set and the touch script has
        // taken the hero.
        key("keyPressed", RIGHT);
        for (int i = 0; i < 50 && get(null, "GameWorld", "talkNpc") == null; i++) {
            Thread.sleep(100);
        }
        key("keyReleased", RIGHT);
        assertNotNull("the elder's touch script holds the hero", get(null, "GameWorld", "talkNpc"));
        await("OptionPanel", "panelMode", null, 1);
    }

    /** Talks to the elder up to his choice and picks a row. */
    static void choose(int row) throws Exception {
        talkToElder();
        // Presses OK through the elder's pages until panelMode 2, the choice list.
        okUntil("OptionPanel", "panelMode", 2);
        Thread.sleep(1000); // the list drops keys for its first 8 frames
        if (row == 1) {
            // Only rows 0 and 1 are used, so one DOWN selects row 1.
            press(DOWN);
        }
        press(OK);
        // selectIndex on the canvas records the picked row, after which the panel returns to page
        // mode 1.
        await("GameCanvas", "selectIndex", null, row);
        await("OptionPanel", "panelMode", null, 1);
    }

    /** A line ending in a colour marker ("/" and a digit) shows without it. */
    @Test
    public void p13ALineEndingInAColourMarkerShowsWithoutIt() throws Exception {
        // Runs a say event on the canvas with a speaker-prefixed line and two numbers. The shown
        // text must be what follows the full-width colon, without the trailing "/2".
        event(canvas(), "say", "村长：慢走/2", -1, 0);
        assertEquals("慢走", new String((char[]) get(null, "OptionPanel", "text")));
        okUntil("OptionPanel", "panelMode", 0);
    }

    @Test
    public void p13EachAnswerOfTheElderLeadsToItsOwnLine() throws Exception {
        // Row 1 first: its pages end with controlMode 1 and talkNpc cleared, and no quest is
        // added.
        choose(1);
        okUntil("GameWorld", "controlMode", 1);
        assertNull("main return gave the keys back", get(null, "GameWorld", "talkNpc"));
        assertEquals("no quest on the second answer", 0, missions().size());
        // Row 0 then leads to dialogOpen, the offer that p14 answers.
        choose(0);
        for (int i = 0; i < 10 && !((Boolean) get(null, "GameWorld", "dialogOpen")).booleanValue(); i++) {
            press(OK);
        }
        assertTrue("the first answer leads to the quest offer", ((Boolean) get(null, "GameWorld", "dialogOpen")).booleanValue());
    }

    /** faceToPlayer turns an NPC towards the hero, backToPlayer away from him, by the way he faces. */
    @Test
    public void p13NpcEventsTurnByTheHerosFacing() throws Exception {
        // The first NPC in the world's list, with onEvent run under a null context for both
        // turning events.
        Object npc = ((Vector) get(null, "GameWorld", "npcs")).elementAt(0);
        Method on = npc.getClass().getMethod("onEvent", game.loadClass("unnamed.ScriptContext"), String.class);
        Method action = npc.getClass().getMethod("getAction");
        int dir = num(player(), "Actor", "dirX");
        // The assertions show dirX 2 as facing left and 3 as facing right, with getAction giving 3
        // for standing right and 1 for standing left. The finally block restores the hero's own
        // facing.
        FieldTest.set(player(), "Actor", "dirX", Byte.valueOf((byte) 2));
        try {
            on.invoke(npc, null, "faceToPlayer");
            assertEquals("the hero faces left: the NPC faces right", 3, num(npc, "Actor", "dirX"));
            assertEquals("standing right", 3, action.invoke(npc));
            on.invoke(npc, null, "backToPlayer");
            assertEquals("its back to the hero: left", 2, num(npc, "Actor", "dirX"));
            assertEquals("standing left", 1, action.invoke(npc));
        } finally {
            FieldTest.set(player(), "Actor", "dirX", Byte.valueOf((byte) dir));
        }
    }

    @Test
    public void p14DeclineAddsNoMissionAcceptAddsIt() throws Exception {
        // The offer from p13 is still open, and RSK declines it.
        press(RSK);
        okUntil("GameWorld", "controlMode", 1);
        assertEquals("declined", 0, missions().size());
        choose(0);
        for (int i = 0; i < 10 && !((Boolean) get(null, "GameWorld", "dialogOpen")).booleanValue(); i++) {
            press(OK);
        }
        // The left soft key accepts. The quest then appears in cellList with the description
        // checked below.
        press(LEFT_SOFT);
        for (int i = 0; i < 50 && missions().size() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("accepted", 1, missions().size());
        assertEquals("除狼", get(missions().elementAt(0), "LevelData", "description"));
    }

    @Test
    public void p14p22TheAcceptCueHoldsTheScriptUntilOk() throws Exception {
        for (int i = 0; i < 50 && !((Boolean) get(null, "GameCanvas", "logVisible")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the cue bubble shows", ((Boolean) get(null, "GameCanvas", "logVisible")).booleanValue());
        Thread.sleep(500);
        // Half a second after the cue shows, controlMode is still 0, so the script waits behind
        // the cue until OK.
        assertEquals("the script waits behind the cue", 0, num(null, "GameWorld", "controlMode"));
        press(OK);
        await("GameWorld", "controlMode", null, 1);
    }

    /** The cue bubble's text line as painted, read until two reads agree. */
    static int[] bubble() throws Exception {
        // The first text row of the bubble starts 5 pixels below logY and is logWidth wide and
        // fontHeight tall; it is read from the screen image.
        int x = num(null, "GameCanvas", "logX"), y = num(null, "GameCanvas", "logY") + 5, w = num(null, "GameCanvas", "logWidth");
        int[] last = null, now = null;
        // Reads every 100 ms, at most 20 times, until two reads in a row match, so the pixels are
        // compared only once they stop changing.
        for (int i = 0; i < 20 && (now == null || !java.util.Arrays.equals(last, now)); i++) {
            Thread.sleep(100);
            last = now;
            now = screen().getRGB(x, y, w, num(null, "GameCanvas", "fontHeight"), null, 0, w);
        }
        return now;
    }

    /** Walks below the elder, right under the chest and up into it: its script starts. */
    static void walkIntoChest() throws Exception {
        // Down to y 130, right to x 200, then up towards y 100 below the chest; the held UP that
        // follows runs into it.
        walk(DOWN, "posY", 130);
        walk(RIGHT, "posX", 200);
        walk(UP, "posY", 100);
        key("keyPressed", UP);
        for (int i = 0; i < 30 && !cue(); i++) {
            Thread.sleep(100);
        }
        // held on: the running script is not started again
        Thread.sleep(1000);
        key("keyReleased", UP);
        assertTrue("the chest's cue", cue());
    }

    static boolean cue() throws Exception {
        return ((Boolean) get(null, "GameCanvas", "logVisible")).booleanValue();
    }

    @Test
    public void p15TheChestGivesItsContentsOnce() throws Exception {
        int gold = gold();
        walkIntoChest();
        // The empty-chest text must be missing from the log, because keeping UP down for another
        // second did not start the script again.
        assertFalse("the arrow held on does not run it again", get(null, "GameCanvas", "logLines").toString().indexOf("宝箱是空的") >= 0);
        // Box label 1 becomes 1 once this chest is open. The chest gives 50 gold and one item of
        // type 2, id 7.
        assertEquals("the box remembers it is open", 1, ((byte[]) get(null, "LabelStore", "boxLabels"))[1]);
        assertEquals("the money", gold + 50, gold());
        assertEquals("the item", 1, items(2, 7));
        press(OK);
        await("GameWorld", "controlMode", null, 1);
        assertFalse(cue());
        // Steps away and back: the second visit shows a cue again but gives nothing.
        walk(DOWN, "posY", 100);
        walkIntoChest();
        press(OK);
        await("GameWorld", "controlMode", null, 1);
        assertEquals("nothing on the second visit", gold + 50, gold());
        assertEquals(1, items(2, 7));
    }

    /** Two short cues queued before OK: the bubble turns to the second, then closes. */
    @Test
    public void p22bTwoShortCuesShowOneAfterTheOther() throws Exception {
        // Two showWordCue calls before any OK queue two cues, and the bubble's pixels must differ
        // before and after the first OK.
        Method cue = game.loadClass("unnamed.GameCanvas").getMethod("showWordCue", String.class, int.class, int.class);
        cue.invoke(null, "路远", 0, 0);
        cue.invoke(null, "小心", 0, 0);
        int[] first = bubble();
        press(OK);
        assertTrue("the second page", cue());
        assertFalse("shows the second cue", java.util.Arrays.equals(first, bubble()));
        press(OK);
        assertFalse(cue());
    }

    static int items(int type, int id) throws Exception {
        return ((Integer) game.loadClass("unnamed.Item").getMethod("countItems", int.class, int.class).invoke(null, type, id)).intValue();
    }

    static boolean notesOpen() throws Exception {
        // The notes screen counts as open while noteScene is in the canvas's sceneStack.
        return ((Vector) get(null, "GameCanvas", "sceneStack")).contains(get(null, "GameCanvas", "noteScene"));
    }

    @Test
    public void p33TheTaskListShowsTheQuestAndClosesOnOneOrRsk() throws Exception {
        // Opens the task list twice, closing it once with '1' and once with RSK; the test waits on
        // page 100 after '0'.
        int[] closers = {ONE, RSK};
        for (int i = 0; i < closers.length; i++) {
            press(ZERO);
            await("GameData", "page", null, 100);
            assertTrue(notesOpen());
            // Rows of the task list's ItemMenu, the first of which must be the accepted quest.
            Vector rows = (Vector) get(get(get(null, "GameCanvas", "noteScene"), "GameData", "taskList"), "ItemMenu", "items");
            assertEquals("the accepted quest", "除狼", rows.elementAt(0));
            press(closers[i]);
            for (int j = 0; j < 30 && notesOpen(); j++) {
                Thread.sleep(100);
            }
            assertFalse("closed by key " + closers[i], notesOpen());
        }
    }

    static int label(int i) throws Exception {
        // Quest labels as shorts. Label 1 reads 1 after one wolf and 2 once the finish script has
        // run.
        return ((short[]) get(null, "LabelStore", "labels"))[i];
    }

    @Test
    public void p42TwoWolfKillsOnTheFieldRunTheQuestsFinishScript() throws Exception {
        // the first step away from the chest meets its cue again (the hero still touches it)
        for (int i = 0; i < 3 && num(player(), "Actor", "posY") < 160; i++) {
            // At most three walks down towards y 170, each followed by OK through any cue, until
            // the hero is below y 160.
            walk(DOWN, "posY", 170);
            okUntil("GameWorld", "controlMode", 1);
        }
        FieldTest.intoField();
        // Each fight gets up to 30 seconds.
        FieldTest.fight(FieldTest.monster(1), 30000);
        assertEquals("one wolf is not enough", 1, label(1));
        FieldTest.fight(FieldTest.monster(2), 30000);
        for (int i = 0; i < 50 && label(1) != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("the finish script ran", 2, label(1));
        // the boss's arrival line takes the keys until OK; then back to the village, kept
        // standing past the boss
        for (int i = 0; i < 40 && get(null, "GameWorld", "judgedEnemy") == null; i++) {
            // Up to 40 OK presses, until judgedEnemy is set.
            press(OK);
        }
        FieldTest.set(player(), "Monster", "maxHealth", Integer.valueOf(3000));
        FieldTest.set(player(), "Monster", "health", Integer.valueOf(3000));
        FieldTest.backToVillage();
    }

    @Test
    public void p42zTheEldersRewardArrivesOnce() throws Exception {
        // Gold, experience and level are taken first, so the reward is measured as a difference.
        // It must be 100 gold, two items of type 1 id 7, and either a changed exp or a higher
        // level.
        int gold = gold(), exp = num(player(), "Monster", "exp"), level = num(player(), "Monster", "level");
        talkToElder();
        // His pages go on with OK; a chest cue met on the way may have given the keys back first.
        for (int i = 0; i < 20 && gold() == gold; i++) {
            press(OK);
        }
        okUntil("GameWorld", "controlMode", 1);
        assertEquals("the money", gold + 100, gold());
        assertEquals("the two items", 2, items(1, 7));
        assertTrue("the experience", num(player(), "Monster", "exp") != exp || num(player(), "Monster", "level") > level);
        assertEquals("the quest is gone", 0, missions().size());
        // A second talk must add nothing.
        talkToElder();
        okUntil("GameWorld", "controlMode", 1);
        assertEquals("only once", gold + 100, gold());
        assertEquals(2, items(1, 7));
    }

    /** Runs one map event with its arguments in script order on a context of the game's own. */
    static void mapEvent(String event, Object... args) throws Exception {
        event(world(), event, args);
    }

    /** Runs one event of a listener ("map" the world, "main" the canvas) as mapEvent does. */
    static void event(Object listener, String event, Object... args) throws Exception {
        Class sc = game.loadClass("unnamed.ScriptContext"), lt = game.loadClass("unnamed.LazyText");
        // The context is built for the listener. Its args become LazyText cells in the given
        // order: a String becomes mode 2 with textValue, anything else mode 0 with intValue.
        Object ctx = sc.getConstructor(game.loadClass("unnamed.EventListener")).newInstance(listener);
        Object cells = Array.newInstance(lt, args.length);
        for (int i = 0; i < args.length; i++) {
            // LazyText's no-argument constructor is opened by reflection for each cell.
            Constructor c = lt.getDeclaredConstructor();
            c.setAccessible(true);
            Object v = c.newInstance();
            boolean text = args[i] instanceof String;
            set(v, lt, "mode", text ? 2 : 0);
            set(v, lt, text ? "textValue" : "intValue", args[i]);
            Array.set(cells, i, v);
        }
        set(ctx, sc, "args", cells);
        set(ctx, sc, "argc", args.length);
        // Calls onEvent on whatever listener was passed, the world for map events or the canvas
        // for main ones.
        listener.getClass().getMethod("onEvent", sc, String.class).invoke(listener, ctx, event);
    }

    static void set(Object o, Class c, String name, Object v) throws Exception {
        // Sets a declared field. Integers are narrowed by hand for byte fields, because Field.set
        // does not convert an Integer to a byte.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(o, ((Integer) v).byteValue());
        } else {
            f.set(o, v);
        }
    }

    static Object quest(int id) throws Exception {
        // Looks a quest up by id; it returns null once the quest is removed.
        return game.loadClass("unnamed.GameWorld").getMethod("findQuest", int.class).invoke(null, id);
    }

    @Test
    public void rulesGoalCodesOfSetMissionLabel() throws Exception {
        // Adds quest 5 with a title and description, then sets its label 1 to each goal code in
        // turn.
        mapEvent("addMission", 5, "t", "d");
        mapEvent("setMissionLabel", 5, 1, "kill#21203x05");
        // The '#' code must yield two monster ids in tileGrid[0] and the count 5 in attributes[0].
        Object q = quest(5);
        byte[][] targets = (byte[][]) get(q, "LevelData", "tileGrid");
        assertArrayEquals("'#': two monster ids", new byte[]{12, 3}, targets[0]);
        assertEquals("'#': the count", 5, ((byte[]) get(q, "LevelData", "attributes"))[0]);
        // A '$' goal replaces the '#' goals: tileGrid is cleared, level holds one goal, layers[0]
        // the id 7 and palette[0] the count 4, read from "07" and "x04".
        mapEvent("setMissionLabel", 5, 1, "item$07x04");
        q = quest(5);
        assertNull("a new label drops the old goals", get(q, "LevelData", "tileGrid"));
        assertEquals("'$': one item goal", 1, num(q, "LevelData", "level"));
        assertEquals("'$': the item id", 7, ((byte[]) get(q, "LevelData", "layers"))[0]);
        assertEquals("'$': the count", 4, ((byte[]) get(q, "LevelData", "palette"))[0]);
        mapEvent("setMissionLabel", 5, 1, "herb%09x02");
        assertEquals("'%': one item goal", 1, num(quest(5), "LevelData", "level"));
        mapEvent("setMissionLabel", 5, 1, "note@03x01");
        assertEquals("'@': one quest-item goal, counted from the bag", 1, num(quest(5), "LevelData", "level"));
        // Counts the monsters the field list holds as alive now. The '*' code gives "00" as its
        // count, yet the goal must store this number, with target id 0.
        int standing = 0;
        Vector monsters = FieldTest.monsters();
        for (int i = 0; i < monsters.size(); i++) {
            standing += ((Boolean) get(monsters.elementAt(i), "Actor", "alive")).booleanValue() ? 1 : 0;
        }
        mapEvent("setMissionLabel", 5, 1, "all*00x00");
        q = quest(5);
        assertArrayEquals("'*': any monster", new byte[]{0}, ((byte[][]) get(q, "LevelData", "tileGrid"))[0]);
        assertEquals("'*': as many as stand on the map", standing, ((byte[]) get(q, "LevelData", "attributes"))[0]);
        // removeMission drops quest 5, after which findQuest returns null.
        mapEvent("removeMission", 5);
        assertNull(quest(5));
    }
}
