// Stands in for the four outside servers the app calls: api.openweathermap.org (find, weather,
// forecast, forecast/daily), www.temis.nl (UV index page), www.star.nesdis.noaa.gov (GOES loop
// pages) and rammb.cira.colostate.edu (Himawari loop page). Every answer is computed from the
// request and the cities in stubs/servers/cities.txt.
package com.tordetor.globalcast.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ReplacementServers {
    private static final Map<String, String[]> CODES = new HashMap<>();
    private static final List<City> CITIES = new ArrayList<>();
    private static final Set<String> SECTORS = Set.of("mex", "can", "cam", "ak", "wus", "nsa", "tpw", "ssa");
    private static final String JSON = "application/json", HTML = "text/html";

    // Fields as in cities.txt: f[1] id, f[2] name, f[3] country, f[4] lat, f[5] lon, f[6] temp,
    // f[7] feels_like, f[8] temp_min, f[9] temp_max, f[10] pressure, f[11] humidity, f[12] wind
    // speed, f[13] wind deg, f[14] weather code, f[15] UV index.
    private static class City {
        String[] f, hours, days;
        double d(int i) { return Double.parseDouble(f[i]); }
        /**
         * The offset is the longitude divided by 15 and rounded to whole hours, so Dallas at
         * -96.81 gives round(-6.45) = -6, or -21600 s; OpenWeatherMap reports the offset of the
         * city's real time zone, which can differ, for example under daylight saving time or in
         * half-hour zones.
         */
        long tz() { return Math.round(d(5) / 15) * 3600; }
    }

    public static synchronized void start() {
        // Robolectric may load this class once per sandbox, so the mark is kept JVM-wide.
        if (System.getProperty("servers.started") != null)
            return;
        try {
            for (String line : Files.readAllLines(Path.of("stubs/servers/cities.txt"), UTF_8)) {
                String[] f = line.split("\\|");
                if (f[0].equals("W"))
                    CODES.put(f[1], f);
                else if (f[0].equals("C")) {
                    City c = new City();
                    c.f = f;
                    CITIES.add(c);
                } else if (f[0].equals("H"))
                    CITIES.get(CITIES.size() - 1).hours = Arrays.copyOfRange(f, 1, f.length);
                else if (f[0].equals("D"))
                    CITIES.get(CITIES.size() - 1).days = Arrays.copyOfRange(f, 1, f.length);
            }
            char[] password = System.getProperty("servers.password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("servers.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "replacement-servers");
                t.setDaemon(true);
                return t;
            });
            InetAddress local = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", ReplacementServers::handle);
                server.setExecutor(pool);
                server.start();
            }
            System.setProperty("servers.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("replacement servers did not start", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        String path = exchange.getRequestURI().getPath();
        // Instant.now, not System.currentTimeMillis, which Robolectric replaces by its own clock.
        long now = Instant.now().getEpochSecond();
        try {
            if (path.startsWith("/data/2.5/"))
                openWeatherMap(exchange, path.substring(10), q, now);
            else if (path.equals("/uvradiation/nrt/uvindex.php"))
                reply(exchange, 200, HTML, temis(q, now));
            else if (path.equals("/GOES/sector_band.php") || path.equals("/GOES/conus_band.php"))
                goes(exchange, path.startsWith("/GOES/conus"), q, now);
            else if (path.equals("/ramsdis/online/loop.asp"))
                reply(exchange, 200, HTML, himawari(q, now));
            else
                reply(exchange, 404, HTML, "<html><body><h1>Not Found</h1></body></html>");
        } catch (Exception e) {
            reply(exchange, 400, HTML, "<html><body><h1>Bad Request</h1>" + e + "</body></html>");
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void openWeatherMap(HttpExchange exchange, String what, Map<String, String> q, long now) throws IOException {
        if (q.getOrDefault("APPID", "").isEmpty()) {
            reply(exchange, 401, JSON, "{\"cod\":401, \"message\": \"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}");
            return;
        }
        // Parameters such as units and lang are never read, so the values from cities.txt come
        // back unchanged whatever is asked, while OpenWeatherMap converts temperatures and wind
        // speed by units and translates descriptions by lang.
        if (what.equals("find")) {
            List<City> found = nearest(q, Integer.parseInt(q.getOrDefault("cnt", "10")));
            reply(exchange, 200, JSON, "{\"message\":\"accurate\",\"cod\":\"200\",\"count\":" + found.size() + ",\"list\":["
                    + found.stream().map(c -> "{" + conditions(c, now) + "}").collect(Collectors.joining(",")) + "]}");
            return;
        }
        City c = q.containsKey("id")
                ? CITIES.stream().filter(city -> city.f[1].equals(q.get("id"))).findFirst().orElse(null)
                : nearest(q, 1).get(0);
        if (c == null) {
            reply(exchange, 404, JSON, "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        StringBuilder list = new StringBuilder();
        int n = 0;
        // Here dt is the time of the request and visibility is always 10000, where OpenWeatherMap
        // reports the time and visibility of its latest data.
        if (what.equals("weather")) {
            reply(exchange, 200, JSON, "{\"base\":\"stations\",\"visibility\":10000,\"timezone\":" + c.tz() + ","
                    + conditions(c, now) + ",\"cod\":200}");
            return;
        } else if (what.equals("forecast")) {
            n = Math.min(Integer.parseInt(q.getOrDefault("cnt", "40")), c.hours.length);
            long first = (now / 10800 + 1) * 10800;
            for (int i = 0; i < n; i++) {
                String[] step = c.hours[i].split(":");
                long t = first + i * 10800L;
                double temp = Double.parseDouble(step[0]);
                list.append(i > 0 ? "," : "").append("{\"dt\":").append(t).append(",\"main\":").append(main(c, temp, temp, temp))
                        .append(",\"weather\":").append(weather(step[1], c, t)).append(",\"wind\":").append(wind(c))
                        .append(",\"dt_txt\":\"").append(time("yyyy-MM-dd HH:mm:ss", t)).append("\"}");
            }
        } else if (what.equals("forecast/daily")) {
            n = Math.min(Integer.parseInt(q.getOrDefault("cnt", "7")), c.days.length);
            long noon = Math.floorDiv(now + c.tz(), 86400) * 86400 + 43200 - c.tz();
            for (int i = 0; i < n; i++) {
                String[] day = c.days[i].split(":");
                list.append(i > 0 ? "," : "").append("{\"dt\":").append(noon + i * 86400L)
                        .append(",\"temp\":{\"day\":").append(day[2]).append(",\"min\":").append(day[0]).append(",\"max\":").append(day[1])
                        .append("},\"pressure\":").append(c.f[10]).append(",\"humidity\":").append(c.f[11])
                        .append(",\"weather\":").append(weather(day[3], null, 0)).append(",\"speed\":").append(c.f[12])
                        .append(",\"deg\":").append(c.f[13]).append("}");
            }
        } else {
            reply(exchange, 404, JSON, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
            return;
        }
        reply(exchange, 200, JSON, "{\"cod\":\"200\",\"message\":0,\"cnt\":" + n + ",\"list\":[" + list
                + "],\"city\":{\"id\":" + c.f[1] + ",\"name\":\"" + c.f[2] + "\",\"coord\":" + coord(c)
                + ",\"country\":\"" + c.f[3] + "\",\"timezone\":" + c.tz() + "}}");
    }

    private static List<City> nearest(Map<String, String> q, int count) {
        double lat = Math.toRadians(Double.parseDouble(q.get("lat"))), lon = Double.parseDouble(q.get("lon"));
        return CITIES.stream().sorted(Comparator.comparingDouble(c -> Math.acos(Math.min(1,
                Math.sin(lat) * Math.sin(Math.toRadians(c.d(4)))
                + Math.cos(lat) * Math.cos(Math.toRadians(c.d(4))) * Math.cos(Math.toRadians(c.d(5) - lon))))))
                .limit(count).collect(Collectors.toList());
    }

    private static String conditions(City c, long now) {
        return "\"id\":" + c.f[1] + ",\"name\":\"" + c.f[2] + "\",\"coord\":" + coord(c) + ",\"main\":"
                + main(c, c.d(6), c.d(8), c.d(9)) + ",\"dt\":" + now + ",\"wind\":" + wind(c)
                + ",\"sys\":{\"country\":\"" + c.f[3] + "\"},\"weather\":" + weather(c.f[14], c, now);
    }

    private static String coord(City c) {
        return "{\"lon\":" + c.f[5] + ",\"lat\":" + c.f[4] + "}";
    }

    private static String wind(City c) {
        return "{\"speed\":" + c.f[12] + ",\"deg\":" + c.f[13] + "}";
    }

    private static String main(City c, double temp, double min, double max) {
        return "{\"temp\":" + num(temp) + ",\"feels_like\":" + num(temp + c.d(7) - c.d(6)) + ",\"temp_min\":" + num(min)
                + ",\"temp_max\":" + num(max) + ",\"pressure\":" + c.f[10] + ",\"humidity\":" + c.f[11] + "}";
    }

    // The icon ends in "d" or "n" by the sun time at the city; daily entries (c null) use "d".
    private static String weather(String code, City c, long t) {
        String[] w = CODES.get(code);
        // Day runs from hour 6 to 18 of longitude-based sun time; for Tokyo with t at 00:00 UTC,
        // (0 + 139.69 / 15 + 48) % 24 is about 9.31, giving "d". OpenWeatherMap's icon instead
        // follows the city's actual sunrise and sunset.
        double hour = c == null ? 12 : ((t % 86400) / 3600.0 + c.d(5) / 15 + 48) % 24;
        return "[{\"id\":" + w[1] + ",\"main\":\"" + w[2] + "\",\"description\":\"" + w[3] + "\",\"icon\":\""
                + w[4] + (hour >= 6 && hour < 18 ? "d" : "n") + "\"}]";
    }

    private static String num(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String time(String pattern, long t) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(t));
    }

    private static String temis(Map<String, String> q, long now) {
        City c = nearest(q, 1).get(0);
        return "<html><head><title>TEMIS -- UV index</title></head><body>\n<h2>UV index for lon=" + q.get("lon")
                + " lat=" + q.get("lat") + "</h2>\n<table>\n<tr><th>Date</th><th>UV index</th></tr>\n"
                + "<tr><td align=right nowrap> " + time("d MMM yyyy", now) + " </td><td align=right nowrap> "
                + c.f[15] + " </td></tr>\n</table>\n</body></html>\n";
    }

    private static void goes(HttpExchange exchange, boolean conus, Map<String, String> q, long now) throws IOException {
        String sector = conus ? "CONUS" : q.get("sector");
        if (!conus && !SECTORS.contains(sector)) {
            reply(exchange, 404, HTML, "<html><body><h1>Sector not found</h1></body></html>");
            return;
        }
        String sat = "GOES" + q.get("sat").substring(1), band = q.get("band");
        String dir = "https://cdn.star.nesdis.noaa.gov/" + sat + "/ABI/" + (conus ? "CONUS/" : "SECTOR/" + sector + "/") + band + "/";
        String name = "_" + sat + "-ABI-" + sector + "-" + band + (conus ? "-1250x750.jpg" : "-1000x1000.jpg");
        StringBuilder page = new StringBuilder("<html><head><title>" + sat + " " + sector + " band " + band
                + "</title>\n<script>\nvar animationImages = [\n");
        for (int i = Integer.parseInt(q.get("length")) - 1; i >= 0; i--)
            page.append("\t\"").append(dir).append(time("yyyyDDDHHmm", now / 600 * 600 - i * 600L)).append(name).append("\",\n");
        reply(exchange, 200, HTML, page.append("];\n</script>\n</head><body><div id=\"animation\"></div></body></html>\n").toString());
    }

    private static String himawari(Map<String, String> q, long now) {
        String folder = q.get("data_folder"), name = folder.substring(folder.lastIndexOf('/') + 1);
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>RAMSDIS Online</title></head><body>\n<h1>"
                + name + "</h1>\n<div id=\"experimentalProductDisclaimer\">Experimental product.</div>\n"
                + "<form name=\"loop\"><div id=\"controlsContainer\"><input type=\"button\" value=\"Play\"></div>\n<div id=\"jsaniContainer\">\n");
        for (int i = Integer.parseInt(q.get("number_of_images_to_display")) - 1; i >= 0; i--)
            page.append("<img src=\"images/").append(folder).append('/').append(name).append('_')
                    .append(time("yyyyMMddHHmmss", now / 600 * 600 - i * 600L)).append(".gif\" width=\"")
                    .append(q.getOrDefault("width", "1020")).append("\" height=\"").append(q.getOrDefault("height", "720")).append("\">\n");
        return page.append("</div></form>\n</body></html>\n").toString();
    }
}
