package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the bottom half of the frame (y below 0.5) and mirrors it onto the top half.
 */
public class BottomMirrorFilter extends GpuFilter {
    public BottomMirrorFilter() {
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
                "    gl_FragColor = texture2D(inputImageTexture, vec2(uv.x, min(uv.y, 1.0 - uv.y)));\n" +
                "}\n");
    }
}
