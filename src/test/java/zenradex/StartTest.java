/*
 * Starts the MIDlet once and runs the tests in name order against the same app and canvas, so each
 * test begins where the one before left the menu: a waits for the title after loading, b moves the
 * title cursor and opens state 70, c pauses and resumes while counting game loops, and d quits
 * from there.
 */
package zenradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static zenradex.Harness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The real MIDlet, started with no window, with its own game thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static ZenraDex app;
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        app = startMidlet();
        c = app.canvas;
    }

    /**
     * Counts GameCanvas.run frames over every live thread's stack, so a result of 1 means one
     * thread is inside that loop, given that run does not call itself.
     */
    static int gameThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")) {
                    ++n;
                }
            }
        }
        return n;
    }

    @Test
    public void a_startLoadsEveryImageAndOpensTheTitle() throws Exception {
        waitFor(() -> Display.getDisplay(app).getCurrent() == c);
        waitFor(() -> c.assetsReady() && c.menuOpen && c.menuState == 0);
        // After loading finishes, the load counter must stand at 18.
        assertEquals(18, c.loadProgress);
        String[] fields = {"imgMenuBg", "imgGameBg", "imgBall", "imgBounce", "imgBounceError", "imgParticle", "imgLabel"};
        for (int i = 0; i < fields.length; ++i) {
            Object o = get(c, fields[i]);
            // A field may hold one Image or an Image array; a single image is wrapped so both
            // kinds go through the same null check.
            Object[] images = o instanceof Image[] ? (Object[]) o : new Object[] {o};
            for (int j = 0; j < images.length; ++j) {
                // The second imgLabel entry is exempt and may stay null.
                if (!(fields[i].equals("imgLabel") && j == 1)) {
                    assertNotNull(fields[i] + "[" + j + "]", images[j]);
                }
            }
        }
    }

    @Test
    public void b_titleMenuOpensOnAKeyAndItsCursorStopsAtBothEnds() throws Exception {
        // a left the canvas at state 0, where a '0' press must open state 20.
        tapLive(c, '0');
        waitFor(() -> c.menuState == 20);
        tapLive(c, action(c, Canvas.UP));
        waitFor(() -> c.menuCursor == 0);
        // Six presses are more than the four steps from 0 to 4, so the cursor must stop at 4, and
        // the '2' after it shows it still moves back to 3.
        for (int i = 0; i < 6; ++i) {
            tapLive(c, '8');
        }
        waitFor(() -> c.menuCursor == 4);
        tapLive(c, '2');
        waitFor(() -> c.menuCursor == 3);
        tapLive(c, '*');
        waitFor(() -> c.menuState == 70);
    }

    @Test
    public void c_pauseAndResumeKeepOneGameThread() throws Exception {
        assertEquals(1, gameThreads());
        app.pauseApp();
        app.startApp();
        assertSame(c, Display.getDisplay(app).getCurrent());
        Thread.sleep(200);
        // The 200 ms sleep gives a resumed loop time to start, so a count still at 1 shows
        // resuming did not add a second game thread.
        assertEquals(1, gameThreads());
    }

    @Test
    public void d_quitFromTheMenuEndsTheMidletAfterAResume() throws Exception {
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        // from the table: any key, No, Fire, back to the title menu; then 離開
        tapLive(c, '0');
        tapLive(c, '6');
        tapLive(c, fire(c));
        waitFor(() -> c.menuState == 20);
        tapLive(c, '8');
        waitFor(() -> c.menuCursor == 4);
        // the game thread stays in its repaint of the canvas that the quit hid
        tapLive(c, fire(c), () -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
