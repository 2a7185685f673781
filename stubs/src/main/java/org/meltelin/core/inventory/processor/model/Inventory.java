package org.meltelin.core.inventory.processor.model;

import org.meltelin.core.inventory.InventoryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): an
 * inventory, that is the artifacts and the further sheets (licence data, licence notices, assets,
 * inventory info, report data, advisories, vulnerabilities per assessment context).
 */
public class Inventory implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Assessment context of vulnerabilities that carry none. */
    public static final String DEFAULT_ASSESSMENT_CONTEXT = "default";

    private List<Artifact> artifacts = new ArrayList<>();
    private List<LicenseData> licenseData = new ArrayList<>();
    private List<LicenseMetaData> licenseMetaData = new ArrayList<>();
    private List<AssetMetaData> assetMetaData = new ArrayList<>();
    private List<InventoryInfo> inventoryInfo = new ArrayList<>();
    private List<ReportData> reportData = new ArrayList<>();
    private List<AdvisoryMetaData> advisoryMetaData = new ArrayList<>();
    private Map<String, List<VulnerabilityMetaData>> vulnerabilityMetaData = new LinkedHashMap<>();

    /** Column layout for writing; not part of the inventory's data. */
    private transient InventorySerializationContext serializationContext;

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(List<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    public List<LicenseData> getLicenseData() {
        return licenseData;
    }

    public List<LicenseMetaData> getLicenseMetaData() {
        return licenseMetaData;
    }

    public List<AssetMetaData> getAssetMetaData() {
        return assetMetaData;
    }

    public void setAssetMetaData(List<AssetMetaData> assetMetaData) {
        this.assetMetaData = assetMetaData;
    }

    public List<InventoryInfo> getInventoryInfo() {
        return inventoryInfo;
    }

    public List<ReportData> getReportData() {
        return reportData;
    }

    public List<AdvisoryMetaData> getAdvisoryMetaData() {
        return advisoryMetaData;
    }

    /**
     * The assessment contexts that hold vulnerabilities, in the order they were added.
     */
    public List<String> getVulnerabilityMetaDataContexts() {
        return new ArrayList<>(vulnerabilityMetaData.keySet());
    }

    /**
     * The vulnerabilities of an assessment context; the list is created on first use, so callers
     * can add to it.
     */
    public List<VulnerabilityMetaData> getVulnerabilityMetaData(String assessmentContext) {
        return vulnerabilityMetaData.computeIfAbsent(assessmentContext, c -> new ArrayList<>());
    }

    public InventorySerializationContext getSerializationContext() {
        if (serializationContext == null) {
            serializationContext = new InventorySerializationContext();
        }
        return serializationContext;
    }

    public InventoryInfo findInventoryInfo(String id) {
        for (InventoryInfo info : inventoryInfo) {
            if (Objects.equals(id, info.get(InventoryInfo.Attribute.ID))) {
                return info;
            }
        }
        return null;
    }

    /**
     * Sorts the artifacts by id, then version, then checksum (missing values first).
     */
    public void sortArtifacts() {
        final Comparator<String> text = Comparator.nullsFirst(Comparator.naturalOrder());
        artifacts.sort(Comparator.comparing(Artifact::getId, text)
                .thenComparing(Artifact::getVersion, text)
                .thenComparing(Artifact::getChecksum, text));
    }

    /**
     * Merges artifacts with equal id, checksum and version into the first of them (see
     * {@link Artifact#merge(Artifact)}) and removes the others.
     */
    public void mergeDuplicates() {
        final Map<List<String>, Artifact> firstByKey = new LinkedHashMap<>();
        final List<Artifact> merged = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            final List<String> key = java.util.Arrays.asList(artifact.getId(), artifact.getChecksum(), artifact.getVersion());
            final Artifact first = firstByKey.get(key);
            if (first == null) {
                firstByKey.put(key, artifact);
                merged.add(artifact);
            } else {
                first.merge(artifact);
            }
        }
        artifacts.clear();
        artifacts.addAll(merged);
    }

    /**
     * The first licence notice for the artifact's component, version and licence; null if none.
     */
    public LicenseMetaData findMatchingLicenseMetaData(Artifact artifact) {
        if (artifact.getComponent() == null) {
            return null;
        }
        for (LicenseMetaData lmd : licenseMetaData) {
            if (Objects.equals(artifact.getComponent(), lmd.get(LicenseMetaData.Attribute.COMPONENT))
                    && Objects.equals(artifact.getVersion(), lmd.get(LicenseMetaData.Attribute.VERSION))
                    && Objects.equals(artifact.getLicense(), lmd.get(LicenseMetaData.Attribute.LICENSE))) {
                return lmd;
            }
        }
        return null;
    }

    /**
     * The licences in effect that the matching licence notice names for the artifact; empty if
     * there is no notice or it names none.
     */
    public List<String> getEffectiveLicenses(Artifact artifact) {
        final LicenseMetaData lmd = findMatchingLicenseMetaData(artifact);
        if (lmd == null) {
            return new ArrayList<>();
        }
        return InventoryUtils.tokenizeLicense(lmd.get(LicenseMetaData.Attribute.LICENSE_IN_EFFECT), false, true);
    }
}
