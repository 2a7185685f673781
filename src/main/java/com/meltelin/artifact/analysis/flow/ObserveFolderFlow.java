package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.flow.common.AbstractFlow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a folder and hands each new or changed file to a consumer once. The state of every
 * handled file is kept in a status file below the status folder, so that a restart does not hand
 * the same content over again.
 */
public class ObserveFolderFlow extends AbstractFlow {

    private final static Logger log = LoggerFactory.getLogger(ObserveFolderFlow.class);

    public static final String STATE_SCANNED = "scanned";
    public static final String STATE_FAILED = "failed";

    /** Suffix of the status file kept per observed file (same relative path). */
    public static final String STATUS_FILE_SUFFIX = ".status.properties";

    private static final String KEY_FILE = "file";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_LAST_MODIFIED = "lastModified";
    private static final String KEY_CHECKSUM = "checksum";
    private static final String KEY_STATE = "state";
    private static final String KEY_MESSAGE = "message";

    /**
     * The pause between passes is 2 seconds. It also follows a pass that ended in an exception.
     */
    private static final long POLLING_INTERVAL_MILLIS = 2 * 1000;

    /**
     * Polls the observation folder until the running thread is interrupted; then returns. A file
     * the consumer fails on is recorded as failed and is not handed over again until its content
     * changes; the watch goes on.
     */
    public void process(ObserveFolderFlowParam param) {
        final File observationDir = param.getObservationDir();
        log.info("Observing [{}] for files to scan...", observationDir.getAbsolutePath());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // A failing pass is only logged. An IOException on one file ends that pass, and
                // the remaining files wait for the next one.
                observe(param);
            } catch (Exception e) {
                log.warn("Exception while observing [{}].", observationDir.getAbsolutePath(), e);
            }
            try {
                Thread.sleep(POLLING_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the flag. Setting it again is what ends the
                // loop; without it the watch would go on.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Observing [{}] stopped.", observationDir.getAbsolutePath());
    }

    private void observe(ObserveFolderFlowParam param) throws IOException {
        final File observationDir = param.getObservationDir();
        for (String relativePath : FileUtils.scanDirectoryForFiles(observationDir, new String[]{"**/*"})) {
            // Checked per file so an interrupt ends a long pass early. The files left are picked
            // up when observing runs again, since they have no status yet.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            final File file = new File(observationDir, relativePath);
            // The status path mirrors the observed path, e.g. "a/b.zip" gets
            // "a/b.zip.status.properties" below the status dir.
            final File statusFile = new File(param.getStatusBaseDir(), relativePath + STATUS_FILE_SUFFIX);
            final Properties status = loadStatus(statusFile);

            // length and modification time unchanged: the content was handled before
            final String length = String.valueOf(file.length());
            final String lastModified = String.valueOf(file.lastModified());
            // The checksum is computed only when length or time differ. A missing status has no
            // values, so a new file always gets its checksum.
            if (length.equals(status.getProperty(KEY_LENGTH))
                    && lastModified.equals(status.getProperty(KEY_LAST_MODIFIED))) {
                continue;
            }

            // the same content may have been touched or copied again
            final String checksum = FileUtils.computeChecksum(file);
            final Properties newStatus = new Properties();
            newStatus.setProperty(KEY_FILE, relativePath);
            newStatus.setProperty(KEY_LENGTH, length);
            newStatus.setProperty(KEY_LAST_MODIFIED, lastModified);
            newStatus.setProperty(KEY_CHECKSUM, checksum);

            // Same content: the previous state and message carry over and the consumer is not
            // called again. A failed file stays failed.
            if (checksum.equals(status.getProperty(KEY_CHECKSUM))) {
                newStatus.setProperty(KEY_STATE, status.getProperty(KEY_STATE, STATE_SCANNED));
                if (status.getProperty(KEY_MESSAGE) != null) {
                    newStatus.setProperty(KEY_MESSAGE, status.getProperty(KEY_MESSAGE));
                }
            } else {
                log.info("Processing [{}]...", file.getAbsolutePath());
                try {
                    param.getConsumer().accept(file);
                    newStatus.setProperty(KEY_STATE, STATE_SCANNED);
                    log.info("Processing [{}] completed.", file.getAbsolutePath());
                } catch (Exception e) {
                    newStatus.setProperty(KEY_STATE, STATE_FAILED);
                    // The message may be null, which Properties does not accept; it is stored as
                    // the text "null".
                    newStatus.setProperty(KEY_MESSAGE, String.valueOf(e.getMessage()));
                    log.error("Processing [{}] failed: {}", file.getAbsolutePath(), e.getMessage());
                    // The stack trace is logged only at debug level.
                    log.debug("Processing [{}] failed.", file.getAbsolutePath(), e);
                }
            }
            // Written only after the consumer returns. A process that stops during consumption
            // hands the file over again on restart.
            writeStatus(statusFile, newStatus);
        }
    }

    private Properties loadStatus(File statusFile) throws IOException {
        final Properties properties = new Properties();
        if (statusFile.isFile()) {
            try (InputStream in = Files.newInputStream(statusFile.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    private void writeStatus(File statusFile, Properties status) throws IOException {
        FileUtils.forceMkdirParent(statusFile);
        try (OutputStream out = Files.newOutputStream(statusFile.toPath())) {
            status.store(out, "scan status");
        }
    }
}
