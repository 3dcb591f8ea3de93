/*
 * Multiply blend of two inputs with alpha weighting, applied to all four components.
 */
package gpu.filter;

/**
 * Multiply blend: the overlay darkens the image, base times overlay.
 */
public class MultiplyBlendFilter extends OverlayFilter {
    public MultiplyBlendFilter() {
        // The same expression produces alpha: overlay.a*base.a + overlay.a*(1-base.a) +
        // base.a*(1-overlay.a), which is 1 whenever either input is opaque.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = overlay * base + overlay * (1.0 - base.a) + base * (1.0 - overlay.a);\n" +
                "}\n");
    }
}
