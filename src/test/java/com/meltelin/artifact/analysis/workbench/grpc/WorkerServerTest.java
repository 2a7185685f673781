/*
 * Tests the gRPC worker server by pushing tasks from a real client over insecure credentials on a
 * free local port, with a fresh temporary folder, portfolio directory and file-based task queue
 * for each test. The server runs on its own thread, so pushProcess retries until it is listening.
 * The cases check the response codes: 0 for an accepted PROCESS push, 1 for a path that leaves the
 * portfolio, and 2 for a task type the server does not handle.
 */
package com.meltelin.artifact.analysis.workbench.grpc;

import com.meltelin.artifact.analysis.flow.grpc.worker.ProcessInventoryParams;
import com.meltelin.artifact.analysis.flow.grpc.worker.PushResponse;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.WorkbenchTaskQueue;

import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkerServerTest {

    @TempDir
    Path tmp;

    private WorkerServer server;
    private WorkerClient client;
    private WorkbenchTaskQueue queue;
    private File portfolio;
    private File source;

    @BeforeEach
    void startServer() throws Exception {
        final int port;
        // Binding port 0 finds a free port; the socket is closed before the server binds that
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        portfolio = tmp.resolve("workbench/portfolio").toFile();
        source = Files.createDirectories(tmp.resolve("source")).toFile();
        queue = new WorkbenchTaskQueue(tmp.resolve("workbench/tasks").toFile());
        server = new WorkerServer();
        server.initialize(port, portfolio, queue, InsecureServerCredentials.create());
        // startBlocking does not return while the server runs, so it needs its own thread, and the
        // client may connect before the server is listening.
        new Thread(server::startBlocking).start();
        client = new WorkerClient();
        client.initialize("127.0.0.1", String.valueOf(port), InsecureChannelCredentials.create());
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        // stop is reached through reflection so the server is shut down after each test without
        // changing its visibility.
        final var stop = WorkerServer.class.getDeclaredMethod("stop");
        stop.setAccessible(true);
        stop.invoke(server);
    }

    /**
     * Writes fixed content at the given path under the source folder, then pushes a PROCESS task
     * that refers to that file.
     */
    private PushResponse pushProcess(String relativePath) throws Exception {
        final File file = new File(source, relativePath);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), "inventory bytes");
        final Task task = Task.newBuilder().setType(TaskType.PROCESS).setId("t-1").setCreated(TaskUtils.createIsoTimestamp())
                .setProcessInventory(ProcessInventoryParams.newBuilder().setFile(TaskUtils.createFile(source, file))).build();
        // Any StatusRuntimeException is retried every 100 ms for up to 10 seconds and then
        // rethrown, so a server that never starts still fails the test.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                return client.push(task);
            } catch (StatusRuntimeException e) {
                // server thread not listening yet
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void processPushLandsFileAndQueuesResolveScanAndTransfer() throws Exception {
        final PushResponse response = pushProcess("p/app/1.0/a_1.0_validated.xlsx");

        Assertions.assertEquals(0, response.getCode(), response.getMessage());
        // The pushed file lands under portfolio/PROCESS with the same relative path and unchanged
        // contents.
        Assertions.assertEquals("inventory bytes",
                Files.readString(new File(portfolio, "PROCESS/p/app/1.0/a_1.0_validated.xlsx").toPath()));
        // A single PROCESS push must leave exactly these three task types waiting; the set
        // comparison ignores file order.
        final Set<TaskType> queued = Arrays.stream(queue.getWorkbenchWaitingTasksDir().listFiles())
                .map(TaskUtils::parseTask).map(Task::getType).collect(Collectors.toSet());
        Assertions.assertEquals(Set.of(TaskType.RESOLVE, TaskType.SCAN, TaskType.PREPARE_TRANSFER), queued);
    }

    @Test
    void pathsLeavingTheWorkbenchAndOtherTaskTypesAreRefused() throws Exception {
        // The relative path climbs out of the source folder; the push is refused with code 1 and
        // nothing is written to the portfolio.
        Assertions.assertEquals(1, pushProcess("../outside_validated.xlsx").getCode());
        Assertions.assertFalse(new File(portfolio, "outside_validated.xlsx").exists());

        final Task noop = Task.newBuilder().setType(TaskType.NOOP).setId("t-2").build();
        // A NOOP task is refused with code 2, without a file or a created timestamp.
        Assertions.assertEquals(2, client.push(noop).getCode());
    }
}
