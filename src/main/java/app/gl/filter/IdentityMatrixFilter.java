package app.gl.filter;

import android.opengl.Matrix;

import gpu.filter.MatrixFilter;

import java.lang.reflect.Array;

/**
 * Keeps the identity 4x4 in its own array and applies it, so the filter passes geometry through
 * unchanged until a different matrix is applied.
 */
public class IdentityMatrixFilter extends MatrixFilter {
    public float[] matrix = new float[16];
    public IdentityMatrixFilter() {
        super();
        // Allocated but never used
        float[][] matrix4x4 = (float[][]) Array.newInstance(float.class, 4, 4);
        resetMatrix();
    }

    /**
     * Overwrites the kept array in place and re-applies it.
     */
    public void resetMatrix() {
        Matrix.setIdentityM(matrix, 0);
        applyMatrix(matrix);
    }
}
