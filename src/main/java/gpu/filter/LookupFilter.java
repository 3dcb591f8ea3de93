/*
 * Remaps each pixel's colour through a lookup image bound as the second input. It blends between
 * the two tiles nearest to the pixel's blue value, then mixes that result with the original by
 * intensity. onInit finds the intensity uniform, and onInitialized pushes the stored value through
 * setIntensity.
 */
package gpu.filter;

import android.opengl.GLES30;

/**
 * Colour grading by a 512x512 lookup image (second input, set with setBitmap): 8x8 tiles of 64x64,
 * blue picks the tile, red and green the cell. intensity mixes the graded colour with the original.
 */
public class LookupFilter extends OverlayFilter {
    /**
     * 1 gives the fully graded colour and 0 the untouched input, since the shader mixes original
     * and graded colour by this value.
     */
    public float intensity = 1.0f;
    public int intensityLocation;

    public LookupFilter() {
        // Example: blue 0.5 gives blueColor 31.5, so tile 31 (column 7, row 3) and tile 32 (column
        // 0, row 4) are both sampled and mixed half and half. cell keeps the red and green sample
        // half a texel inside the tile edges.
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform lowp float intensity;\n" +
                "\n" +
                "void main() {\n" +
                "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    highp float blueColor = textureColor.b * 63.0;\n" +
                "    highp vec2 quad1;\n" +
                "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
                "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
                "    highp vec2 quad2;\n" +
                "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
                "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
                "    highp vec2 cell = 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * textureColor.rg);\n" +
                "    lowp vec4 newColor1 = texture2D(inputImageTexture2, quad1 * 0.125 + cell);\n" +
                "    lowp vec4 newColor2 = texture2D(inputImageTexture2, quad2 * 0.125 + cell);\n" +
                "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
                "    gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES30.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(intensity);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }
}
