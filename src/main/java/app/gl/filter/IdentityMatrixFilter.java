/*
 * Keeps a 16-float matrix set to identity and hands it to applyMatrix, both on construction and
 * whenever resetMatrix is called.
 */
package app.gl.filter;

import android.opengl.Matrix;

import gpu.filter.MatrixFilter;

public class IdentityMatrixFilter extends MatrixFilter {
    public float[] matrix = new float[16];
    public IdentityMatrixFilter() {
        super();
        resetMatrix();
    }

    public void resetMatrix() {
        Matrix.setIdentityM(matrix, 0);
        applyMatrix(matrix);
    }
}
