package com.pelvenia.color.paint.filto.view

import android.content.Context
import android.util.AttributeSet
import app.display.util.DisplayMetricsUtil
import app.media.thumbnail.AppUtils
import com.google.android.exoplayer2.ui.PlayerView

/**
 * PlayerView that is never taller than 258 dp.
 */
class MaxHeightPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : PlayerView(context, attrs, defStyleAttr) {

    private val maxHeight = DisplayMetricsUtil.dpToPx(258F).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // All three modes get the same cap, so any requested height above maxHeight is cut down,
        // e.g. EXACTLY 400 dp becomes 258 dp; UNSPECIFIED carries no size and takes the cap.
        if (mode == MeasureSpec.EXACTLY && height > maxHeight) {
            height = maxHeight
        }
        if (mode == MeasureSpec.UNSPECIFIED) {
            height = maxHeight
        }
        if (mode == MeasureSpec.AT_MOST && height > maxHeight) {
            height = maxHeight
        }
        AppUtils.logDefault(msg = "height==$height==max==#$maxHeight")
        // The original mode is kept, except UNSPECIFIED, which becomes AT_MOST 258 dp.
        val newHeightSpec = MeasureSpec.makeMeasureSpec(height, if (mode == MeasureSpec.UNSPECIFIED) MeasureSpec.AT_MOST else mode)
        super.onMeasure(widthMeasureSpec, newHeightSpec)
    }
}
