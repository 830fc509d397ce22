/*
 * Stand-in for the app's wallpaper backend: configuration (/config), images (/img/<id>.jpg),
 * status (/status), download/set/like reports (/zglos/...), the exit-dialog list (/polecane) and
 * the push token registration (/android_v2/powiadomienia_push.php?opcja=dodaj&token_fcm=..&android_id=..).
 * It reads settings.properties, polecane.json and images/<id>.jpg from its data folder.
 * Start it from the repository root (default ports 8089 and 8090, data folder stubs/server):
 *   java stubs/server/wallpaperserver/WallpaperServer.java [port ...]
 *   java -Dwallpaperserver.data=<folder> stubs/server/wallpaperserver/WallpaperServer.java
 */
package wallpaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the backend over HTTP with the JDK's built-in server. Start binds one HttpServer per port
 * and sends every path on it to handle, tagged with that port. All the servers share one cached
 * thread pool and the in-memory score and token maps, so a report sent to one port changes the
 * "top" order that every port returns. Only GET and HEAD are answered; any other method gets 404.
 * The config JSON is rebuilt on each request from settings.properties and the images folder: keys
 * are sorted, ping_add and if_less_than move into each server entry, "new" lists ids highest
 * first, and "top" reorders that list by score, highest first, with ties keeping "new" order. If
 * binding any port fails, the servers already started are stopped before the exception is
 * rethrown.
 */
public class WallpaperServer {
    private final File dataDir;
    private final int[] ports;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // Report score per image id: downloads + sets + likes - unlikes.
    private final Map<String, Integer> scores = new ConcurrentHashMap<>();
    // Push token per android id: the latest registration replaces the earlier one.
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private WallpaperServer(File dataDir, int[] ports) {
        this.dataDir = dataDir;
        this.ports = ports;
    }

    /** Starts one HTTP server per port; all of them share the same report counts. */
    public static WallpaperServer start(File dataDir, int... ports) throws IOException {
        WallpaperServer ws = new WallpaperServer(dataDir, ports);
        try {
            for (int port : ports) {
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
                server.createContext("/", exchange -> ws.handle(exchange, port));
                server.setExecutor(ws.executor);
                ws.servers.add(server);
                server.start();
            }
        } catch (IOException e) {
            ws.stop();
            throw e;
        }
        return ws;
    }

    /** The push token last registered for the device, or null. */
    public String token(String androidId) {
        return tokens.get(androidId);
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex, int port) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.equals("/config")) {
                send(ex, 200, "application/json", config(port));
            } else if (path.equals("/status")) {
                send(ex, 200, "text/plain", "ok");
            } else if (path.startsWith("/img/") && path.endsWith(".jpg")) {
                File image = imageFile(path.substring(5, path.length() - 4));
                if (image.isFile()) send(ex, 200, "image/jpeg", Files.readAllBytes(image.toPath()));
                else send(ex, 404, "text/plain", "no such image");
            } else if (path.equals("/zglos/pobierz") || path.equals("/zglos/ustaw") || path.equals("/zglos/lubi")) {
                String id = query.get("id");
                String like = query.getOrDefault("lubi", "true");
                if (id == null || id.isEmpty() || !(like.equals("true") || like.equals("false"))) {
                    send(ex, 400, "text/plain", "bad report");
                } else {
                    scores.merge(id, like.equals("true") ? 1 : -1, Integer::sum);
                    send(ex, 200, "text/plain", "ok");
                }
            } else if (path.equals("/android_v2/powiadomienia_push.php")) {
                String token = query.getOrDefault("token_fcm", "");
                String androidId = query.getOrDefault("android_id", "");
                if (!"dodaj".equals(query.get("opcja")) || token.isEmpty() || androidId.isEmpty()) {
                    send(ex, 400, "text/plain", "bad registration");
                } else {
                    tokens.put(androidId, token);
                    send(ex, 200, "text/plain", "ok");
                }
            } else if (path.equals("/polecane")) {
                send(ex, 200, "application/json", Files.readAllBytes(new File(dataDir, "polecane.json").toPath()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    /** Builds the InitialResponse JSON: the settings first, then the computed fields. */
    private String config(int port) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "settings.properties"))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        StringBuilder json = new StringBuilder("{");
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            if (key.equals("ping_add") || key.equals("if_less_than")) continue;
            json.append(quote(key)).append(':').append(value(settings.getProperty(key))).append(',');
        }
        List<String> newest = imageIds();
        List<String> top = new ArrayList<>(newest);
        top.sort((a, b) -> scores.getOrDefault(b, 0) - scores.getOrDefault(a, 0)); // stable: ties keep "new" order
        json.append("\"new\":").append(quote(String.join(",", newest))).append(',');
        json.append("\"top\":").append(quote(String.join(",", top))).append(",\"serwery\":[");
        for (int i = 0; i < ports.length; i++) {
            json.append(i > 0 ? "," : "").append(serverEntry(ports[i], settings));
        }
        return json.append("],\"default_server\":").append(serverEntry(port, settings)).append('}').toString();
    }

    private static String serverEntry(int port, Properties settings) {
        String base = "http://localhost:" + port;
        String image = quote(base + "/img/[ID].jpg");
        return "{\"adres\":" + quote("localhost:" + port) + ",\"img_share\":" + image
                + ",\"images_big\":" + image + ",\"images_pobierz\":" + image
                + ",\"images_set_wallpapers\":" + image + ",\"server_status\":" + quote(base + "/status")
                + ",\"ping_add\":" + value(settings.getProperty("ping_add", "0"))
                + ",\"if_less_than\":" + value(settings.getProperty("if_less_than", "0")) + "}";
    }

    /** Ids of the images in the data folder, newest (highest number) first. */
    private List<String> imageIds() {
        List<Long> ids = new ArrayList<>();
        File[] files = new File(dataDir, "images").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.matches("\\d{1,18}\\.jpg")) ids.add(Long.parseLong(name.substring(0, name.length() - 4)));
        }
        ids.sort((a, b) -> Long.compare(b, a));
        List<String> result = new ArrayList<>();
        for (Long id : ids) result.add(id.toString());
        return result;
    }

    private File imageFile(String id) {
        // Only plain numeric ids, so the path cannot leave the images folder.
        return new File(new File(dataDir, "images"), id.matches("\\d{1,18}") ? id + ".jpg" : "-");
    }

    /** true, false and integers stay raw; everything else becomes a JSON string. */
    private static String value(String v) {
        return v.equals("true") || v.equals("false") || v.matches("-?\\d{1,18}") ? v : quote(v);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            // HEAD gets the headers only; the length must then be set by hand.
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        int[] ports = args.length == 0 ? new int[] {8089, 8090} : new int[args.length];
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        File dataDir = new File(System.getProperty("wallpaperserver.data", "stubs/server"));
        try {
            start(dataDir, ports);
        } catch (IOException e) {
            System.err.println("Wallpaper server could not start: " + e);
            System.exit(1);
        }
        StringBuilder where = new StringBuilder();
        for (int port : ports) where.append(" http://localhost:").append(port);
        System.out.println("Wallpaper server listening on" + where + " (data: " + dataDir + ")");
    }
}
