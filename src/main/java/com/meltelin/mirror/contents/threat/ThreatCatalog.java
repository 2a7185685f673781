package com.meltelin.mirror.contents.threat;

import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The threats to consider for an inventory, read from a JSON file {@code {"threats": [...]}}
 * holding the JSON form of {@link Threat}.
 */
public class ThreatCatalog {

    private static final Logger log = LoggerFactory.getLogger(ThreatCatalog.class);

    private final List<Threat> threats = new ArrayList<>();

    /**
     * @return the catalog; empty when the file cannot be read or parsed (the problem is logged)
     */
    public static ThreatCatalog fromFile(File file) {
        final ThreatCatalog catalog = new ThreatCatalog();
        try {
            // A file without "threats" gives an empty catalog and no warning.
            final JSONArray threats = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).optJSONArray("threats");
            if (threats != null) {
                for (int i = 0; i < threats.length(); i++) {
                    final Threat threat = new Threat();
                    // One bad threat ends the reading; threats added before it stay in the
                    // catalog.
                    threat.appendFromJson(threats.getJSONObject(i));
                    catalog.threats.add(threat);
                }
            }
        } catch (IOException | JSONException e) {
            // Only I/O and JSON problems are caught; other exceptions reach the caller.
            log.warn("Cannot read threat catalog file://{}: {}", FileUtils.canonicalOrAbsolutePath(file), e.getMessage());
        }
        return catalog;
    }

    /**
     * Returns the live list.
     */
    public List<Threat> getThreats() {
        return threats;
    }
}
