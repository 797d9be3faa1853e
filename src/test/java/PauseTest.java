/*
 * In a running round, '0' or the right soft key opens the pause menu, which stops frameCount; its
 * first item resumes, the second opens help whose back returns to the pause menu with the
 * selection kept, and the third returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of a round: continue, help, and back to the main menu. */
public class PauseTest {
    @Test
    public void pauseMenuFreezesTheRoundAndLeadsOnward() throws Exception {
        Harness.start();
        Harness.awaitMenu();
        Harness.fight(0, -1);
        Harness.press('0');
        Harness.await("the pause menu", () -> Harness.game("status") == 2);
        int tick = Harness.game("frameCount");
        // Half a second without a tick shows the round is frozen.
        Thread.sleep(500);
        assertEquals(tick, Harness.game("frameCount"));
        Harness.press(Harness.FIRE);
        Harness.await("the round to go on", () -> Harness.game("status") == 0 && Harness.game("frameCount") > tick + 1);

        Harness.press(Harness.SOFT_RIGHT);
        Harness.await("the pause menu", () -> Harness.game("status") == 2);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.await("help", () -> Harness.game("status") == 1);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.await("the pause menu again", () -> Harness.game("status") == 2);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu();
        assertEquals(0, Harness.game("status"));
    }
}
