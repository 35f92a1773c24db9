package zenradex;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Test support: MicroEmulator with no window, key presses, a hand-stepped game loop. */
class Harness {

    /** Starts the real MIDlet in this JVM and waits for its canvas. */
    static ZenraDex startMidlet(String... before) throws Exception {
        String[] args = new String[before.length + 2];
        System.arraycopy(before, 0, args, 0, before.length);
        args[before.length] = "--usesystemclassloader";
        args[before.length + 1] = "zenradex.ZenraDex";
        Headless.main(args);
        waitFor(() -> ZenraDex.instance != null && ZenraDex.instance.canvas != null);
        return ZenraDex.instance;
    }

    /** Sets up the device only, and makes a canvas that the test steps by hand. */
    static GameCanvas newCanvas() {
        Headless.main(new String[0]);
        return new GameCanvas(null);
    }

    /** One tick, as run() does it. */
    static void step(GameCanvas c) {
        FrameTimer.idle();
        FrameTimer.update();
        FrameTimer.consumeTick();
        KeyState.updateAll(FrameTimer.getNow());
        c.update();
        c.updateState();
        KeyState.flushChanged();
    }

    static void steps(GameCanvas c, int n) {
        for (int i = 0; i < n; ++i) {
            step(c);
        }
    }

    /** Steps until the condition holds; fails after max ticks. */
    static void stepUntil(GameCanvas c, int max, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < max && !cond.call(); ++i) {
            step(c);
        }
        if (!cond.call()) {
            throw new AssertionError("condition not reached in " + max + " ticks");
        }
    }

    /** A game action (Canvas.UP, ...) as the device's key code. */
    static int action(GameCanvas c, int gameAction) {
        return c.getKeyCode(gameAction);
    }

    /** Presses a key for one tick and lets the game see it released. */
    static void tap(GameCanvas c, int keyCode) {
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        steps(c, 2);
    }

    /** Presses and releases a key on a canvas whose own thread runs, and lets it see both. */
    static void tapLive(GameCanvas c, int keyCode) throws InterruptedException {
        c.keyPressed(keyCode);
        Thread.sleep(30);
        c.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static int fire(GameCanvas c) {
        return action(c, Canvas.FIRE);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static PieceState piece(GameCanvas c) throws Exception {
        return (PieceState) get(c, "piece");
    }

    static int[][] board(GameCanvas c) throws Exception {
        return (int[][]) get(c, "board");
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
