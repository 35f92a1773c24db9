package zenradex;

import static org.junit.Assert.assertEquals;
import static zenradex.Harness.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The high-score table kept in the "Chart" record store, across a restart of the game. */
public class ChartTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void savedTableIsTheOneShownAfterARestart() throws Exception {
        // the emulator keeps its record stores in files under the user's home
        System.setProperty("user.home", home.getRoot().getPath());
        // File-backed record stores, so the table outlives the first MIDlet.
        ZenraDex first = startMidlet("--rms", "file");
        waitFor(() -> first.canvas.assetsReady());
        GameCanvas.chartScores[2] = 20000;
        GameCanvas.chartNames[2] = "波利";
        GameCanvas.openChart();
        GameCanvas.saveScores();
        GameCanvas.closeChart();
        ZenraDex.quitApp();

        // Overwriting the table in memory means the asserts below pass only if the second start
        // loads it from the store.
        GameCanvas.chartScores[2] = 15000;
        GameCanvas.chartNames[2] = "名人";
        // Cleared so that startMidlet waits for the new MIDlet, not the one that quit.
        ZenraDex.instance = null;
        ZenraDex second = startMidlet("--rms", "file");
        assertEquals(20000, GameCanvas.chartScores[2]);
        assertEquals("波利", GameCanvas.chartNames[2]);
        assertEquals(true, new File(home.getRoot(), ".microemulator").isDirectory());

        // opening the table from the menu shows the stored rows
        GameCanvas c = second.canvas;
        waitFor(() -> c.assetsReady() && c.menuOpen);
        // With 1 in memory, the check below shows that opening the table reads the store again.
        GameCanvas.chartScores[2] = 1;
        tapLive(c, fire(c));
        for (int i = 0; i < 3; ++i) {
            tapLive(c, '8');
        }
        tapLive(c, fire(c));
        waitFor(() -> c.uploadState == 20);
        assertEquals(20000, GameCanvas.chartScores[2]);
    }
}
