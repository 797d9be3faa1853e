/*
 * Runs against one game started once, entering the character screen from the main menu in each
 * test. Name order runs the cursor test first, as the confirming test leaves the game in a fight
 * instead of back on the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character screen: the cursor, the refused slots 1 and 5, back, and the chosen fighter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.awaitMenu();
    }

    @Test
    public void arrowsMoveTheCursorAndBackReturns() throws Exception {
        Harness.enterCharacterScreen();
        Harness.press(Harness.LEFT);
        assertEquals(0, Harness.game("nSelectIndex"));
        // The cursor stops at 0 and at 5; FIRE on slot 5 does nothing, and four UPs move it to 1.
        for (int i = 0; i < 6; i++) Harness.press(Harness.RIGHT);
        assertEquals(5, Harness.game("nSelectIndex"));
        Harness.press(Harness.FIRE);
        for (int i = 0; i < 4; i++) Harness.press(Harness.UP);
        assertEquals(1, Harness.game("nSelectIndex"));
        Harness.press(Harness.FIRE);
        // A refused confirm on slot 1 keeps the screen at its first step.
        assertEquals(9, Harness.game("state"));
        assertEquals(0, Harness.game("nSelectStep"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.awaitMenu();
    }

    @Test
    public void confirmStartsTheFightWithTheChosenFighter() throws Exception {
        Harness.enterCharacterScreen();
        for (int i = 0; i < 3; i++) Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.await("the fight", () -> Harness.game("state") == 2 && Harness.game("battlePhase") >= 0);
        // Three DOWNs pick slot 3, which becomes the variant of both the player and its
        // projectile.
        assertEquals(3, Harness.sprite("sprOwner").variant);
        assertNotNull(Harness.sprite("sprianuk").frames);
        assertEquals(3, Harness.sprite("sprianuk").variant);
    }
}
