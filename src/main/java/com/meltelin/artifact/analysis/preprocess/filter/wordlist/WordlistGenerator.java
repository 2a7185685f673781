package com.meltelin.artifact.analysis.preprocess.filter.wordlist;

import com.meltelin.artifact.analysis.utils.StringStats;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Derives the word list of the terms metadata: the evidence phrases of all terms, normalized
 * (lower case, words separated by single spaces). A text in which none of them occurs cannot
 * contain any term.
 */
public final class WordlistGenerator {

    private WordlistGenerator() {
    }

    /**
     * @return The distinct normalized evidence phrases in ascending order.
     */
    public static Collection<String> createWordlist(NormalizationMetaData normalizationMetaData) {
        // The TreeSet drops duplicates and sorts. Terms that share an evidence phrase add one
        // entry, and the order does not depend on the iteration order of the licence metadata map.
        final TreeSet<String> words = new TreeSet<>();
        for (TermsMetaData termsMetaData : normalizationMetaData.getLicenseMetaDataMap().values()) {
            if (termsMetaData.getEvidence() != null && termsMetaData.getEvidence().getMatches() != null) {
                for (String phrase : termsMetaData.getEvidence().getMatches()) {
                    final String normalized = StringStats.normalize(phrase, true).getNormalizedString();
                    // Phrases that normalize to an empty string are skipped, so the list never
                    // holds an empty entry.
                    if (!normalized.isEmpty()) {
                        words.add(normalized);
                    }
                }
            }
        }
        return new ArrayList<>(words);
    }
}
