package org.meltelin.core.inventory.processor.tracker;

import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.InventoryInfo;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): records
 * processing times in the inventory itself, in the inventory info row with id
 * {@value #INVENTORY_INFO_ID}; each process type is an attribute holding the time in epoch
 * milliseconds (UTC).
 */
public class ProcessorTimeTracker {

    public static final String INVENTORY_INFO_ID = "process-time-tracker";

    private final InventoryInfo inventoryInfo;

    private ProcessorTimeTracker(InventoryInfo inventoryInfo) {
        this.inventoryInfo = inventoryInfo;
    }

    /**
     * The tracker of the inventory; its info row is added on first use.
     */
    public static ProcessorTimeTracker fromInventory(Inventory inventory) {
        InventoryInfo info = inventory.findInventoryInfo(INVENTORY_INFO_ID);
        if (info == null) {
            info = new InventoryInfo();
            info.set(InventoryInfo.Attribute.ID, INVENTORY_INFO_ID);
            inventory.getInventoryInfo().add(info);
        }
        return new ProcessorTimeTracker(info);
    }

    /**
     * Records the entry; an earlier time of the same process type is replaced.
     */
    public void addTimestamp(ProcessTimeEntry processTimeEntry) {
        inventoryInfo.set(processTimeEntry.getProcessType().name(), String.valueOf(processTimeEntry.getTimestamp()));
    }
}
