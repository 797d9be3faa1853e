import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void titlePlaysThenMainMenu() throws Exception {
        Harness.start();
        assertEquals(0, Harness.game("state"));
        Harness.await("the main menu", () -> Harness.game("state") == 1);
    }
}
