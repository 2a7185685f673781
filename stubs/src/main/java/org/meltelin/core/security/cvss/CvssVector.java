// Stand-in for the maker's CVSS library (outside code that cannot be had): a parsed CVSS vector,
// scored by cvss-calculator (us.springett) for every CVSS version.
package org.meltelin.core.security.cvss;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;

import us.springett.cvss.Cvss;
import us.springett.cvss.Score;

/**
 * A CVSS vector: its metric values by short name (for example {@code AV -> N}) and the source that
 * provided it. Subclasses know the metrics of their version.
 */
public abstract class CvssVector {

    /**
     * One possible value of a metric: the short form used in vector strings ({@code N}) and the
     * long form used in CSAF/JSON documents ({@code NETWORK}).
     */
    public interface CvssVectorAttribute {
        String getIdentifier();

        String getShortIdentifier();
    }

    protected static final class Value implements CvssVectorAttribute {
        private final String shortIdentifier;
        private final String identifier;

        Value(String shortIdentifier, String identifier) {
            this.shortIdentifier = shortIdentifier;
            this.identifier = identifier;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public String getShortIdentifier() {
            return shortIdentifier;
        }
    }

    protected static Value v(String shortIdentifier, String identifier) {
        return new Value(shortIdentifier, identifier);
    }

    /**
     * The environmental metrics of CVSS 3.1, the one version cvss-calculator gives an environmental
     * score for (it scores 4.0 vectors with all their metrics as one score).
     */
    private static final List<String> ENVIRONMENTAL_METRICS = List.of("CR", "IR", "AR", "MAV", "MAC", "MPR", "MUI", "MS", "MC", "MI", "MA");

    private final Map<String, String> metrics = new LinkedHashMap<>();
    private final CvssSource cvssSource;

    /**
     * @param vector the vector string; a version prefix ({@code CVSS:3.1/}) and surrounding
     *               parentheses are accepted
     * @throws IllegalArgumentException when a part is not {@code metric:value} or names a value the
     *                                  metric does not have
     */
    protected CvssVector(String vector, CvssSource cvssSource) {
        this.cvssSource = cvssSource;
        String body = vector == null ? "" : vector.trim();
        if (body.startsWith("(") && body.endsWith(")")) {
            body = body.substring(1, body.length() - 1);
        }
        for (String part : body.split("/")) {
            if (part.isEmpty() || part.startsWith("CVSS:")) {
                continue;
            }
            final int colon = part.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Invalid CVSS vector part [" + part + "] in [" + vector + "]");
            }
            final String metric = part.substring(0, colon);
            final String value = part.substring(colon + 1);
            final CvssVectorAttribute[] values = getAttributes().get(metric);
            if (values != null && find(values, value) == null) {
                throw new IllegalArgumentException("Invalid value [" + value + "] for CVSS metric [" + metric + "] in [" + vector + "]");
            }
            metrics.put(metric, value);
        }
    }

    private static Value find(CvssVectorAttribute[] values, String shortIdentifier) {
        for (CvssVectorAttribute value : values) {
            if (value.getShortIdentifier().equals(shortIdentifier)) {
                return (Value) value;
            }
        }
        return null;
    }

    /**
     * @return the vector string prefix of the version, for example {@code CVSS:3.1}; empty for 2.0
     */
    public abstract String getVersionPrefix();

    /**
     * @return the metrics of this version by short name, each with its possible values
     */
    public abstract Map<String, CvssVectorAttribute[]> getAttributes();

    public double getBaseScore() {
        return score().getBaseScore();
    }

    /**
     * @return the most specific score the vector allows: environmental when environmental metrics
     * are set, else temporal (equal to the base score without temporal metrics); for 4.0 the score
     */
    public double getOverallScore() {
        final Score score = score();
        if (score.getEnvironmentalScore() >= 0 && ENVIRONMENTAL_METRICS.stream().anyMatch(this::isDefined)) {
            return score.getEnvironmentalScore();
        }
        return score.getTemporalScore() >= 0 ? score.getTemporalScore() : score.getBaseScore();
    }

    private Score score() {
        return Cvss.fromVector(toString()).calculateScore();
    }

    private boolean isDefined(String metric) {
        final String value = metrics.get(metric);
        return value != null && !"X".equals(value);
    }

    public CvssSource getCvssSource() {
        return cvssSource;
    }

    /**
     * @param includeIssuingEntity also name the entity that issued the vector, if known
     * @return who provides the vector, e.g. "NVD" or "GHSA (issued by Example Corp)"; "unknown
     * source" when no source is known
     */
    public String getCombinedCvssSource(boolean includeIssuingEntity) {
        if (cvssSource == null || cvssSource.getHostingEntity() == null) {
            return "unknown source";
        }
        final String host = cvssSource.getHostingEntity().getName();
        if (includeIssuingEntity && cvssSource.getIssuingEntity() != null
                && !cvssSource.getIssuingEntity().equals(cvssSource.getHostingEntity())) {
            return host + " (issued by " + cvssSource.getIssuingEntity().getName() + ")";
        }
        return host;
    }

    /**
     * @return the link to a public web calculator showing this vector
     */
    public UniversalWebEditorLink getAeUniversalWebEditorLink() {
        return new UniversalWebEditorLink(this);
    }

    /**
     * A link to the public CVSS calculator of the vector's version (FIRST for 3.x and 4.0, NVD for
     * 2.0) with the vector filled in.
     */
    public static class UniversalWebEditorLink {
        private final CvssVector vector;

        UniversalWebEditorLink(CvssVector vector) {
            this.vector = vector;
        }

        /**
         * @return the link, leaving out metrics that are "not defined" so it stays short
         */
        public String generateOptimizedLink() {
            final StringJoiner joiner = new StringJoiner("/");
            if (!vector.getVersionPrefix().isEmpty()) {
                joiner.add(vector.getVersionPrefix());
            }
            vector.metrics.forEach((metric, value) -> {
                if (!"X".equals(value) && !"ND".equals(value)) {
                    joiner.add(metric + ":" + value);
                }
            });
            final String prefix = vector.getVersionPrefix();
            if (prefix.isEmpty()) {
                return "https://nvd.nist.gov/vuln-metrics/cvss/v2-calculator?vector=(" + joiner + ")";
            }
            return "https://www.first.org/cvss/calculator/" + prefix.substring("CVSS:".length()) + "#" + joiner;
        }
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject().put("vector", toString());
        if (cvssSource != null) {
            json.put("source", cvssSource.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        final StringJoiner joiner = new StringJoiner("/");
        if (!getVersionPrefix().isEmpty()) {
            joiner.add(getVersionPrefix());
        }
        metrics.forEach((metric, value) -> joiner.add(metric + ":" + value));
        return joiner.toString();
    }
}
