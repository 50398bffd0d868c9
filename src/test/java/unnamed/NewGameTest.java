/*
 * Starts a new game from the main menu and checks the village map, walking and map changes by
 * sending key events to the canvas and reading game fields by reflection. The class setup stops at
 * the menu list, and p04 then runs toVillage. Later tests continue from wherever the hero was
 * left, so name order matters: p11 starts from x 64, and p12 starts where p11 stopped. The static
 * helpers here are imported by NpcQuestTest.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu (P4), walking the village (P11) and changing maps (P12), played
 * through the real MIDlet and GameCanvas's key handling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * Key codes for the arrows, plus ZERO, which is pressed to skip the intro.
     */
    static final int RIGHT = -4, LEFT = -3, ZERO = 109;

    @BeforeClass
    public static void start() throws Exception {
        // The same path as MainMenuTest's setup without its final pause, ending with the menu list
        // shown.
        startMidlet();
        await("MenuScreen", "displayMode", null, 3);
        press(LEFT_SOFT);
        Object menu = menu();
        await("MainMenu", "menuState", menu, 1);
        for (int i = 0; i < 100 && ((Number) get(menu, "MainMenu", "menuAnim")).intValue() <= 6; i++) {
            Thread.sleep(100);
        }
        press(OK);
        await("MainMenu", "menuState", menu, 2);
    }

    static Object world() throws Exception {
        // The GameWorld the canvas holds as its map scene; the camera is read from it.
        return get(canvas(), "GameCanvas", "mapScene");
    }

    static Object player() throws Exception {
        return get(null, "GameWorld", "player");
    }

    static int num(Object target, String className, String name) throws Exception {
        // Widens any boxed numeric field, whether byte, short or int, to an int.
        return ((Number) get(target, className, name)).intValue();
    }

    /** Holds a key down for the given time, as a player holding an arrow. */
    static void hold(int keyCode, int millis) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(millis);
        key("keyReleased", keyCode);
        // The pause after release lets the hero stop before positions are read.
        Thread.sleep(200);
    }

    static String level() throws Exception {
        // The path of the loaded map. The tests detect map changes when this string changes.
        return (String) get(null, "GameWorld", "levelName");
    }

    @Test
    public void p04NewGameRunsTheIntroThenTheVillage() throws Exception {
        toVillage();
        // Prints the start position, which p11 then expects at x 64.
        System.out.println("player " + num(player(), "Actor", "posX") + "," + num(player(), "Actor", "posY"));
    }

    @Test
    public void p04bANewGameKeepsLabelsUpTo299() throws Exception {
        Class labels = game.loadClass("unnamed.LabelStore");
        // Sets label 250, reads it back and resets it to 0, so that later tests find it at 0.
        labels.getMethod("setLabel", int.class, int.class).invoke(null, 250, 7);
        assertEquals(7, labels.getMethod("getLabel", int.class).invoke(null, 250));
        labels.getMethod("setLabel", int.class, int.class).invoke(null, 250, 0);
    }

    /** The intro's pages are wrapped by DrawUtil.wrapToVector: at "/n" and before the character
     * that overflows the width, keeping what follows either. */
    @Test
    public void p04bTextPagesKeepTheirLastCharactersAfterABreak() throws Exception {
        // Exactly three character widths this time, so the third of three characters already
        // overflows. The expected result splits three characters into two and one, while the
        // 320-pixel call breaks only at "/n".
        int width = ((Font) get(null, "GameCanvas", "defaultFont")).charWidth('一') * 3;
        Method wrap = game.loadClass("unnamed.DrawUtil").getMethod("wrapToVector", String.class, int.class, Vector.class);
        Vector lines = new Vector();
        wrap.invoke(null, "一二/n三", 320, lines);
        wrap.invoke(null, "四五六", width, lines);
        assertEquals("[一二, 三, 四五, 六]", lines.toString());
    }

    /** From the main menu's list: a new game on slot 0, '0' skips the intro, the village takes control. */
    static void toVillage() throws Exception {
        Object menu = menu();
        // The first OK opens the new-game list (menuState 3), and the second picks save slot 0.
        press(OK);
        await("MainMenu", "menuState", menu, 3);
        press(OK);
        // Waits up to ten seconds for scrollActive before the key that skips the intro.
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the intro scrolls", ((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue());
        press(ZERO);
        // Up to 15 s for the village map to load, then a wait for controlMode 1, when keys move
        // the hero.
        for (int i = 0; i < 150 && !"/map/village.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        assertEquals("/map/village.map", level());
        await("GameWorld", "controlMode", null, 1);
    }

    /** Holds a key, as a player watching the hero, until the hero's coordinate passes a target or
     * another map loads. */
    static void walk(int keyCode, String axis, int target) throws Exception {
        // The key stays down through the loop, so the hero keeps moving. The direction is taken
        // from whether target lies above or below the start value.
        key("keyPressed", keyCode);
        int start = num(player(), "Actor", axis);
        String level = level();
        // Ends after 300 polls of 20 ms (about six seconds), when the coordinate reaches the
        // target, or when levelName changes.
        for (int i = 0; i < 300 && level.equals(level()); i++) {
            int v = num(player(), "Actor", axis);
            // From x 64 towards 160, v >= 160 ends the walk; towards 0 from a larger start, v <= 0
            // ends it.
            if (target > start ? v >= target : v <= target) {
                break;
            }
            Thread.sleep(20);
        }
        key("keyReleased", keyCode);
        Thread.sleep(200);
    }

    static int scroll(String name) throws Exception {
        // Reads a scroll field of the world's camera, which is a TileMap.
        return num(get(world(), "GameWorld", "camera"), "TileMap", name);
    }

    @Test
    public void p11HeldArrowsWalkTheHeroWhomWallsStopAndTheCameraFollows() throws Exception {
        assertEquals(64, num(player(), "Actor", "posX"));
        walk(RIGHT, "posX", 160);
        int x = num(player(), "Actor", "posX");
        // Walking towards x 160 stops short of it at the wall, and a further half second of RIGHT
        // must leave x unchanged.
        assertTrue("walked right to the wall block at x 160: " + x, x > 120 && x < 160);
        hold(RIGHT, 500);
        assertEquals("the wall holds him", x, num(player(), "Actor", "posX"));
        assertEquals("the camera stays at the west edge", 0, scroll("scrollX"));
        walk(DOWN, "posY", 320);
        int y = num(player(), "Actor", "posY");
        assertTrue("the border wall stops him above row 19: " + y, y > 250 && y <= 304);
        // 20 * 16 - 240 = 80: twenty 16-pixel rows minus the 240-pixel view height gives the
        // largest vertical scroll.
        assertEquals("the camera follows down and clamps at the south edge", 20 * 16 - 240, scroll("scrollY"));
    }

    /** The ground's renderer with a clip smaller than the view draws nothing outside it. */
    @Test
    public void p11bTheGroundIsDrawnOnlyInsideItsClip() throws Exception {
        Class renderer = game.loadClass("unnamed.TileMapRenderer");
        // A separate renderer over the same camera TileMap, with a 320 x 240 buffer and a 100 x
        // 100 clip at the origin.
        Object view = renderer.getConstructor(game.loadClass("unnamed.TileMap")).newInstance(get(world(), "GameWorld", "camera"));
        renderer.getMethod("createBuffer", int.class, int.class).invoke(view, 320, 240);
        renderer.getMethod("setClip", int.class, int.class, int.class, int.class).invoke(view, 0, 0, 100, 100);
        renderer.getMethod("updateView").invoke(view);
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        // The magenta fill marks untouched pixels: (50, 50) inside the clip must be painted over,
        // and (200, 150) outside it must stay magenta.
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 320, 240);
        renderer.getMethod("paint", Graphics.class).invoke(view, g);
        int[] inside = new int[1], outside = new int[1];
        image.getRGB(inside, 0, 1, 50, 50, 1, 1);
        image.getRGB(outside, 0, 1, 200, 150, 1, 1);
        assertTrue("the ground inside the clip", (inside[0] & 0xffffff) != 0xff00ff);
        assertEquals("nothing outside it", 0xff00ff, outside[0] & 0xffffff);
    }

    @Test
    public void p12TheGateTileLoadsTheFieldAndTheFieldsGateTheVillage() throws Exception {
        // From where p11 stopped: up, then right to the east edge, up to the gate's row and right
        // into the gate.
        walk(UP, "posY", 240);
        walk(RIGHT, "posX", 440);
        // 30 * 16 - 320 = 160, the horizontal limit for a map thirty 16-pixel tiles wide.
        assertEquals("the camera clamps at the east edge", 30 * 16 - 320, scroll("scrollX"));
        walk(UP, "posY", 170);
        walk(RIGHT, "posX", 470);
        for (int i = 0; i < 100 && !"/map/field.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        assertEquals("/map/field.map", level());
        await("GameWorld", "controlMode", null, 1);
        assertEquals("the hero stands at the field's west gate", 32, num(player(), "Actor", "posX"));
        // Walking left towards x 0 on the field reaches its gate and loads the village again.
        walk(LEFT, "posX", 0);
        for (int i = 0; i < 100 && !"/map/village.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        assertEquals("/map/village.map", level());
        await("GameWorld", "controlMode", null, 1);
        assertEquals("back beside the village's east gate", 448, num(player(), "Actor", "posX"));
    }
}
