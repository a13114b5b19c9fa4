/*
 * Stand-in for the outside HTTP APIs the app calls: the gold price API (v2.xxapi.cn/api/goldprice)
 * and the oil, exchange-rate, horoscope, user-info and speed-test paths on the same host, plus the
 * update document (updates.example/chgujx.json). JDK only. Answers are built from the editable
 * files in stubs/server/data/ (read on every request) and from the request itself.
 *
 * Start: java stubs/server/ApiServer.java [port] [dataDir], then run the app with
 * -Dralroza.server=http://127.0.0.1:PORT. Tests call ApiServer.start(0, dataDir).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class ApiServer {
    private static final String[] SIGNS = {"aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};

    private final HttpServer http;
    private final Path data;

    private ApiServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "data"));
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        ApiServer s = start(port, args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "server", "data"));
        System.out.println("ApiServer on " + s.url() + "  (-Dralroza.server=" + s.url() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/chgujx.json": send(ex, 200, update()); break;
                case "/api/goldprice": send(ex, 200, gold()); break;
                case "/api/oilprice": send(ex, 200, oil()); break;
                case "/api/exchange": exchange(ex, q.getOrDefault("base", "CNY")); break;
                case "/api/horoscope": horoscope(ex, q.get("sign"), q.getOrDefault("period", "today")); break;
                case "/api/userinfo": userInfo(ex, q.get("userKey"), q.get("apiKey")); break;
                case "/api/speedtest/ping": send(ex, 200, "{\"code\":200,\"msg\":\"pong\",\"time\":" + System.currentTimeMillis() + "}"); break;
                case "/api/speedtest/download": download(ex, q.get("bytes")); break;
                case "/api/speedtest/upload": upload(ex); break;
                default: send(ex, 404, "{\"code\":404,\"msg\":\"未知接口 " + esc(path) + "\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"code\":500,\"msg\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
        } finally {
            ex.close();
        }
    }

    // ---------- answers ----------

    private String update() throws IOException {
        Properties p = new Properties();
        p.load(new StringReader(read("update.properties")));
        StringBuilder sb = new StringBuilder("{\"update\":{");
        boolean first = true;
        for (String k : p.stringPropertyNames()) {
            sb.append(first ? "" : ",").append('"').append(esc(k)).append("\":\"").append(esc(p.getProperty(k))).append('"');
            first = false;
        }
        return sb.append("}}").toString();
    }

    private String gold() throws IOException {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date(Files.getLastModifiedTime(data.resolve("gold.txt")).toMillis()));
        List<String> brands = new ArrayList<>(), banks = new ArrayList<>(), recycle = new ArrayList<>();
        for (String[] f : rows("gold.txt", "\\|")) {
            if (f[0].equals("brand") && f.length >= 5) {
                brands.add(obj("brand", f[1], "bullion_price", f[2], "gold_price", f[3], "platinum_price", f[4]));
            } else if (f[0].equals("bank") && f.length >= 3) {
                banks.add(obj("bank", f[1], "price", f[2]));
            } else if (f[0].equals("recycle") && f.length >= 3) {
                recycle.add(obj("gold_type", f[1], "recycle_price", f[2], "updated_date", date));
            }
        }
        return "{\"code\":200,\"msg\":\"数据请求成功\",\"data\":{\"precious_metal_price\":" + arr(brands)
                + ",\"bank_gold_bar_price\":" + arr(banks) + ",\"gold_recycle_price\":" + arr(recycle) + "}}";
    }

    private String oil() throws IOException {
        List<String> list = new ArrayList<>();
        for (String[] f : rows("oil.txt", "\\s+")) {
            if (f.length < 5) continue;
            list.add("{\"province\":\"" + esc(f[0]) + "\",\"n92\":" + num(f[1]) + ",\"n95\":" + num(f[2])
                    + ",\"n98\":" + num(f[3]) + ",\"n0\":" + num(f[4]) + "}");
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(Files.getLastModifiedTime(data.resolve("oil.txt")).toMillis()));
        return "{\"code\":200,\"msg\":\"数据请求成功\",\"data\":{\"update_time\":\"" + time + "\",\"list\":" + arr(list) + "}}";
    }

    private void exchange(HttpExchange ex, String base) throws IOException {
        Map<String, Double> cny = new LinkedHashMap<>();
        for (String[] f : rows("rates.txt", "\\s+")) if (f.length >= 2) cny.put(f[0].toUpperCase(Locale.ROOT), Double.parseDouble(f[1]));
        Double b = cny.get(base.toUpperCase(Locale.ROOT));
        if (b == null) {
            send(ex, 400, "{\"code\":400,\"msg\":\"不支持的货币 " + esc(base) + "\"}");
            return;
        }
        StringBuilder rates = new StringBuilder();
        for (Map.Entry<String, Double> e : cny.entrySet()) {
            rates.append(rates.length() == 0 ? "" : ",").append('"').append(e.getKey()).append("\":").append(b / e.getValue());
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        send(ex, 200, "{\"code\":200,\"msg\":\"数据请求成功\",\"data\":{\"base\":\"" + esc(base.toUpperCase(Locale.ROOT))
                + "\",\"update_time\":\"" + time + "\",\"rates\":{" + rates + "}}}");
    }

    private void horoscope(HttpExchange ex, String sign, String period) throws IOException {
        int idx = sign == null ? -1 : java.util.Arrays.asList(SIGNS).indexOf(sign.toLowerCase(Locale.ROOT));
        String key = period.equals("week") ? "yyyy-ww" : period.equals("month") ? "yyyy-MM" : period.equals("today") ? "yyyy-MM-dd" : null;
        if (idx < 0 || key == null) {
            send(ex, 400, "{\"code\":400,\"msg\":\"参数错误：sign 为十二星座英文名，period 为 today/week/month\"}");
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String[] f : rows("fortunes.txt", "\n")) lines.add(f[0]);
        String when = new SimpleDateFormat(key, Locale.CHINA).format(new Date());
        int seed = Math.floorMod((SIGNS[idx] + period + when).hashCode(), Integer.MAX_VALUE);
        int[] scores = new int[4];
        for (int i = 0; i < 4; i++) scores[i] = 55 + Math.floorMod((seed >> (i * 5)) * 31 + i * 17, 45);
        String text = lines.isEmpty() ? "" : lines.get(seed % lines.size()) + (lines.size() > 1 ? lines.get((seed / 7 + 1) % lines.size()) : "");
        send(ex, 200, "{\"code\":200,\"msg\":\"数据请求成功\",\"data\":{\"sign\":\"" + SIGNS[idx] + "\",\"period\":\"" + esc(period)
                + "\",\"date\":\"" + when + "\",\"overall\":" + scores[0] + ",\"love\":" + scores[1] + ",\"work\":" + scores[2]
                + ",\"money\":" + scores[3] + ",\"lucky_number\":" + (seed % 9 + 1) + ",\"text\":\"" + esc(text) + "\"}}");
    }

    private void userInfo(HttpExchange ex, String userKey, String apiKey) throws IOException {
        for (String[] f : rows("accounts.txt", "\\|", -1)) {
            if (f.length < 10 || !f[0].equals(userKey)) continue;
            if (!f[1].equals(apiKey)) break;
            String cur = f[4].matches("-?\\d+(\\.\\d+)?") ? f[4] : "\"" + esc(f[4]) + "\"";
            send(ex, 200, "{\"code\":200,\"msg\":\"获取成功\",\"data\":{\"id\":\"" + esc(f[2]) + "\",\"username\":\"" + esc(f[3])
                    + "\",\"currency\":" + cur + ",\"api\":\"" + esc(f[5]) + "\",\"userState\":\"" + esc(f[6])
                    + "\",\"membership\":\"" + esc(f[7]) + "\",\"bannedTime\":\"" + esc(f[8]) + "\",\"membershipTime\":\"" + esc(f[9]) + "\"}}");
            return;
        }
        send(ex, 401, "{\"code\":401,\"msg\":\"userKey 或 apiKey 错误\"}");
    }

    private void download(HttpExchange ex, String bytes) throws IOException {
        long n;
        try {
            n = Long.parseLong(bytes);
        } catch (Exception e) {
            send(ex, 400, "{\"code\":400,\"msg\":\"bytes 必须是数字\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, n);
        byte[] buf = new byte[16384];
        try (OutputStream os = ex.getResponseBody()) {
            for (long left = n; left > 0; left -= buf.length) os.write(buf, 0, (int) Math.min(buf.length, left));
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        long n = 0;
        byte[] buf = new byte[16384];
        try (InputStream in = ex.getRequestBody()) {
            for (int r; (r = in.read(buf)) > 0; ) n += r;
        }
        send(ex, 200, "{\"code\":200,\"msg\":\"上传完成\",\"data\":{\"received\":" + n + "}}");
    }

    // ---------- helpers ----------

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private List<String[]> rows(String name, String sep) throws IOException {
        return rows(name, sep, 0);
    }

    /** Non-empty lines not starting with '#', split by sep. */
    private List<String[]> rows(String name, String sep, int limit) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : read(name).split("\r?\n")) {
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("#")) out.add(t.split(sep, limit));
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"").append(esc(kv[i + 1])).append('"');
        }
        return sb.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String num(String s) {
        try {
            return String.valueOf(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
