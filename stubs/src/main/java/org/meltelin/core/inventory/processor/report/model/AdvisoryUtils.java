package org.meltelin.core.inventory.processor.report.model;

import java.util.Locale;

/**
 * Stand-in for the maker's inventory report library (outside code that cannot be had): helpers for
 * security advisories in reports.
 */
public abstract class AdvisoryUtils {

    /**
     * @return the advisory type ("alert", "notice", ...) trimmed and in lower case; null stays null
     */
    public static String normalizeType(String type) {
        return type == null ? null : type.trim().toLowerCase(Locale.ROOT);
    }
}
