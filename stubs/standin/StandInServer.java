package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the two servers that the app calls and that can't be had here: the quote server
 * (the REST calls of StockApiImpl: search, quote, quotes of an exchange, stock screener, 30-minute
 * and 1-minute history as CSV, daily history as JSON) and the app's own data server (the daily
 * market file <market>.db and the 30-minute one <market>30m.db). It listens on a loopback port and
 * computes every answer from the bars in stubs/standin/data (or the folder the system property
 * standin.data names): the symbols, some months of daily bars and two days of 1-minute bars, whose
 * 30-minute bars it builds. The bars are dated so that the newest one falls on today, or on the
 * last weekday before it.
 * <p>
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.StandInServer [-Dexec.args=PORT]
 */
public class StandInServer {
    static class Bar {
        final int day;
        final String time;
        final float open, high, low, close;
        final long volume;

        Bar(int day, String time, float open, float high, float low, float close, long volume) {
            this.day = day;
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }
    }

    static class Symbol {
        String symbol, name, exchange, sector;
        float eps, sharesMillions;
        final List<Bar> daily = new ArrayList<Bar>();
        final List<Bar> minutes = new ArrayList<Bar>();
    }

    final Map<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();
    final HttpServer server;

    StandInServer(File data, int port) throws IOException {
        for (String[] f : rows(new File(data, "symbols.csv"))) {
            Symbol s = new Symbol();
            s.symbol = f[0];
            s.name = f[1];
            s.exchange = f[2];
            s.sector = f[3];
            s.eps = Float.parseFloat(f[4]);
            s.sharesMillions = Float.parseFloat(f[5]);
            symbols.put(s.symbol, s);
        }
        for (String[] f : rows(new File(data, "daily.csv"))) {
            symbols.get(f[0]).daily.add(new Bar(Integer.parseInt(f[1]), null, Float.parseFloat(f[2]),
                    Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]), Long.parseLong(f[6])));
        }
        for (String[] f : rows(new File(data, "minute.csv"))) {
            symbols.get(f[0]).minutes.add(new Bar(Integer.parseInt(f[1]), f[2], Float.parseFloat(f[3]),
                    Float.parseFloat(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]), Long.parseLong(f[7])));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the port, or on a free one for 0.
     */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(new File(System.getProperty("standin.data", "stubs/standin/data")), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in server on " + s.url());
    }

    static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().length() > 0) rows.add(line.split(",", -1));
        }
        return rows;
    }

    /**
     * The date of a bar that lies offset trading days before the newest one.
     */
    static LocalDate dateOf(int offset) {
        // Only weekends are skipped, so a weekday holiday counts as a trading day here where an
        // exchange calendar would have no bar. The dates also move with the machine's clock, so
        // the same bar gets a later date on a later day.
        LocalDate d = LocalDate.now();
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.minusDays(1);
        for (int i = 0; i < offset; i++) {
            d = d.minusDays(1);
            while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.minusDays(1);
        }
        return d;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/daily/") && path.endsWith(".db")) {
                send(ex, 200, "application/octet-stream", dailyFile(path.substring(7, path.length() - 3)));
            } else if (path.startsWith("/halfhour/") && path.endsWith("30m.db")) {
                send(ex, 200, "application/octet-stream", halfHourFile(path.substring(10, path.length() - 6)));
            } else if (!path.startsWith("/api/v3/")) {
                text(ex, 404, "Not found");
            } else if (!q.containsKey("apikey") || q.get("apikey").length() == 0) {
                // Any non-empty apikey passes here, whereas a key-checking server refuses an
                // unknown key too.
                text(ex, 401, "{\n  \"Error Message\" : \"Invalid API KEY.\"\n}");
            } else {
                String[] p = path.substring(8).split("/");
                if (p[0].equals("search")) {
                    text(ex, 200, search(q.get("query"), Integer.parseInt(q.getOrDefault("limit", "10"))));
                } else if (p[0].equals("quote") && p.length > 1) {
                    List<Symbol> list = new ArrayList<Symbol>();
                    for (String code : URLDecoder.decode(p[1], "UTF-8").split(",")) {
                        if (symbols.containsKey(code)) list.add(symbols.get(code));
                    }
                    text(ex, 200, quotes(list));
                } else if (p[0].equals("quotes") && p.length > 1) {
                    text(ex, 200, quotes(ofExchange(p[1])));
                } else if (p[0].equals("stock-screener")) {
                    text(ex, 200, screener(q.get("exchange"), Long.parseLong(q.getOrDefault("volumeMoreThan", "0"))));
                } else if (p[0].equals("historical-chart") && p.length > 2) {
                    text(ex, 200, intradayCsv(symbols.get(p[2]), p[1].equals("30min") ? 30 : 1, q.get("from")));
                } else if (p[0].equals("historical-price-full") && p.length > 1) {
                    text(ex, 200, dailyJson(symbols.get(p[1]), q.get("from")));
                } else {
                    text(ex, 404, "[ ]");
                }
            }
        } catch (Exception e) {
            text(ex, 500, "Server error: " + e);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    List<Symbol> ofExchange(String exchange) {
        List<Symbol> list = new ArrayList<Symbol>();
        for (Symbol s : symbols.values()) if (s.exchange.equalsIgnoreCase(exchange)) list.add(s);
        return list;
    }

    /**
     * Objects as the quote server prints them: each member on its own line.
     */
    static String json(List<Map<String, Object>> objects) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < objects.size(); i++) {
            b.append(i == 0 ? " {\n" : ", {\n");
            int k = 0;
            for (Map.Entry<String, Object> e : objects.get(i).entrySet()) {
                Object v = e.getValue();
                b.append("  \"").append(e.getKey()).append("\" : ")
                        .append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v))
                        .append(++k < objects.get(i).size() ? ",\n" : "\n");
            }
            b.append("}");
        }
        return b.append(" ]").toString();
    }

    String search(String query, int limit) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        String term = query == null ? "" : query.toLowerCase(Locale.US);
        for (Symbol s : symbols.values()) {
            if (out.size() >= limit) break;
            if (s.symbol.toLowerCase(Locale.US).contains(term) || s.name.toLowerCase(Locale.US).contains(term)) {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("symbol", s.symbol);
                o.put("name", s.name);
                o.put("currency", "USD");
                o.put("stockExchange", s.exchange);
                o.put("exchangeShortName", s.exchange);
                out.add(o);
            }
        }
        return json(out);
    }

    static float round2(double v) {
        return Math.round(v * 100) / 100f;
    }

    /**
     * Each quote follows from the symbol's newest two days.
     */
    String quotes(List<Symbol> list) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Symbol s : list) {
            Bar last = s.daily.get(s.daily.size() - 1), prev = s.daily.get(s.daily.size() - 2);
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            o.put("symbol", s.symbol);
            o.put("name", s.name);
            // Every quote comes from fixed daily bars, so repeated calls on one day give the same
            // numbers, unlike a live quote during trading hours.
            o.put("price", last.close);
            o.put("changesPercentage", round2(100.0 * (last.close - prev.close) / prev.close));
            o.put("change", round2(last.close - prev.close));
            o.put("dayLow", last.low);
            o.put("dayHigh", last.high);
            o.put("marketCap", Math.round((double) last.close * s.sharesMillions * 1e6));
            o.put("exchange", s.exchange);
            o.put("volume", last.volume);
            o.put("open", last.open);
            o.put("previousClose", prev.close);
            o.put("eps", s.eps);
            o.put("pe", s.eps > 0 ? round2(last.close / s.eps) : 0);
            // Always 16:00 on the newest bar's day in this machine's zone, not the time of any
            // trade.
            o.put("timestamp", LocalDateTime.of(dateOf(0), java.time.LocalTime.of(16, 0))
                    .atZone(ZoneId.systemDefault()).toEpochSecond());
            out.add(o);
        }
        return json(out);
    }

    String screener(String exchange, long volumeMoreThan) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Symbol s : exchange == null ? new ArrayList<Symbol>(symbols.values()) : ofExchange(exchange)) {
            Bar last = s.daily.get(s.daily.size() - 1);
            if (last.volume <= volumeMoreThan) continue;
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            o.put("symbol", s.symbol);
            o.put("companyName", s.name);
            o.put("sector", s.sector);
            o.put("price", last.close);
            o.put("volume", last.volume);
            o.put("exchangeShortName", s.exchange);
            out.add(o);
        }
        return json(out);
    }

    /**
     * Bars of 1 or 30 minutes, newest first, from the given date on.
     */
    String intradayCsv(Symbol s, int minutes, String from) {
        StringBuilder b = new StringBuilder("date,open,high,low,close,volume\n");
        if (s == null) return b.toString();
        LocalDate start = from == null ? LocalDate.MIN : LocalDate.parse(from);
        List<Bar> bars = minutes == 1 ? s.minutes : join(s.minutes, 30);
        for (int i = bars.size() - 1; i >= 0; i--) {
            Bar bar = bars.get(i);
            LocalDate date = dateOf(bar.day);
            if (date.isBefore(start)) continue;
            b.append(String.format(Locale.US, "%s %s:00,%.2f,%.2f,%.2f,%.2f,%d\n", date, bar.time, bar.open,
                    bar.high, bar.low, bar.close, bar.volume));
        }
        return b.toString();
    }

    /**
     * Joins 1-minute bars into bars of the given minutes, each named by its first minute's clock.
     */
    static List<Bar> join(List<Bar> minutes, int size) {
        List<Bar> out = new ArrayList<Bar>();
        Bar cur = null;
        String key = null;
        for (Bar m : minutes) {
            int clock = Integer.parseInt(m.time.substring(0, 2)) * 60 + Integer.parseInt(m.time.substring(3));
            int slot = clock / size * size;
            String k = m.day + "/" + slot;
            if (cur != null && k.equals(key)) {
                cur = new Bar(cur.day, cur.time, cur.open, Math.max(cur.high, m.high), Math.min(cur.low, m.low),
                        m.close, cur.volume + m.volume);
                out.set(out.size() - 1, cur);
            } else {
                cur = new Bar(m.day, String.format(Locale.US, "%02d:%02d", slot / 60, slot % 60), m.open, m.high,
                        m.low, m.close, m.volume);
                out.add(cur);
                key = k;
            }
        }
        return out;
    }

    String dailyJson(Symbol s, String from) {
        if (s == null) return "{ }";
        LocalDate start = from == null ? LocalDate.MIN : LocalDate.parse(from);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int i = s.daily.size() - 1; i >= 0; i--) {
            Bar bar = s.daily.get(i);
            LocalDate date = dateOf(bar.day);
            if (date.isBefore(start)) continue;
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            o.put("date", date.toString());
            o.put("open", bar.open);
            o.put("high", bar.high);
            o.put("low", bar.low);
            o.put("close", bar.close);
            o.put("volume", bar.volume);
            out.add(o);
        }
        return "{\n  \"symbol\" : \"" + s.symbol + "\",\n  \"historical\" : " + json(out) + "\n}";
    }

    /**
     * The market file layout: a 12-byte header (0, record count, version 1), then per symbol its
     * body length, its name in 12 bytes, zeros up to the next multiple of 12, and the body: 12
     * unused bytes, the bar count and the bars.
     */
    static byte[] marketFile(Map<String, byte[]> bodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(bodies.size());
        out.writeInt(1);
        for (Map.Entry<String, byte[]> e : bodies.entrySet()) {
            out.writeInt(e.getValue().length);
            byte[] name = new byte[12];
            byte[] code = e.getKey().getBytes(StandardCharsets.UTF_8);
            System.arraycopy(code, 0, name, 0, Math.min(code.length, 11));
            out.write(name);
            while (out.size() % 12 != 0) out.writeByte(0);
            out.write(e.getValue());
        }
        return bytes.toByteArray();
    }

    /**
     * Daily bars of each symbol of the market: the close as a float, the high, low and open as
     * thousandths below the close in shorts, the volume in thousands and the date
     * (year - 2000) << 9 | month << 5 | day. Symbols whose prices don't fit shorts are left out.
     */
    byte[] dailyFile(String market) throws IOException {
        Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
        for (Symbol s : ofExchange(market)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[12]);
            out.writeInt(s.daily.size());
            boolean fits = true;
            for (Bar bar : s.daily) {
                long dh = Math.round((bar.close - bar.high) * 1000.0), dl = Math.round((bar.close - bar.low) * 1000.0),
                        dopen = Math.round((bar.close - bar.open) * 1000.0);
                fits &= Math.abs(dh) <= Short.MAX_VALUE && Math.abs(dl) <= Short.MAX_VALUE && Math.abs(dopen) <= Short.MAX_VALUE;
                LocalDate d = dateOf(bar.day);
                out.writeFloat(bar.close);
                out.writeShort((int) dh);
                out.writeShort((int) dl);
                out.writeShort((int) dopen);
                out.writeInt((int) (bar.volume / 1000));
                out.writeShort(((d.getYear() - 2000) << 9) | (d.getMonthValue() << 5) | d.getDayOfMonth());
            }
            if (fits) bodies.put(s.symbol, bytes.toByteArray());
        }
        return marketFile(bodies);
    }

    /**
     * 30-minute closes of each symbol of the market that has intraday bars: each day starts with a
     * 0, then one close per half hour from 9:30.
     */
    byte[] halfHourFile(String market) throws IOException {
        Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
        for (Symbol s : ofExchange(market)) {
            if (s.minutes.isEmpty()) continue;
            List<Float> prices = new ArrayList<Float>();
            int day = -1;
            for (Bar bar : join(s.minutes, 30)) {
                if (bar.day != day) {
                    prices.add(0f);
                    day = bar.day;
                }
                prices.add(bar.close);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[12]);
            out.writeInt(prices.size());
            for (float p : prices) out.writeFloat(p);
            bodies.put(s.symbol, bytes.toByteArray());
        }
        return marketFile(bodies);
    }
}
