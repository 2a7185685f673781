/*
 * A Maven goal, "execute-workbench", bound by default to process-resources, that runs a
 * WorkbenchExecution. It takes the normalization metadata and license text provider from the
 * inherited accessors and passes them in with the workbench directory and control properties file.
 * doRun then builds the execution, gives it the reference inventory location and launches it, in
 * that order.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;
import com.meltelin.artifact.analysis.workbench.WorkbenchExecution;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "execute-workbench", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ExecuteWorkbenchMojo extends AbstractTermsMetaDataBasedMojo {

    /**
     * Location of base dir where the workbench resides.
     */
    @Parameter(defaultValue = "${project.basedir}/.workbench")
    private File workbenchBaseDir;

    /**
     * Location of the workbench control properties file.
     */
    @Parameter(defaultValue = "src/analysis/workbench.properties")
    private File workbenchControlPropertiesFile;

    /**
     * Required reference inventory as base for sourcing artifact metaData.
     */
    @Parameter(required = true)
    private File referenceInventoryDir;
    /**
     * Pattern resolved against referenceInventoryDir. The default selects files under inventory
     * whose extension begins with xls, such as .xls or .xlsx.
     */
    @Parameter(defaultValue = "inventory/*.xls*")
    private String referenceInventoryIncludes;

    @Override
    protected void doRun() throws Exception {
        // Both values are handed on unchanged to the WorkbenchExecution constructor.
        final NormalizationMetaData normalizationMetaData = getNormalizationMetaData();
        final LicenseTextProvider licenseTextProvider = getLicenseTextProvider();

        // create work bench
        final WorkbenchExecution workbenchExecution = new WorkbenchExecution(
                normalizationMetaData, licenseTextProvider, workbenchBaseDir, workbenchControlPropertiesFile);

        // configure work bench
        workbenchExecution.configureReferenceInventory(referenceInventoryDir, referenceInventoryIncludes);

        // launch work bench
        workbenchExecution.executeWorkbench();
    }

}
