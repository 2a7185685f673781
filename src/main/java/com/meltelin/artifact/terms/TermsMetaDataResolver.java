/*
 * Eagerly created singleton that, when the class initializes, reads the terms metadata path from
 * locally discovered properties and builds NormalizationMetaData from it once. get exposes that
 * single instance.
 */
package com.meltelin.artifact.terms;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.utils.ConfigurationDiscovery;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TermsMetaDataResolver {

    private static final Logger LOG = LoggerFactory.getLogger(TermsMetaDataResolver.class);

    private static final TermsMetaDataResolver INSTANCE = new TermsMetaDataResolver();

    private NormalizationMetaData normalizationMetaData;

    private TermsMetaDataResolver() {
        discover();
    }

    private void discover() {
        try {
            final Properties properties = ConfigurationDiscovery.discoverLocalProperties();
            final File termsMetadataPath = new File(properties.getProperty("ae.terms.metadata.path"));

            normalizationMetaData = new NormalizationMetaData(termsMetadataPath);
        } catch (Exception e) {
            LOG.error("Cannot resolve terms metadata. Cannot complete initialize.", e);
        }
    }

    public static NormalizationMetaData get() {
        return INSTANCE.normalizationMetaData;
    }
}
