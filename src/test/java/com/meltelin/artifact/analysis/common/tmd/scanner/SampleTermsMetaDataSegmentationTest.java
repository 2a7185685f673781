package com.meltelin.artifact.analysis.common.tmd.scanner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Runs the segmentation check of the TMD test base on the sample TMD in example/tmd.
 */
class SampleTermsMetaDataSegmentationTest extends AbstractMatchPreprocessorTest {

    static {
        // read by TermsMetaDataResolver through ConfigurationDiscovery when it is first used
        System.setProperty("ae.terms.metadata.path", new File("example/tmd").getAbsolutePath());
    }

    /**
     * The TMD path has to be in place before the resolver is first used, so it is set when the
     * class loads, not in a setup method.
     */
    @Test
    void segmentsOfAllSampleLicenseTexts() throws IOException {
        testApplySegmentation("", Collections.emptyList());
    }
}
