package zenradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
        waitFor(() -> c.assetsReady() && c.flag8 && c.menuState == 0);
        assertEquals(18, c.savingProgress);
        String[] fields = {"imgMenuBg", "imgGameBg", "imgBall", "imgBounce", "imgBounceError", "imgParticle", "imgLabel"};
        for (int i = 0; i < fields.length; ++i) {
            Object o = get(c, fields[i]);
            Object[] images = o instanceof Image[] ? (Object[]) o : new Object[] {o};
            for (int j = 0; j < images.length; ++j) {
                if (!(fields[i].equals("imgLabel") && j == 1)) {
                    assertNotNull(fields[i] + "[" + j + "]", images[j]);
                }
            }
        }
    }

    @Test
    public void b_titleMenuOpensOnAKeyAndItsCursorStopsAtBothEnds() throws Exception {
        tapLive(c, '0');
        assertEquals(20, c.menuState);
        tapLive(c, action(c, Canvas.UP));
        assertEquals(0, c.menuCursor);
        for (int i = 0; i < 6; ++i) {
            tapLive(c, '8');
        }
        assertEquals(4, c.menuCursor);
        tapLive(c, '2');
        assertEquals(3, c.menuCursor);
        tapLive(c, '5');
        assertEquals(70, c.menuState);
    }

    @Test
    public void c_pauseAndResumeKeepOneGameThread() throws Exception {
        assertEquals(1, gameThreads());
        app.pauseApp();
        app.startApp();
        assertSame(c, Display.getDisplay(app).getCurrent());
        Thread.sleep(200);
        assertEquals(1, gameThreads());
    }

    @Test
    public void d_quitEndsTheMidlet() throws Exception {
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        ZenraDex.quitApp();
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
