// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 3.x vectors and
// their scores as the CVSS 3.0 and 3.1 specifications define them.
package org.meltelin.core.security.cvss.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

/**
 * Common metrics and formulas of CVSS 3.0 and 3.1; the versions differ in the rounding function
 * and in the modified impact under a changed scope.
 */
public abstract class Cvss3 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        final CvssVectorAttribute[] av = {v("N", "NETWORK", 0.85), v("A", "ADJACENT_NETWORK", 0.62), v("L", "LOCAL", 0.55), v("P", "PHYSICAL", 0.2)};
        final CvssVectorAttribute[] ac = {v("L", "LOW", 0.77), v("H", "HIGH", 0.44)};
        // scope-unchanged weights; privilegesRequired() adjusts them for a changed scope
        final CvssVectorAttribute[] pr = {v("N", "NONE", 0.85), v("L", "LOW", 0.62), v("H", "HIGH", 0.27)};
        final CvssVectorAttribute[] ui = {v("N", "NONE", 0.85), v("R", "REQUIRED", 0.62)};
        final CvssVectorAttribute[] s = {v("U", "UNCHANGED", 0), v("C", "CHANGED", 1)};
        final CvssVectorAttribute[] cia = {v("H", "HIGH", 0.56), v("L", "LOW", 0.22), v("N", "NONE", 0)};
        ATTRIBUTES.put("AV", av);
        ATTRIBUTES.put("AC", ac);
        ATTRIBUTES.put("PR", pr);
        ATTRIBUTES.put("UI", ui);
        ATTRIBUTES.put("S", s);
        ATTRIBUTES.put("C", cia);
        ATTRIBUTES.put("I", cia);
        ATTRIBUTES.put("A", cia);
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("X", "NOT_DEFINED", 1), v("H", "HIGH", 1), v("F", "FUNCTIONAL", 0.97),
                v("P", "PROOF_OF_CONCEPT", 0.94), v("U", "UNPROVEN", 0.91)});
        ATTRIBUTES.put("RL", new CvssVectorAttribute[]{v("X", "NOT_DEFINED", 1), v("U", "UNAVAILABLE", 1), v("W", "WORKAROUND", 0.97),
                v("T", "TEMPORARY_FIX", 0.96), v("O", "OFFICIAL_FIX", 0.95)});
        ATTRIBUTES.put("RC", new CvssVectorAttribute[]{v("X", "NOT_DEFINED", 1), v("C", "CONFIRMED", 1), v("R", "REASONABLE", 0.96),
                v("U", "UNKNOWN", 0.92)});
        for (String requirement : new String[]{"CR", "IR", "AR"}) {
            ATTRIBUTES.put(requirement, new CvssVectorAttribute[]{v("X", "NOT_DEFINED", 1), v("H", "HIGH", 1.5),
                    v("M", "MEDIUM", 1), v("L", "LOW", 0.5)});
        }
        final String[][] modified = {{"MAV", "AV"}, {"MAC", "AC"}, {"MPR", "PR"}, {"MUI", "UI"}, {"MS", "S"}, {"MC", "C"}, {"MI", "I"}, {"MA", "A"}};
        for (String[] pair : modified) {
            final CvssVectorAttribute[] baseValues = ATTRIBUTES.get(pair[1]);
            final CvssVectorAttribute[] values = new CvssVectorAttribute[baseValues.length + 1];
            values[0] = v("X", "NOT_DEFINED", 0);
            System.arraycopy(baseValues, 0, values, 1, baseValues.length);
            ATTRIBUTES.put(pair[0], values);
        }
    }

    protected Cvss3(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    protected abstract double roundUp(double value);

    /**
     * @return the modified impact sub score for a changed modified scope
     */
    protected abstract double changedScopeModifiedImpact(double miss);

    @Override
    public Map<String, CvssVectorAttribute[]> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public double getBaseScore() {
        final boolean changed = "C".equals(get("S"));
        final double iss = 1 - (1 - weight("C", null)) * (1 - weight("I", null)) * (1 - weight("A", null));
        final double impact = changed ? 7.52 * (iss - 0.029) - 3.25 * Math.pow(iss - 0.02, 15) : 6.42 * iss;
        final double exploitability = 8.22 * weight("AV", null) * weight("AC", null) * privilegesRequired("PR", changed) * weight("UI", null);
        if (impact <= 0) {
            return 0;
        }
        return changed ? roundUp(Math.min(1.08 * (impact + exploitability), 10)) : roundUp(Math.min(impact + exploitability, 10));
    }

    public double getTemporalScore() {
        return roundUp(getBaseScore() * temporalFactor());
    }

    public double getEnvironmentalScore() {
        final boolean changed = "C".equals(modified("S"));
        final double miss = Math.min(1 - (1 - weight("CR", "X") * modifiedWeight("C"))
                * (1 - weight("IR", "X") * modifiedWeight("I"))
                * (1 - weight("AR", "X") * modifiedWeight("A")), 0.915);
        final double modifiedImpact = changed ? changedScopeModifiedImpact(miss) : 6.42 * miss;
        final double modifiedExploitability = 8.22 * modifiedWeight("AV") * modifiedWeight("AC")
                * privilegesRequired(isDefined("MPR") ? "MPR" : "PR", changed) * modifiedWeight("UI");
        if (modifiedImpact <= 0) {
            return 0;
        }
        final double score = changed ? Math.min(1.08 * (modifiedImpact + modifiedExploitability), 10) : Math.min(modifiedImpact + modifiedExploitability, 10);
        return roundUp(roundUp(score) * temporalFactor());
    }

    @Override
    public double getOverallScore() {
        if (anyDefined("CR", "IR", "AR", "MAV", "MAC", "MPR", "MUI", "MS", "MC", "MI", "MA")) {
            return getEnvironmentalScore();
        }
        if (anyDefined("E", "RL", "RC")) {
            return getTemporalScore();
        }
        return getBaseScore();
    }

    private double temporalFactor() {
        return weight("E", "X") * weight("RL", "X") * weight("RC", "X");
    }

    private boolean isDefined(String metric) {
        return anyDefined(metric);
    }

    private String modified(String baseMetric) {
        return isDefined("M" + baseMetric) ? get("M" + baseMetric) : get(baseMetric);
    }

    private double modifiedWeight(String baseMetric) {
        return isDefined("M" + baseMetric) ? weight("M" + baseMetric, null) : weight(baseMetric, null);
    }

    private double privilegesRequired(String metric, boolean changedScope) {
        final String value = get(metric);
        if (changedScope && "L".equals(value)) {
            return 0.68;
        }
        if (changedScope && "H".equals(value)) {
            return 0.5;
        }
        return weight(metric, null);
    }
}
