package com.meltelin.mirror.contents.eol;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One release cycle of a product as listed by endoflife.date, for example product "spring-boot",
 * cycle "2.7".
 */
@Data
@Accessors(chain = true)
public class EolCycle {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private String product;
    private String cycle;

    /**
     * Renders a time span relative to now: positive spans as "in 3 months", negative ones as
     * "2 years ago", spans under a day as "today". Years count 365 days, months 30 days.
     *
     * @param millis the span in milliseconds
     */
    public static String formatTimeUntilOrAgo(long millis) {
        // Integer division truncates, so any span under 24 hours, whether past or future, counts
        // as 0 days.
        final long days = Math.abs(millis) / DAY;
        if (days == 0) {
            return "today";
        }
        // Remainders are dropped: 400 days gives "1 year", 59 days "1 month", and 29 days "29
        // days".
        final String amount = days >= 365 ? plural(days / 365, "year") : days >= 30 ? plural(days / 30, "month") : plural(days, "day");
        return millis > 0 ? "in " + amount : amount + " ago";
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
