package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.version.curation.ConditionalCuratedVersionPartsExtractorCollection;
import com.meltelin.artifact.analysis.version.curation.VersionContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class VersionTest {

    private static final VersionContext NONE = VersionContext.EMPTY;

    @Test
    void versionsOfSeveralEcosystemsCompareByTheirParts() {
        // Maven: numeric segments compare by value
        assertTrue(Version.of("1.2.10").after(Version.of("1.2.9")));
        // npm: a pre-release precedes its release
        assertTrue(new AllCategorizedPartsVersionImpl("1.0.0-rc.1", NONE).before(new AllCategorizedPartsVersionImpl("1.0.0", NONE)));
        // NVD CPE with version and update: 1.8.0 update 201 follows update 191
        assertTrue(Version.of("1.8.0", "update_201", NONE, CommonPartsVersionImpl::new)
                .after(Version.of("1.8.0", "update_191", NONE, CommonPartsVersionImpl::new)));
    }

    @Test
    void vulnerableRangeIncludesItsStartAndExcludesItsEnd() {
        // range [2.0, 2.5): "2.5.0" shares all parts of the limit "2.5" and so is not before it
        assertTrue(Version.of("2.0").matchesVersionOf(null, null, null, "2.5", null, "2.0", NONE));
        assertFalse(Version.of("2.5.0").matchesVersionOf(null, null, null, "2.5", null, "2.0", NONE));
    }

    @Test
    void curatedRuleRewritesOnlyTheVersionsItMatches() {
        // the bundled rule drops the Java-runtime flavour of a JDBC driver release
        assertEquals("42.2.5", Version.of("42.2.5.jre7").toString());
        // Both runtime flavours reduce to the same parts, so the versions compare equal.
        assertEquals(Version.of("42.2.5.jre6"), Version.of("42.2.5.jre7"));
        // a four-segment version keeps its build part
        assertEquals("42.2.5 [7]", Version.of("42.2.5.7").toString());
    }

    @Test
    void ruleFileBreakingTheSchemaIsRejected(@TempDir Path dir) throws Exception {
        // The bundled rule file must pass the schema check, so the failure below can only come
        // from the written rule.
        ConditionalCuratedVersionPartsExtractorCollection.assertCuratedVersionsFileValid(
                new File(getClass().getResource("/enrichment/version/curated-versions.yaml").toURI()));

        // The segment name 'major' is not in the schema, so registering this rule must fail.
        final File rules = Files.writeString(dir.resolve("curated.yaml"), "- pattern: \"(__NUMBER__)\"\n  segments:\n    major: \"$1\"\n").toFile();
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ConditionalCuratedVersionPartsExtractorCollection.registerGlobalMatcher(rules));
        assertTrue(e.getMessage().contains("'major' is not defined in the schema"), e.getMessage());
    }

    @Test
    void curatedRuleAppliesToVersionWithUpdate(@TempDir Path dir) throws Exception {
        final File rules = Files.writeString(dir.resolve("curated.yaml"),
                "- pattern: \"(__SEMVER__)_sp(__NUMBER__)\"\n  segments:\n    sem: \"$1.$2\"\n").toFile();
        // A global matcher affects every Version parsed in the JVM. It is unregistered in finally
        // so other tests do not see it.
        ConditionalCuratedVersionPartsExtractorCollection.registerGlobalMatcher(rules);
        try {
            // the rule matches the effective version "2.0_sp3" of version "2.0" with update "sp3"
            assertEquals("2.0.3", Version.of("2.0", "sp3", NONE, AllCategorizedPartsVersionImpl::new).toString());
        } finally {
            ConditionalCuratedVersionPartsExtractorCollection.unregisterGlobalMatcher(rules);
        }
    }
}
