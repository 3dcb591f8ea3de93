package app.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.Effect

/** The effect held or released (null: undo) and the chosen filter (null: remove) of the edit screen. */
class EffectViewModel : ViewModel() {
    val effectRequest = MutableLiveData<EffectPositionInfo?>()
    val contentLiveData = MutableLiveData<Content?>()

    /**
     * A null effectData means undo; effectOpened tells a held effect from a released one; position
     * is where it happened.
     */
    data class EffectPositionInfo(val effectData: Effect?, val effectOpened: Boolean, val position: Long)
}
