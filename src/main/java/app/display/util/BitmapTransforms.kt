/*
 * Extension helpers that flip or rotate a Bitmap by passing a Matrix to Bitmap.createBitmap with
 * filtering on, then recycle the source. If createBitmap hands back the same instance, nothing is
 * recycled. Callers must use only the returned bitmap, because the receiver may now be recycled.
 */
package app.display.util

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapTransforms {

    /**
     * 垂直翻转 Bitmap，并回收原始 Bitmap。
     */
    @JvmStatic
    fun Bitmap.flipVertical(): Bitmap {
        val matrix = Matrix()
        matrix.postScale(1f, -1f)
        val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        if (bitmap != null) {
            if (this != bitmap && !isRecycled) {
                recycle()
            }
            return bitmap
        }
        return this
    }

    /**
     * 旋转 Bitmap，并回收原始 Bitmap。
     */
    @JvmStatic
    fun Bitmap.rotate(degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())

        val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        if (bitmap != null) {
            if (this != bitmap && !isRecycled) {
                recycle()
            }
            return bitmap
        }
        return this
    }
}
