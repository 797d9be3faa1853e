/*
 * Moves down four items to the last main-menu entry, confirms it, and waits for Samurai.instance
 * to become null.
 */
import org.junit.Test;

public class QuitTest {
    @Test
    public void lastMenuItemEndsTheMidlet() throws Exception {
        Harness.start();
        Harness.awaitMenu();
        for (int i = 0; i < 4; i++) Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.await("the MIDlet to end", () -> Samurai.instance == null);
    }
}
