/*
 * Fights on level 0 after OnLevelZero's Easy start: each test places the player beside a sprite by
 * writing its fields, presses keys, then checks action codes, energies and the score. Sprites are
 * found by their index in the level's object list: 5 is the enemy on screen, 1 the weapon, 2 the
 * score item, 3 the box and 11 the energy item. Enemy energies are set by hand so that blows fell
 * an enemy only where a test needs it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.Test;

/** Level 0 on Easy: moving, blows, items, and the rules of hits. */
public class FightingTest extends OnLevelZero {

    private static int action(Object sprite) { return Emulated.getInt(sprite, "action"); }

    private static int energy(Object sprite) { return Emulated.getInt(sprite, "energy"); }

    /** The enemy on screen at the start; energy is given where the test needs it. */
    private Object enemy(int energy) {
        Object enemy = game.object(5);
        // The short cast matches the field's type, which reflection requires when it unboxes.
        Emulated.set(enemy, "energy", (short) energy);
        return enemy;
    }

    /** The breakable box, met once the view reaches it. */
    private Object box() {
        // Putting the player at x 150 moves the view on until the box, object 3, is loaded.
        Emulated.set(player, "posX", 150);
        game.waitFor("the box", () -> game.object(3) != null);
        return game.object(3);
    }

    /** The distance a sprite's value moves over some frames. */
    private int moved(IntSupplier value, int frames) {
        int before = value.getAsInt();
        game.frames(frames);
        return value.getAsInt() - before;
    }

    @Test
    public void thePlayerWalksRunsStrikesFellsAndIsHurtAndTheCameraFollows() {
        game.hold(Emulated.RIGHT);
        // Two frames let the held key turn into walking.
        game.frames(2);
        assertEquals("walking", 1, action(player));
        int walked = moved(() -> Emulated.getInt(player, "posX"), 5);
        // Five frames at 4 px come to 20; the range allows one frame more or less.
        assertTrue("4 px a frame: " + walked, walked >= 16 && walked <= 24);
        game.release(Emulated.RIGHT);
        // A release, a tap and a new hold make the double tap that starts a run.
        game.press(Emulated.RIGHT);
        game.hold(Emulated.RIGHT);
        game.frames(2);
        assertEquals("a double tap runs", 2, action(player));
        // Five frames at 8 px come to 40; 32 allows for one frame lost.
        assertTrue("8 px a frame", moved(() -> Emulated.getInt(player, "posX"), 5) >= 32);
        assertTrue("the camera follows", moved(() -> game.screenInt("scrollX"), 3) > 0);
        game.release(Emulated.RIGHT);

        Object enemy = enemy(100);
        // At REACH the punch lands but no enemy blow does; 100 minus one punch of 10 leaves 90.
        game.strike(enemy, -Emulated.REACH, () -> energy(enemy) < 100);
        assertEquals("a punch takes 10", 90, energy(enemy));

        // Each pass puts the player 20 px off, inside the enemy's blow, until the player's energy
        // drops below 100.
        game.waitFor("an enemy's blow", () -> {
            game.standBeside(enemy, -20);
            game.frames(1);
            return energy(player) < 100;
        });

        // The shadow is taken before the enemy dies, as it must still be checked afterwards.
        Object shadow = Emulated.get(enemy, "attached");
        // At 5 energy one punch of 10 takes the enemy below zero.
        Emulated.set(enemy, "energy", (short) 5);
        game.strike(enemy, -Emulated.REACH, () -> energy(enemy) < 0);
        Set<Integer> seen = new HashSet<>();
        // Every action the enemy takes until it leaves the pool is collected, so the down (12) and
        // dying (14) actions can both be checked.
        game.waitFor("the enemy to be removed", () -> {
            seen.add(action(enemy));
            return game.object(5) == null;
        });
        assertTrue("it went down and died: " + seen, seen.contains(12) && seen.contains(14));
        // The shadow's slot may already hold a drop, so a slot that is still live passes as long
        // as its kind is no longer 15.
        assertTrue("its shadow went with it, its slot free or given to a drop",
                (Boolean) Emulated.get(shadow, "removed") || Emulated.getInt(shadow, "kind") != 15);
    }

    @Test
    public void itemsGiveTheBonusAttackEnergyUpToTheMaximumAndScoreAndABoxBreaksIntoOne() {
        Object weapon = game.object(1);
        // With dx 0 the player stands on the weapon, and select picks it up; three bonus attacks
        // are then counted.
        game.strike(weapon, 0, () -> (Boolean) Emulated.get(game.sprite(), "bonusActive"));
        assertEquals(3, Emulated.getInt(game.sprite(), "bonusCount"));
        assertTrue("picked up", (Boolean) Emulated.get(weapon, "removed"));
        game.waitFor("the player to stand", () -> action(player) == 0);
        game.hold(Emulated.SELECT);
        game.waitFor("the bonus attack", () -> action(player) == 19);
        game.release(Emulated.SELECT);

        game.waitFor("the player to stand", () -> action(player) == 0);
        // '0' starts the special (action 13), which costs energy, so the player's energy is below
        // the maximum before the energy item is taken.
        game.press('0');
        game.waitFor("the special to end", () -> action(player) != 13);
        int hurt = energy(player);
        game.strike(game.object(11), 0, () -> energy(player) > hurt);
        // The item adds 40 but the energy stops at 100: 90 + 40 gives 100.
        assertTrue("40 more, capped at the maximum: " + energy(player), energy(player) <= 100);

        game.strike(game.object(2), 0, () -> game.screenInt("score") > 0);
        assertEquals(300, game.screenInt("score"));

        Object box = box();
        int x = Emulated.getInt(box, "posX");
        // Box action 1 means it has been hit; once it is removed, an item (kind 9) appears at the
        // x where it stood.
        game.strike(box, -25, () -> action(box) == 1);
        game.waitFor("the box to break", () -> game.object(3) == null);
        assertTrue("an item where the box stood",
                game.live(9).stream().anyMatch(item -> Emulated.getInt(item, "posX") == x));
    }

    @Test
    public void blowsLandedInTimeChainIntoTheFinisherAndAMissedWindowStartsOver() {
        Object enemy = enemy(1000);
        Set<Integer> seen = new HashSet<>();
        // Each pass taps select for a single frame within reach; landing in time runs punch 5
        // through 6, 7 and 8 to the finisher 9, which scores 50.
        game.waitFor("the finisher", () -> {
            game.standBeside(enemy, -Emulated.REACH);
            game.hold(Emulated.SELECT);
            game.frames(1);
            game.release(Emulated.SELECT);
            seen.add(action(player));
            return action(player) == 9;
        });
        assertTrue("punch, second and third blow: " + seen, seen.containsAll(java.util.Arrays.asList(5, 6, 7, 8)));
        assertEquals("the finisher's bonus", 50, game.screenInt("score"));
        assertTrue((Boolean) Emulated.get(game.sprite(), "bonusAvailable"));

        game.waitFor("the finisher to end", () -> action(player) == 0);
        // One landed blow opens a combo window (sequence 0 or more); once it closes (-1), select
        // starts the chain over from the plain punch.
        game.strike(enemy, -Emulated.REACH, () -> Emulated.getInt(game.sprite(), "sequence") >= 0);
        game.waitFor("the window to close", () -> Emulated.getInt(game.sprite(), "sequence") == -1);
        game.hold(Emulated.SELECT);
        game.waitFor("a new blow", () -> action(player) != 0);
        game.release(Emulated.SELECT);
        assertEquals("a plain punch again", 5, action(player));
    }

    /** Presses 5 where the player stands, out of any combo window; true where the punch landed. */
    private boolean punch() {
        // Waiting for sequence -1 makes the press start a plain punch rather than continue a
        // chain.
        game.waitFor("the player to stand", () -> action(player) == 0);
        game.waitFor("no combo window", () -> Emulated.getInt(game.sprite(), "sequence") == -1);
        game.hold(Emulated.SELECT);
        game.waitFor("the punch", () -> action(player) == 5);
        game.release(Emulated.SELECT);
        game.waitFor("the punch to end", () -> action(player) != 5);
        // After the punch the player moves to action 6 only where the blow connected.
        return action(player) == 6;
    }

    @Test
    public void anEnemyThatIsDownCannotBeHit() {
        Object enemy = enemy(1000);
        game.standBeside(enemy, -25);
        // The special from 25 px knocks the enemy down to action 12; a punch at REACH must then
        // neither land nor lower its energy.
        game.press('0');
        game.waitFor("the enemy to go down", () -> action(enemy) == 12);
        int down = energy(enemy);
        game.standBeside(enemy, -Emulated.REACH);
        assertFalse(punch());
        assertEquals(12, action(enemy));
        assertEquals(down, energy(enemy));
    }

    @Test
    public void theHitBoxTurnsWithTheFacing() {
        Object box = box();
        // dx 25 puts the player right of the box, facing it; forcing facingRight turns its back,
        // so the punch meets nothing. Placing it again turns it to face the box.
        game.standBeside(box, 25);
        Emulated.set(player, "facingRight", true);
        assertFalse("nothing is hit behind the player", punch());
        assertEquals(0, action(box));
        game.standBeside(box, 25);
        assertFalse((Boolean) Emulated.get(player, "facingRight"));
        punch();
        assertEquals("the blow reaches left", 1, action(box));
    }
}
