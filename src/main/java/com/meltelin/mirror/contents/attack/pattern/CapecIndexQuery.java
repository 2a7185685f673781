/*
 * Resolves CAPEC entries from the CAPEC index under the mirror directory, either one by identifier
 * or all in turn, turning each stored Lucene document into a CapecEntry.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.index.other.CapecIndex;
import com.meltelin.mirror.query.IndexQuery;

import java.io.File;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;

public class CapecIndexQuery extends IndexQuery {

    public CapecIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, CapecIndex.class);
    }

    public CapecEntry findById(String id) {
        if (StringUtils.isEmpty(id)) return null;
        // Only the leading prefix is stripped, so "CAPEC-66" is looked up as "66"; an id given
        // without the prefix passes through unchanged.
        if (id.startsWith("CAPEC-")) {
            id = id.replaceFirst("CAPEC-", "");
        }
        return index.findDocumentById(id, CapecEntry::fromDocument);
    }

    public void findAndProcessAll(Consumer<CapecEntry> consumer) {
        // Each document is converted to a CapecEntry before the consumer sees it.
        super.getIndex().findAndProcessAllDocuments(doc -> consumer.accept(fromDocument(doc)));
    }

    private CapecEntry fromDocument(Document document) {
        return CapecEntry.fromDocument(document);
    }

}
