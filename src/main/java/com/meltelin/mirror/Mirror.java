package com.meltelin.mirror;

/**
 * The vulnerability data mirror: downloads (below {@code <mirror>/download}) and the Lucene indexes
 * built from them (below {@code <mirror>/index}).
 */
public abstract class Mirror {

    /**
     * Key prefixes of the values the downloads keep in their {@code info.properties} file.
     */
    public enum InfoFileAttributes {
        CVELIST_PREFIX("cvelist-"),
        OSV_PREFIX("osv-");

        /**
         * The prefix as written, trailing hyphen included; the rest of each info.properties key
         * follows it.
         */
        private final String key;

        InfoFileAttributes(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
