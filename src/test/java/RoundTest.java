/*
 * Plays a real round of fighter 0 against the opponent the game picks, walking toward it and
 * slashing within 30 pixels, until the CPU has lost health, has attacked, has a nonzero hitCount
 * and the clock has ticked. Then the CPU is dropped to 1 health so the next hit ends the round in
 * the player's favour, and the trial goes on to the download screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round through the running MIDlet, up to the trial's download screen. */
public class RoundTest {
    @Test
    public void hitsLandUntilAFighterFallsThenTheTrialEnds() throws Exception {
        Harness.start();
        Harness.awaitMenu();
        Harness.fight(0, -1);
        AnimatedSprite player = Harness.sprite("sprOwner"), cpu = Harness.sprite("sprCpu");
        int time = Harness.game("nTimeLeft");
        boolean cpuAttacked = false;
        long end = System.currentTimeMillis() + 60000;
        while (cpu.health == 100 || cpu.hitCount == 0 || !cpuAttacked || Harness.game("nTimeLeft") == time) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            int a = cpu.getAction();
            // Actions 3, 4, 8, 9 and anything from 20 on count as the CPU attacking.
            cpuAttacked |= a == 3 || a == 4 || a == 8 || a == 9 || a >= 20;
            walkOrSlash(player, cpu);
        }
        cpu.health = 1;
        while (Harness.game("battlePhase") == 3) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            walkOrSlash(player, cpu);
        }
        assertTrue(cpu.health <= 0 && player.health > 0);
        assertEquals(1, Harness.game("nRoundResult"));
        assertEquals(1, player.roundsWon);
        assertEquals(0, cpu.roundsWon);
        Harness.awaitDownloadScreen();
    }

    private static void walkOrSlash(AnimatedSprite player, AnimatedSprite cpu) throws Exception {
        if (Math.abs(player.posX - cpu.posX) > 30) {
            // The toward key is held for exactly one tick per call.
            int toward = player.facing == 1 ? Harness.RIGHT : Harness.LEFT;
            Harness.canvas.keyPressed(toward);
            Harness.nextTick();
            Harness.canvas.keyReleased(toward);
        } else {
            Harness.tap('5');
            Harness.nextTick();
        }
    }
}
