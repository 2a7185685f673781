/*
 * Reads STIX entries from the MitreAtlasIndex index under the given mirror directory, rebuilding
 * each matched Lucene document as a StixEntry through ContentEntryFactory. Lookup by id, lookup by
 * name and a full scan with a callback all go through the index object that the superclass builds
 * from the index class passed in the constructor.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.base.ContentEntryFactory;
import com.meltelin.mirror.index.IndexSearch;
import com.meltelin.mirror.index.other.MitreAtlasIndex;
import com.meltelin.mirror.query.ThreatIndexQuery;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MitreAtlasIndexQuery extends ThreatIndexQuery<StixEntry> {
    private final static Logger log = LoggerFactory.getLogger(MitreAtlasIndexQuery.class);

    public MitreAtlasIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, MitreAtlasIndex.class);
    }

    @Override
    public StixEntry findById(String id) {
        return index.findDocumentById(id, doc -> ContentEntryFactory.fromDocument(doc, StixEntry.class));
    }

    /**
     * An exact query on the name field is rechecked case-insensitively, and the first remaining
     * entry in result order is returned; a query that fails to parse is logged and reported as
     * empty.
     */
    public Optional<StixEntry> findByName(String name) {
        try {
            final List<Document> potentialMatches = index.findDocuments(new IndexSearch().fieldEquals("name", name)
                    .buildQuery());
            return potentialMatches.stream().map(doc -> ContentEntryFactory.fromDocument(doc, StixEntry.class))
                    .filter(entry -> name.equalsIgnoreCase(entry.getName())).findFirst();
        } catch (ParseException e) {
            log.warn("Can not find document with name: {}", name);
            return Optional.empty();
        }
    }

    public void findAndProcessAll(Consumer<StixEntry> consumer) {
        super.getIndex().findAndProcessAllDocuments(
                doc -> consumer.accept(ContentEntryFactory.fromDocument(doc, StixEntry.class)));
    }
}
