/*
 * Shows the filter categories for one media type as tabs over a non-swipeable pager. loadContent
 * reads the media type, shows the spinner and starts the sync on the activity-scoped
 * FilterViewModel, then observes its categories. An empty list only hides the spinner, while a
 * non-empty one builds the pager and tabs. Because the ViewModel belongs to the activity, other
 * fragments in it can share the same categories.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.editor.adapter.CategoryPagerAdapter
import app.editor.viewmodel.FilterViewModel
import com.video.editor.filto.cn.R
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class MediaFilterFragment(layout: Int = com.video.editor.filto.cn.R.layout.frag_filter) : BaseFragment(layout) {

    /**
     * Set from the arguments in loadContent and passed to the pager adapter. It stays empty when
     * the fragment was not built through newInstance.
     */
    private var mediaType: String = ""

    companion object {
        fun newInstance(mediaType: String) : MediaFilterFragment {
            val bundle = Bundle()
            bundle.putString("mediaType", mediaType)
            val fragment = MediaFilterFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun loadContent() {
        mediaType = arguments?.getString("mediaType") ?: ""

        val loadingView = requireView().findViewById<ProgressBar>(R.id.pb_filter)
        loadingView.visibility = View.VISIBLE

        // With no attached activity nothing is requested, and the spinner shown above stays
        // visible.
        activity?.let { _activity ->
            val filterViewModel = ViewModelProvider(_activity)[FilterViewModel::class.java]
            // The panel's first load starts the catalogue sync, which ends by posting the categories.
            filterViewModel.checkUpdate(mediaType)
            // Each non-empty post builds a new adapter and a new tab mediator from that list.
            filterViewModel.categories.observe(this, object : Observer<List<BeanFilterCategory>> {
                override fun onChanged(categories: List<BeanFilterCategory>) {
                    if (categories.isEmpty()) {
                        hideProgress()
                    } else {
                        setupPager(categories)
                    }
                }
            })
        }
    }

    private fun setupPager(categories: List<BeanFilterCategory>) {
        val loadingView = requireView().findViewById<ProgressBar>(R.id.pb_filter)
        loadingView.visibility = View.GONE

        // The adapter takes the child fragment manager and this fragment's lifecycle, so the
        // category pages are owned by this fragment.
        val pagerAdapter = CategoryPagerAdapter(categories.toMutableList(), childFragmentManager, lifecycle, mediaType)

        requireView().findViewById<ViewPager2>(R.id.vp_media_filter).run {
            // Swiping is disabled, so pages change only through the tabs. Up to two pages on each
            // side stay built.
            offscreenPageLimit = 2
            this.adapter = pagerAdapter
            isUserInputEnabled = false
        }

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tl_filter_title)
        val tabMediator = TabLayoutMediator(tabLayout, requireView().findViewById(R.id.vp_media_filter),
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    context?.let {
                        // The tab position indexes categories directly, so tab 2 shows
                        // categories[2].name. Without a context the tab gets no custom view.
                        val customTabView = View.inflate(it, com.video.editor.filto.cn.R.layout.tab_edit_filter_group, null)
                        val groupNameTv: TextView = customTabView.findViewById(com.video.editor.filto.cn.R.id.tv_media_edit)
                        groupNameTv.text = categories[position].name
                        tab.customView = customTabView
                    }
                }
            }
        )

        tabMediator.attach()
        // Only reselection acts: tapping the current tab again tells that page it is shown.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // pager fragments are tagged "f" + position
                val f = childFragmentManager.findFragmentByTag("f${tab.position}")
                if (f is BaseFragment) {
                    f.onPageShown()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {}
        })
    }

    private fun hideProgress() {
        val loadingView = requireView().findViewById<ProgressBar>(R.id.pb_filter)
        loadingView.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
