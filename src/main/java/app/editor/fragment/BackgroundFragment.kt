/*
 * Shows a horizontal strip of background choices and reports the tapped one as a color adjustment.
 * create stores the media uri in the arguments, and loadContent reads it back to build the list
 * for the adapter. onItemClick keeps the adapter's single selection in step and publishes the pick
 * through the activity-scoped CanvasAdjustViewModel.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvenia.color.paint.filto.bean.BeanBg
import app.editor.adapter.BackgroundAdapter
import app.editor.viewmodel.CanvasAdjustViewModel
import app.editor.viewmodel.CanvasAdjustViewModel.CanvasAdjust
import kotlinx.android.synthetic.main.frag_bg.*
import java.util.LinkedList

class BackgroundFragment(layoutId: Int = com.video.editor.filto.cn.R.layout.frag_bg) :
  BaseFragment(layoutId), OnItemClickListener {

  private val adapter: BackgroundAdapter by lazy {
    BackgroundAdapter().apply {
      setOnItemClickListener(this@BackgroundFragment)
    }
  }

  /**
   * Scoped to the activity, so other fragments of that activity share this instance; it is null
   * while the fragment is not attached.
   */
  private val colorViewModel: CanvasAdjustViewModel? by lazy {
    activity?.let {
      ViewModelProvider(it).get(CanvasAdjustViewModel::class.java)
    }
  }

  /**
   * Without a uri argument no list is built and the strip stays empty. The change duration is
   * zero, so the two notifyItemChanged calls on each selection rebind rows without a change
   * animation.
   */
  override fun loadContent() {
    rl_bg.adapter = adapter
    rl_bg.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    (rl_bg.itemAnimator)?.changeDuration = 0L

    val uri = arguments?.getString("uri")

    uri?.let {
      val list = buildColorList(it)
      adapter.setNewInstance(list)
    }
  }

  fun buildColorList(uri: String): LinkedList<BeanBg> {

    val list = LinkedList<BeanBg>()
    // The first entry holds the media uri rather than a color code; the other 36 are fixed hex
    // codes in display order.
    list.add(BeanBg("", uri))
    list.add(BeanBg("FFFFFF"))
    list.add(BeanBg("000000"))

    list.add(BeanBg("FECDC2"))
    list.add(BeanBg("F5998B"))
    list.add(BeanBg("E5434E"))
    list.add(BeanBg("BD1B34"))
    list.add(BeanBg("86081B"))

    list.add(BeanBg("FFF4C8"))
    list.add(BeanBg("FEE868"))
    list.add(BeanBg("FAAD4C"))
    list.add(BeanBg("FF7020"))
    list.add(BeanBg("FF0000"))

    list.add(BeanBg("FFEFF1"))
    list.add(BeanBg("FEDEE3"))
    list.add(BeanBg("FF97B5"))
    list.add(BeanBg("FF006F"))

    list.add(BeanBg("EBD2E7"))
    list.add(BeanBg("DD9BD8"))
    list.add(BeanBg("C74FAF"))
    list.add(BeanBg("71008C"))

    list.add(BeanBg("94EAF8"))
    list.add(BeanBg("5BE6FF"))
    list.add(BeanBg("02B3D3"))
    list.add(BeanBg("003F7F"))

    list.add(BeanBg("DAF0E9"))
    list.add(BeanBg("ACD3C5"))
    list.add(BeanBg("02B59E"))
    list.add(BeanBg("028D7E"))

    list.add(BeanBg("E5DABF"))
    list.add(BeanBg("006B4E"))

    list.add(BeanBg("D7C48F"))
    list.add(BeanBg("A88056"))
    list.add(BeanBg("774129"))
    list.add(BeanBg("402F28"))

    list.add(BeanBg("ADADAD"))
    list.add(BeanBg("3D3D3D"))
    return list
  }

  override fun onItemClick(
    adapter: BaseQuickAdapter<*, *>,
    view: View,
    position: Int
  ) {
    // The parameter shadows the field, hence this.adapter. Tapping the already selected row does
    // nothing. Going from 2 to 5 rebinds rows 2 and 5, so one loses its mark and the other gains
    // it.
    val old = this.adapter.selectedPosition
    if (position != old) {
      this.adapter.selectedPosition = position
      this.adapter.notifyItemChanged(old)
      this.adapter.notifyItemChanged(position)

      adapter.getItemOrNull(position)?.let {
        if(it is BeanBg){
          // LiveData's value setter must run on the main thread, which click callbacks do.
          colorViewModel?.adjustLiveData?.value = CanvasAdjust("color", it.color)
        }
      }
    }
  }

  companion object {
    /**
     * A null uri is stored as is, and loadContent then builds no list.
     */
    fun create(uri: String?): BackgroundFragment {
      val fg = BackgroundFragment()
      val b = Bundle()
      b.putString("uri", uri)
      fg.arguments = b
      return fg
    }
  }
}
