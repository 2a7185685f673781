/*
 * Splits a license text into FileSegment objects that share one MatchPreprocessor. It applies
 * mappings, cuts at segment markers, drops empty pieces and rejoins neighbours that a revert rule
 * says belong together. After scan results are attached, segments without matched terms can be
 * grouped and written to files, and mergeSegmentedText rebuilds one StringStats spanning every
 * segment.
 */
package com.meltelin.artifact.terms.model;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringStats;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a pre-segmentation of a license text.
 */
public class FileSegmentation {

    private static final Logger LOG = LoggerFactory.getLogger(FileSegmentation.class);

    /**
     * Package-visible and returned directly by getFileSegments, so edits through either route
     * change this object.
     */
    final List<FileSegment> fileSegments = new ArrayList<>();
    private final MatchPreprocessor matchPreprocessor;

    public FileSegmentation(final String fileContent, NormalizationMetaData normalizationMetaData) {
        this.matchPreprocessor = new MatchPreprocessor(normalizationMetaData);

        final String markedFileContent = preprocessForSegmentation(fileContent, matchPreprocessor);

        // If segmentation or a FileSegment constructor fails, the pieces added before the failure
        // are kept, and post-processing still runs on them.
        try {
            final List<String> markedFileSegments = matchPreprocessor.applySegments(markedFileContent);
            for (String markedSegmentContent : markedFileSegments) {
                fileSegments.add(new FileSegment(markedSegmentContent, matchPreprocessor));
            }
        } catch (Throwable e) {
            LOG.info("Cannot apply segments.", e);
        }

        try {
            postProcessSegments(matchPreprocessor, normalizationMetaData);
        } catch (Throwable e) {
            LOG.info("Cannot post-process segments.", e);
        }
    }

    /**
     * Returns the input unchanged when applying mappings fails. The log line omits the exception.
     */
    public static String preprocessForSegmentation(String fileContent, MatchPreprocessor matchPreprocessor) {
        try {
            fileContent = matchPreprocessor.getNormalizationMetaData().applyMappings(fileContent);
        } catch (Throwable e) {
            LOG.info("Cannot apply mappings.");
        }
        return fileContent;
    }

    /**
     * Post processes the segments to combine them if needed.
     *
     * @param matchPreprocessor The {@link MatchPreprocessor} to work with.
     */
    protected void postProcessSegments(MatchPreprocessor matchPreprocessor, NormalizationMetaData normalizationMetaData) {
        // Empty segments are dropped first so they can neither absorb a neighbour nor sit between
        // a pair that should be joined.
        fileSegments.removeIf(it -> StringUtils.isEmpty(it.getNormalizedContent().getNormalizedString()));

        for (int i = 0; i < fileSegments.size() - 1; i++) {
            // Whitespace-only segments survive the removeIf above and are skipped here as the left
            // side of a pair.
            if (!fileSegments.get(i).getNormalizedContent().getNormalizedString().trim().isEmpty()) {
                final FileSegment currentFileSegment = this.fileSegments.get(i);
                final FileSegment nextFileSegment = this.fileSegments.get(i + 1);

                StringStats current = currentFileSegment.getNormalizedContent();
                StringStats next = nextFileSegment.getNormalizedContent();

                // check if the rules to do not split the context are met
                boolean merged = false;

                // Tries every revert MatchSequence of every metadata entry that has a segmentation
                // section. The first rule that fits merges the pair and ends both loops.
                for (TermsMetaData lmd : normalizationMetaData.getLicenseMetaDataMap().values()) {
                    if (lmd.getSegmentation() != null) {
                        for (MatchSequence ms : lmd.getSegmentation().getRevert()) {
                            boolean matchMatched = false;
                            boolean matchNextMatched = false;

                            if (ms.getMatch() != null) {
                                for (int match : matches(ms.getMatch(), current)) {
                                    // check that the match ends at the split position
                                    StringStats matchStats = StringStats.normalize(ms.getMatch(), false);
                                    // The left pattern must end exactly at the end of the current
                                    // segment, so its start offset must equal current length minus
                                    // pattern length. Example: 'see section' (length 11) with
                                    // pattern 'section' (length 7) needs a match starting at 4.
                                    if (match == current.getNormalizedString().length() - matchStats.getNormalizedString().length()) {
                                        matchMatched = true;
                                        break;
                                    }
                                }
                            } else {
                                matchMatched = true; // no pattern given; counts as a match
                            }

                            if (ms.getMatchNext() != null) {
                                for (int match : matches(ms.getMatchNext(), next)) {
                                    // The next pattern must open the following segment. A rule
                                    // with neither pattern therefore merges every pair it is
                                    // checked against.
                                    if (match == 0) {
                                        matchNextMatched = true;
                                        break;
                                    }
                                }
                            } else {
                                matchNextMatched = true; // no pattern given; counts as a match
                            }

                            // only if both are matching split entry needs to be merged
                            if (matchMatched && matchNextMatched) {
                                // merge left
                                final FileSegment mergedFileSegment = new FileSegment(currentFileSegment.getMarkedContent().trim() + " " + nextFileSegment.getMarkedContent().trim(), matchPreprocessor);
                                // The merged segment is rebuilt from the trimmed marked texts
                                // joined by one space, so its normalized, masked content is
                                // recomputed.
                                this.fileSegments.set(i, mergedFileSegment);
                                this.fileSegments.remove(i + 1);
                                // Stepping back lands the loop increment on the same index. The
                                // merged segment is then checked against its new right neighbour,
                                // so chains of three or more pieces can collapse into one.
                                i--;
                                merged = true;
                                break;
                            }
                        }
                    }
                    if (merged) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Normalizes the pattern and returns the offsets of all its occurrences. Callers treat these
     * offsets as start positions.
     */
    protected int[] matches(String match, StringStats content) {
        return content.allMatches(StringStats.normalize(match, true));
    }

    public FileSegment getFileSegment(int index) {
        return fileSegments.get(index);
    }

    public int getSegmentCount() {
        return fileSegments.size();
    }

    public StringBuilder getSegmentsString() {
        final StringBuilder sb = new StringBuilder();
        for (FileSegment fileSegment : fileSegments) {
            sb.append(String.format("SEGMENT-START-----------------------------%n"));
            sb.append(fileSegment.getContent());
            sb.append(String.format("%nSEGMENT-END-------------------------------%n"));
        }
        return sb;
    }

    public StringBuilder getMarkedSegmentsString() {
        final StringBuilder sb = new StringBuilder();
        for (FileSegment fileSegment : fileSegments) {
            sb.append(String.format("SEGMENT-START-----------------------------%n"));
            sb.append(fileSegment.getMarkedContent());
            sb.append(String.format("%nSEGMENT-END-------------------------------%n"));
        }
        return sb;
    }

    /**
     * Writes each combined segment's readable text as UTF-8 to segment-0.txt, segment-1.txt and so
     * on, so file index i matches list index i. Every segment needs a scan result part set
     * beforehand.
     */
    public List<FileSegment> combineSegmentsAndWriteFoldersForScancode(File targetFolder) throws IOException {
    int i = 0;
    final List<FileSegment> fileSegments = combineSegments();
        for (FileSegment fileSegment : fileSegments) {
        final String fileName = "segment-" + i + ".txt";
        final File file = new File(targetFolder, fileName);
        FileUtils.write(file, fileSegment.getContent(), StandardCharsets.UTF_8);
        i++;
    }
        return fileSegments;
}

    /**
     * Collapses each run of segments with no matched terms into one segment placed before the next
     * matched segment, which stays alone. Example: A, B (no terms), C (terms), D (no terms) become
     * [A+B, C, D]. An empty run yields an empty segment that removeIf drops, and merged segments
     * carry no scan result part.
     */
    private List<FileSegment> combineSegments() {
    final List<FileSegment> combinedFileSegments = new ArrayList<>();
    final List<FileSegment> temporaryFileSegments = new ArrayList<>();
        for (FileSegment fileSegment : fileSegments) {
        if (fileSegment.getNormalizedSRP().getMatchedTerms().isEmpty()) {
            temporaryFileSegments.add(fileSegment);
        } else {
            combinedFileSegments.add(mergeFileSegments(temporaryFileSegments));
            temporaryFileSegments.clear();
            combinedFileSegments.add(fileSegment);
        }
    }
        combinedFileSegments.add(mergeFileSegments(temporaryFileSegments));
        combinedFileSegments.removeIf(combinedFileSegment -> combinedFileSegment.getContent().isEmpty());
        return combinedFileSegments;
    }

    private FileSegment mergeFileSegments(List<FileSegment> temporaryFileSegments) {
    final StringBuilder content = new StringBuilder();
        for (FileSegment fileSegment : temporaryFileSegments) {
        // The leading space keeps words from neighbouring segments apart. The readable text,
        // newlines included, becomes the new marked text and is renormalized.
        content.append(" ").append(fileSegment.getContent());
    }
        return new FileSegment(content.toString(), this.matchPreprocessor);
}

    /**
     * Merges the segmented text such that the original text (i.e. the context) are combined into one text that can be
     * used for matching of expressions which need context across the segments.
     *
     * @return The merged resulting {@link StringStats}.
     */
    public StringStats mergeSegmentedText() {
        // orig follows every marked text with SEGMENT-MARKER. normalized joins the normalized
        // strings with no separator, then collapses whitespace runs to single spaces before
        // update.
        final StringBuilder orig = new StringBuilder();
        final StringBuilder normalized = new StringBuilder();
        for (FileSegment fileSegment : fileSegments) {
            orig.append(fileSegment.getMarkedContent());
            orig.append("SEGMENT-MARKER");
            normalized.append(fileSegment.getNormalizedContent().getNormalizedString());
        }

        final StringStats result = StringStats.normalize(orig.toString(), false);
        // restore the original bounds (without markers) by applying to resulting stats
        result.update(normalized.toString().replaceAll("\\s+", " "));
        return result;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<FileSegment> getFileSegments() {
        return fileSegments;
    }
}
