/*
 * Stand-in for the game's score service (a game's server, not rebuilt here): a plain HTTP server
 * on this machine that keeps the uploaded scores in memory, for trying the score upload.
 * Run: java stubs/ScoreServer.java [port]   (port 8765 by default)
 * GET /score?id=<game id>&score=<whole number> answers three lines: that the upload succeeded,
 * the score, and its rank among the scores held for that id. Without a whole-number score: 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final Map<String, List<Long>> scores = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/score", ScoreServer::handle);
        server.start();
        System.out.println("score service stand-in on port " + port);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String id = q.getOrDefault("id", "0");
        long score;
        try {
            score = Long.parseLong(q.get("score"));
        } catch (RuntimeException e) {
            answer(ex, 400, "bad score\n");
            return;
        }
        int rank = 1;
        synchronized (scores) {
            List<Long> list = scores.computeIfAbsent(id, k -> new ArrayList<>());
            list.add(score);
            for (long s : list) {
                if (s > score) {
                    rank++;
                }
            }
        }
        answer(ex, 200, "<上傳成功>\n分數：" + score + "\n排名：第 " + rank + " 名\n");
    }

    private static void answer(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
