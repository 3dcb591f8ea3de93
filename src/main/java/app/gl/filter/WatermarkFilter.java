package app.gl.filter;

import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import com.pelvenia.color.paint.filto.ZApp;
import com.video.editor.filto.cn.R;

import java.nio.FloatBuffer;

import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;

/**
 * Draws the app's watermark over the finished frame, in its bottom right corner, blended onto
 * whatever the bound framebuffer holds. It takes no input texture: draw samples the watermark.
 */
public class WatermarkFilter extends GpuFilter {
    public GlTexture watermark;

    @Override
    public void onInit() {
        super.onInit();
        // Decoded again on each init, as destroy recycles the bitmap with the texture.
        watermark = new GlTexture(BitmapFactory.decodeResource(ZApp.instance.getResources(), R.drawable.export_watermark));
        watermark.recreate();
    }

    /**
     * Keeps the frame size only: the watermark draws straight into the bound framebuffer.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        setOutputWidth(width);
        setOutputHeight(height);
    }

    /**
     * A quarter of the frame wide, keeping the bitmap's shape, with a margin of a fortieth of the
     * frame width from the right and bottom edges.
     */
    @Override
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int width = outputWidth / 4;
        int height = width * watermark.height / watermark.width;
        int margin = outputWidth / 40;
        GLES30.glViewport(outputWidth - width - margin, margin, width, height);
        GLES30.glEnable(GLES30.GL_BLEND);
        // The uploaded bitmap is premultiplied.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(previousFramebuffer, watermark.getTextureId(), texture, vertexBuffer, textureBuffer);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (watermark != null) {
            watermark.destroy();
            watermark = null;
        }
    }
}
