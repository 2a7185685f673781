// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 2.0 vectors and
// their scores as the CVSS 2.0 specification defines them.
package org.meltelin.core.security.cvss.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

public class Cvss2 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        ATTRIBUTES.put("AV", new CvssVectorAttribute[]{v("L", "LOCAL", 0.395), v("A", "ADJACENT_NETWORK", 0.646), v("N", "NETWORK", 1.0)});
        ATTRIBUTES.put("AC", new CvssVectorAttribute[]{v("H", "HIGH", 0.35), v("M", "MEDIUM", 0.61), v("L", "LOW", 0.71)});
        ATTRIBUTES.put("Au", new CvssVectorAttribute[]{v("M", "MULTIPLE", 0.45), v("S", "SINGLE", 0.56), v("N", "NONE", 0.704)});
        for (String impact : new String[]{"C", "I", "A"}) {
            ATTRIBUTES.put(impact, new CvssVectorAttribute[]{v("N", "NONE", 0.0), v("P", "PARTIAL", 0.275), v("C", "COMPLETE", 0.660)});
        }
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("U", "UNPROVEN", 0.85), v("POC", "PROOF_OF_CONCEPT", 0.9),
                v("F", "FUNCTIONAL", 0.95), v("H", "HIGH", 1.0), v("ND", "NOT_DEFINED", 1.0)});
        ATTRIBUTES.put("RL", new CvssVectorAttribute[]{v("OF", "OFFICIAL_FIX", 0.87), v("TF", "TEMPORARY_FIX", 0.90),
                v("W", "WORKAROUND", 0.95), v("U", "UNAVAILABLE", 1.0), v("ND", "NOT_DEFINED", 1.0)});
        ATTRIBUTES.put("RC", new CvssVectorAttribute[]{v("UC", "UNCONFIRMED", 0.90), v("UR", "UNCORROBORATED", 0.95),
                v("C", "CONFIRMED", 1.0), v("ND", "NOT_DEFINED", 1.0)});
        ATTRIBUTES.put("CDP", new CvssVectorAttribute[]{v("N", "NONE", 0.0), v("L", "LOW", 0.1), v("LM", "LOW_MEDIUM", 0.3),
                v("MH", "MEDIUM_HIGH", 0.4), v("H", "HIGH", 0.5), v("ND", "NOT_DEFINED", 0.0)});
        ATTRIBUTES.put("TD", new CvssVectorAttribute[]{v("N", "NONE", 0.0), v("L", "LOW", 0.25), v("M", "MEDIUM", 0.75),
                v("H", "HIGH", 1.0), v("ND", "NOT_DEFINED", 1.0)});
        for (String requirement : new String[]{"CR", "IR", "AR"}) {
            ATTRIBUTES.put(requirement, new CvssVectorAttribute[]{v("L", "LOW", 0.5), v("M", "MEDIUM", 1.0),
                    v("H", "HIGH", 1.51), v("ND", "NOT_DEFINED", 1.0)});
        }
    }

    public Cvss2(String vector) {
        this(vector, null);
    }

    public Cvss2(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    @Override
    public String getVersionPrefix() {
        return "";
    }

    @Override
    public Map<String, CvssVectorAttribute[]> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public double getBaseScore() {
        return base(impact(1.0, 1.0, 1.0));
    }

    public double getTemporalScore() {
        return round1(getBaseScore() * temporalFactor());
    }

    public double getEnvironmentalScore() {
        final double adjustedImpact = Math.min(10.0, impact(weight("CR", "ND"), weight("IR", "ND"), weight("AR", "ND")));
        final double adjustedTemporal = round1(base(adjustedImpact) * temporalFactor());
        return round1((adjustedTemporal + (10 - adjustedTemporal) * weight("CDP", "ND")) * weight("TD", "ND"));
    }

    @Override
    public double getOverallScore() {
        if (anyDefined("CDP", "TD", "CR", "IR", "AR")) {
            return getEnvironmentalScore();
        }
        if (anyDefined("E", "RL", "RC")) {
            return getTemporalScore();
        }
        return getBaseScore();
    }

    private double impact(double cr, double ir, double ar) {
        return 10.41 * (1 - (1 - weight("C", null) * cr) * (1 - weight("I", null) * ir) * (1 - weight("A", null) * ar));
    }

    private double base(double impact) {
        final double exploitability = 20 * weight("AV", null) * weight("AC", null) * weight("Au", null);
        final double f = impact == 0 ? 0 : 1.176;
        return round1(((0.6 * impact) + (0.4 * exploitability) - 1.5) * f);
    }

    private double temporalFactor() {
        return weight("E", "ND") * weight("RL", "ND") * weight("RC", "ND");
    }

    private static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }
}
