/*
 * MIDlet entry point: the constructor creates one GameCanvas, startApp shows it, and exit destroys
 * and releases the single instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Samurai extends MIDlet {
    static Samurai instance;
    private static GameCanvas canvas;

    public Samurai() {
        instance = this;
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
