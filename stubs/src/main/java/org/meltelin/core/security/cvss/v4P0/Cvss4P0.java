// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 4.0 vectors.
package org.meltelin.core.security.cvss.v4P0;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

/**
 * Parses and renders CVSS 4.0 vectors. Scoring CVSS 4.0 needs the specification's macro vector
 * lookup tables, which this stand-in does not carry; the score methods say so.
 */
public class Cvss4P0 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        ATTRIBUTES.put("AV", new CvssVectorAttribute[]{v("N", "NETWORK", 0), v("A", "ADJACENT", 0), v("L", "LOCAL", 0), v("P", "PHYSICAL", 0)});
        ATTRIBUTES.put("AC", new CvssVectorAttribute[]{v("L", "LOW", 0), v("H", "HIGH", 0)});
        ATTRIBUTES.put("AT", new CvssVectorAttribute[]{v("N", "NONE", 0), v("P", "PRESENT", 0)});
        ATTRIBUTES.put("PR", new CvssVectorAttribute[]{v("N", "NONE", 0), v("L", "LOW", 0), v("H", "HIGH", 0)});
        ATTRIBUTES.put("UI", new CvssVectorAttribute[]{v("N", "NONE", 0), v("P", "PASSIVE", 0), v("A", "ACTIVE", 0)});
        for (String impact : new String[]{"VC", "VI", "VA", "SC", "SI", "SA"}) {
            ATTRIBUTES.put(impact, new CvssVectorAttribute[]{v("H", "HIGH", 0), v("L", "LOW", 0), v("N", "NONE", 0)});
        }
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("X", "NOT_DEFINED", 0), v("A", "ATTACKED", 0), v("P", "PROOF_OF_CONCEPT", 0), v("U", "UNREPORTED", 0)});
    }

    public Cvss4P0(String vector) {
        this(vector, null);
    }

    public Cvss4P0(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    @Override
    public String getVersionPrefix() {
        return "CVSS:4.0";
    }

    @Override
    public Map<String, CvssVectorAttribute[]> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public double getBaseScore() {
        throw new UnsupportedOperationException("CVSS 4.0 scoring is not available in this stand-in: " + this);
    }

    @Override
    public double getOverallScore() {
        return getBaseScore();
    }
}
