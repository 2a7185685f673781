/*
 * A Maven goal, "scan-inventory", bound by default to compile, that scans an inventory file and
 * writes the result to a new file. It first makes sure the target's parent directory exists and
 * creates the target file. It then reads the input inventory, runs ScanFlow with the analysis
 * directory, the inherited license texts and normalization metadata, and the loaded properties,
 * and writes the scanned inventory to the target.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.flow.ScanFlow;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.flow.ScanFlowResult;
import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.utils.PropertyUtils;

import java.io.File;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

@Mojo(name = "scan-inventory", defaultPhase = LifecyclePhase.COMPILE)
public class ScanSimpleMojo extends AbstractTermsMetaDataBasedMojo {

    @Parameter(required = true)
    public File inputInventory;

    @Parameter(required = true)
    public File targetFile;

    @Parameter(required = true)
    public File analysisBaseDir;

    @Parameter(required = true)
    public File propertiesFile;

    @Override
    protected void doRun() throws Exception {
        // This directory also receives the published scan results. It is null when targetFile has
        // no parent path, and in that case null goes to publishResultsTo.
        File targetDirectory = this.targetFile.getParentFile();
        if (targetDirectory != null && !targetDirectory.exists()) {
            if (!targetDirectory.mkdirs()) {
                throw new MojoFailureException("Failed to create parent directory for output: " + targetDirectory.getAbsolutePath());
            }
        }

        // File.createNewFile returns false when the file already exists, so an existing target
        // file fails the goal instead of being overwritten.
        if (!targetFile.createNewFile()) {
            throw new MojoFailureException("Failed to create output file: " + targetFile.getAbsolutePath());
        }

        Inventory inventory = new InventoryReader().readInventory(inputInventory);

        final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
        propertyProvider.putAll(PropertyUtils.loadProperties(propertiesFile));

        // first launch analysis
        final ScanFlowParam scanFlowParam = ScanFlowParam.build()
                .using(this.analysisBaseDir)
                .using(this.getLicenseTextProvider())
                .using(this.getNormalizationMetaData())
                .publishResultsTo(targetDirectory)
                .withInventory(inventory)
                .configuredBy(propertyProvider);

        final ScanFlow scanFlow = new ScanFlow();
        final ScanFlowResult scanFlowResult = scanFlow.process(scanFlowParam);
        // The scanned inventory replaces the one that was read, and only the scanned one is
        // written out.
        inventory = scanFlowResult.getInventory();

        // dump inventory
        final InventoryWriter inventoryWriter = new InventoryWriter();
        inventoryWriter.writeInventory(inventory, targetFile);
    }

}
