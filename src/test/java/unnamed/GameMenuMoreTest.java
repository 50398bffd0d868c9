package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameMenuTest.*;
import static unnamed.GameStartTest.*;
import static unnamed.NewGameTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rest of the in-game menu (P26 shortcut, P27, P28, P30), from a new game in the village. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuMoreTest {
    static final int RIGHT = -4, LEFT = -3;

    @BeforeClass
    public static void village() throws Exception {
        GameMenuTest.village();
        // the village's first-entry text rises over the map; '0' skips it
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) Thread.sleep(50);
        for (int i = 0; i < 5 && ((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            press(109);
            Thread.sleep(300);
        }
    }

    static Object message() throws Exception {
        return ((java.util.Vector) get(note(), "GameData", "pendingMessages")).lastElement();
    }

    @Test
    public void p26ShortcutBindsOneToPoundWhichCastsIt() throws Exception {
        openTab(2);
        tap(OK);
        action(10);
        for (int i = 0; i < 4 && ((Number) get(null, "GameData", "actionIndex")).intValue() != 3; i++) tap(DOWN);
        tap(OK);
        Object slot = ((Object[]) get(world(), "GameWorld", "skillSlots"))[3];
        assertNotNull("快捷键 put the skill on slot 3 (#)", slot);
        assertEquals(1, num(slot, "SkillEffect", "skillId"));
        closeMenu();
        int mp = hero("energy");
        for (int i = 0; i < 3 && hero("energy") == mp; i++) {
            press(106);
            Thread.sleep(500);
        }
        assertEquals("# casts it: mana spent", mp - 5, hero("energy"));
    }
}
