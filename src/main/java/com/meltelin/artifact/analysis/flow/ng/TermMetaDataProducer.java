/*
 * Builds license normalization metadata from the spec's base directory and removes customer
 * entries unless the build type is INTERNAL. It then encrypts the metadata for the keys in the
 * allowed-keys directory into the spec's zip file. When the implicit test is on, it also makes a
 * throwaway key pair in a temporary directory and encrypts the same metadata a second time, for
 * only that key, into a separate temporary zip. It then decrypts that zip with the provider and
 * checks the maps, the wordlist and the analysis of one sentence against the originals. Any
 * mismatch throws RuntimeException.
 */
package com.meltelin.artifact.analysis.flow.ng;

import com.meltelin.artifact.analysis.flow.ng.crypt.param.NormMetaSupplierParameters;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.ProviderParameters;
import com.meltelin.artifact.analysis.flow.ng.crypt.tmd.EncryptedTermMetaDataProviderNG;
import com.meltelin.artifact.analysis.flow.ng.crypt.tmd.EncryptedTermMetaDataSupplierNG;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;
import com.meltelin.artifact.analysis.preprocess.filter.wordlist.WordlistGenerator;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermMetaDataProducer {

    private static final Logger LOG = LoggerFactory.getLogger(TermMetaDataProducer.class);

    public static void produce(TermMetaDataProducerSpec spec) throws Exception {
        // All temporary keys and the test archive live under this directory, which is removed
        // recursively when the JVM exits.
        File tempDir = Files.createTempDirectory("tmdGenerate-tempKeys-").toFile();
        FileUtils.forceDeleteOnExit(tempDir);

        // These paths exist on disk only when the implicit test runs. writeDummyKeys creates the
        // two key directories, and the dummy supplier run targets the zip path.
        File dummyDecryptionKeysDir = new File(tempDir, "decryptionTestKeys");
        File allowedKeysWithDummy = new File(tempDir, "allowedKeys");
        File dummyZipOutputFile = new File(tempDir, "terms-metadata");

        SecureRandom random = new SecureRandom();

        // These stay null when the implicit test is off; they are only read inside the later test
        // branch.
        File dummyKeyForUser = null;
        String temporaryPassword = null;

        if (spec.isEnableImplicitTest()) {
            Pair<UserKeysForSupplier, UserKeysForConsumer> keypair = KeypairGenerator.createUserKeyPair(random);
            UserKeysForSupplier keysForSupplier = keypair.getLeft();
            UserKeysForConsumer keysForConsumer = keypair.getRight();
            File dummyKeyForPublisher = new File(allowedKeysWithDummy, "dummyKeyForPublisher.tmp.json");
            dummyKeyForUser = new File(dummyDecryptionKeysDir, "dummyKeyForUser.tmp.json");
            temporaryPassword = KeypairGenerator.generateUserKeysPassword(64);
            // The supplier half goes into allowedKeysWithDummy, so the dummy key is the only
            // recipient of the test archive. The consumer half is stored under the temporary
            // password.
            EncryptedArtifactProducerUtils.writeDummyKeys(dummyKeyForPublisher, dummyKeyForUser, keysForSupplier, keysForConsumer, temporaryPassword);
        }

        // Guards the later provider call against a missing key file when the test is enabled.
        if (spec.isEnableImplicitTest() && dummyKeyForUser == null) {
            throw new IllegalStateException();
        }

        final NormalizationMetaData normalizationMetaData = new NormalizationMetaData(spec.getTermsMetaDataBaseDir());
        // The wordlist set here is what the test later compares against a fresh WordlistGenerator
        // result.
        normalizationMetaData.generateAndSetWordlist();

        // Every build type other than INTERNAL has customer metadata removed before anything is
        // encrypted, so the test also checks the filtered data.
        if (spec.getBuildType() != TermMetaDataProducerSpec.BuildType.INTERNAL) {
            // filter customer metadata
            LOG.debug("Filtering customer metadata.");
            EncryptedArtifactProducerUtils.filterCustomerMetaData(normalizationMetaData);
        } else {
            LOG.info("Skipping data filtering for type [{}]. Will include customer licenses.", spec.getBuildType());
        }

        // The real run targets the spec's allowed-keys directory and zip file, and it finishes
        // before the test begins.
        NormMetaSupplierParameters supplierNGParam = new NormMetaSupplierParameters(
                new ContentAlgorithmParam(),
                normalizationMetaData,
                spec.getAllowedUserKeysDir(),
                spec.getLicenseTextFile(),
                spec.getZipOutputFile()
        );

        LOG.info("Beginning output of encrypted content.");

        EncryptedTermMetaDataSupplierNG supplier = new EncryptedTermMetaDataSupplierNG();
        supplier.process(supplierNGParam);

        if (spec.isEnableImplicitTest()) {
            // Implicit test to ensure the we can re-read the file
            LOG.info("Beginning test with dummy key.");
            // Reuses the same metadata and license text but with the dummy-only key directory and
            // a temporary zip, so the test archive is separate from the spec's output file.
            NormMetaSupplierParameters dummySupplierParam = new NormMetaSupplierParameters(
                    new ContentAlgorithmParam(),
                    normalizationMetaData,
                    allowedKeysWithDummy,
                    spec.getLicenseTextFile(),
                    dummyZipOutputFile
            );

            EncryptedTermMetaDataSupplierNG dummySupplier = new EncryptedTermMetaDataSupplierNG();
            dummySupplier.process(dummySupplierParam);

            // Decrypts the temporary archive with the dummy consumer key file and the password it
            // was stored under.
            ProviderParameters providerParameters = new ProviderParameters(
                    new ContentAlgorithmParam(),
                    temporaryPassword,
                    dummyKeyForUser,
                    dummyZipOutputFile
            );

            EncryptedTermMetaDataProviderNG provider = new EncryptedTermMetaDataProviderNG();
            NormalizationMetaData readNormMeta = provider.process(providerParameters);

            // The three maps must be equal by equals; a difference throws with both maps in the
            // message.
            EncryptedArtifactProducerUtils.assertEquals(normalizationMetaData.getLicenseNameMap(), readNormMeta.getLicenseNameMap());
            EncryptedArtifactProducerUtils.assertEquals(normalizationMetaData.getLicenseMetaDataMap(), readNormMeta.getLicenseMetaDataMap());
            EncryptedArtifactProducerUtils.assertEquals(normalizationMetaData.getCategoryNameMap(), readNormMeta.getCategoryNameMap());

            Collection<String> generatedWordlist = WordlistGenerator.createWordlist(normalizationMetaData);
            // The sizes are compared first because assertWordlistEquals only walks the length of
            // the read wordlist.
            EncryptedArtifactProducerUtils.assertEquals(readNormMeta.getWordlist().size(), generatedWordlist.size());
            EncryptedArtifactProducerUtils.assertWordlistEquals(readNormMeta.getWordlist(), generatedWordlist);

            // The same sample sentence goes through both the original and the decrypted metadata,
            // and the result lists must match in content and order.
            final List<String> analyzeRead = readNormMeta.analyze("This file is under the Apache License 2.0.");
            final List<String> analyzeExpected = normalizationMetaData.analyze("This file is under the Apache License 2.0.");
            EncryptedArtifactProducerUtils.assertEquals(analyzeExpected, analyzeRead);

            LOG.info("Analysis result: " + analyzeRead);
            LOG.info("Wordlist size: " + (readNormMeta.getWordlist() == null ? "n.a." : readNormMeta.getWordlist().size()));
        } else {
            // With the test off, nothing in this run confirms that the written archive can be
            // decrypted.
            LOG.warn("Implicit output testing is disabled!");
        }
    }

}
