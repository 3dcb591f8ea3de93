package com.pelvenia.color.paint.filto.pop

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.callback.LabelListener
import app.media.thumbnail.AppUtils
import app.media.thumbnail.EventTracker
import app.prefs.AppInfo
import com.pelvenia.color.paint.filto.activity.ActivityMediaEdit
import com.pelvenia.color.paint.filto.view.AutoScrollRecyclerView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker

/**
 * Subscription dialog offering week and year plans over a looping intro clip and an auto-scrolling
 * list. show() counts and tracks the display, hides system UI, sets the window animation, and
 * starts scrolling and playback; dismissal pauses both and notifies the host. Tapping a plan
 * records the click, tracks it with pageName and productType, and stores selectedPlan; the action
 * button hands selectedPlan, possibly still null, to the host if it is a LabelListener. While the
 * loading bar is visible, cancel and action taps are ignored.
 */
class PopPro(context: Context, pageName: String, productType: String) : Dialog(context), View.OnClickListener, LifecycleObserver, DialogInterface.OnDismissListener {
    
    /**
     * Created on the first getPlayer() call; the lazy block also attaches it to the player view,
     * which works because setContentView runs earlier in init.
     */
    private lateinit var playerLazy: Lazy<SimpleExoPlayer>
    lateinit var loadingBar: ProgressBar
    
    var hostContext: Context? = null
        protected set
    
    lateinit var autoScrollList: AutoScrollRecyclerView
    lateinit var pageName: String
    lateinit var productType: String
    /**
     * Null until a plan option is tapped; the last tap wins.
     */
    var selectedPlan: String? = null
    
    private lateinit var weekOption: View
    private lateinit var yearOption: View
    private lateinit var weekPriceView: TextView
    private lateinit var yearPriceView: TextView

    init {
        hostContext = context
        this.pageName = pageName
        this.productType = productType
        setContentView(R.layout.pop_pro)
        loadingBar = findViewById(R.id.pb_sub_loading)
        autoScrollList = findViewById(R.id.rv_sub_auto_scroll)
        weekOption = findViewById(R.id.ll_sub_week)
        yearOption = findViewById(R.id.rl_sub_year)
        weekPriceView = findViewById(R.id.tv_sub_week_price)
        yearPriceView = findViewById(R.id.tv_sub_year_price)
        listOf(R.id.iv_sub_cancel, R.id.ll_sub_week, R.id.rl_sub_year, R.id.fl_sub_action).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }
        setOnDismissListener(this)
        // The intro clip, looped in the dialog's player view.
        playerLazy = lazy {
            SimpleExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(MediaItem.fromUri("file:///android_asset/splash.mp4"))
                prepare()
                findViewById<PlayerView>(R.id.pv_sub).player = this
            }
        }
    }
    
    private fun recordPurchaseClick() {
        // The stored counter is incremented first, then its new value is read back and sent as a
        // user property; for example, 4 stored becomes 5 and 5 is reported.
        AppInfo.instance.setPurchaseBtnClickCount(
            AppInfo.instance.getPurchaseBtnClickCount() + 1
        )
        EventTracker.setUserProperties(
            context, 
            "purchaseBtn_clickTimes", 
            AppInfo.instance.getPurchaseBtnClickCount()
        )
    }
    
    private fun recordPurchaseDisplay() {
        // Same pattern as recordPurchaseClick, applied to the display counter and called once per
        // show().
        AppInfo.instance.setPurchaseDisplayCount(
            AppInfo.instance.getPurchaseDisplayCount() + 1
        )
        EventTracker.setUserProperties(
            context, 
            "purchase_displayTimes", 
            AppInfo.instance.getPurchaseDisplayCount()
        )
    }
    
    fun getPlayer(): SimpleExoPlayer = playerLazy.value
    
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        when (v.id) {
            R.id.iv_sub_cancel -> {
                // Closing is refused while the loading bar is visible.
                if (loadingBar.visibility == View.VISIBLE) return
                dismiss()
            }
            R.id.ll_sub_week -> {
                recordPurchaseClick()
                selectedPlan = "week"
                EventTracker.trackSubscribe("click", pageName, productType, context, selectedPlan)
                // A week tap sets the selection flags and alphas here; the year branch applies the
                // opposite values.
                weekOption.isSelected = false
                yearOption.isSelected = true
                weekPriceView.alpha = 0.6f
                yearPriceView.alpha = 1.0f
            }
            R.id.rl_sub_year -> {
                recordPurchaseClick()
                selectedPlan = "year"
                EventTracker.trackSubscribe("click", pageName, productType, context, selectedPlan)
                weekOption.isSelected = true
                yearOption.isSelected = false
                weekPriceView.alpha = 1.0f
                yearPriceView.alpha = 0.6f
            }
            R.id.fl_sub_action -> {
                if (loadingBar.visibility == View.VISIBLE) return
                // Nothing happens if the host is not a LabelListener; the dialog stays open either
                // way.
                if (hostContext is LabelListener) {
                    (hostContext as LabelListener).onLabelChanged(selectedPlan)
                }
            }
        }
    }
    
    override fun onDismiss(dialog: DialogInterface?) {
        autoScrollList.pauseScroll()
        
        // Pauses only when isPlaying reports true, and show() plays only when it reports false, so the
        // two calls mirror each other.
        if (getPlayer().isPlaying) {
            getPlayer().pause()
        }
        
        // The host is notified after pausing, whichever way the dialog closed, since this runs on
        // every dismiss.
        if (hostContext is ActivityMediaEdit) {
            (hostContext as ActivityMediaEdit).onPopupDismissed()
        }
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun release() {
        getPlayer().release()
    }
    
    override fun show() {
        recordPurchaseDisplay()
        // System UI is hidden and the animation is set on the window before super.show() makes it
        // visible.
        AppUtils.hideSystemUi(window)
        val mainWindow = getWindow()
        if (mainWindow != null) {
            mainWindow.setWindowAnimations(R.style.anim_popupWindow)
        }
        super.show()
        
        // Resumes list scrolling once visible; the first show also builds and prepares the player
        // through getPlayer().
        autoScrollList.resumeScroll()
        
        if (!getPlayer().isPlaying) {
            getPlayer().play()
        }
    }
}
