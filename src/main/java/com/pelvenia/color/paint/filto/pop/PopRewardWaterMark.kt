/*
 * Shows a full-screen popup whose message depends on a type string and whose action button hands
 * that same string back to the host. show stores the type and picks the text. The action button
 * passes the type to a host that implements PathListener, and the other button dismisses. While
 * the reward loads, the host switches the button between loading, retry and watch-video states.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvenia.color.paint.filto.activity.ActivityMediaEdit
import app.callback.PathListener
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

/**
 * Full-screen popup that offers a reward video; clicks on the action button are forwarded to the
 * hosting Context when it implements PathListener.
 */
class PopRewardWaterMark(mContext: Context) : PopupWindow(mContext), View.OnClickListener, PopupWindow.OnDismissListener {

    private val context = mContext
    /**
     * Set by show and handed back unchanged on an action click; it keeps the last type across
     * dismissals.
     */
    private var rewardType: String = ""
    private val actionButton: TextView
    private val contentText: TextView
    private val progressBar: ProgressBar

    init {
        val pop = LayoutInflater.from(mContext).inflate(R.layout.pop_reward_water_mark, null)
        actionButton = pop.findViewById<TextView>(R.id.tv_reward_action)
        pop.findViewById<View>(R.id.tv_reward_later).setOnClickListener(this)
        actionButton.setOnClickListener(this)
        contentText = pop.findViewById(R.id.tv_reward_content)
        progressBar = pop.findViewById(R.id.pb_reward)
        contentView = pop
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.anim_popupWindow
        setOnDismissListener(this)
        setBackgroundDrawable(null)
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    fun isProgressShowing(): Boolean {
        return progressBar.visibility == View.VISIBLE
    }

    fun show(type: String, parent: View) {
        rewardType = type
        // Only these two types change the message; any other type keeps the text left by the
        // previous show, or the layout's own text on the first one.
        when (type) {
            "save" -> contentText.text = context.getString(R.string.edit_pro_hint_reward)
            "waterMark" -> contentText.text = context.getString(R.string.reward_water_mark)
        }
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
    }

    fun showLoading() {
        // The label stays empty while the progress bar is visible; showRetry or showWatchVideoHint
        // puts a label back.
        actionButton.text = ""
        progressBar.visibility = View.VISIBLE
    }

    fun showWatchVideoHint() {
        actionButton.text = context.getString(R.string.watch_video)
    }

    fun showRetry() {
        hideProgress()
        actionButton.text = context.getString(R.string.try_again)
    }

    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            // When the host does not implement PathListener, the click is only tracked and the
            // popup stays open.
            R.id.tv_reward_action -> {
                (context as? PathListener)?.onPathSelected(rewardType)
            }
            R.id.tv_reward_later -> {
                dismiss()
            }
        }
    }

    /**
     * Runs on every dismissal, from the later button or from outside, so the next show starts with
     * no progress bar and the watch-video label.
     */
    override fun onDismiss() {
        hideProgress()
        showWatchVideoHint()
        (context as? ActivityMediaEdit)?.onRewardPopDismiss()
    }
}
