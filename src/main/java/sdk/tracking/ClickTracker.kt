package sdk.tracking

import android.util.Log
import android.view.MotionEvent
import android.view.View

/** Click-tracking hook placed first in every click handler: reports the click to the log. */
object ClickTracker {

    @JvmStatic
    fun trackViewClick(v: View?) {
        // A null view logs "click==null" instead of failing.
        Log.d("ClickTracker", "click==${v?.id}")
    }

    @JvmStatic
    fun track(event: MotionEvent?) {
        // Only ACTION_UP is logged, so a tap logs once; a null event logs nothing.
        if (event?.action == MotionEvent.ACTION_UP) Log.d("ClickTracker", "touch==${event.x},${event.y}")
    }
}
