/*
 * Plays one running round of fighter 0 against fighter 2 and checks moves made by key presses.
 * Before each test apart repeats once per tick until it holds, each time resetting time, health
 * and positions and tapping UP out of a crouch, so that the player stands still at x 20 facing
 * right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fighter 0's moves in a round against fighter 2, which throws nothing. */
public class MovesTest {
    static AnimatedSprite player, cpu;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.awaitMenu();
        Harness.fight(0, 2);
        player = Harness.sprite("sprOwner");
        cpu = Harness.sprite("sprCpu");
    }

    /** The fighters far apart, the player standing at the left, both at full health and time. */
    @Before
    public void apart() throws Exception {
        Harness.await("both standing", () -> {
            // Values are set again on every try because the round goes on between checks.
            if (player.stateGroup == 1) Harness.tap(Harness.UP);
            Harness.set(Harness.canvas, "nTimeLeft", 99);
            player.posX = 20;
            cpu.posX = 118;
            player.health = cpu.health = 100;
            Harness.nextTick();
            return player.getAction() == 0 && player.facing == 1 && player.posY == 0;
        });
    }

    @Test
    public void downCrouchesAndTwoJumpsAndLands() throws Exception {
        Harness.tap(Harness.DOWN);
        assertEquals(1, player.stateGroup);
        Harness.tap(Harness.UP);
        assertEquals(0, player.stateGroup);
        Harness.tap('2');
        assertEquals(12, player.getAction());
        // A posY below 0 is in the air; the jump ends back at 0 in action 0.
        Harness.await("the jump", () -> player.posY < 0);
        Harness.await("the landing", () -> player.posY == 0 && player.getAction() == 0);
    }

    @Test
    public void holdingAwayGuardsAndABlockedHitCostsOne() throws Exception {
        cpu.posX = player.posX + 30;
        // Facing right, holding LEFT is away from the CPU, which is forced into action 3 from 30
        // pixels off.
        Harness.canvas.keyPressed(Harness.LEFT);
        cpu.changeAction(3, true);
        Harness.await("the guard", () -> player.getAction() == 6);
        Harness.await("the blocked hit", () -> player.health < 100);
        Harness.canvas.keyReleased(Harness.LEFT);
        assertEquals(99, player.health);
    }

    @Test
    public void awayAwaySlashSendsTheProjectile() throws Exception {
        AnimatedSprite projectile = Harness.sprite("sprianuk");
        Harness.tap(Harness.LEFT);
        Harness.tap(Harness.LEFT);
        Harness.tap('5');
        assertEquals(20, player.getAction());
        assertEquals(1, projectile.active);
        Harness.await("the projectile to land or end", () -> cpu.health < 100 || projectile.active == 0);
        assertTrue(cpu.health < 100);
        assertEquals(1, projectile.getAction());
        // The test expects the projectile in action 1 after the hit, and the fighters still more
        // than 48 apart.
        assertTrue(Math.abs(cpu.posX - player.posX) > 48);
    }

    @Test
    public void downDownKickFiresTheSuperOnlyWithAFullGauge() throws Exception {
        player.hitCount = 39;
        Harness.tap(Harness.DOWN);
        Harness.tap(Harness.DOWN);
        Harness.tap('7');
        // One short of 40 the same keys give action 9 instead of the super, action 22.
        assertEquals(9, player.getAction());
        apart();
        player.hitCount = 40;
        Harness.tap(Harness.DOWN);
        Harness.tap(Harness.DOWN);
        Harness.tap('7');
        assertEquals(22, player.getAction());
        assertEquals(0, player.hitCount);
    }

    @Test
    public void oneDirectionAndSlashIsAPlainSlash() throws Exception {
        Harness.tap(Harness.RIGHT);
        Harness.tap('5');
        assertEquals(3, player.getAction());
    }

    @Test
    public void aFullGaugeRunsOutForEitherFighter() throws Exception {
        player.hitCount = 40;
        player.bonus = 3;
        // A full gauge drains back to 0 with no hit; for the CPU the test waits only for bonus to
        // fall below 80, holding the player's gauge at 0 meanwhile.
        Harness.await("the player's gauge to run out", () -> player.hitCount == 0);
        cpu.hitCount = 40;
        cpu.bonus = 80;
        Harness.await("the CPU's gauge to run down", () -> {
            player.hitCount = 0;
            return cpu.bonus < 80;
        });
    }
}
