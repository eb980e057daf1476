/*
 * Stand-in for the station's own server, which cannot be had: a small working replacement, plain
 * JDK only. It serves the station's data (client features, client model, the show on air, songs,
 * posts, schedule, preroll, audio files) from a data folder, and keeps what the app posts (play and
 * end reports, ratings, logs, push registration, uploaded reports and voice messages), answering
 * from what it kept. It replaces the station's server for the app's runs and tests on this machine.
 *
 * GET  features | client | schedule | shows/current | shows/next?direction=NEXT|PREVIOUS&current=URL
 *      | search?genericID=.. | songs/playing | posts?type=..&source=.. | preroll | triton | media/FILE
 *      | records/KIND
 * POST play | end | log | push/register | rating (JSON) ; upload/report | upload/voice (multipart)
 * Data files (features.json, client.json, schedule.json, shows.json, songs.json, posts.json,
 * preroll.json, triton.json, media/) may use ${BASE} for this server's address and startOffsetMin for times.
 *
 * Run: java stubs/server/src/server/StationServer.java 18080 stubs/server/data
 * Tests: StationServer.start(port, dataDir) ... records(kind), hideFile(name, hide) ... stop()
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    private static final List<String> KEPT_JSON = List.of("play", "end", "log", "push/register", "rating");
    private static final List<String> KEPT_MULTIPART = List.of("upload/report", "upload/voice");
    private static final String SEARCH_PREFIX = "$FreeTextSearch$Text=";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Map<String, List<String>> kept = new HashMap<>();
    private final java.util.Set<String> hidden = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private StationServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts serving dataDir on 127.0.0.1:port. */
    public static StationServer start(int port, Path dataDir) {
        try {
            return new StationServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Every record kept under kind (e.g. "play", "upload/voice"), oldest first, as JSON text. */
    public synchronized List<String> records(String kind) {
        return new ArrayList<>(kept.getOrDefault(kind, List.of()));
    }

    /** While hidden, data/<name> (e.g. "preroll.json", "media/live.wav") is served as if missing. */
    public void hideFile(String name, boolean hide) {
        if (hide) hidden.add(name);
        else hidden.remove(name);
    }

    private boolean exists(String name) {
        return !hidden.contains(name) && Files.isRegularFile(dataDir.resolve(name));
    }

    private synchronized void keep(String kind, Object record) {
        kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(Json.write(record));
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dir);
        System.out.println("StationServer on http://127.0.0.1:" + port + "/ serving " + dir.toAbsolutePath());
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                post(ex, path);
            } else if (path.startsWith("media/")) {
                media(ex, path.substring("media/".length()));
            } else if (path.startsWith("records/")) {
                send(ex, 200, "[" + String.join(",", records(path.substring("records/".length()))) + "]");
            } else {
                Object answer;
                try {
                    answer = get(path, query, base(ex));
                } catch (java.nio.file.NoSuchFileException missing) {
                    answer = null;
                }
                if (answer == null) send(ex, 404, "{\"error\":\"not found\"}");
                else send(ex, 200, Json.write(answer));
            }
        } catch (Exception e) {
            send(ex, 500, Json.write(Map.of("error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** The answer to a GET, or null for 404. */
    private Object get(String path, Map<String, String> query, String base) throws IOException {
        switch (path) {
            case "features":
                return data("features.json", base);
            case "client":
                return data("client.json", base);
            case "schedule":
                return data("schedule.json", base);
            case "shows/current":
                return onAir(base);
            case "shows/next":
                return nextShow(query.get("direction"), query.get("current"), base);
            case "search":
                return search(query.getOrDefault("genericID", ""), base);
            case "songs/playing": {
                Map<String, Object> songs = Json.map(data("songs.json", base));
                List<Object> list = Json.list(songs.get("songs"));
                songs.put("currentSong", list.isEmpty() ? null : list.get(0));
                return songs;
            }
            case "posts":
                return posts(query.get("type"), query.get("source"), base);
            case "triton":
                return exists("triton.json") ? data("triton.json", base) : null;
            case "preroll":
                return exists("preroll.json") ? data("preroll.json", base) : new LinkedHashMap<>();
            default:
                return null;
        }
    }

    /** The schedule entry whose time window holds the present moment. */
    private Object onAir(String base) throws IOException {
        long now = System.currentTimeMillis();
        for (Object show : Json.list(Json.map(data("schedule.json", base)).get("shows"))) {
            Map<String, Object> s = Json.map(show);
            long start = ((Number) s.get("startTime")).longValue();
            if (start <= now && now < start + ((Number) s.get("duration")).longValue() * 1000) return s;
        }
        return null;
    }

    /** The on-demand show after (NEXT) or before (PREVIOUS) the one streaming current. */
    private Object nextShow(String direction, String current, String base) throws IOException {
        List<Object> shows = Json.list(Json.map(data("shows.json", base)).get("shows"));
        int index = -1;
        for (int i = 0; i < shows.size(); i++) {
            if (String.valueOf(Json.map(shows.get(i)).get("streamUrl")).equals(current)) index = i;
        }
        boolean next = "NEXT".equals(direction);
        if (!next && !"PREVIOUS".equals(direction)) return null;
        int wanted = index < 0 ? (next ? 0 : -1) : index + (next ? 1 : -1);
        return wanted >= 0 && wanted < shows.size() ? shows.get(wanted) : null;
    }

    /** Shows (on demand and the one on air) whose name or description holds the searched text. */
    private Object search(String genericId, String base) throws IOException {
        String text = genericId;
        if (text.startsWith(SEARCH_PREFIX) && text.endsWith("$")) {
            text = text.substring(SEARCH_PREFIX.length(), text.length() - 1).replace("$$", "$");
        }
        text = text.trim().toLowerCase();
        List<Object> candidates = new ArrayList<>(Json.list(Json.map(data("shows.json", base)).get("shows")));
        Object live = onAir(base);
        if (live != null) candidates.add(0, live);
        List<Object> found = new ArrayList<>();
        for (Object show : candidates) {
            Map<String, Object> s = Json.map(show);
            String hay = (s.getOrDefault("name", "") + " " + s.getOrDefault("description", "")).toLowerCase();
            if (!text.isEmpty() && hay.contains(text)) found.add(show);
        }
        return Map.of("shows", found);
    }

    private Object posts(String type, String source, String base) throws IOException {
        List<Object> found = new ArrayList<>();
        for (Object post : Json.list(Json.map(data("posts.json", base)).get("posts"))) {
            Map<String, Object> p = Json.map(post);
            boolean anySource = source == null || source.isEmpty() || "null".equals(source);
            if (p.get("type").equals(type) && (anySource || source.equals(p.get("source")))) found.add(post);
        }
        return Map.of("posts", found);
    }

    private void post(HttpExchange ex, String kind) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (KEPT_MULTIPART.contains(kind)) {
            keep(kind, multipart(body, ex.getRequestHeaders().getFirst("Content-Type")));
            send(ex, 200, "{\"ok\":true}");
        } else if (KEPT_JSON.contains(kind)) {
            String text = new String(body, StandardCharsets.UTF_8);
            Object record;
            try {
                record = Json.parse(text);
            } catch (RuntimeException notJson) {
                record = Map.of("body", text);
            }
            keep(kind, record);
            send(ex, 200, Json.write("rating".equals(kind) ? ratingOf(Json.map(record).get("id")) : Map.of("ok", true)));
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The latest rating kept for id, with the like and dislike counts (UNLIKE/UNDISLIKE undo one). */
    private Map<String, Object> ratingOf(Object id) {
        int likes = 0, dislikes = 0;
        Object latest = "IDLE";
        for (String text : records("rating")) {
            Map<String, Object> r = Json.map(Json.parse(text));
            if (id == null || !id.equals(r.get("id"))) continue;
            latest = r.get("rating");
            if ("LIKE".equals(latest)) likes++;
            if ("UNLIKE".equals(latest)) likes--;
            if ("DISLIKE".equals(latest)) dislikes++;
            if ("UNDISLIKE".equals(latest)) dislikes--;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", id);
        answer.put("rating", latest);
        answer.put("likes", Math.max(0, likes));
        answer.put("dislikes", Math.max(0, dislikes));
        return answer;
    }

    /** {"fields":{name:value},"files":{name:{"filename":..,"size":..}}} of a multipart/form-data body. */
    private static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> fields = new LinkedHashMap<>();
        Map<String, Object> files = new LinkedHashMap<>();
        String boundary = contentType == null ? null : param(contentType, "boundary");
        if (boundary != null) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = param(headers, "name");
                String filename = param(headers, "filename");
                if (filename != null) {
                    files.put(name, Map.of("filename", filename, "size", content.length()));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        return Map.of("fields", fields, "files", files);
    }

    /** The value of name=value or name="value" in a header, or null. */
    private static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("media").resolve(name).normalize();
        if (!file.startsWith(dataDir.resolve("media")) || !exists("media/" + name)) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        int from = 0, to = bytes.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0]);
            if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, from, to - from + 1);
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
    }

    /**
     * A data file parsed, with ${BASE} replaced by this server's address and a "startTime" (epoch
     * ms) added beside every "startOffsetMin". Offsets count from the start of the current hour, so
     * times stay the same between requests within the hour.
     */
    private Object data(String file, String base) throws IOException {
        if (!exists(file)) throw new java.nio.file.NoSuchFileException(file);
        String text = Files.readString(dataDir.resolve(file)).replace("${BASE}", base);
        long now = System.currentTimeMillis();
        Object json = Json.parse(text);
        addTimes(json, now - now % 3_600_000L);
        return json;
    }

    private static void addTimes(Object json, long anchor) {
        if (json instanceof Map) {
            Map<String, Object> map = Json.map(json);
            Object offset = map.get("startOffsetMin");
            if (offset instanceof Number) map.put("startTime", anchor + ((Number) offset).longValue() * 60_000L);
            for (Object value : new ArrayList<>(map.values())) addTimes(value, anchor);
        } else if (json instanceof List) {
            for (Object value : Json.list(json)) addTimes(value, anchor);
        }
    }

    // ---- a small JSON reader/writer: objects are LinkedHashMaps, arrays ArrayLists ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw new IllegalArgumentException("JSON: extra text at " + json.i);
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) {
            return (Map<String, Object>) o;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) {
            return o == null ? new ArrayList<>() : (List<Object>) o;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (next() == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && ++i > 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (next() == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',' && ++i > 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("JSON: unexpected " + c + " at " + i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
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
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<String, Object> e : map(value).entrySet()) {
                    b.append(sep);
                    quote(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                String sep = "";
                for (Object item : list(value)) {
                    b.append(sep);
                    write(b, item);
                    sep = ",";
                }
                b.append(']');
            } else if (value instanceof String) {
                quote(b, (String) value);
            } else {
                b.append(value);
            }
        }

        private static void quote(StringBuilder b, String text) {
            b.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
