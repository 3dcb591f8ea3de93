/*
 * Blurs in two passes that share one 9-tap shader pair. The vertex shader spreads nine sample
 * coordinates along a step vector, and the fragment shader sums them with fixed symmetric weights.
 * Both step offsets return blurSize, and setBlurSize pushes a new value at once only when the
 * output already has a size.
 */
package gpu.filter;

/**
 * Separable 9-tap Gaussian blur in two passes; blurSize (pixels between taps, 1 by default) sets
 * its width, 0 passes the image through.
 */
public class BlurFilter extends TwoPassFilter {
    /**
     * Tap i lands (i - 4) steps from the pixel, so taps 0 and 8 sit four steps on either side,
     * along the vector built from the two texel offset uniforms.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform float texelWidthOffset;\n" +
            "uniform float texelHeightOffset;\n" +
            "varying vec2 blurCoordinates[9];\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        blurCoordinates[i] = inputTextureCoordinate.xy + float(i - 4) * singleStepOffset;\n" +
            "    }\n" +
            "}\n";
    /**
     * The weights add to 1 (0.18 + 2 × 0.41), so a flat colour keeps its value.
     */
    public static final String FRAGMENT_SHADER = "" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying highp vec2 blurCoordinates[9];\n" +
            "\n" +
            "void main() {\n" +
            "    lowp vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[3]) + texture2D(inputImageTexture, blurCoordinates[5])) * 0.15;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[2]) + texture2D(inputImageTexture, blurCoordinates[6])) * 0.12;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[1]) + texture2D(inputImageTexture, blurCoordinates[7])) * 0.09;\n" +
            "    sum += (texture2D(inputImageTexture, blurCoordinates[0]) + texture2D(inputImageTexture, blurCoordinates[8])) * 0.05;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    public float blurSize = 1.0f;

    public BlurFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public float getFirstStepOffset() {
        // Both passes return the same value, so they use equal step sizes.
        return blurSize;
    }

    @Override
    public float getSecondStepOffset() {
        return blurSize;
    }

    /**
     * Before the first size change the offsets wait for onOutputSizeChanged.
     */
    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            updateOffsets();
        }
    }
}
