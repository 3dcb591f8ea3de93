/*
 * Draws a download-progress overlay: a translucent dark rounded rectangle filling the view, a
 * faint white ring in the centre, and a white round-capped arc that grows clockwise from the top
 * as `progress` rises. Setting `progress` stores a sweep angle and schedules a redraw, and
 * `onDraw` reads that angle on the next frame. The corner radius and the background rectangle are
 * filled in on the first draw.
 */
package com.pelvenia.color.paint.filto.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.display.util.DisplayMetricsUtil
import com.video.editor.filto.cn.R

class ViewFilterDownLoad @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Stored as the sweep angle in degrees; callers pass a fraction in 0..1
    var progress = 0f
        set(value) {
            // For example, 0.25 becomes a 90-degree sweep, a quarter of the ring.
            field = 360 * value
            // postInvalidate can be called from any thread, so progress updates need not run on
            // the UI thread.
            postInvalidate()
        }
    private val roundRectPaint by lazy {
        Paint().apply {
            color = Color.parseColor("#B31F1F1F")
            isDither = true
            isAntiAlias = true
            style = Paint.Style.FILL
        }
    }
    private val circlePaint by lazy {
        Paint().apply {
            color = Color.WHITE
            alpha = (0.2 * 255).toInt()
            strokeWidth = DisplayMetricsUtil.dpToPx(4f)
            isDither = true
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
    }
    private val progressPaint by lazy {
        Paint().apply {
            color = Color.WHITE
            strokeWidth = DisplayMetricsUtil.dpToPx(4f)
            isDither = true
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }
    }


    var roundRect = RectF()

    var roundRadius = 0f

    var circleRadius = DisplayMetricsUtil.dpToPx(11f)
    var oval = RectF()



    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A radius of 0 means "not yet loaded", so the dimension resource is read on the first
        // draw, or again whenever a caller resets the radius to 0.
        if (roundRadius == 0f) {
            roundRadius = context.resources.getDimension(R.dimen.filter_child_corner_radius)
        }
        // The bounds are taken from the view size only while the rect is empty, so a later size
        // change keeps the first bounds until a caller clears roundRect.
        if (roundRect.isEmpty) {
            roundRect.set(0f, 0f, width.toFloat(), height.toFloat())
        }
        canvas.drawRoundRect(roundRect,roundRadius,roundRadius, roundRectPaint)
        canvas.drawCircle(width / 2f, height / 2f, circleRadius, circlePaint)
        // Recomputed on every draw so the arc stays centred; with a 22 px radius on a 100×100 view
        // the oval spans 28 to 72 on both axes.
        oval.set(
                width / 2f - circleRadius,
                height / 2f - circleRadius,
                width / 2f + circleRadius,
                height / 2f + circleRadius
        )
        // A start of -90 is twelve o'clock and a positive sweep runs clockwise; useCenter false
        // draws only the stroked arc, not a pie slice.
        canvas.drawArc(oval, -90f, progress, false, progressPaint)

    }
}
