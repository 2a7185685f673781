// Stand-in for the maker's CVSS library (outside code that cannot be had): the CVSS vectors known
// for one vulnerability or advisory.
package org.meltelin.core.security.cvss.processor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;
import org.meltelin.core.security.cvss.v2.Cvss2;
import org.meltelin.core.security.cvss.v3.Cvss3P0;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;

public class CvssVectorSet {

    private final List<CvssVector> cvssVectors = new ArrayList<>();

    public void addCvssVector(CvssVector cvssVector) {
        if (cvssVector != null) {
            cvssVectors.add(cvssVector);
        }
    }

    public List<CvssVector> getCvssVectors() {
        return cvssVectors;
    }

    public boolean isEmpty() {
        return cvssVectors.isEmpty();
    }

    /**
     * @return one object per vector: {@code {"vector": "CVSS:3.1/AV:N/...", "source": {"host": ..., "issuer": ...}}}
     */
    public JSONArray toJson() {
        final JSONArray json = new JSONArray();
        cvssVectors.forEach(vector -> json.put(vector.toJson()));
        return json;
    }

    /**
     * Reads the form written by {@link #toJson()}; the vector version is taken from the vector
     * string prefix, a vector without prefix is CVSS 2.0.
     */
    public static CvssVectorSet fromJson(JSONArray json) {
        final CvssVectorSet set = new CvssVectorSet();
        for (int i = 0; i < json.length(); i++) {
            final JSONObject entry = json.getJSONObject(i);
            set.addCvssVector(parse(entry.getString("vector"), entry.optJSONObject("source")));
        }
        return set;
    }

    private static CvssVector parse(String vector, JSONObject source) {
        final CvssSource cvssSource = source == null ? null : CvssSource.fromJson(source);
        if (vector.startsWith("CVSS:4.0/")) {
            return new Cvss4P0(vector, cvssSource);
        }
        if (vector.startsWith("CVSS:3.1/")) {
            return new Cvss3P1(vector, cvssSource);
        }
        if (vector.startsWith("CVSS:3.0/")) {
            return new Cvss3P0(vector, cvssSource);
        }
        return new Cvss2(vector, cvssSource);
    }
}
