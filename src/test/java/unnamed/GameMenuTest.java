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
        while (mode() > 0) tap(RSK);
        while (num(tabs(), "ItemMenu", "selectedIndex") != tab) tap(RIGHT);
        tap(OK);
    }

    static void closeMenu() throws Exception {
        while (open()) tap(RSK);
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
}
