/*
 * Defines the string names for ad analytics events and for the keys of ad settings and counters,
 * grouped by ad format: full-screen, splash, banner, native, interstitial and rewarded. Every
 * member is a public static final String, which makes it a compile-time constant that Java copies
 * into each class that reads it. Changing a value therefore means recompiling those classes. At
 * runtime only the text is seen, and every value here is distinct.
 */
package com.priletec.ads;

/**
 * Holds only constants and no instance state, so nothing in it changes at runtime.
 */
public class AdsState {

    //广告统计
    public static final String FLAD_REQUEST = "FLAD_REQUEST";               //请求广告
    public static final String FLAD_LOADED = "FLAD_LOADED";                 //广告加载成功
    public static final String FLAD_FAILED = "FLAD_FAILED";                 //广告加载失败
    public static final String FLAD_OPEN = "FLAD_OPEN";                     //广告展示成功
    public static final String FLAD_CLOSE = "FLAD_CLOSE";                   //广告关闭
    /**
     * Its text differs from INIT_FAIL's "INIT_FAIL", so the two are separate events rather than
     * two spellings of one.
     */
    public static final String FLAD_INIT_FAILED = "FLAD_INIT_FAILED";       //初始化失败

    /**
     * Lower-case and prefixed, unlike the upper-case event names, because it is a key name.
     */
    public static final String GDPR_STATUS = "kk_gdpr_status";              //gdpr弹框用户选择状态

    /**
     * Also a lower-case key name, not an event name.
     */
    public static final String DEBUG_USER = "debug_user";
    //Splash
    public static final String SPLASH_REQUEST = "SPLASH_REQUEST";           //开屏广告请求
    public static final String SPLASH_LOADED = "SPLASH_LOADED";             //开屏广告加载
    public static final String SPLASH_FAILED = "SPLASH_FAILED";             //开屏广告加载失败
    /**
     * The only event whose text does not match its identifier. It sends "SPLASH_IMPRESSION", so
     * searching logged values for SPLASH_SHOW finds nothing.
     */
    public static final String SPLASH_SHOW = "SPLASH_IMPRESSION";           //开屏广告显示
    public static final String SPLASH_CLICK = "SPLASH_CLICK";               //开屏广告点击
    public static final String SPLASH_OPEN = "SPLASH_OPEN";                 //开屏广告打开

    //横幅广告
    public static final String BANNER_LOADED = "BANNER_LOADED";
    /**
     * Banner and native name display IMPRESSION, while interstitial and reward use SHOW. Splash
     * also sends IMPRESSION despite its SHOW identifier.
     */
    public static final String BANNER_FAILED = "BANNER_FAILED";
    public static final String BANNER_IMPRESSION = "BANNER_IMPRESSION";
    public static final String BANNER_CLICK = "BANNER_CLICK";

    //原生广告
    public static final String NATIVE_REQUEST = "NATIVE_REQUEST";           //原生广告请求
    public static final String NATIVE_LOADED = "NATIVE_LOADED";             //原生广告加载
    public static final String NATIVE_FAILED = "NATIVE_FAILED";             //原生广告加载失败
    public static final String NATIVE_IMPRESSION = "NATIVE_IMPRESSION";     //原生广告显示
    public static final String NATIVE_CLICK = "NATIVE_CLICK";               //原生广告点击

    //插屏广告
    public static final String INTERSTITIAL_REQUEST = "INTERSTITIAL_REQUEST";       //插屏广告请求
    public static final String INTERSTITIAL_LOADED = "INTERSTITIAL_LOADED";         //插屏广告加载成功
    public static final String INTERSTITIAL_FAILED = "INTERSTITIAL_FAILED";         //插屏广告加载失败
    public static final String INTERSTITIAL_SHOW = "INTERSTITIAL_SHOW";             //插屏广告显示
    public static final String INTERSTITIAL_CLICK = "INTERSTITIAL_CLICK";           //插屏广告点击
    public static final String INTERSTITIAL_PLAY_ERROR = "INTERSTITIAL_PLAY_ERROR";
    public static final String INTERSTITIAL_OPEN = "INTERSTITIAL_OPEN";             //插屏广告打开
    public static final String INTERSTITIAL_CLOSE = "INTERSTITIAL_CLOSE";           //插屏广告关闭

    //视频广告
    public static final String REWARD_REQUEST = "REWARD_REQUEST";           //视频广告请求
    public static final String REWARD_LOADED = "REWARD_LOADED";             //视频广告加载成功
    public static final String REWARD_FAILED = "REWARD_FAILED";             //视频广告加载失败
    public static final String REWARD_SHOW = "REWARD_SHOW";                 //视频广告显示
    public static final String REWARD_CLICK = "REWARD_CLICK";               //视频广告点击
    public static final String REWARD_PLAY_ERROR = "REWARD_PLAY_ERROR";     //播放失败
    public static final String REWARD_OPEN = "REWARD_OPEN";                 //打开视频广告
    public static final String REWARD_CLOSE = "REWARD_CLOSE";               //关闭视频广告
    public static final String REWARD_COMPLETE = "REWARD_COMPLETE";         //观看视频广告完成


    //广告配置
    public static final String LOAD_TIME = "loadTime";
    /**
     * The identifier says count, but the key text is "times", and lookups must use that text.
     */
    public static final String LOAD_COUNT = "times";
    public static final String LOAD_STATE = "state";

    /**
     * These four are camelCase key names that sit alongside the load keys above.
     */
    public static final String DURATION = "duration";
    public static final String ERROR_CODE = "errorCode";
    public static final String IS_LOCAL_CONFIG = "isLocalConfig";
    public static final String IS_RECYCLE = "isRecycle";

    public static final String INIT_ADS = "INIT_ADS";//开始初始化广告
    public static final String INIT_SUCCEED = "INIT_SUCCEED";//广告初始化成功
    /**
     * The four display-counter keys share the pattern format name plus "_im_times", with
     * interstitial shortened to "inter".
     */
    public static final String INTER_IM_TIMES = "inter_im_times";//插屏广告展示次数
    public static final String SPLASH_IM_TIMES = "splash_im_times";//开屏广告展示次数
    public static final String REWARD_IM_TIMES = "reward_im_times";//视频广告展示次数
    public static final String KK_PACKAGE_NAME = "kk_packagename";
    public static final String INIT_FAIL = "INIT_FAIL";//初始化失败
    public static final String BANNER_IM_TIMES = "banner_im_times";//横幅广告展示次数
    /**
     * The key text is the bare word "type", shorter than its identifier.
     */
    public static final String NATIVE_TYPE = "type";//原生广告类型

    /**
     * The identifier says IDFA, but its value is "KKID". The three user keys are short upper-case
     * tags.
     */
    public static final String THINKING_USER_IDFA = "KKID";
    public static final String THINKING_USER_IMEI = "IMEI";
    public static final String THINKING_USER_OAID = "OAID";

}
