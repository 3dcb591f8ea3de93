/*
 * Drives a GLSL ES 3.00 fragment shader supplied by the caller with three uniforms: intensity
 * comes from the setter, iResolution from the output size and iTime from the frame time. The
 * vertex shader only passes position and texture coordinates through. onInit resolves the
 * locations, and onInitialized uploads the intensity stored before then.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class IntensityFilter extends GpuFilter {
    public float intensity;
    public int intensityLocation;
    public int timeLocation;
    public int resolutionLocation;

    public IntensityFilter(String fragmentShader)
    {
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
        this.timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        this.intensityLocation = GLES30.glGetUniformLocation(getProgram(), "intensity");
        this.resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The intensity set before initialization reaches the shader here; setIntensity sends
        // later ones.
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Width and height are sent as floats, so 1080 by 1920 becomes vec2(1080.0, 1920.0).
        setFloatVec2(resolutionLocation, new float[] {width, height} );
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float time = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // iTime receives the absolute gap in seconds between this frame and previousProgress, so
        // it stays non-negative whichever of the two is larger.
        this.setFloat(timeLocation, Math.abs(time - previousProgress));
    }

}
