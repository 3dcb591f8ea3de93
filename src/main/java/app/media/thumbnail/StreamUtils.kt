package app.media.thumbnail

import java.io.Closeable

object StreamUtils {

    /** Closes each non-null stream, ignoring failures. */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        for (c in closeables) {
            try {
                c?.close()
            } catch (ignored: Exception) {
            }
        }
    }
}
