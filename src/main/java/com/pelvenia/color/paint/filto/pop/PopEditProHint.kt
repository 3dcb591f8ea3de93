/*
 * Shows a floating hint strip, inset 21dp from each side of the screen and 82dp tall, placed just
 * above a given y coordinate; taps on its subscribe area are tracked and then forwarded to
 * whatever listener is set.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import app.display.util.DisplayMetricsUtil
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker
import kotlin.math.roundToInt

class PopEditProHint(context: Context) : PopupWindow(context, null, 0, R.style.Transparent_PopWindow) {
    
    interface OnComponentClickListener {
        fun onComponentClick(view: View)
    }
    
    private val bottomMargin: Int
    /**
     * Read at tap time, so it can be set or replaced after construction; while null, taps are only
     * tracked.
     */
    var onPopComponentClickListener: OnComponentClickListener? = null
    var context: Context = context
        private set
    
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.pop_edit_pro, null)
        val subscription: View = view.findViewById(R.id.fl_edit_pro_sub_reward)
        val screenWidth = with(DisplayMetricsUtil) { context.getDeviceWidth() } - DisplayMetricsUtil.dpToPx(42f)
        width = screenWidth.toInt()
        height = DisplayMetricsUtil.dpToPx(82f).roundToInt()
        animationStyle = R.style.anim_popupWindow
        contentView = view
        bottomMargin = DisplayMetricsUtil.dpToPx(42f).toInt()
        subscription.setOnClickListener { v ->
            ClickTracker.trackViewClick(v)
            onPopComponentClickListener?.onComponentClick(v)
        }
    }
    
    fun showAbove(parent: View, x: Int, y: Int) {
        // The bottom edge sits bottomMargin above y: at density 2, y=1000 gives 1000-164-84 = 752
        // for the top.
        showAtLocation(parent, Gravity.NO_GRAVITY, 
            DisplayMetricsUtil.dpToPx(21f).toInt(),
            y - height - bottomMargin)
    }
}
