/*
 * Film damage in one fragment pass, seeded by the time stepped to whole frames, so jump, flicker
 * and grain all change together.
 */
package app.gl.filter;

/**
 * Damaged film: grain, a brightness flicker and bands of rows that now and then jump sideways,
 * changing 24 times a second.
 */
public class FilmNoiseFilter extends ShaderEffectResult {

    public FilmNoiseFilter() {
        // Each of 20 row bands jumps with a chance of about one in ten per step, by up to ±0.05 of
        // the width. Brightness flickers between 0.95 and 1.05, and per-pixel grain adds up to
        // ±0.06.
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
                "    float frame = floor(iTime * 24.0);\n" +
                "    float band = floor(uv.y * 20.0);\n" +
                "    float jump = step(0.9, rand(vec2(band, frame))) * (rand(vec2(frame, band)) - 0.5) * 0.1;\n" +
                "    vec3 color = texture2D(inputImageTexture, vec2(uv.x + jump, uv.y)).rgb;\n" +
                "    color = color * (0.95 + 0.1 * rand(vec2(frame, 1.0))) + (rand(uv + frame) - 0.5) * 0.12;\n" +
                "    gl_FragColor = vec4(color, 1.0);\n" +
                "}\n");
    }
}
