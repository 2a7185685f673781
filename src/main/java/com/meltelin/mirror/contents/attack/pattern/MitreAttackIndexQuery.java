/*
 * Serves STIX entries from the MitreAttackIndex index in the mirror directory, and
 * ContentEntryFactory rebuilds every stored Lucene document it finds as a StixEntry. Id lookup,
 * name lookup and the full scan share the index object that the superclass constructor sets up
 * from MitreAttackIndex.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.base.ContentEntryFactory;
import com.meltelin.mirror.index.IndexSearch;
import com.meltelin.mirror.index.other.MitreAttackIndex;
import com.meltelin.mirror.query.ThreatIndexQuery;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MitreAttackIndexQuery extends ThreatIndexQuery<StixEntry> {
    private final static Logger log = LoggerFactory.getLogger(MitreAttackIndexQuery.class);

    public MitreAttackIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, MitreAttackIndex.class);
    }

    @Override
    public StixEntry findById(String id) {
        return index.findDocumentById(id, doc -> ContentEntryFactory.fromDocument(doc, StixEntry.class));
    }

    /**
     * Matches from the exact name query are filtered with equalsIgnoreCase, so only entries whose
     * stored name equals the argument up to case remain, and only the first is returned; a
     * ParseException gives a logged warning and an empty result.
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

    /**
     * Each document is converted only when it is handed to the consumer.
     */
    public void findAndProcessAll(Consumer<StixEntry> consumer) {
        super.getIndex().findAndProcessAllDocuments(
                doc -> consumer.accept(ContentEntryFactory.fromDocument(doc, StixEntry.class)));
    }
}
