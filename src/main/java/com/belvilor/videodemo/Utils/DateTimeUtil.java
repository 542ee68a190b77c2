/*
 * Formats a count of seconds as a zero-padded clock string, adding an hours field only when at
 * least one full hour is present.
 */
package com.belvilor.videodemo.Utils;

import java.util.Locale;

public class DateTimeUtil {

    public static final int TIME_MAGNIFICATION = 60;

    public DateTimeUtil() {

    }

    public static String transSecondsToFormatString(int time) {

        String timeDisplay;
        StringBuilder builder = new StringBuilder();
        // 秒
        int s = time % TIME_MAGNIFICATION;

        // 分
        int m = time / TIME_MAGNIFICATION % TIME_MAGNIFICATION;

        // 小时
        int h = time / TIME_MAGNIFICATION / TIME_MAGNIFICATION;
        // For 3725 seconds s=5, m=2 and h=1, giving 01:02:05; for 125 seconds h is 0, giving
        // 02:05.
        if (h == 0) {
            timeDisplay = String.format(Locale.getDefault(), "%02d:%02d", m, s);
        } else {
            timeDisplay = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }

        builder.append(timeDisplay);

        return builder.toString();
    }

}
