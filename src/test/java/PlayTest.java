/*
 * Play on level 0 after OnLevelZero's Easy start. The game's run and freeze are judged by its
 * fields: paused and frozen, and an animation position made of the player's step and frameTick.
 * The tests drive the pause menu and its skip key sequence, hide the canvas behind another screen,
 * and let an enemy take the last life.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play on level 0: the pause menu, the skip sequence, leaving the screen, and losing. */
public class PlayTest extends OnLevelZero {

    private boolean frozen() { return (Boolean) Emulated.get(game.sprite(), "frozen"); }

    /** The player's animation position, which only moves while the game runs. */
    private String animation() {
        // step and frameTick are joined into one string, so a change in either counts as animating
        // over six frames.
        return Emulated.getInt(player, "step") + "/" + Emulated.get(player, "frameTick");
    }

    private boolean animates() {
        String before = animation();
        game.frames(6);
        return !before.equals(animation());
    }

    @Test
    public void losingTheLastLifeShowsTheFailedScreenAndFiveReturnsToTheMenu() {
        Object enemy = game.object(5);
        // With no lives left and 1 energy, one enemy blow ends the game: lives drops to -1 and
        // state 5 shows.
        Emulated.set(game.screen(), "lives", 0);
        Emulated.set(player, "energy", (short) 1);
        game.waitFor("the failed screen", () -> {
            game.standBeside(enemy, -20);
            game.frames(1);
            return game.screenInt("state") == 5;
        });
        assertEquals(-1, game.screenInt("lives"));
        game.frames(21);
        game.press(Emulated.SELECT);
        assertEquals(0, game.screenInt("state"));
    }

    @Test
    public void theLeftSoftKeyFreezesPlayContinueResumesAndMainMenuLeaves() {
        game.press(Emulated.LEFT_SOFT);
        assertTrue(game.screenFlag("paused"));
        assertTrue(frozen());
        assertFalse("frozen", animates());
        game.press(Emulated.SELECT);
        assertFalse(game.screenFlag("paused"));
        assertFalse(frozen());
        assertTrue("running again", animates());

        game.press(Emulated.LEFT_SOFT);
        // In the pause menu, one right reaches Main menu and two reach Help (state 7), which goes
        // back to the paused game.
        game.press(Emulated.RIGHT);
        game.press(Emulated.SELECT);
        assertEquals(0, game.screenInt("state"));
        assertFalse(frozen());
        assertArrayEquals(new byte[] { 0, 9, 2, 10, 11, 6, 7 }, (byte[]) Emulated.get(game.sprite(), "menuActions"));
    }

    @Test
    public void helpFromThePauseMenuLeavesToThePausedGame() {
        game.press(Emulated.LEFT_SOFT);
        game.press(Emulated.RIGHT);
        game.press(Emulated.RIGHT);
        game.press(Emulated.SELECT);
        assertEquals(7, game.screenInt("state"));
        game.press(Emulated.RIGHT_SOFT);
        assertEquals(2, game.screenInt("state"));
        assertTrue(game.screenFlag("paused"));
        assertTrue(frozen());
    }

    @Test
    public void theSkipSequenceSkipsTheLevelAndRefillsAndAKeyOutOfOrderClearsIt() {
        game.press(Emulated.LEFT_SOFT);
        // '1' where '3' belongs resets keySequenceBits to 0, so the whole sequence must start
        // again.
        game.press('#');
        game.press('*');
        game.press('1');
        assertEquals("out of order", 0, Emulated.getInt(game.sprite(), "keySequenceBits"));
        assertFalse(game.screenFlag("skipEnabled"));
        for (char key : "#*31".toCharArray()) {
            game.press(key);
        }
        assertTrue(game.screenFlag("skipEnabled"));
        game.press(Emulated.SELECT);

        // With skipping on, '0' (the special) costs 10 of 100 energy; '*' then sets 30 lives and a
        // full 100 energy, and '#' skips the level to the cleared screen (state 4).
        game.press('0');
        assertEquals(90, Emulated.getInt(player, "energy"));
        game.press('*');
        assertEquals(30, game.screenInt("lives"));
        assertEquals(100, Emulated.getInt(player, "energy"));
        game.press('#');
        assertEquals("level skipped", 4, game.screenInt("state"));
    }

    @Test
    public void leavingTheScreenDuringPlayOpensThePauseMenuOnReturn() {
        Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Another Displayable hides the canvas, as a call would; once the canvas is shown again
        // the game pauses and freezes, and stays in state 2.
        display.setCurrent(new Form("call"));
        game.waitFor("the call", () -> display.getCurrent() != canvas);
        display.setCurrent(canvas);
        game.waitFor("the pause menu", () -> game.screenFlag("paused") && frozen());
        assertEquals(2, game.screenInt("state"));
    }
}
