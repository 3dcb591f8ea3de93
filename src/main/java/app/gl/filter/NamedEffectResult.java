/*
 * Runs a caller-supplied fragment shader over the input together with a second texture and two
 * values: the converted frame time as iTime and the output size as iResolution. The extra texture
 * is recreated in onInit, bound to unit 3 as inputImageTexture2 on every bind, and destroyed in
 * onDestroy after the base cleanup.
 */
package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.TimeUnitsKt;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

public class NamedEffectResult extends GpuFilter {
    public int timeLocation;
    public int resolutionLocation;
    public int textureLocation;
    public GlTexture texture;

    public NamedEffectResult(String fragmentShader, GlTexture texture) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", fragmentShader);
        this.texture = texture;
    }

    @Override
    public void bindAdditionalTextures() {
        super.bindAdditionalTextures();
        // The second texture uses unit 3. The sampler uniform receives the unit index 3, not the
        // texture id.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture.getTextureId());
        GLES30.glUniform1i(textureLocation, 3);
    }

    @Override
    public void onInit() {
        super.onInit();
        textureLocation = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
        timeLocation = GLES30.glGetUniformLocation(getProgram(), "iTime");
        resolutionLocation = GLES30.glGetUniformLocation(getProgram(), "iResolution");
        texture.recreate();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[] {width, height });
    }


    @Override
    public void setFrameTime(long frameTimeUs) {
        super.setFrameTime(frameTimeUs);
        float currentTime = TimeUnitsKt.microsToSeconds(frameTimeUs);
        // iTime here is the converted frame time itself, not a difference from previousProgress as
        // in ShaderEffectResult.
        setFloat(timeLocation, currentTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        texture.destroy();
    }
}
