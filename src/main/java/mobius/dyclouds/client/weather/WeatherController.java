package mobius.dyclouds.client.weather;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Settles the sky stage each frame and tells where the current stage's clouds lie. */
public final class WeatherController {
    /** Game ticks a clear-weather spell lasts before the sky may drift to another fair stage. */
    private static final long SPELL_TICKS = 6000L;
    /** Fair stages a clear spell picks from; SUNNY is listed twice, so it comes most often. */
    private static final WeatherState[] CLEAR_SPELLS = {
        WeatherState.EXTREMELY_SUNNY, WeatherState.SUNNY, WeatherState.SUNNY, WeatherState.FAIR_CLOUDY};

    private static WeatherState current = WeatherState.SUNNY;

    private WeatherController() {}

    /**
     * Real Life weather, once a field is in, gives its stage; else a fixed weather mode; else the
     * level's weather: thunder gives STORM, rain RAIN, and clear weather drifts through the fair
     * stages in spells of game time.
     */
    public static void update(ClientLevel level, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // The satellite field counts only when both Real Life weather and realistic mode are on. A
        // field that has no stage falls through to the fixed mode.
        SatelliteClouds.Field sat = cfg.realLifeWeather && cfg.realisticMode ? SatelliteClouds.latest() : null;
        if (sat != null && sat.state() != null) current = sat.state();
        else if (cfg.weatherMode != null && cfg.weatherMode.state != null) current = cfg.weatherMode.state;
        else if (level == null) return;
        // Thresholds as the game's own isThundering / isRaining
        else if (level.getThunderLevel(tickDelta) > 0.9f) current = WeatherState.STORM;
        else if (level.getRainLevel(tickDelta) > 0.2f) current = WeatherState.RAIN;
        else {
            // floorDiv keeps negative clock times in whole spells. For example, time 13000 is
            // spell 2 and time -1 is spell -1, so the stage can change only at a 6000-tick
            // boundary.
            long spell = Math.floorDiv(level.getOverworldClockTime(), SPELL_TICKS);
            // The multiply and the fold of the high bits spread neighbouring spell numbers over
            // the table, so consecutive spells do not step through it in order.
            long h = spell * 0x9E3779B97F4A7C15L;
            h ^= h >>> 31;
            // floorMod keeps the index in 0..3 even when h is negative.
            current = CLEAR_SPELLS[(int) Math.floorMod(h, (long) CLEAR_SPELLS.length)];
        }
    }

    /** The settled stage; SUNNY before the first update. */
    public static WeatherState current() {
        return current;
    }

    /** Clear above the clouds is on and the camera is above the ceiling. */
    public static boolean cameraAboveClouds() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        Minecraft mc = Minecraft.getInstance();
        // Either of these can be null while the client starts up, and then the answer is false.
        Camera cam = mc == null || mc.gameRenderer == null ? null : mc.gameRenderer.mainCamera();
        if (!cfg.aboveCloudsClear || cam == null) return false;
        // A ceiling of 1 or more is fixed; 0 follows the top of the stage's tallest layer
        float ceiling = -Float.MAX_VALUE;
        if (cfg.cloudCeilingY >= 1f) ceiling = cfg.cloudCeilingY;
        else for (WeatherState.Layer l : current.layers) {
            DynamicCloudsConfig.ShapeParams p = cfg.shapeFor(l.type());
            // The offset is added per layer. If a stage had no layers, the ceiling would stay at
            // -MAX_VALUE and any camera would count as above.
            ceiling = Math.max(ceiling, p.base + p.thickness + altitudeOffset(cfg));
        }
        // The camera's whole-block Y must lie strictly above the ceiling.
        return cam.blockPosition().getY() > ceiling;
    }

    /** The lowest base among the current stage's layers. */
    public static float deckBottomY() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // With no layers, the bottom would stay at Float.MAX_VALUE.
        float bottom = Float.MAX_VALUE;
        for (WeatherState.Layer l : current.layers) bottom = Math.min(bottom, cfg.shapeFor(l.type()).base);
        return bottom + altitudeOffset(cfg);
    }

    /** The renderer lifts every layer by cloudAltitudeOffset outside realistic mode. */
    private static float altitudeOffset(DynamicCloudsConfig cfg) {
        return cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
    }
}
