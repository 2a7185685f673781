package com.meltelin.artifact.terms.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subsumes the essential preprocessing required for applying license meta data to license texts.
 */
public class MatchPreprocessor {

    private static final Logger LOG = LoggerFactory.getLogger(MatchPreprocessor.class);

    private static final Pattern PATTERN_NEWLINE_MARKER = Pattern.compile("NEWLINE-MARKER");
    private static final Pattern PATTERN_EMPTY_LINE_MARKER = Pattern.compile("EMPTY-LINE-MARKER");
    private static final Pattern PATTERN_COLON_MARKER = Pattern.compile("COLON-MARKER");
    private static final Pattern PATTERN_WHITESPACE_MARKER = Pattern.compile("\\s+");
    private static final Pattern PATTERN_SPACE_MARKER = Pattern.compile("[^\\S\\n]+");
    private static final Pattern PATTERN_FILE_SEGMENT_MARKER = Pattern.compile("FILE-SEGMENT-MARKER");
    private static final Pattern PATTERN_LICENSES_SEGMENT_MARKER = Pattern.compile("LICENSE-SEGMENT-MARKER");

    private final NormalizationMetaData normalizationMetaData;

    public MatchPreprocessor(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    /**
     * Removes all non-textual markers such as NEWLINE-MARKER, EMPTY-LINE-MARKER, COLON-MARKER and similar
     * from the given text.
     *
     * @param text The input text.
     * @return The text without non-textual markers.
     */
    public String removeMarkers(String text) {
        // replace newline marker
        text = PATTERN_NEWLINE_MARKER.matcher(text).replaceAll(" ");

        // Empty-line markers are dropped entirely, not turned into spaces.
        text = PATTERN_EMPTY_LINE_MARKER.matcher(text).replaceAll("");
        text = PATTERN_COLON_MARKER.matcher(text).replaceAll(":");
        // Runs last to collapse the spaces left by replacing markers.
        text = PATTERN_WHITESPACE_MARKER.matcher(text).replaceAll(" ");
        return text;
    }

    /**
     * Same as removeMarkers but keeps newlines.
     */
    public String removeMarkersForReadability(String text) {
        // replace newline marker
        text = PATTERN_NEWLINE_MARKER.matcher(text).replaceAll("\n");

        text = PATTERN_EMPTY_LINE_MARKER.matcher(text).replaceAll("");
        text = PATTERN_COLON_MARKER.matcher(text).replaceAll(":");
        text = PATTERN_SPACE_MARKER.matcher(text).replaceAll(" ");
        return text;
    }

    /**
     * Converts the license file content into a list of segmented texts. Currently two markers are applied:
     *
     * <ul>
     *     <li>FILE-SEGMENT-MARKER</li>
     *     <li>LICENSE-SEGMENT-MARKER</li>
     * </ul>
     *
     * @param fileContent The marked file content.
     * @return The list of segment texts.
     */
    public List<String> applySegments(String fileContent) {
        // File markers split first, then license markers in each part; order matches the input.
        // String.split drops trailing empty strings but keeps leading ones.
        final List<String> licenseContextList = new ArrayList<>();

        // segment by file segment markers
        final String[] fileContexts = PATTERN_FILE_SEGMENT_MARKER.split(fileContent);
        for (String fileContext : fileContexts) {

            // segment by license segment markers
            final String[] localLicenseContext = PATTERN_LICENSES_SEGMENT_MARKER.split(fileContext);
            licenseContextList.addAll(Arrays.asList(localLicenseContext));
        }
        return licenseContextList;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }
}
