/*
 * Plays the field through the running game by sending key events and reading and writing its
 * fields by reflection. One game session, opened once by toTheField, is shared by every test, and
 * NAME_ASCENDING order makes the tests a sequence. p12 leaves and re-enters the field, p16 and p17
 * kill the two wolves and pick up their drops, and p19 casts a skill. p20 then finds the hero's
 * level raised and the boss brought in, p21 lets the boss kill the hero, and the z test runs last.
 * Helpers walk the hero one step at a time and wait by polling in bounded sleep loops.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field (issue 15), played through the real MIDlet: fighting (P16), picking up (P17),
 * gathering (P18), skills by shortcut (P19), levelling up (P20), dying (P21) and the boss's judge
 * scripts (P40).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * Key codes given to the canvas's key handlers, used next to the statically imported DOWN, UP
     * and OK. ZERO is the code that skips the ending's scrolling pages, and LSK and RSK answer the
     * store page and the monster card.
     */
    static final int RIGHT = -4, LEFT = -3, ZERO = 109, LSK = -6, RSK = -7;

    @BeforeClass
    public static void toTheField() throws Exception {
        // Runs once for the whole class, so each test starts wherever the one before it left the
        // hero, the monsters and the map.
        start();
        toVillage();
        toField();
    }

    /** From the village's west half, along row 15 round the wall block and the shops to row 10. */
    static void toField() throws Exception {
        // These three legs must run first because intoField expects the hero to be on the
        // village's row 10, west of the east gate.
        walk(DOWN, "posY", 240);
        walk(RIGHT, "posX", 440);
        walk(UP, "posY", 170);
        intoField();
    }

    /** From row 10 of the village, east through its gate into the field; its first-entry text runs. */
    static void intoField() throws Exception {
        walk(RIGHT, "posX", 470);
        // Polls up to 100 times, 100 ms apart (about 10 s), for the level to switch, stopping as
        // soon as it does; the assert below reports the case where it never switches.
        for (int i = 0; i < 100 && !"/map/field.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        // Waits for GameWorld.controlMode to read 1 before the text checks.
        await("GameWorld", "controlMode", null, 1);
        assertEquals("through the village's east gate", "/map/field.map", level());
        // The field's first-entry text takes the keys until it has run.
        for (int i = 0; i < 30 && !((Boolean) get(canvas(), "GameCanvas", "typewriterActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 300 && ((Boolean) get(canvas(), "GameCanvas", "typewriterActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
    }

    /** West along row 10 through the field's gate, answering any line or cue met on the way. */
    static void backToVillage() throws Exception {
        // A line or cue met on the way can stop a walk partway, so the leg is tried up to four
        // times while the level is still not the village. Each try answers pending dialogue, lines
        // the hero up on y 165 at its current x, then walks west.
        for (int i = 0; i < 4 && !"/map/village.map".equals(level()); i++) {
            NpcQuestTest.okUntil("GameWorld", "controlMode", 1);
            goTo(num(player(), "Actor", "posX"), 165);
            walk(LEFT, "posX", 0);
        }
        // Confirms the village has loaded, because all four tries can end without it.
        StoryEffectsTest.awaitLevel("/map/village.map");
    }

    static Vector monsters() throws Exception {
        // A null target reads the static GameWorld.monsters, which is the same Vector the game
        // keeps updating.
        return (Vector) get(null, "GameWorld", "monsters");
    }

    static void dump(String tag) throws Exception {
        Vector v = monsters();
        // Debug output only: one "L" line for the hero, then one "M" line for each monster.
        // Nothing is asserted here.
        System.out.println("L " + tag + " " + level() + " " + num(player(), "Actor", "posX") + "," + num(player(), "Actor", "posY") + " hp " + num(player(), "Monster", "health") + " exp " + num(player(), "Monster", "exp") + " lv " + num(player(), "Monster", "level") + " n " + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object m = v.elementAt(i);
            System.out.println("M " + num(m, "Actor", "actorId") + " id " + num(m, "Monster", "monsterId") + " at " + num(m, "Actor", "posX") + "," + num(m, "Actor", "posY") + " mode " + num(m, "Actor", "actorMode") + " hp " + num(m, "Monster", "health") + " ph " + num(m, "Monster", "lifePhase"));
        }
    }

    static Object monster(int id) throws Exception {
        Vector v = monsters();
        // Scans from the end, so when several monsters share the id, the one added last is
        // returned. Returns null when none has the id.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (num(v.elementAt(i), "Monster", "monsterId") == id) {
                return v.elementAt(i);
            }
        }
        return null;
    }

    /** Walks the hero beside a monster, as a player would, then holds OK, until it dies. */
    static void fight(Object m, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Ends when millis runs out or the monster's lifePhase leaves 0. It can therefore return
        // with the monster still alive, and callers loop or check lifePhase themselves.
        while (System.currentTimeMillis() < end && num(m, "Monster", "lifePhase") == 0) {
            if (closeIn(m)) {
                key("keyPressed", OK);
                // Holds OK for up to 8 × 50 ms, letting go early once the monster's health reaches
                // 0. The 200 ms pause after release lets the swing finish before the next step.
                for (int i = 0; i < 8 && num(m, "Monster", "health") > 0; i++) {
                    Thread.sleep(50);
                }
                key("keyReleased", OK);
                Thread.sleep(200);
            }
        }
    }

    /** One step towards a monster; true when the hero already stands beside it. */
    static boolean closeIn(Object m) throws Exception {
        // Closes the x gap first and the y gap second. For example, dx 30 and dy 10 steps RIGHT;
        // dx 20 and dy 10 steps DOWN; dx 20 and dy 4 returns true, because the hero is within 24
        // px on x and 6 px on y.
        int dx = num(m, "Actor", "posX") - num(player(), "Actor", "posX");
        int dy = num(m, "Actor", "posY") - num(player(), "Actor", "posY");
        if (Math.abs(dx) > 24) {
            step(dx > 0 ? RIGHT : LEFT);
        } else if (Math.abs(dy) > 6) {
            step(dy > 0 ? DOWN : UP);
        } else {
            return true;
        }
        return false;
    }

    static void step(int keyCode) throws Exception {
        // A 120 ms press moves the hero a short way, and the 40 ms gap after the release keeps the
        // next press a separate keystroke.
        key("keyPressed", keyCode);
        Thread.sleep(120);
        key("keyReleased", keyCode);
        Thread.sleep(40);
    }

    static int filled(String slots) throws Exception {
        Object[] a = (Object[]) get(null, "Item", slots);
        int n = 0;
        // Counts the non-null cells of a static Item array; a null array gives 0.
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] != null) {
                n++;
            }
        }
        return n;
    }

    static void info(String tag) throws Exception {
        dump(tag);
        // Prints the dump followed by the inventory and mana totals, to help read failures.
        System.out.println("I gold " + num(null, "Item", "gold") + " bag " + filled("weaponBag") + " tool " + filled("toolSlots") + " side " + filled("sideSlots") + " drops " + ((Vector) get(null, "GameWorld", "sprites")).size() + " msgs " + get(null, "GameWorld", "floatingTexts") + " mp " + num(player(), "Monster", "energy"));
    }

    /** Walks the hero to a point, one axis after the other. */
    static void goTo(int x, int y) throws Exception {
        // Goes y first and then x, the reverse of closeIn, stopping within 3 px on both axes.
        // After 200 steps it gives up without failing, so callers check the position themselves.
        for (int i = 0; i < 200; i++) {
            int dx = x - num(player(), "Actor", "posX");
            int dy = y - num(player(), "Actor", "posY");
            if (Math.abs(dy) > 3) {
                step(dy > 0 ? DOWN : UP);
            } else if (Math.abs(dx) > 3) {
                step(dx > 0 ? RIGHT : LEFT);
            } else {
                return;
            }
        }
    }

    static void set(Object target, String className, String name, Object value) throws Exception {
        // The class is loaded through the game's own class loader, so the write reaches the same
        // static fields the running game reads.
        java.lang.reflect.Field f = game.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes the value and only widens it, which is why callers pass Short or Byte
        // objects for short and byte fields.
        f.set(target, value);
    }

    static boolean said(String text) throws Exception {
        // Matches a substring of the whole Vector's string form, so any queued floating text that
        // contains the words counts.
        return ((Vector) get(null, "GameWorld", "floatingTexts")).toString().indexOf(text) >= 0;
    }

    /** Picks up every drop on the ground by walking onto it and holding OK. */
    static void pickUpAll() throws Exception {
        Vector d = (Vector) get(null, "GameWorld", "sprites");
        // Takes the newest drop each pass, for at most six drops. The Vector is the game's live
        // list, so pickups shrink it while this loop runs.
        for (int i = 0; i < 6 && d.size() > 0; i++) {
            Object it = d.elementAt(d.size() - 1);
            goTo(num(it, "Actor", "posX"), num(it, "Actor", "posY"));
            hold(OK, 600);
            // The same drop is still last, so it was refused (for example, by a full bag).
            // Stopping here keeps the loop from walking to it again.
            if (d.size() > 0 && d.lastElement() == it) {
                return;
            }
        }
    }

    /** A map load drops the wolves' id judge (P12, P40); the field's main.s sets it on each entry. */
    @Test
    public void p12AFieldLeftWithItsWolvesAliveBringsNoBossIntoTheVillage() throws Exception {
        Object world = world();
        // The level check follows the order of the test's steps: set in the field, cleared in the
        // village, set again on re-entry.
        assertNotNull("the field sets the wolves' judge", get(world, "GameWorld", "enemyIds"));
        backToVillage();
        // Gives the village's loading and scripts a second to run before its state is checked.
        Thread.sleep(1000);
        assertNull("the village has no id judge", get(world, "GameWorld", "enemyIds"));
        assertNull(get(null, "GameWorld", "judgeScript"));
        assertEquals("the judge script did not run", 0, StoryEffectsTest.label(20));
        // monsterId 3 is the boss that p20 expects later.
        assertNull("no boss in the village", monster(3));
        intoField();
        // Re-entering the field reloads its monsters, so monster(2) is a freshly loaded wolf.
        assertNotNull("the wolves come back", monster(2));
        assertNotNull("and their judge is set again", get(world, "GameWorld", "enemyIds"));
        assertNotNull(get(null, "GameWorld", "judgeScript"));
    }

    @Test
    public void p16HitsLowerAMonstersHpAndAKillGivesExpAndDrops() throws Exception {
        Object wolf = monster(1);
        assertNull("no boss before the wolves are gone (P40)", monster(3));
        // Short fights of 500 ms until the wolf's health first falls below its full 30. This
        // proves that a single hit lands before the fight runs on to the kill.
        for (int i = 0; i < 40 && num(wolf, "Monster", "health") == 30; i++) {
            fight(wolf, 500);
        }
        assertTrue("a hit lowers the wolf's HP", num(wolf, "Monster", "health") < 30);
        fight(wolf, 30000);
        assertEquals("the wolf dies", 1, num(wolf, "Monster", "lifePhase"));
        // This is the first kill of the session, so the hero's exp equals this wolf's 12.
        assertEquals("its exp", 12, num(player(), "Monster", "exp"));
        assertTrue(said("获得经验:12"));
        // The drops appear after the death, so the test waits up to 2 s for at least two of them.
        for (int i = 0; i < 20 && ((Vector) get(null, "GameWorld", "sprites")).size() < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue("gold and a herb lie on the ground", ((Vector) get(null, "GameWorld", "sprites")).size() >= 2);
        info("p16");
    }

    @Test
    public void p17PickingUpFillsABagCellAndAFullBagRefuses() throws Exception {
        // The gold and the count of filled bag cells are taken before any pickup, so each change
        // can be measured.
        int gold = num(null, "Item", "gold"), filled = filled("weaponBag");
        pickUpAll();
        info("p17");
        assertTrue("gold taken", num(null, "Item", "gold") > gold);
        assertEquals("the herb fills a bag cell", filled + 1, filled("weaponBag"));
        assertTrue(said("获得:止血草"));
        Object[] bag = (Object[]) get(null, "Item", "weaponBag");
        // Fills every bag cell with a new item from createItem(5, 0, 0), so the next kill's drops
        // find no room.
        for (int i = 0; i < bag.length; i++) {
            bag[i] = game.loadClass("unnamed.Item").getMethod("createItem", int.class, int.class, int.class)
                    .invoke(null, 5, 0, 0);
        }
        // Killing the second wolf is the kill that brings the boss in.
        fight(monster(2), 40000);
        // this kill brings the boss in: its arrival and then its line hold the keys until OK
        for (int i = 0; i < 40 && get(null, "GameWorld", "judgedEnemy") == null; i++) {
            press(OK);
        }
        pickUpAll();
        // Only the refusal message is asserted, because pickUpAll returns as soon as a drop stays
        // on the ground.
        info("p17 full");
        assertTrue("a full bag refuses", said("物品栏已满"));
    }

    @Test
    public void p18GatheringYieldsOreOrAHerbAndThePropsCountFalls() throws Exception {
        // The total of the gathers left over all props drops by one when a gather is counted.
        int left = gathersLeft();
        // Under load a bite or a slow step can spoil a try: try again until a gather is counted.
        for (int i = 0; i < 5 && gathersLeft() >= left; i++) {
            // Stands at a spot beside a prop and holds OK long enough for a gather, then waits up
            // to 2 s for the count to change.
            goTo(104, 214);
            hold(OK, 1500);
            for (int j = 0; j < 20 && gathersLeft() >= left; j++) {
                Thread.sleep(100);
            }
        }
        info("p18");
        assertTrue("a gather uses one of a prop's five", gathersLeft() < left);
        assertTrue("ore, a herb or a failure", said("获得:矿石") || said("获得:草药") || said("采集失败"));
    }

    static int gathersLeft() throws Exception {
        // A prop's type field holds its gathers left, so summing over effectList gives the total
        // still available on the map.
        Vector props = (Vector) get(null, "GameWorld", "effectList");
        int n = 0;
        for (int i = 0; i < props.size(); i++) {
            n += num(props.elementAt(i), "Prop", "type");
        }
        return n;
    }

    @Test
    public void p19SevenCastsTheBoundSkillSpendingManaAndNoManaRefuses() throws Exception {
        // A line said on the way (the boss's arrival after the wolves) takes the keys until OK.
        for (int i = 0; i < 10 && num(null, "OptionPanel", "panelMode") != 0; i++) {
            press(OK);
        }
        // The mana before the cast; a successful cast lowers it by exactly 5.
        int mp = num(player(), "Monster", "energy");
        // A key pressed while the hero is busy (hit, swinging) is not taken: press again, but only
        // after waiting for the last press to show, so that one cast is counted.
        for (int i = 0; i < 10 && num(player(), "Monster", "energy") == mp; i++) {
            // no cast while the hero walks (actorMode 1)
            for (int j = 0; j < 50 && num(player(), "Actor", "actorMode") == 1; j++) {
                Thread.sleep(100);
            }
            // The key that casts the skill bound to this shortcut. If mana has not changed after
            // up to 2 s, the outer loop presses again, at most 10 times.
            press(118);
            for (int j = 0; j < 20 && num(player(), "Monster", "energy") == mp; j++) {
                Thread.sleep(100);
            }
        }
        assertEquals("mana spent", mp - 5, num(player(), "Monster", "energy"));
        // Waits for the first cast's companion to clear, so that the null check after the refused
        // cast proves that no cast happened.
        for (int i = 0; i < 100 && get(null, "GameWorld", "companion") != null; i++) {
            Thread.sleep(100);
        }
        set(player(), "Monster", "energy", Short.valueOf((short) 2));
        // 2 mana is below the cast's cost of 5, so the cast must be refused.
        press(118);
        Thread.sleep(300);
        assertEquals("no mana: nothing spent", 2, num(player(), "Monster", "energy"));
        assertNull("no cast", get(null, "GameWorld", "companion"));
    }

    @Test
    public void p20AndP40TheWolvesKilledRaiseTheLevelAndBringTheBoss() throws Exception {
        // Two wolves at 12 exp each make 24. Passing the level-2 threshold of 20 leaves 24 − 20 =
        // 4.
        assertEquals("24 exp passes 20: level 2", 2, num(player(), "Monster", "level"));
        assertEquals(4, num(player(), "Monster", "exp"));
        for (int i = 0; i < 50 && monster(3) == null; i++) {
            Thread.sleep(100);
        }
        Object boss = monster(3);
        assertNotNull("the judge script brought the boss", boss);
        // The boss's line after its arrival waits for OK before its HP judge is set.
        for (int i = 0; i < 40 && get(null, "GameWorld", "judgedEnemy") == null; i++) {
            press(OK);
        }
        assertNotNull("after its arrival its HP judge waits", get(null, "GameWorld", "judgedEnemy"));
        info("boss");
        // Fights in 500 ms bursts and sets the hero's HP back to 120 after each one, so the hero
        // outlasts the boss. It stops once the judge clears judgedEnemy, after at most 120 bursts.
        for (int i = 0; i < 120 && get(null, "GameWorld", "judgedEnemy") != null; i++) {
            fight(boss, 500);
            set(player(), "Monster", "health", Short.valueOf((short) 120));
        }
        assertNull("at half its HP the judge ran /field/judge_boss.s", get(null, "GameWorld", "judgedEnemy"));
        // The boss started from its full HP and now holds at 60.
        assertEquals("the judge's floor holds its HP at half", 60, num(boss, "Monster", "health"));
        // its line waits for OK; then the ending's texts (setOver) hold the world while they
        // scroll: '0' skips them
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            if (num(null, "OptionPanel", "panelMode") != 0) {
                press(OK);
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue("the ending's pages scroll", ((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue());
        assertNull("no white cover lies over them", get(null, "GameCanvas", "effectScene"));
        for (int i = 0; i < 10 && ((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            // Presses ZERO at most 10 times until the scrolling pages are skipped.
            press(ZERO);
        }
    }

    /** A hit takes the attacker's defense less the target's damage; 5 or less becomes 5 to 10. */
    @Test
    public void p20cAHitTakesDefenseLessDamageAndAtLeastFive() throws Exception {
        // Builds a separate enemy 15 on the map scene and calls the private applyHit directly. The
        // hit is therefore tested without walking or timing.
        Object world = get(null, "GameCanvas", "mapScene");
        Class monster = game.loadClass("unnamed.Monster");
        Object m = monster.getConstructor(game.loadClass("unnamed.GameWorld")).newInstance(world);
        monster.getMethod("loadEnemy", int.class).invoke(m, 15);
        java.lang.reflect.Method hit = game.loadClass("unnamed.GameWorld").getDeclaredMethod("applyHit", game.loadClass("unnamed.Actor"), monster);
        hit.setAccessible(true);
        Object hero = player();
        // The hero's defense, maxHp, souls and vibrateOn are saved here and restored in finally,
        // because the hero is shared with the tests that follow.
        int defense = num(hero, "Actor", "defense"), crit = num(hero, "Actor", "maxHp");
        int armor = num(m, "Monster", "damage");
        int souls = num(hero, "Monster", "dropGold");
        Object vibrate = get(null, "DrawUtil", "vibrateOn");
        set(hero, "Actor", "maxHp", Short.valueOf((short) 0));
        try {
            // The hero's defense is set this far above the monster's damage. A margin of 6 must
            // take exactly 6 HP, while a margin of 4 is at or under 5 and must take 5 to 10.
            int[] over = {6, 4};
            for (int i = 0; i < over.length; i++) {
                set(m, "Monster", "health", Short.valueOf((short) 20));
                set(null, "GameWorld", "comboCount", Short.valueOf((short) 0));
                set(hero, "Actor", "defense", Short.valueOf((short) (armor + over[i])));
                // The monster's health and comboCount are reset before each hit, so the HP lost is
                // 20 minus the health left.
                hit.invoke(world, hero, m);
                int lost = 20 - num(m, "Monster", "health");
                if (over[i] > 5) {
                    assertEquals("defense 6 over the damage takes 6", 6, lost);
                } else {
                    assertTrue("4 over takes 5 to 10, not 4: " + lost, lost >= 5 && lost <= 10);
                }
            }
            // The snake's bite of 20 takes a fifth of it, 4, from the hero's souls.
            set(m, "Actor", "defense", Short.valueOf((short) (num(hero, "Monster", "damage") + 20)));
            set(m, "Actor", "maxHp", Short.valueOf((short) 0));
            set(hero, "Monster", "dropGold", Short.valueOf((short) 50));
            set(null, "DrawUtil", "vibrateOn", Boolean.TRUE);
            hit.invoke(world, m, hero);
            assertEquals("a fifth of the bite comes off the souls", 46, num(hero, "Monster", "dropGold"));
        } finally {
            set(hero, "Actor", "defense", Short.valueOf((short) defense));
            set(hero, "Actor", "maxHp", Short.valueOf((short) crit));
            set(hero, "Monster", "dropGold", Short.valueOf((short) souls));
            set(null, "DrawUtil", "vibrateOn", vibrate);
        }
    }

    /** A dead shooter (AI 8) or chaser (AI 9) resets the fight once after its death shake; later
     * ticks leave the player's control alone. */
    @Test
    public void rulesADeadBossResetsTheFightOnce() throws Exception {
        Class monster = game.loadClass("unnamed.Monster"), gw = game.loadClass("unnamed.GameWorld");
        Object control = get(null, "GameWorld", "playerControl");
        String[] ai = {"updateShooter", "updateChaser"};
        try {
            for (int i = 0; i < ai.length; i++) {
                // A fresh enemy 12 is created for each AI, with actorMode set to 5 and
                // deathHandled cleared.
                Object m = monster.getConstructor(gw).newInstance(world());
                monster.getMethod("loadEnemy", int.class).invoke(m, 12);
                set(m, "Actor", "actorMode", Byte.valueOf((byte) 5));
                set(null, "GameWorld", "deathHandled", Boolean.FALSE);
                java.lang.reflect.Method update = gw.getMethod(ai[i], monster);
                // After two ticks deathHandled must read TRUE. Then playerControl is cleared, and
                // a third tick must leave it cleared, which proves the reset happened only once.
                update.invoke(world(), m);
                update.invoke(world(), m);
                assertEquals(ai[i] + " reset the fight", Boolean.TRUE, get(null, "GameWorld", "deathHandled"));
                set(null, "GameWorld", "playerControl", Boolean.FALSE);
                update.invoke(world(), m);
                assertEquals(ai[i] + " does it once", Boolean.FALSE, get(null, "GameWorld", "playerControl"));
            }
        } finally {
            set(null, "GameWorld", "playerControl", control);
        }
    }

    @Test
    public void p21AtHp0TheGamePausesThenOffersTheRevival() throws Exception {
        Object boss = monster(3);
        set(player(), "Monster", "health", Short.valueOf((short) 1));
        for (int i = 0; i < 150 && num(player(), "Monster", "health") > 0; i++) {
            if (closeIn(boss)) {
                Thread.sleep(200);
            }
        }
        assertEquals("the boss's bite takes the last HP", 0, num(player(), "Monster", "health"));
        Class midlet = game.loadClass("basic.BeginMidlet");
        // Waits up to 5 s for the MIDlet's static paused flag.
        for (int i = 0; i < 50 && !((Boolean) midlet.getField("paused").get(null)).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the pause cue", get(null, "GameCanvas", "logLines").toString().indexOf("暂停") >= 0);
        Thread.sleep(1000);
        // Waits a second on the pause, then OK moves on to the store page.
        press(OK);
        await("GameData", "page", null, 90);
        Object note = get(null, "GameCanvas", "noteScene");
        assertTrue("the SMS store page is up", ((Vector) get(null, "GameCanvas", "sceneStack")).contains(note));
        assertEquals("its revival offer", "原地复活", ((String[]) get(note, "GameData", "buttonLabels"))[0].substring(0, 4));
        assertEquals("the dead hero waits", 1, num(player(), "Monster", "lifePhase"));
        int gold = num(null, "Item", "gold");
        // The soft key that asks for the revival. Payment is not paid here, so the send must fail
        // and leave HP and gold unchanged.
        press(LSK);
        Vector cue = (Vector) get(note, "GameData", "pendingMessages");
        for (int i = 0; i < 50 && !cue.contains("发送失败,未能复活"); i++) {
            Thread.sleep(100);
        }
        assertTrue("unpaid: the send fails", cue.contains("发送失败,未能复活"));
        assertEquals("not revived", 0, num(player(), "Monster", "health"));
        assertFalse(((Boolean) get(null, "GameData", "scriptRunning")).booleanValue());
        assertEquals("nothing charged", gold, num(null, "Item", "gold"));
        // Waits up to 10 s for the cue to finish showing, then checks that the page is still up.
        for (int i = 0; i < 100 && cue.size() > 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("the offer stays up", ((Vector) get(null, "GameCanvas", "sceneStack")).contains(note));
        // RSK is pressed at most three times, 500 ms apart, until the page leaves the scene stack.
        for (int i = 0; i < 3 && ((Vector) get(null, "GameCanvas", "sceneStack")).contains(note); i++) {
            press(RSK);
            Thread.sleep(500);
        }
        assertFalse("RSK closes the page", ((Vector) get(null, "GameCanvas", "sceneStack")).contains(note));
        // Waits up to 10 s for the death phase to end.
        for (int i = 0; i < 100 && num(player(), "Monster", "lifePhase") != 0; i++) {
            Thread.sleep(100);
        }
        info("declined");
        // Declined: after 20 ticks control comes back, the hero standing at 0 HP, not revived.
        assertEquals("the death phase ends", 0, num(player(), "Monster", "lifePhase"));
        assertTrue("control back", ((Boolean) get(null, "GameWorld", "canMove")).booleanValue());
        assertEquals("still 0 HP", 0, num(player(), "Monster", "health"));
    }

    /** The snake (enemy 15) is on GameData.featuredIds: its first kill records it and shows its card. */
    @Test
    public void zTheFirstKillOfAListedKindShowsItsCardWhichLskCloses() throws Exception {
        Vector v = monsters();
        Object snake = null;
        // Takes the monster with actorId 15; if there are several, the last one in the list.
        for (int i = 0; i < v.size(); i++) {
            if (num(v.elementAt(i), "Actor", "actorId") == 15) {
                snake = v.elementAt(i);
            }
        }
        int known = ((Vector) get(null, "GameData", "collectedMonsters")).size();
        // The hero's HP is refilled before each 500 ms fight, for at most 60 rounds, so the hero
        // survives the snake.
        for (int i = 0; i < 60 && num(snake, "Monster", "lifePhase") == 0; i++) {
            set(player(), "Monster", "health", Short.valueOf((short) 120));
            fight(snake, 500);
        }
        for (int i = 0; i < 30 && !((Boolean) get(null, "GameWorld", "bonusShown")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the card shows", ((Boolean) get(null, "GameWorld", "bonusShown")).booleanValue());
        assertEquals("毒蛇", get(null, "GameWorld", "panelSubtitle"));
        // Only the first kill of a kind is recorded, so the collection grows by exactly one.
        assertEquals("the kind is recorded", known + 1, ((Vector) get(null, "GameData", "collectedMonsters")).size());
        press(LSK);
        assertFalse("LSK closes it", ((Boolean) get(null, "GameWorld", "bonusShown")).booleanValue());
    }
}
