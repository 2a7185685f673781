package com.meltelin.artifact.terms.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The values of the variables of one licence found in a text (e.g. year and owner of a BSD
 * licence). Two instances are equal when licence and values are equal.
 */
@Data
public class Variables {

    private String license;

    /**
     * Keeps insertion order for output; map equality ignores order.
     */
    private Map<String, String> values = new LinkedHashMap<>();

    /**
     * Membership uses equals generated from licence and values.
     */
    public boolean listContains(List<Variables> list) {
        return list.contains(this);
    }

    /**
     * @return The element of the list equal to this one; null if there is none.
     */
    public Variables getFromList(List<Variables> list) {
        // Returns the stored element rather than this one, so callers can add values to the entry
        // already in the list.
        final int index = list.indexOf(this);
        return index < 0 ? null : list.get(index);
    }
}
