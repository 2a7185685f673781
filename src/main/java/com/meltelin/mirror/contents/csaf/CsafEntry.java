/*
 * Reads a CSAF advisory JSON file into an object model of document metadata, product tree and
 * vulnerabilities, writes that model back to JSON, and derives per-product identification helpers
 * used for matching. fromCsafJson parses the text and builds Document, ProductTree and
 * Vulnerability objects through their static fromJson methods. It then calls
 * calculateProductIdentificationHelpers, which walks the branch tree and the plain products and
 * fills productTree.helpersMap with a descriptor (CPE or PURL) and a version range per product id.
 * filterUselessDescriptors prunes that map, and extractVulnSpecificEntries resolves each
 * vulnerability's product_status ids through helpersMap and the group and relationship pointerMap
 * into CsafVulnerabilityEntry objects, so both need the helpers calculated first. Most nested
 * types pair a static fromJson with a toJson that writes only the fields that are set.
 */
package com.meltelin.mirror.contents.csaf;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.CommonPartsVersionImpl;
import com.meltelin.artifact.analysis.vulnerability.CommonEnumerationUtil;
import com.meltelin.mirror.contents.store.AdvisoryTypeStore;
import com.meltelin.mirror.contents.vulnerability.VersVulnerableSoftwareVersionRange;
import com.meltelin.mirror.contents.vulnerability.VulnerableSoftwareVersionRange;
import com.meltelin.mirror.query.csaf.CsafVulnerabilityIndexQuery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.security.cvss.CvssSeverityRanges;
import org.meltelin.core.security.cvss.CvssVector;
import org.meltelin.core.security.cvss.v2.Cvss2;
import org.meltelin.core.security.cvss.v3.Cvss3;
import org.meltelin.core.security.cvss.v3.Cvss3P0;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.meltelin.core.security.cvss.v4P0.Cvss4P0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.springett.parsers.cpe.Cpe;
import us.springett.parsers.cpe.exceptions.CpeEncodingException;

public class CsafEntry {

    private static final Logger log = LoggerFactory.getLogger(CsafEntry.class);

    /**
     * Set by fromCsafJson from the mandatory "document" object; extractHelperFromLeaf reads its
     * publisher and extractVulnSpecificEntries reads its tracking id and publisher namespace.
     */
    private Document document;
    /**
     * Stays null when the input has no "product_tree"; calculateProductIdentificationHelpers then
     * returns at once, while filterUselessDescriptors dereferences it directly and so needs a tree
     * to be present.
     */
    private ProductTree productTree;
    /**
     * fromCsafJson always assigns a list here, holding only the vulnerabilities that carry a cve
     * key or a non-empty ids array; an entry made with the plain constructor leaves it null, and
     * extractVulnSpecificEntries iterates it without a check.
     */
    private List<Vulnerability> vulnerabilities;

    @Override
    public String toString() {
        return "";
    }

    /**
     * Builds the CSAF JSON from the parsed model, adding each of the three top-level keys only
     * when its part is present; an empty vulnerability list leaves out the "vulnerabilities" key.
     * The computed helpersMap and pointerMap are not written, so a reparse of this output must
     * recompute them.
     */
    public JSONObject toCsafJson() {
        JSONObject csafJson = new JSONObject();

        if (document != null) {
            csafJson.put("document", document.toJson());
        }
        if (productTree != null) {
            csafJson.put("product_tree", productTree.toJson());
        }
        if (vulnerabilities != null && !vulnerabilities.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            for (Vulnerability vulnerability : vulnerabilities) {
                jsonArray.put(vulnerability.toJson());
            }
            csafJson.put("vulnerabilities", jsonArray);
        }

        return csafJson;
    }

    /**
     * Parses the given csaf json file and calculates the product identification helpers of the entry.
     *
     * @param csafFile Canonical csaf json file
     * @return the parsed entry
     * @throws IOException if the file cannot be read
     */
    public static CsafEntry fromCsafJson(File csafFile) throws IOException {
        // The whole file is held in memory as one UTF-8 string; text that is not a JSON object
        // makes the org.json constructor below throw a JSONException, which is unchecked and not
        // declared by this method.
        final String csafFileContents = FileUtils.readFileToString(csafFile, StandardCharsets.UTF_8);
        final JSONObject csafJson = new JSONObject(csafFileContents);

        final CsafEntry entry = new CsafEntry();

        // "document" is mandatory; its absence throws a JSONException. product_tree is optional.
        entry.document = Document.fromJson(csafJson.getJSONObject("document"));
        if (csafJson.has("product_tree")) {
            entry.productTree = ProductTree.fromJson(csafJson.getJSONObject("product_tree"));
        }
        // The list is created even when the key is missing, so later code can loop over it without
        // a null check.
        entry.vulnerabilities = new ArrayList<>();
        if (csafJson.has("vulnerabilities")) {
            final JSONArray jsonArray = csafJson.getJSONArray("vulnerabilities");
            for (int i = 0; i < jsonArray.length(); i++) {
                final Vulnerability vulnerability = Vulnerability.fromJson(jsonArray.getJSONObject(i));
                if (vulnerability != null) {  // null if neither cve nor ids are present
                    entry.vulnerabilities.add(vulnerability);
                }
            }
        }
        // Runs last because extractHelperFromLeaf reads document.publisher and the parsed
        // branches, so the document and product tree must already be assigned.
        entry.calculateProductIdentificationHelpers();
        return entry;
    }

    /**
     * Rebuilds productTree.helpersMap from scratch, keyed by product id. Branch leaves come first
     * and plain full_product_names come second, so a plain product with the same id replaces the
     * branch helper. Without a productTree there are no helpers.
     */
    public void calculateProductIdentificationHelpers() {
        if (productTree == null) {
            return;
        }
        // A fresh map is built on every call and replaces the old one at the end, so calling this
        // again after filterUselessDescriptors brings back every helper that the filter had
        // removed.
        Map<String, CsafProductIdentificationHelper> csafProductIdentificationHelpers = new HashMap<>();
        for (ProductTree.Branch branch : productTree.getBranches()) {
            // Each top-level branch starts with an empty path list; the recursive walk returns
            // null for a branch that has neither sub-branches nor a leaf product, which the next
            // check skips.
            List<CsafProductIdentificationHelper> branchHelpers = extractHelpersFromBranch(branch, new ArrayList<>());
            if (branchHelpers != null) {
                for (CsafProductIdentificationHelper branchHelper : branchHelpers) {
                    // HashMap.put means a later leaf with the same product id replaces an earlier
                    // one, in the order the branches appear in the input.
                    csafProductIdentificationHelpers.put(branchHelper.getProductId(), branchHelper);
                }
            }
        }
        for (ProductTree.PlainProduct product : productTree.getProducts()) {
            final VersVulnerableSoftwareVersionRange extractedVersionFromDescriptor = extractVersVulnerableSoftwareVersionRangeFromDescriptor(product.getDescriptor());
            if (product.getDescriptor() == null || extractedVersionFromDescriptor == null) {
                continue;
            }

            final CsafProductIdentificationHelper helper = new CsafProductIdentificationHelper();
            helper.setProductName(product.getName());
            helper.setProductIdentifier(product.getDescriptor());
            helper.setProductId(product.getProductId());
            helper.setVersVulnerableSoftwareVersionRange(extractedVersionFromDescriptor);

            // Plain products are put after all branch leaves, so for a shared product id the plain
            // product's helper is the one kept.
            csafProductIdentificationHelpers.put(helper.getProductId(), helper);
        }
        // The new map replaces the old reference; any code still holding the previous map from
        // getHelpersMap keeps its old contents.
        productTree.helpersMap = csafProductIdentificationHelpers;
    }

    /**
     * Removes all helpers that do not contain a matching descriptor (CPE / PURL) and a in-range version.
     * Thus, the helpers are filtered out that do not apply to any possible product.
     */
    public void filterUselessDescriptors() {
        // The loop walks a copy of the entry set so that removing keys from the live map does not
        // disturb the iteration, which would otherwise fail with a ConcurrentModificationException
        // on a HashMap.
        final Set<Map.Entry<String, CsafProductIdentificationHelper>> helperMapping = new HashSet<>(productTree.helpersMap.entrySet());
        for (Map.Entry<String, CsafProductIdentificationHelper> helperEntry : helperMapping) {
            final CsafProductIdentificationHelper helper = helperEntry.getValue();
            // Branch leaves that had no descriptor, and found none through a "-fixed" sibling,
            // reach this point with a null identifier.
            final Product.Descriptor productIdentifier = helper.getProductIdentifier();

            if (productIdentifier == null) {
                productTree.helpersMap.remove(helperEntry.getKey());
            } else {
                final Cpe helperCpe = productIdentifier.cpe;
                final PackageURL helperPurl = productIdentifier.purl;

                // Helpers whose descriptor holds only hashes, model numbers, SKUs or other fields
                // are dropped here; only CPE- or PURL-based helpers can stay.
                if (helperCpe == null && helperPurl == null) {
                    productTree.helpersMap.remove(helperEntry.getKey());
                    continue;
                }

                VersVulnerableSoftwareVersionRange vers = helper.getVersVulnerableSoftwareVersionRange();

                // A null range means that no version range branch parsed and the descriptor
                // carried no usable version.
                if (vers == null) {
                    productTree.helpersMap.remove(helperEntry.getKey());
                    continue;
                }

                // The helper's getters are called again here; vers already holds the same range
                // object.
                final Map<com.meltelin.artifact.analysis.version.Version, Boolean> enumeratedVersions = helper.getVersVulnerableSoftwareVersionRange().getEnumeratedVersions();
                final List<VulnerableSoftwareVersionRange> ranges = helper.getVersVulnerableSoftwareVersionRange().getRanges();

                if ((enumeratedVersions == null || enumeratedVersions.isEmpty())
                        && (ranges == null || ranges.isEmpty())) {
                    // the version was not specified, so the helper is not applicable anyway
                    productTree.helpersMap.remove(helperEntry.getKey());
                    continue;
                } else {
                    final Map<com.meltelin.artifact.analysis.version.Version, Boolean> filteredEnumeratedVersions;
                    final List<VulnerableSoftwareVersionRange> filteredVersionRanges;

                    // When a getter returns null an empty collection takes its place, so the
                    // emptiness test below needs no null checks.
                    filteredEnumeratedVersions = vers.getEnumeratedVersions() != null ? vers.getEnumeratedVersions() : new HashMap<>();
                    filteredVersionRanges = vers.getRanges() != null ? vers.getRanges() : new ArrayList<>();

                    // also filter out versions without a semantic version
                    filteredEnumeratedVersions.keySet().removeIf(version -> version instanceof CommonPartsVersionImpl
                            && ((CommonPartsVersionImpl) version).getSemVersion() == null);

                    // Ranges are never filtered, so any helper that has at least one range
                    // survives even if every enumerated version was removed. Example: a helper
                    // whose only enumerated version is a CommonPartsVersionImpl without a semantic
                    // version, and which has no ranges, ends with both collections empty and is
                    // removed.
                    if (filteredEnumeratedVersions.isEmpty() && filteredVersionRanges.isEmpty()) {
                        // no enumerated versions and no ranges left -> no versions
                        productTree.helpersMap.remove(helperEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Turns the version in a descriptor into a range holding that one version. A CPE takes
     * precedence over a PURL whenever both are present. Returns null for a null descriptor, for a
     * descriptor with neither a CPE nor a versioned PURL, and for a PURL version starting with
     * "sha".
     */
    private static VersVulnerableSoftwareVersionRange extractVersVulnerableSoftwareVersionRangeFromDescriptor(Product.Descriptor descriptor) {
        if (descriptor == null) {
            return null;
        }

        final com.meltelin.artifact.analysis.version.Version v;
        if (descriptor.getCpe() != null) {
            v = com.meltelin.artifact.analysis.version.Version.of(descriptor.getCpe().getVersion());
        } else if (descriptor.getPurl() != null && descriptor.getPurl().getVersion() != null) {
            if (descriptor.getPurl().getVersion().startsWith("sha")) {
                // purl versions starting with "sha" are hashes, not versions
                return null;
            }
            v = com.meltelin.artifact.analysis.version.Version.of(descriptor.getPurl().getVersion());
        } else {
            return null;
        }
        // The double-brace initializer is an anonymous HashMap subclass holding exactly one entry,
        // the parsed version mapped to true; v is final, so the initializer can capture it.
        return new VersVulnerableSoftwareVersionRange(null, null, new HashMap<com.meltelin.artifact.analysis.version.Version, Boolean>() {{
            put(v, true);
        }});
    }

    /**
     * Walks one branch depth-first and collects a helper for every leaf below it. The current
     * branch is appended to prevBranches first, so a leaf's list runs from the top-level branch
     * down to the leaf itself. Example: vendor, then product_name, then product_version with a
     * product gives the path [vendor, product_name, product_version]. A branch whose "branches"
     * key is present but empty returns null even when it carries a product, because the leaf test
     * needs branches to be null.
     */
    private List<CsafProductIdentificationHelper> extractHelpersFromBranch(ProductTree.Branch branch, List<ProductTree.Branch> prevBranches) {
        prevBranches.add(branch);
        if (branch.branches == null && branch.product != null) {
            // if leaf requested
            return Collections.singletonList(extractHelperFromLeaf(branch, prevBranches));
        } else if (branch.branches != null && !branch.branches.isEmpty()) {
            final List<CsafProductIdentificationHelper> helpers = new ArrayList<>();
            // A branch that has both sub-branches and a product only recurses into its
            // sub-branches; its own product does not become a helper.
            for (ProductTree.Branch nextBranch : branch.branches) {
                // Each child gets its own copy of the path, so siblings never see each other's
                // branches in their lists.
                final List<CsafProductIdentificationHelper> helperList = extractHelpersFromBranch(nextBranch, new ArrayList<>(prevBranches));
                if (helperList == null) {
                    continue;
                }

                helpers.addAll(helperList);
            }
            return helpers;
        }

        return null;
    }

    /**
     * @param productLeaf product branch -> leaf
     * @param prevBranches a List from the root to the (inclusive) product leaf itself
     * @return the extracted CsafProductIdentificationHelper
     */
    private CsafProductIdentificationHelper extractHelperFromLeaf(ProductTree.Branch productLeaf, List<ProductTree.Branch> prevBranches) {
        // The helper starts with the leaf's own id, name and descriptor; the descriptor and the id
        // may both be replaced further down.
        final CsafProductIdentificationHelper helper = new CsafProductIdentificationHelper();
        final ProductTree.BranchProduct product = productLeaf.product;
        final String productId = product.productId;
        Product.Descriptor descriptor = product.descriptor;

        helper.setProductId(productId);
        helper.setProductName(product.getName());
        helper.setProductIdentifier(descriptor);

        VersVulnerableSoftwareVersionRange versRange = null;

        // findFirst picks the PRODUCT_NAME branch nearest the root, because the path list is
        // ordered from the root to the leaf.
        final Optional<ProductTree.Branch> productNameLeaf = prevBranches.stream().filter(
                b -> b.getCategory().equals(ProductTree.Branch.Category.PRODUCT_NAME)
        ).findFirst();

        if (descriptor == null && productNameLeaf.isPresent() && productNameLeaf.get().branches != null) {
            // product descriptor might has been distributed to the product leaves of the product name
            Optional<ProductTree.BranchProduct> fixedProduct = productNameLeaf.get().branches.stream()
                    // look for the sibling product whose id is this id with a "-fixed" suffix
                    .filter((branch) -> branch.product != null && branch.product.productId.equals(productId + "-fixed"))
                    .map(ProductTree.Branch::getProduct).findFirst();
            // Only the descriptor is borrowed from the "-fixed" sibling; the helper keeps this
            // leaf's id. Example: a leaf with id P1 and no descriptor uses the descriptor of its
            // sibling P1-fixed.
            if (fixedProduct.isPresent() && fixedProduct.get().descriptor != null) {
                helper.setProductId(productId);
                descriptor = fixedProduct.get().descriptor;
            }
        }

        // The first PRODUCT_VERSION_RANGE branch on the path has its name parsed as a vers string;
        // a parse failure leaves versRange null so the later fallbacks run.
        final Optional<ProductTree.Branch> versionRangeBranch = prevBranches.stream().filter(
                b -> b.getCategory().equals(ProductTree.Branch.Category.PRODUCT_VERSION_RANGE)
        ).findFirst();


        if (versionRangeBranch.isPresent()) {
            try {
                versRange = VersVulnerableSoftwareVersionRange.parse(versionRangeBranch.get().getName());
            } catch (VersVulnerableSoftwareVersionRange.VersParsingException ignored) {
            }
        }

        if (versRange == null) {
            // This fallback applies only when the publisher namespace equals the name of
            // AdvisoryTypeStore.CSAF_BSI; for those documents the leaf product's name itself is
            // tried as a vers string.
            if (document.publisher.getNamespace().equals(AdvisoryTypeStore.CSAF_BSI.getName())) {
                try {
                    versRange = VersVulnerableSoftwareVersionRange.parse(product.getName());
                } catch (VersVulnerableSoftwareVersionRange.VersParsingException ignored) {
                    // fall back to a version range branch below the product name whose product id prefixes this one
                    if (productNameLeaf.isPresent() && productNameLeaf.get().getBranches() != null && !productNameLeaf.get().getBranches().isEmpty()) {
                        // Searches the direct children of the product-name branch for a version
                        // range branch whose product id is a prefix of this leaf's id; for
                        // example, a range product R1 matches a leaf R1-2. A prefix test also lets
                        // R1 match R10, and the first match in list order wins.
                        final Optional<ProductTree.Branch> rangeProduct = productNameLeaf.get().getBranches().stream()
                                .filter(b -> b.getCategory().equals(ProductTree.Branch.Category.PRODUCT_VERSION_RANGE)).filter(
                                        b -> productLeaf.getProduct().getProductId().startsWith(b.getProduct().getProductId())
                                ).findFirst();
                        if (rangeProduct.isPresent() && rangeProduct.get().getProduct() != null) {
                            try {
                                versRange = VersVulnerableSoftwareVersionRange.parse(rangeProduct.get().getName());
                                // On success the helper takes the range product's id, so
                                // calculateProductIdentificationHelpers keys it under that id, and
                                // several leaves that resolve to the same range overwrite one
                                // another there.
                                helper.setProductId(rangeProduct.get().getProduct().getProductId());
                            } catch (VersVulnerableSoftwareVersionRange.VersParsingException ignore) {
                            }
                        }
                    }
                }
            }
        }

        if (versRange == null) {
            // if the range was not set before, use the version provided by the descriptor (can be empty)
            versRange = extractVersVulnerableSoftwareVersionRangeFromDescriptor(descriptor);
        }

        // The descriptor is set again because the "-fixed" lookup above may have replaced the one
        // stored at the start.
        helper.setProductIdentifier(descriptor);
        helper.setVersVulnerableSoftwareVersionRange(versRange);

        return helper;
    }

    /**
     * Some Elements in the product tree only have pointers (product group / relationships). Those need to be resolved
     * to get the actual product data of the element.
     * This is done recursively (i.e. nested groups should be resolved too).
     *
     * @return the actual product identification helpers or an empty set iff none could be found.
     */
    private Set<CsafProductIdentificationHelper> findRootProduct(String productId) {
        // A direct helper wins; pointers are followed only when the id itself has no helper.
        // Example: group G lists A and B, A has a helper, and B is a relationship whose
        // product_reference C has a helper; then G resolves to the helpers of A and C. The
        // recursion ends because ProductTree.fromJson rejects cyclic pointers while parsing. An id
        // removed by filterUselessDescriptors that is not in pointerMap resolves to the empty set.
        final CsafProductIdentificationHelper helper = productTree.helpersMap.get(productId);
        if (helper == null) {
            final Set<String> relatedIds = productTree.pointerMap.get(productId);
            if (relatedIds == null || relatedIds.isEmpty()) {
                return Collections.emptySet();
            } else {
                return relatedIds.stream().flatMap(c -> findRootProduct(c).stream()).collect(Collectors.toSet());
            }
        } else {
            return Collections.singleton(helper);
        }
    }

    /**
     * Produces one entry per vulnerability that has an identifier and at least one status whose
     * product ids resolve to helpers. Statuses that resolve to nothing are left out of the entry's
     * map, and a vulnerability with none left is skipped. Needs productTree and its helpersMap
     * whenever a vulnerability lists product status, since findRootProduct reads both.
     */
    public List<CsafVulnerabilityEntry> extractVulnSpecificEntries() {
        List<CsafVulnerabilityEntry> csafVulnerabilityEntries = new ArrayList<>();

        for (Vulnerability vulnerability : vulnerabilities) {
            final String vulnerabilityIdentifier = vulnerability.getVulnerabilityIdentifier();
            if (vulnerabilityIdentifier == null) {
                // no specific vulnerability specified -> can't match anything
                continue;
            }
            // Keys exist only for the status lists that appeared in the input, so an empty
            // "product_status" object arrives here as an empty map.
            final Map<Vulnerability.Status, List<String>> productStatus = vulnerability.getProductStatus();

            if (productStatus == null || productStatus.isEmpty()) {
                // no products are referred to
                continue;
            } else {
                final Map<Vulnerability.Status, Set<CsafProductIdentificationHelper>> relatedProducts = new HashMap<>();

                // for each status
                for (Vulnerability.Status status : productStatus.keySet()) {
                    // collect the productIDs
                    final Set<CsafProductIdentificationHelper> collectedHelpers = productStatus.get(status).stream()
                            .flatMap(productId -> findRootProduct(productId).stream())
                            .collect(Collectors.toSet());

                    // and add them to the related products if the there are any
                    if (!collectedHelpers.isEmpty()) {
                        // Helpers reached through several ids or groups are gathered into one set
                        // for this status.
                        relatedProducts.put(status, collectedHelpers);
                    }
                }
                if (relatedProducts.isEmpty()) {
                    continue;
                }

                final CsafVulnerabilityEntry entry = new CsafVulnerabilityEntry();

                // All entries from one document share the same id and source; only the
                // vulnerability identifier and the related products differ between them.
                entry.setId(this.document.getTracking().id);
                entry.setSource(this.document.getPublisher().getNamespace());
                entry.setVulnerability(vulnerabilityIdentifier);
                entry.setRelatedProducts(relatedProducts);

                csafVulnerabilityEntries.add(entry);
            }
        }
        return csafVulnerabilityEntries;
    }

    /**
     * Two nulls are equal and exactly one null is not; otherwise commons-collections compares the
     * two collections as multisets, so order is ignored but how often each element occurs must
     * match. Example: [a, b, a] equals [a, a, b] but not [a, b].
     */
    private static boolean isEqualCollection(final Collection c1, final Collection c2) {
        if (c1 == null && c2 == null) {
            return true;
        } else if ((c1 == null && c2 != null) | (c1 != null && c2 == null)) {
            return false;
        }
        return CollectionUtils.isEqualCollection(c1, c2);
    }

    public Document getDocument() {
        return document;
    }

    public ProductTree getProductTree() {
        return productTree;
    }

    public List<Vulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    /**
     * Holds one CSAF vulnerability object; every field stays null when its key is absent from the
     * JSON.
     */
    @Getter
    public static class Vulnerability {

        private List<Acknowledgement> acknowledgements;
        private String cve;
        private Cwe cwe;
        private String discoveryDate;
        private List<Flag> flags;
        private List<ID> ids;
        private List<Involvement> involvements;
        private List<Note> notes;
        /**
         * Maps each status to the product ids exactly as listed in the input; those ids may name
         * products, product groups or relationships, which findRootProduct resolves later.
         */
        private Map<Status, List<String>> productStatus;
        private List<Reference> references;
        private String releaseDate;
        private List<Remediation> remediations;
        private List<Score> scores;
        private List<Threat> threats;
        private String title;

        // get the id of the vulnerability
        public String getVulnerabilityIdentifier() {
            // A cve with text wins; otherwise the first id with both a system name and a text is
            // joined as "system:text". For example, system_name "vendor-db" with text "42" gives
            // "vendor-db:42". Without either, the result is null and extractVulnSpecificEntries
            // skips the vulnerability.
            if (StringUtils.hasText(cve)) {
                return cve;
            } else if (ids != null) {
                return ids.stream().filter(id -> StringUtils.hasText(id.systemName) && StringUtils.hasText(id.text)).map(
                        (id) -> id.getSystemName() + ":" + id.getText()
                ).findFirst().orElse(null);
            } else {
                return null;
            }
        }

        /**
         * Reads each known key independently and ignores unknown ones. Returns null only when
         * there is no cve key and no non-empty ids array; a cve key holding an empty string, or
         * ids without usable entries, still produce an object whose getVulnerabilityIdentifier
         * returns null.
         */
        private static Vulnerability fromJson(JSONObject jsonObject) {

            final Vulnerability vulnerability = new Vulnerability();

            if (jsonObject.has("acknowledgments")) {
                vulnerability.acknowledgements = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("acknowledgments");
                // Each array element is cast directly to JSONObject, so a non-object element stops
                // the parse with a ClassCastException.
                for (Object acknowledgementO : jsonArray) {
                    final JSONObject acknowledgementJson = (JSONObject) acknowledgementO;
                    vulnerability.acknowledgements.add(
                            Acknowledgement.fromJson(acknowledgementJson)
                    );
                }
            }
            if (jsonObject.has("cve")) {
                vulnerability.cve = jsonObject.getString("cve");
            }
            if (jsonObject.has("cwe")) {
                vulnerability.cwe = Cwe.fromJson(jsonObject.getJSONObject("cwe"));
            }
            if (jsonObject.has("discovery_date")) {
                vulnerability.discoveryDate = jsonObject.getString("discovery_date");
            }
            if (jsonObject.has("flags")) {
                vulnerability.flags = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("flags");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.flags.add(Flag.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("ids")) {
                vulnerability.ids = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("ids");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.ids.add(ID.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("involvements")) {
                vulnerability.involvements = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("involvements");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.involvements.add(Involvement.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("notes")) {
                vulnerability.notes = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("notes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.notes.add(Note.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            // Only the eight status keys listed in Status are read, each into its own list in
            // input order; unknown keys inside "product_status" are ignored, and keys that are
            // missing get no map entry.
            if (jsonObject.has("product_status")) {
                final JSONObject productStatusObject = jsonObject.getJSONObject("product_status");

                vulnerability.productStatus = new HashMap<>();

                if (productStatusObject.has(Status.KNOWN_NOT_AFFECTED.getDefaultValue())) {
                    final List<String> knownNotAffectedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.KNOWN_NOT_AFFECTED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        knownNotAffectedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.KNOWN_NOT_AFFECTED, knownNotAffectedValues);
                }
                if (productStatusObject.has(Status.KNOWN_AFFECTED.getDefaultValue())) {
                    final List<String> knownAffectedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.KNOWN_AFFECTED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        knownAffectedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.KNOWN_AFFECTED, knownAffectedValues);
                }
                if (productStatusObject.has(Status.FIRST_AFFECTED.getDefaultValue())) {
                    final List<String> firstAffectedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.FIRST_AFFECTED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        firstAffectedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.FIRST_AFFECTED, firstAffectedValues);
                }
                if (productStatusObject.has(Status.FIRST_FIXED.getDefaultValue())) {
                    final List<String> firstFixedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.FIRST_FIXED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        firstFixedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.FIRST_FIXED, firstFixedValues);
                }
                if (productStatusObject.has(Status.FIXED.getDefaultValue())) {
                    final List<String> fixedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.FIXED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        fixedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.FIXED, fixedValues);
                }
                if (productStatusObject.has(Status.LAST_AFFECTED.getDefaultValue())) {
                    final List<String> lastAffectedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.LAST_AFFECTED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        lastAffectedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.LAST_AFFECTED, lastAffectedValues);
                }
                if (productStatusObject.has(Status.RECOMMENDED.getDefaultValue())) {
                    final List<String> recommendedValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.RECOMMENDED.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        recommendedValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.RECOMMENDED, recommendedValues);
                }
                if (productStatusObject.has(Status.UNDER_INVESTIGATION.getDefaultValue())) {
                    final List<String> underInvestigationValues = new ArrayList<>();
                    final JSONArray jsonArray = productStatusObject.getJSONArray(
                            Status.UNDER_INVESTIGATION.getDefaultValue()
                    );

                    for (int i = 0; i < jsonArray.length(); i++) {
                        underInvestigationValues.add(jsonArray.getString(i));
                    }

                    vulnerability.productStatus.put(Status.UNDER_INVESTIGATION, underInvestigationValues);
                }
            }
            if (jsonObject.has("references")) {
                vulnerability.references = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("references");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.references.add(Reference.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("release_date")) {
                vulnerability.releaseDate = jsonObject.getString("release_date");
            }
            if (jsonObject.has("remediations")) {
                vulnerability.remediations = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("remediations");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.remediations.add(Vulnerability.Remediation.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("scores")) {
                vulnerability.scores = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("scores");

                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.scores.add(Score.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("threats")) {
                vulnerability.threats = new ArrayList<>();
                final JSONArray jsonArray = jsonObject.getJSONArray("threats");
                for (int i = 0; i < jsonArray.length(); i++) {
                    vulnerability.threats.add(Threat.fromJson(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("title")) {
                vulnerability.title = jsonObject.getString("title");
            }

            // This is the only place that drops a vulnerability, and fromCsafJson relies on the
            // null to keep such entries out of its list.
            if (vulnerability.cve == null && (vulnerability.ids == null || vulnerability.ids.isEmpty())) {
                return null;
            }

            return vulnerability;
        }

        /**
         * Writes every field that is not null, including lists that are empty, unlike
         * Document.toJson, which leaves out empty lists. Product status is written back under each
         * status's CSAF key.
         */
        private JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();

            if (acknowledgements != null) {
                final JSONArray acknowledgementsArray = new JSONArray();
                for (Acknowledgement acknowledgement : acknowledgements) {
                    acknowledgementsArray.put(acknowledgement.toJson());
                }
                jsonObject.put("acknowledgments", acknowledgementsArray);
            }
            if (cve != null) {
                jsonObject.put("cve", cve);
            }
            if (cwe != null) {
                jsonObject.put("cwe", cwe.toJson());
            }
            if (discoveryDate != null) {
                jsonObject.put("discovery_date", discoveryDate);
            }
            if (flags != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Flag flag : flags) {
                    jsonArray.put(flag.toJson());
                }
                jsonObject.put("flags", jsonArray);
            }
            if (ids != null) {
                final JSONArray jsonArray = new JSONArray();
                for (ID id : ids) {
                    jsonArray.put(id.toJson());
                }
                jsonObject.put("ids", jsonArray);
            }
            if (involvements != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Involvement involvement : involvements) {
                    jsonArray.put(involvement.toJson());
                }
                jsonObject.put("involvements", jsonArray);
            }
            if (notes != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Note note : notes) {
                    jsonArray.put(note.toJson());
                }
                jsonObject.put("notes", jsonArray);
            }
            if (productStatus != null) {
                final JSONObject productStatusObject = new JSONObject();
                for (Map.Entry<Status, List<String>> entry : productStatus.entrySet()) {
                    // Each status list is turned into an array in its stored order.
                    productStatusObject.put(
                            entry.getKey().getDefaultValue(),
                            new JSONArray(entry.getValue().toArray())
                    );
                }
                jsonObject.put("product_status", productStatusObject);
            }
            if (references != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Reference reference : references) {
                    jsonArray.put(reference.toJson());
                }
                jsonObject.put("references", jsonArray);
            }
            if (releaseDate != null) {
                jsonObject.put("release_date", releaseDate);
            }
            if (remediations != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Remediation remediation : remediations) {
                    jsonArray.put(remediation.toJson());
                }
                jsonObject.put("remediations", jsonArray);
            }
            if (scores != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Score score : scores) {
                    jsonArray.put(score.toJson());
                }
                jsonObject.put("scores", jsonArray);
            }
            if (threats != null) {
                final JSONArray jsonArray = new JSONArray();
                for (Threat threat : threats) {
                    jsonArray.put(threat.toJson());
                }
                jsonObject.put("threats", jsonArray);
            }
            if (title != null) {
                jsonObject.put("title", title);
            }

            return jsonObject;
        }

        /**
         * Holds one remediation object. Product and group ids are kept in sets, so duplicates
         * collapse and the input order is lost.
         */
        @Getter
        public static class Remediation {

            private Category category;
            private String date;
            private String details;
            private List<String> entitlements;
            private Set<String> productGroups = new HashSet<>();
            private Set<String> products = new HashSet<>();
            private RestartRequired restartRequired;
            private String url;

            public static Remediation fromJson(JSONObject json) {
                final Remediation remediation = new Remediation();

                if (json.has("category")) {
                    // The category is lowercased before matching, unlike the other enum parsers
                    // here, so "Vendor_Fix" also maps to VENDOR_FIX; "none" and any unknown value
                    // leave the category null.
                    switch (json.getString("category").toLowerCase()) {
                        case "mitigation":
                            remediation.category = Category.MITIGATION;
                            break;
                        case "no_fix_planned":
                            remediation.category = Category.NO_FIX_PLANNED;
                            break;
                        case "none":
                            // this variant isn't defined in the standard -> treat as not specified
                            remediation.category = null;
                            break;
                        case "none_available":
                            remediation.category = Category.NONE_AVAILABLE;
                            break;
                        case "vendor_fix":
                            remediation.category = Category.VENDOR_FIX;
                            break;
                        case "workaround":
                            remediation.category = Category.WORKAROUND;
                            break;
                    }
                }
                if (json.has("date")) {
                    remediation.date = json.getString("date");
                }
                if (json.has("details")) {
                    remediation.details = json.getString("details");
                }
                if (json.has("entitlements")) {
                    final List<String> entitlements = new ArrayList<>();
                    final JSONArray jsonArray = json.getJSONArray("entitlements");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        entitlements.add(jsonArray.getString(i));
                    }
                    remediation.entitlements = entitlements;
                }
                // Ids are added to the sets that the fields were initialised with, so both sets
                // stay non-null and toJson always writes them.
                if (json.has("group_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("group_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        remediation.productGroups.add(jsonArray.getString(i));
                    }
                }
                if (json.has("product_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("product_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        remediation.products.add(jsonArray.getString(i));
                    }
                }
                if (json.has("restart_required")) {
                    remediation.restartRequired = RestartRequired.fromJson(json.getJSONObject("restart_required"));
                }
                if (json.has("url")) {
                    remediation.url = json.getString("url");
                }

                return remediation;
            }

            /**
             * A null array gives an empty list instead of null.
             */
            public static List<Remediation> fromJson(JSONArray jsonArray) {
                final List<Remediation> remediations = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        remediations.add(fromJson(jsonArray.getJSONObject(i)));
                    }
                }
                return remediations;
            }

            /**
             * Because productGroups and products start as empty sets, group_ids and product_ids
             * are written as empty arrays even when the input had neither key.
             */
            public JSONObject toJson() {
                final JSONObject jsonObject = new JSONObject();

                if (category != null) {
                    jsonObject.put("category", category.getDefaultValue());
                }
                if (date != null) {
                    jsonObject.put("date", date);
                }
                if (details != null) {
                    jsonObject.put("details", details);
                }
                if (entitlements != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String entitlement : entitlements) {
                        jsonArray.put(entitlement);
                    }
                    jsonObject.put("entitlements", jsonArray);
                }
                if (productGroups != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String productGroup : productGroups) {
                        jsonArray.put(productGroup);
                    }
                    jsonObject.put("group_ids", jsonArray);
                }
                if (products != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String product : products) {
                        jsonArray.put(product);
                    }
                    jsonObject.put("product_ids", jsonArray);
                }
                if (restartRequired != null) {
                    jsonObject.put("restart_required", restartRequired.toJson());
                }
                if (url != null) {
                    jsonObject.put("url", url);
                }

                return jsonObject;
            }

            /**
             * A null list gives an empty array.
             */
            public static JSONArray toJson(List<Remediation> remediations) {
                final JSONArray jsonArray = new JSONArray();
                if (remediations != null) {
                    for (Remediation remediation : remediations) {
                        jsonArray.put(remediation.toJson());
                    }
                }
                return jsonArray;
            }

            /**
             * Compares everything except the product and group ids: category, date, details,
             * entitlements (as an unordered multiset through isEqualCollection), restartRequired
             * and url.
             */
            public boolean isEqualExcludeId(Remediation remediation) {
                return Objects.equals(category, remediation.category) &&
                        Objects.equals(date, remediation.date) &&
                        Objects.equals(details, remediation.details) &&
                        isEqualCollection(entitlements, remediation.entitlements) &&
                        Objects.equals(restartRequired, remediation.restartRequired) &&
                        Objects.equals(url, remediation.url);

            }

            /**
             * The copy starts with empty id sets; the entitlements list and the restartRequired
             * object are shared with the source, not copied, so changing them through one
             * remediation shows in the other.
             */
            public Remediation copyNoIds() {
                Remediation remediation = new Remediation();
                remediation.category = this.category;
                remediation.date = this.date;
                remediation.details = this.details;
                remediation.entitlements = this.entitlements;
                remediation.restartRequired = this.restartRequired;
                remediation.url = this.url;
                remediation.productGroups = new HashSet<>();
                remediation.products = new HashSet<>();
                return remediation;
            }


            @Getter
            public static class RestartRequired {

                private Category category;
                private String details;

                /**
                 * Category strings must match exactly and in lower case; any other value leaves
                 * the category null.
                 */
                private static RestartRequired fromJson(JSONObject jsonObject) {
                    final RestartRequired restartRequired = new RestartRequired();

                    if (jsonObject.has("category")) {
                        switch (jsonObject.getString("category")) {
                            case "connected":
                                restartRequired.category = Category.CONNECTED;
                                break;
                            case "dependencies":
                                restartRequired.category = Category.DEPENDENCIES;
                                break;
                            case "machine":
                                restartRequired.category = Category.MACHINE;
                                break;
                            case "none":
                                restartRequired.category = Category.NONE;
                                break;
                            case "parent":
                                restartRequired.category = Category.PARENT;
                                break;
                            case "service":
                                restartRequired.category = Category.SERVICE;
                                break;
                            case "system":
                                restartRequired.category = Category.SYSTEM;
                                break;
                            case "vulnerable_component":
                                restartRequired.category = Category.VULNERABLE_COMPONENT;
                                break;
                            case "zone":
                                restartRequired.category = Category.ZONE;
                                break;
                        }
                    }
                    if (jsonObject.has("details")) {
                        restartRequired.details = jsonObject.getString("details");
                    }

                    return restartRequired;
                }

                public JSONObject toJson() {
                    final JSONObject jsonObject = new JSONObject();

                    if (category != null) {
                        jsonObject.put("category", category.getDefaultValue());
                    }
                    if (details != null) {
                        jsonObject.put("details", details);
                    }

                    return jsonObject;
                }

                /**
                 * Each constant's string is the CSAF keyword that fromJson matches and toJson
                 * writes back.
                 */
                private enum Category {
                    CONNECTED("connected"),
                    DEPENDENCIES("dependencies"),
                    MACHINE("machine"),
                    NONE("none"),
                    PARENT("parent"),
                    SERVICE("service"),
                    SYSTEM("system"),
                    VULNERABLE_COMPONENT("vulnerable_component"),
                    ZONE("zone");

                    private String default_value;

                    Category(String defaultValue) {
                        this.default_value = defaultValue;
                    }

                    public String getDefaultValue() {
                        return default_value;
                    }
                }
            }

            /**
             * Each constant's string is the keyword written by toJson; "none" has no constant and
             * is parsed to null.
             */
            public enum Category {
                MITIGATION("mitigation"),
                NO_FIX_PLANNED("no_fix_planned"),
                NONE_AVAILABLE("none_available"),
                VENDOR_FIX("vendor_fix"),
                WORKAROUND("workaround");

                private String default_value;

                Category(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }
        }

        @Getter
        public static class Threat {

            private Category category;
            private String date;
            private String details;
            private Set<String> products = new HashSet<>();
            private Set<String> productGroups = new HashSet<>();

            /**
             * Category strings must match exactly; unknown values leave the category null. Product
             * and group ids go into the preset sets, so they are never null.
             */
            public static Threat fromJson(JSONObject json) {
                final Threat threat = new Threat();
                if (json.has("category")) {
                    switch (json.getString("category")) {
                        case "exploit_status":
                            threat.category = Category.EXPLOIT_STATUS;
                            break;
                        case "impact":
                            threat.category = Category.IMPACT;
                            break;
                        case "target_set":
                            threat.category = Category.TARGET_SET;
                            break;
                    }
                }
                if (json.has("date")) {
                    threat.date = json.getString("date");
                }
                if (json.has("details")) {
                    threat.details = json.getString("details");
                }
                if (json.has("product_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("product_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        threat.products.add(jsonArray.getString(i));
                    }
                }
                if (json.has("group_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("group_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        threat.productGroups.add(jsonArray.getString(i));
                    }
                }

                return threat;
            }

            /**
             * A null array gives an empty list.
             */
            public static List<Threat> fromJson(JSONArray jsonArray) {
                final List<Threat> threats = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        threats.add(Threat.fromJson(jsonArray.getJSONObject(i)));
                    }
                }
                return threats;
            }

            /**
             * As with Remediation, product_ids and group_ids are always written, empty when the
             * input had none.
             */
            public JSONObject toJson() {
                final JSONObject jsonObject = new JSONObject();

                if (category != null) {
                    jsonObject.put("category", category.getValue());
                }

                if (date != null) {
                    jsonObject.put("date", date);
                }
                if (details != null) {
                    jsonObject.put("details", details);
                }
                if (products != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String product : products) {
                        jsonArray.put(product);
                    }
                    jsonObject.put("product_ids", jsonArray);
                }
                if (productGroups != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String productGroup : productGroups) {
                        jsonArray.put(productGroup);
                    }
                    jsonObject.put("group_ids", jsonArray);
                }
                return jsonObject;
            }

            public static JSONArray toJson(List<Threat> threats) {
                final JSONArray jsonArray = new JSONArray();
                if (threats != null) {
                    for (Threat threat : threats) {
                        jsonArray.put(threat.toJson());
                    }
                }
                return jsonArray;
            }

            /**
             * Equality here covers only category, date and details; the product and group ids are
             * ignored.
             */
            public boolean isEqualExcludeId(Threat threat) {
                return Objects.equals(category, threat.category) &&
                        Objects.equals(date, threat.date) &&
                        Objects.equals(details, threat.details);
            }

            /**
             * The copy keeps category, date and details and starts with empty product and group
             * sets.
             */
            public Threat copyNoIds() {
                Threat threat = new Threat();
                threat.category = this.category;
                threat.date = this.date;
                threat.details = this.details;
                threat.products = new HashSet<>();
                threat.productGroups = new HashSet<>();
                return threat;
            }

            /**
             * The value strings are the CSAF threat category keywords used in both directions.
             */
            private enum Category {
                EXPLOIT_STATUS("exploit_status"),
                IMPACT("impact"),
                TARGET_SET("target_set");

                private final String value;

                Category(String value) {
                    this.value = value;
                }

                public String getValue() {
                    return this.value;
                }

            }
        }

        /**
         * Holds the CVSS vectors of one score entry, at most one per major version, plus the
         * product ids it applies to.
         */
        @Getter
        public static class Score {
            private Cvss2 cvssV2;
            private Cvss3 cvssV3;
            private Cvss4P0 cvssV4;
            private List<String> products;

            private static Score fromJson(JSONObject json) {
                final Score score = new Score();

                if (json.has("products")) {
                    score.products = new ArrayList<>();
                    // optJSONArray returns null when "products" is not an array, which leaves the
                    // list empty instead of throwing.
                    final JSONArray jsonArray = json.optJSONArray("products");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            score.products.add(jsonArray.getString(i));
                        }
                    }
                }
                if (json.has("cvss_v2")) {
                    final JSONObject cvssV2Json = json.getJSONObject("cvss_v2");
                    // Only the vector string is read; the base score and other fields in the JSON
                    // are recomputed from it by the CVSS class.
                    score.cvssV2 = new Cvss2(cvssV2Json.getString("vectorString"));
                }
                if (json.has("cvss_v3")) {
                    final JSONObject cvssV3Json = json.getJSONObject("cvss_v3");
                    // The version field selects the class: "3.0" gives Cvss3P0 and "3.1" gives
                    // Cvss3P1; any other version leaves cvssV3 null, so that score is silently
                    // dropped.
                    if (cvssV3Json.getString("version").equals("3.0")) {
                        score.cvssV3 = new Cvss3P0(cvssV3Json.getString("vectorString"));
                    } else if (cvssV3Json.getString("version").equals("3.1")) {
                        score.cvssV3 = new Cvss3P1(cvssV3Json.getString("vectorString"));
                    }
                }
                if (json.has("cvss_v4")) {
                    final JSONObject cvssV4Json = json.getJSONObject("cvss_v4");
                    // Every cvss_v4 object is parsed as CVSS 4.0 without checking its version
                    // field.
                    score.cvssV4 = new Cvss4P0(cvssV4Json.getString("vectorString"));
                }

                return score;
            }

            private JSONObject toJson() {
                final JSONObject jsonObject = new JSONObject();

                if (products != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String product : products) {
                        jsonArray.put(product);
                    }
                    jsonObject.put("products", jsonArray);
                }

                if (cvssV2 != null) {
                    jsonObject.put("cvss_v2", cvssToJson(cvssV2));
                }
                if (cvssV3 != null) {
                    jsonObject.put("cvss_v3", cvssToJson(cvssV3));
                }
                if (cvssV4 != null) {
                    jsonObject.put("cvss_v4", cvssToJson(cvssV4));
                }

                return jsonObject;
            }

            /**
             * Rebuilds a CSAF-style CVSS object from a parsed vector: each short:value pair is
             * mapped to a long JSON key and to the identifier of the matching attribute value.
             * Example: for a 3.1 vector "CVSS:3.1/AV:N/AC:L", the prefix is stripped to
             * "AV:N/AC:L", then AV becomes "attackVector" with the identifier of the AV attribute
             * whose short id is "N". The base score, vector string and version are added after the
             * loop.
             */
            private JSONObject cvssToJson(CvssVector cvss) {
                final Map<String, String> mappedCvss2ShortNames = mapCvss2ShortNames();
                final Map<String, String> mappedCvss3ShortNames = mapCvss3ShortNames();

                final JSONObject cvssJson = new JSONObject();
                String cvssVector = cvss.toString();

                // A CVSS 2 vector has no version prefix; for the others everything up to and
                // including the first slash is removed, so the loop sees only metric pairs.
                if (!(cvss instanceof Cvss2)) {
                    // delete cvss prefix and version
                    cvssVector = cvssVector.substring(cvssVector.indexOf('/') + 1);
                }
                final String[] attributes = cvssVector.split("/");

                final Map<String, CvssVector.CvssVectorAttribute[]> allAttributes = cvss.getAttributes();

                for (String attribute : attributes) {
                    final String vectorShortName = attribute.substring(0, attribute.indexOf(":"));
                    final String vectorValue = attribute.substring(attribute.indexOf(":") + 1);
                    final String longName;

                    if (cvss instanceof Cvss2) {
                        longName = mappedCvss2ShortNames.get(vectorShortName);
                    } else if (cvss instanceof Cvss3) {
                        longName = mappedCvss3ShortNames.get(vectorShortName);
                    } else if (cvss instanceof Cvss4P0) {
                        // CVSS 4.0 attributes have no long-name mapping here; only the vector
                        // string, version and base score are written below.
                        continue;
                    } else {
                        // Other CVSS versions are not supported.
                        throw new RuntimeException("Unsupported CVSS attribute: " + vectorShortName);
                    }

                    // The vector's attribute table is keyed by the same short names that appear in
                    // the string.
                    final CvssVector.CvssVectorAttribute[] possibleAttributes = allAttributes.get(vectorShortName);

                    // The first possible value whose short identifier equals the vector value is
                    // written; if none matches, that metric is left out of the output.
                    for (CvssVector.CvssVectorAttribute possibleAttribute : possibleAttributes) {
                        if (possibleAttribute.getShortIdentifier().equals(vectorValue)) {
                            cvssJson.put(longName, possibleAttribute.getIdentifier());
                            break;
                        }
                    }
                }

                final double baseScore = cvss.getBaseScore();
                cvssJson.put("baseScore", baseScore);

                // The vector string is rebuilt with its version prefix for 3.0, 3.1 and 4.0 but
                // left bare for 2.0. Only the two CVSS 3 variants get a baseSeverity, taken from
                // the CVSS 3 severity ranges and upper-cased; 2.0 and 4.0 output has none.
                if (cvss instanceof Cvss2) {
                    cvssJson.put("vectorString", cvssVector);
                    cvssJson.put("version", "2.0");
                } else if (cvss instanceof Cvss3P0) {
                    cvssJson.put("vectorString", "CVSS:3.0/" + cvssVector);
                    cvssJson.put("version", "3.0");
                    // TODO is this correct?
                    cvssJson.put("baseSeverity", CvssSeverityRanges.CVSS_3_SEVERITY_RANGES.getRange(baseScore).getName().toUpperCase());
                } else if (cvss instanceof Cvss3P1) {
                    cvssJson.put("vectorString", "CVSS:3.1/" + cvssVector);
                    cvssJson.put("version", "3.1");
                    // TODO is this correct?
                    cvssJson.put("baseSeverity", CvssSeverityRanges.CVSS_3_SEVERITY_RANGES.getRange(baseScore).getName().toUpperCase());
                } else if (cvss instanceof Cvss4P0) {
                    cvssJson.put("vectorString", "CVSS:4.0/" + cvssVector);
                    cvssJson.put("version", "4.0");
                }

                return cvssJson;
            }

            /**
             * Maps the short names of the CVSS 2.0 attributes to their long names.
             */
            private static Map<String, String> mapCvss2ShortNames() {
                final Map<String, String> shortToLongNames = new HashMap<>();
                shortToLongNames.put("AV", "accessVector");
                shortToLongNames.put("AC", "accessComplexity");
                shortToLongNames.put("Au", "authentication");
                shortToLongNames.put("C", "confidentialityImpact");
                shortToLongNames.put("I", "integrityImpact");
                shortToLongNames.put("A", "availabilityImpact");

                // The remaining keys cover the temporal and environmental metrics of CVSS 2.
                shortToLongNames.put("RL", "remediationLevel");
                shortToLongNames.put("RC", "reportConfidence");
                shortToLongNames.put("CDP", "collateralDamagePotential");
                shortToLongNames.put("E", "exploitability");
                shortToLongNames.put("TD", "targetDistribution");
                shortToLongNames.put("CR", "confidentialityRequirement");
                shortToLongNames.put("AR", "availabilityRequirement");

                return shortToLongNames;
            }

            /**
             * Maps the short names of the CVSS 3 attributes to their long names.
             */
            private static Map<String, String> mapCvss3ShortNames() {
                final Map<String, String> shortToLongNames = new HashMap<>();
                shortToLongNames.put("AV", "attackVector");
                shortToLongNames.put("AC", "attackComplexity");
                shortToLongNames.put("PR", "privilegesRequired");
                shortToLongNames.put("UI", "userInteraction");
                shortToLongNames.put("S", "scope");
                shortToLongNames.put("C", "confidentialityImpact");
                shortToLongNames.put("I", "integrityImpact");
                shortToLongNames.put("A", "availabilityImpact");

                // The keys below cover the CVSS 3 temporal metrics, then the modified base metrics
                // and the security requirements.
                shortToLongNames.put("E", "exploitCodeMaturity");
                shortToLongNames.put("RL", "remediationLevel");
                shortToLongNames.put("RC", "reportConfidence");

                shortToLongNames.put("MAV", "modifiedAttackVector");
                shortToLongNames.put("MAC", "modifiedAccessComplexity");
                shortToLongNames.put("MPR", "modifiedPrivilegesRequired");
                shortToLongNames.put("MUI", "modifiedUserInteraction");
                shortToLongNames.put("MS", "modifiedScope");
                shortToLongNames.put("MC", "modifiedConfidentiality");
                shortToLongNames.put("MI", "modifiedIntegrity");
                shortToLongNames.put("MA", "modifiedAvailability");

                shortToLongNames.put("CR", "confidentialityRequirement");
                shortToLongNames.put("IR", "integrityRequirement");
                shortToLongNames.put("AR", "availabilityRequirement");

                return shortToLongNames;
            }
        }

        /**
         * Holds one involvement entry; party and status are parsed into private enums and written
         * back as their keywords.
         */
        @Getter
        public static class Involvement {

            private String date;
            private Party party;
            private Status status;
            private String summary;

            private static Involvement fromJson(JSONObject json) {
                final Involvement involvement = new Involvement();

                if (json.has("date")) {
                    involvement.date = json.getString("date");
                }
                if (json.has("party")) {
                    // Party and status strings must match exactly; unknown values leave the field
                    // null.
                    switch (json.getString("party")) {
                        case "coordinator":
                            involvement.party = Party.COORDINATOR;
                            break;
                        case "discoverer":
                            involvement.party = Party.DISCOVERER;
                            break;
                        case "other":
                            involvement.party = Party.OTHER;
                            break;
                        case "user":
                            involvement.party = Party.USER;
                            break;
                        case "vendor":
                            involvement.party = Party.VENDOR;
                            break;
                    }
                }
                if (json.has("status")) {
                    switch (json.getString("status")) {
                        case "completed":
                            involvement.status = Status.COMPLETED;
                            break;
                        case "contact_attempted":
                            involvement.status = Status.CONTACT_ATTEMPTED;
                            break;
                        case "disputed":
                            involvement.status = Status.DISPUTED;
                            break;
                        case "in_progress":
                            involvement.status = Status.IN_PROGRESS;
                            break;
                        case "not_contacted":
                            involvement.status = Status.NOT_CONTACTED;
                            break;
                        case "open":
                            involvement.status = Status.OPEN;
                            break;
                    }
                }
                if (json.has("summary")) {
                    involvement.summary = json.getString("summary");
                }

                return involvement;

            }

            /**
             * Writes party, status, summary and date only when they are set.
             */
            private JSONObject toJson() {
                final JSONObject jsonObject = new JSONObject();

                if (party != null) {
                    jsonObject.put("party", party.getDefaultValue());
                }
                if (status != null) {
                    jsonObject.put("status", status.getDefaultValue());
                }
                if (summary != null) {
                    jsonObject.put("summary", summary);
                }
                if (date != null) {
                    jsonObject.put("date", date);
                }

                return jsonObject;
            }

            /**
             * The strings are the CSAF involvement party keywords.
             */
            private enum Party {
                COORDINATOR("coordinator"),
                DISCOVERER("discoverer"),
                OTHER("other"),
                USER("user"),
                VENDOR("vendor");

                private String default_value;

                Party(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }

            /**
             * The strings are the CSAF involvement status keywords.
             */
            private enum Status {
                COMPLETED("completed"),
                CONTACT_ATTEMPTED("contact_attempted"),
                DISPUTED("disputed"),
                IN_PROGRESS("in_progress"),
                NOT_CONTACTED("not_contacted"),
                OPEN("open");

                private String default_value;

                Status(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }
        }

        /**
         * Holds one flag entry; its product and group id sets start empty and are never null.
         */
        @Getter
        public static class Flag {

            private Label label;
            private String date;
            private Set<String> productGroups = new HashSet<>();
            private Set<String> products = new HashSet<>();

            public static Flag fromJson(JSONObject json) {
                final Flag flag = new Flag();

                if (json.has("label")) {
                    // Label strings must match exactly; unknown labels leave the label null.
                    switch (json.getString("label")) {
                        case "component_not_present":
                            flag.label = Label.COMPONENT_NOT_PRESENT;
                            break;
                        case "inline_mitigations_already_exist":
                            flag.label = Label.INLINE_MITIGATIONS_ALREADY_EXIST;
                            break;
                        case "vulnerable_code_not_present":
                            flag.label = Label.VULNERABLE_CODE_NOT_PRESENT;
                            break;
                        case "vulnerable_code_cannot_be_controlled_by_adversary":
                            flag.label = Label.VULNERABLE_CODE_CANNOT_BE_CONTROLLED_BY_ADVERSARY;
                            break;
                        case "vulnerable_code_not_in_execute_path":
                            flag.label = Label.VULNERABLE_CODE_NOT_IN_EXECUTE_PATH;
                            break;
                    }
                }
                if (json.has("date")) {
                    flag.date = json.getString("date");
                }
                if (json.has("group_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("group_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        flag.productGroups.add(jsonArray.getString(i));
                    }
                }
                if (json.has("product_ids")) {
                    final JSONArray jsonArray = json.getJSONArray("product_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        flag.products.add(jsonArray.getString(i));
                    }
                }

                return flag;
            }

            /**
             * A null array gives an empty list.
             */
            public static List<Flag> fromJson(JSONArray json) {
                final ArrayList<Flag> flags = new ArrayList<>();
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        flags.add(Flag.fromJson(json.getJSONObject(i)));
                    }
                }
                return flags;
            }

            /**
             * group_ids and product_ids are always written, as empty arrays when no ids were read.
             */
            public JSONObject toJson() {

                final JSONObject jsonObject = new JSONObject();

                if (label != null) {
                    jsonObject.put("label", label.getDefaultValue());
                }
                if (date != null) {
                    jsonObject.put("date", date);
                }
                if (productGroups != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String productGroup : productGroups) {
                        jsonArray.put(productGroup);
                    }
                    jsonObject.put("group_ids", jsonArray);
                }
                if (products != null) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String product : products) {
                        jsonArray.put(product);
                    }
                    jsonObject.put("product_ids", jsonArray);
                }

                return jsonObject;
            }

            public static JSONArray toJson(List<Flag> flags) {
                final JSONArray jsonArray = new JSONArray();
                if (flags != null) {
                    for (Flag flag : flags) {
                        jsonArray.put(flag.toJson());
                    }
                }
                return jsonArray;
            }

            /**
             * Only the label and the date take part; the product and group ids are ignored.
             */
            public boolean isEqualExcludeId(Flag flag) {
                return Objects.equals(label, flag.label) &&
                        Objects.equals(date, flag.date);
            }

            /**
             * The copy keeps the label and the date and starts with empty id sets.
             */
            public Flag copyNoIds() {
                final Flag flag = new Flag();
                flag.label = this.label;
                flag.date = this.date;
                flag.productGroups = new HashSet<>();
                flag.products = new HashSet<>();
                return flag;
            }

            /**
             * The strings are the CSAF flag label keywords used by fromJson and toJson.
             */
            public enum Label {
                COMPONENT_NOT_PRESENT("component_not_present"),
                INLINE_MITIGATIONS_ALREADY_EXIST("inline_mitigations_already_exist"),
                VULNERABLE_CODE_CANNOT_BE_CONTROLLED_BY_ADVERSARY("vulnerable_code_cannot_be_controlled_by_adversary"),
                VULNERABLE_CODE_NOT_IN_EXECUTE_PATH("vulnerable_code_not_in_execute_path"),
                VULNERABLE_CODE_NOT_PRESENT("vulnerable_code_not_present");

                private final String default_value;

                Label(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }
        }

        /**
         * Holds one entry of a vulnerability's ids array; getVulnerabilityIdentifier uses the
         * first entry that has both fields.
         */
        @Getter
        public static class ID {

            private String systemName;
            private String text;

            private static ID fromJson(JSONObject json) {
                final ID id = new ID();

                if (json.has("system_name")) {
                    id.systemName = json.getString("system_name");
                }
                if (json.has("text")) {
                    id.text = json.getString("text");
                }

                return id;
            }

            private JSONObject toJson() {

                final JSONObject jsonObject = new JSONObject();

                if (systemName != null) {
                    jsonObject.put("system_name", systemName);
                }
                if (text != null) {
                    jsonObject.put("text", text);
                }

                return jsonObject;
            }

        }

        /**
         * Holds the cwe object of a vulnerability with its id and name as plain strings.
         */
        @Getter
        public static class Cwe {

            private String id;
            private String name;

            private static Cwe fromJson(JSONObject json) {
                final Cwe cwe = new Cwe();

                if (json.has("id")) {
                    cwe.id = json.getString("id");
                }
                if (json.has("name")) {
                    cwe.name = json.getString("name");
                }

                return cwe;
            }

            private JSONObject toJson() {
                final JSONObject jsonObject = new JSONObject();

                if (id != null) {
                    jsonObject.put("id", id);
                }
                if (name != null) {
                    jsonObject.put("name", name);
                }

                return jsonObject;
            }

        }

        /**
         * The strings are the keys of the product_status object; Vulnerability.fromJson looks each
         * one up with getDefaultValue.
         */
        public enum Status {
            FIRST_AFFECTED("first_affected"),
            FIRST_FIXED("first_fixed"),
            FIXED("fixed"),
            KNOWN_AFFECTED("known_affected"),
            KNOWN_NOT_AFFECTED("known_not_affected"),
            LAST_AFFECTED("last_affected"),
            RECOMMENDED("recommended"),
            UNDER_INVESTIGATION("under_investigation");

            public String default_value;

            Status(String defaultValue) {
                default_value = defaultValue;
            }

            public String getDefaultValue() {
                return default_value;
            }

            /**
             * Matches case-insensitively and throws IllegalArgumentException for unknown text
             * instead of returning null.
             */
            public static Status fromString(String text) {
                for (Status v : Status.values()) {
                    if (v.default_value.equalsIgnoreCase(text)) {
                        return v;
                    }
                }
                throw new IllegalArgumentException("Invalid status: " + text);
            }
        }
    }

    /**
     * Holds the parsed product tree together with two derived maps: helpersMap, built by
     * calculateProductIdentificationHelpers, and pointerMap, built while parsing.
     */
    @Getter
    public static class ProductTree {

        /**
         * Product id to product for plain products, branch leaves and relationships, registered
         * while they are parsed; product groups are not included, and a later product with the
         * same id replaces an earlier one.
         */
        public Map<String, Product> allProducts = new HashMap<>();
        public List<Branch> branches = new ArrayList<>();
        public List<PlainProduct> products = new ArrayList<>();
        public Map<String, ProductGroup> productGroups = new HashMap<>();
        public Map<String, Relationship> relationships = new HashMap<>();

        /**
         * Stays null until calculateProductIdentificationHelpers runs; filterUselessDescriptors
         * removes entries from it in place.
         */
        private Map<String, CsafProductIdentificationHelper> helpersMap;
        /**
         * Group id to member ids, and relationship id to its product_reference only;
         * findRootProduct follows these pointers whenever an id has no helper.
         */
        private final Map<String, Set<String>> pointerMap = new HashMap<>();

        /**
         * Parses full_product_names, product_groups, branches and relationships in that order,
         * then checks pointerMap for cycles. A relationship whose id equals a group id replaces
         * that group's pointer entry. A cycle throws a RuntimeException that aborts fromCsafJson.
         */
        private static ProductTree fromJson(JSONObject json) {
            final ProductTree productTree = new ProductTree();

            if (json.has("full_product_names")) {
                final JSONArray jsonArray = json.getJSONArray("full_product_names");
                for (int i = 0; i < jsonArray.length(); i++) {
                    productTree.products.add(PlainProduct.fromCsafJson(jsonArray.getJSONObject(i), productTree.allProducts));
                }
            }
            if (json.has("product_groups")) {
                final JSONArray jsonArray = json.getJSONArray("product_groups");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ProductGroup productGroup = ProductGroup.fromJson(jsonArray.getJSONObject(i));
                    productTree.productGroups.put(productGroup.groupId, productGroup);
                    productTree.pointerMap.put(productGroup.getGroupId(), new HashSet<>(productGroup.productIds));
                }
            }
            if (json.has("branches")) {
                final JSONArray jsonArray = json.getJSONArray("branches");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final Branch branch = Branch.fromJson(
                            jsonArray.getJSONObject(i),
                            new ArrayList<>(),
                            productTree.allProducts
                    );
                    productTree.branches.add(branch);
                }
            }
            if (json.has("relationships")) {
                final JSONArray jsonArray = json.getJSONArray("relationships");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final Relationship relationship = Relationship.fromCsafJson(jsonArray.getJSONObject(i), productTree.allProducts);
                    productTree.relationships.put(relationship.getProductId(), relationship);
                    // Only product_reference is followed; relates_to_product_reference is stored
                    // on the relationship but never used for resolution.
                    productTree.pointerMap.put(relationship.getProductId(), Collections.singleton(relationship.getProductReference()));
                }
            }
            // check for cycles
            for (String key : productTree.pointerMap.keySet()) {
                // Each key starts its own walk with an empty path, so shared sub-paths are walked
                // once for every key that reaches them.
                productTree.validateCyclicalReference(key, new LinkedHashSet<>());
            }

            return productTree;
        }

        /**
         * Relationships and groups are written from HashMap values, so their order in the output
         * does not follow the input order.
         */
        private JSONObject toJson() {
            final JSONObject json = new JSONObject();

            if (products != null && !products.isEmpty()) {
                final JSONArray productsJson = new JSONArray();
                for (PlainProduct product : products) {
                    productsJson.put(product.toJson());
                }
                json.put("full_product_names", productsJson);
            }

            if (relationships != null && !relationships.isEmpty()) {
                final JSONArray relationshipsJson = new JSONArray();
                for (Relationship relationship : relationships.values()) {
                    relationshipsJson.put(relationship.toJson());
                }
                json.put("relationships", relationshipsJson);
            }

            if (branches != null && !branches.isEmpty()) {
                final JSONArray branchesJson = new JSONArray();
                for (Branch branch : branches) {
                    branchesJson.put(branch.toJson());
                }
                json.put("branches", branchesJson);
            }

            if (productGroups != null && !productGroups.isEmpty()) {
                final JSONArray jsonArray = new JSONArray();
                for (ProductGroup productGroup : productGroups.values()) {
                    jsonArray.put(productGroup.toJson());
                }
                json.put("product_groups", jsonArray);
            }

            return json;
        }

        /**
         * Depth-first search along pointerMap, where path holds the ids visited from the starting
         * key in insertion order. Each child call gets its own copy of the path, so a diamond such
         * as A to B and C, both pointing to D, is not reported. Example: G1 pointing to G2 and G2
         * back to G1 fails at the second G1 with path [G1, G2]; the message reads "Key [G2] refers
         * to [G1]…" with full path "G1 --> G2 --> G1".
         */
        private void validateCyclicalReference(String key, LinkedHashSet<String> path) {
            if (path.contains(key)) {
                path.add(key);
                // the linked hash set maintains insert order
                List<String> pathConverted = new ArrayList<>(path);
                final String lastEntry = pathConverted.get(pathConverted.size() -1);
                throw new RuntimeException(
                        String.format(
                                "Cyclical reference found: Key [%s] refers to [%s], but [%s] was already used to refer to [%s]. Full path: %s",
                                lastEntry,
                                key,
                                key,
                                lastEntry,
                                String.join(" --> ", path) + " --> " + key
                        )
                );
            }
            path.add(key);
            final Set<String> references = pointerMap.get(key);
            if (references == null) {
                return;
            }
            // The parallel stream runs the child walks on the common fork-join pool; an exception
            // thrown in any of them reaches the caller.
            references.parallelStream().forEach(s -> validateCyclicalReference(s, new LinkedHashSet<>(path)));
        }

        /**
         * One node of the branch tree; branches stays null unless the input has a "branches" key,
         * which extractHelpersFromBranch uses to recognise leaves.
         */
        @Getter
        public static class Branch {

            private Category category;
            private String name;
            private List<Branch> branches;
            private BranchProduct product;

            private static Branch fromJson(
                    JSONObject jsonObject,
                    List<Branch> prevBranch,
                    Map<String, Product> allProducts
            ) {
                // The path is copied before this branch is added, so siblings do not share the
                // same list.
                prevBranch = new ArrayList<>(prevBranch);
                final Branch branch = new Branch();

                prevBranch.add(branch);

                // Sub-branches are parsed before this branch's category and name are set; the path
                // lists hold object references, so those fields are filled by the time the paths
                // are read.
                if (jsonObject.has("branches")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("branches");
                    branch.branches = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject obj = jsonArray.getJSONObject(i);
                        branch.branches.add(
                                Branch.fromJson(obj, prevBranch, allProducts)
                        );
                    }
                }
                if (jsonObject.has("category")) {
                    // Category strings must match exactly; an unknown category leaves the field
                    // null.
                    switch (jsonObject.getString("category")) {
                        case "architecture":
                            branch.category = Category.ARCHITECTURE;
                            break;
                        case "host_name":
                            branch.category = Category.HOST_NAME;
                            break;
                        case "language":
                            branch.category = Category.LANGUAGE;
                            break;
                        case "legacy":
                            branch.category = Category.LEGACY;
                            break;
                        case "patch_level":
                            branch.category = Category.PATCH_LEVEL;
                            break;
                        case "product_family":
                            branch.category = Category.PRODUCT_FAMILY;
                            break;
                        case "product_name":
                            branch.category = Category.PRODUCT_NAME;
                            break;
                        case "product_version":
                            branch.category = Category.PRODUCT_VERSION;
                            break;
                        case "product_version_range":
                            branch.category = Category.PRODUCT_VERSION_RANGE;
                            break;
                        case "service_pack":
                            branch.category = Category.SERVICE_PACK;
                            break;
                        case "specification":
                            branch.category = Category.SPECIFICATION;
                            break;
                        case "vendor":
                            branch.category = Category.VENDOR;
                            break;
                    }
                }
                if (jsonObject.has("name")) {
                    branch.name = jsonObject.getString("name");
                }
                if (jsonObject.has("product")) {
                    // The product's path runs from the top-level branch down to this branch,
                    // inclusive.
                    branch.product = BranchProduct.fromJson(jsonObject.getJSONObject("product"), prevBranch, allProducts);
                }

                return branch;
            }

            /**
             * Writes product, name, category and non-empty sub-branches, recursing through the
             * subtree.
             */
            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (product != null) {
                    json.put("product", product.toJson());
                }
                if (name != null) {
                    json.put("name", name);
                }
                if (category != null) {
                    json.put("category", category.getDefaultValue());
                }
                if (branches != null && !branches.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (Branch branch : branches) {
                        jsonArray.put(branch.toJson());
                    }
                    json.put("branches", jsonArray);
                }

                return json;
            }

            public enum Category {
                ARCHITECTURE("architecture"),
                HOST_NAME("host_name"),
                LANGUAGE("language"),
                LEGACY("legacy"),
                PATCH_LEVEL("patch_level"),
                PRODUCT_FAMILY("product_family"),
                PRODUCT_NAME("product_name"),
                PRODUCT_VERSION("product_version"),
                PRODUCT_VERSION_RANGE("product_version_range"),
                SERVICE_PACK("service_pack"),
                SPECIFICATION("specification"),
                VENDOR("vendor");

                public String default_value;

                Category(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }

                /**
                 * Matches case-insensitively and throws IllegalArgumentException for an unknown
                 * category.
                 */
                public static Category fromString(String text) {
                    for (Category b : Category.values()) {
                        if (b.default_value.equalsIgnoreCase(text)) {
                            return b;
                        }
                    }
                    throw new IllegalArgumentException("Invalid category: " + text);
                }
            }
        }

        /**
         * A relationship is itself a product, so it is registered in allProducts and its id points
         * to its product_reference in pointerMap.
         */
        @Getter
        public static class Relationship extends Product {

            private Category category;
            private String productReference;
            private String relatesToProduct;

            /**
             * Reads the CSAF form, where both references are plain product id strings, and
             * registers the relationship in allProducts. A full_product_name without product_id or
             * name throws a JSONException.
             */
            private static Relationship fromCsafJson(JSONObject json, Map<String, Product> allProducts) {
                final Relationship relationship = new Relationship();

                if (json.has("category")) {
                    switch (json.getString("category")) {
                        case "default_component_of":
                            relationship.category = Category.DEFAULT_COMPONENT_OF;
                            break;
                        case "external_component_of":
                            relationship.category = Category.EXTERNAL_COMPONENT_OF;
                            break;
                        case "installed_on":
                            relationship.category = Category.INSTALLED_ON;
                            break;
                        case "installed_with":
                            relationship.category = Category.INSTALLED_WITH;
                            break;
                        case "optional_component_of":
                            relationship.category = Category.OPTIONAL_COMPONENT_OF;
                            break;
                    }
                }
                if (json.has("full_product_name")) {
                    final JSONObject fullProductName = json.getJSONObject("full_product_name");
                    relationship.productId = fullProductName.getString("product_id");
                    relationship.name = fullProductName.getString("name");
                }
                if (json.has("product_reference")) {
                    relationship.productReference = json.getString("product_reference");
                }
                if (json.has("relates_to_product_reference")) {
                    relationship.relatesToProduct = json.getString("relates_to_product_reference");
                }
                allProducts.put(relationship.productId, relationship);

                return relationship;
            }

            /**
             * Reads a different input shape in which both references are objects holding a
             * product_id; it does not register the relationship in any allProducts map.
             */
            public static Relationship fromJson(JSONObject json) {
                final Relationship relationship = new Relationship();

                if (json.has("category")) {
                    switch (json.getString("category")) {
                        case "default_component_of":
                            relationship.category = Category.DEFAULT_COMPONENT_OF;
                            break;
                        case "external_component_of":
                            relationship.category = Category.EXTERNAL_COMPONENT_OF;
                            break;
                        case "installed_on":
                            relationship.category = Category.INSTALLED_ON;
                            break;
                        case "installed_with":
                            relationship.category = Category.INSTALLED_WITH;
                            break;
                        case "optional_component_of":
                            relationship.category = Category.OPTIONAL_COMPONENT_OF;
                            break;
                    }
                }
                if (json.has("full_product_name")) {
                    final JSONObject fullProductName = json.getJSONObject("full_product_name");
                    relationship.productId = fullProductName.getString("product_id");
                    relationship.name = fullProductName.getString("name");
                }
                if (json.has("product_reference")) {
                    final JSONObject productReference = json.getJSONObject("product_reference");
                    if (productReference.has("product_id")) {
                        relationship.productReference = productReference.getString("product_id");
                    }
                }
                if (json.has("relates_to_product_reference")) {
                    final JSONObject relatesToProductReference = json.getJSONObject("relates_to_product_reference");
                    if (relatesToProductReference.has("product_id")) {
                        relationship.relatesToProduct = relatesToProductReference.getString("product_id");
                    }
                }

                return relationship;
            }

            /**
             * Always writes a full_product_name object, even an empty one, and writes both
             * references as plain strings, the shape that fromCsafJson reads.
             */
            @Override
            public JSONObject toJson() {
                final JSONObject json = new JSONObject();

                final JSONObject fullProductName = new JSONObject();
                if (name != null) {
                    fullProductName.put("name", name);
                }
                if (productId != null) {
                    fullProductName.put("product_id", productId);
                }
                json.put("full_product_name", fullProductName);

                if (productReference != null) {
                    json.put("product_reference", productReference);
                }
                if (relatesToProduct != null) {
                    json.put("relates_to_product_reference", relatesToProduct);
                }
                if (category != null) {
                    json.put("category", category.getDefaultValue());
                }

                return json;
            }

            /**
             * The strings are the CSAF relationship category keywords.
             */
            private enum Category {
                DEFAULT_COMPONENT_OF("default_component_of"),
                EXTERNAL_COMPONENT_OF("external_component_of"),
                INSTALLED_ON("installed_on"),
                INSTALLED_WITH("installed_with"),
                OPTIONAL_COMPONENT_OF("optional_component_of");

                private String default_value;

                Category(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }
        }

        @Getter
        public static class BranchProduct extends Product {

            /**
             * Path from the top-level branch to the branch that holds this product, inclusive, as
             * built by Branch.fromJson.
             */
            List<Branch> path;

            /**
             * Registers the product in allProducts under its product id while it is parsed.
             */
            private static BranchProduct fromJson(JSONObject json, List<Branch> path, Map<String, Product> allProducts) {
                final BranchProduct product = new BranchProduct();
                if (json.has("product_id")) {
                    product.productId = json.getString("product_id");
                }
                if (json.has("name")) {
                    product.name = json.getString("name");
                }
                if (json.has("product_identification_helper")) {
                    product.descriptor = Descriptor.fromJson(json.getJSONObject("product_identification_helper"));
                }
                product.path = path;
                allProducts.put(product.productId, product);
                return product;
            }

            @Override
            public JSONObject toJson() {
                final JSONObject product = new JSONObject();
                if (productId != null) {
                    product.put("product_id", productId);
                }
                if (name != null) {
                    product.put("name", name);
                }
                if (descriptor != null) {
                    product.put("product_identification_helper", descriptor.toJson());
                }
                return product;
            }
        }

        /**
         * A product from full_product_names; fromCsafJson registers it in allProducts, while
         * fromJson only parses it.
         */
        public static class PlainProduct extends Product {
            private static PlainProduct fromCsafJson(JSONObject json, Map<String, Product> allProducts) {
                final PlainProduct product = new PlainProduct();
                if (json.has("product_id")) {
                    product.productId = json.getString("product_id");
                }
                if (json.has("name")) {
                    product.name = json.getString("name");
                }
                if (json.has("product_identification_helper")) {
                    product.descriptor = Descriptor.fromJson(json.getJSONObject("product_identification_helper"));
                }

                allProducts.put(product.productId, product);
                return product;
            }

            public static PlainProduct fromJson(JSONObject json) {
                final PlainProduct product = new PlainProduct();
                if (json.has("product_id")) {
                    product.productId = json.getString("product_id");
                }
                if (json.has("name")) {
                    product.name = json.getString("name");
                }
                if (json.has("product_identification_helper")) {
                    product.descriptor = Descriptor.fromJson(json.getJSONObject("product_identification_helper"));
                }

                return product;
            }

            @Override
            public JSONObject toJson() {
                final JSONObject product = new JSONObject();
                if (productId != null) {
                    product.put("product_id", productId);
                }
                if (name != null) {
                    product.put("name", name);
                }
                if (descriptor != null) {
                    product.put("product_identification_helper", descriptor.toJson());
                }
                return product;
            }
        }
    }

    /**
     * Common base for branch products, plain products and relationships; subclasses fill the
     * package-private fields directly while parsing.
     */
    public static abstract class Product {

        String productId;
        String name;
        // product_identification_helper
        Descriptor descriptor;

        public abstract JSONObject toJson();

        public String getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public Descriptor getDescriptor() {
            return descriptor;
        }

        /**
         * Holds a product's identification helper; only cpe and purl are used for helper matching,
         * while hashes and x-generic URIs also feed extractMatchingKeywords.
         */
        @Getter
        public static class Descriptor {

            private Cpe cpe;
            private List<Hash> hashes;
            private List<String> modelNumbers;
            private List<String> sbomUrls;
            private List<String> serialNumbers;
            private PackageURL purl;
            private List<String> skus;
            private List<XGenericUri> xGenericUris;

            /**
             * The same object parsing rules apply to every field, but a CPE that fails to parse
             * throws a RuntimeException that aborts the whole file, while a malformed PURL is
             * dropped silently and leaves purl null. The x-generic URIs are read from the key
             * "xGenericUris".
             */
            public static Descriptor fromJson(JSONObject json) {
                final Descriptor descriptor = new Descriptor();

                if (json.has("cpe")) {
                    final Optional<Cpe> cpe = CommonEnumerationUtil.parseCpe(json.getString("cpe"));
                    if (!cpe.isPresent()) {
                        throw new RuntimeException(String.format("Failed to parse CPE [%s] in Document", json.getString("cpe")));
                    }
                    descriptor.cpe = cpe.get();
                }
                if (json.has("hashes")) {
                    final JSONArray jsonArray = json.getJSONArray("hashes");
                    descriptor.hashes = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        descriptor.hashes.add(Hash.fromJson(jsonArray.getJSONObject(i)));
                    }
                }
                if (json.has("model_numbers")) {
                    descriptor.modelNumbers = new ArrayList<>();
                    final JSONArray modelNumbersArray = json.getJSONArray("model_numbers");
                    for (int i = 0; i < modelNumbersArray.length(); i++) {
                        descriptor.modelNumbers.add(modelNumbersArray.getString(i));
                    }
                }
                if (json.has("sbom_urls")) {
                    descriptor.sbomUrls = new ArrayList<>();
                    final JSONArray sbomUrlsArray = json.getJSONArray("sbom_urls");
                    for (int i = 0; i < sbomUrlsArray.length(); i++) {
                        descriptor.sbomUrls.add(sbomUrlsArray.getString(i));
                    }
                }
                if (json.has("serial_numbers")) {
                    descriptor.serialNumbers = new ArrayList<>();
                    final JSONArray serialNumbersArray = json.getJSONArray("serial_numbers");
                    for (int i = 0; i < serialNumbersArray.length(); i++) {
                        descriptor.serialNumbers.add(serialNumbersArray.getString(i));
                    }
                }
                if (json.has("purl")) {
                    try {
                        descriptor.purl = new PackageURL(json.getString("purl"));
                    } catch (MalformedPackageURLException ignore) {
                    }
                }
                if (json.has("skus")) {
                    descriptor.skus = new ArrayList<>();
                    final JSONArray skusArray = json.getJSONArray("skus");
                    for (int i = 0; i < skusArray.length(); i++) {
                        descriptor.skus.add(skusArray.getString(i));
                    }
                }
                if (json.has("xGenericUris")) {
                    descriptor.xGenericUris = new ArrayList<>();
                    final JSONArray xGenericUrisArray = json.getJSONArray("xGenericUris");
                    for (int i = 0; i < xGenericUrisArray.length(); i++) {
                        descriptor.xGenericUris.add(XGenericUri.fromJson(xGenericUrisArray.getJSONObject(i)));
                    }
                }

                return descriptor;
            }

            /**
             * Writes the CPE in its 2.2 URI form whatever form the input used, and the PURL in
             * canonical form; empty lists are left out. A CPE encoding failure is rethrown
             * unchecked.
             */
            public JSONObject toJson() {
                final JSONObject identificationHelper = new JSONObject();

                if (cpe != null) {
                    try {
                        identificationHelper.put("cpe", cpe.toCpe22Uri());
                    } catch (CpeEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (hashes != null && !hashes.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (Hash hash : hashes) {
                        jsonArray.put(hash.toJson());
                    }
                    identificationHelper.put("hashes", jsonArray);
                }
                if (modelNumbers != null && !modelNumbers.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String modelNumber : modelNumbers) {
                        jsonArray.put(modelNumber);
                    }
                    identificationHelper.put("model_numbers", jsonArray);
                }
                if (sbomUrls != null && !sbomUrls.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String sbomUrl : sbomUrls) {
                        jsonArray.put(sbomUrl);
                    }
                    identificationHelper.put("sbom_urls", jsonArray);
                }
                if (serialNumbers != null && !serialNumbers.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String serialNumber : serialNumbers) {
                        jsonArray.put(serialNumber);
                    }
                    identificationHelper.put("serial_numbers", jsonArray);
                }
                if (purl != null) {
                    identificationHelper.put("purl", purl.canonicalize());
                }
                if (skus != null && !skus.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String sku : skus) {
                        jsonArray.put(sku);
                    }
                    identificationHelper.put("skus", jsonArray);
                }
                if (xGenericUris != null && !xGenericUris.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (XGenericUri xGenericUri : xGenericUris) {
                        jsonArray.put(xGenericUri.toJson());
                    }
                    identificationHelper.put("xGenericUris", jsonArray);
                }

                return identificationHelper;
            }

            public Set<String> extractMatchingKeywords() {
                final Set<String> keywords = new HashSet<>();
                if (cpe != null) {
                    keywords.add(CsafVulnerabilityIndexQuery.toCpeQueryString(cpe));
                }
                if (hashes != null && !hashes.isEmpty()) {
                    for (Hash hash : hashes) {
                        for (Hash.FileHash fileHash : hash.getFileHashes()) {
                            keywords.add(fileHash.value);
                        }
                    }
                }
                if (purl != null) {
                    if (purl.getNamespace() == null) {
                        keywords.add(purl.getType() + "/" + purl.getName());
                    } else {
                        keywords.add(purl.getType() + "/" + purl.getNamespace() + "/" + purl.getName());
                    }
                }
                if (xGenericUris != null && !xGenericUris.isEmpty()) {
                    for (XGenericUri xGenericUri : xGenericUris) {
                        if (xGenericUri.uri.contains("cpe")) {
                            CommonEnumerationUtil.parseCpe(xGenericUri.uri).ifPresent(value -> keywords.add(CsafVulnerabilityIndexQuery.toCpeQueryString(value)));
                        }
                    }
                }
                return keywords;
            }

            /**
             * Holds one x-generic URI with its namespace; extractMatchingKeywords parses the uri
             * as a CPE when it contains "cpe".
             */
            @Getter
            public static class XGenericUri {

                private String namespace;
                private String uri;

                private static XGenericUri fromJson(JSONObject json) {
                    final XGenericUri xGenericUri = new XGenericUri();

                    if (json.has("namespace")) {
                        xGenericUri.namespace = json.getString("namespace");
                    }
                    if (json.has("uri")) {
                        xGenericUri.uri = json.getString("uri");
                    }

                    return xGenericUri;
                }

                private JSONObject toJson() {
                    final JSONObject xGenericUri = new JSONObject();

                    if (namespace != null) {
                        xGenericUri.put("namespace", namespace);
                    }
                    if (uri != null) {
                        xGenericUri.put("uri", uri);
                    }
                    return xGenericUri;
                }
            }

            /**
             * Holds the hashes of one file; extractMatchingKeywords uses every hash value and
             * ignores the file name and algorithm.
             */
            @Getter
            public static class Hash {

                private List<FileHash> fileHashes;
                private String fileName;


                private static Hash fromJson(JSONObject json) {
                    final Hash hash = new Hash();

                    if (json.has("filename")) {
                        hash.fileName = json.getString("filename");
                    }
                    if (json.has("file_hashes")) {
                        final JSONArray jsonArray = json.getJSONArray("file_hashes");
                        hash.fileHashes = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            hash.fileHashes.add(FileHash.fromJson(jsonArray.getJSONObject(i)));
                        }
                    }

                    return hash;
                }

                /**
                 * Writes the filename and, when present, a non-empty array of file hashes.
                 */
                private JSONObject toJson() {
                    final JSONObject hash = new JSONObject();

                    if (fileName != null) {
                        hash.put("filename", fileName);
                    }
                    if (fileHashes != null && !fileHashes.isEmpty()) {
                        final JSONArray jsonArray = new JSONArray();
                        for (FileHash fileHash : fileHashes) {
                            jsonArray.put(fileHash.toJson());
                        }
                        hash.put("file_hashes", jsonArray);
                    }
                    return hash;
                }


                /**
                 * One algorithm and value pair; both stay null when their keys are absent.
                 */
                @Getter
                public static class FileHash {

                    private String algorithm;
                    private String value;

                    private static FileHash fromJson(JSONObject json) {
                        final FileHash fileHash = new FileHash();

                        if (json.has("algorithm")) {
                            fileHash.algorithm = json.getString("algorithm");
                        }
                        if (json.has("value")) {
                            fileHash.value = json.getString("value");
                        }

                        return fileHash;
                    }

                    private JSONObject toJson() {
                        final JSONObject hash = new JSONObject();

                        if (algorithm != null) {
                            hash.put("algorithm", algorithm);
                        }
                        if (value != null) {
                            hash.put("value", value);
                        }
                        return hash;
                    }

                }
            }

        }
    }

    /**
     * Holds one product group; its id and member ids also go into ProductTree.pointerMap so that
     * findRootProduct can expand the group.
     */
    @Getter
    public static class ProductGroup {

        private String summary;
        private String groupId;
        private List<String> productIds;

        /**
         * productIds stays null when the input has no "product_ids"; ProductTree.fromJson copies
         * that list into a set for pointerMap.
         */
        private static ProductGroup fromJson(JSONObject json) {
            final ProductGroup productGroup = new ProductGroup();

            if (json.has("summary")) {
                productGroup.summary = json.getString("summary");
            }
            if (json.has("group_id")) {
                productGroup.groupId = json.getString("group_id");
            }
            if (json.has("product_ids")) {
                productGroup.productIds = new ArrayList<>();
                final JSONArray jsonArray = json.getJSONArray("product_ids");
                for (int i = 0; i < jsonArray.length(); i++) {
                    productGroup.productIds.add(jsonArray.getString(i));
                }
            }

            return productGroup;
        }

        /**
         * Writes the member ids in their stored order, including an empty array when the list
         * exists but is empty.
         */
        private JSONObject toJson() {
            final JSONObject json = new JSONObject();
            if (summary != null) {
                json.put("summary", summary);
            }
            if (groupId != null) {
                json.put("group_id", groupId);
            }
            if (productIds != null) {
                final JSONArray jsonArray = new JSONArray();
                for (String productId : productIds) {
                    jsonArray.put(productId);
                }
                json.put("product_ids", jsonArray);
            }
            return json;
        }

    }

    @Getter
    public static class Reference {

        private Category category;
        private String summary;
        private String url;

        /**
         * Category strings must be exactly "external" or "self"; anything else leaves the category
         * null.
         */
        private static Reference fromJson(JSONObject json) {
            final Reference ref = new Reference();
            if (json.has("category")) {
                switch (json.getString("category")) {
                    case "external":
                        ref.category = Category.EXTERNAL;
                        break;
                    case "self":
                        ref.category = Category.SELF;
                        break;
                }
            }
            if (json.has("summary")) {
                ref.summary = json.getString("summary");
            }
            if (json.has("url")) {
                ref.url = json.getString("url");
            }

            return ref;
        }

        private JSONObject toJson() {
            final JSONObject json = new JSONObject();
            if (category != null) {
                json.put("category", category.getValue());
            }
            if (summary != null) {
                json.put("summary", summary);
            }
            if (url != null) {
                json.put("url", url);
            }
            return json;
        }

        public enum Category {
            EXTERNAL("external"),
            SELF("self");

            private String value;

            Category(String value) {
                this.value = value;
            }

            /**
             * Private, so only the enclosing class uses the keyword when writing JSON.
             */
            private String getValue() {
                return this.value;
            }

        }
    }

    @Getter
    public static class Note {

        private Category category;
        private String audience;
        private String text;
        private String title;

        /**
         * Category strings must match one of the seven keywords exactly; anything else leaves the
         * category null.
         */
        private static Note fromJson(JSONObject json) {
            final Note note = new Note();

            if (json.has("category")) {
                switch (json.getString("category")) {
                    case "description":
                        note.category = Category.DESCRIPTION;
                        break;
                    case "details":
                        note.category = Category.DETAILS;
                        break;
                    case "general":
                        note.category = Category.GENERAL;
                        break;
                    case "faq":
                        note.category = Category.FAQ;
                        break;
                    case "legal_disclaimer":
                        note.category = Category.LEGAL_DISCLAIMER;
                        break;
                    case "other":
                        note.category = Category.OTHER;
                        break;
                    case "summary":
                        note.category = Category.SUMMARY;
                        break;
                }
            }
            if (json.has("audience")) {
                note.audience = json.getString("audience");
            }
            if (json.has("text")) {
                note.text = json.getString("text");
            }
            if (json.has("title")) {
                note.title = json.getString("title");
            }

            return note;
        }

        private JSONObject toJson() {
            final JSONObject json = new JSONObject();
            if (category != null) {
                json.put("category", category.getValue());
            }
            if (audience != null) {
                json.put("audience", audience);
            }
            if (text != null) {
                json.put("text", text);
            }
            if (title != null) {
                json.put("title", title);
            }
            return json;
        }

        /**
         * The strings are the CSAF note category keywords.
         */
        public enum Category {
            DESCRIPTION("description"),
            DETAILS("details"),
            FAQ("faq"),
            GENERAL("general"),
            LEGAL_DISCLAIMER("legal_disclaimer"),
            OTHER("other"),
            SUMMARY("summary");

            private String value;

            Category(String value) {
                this.value = value;
            }

            private String getValue() {
                return this.value;
            }
        }
    }

    @Getter
    public static class Acknowledgement {

        private List<String> names;
        private String organization;
        private String summary;
        private List<String> urls;

        /**
         * Names and urls are copied into lists in input order; each element must be a string.
         */
        private static Acknowledgement fromJson(JSONObject json) {
            final Acknowledgement ack = new Acknowledgement();

            if (json.has("names")) {
                final JSONArray jsonNames = json.getJSONArray("names");
                ack.names = new ArrayList<>(jsonNames.length());
                for (int i = 0; i < jsonNames.length(); i++) {
                    ack.names.add(jsonNames.getString(i));
                }
            }
            if (json.has("organization")) {
                ack.organization = json.getString("organization");
            }
            if (json.has("summary")) {
                ack.summary = json.getString("summary");
            }
            if (json.has("urls")) {
                final JSONArray jsonUrls = json.getJSONArray("urls");
                ack.urls = new ArrayList<>();
                for (int i = 0; i < jsonUrls.length(); i++) {
                    ack.urls.add(jsonUrls.getString(i));
                }
            }
            return ack;
        }

        /**
         * Empty names and urls lists are left out, unlike Vulnerability.toJson, which writes empty
         * arrays.
         */
        private JSONObject toJson() {
            final JSONObject json = new JSONObject();

            if (names != null && !names.isEmpty()) {
                final JSONArray namesArray = new JSONArray();
                for (String name : names) {
                    namesArray.put(name);
                }
                json.put("names", namesArray);
            }
            if (organization != null) {
                json.put("organization", organization);
            }
            if (summary != null) {
                json.put("summary", summary);
            }
            if (urls != null && !urls.isEmpty()) {
                final JSONArray jsonUrls = new JSONArray();
                for (String url : urls) {
                    jsonUrls.put(url);
                }
                json.put("urls", jsonUrls);
            }
            return json;
        }

    }

    /**
     * Holds the "document" part of the advisory; the publisher namespace and tracking id are read
     * during helper building and entry extraction.
     */
    @Getter
    public static class Document {
        private List<Acknowledgement> acknowledgements;
        private AggregateSeverity aggregateSeverity;
        private String category;
        private Version version;
        private Distribution distribution;
        private String languague;
        private List<Note> notes;
        private Publisher publisher;
        private List<Reference> references;
        private String sourceLanguague;
        private String title;
        private Tracking tracking;

        /**
         * Every key is optional here. Only csaf_version "2.0" is recognised; any other value
         * leaves the version null, and toJson then leaves csaf_version out.
         */
        private static Document fromJson(JSONObject documentJson) {
            final Document document = new Document();
            if (documentJson.has("acknowledgments")) {
                document.acknowledgements = new ArrayList<>();
                final JSONArray acknowledgments = documentJson.getJSONArray("acknowledgments");
                for (int i = 0; i < acknowledgments.length(); i++) {
                    document.acknowledgements.add(Acknowledgement.fromJson(acknowledgments.getJSONObject(i)));
                }
            }
            if (documentJson.has("aggregate_severity")) {
                document.aggregateSeverity = AggregateSeverity.fromJson(
                        documentJson.getJSONObject("aggregate_severity")
                );
            }
            if (documentJson.has("category")) {
                document.category = documentJson.getString("category");
            }
            if (documentJson.has("csaf_version")) {
                switch (documentJson.getString("csaf_version")) {
                    case "2.0":
                        document.version = Version.TWO_ZERO;
                        break;
                }
            }
            if (documentJson.has("distribution")) {
                document.distribution = Distribution.fromJson(documentJson.getJSONObject("distribution"));
            }
            if (documentJson.has("lang")) {
                document.languague = documentJson.getString("lang");
            }
            if (documentJson.has("notes")) {
                document.notes = new ArrayList<>();
                final JSONArray notesArray = documentJson.getJSONArray("notes");
                for (int i = 0; i < notesArray.length(); i++) {
                    document.notes.add(Note.fromJson(notesArray.getJSONObject(i)));
                }
            }
            if (documentJson.has("publisher")) {
                document.publisher = Publisher.fromJson(documentJson.getJSONObject("publisher"));
            }
            if (documentJson.has("references")) {
                document.references = new ArrayList<>();
                final JSONArray referencesArray = documentJson.getJSONArray("references");
                for (int i = 0; i < referencesArray.length(); i++) {
                    document.references.add(Reference.fromJson(referencesArray.getJSONObject(i)));
                }
            }
            if (documentJson.has("source_lang")) {
                document.sourceLanguague = documentJson.getString("source_lang");
            }
            if (documentJson.has("title")) {
                document.title = documentJson.getString("title");
            }
            if (documentJson.has("tracking")) {
                document.tracking = Tracking.fromJson(documentJson.getJSONObject("tracking"));
            }

            return document;
        }

        /**
         * Writes the set fields and leaves out empty acknowledgement, note and reference lists.
         */
        public JSONObject toJson() {
            final JSONObject jsonObject = new JSONObject();

            if (acknowledgements != null && !acknowledgements.isEmpty()) {
                final JSONArray acknowledgmentsArray = new JSONArray();
                for (Acknowledgement acknowledgement : acknowledgements) {
                    acknowledgmentsArray.put(acknowledgement.toJson());
                }
                jsonObject.put("acknowledgments", acknowledgmentsArray);
            }
            if (aggregateSeverity != null) {
                jsonObject.put("aggregate_severity", aggregateSeverity.toJson());
            }
            if (category != null) {
                jsonObject.put("category", category);
            }
            if (version != null) {
                jsonObject.put("csaf_version", version.getDefaultValue());
            }
            if (distribution != null) {
                jsonObject.put("distribution", distribution.toJson());
            }
            if (languague != null) {
                jsonObject.put("lang", languague);
            }
            if (notes != null && !notes.isEmpty()) {
                final JSONArray notesArray = new JSONArray();
                for (Note note : notes) {
                    notesArray.put(note.toJson());
                }
                jsonObject.put("notes", notesArray);
            }
            if (publisher != null) {
                jsonObject.put("publisher", publisher.toJson());
            }
            if (references != null && !references.isEmpty()) {
                final JSONArray referencesArray = new JSONArray();
                for (Reference reference : references) {
                    referencesArray.put(reference.toJson());
                }
                jsonObject.put("references", referencesArray);
            }
            if (sourceLanguague != null) {
                jsonObject.put("source_lang", sourceLanguague);
            }
            if (title != null) {
                jsonObject.put("title", title);
            }
            if (tracking != null) {
                jsonObject.put("tracking", tracking.toJson());
            }

            return jsonObject;
        }

        /**
         * Holds the tracking metadata; its id becomes the id of each CsafVulnerabilityEntry.
         */
        @Getter
        public static class Tracking {

            private List<String> aliases;
            private String currentReleaseDate;
            private Generator generator;
            private String id;
            private String initialReleaseDate;
            private List<Revision> revisionHistory;
            private Status status;
            private String version;

            private static Tracking fromJson(JSONObject json) {
                final Tracking tracking = new Tracking();

                if (json.has("aliases")) {
                    tracking.aliases = new ArrayList<>();
                    final JSONArray aliasesArray = json.getJSONArray("aliases");
                    for (int i = 0; i < aliasesArray.length(); i++) {
                        tracking.aliases.add(aliasesArray.getString(i));
                    }
                }
                if (json.has("current_release_date")) {
                    tracking.currentReleaseDate = json.getString("current_release_date");
                }
                if (json.has("generator")) {
                    tracking.generator = Generator.fromJson(json.getJSONObject("generator"));
                }
                if (json.has("id")) {
                    tracking.id = json.getString("id");
                }
                if (json.has("initial_release_date")) {
                    tracking.initialReleaseDate = json.getString("initial_release_date");
                }
                if (json.has("revision_history")) {
                    tracking.revisionHistory = new ArrayList<>();
                    final JSONArray revisionHistoryArray = json.getJSONArray("revision_history");
                    for (int i = 0; i < revisionHistoryArray.length(); i++) {
                        tracking.revisionHistory.add(Revision.fromJson(revisionHistoryArray.getJSONObject(i)));
                    }
                }
                if (json.has("status")) {
                    // Status strings must be "draft", "final" or "interim" exactly; anything else
                    // leaves the status null.
                    switch (json.getString("status")) {
                        case "draft":
                            tracking.status = Status.DRAFT;
                            break;
                        case "final":
                            tracking.status = Status.FINAL;
                            break;
                        case "interim":
                            tracking.status = Status.INTERIM;
                            break;
                    }
                }
                if (json.has("version")) {
                    tracking.version = json.getString("version");
                }

                return tracking;
            }

            /**
             * Leaves out empty alias and revision lists, and writes the status back as its
             * keyword.
             */
            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (aliases != null && !aliases.isEmpty()) {
                    final JSONArray aliasesArray = new JSONArray();
                    for (String alias : aliases) {
                        aliasesArray.put(alias);
                    }
                    json.put("aliases", aliasesArray);
                }
                if (currentReleaseDate != null) {
                    json.put("current_release_date", currentReleaseDate);
                }
                if (generator != null) {
                    json.put("generator", generator.toJson());
                }
                if (id != null) {
                    json.put("id", id);
                }
                if (initialReleaseDate != null) {
                    json.put("initial_release_date", initialReleaseDate);
                }
                if (revisionHistory != null && !revisionHistory.isEmpty()) {
                    final JSONArray revisionHistoryArray = new JSONArray();
                    for (Revision revision : revisionHistory) {
                        revisionHistoryArray.put(revision.toJson());
                    }
                    json.put("revision_history", revisionHistoryArray);
                }
                if (status != null) {
                    json.put("status", status.getDefaultValue());
                }
                if (version != null) {
                    json.put("version", version);
                }

                return json;
            }

            /**
             * The strings are the CSAF tracking status keywords.
             */
            private enum Status {
                DRAFT("draft"),
                FINAL("final"),
                INTERIM("interim");

                private String default_value;

                Status(String defaultValue) {
                    default_value = defaultValue;
                }

                public String getDefaultValue() {
                    return default_value;
                }
            }

        }

        /**
         * One revision history entry; all four fields are plain strings copied as they stand.
         */
        @Getter
        public static class Revision {

            private String date;
            private String legacy_version;
            private String number;
            private String summary;

            private static Revision fromJson(JSONObject json) {
                final Revision revision = new Revision();

                if (json.has("date")) {
                    revision.date = json.getString("date");
                }
                if (json.has("legacy_version")) {
                    revision.legacy_version = json.getString("legacy_version");
                }
                if (json.has("number")) {
                    revision.number = json.getString("number");
                }
                if (json.has("summary")) {
                    revision.summary = json.getString("summary");
                }

                return revision;
            }

            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (date != null) {
                    json.put("date", date);
                }
                if (legacy_version != null) {
                    json.put("legacy_version", legacy_version);
                }
                if (number != null) {
                    json.put("number", number);
                }
                if (summary != null) {
                    json.put("summary", summary);
                }

                return json;
            }

        }

        /**
         * Holds the generator's date and engine.
         */
        @Getter
        public static class Generator {

            private String date;
            private Engine engine;

            private static Generator fromJson(JSONObject json) {
                final Generator generator = new Generator();

                if (json.has("date")) {
                    generator.date = json.getString("date");
                }
                if (json.has("engine")) {
                    generator.engine = Engine.fromJson(json.getJSONObject("engine"));
                }

                return generator;
            }

            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (engine != null) {
                    json.put("engine", engine.toJson());
                }
                if (date != null) {
                    json.put("date", date);
                }

                return json;
            }

        }

        /**
         * Holds the engine name and version as strings.
         */
        @Getter
        public static class Engine {

            private String name;
            private String version;

            private static Engine fromJson(JSONObject json) {
                final Engine engine = new Engine();

                if (json.has("name")) {
                    engine.name = json.getString("name");
                }
                if (json.has("version")) {
                    engine.version = json.getString("version");
                }

                return engine;
            }

            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (name != null) {
                    json.put("name", name);
                }
                if (version != null) {
                    json.put("version", version);
                }

                return json;
            }

        }

        /**
         * TWO_ZERO is the only constant, so Document.fromJson can recognise only "2.0".
         */
        private enum Version {
            TWO_ZERO("2.0");

            private String default_value;

            Version(String defaultValue) {
                default_value = defaultValue;
            }

            public String getDefaultValue() {
                return default_value;
            }
        }

        /**
         * Holds the publisher; its namespace becomes the entry source and selects the extra range
         * lookup in extractHelperFromLeaf.
         */
        @Getter
        public static class Publisher {

            private Category category;
            private String contact_details;
            private String issuing_authority;
            private String name;
            private String namespace;

            private static Publisher fromJson(JSONObject json) {
                final Publisher publisher = new Publisher();

                if (json.has("contact_details")) {
                    publisher.contact_details = json.getString("contact_details");
                }
                if (json.has("issuing_authority")) {
                    publisher.issuing_authority = json.getString("issuing_authority");
                }
                if (json.has("name")) {
                    publisher.name = json.getString("name");
                }
                if (json.has("namespace")) {
                    publisher.namespace = json.getString("namespace");
                }
                if (json.has("category")) {
                    // Category strings must match one of the six keywords exactly; anything else
                    // leaves the category null.
                    switch (json.getString("category")) {
                        case "coordinator":
                            publisher.category = Category.COORDINATOR;
                            break;
                        case "discoverer":
                            publisher.category = Category.DISCOVERER;
                            break;
                        case "other":
                            publisher.category = Category.OTHER;
                            break;
                        case "translator":
                            publisher.category = Category.TRANSLATOR;
                            break;
                        case "user":
                            publisher.category = Category.USER;
                            break;
                        case "vendor":
                            publisher.category = Category.VENDOR;
                            break;
                    }
                }

                return publisher;
            }


            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (category != null) {
                    json.put("category", category.getValue());
                }
                if (contact_details != null) {
                    json.put("contact_details", contact_details);
                }
                if (issuing_authority != null) {
                    json.put("issuing_authority", issuing_authority);
                }
                if (name != null) {
                    json.put("name", name);
                }
                if (namespace != null) {
                    json.put("namespace", namespace);
                }

                return json;
            }

            private enum Category {
                COORDINATOR("coordinator"),
                DISCOVERER("discoverer"),
                OTHER("other"),
                TRANSLATOR("translator"),
                USER("user"),
                VENDOR("vendor");

                private String value;

                Category(String value) {
                    this.value = value;
                }

                private String getValue() {
                    return this.value;
                }
            }
        }

        /**
         * Holds the distribution text and TLP marking.
         */
        @Getter
        public static class Distribution {

            private String text;
            private TLP tlp;

            private static Distribution fromJson(JSONObject json) {
                final Distribution distribution = new Distribution();

                if (json.has("text")) {
                    distribution.text = json.getString("text");
                }
                if (json.has("tlp")) {
                    distribution.tlp = TLP.fromJson(json.getJSONObject("tlp"));
                }

                return distribution;
            }

            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (text != null) {
                    json.put("text", text);
                }
                if (tlp != null) {
                    json.put("tlp", tlp.toJson());
                }

                return json;
            }

            @Getter
            public static class TLP {

                private Label label;
                private String url;

                private static TLP fromJson(JSONObject json) {
                    final TLP tlp = new TLP();

                    if (json.has("label")) {
                        // Labels are matched case-sensitively in upper case, so a lower-case label
                        // leaves the label null.
                        switch (json.getString("label")) {
                            case "AMBER":
                                tlp.label = Label.AMBER;
                                break;
                            case "GREEN":
                                tlp.label = Label.GREEN;
                                break;
                            case "RED":
                                tlp.label = Label.RED;
                                break;
                            case "WHITE":
                                tlp.label = Label.WHITE;
                                break;
                        }
                    }
                    if (json.has("url")) {
                        tlp.url = json.getString("url");
                    }

                    return tlp;
                }

                private JSONObject toJson() {
                    final JSONObject json = new JSONObject();

                    if (label != null) {
                        json.put("label", label.getValue());
                    }
                    if (url != null) {
                        json.put("url", url);
                    }

                    return json;
                }

                private enum Label {
                    AMBER("AMBER"),
                    GREEN("GREEN"),
                    RED("RED"),
                    WHITE("WHITE");

                    private String value;

                    Label(String value) {
                        this.value = value;
                    }

                    private String getValue() {
                        return this.value;
                    }
                }
            }
        }

        /**
         * Holds the aggregate severity's namespace and text as plain strings.
         */
        @Getter
        public static class AggregateSeverity {

            private String namespace;
            private String text;

            private static AggregateSeverity fromJson(JSONObject json) {
                final AggregateSeverity severity = new AggregateSeverity();

                if (json.has("namespace")) {
                    severity.namespace = json.getString("namespace");
                }
                if (json.has("text")) {
                    severity.text = json.getString("text");
                }

                return severity;
            }

            private JSONObject toJson() {
                final JSONObject json = new JSONObject();

                if (namespace != null) {
                    json.put("namespace", namespace);
                }
                if (text != null) {
                    json.put("text", text);
                }

                return json;
            }
        }
    }
}
