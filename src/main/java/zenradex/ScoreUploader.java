/*
 * Sends a blocking HTTP GET to the Score-URL application property with id and score as query
 * parameters. It reads the whole body, decodes it as UTF-8 and takes its first three lines as the
 * status and the two message lines. The failure text set at the start remains when the answer is
 * not 200 or anything throws.
 */
package zenradex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a score to the score service named by the Score-URL setting and keeps the first three
 * lines of its answer.
 */
public class ScoreUploader {

    public static String status = "";
    public static String[] messages = {"", ""};

    public static void uploadScore(int id, int score) {
        // Set before trying, so an early return or any exception leaves this text in place.
        status = "<上傳失敗>";
        messages[0] = "無法連線";
        messages[1] = "請稍後再試";
        HttpConnection c = null;
        InputStream in = null;
        try {
            String url = ZenraDex.instance.getAppProperty("Score-URL");
            c = (HttpConnection) Connector.open(url + "?id=" + id + "&score=" + score);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            String[] lines = {"", "", ""};
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i < 3 && start <= text.length(); ++i) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines[i] = text.substring(start, end).trim();
                start = end + 1;
            }
            // Reached only after the whole body was read, so a partial answer never replaces the
            // failure text.
            status = lines[0];
            messages[0] = lines[1];
            messages[1] = lines[2];
        } catch (Exception e) {
        } finally {
            // Both streams are closed; errors while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
