/*
 * Decides when a subclass's loadContent runs and feeds it playback time from the activity-scoped
 * DurationViewModel. Through shouldLoad, a subclass chooses loading at creation or once at start.
 * It overrides only the empty hooks it needs.
 */
package app.editor.fragment

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted
import app.editor.viewmodel.DurationViewModel
import app.editor.viewmodel.FlagViewModel
import kotlinx.coroutines.launch

open abstract class BaseFragment(layoutId: Int) : Fragment(layoutId) {

  /**
   * All callbacks posted here are dropped in onDestroy, so none of them runs on a destroyed
   * fragment.
   */
  val mainHandler: Handler = Handler(Looper.getMainLooper())

  private val durationViewModel: DurationViewModel? by lazy {
    activity?.let {
      ViewModelProvider(it).get(DurationViewModel::class.java)
    }
  }

  protected val flagViewModel: FlagViewModel? by lazy {
    activity?.let {
      ViewModelProvider(it).get(FlagViewModel::class.java)
    }
  }

  open fun shouldLoad(): Boolean {
    return true
  }

  open fun onTimeUpdated(currentPosition: Long) {
  }

  open fun onSeek(currentPosition: Long) {
  }

  open fun onPageShown() {
  }

  open fun onReset() {
  }

  abstract fun loadContent()

  private var loaded: Boolean = false

  override fun onDestroy() {
    mainHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  init {
    // Loads the content once at the allowed lifecycle state, then follows duration updates.
    lifecycleScope.launch {
      // The three blocks run in order inside one coroutine, each suspending until its state is
      // reached. With shouldLoad false, content loads at creation without setting loaded.
      whenCreated {
        if (!shouldLoad()) {
          loadContent()
        }
      }
      whenStarted {
        if (shouldLoad() && !loaded) {
          loaded = true
          loadContent()
        }
      }
      whenResumed {
        durationViewModel?.let { timeViewModel ->
          timeViewModel.durationLiveData?.observe(this@BaseFragment, Observer {
            // The observer is registered once and tied to this fragment's lifecycle. Updates that
            // arrive while the fragment is hidden are skipped.
            if (isVisible) {
              onTimeUpdated(it)
            }
          })
        }
      }
    }
  }
}
