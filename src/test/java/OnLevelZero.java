/*
 * Each test instance starts a memory-backed game; @Before opens level 0 on Easy and keeps the
 * player sprite, and @After ends the loop.
 */
import org.junit.After;
import org.junit.Before;

/** A fresh start, then a new game on Easy: level 0 in play. */
abstract class OnLevelZero {
    final Emulated game = Emulated.start();
    Object player;

    @Before
    public void play() {
        game.newGame(0);
        player = game.player();
    }

    @After
    public void stop() {
        game.stop();
    }
}
