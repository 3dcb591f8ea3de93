/*
 * Shows an endless horizontal carousel of five image and caption pairs that moves itself in small
 * steps. Each step scrolls 20 px over 500 ms at constant speed. The scroll listener starts the
 * next step whenever scrolling goes idle and stop is false, so a single kick from resumeScroll
 * starts a chain that runs on its own. A touch or pauseScroll sets stop, which ends the chain. The
 * adapter reports Int.MAX_VALUE items and wraps positions onto the five entries.
 */
package com.pelvenia.color.paint.filto.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.Glide
import app.display.util.DisplayMetricsUtil
import com.video.editor.filto.cn.R

class AutoScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Message 100 is the only kick; it starts one step, and the idle listener carries on from
     * there.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 100) {
                smoothScrollBy(20, 0, LinearInterpolator(), 500)
            }
        }
    }
    /**
     * Both lists are indexed with the same wrapped position, so they must stay the same length.
     */
    val imageList = ArrayList<Int>(6)
    val textList = ArrayList<String>(6)
    /**
     * 7 dp converted to pixels, because Glide's RoundedCorners takes a pixel radius.
     */
    val imageRoundCornerRadius = DisplayMetricsUtil.dpToPx(7F).toInt()
    /**
     * Until resumeScroll runs, nothing starts the chain, even though this starts false.
     */
    var stop = false

    init {
        imageList.add(R.drawable.filto_android100_65)
        imageList.add(R.drawable.filto_android100_66)
        imageList.add(R.drawable.filto_android100_67)
        imageList.add(R.drawable.filto_android100_68)
        imageList.add(R.drawable.filto_android100_69)
        textList.add(context.getString(R.string.sub_tv_1))
        textList.add(context.getString(R.string.sub_tv_2))
        textList.add(context.getString(R.string.sub_tv_3))
        textList.add(context.getString(R.string.sub_tv_4))
        textList.add(context.getString(R.string.sub_tv_5))
        adapter = LoopAdapter()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When a step ends the next one is started, which keeps the loop going until stop
                // is set.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isStop()) {
                    smoothScrollBy(20, 0, LinearInterpolator(), 500)
                }
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            // A touch clears queued steps and halts motion; stop is set first, so the idle state
            // this reaches starts no new step until resumeScroll.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                handler.removeCallbacksAndMessages(null)
                stop = true
                stopScroll()
            }
        }
        // The event still reaches RecyclerView, so the user can drag by hand. After release, stop
        // stays true and the carousel stays still until resumeScroll.
        return super.onTouchEvent(ev)
    }

    fun isStop(): Boolean {
        return stop
    }

    fun resumeScroll() {
        // The reset and the kick run later through post, not inside this call, so isStop can still
        // return true right after resumeScroll returns.
        post {
            stop = false
            handler.sendEmptyMessage(100)
        }
    }

    fun pauseScroll() {
        // stop is set before stopScroll, so the idle state that stopScroll reaches starts no new
        // step; then any pending message 100 is dropped.
        stop = true
        stopScroll()
        handler.removeCallbacksAndMessages(null)
    }

    inner class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.tv_sub_auto_scroll)
        private val imageView: ImageView = itemView.findViewById(R.id.iv_sub_auto_scroll)

        fun getImageView(): ImageView {
            return imageView
        }

        fun getTextView(): TextView {
            return textView
        }
    }

    inner class LoopAdapter : Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.adapter_autoscroll, parent, false)
            return ItemViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // Reports a near-endless count so the user never reaches an end in either normal use
            // or long auto-scrolling.
            return Int.MAX_VALUE
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Wraps the position onto the entries, e.g. 7 % 5 = 2 gives the third image and
            // caption. init fills imageList, so the divisor is 5, not zero.
            val p = position % imageList.size
            holder.getTextView().text = textList[p]
            // Images load through Glide with the pixel radius above, so each item's picture has
            // rounded corners.
            Glide.with(context).load(imageList[p]).transform(RoundedCorners(imageRoundCornerRadius)).into(holder.getImageView())
        }
    }
}
