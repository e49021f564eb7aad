/*
 * Holds the analytics library's shared constants and turns numeric network values into the names
 * placed in profiles. ConnectionType maps NetworkInfo types, with NO_CONNECTION as its own case,
 * and OperatorConnectionType looks up a TelephonyManager type in a table indexed by its value, so
 * that table's order must match the constants.
 */
package com.tallavex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;

/**
 * Constants of the library and the conversions of device values to the names sent on the wire.
 */
public class TallavexStatic {
    public static final String LOG_TAG = "Tallavex";
    public static final int SDK_TYPE = 1;
    public static final String SDK_VERSION = "1.0";
    public static final String DATABASE_NAME = "tallavex.db";
    /**
     * The connection type of a profile built with no active network.
     */
    public static final int NO_CONNECTION = -1;

    /**
     * Names of the TelephonyManager.NETWORK_TYPE_* values, indexed by value.
     */
    private static final String[] OPERATOR_CONNECTION_TYPES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
            "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP",
            "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    public static String GetUserAgent(Context context) {
        // WebSettings.getDefaultUserAgent gives the system WebView's default user agent string.
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * The name of a NetworkInfo.getType() value.
     */
    public static String ConnectionType(int connectionType) {
        // Any type not listed here maps to UNKNOWN.
        switch (connectionType) {
            case NO_CONNECTION: return "NONE";
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_WIMAX: return "WIMAX";
            case ConnectivityManager.TYPE_BLUETOOTH: return "BLUETOOTH";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            case ConnectivityManager.TYPE_VPN: return "VPN";
            default: return "UNKNOWN";
        }
    }

    /**
     * The name of a TelephonyManager.getNetworkType() value.
     */
    public static String OperatorConnectionType(int operatorConnectionType) {
        // Out-of-range values, such as -1 or anything past NR at index 20, fall back to UNKNOWN
        // instead of throwing; e.g. 13 gives LTE.
        if (operatorConnectionType < 0 || operatorConnectionType >= OPERATOR_CONNECTION_TYPES.length) {
            return OPERATOR_CONNECTION_TYPES[0];
        }
        return OPERATOR_CONNECTION_TYPES[operatorConnectionType];
    }
}
