/*
 * Shows a media picker for one media type taken from the launching intent, but only once storage
 * read permission is granted. onCreate reads the type and returns to ActivitySplash if it is
 * missing; otherwise checkPermissions(true) either asks the system or, if permission is already
 * held, builds the pager through showMediaPage and setupViewPager. The permission result re-enters
 * checkPermissions(false), which offers a snackbar linking to app settings when further prompts
 * are blocked. openAppSettings sets returnedFromSettings so that onResume rechecks the permission
 * once on return. The Back key and the cancel icon both lead to ActivitySplash.
 */
package com.pelvenia.color.paint.filto.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.editor.adapter.TypePagerAdapter
import app.media.thumbnail.EventTracker
import com.video.editor.filto.cn.R
import com.google.android.material.snackbar.Snackbar
import com.bumptech.glide.Glide
import sdk.tracking.ClickTracker
import kotlinx.coroutines.launch

class ActivityMediaSelect(contentLayoutId: Int = R.layout.activity_media_select) : BaseActivity(contentLayoutId) {

    /**
     * Read from the intent in onCreate. The tracking calls below use `!!` on it and rely on
     * onCreate having returned early when it is null or empty.
     */
    private var mediaType: String? = null

    /**
     * Built on first use and then reused, so the isShown check in checkPermissions keeps the same
     * snackbar from being shown twice; its action opens the app details settings.
     */
    private val permissionSnackBar by lazy {
        Snackbar.make(window.decorView, R.string.permission_des, Snackbar.LENGTH_LONG)
            .apply {
                setAction(R.string.permission_req) {
                    ClickTracker.trackViewClick(it)
                    openAppSettings(this@ActivityMediaSelect)
                }
            }
    }

    /**
     * Set only in checkPermissions(false): after a denial, a false result from
     * shouldShowRequestPermissionRationale is taken as the "don't ask again" case.
     */
    private var permanentlyDenied = false

    /**
     * Set before leaving for settings and cleared in onResume, so the permission is rechecked only
     * on the first resume after that trip.
     */
    private var returnedFromSettings = false

    /**
     * 检查存储权限，request 为 true 时向系统申请权限
     */
    private fun checkPermissions(request: Boolean) {
        // Only the read permission decides which layout is visible, even though the request below
        // also asks for write access.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            findViewById<LinearLayout>(R.id.ll_permission).visibility = View.VISIBLE
            findViewById<Group>(R.id.id_media_component_group).visibility = View.GONE

            if (request) {
                // Request code 999 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 999)
                EventTracker.track("n_authority_event", this, "type", mediaType!!, "show_type", "system")
            } else {
                // 判断是否选择了不再提示, 如果选择了不再提示，就提示用户前往设置页开启权限
                permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                // If the user denied without blocking further prompts, nothing is shown here, and
                // the ll_permission layout with its retry button stays visible.
                if (permanentlyDenied) {
                    if (!permissionSnackBar.isShown) {
                        EventTracker.track("n_authority_event", this, "type", mediaType!!, "show_type", "custom")
                        permissionSnackBar.show()
                    }
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_permission).visibility = View.GONE
            findViewById<Group>(R.id.id_media_component_group).visibility = View.VISIBLE
            // The launched block is tied to the activity lifecycle and is cancelled if the
            // activity is destroyed first.
            lifecycleScope.launch {
                showMediaPage()
            }
        }
    }

    private fun setupViewPager(source: ArrayList<String>) {
        // A ViewPager2's first child is its internal RecyclerView; turning off its overscroll
        // removes the edge glow.
        val recyclerView = findViewById<ViewPager2>(R.id.vp_media).getChildAt(0)
        if (recyclerView is RecyclerView) {
            recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        }
        val adapter = TypePagerAdapter(supportFragmentManager, lifecycle, source)
        findViewById<ViewPager2>(R.id.vp_media).apply {
            this.adapter = adapter
            // The limit equals the page count, so every page stays alive; with the single page
            // from showMediaPage, the limit is 1.
            offscreenPageLimit = source.size
        }
    }

    /**
     * Does nothing while mediaType is null. Otherwise it builds a one-page list, so "video"
     * becomes ["video"], after swapping the permission layout for the media views.
     */
    private fun showMediaPage() {
        mediaType?.let {
            EventTracker.track("n_media_page", this, "source", it)
            findViewById<LinearLayout>(R.id.ll_permission).visibility = View.GONE
            findViewById<Group>(R.id.id_media_component_group).visibility = View.VISIBLE
            val pages = arrayListOf(it)
            setupViewPager(pages)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, finishCurrent: Boolean = true, enterAnim: Int = 0, exitAnim: Int = 0, mediaType: String) {
            val intent = Intent(context, ActivityMediaSelect::class.java)
            intent.putExtra("intent_media_select_type", mediaType)
            context.startActivity(intent)
            if (context is Activity) {
                if (finishCurrent) {
                    context.finish()
                    if (enterAnim != 0 || exitAnim != 0) {
                        context.overridePendingTransition(enterAnim, exitAnim)
                    }
                }
            }
        }
    }

    private fun openAppSettings(context: Context) {
        // Set before the try, so onResume also rechecks after the fallback general settings
        // screen.
        returnedFromSettings = true
        try {
            val appSettingsIntent = Intent()
            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            appSettingsIntent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(appSettingsIntent)
        } catch (ex: Exception) {
            // If the app details screen cannot be started, the general settings screen is opened
            // instead.
            val settingsIntent = Intent(Settings.ACTION_SETTINGS)
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(settingsIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaType = intent.getStringExtra("intent_media_select_type")
        // With no type there is nothing to show: ActivitySplash.start finishes this activity, and
        // the return skips the listener setup.
        if (mediaType.isNullOrEmpty()) {
            ActivitySplash.start(this)
            return
        }
        EventTracker.trackPage("n_media_page", this)
        checkPermissions(true)
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            ClickTracker.trackViewClick(it)
            // Reuses the Back handling so cancel and Back behave the same; the null event is fine
            // because the Back branch reads only keyCode.
            onKeyDown(KeyEvent.KEYCODE_BACK, null)
        }
        findViewById<TextView>(R.id.tv_permission_req).setOnClickListener {
            ClickTracker.trackViewClick(it)
            checkPermissions(true)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Starts a new splash, finishes this screen with the custom exit animation, and
            // returns true to consume the key.
            ActivitySplash.start(this, exitAnim = R.anim.anim_media_sel_exit)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Image loading is paused here and resumed in onResume.
        Glide.with(this).pauseRequests()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 999) {
            // Updates the UI first, showing the pager if the permission was granted or the
            // snackbar if prompts are blocked.
            checkPermissions(false)
            // Tracks one event per result, so the read+write request can record two events, and an
            // empty array records none.
            grantResults.forEach {
                if (PackageManager.PERMISSION_GRANTED == it) {
                    EventTracker.track("n_authority_event", this, "type", mediaType!!, "action", "limit")
                } else {
                    EventTracker.track("n_authority_event", this, "type", mediaType!!, "action", "refuse")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Glide.with(this).resumeRequests()
        if (returnedFromSettings) {
            returnedFromSettings = false
            // The subject is the constant, so the branch runs only when checkSelfPermission
            // returns GRANTED; otherwise the permission layout stays visible.
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                    lifecycleScope.launch {
                        findViewById<LinearLayout>(R.id.ll_permission).visibility = View.GONE
                        findViewById<Group>(R.id.id_media_component_group).visibility = View.VISIBLE
                        showMediaPage()
                    }
                }
            }
        }
    }
}
