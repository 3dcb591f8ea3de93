package app.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Player events sent by the panels, routed by the edit screen through PlayerEventHandler. */
class EventViewModel : ViewModel() {
    val eventLiveData = MutableLiveData<EventData>()

    /**
     * LiveData.setValue must run on the main thread; calling it from any other thread throws.
     */
    fun sendEvent(data: Any?, eventName: String) {
        eventLiveData.value = EventData(eventName, data)
    }

    data class EventData(val eventName: String, val data: Any?)
}
