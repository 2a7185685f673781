package com.meltelin.artifact.terms.model;

import java.io.File;

/**
 * Static helpers for resolving terms; the private constructor prevents instances.
 */
public final class ResolverUtils {

    private ResolverUtils() {
    }

    /**
     * Finds the licence text file of a term. A term without its own text falls back to the text of
     * the term it is represented as.
     *
     * @return The existing licence text file; null if there is none.
     */
    public static File findLicenseFor(TermsMetaData termsMetaData, NormalizationMetaData normalizationMetaData) {
        TermsMetaData current = termsMetaData;
        // the number of terms bounds the chain, so a cycle of representedAs references ends
        for (int i = 0; current != null && i <= normalizationMetaData.getLicenseMetaDataMap().size(); i++) {
            // The first term in the chain with a licence file decides; if that file does not
            // exist, null is returned without following the chain further.
            if (current.getLicenseFile() != null) {
                final File licenseFile = new File(current.getLicenseFile());
                return licenseFile.isFile() ? licenseFile : null;
            }
            // An unknown representedAs name ends the chain.
            current = current.getRepresentedAs() == null ? null : normalizationMetaData.getTermsMetaData(current.getRepresentedAs());
        }
        return null;
    }
}
