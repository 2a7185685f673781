/*
 * Resolves canonical license names against local terms metadata, looking each one up directly and
 * then in the naming history. The license file found for that metadata is read as UTF-8 into a
 * LicenseTextEntry. Names that fail at any step are left out of the returned map rather than
 * reported to the caller.
 */
package com.meltelin.artifact.terms.model;

import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalTermsMetaDataLicenseTextProvider implements LicenseTextProvider {

    private static final Logger LOG = LoggerFactory.getLogger(LocalTermsMetaDataLicenseTextProvider.class);

    private final NormalizationMetaData normalizationMetaData;

    public LocalTermsMetaDataLicenseTextProvider(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    @Override
    public Map<String, LicenseTextEntry> resolve(Collection<String> canonicalNames) {
        final Map<String, LicenseTextEntry> map = new HashMap<>();

        for (String canonicalName : canonicalNames) {

            TermsMetaData tmd = normalizationMetaData.getTermsMetaData(canonicalName);

            if (tmd == null) {
                LOG.debug("Trying to find name [{}] in history.", canonicalName);
                // The fallback for names found only in the history may return metadata with a
                // different canonical name.
                tmd = normalizationMetaData.findUsingCanonicalNameInHistory(canonicalName);
            }

            if (tmd != null) {
                File licenseFile = ResolverUtils.findLicenseFor(tmd, normalizationMetaData);

                // A missing or nonexistent file silently skips the name.
                if (licenseFile != null && licenseFile.exists()) {

                    try {
                        final LicenseTextEntry licenseTextEntry = new LicenseTextEntry(
                                tmd.getCanonicalName(),
                                licenseFile.getAbsolutePath(),
                                FileUtils.readFileToString(licenseFile, "UTF-8"));

                        // Keyed by the requested name while the entry holds the metadata's
                        // canonical name, so the two differ for history hits. A repeated name just
                        // overwrites its own entry.
                        map.put(canonicalName, licenseTextEntry);
                    } catch (IOException e) {
                        LOG.error("Could not read license text for tmd [{}] (tmd [{}]) from path [{}].",
                                canonicalName, tmd.getCanonicalName(), licenseFile.getPath());
                    }
                }
            }
        }
        return map;
    }
}
