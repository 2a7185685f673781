/*
 * Checks that license analysis over the sample terms metadata reports, in order, the license names
 * whose full texts appear inside a larger text, and reports nothing when the only candidate phrase
 * appears in negated form.
 */
package com.meltelin.artifact.terms.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class NormalizationMetaDataTest {

    private static final File SAMPLE_TMD = new File("example/tmd");

    private static String licenseText(String id) throws Exception {
        // Reads a license text as UTF-8 from the sample layout licenses/<id>/license/<id>.txt; a
        // missing file throws and fails the test.
        return Files.readString(new File(SAMPLE_TMD, "licenses/" + id + "/license/" + id + ".txt").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void analyzeFindsTheLicensesOfATextAndNothingInAnotherText() throws Exception {
        final NormalizationMetaData normalizationMetaData = new NormalizationMetaData(SAMPLE_TMD);

        // A heading comes first and blank lines separate the two texts, so analyze works on one
        // combined document rather than on a bare license text.
        final String text = "Third-party licenses\n\n" + licenseText("Apache-2.0") + "\n\n" + licenseText("LGPL-2.1-only");
        Assertions.assertEquals(List.of("Apache License 2.0", "GNU Lesser General Public License 2.1"),
                normalizationMetaData.analyze(text));

        // the only candidate, "public domain", is masked in its negated form
        Assertions.assertEquals(List.of(), normalizationMetaData.analyze("This file is not in the public domain. All rights reserved."));
    }
}
