/*
 * Splits the input image into red, green and blue samples taken at three diagonal offsets, giving
 * a fixed colour-fringe look that does not change over time. The vertex stage passes the quad's
 * position and texture coordinate straight through. The only uniform the Java side feeds is
 * iResolution, which receives the output size each time that size changes.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

public class ChromaticAberration2Filter extends GpuFilter {

    /**
     * Location of iResolution in the program. onInit fills it and onOutputSizeChanged uses it;
     * until onInit runs it holds the int default 0.
     */
    public int resolutionLocation;

    public ChromaticAberration2Filter() {
        // Red, green and blue are read at three offsets. d is subtracted from both coordinates, so
        // at U = (0.5, 0.5) red reads (0.485, 0.485), green reads U and blue reads (0.515, 0.515).
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "precision highp float;\n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;     // 当前输入纹理\n" +
                " uniform vec2 iResolution;\n" +
                " \n" +
                " void main() {\n" +
                "     vec2 U = textureCoordinate;\n" +
                "     vec2 R = iResolution.xy;\n" +
                "     float d = 0.015;\n" +
                "//     float d = (length(m)<.02) ? .015 : m.x/10.;\n" +
                "     \n" +
                "     gl_FragColor = vec4(texture2D(inputImageTexture,U-d).x,\n" +
                "              texture2D(inputImageTexture,U  ).y,\n" +
                "              texture2D(inputImageTexture,U+d).z,\n" +
                "              1);\n" +
                " }");
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }


    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Width and height are sent as floats, so a 1080×1920 output reaches the shader as
        // vec2(1080.0, 1920.0).
        setFloatVec2(resolutionLocation, new float[] {width, height });
    }
}
