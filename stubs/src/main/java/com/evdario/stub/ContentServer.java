// Stand-in for the app maker's content server, for tests and local runs only (not part of the
// app): an HTTP server on 127.0.0.1 whose answers are all computed from a data folder.
//
// Data folder:
//   files/<path>        served at /<path> (GET, HEAD, Range); 404 when absent. E.g. book files
//                       books/u<id/500>/u<id>.jet, a book's web pages books/u<id/500>/<id>/...
//                       (NetworkUtils.getBaseUrl), patch mp3s download/<dir>/..., wolib= paths
//   books/<bid>.json    book record, returned as "uu" by /wooer action queryBook
//   cards/<cid>.json    {"status": "-200"}: code returned by queryPomeCard (no file: "-100");
//                       card serials are never handed out
//   apps/<pkg>.json     {"versionCode", "versionName", "info", "apk": "<path under files/>"}
//                       for checkUpdate (size and download address computed here)
//   words/<word>.json   [{"id", "u1", "u2", "u3", "u4", "u5", "backup"}]: wordCards, backupUrl
// refreshBook (licence/purchase refresh) always answers unpaid: {"uu": 0, "uv": 0}.
package com.evdario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile File dataDir;
    private final List<String> requests = new ArrayList<String>();

    /** A server for dataDir on 127.0.0.1:port (0 = any free port); call start(). */
    public ContentServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    ex.close();
                }
            }
        });
    }

    /** Starts a server for dataDir on a free port. */
    public static ContentServer start(File dataDir) throws IOException {
        return new ContentServer(dataDir, 0).start();
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value for the app's host setting. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void setDataDir(File dir) {
        dataDir = dir;
    }

    /** Requests received so far, as "METHOD /path?query". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(method + " " + ex.getRequestURI());
        }
        if ("POST".equals(method)) {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            query = query == null ? body : query + "&" + body;
        }
        if ("/wooer".equals(path)) {
            api(ex, parseQuery(query));
        } else {
            file(ex, path, "HEAD".equals(method));
        }
    }

    // ---- /wooer ----

    private void api(HttpExchange ex, Map<String, String> q) throws Exception {
        String action = q.get("action");
        JSONObject params = new JSONObject(q.containsKey("params") ? q.get("params") : "{}");
        JSONObject answer = new JSONObject();
        if ("queryBook".equals(action)) {
            File f = new File(dataDir, "books/" + params.optLong("bid") + ".json");
            answer.put("uu", f.isFile() ? readText(f) : "");
            answer.put("uv", f.isFile() ? System.currentTimeMillis() : 0);
        } else if ("refreshBook".equals(action)) {
            answer.put("uu", 0);
            answer.put("uv", 0);
        } else if ("queryPomeCard".equals(action)) {
            File f = new File(dataDir, "cards/" + params.optLong("cid") + ".json");
            answer.put("uu", f.isFile() ? new JSONObject(readText(f)).optString("status", "-100") : "-100");
        } else if ("checkUpdate".equals(action)) {
            JSONObject app = readJson(new File(dataDir, "apps/" + safeName(params.optString("pkg")) + ".json"));
            if (app != null) {
                File apk = new File(dataDir, "files/" + app.optString("apk"));
                answer.put("versionCode", app.optInt("versionCode"));
                answer.put("versionName", app.optString("versionName"));
                answer.put("info", app.optString("info"));
                answer.put("size", apk.isFile() ? apk.length() : 0);
                answer.put("url", "http://" + host(ex) + "/wooer?action=apkUrl&params="
                        + URLEncoder.encode(new JSONObject().put("pkg", params.optString("pkg")).toString(), "UTF-8"));
            }
        } else if ("apkUrl".equals(action)) {
            JSONObject app = readJson(new File(dataDir, "apps/" + safeName(params.optString("pkg")) + ".json"));
            if (app == null || !new File(dataDir, "files/" + app.optString("apk")).isFile()) {
                send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
            } else {
                send(ex, 200, "text/plain; charset=UTF-8",
                        ("http://" + host(ex) + "/" + app.optString("apk")).getBytes("UTF-8"));
            }
            return;
        } else if ("wordCards".equals(action) || "backupUrl".equals(action)) {
            File f = new File(dataDir, "words/" + safeName(params.optString("word")) + ".json");
            JSONArray cards = f.isFile() ? new JSONArray(readText(f)) : new JSONArray();
            if ("wordCards".equals(action)) {
                answer.put("uu", cards);
            } else {
                String url = "";
                for (int i = 0; i < cards.length(); i++) {
                    if (cards.getJSONObject(i).optInt("u1") == params.optInt("index")) {
                        url = cards.getJSONObject(i).optString("backup");
                    }
                }
                answer.put("uu", url);
            }
        } else {
            send(ex, 400, "application/json; charset=UTF-8", "{}".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    // ---- files ----

    private void file(HttpExchange ex, String path, boolean head) throws Exception {
        File root = new File(dataDir, "files").getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
            return;
        }
        long length = f.length();
        long from = 0, to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] ab = range.substring(6).split("-", -1);
            try {
                if (ab[0].length() > 0) {
                    from = Long.parseLong(ab[0].trim());
                    if (ab[1].length() > 0) to = Math.min(Long.parseLong(ab[1].trim()), length - 1);
                } else {
                    from = Math.max(0, length - Long.parseLong(ab[1].trim()));
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = length - 1;
            }
            if (from > to || from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain; charset=UTF-8", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count > 0 ? count : -1);
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        OutputStream out = ex.getResponseBody();
        try {
            raf.seek(from);
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            raf.close();
            out.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return "application/json; charset=UTF-8";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".css")) return "text/css; charset=UTF-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    /** A request value used as a file name: no path separators. */
    private static String safeName(String s) {
        return s.replace('/', '_').replace('\\', '_').replace("..", "_");
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static JSONObject readJson(File f) throws Exception {
        return f.isFile() ? new JSONObject(readText(f)) : null;
    }

    private static String readText(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
