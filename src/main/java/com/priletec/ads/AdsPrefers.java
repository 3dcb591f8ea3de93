/*
 * Static helpers that keep ad counters, ad unit ids and date markers in one private
 * SharedPreferences file, reached through the application context. refreshDate resets the daily
 * interstitial and reward counters whenever the stored yyyy-MM-dd date differs from today, and the
 * cumulative counters have no reset here. Timestamps are stored as yyyy-MM-dd HH:mm:ss strings and
 * compared by calendar day, which drives the first-day and next-day retention checks. Date
 * formatters are kept per thread because a SimpleDateFormat instance must not be shared across
 * threads.
 */
package com.priletec.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdsPrefers {

    /**
     * Full timestamp format used by toDate to parse stored markers, with one instance per thread.
     */
    @SuppressLint("SimpleDateFormat")
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Day-only format used to compare two dates by calendar day: both are formatted and the
     * strings are compared.
     */
    @SuppressLint("SimpleDateFormat")
    public static final ThreadLocal<SimpleDateFormat> dayFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * Name of the preferences file behind every key below; it is not final, so it must be set
     * before any access to take effect.
     */
    public static String USER_PROPERTY_FILE = "KKADS_User_property";

    public static final String AD_ALL_IN = "AD_ALL_IN";
    public static final String AD_DAY_IN = "AD_DAY_IN";
    public static final String AD_ALL_RE = "AD_ALL_RE";
    public static final String AD_DAY_RE = "AD_DAY_RE";
    public static final String AD_ALL_BA = "AD_ALL_BA";
    public static final String AD_DAY_BANNER = "AD_DAY_BANNER";
    public static final String AD_LAST_DATE = "AD_LAST_DATE";
    public static final String AD_INTERSTITIAL_ID = "AD_INTERSTITIAL_ID";
    public static final String AD_REWARD_ID = "AD_REWARD_ID";
    public static final String AD_BANNER_ID = "AD_BANNER_ID";
    public static final String FIRST_AD_IMPRESSION_TIME = "FIRST_AD_IMPRESSION_TIME";
    public static final String RT_AD_IMPRESSION_TIME = "RT_AD_IMPRESSION_TIME";
    public static final String RT_AD_IMPRESSION_COUNT = "RT_AD_IMPRESSION_COUNT";

    public static final String AD_CURRENCY = "ad_currency"; // 货币单位
    public static final String AD_PRECISION = "ad_precision"; // 精度
    public static final String AD_NETWORK = "ad_network"; // 广告平台
    public static final String AD_TYPE = "ad_type"; // 广告类型
    public static final String AD_PLACEMENT_NAME = "ad_placement"; // 广告位 ID
    public static final String AD_ITEM_NAME = "ad_item_name"; // 广告位名称
    public static final String AD_REVENUE = "ad_revenue"; // 单次收益
    public static final String AD_NETWORK_ID = "ad_network_id"; // 广告平台 ID
    public static final String AD_COUNTRY = "ad_country"; // 国家
    public static final String AD_FORMAT = "ad_format"; // 格式
    public static final String AD_IDFA= "ad_idfa"; // IDFA
    public static final String AD_USER_SOURCE  = "ad_user_source"; // 用户来源
    public static final String AD_IM  = "AD_IM"; // im次数

    /**
     * A separate per-thread day formatter with a fixed Locale.CHINA, filled lazily by
     * getDateFormat and used by isYesterday.
     */
    public static ThreadLocal<SimpleDateFormat> DateLocal = new ThreadLocal<>();

    public static SimpleDateFormat getDateFormat() {
        if (DateLocal.get() == null) {
            DateLocal.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
        }
        return DateLocal.get();
    }

    public static void resetInterstitialImpressionInDay(Context context) {
        getSharedPreferences(context).edit().putInt(AD_DAY_IN, 0).apply();
    }

    public static void resetRewardVideoImpressionInDay(Context context) {
        getSharedPreferences(context).edit().putInt(AD_DAY_RE, 0).apply();
    }

    public static int getInterstitialImpressionInDay(Context context) {
        return getSharedPreferences(context).getInt(AD_DAY_IN, 0);
    }

    public static int getRewardVideoImpressionInDay(Context context) {
        return getSharedPreferences(context).getInt(AD_DAY_RE, 0);
    }

    public static String getLastDate(Context context) {
        return getSharedPreferences(context).getString(AD_LAST_DATE, "");
    }

    /**
     * Each add method reads the stored value, 0 if absent, and writes that value plus one with
     * apply. apply updates the in-memory value at once and writes to disk in the background, so an
     * immediate read sees the new count.
     */
    public static void addInterstitialImpressionInDay(Context context) {
        int num = getInterstitialImpressionInDay(context) + 1;
        getSharedPreferences(context).edit().putInt(AD_DAY_IN, num).apply();
    }

    public static void addRewardVideoImpressionInDay(Context context) {
        int num = getRewardVideoImpressionInDay(context) + 1;
        getSharedPreferences(context).edit().putInt(AD_DAY_RE, num).apply();
    }

    public static int getInterstitialImpressionTimes(Context context) {
        return getSharedPreferences(context).getInt(AD_ALL_IN, 0);
    }

    public static int getRewardVideoImpressionTimes(Context context) {
        return getSharedPreferences(context).getInt(AD_ALL_RE, 0);
    }

    public static int getBannerImpressionTimes(Context context) {
        return getSharedPreferences(context).getInt(AD_ALL_BA, 0);
    }

    public static void addInterstitialImpressionTimes(Context context) {
        int num = getInterstitialImpressionTimes(context) + 1;
        getSharedPreferences(context).edit().putInt(AD_ALL_IN, num).apply();
    }

    public static void addRewardVideoImpressionTimes(Context context) {
        int num = getRewardVideoImpressionTimes(context) + 1;
        getSharedPreferences(context).edit().putInt(AD_ALL_RE, num).apply();
    }

    public static void addBannerImpressionTimes(Context context) {
        int num = getBannerImpressionTimes(context) + 1;
        getSharedPreferences(context).edit().putInt(AD_ALL_BA, num).apply();
    }

    public static void setAdInterstitialId(Context context, String id) {
        getSharedPreferences(context).edit().putString(AD_INTERSTITIAL_ID, id).apply();
    }

    public static void setAdRewardId(Context context, String id) {
        getSharedPreferences(context).edit().putString(AD_REWARD_ID, id).apply();
    }

    public static void setAdBannerId(Context context, String id) {
        getSharedPreferences(context).edit().putString(AD_BANNER_ID, id).apply();
    }

    /**
     * Ids that were never set come back as an empty string.
     */
    public static String getAdInterstitialId(Context context) {
        return getSharedPreferences(context).getString(AD_INTERSTITIAL_ID, "");
    }

    public static String getAdRewardId(Context context) {
        return getSharedPreferences(context).getString(AD_REWARD_ID, "");
    }

    public static String getAdBannerId(Context context) {
        return getSharedPreferences(context).getString(AD_BANNER_ID, "");
    }

    /**
     * The first call stores the current timestamp and returns true. Later calls return true only
     * while today's day string equals the stored day; stored at 23:50 and checked at 00:10 gives
     * two different days and false. A stored value that toDate cannot parse gives false.
     */
    public static boolean onFirstDayEvent(Context context) {
        String firstEvent = getSharedPreferences(context).getString(FIRST_AD_IMPRESSION_TIME, "");
        if (TextUtils.isEmpty(firstEvent)) {
            setFirstCurrentDate(context);
            return true;
        }
        Date date = toDate(firstEvent);
        Date currentDate = new Date();

        return date != null && dayFormat.get().format(currentDate).equals(dayFormat.get().format(date));
    }

    /**
     * The first call stores the current timestamp and returns false. A later call returns true
     * only when the stored day is yesterday and RT_AD_IMPRESSION_COUNT is still 0, and it then
     * sets the count to 1, so at most one call ever returns true. The stored time is not
     * rewritten, so a first check two or more days later never returns true. A parse error gives
     * false.
     */
    public static boolean onRetentionEvent(Context context) {
        String firstEvent = getSharedPreferences(context).getString(RT_AD_IMPRESSION_TIME, "");
        if (TextUtils.isEmpty(firstEvent)) {
            setRetentionDate(context);
            return false;
        }
        try {
            if (isYesterday(firstEvent)) {
                int count = getSharedPreferences(context).getInt(RT_AD_IMPRESSION_COUNT, 0);
                if (count == 0) {
                    getSharedPreferences(context).edit().putInt(RT_AD_IMPRESSION_COUNT, 1).apply();
                    return true;
                }
            }
        } catch (ParseException ignore) {
        }
        return false;
    }

    /**
     * An empty AD_LAST_DATE on first run also differs from today, so it resets too. Daily counters
     * therefore belong to today only after this runs.
     */
    public static void refreshDate(Context context) {
        String currentDate = getCurrentDate();
        if (!currentDate.equals(getLastDate(context))) {
            resetInterstitialImpressionInDay(context);
            resetRewardVideoImpressionInDay(context);
            getSharedPreferences(context).edit().putString(AD_LAST_DATE, currentDate).apply();
        }
    }

    public static String getCurrentDate() {
        // A new formatter in the default locale on each call; its yyyy-MM-dd output is the form
        // stored under AD_LAST_DATE.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date());
    }

    /**
     * Returns true when the parsed date falls on today's calendar day, and also true when the
     * string cannot be parsed with the full timestamp format.
     */
    public static boolean is24Hour(String date) {
        Date parsed = toDate(date);
        if (parsed == null) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        String today = dayFormat.get().format(now.getTime());
        String day = dayFormat.get().format(parsed);
        return today.equals(day);
    }

    public static boolean isYesterday(String date) throws ParseException {
        // Moves now back one day, then requires the parsed date to have the same year and
        // day-of-year. The day-only formatter reads the leading yyyy-MM-dd of a stored timestamp
        // and ignores the time part. A string it cannot parse throws ParseException to the caller.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));
        // step back one day so the comparison also works across a year boundary
        now.add(Calendar.DAY_OF_YEAR, -1);
        Calendar calYesterday = Calendar.getInstance();
        Date parsed = getDateFormat().parse(date);
        if (parsed == null) {
            return false;
        }
        calYesterday.setTime(parsed);
        return calYesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calYesterday.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Needs the full yyyy-MM-dd HH:mm:ss form; a day-only string or other text returns null
     * instead of throwing.
     */
    public static Date toDate(String date) {
        try {
            return dateFormat.get().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getStringDate() {
        Date currentTime = new Date();
        // Produces the timestamp form that toDate parses, which the two setters below store.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }

    public static void setFirstCurrentDate(Context context) {
        getSharedPreferences(context).edit().putString(FIRST_AD_IMPRESSION_TIME, getStringDate()).apply();
    }

    public static void setRetentionDate(Context context) {
        getSharedPreferences(context).edit().putString(RT_AD_IMPRESSION_TIME, getStringDate()).apply();
    }

    /**
     * Generic string read; an absent key gives an empty string.
     */
    public static String getStringByKey(Context context, String key) {
        return getSharedPreferences(context).getString(key, "");
    }

    /**
     * Every accessor goes through here. Because the application context is used, any Context
     * passed in, including an activity, opens the same private file.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(USER_PROPERTY_FILE, Context.MODE_PRIVATE);
    }
}
