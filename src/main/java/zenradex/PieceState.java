package zenradex;

/**
 * The score and the counters around it, and the player icon: iconFrame is the frame of
 * /image/player.png that is drawn. Each case (mode) has two frames, shown in turn.
 */
public class PieceState {

    static final int MODE_START = 0;
    static final int MODE_CLEAR = 1;
    static final int MODE_DROP = 2;
    static final int MODE_WARNING = 3;
    static final int TICKS_PER_FRAME = 8;

    public int score = 0;
    public int offset = 0;
    public int bonus = 0;
    public int delay = 0;
    public int mask = 0;
    public int mode = MODE_START;
    public int iconFrame = 0;
    private int ticks = 0;
    private int frame = 0;

    void setup(int m) {
        mode = m;
        ticks = 0;
        frame = 0;
        // Each mode owns two adjacent frames, so the warning mode (3) uses frames 6 and 7.
        iconFrame = mode * 2;
    }

    public void setupStart() {
        setup(MODE_START);
    }

    public void setupClear() {
        setup(MODE_CLEAR);
    }

    public void setupDrop() {
        setup(MODE_DROP);
    }

    public void setupWarning() {
        setup(MODE_WARNING);
    }

    public void advance() {
        if (++ticks >= TICKS_PER_FRAME) {
            ticks = 0;
            frame = (frame + 1) % 2;
        }
        // The icon alternates between its mode's two frames every 8 ticks.
        iconFrame = mode * 2 + frame;
    }
}
