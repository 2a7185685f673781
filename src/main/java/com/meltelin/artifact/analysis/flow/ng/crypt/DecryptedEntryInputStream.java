package com.meltelin.artifact.analysis.flow.ng.crypt;

import com.meltelin.artifact.analysis.flow.ng.ContentAlgorithmParam;
import com.meltelin.artifact.analysis.flow.ng.StreamReadingUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.ZipInputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.input.CloseShieldInputStream;

/**
 * Reads one entry written by {@link EncryptedEntryOutputStream}: the IV in clear, then the
 * ciphertext. The zip stream must stand at the entry's data; closing this stream leaves the zip
 * stream open.
 */
public class DecryptedEntryInputStream extends FilterInputStream {

    /**
     * Length of the IV that {@link EncryptedEntryOutputStream} writes before the ciphertext.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Only createEntryDecryptionInputStream builds instances, after the IV has been consumed.
     */
    private DecryptedEntryInputStream(InputStream decryptingStream) {
        super(decryptingStream);
    }

    /**
     * Reads exactly IV_LENGTH bytes first, leaving the stream at the ciphertext. The
     * transformation is algorithm and mode joined with nothing in between.
     */
    private static Cipher createDecryptionCipher(InputStream entryStream, ContentAlgorithmParam algoParam, Key contentKey) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        final byte[] iv = new byte[IV_LENGTH];
        StreamReadingUtils.readOrThrow(entryStream, iv);
        final Cipher cipher = Cipher.getInstance(algoParam.getAlgorithm() + algoParam.getMode(), algoParam.getProvider());
        cipher.init(Cipher.DECRYPT_MODE, contentKey, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Decrypts the whole entry and discards the plaintext, only to check the authentication tag.
     *
     * @throws AEADBadTagException if the entry was altered or the key does not belong to it.
     */
    public static void ensureAuthenticated(ZipInputStream zipInputStream, ContentAlgorithmParam algoParam, Key contentKey) throws IOException, AEADBadTagException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        final Cipher cipher = createDecryptionCipher(zipInputStream, algoParam, contentKey);
        // 64 * 1024 = 65536 bytes per read.
        final byte[] buffer = new byte[64 * 1024];
        int read;
        // The zip stream returns -1 at the end of the current entry, so only this entry is
        // consumed.
        while ((read = zipInputStream.read(buffer)) >= 0) {
            cipher.update(buffer, 0, read);
        }
        try {
            cipher.doFinal();
        } catch (AEADBadTagException e) {
            throw e;
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException("Encrypted entry is malformed.", e);
        }
    }

    public static DecryptedEntryInputStream createEntryDecryptionInputStream(ZipInputStream zipInputStream, ContentAlgorithmParam algoParam, Key contentKey) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        final Cipher cipher = createDecryptionCipher(zipInputStream, algoParam, contentKey);
        // The close shield is what keeps the zip stream open when the returned stream is closed.
        // The caller still owns and closes the zip stream.
        return new DecryptedEntryInputStream(new CipherInputStream(CloseShieldInputStream.wrap(zipInputStream), cipher));
    }
}
