package com.meltelin.mirror.index.nvd;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.mirror.download.documentation.MirrorMetadata;
import com.meltelin.mirror.index.Index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CPE dictionary of the NVD, from the JSON pages of the NVD CPE API 2.0 ({@code {"products":
 * [{"cpe": {"cpeName": ...}}]}}) placed in {@code <mirror>/download/nvd-cpe}. Deprecated CPEs are
 * left out; each document carries the CPE name as id and its vendor and product.
 */
@MirrorMetadata(directoryName = "nvd-cpe", mavenPropertyName = "nvdCpeIndex")
public class NvdCpeApiIndex extends Index {

    public NvdCpeApiIndex(File baseMirrorDirectory) {
        super(baseMirrorDirectory, NvdCpeApiIndex.class);
    }

    @Override
    protected Map<String, Document> createIndexDocuments() {
        final Map<String, Document> documents = new LinkedHashMap<>();
        for (File file : getAllFilesInSubDirectories(getSourceDirectory())) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            final JSONArray products;
            try {
                // A page without a "products" array yields no documents; the loop below checks for
                // null.
                products = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).optJSONArray("products");
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
            for (int i = 0; products != null && i < products.length(); i++) {
                // A product without a "cpe" object throws a JSONException and aborts the build.
                final JSONObject cpe = products.getJSONObject(i).getJSONObject("cpe");
                // A CPE 2.3 name splits into "cpe", "2.3", part, vendor, product, version and so
                // on, so "cpe:2.3:a:apache:tomcat:9.0.1:..." gives vendor "apache" and product
                // "tomcat".
                final String[] parts = cpe.getString("cpeName").split(":");
                // Deprecated entries and names with fewer than six parts are skipped.
                if (cpe.optBoolean("deprecated", false) || parts.length < 6) {
                    continue;
                }
                final Document document = new Document();
                // The id is a StringField, so it is matched only as a whole; vendor and product
                // are TextFields so they can be searched.
                document.add(new StringField("id", cpe.getString("cpeName"), Field.Store.YES));
                document.add(new TextField("vendor", parts[3], Field.Store.YES));
                document.add(new TextField("product", parts[4], Field.Store.YES));
                // A CPE name repeated on a later page replaces the earlier document.
                documents.put(cpe.getString("cpeName"), document);
            }
        }
        return documents;
    }
}
