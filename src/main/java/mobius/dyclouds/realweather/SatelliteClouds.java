package mobius.dyclouds.realweather;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.google.gson.JsonParser;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.WeatherState;

/**
 * Real Life weather: fetches a cloud image for a square region around a latitude/longitude and
 * the current weather at its centre, in the background, and keeps the newest result as a
 * {@link Field}. The two services' base addresses come from the system properties
 * {@code dyclouds.satelliteUrl} ({@code GET <base>/clouds.png?south=&west=&north=&east=&size=},
 * a grey PNG, north up, grey = cloud cover) and {@code dyclouds.weatherUrl}
 * ({@code GET <base>/current?lat=&lon=}, JSON with a WMO {@code weather_code}).
 */
public final class SatelliteClouds {
    /** Texels per side of the requested cloud image. */
    public static final int RES = 128;
    private static final double KM_PER_DEG_LAT = 111.32;
    /** After a failed fetch, requests are dropped for this long (the renderer asks every frame). */
    private static final long RETRY_MS = 10_000L;

    /**
     * A fetched cloud field: its world centre, when it was fetched, {@code res × res} coverage
     * values in [0, 1] (row 0 = north, i.e. lowest world z; column 0 = west), a version rising
     * with each field, and the stage of the real weather at its centre.
     */
    public record Field(double centerWorldX, double centerWorldZ, long fetchedAtMs, int res,
                        float[] coverage, long version, WeatherState state) {
    }

    /**
     * A single thread runs fetches one at a time. The daemon flag keeps it from holding the JVM
     * open at exit.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Dynamic Clouds satellite fetch");
        t.setDaemon(true);
        return t;
    });
    /**
     * While a fetch is in flight, further requests are dropped instead of queued.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static final AtomicLong VERSION = new AtomicLong();
    // clear() bumps the generation so that a fetch for the old place cannot land after it
    private static final AtomicLong GENERATION = new AtomicLong();
    private static volatile Field latest;
    private static volatile long retryAtMs;
    private static HttpClient client;

    private SatelliteClouds() {}

    /**
     * Starts a background fetch of the field around (lat, lon), regionKm across, to be drawn
     * centred at (camWorldX, camWorldZ). Dropped while another fetch runs; a failure keeps the
     * last field.
     */
    public static void requestRefresh(double lat, double lon, double regionKm,
                                      double camWorldX, double camWorldZ, long timeoutMs) {
        // The retry window is checked before the slot is claimed, so a back-off never takes the
        // slot.
        if (System.currentTimeMillis() < retryAtMs || !RUNNING.compareAndSet(false, true)) return;
        // The generation is read on the caller's thread. A clear() made after this request makes
        // its result be discarded.
        long gen = GENERATION.get();
        EXEC.execute(() -> {
            try {
                Field f = fetch(lat, lon, regionKm, camWorldX, camWorldZ, timeoutMs);
                if (GENERATION.get() == gen) latest = f;
            } catch (Exception e) {
                // Any failure starts the 10-second back-off and leaves latest untouched. This
                // covers a non-200 status, an unreadable image or a missing weather_code.
                retryAtMs = System.currentTimeMillis() + RETRY_MS;
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] Real Life weather fetch failed ({} from {}); keeping the last field",
                        e, base("dyclouds.satelliteUrl"));
            } finally {
                // The slot is released even after a failure.
                RUNNING.set(false);
            }
        });
    }

    /** The newest field, or null. */
    public static Field latest() {
        return latest;
    }

    /** Drops the field (a new place was picked). */
    public static void clear() {
        GENERATION.incrementAndGet();
        latest = null;
        // A new place may fetch at once, without waiting out an old back-off.
        retryAtMs = 0;
    }

    static Field fetch(double lat, double lon, double regionKm, double camWorldX, double camWorldZ,
                       long timeoutMs) throws Exception {
        double[] b = box(lat, lon, regionKm);
        String img = String.format(Locale.ROOT, "%s/clouds.png?south=%.6f&west=%.6f&north=%.6f&east=%.6f&size=%d",
                base("dyclouds.satelliteUrl"), b[0], b[1], b[2], b[3], RES);
        String wx = String.format(Locale.ROOT, "%s/current?lat=%.6f&lon=%.6f", base("dyclouds.weatherUrl"), lat, lon);
        // ImageIO.read returns null for a format it cannot read, which is turned into a failure
        // below.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(get(img, timeoutMs)));
        if (image == null) throw new IllegalStateException("cloud image not readable");
        // The body must be a JSON object with an integer weather_code. Otherwise parsing throws
        // and the fetch fails.
        int code = JsonParser.parseString(new String(get(wx, timeoutMs), StandardCharsets.UTF_8))
                .getAsJsonObject().get("weather_code").getAsInt();
        // res is the image's width. coverage() builds a square grid of that width.
        return new Field(camWorldX, camWorldZ, System.currentTimeMillis(), image.getWidth(), coverage(image),
                VERSION.incrementAndGet(), stateFor(code));
    }

    private static String base(String property) {
        // If the property is unset, the address is localhost:8765. A trailing slash is trimmed so
        // the paths never gain "//".
        String s = System.getProperty(property, "http://localhost:8765");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] get(String url, long timeoutMs) throws Exception {
        synchronized (SatelliteClouds.class) {
            // The client is built once. The connect timeout of the first call stays for all later
            // calls.
            if (client == null) client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMs)).build();
        }
        HttpResponse<byte[]> r = client.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(timeoutMs)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode() + " from " + url);
        return r.body();
    }

    /**
     * The latitude/longitude box of the square regionKm across centred on (lat, lon):
     * {south, west, north, east}. A degree of longitude spans cos(lat) times the km of a degree
     * of latitude, so the box widens in degrees away from the equator.
     */
    public static double[] box(double lat, double lon, double regionKm) {
        double halfLat = regionKm * 0.5 / KM_PER_DEG_LAT;
        // cos is floored at 0.01 so the width stays finite at the poles. For a 100 km region at
        // latitude 60, halfLat is about 0.449° and halfLon about 0.898°.
        double halfLon = regionKm * 0.5 / (KM_PER_DEG_LAT * Math.max(0.01, Math.cos(Math.toRadians(lat))));
        return new double[]{Math.max(-90, lat - halfLat), lon - halfLon, Math.min(90, lat + halfLat), lon + halfLon};
    }

    /**
     * Cloud cover in [0, 1] from the image's first channel (grey = cover), as a square grid of
     * the image's width, row 0 the image's top (north).
     */
    public static float[] coverage(BufferedImage image) {
        int res = image.getWidth(), h = image.getHeight();
        Raster r = image.getRaster();
        // The full-scale value comes from the channel's bit depth. At 8 bits it is 255, so a grey
        // of 128 gives about 0.50.
        float max = (1 << r.getSampleModel().getSampleSize(0)) - 1;
        float[] out = new float[res * res];
        for (int y = 0; y < res; y++) {
            // Rows are sampled nearest from the image's height, so an image that is not square is
            // stretched to square.
            int sy = Math.min(h - 1, y * h / res);
            for (int x = 0; x < res; x++) out[y * res + x] = r.getSample(x, sy, 0) / max;
        }
        return out;
    }

    /**
     * The stage for a WMO weather code: clear sky EXTREMELY_SUNNY, mainly clear SUNNY, cloud and
     * fog FAIR_CLOUDY, drizzle, rain and snow RAIN, thunderstorm STORM.
     */
    public static WeatherState stateFor(int wmo) {
        // Codes 2–49 cover cloud and fog, 50–94 cover drizzle, rain, snow and showers, and 95 up
        // covers thunderstorms.
        if (wmo <= 0) return WeatherState.EXTREMELY_SUNNY;
        if (wmo == 1) return WeatherState.SUNNY;
        if (wmo < 50) return WeatherState.FAIR_CLOUDY;
        if (wmo < 95) return WeatherState.RAIN;
        return WeatherState.STORM;
    }
}
