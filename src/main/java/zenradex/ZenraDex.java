/*
 * MIDlet entry point. The first startApp builds the canvas, loads the high-score table between
 * openChart and closeChart, shows the canvas and starts it; later calls only clear appPaused and
 * show it again.
 */
package zenradex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread once; a resume clears its pause.
 */
public class ZenraDex extends MIDlet {

    /**
     * Set in the constructor so static code such as ScoreUploader and quitApp can reach the
     * running MIDlet.
     */
    static ZenraDex instance;
    GameCanvas canvas;

    public ZenraDex() {
        instance = this;
    }

    protected void startApp() {
        // A null canvas tells the first start from a resume.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            GameCanvas.openChart();
            GameCanvas.loadScores();
            GameCanvas.closeChart();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            canvas.appPaused = false;
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.snd.release();
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
