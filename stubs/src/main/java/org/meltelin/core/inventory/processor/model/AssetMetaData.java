package org.meltelin.core.inventory.processor.model;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): one row of the {@code Assets} sheet.
 */
public class AssetMetaData extends AbstractModelBase {

    private static final long serialVersionUID = 1L;

    public enum Attribute implements AbstractModelBase.Attribute {
        ASSET_ID("Asset Id"),
        NAME("Name"),
        VERSION("Version");

        private final String key;

        Attribute(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
