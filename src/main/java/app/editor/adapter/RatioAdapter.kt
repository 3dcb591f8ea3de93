/*
 * Lays out aspect-ratio choices as cells whose shape follows each ratio and highlights the one at
 * selectedIndex. Every cell starts 66dp tall and height × ratio wide. A cell wider than 70dp is
 * clamped to 70dp and its height is reduced so the shape keeps its ratio. The outer container
 * keeps the full height, so shrunken cells still line up in the row.
 */
package app.editor.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.display.util.DisplayMetricsUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvenia.color.paint.filto.bean.BeanRatio
import com.video.editor.filto.cn.R

class RatioAdapter(layoutResId: Int = R.layout.adapter_ratio, data: MutableList<BeanRatio>? = null) :
    BaseQuickAdapter<BeanRatio, BaseViewHolder>(layoutResId, data) {
    /**
     * Both limits are converted from dp to pixels once, when the adapter is created.
     */
    private val maxWidth: Float = DisplayMetricsUtil.dpToPx(70.0f)
    private val itemHeight: Float = DisplayMetricsUtil.dpToPx(66.0f)
    var selectedIndex: Int = 0


    override fun convert(holder: BaseViewHolder, item: BeanRatio) {
        val pos = holder.bindingAdapterPosition
        val tvRatio = holder.getView<TextView>(R.id.tv_ratio)
        val ivRatio = holder.getView<ImageView>(R.id.iv_ratio)
        val rlRatio = holder.getView<RelativeLayout>(R.id.rl_ratio)
        val rlRatioContainer = holder.getView<View>(R.id.rl_ratio_container)
        rlRatio.layoutParams.height = itemHeight.toInt()
        rlRatioContainer.layoutParams.height = itemHeight.toInt()
        // For a ratio of 16/9, 66dp gives about 117dp, which is over 70dp, so the width becomes
        // 70dp and the height about 39dp. For 9/16 the width is about 37dp and the height stays
        // 66dp.
        var calcWidth = (rlRatio.layoutParams.height * item.ratio).toInt()
        // Clamp the width and shrink the height so the ratio is kept
        if (calcWidth > maxWidth) {
            calcWidth = maxWidth.toInt()
            val calcHeight = (calcWidth / item.ratio).toInt()
            rlRatio.layoutParams.height = calcHeight
        }
        rlRatio.layoutParams.width = calcWidth
        rlRatioContainer.layoutParams.width = calcWidth
        // The selected cell gets black text and the selected image. Other cells get white text at
        // alpha 155 and the unselected image. If imageSelRes is -1, no image is shown.
        if (pos == selectedIndex) {
            tvRatio.setTextColor(Color.BLACK)
            if (item.imageSelRes != -1) {
                ivRatio.visibility = View.VISIBLE
                ivRatio.setImageResource(item.imageSelRes)
            } else {
                ivRatio.visibility = View.GONE
            }
            rlRatio.isSelected = true
        } else {
            tvRatio.setTextColor(Color.argb(155, 255, 255, 255))
            if (item.imageSelRes != -1) {
                ivRatio.visibility = View.VISIBLE
                ivRatio.setImageResource(item.imageUnSelRes)
            } else {
                ivRatio.visibility = View.GONE
            }
            rlRatio.isSelected = false
        }
        // The last entry is labelled with a screen size instead of a ratio
        if (pos == data.size - 1) {
            tvRatio.text = "5.8\""
        } else {
            tvRatio.text = item.ratioStr
        }
    }
}
