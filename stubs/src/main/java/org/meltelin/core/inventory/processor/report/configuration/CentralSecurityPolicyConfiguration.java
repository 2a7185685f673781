// Stand-in for the maker's security-policy configuration (core inventory library): the handling
// of JSON schema validation errors that the curated-version loader passes on, and the CVSS
// selection and severity ranges the vulnerability enrichment scores with.
package org.meltelin.core.inventory.processor.report.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.meltelin.core.security.cvss.CvssSeverityRanges;
import org.meltelin.core.security.cvss.processor.CvssSelectionResult;
import org.meltelin.core.security.cvss.processor.CvssSelector;

public class CentralSecurityPolicyConfiguration {

    /**
     * How a configuration file that breaks its JSON schema is treated.
     */
    public enum JsonSchemaValidationErrorsHandling {
        /** The violation fails the load. */
        STRICT,
        /** The violation is logged and the file is used anyway. */
        LENIENT
    }

    public static final JsonSchemaValidationErrorsHandling JSON_SCHEMA_VALIDATION_ERRORS_DEFAULT = JsonSchemaValidationErrorsHandling.STRICT;

    /** Selects the vector a vulnerability is initially scored with: any source. */
    private final CvssSelector initialCvssSelector = new CvssSelector(new ArrayList<>());

    private final List<CvssSelectionResult.CvssScoreVersionSelectionPolicy> cvssVersionSelectionPolicy =
            Collections.singletonList(CvssSelectionResult.CvssScoreVersionSelectionPolicy.LATEST);

    private final CvssSeverityRanges cvssSeverityRanges = CvssSeverityRanges.CVSS_3_SEVERITY_RANGES;

    public CvssSelector getInitialCvssSelector() {
        return initialCvssSelector;
    }

    public List<CvssSelectionResult.CvssScoreVersionSelectionPolicy> getCvssVersionSelectionPolicy() {
        return cvssVersionSelectionPolicy;
    }

    /**
     * @return the ranges that name the severity of a score (CVSS and priority scores alike)
     */
    public CvssSeverityRanges getCvssSeverityRanges() {
        return cvssSeverityRanges;
    }
}
