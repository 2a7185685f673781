/*
 * Declares scripts ending in filter.kts, compiled with InventoryFilterScriptConfiguration's
 * receiver, imports and classpath.
 */
package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import kotlin.script.experimental.annotations.KotlinScript

@KotlinScript(
    fileExtension = "filter.kts",
    compilationConfiguration = InventoryFilterScriptConfiguration::class
)
abstract class InventoryFilterScript
