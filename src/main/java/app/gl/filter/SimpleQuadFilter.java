/*
 * Mirrors the input into four quadrants and brightens each pixel towards the brightest of the four
 * mirror copies. The effect runs entirely in the fragment shader, with no extra uniforms.
 */
package app.gl.filter;

import gpu.filter.GpuFilter;

public class SimpleQuadFilter extends GpuFilter {

    /**
     * The quadrant with x and y both at least 0.5 shows the unflipped image; the other three use a
     * horizontal flip, a vertical flip or both. Per channel, s moves the quadrant's own sample
     * towards the four-way maximum, weighted by the average of the two. Own 0.2 with maximum 0.8
     * gives weight 0.5 and result 0.5; own 0.8 with maximum 1.0 gives weight 0.9 and result 0.98.
     */
    public SimpleQuadFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", " precision highp float;\n" +
                " varying vec2 textureCoordinate;\n" +
                " uniform sampler2D inputImageTexture;     // 当前输入纹理\n" +
                " \n" +
                " void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    vec4 c[4];\n" +
                "    c[0] = texture2D(inputImageTexture, uv);\n" +
                "    c[1] = texture2D(inputImageTexture, vec2(1.0-uv.x, uv.y));\n" +
                "    c[2] = texture2D(inputImageTexture, vec2(uv.x, 1.0-uv.y));\n" +
                "    c[3] = texture2D(inputImageTexture, vec2(1.0-uv.x, 1.0-uv.y));\n" +
                "    \n" +
                "    vec4 color = (uv.y >= 0.5 && uv.x >= 0.5) ? c[0] :\n" +
                "    (uv.y >= 0.5 && uv.x < 0.5) ? c[1] :\n" +
                "    (uv.y < 0.5 && uv.x >= 0.5) ? c[2] : c[3];\n" +
                "    \n" +
                "    vec4 d = max(c[0], c[1]);\n" +
                "    d = max(d, c[2]);\n" +
                "    d = max(d, c[3]);\n" +
                "    \n" +
                "    \n" +
                "    vec3 s = mix(color.rgb, d.rgb, (color.rgb + d.rgb) * 0.5);\n" +
                "    gl_FragColor = vec4(s.rgb, 1.0);\n" +
                "}");
    }

}
