package com.meltelin.artifact.analysis.flow.ng.keyholder;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * The half of a user's keys that opens a container: the RSA private key and the HMAC secret that
 * finds the user's keyslot.
 */
public class UserKeysForConsumer implements UserKeysWithHmacSecret {

    private final RSAPrivateCrtKeyParameters rsaPrivateKey;

    private final byte[] hmacSecretKey;

    public UserKeysForConsumer(RSAPrivateCrtKeyParameters rsaPrivateKey, byte[] hmacSecretKey) {
        this.rsaPrivateKey = rsaPrivateKey;
        // The secret is cloned on the way in and on the way out, so callers cannot change the
        // stored bytes. A null secret throws here.
        this.hmacSecretKey = hmacSecretKey.clone();
    }

    public RSAPrivateCrtKeyParameters getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    @Override
    public byte[] getHmacSecretKey() {
        return hmacSecretKey.clone();
    }
}
