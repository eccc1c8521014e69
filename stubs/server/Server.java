/*
 * Stand-in for the app's backend, which cannot be had: an HTTP server on 127.0.0.1 answering the app's login,
 * update check, chunked upload and share link from a data folder; any other GET gets a file of that folder.
 * Run: java stubs/server/Server.java <port> <dataDir>.  In dataDir:
 *   users.json    [{"userName","password","userId","realName","avatar","schoolName","isTeacher","phone"}]
 *   packages.json [{"package","version","version_name","app_name","upgradec","upgradetype","has_diff",
 *                   "packagetype","file": APK path in dataDir}]
 *   uploads/<userid>/<filemd5>.chunks/<n> (chunks), uploads/<userid>/<filemd5>/<filename> (merged)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class Server {
    static Path data;

    public static void main(String[] a) throws Exception {
        data = Paths.get(a[1]).toAbsolutePath().normalize();
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(a[0])), 0);
        http.createContext("/", Server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.err.println("Serving " + data + " on http://127.0.0.1:" + http.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        String raw = x.getRequestURI().getRawQuery(), up = "/api/index.php?q=json/ebag/happy/UploadChunk/";
        String route = x.getRequestURI().getPath() + "?" + (raw == null ? "" : raw.split("&", 2)[0]);
        System.err.println(x.getRequestMethod() + " " + route);
        x.getResponseHeaders().set("Connection", "close");
        try {
            Object res = null;
            if (route.equals("/api_dist/?q=json/user/Login/login")) res = login(raw);
            else if (route.matches("(/yxp_update)?/api/\\?q=json/app/getNewPackage/getPackage")) res = update(x, info(fields(x)));
            else if (route.startsWith(up)) {
                Map<String, byte[]> f = fields(x);
                switch (route.substring(up.length())) {
                    case "verifyChunk" -> res = verify(info(f));
                    case "Upload" -> res = upload(info(f), f.get("file"));
                    case "mergeFile" -> res = merge(info(f));
                    case "getShareCode" -> res = share(x, info(f));
                }
            } else if (x.getRequestMethod().equals("GET") && serveFile(x)) return;
            send(x, res == null ? 404 : 200, res == null ? obj("status", -1, "errcode", 404, "msg", "not found") : res);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 400, obj("status", -1, "errcode", 400, "msg", e.toString()));
        }
    }

    static Object login(String raw) throws IOException {
        try {
            Map<?, ?> in = (Map<?, ?>) parse(URLDecoder.decode(raw.substring(raw.indexOf("&info=") + 6), UTF_8));
            for (Object o : (List<?>) parse(Files.readString(data.resolve("users.json")))) {
                Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
                if (u.get("userName").equals(in.get("username")) && u.remove("password").equals(in.get("password"))) {
                    return obj("status", 1, "recordset", u);
                }
            }
        } catch (RuntimeException ignored) { // bad JSON fails like a wrong password (the JSON comes raw, '+' is a '+')
        }
        return obj("status", 0);
    }

    /** Per package asked: the newest entry of packages.json above the version asked, with its APK's URL, MD5, size. */
    static Object update(HttpExchange x, Map<String, Object> in) throws Exception {
        List<Object> rec = new ArrayList<>();
        List<Map<String, Object>> pkgs = (List<Map<String, Object>>) parse(Files.readString(data.resolve("packages.json")));
        for (Map<String, Object> want : (List<Map<String, Object>>) in.get("packageData")) {
            Map<String, Object> best = null;
            for (Map<String, Object> d : pkgs) {
                if (d.get("package").equals(want.get("package")) && num(d.get("version")) > num(want.get("version"))
                        && (best == null || num(d.get("version")) > num(best.get("version")))) best = d;
            }
            if (best == null) continue;
            Map<String, Object> e = new LinkedHashMap<>(best);
            String rel = "" + e.remove("file");
            Path f = inData(rel);
            boolean has = f != null && Files.isRegularFile(f); // a missing APK is listed with no MD5 and size 0
            String md5 = has ? hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f))) : "";
            e.put("package_info_full", obj("file_path", base(x) + url(rel), "file_code", md5, "file_size", "" + (has ? Files.size(f) : 0)));
            rec.add(e);
        }
        return obj("status", 1, "msg", "", "recordset", rec);
    }

    static Path dir(Map<String, Object> in, String suffix) {
        String user = "" + in.get("userid"), md5 = ("" + in.get("filemd5")).toLowerCase();
        if (!user.matches("[\\w-]+") || !md5.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("bad userid/filemd5");
        return data.resolve("uploads").resolve(user).resolve(md5 + suffix);
    }

    /** The merged file of this user's upload, or null. */
    static Path merged(Map<String, Object> in) throws IOException {
        if (!Files.isDirectory(dir(in, ""))) return null;
        try (var l = Files.list(dir(in, ""))) {
            return l.findFirst().orElse(null);
        }
    }

    static Object verify(Map<String, Object> in) throws IOException {
        int have = 0, done = merged(in) != null ? 1 : 0;
        if (done == 1) have = (int) num(in.get("chunks"));
        else while (Files.isRegularFile(dir(in, ".chunks").resolve("" + (have + 1)))) have++;
        return obj("errcode", 0, "chunk", have, "is_exist", done, "filename", in.get("filename"));
    }

    static Object upload(Map<String, Object> in, byte[] file) throws IOException {
        long chunk = num(in.get("chunk"));
        if (file == null || chunk < 1 || chunk > num(in.get("chunks"))) return obj("errcode", 1, "success", 0, "msg", "bad chunk");
        Files.write(Files.createDirectories(dir(in, ".chunks")).resolve("" + chunk), file);
        return obj("errcode", 0, "success", 1, "chunk", chunk);
    }

    static synchronized Object merge(Map<String, Object> in) throws Exception {
        if (merged(in) != null) return obj("errcode", 0, "success", 1);
        long chunks = num(in.get("chunks"));
        Path d = Files.createDirectories(dir(in, ".chunks")), tmp = d.resolve("merged.tmp");
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (OutputStream o = Files.newOutputStream(tmp)) {
            for (int i = 1; i <= chunks; i++) {
                if (!Files.isRegularFile(d.resolve("" + i))) return obj("errcode", 2, "success", 0, "msg", "chunk " + i + " missing");
                byte[] b = Files.readAllBytes(d.resolve("" + i));
                md.update(b);
                o.write(b);
            }
        }
        boolean ok = Files.size(tmp) == num(in.get("totalsize")) && hex(md.digest()).equalsIgnoreCase("" + in.get("filemd5"));
        if (ok) {
            Path name = Paths.get(("" + in.get("filename")).replace('\\', '/')).getFileName();
            String n = name == null || name.toString().equals("..") ? "file" : name.toString();
            Files.move(tmp, Files.createDirectories(dir(in, "")).resolve(n));
        }
        delete(d); // after a bad join too, so that the next try uploads the chunks again
        return ok ? obj("errcode", 0, "success", 1) : obj("errcode", 3, "success", 0, "msg", "size or md5 mismatch");
    }

    static Object share(HttpExchange x, Map<String, Object> in) throws IOException {
        Path f = merged(in);
        if (f == null) return obj("errcode", 4, "msg", "no such upload for this user");
        return obj("errcode", 0, "url", base(x) + url(data.relativize(f).toString().replace(File.separatorChar, '/')));
    }

    static boolean serveFile(HttpExchange x) throws IOException {
        Path f = inData(x.getRequestURI().getPath());
        if (f == null || f.equals(data.resolve("users.json")) || !Files.isRegularFile(f)) return false;
        String type = Files.probeContentType(f);
        x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        x.sendResponseHeaders(200, Files.size(f));
        try (OutputStream o = x.getResponseBody()) {
            Files.copy(f, o);
        }
        return true;
    }

    static Path inData(String rel) {
        Path f = data.resolve(rel.replaceFirst("^/+", "")).normalize();
        return f.startsWith(data) ? f : null;
    }

    static String base(HttpExchange x) { return "http://" + x.getRequestHeaders().getFirst("Host"); }

    static String url(String rel) {
        StringJoiner j = new StringJoiner("/", "/", "");
        for (String s : rel.replaceFirst("^/+", "").split("/")) j.add(URLEncoder.encode(s, UTF_8).replace("+", "%20"));
        return j.toString();
    }

    static void send(HttpExchange x, int code, Object res) throws IOException {
        byte[] b = json(res).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** Request fields of a url-encoded or multipart body (a file part as its bytes). */
    static Map<String, byte[]> fields(HttpExchange x) throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        String ct = "" + x.getRequestHeaders().getFirst("Content-Type");
        String body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        if (ct.startsWith("multipart/")) {
            String b = ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
            for (String part : ("\r\n" + body).split(Pattern.quote("\r\n--" + b))) {
                int h = part.indexOf("\r\n\r\n");
                var name = Pattern.compile("[ ;]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (name.find()) m.put(name.group(1), part.substring(h + 4).getBytes(ISO_8859_1));
            }
        } else for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8).getBytes(UTF_8));
        }
        return m;
    }

    static Map<String, Object> info(Map<String, byte[]> f) { return (Map<String, Object>) parse(new String(f.get("info"), UTF_8)); }

    static long num(Object o) { return o instanceof Number n ? n.longValue() : Long.parseLong(("" + o).trim()); }

    static String hex(byte[] md5) { return String.format("%032x", new BigInteger(1, md5)); }

    static void delete(Path d) throws IOException {
        try (var w = Files.walk(d)) {
            for (Path p : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> json("" + e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List<?> l) return l.stream().map(Server::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects as LinkedHashMap, arrays as ArrayList, strings, Long or Double, booleans, null. */
    static Object parse(String s) {
        Json j = new Json(s);
        Object v = j.value();
        if (j.ws() != s.length()) throw j.bad();
        return v;
    }

    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        int ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; return i; }

        char next() { ws(); return s.charAt(i++); }

        RuntimeException bad() { return new IllegalArgumentException("bad JSON at " + i); }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']', d;
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                if (s.charAt(ws()) == close) { i++; return c == '{' ? m : l; }
                do {
                    if (c == '[') l.add(value());
                    else { ws(); String k = str(); if (next() != ':') throw bad(); m.put(k, value()); }
                } while ((d = next()) == ',');
                if (d != close) throw bad();
                return c == '{' ? m : l;
            }
            i--;
            if (c == '"') return str();
            for (Object w : new Object[]{true, false, null}) {
                if (s.startsWith("" + w, i)) { i += ("" + w).length(); return w; }
            }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (st == i) throw bad();
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String str() {
            if (s.charAt(i++) != '"') throw bad();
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
