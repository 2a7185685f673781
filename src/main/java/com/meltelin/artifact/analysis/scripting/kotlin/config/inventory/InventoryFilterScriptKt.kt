@file:JvmName("InventoryFilterScriptKt")

package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import java.io.File
import java.net.JarURLConnection
import java.net.URISyntaxException
import java.net.URL

fun URL.toContainingJarOrNull(): File? {
    // Only jar: URLs carry a containing archive; any other protocol gives null.
    if (this.protocol != "jar") return null

    val jarFileURL = (this.openConnection() as? JarURLConnection)?.jarFileURL

    return jarFileURL?.toFileOrNull()
}

// Helper extension function to convert a URL to a File or null
fun URL.toFileOrNull(): File? = try {
    // A URL whose path cannot form a file URI falls through; for the file protocol the raw path
    // string is used instead.
    File(toURI())
} catch (e: IllegalArgumentException) {
    // URL can't be converted to a file
    null
} catch (e: URISyntaxException) {
    // URL can't be converted to a URI
    null
} ?: if (protocol == "file") File(file) else null
