/*
 * Keeps the clip as two pixel offsets inside the thumbnail strip, which has a handle-wide margin
 * on each side. It turns those offsets into times only when reporting, as ms = px / strip width ×
 * duration. On down, a touch picks a handle; on move, that handle follows the finger while keeping
 * a one-handle minimum gap; on up or cancel, the final times are reported. Thumbnails arrive one
 * slot at a time and are drawn by index.
 */
package com.pelvenia.color.paint.filto.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.display.util.DisplayMetricsUtil
import com.pelvenia.color.paint.filto.bean.VideoThumbnailFrame

/**
 * Trim strip: the video's thumbnails between two drag handles. The handles choose the clip
 * (times in ms of a duration set by [setMediaDuration]); the parts outside it are dimmed and a line
 * marks the playback position.
 */
class ViewMediaClip @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface ClipTouchListener {
        fun onTouchStart()
        /**
         * Start and end are in ms. The translations are pixels: the left handle's offset from the
         * strip start and the right handle's distance from the strip end.
         */
        fun onClipMoving(start: Float, end: Float, startTranslation: Float, endTranslation: Float)
        /**
         * Also sent on ACTION_CANCEL, with the handles wherever the gesture left them.
         */
        fun onTouchEnd(start: Float, end: Float)
    }

    /** The handle drawn left of the clip; the right one is the same bitmap. */
    val borderLeftBitmap: Bitmap by lazy {
        // Sized 16 × 56 dp but stretched to the view height in onDraw; its width is the margin on
        // both sides of the strip.
        Bitmap.createBitmap(DisplayMetricsUtil.dpToPx(16f).toInt(), DisplayMetricsUtil.dpToPx(56f).toInt(), Bitmap.Config.ARGB_8888).apply {
            val c = Canvas(this)
            c.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), width / 4f, width / 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HANDLE_COLOR })
            // White grip bar over the middle 16% of the width and 30% of the height.
            c.drawRect(width * 0.42f, height * 0.35f, width * 0.58f, height * 0.65f, Paint().apply { color = Color.WHITE })
        }
    }

    /** Height of the frame lines above and below the thumbnails. */
    val frameVerticalOffset: Float = DisplayMetricsUtil.dpToPx(2f)

    /**
     * Maps thumbnail index to bitmap. An index with no bitmap leaves its slot empty, and a
     * repeated index replaces the older bitmap.
     */
    private val frames = HashMap<Int, Bitmap>()
    private var frameCount = 8
    private var duration = 0L
    // handle positions in px within the thumbnail strip, 0..stripWidth
    private var leftPx = 0f
    /**
     * -1 until the first size change, which then sets it to the full strip width.
     */
    private var rightPx = -1f
    private var playPosition = -1f
    /**
     * 0 means no drag, 1 the left handle, 2 the right handle.
     */
    private var dragging = 0
    private var listener: ClipTouchListener? = null

    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = HANDLE_COLOR }
    private val shadePaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val linePaint = Paint().apply { color = Color.WHITE; strokeWidth = DisplayMetricsUtil.dpToPx(2f) }
    private val rect = RectF()

    private val border get() = borderLeftBitmap.width.toFloat()
    /**
     * Never negative; for example, a 1080 px view with 48 px handles gives a 984 px strip.
     */
    private val stripWidth get() = (width - border * 2).coerceAtLeast(0f)

    fun setIOnClipViewTouchListener(l: ClipTouchListener) {
        listener = l
    }

    fun setMediaDuration(d: Long) {
        duration = d
        leftPx = 0f
        // Both handles return to the strip ends, so the whole duration is selected.
        rightPx = stripWidth
        invalidate()
    }

    fun setThumbnailFrame(frame: VideoThumbnailFrame) {
        if (frame.flag > 0) frameCount = frame.flag
        frame.frame?.let { frames[frame.position] = it }
        invalidate()
    }

    /** The playback position in ms; -1 hides the line (playback is before the clip). */
    fun setClipPathWayRectLeft(pos: Float) {
        playPosition = pos
        invalidate()
    }

    /**
     * For example, with an 800 px strip and a 10000 ms duration, px 200 gives 2500 ms; a
     * zero-width strip gives 0.
     */
    private fun timeAt(px: Float) = if (stripWidth > 0) px / stripWidth * duration else 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Pulls the right handle back inside a strip that shrank, or onto the strip end if it was
        // never set.
        if (rightPx < 0 || rightPx > stripWidth) rightPx = stripWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = frameVerticalOffset
        val bottom = height - frameVerticalOffset
        // For example, an 800 px strip in 8 slots gives 100 px per slot, so index 3 covers 300 to
        // 400 px past the left margin.
        val slot = stripWidth / frameCount
        for ((index, bitmap) in frames) {
            rect.set(border + index * slot, top, border + (index + 1) * slot, bottom)
            canvas.drawBitmap(bitmap, null, rect, null)
        }
        val start = border + leftPx
        val end = border + rightPx
        canvas.drawRect(border, top, start, bottom, shadePaint)
        canvas.drawRect(end, top, width - border, bottom, shadePaint)
        canvas.drawRect(start, 0f, end, top, handlePaint)
        canvas.drawRect(start, bottom, end, height.toFloat(), handlePaint)
        // The left handle sits just outside the clip start, inside the margin when leftPx is 0;
        // the right handle sits just outside the clip end.
        rect.set(leftPx, 0f, start, height.toFloat())
        canvas.drawBitmap(borderLeftBitmap, null, rect, null)
        rect.set(end, 0f, end + border, height.toFloat())
        canvas.drawBitmap(borderLeftBitmap, null, rect, null)
        if (playPosition >= 0 && duration > 0) {
            val x = border + playPosition / duration * stripWidth
            canvas.drawLine(x, 0f, x, height.toFloat(), linePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // a handle is grabbed within one handle width of it
                val x = event.x - border
                dragging = when {
                    // In strip coordinates the left handle's centre is leftPx - border/2 and the
                    // right handle's is rightPx + border/2. The left handle is tested first, so it
                    // wins where the two ranges overlap.
                    Math.abs(x - leftPx + border / 2) <= border -> 1
                    Math.abs(x - rightPx - border / 2) <= border -> 2
                    else -> 0
                }
                // Returning false means the rest of this gesture is not delivered to the view.
                if (dragging == 0) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onTouchStart()
            }
            MotionEvent.ACTION_MOVE -> {
                // Adding or subtracting half a border keeps the finger on the handle centre; with
                // 48 px handles and rightPx at 500, the left handle stops at 452.
                val x = event.x - border
                // the clip keeps at least one handle width
                if (dragging == 1) leftPx = (x + border / 2).coerceIn(0f, rightPx - border)
                else if (dragging == 2) rightPx = (x - border / 2).coerceIn(leftPx + border, stripWidth)
                listener?.onClipMoving(timeAt(leftPx), timeAt(rightPx), leftPx, stripWidth - rightPx)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = 0
                listener?.onTouchEnd(timeAt(leftPx), timeAt(rightPx))
            }
        }
        return true
    }

    companion object {
        /**
         * Shared by the handle bitmap and the bars joining the handles.
         */
        private val HANDLE_COLOR = Color.parseColor("#FFC83C")
    }
}
