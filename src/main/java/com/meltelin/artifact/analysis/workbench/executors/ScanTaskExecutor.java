/*
 * Runs the scan flow on the input inventory of a SCAN task and writes the scanned inventory to the
 * output location. Per-task parameters come from ScanFlowParam.copy applied to the template and
 * then receive the inventory. The same ScanFlow instance serves every task.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.ScanFlow;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.flow.ScanFlowResult;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.resource.InventoryResource;

import java.io.File;

public class ScanTaskExecutor implements TaskExecutor {

    private final ScanFlow scanFlow;
    private final ScanFlowParam scanFlowParamTemplate;

    public ScanTaskExecutor(ScanFlowParam scanFlowParamTemplate) {
        this.scanFlow = new ScanFlow();
        this.scanFlowParamTemplate = scanFlowParamTemplate;
    }

    @Override
    public boolean appliesTo(Task task) {
        return TaskType.SCAN.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {

            final FileInputOutputParams scanInventory = task.getInputOutput();

            final FileLocation inFile = scanInventory.getInFile();
            final FileLocation outFile = scanInventory.getOutFile();

            final File inputInventoryFile = new File(inFile.getBaseDir(), inFile.getRelativePath());
            final File outputInventoryFile = new File(outFile.getBaseDir(), outFile.getRelativePath());

            // A missing input file returns false without scanning.
            if (inputInventoryFile.exists()) {
                ScanFlowParam scanFlowParam = ScanFlowParam.copy(scanFlowParamTemplate);
                scanFlowParam.withInventory(InventoryResource.fromFile(inputInventoryFile));

                ScanFlowResult result = scanFlow.process(scanFlowParam);
                // A null result writes nothing and yields false. Otherwise the returned inventory
                // is wrapped in a new resource and synced, with parent directories created first.
                if (result != null) {
                    FileUtils.forceMkdirParent(outputInventoryFile);
                    InventoryResource.fromInventory(result.getInventory()).sync(outputInventoryFile);

                    return true;
                }
            }
        }

        return false;
    }
}
