package gpu.filter;

/**
 * Lays the overlay (second input) over the image by its alpha times the mixture percent; 1 shows
 * the overlay fully, 0 keeps the image.
 */
public class AlphaBlendFilter extends MixtureFilter {
    public AlphaBlendFilter() {
        // The base alpha is kept, so the overlay never changes transparency.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform lowp float mixturePercent;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);\n" +
                "}\n");
    }

    /**
     * The value is the mixture percent: 0.5 with an opaque overlay gives an even mix.
     */
    public void setAlpha(float alpha) {
        setMixturePercent(alpha);
    }
}
