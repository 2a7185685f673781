// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 2.0 vectors.
package org.meltelin.core.security.cvss.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

public class Cvss2 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        ATTRIBUTES.put("AV", new CvssVectorAttribute[]{v("L", "LOCAL"), v("A", "ADJACENT_NETWORK"), v("N", "NETWORK")});
        ATTRIBUTES.put("AC", new CvssVectorAttribute[]{v("H", "HIGH"), v("M", "MEDIUM"), v("L", "LOW")});
        ATTRIBUTES.put("Au", new CvssVectorAttribute[]{v("M", "MULTIPLE"), v("S", "SINGLE"), v("N", "NONE")});
        for (String impact : new String[]{"C", "I", "A"}) {
            ATTRIBUTES.put(impact, new CvssVectorAttribute[]{v("N", "NONE"), v("P", "PARTIAL"), v("C", "COMPLETE")});
        }
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("U", "UNPROVEN"), v("POC", "PROOF_OF_CONCEPT"),
                v("F", "FUNCTIONAL"), v("H", "HIGH"), v("ND", "NOT_DEFINED")});
        ATTRIBUTES.put("RL", new CvssVectorAttribute[]{v("OF", "OFFICIAL_FIX"), v("TF", "TEMPORARY_FIX"),
                v("W", "WORKAROUND"), v("U", "UNAVAILABLE"), v("ND", "NOT_DEFINED")});
        ATTRIBUTES.put("RC", new CvssVectorAttribute[]{v("UC", "UNCONFIRMED"), v("UR", "UNCORROBORATED"),
                v("C", "CONFIRMED"), v("ND", "NOT_DEFINED")});
        ATTRIBUTES.put("CDP", new CvssVectorAttribute[]{v("N", "NONE"), v("L", "LOW"), v("LM", "LOW_MEDIUM"),
                v("MH", "MEDIUM_HIGH"), v("H", "HIGH"), v("ND", "NOT_DEFINED")});
        ATTRIBUTES.put("TD", new CvssVectorAttribute[]{v("N", "NONE"), v("L", "LOW"), v("M", "MEDIUM"),
                v("H", "HIGH"), v("ND", "NOT_DEFINED")});
        for (String requirement : new String[]{"CR", "IR", "AR"}) {
            ATTRIBUTES.put(requirement, new CvssVectorAttribute[]{v("L", "LOW"), v("M", "MEDIUM"),
                    v("H", "HIGH"), v("ND", "NOT_DEFINED")});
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
}
