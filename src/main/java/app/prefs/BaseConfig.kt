package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.pelvenia.color.paint.filto.ZApp
import java.util.Locale

/** App settings, kept in SharedPreferences. */
class BaseConfig private constructor() {

    var userAgreeProtocol: Boolean
        get() = prefs().getBoolean("userAgreeProtocol", false)
        set(value) = prefs().edit().putBoolean("userAgreeProtocol", value).apply()

    /** 1 when subscribed; no billing is wired in, so it stays unpaid. */
    val subStatus2: Int
        get() = prefs().getInt("subStatus", 0)

    companion object {
        val instance by lazy { BaseConfig() }

        internal fun prefs(name: String = "base_config"): SharedPreferences =
            ZApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE)

        var serverDataTimeStamp: Long
            get() = prefs().getLong("serverDataTimeStamp", 0L)
            set(value) = prefs().edit().putLong("serverDataTimeStamp", value).apply()

        var languageCode: String?
            get() = prefs().getString("languageCode", Locale.getDefault().language)
            set(value) = prefs().edit().putString("languageCode", value).apply()
    }
}
