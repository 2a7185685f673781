package org.meltelin.core.inventory.relationship;

import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.AssetMetaData;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the
 * identifier of an inventory item in relationships — the "Asset Id" of an asset, the "Id" of any
 * other item.
 */
public final class InventoryObjectIdentifier {

    private InventoryObjectIdentifier() {
    }

    public static String createIdentifier(AbstractModelBase modelBase) {
        if (modelBase instanceof AssetMetaData) {
            return modelBase.get(AssetMetaData.Attribute.ASSET_ID);
        }
        return modelBase.get("Id");
    }
}
