package com.meltelin.artifact.analysis.flow.ng;

import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Creates the keys of one user: an RSA key pair of {@link KeyConstants#rsaSize} bits and a random
 * HMAC secret that both halves share. The supplier half (public key) encrypts for the user, the
 * consumer half (private key) decrypts.
 */
public final class KeypairGenerator {

    /**
     * The common RSA public exponent 65537.
     */
    private static final BigInteger RSA_PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    /**
     * Certainty passed to the generator's prime test; a higher value runs more rounds.
     */
    private static final int RSA_PRIME_CERTAINTY = 128;

    /**
     * 32 bytes, that is a 256-bit HMAC secret.
     */
    private static final int HMAC_SECRET_LENGTH = 32;

    private static final char[] PASSWORD_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private KeypairGenerator() {
    }

    public static Pair<UserKeysForSupplier, UserKeysForConsumer> createUserKeyPair(SecureRandom random) {
        final RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(RSA_PUBLIC_EXPONENT, random, KeyConstants.rsaSize, RSA_PRIME_CERTAINTY));
        final AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

        final byte[] hmacSecretKey = new byte[HMAC_SECRET_LENGTH];
        random.nextBytes(hmacSecretKey);

        // Both halves receive the same secret array instance.
        return Pair.of(
                new UserKeysForSupplier((RSAKeyParameters) keyPair.getPublic(), hmacSecretKey),
                new UserKeysForConsumer((RSAPrivateCrtKeyParameters) keyPair.getPrivate(), hmacSecretKey));
    }

    /**
     * @return A random password of the given length from letters and digits.
     */
    public static String generateUserKeysPassword(int length) {
        // Its own generator per call, independent of the one passed to createUserKeyPair.
        final SecureRandom random = new SecureRandom();
        final StringBuilder password = new StringBuilder(length);
        // Each character is picked uniformly from 62. A length of 0 gives an empty string; a
        // negative length makes the StringBuilder constructor throw.
        for (int i = 0; i < length; i++) {
            password.append(PASSWORD_CHARACTERS[random.nextInt(PASSWORD_CHARACTERS.length)]);
        }
        return password.toString();
    }
}
