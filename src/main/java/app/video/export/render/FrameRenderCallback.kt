package app.video.export.render

/**
 * Draws the frames of an export. Every call comes on the transcoder's GL thread, with its EGL
 * context current: [onInit] once, [onSurfaceChanged] with the output size and its scale from the
 * canvas size, [onDrawFrame] per decoded frame (SurfaceTexture matrix, OES texture, source time
 * in µs), and [destroy] at the end.
 */
interface FrameRenderCallback {
    fun onInit()

    /**
     * Called with the output size; scale relates it to the canvas size.
     */
    fun onSurfaceChanged(width: Int, height: Int, scale: Float)

    /**
     * mtx transforms the coordinates of the OES texture textureId; timeUs is the source time in
     * µs.
     */
    fun onDrawFrame(mtx: FloatArray, textureId: Int, timeUs: Long)

    /**
     * The context is still current here, so GL objects can be deleted.
     */
    fun destroy()
}
