package com.meltelin.mirror.index.nvd;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.contents.vulnerability.Vulnerability;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.index.Index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v2.Cvss2;
import org.meltelin.core.security.cvss.v3.Cvss3P0;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;

/**
 * The CVEs of the NVD, from the JSON pages of the NVD CVE API 2.0 ({@code {"vulnerabilities":
 * [{"cve": ...}]}}) placed in {@code <mirror>/download/nvd-cve}. Each CVE becomes a
 * {@link Vulnerability} document with the English description and the CVSS vectors, plus
 * {@code vulnerable_software} (the nodes of all configurations) and {@code vulnerable_software_vp}
 * (the "vendor:product" of the CPEs in them) for searching by product.
 */
@MirrorMetadata(directoryName = "nvd-cve", mavenPropertyName = "nvdCveIndex")
public class NvdCveApiIndex extends Index {

    public NvdCveApiIndex(File baseMirrorDirectory) {
        super(baseMirrorDirectory, NvdCveApiIndex.class);
    }

    @Override
    protected Map<String, Document> createIndexDocuments() {
        final Map<String, Document> documents = new LinkedHashMap<>();
        for (File file : getAllFilesInSubDirectories(getSourceDirectory())) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            final JSONArray vulnerabilities;
            try {
                vulnerabilities = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).optJSONArray("vulnerabilities");
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
            // A page without a "vulnerabilities" array is skipped rather than failing the build.
            if (vulnerabilities == null) {
                continue;
            }
            for (int i = 0; i < vulnerabilities.length(); i++) {
                final JSONObject cve = vulnerabilities.getJSONObject(i).getJSONObject("cve");
                // A CVE id repeated on a later page replaces the earlier document.
                documents.put(cve.getString("id"), toDocument(cve));
            }
        }
        return documents;
    }

    private static Document toDocument(JSONObject cve) {
        final Vulnerability vulnerability = new Vulnerability();
        vulnerability.setId(cve.getString("id"));
        vulnerability.setSourceIdentifier(VulnerabilityTypeStore.CVE);
        final JSONArray descriptions = cve.optJSONArray("descriptions");
        // When several descriptions are English, the last one wins.
        for (int i = 0; descriptions != null && i < descriptions.length(); i++) {
            if ("en".equals(descriptions.getJSONObject(i).optString("lang"))) {
                vulnerability.setDescription(descriptions.getJSONObject(i).getString("value"));
            }
        }
        final JSONObject metrics = cve.optJSONObject("metrics");
        if (metrics != null) {
            // Only the four known metric keys add vectors; any other key is read but ignored. Each
            // key may hold several entries, one per source.
            for (String key : metrics.keySet()) {
                final JSONArray entries = metrics.getJSONArray(key);
                for (int i = 0; i < entries.length(); i++) {
                    final JSONObject entry = entries.getJSONObject(i);
                    final String vector = entry.getJSONObject("cvssData").getString("vectorString");
                    final CvssSource.CvssEntity issuer = KnownCvssEntities.findByNameOrMailOrCreateNew(entry.optString("source", "nvd@nist.gov"));
                    if (key.equals("cvssMetricV2")) {
                        vulnerability.getCvssVectors().addCvssVector(new Cvss2(vector, new CvssSource(KnownCvssEntities.NVD, issuer, Cvss2.class)));
                    } else if (key.equals("cvssMetricV30")) {
                        vulnerability.getCvssVectors().addCvssVector(new Cvss3P0(vector, new CvssSource(KnownCvssEntities.NVD, issuer, Cvss3P0.class)));
                    } else if (key.equals("cvssMetricV31")) {
                        vulnerability.getCvssVectors().addCvssVector(new Cvss3P1(vector, new CvssSource(KnownCvssEntities.NVD, issuer, Cvss3P1.class)));
                    } else if (key.equals("cvssMetricV40")) {
                        vulnerability.getCvssVectors().addCvssVector(new Cvss4P0(vector, new CvssSource(KnownCvssEntities.NVD, issuer, Cvss4P0.class)));
                    }
                }
            }
        }
        // The Vulnerability document is built first; the configuration fields below are added to
        // it afterwards.
        final Document document = vulnerability.toDocument();

        // The nodes of all configurations are flattened into one array, so configuration
        // boundaries are not kept.
        final JSONArray nodes = new JSONArray();
        final JSONArray configurations = cve.optJSONArray("configurations");
        for (int i = 0; configurations != null && i < configurations.length(); i++) {
            configurations.getJSONObject(i).optJSONArray("nodes", new JSONArray()).forEach(nodes::put);
        }
        // A CVE without any configuration nodes gets neither of the two fields.
        if (!nodes.isEmpty()) {
            // The LinkedHashSet drops duplicate vendor:product pairs and keeps the order in which
            // they are first seen.
            final Set<String> vendorProducts = new LinkedHashSet<>();
            collectVendorProducts(nodes, vendorProducts);
            // StoredField only stores the raw JSON for reading back; searching by product goes
            // through "vulnerable_software_vp".
            document.add(new StoredField("vulnerable_software", nodes.toString()));
            // The pairs are joined by spaces, for example "apache:tomcat oracle:jdk".
            document.add(new TextField("vulnerable_software_vp", String.join(" ", vendorProducts), Field.Store.YES));
        }
        return document;
    }

    /**
     * Walks "children" recursively, so matches in nested nodes are collected too. The recursion
     * depth equals the nesting depth.
     */
    private static void collectVendorProducts(JSONArray nodes, Set<String> vendorProducts) {
        for (int i = 0; i < nodes.length(); i++) {
            final JSONObject node = nodes.getJSONObject(i);
            final JSONArray matches = node.optJSONArray("cpeMatch", new JSONArray());
            for (int j = 0; j < matches.length(); j++) {
                // A missing "criteria" gives "", which splits into one part and is skipped.
                final String[] parts = matches.getJSONObject(j).optString("criteria").split(":");
                if (parts.length > 4) {
                    // From "cpe:2.3:a:apache:tomcat:*:..." this adds "apache:tomcat".
                    vendorProducts.add(parts[3] + ":" + parts[4]);
                }
            }
            collectVendorProducts(node.optJSONArray("children", new JSONArray()), vendorProducts);
        }
    }
}
