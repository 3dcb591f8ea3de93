/*
 * Supplies ViewPager2 pages, one MediaSelectFragment for each media type string. The page count
 * equals the list size, and the caller's list is kept by reference.
 */
package app.editor.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.editor.fragment.MediaSelectFragment

class TypePagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle, typeList: ArrayList<String>
) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private var typeList: ArrayList<String>

    init {
        this.typeList = typeList
    }

    override fun createFragment(position: Int): Fragment {
        return MediaSelectFragment.newInstance(typeList[position])
    }

    override fun getItemCount(): Int {
        return typeList.size
    }
}
