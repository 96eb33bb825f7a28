/*
 * Drives the game from JUnit tests by starting the MIDlet in the headless emulator, sending key
 * events through its display and pacing every step by the game's own frame counter. The game's
 * state is read and written by reflection. The screen and sprite classes are resolved through the
 * MIDlet's class loader, and their static fields are reached by passing the Class itself as the
 * target. Each wait polls every 10 ms until a condition holds or TIMEOUT runs out. A test starts a
 * game, drives it with press, strike and the waits, and ends it with stop.
 */
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet the way the program starts, in MicroEmulator's headless host, and reads the
 * game's state through the MIDlet's own class loader. Keys go in through the display, as the
 * emulator's buttons send them.
 */
final class Emulated {
    /**
     * Negative codes for the arrows, select and soft keys; digit and symbol keys go in as their
     * char values, which hold and press take because a char widens to int.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Milliseconds each wait allows: frames returns quietly when it runs out, while waitFor fails
     * the test.
     */
    static final long TIMEOUT = 30000;
    /** How far a punch reaches (42 at most) where no enemy's blow does (40 at most). */
    static final int REACH = 41;

    /**
     * Game classes are looked up through this loader in type, so the statics that are read belong
     * to the running MIDlet.
     */
    final ClassLoader loader;
    /**
     * Kept so that stop can tell when the bridge no longer reports this MIDlet.
     */
    private final Object midlet;

    private Emulated(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** A fresh start over a new record store. */
    static Emulated start() {
        return start("memory");
    }

    /** A start over the record store in files under user.home, which outlives the start. */
    static Emulated startOverFiles() {
        return start("file");
    }

    /** Empties the record store in files, then saves the given record in it as the game's one record. */
    static void saveRecord(byte[] record) throws Exception {
        // The store is emptied first so that the added record gets id 1, the id savedRecord reads
        // back; the emulator is started over files before the store is opened, so the record lands
        // where the next startOverFiles reads.
        deleteRecords();
        Emulated game = startOverFiles();
        RecordStore store = RecordStore.openRecordStore("TM-SHADES", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        game.stop();
    }

    static void deleteRecords() {
        // Every file in each subfolder of ~/.microemulator is deleted; a missing folder gives
        // null, which is treated as nothing to delete.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (File suite : suites == null ? new File[0] : suites) {
            for (File store : suite.listFiles()) {
                store.delete();
            }
        }
    }

    /** The game's saved record, read back through the record store. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TM-SHADES", true);
        // null where nothing has been saved, else record 1.
        byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /**
     * The rms argument picks a memory or file record store; the MIDlet is taken from the bridge
     * and the start returns only once state 0 (the main menu) has passed frame 2, so the menu's
     * fields are in place before a test reads them.
     */
    private static Emulated start(String rms) {
        Headless.main(new String[] { "--rms", rms, "--appclasspath", "target/classes", "GameMIDlet" });
        Emulated game = new Emulated(MIDletBridge.getCurrentMIDlet());
        game.waitFor("the main menu", () -> game.screenInt("state") == 0 && game.screenInt("frame") > 2);
        return game;
    }

    /** From the main menu over a record that unlocks it: Continue, then the level in the list. */
    void playLevel(int level) {
        press(SELECT);
        waitFor("the level list", () -> screenInt("state") == 9);
        // Each down moves one entry from the first level in the list: playLevel(12) presses down
        // twelve times.
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForPlay();
    }

    /** From the main menu: New game, the difficulty (0 easy, 1 normal, 2 hard), then level 0 plays. */
    void newGame(int difficulty) {
        press(SELECT);
        // The cursor starts on Normal (1): difficulty 2 runs the loop once, giving one right to
        // Hard; difficulty 1 presses nothing; difficulty 0 skips the loop and presses left.
        for (int i = 1; i < difficulty; i++) {
            press(RIGHT);
        }
        if (difficulty == 0) {
            press(LEFT);
        }
        press(SELECT);
        waitForPlay();
    }

    /** Stands the player dx pixels beside a sprite, on its row, facing it. */
    void standBeside(Object target, int dx) {
        Object player = player();
        set(player, "posX", getInt(target, "posX") + dx);
        set(player, "posY", getInt(target, "posY"));
        set(player, "facingRight", dx < 0);
    }

    /** Presses 5 beside the target, again while it misses, until the blow or pick-up has done. */
    void strike(Object target, int dx, java.util.function.BooleanSupplier done) {
        // Each try waits for the player to stand, places it again because the target may have
        // moved, holds select until an action starts, then lets four frames pass; after TIMEOUT
        // the last waitFor fails unless done has turned true.
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            waitFor("the player to stand", () -> getInt(player(), "action") == 0);
            standBeside(target, dx);
            hold(SELECT);
            waitFor("the player to act", () -> getInt(player(), "action") != 0);
            release(SELECT);
            frames(4);
        }
        waitFor("the blow to land", done);
    }

    /** In play: the pause menu, the key sequence # * 3 1 that enables skipping, and Continue. */
    void skipSequence() {
        press(LEFT_SOFT);
        for (char key : "#*31".toCharArray()) {
            // Each char is sent as its key code.
            press(key);
        }
        press(SELECT);
    }

    /** Play has begun: the curtain is open and the level's objects are out. */
    void waitForPlay() {
        waitFor("play", () -> screenInt("state") == 2 && screenInt("frame") > 24);
    }

    /** Ends the game loop the way the exit item does, so that no loop outlives its test. */
    void stop() {
        set(screen(), "state", 3);
        // Returns once the bridge no longer reports this MIDlet, which is how the end of the loop
        // shows.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * The game's classes sit in the default package, so they are named by simple name.
     */
    Class<?> screen() { return type("GameScreen"); }

    Class<?> sprite() { return type("GameSprite"); }

    Class<?> type(String name) {
        try {
            // Passing true runs the class's static initializer if it has not run yet.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read through Number so that byte, short and int fields all come back as int.
     */
    int screenInt(String field) { return ((Number) get(screen(), field)).intValue(); }

    boolean screenFlag(String field) { return (Boolean) get(screen(), field); }

    Object player() { return get(sprite(), "player"); }

    /** A static field where target is a class, else the target's own field. */
    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the class itself, not its superclasses; setAccessible
        // opens private fields.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object target, String field) {
        try {
            // A null receiver reads a static field.
            return field(target, field).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object target, String field) { return ((Number) get(target, field)).intValue(); }

    static void set(Object target, String field, Object value) {
        try {
            // Field.set unboxes the value, which must then fit the field's type, so the tests pass
            // short-cast values to the energy fields.
            field(target, field).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Live pool sprites of a kind. */
    java.util.List<Object> live(int kind) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        // The whole pool is scanned; removed slots are skipped, and a slot that has been reused
        // shows its new kind.
        for (Object s : (Object[]) get(screen(), "pool")) {
            if (!(Boolean) get(s, "removed") && getInt(s, "kind") == kind) {
                found.add(s);
            }
        }
        return found;
    }

    /** The live sprite loaded from the level's object index, or null. */
    Object object(int index) {
        for (Object s : (Object[]) get(screen(), "pool")) {
            // subKind holds the level's object index; the first live match is returned, so an
            // object that has been removed gives null.
            if (!(Boolean) get(s, "removed") && getInt(s, "subKind") == index) {
                return s;
            }
        }
        return null;
    }

    /**
     * Looked up on every call, so keys always go to the MIDlet that is current.
     */
    private DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    void hold(int key) { display().keyPressed(key); }

    void release(int key) { display().keyReleased(key); }

    /** A press held for two frames, as a finger does. */
    void press(int key) {
        // At least two frames pass with the key down and one with it up, so the game sees both the
        // press and the release.
        hold(key);
        frames(2);
        release(key);
        frames(1);
    }

    void frames(int count) {
        // Ends when the frame counter has advanced by count, the state changes or is 3 (exit), or
        // TIMEOUT passes: frames(2) at frame 40 returns at 42, or sooner if the press switches
        // screens.
        int end = screenInt("frame") + count;
        int state = screenInt("state");
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (screenInt("frame") < end && screenInt("state") == state && state != 3
                && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
    }

    void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked first, so a condition that already holds returns without
        // sleeping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, and the calling loop keeps polling.
            Thread.currentThread().interrupt();
        }
    }
}
