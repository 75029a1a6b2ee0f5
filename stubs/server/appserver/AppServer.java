package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app server, on a free port of 127.0.0.1. GET /feed: the items of feed.json
 * beside this folder. GET /praise/{fresh|hawkeye}?id=ID&praise=BOOL: sets the item's praise for
 * that kind, with its count (result false when it already was so). GET /img/NAME: the files in
 * img/. url() is the value for the app's "server" setting.
 */
public class AppServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private static final Pattern PRAISE = Pattern.compile("/praise/(fresh|hawkeye)\\?id=(\\w+)&praise=(true|false)");

    private final HttpServer http;
    private final JsonArray feed;
    /** Items as they stand now, by kind and id: "fresh/f1". */
    private final Map<String, JsonObject> items = new HashMap<>();

    public AppServer() throws IOException {
        feed = JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("feed.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private JsonObject item(String kind, JsonElement sent) {
        return items.computeIfAbsent(kind + "/" + sent.getAsJsonObject().get("id").getAsString(), key -> sent.getAsJsonObject().deepCopy());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        Matcher praise = PRAISE.matcher(path);
        byte[] body = null;
        if (path.equals("/feed")) {
            JsonArray now = new JsonArray();
            for (JsonElement sent : feed) {
                now.add(item("fresh", sent));
            }
            body = ("{\"data\":" + now + "}").getBytes(StandardCharsets.UTF_8);
        } else if (praise.matches()) {
            for (JsonElement sent : feed) {
                if (sent.getAsJsonObject().get("id").getAsString().equals(praise.group(2))) {
                    JsonObject item = item(praise.group(1), sent);
                    boolean want = Boolean.parseBoolean(praise.group(3));
                    boolean changed = want != item.get("isPraised").getAsBoolean();
                    if (changed) {
                        item.addProperty("isPraised", want);
                        item.addProperty("praisedCount", item.get("praisedCount").getAsInt() + (want ? 1 : -1));
                    }
                    body = ("{\"result\":" + changed + ",\"praisedCount\":" + item.get("praisedCount") + "}").getBytes(StandardCharsets.UTF_8);
                }
            }
        } else if (path.matches("/img/\\w+\\.png") && Files.exists(DIR.resolve(path.substring(1)))) {
            body = Files.readAllBytes(DIR.resolve(path.substring(1)));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
