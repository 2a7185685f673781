package com.meltelin.mirror.contents.csaf;

import com.meltelin.mirror.contents.vulnerability.VersVulnerableSoftwareVersionRange;

import lombok.Getter;
import lombok.Setter;

/**
 * What identifies one product of a CSAF product tree: its id and name, the descriptor (CPE, purl,
 * hashes, ...) and the versions it covers.
 */
@Getter
@Setter
public class CsafProductIdentificationHelper {

    private String productId;
    private String productName;
    private CsafEntry.Product.Descriptor productIdentifier;
    /**
     * The versions of the product this identification covers, given as a vers range.
     */
    private VersVulnerableSoftwareVersionRange versVulnerableSoftwareVersionRange;
}
