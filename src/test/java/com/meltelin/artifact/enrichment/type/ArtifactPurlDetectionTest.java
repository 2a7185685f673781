/*
 * Checks which package URLs ArtifactPurlDetection derives from an artifact's id, group id, version
 * and type. It covers Maven jars, NuGet packages, Debian packages with an encoded "+" in the
 * version, an explicitly assigned purl winning over detection, and INAPPLICABLE_PURLS removing a
 * detected purl.
 */
package com.meltelin.artifact.enrichment.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.model.Artifact;

class ArtifactPurlDetectionTest {

    private final ArtifactPurlDetection detection = new ArtifactPurlDetection();

    /**
     * The group id may be null; only the Maven case sets one.
     */
    private static Artifact artifact(String id, String groupId, String version) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        artifact.set(Artifact.Attribute.GROUPID, groupId);
        artifact.setVersion(version);
        return artifact;
    }

    @Test
    void mavenJarGetsMavenPurl() {
        // The name commons-lang3 is what remains of the id once "-3.17.0.jar" is cut off; the
        // group id gives the namespace.
        final Artifact jar = artifact("commons-lang3-3.17.0.jar", "org.apache.commons", "3.17.0");

        assertEquals(Set.of("pkg:maven/org.apache.commons/commons-lang3@3.17.0"),
                detection.detectArtifactPurlsAsString(jar));
    }

    @Test
    void nugetPackageNameDropsTheDotBeforeItsVersion() {
        // Cutting ".13.0.3.nupkg" off the id leaves Newtonsoft.Json as the package name, with its
        // inner dots kept.
        assertEquals(Set.of("pkg:nuget/Newtonsoft.Json@13.0.3"),
                detection.detectArtifactPurlsAsString(artifact("Newtonsoft.Json.13.0.3.nupkg", null, "13.0.3")));
    }

    @Test
    void debianPackageIsRecognisedByItsVersion() {
        final Artifact libc = artifact("libc6", null, "2.36-9+deb12u4");
        libc.set(Artifact.Attribute.TYPE, "package");

        // The "+" in the version is percent-encoded as %2B in the purl.
        assertEquals(Set.of("pkg:deb/debian/libc6@2.36-9%2Bdeb12u4"), detection.detectArtifactPurlsAsString(libc));
    }

    @Test
    void assignedPurlWinsAndInapplicableTypesAreDropped() {
        final Artifact assigned = artifact("lodash-4.17.21.tgz", null, "4.17.21");
        assigned.set(Artifact.Attribute.PURL, "pkg:npm/lodash@4.17.21");
        assertEquals(Set.of("pkg:npm/lodash@4.17.21"), detection.detectArtifactPurlsAsString(assigned));

        final Artifact unknown = artifact("lodash-4.17.21.tgz", null, "4.17.21");
        unknown.set(InventoryAttribute.INAPPLICABLE_PURLS, "pkg:npm/lodash");
        assertEquals(Set.of(), detection.detectArtifactPurlsAsString(unknown));
    }
}
