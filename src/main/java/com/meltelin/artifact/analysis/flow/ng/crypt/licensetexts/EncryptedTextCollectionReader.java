/*
 * Reads the license-text entry of an encrypted archive and returns the entries whose canonical
 * names were asked for. The entry is decrypted by EncryptedZipProvider, gunzipped, decoded as
 * UTF-8 and parsed as a sequence of JSON LicenseTextEntry values, the format that
 * EncryptedTextCollectionSupplier writes. Each value is checked against the requested set and kept
 * in a map keyed by canonical name.
 */
package com.meltelin.artifact.analysis.flow.ng.crypt.licensetexts;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.meltelin.artifact.analysis.flow.ng.EncryptedArchiveConstants;
import com.meltelin.artifact.analysis.flow.ng.crypt.EncryptedZipProvider;
import com.meltelin.artifact.analysis.flow.ng.crypt.param.ProviderParameters;
import com.meltelin.artifact.terms.model.LicenseTextEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class EncryptedTextCollectionReader {

    /**
     * Returns an empty map when no entry matches or the set is empty; if two entries share a
     * canonical name, the later one replaces the earlier.
     */
    public Map<String, LicenseTextEntry> findLicenses(ProviderParameters param, Set<String> canonicalNameSet) {
        final EncryptedZipProvider provider = new EncryptedZipProvider(param);
        Map<String, LicenseTextEntry> licenseTextEntries = new HashMap<>();

        try (
                final InputStream inputStream = provider.getEntryStream(EncryptedArchiveConstants.LICENSE_TEXT_DB_ENTRY_NAME);
                final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                final InputStreamReader reader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
        ) {

            final ObjectReader licenseTextEntryReader = new ObjectMapper().readerFor(LicenseTextEntry.class);
            // readValues reads root-level JSON values one after another, which matches the
            // newline-separated values the supplier writes.
            final MappingIterator<Object> it = licenseTextEntryReader.readValues(reader);

            try {
                while (it.hasNextValue()) {
                    final LicenseTextEntry licenseTextEntry = (LicenseTextEntry)it.nextValue();
                    // Filtering here keeps only the requested texts in memory instead of the whole
                    // collection.
                    if (canonicalNameSet.contains(licenseTextEntry.getCanonicalName())) {
                        licenseTextEntries.put(licenseTextEntry.getCanonicalName(), licenseTextEntry);
                    }
                }
            } catch (IOException e) {
                // This IllegalStateException is caught by the outer handler below and wrapped once
                // more in a RuntimeException.
                throw new IllegalStateException("Unreadable json while parsing license text entries.", e);
            }
        } catch (Exception e) {
            // Every failure becomes an unchecked RuntimeException: opening or decrypting the
            // entry, gzip errors and parse errors.
            throw new RuntimeException("An exception likely indicates misconfiguration (for example): dataset / scanner version mismatch, keys unauthorized for this artifact, key or data integrity error, invalid dataset or keyfile locations, (or other). Please contact {meltelin} for support.", e);
        }
        return licenseTextEntries;
    }
}
