package app.gl.filter;

import gpu.filter.GpuFilter;

/**
 * Keeps the right half of the frame and mirrors it onto the left half.
 */
public class RightMirrorFilter extends GpuFilter {
    public RightMirrorFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    gl_FragColor = texture2D(inputImageTexture, vec2(max(uv.x, 1.0 - uv.x), uv.y));\n" +
                "}\n");
    }
}
