package com.meltelin.artifact.analysis.metascan;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.terms.model.MergedSegmentResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Merges the results of the own scan ({@code <id>_metascan.json}) and of ScanCode
 * ({@code <id>_scancode.json}) of scanned folders, one {@link MergedSegmentResult} per file. Paths
 * take ScanCode's form: {@code <folder name>-intermediate/<relative path>.txt}, as ScanCode scans
 * the intermediate folder.
 */
public class MergedScanResult {

    /**
     * Grows with every mergeResults call and is never cleared, so merging the same folder twice
     * lists its files twice.
     */
    private final List<MergedSegmentResult> mergedScanResult = new ArrayList<>();

    public List<MergedSegmentResult> getMergedScanResult() {
        return mergedScanResult;
    }

    /**
     * Adds the results found in the analysis folder of the given scanned folder; missing result
     * files add nothing.
     *
     * @param artifact         The scanned artifact; its id names the result files.
     * @param sourceDir        The scanned folder; null adds nothing.
     * @param propertyProvider The scan control properties (the merge has no settings).
     * @throws IOException If a result file cannot be read.
     */
    public void mergeResults(Artifact artifact, File sourceDir, PropertyProvider propertyProvider) throws IOException {
        if (sourceDir == null) {
            return;
        }

        final File analysisFolder = MetaScanSupport.deriveAnalysisFolder(sourceDir);
        final String fileName = MetaScanSupport.deriveResultFileName(artifact.getId());
        final File metascanFile = new File(analysisFolder, fileName + "_metascan.json");
        final File scancodeFile = new File(analysisFolder, fileName + "_scancode.json");
        // ScanCode paths start with the intermediate folder's name. With the metascan path
        // "/src/A.java" the key becomes "lib-intermediate/src/A.java.txt", the same key ScanCode
        // reports.
        final String pathPrefix = MetaScanSupport.deriveIntermediateFolder(sourceDir).getName();

        // Keyed by path so both scans of one file land in one result. Insertion order puts
        // metascan files first, then files found only by ScanCode.
        final Map<String, MergedSegmentResult> pathResultMap = new LinkedHashMap<>();

        if (metascanFile.exists()) {
            final JSONArray files = read(metascanFile).optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                final JSONObject file = files.getJSONObject(i);
                final MergedSegmentResult result = resultFor(pathResultMap, pathPrefix + file.getString("path") + ".txt");
                addAll(result.getResolvedLicenses(), file.optJSONArray("licenses"));
                addAll(result.getResolvedLicenses(), file.optJSONArray("markers"));
            }
        }

        if (scancodeFile.exists()) {
            final JSONArray files = read(scancodeFile).optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                final JSONObject file = files.getJSONObject(i);
                if (isEmpty(file.optJSONArray("license_detections")) && isEmpty(file.optJSONArray("copyrights"))) {
                    continue;
                }
                mergeScanCodeFile(file, resultFor(pathResultMap, file.getString("path")));
            }
        }

        // Appended only after both files were read, so a read error adds nothing for this folder.
        mergedScanResult.addAll(pathResultMap.values());
    }

    /**
     * Reads the licence expressions, the licence keys of the matches (with their highest score)
     * and the copyrights of one file entry of a ScanCode result
     * ({@code license_detections[].license_expression}, {@code license_detections[].matches[]
     * .license_expression/score}, {@code copyrights[].copyright}).
     */
    private static void mergeScanCodeFile(JSONObject file, MergedSegmentResult result) {
        final JSONArray detections = file.optJSONArray("license_detections");
        for (int i = 0; detections != null && i < detections.length(); i++) {
            final JSONObject detection = detections.getJSONObject(i);
            // getString throws a JSONException when the detection has no licence expression.
            addDistinct(result.getScancodeLicenses(), detection.getString("license_expression"));
            final JSONArray matches = detection.optJSONArray("matches");
            for (int j = 0; matches != null && j < matches.length(); j++) {
                final JSONObject match = matches.getJSONObject(j);
                // A key matched several times keeps its highest score. A match without a score
                // counts as 0.
                result.getScancodeLicenseKeys().merge(match.getString("license_expression"), (float) match.optDouble("score", 0), Math::max);
            }
        }

        final JSONArray copyrights = file.optJSONArray("copyrights");
        for (int i = 0; copyrights != null && i < copyrights.length(); i++) {
            addDistinct(result.getCopyrights(), copyrights.getJSONObject(i).getString("copyright"));
        }
    }

    private static MergedSegmentResult resultFor(Map<String, MergedSegmentResult> pathResultMap, String path) {
        return pathResultMap.computeIfAbsent(path, p -> {
            final MergedSegmentResult result = new MergedSegmentResult();
            result.setPath(p);
            return result;
        });
    }

    private static void addAll(List<String> target, JSONArray values) {
        for (int i = 0; values != null && i < values.length(); i++) {
            addDistinct(target, values.getString(i));
        }
    }

    /**
     * A linear check that keeps the first-seen order and drops repeats within one list.
     */
    private static void addDistinct(List<String> target, String value) {
        if (!target.contains(value)) {
            target.add(value);
        }
    }

    private static boolean isEmpty(JSONArray array) {
        return array == null || array.isEmpty();
    }

    private static JSONObject read(File file) throws IOException {
        return new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }
}
