package com.meltelin.artifact.analysis.dashboard;

import j2html.tags.DomContent;

import java.util.LinkedHashMap;
import java.util.Map;

import static j2html.TagCreator.text;

/**
 * The row of a sheet in the dashboard navigation table: one entry per column, keyed by the column name.
 */
public class NavigationRow {

    /**
     * Keeps the order in which columns were first set; replacing a value keeps its place.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public Map<String, Entry> getEntries() {
        return entries;
    }

    /**
     * One cell of the navigation row. A value that is already HTML content is shown as is, any other value as
     * text; a missing value is shown as "N/A", which the dashboard treats as no data.
     */
    public static class Entry {

        private final Object value;
        private final Object additionalValue;
        private final DomContent content;

        public Entry(Object value, Object additionalValue) {
            this.value = value;
            this.additionalValue = additionalValue;
            // HTML content is shown unchanged, but the cell style still gets the original object.
            if (value instanceof DomContent) {
                this.content = (DomContent) value;
            } else {
                // e.g. 42 is shown as "42" and null as "N/A".
                this.content = text(value == null ? "N/A" : String.valueOf(value));
            }
        }

        public DomContent getContent() {
            return content;
        }

        /**
         * @param style the style of the column the entry is shown in
         * @return the CSS style of the cell, or null for none
         */
        public String computeStyle(NavigationCellStyle style) {
            // The style gets the raw value, not the shown text, so a missing value reaches it as
            // null, not "N/A".
            return style.computeStyle(value, additionalValue);
        }
    }
}
