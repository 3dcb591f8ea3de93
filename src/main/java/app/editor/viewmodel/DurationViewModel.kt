package app.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The playback position (µs) of the edit screen's media, shared by the panels. */
class DurationViewModel : ViewModel() {
    /**
     * Microseconds, not milliseconds, so every panel reads the same position.
     */
    val durationLiveData = MutableLiveData<Long>()
}
