/*
 * Restores the NormalizationMetaData that EncryptedTermMetaDataSupplierNG writes. The dataset
 * entry of an encrypted archive is opened through EncryptedZipProvider, gunzipped and read back
 * with Java deserialization as one object. That object is first completed by its own
 * post-deserialization step and then passed to InventoryUtils.initialize before it is returned.
 * Any failure along the way reaches the caller as one unchecked exception.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt.tmd;

import com.meltelin.artifact.analysis.flow.ng.EncryptedArchiveConstants;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedZipProvider;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.ProviderParameters;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.flow.common.AbstractFlow;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.GZIPInputStream;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Provides the {@link NormalizationMetaData} encoded by the {@link EncryptedTermMetaDataSupplierNG}.
 */
public class EncryptedTermMetaDataProviderNG extends AbstractFlow {

    /**
     * All checked and unchecked failures, including decryption, gzip and class-loading errors, are
     * wrapped in a RuntimeException with a configuration hint.
     */
    public NormalizationMetaData process(ProviderParameters param) {
        try {
            return readTermMetaData(param);
        } catch (Exception e) {
            throw new RuntimeException("An odd Exception likely indicates misconfiguration (for example): dataset / scanner version mismatch, keys unauthorized for this artifact, key or data integrity error, invalid dataset or keyfile locations, (or other). Please contact {meltelin} for support.", e);
        }
    }

    private NormalizationMetaData readContentFile(ProviderParameters param) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, ClassNotFoundException, InvalidCipherTextException {
        NormalizationMetaData data;
        final EncryptedZipProvider provider = new EncryptedZipProvider(param);
        // The stream chain reverses the supplier's chain of encrypted entry, gzip and object
        // stream, so both sides must change together.
        try (
                final InputStream inputStream = provider.getEntryStream(EncryptedArchiveConstants.DATASET_ENTRY_NAME);
                final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                final ObjectInputStream objectInputStream = new ObjectInputStream(gzipInputStream)
        ) {
            // The cast succeeds only if the entry holds a serialized NormalizationMetaData; any
            // other class fails here with a ClassCastException.
            final NormalizationMetaData normalizationMetaData = (NormalizationMetaData) objectInputStream.readObject();
            // This runs before InventoryUtils.initialize, so that call receives the object after
            // its own post-deserialization setup.
            normalizationMetaData.initializeFromDeserialized();
            InventoryUtils.initialize(normalizationMetaData);
            data = normalizationMetaData;
        }
        return data;
    }

    /**
     * Overridable hook; by default it reads the content file directly.
     */
    protected NormalizationMetaData readTermMetaData(final ProviderParameters param) throws NoSuchProviderException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException, ClassNotFoundException, InvalidAlgorithmParameterException, InvalidCipherTextException {
        return readContentFile(param);
    }

}
