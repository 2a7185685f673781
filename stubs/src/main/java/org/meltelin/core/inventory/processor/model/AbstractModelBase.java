package org.meltelin.core.inventory.processor.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the base of
 * every row of an inventory sheet. A row is an ordered map from attribute name (the column name in
 * the inventory file) to the cell text.
 */
public abstract class AbstractModelBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A named attribute; the key is the column name used in inventory files.
     */
    public interface Attribute {
        String getKey();
    }

    private final Map<String, String> attributeMap = new LinkedHashMap<>();

    protected AbstractModelBase() {
    }

    protected AbstractModelBase(AbstractModelBase other) {
        attributeMap.putAll(other.attributeMap);
    }

    public String get(String key) {
        return attributeMap.get(key);
    }

    public String get(Attribute attribute) {
        return get(attribute.getKey());
    }

    /**
     * Returns the value or the given default when the attribute is not set.
     */
    public String get(String key, String defaultValue) {
        final String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Sets the value; a null value removes the attribute.
     */
    public void set(String key, String value) {
        if (value == null) {
            attributeMap.remove(key);
        } else {
            attributeMap.put(key, value);
        }
    }

    public void set(Attribute attribute, String value) {
        set(attribute.getKey(), value);
    }

    /**
     * Appends the value to the current one, separated by the delimiter. An empty attribute takes
     * the value as is.
     */
    public void append(String key, String value, String delimiter) {
        final String current = get(key);
        if (current == null || current.isEmpty()) {
            set(key, value);
        } else if (value != null) {
            set(key, current + delimiter + value);
        }
    }

    /**
     * The names of the attributes set, in the order they were first set.
     */
    public Set<String> getAttributes() {
        return new LinkedHashSet<>(attributeMap.keySet());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributeMap;
    }
}
