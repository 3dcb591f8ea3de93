/*
 * Runs two shader passes whose texel offset uniforms make the first step horizontal and the second
 * vertical. Subclasses supply the step sizes in pixels, which are converted to texture-coordinate
 * fractions whenever the output size changes.
 */
package gpu.filter;

import android.opengl.GLES30;

public abstract class TwoPassFilter extends DualFilterGroup {
    public int heightOffsetLocation1;
    public int heightOffsetLocation2;
    public int widthOffsetLocation1;
    public int widthOffsetLocation2;

    public abstract float getFirstStepOffset();

    public abstract float getSecondStepOffset();

    public TwoPassFilter(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1, fragmentShader1, vertexShader2, fragmentShader2);
    }

    /**
     * Locations are looked up in each child's program, since each pass has its own.
     */
    public void onInit() {
        super.onInit();
        GpuFilter gpuImageFilter1 = getFilters().get(0);
        this.widthOffsetLocation1 = GLES30.glGetUniformLocation(gpuImageFilter1.getProgram(), "texelWidthOffset");
        this.heightOffsetLocation1 = GLES30.glGetUniformLocation(gpuImageFilter1.getProgram(), "texelHeightOffset");
        GpuFilter gpuImageFilter2 = getFilters().get(1);
        this.widthOffsetLocation2 = GLES30.glGetUniformLocation(gpuImageFilter2.getProgram(), "texelWidthOffset");
        this.heightOffsetLocation2 = GLES30.glGetUniformLocation(gpuImageFilter2.getProgram(), "texelHeightOffset");
    }

    /**
     * updateOffsets needs the locations from onInit, because setFloat captures the location when
     * called.
     */
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateOffsets();
    }

    /**
     * Values are queued on each child so they apply after that child binds its program. With width
     * 1080 and a first step of 1, texelWidthOffset becomes 1/1080, about 0.000926. A zero size
     * gives Infinity or NaN rather than an exception.
     */
    public void updateOffsets() {
        float firstStepOffset = getFirstStepOffset();
        GpuFilter gpuImageFilter1 = getFilters().get(0);
        gpuImageFilter1.setFloat(this.widthOffsetLocation1, firstStepOffset / getOutputWidth());
        gpuImageFilter1.setFloat(this.heightOffsetLocation1, 0.0f);
        float secondStepOffset = getSecondStepOffset();
        GpuFilter gpuImageFilter2 = getFilters().get(1);
        gpuImageFilter2.setFloat(this.widthOffsetLocation2, 0.0f);
        gpuImageFilter2.setFloat(this.heightOffsetLocation2, secondStepOffset / getOutputHeight());
    }
}
