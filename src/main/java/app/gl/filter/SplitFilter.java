package app.gl.filter;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.util.Size;

import java.nio.FloatBuffer;

/**
 * Fits an overlay picture or video (a frame decoration) to an output of another shape: the media
 * is scaled to the output width, its top half is pinned to the top edge and its bottom half to the
 * bottom edge. When the output is taller than the media, the middle stays black.
 */
public class SplitFilter extends RegionTextureFilter {
    public Size size;

    public SplitFilter(Size size, String mediaUri, int mediaType) {
        super(mediaUri, mediaType);
        this.size = size;
    }

    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Height of the media when it fills the output width, in output pixels of the given size.
        float mediaHeight = (float) sourceSize.getHeight() * size.getWidth() / sourceSize.getWidth();
        // Share of the media each half shows: half of it, or less when the output is shorter.
        float part = Math.min(0.5f, size.getHeight() / 2f / mediaHeight);
        int halfHeight = (int) (getOutputHeight() * part * mediaHeight / size.getHeight());

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, getFramebuffer());
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glUseProgram(getProgram());
        runPendingOnDrawTasks();
        vertexBuffer.position(0);
        GLES30.glEnableVertexAttribArray(getPositionAttrib());
        GLES30.glVertexAttribPointer(getPositionAttrib(), 2, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sourceType == 1 ? imageTexture.getTextureId() : textureSource.getTextureId());
        GLES30.glUniform1i(getInputTextureUniform(), 0);

        drawPart(new RectF(0f, 0f, 1f, part), getOutputHeight() - halfHeight, halfHeight);
        drawPart(new RectF(0f, 1f - part, 1f, 1f), 0, halfHeight);

        GLES30.glDisableVertexAttribArray(getPositionAttrib());
        GLES30.glDisableVertexAttribArray(getTextureCoordAttrib());
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws the part of the media (0..1, top at 0) into the rows bottom..bottom + height.
     */
    public void drawPart(RectF part, int bottom, int height) {
        updateQuadCoords(part);
        GLES30.glEnableVertexAttribArray(getTextureCoordAttrib());
        GLES30.glVertexAttribPointer(getTextureCoordAttrib(), 2, GLES30.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES30.glViewport(0, bottom, getOutputWidth(), height);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }
}
