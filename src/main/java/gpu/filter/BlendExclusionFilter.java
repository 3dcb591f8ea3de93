/*
 * Combines image and overlay per channel, weighting each by the other's alpha and adding back the
 * parts the other leaves uncovered. Output alpha is the image's.
 */
package gpu.filter;

/**
 * Exclusion blend: like difference with less contrast, base + overlay - 2 base overlay.
 */
public class BlendExclusionFilter extends OverlayFilter {
    public BlendExclusionFilter() {
        // With both inputs opaque this reduces to base + overlay - 2 base overlay; for example,
        // 0.5 and 0.5 give 0.5, and 1 and 0.2 give 0.8.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(overlay.rgb * base.a + base.rgb * overlay.a - 2.0 * overlay.rgb * base.rgb + overlay.rgb * (1.0 - base.a) + base.rgb * (1.0 - overlay.a), base.a);\n" +
                "}\n");
    }
}
