package com.meltelin.artifact.analysis.flow.ng.keyholder;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * The half of a user's keys that a container is encrypted for: the RSA public key and the HMAC
 * secret that authenticates the user's keyslot.
 */
public class UserKeysForSupplier implements UserKeysWithHmacSecret {

    private final RSAKeyParameters rsaPublicKey;

    private final byte[] hmacSecretKey;

    public UserKeysForSupplier(RSAKeyParameters rsaPublicKey, byte[] hmacSecretKey) {
        // A private key is rejected, so the supplier key file written from this object carries
        // only the modulus and public exponent. A null key throws NullPointerException here.
        if (rsaPublicKey.isPrivate()) {
            throw new IllegalArgumentException("A supplier key holds the public RSA key only.");
        }
        this.rsaPublicKey = rsaPublicKey;
        // The secret is cloned, so later changes to the caller's array do not reach this object.
        this.hmacSecretKey = hmacSecretKey.clone();
    }

    public RSAKeyParameters getRsaPublicKey() {
        return rsaPublicKey;
    }

    @Override
    public byte[] getHmacSecretKey() {
        return hmacSecretKey.clone();
    }
}
