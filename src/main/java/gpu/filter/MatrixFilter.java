/*
 * Draws the input texture unchanged while moving the quad's vertices by a 4x4 matrix uniform.
 * onInit finds the uniform, onInitialized uploads the current matrix, and applyMatrix replaces and
 * uploads it later.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Moves the quad by a 4x4 transform matrix (column-major, as android.opengl.Matrix builds it)
 * and samples the input unchanged.
 */
public class MatrixFilter extends GpuFilter {
    /**
     * Identity matrix of 16 floats, so the quad stays where the vertex buffer puts it until
     * applyMatrix is called.
     */
    public float[] transformMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    public int transformMatrixLocation;

    public MatrixFilter() {
        // The vertex shader forces w to 1.0, so only x, y and z of the position attribute enter
        // the transform.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 transformMatrix;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        transformMatrixLocation = GLES30.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        applyMatrix(transformMatrix);
    }

    /**
     * The array reference itself is stored. Later edits to the caller's array change this field
     * but reach the shader only on the next applyMatrix or onInitialized.
     */
    public void applyMatrix(float[] matrix) {
        this.transformMatrix = matrix;
        setUniformMatrix4f(transformMatrixLocation, matrix);
    }
}
