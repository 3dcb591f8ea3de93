/*
 * Holds one GL 2D texture, either uploaded from a Bitmap or created empty for later uploads, and
 * tracks its id so it can be deleted and rebuilt. textureId stays -1 until a texture exists, which
 * is what isValid reports.
 */
package gpu.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import androidx.annotation.NonNull;

import app.media.thumbnail.AppUtils;
import app.media.thumbnail.GlUtil;

public class GlTexture {
    public Bitmap bitmap;
    public int width = 1;
    public int height = 1;
    public int textureId = -1;
    public int[] textureIds;

    /**
     * If decoding fails, retries the same path with ".png" replaced by ".jpg"; bitmap stays null
     * if both fail.
     */
    public GlTexture(String filePath) {
        bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap==null) {
            bitmap = BitmapFactory.decodeFile(filePath.replace(".png",".jpg"));
        }
    }


    public GlTexture() {

    }


    public GlTexture(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    public boolean isValid() {
        return textureId != -1;
    }

    /**
     * Also recycles the bitmap, so a Bitmap handed to the constructor must not be used by the
     * caller afterwards.
     */
    public void destroy() {
        deleteTexture();
        if (bitmap != null) {
            AppUtils.logDefault("destroy gpuimage==" + GlTexture.class.hashCode());
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public void deleteTexture() {
        if (textureIds != null) {
            GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
            textureId = -1;
        }
    }


    /**
     * Only generates the id; no pixel storage is allocated, so the first uploadBitmap defines the
     * contents.
     */
    public void initTexture(int width, int height) {
        deleteTexture();
        this.width = width;
        this.height = height;
        textureIds = new int[1];
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, textureIds);
        textureId = textureIds[0];
    }

    /**
     * Requires a non-null bitmap. Width and height are read first so a recycled bitmap can be
     * swapped for a blank ARGB_8888 one of the same size. glFinish blocks until the upload
     * completes.
     */
    public final void loadBitmapTexture() {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        textureIds = new int[1];
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, textureIds);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
        if (bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glFinish();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        textureId = textureIds[0];
    }

    public int getTextureId() {
        return this.textureId;
    }

    /**
     * Deletes first so repeated calls don't leave old ids behind; does nothing without a bitmap.
     */
    public void recreate() {
        if (bitmap != null) {
            deleteTexture();
            loadBitmapTexture();
        }
    }

    /**
     * Recycles the given bitmap after the upload, so callers must not reuse it.
     */
    public void uploadBitmap(Bitmap overlayBitmap) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, overlayBitmap, 0);
        overlayBitmap.recycle();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
    }
}
