package com.drabedex.android.childEnglishEdu.download.util;

import java.util.Locale;

public class ProgressCalculator {

    /**
     * The downloaded and total sizes in megabytes, such as "1.25M/3.50M".
     */
    public static String formatProgress(long current, long total) {
        return String.format(Locale.US, "%.2fM/%.2fM", current / 1048576f, total / 1048576f);
    }
}
