package com.meltelin.artifact.analysis.bom;

/**
 * Constants shared by the BOM importers and exporters.
 */
public final class BomConstants {

    /**
     * Serialization format of a BOM document.
     */
    public enum Format {
        /**
         * The default format of a DocumentSpec.
         */
        JSON,
        XML
    }

    private BomConstants() {
    }
}
