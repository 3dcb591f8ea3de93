/*
 * Mirrors the image with a fixed pair of shaders and no uniforms set from Java. In the fragment
 * shader, step(p.x, 0.5) is 1 for x up to 0.5, which turns x into 1 - x there, so 0.2 samples 0.8.
 * step(0.5, p.y) is 1 for y from 0.5 up, which turns y into 1 - y, so 0.7 samples 0.3. Coordinates
 * outside those ranges are sampled unchanged.
 */
package app.gl.filter;

import gpu.filter.GpuFilter;

public class MirrorFilter extends GpuFilter {
    public MirrorFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                " precision highp float;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " uniform sampler2D inputImageTexture;     // 当前输入纹理\n" +
                        " uniform vec2 iResolution;\n" +
                        " uniform float iTime;\n" +
                        " \n" +
                        " void main() {\n" +
                        "     \n" +
                        "     vec2 p = textureCoordinate;\n" +
                        "     \n" +
                        "     p.x += step(p.x, 0.5) * (0.5-p.x) * 2.0;\n" +
                        "     p.y += step(0.5, p.y) * (0.5-p.y) * 2.0;\n" +
                        "     \n" +
                        "     gl_FragColor = texture2D(inputImageTexture, p);\n" +
                        " }"
        );
    }
}
