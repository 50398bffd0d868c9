/*
 * Starts the game once for every test class that imports it and provides the shared reflection
 * helpers: reading fields, sending keys, waiting for a field to reach a value, reading the painted
 * screen and finding the main menu. Every helper loads the game's classes by name through the
 * class loader saved at startup. Its own tests run in name order and follow the start: launch
 * state, then logos and the music prompt, the title and the main menu, and finally the key-bit
 * table. Most steps poll static fields with a bounded wait instead of fixed delays.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, as the README's start command does,
 * and plays the start through GameCanvas's own key handling: launch (H1), logos and the music
 * prompt (P1), the title (P2) and the main menu (P3). The game's classes live in MicroEmulator's
 * MIDlet class loader, so they are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    /**
     * Game key codes shared with the importing tests; UP and DOWN fall in the arrow range that tap
     * waits longer after.
     */
    static final int UP = -1, DOWN = -2, OK = -5, LEFT_SOFT = -6;

    /**
     * Null until startMidlet has run; every helper below fails without it.
     */
    static ClassLoader game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Set before MicroEmulator starts so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // The 320x240 device size matches the image that screen() reads.
        Headless.main(new String[]{"--appclasspath", "target/classes", "--resizableDevice", "320", "240",
                "basic.BeginMidlet"});
        // Waits up to 10 s for the emulator to create the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("MicroEmulator started no MIDlet", midlet);
        game = midlet.getClass().getClassLoader();
    }

    static Object get(Object target, String className, String name) throws Exception {
        // Only fields declared on the named class itself are found; target is null for static
        // fields.
        Field f = game.loadClass("unnamed." + className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object canvas() throws Exception {
        return game.loadClass("unnamed.GameCanvas").getMethod("getInstance").invoke(null);
    }

    /** Presses and releases a key, each held over a few frames of the 80 ms loop. */
    static void press(int keyCode) throws Exception {
        // Held 300 ms and released for 300 ms, about four frames of the 80 ms loop each way.
        key("keyPressed", keyCode);
        Thread.sleep(300);
        key("keyReleased", keyCode);
        Thread.sleep(300);
    }

    static void key(String method, int keyCode) throws Exception {
        Method m = game.loadClass("unnamed.GameCanvas").getMethod(method, int.class);
        m.invoke(canvas(), keyCode);
    }

    /** Waits up to 10 s for a field to reach a value. */
    static void await(String className, String name, Object target, int value) throws Exception {
        // Checks every 100 ms for up to 10 s; byte, short and int fields all compare through
        // intValue, and a null value counts as not reached yet.
        for (int i = 0; i < 100; i++) {
            Object v = get(target == null ? null : target, className, name);
            if (v != null && ((Number) v).intValue() == value) {
                return;
            }
            Thread.sleep(100);
        }
        fail(className + "." + name + " never became " + value + ", it is " + get(target, className, name));
    }

    /** The screen as last painted, 320x240 (the headless display's image). */
    static java.awt.image.BufferedImage screen() {
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
                .getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    static Object menu() throws Exception {
        // Polls up to 10 s and returns null if the menu scene never appears.
        for (int i = 0; i < 100 && get(canvas(), "GameCanvas", "menuScene") == null; i++) {
            Thread.sleep(100);
        }
        return get(canvas(), "GameCanvas", "menuScene");
    }

    @Test
    public void h1LaunchRegistersListenersRunsBeginAndLoadsTables() throws Exception {
        assertNotNull(canvas());
        assertTrue(((Thread) get(null, "GameCanvas", "gameThread")).isAlive());
        Object pool = game.loadClass("unnamed.ObjectPool").getMethod("getInstance").invoke(null);
        Hashtable listeners = (Hashtable) get(pool, "ObjectPool", "listeners");
        String[] ids = {"main", "temp", "map", "event", "note"};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i], listeners.containsKey(ids[i]));
        }
        assertNotNull(get(null, "SkillEffect", "skillTable"));
        assertNotNull(get(null, "SkillEffect", "weaponTable"));
        assertNotNull(get(null, "SkillEffect", "recoveryTable"));
    }

    @Test
    public void p1LogoThenMusicPromptAnsweredByLeftSoftKey() throws Exception {
        await("MenuScreen", "displayMode", null, 1);
        assertNotNull(get(null, "MenuScreen", "image"));
        await("MenuScreen", "displayMode", null, 3);
        press(LEFT_SOFT);
        await("GameCanvas", "musicVolume", null, 50);
        for (int i = 0; i < 100 && get(canvas(), "GameCanvas", "logoScene") != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the logo scene is gone", get(canvas(), "GameCanvas", "logoScene"));
    }

    @Test
    public void p2TitleOpensTheMenuListOnOk() throws Exception {
        Object menu = menu();
        assertNotNull("toMenu opened the main menu", menu);
        await("MainMenu", "menuState", menu, 1);
        await("MainMenu", "menuCount", menu, 6);
        for (int i = 0; i < 100 && ((Number) get(menu, "MainMenu", "menuAnim")).intValue() <= 6; i++) {
            Thread.sleep(100);
        }
        press(OK);
        await("MainMenu", "menuState", menu, 2);
    }

    @Test
    public void p3SelectionWrapsAndOkOpensTheEntry() throws Exception {
        Object menu = menu();
        assertEquals(0, ((Number) get(menu, "MainMenu", "selected")).intValue());
        press(DOWN);
        // DOWN from entry 0 wraps to the last of the six entries and UP wraps back to 0; the 300
        // ms pauses keep one press from repeating into the next.
        await("MainMenu", "selected", menu, 5);
        Thread.sleep(300);
        press(UP);
        await("MainMenu", "selected", menu, 0);
        Thread.sleep(300);
        press(DOWN);
        await("MainMenu", "selected", menu, 5);
        Thread.sleep(300);
        press(OK);
        await("MainMenu", "menuState", menu, 7);
    }

    @Test
    public void p4KeyTableSetsThePhoneKeyBits() throws Exception {
        // Each key code is paired by index with the bit it must set while held; bit 0 must stay
        // clear the whole time.
        int[] codes = {109, 114, 106, -1, -2, -5, -6, -7};
        int[] bits = {2, 4, 4096, 8192, 16384, 131072, 262144, 524288};
        for (int i = 0; i < codes.length; i++) {
            key("keyPressed", codes[i]);
            int state = ((Number) get(null, "KeyState", "keyState")).intValue();
            key("keyReleased", codes[i]);
            assertEquals("key " + codes[i], bits[i], state & bits[i]);
            assertEquals("bit 0 marks a key held", 0, state & 1);
        }
    }
}
