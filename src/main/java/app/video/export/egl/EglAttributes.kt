package app.video.export.egl

import android.opengl.EGL14
import android.opengl.EGLExt

/**
 * The EGL config asked for: RGBA 8888 for OpenGL ES 3, with [setDepthSize] bits of depth.
 */
class EglAttributes {
    /**
     * Read at each toArray call, so a change applies only to configs chosen afterwards.
     */
    private var depthSize = 16

    /**
     * The value goes to EGL_DEPTH_SIZE unchanged, with no range check.
     */
    fun setDepthSize(size: Int) {
        depthSize = size
    }

    /** The eglChooseConfig list; a window surface that feeds a video encoder must be recordable. */
    fun toArray(window: Boolean): IntArray = intArrayOf(
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, depthSize,
        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGL14.EGL_SURFACE_TYPE, if (window) EGL14.EGL_WINDOW_BIT else EGL14.EGL_PBUFFER_BIT
    ) + (if (window) intArrayOf(EGLExt.EGL_RECORDABLE_ANDROID, 1) else intArrayOf()) + EGL14.EGL_NONE
}
