/*
 * Wraps a caller-supplied fragment shader and feeds it three uniforms: iTime, textureSize holding
 * the output size, and intensity. Intensity is kept in a field so a value set early can be sent in
 * onInitialized, and setFrameTime supplies iTime on each frame.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

public class ShaderEffectResult extends GpuFilter {

    public int timeLocation;
    public int intensityLocation;
    public int sizeLocation;
    public float intensity;

    public ShaderEffectResult( String fragmentShader) {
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
        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        sizeLocation = GLES30.glGetUniformLocation(getProgram(), "textureSize");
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
        setTextureSize(width, height);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

    /**
     * onOutputSizeChanged calls this with the output size. A call from elsewhere replaces that
     * size until the next size change.
     */
    public void setTextureSize(float width, float height) {
        setFloatVec2(sizeLocation, new float[] {width, height });
    }


    @Override
    public void setFrameTime(long frameTimeUs) {
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // iTime is the distance from previousProgress and is never negative. Converted time 2.5
        // with previousProgress 1.0 gives 1.5, and converted time 0.5 gives 0.5.
        setFloat(timeLocation, Math.abs(currentTime - previousProgress));
    }
}
