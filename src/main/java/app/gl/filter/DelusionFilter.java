/*
 * Layered echo effect in a single fragment pass; besides the frame, its only input is time.
 */
package app.gl.filter;

/**
 * Hallucination: two tinted echoes of the frame breathe in and out of the centre around it.
 */
public class DelusionFilter extends ShaderEffectResult {

    public DelusionFilter() {
        // pulse swings between 0 and 0.08. Pulling uv toward the centre by 1 − pulse magnifies
        // each echo, and the second echo twice as much. The weights of each channel sum to 1 (red
        // 0.5 + 0.35 + 0.15), so a flat image keeps its colour.
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    vec2 center = vec2(0.5, 0.5);\n" +
                "    float pulse = 0.04 + 0.04 * sin(iTime * 3.0);\n" +
                "    vec3 color = texture2D(inputImageTexture, uv).rgb * 0.5;\n" +
                "    color += texture2D(inputImageTexture, center + (uv - center) * (1.0 - pulse)).rgb * vec3(0.35, 0.15, 0.3);\n" +
                "    color += texture2D(inputImageTexture, center + (uv - center) * (1.0 - 2.0 * pulse)).rgb * vec3(0.15, 0.35, 0.2);\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}
