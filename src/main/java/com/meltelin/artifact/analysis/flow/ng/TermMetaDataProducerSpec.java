package com.meltelin.artifact.analysis.flow.ng;

import com.meltelin.artifact.analysis.flow.ng.crypt.param.GenericTmdProducerSpec;

import java.io.File;

/**
 * What {@link TermMetaDataProducer#produce(TermMetaDataProducerSpec)} packs: the plain terms
 * metadata, the keys it is encrypted for, the output archive, and whether customer terms stay in.
 */
public class TermMetaDataProducerSpec extends GenericTmdProducerSpec {

    /**
     * Only INTERNAL skips customer filtering in produce, so any other constant added here is
     * filtered.
     */
    public enum BuildType {
        /**
         * For delivery: customer terms metadata is removed before encryption.
         */
        EXTERNAL,
        /**
         * For internal use: all terms metadata, customer terms included.
         */
        INTERNAL
    }

    /**
     * A null value is filtered like EXTERNAL, because produce only compares it against INTERNAL.
     */
    private final BuildType buildType;

    public TermMetaDataProducerSpec(File termsMetaDataBaseDir, File allowedUserKeysDir, File licenseTextFile, File zipOutputFile, boolean enableImplicitTest, BuildType buildType) {
        super(termsMetaDataBaseDir, allowedUserKeysDir, licenseTextFile, zipOutputFile, enableImplicitTest);
        this.buildType = buildType;
    }

    public BuildType getBuildType() {
        return buildType;
    }
}
