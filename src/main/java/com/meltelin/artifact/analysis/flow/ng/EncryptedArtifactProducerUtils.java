/*
 * Provides helpers for the producer's self-test and its temporary key files. These are equality
 * assertions that throw RuntimeException on a mismatch, single-level directory creation, writing a
 * throwaway supplier/consumer key pair, and removing customer-specific entries from normalization
 * metadata.
 */
package com.meltelin.artifact.analysis.flow.ng;

import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForConsumer;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysForSupplier;
import com.meltelin.artifact.analysis.flow.ng.keyholder.UserKeysStorage;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class EncryptedArtifactProducerUtils {

    /**
     * Uses Objects.equals, so two nulls count as equal; on a mismatch both values appear in the
     * message through toString.
     */
    public static void assertEquals(Object o1, Object o2) {
        if (!Objects.equals(o1, o2)) {
            throw new RuntimeException("Self-test failed. " + o1 + " does not equal " + o2);
        }
    }

    /**
     * Sorts copies of both collections so order is ignored, then compares position by position
     * over the size of actualWordlist. Callers check that the sizes are equal first.
     */
    public static void assertWordlistEquals(Collection<String> actualWordlist, Collection<String> expectedWordlist) {
        final List<String> readWordlistArray = actualWordlist.stream().sorted().collect(Collectors.toList());
        final List<String> generatedWordlistArray = expectedWordlist.stream().sorted().collect(Collectors.toList());
        for (int i = 0; i < actualWordlist.size(); i++) {
            assertEquals(readWordlistArray.get(i), generatedWordlistArray.get(i));
        }
    }

    /**
     * Applies the single-directory check to each argument in turn, stopping at the first failure.
     */
    private static void mkdirOrErr(File ...dirs) throws IOException {
        for (File toMkdir : dirs) {
            mkdirOrErr(toMkdir);
        }
    }

    public static void writeDummyKeys(File dummyKeyForSupplierFile, File dummyKeyForConsumerFile, UserKeysForSupplier keyForSupplier, UserKeysForConsumer keyForConsumer, String temporaryPassword) throws IOException {
        // The files are marked for deletion at JVM exit before being written. The supplier keys
        // are written without a password and the consumer keys under temporaryPassword.
        dummyKeyForSupplierFile.deleteOnExit();
        dummyKeyForConsumerFile.deleteOnExit();
        mkdirOrErr(dummyKeyForSupplierFile.getParentFile(), dummyKeyForConsumerFile.getParentFile());
        UserKeysStorage.writeUserKeys(keyForSupplier, dummyKeyForSupplierFile);
        UserKeysStorage.writeUserKeys(keyForConsumer, temporaryPassword, dummyKeyForConsumerFile);
    }

    /**
     * Creates only the last path element, so the parent must already exist. An existing directory
     * is accepted, while an existing plain file fails the second check.
     */
    public static void mkdirOrErr(File toMkdir) throws IOException {
        if (!toMkdir.exists()) {
            if (!toMkdir.mkdir()) {
                throw new IOException("Couldn't create '" + toMkdir.getPath() + "'");
            }
        }
        if (!toMkdir.isDirectory()) {
            throw new IOException("Should-be directory '" + toMkdir.getPath() + "' isn't a directory");
        }
    }

    public static void filterCustomerMetaData(NormalizationMetaData normalizationMetaData) {
        // Loops over a set copied from the map's values, so remove is never called while the map
        // itself is being iterated. An entry stored under several names is handled once.
        HashSet<TermsMetaData> tmds = new HashSet<>(normalizationMetaData.getLicenseMetaDataMap().values());
        for (TermsMetaData tmd : tmds) {
            if (tmd.isCustomerMetaData()) {
                normalizationMetaData.remove(tmd);
            }
        }
    }

}
