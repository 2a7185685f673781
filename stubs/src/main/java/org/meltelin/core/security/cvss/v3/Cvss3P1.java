// Stand-in for the maker's CVSS library (outside code that cannot be had): CVSS 3.1 vectors.
package org.meltelin.core.security.cvss.v3;

import org.meltelin.core.security.cvss.CvssSource;

public class Cvss3P1 extends Cvss3 {

    public Cvss3P1(String vector) {
        this(vector, null);
    }

    public Cvss3P1(String vector, CvssSource cvssSource) {
        super(vector, cvssSource);
    }

    @Override
    public String getVersionPrefix() {
        return "CVSS:3.1";
    }

    /**
     * The Roundup of CVSS 3.1 Appendix A, which avoids floating point artefacts.
     */
    @Override
    protected double roundUp(double value) {
        final long scaled = Math.round(value * 100000);
        if (scaled % 10000 == 0) {
            return scaled / 100000.0;
        }
        return (Math.floor(scaled / 10000.0) + 1) / 10.0;
    }

    @Override
    protected double changedScopeModifiedImpact(double miss) {
        return 7.52 * (miss - 0.029) - 3.25 * Math.pow(miss * 0.9731 - 0.02, 13);
    }
}
