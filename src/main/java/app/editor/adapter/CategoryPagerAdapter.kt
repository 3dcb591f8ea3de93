/*
 * Supplies ViewPager2 pages, one FilterSubFragment per filter category, each created from the
 * category's id and the shared media type.
 */
package app.editor.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.editor.fragment.FilterSubFragment
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory

class CategoryPagerAdapter(
    categoryList: MutableList<BeanFilterCategory>,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    mediaType: String
) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private var mediaType: String
    private var categories: MutableList<BeanFilterCategory>

    init {
        this.categories = categoryList
        this.mediaType = mediaType
    }

    /**
     * The position indexes the category list directly. The caller's list is kept by reference, so
     * changes to it change the page count.
     */
    override fun createFragment(position: Int): Fragment {
        return FilterSubFragment.newInstance(categories.get(position).id, mediaType)
    }

    override fun getItemCount(): Int {
        return categories.size
    }
}
