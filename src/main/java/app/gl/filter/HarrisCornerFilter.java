/*
 * Runs a fragment shader supplied by the caller over the input image, behind a pass-through vertex
 * shader, and feeds it two float uniforms, harrisConstant and sensitivity. onInit looks up the
 * uniform locations and onInitialized pushes the stored values. Each setter both stores its value
 * and pushes it.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

public class HarrisCornerFilter extends GpuFilter {
    public float harrisConstant;
    public float sensitivity;
    public int harrisConstantLocation;
    public int sensitivityLocation;

    public HarrisCornerFilter(final String fragmentShader) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", fragmentShader);
    }


    @Override
    public void onInit() {
        super.onInit();
        // If the supplied shader lacks one of these uniforms, glGetUniformLocation returns -1, and
        // OpenGL silently ignores uploads to that location.
        harrisConstantLocation = GLES30.glGetUniformLocation(getProgram(), "harrisConstant");
        sensitivityLocation = GLES30.glGetUniformLocation(getProgram(), "sensitivity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values set before initialization are pushed here; the setters push later ones.
        setFloat(harrisConstantLocation, harrisConstant);
        setFloat(sensitivityLocation, sensitivity);
    }

    public void setHarrisConstant(float harrisConstant) {
        this.harrisConstant = harrisConstant;
        setFloat(harrisConstantLocation, harrisConstant);
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
        setFloat(sensitivityLocation, sensitivity);
    }
}
