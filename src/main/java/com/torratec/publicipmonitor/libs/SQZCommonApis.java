package com.torratec.publicipmonitor.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the service.
 */
public class SQZCommonApis {

    /**
     * Applies a locale such as "en", "zh_CN" or "zh-CN" to the context's resources and as the
     * default locale.
     */
    public static void setLocale(Context context, String strLocale) {
        String[] arrayParts = strLocale.split("[_-]");
        Locale locale = arrayParts.length > 1 ? new Locale(arrayParts[0], arrayParts[1]) : new Locale(arrayParts[0]);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * True for a dotted IPv4 address, e.g. "203.0.113.5".
     */
    public static boolean isIPAddress(String str) {
        return str != null && str.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * Styles: 7 the time of day as in a fixed time point ("08:00"), 8 a time stamp for file names,
     * 9 the date; any other style gives date and time.
     */
    public static String formatDateTime(long lTick, int iStyle) {
        String strPattern;
        switch (iStyle) {
            case 7:
                strPattern = "HH:mm";
                break;
            case 8:
                strPattern = "yyyyMMddHHmmss";
                break;
            case 9:
                strPattern = "yyyy-MM-dd";
                break;
            default:
                strPattern = "yyyy-MM-dd HH:mm:ss";
                break;
        }
        return new SimpleDateFormat(strPattern, Locale.US).format(new Date(lTick));
    }

    public static void showDialog(Context context, String strMessage) {
        new AlertDialog.Builder(context)
                .setMessage(strMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
