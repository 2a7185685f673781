/*
 * Produces the report inventory for the single input file of a REPORT task and writes it to the
 * output location. It wraps that file in a one-element list for
 * OverallReportTaskExecutor.modulateAndMergeInventories. It then runs the same filter, assessment
 * transfer, attach and format steps as the overall report. Unlike that executor, it adds no info
 * entry and does not reset the output file's timestamp. It also overrides isRedundantTo to detect
 * repeated report tasks.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.AttachReportFlow;
import com.meltelin.artifact.analysis.flow.FormatInventoryFlow;
import com.meltelin.artifact.analysis.flow.ScanConsumer;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.workbench.ProjectInventoryFilter;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.util.Collections;

import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportTaskExecutor implements TaskExecutor {

    private final static Logger log = LoggerFactory.getLogger(ReportTaskExecutor.class);

    private final AttachReportFlow attachReportFlow = new AttachReportFlow();
    private final FormatInventoryFlow formatInventoryFlow = new FormatInventoryFlow();

    /**
     * Reloaded at each execution so curation and assessment data reflect the reference inventory's
     * current state.
     */
    private final InventoryResource referenceInventoryResource;

    public ReportTaskExecutor(InventoryResource referenceInventoryResource) {
        this.referenceInventoryResource = referenceInventoryResource;
    }

    @Override
    public boolean appliesTo(Task task) {
        return TaskType.REPORT.equals(task.getType());
    }

    @Override
    public boolean isRedundantTo(Task currentTask, Task subsequentTask) {
        if (currentTask.getType() == null) return false;
        if (subsequentTask.getType() == null) return false;

        if (!currentTask.getType().equals(subsequentTask.getType())) return false;
        if (!currentTask.getType().equals(TaskType.REPORT)) return false;

        if (currentTask.getInputOutput() == null) return false;
        if (!currentTask.getInputOutput().equals(subsequentTask.getInputOutput())) return false;

        return true;
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {

            final FileInputOutputParams reportInventory = task.getInputOutput();

            final FileLocation inFile = reportInventory.getInFile();
            final FileLocation outFile = reportInventory.getOutFile();

            final File inputInventoryFile = new File(inFile.getBaseDir(), inFile.getRelativePath());
            final File outputInventoryFile = new File(outFile.getBaseDir(), outFile.getRelativePath());

            if (inputInventoryFile.exists()) {
                logExecutionStarted(log, task);

                // Passing the REPORT type makes the part id derived for REPORT. When that differs
                // from the asset group id, artifacts and asset metadata also carry the part id.
                final Inventory targetInventory = OverallReportTaskExecutor.modulateAndMergeInventories(
                        Collections.singletonList(inputInventoryFile), task.getType());

                final InventoryResource inventoryResource =
                        InventoryResource.fromInventory(targetInventory);

                final Inventory referenceInventory = referenceInventoryResource.reloadInventory();

                // remove previous aggregation
                inventoryResource.getInventory().getLicenseData().clear();

                final ProjectInventoryFilter projectInventoryFilter = new ProjectInventoryFilter();
                projectInventoryFilter.setEnableApplyCurationData(true);
                projectInventoryFilter.setEnableAggregateLicense(true);

                projectInventoryFilter.process(inventoryResource.getInventory(), referenceInventory);
                // transfer business case assessment data from reference inventory to current inventory
                ScanConsumer.transferBusinessCaseAssessmentData(referenceInventory, inventoryResource.getInventory());

                attachReportFlow.attachReport(inventoryResource);
                formatInventoryFlow.filterAndFormat(inventoryResource);
                formatInventoryFlow.filterAndFormatPortfolioReport(inventoryResource);

                // Parent directories are created so sync can write to a new output path. A missing
                // input file skips all of this and returns false.
                FileUtils.forceMkdirParent(outputInventoryFile);
                inventoryResource.sync(outputInventoryFile);

                logExecutionCompleted(log, task);
                return true;
            }
        }
        return false;
    }
}
