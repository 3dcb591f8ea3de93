/*
 * Shows the editor's effect picker: a horizontal list of effect groups that expand into colored
 * effect entries, and plays an effect for as long as one is held down. Data comes from the shared
 * FilterViewModel, and requests go out through EffectViewModel and EventViewModel, both scoped to
 * the activity. A long press starts an effect at mediaPosition and dims the undo button. Lifting
 * the finger or a seek ends the press. onReset then posts the matching close request.
 */
package app.editor.fragment

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sdk.tracking.ClickTracker
import app.display.util.DisplayMetricsUtil
import app.editor.adapter.EffectAdapter
import app.editor.animator.EffectItemAnimator
import app.editor.viewmodel.FilterViewModel
import app.editor.viewmodel.EffectViewModel
import app.editor.viewmodel.EventViewModel
import app.media.thumbnail.AppUtils
import app.media.thumbnail.ColorUtil
import app.media.thumbnail.EventTracker
import app.prefs.BaseConfig
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.video.editor.filto.cn.R
import com.pelvenia.color.paint.filto.bean.BeanEffectItem
import com.pelvenia.color.paint.filto.bean.Effect
import com.pelvenia.color.paint.filto.pop.PopEffectHint
import kotlinx.coroutines.launch

class EffectFragment(layId:Int= com.video.editor.filto.cn.R.layout.frag_effect):BaseFragment(layId), OnItemClickListener,
    OnItemLongClickListener,View.OnClickListener {

    /**
     * Activity-scoped, so every fragment of the same activity shares one instance; if the activity
     * is null at first access, lazy caches null for good.
     */
    private val filterViewModel: FilterViewModel? by lazy {
        activity?.let { ViewModelProvider(it).get(FilterViewModel::class.java) }
    }

    private val effectViewModel: EffectViewModel? by lazy {
        activity?.let { ViewModelProvider(it).get(EffectViewModel::class.java) }
    }

    /**
     * Built once on first access, capturing mediaType and the subscription flag at that moment, so
     * loadContent assigns mediaType before it first touches the adapter.
     */
    private val adapter: EffectAdapter by lazy {
        EffectAdapter(com.video.editor.filto.cn.R.layout.adapter_effect_node_child,
            BaseConfig.instance.subStatus2==1, mediaType)
            .apply {
                animationEnable = false
                setOnItemClickListener(this@EffectFragment)
                setOnItemLongClickListener(this@EffectFragment)
            }
    }

    val item_hint: PopEffectHint? by lazy {
        context?.let { PopEffectHint(it) }
    }

    private val eventViewModel: EventViewModel? by lazy {
        activity?.let { ViewModelProvider(it).get(EventViewModel::class.java) }
    }

    /**
     * Shows the hint popup for a tapped effect, skipping the call if one is already visible, and
     * closes it on its own one second later.
     */
    fun showEffectHint(v: View)
    {
        val popupWindow: PopupWindow? = item_hint
        if (popupWindow!=null && popupWindow.isShowing) return

        context?.let {
            val location = IntArray(2)
            v.getLocationOnScreen(location)
            // X is the tapped view's screen x; y is the real screen height less 152dp, e.g. 2400px
            // at density 3 gives 2400 - 456 = 1944px.
            item_hint?.showAt(requireView().findViewById<RelativeLayout>(R.id.rl_frag_effect_container), location[0], (with(DisplayMetricsUtil) {
                it.getRealScreenHeight()
            } - DisplayMetricsUtil.dpToPx(84f) - DisplayMetricsUtil.dpToPx(52f)- DisplayMetricsUtil.dpToPx(16f)).toInt())
            mainHandler.postDelayed({
                item_hint?.dismiss()}, 1000)
        }
    }

    private var mediaPosition: Long = 0
    companion object {
        fun newInstance(
            duration:Long,
            mediaType: String
        ): EffectFragment {
            // Packs duration and mediaType into the arguments, so they survive the fragment being
            // re-created.
            return EffectFragment().apply {
                arguments = Bundle().apply {
                    putLong("duration", duration)
                    putString("mediaType", mediaType)
                }
            }
        }
    }
    /**
     * If a press had started an effect, sends the same effect with effectOpened=false at the
     * stored mediaPosition, then clears start_effect so the close is sent only once.
     */
    override fun onReset() {
        super.onReset()
        kotlin.run {
            AppUtils.logDefault(msg = "onMediaPause")
            isPaused=true

            if (start_effect) {
                start_effect=false
                effectViewModel?.effectRequest?.value =
                    EffectViewModel.EffectPositionInfo(curr_effect,false,mediaPosition)

            }
        }

    }
    /**
     * Set by startEffect and cleared only by onReset, so it outlives isPressing after the finger
     * lifts.
     */
    var start_effect=false

    /**
     * True from a long press on an effect until cancelEffect runs; it also makes the list claim
     * the touch stream.
     */
    var isPressing:Boolean=false
    override fun onClick(v: View) {
        ClickTracker.trackViewClick(v)
        if(v.id==com.video.editor.filto.cn.R.id.ll_effect_undo)
        {
            // Undo clears the current effect request.
            effectViewModel?.effectRequest?.value =null
        }
    }
    private var mediaType: String=""
    /**
     * Undoes what startEffect changed on the screen: restores the pressed view's scale, re-enables
     * the undo button and asks for the media to pause. It does nothing when no press is active.
     */
    private fun cancelEffect()
    {
        if(isPressing) {
            curr_effectview?.animate()?.scaleY(1f)?.scaleX(1f)?.setDuration(120)?.start()
            curr_effectview=null
            isPressing=false
            view?.findViewById<LinearLayout>(R.id.ll_effect_undo)?.alpha=1.0f
            view?.findViewById<LinearLayout>(R.id.ll_effect_undo)?.isClickable=true
            eventViewModel?.sendEvent(null, "event_pause_media")

        }
    }

    var curr_effectview: View? = null
    var curr_effect: Effect?=null
    override fun loadContent() {


        mediaType = arguments?.getString("mediaType") ?: ""
        arguments?.getLong("duration")
        kotlin.run {
            requireView().findViewById<LinearLayout>(R.id.ll_effect_undo)?.setOnClickListener(this)
        }
        // Any scroll closes the hint so it never points at a moved item.
        requireView().findViewById<RecyclerView>(R.id.rl_effect).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                item_hint?.dismiss()
            }
        })
        // lifting the finger ends the effect started by a long press
        requireView().findViewById<RecyclerView>(R.id.rl_effect).addOnItemTouchListener(
            object: RecyclerView.SimpleOnItemTouchListener(){
                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                    // Masking strips the pointer index bits, so a cancel or lift is matched
                    // whatever pointer it came from.
                    when (e.action and android.view.MotionEvent.ACTION_MASK) {
                        android.view.MotionEvent.ACTION_UP,  android.view.MotionEvent.ACTION_CANCEL -> {

                            cancelEffect()
                        }
                    }
                }

                // While an effect is held, the list intercepts the gesture, so its ACTION_UP or
                // ACTION_CANCEL reaches onTouchEvent instead of the item view.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    return isPressing
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.rl_effect).itemAnimator=EffectItemAnimator()

        requireView().findViewById<RecyclerView>(R.id.rl_effect).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rl_effect).layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        // Effects load off the main path; the list stays empty if the view model or its result is
        // null.
        lifecycleScope.launch {
            val lst=filterViewModel?.loadEffects()
            if (lst != null) {
                val nodes = ArrayList<BaseNode>(lst.size)
                lst.forEach { effectItem ->
                    val childNodes = ArrayList<BaseNode>(effectItem.effects?.size ?: 0)
                    effectItem.effects?.indices?.forEach { index ->
                        val beanEffect = effectItem.effects!![index]
                        beanEffect.isLocalRes=true
                        // Children get successive shades of the group color by index, so a group
                        // of 4 yields four graded tints.
                        beanEffect.color=ColorUtil.lightenColor(effectItem.color,index,effectItem.effects!!.size)
                        beanEffect.parentDirName=effectItem.titleName
                        // Sequence is 1-based: the first child gets 1.
                        beanEffect.sequence=index+1

                        childNodes.add(beanEffect)
                    }
                    effectItem.childNode = childNodes
                }
                nodes.addAll(lst)
                adapter.setNewInstance(nodes)
            }
            // Adapter locking state follows the flag live data for as long as the fragment lives.
            flagViewModel?.flagLiveData?.observe(this@EffectFragment, Observer {
                adapter.setVip(it)
            })
        }
    }

    // position of the currently expanded group, -1 when none
    private var expandedPosition:Int=-1
    val interpolator = LinearInterpolator()
    /**
     * Leaves 20dp between the list's left edge and a group scrolled into place.
     */
    val headerOffset:Int = DisplayMetricsUtil.dpToPx(20f).toInt()
    /**
     * A tap on a group toggles it; opening one first closes the group that was open. A tap on an
     * effect only shows the hint, since effects play on long press.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        kotlin.run<Unit> {
            val item = adapter.getItemOrNull(position)

            if(item is BeanEffectItem)
            {
                val adp=adapter as? BaseNodeAdapter ?: return

                if( item.isExpanded){
                    adp.collapse(position)
                }else
                {
                    context?.let {  EventTracker.track("n_pack_effect",
                        it, "package_name",
                        item.displayName,
                        "source",
                        mediaType
                    ) }


                    // collapse returns how many children it removed. With group 0 open over 5
                    // children, tapping position 7 collapses 5, so the group now sits at 7 - 5 =
                    // 2.
                    val collapsed=if(expandedPosition!=-1)adp.collapse(expandedPosition) else 0
                    val start = if (position > expandedPosition) position - collapsed else position
                    expandedPosition=start
                    // view.x is relative to the list, so scrolling by it minus the offset brings
                    // the group near the left edge, e.g. 300 - 60 = 240px at density 3.
                    requireView().findViewById<RecyclerView>(R.id.rl_effect).smoothScrollBy(view.x.toInt()-headerOffset, 0,
                        interpolator, 150
                    )
                    adp.expand(start)
                }

            }
            else if(item is Effect){
                showEffectHint(view)
            }
        }
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        val item =adapter.getItemOrNull(position)

        if(item is Effect) {
            curr_effectview = view

            view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).start()
            startEffect(item)

        }
        return true
    }

    /**
     * Records the effect so onReset can close it, and blocks undo while the press lasts. The open
     * request is posted at the last stored mediaPosition.
     */
    private fun startEffect(it: Effect) {
        isPressing=true
        start_effect=true
        view?.findViewById<LinearLayout>(R.id.ll_effect_undo)?.alpha=0.5f
        view?.findViewById<LinearLayout>(R.id.ll_effect_undo)?.isClickable=false
        eventViewModel?.sendEvent(null, "event_effect_begin")
        curr_effect = it
        effectViewModel?.effectRequest?.value = EffectViewModel.EffectPositionInfo(
            effectData = it, effectOpened = true, position = mediaPosition)
    }
    /**
     * A seek ends any held effect and marks playback as no longer paused, so onTimeUpdated stops
     * updating mediaPosition until the next onReset.
     */
    override fun onSeek(pos: Long) {
        super.onSeek(pos)
        kotlin.run {
            AppUtils.logDefault(msg = "onMediaEnd")
            isPaused=false
            mediaPosition= pos

            cancelEffect()
            eventViewModel?.sendEvent(0L, "event_media_seek")
        }
    }

    /**
     * Only updates mediaPosition while isPaused is true, so otherwise the position from the last
     * seek is kept.
     */
    override fun onTimeUpdated(time: Long) {
        super.onTimeUpdated(time)
        if(isPaused) mediaPosition=time
    }

    /**
     * Starts true, so time updates are stored before the first seek.
     */
    private var isPaused: Boolean=true
}
