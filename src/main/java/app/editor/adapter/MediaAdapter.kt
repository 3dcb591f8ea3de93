/*
 * Binds media picker cells that show either a media thumbnail or a native ad, chosen by each
 * item's beanType. Each bind method sets the visibility of the thumbnail, the duration label and
 * the ad holder, so a recycled cell does not carry over the other kind's views. Video cells also
 * show their duration as minutes and seconds. The adapter implements the library's LoadMoreModule.
 */
package app.editor.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import app.ads.core.AdManager
import app.display.util.DisplayMetricsUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelvenia.color.paint.filto.bean.MediaSource
import com.pelvenia.color.paint.filto.view.ViewNativeAdHolder
import com.video.editor.filto.cn.R
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MediaAdapter(
    layoutResId: Int = R.layout.adapter_mediasource,
    data: MutableList<MediaSource>? = null,
    private var thumbSize: Int = 0
) : BaseQuickAdapter<MediaSource, BaseViewHolder>(layoutResId, data), LoadMoreModule {
    /**
     * format treats a number as milliseconds, so a duration of 125000 is shown as "02:05".
     */
    private val durationFormat: SimpleDateFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply {
        // A duration, not a clock time: UTC keeps a half-hour time-zone offset out of the minutes.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // beanType decides whether the cell shows a media thumbnail or a native ad
    override fun convert(holder: BaseViewHolder, item: MediaSource) {
        // A beanType other than "normal" or "ad" binds nothing, and the cell keeps its recycled
        // content.
        when (item.beanType) {
            "normal" -> bindNormalHolder(holder, item)
            "ad" -> bindAdHolder(holder, item)
        }
    }

    private fun bindAdHolder(
        holder: BaseViewHolder,
        source: MediaSource
    ) {
        val ivThumb = holder.getView<ImageView>(R.id.iv_media_thumb)
        ivThumb.visibility = View.GONE
        val tvVideoDuration = holder.getView<TextView>(R.id.tv_video_duration)
        tvVideoDuration.visibility = View.GONE
        val flAdHolder = holder.getView<ViewNativeAdHolder>(R.id.fl_ad_holder)
        flAdHolder.visibility = View.VISIBLE
        // The ad is requested with a maximum width of 100dp, converted to pixels.
        val maxW: Float = DisplayMetricsUtil.dpToPx(100.0f)
        val ad = AdManager.getAlbumNativeAd(ivThumb.context, maxW)
        // When no ad is returned, the holder stays visible and no new ad is bound into it.
        ad?.apply { flAdHolder.bindAd("album", ad) }
    }

    private fun bindNormalHolder(
        holder: BaseViewHolder,
        source: MediaSource
    ) {
        val ivThumb = holder.getView<ImageView>(R.id.iv_media_thumb)
        ivThumb.visibility = View.VISIBLE
        // The thumbnail is loaded at thumbSize square, center-cropped, given rounded corners with
        // a 40px radius, and shown without a transition.
        Glide.with(ivThumb.context)
            .load(source.uri)
            .override(this.thumbSize, this.thumbSize)
            .transform(CenterCrop(), RoundedCorners(40))
            .dontAnimate()
            .into(ivThumb)
        val tvVideoDuration = holder.getView<TextView>(R.id.tv_video_duration)
        tvVideoDuration.visibility = View.VISIBLE
        // Only video items show a duration. All other types hide the label.
        if (source.type.equals("video", ignoreCase = true)) {
            tvVideoDuration.visibility = View.VISIBLE
            tvVideoDuration.text = durationFormat.format(source.duration)
        } else {
            tvVideoDuration.visibility = View.GONE
        }
        holder.getView<View>(R.id.fl_ad_holder).visibility = View.GONE
    }
}
