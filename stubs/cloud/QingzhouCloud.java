// Stand-in for the Qingzhou cloud platform: the device HTTP API under /api3 as QingzhouHttpClient calls it, photos under /files.
// Run: java stubs/cloud/QingzhouCloud.java <port|0> [dataDir]   (JDK 17, JDK only). Prints "listening <port>" once ready.
// Its data (school, users, faces, rules, leaves, blacklist groups, devices, records) lives in <dataDir>/state.json,
// pictures in <dataDir>/files. Seed and read it through /_admin/*: POST school, users, faces?userId=N (body = photo bytes; empty: delete the user's faces),
// rules, leaves, blacklist; GET records, devices, state.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class QingzhouCloud {
    static Path dir;
    static Map<String, Object> st;

    public static void main(String[] a) throws Exception {
        dir = a.length > 1 ? Path.of(a[1]) : Files.createTempDirectory("qzcloud");
        Files.createDirectories(dir.resolve("files"));
        Path sf = dir.resolve("state.json");
        st = Files.exists(sf) ? map(Json.parse(Files.readString(sf))) : new LinkedHashMap<>();
        for (String k : List.of("users", "faces", "rules", "leaves", "blacklist", "devices", "records")) st.putIfAbsent(k, new ArrayList<>());
        st.putIfAbsent("seq", 1000L);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> {
            try { serve(x); } catch (Exception e) { reply(x, 500, Json.write(resp(500, String.valueOf(e), null)).getBytes(StandardCharsets.UTF_8)); }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("listening " + s.getAddress().getPort() + " data=" + dir);
    }

    static void serve(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        if (path.startsWith("/files/")) {
            Path f = dir.resolve("files").resolve(Path.of(path.substring(7)).getFileName());
            if (Files.isRegularFile(f)) reply(x, 200, Files.readAllBytes(f)); else reply(x, 404, new byte[0]);
            return;
        }
        Object out;
        synchronized (st) {
            if (path.startsWith("/_admin/")) out = admin(m, path.substring(8), q, body);
            else if (path.startsWith("/api3/")) out = api(x, m, path.substring(5), q, body);
            else out = resp(404, "no such path", null);
            Files.writeString(dir.resolve("state.json"), Json.write(st));
        }
        reply(x, 200, Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    static Object api(HttpExchange x, String m, String p, Map<String, String> q, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        String[] seg = p.split("/");
        if (p.equals("/device/ping")) return ok("pong");
        if (p.equals("/device/get_device_with_mac")) {
            String mac = form(text).getOrDefault("macAddress", "");
            return ok(find(list("devices"), d -> mac.equalsIgnoreCase(String.valueOf(d.get("mac")))));
        }
        if (p.equals("/device/get_locations")) {
            if (!isSchool(form(text).get("schoolId"))) return noSchool();
            return ok(map(st.get("school")).getOrDefault("locations", new ArrayList<>()));
        }
        if (p.equals("/face/get/UserFaceFeatures")) {
            Set<Long> ids = idSet(Json.parse(text));
            return ok(faces(f -> ids.contains(num(f.get("userId")))));
        }
        if (p.equals("/article/uploadimgTmp")) {
            byte[] img = multipartPart(x.getRequestHeaders().getFirst("Content-Type"), body, "image");
            if (img == null || img.length == 0) return resp(400, "no image part", null);
            String name = "tmp_" + next() + ".jpg";
            Files.write(dir.resolve("files").resolve(name), img);
            return ok("http://" + x.getRequestHeaders().getFirst("Host") + "/files/" + name);
        }
        if (p.equals("/device/report_record")) {
            for (Object r : (List<?>) Json.parse(text)) {
                Map<String, Object> rec = map(r);
                rec.put("receivedAt", System.currentTimeMillis());
                list("records").add(rec);
            }
            return ok(null);
        }
        // The remaining paths carry the school id.
        String sid = Arrays.stream(seg).filter(t -> t.matches("\\d+")).findFirst().orElse("");
        if (!isSchool(sid)) return noSchool();
        if (p.endsWith("/info")) return ok(st.get("school"));
        if (p.endsWith("/userInfos")) return ok(list("users"));
        if (p.endsWith("/UserFaceFeatures")) return ok(faces(f -> true));
        if (p.endsWith("/AccessControlConfigs")) return ok(list("rules"));
        if (p.endsWith("/AccessControlBlackGroupIds")) return ok(list("blacklist"));
        if (p.endsWith("/AfterNow")) {
            long now = System.currentTimeMillis();
            return ok(list("leaves").stream().filter(l -> millis(l.get("endTime")) >= now).toList());
        }
        if (p.startsWith("/device/gateWayFindUserBySchoolId/")) {
            Set<Long> ids = idSet(Json.parse(text));
            return ok(list("users").stream().filter(u -> ids.contains(num(u.get("id")))).toList());
        }
        if (p.endsWith("/save") && m.equals("PUT")) {
            Map<String, Object> dd = map(map(Json.parse(text)).get("deviceDo"));
            String mac = String.valueOf(dd.getOrDefault("mac", q.getOrDefault("mac", "")));
            Map<String, Object> dev = dd.get("id") != null ? find(list("devices"), d -> num(d.get("id")) == num(dd.get("id")))
                    : find(list("devices"), d -> mac.equalsIgnoreCase(String.valueOf(d.get("mac"))));
            if (dev == null) {
                if (mac.isEmpty()) return resp(400, "device needs a mac", null);
                dev = new LinkedHashMap<>(Map.of("id", next(), "mac", mac, "name", "终端" + mac));
                list("devices").add(dev);
            }
            for (Map.Entry<String, Object> e : dd.entrySet()) if (!e.getKey().equals("id")) dev.put(e.getKey(), e.getValue());
            dev.put("schoolId", num(sid));
            return ok(null);
        }
        return resp(404, "no such api " + p, null);
    }

    static Object admin(String m, String p, Map<String, String> q, byte[] body) throws Exception {
        if (m.equals("GET")) return p.equals("state") ? ok(st) : ok(st.get(p));
        if (p.equals("faces")) {
            long uid = Long.parseLong(q.get("userId")), id = next();
            list("faces").removeIf(f -> num(f.get("userId")) == uid);
            if (body.length == 0) return ok(null);  // no photo: the user's faces are deleted
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)), name = "face_" + id + ".jpg";
            Files.write(dir.resolve("files").resolve(name), body);
            Map<String, Object> f = new LinkedHashMap<>(Map.of("id", id, "userId", uid, "userFaceImg", "/files/" + name,
                    "imgMd5", md5, "faceToken", md5, "ver", "1", "collisionNum", 0L));
            list("faces").add(f);
            return ok(f);
        }
        Object in = Json.parse(new String(body, StandardCharsets.UTF_8));
        switch (p) {
            case "school": st.put("school", in); return ok(in);
            case "blacklist": st.put("blacklist", in); return ok(in);
            case "users": return upsert("users", "id", in);
            case "rules": return upsert("rules", "schoolPeroidId", in);
            case "leaves": return upsert("leaves", "id", in);
            default: return resp(404, "no such admin path " + p, null);
        }
    }

    static Object upsert(String table, String key, Object in) {
        List<?> items = in instanceof List ? (List<?>) in : List.of(in);
        for (Object o : items) {
            Map<String, Object> row = map(o);
            row.putIfAbsent(key, next());
            list(table).removeIf(r -> num(r.get(key)) == num(row.get(key)));
            list(table).add(row);
        }
        return ok(items);
    }

    // ---- helpers ----
    static List<Map<String, Object>> faces(Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> f : list("faces")) if (keep.test(f)) { Map<String, Object> c = new LinkedHashMap<>(f); c.remove("faceFeature"); r.add(c); }
        return r;
    }

    static boolean isSchool(String sid) {
        Object s = st.get("school");
        return s != null && sid != null && String.valueOf(num(map(s).get("id"))).equals(sid);
    }

    static Object noSchool() { return resp(404, "school not found", null); }
    static Map<String, Object> ok(Object data) { return resp(200, "success", data); }

    static Map<String, Object> resp(int code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", (long) code); r.put("msg", msg); r.put("data", data);
        return r;
    }

    static long next() { long n = num(st.get("seq")) + 1; st.put("seq", n); return n; }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String k) { return (List<Map<String, Object>>) st.get(k); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    static long num(Object o) { return o instanceof Number n ? n.longValue() : o == null ? -1 : Long.parseLong(o.toString().trim()); }

    static Set<Long> idSet(Object arr) { Set<Long> s = new HashSet<>(); for (Object o : (List<?>) arr) s.add(num(o)); return s; }

    static <T> T find(List<T> l, Predicate<T> p) { return l.stream().filter(p).findFirst().orElse(null); }

    /** Leave times: ISO with offset, ISO without (UTC), or "yyyy-MM-dd HH:mm:ss" (UTC+8). Unreadable → kept. */
    static long millis(Object t) {
        String s = String.valueOf(t);
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); } catch (Exception ignored) { }
        try { return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (Exception ignored) { }
        try { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli(); } catch (Exception ignored) { }
        return Long.MAX_VALUE;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null || raw.isEmpty()) return r;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    /** The bytes of the multipart/form-data part named {@code name}, or null. */
    static byte[] multipartPart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] delim = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (headEnd < 0) return null;
            int end = indexOf(body, delim, headEnd);
            if (end < 0) return null;
            String head = new String(body, at, headEnd - at, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, headEnd + 4, end - 2);
            at = end;
        }
        return null;
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = from; i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange x, int status, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", status == 200 && b.length > 0 && b[0] == '{' ? "application/json;charset=utf-8" : "application/octet-stream");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    /** Minimal JSON: objects → LinkedHashMap, arrays → ArrayList, integers → Long, other numbers → Double. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            if (s == null || s.isBlank()) return null;
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing JSON at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad object at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad array at " + i);
                return l;
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st0 = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st0, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + i); }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                int n = 0;
                for (Map.Entry<?, ?> e : m.entrySet()) { if (n++ > 0) b.append(','); write(String.valueOf(e.getKey()), b); b.append(':'); write(e.getValue(), b); }
                b.append('}');
            } else if (o instanceof Collection<?> c) {
                b.append('[');
                int n = 0;
                for (Object e : c) { if (n++ > 0) b.append(','); write(e, b); }
                b.append(']');
            } else if (o instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(o);
        }
    }
}
