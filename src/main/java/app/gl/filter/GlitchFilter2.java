/*
 * Tape look in one fragment pass. Besides time, it needs iResolution, which onInit looks up and
 * each size change sets, so the bleed offsets and scanlines are measured in real pixels.
 */
package app.gl.filter;

import android.opengl.GLES30;

/**
 * Retro tape look: a slight wobble, red and blue bleeding a few pixels to the right, faded warm
 * colours and scanlines.
 */
public class GlitchFilter2 extends ShaderEffectResult {
    public int resolutionLocation;

    public GlitchFilter2() {
        // Red is taken 4 pixels and blue 2 pixels to the left, so both appear shifted right of
        // green. The colour keeps 70% of its saturation, after which red gains 5% and blue loses
        // 10%. The wobble moves rows by at most 0.0015 of the width.
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform vec2 iResolution;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    uv.x += sin(uv.y * 40.0 + iTime * 5.0) * 0.0015;\n" +
                "    float px = 1.0 / iResolution.x;\n" +
                "    vec3 color = texture2D(inputImageTexture, uv).rgb;\n" +
                "    color.r = texture2D(inputImageTexture, uv - vec2(4.0 * px, 0.0)).r;\n" +
                "    color.b = texture2D(inputImageTexture, uv - vec2(2.0 * px, 0.0)).b;\n" +
                "    float luma = dot(color, vec3(0.299, 0.587, 0.114));\n" +
                "    color = mix(vec3(luma), color, 0.7) * vec3(1.05, 1.0, 0.9);\n" +
                "    color *= 0.9 + 0.1 * sin(uv.y * iResolution.y * 1.5);\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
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
        // Without this the shader has no pixel size, and the bleed distances and scanline spacing
        // follow it.
        setFloatVec2(resolutionLocation, new float[] {width, height});
    }
}
