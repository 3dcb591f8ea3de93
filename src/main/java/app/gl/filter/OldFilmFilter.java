/*
 * Old film look in one fragment pass, keyed on time stepped 18 times a second, so grain, flicker
 * and scratch change together.
 */
package app.gl.filter;

/**
 * Old film: sepia, grain, a flicker, a scratch that jumps every frame (18 a second) and dark
 * edges.
 */
public class OldFilmFilter extends ShaderEffectResult {

    public OldFilmFilter() {
        // Grain adds up to ±0.05, and the flicker scales brightness by 0.92 to 1.0. A scratch
        // 0.002 wide at a random x brightens by 0.3, but only on steps whose hash passes 0.7,
        // about 30%. The corners, where cc is (0.5, 0.5), darken to 1 − 0.5 × 1.5 = 0.25.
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
                "    float frame = floor(iTime * 18.0);\n" +
                "    vec3 color = texture2D(inputImageTexture, uv).rgb;\n" +
                "    color = dot(color, vec3(0.299, 0.587, 0.114)) * vec3(1.08, 0.86, 0.62);\n" +
                "    color += (rand(uv + frame) - 0.5) * 0.1;\n" +
                "    color *= 0.92 + 0.08 * rand(vec2(frame, 0.5));\n" +
                "    float scratch = 1.0 - smoothstep(0.0, 0.002, abs(uv.x - rand(vec2(frame, 2.0))));\n" +
                "    color += step(0.7, rand(vec2(frame, 3.0))) * scratch * 0.3;\n" +
                "    vec2 cc = uv - 0.5;\n" +
                "    color *= 1.0 - dot(cc, cc) * 1.5;\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}
