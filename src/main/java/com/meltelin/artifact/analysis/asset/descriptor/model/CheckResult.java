/*
 * Immutable result of a reference check, valid exactly when no invalid references were passed in.
 */
package com.meltelin.artifact.analysis.asset.descriptor.model;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class CheckResult {

    private final boolean isValid;
    private final List<String> invalid;

    public CheckResult(Collection<String> invalid) {
        this.isValid = invalid.isEmpty();
        // Copied so that later changes to the caller's collection cannot alter the result.
        this.invalid = ImmutableList.copyOf(invalid);
    }

    public boolean isValid() {
        return isValid;
    }

    public List<String> invalidReferences() {
        return invalid;
    }

}
