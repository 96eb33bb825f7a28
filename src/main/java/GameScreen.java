/*
 * Runs the whole game on one full-screen Nokia canvas as a state machine. A thread in run repaints
 * about every 80 ms, and paint branches on the static state to draw the logo, staged startup and
 * level loading, the menu, the help and about pages, the level and score lists, gameplay, the
 * result screens and an error page. setState records the previous state, zeroes the per-state
 * frame counter and menu cursor, and does entry work such as releasing level data or saving
 * progress. During gameplay, map records that scroll into view spawn pooled GameSprite objects;
 * each frame updates them, moves the camera and draws the background, tiles, y-sorted sprites and
 * HUD. keyPressed turns keys into codes that paint consumes once, and progress is kept in one
 * 66-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Record layout used by loadProgress and saveProgress: bytes 0..12 hold the unlock flags,
     * bytes 13..64 hold thirteen four-byte little-endian best scores, and byte 65 holds
     * stageIndex. saveProgress puts a fresh array here and sets it to null once it has written the
     * record.
     */
    private static byte[] saveBuffer = new byte[66];
    /**
     * One flag per level, 13 levels. Only level 0 starts unlocked. A value of 1 lets the
     * level-select screen start that level, and reaching state 4 sets the next level's flag.
     */
    private static byte[] unlocked = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Best score per level. It is raised when state 4 is entered with a higher score, then
     * persisted by saveProgress.
     */
    private static int[] bestScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Filled at startup load frame 5, in slots 0..15.
     */
    public static Image[] objectImages = new Image[32];
    /**
     * Slots chosen by column 5 of a spriteParts row in drawTile. loadStep fills them per level,
     * and releaseImages leaves these arrays untouched.
     */
    public static Image[] brickImages = new Image[33];
    public static Image[] monsterImages = new Image[33];
    private static final String[][] emptyStrings = { { "" } };
    public static boolean hasSave = false;
    /**
     * Row of GameSprite.energyTable that the HUD bars divide by. It is saved in byte 65 of the
     * progress record.
     */
    public static byte stageIndex = 0;
    private static long startTime;
    public static byte phase = 1;
    /**
     * Current screen. The shown values are 0 menu, 1 level loading, 2 gameplay, 4 level cleared, 5
     * failure, 6 startup loading, 7 help pages, 8 about, 9 level select, 10 score list, 13 logo,
     * 14 error and 15 final clear. run exits its loop once this is 3.
     */
    public static int state = -1;
    public static int prevState = -1;
    /**
     * While true, gameplay draws the level-end banner, and after 4000 ms from timerStart a confirm
     * key ends the level.
     */
    public static boolean timerActive = false;
    /**
     * Latches the first start of the level-end timer, so later frames never move timerStart
     * forward again.
     */
    public static boolean timerStarted = false;
    public static boolean resetPending = true;
    public static int score;
    /**
     * Counts paint calls since the last setState. Staged loading, the curtain, blinking text and
     * input delays are all timed by it.
     */
    public static int frame;
    /**
     * Going below zero ends the level: paint switches to state 5, and updateObjects stops moving
     * the camera.
     */
    public static int lives;
    public static boolean paused = false;
    public static boolean soundOn = true;
    /**
     * Level in play, 0..12. It stays -1 until a level is chosen.
     */
    public static int levelIndex = -1;
    public static DirectGraphics directGraphics;
    public static GameScreen instance;
    public static Graphics screenGraphics;
    private static Image tileImage;
    private static Image currentImage;
    private static Image bgImage;
    /**
     * World x of the left edge of the view. Tiles and sprites are drawn at their world x minus
     * this value.
     */
    public static int scrollX;
    private static int lastScrollX = 0;
    /**
     * How far updateObjects moved the camera during the current gameplay frame, measured between
     * the two snapshots around it.
     */
    private static int scrollDelta = 0;
    /**
     * Scroll gate for the side-scrolling levels. The camera is held at (zone + 1) * 176 until
     * isClearAhead reports no enemies ahead. For example, zone 0 holds the view at 176 and zone 1
     * holds it at 352.
     */
    private static byte zone = 0;
    public static int scrollY;
    /**
     * One row per map part, with six shorts each: source x, source y, width, height, transform
     * code and image slot. loadLevelData fills it and drawTile reads it.
     */
    public static short[][] spriteParts;
    /**
     * Number of object records in objectBytes. resetObjects sets it again from the first two bytes
     * of that data.
     */
    private static int objectCount;
    /**
     * For each object record, the pool slot it was spawned into, or -1 while it has not been
     * spawned. Only resetObjects and spawnObjectAt write it, so each record spawns at most once
     * per level load.
     */
    private static int[] objectIndexMap;
    /**
     * One row per placed tile: tile byte, world x and screen y. The first staticCount rows are
     * drawn with monster images and the next dynamicCount rows with brick images.
     */
    private static short[][] tiles;
    /**
     * Start offset of each object record inside objectBytes. Each record begins with its own
     * length as an unsigned short.
     */
    private static int[] objectOffsets;
    private static byte[] objectBytes;
    /**
     * Fixed pool of 30 sprites, reused through each sprite's removed flag instead of being
     * allocated per spawn.
     */
    public static GameSprite[] pool;
    /**
     * Drawing order for the pool. updateObjects copies the pool into it each frame, and
     * drawObjects then sorts it by posY.
     */
    public static GameSprite[] activeObjects;
    private static GameSprite menuSprite;
    /**
     * Sprite the camera follows. With null, updateCamera aims at x 0.
     */
    public static GameSprite cameraTarget;
    /**
     * Largest scrollX, equal to levelWidth minus screenWidth, for example 1536 - 176 = 1360 on
     * level 0.
     */
    public static int maxScroll;
    /**
     * Ratchet for the side-scrolling levels. updateCamera only ever raises it, to 58 px behind the
     * current scrollX, so the view cannot scroll back past it.
     */
    public static int minScroll;
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Image logoImage;
    private static Image uiImage;
    private static Image weaponImage;
    private static Image headImage;
    private static Image menuImage;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Cursor shared by the help pages (0..3) and the level and score lists (0..12). setState
     * zeroes it on every state change.
     */
    private static int menuIndex;
    public static Random random = new Random();
    private static String errorMessage;
    private static int reserved = 0;
    /**
     * Pending key for paint to consume. keyPressed sets 20 up, 21 down, 22 left, 23 right, 24
     * fire, 25 for raw code -6 and 26 for raw code -7; any other key keeps its raw code. 0 means
     * nothing is pending.
     */
    public static int keyCode = 0;
    /**
     * When true, gameplay accepts the pound key to end the level and the star key to refill lives
     * and energy.
     */
    public static boolean skipEnabled = false;
    /**
     * Guards level 7 so each of its enemy waves is spawned once. paint clears it to let the next
     * wave appear.
     */
    public static boolean waveSpawned = false;
    public static boolean cleared = false;
    public static long timerStart = 0L;
    public int displayedScore = 0;
    public static boolean showBar = false;
    public static GameSprite targetSprite = null;
    public static boolean statusFlag = false;
    public static byte pausedFlag = 0;
    public static Image buttonImage;
    /**
     * Lines of the last text given to drawString, split at '&'. There is room for 50 lines.
     */
    private static String[] textLines = new String[50];
    private static String lastText = "";
    private static int lineCount = 0;
    public static boolean attacking = false;
    /**
     * Background image choice per level. -1 means drawBackground skips the image layer, and only
     * levels 0, 1, 4 and 7 have other values.
     */
    private static byte[] layerFlags = { 1, 1, -1, -1, 2, -1, -1, 3, -1, -1, -1, -1, -1 };
    /**
     * Level 7 wave progress. drawBackground adds one every fifth frame while attacking, stops at
     * 15, 30 and 44 to spawn a wave, and also lowers the background image by one pixel per step.
     */
    public static int attackPhase = 0;
    /**
     * Vertical shift of the level 7 lift columns. It cycles 0, 12, 24, 36 while attacking and is 0
     * otherwise.
     */
    public static int swingOffset = 0;
    public static boolean optionFlag = false;
    public static final int[] bonusDurations = { 2000 };
    public static int tickCount = 0;
    public static int limitCount = 5;
    private static Image flashImage;
    private static Image liftImage;
    /**
     * Together with mapRows, gives the number of spriteParts rows as mapCols + mapRows.
     */
    private static byte mapCols = 0;
    private static byte mapRows = 0;
    private static short staticCount = 0;
    private static short dynamicCount = 0;
    /**
     * Per level: levelStartX, levelWidth, levelLimit and levelHeight, copied out by
     * setupLevelBounds. Levels 7, 8 and 12 are only 336 wide, so their maxScroll is 160.
     */
    private static int[][] levelBounds = {
        { 168, 1536, 132, 204 }, { 168, 1536, 132, 204 }, { 168, 1472, 148, 204 }, { 168, 1472, 148, 204 }, { 168, 1536, 132, 204 }, { 168, 1472, 120, 204 }, { 168, 1472, 120, 204 }, { 168, 336, 184, 204 }, { 168, 336, 152, 204 }, { 144, 1472, 140, 204 },
        { 144, 1472, 140, 204 }, { 144, 1472, 140, 204 }, { 168, 336, 140, 204 }
    };
    private static int levelStartX;
    public static int levelWidth;
    public static int levelHeight;
    public static int levelLimit;
    public static int soundCount;
    private static Sound[] sounds;
    public static Sound currentSound;
    public static int spawnCounter = 0;
    private static int pressedKey = -1;
    private static int lastKeyReleased = -1;
    /**
     * Holds the last two key codes pressed. paint empties it after five paints without a press,
     * about 400 ms.
     */
    public static int[] keyBuffer = new int[2];
    public static int keyBufferCount;
    public static int idleCounter;
    
    public GameScreen() {
        // The switch is on the constant 0, so it always takes the first case and the screen size
        // is 176 x 208. Much of the drawing code also uses 176, 88 and 208 directly.
        switch (0) {
            case 0:
            case 1: {
                GameScreen.screenWidth = 176;
                GameScreen.screenHeight = 208;
                break;
            }
            case 2: {
                GameScreen.screenWidth = 176;
                GameScreen.screenHeight = 204;
                break;
            }
            case 3: {
                GameScreen.screenWidth = 176;
                GameScreen.screenHeight = 220;
                break;
            }
            default:
                break;
        }
        GameScreen.instance = this;
        // Entering state 13 loads the logo image, so the first paint can show it.
        this.setState((byte)13);
    }
    
    /**
     * Game loop. It repaints, waits for the paint to finish, then spins until the frame's time
     * slot is used up. It ends only when state becomes 3.
     */
    public final void run() {
        while (GameScreen.state != 3) {
            // one frame every 80 ms
            final long frameEnd = System.currentTimeMillis() + 80L;
            this.repaint();
            // Blocks until paint has run, so one paint and one game update happen per loop pass.
            this.serviceRepaints();
            Thread.yield();
            // Busy wait. A fast frame is padded out to 80 ms, and a slow frame starts the next one
            // at once with no catch-up.
            while (frameEnd > System.currentTimeMillis()) {
            }
        }
        stopSound();
        // Stops any playing sound before asking the MIDlet to shut down.
        GameMIDlet.instance.destroyApp(true);
    }
    
    /**
     * Does both the update and the drawing for the current state. Every state reads keys through
     * consumeKey, so a key is acted on at most once.
     */
    public final void paint(final Graphics screenGraphics) {
        try {
            ++GameScreen.frame;
            ++GameScreen.idleCounter;
            // Five paints without a key press, about 400 ms, clear the two-key buffer, so only
            // recent presses stay in it.
            if (GameScreen.idleCounter >= 5) {
                GameScreen.idleCounter = 0;
                GameScreen.keyBuffer[0] = 0;
                GameScreen.keyBuffer[1] = 0;
                GameScreen.keyBufferCount = 0;
            }
            GameScreen.screenGraphics = screenGraphics;
            // Kept in statics so the static drawing helpers can reach the current Graphics. Both
            // are set back to null at the end of paint.
            GameScreen.directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            switch (GameScreen.state) {
                case 0: {
                    drawBlackBackground(screenGraphics);
                    screenGraphics.drawImage(GameScreen.menuImage, 0, 0, 0);
                    this.updateMenu();
                    break;
                }
                case 1: {
                    // loadStep does the work for this frame number, so the level loads over 17
                    // paints while the bar grows.
                    this.loadStep();
                    drawBlackBackground(screenGraphics);
                    screenGraphics.setColor(255);
                    screenGraphics.setFont(GameScreen.smallFont);
                    screenGraphics.drawString("\u52a0\u8f7d\u4e2d...", 38, 178, 0);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawRect(38, 197, 100, 3);
                    // The bar grows 6 px per frame, so frame 10 shows 60 px, and it is forced to
                    // the full 100 px at frame 17.
                    screenGraphics.fillRect(38, 197, (GameScreen.frame == 17) ? 100 : (GameScreen.frame * 6), 3);
                    // Frame 17 runs the last load step, so gameplay can begin, with startTime
                    // taken at that moment.
                    if (GameScreen.frame == 17) {
                        GameScreen.paused = false;
                        this.setState((byte)2);
                        GameScreen.startTime = System.currentTimeMillis();
                    }
                    break;
                }
                case 2: {
                    clearWhite(screenGraphics);
                    // For the first 21 gameplay frames only the opening curtain is drawn, and
                    // objects neither update nor draw.
                    if (GameScreen.frame < 22) {
                        drawCurtain(GameScreen.frame);
                        return;
                    }
                    if (GameScreen.skipEnabled) {
                        // Debug shortcuts while skipEnabled is set: pound finishes the level at
                        // once (level 12 goes to the final-clear screen), and star sets 30 lives
                        // and refills the player's energy from column 0 of the energy table.
                        if (this.consumeKey(KEY_POUND)) {
                            if (GameScreen.levelIndex == 12) {
                                this.setState((byte)15);
                            }
                            else {
                                this.setState((byte)4);
                            }
                            return;
                        }
                        if (this.consumeKey(KEY_STAR)) {
                            GameScreen.lives = 30;
                            GameSprite.player.energy = GameSprite.energyTable[GameScreen.stageIndex][0];
                            return;
                        }
                    }
                    // The confirm key ends the level only once the timer has run for 4000 ms, so a
                    // held or repeated press cannot skip the level-end banner.
                    if (GameScreen.timerActive && GameScreen.timerStart + 4000L < System.currentTimeMillis() && this.consumeConfirm()) {
                        if (GameScreen.levelIndex == 12) {
                            this.setState((byte)15);
                        }
                        else {
                            this.setState((byte)4);
                        }
                        return;
                    }
                    // Level 7 runs in waves. drawBackground counts attackPhase up and stops it at
                    // 15, 30 and 44, each stop spawning an enemy pair. Once every kind 1 and 2
                    // sprite is gone after frame 25, this block steps past the stop (15 to 16, 30
                    // to 31) and clears waveSpawned so counting resumes. At 45 it starts the
                    // level-end timer instead.
                    if (GameScreen.levelIndex == 7) {
                        if (GameScreen.allEnemiesDead() && GameScreen.frame > 25) {
                            GameScreen.attacking = true;
                            if (GameScreen.attackPhase == 15) {
                                GameScreen.attackPhase = 16;
                                GameScreen.waveSpawned = false;
                            }
                            else if (GameScreen.attackPhase == 30) {
                                GameScreen.attackPhase = 31;
                                GameScreen.waveSpawned = false;
                            }
                            else if (GameScreen.attackPhase == 45) {
                                GameScreen.attacking = false;
                                GameScreen.timerActive = true;
                                if (!GameScreen.timerStarted) {
                                    GameScreen.timerStart = System.currentTimeMillis();
                                    GameScreen.timerStarted = true;
                                }
                            }
                        }
                        // Runs whether or not enemies remain, so the paint after the third wave
                        // spawns at 44 already moves to 45, where the next clear starts the timer.
                        if (GameScreen.attackPhase == 44) {
                            GameScreen.attackPhase = 45;
                            GameScreen.waveSpawned = false;
                        }
                    }
                    // A nonzero pausedFlag freezes the sprites, which stops both updates and the
                    // depth sort.
                    if (GameScreen.pausedFlag != 0) {
                        GameSprite.frozen = true;
                    }
                    // The scroll position is recorded before updateObjects, which may move the
                    // camera, so scrollDelta reflects only this frame's movement.
                    GameScreen.lastScrollX = GameScreen.scrollX;
                    if (!GameSprite.frozen && GameScreen.pausedFlag == 0) {
                        updateObjects();
                    }
                    GameScreen.scrollDelta = GameScreen.scrollX - GameScreen.lastScrollX;
                    screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    drawBackground();
                    drawObjects();
                    // This check comes after drawing, so the frame in which lives drop below zero
                    // is still shown before the failure screen.
                    if (GameScreen.lives < 0) {
                        this.setState((byte)5);
                        return;
                    }
                    // On the side-scrolling levels, the level-end timer starts once the player is
                    // within one screen of the right end, past 1360 on level 0, and no enemy
                    // remains ahead. Levels 7, 8 and 12 use their own end conditions.
                    if (GameScreen.levelIndex != 12 && GameScreen.levelIndex != 8 && GameScreen.levelIndex != 7 && GameSprite.player.posX > GameScreen.levelWidth - GameScreen.screenWidth && isClearAhead() && !GameScreen.timerStarted) {
                        GameScreen.timerStart = System.currentTimeMillis();
                        GameScreen.timerActive = true;
                        GameScreen.timerStarted = true;
                    }
                    if (GameScreen.timerActive) {
                        drawString("\u63095\u952e\u8fc7\u5173", 88, 60, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                    }
                    drawHud(screenGraphics);
                    // The bonus banner stays for 2000 ms after bonusStart and then clears its own
                    // flag.
                    if (GameSprite.bonusAvailable) {
                        drawString("\u8fde\u51fb\u52a0\u5206\u5956\u52b1\uff01", 88, 60, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                        if (GameSprite.bonusStart + 2000L < System.currentTimeMillis()) {
                            GameSprite.bonusAvailable = false;
                        }
                    }
                    // The menu sprite is updated and drawn over the gameplay picture.
                    this.updateMenu();
                    break;
                }
                case 4: {
                    drawBlackBackground(screenGraphics);
                    // Confirm is ignored for the first 20 frames, so a press left over from
                    // gameplay does not skip this screen.
                    if (GameScreen.frame > 20 && this.consumeConfirm()) {
                        this.advanceLevel();
                        return;
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(16711680);
                    screenGraphics.setFont(GameScreen.smallFont);
                    // The shown score counts up 100 per frame. For a score of 450 it shows 100,
                    // 200, 300 and 400, and after that the real score blinks, drawn only on every
                    // fifth frame. A confirm press during the count jumps straight to the final
                    // value.
                    this.displayedScore += 100;
                    if (this.displayedScore < GameScreen.score) {
                        screenGraphics.drawString("\u5f97\u5206\uff1a" + this.displayedScore, 88, 20, 17);
                        if (this.consumeConfirm()) {
                            this.displayedScore = GameScreen.score;
                        }
                    }
                    else if (GameScreen.frame % 5 == 0) {
                        screenGraphics.drawString("\u5f97\u5206\uff1a" + GameScreen.score, 88, 20, 17);
                    }
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.setFont(GameScreen.bigFont);
                    screenGraphics.drawString("\u606d\u559c\u8fc7\u5173", 88, 50, 17);
                    screenGraphics.setFont(GameScreen.smallFont);
                    // Levels 4 and 8 show one extra line on this screen.
                    if (GameScreen.levelIndex == 4 || GameScreen.levelIndex == 8) {
                        screenGraphics.drawString("\u8fde\u51fb\u6280\u80fd\u5347\u7ea7", 88, 100, 17);
                    }
                    screenGraphics.setColor(255);
                    screenGraphics.drawString("\u63095\u952e\u7ee7\u7eed", 88, 190, 17);
                    break;
                }
                case 5: {
                    drawBlackBackground(screenGraphics);
                    // Confirm after frame 20 returns to the menu, where setState releases the
                    // level data.
                    if (GameScreen.frame > 20 && this.consumeConfirm()) {
                        this.setState((byte)0);
                    }
                    screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.setFont(GameScreen.bigFont);
                    drawString("\u60a8\u5931\u8d25\u4e86", 10, 35, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                    screenGraphics.setFont(GameScreen.smallFont);
                    screenGraphics.setColor(255);
                    screenGraphics.drawString("\u63095\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 190, 17);
                    break;
                }
                case 6: {
                    // The logo is drawn only once, at frame 1, before loadImages drops it, so that
                    // same frame's loading step no longer needs it.
                    if (GameScreen.frame == 1) {
                        screenGraphics.drawImage(GameScreen.logoImage, 0, 0, 20);
                    }
                    this.loadImages();
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(38, 197, 100, 3);
                    // The bar grows 4 px per frame and fills completely at frame 23, the last
                    // startup load step, after which memory is collected and the menu opens.
                    screenGraphics.fillRect(38, 197, (GameScreen.frame == 23) ? 100 : (GameScreen.frame * 4), 3);
                    if (GameScreen.frame == 23) {
                        System.gc();
                        this.setState((byte)0);
                    }
                    break;
                }
                case 7: {
                    // Keys 26 and 25 leave the help pages. Down or right moves to the next of the
                    // four pages and up or left to the previous one, both wrapping.
                    if (!this.consumeKey(26) && !this.consumeKey(25)) {
                        if (this.consumeKey(23) || this.consumeKey(21)) {
                            GameScreen.menuIndex++;
                            if (GameScreen.menuIndex == 4) {
                                GameScreen.menuIndex = 0;
                            }
                        }
                        if (this.consumeKey(22) || this.consumeKey(20)) {
                            GameScreen.menuIndex--;
                            if (GameScreen.menuIndex == -1) {
                                GameScreen.menuIndex = 3;
                            }
                        }
                        drawBlackBackground(screenGraphics);
                        screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        if (GameScreen.menuIndex == 0) {
                            drawString("\u5267\u60c5\u7b80\u4ecb", 10, 20, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                            drawString("\u65e0\u95f4\u6709\u9053\uff0c\u9053\u65e0\u9053\uff0c\u867d&\u7136\u6740\u6b7b\u4e86\u4e00\u65f6\u7684\u654c\u4eba\uff0c&\u5374\u6d88\u706d\u4e0d\u4e86\u66f4\u591a\u7684\u654c\u4eba&\u4e3b\u89d2\u53ea\u6709\u4e0d\u65ad\u7684\u6218\u80dc\u654c&\u4eba\u624d\u80fd\u6446\u8131\u8fd9\u4e2a\u65e0\u5c3d\u7684&\u6df1\u6e0a\u3002", 15, 50, screenGraphics, 0, 255, 255, 255, 0, 208, false, false);
                        }
                        else if (GameScreen.menuIndex == 1) {
                            drawString("\u5173\u5361\u76ee\u6807", 10, 20, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                            drawString("\u52aa\u529b\u7684\u6d3b\u4e0b\u6765\u5e76\u4e14\u6d88\u706d&\u6240\u6709\u7684\u654c\u4eba", 15, 50, screenGraphics, 0, 255, 255, 255, 0, 208, false, false);
                        }
                        else if (GameScreen.menuIndex == 2) {
                            drawString("\u57fa\u672c\u64cd\u4f5c1", 10, 20, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                            drawString("\u65b9\u5411\u952e2\uff0c4\uff0c6\uff0c8\u63a7&\u5236\u4eba\u7269\u79fb\u52a8\u3002\u6309\u4e24\u4e0b\u65b9&\u5411\u952e\u4e3a\u8dd1\u30025\u952e\u653b\u51fb/&\u62fe\u53d6\u7269\u54c1\u3002\u8df3\u653b\u51fb\u4e3a1&\uff0c3\u952e\u3002\u6e38\u620f\u4e2d:\u5de6\u8f6f&\u952e\u8c03\u51fa\u83dc\u5355\u3002", 15, 50, screenGraphics, 0, 255, 255, 255, 0, 208, false, false);
                        }
                        else if (GameScreen.menuIndex == 3) {
                            drawString("\u57fa\u672c\u64cd\u4f5c2", 10, 20, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                            drawString("\u83dc\u5355\u4e2d\uff1a\u5de6\u8f6f\u952e\u786e\u5b9a,&\u53f3\u8f6f\u952e\u8fd4\u56de\u30020\u952e\u4e3a\u635f&\u8840\u5927\u62db\u3002\u6d3b\u75280\u952e\u53ef\u4ee5&\u5e2e\u4f60\u6446\u8131\u654c\u4eba\u7684\u5305\u56f4\uff0c&\u4f46\u662f\u540c\u65f6\u4e5f\u4f1a\u5bf9\u81ea\u8eab&\u9020\u6210\u4e00\u5b9a\u7684\u4f24\u5bb3\u3002", 15, 50, screenGraphics, 0, 255, 255, 255, 0, 208, false, false);
                        }
                        screenGraphics.setColor(0, 255, 255);
                        // Page counter at bottom centre (anchor 33 is bottom and horizontal
                        // centre), with arrow marks at the bottom-left and bottom-right corners.
                        screenGraphics.drawString((GameScreen.menuIndex + 1) + "/4", GameScreen.screenWidth / 2, GameScreen.screenHeight, 33);
                        screenGraphics.drawString("<<", 5, GameScreen.screenHeight, 36);
                        screenGraphics.drawString(">>", GameScreen.screenWidth - 5, GameScreen.screenHeight, 40);
                        break;
                    }
                    // Help opened from a paused game returns to gameplay with resetPending set.
                    // Otherwise it returns to the menu.
                    if (GameScreen.paused) {
                        GameScreen.resetPending = true;
                        this.setState((byte)2);
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                case 8: {
                    drawBlackBackground(screenGraphics);
                    drawString("\u5173\u4e8e", 10, 5, screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                    drawString("& \u53d1\u884c\u5546 & \u6837\u677f\u5de5\u4f5c\u5ba4 & \u7f51\u5740\uff1a& www.publisher.example & \u5ba2\u670d\u7535\u8bdd\uff1a & 000-00000000 & \u5ba2\u670d\u90ae\u7bb1\uff1a& help@publisher.example", 0, 25, screenGraphics, 0, 255, 255, 255, 0, 208, false, false);
                    // Either soft-key code returns to the menu. Any other key leaves the page on
                    // screen.
                    if (!this.consumeKey(26) && !this.consumeKey(25)) {
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                case 9: {
                    drawBlackBackground(screenGraphics);
                    this.drawLevelSelect(screenGraphics);
                    break;
                }
                case 10: {
                    drawBlackBackground(screenGraphics);
                    this.drawScoreList(screenGraphics);
                    break;
                }
                case 13: {
                    // The logo stays for frames 0..5 unless confirm is pressed sooner, and then
                    // startup loading begins.
                    if (!this.consumeConfirm() && GameScreen.frame <= 5) {
                        screenGraphics.drawImage(GameScreen.logoImage, 0, 0, 20);
                        break;
                    }
                    this.setState((byte)6);
                    break;
                }
                case 14: {
                    drawBlackBackground(screenGraphics);
                    screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    screenGraphics.setColor(16711680);
                    screenGraphics.setFont(GameScreen.smallFont);
                    screenGraphics.drawString("\u7cfb\u7edf\u9519\u8bef:", 20, 20, 0);
                    screenGraphics.drawString("\u603b\u5185\u5b58\uff1a" + Runtime.getRuntime().totalMemory(), 20, 50, 0);
                    screenGraphics.drawString("\u5269\u4f59\u5185\u5b58\uff1a" + Runtime.getRuntime().freeMemory(), 20, 80, 0);
                    screenGraphics.drawString("\u9519\u8bef\u6807\u8bc6\uff1a" + GameScreen.errorMessage, 20, 100, 0);
                    // Any key returns to the menu, but only after 100 frames, about 8 seconds, so
                    // the report cannot be dismissed by accident.
                    if (GameScreen.keyCode != 0 && GameScreen.frame > 100) {
                        this.setState((byte)0);
                    }
                    break;
                }
                case 15: {
                    drawBlackBackground(screenGraphics);
                    if (this.consumeConfirm()) {
                        this.setState((byte)0);
                    }
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.setFont(GameScreen.bigFont);
                    screenGraphics.drawString("\u606d\u559c\u60a8\u901a\u5173", 88, 50, 17);
                    screenGraphics.setFont(GameScreen.smallFont);
                    screenGraphics.setColor(255);
                    screenGraphics.drawString("\u63095\u952e\u7ee7\u7eed", 88, 190, 17);
                    break;
                }
                default:
                    break;
            }
            // Restores the full clip for the next paint and drops the Graphics references that are
            // valid only during this call.
            screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.screenGraphics = null;
            GameScreen.directGraphics = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error error) {
            GameScreen.errorMessage = error.getMessage();
            this.setState((byte)14);
        }
    }
    
    /**
     * Two black panels meet at the screen centre, x 88, and shrink by 4 px per step on each side.
     * At step 10 the left panel covers 0..47 and the right panel starts at 128 with width 48.
     */
    private static final void drawCurtain(final int step) {
        GameScreen.screenGraphics.setClip(0, 0, 88 - step * 4, 208);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 88 - step * 4, 208);
        GameScreen.screenGraphics.setClip(88 + step * 4, 0, 88 - step * 4, 208);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(88 + step * 4, 0, 88 - step * 4, 208);
    }
    
    private final void drawLevelSelect(final Graphics graphics) {
        // Thirteen rows, 20 px apart from y 28. When the cursor reaches 9 or more, the list shifts
        // up by 20 * (menuIndex - 8). For index 12 that is 80 px, so row 12 lands at 28 + 240 - 80
        // = 188. The selected row is white and the others grey.
        for (int i = 0; i < 13; ++i) {
            if (GameScreen.menuIndex < 9) {
                if (i == GameScreen.menuIndex) {
                    drawString("\u7b2c" + (i + 1) + "\u5173", 70, 28 + i * 20, graphics, 0, 255, 255, 255, 0, 208, false, true);
                    graphics.setColor(16777215);
                }
                else {
                    drawString("\u7b2c" + (i + 1) + "\u5173", 70, 28 + i * 20, graphics, 0, 100, 100, 100, 0, 208, false, true);
                }
            }
            else if (i == GameScreen.menuIndex) {
                drawString("\u7b2c" + (i + 1) + "\u5173", 70, 28 + i * 20 - 20 * (GameScreen.menuIndex - 8), graphics, 0, 255, 255, 255, 0, 208, false, true);
                graphics.setColor(16777215);
            }
            else {
                drawString("\u7b2c" + (i + 1) + "\u5173", 70, 28 + i * 20 - 20 * (GameScreen.menuIndex - 8), graphics, 0, 100, 100, 100, 0, 208, false, true);
            }
        }
        // Up and down wrap the cursor around 0..12.
        if (this.consumeKey(20)) {
            GameScreen.menuIndex--;
            if (GameScreen.menuIndex == -1) {
                GameScreen.menuIndex = 12;
            }
        }
        if (this.consumeKey(21)) {
            GameScreen.menuIndex++;
            if (GameScreen.menuIndex == 13) {
                GameScreen.menuIndex = 0;
            }
        }
        if (this.consumeKey(26)) {
            this.setState((byte)0);
        }
        // Confirm starts the level only if its unlock flag is 1. It then enters the loading state
        // with levelIndex set.
        if (this.consumeConfirm() && GameScreen.unlocked[GameScreen.menuIndex] == 1) {
            GameScreen.levelIndex = GameScreen.menuIndex;
            this.setState((byte)1);
        }
    }
    
    private final void drawScoreList(final Graphics graphics) {
        // Same layout and scrolling as the level select, drawn further left at x 50, with each row
        // followed by that level's best score.
        for (int i = 0; i < 13; ++i) {
            if (GameScreen.menuIndex < 9) {
                if (i == GameScreen.menuIndex) {
                    drawString("\u7b2c" + (i + 1) + "\u5173" + GameScreen.bestScores[i], 50, 28 + i * 20, graphics, 0, 255, 255, 255, 0, 208, false, true);
                    graphics.setColor(16777215);
                }
                else {
                    drawString("\u7b2c" + (i + 1) + "\u5173" + GameScreen.bestScores[i], 50, 28 + i * 20, graphics, 0, 100, 100, 100, 0, 208, false, true);
                }
            }
            else if (i == GameScreen.menuIndex) {
                drawString("\u7b2c" + (i + 1) + "\u5173" + GameScreen.bestScores[i], 50, 28 + i * 20 - 20 * (GameScreen.menuIndex - 8), graphics, 0, 255, 255, 255, 0, 208, false, true);
                graphics.setColor(16777215);
            }
            else {
                drawString("\u7b2c" + (i + 1) + "\u5173" + GameScreen.bestScores[i], 50, 28 + i * 20 - 20 * (GameScreen.menuIndex - 8), graphics, 0, 100, 100, 100, 0, 208, false, true);
            }
        }
        if (this.consumeKey(20)) {
            GameScreen.menuIndex--;
            if (GameScreen.menuIndex == -1) {
                GameScreen.menuIndex = 12;
            }
        }
        if (this.consumeKey(21)) {
            GameScreen.menuIndex++;
            if (GameScreen.menuIndex == 13) {
                GameScreen.menuIndex = 0;
            }
        }
        // Key 26 is the only way back to the menu. This list never starts a level.
        if (this.consumeKey(26)) {
            this.setState((byte)0);
        }
    }
    
    private final void drawHud(final Graphics graphics) {
        if (GameSprite.player == null) {
            return;
        }
        // ui.png holds both bars. The top 39 rows are drawn at the top, and the copy drawn at y
        // 149 under a clip of 188..207 shows image rows 39..58 along the bottom edge.
        graphics.setClip(0, 0, 176, 39);
        graphics.drawImage(GameScreen.uiImage, 0, 0, 0);
        graphics.setClip(0, 188, 176, 20);
        graphics.drawImage(GameScreen.uiImage, 0, 149, 0);
        // Bar width is hp as a share of 100 px. For example, 30 of 60 gives 50 px.
        // energyTable[stageIndex][0] must not be 0.
        final int hpWidth = GameSprite.player.energy * 100 / GameSprite.energyTable[GameScreen.stageIndex][0];
        // The full bar is painted red first and the yellow part over it, so red shows the lost
        // share.
        graphics.setClip(22, 15, 100, 6);
        graphics.setColor(220, 2, 4);
        graphics.fillRect(22, 15, 100, 6);
        graphics.setColor(255, 254, 0);
        graphics.fillRect(22, 15, hpWidth, 6);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // A second bar along the bottom shows targetSprite's energy, and headImage is anchored at
        // the top-right corner (anchor 24).
        if (GameScreen.showBar && GameScreen.targetSprite != null) {
            graphics.setColor(3355647);
            graphics.fillRect(45, GameScreen.screenHeight - 8, 100, 6);
            graphics.setColor(255, 69, 0);
            // The target's bar uses energyTable column 6 as its full value.
            graphics.fillRect(45, GameScreen.screenHeight - 8, GameScreen.targetSprite.energy * 100 / GameSprite.energyTable[GameScreen.stageIndex][6], 6);
            graphics.drawImage(GameScreen.headImage, GameScreen.screenWidth, 3, 24);
        }
        graphics.setColor(255, 255, 0);
        graphics.setFont(GameScreen.smallFont);
        graphics.drawString("" + GameScreen.lives, 33, 3, 0);
        graphics.drawString("" + GameScreen.score, 100, 3, 0);
        // weaponImage is a strip of 20 x 20 icons. Kind 0 shows the icon at x 20, kind 1 the one
        // at x 0, and any other kind the one at x 40. The count is drawn bottom-left anchored
        // (0x24) just right of the icon.
        if (GameSprite.bonusActive) {
            if (GameSprite.bonusKind == 0) {
                drawImageClipped(graphics, GameScreen.weaponImage, 1, GameScreen.screenHeight - 25, 20, 20, 20, 0);
            }
            else if (GameSprite.bonusKind == 1) {
                drawImageClipped(graphics, GameScreen.weaponImage, 1, GameScreen.screenHeight - 25, 20, 20, 0, 0);
            }
            else {
                drawImageClipped(graphics, GameScreen.weaponImage, 1, GameScreen.screenHeight - 25, 20, 20, 40, 0);
            }
            graphics.drawString("X" + GameSprite.bonusCount, 22, GameScreen.screenHeight - 6, 0x24);
        }
    }
    
    /**
     * Every state change records the previous state, restarts frame at 0 and resets the cursor, so
     * each screen's frame-based timing starts fresh.
     */
    public final void setState(final byte newState) {
        GameScreen.prevState = GameScreen.state;
        GameScreen.state = newState;
        GameScreen.frame = 0;
        GameScreen.menuIndex = 0;
        switch (GameScreen.state) {
            case 0: {
                // Leaving a level for the menu frees its map and object data. The menu sprite and
                // menu images are made only once, and a failed image load is ignored.
                releaseImages();
                if (GameScreen.menuSprite == null) {
                    GameScreen.menuSprite = new GameSprite();
                    GameScreen.menuSprite.setKind(26);
                }
                if (GameScreen.menuImage == null) {
                    try {
                        GameScreen.menuImage = Image.createImage("/menu.png");
                        GameScreen.buttonImage = Image.createImage("/button.png");
                    }
                    catch (Exception ex) {}
                }
                break;
            }
            case 2: {
                GameScreen.frame = 0;
                // Levels 0..3 use variant 0, 4..7 use variant 1, and 8 and above use variant 2.
                if (GameScreen.levelIndex < 4) {
                    GameSprite.variant = 0;
                    break;
                }
                if (GameScreen.levelIndex < 8) {
                    GameSprite.variant = 1;
                    break;
                }
                GameSprite.variant = 2;
                break;
            }
            case 4: {
                releaseImages();
                this.displayedScore = 0;
                // Order matters here: the best score and unlock flag are updated before
                // saveProgress writes them.
                if (GameScreen.bestScores[GameScreen.levelIndex] < GameScreen.score) {
                    GameScreen.bestScores[GameScreen.levelIndex] = GameScreen.score;
                }
                if (GameScreen.levelIndex < 12) {
                    GameScreen.unlocked[GameScreen.levelIndex + 1] = 1;
                }
                saveProgress();
                break;
            }
            case 5: {
                releaseImages();
                break;
            }
            case 9: {
                // Choosing a level from the list always starts with 2 lives.
                GameScreen.lives = 2;
                GameScreen.menuIndex = 0;
                break;
            }
            case 13: {
                try {
                    // A missing logo leaves logoImage null. The state is still entered.
                    GameScreen.logoImage = Image.createImage("/logo.png");
                    break;
                }
                catch (Exception ex2) {
                    break;
                }
            }
            case 15: {
                releaseImages();
                break;
            }
            default:
                break;
        }
        // Every state change ends with a collection, to reclaim whatever the entry work released.
        System.gc();
    }
    
    private final void advanceLevel() {
        // Moves to the next level's loading screen, and goes to the final-clear state only when
        // levelIndex is 13.
        if (GameScreen.levelIndex == 13) {
            this.setState((byte)15);
        }
        else {
            GameScreen.levelIndex++;
            this.setState((byte)1);
        }
    }
    
    private static final void drawBlackBackground(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    
    private static final void clearWhite(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    
    private final void updateMenu() {
        // The menu sprite exists only after state 0 has been entered once, so the null check
        // covers states reached before that.
        if (GameScreen.menuSprite != null) {
            GameScreen.menuSprite.update();
            GameScreen.menuSprite.drawMenu();
        }
    }
    
    // '&' separates lines; the split lines are cached until the text changes
    public static final boolean drawString(final String text, final int x, final int y, final Graphics graphics, final int align, final int red, final int green, final int blue, final int clipTop, final int clipBottom, final boolean bitmapFont, final boolean outlined) {
        // Returns true when the next line would start above y 100. For example, a single line at y
        // 50 leaves drawY at 67, giving true.
        int start = 0;
        int pos = 0;
        int drawX = x;
        int drawY = y;
        // Text is split only when it differs from the previous call, so redrawing the same text
        // each frame skips the split. "ab&cd" gives "ab" and "cd", a trailing '&' adds no empty
        // line, and an empty string gives one empty line.
        if (!GameScreen.lastText.equals(text)) {
            GameScreen.lastText = text;
            GameScreen.lineCount = 0;
            while (true) {
                if (pos < text.length() && text.charAt(pos) != '&') {
                    ++pos;
                    continue;
                }
                GameScreen.textLines[GameScreen.lineCount++] = text.substring(start, pos);
                ++pos;
                start = pos;
                if (pos >= text.length()) {
                    break;
                }
            }
        }
        for (int line = 0; line < GameScreen.lineCount; ++line) {
            // Fixed 6 px character cells. Align 2 centres across 176 px, so 10 characters start at
            // (176 - 60) / 2 = 58, and align 1 ends the line at x.
            if (bitmapFont) {
                final char[] chars = GameScreen.textLines[line].toCharArray();
                if (align == 2) {
                    drawX = (176 - 6 * chars.length) / 2;
                }
                else if (align == 1) {
                    drawX = x - chars.length * 6;
                }
                for (int k = 0; k < chars.length; ++k) {
                    drawChar(chars[k], drawX, drawY, graphics);
                    drawX += 6;
                }
            }
            else {
                try {
                    // Only rows clipTop..clipBottom are drawn. Align 2 always centres at x 88
                    // whatever x is, and outlined centred text goes through the shared
                    // screenGraphics with outline colour (1, 41, 190).
                    graphics.setClip(0, clipTop, 176, clipBottom - clipTop);
                    graphics.setFont(GameScreen.smallFont);
                    graphics.setColor(red, green, blue);
                    if (align == 2) {
                        if (outlined) {
                            drawOutlinedText(GameScreen.screenGraphics, red, green, blue, GameScreen.textLines[line], 1, 41, 190, 88, drawY, 17, GameScreen.smallFont);
                        }
                        else {
                            graphics.drawString(GameScreen.textLines[line], 88, drawY, 17);
                        }
                    }
                    else if (align == 1) {
                        // Anchor 24 is top and right, so the line ends at x. Any other align value
                        // is passed as the anchor itself, and 0 means top-left.
                        graphics.drawString(GameScreen.textLines[line], x, drawY, 24);
                    }
                    else {
                        graphics.drawString(GameScreen.textLines[line], x, drawY, align);
                    }
                }
                catch (Exception ex) {}
            }
            drawX = x;
            // Lines are spaced 17 px apart, and x is reset so each line starts from the caller's
            // position.
            drawY += 17;
        }
        return drawY < 100;
    }
    
    private static final void drawChar(final char c, final int x, final int y, final Graphics graphics) {
        graphics.setClip(x, y, 5, 7);
    }
    
    /**
     * The text is drawn four times in the outline colour, offset one pixel left, right, up and
     * down, then once in the main colour on top.
     */
    public static final void drawOutlinedText(final Graphics graphics, final int red, final int green, final int blue, final String text, final int outlineRed, final int outlineGreen, final int outlineBlue, final int x, final int y, final int anchor, final Font font) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setFont(font);
        graphics.setColor(outlineRed, outlineGreen, outlineBlue);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, anchor);
    }
    
    private final void initObjectPool() {
        // All 30 sprites are made once and start cleared. activeObjects is a separate array that
        // updateObjects fills each frame.
        GameScreen.pool = new GameSprite[30];
        for (int i = 0; i < 30; ++i) {
            (GameScreen.pool[i] = new GameSprite()).clearState();
        }
        GameScreen.activeObjects = new GameSprite[30];
    }
    
    /**
     * Takes the first free pool slot, gives it the kind and respawns it. It returns null when all
     * 30 slots are in use.
     */
    public static final GameSprite spawnObject(final int kind) {
        final int slot = findFreeSlot();
        if (slot >= 0) {
            final GameSprite gameSprite = GameScreen.pool[slot];
            gameSprite.setKind(kind);
            gameSprite.respawn();
            return gameSprite;
        }
        return null;
    }
    
    /**
     * Claims the slot as it finds it by clearing removed, so two calls never return the same slot.
     * It returns -1 when no sprite is removed.
     */
    public static final int findFreeSlot() {
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.pool[i];
            if (gameSprite.removed) {
                gameSprite.removed = false;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Sorted by posY so sprites lower on screen are drawn later, over those behind them. While
     * frozen the previous order is reused.
     */
    private static final void drawObjects() {
        if (!GameSprite.frozen) {
            sortObjects(0, GameScreen.activeObjects.length - 1);
        }
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.activeObjects[i];
            if (!gameSprite.removed) {
                gameSprite.draw(GameScreen.scrollX, GameScreen.scrollY, true);
            }
        }
    }
    
    // quicksort by posY so that lower objects are drawn last
    private static final void sortObjects(final int first, final int last) {
        // The pivot is the last element. The left scan always stops at index last, whose posY
        // equals the pivot, and the right scan stops at first, so neither leaves the range. After
        // partitioning, the pivot is swapped to position left and both sides are sorted in turn.
        if (last <= first) {
            return;
        }
        int left = first - 1;
        int right = last;
        while (true) {
            final int pivot = GameScreen.activeObjects[last].posY;
            while (GameScreen.activeObjects[++left].posY < pivot) {}
            while (pivot < GameScreen.activeObjects[--right].posY && right != first) {}
            if (left >= right) {
                break;
            }
            final GameSprite gameSprite = GameScreen.activeObjects[left];
            GameScreen.activeObjects[left] = GameScreen.activeObjects[right];
            GameScreen.activeObjects[right] = gameSprite;
        }
        final GameSprite gameSprite2 = GameScreen.activeObjects[left];
        GameScreen.activeObjects[left] = GameScreen.activeObjects[last];
        GameScreen.activeObjects[last] = gameSprite2;
        sortObjects(first, left - 1);
        sortObjects(left + 1, last);
    }
    
    /**
     * Byte 4 of a record holds flags: 0x8 must be set, and 0x4 makes the record spawn wherever it
     * is. Otherwise the box at offsets 10, 12, 14 and 16 (left, top, right, bottom) must overlap
     * the 176 x 208 view. With scrollX 300, a box from 470 to 500 overlaps, since 300 <= 500 and
     * 476 >= 470.
     */
    private static final boolean isObjectVisible(final int offset) {
        final byte[] bytes = GameScreen.objectBytes;
        if ((bytes[offset + 4] & 0x8) != 0 && (bytes[offset + 4] & 0x2) != 1) {
            if ((bytes[offset + 4] & 0x4) != 0x0) {
                return true;
            }
            final int bottom = readUnsignedShort(bytes, offset + 16);
            final int right = readUnsignedShort(bytes, offset + 14);
            if (GameScreen.scrollX <= right && GameScreen.scrollY <= bottom) {
                final int top = readUnsignedShort(bytes, offset + 12);
                final int left = readUnsignedShort(bytes, offset + 10);
                return GameScreen.scrollX + 176 >= left && GameScreen.scrollY + 208 >= top;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Reads two bytes big-endian, adding 256 where Java's signed bytes came out negative. Bytes
     * 0x01 and 0xF0 give 256 - 16 + 256 = 496, which is 0x01F0.
     */
    public static final int readUnsignedShort(final byte[] bytes, int offset) {
        int high = bytes[offset++];
        if (high < 0) {
            high += 256;
        }
        int value = (high << 8) + bytes[offset];
        if (bytes[offset] < 0) {
            value += 256;
        }
        return value;
    }
    
    /**
     * Reads four bytes little-endian, starting with the highest byte at offset + 3. Bytes 0x10,
     * 0x27, 0, 0 give 39 * 256 + 16 = 10000, matching the byte order saveProgress writes.
     */
    private static final int readInt(final byte[] bytes, final int offset) {
        int value = 0;
        for (int i = 3; i >= 0; --i) {
            value = (value << 8) + bytes[i + offset];
            if (bytes[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }
    
    public static final GameSprite spawnObjectAt(final int index) {
        final int slot = findFreeSlot();
        if (slot >= 0) {
            final GameSprite gameSprite = GameScreen.pool[slot];
            // subKind keeps the record index, and the map marks the record as spawned so
            // updateObjects will not spawn it again. The sprite's state is then read from the
            // record's bytes.
            gameSprite.subKind = index;
            GameScreen.objectIndexMap[index] = slot;
            gameSprite.loadState(GameScreen.objectBytes, GameScreen.objectOffsets[index]);
            gameSprite.respawn();
            return gameSprite;
        }
        return null;
    }
    
    /**
     * Needs objectBytes to be loaded already. The count is read again from the data's first two
     * bytes, and every record starts unspawned.
     */
    private static final void resetObjects() {
        for (int i = 0; i < 30; ++i) {
            GameScreen.pool[i].clearState();
        }
        GameScreen.objectCount = readUnsignedShort(GameScreen.objectBytes, 0);
        GameScreen.objectIndexMap = null;
        // The old map is dropped and collected before the new one is allocated, to lower peak
        // memory.
        System.gc();
        GameScreen.objectIndexMap = new int[GameScreen.objectCount];
        for (int j = 0; j < GameScreen.objectCount; ++j) {
            GameScreen.objectIndexMap[j] = -1;
        }
    }
    
    private static final void updateObjects() {
        // Records are spawned only once they come into view. With all 30 slots in use a record
        // stays unspawned and is tried again next frame.
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (GameScreen.objectIndexMap[i] == -1 && isObjectVisible(GameScreen.objectOffsets[i])) {
                spawnObjectAt(i);
            }
        }
        for (int j = 0; j < 30; ++j) {
            final GameSprite gameSprite = GameScreen.pool[j];
            if (!gameSprite.removed) {
                gameSprite.update();
            }
            // The copy is rebuilt in pool order every frame, before drawObjects sorts it again.
            GameScreen.activeObjects[j] = GameScreen.pool[j];
        }
        // The camera stays still while paused and after the player has run out of lives.
        if (!GameScreen.paused && GameScreen.lives >= 0) {
            updateCamera();
        }
    }
    
    private static final void drawTile(final boolean monster, final int tile, final int x, final int y) {
        // The low 6 bits of the tile byte pick the part, 0..63. Column 5 picks the image slot for
        // both the brick and monster images, and a value outside the listed cases keeps whichever
        // image the previous tile chose.
        final int part = tile & 0x3F;
        switch (GameScreen.spriteParts[part][5]) {
            case 0: {
                GameScreen.currentImage = GameScreen.brickImages[0];
                break;
            }
            case 1: {
                GameScreen.currentImage = GameScreen.brickImages[1];
                break;
            }
            case 2: {
                GameScreen.currentImage = GameScreen.brickImages[2];
                break;
            }
            case 3: {
                GameScreen.currentImage = GameScreen.brickImages[3];
                break;
            }
            case 4: {
                GameScreen.currentImage = GameScreen.brickImages[4];
                break;
            }
            case 5: {
                GameScreen.currentImage = GameScreen.brickImages[5];
                break;
            }
            case 6: {
                GameScreen.currentImage = GameScreen.brickImages[6];
                break;
            }
            default:
                break;
        }
        switch (GameScreen.spriteParts[part][5]) {
            case 0: {
                GameScreen.tileImage = GameScreen.monsterImages[0];
                break;
            }
            case 1: {
                GameScreen.tileImage = GameScreen.monsterImages[1];
                break;
            }
            case 2: {
                GameScreen.tileImage = GameScreen.monsterImages[2];
                break;
            }
            case 3: {
                GameScreen.tileImage = GameScreen.monsterImages[3];
                break;
            }
            case 4: {
                GameScreen.tileImage = GameScreen.monsterImages[4];
                break;
            }
            case 5: {
                GameScreen.tileImage = GameScreen.monsterImages[5];
                break;
            }
            case 6: {
                GameScreen.tileImage = GameScreen.monsterImages[6];
                break;
            }
            case 7: {
                GameScreen.tileImage = GameScreen.monsterImages[7];
                break;
            }
            case 8: {
                GameScreen.tileImage = GameScreen.monsterImages[8];
                break;
            }
            default:
                break;
        }
        int mirroredX = 0;
        int transform = 0;
        // Column 4 codes: 4 flips horizontally, 5 flips vertically, 2 rotates 180, 1 rotates 90
        // and 3 rotates 270. Anything else draws unchanged.
        if (GameScreen.spriteParts[part][4] == 4) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        else if (GameScreen.spriteParts[part][4] == 5) {
            transform = DirectGraphics.FLIP_VERTICAL;
        }
        else if (GameScreen.spriteParts[part][4] == 2) {
            transform = DirectGraphics.ROTATE_180;
        }
        else if (GameScreen.spriteParts[part][4] == 1) {
            transform = DirectGraphics.ROTATE_90;
        }
        else if (GameScreen.spriteParts[part][4] == 3) {
            transform = DirectGraphics.ROTATE_270;
        }
        else {
            transform = 0;
        }
        final Image image = monster ? GameScreen.tileImage : GameScreen.currentImage;
        final short srcX = GameScreen.spriteParts[part][0];
        final short srcY = GameScreen.spriteParts[part][1];
        final short width = GameScreen.spriteParts[part][2];
        final short height = GameScreen.spriteParts[part][3];
        // The clip is the destination rectangle, and the whole image is offset so the part's
        // source corner lands at x, y. Anchor 0x14 is top-left.
        if (transform == 0) {
            GameScreen.screenGraphics.setClip(x, y, width, height);
            GameScreen.screenGraphics.drawImage(image, x - srcX, y - srcY, 0x14);
        }
        else {
            GameScreen.screenGraphics.setClip(x, y, width, height);
            // Transformed draws mirror only the x offset. For an image 64 px wide, srcX 8 and
            // width 16 give mirroredX 40, so the image is drawn at x - 40 and the flipped copy of
            // the part lands at x. srcY is used as is.
            mirroredX = image.getWidth() - srcX - width;
            GameScreen.directGraphics.drawImage(image, x - mirroredX, y - srcY, 0x14, transform);
        }
    }
    
    private static final void drawBackground() {
        // Only levels 0, 1, 4 and 7 have a background image. Of these only level 7 takes the
        // centred branch, and it then draws its own layer again below.
        if (GameScreen.layerFlags[GameScreen.levelIndex] != -1) {
            final int width = GameScreen.bgImage.getWidth();
            if (GameScreen.levelIndex != 0 && GameScreen.levelIndex != 1 && GameScreen.levelIndex != 4) {
                // The image is centred. A copy anchored by its right edge (anchor 24) at left
                // fills the left margin, and a third copy fills the right margin. A 120 px image
                // gives left = 28.
                final int left = GameScreen.screenWidth / 2 - width / 2;
                GameScreen.screenGraphics.setClip(left, 0, width, 208);
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, left, 0, 0);
                GameScreen.screenGraphics.setClip(0, 0, left, 208);
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, left, 0, 24);
                GameScreen.screenGraphics.setClip(left + width, 0, left, 208);
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, left + width, 0, 0);
            }
            else {
                // The image tiles along x with scrollX. Width 120 and scrollX 300 give offset 60,
                // so copies are drawn at -60 and 60, and a third at 180 is skipped because it
                // would start off screen.
                final int offset = GameScreen.scrollX % width;
                GameScreen.screenGraphics.setClip(0, 0, width - offset, 208);
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, -offset, 0, 0);
                GameScreen.screenGraphics.setClip(width - offset, 0, width, 208);
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, width - offset, 0, 0);
                final int thirdX = width - offset + width;
                if (thirdX < GameScreen.screenWidth) {
                    GameScreen.screenGraphics.setClip(thirdX, 0, GameScreen.screenWidth - thirdX, 208);
                    GameScreen.screenGraphics.drawImage(GameScreen.bgImage, thirdX, 0, 0);
                }
            }
            if (GameScreen.levelIndex == 7) {
                final int offset = GameScreen.scrollX % width;
                if (GameScreen.attacking && !GameSprite.frozen) {
                    // attackPhase steps every fifth frame while attacking and does not step past
                    // 15, 30 or 44. At those values attacking stops and one pair of kinds 1 and 2
                    // is spawned at y 200, 60 px left of the view when scrollX is above 150,
                    // otherwise just past the right edge.
                    if ((GameScreen.attackPhase < 15 || (GameScreen.attackPhase > 15 && GameScreen.attackPhase < 30) || (GameScreen.attackPhase > 30 && GameScreen.attackPhase < 44)) && GameScreen.frame % 5 == 0) {
                        ++GameScreen.attackPhase;
                    }
                    if (GameScreen.attackPhase == 15 || GameScreen.attackPhase == 30 || GameScreen.attackPhase == 44) {
                        GameScreen.attacking = false;
                        if (!GameScreen.waveSpawned) {
                            final GameSprite spawnObject = spawnObject(1);
                            final GameSprite spawnObject2 = spawnObject(2);
                            spawnObject.posY = 200;
                            spawnObject2.posY = 200;
                            if (GameScreen.scrollX > 150) {
                                spawnObject.posX = GameScreen.scrollX - 60;
                                spawnObject2.posX = GameScreen.scrollX - 60;
                            }
                            else {
                                spawnObject.posX = GameScreen.scrollX + GameScreen.screenWidth;
                                spawnObject2.posX = GameScreen.scrollX + GameScreen.screenWidth;
                            }
                            GameScreen.waveSpawned = true;
                        }
                    }
                }
                GameScreen.screenGraphics.setClip(0, 0, width - offset, 208);
                // The background starts 44 px above the top and moves down one pixel per
                // attackPhase step. The second copy is flipped horizontally.
                GameScreen.screenGraphics.drawImage(GameScreen.bgImage, -offset, -44 + GameScreen.attackPhase, 0);
                GameScreen.screenGraphics.setClip(width - offset, 0, width, 208);
                GameScreen.directGraphics.drawImage(GameScreen.bgImage, width - offset, -44 + GameScreen.attackPhase, 0, DirectGraphics.FLIP_HORIZONTAL);
                if (GameScreen.attacking && !GameSprite.frozen) {
                    GameScreen.swingOffset = 12 * (GameScreen.frame % 4);
                }
                else {
                    GameScreen.swingOffset = 0;
                }
                // Lift columns of five images, 48 px apart from y -48, are drawn on the left edge
                // while scrollX is under 24 and on the right edge near the level end. With
                // levelWidth 336, the right column starts at scrollX 137, and scrollX 150 gives
                // liftX 14, drawn at 162.
                if (GameScreen.scrollX < 24) {
                    GameScreen.screenGraphics.setClip(0, 0, 24, GameScreen.screenHeight);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, 0 - GameScreen.scrollX, -48 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, 0 - GameScreen.scrollX, GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, 0 - GameScreen.scrollX, 48 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, 0 - GameScreen.scrollX, 96 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, 0 - GameScreen.scrollX, 144 + GameScreen.swingOffset, 0);
                }
                if (GameScreen.scrollX > GameScreen.levelWidth - GameScreen.screenWidth - 24) {
                    final int liftX = GameScreen.scrollX - (GameScreen.levelWidth - GameScreen.screenWidth - 24);
                    GameScreen.screenGraphics.setClip(GameScreen.screenWidth - 24, 0, 24, GameScreen.screenHeight);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, GameScreen.screenWidth - liftX, -48 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, GameScreen.screenWidth - liftX, GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, GameScreen.screenWidth - liftX, 48 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, GameScreen.screenWidth - liftX, 96 + GameScreen.swingOffset, 0);
                    GameScreen.screenGraphics.drawImage(GameScreen.liftImage, GameScreen.screenWidth - liftX, 144 + GameScreen.swingOffset, 0);
                }
            }
        }
        // A tile is drawn when its world x lies between scrollX - levelStartX and scrollX + 176,
        // so levelStartX is how far left of the view a tile may start and still show. Static tiles
        // are drawn last to first with monster images, then dynamic tiles first to last with brick
        // images. Tile y does not use scrollY.
        for (int i = GameScreen.staticCount - 1; i >= 0; --i) {
            if (GameScreen.tiles[i][1] > GameScreen.scrollX - GameScreen.levelStartX && GameScreen.tiles[i][1] < GameScreen.scrollX + 176) {
                drawTile(true, GameScreen.tiles[i][0], GameScreen.tiles[i][1] - GameScreen.scrollX, GameScreen.tiles[i][2]);
            }
        }
        for (int j = GameScreen.staticCount; j < GameScreen.staticCount + GameScreen.dynamicCount; ++j) {
            if (GameScreen.tiles[j][1] > GameScreen.scrollX - GameScreen.levelStartX && GameScreen.tiles[j][1] < GameScreen.scrollX + 176) {
                drawTile(false, GameScreen.tiles[j][0], GameScreen.tiles[j][1] - GameScreen.scrollX, GameScreen.tiles[j][2]);
            }
        }
        if (GameScreen.levelIndex == 8) {
            // Level 8 sparks: ten tries per frame on each side, each drawing one of three flash
            // frames when the random value mod 15 is 0, 5 or 10, so about one try in five draws.
            // scrollX < 90 keeps the left modulus 90 - scrollX positive.
            if (GameScreen.scrollX < 90) {
                for (int k = 0; k < 10; ++k) {
                    final int value = Math.abs(GameScreen.random.nextInt());
                    final int sparkX = value % (90 - GameScreen.scrollX);
                    final int sparkY = randomRange(70, 100);
                    if (value % 15 == 0) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, sparkX, sparkY, 8, 8, 0, 0);
                    }
                    else if (value % 15 == 5) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, sparkX, sparkY, 8, 6, 8, 0);
                    }
                    else if (value % 15 == 10) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, sparkX, sparkY, 5, 6, 11, 6);
                    }
                }
            }
            // With levelWidth 336 the right-side modulus is scrollX - 70, which the scrollX > 70
            // guard keeps positive. For example, scrollX 100 puts sparks 1..30 px in from the
            // right edge.
            if (GameScreen.scrollX > 70) {
                for (int k = 0; k < 10; ++k) {
                    final int value = Math.abs(GameScreen.random.nextInt());
                    final int sparkX = value % (GameScreen.scrollX - (GameScreen.levelWidth - GameScreen.screenWidth - 90));
                    final int sparkY = randomRange(70, 100);
                    if (value % 15 == 0) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, GameScreen.screenWidth - sparkX, sparkY, 8, 8, 0, 0);
                    }
                    else if (value % 15 == 5) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, GameScreen.screenWidth - sparkX, sparkY, 8, 6, 8, 0);
                    }
                    else if (value % 15 == 10) {
                        drawImageClipped(GameScreen.screenGraphics, GameScreen.flashImage, GameScreen.screenWidth - sparkX, sparkY, 5, 6, 11, 6);
                    }
                }
            }
        }
    }
    
    private static final void updateCamera() {
        // Fixed-screen levels. The target keeps the followed sprite 58 px in from the left when
        // facing right and 117 px when facing left. The camera moves at most 7 px per frame and
        // stays within 0..maxScroll. For example, posX 300 facing right aims at 242, reached 7 px
        // at a time.
        if (GameScreen.levelIndex == 7 || GameScreen.levelIndex == 8 || GameScreen.levelIndex == 12) {
            final int upper = GameScreen.scrollX + 7;
            final int lower = GameScreen.scrollX - 7;
            int targetX;
            int targetY;
            if (GameScreen.cameraTarget == null) {
                targetX = 0;
                targetY = 0;
            }
            else {
                if (GameScreen.cameraTarget.facingRight) {
                    targetX = GameScreen.cameraTarget.posX - 58;
                }
                else {
                    targetX = GameScreen.cameraTarget.posX - 117;
                }
                targetY = GameScreen.cameraTarget.posY - 138;
            }
            if (targetX > upper) {
                targetX = upper;
            }
            else if (targetX < lower) {
                targetX = lower;
            }
            if (targetX > GameScreen.maxScroll) {
                targetX = GameScreen.maxScroll;
            }
            if (targetX < 0) {
                targetX = 0;
            }
            // Both checks force targetY to 0, so scrollY is always 0.
            if (targetY < 0) {
                targetY = 0;
            }
            else if (targetY > 0) {
                targetY = 0;
            }
            GameScreen.scrollX = targetX;
            GameScreen.scrollY = targetY;
        }
        if (GameScreen.levelIndex != 7 && GameScreen.levelIndex != 8 && GameScreen.levelIndex != 12) {
            final int upper = GameScreen.scrollX + 7;
            final int lower = GameScreen.scrollX - 7;
            int targetX;
            int targetY;
            if (GameScreen.cameraTarget == null) {
                targetX = 0;
                targetY = 0;
            }
            else {
                if (GameScreen.cameraTarget.facingRight) {
                    targetX = GameScreen.cameraTarget.posX - 58;
                }
                else {
                    targetX = GameScreen.cameraTarget.posX - 117;
                }
                targetY = GameScreen.cameraTarget.posY - 138;
            }
            if (targetX > upper) {
                targetX = upper;
            }
            else if (targetX < lower) {
                targetX = lower;
            }
            // Side-scrolling levels. minScroll ratchets up to 58 px behind the current view, so
            // the player cannot scroll back. The view also stops at the zone edge until
            // isClearAhead passes, then the next 176 px open. With scrollX 400, minScroll becomes
            // at least 342.
            final int backLimit = GameScreen.scrollX - 58;
            if (GameScreen.minScroll < backLimit) {
                GameScreen.minScroll = backLimit;
            }
            if (targetX < GameScreen.minScroll) {
                targetX = GameScreen.minScroll;
            }
            if (targetX > (GameScreen.zone + 1) * 176) {
                targetX = (GameScreen.zone + 1) * 176;
                if (isClearAhead()) {
                    ++GameScreen.zone;
                }
            }
            if (targetX > GameScreen.maxScroll) {
                targetX = GameScreen.maxScroll;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            else if (targetY > 0) {
                targetY = 0;
            }
            GameScreen.scrollX = targetX;
            GameScreen.scrollY = targetY;
        }
    }
    
    /**
     * Any live sprite of kind 1..6 right of minScroll blocks both the zone gate and the level-end
     * timer.
     */
    private static final boolean isClearAhead() {
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.pool[i];
            if (!gameSprite.removed && gameSprite.kind > 0 && gameSprite.kind < 7 && gameSprite.posX > GameScreen.minScroll) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Counts only kinds 1 and 2, the kinds level 7's waves spawn.
     */
    private static final boolean allEnemiesDead() {
        for (int i = 0; i < 30; ++i) {
            final GameSprite gameSprite = GameScreen.pool[i];
            if (!gameSprite.removed && (gameSprite.kind == 1 || gameSprite.kind == 2)) {
                return false;
            }
        }
        return true;
    }
    
    public final void resetGame() {
        GameScreen.levelIndex = 0;
        GameScreen.lives = 2;
    }
    
    /**
     * Level loading spread over paint frames: frame 1 clears per-level flags and the menu image, 3
     * clears spawn tracking, 6 loads the level's images, 15 reads the map, 16 sets bounds and 17
     * clears the camera target. An exception is printed and the remaining steps still run on later
     * frames.
     */
    private final void loadStep() {
        try {
            switch (GameScreen.frame) {
                case 1: {
                    GameScreen.menuImage = null;
                    System.gc();
                    GameScreen.zone = 0;
                    GameScreen.phase = 1;
                    GameScreen.score = 0;
                    GameScreen.timerActive = false;
                    GameScreen.timerStarted = false;
                    GameScreen.waveSpawned = false;
                    GameScreen.cleared = false;
                    GameScreen.spawnCounter = 0;
                    GameScreen.attacking = false;
                    GameScreen.showBar = false;
                    GameScreen.attackPhase = 0;
                    GameScreen.swingOffset = 0;
                    break;
                }
                case 3: {
                    for (int i = 0; i < 20; ++i) {
                        GameSprite.spawnFlags[i] = 0;
                        GameSprite.spawnDone[i] = 0;
                    }
                    break;
                }
                case 6: {
                    // Levels that share art load the same files into the same slots. Levels
                    // without a background layer load no bgImage.
                    switch (GameScreen.levelIndex) {
                        case 0: {
                            GameScreen.bgImage = Image.createImage("/bg1.png");
                            GameScreen.brickImages[0] = Image.createImage("/b1.png");
                            GameScreen.monsterImages[0] = Image.createImage("/m1.png");
                            break;
                        }
                        case 1: {
                            GameScreen.bgImage = Image.createImage("/bg1.png");
                            GameScreen.brickImages[0] = Image.createImage("/b1.png");
                            GameScreen.monsterImages[0] = Image.createImage("/m1.png");
                            break;
                        }
                        case 2: {
                            GameScreen.monsterImages[1] = Image.createImage("/m2.png");
                            GameScreen.brickImages[1] = Image.createImage("/b2.png");
                            break;
                        }
                        case 3: {
                            GameScreen.monsterImages[1] = Image.createImage("/m2.png");
                            GameScreen.brickImages[1] = Image.createImage("/b2.png");
                            break;
                        }
                        case 4: {
                            GameScreen.bgImage = Image.createImage("/bg2.png");
                            GameScreen.monsterImages[0] = Image.createImage("/m1.png");
                            GameScreen.brickImages[0] = Image.createImage("/b1.png");
                            break;
                        }
                        case 5: {
                            GameScreen.monsterImages[2] = Image.createImage("/m3.png");
                            break;
                        }
                        case 6: {
                            GameScreen.monsterImages[2] = Image.createImage("/m3.png");
                            break;
                        }
                        case 7: {
                            GameScreen.liftImage = Image.createImage("/lift.png");
                            GameScreen.bgImage = Image.createImage("/bg3.png");
                            GameScreen.monsterImages[3] = Image.createImage("/m4.png");
                            break;
                        }
                        case 8: {
                            GameScreen.flashImage = Image.createImage("/flash.png");
                            GameScreen.monsterImages[4] = Image.createImage("/m5.png");
                            break;
                        }
                        case 9: {
                            GameScreen.monsterImages[5] = Image.createImage("/m6.png");
                            GameScreen.brickImages[2] = Image.createImage("/b6.png");
                            break;
                        }
                        case 10: {
                            GameScreen.monsterImages[5] = Image.createImage("/m6.png");
                            GameScreen.brickImages[2] = Image.createImage("/b6.png");
                            break;
                        }
                        case 11: {
                            GameScreen.monsterImages[5] = Image.createImage("/m6.png");
                            GameScreen.brickImages[2] = Image.createImage("/b6.png");
                            break;
                        }
                        case 12: {
                            GameScreen.monsterImages[6] = Image.createImage("/m7.png");
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 15: {
                    this.loadLevelData();
                    break;
                }
                case 16: {
                    setupLevelBounds();
                    break;
                }
                case 17: {
                    GameScreen.cameraTarget = null;
                    GameScreen.resetPending = true;
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void loadLevelData() {
        try {
            // Stream layout: byte mapCols, byte mapRows, then mapCols + mapRows rows of six
            // shorts, then staticCount and dynamicCount shorts, then per tile one byte and two
            // shorts, then an object count, a byte length and the object bytes. On an exception,
            // the fields read so far keep their new values.
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/l" + GameScreen.levelIndex + ".p"));
            GameScreen.mapCols = dataInputStream.readByte();
            GameScreen.mapRows = dataInputStream.readByte();
            GameScreen.spriteParts = new short[GameScreen.mapCols + GameScreen.mapRows][6];
            for (int i = 0; i < GameScreen.mapCols + GameScreen.mapRows; ++i) {
                GameScreen.spriteParts[i][0] = dataInputStream.readShort();
                GameScreen.spriteParts[i][1] = dataInputStream.readShort();
                GameScreen.spriteParts[i][2] = dataInputStream.readShort();
                GameScreen.spriteParts[i][3] = dataInputStream.readShort();
                GameScreen.spriteParts[i][4] = dataInputStream.readShort();
                GameScreen.spriteParts[i][5] = dataInputStream.readShort();
            }
            GameScreen.staticCount = dataInputStream.readShort();
            GameScreen.dynamicCount = dataInputStream.readShort();
            GameScreen.tiles = new short[GameScreen.staticCount + GameScreen.dynamicCount][3];
            for (int j = 0; j < GameScreen.staticCount + GameScreen.dynamicCount; ++j) {
                GameScreen.tiles[j][0] = dataInputStream.readByte();
                GameScreen.tiles[j][1] = dataInputStream.readShort();
                GameScreen.tiles[j][2] = dataInputStream.readShort();
            }
            GameScreen.objectCount = dataInputStream.readShort();
            final short dataLength = dataInputStream.readShort();
            GameScreen.objectBytes = new byte[dataLength];
            dataInputStream.readFully(GameScreen.objectBytes, 0, dataLength);
            GameScreen.objectOffsets = new int[GameScreen.objectCount];
            // Offsets start at 2, past the count at the front of the data, and each record's own
            // length moves to the next one. Records of 20 and 24 bytes give offsets 2 and 22, with
            // the next at 46.
            int offset = 2;
            for (int k = 0; k < GameScreen.objectCount; ++k) {
                GameScreen.objectOffsets[k] = offset;
                offset += readUnsignedShort(GameScreen.objectBytes, offset);
            }
            // Called only after objectBytes is loaded, because resetObjects reads the count from
            // it.
            resetObjects();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private final void loadImages() {
        try {
            // Startup loading, one step per frame: 1 drops the logo and builds the pool, 2 loads
            // sounds, 3 reads saved progress, 4 loads animations, 5 and 6 load sprite and HUD
            // images, and 23 loads the UI strip just before state 6 moves to the menu.
            switch (GameScreen.frame) {
                case 1: {
                    GameScreen.logoImage = null;
                    this.initObjectPool();
                    break;
                }
                case 2: {
                    this.loadSounds();
                    break;
                }
                case 3: {
                    GameScreen.hasSave = loadProgress();
                    break;
                }
                case 4: {
                    this.loadAnimations();
                    break;
                }
                case 5: {
                    // In the image list, a failed load stops the ones after it but lets later
                    // frames continue.
                    try {
                        GameScreen.objectImages[0] = Image.createImage("/bird.png");
                        GameScreen.objectImages[1] = Image.createImage("/award.png");
                        GameScreen.objectImages[2] = Image.createImage("/other.png");
                        GameScreen.objectImages[3] = Image.createImage("/fire.png");
                        GameScreen.objectImages[4] = Image.createImage("/weapon.png");
                        GameScreen.objectImages[5] = Image.createImage("/e1.png");
                        GameScreen.objectImages[6] = Image.createImage("/e5.png");
                        GameScreen.objectImages[7] = Image.createImage("/e6.png");
                        GameScreen.objectImages[8] = Image.createImage("/e4.png");
                        GameScreen.objectImages[9] = Image.createImage("/e2.png");
                        GameScreen.objectImages[10] = Image.createImage("/actor.png");
                        GameScreen.objectImages[11] = Image.createImage("/e3.png");
                        GameScreen.objectImages[12] = Image.createImage("/bucket.png");
                        GameScreen.objectImages[13] = Image.createImage("/metalbucket.png");
                        GameScreen.objectImages[14] = Image.createImage("/yingzi.png");
                        GameScreen.objectImages[15] = Image.createImage("/car.png");
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 6: {
                    GameScreen.weaponImage = Image.createImage("/weapon2.png");
                    GameScreen.headImage = Image.createImage("/head.png");
                    break;
                }
                case 23: {
                    GameScreen.uiImage = Image.createImage("/ui.png");
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Drops only the current level's map, object data and background images. The pool and per-slot
     * image arrays stay.
     */
    private static final void releaseImages() {
        spriteParts = null;
        tiles = null;
        objectBytes = null;
        objectOffsets = null;
        objectIndexMap = null;
        tileImage = null;
        currentImage = null;
        bgImage = null;
        System.gc();
    }
    
    public final int loadAnimations() {
        try {
            // "/t.p" holds the rectangles, then sixteen files "/0.ani" to "/15.ani" hold one frame
            // table each. Each stream is closed before the next is opened. The method returns 0
            // whether or not loading failed.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/t.p"));
            GameSprite.loadRects(dataInputStream);
            GameSprite.allocateTables(16);
            for (int i = 0; i < 16; ++i) {
                dataInputStream.close();
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + i + ".ani"));
                GameSprite.loadFrames(dataInputStream, i);
            }
            dataInputStream.close();
            return 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    private static final void setupLevelBounds() {
        GameScreen.scrollX = 0;
        GameScreen.scrollY = 0;
        GameScreen.minScroll = 0;
        GameScreen.levelStartX = GameScreen.levelBounds[GameScreen.levelIndex][0];
        GameScreen.levelWidth = GameScreen.levelBounds[GameScreen.levelIndex][1];
        GameScreen.levelLimit = GameScreen.levelBounds[GameScreen.levelIndex][2];
        GameScreen.levelHeight = GameScreen.levelBounds[GameScreen.levelIndex][3];
        // The view can reach the last screen of the level, for example 1536 - 176 = 1360 on level
        // 0.
        GameScreen.maxScroll = GameScreen.levelWidth - GameScreen.screenWidth;
    }
    
    private static final boolean loadProgress() {
        try {
            // The store is created if missing. An empty store returns false and leaves the
            // defaults, with only level 0 unlocked. Any exception also returns false.
            final RecordStore recordStore = RecordStore.openRecordStore("TM-SHADES", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.getRecord(1, GameScreen.saveBuffer, 0);
            for (int i = 0; i < 13; ++i) {
                GameScreen.unlocked[i] = GameScreen.saveBuffer[i];
            }
            for (int j = 0; j < 13; ++j) {
                GameScreen.bestScores[j] = readInt(GameScreen.saveBuffer, 13 + j * 4);
            }
            GameScreen.stageIndex = GameScreen.saveBuffer[65];
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static final void saveProgress() {
        try {
            // A fresh zeroed buffer, so only unlock flags equal to 1 are copied, and each score is
            // written low byte first to match readInt.
            GameScreen.saveBuffer = new byte[66];
            for (int i = 0; i < 13; ++i) {
                if (GameScreen.unlocked[i] == 1) {
                    GameScreen.saveBuffer[i] = 1;
                }
            }
            for (int j = 0; j < 13; ++j) {
                GameScreen.saveBuffer[16 + j * 4] = (byte)(GameScreen.bestScores[j] >> 24 & 0xFF);
                GameScreen.saveBuffer[15 + j * 4] = (byte)(GameScreen.bestScores[j] >> 16 & 0xFF);
                GameScreen.saveBuffer[14 + j * 4] = (byte)(GameScreen.bestScores[j] >> 8 & 0xFF);
                GameScreen.saveBuffer[13 + j * 4] = (byte)(GameScreen.bestScores[j] & 0xFF);
            }
            GameScreen.saveBuffer[65] = GameScreen.stageIndex;
            final RecordStore recordStore = RecordStore.openRecordStore("TM-SHADES", true);
            // The first save adds record 1, and later saves overwrite it. Any exception is
            // swallowed, so the caller gets no signal.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(GameScreen.saveBuffer, 0, GameScreen.saveBuffer.length);
            }
            else {
                recordStore.setRecord(1, GameScreen.saveBuffer, 0, GameScreen.saveBuffer.length);
            }
            recordStore.closeRecordStore();
            GameScreen.saveBuffer = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    private final void loadSounds() {
        try {
            // Layout: one count byte, then for each sound a short length followed by that many
            // bytes of WAV data. On an exception, sounds loaded so far stay and the rest are null.
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.p"));
            GameScreen.soundCount = dataInputStream.readByte();
            sounds = new Sound[GameScreen.soundCount];
            for (int i = 0; i < GameScreen.soundCount; ++i) {
                final short length = dataInputStream.readShort();
                final byte[] data = new byte[length];
                dataInputStream.readFully(data, 0, length);
                sounds[i] = new Sound(data, Sound.FORMAT_WAV);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    public static final void playSound(final int n) {
        // A new sound is ignored while another is still playing, so sounds never cut each other
        // off. Sound off, an index past soundCount or no loaded sounds also leave it silent.
        if (!GameScreen.soundOn || n >= GameScreen.soundCount || (GameScreen.currentSound != null && GameScreen.currentSound.getState() == Sound.SOUND_PLAYING)) {
            return;
        }
        stopSound();
        if (sounds != null && sounds[n] != null) {
            try {
                GameScreen.currentSound = sounds[n];
                // Plays the clip once.
                GameScreen.currentSound.play(1);
            }
            catch (Exception ex) {}
        }
    }
    
    public static final void stopSound() {
        try {
            if (GameScreen.currentSound != null && GameScreen.currentSound.getState() == Sound.SOUND_PLAYING) {
                GameScreen.currentSound.stop();
            }
        }
        catch (Exception ex) {}
    }
    
    public void keyPressed(final int keyCode) {
        GameScreen.keyCode = keyCode;
        // Keys the device maps to a game action become codes 20..24. The raw codes -6 and -7
        // become 25 and 26, and other keys keep their raw code, as the pound and star checks
        // expect.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                GameScreen.keyCode = 20;
                break;
            }
            case LEFT: {
                GameScreen.keyCode = 22;
                break;
            }
            case RIGHT: {
                GameScreen.keyCode = 23;
                break;
            }
            case DOWN: {
                GameScreen.keyCode = 21;
                break;
            }
            case FIRE: {
                GameScreen.keyCode = 24;
                break;
            }
            default:
                break;
        }
        if (keyCode == -6) {
            GameScreen.keyCode = 25;
        }
        if (keyCode == -7) {
            GameScreen.keyCode = 26;
        }
        // Keeps only the last two presses: a third press shifts the older one out. Each press also
        // resets the idle counter that clears the buffer.
        if (GameScreen.keyBufferCount >= 2) {
            GameScreen.keyBuffer[0] = GameScreen.keyBuffer[1];
            GameScreen.keyBuffer[1] = 0;
            GameScreen.keyBufferCount = 1;
        }
        GameScreen.keyBuffer[GameScreen.keyBufferCount] = GameScreen.keyCode;
        GameScreen.idleCounter = 0;
        ++GameScreen.keyBufferCount;
    }
    
    public void keyReleased(final int lastKeyReleased) {
        GameScreen.lastKeyReleased = lastKeyReleased;
        // Releasing any key drops a press that paint has not yet consumed.
        GameScreen.keyCode = 0;
    }
    
    /**
     * A match clears the pending key, so one press can satisfy only one check per frame, and the
     * order of checks in paint decides which wins.
     */
    public static final boolean consumeKey(final int n) {
        if (GameScreen.keyCode == n) {
            GameScreen.keyCode = 0;
            return true;
        }
        return false;
    }
    
    public static final boolean consumeConfirm() {
        // Fire is tested first, and 25 only if fire was not pending.
        return consumeKey(24) || consumeKey(25);
    }
    
    public static final int randomRange(final int min, final int max) {
        // Returns a value from min to max inclusive. randomRange(70, 100) can give any of 31
        // values.
        return Math.abs(GameScreen.random.nextInt()) % (max - min + 1) + min;
    }
    
    public final void hideNotify() {
        // When the canvas is hidden during active gameplay, code 25 is set as if the -6 key had
        // been pressed. The switch on 0 always takes that first case. Sound is stopped in every
        // case.
        if (GameScreen.state == 2 && !GameScreen.timerActive && !GameScreen.paused && GameScreen.pausedFlag == 0) {
            switch (0) {
                case 0: {
                    GameScreen.keyCode = 25;
                    break;
                }
                case 1: {
                    GameScreen.keyCode |= 0x1a;
                    break;
                }
                case 2: {
                    GameScreen.keyCode |= 0x19;
                    break;
                }
                default:
                    break;
            }
        }
        stopSound();
    }
    
    /**
     * Empty, so returning to view does not resume anything by itself. The pending key set in
     * hideNotify is handled on the next paint.
     */
    public final void showNotify() {
    }
    
    /**
     * Draws the width x height region at offsetX, offsetY of the image at x, y by clipping and
     * shifting the whole image, then restores the full-screen clip.
     */
    public static void drawImageClipped(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int offsetX, final int offsetY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, 0);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
