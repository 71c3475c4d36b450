/*
 * Stand-in for the game's highscore server, which cannot be had here. It listens on loopback, keeps
 * the scores it receives in memory and answers with the top 10 by score:
 *   POST /scores          a score as a JSON object; 200 when kept, 400 when it lacks a field
 *   GET  /top10?deviceId= a JSON array of {position, nick, score, self}, self for that device
 * Run on its own with (port 8765 unless given):
 *   mvn -B test-compile exec:java -Dexec.mainClass=stubs.HighscoreServer -Dexec.classpathScope=test
 * See README.md.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HighscoreServer {

    /** The port of the manifest's highscoreServer setting. */
    public static final int PORT = 8765;

    private final HttpServer server;
    private final List<JSONObject> scores = new ArrayList<>();

    private HighscoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", this::receiveScore);
        server.createContext("/top10", this::sendTop10);
        server.start();
    }

    public static HighscoreServer start(int port) throws IOException {
        return new HighscoreServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> getScores() {
        return new ArrayList<>(scores);
    }

    private void receiveScore(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject score = new JSONObject(body);
            score.getInt("score");
            score.getString("nick");
            score.getString("deviceId");
            synchronized (this) {
                scores.add(score);
            }
            answer(exchange, 200, "{}");
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
        }
    }

    private void sendTop10(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String deviceId = query != null && query.startsWith("deviceId=")
            ? URLDecoder.decode(query.substring("deviceId=".length()), StandardCharsets.UTF_8) : "";
        List<JSONObject> best = getScores();
        best.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        JSONArray top10 = new JSONArray();
        try {
            for (int i = 0; i < Math.min(10, best.size()); i++) {
                JSONObject score = best.get(i);
                top10.put(new JSONObject()
                    .put("position", i + 1)
                    .put("nick", score.getString("nick"))
                    .put("score", score.getInt("score"))
                    .put("self", deviceId.equals(score.getString("deviceId"))));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, 200, top10.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Highscore server on 127.0.0.1:" + port);
    }
}
