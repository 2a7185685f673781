/*
 * A Maven goal, "scan-artifacts", bound by default to compile, that scans the artifacts of the
 * target inventory and updates that inventory in place. The scan control properties are loaded
 * into a DefaultPropertyProvider. A ScanFlowParam is built from the inherited normalization
 * metadata and license texts, the analysis directory, those properties, the result directory and
 * the target inventory file. ScanFlow then produces the result inventory. Each artifact carrying
 * derived licenses or identified terms is logged, and the result is written back over the same
 * file the inventory was read from.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.flow.ScanFlow;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.flow.ScanFlowResult;
import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.util.Properties;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

@Mojo(name = "scan-artifacts", defaultPhase = LifecyclePhase.COMPILE)
public class ScanMojo extends AbstractTermsMetaDataBasedMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * Location of base dir where the inventory to be scanned is stored.
     */
    @Parameter(defaultValue = "${project.build.directory}/inventory")
    private File targetInventoryDir;

    /**
     * Location where target inventory is stored. Used to update the specified inventory.
     */
    @Parameter(defaultValue = "${project.artifactId}-${project.version}-inventory.xls")
    private String targetInventoryPath;

    /**
     * Location where archives are extracted to.
     */
    @Parameter(defaultValue = "${project.basedir}/.archives")
    private File archiveTargetDir;

    /**
     * Location where analysis results are structured in detail.
     */
    @Parameter(defaultValue = "${project.basedir}/.analysis")
    private File analysisBaseDir;

    /**
     * Location where scan control properties are stored.
     */
    @Parameter(defaultValue = "src/analysis/scan-control.properties")
    private File scanControlPropertiesFile;

    /**
     * Location where high-level analysis results are stored.
     */
    @Parameter(defaultValue = "${project.basedir}/.results")
    private File resultTargetDir;


    public MavenProject getProject() {
        return project;
    }

    @Override
    protected void doRun() throws Exception {
        final NormalizationMetaData normalizationMetaData = getNormalizationMetaData();
        final LicenseTextProvider licenseTextProvider = getLicenseTextProvider();

        // The properties file is loaded into plain Properties first and then copied into the
        // provider that configures the flow.
        final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
        final Properties properties = PropertyUtils.loadProperties(scanControlPropertiesFile);
        propertyProvider.putAll(properties);

        // prepare target inventory file
        final File targetInventoryFile = new File(targetInventoryDir, targetInventoryPath);

        // build parameters for flow
        final ScanFlowParam param = ScanFlowParam.build()
                .using(normalizationMetaData)
                .using(licenseTextProvider)
                .using(analysisBaseDir)
                .configuredBy(propertyProvider)
                .publishResultsTo(resultTargetDir)
                .withInventory(InventoryResource.fromFile(targetInventoryFile));

        // prepare the flow execution control
        final ScanFlow scanFlow = new ScanFlow();

        // do the scanning
        getLog().info("Scanning archives in " + archiveTargetDir);
        // The flow reads the inventory from targetInventoryFile through the InventoryResource and
        // returns its own inventory in the result.
        final ScanFlowResult scanFlowResult = scanFlow.process(param);

        // determine overall result inventory
        final Inventory scanInventory = scanFlowResult.getInventory();

        // report resulting changes
        for (Artifact artifact : scanInventory.getArtifacts()) {
            // These attribute keys are read from the scanned inventory. An artifact that has
            // neither of them produces no log output.
            String derivedLicenses = artifact.get("Derived Licenses");
            String identifiedTerms = artifact.get("Identified Terms");
            // For example, an artifact "a.jar" with no license, Derived Licenses "L1" and no
            // identified terms logs its header line, then an empty associated entry, "L1" as
            // identified, and an empty terms entry.
            if (derivedLicenses != null || identifiedTerms != null) {
                getLog().info(artifact.getId() + "<" + artifact.getChecksum() + ">:");
                // Null values are printed as empty strings so that the aligned labels still show.
                getLog().info("  Associated licenses:      " + (artifact.getLicense() == null ? "" : artifact.getLicense()));
                getLog().info("  Identified licenses:      " + (derivedLicenses == null ? "" : derivedLicenses));
                getLog().info("  Identified terms/markers: " + (identifiedTerms == null ? "" : identifiedTerms));
            }
        }

        // update target inventory
        getLog().info("Updating information in " + targetInventoryFile);
        // This overwrites the inventory file that served as the scan input, so repeated runs build
        // on the previous result.
        new InventoryWriter().writeInventory(scanInventory, targetInventoryFile);
    }

}
