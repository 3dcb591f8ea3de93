/*
 * Applies the screen formula to all four channels, alpha included.
 */
package gpu.filter;

/**
 * Screen blend: the overlay (second input) lightens the image, 1 - (1 - base)(1 - overlay).
 */
public class BlendScreenFilter extends OverlayFilter {
    public BlendScreenFilter() {
        // For example, 0.5 over 0.5 gives 0.75, and two opaque inputs stay opaque.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(1.0) - (vec4(1.0) - overlay) * (vec4(1.0) - base);\n" +
                "}\n");
    }
}
