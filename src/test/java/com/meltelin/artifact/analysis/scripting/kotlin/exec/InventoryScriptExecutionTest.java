/*
 * Exercises the Kotlin inventory scripting: the example merge script run on two written
 * inventories, the strip transformations, the removeMatches predicate and the error report for a
 * script that fails to compile. write stores inventories in the temp dir, and their paths reach
 * the script by name through the parameter map. Results are read back from the output path the
 * script was given.
 */
package com.meltelin.artifact.analysis.scripting.kotlin.exec;

import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.InventoryUtilsKt;
import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Predicates;
import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Transformations;
import kotlin.text.Regex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InventoryScriptExecutionTest {

    @TempDir
    File tempDir;

    /**
     * Builds an artifact with id, version and one free attribute, enough for each case here.
     */
    private static Artifact artifact(String id, String version, String attribute, String value) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.setVersion(version);
        artifact.set(attribute, value);
        return artifact;
    }

    private File write(String name, Artifact... artifacts) throws Exception {
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().addAll(List.of(artifacts));
        final File file = new File(tempDir, name);
        new InventoryWriter().writeInventory(inventory, file);
        return file;
    }

    @Test
    void exampleScriptMergesFiltersTransformsAndWrites() throws Exception {
        // a holds a versioned and an unversioned artifact; b adds a license to tool.jar and a new
        // lib.jar. The expected result keeps tool.jar merged with MIT License, drops
        // unversioned.jar and rewrites x86_64 and 86 to x64 and x86.
        final File a = write("a.xlsx",
                artifact("tool.jar", "1.0", "Architecture", "x86_64"),
                artifact("unversioned.jar", null, "Architecture", "x86"));
        final File b = write("b.xlsx",
                artifact("tool.jar", null, "License", "MIT License"),
                artifact("lib.jar", "2.0", "Architecture", "86"));
        final File output = new File(tempDir, "out/merged.xlsx");

        // The keys are the names the script reads its inputs and its output path by.
        new InventoryScriptExecution().runScript(new File("example/scripts/merge.filter.kts"), Map.of(
                "inventory.a", a.getPath(), "inventory.b", b.getPath(), "output", output.getPath()));

        final Inventory result = new InventoryReader().readInventory(output);
        // Flattens each artifact to id, version, architecture and license so that order and values
        // are checked at once; a missing license prints as null.
        assertEquals(List.of("tool.jar 1.0 x64 MIT License", "lib.jar 2.0 x86 null"), result.getArtifacts().stream()
                .map(x -> x.getId() + " " + x.getVersion() + " " + x.get("Architecture") + " " + x.getLicense())
                .collect(Collectors.toList()));
    }

    @Test
    void transformationsKeepLookalikeIdsAndMatchVersionsLiterally() {
        final Transformations transformations = new Transformations();
        // The id holds arm inside armory, and the version holds an unclosed parenthesis, a regex
        // metacharacter. The assertions expect the id untouched and the component reduced from
        // Tool - 2.0 (beta to Tool.
        final Artifact artifact = artifact("lib_armory_1.0", "2.0 (beta", "Component", "Tool - 2.0 (beta");

        transformations.getStripArchitecture().invoke(artifact);
        transformations.getStripMatchingVersion().invoke(artifact);

        assertEquals("lib_armory_1.0 Tool", artifact.getId() + " " + artifact.getComponent());
        // An empty string stays empty rather than failing.
        assertEquals("", InventoryUtilsKt.reduceBlanks(""));
    }

    @Test
    void removeMatchesKeepsArtifactsWithoutTheColumn() {
        final Predicates predicates = new Predicates();
        final Regex internal = new Regex("internal-.*");

        // true means keep: an artifact without a Group Id is kept, and one whose Group Id matches
        // internal-.* is removed.
        assertTrue(predicates.getRemoveMatches().invoke(artifact("lib.jar", "1.0", "Type", "library"), internal, "Group Id"));
        assertFalse(predicates.getRemoveMatches().invoke(artifact("lib.jar", "1.0", "Group Id", "internal-core"), internal, "Group Id"));
    }

    @Test
    void compileErrorsEndInOneRuntimeException() throws Exception {
        final File script = new File(tempDir, "broken.filter.kts");
        // Two lines, each expected to raise its own compile error.
        Files.writeString(script.toPath(), "val inventory = loadInventori(\"in\")\nwriteInventory(inventory, 1)\n");

        final RuntimeException e = assertThrows(RuntimeException.class,
                () -> new InventoryScriptExecution().runScript(script, Map.of()));

        assertTrue(e.getMessage().contains("loadInventori"), e.getMessage());
        // Both errors end up in one exception message, each on a line pointing into the script
        // file.
        assertEquals(2, e.getMessage().lines().filter(l -> l.contains("(broken.filter.kts:")).count(), e.getMessage());
    }
}
