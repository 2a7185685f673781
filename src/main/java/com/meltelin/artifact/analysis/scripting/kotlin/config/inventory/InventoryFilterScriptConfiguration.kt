package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import kotlin.script.experimental.api.ScriptAcceptedLocation
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.acceptedLocations
import kotlin.script.experimental.api.defaultImports
import kotlin.script.experimental.api.ide
import kotlin.script.experimental.api.implicitReceivers
import kotlin.script.experimental.jvm.dependenciesFromClassContext
import kotlin.script.experimental.jvm.jvm

object InventoryFilterScriptConfiguration : ScriptCompilationConfiguration({
    /**
     * Script bodies run against an InventoryFilterImplicitReceiver, so its members are callable
     * unqualified.
     */
    implicitReceivers(InventoryFilterImplicitReceiver::class)
    ide {
        acceptedLocations(ScriptAcceptedLocation.Everywhere)
    }

    defaultImports(
        "org.meltelin.core.inventory.processor.model.Artifact",
        "org.meltelin.core.inventory.processor.model.Inventory",
        "org.meltelin.core.inventory.processor.reader.InventoryReader",
        "org.meltelin.core.inventory.processor.model.Constants.*",
        "com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.InventoryFilterScript.*",
        "com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.InventoryUtilsKt.*",
        "java.io.File",
        "com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Predicates",
        "com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Transformations",
    )

    jvm {
        // 1. Determine the class name
        val className = InventoryFilterScriptConfiguration::class.java.name

        // 2. Convert class name to resource path string
        val classFileName = className.replace('.', '/') + ".class"

        // 3. Find the resource URL in the current ClassLoader
        val classLoader = InventoryFilterScriptConfiguration::class.java.classLoader
        // Looks up this configuration's own class file to learn which JAR it was loaded from.
        val resource = classLoader.getResource(classFileName)

        // 4. Find our JAR File from our resource URL
        val thisJarFile = resource?.let {
            // Null when the class was not loaded from a jar: URL, such as from a directory
            // classpath.
            it.toContainingJarOrNull()
        }

        // With a JAR found, its file name is passed as the library name to match in the class
        // context; otherwise the whole class-context classpath is used without that name.
        if (thisJarFile != null) {
            // Only use our JAR if we found it
            dependenciesFromClassContext(
                InventoryFilterScriptConfiguration::class,
                thisJarFile.name,
                wholeClasspath = true
            )
        } else {
            // Fall back to just loading jars in the context of this class
            dependenciesFromClassContext(InventoryFilterScriptConfiguration::class, wholeClasspath = true)
        }
    }
})
