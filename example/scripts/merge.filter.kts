// Merges two inventories, keeps the artifacts that have a version, normalizes the spelling of the
// Architecture column and writes the result.
// Parameters: "inventory.a" and "inventory.b" (inventories to read), "output" (inventory to write).

val merged = merge(listOf(loadInventory("inventory.a"), loadInventory("inventory.b")))

merged.artifacts = merged.artifacts
    .filter(predicates.removeWithoutVersion)
    .map(transformations.normalizeArchitecture)

writeInventory(merged, "output", createParents = true)
