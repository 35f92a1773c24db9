/*
 * Runs a falling-pair block puzzle on a MIDP Canvas. Pairs drop into a six-by-ten well, groups of
 * four or more same-coloured blocks clear, hanging blocks settle, and garbage arrives on a timer.
 * Scores go into a five-entry chart kept in a RecordStore and can be uploaded. A thread started by
 * start drives run, which on each due tick polls KeyState, calls update for input and updateState
 * for the phase held in currentState, then repaints so paint draws that phase. Each phase is a
 * small sub-machine: its enter or start method sets state 0, or 80 with ENTER_TRIGGER, and its
 * update method returns true on reaching 100.
 */
package zenradex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Milliseconds per frame handed to FrameTimer.setInterval; run performs one update, state step
     * and repaint for each tick FrameTimer reports.
     */
    static final int FRAME_MS = 25;
    // placeholder: game id at the score service
    public static int serviceId = 0;
    /**
     * Read in updateUpload state 20: when false, confirming the chart skips the upload prompt and
     * goes straight to closing the screen.
     */
    public static boolean uploadEnabled = true;
    private ZenraDex app;
    static KeyState ka;
    static Painter graphicsBuffer;
    static SoundPlayer snd;
    static FrameTimer fpsTimer;
    static ScoreUploader su;
    Random random = new Random();
    /**
     * Top-level phase: 0 load and title, 10 wait for the menu to close, 18 start banner, 20 pair
     * falling, 40 garbage, 50 locking, 55 top check, 70 settling, 80 group scan, 81 clearing, 100
     * between pieces, 1000 game over, 2000 continue prompt, 3000 chart and upload, 9999 ending.
     * update and paint branch on it as well as updateState.
     */
    private int currentState = 0;
    private int nextState = 0;
    /**
     * Set true by keyPressed and false by keyReleased, so it reflects only the last key event, not
     * whether any key is still held.
     */
    boolean lastKeyState;
    int[] temp10 = new int[10];
    /**
     * Passing SELECT_TRIGGER, or any value other than ENTER_TRIGGER, to an enter or start method
     * begins its sub-machine at state 0; ENTER_TRIGGER jumps to state 80 so the phase ends two
     * updates later, and for openMenu it closes the menu instead.
     */
    public static int SELECT_TRIGGER = 1;
    public static int ENTER_TRIGGER = 8;
    GameData data = new GameData();
    private Image[] imgStart = new Image[2];
    private Image imgMenuBg;
    private Image[] imgGameBg = new Image[1];
    private Image imgBall;
    private Image[] imgBounce = new Image[6];
    private Image imgBounceError;
    private Image[] imgParticle = new Image[3];
    private Image[] imgLabel = new Image[5];
    /**
     * Denominator of the loading bar. loadAssets sets it to 18, the number of load steps it
     * counts, so the bar ends exactly full.
     */
    int totalImages = 10;
    /**
     * Incremented once per image slot in loadAssets, including the slot left null, and read by
     * drawSplash during paint to pick the splash stage and the bar length.
     */
    int loadProgress = 0;
    boolean imagesLoaded = false;
    boolean flag4 = false;
    /**
     * Set by pause and not cleared in this class; while it is true the quit entries of both menus
     * do nothing.
     */
    boolean appPaused = false;
    /**
     * Set only by the pause variant of openMenu, and cleared when any menu closes or startLevel
     * runs.
     */
    boolean playFrozen = false;
    /**
     * Mirrors the sound switch shown in both menus; toggleMusic flips it together with the
     * SoundPlayer.
     */
    boolean musicOn = true;
    /**
     * While true, update drives only the menu and paint draws only the menu, whatever currentState
     * holds.
     */
    boolean menuOpen = false;
    static final String[] RANK_NAMES = {"1 天才", "2 大師", "3 名人", "4 專家", "5 高手"};
    /**
     * chartScores, chartLevels and chartNames are parallel five-entry arrays with rank 0 first.
     * The defaults descend, insertScore keeps that order by shifting entries down, and saveScores
     * and loadScores read and write all three together. chartLevels hold level + 1, the number
     * shown on screen.
     */
    static int[] chartScores = {32000, 26000, 15000, 9000, 3000};
    static int[] chartLevels = {9, 7, 5, 4, 2};
    static String[] chartNames = {"天才", "大師", "名人", "專家", "高手"};
    /**
     * One cell is 13 px wide and 12 px high. Pixel positions such as curX, curY and dropY are
     * board column * 13 and board row * 12, and dividing by 13 and 12 turns them back into board
     * indices.
     */
    private static final int CELL_WIDTH = 13;
    private static final int CELL_HEIGHT = 12;
    /**
     * Smallest connected same-colour group that clearGroup removes and that earns the group bonus
     * in updateClear.
     */
    private static final int MIN_GROUP = 4;
    private static final int PIECE_SIZE = 3;
    private static final int BOARD_WIDTH = 82;
    private static final int BOARD_HEIGHT = 111;
    private static final int COLUMNS = 6;
    private static final int ROWS = 10;
    /**
     * Negative markers stored in the board border. WALL_TOP is the largest of them, so
     * clearBoard's test board > WALL_TOP matches every playable cell and leaves all four walls
     * alone. Being non-zero, the walls stop movement in collides and collidesAt just as blocks do.
     */
    private static final int WALL_TOP = -100;
    private static final int WALL_BOTTOM = -200;
    private static final int WALL_LEFT = -300;
    private static final int WALL_RIGHT = -400;
    // playfield with a border of wall markers around the 10 x 6 interior
    private int[][] board = {{-100, -100, -100, -100, -100, -100, -100, -100}, {-300, 0, 0, 0, 0, 0, 0, -400},
        {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400},
        {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400},
        {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400}, {-300, 0, 0, 0, 0, 0, 0, -400},
        {-200, -200, -200, -200, -200, -200, -200, -200}};
    /**
     * Cells marked by the current floodFill; clearGroup resets it before each fill.
     */
    private int floodCount = 0;
    /**
     * Working copy of the interior used by floodFill: row r, column c here is board row r + 1,
     * column c + 1, and only rows 0 to 9 are used.
     */
    private int[][] floodGrid = new int[11][6];
    private int dropCount = 0;
    /**
     * Blocks lifted off the board to fall together, indexed like floodGrid. dropX and dropY give
     * the pixel position of its cell 0,0, so at dropY 12 every block sits exactly where it was
     * lifted from.
     */
    private int[][] fallGrid = new int[11][6];
    /**
     * dropX stays 13 (board column 1); dropY grows by 12 per step as the lifted blocks move down
     * one row at a time.
     */
    private int dropX = 13;
    private int dropY = 12;
    /**
     * True once any group has cleared since the current pair landed; state 80 uses it to skip the
     * drop setup and the pause before the next pair, and state 100 resets it.
     */
    boolean cleared = false;
    /**
     * Coloured cells removed by the last clearGroup; garbage taken with them is not counted.
     */
    private int clearCount = 0;
    /**
     * Clears in the current chain, counted by updateClear and turned into a bonus in state 100
     * once it reaches two.
     */
    private int comboCount = 0;
    /**
     * Snapshot of what the last clearGroup removed, for drawClear: the colour value of each
     * cleared cell, or GARBAGE for garbage taken alongside.
     */
    private int[][] clearedGrid = new int[11][6];
    private static final int GARBAGE = 99;
    /**
     * 39 / 13 = 3 and 12 / 12 = 1, so a new pair's centre starts in board column 3, row 1, and its
     * upper cell overlaps the top wall row.
     */
    private static final int START_X = 39;
    private static final int START_Y = 12;
    /**
     * Number of colours nextPiece rolls from, giving values 1 to colorCount; loaded from
     * GameData.levelTable.
     */
    private int colorCount = 2;
    /**
     * Percent chance that both cells of a new pair share a colour: nextPiece tests randomInt(100)
     * < pairChance, so 1 gives a 1-in-100 forced match on top of any ordinary random match.
     */
    private int pairChance = 1;
    /**
     * garbageInterval reloads garbageTimer whenever garbage is entered; garbageTimer counts down
     * once per frame in state 20; garbageMax is the most blocks one drop can bring, and 0 turns
     * garbage off.
     */
    private int garbageInterval = 0;
    private int garbageTimer = 0;
    private int garbageMax = 0;
    /**
     * 3 x 3 grid of the falling pair: [1][1] holds the centre colour and the second colour sits in
     * one of its four neighbours chosen by rotation; every other cell is 0.
     */
    private int[][] curPiece = {{0, 2, 0}, {0, 1, 0}, {0, 0, 0}};
    /**
     * curColors[0] is the centre colour and curColors[1] the one that turns round it.
     */
    private int[] curColors = {1, 2};
    /**
     * Pixel position of the pair's centre: board column curX / 13 and row curY / 12. curX moves
     * only in steps of 13, while curY sinks 2 px at a time, so between rows the row index rounds
     * down.
     */
    private int curX = START_X;
    private int curY = START_Y;
    /**
     * Frames between gravity steps, capped at 12 by setupLevel; fallTimer counts down to the next
     * step and nextPiece reloads it.
     */
    private int fallDelay = 0;
    private int fallTimer = 0;
    /**
     * Direction 0 to 3 of the second cell as rotatePiece reads it: up, right, down, left.
     */
    private int rotation = 0;
    /**
     * Frames updateLock waits before writing the pair into the board.
     */
    private int lockDelay = 1;
    private int lockTimer = 1;
    /**
     * Column and row, within the 3 x 3 grid, of the cell that touched; set by startLock from the
     * collides code.
     */
    private int landOffsetX = -1;
    private int landOffsetY = -1;
    /**
     * Preview pair rolled by nextPiece and promoted to curColors on its next call.
     */
    private int[][] nextPieceGrid = {{0, 4, 0}, {0, 3, 0}, {0, 0, 0}};
    private int[] nextColors = {3, 4};
    private PieceState piece = new PieceState();
    /**
     * One animation Cursor per interior cell, at index row * 6 + column with both counted from the
     * interior's top left; created by initCells.
     */
    int cellCount = 66;
    int cellIndex = 0;
    private Cursor[] cellArray = new Cursor[66];
    /**
     * Zero-based index into the GameData tables; screens and the chart show level + 1.
     */
    int level = 0;
    int totalLevel = 10;
    /**
     * chartOpen guards saveScores and loadScores; it is true only between a successful openChart
     * and closeChart.
     */
    static boolean chartOpen = false;
    static RecordStore chartStore;
    static int chartRecordId;
    int introState = 0;
    int introX = 0;
    int introY = 0;
    int scoreState = 0;
    int scoreX = 0;
    int scoreY = 0;
    int gameOverState = 0;
    int gameOverX = 0;
    int gameOverY = 0;
    int endState = 0;
    int endX = 0;
    int endY = 0;
    int continueState = 0;
    int continueX = 0;
    int continueY = 0;
    /**
     * 0 selects Yes and 1 selects No in the continue prompt.
     */
    int continueChoice = 0;
    int uploadState = 0;
    int uploadX = 0;
    int uploadY = 0;
    /**
     * Chart row of the score placed on this visit to the chart screen, or -1. It decides whether a
     * row is highlighted, whether the table is reloaded on entry and whether it is saved on exit.
     */
    int rankIndex = -1;
    int uploadChoice = 0;
    /**
     * Three lines shown in upload states 34 and 35: a heading and two message lines.
     */
    String[] uploadMessages = {"<連線中...>", "分數上傳中", "請稍待片刻"};
    /**
     * titleMenu picks the five-item title menu or the six-item pause menu. menuState is 0 for the
     * title screen, 20 for the item list, 50 for help, 70 for the chart and 80 to start play;
     * menuCursor is kept within 0 to menuCount - 1.
     */
    boolean titleMenu = true;
    int menuState = 0;
    int menuCount = 5;
    int menuCursor = 0;
    int lockState = 0;
    int lockX = 0;
    int lockY = 0;
    int dropState = 0;
    int clearState = 0;
    int effectX = 0;
    int effectY = 0;
    int targetX = 0;
    int targetY = 0;
    /**
     * Countdown and current frame of the particle animation that drawClear advances while
     * painting.
     */
    int animTimer = 2;
    int animFrame = 0;
    int garbageState = 0;
    int sweepCount = 0;

    public GameCanvas(ZenraDex mb) {
        app = mb;
        // Painter receives the canvas size and whether the canvas is not double-buffered; the size
        // is read once here.
        Painter.init(getWidth(), getHeight(), !isDoubleBuffered());

        try {
            // Slot -1 has no sound. SoundPlayer.create falls back to a silent player, so snd is
            // never null; a track that fails to load is only logged.
            int[] soundIds = {0, 1, 2, 3, 4, -1, 6, 7, -1, -1, 10, -1, 12, 13, 14, 15, 16, -1, -1, -1};
            snd = SoundPlayer.create(2);
            snd.setPattern(soundIds);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Input state and the frame clock are reset before any loop runs, and the two splash logos
        // are loaded here so drawSplash can show them before loadAssets starts.
        KeyState.clearAll();
        FrameTimer.restart();
        FrameTimer.setInterval(FRAME_MS);
        currentState = 0;
        imgStart[0] = KeyState.loadImage("/image/logo.png");
        imgStart[1] = KeyState.loadImage("/image/mugelogo.png");
    }

    /**
     * Each call starts a further thread running the same loop over the shared state.
     */
    public void start() {
        KeyState.clearFlags();
        startThread();
        repaint();
    }

    public void stop() {
    }

    /**
     * Marks the app as paused, idles the frame clock and silences sound; the game state itself is
     * kept as it is.
     */
    public void pause() {
        appPaused = true;
        FrameTimer.idle();
        snd.reset();
        Painter.noop();
    }

    synchronized void startThread() {
        new Thread(this).start();
    }

    synchronized void onStop() {
    }

    /**
     * Loops forever on the thread from startThread. When FrameTimer reports a due tick, one whole
     * frame runs and the loop checks again at once without sleeping; otherwise it sleeps for the
     * time FrameTimer says remains.
     */
    public void run() {
        while (true) {
            FrameTimer.update();

            if (FrameTimer.consumeTick()) {
                // KeyState is refreshed before update reads it and flushChanged runs last, after
                // the frame has been painted, so update, updateState and paint all see the same
                // key changes.
                KeyState.updateAll(FrameTimer.getNow());
                update();
                updateState();
                flushFrame();
                KeyState.flushChanged();
                continue;
            }

            try {
                Thread.sleep(FrameTimer.getRemaining());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The five directional and fire actions are recorded under their game-action codes and every
     * other key under its raw key code, so KeyState holds both kinds in one table and update and
     * updateMenu query both.
     */
    public void keyPressed(int i) {
        lastKeyState = true;
        int gameAction = getGameAction(i);

        if (gameAction == GameCanvas.UP
                || gameAction == GameCanvas.DOWN
                || gameAction == GameCanvas.LEFT
                || gameAction == GameCanvas.RIGHT
                || gameAction == Canvas.FIRE) {
            KeyState.setPressed(gameAction, true);
        } else {
            KeyState.setPressed(i, true);
        }
    }

    /**
     * Mirrors keyPressed but records a change rather than a press, with the same choice between
     * game-action and raw key code.
     */
    public void keyReleased(int i) {
        lastKeyState = false;
        int gameAction = getGameAction(i);

        if (gameAction == GameCanvas.UP
                || gameAction == GameCanvas.DOWN
                || gameAction == GameCanvas.LEFT
                || gameAction == GameCanvas.RIGHT
                || gameAction == Canvas.FIRE) {
            KeyState.setChanged(gameAction, true);
        } else {
            KeyState.setChanged(i, true);
        }
    }

    /**
     * Opens or creates the store named Chart. A new, empty store gets the current in-memory table
     * written as its first record, which is what loadScores later finds. If opening fails,
     * chartOpen keeps its old value and nothing else happens.
     */
    public static void openChart() {
        try {
            chartStore = RecordStore.openRecordStore("Chart", true);
            chartOpen = true;

            if (chartStore.getSize() == 0) {
                saveScores();
            }
        } catch (Exception e) {
        }
    }

    public static void closeChart() {
        try {
            chartStore.closeRecordStore();
            chartOpen = false;
        } catch (Exception e) {
        }
    }

    /**
     * Each call appends a new record rather than replacing one. The record holds five entries of
     * int score, int level and a modified-UTF-8 name in rank order; errors are swallowed and leave
     * the in-memory table unchanged.
     */
    public static void saveScores() {
        if (!chartOpen) {
            return;
        }

        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            for (int i = 0; i < 5; ++i) {
                dataoutputstream.writeInt(chartScores[i]);
                dataoutputstream.writeInt(chartLevels[i]);
                dataoutputstream.writeUTF(chartNames[i]);
            }

            byte[] abyte0 = bytearrayoutputstream.toByteArray();
            // chartRecordId receives the id just added; loadScores finds the newest record through
            // getNextRecordID instead.
            chartRecordId = chartStore.addRecord(abyte0, 0, abyte0.length);
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record whose id is one below getNextRecordID, the one saveScores added last, so
     * the layout must match saveScores field for field. If reading fails part-way, entries already
     * read stay replaced and the rest keep their previous values.
     */
    public static void loadScores() {
        if (!chartOpen) {
            return;
        }

        try {
            byte[] abyte0 = chartStore.getRecord(chartStore.getNextRecordID() - 1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

            for (int i = 0; i < 5; ++i) {
                chartScores[i] = datainputstream.readInt();
                chartLevels[i] = datainputstream.readInt();
                chartNames[i] = datainputstream.readUTF();
            }

            bytearrayinputstream.close();
            datainputstream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the game thread from updateState state 0 and from resetGame; after the first full
     * run it returns at once.
     */
    void loadAssets() {
        if (imagesLoaded) {
            return;
        }

        // The repaint and short sleep give paint a chance to show the splash before loading
        // starts.
        repaint();

        try {
            Thread.sleep(45L);
        } catch (Exception e) {
        }

        // 18 = 6 block sheets + error block + 5 label slots + 3 particle sheets + ball + menu
        // background + 1 game background, the number of ++loadProgress steps below.
        totalImages = 18;

        int i;

        for (i = 0; i < 6; ++i) {
            imgBounce[i] = KeyState.loadImage("/image/BB/" + i + ".png");
            ++loadProgress;
            repaint();
        }

        imgBounceError = KeyState.loadImage("/image/BB/err.png");
        ++loadProgress;
        repaint();
        imgLabel[0] = KeyState.loadImage("/image/TXT/start.png");
        ++loadProgress;
        repaint();
        // Label slot 1 has no image, but the step is still counted so the bar stays in proportion.
        imgLabel[1] = null;
        ++loadProgress;
        repaint();
        imgLabel[2] = KeyState.loadImage("/image/TXT/finish.png");
        ++loadProgress;
        repaint();
        imgLabel[3] = KeyState.loadImage("/image/TXT/gameover.png");
        ++loadProgress;
        repaint();
        imgLabel[4] = KeyState.loadImage("/image/TXT/chart.png");
        ++loadProgress;
        repaint();

        for (i = 0; i < 3; ++i) {
            imgParticle[i] = KeyState.loadImage("/image/EFT/" + i + ".png");
            ++loadProgress;
            repaint();
        }

        imgBall = KeyState.loadImage("/image/player.png");
        ++loadProgress;
        repaint();
        imgMenuBg = KeyState.loadImage("/image/open.png");
        ++loadProgress;
        repaint();

        for (i = 0; i < 1; ++i) {
            imgGameBg[i] = KeyState.loadImage("/image/BACK/" + i + ".png");
            ++loadProgress;
            repaint();
        }

        // These come after the images and in this order: initCells must create the Cursors before
        // setupLevel(0), which it calls, walks cellArray. imagesLoaded is set last, so paint keeps
        // drawing the splash until the board is ready.
        clearBoard();
        initPiece();
        initCells();
        imagesLoaded = true;
    }

    public boolean assetsReady() {
        return imagesLoaded;
    }

    void drawSplash() {
        // Below 10 steps the first splash logo is shown. After that the loading bar fills 120 *
        // loadProgress / totalImages px. Example: at 9 of 18 steps the red fill spans 60 px.
        if (loadProgress < 10) {
            Painter.fillRect(0, 0, Painter.width, Painter.height, Painter.rgb(255, 255, 255));
            if (imgStart[1] != null) {
                Painter.drawImage(imgStart[1], (Painter.width - imgStart[1].getWidth()) / 2, (Painter.height - imgStart[1].getHeight()) / 3);
                Painter.drawText("www.logo-studio.example", 5, (Painter.height - imgStart[1].getHeight()) / 3 + imgStart[1].getHeight(), Painter.rgb(0, 0, 0));
            }
            return;
        } else {
            Painter.fillRect(0, 0, Painter.width, Painter.height, 0);

            if (imgStart[0] != null) {
                Painter.drawImage(imgStart[0], (Painter.width - imgStart[0].getWidth()) / 2, (Painter.height - imgStart[0].getHeight()) / 4);
            }

            Painter.drawOutlinedText("星 海 遊 戲 工 作 室", 15, (Painter.height - 40) / 4 + 40, Painter.rgb(255, 255, 255), Painter.rgb(255, 0, 0));
            Painter.drawOutlinedText("www.game-studio.example", 0, (Painter.height - 40) / 4 + 40 + 15, Painter.rgb(255, 255, 255), Painter.rgb(255, 0, 0));

            // loading progress bar
            int i = (Painter.width - 120) / 2;
            int j = Painter.height - 28;

            // The rectangle arguments are opposite corners: a black frame one pixel larger than
            // the 120 x 6 yellow track, then the red fill inset by one pixel.
            Painter.fillRect(i - 1, j - 1, i + 120 + 1, j + 6 + 1, Painter.rgb(0, 0, 0));
            Painter.fillRect(i, j, i + 120, j + 6, Painter.rgb(255, 255, 0));
            Painter.fillRect(i + 1, j + 1, i + 120 * loadProgress / totalImages - 1, j + 6 - 1, Painter.rgb(255, 0, 0));
        }
    }

    /**
     * Returns 0 to i - 1 by taking nextInt modulo i and flipping a negative result; the
     * remainder's magnitude is always below i, so negation cannot overflow. Example: i = 6 and
     * nextInt -13 give -13 % 6 = -1, returned as 1. An i of 0 or less acts as 1 and always yields
     * 0.
     */
    public int randomInt(int i) {
        if (i <= 0) {
            i = 1;
        }

        int j = random.nextInt() % i;

        if (j < 0) {
            j = -j;
        }

        return j;
    }

    void drawNumber(int i, int j, int k, int l) {
        Painter.drawOutlinedText(String.valueOf(k), i, j, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
    }

    void drawScore(int i, int j) {
        // centre the score in a six-digit field
        int k = (6 - String.valueOf(piece.score).length()) / 2;

        // Java division truncates, so seven digits still give 0 and only eight or more give a
        // negative shift, clamped here. Example: 1234 has 4 digits, so k = 1 and the number starts
        // 10 px right of i.
        if (k < 0) {
            k = 0;
        }

        drawNumber(i + k * 10, j, piece.score, 0);
    }

    void drawLevel(int i, int j) {
        Painter.drawOutlinedText(String.valueOf(level + 1), i, j, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
    }

    /**
     * Adds one per frame while a pair falls (state 20), saturating at 65535; updateScore later
     * counts this value down.
     */
    void bumpOffset() {
        piece.offset += 1;
        if (piece.offset >= 65535) {
            piece.offset = 65535;
        }
    }

    boolean isOffsetZero() {
        return piece.offset <= 0;
    }

    /**
     * Arms the start banner; ENTER_TRIGGER skips its timed wait.
     */
    void enterIntro(int i) {
        if (i == ENTER_TRIGGER) {
            introState = 80;
            return;
        }
        introState = 0;
    }

    /**
     * State 0 resets the banner position, plays a sound and starts a 15-tick timer; 20 waits for
     * it; 80 and 100 take two more calls. On returning true it rewinds to 0, which matters because
     * the continue path enters state 18 without calling enterIntro.
     */
    boolean updateIntro() {
        switch (introState) {
            case 0:
                introX = 0;
                introY = 0;
                snd.placeAt(2, 1);
                FrameTimer.startTimer(15);
                introState = 20;
                break;
            case 20:
                if (!FrameTimer.isRunning()) {
                    introState = 80;
                }
                break;
            case 80:
                introState = 100;
                break;
            case 100:
                introState = 0;
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Centres label 0 across the screen, 50 px down, shifted by introX and introY.
     */
    void drawStart() {
        if (imgLabel[0] == null) {
            return;
        }

        int x = introX + (Painter.width - imgLabel[0].getWidth()) / 2;
        int y = introY + 50;

        Painter.drawImage(imgLabel[0], x, y);
    }

    void enterScore(int i) {
        if (i == ENTER_TRIGGER) {
            scoreState = 80;
            return;
        }
        snd.placeAt(3, 1);
        scoreState = 0;
    }

    boolean updateScore() {
        switch (scoreState) {
            case 0:
                scoreX = 0;
                scoreY = 0;
                scoreState = 20;
                break;
            case 20:
                // Counts the offset down 30 per frame while adding 20 per frame to the score. When
                // it bottoms out, the bonus is added once and then cleared.
                piece.offset -= 30;
                piece.score += 20;
                // Example: offset 100, score 0, bonus 1000 give offset/score 70/20, 40/40, 10/60,
                // then -20 clamps to 0 and the score becomes 80 + 1000 = 1080 with the bonus
                // cleared.
                if (piece.offset <= 0) {
                    piece.offset = 0;
                    piece.score += piece.bonus;
                    piece.bonus = 0;
                    FrameTimer.startTimer(30);
                    scoreState = 30;
                }
                break;
            case 30:
                if (!FrameTimer.isRunning()) {
                    scoreState = 80;
                }
                break;
            case 80:
                scoreState = 100;
                break;
            case 100:
                scoreState = 0;
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws a 120 x 100 panel centred across and a quarter of the way down, holding the finish
     * label, the remaining bonus and the total, so the count-down in updateScore is visible.
     */
    void drawScorePanel() {
        int i = (Painter.width - 120) / 2;
        int j = (Painter.height - 100) / 4;
        int k = scoreX + i;
        int l = scoreY + j;

        Painter.fillRect(k, l, k + 120, l + 100, Painter.rgb(48, 59, 120));
        Painter.drawRect(k, l, k + 120, l + 100, Painter.rgb(174, 249, 255));
        i = (Painter.width - imgLabel[2].getWidth()) / 2;
        j = (Painter.height - 100) / 4 + 10;
        k = scoreX + i;
        l = scoreY + j;
        Painter.drawImage(imgLabel[2], k, l);
        Painter.drawOutlinedText("額外加分：" + piece.bonus, k + 10, l + 40, Painter.rgb(255, 255, 0), Painter.rgb(253, 120, 1));
        Painter.drawOutlinedText("總    分：" + piece.score, k + 10, l + 60, Painter.rgb(255, 255, 0), Painter.rgb(253, 120, 1));
    }

    void enterGameOver(int i) {
        if (i == ENTER_TRIGGER) {
            gameOverState = 80;
            return;
        }
        snd.placeAt(4, 1);
        gameOverState = 0;
    }

    /**
     * Holds the game-over picture for a 60-tick timer, then returns true; like updateIntro it
     * rewinds to 0 when it does.
     */
    boolean updateGameOver() {
        switch (gameOverState) {
            case 0:
                gameOverX = 0;
                gameOverY = 0;
                FrameTimer.startTimer(60);
                gameOverState = 20;
                break;
            case 20:
                if (!FrameTimer.isRunning()) {
                    gameOverState = 80;
                }
                break;
            case 80:
                gameOverState = 100;
                break;
            case 100:
                gameOverState = 0;
                return true;
            default:
                break;
        }

        return false;
    }

    void drawGameOver() {
        int i = gameOverX + (Painter.width - imgLabel[3].getWidth()) / 2;
        int j = gameOverY + (Painter.height - imgLabel[3].getHeight()) / 2;
        Painter.drawImage(imgLabel[3], i, j);
    }

    void enterEnd(int i) {
        if (i == ENTER_TRIGGER) {
            endState = 80;
            return;
        }
        snd.placeAt(3, 1);
        endState = 0;
    }

    /**
     * Unlike the intro and game-over machines, state 100 is kept after returning true, so every
     * later call also returns true until enterEnd resets it.
     */
    boolean updateEnd() {
        switch (endState) {
            case 0:
                endX = 0;
                endY = 0;
                FrameTimer.startTimer(30);
                endState = 20;
                break;
            case 20:
                if (!FrameTimer.isRunning()) {
                    endState = 80;
                }
                break;
            case 80:
                endState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    void drawEnd() {
        int i = (Painter.width - 120) / 2;
        int j = (Painter.height - 80) / 2;
        int k = endX + i;
        int l = endY + j;

        Painter.fillRect(k, l, k + 120, l + 80, Painter.rgb(48, 59, 120));
        Painter.drawRect(k, l, k + 120, l + 80, Painter.rgb(174, 249, 255));
        i = (Painter.width - imgLabel[2].getWidth()) / 2;
        j = (Painter.height - imgLabel[2].getHeight()) / 2;
        k = scoreX + i;
        l = scoreY + j;
        Painter.drawImage(imgLabel[2], k, l - 15);
        Painter.drawShadowText("THE END....", k + 10, l + 20, Painter.rgb(255, 0, 0), Painter.rgb(48, 59, 120));
    }

    void enterContinue(int i) {
        if (i == ENTER_TRIGGER) {
            continueState = 80;
            return;
        }
        continueChoice = 0;
        scoreState = 0;
    }

    /**
     * Runs from update while currentState is 2000, before updateContinue in updateState, and takes
     * input only once updateContinue has moved the state from 0 to 20. The keys that choose Yes
     * and No are the same ones that move the pair left and right in update.
     */
    void updateContinueInput() {
        switch (continueState) {
            case 20:
                if (KeyState.isRepeatTick(2)
                        || KeyState.isRepeatTick(52)) {
                    continueChoice = 0;
                }

                if (KeyState.isRepeatTick(5)
                        || KeyState.isRepeatTick(54)) {
                    continueChoice = 1;
                }

                if (KeyState.isRepeatTick(42)
                        || KeyState.isRepeatTick(8)
                        || KeyState.isRepeatTick(42)) {
                    continueState = 80;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On confirm, Yes restarts the same level with the score zeroed and shows the start banner; No
     * opens the chart with this score inserted if it beats any entry, otherwise returns to the
     * title. currentState is set here, and the caller in updateState ignores the result.
     */
    boolean updateContinue() {
        switch (continueState) {
            case 0:
                continueX = 0;
                continueY = 0;
                continueState = 20;
                break;
            case 80:
                continueState = 100;
                break;
            case 100:
                continueState = 0;
                if (continueChoice == 0) {
                    startLevel(level);
                    // startLevel leaves the PieceState untouched for levels above 0 because
                    // resetPiece returns early, so the score is cleared here directly.
                    piece.score = 0;
                    currentState = 18;
                } else if (isHighScore()) {
                    enterUpload(SELECT_TRIGGER, 1);
                    currentState = 3000;
                } else {
                    snd.placeAt(0, 0);
                    currentState = 0;
                }
                return true;
            default:
                break;
        }

        return false;
    }

    void drawContinue() {
        int i = (Painter.width - 120) / 2;
        int j = (Painter.height - 80) / 2;
        int k = scoreX + i;
        int l = scoreY + j;

        Painter.fillRect(k, l, k + 120, l + 80, Painter.rgb(48, 59, 120));
        Painter.drawRect(k, l, k + 120, l + 80, Painter.rgb(174, 249, 255));
        Painter.drawShadowText("Continue ?", k + 35, l + 15, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
        Painter.drawText("Yes    /    No", k + 25, l + 40, Painter.rgb(152, 201, 252));
        String s;

        if (continueChoice == 0) {
            s = "Yes";
        } else {
            s = "                No";
        }

        Painter.drawOutlinedText(s, k + 25, l + 40, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
    }

    /**
     * True if the score beats any entry, ties not counting; insertScore uses the same test, so the
     * two agree on whether a row gets placed.
     */
    boolean isHighScore() {
        for (int i = 0; i < 5; ++i) {
            if (piece.score > chartScores[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first row the score beats, shifts rows i to 3 down one so row 4 falls off, and
     * writes the score, level + 1 and a fixed marker name. Example: with the defaults and a score
     * of 10000, i = 3; 9000 moves to row 4, 3000 is dropped and 10000 goes into row 3. Returns -1,
     * changing nothing, if no row is beaten.
     */
    int insertScore() {
        int i = -1;

        for (int j = 0; j < 5; ++j) {
            if (piece.score > chartScores[j]) {
                i = j;
                break;
            }
        }

        if (i >= 0) {
            for (int k = 3; k >= i; --k) {
                chartScores[k + 1] = chartScores[k];
                chartLevels[k + 1] = chartLevels[k];
                chartNames[k + 1] = chartNames[k];
            }

            chartScores[i] = piece.score;
            chartLevels[i] = level + 1;
            chartNames[i] = "波利";
        }

        return i;
    }

    /**
     * Returns the score of the highest row carrying the marker name insertScore writes, or -1 if
     * none does; that row can come from an earlier game whose chart was saved.
     */
    int findUploadScore() {
        int i = -1;

        for (int j = 0; j < 5; ++j) {
            if (chartNames[j].equals("波利")) {
                i = chartScores[j];
                break;
            }
        }

        return i;
    }

    /**
     * Entering (any trigger but ENTER_TRIGGER) after a game (j = 1) inserts the current score into
     * the table right away, before the player chooses to upload; from a menu (j = 0) it only shows
     * the table.
     */
    void enterUpload(int i, int j) {
        if (i == ENTER_TRIGGER) {
            uploadState = 80;
            return;
        }
        uploadChoice = 0;
        rankIndex = -1;
        if (j != 0) {
            rankIndex = insertScore();
        }
        snd.placeAt(9, 1);
        uploadState = 0;
    }

    /**
     * Input half of the chart screen, called from update in state 3000 and from updateMenu in menu
     * state 70. State 20 shows the table until key 5 repeats, 30 is the Yes/No upload prompt, 35
     * shows the result until key 5 repeats again, and 80 hands over to updateUploadSend.
     */
    void updateUpload() {
        switch (uploadState) {
            case 20:
                if (KeyState.hasRepeat(5)) {
                    if (uploadEnabled) {
                        uploadState = 30;
                    } else {
                        uploadState = 80;
                    }
                }
                break;
            case 30:
                if (KeyState.isRepeatTick(2)
                        || KeyState.isRepeatTick(52)) {
                    uploadChoice = 0;
                }

                if (KeyState.isRepeatTick(5)
                        || KeyState.isRepeatTick(54)) {
                    uploadChoice = 1;
                }

                if (KeyState.isRepeatTick(42)
                        || KeyState.isRepeatTick(8)
                        || KeyState.isRepeatTick(42)) {
                    if (uploadChoice == 0) {
                        // The upload runs inside this call. The default texts are restored first,
                        // replacing any earlier attempt's result, and the state ends at 35 in both
                        // branches.
                        int i = findUploadScore();
                        if (i >= 0) {
                            uploadState = 34;
                            uploadMessages[0] = "<連線中...>";
                            uploadMessages[1] = "分數上傳中";
                            uploadMessages[2] = "請稍待片刻";
                            // Whatever the call leaves in ScoreUploader.status and
                            // ScoreUploader.messages becomes the three lines shown in state 35.
                            ScoreUploader.uploadScore(serviceId, i);
                            uploadMessages[0] = ScoreUploader.status;
                            uploadMessages[1] = ScoreUploader.messages[0];
                            uploadMessages[2] = ScoreUploader.messages[1];
                        } else {
                            // No marked row means there is nothing to send, so failure text is
                            // shown instead of calling the uploader.
                            uploadMessages[0] = "<上傳失敗>";
                            uploadMessages[1] = "分數未進入排行榜";
                            uploadMessages[2] = "無法上傳";
                        }

                        uploadState = 35;
                    } else {
                        uploadState = 80;
                    }
                }
                break;
            case 35:
                if (KeyState.hasRepeat(5)) {
                    uploadState = 80;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Storage half of the chart screen, run from updateState state 3000 or updateMenuState state
     * 70. Once state 100 is reached it returns true on every call until enterUpload resets it, and
     * both callers move on at the first true.
     */
    boolean updateUploadSend() {
        switch (uploadState) {
            case 0:
                uploadX = 0;
                uploadY = 0;
                // If this visit placed no score, the table is reloaded from storage. Before this the
                // in-memory table is either the defaults or the last saved one.
                if (rankIndex < 0) {
                    repaint();
                    openChart();
                    loadScores();
                    closeChart();
                }
                uploadState = 20;
                break;
            case 80:
                uploadState = 100;
                break;
            case 100:
                // Only a visit that placed a score writes the chart back, appended as a new record
                // by saveScores.
                if (rankIndex >= 0) {
                    openChart();
                    saveScores();
                    closeChart();
                }
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Four looks chosen by uploadState: 0 a loading strip along the bottom, 30 the Yes/No prompt,
     * 34 and 35 the result panel, and every other state the full-screen chart.
     */
    void drawUpload() {
        if (uploadState == 0) {
            int i0 = 0;
            int j0 = Painter.height - 20;
            int i1 = Painter.width;
            int j1 = 20;

            Painter.fillRect(i0, j0, i0 + i1 - 1, j0 + j1, Painter.rgb(255, 0, 0));
            Painter.drawRect(i0, j0, i0 + i1 - 1, j0 + j1 - 1, Painter.rgb(255, 255, 0));
            Painter.drawOutlinedText("Loading...", i0 + 40, j0 + 5, Painter.rgb(255, 255, 0), Painter.rgb(253, 120, 1));
            return;
        }

        if (uploadState == 30) {
            int i0 = (Painter.width - 120) / 2;
            int j0 = (Painter.height - 80) / 2;
            int k1 = uploadX + i0;
            int l1 = uploadY + j0;

            Painter.fillRect(k1, l1, k1 + 120, l1 + 80, Painter.rgb(48, 59, 120));
            Painter.drawRect(k1, l1, k1 + 120, l1 + 80, Painter.rgb(174, 249, 255));
            Painter.drawShadowText("是否上傳分數 ?", k1 + 20, l1 + 15, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
            Painter.drawText("Yes    /    No", k1 + 25, l1 + 40, Painter.rgb(152, 201, 252));
            String s1;

            if (uploadChoice == 0) {
                s1 = "Yes";
            } else {
                s1 = "                 No";
            }

            Painter.drawOutlinedText(s1, k1 + 25, l1 + 40, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));
            return;
        }

        if (uploadState != 34 && uploadState != 35) {
            // high score table
            int i0 = 0;
            int j0 = 0;
            int i2 = scoreX + i0;
            int j3 = scoreY + j0;

            Painter.fillRect(i2, j3, i2 + Painter.width - 1, j3 + Painter.height - 1, Painter.rgb(48, 59, 120));
            Painter.drawRect(i2 + 1, j3 + 1, i2 + Painter.width - 2, j3 + Painter.height, Painter.rgb(174, 249, 255));
            Painter.drawRect(i2, j3, i2 + Painter.width - 1, j3 + Painter.height - 1, Painter.rgb(174, 249, 255));
            int k3 = scoreX + i0;
            int l3 = scoreY + j0 + 16;

            Painter.drawImage(imgLabel[4], (Painter.width - imgLabel[4].getWidth()) / 2, 0);
            Painter.drawOutlinedText(" 排名      分數      等級", k3 + 4, l3 + 5, Painter.rgb(255, 255, 0), Painter.rgb(253, 120, 1));
            Painter.drawRect(k3 + 4, l3 + 20, k3 + Painter.width - 4, l3 + 19, Painter.rgb(174, 249, 255));

            // The placed row gets a filled bar behind its text; rows sit 15 px apart, matching the
            // loop below.
            if (rankIndex >= 0) {
                Painter.fillRect(k3 + 4, l3 + 25 + rankIndex * 15, k3 + Painter.width - 4, l3 + 40 + rankIndex * 15, Painter.rgb(117, 76, 60));
            }

            for (int l4 = 0; l4 < 5; ++l4) {
                Painter.drawText(RANK_NAMES[l4], k3 + 4, l3 + 25 + l4 * 15, Painter.rgb(255, 209, 0));
                // Each column is a separate drawText call from the same x, pushed right by leading
                // spaces.
                Painter.drawText("               " + chartScores[l4], k3 + 4, l3 + 25 + l4 * 15, Painter.rgb(152, 201, 252));
                Painter.drawText("                                " + chartLevels[l4], k3 + 4, l3 + 25 + l4 * 15, Painter.rgb(152, 201, 252));
            }
            return;
        }

        int i0 = (Painter.width - 120) / 2;
        int j0 = (Painter.height - 100) / 2;
        int j2 = uploadX + i0;
        int k2 = uploadY + j0;

        Painter.fillRect(j2, k2, j2 + 120, k2 + 100, Painter.rgb(48, 59, 120));
        Painter.drawRect(j2, k2, j2 + 120, k2 + 100, Painter.rgb(174, 249, 255));
        Painter.drawShadowText(uploadMessages[0], j2 + 30, k2 + 15, Painter.rgb(253, 250, 5), Painter.rgb(253, 120, 1));

        for (int l2 = 1; l2 < 3; ++l2) {
            Painter.drawOutlinedText(uploadMessages[l2], j2 + 10, k2 + 25 + l2 * 15, Painter.rgb(255, 255, 0), Painter.rgb(253, 120, 1));
        }
    }

    /**
     * ENTER_TRIGGER closes the menu and lets play resume. Any other trigger opens it: title true
     * gives the five-item title menu, false the six-item pause menu. The pause menu also sets
     * playFrozen, which freezes update and updateState.
     */
    void openMenu(int i, boolean title) {
        if (i == ENTER_TRIGGER) {
            playFrozen = false;
            menuOpen = false;
            return;
        }

        titleMenu = title;
        menuOpen = true;
        // The title variant calls snd.placeAt(0, 0) and opens on the title screen (state 0); the
        // pause variant freezes play and goes straight to the item list.
        if (titleMenu) {
            snd.placeAt(0, 0);
            menuState = 0;
            menuCount = 5;
        } else {
            playFrozen = true;
            menuState = 20;
            menuCount = 6;
        }

        menuCursor = 0;
    }

    /**
     * Turning music off resets and disables the player; turning it on enables it and replays the
     * current track.
     */
    void toggleMusic() {
        if (musicOn) {
            musicOn = false;
            snd.reset();
            snd.setEnabled(false);
        } else {
            musicOn = true;
            snd.setEnabled(true);
            snd.replayTrack();
        }
    }

    /**
     * Runs every frame while menuOpen, ahead of updateMenuState. Item actions mostly just set
     * menuState; updateMenuState then carries out the chart visit (70) and the start of play (80).
     */
    void updateMenu() {
        if (menuState == 0) {
            if (KeyState.hasRepeat(5)) {
                menuState = 20;
                return;
            }
        } else if (menuState == 50) {
            // Any of these keys turns the help page. Past the last page it stays on page 2 until
            // no FrameTimer countdown is running, then returns to the list on page 0 and starts a
            // short timer.
            if (KeyState.isRepeatTickAt(8, 2)
                    || KeyState.isRepeatTickAt(42, 2)
                    || KeyState.isRepeatTickAt(1, 2)
                    || KeyState.isRepeatTickAt(6, 2)
                    || KeyState.isRepeatTickAt(42, 2)) {
                ++GameData.helpPage;
                if (GameData.helpPage >= 3) {
                    GameData.helpPage = 3 - 1;
                    if (!FrameTimer.isRunning()) {
                        GameData.helpPage = 0;
                        FrameTimer.startTimer(2);
                        menuState = 20;
                        return;
                    }
                }
            }
        } else if (menuState == 70) {
            updateUpload();
        } else {
            // In the pause menu key 35 closes the menu and resumes play without choosing an item.
            if (!titleMenu && KeyState.isRepeatTickAt(35, 2)) {
                openMenu(ENTER_TRIGGER, false);
                return;
            }

            if (KeyState.isRepeatTickAt(1, 2)
                    || KeyState.isRepeatTickAt(50, 2)) {
                --menuCursor;
                if (menuCursor <= 0) {
                    menuCursor = 0;
                }
            }

            if (KeyState.isRepeatTickAt(6, 2)
                    || KeyState.isRepeatTickAt(56, 2)) {
                ++menuCursor;
                if (menuCursor >= menuCount) {
                    menuCursor = menuCount - 1;
                }
            }

            // Confirm keys. Title items: 0 new game, 1 help, 2 music, 3 chart, 4 quit. Pause
            // items: 0 resume, 1 restart, 2 help, 3 music, 4 chart, 5 quit; these indices match
            // the item arrays in drawMenu.
            if (KeyState.isRepeatTickAt(42, 5)
                    || KeyState.isRepeatTickAt(8, 5)
                    || KeyState.isRepeatTickAt(42, 5)) {
                if (titleMenu) {
                    if (menuCursor == 0) {
                        menuState = 80;
                        return;
                    }

                    if (menuCursor == 1) {
                        menuState = 50;
                        return;
                    }

                    if (menuCursor == 2) {
                        toggleMusic();
                    } else if (menuCursor == 3) {
                        // The chart opens only while no FrameTimer countdown is running, so it
                        // cannot be chosen right after leaving help.
                        if (!FrameTimer.isRunning()) {
                            enterUpload(SELECT_TRIGGER, 0);
                            menuState = 70;
                        }
                    } else if (menuCursor == 4 && !appPaused) {
                        ZenraDex.quitApp();
                    }
                } else {
                    if (menuCursor == 0) {
                        openMenu(ENTER_TRIGGER, false);
                        return;
                    }

                    if (menuCursor == 1) {
                        // Restart rebuilds the board here and again in updateMenuState state 80,
                        // which also closes the menu. currentState is left as it was, so play
                        // resumes in the same phase on a fresh board.
                        resetGame();
                        FrameTimer.startTimer(5);
                        menuState = 80;
                        return;
                    }

                    if (menuCursor == 2) {
                        menuState = 50;
                        return;
                    }

                    if (menuCursor == 3) {
                        toggleMusic();
                    } else if (menuCursor == 4) {
                        if (!FrameTimer.isRunning()) {
                            enterUpload(SELECT_TRIGGER, 0);
                            menuState = 70;
                        }
                    } else if (menuCursor == 5 && !appPaused) {
                        ZenraDex.quitApp();
                    }
                }
            }
        }
    }

    /**
     * State 70 waits for the chart screen to finish and returns to the item list. State 80 starts
     * play: it resets the game, drops the splash logos, which drawSplash skips when null, and
     * closes the menu, clearing playFrozen.
     */
    void updateMenuState() {
        if (menuState == 70) {
            if (updateUploadSend()) {
                menuState = 20;
            }
        } else if (menuState == 80) {
            resetGame();
            if (assetsReady()) {
                imgStart[0] = null;
                imgStart[1] = null;
                openMenu(ENTER_TRIGGER, false);
            }
        }
    }

    /**
     * Draws by menuState; paint calls it instead of the board while menuOpen.
     */
    void drawMenu() {
        if (menuState == 0) {
            Painter.drawImage(imgMenuBg, 0, 0);
            // randomInt(2) adds 0 or 1 px at each paint, so the label jitters on the title screen.
            Painter.drawImage(imgLabel[0], (Painter.width - imgLabel[0].getWidth()) / 2, 95 + randomInt(2));
        } else if (menuState == 50) {
            // help pages
            if (titleMenu) {
                Painter.drawImage(imgMenuBg, 0, 0);
            }

            int k = 0;
            int l = 0;

            Painter.fillRect(k, l, k + 128, l + 128, Painter.rgb(48, 59, 120));
            Painter.drawRect(k, l, k + 128, l + 128, Painter.rgb(255, 209, 184));

            int j1 = 10 * GameData.helpPage;

            for (int i2 = 0; i2 < 10 && i2 + j1 < 30; ++i2) {
                Painter.drawText(GameData.helpText[i2 + j1], k + 1, l + 1 + i2 * 14, Painter.rgb(152, 201, 252));
            }

            Painter.drawText(GameData.helpTitles[GameData.helpPage], k + 1, l + 1, Painter.rgb(255, 0, 0));
        } else if (menuState == 70) {
            drawUpload();
        } else if (menuState == 80) {
            Painter.drawImage(imgMenuBg, 0, 0);
            drawSplash();
        } else if (menuState >= 20) {
            if (titleMenu) {
                Painter.drawImage(imgMenuBg, 0, 0);
                int i = (Painter.width - 110) / 2;
                int j = (Painter.height - 110) / 2;
                Painter.fillRect(i, j, i + 110, j + 110, Painter.rgb(48, 59, 120));
                Painter.drawRect(i, j, i + 110, j + 110, Painter.rgb(174, 249, 255));
                int k = i + 8;
                int l = j + 8;
                // The highlight bar moves 18 px per item, the same pitch as the item text.
                Painter.fillRect(k, l + menuCursor * 18, k + 92, l + 18 + menuCursor * 18, Painter.rgb(48, 59, 200));
                // Item 2 is blank and the music text is drawn in its place, so it can show ON or
                // OFF.
                String[] items = {" 新的遊戲", " 遊戲說明", "", " 排 行 榜", " 離    開"};
                String[] music = {" 音樂 (ON)", " 音樂 (OFF)"};
                for (int m = 0; m < 5; m++) {
                    Painter.drawText(items[m], i + 10, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                    if (m == 2) {
                        if (musicOn) {
                            Painter.drawText(music[0], i + 10, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                        } else {
                            Painter.drawText(music[1], i + 10, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                        }
                    }
                }
            } else {
                int i = (Painter.width - 120) / 2;
                int j = (Painter.height - 120) / 2;
                Painter.fillRect(i, j, i + 120, j + 120, Painter.rgb(48, 59, 120));
                Painter.drawRect(i, j, i + 120, j + 120, Painter.rgb(174, 249, 255));
                int k = i + 10;
                int l = j + 8;
                Painter.fillRect(k, l + menuCursor * 18, k + 100, l + 18 + menuCursor * 18, Painter.rgb(48, 59, 200));
                String[] items = {" 繼續遊戲", " 重新開始", " 遊戲說明", "", " 排 行 榜", " 離    開"};
                String[] music = {" 音樂 (ON)", " 音樂 (OFF)"};
                for (int m = 0; m < 6; m++) {
                    Painter.drawText(items[m], i + 15, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                    if (m == 3) {
                        if (musicOn) {
                            Painter.drawText(music[0], i + 15, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                        } else {
                            Painter.drawText(music[1], i + 15, j + 10 + 18 * m, Painter.rgb(152, 201, 252));
                        }
                    }
                }
            }
        }
    }

    /**
     * loadAssets comes first because startLevel needs the Cursors and PieceState it creates; once
     * loaded it returns at once.
     */
    public void resetGame() {
        loadAssets();
        startLevel(0);
    }

    /**
     * Clears the board and loads the level's table row; at level 0 it also resets the PieceState
     * and rolls fresh pairs.
     */
    void startLevel(int i) {
        flag4 = false;
        playFrozen = false;
        cleared = false;
        level = i;
        resetBoard(i);
        setupLevel(i);
        resetPiece(i);
    }

    /**
     * Checks board row 1, the top playable row; a block there after locking or garbage ends the
     * game. Column 0 is the left wall and never positive.
     */
    boolean hasTopBlock() {
        for (int i = 0; i < 7; ++i) {
            if (board[1][i] > 0) {
                return true;
            }
        }

        return false;
    }

    boolean isReady() {
        return true;
    }

    /**
     * Rows 0 to 10 and columns 0 to 6 are scanned; row 11 and column 7 hold only walls.
     */
    void clearBoard() {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (board[i][j] > WALL_TOP) {
                    board[i][j] = 0;
                }
            }
        }
    }

    void resetBoard(int i) {
        clearBoard();
    }

    void tick() {
    }

    /**
     * The -9 offsets put board column 1 at x = 4 and row 1 at y = 3, the same spots drawClear and
     * drawFallingGrid use for interior cell 0,0. Wall markers are negative and skipped.
     */
    void drawBoard(int i, int j) {
        Painter.drawImage(imgGameBg[0], 0, 0);

        int k = -9;
        int l = -9;

        for (int i1 = 0; i1 < 11; ++i1) {
            for (int j1 = 0; j1 < 7; ++j1) {
                // A value of 99 (GARBAGE) marks a garbage block. Values 1..6 are colours and pick
                // imgBounce[value - 1].
                if (board[i1][j1] == GARBAGE) {
                    Painter.drawSpriteFrame(imgBounceError, 0, 13, 12, i + k + j1 * 13, j + l + i1 * 12);
                } else if (board[i1][j1] > 0) {
                    // Board cell (row, column) maps to cellArray[(row - 1) * 6 + column - 1],
                    // whose frame gives each block its own animation step.
                    Painter.drawSpriteFrame(imgBounce[board[i1][j1] - 1], cellArray[(i1 - 1) * 6 + (j1 - 1)].frame, 13, 12, i + k + j1 * 13, j + l + i1 * 12);
                }
            }
        }

        // The overlay depends on the phase: garbage plus the falling pair, the landing pair, the
        // settling blocks, the clear effect or the falling pair alone.
        if (currentState == 40) {
            drawGarbage(i + k, j + l);
            drawPiece(i + k, j + l);
        } else if (currentState == 50) {
            drawLandingPiece(i + k, j + l);
        } else if (currentState == 70) {
            drawFallingGrid();
        } else if (currentState == 81) {
            drawClear();
        } else if (currentState == 20) {
            drawPiece(i + k, j + l);
        }

        drawNextPieces(98, 15);
        drawPieceIcon(96, 88);
    }

    void initPiece() {
        piece = new PieceState();
        resetPiece(0);
    }

    /**
     * Negative amounts are allowed; the score is floored at 0.
     */
    void addScore(int i) {
        piece.score += i;
        if (piece.score < 0) {
            piece.score = 0;
        }
    }

    /**
     * Clamps piece.offset into 0 to piece.delay, upper bound first.
     */
    void addOffset(int i) {
        piece.offset += i;
        if (piece.offset >= piece.delay) {
            piece.offset = piece.delay;
        }
        if (piece.offset <= 0) {
            piece.offset = 0;
        }
    }

    /**
     * Only level 0 resets the PieceState: score 0, bonus 1000, offset 0 and the start setup. Any
     * higher level returns at once and keeps all of them.
     */
    void resetPiece(int i) {
        if (i >= 1) {
            return;
        }

        piece.mask = 1;
        piece.mode = 0;
        if (i == 0) {
            piece.score = 0;
        }

        piece.bonus = 1000;
        piece.offset = 0;
        piece.setupStart();
        piece.advance();
    }

    void advancePiece() {
        piece.advance();
    }

    void drawPieceIcon(int i, int j) {
        Painter.drawSpriteFrame(imgBall, piece.iconFrame, 21, 20, i, j);
    }

    /**
     * Must run once before setupLevel(0) or drawBoard, both of which index cellArray.
     */
    void initCells() {
        for (int i = 0; i < cellCount; ++i) {
            cellArray[i] = new Cursor();
        }

        setupLevel(0);
    }

    /**
     * Loads colours, gravity delay (capped at 12), pair chance and garbage settings from
     * levelTable row i and restarts the garbage countdown. Level 0 also resets every cell
     * animation and calls nextPiece twice: the first promotes the old preview, the second promotes
     * a pair rolled with this level's colours, so both current and preview pairs are fresh.
     */
    void setupLevel(int i) {
        if (i >= 1) {
            colorCount = GameData.levelTable[i][0];
            fallDelay = GameData.levelTable[i][1];
            if (fallDelay >= 12) {
                fallDelay = 12;
            }

            pairChance = GameData.levelTable[i][2];
            garbageTimer = garbageInterval = GameData.levelTable[i][3];
            garbageMax = GameData.levelTable[i][4];
            return;
        }

        for (int j = 0; j < cellCount; ++j) {
            cellArray[j].initWrapping();
        }

        colorCount = GameData.levelTable[i][0];
        fallDelay = GameData.levelTable[i][1];
        if (fallDelay >= 12) {
            fallDelay = 12;
        }

        pairChance = GameData.levelTable[i][2];
        garbageTimer = garbageInterval = GameData.levelTable[i][3];
        garbageMax = GameData.levelTable[i][4];
        nextPiece();
        nextPiece();
    }

    /**
     * Steps the animation only of occupied interior cells; empty cells keep their Cursor state.
     */
    void advanceCells() {
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (board[i + 1][j + 1] > 0) {
                    cellArray[i * 6 + j].advance();
                }
            }
        }
    }

    /**
     * Grid column l and row k are drawn one cell left of or above the centre for index 0 and right
     * of or below it for index 2.
     */
    void drawPiece(int i, int j) {
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < 3; ++l) {
                if (curPiece[k][l] > 0 && curPiece[k][l] < 6) {
                    Painter.drawSpriteFrame(imgBounce[curPiece[k][l] - 1], 0, 13, 12, i + curX + (l - 1) * 13, j + curY + (k - 1) * 12);
                }
            }
        }
    }

    /**
     * Draws the landed pair with sprite frame 2 and a particle strip 12 px below each cell;
     * garbage cells use the error image.
     */
    void drawLandingPiece(int i, int j) {
        for (int k = 0; k < 3; ++k) {
            for (int l = 0; l < 3; ++l) {
                if (curPiece[k][l] > 0) {
                    if (curPiece[k][l] == GARBAGE) {
                        Painter.drawSpriteFrame(imgBounceError, 0, 13, 12, i + curX + (l - 1) * 13, j + curY + (k - 1) * 12);
                    } else {
                        Painter.drawSpriteFrame(imgBounce[curPiece[k][l] - 1], 2, 13, 12, i + curX + (l - 1) * 13, j + curY + (k - 1) * 12);
                    }

                    Painter.drawSpriteFrame(imgParticle[0], 0, 14, 7, i + curX + (l - 1) * 13, j + curY + (k - 1) * 12 + 12);
                }
            }
        }
    }

    void drawNextPieces(int i, int j) {
        for (int k = 0; k < 2; ++k) {
            Painter.drawSpriteFrame(imgBounce[nextColors[k] - 1], 0, 13, 12, i + k * 15, j);
        }
    }

    /**
     * Builds the grid for direction i % 4 (0 up, 1 right, 2 down, 3 left) without touching
     * curPiece, and commits it only if it fits, possibly after a one-column kick. Returns false on
     * failure, so update keeps the old rotation.
     */
    public boolean rotatePiece(int i) {
        int[][] ai = new int[3][3];

        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < 3; ++k) {
                ai[j][k] = 0;
            }
        }

        ai[1][1] = curColors[0];
        int dir = i % 4;
        if (dir == 0) {
            ai[0][1] = curColors[1];
        } else if (dir == 1) {
            ai[1][2] = curColors[1];
        } else if (dir == 2) {
            ai[2][1] = curColors[1];
        } else if (dir == 3) {
            ai[1][0] = curColors[1];
        }

        // If the rotated second cell hits a wall or block on one side, the pair is kicked one
        // column away from it, unless the kicked pair would hit a block too.
        int i1 = collides(curX, curY, ai);

        // Example: a centre in board column 1 turning to direction 3 puts the second cell on the
        // left wall, so collides returns 1 and the pair moves to column 2 if that fits. Codes 3
        // and 4 never kick; they fail at once.
        if (i1 > 0) {
            if (i1 == 1) {
                if (collides(curX + 13, curY, ai) != 0) {
                    return false;
                }

                curX += 13;
            } else {
                if (i1 != 2) {
                    return false;
                }

                if (collides(curX - 13, curY, ai) != 0) {
                    return false;
                }

                curX -= 13;
            }
        }

        curPiece = ai;
        return true;
    }

    // 1 = left, 2 = right, 3 = below, 4 = centre cell blocked, 0 = free
    int collides(int i, int j, int[][] ai) {
        // Grid cell i1, j1 is tested against board row j / 12 - 1 + i1 and column i / 13 - 1 + j1,
        // so the centre is checked at the cell containing i, j. Only the four listed positions
        // report; a hit by the upper cell or a corner returns 0, which lets a new pair's upper
        // cell overlap the top wall. The first hit in row-major order wins.
        int k = i / 13 - 1;
        int l = j / 12 - 1;

        for (int i1 = 0; i1 < 3; ++i1) {
            if (l + i1 >= 0 && l + i1 <= 11) {
                for (int j1 = 0; j1 < 3; ++j1) {
                    if (k + j1 >= 0 && k + j1 <= 7 && board[l + i1][k + j1] != 0 && ai[i1][j1] != 0) {
                        if (i1 == 1 && j1 == 0) {
                            return 1;
                        }

                        if (i1 == 1 && j1 == 2) {
                            return 2;
                        }

                        if (i1 == 2 && j1 == 1) {
                            return 3;
                        }

                        if (i1 == 1 && j1 == 1) {
                            return 4;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Promotes the preview to the falling pair, upright with the second colour above, then rolls a
     * new preview and returns the pair to the start position with gravity countdown, rotation and
     * dropY reset.
     */
    public void nextPiece() {
        curColors[0] = nextColors[0];
        curColors[1] = nextColors[1];

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                curPiece[i][j] = 0;
            }
        }

        curPiece[1][1] = curColors[0];
        curPiece[0][1] = curColors[1];
        // Colours are 1 to colorCount. With pairChance percent the second copies the first;
        // otherwise it is rolled on its own and may still match.
        int first = randomInt(colorCount) + 1;
        int second;
        if (randomInt(100) < pairChance) {
            second = first;
        } else {
            second = randomInt(colorCount) + 1;
        }

        nextColors[0] = first;
        nextColors[1] = second;

        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                nextPieceGrid[i][j] = 0;
            }
        }

        nextPieceGrid[1][1] = nextColors[0];
        nextPieceGrid[0][1] = nextColors[1];
        fallTimer = fallDelay;
        rotation = 0;
        curX = START_X;
        curY = START_Y;
        dropY = 12;
    }

    /**
     * Writes the pair's non-zero cells into empty board cells only; a cell overlapping a wall or
     * block is skipped, so an upper cell still in the top wall row is not stored.
     */
    void lockPiece() {
        int i = curX / 13 - 1;
        int j = curY / 12 - 1;

        for (int k = 0; k < 3; ++k) {
            if (j + k >= 0 && j + k <= 11) {
                for (int l = 0; l < 3; ++l) {
                    if (i + l >= 0 && i + l <= 7 && curPiece[k][l] != 0 && board[j + k][i + l] == 0) {
                        board[j + k][i + l] = curPiece[k][l];
                    }
                }
            }
        }
    }

    // lifts every block that has space below it into the falling grid
    boolean dropBlocks() {
        for (int j = 0; j < 10; ++j) {
            for (int k = 0; k < 6; ++k) {
                fallGrid[j][k] = 0;
            }
        }

        dropCount = 0;

        // Scanning top-down, a block is lifted only if the cell below is empty at that moment, so
        // of a hanging stack only its lowest block lifts per pass; updatePlace repeats the pass
        // after each settle until nothing moves. Row 10 never lifts because the bottom wall below
        // it is non-zero.
        for (int j = 0; j < 10; ++j) {
            for (int l = 0; l < 6; ++l) {
                int i1 = j + 1;
                int j1 = l + 1;

                if (board[i1][j1] > 0 && board[i1 + 1][j1] == 0) {
                    fallGrid[j][l] = board[i1][j1];
                    board[i1][j1] = 0;
                    ++dropCount;
                }
            }
        }

        if (dropCount == 0) {
            return false;
        }

        return true;
    }

    /**
     * Tests the k-by-l grid ai with its cell 0,0 at board column i / 13 and row j / 12, without
     * the -1 that collides uses. Any overlap returns 1; with nothing lifted it returns 2, so
     * updatePlace settles at once.
     */
    int collidesAt(int i, int j, int k, int l, int[][] ai) {
        if (dropCount <= 0) {
            return 2;
        }

        int col = i / 13;
        int row = j / 12;

        for (int j1 = 0; j1 < l; ++j1) {
            if (row + j1 >= 0 && row + j1 <= 11) {
                for (int k1 = 0; k1 < k; ++k1) {
                    if (col + k1 >= 0 && col + k1 <= 7 && board[row + j1][col + k1] != 0 && ai[j1][k1] != 0) {
                        return 1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Copies every lifted block into the board at the current dropX and dropY offset and empties
     * fallGrid. updateGarbage also calls it with dropY 12 to write new garbage straight into board
     * rows 1 and 2.
     */
    void settleBlocks() {
        int i = dropX / 13;
        int j = dropY / 12;

        for (int k = 0; k < 10; ++k) {
            if (j + k >= 0 && j + k <= 11) {
                for (int l = 0; l < 6; ++l) {
                    if (i + l >= 0 && i + l <= 7 && fallGrid[k][l] != 0) {
                        board[j + k][i + l] = fallGrid[k][l];
                        fallGrid[k][l] = 0;
                    }
                }
            }
        }
    }

    /**
     * Turns the collides code into the grid position, column then row, of the touching cell: 1
     * left (0, 1), 2 right (2, 1), 3 below (1, 2), 4 centre (1, 1); any other code keeps the
     * previous values.
     */
    void startLock(int i, int j) {
        if (i == ENTER_TRIGGER) {
            lockState = 80;
        } else {
            lockState = 0;
            if (j == 1) {
                landOffsetX = 0;
                landOffsetY = 1;
            } else if (j == 2) {
                landOffsetX = 2;
                landOffsetY = 1;
            } else if (j == 3) {
                landOffsetX = 1;
                landOffsetY = 2;
            } else if (j == 4) {
                landOffsetX = 1;
                landOffsetY = 1;
            }
        }
    }

    /**
     * Plays a sound, waits lockDelay frames, writes the pair into the board, then takes two more
     * calls before returning true. State 100 stays until startLock resets it, so later calls keep
     * returning true.
     */
    boolean updateLock() {
        switch (lockState) {
            case 0:
                snd.placeAt(14, 1);
                lockTimer = lockDelay;
                lockState = 20;
                break;
            case 20:
                --lockTimer;
                if (lockTimer <= 0) {
                    lockTimer = lockDelay;
                    lockPiece();
                    lockState = 80;
                }
                break;
            case 80:
                lockState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Lifts any hanging blocks and returns true when something was lifted, starting the fall at
     * state 0; otherwise it moves straight to state 80 and returns false. ENTER_TRIGGER skips the
     * lift and returns true.
     */
    boolean startPlace(int i) {
        if (i == ENTER_TRIGGER) {
            dropState = 80;
            return true;
        }

        if (dropBlocks()) {
            dropState = 0;
            return true;
        }

        dropState = 80;
        return false;
    }

    /**
     * Moves all lifted blocks down together one row per frame while none would hit anything; when
     * one would, all are written into the board at that depth and another lift pass runs. Example:
     * a block lifted from board row 5 above an empty column whose row 10 is filled moves until
     * dropY is 60, then settles into row 9.
     */
    boolean updatePlace() {
        switch (dropState) {
            case 0:
                dropY = 12;
                dropState = 20;
                break;
            case 20:
                if (collidesAt(dropX, dropY + 12, 6, 10, fallGrid) == 0) {
                    dropY += 12;
                    break;
                }

                settleBlocks();
                if (dropBlocks()) {
                    dropState = 0;
                    break;
                }

                dropState = 80;
                break;
            case 80:
                dropState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Draws the lifted blocks at their current fall offset; garbage uses the whole error image
     * rather than one frame of it.
     */
    void drawFallingGrid() {
        int k = -9 + dropX;
        int l = -9 + dropY;

        for (int i1 = 0; i1 < 10; ++i1) {
            for (int j1 = 0; j1 < 6; ++j1) {
                if (fallGrid[i1][j1] == GARBAGE) {
                    Painter.drawImage(imgBounceError, k + j1 * 13, l + i1 * 12);
                } else if (fallGrid[i1][j1] > 0) {
                    Painter.drawSpriteFrame(imgBounce[fallGrid[i1][j1] - 1], 0, 13, 12, k + j1 * 13, l + i1 * 12);
                }
            }
        }
    }

    /**
     * Depth-first fill over floodGrid from column i, row j, counting cells equal to k. Each found
     * cell is negated, which marks it visited because colours are positive, and the outermost call
     * returns the total once all recursion is done. Out-of-range or non-matching cells return 0.
     * Example: four k cells in an L shape give 4 from any of them. Recursion depth is bounded by
     * the 60 interior cells.
     */
    public int floodFill(int i, int j, int k) {
        if (j < 0 || j >= 10) {
            return 0;
        }

        if (i < 0 || i >= 6) {
            return 0;
        }

        if (floodGrid[j][i] == k) {
            floodGrid[j][i] = -k;
            ++floodCount;
            floodFill(i, j - 1, k);
            floodFill(i + 1, j, k);
            floodFill(i, j + 1, k);
            floodFill(i - 1, j, k);
            return floodCount;
        }

        return 0;
    }

    // removes a connected group of four or more and any garbage blocks next to it
    boolean clearGroup(int i, int j, int k) {
        // Takes pixel coordinates like the other board methods and converts them to interior
        // indices. floodGrid and clearedGrid are rebuilt on every call, so a group too small to
        // clear leaves no trace in them.
        int i1 = i / 13 - 1;
        int j1 = j / 12 - 1;

        floodCount = 0;

        for (int k1 = 0; k1 < 10; ++k1) {
            for (int l1 = 0; l1 < 6; ++l1) {
                floodGrid[k1][l1] = board[k1 + 1][l1 + 1];
                clearedGrid[k1][l1] = 0;
            }
        }

        clearCount = 0;
        // Each removed cell also removes at most one garbage neighbour, looking above, below, left
        // and then right and taking the first found; every garbage block taken adds 30 points.
        if (floodFill(i1, j1, k) >= MIN_GROUP) {
            for (int j2 = 0; j2 < 10; ++j2) {
                for (int k2 = 0; k2 < 6; ++k2) {
                    if (floodGrid[j2][k2] < 0) {
                        board[j2 + 1][k2 + 1] = 0;
                        clearedGrid[j2][k2] = -floodGrid[j2][k2];
                        if (board[j2 + 1 - 1][k2 + 1] == GARBAGE && j2 - 1 >= 0) {
                            clearedGrid[j2 - 1][k2] = GARBAGE;
                            board[j2 + 1 - 1][k2 + 1] = 0;
                            addScore(30);
                        } else if (board[j2 + 1 + 1][k2 + 1] == GARBAGE && j2 + 1 < 10) {
                            clearedGrid[j2 + 1][k2] = GARBAGE;
                            board[j2 + 1 + 1][k2 + 1] = 0;
                            addScore(30);
                        } else if (board[j2 + 1][k2 + 1 - 1] == GARBAGE && k2 - 1 >= 0) {
                            clearedGrid[j2][k2 - 1] = GARBAGE;
                            board[j2 + 1][k2 + 1 - 1] = 0;
                            addScore(30);
                        } else if (board[j2 + 1][k2 + 1 + 1] == GARBAGE && k2 + 1 < 6) {
                            clearedGrid[j2][k2 + 1] = GARBAGE;
                            board[j2 + 1][k2 + 1 + 1] = 0;
                            addScore(30);
                        }

                        ++clearCount;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Arms the clear effect at state 0, and for that case always returns false, unlike startPlace.
     */
    boolean startClear(int i) {
        if (i == ENTER_TRIGGER) {
            clearState = 80;
            return true;
        }

        clearState = 0;
        return false;
    }

    /**
     * State 0 scores the group, 50 for four cells plus 20 per extra cell, so six cells give 90,
     * and counts the chain. Two 3-tick timers then show the cleared cells and a burst, after which
     * a particle flies from the pair's last position to a random point.
     */
    boolean updateClear() {
        switch (clearState) {
            case 0:
                snd.placeAt(15, 1);
                FrameTimer.startTimer(3);
                piece.setupClear();
                effectX = 0;
                effectY = 0;
                targetX = 0;
                targetY = 0;
                animTimer = 3;
                animFrame = 0;
                if (clearCount >= MIN_GROUP) {
                    addScore(50 + (clearCount - MIN_GROUP) * 20);
                }

                ++comboCount;
                clearState = 20;
                break;
            case 20:
                if (!FrameTimer.isRunning()) {
                    FrameTimer.startTimer(3);
                    clearState = 30;
                }
                break;
            case 30:
                if (!FrameTimer.isRunning()) {
                    effectX = curX;
                    effectY = curY;
                    if (randomInt(2) == 0) {
                        // The target is x -20 or 140, with y in the top quarter of the screen.
                        targetX = -20;
                    } else {
                        targetX = 140;
                    }

                    targetY = randomInt(Painter.height / 4);
                    clearState = 40;
                }
                break;
            case 40: {
                int i = targetX - effectX;
                int j = targetY - effectY;

                // Each frame closes a fifth of the remaining gap on both axes; once either gap is
                // 4 px or less the particle snaps to the target. Example: gaps of -100 and 50 move
                // it by -20 and 10.
                if (i * i > 16 && j * j > 16) {
                    effectX += i / 5;
                    effectY += j / 5;
                    break;
                }

                effectX = targetX;
                effectY = targetY;
                clearState = 80;
                break;
            }
            case 80:
                clearState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Animation state advances while painting, so its speed follows the paint rate. From state 40
     * only the flying particle is drawn; before that the cleared cells are drawn in frame 3, with
     * a burst over each in state 30.
     */
    void drawClear() {
        if (clearState == 0) {
            return;
        }

        int offX = 4;
        int offY = 3;

        if (clearState >= 40) {
            --animTimer;
            if (animTimer <= 0) {
                animTimer = 8;
                ++animFrame;
                animFrame %= 2;
            }

            Painter.drawSpriteFrame(imgParticle[2], animFrame, 14, 13, offX + effectX, offY + effectY);
            return;
        }

        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (clearedGrid[i][j] > 0) {
                    if (clearedGrid[i][j] == GARBAGE) {
                        Painter.drawImage(imgBounceError, offX + j * 13, offY + i * 12);
                    } else {
                        Painter.drawSpriteFrame(imgBounce[clearedGrid[i][j] - 1], 3, 13, 12, offX + j * 13, offY + i * 12);
                    }

                    if (clearState == 30) {
                        --animTimer;
                        if (animTimer <= 0) {
                            animTimer = 0;
                            ++animFrame;
                            animFrame %= 2;
                        }

                        Painter.drawSpriteFrame(imgParticle[1], animFrame, 18, 18, offX + j * 13 - 2, offY + i * 12 - 3);
                    }
                }
            }
        }
    }

    /**
     * Runs each frame in state 20; the countdown stops at 0 and waits there until enterGarbage
     * reloads it.
     */
    void tickGarbage() {
        if (garbageMax <= 0) {
            return;
        }

        --garbageTimer;

        if (garbageTimer <= 0) {
            garbageTimer = 0;
        }
    }

    boolean isGarbageDue() {
        if (garbageMax <= 0) {
            return false;
        }

        if (garbageTimer <= 0) {
            return true;
        }

        return false;
    }

    void enterGarbage(int i) {
        if (i == ENTER_TRIGGER) {
            garbageState = 80;
        } else {
            garbageState = 0;
        }

        garbageTimer = garbageInterval;
    }

    // drops a random number of garbage blocks onto the board
    boolean updateGarbage() {
        // State 0 rolls 1 to garbageMax blocks and gives each up to ten tries at a random spot: a
        // top-row column when fewer than six fall, otherwise one of the first twelve cells. They
        // are written into board rows 1 and 2 at once, then the lift-and-fall cycle of startPlace
        // and updatePlace brings them down.
        switch (garbageState) {
            case 0: {
                dropY = 12;
                dropCount = 0;

                for (int i = 0; i < 10; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        fallGrid[i][j] = 0;
                    }
                }

                int count = randomInt(garbageMax) + 1;
                for (int k = 0; k < count; ++k) {
                    for (int l = 0; l < 10; ++l) {
                        if (count < 6) {
                            int col = randomInt(6);
                            if (fallGrid[0][col] == 0 || board[1][col + 1] <= 0) {
                                fallGrid[0][col] = GARBAGE;
                                ++dropCount;
                                break;
                            }
                        } else {
                            int cell = randomInt(12);
                            if (fallGrid[cell / 6][cell % 6] == 0 || board[cell / 6 + 1][cell % 6 + 1] <= 0) {
                                fallGrid[cell / 6][cell % 6] = GARBAGE;
                                ++dropCount;
                                break;
                            }
                        }
                    }
                }

                if (dropCount > 0) {
                    snd.placeAt(16, 1);
                    settleBlocks();
                    startPlace(SELECT_TRIGGER);
                    garbageState = 20;
                    break;
                }

                garbageState = 80;
                break;
            }
            case 20:
                // When a fall finishes, another lift pass runs; the phase ends only when nothing
                // is left hanging.
                if (updatePlace() && !startPlace(SELECT_TRIGGER)) {
                    garbageState = 80;
                }
                break;
            case 80:
                garbageState = 100;
                break;
            case 100:
                return true;
            default:
                break;
        }

        return false;
    }

    void drawGarbage(int i, int j) {
        if (garbageState == 10) {
            drawLandingPiece(i, j);
        } else if (garbageState == 20) {
            drawFallingGrid();
        }
    }

    /**
     * Input half of a frame. Menu input takes priority; otherwise keys are read only while a pair
     * falls (20), in the continue prompt (2000) and on the chart screen (3000).
     */
    public void update() {
        if (menuOpen) {
            updateMenu();
            updateMenuState();
            return;
        }

        // playFrozen freezes gameplay while the pause menu is open. update returns early on it,
        // and updateState skips all state handling.
        if (playFrozen) {
            return;
        }

        if (currentState == 0) {
            return;
        }

        if (currentState == 20) {
            // rotation advances, modulo 4, only when rotatePiece managed to fit the new shape.
            if (KeyState.isRepeatTickAt(1, 3)
                    || KeyState.isRepeatTickAt(50, 3)) {
                snd.placeAt(13, 1);
                if (rotatePiece(rotation + 1)) {
                    ++rotation;
                    rotation %= 4;
                }
            }

            // Held keys (isActive rather than a repeat tick) move the pair down a whole row per
            // frame, only if both the next row and a point half a row beyond it are free.
            if ((KeyState.isActive(6)
                    || KeyState.isActive(53)
                    || KeyState.isActive(56))
                    && collides(curX, curY + 12, curPiece) == 0
                    && collides(curX, curY + 12 + 6, curPiece) == 0) {
                curY += 12;
            }

            if ((KeyState.isRepeatTickAt(2, 2)
                    || KeyState.isRepeatTickAt(52, 2))
                    && collides(curX - 13, curY, curPiece) == 0) {
                curX -= 13;
            }

            if ((KeyState.isRepeatTickAt(5, 2)
                    || KeyState.isRepeatTickAt(54, 2))
                    && collides(curX + 13, curY, curPiece) == 0) {
                curX += 13;
            }

            // These keys open the pause menu, which freezes update and updateState until it
            // closes.
            if (KeyState.isRepeatTickAt(8, 3)
                    || KeyState.isRepeatTickAt(42, 3)) {
                openMenu(SELECT_TRIGGER, false);
                return;
            }

            if (KeyState.isRepeatTickAt(35, 2)
                    || KeyState.isRepeatTickAt(35, 2)) {
                openMenu(ENTER_TRIGGER, false);
                return;
            }
        } else if (currentState == 2000) {
            updateContinueInput();
        } else if (currentState == 3000) {
            updateUpload();
        }
    }

    /**
     * Logic half of a frame; each case advances one phase and sets currentState for the next.
     */
    public void updateState() {
        if (playFrozen) {
            return;
        }

        switch (currentState) {
            case 0:
                // Loading happens inside this state, and the title menu opens only once loadAssets
                // has finished.
                loadAssets();
                if (assetsReady()) {
                    openMenu(SELECT_TRIGGER, true);
                    currentState = 10;
                }
                break;
            case 10:
                if (!menuOpen) {
                    enterIntro(SELECT_TRIGGER);
                    currentState = 18;
                }
                break;
            case 18:
                if (updateIntro()) {
                    snd.placeAt(1, 0);
                    currentState = 20;
                }
                break;
            case 20:
                // While the pair falls, every frame advances the offset counter, the cell and
                // piece animations and the garbage countdown; gravity acts only every fallDelay
                // frames.
                bumpOffset();
                tick();
                advanceCells();
                advancePiece();
                tickGarbage();
                --fallTimer;
                if (fallTimer <= 0) {
                    fallTimer = fallDelay;
                    int j;

                    // A non-zero code is the side that touched. startLock turns it into
                    // landOffsetX/landOffsetY.
                    if ((j = collides(curX, curY + 12, curPiece)) != 0) {
                        startLock(SELECT_TRIGGER, j);
                        currentState = 50;
                        break;
                    }

                    // A free pair sinks 2 px per gravity step, and collides reads its row as curY
                    // / 12, so it moves one row every six steps.
                    curY += 2;
                }
                break;
            case 40:
                if (updateGarbage()) {
                    if (hasTopBlock()) {
                        enterGameOver(SELECT_TRIGGER);
                        currentState = 1000;
                        break;
                    }

                    currentState = 20;
                }
                break;
            case 50:
                if (updateLock()) {
                    currentState = 55;
                }
                break;
            case 55:
                // Game over is judged after the pair is written in, before any settling.
                if (hasTopBlock()) {
                    enterGameOver(SELECT_TRIGGER);
                    currentState = 1000;
                    break;
                }

                startPlace(SELECT_TRIGGER);
                currentState = 70;
                break;
            case 70:
                if (updatePlace()) {
                    currentState = 80;
                }
                break;
            case 80:
                // Scans the interior top-down, left to right, and handles only the first group
                // found before returning. After that clear and its settle, state 70 comes back
                // here to look again, which is how chains reach comboCount.
                for (int i1 = 0; i1 < 10; ++i1) {
                    for (int j1 = 0; j1 < 6; ++j1) {
                        if (board[i1 + 1][j1 + 1] > 0 && board[i1 + 1][j1 + 1] < GARBAGE
                                && clearGroup((j1 + 1) * 13, (i1 + 1) * 12, board[i1 + 1][j1 + 1])) {
                            cleared = true;
                            startClear(SELECT_TRIGGER);
                            currentState = 81;
                            return;
                        }
                    }
                }

                // setupDrop is applied to the PieceState only when nothing has cleared since
                // landing.
                if (!cleared) {
                    piece.setupDrop();
                    advancePiece();
                }

                // If blocks still hang, another settle runs before the next pair.
                if (startPlace(SELECT_TRIGGER)) {
                    currentState = 70;
                    break;
                }

                if (!cleared) {
                    // The short pause before the next pair starts only when nothing cleared; state
                    // 100 waits for the FrameTimer either way.
                    FrameTimer.startTimer(2);
                }

                currentState = 100;
                break;
            case 81:
                advancePiece();
                if (updateClear()) {
                    startPlace(SELECT_TRIGGER);
                    currentState = 70;
                }
                break;
            case 100:
                if (!FrameTimer.isRunning()) {
                    // Level up: once the score reaches the current level's threshold, add 1000,
                    // move up one level (capped at totalLevel) and load its settings, without
                    // rerolling the pair preview.
                    if (level < totalLevel
                            && piece.score >= GameData.thresholdTable[level]) {
                        snd.placeAt(7, 1);
                        addScore(1000);
                        ++level;
                        if (level >= totalLevel) {
                            level = totalLevel;
                        }
                        setupLevel(level);
                    }

                    piece.setupStart();

                    for (int k1 = 0; k1 < 7; ++k1) {
                        // Any block in board row 4 puts the PieceState into its warning setup.
                        if (board[4][k1] > 0) {
                            piece.setupWarning();
                            break;
                        }
                    }

                    cleared = false;
                    // Chain bonus of 100 per clear beyond the first, so three clears from one
                    // landing give 200.
                    if (comboCount >= 2) {
                        addScore((comboCount - 1) * 100);
                    }
                    comboCount = 0;
                    nextPiece();
                    // Garbage falls only when garbageMax is positive and its countdown, ticked
                    // once per frame in state 20, has run out. enterGarbage then reloads the
                    // countdown.
                    if (isGarbageDue()) {
                        enterGarbage(SELECT_TRIGGER);
                        currentState = 40;
                    } else {
                        currentState = 20;
                    }
                }
                break;
            case 1000:
                advancePiece();
                if (updateGameOver()) {
                    // Past the final level the game ends with the end panel; otherwise the player
                    // is offered a continue.
                    if (level >= totalLevel) {
                        enterEnd(SELECT_TRIGGER);
                        currentState = 9999;
                        break;
                    }

                    enterContinue(SELECT_TRIGGER);
                    currentState = 2000;
                }
                break;
            case 2000:
                advancePiece();
                updateContinue();
                break;
            case 3000:
                // State 0 then reopens the title menu, since loadAssets returns at once.
                if (updateUploadSend()) {
                    snd.placeAt(0, 0);
                    currentState = 0;
                }
                break;
            case 9999:
                if (updateEnd()) {
                    if (isHighScore()) {
                        enterUpload(SELECT_TRIGGER, 1);
                        currentState = 3000;
                        break;
                    }

                    snd.placeAt(0, 0);
                    currentState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * repaint queues a paint and serviceRepaints waits for it to finish, so each frame is drawn
     * before the loop moves on.
     */
    public void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Sends all drawing through Painter for this Graphics and ends every path with Painter.flush.
     * Until the assets are loaded only the splash is drawn; afterwards the menu, continue prompt
     * and chart are drawn instead of the board, while other phases draw the board, score and level
     * with a phase overlay on top.
     */
    public void paint(Graphics g) {
        Painter.setTarget(g);

        if (imagesLoaded) {
            if (menuOpen) {
                drawMenu();
                Painter.flush();
                return;
            }

            if (currentState == 2000) {
                drawContinue();
                Painter.flush();
                return;
            }

            if (currentState == 3000) {
                drawUpload();
                Painter.flush();
                return;
            }

            drawBoard(0, 0);
            drawScore(85, 60);
            drawLevel(100, 40);
            if (currentState == 18) {
                drawStart();
            } else if (currentState == 200) {
                drawScorePanel();
            } else if (currentState == 1000) {
                drawGameOver();
            } else if (currentState == 9999) {
                drawEnd();
            }
        } else {
            drawSplash();
        }

        Painter.flush();
    }
}
