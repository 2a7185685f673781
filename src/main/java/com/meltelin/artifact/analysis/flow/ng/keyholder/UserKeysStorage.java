/*
 * Converts a user's key halves to and from JSON key files. Writing a consumer file serialises the
 * private key fields into an inner JSON document, encrypts it under a password-derived key with a
 * fresh salt and IV, and wraps the ciphertext in an outer document that records the protection
 * parameters. Reading reverses these steps using the stored parameters and can then run a
 * self-check on the key. Every binary value, big integers included as unsigned magnitudes, passes
 * through putBytes and getBytes, so both file kinds share one encoding and one way of reporting
 * missing or malformed fields.
 */
package com.meltelin.artifact.analysis.flow.ng.keyholder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meltelin.artifact.analysis.flow.ng.exception.DecryptionImpossibleException;
import com.meltelin.artifact.analysis.flow.ng.exception.SelfcheckFailedException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.kems.RSAKEMExtractor;
import org.bouncycastle.crypto.kems.RSAKEMGenerator;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Reads and writes the user key files (JSON, binary values in Base64).
 * <p>
 * A supplier key file holds the RSA public key and the HMAC secret in clear; it goes into the
 * allowed-keys directory of a producer. A consumer key file holds the RSA private key (CRT form)
 * and the HMAC secret as a JSON document encrypted with AES-GCM under a key derived from the
 * user's password with PBKDF2-HMAC-SHA512; salt, iteration count and IV stand in clear beside it.
 */
public final class UserKeysStorage {

    /**
     * readKeyFile compares this field with the expected type, so a supplier file given where a
     * consumer file is expected, or the reverse, fails with an IOException.
     */
    private static final String KEY_TYPE = "keyType";
    private static final String KEY_TYPE_SUPPLIER = "supplier";
    private static final String KEY_TYPE_CONSUMER = "consumer";

    /**
     * Field names form the file format; renaming one makes existing key files unreadable, because
     * getBytes throws on the missing field.
     */
    private static final String RSA_MODULUS = "rsaModulus";
    private static final String RSA_PUBLIC_EXPONENT = "rsaPublicExponent";
    private static final String RSA_PRIVATE_EXPONENT = "rsaPrivateExponent";
    private static final String RSA_P = "rsaP";
    private static final String RSA_Q = "rsaQ";
    private static final String RSA_DP = "rsaDP";
    private static final String RSA_DQ = "rsaDQ";
    private static final String RSA_QINV = "rsaQInv";
    private static final String HMAC_SECRET_KEY = "hmacSecretKey";

    private static final String KDF = "kdf";
    private static final String KDF_ITERATIONS = "kdfIterations";
    private static final String SALT = "salt";
    private static final String CIPHER = "cipher";
    private static final String IV = "iv";
    private static final String ENCRYPTED_KEYS = "encryptedKeys";

    /**
     * The KDF and cipher names are written into each consumer file and must match on read, so
     * changing them makes older files fail as unsupported. The iteration count is only a default
     * for writing, since reading uses the count stored in the file.
     */
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int KDF_DEFAULT_ITERATIONS = 210_000;
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is the usual size for GCM, the 128-bit tag is appended to the ciphertext, and
     * the 256-bit derived key makes the password cipher AES-256.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int PASSWORD_KEY_BITS = 256;

    /**
     * Length of the secret that the self-check passes through the RSA-KEM, as a keyslot does.
     */
    private static final int SELFCHECK_SECRET_LENGTH = 32;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private UserKeysStorage() {
    }

    public static void writeUserKeys(UserKeysForSupplier userKeys, File file) throws IOException {
        final ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put(KEY_TYPE, KEY_TYPE_SUPPLIER);
        putBigInteger(node, RSA_MODULUS, userKeys.getRsaPublicKey().getModulus());
        putBigInteger(node, RSA_PUBLIC_EXPONENT, userKeys.getRsaPublicKey().getExponent());
        putBytes(node, HMAC_SECRET_KEY, userKeys.getHmacSecretKey());
        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, node);
    }

    /**
     * Any IV or salt is drawn anew on each call, so writing the same keys with the same password
     * twice gives two different files.
     */
    public static void writeUserKeys(UserKeysForConsumer userKeys, String password, File file) throws IOException {
        Objects.requireNonNull(password, "A consumer key file needs a password.");
        final RSAPrivateCrtKeyParameters privateKey = userKeys.getRsaPrivateKey();
        final ObjectNode keys = OBJECT_MAPPER.createObjectNode();
        putBigInteger(keys, RSA_MODULUS, privateKey.getModulus());
        putBigInteger(keys, RSA_PUBLIC_EXPONENT, privateKey.getPublicExponent());
        putBigInteger(keys, RSA_PRIVATE_EXPONENT, privateKey.getExponent());
        putBigInteger(keys, RSA_P, privateKey.getP());
        putBigInteger(keys, RSA_Q, privateKey.getQ());
        putBigInteger(keys, RSA_DP, privateKey.getDP());
        putBigInteger(keys, RSA_DQ, privateKey.getDQ());
        putBigInteger(keys, RSA_QINV, privateKey.getQInv());
        putBytes(keys, HMAC_SECRET_KEY, userKeys.getHmacSecretKey());
        // The plaintext JSON exists only in this array, which the finally block below zeroes
        // whether encryption succeeds or not.
        final byte[] plainKeys = OBJECT_MAPPER.writeValueAsBytes(keys);

        final SecureRandom random = new SecureRandom();
        final byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        final byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        final byte[] encryptedKeys;
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // GCM authenticates the whole ciphertext, so a wrong password or any changed byte is
            // detected when the file is read.
            cipher.init(Cipher.ENCRYPT_MODE, derivePasswordKey(password, salt, KDF_DEFAULT_ITERATIONS), new GCMParameterSpec(GCM_TAG_BITS, iv));
            encryptedKeys = cipher.doFinal(plainKeys);
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is turned into an unchecked exception, so callers see only
            // IOException for file problems.
            throw new IllegalStateException("Cannot encrypt the user keys.", e);
        } finally {
            Arrays.fill(plainKeys, (byte) 0);
        }

        final ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put(KEY_TYPE, KEY_TYPE_CONSUMER);
        node.put(KDF, KDF_ALGORITHM);
        node.put(KDF_ITERATIONS, KDF_DEFAULT_ITERATIONS);
        putBytes(node, SALT, salt);
        node.put(CIPHER, CIPHER_TRANSFORMATION);
        putBytes(node, IV, iv);
        putBytes(node, ENCRYPTED_KEYS, encryptedKeys);
        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, node);
    }

    /**
     * The public key is built with the private flag false, as the UserKeysForSupplier constructor
     * requires.
     */
    public static UserKeysForSupplier readUserKeysForSupplier(File file) throws IOException {
        final JsonNode node = readKeyFile(file, KEY_TYPE_SUPPLIER);
        final RSAKeyParameters publicKey = new RSAKeyParameters(false,
                getBigInteger(node, RSA_MODULUS, file), getBigInteger(node, RSA_PUBLIC_EXPONENT, file));
        return new UserKeysForSupplier(publicKey, getBytes(node, HMAC_SECRET_KEY, file));
    }

    /**
     * @param selfcheck whether to check that the private key is consistent and works with its
     * public part before it is returned.
     * @throws DecryptionImpossibleException if the password does not open the file.
     * @throws SelfcheckFailedException if the self-check is on and fails.
     */
    public static UserKeysForConsumer readUserKeysForConsumer(File file, String password, boolean selfcheck) throws IOException {
        Objects.requireNonNull(password, "A consumer key file needs a password.");
        final JsonNode node = readKeyFile(file, KEY_TYPE_CONSUMER);
        // path returns a missing node whose text is empty, so a file without these fields is
        // rejected as unsupported instead of failing later.
        if (!KDF_ALGORITHM.equals(node.path(KDF).asText()) || !CIPHER_TRANSFORMATION.equals(node.path(CIPHER).asText())) {
            throw new IOException("Unsupported protection of user key file [" + file.getPath() + "].");
        }
        // A missing or non-numeric count reads as 0 and is rejected by the check below before it
        // reaches PBKDF2.
        final int iterations = node.path(KDF_ITERATIONS).asInt();
        if (iterations <= 0) {
            throw new IOException("Missing key derivation iterations in user key file [" + file.getPath() + "].");
        }

        final byte[] plainKeys;
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, derivePasswordKey(password, getBytes(node, SALT, file), iterations),
                    new GCMParameterSpec(GCM_TAG_BITS, getBytes(node, IV, file)));
            plainKeys = cipher.doFinal(getBytes(node, ENCRYPTED_KEYS, file));
        } catch (AEADBadTagException e) {
            throw new DecryptionImpossibleException("Can't open user key file [" + file.getPath() + "]: wrong password or damaged file.", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt the user keys.", e);
        }

        // Decrypted bytes are zeroed after parsing, even when a field is missing and getBigInteger
        // throws.
        final UserKeysForConsumer userKeys;
        try {
            final JsonNode keys = OBJECT_MAPPER.readTree(plainKeys);
            final RSAPrivateCrtKeyParameters privateKey = new RSAPrivateCrtKeyParameters(
                    getBigInteger(keys, RSA_MODULUS, file),
                    getBigInteger(keys, RSA_PUBLIC_EXPONENT, file),
                    getBigInteger(keys, RSA_PRIVATE_EXPONENT, file),
                    getBigInteger(keys, RSA_P, file),
                    getBigInteger(keys, RSA_Q, file),
                    getBigInteger(keys, RSA_DP, file),
                    getBigInteger(keys, RSA_DQ, file),
                    getBigInteger(keys, RSA_QINV, file));
            userKeys = new UserKeysForConsumer(privateKey, getBytes(keys, HMAC_SECRET_KEY, file));
        } finally {
            Arrays.fill(plainKeys, (byte) 0);
        }

        // The self-check runs after the buffer is cleared and only on the parsed key objects.
        if (selfcheck) {
            selfcheck(userKeys, file);
        }
        return userKeys;
    }

    /**
     * The factors must give the modulus, and a secret encapsulated with the public part must come
     * back out with the private key, as it does for a keyslot.
     */
    private static void selfcheck(UserKeysForConsumer userKeys, File file) {
        // The CRT factors must multiply to the modulus; for example p = 3 and q = 11 pass only
        // with modulus 33.
        final RSAPrivateCrtKeyParameters privateKey = userKeys.getRsaPrivateKey();
        if (!privateKey.getP().multiply(privateKey.getQ()).equals(privateKey.getModulus())) {
            throw new SelfcheckFailedException("RSA factors do not match the modulus in [" + file.getPath() + "].");
        }
        final SecretWithEncapsulation encapsulated;
        final byte[] extracted;
        // RSA-KEM round trip: a random 32-byte secret is encapsulated under the public part and
        // extracted with the private key, both sides deriving it with KDF2 over SHA-256, so the
        // two secrets match only if the exponents belong together.
        try {
            final RSAKeyParameters publicKey = new RSAKeyParameters(false, privateKey.getModulus(), privateKey.getPublicExponent());
            encapsulated = new RSAKEMGenerator(SELFCHECK_SECRET_LENGTH, new KDF2BytesGenerator(new SHA256Digest()), new SecureRandom())
                    .generateEncapsulated(publicKey);
            extracted = new RSAKEMExtractor(privateKey, SELFCHECK_SECRET_LENGTH, new KDF2BytesGenerator(new SHA256Digest()))
                    .extractSecret(encapsulated.getEncapsulation());
        } catch (IllegalArgumentException e) {
            // Key parameters that the KEM classes reject as arguments are reported as a failed
            // self-check, carrying their message.
            throw new SelfcheckFailedException("RSA key in [" + file.getPath() + "] is unusable: " + e.getMessage());
        }
        // Differing secrets mean the private key cannot decrypt what its public part encrypts,
        // which would make every keyslot for this user unusable.
        if (!Arrays.equals(encapsulated.getSecret(), extracted)) {
            throw new SelfcheckFailedException("RSA private key does not match its public part in [" + file.getPath() + "].");
        }
    }

    private static SecretKeySpec derivePasswordKey(String password, byte[] salt, int iterations) throws GeneralSecurityException {
        // PBKDF2 derives 256 bits from the password, salt and iteration count; the derived bytes
        // become an AES key.
        final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, PASSWORD_KEY_BITS);
        try {
            final byte[] key = SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // clearPassword wipes the password copy held by the spec, even when the factory
            // throws.
            keySpec.clearPassword();
        }
    }

    private static JsonNode readKeyFile(File file, String expectedKeyType) throws IOException {
        // Non-JSON content throws a Jackson exception, which is an IOException; an empty file
        // gives null or a node without keyType, and both are rejected below.
        final JsonNode node = OBJECT_MAPPER.readTree(file);
        if (node == null || !expectedKeyType.equals(node.path(KEY_TYPE).asText())) {
            throw new IOException("[" + file.getPath() + "] is not a " + expectedKeyType + " user key file.");
        }
        return node;
    }

    /**
     * Unsigned encoding drops the sign byte that toByteArray adds: 255 becomes the single byte
     * 0xFF instead of 0x00 0xFF. getBigInteger reads it back with signum 1, so the value
     * round-trips.
     */
    private static void putBigInteger(ObjectNode node, String name, BigInteger value) {
        putBytes(node, name, BigIntegers.asUnsignedByteArray(value));
    }

    /**
     * Standard Base64 with padding; getBytes decodes it with the matching standard decoder.
     */
    private static void putBytes(ObjectNode node, String name, byte[] value) {
        node.put(name, Base64.getEncoder().encodeToString(value));
    }

    private static BigInteger getBigInteger(JsonNode node, String name, File file) throws IOException {
        return new BigInteger(1, getBytes(node, name, file));
    }

    /**
     * Both a missing field and a non-text one count as missing; the error names the field and the
     * file but never the value.
     */
    private static byte[] getBytes(JsonNode node, String name, File file) throws IOException {
        final JsonNode value = node.get(name);
        if (value == null || !value.isTextual()) {
            throw new IOException("Missing [" + name + "] in user key file [" + file.getPath() + "].");
        }
        try {
            return Base64.getDecoder().decode(value.asText());
        } catch (IllegalArgumentException e) {
            // Invalid Base64 is reported as an IOException, like a missing field, instead of
            // escaping as an IllegalArgumentException.
            throw new IOException("Malformed [" + name + "] in user key file [" + file.getPath() + "].", e);
        }
    }
}
