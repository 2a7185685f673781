package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import org.meltelin.core.inventory.processor.model.Artifact
import kotlin.text.Regex

/**
 * Size of the group values of a match with a single capture group: the whole match and the group.
 */
private const val SIZE_OF_MATCH_WITH_SINGLE_GROUP = 2

/**
 * Class provides some basic and rudimentary set of transformation methods for the inventory process.
 */
class Transformations {

    private val mappedArchitectures =
        mapOf(
            "x86_64" to "x64",
            "64" to "x64",
            "x64" to "x64",
            "x86" to "x86",
            "neutral" to "noarch",
            "arm64" to "arm64",
            "arm" to "arm"
        )

    /**
     * The regex is "(_x86_64)*$|(_64)*$|..." built from the keys, so "tool_x86_64" becomes "tool".
     */
    private val removeArchitectures =
        Regex(mappedArchitectures.keys.joinToString(prefix = "(_", separator = ")*$|(_", postfix = ")*$"))

    private val removeHashes = Regex("_{1,2}\\w{13}$")

    /**
     * Keys are tried in map order, so "app-x86_64" captures "x86_64" rather than "x86".
     */
    val architectures =
        Regex(mappedArchitectures.keys.joinToString(prefix = "[ _-]{1,2}(", separator = "|", postfix = ")"))

    /**
     * Tries to derive the [Artifact]'s architecture from the [Artifact.id]
     *
     * @param a An [Artifact]
     *
     * @return The same reference of the given [Artifact]
     */
    val deriveArchitectureFromId: (Artifact) -> Artifact =
        { a -> a.apply {
            // Only the first match counts. Without a match, Architecture keeps its value.
            architectures.find(a.id)?.groupValues?.let {
                if (it.size == SIZE_OF_MATCH_WITH_SINGLE_GROUP) this
                    .set("Architecture", mappedArchitectures[it[1]])  // Map the captured group
            }
        }
    }

    /**
     * Removes architecture suffixes from the [Artifact.id].
     */
    val stripArchitecture: Function1<Artifact, Artifact> =
        { a -> a.apply { this.id = removeArchitectures.replace(a.id, "") } }

    /**
     * Removes a trailing hash of 13 word characters, preceded by one or two underscores, from the [Artifact.id].
     */
    val stripHashes: Function1<Artifact, Artifact> =
        { a -> a.apply { this.id = removeHashes.replace(a.id, "") } }

    /**
     * Removes a trailing " - <version>" or " - <version without its last dot segment>" from the component.
     * The version is matched literally, not as a regex pattern.
     */
    val stripMatchingVersion: Function1<Artifact, Artifact> = { a ->
        a.let { asset ->
            (asset.component ?: "").let { component ->
                (asset["Version"] ?: "").let { r ->
                    r.lastIndexOf(".").let {
                        // Version "1.2.3" yields "1.2", so "Tool - 1.2" also loses its suffix.
                        // Without a dot, a bare trailing " - " is removed.
                        if (it != -1) r.take(it) else ""
                    }.let { it ->
                        asset.component = Regex(" +- +(${Regex.escape(r)}|${Regex.escape(it)})$").replace(component, "")
                    }
                }
            }
        }
        a
    }

    /**
     * Normalizes common spellings of the [Artifact] architecture to x64, x86 or arm.
     */
    val normalizeArchitecture: Function1<Artifact, Artifact> = { a ->
        a.apply {
            // Any other value, null included, is left unchanged.
            when (a["Architecture"]) {
                "64-bit", "amd86_64", "64 bits", "86_64", "x86_64" -> a.set("Architecture", "x64")
                "amd86", "86" -> a.set("Architecture", "x86")
                "arm32" -> a.set("Architecture", "arm")
                else -> {}
            }
        }
    }
}
