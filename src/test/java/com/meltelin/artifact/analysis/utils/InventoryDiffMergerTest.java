/*
 * Checks InventoryDiffMerger on two small inventories keyed by id, comparing only the CVE
 * indication attribute. After the vulnerability compare attributes are loaded, merge(true) must
 * yield every id from both inputs. It must also join CVE lists without duplicates, fill a
 * reference artifact's empty value from the specific one, and leave the reference inventory
 * unchanged.
 */
package com.meltelin.artifact.analysis.utils;

import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

class InventoryDiffMergerTest {

    /**
     * The column key the merger compares once loadVulnerabilityDataCompareAttributes has run.
     */
    private static final String CVE = InventoryAttribute.CVE_INDICATION.getKey();

    @Test
    void mergesRegisteredAttributesAndAddsSpecificArtifacts() {
        // a overlaps with specific on CVE-2, b has no CVEs here, and c exists only in specific.
        final Inventory reference = inventory(artifact("a", "CVE-1, CVE-2"), artifact("b", null));
        final Inventory specific = inventory(artifact("a", "CVE-2, CVE-3"), artifact("b", "CVE-4"), artifact("c", null));

        final InventoryDiffMerger merger = new InventoryDiffMerger(reference, specific);
        merger.loadVulnerabilityDataCompareAttributes();
        final Inventory merged = merger.merge(true);

        Assertions.assertEquals(List.of("a", "b", "c"),
                merged.getArtifacts().stream().map(Artifact::getId).sorted().collect(Collectors.toList()));
        // CVE-2 appears once: the reference entries come first, followed by the new CVE-3 from
        // specific.
        Assertions.assertEquals("CVE-1, CVE-2, CVE-3", find(merged, "a").get(CVE));
        Assertions.assertEquals("CVE-4", find(merged, "b").get(CVE));
        // the reference inventory itself is left unchanged
        Assertions.assertNull(find(reference, "b").get(CVE));
    }

    private static Artifact artifact(String id, String cves) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.set(CVE, cves);
        return artifact;
    }

    private static Inventory inventory(Artifact... artifacts) {
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().addAll(List.of(artifacts));
        return inventory;
    }

    private static Artifact find(Inventory inventory, String id) {
        // orElseThrow fails the test with NoSuchElementException when the id is absent.
        return inventory.getArtifacts().stream().filter(a -> id.equals(a.getId())).findFirst().orElseThrow();
    }
}
