package com.meltelin.artifact.analysis.flow;

import java.io.File;
import java.util.function.Consumer;

/**
 * Holds the inputs of ObserveFolderFlow: the folder to observe, the folder keeping the state per
 * observed file, the base of temporary files and the consumer each new or changed file is handed to.
 */
public class ObserveFolderFlowParam extends ConfiguredFlowParam<ObserveFolderFlowParam> {

    /**
     * All four values are fixed at construction and returned as given. Nothing here checks them
     * for null or for existence.
     */
    private final File observationDir;
    private final File statusBaseDir;
    private final File tmpBaseDir;
    private final Consumer<File> consumer;

    /**
     * @param observationDir Folder observed for new or changed files.
     * @param statusBaseDir  Folder keeping one status file per observed file.
     * @param tmpBaseDir     Base folder of temporary files; the callers create and clean it.
     * @param consumer       Handles one file; an exception marks the file as failed.
     */
    public ObserveFolderFlowParam(File observationDir, File statusBaseDir, File tmpBaseDir, Consumer<File> consumer) {
        this.observationDir = observationDir;
        this.statusBaseDir = statusBaseDir;
        this.tmpBaseDir = tmpBaseDir;
        this.consumer = consumer;
    }

    public File getObservationDir() {
        return observationDir;
    }

    public File getStatusBaseDir() {
        return statusBaseDir;
    }

    public File getTmpBaseDir() {
        return tmpBaseDir;
    }

    public Consumer<File> getConsumer() {
        return consumer;
    }
}
