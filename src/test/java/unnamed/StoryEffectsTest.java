/*
 * Plays the story from a new game, with the tests in name order; each one starts where the
 * previous one left the hero, so p39a runs before the cart ride of p39b, and p39c and p39d follow
 * at the ride's end. A script's progress is read from LabelStore.labels, whose entries 80 to 83
 * are awaited until they hold 1, and its effects from flags and camera fields of GameCanvas,
 * GameWorld, Transition and Monster. Nearly every check polls in a bounded sleep loop and then
 * asserts, so a stalled script fails the test instead of hanging it.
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
 * The story's texts (P10), cutscene effects (P38), the cart and the scripted walk (P39) and the
 * tutorial's key wait (P41), played through the real MIDlet from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEffectsTest {

    @BeforeClass
    public static void newGame() throws Exception {
        start();
        toVillage();
    }

    /**
     * Reads a static Boolean field through the game's classes.
     */
    static boolean flag(String className, String name) throws Exception {
        return ((Boolean) get(null, className, name)).booleanValue();
    }

    /** Waits up to 30 s for a static flag. */
    static void waitFor(String className, String name, boolean value) throws Exception {
        for (int i = 0; i < 300 && flag(className, name) != value; i++) {
            Thread.sleep(100);
        }
        // Asserted after the loop, so a timeout fails with the class and field name.
        assertEquals(className + "." + name, value, flag(className, name));
    }

    static int label(int i) throws Exception {
        // The labels array is read again on each call, so a poll sees the script's latest writes.
        return ((short[]) get(null, "LabelStore", "labels"))[i];
    }

    static void awaitLabel(int i) throws Exception {
        // Up to 40 s, in 100 ms steps.
        for (int k = 0; k < 400 && label(i) == 0; k++) {
            Thread.sleep(100);
        }
        assertEquals("label " + i, 1, label(i));
    }

    /** Presses '0', again if the text is still up, as a player whose first press was missed. */
    static void skipText() throws Exception {
        // At most five presses, stopping as soon as scrollActive clears.
        for (int i = 0; i < 5 && flag("GameCanvas", "scrollActive"); i++) {
            press(ZERO);
        }
    }

    static void awaitLevel(String name) throws Exception {
        for (int i = 0; i < 150 && !name.equals(level()); i++) {
            Thread.sleep(100);
        }
        assertEquals(name, level());
        // A level counts as entered only once controlMode has reached 1 as well.
        await("GameWorld", "controlMode", null, 1);
    }

    @Test
    public void p10aZeroSkipsTheVillagesRisingTextAndItsScriptGoesOn() throws Exception {
        waitFor("GameCanvas", "scrollActive", true);
        // Label 80 is still 0 while the text is up, so the script is waiting on it.
        assertEquals("the first entry's text is up", 0, label(80));
        skipText();
        assertFalse(flag("GameCanvas", "scrollActive"));
        awaitLabel(80);
    }

    @Test
    public void p10bTheFieldsTypewriterEndsByItselfAndItsScriptGoesOn() throws Exception {
        // Walks east and up to the village's exit near x 470, which loads /map/field.map.
        walk(DOWN, "posY", 200);
        walk(RIGHT, "posX", 440);
        walk(UP, "posY", 170);
        walk(RIGHT, "posX", 470);
        awaitLevel("/map/field.map");
        Object canvas = canvas();
        for (int i = 0; i < 100 && !((Boolean) get(canvas, "GameCanvas", "typewriterActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the typewriter runs", ((Boolean) get(canvas, "GameCanvas", "typewriterActive")).booleanValue());
        // No key is pressed here: label 81 must be set once the typewriter ends on its own.
        assertEquals(0, label(81));
        awaitLabel(81);
        assertFalse(((Boolean) get(canvas, "GameCanvas", "typewriterActive")).booleanValue());
    }

    @Test
    public void p38TheBossArrivesWithAFadeAShakeThatSettlesThenTheEndingIsSkipped() throws Exception {
        // The wolves' judge script brings the boss in through the arrival's effects.
        FieldTest.fight(FieldTest.monster(1), 30000);
        // Killing monsters 1 and 2 lets the wolves' judge script run.
        FieldTest.fight(FieldTest.monster(2), 30000);
        int shake = 0;
        boolean faded = false;
        // Samples every 20 ms for up to 20 s until judgedEnemy is set: faded records any moment
        // Transition is unfinished, shake keeps the largest absolute cameraOffsetY.
        for (int i = 0; i < 1000 && get(null, "GameWorld", "judgedEnemy") == null; i++) {
            faded |= !flag("Transition", "finished");
            shake = Math.max(shake, Math.abs(num(null, "GameWorld", "cameraOffsetY")));
            Thread.sleep(20);
        }
        assertTrue("the screen faded", faded);
        // The peak offset must equal 3.
        assertEquals("the shake moved the map by its amount", 3, shake);
        assertEquals("and settled", 0, num(null, "GameWorld", "cameraOffsetY"));
        // Under half its HP the boss's judge says its line, then the ending runs.
        for (int i = 0; i < 60 && !flag("GameCanvas", "scrollActive"); i++) {
            FieldTest.fight(FieldTest.monster(3), 1000);
            // The boss would kill a hero of this level; the story's checks need him standing.
            FieldTest.set(player(), "Monster", "health", Short.valueOf((short) 120));
        }
        assertTrue("the ending runs after the boss's half-HP line", flag("GameCanvas", "scrollActive"));
        skipText();
        assertFalse(flag("GameCanvas", "scrollActive"));
        // a first-kill card met on the way (the snake) holds the keys until 确定
        for (int i = 0; i < 3 && flag("GameWorld", "bonusShown"); i++) {
            press(LEFT_SOFT);
        }
    }

    static int x() throws Exception {
        return num(player(), "Actor", "posX");
    }

    static int y() throws Exception {
        return num(player(), "Actor", "posY");
    }

    static int mode() throws Exception {
        return num(player(), "Actor", "actorMode");
    }

    @Test
    public void p39bTheCartCarriesTheHeroWithTheKeysOffAndGivesThemBackAtItsEnd() throws Exception {
        walk(LEFT, "posX", 150);
        // Two walks end at x 56.
        walk(LEFT, "posX", 56);
        // DOWN is held until transportStep turns nonzero, at most 2 s, and only then released.
        key("keyPressed", DOWN);
        for (int i = 0; i < 100 && num(null, "GameWorld", "transportStep") == 0; i++) {
            Thread.sleep(20);
        }
        key("keyReleased", DOWN);
        assertTrue("the ride started", num(null, "GameWorld", "transportStep") != 0);
        int before = x();
        hold(LEFT, 400);
        // Holding LEFT while riding still sees x grow, so the ride ignores the keys.
        assertTrue("LEFT does not stop the ride: " + before + " -> " + x(), x() > before);
        // Waits up to 30 s for the ride to end and for actorMode to leave 30.
        for (int i = 0; i < 300 && (num(null, "GameWorld", "transportStep") != 0 || mode() == 30); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, num(null, "GameWorld", "transportStep"));
        assertTrue("carried to the route's end: " + x(), x() > 340);
        // Finds the actor with id 40 among GameWorld.npcs.
        Object cart = game.loadClass("unnamed.GameWorld").getMethod("findById", int.class, java.util.Vector.class)
                .invoke(world(), 40, get(null, "GameWorld", "npcs"));
        assertTrue("the cart came along east", num(cart, "Actor", "posX") > 200);
        int end = x();
        hold(LEFT, 400);
        // LEFT now moves the hero left again.
        assertTrue("the keys are back", x() < end);
    }

    @Test
    /** P41, played on the way back to the cart (hence its place before p39b). */
    public void p39aOnlyTheNamedKeyEndsTheTutorialsWaitThenTheHeroIsWalked() throws Exception {
        // the boss and the boar bite on the way to the gate: the hero is kept standing
        FieldTest.set(player(), "Monster", "maxHealth", Integer.valueOf(3000));
        FieldTest.set(player(), "Monster", "health", Integer.valueOf(3000));
        FieldTest.backToVillage();
        walk(DOWN, "posY", 282);
        walk(LEFT, "posX", 290);
        walk(LEFT, "posX", 232);
        // annotations is non-null while the tutorial waits for its key.
        for (int i = 0; i < 100 && get(null, "GameWorld", "annotations") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the tutorial waits for a key", get(null, "GameWorld", "annotations"));
        assertNotNull("its tip shows", get(null, "GameWorld", "activeDialog"));
        press(RIGHT);
        // RIGHT and UP are not the named key, so the wait goes on.
        press(UP);
        assertNotNull("other keys do not end it", get(null, "GameWorld", "annotations"));
        assertEquals(0, label(82));
        press(OK);
        assertNull("OK ends it", get(null, "GameWorld", "annotations"));
        awaitLabel(82);
        for (int i = 0; i < 100 && get(null, "GameWorld", "activeDialog") != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the script went on after the walk", get(null, "GameWorld", "activeDialog"));
        // Allows 8 px either side of y 240.
        assertEquals("searchWay walked the hero up to y 240", 240, y(), 8);
    }

    /**
     * True when the static field is non-null.
     */
    static boolean set(String className, String name) throws Exception {
        return get(null, className, name) != null;
    }

    @Test
    /** P38's other effects, on the south tile at the ride's end. */
    public void p39cTheSouthTileLooksAtTheCartThenShowsSkyFruitAndTheCoinsGoal() throws Exception {
        walk(RIGHT, "posX", 360);
        walk(DOWN, "posY", 296);
        key("keyPressed", LEFT);
        // Holds LEFT until mapMaxX moves off 480, up to 3 s.
        for (int i = 0; i < 300 && num(null, "GameWorld", "mapMaxX") == 480; i++) {
            Thread.sleep(10);
        }
        key("keyReleased", LEFT);
        // 384 is 24 columns of 16 px: 24 * 16 = 384.
        assertEquals("setCamera bounds the view at column 24", 384, num(null, "GameWorld", "mapMaxX"));
        boolean star = false, sky = false;
        // Samples every 20 ms for up to 30 s until fruitAnim is set: star when scrollX is 0 with
        // at least one object, sky when drawSky is on and bgOffsetY - scrollY is above 0.
        for (int i = 0; i < 1500 && !set("GameCanvas", "fruitAnim"); i++) {
            int n = ((java.util.Vector) get(null, "GameWorld", "objects")).size();
            star |= scroll("scrollX") == 0 && n > 0;
            // the strip's bottom, as drawMessage places it, below the screen's top edge
            sky |= flag("GameWorld", "drawSky") && num(world(), "GameWorld", "bgOffsetY") - scroll("scrollY") > 0;
            Thread.sleep(20);
        }
        assertTrue("setMapView showed the cart, where the star played", star);
        assertTrue("the fruit shows", set("GameCanvas", "fruitAnim"));
        assertTrue("the sky strip was drawn in the view", sky);
        assertTrue("over the sky", flag("GameWorld", "drawSky"));
        // The view returns to scrollX 64.
        assertEquals("the view came back to the hero, within the bounds", 64, scroll("scrollX"));
        int shake = 0;
        // Records the largest absolute cameraOffsetY while fruitAnim is still set.
        for (int i = 0; i < 300 && set("GameCanvas", "fruitAnim"); i++) {
            shake = Math.max(shake, Math.abs(num(null, "GameWorld", "cameraOffsetY")));
            Thread.sleep(20);
        }
        assertTrue("its action 1 shook the map", shake > 0);
        for (int i = 0; i < 300 && !flag("GameWorld", "animaActive"); i++) {
            Thread.sleep(20);
        }
        assertTrue("3_setAnima moves the coins' goal", flag("GameWorld", "animaActive"));
        assertEquals(328, num(null, "GameWorld", "animaTargetX"));
        assertEquals(250, num(null, "GameWorld", "animaTargetY"));
        // Waits up to 1 s for animaScript to clear.
        for (int i = 0; i < 100 && set("GameWorld", "animaScript"); i++) {
            Thread.sleep(10);
        }
        assertFalse("with no coin in flight the script goes on", set("GameWorld", "animaScript"));
        assertTrue(flag("GameWorld", "animaActive"));
    }

    @Test
    public void p39dTheCompanionWalksToItsPlaceAndTheScriptGoesOnWhenItArrives() throws Exception {
        // Polls up to 15 s for aiMode 8.
        for (int i = 0; i < 1500 && num(null, "Monster", "aiMode") != 8; i++) {
            Thread.sleep(10);
        }
        assertEquals("moveLunaTo walks the companion", 8, num(null, "Monster", "aiMode"));
        assertEquals("the script waits", 0, label(83));
        awaitLabel(83);
        // 17 * 16 + 8 = 280 and 18 * 16 = 288, in pixels.
        assertEquals(17 * 16 + 8, num(null, "Monster", "targetX"));
        assertEquals(18 * 16, num(null, "Monster", "targetY"));
        // Once label 83 is set, drawSky is off and mapMaxX is back at 480.
        assertFalse(flag("GameWorld", "drawSky"));
        assertEquals(480, num(null, "GameWorld", "mapMaxX"));
    }
}
