/*
 * Turns a millisecond count into clock text for display.
 */
package com.dranelix.LaguSlankMp3Offline;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05".
     */
    public static String format(int milliseconds)
    {
        // Integer division drops partial seconds: 3661999 gives 3661 s, then 1 h, 1 min, 1 s, and
        // so "1:01:01".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
