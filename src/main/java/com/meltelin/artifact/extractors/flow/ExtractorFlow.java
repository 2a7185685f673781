/*
 * Runs each extractor configuration from the parameter object, in list order, against one shared
 * and initially empty Inventory. It then wraps that inventory and the archive target directory in
 * an ExtractorResult, so contributions from all entries accumulate in a single result.
 */
package com.meltelin.artifact.extractors.flow;

import com.meltelin.artifact.extractors.configuration.ExtractorConfiguration;
import com.meltelin.flow.common.AbstractFlow;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.meltelin.core.inventory.processor.model.Inventory;

public class ExtractorFlow extends AbstractFlow {

    public ExtractorResult extract(ExtractorParam extractorParam) throws IOException {
        final List<ExtractorConfiguration> extractorConfigurationList = extractorParam.getExtractorConfigurationList();
        // A null list fails here through commons-lang3 Validate. An empty list yields a result
        // with an empty inventory.
        Validate.notNull(extractorConfigurationList);

        final File archiveTargetDir = extractorParam.getArchiveTargetDir();

        final Inventory aggregatedInventory = new Inventory();

        for (ExtractorConfiguration extractorConfiguration : extractorConfigurationList) {
            // Each entry is validated just before it contributes, so an entry is checked only
            // after all earlier entries have already written into the shared inventory.
            extractorConfiguration.validate();
            extractorConfiguration.contribute(archiveTargetDir, aggregatedInventory);
        }

        return new ExtractorResult()
                .fromInventory(aggregatedInventory)
                .withArchivesIn(archiveTargetDir);
    }

}
