package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;

/**
 * A task executor that does nothing but wait for a short random time.
 */
public class NoopTaskExecutor implements TaskExecutor {

    @Override
    public boolean appliesTo(Task task) {
        return TaskType.NOOP.equals(task.getType());
    }

    @Override
    public boolean execute(Task task) throws Exception {
        if (appliesTo(task)) {
            // Waits 10 to 110 ms, since the rounded random part ranges from 0 to 100.
            Thread.sleep(10L + Math.round(100 * Math.random()));
            return true;
        } else {
            return false;
        }
    }

}
