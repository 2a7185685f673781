package org.meltelin.core.inventory.processor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the column
 * layouts of the sheets of an inventory for writing, by sheet name. A sheet without a layout is
 * written in the layout a new {@link SheetSerializationContext} of its rows starts with.
 */
public class InventorySerializationContext {

    public static final String SHEET_ARTIFACTS = "Artifacts";
    public static final String SHEET_LICENSE_DATA = "Licenses";
    public static final String SHEET_LICENSE_META_DATA = "License Notices";
    public static final String SHEET_ASSETS = "Assets";
    public static final String SHEET_INVENTORY_INFO = "Info";
    public static final String SHEET_REPORT_DATA = "Report Data";
    public static final String SHEET_ADVISORIES = "Advisories";
    public static final String SHEET_VULNERABILITIES = "Vulnerabilities";

    private final Map<String, SheetSerializationContext> sheetContexts = new HashMap<>();

    /**
     * The sheet name of the vulnerabilities of an assessment context.
     */
    public static String vulnerabilitySheetName(String assessmentContext) {
        return Inventory.DEFAULT_ASSESSMENT_CONTEXT.equals(assessmentContext)
                ? SHEET_VULNERABILITIES : SHEET_VULNERABILITIES + " - " + assessmentContext;
    }

    /**
     * The assessment context of a vulnerability sheet; null if the sheet holds no vulnerabilities.
     */
    public static String assessmentContextOf(String sheetName) {
        if (sheetName.equals(SHEET_VULNERABILITIES)) {
            return Inventory.DEFAULT_ASSESSMENT_CONTEXT;
        }
        if (sheetName.startsWith(SHEET_VULNERABILITIES + " - ")) {
            return sheetName.substring(SHEET_VULNERABILITIES.length() + 3);
        }
        return null;
    }

    /**
     * The layout of the sheet; null if none was created.
     */
    public SheetSerializationContext get(String sheetName) {
        return sheetContexts.get(sheetName);
    }

    /**
     * The layout of the artifact sheet. It is created from the current artifacts on the first
     * call; later calls return the same layout.
     */
    public SheetSerializationContext createArtifactSerializationContext(Inventory inventory) {
        return sheetContexts.computeIfAbsent(SHEET_ARTIFACTS, s -> new SheetSerializationContext(inventory.getArtifacts()));
    }

    public SheetSerializationContext createAssetSerializationContext(Inventory inventory) {
        return sheetContexts.computeIfAbsent(SHEET_ASSETS, s -> new SheetSerializationContext(inventory.getAssetMetaData()));
    }

    public SheetSerializationContext createAdvisorySerializationContext(Inventory inventory) {
        return sheetContexts.computeIfAbsent(SHEET_ADVISORIES, s -> new SheetSerializationContext(inventory.getAdvisoryMetaData()));
    }

    public SheetSerializationContext createVulnerabilitySerializationContext(Inventory inventory, String assessmentContext) {
        return sheetContexts.computeIfAbsent(vulnerabilitySheetName(assessmentContext),
                s -> new SheetSerializationContext(inventory.getVulnerabilityMetaData(assessmentContext)));
    }
}
