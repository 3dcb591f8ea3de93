package app.video.export.egl

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

/**
 * One EGL display, OpenGL ES 3 context and surface, made current on the calling thread. The context
 * shares its textures and programs with the given one (the preview's), so the editor's filters draw
 * in it. The surface is a pbuffer, or a window surface on [createSurface]'s window (an encoder's
 * input Surface).
 */
class EglEnvironment {
    var display: EGLDisplay? = null
        private set
    var surface: EGLSurface? = null
        private set
    private var context: EGLContext? = null

    /** Returns the current surface, or EGL_NO_SURFACE when a step fails. */
    fun createSurface(
        attributes: EglAttributes, shareContext: EGLContext?, chooser: EglConfigChooser,
        width: Int, height: Int, window: Any? = null
    ): EGLSurface? {
        // The display is stored before it is initialized, so destroy can terminate it even when a
        // later step fails.
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        this.display = display
        val version = IntArray(2)
        // The version array takes the major version at index 0 and the minor version at index 1.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return EGL14.EGL_NO_SURFACE
        }
        // A window surface needs the recordable window config, and a pbuffer needs the pbuffer
        // config.
        val config = chooser.chooseConfig(display, attributes, window != null) ?: return EGL14.EGL_NO_SURFACE
        // Client version 3 matches the ES3 renderable bit that the config asked for.
        context = EGL14.eglCreateContext(
            display, config, shareContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0
        )
        if (context == EGL14.EGL_NO_CONTEXT) {
            return EGL14.EGL_NO_SURFACE
        }
        // Only the pbuffer uses width and height; a window surface takes its size from the window.
        surface = if (window == null) {
            EGL14.eglCreatePbufferSurface(
                display, config, intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
            )
        } else {
            EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        }
        // The surface serves as both draw and read surface.
        if (surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return EGL14.EGL_NO_SURFACE
        }
        return surface
    }

    /** Releases the surface and the context from this thread; safe after a failed [createSurface]. */
    fun destroy(display: EGLDisplay?, surface: EGLSurface?) {
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return
        }
        // Unbinding first means the destroy calls take effect now; for a current surface or
        // context they would be deferred.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface)
        }
        if (context != null && context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context)
        }
        // Releases this thread's EGL state before the display is terminated.
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        context = null
        this.surface = null
        this.display = null
    }
}
