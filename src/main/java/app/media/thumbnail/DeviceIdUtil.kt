/*
 * Returns a device identifier: the Android ID, or, when that is empty, the Wi-Fi MAC address with
 * its colons removed.
 */
package app.media.thumbnail

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.TextUtils

object DeviceIdUtil {

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        var deviceId: String = ""
        try {
            // 获取androidId
            deviceId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            // If reading the Android ID throws, the empty string is returned at once and the MAC
            // fallback is skipped.
            return deviceId
        }
        // Any error in the fallback is swallowed, so the result can still be empty.
        try {
            // androidId怎么还是会出现为空的情况，实在不行就用mac地址试试
            if (TextUtils.isEmpty(deviceId)) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                if (wifiManager != null) {
                    val wifiInfo = wifiManager.connectionInfo
                    var mac = wifiInfo.macAddress
                    deviceId = mac.replace(":", "")
                }
            }
        } catch (e: Exception) {
        }
        return deviceId
    }

}
