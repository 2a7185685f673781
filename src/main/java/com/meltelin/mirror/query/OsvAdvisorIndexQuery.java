package com.meltelin.mirror.query;

import com.github.packageurl.PackageURL;
import com.meltelin.mirror.contents.advisory.OsvAdvisorEntry;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareConfiguration;
import com.meltelin.mirror.index.IndexSearch;
import com.meltelin.mirror.index.advisor.OsvAdvisorIndex;

import java.io.File;
import java.util.Objects;

/**
 * Query over the OSV advisory index ({@link OsvAdvisorIndex}).
 */
public class OsvAdvisorIndexQuery extends IndexQuery {

    public OsvAdvisorIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, OsvAdvisorIndex.class);
    }

    /**
     * Finds the advisories of a package by type, namespace and name of its purl (the version is not
     * considered).
     */
    public static class OsvSearch {
        /**
         * Only type, namespace and name are kept; namespace may be null for purls without one.
         */
        private final String type;
        private final String namespace;
        private final String name;

        private OsvSearch(String type, String namespace, String name) {
            this.type = type;
            this.namespace = namespace;
            this.name = name;
        }

        /**
         * The version and qualifiers of the purl are not kept.
         */
        public static OsvSearch fromPurl(PackageURL purl) {
            return new OsvSearch(purl.getType(), purl.getNamespace(), purl.getName());
        }

        /**
         * @return a search for the package in the indexed purls of the advisories; it may also find
         * packages whose name only contains this one, see {@link #matchesPurl}
         */
        public IndexSearch createIndexSearcher() {
            // The key must be built the same way as the one indexed in "vulnerableSoftwarePurls",
            // so both sides use OsvAdvisorEntry.packageKey.
            return new IndexSearch().fieldEquals("vulnerableSoftwarePurls", OsvAdvisorEntry.packageKey(type, namespace, name));
        }

        /**
         * @return true when the configuration's purl names this package
         */
        public boolean matchesPurl(VulnerableSoftwareConfiguration configuration) {
            final PackageURL purl = configuration.getPurl();
            // Objects.equals covers a null namespace on either side. All three comparisons are
            // case-sensitive.
            return purl != null && type.equals(purl.getType()) && Objects.equals(namespace, purl.getNamespace()) && name.equals(purl.getName());
        }
    }
}
