/*
 * Soft light blend: the overlay gently darkens or lightens the base, with alpha weighting on all
 * four components.
 */
package gpu.filter;

/**
 * Soft light blend: a gentle overlay that darkens or lightens the image by the overlay.
 */
public class SoftLightBlendFilter extends OverlayFilter {
    public SoftLightBlendFilter() {
        // base / alphaDivisor un-premultiplies the base. When base.a is 0, step adds 1 to the
        // divisor, so it never divides by zero.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump float alphaDivisor = base.a + step(base.a, 0.0);\n" +
                "    gl_FragColor = base * (overlay.a * (base / alphaDivisor) + (2.0 * overlay * (1.0 - (base / alphaDivisor)))) + overlay * (1.0 - base.a) + base * (1.0 - overlay.a);\n" +
                "}\n");
    }
}
