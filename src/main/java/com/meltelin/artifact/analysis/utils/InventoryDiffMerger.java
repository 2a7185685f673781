/*
 * Compares two artifact inventories, a reference one and a specific one, and builds a third
 * inventory that combines them. findDifferences pairs artifacts across the two inventories by id,
 * checksum and version, then classifies each registered compare attribute of each pair. merge
 * walks those differences, copies or updates artifacts in a fresh inventory, combining conflicting
 * values through the merge function registered for the attribute. It then sweeps both source
 * inventories for artifacts that produced no difference. Compare attributes must be registered
 * before findDifferences or merge is called, since only registered attributes are compared.
 */
package com.meltelin.artifact.analysis.utils;

import com.meltelin.artifact.analysis.vulnerability.enrichment.InventoryAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;

public class InventoryDiffMerger {

    private final Inventory referenceInventory;
    private final Inventory specificInventory;
    /**
     * Null until merge runs; each merge call replaces it with a new inventory.
     */
    private Inventory mergedInventory;
    /**
     * Keys are the only attributes compared; because it is a HashMap, the order of attribute
     * differences for one artifact pair is not fixed.
     */
    private Map<String, MergeFunction> compareAttributes = new HashMap<>();

    public InventoryDiffMerger(Inventory referenceInventory, Inventory specificInventory) {
        this.referenceInventory = referenceInventory;
        this.specificInventory = specificInventory;
    }

    public Inventory getReferenceInventory() {
        return referenceInventory;
    }

    public Inventory getSpecificInventory() {
        return specificInventory;
    }

    public Inventory getMergedInventory() {
        return mergedInventory;
    }

    public void addCompareAttribute(String attribute, MergeFunction mergeFunction) {
        compareAttributes.put(attribute, mergeFunction);
    }

    public void addMergeByCsvAttribute(String attribute) {
        addCompareAttribute(attribute, CSV_MERGER);
    }

    /**
     * Registers six vulnerability-related attributes, each merged as a comma-separated list.
     */
    public void loadVulnerabilityDataCompareAttributes() {
        addMergeByCsvAttribute(InventoryAttribute.ADDITIONAL_CPE.getKey());
        addMergeByCsvAttribute(InventoryAttribute.INAPPLICABLE_CPE.getKey());
        addMergeByCsvAttribute(InventoryAttribute.INITIAL_CPE_URIS.getKey());
        addMergeByCsvAttribute(InventoryAttribute.CVE_INDICATION.getKey());
        addMergeByCsvAttribute(InventoryAttribute.INAPPLICABLE_CVE.getKey());
        addMergeByCsvAttribute(InventoryAttribute.MS_PRODUCT_ID.getKey());
    }

    /**
     * With both inventories present, merged artifacts are built from the differences and then
     * topped up by a sweep; if either inventory is null, the result stays empty.
     */
    public Inventory merge(boolean addArtifactsFromSpecificInventory) {
        mergedInventory = new Inventory();

        if (referenceInventory != null && specificInventory != null) {
            List<Difference> differences = findDifferences(addArtifactsFromSpecificInventory);
            List<Artifact> mergedArtifacts = mergedInventory.getArtifacts();
            // Collects every source artifact already handled by a difference, so the sweep below
            // does not add it a second time.
            Set<Artifact> knownArtifacts = new HashSet<>();
            for (Difference difference : differences) {
                if (difference.artifactReference != null) {
                    knownArtifacts.add(difference.artifactReference);
                }

                if (difference.artifactSpecific != null) {
                    if (addArtifactsFromSpecificInventory) {
                        knownArtifacts.add(difference.artifactSpecific);
                    }
                }

                // A reference artifact with no specific counterpart is copied unchanged.
                if (difference.type == DifferenceType.SPECIFIC_ARTIFACT_DOES_NOT_EXIST && difference.artifactReference != null) {
                    Artifact mergedArtifact = new Artifact(difference.artifactReference);
                    mergedArtifacts.add(mergedArtifact);
                } else if (addArtifactsFromSpecificInventory && difference.type == DifferenceType.REFERENCE_ARTIFACT_DOES_NOT_EXIST && difference.artifactSpecific != null) {
                    Artifact mergedArtifact = new Artifact(difference.artifactSpecific);
                    mergedArtifacts.add(mergedArtifact);
                } else if (difference.type == DifferenceType.REFERENCE_ATTRIBUTE_DOES_NOT_EXIST && difference.artifactSpecific != null) {
                    Artifact mergedArtifact = findOrCreateNew(difference.artifactReference, mergedInventory);
                    mergedArtifact.set(difference.attribute, difference.artifactSpecific.get(difference.attribute));
                    addIfNotContained(mergedArtifact, mergedArtifacts);

                } else if (difference.type == DifferenceType.SPECIFIC_ATTRIBUTE_DOES_NOT_EXIST || difference.type == DifferenceType.EQUAL) {
                    Artifact mergedArtifact = findOrCreateNew(difference.artifactReference, mergedInventory);
                    addIfNotContained(mergedArtifact, mergedArtifacts);

                } else if (difference.type == DifferenceType.NOT_EQUAL) {
                    String referenceValue = difference.artifactReference.get(difference.attribute);
                    String specificValue = difference.artifactSpecific.get(difference.attribute);


                    // Both values are non-null for NOT_EQUAL, which CSV_MERGER relies on, since it
                    // splits both strings.
                    String mergedValue = compareAttributes.getOrDefault(difference.attribute, CSV_MERGER).merge(referenceValue, specificValue);
                    Artifact mergedArtifact = findOrCreateNew(difference.artifactReference, mergedInventory);
                    mergedArtifact.set(difference.attribute, mergedValue);
                    addIfNotContained(mergedArtifact, mergedArtifacts);
                }
            }
            // Artifacts placed in the merged list count as known too, so the sweep skips them.
            knownArtifacts.addAll(mergedArtifacts);
            Set<Artifact> checkArtifacts = new HashSet<>(referenceInventory.getArtifacts());
            if (addArtifactsFromSpecificInventory) {
                checkArtifacts.addAll(specificInventory.getArtifacts());
            }
            // Catches pairs that produced no difference at all, for example when no compare
            // attributes are registered; such artifacts are added as the original objects, not
            // copies, and membership depends on Artifact equality in a HashSet.
            for (Artifact checkArtifact : checkArtifacts) {
                // check the entire inventory to avoid problems with missing merges
                if (!knownArtifacts.contains(checkArtifact)) {
                    mergedArtifacts.add(checkArtifact);
                }
            }
        }

        return mergedInventory;
    }

    /**
     * If the merged list already holds an artifact equal to the given one, the given object itself
     * is returned; otherwise an id/checksum/version match in the inventory is used, else a fresh
     * copy that the caller must add.
     */
    private Artifact findOrCreateNew(Artifact reference, Inventory inventory) {
        if (inventory.getArtifacts().contains(reference))
            return reference;
        Artifact checkArtifact = findArtifact(reference, inventory);
        if (checkArtifact != null)
            return checkArtifact;
        return new Artifact(reference);
    }

    /**
     * Matching relies only on the id, checksum and version lookup; the first artifact in inventory
     * order that matches wins, and null means no match.
     */
    private Artifact findArtifact(Artifact artifact, Inventory inventory) {

        Artifact foundArtifact;
        {
            // first try to find same id and checksum and version.
            // If found, use this one.
            foundArtifact = findArtifactByIdChecksumVersion(inventory, artifact);
            if (foundArtifact != null) {
                return foundArtifact;
            }
        }

        return foundArtifact;
    }

    private Artifact findArtifactByIdChecksumVersion(Inventory inventory, Artifact checkArtifact) {
        for (Artifact artifact : inventory.getArtifacts()) {
            boolean idEquals = attributeEquals(checkArtifact, artifact, Artifact.Attribute.ID.getKey());
            boolean checksumEquals = attributeEquals(checkArtifact, artifact, Artifact.Attribute.CHECKSUM.getKey());
            boolean versionEquals = attributeEquals(checkArtifact, artifact, Artifact.Attribute.VERSION.getKey());

            if (idEquals && checksumEquals && versionEquals) {
                return artifact;
            }
        }
        return null;
    }

    /**
     * Treats two missing values as equal, so two artifacts that both lack a checksum still match
     * when id and version agree.
     */
    private boolean attributeEquals(Artifact artifact1, Artifact artifact2, String attribute) {
        return (artifact1.get(attribute) == null && artifact2.get(attribute) == null)
                || (artifact1.get(attribute) != null && artifact2.get(attribute) != null && artifact1.get(attribute).equals(artifact2.get(attribute)));
    }

    private void addIfNotContained(Artifact reference, List<Artifact> artifacts) {
        if (!artifacts.contains(reference)) {
            artifacts.add(reference);
        }
    }

    /**
     * Defaults to including artifacts that exist only in the specific inventory.
     */
    public List<Difference> findDifferences() {
        return findDifferences(true);
    }

    /**
     * Pairs are recorded in knownMergedArtifacts so the reference pass does not diff a pair the
     * specific pass already handled. When the flag is false, specific artifacts without a
     * reference match never show up in the result.
     */
    public List<Difference> findDifferences(boolean addArtifactsFromSpecificInventory) {
        List<Artifact> knownMergedArtifacts = new ArrayList<>();
        List<Difference> differences = new ArrayList<>();

        if (addArtifactsFromSpecificInventory) {
            for (Artifact specificArtifact : specificInventory.getArtifacts()) {
                Artifact referenceArtifact = findArtifact(specificArtifact, referenceInventory);
                differences.addAll(findDifferences(referenceArtifact, specificArtifact));
                knownMergedArtifacts.add(specificArtifact);
                // May add null when no reference match exists; contains on the list tolerates
                // that.
                knownMergedArtifacts.add(referenceArtifact);
            }
        }
        for (Artifact referenceArtifact : referenceInventory.getArtifacts()) {
            if (knownMergedArtifacts.contains(referenceArtifact)) {
                continue;
            }
            Artifact specificArtifact = findArtifact(referenceArtifact, specificInventory);
            differences.addAll(findDifferences(referenceArtifact, specificArtifact));
            knownMergedArtifacts.add(specificArtifact);
            knownMergedArtifacts.add(referenceArtifact);
        }


        return differences;
    }

    /**
     * One null side yields a single artifact-level difference with a null attribute; with both
     * sides present, there is one difference per registered attribute, and both values missing
     * counts as EQUAL.
     */
    private List<Difference> findDifferences(Artifact referenceArtifact, Artifact specificArtifact) {
        List<Difference> differences = new ArrayList<>();
        if (referenceArtifact == null && specificArtifact == null) {
            return differences;
        } else if (referenceArtifact == null) {
            differences.add(new Difference(DifferenceType.REFERENCE_ARTIFACT_DOES_NOT_EXIST, null, null, specificArtifact));
            return differences;
        } else if (specificArtifact == null) {
            differences.add(new Difference(DifferenceType.SPECIFIC_ARTIFACT_DOES_NOT_EXIST, null, referenceArtifact, null));
            return differences;
        }

        for (String attribute : compareAttributes.keySet()) {
            String referenceValue = referenceArtifact.get(attribute);
            String specificValue = specificArtifact.get(attribute);
            if (referenceValue == null && specificValue == null) {
                differences.add(new Difference(DifferenceType.EQUAL, attribute, referenceArtifact, specificArtifact));
            } else if (referenceValue == null) {
                differences.add(new Difference(DifferenceType.REFERENCE_ATTRIBUTE_DOES_NOT_EXIST, attribute, referenceArtifact, specificArtifact));
            } else if (specificValue == null) {
                differences.add(new Difference(DifferenceType.SPECIFIC_ATTRIBUTE_DOES_NOT_EXIST, attribute, referenceArtifact, specificArtifact));
            } else if (specificValue.equals(referenceValue)) {
                differences.add(new Difference(DifferenceType.EQUAL, attribute, referenceArtifact, specificArtifact));
            } else {
                differences.add(new Difference(DifferenceType.NOT_EQUAL, attribute, referenceArtifact, specificArtifact));
            }
        }
        return differences;
    }

    /**
     * Drops null entries and EQUAL entries, so the array lists only real mismatches and missing
     * artifacts or attributes.
     */
    public JSONArray differencesToJson(List<Difference> differences) {
        JSONArray differenceJson = new JSONArray();
        differences.stream().filter(Objects::nonNull).filter(d -> d.type != DifferenceType.EQUAL).map(Difference::toJson).forEach(differenceJson::put);
        return differenceJson;
    }

    /**
     * Holds one comparison result; attribute is null for artifact-level types, and the missing
     * artifact's field is null for the *_ARTIFACT_DOES_NOT_EXIST types.
     */
    private static class Difference {

        private final DifferenceType type;

        private final String attribute;

        private final Artifact artifactReference;

        private final Artifact artifactSpecific;

        public Difference(DifferenceType type, String attribute, Artifact artifactReference, Artifact artifactSpecific) {
            this.type = type;
            this.attribute = attribute;
            this.artifactReference = artifactReference;
            this.artifactSpecific = artifactSpecific;
        }

        public DifferenceType getType() {
            return type;
        }

        public String getAttribute() {
            return attribute;
        }

        public Artifact getArtifactReference() {
            return artifactReference;
        }

        public Artifact getArtifactSpecific() {
            return artifactSpecific;
        }

        /**
         * Identifies the artifacts by id and checksum only; org.json drops a key whose value is
         * null, so artifact-level differences carry no attribute key.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("type", type.name());
            json.put("attribute", attribute);
            if (artifactReference != null) {
                json.put("referenceId", artifactReference.getId());
                json.put("referenceChecksum", artifactReference.getChecksum());
            }
            if (artifactSpecific != null) {
                json.put("specificId", artifactSpecific.getId());
                json.put("specificChecksum", artifactSpecific.getChecksum());
            }
            return json;
        }

        @Override
        public String toString() {
            return "Difference{" +
                    "type='" + type.name() + '\'' +
                    ", attribute='" + attribute + '\'' +
                    ", artifactReference=" + (artifactReference == null ? null : artifactReference.getId()) +
                    ", artifactSpecific=" + (artifactSpecific == null ? null : artifactSpecific.getId()) +
                    '}';
        }
    }

    /**
     * The first two values describe a whole artifact missing on one side, the next two describe a
     * single attribute missing, and the last two compare present values.
     */
    public enum DifferenceType {
        REFERENCE_ARTIFACT_DOES_NOT_EXIST, SPECIFIC_ARTIFACT_DOES_NOT_EXIST, REFERENCE_ATTRIBUTE_DOES_NOT_EXIST, SPECIFIC_ATTRIBUTE_DOES_NOT_EXIST, EQUAL, NOT_EQUAL
    }

    /**
     * Receives the reference value first; the merge code calls it only when both values are
     * non-null and differ.
     */
    public interface MergeFunction {
        String merge(String referenceValue, String specificValue);
    }

    /**
     * Builds an ordered union of both lists without duplicates, reference entries first: "a, b"
     * and "b, c" give "a, b, c". Splitting uses exactly ", ", so "a,b" stays one entry.
     */
    public final static MergeFunction CSV_MERGER = (referenceValue, specificValue) -> {
        Set<String> mergedValues = new LinkedHashSet<>();
        mergedValues.addAll(Arrays.stream(referenceValue.split(", ")).collect(Collectors.toList()));
        mergedValues.addAll(Arrays.stream(specificValue.split(", ")).collect(Collectors.toList()));
        return String.join(", ", mergedValues);
    };
}
