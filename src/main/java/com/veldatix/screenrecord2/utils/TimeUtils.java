/*
 * Formats epoch milliseconds with a pattern in the default locale. A new SimpleDateFormat is made
 * on each call, so no formatter is shared between threads.
 */
package com.veldatix.screenrecord2.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String getCurrentTime(String pattern) {
        return translateTime(System.currentTimeMillis(), pattern);
    }

    public static String translateTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
