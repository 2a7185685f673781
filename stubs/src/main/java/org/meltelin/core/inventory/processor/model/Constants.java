package org.meltelin.core.inventory.processor.model;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): attribute
 * names shared by the sheets of an inventory.
 */
public final class Constants {

    public static final String KEY_ORGANIZATION_URL = "Organization URL";

    private Constants() {
    }
}
