/*
 * Exports an edited video through a transcoder, or one bitmap as a PNG, by passing GL textures
 * through a chain of filters that configure supplies. Both runs read the lateinit buffers and
 * filters that configure sets, so configure must come first, and startExport also needs a non-null
 * context from setShareContext. For video, VideoTranscoder calls onInit, then onSurfaceChanged,
 * then onDrawFrame for each frame, then destroy. Its progress, cancel and completion events reach
 * the ExportListener through the notify helpers. saveBitmap runs the same stages once on its own
 * thread against a new EGL surface, then reads the pixels back.
 */
package app.video.export

import android.content.Context
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES30
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.display.util.BitmapTransforms.flipVertical
import app.gl.filter.WatermarkFilter
import app.media.thumbnail.AppUtils
import app.media.thumbnail.GlGeometry
import app.media.thumbnail.StreamUtils
import com.pelvenia.color.paint.filto.filter.VideoRenderFilter
import app.video.export.render.FrameRenderCallback
import app.video.export.egl.EglAttributes
import app.video.export.egl.EglConfigChooser
import app.video.export.egl.EglEnvironment
import gpu.filter.BlurFilter
import gpu.filter.GlTexture
import gpu.filter.GpuFilter
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.LinkedList

/**
 * Exports a video, or a single bitmap as a PNG, through the editor's filters on a GL context
 * shared with [setShareContext].
 *
 * Per decoded frame:
 * <pre>
 * videoRenderFilter, then blurred background (when enabled), postFilter, effectFilters,
 * outputFilter and finally the overlay drawn by [frameRenderer]
 * </pre>
 */
class VideoExporter {

    /** Last reported progress 0..1. */
    var progress: Float = 0f

    /** When true, [renderFrame] draws nothing. */
    var paused: Boolean = false

    /**
     * Created anew by each startExport; cancelExport checks isInitialized, so cancelling before
     * any export does nothing.
     */
    private lateinit var processor: VideoTranscoder
    /**
     * Passed to processor.start and used as the share context of the EGL surface in saveBitmap;
     * startExport stops with onError when it is null.
     */
    private var shareContext: EGLContext? = null

    /**
     * Vertex and texture-coordinate buffers from configure, passed to every filter draw.
     */
    private lateinit var cubeBuffer: FloatBuffer
    private lateinit var fragBuffer: FloatBuffer
    private lateinit var videoRenderFilter: VideoRenderFilter
    private lateinit var outputFilter: GpuFilter
    private var postFilter: GpuFilter? = null
    /**
     * Drawn from last to first, and at most one filter whose time window matches is applied per
     * frame.
     */
    private var effectFilters: LinkedList<GpuFilter>? = null

    // Background clear + optional blur settings, captured per configure()
    private var clearRed = 0f
    private var clearGreen = 0f
    private var clearBlue = 0f
    private var blurEnabled = false
    private lateinit var blurFilter: BlurFilter

    /** Created together with [blurFilter] when [blurEnabled]. */
    private lateinit var blurOutputFilter: GpuFilter

    /**
     * Frame sizes drive the blur, overlay, transcoder canvas and PNG read-back; surface sizes with
     * viewportX/Y set the output viewport; video sizes go to the video, post and effect filters.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var viewportX = 0
    private var viewportY = 0

    var listener: ExportListener? = null

    /** When false, the video size follows the surface size. */
    private var useOriginalSize: Boolean = false

    /** Fragment buffer passed to the overlay's draw(). */
    private var emptyBuffer: FloatBuffer =
        GlGeometry.createFragmentBuffer(flipVertical = true)

    /**
     * One overlay for the whole exporter: each run initializes it in onInit or saveBitmap and
     * destroys it when the run ends.
     */
    private val frameRenderer =
        WatermarkFilter()

    // ── Frame size helpers ─────────────────────────────────────────────────────────────

    private fun scaleSizes(scale: Float) {
        // All sizes and offsets are multiplied in place and truncated by toInt, so calls compound:
        // scale 0.5 turns surfaceWidth 1081 into 540, and a second call with 0.5 makes it 270.
        surfaceWidth  = (surfaceWidth  * scale).toInt()
        surfaceHeight = (surfaceHeight * scale).toInt()
        videoWidth    = (videoWidth    * scale).toInt()
        videoHeight   = (videoHeight   * scale).toInt()
        frameWidth    = (frameWidth    * scale).toInt()
        frameHeight   = (frameHeight   * scale).toInt()
        viewportX     = (viewportX     * scale).toInt()
        viewportY     = (viewportY     * scale).toInt()
    }

    // ── Per-frame rendering ────────────────────────────────────────────────────────────

    private fun renderBlur(texture: Int) {
        // The background covers the whole frame rather than the output viewport and is cleared at
        // full alpha.
        GLES30.glViewport(0, 0, frameWidth, frameHeight)
        GLES30.glClearColor(clearRed, clearGreen, clearBlue, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        if (blurEnabled) {
            // The blur reads the input texture, then blurOutputFilter draws the blurred result
            // into the bound target as the background under the output drawn later.
            blurFilter.draw(-1, texture, texture, cubeBuffer, fragBuffer)
            blurOutputFilter.draw(-1, blurFilter.getTexture(), -1, cubeBuffer, fragBuffer)
        }
    }

    private fun applyEffectFilters(inputTexture: Int, timeUs: Long): Int {
        var texture = inputTexture
        val list = effectFilters ?: return texture
        if (list.isEmpty()) return texture
        // Walking backwards lets the last filter in the list win when windows overlap: if A and B
        // both cover 2_000_000 us, only B is drawn.
        for (i in list.size - 1 downTo 0) {
            val filter = list[i]
            // A filter with no windows is never applied.
            val times = filter.frameTimes
            if (times.isNotEmpty()) {
                for (t in times) {
                    // A window is t[0]..t[1] in microseconds, and both ends are inclusive; an end
                    // of Long.MIN_VALUE means no end, as in the preview. If the matching filter is
                    // not ready, the input texture is returned unchanged, and filters earlier in
                    // the list are not tried.
                    if (timeUs >= t[0] && (timeUs <= t[1] || t[1] == Long.MIN_VALUE)) {
                        if (filter.isReady) {
                            filter.setFrameTime(timeUs)
                            filter.draw(-1, texture, texture, cubeBuffer, fragBuffer)
                            texture = filter.getTexture()
                        }
                        return texture
                    }
                }
            }
        }
        return texture
    }

    private fun applyPostFilter(inputTexture: Int, timeUs: Long): Int {
        // Without a post filter the input passes through; otherwise the filter gets the frame time
        // and its own output texture is returned.
        val pf = postFilter ?: return inputTexture
        pf.setFrameTime(timeUs)
        pf.draw(-1, inputTexture, inputTexture, cubeBuffer, fragBuffer)
        return pf.getTexture()
    }

    private fun renderOutput(texture: Int) {
        // The output is drawn into a viewport of surface size at viewportX/Y, inside the frame
        // that renderBlur cleared.
        GLES30.glViewport(viewportX, viewportY, surfaceWidth, surfaceHeight)
        outputFilter.draw(-1, texture, -1, cubeBuffer, fragBuffer)
    }

    /**
     * Draws the overlay on top of the already-rendered output. Called after [renderOutput].
     */
    private fun renderFrame(timeUs: Long) {
        // While paused, only the overlay is skipped; the rest of the frame is still drawn.
        if (paused) return

        frameRenderer.setFrameTime(timeUs)
        // No input texture; emptyBuffer is used as the fragment buffer.
        frameRenderer.draw(-1, -1, -1, cubeBuffer, emptyBuffer)
    }

    // ── Public API ─────────────────────────────────────────────────────────────────────

    fun startExport(context: Context, inputUri: String, outputPath: String, startMs: Long, endMs: Long) {
        val ctx = shareContext
        if (ctx == null) {
            // Without a shared context nothing is exported, and only onError is sent.
            listener?.onError(RuntimeException("shareContext null"))
            return
        }

        processor = VideoTranscoder()
        processor.setOutputPath(outputPath)

        // startMs is multiplied by 1000, from milliseconds to microseconds.
        val startUs = startMs * 1000L
        // Long.MIN_VALUE is kept because it is the no-end marker, and multiplying it by 1000 would
        // overflow; 5000 ms becomes 5_000_000 us.
        val endUs = if (endMs == Long.MIN_VALUE) endMs else endMs * 1000L
        processor.setMediaStart(startUs)
        processor.setMediaEnd(endUs)
        processor.setSourcePath(inputUri)
        processor.setCanvasSize(frameWidth, frameHeight)

        // A cancel is reported through onComplete, not onError, and a finished export reports its
        // path through onSaved.
        processor.setOnCompleteListener(object : VideoTranscoder.TranscodeListener {
            override fun onProgress(pct: Float) {
                progress = pct
                notifyProgress(pct)
            }

            override fun onCancelled() {
                notifyComplete()
            }

            override fun onComplete(path: String) {
                notifyPath(path)
            }
        })

        processor.setRender(object : FrameRenderCallback {
            override fun onInit() {
                // Blur filters are created only when blurEnabled; releaseBlur checks
                // isInitialized, so with blur off there is nothing to destroy.
                if (blurEnabled) {
                    blurFilter = BlurFilter()
                    blurFilter.setBlurSize(6f)
                    blurFilter.ensureInitialized()
                    blurOutputFilter = GpuFilter()
                    blurOutputFilter.ensureInitialized()
                }
                frameRenderer.ensureInitialized()
            }

            override fun onSurfaceChanged(width: Int, height: Int, scale: Float) {
                // The transcoder's scale is applied to the stored sizes before any filter is
                // resized, and the fields stay scaled until configure sets them again.
                scaleSizes(scale)
                // Unless the original size is kept, the video filters render at the surface size,
                // so a 720x1280 surface gives 720x1280 video.
                if (!useOriginalSize) {
                    videoWidth = surfaceWidth
                    videoHeight = surfaceHeight
                }
                videoRenderFilter.setSize(videoWidth, videoHeight)
                postFilter?.onOutputSizeChanged(videoWidth, videoHeight)
                effectFilters?.forEach { it.onOutputSizeChanged(videoWidth, videoHeight) }
                outputFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight)
                if (blurEnabled) {
                    blurFilter.onOutputSizeChanged(frameWidth, frameHeight)
                    blurOutputFilter.onOutputSizeChanged(frameWidth, frameHeight)
                }
                frameRenderer.onOutputSizeChanged(frameWidth, frameHeight)
            }

            override fun onDrawFrame(mtx: FloatArray, textureId: Int, timeUs: Long) {
                // Order matters: blur is drawn first as the background, the post and effect
                // filters then transform the video texture, and the output and overlay are drawn
                // last.
                var texture = videoRenderFilter.draw(mtx, textureId, cubeBuffer, fragBuffer)
                renderBlur(texture)
                texture = applyPostFilter(texture, timeUs)
                texture = applyEffectFilters(texture, timeUs)
                // Binding 0 makes the output go to the surface bound for encoding, not to a
                // framebuffer a filter left bound.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
                renderOutput(texture)
                renderFrame(timeUs)
            }

            // Post, output and effect filters have only their framebuffers destroyed, while
            // videoRenderFilter is released and the overlay destroyed.
            override fun destroy() {
                AppUtils.logDefault(msg = "video render destroy==")
                releaseBlur()
                postFilter?.destroyFramebuffers()
                outputFilter.destroyFramebuffers()
                effectFilters?.forEach { it.destroyFramebuffers() }
                videoRenderFilter.release()
                frameRenderer.destroy()
                // clear() only resets position and limit, so emptyBuffer keeps its data and stays
                // usable for later runs.
                emptyBuffer.clear()
            }
        })

        try {
            // A false return from start is reported as a prepare error, and exceptions go to
            // onError unchanged.
            if (!processor.start(ctx, context)) {
                notifyError(RuntimeException("prepare error"))
            }
        } catch (e: Exception) {
            notifyError(e)
        } finally {
            // Runs even when start fails or throws, so blur filters made in onInit are destroyed
            // here. destroy() also releases them, so both paths may call releaseBlur().
            releaseBlur()
        }
    }

    fun cancelExport() {
        // Does nothing if startExport never ran.
        if (::processor.isInitialized) processor.cancel()
    }

    fun setShareContext(context: EGLContext?) {
        shareContext = context
    }

    /** Releases the blur filters if they were created. */
    private fun releaseBlur() {
        // The isInitialized guards let this run when no blur filter was ever created.
        if (::blurFilter.isInitialized) blurFilter.destroy()
        if (::blurOutputFilter.isInitialized) blurOutputFilter.destroy()
    }

    private fun notifyError(e: Exception) {
        listener?.onError(e)
    }

    private fun notifyComplete() {
        listener?.onComplete()
    }

    private fun notifyProgress(p: Float) {
        listener?.onProgress(p)
    }

    private fun notifyPath(path: String) {
        listener?.onSaved(path)
    }

    /**
     * Renders [bitmap] through the blur, post and output filters and the overlay into a new
     * EGL surface and saves the read-back pixels as a PNG file at [mediaSavePath], on a
     * background thread.
     */
    fun saveBitmap(mediaSavePath: String, bitmap: Bitmap) {
        // The texture is built from the bitmap on the calling thread and recreated on the worker
        // thread once the EGL surface exists.
        val tempTexture = GlTexture(bitmap)
        val env = EglEnvironment()

        object : Thread() {
            override fun run() {
                super.run()
                var stream: OutputStream? = null
                var buffer: ByteBuffer? = null
                try {
                    notifyProgress(0.2f)
                    // Every size is scaled by bitmap width over frame width: a 2160-wide bitmap
                    // with frameWidth 1080 doubles all sizes, so the PNG matches the bitmap's
                    // resolution.
                    scaleSizes(bitmap.width.toFloat() / frameWidth) // bitmap-to-frame ratio
                    stream = FileOutputStream(mediaSavePath)

                    env.createSurface(EglAttributes().apply { setDepthSize(0) }, shareContext, EglConfigChooser(),
                        frameWidth, frameHeight).let { surface ->
                        if (surface == EGL14.EGL_NO_SURFACE) {
                            // Without a surface there is no GL target, so glGetError's code is
                            // reported and the thread returns, leaving cleanup to finally.
                            notifyError(RuntimeException("" + GLES30.glGetError()))
                            return
                        }

                        notifyProgress(0.4f)
                        tempTexture.recreate()

                        // Built and sized right away, since no onSurfaceChanged call happens for a
                        // still image.
                        if (blurEnabled) {
                            blurFilter = BlurFilter()
                            blurFilter.setBlurSize(6f)
                            blurFilter.ensureInitialized()
                            blurFilter.onOutputSizeChanged(frameWidth, frameHeight)
                            blurOutputFilter = GpuFilter()
                            blurOutputFilter.ensureInitialized()
                            blurOutputFilter.onOutputSizeChanged(frameWidth, frameHeight)
                        }

                        renderBlur(tempTexture.textureId)

                        // Effect filters are not applied here; only the post and output filters
                        // change the still image.
                        var texture = tempTexture.textureId
                        postFilter?.let {
                            if (!useOriginalSize) {
                                videoWidth = surfaceWidth
                                videoHeight = surfaceHeight
                            }
                            it.onOutputSizeChanged(videoWidth, videoHeight)
                            texture = applyPostFilter(texture, 0L)
                        }

                        notifyProgress(0.6f)
                        outputFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight)
                        renderOutput(texture)

                        frameRenderer.ensureInitialized()
                        frameRenderer.onOutputSizeChanged(frameWidth, frameHeight)
                        // -1 is passed as the frame time, since a still image has no timeline.
                        renderFrame(-1)

                        notifyProgress(0.8f)
                        // Four bytes per RGBA pixel, so a 1080x1920 frame needs 8_294_400 bytes.
                        buffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4)
                            .order(ByteOrder.nativeOrder())
                        // Reads the whole frame from origin 0,0, including the cleared background,
                        // the output viewport and the overlay.
                        GLES30.glReadPixels(0, 0, frameWidth, frameHeight,
                            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer)

                        val saveBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
                        saveBitmap.copyPixelsFromBuffer(buffer!!)
                        // GL returns rows from bottom to top, so the bitmap is flipped before
                        // writing; PNG is lossless, so the quality value 100 is ignored.
                        saveBitmap.flipVertical().compress(Bitmap.CompressFormat.PNG, 100, stream)
                        // Closed here so the file is complete before onSaved is sent; closeQuietly
                        // in finally covers the error paths.
                        stream.close()

                        // Clean up filters.
                        postFilter?.destroyFramebuffers()
                        outputFilter.destroyFramebuffers()
                        effectFilters?.forEach { it.destroyFramebuffers() }
                        videoRenderFilter.release()

                        notifyProgress(1f)
                        notifyPath(mediaSavePath)
                    }
                } catch (e: Exception) {
                    notifyError(e)
                } finally {
                    // Runs after success, error or the early return, and destroys the overlay,
                    // blur filters, texture and EGL surface, clears the read-back buffer and
                    // closes the stream.
                    frameRenderer.destroy()
                    emptyBuffer.clear()
                    releaseBlur()
                    buffer?.clear()
                    tempTexture.destroy()
                    StreamUtils.closeQuietly(stream)
                    env.destroy(env.display, env.surface)
                }
            }
        }.start()
    }

    /**
     * Sets the sizes, clear color, blur flag and filters used by [saveBitmap] and [startExport],
     * and resets [progress].
     */
    fun configure(
        frameWidth: Int,
        frameHeight: Int,
        surfaceWidth: Int,
        surfaceHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
        viewportX: Int,
        viewportY: Int,
        clearR: Float,
        clearG: Float,
        clearB: Float,
        clearA: Float,
        blurEnabled: Boolean,
        videoRenderFilter: VideoRenderFilter,
        outputFilter: GpuFilter,
        cubeBuffer: FloatBuffer,
        fragBuffer: FloatBuffer,
        postFilter: GpuFilter?,
        effectFilters: LinkedList<GpuFilter>?
    ) {
        // Overwrites every size and offset, which undoes any scaling left by earlier runs.
        this.progress = 0f
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        this.frameWidth = frameWidth
        this.frameHeight = frameHeight
        this.surfaceWidth = surfaceWidth
        this.surfaceHeight = surfaceHeight
        this.viewportX = viewportX
        this.viewportY = viewportY
        this.clearRed = clearR
        this.clearGreen = clearG
        this.clearBlue = clearB
        this.blurEnabled = blurEnabled
        this.cubeBuffer = cubeBuffer
        this.fragBuffer = fragBuffer
        this.videoRenderFilter = videoRenderFilter
        this.outputFilter = outputFilter
        this.postFilter = postFilter
        this.effectFilters = effectFilters
    }

    // ── Listener contract ──────────────────────────────────────────────────────────────

    interface ExportListener {
        /**
         * onProgress gets the transcoder's fraction during video export, or the fixed steps 0.2,
         * 0.4, 0.6, 0.8 and 1 from saveBitmap.
         */
        @WorkerThread
        fun onProgress(progress: Float)

        @WorkerThread
        fun onSaved(path: String)

        @MainThread
        fun onError(e: Exception)

        @WorkerThread
        fun onComplete()
    }
}
