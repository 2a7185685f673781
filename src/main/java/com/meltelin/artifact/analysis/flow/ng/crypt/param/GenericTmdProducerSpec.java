package com.meltelin.artifact.analysis.flow.ng.crypt.param;

import java.io.File;

/**
 * Common inputs of the producers of an encrypted container: the plain terms metadata directory,
 * the directory of the allowed users' supplier key files, the licence text shipped in the container
 * (may be null), the container file to write, and whether the producer reads its output back as a
 * check.
 */
public class GenericTmdProducerSpec {

    private final File termsMetaDataBaseDir;

    private final File allowedUserKeysDir;

    private final File licenseTextFile;

    private final File zipOutputFile;

    private final boolean enableImplicitTest;

    /**
     * Nothing is checked or copied here; File is immutable, so the spec cannot change after
     * construction.
     */
    public GenericTmdProducerSpec(File termsMetaDataBaseDir, File allowedUserKeysDir, File licenseTextFile, File zipOutputFile, boolean enableImplicitTest) {
        this.termsMetaDataBaseDir = termsMetaDataBaseDir;
        this.allowedUserKeysDir = allowedUserKeysDir;
        this.licenseTextFile = licenseTextFile;
        this.zipOutputFile = zipOutputFile;
        this.enableImplicitTest = enableImplicitTest;
    }

    public File getTermsMetaDataBaseDir() {
        return termsMetaDataBaseDir;
    }

    public File getAllowedUserKeysDir() {
        return allowedUserKeysDir;
    }

    /**
     * Null passes through unchanged and means no licence text, as the class comment allows.
     */
    public File getLicenseTextFile() {
        return licenseTextFile;
    }

    public File getZipOutputFile() {
        return zipOutputFile;
    }

    public boolean isEnableImplicitTest() {
        return enableImplicitTest;
    }
}
