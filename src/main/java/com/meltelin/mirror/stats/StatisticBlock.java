/*
 * Builds text reports of statistics through fluent builders. StatsMetrics collects "name: value"
 * lines and StatsTable collects rows of cells. Both render their title and then each line,
 * indented by two spaces.
 */
package com.meltelin.mirror.stats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * A block of statistics a download or index reports about its run, rendered as text.
 */
public abstract class StatisticBlock {

    /**
     * Both builders share this field. It stays null until withTitle is called, and then toString
     * prints it as the text null.
     */
    protected String title;

    /**
     * Named values, one per line.
     */
    public static class StatsMetrics extends StatisticBlock {
        private final List<String> items = new ArrayList<>();

        public StatsMetrics withTitle(String title) {
            this.title = title;
            return this;
        }

        public StatsMetrics withItem(String name, Object value) {
            items.add(name + ": " + value);
            return this;
        }

        @Override
        public String toString() {
            return title + "\n  " + String.join("\n  ", items);
        }
    }

    /**
     * A table with a header row; columns are separated by " | ".
     */
    public static class StatsTable extends StatisticBlock {
        private final List<List<String>> rows = new ArrayList<>();

        public StatsTable withTitle(String title) {
            this.title = title;
            return this;
        }

        public StatsTable withHeaders(String... headers) {
            // Headers are inserted at index 0, so they render first even when rows were added
            // earlier. Calling this twice leaves two header rows at the top.
            rows.add(0, Arrays.asList(headers));
            return this;
        }

        public StatsTable withRow(String... cells) {
            rows.add(Arrays.asList(cells));
            return this;
        }

        @Override
        public String toString() {
            // With no rows, the joiner yields only its prefix: the title followed by a newline and
            // two spaces.
            final StringJoiner text = new StringJoiner("\n  ", title + "\n  ", "");
            rows.forEach(row -> text.add(String.join(" | ", row)));
            return text.toString();
        }
    }
}
