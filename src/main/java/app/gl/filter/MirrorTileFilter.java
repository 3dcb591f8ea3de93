package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Nine tiles of the frame in a 3x3 grid; neighbouring tiles are mirror images, so their edges
 * meet.
 */
public class MirrorTileFilter extends GpuFilter {
    public MirrorTileFilter() {
        // Tiles in odd cells are flipped on that axis: x 0.4 falls in cell 1 (odd), so its f of
        // 0.2 samples 0.8.
        super(NO_FILTER_VERTEX_SHADER, "" +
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
