/*
 * Exercises the encrypted terms-metadata path from producer to consumer. Key pairs are made once
 * for two users: an allowed user, whose public keys sit in the directory the archives are
 * encrypted for, and another user who is left out. One test packs the example terms metadata into
 * an archive and reads it back, comparing analysis results with the plain metadata and expecting
 * the other user to be refused. The other test packs only license texts and looks two of them up
 * by name.
 */
package com.meltelin.artifact.analysis.flow.ng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltelin.artifact.analysis.flow.ng.crypt.licensetexts.EncryptedTextCollectionReader;
import com.meltelin.artifact.analysis.flow.ng.crypt.licensetexts.EncryptedTextCollectionSupplier;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.NormMetaSupplierParameters;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.ProviderParameters;
import com.meltelin.artifact.analysis.flow.ng.crypt.tmd.EncryptedTermMetaDataProviderNG;
import com.meltelin.artifact.analysis.flow.ng.exception.DecryptionImpossibleException;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysStorage;
import com.meltelin.artifact.terms.model.LicenseTextEntry;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The encrypted terms-metadata container as its callers use it. RSA-4096 keys are slow to make, so
 * the two users' keys (allowed and not allowed) are made once.
 */
class EncryptedTermMetaDataTest {

    /**
     * The plain example terms metadata is the source of every archive and the reference for the
     * comparisons.
     */
    private static final File SAMPLE_TMD = new File("example/tmd");

    @TempDir
    static Path tempDir;

    private static File allowedKeysDir;
    private static File allowedUserKeyFile;
    private static File otherUserKeyFile;
    private static String allowedUserPassword;
    private static String otherUserPassword;

    @BeforeAll
    static void createUserKeys() throws Exception {
        final SecureRandom random = new SecureRandom();
        // Holds only the allowed user's supplier-side keys. The producer and supplier below are
        // given this directory, and the refusal test shows that a user whose keys are not in it
        // cannot read their output.
        allowedKeysDir = Files.createDirectories(tempDir.resolve("allowed")).toFile();

        final Pair<UserKeysForSupplier, UserKeysForConsumer> allowedUser = KeypairGenerator.createUserKeyPair(random);
        allowedUserPassword = KeypairGenerator.generateUserKeysPassword(20);
        allowedUserKeyFile = tempDir.resolve("allowed-user.json").toFile();
        UserKeysStorage.writeUserKeys(allowedUser.getLeft(), new File(allowedKeysDir, "allowed-user-public.json"));
        // The consumer-side keys are stored under the password in a separate file. The provider is
        // later given exactly this file and password.
        UserKeysStorage.writeUserKeys(allowedUser.getRight(), allowedUserPassword, allowedUserKeyFile);

        final Pair<UserKeysForSupplier, UserKeysForConsumer> otherUser = KeypairGenerator.createUserKeyPair(random);
        otherUserPassword = KeypairGenerator.generateUserKeysPassword(20);
        otherUserKeyFile = tempDir.resolve("other-user.json").toFile();
        // The other user's consumer keys are stored, but their supplier keys are never placed in
        // allowedKeysDir.
        UserKeysStorage.writeUserKeys(otherUser.getRight(), otherUserPassword, otherUserKeyFile);
    }

    @Test
    void producedArchiveReadsBackForAllowedUserOnly() throws Exception {
        final File archive = tempDir.resolve("terms-metadata.zip").toFile();
        TermMetaDataProducer.produce(new TermMetaDataProducerSpec(SAMPLE_TMD, allowedKeysDir, null, archive, true,
                TermMetaDataProducerSpec.BuildType.EXTERNAL));

        final NormalizationMetaData read = new EncryptedTermMetaDataProviderNG().process(
                new ProviderParameters(new ContentAlgorithmParam(), allowedUserPassword, allowedUserKeyFile, archive));
        final String text = "Component license:\n\n" + Files.readString(SAMPLE_TMD.toPath().resolve("licenses/MIT/license/MIT.txt"));
        // The reference result comes from the unencrypted metadata. It must be non-empty, or
        // equality with the decrypted result would prove nothing.
        final List<String> expected = new NormalizationMetaData(SAMPLE_TMD).analyze(text);
        assertFalse(expected.isEmpty());
        assertEquals(expected, read.analyze(text));

        // The same archive opened with the other user's key file and password must fail.
        final RuntimeException refused = assertThrows(RuntimeException.class, () -> new EncryptedTermMetaDataProviderNG().process(
                new ProviderParameters(new ContentAlgorithmParam(), otherUserPassword, otherUserKeyFile, archive)));
        // The refusal may arrive wrapped in other exceptions, so the root cause is checked for
        // DecryptionImpossibleException.
        assertInstanceOf(DecryptionImpossibleException.class, ExceptionUtils.getRootCause(refused));
    }

    @Test
    void licenseTextCollectionIsFoundForUser() throws Exception {
        final File archive = tempDir.resolve("license-texts.zip").toFile();
        // Encrypts the license texts of the example metadata for allowedKeysDir into a separate
        // archive.
        new EncryptedTextCollectionSupplier().process(new NormMetaSupplierParameters(new ContentAlgorithmParam(),
                new NormalizationMetaData(SAMPLE_TMD), allowedKeysDir, null, archive));

        final Map<String, LicenseTextEntry> found = new EncryptedTextCollectionReader().findLicenses(
                new ProviderParameters(new ContentAlgorithmParam(), allowedUserPassword, allowedUserKeyFile, archive),
                Set.of("MIT License", "Apache License 2.0"));

        // Exactly the requested names come back, keyed by canonical license name.
        assertEquals(Set.of("MIT License", "Apache License 2.0"), found.keySet());
        assertEquals(Files.readString(SAMPLE_TMD.toPath().resolve("licenses/MIT/license/MIT.txt")), found.get("MIT License").getLicenseText());
        // Each entry keeps both its text and the file name it was read from.
        assertEquals("Apache-2.0.txt", found.get("Apache License 2.0").getFilename());
    }
}
