/*
 * Screen-size helpers built on display metrics, the platform display-cutout insets and reflective
 * vendor lookups. getRealScreenHeight ties these together: it takes the real display height, then
 * subtracts a notch height. It tries the platform cutout inset first and falls back to the vendor
 * checks only when that inset is 0. Every lookup swallows its failures and returns 0, so a missing
 * API reads as no notch rather than as an error.
 */
package app.display.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager

import androidx.fragment.app.Fragment

object DisplayMetricsUtil {

    /**
     * 获取设备屏幕高度
     */
    fun Context.getDeviceHeight(): Int = resources.displayMetrics.heightPixels

    /**
     * 获取设备屏幕宽度
     */
    fun Context.getDeviceWidth(): Int = resources.displayMetrics.widthPixels

    /**
     * 安全获取 Fragment 所在设备屏幕宽度
     */
    fun Fragment.getFragmentDeviceWidth(): Int =
        context?.getDeviceWidth() ?: 0

    /**
     * dp 转 px
     */
    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )

    /**
     * 获取屏幕系统刘海（Notch）顶部高度
     */
    fun Context.getCutoutTopInset(): Int {
        return try {
            // The cutout API needs API 28 or higher and an Activity window; every other case
            // returns 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                this is Activity
            ) {
                // rootWindowInsets stays null until the decor view is attached, so a call made
                // earlier yields 0.
                window.decorView.rootWindowInsets
                    ?.displayCutout
                    ?.takeIf { !it.boundingRects.isEmpty() } // 存在刘海
                    ?.safeInsetTop ?: 0
            } else {
                0
            }
        } catch (e: NoSuchMethodError) {
            0
        }
    }

    /**
     * 获取厂商刘海屏高度
     */
    fun Activity.getNotchHeight(): Int {
        val manufacturer = Build.MANUFACTURER
        if (manufacturer.isNullOrEmpty()) return 0

        // Only two vendor names are matched, ignoring case; every other device reports 0.
        return when {
            manufacturer.equals("HUAWEI", ignoreCase = true) ->
                getHuaweiNotchHeight()

            manufacturer.equals("xiaomi", ignoreCase = true) ->
                getXiaomiNotchHeight()

            else -> 0
        }
    }

    /**
     * 华为刘海屏高度
     */
    fun Activity.getHuaweiNotchHeight(): Int {
        return try {
            // Reflective call on a vendor utility class; invoke ignores its receiver for static
            // methods. Any missing class or method, or any failed call, lands in the catch and
            // gives 0.
            val clazz = classLoader
                .loadClass("com.huawei.android.util.HwNotchSizeUtil")

            val hasNotch = clazz.getMethod("hasNotchInScreen")
                .invoke(clazz) as? Boolean ?: false

            if (hasNotch) {
                // getNotchSize gives {width, height}; the height is the notch height.
                (clazz.getMethod("getNotchSize")
                    .invoke(clazz) as? IntArray)?.get(1) ?: 0
            } else {
                0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 小米刘海屏高度
     */
    fun Context.getXiaomiNotchHeight(): Int {
        return try {
            // Reads a system property through reflection. A value containing "1" counts as a
            // notch, and the notch height is then taken from the status bar height dimension.
            val clazz = classLoader.loadClass("android.os.SystemProperties")
            val result = clazz.getMethod("get", String::class.java)
                .invoke(clazz, "ro.miui.notch")

            if (result?.toString()?.contains("1") == true) {
                val resId = resources.getIdentifier(
                    "status_bar_height",
                    "dimen",
                    "android"
                )
                // getIdentifier returns 0 when the resource is absent, and that case also yields
                // 0.
                if (resId > 0) resources.getDimensionPixelSize(resId) else 0
            } else {
                0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 获取真实可用屏幕高度（已去除刘海）
     */
    fun Context.getRealScreenHeight(): Int {
        return try {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val display = wm?.defaultDisplay
            val point = Point()
            display?.getRealSize(point)

            // Example: real height 2340 with a cutout inset of 80 gives 2260. The vendor lookup
            // runs only when the inset is 0 and the context is an Activity.
            var notchHeight = getCutoutTopInset()
            if (notchHeight == 0 && this is Activity) {
                notchHeight = getNotchHeight()
            }

            // point.y stays 0 when no WindowManager or display was obtained, so the code falls
            // back to the display-metrics height.
            if (point.y == 0) {
                getDeviceHeight() - notchHeight
            } else {
                point.y - notchHeight
            }
        } catch (e: NoSuchMethodError) {
            // Only NoSuchMethodError is caught here, and this path returns the height without
            // subtracting any notch.
            getDeviceHeight()
        }
    }
}
