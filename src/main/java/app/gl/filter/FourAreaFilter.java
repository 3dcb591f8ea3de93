/*
 * Tiles the frame by wrapping doubled coordinates: textureCoordinate 0.75 becomes fract(1.5) =
 * 0.5, the same point the first tile shows at 0.25.
 */
package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Four copies of the whole frame in a 2x2 grid.
 */
public class FourAreaFilter extends GpuFilter {
    public FourAreaFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(inputImageTexture, fract(textureCoordinate * 2.0));\n" +
                "}\n");
    }
}
