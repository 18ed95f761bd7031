/*
 * Runs the whole game on one full-screen canvas. run() adds up wall-clock time and executes fixed
 * 30 ms ticks. Each tick first turns pending key presses into per-tick counts (consumeKeys), then
 * updateFrame dispatches on gameState: 0 logo intro, 1 menus, 2 play, 3 splash. One synchronous
 * repaint follows each pass that ran a tick. Key and pointer callbacks only record input through
 * processKey, so game logic reads keyPressCount and keyHeld on the tick thread. Most state is
 * static and shared between that loop and paint, which chooses what to draw from the same
 * gameState, loading and overlay fields. Loaders call tickLoading between steps so the progress
 * bar reaches the screen while they block. Progress is saved as a single record in an RMS record
 * store.
 */
package game.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.playw.j2me.util.KeyMap;
import com.playw.j2me.util.ResourceLoader;

/**
 * Holds both the tick loop and the painting; paint reads the static fields that updateFrame
 * writes, and a gameState value with no paint case gets a black screen.
 */
public final class GameScreen extends Canvas implements Runnable {

    /** Current instance */
    public static GameScreen current;

    /** Multi-tap characters for the keys 0-9, * and #. */
    public static char[][] multiTapChars = {
        {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'},
        {'G','H','I','4'}, {'J','K','L','5'}, {'M','N','O','6'},
        {'P','Q','R','S','7'}, {'T','U','V','8'}, {'W','X','Y','Z','9'},
        {}, {}  // * and #
    };

    /**
     * preloadMusic loads these into player slots 0 and 1 in array order, which is why currentMusic
     * and secondaryMusic below are passed to playSlot as slot numbers.
     */
    public static final String[] musicFiles = { "music0.mid", "music1.mid" };

    /**
     * currentMusic plays in the menus, where updateFrame restarts it after 38000 ms;
     * secondaryMusic plays in state 2 and is restarted after 76000 ms.
     */
    public static int currentMusic  = 0;
    public static int secondaryMusic = 1;

    /**
     * Dispatched by both updateFrame and paint: 0 logo intro, 1 menus, 2 play, 3 splash screen; 4
     * paints nothing and has no tick handler.
     */
    public static byte gameState              = 0;
    /**
     * Arguments for the setMenu call that updateFrame makes on the next menu tick while
     * transitionPending is set; onOptionSelected writes nextState as 7 or 0 and leaves nextParam
     * as it was.
     */
    public static byte nextState;
    public static byte nextParam;
    /**
     * Set by requestMenu and cleared by updateFrame once the world is unloaded and the pending
     * menu is open.
     */
    public static boolean transitionPending   = false;

    // Cheat key sequences, given as indices into the key state arrays
    public static final int[][] cheatCodes = new int[5][];
    static {
        // Values are key slots as processKey assigns them: digit keys 0 to 9 get slots 7 to 16
        // when KeyMap reports no action for them, so code 0 is three presses of 1, code 1 of 3,
        // code 2 of 7, code 3 of 9 and code 4 of 0.
        cheatCodes[0] = new int[] { 8, 8, 8 };         // Unlock all levels
        cheatCodes[1] = new int[] { 10, 10, 10 };      // God mode
        cheatCodes[2] = new int[] { 14, 14, 14 };      // All weapons
        cheatCodes[3] = new int[] { 16, 16, 16 };      // Unlimited ammo
        cheatCodes[4] = new int[] { 7, 7, 7 };         // Fake high scores
    }

    /**
     * cheatIndex picks the code being matched and cheatStep counts how many of its keys have
     * matched so far; cheatUnlocked holds one flag per code, read by writeDefaultSave and the data
     * reset in onMenuPick and set by unlockPurchase.
     */
    public static byte cheatIndex;
    public static byte cheatStep;
    public static boolean[] cheatUnlocked;

    /**
     * The title frame spans menuX to menuX + menuWidth (24 to 212) and the item box spans boxX to
     * boxX + boxWidth; paintPulseBar draws lines joining the selection bar to the box edges.
     */
    public static int menuX     = 24;
    public static int menuWidth = 188;
    public static int boxX      = 24;
    public static int boxWidth  = 188;

    // Corner of the animated menu frame
    private int cursorX, cursorY;

    // Menu frame animation phase and its start time
    private byte menuPhase;
    /**
     * Wall-clock start of the current menuPhase; updatePanelAnimation measures each phase's 1000
     * ms against it.
     */
    private long phaseStart;

    /**
     * Index into menuTable for the list modes; 12 is the score screen, and 8 to 11 are dialog
     * modes that setMenu routes through without storing them here.
     */
    public static byte menuMode = 0;

    // Colour pulse ranges of the selection bar
    private int[] pulseXRange = { 44, 83 };
    /**
     * Start and end values that GameWorld.interpolate moves between over 1500 ms to choose the bar
     * colour; the arrays go to GameWorld.resetRange when a cycle ends.
     */
    private int[] pulseYRange = { 38, 97 };
    // Alternate pulse ranges for locked levels
    private int[] pulseXRangeAlt = { 64, 100 };
    private int[] pulseYRangeAlt = { 45, 100 };
    /**
     * Wall-clock start of the current pulse cycle, restarted once 1500 ms have passed.
     */
    private long pulseStart;

    /**
     * Sprite geometry for the intro's partner screen and frame wipe; spriteW keeps its 126 default
     * when the partner logo is shown and takes the studio logo's width otherwise.
     */
    static Image partnerLogo;
    public static int spriteX, spriteY, spriteH;
    public static int spriteW = 126;

    static Image studioLogo;
    public static int logoX, logoY, logoWidth, logoHeight;

    static Image qqImage;
    /**
     * In intro step 3 this is a fixed-point distance with 10 fraction bits, shifted right by 10
     * for pixels; in step 4 it counts the black panels drawn, 0 to 8.
     */
    public static int wipeProgress;
    /**
     * gameTicks value when introStep last advanced; every intro wait compares against it.
     */
    public static long stepTime;
    public static int introStep = 0;

    /**
     * Measured in gameTicks, not wall time, so the 5000 ms splash timeout advances only while
     * ticks run.
     */
    private long splashStart;                // Time the splash screen was entered
    public static String[] texts;           // Game text strings (loaded from lang.dat)
    public static BitmapFont font;
    public static Image bgImage;
    public static Image splashImage;
    public static Image loseImage;
    public static Image winImage;

    /**
     * Created by loadWorldAssets and kept until unloadWorld clears it; paintWorld returns early
     * while it is null.
     */
    public static GameWorld world;

    // Off-screen buffer for the game view
    public static Image bufferImage;
    /**
     * Buffer size in tiles as computed by createBuffer, spare tiles included.
     */
    public static int bufferCols;
    public static int bufferRows;
    public static Graphics bufferGraphics;

    /**
     * Number of levels selectable in the level list; a cursorIndex is playable only while below
     * it. Cheat code 0 raises it to 8, and loadGame restores it from the save record.
     */
    public static byte unlockedLevels = 1;

    /**
     * Level data owned by loadLevel and dropped by unloadLevel.
     */
    public static Tileset[] tilesets;
    public static TileMap tileMap;
    public static Actor[] mapItems;
    public static byte currentLevel;
    public static int score = 0;
    public static byte lives = 3;

    public static Animation introAnim;
    public static Animation playerAnim;
    public static Animation enemyAnim;
    public static Animation specialEnemyAnim;
    public static Animation effectAnim;
    public static Animation tilesetAnim;
    public static Animation displayAnim;
    public static Animation portraitAnim;

    public static final String[] effectAnimFiles = { "07_1.aej", "07_2.aej", "07_3.aej" };
    public static final String[] tilesetAnimFiles = { "08.aej", "09.aej", "10.aej" };
    /**
     * Chosen in loadLevel from the layer 0 tileset id; selects the tilesetAnimFiles entry.
     */
    public static byte tilesetIndex;
    /**
     * Bitmask read by drawSoftKeys: 1 shows the left label, 2, 4 or 8 a right label. setMenu also
     * treats bit value 4 as a request to push the current menu, so the 5 passed by most submenus
     * shows the left and texts[34] labels and pushes.
     */
    public static byte softKeys = 0;

    // Menu item ids per menu mode
    public static short[][] menuTable = {
        { 7, 17, 11, 12, 140, 141, 13 }, { 15, 14 }, { 17, 18 }, GameMIDlet.choiceMenu, { 19, 20 },
        { 23, 24, 25 }, { 22, 21 }, { 40, 41, 42, 43, 44, 45, 46, 47 }, { 140 }, { 140 }, { 140 }, { 140 },
        { 140 }, { 140 }, { 130, 131 }
    };
    /**
     * Current row of menuTable, one row per menu mode: text ids that are looked up in texts for
     * display and switched on in onMenuPick. Row 3 comes from GameMIDlet.choiceMenu and is
     * labelled from GameMIDlet.choiceLabels instead.
     */
    public short[] menuItems;
    /**
     * Visible window of at most six items, firstVisible to lastVisible inclusive, with cursorIndex
     * inside it; firstItemY is the first visible row's y from layoutMenu.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int cursorIndex = 0;
    public int firstItemY;

    // Menu stack: mode, soft keys and packed scroll/cursor position
    public byte[] menuStackMode = new byte[4];
    /**
     * Parallel arrays with room for four entries, menuStackTop the top index and -1 meaning empty;
     * pushMenu packs firstVisible into the high four bits of menuStackPos and cursorIndex into the
     * low four.
     */
    public byte[] menuStackKeys = new byte[4];
    public byte[] menuStackPos = new byte[4];
    public int menuStackTop = -1;

    /**
     * Horizontal span of the selection bar, 44 to 191.
     */
    public static int barX = 44;
    public static int barWidth = 147;

    /**
     * Loading progress: tickLoading counts frameCount up, paintLoading draws it as a share of
     * frameTarget, and paint ends loading once frameCount reaches frameTarget.
     */
    public static int frameCount             = 0;
    public static int frameTarget            = 0;

    /** True during loading screen (frame-counter based) */
    public static boolean loading            = false;

    /**
     * Text typed by multi-tap while textInputMode is on, capped at maxTextLength characters.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Per key slot, 20 in all: keyHeld follows press and release, keyPending counts presses since
     * the last tick, and keyPressCount holds the presses counted for the current tick.
     */
    public static boolean[] keyHeld = new boolean[20];
    public static byte[] keyPressCount = new byte[20];
    public static byte[] keyPending = new byte[20];
    /**
     * Time of the last key press; multi-tap compares it with the current time to decide whether a
     * press cycles the previous character.
     */
    public static long lastKeyTime;
    public static int multiTapIndex;
    public static int lastKey;
    public static int maxTextLength = 8;
    public static boolean textInputMode = false;

    /**
     * While non-null, paint draws only the background and this dialog.
     */
    public Dialog overlay        = null;
    /**
     * Created on first need by createPurchase and dropped by clearPurchase once an unlock is
     * confirmed.
     */
    public PaymentManager purchase      = null;
    /**
     * Guards loadMenuImages; levelLoaded and worldLoaded guard loadLevel and loadWorldAssets in
     * the same way, where a repeated call only ticks the progress bar.
     */
    public boolean assetsLoaded = false;
    private boolean levelLoaded;
    private boolean worldLoaded;
    /**
     * Cleared at the start of paintIntro and set at its end, so updateIntro's timed steps wait
     * until the current step has been painted.
     */
    boolean sceneReady      = false;
    /**
     * Game time in milliseconds, raised by 30 each tick; intro and splash timers read it.
     */
    public static long gameTicks     = 0L;
    GameMIDlet midlet;

    /**
     * One flag per purchasable option index, 0 and 1, set by onOptionSelected once the option
     * reports unlocked or pending.
     */
    public boolean[] purchased = new boolean[2];

    /**
     * Keeps run() looping; while false, paint shows only black and key events are ignored. The
     * quit item clears it.
     */
    public static boolean running = false;
    /**
     * True when the current loop pass ran at least one tick, which is the condition for
     * repainting.
     */
    public static boolean frameRendered = false;
    /**
     * Wall-clock start of the current track, used by the restart timers in updateFrame.
     */
    public static long musicStartTime = 0L;
    public static long totalTime = 0L;
    /**
     * frameAccum holds the milliseconds not yet used up by ticks and carries the remainder from
     * pass to pass.
     */
    public static long lastFrameTime;
    public static int frameAccum;
    public static int ticksThisFrame;

    // Touch areas: x, y, width, height of the left and right soft keys
    int[] hitBoxes = { 0, 288, 120, 32, 120, 288, 120, 32 };

    // Center of the on-screen touch pad
    public static int centerX, centerY;

    /**
     * Direction of the last touch-pad press, 0 to 5, or -1 for none, so that a release sends the
     * matching keyReleased even if the finger moved.
     */
    static int lastTouchDir = -1;

    /**
     * Length of one game tick in milliseconds.
     */
    private static final int STEP_MS = 30;

    /**
     * Registers this instance as current, switches to full-screen mode and clears cheat progress;
     * assets load later, from the first intro tick.
     */
    public GameScreen(GameMIDlet midlet) {
        current = this;
        this.midlet  = midlet;
        enterFullScreen();
        resetCheats();
    }

    /**
     * Allocates the five flags on first use, then clears them and the match progress; it runs
     * again after the win dialog, which clears the flags once more.
     */
    private static void resetCheats() {
        if (cheatUnlocked == null) cheatUnlocked = new boolean[5];
        for (int i = 0; i < 5; i++) cheatUnlocked[i] = false;
        cheatIndex = 0;
        cheatStep  = 0;
    }

    /**
     * Matches cheat codes only on the splash screen (gameState 3), handling one key per tick.
     */
    private static void updateCheats() {
        if (gameState != 3) return;
        // When several slots were pressed in the same tick, the highest slot number is the one
        // matched.
        int key = -1;
        for (int i = 0; i < 20; i++)
            if (keyPressCount[i] > 0) key = i;
        if (key == -1) return;
        // A key equal to the next entry advances the code; finishing a code applies its effect,
        // sets its flag and restarts matching at code 0.
        if (cheatCodes[cheatIndex][cheatStep] == key) {
            cheatStep++;
            if (cheatStep == cheatCodes[cheatIndex].length) {
                switch (cheatIndex) {
                    case 0:
                        unlockedLevels = 8;  // Unlock all levels
                        System.out.println("CHEAT_UNLOCK_LEVELS");
                        break;
                    case 1:
                        System.out.println("CHEAT_GOD_MODE");
                        break;
                    case 2:
                        System.out.println("CHEAT_ALL_WEAPONS");
                        break;
                    case 3:
                        System.out.println("CHEAT_UNLIMITED_AMMO");
                        break;
                    case 4:
                        System.out.println("CHEAT_FAKE_HIGHSCORES");
                        break;
                }
                cheatUnlocked[cheatIndex] = true;
                cheatStep = 0;
                cheatIndex = 0;
            }
        } else {
            // A wrong key resets progress, but the same key may start another code. With cheatStep
            // at 0 the loop tests each code's first key, advancing cheatIndex modulo 5 so that
            // five misses wrap it back to 0. Example: slots 8, 8 then 10 fail code 0 at step 2,
            // and the search finds code 1, whose first key is 10, leaving cheatStep at 1.
            cheatIndex = 0;
            cheatStep  = 0;
            // Check if this key starts any cheat
            for (int i = 0; i < 5; i++) {
                if (cheatCodes[cheatIndex][cheatStep] == key) break;
                cheatIndex = (byte)((cheatIndex + 1) % 5);
            }
            // The loop also ends after five misses, so the match is checked again here before the
            // key counts as step one.
            if (cheatCodes[cheatIndex][cheatStep] == key) {
                cheatStep = 1;
            } else {
                cheatIndex = 0;
                cheatStep = 0;
            }
        }
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
    }

    /**
     * Loads the intro images with a three-step progress bar and centres them on the 240 x 320
     * screen; for example a 100-pixel-wide studio logo gets logoX = 120 - 50 = 70.
     */
    private void loadSplashImages() {
        loading = true;
        frameTarget = 3;
        frameCount  = 0;
        tickLoading();
        studioLogo = ResourceLoader.getInstance().loadImage("playw.png");
        logoWidth = studioLogo.getWidth();
        logoHeight = studioLogo.getHeight();
        logoX = (240 >> 1) - (logoWidth >> 1);
        logoY = (320 >> 1) - (logoHeight >> 1);
        tickLoading();
        // With the partner logo shown, spriteW keeps its 126 default instead of the image width;
        // otherwise the studio logo takes the partner logo's place and its width is measured.
        if (GameMIDlet.showPartnerLogo) {
            partnerLogo = ResourceLoader.getInstance().loadImage("zed.png");
        } else {
            partnerLogo = studioLogo;
            spriteW = partnerLogo.getWidth();
        }
        spriteH = partnerLogo.getHeight();
        spriteX = (240 >> 1) - (spriteW >> 1);
        spriteY = (320 >> 1) - (spriteH >> 1);
        qqImage = ResourceLoader.getInstance().loadImage("qq.png");
        tickLoading();
        loading = false;
    }

    /**
     * Drops the intro images once the intro reaches step 8.
     */
    private static void unloadSplashImages() {
        studioLogo = null;
        partnerLogo = null;
        qqImage = null;
        GameWorld.release();
    }

    /**
     * Slot numbers follow array order, so slot 0 holds the track currentMusic starts with and slot
     * 1 the one secondaryMusic starts with.
     */
    private static void preloadMusic() {
        SoundPlayer.getInstance().loadPlayer(musicFiles[0]);
        SoundPlayer.getInstance().loadPlayer(musicFiles[1]);
    }

    /**
     * Runs at intro step 0. The font must exist before any text is drawn, and introAnim is the
     * animation paintLoading shows during every later load.
     */
    private void loadIntroAssets() {
        font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
        introAnim = new Animation(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
        introAnim.play(2);
        introAnim.setColors(1, 0xFF009900, 0x9900);
        preloadMusic();
    }

    private void loadMenuImages() {
        // Returns at once while the images are loaded. frameTarget is 3 and four ticks follow;
        // paint clears loading on the third, so the fourth call does nothing.
        if (assetsLoaded) return;
        loading = true;
        if (introAnim != null) introAnim.play(2);
        frameTarget = 3; frameCount = 0;
        tickLoading();
        tickLoading();

        bgImage = ResourceLoader.getInstance().loadImage("m_bg.png");
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        loseImage = ResourceLoader.getInstance().loadImage("lose.png");
        winImage = ResourceLoader.getInstance().loadImage("win.png");
        tickLoading();
        tickLoading();
        assetsLoaded = true;
        loading = false;
    }

    /** Advances the loading bar and repaints immediately */
    private void tickLoading() {
        // Counts a step and paints at once: serviceRepaints waits until paint has run, so the bar
        // advances even though loading blocks the tick thread. Does nothing once loading is
        // cleared, which paint does when the target is reached.
        if (!loading) return;
        frameCount++;
        repaint();
        serviceRepaints();
    }

    /**
     * Clearing assetsLoaded makes the next loadMenuImages read these images again.
     */
    private void unloadMenuImages() {
        bgImage = null;
        splashImage = null;
        loseImage = null;
        winImage  = null;
        GameWorld.release();
        assetsLoaded = false;
    }

    /**
     * frameTarget is 10 because loadLevel and loadWorldAssets each tick five times, whether they
     * load or only return cached data: loadLevel ticks after the map, the tileset array, each of
     * two tilesets and at the end; loadWorldAssets after the buffer, the world, the display
     * animation, the player animation and at the end.
     */
    private void startLevel(byte level) {

        loading = true;
        introAnim.play(2);
        frameTarget = 10; frameCount = 0;

        loadLevel(level);
        loadWorldAssets();

        introAnim.play(0);
        loading = false;
        // Restarting the frame clock keeps the load time from reaching the first tick as one long
        // elapsed gap.
        lastFrameTime = System.currentTimeMillis();
    }

    /** Loads the level map, tilesets and level animations */
    private final void loadLevel(byte level) {
        // Already loaded: ticks five times anyway, so startLevel's ten-step bar still fills.
        if (levelLoaded) {
            for (int i = 0; i < 5; i++) tickLoading();
            return;
        }
        int[] loadedFlag = new int[1];
        // Files are named by level number; level 3, for example, reads level3.map here and
        // level3.map.items below.
        tileMap = TileMap.load("level" + level + ".map");
        tickLoading();

        if (tilesets == null) tilesets = new Tileset[2];
        tickLoading();

        // Two layers; each tileset id from the map names both the image and the info file, so id 4
        // gives tileset4.png and graphicSet4.nfo.
        for (byte i = 0; i < 2; i++) {
            tilesets[i] = new Tileset("tileset" + tileMap.getTileset(i) + ".png",
                    tileMap.getCols(), tileMap.getRows());
            Tileset.loadInfo("graphicSet" + tileMap.getTileset(i) + ".nfo", tilesets[i]);
            tickLoading();
        }

        // The enemy animations follow currentLevel while file names follow level; startLevel
        // passes currentLevel, so they agree. Levels 0 to 3 use 03.aej, later ones 04.aej.
        enemyAnim = (currentLevel >= 0 && currentLevel <= 3)
            ? new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), loadedFlag, false, 3000)
            : new Animation(ResourceLoader.getInstance().loadBytes("04.aej"), loadedFlag, false, 3000);

        // Only levels 2 and 7 get a special enemy animation; for other levels the field is set to
        // null.
        specialEnemyAnim = (currentLevel == 2) ? new Animation(ResourceLoader.getInstance().loadBytes("05.aej"), -1)
                     : (currentLevel == 7) ? new Animation(ResourceLoader.getInstance().loadBytes("06.aej"), -1)
                     : null;

        int effectSlot;
        // The layer 0 tileset picks the effect and tileset animations as a pair: 0-1 the first
        // files, 2-3 the second, 4-5 the third, anything else the first.
        switch (tileMap.getTileset((byte) 0)) {
            case 0:  case 1:  tilesetIndex = 0; effectSlot = 0; break;
            case 2:  case 3:  tilesetIndex = 1; effectSlot = 1; break;
            case 4:  case 5:  tilesetIndex = 2; effectSlot = 2; break;
            default:          tilesetIndex = 0; effectSlot = 0; break;
        }
        tilesetAnim = new Animation(ResourceLoader.getInstance().loadBytes(tilesetAnimFiles[tilesetIndex]), loadedFlag, false, -1);

        mapItems = TileMap.loadItems("level" + level + ".map.items");

        // Levels 2 and 7 also set a fixed start in GameWorld; other levels leave its start
        // unchanged here.
        switch (currentLevel) {
            case 2:
                GameWorld.setStart(498, 501, (byte) 39, (byte) 1);
                break;
            case 7:
                GameWorld.setStart(378, 222, (byte) 40, (byte) 0);
                break;
        }

        effectAnim = new Animation(ResourceLoader.getInstance().loadBytes(effectAnimFiles[effectSlot]), loadedFlag, false, -1);
        tickLoading();
        levelLoaded = true;
    }

    /** Creates the world, the view buffer and the display animations */
    private final void loadWorldAssets() {
        // The cached path ticks five times so the bar stays in step, as in loadLevel.
        if (worldLoaded) {
            for (int i = 0; i < 5; i++) tickLoading();
            return;
        }
        int[] loadedFlag = new int[1];
        // The view buffer covers 240 pixels by GameWorld.viewHeight in 20 x 20 tiles.
        createBuffer(240, GameWorld.viewHeight, (byte) 20, (byte) 20);
        tickLoading();

        // The world object is kept across levels; initMap and reset prepare it for the new map
        // size.
        if (world == null) world = new GameWorld();
        GameWorld.initMap(tileMap.getWidth(), tileMap.getHeight(), tileMap.getCols(), tileMap.getRows());
        world.reset();
        tickLoading();

        displayAnim = new Animation(ResourceLoader.getInstance().loadBytes("display.aej"), loadedFlag, false, -1);
        tickLoading();

        portraitAnim = new Animation(ResourceLoader.getInstance().loadBytes("portraits.aej"), loadedFlag, false, 1000);

        playerAnim = new Animation(ResourceLoader.getInstance().loadBytes("02.aej"), loadedFlag, false, 10000);
        tickLoading();
        worldLoaded = true;
        tickLoading();
    }

    /**
     * Creates a tile-aligned off-screen buffer covering w x h,
     * with spare tiles on each axis for smooth scrolling.
     */
    private static void createBuffer(int w, int h, byte tileW, byte tileH) {
        // One spare tile when the size divides evenly and two otherwise, so a view scrolled by
        // part of a tile is still covered. Example: 240 / 20 = 12 exactly gives 13 columns (260
        // px); a 250-pixel height gives 12 remainder 10, so 14 rows (280 px).
        bufferCols = w / tileW + (w % tileW == 0 ? 1 : 2);
        bufferRows = h / tileH + (h % tileH == 0 ? 1 : 2);
        bufferImage = Image.createImage(bufferCols * tileW, bufferRows * tileH);
        bufferGraphics = bufferImage.getGraphics();
    }

    /** Releases the double-buffer to free memory. */
    private static void releaseBuffer() {
        // Dropping both references lets the buffer memory be reclaimed; createBuffer must run
        // again before the world draws into it.
        bufferImage = null;
        bufferGraphics = null;
    }

    private void unloadAll() {
        // World before level, each guarded by its own loaded flag, so with nothing loaded this
        // call changes nothing.
        unloadWorld();
        unloadLevel();
    }

    private final void unloadLevel() {
        // The flag decides, not the fields; clearing levelLoaded makes the next loadLevel read
        // everything again.
        if (!levelLoaded) return;
        tileMap     = null;
        mapItems    = null;
        tilesets    = null;
        enemyAnim   = null;
        specialEnemyAnim = null;
        effectAnim  = null;
        levelLoaded = false;
        GameWorld.release();
    }

    private final void unloadWorld() {
        // Same pattern for the world: clearing worldLoaded makes loadWorldAssets rebuild the
        // buffer, the world state and the animations.
        if (!worldLoaded) return;
        releaseBuffer();
        world         = null;
        playerAnim    = null;
        portraitAnim  = null;
        displayAnim    = null;
        worldLoaded   = false;
        GameWorld.release();
    }

    private static void loadTexts() {
        // texts becomes null when the file cannot be read.
        texts = readLines("lang.dat");
    }

    private static String replaceAll(String source, String find, String replacement) {
        // An empty source or an empty find returns source unchanged; with an empty find, indexOf
        // would match at 0 on every pass and the loop below would not end.
        if (source.length() == 0) {
            return source;
        }
        int length;
        if ((length = find.length()) == 0) {
            return source;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        // Each pass appends the text before the match plus the replacement, then cuts source just
        // after the match. Example: source "a^b^", find "^", replacement "\n": index 1 appends
        // "a\n" leaving "b^", index 1 again appends "b\n" leaving "", and the final append adds ""
        // for "a\nb\n".
        for (; (index = source.indexOf(find)) != -1; source = source.substring(index + length)) {
            if (index != 0) {
                // index - length + find.length() equals index, so this is the prefix up to the
                // match.
                buffer.append(source.substring(0, index - length + find.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(source);
        return buffer.toString();
    }

    /** Reads newline-terminated UTF-8 lines; '^' stands for a line break. */
    private static String[] readLines(String name) {
        // Splits only at byte 10 and decodes each line as UTF-8 separately, so multi-byte
        // characters stay whole; bytes after the last newline do not form a line. A trailing
        // carriage return is cut after '^' is replaced, and any exception returns null.
        String[] lines;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(name);
            Vector vector = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1) {
                if (read != 10) {
                    line.write(read);
                }
                if (read == 10) {
                    vector.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            lines = new String[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (String) vector.elementAt(i);
                lines[i] = replaceAll(lines[i], "^", "\n");
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            in.close();
            line.close();
        } catch (Exception e) {
            return null;
        }
        GameWorld.release();
        return lines;
    }

    /** Writes the default per-slot data when no save data exists */
    private static final void writeDefaultSave(DataOutputStream out) {
        // Five slots of a boolean and an int each: slot 0's boolean is true, the others follow
        // cheat flag 2, and every int is 99 when cheat flag 3 is set and 0 otherwise.
        try {
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(cheatUnlocked[2] || i == 0);
                out.writeInt(cheatUnlocked[3] ? 99 : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void saveGame() {
        // Keeps the store at one record by deleting all existing records before adding the new
        // one. The record holds currentLevel, unlockedLevels and score, then GameWorld.saveData or
        // the defaults from writeDefaultSave. Opening with true creates the store if missing;
        // exceptions are printed, not passed on.
        try {
            RecordStore store = RecordStore.openRecordStore("alexaDA", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentLevel);
            out.writeByte(unlockedLevels);
            out.writeInt(score);
            if (GameWorld.saveData != null) {
                GameWorld.saveData.write(out);
            } else {
                writeDefaultSave(out);
            }
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean loadGame() {
        try {
            // Opening with false throws when no store exists, which ends in false. Only the first
            // record of the enumeration is read, and the store is closed before parsing.
            RecordStore store = RecordStore.openRecordStore("alexaDA", false);
            byte[] data;
            try {
                data = store.enumerateRecords(null, null, false).nextRecord();
            } finally {
                store.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads in saveGame's order; fields read before a failure keep their new values even
            // though false is returned.
            currentLevel = in.readByte();
            unlockedLevels = in.readByte();
            score = in.readInt();
            // Creates SaveData when absent so the read has a target, as happens after the data
            // reset sets it to null.
            if (GameWorld.saveData == null) {
                GameWorld.saveData = new SaveData();
            }
            GameWorld.saveData.read(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Clears input and stops music when hidden */
    public final void hideNotify() {
        // During play and outside loading, drops all pending input and leaves key slot 6 (action 1
        // in processKey) marked as held; music stops in every state.
        if (world != null && gameState == 2 && !loading) {
            clearKeyState();
            keyHeld[6] = true;
        }
        SoundPlayer.getInstance().stopAll();
        GameMIDlet.paused = true;
    }

    /** Clears input and resumes menu music when shown */
    public final void showNotify() {
        // Same input handling as hideNotify; music restarts only in the menu state and only with
        // music switched on.
        GameMIDlet.paused = false;
        if (world != null && gameState == 2 && !loading) {
            clearKeyState();
            keyHeld[6] = true;
        }
        switch (gameState) {
            case 1:
                if (GameMIDlet.musicOn) startMusic(currentMusic);
                break;
        }
    }

    protected final void paint(Graphics graphics) {
        // Before run() starts, or after quitting, only black is drawn.
        if (!running) {
            graphics.setColor(0xff000000); graphics.fillRect(0, 0, 240, 320);
            return;
        } else if (loading) {
            paintLoading(graphics);
            // While loading only the bar shows; when frameCount reaches frameTarget, loading is
            // ended here and this frame falls through to normal painting.
            if (frameCount < frameTarget) return;
            loading = false;
        }
        // An open dialog replaces every state's own painting.
        if (overlay != null ) { paintBackground(graphics); overlay.paint(graphics); return; }


        switch (gameState) {
            case 0: paintIntro(graphics); return;
            // In the menu state without its images nothing is drawn this frame.
            case 1: if (assetsLoaded) { paintBackground(graphics); paintMenu(graphics); return; } break;
            case 2: paintWorld(graphics); return;
            case 3: paintSplash(graphics); return;
            case 4: return;
            default:
                graphics.setColor(0xff000000); graphics.fillRect(0, 0, 240, 320);
        }
    }

    /** Draws the splash screen with a blinking prompt */
    private static void paintSplash(Graphics graphics) {
        // Cycles 0, 1, 2 every 100 ms and draws the prompt only at 0, so it shows for 100 ms of
        // every 300.
        int step = (int) ((System.currentTimeMillis() / 100) % 3);
        graphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        switch (step) {
            case 0:
                graphics.setClip(0, 0, 240, 320);
                font.drawWrapped(graphics, " - " + texts[48] + " - ", 0, 213, 240, 106, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    /** Paints the current step of the logo intro */
    private void paintIntro(Graphics graphics) {
        // Steps: 1 fills the screen and centres an image; 2 shows the partner logo or a plain
        // fill; 3 draws the sprite's frame with edges extended by wipeProgress pixels; 4 blacks
        // out one region around the sprite per wipeProgress value 0 to 7; 5 draws a 2-pixel grid
        // over the sprite; 6 and 7 show the studio logo, with the grid only in 6.
        sceneReady = false;

        switch (introStep) {
            case 1:
                graphics.setColor(0xFF9100);
                graphics.fillRect(0,0,240,320);
                graphics.drawImage(qqImage,
                        (240>>1),(320>>1),
                        Graphics.HCENTER|Graphics.VCENTER);
                break;
            case 2:
                if (GameMIDlet.showPartnerLogo) {
                    graphics.setColor(0x9ECE0E);
                    graphics.fillRect(0,0,240,320);
                    graphics.drawImage(partnerLogo,
                            spriteX,spriteY,
                            Graphics.LEFT|Graphics.TOP);
                }
                else {
                    graphics.setColor(0xFF9900);
                    graphics.fillRect(0,0,240,320);
                }
                break;
            case 3:
                graphics.setColor(0x00000);
                if (GameMIDlet.showPartnerLogo) {
                    drawSlashes(graphics,spriteX+spriteW-24,spriteY+spriteH,24);
                }
                // wipeProgress >> 10 turns the fixed-point value into pixels, so these lines grow
                // outward from the sprite's edges as updateIntro raises it.
                graphics.drawLine(spriteX-(wipeProgress>>10), spriteY, spriteX+spriteW+(wipeProgress>>10), spriteY);
                graphics.drawLine(spriteX-(wipeProgress>>10), spriteY+spriteH, spriteX+spriteW+(wipeProgress>>10), spriteY+spriteH);
                graphics.drawLine(spriteX, spriteY-(wipeProgress>>10), spriteX, spriteY+spriteH+(wipeProgress>>10));
                graphics.drawLine(spriteX+spriteW, spriteY-(wipeProgress>>10), spriteX+spriteW, spriteY+spriteH+(wipeProgress>>10));
                
                break;
            case 4:
                graphics.setClip(0,0,240,320);
                graphics.setColor(0x00000);
                switch (wipeProgress) {
                    case 0:
                        graphics.fillRect(0,spriteY+spriteH,spriteX,320-(spriteY+spriteH));
                        break;
                    case 1:
                        graphics.fillRect(spriteX,0,spriteW,spriteY);
                        break;
                    case 2:
                        graphics.fillRect(spriteX+spriteW,spriteY+spriteH,240-(spriteX+spriteW),320-(spriteY+spriteH));
                        break;
                    case 3:
                        graphics.fillRect(spriteX+spriteW,0,240-(spriteX+spriteW),spriteY);
                        break;
                    case 4:
                        graphics.fillRect(0,spriteY,spriteX,spriteH);
                        break;
                    case 5:
                        graphics.fillRect(spriteX,spriteY+spriteH,spriteW,320-(spriteY+spriteH));
                        break;
                    case 6:
                        graphics.fillRect(0,0,spriteW,spriteY);
                        break;
                    case 7:
                        graphics.fillRect(spriteX+spriteW,spriteY,240-(spriteX+spriteW),spriteH);
                        break;
                    // From 8 on nothing is drawn; sceneReady is set before returning so step 4 can
                    // finish.
                    default:
                        sceneReady = true;
                        return;
                }
                break;
            case 5:
                graphics.setColor(0x00000);
                drawGrid(graphics,spriteX,spriteY,partnerLogo.getWidth(),spriteH);
                break;
            case 6:
                graphics.setColor(0x00000);
                graphics.drawRect(0,0,240,320);
                graphics.drawImage(studioLogo,logoX,logoY,Graphics.LEFT|Graphics.TOP);
                drawGrid(graphics,logoX,logoY,logoWidth,logoHeight);
                break;
            case 7:
                graphics.setColor(0x00000);
                graphics.drawRect(0,0,240,320);
                graphics.drawImage(studioLogo,logoX,logoY,Graphics.LEFT|Graphics.TOP);
                break;
            default:
                break;
        }
        sceneReady = true;
    }

    /**
     * Draws a right triangle of horizontal lines that all end at x + slashSize: row i starts at x
     * + i, i pixels above y, so each row up is one pixel shorter.
     */
    private static void drawSlashes(Graphics graphics,int x, int y, int slashSize) {
        for (int i=0; i<slashSize; i++) {
            graphics.drawLine(x+i,y-i,x+slashSize,y-i);
        }
    }

    /**
     * Lines every second pixel, h >> 1 horizontal and w >> 1 vertical; a 40-pixel height gives 20
     * lines at y, y + 2, up to y + 38.
     */
    private static void drawGrid(Graphics graphics, int x, int y, int w, int h) {
        for (int i=0; i<h>>1; i++) {
            graphics.drawLine(x,y+(i<<1),x+w,y+(i<<1));
        }
        for (int i=0; i<w>>1; i++) {
            graphics.drawLine(x+(i<<1),y,x+(i<<1),y+(h));
        }
    }

    /** Paints the menu screen according to the frame animation phase */
    private void paintMenu(Graphics graphics) {
        // Phases 0 to 3 clip at cursorY so the frame is revealed downward as the corner moves; the
        // title joins from phase 1 and the items from phase 3, and phase 4 paints unclipped.
        switch (menuPhase) {
            case 0:
                graphics.setClip(0, 0, 240, cursorY+1);
                paintPanel(graphics);
                paintCursor(graphics);
                return;
            case 1:
                graphics.setClip(0, 0, 240, cursorY+1);
                paintPanel(graphics);
                paintCursor(graphics);
                paintTitle(graphics);
                return;
            case 2:
                graphics.setClip(0, 0, 240, cursorY+1);
                paintPanel(graphics);
                paintCursor(graphics);
                paintTitle(graphics);
                return;
            case 3:
                graphics.setClip(0, 0, 240, cursorY+1);
                paintPanel(graphics);
                paintCursor(graphics);
                break;
            case 4:
                graphics.setClip(0, 0, 240, 320);
                paintPanel(graphics);
                break;
            default:
                return;
        }
        paintTitle(graphics);
        paintByMode(graphics);
    }

    /** Draws the animated menu title text */
    private static void paintTitle(Graphics graphics) {
        // Draws the title text prepared by skipPanelAnimation or updatePanelAnimation, passing the
        // current time.
        font.drawTimer(graphics, System.currentTimeMillis());
    }

    /**
     * Five rows 30 pixels apart from y 100, labelled texts[70] to texts[74]; the first value is
     * the fixed string "500", the others come from GameWorld counters and score.
     */
    private static void paintScores(Graphics graphics) {
        int y = 100;
        int x = boxX+2;
        int valueX = boxX+boxWidth-2;

        for (int i=0; i<5; i++) {
            graphics.setClip(0, 0, 240, 320);
            font.drawString(graphics, texts[70+i], x, y, Graphics.LEFT|Graphics.TOP);
            switch (i) {
                case 0:
                    font.drawString(graphics, "500", valueX, y, Graphics.RIGHT|Graphics.TOP);
                    break;
                case 1:
                    font.drawString(graphics, String.valueOf(GameWorld.getKills()), valueX, y, Graphics.RIGHT|Graphics.TOP);
                    break;
                case 2:
                    font.drawString(graphics, String.valueOf(GameWorld.getDeaths()), valueX, y, Graphics.RIGHT|Graphics.TOP);
                    break;
                case 3:
                    font.drawString(graphics, String.valueOf(GameWorld.getCoins()), valueX, y, Graphics.RIGHT|Graphics.TOP);
                    break;
                case 4:
                    font.drawString(graphics, ""+score, valueX, y, Graphics.RIGHT|Graphics.TOP);
                    break;
            }
            y += 30;
        }
        drawSoftKeys(graphics, softKeys);
    }

    private final void paintByMode(Graphics graphics) {
        // Mode 12 shows the score table, every other mode the item list.
        switch (menuMode) {
            case 12:
                paintScores(graphics);
                break;
            default:
                paintMenuList(graphics);
                break;
        }
    }

    /** Paints the visible menu items and the selection bar */
    private final void paintMenuList(Graphics graphics) {
        int menuY = firstItemY;
        // Minus binds tighter than shift, so this is (14 - charHeight) >> 1; with a 10-pixel font
        // the 14-pixel bar starts 2 pixels above the text.
        int vCenter = 14-font.charHeight >> 1;
        // Rows are 30 pixels apart, a 14-pixel bar plus a 16-pixel gap, the same spacing
        // layoutMenu centres.
        for (int i=firstVisible; i<=lastVisible; i++) {
            if (i == cursorIndex) {
                paintPulseBar(graphics, barX, menuY-vCenter, barWidth);
            }
            graphics.setClip(0, 0, 240, 320);
            switch (menuMode) {
                case 3:
                    font.drawString(graphics, GameMIDlet.choiceLabels[i], 120, menuY, Graphics.HCENTER|Graphics.TOP);
                    break;
                default:
                    font.drawString(graphics, texts[menuItems[i]], 120, menuY, Graphics.HCENTER|Graphics.TOP);
                    break;
            }
            menuY += 30;
        }
        // Stripes show that more items exist below the visible window.
        if (lastVisible < menuItems.length - 1) {
            Dialog.drawStripes(graphics, 0xFFBDF747);
        }
        drawSoftKeys(graphics, softKeys);
    }

    /** Paints the title frame and the menu box borders */
    private final void paintPanel(Graphics graphics) {
        // While the corner is still in phase 0 (cursorY below 57) the title rectangle grows with
        // it; after that it is fixed at 16 pixels high. The item box spans y 75 to 279, where
        // phase 2 stops.
        graphics.setColor(0xB9F72A);
        if (cursorY < 57) {
            graphics.drawRect(menuX, 41, cursorX-menuX+1, cursorY-41);
        } else {
            graphics.drawRect(menuX, 41, menuWidth, 16);
        }
        graphics.drawRect(menuX+36, 57, menuWidth-72, 18);
        graphics.drawRect(boxX, 75, boxWidth, 204);
    }

    /** Paints the crosshair lines at the frame corner */
    private final void paintCursor(Graphics graphics) {
        // Crosshair across the whole screen through the animated corner.
        graphics.setColor(0xB9F72A);
        graphics.drawRect(cursorX-2, cursorY-2, 4, 4);
        graphics.setColor(0x7A9B2D);
        graphics.drawLine(0, cursorY, 240, cursorY);
        graphics.drawLine(cursorX, 0, cursorX, 320);
    }

    private static void paintBackground(Graphics graphics) {
        // Draws nothing while the menu images are unloaded.
        if (bgImage != null) {
            graphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Draws the colour-pulsing selection bar */
    private void paintPulseBar(Graphics graphics, int px, int py, int pw) {
        // In mode 7 a cursor on a locked level (index not below unlockedLevels) uses the alternate
        // ranges and colour; otherwise case 7 falls through to the default ranges.
        long ms = System.currentTimeMillis();
        ms -= pulseStart;
        int px2, py2, color;
        switch (menuMode) {
            case 7:
                if (cursorIndex >= unlockedLevels) {
                    px2 = GameWorld.interpolate(pulseXRangeAlt[0], pulseXRangeAlt[1], ms, 1500);
                    py2 = GameWorld.interpolate(pulseYRangeAlt[0], pulseYRangeAlt[1], ms, 1500);
                    if (ms > 1500) { pulseStart = System.currentTimeMillis(); GameWorld.resetRange(pulseXRangeAlt); GameWorld.resetRange(pulseYRangeAlt); }
                    color = 0x0000;
                    break;
                }
            default:
                px2 = GameWorld.interpolate(pulseXRange[0], pulseXRange[1], ms, 1500);
                py2 = GameWorld.interpolate(pulseYRange[0], pulseYRange[1], ms, 1500);
                // After 1500 ms the cycle restarts and both ranges are passed to
                // GameWorld.resetRange.
                if (ms > 1500) { pulseStart = System.currentTimeMillis(); GameWorld.resetRange(pulseXRange); GameWorld.resetRange(pulseYRange); }
                color = 0x4e;
                break;
        }
        graphics.setColor(GameWorld.colorFor(color, px2, py2));
        graphics.drawRect(px, py, pw, 14);
        // Lines at the bar's mid-height (py + 7) join it to both sides of the item box.
        graphics.drawLine(boxX+1, py+7, px, py+7);
        graphics.drawLine(px+pw, py+7, boxX+boxWidth-1, py+7);
    }

    /**
     * Draws soft key labels at the bottom of the screen (68x18 slots).
     *
     * @param graphics Graphics context
     * @param keys  bitmask of visible soft keys
     */
    public static void drawSoftKeys(Graphics graphics, int keys) {
        // The labels for bits 2, 4 and 8 share the same right-hand slot at x 170, so more than one
        // of them would be drawn over each other.
        graphics.setClip(0, 0, 240, 320);
        if ((keys & 0x1) == 0x1) font.drawWrapped(graphics, texts[32], 2, 302, 68, 18, Graphics.HCENTER|Graphics.VCENTER);
        if ((keys & 0x2) == 0x2) font.drawWrapped(graphics, texts[33], 170, 302, 68, 18, Graphics.HCENTER|Graphics.VCENTER);
        if ((keys & 0x4) == 0x4) font.drawWrapped(graphics, texts[34], 170, 302, 68, 18, Graphics.HCENTER|Graphics.VCENTER);
        if ((keys & 0x8) == 0x8) font.drawWrapped(graphics, texts[35], 170, 302, 68, 18, Graphics.HCENTER|Graphics.VCENTER);
    }

    /** Draws the loading screen with progress bar */
    private static void paintLoading(Graphics graphics) {
        // Bar width is frameCount * (234 / frameTarget) with integer division: target 3 gives 78
        // per step and 234 when full, target 10 gives 23 per step and 230.
        graphics.setColor(0xff000000); graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0,0,240,320);
        graphics.setColor(0xFF000000);
        graphics.drawRect(2, 312, 236, 6);
        graphics.setColor(0xB9F72A);
        graphics.fillRect(4, 314, frameCount * (234 / frameTarget), 2);
        if (introAnim != null) {
            introAnim.draw(graphics, 0, System.currentTimeMillis(), 120, 160, true);
        }
    }

    protected final void keyPressed(int key) {
        // Outside text entry lastKeyTime takes GameWorld.now(); in text entry processKey sets it
        // for multi-tap.
        if (!running) return;
        processKey(key, true);
        if (!textInputMode) lastKeyTime = GameWorld.now();
    }

    protected final void keyReleased(int key) {
        // In play the mapped slot, -1 for keys with no slot, is passed to the world.
        if (!running) return;
        int mapped = processKey(key, false);
        switch (gameState) {
            case 2: world.handleKey(mapped); break;
        }
    }

    /** Paints the game world at the current scroll offset */
    private static void paintWorld(Graphics graphics) {
        // The world is drawn at its negated scroll offset, moved down by GameWorld.viewTop.
        if ( !running || world == null) return;
        world.drawAt(graphics, -world.getOffsetX(), -world.getOffsetY()+GameWorld.viewTop);
    }

    /** Runs one fixed 30 ms game tick */
    private final void updateFrame() {
        // gameTicks advances in every state, so timers read from it keep running.
        gameTicks += STEP_MS;
        switch (gameState) {
            case 0: updateIntro(); return;
            case 1:
                // The menu track is restarted once 38000 ms have passed since it last started.
                if (GameMIDlet.musicOn && System.currentTimeMillis() - musicStartTime > 38000) {
                    startMusic(currentMusic);
                }
                // Deferred from requestMenu so unloading runs here on the tick thread; if the
                // pending setMenu changed gameState, the rest of this menu tick is skipped.
                if (transitionPending) {
                    unloadAll();
                    loadMenuImages();
                    setMenu(nextState, nextParam);
                    transitionPending = false;
                    if (gameState != 1) return;
                }
                updatePanelAnimation();
                updateMenuKeys();
                return;
            case 2:
                // The play track is restarted once 76000 ms have passed.
                if (GameMIDlet.musicOn && System.currentTimeMillis() - musicStartTime > 76000) {
                    startMusic(secondaryMusic);
                }
                world.update(STEP_MS);
                break;
            case 3: updateSplash(); return;
        }
    }

    /**
     * Checks a purchasable option and acts on its state; menuOpen chooses where a refused level
     * choice returns to.
     */
    public final void onOptionSelected(int index, boolean menuOpen) {
        if (purchased[index]) return;
        createPurchase(3);
        // Unlocked: flag it, drop the payment manager and apply the unlock. Pending: flag it and
        // apply the unlock but keep the manager. Neither, for index 0: schedule a return to the
        // level list (7) when called from the level menu, or to the main menu (0) otherwise.
        if (purchase.isUnlocked(index)) {
            purchased[index] = true;
            clearPurchase();
            unlockPurchase(index);
        } else if (purchase.isPending(index)) {
            purchased[index] = true;
            unlockPurchase(index);
        } else if (index == 0) {
            nextState = menuOpen?(byte)7:(byte)0;
            requestMenu();
        }
        // Both redraw flags are set whatever the outcome.
        GameWorld.repaintNeeded = true;
        GameWorld.frameDirty = true;
    }

    private void createPurchase(int mode)
    {
        // An existing manager is reused, so the mode only takes effect on the first call.
        if (purchase == null) {
            purchase = new PaymentManager(midlet, "alexapay", this, mode);
        }
    }

    private void clearPurchase() {
        purchase = null;
    }

    private static void unlockPurchase(int id) {
        // Only option 1 changes state here: it sets cheat flags 2 and 3, updates
        // GameWorld.saveData and marks it for saving; option 0 is tracked only through purchased.
        switch (id) {
            case 1:
                cheatUnlocked[2] = true;
                GameWorld.saveData.setUnlocked();
                cheatUnlocked[3] = true;
                GameWorld.saveData.setFlags();
                GameWorld.saveDirty = true;
                break;
        }
    }

    /** Shows the splash screen until a key is pressed or 5 seconds pass */
    private final void updateSplash() {
        // updateSplashKeys also runs the cheat matcher, which is only active in this state.
        updateSplashKeys();
        // Leaves for the main menu 5 s of game ticks after splashStart, or earlier on a select key.
        if (gameTicks - splashStart > 5000) {
            gameState = 1;
            setMenu((byte)0, (byte)1);
            restartPanelAnimation();
        }
    }

    /** Steps through the logo intro, then opens the first menu */
    private void updateIntro() {
        // Waits in game time: step 1 waits 1500 ms; step 2 waits 1000 ms and skips step 3 when
        // there is no partner logo; step 3 grows the frame; step 4 blacks out eight panels 100 ms
        // apart; steps 5 and 6 last 100 ms each and step 7 1000 ms. Without a partner logo step 4
        // jumps straight to 7. Step 8 swaps the intro images for the menu assets and opens menu
        // mode 4.
        switch (introStep) {
            case 0:
                loadIntroAssets();
                loadSplashImages();
                introStep = 1;
                return;
            case 1:
                if (sceneReady && gameTicks - stepTime > 1500) { advanceIntro(1); } break;
            case 2:
                if (sceneReady && gameTicks - stepTime > 1000) { 
                    if (GameMIDlet.showPartnerLogo)  advanceIntro(1); 
                    else advanceIntro(2); 
                } break;
            case 3:
                // 0x733 is 1843, about 1.8 pixels per tick in 10-bit fixed point. The step ends
                // once the extension passes both spriteX and spriteY; for spriteX 57 alone that
                // needs 58 * 1024 = 59392, reached on the 33rd tick (33 * 1843 = 60819).
                wipeProgress += 0x733;
                if (wipeProgress >> 10 > spriteX &&
                    wipeProgress >> 10 > spriteY) { 
                    advanceIntro(1); 
                    // Reset so step 4 can reuse it as a panel counter starting from 0.
                    wipeProgress = 0; 
                } break;
            case 4:
                // One more panel each time 100 ms pass after a painted frame, until all eight are
                // drawn.
                if ( sceneReady && gameTicks-stepTime > 100 && wipeProgress < 8 ) {
                    wipeProgress++;
                    stepTime = gameTicks;
                }
                if (GameMIDlet.showPartnerLogo) {
                    if ( wipeProgress >= 8 && gameTicks - stepTime > 1000 ) {
                        advanceIntro(1); 
                    }
                } else {
                    if ( wipeProgress >= 8 ) { advanceIntro(3); }
                }
                break;
            case 5:
                if ( sceneReady && gameTicks-stepTime > 100 ) {
                    advanceIntro(1); 
                } break;
            case 6:
                if ( sceneReady && gameTicks-stepTime > 100 ) {
                    advanceIntro(1); 
                } break;
            case 7:
                if ( sceneReady && gameTicks-stepTime > 1000 ) { advanceIntro(1); } 
                break;
            case 8:
                unloadSplashImages();
                loadMenuImages();
                loadTexts();
                // Mode 4 is the first menu shown, before the splash; its items 19 and 20 lead to
                // the splash screen when no menu is stacked.
                setMenu((byte)4, (byte)1);
                gameState = 1;
                break;
        }
    }

    /** Advances the intro and records the step time */
    private static void advanceIntro(int stepsToAdvance) {
        // The step time is taken at the advance, so each step's wait is measured from when it
        // began.
        stepTime = gameTicks;
        introStep += stepsToAdvance;
    }

    private static void processWorldEvents() {
        // Runs once per loop pass after the ticks, not once per tick; the two-byte event buffer is
        // handed to the world only when pollEvents returns non-zero.
        byte[] events = new byte[2];
        world.prepareEvents();
        if (world.pollEvents(events) != 0) {
            world.handleEvents(events);
        }
    }

    /** Schedules a return to the menu on the next tick */
    public static final void requestMenu() {
        // Static so world code can call it; the menu track starts now, while unloading and opening
        // nextState wait for the next menu tick.
        SoundPlayer.getInstance().stopAll();
        SoundPlayer.getInstance().playSlot(currentMusic);
        gameState = 1;
        transitionPending = true;
    }

    /** Opens a menu or dialog; soft key bit 4 pushes the current menu */
    private void setMenu(byte mode, byte keys) {
        // Modes 8 to 11 show dialogs and route on their results without staying in those modes; 12
        // opens the score screen and keeps the previous items; every other mode opens its
        // menuTable row.
        switch (mode) {
            case 8:
                // Mode 8: a result of 2 goes to mode 9, anything else starts the game. Mode 9
                // shows the text for currentLevel: a result of 2 goes back to the level list,
                // anything else goes to mode 8.
                if (2 == Dialog.showDialog(1, 0, texts[54].toCharArray(), texts[53].toCharArray(), font, this, 5)) {
                    setMenu((byte) 9, (byte) 1);
                    return;
                }
                startGame();
                return;
            case 9:
                if (2 == Dialog.showDialog(1, 0, texts[56 + currentLevel].toCharArray(), texts[55].toCharArray(), font, this, 5)) {
                    setMenu((byte) 7, (byte) 1);
                    return;
                }
                setMenu((byte) 8, (byte) 1);
                return;
            case 10:
                // Loss dialog, then the menu track and the main menu.
                Dialog.showDialogWithImage(0, 5, texts[54].toCharArray(), texts[53].toCharArray(), font, this, 4, loseImage);
                startMusic(currentMusic);
                setMenu((byte) 0, (byte) 1);
                return;
            case 11:
                // Win dialog; the cheat flags are reset before the main menu opens.
                Dialog.showDialogWithImage(0, 4, (String.valueOf(texts[28]) + String.valueOf(texts[29])).toCharArray(),
                        texts[53].toCharArray(), font, this, 4, winImage);
                resetCheats();
                setMenu((byte) 0, (byte) 1);
                return;
            case 12:
                cursorIndex = 0;
                firstVisible = 0;
                menuMode = mode;
                softKeys = keys;
                break;
            default:
                // Bit value 4 in keys pushes the current menu so the back key can return to it;
                // without it the stack is emptied.
                if ((keys & 4) == 4) {
                    pushMenu();
                } else {
                    menuStackTop = -1;
                }
                cursorIndex = 0;
                firstVisible = 0;
                menuMode = mode;
                menuItems = menuTable[mode];
                softKeys = keys;
                layoutMenu();
                break;
        }
        // Only mode 12 and the list modes reach this; the dialog modes return earlier.
        restartPanelAnimation();
    }

    /** Restarts the menu frame animation */
    private final void restartPanelAnimation() {
        // Moves the corner back to the title frame's top-left so the reveal replays from the
        // start.
        phaseStart = System.currentTimeMillis();
        menuPhase = 0;
        cursorX = menuX;
        cursorY = 41;
    }

    /** Jumps to the end of the menu frame animation */
    private final void skipPanelAnimation() {
        // Used when a select key is pressed during the reveal: jumps to the final phase with the
        // corner at the bottom right and the title prepared at once.
        phaseStart = System.currentTimeMillis();
        menuPhase = 4;
        cursorX = menuX + menuWidth;
        cursorY = 279;
        String title;
        // Same title choice as phase 0 of updatePanelAnimation; the two must stay in step.
        switch (menuMode) {
            case 0:
                title = texts[0];
                break;
            case 3:
                title = GameMIDlet.choiceTitles[GameMIDlet.choiceIndex];
                break;
            case 12:
                title = texts[69];
                break;
            case 14:
                title = texts[141];
                break;
            default:
                title = texts[menuMode];
                break;
        }
        font.prepareText(title, menuX, 41, menuWidth, 16, 3);
        font.setTextStart(phaseStart);
        font.setTextDelay(15);
    }

    /** Animates the menu frame through its phases */
    private final void updatePanelAnimation() {
        // Phase 0 moves the corner over 1000 ms from (menuX, 41) to (menuX + menuWidth, 57), then
        // prepares the title; phase 1 holds for 1000 ms; phase 2 moves the corner down to 279 over
        // 1000 ms; phase 3 moves on to 4 on the first tick after 1 ms; phase 4 lasts until
        // restarted.
        long now = System.currentTimeMillis();
        long elapsed = now - phaseStart;
        switch (menuPhase) {
            case 0:
                if (elapsed > 1000L) {
                    menuPhase = 1;
                    phaseStart = now;
                    String title;
                    // Same choice as in skipPanelAnimation: mode 0 uses texts[0], mode 3 the
                    // current choice title, modes 12 and 14 their own ids, and other modes the
                    // text at the mode's own index.
                    switch (menuMode) {
                        case 0:
                            title = texts[0];
                            break;
                        case 3:
                            title = GameMIDlet.choiceTitles[GameMIDlet.choiceIndex];
                            break;
                        case 12:
                            title = texts[69];
                            break;
                        case 14:
                            title = texts[141];
                            break;
                        default:
                            title = texts[menuMode];
                            break;
                    }
                    cursorX = menuX + menuWidth;
                    cursorY = 57;
                    font.prepareText(title, menuX, 41, menuWidth, 16, 3);
                    font.setTextStart(phaseStart);
                    font.setTextDelay(15);
                    return;
                }
                cursorX = GameWorld.interpolate(menuX, menuX + menuWidth, elapsed, 1000L);
                cursorY = GameWorld.interpolate(41, 57, elapsed, 1000L);
                return;
            case 1:
                if (elapsed > 1000L) {
                    menuPhase = 2;
                    phaseStart = now;
                }
                return;
            case 2:
                if (elapsed > 1000L) {
                    menuPhase = 3;
                    phaseStart = now;
                    cursorY = 279;
                    return;
                }
                cursorY = GameWorld.interpolate(57, 279, elapsed, 1000L);
                return;
            case 3:
                if (elapsed > 1L) {
                    menuPhase = 4;
                    phaseStart = now;
                }
                return;
            default:
                return;
        }
    }

    private void popMenu() {
        // Needs menuStackTop at 0 or above; the back key and the music items check this before
        // calling. The scroll position comes from the high four bits and the cursor from the low
        // four.
        firstVisible = menuStackPos[menuStackTop] >> 4;
        cursorIndex = menuStackPos[menuStackTop] & 0xf;
        menuMode = menuStackMode[menuStackTop];
        menuItems = menuTable[menuStackMode[menuStackTop]];
        softKeys = menuStackKeys[menuStackTop];
        layoutMenu();
        restartPanelAnimation();
        menuStackTop--;
    }

    /** Vertically centers up to six items in the menu box */
    private void layoutMenu() {
        // Example: three items take 3 * 14 + 2 * 16 = 74 pixels, so firstItemY = 75 + (204 - 74) /
        // 2 = 140; the shift covers the whole difference because minus binds tighter.
        updateLastVisible();
        int count;
        if ((count = menuItems.length) > 6) {
            count = 6;
        }
        firstItemY = 75 + (204 - (count * 14 + (count - 1) * 16) >> 1);
    }

    private void pushMenu() {
        // The stack has room for four entries.
        menuStackTop++;
        menuStackMode[menuStackTop] = menuMode;
        menuStackKeys[menuStackTop] = softKeys;
        // scroll position in the high nibble, cursor in the low nibble
        menuStackPos[menuStackTop] = (byte) (firstVisible << 4);
        // The cursor is masked to four bits, so only cursor positions below 16 come back as
        // pushed.
        menuStackPos[menuStackTop] = (byte) (menuStackPos[menuStackTop] | cursorIndex & 0xf);
    }

    private void updateLastVisible() {
        // At most six rows: with 8 items and firstVisible 2, 2 + 5 < 8 gives lastVisible 7; with 3
        // items, 5 is not below 3, giving 2.
        lastVisible = (firstVisible + 6 - 1 < menuItems.length ? firstVisible + 6 : menuItems.length) - 1;
    }

    private static void startMusic(int track) {
        // With music off nothing happens, musicStartTime included.
        if (GameMIDlet.musicOn) {
            SoundPlayer.getInstance().stopAll();
            SoundPlayer.getInstance().playSlot(track);
            musicStartTime = System.currentTimeMillis();
        }
    }

    /** Checks cheats and leaves the splash screen on a select key */
    private final void updateSplashKeys() {
        // Slots 5 and 4 are actions 0 and 2 in processKey, and slot 12 is the 5 key when it has no
        // action; any of them leaves for the main menu.
        updateCheats();
        if (keyPressCount[12] + keyPressCount[5] + keyPressCount[4] > 0) {
            gameState = 1;
            setMenu((byte) 0, (byte) 1);
            restartPanelAnimation();
        }
    }

    /** Handles menu navigation and selection */
    private final void updateMenuKeys() {
        // During the reveal (phases 0 to 3) a select key only skips to the end; navigation works
        // only in phase 4.
        switch (menuPhase) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (keyPressCount[5] <= 0 && keyPressCount[4] <= 0 && keyPressCount[12] <= 0) {
                    break;
                }
                skipPanelAnimation();
                return;
            case 4: {
                // Up is slots 0 and 9 (action 5, or the 2 key without an action), down is slots 1
                // and 15 (action 6, or the 8 key); each press counted this tick moves the cursor
                // once.
                int up = keyPressCount[0] + keyPressCount[9];
                while (up-- > 0) {
                    cursorIndex = cursorIndex - 1 >= 0 ? cursorIndex - 1 : 0;
                    // Moving onto the top visible row scrolls up by one while rows remain above,
                    // so the item above comes into view.
                    if (cursorIndex <= firstVisible) {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        updateLastVisible();
                    }
                }
                int down = keyPressCount[1] + keyPressCount[15];
                while (down-- > 0) {
                    cursorIndex = cursorIndex + 1 < menuItems.length ? cursorIndex + 1 : menuItems.length - 1;
                    // Moving onto the bottom visible row scrolls down when more items follow, with
                    // firstVisible capped at length - 6. Example with 8 items: the cursor reaching
                    // 5 in window 0 to 5 sets firstVisible 1 and lastVisible 6.
                    if (cursorIndex >= lastVisible && menuItems.length > lastVisible + 1) {
                        firstVisible = firstVisible + 1 < menuItems.length - 6 ? firstVisible + 1 : menuItems.length - 6;
                        updateLastVisible();
                    }
                }
                // Back (slot 6) returns to a stacked menu, except on the score screen.
                if (keyPressCount[6] > 0 && menuStackTop >= 0 && menuMode != 12) {
                    popMenu();
                }
                if (keyPressCount[5] <= 0 && keyPressCount[4] <= 0 && keyPressCount[12] <= 0) {
                    break;
                }
                // The select keys act on the item under the cursor after the moves above.
                onMenuPick(menuItems[cursorIndex]);
                break;
            }
            default:
                break;
        }
    }

    private final void startGame() {
        // Menu images are freed before the level loads; save data is then applied to the player,
        // and input is cleared so menu presses do not reach the world.
        SoundPlayer.getInstance().stopAll();
        unloadMenuImages();
        startLevel(currentLevel);
        GameWorld.saveData.applyTo(GameWorld.player, GameWorld.player);
        clearKeyState();
        world.setState((byte) 2);
        gameState = 2;
        SoundPlayer.getInstance().playSlot(secondaryMusic);
    }

    /** Performs the action of the picked menu item */
    private void onMenuPick(int item) {
        // In mode 3 every item returns to mode 4.
        if (menuMode == 3) {
            setMenu((byte) 4, (byte) 1);
            return;
        }
        // Score screen after a level: at level 7 the win dialog follows; otherwise moving on needs
        // option 0, and without it onOptionSelected has already scheduled a return to the menu.
        if (menuMode == 12) {
            if (currentLevel == 7) {
                setMenu((byte) 11, (byte) 1);
                nextState = 11;
                nextParam = 1;
                return;
            }
            onOptionSelected(0, false);
            if (!purchased[0]) {
                return;
            }
            currentLevel++;
            setMenu((byte) 9, (byte) 1);
            return;
        }
        switch (item) {
            case 7:
                // Item 7: a readable save opens mode 1, otherwise the level list opens; keys 5
                // shows labels and pushes the current menu.
                if (loadGame()) {
                    setMenu((byte) 1, (byte) 5);
                } else {
                    setMenu((byte) 7, (byte) 5);
                }
                return;
            case 8:
                setMenu((byte) 2, (byte) 5);
                return;
            case 9:
                setMenu((byte) 6, (byte) 5);
                return;
            case 11:
                setMenu((byte) 5, (byte) 5);
                return;
            case 12:
                Dialog.showDialog(1, 0, (String.valueOf(texts[28]) + String.valueOf(texts[29])).toCharArray(),
                        texts[12].toCharArray(), font, this, 5);
                return;
            case 13:
                // Stops the loop; paint then shows only black.
                running = false;
                GameMIDlet.active = false;
                return;
            case 14:
                // On confirmation (result 1) the store is deleted and progress reset; saveGame
                // with null saveData writes the defaults, and loadGame reads them back so saveData
                // exists again. The level list then opens, and its pushed entry is rewritten so
                // back leads to the main menu with soft keys 1. Any other result returns to the
                // stacked menu.
                if (Dialog.showDialog(1, 0, texts[16].toCharArray(), null, font, this, 3) == 1) {
                    GameMIDlet.deleteStore("alexaDA");
                    score = 0;
                    unlockedLevels = cheatUnlocked[0] ? (byte) 8 : (byte) 1;
                    currentLevel = 0;
                    lives = 3;
                    GameWorld.saveData = null;
                    saveGame();
                    loadGame();
                    setMenu((byte) 7, (byte) 5);
                    menuStackMode[menuStackTop] = 0;
                    menuStackKeys[menuStackTop] = 1;
                    return;
                }
                popMenu();
                return;
            case 15:
                setMenu((byte) 7, (byte) 5);
                // The cursor starts on the highest unlocked level, scrolled so it is the last
                // visible row: 8 unlocked levels give cursor 7 and firstVisible 2.
                cursorIndex = unlockedLevels - 1;
                if (cursorIndex >= 6) {
                    firstVisible = cursorIndex - 6 + 1;
                }
                layoutMenu();
                return;
            case 17:
                setMenu((byte) 4, (byte) 5);
                return;
            case 18:
                setMenu((byte) 3, (byte) 5);
                return;
            case 19:
                // Music items: with a stacked menu they return to it; otherwise, as from the first
                // mode 4 menu, they open the splash screen, timed from now in game ticks.
                SoundPlayer.getInstance().setEnabled(true);
                GameMIDlet.musicOn = true;
                startMusic(gameState != 2 ? currentMusic : secondaryMusic);
                musicStartTime = System.currentTimeMillis();
                if (menuStackTop >= 0) {
                    popMenu();
                    return;
                }
                splashStart = gameTicks;
                gameState = 3;
                return;
            case 20:
                SoundPlayer.getInstance().setEnabled(false);
                GameMIDlet.musicOn = false;
                SoundPlayer.getInstance().stopAll();
                if (menuStackTop >= 0) {
                    popMenu();
                    return;
                }
                splashStart = gameTicks;
                gameState = 3;
                return;
            case 21:
                return;
            case 22:
                return;
            case 23:
                Dialog.showDialog(1, 0, texts[37].toCharArray(), texts[50].toCharArray(), font, this, 5);
                return;
            case 24:
                Dialog.showDialog(1, 0, texts[38].toCharArray(), texts[51].toCharArray(), font, this, 5);
                return;
            case 25:
                Dialog.showDialog(1, 0, texts[39].toCharArray(), texts[52].toCharArray(), font, this, 5);
                return;
            case 31:
                // Back to the main menu: level and world are freed, the menu images reloaded and
                // the stack emptied.
                unloadAll();
                loadMenuImages();
                gameState = 1;
                menuStackTop = -1;
                setMenu((byte) 0, (byte) 1);
                startMusic(currentMusic);
                return;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                // The cursor index is the level number, and locked levels do nothing. Level 0
                // proceeds directly; later levels need option 0, whose check may schedule a menu
                // return instead.
                if (cursorIndex < unlockedLevels) {
                    currentLevel = (byte) cursorIndex;
                    boolean allowed = false;
                    if (currentLevel > 0) {
                        // later levels require the purchase
                        onOptionSelected(0, true);
                        if (purchased[0]) {
                            allowed = true;
                        }
                    } else {
                        allowed = true;
                    }
                    if (allowed) {
                        // Level 0 opens dialog mode 8; later levels open mode 9, which shows their
                        // level text first.
                        if (currentLevel == 0) {
                            setMenu((byte) 8, (byte) 1);
                        } else {
                            setMenu((byte) 9, (byte) 1);
                        }
                    }
                }
                return;
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
                // Items 130 to 134 pass indices 0 to 4 to the services object.
                GameMIDlet.services.select(item - 130);
                return;
            case 140:
                GameMIDlet.services.openDefault();
                return;
            case 141:
                setMenu((byte) 14, (byte) 5);
                return;
            default:
                return;
        }
    }

    public final void run() {
        // The frame clock starts with the loop, so time before run() is not counted.
        lastFrameTime = System.currentTimeMillis();
        frameAccum = 0;
        running = true;
        while (running) {
            frameRendered = false;
            frameAccum = (int) (frameAccum + elapsedSinceLastFrame());
            ticksThisFrame = 0;
            // Fixed 30 ms steps; time left over carries to the next pass. With the 120 ms cap one
            // pass runs at most three ticks and keeps 30 ms (120, 90, 60, 30, and 30 is not above
            // 30).
            while (frameAccum > STEP_MS && running) {
                // Input is moved into per-tick counts before each tick, so a press is seen by
                // exactly one tick.
                consumeKeys();
                updateFrame();
                frameAccum -= STEP_MS;
                ticksThisFrame++;
                frameRendered = true;
            }
            // Painting and world events happen once per pass and only when a tick ran; shorter
            // passes just sleep 5 ms.
            if (frameRendered) {
                if (gameState == 2) {
                    processWorldEvents();
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Returns the time since the last call, capped at 120 ms */
    static long elapsedSinceLastFrame() {
        // Adds the full gap to totalTime. A gap over 2000 ms clears input during play and requests
        // a full redraw.
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += elapsed;
        if (elapsed > 2000L) {
            if (world != null && gameState == 2) {
                clearKeyState();
                keyHeld[6] = true;
            }
            GameWorld.frameDirty = true;
            GameWorld.repaintNeeded = true;
        }
        if (elapsed < 120L) {
            return elapsed;
        }
        return 120L;
    }

    /** Maps a key code to its multi-tap table row */
    private static int keyToDigit(int keyCode) {
        // Row index into multiTapChars, -1 for any other key.
        switch (keyCode) {
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 10;
            case KEY_NUM0:
                return 0;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
            default:
                return -1;
        }
    }

    /** Maps a key code to a key slot, updates key state and text input */
    private static int processKey(int keyCode, boolean pressed) {
        // KeyMap actions win; digit, star and pound keys get slots only when the key has no
        // recognised action. Actions 5, 6, 4, 3, 2, 0, 1 and 9 map to slots 0, 1, 2, 3, 4, 5, 6
        // and 19; digits 0 to 9 to 7 to 16; pound to 17; star to 18. Other keys return -1.
        int key = -1;
        switch (KeyMap.getAction(keyCode)) {
            case 0:
                key = 5;
                break;
            case 1:
                key = 6;
                break;
            case 2:
                key = 4;
                break;
            case 3:
                key = 3;
                break;
            case 4:
                key = 2;
                break;
            case 5:
                key = 0;
                break;
            case 6:
                key = 1;
                break;
            case 9:
                key = 19;
                break;
            default:
                break;
        }
        if (key == -1) {
            switch (keyCode) {
                case KEY_POUND:
                    key = 17;
                    break;
                case KEY_STAR:
                    key = 18;
                    break;
                case KEY_NUM0:
                    key = 7;
                    break;
                case KEY_NUM1:
                    key = 8;
                    break;
                case KEY_NUM2:
                    key = 9;
                    break;
                case KEY_NUM3:
                    key = 10;
                    break;
                case KEY_NUM4:
                    key = 11;
                    break;
                case KEY_NUM5:
                    key = 12;
                    break;
                case KEY_NUM6:
                    key = 13;
                    break;
                case KEY_NUM7:
                    key = 14;
                    break;
                case KEY_NUM8:
                    key = 15;
                    break;
                case KEY_NUM9:
                    key = 16;
                    break;
                default:
                    break;
            }
        }
        if (key != -1) {
            keyHeld[key] = pressed;
        }
        if (pressed) {
            if (key != -1) {
                keyPending[key]++;
            }
            if (textInputMode) {
                // Raw key code 9 deletes the last typed character.
                if (keyCode == 9 && textBuffer.length() > 0) {
                    textBuffer.deleteCharAt(textBuffer.length() - 1);
                }
                int digit;
                if ((digit = keyToDigit(keyCode)) != -1) {
                    if (key != -1) {
                        // In text entry a digit press types instead of counting as a key press for
                        // game logic.
                        keyPending[key]--;
                    }
                    long now = System.currentTimeMillis();
                    char[] chars;
                    // Star and pound have empty rows and type nothing.
                    if ((chars = multiTapChars[digit]).length != 0) {
                        // a quick repeat of the same key cycles the last character
                        if (now - lastKeyTime < 500L && lastKey == keyCode) {
                            // A repeat of the same key within 500 ms replaces the last character
                            // with the next one in its row, wrapping around: three quick presses
                            // of 2 give A, then B, then C.
                            multiTapIndex = (multiTapIndex + 1) % chars.length;
                            textBuffer.deleteCharAt(textBuffer.length() - 1);
                        } else {
                            multiTapIndex = 0;
                        }
                        // At the length cap a new character is dropped, while a quick repeat still
                        // swaps the last one.
                        if (textBuffer.length() < maxTextLength) {
                            textBuffer.append(chars[multiTapIndex]);
                        }
                        lastKeyTime = now;
                        lastKey = keyCode;
                    }
                }
            }
        }
        return key;
    }

    /** Moves pending key presses into the per-tick press counts */
    public static final void consumeKeys() {
        // Called at the start of each tick; the counts are rebuilt from pending presses, so a
        // press made and released between ticks still counts once even though keyHeld is already
        // false.
        for (int i = 0; i < 20; i++) {
            keyPressCount[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            while (keyPending[i] > 0) {
                keyPressCount[i]++;
                keyPending[i]--;
            }
        }
    }

    private static void clearKeyState() {
        // Clears pending, counted and held state in all 20 slots.
        for (int i = 0; i < 20; i++) {
            keyPending[i] = 0;
            keyPressCount[i] = 0;
            keyHeld[i] = false;
        }
    }

    /** Returns the soft key box index, 100 for the pad center, or -1 */
    private int hitTest(int x, int y) {
        // Each box is four ints with inclusive bounds; box 0 is the left soft key area (x 0 to
        // 120, y 288 to 320), box 1 the right. Outside them, the area within 25 pixels of centerX
        // and up to 50 pixels above centerY returns 100.
        for (int i = 0; i < hitBoxes.length / 4; i++) {
            if (x >= hitBoxes[i * 4] && x <= hitBoxes[i * 4] + hitBoxes[i * 4 + 2] && y >= hitBoxes[i * 4 + 1]
                    && y <= hitBoxes[i * 4 + 1] + hitBoxes[i * 4 + 3]) {
                return i;
            }
        }
        if (x > centerX - 25 && x < centerX + 25 && y < centerY && y > centerY - 50) {
            return 100;
        }
        return -1;
    }

    /** Translates a touch around the pad center into a direction key */
    private void handleTouchPad(int x, int y, boolean released) {
        // Touches on a soft key box or the pad centre are left to pointerPressed and
        // pointerReleased.
        if (hitTest(x, y) > -1) {
            return;
        }
        // A release sends keyReleased for the direction recorded at the press, wherever the
        // release happens.
        if (released) {
            switch (lastTouchDir) {
                case 0:
                    keyReleased(KEY_NUM6);
                    break;
                case 1:
                    keyReleased(KEY_NUM4);
                    break;
                case 2:
                    keyReleased(KEY_NUM1);
                    break;
                case 3:
                    keyReleased(KEY_NUM3);
                    break;
                case 4:
                    keyReleased(KEY_NUM8);
                    break;
                case 5:
                    keyReleased(KEY_NUM2);
                    break;
                default:
                    return;
            }
            return;
        }
        int dir;
        if (x > centerX + 25 && y > centerY - 50) {
            keyPressed(KEY_NUM6);
            dir = 0;
        } else if (x < centerX - 25 && y > centerY - 50) {
            keyPressed(KEY_NUM4);
            dir = 1;
        } else if (x < centerX - 25 && y < centerY - 50) {
            keyPressed(KEY_NUM1);
            dir = 2;
        } else if (x > centerX + 25 && y < centerY - 50) {
            keyPressed(KEY_NUM3);
            dir = 3;
        } else if (y > centerY) {
            keyPressed(KEY_NUM8);
            dir = 4;
        } else {
            // Points exactly on a region border fall through to here and send nothing.
            if (y >= centerY - 50 || x >= centerX + 25 || x <= centerX - 25) {
                return;
            }
            keyPressed(KEY_NUM2);
            dir = 5;
        }
        lastTouchDir = dir;
    }

    public final void pointerPressed(int x, int y) {
        // The pad works in every state except the menus; the soft key boxes send key codes -6 and
        // -7 and the pad centre the 5 key in all states.
        if (gameState != 1) {
            handleTouchPad(x, y, false);
        }
        int hit = hitTest(x, y);
        if (hit == 0) {
            keyPressed(-6);
        } else if (hit == 1) {
            keyPressed(-7);
        } else if (hit == 100) {
            keyPressed(KEY_NUM5);
        }
    }

    public final void pointerReleased(int x, int y) {
        // Mirrors pointerPressed for releases, including the pad direction recorded at the press.
        if (gameState != 1) {
            handleTouchPad(x, y, true);
        }
        int hit = hitTest(x, y);
        if (hit == 0) {
            keyReleased(-6);
        } else if (hit == 1) {
            keyReleased(-7);
        } else if (hit == 100) {
            keyReleased(KEY_NUM5);
        }
    }
}
