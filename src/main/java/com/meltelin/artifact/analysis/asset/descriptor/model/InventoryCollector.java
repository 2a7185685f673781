package com.meltelin.artifact.analysis.asset.descriptor.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gathers the identifiers of the inventories an asset descriptor declares: input inventories
 * (one per container image, produced by scanning the image) and computed inventories (one per
 * unit, merged from the inventories of its images).
 */
public class InventoryCollector {

    /**
     * Insertion-ordered sets; an identifier added twice is kept once.
     */
    private final Set<String> inputReferences = new LinkedHashSet<>();

    private final Set<String> computedReferences = new LinkedHashSet<>();

    public void addInputReference(String reference) {
        inputReferences.add(reference);
    }

    public void addComputedReference(String reference) {
        computedReferences.add(reference);
    }

    /**
     * An empty argument always passes, since containsAll of an empty set is true.
     */
    public boolean allInputsValid(Set<String> references) {
        return inputReferences.containsAll(references);
    }

    public boolean allComputedValid(Set<String> references) {
        return computedReferences.containsAll(references);
    }

    /** The references that are no input inventory, in the order given. */
    public Set<String> invalidInputReferences(Set<String> references) {
        // Keeps the order of the given set; an empty result means every reference is known.
        return references.stream()
                .filter(reference -> !inputReferences.contains(reference))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The references that are no computed inventory, in the order given. */
    public Set<String> invalidComputedReferences(Set<String> references) {
        return references.stream()
                .filter(reference -> !computedReferences.contains(reference))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
