package mobius.dyclouds.config;

/** AUTO follows the game's weather; every other constant pins one sky stage. */
public enum WeatherMode {
    /**
     * AUTO's null state makes WeatherController fall through to the level's own weather.
     */
    AUTO(null),
    EXTREMELY_SUNNY(WeatherState.EXTREMELY_SUNNY),
    SUNNY(WeatherState.SUNNY),
    FAIR_CLOUDY(WeatherState.FAIR_CLOUDY),
    RAIN(WeatherState.RAIN),
    STORM(WeatherState.STORM),
    ORCAN(WeatherState.ORCAN);

    /** The pinned stage; null for AUTO. */
    public final WeatherState state;

    WeatherMode(WeatherState state) {
        this.state = state;
    }
}
