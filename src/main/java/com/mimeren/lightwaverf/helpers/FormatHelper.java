/*
 * Formats file sizes, Celsius temperatures and clock times as display strings. The overloads fill
 * in default arguments and lead into one method per kind.
 */
package com.mimeren.lightwaverf.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatHelper {
    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0" at once, which also keeps log10 from receiving zero
        // or a negative number.
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TiB" };
        // The unit index is the floor of the size's logarithm to base 1024; for 1536 that is 1, so
        // the result is "1.5 KB", with at most one decimal and thousands grouping.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(
                size/Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    public static String formatTemperature(int temperature) {
        return formatTemperature(temperature, false);
    }

    public static String formatTemperature(int temperature, boolean zeroPad) {
        // An integer temperature prints with no decimals; for example, 21 gives "21°C".
        return formatTemperature(temperature, 0, zeroPad);
    }
    public static String formatTemperature(float temperature, int precision) {
        return formatTemperature(temperature, precision, false);
    }

    public static String formatTemperature(float temperature, int precision, boolean zeroPad) {
        // Zero-padding sets the width to precision + 3, for two integer digits and the point, or
        // to 2 with no decimals. Precision 1 gives "%04.1f°C", so 5.0 prints as "05.0°C"; without
        // padding, 21.5 prints as "21.5°C".
        final String pattern = String.format("%%%s.%df°C", zeroPad ? "0" + (precision > 0 ? precision + 3 : 2) : "", precision);
        return String.format(pattern, temperature);
    }

    public static String formatTime(long timeInMillis, Context context) {
        return formatTime(new Date(timeInMillis), DateFormat.is24HourFormat(context));
    }

    public static String formatTime(long timeInMillis, boolean is24HourFormat) {
        return formatTime(new Date(timeInMillis), is24HourFormat);
    }

    public static String formatTime(Date date, boolean is24HourFormat) {
        SimpleDateFormat sdf;
        if (is24HourFormat) {
            // Formatting uses the default locale; 13:05 gives "13:05" here or "1:05PM" in 12-hour
            // form, and neither form zero-pads the hour.
            sdf = new SimpleDateFormat("H:mm");
        } else {
            sdf = new SimpleDateFormat("h:mma");
        }
        return sdf.format(date);
    }

    public static String formatLastUpdated(Context context, long lastUpdatedInMillis) {
        return formatLastUpdated(context, lastUpdatedInMillis, false);
    }

    public static String formatLastUpdated(Context context, long lastUpdatedInMillis, boolean displaySeconds) {
        String updatePattern;
        // This follows the device's 24-hour setting, and day/month always follows the time; only
        // the 24-hour patterns zero-pad the hour.
        if (DateFormat.is24HourFormat(context)) {
            if(displaySeconds) {
                updatePattern = "HH:mm:ss dd/MM";
            } else {
                updatePattern = "HH:mm dd/MM";
            }
        } else {
            if(displaySeconds) {
                updatePattern = "h:mm:ssa dd/MM";
            } else {
                updatePattern = "h:mma dd/MM";
            }
        }
        return new SimpleDateFormat(updatePattern).format(new Date(lastUpdatedInMillis));
    }
}
