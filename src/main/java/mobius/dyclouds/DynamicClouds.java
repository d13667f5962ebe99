/*
 * Holds the mod id and one shared logger; init only logs that the mod has started.
 */
package mobius.dyclouds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common set-up shared by both loaders. */
public final class DynamicClouds {
    public static final String MOD_ID = "dynamicclouds";
    public static final Logger LOGGER = LoggerFactory.getLogger("Dynamic Clouds");

    private DynamicClouds() {}

    public static void init() {
        LOGGER.info("[Dynamic Clouds] {} started", MOD_ID);
    }
}
