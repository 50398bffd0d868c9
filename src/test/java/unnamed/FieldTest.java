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
    static final int RIGHT = -4, LEFT = -3, ZERO = 109;

    @BeforeClass
    public static void toTheField() throws Exception {
        start();
        Object menu = menu();
        press(OK);
        await("MainMenu", "state6", menu, 3);
        press(OK);
        for (int i = 0; i < 100 && !((Boolean) get(null, "GameCanvas", "scrollActive")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        press(ZERO);
        for (int i = 0; i < 150 && !"/map/village.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        await("GameWorld", "byteC", null, 1);
        walk(DOWN, "posY", 240);
        walk(RIGHT, "posX", 440);
        walk(UP, "posY", 170);
        walk(RIGHT, "posX", 470);
        for (int i = 0; i < 100 && !"/map/field.map".equals(level()); i++) {
            Thread.sleep(100);
        }
        await("GameWorld", "byteC", null, 1);
    }

    static Vector monsters() throws Exception {
        return (Vector) get(null, "GameWorld", "effects");
    }

    static void dump(String tag) throws Exception {
        Vector v = monsters();
        System.out.println("L " + tag + " " + level() + " " + num(player(), "Actor", "posX") + "," + num(player(), "Actor", "posY") + " hp " + num(player(), "Monster", "hp2") + " exp " + num(player(), "Monster", "exp") + " lv " + num(player(), "Monster", "level") + " n " + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object m = v.elementAt(i);
            System.out.println("M " + num(m, "Actor", "accel") + " id " + num(m, "Monster", "monsterId") + " at " + num(m, "Actor", "posX") + "," + num(m, "Actor", "posY") + " mode " + num(m, "Actor", "hitCount") + " hp " + num(m, "Monster", "hp2") + " ph " + num(m, "Monster", "state3"));
        }
    }

    static Object monster(int id) throws Exception {
        Vector v = monsters();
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
        while (System.currentTimeMillis() < end && num(m, "Monster", "state3") == 0) {
            int dx = num(m, "Actor", "posX") - num(player(), "Actor", "posX");
            int dy = num(m, "Actor", "posY") - num(player(), "Actor", "posY");
            if (Math.abs(dx) > 24) {
                step(dx > 0 ? RIGHT : LEFT);
            } else if (Math.abs(dy) > 6) {
                step(dy > 0 ? DOWN : UP);
            } else {
                hold(OK, 400);
            }
        }
    }

    static void step(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(120);
        key("keyReleased", keyCode);
        Thread.sleep(40);
    }

    static int filled(String slots) throws Exception {
        Object[] a = (Object[]) get(null, "Item", slots);
        int n = 0;
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] != null) {
                n++;
            }
        }
        return n;
    }

    static void info(String tag) throws Exception {
        dump(tag);
        System.out.println("I gold " + num(null, "Item", "gold") + " bag " + filled("weaponBag") + " tool " + filled("toolSlots") + " side " + filled("sideSlots") + " drops " + ((Vector) get(null, "GameWorld", "sprites")).size() + " msgs " + get(null, "GameWorld", "floatingTexts") + " mp " + num(player(), "Monster", "energy"));
    }

    /** Walks the hero to a point, one axis after the other. */
    static void goTo(int x, int y) throws Exception {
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

    @Test
    public void p16Look() throws Exception {
        info("start");
        key("keyPressed", 118);
        Thread.sleep(300);
        key("keyReleased", 118);
        Thread.sleep(1500);
        info("cast");
        fight(monster(1), 30000);
        info("killed1");
        Thread.sleep(1500);
        Vector d = (Vector) get(null, "GameWorld", "sprites");
        for (int i = 0; i < d.size(); i++) {
            Object it = d.elementAt(i);
            System.out.println("D " + num(it, "Actor", "state") + " at " + num(it, "Actor", "posX") + "," + num(it, "Actor", "posY"));
        }
        for (int i = 0; i < 5 && d.size() > 0; i++) {
            Object it = d.elementAt(d.size() - 1);
            goTo(num(it, "Actor", "posX"), num(it, "Actor", "posY"));
            hold(OK, 600);
            info("pick" + i);
        }
        goTo(96, 250);
        info("at ore");
        hold(OK, 3000);
        info("gathered");
        fight(monster(2), 30000);
        info("killed2");
        Thread.sleep(3000);
        info("boss");
    }
}
