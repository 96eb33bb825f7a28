/*
 * Drives every pooled game object: player, enemies, projectiles, pickups, obstacles, helpers and a
 * menu controller share this class and differ by kind. Each tick update dispatches on kind to a
 * think method that runs an action state machine; then clampMotion and avoidBlocks trim velX and
 * velY before they are added to the position. draw paints the current animation frame from part
 * tables and advances the animation unless frozen is set. Combat runs through knockbackNearby,
 * attackNearby and pushNearby into onHit, which reads static reaction tables and the shared combo
 * and bonus state. allocateTables, loadRects and loadFrames must fill the frame tables before any
 * setAction or draw call.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Instances are reused from GameScreen.pool, which every loop here scans as 30 slots. clearState
 * marks a slot removed, and each scan skips removed entries. Static fields hold the frame tables,
 * the player reference and the combo, bonus, spawn-script and menu state that all instances share.
 */
public final class GameSprite {
    /**
     * Selects follow-up actions. Enemy action 8 ends in action 9 when this is 1, or in action 10
     * when it is 2. The player's third combo step plays action 9 when it is 0 and action 10
     * otherwise. Player action 10 ends in action 11 only when it is 2.
     */
    public static byte variant = 0;
    /**
     * Per kind, the way the art faces: 0 for art drawn facing right, 1 for art facing left. draw
     * mirrors the frame when (facingRight ? 0 : 1) differs from this entry, so kind 0 facing left
     * gives 1 != 0 and is mirrored.
     */
    public byte[] dirTable = { 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Starting energy, indexed [stageIndex][kind]. The rows match stageIndex 0..2, chosen by menu
     * items 12..14. The player column stays 100 in every row while enemy columns scale, so kind 6
     * gets 500, 1000 or 2000. Kinds 7 and up start at 0.
     */
    public static final short[][] energyTable = new short[][] {
            { 100, 100, 100, 100, 100, 100, 500, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 100, 200, 200, 200, 200, 200, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 100, 400, 400, 400, 400, 400, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * World coordinates in pixels. draw subtracts the camera offset, and posY also serves as the
     * depth lane that inRange compares.
     */
    public int posX;
    public int posY;
    public boolean facingRight;
    /**
     * Selects the think method in update, the row of every per-kind table, and the damage and
     * reaction rules. Kinds 7 and 8 block movement in avoidBlocks, 9 and 14 are collected by
     * collectItems, 15 is the attached helper and 26 runs the menu.
     */
    public int kind;
    /**
     * Identifies one placed instance for the level scripts. setKind sets it to -1, and respawn
     * makes a kind 0 sprite the player only when it is 0 or more.
     */
    public int subKind;
    /**
     * The current player sprite, set by respawn. Enemy logic, knockbackNearby and inRange read its
     * fields directly, so it must be set before any enemy thinks.
     */
    public static GameSprite player;
    /**
     * Kind 15 helper taken from the pool by attachHelper. syncAttached copies this sprite's
     * position to it on each think, and destroy releases it for every kind but 0.
     */
    public GameSprite attached = null;
    /**
     * Hit points. Damage is subtracted in onHit, and the death branches test energy < 0, so a
     * sprite left at exactly 0 still gets up. clearState sets it to -1.
     */
    public short energy;
    /**
     * True while the pool slot is free. clearState sets it, and all pool scans skip such entries.
     */
    public boolean removed;
    /**
     * Shared pause switch. While it is true, draw keeps painting but no animation advances. The
     * pause menu sets it and resetMenu clears it.
     */
    public static boolean frozen = false;
    /**
     * Per-tick movement in pixels, added to the position at the end of update after clampMotion
     * and avoidBlocks may zero it. setAction zeroes both values on a real action change.
     */
    private int velX;
    private int velY;
    /**
     * Fifteen bytes filled from a saved record by loadState and reset to -1 by clearState.
     */
    private byte[] timers;
    /**
     * Current animation index into animFrames[kind]; it is also the state of the think method's
     * state machine.
     */
    public int action;
    /**
     * Frame index into frameParts[kind] for the current step. A value of -1 stops advanceFrame.
     */
    private int frame;
    /**
     * Position within the action's animation, from 0 to animLengths - 1. Think methods test it to
     * time hits and movement.
     */
    private int step;
    /**
     * Ticks spent on the current step. A negative value halts advanceFrame.
     */
    private byte frameTick;
    /**
     * Set by setAction when the last step's duration is 0. advanceFrame then holds the last step
     * instead of wrapping to step 0.
     */
    private boolean loops;
    /**
     * Set once the animation runs past its last step, and cleared only by setAction. Think methods
     * poll it to chain actions. It stays true while the same action keeps running, so later ticks
     * still report it.
     */
    public boolean animEnded;
    /**
     * Cached box (left, top, right, bottom) relative to posX and posY, rebuilt by computeHitBox
     * for the current frame and facing.
     */
    private byte[] hitBox;
    private byte phase;
    private int tick;
    /**
     * Labels indexed by menu item code 0..17. drawMenu shows the one for the code under the
     * cursor.
     */
    private static final String[] menuLabels = new String[] { "\u65b0\u6e38\u620f", "\u5bf9\u6218\u6a21\u5f0f",
            "\u97f3\u6548 \u5f00", "\u97f3\u6548 \u5173", "\u9707\u52a8 \u5f00", "\u9707\u52a8 \u5173",
            "\u9ad8\u5206\u699c", "\u9000\u51fa", "\u4e3b\u83dc\u5355", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be", "\u666e\u901a\u6a21\u5f0f", "\u8bb0\u65f6\u6a21\u5f0f",
            "\u6280\u80fd\u7cfb\u7edf" };
    /**
     * Index into menuActions of the highlighted item. wrapIndex keeps it inside the list.
     */
    private static int menuCursor = 0;
    /**
     * Codes of the menu now shown, rebuilt by remapMenu. selectMenuItem switches on the code, and
     * drawMenu uses it as the menuLabels index.
     */
    private static byte[] menuActions = null;
    /**
     * Which list enterMenu builds: 0 uses rootMenu, 1 gameMenu, 2 resultMenu (opened during play
     * by key 25, which pauses) and 3 helpMenu.
     */
    private static int menuState = 0;
    /**
     * Item codes of the first menu. Code 2 is the sound toggle, which remapMenu swaps for 3 while
     * sound is off.
     */
    private static final byte[] rootMenu = new byte[] { 0, 9, 2, 10, 11, 6, 7 };
    /**
     * Item codes for menuState 3.
     */
    private static final byte[] helpMenu = new byte[] { 8, 15, 16, 1 };
    /**
     * Item codes for menuState 2, the list opened during play.
     */
    private static final byte[] resultMenu = new byte[] { 9, 8, 10, 2, 7 };
    /**
     * Codes 12..14 start a game with stageIndex 0..2. Code 8 switches GameScreen to state 0.
     */
    private static final byte[] gameMenu = new byte[] { 12, 13, 14, 8 };
    private String label;
    /**
     * Source rectangles per image sheet, four shorts each: x, y, width and height. drawSprite
     * finds a rectangle at index rect * 4 in the row of its sheet.
     */
    private static short[][] frameRects;
    /**
     * Per kind, nine bytes per frame. Byte 0 holds the low six flag bits, bytes 1..4 hold the hit
     * box (left, top, right, bottom) read by computeHitBox, and bytes 5..8 hold a second box.
     */
    private static byte[][] frameData;
    /**
     * Per kind and frame, four bytes per drawn part: rectangle index, flags, x offset and y
     * offset. The flags hold the sheet number in the top five bits and horizontal flip, vertical
     * flip and rotation in the low three.
     */
    private static byte[][][] frameParts;
    /**
     * Per kind and animation, two bytes per step: the frame index, then the duration in ticks. A
     * last-step duration of 0 makes the animation hold on its last step.
     */
    private static byte[][][] animFrames;
    /**
     * Step count of each animation, per kind.
     */
    private static byte[][] animLengths;
    private static byte[][] animFlags;
    private static short[][] animRects;
    /**
     * Set, together with bonusStart, when the third combo step fires.
     */
    public static boolean bonusAvailable = false;
    public static long bonusStart = 0L;
    /**
     * Enemy pacing counter. Below zero it counts up through idle ticks, above zero it counts down
     * the ticks left in a move, and at 0 thinkNormal picks the next move.
     */
    private int waitTimer = -1;
    /**
     * 1 after a vertical move and 0 after a horizontal one; it changes the odds of the next
     * horizontal move.
     */
    private int turnCount = 0;
    /**
     * Per scripted slot, raised when a triggered enemy starts its action. thinkSecondary then
     * starts the kind 7 partner with the matching subKind and clears the flag again.
     */
    public static int[] spawnFlags = new int[20];
    /**
     * Per scripted slot, set once the trigger has fired so it never fires twice. On levels 5, 6
     * and 10 a full set also sends the scripted enemies running off to the right.
     */
    public static int[] spawnDone = new int[20];
    public static boolean alert = false;
    /**
     * Direction of the last movement key: 0 up (key 20), 1 down (21), 2 left (22) and 3 right
     * (23). Walk and run read it to set velocity.
     */
    private static byte lastPick = 0;
    /**
     * Combo state, where -1 is idle. onHit sets 0 when a player action 6 lands, 10 when action 7
     * lands during 0..2, and 15 when action 8 lands during 10..12. Each window expires after the
     * player spends a few ticks in actions 0..2.
     */
    public static int sequence = 0;
    private static int scratch = 0;
    /**
     * Set by knockbackNearby when a bonus attack lands. The next onHit on an enemy consumes it and
     * spends one bonusCount.
     */
    private static boolean pendingDecr = false;
    /**
     * Ticks spent by a kind 7 sprite in action 3.
     */
    private int waitCount = 0;
    /**
     * bonusActive, bonusCount and bonusKind describe a kind 14 pickup: three uses of action 19, 20
     * or 21, picked by the pickup's action. Each enemy hit costs one use, and bonusActive clears
     * when bonusCount drops below 1.
     */
    public static boolean bonusActive = false;
    public static int bonusCount = 0;
    public static int bonusKind = 0;
    /**
     * Per kind, the enemy actions that reactionIndices can select. Row 0 is empty because onHit
     * only reads this table for kinds 1..6.
     */
    public static final int[][] reactionActions = new int[][] { new int[0], { 5, 6, 7, 8, 11, 9, 10 },
            { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 },
            { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 } };
    /**
     * Each of the twelve player actions in row 0 has its own step row, so the table holds 13 rows.
     * A new player action needs a row here and a matching entry in every kind of reactionIndices.
     */
    public static final int[][] reactionTriggers = new int[][] { { 3, 4, 6, 7, 8, 9, 10, 11, 13, 19, 20, 21 }, { 3, 4, 5 },
            { 2, 3, 4, 5 }, { 0, 1 }, { 2, 3, 4 }, { 2, 3, 4 }, { 3, 4, 5 }, { 3, 4 }, { 2, 3 }, { -1 }, { 2, 3, 4 },
            { 2, 3, 4 }, { 2, 3, 4 } };
    /**
     * Indexed [kind][player action index][step index]; each value picks an entry of
     * reactionActions[kind].
     */
    public static final int[][][] reactionIndices = new int[][][] {
            new int[0][],
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
            new int[][] { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 },
                    { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } } };
    /**
     * Row 0 lists kinds; row i + 1 lists the actions during which that kind cannot be hit, as read
     * by isHittable.
     */
    private static int[][] immuneActions = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
            { 3, 4, 9, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24 }, { 9, 10, 11, 12, 13, 14 },
            { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 },
            { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 }, new int[0], new int[0], new int[0] };
    /**
     * Body widths per kind for avoidCollision: the player is 30 wide, kind 7 is 32 and kind 8 is
     * 30. Every other kind has width 0.
     */
    private static byte[] bodySizes = new byte[] { 30, 0, 0, 0, 0, 0, 0, 32, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0 };
    /**
     * Progress bits of the pause-menu key sequence #, *, 3, 1. All four set raises
     * GameScreen.skipEnabled.
     */
    private static int keySequenceBits = 0;

    /**
     * timers gets room for the 15 bytes that loadState may copy.
     */
    public GameSprite() {
        this.tick = 0;
        this.label = null;
        this.phase = 0;
        this.timers = new byte[15];
    }

    /**
     * Sets action directly without rebuilding frame or hit box. A following setAction with the
     * same action therefore needs restart true, as attachHelper passes.
     */
    public final void setKind(int kind) {
        this.subKind = -1;
        this.kind = kind;
        this.action = 0;
    }

    /**
     * Record layout from offset: 2 skipped bytes, kind, action, one further byte, a timer count,
     * x and y as unsigned shorts, 8 skipped bytes, then the timer bytes. The timer count must be
     * at most 15, the size of timers. facingRight comes from the kind, not from the record.
     */
    public final void loadState(byte[] bytes, int offset) {
        offset += 2;
        this.kind = bytes[offset++];
        this.action = bytes[offset++];
        ++offset;
        this.facingRight = (this.kind == 0);
        final byte timerCount = bytes[offset++];
        this.posX = GameScreen.readUnsignedShort(bytes, offset);
        offset += 2;
        this.posY = GameScreen.readUnsignedShort(bytes, offset);
        offset += 2;
        offset += 8;
        if (timerCount > 0) {
            // A zero or negative count copies nothing.
            System.arraycopy(bytes, offset, this.timers, 0, timerCount);
        }
    }

    /**
     * Starts animation action. -1 is ignored, and the current action restarts only when restart is
     * true, so calling this every tick with the same action keeps both the animation and the velocity. A
     * real change resets timing, frame, hit box and velocity, so velocity must be set after this
     * call.
     */
    public final void setAction(final int action, final boolean restart) {
        if (action == -1 || (action == this.action && !restart)) {
            return;
        }
        this.tick = 0;
        this.animEnded = false;
        this.action = action;
        this.step = 0;
        // The player's action 12 starts on step 2, skipping its first two steps.
        if (this.kind == 0 && this.action == 12) {
            this.step = 2;
        }
        this.frameTick = 0;
        // A missing animation throws inside frameIndexAt and is only printed; the action and step
        // already set stay as they are.
        try {
            this.frame = frameIndexAt(this.action, this.step, this.kind);
            this.loops = false;
            this.computeHitBox();
            this.velX = 0;
            this.velY = 0;
            // Example: with 4 steps the last duration sits at animFrames[kind][action][7], and 0
            // there sets loops.
            final int lastStep = animLengths[this.kind][this.action] - 1;
            if (animFrames[this.kind][this.action][lastStep * 2 + 1] == 0) {
                this.loops = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by draw once per painted frame. It counts ticks on the current step and moves on when
     * frameTick reaches the step duration, so a duration of 3 shows a step for three draws. Past
     * the last step it wraps to 0, or holds the last step when loops is set, and sets animEnded
     * either way. Each new step refreshes the frame and the hit box.
     */
    private final void advanceFrame() {
        if (this.frame == -1) {
            return;
        }
        if (this.frameTick < 0) {
            return;
        }
        ++this.frameTick;
        byte duration = animFrames[this.kind][this.action][this.step * 2 + 1];
        // Fixed two-tick steps override the table for player actions 13, 16, 18 and 22, for
        // actions 11 and 13 of kinds 1..6, for steps 0..3 of player action 11, for steps 0..2 of
        // kind 1..2 action 10, and for all of kind 8.
        if (this.kind == 0 && (this.action == 16 || this.action == 18 || this.action == 13 || this.action == 22)) {
            duration = 2;
        }
        if (this.kind > 0 && this.kind < 7 && (this.action == 11 || this.action == 13)) {
            duration = 2;
        }
        if (this.kind == 0 && this.action == 11
                && (this.step == 0 || this.step == 1 || this.step == 2 || this.step == 3)) {
            duration = 2;
        }
        if ((this.kind == 1 || this.kind == 2) && this.action == 10
                && (this.step == 0 || this.step == 1 || this.step == 2)) {
            duration = 2;
        }
        if (this.kind == 8) {
            duration = 2;
        }
        if (this.frameTick < duration) {
            return;
        }
        ++this.step;
        // Example: with 4 steps and no looping, once step 3 has run its duration the step becomes
        // 0 and animEnded is set.
        final int lastStep = animLengths[this.kind][this.action] - 1;
        if (this.step > lastStep) {
            if (this.loops) {
                this.step = lastStep;
            } else {
                this.step = 0;
            }
            this.animEnded = true;
        }
        this.frame = frameIndexAt(this.action, this.step, this.kind);
        this.computeHitBox();
        this.frameTick = 0;
    }

    /**
     * Draws relative to the camera offset (cameraX, cameraY), 16 pixels above posY; lowered moves
     * the frame 20 pixels down. The frame is mirrored when the facing differs from the art's direction in
     * dirTable.
     */
    public final void draw(final int cameraX, final int cameraY, final boolean lowered) {
        try {
            final boolean mirrored = (this.facingRight ? 0 : 1) != this.dirTable[this.kind];
            this.drawFrame(this.posX - cameraX, this.posY - cameraY - 16, mirrored, false, this.frame, this.phase, lowered, this.kind);
            // The frame just painted is the current one. Because advancing comes afterwards, a new
            // action shows its step 0 for at least one draw.
            if (!frozen) {
                this.advanceFrame();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the shared hitBox from the current frame's box in frameData. When the sprite faces
     * against its art, the box is mirrored about posX: left and right swap and change sign, so
     * left -10 and right 6 become left -6 and right 10. Top and bottom never change. The returned
     * array is the field itself, rebuilt on every call.
     */
    private final byte[] computeHitBox() {
        // asDrawn is true when the sprite faces the way its art is drawn, per dirTable. This is the
        // opposite of the flip test in draw.
        final boolean asDrawn = (this.facingRight ? 0 : 1) == this.dirTable[this.kind];
        if (this.hitBox == null) {
            this.hitBox = new byte[4];
        }
        try {
            final byte[] data = frameData[this.kind];
            // Frames without box data leave the previous values. A new hitBox starts all zero,
            // which hitTest treats as no box.
            if (this.frame != -1 && data != null && data.length != 0) {
                this.hitBox[1] = data[this.frame * 9 + 1 + 1];
                this.hitBox[3] = data[this.frame * 9 + 1 + 3];
                if (!asDrawn) {
                    this.hitBox[0] = (byte) (-data[this.frame * 9 + 1 + 2]);
                    this.hitBox[2] = (byte) (-data[this.frame * 9 + 1 + 0]);
                } else {
                    this.hitBox[0] = data[this.frame * 9 + 1 + 0];
                    this.hitBox[2] = data[this.frame * 9 + 1 + 2];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.hitBox;
    }

    public final void setFacingRight(final boolean facingRight) {
        if (this.facingRight != facingRight) {
            this.facingRight = facingRight;
        }
    }

    /**
     * True when the other sprite is in this sprite's lane, as inRange decides, and its box at its
     * own position touches this sprite's box.
     */
    private final boolean overlaps(final GameSprite gameSprite) {
        return this.inRange(gameSprite, false) && this.hitTest(gameSprite.posX, gameSprite.posY,
                gameSprite.computeHitBox(), 0);
    }

    /**
     * Tests box, placed at (x, y), against this sprite's current box, with each side
     * widened by margin pixels.
     */
    private final boolean hitTest(final int x, final int y, final byte[] box, final int margin) {
        // A box whose left equals its right, such as the all-zero box of a frame without box data,
        // never hits.
        if (box[0] == box[2]) {
            return false;
        }
        final byte[] own = this.computeHitBox();
        final int dx = x - this.posX;
        final int dy = y - this.posY;
        // Example with margin 0: this sprite at x 100 with box left -10 and right 10, the other at
        // x 115 with box left -8 and right 8. dx = 15, 15 - 8 = 7 <= 10 and 15 + 8 = 23 >= -10, so
        // the horizontal test passes.
        return dx + box[0] <= own[2] + margin && dy + box[1] <= own[3] + margin
                && dx + box[2] >= own[0] - margin && dy + box[3] >= own[1] - margin;
    }

    /**
     * Restarts the current action and sets starting energy from energyTable by stage and kind. A
     * kind 0 sprite becomes the player and camera target only when subKind is 0 or more.
     */
    public final void respawn() {
        // Restarts even when the action is unchanged, rebuilding the frame, the hit box and zero
        // velocity.
        this.setAction(this.action, true);
        this.energy = energyTable[GameScreen.stageIndex][this.kind];
        switch (this.kind) {
        case 0:
            if (this.subKind >= 0) {
                GameSprite.player = this;
                GameScreen.cameraTarget = this;
                // The player re-enters at world x 40 while keeping its posY.
                this.posX = 40;
                this.attachHelper();
                // resetLife sets the stage's player energy again and raises
                // GameScreen.resetPending.
                this.resetLife();
            }
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            // Enemies get a helper, then action 0. setAction ignores that call when the restart
            // above left them in action 0 already.
            this.attachHelper();
            this.setAction(0, false);
            break;
        }
    }

    /**
     * Refills energy to column 0 of energyTable for the current stage, raises resetPending and
     * clears phase.
     */
    private final void resetLife() {
        this.energy = energyTable[GameScreen.stageIndex][0];
        GameScreen.resetPending = true;
        this.phase = 0;
    }

    /**
     * Releases the attached helper first, except for the player, whose helper stays. Kinds 1..6, 8
     * and 9 then roll for drops. clearState finally marks the slot removed so the pool can reuse
     * it.
     */
    public final void destroy() {
        if (this.attached != null && this.kind != 0) {
            this.attached.destroy();
            this.attached = null;
        }
        if ((this.kind > 0 && this.kind < 7) || this.kind == 8 || this.kind == 9) {
            this.spawnDrops();
        }
        this.clearState();
    }

    /**
     * For kinds 1..2, roll % 10 decides the drop: 0..1 gives kind 14 action 0, 2..3 gives kind 14
     * action 1, 4 gives kind 9 action 1, 5 gives kind 9 action 2, and anything else drops nothing.
     */
    private final void spawnDrops() {
        GameSprite gameSprite = null;
        // One roll decides every branch below; its remainder by 10 selects the drop.
        final int roll = Math.abs(GameScreen.random.nextInt());
        switch (this.kind) {
        case 1:
        case 2:
            if (roll % 10 < 2) {
                gameSprite = GameScreen.spawnObject(14);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(0, false);
            }
            if (roll % 10 < 4 && roll % 10 >= 2) {
                gameSprite = GameScreen.spawnObject(14);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(1, false);
            }
            if (roll % 10 == 4) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(1, false);
            } else if (roll % 10 == 5) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(2, false);
            }
            // On level 12, until the timer starts, each kind 1 or 2 death spawns a replacement of
            // kind 1 or 2 (by roll parity) at posY 180. It appears 60 pixels left of the view when
            // scrollX is above 150, otherwise at the view's right edge.
            if (GameScreen.levelIndex == 12 && !GameScreen.timerActive) {
                gameSprite = GameScreen.spawnObject((roll % 2 == 0) ? 1 : 2);
                if (GameScreen.scrollX > 150) {
                    gameSprite.posX = GameScreen.scrollX - 60;
                } else {
                    gameSprite.posX = GameScreen.scrollX + GameScreen.screenWidth;
                }
                gameSprite.posY = 180;
                gameSprite.setAction(0, false);
                break;
            }
            break;
        // Kind 3 drops kind 14 with action 2 for remainders 0..3, and the same kind 9 items as
        // kinds 1..2 for 4 and 5. On level 8 it is replaced the way kinds 1..2 are on level 12.
        case 3:
            if (roll % 10 < 2) {
                gameSprite = GameScreen.spawnObject(14);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(2, false);
            }
            if (roll % 10 < 4 && roll % 10 >= 2) {
                gameSprite = GameScreen.spawnObject(14);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(2, false);
            }
            if (roll % 10 == 4) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(1, false);
            } else if (roll % 10 == 5) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(2, false);
            }
            if (GameScreen.levelIndex == 8 && !GameScreen.timerActive) {
                gameSprite = GameScreen.spawnObject(3);
                if (GameScreen.scrollX > 150) {
                    gameSprite.posX = GameScreen.scrollX - 60;
                } else {
                    gameSprite.posX = GameScreen.scrollX + GameScreen.screenWidth;
                }
                gameSprite.posY = 180;
                gameSprite.setAction(0, false);
                break;
            }
            break;
        // Kind 4 drops nothing; on level 8 it is replaced while the timer is off.
        case 4:
            if (GameScreen.levelIndex == 8 && !GameScreen.timerActive) {
                gameSprite = GameScreen.spawnObject(4);
                if (GameScreen.scrollX > 150) {
                    gameSprite.posX = GameScreen.scrollX - 60;
                } else {
                    gameSprite.posX = GameScreen.scrollX + GameScreen.screenWidth;
                }
                gameSprite.posY = 180;
                gameSprite.setAction(0, false);
                break;
            }
            break;
        // Defeating kind 6 clears GameScreen.targetSprite. On levels 8 and 12 it also starts the
        // timer, after which thinkNormal destroys every remaining kind 1..6 sprite and the
        // replacement spawns stop.
        case 6:
            GameScreen.targetSprite = null;
            if (GameScreen.levelIndex == 8 || GameScreen.levelIndex == 12) {
                GameScreen.timerActive = true;
                GameScreen.timerStart = System.currentTimeMillis();
                break;
            }
            break;
        // Kind 7 always drops kind 14: action 3 on an even roll, action 6 on an odd one.
        case 7:
            if (roll % 2 == 0) {
                gameSprite = GameScreen.spawnObject(14);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(3, false);
                break;
            }
            gameSprite = GameScreen.spawnObject(14);
            gameSprite.posX = this.posX;
            gameSprite.posY = this.posY;
            gameSprite.setAction(6, false);
            break;
        // Kind 8 always drops kind 9: action 3 for remainders 0..1, action 5 for 2..3 and action 6
        // otherwise.
        case 8:
            if (roll % 10 < 2) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(3, false);
                break;
            }
            if (roll % 10 < 4 && roll % 10 >= 2) {
                gameSprite = GameScreen.spawnObject(9);
                gameSprite.posX = this.posX;
                gameSprite.posY = this.posY;
                gameSprite.setAction(5, false);
                break;
            }
            gameSprite = GameScreen.spawnObject(9);
            gameSprite.posX = this.posX;
            gameSprite.posY = this.posY;
            gameSprite.setAction(6, false);
            break;
        }
    }

    /**
     * Turns the slot returned by GameScreen.findFreeSlot into a kind 15 helper. When that index is
     * negative, attached stays as it was.
     */
    private final void attachHelper() {
        final int freeSlot = GameScreen.findFreeSlot();
        if (freeSlot >= 0) {
            this.attached = GameScreen.pool[freeSlot];
            this.attached.setKind(15);
            this.attached.setAction(0, true);
        }
    }

    /**
     * One game tick. The kind's think method picks the action and velocity. clampMotion then keeps
     * kinds 0..6 in bounds and avoidBlocks stops kinds 0..6 at obstacles, and only after that is
     * velocity added to the position. Kinds with no case here, such as 15, just apply their
     * velocity.
     */
    public final void update() {
        switch (this.kind) {
        case 0:
            this.thinkPlayer();
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            this.thinkNormal();
            break;
        case 9:
            this.thinkItem();
            break;
        case 8:
            this.thinkDelayed();
            break;
        case 12:
            this.thinkDart();
            break;
        case 13:
            this.thinkWaiting();
            break;
        case 11:
            this.thinkHook();
            break;
        case 7:
            this.thinkSecondary();
            break;
        case 14:
            this.thinkOffscreen();
            break;
        case 10:
            this.thinkCoin();
            break;
        case 26:
            this.updateMenu();
            break;
        }
        this.clampMotion();
        this.avoidBlocks();
        this.posX += this.velX;
        this.posY += this.velY;
    }

    /**
     * Enemy logic for kinds 1..6. Level scripts may hold a placed enemy until the player is close.
     * After that an action state machine picks idle, moves and attacks from random rolls and the
     * player's position, and syncAttached finally moves the helper along.
     */
    private final void thinkNormal() {
        // Drawn every tick, before any early return, so scripted waits still consume random
        // numbers.
        final int roll = Math.abs(GameScreen.random.nextInt());
        final int distance = this.distanceTo(player);
        // Once the kind 6 timer runs, every kind 1..6 enemy is destroyed on its next tick, which
        // also runs its drop roll.
        if (GameScreen.timerActive) {
            this.destroy();
            return;
        }
        // Level 0 scripts: a waiting enemy with subKind 8, 9, 18 or 19 does nothing until the
        // player is within 140 pixels. It then starts action 2 once and raises the flag that
        // releases its kind 7 partner (subKind 6, 7, 16 or 17).
        if (GameScreen.levelIndex == 0) {
            if (this.subKind == 8 && GameSprite.spawnDone[0] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(2, false);
                GameSprite.spawnFlags[0] = 1;
                GameSprite.spawnDone[0] = 1;
            } else if (this.subKind == 9 && GameSprite.spawnDone[1] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(2, false);
                GameSprite.spawnFlags[1] = 1;
                GameSprite.spawnDone[1] = 1;
            }
            if (this.subKind == 18 && GameSprite.spawnDone[2] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(2, false);
                GameSprite.spawnFlags[2] = 1;
                GameSprite.spawnDone[2] = 1;
            } else if (this.subKind == 19 && GameSprite.spawnDone[3] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(2, false);
                GameSprite.spawnFlags[3] = 1;
                GameSprite.spawnDone[3] = 1;
            }
        }
        // Levels 5 and 6: each scripted enemy waits for the player to come within 120 pixels, then
        // starts action 4 once. When every slot of the level is done, they run off to the right in
        // actions 1 and 4.
        if (GameScreen.levelIndex == 5) {
            if (this.subKind == 11 && GameSprite.spawnDone[5] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[5] = 1;
            }
            if (this.subKind == 12 && GameSprite.spawnDone[6] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[6] = 1;
            }
            if (this.subKind == 13 && GameSprite.spawnDone[7] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[7] = 1;
            }
            if (this.subKind == 14 && GameSprite.spawnDone[8] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[8] = 1;
            }
        } else if (GameScreen.levelIndex == 6) {
            if (this.subKind == 10 && GameSprite.spawnDone[13] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[13] = 1;
            }
            if (this.subKind == 11 && GameSprite.spawnDone[14] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[14] = 1;
            }
            if (this.subKind == 12 && GameSprite.spawnDone[15] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[15] = 1;
            }
            if (this.subKind == 13 && GameSprite.spawnDone[16] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[16] = 1;
            }
        }
        // Levels 2 and 3 work like level 0, using action 3; the partners are subKinds 13 and 14 on
        // level 2, and 8 and 9 on level 3.
        if (GameScreen.levelIndex == 2) {
            if (this.subKind == 15 && GameSprite.spawnDone[9] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(3, false);
                GameSprite.spawnFlags[9] = 1;
                GameSprite.spawnDone[9] = 1;
            } else if (this.subKind == 16 && GameSprite.spawnDone[10] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(3, false);
                GameSprite.spawnFlags[10] = 1;
                GameSprite.spawnDone[10] = 1;
            }
        }
        if (GameScreen.levelIndex == 3) {
            if (this.subKind == 10 && GameSprite.spawnDone[11] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(3, false);
                GameSprite.spawnFlags[11] = 1;
                GameSprite.spawnDone[11] = 1;
            } else if (this.subKind == 11 && GameSprite.spawnDone[12] == 0) {
                if (distance >= 140) {
                    return;
                }
                this.setAction(3, false);
                GameSprite.spawnFlags[12] = 1;
                GameSprite.spawnDone[12] = 1;
            }
        } else if (GameScreen.levelIndex == 10) {
            if (this.subKind == 4 && GameSprite.spawnDone[17] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[17] = 1;
            }
            if (this.subKind == 5 && GameSprite.spawnDone[18] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[18] = 1;
            }
            if (this.subKind == 6 && GameSprite.spawnDone[19] == 0) {
                if (distance >= 120) {
                    return;
                }
                this.setAction(4, false);
                GameSprite.spawnDone[19] = 1;
            }
        }
        // Enemies that run more than half a screen past the level end are removed.
        if (this.posX > GameScreen.levelWidth + GameScreen.screenWidth / 2) {
            this.destroy();
        }
        switch (this.action) {
        // Idle: faces the player with no velocity and counts up a negative waitTimer. At 0 it
        // tries an attack and otherwise picks a move.
        case 0: {
            this.faceToward(GameSprite.player);
            this.velX = 0;
            this.velY = 0;
            if (this.waitTimer < 0) {
                ++this.waitTimer;
                break;
            }
            if (this.waitTimer == 0) {
                this.thinkApproach();
                // thinkApproach may just have set an attack action. Only this branch keeps it,
                // pausing for 5 ticks; the move branches below call setAction(1) and replace it.
                if (roll % 5 == 4) {
                    this.waitTimer = -5;
                    break;
                }
                // The chance of a horizontal move depends on the previous move: after a horizontal
                // move only roll % 5 == 0 qualifies, after a vertical one 0..2 do. Horizontal moves
                // last 20..29 ticks, 15% of them away from the player. Vertical moves last 10..19
                // ticks toward the player's row, 15% of them away.
                if (roll % 5 < ((this.turnCount == 0) ? 1 : 3)) {
                    this.turnCount = 0;
                    this.setAction(1, false);
                    if (roll % 100 < 15) {
                        this.velX = -1 * this.facingSign();
                    } else {
                        this.velX = 1 * this.facingSign();
                    }
                    // Example: roll 1232 after a vertical move gives 1232 % 5 = 2 < 3 and 1232 %
                    // 100 = 32, so velX points the way the enemy faces, and it moves for 1232 % 10
                    // + 20 = 22 ticks.
                    this.waitTimer = roll % 10 + 20;
                    this.velY = 0;
                    break;
                }
                this.turnCount = 1;
                this.setAction(1, false);
                if (roll % 100 < 15) {
                    this.velY = ((this.posY < GameSprite.player.posY) ? -1 : 1);
                } else {
                    this.velY = ((this.posY < GameSprite.player.posY) ? 1 : -1);
                }
                this.waitTimer = roll % 10 + 10;
                this.velX = 0;
                break;
            }
            break;
        }
        // Moving. The three scripted exits come first: once every scripted slot of the level is
        // done, the enemy waits for its current animation to end, then faces right and runs at 8
        // pixels per tick. clampMotion then clamps only velY, so it can leave the view and is
        // removed past the level end.
        case 1: {
            if (GameScreen.levelIndex == 5 && this.kind == 5
                    && (this.subKind == 11 || this.subKind == 12 || this.subKind == 13 || this.subKind == 14)
                    && GameSprite.spawnDone[8] == 1 && GameSprite.spawnDone[7] == 1 && GameSprite.spawnDone[6] == 1
                    && GameSprite.spawnDone[5] == 1) {
                if (this.animEnded) {
                    this.setFacingRight(true);
                    this.setAction(1, false);
                    this.velX = 8 * this.facingSign();
                }
                break;
            }
            if (GameScreen.levelIndex == 6 && this.kind == 5
                    && (this.subKind == 10 || this.subKind == 11 || this.subKind == 12 || this.subKind == 13)
                    && GameSprite.spawnDone[13] == 1 && GameSprite.spawnDone[14] == 1 && GameSprite.spawnDone[15] == 1
                    && GameSprite.spawnDone[16] == 1) {
                if (this.animEnded) {
                    this.setFacingRight(true);
                    this.setAction(1, false);
                    this.velX = 8 * this.facingSign();
                }
                break;
            }
            if (GameScreen.levelIndex == 10 && this.kind == 3
                    && (this.subKind == 4 || this.subKind == 5 || this.subKind == 6)
                    && GameSprite.spawnDone[17] == 1 && GameSprite.spawnDone[18] == 1 && GameSprite.spawnDone[19] == 1) {
                if (this.animEnded) {
                    this.setFacingRight(true);
                    this.setAction(1, false);
                    this.velX = 8 * this.facingSign();
                }
                break;
            }
            // Normal move: the enemy keeps facing the player and counts the move down, while
            // thinkApproach may start an attack when lined up.
            this.faceToward(GameSprite.player);
            --this.waitTimer;
            this.thinkApproach();
            if (this.waitTimer <= 0) {
                this.setAction(0, false);
                this.waitTimer = 0;
                break;
            }
            break;
        }
        // Kinds 1 and 2 hit on step 2. When the animation ends, the enemy idles for 0..9 ticks.
        case 2: {
            if ((this.kind == 1 || this.kind == 2) && this.step == 2) {
                this.attackNearby();
            }
            if (this.animEnded) {
                this.setAction(0, false);
                this.waitTimer = -(roll % 10);
                break;
            }
            break;
        }
        // Kinds 1..4 hit on step 2 and kind 6 on steps 1..3; kind 5 never hits here.
        case 3: {
            if (this.kind == 1 || this.kind == 2 || this.kind == 3) {
                if (this.step == 2) {
                    this.attackNearby();
                }
            } else if (this.kind == 4) {
                if (this.step == 2) {
                    this.attackNearby();
                }
            } else if (this.kind == 6 && (this.step == 1 || this.step == 2 || this.step == 3)) {
                this.attackNearby();
            }
            if (this.animEnded) {
                this.setAction(0, false);
                this.waitTimer = -(roll % 10);
                break;
            }
            break;
        }
        // Kinds 1 and 2 hit as in action 2. Kind 3 fires a kind 12 projectile 18 pixels ahead at
        // its own height on step 2, and kinds 4 and 5 fire a kind 13 projectile 10 pixels higher.
        // They then idle for 25 ticks, or run off when their level's script is done. Kind 6 hits
        // on steps 1..3 and idles for 20 ticks.
        case 4: {
            if (this.kind == 1 || this.kind == 2) {
                if (this.step == 2) {
                    this.attackNearby();
                }
                if (this.animEnded) {
                    this.setAction(0, false);
                    this.waitTimer = -(roll % 10);
                    break;
                }
                break;
            } else if (this.kind == 3) {
                if (this.step == 2) {
                    final GameSprite spawnObject = GameScreen.spawnObject(12);
                    spawnObject.facingRight = this.facingRight;
                    spawnObject.posX = this.posX + 18 * this.facingSign();
                    spawnObject.posY = this.posY;
                    spawnObject.setAction(0, false);
                }
                if (GameScreen.levelIndex == 10 && (this.subKind == 4 || this.subKind == 5 || this.subKind == 6)
                        && GameSprite.spawnDone[17] == 1 && GameSprite.spawnDone[18] == 1
                        && GameSprite.spawnDone[19] == 1) {
                    if (this.animEnded) {
                        this.setFacingRight(true);
                        this.setAction(1, false);
                        this.velX = 8 * this.facingSign();
                    }
                    break;
                }
                if (this.animEnded) {
                    this.setAction(0, false);
                    this.waitTimer = -25;
                    break;
                }
                break;
            } else if (this.kind == 4 || this.kind == 5) {
                if (this.step == 2) {
                    final GameSprite spawnObject2 = GameScreen.spawnObject(13);
                    spawnObject2.facingRight = this.facingRight;
                    spawnObject2.posX = this.posX + 18 * this.facingSign();
                    spawnObject2.posY = this.posY - 10;
                    spawnObject2.setAction(0, false);
                }
                if (GameScreen.levelIndex == 5 && this.kind == 5
                        && (this.subKind == 11 || this.subKind == 12 || this.subKind == 13 || this.subKind == 14)
                        && GameSprite.spawnDone[8] == 1 && GameSprite.spawnDone[7] == 1
                        && GameSprite.spawnDone[6] == 1 && GameSprite.spawnDone[5] == 1) {
                    if (this.animEnded) {
                        this.setFacingRight(true);
                        this.setAction(1, false);
                        this.velX = 8 * this.facingSign();
                    }
                    break;
                }
                if (GameScreen.levelIndex == 6 && this.kind == 5
                        && (this.subKind == 10 || this.subKind == 11 || this.subKind == 12 || this.subKind == 13)
                        && GameSprite.spawnDone[13] == 1 && GameSprite.spawnDone[14] == 1
                        && GameSprite.spawnDone[15] == 1 && GameSprite.spawnDone[16] == 1) {
                    if (this.animEnded) {
                        this.setFacingRight(true);
                        this.setAction(1, false);
                        this.velX = 8 * this.facingSign();
                    }
                    break;
                }
                if (this.animEnded) {
                    this.setAction(0, false);
                    this.waitTimer = -25;
                    break;
                }
                break;
            } else {
                if (this.kind == 6 && (this.step == 1 || this.step == 2 || this.step == 3)) {
                    this.attackNearby();
                }
                if (this.animEnded) {
                    this.setAction(0, false);
                    this.waitTimer = -20;
                    break;
                }
                break;
            }
        }
        // Hit reactions 5 and 6 keep the push-back velX set by onHit on step 0 only, then return
        // to idle with no wait.
        case 5: {
            if (this.step != 0) {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(0, false);
                this.waitTimer = 0;
                break;
            }
            break;
        }
        case 6: {
            if (this.step != 0) {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(0, false);
                this.waitTimer = 0;
                break;
            }
            break;
        }
        // Action 7 slides backwards 15 pixels per tick on steps 0..2, then goes to action 11.
        case 7: {
            if (this.step == 0 || this.step == 1 || this.step == 2) {
                this.velX = -15 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(11, false);
                break;
            }
            break;
        }
        // Action 8 slides like action 7. At its end variant picks action 9 or 10; with variant 0
        // the enemy stays in action 8.
        case 8: {
            if (this.step == 0 || this.step == 1 || this.step == 2) {
                this.velX = -15 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                if (GameSprite.variant == 1) {
                    this.setAction(9, false);
                    break;
                }
                if (GameSprite.variant == 2) {
                    this.setAction(10, false);
                    break;
                }
                break;
            } else {
                break;
            }
        }
        case 9: {
            if (this.animEnded) {
                this.setAction(12, false);
                break;
            }
            break;
        }
        // Action 10 jumps 35 pixels backwards on step 4 only.
        case 10: {
            if (this.step == 4) {
                this.velX = -35 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(12, false);
                break;
            }
            break;
        }
        // Action 11, which defeated or hooked enemies enter, keeps velX on step 0 only and leads
        // to action 12.
        case 11: {
            if (this.step != 0) {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(12, false);
                break;
            }
            break;
        }
        // At the end of action 12 the energy decides: below 0 it goes to action 14, which destroys
        // the sprite when it ends; otherwise it goes to action 13 and back to idle.
        case 12: {
            if (this.animEnded) {
                if (this.energy < 0) {
                    this.setAction(14, false);
                    break;
                }
                this.setAction(13, false);
                break;
            }
            break;
        }
        case 13: {
            if (this.animEnded) {
                this.setAction(0, false);
                this.waitTimer = 0;
                break;
            }
            break;
        }
        case 14: {
            if (this.animEnded) {
                this.destroy();
                break;
            }
            break;
        }
        // Action 15, entered when a kind 7 obstacle in action 4 hits, leads to action 13.
        case 15: {
            if (this.animEnded) {
                this.setAction(13, false);
                break;
            }
            break;
        }
        }
        this.syncAttached();
    }

    /**
     * Picks an attack for an enemy in the player's lane (gap -5..5 pixels). Kinds 3 and 4 use
     * action 3 within 30 pixels and fire with action 4 beyond 80. Kind 5 only fires beyond 80.
     * Kinds 1 and 2 pick action 2, 3 or 4 from roll % 3 within 30. Kind 6 picks action 3 or 4 from
     * roll parity within 40.
     */
    private final void thinkApproach() {
        final int distance = this.distanceTo(GameSprite.player);
        final int gap = this.verticalGapTo(GameSprite.player);
        final int roll = Math.abs(GameScreen.random.nextInt());
        switch (this.kind) {
        case 3:
        case 4: {
            if (gap >= -5 && gap <= 5 && distance <= 30) {
                this.setAction(3, false);
            }
            // For kinds 3 and 4 the two ranges cannot both hold, so at most one of these setAction
            // calls runs.
            if (gap >= -5 && gap <= 5 && distance > 80) {
                this.setAction(4, false);
                break;
            }
            break;
        }
        case 5: {
            if (gap >= -5 && gap <= 5 && distance > 80) {
                this.setAction(4, false);
                break;
            }
            break;
        }
        case 1:
        case 2: {
            if (gap >= -5 && gap <= 5 && distance <= 30) {
                if (roll % 3 == 0) {
                    this.setAction(2, false);
                    break;
                }
                if (roll % 3 == 1) {
                    this.setAction(3, false);
                    break;
                }
                this.setAction(4, false);
                break;
            }
            break;
        }
        case 6: {
            if (gap >= -5 && gap <= 5 && distance <= 40) {
                if (roll % 2 == 0) {
                    this.setAction(3, false);
                    break;
                }
                if (roll % 2 == 1) {
                    this.setAction(4, false);
                    break;
                }
                break;
            }
            break;
        }
        }
    }

    /**
     * Player logic. It runs level spawn events and counts down the combo window, then runs the
     * action state machine driven by GameScreen.keyCode, and finally moves the helper along.
     */
    private final void thinkPlayer() {
        if (GameScreen.levelIndex == 5) {
            // Level 5: passing x 500 sends two kind 11 sprites from the view's right edge at y 120
            // and 160. Passing x 984 sends two more at 160 and 180. The GameScreen flags make each
            // wave happen once.
            if (this.posX > 500 && !GameScreen.waveSpawned) {
                GameSprite spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 120;
                spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 160;
                GameScreen.waveSpawned = true;
            }
            if (this.posX > 984 && !GameScreen.cleared) {
                GameSprite spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 160;
                spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 180;
                GameScreen.cleared = true;
            }
        } else if (GameScreen.levelIndex == 6) {
            // Level 6 has a single wave, triggered past x 800.
            if (this.posX > 800 && !GameScreen.waveSpawned) {
                GameSprite spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 160;
                spawnObject = GameScreen.spawnObject(11);
                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                spawnObject.posY = 180;
                GameScreen.waveSpawned = true;
            }
        }
        // The combo window only runs down while the player idles, walks or runs. Example: a hit
        // sets sequence 0, and the next idle ticks make it 1, 2, then -1. The follow-up press must
        // therefore come on one of the first two idle ticks.
        if (this.action <= 2) {
            if (GameSprite.sequence >= 0 && GameSprite.sequence < 3) {
                ++GameSprite.sequence;
                if (GameSprite.sequence >= 3) {
                    GameSprite.sequence = -1;
                }
            } else if (GameSprite.sequence >= 10 && GameSprite.sequence < 13) {
                ++GameSprite.sequence;
                if (GameSprite.sequence >= 13) {
                    GameSprite.sequence = -1;
                }
            } else if (GameSprite.sequence >= 15 && GameSprite.sequence < 18) {
                ++GameSprite.sequence;
                if (GameSprite.sequence >= 18) {
                    GameSprite.sequence = -1;
                }
            }
        }
        // Idle: movement keys start a walk, or a run when the key buffer repeats the key. Keys 1
        // and 3 start the moving attack, key 24 collects or attacks, and key 0 spends energy on
        // action 13.
        switch (this.action) {
        case 0: {
            if (this.waitTimer < 0) {
                ++this.waitTimer;
            }
            // Two equal entries in keyBuffer[0] and keyBuffer[1] start the run instead of the
            // walk.
            if (GameScreen.keyCode == 20) {
                GameSprite.lastPick = 0;
                if (GameScreen.keyBuffer[0] == 20 && GameScreen.keyBuffer[1] == 20) {
                    this.setAction(2, false);
                    break;
                }
                this.setAction(1, false);
                break;
            } else if (GameScreen.keyCode == 21) {
                GameSprite.lastPick = 1;
                if (GameScreen.keyBuffer[0] == 21 && GameScreen.keyBuffer[1] == 21) {
                    this.setAction(2, false);
                    break;
                }
                this.setAction(1, false);
                break;
            } else if (GameScreen.keyCode == 22) {
                GameSprite.lastPick = 2;
                if (GameScreen.keyBuffer[0] == 22 && GameScreen.keyBuffer[1] == 22) {
                    this.setAction(2, false);
                    break;
                }
                this.setAction(1, false);
                break;
            } else if (GameScreen.keyCode == 23) {
                GameSprite.lastPick = 3;
                if (GameScreen.keyBuffer[0] == 23 && GameScreen.keyBuffer[1] == 23) {
                    this.setAction(2, false);
                    break;
                }
                this.setAction(1, false);
                break;
            } else if (GameScreen.keyCode == Canvas.KEY_NUM1) {
                this.setFacingRight(false);
                this.setAction(3, false);
                break;
            } else if (GameScreen.keyCode == Canvas.KEY_NUM3) {
                this.setFacingRight(true);
                this.setAction(3, false);
                break;
            } else if (GameScreen.consumeKey(24)) {
                if (this.collectItems()) {
                    break;
                }
                // Both conditions are checked; onHit clears bonusActive once the count drops below
                // 1.
                if (GameSprite.bonusActive && GameSprite.bonusCount > -1) {
                    if (GameSprite.bonusKind == 0) {
                        this.setAction(19, false);
                        break;
                    }
                    if (GameSprite.bonusKind == 1) {
                        this.setAction(20, false);
                        break;
                    }
                    this.setAction(21, false);
                    break;
                } else if (GameSprite.sequence >= 0 && GameSprite.sequence < 3) {
                    this.setAction(7, false);
                    break;
                } else if (GameSprite.sequence >= 10 && GameSprite.sequence < 13) {
                    this.setAction(8, false);
                    break;
                } else if (GameSprite.sequence >= 15 && GameSprite.sequence < 18) {
                    GameScreen.score += 50;
                    GameSprite.bonusAvailable = true;
                    GameSprite.bonusStart = System.currentTimeMillis();
                    if (GameSprite.variant == 0) {
                        this.setAction(9, false);
                    } else {
                        this.setAction(10, false);
                    }
                    GameSprite.sequence = -1;
                    break;
                } else {
                    this.setAction(5, false);
                    break;
                }
            } else {
                // Key 0 costs 10 energy and requires more than 10, so energy never reaches 0 this
                // way.
                if (GameScreen.keyCode == Canvas.KEY_NUM0) {
                    if (this.energy > 10) {
                        this.setAction(13, false);
                        this.energy -= 10;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // Walk: 4 pixels per tick in the lastPick direction. Releasing every key (keyCode 0)
        // returns to idle.
        case 1: {
            if (GameSprite.lastPick == 0) {
                this.velY = -4;
            } else if (GameSprite.lastPick == 1) {
                this.velY = 4;
            } else if (GameSprite.lastPick == 2) {
                this.setFacingRight(false);
                this.velX = 4 * this.facingSign();
            } else if (GameSprite.lastPick == 3) {
                this.setFacingRight(true);
                this.velX = 4 * this.facingSign();
            }
            this.setAction(1, false);
            if (GameScreen.keyCode == 0) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Run: 6 pixels per tick vertically or 8 horizontally. Key 24 turns it into the running
        // attack, action 4; releasing every key returns to idle with waitTimer -3.
        case 2: {
            if (GameSprite.lastPick == 0) {
                this.velY = -6;
            } else if (GameSprite.lastPick == 1) {
                this.velY = 6;
            } else if (GameSprite.lastPick == 2) {
                this.setFacingRight(false);
                this.velX = 8 * this.facingSign();
            } else if (GameSprite.lastPick == 3) {
                this.setFacingRight(true);
                this.velX = 8 * this.facingSign();
            }
            if (GameScreen.keyCode == 24) {
                this.setAction(4, false);
                break;
            }
            if (GameScreen.keyCode == 0) {
                this.setAction(0, false);
                this.waitTimer = -3;
                break;
            }
            break;
        }
        // Moving attack: 6 pixels per tick forward, hitting with strength 3 (6 damage) on steps
        // 3..5.
        case 3: {
            this.velX = 6 * this.facingSign();
            if (this.step == 3 || this.step == 4 || this.step == 5) {
                this.knockbackNearby(3);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Running attack: 3 pixels per tick, hitting with strength 2 on steps 2..5.
        case 4: {
            this.velX = 3 * this.facingSign();
            if (this.step == 2 || this.step == 3 || this.step == 4 || this.step == 5) {
                this.knockbackNearby(2);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // The basic attack hits on step 1 with strength 5. A landed hit switches to action 6 in
        // knockbackNearby, which opens the combo.
        case 5: {
            if (this.step == 1) {
                this.knockbackNearby(5);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Action 6 only plays out; its landed hit has already set sequence to 0 in onHit.
        case 6: {
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // The second and third combo steps hit with strength 5 on steps 2..4.
        case 7: {
            if (this.step == 2 || this.step == 3 || this.step == 4) {
                this.knockbackNearby(5);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        case 8: {
            if (this.step == 2 || this.step == 3 || this.step == 4) {
                this.knockbackNearby(5);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Combo step 9 hits on steps 3..5.
        case 9: {
            if (this.step == 3 || this.step == 4 || this.step == 5) {
                this.knockbackNearby(5);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Action 10 lunges 15 pixels per tick on steps 4..5 while hitting. At its end variant 2
        // leads to action 11, and everything else to action 12.
        case 10: {
            if (this.step == 4 || this.step == 5) {
                this.velX = 15 * this.facingSign();
                this.knockbackNearby(5);
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                if (GameSprite.variant == 1) {
                    this.setAction(12, false);
                    break;
                }
                if (GameSprite.variant == 2) {
                    this.setAction(11, false);
                    break;
                }
                this.setAction(12, false);
                break;
            } else {
                break;
            }
        }
        // Action 11 lunges on step 4 only and does not hit.
        case 11: {
            if (this.step == 4) {
                this.velX = 15 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(12, false);
                break;
            }
            break;
        }
        case 12: {
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Strength 20 (40 damage) on every tick of the animation. While the player's action is 13,
        // inRange accepts any lane and knockbackNearby ignores facing.
        case 13: {
            this.knockbackNearby(20);
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Actions 14 and 15 drift 2 pixels per tick opposite the facing, which onHit turned toward
        // the attacker.
        case 14: {
            this.velX = -2 * this.facingSign();
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        case 15: {
            this.velX = -2 * this.facingSign();
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Knockdown: slides 6 pixels back on steps 1..2. At its end, energy below 0 leads to
        // action 24; otherwise it leads to action 17, then 23, then idle.
        case 16: {
            if (this.step == 1) {
                this.velX = -6 * this.facingSign();
            } else if (this.step == 2) {
                this.velX = -6 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.energy < 0) {
                if (this.animEnded) {
                    this.setAction(24, false);
                    break;
                }
                break;
            } else {
                if (this.animEnded) {
                    this.setAction(17, false);
                    break;
                }
                break;
            }
        }
        case 17: {
            if (this.animEnded) {
                this.setAction(23, false);
                break;
            }
            break;
        }
        case 18: {
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        case 19:
        case 20:
        // Bonus attacks hit with strength 10 (20 damage) on steps 2..4, and each enemy hit costs
        // one use through pendingDecr.
        case 21: {
            if (this.step == 2 || this.step == 3 || this.step == 4) {
                this.knockbackNearby(10);
            }
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Action 22, caused by a kind 7 obstacle in action 4, slides back 8 pixels on steps 2..3,
        // then joins the recovery at action 17.
        case 22: {
            if (this.step == 2) {
                this.velX = -8 * this.facingSign();
            } else if (this.step == 3) {
                this.velX = -8 * this.facingSign();
            } else {
                this.velX = 0;
            }
            if (this.animEnded) {
                this.setAction(17, false);
                break;
            }
            break;
        }
        case 23: {
            if (this.animEnded) {
                this.setAction(0, false);
                break;
            }
            break;
        }
        // Running out of energy costs a life and refills energy for the stage before recovering
        // through action 17.
        case 24: {
            if (this.animEnded) {
                --GameScreen.lives;
                this.energy = energyTable[GameScreen.stageIndex][0];
                this.setAction(17, false);
                break;
            }
            break;
        }
        }
        this.syncAttached();
    }

    /**
     * Keeps the helper at this sprite's position and picks its action: 1 during player actions 10,
     * 11 and 16 or enemy actions 8..11 and 13, otherwise 0. Helpers of other kinds only follow the
     * position.
     */
    private final void syncAttached() {
        if (this.attached == null) {
            return;
        }
        this.attached.posX = this.posX;
        this.attached.posY = this.posY;
        if (this.kind == 0) {
            if (this.action == 16 || this.action == 10 || this.action == 11) {
                this.attached.setAction(1, false);
            } else {
                this.attached.setAction(0, false);
            }
        }
        if (this.kind >= 1 && this.kind <= 6) {
            if (this.action == 8 || this.action == 9 || this.action == 10 || this.action == 11 || this.action == 13) {
                this.attached.setAction(1, false);
            } else {
                this.attached.setAction(0, false);
            }
        }
    }

    /**
     * Kind 9 pickups vanish once the view has scrolled past them.
     */
    private final void thinkItem() {
        if (this.posX < GameScreen.scrollX) {
            this.destroy();
        }
    }

    /**
     * Kind 8 stays in place. Once onHit has put it in action 1, it is destroyed when that
     * animation ends, which runs its drop roll.
     */
    private final void thinkDelayed() {
        switch (this.action) {
        case 1: {
            if (this.animEnded) {
                this.destroy();
                break;
            }
            break;
        }
        }
    }

    /**
     * Kind 7 obstacle. A script flag raised by its partner enemy starts action 2, which moves left
     * 5 pixels per tick and deals 10 damage on step 3. Being hit starts action 3; after more than
     * 10 ticks and a finished animation that leads to action 4, which deals 5 damage each tick
     * until the sprite is destroyed.
     */
    private final void thinkSecondary() {
        if (this.posX < GameScreen.scrollX - GameScreen.screenWidth) {
            this.destroy();
        }
        if (GameScreen.levelIndex == 0) {
            if (this.subKind == 6 && GameSprite.spawnFlags[0] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[0] = 0;
            }
            if (this.subKind == 7 && GameSprite.spawnFlags[1] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[1] = 0;
            }
            if (this.subKind == 16 && GameSprite.spawnFlags[2] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[2] = 0;
            }
            if (this.subKind == 17 && GameSprite.spawnFlags[3] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[3] = 0;
            }
        } else if (GameScreen.levelIndex == 2) {
            if (this.subKind == 13 && GameSprite.spawnFlags[9] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[9] = 0;
            }
            if (this.subKind == 14 && GameSprite.spawnFlags[10] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[10] = 0;
            }
        } else if (GameScreen.levelIndex == 3) {
            if (this.subKind == 8 && GameSprite.spawnFlags[11] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[11] = 0;
            }
            if (this.subKind == 9 && GameSprite.spawnFlags[12] == 1) {
                this.setAction(2, false);
                GameSprite.spawnFlags[12] = 0;
            }
        }
        switch (this.action) {
        case 2: {
            this.velX = -5;
            if (this.step == 3) {
                this.pushNearby(10);
                break;
            }
            break;
        }
        case 3: {
            ++this.waitCount;
            if (this.waitCount > 10 && this.animEnded) {
                this.setAction(4, false);
                this.waitCount = 0;
                break;
            }
            // The action is the same, so setAction returns at once and the animation keeps
            // running; only waitCount changes.
            this.setAction(3, false);
            break;
        }
        case 4: {
            // The sound is requested on every tick of action 4.
            GameScreen.playSound(2);
            this.pushNearby(5);
            if (this.animEnded) {
                this.destroy();
                break;
            }
            break;
        }
        }
    }

    /**
     * Kind 11 sweeps left 6 pixels per tick and deals 10 damage to anything it overlaps. An enemy
     * it hits destroys it in onHit; hitting the player does not.
     */
    private final void thinkHook() {
        this.velX = -6;
        this.pushNearby(10);
        if (this.posX < GameScreen.scrollX - GameScreen.screenWidth) {
            this.destroy();
        }
    }

    /**
     * Kind 12 flies 8 pixels per tick while inside the view, and attackNearby destroys it on its
     * first hit on the player.
     */
    private final void thinkDart() {
        if (this.posX < GameScreen.scrollX || this.posX > GameScreen.scrollX + GameScreen.screenWidth) {
            this.destroy();
        }
        this.velX = 8 * this.facingSign();
        this.attackNearby();
    }

    /**
     * Kind 13 behaves the same, but survives up to a screen width outside the view on either side.
     */
    private final void thinkWaiting() {
        if (this.posX < GameScreen.scrollX - GameScreen.screenWidth
                || this.posX > GameScreen.scrollX + GameScreen.screenWidth + GameScreen.screenWidth) {
            this.destroy();
        }
        this.velX = 8 * this.facingSign();
        this.attackNearby();
    }

    /**
     * Kind 14 pickups vanish once the view has scrolled past them.
     */
    private final void thinkOffscreen() {
        if (this.posX < GameScreen.scrollX) {
            this.destroy();
        }
    }

    /**
     * Kind 10 drifts 2 pixels per tick. It turns back toward the player when more than a screen
     * ahead or half a screen behind. Each time its animation ends it picks a new vertical drift,
     * and posY is kept between 25 and 40.
     */
    private final void thinkCoin() {
        if (this.action != 0) {
            return;
        }
        if (this.posX - GameSprite.player.posX > GameScreen.screenWidth) {
            this.setFacingRight(false);
        }
        if (GameSprite.player.posX - this.posX > GameScreen.screenWidth / 2) {
            this.setFacingRight(true);
        }
        this.velX = 2 * this.facingSign();
        if (this.animEnded) {
            // Example: roll 2 drifts down at 3, roll 5 drifts up at 3, and roll 8 drifts down at
            // 6.
            final int roll = GameScreen.randomRange(0, 10);
            if (roll < 4) {
                this.velY = 3;
            } else {
                this.velY = -3;
            }
            if (roll == 8) {
                this.velY = 6;
            }
        }
        // A posY under 20 jumps to 25, and one over 40 is cut to 40; values from 20 to 24 stay as
        // they are.
        if (this.posY < 20) {
            this.posY = 25;
        } else if (this.posY > 40) {
            this.posY = 40;
        }
    }

    /**
     * Kinds 0..6 stop at every live kind 7 or 8 sprite among the 30 pool slots, before velocity is
     * applied.
     */
    private final void avoidBlocks() {
        if (this.kind > 6) {
            return;
        }
        for (int i = 0; i < 30; ++i) {
            if (!GameScreen.pool[i].removed) {
                if (GameScreen.pool[i].kind == 7 || GameScreen.pool[i].kind == 8) {
                    this.avoidCollision(GameScreen.pool[i]);
                }
            }
        }
    }

    /**
     * Collects every live kind 9 or 14 pickup that overlaps the player and reports whether any was
     * taken, so the attack key picks up instead of attacking. Kind 14 grants three bonus attacks
     * chosen by its action; kind 9 adds score or energy by its action.
     */
    private final boolean collectItems() {
        boolean collected = false;
        for (int i = 0; i < 30; ++i) {
            if (!GameScreen.pool[i].removed) {
                if (GameScreen.pool[i].kind == 9 || GameScreen.pool[i].kind == 14) {
                    final GameSprite gameSprite = GameScreen.pool[i];
                    if (gameSprite.canHit(this)) {
                        collected = true;
                        if (gameSprite.kind == 14) {
                            GameSprite.bonusActive = true;
                            GameSprite.bonusCount = 3;
                            if (gameSprite.action == 0) {
                                GameSprite.bonusKind = 0;
                            } else if (gameSprite.action == 1) {
                                GameSprite.bonusKind = 1;
                            } else {
                                GameSprite.bonusKind = 2;
                            }
                        }
                        if (gameSprite.kind == 9) {
                            switch (gameSprite.action) {
                            case 0:
                                GameScreen.score += 100;
                                break;
                            case 1:
                                GameScreen.score += 300;
                                break;
                            case 2:
                                GameScreen.score += 500;
                                break;
                            case 3:
                                GameScreen.score += 70;
                                break;
                            case 4:
                                GameSprite.player.energy += 40;
                                break;
                            case 5:
                                GameSprite.player.energy += 50;
                                break;
                            case 6:
                                GameSprite.player.energy += 60;
                                break;
                            case 7:
                                GameSprite.player.energy += 80;
                                break;
                            }
                            // Energy is capped at the stage's player maximum. Example at stage 0:
                            // 80 energy plus 40 gives 100.
                            if (GameSprite.player.energy > energyTable[GameScreen.stageIndex][0]) {
                                GameSprite.player.energy = energyTable[GameScreen.stageIndex][0];
                            }
                        }
                        gameSprite.destroy();
                        // Plays the pickup pose; setAction ignores the call when the player is
                        // already in action 18.
                        GameSprite.player.setAction(18, false);
                    }
                }
            }
        }
        return collected;
    }

    /**
     * Damages the player when it is not immune and overlaps: 3 from kinds 1..2, 4 from 3..5, 5
     * from 6, and 10 from projectiles 12 and 13, which the hit destroys. These amounts are not
     * doubled, unlike in knockbackNearby.
     */
    private final void attackNearby() {
        if (GameSprite.player.isHittable() && this.overlaps(GameSprite.player)) {
            switch (this.kind) {
            case 1:
            case 2:
                GameSprite.player.onHit(-3, this);
                break;
            case 3:
            case 4:
            case 5:
                GameSprite.player.onHit(-4, this);
                break;
            case 6:
                GameSprite.player.onHit(-5, this);
                break;
            case 12:
            case 13:
                GameSprite.player.onHit(-10, this);
                this.destroy();
                break;
            }
        }
    }

    /**
     * Adds amount (negative for damage) to energy and picks a reaction from the attacker's kind and
     * action.
     */
    public final void onHit(final int amount, final GameSprite attacker) {
        if (!this.isDead()) {
            // Only living non-player sprites turn toward the attacker. The check reads the energy
            // from before this hit.
            if (this.kind != 0) {
                this.faceToward(attacker);
            }
        }
        this.energy += amount;
        final int kind = attacker.kind;
        switch (this.kind) {
        case 0:
            GameScreen.playSound(1);
            // The player turns toward an enemy, obstacle or projectile attacker; an attacker at
            // equal x turns it left.
            if ((kind > 0 && kind <= 7) || kind == 11 || kind == 12 || kind == 13) {
                if (attacker.posX <= this.posX) {
                    this.setFacingRight(false);
                } else {
                    this.setFacingRight(true);
                }
            }
            // Kind 11..13 attackers knock the player down with action 16. A kind 7 obstacle in
            // action 2 knocks the player down and is destroyed; in action 4 it gives action 22.
            // Everything else gives action 14. Negative energy overrides all of these with action
            // 16.
            if (kind == 11 || kind == 12 || kind == 13) {
                this.setAction(16, false);
            } else if (kind == 7) {
                if (attacker.action == 2) {
                    this.setAction(16, false);
                    attacker.destroy();
                } else if (attacker.action == 4) {
                    this.setAction(22, false);
                }
            } else {
                this.setAction(14, false);
            }
            if (this.energy < 0) {
                this.setAction(16, false);
                break;
            }
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            // Hitting kind 6 sets it as the energy bar's target.
            if (this.kind == 6) {
                GameScreen.showBar = true;
                GameScreen.targetSprite = this;
            }
            // Advances the combo: the player's action at the moment of the hit moves sequence to
            // the next window.
            switch (GameSprite.player.action) {
            case 6:
                if (GameSprite.sequence < 0) {
                    GameSprite.sequence = 0;
                    break;
                }
                break;
            case 7:
                if (GameSprite.sequence >= 0 && GameSprite.sequence < 3) {
                    GameSprite.sequence = 10;
                    break;
                }
                break;
            case 8:
                if (GameSprite.sequence >= 10 && GameSprite.sequence < 13) {
                    GameSprite.sequence = 15;
                    break;
                }
                break;
            }
            // A bonus-attack hit spends one use.
            if (GameSprite.pendingDecr) {
                --GameSprite.bonusCount;
                if (GameSprite.bonusCount < 1) {
                    GameSprite.bonusActive = false;
                }
                GameSprite.pendingDecr = false;
            }
            // A hit that takes energy below 0 skips the reaction table and everything after it,
            // going straight to action 11.
            if (this.energy < 0) {
                this.setAction(11, false);
                break;
            }
            // Reaction table lookup. reactionTriggers[0] lists player actions, and row i + 1 lists the
            // player steps that trigger a reaction, where {-1} means any step.
            // reactionIndices[kind][i][j] is an index into reactionActions[kind], which gives the enemy's
            // new action. Example: player action 3 at step 4 gives i = 0 and j = 1, reactionIndices
            // value 2 and reactionActions value 7, so the enemy goes to action 7. reactionTriggers must have
            // one more row than reactionTriggers[0] has entries, and reactionIndices[kind][i] as many
            // entries as reactionTriggers[i + 1]. A later match overrides an earlier one.
            for (int i = 0; i < GameSprite.reactionTriggers[0].length; ++i) {
                if (GameSprite.reactionTriggers[0][i] == GameSprite.player.action) {
                    if (GameSprite.reactionTriggers[i + 1][0] != -1) {
                        for (int j = 0; j < GameSprite.reactionTriggers[i + 1].length; ++j) {
                            if (GameSprite.reactionTriggers[i + 1][j] == GameSprite.player.step) {
                                this.setAction(
                                        GameSprite.reactionActions[this.kind][GameSprite.reactionIndices[this.kind][i][j]],
                                        false);
                            }
                        }
                    } else {
                        this.setAction(GameSprite.reactionActions[this.kind][GameSprite.reactionIndices[this.kind][i][0]], false);
                    }
                }
            }
            // Keeps a 35-pixel gap: when closer, velX is set to the shortfall, directed against
            // the facing. Example: distance 20 while facing right gives velX -15.
            if (this.distanceTo(GameSprite.player) < 35) {
                this.velX = (this.distanceTo(GameSprite.player) - 35) * this.facingSign();
            }
            // A kind 7 obstacle in action 2 knocks the enemy down with action 11 and is destroyed;
            // in action 4 it gives action 15. A kind 11 attacker also knocks the enemy down and is
            // destroyed.
            if (kind == 7) {
                if (attacker.action == 2) {
                    this.setAction(11, false);
                    attacker.destroy();
                    break;
                }
                if (attacker.action == 4) {
                    this.setAction(15, false);
                    break;
                }
                break;
            } else {
                if (kind == 11) {
                    this.setAction(11, false);
                    attacker.destroy();
                    break;
                }
                break;
            }
        // A hit obstacle starts its countdown toward action 4.
        case 7: {
            this.setAction(3, false);
            break;
        }
        // A hit kind 8 sprite plays action 1, and thinkDelayed destroys it when that animation
        // ends.
        case 8: {
            this.setAction(1, false);
            break;
        }
        }
    }

    /**
     * True when this sprite can currently be hit. immuneActions[0] lists kinds, and row i + 1
     * lists the actions during which the kind at position i is immune. Kinds 7, 8 and 9 have empty
     * rows, and kinds not listed are never checked, so both can always be hit.
     */
    private final boolean isHittable() {
        boolean hittable = true;
        for (int i = 0; i < GameSprite.immuneActions[0].length; ++i) {
            if (GameSprite.immuneActions[0][i] == this.kind) {
                for (int j = 0; j < GameSprite.immuneActions[i + 1].length; ++j) {
                    if (GameSprite.immuneActions[i + 1][j] == this.action) {
                        hittable = false;
                    }
                }
            }
        }
        return hittable;
    }

    /**
     * Kinds 0..6 are clamped to the view horizontally and to the level vertically. Scripted
     * enemies running off get only the vertical clamp, and other kinds move freely.
     */
    private final void clampMotion() {
        switch (this.kind) {
        case 0:
        case 1:
        case 2: {
            this.clampVelocity();
            break;
        }
        case 3: {
            if (GameScreen.levelIndex == 10 && (this.subKind == 4 || this.subKind == 5 || this.subKind == 6) && GameSprite.spawnDone[17] == 1 && GameSprite.spawnDone[18] == 1 && GameSprite.spawnDone[19] == 1) {
                this.clampVelY();
                break;
            }
            this.clampVelocity();
            break;
        }
        case 4: {
            this.clampVelocity();
            break;
        }
        case 5: {
            if (GameScreen.levelIndex == 5 && this.kind == 5 && (this.subKind == 11 || this.subKind == 12 || this.subKind == 13 || this.subKind == 14) && GameSprite.spawnDone[8] == 1 && GameSprite.spawnDone[7] == 1 && GameSprite.spawnDone[6] == 1 && GameSprite.spawnDone[5] == 1) {
                this.clampVelY();
                break;
            }
            if (GameScreen.levelIndex == 6 && this.kind == 5 && (this.subKind == 10 || this.subKind == 11 || this.subKind == 12 || this.subKind == 13) && GameSprite.spawnDone[13] == 1 && GameSprite.spawnDone[14] == 1 && GameSprite.spawnDone[15] == 1 && GameSprite.spawnDone[16] == 1) {
                this.clampVelY();
                break;
            }
            this.clampVelocity();
            break;
        }
        case 6: {
            this.clampVelocity();
            break;
        }
        }
    }

    /**
     * Called as target.canHit(attacker). The target must be live, distinct from the attacker,
     * neither the player nor a helper, not immune, and overlapping the attacker by the target's
     * lane rule.
     */
    private final boolean canHit(final GameSprite gameSprite) {
        return !this.removed && this != gameSprite && this.kind != 0 && this.kind != 15 && this.isHittable() && this.overlaps(gameSprite);
    }

    /**
     * Player attack sweep over the pool. A live sprite must be in front of the player (any side
     * during action 13), within 42 pixels if it is kind 0..6, and pass canHit; it then takes 2 *
     * strength damage. Example: strength 5 gives 10 damage, so a stage 0 kind 1 with 100 energy
     * needs 11 hits to go below 0.
     */
    private final boolean knockbackNearby(final int strength) {
        final int damage = strength * 2;
        boolean hit = false;
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.pool[i];
            if (!gameSprite.removed) {
                // Facing right requires the target's posX >= the player's posX, and facing left
                // requires posX <= the player's; a target at the same x qualifies both ways.
                if ((GameSprite.player.facingSign() >= 0 || GameSprite.player.posX >= gameSprite.posX) && (GameSprite.player.facingSign() <= 0 || GameSprite.player.posX <= gameSprite.posX) || GameSprite.player.action == 13) {
                    if (gameSprite.kind <= 6) {
                        if (gameSprite.distanceTo(GameSprite.player) > 42) {
                            continue;
                        }
                    }
                    if (!gameSprite.canHit(this)) {
                        continue;
                    }
                    GameScreen.playSound(0);
                    if (GameSprite.player.action == 19 || GameSprite.player.action == 20
                            || GameSprite.player.action == 21) {
                        GameSprite.pendingDecr = true;
                    }
                    // The basic attack becomes action 6 before onHit runs, so onHit sees action 6
                    // and opens the combo.
                    if (GameSprite.player.action == 5) {
                        GameSprite.player.setAction(6, false);
                    }
                    gameSprite.onHit(-damage, this);
                    hit = true;
                }
            }
        }
        return hit;
    }

    /**
     * Deals damage, not doubled, to every pool sprite this one overlaps that is not immune. Any
     * kind can be hit, including the player.
     */
    private final void pushNearby(final int damage) {
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.pool[i];
            if (!gameSprite.removed) {
                if (this != gameSprite && gameSprite.isHittable() && this.overlaps(gameSprite)) {
                    gameSprite.onHit(-damage, this);
                }
            }
        }
    }

    /**
     * Stops this sprite at a blocker. The blocker covers a vertical band below its posY (0..8 for
     * kind 8, -3..8 for kind 7) and extends half its bodySizes width to each side. A horizontal
     * move that would overlap inside the band snaps the sprite alongside and zeroes velX. A
     * vertical move into the band while horizontally overlapping zeroes velY. Example: player at x
     * 100 moving right 4 toward a kind 7 at x 130: 104 + 15 > 130 - 16, so posX becomes 99 and
     * velX 0.
     */
    private final boolean avoidCollision(final GameSprite gameSprite) {
        int bandTop = 0;
        int bandBottom = 0;
        if (gameSprite.kind == 8) {
            bandTop = 0;
            bandBottom = 8;
        } else if (gameSprite.kind == 7) {
            bandTop = -3;
            bandBottom = 8;
        }
        final int nextX = this.posX + this.velX;
        final int nextY = this.posY + this.velY;
        if (this.posY >= gameSprite.posY + bandTop && this.posY <= gameSprite.posY + bandBottom) {
            if (this.velX > 0 && this.posX <= gameSprite.posX && nextX + GameSprite.bodySizes[this.kind] / 2 > gameSprite.posX - GameSprite.bodySizes[gameSprite.kind] / 2) {
                this.velX = 0;
                this.posX = gameSprite.posX - GameSprite.bodySizes[gameSprite.kind] / 2 - GameSprite.bodySizes[this.kind] / 2;
            } else if (this.velX < 0 && this.posX >= gameSprite.posX && nextX - GameSprite.bodySizes[this.kind] / 2 < gameSprite.posX + GameSprite.bodySizes[gameSprite.kind] / 2) {
                this.velX = 0;
                this.posX = gameSprite.posX + GameSprite.bodySizes[gameSprite.kind] / 2 + GameSprite.bodySizes[this.kind] / 2;
            }
        }
        if (this.posX > gameSprite.posX - GameSprite.bodySizes[gameSprite.kind] / 2 - GameSprite.bodySizes[this.kind] / 2 && this.posX < gameSprite.posX + GameSprite.bodySizes[gameSprite.kind] / 2 + GameSprite.bodySizes[this.kind] / 2 && nextY >= gameSprite.posY + bandTop && nextY <= gameSprite.posY + bandBottom) {
            this.velY = 0;
        }
        return false;
    }

    private final void clampVelocity() {
        this.clampVelX();
        this.clampVelY();
    }

    /**
     * Frees the pool slot: timers go to -1, energy to -1, motion and animation are cleared and
     * removed is set. kind, subKind, position, facing and attached keep their values.
     */
    public final void clearState() {
        for (int i = 0; i < 15; ++i) {
            this.timers[i] = -1;
        }
        this.frame = 0;
        this.label = null;
        this.velX = 0;
        this.velY = 0;
        this.energy = -1;
        this.action = 0;
        this.waitTimer = 0;
        this.animEnded = false;
        this.removed = true;
        this.step = 0;
        this.tick = 0;
    }

    /**
     * +1 when facing right and -1 when facing left; every forward velocity is multiplied by it.
     */
    private final int facingSign() {
        return this.isFacingRight() ? 1 : -1;
    }

    /**
     * An equal x counts as the target being to the right.
     */
    private final void faceToward(final GameSprite gameSprite) {
        if (gameSprite.posX < this.posX) {
            this.setFacingRight(false);
        } else if (gameSprite.posX >= this.posX) {
            this.setFacingRight(true);
        }
    }

    /**
     * Energy 0 counts as dead here, while the death branches elsewhere test energy < 0.
     */
    private final boolean isDead() {
        return this.energy <= 0;
    }

    /**
     * Horizontal distance only; lanes are compared separately through verticalGapTo or inRange.
     */
    private final int distanceTo(final GameSprite gameSprite) {
        return Math.abs(this.posX - gameSprite.posX);
    }

    /**
     * Positive when this sprite is lower on screen (larger posY) than the other.
     */
    private final int verticalGapTo(final GameSprite gameSprite) {
        return this.posY - gameSprite.posY;
    }

    private final boolean isFacingRight() {
        return this.facingRight;
    }

    /**
     * Stops vertical motion only once the sprite is already past levelHeight going down or above
     * levelLimit going up, so it can overshoot by one step's velocity.
     */
    private final void clampVelY() {
        if ((this.velY > 0 && this.posY > GameScreen.levelHeight) || (this.velY < 0 && this.posY < GameScreen.levelLimit)) {
            this.velY = 0;
        }
    }

    /**
     * Stops horizontal motion once the sprite is within 22 pixels of either view edge and still
     * moving outward, again allowing a one-step overshoot.
     */
    private final void clampVelX() {
        if ((this.velX > 0 && this.posX > GameScreen.scrollX + GameScreen.screenWidth - 22) || (this.velX < 0 && this.posX < GameScreen.scrollX + 22)) {
            this.velX = 0;
        }
    }

    /**
     * Lane test that the checking sprite runs on a target's posY. During the player's action 13
     * every lane matches. Obstacles 7 and 8 accept targets from 6 above to 12 below, projectiles
     * 12 and 13 accept targets 0..10 below, and all other kinds accept targets within 5 either
     * way.
     */
    private final boolean inRange(final GameSprite gameSprite, final boolean b) {
        if (gameSprite == null) {
            return false;
        }
        final int targetY = gameSprite.posY;
        if (GameSprite.player.action == 13) {
            return true;
        }
        if (this.kind != 7 && this.kind != 8) {
            if (this.kind != 12 && this.kind != 13) {
                if (targetY >= this.posY - 5 && targetY <= this.posY + 5) {
                    return true;
                }
            } else if (targetY - 10 <= this.posY && targetY >= this.posY) {
                return true;
            }
        } else if (targetY >= this.posY - 6 && targetY <= this.posY + 12) {
            return true;
        }
        return false;
    }

    /**
     * Computes (index + delta + count) % count, which stays correct for delta down to -count.
     * Example: cursor 0 in a 5-item list with delta -1 gives 4. count must not be zero.
     */
    public static final int wrapIndex(final int index, final int count, final int delta) {
        return (index + delta + count) % count;
    }

    /**
     * Menu controller for kind 26. Action 0 waits: in the title state it opens the first menu, and
     * during play key 25 opens the pause list. Action 1 handles the key sequence, confirm and
     * cursor movement.
     */
    private final void updateMenu() {
        switch (this.action) {
        case 0: {
            if (GameScreen.state == 0) {
                GameScreen.keyCode = 0;
                GameSprite.menuState = 0;
                this.enterMenu(true);
                this.action = 1;
                break;
            }
            // Key 25 opens the pause list only when the game is not already paused. frozen then
            // stops all animation until resetMenu or code 8 clears it.
            if (GameScreen.state == 2 && GameScreen.consumeKey(25) && !GameScreen.paused) {
                GameSprite.menuState = 2;
                this.enterMenu(true);
                this.action = 1;
                GameScreen.paused = true;
                GameSprite.frozen = true;
                break;
            }
            break;
        }
        case 1: {
            // Only in the pause list: #, *, 3 and 1 pressed in order set bits 1, 2, 4 and 8.
            // Pressing *, 3 or 1 out of order clears the bits, while # always sets its bit.
            if (GameSprite.menuState == 2) {
                if (GameScreen.consumeKey(Canvas.KEY_POUND)) {
                    GameSprite.keySequenceBits |= 0x1;
                } else if (GameScreen.consumeKey(Canvas.KEY_STAR)) {
                    if ((GameSprite.keySequenceBits & 0x1) != 0x0) {
                        GameSprite.keySequenceBits |= 0x2;
                    } else {
                        GameSprite.keySequenceBits = 0;
                    }
                } else if (GameScreen.consumeKey(Canvas.KEY_NUM3)) {
                    if ((GameSprite.keySequenceBits & 0x2) != 0x0) {
                        GameSprite.keySequenceBits |= 0x4;
                    } else {
                        GameSprite.keySequenceBits = 0;
                    }
                } else if (GameScreen.consumeKey(Canvas.KEY_NUM1)) {
                    if ((GameSprite.keySequenceBits & 0x4) != 0x0) {
                        GameSprite.keySequenceBits |= 0x8;
                    } else {
                        GameSprite.keySequenceBits = 0;
                    }
                }
            }
            // With all four bits set, skipEnabled is raised on every tick; nothing here clears the
            // bits afterwards.
            if ((GameSprite.keySequenceBits & 0xF) == 0xF) {
                GameScreen.skipEnabled = true;
            }
            if (GameScreen.consumeConfirm()) {
                this.selectMenuItem();
                break;
            }
            if (GameScreen.consumeKey(20) || GameScreen.consumeKey(22)) {
                if (GameSprite.menuState != 2) {
                    // Outside the pause list, a 16 by 16 button image is drawn at (27, 175) from
                    // source x 0; the other direction draws at (134, 175) from source x 16.
                    GameScreen.drawImageClipped(GameScreen.screenGraphics, GameScreen.buttonImage, 27, 175, 16, 16, 0, 0);
                }
                // Example: with 7 items and the cursor on 0, the cursor wraps to 6.
                GameSprite.menuCursor = wrapIndex(GameSprite.menuCursor, GameSprite.menuActions.length, -1);
                break;
            }
            if (GameScreen.consumeKey(21) || GameScreen.consumeKey(23)) {
                if (GameSprite.menuState != 2) {
                    GameScreen.drawImageClipped(GameScreen.screenGraphics, GameScreen.buttonImage, 134, 175, 16, 16, 16, 0);
                }
                GameSprite.menuCursor = wrapIndex(GameSprite.menuCursor, GameSprite.menuActions.length, 1);
                break;
            }
            break;
        }
        }
    }

    /**
     * Copies the item codes, turning the sound item 2 into 3 while sound is off, so the label and
     * the toggle follow soundOn. The old array is dropped and garbage collection is requested
     * before the new array is built.
     */
    private final void remapMenu(final byte[] items) {
        GameSprite.menuActions = null;
        System.gc();
        GameSprite.menuActions = new byte[items.length];
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == 2) {
                if (GameScreen.soundOn) {
                    GameSprite.menuActions[i] = 2;
                } else {
                    GameSprite.menuActions[i] = 3;
                }
            } else {
                GameSprite.menuActions[i] = items[i];
            }
        }
    }

    /**
     * resetCursor sets the cursor to 1 when a save exists, else 0. The game and help menus always
     * start at 1. Toggling sound calls this with false, so in the root and pause menus the cursor stays on
     * the sound item while its label changes.
     */
    private final void enterMenu(final boolean resetCursor) {
        GameScreen.paused = false;
        if (resetCursor) {
            GameSprite.menuCursor = (GameScreen.hasSave ? 1 : 0);
        }
        if (GameSprite.menuState == 1) {
            GameSprite.menuCursor = 1;
        }
        if (GameSprite.menuState == 3) {
            GameSprite.menuCursor = 1;
        }
        switch (GameSprite.menuState) {
        case 0: {
            this.remapMenu(GameSprite.rootMenu);
            break;
        }
        case 1: {
            this.remapMenu(GameSprite.gameMenu);
            break;
        }
        case 2: {
            GameScreen.paused = true;
            this.remapMenu(GameSprite.resultMenu);
            break;
        }
        case 3: {
            this.remapMenu(GameSprite.helpMenu);
            break;
        }
        }
    }

    /**
     * Acts on the code under the cursor. Opening another list sets menuState and calls enterMenu,
     * and state changes go through GameScreen.instance.setState. Branches that test
     * GameScreen.state read it after setState has run. resetMenu returns this controller to
     * waiting in action 0 and unfreezes play.
     */
    private final void selectMenuItem() {
        switch (GameSprite.menuActions[GameSprite.menuCursor]) {
        case 0: {
            // resetMenu sets action 0, so action is set back to 1 below to keep the new list
            // active.
            this.resetMenu();
            GameSprite.menuState = 1;
            this.enterMenu(false);
            this.action = 1;
            break;
        }
        case 9: {
            // Code 9 unpauses; from the title state it also switches to state 9.
            this.resetMenu();
            if (GameScreen.state == 0) {
                GameScreen.instance.setState((byte) 9);
                break;
            }
            break;
        }
        case 10: {
            GameScreen.instance.setState((byte) 7);
            if (GameScreen.state != 0 && GameScreen.state != 2) {
                break;
            }
            this.resetMenu();
            break;
        }
        case 8: {
            // Code 8 switches to state 0. If the state is still 2 afterwards the menu just closes;
            // otherwise the first list opens with a fresh cursor and animation resumes.
            GameScreen.instance.setState((byte) 0);
            if (GameScreen.state == 2) {
                this.resetMenu();
                break;
            }
            GameSprite.menuState = 0;
            GameSprite.frozen = false;
            this.enterMenu(true);
            break;
        }
        case 11: {
            this.resetMenu();
            GameScreen.instance.setState((byte) 8);
            break;
        }
        case 6: {
            GameScreen.instance.setState((byte) 10);
            break;
        }
        case 7: {
            // Code 7 sets state 3 directly, without calling setState.
            GameScreen.state = 3;
            break;
        }
        case 15:
        case 16: {
            GameSprite.menuState = 1;
            this.enterMenu(false);
            this.resetMenu();
            this.action = 1;
            break;
        }
        case 1: {
            GameSprite.menuState = 1;
            this.enterMenu(false);
            this.resetMenu();
            this.action = 1;
            break;
        }
        // Sound toggle: enterMenu(false) rebuilds the list with the new label and keeps the cursor
        // where it is.
        case 2:
        case 3: {
            GameScreen.soundOn = !GameScreen.soundOn;
            this.enterMenu(false);
            break;
        }
        case 12:
        case 13:
        case 14: {
            this.resetMenu();
            this.action = 0;
            // Items 12..14 give stageIndex 0..2, which is the energyTable row.
            GameScreen.stageIndex = (byte) (GameSprite.menuActions[GameSprite.menuCursor] - 12);
            // stageIndex is set before resetGame and setState(1) run, so both calls see the chosen
            // value.
            GameScreen.instance.resetGame();
            GameScreen.instance.setState((byte) 1);
            break;
        }
        }
    }

    /**
     * Returns the controller to waiting, unpauses, raises resetPending and lets animations run
     * again.
     */
    private final void resetMenu() {
        this.action = 0;
        GameScreen.paused = false;
        GameScreen.resetPending = true;
        GameSprite.frozen = false;
    }

    /**
     * Draws only the label of the highlighted item, with the full screen as clip. The pause list
     * passes 170 where the other lists pass 173.
     */
    public final void drawMenu() {
        if (this.action == 1) {
            if (GameSprite.menuState == 0 || GameSprite.menuState == 1 || GameSprite.menuState == 3) {
                GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.drawOutlinedText(GameScreen.screenGraphics, 127, 172, 253,
                        GameSprite.menuLabels[GameSprite.menuActions[GameSprite.menuCursor]], 1, 41, 190, 88, 173, 17,
                        GameScreen.smallFont);
            } else {
                GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.drawOutlinedText(GameScreen.screenGraphics, 127, 172, 253,
                        GameSprite.menuLabels[GameSprite.menuActions[GameSprite.menuCursor]], 1, 41, 190, 88, 170, 17,
                        GameScreen.smallFont);
            }
        }
    }

    /**
     * Sizes the per-kind tables for the given number of kinds; loadFrames then fills one kind per
     * call. frameRects is sized separately by loadRects.
     */
    public static final void allocateTables(final int kinds) {
        GameSprite.frameData = new byte[kinds][];
        GameSprite.frameParts = new byte[kinds][][];
        GameSprite.animFrames = new byte[kinds][][];
        GameSprite.animLengths = new byte[kinds][];
        GameSprite.animFlags = new byte[kinds][];
        GameSprite.animRects = new short[kinds][];
    }

    /**
     * Reads every sheet's rectangles: a sheet count byte, then per sheet a short rectangle count,
     * and per rectangle x and y as shorts followed by the width and height. The stream is closed
     * only after a complete read. A read error is printed and leaves the remaining sheets unset.
     */
    public static final void loadRects(final DataInputStream dataInputStream) {
        try {
            final byte sheetCount = dataInputStream.readByte();
            GameSprite.frameRects = new short[sheetCount][];
            for (int i = 0; i < sheetCount; ++i) {
                final short rectCount = dataInputStream.readShort();
                GameSprite.frameRects[i] = new short[rectCount * 4];
                for (int j = 0; j < rectCount; ++j) {
                    GameSprite.frameRects[i][4 * j] = dataInputStream.readShort();
                    GameSprite.frameRects[i][4 * j + 1] = dataInputStream.readShort();
                    // Width and height are unsigned bytes, 0..255.
                    GameSprite.frameRects[i][4 * j + 2] = (short) dataInputStream.readUnsignedByte();
                    GameSprite.frameRects[i][4 * j + 3] = (short) dataInputStream.readUnsignedByte();
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the frame and animation tables for one kind. allocateTables must have sized the arrays
     * first, and kind must be below that size.
     */
    public static final void loadFrames(final DataInputStream dataInputStream, final int kind) {
        try {
            // Frames come first: a short count, then per frame one skipped byte, a flag byte, a
            // part count and four bytes per part.
            final short frameCount = dataInputStream.readShort();
            GameSprite.frameData[kind] = new byte[frameCount * 9];
            GameSprite.frameParts[kind] = new byte[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                dataInputStream.readByte();
                final byte flags = dataInputStream.readByte();
                final byte partCount = dataInputStream.readByte();
                GameSprite.frameParts[kind][i] = new byte[partCount * 4];
                dataInputStream.readFully(GameSprite.frameParts[kind][i], 0, partCount * 4);
                GameSprite.frameData[kind][i * 9] = (byte) (flags & 0x3F);
                // Flag bit 0x80 marks a hit box in bytes 1..4 and bit 0x40 a second box in bytes
                // 5..8. A missing box stays all zero, which hitTest never matches.
                if ((flags & 0x80) != 0x0) {
                    dataInputStream.readFully(GameSprite.frameData[kind], i * 9 + 1, 4);
                }
                if ((flags & 0x40) != 0x0) {
                    dataInputStream.readFully(GameSprite.frameData[kind], i * 9 + 5, 4);
                }
            }
            // Animations follow: a short count, then one record per animation.
            final short animCount = dataInputStream.readShort();
            GameSprite.animLengths[kind] = new byte[animCount];
            GameSprite.animFrames[kind] = new byte[animCount][];
            GameSprite.animFlags[kind] = new byte[animCount];
            GameSprite.animRects[kind] = new short[animCount * 4];
            for (int j = 0; j < animCount; ++j) {
                // recordSize is the size of the animation record. Each of its stepCount steps is
                // a frame index byte plus a duration byte, read by frameIndexAt and advanceFrame.
                final byte recordSize = dataInputStream.readByte();
                final byte stepCount = dataInputStream.readByte();
                GameSprite.animLengths[kind][j] = stepCount;
                GameSprite.animFrames[kind][j] = new byte[stepCount * 2];
                dataInputStream.readFully(GameSprite.animFrames[kind][j], 0, stepCount * 2);
                // One byte after the steps is read and dropped.
                dataInputStream.readUnsignedByte();
                // Whatever the record holds beyond the steps and one more byte is skipped as
                // shorts. Example: recordSize 12 and stepCount 3 skip (12 - 1 - 6 - 1) / 2 = 2 shorts.
                for (int k = 0; k < (recordSize - 1 - stepCount * 2 - 1) / 2; ++k) {
                    dataInputStream.readShort();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Garbage collection is requested even after a failed read.
        System.gc();
    }

    /**
     * Returns the frame index stored at a step of an action's animation for a kind. Indices are
     * stored as signed bytes, so -3 becomes 253, giving 0..255. An animation or step out of range throws,
     * which setAction and draw catch.
     */
    private static final int frameIndexAt(final int action, final int step, final int kind) {
        int index = GameSprite.animFrames[kind][action][step * 2];
        if (index < 0) {
            index += 256;
        }
        return index;
    }

    /**
     * Adds 20 to y when lowered and calls drawSprite with minY 0.
     */
    private final void drawFrame(int x, int y, final boolean mirrored, final boolean flipped, final int frameIndex, final byte phase, final boolean lowered, final int kind) {
        if (lowered) {
            y += 20;
        }
        this.drawSprite(x, y, mirrored, flipped, frameIndex, 0, kind);
    }

    /**
     * Draws frame frameIndex of a kind part by part at (x, y). mirrored flips it horizontally,
     * flipped vertically, and minY is the topmost row that may be painted.
     */
    private final void drawSprite(int x, int y, final boolean mirrored, final boolean flipped, final int frameIndex, final int minY, final int kind) {
        final byte[] parts = GameSprite.frameParts[kind][frameIndex];
        for (int i = 0; i < parts.length; i += 4) {
            // The rectangle index is unsigned (0..255); multiplied by 4 it gives the rectangle's
            // first short in frameRects[sheet].
            final int rect = (parts[i] & 0xFF) * 4;
            final int flags = parts[i + 1] & 0xFF;
            // The sheet number is the top five bits (0..31). Example: flags 0x19 select sheet 3
            // with horizontal flip.
            final int sheet = (flags & 0xF8) >> 3;
            int srcX = GameSprite.frameRects[sheet][rect];
            int srcY = GameSprite.frameRects[sheet][rect + 1];
            int width = GameSprite.frameRects[sheet][rect + 2];
            int height = GameSprite.frameRects[sheet][rect + 3];
            // The part's own flip combines with the sprite's by exclusive or, so a part stored
            // flipped inside a mirrored sprite ends up unflipped.
            final boolean flipX = (flags & 0x1) != 0x0 != mirrored;
            final boolean flipY = (flags & 0x2) != 0x0 != flipped;
            int destX = x;
            int destY = y;
            // part offsets follow the sprite's own mirroring, not the part's
            if (mirrored) {
                destX -= parts[i + 2];
            } else {
                destX += parts[i + 2];
            }
            if (flipped) {
                destY -= parts[i + 3];
            } else {
                destY += parts[i + 3];
            }
            final Image image = GameScreen.objectImages[sheet];
            int transform = 0;
            final boolean rotated = (flags & 0x4) != 0x0;
            int sheetWidth = image.getWidth();
            int sheetHeight = image.getHeight();
            // Rotation restates the source rectangle in the rotated sheet, and width and height
            // swap for both the rectangle and the sheet. Example: a 100 by 50 sheet with rect (10,
            // 5, 20, 8) becomes rect (37, 10, 8, 20) in a 50 by 100 sheet, since 50 - 5 - 8 = 37.
            if (rotated) {
                final int oldSrcX = srcX;
                srcX = sheetHeight - srcY - height;
                srcY = oldSrcX;
                final int oldWidth = width;
                width = height;
                height = oldWidth;
                final int oldSheetWidth = sheetWidth;
                sheetWidth = sheetHeight;
                sheetHeight = oldSheetWidth;
                // Shifts the destination by the rotated width. It moves left when the part is not
                // mirrored. When it is mirrored, this cancels the destX -= width applied below.
                destX += (flipX ? width : (-width));
                transform |= DirectGraphics.ROTATE_270;
            }
            if (flipX) {
                // Mirrors srcX across the sheet: in a sheet 100 wide, a rect at x 10 and 20 wide
                // moves to 70. The part then extends left from its anchor.
                srcX = sheetWidth - srcX - width;
                transform |= DirectGraphics.FLIP_HORIZONTAL;
                destX -= width;
            }
            if (flipY) {
                srcY = sheetHeight - srcY - height;
                transform |= DirectGraphics.FLIP_VERTICAL;
                destY -= height;
            }
            // Parts that lie wholly outside x 0..175 or y minY..207 are skipped. drawFrame always
            // passes 0 for minY.
            if (destY + height >= minY && destY < 208) {
                if (destX + width >= 0 && destX < 176) {
                    // A part that starts above minY is trimmed from the top. Example: starting at
                    // y=-5 with minY=0 moves the source down 5 rows, cuts 5 from the height and
                    // draws at y=0.
                    if (destY < minY) {
                        final int trim = minY - destY;
                        srcY += trim;
                        height -= trim;
                        destY = minY;
                    }
                    // The clip limits painting to the part. Drawing the whole sheet at destX -
                    // srcX lines source (srcX, srcY) up with (destX, destY). Example: destX 50 and
                    // srcX 70 draw the sheet from x -20, showing source columns 70..89 at 50..69.
                    GameScreen.screenGraphics.setClip(destX, destY, width, height);
                    GameScreen.screenGraphics.clipRect(destX, destY, width, height);
                    // A part with no flip or rotation goes through plain Graphics.drawImage, where
                    // anchor 20 is TOP | LEFT. Any other part passes its collected transform bits
                    // in transform to directGraphics.
                    if (transform == 0) {
                        GameScreen.screenGraphics.drawImage(image, destX - srcX, destY - srcY, 20);
                    } else {
                        GameScreen.directGraphics.drawImage(image, destX - srcX, destY - srcY, 20, transform);
                    }
                }
            }
        }
    }
}
