package app.media.source

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.opengl.GLES30
import android.opengl.GLUtils
import app.media.thumbnail.AppUtils
import app.media.thumbnail.GlUtil

/**
 * A video's frame at the current time in a GL_TEXTURE_2D, laid out like a bitmap upload (top row
 * at t = 0). The video loops over its duration. All calls run on the GL thread.
 */
class FrameSource(private val mediaUri: String) {
    private val textureIds = IntArray(1)
    private var retriever: MediaMetadataRetriever? = null
    private var durationUs = 0L
    private var shownUs = -1L

    fun getTextureId(): Int = textureIds[0]

    fun prepare() {
        GlUtil.createTextures(GLES30.GL_TEXTURE_2D, textureIds)
        try {
            retriever = MediaMetadataRetriever().apply { setDataSource(mediaUri) }
            durationUs = (retriever?.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
        } catch (e: Exception) {
            AppUtils.logDefault(msg = "frame source error==${e.message}==$mediaUri")
        }
        updateTime(0)
    }

    /**
     * Uploads the frame at timeUs (modulo the duration); a time within one frame (1/30 s) of the
     * shown one keeps the texture as it is.
     */
    fun updateTime(timeUs: Long) {
        val source = retriever ?: return
        val t = if (durationUs > 0) timeUs % durationUs else 0L
        if (shownUs >= 0 && Math.abs(t - shownUs) < 33_333) return
        val frame: Bitmap = source.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST) ?: return
        shownUs = t
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0])
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, frame, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        frame.recycle()
    }

    fun release() {
        GLES30.glDeleteTextures(1, textureIds, 0)
        textureIds[0] = 0
        retriever?.release()
        retriever = null
        shownUs = -1L
    }
}
