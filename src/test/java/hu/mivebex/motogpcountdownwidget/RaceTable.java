package hu.mivebex.motogpcountdownwidget;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The 2025 season in WidgetProvider.f1RaceDates is over, so tests that need a coming race put
 * their own rows, in minutes from now, into that public table, and restore() puts the season back.
 */
class RaceTable {
    static final String[][] SEASON = WidgetProvider.f1RaceDates;
    static final long[] PAST = {-3000, -2990, -2980, -2970, -2960, -2950};
    /** P1 is over, P2 starts in 1 h 11 min, qualifying in 1 day 5 h 1 min, the race in 2 days 3 h 31 min. */
    static final long[] COMING = {-120, 71, 1441, 1511, 1741, 3091};

    /** The start of the minute the rows count from; now is less than 45 s past it. */
    static long base;

    /** Each row holds the six session starts (P1..P4, qualifying, race) in minutes from base. */
    static void use(long[]... rows) throws InterruptedException {
        long now = new Date().getTime();
        if (now % 60000 > 45000) {
            Thread.sleep(60000 - now % 60000 + 10);
        }
        base = new Date().getTime() / 60000 * 60000;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[][] table = new String[rows.length][6];
        for (int r = 0; r < rows.length; r++) {
            for (int s = 0; s < 6; s++) {
                table[r][s] = utc.format(new Date(base + rows[r][s] * 60000));
            }
        }
        WidgetProvider.f1RaceDates = table;
    }

    static void restore() {
        WidgetProvider.f1RaceDates = SEASON;
    }

    /** How the device shows the start that lies the given minutes from base, in its own zone. */
    static String local(long minutes, Context context) {
        Date start = new Date(base + minutes * 60000);
        return DateFormat.getLongDateFormat(context).format(start) + " - " + DateFormat.getTimeFormat(context).format(start);
    }
}
