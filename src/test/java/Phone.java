import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/**
 * The phone in a user's hand: starts the suite's MIDlet as the emulator does, shows frames on a
 * 240x300 screen and presses keys. The game loop steps once for every frame shown.
 */
final class Phone {
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    /** GameSystem's marker for no buffered key. */
    private static final int NO_KEY = 2147483642;

    static Midlet midlet;
    static GameSystem canvas;
    static final Image screen = Image.createImage(240, 300);

    private Phone() {
    }

    /** Starts the MIDlet with the suite's attributes, as a user opening it. */
    static void start() throws Exception {
        JadProperties jad = new JadProperties();
        jad.read(new ByteArrayInputStream(("MIDlet-Name: Casino\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Casino\nMIDlet-1: Casino, , Midlet\n").getBytes("UTF-8")));
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        field.set(OnPhone.common, jad);
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        MIDletContext context = (MIDletContext) start.invoke(OnPhone.common, Midlet.class, null);
        midlet = (Midlet) context.getMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        context.getMIDletAccess().startApp();
        // The canvas is taken from the game once its loop runs: frames and keys go straight to it.
        long end = System.currentTimeMillis() + 60000;
        while (!GameSystem.isRunning()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(10);
        }
        canvas = (GameSystem) get(GameSystem.class, "instance");
    }

    /** The game's screen (GameSystem's state[0]): 3 is the title, 5 a floor, 500 the sound question. */
    static int screen() throws Exception {
        return ((int[]) get(GameSystem.class, "state"))[0];
    }

    /** Who takes the keys: 1 a notebook page, 2 the game, 3 the title picker. */
    static int keysTo() throws Exception {
        return ((Integer) get(GameSystem.class, "subState")).intValue();
    }

    /** Starts the MIDlet and goes through the logos and the sound question (answered no) to the title. */
    static void startToTitle() throws Exception {
        start();
        waitFor("the sound question", 20000, () -> screen() == 500 && keysTo() == 1);
        play(300);
        press(RIGHT_SOFT);
        waitFor("the title", 20000, () -> screen() == 3 && keysTo() == 3);
    }

    /** The title picker's entry under the cursor: the id of its label. */
    static int titleEntry() throws Exception {
        return ((Dialog) get(GameSystem.class, "selector")).current();
    }

    /** Moves the title picker the shorter way to the entry, each step after the last one's slide. */
    static void chooseOnTitle(int entry) throws Exception {
        Dialog selector = (Dialog) get(GameSystem.class, "selector");
        int[] values = (int[]) field(selector, "values");
        int at = 0;
        while (values[at] != entry) {
            at++;
        }
        int key = at <= values.length / 2 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        for (int i = 0; selector.current() != entry; i++) {
            if (i == 20) {
                throw new AssertionError("entry " + entry + " not reached: at " + selector.current() + ", keys to "
                        + keysTo() + ", screen " + screen() + ", picker " + (selector == get(GameSystem.class, "selector")));
            }
            waitFor("the picker's slide", 5000, () -> ((Integer) field(selector, "animStart")).intValue() < 0);
            press(key);
        }
        waitFor("the picker's slide", 5000, () -> ((Integer) field(selector, "animStart")).intValue() < 0);
        press(Canvas.KEY_NUM5);
    }

    /** From the title: New game (confirmed when a game exists), then waits for the first floor. */
    static void newGame() throws Exception {
        chooseOnTitle(11);
        if (keysTo() == 1) {
            press(Canvas.KEY_NUM5);
        }
        waitFor("the first floor", 30000, () -> screen() == 5 && keysTo() == 2);
    }

    /** Shows one frame, which lets the game loop take one step. */
    static void frame() throws InterruptedException {
        canvas.paint(screen.getGraphics());
        Thread.sleep(5);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Shows frames until the condition holds; fails after the given milliseconds. */
    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frame();
        }
    }

    /** Shows frames for the given milliseconds. */
    static void play(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    /**
     * Presses and releases a key, as a thumb would; each half waits until the game loop has taken
     * the key, so that the result can be read at once even when frames come slowly.
     */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor("the key taken", 10000, () -> ((Integer) get(GameSystem.class, "pendingPress")).intValue() == NO_KEY);
        play(30);
        canvas.keyReleased(keyCode);
        waitFor("the key taken", 10000, () -> ((Integer) get(GameSystem.class, "pendingRelease")).intValue() == NO_KEY);
        play(30);
    }

    /** A private field of a game object, declared in its class or a superclass. */
    static Object field(Object owner, String name) throws Exception {
        return reach(owner, name).get(owner);
    }

    /** The field of the name, declared in the object's class or a superclass, made accessible. */
    static Field reach(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    /** A private static field of a game class, as the screen state to check. */
    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
