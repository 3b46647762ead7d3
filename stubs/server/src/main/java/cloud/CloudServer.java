// Stand-in for the vendor cloud service (user.php, record.php, version.php, weather, avatars,
// QR login, statistics.cgi). Stores users, records and beacons in the file -Dcloud.data (memory when unset).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudServer {
    private static final String[] USER = {"username", "password", "nickname", "email", "birthday", "gender",
            "height", "weight", "summary", "signature", "interest", "disease"};
    private static final String[] RECORD = {"username", "datetime", "mid", "type", "model", "serial", "runtime",
            "distance", "calories", "steps", "score", "sportdata"};
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data;
    private final List<Map<String, String>> rows = new ArrayList<>();
    private final Map<String, Object> qr = new HashMap<>();
    private final Map<String, String[]> weather = new HashMap<>();
    private final Properties versions = new Properties();

    public CloudServer(int port, File data) throws IOException {
        this.data = data;
        if (data != null && data.exists())
            for (String line : Files.readAllLines(data.toPath(), UTF_8)) rows.add(form(line));
        for (String line : new String(getClass().getResourceAsStream("weather.txt").readAllBytes(), UTF_8).split("\n"))
            if (!line.startsWith("#")) weather.put(line.split(" ")[0], line.split(" # ")[0].split(" "));
        versions.load(getClass().getResourceAsStream("version.properties"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static void main(String[] args) throws IOException {
        String data = System.getProperty("cloud.data");
        CloudServer server = new CloudServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cloud.port", "8089")),
                data == null ? null : new File(data));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = null;
        int status = 404;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            Object out = answer(ex.getRequestURI().getPath(), p);
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = ex.getRequestURI().getPath().endsWith(".sh") ? "text/x-sh" : "image/png";
            } else if (out != null) {
                body = json(out).getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    private synchronized Object answer(String path, Map<String, String> p) throws Exception {
        String method = p.getOrDefault("method", "");
        switch (path) {
            case "/interface/user.php":
                if (method.equals("register")) return register(p);
                if (method.equals("login")) return login(p);
                if (method.equals("loadimage")) return avatar(p.get("image"));
                return null;
            case "/interface/record.php":
                if (method.equals("save")) return save(p);
                if (method.equals("load")) return load(p);
                if (method.equals("delete")) return delete(p);
                if (method.equals("ranking")) return ranking(p);
                return null;
            case "/interface/version.php":
                String v = versions.getProperty(p.getOrDefault("name", ""));
                return v == null ? null : map("name", p.get("name"), "versionCode", v.split(",")[0], "versionName", v.split(",")[1]);
            case "/shell/xgz_update.sh":
                return getClass().getResourceAsStream("xgz_update.sh").readAllBytes();
            case "/interface/weather.php":
                return weather(p.get("code"));
            case "/qr/":
                return qr(p);
            case "/cgi-bin/statistics.cgi":
                Map<String, String> b = row("beacon", "time", String.valueOf(System.currentTimeMillis() / 1000));
                for (String k : new String[]{"device", "latitude", "longitude", "model"}) b.put(k, p.getOrDefault(k, ""));
                add(b);
                return view(b);
            default:
                return null;
        }
    }

    private Object register(Map<String, String> p) throws IOException {
        String name = p.getOrDefault("username", "");
        if (name.isEmpty() || p.getOrDefault("password", "").isEmpty() || find("user", "username", name) != null)
            return map("err", "1");
        Map<String, String> u = row("user", "uid", next("user", "uid"));
        for (String k : USER) u.put(k, p.getOrDefault(k, ""));
        if (u.get("nickname").isEmpty()) u.put("nickname", name);
        u.put("photo", u.get("uid") + ".png");
        add(u);
        return person(u);
    }

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, String> u = find("user", "username", p.get("username"));
        return u != null && u.get("password").equals(p.get("password")) ? person(u) : map("err", "2");
    }

    private Map<String, Object> person(Map<String, String> u) {
        Map<String, Object> m = view(u);
        m.remove("password");
        m.put("image", u.get("photo"));
        return m;
    }

    private static Map<String, Object> view(Map<String, String> r) {
        Map<String, Object> m = new LinkedHashMap<>(r);
        m.remove("kind");
        return m;
    }

    // A poll (m, s, t) waits up to 30 s for a user bound to m and s; a post with username and password binds one.
    private Object qr(Map<String, String> p) throws Exception {
        String key = p.get("m") + "/" + p.get("s");
        if (p.containsKey("username")) {
            Map<String, Object> u = login(p);
            if (u.containsKey("uid")) qr.put(key, u);
            notifyAll();
            return u;
        }
        long end = System.currentTimeMillis() + 30000;
        while (!qr.containsKey(key) && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        Object u = qr.remove(key);
        return u == null ? map() : u;
    }

    private Object avatar(String image) throws IOException {
        Map<String, String> u = find("user", "photo", image);
        if (u == null) return null;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor(Integer.parseInt(u.get("uid")) * 0.618f % 1, 0.5f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Object save(Map<String, String> p) throws IOException {
        if (find("user", "uid", p.get("uid")) == null) return map("err", "21");
        for (Map<String, String> r : records(p.get("uid")))
            if (r.get("datetime").equals(p.get("datetime"))) return map("rid", r.get("rid"), "err", "0");
        Map<String, String> r = row("record", "rid", next("record", "rid"));
        r.put("uid", p.get("uid"));
        for (String k : RECORD) r.put(k, p.getOrDefault(k, "0"));
        add(r);
        return map("rid", r.get("rid"), "err", "0");
    }

    // Newest first from start to length (where the page ends, as the app sends it); with maxid and minid
    // as many of the records outside that range, from the first.
    private Object load(Map<String, String> p) {
        List<Map<String, String>> list = records(p.get("uid"));
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        long count = Long.parseLong(p.getOrDefault("length", "" + list.size())) - start;
        if (p.containsKey("maxid")) {
            long a = Long.parseLong(p.get("maxid")), b = Long.parseLong(p.get("minid"));
            list.removeIf(r -> Long.parseLong(r.get("rid")) >= Math.min(a, b) && Long.parseLong(r.get("rid")) <= Math.max(a, b));
            start = 0;
        }
        long end = Math.min(list.size(), start + count);
        List<Object> out = new ArrayList<>();
        for (int i = start; i < end; i++) out.add(view(list.get(i)));
        return out;
    }

    private Object delete(Map<String, String> p) throws IOException {
        for (Map<String, String> r : records(p.get("uid")))
            if (r.get("rid").equals(p.get("rid"))) {
                rows.remove(r);
                add(null);
                return map("rid", r.get("rid"));
            }
        return map("err", "3");
    }

    // type 0 all, 1 month (target yyyyMM), 2 week (target yyyyww); users ordered by distance; start is 1-based.
    private Object ranking(Map<String, String> p) {
        String type = p.getOrDefault("type", "0"), target = p.getOrDefault("target", "0");
        Map<String, long[]> sums = new LinkedHashMap<>();
        for (Map<String, String> r : rows)
            if ("record".equals(r.get("kind")) && inPeriod(r.get("datetime"), type, target)) {
                long[] s = sums.computeIfAbsent(r.get("uid"), k -> new long[3]);
                s[0] += Long.parseLong(r.get("distance"));
                s[1] += Long.parseLong(r.get("runtime"));
                s[2] += Long.parseLong(r.get("calories"));
            }
        List<String> order = new ArrayList<>(sums.keySet());
        order.sort(Comparator.comparing((String uid) -> -sums.get(uid)[0]).thenComparing(uid -> Long.valueOf(uid)));
        int start = Integer.parseInt(p.getOrDefault("start", "1")), length = Integer.parseInt(p.getOrDefault("length", "20"));
        List<Object> ranking = new ArrayList<>();
        for (int i = Math.max(0, start - 1); i < order.size() && i < start - 1 + length; i++)
            ranking.add(rank(order.get(i), i + 1, sums));
        Map<String, Object> out = map("ranking", ranking);
        String uid = p.get("uid");
        if ("1".equals(p.get("myself")) && find("user", "uid", uid) != null)
            out.put("myself", rank(uid, order.contains(uid) ? order.indexOf(uid) + 1 : order.size() + 1, sums));
        return out;
    }

    private Map<String, Object> rank(String uid, int rank, Map<String, long[]> sums) {
        Map<String, String> u = find("user", "uid", uid);
        long[] s = sums.getOrDefault(uid, new long[3]);
        return map("rank", "" + rank, "uid", uid, "username", u.get("username"), "nickname", u.get("nickname"),
                "photo", u.get("photo"), "distance", "" + s[0], "runtime", "" + s[1], "calories", "" + s[2]);
    }

    private static boolean inPeriod(String datetime, String type, String target) {
        if (type.equals("0")) return true;
        try {
            return new SimpleDateFormat(type.equals("1") ? "yyyyMM" : "yyyyww")
                    .format(new SimpleDateFormat("yyyy-MM-dd").parse(datetime)).equals(target);
        } catch (ParseException e) {
            return false;
        }
    }

    // weather.txt: code, then one "img,info,high,low,humidity,wind,power" per day, taken in turn by day of year.
    private Object weather(String code) {
        String[] days = weather.get(code);
        if (days == null) return null;
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        Map<String, Object> out = map();
        List<Object> list = new ArrayList<>();
        for (int i = 0, n = days.length - 1; i < n; i++) {
            String[] d = days[1 + c.get(Calendar.DAY_OF_YEAR) % n].split(",");
            String date = String.format(Locale.US, "%tF", c);
            if (i == 0) {
                int high = Integer.parseInt(d[2]), low = Integer.parseInt(d[3]);
                out.put("realtime", map("date", date, "time", String.format(Locale.US, "%tT", c),
                        "dataUptime", "" + c.getTimeInMillis() / 1000,
                        "weather", map("img", d[0], "info", d[1], "humidity", d[4],
                                "temperature", "" + (low + (high - low) * Math.max(0, 12 - Math.abs(hour - 14)) / 12)),
                        "wind", map("direct", d[5], "power", d[6])));
            }
            list.add(map("date", date, "info", map("day", Arrays.asList(d[0], d[1], d[2]), "night", Arrays.asList(d[0], d[1], d[3]))));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        out.put("weather", list);
        return out;
    }

    private List<Map<String, String>> records(String uid) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : rows)
            if ("record".equals(r.get("kind")) && r.get("uid").equals(uid)) list.add(r);
        list.sort(Comparator.comparing((Map<String, String> r) -> r.get("datetime"))
                .thenComparing(r -> Long.valueOf(r.get("rid"))).reversed());
        return list;
    }

    private Map<String, String> find(String kind, String key, String value) {
        for (Map<String, String> r : rows)
            if (kind.equals(r.get("kind")) && r.get(key).equals(value)) return r;
        return null;
    }

    private String next(String kind, String key) {
        long n = 0;
        for (Map<String, String> r : rows)
            if (kind.equals(r.get("kind"))) n = Math.max(n, Long.parseLong(r.get(key)));
        return String.valueOf(n + 1);
    }

    private static Map<String, String> row(String kind, String key, String value) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("kind", kind);
        r.put(key, value);
        return r;
    }

    // Adds a row (null adds none) and writes every row as one form-encoded line.
    private void add(Map<String, String> row) throws IOException {
        if (row != null) rows.add(row);
        if (data == null) return;
        List<String> lines = new ArrayList<>();
        for (Map<String, String> r : rows) {
            StringJoiner j = new StringJoiner("&");
            r.forEach((k, v) -> j.add(URLEncoder.encode(k, UTF_8) + "=" + URLEncoder.encode(v, UTF_8)));
            lines.add(j.toString());
        }
        Files.write(data.toPath(), lines, UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            StringJoiner j = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            if (isMap) ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            else for (Object v : (List<?>) o) j.add(json(v));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
