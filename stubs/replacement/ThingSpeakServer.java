// Replacement for the ThingSpeak service (api.thingspeak.com), which cannot be reached from here:
// a small HTTP server on 127.0.0.1 that keeps its channels in memory. It serves the one call the
// app makes, update: api_key names the channel (its write key) and field1..field8 its values. As
// ThingSpeak does, it answers the new entry's number in that channel (1, 2, ...), and 0 for an
// update without a key. The app reaches it through the hidden setting pref_ThingSpeakUrl
// (http://127.0.0.1:PORT).
// Start: new ThingSpeakServer(port) in-process (port 0 takes a free one), or from the command line
// (README): mvn -q exec:java -Dexec.mainClass=replacement.ThingSpeakServer -Dexec.args=PORT
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ThingSpeakServer {
    /** write key -> the channel's entries, each its fields by name (field1..field8) */
    private final Map<String, List<Map<String, String>>> channels = new HashMap<>();
    private int updates = 0;
    private final HttpServer server;

    public ThingSpeakServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", this::update);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the app's pref_ThingSpeakUrl. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The entries of the channel with this write key, oldest first. */
    public synchronized List<Map<String, String>> entries(String writeKey) {
        List<Map<String, String>> entries = channels.get(writeKey);
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    /** How many updates came, those refused included. */
    public synchronized int updates() {
        return updates;
    }

    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = String.valueOf(add(query)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int add(Map<String, String> query) {
        updates++;
        String key = query.get("api_key");
        if (key == null || key.isEmpty()) {
            return 0;
        }
        Map<String, String> entry = new LinkedHashMap<>();
        for (int i = 1; i <= 8; i++) {
            if (query.containsKey("field" + i)) {
                entry.put("field" + i, query.get("field" + i));
            }
        }
        List<Map<String, String>> channel = channels.computeIfAbsent(key, k -> new ArrayList<>());
        channel.add(entry);
        return channel.size();
    }

    public static void main(String[] args) throws IOException {
        ThingSpeakServer server = new ThingSpeakServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ThingSpeak replacement on " + server.url());
    }
}
