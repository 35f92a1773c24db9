/*
 * Unit checks on the rules under the game loop. FrameTimer is driven by writing its static now
 * field, KeyState by feeding updates with fixed timestamps, and Painter by reading pixels back
 * with getRGB. The device is started once so that Image and Graphics work.
 */
package zenradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules that the game loop rests on: the frame clock, key input and drawing. */
public class RulesTest {

    @BeforeClass
    public static void device() {
        Headless.main(new String[0]);
    }

    /**
     * Consumes and counts every tick due at the current now.
     */
    static int ticksDue() {
        int n = 0;
        while (FrameTimer.consumeTick()) {
            ++n;
        }
        return n;
    }

    @Test
    public void frameTimerTicksAtTheIntervalAndCatchesUpWhenLate() {
        FrameTimer.setInterval(25L);
        FrameTimer.restart();
        long t0 = FrameTimer.getNow();
        // restart makes a tick due at once; at t0 + 24 the next is still 1 ms away, and at t0 +
        // 100 the ticks at 25, 50, 75 and 100 are all due.
        assertEquals(1, ticksDue());
        FrameTimer.now = t0 + 24;
        assertEquals(0, ticksDue());
        assertEquals(1L, FrameTimer.getRemaining());
        FrameTimer.now = t0 + 100;
        assertEquals(4, ticksDue());

        // idle() drops the ticks missed while paused
        FrameTimer.now = t0 + 10000;
        FrameTimer.idle();
        // update reads the real clock and replaces the now set above; the resync sets nextTick to
        // that reading, so only one tick is due.
        FrameTimer.update();
        assertEquals(1, ticksDue());
    }

    @Test
    public void countdownRunsOutAfterNTicks() {
        FrameTimer.restart();
        FrameTimer.startTimer(3);
        assertTrue(FrameTimer.isRunning());
        for (int i = 0; i < 2; ++i) {
            // Setting now to nextTick makes exactly one tick due, so each call takes one step off
            // the countdown of 3.
            FrameTimer.now = FrameTimer.nextTick;
            assertTrue(FrameTimer.consumeTick());
            assertTrue(FrameTimer.isRunning());
            assertTrue(FrameTimer.isRunning());
        }
        FrameTimer.now = FrameTimer.nextTick;
        FrameTimer.consumeTick();
        assertFalse(FrameTimer.isRunning());
    }

    /**
     * Sets the key held or released and runs one key update at time t.
     */
    static void tick(long t, int code, boolean held) {
        KeyState.setPressed(code, held);
        KeyState.updateAll(t);
    }

    @Test
    public void keyTapCountsOnceHeldKeyRepeatsAndLongReleaseStartsAfresh() {
        KeyState.clearAll();
        KeyState.setPressed('5', true);
        KeyState.setChanged('5', true);
        // A press flagged as changed counts as a repeat tick on the update that sees it, and no
        // longer does once the flag is flushed.
        KeyState.updateAll(1000);
        assertTrue(KeyState.isRepeatTick('5'));
        KeyState.flushChanged();
        KeyState.updateAll(1025);
        assertFalse(KeyState.isRepeatTick('5'));

        StringBuffer repeats = new StringBuffer();
        for (int t = 1; t <= 12; ++t) {
            tick(1000 + 25 * t, '6', true);
            if (KeyState.isRepeatTick('6')) {
                repeats.append(t).append(' ');
            }
        }
        // Held from t = 1, repeats come on tick 1, then five ticks later, then every third tick.
        assertEquals("1 6 9 12 ", repeats.toString());

        // a short release keeps the press going, a release of more than 90 ms starts a fresh one
        int slot = '6' + KeyState.stateOffset;
        tick(2000, '6', false);
        tick(2025, '6', false);
        tick(2050, '6', true);
        // The short release keeps the press going; the long release below makes the next press a
        // fresh one that counts once.
        assertEquals(2, KeyState.prevStates[slot]);
        tick(2075, '6', false);
        tick(2200, '6', false);
        tick(2225, '6', true);
        assertEquals(1, KeyState.prevStates[slot]);
        assertTrue(KeyState.isPressedOnce('6'));
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void rectanglesTakeCornersInEitherOrder() {
        Image img = Image.createImage(20, 20);
        Painter.setTarget(img.getGraphics());
        // Corners given far corner first; the fill covers x 5 to 14 and y 2 to 11. A new mutable
        // image starts white, so untouched pixels read 0xffffff.
        Painter.fillRect(15, 12, 5, 2, 0xff0000);
        assertEquals(0xff0000, pixel(img, 5, 2));
        assertEquals(0xff0000, pixel(img, 14, 11));
        assertEquals(0xffffff, pixel(img, 15, 12));
        assertEquals(0xffffff, pixel(img, 4, 2));
        // Becomes an outline from (2, 17), 15 wide and 1 high, covering rows 17 and 18 from x 2 to
        // 17; row 19 stays white.
        Painter.drawRect(2, 18, 17, 17, 0x0000ff);
        assertEquals(0x0000ff, pixel(img, 2, 17));
        assertEquals(0x0000ff, pixel(img, 17, 18));
        assertEquals(0xffffff, pixel(img, 2, 19));
    }

    @Test
    public void spriteFrameDrawsOnlyItsOwnFrame() {
        Image strip = Image.createImage(30, 10);
        Graphics sg = strip.getGraphics();
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff};
        for (int f = 0; f < 3; ++f) {
            sg.setColor(colours[f]);
            sg.fillRect(f * 10, 0, 10, 10);
        }
        Image img = Image.createImage(30, 20);
        Painter.setTarget(img.getGraphics());
        // Frame 1 (green) lands at 5 to 14; the red and blue frames beside it are clipped away, so
        // x 4 and x 15 stay white.
        Painter.drawSpriteFrame(strip, 1, 10, 10, 5, 5);
        assertEquals(0x00ff00, pixel(img, 5, 5));
        assertEquals(0x00ff00, pixel(img, 14, 14));
        assertEquals(0xffffff, pixel(img, 4, 5));
        assertEquals(0xffffff, pixel(img, 15, 5));
        // the clip is given back: later drawing reaches the whole target
        Painter.fillRect(0, 0, 30, 20, 0);
        // Reaching the far corner shows that the clip was set back after the sprite draw.
        assertEquals(0, pixel(img, 29, 19));
    }
}
