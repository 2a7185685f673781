/*
 * Reads a result inventory and turns its artifacts into zip archives in a target directory, then
 * adds the inventory to an aggregated inventory. The analysis-directory constructor picks the
 * extracted-files directory with fallbacks and looks up optional documentation, license and node
 * module directories beside it. contribute stages package content under a .tmp folder next to the
 * target directory, in "[doc]" and "[license]" subfolders, and hands it to
 * PackageExtractorConfiguration for archiving. It zips node modules straight into the target
 * directory, with a checksum in each file name.
 */
package com.meltelin.artifact.extractors.configuration;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DefaultExtractorConfiguration extends AbstractExtractorConfiguration {

    private final static Logger LOG = LoggerFactory.getLogger(DefaultExtractorConfiguration.class);

    // optional: if available the according directories will be included in the respective artifact archive
    private final File packageDocBaseDir;
    private final File packageLicenseBaseDir;
    private final File webModuleBaseDir;

    private File extractedFilesBaseDir;

    /**
     * All three optional directories stay null here, so contribute skips the doc, license and node
     * module steps, and package artifacts reach archiving with nothing staged.
     */
    protected DefaultExtractorConfiguration(String name, File resultInventory, File extractedFilesBaseDir, String ignore) {
        super(name, resultInventory);

        this.extractedFilesBaseDir = extractedFilesBaseDir;

        // set to null to indicate these are not in place
        this.packageDocBaseDir = null;
        this.packageLicenseBaseDir = null;
        this.webModuleBaseDir = null;
    }

    public DefaultExtractorConfiguration(String name, File resultInventory, File analysisDir) {
        super(name, resultInventory);

        this.extractedFilesBaseDir = new File(analysisDir, "extracted-scan");

        this.packageDocBaseDir = exist(new File(analysisDir, "usr-share-doc"));
        this.packageLicenseBaseDir = exist(new File(analysisDir, "usr-share-licenses"));
        this.webModuleBaseDir = exist(new File(analysisDir, "node_modules"));

        // fall back to the 'scan' subdirectory or to the analysis directory itself when it is a scan directory
        if (!extractedFilesBaseDir.exists()) {
            extractedFilesBaseDir = new File(analysisDir, "scan");
            // If neither "extracted-scan" nor "scan" exists, a directory named like "scan-1" is
            // used itself; otherwise the missing "scan" path is kept.
            if (!extractedFilesBaseDir.exists() && analysisDir.getName().startsWith("scan-")) {
                extractedFilesBaseDir = analysisDir;
            }
        }
    }

    /**
     * Use this constructor if inventory and according files are in the same directory
     */
    public DefaultExtractorConfiguration(String name, File resultInventory) {
        // The subfolders are looked up in the directory that holds the inventory file.
        this(name, resultInventory, resultInventory.getParentFile());
    }

    @Override
    public void validate() {
        // Only the inventory file must exist; the optional directories are checked later in
        // contribute.
        FileUtils.validateExists(getResultInventoryFile());
    }

    /**
     * The temporary aggregation folder is created next to the target directory.
     */
    @Override
    public void contribute(File targetDir, Inventory aggregatedInventory) throws IOException {
        // The inventory is read fresh on each call; its artifacts get archive attributes and are
        // then added to the aggregate.
        final Inventory inventory = new InventoryReader().readInventory(getResultInventoryFile());

        // i counts from 1 after each increment, so progress logs read like "3/10".
        int i=0, size = inventory.getArtifacts().size();

        File tmpFolder = new File(targetDir.getParentFile(), ".tmp");
        // The folder is wiped first so content staged by an earlier run cannot end up in new
        // archives; every artifact in this call shares it.
        if (tmpFolder.exists()) {
            FileUtils.deleteDirectory(tmpFolder);
        }
        tmpFolder.mkdirs();

        // only package and nodejs-module artifacts are processed
        for (Artifact artifact : inventory.getArtifacts()) {
            // The artifact id must be derived before getArtifactId is used to build directory and
            // zip names.
            artifact.deriveArtifactId();

            i++;

            final String artifactType = artifact.get("Type");

            if ("package".equals(artifactType)) {
                LOG.info("Compressing [{}], {}/{}", artifact.getId(), i, size);

                // aggregate the content in the tmp folder before it is archived
                final File tmpAggregationFolder = new File(tmpFolder, "content_" + artifact.getId());

                // The default source is packageDocBaseDir/<artifactId>; the "Package Documentation
                // Path" attribute replaces it only when it names an existing directory.
                if (packageDocBaseDir != null && packageDocBaseDir.exists()) {
                    File sourceDir = new File(packageDocBaseDir, artifact.getArtifactId());
                    final String artifactDocDir = artifact.get("Package Documentation Path");
                    if (StringUtils.notEmpty(artifactDocDir)) {
                        final File sourceDirCandidate = new File(artifactDocDir);
                        if (sourceDirCandidate.exists() && sourceDirCandidate.isDirectory()) {
                            sourceDir = sourceDirCandidate;
                        }
                    }
                    // A source that exists as a plain file, or a copy that fails, is written to
                    // the artifact's "Errors" attribute with a newline separator, and the loop
                    // goes on.
                    if (sourceDir.exists()) {
                        if (sourceDir.isDirectory()) {
                            final File targetChildFolder = new File(tmpAggregationFolder, "[doc]");
                            targetChildFolder.mkdirs();
                            try {
                                FileUtils.copyDirectory(sourceDir, targetChildFolder);
                            } catch (Exception e) {
                                LOG.error("Cannot contribute package documentation directory {}. {}", sourceDir, e.getMessage());
                                artifact.append("Errors", "Package documentation directory " + sourceDir + " was not copied.", "\n");
                            }
                        } else {
                            LOG.warn("The concluded package documentation directory is not a directory. Please check whether the data was correctly extracted: {}", sourceDir);
                            artifact.append("Errors", "Corrupt package documentation dir " + sourceDir + " was not copied.", "\n");
                        }
                    }
                }
                if (packageLicenseBaseDir != null && packageLicenseBaseDir.exists()) {
                    File sourceDir = new File(packageLicenseBaseDir, artifact.getArtifactId());
                    final String artifactLicenseDir = artifact.get("Package License Path");
                    if (StringUtils.notEmpty(artifactLicenseDir)) {
                        final File artifactLicensePath = new File(artifactLicenseDir);
                        if (artifactLicensePath.exists() && artifactLicensePath.isDirectory()) {
                            sourceDir = artifactLicensePath;
                        }
                    }
                    // Unlike the doc step, there is no directory check and no catch, so a copy
                    // IOException ends contribute for all remaining artifacts.
                    if (sourceDir.exists()) {
                        final File targetChildFolder = new File(tmpAggregationFolder, "[license]");
                        targetChildFolder.mkdirs();

                        FileUtils.copyDirectory(sourceDir, targetChildFolder);
                    }
                }

                // Called for every package artifact, even when no doc or license content was
                // staged.
                PackageExtractorConfiguration.createArchiveFromAggregationFolder(artifact, tmpAggregationFolder, targetDir, tmpFolder);
            }

            // This test is separate from the package branch, but no artifact can have both types.
            if ("nodejs-module".equals(artifactType) && webModuleBaseDir != null && webModuleBaseDir.exists()) {
                LOG.info("Compressing [{}], {}/{}", artifact.getId(), i, size);

                String webModuleName = artifact.getArtifactId();

                // strip a trailing '@' to find the module directory
                if (webModuleName.endsWith("@")) {
                    // For example "lodash@" becomes "lodash", so the name matches the folder under
                    // node_modules.
                    webModuleName = webModuleName.substring(0, webModuleName.length() - 1);
                }

                // An artifact that already has an archive path keeps it, and the rest of this
                // artifact's handling is skipped.
                if (StringUtils.notEmpty(artifact.get("Archive Path"))) {
                    // skip export if archive path already exists
                    continue;
                }

                final File sourceDir = new File(webModuleBaseDir, webModuleName);
                if (sourceDir.exists()) {
                    // For example "@types/node" becomes "@types_node", so the zip is a single file
                    // directly in targetDir.
                    String webModuleZipName = webModuleName.replace("/", "_");

                    // A temporary name is needed because the checksum used in the final name is
                    // known only after zipping.
                    final File targetZipTmpFile = new File(targetDir, webModuleZipName + ".zip_tmp");
                    FileUtils.zipNative(sourceDir, targetZipTmpFile);

                    // also append the checksum of the archive (otherwise it will not be unique in the target folder)
                    final String checksum = FileUtils.computeChecksum(targetZipTmpFile);

                    final File targetZipFile = new File(targetDir, String.format("%s-%s.zip", webModuleZipName, checksum));
                    // Equal content gives the same checksum and so the same name; the new zip is
                    // then dropped and the existing file reused.
                    if (targetZipFile.exists()) {
                        targetZipTmpFile.delete();
                    } else {
                        FileUtils.moveFile(targetZipTmpFile, targetZipFile);
                    }

                    artifact.set("Archive Path", targetZipFile.getAbsolutePath());
                    artifact.set("Analysis Path", null);
                    // The checksum attribute is computed from the final file, which may be an
                    // archive that was already present.
                    artifact.set(Artifact.Attribute.CHECKSUM, FileUtils.computeChecksum(targetZipFile));
                }
            }
        }

        // contribute aggregated inventory
        addToInventory(inventory, aggregatedInventory);
    }

    /**
     * May point to a directory that does not exist, since the "scan" fallback is kept even when it
     * is missing.
     */
    public File getExtractedFilesBaseDir() {
        return extractedFilesBaseDir;
    }
}
