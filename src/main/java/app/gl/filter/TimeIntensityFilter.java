/*
 * Runs a caller-supplied GLSL ES 3.00 fragment shader through OverlayFilter with three inputs:
 * iResolution from the output size, iTime from setFrameTime, and intensity. Intensity is stored in
 * a field so a value set early can be sent in onInitialized.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.OverlayFilter;

public class TimeIntensityFilter extends OverlayFilter {

    public int timeLocation;
    public int resolutionLocation;
    public int intensityLocation;
    public float intensity;

    public TimeIntensityFilter( String fragmentShader) {
        // The vertex stage declares #version 300 es, and GLSL ES requires both stages of a program
        // to use the same version. The fragment shader must therefore start with the same line and
        // read textureCoordinate as an in variable.
        super("#version 300 es\n" +
                "\n" +
                "in vec4 position;\n" +
                "in vec4 inputTextureCoordinate;\n" +
                "\n" +
                "out vec2 textureCoordinate;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}\n", fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        intensityLocation = GLES30.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // intensity set before initialization is sent here; setIntensity sends later ones.
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[] {width, height });
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // iTime is measured from previousProgress, and Math.abs keeps it non-negative.
        setFloat(timeLocation, Math.abs(currentTime - previousProgress));
    }
}
