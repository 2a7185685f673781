/*
 * A Maven goal, "report-artifacts", bound by default to compile, that checks analysis results
 * against a reference inventory. It feeds the results directory, the analysis directory and the
 * reference inventory into an InventoryReportModel. It then evaluates the model, writes an HTML
 * report and fails the build when the model reports a failure. execute turns IOExceptions into
 * MojoFailureException and lets the failure raised by report pass through as it is.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.report.InventoryReportModel;
import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.meltelin.core.inventory.InventoryUtils;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.maven.kernel.AbstractProjectAwareMojo;

@Mojo(name = "report-artifacts", defaultPhase = LifecyclePhase.COMPILE)
public class ReportMojo extends AbstractProjectAwareMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    /**
     * Identifies this execution in HTML report.
     */
    @Parameter(required = true)
    private String id;

    /**
     * Required reference inventory as base for sourcing artifact metadata. Wildcards allowed in the includes.
     */
    @Parameter(required = true)
    private File referenceInventoryDir;
    @Parameter(defaultValue = "inventory/*.xls*")
    private String referenceInventoryIncludes;

    /**
     * Location where analysis results are structured in detail.
     */
    @Parameter(defaultValue = "${project.basedir}/.analysis")
    private File analysisBaseDir;

    /**
     * Location where high-level analysis results are stored.
     */
    @Parameter(defaultValue = "${project.basedir}/.results")
    private File resultTargetDir;

    public MavenProject getProject() {
        return project;
    }
    
    @Override
    public void execute() throws MojoFailureException {
        try {
            report();
        } catch (IOException e) {
            // Only IOException is wrapped here. The MojoFailureException thrown by report is
            // declared by execute and propagates directly.
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    private void report() throws IOException, MojoFailureException {
        // The file name comes from the execution id. For example, id "core" gives
        // resultTargetDir/core-report.html.
        final File reportFile = new File(resultTargetDir, id + "-report.html");

        // retrieve reference inventory
        final Inventory referenceInventory = InventoryUtils.readInventory(
                referenceInventoryDir, referenceInventoryIncludes);

        final InventoryReportModel inventoryReportModel = new InventoryReportModel()
                .from(resultTargetDir)
                .withAnalysisPath(analysisBaseDir)
                .withReferenceInventory(referenceInventory);

        inventoryReportModel.evaluate();

        // The report is written before the failure check, so a failing build still produces the
        // file that the error message names.
        inventoryReportModel.createHtmlReport(reportFile);

        if (inventoryReportModel.isReportFailure()) {
            // retrieve path as link using / and relative to project
            final String reportPathUrl = FileUtils.normalizePathToLinux(
                    FileUtils.asRelativePath(project.getBasedir(), reportFile));

            // Maven treats MojoFailureException as a build failure rather than an unexpected
            // error, so the build stops with this message.
            throw new MojoFailureException("A problem was detected. Please check file: [" + reportPathUrl + "]");
        }
    }
}
