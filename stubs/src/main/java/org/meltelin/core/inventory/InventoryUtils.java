package org.meltelin.core.inventory;

import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for the maker's inventory library (outside code that cannot be had): reading the
 * inventories of a directory and splitting licence lists.
 */
public class InventoryUtils {

    /**
     * Reads every inventory file below the directory whose path relative to it matches the
     * ant-style include pattern (for example {@code inventory/*.xls*}; several patterns may be
     * separated by commas) and merges them into one inventory, in path order.
     */
    public static Inventory readInventory(File baseDir, String includes) throws IOException {
        final List<Inventory> inventories = new ArrayList<>();
        final InventoryReader reader = new InventoryReader();
        for (String path : FileUtils.scanDirectoryForFiles(baseDir, includes.split(","))) {
            inventories.add(reader.readInventory(new File(baseDir, path)));
        }
        final Inventory inventory = new Inventory();
        new InventoryMergeUtils().mergeInventories(inventories, inventory);
        return inventory;
    }

    /**
     * Splits a licence list at ',', '|' and line breaks and trims the parts; empty parts are
     * dropped. A null or empty value gives an empty list.
     *
     * @param license the licence list
     * @param reorder sort the licences by name
     * @param distinct drop repeated licences (the first occurrence stays)
     * @return the licences
     */
    public static List<String> tokenizeLicense(String license, boolean reorder, boolean distinct) {
        final List<String> licenses = new ArrayList<>();
        if (license == null) {
            return licenses;
        }
        for (String part : license.split("[,|\\r\\n]")) {
            final String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                licenses.add(trimmed);
            }
        }
        List<String> result = distinct ? new ArrayList<>(new LinkedHashSet<>(licenses)) : licenses;
        if (reorder) {
            result.sort(String::compareToIgnoreCase);
        }
        return result;
    }
}
