package app.media.thumbnail

import android.content.Context
import android.util.Log

/** Product analytics: each event, page and user property is written to the log. */
object EventTracker {

    private const val TAG = "EventTracker"

    fun track(event: String, context: Context, vararg keyValues: Any?) {
        val props = keyValues.toList().chunked(2).joinToString { "${it[0]}=${it.getOrNull(1)}" }
        Log.i(TAG, "event==$event{$props}")
    }

    fun trackPage(page: String, context: Context) = track("page_view", context, "page", page)

    fun setUserProperties(context: Context, key: String, value: Any) {
        Log.i(TAG, "user==$key=$value")
    }

    fun getDistinctId(context: Context): String? = DeviceIdUtil.getDeviceId(context)

    fun trackUseOperation(operation: String, source: String, context: Context) =
        track("use_operation", context, "operation", operation, "source", source)

    fun trackSubscribe(action: String, page: String, productType: String, context: Context, plan: String?) =
        track("subscribe", context, "action", action, "page", page, "product_type", productType, "plan", plan)
}
