package com.meltelin.artifact.terms.model;

import com.meltelin.artifact.analysis.preprocess.filter.matcher.StringMatchGeneratorAhoCorasick;
import com.meltelin.artifact.analysis.preprocess.filter.wordlist.WordlistGenerator;
import com.meltelin.artifact.analysis.utils.StringStats;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whole terms metadata catalogue, read from a terms metadata directory: every {@code *.yaml}
 * file below the directory is one {@link TermsMetaData}; files and directories whose name starts
 * with "." (e.g. {@code .meta}) are skipped.
 * <p>
 * Besides the lookups it analyses texts: {@link #applyMappings(String)} marks a text (line
 * breaks, empty lines, segment starts), {@link FileSegmentation} splits the marked text into
 * segments and masks them ({@link #applyMasks(StringStats)}), and {@link #analyze(String)} reports
 * the terms whose evidence is complete within one segment.
 */
public class NormalizationMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(NormalizationMetaData.class);

    /**
     * Marker words put into the text as plain tokens, so segmentation and normalization see them
     * as ordinary words.
     */
    private static final String LICENSE_SEGMENT_MARKER = "LICENSE-SEGMENT-MARKER";
    private static final String NEWLINE_MARKER = "NEWLINE-MARKER";
    private static final String EMPTY_LINE_MARKER = "EMPTY-LINE-MARKER";

    /**
     * Canonical name to term.
     */
    private final Map<String, TermsMetaData> licenseMetaDataMap = new TreeMap<>();

    /**
     * Every name of a term (canonical name, SPDX identifier, alternative names) to its canonical
     * name; keys compare ignoring case.
     */
    private final Map<String, String> licenseNameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Canonical name to category, for terms with a category.
     */
    private final Map<String, String> categoryNameMap = new TreeMap<>();

    /**
     * Set by {@link #generateAndSetWordlist()}; null before.
     */
    private Collection<String> wordlist;

    private transient List<Pattern> splitPatterns;

    private transient StringMatchGeneratorAhoCorasick wordlistMatcher;

    /**
     * Reads all terms below the given directory.
     *
     * @throws IOException if the directory does not exist, a file cannot be read or parsed, or two
     * files carry the same canonical name.
     */
    public NormalizationMetaData(File termsMetaDataDir) throws IOException {
        // Checks null first, because a null File cannot be asked isDirectory.
        if (termsMetaDataDir == null || !termsMetaDataDir.isDirectory()) {
            throw new IOException("Terms metadata directory [" + termsMetaDataDir + "] does not exist.");
        }

        final Path root = termsMetaDataDir.toPath();
        final List<Path> yamlFiles;
        try (Stream<Path> paths = Files.walk(root)) {
            // Sorted so terms are read in the same order on every platform; this order decides
            // which term keeps a shared name in addName.
            yamlFiles = paths
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".yaml"))
                    .filter(p -> !isHidden(root.relativize(p)))
                    .sorted()
                    .collect(Collectors.toList());
        }

        // Checked before add, which would otherwise replace the earlier term in the map without
        // notice.
        for (Path yamlFile : yamlFiles) {
            final TermsMetaData termsMetaData = TermsMetaData.readFromFile(yamlFile.toFile());
            final TermsMetaData existing = licenseMetaDataMap.get(termsMetaData.getCanonicalName());
            if (existing != null) {
                throw new IOException("Canonical name [" + termsMetaData.getCanonicalName() + "] defined twice: ["
                        + existing.getFile() + "] and [" + yamlFile + "].");
            }
            add(termsMetaData);
        }
        LOG.debug("Read [{}] terms from [{}].", licenseMetaDataMap.size(), termsMetaDataDir);

        // The word list is still null here, so the matcher is built from a list generated from the
        // terms just read.
        initializeFromDeserialized();
    }

    /**
     * True when any part of the path starts with ".", e.g. ".meta/x.yaml" or "a/.b.yaml".
     */
    private static boolean isHidden(Path relativePath) {
        for (Path part : relativePath) {
            if (part.toString().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    private void add(TermsMetaData termsMetaData) {
        final String canonicalName = termsMetaData.getCanonicalName();
        licenseMetaDataMap.put(canonicalName, termsMetaData);

        addName(canonicalName, canonicalName);
        addName(termsMetaData.getSpdxIdentifier(), canonicalName);
        if (termsMetaData.getAlternativeNames() != null) {
            for (String alternativeName : termsMetaData.getAlternativeNames()) {
                addName(alternativeName, canonicalName);
            }
        }

        if (termsMetaData.getCategory() != null) {
            categoryNameMap.put(canonicalName, termsMetaData.getCategory());
        }
    }

    private void addName(String name, String canonicalName) {
        // Null and blank names are not mapped; names that differ only in case, such as "MIT" and
        // "mit", are one key.
        if (name != null && !name.isBlank()) {
            // the first term claiming a name keeps it; canonical names win as terms are added in file order
            final String previous = licenseNameMap.putIfAbsent(name, canonicalName);
            if (previous != null && !previous.equals(canonicalName)) {
                LOG.debug("Name [{}] of [{}] already refers to [{}].", name, canonicalName, previous);
            }
        }
    }

    /**
     * Rebuilds the state that is not serialized (compiled segmentation rules, word-list matcher).
     * Called after deserialization; the constructor calls it as well.
     */
    public void initializeFromDeserialized() {
        // Patterns are compiled in canonical-name order, the order in which applyMappings applies
        // them.
        final List<Pattern> patterns = new ArrayList<>();
        for (TermsMetaData termsMetaData : licenseMetaDataMap.values()) {
            final TermsMetaData.Segmentation segmentation = termsMetaData.getSegmentation();
            if (segmentation != null && segmentation.getSplit() != null) {
                for (String split : segmentation.getSplit()) {
                    // MULTILINE makes ^ and $ match at each line, which works because
                    // applyMappings runs the rules before line breaks become markers.
                    patterns.add(Pattern.compile(split, Pattern.MULTILINE));
                }
            }
        }
        splitPatterns = patterns;
        // Without a set word list, a list is generated from the current terms on every rebuild and
        // is not kept.
        wordlistMatcher = new StringMatchGeneratorAhoCorasick(
                wordlist != null ? wordlist : WordlistGenerator.createWordlist(this), 0);
    }

    private List<Pattern> getSplitPatterns() {
        // Transient fields are null after deserialization, so the first use rebuilds them.
        if (splitPatterns == null) {
            initializeFromDeserialized();
        }
        return splitPatterns;
    }

    private StringMatchGeneratorAhoCorasick getWordlistMatcher() {
        if (wordlistMatcher == null) {
            initializeFromDeserialized();
        }
        return wordlistMatcher;
    }

    /**
     * Strict lookup by canonical name.
     */
    public TermsMetaData getTermsMetaData(String canonicalName) {
        // Null is answered here because a TreeMap with natural order throws on a null key.
        return canonicalName == null ? null : licenseMetaDataMap.get(canonicalName);
    }

    /**
     * Lookup by any name of a term (canonical name, SPDX identifier or alternative name), ignoring
     * case.
     */
    public TermsMetaData findTermsMetaData(String name) {
        // An unknown name maps to null, which getTermsMetaData turns into a null result.
        return name == null ? null : getTermsMetaData(licenseNameMap.get(name));
    }

    /**
     * Lookup by short name, ignoring case.
     */
    public TermsMetaData findByShortName(String shortName) {
        // Linear scan; when several terms share a short name, the first in canonical-name order is
        // returned.
        if (shortName != null) {
            for (TermsMetaData termsMetaData : licenseMetaDataMap.values()) {
                if (shortName.equalsIgnoreCase(termsMetaData.getShortName())) {
                    return termsMetaData;
                }
            }
        }
        return null;
    }

    /**
     * Finds the term that formerly carried the given canonical name (ignoring case).
     */
    public TermsMetaData findUsingCanonicalNameInHistory(String formerCanonicalName) {
        if (formerCanonicalName != null) {
            for (TermsMetaData termsMetaData : licenseMetaDataMap.values()) {
                final List<String> history = termsMetaData.getCanonicalNameHistory();
                if (history != null && history.stream().anyMatch(formerCanonicalName::equalsIgnoreCase)) {
                    return termsMetaData;
                }
            }
        }
        return null;
    }

    /**
     * Returns the map itself; changes made through it bypass the name and category bookkeeping of
     * add and remove.
     */
    public Map<String, TermsMetaData> getLicenseMetaDataMap() {
        return licenseMetaDataMap;
    }

    public Map<String, String> getLicenseNameMap() {
        return licenseNameMap;
    }

    public Map<String, String> getCategoryNameMap() {
        return categoryNameMap;
    }

    /**
     * Removes the term and its names; a generated word list is generated again without it.
     */
    public void remove(TermsMetaData termsMetaData) {
        final String canonicalName = termsMetaData.getCanonicalName();
        licenseMetaDataMap.remove(canonicalName);
        licenseNameMap.values().removeIf(canonicalName::equals);
        categoryNameMap.remove(canonicalName);
        // A list is regenerated only if one was set; otherwise the matcher builds its own from the
        // remaining terms.
        if (wordlist != null) {
            wordlist = WordlistGenerator.createWordlist(this);
        }
        // Cleared so the next use recompiles the rules and the matcher without the removed term.
        splitPatterns = null;
        wordlistMatcher = null;
    }

    public void generateAndSetWordlist() {
        wordlist = WordlistGenerator.createWordlist(this);
        // Cleared so the next use builds the matcher from the new list.
        wordlistMatcher = null;
    }

    public Collection<String> getWordlist() {
        return wordlist;
    }

    /**
     * Marks a text for segmentation: a LICENSE-SEGMENT-MARKER is put before every match of a split
     * rule of any term, line breaks become NEWLINE-MARKER and empty lines EMPTY-LINE-MARKER.
     *
     * @param text The plain text.
     * @return The marked text.
     */
    public String applyMappings(String text) {
        // Windows and old Mac line ends become "\n" first, so "a\r\nb" gives one line break and no
        // stray "\r".
        String marked = text.replace("\r\n", "\n").replace('\r', '\n');

        // Rules run in canonical-name order, and each later rule sees the markers inserted by
        // earlier ones.
        for (Pattern split : getSplitPatterns()) {
            marked = split.matcher(marked).replaceAll(
                    m -> Matcher.quoteReplacement(" " + LICENSE_SEGMENT_MARKER + " " + m.group()));
        }

        // Limit -1 keeps trailing empty lines: "a\n\nb" gives "a NEWLINE-MARKER EMPTY-LINE-MARKER
        // NEWLINE-MARKER b".
        final String[] lines = marked.split("\n", -1);
        final StringBuilder sb = new StringBuilder(marked.length() * 2);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append(' ').append(NEWLINE_MARKER).append(' ');
            }
            // A line of only whitespace counts as empty.
            sb.append(lines[i].isBlank() ? EMPTY_LINE_MARKER : lines[i]);
        }
        return sb.toString();
    }

    /**
     * Removes the mask phrases of every term from the normalized text. The masks of a term are not
     * applied when one of their excludes occurs in the text.
     */
    public void applyMasks(StringStats stringStats) {
        // Terms are handled in canonical-name order; excludes are checked against the text as
        // masked by the terms before.
        for (TermsMetaData termsMetaData : licenseMetaDataMap.values()) {
            final Masks masks = termsMetaData.getMasks();
            if (masks == null || masks.getMatches() == null || containsAny(stringStats, masks.getExcludes())) {
                continue;
            }
            for (String mask : masks.getMatches()) {
                final StringStats maskStats = StringStats.normalize(mask, true);
                final int[] positions = stringStats.allMatches(maskStats);
                if (positions.length == 0) {
                    continue;
                }
                final String text = stringStats.getNormalizedString();
                final int length = maskStats.getNormalizedString().length();
                final StringBuilder sb = new StringBuilder(text.length());
                int last = 0;
                // A position inside the occurrence just removed is skipped: masking "a a" in "a a
                // a" removes only the first occurrence and leaves "a".
                for (int position : positions) {
                    if (position < last) {
                        continue; // overlaps the occurrence removed before
                    }
                    sb.append(text, last, position);
                    last = position + length;
                    // One following space is removed too, so "x mask y" becomes "x y" and not "x
                    // y".
                    if (last < text.length() && text.charAt(last) == ' ') {
                        last++;
                    }
                }
                sb.append(text.substring(last));
                // Updated after each mask, so the next mask is looked up in the already masked
                // text.
                stringStats.update(sb.toString());
            }
        }
    }

    /**
     * Finds the terms in a text. The text is segmented and masked (see {@link FileSegmentation});
     * a term is found when all phrases of its evidence occur and none of its excludes occurs
     * within one segment. Terms marked to be ignored are not reported.
     *
     * @param text The text to analyse.
     * @return The canonical names of the terms found, in the order of the segments (each once).
     */
    public List<String> analyze(String text) {
        // Null or blank text returns a new, modifiable empty list.
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }

        // a term needs all its evidence phrases; when none of them occurs, nothing can be found
        final String normalizedText = StringStats.normalize(text, false).getNormalizedString();
        if (getWordlistMatcher().getMatchMap(normalizedText).getRangeSet().isEmpty()) {
            return new ArrayList<>();
        }

        // Keeps the order of first finding and lists a term found in several segments once.
        final Set<String> found = new LinkedHashSet<>();
        final FileSegmentation fileSegmentation = new FileSegmentation(text, this);
        for (FileSegment fileSegment : fileSegmentation.getFileSegments()) {
            final ScanResultPart scanResultPart = match(fileSegment.getNormalizedContent());
            // The segment keeps its own result as well.
            fileSegment.setNormalizedSRP(scanResultPart);
            found.addAll(scanResultPart.getMatchedTerms());
        }
        return new ArrayList<>(found);
    }

    private ScanResultPart match(StringStats content) {
        final List<String> matchedTerms = new ArrayList<>();

        for (TermsMetaData termsMetaData : licenseMetaDataMap.values()) {
            final MatchSet evidence = termsMetaData.getEvidence();
            // Ignored terms still take part in segmentation and masking; they are only not
            // reported.
            if (termsMetaData.ignore() || evidence == null || evidence.getMatches() == null || evidence.getMatches().isEmpty()) {
                continue;
            }

            // Each phrase may occur anywhere in the segment; their order is not checked.
            final boolean complete = evidence.getMatches().stream()
                    .allMatch(phrase -> content.allMatches(StringStats.normalize(phrase, true)).length > 0);
            if (complete && !containsAny(content, evidence.getExcludes())) {
                matchedTerms.add(termsMetaData.getCanonicalName());
            }
        }
        return new ScanResultPart(matchedTerms);
    }

    /**
     * A null list contains nothing and returns false.
     */
    private static boolean containsAny(StringStats content, List<String> phrases) {
        if (phrases != null) {
            for (String phrase : phrases) {
                if (content.allMatches(StringStats.normalize(phrase, true)).length > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
