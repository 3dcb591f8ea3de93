/*
 * Hint popup sized to its content and placed so that its bottom edge lands at a given point.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.video.editor.filto.cn.R

/**
 * 特效长按提示弹窗
 */
class PopEffectHint(context: Context) : PopupWindow(context, null, 0, R.style.Transparent_Dialog) {
    
    var context: Context = context
        private set
    
    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_effect_long_press_hint, null)
        // Measures with unspecified specs so measuredHeight is known before the first show.
        contentView.measure(0, 0)
        animationStyle = R.style.anim_popupWindow
    }
    
    /**
     * 在指定位置显示
     */
    fun showAt(anchor: View?, x: Int, y: Int) {
        if (anchor != null) {
            val contentHeight = contentView.measuredHeight
            // Shifts up by the measured height: y=500 with a 120px hint puts the top at 380.
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y - contentHeight)
        }
    }
}
