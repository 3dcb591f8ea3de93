/*
 * Lighten blend of two inputs by a plain component-wise maximum.
 */
package gpu.filter;

/**
 * Lighten blend: keeps the lighter of image and overlay in each channel.
 */
public class LightenBlendFilter extends OverlayFilter {
    public LightenBlendFilter() {
        // max covers alpha as well, and no alpha weighting is applied, so a transparent but
        // brighter overlay still raises the base.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = max(base, overlay);\n" +
                "}\n");
    }
}
