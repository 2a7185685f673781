package com.meltelin.mirror.index.other;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.mirror.contents.base.NamedMatchableEntry;
import com.meltelin.mirror.index.Index;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.w3c.dom.Element;

/**
 * An index of a MITRE catalog XML (CWE, CAPEC) placed in {@code <mirror>/download/<directoryName>}:
 * one entry per catalog element with id, name and description; the children of an entry are the
 * entries declaring {@code Nature="ChildOf"} it.
 */
abstract class MitreCatalogIndex<E extends NamedMatchableEntry<?, ?>> extends Index {

    private final String elementName;
    private final String relationName;
    private final String relationIdAttribute;
    private final String childPrefix;

    /**
     * @param elementName         the catalog element, for example {@code Weakness}
     * @param relationName        the element relating it to its kind, for example {@code Related_Weakness}
     * @param relationIdAttribute the attribute naming the related entry, for example {@code CWE_ID}
     * @param childPrefix         the prefix of child ids, for example {@code CWE-}
     */
    MitreCatalogIndex(File baseMirrorDirectory, Class<? extends Index> indexClass, String elementName,
                      String relationName, String relationIdAttribute, String childPrefix) {
        super(baseMirrorDirectory, indexClass);
        this.elementName = elementName;
        this.relationName = relationName;
        this.relationIdAttribute = relationIdAttribute;
        this.childPrefix = childPrefix;
    }

    /**
     * @return a new entry for the catalog element, with what is specific to the catalog read
     */
    protected abstract E createEntry(Element element);

    /**
     * Returns the entry's own mutable set of child ids; the build adds to it.
     */
    protected abstract Set<String> getChildren(E entry);

    @Override
    protected Map<String, Document> createIndexDocuments() {
        final Map<String, E> entries = new LinkedHashMap<>();
        // Each pair holds the parent's bare id and the child's bare id. The pairs are applied only
        // after all files are read, so a parent that appears later or in another file still gets
        // its children.
        final List<String[]> childOf = new ArrayList<>();
        for (File file : getAllFilesInSubDirectories(getSourceDirectory())) {
            if (!file.getName().endsWith(".xml")) {
                continue;
            }
            final org.w3c.dom.Document xml;
            try {
                // Any parse failure, not only an I/O error, aborts the build.
                xml = parseXmlDocument(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read catalog " + file, e);
            }
            for (Element element : elements(xml.getDocumentElement(), elementName)) {
                final E entry = createEntry(element);
                // The bare ID attribute, for example "89" without a prefix, keys both the entry
                // map and the documents.
                entry.setId(element.getAttribute("ID"));
                entry.setName(element.getAttribute("Name"));
                final List<Element> description = elements(element, "Description");
                // Only the first Description element is used, trimmed. Without one, the
                // description is null.
                entry.setDescription(description.isEmpty() ? null : description.get(0).getTextContent().trim());
                // An ID repeated in a later element replaces the earlier entry, so ChildOf
                // relations resolve to the last one.
                entries.put(entry.getId(), entry);
                for (Element related : elements(element, relationName)) {
                    if ("ChildOf".equals(related.getAttribute("Nature"))) {
                        childOf.add(new String[]{related.getAttribute(relationIdAttribute), entry.getId()});
                    }
                }
            }
        }
        for (String[] relation : childOf) {
            // Parents are looked up by bare id; a parent that is not in the catalog is ignored.
            final E parent = entries.get(relation[0]);
            if (parent != null) {
                // For example, Weakness 89 with ChildOf 943 gives entry 943 the child "CWE-89".
                getChildren(parent).add(childPrefix + relation[1]);
            }
        }
        final Map<String, Document> documents = new LinkedHashMap<>();
        // The documents keep the order in which entries were first seen.
        entries.forEach((id, entry) -> documents.put(id, entry.toDocument()));
        return documents;
    }
}
