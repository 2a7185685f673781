/*
 * Fluent builder for the extractor configurations and archive target directory that
 * ExtractorFlow.extract reads.
 */
package com.meltelin.artifact.extractors.flow;

import com.meltelin.artifact.extractors.configuration.ExtractorConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtractorParam {

    private List<ExtractorConfiguration> extractorConfigurationList;

    private File archiveTargetDir;

    /**
     * Keeps the caller's list itself, so later using calls append to that same list object.
     */
    public ExtractorParam(List<ExtractorConfiguration> extractorConfigurationList) {
        this.extractorConfigurationList = extractorConfigurationList;
    }

    public ExtractorParam() {
    }

    /**
     * Creates the list on first use, which lets the no-argument constructor be followed by using
     * calls. Entries keep insertion order, and duplicates are kept.
     */
    public ExtractorParam using(ExtractorConfiguration extractorConfiguration) {
        if (extractorConfigurationList == null) {
            extractorConfigurationList = new ArrayList<>();
        }
        extractorConfigurationList.add(extractorConfiguration);
        return this;
    }

    public ExtractorParam extractArchivesTo(File archiveTargetDir) {
        this.archiveTargetDir = archiveTargetDir;
        return this;
    }

    public List<ExtractorConfiguration> getExtractorConfigurationList() {
        return extractorConfigurationList;
    }

    public File getArchiveTargetDir() {
        return archiveTargetDir;
    }
}
