// Stand-in for the weather and place data service the app calls (no real provider can be reached from here).
// Run: java stubs/WeatherServer.java <port>   Endpoints: /search?q=, /locate, /geocode?lat=&lon=, /weather?lat=&lon=

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves four JSON GET endpoints on the loopback address. /search lists places whose names contain
 * the lower-cased query, so an empty q matches all of them. /locate returns HOME. /geocode names
 * the listed place nearest by great-circle angle but echoes the given coordinates. /weather builds
 * current conditions, a summary, sunrise and sunset, 24 hourly and 7 daily entries. Weather values
 * come from rnd, which hashes the rounded coordinates with the day, sometimes the hour, and a
 * per-quantity key through mix, so each key repeats for the same place, day and hour. Missing or
 * non-numeric coordinates, or coordinates out of range, give a 400 response, and any other path
 * gives a 404.
 */
public class WeatherServer {

    /** A place: name, latitude, longitude, IANA time zone id. */
    record Place(String name, double lat, double lon, String zone) { }

    static final Place[] PLACES = {
        new Place("London", 51.5074, -0.1278, "Europe/London"),
        new Place("Paris", 48.8566, 2.3522, "Europe/Paris"),
        new Place("Berlin", 52.5200, 13.4050, "Europe/Berlin"),
        new Place("Moscow", 55.7558, 37.6173, "Europe/Moscow"),
        new Place("Reykjavik", 64.1466, -21.9426, "Atlantic/Reykjavik"),
        new Place("Cairo", 30.0444, 31.2357, "Africa/Cairo"),
        new Place("Cape Town", -33.9249, 18.4241, "Africa/Johannesburg"),
        new Place("Mumbai", 19.0760, 72.8777, "Asia/Kolkata"),
        new Place("Hanoi", 21.0278, 105.8342, "Asia/Ho_Chi_Minh"),
        new Place("Singapore", 1.3521, 103.8198, "Asia/Singapore"),
        new Place("Tokyo", 35.6762, 139.6503, "Asia/Tokyo"),
        new Place("Sydney", -33.8688, 151.2093, "Australia/Sydney"),
        new Place("New York", 40.7128, -74.0060, "America/New_York"),
        new Place("Los Angeles", 34.0522, -118.2437, "America/Los_Angeles"),
        new Place("Toronto", 43.6532, -79.3832, "America/Toronto"),
        new Place("Rio de Janeiro", -22.9068, -43.1729, "America/Sao_Paulo"),
    };

    /** The server's own place, answered by /locate. */
    static final Place HOME = PLACES[1];

    static final String[] CONDITIONS = {"", "Clear", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Hazy", "Foggy",
        "Very Hot", "Very Cold", "Blowing Snow", "Chance of Showers", "Showers", "Chance of Rain", "Rain",
        "Chance of a Thunderstorm", "Thunderstorm", "Flurries", "", "Chance of Snow Showers", "Snow Showers",
        "Chance of Snow", "Snow", "Chance of Ice Pellets", "Ice Pellets", "Blizzard"};
    static final String[] ICONS = {"clear", "clear", "partlycloudy", "cloudy", "cloudy", "fog", "fog", "clear",
        "cloudy", "snow", "rain", "rain", "rain", "rain", "tstorms", "tstorms", "snow", "snow", "snow", "snow",
        "snow", "snow", "snow", "snow", "snow"};
    static final String[] WIND_DIRS = {"North", "NNE", "NE", "ENE", "East", "ESE", "SE", "SSE",
        "South", "SSW", "SW", "WSW", "West", "WNW", "NW", "NNW"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        System.out.println("Weather stand-in server on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/search")) {
                if (!q.containsKey("q")) throw new IllegalArgumentException("q missing");
                String text = q.get("q").toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                for (Place p : PLACES) {
                    if (p.name().toLowerCase(Locale.ROOT).contains(text)) found.add(place(p.name(), p.lat(), p.lon()));
                }
                body = "[" + String.join(",", found) + "]";
            } else if (path.equals("/locate")) {
                body = place(HOME.name(), HOME.lat(), HOME.lon());
            } else if (path.equals("/geocode")) {
                double lat = coord(q, "lat", 90), lon = coord(q, "lon", 180);
                body = place(nearest(lat, lon).name(), lat, lon);
            } else if (path.equals("/weather")) {
                body = weather(coord(q, "lat", 90), coord(q, "lon", 180));
            } else {
                status = 404; body = "{\"error\":\"not found\"}";
            }
        } catch (IllegalArgumentException e) {
            status = 400; body = "{\"error\":" + str(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A coordinate parameter within +-limit; anything else is a bad request (NumberFormatException is one). */
    static double coord(Map<String, String> q, String key, double limit) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException(key + " missing");
        double d = Double.parseDouble(v.trim());
        if (Double.isNaN(d) || Math.abs(d) > limit) throw new IllegalArgumentException(key + " out of range");
        return d;
    }

    static Place nearest(double lat, double lon) {
        Place best = PLACES[0];
        double bestDist = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(p.lat()), dl = Math.toRadians(p.lon() - lon);
            double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
            double dist = Math.acos(Math.max(-1, Math.min(1, c)));
            if (dist < bestDist) { bestDist = dist; best = p; }
        }
        return best;
    }

    /** Deterministic pseudo-random number in [0,1) from the coordinates and the given keys. */
    static double rnd(double lat, double lon, long... keys) {
        long x = mix(Math.round(lat * 100) * 1000003L + Math.round(lon * 100));
        for (long k : keys) x = mix(x ^ k);
        return (x >>> 11) * 0x1.0p-53;
    }

    /** SplitMix64 finaliser, so that neighbouring days and hours give unrelated numbers. */
    static long mix(long z) {
        z = (z + 0x9E3779B97F4A7C15L) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Mean temperature of a day: latitude base, season (by hemisphere) and a random offset. */
    static double dayMean(double lat, double lon, ZonedDateTime t) {
        double season = Math.cos(2 * Math.PI * (t.getDayOfYear() - 200) / 365.0) * 0.17 * lat;
        return 29 - 0.36 * Math.abs(lat) + season + (rnd(lat, lon, t.toLocalDate().toEpochDay(), 1) - 0.5) * 6;
    }

    static double temperature(double lat, double lon, ZonedDateTime t) {
        double hour = t.getHour() + t.getMinute() / 60.0;
        return dayMean(lat, lon, t) + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24.0);
    }

    /** fctcode from a cloudiness value in [0,1) and the temperature. */
    static int fctcode(double cloud, double tempC) {
        if (cloud < 0.30) return tempC >= 35 ? 7 : 1;
        if (cloud < 0.48) return 2;
        if (cloud < 0.60) return 3;
        if (cloud < 0.68) return 4;
        if (cloud < 0.73) return tempC > 5 ? 5 : 6;
        if (cloud < 0.85) return tempC <= 0 ? 20 : 12;
        if (cloud < 0.95) return tempC <= 0 ? 21 : 13;
        return tempC <= 0 ? 24 : 15;
    }

    static long c2f(double c) { return Math.round(c * 9 / 5 + 32); }

    static String weather(double lat, double lon) {
        Place near = nearest(lat, lon);
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(near.zone()));
        long day = now.toLocalDate().toEpochDay();
        double temp = temperature(lat, lon, now);
        double cloud = 0.6 * rnd(lat, lon, day, 2) + 0.4 * rnd(lat, lon, day, now.getHour(), 3);
        int code = fctcode(cloud, temp);
        double wind = 2 + rnd(lat, lon, day, now.getHour(), 4) * 35;
        int humidity = (int) Math.round(35 + cloud * 60);
        double dew = temp - (100 - humidity) / 5.0;
        double precip = code >= 10 ? rnd(lat, lon, day, 5) * 12 : 0;
        double pressure = 1030 - cloud * 35;
        double visibility = code == 5 || code == 6 ? 1 + cloud * 2 : 16 - cloud * 6;
        double chill = temp <= 10 && wind > 4.8
            ? 13.12 + 0.6215 * temp - 11.37 * Math.pow(wind, 0.16) + 0.3965 * temp * Math.pow(wind, 0.16) : temp;
        String current = obj("weather", CONDITIONS[code], "icon_url", icon(code),
            "temp_c", "" + Math.round(temp), "temp_f", "" + c2f(temp),
            "wind_dir", WIND_DIRS[(int) (rnd(lat, lon, day, 6) * 16)],
            "wind_kph", "" + Math.round(wind), "wind_mph", "" + Math.round(wind / 1.609),
            "relative_humidity", humidity + "%",
            "precip_today_metric", fmt("%.1f", precip), "precip_today_in", fmt("%.2f", precip / 25.4),
            "dewpoint_c", "" + Math.round(dew), "dewpoint_f", "" + c2f(dew),
            "pressure_mb", "" + Math.round(pressure), "pressure_in", fmt("%.2f", pressure * 0.02953),
            "visibility_km", fmt("%.1f", visibility), "visibility_mi", fmt("%.1f", visibility / 1.609),
            "windchill_c", "" + Math.round(chill), "windchill_f", "" + c2f(chill));

        double mean = dayMean(lat, lon, now);
        String summary = obj("high_celsius", "" + Math.round(mean + 5), "high_fahrenheit", "" + c2f(mean + 5),
            "low_celsius", "" + Math.round(mean - 5), "low_fahrenheit", "" + c2f(mean - 5), "tz_long", near.zone());

        // Sunrise/sunset: solar declination and hour angle, solar noon shifted by longitude vs zone offset.
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (now.getDayOfYear() + 10) / 365.0));
        double cosW = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 15.0;
        double noon = 12 + (now.getOffset().getTotalSeconds() / 3600.0) - lon / 15.0;
        int rise = (int) Math.round((noon - halfDay) * 60), set = (int) Math.round((noon + halfDay) * 60);
        rise = Math.floorMod(rise, 1440);
        set = Math.min(Math.max(set, 0), 1439);
        String astronomy = obj("sunrise_hour", "" + rise / 60, "sunrise_minute", fmt("%02d", rise % 60),
            "sunset_hour", "" + set / 60, "sunset_minute", fmt("%02d", set % 60));

        List<String> hourly = new ArrayList<>();
        ZonedDateTime h = now.withMinute(0).withSecond(0).withNano(0);
        for (int i = 1; i <= 24; i++) {
            ZonedDateTime t = h.plusHours(i);
            long d = t.toLocalDate().toEpochDay();
            double tc = temperature(lat, lon, t);
            int fc = fctcode(0.6 * rnd(lat, lon, d, 2) + 0.4 * rnd(lat, lon, d, t.getHour(), 3), tc);
            hourly.add(obj("hour", "" + t.getHour(), "min", "00", "fctcode", "" + fc, "condition", CONDITIONS[fc],
                "icon_url", icon(fc), "temp_c", "" + Math.round(tc), "temp_f", "" + c2f(tc)));
        }

        List<String> daily = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            ZonedDateTime t = now.plusDays(i);
            double m = dayMean(lat, lon, t);
            int fc = fctcode(rnd(lat, lon, t.toLocalDate().toEpochDay(), 2), m);
            DayOfWeek dow = t.getDayOfWeek();
            daily.add(obj("weekday", dow.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                "weekday_short", dow.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                "conditions", CONDITIONS[fc], "icon_url", icon(fc),
                "high_celsius", "" + Math.round(m + 5), "high_fahrenheit", "" + c2f(m + 5),
                "low_celsius", "" + Math.round(m - 5), "low_fahrenheit", "" + c2f(m - 5)));
        }
        return "{\"current\":" + current + ",\"summary\":" + summary + ",\"astronomy\":" + astronomy
            + ",\"hourly\":[" + String.join(",", hourly) + "],\"daily\":[" + String.join(",", daily) + "]}";
    }

    static String icon(int code) { return "/icons/" + ICONS[code] + ".gif"; }

    static String fmt(String pattern, Object value) { return String.format(Locale.ROOT, pattern, value); }

    static String place(String name, double lat, double lon) {
        return "{\"name\":" + str(name) + ",\"lat\":" + lat + ",\"lon\":" + lon + "}";
    }

    /** A JSON object of string values from key, value pairs. */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(str(kv[i])).append(':').append(str(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
