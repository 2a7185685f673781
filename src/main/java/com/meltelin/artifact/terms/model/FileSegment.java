/*
 * Holds one segment of a license text in two forms: the marked text from segmentation, and a
 * normalized, masked StringStats built once in the constructor. Scan result part and license
 * variables are attached later through setters and stay null until then.
 */
package com.meltelin.artifact.terms.model;

import com.meltelin.artifact.analysis.utils.StringStats;

import org.json.JSONArray;

public class FileSegment {
    private final String markedContent;
    private final StringStats normalizedContent;
    private ScanResultPart normalizedSRP;
    private JSONArray licenseVariables;
    private final MatchPreprocessor matchPreprocessor;

    public FileSegment(final String markedSegmentContent, final MatchPreprocessor matchPreprocessor) {
        this.matchPreprocessor = matchPreprocessor;
        this.markedContent = markedSegmentContent;

        final String markerFreeContent = matchPreprocessor.removeMarkers(markedSegmentContent);

        // Markers are stripped before normalizing, so marker words never reach the normalized
        // string used for matching.
        final StringStats normalizedContent = StringStats.normalize(markerFreeContent, false);
        // apply masks to the normalized content
        matchPreprocessor.getNormalizationMetaData().applyMasks(normalizedContent);

        this.normalizedContent = normalizedContent;
    }

    /**
     * Recomputed on each call from the marked text, with newline markers turned back into line
     * breaks and the result trimmed.
     */
    public String getContent() {
        return matchPreprocessor.removeMarkersForReadability(markedContent).trim();
    }

    public String getMarkedContent() {
        return markedContent;
    }

    public StringStats getNormalizedContent() {
        return normalizedContent;
    }

    public ScanResultPart getNormalizedSRP() {
        return normalizedSRP;
    }

    public void setNormalizedSRP(ScanResultPart normalizedSRP) {
        this.normalizedSRP = normalizedSRP;
    }

    public void setLicenseVariables(JSONArray licenseVariables) {
        this.licenseVariables = licenseVariables;
    }

    public JSONArray getLicenseVariables() {
        return licenseVariables;
    }

}
