/*
 * Runs the whole game on one full-screen canvas. run steps RaceTrack and Rider and asks for a
 * repaint, and paint ends with Display.callSerially(this), so each paint schedules the next run
 * and the two form the game loop. Static flags decide which screen paint draws (splash, menus,
 * record lists, pit stop or race HUD) and what each key does; the main ones are showLogo,
 * mainMenu, levelSelectMode, qualifying, inRecordMode and isInPitStop, and setupMenu, startRace
 * and executeMenuAction set them in groups. Each menu is a byte array of text indices, and the
 * same values are the action codes; drawText and drawChar render them with a bitmap font. All data
 * lives in one record store of 37 records: addRecord creates them during the splash, and
 * syncRecords and syncSettings then read and rewrite them through accessRecordStore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable {

    // points per finishing position
    public static final byte[] pointsTable = {0, 10, 8, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0};

    /**
     * Overlay screens drawn over the menu background; the next confirm in executeMenuAction closes
     * them before anything else runs.
     */
    public static boolean showCredits = false;
    public static boolean showHelp = false;

    /**
     * Counts paint frames while a lap notice is on screen. Paint clears both notices once the
     * count passes 30, which is about two seconds at the 66 ms frame pause in run.
     */
    public static byte messageTimer = 0;
    public static boolean showLapNotice = false;
    public static boolean showStartNotice = false;

    /**
     * Row r holds the letters of keypad key r + 2, because handleKey subtracts KEY_NUM2 from the
     * key code. Repeated presses of one key step letterIndex through its row and wrap, so key 7
     * (row 5) gives p, q, r, s and then p again.
     */
    final char[][] keypadLetters = {{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
            {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    /**
     * keyTimer counts frames since the last keypad letter press; letterIndex is the next letter to
     * offer within the current row.
     */
    byte keyTimer = 0;
    byte letterIndex = 0;
    /**
     * Letter shown after the name while a key is being cycled. "_" means no letter is pending, and
     * getText(37) appends this value to the name as a cursor.
     */
    static String pendingChar = "_";
    /**
     * True while the player types a name: handleKey turns keypad presses into letters and run
     * commits a letter after a pause with no key press.
     */
    public static boolean enteringName = false;
    /**
     * Makes record lists show season points, which are stored negated, instead of formatted times,
     * and makes paint use the points title.
     */
    public static boolean showPoints = false;
    /**
     * List mode opened from a records menu or at season end. In it the selection arrow is hidden
     * and confirm closes the list.
     */
    public static boolean inResultMenu = false;

    /**
     * pitAnim is the image that slides in during a pit stop and pitBackground is the prebuilt
     * scene behind it; both are built and dropped only by togglePit.
     */
    public static Image pitAnim = null;
    public static Image pitBackground = null;
    /**
     * Increases by two each pit frame; it drives the slide-in and the earliest moment the stop may
     * end.
     */
    public static int pitCounter = 0;
    public static Image pitSign = null;
    /**
     * Lets FIRE or key 5 start a pit stop and makes paint draw the blinking pit sign; this class
     * only reads it.
     */
    public static boolean pitAllowed = false;
    /**
     * True while togglePit swaps image sets. Paint skips the pit drawing meanwhile, so a
     * half-built background is not drawn.
     */
    public static boolean transitioning = false;
    public static boolean tournamentMode = false;
    /**
     * Number of splash frames run waits before leaving the splash. A key press during the splash
     * sets logoCount to 71 to pass this limit at once; the splash still waits for the store.
     */
    public static byte infoDelay = 60;
    /**
     * Index of the first record row shown in list modes. moveSelectionUp and moveSelectionDown
     * change it there instead of currentIndex.
     */
    public static byte listOffset = 0;
    /**
     * Selected row of the current menu. After qualifying it holds the grid slot, and in season
     * level select paint forces it to the first unraced track.
     */
    public static byte currentIndex = 0;

    /**
     * Laps for solo races (practice and qualifying) and for grid races. startRace turns them into
     * finishLap, and menu actions 31 and 32 cycle each value from 1 to 20.
     */
    public static byte soloLapCount = 1;
    public static byte lapCount = 3;

    public static Image arrowImage = null;
    public final byte NONE = -1;
    /**
     * Set to 1000 at race start and after a pit stop, and drawn as the second gauge, which 1000
     * fills. executeMenuAction treats a negative value as a race not finished.
     */
    public static int speed;
    public static boolean showStandings = false;
    public static String playerName = "Plyr ";
    /**
     * Start slot passed to startRace for a grid race. Qualifying sets it from the total time
     * through Rider.rankFor, and browsing tracks resets it to 9.
     */
    public static byte gridPosition = 9;
    public static Game game = null;
    private Display display = null;
    static boolean midRunning = true; // game loop active
    /**
     * Toggled by the star key; when false the race screen skips the track map and the rider
     * marker.
     */
    boolean switchHUD = true;
    /**
     * Value passed to Rider.update on every frame. keyPressed sets direction bits and keyReleased
     * puts back 1, so a direction lasts only until any key is released.
     */
    private byte pressedKey = 0;
    /**
     * Vertical place and height of the scrolling horizon band; loadRaceImages sets them to 32 rows
     * ending at RaceTrack.horizonY.
     */
    public static int stripStartY = 0;
    public static int stripHeight = 0;
    public static Image stripImage = null;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerX = 0, centerY = 0;
    public Rider rider;
    private RaceTrack track;

    /**
     * Digit strip read as 10-pixel cells, with digit d at offset d * 10. Every clock and lap
     * counter on screen cuts its digits from it with a clip.
     */
    static Image numsImage = null;
    static Image horizonImage = null;
    static Image spdImg = null;
    static int spdWdt = 3;
    static int spdMaxHgt = 26;
    final byte spdX = 120;
    final byte spdY = 32;
    final byte trqX = 115;
    final byte trqY = 28;
    final byte trqMaxHgt = 22;
    final byte trqWdt = 2;

    static Image positionImage = null; // race position digits
    static Image semaforImage = null;
    /**
     * Size of one lamp cell in semaforImage. Lamps already passed in the countdown show the second
     * cell and the others show the first.
     */
    static byte semaforHgt = 20, semaforWdt = 15;
    /**
     * Time of the last start-light step; the next step comes once more than timeBtwFrame (500 ms)
     * has passed since it.
     */
    long lastChangedFrameTime = 0;
    long timeBtwFrame = 500;

    /**
     * Start-light stage: 0 before the lights begin and 1 to 6 while they count. Above 6 the race
     * clock starts.
     */
    static byte introStage = 0;

    static Image finishBanner = null;
    static Image cupImage = null;
    public static boolean startLights = true;
    public static boolean mainMenu = true;
    public static boolean qualifying = false;
    public static boolean inRecordMode = false;
    public static boolean showLogo;
    /**
     * Lap number at which the race ends, one past the lap count. Paint shows the finish banner
     * once RaceTrack.lap reaches it.
     */
    public static byte finishLap;
    public static Image splashLogo;
    static byte logoCount = 0;
    /**
     * Set by paint once the finish banner is drawn. From then on the HUD clock stops following the
     * race and shows a third fractional digit.
     */
    static boolean raceFinished;
    /**
     * Written to and read from the settings record; nothing else in this class reads it.
     */
    static boolean firstTimeStartup = false;
    static boolean isSoundEnabled = true;
    /**
     * Track picker mode: the menu is LEVELS, executeMenuAction treats the chosen value as a track
     * index, and paint loads and draws the track preview.
     */
    static boolean levelSelectMode = false;
    public static Sound[] sound;
    static Image grassImage = null;
    /**
     * Splits a millisecond count into minute, second and millisecond fields for the HUD clocks and
     * for formatTime.
     */
    static Calendar calendar;
    public static boolean isInPitStop = false;
    /**
     * Wall-clock start of the pit stop and the earliest time it may end, 7 to just under 12
     * seconds later.
     */
    public static long pitInTime = 0;
    public static long pitOutTime = 0;
    /**
     * Makes sure the pit sound starts only once per stop.
     */
    public static boolean pitIntro = false;
    public boolean isPlayerNameEntered = false;
    public boolean init = false;
    /**
     * Row that insertBestTime returned for the last stored time, or -1 when the time did not make
     * the list.
     */
    static byte lastRecordSlot = 0;
    int stripStartX = 0;
    /**
     * Time the race clock shows: elapsed race time while running, the total time during a lap
     * notice, and the last value once the race is finished.
     */
    long currentRidersTime = 0;
    boolean pitBlink = false;
    boolean hasRecords = false;
    boolean showListTitle = false;
    /**
     * Vertical scroll of the standings table in pixels, kept between 0 and -80 in steps of 8.
     */
    int standingsScroll = 0;
    boolean introLoaded = false;

    /**
     * Each entry is both the index into localizedText for its label and the code executeMenuAction
     * switches on. For example, 16 starts practice, 17 the season, 25 opens the options, and 1
     * opens the track list.
     */
    protected static final byte[] MAIN = {16, 1, 17, 2, 25, 7, 8};
    /**
     * Track numbers 0 to 15. In level select the chosen value becomes RaceTrack.trackIndex, and
     * executeMenuAction then acts on currentMenu rather than on this value.
     */
    protected static final byte[] LEVELS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15};
    /**
     * Shown after a track is chosen: 39 starts qualifying, 24 starts the grid race, 35 lists the
     * track records and 14 goes back.
     */
    protected final byte[] GO = {39, 24, 35, 14};
    /**
     * Options: 3 toggles sound, 26 the category, 31 and 32 the lap counts, and 37 edits the player
     * name. Leaving this menu through goBack saves them.
     */
    protected final byte[] TOPTIONS = {3, 26, 31, 32, 37};
    protected final byte ITEM_FIRST = 0;
    protected final byte ITEM_SECOND = 1;
    /**
     * Offered while a season is in progress: 29 continues it, 30 starts over, 54 shows the
     * standings and 36 the season points list.
     */
    protected final byte[] SEASON = {29, 30, 54, 36, 14};
    /**
     * 41 picks a track whose records to show, 36 shows season points and 14 goes back.
     */
    protected final byte[] RECORDS = {41, 36, 14};
    protected final byte[] TEST_MENU = {20};
    protected final byte[] BACK_MENU = {14};
    protected final byte LIST_FIRST = 0;
    protected final byte LIST_SECOND = 1;
    protected byte menuDepth = 0;

    /**
     * Compared by reference against the arrays above in paint, goBack and executeMenuAction. It
     * must therefore hold one of those arrays, not a copy.
     */
    protected static byte[] menu = MAIN;
    protected int selectedMenu = 0;
    protected boolean keyPressed = true;
    static Image menuImage = null;
    byte arrowSize = 6;
    /**
     * handleKey ignores every key until loadMenuImages has run, so presses made during loading are
     * dropped.
     */
    static boolean menuImageLoaded;
    /**
     * Keypad row of the last key used in name entry, or -1 when there is none. A press on a
     * different row first commits the pending letter.
     */
    public int lastKey = -1;
    /**
     * Action run after a track is chosen in level select. Only case 1 sets it, to 1, which then
     * opens the GO menu.
     */
    int currentMenu = 0;
    public static boolean practiceMode = false;
    /**
     * Set by records action 41, so the next track chosen in level select opens that track's
     * records instead of the GO menu.
     */
    public static boolean readyToShowInfo = false;
    /**
     * Set once the last season race is stored. The next confirm clears the season flags and
     * returns to MAIN.
     */
    public static boolean seasonOver = false;
    /**
     * Filled by loadLanguage; getText adds live values to some entries.
     */
    public static String[] localizedText;
    /**
     * Reused by formatTime to build each string without allocating a new buffer.
     */
    static StringBuffer recordStrBuf;
    /**
     * The font image is a grid of fontColumns by fontRows cells, each charWidth by charHeight
     * pixels, starting at character 33. setFont fills these fields and drawChar reads them.
     */
    public static Image fontImage;
    public static int charWidth;
    public static int charHeight;
    public static int fontRows;
    public static int fontColumns;
    // text alignment: 1 left, 2 right, 3 centered, 4 word wrapped
    private static byte alignment = 0;

    /**
     * Index of the sound last started, or -1 after stopSounds. playSound uses it to stop the
     * previous sound and to avoid restarting one that is still playing.
     */
    static byte currentSound = -1;
    /**
     * Shared buffer filled by syncRecords. It holds six best times for a track record, six negated
     * point totals for the points record, or sixteen season positions (-1 unraced, 11 unfinished).
     * bestNames runs parallel to it.
     */
    static long[] bestTimes;
    static String[] bestNames;
    static RecordStore recordStore;

    /**
     * Bytes that addRecord writes for the next record. It is kept between calls, and slots that
     * set nothing reuse what the previous slot wrote.
     */
    public byte[] buffer;
    /**
     * True once the store holds all 37 records, or once opening or filling it failed. run leaves
     * the splash only when it is set.
     */
    boolean storeReady = false;
    /**
     * Number of the next record addRecord creates. It starts at 1 because record store IDs start
     * at 1, and they must line up with the fixed record numbers used elsewhere.
     */
    int recordSlotIndex = 1;
    /**
     * Row of dots drawn on the splash, one per record created.
     */
    String statusText;

    /**
     * While true, run stops updating the race and paint shows the pause text.
     */
    public static boolean paused = false;
    /**
     * Time the pause began and the race clocks saved at that moment; resumeGameState shifts the
     * clocks by the length of the pause.
     */
    static long pauseStartTime = 0;
    static long savedStartTime = 0;
    static long savedLapStart = 0;
    static long savedRaceTime = 0;
    static boolean hiddenByDevice = false; // hidden by the device
    /**
     * Keeps hideNotify from pausing twice; showNotify clears it.
     */
    static boolean hiding = false;
    static long pausedTime = 0;

    /**
     * Sets screen geometry and opens the store, but leaves game setup to initGame, which run calls
     * after the splash. For example, a 128-pixel-high screen puts the horizon at row 68 and the
     * centre row at 64.
     */
    public MainCanvas(Game g) {
        game = g;
        display = Display.getDisplay(game);
        screenWidth = getWidth();
        screenHeight = getHeight();
        RaceTrack.horizonY = screenHeight - 60;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        logoCount = 0;
        setMenu(MAIN);
        firstTimeStartup = false;
        showLogo = true;
        mainMenu = true;
        qualifying = false;
        inRecordMode = false;
        Rider.category = 25;

        // If the store holds fewer than 37 records, storeReady stays false and run calls addRecord
        // on each splash frame until it does.
        openStore();
        System.gc();
    }

    public void initGame() {
        System.gc();
        // Closes any handle left open by openStore, because accessRecordStore opens and closes its
        // own handle for each access.
        closeStore();
        if (storeReady) {
            syncSettings(false); // Load settings
        }
        // The track and rider are built only here, after the splash; run steps them only once
        // showLogo is false.
        track = new RaceTrack();
        rider = new Rider();
        pressedKey = 1;
        calendar = Calendar.getInstance();
        startLights = true;
        mainMenu = true;
        arrowImage = loadImage("mosticek.png");
        numsImage = loadImage("nums.png");
        positionImage = loadImage("numpos.png");
        // Leaves the game in the main menu with the menu image and the font loaded.
        setupMenu();
        System.out.println("GameCanvas");
    }

    /**
     * Builds the race-only images. A 32-row horizon band is made from the bottom seven rows of
     * sky1.png with gore.png over it. A 30-row finish banner is made from the rows of gore.png
     * below 32, with text 0 centred on it.
     */
    public static void loadRaceImages() {
        stripImage = loadImage("sky1.png");
        positionImage = loadImage("numpos.png");

        Image goreImage = loadImage("gore.png");

        // The band is as wide as gore.png. Drawing sky1.png at y = 7 minus its height leaves only
        // its bottom seven rows at the top of the band, and gore.png is then drawn over it.
        horizonImage = Image.createImage(goreImage.getWidth(), 32);

        stripHeight = 32;
        // For example, a horizon at 68 gives a band from row 36 to row 67.
        stripStartY = RaceTrack.horizonY - stripHeight;

        Graphics g = horizonImage.getGraphics();

        g.drawImage(stripImage, 0, -stripImage.getHeight() + 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(goreImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        System.gc();

        finishBanner = Image.createImage(goreImage.getWidth(), 30);
        Graphics bannerGraphics = finishBanner.getGraphics();
        // Drawing gore.png at y = -32 copies its rows from 32 onward into the 30-row banner.
        bannerGraphics.drawImage(goreImage, 0, -32, Graphics.TOP | Graphics.LEFT);
        System.gc();
        // setFont must come before drawText, because the banner label is drawn with the bitmap
        // font.
        setFont(loadImage("abc.png"), 6, 6, 3, 32);

        alignment = 3;

        // The text row is half the banner height minus 3, which centres the 6-pixel font: row 12
        // of 30.
        drawText(bannerGraphics, getTextUC(0), 0, (finishBanner.getHeight() >> 1) - 3,
                finishBanner.getWidth(), finishBanner.getHeight(), -1);

        System.gc();

        spdImg = loadImage("speed.png");
        semaforImage = loadImage("semafor.png");
        cupImage = loadImage("cup.png");
        grassImage = loadImage("grass.png");
        pitSign = loadImage("pit.png");
    }

    /**
     * Drops the race images so memory is free for the pit or menu images. numsImage and arrowImage
     * are kept, and setupMenu drops positionImage separately.
     */
    public static void releaseImages() {
        stripImage = null;
        fontImage = null;
        horizonImage = null;
        spdImg = null;
        semaforImage = null;
        finishBanner = null;
        cupImage = null;
        grassImage = null;
        pitSign = null;
        System.gc();
    }

    /**
     * Both enters and leaves a pit stop, depending on isInPitStop. Entering frees the race images
     * and builds a 128 by 128 background from a single 1-pixel column. Leaving frees the pit
     * images and reloads the race set.
     */
    public void togglePit() {
        if (!isInPitStop) {
            isInPitStop = true;
            transitioning = true;
            // The column is 128 rows tall. sky1.png fills the top, seven 3-row bands from row 42
            // to 62 each repeat the sky's bottom three rows, and rows 87 to 127 show menu.png
            // drawn from row 15 down.
            Image pitStripImage = Image.createImage(1, 128);
            Graphics g = pitStripImage.getGraphics();

            g.drawImage(stripImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int y = 42; y < 63; y += 3) {
                g.setClip(0, y, 1, 3);
                // Drawing at y minus the height plus 3 puts the sky's last three rows exactly in
                // the clipped band y to y + 2; for example, band 42 shows them on rows 42 to 44.
                g.drawImage(stripImage, 0, y - stripImage.getHeight() + 3,
                        Graphics.TOP | Graphics.LEFT);
            }
            // stripImage is no longer needed once it has been copied into the column, and freeing
            // it here leaves room for menu.png and the background.
            releaseImages();

            Image pitWallImage = loadImage("menu.png");
            g.setClip(0, 87, 1, 41);
            g.drawImage(pitWallImage, 0, 15, Graphics.TOP | Graphics.LEFT);
            System.gc();

            pitBackground = Image.createImage(128, 128);

            Graphics bg = pitBackground.getGraphics();

            // Copying the column into every x from 0 to 127 widens it into the full background.
            for (int x = 0; x < 128; x++) {
                bg.drawImage(pitStripImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }

            System.gc();

            // The font is loaded only to print the pit label and is freed again right after.
            setFont(loadImage("abc.png"), 6, 6, 3, 32);

            bg.setClip(0, 0, screenWidth, screenHeight);
            alignment = 1;
            drawText(bg, "PITSTOP", 47, 100, 50, 50, -1);
            fontImage = null;
            System.gc();

            pitCounter = 0;

            pitAnim = loadImage("pitanim.png");

            // The first animation image is baked into the background; pitanim1.png then becomes
            // the layer that paint slides in.
            bg.drawImage(pitAnim, 0, 40, Graphics.TOP | Graphics.LEFT);
            pitAnim = null;
            System.gc();
            pitAnim = loadImage("pitanim1.png");
            pitInTime = System.currentTimeMillis();
            // nextInt() % 5000 lies between -4999 and 4999 and is made positive, so the stop may
            // end 7000 to 11999 ms after entry; for example, -1200 gives 8200 ms.
            int timeDelay = Rider.random.nextInt() % 5000;

            if (timeDelay < 0) {
                timeDelay = -timeDelay;
            }
            pitOutTime = pitInTime + 7000L + timeDelay;
            pitIntro = false;

            transitioning = false;
            return;
        }
        // On leaving, the pit images are dropped before loadRaceImages runs, so the two sets are
        // not held at the same time.
        transitioning = true;
        pitAnim = null;
        pitBackground = null;
        System.gc();

        loadRaceImages();

        // The rider leaves the pit from standstill, with speed reset to 1000 and the top speed
        // restored to 87.
        speed = 1000;
        RaceTrack.maxSpeed = 87;
        RaceTrack.velocity = 0;
        isInPitStop = false;
        stopSounds();
        transitioning = false;
    }

    /**
     * Runs the first frame directly; later frames come from the callSerially at the end of paint.
     */
    public void startLoop() {
        midRunning = true;
        run();
    }

    /**
     * Saves the settings first. After the 100 ms pause midRunning goes false, so paint draws
     * nothing but keeps scheduling run.
     */
    public void stopLoop() {
        stopSounds();
        syncSettings(true); // Save settings
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        midRunning = false;
        System.gc();
    }

    public void run() {
        if (showLogo) {
            // Each splash frame creates at most one missing record, so filling the store is spread
            // over the splash frames.
            addRecord();

            // The splash lasts more than infoDelay frames and until the store is complete; the
            // init flag makes initGame run only once.
            if (logoCount > infoDelay && storeReady) {
                showLogo = false;
                splashLogo = null;
                System.gc();
                if (!init) {
                    initGame();
                    init = true;
                }
            }
        } else if (midRunning && !paused) {
            // The track and rider are stepped whenever the splash is over and the game is not
            // paused, including in menus, because mainMenu is not checked here.
            track.update();
            rider.update(pressedKey);
            // In the pit each frame waits an extra 30 ms on top of the frame pause.
            if (isInPitStop) {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                }
            }

            if (enteringName) {
                keyTimer++;
                // commit the pending letter after a short pause
                if (keyTimer > 10 && !isPlayerNameEntered) {
                    // Appends the pending letter, capitalised when it is the first. For example,
                    // pressing 2 twice on an empty name and then waiting gives "B".
                    if (pendingChar != "_") {
                        if (playerName == "") {
                            playerName = playerName + pendingChar.toUpperCase();
                        } else {
                            playerName = playerName + pendingChar;
                        }
                    }
                    pendingChar = "_";
                    letterIndex = 0;
                    lastKey = -1;
                    keyTimer = 0;
                    // Marks the letter as committed, so later frames do not commit again until the
                    // next key press clears this flag.
                    isPlayerNameEntered = true;
                    // A fifth letter ends name entry.
                    if (playerName.length() > 4) {
                        enteringName = false;
                    }
                }
            }
        }
        // One frame: about 15 a second.
        try {
            Thread.sleep(66);
        } catch (Exception e) {
        }
        // The repaint leads to paint, which schedules the next run.
        repaint();
    }

    /**
     * Any release puts back 1, the value with no direction bit, even if another key is still held.
     */
    public void keyReleased(int keyCode) {
        pressedKey = 1;
    }

    public static void startRace(boolean soloRace, int grid) {
        // Prepares a race in a fixed order: clear notices and sounds, free the menu, load race
        // images, reset the track and then the rider, set finishLap, and only then let the loop
        // run again.
        stopSounds();
        messageTimer = 0;
        showStartNotice = false;
        showLapNotice = false;

        // midRunning stays false while images are swapped, so paint draws nothing that is half
        // loaded.
        midRunning = false;
        startLights = true;
        mainMenu = false;
        // The menu image goes before the race images are loaded, to keep memory low.
        releaseMenuImage();

        System.gc();

        loadRaceImages();
        // The record buffers are dropped; after the race, setupMenu and executeMenuAction reload
        // the records they need.
        bestTimes = null;
        bestNames = null;
        System.gc();
        // RaceTrack.reset runs before Rider.prepare, which takes the grid slot (0 for solo races).
        RaceTrack.reset();
        Rider.soloMode = soloRace;
        Rider.prepare(grid);
        if (soloRace) {
            // finishLap is one past the lap count, e.g. 3 laps give 4. Solo races take the count
            // from soloLapCount.
            finishLap = (byte) (soloLapCount + 1);
        } else {
            finishLap = (byte) (lapCount + 1);
        }
        introStage = 0;
        // The loop resumes with the start lights pending: introStage is 0 and startLights is true.
        midRunning = true;
        raceFinished = false;
        speed = 1000;

        Rider.gear = 4;
        Rider.crashed = false;
        RaceTrack.maxSpeed = 87;
        Rider.maxGear = 4;
    }

    public static void setupMenu() {
        // Returns to the menu at startup and whenever a race is left. It frees the race images and
        // the track, loads the menu, and then handles the results of the race just run.
        paused = false;
        positionImage = null;
        inResultMenu = false;
        midRunning = false;
        startLights = true;
        // Race images, the track and the position digits are freed before the menu images load.
        releaseImages();
        RaceTrack.release();
        loadMenuImages();
        mainMenu = true;
        midRunning = true;
        levelSelectMode = false;
        // After qualifying, the total time decides the grid slot; for example, if rankFor gives 3,
        // the list opens with row 3 marked.
        if (qualifying) {
            gridPosition = Rider.rankFor(RaceTrack.totalTime);
            currentIndex = gridPosition;
        } else if (inRecordMode) {
            lastRecordSlot = insertBestTime(RaceTrack.totalTime,
                    RaceTrack.trackIndex,
                    playerName);
        }
        // Practice returns straight to the track list with the last track selected.
        if (practiceMode) {
            levelSelectMode = true;
            setMenu(LEVELS);
            currentIndex = RaceTrack.trackIndex;
        }

        stopSounds();
        // Sound 4 loops until it is stopped.
        playSound((byte) 4);
    }

    public void keyPressed(int keyCode) {
        if (mainMenu) {
            if (showLogo) {
                // Any key during the splash pushes logoCount past infoDelay; the splash still
                // waits for the record store.
                logoCount = 71;
            } else {
                handleKey(keyCode);
            }
        } else {
            // Race keys: the soft keys leave or pause the race, the keypad and arrows steer, 5 or
            // FIRE enters the pit, and star toggles the map.
            switch (keyCode) {
            case -7: // right soft key
                setupMenu();
                break;
            case -6: // left soft key
                // The left soft key toggles pause.
                if (!paused) {
                    pauseGameState();
                    break;
                }
                resumeGameState();
                break;
            case -4:
            case RIGHT:
            case KEY_NUM6:
                // Directions are bit values passed to Rider.update: key 6 gives 16, key 4 gives 8,
                // key 8 gives 4 and key 2 gives 2. Corner keys add two of them, e.g. key 1 gives 8
                // + 2 = 10. -1 to -4 are the Nokia arrow key codes.
                pressedKey = 16;
                break;
            case -3:
            case LEFT:
            case KEY_NUM4:
                pressedKey = 8;
                break;
            case -2:
            case DOWN:
            case KEY_NUM8:
                pressedKey = 4;
                break;
            case -1:
            case UP:
            case KEY_NUM2:
                pressedKey = 2;
                break;
            case FIRE:
            case KEY_NUM5:
                // Works only while the pit sign is shown and no stop is running.
                if (pitAllowed && !isInPitStop) {
                    togglePit();
                }
                break;
            case KEY_STAR:
                switchHUD = !switchHUD;
                break;
            case KEY_NUM1:
                // The other corner keys follow the same sums: 3 is 16 + 2, 7 is 8 + 4 and 9 is 16
                // + 4.
                pressedKey = 10;
                break;
            case KEY_NUM3:
                pressedKey = 18;
                break;
            case KEY_NUM7:
                pressedKey = 12;
                break;
            case KEY_NUM9:
                pressedKey = 20;
                break;
            default:
                break;
            }
        }
    }

    private void drawTrackScene(Graphics g) {
        g.drawImage(stripImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The horizon moves by a quarter of RaceTrack.curve per frame, and only while moving and
        // not paused.
        if (RaceTrack.velocity > 0 && !paused) {
            stripStartX -= RaceTrack.curve / 4;
        }
        // Keeps the offset strictly between -screenWidth and screenWidth, so one extra copy of the
        // band always covers the gap.
        stripStartX %= screenWidth;
        g.setClip(stripStartX, stripStartY, screenWidth, stripHeight);
        g.drawImage(horizonImage, stripStartX, stripStartY,
                Graphics.TOP | Graphics.LEFT);

        // For a width of 128: at -20 the first copy covers columns 0 to 107 and the second, at
        // 108, fills 108 to 127. At +20 the second copy is placed at -108 and clipped to columns 0
        // to 19.
        if (stripStartX < 0) {
            int secondX = screenWidth + stripStartX;
            g.setClip(secondX, stripStartY, screenWidth, stripHeight);
            g.drawImage(horizonImage, secondX, stripStartY, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            g.setClip(0, stripStartY, stripStartX, stripHeight);
            g.drawImage(horizonImage, stripStartX - screenWidth, stripStartY, Graphics.TOP
                    | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Three grass tiles 43 pixels apart cover the width below the horizon.
        g.drawImage(grassImage, 0, RaceTrack.horizonY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(grassImage, 43, RaceTrack.horizonY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(grassImage, 86, RaceTrack.horizonY, Graphics.TOP | Graphics.LEFT);

        // The clip reveals only the bottom barHeight rows of the gauge image; velocity 87 fills
        // all 26 rows and velocity 43 fills 12.
        int barHeight = RaceTrack.velocity * spdMaxHgt / 87;
        g.setClip(spdX, spdY - barHeight, spdWdt, barHeight);
        g.drawImage(spdImg, spdX, spdY - spdMaxHgt, Graphics.TOP | Graphics.LEFT);

        // A speed of 1000 gives 100 * 22 / 100 = 22 rows, the full bar, and 500 gives 11.
        barHeight = speed / 10 * trqMaxHgt / 100;
        g.setClip(trqX, trqY - barHeight, trqWdt, barHeight);
        g.drawImage(spdImg, trqX, trqY - trqMaxHgt, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g) {
        // With midRunning false nothing is drawn, but the callSerially at the end still keeps the
        // loop alive.
        if (midRunning) {
            if (mainMenu) {
                if (showLogo) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // logo.png is shown from frame 0 and replaced by intro.jpg at frame 30; the
                    // grey text colour is set only while logo.png is up.
                    if (logoCount == 0) {
                        splashLogo = loadImage("logo.png");
                    } else if (logoCount == 30) {
                        splashLogo = loadRawImage("intro.jpg");
                        introLoaded = true;
                    }

                    if (splashLogo != null) {
                        g.drawImage(splashLogo, screenWidth >> 1,
                                screenHeight >> 1, Graphics.VCENTER
                                        | Graphics.HCENTER);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (!introLoaded) {
                            g.setColor(0x888888);
                        }
                        // statusText gains one dot per record created, so this line shows how far
                        // the store setup has got.
                        g.drawString(statusText, 5, 100, Graphics.TOP | Graphics.LEFT);
                    }
                    logoCount++;
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    // Season standings from record 36, with one position per track. Each row shows
                    // the track name, the position and its points, or text 58 for a race not
                    // finished. Unraced tracks (-1) show only the name, and sum adds the points of
                    // every raced track.
                    if (showStandings) {
                        alignment = 1;
                        drawText(g, getTextUC(55), 12, 40,
                                screenWidth, screenHeight, -1);
                        drawText(g, getTextUC(56), 70, 40,
                                screenWidth, screenHeight, -1);
                        drawText(g, getTextUC(57), 94, 40, screenWidth,
                                screenHeight, -1);
                        g.setColor(0, 200, 200);
                        g.drawLine(12, 47, screenWidth - 12, 47);
                        // Rows are clipped to y 49 to 105, so the 16 rows of 8 pixels do not all
                        // fit, and standingsScroll moves them. At -80, row b sits at 49 + 8b - 80,
                        // so track 10 is the first visible.
                        g.setClip(0, 49, screenWidth, 57);

                        short sum = 0;

                        int i = 0;
                        for (byte b = 0; b < bestTimes.length; b++) {
                            alignment = 1;
                            i = 48 + b * 8 + 1 + standingsScroll;
                            drawText(g, RaceTrack.names[b], 12, i,
                                    screenWidth, screenHeight, -1);

                            if (bestTimes[b] != -1) {
                                alignment = 2;
                                // 11 marks a race not finished
                                if (bestTimes[b] != 11) {
                                    drawText(g, bestTimes[b] + " ", 78, i, 14,
                                            screenHeight, -1);
                                    drawText(g, "" + pointsTable[(byte) bestTimes[b]], 92, i, 14,
                                            screenHeight, -1);
                                } else {
                                    drawText(g, getTextUC(58), 78, i,
                                            25, screenHeight, -1);
                                }
                                sum += pointsTable[(byte) bestTimes[b]];
                            }
                            g.drawLine(69, i + 7, 112, i + 7);
                        }
                        alignment = 2;

                        // The total is drawn 10 pixels under the last row, so it scrolls with the
                        // table.
                        drawText(g, getTextUC(57) + ":" + sum, 62, i
                                + 10, 44,
                                screenHeight, -1);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        alignment = 1;
                        drawText(g, getTextUC(14), 10, 118, 60, screenHeight - 118, -1);
                    } else if (showCredits) {
                        alignment = 3;
                        drawText(g, "MobileGP ver 1.2", 0, 30,
                                screenWidth, screenHeight, -1);
                        drawText(g, "(c)2003 Nordwind", 0, 40,
                                screenWidth, screenHeight, -1);

                        drawText(g, "web:", 0, 55,
                                screenWidth, screenHeight, -1);
                        drawText(g, "GAMES.", 0, 65,
                                screenWidth, screenHeight, -1);
                        drawText(g, "NORDWIND.EXAMPLE", 0, 75,
                                screenWidth, screenHeight, -1);

                        drawText(g, "email:", 0, 85,
                                screenWidth, screenHeight, -1);
                        drawText(g, "GAMES@", 0, 95,
                                screenWidth, screenHeight, -1);
                        drawText(g, "NORDWIND.EXAMPLE", 0, 105,
                                screenWidth, screenHeight, -1);

                        drawText(g, getTextUC(14), 0, 118, 60, screenHeight - 118, -1);
                    } else if (!showHelp) {
                        // Rows start at y 39 and are charHeight + 3 apart, which is 9 pixels with
                        // the 6-pixel font. Level select and list modes start two rows lower and
                        // show six rows.
                        int cursorY = 39;
                        byte arrowOffset = 0;
                        byte arrowsOnScreen = (byte) Math.min(menu.length, 7);

                        if (levelSelectMode) {
                            cursorY += (charHeight + 3) * 2;
                            arrowsOnScreen = 6;
                        }
                        if (qualifying || inResultMenu) {
                            cursorY += (charHeight + 3) * 2;
                            arrowsOnScreen = 6;
                        }

                        // Scrolls so the selected row is the last one visible; in LEVELS with six
                        // rows and currentIndex 8, rows 3 to 8 are drawn.
                        if (currentIndex >= arrowsOnScreen) {
                            arrowOffset = (byte) (currentIndex - arrowsOnScreen + 1);
                        }

                        // In a season the track cannot be chosen. One row is shown: the first
                        // track whose stored position is -1, or track 15 if none is.
                        if (tournamentMode && levelSelectMode) {
                            arrowsOnScreen = 1;
                            cursorY = 75;

                            // first track of the season not raced yet
                            byte index;
                            for (index = 0; index < bestTimes.length - 1 && bestTimes[index] != -1; index++) {
                            }
                            arrowOffset = index;
                            currentIndex = index;
                        }

                        alignment = 3;

                        for (byte i = 0; i < arrowsOnScreen; i++) {
                            byte arrowIndex = (byte) (i + arrowOffset);
                            boolean highlighted = false;

                            if (levelSelectMode) {
                                // The track file is reloaded only when the selection changed, when
                                // there is no preview, or in a season. A failed load leaves no
                                // preview, and the try around the draw below then skips it.
                                if (RaceTrack.trackIndex != currentIndex
                                        || tournamentMode
                                        || RaceTrack.map == null) {
                                    RaceTrack.trackIndex = currentIndex;
                                    try {
                                        RaceTrack.load(currentIndex);
                                        RaceTrack.createPreview();
                                    } catch (Exception readException) {
                                        RaceTrack.map = null;
                                    }
                                }

                                try {
                                    g.drawImage(RaceTrack.map,
                                            50,
                                            (tournamentMode ? 40 : 24),
                                            Graphics.TOP | Graphics.LEFT);
                                } catch (Exception e) {
                                }
                                // Browsing tracks resets the grid slot to 9, so a grid race
                                // started without qualifying begins from there.
                                gridPosition = 9;

                                drawText(g, RaceTrack.names[arrowIndex], 0, cursorY, screenWidth,
                                        screenHeight, -1);

                            } else if (!qualifying && !inResultMenu) {
                                // After a grid race, shows the finish position (text 46 with
                                // position 9 when the race was not finished), the total time, the
                                // season points when in a season, and the name line. hasRecords
                                // suppresses the empty-list notice.
                                if (inRecordMode) {
                                    showListTitle = true;
                                    alignment = 3;
                                    if (raceFinished) {
                                        drawText(g, getTextUC(45),
                                                0, 60, screenWidth, 30, -1);
                                    } else {
                                        Rider.position = 9;
                                        drawText(g, getTextUC(46), 0, 60,
                                                screenWidth, 30, -1);
                                    }

                                    drawText(g, getTextUC(44) + ": "
                                            + formatTime(RaceTrack.totalTime), 0, 70,
                                            screenWidth, 30, -1);

                                    if (tournamentMode) {
                                        drawText(g, getTextUC(48), 0, 80,
                                                screenWidth, 30, -1);
                                        drawText(g, getTextUC(37), 0,
                                                90, screenWidth, 30, -1);
                                    } else {
                                        drawText(g, getTextUC(37), 0, 80,
                                                screenWidth, 30, -1);
                                    }

                                    alignment = 1;
                                    if (!enteringName) {
                                        drawText(g, getTextUC(47), 0, 118, screenWidth,
                                                screenHeight - 118,
                                                -1);
                                    }

                                    hasRecords = true;
                                } else {
                                    drawText(g, getTextUC(menu[arrowIndex]), 0,
                                            cursorY, screenWidth,
                                            screenHeight, -1);
                                }
                            } else {
                                // List modes draw one record per row, starting at listOffset.
                                // Empty slots (999999, as written by createEmptyRecord) are
                                // skipped, so a list with no filled slot gets the notice below.
                                byte entry = (byte) (i + listOffset);
                                alignment = 1;
                                showListTitle = true;
                                if (bestTimes[entry] != 999999L) {
                                    hasRecords = true;
                                    String toWrite;
                                    if (showPoints) {
                                        // With showPoints the list shows season points, which are
                                        // stored negated.
                                        toWrite = Integer
                                                .toString((int) -bestTimes[entry]);
                                    } else {
                                        toWrite = formatTime(bestTimes[entry]);
                                    }

                                    drawText(g, (entry + 1) + "."
                                            + bestNames[entry], 20, cursorY,
                                            screenWidth - 30, screenHeight, -1);

                                    alignment = 2;
                                    drawText(g, toWrite, 20, cursorY,
                                            screenWidth - 30, screenHeight, -1);
                                }
                                // The row at currentIndex, the grid slot after qualifying, is
                                // marked. The arrow for a marked row is drawn one row higher than
                                // for menu rows.
                                if (entry == currentIndex && !inResultMenu) {
                                    highlighted = true;
                                }
                            }

                            // An arrow is drawn for the selected menu row, or for the marked list
                            // row.
                            if ((arrowIndex == currentIndex
                                    && !qualifying
                                    && !inRecordMode && !inResultMenu)
                                    || highlighted) {
                                int arrowY;
                                if (highlighted) {
                                    arrowY = cursorY + 1 - (charHeight + 3);
                                } else {
                                    arrowY = cursorY + 1;
                                }
                                int x = 10;
                                // The 6 by 6 clip cuts the left arrow out of arrowImage at offset
                                // (10, 14).
                                g.setClip(x, arrowY, arrowSize, arrowSize);

                                g.drawImage(arrowImage, x - 10, arrowY - 14,
                                        Graphics.TOP | Graphics.LEFT);

                                if (!qualifying && !inRecordMode) {
                                    // mirrored arrow on the right side
                                    g.setClip(screenWidth - 15, arrowY, arrowSize,
                                            arrowSize);
                                    // For a width of 128 the clip starts at 113 and the image at
                                    // 97, so the right arrow comes from offset (16, 14).
                                    g.drawImage(arrowImage, screenWidth - 15
                                            - arrowSize - 10, arrowY - 14,
                                            Graphics.TOP | Graphics.LEFT);
                                }

                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                            cursorY += charHeight + 3;
                        }

                        // Soft key labels: text 28 on the left, and on the right text 14 (back)
                        // or, on MAIN, text 9. List and record modes show text 21 on the right
                        // instead.
                        if (!qualifying && !inRecordMode
                                && !inResultMenu
                                && !enteringName) {
                            alignment = 1;
                            drawText(g, getTextUC(28), 4, 118, screenWidth - 11,
                                    screenHeight - 118, -1);
                            if (menu != MAIN) {
                                alignment = 2;
                                drawText(g, getTextUC(14)
                                        .toUpperCase(), 0, 118, screenWidth, screenHeight
                                        - 118, -1);
                            } else {
                                alignment = 2;
                                drawText(g, getTextUC(9).toUpperCase(), 0,
                                        118, screenWidth, screenHeight - 118, -1);
                            }
                        } else {
                            alignment = 2;
                            drawText(g, getTextUC(21)
                                    .toUpperCase(), 0, 118, screenWidth, screenHeight
                                    - 118, -1);

                            // List title: text 38 for track records, 35 for qualifying and result
                            // lists, and 43 whenever points are shown.
                            if (showListTitle) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                alignment = 3;
                                String title;
                                if (!qualifying && !inResultMenu) {
                                    title = getTextUC(38);
                                } else {
                                    title = getTextUC(35);
                                }

                                if (showPoints) {
                                    title = getTextUC(43);
                                }
                                drawText(g, title, 0, 40, screenWidth,
                                        screenHeight, -1);
                            }

                            // Text 40 appears when no row had a record.
                            if (!hasRecords && !enteringName) {
                                alignment = 3;
                                drawText(g, getTextUC(40),
                                        0, 90, screenWidth,
                                        screenHeight, -1);
                            }
                        }
                    } else {
                        // Help screen: a keypad grid with labels beside it.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        alignment = 1;
                        drawText(g, "1   2   3", 17, 55,
                                screenWidth, screenHeight, -1);
                        drawText(g, "4       6", 17, 70,
                                screenWidth, screenHeight, -1);
                        drawText(g, "7   8   9", 17, 85,
                                screenWidth, screenHeight, -1);

                        drawText(g, getTextUC(49), 85, 55,
                                screenWidth - 20, screenHeight, -1);
                        drawText(g, getTextUC(50), 85, 85,
                                screenWidth - 20, screenHeight, -1);

                        alignment = 1;
                        drawText(g, getTextUC(51), 10, 45,
                                100, screenHeight, -1);
                        drawText(g, getTextUC(52), 55, 45,
                                100, screenHeight, -1);
                        drawText(g, getTextUC(53), 40, 100,
                                100, screenHeight, -1);

                        alignment = 3;
                        drawText(g, getTextUC(14), 0, 118, 60, screenHeight - 118, -1);

                        g.setColor(100, 100, 200);
                        g.drawLine(17, 64, 90, 64);
                        g.drawLine(17, 82, 90, 82);
                        g.drawLine(35, 59, 35, 85);
                        g.drawLine(55, 59, 55, 85);
                    }
                    // Cleared on every frame; the list rows drawn above set it again while a list
                    // is on screen.
                    showListTitle = false;
                }
            } else if (isInPitStop) {
                // Pit screen; nothing is drawn while togglePit is still building images.
                if (!transitioning) {
                    RaceTrack.velocity = 0;
                    int step;
                    // pitCounter grows by 2 per frame, so the animation image slides left 2 pixels
                    // a frame and stops after 25 pixels. Sound 6 starts once, when pitCounter
                    // passes 25.
                    if (pitCounter > 25) {
                        if (!pitIntro) {
                            pitIntro = true;
                            playSound((byte) 6);
                        }
                        step = 25;
                    } else {
                        step = pitCounter;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(pitBackground, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                    g.drawImage(pitAnim, screenWidth + 15 - pitAnim.getWidth()
                            - step, 40, Graphics.TOP | Graphics.LEFT);

                    pitCounter++;
                    pitCounter++;

                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The map and the rider marker are drawn 15 pixels further right than on the
                    // race screen.
                    g.drawImage(RaceTrack.map, RaceTrack.mapX + 15,
                            RaceTrack.mapY, Graphics.TOP | Graphics.LEFT);
                    rider.drawAt(g, RaceTrack.mapX + 15, RaceTrack.mapY);

                    // Elapsed pit time, frozen at the planned length once pitOutTime has passed;
                    // the sound is stopped at that point.
                    long time = System.currentTimeMillis() - pitInTime;
                    if (System.currentTimeMillis() > pitOutTime) {
                        time = pitOutTime - pitInTime;
                        stopSounds();
                    }
                    calendar.setTime(new Date(time));

                    int y = 15;
                    // Seconds are drawn with a tens digit only when above 9, followed by two
                    // fractional digits; for example, 8430 ms draws 8, 4 and 3.
                    int m = calendar.get(Calendar.SECOND);
                    if (m / 10 > 0) {
                        g.setClip(28, y, 10, 10);
                        g.drawImage(numsImage, 28 - m / 10 * 10, y,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(38, y, 10, 10);
                    g.drawImage(numsImage, 38 - m % 10 * 10, y,
                            Graphics.TOP | Graphics.LEFT);
                    m = calendar.get(Calendar.MILLISECOND);

                    g.setClip(53, y, 10, 10);
                    g.drawImage(numsImage, 53 - m / 100 * 10, y,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(63, y, 10, 10);
                    g.drawImage(numsImage, 63 - m / 10 % 10 * 10, y,
                            Graphics.TOP | Graphics.LEFT);

                    // positionImage cells are 20 pixels wide, with position p at offset p * 20.
                    g.setClip(3, 16, 20, 20);
                    g.drawImage(positionImage, 3 - Rider.position * 20, 16,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.setColor(0, 0, 0);
                    g.drawRect(49, y + 8, 2, 2);

                    // The pit ends after more than 25 frames, once a full second has passed beyond
                    // pitOutTime.
                    if (pitCounter > 50 && System.currentTimeMillis() > pitOutTime + 1000L) {
                        togglePit();
                    }
                }
            } else {
                // Race screen, drawn back to front: scenery, track, rivals, map, position, banner,
                // clock, lights, pit sign and pause text.
                drawTrackScene(g);
                track.draw(g);
                rider.drawRivals(g, RaceTrack.distance, RaceTrack.curve);
                g.setClip(0, 0, screenWidth, screenHeight);

                if (switchHUD) {
                    g.drawImage(RaceTrack.map, RaceTrack.mapX,
                            RaceTrack.mapY, Graphics.TOP | Graphics.LEFT);
                    rider.drawAt(g, RaceTrack.mapX,
                            RaceTrack.mapY);
                }

                // Solo races show no position.
                if (!Rider.soloMode) {
                    g.setClip(3, 16, 20, 20);
                    g.drawImage(positionImage, 3 - Rider.position * 20, 16,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Once the last lap is done (not in practice), the banner is drawn on every frame
                // and raceFinished freezes the clock.
                if (RaceTrack.lap >= finishLap && !practiceMode) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(finishBanner, 0, 40, Graphics.TOP
                            | Graphics.LEFT);

                    if (Rider.position < 4) {
                        g.setClip(2, 40, 17, 26);
                        // Cup cells are 17 pixels wide, with position 1 at offset 0, 2 at 17 and 3
                        // at 34; the same cup is drawn on both sides of the banner.
                        g.drawImage(cupImage, 2 - 17 * (Rider.position - 1), 40, Graphics.TOP
                                | Graphics.LEFT);

                        g.setClip(finishBanner.getWidth() - 2 - 17, 40, 17, 26);
                        int x = finishBanner.getWidth() - 2 - 17;
                        g.drawImage(cupImage, x - 17 * (Rider.position - 1), 40, Graphics.TOP
                                | Graphics.LEFT);
                    }
                    raceFinished = true;
                }

                if (!raceFinished) {
                    // Running race time; after the finish this line is skipped, so the last value
                    // stays on the clock.
                    currentRidersTime = RaceTrack.currentTime - RaceTrack.startTime;

                    if (showStartNotice) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        alignment = 3;
                        drawText(g, getTextUC(44), 0, 50, finishBanner.getWidth(),
                                30, -1);
                    }

                    // Lap counter in the form lap / laps. For example, lap 2 of 3 draws 2, a
                    // two-line slash, then 3 (finishLap 4 minus 1); each number gets two digits
                    // when above 9.
                    if (showLapNotice) {
                        currentRidersTime = RaceTrack.totalTime;

                        int x = 32;
                        if (RaceTrack.lap > 9) {
                            g.setClip(x, 20, 10, 10);
                            g.drawImage(numsImage, x - RaceTrack.lap / 10 * 10, 20,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        x += 10;

                        g.setClip(x, 20, 10, 10);
                        g.drawImage(numsImage, x - RaceTrack.lap % 10 * 10, 20,
                                Graphics.TOP | Graphics.LEFT);

                        if (!practiceMode) {
                            x += 12;
                            g.setClip(0, 0, screenWidth, screenHeight);

                            g.setColor(0, 0, 0);
                            g.drawLine(x + 2, 18, x, 32);
                            x++;
                            g.drawLine(x + 2, 18, x, 32);
                            int m = finishLap - 1;

                            x += 4;

                            if (m > 9) {
                                g.setClip(x, 20, 10, 10);
                                g.drawImage(numsImage, x - m / 10 * 10, 20,
                                        Graphics.TOP | Graphics.LEFT);
                                x += 10;

                                g.setClip(x, 20, 10, 10);
                                g.drawImage(numsImage, x - m % 10 * 10, 20,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setClip(x, 20, 10, 10);
                                g.drawImage(numsImage, x - m * 10, 20,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        // After 30 frames both notices are cleared.
                        messageTimer++;
                        if (messageTimer > 30) {
                            messageTimer = 0;
                            showStartNotice = false;
                            showLapNotice = false;
                        }
                    }
                }

                // Clock as minutes, seconds and two fractional digits; 83456 ms draws 01 23 45,
                // plus 6 once the race is finished.
                calendar.setTime(new Date(currentRidersTime));
                int k = calendar.get(Calendar.MINUTE);
                g.setClip(3, 3, 10, 10);
                g.drawImage(numsImage, 3 - k / 10 * 10, 3,
                        Graphics.TOP | Graphics.LEFT);

                g.setClip(13, 3, 10, 10);
                g.drawImage(numsImage, 13 - k % 10 * 10, 3, Graphics.TOP
                        | Graphics.LEFT);

                k = calendar.get(Calendar.SECOND);

                g.setClip(28, 3, 10, 10);
                g.drawImage(numsImage, 28 - k / 10 * 10, 3,
                        Graphics.TOP | Graphics.LEFT);

                g.setClip(38, 3, 10, 10);
                g.drawImage(numsImage, 38 - k % 10 * 10, 3, Graphics.TOP
                        | Graphics.LEFT);

                k = calendar.get(Calendar.MILLISECOND);

                g.setClip(53, 3, 10, 10);
                g.drawImage(numsImage, 53 - k / 100 * 10, 3,
                        Graphics.TOP | Graphics.LEFT);

                g.setClip(63, 3, 10, 10);
                g.drawImage(numsImage, 63 - k / 10 % 10 * 10, 3,
                        Graphics.TOP | Graphics.LEFT);
                if (raceFinished) {
                    g.setClip(73, 3, 10, 10);
                    g.drawImage(numsImage, 73 - k % 10 * 10, 3,
                            Graphics.TOP | Graphics.LEFT);
                }

                // start lights
                if (startLights) {
                    // The first frame with lights only records the time, so the first lamp step
                    // waits a full interval.
                    if (introStage == 0) {
                        lastChangedFrameTime = System.currentTimeMillis();
                        introStage++;
                    }

                    long currentTime = System.currentTimeMillis();
                    // While paused, the step timestamp follows the clock, so the lights wait.
                    if (paused) {
                        lastChangedFrameTime = currentTime;
                    }

                    // The stage advances every 500 ms. Stages 2 to 5 play sound 0, stage 6 plays
                    // sound 1, and stage 7 ends the lights and starts the race clock.
                    if (lastChangedFrameTime + timeBtwFrame < currentTime) {
                        introStage++;
                        lastChangedFrameTime = currentTime;

                        if (introStage > 6) {
                            startLights = false;
                            RaceTrack.start();
                        } else if (introStage < 6) {
                            playSound((byte) 0);
                        } else {
                            playSound((byte) 1);
                        }
                    }

                    for (int i = 0; i < 5; i++) {
                        g.setClip(25 + i * semaforWdt, 15, semaforWdt,
                                semaforHgt);

                        // Lamp i shows its second cell when i < introStage - 1; stage 3 changes
                        // lamps 0 and 1, and stage 6 all five.
                        if (i < introStage - 1) {
                            g.drawImage(semaforImage, 25 + i * semaforWdt
                                    - semaforWdt, 15, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                            g.drawImage(semaforImage, 25 + i * semaforWdt, 15,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // The pit sign moves 1 pixel on alternate frames.
                if (pitAllowed) {
                    pitBlink = !pitBlink;
                    int shift = pitBlink ? 1 : 0;

                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.drawImage(pitSign, screenWidth - pitSign.getWidth(),
                            50 + shift, Graphics.TOP | Graphics.LEFT);
                }

                if (paused) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    alignment = 3;
                    drawText(g, getTextUC(59), 0, 50, finishBanner.getWidth(),
                            30, -1);
                }
            }
        }
        // Schedules run after this paint; the game loop relies on this call, in every mode.
        display.callSerially(this);
    }

    /**
     * Loads the font and the menu background; handleKey accepts keys only after this.
     */
    public static void loadMenuImages() {
        setFont(loadImage("abc.png"), 6, 6, 3, 32);
        menuImage = loadImage("menu.png");
        menuImageLoaded = true;
    }

    public static void releaseMenuImage() {
        menuImage = null;
        menuImageLoaded = false;
        System.gc();
    }

    public void handleKey(int keyCode) {
        if (!menuImageLoaded) {
            return;
        }

        // Name entry takes every key until it ends.
        if (enteringName) {
            if (keyCode != -6 && keyCode != -7 && playerName.length() <= 4) {
                // Only keys 2 to 9 add letters. Subtracting KEY_NUM2 gives the row, so key 5 gives
                // row 3 (j, k, l).
                if (keyCode > KEY_NUM1 && keyCode <= KEY_NUM9) {
                    keyTimer = 0;
                    isPlayerNameEntered = false;
                    keyCode -= KEY_NUM2;
                    // A new key first commits the pending letter; pressing 2 and then 3 on an
                    // empty name commits "A" and leaves "d" pending.
                    if (keyCode != lastKey) {
                        if (pendingChar != "_" && playerName.length() < 5) {
                            if (playerName == "") {
                                playerName = playerName + pendingChar.toUpperCase();
                            } else {
                                playerName = playerName + pendingChar;
                            }
                        }
                        // When a fifth letter is committed, entry ends at once and the press is
                        // not used.
                        if (playerName.length() > 4) {
                            pendingChar = "_";
                            enteringName = false;
                            lastKey = -1;
                            return;
                        } else {
                            pendingChar = "_";
                        }
                        letterIndex = 0;
                    }
                    pendingChar = String.valueOf(keypadLetters[keyCode][letterIndex]);
                    letterIndex = (byte) ((letterIndex + 1) % keypadLetters[keyCode].length);
                    lastKey = keyCode;
                }
                return;
            }

            // A soft key ends entry: the pending letter is kept and the name is padded with spaces
            // to four characters, so "Al" becomes "Al  ".
            enteringName = false;
            if (pendingChar != "_") {
                if (playerName == "") {
                    playerName = playerName + pendingChar.toUpperCase();
                } else {
                    playerName = playerName + pendingChar;
                }
            }
            while (playerName.length() < 4) {
                playerName = playerName + " ";
            }
            pendingChar = "_";
            letterIndex = 0;
            isPlayerNameEntered = true;
            lastKey = -1;
            return;
        }

        switch (keyCode) {
        case -7: // right soft key
            // Outside list and record modes the right soft key goes back; inside them it confirms,
            // like the left key.
            if (!qualifying && !inRecordMode && !inResultMenu) {
                goBack();
                break;
            }
            executeMenuAction();
            break;
        case -6: // left soft key
        case FIRE:
        case KEY_NUM5:
            // In record mode, confirming starts name entry with an empty name. The right soft key
            // later stores the result through executeMenuAction.
            if (inRecordMode) {
                playerName = "";
                enteringName = true;
                break;
            }
            executeMenuAction();
            break;
        case -2:
        case DOWN:
        case KEY_NUM8:
            // In a season the track is fixed, so up and down do nothing in level select.
            if (tournamentMode && levelSelectMode) {
                break;
            }
            moveSelectionDown();
            break;
        case -1:
        case UP:
        case KEY_NUM2:
            if (tournamentMode && levelSelectMode) {
                break;
            }
            moveSelectionUp();
            break;
        default:
            break;
        }
    }

    public void moveSelectionUp() {
        if (!qualifying && !inRecordMode && !inResultMenu) {
            if (showStandings) {
                if (standingsScroll < 0) {
                    standingsScroll += 8;
                }
                return;
            }
            // Wraps around: from 0, (0 - 1) % length is -1, which becomes the last row.
            currentIndex = (byte) ((currentIndex - 1) % menu.length);
            if (currentIndex < 0) {
                currentIndex = (byte) (menu.length - 1);
            }
            return;
        }
        // In list modes, the list scrolls instead of the selection moving.
        if (listOffset > 0) {
            listOffset--;
        }
    }

    public void moveSelectionDown() {
        if (!qualifying && !inRecordMode && !inResultMenu) {
            if (showStandings) {
                // Stops at -80: from -72 one more step reaches -80, after which -80 > -78 fails.
                if (standingsScroll > -78) {
                    standingsScroll -= 8;
                }
                return;
            }
            currentIndex = (byte) ((currentIndex + 1) % menu.length);
            return;
        }
        // listOffset stops at length - 6. For the six-entry record lists that is 0, so they do not
        // scroll.
        if (listOffset < bestNames.length - 7 + 1) {
            listOffset++;
        }
    }

    /**
     * Right soft key: GO returns to the track list; TOPTIONS, SEASON, RECORDS and level select
     * return to MAIN; MAIN exits the game unless credits or help are open.
     */
    public void goBack() {
        if (menu != TOPTIONS && !levelSelectMode && menu != SEASON && menu != RECORDS) {
            if (menu == GO) {
                qualifying = false;
                inRecordMode = false;
                levelSelectMode = true;
                setMenu(LEVELS);
                if (!tournamentMode) {
                    currentIndex = RaceTrack.trackIndex;
                } else {
                    // In a season the positions are reloaded, so paint can find the next unraced
                    // track.
                    syncRecords(false, 36);
                }
                RaceTrack.createPreview();
                return;
            }
            if (menu == MAIN && !showCredits && !showHelp) {
                game.exitGame();
            }
            return;
        }
        qualifying = false;
        inRecordMode = false;
        levelSelectMode = false;
        practiceMode = false;
        if (menu == TOPTIONS) {
            syncSettings(true); // Save settings
        }
        setMenu(MAIN);
    }

    /**
     * Starts a new season: sixteen -1 positions are saved to record 36, then MAIN row 1 (value 1)
     * is run to open the track list. menu is set directly because setMenu(MAIN) would clear
     * tournamentMode.
     */
    public void resetRecords() {
        bestTimes = new long[16];
        for (byte index = 0; index < 16; index++) {
            bestTimes[index] = -1;
        }
        menu = MAIN;
        currentIndex = 1;
        syncRecords(true, 36);
        executeMenuAction();
    }

    /**
     * Confirm handler. Open overlays are closed first, then qualifying, record and result modes
     * are finished, and only after that is the selected row run as an action code.
     */
    public void executeMenuAction() {
        if (showStandings) {
            showStandings = false;
            return;
        }

        if (seasonOver) {
            seasonOver = false;
            showPoints = false;
            inResultMenu = false;
            tournamentMode = false;
            menu = MAIN;
            return;
        }
        if (showCredits) {
            showCredits = false;
            return;
        }
        if (showHelp) {
            showHelp = false;
            return;
        }

        // After qualifying, GO opens with row 1 (the grid race) selected.
        if (qualifying) {
            qualifying = false;
            setMenu(GO);
            currentIndex = 1;
            return;
        }

        // After a grid race, the time is placed in the track record list and saved only if it made
        // the list.
        if (inRecordMode) {
            inRecordMode = false;
            lastRecordSlot = insertBestTime(RaceTrack.totalTime,
                    RaceTrack.trackIndex,
                    playerName);

            if (lastRecordSlot != -1) {
                syncRecords(true, RaceTrack.trackIndex + 1);
            }
            // In a season, the finishing position, or 11 when speed went negative, is stored at
            // the track's index in record 36.
            if (tournamentMode) {
                raceFinished = true;
                if (raceFinished) {
                    syncRecords(false, 36);
                    if (speed < 0) {
                        bestTimes[RaceTrack.trackIndex] = 11;
                    } else {
                        bestTimes[RaceTrack.trackIndex] = Rider.position;
                    }

                    syncRecords(true, 36);
                    // season complete: store the total points
                    if (bestTimes[15] != -1) {
                        // Once track 15 has a result the season is over. The points are summed
                        // negated because insertBestTime puts smaller values first, so a higher
                        // total ranks higher; 24 points (-24) goes above 10 points (-10).
                        long sum = 0;
                        for (byte b = 0; b < bestTimes.length; b++) {
                            sum -= pointsTable[(byte) bestTimes[b]];
                        }

                        if (insertBestTime(sum, (byte) 34, playerName) != -1) {
                            syncRecords(true, 34);
                        }
                        seasonOver = true;
                        showPoints = true;
                        inResultMenu = true;
                        return;
                    }
                }

                // After a season race that was not the last, menu is still GO, so goBack returns
                // to the track list with the next track.
                goBack();
                return;
            }
            // Outside a season, GO opens with row 2 (track records) selected.
            setMenu(GO);
            currentIndex = 2;
            return;
        }

        // Closing a result list returns to GO unless the list was opened from RECORDS or SEASON.
        if (inResultMenu) {
            inResultMenu = false;
            showPoints = false;
            if (menu != RECORDS && menu != SEASON) {
                setMenu(GO);
            }
            return;
        }

        int value = menu[currentIndex];

        // In level select the value is the track number. It becomes trackIndex, and the action
        // switched on is currentMenu, or 35 when records were asked for.
        if (levelSelectMode) {
            RaceTrack.trackIndex = (byte) value;
            value = currentMenu;

            // Practice starts a solo race as soon as a track is chosen.
            if (practiceMode) {
                levelSelectMode = false;
                startRace(true, 0);
                return;
            }
            if (readyToShowInfo) {
                levelSelectMode = false;
                setMenu(RECORDS);
                value = 35;
                readyToShowInfo = false;
            }
        }

        switch (value) {
        case 1:
            if (levelSelectMode) {
                levelSelectMode = false;
                setMenu(GO);
                break;
            }
            levelSelectMode = true;
            currentMenu = 1;
            // -1 differs from every currentIndex, so paint loads the preview of the first track.
            RaceTrack.trackIndex = -1;
            setMenu(LEVELS);
            break;
        case 2:
            setMenu(RECORDS);
            break;
        case 3:
            isSoundEnabled = !isSoundEnabled;
            if (!isSoundEnabled) {
                stopSounds();
                break;
            }
            playSound((byte) 4);
            break;
        case 7:
            showHelp = true;
            break;
        case 8:
            showCredits = true;
            break;
        case 9:
            game.exitGame();
            break;
        case 14:
            goBack();
            break;
        case 16:
            practiceMode = true;
            levelSelectMode = true;
            setMenu(LEVELS);
            break;
        case 17:
            tournamentMode = true;
            syncRecords(false, 36);
            if (bestTimes != null) {
                // A season that has started (track 0 raced) but is not finished gets the SEASON
                // menu; otherwise a new season begins. A freshly created record holds 999999
                // rather than -1, so it also leads to a new season.
                if (bestTimes[15] == -1 && bestTimes[0] != -1) {
                    setMenu(SEASON);
                    break;
                }
                resetRecords();
                break;
            }
            resetRecords();
            break;
        case 24:
            inRecordMode = true;
            startRace(false, gridPosition);
            break;
        case 25:
            setMenu(TOPTIONS);
            break;
        case 26:
            // The category also chooses which record slots syncRecords uses.
            if (Rider.category == 40) {
                Rider.category = 25;
                break;
            }
            Rider.category = 40;
            break;
        case 29:
            menu = MAIN;
            currentIndex = 1;
            // Continuing a season reruns MAIN row 1 (value 1), which opens the track list with
            // tournamentMode still set.
            executeMenuAction();
            break;
        case 30:
            resetRecords();
            break;
        case 31:
            // At 20 the count wraps back to 1.
            if (soloLapCount < 20) {
                soloLapCount++;
                break;
            }
            soloLapCount = 1;
            break;
        case 32:
            if (lapCount < 20) {
                lapCount++;
                break;
            }
            lapCount = 1;
            break;
        case 35:
            // Loads record trackIndex + 1; if it cannot be read, the list is not opened.
            syncRecords(false, RaceTrack.trackIndex + 1);
            if (bestNames == null) {
                return;
            }
            hasRecords = false;
            inResultMenu = true;
            break;
        case 36:
            // 34 is the season points table, listed with showPoints.
            syncRecords(false, 34);
            hasRecords = false;
            inResultMenu = true;
            showPoints = true;
            break;
        case 37:
            enteringName = true;
            playerName = "";
            break;
        case 39:
            qualifying = true;
            startRace(true, 0);
            break;
        case 41:
            levelSelectMode = true;
            readyToShowInfo = true;
            setMenu(LEVELS);
            break;
        case 54:
            standingsScroll = 0;
            syncRecords(false, 36);
            showStandings = true;
            break;
        default:
            break;
        }
    }

    /**
     * Selects a menu, resets the selection and list offset, forces level select for LEVELS, and
     * ends any season for MAIN.
     */
    private static void setMenu(byte[] newMenu) {
        menu = newMenu;
        currentIndex = 0;
        listOffset = 0;
        if (menu == LEVELS) {
            levelSelectMode = true;
        }
        if (menu == MAIN) {
            tournamentMode = false;
        }
    }

    public static void loadLanguage() throws Exception {
        // Uses the first two letters of the device locale, so "de-DE" loads /lang_de.dat. With no
        // locale it uses English, and it throws when neither file exists.
        String locale = System.getProperty("microedition.locale");
        String language;
        if (locale == null) {
            language = "en";
        } else {
            language = locale.toLowerCase().substring(0, 2);
        }
        String fileName = "/lang_" + language + ".dat";
        InputStream fin = new Object().getClass().getResourceAsStream(fileName);

        if (fin == null) {
            fin = new Object().getClass().getResourceAsStream("/lang_en.dat");
            if (fin == null) {
                throw new Exception();
            }
        }
        DataInputStream input = new DataInputStream(fin);
        if (input == null) {
            throw new Exception();
        }
        // File layout: an int count followed by that many UTF strings.
        int length = input.readInt();
        localizedText = new String[length];
        for (int i = 0; i < length; i++) {
            localizedText[i] = input.readUTF();
        }
        input.close();
    }

    public static String getTextUC(int index) {
        return getText(index).toUpperCase();
    }

    public static String getText(int index) {
        // Some entries get a live value appended: 31 and 32 the lap counts, 26 the category label
        // (text 33 or 34), 37 the name and pending letter, and 3 sound on or off (text 4 or 6). 45
        // and 46 get the position, with 45 showing text 58 for position 11, and 48 gets the points
        // for the position.
        if (index == 31) {
            return localizedText[index] + soloLapCount;
        }

        if (index == 32) {
            return localizedText[index] + lapCount;
        }

        if (index == 26) {
            return localizedText[index]
                    + (Rider.category == 25 ? getTextUC(33) : getTextUC(34));
        }

        if (index == 37) {
            if (enteringName) {
                return localizedText[index] + playerName + pendingChar;
            }
            return localizedText[index] + playerName;
        }

        if (index == 3) {
            return localizedText[index] + (isSoundEnabled ? getTextUC(4) : getTextUC(6));
        }

        if (index == 45) {
            if (Rider.position == 11) {
                return localizedText[index] + getTextUC(58);
            }
            return localizedText[index] + Rider.position;
        }
        if (index == 46) {
            return localizedText[index] + Rider.position;
        }

        if (index == 48) {
            return localizedText[index] + pointsTable[Rider.position];
        }

        return localizedText[index];
    }

    /**
     * Returns null when the resource is missing or cannot be decoded, after printing the stack
     * trace.
     */
    public static Image loadImage(String fileName) {
        try {
            return Image.createImage("/" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the resource byte by byte into memory and decodes it with DirectUtils.createImage; the
     * splash uses this for intro.jpg.
     */
    public Image loadRawImage(String imgName) {
        byte[] imgData = null;

        try {
            InputStream in = this.getClass().getResourceAsStream("/" + imgName);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (int data = in.read(); data >= 0; data = in.read()) {
                bout.write(data);
            }
            imgData = bout.toByteArray();
        } catch (Exception e) {
        }

        return DirectUtils.createImage(imgData, 0, imgData.length);
    }

    public static String formatTime(long milliseconds) {
        // -1 and 999999 mark empty slots and are shown as text 42. Other values become m:ss.mmm,
        // so 83456 gives "1:23.456" and 5007 gives "0:05.007"; minutes are not padded.
        if (milliseconds != -1 && milliseconds != 999999L) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            if (recordStrBuf == null) {
                recordStrBuf = new StringBuffer();
            }

            calendar.setTime(new Date(milliseconds));
            // The shared buffer is emptied before each use.
            recordStrBuf.delete(0, recordStrBuf.length());

            recordStrBuf.append(calendar.get(Calendar.MINUTE));
            recordStrBuf.append(":");
            String secondStr = Integer.toString(calendar.get(Calendar.SECOND));
            if (secondStr.length() == 1) {
                secondStr = "0" + secondStr;
            }
            recordStrBuf.append(secondStr);

            recordStrBuf.append(".");
            String millisStr = Integer.toString(calendar.get(Calendar.MILLISECOND));
            if (millisStr.length() == 1) {
                millisStr = "00" + millisStr;
            }
            if (millisStr.length() == 2) {
                millisStr = "0" + millisStr;
            }
            recordStrBuf.append(millisStr);

            System.gc();
            return recordStrBuf.toString();
        }
        return getTextUC(42);
    }

    /**
     * Installs a font grid; for abc.png the callers pass 6 by 6 pixel cells, 3 rows and 32
     * columns, which is 96 characters from code 33 onward.
     */
    public static void setFont(Image image, int cWid, int cHig, int rowNum,
            int colNum) {
        fontImage = image;
        charWidth = cWid;
        charHeight = cHig;
        fontRows = rowNum;
        fontColumns = colNum;
    }

    public static int drawText(Graphics graphics, String string, int x, int y,
            int fieldWidth, int fieldHeight, int cursor) {
        // Draws a string in a field with the bitmap font and returns the index where drawing
        // stopped, or 0 when it all fit. A field 128 wide gives 21 characters per line, and a
        // field 30 high gives 5 lines.
        int maxCharsPerLine = fieldWidth / charWidth;
        int remW = fieldWidth - maxCharsPerLine * charWidth;
        int maxLinesY = fieldHeight / charHeight;
        int remH = fieldHeight - maxLinesY * charHeight;
        int lineStartX = 0;
        int charLocationX = 0;
        int charLocationY = y;
        int lineEnd = 0;
        int extraSpacing = 0;
        int lineCounter = 0;

        int index;
        // Stops once more lines are needed than maxLinesY + 1.
        for (index = 0; index < string.length() && lineCounter <= maxLinesY; index++) {
            char printChar = string.charAt(index);
            // These two characters are drawn from font cells 127 and 128.
            if (printChar == '\u00a6') {
                printChar = '\u007f';
            }
            if (printChar == '\u0087') {
                printChar = '\u0080';
            }
            int column;
            switch (alignment) {
            case 4:
                // For alignments 1 to 3 a new line starts every maxCharsPerLine characters. For
                // word wrap a line starts only at index 0 and right after lineEnd, except at the
                // last character.
                column = index == lineEnd + 1 && index < string.length() - 1 ? 0 : index;
                break;
            default:
                column = index % maxCharsPerLine;
                break;
            }
            if (column == 0) {
                switch (alignment) {
                case 1:
                    lineStartX = x;
                    break;
                case 2:
                    lineStartX = x;
                    if (index + maxCharsPerLine >= string.length()) {
                        // Right alignment shifts only the last line; with 21 columns and 2
                        // characters left the shift is (21 - 2) * 6 = 114 pixels.
                        lineStartX += (maxCharsPerLine - (string.length() - index)) * charWidth;
                    }
                    break;
                case 3:
                    lineStartX = x;
                    if (index + maxCharsPerLine >= string.length()) {
                        // The shift binds more loosely than subtraction, so this is (fieldWidth -
                        // remaining * charWidth) / 2; 7 characters in 128 pixels start 43 pixels
                        // in.
                        lineStartX += fieldWidth - (string.length() - index) * charWidth >> 1;
                    }
                    break;
                case 4: {
                    lineStartX = x;
                    // Word wrap skips a leading space, then ends the line at the last space before
                    // the limit and trims trailing spaces. With 5 columns, "GO TO PIT" splits into
                    // "GO TO" and "PIT".
                    index = printChar == ' ' ? index + 1 : index;
                    printChar = string.charAt(index);
                    int limit = index + maxCharsPerLine;
                    if (index + maxCharsPerLine >= string.length()) {
                        limit = string.length() - 1;
                    }
                    lineEnd = limit;
                    if (string.charAt(limit) != ' ') {
                        lineEnd = string.substring(0, limit).lastIndexOf(' ');
                    }
                    for (; string.charAt(lineEnd) == ' ' && lineEnd > index; lineEnd--) {
                    }
                    // When no usable space is found, the line breaks at the hard limit inside the
                    // word.
                    if (lineEnd > limit) {
                        lineEnd = limit;
                        break;
                    }
                    if (index == lineEnd) {
                        lineEnd = limit;
                        break;
                    }
                    if (lineEnd < index) {
                        lineEnd = limit;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // Each new line resets x and, after the first line, moves down one character height.
            if (column == 0) {
                charLocationX = lineStartX;
                if (index > 0) {
                    charLocationY += charHeight;
                    lineCounter++;
                }
            } else if (printChar == ' ') {
                charLocationX = charLocationX + charWidth + extraSpacing;
            } else {
                charLocationX += charWidth;
            }
            // With cursor at -1 no frames are drawn; otherwise every character is framed and the
            // one at cursor is left empty.
            drawChar(graphics, printChar, charLocationX, charLocationY,
                    cursor > -1, index == cursor);
        }
        // text did not fit: mark the cut
        if (index < string.length()) {
            drawChar(graphics, '\u007f', x + fieldWidth - charWidth, charLocationY
                    - charHeight, false, false);
        }

        // The returned index lets a caller continue the text in another field.
        return index < string.length() ? index : 0;
    }

    public static void drawChar(Graphics graphics, char theChar, int x, int y,
            boolean showFrame, boolean hideChar) {
        // The glyph index counts from '!'. 'A' (65) gives 32, which with 32 columns is column 0,
        // row 1. A space gives -1, which places the image entirely to the right of the clip, so
        // nothing shows.
        int glyph = theChar - 33;

        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedW = graphics.getClipWidth();
        int savedH = graphics.getClipHeight();

        // clipRect intersects with the current clip, so a glyph is not drawn outside the caller's
        // clip; the saved clip is restored afterward.
        graphics.clipRect(x, y, charWidth, charHeight);

        // The cursor frame is drawn in white and the previous colour restored.
        if (showFrame) {
            int color = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x - 1, y - 1, charWidth + 2, charHeight + 2);
            graphics.setColor(color);
        }

        if (!hideChar) {
            int xoffset = x - glyph % fontColumns * charWidth;
            int yoffset = y - glyph / fontColumns * charHeight;
            graphics.drawImage(fontImage, xoffset, yoffset, Graphics.TOP
                    | Graphics.LEFT);
        }

        graphics.setClip(savedX, savedY, savedW, savedH);
    }

    public static void loadSounds() throws Exception {
        // Byte length of each tone file /s1.ott to /s7.ott. This must run before stopSounds or
        // playSound, which index the sound array directly.
        short[] sizes = {12, 13, 23, 53, 150, 24, 27};
        Object obj = new Object();
        sound = new Sound[7];
        for (int i = 0; i < 7; i++) {
            InputStream is = obj.getClass().getResourceAsStream("/s" + (i + 1) + ".ott");
            byte[] data = new byte[sizes[i]];
            is.read(data);
            is.close();
            sound[i] = new Sound(data, Sound.FORMAT_TONE);
        }
        System.gc();
    }

    public static void stopSounds() {
        for (int i = 0; i < 7; i++) {
            sound[i].stop();
        }
        currentSound = -1;
    }

    public static void playSound(byte index) {
        if (!isSoundEnabled) {
            return;
        }
        // state 1: the sound is stopped
        if (index != 0 && index != 1 && index == currentSound
                && sound[currentSound].getState() != Sound.SOUND_STOPPED) {
            // Repeating a sound that is still playing leaves it running, except for 0 and 1, which
            // restart on each call.
            return;
        }
        // The previous sound is stopped, after a 20 ms pause, before the new one starts.
        if (currentSound > -1) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
            sound[currentSound].stop();
        }

        // Sound 4 loops, sound 6 plays twice and the others play once.
        if (index > -1 && index < sound.length) {
            if (index == 4) {
                sound[index].play(0); // loops endlessly
            } else if (index == 6) {
                sound[index].play(2);
            } else {
                sound[index].play(1);
            }
        }
        currentSound = index;
    }

    public static byte insertBestTime(long value, byte index,
            String name) {
        byte iRet = -1;

        // Track numbers map to records one higher, so track 0 uses record 1; the points record 34
        // is used as it is.
        if (index != 34) {
            index++;
        }

        syncRecords(false, index);

        String movedName = "";
        long movedValue = 0;

        // Finds the first entry larger than value, so ties keep the older entry ahead. Later
        // entries shift down one row and the last is dropped. Inserting 65 into 50, 60, 70,
        // 999999, ... gives 50, 60, 65, 70, 999999, 999999 and returns 2.
        for (byte b = 0; b < 6; b++) {
            if (iRet != -1) {
                // shift the remaining records down
                String tmpName = bestNames[b];
                long tmpValue = bestTimes[b];
                bestNames[b] = movedName;
                bestTimes[b] = movedValue;
                movedName = tmpName;
                movedValue = tmpValue;
            } else if (bestTimes[b] > value) {
                // Only the in-memory arrays change; the caller saves them with syncRecords when
                // the result is not -1.
                iRet = b;
                movedName = bestNames[b];
                movedValue = bestTimes[b];
                bestNames[b] = name;
                bestTimes[b] = value;
            }
        }
        System.out.println("iRet : " + iRet);
        return iRet;
    }

    static void syncRecords(boolean doSave, int index) {
        // the 40 category keeps its records in separate slots
        if (Rider.category == 40) {
            // For category 40, track records 1 to 16 become 17 to 32, points 34 becomes 35 and
            // season 36 becomes 37, so the two categories keep separate records. Record 33 holds
            // the settings.
            if (index < 17) {
                index += 16;
            }
            if (index == 34 || index == 36) {
                index++;
            }
        }

        int quantity;
        // Records 36 and 37 hold 16 longs with no names; every other record holds 6 pairs of a
        // long and a UTF name.
        if (index != 36 && index != 37) {
            quantity = 6;
        } else {
            quantity = 16;
        }

        if (doSave) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
                for (int i = 0; i < quantity; i++) {
                    dos.writeLong(bestTimes[i]);
                    if (index != 36 && index != 37) {
                        dos.writeUTF(bestNames[i]);
                    }
                }

                accessRecordStore(true, index, bos.toByteArray());
                dos.close();
                bos.close();
                return;
            } catch (Exception e) {
            }
        } else {
            // The arrays are cleared before reading, so null afterward means no readable record.
            // For records 36 and 37 bestNames remains an array of nulls.
            bestTimes = null;
            bestNames = null;

            byte[] data = accessRecordStore(false, index, null);
            if (data == null) {
                return;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                bestTimes = new long[quantity];
                bestNames = new String[quantity];

                for (int i = 0; i < quantity; i++) {
                    bestTimes[i] = dis.readLong();
                    if (index != 36 && index != 37) {
                        bestNames[i] = dis.readUTF();
                    }
                }
                dis.close();
                bis.close();
                return;
            } catch (Exception e) {
                bestNames = null;
                bestTimes = null;
            }
        }
    }

    void syncSettings(boolean save) {
        if (save) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // Record 33 layout: two booleans, three bytes, then the name as UTF.
                dos.writeBoolean(firstTimeStartup);
                dos.writeBoolean(isSoundEnabled);
                dos.writeByte(Rider.category);
                dos.writeByte(soloLapCount);
                dos.writeByte(lapCount);
                dos.writeUTF(playerName);

                accessRecordStore(true, 33, bos.toByteArray());
                dos.close();
                bos.close();
            } catch (Exception e) {
            }
        } else {
            // The current values are kept so a failed read restores them. On first run record 33
            // holds a single byte, so the read fails and the defaults stay.
            boolean firstTimeStartupTmp = firstTimeStartup;
            boolean isSoundEnabledTmp = isSoundEnabled;
            byte categoryTmp = Rider.category;
            byte soloLapCountTmp = soloLapCount;
            byte lapCountTmp = lapCount;
            String playerNameTmp = playerName;
            try {
                byte[] data = accessRecordStore(false, 33, null);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                firstTimeStartup = dis.readBoolean();
                isSoundEnabled = dis.readBoolean();
                Rider.category = dis.readByte();
                soloLapCount = dis.readByte();
                lapCount = dis.readByte();
                playerName = dis.readUTF();
                dis.close();
                bis.close();
            } catch (Exception e) {
                firstTimeStartup = firstTimeStartupTmp;
                isSoundEnabled = isSoundEnabledTmp;
                Rider.category = categoryTmp;
                soloLapCount = soloLapCountTmp;
                lapCount = lapCountTmp;
                playerName = playerNameTmp;
            }
        }
    }

    static byte[] accessRecordStore(boolean save, int recordNumber, byte[] data) {
        byte[] result = null;

        try {
            // Each access opens and closes the store. setRecord needs the record to exist already,
            // which addRecord ensures; on any failure the result is null.
            recordStore = RecordStore.openRecordStore("EveryThing", true);

            if (save) {
                recordStore.setRecord(recordNumber, data, 0, data.length);
            } else {
                result = recordStore.getRecord(recordNumber);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
        System.gc();
        return result;
    }

    public byte[] createEmptyRecord(int index) {
        byte[] tmp = null;
        String tmpName = " ";
        // 999999 and " " mark an empty slot that formatTime and the list drawing recognise.
        long tmpValue = 999999L;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            int quantity;
            if (index != 36 && index != 37) {
                quantity = 6;
            } else {
                quantity = 16;
            }
            for (int i = 0; i < quantity; i++) {
                dos.writeLong(tmpValue);
                if (index != 36 && index != 37) {
                    dos.writeUTF(tmpName);
                }
            }
            tmp = bos.toByteArray();
            dos.close();
            bos.close();
            return tmp;
        } catch (Exception e) {
        }
        return tmp;
    }

    public void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
            statusText = "";
        }
    }

    public void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("EveryThing", true);

            // More than 37 records means the layout is not recognised, so the store is deleted and
            // recreated empty. Exactly 37 means it is ready; fewer are completed by addRecord
            // during the splash.
            if (recordStore.getNumRecords() > 37) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("EveryThing");
                recordStore = RecordStore.openRecordStore("EveryThing", true);
            }
            if (recordStore.getNumRecords() == 37) {
                storeReady = true;
            }
        } catch (Exception e) {
            // On failure the store is marked ready, so the splash does not wait forever.
            storeReady = true;
        }

        statusText = "";
    }

    // creates one missing record per call until the store holds all 37
    public void addRecord() {
        if (storeReady) {
            return;
        }

        // Slots 1 and 34 get a fresh six-entry record, 33 a single byte and 36 a sixteen-entry
        // record. Every other slot reuses the previous buffer: slots 2 to 32 copy slot 1, 35
        // copies 34 and 37 copies 36. This holds only when slots are created in order from 1.
        if (recordSlotIndex != 1 && recordSlotIndex != 34) {
            if (recordSlotIndex == 33) {
                buffer = new byte[1];
                buffer[0] = 0;
            } else if (recordSlotIndex == 36) {
                buffer = createEmptyRecord(36);
            }
        } else {
            buffer = createEmptyRecord(1);
        }

        try {
            // addRecord assigns the next record ID, which matches recordSlotIndex as long as the
            // store started empty.
            recordStore.addRecord(buffer, 0, buffer.length);
            if (recordStore.getNumRecords() == 37) {
                storeReady = true;
            }
            statusText = statusText + ".";
        } catch (Exception e) {
            storeReady = true;
        }
        recordSlotIndex++;
    }

    public void pauseGameState() {
        // Pauses only a race in progress. It saves the clocks so resumeGameState can shift them.
        if (paused) {
            return;
        }
        if (mainMenu) {
            return;
        }
        paused = true;
        pauseStartTime = System.currentTimeMillis();
        stopSounds();
        savedStartTime = RaceTrack.startTime;
        savedLapStart = RaceTrack.lapStart;
        savedRaceTime = currentRidersTime;
    }

    public void resumeGameState() {
        paused = false;
        if (!mainMenu) {
            // Before the lights finish, the race clock has not started and the lights wait on
            // their own, so nothing is shifted.
            if (!startLights) {
                // shift the race clocks by the time spent paused
                pausedTime = System.currentTimeMillis() - pauseStartTime;
                // Moves the clocks forward by the pause; a start time of 10000 with a 3000 ms
                // pause becomes 13000, so the elapsed time leaves the pause out.
                RaceTrack.startTime = savedStartTime + pausedTime;
                RaceTrack.lapStart = savedLapStart + pausedTime;
                RaceTrack.currentTime = System.currentTimeMillis();
                RaceTrack.lastUpdate = System.currentTimeMillis();
                pauseStartTime = 0;
            }
        } else {
            playSound((byte) 4);
        }
        // Restarts the loop in case it stopped while paused.
        display.callSerially(this);
    }

    /**
     * Called when the device hides the canvas; pauses the race.
     */
    public void hideNotify() {
        // Stops the loop and pauses a race when the device hides the canvas.
        if (hiding) {
            return;
        }
        midRunning = false;
        pauseGameState();
        hiddenByDevice = true;
        hiding = true;
    }

    /**
     * Called when the canvas is shown again after being hidden.
     */
    public void showNotify() {
        if (!hiddenByDevice) {
            return;
        }
        // The race stays paused until the player resumes it; menus get their music back after 400
        // ms.
        midRunning = true;
        if (mainMenu) {
            try {
                Thread.sleep(400);
            } catch (Exception e) {
            }
            playSound((byte) 4);
        }
        hiddenByDevice = false;
        hiding = false;
        // Calling run directly issues a repaint, and that paint schedules the next run again.
        run();
    }
}
