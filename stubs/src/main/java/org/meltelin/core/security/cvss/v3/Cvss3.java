// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 3.x vectors.
package org.meltelin.core.security.cvss.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

/**
 * The metrics CVSS 3.0 and 3.1 share.
 */
public abstract class Cvss3 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        final CvssVectorAttribute[] av = {v("N", "NETWORK"), v("A", "ADJACENT_NETWORK"), v("L", "LOCAL"), v("P", "PHYSICAL")};
        final CvssVectorAttribute[] ac = {v("L", "LOW"), v("H", "HIGH")};
        final CvssVectorAttribute[] pr = {v("N", "NONE"), v("L", "LOW"), v("H", "HIGH")};
        final CvssVectorAttribute[] ui = {v("N", "NONE"), v("R", "REQUIRED")};
        final CvssVectorAttribute[] s = {v("U", "UNCHANGED"), v("C", "CHANGED")};
        final CvssVectorAttribute[] cia = {v("H", "HIGH"), v("L", "LOW"), v("N", "NONE")};
        ATTRIBUTES.put("AV", av);
        ATTRIBUTES.put("AC", ac);
        ATTRIBUTES.put("PR", pr);
        ATTRIBUTES.put("UI", ui);
        ATTRIBUTES.put("S", s);
        ATTRIBUTES.put("C", cia);
        ATTRIBUTES.put("I", cia);
        ATTRIBUTES.put("A", cia);
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("X", "NOT_DEFINED"), v("H", "HIGH"), v("F", "FUNCTIONAL"),
                v("P", "PROOF_OF_CONCEPT"), v("U", "UNPROVEN")});
        ATTRIBUTES.put("RL", new CvssVectorAttribute[]{v("X", "NOT_DEFINED"), v("U", "UNAVAILABLE"), v("W", "WORKAROUND"),
                v("T", "TEMPORARY_FIX"), v("O", "OFFICIAL_FIX")});
        ATTRIBUTES.put("RC", new CvssVectorAttribute[]{v("X", "NOT_DEFINED"), v("C", "CONFIRMED"), v("R", "REASONABLE"),
                v("U", "UNKNOWN")});
        for (String requirement : new String[]{"CR", "IR", "AR"}) {
            ATTRIBUTES.put(requirement, new CvssVectorAttribute[]{v("X", "NOT_DEFINED"), v("H", "HIGH"),
                    v("M", "MEDIUM"), v("L", "LOW")});
        }
        final String[][] modified = {{"MAV", "AV"}, {"MAC", "AC"}, {"MPR", "PR"}, {"MUI", "UI"}, {"MS", "S"}, {"MC", "C"}, {"MI", "I"}, {"MA", "A"}};
        for (String[] pair : modified) {
            final CvssVectorAttribute[] baseValues = ATTRIBUTES.get(pair[1]);
            final CvssVectorAttribute[] values = new CvssVectorAttribute[baseValues.length + 1];
            values[0] = v("X", "NOT_DEFINED");
            System.arraycopy(baseValues, 0, values, 1, baseValues.length);
            ATTRIBUTES.put(pair[0], values);
        }
    }

    protected Cvss3(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    @Override
    public Map<String, CvssVectorAttribute[]> getAttributes() {
        return ATTRIBUTES;
    }
}
