package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Three bands, each showing the middle third of the frame; the middle band is mirrored left to
 * right.
 */
public class ThirdsMirrorFilter extends GpuFilter {
    public ThirdsMirrorFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    float band = floor(uv.y * 3.0);\n" +
                "    uv.y = fract(uv.y * 3.0) / 3.0 + 1.0 / 3.0;\n" +
                "    uv.x = mix(uv.x, 1.0 - uv.x, step(0.5, band) * step(band, 1.5));\n" +
                "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                "}\n");
    }
}
