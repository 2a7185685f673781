// Stand-in for the maker's CVSS library (outside code that cannot be had): the vector selected
// from a vulnerability's vectors under a security policy.
package org.meltelin.core.security.cvss.processor;

import java.util.Comparator;
import java.util.List;

import org.meltelin.core.security.cvss.CvssVector;

public class CvssSelectionResult {

    /**
     * Which CVSS version wins among the candidate vectors.
     */
    public enum CvssScoreVersionSelectionPolicy {
        LATEST, OLDEST
    }

    private final CvssVector selectedInitialCvss;

    /**
     * @param contextSelector        selects the vector under an assessment context; this stand-in
     *                               only selects the initial vector, so it is not consulted
     * @param versionSelectionPolicy policies in order; the first one decides
     */
    public CvssSelectionResult(CvssVectorSet vectors, CvssSelector initialSelector, CvssSelector contextSelector,
                               List<CvssScoreVersionSelectionPolicy> versionSelectionPolicy) {
        final CvssScoreVersionSelectionPolicy policy = versionSelectionPolicy == null || versionSelectionPolicy.isEmpty()
                ? CvssScoreVersionSelectionPolicy.LATEST : versionSelectionPolicy.get(0);
        this.selectedInitialCvss = select(initialSelector.candidates(vectors), policy);
    }

    private static CvssVector select(List<CvssVector> candidates, CvssScoreVersionSelectionPolicy policy) {
        final Comparator<CvssVector> byVersion = Comparator.comparing(CvssVector::getVersionPrefix);
        return candidates.stream()
                .max(policy == CvssScoreVersionSelectionPolicy.LATEST ? byVersion : byVersion.reversed())
                .orElse(null);
    }

    public CvssVector getSelectedInitialCvss() {
        return selectedInitialCvss;
    }
}
