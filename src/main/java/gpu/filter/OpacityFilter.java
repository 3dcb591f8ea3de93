/*
 * Wraps a caller-supplied fragment shader and feeds it an opacity uniform: onInit finds the
 * location, onInitialized resends the stored value, and setOpacity updates both.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Runs the caller's fragment shader, which reads the float uniform "opacity" (0..1, default 1).
 */
public class OpacityFilter extends GpuFilter {
    public float opacity = 1.0f;
    public int opacityLocation;

    /**
     * The shader must declare a float uniform named opacity for the location lookup in onInit to
     * find it.
     */
    public OpacityFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, "" + fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        opacityLocation = GLES30.glGetUniformLocation(getProgram(), "opacity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setOpacity(opacity);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        setFloat(opacityLocation, opacity);
    }
}
