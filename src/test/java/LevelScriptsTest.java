/*
 * The level scripts, run through real play. On level 0, a barrel is launched from a fresh start,
 * and a test checks that the barrel rolls past a sprite slot that has been freed. On level 7,
 * reached over a file record that unlocks all levels, the lift brings a wave and moves on once it
 * is beaten. Each test starts its own game, and @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The levels' own scripts: the barrels of level 0 and the lift of level 7. */
public class LevelScriptsTest {
    private Emulated game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void onLevelZeroAnEnemyThePlayerNearsLaunchesItsBarrelPastFreedSlots() throws Exception {
        game = Emulated.start();
        game.newGame(0);
        // At x 240 the view reaches the enemy (object 8) and its barrel (object 6, kind 7).
        Emulated.set(game.player(), "posX", 240);
        game.waitFor("the enemy and its barrel", () -> game.object(8) != null && game.object(6) != null);
        Object barrel = game.object(6);
        assertEquals(7, Emulated.getInt(barrel, "kind"));
        int x = Emulated.getInt(barrel, "posX");
        game.waitFor("the barrel to roll", () -> Emulated.getInt(barrel, "action") == 2);
        game.frames(3);
        assertTrue("rolling left", Emulated.getInt(barrel, "posX") < x);
        // spawnDone[0] is set to 1 once the barrel is launched.
        assertEquals(1, ((int[]) Emulated.get(game.sprite(), "spawnDone"))[0]);

        Object freed = game.object(5);
        // destroy frees the first enemy's slot; it is then set 30 px ahead of the barrel on its
        // row, so the barrel must roll across it.
        game.sprite().getMethod("destroy").invoke(freed);
        Emulated.set(freed, "posX", Emulated.getInt(barrel, "posX") - 30);
        Emulated.set(freed, "posY", Emulated.getInt(barrel, "posY"));
        // The wait ends when the barrel has gone or is 40 px past the freed slot.
        game.waitFor("the barrel to pass the freed slot", () -> (Boolean) Emulated.get(barrel, "removed")
                || Emulated.getInt(barrel, "posX") < Emulated.getInt(freed, "posX") - 40);
        // The freed slot keeps energy -1 and action 0, so the barrel did not strike it.
        assertEquals("a freed slot takes no hit", -1, Emulated.getInt(freed, "energy"));
        assertEquals(0, Emulated.getInt(freed, "action"));
    }

    @Test
    public void theLiftOfLevelSevenBringsAWaveAndMovesOnOnceItIsBeaten() throws Exception {
        byte[] record = new byte[66];
        Arrays.fill(record, 0, 13, (byte) 1);
        Emulated.saveRecord(record);
        game = Emulated.startOverFiles();
        game.playLevel(7);
        assertTrue("the player alone", game.live(1).isEmpty() && game.live(2).isEmpty());
        // attackPhase 15 brings the first wave, and it must hold two enemies of kinds 1 and 2.
        game.waitFor("the first wave", () -> game.screenInt("attackPhase") == 15 && !game.live(1).isEmpty());
        List<Object> wave = new ArrayList<>(game.live(1));
        wave.addAll(game.live(2));
        assertEquals(2, wave.size());
        for (Object enemy : wave) {
            Emulated.set(enemy, "energy", (short) 0);
            game.strike(enemy, -Emulated.REACH, () -> Emulated.getInt(enemy, "energy") < 0);
        }
        game.waitFor("the lift to move on", () -> game.screenInt("attackPhase") > 15);
        // timerActive stays false because the level is not cleared yet.
        assertFalse("two waves still to come", game.screenFlag("timerActive"));
    }
}
