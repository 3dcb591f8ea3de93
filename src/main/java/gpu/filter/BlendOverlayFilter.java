/*
 * Per channel, the step picks the dark formula while twice the image colour is below its alpha,
 * and the light formula otherwise. Both add the uncovered parts of each input, and output alpha is
 * always 1.
 */
package gpu.filter;

/**
 * Overlay blend: multiplies the dark parts of the image and screens the light parts with the
 * overlay.
 */
public class BlendOverlayFilter extends OverlayFilter {
    public BlendOverlayFilter() {
        // With both inputs opaque, base 0.25 and overlay 0.5 give 2 × 0.25 × 0.5 = 0.25, while
        // base 0.75 gives 1 - 2 × 0.25 × 0.5 = 0.75.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump vec3 rest = overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a);\n" +
                "    mediump vec3 dark = 2.0 * overlay.rgb * base.rgb + rest;\n" +
                "    mediump vec3 light = overlay.a * base.a - 2.0 * (base.a - base.rgb) * (overlay.a - overlay.rgb) + rest;\n" +
                "    gl_FragColor = vec4(mix(dark, light, step(vec3(base.a), 2.0 * base.rgb)), 1.0);\n" +
                "}\n");
    }
}
