/*
 * Animated crack effect in one fragment pass, driven only by time.
 */
package app.gl.filter;

/**
 * A jagged crack runs down the frame; the two sides drift apart and back with time.
 */
public class FissureFilter extends ShaderEffectResult {

    public FissureFilter() {
        // The crack's x wanders within 0.5 ± 0.1 down the height. side is −1 left of the crack and
        // +1 right of it, so the halves sample in opposite directions by up to (0.02, 0.01).
        // Pixels within 0.004 of the crack fade to black.
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    float crack = 0.5 + 0.06 * sin(uv.y * 31.0) + 0.04 * sin(uv.y * 83.0 + iTime * 4.0);\n" +
                "    float side = step(crack, uv.x) * 2.0 - 1.0;\n" +
                "    vec2 shift = vec2(0.02, 0.01) * side * abs(sin(iTime * 3.0));\n" +
                "    vec3 color = texture2D(inputImageTexture, uv - shift).rgb;\n" +
                "    float edge = 1.0 - smoothstep(0.0, 0.004, abs(uv.x - crack));\n" +
                "    gl_FragColor = vec4(mix(color, vec3(0.0), edge), 1.0);\n" +
                "}\n");
    }
}
