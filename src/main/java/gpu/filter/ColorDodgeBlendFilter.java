/*
 * Color dodge blend of two inputs in which the overlay, read through the second texture and
 * coordinate, brightens the base more the lighter it is. Both inputs are weighted by their alphas,
 * and the output is always opaque.
 */
package gpu.filter;

/**
 * Color dodge blend: brightens the image by dividing it by the inverted overlay.
 */
public class ColorDodgeBlendFilter extends OverlayFilter {
    public ColorDodgeBlendFilter() {
        // overlayRGB un-premultiplies the overlay and caps it at 0.99, so 1 - overlayRGB never
        // reaches zero. Where alphaProduct is at least overlay.rgb*base.a + base.rgb*overlay.a the
        // dodge term is used; otherwise the channel saturates to alphaProduct + rest.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump vec3 alphaProduct = vec3(overlay.a * base.a);\n" +
                "    mediump vec3 rest = overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a);\n" +
                "    mediump vec3 overlayRGB = clamp((overlay.rgb / clamp(overlay.a, 0.01, 1.0)) * step(0.0, overlay.a), 0.0, 0.99);\n" +
                "    mediump vec3 dodge = (base.rgb * overlay.a) / (1.0 - overlayRGB) + rest;\n" +
                "    gl_FragColor = vec4(mix(alphaProduct + rest, dodge, step(overlay.rgb * base.a + base.rgb * overlay.a, alphaProduct)), 1.0);\n" +
                "}\n");
    }
}
