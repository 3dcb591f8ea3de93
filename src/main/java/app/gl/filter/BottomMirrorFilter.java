package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the bottom half of the frame (y below 0.5) and mirrors it onto the top half.
 */
public class BottomMirrorFilter extends GpuFilter {
    public BottomMirrorFilter() {
        // min(y, 1 - y) folds every y above 0.5 back, so y 0.8 samples 0.2.
        super(NO_FILTER_VERTEX_SHADER, "" +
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
