import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts Samurai in MicroEmulator's Headless, hands keys to its canvas with the codes GameCanvas
 * reads, and reads the running game's private fields by reflection.
 */
final class Harness {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -22, SOFT_RIGHT = -21;

    static GameCanvas canvas;

    static void start(String... afterClassName) throws Exception {
        String[] args = new String[5 + afterClassName.length];
        String[] head = {"--rms", "memory", "--appclassloader", "system", "Samurai"};
        System.arraycopy(head, 0, args, 0, 5);
        System.arraycopy(afterClassName, 0, args, 5, afterClassName.length);
        Headless.main(args);
        canvas = (GameCanvas) get(Samurai.class, "canvas");
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of target, or a static field where target is a Class. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof Class) return field((Class<?>) target, name).get(null);
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int game(String name) throws Exception {
        return num(canvas, name);
    }

    static AnimatedSprite sprite(String name) throws Exception {
        return (AnimatedSprite) get(canvas, name);
    }

    /** Presses and releases a key, then gives the game loop up to a second to take it. */
    static void press(int keyCode) throws Exception {
        tap(keyCode);
        long end = System.currentTimeMillis() + 1000;
        while (game("pushKey") != 0 && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    /** Presses and releases a key; in a round the canvas acts on it at once. */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Record 1 of RMS "Samurai40": four (fighter, score) pairs, best first. */
    static int[] savedScores() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Samurai40", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] pairs = new int[8];
        for (int i = 0; i < 8; i++) pairs[i] = in.readInt();
        return pairs;
    }

    /** Waits for the game loop's next tick. */
    static void nextTick() throws Exception {
        int tick = game("frameCount");
        await("a tick", () -> game("frameCount") != tick);
    }

    /**
     * From the main menu, with its first item selected: picks the fighter in that slot and waits
     * for the first round to run. An opponent of 0 or more replaces the CPU's fighter on the
     * opponent card, before its frames are loaded.
     */
    static void fight(int slot, int opponent) throws Exception {
        enterCharacterScreen();
        for (int i = 0; i < slot; i++) press(RIGHT);
        press(FIRE);
        if (opponent >= 0) {
            await("the opponent card", () -> game("state") == 2 && game("battlePhase") == 1);
            set(canvas, "nOpponent", opponent);
        }
        await("the round", () -> game("state") == 2 && game("battlePhase") == 3);
    }

    /** From the main menu, with its first item selected, to the character screen. */
    static void enterCharacterScreen() throws Exception {
        press(FIRE);
        await("the character screen", () -> game("state") == 9);
    }

    /** Waits until the download screen has been entered and has run a tick. */
    static void awaitDownloadScreen() throws Exception {
        await("the download screen", () -> game("state") == 6 && game("cWinTimer") > 0 && game("cWinTimer") < 16);
    }

    /** From the download screen back to the main menu. */
    static void leaveDownloadScreen() throws Exception {
        awaitDownloadScreen();
        await("its first 16 ticks", () -> game("cWinTimer") == 0);
        press(SOFT_RIGHT);
        awaitMenu();
    }

    static void awaitMenu() throws Exception {
        await("the main menu", () -> game("state") == 1);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}
