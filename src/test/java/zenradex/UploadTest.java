/*
 * Runs a small HTTP score service on a free local port and passes its address to the MIDlet as
 * Score-URL through a temporary JAD. The handler keeps each query it receives and always answers
 * with the same three lines. The test uploads three times through the menus: with no score in the
 * table, then after storing one, then after stopping the server. It checks the lines the canvas
 * shows and how many requests arrived.
 */
package zenradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenradex.Harness.*;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score upload from the high-score table to a score service that the test runs itself. */
public class UploadTest {

    static HttpServer server;
    /**
     * Vector is synchronized, so the handler on the server's thread and the test thread can share
     * it.
     */
    static Vector<String> requests = new Vector<String>();
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the JAD line.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/score", ex -> {
            requests.add(ex.getRequestURI().getQuery());
            byte[] body = "<上傳成功>\n分數 50000\n第 1 名\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File jad = File.createTempFile("zenradex", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Score-URL: http://localhost:" + server.getAddress().getPort() + "/score\n");
        }
        c = startMidlet("--propertiesjad", jad.getPath()).canvas;
        waitFor(() -> c.assetsReady() && c.menuOpen && c.menuState == 0);
        // start leaves the title menu open at cursor 0, where upload expects it.
        tapLive(c, fire(c));
    }

    /** From the title menu: the table, any key, Yes; returns the lines shown. */
    static String upload() throws Exception {
        // From cursor 0, three '8' presses reach entry 3, which opens the table.
        for (int i = 0; i < 3; ++i) {
            tapLive(c, '8');
        }
        tapLive(c, fire(c));
        waitFor(() -> c.menuState == 70 && c.uploadState == 20);
        tapLive(c, '1');
        waitFor(() -> c.uploadState == 30);
        tapLive(c, fire(c));
        waitFor(() -> c.uploadState == 35);
        String shown = c.uploadMessages[0] + "|" + c.uploadMessages[1] + "|" + c.uploadMessages[2];
        tapLive(c, fire(c));
        waitFor(() -> c.menuState == 20);
        // Three '2' presses take the cursor from 3 back to 0, so the next call lands on the same
        // entry.
        tapLive(c, '2');
        tapLive(c, '2');
        tapLive(c, '2');
        return shown;
    }

    @Test
    public void tableScoreGoesToTheServiceAndItsAnswerIsShown() throws Exception {
        // With an empty table the game refuses the upload and sends nothing.
        assertEquals("<上傳失敗>|分數未進入排行榜|無法上傳", upload());
        assertTrue(requests.isEmpty());

        // as a placing game leaves the table: the player's score stored under the player's name
        GameCanvas.chartScores[0] = 50000;
        GameCanvas.chartNames[0] = "波利";
        GameCanvas.openChart();
        GameCanvas.saveScores();
        GameCanvas.closeChart();
        assertEquals("<上傳成功>|分數 50000|第 1 名", upload());
        // Slot 0 is sent as id 0 together with its score.
        assertEquals("id=0&score=50000", requests.get(0));

        // stop(0) closes the server at once, so the third upload fails to connect and the request
        // count stays at 1.
        server.stop(0);
        assertEquals("<上傳失敗>|無法連線|請稍後再試", upload());
        assertEquals(1, requests.size());
    }
}
