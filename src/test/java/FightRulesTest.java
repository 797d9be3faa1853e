/*
 * Builds two fighters straight from /role.bin while the game sits on the main menu, puts them into
 * the canvas by reflection where a method reads them from there, and calls the canvas's private
 * resolveHits, handlePlayerKey and resolveRound directly. Each test gets a fresh attacker at x 20
 * facing right and defender at x 50 facing left, with nTakeTurns back at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fight's rules on fighters of its own, while the game waits on the main menu: hits and
 * their damage tables, the combo buffer, and how a round is decided.
 */
public class FightRulesTest {
    /**
     * Key bits for handlePlayerKey, not the key codes that Harness.press sends to the canvas.
     */
    static final int KEY1 = 0x0001, KEY_LEFT = 0x0010, KEY_RIGHT = 0x0020, KEY_UP = 0x0100;

    AnimatedSprite attacker, defender;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.awaitMenu();
        AnimatedSprite spark = new AnimatedSprite();
        spark.loadFrames("/ui.bin", 8);
        Harness.set(Harness.canvas, "sprHitSpark", spark);
    }

    private static AnimatedSprite fighter(int variant, int x, int facing) {
        AnimatedSprite s = new AnimatedSprite();
        s.loadFrames("/role.bin", variant);
        s.reset();
        s.posX = x;
        s.baseY = 110;
        s.facing = facing;
        return s;
    }

    @Before
    public void twoFighters() throws Exception {
        attacker = fighter(0, 20, 1);
        defender = fighter(2, 50, -1);
        Harness.set(Harness.canvas, "nTakeTurns", 0);
    }

    /** The attacker in the given action and frame, then one check of its hits. */
    private void strike(int action, int frame) throws Exception {
        attacker.changeAction(action, true);
        // The frame is set after changeAction, so the check uses the chosen frame of the new
        // action.
        attacker.setFrame(frame);
        Harness.call(Harness.canvas, "resolveHits", attacker, defender, null);
    }

    @Test
    public void plainHitsTakeTheirDamageOnceAndPushBack() throws Exception {
        strike(3, 1);
        // Action 3 at frame 1 takes 7 health, adds the same 7 to the defender's hitCount, puts it
        // in action 5 and pushes it from 50 to 58, away from the attacker; a second check on the
        // same frame does nothing more.
        assertEquals(93, defender.health);
        assertEquals(7, defender.hitCount);
        assertEquals(5, defender.getAction());
        assertEquals(58, defender.posX);
        Harness.call(Harness.canvas, "resolveHits", attacker, defender, null);
        assertEquals(93, defender.health);
    }

    @Test
    public void guardBlocksWhatItCoversForOneHealth() throws Exception {
        defender.changeAction(2, true);
        strike(3, 1);
        // Guarding in action 2 turns the hit into action 6 and only 1 damage; in action 6 the
        // guard does not cover action 9, which costs 5 and knocks the defender into action 14.
        assertEquals(6, defender.getAction());
        assertEquals(99, defender.health);

        defender = fighter(2, 50, -1);
        defender.changeAction(6, true);
        strike(9, 1);
        assertEquals(95, defender.health);
        assertEquals(14, defender.getAction());
    }

    @Test
    public void knockedDownFightersCannotBeHit() throws Exception {
        for (int action = 14; action <= 16; action++) {
            defender.changeAction(action, true);
            strike(4, 1);
            assertEquals(100, defender.health);
        }
    }

    @Test
    public void specialsDealTheirTableDamageOnEveryTick() throws Exception {
        attacker = fighter(2, 20, 1);
        // Fighter 2's action 20 at frame 2 deals 7 on each check, so two checks leave 86.
        strike(20, 2);
        assertEquals(100 - 7, defender.health);
        Harness.call(Harness.canvas, "resolveHits", attacker, defender, null);
        assertEquals(100 - 14, defender.health);

        Harness.set(Harness.canvas, "nTakeTurns", 7);
        Harness.set(Harness.canvas, "sprCpu", defender);
        defender.health = 100;
        defender.posX = 50;
        // With nTakeTurns at 7 and the defender set as the canvas's CPU, the same hit deals 15;
        // health and position are put back first so this check starts as the first one did.
        Harness.call(Harness.canvas, "resolveHits", attacker, defender, null);
        assertEquals(100 - 15, defender.health);
    }

    private void keys(int... keys) throws Exception {
        for (int key : keys) Harness.call(Harness.canvas, "handlePlayerKey", key);
    }

    @Test
    public void comboBufferTakesTwoDirectionsRelativeToFacing() throws Exception {
        AnimatedSprite projectile = new AnimatedSprite();
        projectile.loadFrames("/obj.bin", 0);
        Harness.set(Harness.canvas, "sprOwner", attacker);
        Harness.set(Harness.canvas, "sprianuk", projectile);
        Harness.set(Harness.canvas, "pushKeyCount", 0);

        // Facing right, three presses toward the foe are no combo, and UP between the two away
        // presses breaks the pair, so neither slash starts action 20.
        keys(KEY_RIGHT, KEY_RIGHT, KEY_RIGHT, KEY1);
        keys(KEY_LEFT, KEY_UP, KEY_LEFT, KEY1);
        assertEquals(0, attacker.getAction());

        attacker.changeAction(3, true);
        keys(KEY_LEFT, KEY_LEFT);
        assertEquals(0, Harness.game("pushKeyCount"));

        attacker.changeAction(0, true);
        attacker.facing = -1;
        // Facing left, RIGHT is away from the foe, so two of them and the slash give action 20 and
        // send the projectile left.
        keys(KEY_RIGHT, KEY_RIGHT, KEY1);
        assertEquals(20, attacker.getAction());
        assertEquals(1, projectile.active);
        assertEquals(-1, projectile.facing);
    }

    /** Sets the fighters' health and lets resolveRound decide the round. */
    private void decide(int playerHealth, int cpuHealth) throws Exception {
        attacker = fighter(0, 20, 1);
        defender = fighter(2, 50, -1);
        attacker.health = playerHealth;
        defender.health = cpuHealth;
        Harness.set(Harness.canvas, "sprOwner", attacker);
        Harness.set(Harness.canvas, "sprCpu", defender);
        Harness.set(Harness.canvas, "nTimeLeft", 30);
        Harness.call(Harness.canvas, "resolveRound");
    }

    @Test
    public void roundGoesToTheHealthierFighter() throws Exception {
        // Health of 30 against 60 gives result 2 and the player action 18; zero against zero is a
        // draw, result 3, both in action 16; 80 against 0 gives result 1, bonuses of the 30
        // seconds left and the 80 health, and action 17.
        decide(30, 60);
        assertEquals(2, Harness.game("nRoundResult"));
        assertEquals(1, defender.roundsWon);
        assertEquals(0, attacker.roundsWon);
        assertEquals(18, attacker.getAction());

        decide(0, 0);
        assertEquals(3, Harness.game("nRoundResult"));
        assertEquals(0, attacker.roundsWon + defender.roundsWon);
        assertEquals(16, attacker.getAction());
        assertEquals(16, defender.getAction());

        decide(80, 0);
        assertEquals(1, Harness.game("nRoundResult"));
        assertEquals(1, attacker.roundsWon);
        assertEquals(30, attacker.timeBonus);
        assertEquals(80, attacker.healthBonus);
        assertEquals(17, attacker.getAction());
    }
}
