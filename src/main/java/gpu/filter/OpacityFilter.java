package gpu.filter;

import android.opengl.GLES30;

/**
 * Runs the caller's fragment shader, which reads the float uniform "opacity" (0..1, default 1).
 */
public class OpacityFilter extends GpuFilter {
    public float opacity = 1.0f;
    public int opacityLocation;

    public OpacityFilter(String fragmentShader) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "" + fragmentShader);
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
