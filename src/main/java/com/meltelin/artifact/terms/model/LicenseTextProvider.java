package com.meltelin.artifact.terms.model;

import java.util.Collection;
import java.util.Map;

/**
 * Names that cannot be resolved are absent from the returned map, not mapped to null.
 */
public interface LicenseTextProvider {

    /**
     * Resolves the given canonical names to license texts.
     *
     * @param canonicalNames The required canonical names.
     * @return A map from the canonical name to the resolved license text entry.
     */
    Map<String, LicenseTextEntry> resolve(Collection<String> canonicalNames);

}
