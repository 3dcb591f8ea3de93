/*
 * Draws a track ring and an accent arc whose sweep is the clamped progress, then a tick revealed
 * by length as an animator drives its drawn share from 0 to 1. setProgressPercent and
 * playCompleteAnim only store a value and invalidate; onDraw rebuilds the tick path and its
 * partial segment on every frame. reset cancels the animator and clears both values.
 */
package com.pelvenia.color.paint.filto.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.display.util.DisplayMetricsUtil
import com.video.editor.filto.cn.R

/**
 * Save progress: a ring that fills clockwise from the top, then a tick drawn in by
 * [playCompleteAnim] over [animDuration] ms.
 */
class ViewMediaSave @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    val animDuration = 400L

    private var progress = 0f
    // Drawn share of the tick, 0..1.
    private var tick = 0f
    /**
     * Kept so that a new completion animation or a reset can cancel the running one.
     */
    private var animator: ValueAnimator? = null
    private val stroke = DisplayMetricsUtil.dpToPx(4f)
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.export_ring_track)
    }
    /**
     * Copies the track's stroke style and width, then adds round caps and the accent colour.
     */
    private val progressPaint = Paint(trackPaint).apply {
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.export_accent)
    }
    private val ring = RectF()
    private val tickPath = Path()
    private val tickPart = Path()
    private val measure = PathMeasure()

    /** [progress] is a fraction from 0 to 1. */
    fun setProgressPercent(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun playCompleteAnim(delayMs: Long) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = delayMs
            duration = animDuration
            addUpdateListener {
                tick = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun reset() {
        // Cancelling leaves tick at its last animated value, so it is zeroed below.
        animator?.cancel()
        progress = 0f
        tick = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by the stroke width so the stroke stays inside the view.
        ring.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(ring, 0f, 360f, false, trackPaint)
        // -90° starts at the top; for example, progress 0.25 sweeps 90° to the right side.
        canvas.drawArc(ring, -90f, 360f * progress, false, progressPaint)
        if (tick > 0f) {
            tickPath.reset()
            tickPath.moveTo(width * 0.3f, height * 0.52f)
            tickPath.lineTo(width * 0.45f, height * 0.66f)
            tickPath.lineTo(width * 0.72f, height * 0.38f)
            measure.setPath(tickPath, false)
            tickPart.reset()
            // For example, tick 0.5 draws the first half of the path's measured length, so the
            // tick grows from its short left stroke.
            measure.getSegment(0f, measure.length * tick, tickPart, true)
            canvas.drawPath(tickPart, progressPaint)
        }
    }
}
