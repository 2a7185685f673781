/*
 * Runs a file-based task queue in which each task is a JSON file, and its state is the subfolder
 * of the base directory that holds it: waiting, pending, completed or skipped. schedule writes a
 * task into waiting. startProcessing prepares the folders and returns leftover pending files to
 * waiting, then starts one background thread. Every two seconds that thread reads the waiting
 * batch, sorts it oldest first and moves tasks made redundant by a newer task to skipped. It then
 * hands each remaining task to the executors registered through add, checked in registration
 * order. A task moves to completed when an executor reports success, and back to waiting
 * otherwise, so it is retried in a later round.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.workbench.executors.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.meltelin.core.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkbenchTaskQueue {

    private static final Logger log = LoggerFactory.getLogger(WorkbenchTaskQueue.class);

    private final File workbenchTasksBaseDir;

    /**
     * Paths are only computed in the constructor; the directories are created by manageTaskFolders
     * when processing starts.
     */
    private final File workbenchWaitingTasksDir;
    private final File workbenchPendingTasksDir;
    private final File workbenchCompletedTasksDir;
    private final File workbenchSkippedTasksDir;

    /**
     * Checked in insertion order both for redundancy and for execution.
     */
    private final List<TaskExecutor> taskExecutorList = new ArrayList<>();

    public WorkbenchTaskQueue(File workbenchTasksBaseDir) {
        this.workbenchTasksBaseDir = workbenchTasksBaseDir;
        this.workbenchWaitingTasksDir = new File(workbenchTasksBaseDir, "waiting"); // waiting for execution
        this.workbenchPendingTasksDir = new File(workbenchTasksBaseDir, "pending"); // currently being executed.
        this.workbenchCompletedTasksDir = new File(workbenchTasksBaseDir, "completed"); // executed
        this.workbenchSkippedTasksDir = new File(workbenchTasksBaseDir, "skipped"); // execution omitted
    }

    /**
     * Folder preparation runs on the calling thread, so an I/O failure reaches the caller as an
     * unchecked exception before the worker is started.
     */
    public void startProcessing() {
        try {
            manageTaskFolders();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A single thread keeps rounds strictly sequential, so at most one task file sits in
        // pending at a time.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(() -> {
            // endless loop for task processing
            while (true) {
                // sleep at beginning to avoid immediate busy loop
                try {
                    // An interrupt is swallowed and the loop carries on.
                    Thread.sleep(2_000);
                } catch (InterruptedException e) {
                    // ignore
                }
                // retrieve batch of tasks from waiting directory
                try {
                    // Each round rescans the folder, so files written by schedule since the last
                    // round are included.
                    final String[] waitingTaskFiles = FileUtils.scanDirectoryForFiles(
                            workbenchWaitingTasksDir, new String[]{"*.task.json"});
                    // construct batch map
                    final Map<Task, String> taskBatchMap = new HashMap<>();
                    // parse tasks
                    final List<Task> taskBatchList = new ArrayList<>();
                    // When TaskUtils.parseTask returns null, the file stays in waiting and is
                    // parsed again every round.
                    for (String filename : waitingTaskFiles) {
                        File waitingTaskFile = new File(workbenchWaitingTasksDir, filename);
                        final Task task = TaskUtils.parseTask(waitingTaskFile);
                        if (task != null) {
                            // The map links each parsed task back to its file name, so the later
                            // moves can locate the file.
                            taskBatchMap.put(task, filename);
                            taskBatchList.add(task);
                        }
                    }
                    // sort by creation timestamp (older tasks first)
                    taskBatchList.sort(Comparator.comparing(t -> t.getCreated().getIso8601()));
                    // run redundancy check on waiting tasks (O(n^2)) and move out redundant tasks
                    final List<Task> removableTasks = new ArrayList<>();
                    // A task is collected when any later, newer task in the sorted list makes it
                    // redundant, so the newest of a redundant group survives. Example: with A, B,
                    // C sorted oldest first and A redundant to C, A is collected when j reaches C,
                    // and B and C run.
                    for (int i = 0; i < taskBatchList.size(); i++) {
                        Task task = taskBatchList.get(i);
                        for (int j = i + 1; j < taskBatchList.size(); j++) {
                            Task candidateTask = taskBatchList.get(j);
                            if (checkRedundancy(task, candidateTask)) {
                                removableTasks.add(task);
                                // Stop at the first match so each task is collected once.
                                break;
                            }
                        }
                    }
                    // move out the redundant tasks
                    for (Task task : removableTasks) {
                        final String filename = taskBatchMap.get(task);
                        File waitingTaskFile = new File(workbenchWaitingTasksDir, filename);
                        File skippedTaskFile = new File(workbenchSkippedTasksDir, filename);
                        // Skipped tasks replace any same-named file already in skipped.
                        moveFileDeleteTarget(waitingTaskFile, skippedTaskFile);
                    }

                    // drop out the removable tasks
                    taskBatchList.removeAll(removableTasks);

                    // now process tasks in queue
                    for (Task task : taskBatchList) {
                        final String filename = taskBatchMap.get(task);
                        File waitingTaskFile = new File(workbenchWaitingTasksDir, filename);
                        File pendingTaskFile = new File(workbenchPendingTasksDir, filename);
                        File completedTaskFile = new File(workbenchCompletedTasksDir, filename);

                        // Moving to pending before execution means a task interrupted by a crash
                        // is found in pending at the next start and returned to waiting.
                        moveFileDeleteTarget(waitingTaskFile, pendingTaskFile);

                        // try to apply one of the executors
                        final boolean taskProcessed = processTask(task);
                        if (taskProcessed) {
                            // The file is moved first and then rewritten with a completion
                            // timestamp; if the rewrite fails, only a warning is logged and the
                            // task stays in completed without the timestamp.
                            moveFileDeleteTarget(pendingTaskFile, completedTaskFile);
                            // mark task as completed
                            try {
                                final Task.Builder builder = Task.newBuilder(task).setCompleted(TaskUtils.createIsoTimestamp());
                                TaskUtils.toJsonFile(completedTaskFile, builder.build());
                            } catch (Exception e) {
                                log.warn("Cannot mark [{}] as completed.", completedTaskFile.getAbsolutePath());
                            }
                        } else {
                            // no executor processed the task; move back to waiting tasks dir
                            moveFileDeleteTarget(pendingTaskFile, waitingTaskFile);
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the rest of this round's batch; it is logged and the loop
                    // continues with the next round.
                    log.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns true only if some executor applies to both tasks and reports the first as redundant
     * to the second; with no executors, nothing is redundant.
     */
    private boolean checkRedundancy(Task task, Task candidateTask) {
        for (TaskExecutor taskExecutor : taskExecutorList) {
            if (taskExecutor.appliesTo(task) && taskExecutor.appliesTo(candidateTask)
                    && taskExecutor.isRedundantTo(task, candidateTask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Executors are tried in order until one returns true. An exception from one executor is
     * logged and the next is tried. The result is false when none succeeds, including when no
     * executor is registered.
     */
    private boolean processTask(Task task) {
        boolean taskProcessed = false;
        for (TaskExecutor taskExecutor : taskExecutorList) {
            // the executor can decide whether to process or not and report including success/failure
            try {
                taskProcessed |= taskExecutor.execute(task);
            } catch (Exception e) {
                log.warn("Cannot process task [{}] with executor [{}].", task.getType(),
                        taskExecutor.getClass(), e);
            }
            if (taskProcessed) {
                break;
            }
        }
        return taskProcessed;
    }

    /**
     * Creates and checks all four folders. Any file left in pending from an earlier run is moved
     * back to waiting so it is processed again.
     */
    private void manageTaskFolders() throws IOException {
        // ensure that task folders exist
        com.meltelin.artifact.analysis.utils.FileUtils.forceMkDirQuietly(workbenchWaitingTasksDir);
        com.meltelin.artifact.analysis.utils.FileUtils.forceMkDirQuietly(workbenchPendingTasksDir);
        com.meltelin.artifact.analysis.utils.FileUtils.forceMkDirQuietly(workbenchCompletedTasksDir);
        com.meltelin.artifact.analysis.utils.FileUtils.forceMkDirQuietly(workbenchSkippedTasksDir);

        org.meltelin.core.util.FileUtils.validateExists(workbenchWaitingTasksDir);
        org.meltelin.core.util.FileUtils.validateExists(workbenchPendingTasksDir);
        org.meltelin.core.util.FileUtils.validateExists(workbenchCompletedTasksDir);
        org.meltelin.core.util.FileUtils.validateExists(workbenchSkippedTasksDir);

        // shift pending tasks back to waiting
        final String[] files = org.meltelin.core.util.FileUtils.scanDirectoryForFiles(workbenchPendingTasksDir, new String[]{"*.task.json"});
        for (String filename : files) {
            File taskFile = new File(workbenchPendingTasksDir, filename);
            File destFile = new File(workbenchWaitingTasksDir, filename);
            moveFileDeleteTarget(taskFile, destFile);
        }
    }

    /**
     * An existing destination is deleted first because commons-io moveFile throws when the
     * destination already exists.
     */
    private void moveFileDeleteTarget(File taskFile, File destFile) throws IOException {
        if (destFile.exists()) {
            com.meltelin.artifact.analysis.utils.FileUtils.forceDelete(destFile);
        }
        org.apache.commons.io.FileUtils.moveFile(taskFile, destFile);
    }

    public void add(TaskExecutor taskExecutor) {
        taskExecutorList.add(taskExecutor);
    }

    /**
     * The file name is the task id plus the suffix the worker scans for, so the worker picks it up
     * in its next round.
     */
    public void schedule(Task task) throws IOException {
        log.info("Scheduled local [{}] task [{}].", task.getType(), task.getId());
        TaskUtils.toJsonFile(new File(getWorkbenchWaitingTasksDir(), task.getId() + ".task.json"), task);
    }

    public File getWorkbenchTasksBaseDir() {
        return workbenchTasksBaseDir;
    }

    public File getWorkbenchWaitingTasksDir() {
        return workbenchWaitingTasksDir;
    }

    public File getWorkbenchPendingTasksDir() {
        return workbenchPendingTasksDir;
    }

    public File getWorkbenchCompletedTasksDir() {
        return workbenchCompletedTasksDir;
    }

    public File getWorkbenchSkippedTasksDir() {
        return workbenchSkippedTasksDir;
    }
}
