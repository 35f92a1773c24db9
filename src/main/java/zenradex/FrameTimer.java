package zenradex;

/**
 * Static frame clock for the game loop: a tick falls due every interval ms, and a countdown counts
 * ticks for the timed phases.
 */
public class FrameTimer {

    static long interval = 25L;
    static long now = 0L;
    static long nextTick = 0L;
    static boolean resync = false;
    static int countdown = 0;

    public static void restart() {
        now = System.currentTimeMillis();
        // The first tick is due at once, and any countdown left from an earlier phase is dropped.
        nextTick = now;
        countdown = 0;
    }

    public static void setInterval(long ms) {
        interval = ms;
    }

    /**
     * Reads the clock once per loop. After idle() the tick schedule starts again from this
     * reading, so the ticks missed in a pause are dropped.
     */
    public static void update() {
        now = System.currentTimeMillis();
        if (resync) {
            resync = false;
            nextTick = now;
        }
    }

    /**
     * True when a tick is due; the next tick is then one interval later, so a late loop gets
     * several ticks back to back. Each tick also moves the countdown.
     */
    public static boolean consumeTick() {
        if (now < nextTick) {
            return false;
        }
        // Adding to nextTick rather than setting it from now keeps the ticks on a fixed grid. At
        // 25 ms, a loop 100 ms late gets four ticks in a row.
        nextTick += interval;
        // The countdown stops at zero, so isRunning() turns false on the n-th tick after
        // startTimer(n).
        if (countdown > 0) {
            --countdown;
        }
        return true;
    }

    public static long getNow() {
        return now;
    }

    public static long getRemaining() {
        return nextTick > now ? nextTick - now : 0L;
    }

    public static void idle() {
        resync = true;
    }

    public static void startTimer(int n) {
        countdown = n;
    }

    /**
     * True while the countdown still runs.
     */
    public static boolean isRunning() {
        return countdown > 0;
    }
}
