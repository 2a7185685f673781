package com.meltelin.artifact.analysis.flow.ng.crypt;

import java.security.SecureRandom;

/**
 * The random key that encrypts the entries of one container; each recipient's keyslot wraps it.
 */
public class ContentEncryptionKey {

    /**
     * Copied on the way in and out, so a caller zeroing its array cannot change the key held here.
     */
    private final byte[] raw;

    public ContentEncryptionKey(byte[] raw) {
        this.raw = raw.clone();
    }

    /**
     * lengthInBytes comes from the content algorithm's configured key length.
     */
    public static ContentEncryptionKey generate(SecureRandom random, int lengthInBytes) {
        final byte[] raw = new byte[lengthInBytes];
        random.nextBytes(raw);
        return new ContentEncryptionKey(raw);
    }

    public byte[] getRaw() {
        return raw.clone();
    }
}
