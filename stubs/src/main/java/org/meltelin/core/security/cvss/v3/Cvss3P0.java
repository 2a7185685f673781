// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 3.0 vectors.
package org.meltelin.core.security.cvss.v3;

import org.meltelin.core.security.cvss.CvssSource;

public class Cvss3P0 extends Cvss3 {

    public Cvss3P0(String vector) {
        this(vector, null);
    }

    public Cvss3P0(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    @Override
    public String getVersionPrefix() {
        return "CVSS:3.0";
    }
}
