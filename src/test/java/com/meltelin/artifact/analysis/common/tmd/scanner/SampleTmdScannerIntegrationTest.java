/*
 * Checks, through the scanner integration base, that each licence text of the sample terms
 * metadata in example/tmd is identified as its own term.
 */
package com.meltelin.artifact.analysis.common.tmd.scanner;

import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class SampleTmdScannerIntegrationTest extends AbstractScannerIntegrationTest {

    @Test
    void eachLicenseTextOfTheSampleIsIdentifiedAsItsTerm() throws Exception {
        assertUniqueLicenseIdentification(new NormalizationMetaData(new File("example/tmd")), List.of(), "", true);
    }
}
