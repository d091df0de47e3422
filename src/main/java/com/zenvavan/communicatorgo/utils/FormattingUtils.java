/*
 * Formats a millisecond duration as zero-padded hours, minutes and seconds separated by colons.
 */
package com.zenvavan.communicatorgo.utils;

public class FormattingUtils {

    public static String getTimeString(long time){
        StringBuffer buf;
        // Example: 3725000 ms gives hour 1, minutes 2, seconds 5, printed as 01:02:05. Leftover
        // milliseconds are dropped, and hours do not wrap at 24, so 90000000 ms prints 25:00:00.
        int hour = (int)(time/(1000*60*60));
        int minutes = (int)(time%(1000*60*60) / (1000*60));
        int seconds = (int)((time % (1000*60*60)) % (1000*60) / 1000);
        buf = new StringBuffer()
                .append(String.format("%02d", hour)).append(":")
                .append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }
}
