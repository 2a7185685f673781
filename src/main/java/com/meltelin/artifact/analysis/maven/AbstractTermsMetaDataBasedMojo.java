package com.meltelin.artifact.analysis.maven;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.LocalTermsMetaDataLicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Base of the goals that work with terms metadata (TMD). {@link #execute()} reads the TMD from a
 * plain directory (one YAML file per term, the licence texts beside them), makes it available to
 * {@link InventoryUtils}, and runs {@link #doRun()}.
 */
public abstract class AbstractTermsMetaDataBasedMojo extends AbstractMojo {

    /**
     * The terms metadata directory.
     */
    @Parameter(property = "ae.terms.metadata.path", required = true)
    private File termsMetaDataDir;

    private NormalizationMetaData normalizationMetaData;

    private LicenseTextProvider licenseTextProvider;

    /**
     * A TMD that cannot be read and an unexpected exception of {@link #doRun()} end in a
     * {@link MojoExecutionException}; a {@link MojoFailureException} of {@link #doRun()} passes
     * through.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            // Any failure to read the directory is wrapped with the path, so the build reports
            // which TMD could not be read.
            normalizationMetaData = new NormalizationMetaData(termsMetaDataDir);
        } catch (Exception e) {
            throw new MojoExecutionException("Cannot read terms metadata from [" + termsMetaDataDir + "]: " + e.getMessage(), e);
        }
        getLog().info("Terms metadata read from " + termsMetaDataDir + " (" + normalizationMetaData.getLicenseMetaDataMap().size() + " terms).");

        // This is done before doRun so that InventoryUtils calls made by a goal see the TMD just
        // read.
        InventoryUtils.initialize(normalizationMetaData);
        licenseTextProvider = new LocalTermsMetaDataLicenseTextProvider(normalizationMetaData);

        try {
            doRun();
        } catch (MojoExecutionException | MojoFailureException e) {
            throw e;
        } catch (Exception e) {
            throw new MojoExecutionException(getClass().getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The TMD and the licence text provider are set before this runs.
     */
    protected abstract void doRun() throws Exception;

    /**
     * This is null until execute has read the TMD.
     */
    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    /**
     * This is null until execute has read the TMD.
     */
    public LicenseTextProvider getLicenseTextProvider() {
        return licenseTextProvider;
    }
}
