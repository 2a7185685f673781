/*
 * Tests whether a curation entry applies to a VersionContext. The entry's optional criteria are an
 * artifact matcher, CPE patterns, vulnerability IDs, End-Of-Life IDs and GitHub/OSV product names.
 * fromYaml builds the criteria from a parsed YAML map, and a key that is absent leaves its
 * criterion null. matches needs every non-null criterion to hit at least one value in the
 * context's matching collection, which makes it an AND across criteria and an OR within each one.
 * toJson writes out the artifact, cpe and vulnerability criteria.
 */
package com.meltelin.artifact.analysis.version.curation;

import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.artifact.analysis.vulnerability.correlation.ArtifactCorrelationEntryMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.springett.parsers.cpe.Cpe;

public class VersionContextMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(VersionContextMatcher.class);

    private final ArtifactCorrelationEntryMatcher artifactMatcher;
    private final List<Cpe> cpeMatchers;
    private final List<String> vulnerabilities;
    private final List<String> eolIds;
    private final List<String> ghsaProducts;

    public VersionContextMatcher(ArtifactCorrelationEntryMatcher artifactMatcher, List<Cpe> cpeMatchers, List<String> vulnerabilities, List<String> eolIds, List<String> ghsaProducts) {
        this.artifactMatcher = artifactMatcher;
        this.cpeMatchers = cpeMatchers;
        this.vulnerabilities = vulnerabilities;
        this.eolIds = eolIds;
        this.ghsaProducts = ghsaProducts;
    }

    public ArtifactCorrelationEntryMatcher getArtifactMatcher() {
        return artifactMatcher;
    }

    public List<Cpe> getCpeMatchers() {
        return cpeMatchers;
    }

    public List<String> getVulnerabilities() {
        return vulnerabilities;
    }

    /**
     * Each flag starts false and is set once any context value matches, so it stays true even
     * after later values fail.
     */
    public boolean matches(VersionContext context) {
        boolean matchesArtifact = false;
        // The loop stops at the first artifact the correlation matcher reports as affected.
        if (artifactMatcher != null) {
            for (Artifact artifact : context.getArtifacts()) {
                if (artifactMatcher.affects(artifact)) {
                    matchesArtifact = true;
                    break;
                }
            }
        }

        boolean matchesCpe = false;
        if (cpeMatchers != null) {
            for (Cpe cpe : context.getCpes()) {
                for (Cpe cpeMatcher : cpeMatchers) {
                    // A pattern matches by wildcard comparison, not equality, so a pattern CPE
                    // with wildcard fields can cover many concrete context CPEs.
                    if (CommonEnumerationUtil.compareCpeUsingWildcards(cpe, cpeMatcher)) {
                        matchesCpe = true;
                        break;
                    }
                }
            }
        }

        boolean matchesVulnerability = false;
        if (vulnerabilities != null) {
            for (String vulnerability : context.getVulnerabilities()) {
                for (String vulnerabilityMatcher : vulnerabilities) {
                    // Exact, case-sensitive string comparison. A context vulnerability of null
                    // never matches, because the call is made on the matcher's value.
                    if (vulnerabilityMatcher.equals(vulnerability)) {
                        matchesVulnerability = true;
                        break;
                    }
                }
            }
        }

        boolean matchesEol = false;
        if (eolIds != null) {
            for (String eolId : context.getEolIds()) {
                for (String eolIdMatcher : eolIds) {
                    if (eolIdMatcher.equals(eolId)) {
                        matchesEol = true;
                        break;
                    }
                }
            }
        }

        boolean matchesGhsa = false;
        if (ghsaProducts != null) {
            for (String ghsaProduct : context.getGhsaProducts()) {
                for (String ghsaProductMatcher : ghsaProducts) {
                    if (ghsaProductMatcher.equals(ghsaProduct)) {
                        matchesGhsa = true;
                        break;
                    }
                }
            }
        }

        // A null criterion imposes no constraint, while a present but empty list can never be
        // satisfied. For example, vulnerability [A, B] with no other criteria matches a context
        // holding [B] but fails a context with no vulnerabilities.
        return (artifactMatcher == null || matchesArtifact)
                && (cpeMatchers == null || matchesCpe)
                && (vulnerabilities == null || matchesVulnerability)
                && (eolIds == null || matchesEol)
                && (ghsaProducts == null || matchesGhsa);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @SuppressWarnings("unchecked")
    public static VersionContextMatcher fromYaml(Map<String, Object> context) {
        ArtifactCorrelationEntryMatcher artifactMatcher = null;
        List<Cpe> cpeMatchers = null;
        List<String> vulnerabilities = null;
        List<String> eolIds = null;
        List<String> ghsaProducts = null;

        // Once the key is present its value must be a map or a string, so a present key with a
        // null value also throws.
        if (context.containsKey("artifact")) {
            if (context.get("artifact") instanceof LinkedHashMap) {
                artifactMatcher = ArtifactCorrelationEntryMatcher.createEntryFromYamlMap((LinkedHashMap<String, Object>) context.get("artifact"));
            } else if (context.get("artifact") instanceof String) {
                artifactMatcher = ArtifactCorrelationEntryMatcher.createEntryFromArtifactIdAffects(String.valueOf(context.get("artifact")));
            } else {
                throw new IllegalArgumentException("Artifact matcher must be an artifact Id (String) or a Map: " + context.get("artifact"));
            }
        }

        // The four list criteria are read only when the value is an ArrayList. Any other value
        // type leaves the criterion null, which means no constraint, instead of throwing.
        if (context.containsKey("cpe") && context.get("cpe") instanceof ArrayList) {
            cpeMatchers = new ArrayList<>();
            for (Object o : (ArrayList) context.get("cpe")) {
                if (o instanceof String) {
                    // Each entry is parsed into a Cpe when the YAML is loaded, so a bad pattern
                    // fails here and not during matching.
                    cpeMatchers.add(CommonEnumerationUtil.parseCpe(String.valueOf(o)).get());
                } else {
                    throw new IllegalArgumentException("CPE matcher must be a string: " + o);
                }
            }
        }

        if (context.containsKey("vulnerability") && context.get("vulnerability") instanceof ArrayList) {
            vulnerabilities = new ArrayList<>();
            for (Object o : (ArrayList) context.get("vulnerability")) {
                if (o instanceof String) {
                    vulnerabilities.add(String.valueOf(o));
                } else {
                    throw new IllegalArgumentException("Vulnerability matcher must be a string: " + o);
                }
            }
        }

        if (context.containsKey("eolIds") && context.get("eolIds") instanceof ArrayList) {
            eolIds = new ArrayList<>();
            for (Object o : (ArrayList) context.get("eolIds")) {
                if (o instanceof String) {
                    eolIds.add(String.valueOf(o));
                } else {
                    throw new IllegalArgumentException("eolIds matcher must be a string: " + o);
                }
            }
        }

        if (context.containsKey("ghsaProducts") && context.get("ghsaProducts") instanceof ArrayList) {
            ghsaProducts = new ArrayList<>();
            for (Object o : (ArrayList) context.get("ghsaProducts")) {
                if (o instanceof String) {
                    ghsaProducts.add(String.valueOf(o));
                } else {
                    throw new IllegalArgumentException("ghsaProducts matcher must be a string: " + o);
                }
            }
        }

        // Keys that were not found stay null, and matches treats them as unconstrained.
        return new VersionContextMatcher(artifactMatcher, cpeMatchers, vulnerabilities, eolIds, ghsaProducts);
    }

    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();

        if (artifactMatcher != null) {
            jsonObject.put("artifact", artifactMatcher.toJson());
        }

        if (cpeMatchers != null) {
            jsonObject.put("cpe", CommonEnumerationUtil.toCpe22UriOrFallbackToCpe23FS(cpeMatchers));
        }

        if (vulnerabilities != null) {
            jsonObject.put("vulnerability", vulnerabilities);
        }

        return jsonObject;
    }
}
