package zenradex;

/**
 * Animation of one board cell: frame is the frame of the block strip that is drawn, cycling
 * through the still frames 0 and 1.
 */
public class Cursor {

    static final int TICKS_PER_FRAME = 10;

    public int frame = 0;
    private int ticks = 0;

    public void initWrapping() {
        frame = 0;
        ticks = 0;
    }

    /**
     * Every TICKS_PER_FRAME (10) calls the frame flips between 0 and 1, so each still frame shows
     * for ten ticks.
     */
    public void advance() {
        if (++ticks >= TICKS_PER_FRAME) {
            ticks = 0;
            frame = (frame + 1) % 2;
        }
    }
}
