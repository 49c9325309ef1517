// Stand-in for the app's PHP web API (SettingsController.linkServer): api/AndroidAPI/*.php and photos/.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ApiServer {
    /** POST fields: decoded values, and the raw ones (some callers send values unencoded). */
    public static final class Form {
        final Map<String, String> val = new HashMap<>(), raw = new HashMap<>();
        /** Uploaded files of a multipart post: field name → bytes. */
        public final Map<String, byte[]> files = new HashMap<>();
        public boolean has(String k) { return val.containsKey(k); }
        public String get(String k) { return val.getOrDefault(k, ""); }
        public String raw(String k) { return raw.getOrDefault(k, ""); }
        public int num(String k) {
            try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return 0; }
        }

        static Form parse(String body) {
            Form f = new Form();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                f.raw.put(k, v);
                try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { /* keep the raw value */ }
                f.val.put(k, v);
            }
            return f;
        }

        /** multipart/form-data, as HttpRequest's part() sends it: text fields, and files (with a filename). */
        static Form multipart(byte[] body, String boundary) {
            Form f = new Form();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part);
                if (head < 0 || !m.find()) continue;
                String name = m.group(1), value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (m.group(2) != null) f.files.put(name, bytes);
                else { f.val.put(name, new String(bytes, StandardCharsets.UTF_8)); f.raw.put(name, f.val.get(name)); }
            }
            return f;
        }
    }

    public final Db db = new Db();
    /** Path (no leading slash) → handler; the reply is the bare body. */
    public final Map<String, BiFunction<Db, Form, String>> routes = new HashMap<>();
    private final HttpServer http;

    private ApiServer(int port) throws IOException {
        Accounts.register(routes);
        Offers.register(routes);
        Profiles.register(routes);
        Orders.register(routes);
        Mail.register(routes);
        Events.register(routes);
        Ratings.register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static ApiServer start(int port) {
        try { return new ApiServer(port); } catch (IOException e) { throw new RuntimeException(e); }
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            BiFunction<Db, Form, String> h = routes.get(path);
            if (h != null) {
                byte[] in = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Form f = type.startsWith("multipart/form-data") ? Form.multipart(in, type.replaceFirst(".*boundary=", ""))
                        : Form.parse(new String(in, StandardCharsets.UTF_8));
                String body;
                synchronized (db) { body = h.apply(db, f); }
                reply(ex, body.getBytes(StandardCharsets.UTF_8),
                        (body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8");
            } else if (path.startsWith("photos/") && db.photos.containsKey(path.substring(7))) {
                reply(ex, db.photos.get(path.substring(7)), "image/jpeg");
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }
}
