// Stand-in for the Facebook Graph API server: a small loopback HTTP server over stubs/graph-data/.
// GET /<graph path> serves <dir>/<graph path>.json (a JSON array, one object a line) as
// {"data":[...],"paging":{"next":...}}, paged by the "limit" (default 2) and "after" (offset)
// query parameters. GET/HEAD /img/<file> serves an image. "{base}" in the data becomes the
// server's own address. Needs only the JDK: java stubs/java/graphserver/GraphServer.java [port] [dir]
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GraphServer {

    static final int DEFAULT_LIMIT = 2;
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final File dir;

    private GraphServer(File dir, int port) throws IOException {
        this.dir = dir;
        // Listens only on loopback over plain HTTP, whereas the Graph API is served over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    /** Starts on an ephemeral port and points the system property graph.url at it. */
    public static GraphServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static GraphServer start(File dataDir, int port) throws IOException {
        GraphServer s = new GraphServer(dataDir, port);
        System.setProperty("graph.url", s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = ex.getRequestURI().getRawQuery();
        if (path.startsWith("img/")) {
            File f = new File(dir, path);
            if (!f.isFile()) {
                error(ex, 404, "Unknown image: " + path);
                return;
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            return;
        }
        File f = new File(dir, path + ".json");
        if (path.isEmpty() || !f.isFile()) {
            error(ex, 404, "Unknown path components: /" + path);
            return;
        }
        // Only checks that an access_token is present; its value is never validated, unlike the
        // Graph API, which rejects unknown tokens.
        if (param(query, "access_token") == null) {
            error(ex, 400, "An active access token must be used to query information about the current user.");
            return;
        }
        List<String> items = new ArrayList<String>();
        for (String line : Files.readAllLines(f.toPath(), UTF8)) {
            line = line.trim();
            if (line.startsWith("{"))
                items.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
        }
        String limitParam = param(query, "limit"), afterParam = param(query, "after");
        int limit = limitParam == null ? DEFAULT_LIMIT : Integer.parseInt(limitParam);
        // after is a plain item offset here, unlike the Graph API, where after is an opaque
        // cursor.
        int from = afterParam == null ? 0 : Integer.parseInt(afterParam);
        int to = Math.min(items.size(), from + limit);
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (int i = from; i < to; i++)
            sb.append(i > from ? "," : "").append(items.get(i));
        sb.append("]");
        // Gives only paging.next, without the cursors or previous link the Graph API returns.
        if (to < items.size()) {
            String rest = query == null ? "" : query.replaceAll("(^|&)after=[^&]*", "").replaceFirst("^&", "");
            sb.append(",\"paging\":{\"next\":\"").append(url()).append('/').append(path).append('?')
                    .append(rest.isEmpty() ? "" : rest + "&").append("after=").append(to).append("\"}");
        }
        sb.append("}");
        send(ex, 200, sb.toString().replace("{base}", url()));
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name) && eq + 1 < pair.length())
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        // Error bodies hold only message and code, and code repeats the HTTP status, whereas Graph
        // API errors have their own code and a type.
        send(ex, code, "{\"error\":{\"message\":\"" + message + "\",\"code\":" + code + "}}");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(bytes);
    }

    /** Arguments: [port, default 8089] [data folder, default stubs/graph-data]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/graph-data");
        GraphServer s = start(dir, port);
        System.out.println("Graph stand-in server at " + s.url() + " over " + dir.getAbsolutePath());
    }
}
