/*
 * Resolves CWE entries from the CWE index under the mirror directory, either one by identifier or
 * all in turn, turning each stored Lucene document into a CweEntry.
 */
package com.meltelin.mirror.contents.weakness;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.index.other.CweIndex;
import com.meltelin.mirror.query.IndexQuery;

import java.io.File;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;

public class CweIndexQuery extends IndexQuery {

    public CweIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, CweIndex.class);
    }

    public CweEntry findById(String id) {
        // An empty id returns null without querying the index.
        if (StringUtils.isEmpty(id)) return null;
        // A prefixed id such as "CWE-79" is looked up as "79", matching the bare number used as
        // the index key.
        if (id.startsWith("CWE-")) {
            id = id.replaceFirst("CWE-", "");
        }
        return index.findDocumentById(id, CweEntry::fromDocument);
    }

    public void findAndProcessAll(Consumer<CweEntry> consumer) {
        super.getIndex().findAndProcessAllDocuments(doc -> consumer.accept(fromDocument(doc)));
    }

    private CweEntry fromDocument(Document document) {
        return CweEntry.fromDocument(document);
    }

}
