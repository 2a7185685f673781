package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.flow.notice.GenerateNoticeParameterFlow;
import com.meltelin.artifact.analysis.flow.notice.GenerateNoticeParameterFlowParam;
import com.meltelin.artifact.analysis.metascan.CopyrightSegmentationSupport;
import com.meltelin.artifact.analysis.metascan.MetaScanSupport;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.scancode.ScanCodeSupport;
import com.meltelin.artifact.analysis.utils.ArchiveUtils;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.flow.common.AbstractFlow;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the artifacts of an inventory against the terms metadata. Per artifact the folder to scan
 * is its {@code Analysis Path}; else its {@code Archive Path} unpacked (or, if not an archive,
 * copied) into {@code <analysis base dir>/<id>}, which then becomes the analysis path; else the
 * folder {@code <analysis base dir>/<id>}. Each {@code <part> - Analysis Path} (binary artifact,
 * source artifact, source archive, descriptor) is scanned as well.
 * <p>
 * A scan sets {@code [<part> - ]Derived Licenses}, {@code [<part> - ]Derived Markers} and
 * {@code [<part> - ]Identified Terms} (licenses and markers), derives each artifact's
 * {@code Derived Notice Parameter} from the results, adds license data for the terms found and,
 * with a result directory, publishes the inventory there as
 * {@value #SCAN_INVENTORY_FILE_NAME}. The detailed results lie beside each scanned folder
 * (see {@link MetaScanSupport}).
 */
public class ScanFlow extends AbstractFlow {

    private static final Logger LOG = LoggerFactory.getLogger(ScanFlow.class);

    public static final String SCAN_INVENTORY_FILE_NAME = "scan-inventory.xls";

    /** Prefixes of the columns a scan writes per part of an artifact. */
    static final String[] PART_PREFIXES = {"Binary Artifact - ", "Source Artifact - ", "Source Archive - ", "Descriptor - "};

    /**
     * Scans the inventory of the parameters; the artifacts are updated in place.
     *
     * @throws UncheckedIOException If a file cannot be read or a result cannot be written.
     */
    public ScanFlowResult process(ScanFlowParam param) {
        final InventoryResource inventoryResource = param.getInventoryResource();
        if (inventoryResource == null) {
            throw new IllegalArgumentException("No inventory to scan.");
        }
        final Inventory inventory = inventoryResource.getInventory();
        // Initialized with the terms metadata before any artifact is scanned, since the scan and
        // the license data step below go through InventoryUtils.
        InventoryUtils.initialize(param.getNormalizationMetaData());

        final ScanSupport scanSupport = new ScanSupport(param);
        // Sorted and free of duplicates across all artifacts; it feeds the license data step once
        // at the end.
        final Set<String> terms = new TreeSet<>();
        try {
            for (Artifact artifact : inventory.getArtifacts()) {
                terms.addAll(scanSupport.scan(artifact));
            }
            // the notice parameters are derived from the results the scan left beside each folder
            new GenerateNoticeParameterFlow().process(GenerateNoticeParameterFlowParam.builder()
                    .inventoryResource(inventoryResource).normalizationMetaData(param.getNormalizationMetaData()).build()
                    .configuredBy(param.getPropertyProvider()));
            // License data is added once, for the union of the terms of all artifacts and parts.
            InventoryUtils.insertLicenseDataForCanonicalNames(terms, inventory);

            // Without a result dir nothing is written, but the artifacts are still updated in
            // place.
            if (param.getResultTargetDir() != null) {
                final File resultInventoryFile = new File(param.getResultTargetDir(), SCAN_INVENTORY_FILE_NAME);
                FileUtils.forceMkdirParent(resultInventoryFile);
                new InventoryWriter().writeInventory(inventory, resultInventoryFile);
            }
        } catch (IOException e) {
            // An IOException on any artifact aborts the run; artifacts scanned before it keep
            // their new columns.
            throw new UncheckedIOException(e);
        }
        return new ScanFlowResult(inventoryResource);
    }

    /**
     * Scans folders for one artifact at a time.
     */
    public static class ScanSupport {

        private final ScanFlowParam param;
        private final PropertyProvider propertyProvider;
        private final MetaScanSupport metaScanSupport;

        public ScanSupport(ScanFlowParam param) {
            this.param = param;
            // Without a property provider in the param the defaults apply; the same provider
            // drives the meta scan, ScanCode and the segmentation.
            this.propertyProvider = param.getPropertyProvider() != null ? param.getPropertyProvider() : new DefaultPropertyProvider();
            this.metaScanSupport = new MetaScanSupport(param.getNormalizationMetaData(), propertyProvider);
        }

        /**
         * Scans the folder and sets {@code Derived Licenses}, {@code Derived Markers} and
         * {@code Identified Terms} of the artifact (null when nothing was found). ScanCode runs if
         * {@code analyze.scan.scancode.enabled} is true, the copyright segmentation if
         * {@code analyze.scan.copyright.segmentation.enabled} is true.
         *
         * @param artifact The artifact.
         * @param folder   The folder holding its files.
         * @param id       Names the result files; the artifact's id when called by the flow.
         * @return The terms found.
         */
        public Set<String> scan(Artifact artifact, File folder, String id) throws IOException {
            return scan(artifact, folder, id, "");
        }

        Set<String> scan(Artifact artifact) throws IOException {
            final Set<String> terms = new TreeSet<>();
            final File folder = resolveFolder(artifact);
            // Without a main folder the main columns are not set, but the part paths below are
            // still scanned.
            if (folder != null) {
                terms.addAll(scan(artifact, folder, artifact.getId(), ""));
            } else {
                LOG.info("No files to scan for artifact [{}].", artifact.getId());
            }
            for (String prefix : PART_PREFIXES) {
                final String path = artifact.get(prefix + "Analysis Path");
                // Part paths that are unset or not directories are skipped without a log entry.
                if (path != null && new File(path).isDirectory()) {
                    // All parts are scanned under the artifact's id; only the column prefix keeps
                    // their columns apart.
                    terms.addAll(scan(artifact, new File(path), artifact.getId(), prefix));
                }
            }
            return terms;
        }

        private Set<String> scan(Artifact artifact, File folder, String id, String columnPrefix) throws IOException {
            LOG.debug("Scanning [{}] for [{}].", folder, id);
            final Set<String> terms = metaScanSupport.scan(folder, id);
            // One term set is split by the flag into the licenses and markers columns, while
            // Identified Terms keeps every term. An empty set gives null values.
            artifact.set(columnPrefix + "Derived Licenses", InventoryUtils.joinLicenses(metaScanSupport.filter(terms, false)));
            artifact.set(columnPrefix + "Derived Markers", InventoryUtils.joinLicenses(metaScanSupport.filter(terms, true)));
            artifact.set(columnPrefix + "Identified Terms", InventoryUtils.joinLicenses(terms));

            // ScanCode and the segmentation run after the columns are set, on the folders derived
            // from the scanned folder.
            new ScanCodeSupport(propertyProvider).execute(artifact,
                    MetaScanSupport.deriveIntermediateFolder(folder), MetaScanSupport.deriveAnalysisFolder(folder));
            new CopyrightSegmentationSupport(param.getNormalizationMetaData(), propertyProvider).runSegmentation(artifact, folder);
            return terms;
        }

        private File resolveFolder(Artifact artifact) throws IOException {
            final String analysisPath = artifact.get(Artifact.Attribute.ANALYSIS_PATH);
            // An analysis path that is not a directory falls through to the archive path.
            if (analysisPath != null && new File(analysisPath).isDirectory()) {
                return new File(analysisPath);
            }

            final File analysisBaseDir = param.getAnalysisBaseDir();
            // Without a base dir or an id there is nowhere to unpack to or look up, so the
            // artifact is not scanned.
            if (analysisBaseDir == null || artifact.getId() == null) {
                return null;
            }

            final String archivePath = artifact.get(Artifact.Attribute.ARCHIVE_PATH);
            if (archivePath != null && new File(archivePath).isFile()) {
                final File archive = new File(archivePath);
                // This folder is named by the derived result file name, while the lookup below
                // uses the raw id.
                final File folder = new File(analysisBaseDir, MetaScanSupport.deriveResultFileName(artifact.getId()));
                final List<String> issues = new ArrayList<>();
                // Issues are collected only for the log; a false result means the file is scanned
                // as it is.
                if (!ArchiveUtils.unpackIfPossible(archive, folder, issues)) {
                    // not an archive: the file itself is scanned
                    LOG.debug("Scanning [{}] as a file: {}", archive, issues);
                    FileUtils.copyFile(archive, new File(folder, archive.getName()));
                }
                // Recording the folder lets a later run on this inventory take the first branch
                // and not unpack again.
                artifact.set(Artifact.Attribute.ANALYSIS_PATH, folder.getAbsolutePath());
                return folder;
            }

            final File folder = new File(analysisBaseDir, artifact.getId());
            // No folder under the base dir: the artifact is skipped and gets no analysis path.
            if (!folder.isDirectory()) {
                return null;
            }
            artifact.set(Artifact.Attribute.ANALYSIS_PATH, folder.getAbsolutePath());
            return folder;
        }
    }

}
