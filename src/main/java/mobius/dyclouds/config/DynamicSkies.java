package mobius.dyclouds.config;

import static mobius.dyclouds.config.ShapeType.*;

/**
 * Dynamic weather: several kinds of weather share the sky, each layer shown only where the weather
 * potential (about -1..1, CloudNoise.weatherPotential) lies in its band; -9/9 means everywhere.
 * A rain mass lies toward high potential, scattered clouds toward low, high wisps everywhere.
 */
public final class DynamicSkies {
    /**
     * coverage is on the WeatherState scale. bandLo and bandHi are the potential limits for the
     * layer.
     */
    public record DynLayer(ShapeType type, float coverage, float bandLo, float bandHi) { }

    /** Potential above which the rain mass lies; the fair sky holds below it. */
    private static final float RAIN_EDGE = 0.45f;
    /** Potential below which scattered cumulus hangs under a rain or storm deck. */
    private static final float SCATTER_EDGE = -0.35f;

    private DynamicSkies() { }

    /** Size in blocks of the weather regions; realistic distances are six times the normal look's. */
    public static float regionScale(boolean realistic) {
        // 2400 is six times 400.
        return realistic ? 2400f : 400f;
    }

    /**
     * The stage's own layers come first. Under fair stages they keep to the fair side of the
     * rain edge, with a rain mass beyond it; under RAIN, STORM and ORCAN the stage's own cover
     * stays open everywhere, so rain never falls from a clear patch. Cirrus is everywhere.
     */
    public static DynLayer[] layersFor(WeatherState st) {
        boolean wet = st == WeatherState.RAIN || st == WeatherState.STORM || st == WeatherState.ORCAN;
        WeatherState.Layer[] own = st.layers;
        // The switch has no default, so a new WeatherState fails to compile until it gets a case
        // here.
        DynLayer[] extra = switch (st) {
            case EXTREMELY_SUNNY -> new DynLayer[]{
                new DynLayer(CUMULUS, 0.5f, 0.05f, RAIN_EDGE),
                new DynLayer(NIMBOSTRATUS, -0.2f, RAIN_EDGE, 9f)};
            case SUNNY -> new DynLayer[]{
                new DynLayer(NIMBOSTRATUS, -0.3f, RAIN_EDGE, 9f),
                new DynLayer(STRATUS, -0.37f, RAIN_EDGE, 9f)};
            case FAIR_CLOUDY -> new DynLayer[]{
                new DynLayer(NIMBOSTRATUS, -0.34f, RAIN_EDGE, 9f)};
            case RAIN -> new DynLayer[]{
                new DynLayer(CUMULONIMBUS, -0.6f, 0.55f, 9f),
                new DynLayer(CUMULUS, 0.35f, -9f, SCATTER_EDGE)};
            case STORM -> new DynLayer[]{
                new DynLayer(CUMULONIMBUS, -0.95f, 0.4f, 9f),
                new DynLayer(CUMULUS, 0.3f, -9f, SCATTER_EDGE)};
            case ORCAN -> new DynLayer[0];
        };
        // The stage's own layers take the first slots, and the extras follow in their listed
        // order.
        DynLayer[] out = new DynLayer[own.length + extra.length];
        for (int i = 0; i < own.length; i++) {
            // Cirrus wisps and a wet stage's cover are everywhere; a fair stage's clouds stop at the rain mass
            boolean open = wet || own[i].type() == CIRRUS;
            // Fair layers run from -9 up to RAIN_EDGE, so they give way where the rain mass
            // begins.
            out[i] = new DynLayer(own[i].type(), own[i].coverage(), -9f, open ? 9f : RAIN_EDGE);
        }
        System.arraycopy(extra, 0, out, own.length, extra.length);
        return out;
    }
}
