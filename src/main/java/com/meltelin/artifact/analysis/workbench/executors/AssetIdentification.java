package com.meltelin.artifact.analysis.workbench.executors;

import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;

/**
 * Identity of an asset parsed from an inventory file's path and name; the setters allow any field
 * to be changed after parsing.
 */
public class AssetIdentification {

    private String projectName;
    private String assetGroupName;
    private String assetGroupVersion;
    private String assetName;
    private String assetVersion;
    private String assetPartName;
    private String assetPartVersion;

    /**
     * Constructor that takes in a file and creates an AssetIdentification object from it.
     * The file is expected to be located at the path: project/assetGroupName/assetGroupVersion/name_version_part_partversion_suffix
     * @param inventoryFile The file to create the AssetIdentification object from.
     */
    public AssetIdentification(File inventoryFile) {
        // Needs three directories above the file; with fewer, a getParentFile call returns null
        // and this constructor throws NullPointerException.
        File parentFile = inventoryFile.getParentFile();
        File grantParentFile = parentFile.getParentFile();

        setAssetGroupName(grantParentFile.getName());
        setAssetGroupVersion(parentFile.getName());
        setProjectName(grantParentFile.getParentFile().getName());

        // reset the asset ref to the fully qualified asset ref
        String assetRef = inventoryFile.getName();
        // Drops everything from the last underscore on, so "core_1.2_api_3_inv.json" becomes
        // "core_1.2_api_3"; a name with no underscore makes substring throw.
        assetRef = assetRef.substring(0, assetRef.lastIndexOf("_"));

        // parse the asset ref once more
        String[] assetRefSplit = assetRef.split("_");

        setAssetName(assetRefSplit[0]);
        // Fields with no matching segment stay null.
        if (assetRefSplit.length > 1) {
            setAssetVersion(assetRefSplit[1]);
        }
        if (assetRefSplit.length > 2) {
            setAssetPartName(assetRefSplit[2]);
        }
        if (assetRefSplit.length > 3) {
            setAssetPartVersion(assetRefSplit[3]);
        }
    }

    /**
     * Derives the asset ID based on the most likely report type for the given task type.
     * @param type uses the task type to derive the asset ID
     * @return the asset ID
     */
    public String deriveAssetId(TaskType type) {
        // Portfolio and overall reports share one ID that has no group version; a null type throws
        // NullPointerException here.
        switch (type) {
            case PORTFOLIO_REPORT:
            case OVERALL_REPORT:
                return "AID-" + projectName + "-" + assetGroupName;
            case PROJECT_REPORT:
                return "AID-" + projectName + "-" + assetGroupName + ":" + assetGroupVersion;
            case ASSET_GROUP_REPORT:
                String assetRef = getAssetRef();
                return "AID-" + projectName + "-" + assetGroupName + ":" + assetGroupVersion + "-" + assetRef;
            default:
                // With every part present this gives, for example, "AID-p-g:1.0-core:1.2:api:3".
                String assetPartRef = getAssetPartRef();
                return "AID-" + projectName + "-" + assetGroupName + ":" + assetGroupVersion + "-" + assetPartRef;
        }
    }

    /**
     * Gets the asset part reference of the asset. If the version, part name or part version is not present,
     * these parts are omitted.
     * @return the asset part reference
     */
    public String getAssetPartRef() {
        // Each optional segment adds ":" only when it has text, so "core" with only version "1.2"
        // gives "core:1.2".
        String assetRef = assetName;
        if (StringUtils.hasText(assetVersion)) {
            assetRef = assetRef + ":" + assetVersion;
        }
        if (StringUtils.hasText(assetPartName)) {
            assetRef = assetRef + ":" + assetPartName;
        }
        if (StringUtils.hasText(assetPartVersion)) {
            assetRef = assetRef + ":" + assetPartVersion;
        }
        return assetRef;
    }

    public String getAssetRef() {
        String assetRef = assetName;
        if (StringUtils.hasText(assetVersion)) {
            assetRef = assetRef + ":" + assetVersion;
        }
        return assetRef;
    }

    public String getAssetGroupRef() {
        String assetGroupRef = assetGroupName;
        if (StringUtils.hasText(assetGroupVersion)) {
            assetGroupRef = assetGroupRef + ":" + assetGroupVersion;
        }
        return assetGroupRef;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getAssetGroupName() {
        return assetGroupName;
    }

    public String getAssetGroupVersion() {
        return assetGroupVersion;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getAssetVersion() {
        return assetVersion;
    }

    public String getAssetPartName() {
        return assetPartName;
    }

    public String getAssetPartVersion() {
        return assetPartVersion;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setAssetGroupName(String assetGroupName) {
        this.assetGroupName = assetGroupName;
    }

    public void setAssetGroupVersion(String assetGroupVersion) {
        this.assetGroupVersion = assetGroupVersion;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setAssetVersion(String assetVersion) {
        this.assetVersion = assetVersion;
    }

    public void setAssetPartName(String assetPartName) {
        this.assetPartName = assetPartName;
    }

    public void setAssetPartVersion(String assetPartVersion) {
        this.assetPartVersion = assetPartVersion;
    }
}
