/*
 * Producer specification for the license-text collection. It adds nothing to
 * GenericTmdProducerSpec, and its constructor passes all five arguments to the superclass
 * unchanged.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt.licensetexts;

import com.meltelin.artifact.analysis.flow.ng.crypt.param.GenericTmdProducerSpec;

import java.io.File;

public class TextCollectionProducerSpec extends GenericTmdProducerSpec {

    public TextCollectionProducerSpec(File termsMetaDataBaseDir, File allowedUserKeysDir, File licenseTextFile, File zipOutputFile, boolean enableImplicitTest) {
        super(termsMetaDataBaseDir, allowedUserKeysDir, licenseTextFile, zipOutputFile, enableImplicitTest);
    }

}
