/*
 * Normal blend: composites the overlay over the base by the overlay's alpha and outputs straight,
 * not premultiplied, colour.
 */
package gpu.filter;

/**
 * Normal blend: the overlay is laid over the image by its alpha ("over" compositing).
 */
public class NormalBlendFilter extends OverlayFilter {
    public NormalBlendFilter() {
        // a is the combined coverage. Where both inputs are fully transparent a is 0, and step
        // adds 1 to the divisor so nothing is divided by zero; the pixel then comes out
        // transparent black.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump float a = overlay.a + base.a * (1.0 - overlay.a);\n" +
                "    mediump float alphaDivisor = a + step(a, 0.0);\n" +
                "    gl_FragColor = vec4((overlay.rgb * overlay.a + base.rgb * base.a * (1.0 - overlay.a)) / alphaDivisor, a);\n" +
                "}\n");
    }
}
