package com.meltelin.artifact.analysis.flow.ng.crypt.param;

import com.meltelin.artifact.analysis.flow.ng.ContentAlgorithmParam;

import java.io.File;

/**
 * Inputs of a reader of an encrypted container: the content cipher, the password of the user's
 * consumer key file, that key file and the container.
 */
public class ProviderParameters {

    private final ContentAlgorithmParam contentAlgorithmParam;

    private final String password;

    private final File userKeysFile;

    private final File encryptedZipPackage;

    /**
     * Nothing is checked here. The password is kept as an immutable String for as long as this
     * object lives.
     */
    public ProviderParameters(ContentAlgorithmParam contentAlgorithmParam, String password, File userKeysFile, File encryptedZipPackage) {
        this.contentAlgorithmParam = contentAlgorithmParam;
        this.password = password;
        this.userKeysFile = userKeysFile;
        this.encryptedZipPackage = encryptedZipPackage;
    }

    public ContentAlgorithmParam getContentAlgorithmParam() {
        return contentAlgorithmParam;
    }

    public String getPassword() {
        return password;
    }

    public File getUserKeysFile() {
        return userKeysFile;
    }

    public File getEncryptedZipPackage() {
        return encryptedZipPackage;
    }
}
