package com.meltelin.artifact.analysis.metascan;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.terms.model.FileSegment;
import com.meltelin.artifact.terms.model.FileSegmentation;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches the texts of a folder against the terms metadata. For a scanned folder {@code <path>}
 * the results go beside it:
 * <ul>
 *     <li>{@code <path>-intermediate/<relative path>.txt}: the text of every text file (binary
 *     files are skipped), the input of a ScanCode scan;</li>
 *     <li>{@code <path>-analysis/<id>_metascan.json}: per file with findings its path (relative,
 *     starting with "/"), the licenses and the markers found;</li>
 *     <li>{@code <path>-analysis/<id>_license-segmentation.txt}: per file with findings its
 *     segments and the terms found in each.</li>
 * </ul>
 * In the file names every "/" of the id is replaced by "_".
 */
public class MetaScanSupport extends AbstractScanSupport {

    private static final Logger LOG = LoggerFactory.getLogger(MetaScanSupport.class);

    /**
     * Files holding a zero byte in their first bytes are taken as binary.
     */
    private static final int BINARY_PROBE_LENGTH = 8000;

    public MetaScanSupport(NormalizationMetaData normalizationMetaData, PropertyProvider propertyProvider) {
        super(normalizationMetaData, propertyProvider);
    }

    public static File deriveAnalysisFolder(File sourceDir) {
        return new File(sourceDir.getParentFile(), sourceDir.getName() + "-analysis");
    }

    public static File deriveIntermediateFolder(File sourceDir) {
        return new File(sourceDir.getParentFile(), sourceDir.getName() + "-intermediate");
    }

    /**
     * Prefix of the result files of the given id.
     */
    public static String deriveResultFileName(String id) {
        // For example "org/lib/1.0" becomes "org_lib_1.0". The ids "a/b" and "a_b" give the same
        // prefix and share result files.
        return id.replace("/", "_");
    }

    /**
     * Scans all files below the folder and writes the result files (an earlier intermediate folder
     * is replaced).
     *
     * @param sourceDir The folder to scan.
     * @param id        Names the result files.
     * @return The canonical names of the terms found, sorted.
     * @throws IOException If a file cannot be read or a result cannot be written.
     */
    public Set<String> scan(File sourceDir, String id) throws IOException {
        FileUtils.validateExists(sourceDir);
        final File analysisFolder = deriveAnalysisFolder(sourceDir);
        final File intermediateFolder = deriveIntermediateFolder(sourceDir);
        // Cleared first so texts of files deleted since an earlier scan do not stay behind as
        // ScanCode input. The analysis folder is kept and its files are overwritten.
        FileUtils.deleteDirectoryQuietly(intermediateFolder);
        FileUtils.forceMkdir(intermediateFolder);
        FileUtils.forceMkdir(analysisFolder);

        final String fileName = deriveResultFileName(id);
        final File metascanFile = new File(analysisFolder, fileName + "_metascan.json");
        final File segmentationFile = new File(analysisFolder, fileName + "_license-segmentation.txt");
        init(segmentationFile, "License Segmentation");

        final List<Path> paths;
        try (Stream<Path> stream = Files.walk(sourceDir.toPath())) {
            // Sorted so the order of entries in the result files is the same on every run.
            paths = stream.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }

        final Set<String> terms = new TreeSet<>();
        final JSONArray files = new JSONArray();
        int textFileCount = 0;
        for (Path path : paths) {
            // Each file is read whole into memory.
            final byte[] content = Files.readAllBytes(path);
            // Binary files get no intermediate text and are not counted.
            if (isBinary(content)) {
                continue;
            }
            textFileCount++;

            // Bytes that are not valid UTF-8 are replaced by U+FFFD in the text.
            final String text = new String(content, StandardCharsets.UTF_8);
            // Always starts with "/", for example "/src/A.java". substring(1) drops the slash so
            // the text goes to "<intermediate>/src/A.java.txt".
            final String relativePath = "/" + FileUtils.normalizePathToLinux(FileUtils.asRelativePath(sourceDir, path.toFile()));
            FileUtils.write(new File(intermediateFolder, relativePath.substring(1) + ".txt"), text, StandardCharsets.UTF_8);

            final List<String> found = getNormalizationMetaData().analyze(text);
            // Files without findings still keep their intermediate text for ScanCode, but get no
            // entry and no segmentation.
            if (found.isEmpty()) {
                continue;
            }
            terms.addAll(found);

            final JSONObject file = new JSONObject();
            file.put("path", relativePath);
            // Every found term goes to exactly one of the two lists. Terms without metadata count
            // as licenses.
            file.put("licenses", new JSONArray(found.stream().filter(t -> !isMarker(t)).collect(Collectors.toList())));
            file.put("markers", new JSONArray(found.stream().filter(this::isMarker).collect(Collectors.toList())));
            files.put(file);

            logSegments(segmentationFile, relativePath, text);
        }
        // The first count covers all text files, the second only those with an entry in the
        // result.
        log(segmentationFile, "Text files scanned: " + textFileCount + ", with findings: " + files.length());

        final JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("path", sourceDir.getAbsolutePath());
        result.put("files", files);
        FileUtils.write(metascanFile, result.toString(2), StandardCharsets.UTF_8);

        LOG.debug("Scanned [{}]: {}", sourceDir, terms);
        return terms;
    }

    private void logSegments(File segmentationFile, String relativePath, String text) throws IOException {
        log(segmentationFile, "");
        log(segmentationFile, relativePath);
        final List<FileSegment> segments = new FileSegmentation(text, getNormalizationMetaData()).getFileSegments();
        for (int i = 0; i < segments.size(); i++) {
            final String content = segments.get(i).getContent();
            final List<String> found = getNormalizationMetaData().analyze(content);
            // The first line is cut to 80 characters plus "...". An empty segment shows an empty
            // line.
            final String firstLine = content.lines().findFirst().orElse("").trim();
            // Segments are numbered from 1. "-" marks a segment without terms.
            log(segmentationFile, "  [" + (i + 1) + "] " + (found.isEmpty() ? "-" : String.join(", ", found))
                    + "  | " + (firstLine.length() > 80 ? firstLine.substring(0, 80) + "..." : firstLine));
        }
    }

    /**
     * @return true if the term is a marker (terms metadata type "marker").
     */
    public boolean isMarker(String canonicalName) {
        final TermsMetaData termsMetaData = getNormalizationMetaData().getTermsMetaData(canonicalName);
        // Names without terms metadata are never markers.
        return termsMetaData != null && "marker".equalsIgnoreCase(termsMetaData.getType());
    }

    private static boolean isBinary(byte[] content) {
        // Only the first 8000 bytes are probed, so a zero byte further on still counts as text. An
        // empty file counts as text.
        final int length = Math.min(content.length, BINARY_PROBE_LENGTH);
        for (int i = 0; i < length; i++) {
            if (content[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the names in the order given, only licenses (markers = false) or only markers.
     */
    public List<String> filter(Set<String> canonicalNames, boolean markers) {
        final List<String> result = new ArrayList<>();
        for (String name : canonicalNames) {
            // With markers false, names unknown to the metadata are included.
            if (isMarker(name) == markers) {
                result.add(name);
            }
        }
        return result;
    }

}
