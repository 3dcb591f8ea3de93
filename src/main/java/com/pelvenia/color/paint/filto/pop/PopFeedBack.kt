/*
 * Full-screen feedback page whose back button dismisses it and whose email button opens a chooser
 * with a prepared support email. The email body is built at tap time from a string template filled
 * with the app version, OS release, device model and tracking id, then sent as HTML.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.media.thumbnail.EventTracker
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

class PopFeedBack(context: Context) : PopupWindow(context), View.OnClickListener {
    val context: Context
    
    init {
        this.context = context
        val view = LayoutInflater.from(context).inflate(R.layout.pop_feedback, null)
        val emailButton = view.findViewById<View>(R.id.v_email_action)
        emailButton.setOnClickListener(this)
        val backButton = view.findViewById<View>(R.id.iv_feedback_back)
        backButton.setOnClickListener(this)
        setContentView(view)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.anim_popupWindow
        isClippingEnabled = false
        setBackgroundDrawable(null)
    }
    
    private fun getEmailBody(): String {
        // A null distinct id is replaced so that the template always gets four arguments.
        val deviceId = EventTracker.getDistinctId(context) ?: ""
        return context.getString(
            R.string.email_content,
            context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            Build.VERSION.RELEASE,
            Build.MODEL,
            deviceId
        )
    }
    
    fun show(anchor: View) {
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
    }
    
    private fun sendEmail(context: Context, subject: String?, body: String?, to: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        // The MIME type depends on whether there is a body: none gives a generic binary type,
        // otherwise HTML to match the fromHtml text below.
        if (body.isNullOrEmpty()) {
            intent.type = "application/octet-stream"
        } else {
            intent.type = "text/html"
        }
        // The recipient extra is added only when an address is given, as a one-element array.
        if (!to.isNullOrEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body))
        // Wrapped in a chooser with a title from resources, so a picker is shown instead of a
        // default handler.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)))
    }
    
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            R.id.iv_feedback_back -> dismiss()
            R.id.v_email_action -> sendEmail(
                context,
                context.getString(R.string.supportemail_subject),
                getEmailBody(),
                context.getString(R.string.supportemail_address)
            )
        }
    }
}
