package com.meltelin.mirror.index.other;

import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;

/**
 * The techniques of MITRE ATLAS, from STIX 2.1 bundles placed in
 * {@code <mirror>/download/mitre-atlas}; built like {@link MitreAttackIndex}.
 */
@MirrorMetadata(directoryName = "mitre-atlas", mavenPropertyName = "mitreAtlasIndex")
public class MitreAtlasIndex extends MitreAttackIndex {

    public MitreAtlasIndex(File baseMirrorDirectory) {
        // The source name picks the ATLAS threat type; parsing is the same as for ATT&CK.
        super(baseMirrorDirectory, MitreAtlasIndex.class, "MITRE ATLAS");
    }
}
