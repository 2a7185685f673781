package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

class ScanFlowTest {

    @TempDir
    Path tmp;

    @Test
    void copyrightSegmentationJoinsTheScanWhenEnabled() throws Exception {
        final Path analysis = tmp.resolve("analysis");
        Files.createDirectories(analysis.resolve("alpha"));
        Files.writeString(analysis.resolve("alpha/LICENSE"), "Copyright (c) 2020 Alice\n\n"
                + Files.readString(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        // a ScanCode result as the ScanCode support leaves it: MIT is known to the MIT terms, bsd-new is not
        Files.createDirectories(analysis.resolve("alpha-analysis"));
        Files.writeString(analysis.resolve("alpha-analysis/alpha_scancode.json"), "{\"headers\": [{\"options\": {\"input\": [\"/in\"]}}],"
                + " \"files\": [{\"path\": \"alpha-intermediate/LICENSE.txt\", \"type\": \"file\", \"license_detections\": ["
                + "{\"license_expression\": \"mit\", \"matches\": [{\"license_expression\": \"mit\", \"score\": 100.0}]},"
                + "{\"license_expression\": \"bsd-new\", \"matches\": [{\"license_expression\": \"bsd-new\", \"score\": 95.0}]}],"
                + " \"copyrights\": [{\"copyright\": \"Copyright (c) 2020 Alice\"}]}]}");

        final Artifact artifact = new Artifact();
        artifact.setId("alpha");
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(artifact);
        final DefaultPropertyProvider properties = new DefaultPropertyProvider();
        properties.setProperty("analyze.scan.copyright.segmentation.enabled", "true");

        new ScanFlow().process(ScanFlowParam.build().using(new NormalizationMetaData(new File("example/tmd")))
                .using(analysis.toFile()).withInventory(inventory).configuredBy(properties));

        // Only MIT reaches Derived Licenses, under its canonical name from the normalization
        // metadata.
        Assertions.assertEquals("MIT License", artifact.get("Derived Licenses"));
        // scanned from the fallback folder <analysisBaseDir>/<id>, the artifact still gets its notice parameter
        final String notice = artifact.get("Derived Notice Parameter");
        Assertions.assertTrue(notice != null && notice.contains("MIT License") && notice.contains("Copyright (c) 2020 Alice"), notice);
        // the segment's readable text keeps its line breaks: the log shows its first line
        Assertions.assertTrue(Files.readString(analysis.resolve("alpha-analysis/alpha_license-segmentation.txt"))
                .contains("[1] MIT License  | Copyright (c) 2020 Alice\n"));
        final String assignment = Files.readString(analysis.resolve("alpha-analysis/alpha_copyright-license-assignment.txt"));
        Assertions.assertTrue(assignment.contains("resolvedLicenses:   MIT License"), assignment);
        Assertions.assertTrue(assignment.contains("scancodeCopyrights: Copyright (c) 2020 Alice"), assignment);
        final String mismatch = Files.readString(analysis.resolve("alpha-analysis/alpha-scancode-mismatch-issues/LICENSE.txt"));
        // The mismatch report for LICENSE.txt names bsd-new, the detection the MIT terms do not
        // cover. It does not name mit, which agrees with the local result.
        Assertions.assertTrue(mismatch.contains("bsd-new") && !mismatch.contains("\nmit"), mismatch);
        Assertions.assertTrue(Files.readString(analysis.resolve("alpha-analysis/alpha_copyright-segmentation.txt")).contains(">>> MIT License <<<"));
    }
}
