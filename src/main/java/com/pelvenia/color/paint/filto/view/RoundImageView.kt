/*
 * Draws the image clipped to a rectangle with 4 dp rounded corners. onLayout rebuilds the clip
 * path at the view's current size. onDraw clips the canvas to that path around the normal drawing
 * and then restores it.
 */
package com.pelvenia.color.paint.filto.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.display.util.DisplayMetricsUtil
import kotlin.math.abs

class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val rectF = RectF()
    private val path = Path()
    private val cornerRadius = DisplayMetricsUtil.dpToPx(4F)

    override fun onDraw(canvas: Canvas) {
        // 裁剪
        canvas.save()
        canvas.clipPath(path)
        // 绘制
        super.onDraw(canvas)
        canvas.restore()
    }

    /**
     * Rebuilt on every layout so the corners follow size changes; the rect starts at 0,0 because
     * drawing uses the view's own coordinates.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // 设置 RectF 的范围
        rectF.set(0f, 0f, abs(right - left).toFloat(), abs(bottom - top).toFloat())
        // 设置 Path 的范围，以及造型。下面的方法是圆角。
        path.reset()
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW)
    }
}
