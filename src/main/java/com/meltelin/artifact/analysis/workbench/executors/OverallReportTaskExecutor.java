/*
 * Builds one combined report inventory from the per-project inventories found under a task's input
 * directory and writes it to the task's output file. execute gathers input files with
 * scanForValidatedOrScannedInventories and strips and relabels them by asset in
 * modulateAndMergeInventories. It then adds an info entry from the task parameters and runs the
 * project filter against a reference inventory reloaded for each run. After copying business case
 * assessment data, it attaches and formats the report and syncs it to disk. The static helpers
 * keep no state, and ReportTaskExecutor reuses modulateAndMergeInventories for a single file.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.AttachReportFlow;
import com.meltelin.artifact.analysis.flow.FormatInventoryFlow;
import com.meltelin.artifact.analysis.flow.ScanConsumer;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.ReportInventoryParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.workbench.ProjectInventoryFilter;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.InventoryInfo;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverallReportTaskExecutor implements TaskExecutor {

    private final static Logger log = LoggerFactory.getLogger(OverallReportTaskExecutor.class);

    private final AttachReportFlow attachReportFlow = new AttachReportFlow();
    private final FormatInventoryFlow formatInventoryFlow = new FormatInventoryFlow();

    /**
     * Read again through reloadInventory on every execution, so each report uses the reference
     * data current at that moment.
     */
    private final InventoryResource referenceInventoryResource;

    public OverallReportTaskExecutor(InventoryResource referenceInventoryResource) {
        this.referenceInventoryResource = referenceInventoryResource;
    }

    @Override
    public boolean appliesTo(Task task) {
        // Four report types share this directory-based path; a plain REPORT task is handled by
        // ReportTaskExecutor instead.
        return TaskType.OVERALL_REPORT.equals(task.getType())
                || TaskType.PORTFOLIO_REPORT.equals(task.getType())
                || TaskType.PROJECT_REPORT.equals(task.getType())
                || TaskType.ASSET_GROUP_REPORT.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {
            final ReportInventoryParams reportInventoryParams = task.getReportInventory();

            final String inputBaseDirPath = reportInventoryParams.getInBaseDir();

            final FileLocation outFile = reportInventoryParams.getOutFile();

            final Map<String, String> paramsMap = reportInventoryParams.getParamsMap();
            final File outputInventoryFile = new File(outFile.getBaseDir(), outFile.getRelativePath());

            // Captured before any processing and later applied as the output file's modification
            // time, so the written file carries the start of the run rather than the moment
            // writing finished.
            long startReportTimestamp = System.currentTimeMillis();

            final File inputBaseDir = new File(inputBaseDirPath);
            // When the input directory is missing, nothing is logged or written and execute falls
            // through to return false.
            if (inputBaseDir.exists()) {
                logExecutionStarted(log, task);

                final Inventory referenceInventory = referenceInventoryResource.reloadInventory();

                // May be empty; the merge then yields an inventory without artifacts, which is
                // still processed and written.
                final List<File> inputInventoryList = scanForValidatedOrScannedInventories(inputBaseDir);

                final Inventory targetInventory = modulateAndMergeInventories(inputInventoryList, task.getType());

                InventoryInfo info = new InventoryInfo();
                // The info entry gets a fixed ID, and then each task parameter is copied onto the
                // same entry as a key/value pair.
                info.set(InventoryInfo.Attribute.ID, "Overall Report");

                for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                    info.set(entry.getKey(), entry.getValue());
                }
                targetInventory.getInventoryInfo().add(info);

                // we need to fully process the target inventory
                ProjectInventoryFilter projectInventoryFilter = new ProjectInventoryFilter();
                projectInventoryFilter.setEnableApplyCurationData(true);
                projectInventoryFilter.setEnableAggregateLicense(true);

                // Curation and license aggregation run before the report is attached and
                // formatted, so those later steps operate on the processed data.
                projectInventoryFilter.process(targetInventory, referenceInventory);

                // transfer business case assessment data from reference inventory to current inventory
                ScanConsumer.transferBusinessCaseAssessmentData(referenceInventory, targetInventory);

                // The generic formatting and the portfolio formatting both act on this one
                // resource before it is synced.
                final InventoryResource targetInventoryResource = InventoryResource.fromInventory(targetInventory);
                attachReportFlow.attachReport(targetInventoryResource);
                formatInventoryFlow.filterAndFormat(targetInventoryResource);
                formatInventoryFlow.filterAndFormatPortfolioReport(targetInventoryResource);

                // Parent directories are created first so that sync can write to an output path
                // that does not exist yet.
                FileUtils.forceMkdirParent(outputInventoryFile);
                targetInventoryResource.sync(outputInventoryFile);

                outputInventoryFile.setLastModified(startReportTimestamp);

                logExecutionCompleted(log, task);
                return true;
            }
        }

        return false;
    }

    /**
     * For each file, drops the asset-related content the file already holds, then relabels its
     * artifacts from the identity that AssetIdentification derives from that file. This covers
     * asset attributes, assets and references, artifact attributes prefixed AID-, EID-, CID- or
     * IID-, license, report, advisory and asset metadata. Every artifact gets its asset id set to
     * "c", plus its part id when that differs. addedAssetIds keeps a single metadata entry per
     * asset id across all files. An IOException from reading any file aborts the whole merge.
     */
    public static Inventory modulateAndMergeInventories(List<File> inputInventoryList, TaskType type) throws IOException {
        final Set<String> addedAssetIds = new HashSet<>();
        final Inventory targetInventory = new Inventory();
        for (File inventoryFile : inputInventoryList) {
            // A new reader is created for each file, and the file's inventory is modified in place
            // before its artifacts are moved into the target.
            Inventory sourceInventory = new InventoryReader().readInventory(inventoryFile);

            // remove existing asset attributes, assets and references
            final Set<String> assetIds = InventoryUtils.collectAssetIdsFromArtifacts(sourceInventory);
            for (String assetId : assetIds) {
                InventoryUtils.removeAssetAttribute(assetId, sourceInventory);
            }
            InventoryUtils.removeAssetsAndReferences(sourceInventory);

            InventoryUtils.removeArtifactAttributeStartingWith(sourceInventory, "AID-");
            InventoryUtils.removeArtifactAttributeStartingWith(sourceInventory, "EID-");
            InventoryUtils.removeArtifactAttributeStartingWith(sourceInventory, "CID-");
            InventoryUtils.removeArtifactAttributeStartingWith(sourceInventory, "IID-");

            sourceInventory.getLicenseData().clear();
            sourceInventory.getLicenseMetaData().clear();
            sourceInventory.getReportData().clear();

            sourceInventory.getAdvisoryMetaData().clear();
            sourceInventory.getAssetMetaData().clear();

            final AssetIdentification assetIdentification = new AssetIdentification(inventoryFile);

            // The asset id is always derived as for ASSET_GROUP_REPORT, while the part id uses the
            // task's own type; for an ASSET_GROUP_REPORT task both calls receive the same
            // argument.
            final String assetId = assetIdentification.deriveAssetId(TaskType.ASSET_GROUP_REPORT);
            final String assetPartId = assetIdentification.deriveAssetId(type);

            // mark all artifacts as contained in the asset (and asset part)
            sourceInventory.getArtifacts().forEach(artifact -> artifact.set(assetId, "c"));
            if (!assetId.equals(assetPartId)) {
                sourceInventory.getArtifacts().forEach(artifact -> artifact.set(assetPartId, "c"));
            }

            // add the artifacts to the inventory
            targetInventory.getArtifacts().addAll(sourceInventory.getArtifacts());

            // for each asset id, create the asset meta data once and add it to the inventory
            if (!addedAssetIds.contains(assetId)) {
                // Only the first file seen for an asset id sets its version, name, project name
                // and group reference. Later files with the same asset id contribute artifacts
                // only.
                AssetMetaData assetMetaData = new AssetMetaData();
                assetMetaData.set(AssetMetaData.Attribute.ASSET_ID, assetId);
                assetMetaData.set(AssetMetaData.Attribute.VERSION, assetIdentification.getAssetVersion());
                assetMetaData.set(AssetMetaData.Attribute.NAME, assetIdentification.getAssetName());
                assetMetaData.set("Project Name", assetIdentification.getProjectName());
                assetMetaData.set("Primary", "x");
                assetMetaData.set("Type", "Asset");
                assetMetaData.set("Asset Group Reference", assetIdentification.getAssetGroupRef());
                // The part id column is marked "x" on the asset metadata, linking the asset to its
                // part when the two ids differ.
                if (!assetPartId.equalsIgnoreCase(assetId)) {
                    assetMetaData.set(assetPartId, "x");
                }

                targetInventory.getAssetMetaData().add(assetMetaData);

                addedAssetIds.add(assetId);
            }
        }

        // run merging to get rid of duplicates
        targetInventory.mergeDuplicates();

        return targetInventory;
    }

    /**
     * Finds every file ending in _validated.xlsx at any depth below the base directory. For each
     * one it uses the sibling _scanned.xlsx in its place when that exists. Example:
     * "a/p_validated.xlsx" yields "a/p_scanned.xlsx" if present, else itself. A scanned file
     * without a validated counterpart is never picked up.
     */
    public static List<File> scanForValidatedOrScannedInventories(File inputBaseDir) {
        final String[] validatedInventoryFiles = FileUtils.scanDirectoryForFiles(inputBaseDir,
                new String[]{"**/*_validated.xlsx"});

        final List<File> inputInventoryList = new ArrayList<>();

        for (String validatedInventoryFilePath : validatedInventoryFiles) {
            File validatedInventoryFile = new File(inputBaseDir, validatedInventoryFilePath);
            // String.replace swaps every occurrence of "_validated.xlsx" in the relative path, not
            // only the trailing one.
            String scannedInventoryPath = validatedInventoryFilePath.replace("_validated.xlsx", "_scanned.xlsx");
            File scannedInventoryFile = new File(inputBaseDir, scannedInventoryPath);

            File inputInventoryFile = scannedInventoryFile.exists() ? scannedInventoryFile : validatedInventoryFile;
            inputInventoryList.add(inputInventoryFile);
        }

        return inputInventoryList;
    }

    /**
     * Keeps a file when its lastModified is at or after the reference time, so ties are kept.
     * Example: with reference 1000, a file at 1000 stays and one at 999 is dropped.
     * File.lastModified returns 0 for a missing file, so such a file is kept only when the
     * reference is 0 or less.
     */
    public static List<File> filterFilesWithMoreRecentTimestamp(List<File> files, long referenceTimestamp) {
        final List<File> filteredFiles = new ArrayList<>();
        for (File file : files) {
            if (file.lastModified() >= referenceTimestamp) {
                filteredFiles.add(file);
            }
        }
        return filteredFiles;
    }
}
