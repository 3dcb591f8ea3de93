/*
 * Shows a horizontal list of aspect-ratio choices and reports the chosen one to a view model that
 * the hosting activity shares. newInstance puts a ratio in the arguments. loadContent fills the
 * list only when that ratio is nonzero; the value is not used to preselect a row. A tap on a new
 * row moves the adapter's selectedIndex, redraws the old and new rows, and posts a "ratio"
 * adjustment to the shared LiveData.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.editor.adapter.RatioAdapter
import app.editor.viewmodel.CanvasAdjustViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvenia.color.paint.filto.bean.BeanRatio
import com.video.editor.filto.cn.R
import kotlinx.android.synthetic.main.frag_ratio.*
import java.util.LinkedList

class RatioFragment(@LayoutRes layoutId: Int = R.layout.frag_ratio) :
    BaseFragment(layoutId),
    OnItemClickListener {
    /**
     * Registering the fragment as click listener routes every row tap to onItemClick below.
     */
    private val adapter by lazy {
        RatioAdapter().apply {
            setOnItemClickListener(this@RatioFragment)
        }
    }

    /**
     * Scoped to the activity, so sibling fragments see the same instance; null when the fragment
     * is detached, which makes the post in onItemClick a no-op.
     */
    private val viewModel by lazy {
        activity?.let { ViewModelProvider(it).get(CanvasAdjustViewModel::class.java) }
    }

    override fun loadContent() {
        val animator = rv_ratio.itemAnimator
        // Zero change duration makes the rebinding from notifyItemChanged swap highlights
        // instantly instead of crossfading.
        animator?.changeDuration = 0
        rv_ratio.adapter = adapter
        rv_ratio.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Missing arguments or a stored 0f both give 0f, leaving the list empty.
        val ratio = arguments?.getFloat("ratio") ?: 0f
        if (ratio != 0f) {
            context?.let { context ->
                val items = LinkedList<BeanRatio>()
                // Each entry holds a label, two drawables and the numeric ratio, e.g. 9f / 16 =
                // 0.5625.
                items.add(BeanRatio(context.getString(R.string.original), R.drawable.filto_android100_28, R.drawable.filto_android100_27, 1f))
                items.add(BeanRatio("1:1", R.drawable.filto_android100_30, R.drawable.filto_android100_29, 1f))
                items.add(BeanRatio("9:16", R.drawable.filto_android100_30, R.drawable.filto_android100_29, 9f / 16))
                items.add(BeanRatio("4:5", R.drawable.filto_android100_30, R.drawable.filto_android100_29, 4f / 5))
                items.add(BeanRatio("16:9", R.drawable.filto_android100_32, R.drawable.filto_android100_31, 1.778f))
                items.add(BeanRatio("3:4", R.drawable.filto_android100_34, R.drawable.filto_android100_33, 3f / 4))
                items.add(BeanRatio("4:3", R.drawable.filto_android100_36, R.drawable.filto_android100_35, 1.333f))
                items.add(BeanRatio("9:16", R.drawable.filto_android100_38, R.drawable.filto_android100_37, 9f / 16))
                items.add(BeanRatio("2:3", -1, -1, 0.6667f))
                items.add(BeanRatio("3:2", -1, -1, 3f / 2))
                items.add(BeanRatio("1.91:1", R.drawable.filto_android100_36, R.drawable.filto_android100_35, 1.91f))
                items.add(BeanRatio("9:19.5", R.drawable.filto_android100_40, R.drawable.filto_android100_39, 0.4615f))
                adapter.setNewInstance(items)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Re-tapping the selected row does nothing, so no duplicate adjustment is posted.
        if (position != this.adapter.selectedIndex) {
            val lastIndex = this.adapter.selectedIndex
            this.adapter.selectedIndex = position
            this.adapter.notifyItemChanged(lastIndex)
            this.adapter.notifyItemChanged(position)
            adapter.getItemOrNull(position)?.let {
                if (it is BeanRatio) {
                    // Posts the label text, such as "4:5", not the float ratio.
                    viewModel?.adjustLiveData?.value = CanvasAdjustViewModel.CanvasAdjust("ratio", it.ratioStr)
                }
            }
        }
    }

    companion object {
        /**
         * Storing the ratio in arguments lets it survive fragment recreation before loadContent
         * reads it.
         */
        fun newInstance(ratio: Float) = RatioFragment().apply {
            arguments = Bundle().apply {
                putFloat("ratio", ratio)
            }
        }
    }
}
