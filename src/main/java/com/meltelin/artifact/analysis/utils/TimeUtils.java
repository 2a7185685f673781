package com.meltelin.artifact.analysis.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Lenient date parsing and formatting for the dates found in mirrored data (ISO-8601 timestamps
 * with or without zone, plain dates and epoch milliseconds). Dates without zone are taken as UTC.
 */
public abstract class TimeUtils {

    /**
     * The zone is required because an Instant has no calendar fields. Without it, formatting an
     * Instant throws.
     */
    private static final DateTimeFormatter NORMALIZED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    /**
     * @param value a date, a number of epoch milliseconds or a text form
     * @return the date; null for null or values that cannot be read
     */
    public static Date tryParse(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // Any number is taken as epoch milliseconds, so 20240503 becomes a time shortly after
            // the epoch, not a date. longValue truncates any fraction.
            return tryParse(((Number) value).longValue());
        }
        return tryParse(value.toString());
    }

    public static Date tryParse(long epochMillis) {
        return new Date(epochMillis);
    }

    /**
     * @param value an ISO-8601 timestamp ({@code 2024-05-03T20:52:25Z}, with offset, with or
     *              without fraction, without zone), a plain date ({@code 2024-05-03}) or epoch
     *              milliseconds
     * @return the date; null for null, blank or unreadable text
     */
    public static Date tryParse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        final String text = value.trim();
        // Only strings of more than eight digits count as epoch milliseconds. Shorter digit
        // strings, like 20240503, match none of the ISO parsers below and give null.
        if (text.chars().allMatch(Character::isDigit) && text.length() > 8) {
            return new Date(Long.parseLong(text));
        }
        try {
            // Forms with a zone or offset are tried first, so only text without one reaches the
            // UTC fallbacks.
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Date.from(Instant.parse(text));
        } catch (DateTimeParseException ignored) {
        }
        try {
            // Replacing the space accepts "2024-05-03 20:52:25" as well as the T form.
            return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    /**
     * @return the current time in epoch milliseconds (epoch milliseconds are UTC by definition)
     */
    public static long utcNow() {
        return System.currentTimeMillis();
    }

    /**
     * @return the date as {@code yyyy-MM-dd} (UTC); null for null
     */
    public static String formatNormalizedDate(Date date) {
        return date == null ? null : NORMALIZED_DATE.format(date.toInstant());
    }
}
