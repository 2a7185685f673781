package com.meltelin.artifact.analysis.flow.ng.crypt.param;

import com.meltelin.artifact.analysis.flow.ng.ContentAlgorithmParam;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;

/**
 * Inputs of a supplier that writes an encrypted container: the content cipher, the terms metadata
 * to write, the directory whose every file is the supplier key file of an allowed user, the licence
 * text to ship in clear as {@code LICENSE.txt} (may be null) and the container file.
 */
public class NormMetaSupplierParameters {

    private final ContentAlgorithmParam contentAlgorithmParam;

    private final NormalizationMetaData normalizationMetaData;

    private final File allowedUserKeysDir;

    private final File licenseTextFile;

    private final File zipOutputFile;

    /**
     * References are stored as given and not checked. The metadata is not copied, so changes made
     * to it before the supplier writes it end up in the container.
     */
    public NormMetaSupplierParameters(ContentAlgorithmParam contentAlgorithmParam, NormalizationMetaData normalizationMetaData, File allowedUserKeysDir, File licenseTextFile, File zipOutputFile) {
        this.contentAlgorithmParam = contentAlgorithmParam;
        this.normalizationMetaData = normalizationMetaData;
        this.allowedUserKeysDir = allowedUserKeysDir;
        this.licenseTextFile = licenseTextFile;
        this.zipOutputFile = zipOutputFile;
    }

    public ContentAlgorithmParam getContentAlgorithmParam() {
        return contentAlgorithmParam;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }

    public File getAllowedUserKeysDir() {
        return allowedUserKeysDir;
    }

    public File getLicenseTextFile() {
        return licenseTextFile;
    }

    /**
     * The stored File is returned as is, and nothing here checks that its directory exists.
     */
    public File getZipOutputFile() {
        return zipOutputFile;
    }
}
