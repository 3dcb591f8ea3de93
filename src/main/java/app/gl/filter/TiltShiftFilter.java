/*
 * Builds a two-pass tilt-shift blur in which both passes share one vertex shader and one fragment
 * shader. The per-pass texel offsets come from getFirstStepOffset and getSecondStepOffset, and
 * both return aspectRatio. onInit looks up the mask uniforms on the second filter, and
 * onInitialized pushes the stored field values. Each setter stores its value and writes it to that
 * second filter.
 */
package app.gl.filter;

import android.graphics.PointF;
import android.opengl.GLES30;

import gpu.filter.TwoPassFilter;

/**
 * Blurs everything outside a circle around blurCenter with two separable Gaussian passes. Pass-2
 * uniforms (aspect ratio, centre, radius, shadow offset) go only to filter index 1, so the first
 * pass blurs the whole frame unmasked.
 */
public class TiltShiftFilter extends TwoPassFilter {

    /**
     * Computes 9 sample coordinates at offsets of -4 to +4 steps of (texelWidthOffset,
     * texelHeightOffset), since i - 4 runs over that range. Which axis a pass blurs depends only
     * on the two offset uniforms it receives. Example: a width offset of 1/1080 with a height
     * offset of 0 gives a horizontal span from x - 4/1080 to x + 4/1080.
     */
    public static String blurVertexShader = " attribute vec4 position;\n" +
            " attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            " const int GAUSSIAN_SAMPLES = 9;\n" +
            " \n" +
            " uniform float texelWidthOffset;\n" +
            " uniform float texelHeightOffset;\n" +
            " varying vec2 textureCoordinate;\n" +
            " varying vec2 blurCoordinates[GAUSSIAN_SAMPLES];\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            " gl_Position = position;\n" +
            " textureCoordinate = inputTextureCoordinate.xy;\n" +
            " \n" +
            " // Calculate the positions for the blur\n" +
            " int multiplier = 0;\n" +
            " vec2 blurStep;\n" +
            "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
            "     \n" +
            " for (int i = 0; i < GAUSSIAN_SAMPLES; i++) {\n" +
            " multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));\n" +
            "        // Blur in x (horizontal)\n" +
            "        blurStep = float(multiplier) * singleStepOffset;\n" +
            " blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;\n" +
            " }\n" +
            " }";
    /**
     * The weights 0.05, 0.09, 0.12, 0.15, 0.18 and their mirror sum to 1.0, so the full blur keeps
     * brightness. The y remap y*aspectRatio + 0.5 - 0.5*aspectRatio leaves 0.5 fixed; with ratio
     * 2, y 0.75 becomes 1.0. In the ring past blurRadius, number falls from 1 to 0, and each
     * sample moves blurStep*number toward the pixel. So at the inner edge all nine taps land on
     * the pixel itself. Example: radius 0.3, offset 0.2 and dist 0.4 give number 0.5, and the taps
     * sit halfway.
     */
    public static String blurFragmentShader = " uniform sampler2D inputImageTexture;\n" +
            " \n" +
            " const lowp int GAUSSIAN_SAMPLES = 9;\n" +
            " \n" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform lowp vec2 blurCenter;\n" +
            " uniform highp float blurRadius;\n" +
            " uniform highp float blurShadowOffset;\n" +
            " \n" +
            " void main() {\n" +
            "     highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "    \n" +
            "    // 当前点与blur 中心点距离\n" +
            "     highp float dist = distance(blurCenter, textureCoordinateToUse);\n" +
            "\n" +
            "    // dist 距离大于blur 半径，应用模糊\n" +
            "     if (dist > blurRadius)\n" +
            "     {\n" +
            "        lowp vec4 sum = vec4(0.0);\n" +
            "         if (dist < blurShadowOffset + blurRadius && dist > blurRadius) {\n" +
            "             lowp float number = 1.0 - (dist - blurRadius) / blurShadowOffset;\n" +
            "             \n" +
            "             lowp vec2 blurStep = blurCoordinates[0] - textureCoordinate;\n" +
            "             \n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[0] - blurStep * number) * 0.05;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[1] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[1] - blurStep * number) * 0.09;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[2] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[2] - blurStep * number) * 0.12;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[3] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[3] - blurStep * number) * 0.15;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[4] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[4] - blurStep * number) * 0.18;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[5] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[5] - blurStep * number) * 0.15;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[6] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[6] - blurStep * number) * 0.12;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[7] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[7] - blurStep * number) * 0.09;\n" +
            "             \n" +
            "             blurStep = blurCoordinates[8] - textureCoordinate;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[8] - blurStep * number) * 0.05;\n" +
            "             \n" +
            "         } else {\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[0]) * 0.05;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.09;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.12;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.15;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[5]) * 0.15;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[6]) * 0.12;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[7]) * 0.09;\n" +
            "             sum += texture2D(inputImageTexture, blurCoordinates[8]) * 0.05;\n" +
            "         }\n" +
            "        gl_FragColor = sum;\n" +
            "     }\n" +
            "     else\n" +
            "     {\n" +
            "         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     }\n" +
            " }";

    /**
     * Copies of the uniform values kept so that onInitialized can resend them; aspectRatio also
     * serves as the step offset of both passes.
     */
    public float aspectRatio = 1.0f;
    public float blurRadius = 1.0f;
    public float blurShadowOffset = 0.4f;
    /**
     * Uniform locations in the second pass's program, filled in onInit.
     */
    public int aspectRatioLocation;
    public int blurCenterLocation;
    public int blurRadiusLocation;
    public int blurShadowOffsetLocation;

    public TiltShiftFilter() {
        // Both passes use the same shader pair; the mask uniforms differ between them only because
        // the setters target index 1.
        super(TiltShiftFilter.blurVertexShader, TiltShiftFilter.blurFragmentShader, TiltShiftFilter.blurVertexShader, TiltShiftFilter.blurFragmentShader);
    }

    @Override
    public void onInit() {
        // Locations are looked up on the program of filter index 1, which the setters push them
        // to.
        super.onInit();
        int secondPass = getFilters().get(1).getProgram();
        // Uniform locations belong to one program, so they must come from secondPass and not from
        // this filter's own program.
        aspectRatioLocation = GLES30.glGetUniformLocation(secondPass, "aspectRatio");
        blurCenterLocation = GLES30.glGetUniformLocation(secondPass, "blurCenter");
        blurRadiusLocation = GLES30.glGetUniformLocation(secondPass, "blurRadius");
        blurShadowOffsetLocation = GLES30.glGetUniformLocation(secondPass, "blurShadowOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Sends the values set so far. Defaults: radius 1.0 around centre (0.5, 0.5) reaches every
        // corner, since the corner distance is about 0.707. With these values the blur only starts
        // past the frame, until smaller values are set.
        setAspectRatio(aspectRatio);
        setBlurRadius(blurRadius);
        setBlurShadowOffset(blurShadowOffset);
        // The centre is reset to (0.5, 0.5) on every initialisation. Unlike the other three values
        // it has no field, so a centre set earlier is not resent.
        setBlurCenter(new PointF(0.5f, 0.5f));
    }

    /**
     * Both step offsets read aspectRatio, so changing the ratio also changes how far apart the
     * blur taps sit.
     */
    @Override
    public float getFirstStepOffset() {
        return aspectRatio;
    }

    @Override
    public float getSecondStepOffset() {
        return aspectRatio;
    }

    public void setBlurCenter(PointF point) {
        // The centre is compared with the remapped coordinate in the shader. With aspectRatio 1
        // the remap is the identity, so (0.5, 0.5) is the frame centre.
        getFilters().get(1).setFloatVec2(blurCenterLocation, new float[] { point.x, point.y });
    }

    public void setBlurRadius(float radius) {
        blurRadius = radius;
        // A radius of 0 blurs every pixel except the exact centre, and the soft ring then starts
        // at the centre.
        getFilters().get(1).setFloat(blurRadiusLocation, radius);
    }

    public void setBlurShadowOffset(float shadowOffset) {
        blurShadowOffset = shadowOffset;
        // A shadow offset of 0 removes the ring, because dist < radius and dist > radius cannot
        // both hold. Pixels past the radius then get the full blur, and the division by
        // blurShadowOffset is never reached.
        getFilters().get(1).setFloat(blurShadowOffsetLocation, shadowOffset);
    }

    public void setAspectRatio(float newAspectRatio) {
        aspectRatio = newAspectRatio;
        getFilters().get(1).setFloat(aspectRatioLocation, newAspectRatio);
        // updateOffsets is queued with runOnDraw after the field is stored, so when it runs it
        // sees the new aspectRatio.
        runOnDraw(this::updateOffsets);
    }
}
