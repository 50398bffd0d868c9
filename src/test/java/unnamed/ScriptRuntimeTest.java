/*
 * Checks the archive reader and the script interpreter against the packaged /gamess.rc. A Recorder
 * is registered with ObjectPool under an id, a ScriptContext is created for a script path and
 * armed with run, and each tick then advances the script, which calls onEvent; onEvent pops that
 * call's arguments from the context and logs them as one string. The tests read that log and the
 * context's state field to check argument order, suspending through setWaiting, a value pushed
 * back with putInt, and branching on it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the start rests on, run on the shipped /gamess.rc: the archive reader, and the
 * script runtime (arguments read last first, hold and release, a result in a variable, IF).
 * The archive is read through "".getClass().getResourceAsStream, which the surefire
 * configuration answers from src/main/resources.
 */
public class ScriptRuntimeTest {

    /** Records every call as "event:arg,arg,..." in the order the handler reads them. */
    static class Recorder implements EventListener {
        /**
         * Strings in arrival order; every event gets an entry, even one with no arguments.
         */
        Vector calls = new Vector();
        /**
         * When true, any event whose name starts with "add" suspends the script and keeps its
         * context in held, so the test can resume it.
         */
        boolean hold;
        /**
         * Value handed back to the script as the result of getSelect.
         */
        int select;
        ScriptContext held;

        public void onEvent(ScriptContext ctx, String event) {
            StringBuffer sb = new StringBuffer(event);
            if (event.equals("addImageLogo")) {
                // The three reads run left to right, so the log shows the values in the order the
                // context hands them out, e.g. 1001, then 50, then /logo.png.
                sb.append(':').append(ctx.readInt()).append(',').append(ctx.readInt()).append(',').append(ctx.readString());
            } else if (event.equals("setState") || event.equals("setMenuNum") || event.equals("addMusicLogo")) {
                sb.append(':').append(ctx.readInt());
            } else if (event.equals("setText") || event.equals("toMenu")) {
                sb.append(':').append(ctx.readString());
            } else if (event.equals("getSelect")) {
                // Pushed back to the script, which stores it in a variable that menu.s then tests
                // with IF.
                ctx.putInt(select);
            }
            calls.addElement(sb.toString());
            if (hold && event.startsWith("add")) {
                // Here false holds the script: later ticks change nothing until the test calls
                // setWaiting(true) on held.
                ctx.setWaiting(false);
                held = ctx;
            }
        }
    }

    @BeforeClass
    public static void archiveMode() {
        // A static flag, so it stays set for every test in this class and for any later class in
        // the same JVM.
        DrawUtil.archiveMode = true;
    }

    static ScriptContext start(String path, Recorder listener, String id, String fn) {
        ObjectPool pool = ObjectPool.getInstance();
        pool.register(listener, id);
        // run(fn) only arms fn; the first tick executes it.
        ScriptContext sc = pool.createObject(path, listener);
        sc.run(fn);
        return sc;
    }

    @Test
    public void archiveFindsEntriesByNameInAnyCase() throws Exception {
        DataArchive rc = DataArchive.open("/gamess.rc");
        assertNotNull(rc);
        byte[] begin = rc.readEntry("/gamess/begin.s");
        assertNotNull(begin);
        assertTrue(begin.length > 0);
        // The upper-case path yields the same bytes, so lookup ignores case.
        assertArrayEquals(begin, rc.readEntry("/GAMESS/BEGIN.S"));
        assertNotNull(rc.readEntry("/gamess/menu.s"));
        // A name not in the archive gives -1 rather than an exception.
        assertEquals(-1, rc.findIndex("/gamess/none.s"));
    }

    @Test
    public void argumentsAreReadLastFirstAndHoldStopsUntilRelease() {
        Recorder main = new Recorder();
        main.hold = true;
        ScriptContext sc = start("/gamess/begin.s", main, "main", "main");
        assertEquals("run only arms the function", 0, main.calls.size());
        sc.tick();
        assertEquals("addImageLogo:1001,50,/logo.png", main.calls.lastElement());
        int seen = main.calls.size();
        // Two more ticks while held must leave the log unchanged.
        sc.tick();
        sc.tick();
        assertEquals("held after the call", seen, main.calls.size());
        main.held.setWaiting(true);
        sc.tick();
        assertEquals("addMusicLogo:1002", main.calls.lastElement());
        main.held.setWaiting(true);
        sc.tick();
        assertEquals("toMenu:/gamess/menu.s", main.calls.lastElement());
        assertEquals("END frees the context", 4, sc.state);
    }

    @Test
    public void aResultLandsInAVariableAndIfBranchesOnIt() {
        String[] expected = {"setState:3", "setText:", "setState:8", "setState:5"};
        // Each select from 0 to 3 picks one branch, e.g. select 2 must end the log with
        // setState:8.
        for (int select = 0; select < expected.length; select++) {
            Recorder menu = new Recorder();
            menu.select = select;
            ScriptContext sc = start("/gamess/menu.s", menu, "menu", "main");
            sc.tick();
            assertEquals("getSelect", menu.calls.firstElement());
            assertTrue(menu.calls.lastElement() + " for entry " + select,
                    ((String) menu.calls.lastElement()).startsWith(expected[select]));
            assertEquals("RET leaves the context idle", 3, sc.state);
            // Returned to the pool so the next round starts with a fresh context.
            ObjectPool.release(sc, true);
        }
    }
}
