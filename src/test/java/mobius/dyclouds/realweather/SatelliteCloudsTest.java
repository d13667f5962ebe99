/*
 * Tests SatelliteClouds against the local WeatherServer. serve points both service URL properties
 * at that server. refresh requests a fetch, then submits an empty task to EXEC and blocks on it;
 * this waits for the fetch only if EXEC runs its tasks in order. The latest field is static, so
 * stop clears it after each test.
 */
package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;

import com.sun.net.httpserver.HttpServer;

import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.stubs.weather.WeatherServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SatelliteCloudsTest {
    private HttpServer server;

    private void serve() throws Exception {
        // The server starts on port 0, and the port it actually took is read back from its
        // address.
        server = WeatherServer.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("dyclouds.satelliteUrl", base);
        System.setProperty("dyclouds.weatherUrl", base);
    }

    /** Runs a refresh and waits until the background fetch has ended. */
    private static void refresh(double lat, double lon, double km) throws Exception {
        // The world centre passed here (100, -200) is what the Field must report back.
        SatelliteClouds.requestRefresh(lat, lon, km, 100, -200, 5000);
        SatelliteClouds.EXEC.submit(() -> { }).get();
    }

    @AfterEach
    void stop() {
        // A test that stopped the server itself set it to null, so the server is not stopped twice
        // here.
        if (server != null) server.stop(0);
        SatelliteClouds.clear();
    }

    @Test
    void fetchFromServerGivesTheFieldOfTheBox() throws Exception {
        serve();
        double lat = 47.3, lon = 8.5;
        refresh(lat, lon, 20);
        SatelliteClouds.Field f = SatelliteClouds.latest();
        assertNotNull(f);
        assertEquals(100, f.centerWorldX());
        assertEquals(-200, f.centerWorldZ());
        assertEquals(SatelliteClouds.stateFor(WeatherServer.weatherCode(lat, lon)), f.state());
        double[] b = SatelliteClouds.box(lat, lon, 20);
        int n = f.res();
        for (int[] t : new int[][]{{0, 0}, {n - 1, 0}, {n / 2, n / 3}, {5, n - 1}}) {
            // Row 0 is the north edge: the latitude falls from b[2] and the longitude grows from
            // b[1], each sampled at the tile's centre, (t + 0.5) / n.
            double tLat = b[2] - (t[1] + 0.5) / n * (b[2] - b[0]), tLon = b[1] + (t[0] + 0.5) / n * (b[3] - b[1]);
            // The tolerance allows for the coverage being quantised from 8-bit grey.
            assertEquals(WeatherServer.cover(tLat, tLon), f.coverage()[t[1] * n + t[0]], 1 / 255.0 + 1e-4);
        }
    }

    @Test
    void imageGreyToCoverageNorthRowFirst() {
        // Pixel (0,1) is never set, so it stays 0. The grey values map as 255 → 1, 51 → 0.2 and
        // 102 → 0.4, in the order y * width + x.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setSample(0, 0, 0, 255);
        img.getRaster().setSample(1, 0, 0, 51);
        img.getRaster().setSample(1, 1, 0, 102);
        assertArrayEquals(new float[]{1f, 0.2f, 0f, 0.4f}, SatelliteClouds.coverage(img), 1e-6f);
    }

    @Test
    void boxWidensInLongitudeWithLatitude() {
        // 111.32 km is about one degree at the equator, so the box is ±0.5° around the centre,
        // ordered south, west, north, east.
        double[] eq = SatelliteClouds.box(0, 10, 111.32);
        assertArrayEquals(new double[]{-0.5, 9.5, 0.5, 10.5}, eq, 1e-9);
        // cos 60° = 0.5, so at that latitude the same distance covers twice the longitude: ±1°.
        double[] north = SatelliteClouds.box(60, 10, 111.32);
        assertArrayEquals(new double[]{59.5, 9, 60.5, 11}, north, 1e-9);
    }

    @Test
    void weatherCodeToStage() {
        assertEquals(WeatherState.EXTREMELY_SUNNY, SatelliteClouds.stateFor(0));
        assertEquals(WeatherState.SUNNY, SatelliteClouds.stateFor(1));
        assertEquals(WeatherState.FAIR_CLOUDY, SatelliteClouds.stateFor(3));
        assertEquals(WeatherState.RAIN, SatelliteClouds.stateFor(61));
        assertEquals(WeatherState.STORM, SatelliteClouds.stateFor(95));
    }

    @Test
    void failedFetchKeepsTheLastFieldAndClearDropsIt() throws Exception {
        serve();
        refresh(47.3, 8.5, 20);
        SatelliteClouds.Field f = SatelliteClouds.latest();
        assertNotNull(f);
        // With the server stopped, the next fetch fails; assertSame checks that the very same
        // Field object is kept.
        server.stop(0);
        server = null;
        refresh(10, 10, 20);
        assertSame(f, SatelliteClouds.latest());
        SatelliteClouds.clear();
        assertNull(SatelliteClouds.latest());
    }
}
