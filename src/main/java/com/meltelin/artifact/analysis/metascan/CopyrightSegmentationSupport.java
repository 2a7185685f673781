package com.meltelin.artifact.analysis.metascan;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.scancode.ScanCodeParser;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.SegmentationUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.MergedSegmentResult;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;
import com.meltelin.artifact.terms.model.Variables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Declares no fields of its own; each method works only from its parameters and what the base
 * class provides.
 */
public class CopyrightSegmentationSupport extends AbstractScanSupport {

    public CopyrightSegmentationSupport(NormalizationMetaData normalizationMetaData, PropertyProvider propertyProvider) {
        super(normalizationMetaData, propertyProvider);
    }

    /**
     * This method executes the CR Segmentation, if it hasn't been done already. It can always be forced, if the
     * property <code>analyze.scan.copyright.segmentation.overwrite</code> is set to <code>true</code>.
     *
     * <br>
     * <br>
     * <p>
     * groups the segments from a metascan result by their licenses (or license-combinations) present in
     * them. Then we get all copyright-lines_ids from ScanCode that correspond to
     * all the segments in the current licensesegments list. We then condense those copyright-line_ids by
     * removing numbers/symbols and redundant keywords. We then take all those condensed copyright-lines and group
     * them using the condensed ones as keys. We then display those very condensed ones as headers and list
     * all their respective original ones under it. The original ones display all the segments/files where they occur
     * in.
     *
     * @param testedArtifact target artifact for segmentation analysis/preparation
     * @param sourceDir      source directory (e.g. unzipped partition analysis directory)
     * @return true in case the execution has been performed
     * @throws JSONException
     * @throws IOException
     */
    public boolean runSegmentation(Artifact testedArtifact, File sourceDir) throws IOException, JSONException {

        // The "-analysis" and "-intermediate" folders are siblings derived from the source folder
        // name, e.g. source ".../work/pkg" gives ".../work/pkg-analysis" and
        // ".../work/pkg-intermediate".
        final File analysisDir = sourceDir.getParentFile();
        final String sourceFolderName = sourceDir.getName();
        final File targetFolder = new File(analysisDir, sourceFolderName + "-analysis");
        final File intermediateFolder = new File(analysisDir, sourceFolderName + "-intermediate");

        // Slashes in the artifact id become underscores so the id forms one file name, e.g. id
        // "a/b" gives "a_b_metascan.json".
        String filename = testedArtifact.getId().replace("/", "_");
        File metascanResultFile = new File(targetFolder, filename + "_metascan.json");
        File scancodeResultFile = new File(targetFolder, filename + "_scancode.json");
        File resultLogFile = new File(targetFolder, filename + "_copyright-segmentation.txt");

        // Only File objects have been created so far, so a disabled run touches no file at all.
        boolean enabled = getPropertyProvider().isProperty("analyze.scan.copyright.segmentation.enabled", "true", "false");
        if (!enabled) return false;

        // check timestamp
        long metascanResultJsonTimestamp = metascanResultFile.lastModified();
        // File.lastModified returns 0 for a missing file, so a missing result log counts as older
        // than any existing input, while a missing input never marks the result outdated by
        // itself.
        long scancodeResultJsonTimestamp = scancodeResultFile.lastModified();
        long resultFileTimestamp = resultLogFile.lastModified();

        // determine whether the existing result is outdated
        boolean outdatedResult = metascanResultJsonTimestamp > resultFileTimestamp ||
                scancodeResultJsonTimestamp > resultFileTimestamp;

        // check for forced overwrite
        boolean overwrite = outdatedResult ||
                getPropertyProvider().isProperty("analyze.scan.copyright.segmentation.overwrite", "true", "false");

        // skip if a result log already exists and no overwrite is required
        if (!overwrite && resultLogFile.exists()) {
            // A skip happens only when nothing is outdated, overwrite is not forced and the log
            // already exists; a missing log always leads to a run.
            return false;
        }

        init(resultLogFile, "Copyright Segmentation");
        log(resultLogFile, "");

        FileUtils.validateExists(analysisDir);
        FileUtils.validateExists(metascanResultFile);
        FileUtils.validateExists(scancodeResultFile);

        // The ScanCode input path is the first entry of options.input in the first header;
        // optJSONArray and optJSONObject return null when a level is absent, so the next chained
        // call then throws a NullPointerException.
        String scancodeInput = new JSONObject(FileUtils.readFileToString(scancodeResultFile, StandardCharsets.UTF_8))
                .optJSONArray("headers")
                .optJSONObject(0)
                .optJSONObject("options")
                .optJSONArray("input")
                .optString(0);

        ScanCodeParser scanCodeParser = new ScanCodeParser();

        Map<String, List<String>> licenseFileMap = new HashMap<>();
        Map<String, List<String>> copyrightFileMap = new HashMap<>();
        Map<String, List<String>> authorFileMap = new HashMap<>();
        // Maps each metascan license key (single or combined) to the segment file paths it covers,
        // as the loop below reads it.
        Map<String, List<String>> metaLicenseFileMap = new SegmentationUtils().getLicenseFileMap(metascanResultFile, false);

        scanCodeParser.parseScanCodeResult(FileUtils.readFileToString(scancodeResultFile, "UTF-8"), licenseFileMap, copyrightFileMap, authorFileMap);
        Map<String, List<String>> fileCopyrightMap = invertMap(copyrightFileMap);

        for (String license : metaLicenseFileMap.keySet()) {
            List<String> files = metaLicenseFileMap.get(license);
            boolean loggedLicense = false;

            Set<String> allCoveredCopyrights = new HashSet<>();
            for (String file : files) {

                String scancodePath = sourceDir.getName() + "-intermediate" + file + ".txt";
                List<String> copyrights = fileCopyrightMap.get(scancodePath);

                if (copyrights != null) {
                    allCoveredCopyrights.addAll(copyrights);
                }
            }
            Map<String, List<String>> copyrightCondensedCopyrightMap = new HashMap<>();
            for (String copyright : allCoveredCopyrights) {
                String condensed = copyright;
                condensed = condensed.replaceAll("[0-9]*", ""); //remove any numbers
                condensed = condensed.replaceAll("-", ""); //remove any hyphens
                condensed = condensed.replaceAll(",", ""); //remove any commas
                condensed = condensed.replace("Copyrighted ", "");
                condensed = condensed.replace("copyrighted ", "");
                condensed = condensed.replace("Copyright ", "");
                condensed = condensed.replace("copyright ", "");
                condensed = condensed.replace("(c)", "");
                condensed = condensed.replace("(C)", "");
                condensed = condensed.replace("©", "");
                condensed = condensed.trim(); // trim any whitespaces that are now redundant

                // Lines that differ only in years, hyphens, commas or the removed markers share
                // one key and are listed together under one header.
                copyrightCondensedCopyrightMap.computeIfAbsent(condensed, k -> new ArrayList<>()).add(copyright);
            }
            for (String condensedCopyright : copyrightCondensedCopyrightMap.keySet()) {

                if (!loggedLicense) {
                    log(resultLogFile, ">>> " + license + " <<<");
                    loggedLicense = true;
                }

                // add the header with the condensed copyright
                log(resultLogFile, "  >> " + condensedCopyright + " <<");
                List<String> originalCopyrights = copyrightCondensedCopyrightMap.get(condensedCopyright);
                for (String cr : originalCopyrights) {
                    log(resultLogFile, "    > " + cr);
                    List<String> filesCovered = copyrightFileMap.get(cr);
                    for (String file : filesCovered) {
                        // ScanCode paths begin with the intermediate folder name, so resolving
                        // them against analysisDir and relativizing to the intermediate folder
                        // leaves the inner path, which is prefixed with the ScanCode input.
                        String path = FileUtils.asRelativePath(intermediateFolder, new File(analysisDir, file));
                        log(resultLogFile, "        " + scancodeInput + "/" + path);
                    }
                    log(resultLogFile, "");
                }
            }
        }
        // Reached only on runs that were not skipped, after the segmentation log is complete.
        matchScancodeResultToMetascanResult(testedArtifact, sourceDir, scancodeInput);
        return true;
    }

    /**
     * Merges metascan and ScanCode results once and feeds the same result to all three writers;
     * the mismatch folder is deleted first because its writer only creates files for segments with
     * findings, so stale reports would otherwise remain.
     */
    private void matchScancodeResultToMetascanResult(Artifact testedArtifact, File sourceDir, String scanCodeInput) throws IOException {
        File targetFolder = new File(sourceDir.getParentFile(), sourceDir.getName() + "-analysis");
        String filename = testedArtifact.getId().replace("/", "_");

        File copyrightLicenseAssignmentFile = new File(targetFolder, filename + "_copyright-license-assignment.txt");
        File variableExtractionFile = new File(targetFolder, filename + "_license-variable-extractions.txt");
        File scancodeMismatchFolder = new File(targetFolder, filename + "-scancode-mismatch-issues");
        if (scancodeMismatchFolder.exists()) {
            FileUtils.deleteDir(scancodeMismatchFolder);
        }

        final MergedScanResult mergedResult = new MergedScanResult();
        mergedResult.mergeResults(testedArtifact, sourceDir, getPropertyProvider());

        copyrightLicenseAssignmentFile(mergedResult, copyrightLicenseAssignmentFile, scanCodeInput);
        variableExtractionFile(mergedResult, variableExtractionFile, scanCodeInput);
        metaScanScanCodeMismatch(mergedResult, scancodeMismatchFolder);
    }

    /**
     * Outputs a textfile containing all segments/files, their resolvedLicenses, ScanCodeLicenses
     * and their ScanCodeCopyrights. Similar LicenseCopyrightCombinations are grouped into subgroups and a list of
     * segments that are covered by those Combinations is added.
     *
     * @param mergedResult                   Result of the MetaScan and ScanCode Scan, combined into Segments/Files
     * @param copyrightLicenseAssignmentFile the File the copyrightLicenseAssignmentData should go in.
     * @param scancodeInput                  A prefix-String that is used before every scancode-found copyright. (probably analysis-path)
     * @throws IOException
     */
    private void copyrightLicenseAssignmentFile(MergedScanResult mergedResult, File copyrightLicenseAssignmentFile, String scancodeInput) throws IOException {
        init(copyrightLicenseAssignmentFile, "Copyright/License Segmentation");
        log(copyrightLicenseAssignmentFile, "");

        HashMap<String, List<String>> groupedResult = new HashMap<>();
        List<MergedSegmentResult> mergedScanResult = mergedResult.getMergedScanResult();
        if (mergedScanResult != null) {
            for (MergedSegmentResult mergedSegmentResult : mergedScanResult) {
                String licenseResult = InventoryUtils.joinLicenses(mergedSegmentResult.getResolvedLicenses());
                String scancodeLicensesResult = InventoryUtils.joinLicenses(mergedSegmentResult.getScancodeLicenses());
                String copyrightsResults = InventoryUtils.joinLicenses(mergedSegmentResult.getCopyrights());

                // no relevant data was found, no need to save this line of data
                if (licenseResult == null && scancodeLicensesResult == null && copyrightsResults == null)
                    continue;

                JSONObject json = new JSONObject();

                json.put("licenseResult", StringUtils.notNull(licenseResult));
                json.put("scancodeLicenseResult", StringUtils.notNull(scancodeLicensesResult));
                json.put("copyrightResult", StringUtils.notNull(copyrightsResults));

                String key = json.toString();
                if (groupedResult.get(key) != null) {
                    // Paths get the same ScanCode input prefix as in the segmentation log, so
                    // entries in both reports can be matched.
                    groupedResult.get(key).add(scancodeInput + "/" + mergedSegmentResult.getPath());
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(scancodeInput + "/" + mergedSegmentResult.getPath());
                    groupedResult.put(key, list);
                }
            }

            // One block per distinct combination; block order follows HashMap iteration, not the
            // order of the segments.
            for (String result : groupedResult.keySet()) {
                // The key is parsed back to read its three fields, which every stored key has
                // because all three were put before serializing.
                JSONObject json = new JSONObject(result);

                log(copyrightLicenseAssignmentFile, "-----");
                log(copyrightLicenseAssignmentFile, "");

                log(copyrightLicenseAssignmentFile, "    resolvedLicenses:   " + json.getString("licenseResult"));
                log(copyrightLicenseAssignmentFile, "    scancodeLicenses:   " + json.getString("scancodeLicenseResult"));
                log(copyrightLicenseAssignmentFile, "    scancodeCopyrights: " + json.getString("copyrightResult"));
                log(copyrightLicenseAssignmentFile, "");
                log(copyrightLicenseAssignmentFile, "These results were found in the following files:");

                for (String file : groupedResult.get(result)) {
                    log(copyrightLicenseAssignmentFile, "  >" + file + "<");
                }
                log(copyrightLicenseAssignmentFile, "");
            }
        }
    }

    private void variableExtractionFile(MergedScanResult mergedResult, File variableExtractionFile, String scancodeInput) throws IOException {
        HashMap<Variables, List<String>> variableFiles = new HashMap<>();
        HashMap<Variables, List<String>> variableCopyrights = new HashMap<>();

        List<MergedSegmentResult> mergedScanResult = mergedResult.getMergedScanResult();

        if (mergedScanResult != null) {
            for (MergedSegmentResult mergedSegmentResult : mergedResult.getMergedScanResult()) {

                List<Variables> variables = mergedSegmentResult.getVariables();

                if (variables != null) {

                    for (Variables variable : variables) {
                        // Segments without a path add nothing for any of their variables.
                        String filepath = mergedSegmentResult.getPath();

                        if (filepath != null) {

                            List<String> copyrights = mergedSegmentResult.getCopyrights();

                            // check in both places if this exact variable is already used, if so just add the new
                            // location to the existing list of locations
                            if (variable.listContains(new ArrayList<>(variableFiles.keySet()))) {
                                // getFromList returns the stored key object, so both maps are
                                // updated under that same key and the later lookups by key stay
                                // aligned.
                                Variables key = variable.getFromList(new ArrayList<>(variableFiles.keySet()));
                                variableFiles.get(key).add(scancodeInput + "/" + filepath);
                                variableCopyrights.get(key).addAll(copyrights);
                            } else {
                                List<String> fileList = new ArrayList<>();
                                List<String> copyrightList = new ArrayList<>();
                                fileList.add(scancodeInput + "/" + filepath);
                                copyrightList.addAll(copyrights);
                                variableFiles.put(variable, fileList);
                                variableCopyrights.put(variable, copyrightList);
                            }
                        }
                    }
                }
            }
        }

        // Groups distinct variable sets by license so that a license with several differing sets
        // can be reported with its count.
        HashMap<String, List<Variables>> licenseVariableList = new HashMap<>();
        for (Variables i : variableFiles.keySet()) {
            String license = i.getLicense();
            if (!licenseVariableList.containsKey(license)) {
                List<Variables> variablesList = new ArrayList<>();
                variablesList.add(i);
                licenseVariableList.put(license, variablesList);
            } else {
                licenseVariableList.get(license).add(i);
            }
        }

        // The file is started only after all data is collected; with no variables nothing follows
        // the init call.
        init(variableExtractionFile, "Variable Extraction File");
        for (String license : licenseVariableList.keySet()) {
            log(variableExtractionFile, "-------------------");
            log(variableExtractionFile, license + "\n");
            if (licenseVariableList.get(license).size() > 1) {
                // Printed only when a license has more than one variable set, e.g. three sets give
                // "has 3 different variable sets".
                log(variableExtractionFile, "The " + license + " has " + licenseVariableList.get(license).size() + " different variable sets.\n");
            }
            for (Variables i : licenseVariableList.get(license)) {
                log(variableExtractionFile, "------");
                log(variableExtractionFile, "variables:");
                for (String j : i.getValues().keySet()) {
                    log(variableExtractionFile, "  " + j + ": " + i.getValues().get(j));
                }
                log(variableExtractionFile, "\nCopyrights associated with this license and variables:");
                // Keys come from variableFiles, and every key there was put into
                // variableCopyrights too, so both lookups find a list.
                for (String j : variableCopyrights.get(i)) {
                    log(variableExtractionFile, "  - " + j);
                }
                log(variableExtractionFile, "\nThose variables were found in the following File/Segments:");
                for (String j : variableFiles.get(i)) {
                    log(variableExtractionFile, "  - " + j);
                }
                log(variableExtractionFile, "\n");
            }
        }
    }

    /**
     * Writes a report file under the mismatch folder, named after the segment path, for each
     * segment where ScanCode reports licenses the metascan did not resolve; segments without
     * ScanCode keys are skipped.
     */
    private void metaScanScanCodeMismatch(MergedScanResult mergedResult, File scancodeMismatchFolder) throws IOException {

        for (MergedSegmentResult mergedSegmentResult : mergedResult.getMergedScanResult()) {
            List<String> resolvedLicenses = mergedSegmentResult.getResolvedLicenses();
            Map<String, Float> scancodeLicenseKeysValue = mergedSegmentResult.getScancodeLicenseKeys();
            // get all scancodeLicenseKeys.
            List<String> scancodeLicenseKeys = new ArrayList<>(scancodeLicenseKeysValue.keySet());

            if (scancodeLicenseKeys.isEmpty()) {
                continue;
            }

            // Keeps the path from its first "/" on, e.g. "pkg-intermediate/a/b.txt" gives
            // "/a/b.txt", which new File places beneath the mismatch folder; a path without "/"
            // makes indexOf return -1 and substring throw.
            String filename = mergedSegmentResult.getPath().substring(mergedSegmentResult.getPath().indexOf("/"));

            // Checked before any filtering, so this report lists every ScanCode key, including
            // generic ones and low scores.
            if (resolvedLicenses.size() == 0) {
                // then the MetaScan Result is empty, while ScanCodeLicenses aren't
                File output = new File(scancodeMismatchFolder, filename);
                init(output, "MetaScan result empty, while ScanCode matches:");
                for (String s : scancodeLicenseKeys) {
                    log(output, s);
                }
                continue;
            }

            NormalizationMetaData normalizationMetaData = getNormalizationMetaData();
            // Filters the list in place; the returned list is the same object, so ignoring it is
            // enough.
            filterScancodeLicenseKeys(scancodeLicenseKeys);

            List<String> existingKeys = new ArrayList<>();
            for (String scancodeLicenseKey : scancodeLicenseKeys) {
                // A ScanCode key counts as covered when a resolved license lists it among its
                // other ids as "scancode:<key>", e.g. "mit" is looked up as "scancode:mit".
                String key = "scancode:" + scancodeLicenseKey;
                for (String resolvedLicense : resolvedLicenses) {
                    TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(resolvedLicense);
                    List<String> otherIds = termsMetaData != null ? termsMetaData.getOtherIds() : null;
                    // The represented-as license is consulted only when the resolved license has
                    // metadata but no other ids; with other ids present it is not checked.
                    if (otherIds != null) {
                        if (otherIds.contains(key)) {
                            // add to a list of items to be removed at the end of this function.
                            existingKeys.add(scancodeLicenseKey);
                        }
                    } else if (termsMetaData != null && termsMetaData.getRepresentedAs() != null) {
                        List<String> otherIdsRepresentedAs = normalizationMetaData.getTermsMetaData(termsMetaData.getRepresentedAs()).getOtherIds();
                        if (otherIdsRepresentedAs != null) {
                            if (otherIdsRepresentedAs.contains(key)) {
                                // add to a list of items to be removed at the end of this function.
                                existingKeys.add(scancodeLicenseKey);
                            }
                        }
                    }
                }
            }

            // remove those previously found list-items from the List.
            scancodeLicenseKeys.removeAll(existingKeys);

            // remove any list-item where the scancode-score is smaller than 90, those are likely false-positive matches
            existingKeys.clear();
            // existingKeys, cleared above, is reused as the removal list; scores are compared with
            // a float bound, so 89.5 is dropped and 90 is kept.
            for (String scancodeLicenseKey : scancodeLicenseKeys) {
                if (scancodeLicenseKeysValue.get(scancodeLicenseKey) < 90f) {
                    existingKeys.add(scancodeLicenseKey);
                }
            }
            scancodeLicenseKeys.removeAll(existingKeys);


            // if we now do have entries, that wouldn't be part of our current metaScan, log them.
            if (scancodeLicenseKeys.size() > 0) {
                // Written only when keys remain after all three filters; the file lists the
                // metascan licenses joined by ", " followed by the leftover ScanCode keys.
                File output = new File(scancodeMismatchFolder, filename);
                init(output, "Additional ScanCode matches detected:");
                log(output, "MetaScan matches:" + org.apache.commons.lang3.StringUtils.join(resolvedLicenses, ", "));
                log(output, "Additional matches by ScanCode:");
                for (String s : scancodeLicenseKeys) {
                    log(output, s);
                }
            }
        }
    }

    /**
     * List.remove(Object) removes only the first occurrence, which is enough here because the keys
     * come from a map key set and are unique.
     */
    private List<String> filterScancodeLicenseKeys(List<String> scancodeLicenseKeys) {
        // generic scancode keys that are not compared against the MetaScan result
        final String[] excludes = {"other-permissive", "proprietary-license", "public-domain", "unknown-license-reference", "unknown"};
        for (String exclude : excludes) {
            scancodeLicenseKeys.remove(exclude);
        }
        return scancodeLicenseKeys;
    }

    /**
     * Turns key-to-paths into path-to-keys, e.g. {"C1": ["f1", "f2"], "C2": ["f1"]} becomes {"f1":
     * ["C1", "C2"], "f2": ["C1"]}; the order within a list follows the input map's iteration, and
     * an empty map gives an empty result.
     */
    protected Map<String, List<String>> invertMap(Map<String, List<String>> map) {
        Map<String, List<String>> invertedMap = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            for (String path : entry.getValue()) {
                List<String> values = invertedMap.get(path);
                if (values == null) {
                    values = new ArrayList<>();
                    invertedMap.put(path, values);
                }
                // Different entries have distinct keys, so this check only matters when the same
                // path appears twice in one entry's list.
                if (!values.contains(entry.getKey())) {
                    values.add(entry.getKey());
                }
            }
        }
        return invertedMap;
    }

}
