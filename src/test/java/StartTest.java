/*
 * Checks game startup and high-score storage through Harness: setup starts the game, records its
 * state before waiting for the menu, and the tests read the saved score table back after canvas
 * calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the title, then the main menu; and the high scores kept in RMS. */
public class StartTest {
    static int stateAtStart;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        // Read before awaitMenu, so the title's state 0 is seen before the menu's state 1.
        stateAtStart = Harness.game("state");
        Harness.awaitMenu();
    }

    @Test
    public void titlePlaysThenMainMenu() throws Exception {
        assertEquals(0, stateAtStart);
        assertEquals(1, Harness.game("state"));
    }

    @Test
    public void highScoresAreKeptInOrder() throws Exception {
        // Four pairs, each a leading value then a score, highest score first.
        assertArrayEquals(new int[]{0, 1000, 0, 900, 0, 800, 0, 700}, Harness.savedScores());
        Harness.call(Harness.canvas, "saveHighScore", 3, 850);
        assertArrayEquals(new int[]{0, 1000, 0, 900, 3, 850, 0, 800}, Harness.savedScores());
        Harness.call(Harness.canvas, "saveHighScore", 4, 850);
        // A tied 850 goes after the earlier one, and 800 falls off.
        assertArrayEquals(new int[]{0, 1000, 0, 900, 3, 850, 4, 850}, Harness.savedScores());
        Harness.call(Harness.canvas, "saveHighScore", 2, 1200);
        Harness.call(Harness.canvas, "saveHighScore", 2, 100);
        Harness.call(Harness.canvas, "initDefaultScores");
        // 1200 enters first, 100 is too low, and initDefaultScores keeps the existing table.
        assertArrayEquals(new int[]{2, 1200, 0, 1000, 0, 900, 3, 850}, Harness.savedScores());
    }
}
