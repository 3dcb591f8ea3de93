package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Two copies of the middle half of the frame, one above the other; the upper one is mirrored
 * left to right.
 */
public class HalfMirrorFilter extends GpuFilter {
    public HalfMirrorFilter() {
        // Both halves sample y from 0.25 to 0.75: uv.y 0.6 maps to fract(1.2)·0.5 + 0.25 = 0.35.
        // "upper" means y at or above 0.5.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    float upper = step(0.5, uv.y);\n" +
                "    uv.y = fract(uv.y * 2.0) * 0.5 + 0.25;\n" +
                "    uv.x = mix(uv.x, 1.0 - uv.x, upper);\n" +
                "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
                "}\n");
    }
}
