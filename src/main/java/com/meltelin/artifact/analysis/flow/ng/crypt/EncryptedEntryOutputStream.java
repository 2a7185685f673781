/*
 * Writes one encrypted entry into an open ZipOutputStream. The factory method builds a cipher from
 * the given algorithm parameters and content key with a fresh random IV, writes that IV in the
 * clear as the first bytes of the current entry, then returns a stream that encrypts everything
 * written after it. Closing the stream finishes the cipher and closes the zip entry, but leaves
 * the ZipOutputStream open, so the caller can add further entries. The caller must have started an
 * entry with putNextEntry before calling the factory, because ZipOutputStream rejects writes when
 * no entry is open.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt;

import com.meltelin.artifact.analysis.flow.ng.ContentAlgorithmParam;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.output.CloseShieldOutputStream;

public class EncryptedEntryOutputStream extends FilterOutputStream implements AutoCloseable {
    private boolean closed = false;
    private final ZipOutputStream underlyingZipStream;

    private EncryptedEntryOutputStream(ZipOutputStream underlyingZipStream, Cipher cipher) {
        // The close shield lets closing the CipherOutputStream flush the final cipher block
        // without also closing the shared zip stream.
        super(new CipherOutputStream(CloseShieldOutputStream.wrap(underlyingZipStream), cipher));
        this.underlyingZipStream = underlyingZipStream;
    }

    private static byte[] getIv() {
        // The IV is always 16 bytes and comes from SecureRandom, whatever mode the parameters
        // name.
        byte[] rawContentEncryptionIv = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(rawContentEncryptionIv);
        return rawContentEncryptionIv;
    }

    private static Cipher createEncryptionCipher(ContentAlgorithmParam algoParam, ContentEncryptionKey contentEncryptionKey) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        Objects.requireNonNull(algoParam);
        Objects.requireNonNull(contentEncryptionKey);
        Key key = new SecretKeySpec(contentEncryptionKey.getRaw(), algoParam.getAlgorithm() + algoParam.getMode());
        Cipher cipher = Cipher.getInstance(algoParam.getAlgorithm() + algoParam.getMode(), algoParam.getProvider());

        byte[] iv = getIv();
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    public static EncryptedEntryOutputStream createEncryptionOutputStream(ZipOutputStream zipOutputStream, ContentAlgorithmParam algorithmParam, ContentEncryptionKey contentEncryptionKey) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException {
        Cipher cipher = createEncryptionCipher(algorithmParam, contentEncryptionKey);
        // The IV goes straight to the zip stream, not through the cipher, so each entry is laid
        // out as the 16 IV bytes followed by the ciphertext, and a reader can take the IV from the
        // front.
        zipOutputStream.write(cipher.getIV());
        zipOutputStream.flush();

        return new EncryptedEntryOutputStream(zipOutputStream, cipher);
    }

    @Override
    public void close() throws IOException {
        // The flag makes close idempotent: a second call neither finishes the cipher again nor
        // calls closeEntry on an entry that is already closed.
        if (!closed) {
            closed = true;
            super.close();
            try {
                // the zip stream itself stays open (close shield); only the current entry is closed
                underlyingZipStream.closeEntry();
            } catch (IOException e) {
                // The failure is rethrown unchecked even though close already declares
                // IOException, so callers see a RuntimeException here.
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
