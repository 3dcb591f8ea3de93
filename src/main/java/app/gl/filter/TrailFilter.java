package app.gl.filter;

import android.opengl.GLES30;

import app.media.thumbnail.GlUtil;
import gpu.filter.GpuFilter;

import java.nio.FloatBuffer;

/**
 * Motion shadow: each output is mixed with the previous one (unit 3), so moving things leave a
 * fading trail. The previous output is copied into trailTexture after each draw.
 */
public class TrailFilter extends GpuFilter {
    public int trailLocation;
    public int[] trailTexture;

    public TrailFilter() {
        super(NO_FILTER_VERTEX_SHADER, "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "void main() {\n" +
                "    lowp vec4 current = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec4 trail = texture2D(inputImageTexture2, textureCoordinate);\n" +
                "    gl_FragColor = vec4(mix(current.rgb, trail.rgb, 0.6), 1.0);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        trailLocation = GLES30.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        trailTexture = new int[1];
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, trailTexture);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, trailTexture[0]);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        super.draw(previousFramebuffer, previousTexture, texture, vertexBuffer, textureBuffer);
        // Copies the bound framebuffer, this filter's output, for the next frame.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, trailTexture[0]);
        GLES30.glCopyTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getOutputWidth(), getOutputHeight());
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }

    @Override
    public void bindAdditionalTextures() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, trailTexture[0]);
        GLES30.glUniform1i(trailLocation, 3);
    }

    @Override
    public void destroyFramebuffers() {
        super.destroyFramebuffers();
        if (trailTexture != null) {
            GLES30.glDeleteTextures(1, trailTexture, 0);
            trailTexture = null;
        }
    }
}
