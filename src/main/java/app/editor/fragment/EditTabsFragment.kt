/*
 * Hosts two child tabs, ratio and background, switched by tapping their titles. create puts the
 * ratio and media uri in the arguments. loadContent reads them back, opens the ratio tab when the
 * ratio is non-zero and wires both titles to onClick. onClick marks the chosen title and calls
 * showTab, which hides the current child and then either shows the child already added under that
 * tag or adds a new one.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.video.editor.filto.cn.R
import sdk.tracking.ClickTracker
import kotlinx.android.synthetic.main.frag_canvas.*

class EditTabsFragment(layoutId: Int = com.video.editor.filto.cn.R.layout.frag_canvas) :
  BaseFragment(layoutId), View.OnClickListener {


  // Holds the child last shown or added by showTab; it is hidden at the start of the next switch.
  private var currentFragment: Fragment? = null

  private var ratio : Float = 0.0f
  private var mediaUri: String? = null

  override fun loadContent() {

    ratio = arguments?.getFloat("ratio") ?: 0f
    mediaUri = arguments?.getString("uri")
    // A zero ratio leaves no tab shown and no title selected until the background title is tapped.
    if (ratio != 0f) {
      tv_title_ratio.isSelected = true
      showTab("ratio")
    }

    tv_title_ratio.setOnClickListener(this)
    tv_title_bg.setOnClickListener(this)
  }

  override fun onClick(v: View) {
    ClickTracker.trackViewClick(v)
    when (v.id) {
      // With a zero ratio there is no ratio tab, so its title does nothing.
      R.id.tv_title_ratio -> if (ratio != 0f) {
        tv_title_ratio.isSelected = true
        tv_title_bg.isSelected = false
        showTab("ratio")
      }
      R.id.tv_title_bg -> {
        tv_title_ratio.isSelected = false
        tv_title_bg.isSelected = true
        showTab("bg")
      }
    }
  }

  fun showTab(tab: String) {
    val targetFragment: Fragment?
    val oldFragment = this.childFragmentManager.findFragmentByTag(tab)
    val transaction = childFragmentManager.beginTransaction()
    currentFragment?.let {
      transaction.hide(it)
    }
    // Each child is added with its tab name as the tag, so a later visit reuses the same instance
    // and its state. When no child can be made, for an unknown tab or a zero ratio, the current
    // child is still hidden.
    if (oldFragment != null) {
      targetFragment = oldFragment
      currentFragment = targetFragment
      transaction.show(targetFragment)
    } else {
      targetFragment = if (tab.equals("ratio", ignoreCase = true)) {
        if (ratio != 0f) {
          RatioFragment.newInstance(ratio)
        } else {
          null
        }
      } else if (tab.equals("bg", ignoreCase = true)) {
        BackgroundFragment.create(mediaUri)
      } else {
        null
      }

      if (targetFragment != null) {
        currentFragment = targetFragment
        transaction.add(R.id.fl_frag_container, targetFragment, tab)
      }
    }
    transaction.commit()
  }

  companion object {
    fun create(ratio: Float, mediaUri: String): EditTabsFragment {
      val fg = EditTabsFragment()
      val b = Bundle()
      b.putFloat("ratio", ratio)
      b.putString("uri", mediaUri)
      fg.arguments = b
      return fg
    }
  }
}
