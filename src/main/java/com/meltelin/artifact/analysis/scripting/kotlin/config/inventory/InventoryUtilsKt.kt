@file:JvmName("InventoryUtilsKt")

package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import org.meltelin.core.inventory.processor.model.Artifact

/**
 * Removes artifacts with duplicate keys. For every key the last artifact with that key is kept.
 *
 * @param keySelector A type restricted lambda for selecting uniqueness
 *
 * @return A [List] of distinct [Artifact]s
 *
 */
fun <U> Iterable<Artifact>.removeDuplicatesBy(keySelector: (Artifact) -> U) =
    this.associateBy(keySelector)
        .values
        .toList()

/**
 * Collapses every run of whitespace characters into its last character.
 */
fun String.reduceBlanks(): String = this.map { it.toString() }
    .fold("") { head, tail ->
        head.let {
            // Each blank character first strips all trailing whitespace built so far, so "a \t b"
            // becomes "a b".
            if (tail.isBlank()) {
                head.trimEnd().toString()
            } else {
                head
            }
        } + tail
    }

/**
 * Removes artifacts whose id ends with "msi" if another artifact has the same version.
 */
fun <T : Artifact> Iterable<T>.removeMsiWithMatchingVersion(): List<T> {

    // Ids ending in "msi" form one group and all others form "other". A key is absent when its
    // group is empty.
    val grouped = this.groupBy {
        when {
            it.id.endsWith("msi") -> "msi"
            else -> "other"
        }
    }

    // Two missing versions count as equal. Removal uses equality, so every element equal to a
    // matched msi is dropped. Without msi artifacts nothing is removed.
    return grouped["msi"]?.filter { msi ->
        grouped.getOrDefault("other", emptyList()).any { other ->
            other["Version"] == msi["Version"]
        }
    }.orEmpty().let { matched -> this.filterNot { it in matched } }

}

/**
 * Merge a list of artifacts by supplied selectors. The right-most duplicate is kept and its blank
 * attributes are filled from the duplicates to its left, nearest first.
 *
 * @param selectors A vararg list of [Function]s in which the artifacts get reduced
 * @return A [List] of merged [Artifact] s
 */
fun <U> Iterable<Artifact>.mergeDuplicatesBy(vararg selectors: (Artifact) -> U) =
    this.groupBy { a -> selectors.map { it(a) } }
        .values.map { it.reduceRight { duplicate, merged ->
            merged.apply {
                // The right-most artifact is changed in place, and values it already holds are
                // never overwritten.
                duplicate.attributes.forEach {
                    if (this[it].isNullOrBlank()) this[it] = duplicate[it]
                }
            }
        }
    }

/**
 * Checks whether this string equals one of the given values.
 */
fun String.oneOf(vararg matches: String): Boolean =
    matches.contains(this)
