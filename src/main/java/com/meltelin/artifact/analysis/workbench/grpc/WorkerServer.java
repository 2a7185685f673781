/*
 * Receives tasks pushed over gRPC and turns them into queued local work. A process-inventory
 * task's Base64 file is decoded and written under workerBaseDir/<task type>, and then RESOLVE,
 * SCAN and PREPARE_TRANSFER tasks are queued, each reading the file the previous one writes. A
 * transfer-inventory task's file is written into the base dir the task names, and a REPORT task is
 * queued. Any other task is rejected. initialize must be called before startBlocking, which builds
 * the server from the stored port and credentials, registers this instance as the service and
 * blocks until the server terminates.
 */
package com.meltelin.artifact.analysis.workbench.grpc;

import com.meltelin.artifact.analysis.flow.grpc.worker.FileInputOutputParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.PushResponse;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.flow.grpc.worker.WorkerGrpc;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.WorkbenchTaskQueue;

import io.grpc.Grpc;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerServer extends WorkerGrpc.WorkerImplBase {

    private final static Logger LOG = LoggerFactory.getLogger(WorkerServer.class);

    private int port;

    private File workerBaseDir;

    private WorkbenchTaskQueue workbenchTaskQueue;

    private ServerCredentials credentials;

    private Server server;

    /**
     * Only stores settings; nothing listens until startBlocking builds the server from them.
     */
    public void initialize(int port, File workerBaseDir, WorkbenchTaskQueue workbenchTaskQueue, ServerCredentials credentials) {
        this.port = port;
        this.workerBaseDir = workerBaseDir;
        this.workbenchTaskQueue = workbenchTaskQueue;
        this.credentials = credentials;
    }

    @Override
    public void push(Task task, StreamObserver<PushResponse> responseObserver) {
        LOG.info("Received [{}] task [{}].", task.getType(), task.getId());

        // Reply codes: 0 accepted, 1 an IOException while resolving or writing the file, 2 an
        // unsupported task. Failures to schedule follow-up tasks are only logged, so the reply can
        // still be 0.
        if (task.hasProcessInventory()) {
            // Each task type gets its own subdirectory under workerBaseDir.
            final File localBaseDir = new File(this.workerBaseDir, task.getType().toString());
            final com.meltelin.artifact.analysis.flow.grpc.worker.File file = task.getProcessInventory().getFile();

            final String localRelativePath = file.getLocation().getRelativePath();
            try {
                // The relative path is checked before any directory is created or bytes are
                // written, so a path such as "../x.xlsx" fails with code 1 and leaves nothing on
                // disk.
                final File localFile = resolveWithinBaseDir(localBaseDir, localRelativePath);
                FileUtils.forceMkdirParent(localFile);
                FileUtils.writeByteArrayToFile(localFile, Base64.decode(file.getBased64Content()));

                // These three calls form a chain: RESOLVE reads the written file, SCAN reads
                // RESOLVE's output path and PREPARE_TRANSFER reads SCAN's output path.
                scheduleResolveTask(localBaseDir, localRelativePath);

                scheduleScanTask(localBaseDir, localRelativePath);

                schedulePrepareTransferTask(localBaseDir, localRelativePath, task);

                createPushResponse(responseObserver, 0, "ACCEPTED - " + task.getId());
            } catch (IOException e) {
                createPushResponse(responseObserver, 1, "FAILURE: " + e.getMessage());
            }
        } else if (task.hasTransferInventory()) {
            try {
                final com.meltelin.artifact.analysis.flow.grpc.worker.File file = task.getTransferInventory().getFile();
                final FileLocation fileLocation = file.getLocation();
                // The base dir comes from the task itself, so the check only keeps the relative
                // path inside that directory.
                final File targetFile = resolveWithinBaseDir(new File(fileLocation.getBaseDir()), fileLocation.getRelativePath());
                FileUtils.writeByteArrayToFile(targetFile, Base64.decode(file.getBased64Content()));

                scheduleReportTask(new File(fileLocation.getBaseDir()), fileLocation.getRelativePath());

                createPushResponse(responseObserver, 0, "ACCEPTED - " + task.getId());
            } catch (IOException e) {
                createPushResponse(responseObserver, 1, "FAILURE: " + e.getMessage());
            }
        } else {
            createPushResponse(responseObserver, 2, "REJECTED - " + task.getType() + ": not accepting " + task.getType() + " tasks from remote.");
        }
    }

    private void scheduleResolveTask(final File localBaseDir, final String validatedInventoryName) {
        // Example: "inv/a_validated.xlsx" becomes "inv/a_resolved.xlsx". If the suffix is missing,
        // replace leaves the string unchanged, and the output path equals the input path.
        final String resolvedInventoryRelativePath = validatedInventoryName.replace("_validated.xlsx", "_resolved.xlsx");

        // Removes output left by an earlier run of the same inventory, so the path holds only this
        // task's result.
        deleteTargetFileIfExists(localBaseDir, resolvedInventoryRelativePath);

        final FileInputOutputParams resolveInventoryParams = FileInputOutputParams.newBuilder()
                .setInFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), validatedInventoryName))
                .setOutFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), resolvedInventoryRelativePath))
                .build();
        final Task task = Task.newBuilder().setType(TaskType.RESOLVE).setId(UUID.randomUUID().toString())
                .setCreated(TaskUtils.createIsoTimestamp()).setInputOutput(resolveInventoryParams).build();
        try {
            this.workbenchTaskQueue.schedule(task);
        } catch (IOException e) {
            LOG.warn("Cannot schedule resolver task.", e);
        }
    }

    private void scheduleScanTask(final File localBaseDir, final String validatedInventoryRelativePath) {
        // SCAN's input is RESOLVE's output, so both names are derived from the same validated
        // name. For example, "a_validated.xlsx" gives the input "a_resolved.xlsx" and the output
        // "a_scanned.xlsx".
        final String resolvedInventoryRelativePath = validatedInventoryRelativePath.replace("_validated.xlsx", "_resolved.xlsx");
        final String scannedInventoryRelativePath = validatedInventoryRelativePath.replace("_validated.xlsx", "_scanned.xlsx");

        deleteTargetFileIfExists(localBaseDir, scannedInventoryRelativePath);

        final FileInputOutputParams fileInputOutputParams = FileInputOutputParams.newBuilder()
                .setInFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), resolvedInventoryRelativePath))
                .setOutFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), scannedInventoryRelativePath))
                .build();
        final Task task = Task.newBuilder().setType(TaskType.SCAN).setId(UUID.randomUUID().toString())
                .setCreated(TaskUtils.createIsoTimestamp()).setInputOutput(fileInputOutputParams).build();
        try {
            this.workbenchTaskQueue.schedule(task);
        } catch (IOException e) {
            LOG.warn("Cannot schedule resolver task.", e);
        }
    }

    /**
     * The output location pairs the base dir from the incoming task's file location with the local
     * scanned file name. Unlike the other schedulers, this one deletes no existing file, and the
     * whole body sits inside the try.
     */
    private void schedulePrepareTransferTask(final File localBaseDir, final String validatedInventoryRelativePath, Task originalTask) {
        try {
            final String scannedInventoryRelativePath = validatedInventoryRelativePath.replace("_validated.xlsx", "_scanned.xlsx");
            final FileLocation originalLocationOnSourceSystem = originalTask.getProcessInventory().getFile().getLocation();

            final FileInputOutputParams transferInventoryParams = FileInputOutputParams.newBuilder()
                    .setInFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), scannedInventoryRelativePath))
                    .setOutFile(TaskUtils.createFileLocation(originalLocationOnSourceSystem.getBaseDir(), scannedInventoryRelativePath))
                    .build();
            final Task task = Task.newBuilder().setType(TaskType.PREPARE_TRANSFER).setId(UUID.randomUUID().toString())
                    .setCreated(TaskUtils.createIsoTimestamp()).setInputOutput(transferInventoryParams).build();
            this.workbenchTaskQueue.schedule(task);
        } catch (IOException e) {
            LOG.warn("Cannot schedule resolver task.", e);
        }
    }

    /**
     * Example: "a_scanned.xlsx" becomes "a_report.xlsx", written next to the received file.
     */
    private void scheduleReportTask(final File localBaseDir, final String scannedInventoryRelativePath) {
        final String reportedInventoryRelativePath = scannedInventoryRelativePath.replace("_scanned.xlsx", "_report.xlsx");

        deleteTargetFileIfExists(localBaseDir, reportedInventoryRelativePath);

        final FileInputOutputParams reportInventoryParams = FileInputOutputParams.newBuilder()
                .setInFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), scannedInventoryRelativePath))
                .setOutFile(TaskUtils.createFileLocation(localBaseDir.getAbsolutePath(), reportedInventoryRelativePath))
                .build();
        final Task task = Task.newBuilder().setType(TaskType.REPORT).setId(UUID.randomUUID().toString())
                .setCreated(TaskUtils.createIsoTimestamp()).setInputOutput(reportInventoryParams).build();
        try {
            this.workbenchTaskQueue.schedule(task);
        } catch (IOException e) {
            LOG.warn("Cannot schedule resolver task.", e);
        }
    }

    /**
     * Both paths are made canonical, which removes ".." and follows symlinks, before comparing
     * them. Path.startsWith compares whole name elements, so "/w/T2/x" does not count as inside
     * "/w/T". Example: base "/w/T" with "../x.xlsx" resolves to "/w/x.xlsx" and throws. The
     * returned File keeps the non-canonical form.
     */
    private static File resolveWithinBaseDir(File baseDir, String relativePath) throws IOException {
        final File file = new File(baseDir, relativePath);
        final File canonicalBaseDir = new File(baseDir, "").getCanonicalFile();
        if (!file.getCanonicalFile().toPath().startsWith(canonicalBaseDir.toPath())) {
            throw new IOException("Path [" + relativePath + "] is not located within [" + baseDir + "].");
        }
        return file;
    }

    /**
     * deleteQuietly suppresses failures, so a file that cannot be deleted stays in place without
     * an error.
     */
    private void deleteTargetFileIfExists(File localBaseDir, String relativePath) {
        final File file = new File(localBaseDir, relativePath);
        if (file.exists()) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Push is a unary call, so each branch of push sends exactly one response followed by
     * completion.
     */
    private void createPushResponse(StreamObserver<PushResponse> responseObserver, int code, String message) {
        PushResponse.Builder pushResponse = PushResponse.newBuilder().setCode(code).setMessage(message);
        responseObserver.onNext(pushResponse.build());
        responseObserver.onCompleted();
    }

    private void start() throws IOException {
        // Registering this instance means incoming push calls run on the server's threads against
        // the same fields set by initialize.
        this.server = Grpc.newServerBuilderForPort(this.port, this.credentials).addService(this).build();
        this.server.start();
        LOG.info("Worker started, listening on [{}]", this.port);
        // The JVM shutdown hook drains the server when the process exits; its failures are printed
        // to standard output instead of propagated.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Shutting down worker...");
                try {
                    WorkerServer.this.stop();
                } catch (InterruptedException e) {
                    e.printStackTrace(System.out);
                }
                System.out.println("Shutting down worker server completed.");
            }
        });
    }

    private void stop() throws InterruptedException {
        if (this.server != null) {
            // shutdown rejects new calls but lets calls in flight finish, waiting at most 30
            // seconds before returning.
            this.server.shutdown().awaitTermination(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Blocks the calling thread until the server terminates, for example after the shutdown hook
     * runs. Any checked or unchecked failure during start or the wait is rethrown as a
     * RuntimeException.
     */
    public void startBlocking() {
        try {
            this.start();
            if (this.server != null) {
                server.awaitTermination();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
