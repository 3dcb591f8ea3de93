/*
 * Reads the build's CHANNEL_NAME manifest meta-data and derives from it a channel code and whether
 * ads may show; it also starts an optional analytics class by reflection. Each query rereads the
 * meta-data through getChannelName, which yields null rather than throwing.
 */
package app.media.thumbnail

import android.content.Context
import android.content.pm.PackageManager
import app.prefs.AdConfig

object ChannelHelper {

    fun getChannelName(context: Context?): String? {
        var channelName: String? = null
        if (context == null) {
            return channelName
        }
        try {
            val applicationContext = context.applicationContext
            val packageManager = applicationContext.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                if (applicationInfo.metaData != null) {
                    channelName = applicationInfo.metaData.getString("CHANNEL_NAME")
                }
            }
        } catch (e: Exception) {

        }
        return channelName
    }

    /**
     * Three outcomes: null when no channel name is set, a fixed code string for the five listed
     * names, and an empty string for any other name.
     */
    fun getChannelCode(context: Context): String? {
        val channelName = getChannelName(context)
        if (channelName.isNullOrEmpty()) {
            return null
        }
        when (channelName) {
            "vivo" -> return "VIVO_CHANNEL_CODE"
            "xiaomi" -> return "XIAOMI_CHANNEL_CODE"
            "huawei" -> return "HUAWEI_CHANNEL_CODE"
            "oppo" -> return "OPPO_CHANNEL_CODE"
            "yingyongbao" -> return "YINGYONGBAO_CHANNEL_CODE"
        }
        return ""
    }

    /**
     * Only vivo and huawei consult AdConfig flags; any other or missing channel is allowed.
     */
    fun isChannelAllowed(context: Context): Boolean {
        val channelName = getChannelName(context)
        if (channelName != null) {
            when (channelName) {
                "vivo" -> return AdConfig.instance.getVvAdShow()
                "huawei" -> return AdConfig.instance.getHwAdShow()
            }
        }
        return true
    }

    /**
     * The class is looked up by name and built with its no-arg constructor, then init(Context)
     * runs before openApp(); if the class is absent from the build, the exception is caught and
     * nothing happens.
     */
    fun initHwSdk(context: Context) {
        try {
            val clazz = Class.forName("com.pelvenia.color.paint.hwsdk.HWAnalyticsTools")
            val instance = clazz.newInstance()
            val initMethod = clazz.getMethod("init", Context::class.java)
            initMethod.invoke(instance, context)
            val openAppMethod = clazz.getMethod("openApp")
            openAppMethod.invoke(instance)
        } catch (e: Exception) {
            AppUtils.logDefault(msg = "hwSdk==${e.message}")
        }
    }

}
