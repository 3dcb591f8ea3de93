/*
 * Darken blend of base and overlay with alpha weighting, writing an opaque result.
 */
package gpu.filter;

/**
 * Darken blend: keeps the darker of image and overlay in each channel.
 */
public class DarkenBlendFilter extends OverlayFilter {
    public DarkenBlendFilter() {
        // Inside the overlap the smaller of overlay.rgb*base.a and base.rgb*overlay.a wins. The (1
        // - alpha) terms add back each input's part outside the other's coverage.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(min(overlay.rgb * base.a, base.rgb * overlay.a) + overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a), 1.0);\n" +
                "}\n");
    }
}
