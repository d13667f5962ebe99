// Stand-in for Distant Horizons' API matrix: a 4x4 float matrix handed out row by row.
package com.seibel.distanthorizons.api.objects.math;

import org.joml.Matrix4f;

public final class DhApiMat4f {
    private final float[] rowMajor = new float[16];

    public DhApiMat4f(Matrix4f m) {
        m.transpose(new Matrix4f()).get(rowMajor);
    }

    /** The sixteen values row by row: [row * 4 + column]. */
    public float[] getValuesAsArray() {
        return rowMajor.clone();
    }
}
