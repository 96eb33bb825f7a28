/*
 * The difficulty menu and a new game on Hard. The test first checks the menu's four codes and its
 * start on Normal, then backs out through the fourth item. It then starts Hard through
 * Emulated.newGame and checks the stage, the lives, the player's start and the energy rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** New game: the difficulty menu, then level 0. */
public class NewGameTest {
    private final Emulated game = Emulated.start();

    @After
    public void stop() {
        game.stop();
    }

    private byte[] items() { return (byte[]) Emulated.get(game.sprite(), "menuActions"); }

    @Test
    public void hardStartsLevelZeroWithTwoLivesAndTheFourthItemGoesBack() {
        game.press(Emulated.SELECT);
        assertArrayEquals(new byte[] { 12, 13, 14, 8 }, items());
        assertEquals("the cursor starts on Normal", 1, Emulated.getInt(game.sprite(), "menuCursor"));
        // Two rights move from Normal to the fourth item, code 8, which leads back to the root
        // menu.
        game.press(Emulated.RIGHT);
        game.press(Emulated.RIGHT);
        game.press(Emulated.SELECT);
        assertArrayEquals("back in the main menu", new byte[] { 0, 9, 2, 10, 11, 6, 7 }, items());
        assertEquals(0, game.screenInt("state"));

        game.newGame(2);
        assertEquals(2, game.screenInt("stageIndex"));
        assertEquals(0, game.screenInt("levelIndex"));
        assertEquals(2, game.screenInt("lives"));
        // One row per difficulty: column 0 holds the player's energy and column 1 the enemies'.
        short[][] energies = (short[][]) Emulated.get(game.sprite(), "energyTable");
        assertEquals(energies[2][0], Emulated.getInt(game.player(), "energy"));
        assertEquals(40, Emulated.getInt(game.player(), "posX"));
        assertEquals("enemies take their energy from the Hard row", energies[2][1],
                Emulated.getInt(game.object(5), "energy"));
    }
}
