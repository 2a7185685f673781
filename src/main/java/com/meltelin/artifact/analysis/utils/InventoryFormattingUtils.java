/*
 * Reshapes the column layout of an inventory's spreadsheet sheets before they are written. Each
 * public method takes an Inventory and returns early when its data (artifacts, asset metadata,
 * advisory metadata or vulnerability metadata) is absent or empty. Otherwise it obtains a
 * SheetSerializationContext for that sheet and removes, renames, merges and reorders named columns
 * on it. consolidateMatchedCpes and consolidateEolAttributes also rewrite artifact values, and
 * consolidateEolAttributes then places the "EOL Status" column it fills. The vulnerability sheet
 * is handled once per assessment context, each with its own serialization context, and the class
 * keeps no state of its own between calls.
 */
package com.meltelin.artifact.analysis.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.SheetSerializationContext;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;

public class InventoryFormattingUtils {

    /**
     * Removes unwanted columns from the artifact sheet, merges and renames some of the rest, then
     * fixes the order of the leading columns; does nothing when the inventory has no artifacts.
     */
    public static void processArtifactsSheet(Inventory inventory) {
        // prepare output model
        if (inventory.getArtifacts() == null || inventory.getArtifacts().isEmpty()) return;
        // Every column edit in this method goes through this artifact-sheet context, so the edits
        // apply to that sheet only.
        SheetSerializationContext serializationContext = inventory.getSerializationContext().createArtifactSerializationContext(inventory);

        // remove artifact columns
        serializationContext.removeAttribute("Context");
        serializationContext.removeAttribute("Directive");
        serializationContext.removeAttribute("End of Life");
        serializationContext.removeAttribute("In Support");
        serializationContext.removeAttribute("In Extended Support");
        serializationContext.removeAttribute("Latest Cycle Version");

        serializationContext.removeAttribute("EOL Closest Supported LTS Version");
        serializationContext.removeAttribute("EOL Latest Cycle Version");
        serializationContext.removeAttribute("EOL Latest Lifecycle Version");
        serializationContext.removeAttribute("EOL Latest Supported LTS Version");
        serializationContext.removeAttribute("EOL Next Extended Supported Version");
        serializationContext.removeAttribute("EOL Next Supported Version");
        serializationContext.removeAttribute("EOL Overwrite Cycle Query Version");
        serializationContext.removeAttribute("EOL Rating");
        serializationContext.removeAttribute("EOL State");

        serializationContext.removeAttribute("Derived License (POM)");

        serializationContext.removeAttribute("Derived CPE URIs");
        serializationContext.removeAttribute("CPE URIs");
        serializationContext.removeAttribute("Additional CPE URIs");
        serializationContext.removeAttribute("Derive CPE URIs");

        serializationContext.removeAttribute("Addon CVEs");
        serializationContext.removeAttribute("Addon CVEs");

        serializationContext.removeAttribute("Ecosystem");
        serializationContext.removeAttribute("Packaging");

        serializationContext.removeAttribute("Checksum");
        serializationContext.removeAttribute("Checksum (MD5)");

        serializationContext.removeAttribute("Inapplicable CPE URIs");

        serializationContext.removeAttribute("Information Request");

        serializationContext.removeAttribute("Projects");

        serializationContext.removeAttribute("Source Archive - URL");

        serializationContext.removeAttribute("Delivery");
        serializationContext.removeAttribute("MS Superseded Knowledge Base ID");
        serializationContext.removeAttribute("MS Affected Products");

        serializationContext.removeAttribute("MS Remediations");

        serializationContext.removeAttribute("MS Threats");

        serializationContext.removeAttribute("PNP Service");

        serializationContext.removeAttribute("Package Specified License (unknown)");
        serializationContext.removeAttribute("Package Specified License (mapped)");

        serializationContext.removeAttribute("VAD Detail Level Configurations");

        serializationContext.removeAttribute("VideoModeDescription");

        serializationContext.removeAttribute("Vulnerability fixed by KB");

        // Removes every column whose name begins with "Hash " in one call instead of naming each
        // hash column.
        serializationContext.removeAttributeStartingWith("Hash ");

        // consolidate artifact columns
        serializationContext.renameAttribute("Group Id", "Namespace");
        // The rename of Group Id to Namespace just above must happen before the ordering chain,
        // which anchors on Namespace. These two calls merge Summary into Description and Root
        // Paths into Path in Asset, joining the parts with a newline.
        serializationContext.combineAttributes("Description", "Summary", "Description", "\n");
        serializationContext.combineAttributes("Path in Asset", "Root Paths", "Path in Asset", "\n");
        // This rename has to come before the chain below, which positions a column called
        // "Specific Type".
        serializationContext.renameAttribute("Component Source Type", "Specific Type");

        // sort artifact columns
        serializationContext.insertAttribute("Id", "Version", 1);
        // Each insertion names the column placed by the previous call as its anchor, building Id,
        // Version, Component, Namespace and so on one step at a time, so removing or reordering a
        // call shifts every column after it.
        serializationContext.insertAttribute("Version", "Component", 1);
        serializationContext.insertAttribute("Component", "Namespace", 1);
        serializationContext.insertAttribute("Namespace", "Organization", 1);
        serializationContext.insertAttribute("Organization", "PURL", 1);
        serializationContext.insertAttribute("PURL", "URL", 1);
        serializationContext.insertAttribute("URL", "Description", 1);
        serializationContext.insertAttribute("Description", "Type", 1);
        serializationContext.insertAttribute("Type", "Specific Type", 1);
        serializationContext.insertAttribute("Specific Type", "Matched CPEs", 1);
        serializationContext.insertAttribute("Matched CPEs", "Vulnerability", 1);
        // Root Paths is anchored on Vulnerability here, and the split columns below anchor on
        // Vulnerability again, so these calls have to be read together when the order is changed.
        serializationContext.insertAttribute("Vulnerability", "Root Paths", 1);
        serializationContext.insertAttribute("Vulnerability", "Vulnerability (split-1)", 1);
        serializationContext.insertAttribute("Vulnerability (split-1)", "Vulnerability (split-2)", 1);
        serializationContext.insertAttribute("Vulnerability (split-2)", "Vulnerability (split-3)", 1);
        // Path in Asset, which already holds the merged Root Paths text, is anchored on Root
        // Paths.
        serializationContext.insertAttribute("Root Paths", "Path in Asset", 1);
    }

    /**
     * Removes the placeholder CPE "cpe:/a:none:none" from each artifact's comma-separated "Matched
     * CPEs" value; artifacts without the value, or without that placeholder in it, are left
     * untouched.
     */
    public static void consolidateMatchedCpes(Inventory inventory) {
        List<Artifact> artifacts = inventory.getArtifacts();

        if (artifacts == null || artifacts.isEmpty()) return;

        for (Artifact artifact : artifacts) {
            String cpes = artifact.get("Matched CPEs");
            if (cpes == null || cpes.isEmpty()) continue;

            if (!cpes.contains("cpe:/a:none:none")) continue;

            // The replacements run from the most to the least specific case so that separators
            // stay single. "cpe:/a:x:y, cpe:/a:none:none, cpe:/a:z:w" becomes "cpe:/a:x:y,
            // cpe:/a:z:w" at this step, a leading or trailing placeholder loses its own comma in
            // the next two steps, and a lone placeholder becomes an empty string in the last.
            cpes = cpes.replace(", cpe:/a:none:none, ", ", ");
            cpes = cpes.replace("cpe:/a:none:none, ", "");
            cpes = cpes.replace(", cpe:/a:none:none", "");
            cpes = cpes.replace("cpe:/a:none:none", "");
            // The value is written back even when it ends up empty.
            artifact.set("Matched CPEs", cpes);
        }
    }

    /**
     * Moves every column whose name is an asset id to the end of the artifact sheet.
     */
    public static void moveAssetAttributes(Inventory inventory) {
        List<Artifact> artifacts = inventory.getArtifacts();

        if (artifacts == null || artifacts.isEmpty()) return;

        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createArtifactSerializationContext(inventory);

        // Candidate names come from both the artifacts' own attributes and the asset ids in the
        // asset metadata, merged in a set so that each name is checked once.
        final Set<String> artifactAttributes = new HashSet<>(InventoryUtils.collectArtifactAttributes(inventory));
        artifactAttributes.addAll(InventoryUtils.collectAssetIdsFromAssetMetaData(inventory));

        // HashSet iteration order is unspecified, so this loop does not fix the relative order of
        // the moved asset-id columns.
        for (String attribute : artifactAttributes) {
            if (InventoryUtils.isAssetId(attribute)) {
                serializationContext.moveToEnd(attribute);
            }
        }
    }

    /**
     * Folds the flags "EOL Is EOL", "EOL Is Support" and "EOL Is Extended Support" into one "EOL
     * Status" text per artifact, then replaces the three flag columns with that column.
     */
    public static void consolidateEolAttributes(Inventory inventory) {
        List<Artifact> artifacts = inventory.getArtifacts();

        if (artifacts == null || artifacts.isEmpty()) return;

        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createArtifactSerializationContext(inventory);

        boolean columnInserted = false;
        for (Artifact artifact : artifacts) {
            // Calling equalsIgnoreCase on the literal treats null, or any text other than "true"
            // in any letter case, as false.
            final boolean eol = "true".equalsIgnoreCase(artifact.get("EOL Is EOL"));
            final boolean support = "true".equalsIgnoreCase(artifact.get("EOL Is Support"));
            final boolean extendedSupport = "true".equalsIgnoreCase(artifact.get("EOL Is Extended Support"));

            // For example, eol and extendedSupport true with support false gives "eol;
            // extended-support"; all three true gives "eol; support; extended-support"; none gives
            // "".
            String statement = "";
            if (eol) statement = "eol";

            if (support) {
                if(!statement.isEmpty()) statement += "; ";
                statement += "support";
            }

            if (extendedSupport) {
                if(!statement.isEmpty()) statement += "; ";
                statement += "extended-support";
            }

            // Every artifact gets this attribute, even when its statement is empty.
            artifact.set("EOL Status", statement);

            // The column is registered only once, on the first artifact with a non-empty
            // statement; if every statement is empty, this loop never inserts it.
            if (!columnInserted && !statement.isEmpty()) {
                serializationContext.insertAttribute( "EOL Status");
                columnInserted = true;
            }
        }

        serializationContext.removeAttribute("EOL Is EOL");
        serializationContext.removeAttribute("EOL Is Support");
        serializationContext.removeAttribute("EOL Is Extended Support");

        // Runs after the loop and after the flag columns are removed, anchoring EOL Status after
        // "EOL Id".
        serializationContext.insertAttribute( "EOL Id", "EOL Status", 1);

    }

    /**
     * Gives three upper-case asset columns readable names and places Name, then Version, after
     * Asset Id; skipped when there is no asset metadata.
     */
    public static void processAssetSheet(Inventory inventory) {
        if (inventory.getAssetMetaData() == null || inventory.getAssetMetaData().isEmpty()) return;

        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createAssetSerializationContext(inventory);

        serializationContext.renameAttribute("COMPONENT VERSION ID", "Component Version Id", true);
        serializationContext.renameAttribute("DASHBOARD ID", "Dashboard Id", true);
        serializationContext.renameAttribute("RELATIVE SUBCOMPONENT PATH", "Subcomponent Path", true);

        serializationContext.insertAttribute("Asset Id", "Name", 1);
        serializationContext.insertAttribute("Name", "Version", 1);
    }

    /**
     * Removes bookkeeping columns from the advisory sheet, uses the formatted dates under the
     * names "Created Date" and "Updated Date", moves URL to the end and chains the main columns
     * after Name; skipped when there is no advisory metadata.
     */
    public static void processAdvisoriesSheet(Inventory inventory) {
        if (inventory.getAdvisoryMetaData() == null || inventory.getAdvisoryMetaData().isEmpty()) return;

        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createAdvisorySerializationContext(inventory);

        serializationContext.removeAttribute("Create Date");
        serializationContext.removeAttribute("Update Date");
        serializationContext.removeAttribute("Review Status");
        serializationContext.removeAttribute("Referenced Ids");
        serializationContext.removeAttribute("Data Source");
        serializationContext.removeAttribute("Source-Implementation");

        // The raw "Create Date" and "Update Date" columns were removed above, so these renamed
        // formatted columns are the only date columns left.
        serializationContext.renameAttribute("Formatted Create Date", "Created Date", true);
        serializationContext.renameAttribute("Formatted Update Date", "Updated Date", true);

        serializationContext.moveToEnd("URL");

        // Each call anchors on the column placed by the previous one, so the sequence from Name to
        // Threats depends on this call order.
        serializationContext.insertAttribute("Name", "Type", 1);
        serializationContext.insertAttribute("Type", "Source", 1);
        serializationContext.insertAttribute("Source", "Created Date", 1);
        serializationContext.insertAttribute("Created Date", "Updated Date", 1);
        serializationContext.insertAttribute("Updated Date", "Summary", 1);
        serializationContext.insertAttribute("Summary", "Acknowledgements", 1);
        serializationContext.insertAttribute("Acknowledgements", "Keywords", 1);
        serializationContext.insertAttribute("Keywords", "Threats", 1);
    }

    /**
     * Handles each assessment context the inventory reports separately, because each context has
     * its own vulnerability list and its own sheet context.
     */
    public static void processVulnerabilitiesSheet(Inventory inventory) {
        final List<String> assessmentContexts = inventory.getVulnerabilityMetaDataContexts();
        assessmentContexts.forEach(a -> processAssessmentContext(inventory, a));
    }

    /**
     * Applies the vulnerability-sheet layout to one assessment context and returns without changes
     * when that context has no vulnerability metadata.
     */
    public static void processAssessmentContext(Inventory inventory, String assessmentContext) {
        final List<VulnerabilityMetaData> vulnerabilityMetaData = inventory.getVulnerabilityMetaData(assessmentContext);

        if (vulnerabilityMetaData == null || vulnerabilityMetaData.isEmpty()) return;

        final SheetSerializationContext serializationContext =
                inventory.getSerializationContext().createVulnerabilitySerializationContext(inventory, assessmentContext);

        serializationContext.removeAttribute("CVSS Initial Base");
        serializationContext.removeAttribute("CVSS Initial Exploitability");
        serializationContext.removeAttribute("CVSS Initial Impact");
        // Removes every column whose name begins with "CVSS:", in addition to the three initial
        // CVSS parts named above.
        serializationContext.removeAttributeStartingWith("CVSS:");

        serializationContext.removeAttribute("Created Timestamp");
        serializationContext.removeAttribute("Last Updated Timestamp");
        serializationContext.removeAttribute("Matching Source");
        serializationContext.removeAttribute("Source");
        serializationContext.removeAttribute("Status History");
        serializationContext.removeAttribute("Tags");
        serializationContext.removeAttribute("Vulnerability Status");
        serializationContext.removeAttribute("Url");
        serializationContext.removeAttribute("Assessment Events");
        serializationContext.removeAttribute("CVSS Context Selection");
        serializationContext.removeAttribute("CVSS Initial Selection");
        serializationContext.removeAttribute("Weakness Data");
        serializationContext.removeAttribute("Capec Data");
        serializationContext.removeAttribute("capecData");
        serializationContext.removeAttribute("Referenced Ids");
        serializationContext.removeAttribute("Source-Implementation");

        serializationContext.renameAttribute("Last Updated Date", "Updated Date", true);
        serializationContext.renameAttribute("MS Fixing Knowledge Base ID", "MSRC Data", true);

        // organize the columns
        serializationContext.insertAttribute("Name", "Status", 1);
        // From here, each insertion anchors on the column placed by the call before it, so the
        // sequence runs Name, Status, Description, Weakness and then the initial CVSS columns.
        serializationContext.insertAttribute("Status", "Description", 1);
        serializationContext.insertAttribute("Description", "Weakness", 1);
        serializationContext.insertAttribute("Weakness", "CVSS Initial Overall", 1);
        serializationContext.insertAttribute("CVSS Initial Overall", "CVSS Initial Overall Severity", 1);
        serializationContext.insertAttribute("CVSS Initial Overall Severity", "Priority", 1);

        // Priority Score is anchored on Priority, which the previous call placed, so these two
        // calls must stay in this order.
        serializationContext.insertAttribute("Priority", "Priority Score", 1);

        // This anchors on "CVSS Initial Overall Severity" again, the same anchor Priority used
        // above. The context CVSS chain then continues through Rationale, Risk and the two dates.
        serializationContext.insertAttribute("CVSS Initial Overall Severity", "CVSS Context Overall", 1);
        serializationContext.insertAttribute("CVSS Context Overall", "CVSS Context Overall Severity", 1);
        serializationContext.insertAttribute("CVSS Context Overall Severity", "Rationale", 1);
        serializationContext.insertAttribute("Rationale", "Risk", 1);
        serializationContext.insertAttribute("Risk", "Created Date", 1);
        serializationContext.insertAttribute("Created Date", "Updated Date", 1);

        // Measure is anchored on Risk, which Created Date already used as its anchor.
        serializationContext.insertAttribute("Risk", "Measure", 1);

        // URL is moved to the end as the last step, after all other placement.
        serializationContext.moveToEnd("URL");
    }

}
