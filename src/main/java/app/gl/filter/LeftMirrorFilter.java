package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the left half of the frame and mirrors it onto the right half.
 */
public class LeftMirrorFilter extends GpuFilter {
    public LeftMirrorFilter() {
        // min(x, 1 - x) keeps x at 0.5 or below, so x 0.9 samples 0.1 and the left half is
        // mirrored.
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    gl_FragColor = texture2D(inputImageTexture, vec2(min(uv.x, 1.0 - uv.x), uv.y));\n" +
                "}\n");
    }
}
