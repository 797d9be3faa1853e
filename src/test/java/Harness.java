import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts Samurai in MicroEmulator's Headless, hands keys to its canvas with the codes GameCanvas
 * reads, and reads the running game's private fields by reflection.
 */
final class Harness {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -22, SOFT_LEFT = -20, SOFT_RIGHT = -21;

    static GameCanvas canvas;

    static GameCanvas start(String... afterClassName) throws Exception {
        String[] args = new String[5 + afterClassName.length];
        String[] head = {"--rms", "memory", "--appclassloader", "system", "Samurai"};
        System.arraycopy(head, 0, args, 0, 5);
        System.arraycopy(afterClassName, 0, args, 5, afterClassName.length);
        Headless.main(args);
        canvas = (GameCanvas) get(Samurai.class, "canvas");
        return canvas;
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

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}
