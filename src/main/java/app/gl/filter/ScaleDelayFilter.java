package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GpuFilter;

/**
 * Sets a "scale" uniform to seconds elapsed since previousProgress. No shader source is passed
 * here, so the uniform only takes effect if the program in use declares it.
 */
public class ScaleDelayFilter extends GpuFilter {

    public int scaleLocation;

    @Override
    public void onInit() {
        super.onInit();

        scaleLocation = GLES30.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void setFrameTime(long time) {
        super.setFrameTime(time);

        float realTime = TimeUnitsKt.microsToSeconds(time);
        // This is clamped at 0 so that times before previousProgress never push a negative scale
        // into the shader.
        float deltaProgress = Math.max(realTime - previousProgress, 0f);
        setFloat(scaleLocation, deltaProgress);
    }
}
