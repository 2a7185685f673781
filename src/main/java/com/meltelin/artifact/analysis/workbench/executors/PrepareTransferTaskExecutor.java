/*
 * Turns a local file into a TRANSFER task and pushes it to another worker through the control
 * client. The input file's content is Base64 encoded and paired with the output location inside
 * the new task. Success depends only on the code in the push response.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.PushResponse;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.flow.grpc.worker.TransferInventoryParams;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.grpc.WorkerClient;

import java.io.File;
import java.util.UUID;

public class PrepareTransferTaskExecutor implements TaskExecutor {

    private final WorkerClient controlWorkerClient;

    public PrepareTransferTaskExecutor(WorkerClient controlWorkerClient) {
        this.controlWorkerClient = controlWorkerClient;
    }

    @Override
    public boolean appliesTo(Task task) {
        return TaskType.PREPARE_TRANSFER.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {
            final FileLocation inFile = task.getInputOutput().getInFile();
            final FileLocation outFile = task.getInputOutput().getOutFile();

            final File localFile = new File(inFile.getBaseDir(), inFile.getRelativePath());
            if (!localFile.exists()) {
                // A missing input file ends the task with false before the remote worker is
                // contacted.
                return false;
            }
            // Fully qualified because java.io.File is imported. The whole file content is held in
            // memory as one Base64 string inside the message.
            final com.meltelin.artifact.analysis.flow.grpc.worker.File remoteFile =
                    com.meltelin.artifact.analysis.flow.grpc.worker.File.newBuilder()
                    .setLocation(TaskUtils.createFileLocation(outFile.getBaseDir(), outFile.getRelativePath()))
                    .setBased64Content(TaskUtils.toBase64EncodedString(localFile)).build();

            final TransferInventoryParams transferInventory = TransferInventoryParams.newBuilder()
                    .setFile(remoteFile)
                    .build();

            // A random UUID is created on every call, so executing the same prepare task twice
            // pushes two distinct transfer tasks.
            final Task remoteTask = Task.newBuilder()
                    .setType(TaskType.TRANSFER)
                    .setId(UUID.randomUUID().toString())
                    .setTransferInventory(transferInventory)
                    .setCreated(TaskUtils.createIsoTimestamp())
                    .build();

            final PushResponse push = controlWorkerClient.push(remoteTask);

            // A code of 0 counts as success; any other code makes execute return false.
            return push.getCode() == 0;
        }
        return false;
    }
}
