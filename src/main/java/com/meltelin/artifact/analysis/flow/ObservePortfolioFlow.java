/*
 * Runs an endless polling loop over a portfolio directory tree that turns bill-of-materials or
 * inventory files into normalised inventories and keeps reports current. Each pass first finds
 * *_initial.* sources whose *_validated.xlsx sibling is missing, not newer than the source, or
 * older than four days. It converts those through the matching importer, writes the validated
 * inventory and pushes one PROCESS task per written file to the worker client. It then compares
 * collected inventories with the portfolio, project and asset-group report files, queuing report
 * tasks for missing or stale ones and descriptor tasks for stale asset groups. The file system
 * carries the state between passes: existence and modification times of validated and report files
 * decide what each pass redoes.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.bom.cyclonedx.CycloneDxImporter;
import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;
import com.meltelin.artifact.analysis.bom.spdx.v2.SpdxImporter;
import com.meltelin.artifact.analysis.flow.grpc.worker.ExecuteAssetDescriptorParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.ProcessInventoryParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.PushResponse;
import com.meltelin.artifact.analysis.flow.grpc.worker.ReportInventoryParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.WorkbenchTaskQueue;
import com.meltelin.artifact.analysis.workbench.executors.AssetIdentification;
import com.meltelin.artifact.analysis.workbench.executors.OverallReportTaskExecutor;
import com.meltelin.flow.common.AbstractFlow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.jacksonstore.MultiFormatStore;

public class ObservePortfolioFlow extends AbstractFlow {

    private final static Logger log = LoggerFactory.getLogger(ObservePortfolioFlow.class);

    /**
     * Age limit for a validated inventory: 1000*60*60*24*4 = 345,600,000 ms, which still fits in
     * an int; a validated file older than this relative to now is regenerated even if its source
     * is unchanged.
     */
    public final static int FOUR_DAYS_MILLIS = 1000 * 60 * 60 * 24 * 4;

    /**
     * Never returns: each pass sleeps 2 s, runs detection and conversion, then report scheduling,
     * then sleeps 18 s, so passes start about every 20 s plus the work time. An interrupt only
     * cuts the current sleep short and the loop keeps running.
     */
    public void loop(ObservePortfolioFlowParam observePortfolioFlowParam) {
        final File portfolioBaseDir = observePortfolioFlowParam.getPortfolioBaseDir();
        while (true) {
            log.debug("Running observe portfolio loop in [{}]...", portfolioBaseDir.getAbsolutePath());
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }

            // Each phase has its own catch, so an exception while converting or pushing still lets
            // report scheduling run in the same pass, and neither phase can end the loop.
            try {
                observeIncomingInventories(observePortfolioFlowParam);
            } catch (Exception e) {
                log.warn("Exception while running portfolio loop; observing updates", e);
            }
            try {
                updateReports(observePortfolioFlowParam, portfolioBaseDir);
            } catch (Exception e) {
                log.warn("Exception while running portfolio loop; updating reports.", e);
            }

            log.debug("Running observe portfolio loop in [{}] completed.", portfolioBaseDir.getAbsolutePath());

            try {
                // 6 * 3 * 1000 = 18,000 ms pause before the next pass.
                Thread.sleep(6 * 3 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Scans for known incoming inventories. Verifies that no or an outdated validated inventory exists. If this is the
     * case, pushes a processing task to the workers. If pushing a task fails, the validated file is deleted.
     */
    private void observeIncomingInventories(ObservePortfolioFlowParam observePortfolioFlowParam) {
        // Order matters: conversion has written the validated file before its path is pushed,
        // because the worker task refers to that file.
        final List<Pair<File, File>> initialValidatedFilePairs = detectFilesToProcess(observePortfolioFlowParam);
        final List<File> filesToProcess = convertAndValidate(initialValidatedFilePairs);

        pushTasks(observePortfolioFlowParam, filesToProcess);
    }

    /**
     * Only an exception from building or pushing the task deletes the validated file, so
     * detectFilesToProcess finds no validated sibling and picks the source up again next pass. A
     * non-zero response code is only logged and the file stays, so it is not retried until the
     * source changes or the four-day limit passes.
     */
    private void pushTasks(ObservePortfolioFlowParam observePortfolioFlowParam, List<File> filesToProcess) {
        for (File validatedInventoryFile : filesToProcess) {
            try {
                pushTaskToScanWorker(observePortfolioFlowParam, validatedInventoryFile);
            } catch (Exception e) {
                log.error("Cannot further process [{}].", validatedInventoryFile.getAbsolutePath(), e);
                FileUtils.deleteQuietly(validatedInventoryFile);
            }
        }
    }

    private void pushTaskToScanWorker(ObservePortfolioFlowParam observePortfolioFlowParam, File validatedInventoryFile) throws IOException {
        // The file and the target location are both derived from the same validated file and the
        // portfolio base directory.
        ProcessInventoryParams.Builder inventoryParams = ProcessInventoryParams.newBuilder()
                .setFile(TaskUtils.createFile(observePortfolioFlowParam.getPortfolioBaseDir(), validatedInventoryFile))
                .setTarget(TaskUtils.createFileLocation(observePortfolioFlowParam.getPortfolioBaseDir(), validatedInventoryFile));
        // Each task gets a fresh random UUID, so pushing the same file in two passes yields two
        // distinct tasks.
        Task task = Task.newBuilder()
                .setType(TaskType.PROCESS)
                .setId(UUID.randomUUID().toString())
                .setCreated(TaskUtils.createIsoTimestamp())
                .setProcessInventory(inventoryParams)
                .build();

        // push task to worker
        log.info("Pushing [{}] task [{}] to scan worker...", task.getType(), task.getId());
        PushResponse pushResponse = observePortfolioFlowParam.getWorkerClient().push(task);
        // Code 0 means accepted; any other code is logged with the worker's message but does not
        // throw, so pushTasks keeps the file.
        if (pushResponse.getCode() != 0) {
            log.warn("Remote worker responded with error [{}] pushing task [{}]. Message: {}.", pushResponse.getCode(), task.getId(), pushResponse.getMessage());
        } else {
            log.info("Pushing [{}] task [{}] to scan worker completed.", task.getType(), task.getId());
        }
    }

    /**
     * Reads each source according to its lower-cased extension, tags the artifacts with asset ids
     * and writes the result to the paired validated path; returns only the validated files
     * actually written. A source no importer can parse leaves no validated file behind, so it is
     * detected and tried again on every pass.
     */
    private List<File> convertAndValidate(List<Pair<File, File>> initialValidatedFilePairs) {
        final List<File> filesToProcess = new ArrayList<>();
        for (Pair<File, File> initialValidatedPair : initialValidatedFilePairs) {
            final File initialInputFile = initialValidatedPair.getKey();
            final File validatedInventoryFile = initialValidatedPair.getValue();

            final String extension = FilenameUtils.getExtension(initialInputFile.getName()).toLowerCase(Locale.US);
            Inventory inventory = null;

            validation:
            switch (extension) {
                case "xlsx":
                case "xls":
                case "ser":
                    try {
                        // Spreadsheet and serialized inventories are read directly; a parse
                        // failure leaves inventory null and is logged as a warning.
                        inventory = new InventoryReader().readInventory(initialInputFile);
                    } catch (Exception e) {
                        log.warn("Cannot parse [{}] as inventory: {}", initialInputFile.getAbsolutePath(), e.getMessage());
                    }
                    break;
                case "json":
                case "xml":
                    try {
                        CycloneDxImporter importer = new CycloneDxImporter(ImportParameters.builder().build());
                        inventory = importer.importFromFile(initialInputFile);
                        break validation;
                    } catch (Exception e) {
                        // expected; suppress for anything but CycloneDX files
                        log.debug("Cannot parse [{}] as CycloneDX: {}", initialInputFile.getAbsolutePath(), e.getMessage());
                    }
                    // Fallthrough to SPDX handling
                case "yml":
                case "yaml":
                    // For yml and yaml this is the first and only import attempt; both map to
                    // YAML.
                    MultiFormatStore.Format format = mapExtension(extension);
                    if (format != null) {
                        try {
                            SpdxImporter spdxImporter = new SpdxImporter();
                            inventory = spdxImporter.importFromFile(initialInputFile, format);
                        } catch (Exception e) {
                            // expected; suppress for anything but SPDX files
                            log.debug("Cannot parse [{}] as SPDX: {}", initialInputFile.getAbsolutePath(), e.getMessage());
                        }
                    }
                    break;
                default:
                    log.warn("Cannot validate file [{}]. No matching importer for extension [{}].", initialInputFile.getAbsolutePath(), extension);
                    break;
            }

            // A null inventory means every applicable importer failed or the extension had no
            // importer; nothing is written and the source is retried next pass.
            if (inventory != null) {
                try {
                    // Two ids come from the same source file, one at the asset-group report level
                    // and one at the per-file process level; every artifact gets an attribute
                    // keyed by each, with the second pass skipped when both ids are equal.
                    final AssetIdentification assetIdentification = new AssetIdentification(initialInputFile);
                    final String assetId = assetIdentification.deriveAssetId(TaskType.ASSET_GROUP_REPORT);
                    final String assetPartId = assetIdentification.deriveAssetId(TaskType.PROCESS);

                    // set attributes to support further processing
                    inventory.getArtifacts().forEach(artifact -> artifact.set(assetId, "c"));
                    if (!assetId.equals(assetPartId)) {
                        inventory.getArtifacts().forEach(artifact -> artifact.set(assetPartId, "c"));
                    }
                    // write inventory to disk
                    new InventoryWriter().writeInventory(inventory, validatedInventoryFile);
                    filesToProcess.add(validatedInventoryFile);
                } catch (IOException e) {
                    // Only an IOException is caught here; the file is then not returned, so no
                    // task is pushed for it. Any other exception leaves convertAndValidate and
                    // ends this pass's conversion and pushes, while the loop still goes on to
                    // report updates.
                    log.warn("Cannot write validated inventory file [{}].", validatedInventoryFile.getAbsolutePath());
                }
            }
        }
        return filesToProcess;
    }

    private MultiFormatStore.Format mapExtension(String extension) {
        switch (extension) {
            case "xml":
                return MultiFormatStore.Format.XML;
            case "json":
                return MultiFormatStore.Format.JSON;
            case "yaml":
            case "yml":
                return MultiFormatStore.Format.YAML;
        }
        return null;
    }

    /**
     * Returns (source, validated target) pairs for sources that need (re)conversion. The validated
     * file lives in the source's directory, named by replacing the _initial.<ext> suffix with
     * _validated.xlsx.
     */
    private List<Pair<File, File>> detectFilesToProcess(ObservePortfolioFlowParam observePortfolioFlowParam) {
        final File portfolioBaseDir = observePortfolioFlowParam.getPortfolioBaseDir();
        log.debug("Detecting portfolio updates in [{}]...", portfolioBaseDir.getAbsolutePath());

        // Only these seven suffixes are scanned.
        final String[] detectedFiles = FileUtils.scanDirectoryForFiles(portfolioBaseDir, new String[]{
                "**/*_initial.xml",
                "**/*_initial.json",
                "**/*_initial.xls",
                "**/*_initial.xlsx",
                "**/*_initial.ser",
                "**/*_initial.yaml",
                "**/*_initial.yml"
        });

        final List<Pair<File, File>> initialValidatedFilePairs = new ArrayList<>();

        log.debug("Processing [{}] detected files...", detectedFiles.length);
        for (String filename : detectedFiles) {
            File detectedFile = new File(portfolioBaseDir, filename);
            String validatedFileName = detectedFile.getName();
            // Every scanned name matches one of the patterns above, so the suffix is present;
            // lastIndexOf takes the final occurrence, e.g. a_initial_initial.json becomes
            // a_initial_validated.xlsx.
            final int suffixIndex = validatedFileName.lastIndexOf("_initial.");
            validatedFileName = validatedFileName.substring(0, suffixIndex);
            validatedFileName = validatedFileName + "_validated.xlsx";

            final File validatedFile = new File(detectedFile.getParent(), validatedFileName);

            if (validatedFile.exists()) {
                long tsInitial = detectedFile.lastModified();
                long tsValidated = validatedFile.lastModified();

                final long now = System.currentTimeMillis();

                // Reconvert when the validated file is not strictly newer than the source (equal
                // timestamps count as stale) or is older than four days. Example: source modified
                // at t, validated at t+1 h, now t+5 days; tsValidated < now − 4 days, so the pair
                // is scheduled again.
                if (tsValidated <= tsInitial || tsValidated < now - FOUR_DAYS_MILLIS) {
                    // the initial file has changed or the validated variant is older than four days
                    initialValidatedFilePairs.add(Pair.of(detectedFile, validatedFile));
                }
            } else {
                // no validated file yet; create and schedule
                initialValidatedFilePairs.add(Pair.of(detectedFile, validatedFile));
            }
        }
        log.debug("Detecting portfolio updates in [{}] completed.", portfolioBaseDir.getAbsolutePath());

        return initialValidatedFilePairs;
    }

    /**
     * Decides which reports are out of date by comparing report modification times with the
     * collected inventories and queues one task per missing or stale report. Both configuration
     * properties must be set; if either is null the method returns before any portfolio, project
     * or asset-group report is considered.
     */
    private void updateReports(ObservePortfolioFlowParam observePortfolioFlowParam, File portfolioBaseDir) {
        // scan for validated or scanned inventories
        final List<File> allCollectedInventories = OverallReportTaskExecutor.scanForValidatedOrScannedInventories(portfolioBaseDir);

        // obtain task queue
        final WorkbenchTaskQueue workbenchTaskQueue = observePortfolioFlowParam.getWorkbenchTaskQueue();

        log.debug("Detecting required report updates in [{}]...", portfolioBaseDir.getAbsolutePath());

        int scheduledReportCount = 0;

        // check for portfolio report
        final PropertyProvider propertyProvider = observePortfolioFlowParam.getPropertyProvider();
        final String portfolioReportProjectName = propertyProvider.getProperty("workbench.portfolio.report.project.name", null);
        final String portfolioReportProjectId = propertyProvider.getProperty("workbench.portfolio.report.project.id", null);

        if (portfolioReportProjectId == null || portfolioReportProjectName == null) {
            return;
        }

        // Portfolio Level Report
        {
            // Example: id P1 and name Demo give
            // P1/Demo/Reports/SNAPSHOT/Demo-Portfolio_report.xlsx under the portfolio base
            // directory.
            final String portfolioReportRelativePath = portfolioReportProjectId +
                    "/" + portfolioReportProjectName +
                    "/Reports/SNAPSHOT/" +
                    portfolioReportProjectName + "-Portfolio_report.xlsx";

            final File portfolioReport = new File(portfolioBaseDir, portfolioReportRelativePath);

            boolean schedulePortfolioReport = false;
            if (portfolioReport.exists()) {
                // Any collected inventory newer than the report's modification time makes the
                // report stale; a missing report is always scheduled.
                final List<File> updatedInventories = OverallReportTaskExecutor.filterFilesWithMoreRecentTimestamp(allCollectedInventories, portfolioReport.lastModified());
                if (!updatedInventories.isEmpty()) {
                    // there are files exceeding the target timestamp
                    schedulePortfolioReport = true;
                }
            } else {
                schedulePortfolioReport = true;
            }

            if (schedulePortfolioReport) {
                // The portfolio report takes the whole portfolio base directory as its input.
                scheduleReport(workbenchTaskQueue, portfolioBaseDir, portfolioBaseDir, portfolioReportRelativePath, TaskType.PORTFOLIO_REPORT);
                scheduledReportCount++;
            }
        }

        // Project Level Report
        {
            final Map<File, List<File>> projectFileMap = new HashMap<>();
            for (File inventoryFile : allCollectedInventories) {
                // Inventories sit three directory levels below their project directory
                // (project/assetGroup/version/file); grouping by project queues one report task
                // per project rather than per file.
                final File projectDir = inventoryFile.getParentFile().getParentFile().getParentFile();
                projectFileMap.computeIfAbsent(projectDir, dir -> new ArrayList<>()).add(inventoryFile);
            }

            // for each project check whether there is a report
            for (Map.Entry<File, List<File>> entry : projectFileMap.entrySet()) {
                final File projectDir = entry.getKey();
                // Example: project directory .../P1/Demo gives
                // .../P1/Demo/Reports/SNAPSHOT/Demo_report.xlsx.
                final File projectReport = new File(projectDir, "Reports/SNAPSHOT/" + projectDir.getName() + "_report.xlsx");
                final String reportRelativePath = FileUtils.asRelativePath(portfolioBaseDir, projectReport);

                boolean scheduleReport = false;
                if (projectReport.exists()) {
                    // check for updates since last report
                    final List<File> updatedInventories = OverallReportTaskExecutor.filterFilesWithMoreRecentTimestamp(entry.getValue(), projectReport.lastModified());
                    if (!updatedInventories.isEmpty()) {
                        // there are files exceeding the target timestamp
                        scheduleReport = true;
                    }
                } else {
                    scheduleReport = true;
                }
                if (scheduleReport) {
                    scheduleReport(workbenchTaskQueue, portfolioBaseDir, projectDir, reportRelativePath, TaskType.PROJECT_REPORT);
                    scheduledReportCount++;
                }
            }
        }

        // Asset Report
        {
            // Groups inventories by their immediate directory, the version-specific asset-group
            // directory, so one asset report covers all inventories of one asset-group version.
            final Map<File, List<File>> assertGroupVersionFileMap = new HashMap<>();
            for (File inventoryFile : allCollectedInventories) {
                final File assetGroupDir = inventoryFile.getParentFile();
                assertGroupVersionFileMap.computeIfAbsent(assetGroupDir, dir -> new ArrayList<>()).add(inventoryFile);
            }

            // for each asset of scanned inventories check whether there is a report
            for (Map.Entry<File, List<File>> entry : assertGroupVersionFileMap.entrySet()) {
                final File assetGroupVersionSpecificDir = entry.getKey();
                final File assetGroupDir = assetGroupVersionSpecificDir.getParentFile();
                final File projectDir = assetGroupDir.getParentFile();
                // Example: inventory .../Demo/lib/1.0/x_validated.xlsx gives
                // Reports/SNAPSHOT/lib-1.0_report.xlsx inside the Demo project directory.
                final File assetGroupReport = new File(projectDir, "Reports/SNAPSHOT/" +
                        assetGroupDir.getName() + "-" +
                        assetGroupVersionSpecificDir.getName() + "_report.xlsx");
                final String reportRelativePath = FileUtils.asRelativePath(portfolioBaseDir, assetGroupReport);

                boolean scheduleReport = false;
                if (assetGroupReport.exists()) {
                    // check for updates since last report
                    final List<File> updatedInventories = OverallReportTaskExecutor.filterFilesWithMoreRecentTimestamp(entry.getValue(), assetGroupReport.lastModified());
                    if (!updatedInventories.isEmpty()) {
                        // there are files exceeding the target timestamp
                        scheduleReport = true;
                    }
                } else {
                    scheduleReport = true;
                }
                if (scheduleReport) {
                    // Descriptor tasks are queued only when this asset-group report is missing or
                    // stale, right after its report task.
                    scheduleReport(workbenchTaskQueue, portfolioBaseDir, assetGroupVersionSpecificDir, reportRelativePath, TaskType.ASSET_GROUP_REPORT);
                    scheduledReportCount++;

                    // schedule asset descriptor executions
                    scheduleAssetGroupAssetDescriptorExecution(workbenchTaskQueue, projectDir, assetGroupVersionSpecificDir, observePortfolioFlowParam, portfolioBaseDir, assetGroupVersionSpecificDir, reportRelativePath);
                }
            }
        }

        log.debug("Detecting required report updates in [{}] completed. [{}] reports scheduled.",
                portfolioBaseDir.getAbsolutePath(), scheduledReportCount);
    }

    /**
     * Builds a report task that reads from reportBaseDir and writes reportRelativePath under the
     * portfolio base directory, then queues it. A queue IOException is only logged; since no
     * report gets written, the next pass finds it still stale and tries again.
     */
    private void scheduleReport(WorkbenchTaskQueue workbenchTaskQueue, File portfolioBaseDir, File reportBaseDir, String reportRelativePath, TaskType type) {
        // prepare report scheduling
        final FileLocation.Builder outFileLocation = FileLocation.newBuilder()
                .setBaseDir(portfolioBaseDir.getAbsolutePath())
                .setRelativePath(reportRelativePath);
        final ReportInventoryParams.Builder reportInventoryParams = ReportInventoryParams.newBuilder()
                .setInBaseDir(reportBaseDir.getAbsolutePath())
                .setOutFile(outFileLocation);
        final Task reportTask = Task.newBuilder()
                .setType(type)
                .setId(UUID.randomUUID().toString())
                .setCreated(TaskUtils.createIsoTimestamp())
                .setReportInventory(reportInventoryParams)
                .build();

        // schedule report task
        try {
            workbenchTaskQueue.schedule(reportTask);
        } catch (IOException e) {
            log.error("Cannot schedule portfolio report task.", e);
        }
    }

    /**
     * Queues one ASSET_DESCRIPTOR_EXECUTION task for each .yaml file under
     * <workbenchBaseDir>/descriptors/<projectId>, each reading from the asset-group version
     * directory and writing into the project's Documents/SNAPSHOT directory.
     */
    private void scheduleAssetGroupAssetDescriptorExecution(WorkbenchTaskQueue workbenchTaskQueue, File projectDir, File assetGroupVersionSpecificDir, ObservePortfolioFlowParam observePortfolioFlowParam, File portfolioBaseDir, File reportBaseDir, String reportRelativePath) {
        final FileLocation.Builder outFileLocation = FileLocation.newBuilder()
                .setBaseDir(portfolioBaseDir.getAbsolutePath())
                .setRelativePath(reportRelativePath);

        // The project id is the name of the directory above the project directory, matching the
        // <id>/<name> layout used for the portfolio report path.
        final String projectId = projectDir.getParentFile().getName();

        // asset descriptors are looked up per project id in the workbench descriptors directory
        final File workbenchAssetDescriptorsDir = new File(observePortfolioFlowParam.getWorkbenchBaseDir(), "descriptors");
        final File projectAssetDescriptors = new File(workbenchAssetDescriptorsDir, projectId);
        // Having no descriptor directory for the project simply means no descriptor tasks.
        if (!projectAssetDescriptors.exists() || !projectAssetDescriptors.isDirectory()) {
            return;
        }

        final String[] files = FileUtils.scanDirectoryForFiles(projectAssetDescriptors, new String[]{"**/*.yaml"});

        for (String file : files) {
            final ExecuteAssetDescriptorParams.Builder assetDescriptorParams = ExecuteAssetDescriptorParams.newBuilder()
                    .setAssetDescriptor(TaskUtils.createFileLocation(projectAssetDescriptors.getAbsolutePath(), file))
                    .setInBaseDir(assetGroupVersionSpecificDir.getAbsolutePath())
                    .setOutBaseDir(new File(projectDir, "Documents/SNAPSHOT").getAbsolutePath());
            final Task assetDescriptorTask = Task.newBuilder()
                    .setType(TaskType.ASSET_DESCRIPTOR_EXECUTION)
                    .setId(UUID.randomUUID().toString())
                    .setCreated(TaskUtils.createIsoTimestamp())
                    .setExecuteAssetDescriptor(assetDescriptorParams)
                    .build();

            // schedule asset descriptor execution task
            try {
                // A failure to queue one descriptor is logged and the remaining descriptors are
                // still queued.
                workbenchTaskQueue.schedule(assetDescriptorTask);
            } catch (IOException e) {
                log.error("Cannot schedule portfolio report task.", e);
            }
        }
    }

}
