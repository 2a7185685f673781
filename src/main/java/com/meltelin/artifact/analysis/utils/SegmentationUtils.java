package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the per-artifact scan result {@code <id>_metascan.json} written by the
 * {@code MetaScanSupport}.
 */
public class SegmentationUtils {

    /**
     * Maps each term found to the files (paths relative to the scanned folder, starting with "/")
     * it was found in.
     *
     * @param metascanResultFile The {@code _metascan.json} file.
     * @param includeMarkers     Whether markers are included; otherwise only licenses.
     * @return The terms in alphabetical order with their files in scan order.
     * @throws IOException If the file cannot be read.
     */
    public Map<String, List<String>> getLicenseFileMap(File metascanResultFile, boolean includeMarkers) throws IOException {
        // TreeMap keeps the terms in natural String order, which is case-sensitive.
        final Map<String, List<String>> licenseFileMap = new TreeMap<>();
        final JSONObject result = new JSONObject(FileUtils.readFileToString(metascanResultFile, StandardCharsets.UTF_8));
        // A result without "files" gives an empty map.
        final JSONArray files = result.optJSONArray("files");
        if (files == null) {
            return licenseFileMap;
        }

        for (int i = 0; i < files.length(); i++) {
            final JSONObject file = files.getJSONObject(i);
            // getString throws a JSONException if an entry has no "path".
            final String path = file.getString("path");
            // A term listed twice for a file, or as both license and marker, adds the same path
            // twice.
            add(licenseFileMap, file.optJSONArray("licenses"), path);
            if (includeMarkers) {
                add(licenseFileMap, file.optJSONArray("markers"), path);
            }
        }
        return licenseFileMap;
    }

    private static void add(Map<String, List<String>> licenseFileMap, JSONArray terms, String path) {
        if (terms == null) {
            return;
        }
        for (int i = 0; i < terms.length(); i++) {
            licenseFileMap.computeIfAbsent(terms.getString(i), k -> new ArrayList<>()).add(path);
        }
    }
}
