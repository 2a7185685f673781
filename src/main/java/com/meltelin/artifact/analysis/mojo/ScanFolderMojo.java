package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.flow.ObserveFolderFlow;
import com.meltelin.artifact.analysis.flow.ObserveFolderFlowParam;
import com.meltelin.artifact.analysis.flow.ScanConsumer;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryDirResource;
import com.meltelin.resource.InventoryResource;

import java.io.File;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Maven goal "scan-folder". It observes inputDir and hands each file to a ScanConsumer, which
 * scans against the reference inventory and writes results to outputDir.
 */
@Mojo(name = "scan-folder", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ScanFolderMojo extends AbstractTermsMetaDataBasedMojo {

    /**
     * Location of base dir where the archives reside to be scanned.
     */
    @Parameter(defaultValue = "${project.basedir}/.input")
    private File inputDir;

    /**
     * Location of base dir where analysis information is managed.
     */
    @Parameter(defaultValue = "${project.basedir}/.analysis")
    private File analysisDir;

    /**
     * Location of base dir where the temporary scanning artifacts are maintained (extraction, inventory).
     */
    @Parameter(defaultValue = "${project.basedir}/.analysis/tmp")
    private File tmpBaseDir;

    /**
     * Location of base dir where the scanning status artifacts per archive is maintained.
     */
    @Parameter(defaultValue = "${project.basedir}/.analysis/status")
    private File statusBaseDir;

    /**
     * Location where scan results are stored.
     */
    @Parameter(defaultValue = "${project.basedir}/.output")
    private File outputDir;

    /**
     * Location of the scan control properties file.
     */
    @Parameter(defaultValue = "src/analysis/scan-control.properties")
    private File scanControlPropertiesFile;

    /**
     * Delay between repeated scanning attempts in seconds.
     */
    @Parameter(defaultValue = "10")
    private int delayInSeconds;

    /**
     * Required reference inventory.
     */
    @Parameter(required = true)
    private File referenceInventoryDir;
    @Parameter(defaultValue = "inventory/*.xls*")
    private String referenceInventoryIncludes;

    @Override
    protected void doRun() throws Exception {
        final NormalizationMetaData normalizationMetaData = getNormalizationMetaData();
        final LicenseTextProvider licenseTextProvider = getLicenseTextProvider();

        final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
        // Scan control properties are loaded once into a single provider, which the shared scan
        // template is configured with.
        final Properties properties = PropertyUtils.loadProperties(scanControlPropertiesFile);
        propertyProvider.putAll(properties);

        // Common scan settings given to the consumer for every file it handles.
        final ScanFlowParam scanFlowParamTemplate = ScanFlowParam.build()
                .using(normalizationMetaData)
                .using(licenseTextProvider)
                .using(analysisDir)
                .configuredBy(propertyProvider);

        // The reference inventory is passed as a resource built from the directory and the include
        // pattern, not read into an Inventory at this point.
        final InventoryResource referenceInventoryResource = InventoryDirResource.attach(
                referenceInventoryDir, referenceInventoryIncludes);

        final Consumer<File> consumer = new ScanConsumer(analysisDir, tmpBaseDir, outputDir,
                referenceInventoryResource, scanFlowParamTemplate);

        final ObserveFolderFlowParam param = new ObserveFolderFlowParam(inputDir, statusBaseDir, tmpBaseDir, consumer);
        // ensure the observed folder exists and start with a fresh tmp folder
        FileUtils.forceMkdir(param.getObservationDir());
        // The tmp dir is deleted before it is recreated, so nothing left from an earlier run
        // remains. The observation dir is only created, never cleared, so files already waiting in
        // it are kept.
        FileUtils.deleteDirectory(param.getTmpBaseDir());
        FileUtils.forceMkdir(param.getTmpBaseDir());

        // Must run after the directory setup above.
        new ObserveFolderFlow().process(param);
    }

}
