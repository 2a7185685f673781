package com.meltelin.artifact.analysis.flow.ng;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Names the cipher of the content entries of an encrypted container: AES in GCM mode, so every
 * entry is authenticated as a whole (the 16-byte IV stands in clear before the ciphertext, the
 * 128-bit tag ends it). The cipher comes from the BouncyCastle provider, which takes the plain
 * {@code IvParameterSpec} the entry streams pass for GCM; the provider is registered on first use.
 */
public class ContentAlgorithmParam {

    static {
        // Registers the provider only when none of that name is installed, leaving an existing
        // registration in place.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Content key length in bytes (AES-256); the keyslots derive a key-encryption key of the same
     * length.
     */
    private static final int CONTENT_KEY_LENGTH = 32;

    private final String algorithm = "AES";

    /**
     * Appended to the algorithm name to form the transformation, hence the leading slash.
     */
    private final String mode = "/GCM/NoPadding";

    private final String provider = BouncyCastleProvider.PROVIDER_NAME;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getMode() {
        return mode;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * 32 bytes, that is 256 bits.
     */
    public int getContentKeyLength() {
        return CONTENT_KEY_LENGTH;
    }
}
