package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the top half of the frame (y from 0.5 up) and mirrors it onto the bottom half.
 */
public class TopMirrorFilter extends GpuFilter {
    public TopMirrorFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}", "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    gl_FragColor = texture2D(inputImageTexture, vec2(uv.x, max(uv.y, 1.0 - uv.y)));\n" +
                "}\n");
    }
}
