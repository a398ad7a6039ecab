/*
 * Turns a millisecond duration into zero-padded clock text: mm:ss when under one hour, hh:mm:ss
 * otherwise.
 */
package com.dratero.sexlogcam.video.utils;

public class Format {

	
    public static String duration(long msec) {
        // Integer division drops the sub-second part. For example, 3723500 ms gives 3723 s, then 1
        // h with 123 s left, then 2 min and 3 s, so the result is "01:02:03".
        long remainingDuration = msec / 1000;
        long hours = (remainingDuration / 3600);
        remainingDuration = remainingDuration - (hours * 3600);

        long mins = (remainingDuration / 60);
        remainingDuration = remainingDuration - (mins * 60);

        long secs = remainingDuration;

        String result;

        if (hours == 0) {
            result = asTwoDigit(mins) + ":" + asTwoDigit(secs);
        } else {
            result = asTwoDigit(hours) + ":" + asTwoDigit(mins) + ":" + asTwoDigit(secs);
        }
        return result;
    }

    /**
     * Pads only values below 10, so hours of 100 or more are kept whole, as in "100:00:00".
     */
    public static String asTwoDigit(long value) {
        String result = "";
        if (value < 10) {
            result += "0";
        }
        result += String.valueOf(value);
        return result;
    }
}
