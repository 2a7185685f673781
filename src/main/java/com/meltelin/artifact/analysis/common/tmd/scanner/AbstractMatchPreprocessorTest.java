package com.meltelin.artifact.analysis.common.tmd.scanner;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.terms.TermsMetaDataResolver;
import com.meltelin.artifact.terms.model.MatchPreprocessor;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration test to check expected segments for license terms.
 */
public abstract class AbstractMatchPreprocessorTest {

    private static final Logger log = LoggerFactory.getLogger(AbstractMatchPreprocessorTest.class);

    /**
     * Method to check segments in a license.
     *
     * @param skipUntilLicense TMD canonical name
     * @param excludes the excludes list
     * @throws IOException on error reading the files
     */
    protected void testApplySegmentation(String skipUntilLicense, List<String> excludes) throws IOException {

        // An empty name tests every term from the start. Once the name is found
        // (case-insensitively), skip stays false for the rest of the loop. If the name is never
        // found, nothing is asserted and the test passes.
        boolean skip = !skipUntilLicense.isEmpty();
        String segmentString = "LICENSE-SEGMENT-MARKER";


        // load metadata
        final NormalizationMetaData normalizationMetaData = TermsMetaDataResolver.get();

        // use default match processor
        final MatchPreprocessor matchPreprocessor = new MatchPreprocessor(normalizationMetaData);

        // loop over all terms metadata yaml files
        for (TermsMetaData termsMetaData : normalizationMetaData.getLicenseMetaDataMap().values()) {

            final String canonicalName = termsMetaData.getCanonicalName();

            log.info("testing license: [{}]", canonicalName);


            if (termsMetaData.getLicenseFile() == null) {
                continue;
            }

            // read license text from license file
            final File licenseFile = new File(termsMetaData.getLicenseFile());
            String licenseText = FileUtils.readFileToString(licenseFile);


            // skip the terms until the skipUntilLicense is found
            if (skip && canonicalName.equalsIgnoreCase(skipUntilLicense)) {
                skip = false;
            }

            if (!skip) {

                // apply mappings to the plain text
                licenseText = normalizationMetaData.applyMappings(licenseText);

                // calls MatchPreprocessor.applySegments
                final List<String> markedFileSegments = matchPreprocessor.applySegments(licenseText);


                // Excluded terms are still mapped and segmented before this check, so exceptions
                // from applySegments surface for them too. The match is exact and case-sensitive.
                if (excludes.contains(canonicalName)) {
                    continue;
                }

                int numberOfSegments = countMatchesInString(licenseText, segmentString);

                // n markers split the text into n + 1 segments. For example, 2 markers must give 3
                // segments.
                Assertions.assertEquals(numberOfSegments + 1, markedFileSegments.size());
            }
        }
    }

    /**
     * Counts non-overlapping literal occurrences; Pattern.quote keeps regex characters in the
     * marker literal. With the 22-character segment marker appearing twice, removal shortens the
     * text by 44, and 44 / 22 = 2. An empty marker divides by zero.
     */
    protected int countMatchesInString(String licenseText, String marker) {
        return  (licenseText.length() - licenseText.replaceAll(Pattern.quote(marker), "").length())
                / marker.length();
    }
}
