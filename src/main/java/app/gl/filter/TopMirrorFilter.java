package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the top half of the frame (y from 0.5 up) and mirrors it onto the bottom half.
 */
public class TopMirrorFilter extends GpuFilter {
    public TopMirrorFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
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
