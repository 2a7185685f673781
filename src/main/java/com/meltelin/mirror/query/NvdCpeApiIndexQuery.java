/*
 * Finds the CPEs in the NVD CPE dictionary index for a vendor and product. The index search picks
 * the candidate documents, a case-insensitive check keeps the matching ones, and each kept
 * document's id is parsed into a Cpe.
 */
package com.meltelin.mirror.query;

import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.mirror.index.IndexSearch;
import com.meltelin.mirror.index.nvd.NvdCpeApiIndex;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import us.springett.parsers.cpe.Cpe;

/**
 * Query over the NVD CPE dictionary ({@link NvdCpeApiIndex}).
 */
public class NvdCpeApiIndexQuery extends IndexQuery {

    public NvdCpeApiIndexQuery(File baseMirrorDirectory) {
        super(baseMirrorDirectory, NvdCpeApiIndex.class);
    }

    /**
     * @return the CPEs of the dictionary with exactly this vendor and product (ignoring case)
     */
    public List<Cpe> findCpeByVendorProduct(String vendor, String product) {
        // Whatever the search returns, the filter keeps only documents whose vendor and product
        // both equal the arguments ignoring case. Ids that parseCpe cannot parse give an empty
        // Optional, which flatMap drops.
        return index.findDocuments(new IndexSearch().fieldEquals("vendor", vendor).fieldEquals("product", product)).stream()
                .filter(document -> vendor.equalsIgnoreCase(document.get("vendor")) && product.equalsIgnoreCase(document.get("product")))
                .map(document -> CommonEnumerationUtil.parseCpe(document.get("id")))
                .flatMap(Optional::stream)
                .collect(Collectors.toList());
    }
}
