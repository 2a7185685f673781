package com.meltelin.mirror.index.other;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.mirror.contents.attack.pattern.StixEntry;
import com.meltelin.mirror.contents.attack.pattern.StixParsingModel;
import com.meltelin.mirror.contents.store.ContentImplementationType;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.index.Index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * The techniques of MITRE ATT&CK, from STIX 2.1 bundles placed in
 * {@code <mirror>/download/mitre-attack}. Each attack pattern that is neither revoked nor
 * deprecated becomes a {@link StixEntry} with its external id (for example "T1059.001") as id.
 */
@MirrorMetadata(directoryName = "mitre-attack", mavenPropertyName = "mitreAttackIndex")
public class MitreAttackIndex extends Index {

    /**
     * Together with the attack-pattern implementation key, this selects the threat type of every
     * entry.
     */
    private final String sourceName;

    public MitreAttackIndex(File baseMirrorDirectory) {
        this(baseMirrorDirectory, MitreAttackIndex.class, "MITRE ATT&CK");
    }

    /**
     * A subclass passes its own class so that its own metadata and directory are used.
     */
    protected MitreAttackIndex(File baseMirrorDirectory, Class<? extends Index> indexClass, String sourceName) {
        super(baseMirrorDirectory, indexClass);
        this.sourceName = sourceName;
    }

    @Override
    protected Map<String, Document> createIndexDocuments() {
        final ObjectMapper mapper = new ObjectMapper();
        final Map<String, Document> documents = new LinkedHashMap<>();
        for (File file : getAllFilesInSubDirectories(getSourceDirectory())) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            final StixParsingModel.Bundle bundle;
            try {
                bundle = mapper.readValue(file, StixParsingModel.Bundle.class);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read STIX bundle " + file, e);
            }
            // A bundle without objects contributes nothing.
            if (bundle.objects == null) {
                continue;
            }
            for (StixParsingModel.StixObject object : bundle.objects) {
                // Only attack patterns are kept; revoked or deprecated ones are skipped.
                if (!(object instanceof StixParsingModel.AttackPattern pattern) || pattern.revoked || pattern.deprecated) {
                    continue;
                }
                final StixEntry entry = toEntry(pattern);
                // Patterns without any external id are dropped, since the document map needs a
                // key.
                if (entry.getId() != null) {
                    // A repeated id, whether within one bundle or from a later file, replaces the
                    // earlier document.
                    documents.put(entry.getId(), entry.toDocument());
                }
            }
        }
        return documents;
    }

    private StixEntry toEntry(StixParsingModel.AttackPattern pattern) {
        // The type is looked up by name and implementation, so ATT&CK and ATLAS entries get
        // different types.
        final StixEntry entry = new StixEntry(ThreatTypeStore.get().fromNameAndImplementation(sourceName, ContentImplementationType.ATTACK_PATTERN.getKey()));
        // Only the first reference that carries an external id is used, for example "T1059.001";
        // both id and external id take that value.
        pattern.externalReferences.stream().filter(reference -> reference.externalId != null).findFirst()
                .ifPresent(reference -> {
                    entry.setId(reference.externalId);
                    entry.setExternalId(reference.externalId);
                });
        entry.setName(pattern.name);
        entry.setDescription(pattern.description);
        entry.setType(pattern.type);
        entry.setSubtechnique(pattern.isSubtechnique);
        entry.getPlatforms().addAll(pattern.platforms);
        entry.getDomains().addAll(pattern.domains);
        pattern.killChainPhases.forEach(phase -> entry.getKillChainPhases().add(phase.phaseName));
        return entry;
    }
}
