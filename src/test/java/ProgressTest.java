/*
 * Tests that the game reads and writes its progress in the record store. Each test seeds or clears
 * the store through Emulated, starts the game, presses keys, and checks fields of the current
 * screen by name, chiefly its state number. The last test plays to the cleared screen, stops, and
 * starts again over the same store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Progress kept in the record store: level select, best scores, and a new start over a save. */
public class ProgressTest {
    private Emulated game;

    @After
    public void stop() {
        game.stop();
    }

    /** A record as the game saves it: levels 0 and 1 unlocked, 300 as level 0's best, Hard. */
    private static byte[] record() {
        byte[] record = new byte[66];
        record[0] = 1;
        record[1] = 1;
        // 300 is 0x012C, stored low byte first: 0x2C here and 0x01 in the next byte, the order the
        // best-scores test checks.
        record[13] = 0x2C;
        record[14] = 0x01;
        record[65] = 2;
        return record;
    }

    /**
     * Gives 1 for an unlocked level and 0 for a locked one.
     */
    private byte unlocked(int level) { return ((byte[]) Emulated.get(game.screen(), "unlocked"))[level]; }

    @Test
    public void continueStartsAnUnlockedLevelRefusesALockedOneAndTheSoftKeyGoesBack() throws Exception {
        Emulated.saveRecord(record());
        game = Emulated.startOverFiles();
        game.press(Emulated.SELECT);
        assertEquals(9, game.screenInt("state"));
        game.press(Emulated.RIGHT_SOFT);
        assertEquals(0, game.screenInt("state"));
        game.frames(2);
        game.press(Emulated.SELECT);
        assertEquals(9, game.screenInt("state"));
        // Two DOWN presses move from level 0 to index 2, which record() leaves at 0, so SELECT
        // keeps state 9.
        game.press(Emulated.DOWN);
        game.press(Emulated.DOWN);
        game.press(Emulated.SELECT);
        assertEquals("level 3 is locked", 9, game.screenInt("state"));
        // Back to index 1, which record() unlocked.
        game.press(Emulated.UP);
        game.press(Emulated.SELECT);
        game.waitForPlay();
        assertEquals(1, game.screenInt("levelIndex"));
        assertEquals(2, game.screenInt("lives"));
    }

    @Test
    public void bestScoresShowTheSavedScoreAndTheSoftKeyLeaves() throws Exception {
        Emulated.saveRecord(record());
        game = Emulated.startOverFiles();
        // Four RIGHT presses move the menu cursor to the entry that opens state 10.
        for (int i = 0; i < 4; i++) {
            game.press(Emulated.RIGHT);
        }
        game.press(Emulated.SELECT);
        assertEquals(10, game.screenInt("state"));
        assertEquals("read low byte first", 300, ((int[]) Emulated.get(game.screen(), "bestScores"))[0]);
        game.press(Emulated.RIGHT_SOFT);
        assertEquals(0, game.screenInt("state"));
    }

    @Test
    public void aNewStartOverTheSameRecordStoreFindsTheSavedProgress() throws Exception {
        // An empty store makes hasSave false, so any save seen after the restart was written by
        // this run.
        Emulated.deleteRecords();
        game = Emulated.startOverFiles();
        assertFalse(game.screenFlag("hasSave"));
        game.newGame(2);
        game.skipSequence();
        game.press('#');
        // Reaching state 4 is what the restart relies on to find level 1 unlocked.
        game.waitFor("the cleared screen", () -> game.screenInt("state") == 4);
        game.stop();

        game = Emulated.startOverFiles();
        assertTrue(game.screenFlag("hasSave"));
        assertEquals("the cursor is on Continue", 1, Emulated.getInt(game.sprite(), "menuCursor"));
        assertEquals(1, unlocked(1));
        assertEquals(0, unlocked(2));
        assertEquals(2, game.screenInt("stageIndex"));
    }
}
