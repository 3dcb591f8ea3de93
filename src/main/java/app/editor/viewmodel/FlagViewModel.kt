package app.editor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped flag shared by an activity and its fragments (BaseActivity, BaseFragment).
 */
class FlagViewModel : ViewModel() {
    /**
     * Has no initial value, so observers receive nothing until a flag is set.
     */
    val flagLiveData = MutableLiveData<Boolean>()
}
