/*
 * Wraps a blocking gRPC stub for the remote worker service. initialize builds a channel to
 * "host:port" with the given credentials and a stub over it, push sends one task synchronously and
 * returns the worker's reply, and close shuts the channel down. initialize must run before push,
 * because the stub is null until then.
 */
package com.meltelin.artifact.analysis.workbench.grpc;

import com.meltelin.artifact.analysis.flow.grpc.worker.PushResponse;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.WorkerGrpc;

import io.grpc.ChannelCredentials;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerClient {

    private final static Logger LOG = LoggerFactory.getLogger(WorkerClient.class);

    private ManagedChannel managedChannel;
    private WorkerGrpc.WorkerBlockingStub stub;
    private String targetEndpoint;

    public void initialize(String host, String port, ChannelCredentials credentials) {
        targetEndpoint = host + ":" + port;

        this.managedChannel = Grpc.newChannelBuilder(targetEndpoint, credentials).build();
        try {
            this.stub = WorkerGrpc.newBlockingStub(this.managedChannel);
        } catch (final Exception ex) {
            this.close(this.managedChannel);
        }
    }

    private void close(ManagedChannel channel) {
        try {
            // shutdownNow cancels calls still in flight, then waits up to 5 seconds for the
            // channel to end; an interrupt during that wait is swallowed.
            channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // ignore
        }
    }

    public void close() {
        if (this.managedChannel != null) {
            this.close(this.managedChannel);
            // Nulling the field makes a second close a no-op.
            this.managedChannel = null;
        }
    }

    public PushResponse push(Task task) {
        LOG.info("Pushing [{}] task [{}] to worker [{}].", task.getType(), task.getId(), this.targetEndpoint);
        return this.stub.push(task);
    }
}
