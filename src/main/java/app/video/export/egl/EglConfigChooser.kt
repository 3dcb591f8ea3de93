package app.video.export.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay

/**
 * Takes the first config of the display that matches the [EglAttributes], or null when none does.
 */
class EglConfigChooser {
    fun chooseConfig(display: EGLDisplay, attributes: EglAttributes, window: Boolean): EGLConfig? {
        // Only one config is asked for, and eglChooseConfig returns matches sorted best first.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // A call that succeeds can still report zero matches, so the count is checked as well.
        if (!EGL14.eglChooseConfig(display, attributes.toArray(window), 0, configs, 0, 1, count, 0) || count[0] < 1) {
            return null
        }
        return configs[0]
    }
}
