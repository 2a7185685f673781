package com.meltelin.artifact.analysis.metascan;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Base of the scan supports: carries terms metadata and scan control properties and writes the
 * plain-text result logs of a scan (one file per log, created by {@link #init(File, String)},
 * extended line by line by {@link #log(File, String)}).
 */
public abstract class AbstractScanSupport {

    private final NormalizationMetaData normalizationMetaData;

    private final PropertyProvider propertyProvider;

    protected AbstractScanSupport(NormalizationMetaData normalizationMetaData, PropertyProvider propertyProvider) {
        this.normalizationMetaData = normalizationMetaData;
        this.propertyProvider = propertyProvider;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    public PropertyProvider getPropertyProvider() {
        return propertyProvider;
    }

    /**
     * Starts a log file: an existing file is replaced by one holding only the title line; missing
     * parent folders are created.
     */
    protected void init(File logFile, String title) throws IOException {
        FileUtils.forceMkdirParent(logFile);
        // The file is replaced, not appended to, so a rerun starts a fresh log. The line break is
        // always "\n", whatever the platform.
        FileUtils.write(logFile, title + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Appends the text and a line break to the log file; {@link #init(File, String)} has started
     * the file and created its parent folders.
     */
    protected void log(File logFile, String text) throws IOException {
        // CREATE lets this work without init, but the parent folder must then already exist. Each
        // call opens and closes the file.
        Files.writeString(logFile.toPath(), text + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

}
