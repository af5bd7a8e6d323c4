/*
 * Keeps the SDK's switches, the TapTap sensitivity, the card list and the thresholds in one
 * private SharedPreferences file. ArcBlue goes through these static accessors on every read and
 * write and keeps no copy in memory. Each write uses apply, so the new value can be read at once,
 * while the disk write happens in the background.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent settings and stores; structured values are kept as JSON text.
 */
final class AppSettings {
    private static final String PREFS = "arcblue";
    private static final String KEY_SECURITY_CHECK = "securityCheck";
    private static final String KEY_TAPTAP = "taptap";
    private static final String KEY_TAPTAP_SENSITIVITY = "taptapSensitivity";
    private static final String KEY_NFC = "nfc";
    private static final String KEY_CARDS = "cards";
    private static final String KEY_THRESHOLDS = "thresholds";

    private AppSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isSecurityCheckEnabled(Context context) {
        // Defaults to true when the key was never written, and nothing in this class writes it.
        return prefs(context).getBoolean(KEY_SECURITY_CHECK, true);
    }

    static boolean isTaptapEnabled(Context context) {
        return prefs(context).getBoolean(KEY_TAPTAP, false);
    }

    static void setTaptapEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_TAPTAP, enabled).apply();
    }

    static int getTaptapSensitivity(Context context) {
        // Level 4 is used until setTaptapSensitivity stores another level, and any int is stored
        // as given, with no range check here.
        return prefs(context).getInt(KEY_TAPTAP_SENSITIVITY, 4);
    }

    static void setTaptapSensitivity(Context context, int level) {
        prefs(context).edit().putInt(KEY_TAPTAP_SENSITIVITY, level).apply();
    }

    static boolean isNfcEnabled(Context context) {
        return prefs(context).getBoolean(KEY_NFC, false);
    }

    static void setNfcEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NFC, enabled).apply();
    }

    static String getCards(Context context) {
        // The default is an empty JSON array, so a fresh install parses to no cards instead of
        // failing.
        return prefs(context).getString(KEY_CARDS, "[]");
    }

    static void setCards(Context context, String json) {
        prefs(context).edit().putString(KEY_CARDS, json).apply();
    }

    /** Null until thresholds are set. */
    static String getThresholds(Context context) {
        return prefs(context).getString(KEY_THRESHOLDS, null);
    }

    static void setThresholds(Context context, String json) {
        prefs(context).edit().putString(KEY_THRESHOLDS, json).apply();
    }
}
