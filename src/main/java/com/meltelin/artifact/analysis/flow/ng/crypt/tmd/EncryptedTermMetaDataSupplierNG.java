/*
 * Writes the NormalizationMetaData from the parameters into the dataset entry of an encrypted
 * archive. The whole object graph is written with Java serialization, gzipped with a 64 KiB
 * buffer, and encrypted by the entry stream that EncryptedZipSupplier provides.
 * EncryptedTermMetaDataProviderNG reads this entry back.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt.tmd;

import com.meltelin.artifact.analysis.flow.ng.EncryptedArchiveConstants;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedEntryOutputStream;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedZipSupplier;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.NormMetaSupplierParameters;
import com.meltelin.flow.common.AbstractFlow;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.NoSuchPaddingException;

/**
 * This supplier supplies a serialized {@code NormalizationMetaData} object, gzipped and written to an encrypted entry.
 */
public class EncryptedTermMetaDataSupplierNG extends AbstractFlow {

    public void process(NormMetaSupplierParameters param) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidKeyException {
        // The zip supplier is closed only after writeTermMetaData has closed its entry stream, so
        // the entry is complete before the archive is finished.
        try (final EncryptedZipSupplier zipSupplier = new EncryptedZipSupplier(param)) {
            writeTermMetaData(zipSupplier, param);
        }
    }

    protected void writeTermMetaData(final EncryptedZipSupplier zipSupplier, NormMetaSupplierParameters param) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        // The resources close in reverse order: the object stream flushes, gzip writes its
        // trailer, and then the encrypted entry closes. A different order would leave a truncated
        // entry.
        try (final EncryptedEntryOutputStream os = zipSupplier.getEncryptedEntryStream(EncryptedArchiveConstants.DATASET_ENTRY_NAME);
             final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(os, 64 * 1024);
             final ObjectOutputStream objectOutputStream = new ObjectOutputStream(gzipOutputStream)) {
            // The metadata and every object it references must be serializable, or writeObject
            // throws.
            objectOutputStream.writeObject(param.getNormalizationMetaData());
        }
    }
}
