package com.meltelin.artifact.analysis.model;

import java.util.Map;
import java.util.Properties;

/**
 * Property provider holding its properties in memory. Filled programmatically or from loaded
 * property files.
 */
public class DefaultPropertyProvider implements PropertyProvider {

    private final Properties properties = new Properties();

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets the property; a null value removes it.
     */
    public void setProperty(String key, String value) {
        // Properties rejects null values, so null is treated as removal.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Adds all given properties; existing keys are overwritten.
     */
    public void putAll(Properties properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // String.valueOf turns non-string keys and values into their text. Later entries
            // overwrite earlier ones.
            setProperty(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
    }

}
