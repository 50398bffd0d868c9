/*
 * Drives the running game's main menu through key presses and reflective field reads. The class
 * setup starts the MIDlet, moves past the opening screen to the menu list (menuState 2) and stores
 * the menu object in a static field that every helper reads. Tests enter a menu entry with open,
 * which presses UP until the wanted index is selected, and leave it with back, which waits for
 * menuState 2 again. Name-ascending order runs the h and p tests before the t tests. The t tests
 * end the MIDlet, so t2 runs the setup again and t3 starts a fresh MIDlet itself.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameStartTest.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's screens (help, volume, exit, more games) and the MIDlet's lifecycle, played on
 * the real MIDlet in MicroEmulator as GameStartTest does. The tests whose names start with "t"
 * end the MIDlet, so they run last and each later one starts it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Raw key codes for the two arrows and the right soft key. The other key constants come from
     * GameStartTest.
     */
    static final int LEFT = -3, RIGHT = -4, RIGHT_SOFT = -7;

    /**
     * The MainMenu object found in setup, which open, back and the tests read. After a restart it
     * names a dead menu until startToTheMenu stores the new one, as t2 does.
     */
    static Object menu;

    @BeforeClass
    public static void startToTheMenu() throws Exception {
        startMidlet();
        // The left soft key is pressed only once displayMode has reached 3.
        await("MenuScreen", "displayMode", null, 3);
        press(LEFT_SOFT);
        menu = menu();
        await("MainMenu", "menuState", menu, 1);
        // Polls up to 100 times at 100 ms, about ten seconds, until menuAnim passes 6, so OK is
        // pressed only after that point in the opening animation.
        for (int i = 0; i < 100 && ((Number) get(menu, "MainMenu", "menuAnim")).intValue() <= 6; i++) {
            Thread.sleep(100);
        }
        press(OK);
        await("MainMenu", "menuState", menu, 2);
        // A short pause after the list state is reached, before the tests start sending keys.
        Thread.sleep(300);
    }

    /** Moves the selection up to an entry and opens it; waits until its panel has slid in. */
    static void open(int entry, int state) throws Exception {
        // Steps the selection with UP only, reading selected after each press, until it equals
        // entry.
        while (((Number) get(menu, "MainMenu", "selected")).intValue() != entry) {
            press(UP);
        }
        press(OK);
        await("MainMenu", "menuState", menu, state);
        // Waits at most 50 x 100 ms for the sliding flag to clear, so that later keys reach the
        // open panel.
        for (int i = 0; i < 50 && ((Boolean) get(menu, "MainMenu", "sliding")).booleanValue(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Leaves a panel with the given key and waits until the menu is back at list state 2. The 800
     * ms pause lets the next open start only after the panel has gone.
     */
    static void back(int key) throws Exception {
        press(key);
        await("MainMenu", "menuState", menu, 2);
        Thread.sleep(800);
    }

    static boolean paused() throws Exception {
        // Reads the static paused flag of basic.BeginMidlet through the game's own class loader
        // instead of the test's.
        return game.loadClass("basic.BeginMidlet").getField("paused").getBoolean(null);
    }

    static int musicState() throws Exception {
        // A null midiPlayer reads as 0. Player.CLOSED is also 0, so a missing player and a closed
        // one look the same to the tests.
        Player player = (Player) get(null, "GameCanvas", "midiPlayer");
        return player == null ? 0 : player.getState();
    }

    /** Waits until the MIDlet has called notifyDestroyed and, if asked, its loop has ended. */
    static void awaitEnded(MIDlet midlet, boolean loopEnds) throws Exception {
        // Reads the MIDlet class's private destroyed flag by reflection. The assertion below ties
        // it to notifyDestroyed having run.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // The game thread is fetched before waiting, so it can still be checked after the MIDlet
        // has ended.
        Thread loop = (Thread) get(null, "GameCanvas", "gameThread");
        // Waits up to about five seconds until destroyed is set and, when loopEnds is true, the
        // thread has stopped. When loopEnds is false, the thread is not looked at.
        for (int i = 0; i < 50 && !(destroyed.getBoolean(midlet) && !(loopEnds && loop.isAlive())); i++) {
            Thread.sleep(100);
        }
        assertTrue("notifyDestroyed was reached", destroyed.getBoolean(midlet));
        assertFalse("the game loop ended", loopEnds && loop.isAlive());
        // After the MIDlet ends, the emulator's current MIDlet must be some object other than this
        // one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void h2h3PauseStopsTheMusicAndAKeyResumes() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals(Player.STARTED, musicState());
        // pauseApp is called straight through the emulator's MIDletAccess, as the host would call
        // it. The music must drop from STARTED to PREFETCHED, not be released.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(paused());
        assertTrue(((Vector) get(null, "GameCanvas", "logLines")).contains("暂停"));
        assertEquals(Player.PREFETCHED, musicState());
        // startApp alone must not resume the game: a second later the paused flag is still set.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(1000);
        assertTrue("startApp leaves the game paused until a key", paused());
        // A key resumes the game. The last assertion shows this key is swallowed, because the menu
        // selection stays at 0.
        press(LEFT);
        assertFalse(paused());
        assertEquals(Player.STARTED, musicState());
        assertEquals("the resuming key does not reach the menu", 0,
                ((Number) get(menu, "MainMenu", "selected")).intValue());
    }

    @Test
    public void p6HelpPageShowsTheScriptTextAndRightSoftKeyReturns() throws Exception {
        // Entry 1 opens the help panel at menuState 4. Its textContent must contain the heading
        // text checked here.
        open(1, 4);
        assertTrue((String) get(menu, "MainMenu", "textContent"), ((String) get(menu, "MainMenu", "textContent")).contains("帮助"));
        back(RIGHT_SOFT);
    }

    /** Text layout on a width of three characters: the help page's (drawTextBlock, "/n" breaks)
     * and the message log's (wrapText, '\n' breaks). */
    @Test
    public void p6bTextBreaksAtItsMarkersAndBeforeTheCharacterThatOverflows() throws Exception {
        Font font = (Font) get(null, "GameCanvas", "defaultFont");
        // Three CJK character widths plus one pixel: three characters fit and a fourth overflows.
        int width = font.charWidth('一') * 3 + 1;
        Class util = game.loadClass("unnamed.DrawUtil");
        util.getMethod("drawTextBlock", Graphics.class, String.class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(null, Image.createImage(320, 240).getGraphics(), "一二/n三四五六", 0, 0, width, 100, 0, 0xffffff);
        // drawTextBlock leaves its lines in the static textLines vector, each followed by a
        // number. The "/n" marker ends the first line after two characters. The next four
        // characters overflow after the third, leaving the last one on a line of its own.
        Vector lines = (Vector) get(null, "DrawUtil", "textLines");
        assertEquals("[一二, 0, 三四五, 0, 六, 0]", lines.toString());
        Vector log = new Vector();
        Method wrap = util.getMethod("wrapText", String.class, Font.class, int.class, int.class, Vector.class);
        // wrapText appends to the same vector across calls. Four characters wrap into three and
        // one. In the second call, the doubled '\n' yields an empty line between the two
        // characters.
        wrap.invoke(null, "一二三四", font, width, width, log);
        wrap.invoke(null, "五\n\n六", font, width, width, log);
        assertEquals("[一二三, 四, 五, , 六]", log.toString());
    }

    @Test
    public void p7VolumeStaysWithin0And100AndReachesThePlayer() throws Exception {
        // Entry 2 is the volume panel at menuState 8. RIGHT stays held for 500 ms after
        // musicVolume reaches 100, to show the value stops there.
        open(2, 8);
        key("keyPressed", RIGHT);
        await("GameCanvas", "musicVolume", null, 100);
        Thread.sleep(500);
        key("keyReleased", RIGHT);
        assertEquals(100, ((Number) get(null, "GameCanvas", "musicVolume")).intValue());
        assertEquals(Player.STARTED, musicState());
        // Holding LEFT lowers the volume to 0, where the player is released and musicState reads
        // 0.
        key("keyPressed", LEFT);
        await("GameCanvas", "musicVolume", null, 0);
        Thread.sleep(500);
        key("keyReleased", LEFT);
        assertEquals(0, ((Number) get(null, "GameCanvas", "musicVolume")).intValue());
        assertEquals("volume 0 releases the player", 0, musicState());
        // A single RIGHT press from 0 must raise the volume and create a started player again.
        press(RIGHT);
        Thread.sleep(300);
        assertTrue(((Number) get(null, "GameCanvas", "musicVolume")).intValue() > 0);
        assertEquals("a volume above 0 plays the music again", Player.STARTED, musicState());
        back(RIGHT_SOFT);
    }

    @Test
    public void t1P8ExitNoReturnsYesEndsTheMidlet() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Entry 3 is the exit confirmation at menuState 5. The left soft key returns to the list.
        // On the second visit, the right soft key ends both the MIDlet and its game thread.
        open(3, 5);
        back(LEFT_SOFT);
        open(3, 5);
        press(RIGHT_SOFT);
        awaitEnded(midlet, true);
    }

    @Test
    public void t2P9MoreGamesLeftSoftKeyRequestsTheUrlThenExits() throws Exception {
        // t1 ended the MIDlet, so the setup runs again, which also replaces the stored menu
        // object.
        startToTheMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Entry 4 is at menuState 6. The first visit only checks that the right soft key returns.
        open(4, 6);
        back(RIGHT_SOFT);
        final StringBuffer request = new StringBuffer();
        // Collects the text of MicroEmulator messages before the second visit, because the
        // requested URL is expected among them.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request.append(text);
            }
        });
        open(4, 6);
        press(LEFT_SOFT);
        awaitEnded(midlet, true);
        // The message may arrive after the MIDlet ends, so this waits up to two seconds for any
        // text.
        for (int i = 0; i < 20 && request.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(request.toString(), request.toString().endsWith("URL: http://localhost/"));
    }

    @Test
    public void t3H6HostDestroyEndsTheMidlet() throws Exception {
        // A fresh MIDlet is destroyed by the host once displayMode is 1, before the menu. loopEnds
        // is false, so only notifyDestroyed and the change of current MIDlet are checked.
        startMidlet();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        await("MenuScreen", "displayMode", null, 1);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        awaitEnded(midlet, false);
    }
}
