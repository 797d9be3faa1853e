/*
 * Starts the game with a JAD that sets the MIDlet version, records the host's message texts
 * through MicroEmulator's Message listener, and drives the main menu with key presses. All tests
 * share one running game, so each must end back on the menu with no screen open, which
 * backOnTheMenu checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu and the screens it opens: help, info, download; and the host's pause. */
public class MenuTest {
    /**
     * Filled by the emulator's listener while the tests read it, hence a synchronized list.
     */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("samurai", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Samurai\nMIDlet-Version: 2.7.1\nMIDlet-Vendor: Samurai\n");
        out.close();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Harness.start("--propertiesjad", jad.getPath());
        Harness.awaitMenu();
    }

    @After
    public void backOnTheMenu() throws Exception {
        assertEquals(1, Harness.game("state"));
        assertEquals(0, Harness.game("status"));
    }

    private static void select(int index) throws Exception {
        // Moves one item per press; each loop is capped at four presses so a selection that does
        // not move fails the assertion instead of looping forever.
        for (int i = 0; i < 4 && Harness.game("nModeIndex") > index; i++) Harness.press(Harness.UP);
        for (int i = 0; i < 4 && Harness.game("nModeIndex") < index; i++) Harness.press(Harness.DOWN);
        assertEquals(index, Harness.game("nModeIndex"));
    }

    @Test
    public void arrowsMoveTheSelectionWithinTheFiveItems() throws Exception {
        select(0);
        Harness.press(Harness.UP);
        assertEquals(0, Harness.game("nModeIndex"));
        // RIGHT moves the selection down as DOWN does, so from 0 the two presses reach 2; LEFT
        // later moves it up from 4 to 3.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.DOWN);
        assertEquals(2, Harness.game("nModeIndex"));
        // Four presses from 2 stop at the last item, 4.
        for (int i = 0; i < 4; i++) Harness.press(Harness.DOWN);
        assertEquals(4, Harness.game("nModeIndex"));
        Harness.press(Harness.LEFT);
        assertEquals(3, Harness.game("nModeIndex"));
    }

    /** Scrolls a text screen to its last page and back to its first, then leaves it with back. */
    private static void scrollThroughAndLeave(String line, String text) throws Exception {
        int last = ((String[]) Harness.get(Harness.canvas, text)).length - 5;
        scroll(Harness.DOWN, line, last);
        scroll(Harness.UP, line, 0);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.await("the menu again", () -> Harness.game("status") == 0);
    }

    /** Holds a key until the scrolled line reaches the end, then checks it stays there. */
    private static void scroll(int keyCode, String line, int end) throws Exception {
        // The key stays pressed, so the screen keeps scrolling; another 100 ms at the end shows it
        // stops there.
        Harness.canvas.keyPressed(keyCode);
        Harness.await("line " + end, () -> Harness.game(line) == end);
        Thread.sleep(100);
        assertEquals(end, Harness.game(line));
        Harness.canvas.keyReleased(keyCode);
    }

    @Test
    public void helpScrollsWithinItsTextAndBackReturns() throws Exception {
        select(2);
        Harness.press('5');
        Harness.await("help", () -> Harness.game("status") == 1);
        Harness.press(Harness.DOWN);
        assertTrue(Harness.game("nHintLine") > 0);
        scrollThroughAndLeave("nHintLine", "strHintText");
    }

    @Test
    public void infoShowsTheMidletVersionAndScrolls() throws Exception {
        select(3);
        Harness.press('9');
        Harness.await("info", () -> Harness.game("status") == 3);
        // The second info line carries the version from the JAD written in start.
        assertEquals("版本：2.7.1", ((String[]) Harness.get(Harness.canvas, "strInfoText"))[1]);
        scrollThroughAndLeave("nInfoLine", "strInfoText");
    }

    @Test
    public void downloadScreenHandsTheAddressToTheHost() throws Exception {
        select(1);
        Harness.press(Harness.FIRE);
        Harness.awaitDownloadScreen();
        Harness.await("its first 16 ticks", () -> Harness.game("cWinTimer") == 0);
        messages.clear();
        // FIRE is held over more than three ticks with no message, and only after release does the
        // host get a message ending with the joined parts of PROGRAM_DOWNLOAD_URL.
        Harness.canvas.keyPressed(Harness.FIRE);
        int tick = Harness.game("frameCount");
        Harness.await("three ticks", () -> Harness.game("frameCount") > tick + 3);
        assertTrue("acted on before release", messages.isEmpty());
        Harness.canvas.keyReleased(Harness.FIRE);
        Harness.await("the host's message", () -> !messages.isEmpty());
        assertTrue(messages.get(0).endsWith(String.join("", GameCanvas.PROGRAM_DOWNLOAD_URL)));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
    }

    @Test
    public void hostPauseStopsAndResumesTheGame() throws Exception {
        Harness.canvas.hideNotify();
        // The first pause gives the loop time to stop before frameCount is sampled.
        Thread.sleep(300);
        int tick = Harness.game("frameCount");
        Thread.sleep(500);
        assertEquals(tick, Harness.game("frameCount"));
        Harness.canvas.showNotify();
        Harness.await("the game to go on", () -> Harness.game("frameCount") != tick);
    }
}
