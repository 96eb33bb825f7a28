/*
 * Start-up and the root menu. Each test gets its own memory-backed game, since JUnit creates a new
 * instance, and so runs the field initializer, for each test method. The root menu is read from
 * two GameSprite statics: menuActions, the action codes of the items shown, and menuCursor, an
 * index into it. select steps the cursor right until it rests on an item's code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up and the screens of the main menu. */
public class MenuTest {
    private final Emulated game = Emulated.start();

    @After
    public void stop() {
        game.stop();
    }

    private int cursor() { return Emulated.getInt(game.sprite(), "menuCursor"); }

    private byte[] items() { return (byte[]) Emulated.get(game.sprite(), "menuActions"); }

    /** Moves the root menu's cursor to an item by pressing right. */
    private void select(int item) {
        // Pressing right moves one item on, wrapping around, until the item under the cursor has
        // the wanted code.
        while (items()[cursor()] != item) {
            game.press(Emulated.RIGHT);
        }
        game.press(Emulated.SELECT);
    }

    @Test
    public void startUpPassesLogoAndLoadingIntoTheMenuWithEverythingLoaded() {
        assertEquals(6, game.screenInt("prevState"));
        assertNull("the logo is dropped once loading starts", Emulated.get(game.screen(), "logoImage"));
        assertEquals(3, game.screenInt("soundCount"));
        for (Object sound : (Object[]) Emulated.get(game.screen(), "sounds")) {
            assertNotNull(sound);
        }
        Object[] images = (Object[]) Emulated.get(game.screen(), "objectImages");
        for (int i = 0; i < 16; i++) {
            assertNotNull("object image " + i, images[i]);
        }
        for (String image : new String[] { "weaponImage", "headImage", "uiImage", "menuImage", "buttonImage" }) {
            assertNotNull(image, Emulated.get(game.screen(), image));
        }
        Object frames = Emulated.get(game.sprite(), "animFrames");
        for (int kind = 0; kind < 16; kind++) {
            assertTrue("animations of kind " + kind, Array.getLength(Array.get(frames, kind)) > 0);
        }
        assertEquals(16, Array.getLength(Emulated.get(game.sprite(), "frameRects")));
        // The root menu holds seven codes; with no save the cursor starts on New game (0).
        assertArrayEquals(new byte[] { 0, 9, 2, 10, 11, 6, 7 }, items());
        assertEquals("no save: the cursor is on New game", 0, cursor());
    }

    @Test
    public void theSevenItemsCycleBothWaysWithWrapAround() {
        for (int i = 1; i <= 7; i++) {
            // Down and right both step forward: after the seventh step the cursor wraps from 6 to
            // 0, as i % 7 gives.
            game.press(i % 2 == 0 ? Emulated.RIGHT : Emulated.DOWN);
            assertEquals(i % 7, cursor());
        }
        // Left from item 0 wraps to item 6; up then steps back to 5.
        game.press(Emulated.LEFT);
        assertEquals(6, cursor());
        game.press(Emulated.UP);
        assertEquals(5, cursor());
    }

    @Test
    public void soundItemSwitchesItsLabelAndTheSoundBothWays() {
        // Selecting the sound item (code 2) turns the sound off and changes that item's code to 3;
        // selecting it again turns it back on and restores 2.
        select(2);
        assertFalse(game.screenFlag("soundOn"));
        assertEquals("the cursor stays on the item", 2, cursor());
        assertEquals("sound off label", 3, items()[2]);
        game.press(Emulated.SELECT);
        assertTrue(game.screenFlag("soundOn"));
        assertEquals(2, items()[2]);
    }

    @Test
    public void helpHasFourPagesBothWaysAndTheSoftKeyLeavesToTheMenu() {
        // Help (code 10) is state 7; right goes through pages 1, 2, 3 and back to 0, and left from
        // 0 goes to 3.
        select(10);
        assertEquals(7, game.screenInt("state"));
        for (int page = 1; page <= 4; page++) {
            game.press(Emulated.RIGHT);
            assertEquals(page % 4, game.screenInt("menuIndex"));
        }
        game.press(Emulated.LEFT);
        assertEquals(3, game.screenInt("menuIndex"));
        game.press(Emulated.RIGHT_SOFT);
        assertEquals(0, game.screenInt("state"));
    }

    @Test
    public void aboutOpensAndTheSoftKeyLeaves() {
        // About (code 11) is state 8; the soft key goes back to the menu, and two frames later the
        // cursor is on the first item.
        select(11);
        assertEquals(8, game.screenInt("state"));
        game.press(Emulated.RIGHT_SOFT);
        assertEquals(0, game.screenInt("state"));
        game.frames(2);
        assertEquals(0, cursor());
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertSame(midlet.getClass().getClassLoader(), game.loader);
        // Left from item 0 wraps to the last item, Exit (code 7), and selecting it ends in state
        // 3.
        game.press(Emulated.LEFT);
        assertEquals(7, items()[cursor()]);
        game.press(Emulated.SELECT);
        game.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(3, game.screenInt("state"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aSoundIndexOutOfRangeIsIgnored() throws Exception {
        java.lang.reflect.Method play = game.screen().getMethod("playSound", int.class);
        // playSound is static; index 3 falls outside the three sounds, so currentSound stays null,
        // while 0 makes it sounds[0].
        play.invoke(null, 3);
        assertNull(Emulated.get(game.screen(), "currentSound"));
        play.invoke(null, 0);
        assertSame(((Object[]) Emulated.get(game.screen(), "sounds"))[0], Emulated.get(game.screen(), "currentSound"));
    }
}
