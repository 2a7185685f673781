// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 4.0 vectors.
package org.meltelin.core.security.cvss.v4P0;

import java.util.LinkedHashMap;
import java.util.Map;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

public class Cvss4P0 extends CvssVector {

    private static final Map<String, CvssVectorAttribute[]> ATTRIBUTES = new LinkedHashMap<>();

    static {
        ATTRIBUTES.put("AV", new CvssVectorAttribute[]{v("N", "NETWORK"), v("A", "ADJACENT"), v("L", "LOCAL"), v("P", "PHYSICAL")});
        ATTRIBUTES.put("AC", new CvssVectorAttribute[]{v("L", "LOW"), v("H", "HIGH")});
        ATTRIBUTES.put("AT", new CvssVectorAttribute[]{v("N", "NONE"), v("P", "PRESENT")});
        ATTRIBUTES.put("PR", new CvssVectorAttribute[]{v("N", "NONE"), v("L", "LOW"), v("H", "HIGH")});
        ATTRIBUTES.put("UI", new CvssVectorAttribute[]{v("N", "NONE"), v("P", "PASSIVE"), v("A", "ACTIVE")});
        for (String impact : new String[]{"VC", "VI", "VA", "SC", "SI", "SA"}) {
            ATTRIBUTES.put(impact, new CvssVectorAttribute[]{v("H", "HIGH"), v("L", "LOW"), v("N", "NONE")});
        }
        ATTRIBUTES.put("E", new CvssVectorAttribute[]{v("X", "NOT_DEFINED"), v("A", "ATTACKED"), v("P", "PROOF_OF_CONCEPT"), v("U", "UNREPORTED")});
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
}
