/*
 * Builds the Lucene documents for MSRC advisories from the XML files fetched by the MSRC download,
 * keyed by advisory ID. Files are sorted by the year-month at the start of their names, then
 * parsed in that order. An entry whose ID already has a document is combined with the stored one.
 * After each merge, checkIsNvdEquivalent uses the NVD CVE index to decide whether the advisory
 * adds nothing beyond the NVD record, and it counts such entries in a shared counter that
 * createIndexDocuments resets at the start of each run.
 */
package com.meltelin.mirror.index.advisor;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.IndexDependencies;
import com.meltelin.mirror.contents.advisory.MsrcAdvisorEntry;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.download.advisor.MsrcDownload;
import com.meltelin.mirror.download.documentation.DocRelevantMethods;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.index.Index;
import com.meltelin.mirror.index.nvd.NvdCveApiIndex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MirrorMetadata(directoryName = "msrc-advisors", mavenPropertyName = "msrcAdvisorIndex")
@IndexDependencies(
        requiredDownloads = MsrcDownload.class,
        requiredIndexes = NvdCveApiIndex.class
)
public class MsrcAdvisorIndex extends Index {
    
    private static final Logger LOG = LoggerFactory.getLogger(MsrcAdvisorIndex.class);

    public MsrcAdvisorIndex(File baseMirrorDirectory) {
        super(baseMirrorDirectory, MsrcAdvisorIndex.class);
    }

    @Override
    @DocRelevantMethods("MsrcAdvisorEntry#fromDownloadXml(org.w3c.dom.Document)")
    protected Map<String, Document> createIndexDocuments() {
        final Map<String, Document> documents = new HashMap<>();

        //get files from the source of MsrcDownload
        List<File> files = super.getAllFilesInSubDirectories(
                super.getRequiredDownload(MsrcDownload.class)
        );

        // The first 8 characters of a name such as "2023-jan.xml" are "2023-jan", which parses to
        // 2023-01 because parsing is case-insensitive and uses US month abbreviations.
        DateTimeFormatter fileDateFormatter = new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern("yyyy-MMM")
                .toFormatter(Locale.US);

        //sort the files based on their filenames
        files.sort(Comparator
                .<File, YearMonth>comparing(f -> {
                    // A name shorter than 8 characters, or one without a parsable prefix, falls
                    // back to the current month, so it sorts after dated files. Ties are then
                    // ordered by the name without ".xml".
                    try {
                        return YearMonth.parse(f.getName().substring(0, 8), fileDateFormatter);
                    } catch (Exception e) {
                        return YearMonth.now();
                    }
                })
                .thenComparing(f -> f.getName().replace(".xml", ""))
        );

        // The counter is reset so that repeated indexing runs do not add up.
        this.nvdEquivalentStatistics.set(0);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);

            // Non-XML files are skipped, but they still count toward the progress log.
            if (file.getName().endsWith(".xml")) {
                try {
                    String lines = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

                    if (StringUtils.isEmpty(lines)) {
                        continue;
                    }
                    org.w3c.dom.Document document = parseXmlDocument(lines);

                    final List<MsrcAdvisorEntry> parsedEntries = MsrcAdvisorEntry.fromDownloadXml(document);

                    for (MsrcAdvisorEntry entry : parsedEntries) {
                        // The stored document is rebuilt into an entry and appended to the current
                        // one. The NVD check then runs on the merged result, so an ID seen in
                        // several files is checked, and possibly counted, once per file.
                        documents.compute(entry.getId(), (_id, existingDocument) -> {
                            if (existingDocument != null) {
                                entry.appendFromDataClass(MsrcAdvisorEntry.fromDocument(existingDocument));
                            }

                            checkIsNvdEquivalent(entry);
                            return entry.toDocument();
                        });
                    }
                } catch (IOException e) {
                    // Any read or parse failure aborts the whole indexing run, and the message
                    // names the offending file.
                    throw new RuntimeException("Unable to read file contents during indexing: " + file.getAbsolutePath(), e);
                } catch (Exception e) { // SaxException or AnyOtherException
                    throw new RuntimeException("Unable to parse file content during indexing: " + file.getAbsolutePath(), e);
                }
            }

            // Logs after every 20th file and after the last one. For example, 45 files log at 20,
            // 40 and 45.
            if ((i + 1) % 20 == 0 || i == files.size() - 1) {
                LOG.info("Processed [{} / {}] files", (i + 1), files.size());
            }
        }
        
        // The count can exceed the number of distinct entries, because merges count again, hence
        // the "~".
        LOG.info("[~{}] entries are considered NVD Equivalent", nvdEquivalentStatistics);

        return documents;
    }

    /**
     * Incremented only inside checkIsNvdEquivalent, and zeroed at the start of
     * createIndexDocuments.
     */
    private final AtomicInteger nvdEquivalentStatistics = new AtomicInteger();

    /**
     * Clearing the marker in the else branch matters for merged entries: one that gained its own
     * content loses a marker carried over from an earlier file.
     */
    public void checkIsNvdEquivalent (MsrcAdvisorEntry advisory) {
        if (this.checkIsNvdEquivalentBool(advisory)) {
            advisory.setNvdEquivalent(advisory.getCveFromId());
            this.nvdEquivalentStatistics.incrementAndGet();
        } else if (StringUtils.hasText(advisory.getNvdEquivalent())) {
            advisory.setNvdEquivalent(null);
        }
    }

    /**
     * Returns true only when the ID yields a CVE, every description paragraph has an ignored
     * header, and the summary is either blank or exactly equal to the NVD "description" field. A
     * summary with no NVD record returns false.
     */
    public boolean checkIsNvdEquivalentBool(MsrcAdvisorEntry advisory) {
        // NVD equivalent, if:
        // * the ID is a CVE ID
        // * the description is empty (excluding ignored paragraphs such as customer action required)
        // * check if the description is equal to the one in NVD

        var cve = advisory.getCveFromId();

        if (StringUtils.isEmpty(cve)) {
            return false; // not a CVE
        }

        // Removal from the remaining set relies on DescriptionParagraph equality, so ignored
        // paragraphs must be the same objects or equal ones.
        Set<DescriptionParagraph> ignoreParagraphs = new HashSet<>();

        // filter ignored paragraphs
        filterParagraphsEquals(ignoreParagraphs, advisory, "Other: NIST NVD Details");
        filterParagraphsEquals(ignoreParagraphs, advisory, "Other: Customer Action Required");
        
        filterParagraphsPrefix(ignoreParagraphs, advisory, "Tag: ");
        filterParagraphsPrefix(ignoreParagraphs, advisory, "CNA: ");

        var remainingParagraphs = new HashSet<>(advisory.getDescription());
        remainingParagraphs.removeAll(ignoreParagraphs);

        boolean hasRemainingParagraphs = !remainingParagraphs.isEmpty();
        if (hasRemainingParagraphs) {
            // does have content
            return false;
        }

        // check if the NVD description is equal
        if (StringUtils.hasText(advisory.getSummary())) {
            boolean hasSameDescription = false;

            // The NVD index must already be built. The class declares it as a required index for
            // this reason.
            var vulnerability = this.getRequiredIndex(NvdCveApiIndex.class).findDocumentById(cve);

            if (vulnerability != null) {
                var vulnDescription = vulnerability.get("description");
                if (Objects.equals(advisory.getSummary(), vulnDescription)) {
                    hasSameDescription = true;
                }
            }

            if (!hasSameDescription) {
                return false; // the description is present and not equal to the one in NVD
            }
        }

        return true;
    }

    /**
     * Collects paragraphs whose header matches the given text exactly.
     */
    private static void filterParagraphsEquals(Set<DescriptionParagraph> ignoreParagraphs, MsrcAdvisorEntry advisory, String equals) {
        ignoreParagraphs.addAll(
                advisory.getDescription().stream().filter(d -> d.getHeader().equals(equals)).collect(Collectors.toSet())
        );
    }

    /**
     * Collects paragraphs whose header starts with the prefix, so "Tag: " matches a header like
     * "Tag: Windows".
     */
    private static void filterParagraphsPrefix(Set<DescriptionParagraph> ignoreParagraphs, MsrcAdvisorEntry advisory, String prefix) {
        ignoreParagraphs.addAll(
                advisory.getDescription().stream().filter(d -> d.getHeader().startsWith(prefix)).collect(Collectors.toSet())
        );
    }
}
