package app.prefs

/** Counters of the subscription dialog, kept in SharedPreferences. */
class AppInfo private constructor() {

    fun getPurchaseBtnClickCount(): Int = BaseConfig.prefs().getInt("purchaseBtnClickCount", 0)

    fun setPurchaseBtnClickCount(count: Int) =
        BaseConfig.prefs().edit().putInt("purchaseBtnClickCount", count).apply()

    fun getPurchaseDisplayCount(): Int = BaseConfig.prefs().getInt("purchaseDisplayCount", 0)

    fun setPurchaseDisplayCount(count: Int) =
        BaseConfig.prefs().edit().putInt("purchaseDisplayCount", count).apply()

    companion object {
        val instance by lazy { AppInfo() }
    }
}
