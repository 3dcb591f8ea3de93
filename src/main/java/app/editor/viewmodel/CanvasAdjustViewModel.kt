package app.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Canvas changes chosen in the canvas panel: a ratio ("ratio") or a background ("color"). */
class CanvasAdjustViewModel : ViewModel() {
    val adjustLiveData = MutableLiveData<CanvasAdjust>()

    /**
     * type is "ratio" or "color"; value holds the ratio or the background for that type.
     */
    data class CanvasAdjust(val type: String, val value: String)
}
