package app.gl.filter;

/**
 * Bad tape tracking: the picture waves sideways, and a noisy band rolls down the frame where
 * the rows tear apart.
 */
public class VhsTrackingFilter extends ShaderEffectResult {

    public VhsTrackingFilter() {
        super("" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float iTime;\n" +
                "\n" +
                "float rand(vec2 co) {\n" +
                "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = textureCoordinate;\n" +
                "    float band = 1.0 - smoothstep(0.0, 0.08, abs(uv.y - (1.0 - fract(iTime * 0.3))));\n" +
                "    uv.x += sin(uv.y * 25.0 + iTime * 8.0) * 0.004 + band * (rand(vec2(uv.y, iTime)) - 0.5) * 0.06;\n" +
                "    vec3 color = texture2D(inputImageTexture, uv).rgb;\n" +
                "    color = mix(color, vec3(rand(uv + iTime)), band * 0.4);\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}
