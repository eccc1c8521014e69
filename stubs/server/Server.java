/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server for running the app locally.
 * It answers the calls the app makes (login, update check, chunked upload, share link) from a data folder,
 * and serves any other GET as a file of that folder (avatars, APKs, uploaded videos).
 *
 *   java stubs/server/Server.java <port> <dataDir>      (JDK 17, listens on 127.0.0.1 only)
 *
 * Data folder:
 *   users.json     [{"userName","password","userId","realName","avatar","schoolName","isTeacher","phone"}, ...]
 *                  login matches userName + password; the reply's recordset is the entry without "password".
 *   packages.json  [{"package","version","version_name","app_name","upgradec","upgradetype","has_diff",
 *                  "packagetype","file"}, ...]  "file" is an APK path in the data folder; the reply adds
 *                  package_info_full {file_path (URL here), file_code (MD5), file_size} ("", "0" if it is missing).
 *   uploads/<userid>/<filemd5>.chunks/<n>   chunks received;  uploads/<userid>/<filemd5>/<filename>   merged file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class Server {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8, RAW = StandardCharsets.ISO_8859_1;
    static Path data;

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        data = Paths.get(a[1]).toAbsolutePath().normalize();
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", Server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        int inner = http.getAddress().getPort();
        try (ServerSocket ss = new ServerSocket(port, 50, lo)) {
            System.err.println("Server on http://127.0.0.1:" + port + " serving " + data);
            while (true) {
                Socket c = ss.accept();
                new Thread(() -> relay(c, inner)).start();
            }
        }
    }

    /* com.sun.net.httpserver refuses request lines with '{', '"' and the like, and the app sends the login JSON
     * raw in the query. So each connection comes in here first: the request target is percent-encoded, the
     * connection is made one-request ("Connection: close"), and the bytes go on to the HttpServer and back. */
    static void relay(Socket c, int inner) {
        try (c; Socket s = new Socket(InetAddress.getLoopbackAddress(), inner)) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String end = "\r\n\r\n";
            for (int b, n = 0; n < 4 && (b = in.read()) >= 0; n = b == end.charAt(n) ? n + 1 : b == '\r' ? 1 : 0) {
                head.write(b);
            }
            String[] lines = head.toString(RAW).split("\r\n");
            String rl = lines[0];
            int s1 = rl.indexOf(' '), s2 = rl.lastIndexOf(' ');
            StringBuilder out = new StringBuilder(rl.substring(0, s1 + 1));
            for (char ch : rl.substring(s1 + 1, s2).toCharArray()) {
                boolean ok = ch > ' ' && ch < 127 && "{}\"|\\^`<> ".indexOf(ch) < 0;
                out.append(ok ? String.valueOf(ch) : String.format("%%%02X", (int) ch));
            }
            out.append(rl.substring(s2)).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].regionMatches(true, 0, "Connection:", 0, 11)) out.append(lines[i]).append("\r\n");
            }
            OutputStream so = s.getOutputStream();
            so.write(out.append("Connection: close\r\n\r\n").toString().getBytes(RAW));
            so.flush();
            new Thread(() -> { try { in.transferTo(so); } catch (IOException ignored) { } }).start();
            s.getInputStream().transferTo(c.getOutputStream());
        } catch (Exception e) {
            System.err.println("relay: " + e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String raw = x.getRequestURI().getRawQuery();
        String route = x.getRequestURI().getPath() + "?" + (raw == null ? "" : raw.split("&", 2)[0]);
        System.err.println(x.getRequestMethod() + " " + route);
        x.getResponseHeaders().set("Connection", "close");
        try {
            Object res;
            if (route.equals("/api_dist/?q=json/user/Login/login")) {
                res = login(raw);
            } else if (route.matches("(/yxp_update)?/api/\\?q=json/app/getNewPackage/getPackage")) {
                res = update(x, info(fields(x)));
            } else if (route.startsWith("/api/index.php?q=json/ebag/happy/UploadChunk/")) {
                Map<String, byte[]> f = fields(x);
                Map<String, Object> in = info(f);
                res = switch (route.substring(route.lastIndexOf('/') + 1)) {
                    case "verifyChunk" -> verify(in);
                    case "Upload" -> upload(in, f.get("file"));
                    case "mergeFile" -> merge(in);
                    case "getShareCode" -> share(x, in);
                    default -> null;
                };
                if (res == null) { send(x, 404, "text/plain", "not found".getBytes(UTF8)); return; }
            } else if (x.getRequestMethod().equals("GET")) {
                serveFile(x);
                return;
            } else {
                send(x, 404, "text/plain", "not found".getBytes(UTF8));
                return;
            }
            send(x, 200, "application/json; charset=utf-8", json(res).getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 400, "application/json; charset=utf-8", json(obj("status", -1, "errcode", 400, "msg", String.valueOf(e))).getBytes(UTF8));
        }
    }

    // ---- login ----

    static Object login(String raw) throws IOException {
        try {
            Map<?, ?> in = (Map<?, ?>) parse(pct(raw.substring(raw.indexOf("&info=") + 6)));
            for (Object o : (List<?>) parse(Files.readString(data.resolve("users.json")))) {
                Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
                if (Objects.equals(u.get("userName"), in.get("username")) && Objects.equals(u.remove("password"), in.get("password"))) {
                    return obj("status", 1, "recordset", u);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("login: " + e);
        }
        return obj("status", 0);
    }

    // ---- update check ----

    static Object update(HttpExchange x, Map<String, Object> in) throws Exception {
        List<Object> rec = new ArrayList<>();
        List<?> pkgs = (List<?>) parse(Files.readString(data.resolve("packages.json")));
        for (Object w : (List<?>) in.get("packageData")) {
            Map<?, ?> want = (Map<?, ?>) w, best = null;
            for (Object p : pkgs) {
                Map<?, ?> d = (Map<?, ?>) p;
                if (Objects.equals(d.get("package"), want.get("package")) && num(d.get("version")) > num(want.get("version"))
                        && (best == null || num(d.get("version")) > num(best.get("version")))) best = d;
            }
            if (best == null) continue;
            Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) best);
            String rel = String.valueOf(e.remove("file"));
            Path f = inData(rel);
            boolean has = f != null && Files.isRegularFile(f);
            e.put("package_info_full", obj("file_path", base(x) + url(rel), "file_code", has ? md5(f) : "",
                    "file_size", String.valueOf(has ? Files.size(f) : 0)));
            rec.add(e);
        }
        return obj("status", 1, "msg", "", "recordset", rec);
    }

    // ---- chunked upload ----

    static Path dir(Map<String, Object> in, String suffix) {
        String user = String.valueOf(in.get("userid")), md5 = String.valueOf(in.get("filemd5")).toLowerCase();
        if (!user.matches("[\\w-]+") || !md5.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("bad userid/filemd5");
        return data.resolve("uploads").resolve(user).resolve(md5 + suffix);
    }

    /** The merged file of this user's upload, or null. */
    static Path merged(Map<String, Object> in) throws IOException {
        Path d = dir(in, "");
        if (!Files.isDirectory(d)) return null;
        try (var l = Files.list(d)) {
            return l.findFirst().orElse(null);
        }
    }

    static Object verify(Map<String, Object> in) throws IOException {
        int chunks = (int) num(in.get("chunks")), have = 0;
        boolean done = merged(in) != null;
        if (done) have = chunks;
        else while (Files.isRegularFile(dir(in, ".chunks").resolve(String.valueOf(have + 1)))) have++;
        return obj("errcode", 0, "chunk", have, "is_exist", done ? 1 : 0, "filename", in.get("filename"));
    }

    static Object upload(Map<String, Object> in, byte[] file) throws IOException {
        long chunk = num(in.get("chunk")), chunks = num(in.get("chunks"));
        if (file == null || chunk < 1 || chunk > chunks) return obj("errcode", 1, "success", 0, "msg", "bad chunk");
        Path d = Files.createDirectories(dir(in, ".chunks")), tmp = Files.createTempFile(d, "up", ".tmp");
        Files.write(tmp, file);
        Files.move(tmp, d.resolve(String.valueOf(chunk)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return obj("errcode", 0, "success", 1, "chunk", chunk);
    }

    static synchronized Object merge(Map<String, Object> in) throws Exception {
        if (merged(in) != null) return obj("errcode", 0, "success", 1);
        long chunks = num(in.get("chunks"));
        Path d = dir(in, ".chunks"), tmp = d.resolve("merged.tmp");
        for (int i = 1; i <= chunks; i++) {
            if (!Files.isRegularFile(d.resolve(String.valueOf(i)))) return obj("errcode", 2, "success", 0, "msg", "chunk " + i + " missing");
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (OutputStream o = Files.newOutputStream(tmp)) {
            for (int i = 1; i <= chunks; i++) {
                try (InputStream c = new DigestInputStream(Files.newInputStream(d.resolve(String.valueOf(i))), md)) {
                    c.transferTo(o);
                }
            }
        }
        if (Files.size(tmp) != num(in.get("totalsize")) || !hex(md.digest()).equalsIgnoreCase(String.valueOf(in.get("filemd5")))) {
            delete(d); // a bad join: drop the chunks so that the next try uploads them again
            return obj("errcode", 3, "success", 0, "msg", "size or md5 mismatch");
        }
        String name = Paths.get(String.valueOf(in.get("filename")).replace('\\', '/')).getFileName().toString();
        Files.move(tmp, Files.createDirectories(dir(in, "")).resolve(name.isEmpty() || name.equals("..") ? "file" : name));
        delete(d);
        return obj("errcode", 0, "success", 1);
    }

    static Object share(HttpExchange x, Map<String, Object> in) throws IOException {
        Path f = merged(in);
        if (f == null) return obj("errcode", 4, "msg", "no such upload for this user");
        return obj("errcode", 0, "url", base(x) + url(data.relativize(f).toString().replace(File.separatorChar, '/')));
    }

    // ---- static files ----

    static void serveFile(HttpExchange x) throws IOException {
        Path f = inData(x.getRequestURI().getPath());
        if (f == null || f.equals(data.resolve("users.json")) || !Files.isRegularFile(f)) {
            send(x, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.toString());
        if (f.toString().endsWith(".apk")) type = "application/vnd.android.package-archive";
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.sendResponseHeaders(200, Files.size(f));
        try (OutputStream o = x.getResponseBody()) {
            Files.copy(f, o);
        }
    }

    // ---- helpers ----

    static Path inData(String rel) {
        Path f = data.resolve(rel.replaceFirst("^/+", "")).normalize();
        return f.startsWith(data) ? f : null;
    }

    static String base(HttpExchange x) {
        return "http://" + x.getRequestHeaders().getFirst("Host");
    }

    static String url(String rel) {
        StringJoiner j = new StringJoiner("/", "/", "");
        for (String s : rel.replaceFirst("^/+", "").split("/")) j.add(URLEncoder.encode(s, UTF8).replace("+", "%20"));
        return j.toString();
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    /** Request fields, from a url-encoded form or a multipart body (file parts as their bytes). */
    static Map<String, byte[]> fields(HttpExchange x) throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(x.getRequestBody().readAllBytes(), RAW);
        if (ct.startsWith("multipart/")) {
            String b = ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
            for (String part : ("\r\n" + body).split(Pattern.quote("\r\n--" + b))) {
                int h = part.indexOf("\r\n\r\n");
                var name = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (name.find()) m.put(name.group(1), part.substring(h + 4).getBytes(RAW));
            }
        } else {
            for (String kv : body.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF8), URLDecoder.decode(kv.substring(i + 1), UTF8).getBytes(UTF8));
            }
        }
        return m;
    }

    static Map<String, Object> info(Map<String, byte[]> f) {
        if (!f.containsKey("info")) throw new IllegalArgumentException("no info field");
        return (Map<String, Object>) parse(new String(f.get("info"), UTF8));
    }

    /** Percent-decoding only ('+' stays '+'), as the login JSON is put in the query unencoded. */
    static String pct(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                o.write(c);
            }
        }
        return o.toString(UTF8);
    }

    static long num(Object o) {
        return o instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(o).trim());
    }

    static String md5(Path f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(Files.newInputStream(f), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return hex(md.digest());
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    static void delete(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (var w = Files.walk(d)) {
            for (Path p : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- minimal JSON ----

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static Object parse(String s) {
        Json j = new Json(s);
        Object v = j.value();
        j.ws();
        if (j.i != s.length()) throw new IllegalArgumentException("trailing text in JSON");
        return v;
    }

    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        void ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; }

        void eat(char c) { ws(); if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                char close = obj ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == close) { i++; return obj ? m : l; }
                while (true) {
                    if (obj) { ws(); String k = str(); eat(':'); m.put(k, value()); } else l.add(value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == close) return obj ? m : l;
                    if (d != ',') throw new IllegalArgumentException("bad JSON at " + (i - 1));
                }
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String str() {
            eat('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; continue; }
                int k = "bfnrt".indexOf(c);
                b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
            }
            return b.toString();
        }
    }
}
