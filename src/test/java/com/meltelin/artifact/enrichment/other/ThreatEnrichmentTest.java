/*
 * Writes small CAPEC, CWE and MITRE ATT&CK source files into a temporary mirror folder, builds
 * their indexes, and checks the results in two ways. The first test resolves a threat catalog
 * entry into based-on and related-to node trees across the CAPEC and CWE hierarchies, honouring
 * exclusions and scopes. The second queries ATT&CK techniques by id and by name, reads their
 * platforms and kill-chain phases, confirms that revoked techniques are not indexed, and checks
 * that analytics survive a round trip through the index document. The tree helper flattens node
 * sets into an id-to-children map so that whole hierarchies can be compared in one assertion.
 */
package com.meltelin.artifact.enrichment.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelin.artifact.enrichment.EnrichmentSubject;
import com.meltelin.mirror.contents.attack.pattern.MitreAttackIndexQuery;
import com.meltelin.mirror.contents.attack.pattern.StixEntry;
import com.meltelin.mirror.contents.base.ContentEntryFactory;
import com.meltelin.mirror.contents.other.Analytic;
import com.meltelin.mirror.contents.threat.Threat;
import com.meltelin.mirror.contents.threat.ThreatNodeRef;
import com.meltelin.mirror.index.other.CapecIndex;
import com.meltelin.mirror.index.other.CweIndex;
import com.meltelin.mirror.index.other.MitreAttackIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Inventory;

class ThreatEnrichmentTest {

    /**
     * CAPEC-66 links to CWE-89, and CAPEC-7 is a child of CAPEC-66; excluding CAPEC-7 therefore
     * leaves CAPEC-66 without child patterns in the tree.
     */
    private static final String CAPEC = """
            <Attack_Pattern_Catalog xmlns="http://capec.mitre.org/capec-3"><Attack_Patterns>
              <Attack_Pattern ID="66" Name="SQL Injection">
                <Related_Weaknesses><Related_Weakness CWE_ID="89"/></Related_Weaknesses></Attack_Pattern>
              <Attack_Pattern ID="7" Name="Blind SQL Injection">
                <Related_Attack_Patterns><Related_Attack_Pattern Nature="ChildOf" CAPEC_ID="66"/></Related_Attack_Patterns></Attack_Pattern>
            </Attack_Patterns></Attack_Pattern_Catalog>
            """;

    /**
     * CWE-564 is the only child of CWE-89, so it is the single node below CWE-89 in both trees.
     */
    private static final String CWE = """
            <Weakness_Catalog xmlns="http://cwe.mitre.org/cwe-7"><Weaknesses>
              <Weakness ID="89" Name="SQL Injection"/>
              <Weakness ID="564" Name="SQL Injection: Hibernate">
                <Related_Weaknesses><Related_Weakness Nature="ChildOf" CWE_ID="89"/></Related_Weaknesses></Weakness>
            </Weaknesses></Weakness_Catalog>
            """;

    // based on CAPEC-66 with its subtree, but CAPEC-7 excluded; related to the CWEs below CWE-89 only
    private static final String CATALOG = """
            {"threats": [{"id": "T-1", "name": "Database takeover",
              "basedOn": [{"type": "CAPEC", "id": "66"}],
              "excluded": [{"type": "CAPEC", "id": "7"}],
              "relatedTo": [{"type": "CWE", "id": "89", "scope": "DESCENDANTS_ONLY"}]}]}
            """;

    /**
     * Three techniques: T1059, its subtechnique T1059.001 linked by a subtechnique-of
     * relationship, and the revoked T9999.
     */
    private static final String ATTACK = """
            {"type": "bundle", "objects": [
              {"type": "attack-pattern", "id": "attack-pattern--1", "name": "Command and Scripting Interpreter",
               "external_references": [{"source_name": "mitre-attack", "external_id": "T1059"}],
               "x_mitre_platforms": ["Linux", "Windows"], "kill_chain_phases": [{"kill_chain_name": "mitre-attack", "phase_name": "execution"}]},
              {"type": "attack-pattern", "id": "attack-pattern--2", "name": "PowerShell", "x_mitre_is_subtechnique": true,
               "external_references": [{"source_name": "mitre-attack", "external_id": "T1059.001"}]},
              {"type": "attack-pattern", "id": "attack-pattern--3", "name": "Old Technique", "revoked": true,
               "external_references": [{"source_name": "mitre-attack", "external_id": "T9999"}]},
              {"type": "relationship", "id": "relationship--1", "relationship_type": "subtechnique-of",
               "source_ref": "attack-pattern--2", "target_ref": "attack-pattern--1"}]}
            """;

    /**
     * JUnit supplies a fresh directory per test, so the indexes of one test never reach the other.
     */
    @TempDir
    File mirror;

    @Test
    void threatIsResolvedAgainstCapecAndCweHierarchies() throws Exception {
        // The files go under download/capec and download/cwe, the locations the index classes are
        // built from here.
        write(new File(mirror, "download/capec/capec.xml"), CAPEC);
        write(new File(mirror, "download/cwe/cwec.xml"), CWE);
        new CapecIndex(mirror).createIndex();
        new CweIndex(mirror).createIndex();
        final File catalog = new File(mirror, "threats.json");
        write(catalog, CATALOG);

        final ThreatEnrichment enrichment = new ThreatEnrichment(mirror);
        enrichment.getConfiguration().setCatalogFile(catalog);
        final EnrichmentSubject subject = new EnrichmentSubject(new Inventory());
        // The inventory starts empty; the resolved threats are read back from the subject
        // afterwards.
        enrichment.performEnrichment(subject);

        final Threat threat = subject.getAsVInventory().getThreats().get(0);
        // node id -> children ids; CWEs come from CAPEC-66, the excluded CAPEC-7 has no node
        assertEquals(Map.of("T-1", Set.of("CAPEC-66"), "CAPEC-66", Set.of("CWE-89"), "CWE-89", Set.of("CWE-564"), "CWE-564", Set.of()),
                tree(threat.getBasedOnNodes()));
        // DESCENDANTS_ONLY on CWE-89 leaves out CWE-89 itself: T-1 points straight to its only
        // descendant CWE-564, which has no children.
        assertEquals(Map.of("T-1", Set.of("CWE-564"), "CWE-564", Set.of()), tree(threat.getRelatedToNodes()));
    }

    @Test
    void attackTechniquesAreFoundByIdAndName() throws Exception {
        write(new File(mirror, "download/mitre-attack/enterprise-attack.json"), ATTACK);
        new MitreAttackIndex(mirror).createIndex();

        final MitreAttackIndexQuery query = new MitreAttackIndexQuery(mirror);
        // Searching with a lower-case name still finds "Command and Scripting Interpreter", so the
        // name lookup ignores case.
        final StixEntry technique = query.findByName("command and scripting interpreter").orElseThrow();
        assertEquals("T1059", technique.getExternalId());
        assertEquals(List.of("Linux", "Windows"), technique.getPlatforms());
        assertEquals(List.of("execution"), technique.getKillChainPhases());
        // T1059.001 is expected to be flagged as a subtechnique, as its source entry marks it.
        assertTrue(query.findById("T1059.001").isSubtechnique());
        // revoked techniques are not indexed
        assertNull(query.findById("T9999"));

        // analytics are kept in the index document
        technique.getAnalytics().add(Analytic.fromJson(new JSONObject().put("name", "Script interpreter started")));
        // The analytic is added only in memory; converting to an index document and back must keep
        // exactly this one analytic.
        assertEquals(1, ((StixEntry) ContentEntryFactory.fromDocument(technique.toDocument(), StixEntry.class)).getAnalytics().size());
    }

    /**
     * Maps each node's id to the sorted ids of its direct children, taken from the node's JSON
     * form; a node id that occurs twice keeps only the last node's children.
     */
    private static Map<String, Set<String>> tree(Set<ThreatNodeRef> nodes) {
        final Map<String, Set<String>> tree = new TreeMap<>();
        for (ThreatNodeRef node : nodes) {
            final JSONObject json = node.toJson();
            final Set<String> children = new java.util.TreeSet<>();
            json.getJSONArray("children").forEach(child -> children.add(((JSONObject) child).getString("id")));
            tree.put(json.getString("id"), children);
        }
        return tree;
    }

    /**
     * Parent directories are created first, since the mirror subfolders do not exist yet.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
