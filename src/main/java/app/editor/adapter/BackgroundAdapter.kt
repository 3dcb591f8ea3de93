/*
 * Shows each background choice either as a solid color swatch or as a blurred preview of a media
 * image, and marks the chosen one. convert first picks the frame drawable, then sets the selected
 * state by comparing the cell's bound position with selectedPosition, and last switches between
 * the color view and the image view. Changing selectedPosition only affects cells bound after the
 * change.
 */
package app.editor.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvenia.color.paint.filto.bean.BeanBg
import com.pelvenia.color.paint.filto.glideTransform.BlurTransformation
import com.video.editor.filto.cn.R

class BackgroundAdapter(layoutResId: Int = R.layout.adapter_bg, data: MutableList<BeanBg>? = null) :
    BaseQuickAdapter<BeanBg, BaseViewHolder>(layoutResId, data) {
    /**
     * Starts at 1, so the second item shows as selected until this is changed.
     */
    var selectedPosition: Int = 1

    override fun convert(holder: BaseViewHolder, item: BeanBg) {
        val vColorBg = holder.getView<View>(R.id.v_bg)
        val ivBlurImage = holder.getView<ImageView>(R.id.iv_blur_bg)
        val position = holder.bindingAdapterPosition
        val ivWidth = ivBlurImage.layoutParams.width
        val ivHeight = ivBlurImage.layoutParams.height
        val flBg = holder.getView<View>(R.id.fl_bg)
        // With no media and an empty color, neither the frame nor the swatch color is set here, so
        // the cell keeps what the recycled view last had.
        if (item.mediaUri == null) {
            if (item.color.isNotEmpty()) {
                // A white swatch gets the gray frame so it stays visible
                flBg.setBackgroundResource(
                    if (item.color.equals("FFFFFF", ignoreCase = true)) {
                        R.drawable.bg_bg_gray_selector
                    } else {
                        R.drawable.bg_bg_selector
                    }
                )
            }
        } else {
            flBg.setBackgroundResource(R.drawable.bg_bg_selector)
        }
        // The frame selector drawables use this flag to show their selected look.
        flBg.isSelected = position == selectedPosition
        if (item.mediaUri == null) {
            vColorBg.visibility = View.VISIBLE
            ivBlurImage.visibility = View.GONE
            if (item.color.isNotEmpty()) {
                val background = vColorBg.background
                if (background is GradientDrawable) {
                    // Colors are stored without the '#', so "FF0000" becomes "#FF0000". parseColor
                    // throws IllegalArgumentException on a string it cannot read.
                    background.setColor(Color.parseColor("#" + item.color))
                }
            }
        } else {
            vColorBg.visibility = View.GONE
            ivBlurImage.visibility = View.VISIBLE
            // The decoded image is sized to the ImageView's layout width and height, then blurred
            // before it is shown.
            Glide.with(vColorBg.context)
                .load(item.mediaUri)
                .override(ivWidth, ivHeight)
                .transform(BlurTransformation(vColorBg.context, 8, 1))
                .into(ivBlurImage)
        }
    }
}
