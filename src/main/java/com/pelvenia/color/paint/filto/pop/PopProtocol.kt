/*
 * Full-screen consent popup showing the protocol text with two tappable, coloured policy titles,
 * each opening its page via AppUtils.openUrl. Every show rebuilds the spanned text, shows the
 * popup, and tracks a show event. Agree and refuse taps are tracked and passed to the host if it
 * is an ItemVisibilityListener, and the popup does not dismiss itself in either case.
 */
package com.pelvenia.color.paint.filto.pop

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.callback.ItemVisibilityListener
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

class PopProtocol(context: Context) : PopupWindow(context), View.OnClickListener {
    
    val context: Context
    val contentText: TextView
    val agreeButton: View
    val refuseButton: View
    
    init {
        this.context = context
        val view = LayoutInflater.from(context).inflate(R.layout.pop_protocol, null)
        contentText = view.findViewById<TextView>(R.id.tv_protocol_content)
        agreeButton = view.findViewById(R.id.tv_agree)
        refuseButton = view.findViewById(R.id.tv_refuse)
        
        agreeButton.setOnClickListener(this)
        refuseButton.setOnClickListener(this)
        
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        animationStyle = R.style.anim_popupWindow
        setBackgroundDrawable(null)
    }
    
    /**
     * Both titles must appear in protocol_content: a missing one makes indexOf return -1 and
     * setSpan throw. Only the first occurrence of each title is linked.
     */
    private fun setupLinks() {
        val spannableBuilder = SpannableStringBuilder()
        val content = context.getString(R.string.protocol_content)
        
        val privacyIndex = content.indexOf("《隐私政策》")
        val termsIndex = content.indexOf("《用户协议》")
        
        val privacyLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AppUtils.openUrl(
                    "http://resource.cdn.editor.example/file/zh/privacypolicy.html",
                    context
                )
            }
        }
        
        val termsLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AppUtils.openUrl(
                    "http://resource.cdn.editor.example/file/zh/termsofuse.html",
                    context
                )
            }
        }
        
        // Two separate span objects are needed because setting the same instance again only moves
        // it to the new range.
        val privacyColorSpan = ForegroundColorSpan(Color.parseColor("#3762FF"))
        val termsColorSpan = ForegroundColorSpan(Color.parseColor("#3762FF"))
        
        spannableBuilder.append(content)
        // 《隐私政策》与《用户协议》各占 6 个字符
        spannableBuilder.setSpan(privacyLink, privacyIndex, privacyIndex + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // Each title gets a click span and a colour span over the same range; for example, a title
        // starting at index 10 covers 10 to 16.
        spannableBuilder.setSpan(termsLink, termsIndex, termsIndex + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableBuilder.setSpan(privacyColorSpan, privacyIndex, privacyIndex + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableBuilder.setSpan(termsColorSpan, termsIndex, termsIndex + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        
        // The transparent highlight avoids a tint on tapped links; LinkMovementMethod is what
        // routes taps to the ClickableSpans.
        contentText.setHighlightColor(Color.TRANSPARENT)
        contentText.movementMethod = LinkMovementMethod.getInstance()
        contentText.text = spannableBuilder
    }
    
    fun show(anchor: View) {
        // Rebuilt on every show, replacing the previous text rather than adding to it.
        setupLinks()
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        EventTracker.track("pop_permission_show", context)
    }
    
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            R.id.tv_agree -> {
                // Agree maps to the host's onExit and refuse to onEnter; a host that does not
                // implement the listener gets only the tracking event.
                EventTracker.track("pop_permission_agree", context)
                (context as? ItemVisibilityListener)?.onExit()
            }
            R.id.tv_refuse -> {
                EventTracker.track("pop_permission_refuse", context)
                (context as? ItemVisibilityListener)?.onEnter()
            }
        }
    }
}
