/*
 * Reports an event, named by its token, to the Adjust SDK.
 */
package app.media.thumbnail

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustTracker {

    fun trackEvent(token: String) {
        Adjust.trackEvent(AdjustEvent(token))
    }

}
