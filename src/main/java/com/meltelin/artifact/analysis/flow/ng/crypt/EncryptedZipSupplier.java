/*
 * Builds an encrypted container in one pass over a single zip stream. The constructor reads the
 * allowed supplier keys, draws a fresh content key, creates the output file and writes the
 * keyslots entry and then the optional licence entry, so both come before any content entry.
 * Callers then open content entries one at a time with getEncryptedEntryStream, all encrypted
 * under the same content key, and must call close to finish the zip.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.flow.ng.DecryptableKeyslot;
import com.meltelin.artifact.analysis.flow.ng.EncryptedArchiveConstants;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.NormMetaSupplierParameters;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an encrypted container: a zip whose keyslots entry holds one {@link DecryptableKeyslot}
 * per allowed user (one JSON object per line), the licence text in clear if one is given, and the
 * entries opened with {@link #getEncryptedEntryStream(String)}, all encrypted with one random
 * content key. Closing it finishes the zip.
 */
public class EncryptedZipSupplier implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptedZipSupplier.class);

    private final NormMetaSupplierParameters param;

    /**
     * One key for every entry of this container: getEncryptedEntryStream hands it to each entry
     * stream, and writeKeyslots puts it into each allowed user's keyslot.
     */
    private final ContentEncryptionKey contentEncryptionKey;

    private final ZipOutputStream zipOutputStream;

    public EncryptedZipSupplier(NormMetaSupplierParameters param) throws IOException {
        this.param = param;
        final SecureRandom random = new SecureRandom();
        // Keys are read before the output file is touched, so an unreadable or empty key directory
        // throws without creating or truncating the container file.
        final List<UserKeysForSupplier> allowedUserKeys = readAllowedUserKeys(param.getAllowedUserKeysDir());

        this.contentEncryptionKey = ContentEncryptionKey.generate(random, param.getContentAlgorithmParam().getContentKeyLength());

        // Made absolute so getParentFile is not null for a bare name such as out.zip; missing
        // parent directories are created, and newOutputStream truncates an existing file.
        final File zipOutputFile = param.getZipOutputFile().getAbsoluteFile();
        Files.createDirectories(zipOutputFile.getParentFile().toPath());
        this.zipOutputStream = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipOutputFile.toPath())));
        // Keyslots go first because a reader needs its keyslot to get the content key. On failure
        // the stream is closed here, since the caller never receives an object it could close.
        try {
            writeKeyslots(allowedUserKeys, random);
            writeLicenseText();
        } catch (IOException | RuntimeException e) {
            zipOutputStream.close();
            throw e;
        }
        LOG.debug("Writing [{}] for [{}] user keys.", zipOutputFile, allowedUserKeys.size());
    }

    /**
     * Every regular file in the directory must be a supplier key file.
     */
    private static List<UserKeysForSupplier> readAllowedUserKeys(File allowedUserKeysDir) throws IOException {
        // listFiles returns null when the path is not a directory or cannot be listed; a null
        // directory takes the same branch, so all three cases end in the IOException.
        final File[] files = allowedUserKeysDir == null ? null : allowedUserKeysDir.listFiles(File::isFile);
        if (files == null) {
            throw new IOException("Allowed user keys directory [" + allowedUserKeysDir + "] is not readable.");
        }
        // Sorting by name makes the keyslot order depend only on the file names, not on the order
        // in which the file system lists them.
        Arrays.sort(files, Comparator.comparing(File::getName));
        final List<UserKeysForSupplier> keys = new ArrayList<>();
        for (File file : files) {
            // One file that is not a valid supplier key file fails the whole read with its
            // IOException.
            keys.add(UserKeysStorage.readUserKeysForSupplier(file));
        }
        if (keys.isEmpty()) {
            throw new IOException("No user keys in [" + allowedUserKeysDir + "]: nobody could read the container.");
        }
        return keys;
    }

    private void writeKeyslots(List<UserKeysForSupplier> allowedUserKeys, SecureRandom random) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        // getRaw returns a copy, so zeroing it in the finally block, after all keyslots are
        // written or writing fails, leaves the key held in contentEncryptionKey intact.
        final byte[] rawContentKey = contentEncryptionKey.getRaw();
        try {
            zipOutputStream.putNextEntry(new ZipEntry(EncryptedArchiveConstants.KEYSLOT_ENTRY_NAME));
            // One JSON object per user, each followed by a newline, in sorted file order; every
            // keyslot is created with the same SecureRandom instance.
            for (UserKeysForSupplier userKeys : allowedUserKeys) {
                final DecryptableKeyslot keyslot = DecryptableKeyslot.createDecryptableKeyslot(rawContentKey, userKeys, random);
                zipOutputStream.write(objectMapper.writeValueAsBytes(keyslot));
                zipOutputStream.write('\n');
            }
            zipOutputStream.closeEntry();
        } finally {
            Arrays.fill(rawContentKey, (byte) 0);
        }
    }

    private void writeLicenseText() throws IOException {
        // With no licence file no licence entry is written; otherwise the file's bytes are copied
        // in unencrypted.
        if (param.getLicenseTextFile() != null) {
            zipOutputStream.putNextEntry(new ZipEntry(EncryptedArchiveConstants.LICENSE_ENTRY_NAME));
            Files.copy(param.getLicenseTextFile().toPath(), zipOutputStream);
            zipOutputStream.closeEntry();
        }
    }

    /**
     * Starts the named entry; closing the returned stream ends it.
     */
    public EncryptedEntryOutputStream getEncryptedEntryStream(String entryName) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        // putNextEntry closes any entry still open, and ZipOutputStream rejects a name already
        // used, including the keyslot and licence entry names, with a ZipException.
        zipOutputStream.putNextEntry(new ZipEntry(entryName));
        return EncryptedEntryOutputStream.createEncryptionOutputStream(zipOutputStream, param.getContentAlgorithmParam(), contentEncryptionKey);
    }

    @Override
    public void close() throws IOException {
        // Closing writes the zip's central directory and closes the file; without it the container
        // is incomplete.
        zipOutputStream.close();
    }
}
