// Stand-in for the two web services of Real Life weather (a satellite cloud image and the current
// weather): a small local HTTP server whose answers are computed from each request out of one
// cloud field over latitude and longitude.
package mobius.dyclouds.stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * {@code GET /clouds.png?south=&west=&north=&east=&size=}: a grey PNG of the box, north up,
 * grey = cloud cover. {@code GET /current?lat=&lon=}: JSON with a WMO {@code weather_code} and
 * the {@code cloud_cover} percentage at that point. Start: {@code java -cp <classes>
 * mobius.dyclouds.stubs.weather.WeatherServer --port 8765}.
 */
public final class WeatherServer {
    private WeatherServer() {}

    public static void main(String[] args) throws IOException {
        int port = 8765;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        HttpServer s = start(port);
        System.out.println("weather stand-in listening on http://localhost:" + s.getAddress().getPort());
    }

    /** Starts the server on the port (0: any free one) of the loopback address. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.createContext("/clouds.png", ex -> handle(ex, q -> {
            int size = Math.max(8, Math.min(1024, (int) num(q, "size", 128)));
            double south = num(q, "south", 0), west = num(q, "west", 0), north = num(q, "north", 1), east = num(q, "east", 1);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < size; y++) {
                double lat = north - (y + 0.5) / size * (north - south);
                for (int x = 0; x < size; x++) {
                    double lon = west + (x + 0.5) / size * (east - west);
                    img.getRaster().setSample(x, y, 0, Math.round(cover(lat, lon) * 255));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Object[]{"image/png", out.toByteArray()};
        }));
        s.createContext("/current", ex -> handle(ex, q -> {
            double lat = num(q, "lat", 0), lon = num(q, "lon", 0);
            String json = String.format(Locale.ROOT, "{\"latitude\":%.5f,\"longitude\":%.5f,\"weather_code\":%d,\"cloud_cover\":%d}",
                    lat, lon, weatherCode(lat, lon), Math.round(cover(lat, lon) * 100));
            return new Object[]{"application/json", json.getBytes(java.nio.charset.StandardCharsets.UTF_8)};
        }));
        s.start();
        return s;
    }

    /** The field's raw value at a point, in [0, 1]: value noise over km east and north, eight octaves. */
    public static double field(double lat, double lon) {
        double y = lat * 111.32, x = lon * 111.32 * Math.cos(Math.toRadians(lat));
        double sum = 0, amp = 1, norm = 0, cellKm = 24;
        for (int o = 0; o < 8; o++, amp *= 0.65, cellKm *= 0.5) {
            sum += amp * valueNoise(x / cellKm, y / cellKm, o);
            norm += amp;
        }
        return sum / norm;
    }

    /** Cloud cover in [0, 1]: the field past a threshold, so there are masses and holes. */
    public static double cover(double lat, double lon) {
        return Math.max(0, Math.min(1, (field(lat, lon) - 0.42) / 0.2));
    }

    /** WMO-like code from the same field: 0 clear, 1 mainly clear, 2 partly cloudy, 3 overcast, 61 rain, 95 thunderstorm. */
    public static int weatherCode(double lat, double lon) {
        double f = field(lat, lon), c = cover(lat, lon);
        if (c <= 0) return 0;
        if (c < 0.3) return 1;
        if (c < 0.7) return 2;
        if (f < 0.66) return 3;
        return f < 0.72 ? 61 : 95;
    }

    private static double valueNoise(double x, double y, int seed) {
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y);
        double fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = hash(ix, iy, seed), b = hash(ix + 1, iy, seed), c = hash(ix, iy + 1, seed), d = hash(ix + 1, iy + 1, seed);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    private static double hash(long x, long y, int seed) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    private interface Answer { Object[] answer(Map<String, String> query) throws IOException; }

    private static void handle(HttpExchange ex, Answer a) throws IOException {
        try (ex) {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            byte[] body;
            int status = 200;
            String type;
            try {
                Object[] r = a.answer(q);
                type = (String) r[0];
                body = (byte[]) r[1];
            } catch (NumberFormatException e) {
                status = 400;
                type = "text/plain";
                body = ("bad number: " + e.getMessage()).getBytes();
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
    }

    private static double num(Map<String, String> q, String key, double def) {
        String v = q.get(key);
        return v == null ? def : Double.parseDouble(v);
    }
}
