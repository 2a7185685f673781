/*
 * Turns an asset-descriptor task into generated PDF documents by running a Maven build once per
 * document listed in the descriptor. It validates the descriptor file and the configured template
 * directory, then merges the project's validated or scanned inventories and runs them through
 * filtering, notice generation, report attachment and formatting. The result is written to a
 * temporary per-project folder under the workbench. The template and its sibling resources folder
 * are copied there, and each document reference becomes an `mvn clean package` call with its own
 * profile and properties. The temporary folder is removed afterwards unless debug logging is on.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.asset.descriptor.model.AssetDescriptor;
import com.meltelin.artifact.analysis.asset.descriptor.model.DocumentRef;
import com.meltelin.artifact.analysis.asset.descriptor.parsing.AssetDescriptorYamlParser;
import com.meltelin.artifact.analysis.flow.AssetDescriptorExecutionFlowParam;
import com.meltelin.artifact.analysis.flow.AttachReportFlow;
import com.meltelin.artifact.analysis.flow.FormatInventoryFlow;
import com.meltelin.artifact.analysis.flow.ScanConsumer;
import com.meltelin.artifact.analysis.flow.grpc.worker.ExecuteAssetDescriptorParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.flow.notice.GenerateNoticeFlow;
import com.meltelin.artifact.analysis.flow.notice.GenerateNoticeFlowParam;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.workbench.ProjectInventoryFilter;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.meltelin.core.util.ExecUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates documents based on given inventory.
 */
public class AssetDescriptorTaskExecutor implements TaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(AssetDescriptorTaskExecutor.class);

    /**
     * Shared template for every task; it supplies the property provider, workbench and
     * reference-inventory locations, and normalization metadata.
     */
    private final AssetDescriptorExecutionFlowParam flowParam;

    public AssetDescriptorTaskExecutor(AssetDescriptorExecutionFlowParam assetDescriptorExecutionFlowParamTemplate) {
        this.flowParam = assetDescriptorExecutionFlowParamTemplate;
    }

    @Override
    public boolean appliesTo(Task task) {
        // Only ASSET_DESCRIPTOR_EXECUTION tasks are handled; execute re-checks this and returns
        // false for any other type.
        return TaskType.ASSET_DESCRIPTOR_EXECUTION.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {
            logExecutionStarted(log, task);

            final ExecuteAssetDescriptorParams executeAssetDescriptorParams = task.getExecuteAssetDescriptor();

            final FileLocation assetDescriptorFileLocation = executeAssetDescriptorParams.getAssetDescriptor();
            // The descriptor path is the task's base dir joined with its relative path; a missing
            // file or a directory fails the task.
            final File assetDescriptorFile = new File(assetDescriptorFileLocation.getBaseDir(), assetDescriptorFileLocation.getRelativePath());
            if (!assetDescriptorFile.exists() || !assetDescriptorFile.isFile()) {
                log.error("References asset descriptor file does not exist: {}", assetDescriptorFile.getAbsolutePath());
                return false;
            }

            final AssetDescriptor assetDescriptor = AssetDescriptorYamlParser.parse(assetDescriptorFile, false);
            final List<DocumentRef> documents = assetDescriptor.getDocuments();
            // A descriptor without documents skips all generation but still logs completion and
            // returns true.
            if (documents != null && !documents.isEmpty()) {
                final PropertyProvider propertyProvider = flowParam.getPropertyProvider();
                final String documentationTemplateBaseDirPath = propertyProvider.getProperty("workbench.documentation.template", null);

                // A missing template setting or a missing template directory acknowledges the task
                // with true rather than failing it.
                if (documentationTemplateBaseDirPath == null) {
                    log.warn("Documentation template path not configured. " +
                            "Skipping asset descriptor execution for asset descriptor file: {}", assetDescriptorFile.getAbsolutePath());
                    // acknowledge the task, but skip execution
                    return true;
                }

                final File documentationTemplateBaseDir = new File(documentationTemplateBaseDirPath);
                if (!documentationTemplateBaseDir.exists()) {
                    log.warn("Configured documentation template [{}] does not exist. " +
                                    "Skipping asset descriptor execution for asset descriptor file: {}",
                            documentationTemplateBaseDir, assetDescriptorFile.getAbsolutePath());
                    // acknowledge the task, but skip execution
                    return true;
                }

                // The input dir is expected to end in
                // projectId/<level>/productName/productVersion; e.g. "/w/p1/g/prod/1.0" gives
                // version "1.0", product "prod" and projectId "p1". Fewer than three ancestors
                // makes getParentFile return null and the chain throw.
                final File projectBaseDir = new File(executeAssetDescriptorParams.getInBaseDir());
                final String productVersion = projectBaseDir.getName();
                final String productName = projectBaseDir.getParentFile().getName();
                final String projectId = projectBaseDir.getParentFile().getParentFile().getParentFile().getName();

                // we use a tmp folder to store the documents and inventory file
                final File workbenchBaseDir = flowParam.getWorkbenchBaseDir();
                final File documentsFolder = new File(workbenchBaseDir, "documents");
                final File tmpDocumentsFolder = new File(documentsFolder, "tmp");
                // The folder is keyed by projectId only, so tasks for different products of one
                // project share it.
                final File projectDocumentsFolder = new File(tmpDocumentsFolder, projectId);
                final File projectDocumentsInventoryFolder = new File(projectDocumentsFolder, "inventory");

                // Creates documents/tmp/<projectId>/inventory and any missing parents before the
                // inventory is written.
                FileUtils.forceMkdir(projectDocumentsInventoryFolder);

                final File referenceInventoryDir = flowParam.getReferenceInventoryDir();
                final String referenceInventoryIncludes = flowParam.getReferenceInventoryIncludes();

                // merge inventory in memory
                final List<File> inventoryFiles = OverallReportTaskExecutor.scanForValidatedOrScannedInventories(projectBaseDir);
                // Inventories found under the project dir are merged into one in-memory inventory;
                // the task type is passed through so the merge can treat it as this kind of
                // report.
                final Inventory mergedInventory = OverallReportTaskExecutor.modulateAndMergeInventories(inventoryFiles, TaskType.ASSET_DESCRIPTOR_EXECUTION);

                // This path is later synced again with the processed inventory and handed to Maven
                // as -Dinventory.file.
                final File inventoryFile = new File(projectDocumentsInventoryFolder, "artifact-inventory.xlsx");
                // we need to write the file for later usage in the maven package phase
                new InventoryWriter().writeInventory(mergedInventory, inventoryFile);

                // read reference inventory into memory
                final Inventory referenceInventory = InventoryUtils.readInventory(referenceInventoryDir, referenceInventoryIncludes);
                // Filtering compares the merged inventory against the reference inventory read
                // from the configured directory and include pattern.
                final ProjectInventoryFilter projectInventoryFilter = new ProjectInventoryFilter();

                // FIXME: extract into global configuration
                projectInventoryFilter.setEnableApplyCurationData(true);
                projectInventoryFilter.setEnableAggregateLicense(true);
                projectInventoryFilter.setEnableUseDerivedLicense(true);

                // apply filter but keep ISM
                projectInventoryFilter.process(mergedInventory, referenceInventory);

                // transfer business case assessment data
                ScanConsumer.transferBusinessCaseAssessmentData(referenceInventory, mergedInventory);

                // The language mode comes from the first document only, so notice generation uses
                // one language for all documents.
                final ProjectContext projectContext = createProjectContext(documents);

                // Notice generation, report attachment and formatting all work on this one
                // resource, in this order, before it is synced to disk.
                final InventoryResource targetInventoryResource = InventoryResource.fromInventory(mergedInventory);

                final GenerateNoticeFlowParam generateNoticeFlowParam = GenerateNoticeFlowParam.builder()
                        .inventoryResource(targetInventoryResource)
                        .normalizationMetaData(flowParam.getNormalizationMetaData())
                        .projectContext(projectContext)
                        .build();
                final GenerateNoticeFlow generateNoticeFlow = new GenerateNoticeFlow();
                generateNoticeFlow.process(generateNoticeFlowParam);

                new AttachReportFlow().attachReport(targetInventoryResource);

                // prepare inventory for export (e.g. remove full report attachments)
                FormatInventoryFlow formatInventoryFlow = new FormatInventoryFlow();
                formatInventoryFlow.filterAndFormat(targetInventoryResource);

                // sync the inventory file to disk
                targetInventoryResource.sync(inventoryFile);

                // clone template
                final File clonedTemplateBaseDir = new File(projectDocumentsFolder, "template");
                // Maven runs inside this copy, so the configured template directory itself is not
                // changed by the build.
                FileUtils.copyDirectory(documentationTemplateBaseDir, clonedTemplateBaseDir);
                // clone resources adjacent to documentationTemplateBaseDir directory
                FileUtils.copyDirectory(new File(documentationTemplateBaseDir.getParentFile(), "resources"), new File(clonedTemplateBaseDir.getParentFile(), "resources"));

                for (DocumentRef documentRef : documents) {
                    // Copies the document's params, or an empty map, so the product and output
                    // keys added below stay local to this document.
                    final Map<String, String> params = new HashMap<>(Optional.ofNullable(documentRef.getParams()).orElse(Collections.emptyMap()));
                    // Without a document.type param the selector is "SDA"; with language "en" the
                    // profile becomes "SDA_en".
                    final String templateSelector = params.getOrDefault("document.type", "SDA");
                    final String language = documentRef.getLanguage();

                    if (language != null && templateSelector != null) {
                        final String profile = templateSelector + "_" + language;

                        params.put("product.name", productName);
                        params.put("product.version", productVersion);
                        params.put("template.dir", clonedTemplateBaseDir.getAbsolutePath());
                        // For product "prod", version "1.0" and profile "SDA_en" the output is
                        // "prod-1.0-SDA_en.pdf" in the task's output dir.
                        final File outputDocumentFile = new File(executeAssetDescriptorParams.getOutBaseDir(), productName + "-" + productVersion + "-" + profile + ".pdf");
                        params.put("output.document.file", outputDocumentFile.getAbsolutePath());

                        // trigger document generation - method relies on an installed maven setup
                        executeMavenProcess(inventoryFile, params, profile, referenceInventoryDir, referenceInventoryIncludes, clonedTemplateBaseDir, assetDescriptorFile, workbenchBaseDir);
                    } else {
                        // Returning here stops the loop, so documents earlier in the list have
                        // already been built and the temp folder is left in place.
                        log.error("Skipping document generation. Ensure document.type (params) and language is set for document [{}] in asset descriptor file: {}", documentRef.getIdentifier(), assetDescriptorFile.getAbsolutePath());
                        return false;
                    }
                }

                // early cleanup
                if (!log.isDebugEnabled()) {
                    // With debug logging enabled the temp folder, including the inventory and
                    // cloned template, is kept on disk for inspection.
                    FileUtils.deleteDirectoryQuietly(projectDocumentsFolder);
                }
            }

            logExecutionCompleted(log, task);
            return true;
        }

        return false;
    }

    /**
     * Creates a project context based on the given documents.
     *
     * @param documents The documents for which the project context should be created.
     *
     * @return The created project context.
     */
    private ProjectContext createProjectContext(List<DocumentRef> documents) {
        final ProjectContext projectContext = new ProjectContext();

        // documents is non-empty here because execute only calls this after its emptiness check; a
        // language other than "de" or "en" leaves the default mode.
        if ("de".equalsIgnoreCase(documents.get(0).getLanguage())) {
            projectContext.setLanguageMode(ProjectContext.LanguageMode.de_DE);
        }
        if ("en".equalsIgnoreCase(documents.get(0).getLanguage())) {
            projectContext.setLanguageMode(ProjectContext.LanguageMode.en_US);
        }

        // ON_DEMAND source mode is set whatever the language.
        projectContext.setSourceMode(ProjectContext.SourceMode.ON_DEMAND);
        return projectContext;
    }

    private void executeMavenProcess(File inventoryFile, Map<String, String> params, String profile, File referenceInventoryDir, String referenceInventoryIncludes, File clonedTemplateBaseDir, File assetDescriptorFile, File workbenchBaseDir) throws IOException {
        // trigger document generation - method relies on an installed maven setup
        final List<String> commandParts = new ArrayList<>();
        commandParts.add("mvn");
        commandParts.add("clean");
        commandParts.add("package");
        // Selects the Maven profile named by the document type and language, for example "SDA_en".
        commandParts.add(String.format("-P %s", profile));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Params with null or blank values are dropped; the rest become quoted -D system
            // properties.
            if (StringUtils.hasText(entry.getValue())) {
                commandParts.add(String.format("-D%s=\"%s\"", entry.getKey(), entry.getValue()));
            }
        }
        // These fixed properties are appended after the document params, giving the build the
        // inventory, reference inventory, descriptor location and workbench dir.
        commandParts.add("-Dinventory.file=\"" + inventoryFile.getAbsolutePath() + "\"");
        commandParts.add("-Dreference.inventory.dir=\"" + referenceInventoryDir.getAbsolutePath() + "\"");
        commandParts.add("-Dreference.inventory.includes=\"" + referenceInventoryIncludes + "\"");
        commandParts.add("-Dasset.descriptor.basedir=\"" + assetDescriptorFile.getParentFile().getAbsolutePath() + "\"");
        commandParts.add("-Dasset.descriptor.path=\"" + assetDescriptorFile.getName() + "\"");
        commandParts.add("-Dworkbench.base.dir=\"" + workbenchBaseDir.getAbsolutePath() + "\"");

        // execute maven
        final ExecUtils.ExecParam execParam = new ExecUtils.ExecParam(commandParts);
        // Runs from the cloned template dir so Maven picks up the template's build file.
        execParam.setWorkingDir(clonedTemplateBaseDir);
        // A failing Maven run throws IOException, which propagates out of execute and stops any
        // remaining documents.
        ExecUtils.executeAndThrowIOExceptionOnFailure(execParam);
    }
}
