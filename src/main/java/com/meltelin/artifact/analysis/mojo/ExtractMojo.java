package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.extractors.configuration.DirectoryScanExtractorConfiguration;
import com.meltelin.artifact.extractors.flow.ExtractorFlow;
import com.meltelin.artifact.extractors.flow.ExtractorParam;
import com.meltelin.artifact.extractors.flow.ExtractorResult;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.meltelin.core.inventory.InventoryUtils;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;
import org.meltelin.core.maven.kernel.AbstractProjectAwareMojo;

/**
 * Maven goal "extract-artifacts". It reads the reference inventory, extracts the archives found
 * below scanBaseDir into archiveTargetDir, and writes the aggregated inventory to
 * targetInventoryDir/targetInventoryPath.
 */
@Mojo(name = "extract-artifacts", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ExtractMojo extends AbstractProjectAwareMojo {

    /**
     * Injected by Maven from the running build. Being readonly, it cannot be set in the plugin
     * configuration.
     */
    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * Identifies this execution.
     */
    @Parameter(required = true)
    private String id;

    /**
     * Location that is scanned for archives.
     */
    @Parameter(required = true, defaultValue = "${project.build.directory}/scan")
    private File scanBaseDir;

    /**
     * Required reference inventory as base for sourcing artifact metadata. Wildcards allowed in the includes.
     */
    @Parameter(required = true)
    private File referenceInventoryDir;
    /**
     * Include pattern resolved against referenceInventoryDir, for example inventory/a.xls or
     * inventory/a.xlsx.
     */
    @Parameter(defaultValue = "inventory/*.xls*")
    private String referenceInventoryIncludes;

    /**
     * Directory where the target inventory is stored.
     */
    @Parameter(defaultValue = "${project.build.directory}/inventory")
    private File targetInventoryDir;

    /**
     * Path of the target inventory relative to the target inventory directory.
     */
    @Parameter(defaultValue = "${project.artifactId}-${project.version}-inventory.xls")
    private String targetInventoryPath;

    /**
     * Location where archives are extracted to.
     */
    @Parameter(defaultValue = "${project.basedir}/.archives")
    private File archiveTargetDir;

    public MavenProject getProject() {
        return project;
    }
    
    /**
     * Every exception from extract(), checked or runtime, is wrapped as a MojoFailureException
     * with its message and cause. Maven therefore reports it as a build failure.
     */
    @Override
    public void execute() throws MojoFailureException {
        try {
            extract();
        } catch (Exception e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    /**
     * With the defaults the target file is target/inventory/<artifactId>-<version>-inventory.xls.
     * The same file is given to the configuration and to the writer, which replaces it.
     */
    private void extract() throws IOException {
        // retrieve reference inventory
        final Inventory referenceInventory = InventoryUtils.readInventory(
                referenceInventoryDir, referenceInventoryIncludes);

        // prepare target inventory file
        final File targetInventoryFile = new File(targetInventoryDir, targetInventoryPath);

        // construct configuration
        final DirectoryScanExtractorConfiguration directoryScanExtractorConfiguration = new DirectoryScanExtractorConfiguration(
                id, referenceInventory, targetInventoryFile, scanBaseDir);

        // build parameters for flow
        final ExtractorParam extractorParam = new ExtractorParam()
                .using(directoryScanExtractorConfiguration)
                .extractArchivesTo(archiveTargetDir);

        // prepare the flow execution control
        final ExtractorFlow extractorFlow = new ExtractorFlow();

        // do the extraction
        getLog().info("Extracting archives from " + scanBaseDir);
        // The inventory is written only after extraction returns. If extraction throws, this
        // method writes no target file.
        final ExtractorResult extractorResult = extractorFlow.extract(extractorParam);
        
        // write the result
        new InventoryWriter().writeInventory(extractorResult.getAggregatedInventory(), targetInventoryFile);
    }
}
