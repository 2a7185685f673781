/*
 * Gives filter scripts access to inventories by parameter key: each key in params names a file
 * path, reads go through the reader with a null result replaced by an empty Inventory, writes go
 * through the writer, and several inventories merge into one target.
 */
package com.meltelin.artifact.analysis.scripting.kotlin.config.inventory

import java.io.File
import kotlin.io.path.createParentDirectories
import org.meltelin.core.inventory.InventoryMergeUtils
import org.meltelin.core.inventory.processor.model.Inventory
import org.meltelin.core.inventory.processor.reader.InventoryReader
import org.meltelin.core.inventory.processor.writer.InventoryWriter

class InventoryFilterImplicitReceiver(
    private val reader: InventoryReader,
    private val writer: InventoryWriter,
    val predicates: Predicates,
    val transformations: Transformations,
    val params: Map<String, String>
) {
    fun loadInventory(key: String): Inventory {
        // getValue throws when the key is absent, so a required parameter fails at once.
        val file = params.getValue(key).toFile()
        return reader.readInventory(file) ?: Inventory()
    }

    fun writeInventory(inventory: Inventory, key: String, createParents: Boolean = false) {
        val file = params.getValue(key).toFile()
        if (createParents) file.toPath().createParentDirectories()

        writer.writeInventory(inventory, file)
    }

    fun loadInventories(key: String): List<Inventory> {
        // An absent key yields an empty list; a value "a, b" yields the files a and b.
        val files = params[key]
            ?.split(",")
            ?.map { it.trim() }
            ?.map { it.toFile() }

        return files?.map { reader.readInventory(it) ?: Inventory() } ?: emptyList()
    }

    /**
     * Fills target in place and returns that same object.
     */
    fun merge(inventories: List<Inventory>, target: Inventory = Inventory()): Inventory {
        InventoryMergeUtils().mergeInventories(inventories, target)

        return target
    }
}

private fun String.toFile(): File = File(this)
