/*
 * Per channel, this adds overlay and image while their alpha-weighted sum stays below the product
 * of their alphas. Otherwise it takes the saturated form: that alpha product plus each colour's
 * uncovered share. Output alpha is always 1.
 */
package gpu.filter;

/**
 * Add blend: image plus overlay, saturating at full alpha.
 */
public class AddBlendFilter extends OverlayFilter {
    public AddBlendFilter() {
        // With both inputs opaque, 0.3 + 0.4 gives 0.7, while 0.6 + 0.7 gives 1.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump vec3 full = vec3(overlay.a * base.a) + overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a);\n" +
                "    gl_FragColor = vec4(mix(overlay.rgb + base.rgb, full, step(vec3(overlay.a * base.a), overlay.rgb * base.a + base.rgb * overlay.a)), 1.0);\n" +
                "}\n");
    }
}
