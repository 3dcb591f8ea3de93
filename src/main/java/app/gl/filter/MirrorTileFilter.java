package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Nine tiles of the frame in a 3x3 grid; neighbouring tiles are mirror images, so their edges
 * meet.
 */
public class MirrorTileFilter extends GpuFilter {
    public MirrorTileFilter() {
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
                "    vec2 cell = textureCoordinate * 3.0;\n" +
                "    vec2 f = fract(cell);\n" +
                "    gl_FragColor = texture2D(inputImageTexture, mix(f, 1.0 - f, mod(floor(cell), 2.0)));\n" +
                "}\n");
    }
}
