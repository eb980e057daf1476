package com.sollavo.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Time formatting for the players, and where a show stands in time. */
public final class DateHelper {

    /** Whether a show is over, on air now, or still to come. */
    public enum Tense { PAST, ONGOING, FUTURE }

    private DateHelper() {
    }

    /** A duration as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatMillisToString(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** When a show or post was aired/added, e.g. "14 Mar 2024, 18:30"; "" without a time. */
    public static String getPlayerTime(Calendar calendar) {
        if (calendar == null) return "";
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * The tense of a show starting at start and lasting durationSec seconds. A show with no
     * start time is ONGOING when live, else PAST (an on-demand episode). A show with no
     * duration is over once it has started, unless it is live.
     */
    public static Tense getTense(Calendar start, int durationSec, boolean live) {
        if (start == null) return live ? Tense.ONGOING : Tense.PAST;
        long now = System.currentTimeMillis();
        long begin = start.getTimeInMillis();
        if (now < begin) return Tense.FUTURE;
        if (durationSec <= 0) return live ? Tense.ONGOING : Tense.PAST;
        return now < begin + durationSec * 1000L ? Tense.ONGOING : Tense.PAST;
    }
}
