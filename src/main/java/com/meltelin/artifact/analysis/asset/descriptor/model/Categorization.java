package com.meltelin.artifact.analysis.asset.descriptor.model;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import java.util.Set;

/**
 * Encapsulates the notion that an artifact can have different categories or
 * groups applied to it.
 */
@Builder
@Value
public class Categorization {

    /** A shortcut to determine if a categorization is fully present. */
    public boolean fullyCategorized() {
        // Both sets must be non-empty. With @Singular, a builder that adds nothing yields an empty
        // set, never null.
        return !categories.isEmpty() && !groups.isEmpty();
    }

    /** A collection of categories the artifact is to be assigned to. */
    @Singular
    Set<String> categories;

    /** The associated groups. */
    @Singular
    Set<String> groups;

}
