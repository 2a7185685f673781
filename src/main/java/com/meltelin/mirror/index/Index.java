package com.meltelin.mirror.index;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.mirror.IndexDependencies;
import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A Lucene index of mirror data in {@code <mirror>/index/<directoryName>} (the directory name comes
 * from the class's {@link MirrorMetadata}). Subclasses create the documents, usually from the
 * downloads named in their {@link IndexDependencies}; documents carry their id as exact term
 * {@code id}.
 */
public abstract class Index {

    private static final Logger log = LoggerFactory.getLogger(Index.class);

    protected final File baseMirrorDirectory;
    private final File indexDirectory;
    private final File sourceDirectory;
    private final IndexDependencies dependencies;

    private DirectoryReader reader;
    private IndexSearcher searcher;
    private final Map<Class<?>, Object> requiredInstances = new HashMap<>();

    protected Index(File baseMirrorDirectory, Class<? extends Index> indexClass) {
        final MirrorMetadata metadata = indexClass.getAnnotation(MirrorMetadata.class);
        if (metadata == null) {
            throw new IllegalStateException(indexClass.getName() + " has no @MirrorMetadata");
        }
        this.baseMirrorDirectory = baseMirrorDirectory;
        // The index and the source download directory share the annotation's directory name, e.g.
        // "x" gives <mirror>/index/x and <mirror>/download/x.
        this.indexDirectory = new File(new File(baseMirrorDirectory, "index"), metadata.directoryName());
        this.sourceDirectory = new File(new File(baseMirrorDirectory, "download"), metadata.directoryName());
        // May be null; then getRequiredDownload and getRequiredIndex always throw.
        this.dependencies = indexClass.getAnnotation(IndexDependencies.class);
    }

    /**
     * @return the documents of the index by id
     */
    protected abstract Map<String, Document> createIndexDocuments();

    /**
     * Creates the documents and replaces the index with them.
     */
    public synchronized void createIndex() {
        // Documents are built before the reader is closed, so if a subclass throws here, the old
        // index stays on disk and searchable.
        final Map<String, Document> documents = createIndexDocuments();
        // A reader keeps showing the index as it was when opened, so it is dropped here; the next
        // search opens a new one that sees the rewritten index.
        closeReader();
        try (FSDirectory directory = FSDirectory.open(indexDirectory.toPath());
             IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer())
                     .setOpenMode(IndexWriterConfig.OpenMode.CREATE))) {
            // Only the map's values are written; the keys are not stored, so each document must
            // carry its own "id" field for findDocumentById.
            writer.addDocuments(documents.values());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write index file://" + FileUtils.canonicalOrAbsolutePath(indexDirectory), e);
        }
        log.info("Created index with [{}] documents in file://{}", documents.size(), FileUtils.canonicalOrAbsolutePath(indexDirectory));
    }

    private synchronized IndexSearcher searcher() {
        if (searcher == null) {
            try {
                // Opened lazily on the first search; this fails with UncheckedIOException when
                // createIndex has never run for this directory.
                reader = DirectoryReader.open(FSDirectory.open(indexDirectory.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot open index file://" + FileUtils.canonicalOrAbsolutePath(indexDirectory), e);
            }
            searcher = new IndexSearcher(reader);
        }
        return searcher;
    }

    private void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("Cannot close index reader: {}", e.getMessage());
            }
            reader = null;
            searcher = null;
        }
    }

    /**
     * @return the documents matching the query, by relevance
     */
    public List<Document> findDocuments(Query query) {
        try {
            final IndexSearcher indexSearcher = searcher();
            final List<Document> result = new ArrayList<>();
            // Asks for every document rather than a top N, and search rejects a count below 1,
            // which maxDoc() returns for an empty index.
            for (ScoreDoc hit : indexSearcher.search(query, Math.max(1, indexSearcher.getIndexReader().maxDoc())).scoreDocs) {
                result.add(indexSearcher.storedFields().document(hit.doc));
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot search index file://" + FileUtils.canonicalOrAbsolutePath(indexDirectory), e);
        }
    }

    public List<Document> findDocuments(IndexSearch search) {
        try {
            return findDocuments(search.buildQuery());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid index search [" + search + "]", e);
        }
    }

    /**
     * @return the document with the id; null when there is none
     */
    public Document findDocumentById(String id) {
        if (id == null) {
            return null;
        }
        final List<Document> documents = findDocuments(new TermQuery(new Term("id", id)));
        // Ids are expected to be unique; with duplicates, the first by relevance wins.
        return documents.isEmpty() ? null : documents.get(0);
    }

    /**
     * @return the document with the id converted; null when there is none
     */
    public <T> T findDocumentById(String id, Function<Document, T> converter) {
        final Document document = findDocumentById(id);
        return document == null ? null : converter.apply(document);
    }

    public void findAndProcessAllDocuments(Consumer<Document> consumer) {
        findDocuments(new MatchAllDocsQuery()).forEach(consumer);
    }

    /**
     * @return the download, which must be one of the index's required downloads
     */
    protected <T extends Download> T getRequiredDownload(Class<T> downloadClass) {
        // Without @IndexDependencies, no download can be requested.
        if (dependencies == null || !Arrays.asList(dependencies.requiredDownloads()).contains(downloadClass)) {
            throw new IllegalStateException(getClass().getSimpleName() + " does not declare the download " + downloadClass.getSimpleName());
        }
        return instantiate(downloadClass);
    }

    /**
     * @return the index (already built), which must be one of the index's required indexes; one
     * instance per class, so its reader is opened once
     */
    protected <T extends Index> T getRequiredIndex(Class<T> indexClass) {
        if (dependencies == null || !Arrays.asList(dependencies.requiredIndexes()).contains(indexClass)) {
            throw new IllegalStateException(getClass().getSimpleName() + " does not declare the index " + indexClass.getSimpleName());
        }
        return instantiate(indexClass);
    }

    /**
     * Downloads and indexes share this cache, keyed by class. The type needs a public constructor
     * taking only the mirror directory. A failed construction is not cached, so it is retried on
     * the next call.
     */
    private synchronized <T> T instantiate(Class<T> type) {
        return type.cast(requiredInstances.computeIfAbsent(type, key -> {
            try {
                return type.getConstructor(File.class).newInstance(baseMirrorDirectory);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }));
    }

    /**
     * @return all files below the download's directory, except its state file
     */
    protected List<File> getAllFilesInSubDirectories(Download download) {
        return getAllFilesInSubDirectories(download.getStorageDirectory());
    }

    /**
     * @return all files below the directory (none when it does not exist), except a download's
     * state file
     */
    protected List<File> getAllFilesInSubDirectories(File directory) {
        final List<File> files = new ArrayList<>();
        if (directory.isDirectory()) {
            for (File file : FileUtils.listFiles(directory, null, true)) {
                // Skips the download's state file at any depth, so a data file with this name is
                // skipped as well.
                if (!file.getName().equals("info.properties")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * @return the directory {@code <mirror>/download/<directoryName>} (named like the index) that
     * holds the data of an index built from files placed there (rather than by a download of the mirror)
     */
    protected File getSourceDirectory() {
        return sourceDirectory;
    }

    /**
     * Parses XML namespace aware and without resolving external entities.
     */
    protected org.w3c.dom.Document parseXmlDocument(String xml) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE makes parsing fail, which also rules out entity declarations.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * @return the elements below the parent (at any depth) with the local name, in any namespace, in document order
     */
    public static List<Element> elements(Element parent, String localName) {
        final List<Element> result = new ArrayList<>();
        // "*" matches every namespace; elements only have a local name when parsed namespace
        // aware, as in parseXmlDocument.
        final NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }
}
