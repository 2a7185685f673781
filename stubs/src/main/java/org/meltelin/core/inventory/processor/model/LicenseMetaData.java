package org.meltelin.core.inventory.processor.model;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): one row of the {@code License Notices} sheet (notice and licences in effect for a component version).
 */
public class LicenseMetaData extends AbstractModelBase {

    private static final long serialVersionUID = 1L;

    public enum Attribute implements AbstractModelBase.Attribute {
        COMPONENT("Component"),
        VERSION("Version"),
        LICENSE("License"),
        LICENSE_IN_EFFECT("License in Effect"),
        NOTICE("License Notice");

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
