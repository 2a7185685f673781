package com.meltelin.artifact.analysis.dashboard;

/**
 * Computes the CSS style of a cell in one column of the dashboard navigation table from the values of the
 * navigation entry shown in it, e.g. to colour a score by its severity.
 */
@FunctionalInterface
public interface NavigationCellStyle {

    /**
     * @param value           the value of the navigation entry
     * @param additionalValue the additional value attached to the entry; may be null
     * @return the CSS style of the cell, or null to leave the cell unstyled
     */
    String computeStyle(Object value, Object additionalValue);
}
