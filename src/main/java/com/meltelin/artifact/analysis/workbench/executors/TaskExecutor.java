/*
 * Contract for task executors: appliesTo selects the task types, and execute runs a task and
 * reports whether it completed. isRedundantTo defaults to false, and two helpers log a task's type
 * and id at start and completion.
 */
package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.grpc.worker.Task;

import org.slf4j.Logger;

public interface TaskExecutor {

    boolean appliesTo(Task task);

    default boolean isRedundantTo(Task currentTask, Task subsequentTask) {
        return false;
    }

    boolean execute(Task task) throws Exception;

    default void logExecutionStarted(Logger log, Task task) {
        log.info("Executing [{}] task [{}]...", task.getType(), task.getId());
    }

    default void logExecutionCompleted(Logger log, Task task) {
        log.info("Executing [{}] task [{}] completed.", task.getType(), task.getId());
    }
}
