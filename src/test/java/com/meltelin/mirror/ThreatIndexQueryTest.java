package com.meltelin.mirror;

import com.meltelin.mirror.contents.attack.pattern.CapecEntry;
import com.meltelin.mirror.contents.attack.pattern.CapecIndexQuery;
import com.meltelin.mirror.contents.attack.pattern.MitreAttackIndexQuery;
import com.meltelin.mirror.contents.attack.pattern.StixEntry;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.contents.weakness.CweIndexQuery;
import com.meltelin.mirror.index.other.CapecIndex;
import com.meltelin.mirror.index.other.CweIndex;
import com.meltelin.mirror.index.other.MitreAttackIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreatIndexQueryTest {

    private static final String CAPEC = """
            <Attack_Pattern_Catalog xmlns="http://capec.mitre.org/capec-3"><Attack_Patterns>
              <Attack_Pattern ID="66" Name="SQL Injection"><Description>Crafted SQL input.</Description>
                <Related_Weaknesses><Related_Weakness CWE_ID="89"/></Related_Weaknesses></Attack_Pattern>
              <Attack_Pattern ID="7" Name="Blind SQL Injection">
                <Related_Attack_Patterns><Related_Attack_Pattern Nature="ChildOf" CAPEC_ID="66"/></Related_Attack_Patterns></Attack_Pattern>
            </Attack_Patterns></Attack_Pattern_Catalog>
            """;

    private static final String CWE = """
            <Weakness_Catalog xmlns="http://cwe.mitre.org/cwe-7"><Weaknesses>
              <Weakness ID="89" Name="SQL Injection"/>
              <Weakness ID="564" Name="SQL Injection: Hibernate">
                <Related_Weaknesses><Related_Weakness Nature="ChildOf" CWE_ID="89" View_ID="1000"/></Related_Weaknesses></Weakness>
            </Weaknesses></Weakness_Catalog>
            """;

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

    @TempDir
    File mirror;

    @Test
    void capecAndCweEntriesCarryTheirHierarchy() throws Exception {
        write(new File(mirror, "download/capec/capec.xml"), CAPEC);
        write(new File(mirror, "download/cwe/cwec.xml"), CWE);
        new CapecIndex(mirror).createIndex();
        new CweIndex(mirror).createIndex();

        final CapecEntry capec = new CapecIndexQuery(mirror).findById("CAPEC-66");
        assertEquals("SQL Injection", capec.getName());
        assertEquals(Set.of("CAPEC-7"), capec.getChildrenAttackPatternIds());
        assertEquals(Set.of("CWE-89"), capec.getReferencedIds(ThreatTypeStore.CWE));

        final CweIndexQuery cweQuery = new CweIndexQuery(mirror);
        assertEquals(Set.of("CWE-564"), cweQuery.findById("CWE-89").getChildrenWeaknessIds());
        assertNull(cweQuery.findById("CWE-1"));
    }

    @Test
    void attackTechniquesAreFoundByIdAndName() throws Exception {
        write(new File(mirror, "download/mitre-attack/enterprise-attack.json"), ATTACK);
        new MitreAttackIndex(mirror).createIndex();

        final MitreAttackIndexQuery query = new MitreAttackIndexQuery(mirror);
        final StixEntry technique = query.findByName("command and scripting interpreter").orElseThrow();
        assertEquals("T1059", technique.getExternalId());
        assertEquals(List.of("Linux", "Windows"), technique.getPlatforms());
        assertEquals(List.of("execution"), technique.getKillChainPhases());
        assertTrue(query.findById("T1059.001").isSubtechnique());
        // revoked techniques are not indexed
        assertNull(query.findById("T9999"));
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
