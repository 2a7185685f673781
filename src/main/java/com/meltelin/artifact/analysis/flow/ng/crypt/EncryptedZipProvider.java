/*
 * Reads entries from an encrypted zip package using the user key file and password held in
 * ProviderParameters. The content key is found by reading the user keys, scanning the package's
 * keyslots NDJSON entry, and decoding the first keyslot whose HMAC check passes with those keys.
 * getEntryStream first runs an authentication pass over the requested entry and then returns its
 * decrypted bytes from memory through readEntryCompletely. Every read opens the package file again
 * and derives the content key again, so no stream or key is kept between calls.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.flow.ng.DecryptableKeyslot;
import com.meltelin.artifact.analysis.flow.ng.StreamReadingUtils;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.ProviderParameters;
import com.meltelin.artifact.analysis.flow.ng.exception.DecryptionImpossibleException;
import com.meltelin.artifact.analysis.flow.ng.exception.SelfcheckFailedException;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysStorage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.ZipInputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedZipProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EncryptedZipProvider.class);

    private final ProviderParameters param;

    public EncryptedZipProvider(ProviderParameters param) {
        this.param = param;
    }

    private Key getDecryptedContentKey(InputStream keyslotsFileInputStream) throws IOException, InvalidCipherTextException {
        UserKeysForConsumer userKeys;
        try {
            // The first read asks for the key file's self-check; if that fails, only a warning is
            // logged and the file is read again without the check, so a damaged key file can still
            // be tried.
            userKeys = UserKeysStorage.readUserKeysForConsumer(param.getUserKeysFile(), param.getPassword(), true);
        } catch (SelfcheckFailedException e) {
            LOG.warn("Keyfile's selfcheck failed: possibly corrupt at [{}]", param.getUserKeysFile().getPath());
            userKeys = UserKeysStorage.readUserKeysForConsumer(param.getUserKeysFile(), param.getPassword(), false);
        }

        // Closing the reader at the end of this block also closes the stream that was passed in,
        // so the caller cannot keep reading that zip stream after this method returns.
        try (
            BufferedInputStream bufferedInputStream = new BufferedInputStream(keyslotsFileInputStream, 16384);
            Reader reader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8);
            MappingIterator<DecryptableKeyslot> it = new ObjectMapper().readerFor(DecryptableKeyslot.class).readValues(reader);
        ) {
            while (it.hasNext()) {
                DecryptableKeyslot toCheck = it.next();
                // A keyslot whose HMAC does not verify against these user keys belongs to some
                // other user or is damaged, so it is skipped rather than decrypted.
                if (!toCheck.checkHmac(userKeys)) {
                    continue;
                }

                byte[] contentKey = toCheck.getContentKeyUsing(userKeys);
                // The first matching keyslot wins, and any later slots are not read. The key's
                // algorithm name is the algorithm and the mode strung together, the same name the
                // encrypting side uses.
                return new SecretKeySpec(contentKey, param.getContentAlgorithmParam().getAlgorithm() + param.getContentAlgorithmParam().getMode());
            }

            // null means no keyslot matched, either because the file has no slots or because every
            // HMAC check failed.
            return null;
        }
    }

    private Key processKeyslotsFile(ProviderParameters param) throws IOException, InvalidCipherTextException {
        try (InputStream inputStream = Files.newInputStream(param.getEncryptedZipPackage().toPath())) {
            try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                // The keyslots must be stored under this exact entry name; without it there is no
                // way to get the content key.
                boolean entryFound = StreamReadingUtils.skipToEntry(zipInputStream, "ae-dataset-keyslots.ndjson");
                if (!entryFound) {
                    throw new RuntimeException("Zip package incompatible: could not find keyslots file");
                }

                return getDecryptedContentKey(zipInputStream);
            }
        }
    }

    public InputStream getEntryStream(String entryName) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, InvalidCipherTextException {
        Key contentKey = processKeyslotsFile(param);
        // Stop here, before the package is opened again, when none of the keyslots matched the
        // user's keys.
        if (contentKey == null) {
            throw new DecryptionImpossibleException("No content key found for the specified user key.");
        }

        // authenticate the zip entry to ensure integrity
        try (InputStream fileIn = Files.newInputStream(param.getEncryptedZipPackage().toPath(), StandardOpenOption.READ)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(fileIn)) {
                boolean entryFound = StreamReadingUtils.skipToEntry(zipInputStream, entryName);
                if (!entryFound) {
                    throw new FileNotFoundException("Zip package incompatible: could not find requested entry");
                }
                // This first pass only checks the entry's authentication tag with the content key;
                // the data it decrypts is not kept.
                DecryptedEntryInputStream.ensureAuthenticated(zipInputStream, param.getContentAlgorithmParam(), contentKey);
            }
        } catch (AEADBadTagException e) {
            // A failed tag check means the entry was altered or the key is wrong, and it is turned
            // into an unchecked exception.
            throw new RuntimeException(e);
        }

        // get the entry bytes and save them in memory
        try (InputStream fileIn = Files.newInputStream(param.getEncryptedZipPackage().toPath(), StandardOpenOption.READ)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(fileIn)) {
                boolean entryFound = StreamReadingUtils.skipToEntry(zipInputStream, entryName);
                if (!entryFound) {
                    throw new FileNotFoundException("Zip package incompatible: could not find requested entry");
                }
                // The returned bytes come from readEntryCompletely, which opens the package again
                // and derives the content key again, so the whole entry is held in memory.
                return new ByteArrayInputStream(readEntryCompletely(entryName));
            }
        }
    }

    public byte[] readEntryCompletely(String entryName) throws IOException, InvalidCipherTextException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        // The key is looked up again here, because this method can also be called directly without
        // going through getEntryStream.
        Key contentKey = processKeyslotsFile(param);

        // open the desired entry, create a decryption stream, and read it fully
        try (InputStream fileIn = Files.newInputStream(param.getEncryptedZipPackage().toPath(), StandardOpenOption.READ)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(fileIn)) {
                boolean entryFound = StreamReadingUtils.skipToEntry(zipInputStream, entryName);
                if (!entryFound) {
                    throw new FileNotFoundException("Zip package incompatible: could not find requested entry");
                }

                // setup decryption
                try (DecryptedEntryInputStream decryptedInputStream = DecryptedEntryInputStream.createEntryDecryptionInputStream(zipInputStream, param.getContentAlgorithmParam(), contentKey)) {
                    // The whole decrypted entry is read into one byte array, so memory use grows
                    // with the size of the entry.
                    return IOUtils.toByteArray(decryptedInputStream);
                }
            }
        }
    }
}
