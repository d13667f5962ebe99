package mobius.dyclouds.config;

/** Cloud types; the per-type arrays in DynamicCloudsConfig are indexed by ordinal, so the order stays. */
public enum ShapeType {
    /**
     * New types go at the end. A reorder would hand each type another type's settings.
     */
    CUMULUS, STRATOCUMULUS, STRATUS, ALTOCUMULUS, NIMBOSTRATUS, CIRRUS, CUMULONIMBUS
}
