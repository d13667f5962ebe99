package mobius.dyclouds.config;

import static mobius.dyclouds.config.ShapeType.*;

/**
 * Sky stages, clearest first. Each holds the layers drawn under it; coverage is on the scale of
 * {@link DynamicCloudsConfig.ShapeParams#coverage}, where a lower value gives more cloud.
 */
public enum WeatherState {
    /**
     * For each layer, a lower coverage means more cloud. The negative values give the closed
     * decks.
     */
    EXTREMELY_SUNNY(new Layer(CIRRUS, 0.45f)),
    SUNNY(new Layer(CUMULUS, 0.45f), new Layer(CIRRUS, 0.35f)),
    FAIR_CLOUDY(new Layer(CUMULUS, 0.31f), new Layer(STRATOCUMULUS, 0.48f), new Layer(ALTOCUMULUS, 0.27f),
            new Layer(CIRRUS, 0.29f)),
    /** A closed nimbostratus rain deck (about 85 % cover) with stratus under it. */
    RAIN(new Layer(NIMBOSTRATUS, -0.5f), new Layer(STRATUS, -0.37f)),
    STORM(new Layer(CUMULONIMBUS, -0.6f), new Layer(NIMBOSTRATUS, -0.4f), new Layer(STRATUS, -0.3f)),
    /** The hurricane stage: a closed storm deck. */
    ORCAN(new Layer(CUMULONIMBUS, -0.8f), new Layer(NIMBOSTRATUS, -0.6f), new Layer(STRATUS, -0.5f));

    public record Layer(ShapeType type, float coverage) { }

    public final Layer[] layers;

    /**
     * The varargs array is kept as the stage's layers, and every reader shares it.
     */
    WeatherState(Layer... layers) {
        this.layers = layers;
    }
}
