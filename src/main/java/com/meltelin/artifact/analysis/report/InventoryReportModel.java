/*
 * Collects the three inputs through chained setters, and evaluate must run after them, since it
 * reads resultDir, analysisPath and referenceInventory. evaluate clears and then refills the
 * findings, the inventory paths and the artifact count. createHtmlReport and isReportFailure only
 * read that state, so calling them before evaluate reports no findings and zero artifacts. Each
 * scanned artifact is matched against the reference inventory and yields zero, one or two
 * findings. A finding links to the artifact's metascan file when the analysis path holds one for
 * its id.
 */
package com.meltelin.artifact.analysis.report;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventorySearch;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;

import j2html.TagCreator;
import j2html.tags.DomContent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static j2html.TagCreator.*;

/**
 * Evaluates the inventories a scan left in the results directory against the reference inventory
 * and renders the findings as an HTML report. Findings are licences identified by the scan that
 * differ from the reference licence, artifacts unknown to the reference inventory and artifacts
 * without any licence; each of them makes the report a failure.
 */
public class InventoryReportModel {

    private static final Logger LOG = LoggerFactory.getLogger(InventoryReportModel.class);

    /** Column of the scanned inventory that holds the licences the scan identified. */
    private static final String KEY_DERIVED_LICENSES = "Derived Licenses";

    /**
     * Matched against paths relative to resultDir, so inventories in the directory itself and in
     * any subdirectory are read.
     */
    private static final String[] INVENTORY_INCLUDES = {"**/*.xls", "**/*.xlsx"};

    /**
     * Stripped from a file name to get the artifact id it belongs to.
     */
    private static final String METASCAN_SUFFIX = "_metascan.json";

    private enum FindingType {
        LICENSE_MISMATCH("Identified licenses differ from the reference."),
        UNKNOWN_ARTIFACT("Artifact is not known to the reference inventory."),
        NO_LICENSE("Artifact has no license.");

        private final String description;

        FindingType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * One row of the report; metascanFile is null when no metascan result exists for the id, and
     * the row then shows plain text instead of a link.
     */
    private record Finding(String artifactId, String referenceLicense, String identifiedLicense,
                          FindingType type, File metascanFile) {
    }

    private File resultDir;
    private File analysisPath;
    private Inventory referenceInventory;

    /**
     * Filled by evaluate and read by createHtmlReport and isReportFailure.
     */
    private final List<Finding> findings = new ArrayList<>();
    private final List<String> inventoryPaths = new ArrayList<>();
    private int artifactCount;

    public InventoryReportModel from(File resultDir) {
        this.resultDir = resultDir;
        return this;
    }

    public InventoryReportModel withAnalysisPath(File analysisPath) {
        this.analysisPath = analysisPath;
        return this;
    }

    public InventoryReportModel withReferenceInventory(Inventory referenceInventory) {
        this.referenceInventory = referenceInventory;
        return this;
    }

    /**
     * Reads every inventory (.xls/.xlsx) below the results directory and compares each artifact
     * with its match in the reference inventory (id and checksum, else id).
     */
    public void evaluate() throws IOException {
        // Reset first so that a second evaluate does not add its findings and counts to those of
        // the first.
        findings.clear();
        inventoryPaths.clear();
        artifactCount = 0;

        final InventorySearch referenceSearch = new InventorySearch(referenceInventory);
        // Built once per evaluation and looked up by artifact id for every artifact; an id without
        // a result file maps to null.
        final Map<String, File> metascanFiles = collectMetascanFiles();
        final InventoryReader reader = new InventoryReader();

        for (String path : FileUtils.scanDirectoryForFiles(resultDir, INVENTORY_INCLUDES)) {
            inventoryPaths.add(path);
            final Inventory inventory = reader.readInventory(new File(resultDir, path));
            for (Artifact artifact : inventory.getArtifacts()) {
                artifactCount++;
                evaluate(artifact, referenceSearch, metascanFiles.get(artifact.getId()));
            }
        }

        if (inventoryPaths.isEmpty()) {
            LOG.warn("No scanned inventory found in [{}].", resultDir);
        }
        LOG.info("Evaluated {} artifacts; {} findings.", artifactCount, findings.size());
    }

    private void evaluate(Artifact artifact, InventorySearch referenceSearch, File metascanFile) {
        // A match on id and checksum is preferred; the id alone is the fallback, so a changed
        // checksum still finds its reference entry.
        Artifact reference = referenceSearch.findArtifactByIdAndChecksum(artifact);
        if (reference == null) {
            reference = referenceSearch.findArtifactById(artifact);
        }

        final String identifiedLicense = artifact.get(KEY_DERIVED_LICENSES);
        final String referenceLicense = reference == null ? null : reference.getLicense();
        // Both sides become sorted token sets, so order and repeated tokens do not count as a
        // difference.
        final TreeSet<String> identified = normalize(identifiedLicense);
        final TreeSet<String> referenced = normalize(referenceLicense);

        // With no reference the artifact is unknown and its licence is not compared. A mismatch
        // needs a non-empty identified set, so an artifact the scan found no licence for is never
        // a mismatch even if the reference names one. No licence is checked on its own, so an
        // unknown artifact with empty sets gets two findings.
        final List<FindingType> types = new ArrayList<>();
        if (reference == null) {
            types.add(FindingType.UNKNOWN_ARTIFACT);
        } else if (!identified.isEmpty() && !identified.equals(referenced)) {
            types.add(FindingType.LICENSE_MISMATCH);
        }
        if (identified.isEmpty() && referenced.isEmpty()) {
            types.add(FindingType.NO_LICENSE);
        }

        for (FindingType type : types) {
            findings.add(new Finding(artifact.getId(), referenceLicense, identifiedLicense, type, metascanFile));
        }
    }

    private static TreeSet<String> normalize(String license) {
        return new TreeSet<>(InventoryUtils.tokenizeLicense(license, true, true));
    }

    /**
     * Maps the artifact id to its per-artifact scan result {@code <id>_metascan.json} below the
     * analysis path, so that the report can link it.
     */
    private Map<String, File> collectMetascanFiles() {
        final Map<String, File> files = new HashMap<>();
        // The scan returns sorted paths and putIfAbsent keeps the first, so with the same id in
        // two folders the path that sorts first wins.
        for (String path : FileUtils.scanDirectoryForFiles(analysisPath, new String[] {"**/*" + METASCAN_SUFFIX})) {
            final File file = new File(analysisPath, path);
            final String name = file.getName();
            // For example, lib/foo-1.0_metascan.json gives the name foo-1.0_metascan.json, and
            // cutting the 14-character suffix leaves the key foo-1.0.
            files.putIfAbsent(name.substring(0, name.length() - METASCAN_SUFFIX.length()), file);
        }
        return files;
    }

    public void createHtmlReport(File reportFile) throws IOException {
        // Made absolute so that a bare file name still has a parent directory; the links in the
        // report are relative to this directory.
        final File reportDir = reportFile.getAbsoluteFile().getParentFile();
        FileUtils.forceMkdir(reportDir);

        final DomContent content;
        if (findings.isEmpty()) {
            content = p("No findings.");
        } else {
            // Licence strings pass through text(), which j2html escapes, so characters such as
            // angle brackets in a licence show as written.
            content = table(
                    thead(tr(th("Artifact"), th("Reference License"), th("Identified License"), th("Finding"))),
                    tbody(each(findings, finding -> tr(
                            td(artifactCell(finding, reportDir)),
                            td(text(StringUtils.notNull(finding.referenceLicense()))),
                            td(text(StringUtils.notNull(finding.identifiedLicense()))),
                            td(finding.type().getDescription())))));
        }

        final String html = TagCreator.document(html(
                head(meta().withCharset("UTF-8"), title("Inventory Report"),
                        style("body{font-family:sans-serif} table{border-collapse:collapse}"
                                + " th,td{border:1px solid #999;padding:4px 8px;text-align:left}")),
                body(
                        h1("Inventory Report"),
                        p("Scanned inventories in " + resultDir + ": "
                                + (inventoryPaths.isEmpty() ? "none found" : String.join(", ", inventoryPaths))),
                        p("Artifacts evaluated: " + artifactCount + ", findings: " + findings.size()),
                        content)));

        // Written after the parent directory was created above, replacing any earlier report.
        FileUtils.write(reportFile, html, StandardCharsets.UTF_8);
        LOG.info("Report written to [{}].", reportFile);
    }

    private static DomContent artifactCell(Finding finding, File reportDir) {
        final String id = finding.artifactId() == null ? "(no id)" : finding.artifactId();
        if (finding.metascanFile() == null) {
            return text(id);
        }
        // Relative to the report directory so the link still works when both are moved together;
        // backslashes become slashes so the href is a valid URL path on Windows too.
        final String href = FileUtils.normalizePathToLinux(FileUtils.asRelativePath(reportDir, finding.metascanFile()));
        return a(id).withHref(href);
    }

    /**
     * False before evaluate has run, as the findings list is then empty.
     */
    public boolean isReportFailure() {
        return !findings.isEmpty();
    }
}
