/*
 * Holds stateless Android helpers: a foreground check, per-item cache and export paths, clipboard
 * and URL intents, aspect-fit rectangle math, MIME lookup by suffix and immersive system-UI flags.
 * getFilterFilePath builds on getContentCacheDir, which reads the cache folder from the ZApp
 * singleton. Most failures are swallowed, so callers get a default result instead of an error.
 */
package app.media.thumbnail

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Size
import android.view.View
import android.view.Window
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.Content
import com.video.editor.filto.cn.R
import java.io.File
import kotlin.math.min

object AppUtils {

    // Logging is disabled; messages are dropped.
    @JvmStatic
    @JvmOverloads
    fun logDefault(msg: Any, tag: String = "CJY==") {
    }

    /**
     * True only when a process whose name exactly equals the package name is in the foreground; a
     * null list or no match gives false.
     */
    fun isAppInForeground(context: Context): Boolean {
        val activityManager =
            context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.applicationContext.packageName
        val runningAppProcesses = activityManager.runningAppProcesses
        if (runningAppProcesses != null) {
            val it = runningAppProcesses.iterator()
            while (it.hasNext()) {
                val appProcess = it.next()
                if (appProcess.processName == packageName
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun getContentCacheDir(item: Content): String {
        val appCacheDir = ZApp.instance.cacheDir
        var parent = appCacheDir.absolutePath + File.separator + item.parentName
        // Local resources get cacheDir/parentName/name, with no suffix and nothing created on
        // disk.
        if (item.isLocalRes) {
            return parent + File.separator + item.name
        }
        // Otherwise the parent folder is made with a single-level mkdir and _res is appended:
        // parentName fx and name warm give <cache>/fx/warm_res, and that last folder itself is not
        // created.
        parent = File(parent).apply {
            if (!exists()) {
                this.mkdir()
            }
        }.absolutePath + File.separator + item.name

        return parent + "_res"
    }

    @JvmStatic
    fun getFiltoFilePath(context: Context, fileName: String): String {
        var path: String

        // From Android 11 the app's own Pictures/Filto folder is used, before that a filto folder
        // at the storage root; the folder is created if missing, but the file is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Filto").absolutePath
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            path += File.separator + fileName
        } else {
            // The doubled separator in this string is collapsed by File, which is why the result
            // is built from parent.absolutePath.
            path = Environment.getExternalStorageDirectory().absolutePath + File.separator +
                    "${File.separator}filto"
            val parent = File(path)
            if (!parent.exists()) {
                parent.mkdirs()
            }
            path = parent.absolutePath + File.separator + fileName
        }
        return path
    }

    @JvmStatic
    fun copyTestTag(context: Context) {
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val cData = ClipData.newPlainText("Label", context.getString(R.string.test_tag))
            cm.setPrimaryClip(cData)
        } catch (e: Exception) {
            logDefault(msg = "copy tag error ${e.message}")
        }


    }

    /**
     * Scales the original size by the smaller ratio so it fits inside without distortion, then
     * centers it: 200x100 into 100x100 gives ratio 0.5, size 100x50 and dy 25, so RectF(0, 25,
     * 100, 75). Offsets use only width and height, so the result starts at 0,0, not at
     * insideRect's left and top.
     */
    @JvmStatic
    fun fitRect(
        originalWidth: Float,
        originalHeight: Float,
        insideRect: RectF
    ): RectF {
        val wRatio = insideRect.width() / originalWidth
        val hRatio = insideRect.height() / originalHeight

        // An exact fit returns the same insideRect instance, not a copy.
        if (wRatio == 1f && hRatio == 1f) {
            return insideRect
        }

        val ratio = min(wRatio, hRatio)
        val dw = originalWidth * ratio
        val dh = originalHeight * ratio

        val dx = (insideRect.width() - dw) / 2
        val dy = (insideRect.height() - dh) / 2

        return RectF(dx, dy, dw + dx, dh + dy)
    }

    /**
     * Same fit-and-center math as fitRect, with the dimensions taken from an integer Size.
     */
    @JvmStatic
    fun fitRectToSize(
        originalSize: Size,
        insideRect: RectF
    ): RectF {
        val originalWidth = originalSize.width.toFloat()
        val originalHeight = originalSize.height.toFloat()
        val wRatio = insideRect.width() / originalWidth
        val hRatio = insideRect.height() / originalHeight

        if (wRatio == 1f && hRatio == 1f) {
            return insideRect
        }

        val ratio = min(wRatio, hRatio)
        val dw = originalWidth * ratio
        val dh = originalHeight * ratio

        val dx = (insideRect.width() - dw) / 2
        val dy = (insideRect.height() - dh) / 2

        return RectF(dx, dy, dw + dx, dh + dy)
    }

    /**
     * NEW_TASK allows starting from a non-Activity context; if nothing can open the URL, the
     * exception is dropped.
     */
    fun openUrl(url: String, context: Context) {
        try {
            val sendIntent = Intent(Intent.ACTION_VIEW)
            sendIntent.data = Uri.parse(url)
            sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(sendIntent)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun getFilterFilePath(item: Content): String {
        return getContentCacheDir(item) + File.separator + "filter.json"
    }

    /**
     * Suffix checks are case-sensitive and ignore the dot, so clip.MP4 gives an empty string;
     * null, empty and unknown paths also give one.
     */
    @JvmStatic
    fun getMimeType(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        if (path.endsWith("mp4")) {
            return "video/mp4"
        }
        if (path.endsWith("png")) {
            return "image/png"
        }
        if (path.endsWith("jpg")) {
            return "image/jpeg"
        }
        if (path.endsWith("jpeg")) {
            return "image/jpeg"
        }
        return ""
    }

    fun hideSystemUi(activity: Activity) {
        activity.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    /**
     * Same flags as the Activity overload; a null window makes this a no-op.
     */
    fun hideSystemUi(window: Window?) {
        window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

}
