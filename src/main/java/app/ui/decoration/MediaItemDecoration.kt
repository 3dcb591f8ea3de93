/*
 * Item decoration that adds side padding to every item when the list uses a GridLayoutManager. It
 * adds top space only when the adapter is MediaAdapter and the item at adapter position 0 has a
 * beanType equal to "ad", ignoring case.
 */
package app.ui.decoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.display.util.DisplayMetricsUtil
import app.editor.adapter.MediaAdapter

class MediaItemDecoration : RecyclerView.ItemDecoration() {


    // 左右间距的像素值
    val sideSpacing = DisplayMetricsUtil.dpToPx(4.5f).toInt()

    // 第一个 item 的上方间距
    val topSpacing = DisplayMetricsUtil.dpToPx(23f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The base call resets outRect to zero, so items that match no branch below get no offset.
        super.getItemOffsets(outRect, view, parent, state)

        // 检查布局管理器是否为 GridLayoutManager
        if (parent.layoutManager is GridLayoutManager) {
            // 设置左右间距
            outRect.right = sideSpacing
            outRect.left = sideSpacing
        }

        // NO_POSITION (-1) for a view being removed, and the empty view's position, hold no item.
        val position = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter

        if (adapter is MediaAdapter) {
            // When there is no item at this position the method returns, leaving only the side
            // padding.
            val item = adapter.getItemOrNull(position) ?: return
            // 设置第一个 item 的上方间距
            if (item.beanType.equals("ad", true) && position == 0) {
                outRect.top = topSpacing
            }
        }
    }
}
