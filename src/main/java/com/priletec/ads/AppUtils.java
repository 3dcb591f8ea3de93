package com.priletec.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers for the ad code: GDPR region, package name and application meta-data.
 */
public class AppUtils {

    // EU/EEA member states and the United Kingdom.
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    public static boolean checkGDPRCountry() {
        // Uses the default locale's country, not the location. Uppercasing in ROOT avoids
        // locale-specific case rules, and an empty country never matches.
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The application's meta-data value for key as a string (numbers included), or null when it is
     * absent or cannot be read.
     */
    public static String readValueFromManifestToString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // toString turns non-string values into text, so an integer 5 is read as "5".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
