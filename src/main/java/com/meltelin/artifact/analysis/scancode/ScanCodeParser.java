package com.meltelin.artifact.analysis.scancode;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads ScanCode data: scan results (JSON) and the licence definitions of the ScanCode toolkit
 * (<code>src/licensedcode/data/{licenses,rules}</code>, each file a YAML front matter between
 * <code>---</code> lines followed by the text).
 */
public class ScanCodeParser {

    /**
     * Collects licence expressions, copyrights and authors of a ScanCode result, each mapped to
     * the paths (as ScanCode reports them, starting with the name of the scanned folder) of the
     * files they were found in. Reads <code>files[].license_detections[].license_expression</code>,
     * <code>files[].copyrights[].copyright</code> and <code>files[].authors[].author</code>.
     *
     * @param json             the ScanCode result
     * @param licenseFileMap   receives licence expression → paths
     * @param copyrightFileMap receives copyright statement → paths
     * @param authorFileMap    receives author → paths
     */
    public void parseScanCodeResult(String json, Map<String, List<String>> licenseFileMap,
            Map<String, List<String>> copyrightFileMap, Map<String, List<String>> authorFileMap) {
        // A result without a "files" array leaves all three maps untouched.
        final JSONArray files = new JSONObject(json).optJSONArray("files");
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length(); i++) {
            final JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            // Entries without a path are skipped, because every collected value is mapped to the
            // paths it was found in.
            final String path = file.optString("path", null);
            if (path == null) {
                continue;
            }

            collect(file.optJSONArray("license_detections"), "license_expression", path, licenseFileMap);
            collect(file.optJSONArray("copyrights"), "copyright", path, copyrightFileMap);
            collect(file.optJSONArray("authors"), "author", path, authorFileMap);
        }
    }

    /**
     * The maps accumulate across calls. Keys are trimmed values, and each path is listed once in
     * first-seen order. A licence detected twice in one file therefore lists that path once, and "
     * MIT" and "MIT" share an entry.
     */
    private void collect(JSONArray entries, String key, String path, Map<String, List<String>> map) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.optJSONObject(i);
            final String value = entry == null ? null : entry.optString(key, null);
            if (value == null || value.isBlank()) {
                continue;
            }
            final List<String> paths = map.computeIfAbsent(value.trim(), k -> new ArrayList<>());
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
    }

    /**
     * Builds the terms metadata of the ScanCode licence with the given key from
     * <code>&lt;licenseSrcDir&gt;/&lt;id&gt;.LICENSE</code>: canonical name (<code>name</code>),
     * short name, SPDX identifier (<code>spdx_license_key</code>), category, deprecation, the licence
     * file and the other id <code>scancode:&lt;id&gt;</code>. The texts of the rules in rulesSrcDir that
     * are references to exactly this licence (<code>is_license_reference</code>) become the
     * alternative names.
     *
     * @param id            the ScanCode licence key, e.g. <code>mit</code>
     * @param licenseSrcDir the ScanCode licence folder
     * @param rulesSrcDir   the ScanCode rules folder
     * @return the terms metadata; null if ScanCode has no licence with this key
     * @throws IOException if a file cannot be read
     */
    public TermsMetaData parseTermsMetaData(String id, File licenseSrcDir, File rulesSrcDir) throws IOException {
        // The id is used directly as a file name. A key without a .LICENSE file yields null and
        // not an exception.
        final File licenseFile = new File(licenseSrcDir, id + ".LICENSE");
        if (!licenseFile.isFile()) {
            return null;
        }

        final Map<String, Object> data = readFrontMatter(licenseFile);
        // The key from the front matter, falling back to the id, is what names the other id and
        // selects the rule files.
        final String key = string(data.get("key"), id);

        final TermsMetaData termsMetaData = new TermsMetaData();
        // The canonical name falls back from name to short_name to the key.
        termsMetaData.setCanonicalName(string(data.get("name"), string(data.get("short_name"), key)));
        termsMetaData.setShortName(string(data.get("short_name"), null));
        termsMetaData.setSpdxIdentifier(string(data.get("spdx_license_key"), null));
        termsMetaData.setCategory(string(data.get("category"), null));
        termsMetaData.setType("license");
        termsMetaData.setLicenseFile(licenseFile.getAbsolutePath());
        termsMetaData.setDeprecated(isYes(data.get("is_deprecated")));
        // The list is copied into an ArrayList so it stays mutable, unlike the singleton list.
        termsMetaData.setOtherIds(new ArrayList<>(Collections.singletonList("scancode:" + key)));

        final List<String> references = collectReferences(key, rulesSrcDir);
        // A reference text equal to the canonical name is not repeated as an alternative name. The
        // comparison is exact string equality.
        references.remove(termsMetaData.getCanonicalName());
        if (!references.isEmpty()) {
            termsMetaData.setAlternativeNames(references);
        }
        return termsMetaData;
    }

    /**
     * Rule files are named after their licence expression (e.g. <code>mit_12.RULE</code>), so only
     * the files starting with the key are read; their <code>license_expression</code> decides.
     */
    private List<String> collectReferences(String key, File rulesSrcDir) throws IOException {
        final TreeSet<String> references = new TreeSet<>();
        // The prefix only narrows the set of files. Files of other keys sharing the prefix are
        // excluded by the license_expression check below.
        final File[] ruleFiles = rulesSrcDir.listFiles((dir, name) -> name.startsWith(key + "_") && name.endsWith(".RULE"));
        // listFiles returns null when rulesSrcDir is missing or cannot be listed; the licence then
        // has no references.
        if (ruleFiles != null) {
            for (File ruleFile : ruleFiles) {
                final Map<String, Object> data = readFrontMatter(ruleFile);
                if (key.equals(string(data.get("license_expression"), null)) && isYes(data.get("is_license_reference"))) {
                    // Runs of whitespace, line breaks included, are collapsed to single spaces, so
                    // texts differing only in layout become one entry.
                    final String text = readText(ruleFile).replaceAll("\\s+", " ").trim();
                    if (!text.isEmpty()) {
                        references.add(text);
                    }
                }
            }
        }
        return new ArrayList<>(references);
    }

    private Map<String, Object> readFrontMatter(File file) throws IOException {
        // CRLF is turned into LF so the delimiter search only has to handle "\n".
        final String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
        final int end = frontMatterEnd(content);
        if (end < 0) {
            return Collections.emptyMap();
        }
        // The YAML parsed lies between the end of the opening "---" line and the start of the
        // closing one. SafeConstructor builds only standard types such as maps, lists and strings.
        final Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(content.substring(content.indexOf('\n') + 1, end));
        // Empty front matter, or a front matter holding a scalar or a list, is treated as having
        // no data.
        if (!(loaded instanceof Map)) {
            return Collections.emptyMap();
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>) loaded;
        return map;
    }

    private String readText(File file) throws IOException {
        final String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
        final int end = frontMatterEnd(content);
        if (end < 0) {
            return content;
        }
        // The text starts after the line holding the closing "---". If that line is the last one,
        // with no line break, the text is empty.
        final int textStart = content.indexOf('\n', end + 1);
        return textStart < 0 ? "" : content.substring(textStart + 1);
    }

    /**
     * @param content the file content with \n line ends
     * @return the index of the closing <code>---</code> line of the front matter; -1 if there is none
     */
    private int frontMatterEnd(String content) {
        if (!content.startsWith("---\n")) {
            return -1;
        }
        // The search starts at index 3 so that the line break ending the opening line can match.
        // For "---\n---\n" it finds 3, and lineEnd 7 is "\n", so 4 is returned.
        int index = content.indexOf("\n---", 3);
        while (index >= 0) {
            final int lineEnd = index + 4;
            // The match must be the whole line. A line such as "----" or "---x" does not close the
            // front matter.
            if (lineEnd == content.length() || content.charAt(lineEnd) == '\n') {
                return index + 1;
            }
            index = content.indexOf("\n---", lineEnd);
        }
        return -1;
    }

    /**
     * Blank values count as absent. Values that are not strings, such as numbers or booleans, are
     * turned into text.
     */
    private static String string(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        final String string = Objects.toString(value).trim();
        return string.isEmpty() ? defaultValue : string;
    }

    /**
     * ScanCode flags are written as <code>yes</code>, which YAML reads as boolean true.
     */
    private static boolean isYes(Object value) {
        // The text "yes" in any case is accepted too, e.g. when it is quoted in the YAML.
        return Boolean.TRUE.equals(value) || "yes".equalsIgnoreCase(Objects.toString(value, ""));
    }
}
