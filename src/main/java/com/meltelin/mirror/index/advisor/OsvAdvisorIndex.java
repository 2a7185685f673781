package com.meltelin.mirror.index.advisor;

import com.meltelin.mirror.IndexDependencies;
import com.meltelin.mirror.contents.advisory.OsvAdvisorEntry;
import com.meltelin.mirror.contents.advisory.OsvDataParser;
import com.meltelin.mirror.download.advisor.OsvDownload;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.index.Index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * The OSV advisories of the OSV download: every JSON file below an ecosystem folder
 * ({@code <download>/<ecosystem>/<id>.json}) is parsed with {@link OsvDataParser}, the folder
 * name being the origin ecosystem.
 */
@MirrorMetadata(directoryName = "osv", mavenPropertyName = "osvAdvisorIndex")
@IndexDependencies(requiredDownloads = OsvDownload.class)
public class OsvAdvisorIndex extends Index {

    public OsvAdvisorIndex(File baseMirrorDirectory) {
        super(baseMirrorDirectory, OsvAdvisorIndex.class);
    }

    @Override
    protected Map<String, Document> createIndexDocuments() {
        final OsvDownload download = getRequiredDownload(OsvDownload.class);
        final Map<String, Document> documents = new LinkedHashMap<>();
        for (File file : getAllFilesInSubDirectories(download)) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            // The ecosystem is the first path element below the download directory, for example
            // "<download>/PyPI/GHSA-1.json" gives "PyPI". A JSON file directly in the download
            // directory would get its own file name as ecosystem.
            final String ecosystem = download.getStorageDirectory().toPath().relativize(file.toPath()).getName(0).toString();
            try {
                final OsvAdvisorEntry entry = OsvDataParser.fromOsvDownloadFile(file, ecosystem);
                // An id seen again in a later file replaces the earlier document but keeps its
                // first position in the map.
                documents.put(entry.getId(), entry.toDocument());
            } catch (IOException e) {
                // One unreadable file aborts the whole index build.
                throw new UncheckedIOException("Cannot read OSV file " + file, e);
            }
        }
        return documents;
    }
}
