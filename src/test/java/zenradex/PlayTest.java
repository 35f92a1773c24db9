/*
 * Drives a GameCanvas tick by tick with Harness.step on a headless MicroEmulator. Private fields
 * are set by reflection to stage boards, pieces and states, then state numbers, scores and board
 * cells are checked. As the tests use them, state 20 is the falling pair, 80 the clear check and
 * 10 the title. Boards are indexed [row][column], rows 1 to 10 and columns 1 to 6, and curX is 13
 * pixels a column.
 */
package zenradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenradex.Harness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The game on a canvas stepped by hand, tick by tick, as its thread would. */
public class PlayTest {

    /**
     * Copied when the class loads, before any test changes the static chart, so each test can
     * restore the first five entries.
     */
    static final int[] SCORES = GameCanvas.chartScores.clone();
    static final String[] NAMES = GameCanvas.chartNames.clone();
    GameCanvas c;
    /**
     * Device key codes for the game actions, looked up per canvas.
     */
    int fire, left, right, up, down;

    @BeforeClass
    public static void device() {
        // The device is set up once; each test then makes its own canvas.
        Headless.main(new String[0]);
    }

    @Before
    public void title() throws Exception {
        // The chart arrays are static and shared, so a score placed by one test would otherwise
        // show up in the next.
        System.arraycopy(SCORES, 0, GameCanvas.chartScores, 0, 5);
        System.arraycopy(NAMES, 0, GameCanvas.chartNames, 0, 5);
        c = new GameCanvas(null);
        fire = fire(c);
        left = action(c, Canvas.LEFT);
        right = action(c, Canvas.RIGHT);
        up = action(c, Canvas.UP);
        down = action(c, Canvas.DOWN);
        // Each test starts at the title with the menu open at its first state.
        stepUntil(c, 10, () -> state() == 10 && c.menuOpen && c.menuState == 0);
    }

    int state() throws Exception {
        return getInt(c, "currentState");
    }

    void newGame() throws Exception {
        // Two fire taps from the title, then up to 100 ticks for the first pair to start falling.
        tap(c, fire);
        tap(c, fire);
        stepUntil(c, 100, () -> state() == 20);
    }

    void paint() {
        // Paints into a fresh screen-sized image; any exception while drawing the current state
        // fails the test.
        c.paint(Image.createImage(Painter.width, Painter.height).getGraphics());
    }

    /** Lets the board settle from the clear check to the next falling pair; returns the score won. */
    int settle() throws Exception {
        // The score difference gives the points won by this one settle.
        int before = piece(c).score;
        set(c, "currentState", Integer.valueOf(80));
        stepUntil(c, 500, () -> state() == 20);
        return piece(c).score - before;
    }

    void gameOver(int score) throws Exception {
        piece(c).score = score;
        // A block in the top row makes the very next tick end the game, as state 1000.
        board(c)[1][1] = 1;
        set(c, "currentState", Integer.valueOf(55));
        step(c);
        assertEquals(1000, state());
        paint();
    }

    void continuePrompt(int score) throws Exception {
        gameOver(score);
        stepUntil(c, 100, () -> state() == 2000);
        // One more tick after reaching 2000, so that the prompt takes the following key taps.
        step(c);
        paint();
    }

    @Test
    public void pairFallsMovesRotatesLocksAndClears() throws Exception {
        newGame();
        int x = getInt(c, "curX");
        tap(c, left);
        // One tap moves the pair one column, which is 13 pixels.
        assertEquals(x - 13, getInt(c, "curX"));
        tap(c, right);
        assertEquals(x, getInt(c, "curX"));
        tap(c, up);
        // After up, cell [1][2] of the 3x3 piece grid is filled, so the pair has rotated.
        assertTrue(((int[][]) get(c, "curPiece"))[1][2] > 0);
        paint();

        set(c, "curPiece", new int[][] {{0, 1, 0}, {0, 1, 0}, {0, 0, 0}});
        set(c, "curX", Integer.valueOf(13));
        set(c, "curY", Integer.valueOf(12));
        // A vertical colour-1 pair in column 1 lands on rows 7 and 8, above these two blocks,
        // making four of one colour: a clear worth 50.
        board(c)[9][1] = 1;
        board(c)[10][1] = 1;
        stepUntil(c, 1000, () -> state() == 50);
        stepUntil(c, 5, () -> board(c)[7][1] == 1 && board(c)[8][1] == 1);
        stepUntil(c, 500, () -> state() == 20);
        assertEquals(50, piece(c).score);
        for (int row = 1; row <= 10; ++row) {
            assertEquals(0, board(c)[row][1]);
        }
    }

    @Test
    public void wallsAndBlocksStopThePairAndRotationKicksOffTheWall() throws Exception {
        newGame();
        set(c, "curPiece", new int[][] {{0, 2, 0}, {0, 1, 0}, {0, 0, 0}});
        set(c, "curX", Integer.valueOf(13));
        // curX 13 is column 1, so the left wall holds the pair where it is.
        tap(c, left);
        assertEquals(13, getInt(c, "curX"));
        board(c)[1][2] = 3;
        tap(c, right);
        assertEquals(13, getInt(c, "curX"));
        // the kick off the wall would land on the block beside the pair
        assertFalse(c.rotatePiece(3));
        assertFalse(c.rotatePiece(1));
        assertEquals(13, getInt(c, "curX"));
        board(c)[1][2] = 0;
        // From column 1 the rotation kicks the pair one column right, to 26; from column 6 (78) it
        // kicks left to 65.
        assertTrue(c.rotatePiece(3));
        assertEquals(26, getInt(c, "curX"));
        set(c, "curX", Integer.valueOf(78));
        assertTrue(c.rotatePiece(1));
        assertEquals(65, getInt(c, "curX"));
    }

    @Test
    public void groupsScoreAndGarbageAndChainsAddTheirBonus() throws Exception {
        newGame();
        int[][] b = board(c);
        // Three of a colour are too few, so nothing scores and the blocks stay.
        b[10][1] = b[10][2] = b[10][3] = 2;
        assertEquals(0, settle());
        assertEquals(2, b[10][3]);

        c.clearBoard();
        for (int col = 1; col <= 6; ++col) {
            b[10][col] = 1;
        }
        // Six of a colour: 50 for four plus 20 for each of the two more.
        assertEquals(90, settle());
        assertEquals(0, b[10][6]);

        c.clearBoard();
        b[10][1] = b[10][2] = b[10][3] = b[10][4] = 1;
        // 99 is garbage. The block at [9][1] touches the cleared group and goes for 30; the one at
        // [9][6] does not touch it and stays.
        b[9][1] = 99;
        b[9][6] = 99;
        b[10][6] = 2;
        assertEquals(50 + 30, settle());
        assertEquals(0, b[9][1]);
        assertEquals(99, b[9][6]);

        // clearing column 6 lets the block over it fall beside three of its colour: a chain
        c.clearBoard();
        // The column-6 group clears for 50; the colour-1 block then falls to [10][6] beside three
        // of its colour, clears for another 50, and the chain adds 100.
        b[7][6] = b[8][6] = b[9][6] = b[10][6] = 2;
        b[6][6] = 1;
        b[10][3] = b[10][4] = b[10][5] = 1;
        assertEquals(50 + 50 + 100, settle());
        assertEquals(0, b[10][3]);
    }

    @Test
    public void topRowEndsTheGameAndContinueRestartsTheLevel() throws Exception {
        newGame();
        continuePrompt(500);
        // Fire takes the prompt's first choice, which restarts the level with score and board
        // reset (state 18).
        tap(c, fire);
        stepUntil(c, 5, () -> state() == 18);
        assertEquals(0, piece(c).score);
        assertEquals(0, board(c)[1][1]);

        // No with a score that does not place: back to the title
        stepUntil(c, 100, () -> state() == 20);
        continuePrompt(500);
        // Right moves the prompt to No before fire.
        tap(c, right);
        tap(c, fire);
        stepUntil(c, 5, () -> state() == 10 && c.menuOpen);

        // No with a placing score: it goes into the table under the player's name
        tap(c, fire);
        tap(c, fire);
        stepUntil(c, 100, () -> state() == 20);
        continuePrompt(5000);
        tap(c, right);
        tap(c, fire);
        stepUntil(c, 5, () -> state() == 3000);
        // 5000 only beats the fifth entry of the restored table, so it goes in at index 4.
        assertEquals(4, c.rankIndex);
        assertEquals("波利", GameCanvas.chartNames[4]);
        assertEquals(5000, GameCanvas.chartScores[4]);
        paint();
    }

    @Test
    public void pauseMenuFreezesPlayClosesAndRestarts() throws Exception {
        newGame();
        tap(c, fire);
        // Fire during play opens the six-entry pause menu and freezes play; 60 ticks leave curY
        // unchanged.
        assertTrue(c.menuOpen && c.playFrozen);
        assertEquals(6, c.menuCount);
        int y = getInt(c, "curY");
        steps(c, 60);
        assertEquals(y, getInt(c, "curY"));
        paint();
        // '#' closes the menu and unfreezes play.
        tap(c, '#');
        assertFalse(c.menuOpen || c.playFrozen);

        // Fire opens the menu and a second fire on its first entry closes it again.
        tap(c, fire);
        tap(c, fire);
        assertFalse(c.menuOpen || c.playFrozen);

        piece(c).score = 700;
        board(c)[10][1] = 1;
        // '*' opens the menu too; the second entry restarts, clearing the score and the board.
        tap(c, '*');
        tap(c, down);
        tap(c, fire);
        step(c);
        assertFalse(c.menuOpen);
        assertEquals(0, piece(c).score);
        assertEquals(0, board(c)[10][1]);
    }

    @Test
    public void helpPagesThroughThreePagesBackToTheMenu() throws Exception {
        tap(c, fire);
        tap(c, down);
        // Fire, down, fire from the title reaches help (menu state 50); each later fire turns a
        // page, and after the third one the menu is back at state 20 with the page reset.
        tap(c, fire);
        assertEquals(50, c.menuState);
        for (int page = 0; page < 3; ++page) {
            assertEquals(page, GameData.helpPage);
            paint();
            tap(c, fire);
        }
        assertEquals(20, c.menuState);
        assertEquals(0, GameData.helpPage);
    }

    @Test
    public void scorePastTheThresholdRaisesTheLevelOncePerTurn() throws Exception {
        newGame();
        // 9000 is past level 0's threshold of 2000; one tick in state 100 raises the level only
        // once, to 1, and adds 1000, giving 10000.
        piece(c).score = 9000;
        set(c, "currentState", Integer.valueOf(100));
        step(c);
        assertEquals(1, c.level);
        assertEquals(10000, piece(c).score);
        assertEquals(GameData.levelTable[1][0], getInt(c, "colorCount"));
        assertEquals(GameData.levelTable[1][1], getInt(c, "fallDelay"));
        assertEquals(20, state());
    }

    @Test
    public void garbageDropsWhenItsCountdownRunsOut() throws Exception {
        newGame();
        // Level 3 is the first row of the level table with a garbage countdown; a timer of 1 runs
        // out on the next tick.
        c.level = 3;
        c.setupLevel(3);
        assertTrue(getInt(c, "garbageMax") > 0);
        set(c, "garbageTimer", Integer.valueOf(1));
        step(c);
        set(c, "currentState", Integer.valueOf(100));
        step(c);
        // With the timer run out, state 100 goes on to 40, where garbage drops.
        assertEquals(40, state());
        stepUntil(c, 200, () -> state() == 20);
        int garbage = 0;
        for (int row = 1; row <= 10; ++row) {
            for (int col = 1; col <= 6; ++col) {
                if (board(c)[row][col] == 99) {
                    // On an otherwise empty board every garbage block falls to the bottom row.
                    assertEquals(10, row);
                    ++garbage;
                }
            }
        }
        assertTrue(garbage >= 1 && garbage <= GameData.levelTable[3][4]);
    }

    @Test
    public void gameOverAtTheLastLevelShowsTheEndThenTheTable() throws Exception {
        newGame();
        // At the last level, game over leads to the end screen (9999) and then the table (3000),
        // where 50000 ranks first.
        c.level = c.totalLevel;
        gameOver(50000);
        stepUntil(c, 100, () -> state() == 9999);
        paint();
        stepUntil(c, 100, () -> state() == 3000);
        assertEquals("波利", GameCanvas.chartNames[0]);
        assertEquals(50000, GameCanvas.chartScores[0]);

        // the table opened from the title shows the score once
        stepUntil(c, 10, () -> c.uploadState == 20);
        tap(c, fire);
        tap(c, right);
        tap(c, fire);
        stepUntil(c, 100, () -> state() == 10 && c.menuOpen);
        tap(c, fire);
        for (int i = 0; i < 3; ++i) {
            tap(c, down);
        }
        tap(c, fire);
        stepUntil(c, 10, () -> c.uploadState == 20);
        // The new score shows once: the old top entry moved to second place and was not repeated.
        assertEquals(50000, GameCanvas.chartScores[0]);
        assertEquals(SCORES[0], GameCanvas.chartScores[1]);
    }

    @Test
    public void musicSlotsPlayOneAtATimeAndTheToggleSwitchesThem() throws Exception {
        // Slots marked -1 are expected to have no player; every other slot has one.
        int[] pattern = {0, 1, 2, 3, 4, -1, 6, 7, -1, -1, 10, -1, 12, 13, 14, 15, 16, -1, -1, -1};
        java.lang.reflect.Field f = MidiPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(GameCanvas.snd);
        for (int i = 0; i < 20; ++i) {
            if (pattern[i] < 0) {
                assertNull(players[i]);
            } else {
                assertNotNull(players[i]);
            }
        }
        // Slot 0 is already playing at the title; placing slot 1 starts it and stops slot 0, so
        // only one plays at a time.
        assertEquals(Player.STARTED, players[0].getState());
        GameCanvas.snd.placeAt(1, 0);
        assertEquals(Player.STARTED, players[1].getState());
        assertFalse(players[0].getState() == Player.STARTED);

        tap(c, fire);
        tap(c, down);
        tap(c, down);
        // The third menu entry toggles sound off: the playing slot stops and placing slot 2 does
        // not start it.
        tap(c, fire);
        assertFalse(GameCanvas.snd.enabled);
        assertFalse(players[1].getState() == Player.STARTED);
        GameCanvas.snd.placeAt(2, 1);
        assertFalse(players[2].getState() == Player.STARTED);
        // Turning sound back on restarts slot 1, the last slot played while it was on, not slot 2,
        // which was placed while it was off.
        tap(c, fire);
        assertTrue(GameCanvas.snd.enabled);
        assertEquals(Player.STARTED, players[1].getState());
    }
}
