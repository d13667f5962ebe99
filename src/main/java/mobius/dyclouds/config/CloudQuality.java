package mobius.dyclouds.config;

/** Render workload presets, lowest first; each step down halves the reach and doubles the voxel size. */
public enum CloudQuality {
    LOW, MEDIUM, HIGH, MAXIMUM;

    private int stepsBelowMax() {
        return MAXIMUM.ordinal() - ordinal();
    }

    /** Scale of the render radius: 1 at MAXIMUM. */
    public double distanceScale() {
        // Each step halves the scale. LOW is three steps below MAXIMUM, giving 1/8.
        return 1.0 / (1 << stepsBelowMax());
    }

    /** Extra power-of-two steps on the voxel size: 0 at MAXIMUM. */
    public int voxelShift() {
        // LOW gives 3, an eight-times coarser voxel. Because the order of the constants sets these
        // values, new presets must keep lowest first.
        return stepsBelowMax();
    }
}
