/*
 * CRT look in one fragment pass. Besides time, it needs iResolution, which onInit looks up and
 * each size change sets, so the scanlines and phosphor columns follow real output pixels.
 */
package app.gl.filter;

import android.opengl.GLES30;

/**
 * Old CRT screen: a bulging picture, slowly rolling scanlines, an RGB phosphor mask in columns of
 * three pixels, dark corners and black outside the curved screen.
 */
public class CrtFilter extends ShaderEffectResult {
    public int resolutionLocation;

    public CrtFilter() {
        // Worked corner: cc = (0.5, 0.5) and dot = 0.5, so uv becomes 1 + 0.5 × 0.5 × 0.2 = 1.05,
        // which lies outside and inside turns black. The vignette there is 1 − 0.5 × 1.2 = 0.4. In
        // the phosphor mask, one channel per column keeps full strength while the other two drop
        // to 0.7.
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform vec2 iResolution;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 cc = textureCoordinate - 0.5;\n" +
                "    vec2 uv = textureCoordinate + cc * dot(cc, cc) * 0.2;\n" +
                "    vec3 color = texture2D(inputImageTexture, uv).rgb;\n" +
                "    color *= 0.85 + 0.15 * sin((uv.y * iResolution.y + iTime * 30.0) * 1.5);\n" +
                "    float column = mod(floor(uv.x * iResolution.x), 3.0);\n" +
                "    color *= vec3(equal(vec3(column), vec3(0.0, 1.0, 2.0))) * 0.3 + 0.7;\n" +
                "    color *= 1.0 - dot(cc, cc) * 1.2;\n" +
                "    float inside = step(0.0, uv.x) * step(uv.x, 1.0) * step(0.0, uv.y) * step(uv.y, 1.0);\n" +
                "    gl_FragColor = vec4(color * inside, 1.0);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[] {width, height});
    }
}
