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
        // The emulator options come first and the MIDlet class last.
        args[before.length] = "--usesystemclassloader";
        args[before.length + 1] = "zenradex.ZenraDex";
        Headless.main(args);
        waitFor(() -> ZenraDex.instance != null && ZenraDex.instance.canvas != null);
        return ZenraDex.instance;
    }

    /** Sets up the device only, and makes a canvas that the test steps by hand. */
    static GameCanvas newCanvas() {
        Headless.main(new String[0]);
        // There is no MIDlet and no start(), so each tick runs only through step().
        return new GameCanvas(null);
    }

    /** One tick, as run() does it. */
    static void step(GameCanvas c) {
        // idle() before update() makes a tick due now, so each step runs exactly one tick whatever
        // the wall clock says.
        FrameTimer.idle();
        FrameTimer.update();
        FrameTimer.consumeTick();
        KeyState.updateAll(FrameTimer.getNow());
        c.update();
        c.updateState();
        // Changed flags are cleared only after the game has read them in this tick.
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
        // One step sees the press and the next sees the release.
        steps(c, 2);
    }

    /**
     * Presses and releases a key at once on a canvas whose own thread runs, and waits until the
     * tick that saw it pressed has ended.
     */
    static void tapLive(GameCanvas c, int keyCode) throws Exception {
        tapLive(c, keyCode, null);
    }

    /**
     * The same, but waits until the state holds where that tick does not end. A tap given between
     * a tick's key poll and its flush is cleared unseen: it is given again.
     */
    static void tapLive(GameCanvas c, int keyCode, Callable<Boolean> until) throws Exception {
        int a = c.getGameAction(keyCode);
        boolean action = a == Canvas.UP || a == Canvas.DOWN || a == Canvas.LEFT || a == Canvas.RIGHT || a == Canvas.FIRE;
        // Directions and fire are kept by game action, other keys by key code, both shifted by
        // stateOffset.
        int slot = (action ? a : keyCode) + KeyState.stateOffset;
        // a key seen pressed reads as held until a tick has seen it released and stamped the time
        waitFor(() -> KeyState.pressTimes[slot] != 0);
        long released = KeyState.pressTimes[slot];
        // Waiting for the clock to pass the stamp makes the next stamp differ from it, so a new
        // press can be told from the old one.
        waitFor(() -> System.currentTimeMillis() > released);
        waitFor(() -> {
            boolean pending = KeyState.changedFlags[slot];
            boolean seen = KeyState.pressTimes[slot] != released;
            // A tap is given only when none is waiting and none has been seen yet, so one call
            // never counts twice.
            if (!pending && !seen) {
                c.keyPressed(keyCode);
                c.keyReleased(keyCode);
            }
            return until != null ? until.call() : !pending && seen;
        });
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
        // A ten-second limit makes a hung emulator fail the test instead of blocking it.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
