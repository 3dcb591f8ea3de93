/*
 * Base for 3x3 neighbourhood shaders such as the corner derivative pass: each fragment shader
 * passed to the constructor is paired with this vertex shader. onInit finds the texel and mask
 * uniforms, and onOutputSizeChanged derives the texel size from the output size.
 * bindAdditionalTextures points the mask sampler at unit 3.
 */
package app.gl.filter;

import android.opengl.GLES30;

import gpu.filter.GpuFilter;

/**
 * Runs a fragment shader over each pixel's 3x3 neighbourhood: the vertex shader hands on the eight
 * neighbour coordinates (one texel apart) and textureCoordinate2 for the mask input
 * inputImageTexture2 on unit 3. No mask is bound, which samples as black (nothing masked).
 */
public class GlFilter extends GpuFilter {
    /**
     * maskLocation is −1 for fragment shaders that lack inputImageTexture2, such as the corner
     * derivative pass. GL ignores glUniform1i on location −1.
     */
    public int texelWidthLocation;
    public int texelHeightLocation;
    public int maskLocation;

    public GlFilter(String fragmentShader) {
        // "top" subtracts texelHeight and "bottom" adds it, while topRight is x + texelWidth, y −
        // texelHeight. textureCoordinate2 equals textureCoordinate, so the mask is sampled at the
        // same point as the image.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform highp float texelWidth;\n" +
                "uniform highp float texelHeight;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate;\n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 topLeftTextureCoordinate;\n" +
                "varying vec2 topRightTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying vec2 bottomLeftTextureCoordinate;\n" +
                "varying vec2 bottomRightTextureCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    vec2 widthStep = vec2(texelWidth, 0.0);\n" +
                "    vec2 heightStep = vec2(0.0, texelHeight);\n" +
                "    vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
                "    vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate.xy;\n" +
                "    leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;\n" +
                "    rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;\n" +
                "    topTextureCoordinate = inputTextureCoordinate.xy - heightStep;\n" +
                "    topLeftTextureCoordinate = inputTextureCoordinate.xy - widthHeightStep;\n" +
                "    topRightTextureCoordinate = inputTextureCoordinate.xy + widthNegativeHeightStep;\n" +
                "    bottomTextureCoordinate = inputTextureCoordinate.xy + heightStep;\n" +
                "    bottomLeftTextureCoordinate = inputTextureCoordinate.xy - widthNegativeHeightStep;\n" +
                "    bottomRightTextureCoordinate = inputTextureCoordinate.xy + widthHeightStep;\n" +
                "}", fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        texelWidthLocation = GLES30.glGetUniformLocation(getProgram(), "texelWidth");
        texelHeightLocation = GLES30.glGetUniformLocation(getProgram(), "texelHeight");
        maskLocation = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture units: a 720-pixel-wide output gives texelWidth 1/720, so
        // neighbours lie exactly one output pixel apart.
        setFloat(texelWidthLocation, 1.0f / width);
        setFloat(texelHeightLocation, 1.0f / height);
    }

    @Override
    public void bindAdditionalTextures() {
        // glBindTexture acts on the active unit, so unit 3 must be selected first. Unit 3 stays
        // active after this call.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glUniform1i(maskLocation, 3);
    }
}
