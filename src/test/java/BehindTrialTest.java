/*
 * Each test starts the trial's first match from the menu, then sets health so its round ends now
 * and checks the match's outcome: the tally and next opponent, a saved losing score, or the result
 * after the eighth match. Tests run in name order on one game started once, each ending on the
 * download screen so backToTheMenu can return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What lies behind the trial's first round: each test gives a fighter a round already won, so
 * that the round ending now decides the match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BehindTrialTest {
    static AnimatedSprite player, cpu;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.awaitMenu();
    }

    private static void fight() throws Exception {
        Harness.fight(0, -1);
        player = Harness.sprite("sprOwner");
        cpu = Harness.sprite("sprCpu");
    }

    @After
    public void backToTheMenu() throws Exception {
        Harness.leaveDownloadScreen();
    }

    @Test
    public void winningTheMatchTalliesAndBringsTheNextOpponent() throws Exception {
        fight();
        player.roundsWon = 1;
        player.health = 100;
        cpu.health = 0;
        // After the tally the winner has two rounds, and its bonuses are twice the time left and
        // twice its health of 100.
        Harness.await("the tally", () -> Harness.game("battlePhase") == 5);
        int time = Harness.game("nTimeLeft");
        assertEquals(2, player.roundsWon);
        assertEquals(2 * time, player.timeBonus);
        assertEquals(200, player.healthBonus);
        Harness.await("the next opponent", () -> Harness.game("nTakeTurns") == 1 && Harness.game("battlePhase") == 3);
        assertEquals(2 * time + 200, Harness.game("nFinalScore"));
        // The second match's opponent is the second entry of nOpponentOrder.
        assertEquals(((short[]) Harness.get(Harness.canvas, "nOpponentOrder"))[1], Harness.game("nOpponent"));
        assertEquals(Harness.game("nOpponent"), Harness.sprite("sprCpu").variant);
        assertEquals(0, player.roundsWon);
        // Ends the second match's round too, reading the CPU from the canvas again, and waits for
        // the download screen that backToTheMenu leaves.
        Harness.sprite("sprCpu").health = 0;
        Harness.awaitDownloadScreen();
    }

    @Test
    public void losingTheMatchSavesTheScore() throws Exception {
        fight();
        Harness.set(Harness.canvas, "nFinalScore", 950);
        cpu.roundsWon = 1;
        player.health = 0;
        Harness.awaitDownloadScreen();
        assertEquals(2, Harness.game("nRoundResult"));
        // Index 3 of savedScores is the second pair's score.
        assertEquals(950, Harness.savedScores()[3]);
    }

    @Test
    public void theEighthWonMatchShowsTheResultAndSavesTheScore() throws Exception {
        fight();
        // nTakeTurns of 7 makes this the eighth match, the first being 0.
        Harness.set(Harness.canvas, "nTakeTurns", 7);
        Harness.set(Harness.canvas, "nFinalScore", 5000);
        player.roundsWon = 1;
        cpu.health = 0;
        Harness.await("the result", () -> Harness.game("battlePhase") == 6);
        int score = Harness.game("nFinalScore");
        assertTrue(score > 5000);
        Harness.awaitDownloadScreen();
        assertEquals(score, Harness.savedScores()[1]);
    }
}
