/*
 * Full-screen save-progress overlay: the host calls show, then feeds setProgress values from 0 to
 * 1, which drive both the ViewMediaSave view and a percent label. Reaching exactly 1 plays the
 * completion animation, fades the label, and dismisses after a delay, resetting the view. Cancel
 * taps go to the host context if it is a MediaSaveListener.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.callback.MediaSaveListener
import com.pelvenia.color.paint.filto.view.ViewMediaSave
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker
import kotlin.math.roundToInt

class PopMediaSave(context: Context) : PopupWindow(context) {
    lateinit var mediaSaveView: ViewMediaSave
        private set
    lateinit var progressText: TextView
        private set
    
    init {
        setBackgroundDrawable(null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_save_progress, null)
        
        val cancelButton = contentView.findViewById<View>(R.id.tv_save_cancel)
        cancelButton.setOnClickListener(CancelClickListener(context))
        
        isClippingEnabled = false
        progressText = contentView.findViewById<TextView>(R.id.tv_save_progress)
        mediaSaveView = contentView.findViewById<ViewMediaSave>(R.id.v_media_save)
        animationStyle = R.style.anim_popupWindow
    }
    
    fun setProgress(progress: Float) {
        // The label value is rounded and capped at 100: 0.456 gives 46%, 1.2 gives 100%, while the
        // view still gets the raw value.
        val percent = minOf(100, (100 * progress).roundToInt())
        mediaSaveView.setProgressPercent(progress)
        progressText.text = String.format("%s", "$percent%")
        
        if (progress == 1f) {
            mediaSaveView.playCompleteAnim(200L)
            progressText.animate().alpha(0f).setDuration(200L).start()
            // The delay covers the 200ms fade, the view's own animation time, and 500ms more
            // before closing.
            progressText.postDelayed({
                dismiss()
                mediaSaveView.reset()
            }, 200 + mediaSaveView.animDuration + 500)
        }
    }
    
    fun show(anchor: View?) {
        if (anchor != null) {
            // Resets the view and the label, including alpha faded out by a previous completion,
            // so a reused popup starts from 0%.
            mediaSaveView.setProgressPercent(0f)
            progressText.text = String.format("%s", "0%")
            progressText.alpha = 1f
            showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        }
    }
    
    class CancelClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(v: View) {
            ClickTracker.trackViewClick(v)
            if (context is MediaSaveListener) {
                context.onSaveCancel()
            }
        }
    }
}
