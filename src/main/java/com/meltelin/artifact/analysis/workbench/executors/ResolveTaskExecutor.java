/*
 * Runs the resolver flow on the input inventory of a RESOLVE task and writes the resolved
 * inventory to the output location. For each task a new ResolverFlowParam is built from the
 * template and given the inventory, so the inventory is never set on the shared template. The
 * single ResolverFlow instance is reused for every task this executor runs.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.InventoryResult;
import com.meltelin.artifact.analysis.flow.ResolverFlow;
import com.meltelin.artifact.analysis.flow.ResolverFlowParam;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.resource.InventoryResource;

import java.io.File;

public class ResolveTaskExecutor implements TaskExecutor {

    private final ResolverFlow resolverFlow;
    private final ResolverFlowParam resolverFlowParamTemplate;

    public ResolveTaskExecutor(ResolverFlowParam resolverFlowParamTemplate) {
        this.resolverFlow = new ResolverFlow();
        this.resolverFlowParamTemplate = resolverFlowParamTemplate;
    }

    @Override
    public boolean appliesTo(Task task) {
        return TaskType.RESOLVE.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {

            final FileInputOutputParams resolveInventory = task.getInputOutput();

            final FileLocation inFile = resolveInventory.getInFile();
            final FileLocation outFile = resolveInventory.getOutFile();

            final File inputInventoryFile = new File(inFile.getBaseDir(), inFile.getRelativePath());
            final File outputInventoryFile = new File(outFile.getBaseDir(), outFile.getRelativePath());

            // A missing input file returns false without invoking the resolver.
            if (inputInventoryFile.exists()) {
                ResolverFlowParam resolverFlowParam = new ResolverFlowParam(resolverFlowParamTemplate);
                resolverFlowParam.withInventory(InventoryResource.fromFile(inputInventoryFile));

                InventoryResult result = resolverFlow.process(resolverFlowParam);
                // A null result from the flow writes nothing and makes execute return false.
                // Otherwise the result's own inventory resource is synced to the output file.
                if (result != null) {
                    FileUtils.forceMkdirParent(outputInventoryFile);
                    result.getInventoryResource().sync(outputInventoryFile);

                    return true;
                }
            }
        }

        return false;
    }
}
