/*
 * Two ways a level can end. In the first, level 0 is cleared from a fresh start, checked for its
 * save, and followed into level 1. In the second, the boss of the last level is felled over a file
 * record that unlocks every level. Each test starts its own game so it can pick the record store,
 * and @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Clearing a level: the prompt, the cleared screen, the save, the next level and the end. */
public class LevelClearedTest {
    private Emulated game;

    @After
    public void stop() {
        game.stop();
    }

    /** The prompt ignores 5 for its first four seconds, then takes it. */
    private void confirmPrompt() {
        assertTrue("the clear prompt shows", game.screenFlag("timerActive"));
        game.press(Emulated.SELECT);
        // During the first four seconds select leaves play (state 2) as it was.
        assertEquals("too early", 2, game.screenInt("state"));
        // timerStart is in milliseconds, so the prompt takes select 4000 ms after it.
        long ready = ((Number) Emulated.get(game.screen(), "timerStart")).longValue() + 4000;
        game.waitFor("four seconds", () -> System.currentTimeMillis() > ready);
        game.press(Emulated.SELECT);
    }

    @Test
    public void reachingTheEndWithNoEnemyAheadClearsSavesAndLoadsTheNextLevel() throws Exception {
        game = Emulated.start();
        game.newGame(0);
        game.strike(game.object(2), 0, () -> game.screenInt("score") > 0);
        assertEquals("a 300 score item", 300, game.screenInt("score"));
        Object enemy = game.object(5);
        // At energy 0 one blow takes the enemy below zero and fells it.
        Emulated.set(enemy, "energy", (short) 0);
        game.strike(enemy, -Emulated.REACH, () -> Emulated.getInt(enemy, "energy") < 0);
        game.waitFor("no enemy ahead", () -> game.object(5) == null);
        // x 1400 is taken as the level's end; with no enemy ahead the clear prompt starts.
        Emulated.set(game.player(), "posX", 1400);
        game.waitFor("the clear prompt", () -> game.screenFlag("timerActive"));
        confirmPrompt();
        assertEquals(4, game.screenInt("state"));
        assertEquals(300, ((int[]) Emulated.get(game.screen(), "bestScores"))[0]);
        assertEquals(1, ((byte[]) Emulated.get(game.screen(), "unlocked"))[1]);
        byte[] saved = Emulated.savedRecord();
        assertEquals("level 1 unlocked in the save", 1, saved[1]);
        // 300 is 0x012C, saved low byte first in bytes 13 to 15: 0x2C, 0x01, 0.
        assertEquals("score low byte first", 0x2C, saved[13]);
        assertEquals(0x01, saved[14]);
        assertEquals(0, saved[15]);

        game.frames(21);
        game.press(Emulated.SELECT);
        game.waitForPlay();
        assertEquals(1, game.screenInt("levelIndex"));
    }

    @Test
    public void fellingTheBossOfTheLastLevelClearsTheRestAndLeadsToTheEnd() throws Exception {
        // 66 bytes with the first 13 set to 1 unlock levels 0 to 12, as byte 1 does for level 1 in
        // the save above.
        byte[] record = new byte[66];
        java.util.Arrays.fill(record, 0, 13, (byte) 1);
        Emulated.saveRecord(record);
        game = Emulated.startOverFiles();
        game.playLevel(12);
        Object boss = game.object(1);
        assertEquals(6, Emulated.getInt(boss, "kind"));
        Emulated.set(boss, "energy", (short) 0);
        game.strike(boss, -Emulated.REACH, () -> Emulated.getInt(boss, "energy") < 0);
        game.waitFor("the boss to fall", () -> game.screenFlag("timerActive"));
        // Felling the boss (kind 6) removes the other enemies (kinds 1 and 2); ten frames on, none
        // has come back.
        game.waitFor("the rest to go", () -> game.live(1).isEmpty() && game.live(2).isEmpty());
        game.frames(10);
        assertTrue("no one comes back", game.live(1).isEmpty() && game.live(2).isEmpty() && game.live(6).isEmpty());
        confirmPrompt();
        // State 15 is the all-cleared screen, and select leads from it to the main menu (0).
        assertEquals("all cleared", 15, game.screenInt("state"));
        game.press(Emulated.SELECT);
        assertEquals(0, game.screenInt("state"));
    }
}
