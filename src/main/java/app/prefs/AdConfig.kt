package app.prefs

/** Remote ad switches for the vivo and huawei channels (BeanAdConfig), kept in SharedPreferences. */
class AdConfig private constructor() {

    fun getVvAdShow(): Boolean = BaseConfig.prefs().getBoolean("vvAdShow", false)

    fun getHwAdShow(): Boolean = BaseConfig.prefs().getBoolean("hwAdShow", false)

    companion object {
        val instance by lazy { AdConfig() }
    }
}
