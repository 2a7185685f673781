/*
 * Builds and opens one per-recipient slot of an encrypted archive key. Creation uses RSA-KEM with
 * a SHA-256 KDF2 to derive a key-encryption key (KEK) from the recipient's RSA public key, and
 * wraps the content key with AES key wrap under that KEK. It then seals the encapsulation, the
 * wrapped key and the two-byte key length with HMAC-SHA-256 under the recipient's HMAC secret.
 * Opening reverses this: checkHmac must pass before the private key extracts the same KEK and
 * unwraps. generateBogusKeyslot yields a slot of the same shape filled from random data whose HMAC
 * key is discarded.
 */
package com.meltelin.artifact.analysis.flow.ng;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meltelin.artifact.analysis.flow.ng.exception.DecryptionImpossibleException;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysWithHmacSecret;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.EncapsulatedSecretExtractor;
import org.bouncycastle.crypto.EncapsulatedSecretGenerator;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.kems.RSAKEMExtractor;
import org.bouncycastle.crypto.kems.RSAKEMGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.BigIntegers;

public class DecryptableKeyslot {

    @JsonProperty("encapsulatedKek")
    private byte[] encapsulatedKek;

    @JsonProperty("wrappedContentKey")
    private byte[] wrappedContentKey;

    @JsonProperty("slotHmac")
    private byte[] slotHmac;

    /**
     * Content key length in bytes as a two-byte big-endian short; for a 32-byte key it holds 0x00
     * 0x20.
     */
    @JsonProperty("contentKeyLength")
    private byte[] contentKeyLength;

    /**
     * Used only by hmacEquals, to draw a fresh comparison key on each call.
     */
    SecureRandom secureRandom = new SecureRandom();

    public static DecryptableKeyslot createDecryptableKeyslot(byte[] contentKey, UserKeysForSupplier userKeysForSupplier) {
        return createDecryptableKeyslot(contentKey, userKeysForSupplier, new SecureRandom());
    }

    /**
     * The KEK is derived with the same length as the content key and then used as an AES key, so
     * contentKey must be 16, 24 or 32 bytes. AES key wrap adds 8 bytes, so a 32-byte content key
     * becomes 40 bytes of wrapped output.
     */
    public static DecryptableKeyslot createDecryptableKeyslot(byte[] contentKey, UserKeysForSupplier userKeysForSupplier, SecureRandom secureRandom) {
        EncapsulatedSecretGenerator generator =
                new RSAKEMGenerator(contentKey.length, new KDF2BytesGenerator(new SHA256Digest()), secureRandom);
        SecretWithEncapsulation secretWithEncapsulation =
                generator.generateEncapsulated(userKeysForSupplier.getRsaPublicKey());

        // from RFC 3394
        AESWrapEngine aesWrapEngine = new AESWrapEngine();
        KeyParameter keyParameter = new KeyParameter(secretWithEncapsulation.getSecret());
        aesWrapEngine.init(true, keyParameter);

        final byte[] wrappedContentKey = aesWrapEngine.wrap(contentKey, 0, contentKey.length);

        DecryptableKeyslot entry = new DecryptableKeyslot();
        entry.encapsulatedKek = secretWithEncapsulation.getEncapsulation();
        entry.wrappedContentKey = wrappedContentKey;
        // Set before the HMAC is calculated because calculateHmac reads all three fields.
        entry.contentKeyLength = ByteBuffer.allocate(2).putShort((short) contentKey.length).array();
        entry.slotHmac = entry.calculateHmac(userKeysForSupplier);
        return entry;
    }

    /**
     * Throws DecryptionImpossibleException when the HMAC check rejects the keys, before any RSA
     * work is done. It also throws it when AES unwrap detects a mismatch, with the unwrap error as
     * cause. The stored length tells the extractor how many KEK bytes to derive, matching what the
     * generator produced.
     */
    public byte[] getContentKeyUsing(UserKeysForConsumer userKeys) throws InvalidCipherTextException {
        if (!checkHmac(userKeys)) {
            throw new DecryptionImpossibleException("Can't decrypt this slot using the provided keys");
        }
        short keyLength = ByteBuffer.wrap(contentKeyLength).getShort();
        EncapsulatedSecretExtractor extractor = new RSAKEMExtractor(userKeys.getRsaPrivateKey(), keyLength, getSha256Kdf2());
        final byte[] kek = extractor.extractSecret(encapsulatedKek);
        AESWrapEngine aesWrapEngine = new AESWrapEngine();
        KeyParameter keyParameter = new KeyParameter(kek);
        aesWrapEngine.init(false, keyParameter);
        try {
            return aesWrapEngine.unwrap(wrappedContentKey, 0, wrappedContentKey.length);
        } catch (InvalidCipherTextException e) {
            throw new DecryptionImpossibleException("Can't unwrap. Possible tampering detected!", e);
        }
    }

    private DerivationFunction getSha256Kdf2() {
        return new KDF2BytesGenerator(new SHA256Digest());
    }

    /**
     * Produces a slot whose fields have the sizes of a real one for the given key length. The
     * encapsulation bytes are a random value below a random rsaSize-bit number. The wrapped key is
     * a random key wrapped under another random key. The HMAC key is never kept, so checkHmac is
     * expected to reject the slot for any user keys. realContentKeyLength must also be a valid AES
     * key size, since it sizes the wrapping key.
     */
    public static DecryptableKeyslot generateBogusKeyslot(SecureRandom random, int realContentKeyLength) {
        byte[] bogusContentKey = new byte[realContentKeyLength];
        random.nextBytes(bogusContentKey);
        byte[] bogusHmacKey = new byte[32];
        random.nextBytes(bogusHmacKey);

        BigInteger bogusPublicMod = BigIntegers.createRandomBigInteger(KeyConstants.rsaSize, random);
        BigInteger bogusCiphertext = BigIntegers.createRandomInRange(BigInteger.ZERO, bogusPublicMod, random);

        DecryptableKeyslot entry = new DecryptableKeyslot();
        // Encoded unsigned and padded to the byte length of the random modulus, the same way an
        // RSA ciphertext is sized by its modulus.
        entry.encapsulatedKek = BigIntegers.asUnsignedByteArray((bogusPublicMod.bitLength() + 7) / 8, bogusCiphertext);

        byte[] bogusEncapsulatedSecret = new byte[realContentKeyLength];
        random.nextBytes(bogusEncapsulatedSecret);

        AESWrapEngine aesWrapEngine = new AESWrapEngine();
        KeyParameter keyParameter = new KeyParameter(bogusEncapsulatedSecret);
        aesWrapEngine.init(true, keyParameter);

        entry.wrappedContentKey = aesWrapEngine.wrap(bogusContentKey, 0, realContentKeyLength);
        entry.slotHmac = entry.calculateHmac(bogusHmacKey);

        entry.contentKeyLength = ByteBuffer.allocate(2).putShort((short) realContentKeyLength).array();
        return entry;
    }

    /**
     * Recomputes the HMAC over the current fields with the caller's secret; a missing or empty
     * stored HMAC counts as a mismatch.
     */
    public boolean checkHmac(UserKeysWithHmacSecret userKeys) {
        if (slotHmac == null || slotHmac.length == 0) {
            return false;
        }
        return hmacEquals(calculateHmac(userKeys));
    }

    /**
     * Rather than comparing the tags directly, both are run through HMAC-SHA-512 under a key made
     * for this call, and the two results are compared with MessageDigest.isEqual. doFinal resets
     * the Mac to its initialized state, so both calls use the same key independently of each
     * other.
     */
    private boolean hmacEquals(byte[] toCompare) {
        if (toCompare == null || toCompare.length == 0) {
            return false;
        }

        byte[] randomKey = new byte[32];
        secureRandom.nextBytes(randomKey);

        Mac hmacGenerator = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, randomKey);

        byte[] doubleMacToCompare = hmacGenerator.doFinal(toCompare);
        byte[] doubleMacInternal = hmacGenerator.doFinal(slotHmac);

        return MessageDigest.isEqual(doubleMacInternal, doubleMacToCompare);
    }

    private byte[] calculateHmac(UserKeysWithHmacSecret userKeys) {
        return calculateHmac(userKeys.getHmacSecretKey());
    }

    /**
     * The field order encapsulatedKek, wrappedContentKey, contentKeyLength must stay the same for
     * creating and checking, or every existing slot fails checkHmac.
     */
    private byte[] calculateHmac(byte[] key) {
        Mac hmacGenerator = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_256, key);
        hmacGenerator.update(encapsulatedKek);
        hmacGenerator.update(wrappedContentKey);
        hmacGenerator.update(contentKeyLength);
        byte[] hmac = hmacGenerator.doFinal();
        return hmac;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the slot.
     */
    public byte[] getEncapsulatedKek() {
        return encapsulatedKek.clone();
    }

    public byte[] getWrappedContentKey() {
        return wrappedContentKey.clone();
    }

    public byte[] getSlotHmac() {
        return slotHmac.clone();
    }

    public byte[] getContentKeyLength() {
        return contentKeyLength;
    }
}
