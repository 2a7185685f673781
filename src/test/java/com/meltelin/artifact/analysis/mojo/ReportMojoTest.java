/*
 * Tests ReportMojo against a reference inventory and a scan inventory under the results folder,
 * reading the HTML report it writes to .results/core-report.html. Licenses that agree up to order
 * produce no findings. A differing license, a missing license and an unknown artifact each add a
 * row, and they make the goal fail with a message that names the report.
 */
package com.meltelin.artifact.analysis.mojo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ReportMojoTest {

    @TempDir
    Path tmp;

    /**
     * Builds an artifact with one attribute. The id may be null, as for the reference row that
     * only sets Component.
     */
    static Artifact artifact(String id, String key, String license) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.set(key, license);
        return artifact;
    }

    /**
     * Creates the parent folders, then writes all the given artifacts as one inventory.
     */
    static void write(File file, Artifact... artifacts) throws Exception {
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().addAll(List.of(artifacts));
        file.getParentFile().mkdirs();
        new InventoryWriter().writeInventory(inventory, file);
    }

    /**
     * The project file is placed in tmp, the folder that also holds reference, .analysis and
     * .results.
     */
    ReportMojo mojo() throws Exception {
        final MavenProject project = new MavenProject();
        project.setFile(tmp.resolve("pom.xml").toFile());
        return ScanMojoTest.configure(new ReportMojo(), Map.of("project", project, "id", "core",
                "referenceInventoryDir", tmp.resolve("reference").toFile(),
                "referenceInventoryIncludes", "inventory/*.xls*",
                "analysisBaseDir", tmp.resolve(".analysis").toFile(),
                "resultTargetDir", tmp.resolve(".results").toFile()));
    }

    @Test
    void agreeingReferenceWritesReportWithoutFailure() throws Exception {
        // The reference lists Apache-2.0, MIT and the scan lists MIT, Apache-2.0, which is the
        // same set in another order. The second reference row has no id.
        write(tmp.resolve("reference/inventory/reference.xls").toFile(),
                artifact("alpha-1.0.jar", "License", "Apache-2.0, MIT"),
                artifact(null, "Component", "Runtime"));
        // This scan inventory lies under .results/scan, while the failing test puts its inventory
        // directly under .results.
        write(tmp.resolve(".results/scan/core-inventory.xlsx").toFile(),
                artifact("alpha-1.0.jar", "Derived Licenses", "MIT, Apache-2.0"));

        mojo().execute();

        final String html = Files.readString(tmp.resolve(".results/core-report.html"));
        Assertions.assertTrue(html.contains("No findings."), html);
    }

    @Test
    void disagreeingReferenceFailsNamingTheReport() throws Exception {
        write(tmp.resolve("reference/inventory/reference.xls").toFile(),
                artifact("alpha-1.0.jar", "License", "Apache-2.0"),
                artifact("beta-1.0.jar", "Version", "1.0"));
        // alpha differs in license, beta has neither a reference nor a derived license, and gamma
        // is absent from the reference.
        write(tmp.resolve(".results/core-inventory.xls").toFile(),
                artifact("alpha-1.0.jar", "Derived Licenses", "MIT"),
                artifact("beta-1.0.jar", "Version", "1.0"),
                artifact("gamma-1.0.jar", "Derived Licenses", "MIT"));

        final MojoFailureException e = Assertions.assertThrows(MojoFailureException.class, mojo()::execute);
        Assertions.assertEquals("A problem was detected. Please check file: [.results/core-report.html]", e.getMessage());

        final String html = Files.readString(tmp.resolve(".results/core-report.html"));
        // Each finding row gives the id, the reference license, the derived license and the
        // reason, with empty cells where a value is missing.
        Assertions.assertTrue(html.contains("<td>alpha-1.0.jar</td><td>Apache-2.0</td><td>MIT</td><td>Identified licenses differ"), html);
        Assertions.assertTrue(html.contains("<td>beta-1.0.jar</td><td></td><td></td><td>Artifact has no license."), html);
        Assertions.assertTrue(html.contains("<td>gamma-1.0.jar</td><td></td><td>MIT</td><td>Artifact is not known"), html);
    }
}
