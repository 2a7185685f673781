package com.meltelin.artifact.analysis.flow.ng;

/**
 * Various constants describing the file entries inside a container, for anything agnostic of the keys type.
 *
 */
public class EncryptedArchiveConstants {

    /**
     * Names of the entries inside the container archive.
     */
    public static final String DATASET_ENTRY_NAME = "ae-dataset.bin";

    public static final String LICENSE_TEXT_DB_ENTRY_NAME = "ae-license-text-db.bin";

    /**
     * Newline-delimited JSON, presumably one keyslot per line.
     */
    public static final String KEYSLOT_ENTRY_NAME = "ae-dataset-keyslots.ndjson";

    public static final String LICENSE_ENTRY_NAME = "LICENSE.txt";

    private EncryptedArchiveConstants() {}

}
