/*
 * Returns the terms of a normalization metadata object as a list sorted by the terms comparator.
 */
package com.meltelin.artifact.analysis.common.tmd.utils;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.List;

public final class NormalizationMetaDataUtils {

    private NormalizationMetaDataUtils() {
    }

    /**
     * @return A new, modifiable list of all terms, ordered by {@link TermsMetaData#COMPARATOR}.
     */
    public static List<TermsMetaData> getOrderedTermsMetaData(NormalizationMetaData normalizationMetaData) {
        // Copying the values into a new list lets the sort run without touching the metadata's own
        // map.
        final List<TermsMetaData> list = new ArrayList<>(normalizationMetaData.getLicenseMetaDataMap().values());
        list.sort(TermsMetaData.COMPARATOR);
        return list;
    }
}
