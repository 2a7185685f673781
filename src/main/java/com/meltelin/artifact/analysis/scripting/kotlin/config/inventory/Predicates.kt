package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import org.meltelin.core.inventory.processor.model.Artifact
import kotlin.text.Regex

/**
 * Predicates for filtering the artifacts of an inventory.
 */
open class Predicates {

    /**
     * A missing Type fails through "== true". A blank but non-empty Type passes.
     */
    val typeNotEmpty: Function1<Artifact, Boolean> = { a -> a["Type"]?.isNotEmpty() == true }

    /**
     * A missing Type is read as "", so that artifact is kept.
     */
    val removeVolumes: Function1<Artifact, Boolean> =
        { a -> !(a.get("Type", "") == "data storage" && a.id.startsWith("Volume")) }

    /**
     * Keeps only artifacts whose version is neither null nor blank.
     */
    val removeWithoutVersion: Function1<Artifact, Boolean> =
        { a -> !a.version.isNullOrBlank() }

    /**
     * Checks whether the type of the given [Artifact] is one of the default or extra hardware types.
     */
    fun isHardwareOfType(artifact: Artifact,
                  defaultTypes: List<String> = listOf(
                      "display",
                      "printer",
                      "keyboard",
                      "mouse",
                      "input device",
                      "board",
                      "power supply",
                      "processing core",
                      "storage controller"
                  ),
                  extraTypes: List<String> = listOf()): Boolean =
        (defaultTypes + extraTypes).contains(artifact["Type"])

    /**
     * Checks whether the value of the given column of an [Artifact] does not match the regex.
     *
     * @param artifact A given [Artifact]
     * @param regex The [Regex] pattern to match
     * @param columnId The column whose value is matched
     *
     * @return True if the value does not match the regex
     */
    val removeMatches: (Artifact, Regex, String) -> Boolean =
        { artifact, regex, columnId -> artifact[columnId]?.let { !regex.matches(it) } ?: true }
}
