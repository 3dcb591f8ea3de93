/*
 * Shows either video frames written into a SurfaceTexture or a still GL texture, runs them through
 * an optional common filter and at most one time-ranged effect filter, and draws the result into a
 * draggable window over a solid or blurred background. UI-thread calls change filters, layout and
 * background by queuing work onto the GL thread with queueEvent. Drawing happens only on request,
 * when a video frame arrives, on a touch or after such an update. Work that needs a live surface
 * waits in pendingRunnables until onSurfaceChanged. Save mode stops on-screen drawing and hands
 * the filters and geometry to a VideoExporter that shares this EGL context.
 */
package com.pelvenia.color.paint.filto.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.media.thumbnail.AppUtils
import app.media.thumbnail.GlGeometry
import app.video.export.VideoExporter
import com.pelvenia.color.paint.filto.filter.VideoRenderFilter
import gpu.filter.BlurFilter
import gpu.filter.FilterGroup
import gpu.filter.GlTexture
import gpu.filter.GpuFilter
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class VideoView : GLSurfaceView, GLSurfaceView.Renderer,
    SurfaceTexture.OnFrameAvailableListener, LifecycleObserver {


    /**
     * Vertical offset of the drawn window in GL coordinates. It is written by touch handling on
     * the UI thread and by updateLayout on the GL thread, hence volatile.
     */
    @Volatile
    var startBottom: Int = 0


    /**
     * Set in onDetachedFromWindow; after that onDrawFrame draws nothing.
     */
    var destroyed = false
    var canvasCanMove = false
    var savePage = false
    var active = true
    var lastTouchX = 0f
    var lastTouchY = 0f
    /**
     * Divides the window size to get the filter resolution, so filters run at a reduced size while
     * mainFilter runs at full window size.
     */
    var sampleSize = 1f

    var textureIds = IntArray(1)
    private lateinit var surfaceTexture: SurfaceTexture
    private lateinit var surface: Surface
    var vertexBuffer = GlGeometry.createVertexBuffer()
    var texCoordBuffer = GlGeometry.createFragmentBuffer()
    private lateinit var renderFilter: VideoRenderFilter
    var commonFilter: GpuFilter? = null
    var blurFilter: BlurFilter? = null
    var bgFilter: GpuFilter? = null
    @Volatile
    var effectFilters: LinkedList<GpuFilter> = LinkedList<GpuFilter>()


    /**
     * Concurrent because runnables are added from the UI thread and polled on the GL thread in
     * onSurfaceChanged.
     */
    var pendingRunnables = ConcurrentLinkedQueue<Runnable>()


    @Volatile
    var startLeft: Int = 0


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    )




    init {
        setEGLContextClientVersion(3)
        // Keeps the context, and with it every filter's GL objects, alive across onPause.
        setPreserveEGLContextOnPause(true)
        setRenderer(this)
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // The Surface wrapping this texture is what getInputSurface hands out. Each frame written
        // to it calls onFrameAvailable.
        surfaceTexture = SurfaceTexture(textureIds[0])

        surfaceTexture.setOnFrameAvailableListener(this)
        surface = Surface(surfaceTexture)

        renderFilter = VideoRenderFilter(context)
    }





    /**
     * When moving is allowed, drags shift the window: a move from y=100 to y=130 lowers
     * startBottom by 30, because touch y grows downward and GL y grows upward. Every event is
     * consumed, even when moving is off.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (canvasCanMove && !savePage) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = event.x
                    val y = event.y

                    startLeft += (x - lastTouchX).toInt()
                    startBottom -= (y - lastTouchY).toInt()
                    lastTouchX = x
                    lastTouchY = y
                }
            }
            requestRender()
        }
        return true
    }

    /**
     * The annotations tie onResume and onPause to ON_START and ON_STOP only when this view is
     * registered as a lifecycle observer. active then decides whether reinitFilters runs at once
     * or waits.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun onResume() {
        super.onResume()
        active = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    override fun onPause() {
        super.onPause()
        active = false
    }

    /**
     * Reconfigures only when the offset or window size differs from the current one. Common and
     * effect filters get the sampled size, blur and background filters get newWidth by newHeight,
     * and mainFilter gets the full window size.
     */
    fun updateLayout(
        newWidth: Int, newHeight: Int,
        winWidth: Int, winHeight: Int, dx: Int, dy: Int
    ) {


        queueEvent {
            if (startLeft != dx || startBottom != dy || windowWidth != winWidth || windowHeight != winHeight) {
                windowWidth = winWidth
                windowHeight = winHeight

                renderFilter.setSize(sampleWindowWidth, sampleWindowHeight)

                commonFilter?.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                for (filter in effectFilters) {
                    filter.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                }


                blurFilter?.ensureInitialized()
                blurFilter?.onOutputSizeChanged(newWidth, newHeight)
                bgFilter?.ensureInitialized()
                bgFilter?.onOutputSizeChanged(newWidth, newHeight)

                startLeft = dx
                startBottom = dy
                mainFilter.onOutputSizeChanged(windowWidth, windowHeight)
            }
        }
        // Only still images are redrawn here; video redraws when its next frame arrives.
        if (sourceType == 1)
            requestRender()
    }

    /**
     * The setter reads sampleSize when it runs, so sampleSize must be set first: 1080 with
     * sampleSize 2 gives 540.
     */
    @Volatile
    var windowWidth: Int = 0
        set(value) {
            field = value
            sampleWindowWidth = (value / sampleSize).toInt()
            AppUtils.logDefault("sampleWindowWidth==$sampleWindowWidth")
        }

    @Volatile
    var windowHeight: Int = 0
        set(value) {
            field = value
            sampleWindowHeight = (value / sampleSize).toInt()
            AppUtils.logDefault("sampleWindowHeight==$sampleWindowHeight")
        }

    @Volatile
    var sampleWindowWidth: Int = 0

    @Volatile
    var sampleWindowHeight: Int = 0


    fun clearCommonFilter() {
        queueEvent {
            commonFilter?.destroy()
            commonFilter = null
        }
        if (sourceType == 1) {
            requestRender()
        }
    }


    /**
     * A single filter is wrapped in a FilterGroup, so any filter set here ends up as a
     * FilterGroup. A null filter changes nothing. The old filter is destroyed on the GL thread
     * before the new one replaces it.
     */
    fun applyCommonFilter(filter: GpuFilter?) {
        if (filter == null) {
            return
        }
        queueEvent {
            commonFilter?.destroy()
            commonFilter = if (filter is FilterGroup) {
                filter.ensureInitialized()
                filter.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                filter
            } else {
                val group = FilterGroup().apply {
                    addFilter(filter)
                }
                group.ensureInitialized()
                group.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                group
            }
        }
        if (sourceType == 1) {
            requestRender()
        }
    }


    /**
     * Appended last, and drawFrame scans from the end, so the newest filter wins when time ranges
     * overlap. No redraw is requested.
     */
    fun addEffectFilter(filter: GpuFilter) {
        queueEvent {
            filter.ensureInitialized()
            filter.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
            effectFilters.add(filter)
        }
    }


    /**
     * Leaves save mode and resizes every filter back for screen output. While paused, the work is
     * deferred until the next onSurfaceChanged drains pendingRunnables.
     */
    fun reinitFilters() {
        val runnable = Runnable {
            queueEvent {
                AppUtils.logDefault("reInitFilter")
                saveMode = false
                commonFilter?.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                for (filter in effectFilters) {
                    filter.onOutputSizeChanged(sampleWindowWidth, sampleWindowHeight)
                }

                renderFilter.setSize(sampleWindowWidth, sampleWindowHeight)
                mainFilter.onOutputSizeChanged(windowWidth, windowHeight)
            }
            requestRender()
        }
        if (active) {
            runnable.run()
        } else {
            pendingRunnables.add(runnable)
        }
    }


    fun runOnGlThread(runnable: Runnable) {
        queueEvent { runnable.run() }
    }


    /**
     * While true, onDrawFrame draws nothing and onSurfaceChanged skips resizing.
     */
    @Volatile
    var saveMode = false
    var mediaSaveUtil = VideoExporter()
    /**
     * Frees the screen framebuffers on the GL thread. configure runs on the calling thread and
     * does not wait for that queued release.
     */
    fun enterSaveMode() {
        queueEvent {
            commonFilter?.destroyFramebuffers()
            renderFilter.release()
            effectFilters.forEach {
                it.destroyFramebuffers()
            }
            mainFilter.destroyFramebuffers()
            saveMode = true
        }
        requestRender()
        mediaSaveUtil.configure(
            this.width, this.height,
            windowWidth, windowHeight,
            sampleWindowWidth, sampleWindowHeight,
            startLeft, startBottom,
            bgR, bgG, bgB, 1f,
            blurFilter != null,
            renderFilter, mainFilter,
            vertexBuffer, texCoordBuffer,
            commonFilter, effectFilters
        )

    }


    /**
     * -1 means no input, 0 means the video surface and 1 means the still texture. drawFrame draws
     * nothing for any other value.
     */
    @Volatile
    var sourceType = -1
    private var mainFilter = GpuFilter()
    @Volatile
    private var imageInput: GlTexture? = null

    /**
     * Switches to the still texture. The queued runnable recreates the texture and releases the
     * video SurfaceTexture and Surface on the GL thread at the next onSurfaceChanged.
     */
    fun setImageInput(gpuImage: GlTexture) {
        imageInput = gpuImage
        sourceType = 1
        pendingRunnables.add(Runnable {
            gpuImage.recreate()
            surfaceTexture.release()
            surface.release()
        })
    }

    fun getInputSurface(): Surface {
        sourceType = 0
        return surface
    }

    /**
     * "color" drops any blur and sets the clear color in the 0..1 range: a channel of 128 becomes
     * 128/255, about 0.502. "blur" builds new filters at full view size. Any other type only
     * triggers a redraw for images.
     */
    fun applyBackground(type: String, data: Int) {
        when (type) {
            "color" -> {
                queueEvent {
                    blurFilter?.destroy()
                    blurFilter = null
                    bgFilter?.destroy()
                    bgFilter = null

                    bgR = android.graphics.Color.red(data) / 255f
                    bgG = android.graphics.Color.green(data) / 255f
                    bgB = android.graphics.Color.blue(data) / 255f
                }

            }
            "blur" -> {
                // Both filters are created here but initialized on the GL thread, because GL calls
                // need the context; they replace the old ones (destroyed) only once initialized.
                val newBgFilter = GpuFilter()
                val newBlurFilter = BlurFilter()
                newBlurFilter.setBlurSize(6.0f)


                queueEvent {
                    newBlurFilter.ensureInitialized()
                    newBlurFilter.onOutputSizeChanged(width, height)
                    newBgFilter.ensureInitialized()
                    newBgFilter.onOutputSizeChanged(width, height)
                    blurFilter?.destroy()
                    bgFilter?.destroy()
                    blurFilter = newBlurFilter
                    bgFilter = newBgFilter
                }
            }
        }
        if (sourceType == 1)
            requestRender()
    }

    @Volatile
    var bgR = 1f

    @Volatile
    var bgG = 1f

    @Volatile
    var bgB = 1f
    /**
     * Stores the current EGL context so the exporter can share its textures, then builds the
     * programs that need the now-current context.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        AppUtils.logDefault("status==onSurfaceCreated==")


        (mediaSaveUtil).setShareContext(EGL14.eglGetCurrentContext())
        renderFilter.setupProgram()
        mainFilter.ensureInitialized()
    }
    /**
     * Resizing is skipped for a zero size, but the pending runnables are drained either way.
     */
    override fun onSurfaceChanged(gl: GL10, newWidth: Int, newHeight: Int) {
        AppUtils.logDefault("status==onSurfaceChanged==$newWidth==$newHeight")

        if (newWidth > 0 && newHeight > 0) {
            if (!saveMode) {
                renderFilter.setSize(sampleWindowWidth, sampleWindowHeight)
                mainFilter.onOutputSizeChanged(windowWidth, windowHeight)
            }
        }
        while (pendingRunnables.size > 0) {
            pendingRunnables.poll()?.run()
        }
    }

    /**
     * The Surface and SurfaceTexture are released at once on the UI thread. GL resources are freed
     * by the queued event, and requestRender makes sure that event gets processed.
     */
    override fun onDetachedFromWindow() {
        surfaceTexture.release()
        surface.release()
        destroyed = true
        setPreserveEGLContextOnPause(false)
        queueEvent {
            imageInput?.destroy()
            commonFilter?.destroy()
            renderFilter.release()
            mainFilter.destroy()
        }
        requestRender()
        super.onDetachedFromWindow()
    }


    override fun onDrawFrame(gl: GL10) {
        if (!saveMode && !destroyed) {
            GLES30.glViewport(0, 0, width, height)



            // Alpha 0 leaves areas outside the window transparent unless the blurred background
            // covers them.
            GLES30.glClearColor(bgR, bgG, bgB, 0f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)

            drawFrame()
        }
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        requestRender()
    }


    var transformMatrix = FloatArray(16)

    @Volatile
    var frameTimeUs: Long = 0L
    /**
     * Gets a source texture, then passes it through the common filter and one effect. Each filter
     * that is ready replaces outputTextureId with its own output texture.
     */
    fun drawFrame() {
        val textureId: Int = when (sourceType) {
            0 -> {

                // updateTexImage must run on the GL thread before the transform matrix is read; it
                // latches the newest video frame.
                surfaceTexture.updateTexImage()
                surfaceTexture.getTransformMatrix(transformMatrix)
                mainFilter.setFrameTime(frameTimeUs)
                renderFilter.draw(transformMatrix, textureIds[0], vertexBuffer, texCoordBuffer)
            }
            1 -> {
                imageInput!!.getTextureId()
            }
            else -> {
                -1
            }
        }

        if (textureId != -1) {
            drawBlurBackground(textureId)


            var outputTextureId = textureId
            commonFilter?.apply {
                setFrameTime(frameTimeUs)
                if (isReady()) {
                    draw(-1, outputTextureId, outputTextureId, vertexBuffer, texCoordBuffer)
                    outputTextureId = getTexture()
                }
            }

            if (effectFilters.isNotEmpty()) {


                effects@ for (i in effectFilters.size - 1 downTo 0) {
                    val filter = effectFilters[i]
                    if (filter.getFrameTimes().isNotEmpty()) {
                        for (frameTimes in filter.getFrameTimes()) {
                            // A range is [start, end] in microseconds, and an end of
                            // Long.MIN_VALUE leaves it open. With [1_000_000, MIN_VALUE], a frame
                            // at 2_500_000 matches. If the matching filter isn't ready, the scan
                            // still stops, so no older effect is drawn.
                            if (frameTimeUs >= frameTimes[0] && (frameTimeUs <= frameTimes[1] || frameTimes[1] == Long.MIN_VALUE)) {
                                if (filter.isReady()) {

                                    filter.setFrameTime(frameTimeUs)

                                    filter.draw(
                                        -1, outputTextureId, outputTextureId,
                                        vertexBuffer, texCoordBuffer
                                    )
                                    outputTextureId = filter.getTexture()
                                }
                                // only the most recently added effect covering this frame time is drawn
                                break@effects
                            }
                        }
                    }
                }

            }

            // Only the final pass uses the window's offset and size, placing the result where the
            // user dragged it.
            GLES30.glViewport(startLeft, startBottom, windowWidth, windowHeight)
            mainFilter.draw(-1, outputTextureId, -1, vertexBuffer, texCoordBuffer)


        } else {
            AppUtils.logDefault("no texture")
        }
    }

    /**
     * Blurs the source across the whole view and draws it as the backdrop before the foreground.
     * bgFilter is assumed set because applyBackground sets both filters together.
     */
    fun drawBlurBackground(textureId: Int) {
        blurFilter?.also {
            GLES30.glClearColor(1f, 1f, 1f, 0f)
            GLES30.glViewport(0, 0, width, height)

            it.draw(-1, textureId, textureId, vertexBuffer, texCoordBuffer)
            bgFilter!!.draw(
                -1, it.getTexture(), -1, vertexBuffer,
                texCoordBuffer
            )
        }

    }


}
