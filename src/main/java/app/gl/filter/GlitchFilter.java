/*
 * TV noise in a single fragment pass, keyed on time.
 */
package app.gl.filter;

/**
 * TV noise: snow that changes 30 times a second, a brighter bar rolling up the screen and fine
 * lines.
 */
public class GlitchFilter extends ShaderEffectResult {

    public GlitchFilter() {
        // Snow hashes position with time stepped 30 times a second. The bar moves half the frame
        // height each second toward larger y and lifts the snow mix from 0.25 to 0.4. The fine
        // lines darken rows by up to 8%.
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
                "    vec3 color = texture2D(inputImageTexture, uv).rgb;\n" +
                "    float snow = rand(uv * 1000.0 + floor(iTime * 30.0));\n" +
                "    float bar = smoothstep(0.8, 1.0, sin((uv.y - iTime * 0.5) * 9.42));\n" +
                "    color = mix(color, vec3(snow), 0.25 + 0.15 * bar);\n" +
                "    color *= 0.92 + 0.08 * sin(uv.y * 800.0);\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}
