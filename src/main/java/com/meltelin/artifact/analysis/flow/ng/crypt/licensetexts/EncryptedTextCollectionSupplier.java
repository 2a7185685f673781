/*
 * Builds the license-text entry of an encrypted archive from the normalization metadata. For each
 * license in the metadata's license map, ResolverUtils.findLicenseFor looks up a license file;
 * licenses without one are skipped. Each found file is read as UTF-8 and written as one JSON
 * LicenseTextEntry holding the canonical name, the file name and the text. The entry is gzipped
 * and then encrypted. EncryptedTextCollectionReader reads it back in this form.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt.licensetexts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.meltelin.artifact.analysis.flow.ng.EncryptedArchiveConstants;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedEntryOutputStream;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedZipSupplier;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.NormMetaSupplierParameters;
import com.meltelin.artifact.terms.model.LicenseTextEntry;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.ResolverUtils;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedTextCollectionSupplier {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptedTextCollectionSupplier.class);

    /**
     * Public entry point; all the work and every checked exception come from writeData.
     */
    public void process(NormMetaSupplierParameters param) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidKeyException {
        writeData(param);
    }

    protected void writeData(NormMetaSupplierParameters param) throws IOException, NoSuchProviderException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The resources close in reverse order: the SequenceWriter flushes its JSON, the writer
        // flushes to gzip, gzip writes its trailer, and then the encrypted entry and the supplier
        // close. Changing the order would close a stream before its data reaches it.
        try (
                final EncryptedZipSupplier supplier = new EncryptedZipSupplier(param);
                final EncryptedEntryOutputStream entryOutputStream = supplier.getEncryptedEntryStream(EncryptedArchiveConstants.LICENSE_TEXT_DB_ENTRY_NAME);
                final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(entryOutputStream, 64 * 1024);
                final OutputStreamWriter writer = new OutputStreamWriter(gzipOutputStream, StandardCharsets.UTF_8);
                final SequenceWriter seq = new ObjectMapper().writerFor(LicenseTextEntry.class).withRootValueSeparator("\n").writeValues(writer);
        ) {
            final NormalizationMetaData normMeta = param.getNormalizationMetaData();

            for (Map.Entry<String, TermsMetaData> entry : normMeta.getLicenseMetaDataMap().entrySet()) {
                final TermsMetaData tmd = entry.getValue();

                final File foundLicenseFile = ResolverUtils.findLicenseFor(tmd, normMeta);
                final String licenseText;

                // A null result only skips this license, with a trace log entry; the other
                // licenses are still written.
                if (foundLicenseFile == null) {
                    LOG.trace("No valid license file for license [{}].", tmd.getCanonicalName());
                    continue;
                }
                // The file is read fully into memory as UTF-8 and its streams close before the
                // entry is written.
                try (final InputStream inputStream = Files.newInputStream(foundLicenseFile.toPath());
                        final Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                    licenseText = IOUtils.toString(reader);
                }
                // Only the file's base name is stored, not its full path.
                final LicenseTextEntry licenseEntry = new LicenseTextEntry(tmd.getCanonicalName(), foundLicenseFile.getName(), licenseText);
                seq.write(licenseEntry);
            }
        }
    }

}
