/*
 * Linear burn blend: adds base and overlay colour, subtracts one and clamps, keeping the base's
 * alpha.
 */
package gpu.filter;

/**
 * Linear burn blend: image plus overlay minus white, so dark overlay parts burn the image.
 */
public class LinearBurnBlendFilter extends OverlayFilter {
    public LinearBurnBlendFilter() {
        // Example: 0.7 and 0.5 give 0.2, while 0.4 and 0.3 give -0.3, which is clamped to 0. The
        // overlay's alpha is not used.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(clamp(base.rgb + overlay.rgb - vec3(1.0), vec3(0.0), vec3(1.0)), base.a);\n" +
                "}\n");
    }
}
