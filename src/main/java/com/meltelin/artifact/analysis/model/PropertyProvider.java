package com.meltelin.artifact.analysis.model;

/**
 * Read access to configuration properties (scan control, workbench and resolver settings).
 */
public interface PropertyProvider {

    /**
     * @param key the property key
     * @return the value of the property or null, if the property is not set
     */
    String getProperty(String key);

    /**
     * @param key          the property key
     * @param defaultValue value returned when the property is not set
     * @return the value of the property or the default value
     */
    default String getProperty(String key, String defaultValue) {
        final String value = getProperty(key);
        // Only an unset property falls back. An empty string is returned as is.
        return value == null ? defaultValue : value;
    }

    /**
     * Checks whether the property (or the default value, if the property is not set) equals the
     * expected value, ignoring case and surrounding whitespace.
     *
     * @param key           the property key
     * @param expectedValue the value the property is compared with
     * @param defaultValue  value used when the property is not set
     * @return true when the (effective) value matches the expected value
     */
    default boolean isProperty(String key, String expectedValue, String defaultValue) {
        final String value = getProperty(key, defaultValue);
        // A null effective value or null expected value gives false. Both sides are trimmed, so "
        // TRUE " matches "true".
        return value != null && expectedValue != null && expectedValue.trim().equalsIgnoreCase(value.trim());
    }

}
