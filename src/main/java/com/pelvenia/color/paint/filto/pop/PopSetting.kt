/*
 * Shows a full-screen settings popup whose rows each lead to one action: closing, sharing the app,
 * opening feedback, or opening one of three fixed web pages. Every click is tracked before the
 * action runs. The feedback popup is created lazily and shown over the host activity's window.
 * Dismissing this popup dismisses the feedback popup too.
 */
package com.pelvenia.color.paint.filto.pop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.media.thumbnail.AppUtils
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

class PopSetting(mContext: Context) : PopupWindow(mContext), View.OnClickListener, PopupWindow.OnDismissListener {

    private val context = mContext

    /**
     * Created on first read; onDismiss reads it, so the first dismissal builds it even when
     * feedback was never opened.
     */
    private val feedBackPopLazy = lazy { PopFeedBack(context) }
    private val feedBackPop: PopFeedBack
        get() = feedBackPopLazy.value

    init {
        val pop = LayoutInflater.from(context).inflate(R.layout.pop_setting, null)
        //init click
        pop.findViewById<View>(R.id.iv_setting_back).setOnClickListener(this)
        pop.findViewById<View>(R.id.tv_setting_share).setOnClickListener(this)
        pop.findViewById<View>(R.id.rl_setting_feedback).setOnClickListener(this)
        pop.findViewById<View>(R.id.rl_setting_terms_of_use).setOnClickListener(this)
        pop.findViewById<View>(R.id.rl_setting_privacy_policy).setOnClickListener(this)
        pop.findViewById<View>(R.id.rl_setting_copyright).setOnClickListener(this)

        val versionTv: TextView = pop.findViewById(R.id.tv_setting_version)
        // The version text is fixed here rather than read from the package info.
        versionTv.text = String.format("FILTO V%s", "1.0.2")

        contentView = pop
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.anim_pop_setting
        setBackgroundDrawable(null)
        setOnDismissListener(this)
    }

    fun show(parent: View) {
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
    }

    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            R.id.iv_setting_back -> dismiss()
            R.id.tv_setting_share -> share()
            R.id.rl_setting_feedback -> {
                // Only an Activity has a window to anchor on, so with any other Context this row
                // does nothing.
                if (context is Activity) {
                    feedBackPop.show(context.window.decorView)
                }
            }
            R.id.rl_setting_terms_of_use -> {
                // Each policy row opens its page through AppUtils.openUrl with this popup's
                // Context.
                AppUtils.openUrl("http://resource.cdn.example/file/zh/termsofuse.html", context)
            }
            R.id.rl_setting_privacy_policy -> {
                AppUtils.openUrl("http://resource.cdn.example/file/zh/privacypolicy.html", context)
            }
            R.id.rl_setting_copyright -> {
                AppUtils.openUrl("http://resource.cdn.example/file/zh/copyright.html", context)
            }
        }
    }

    private fun share() {
        // Sends plain text made from share_content with the package name filled in, through a
        // chooser titled by setting_share, so the user picks the target app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_content, context.packageName))
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.setting_share)))
    }

    override fun onDismiss() {
        // Closes the feedback popup along with this one so it is not left on screen.
        feedBackPop.dismiss()
    }
}
