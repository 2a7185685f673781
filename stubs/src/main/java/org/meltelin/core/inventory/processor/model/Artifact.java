package org.meltelin.core.inventory.processor.model;

import org.meltelin.core.inventory.InventoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): one row of
 * the {@code Artifacts} sheet of an inventory.
 */
public class Artifact extends AbstractModelBase {

    private static final long serialVersionUID = 1L;

    /** Separator of the paths held in the {@code Root Paths} attribute. */
    private static final String ROOT_PATH_DELIMITER = "|\n";

    public enum Attribute implements AbstractModelBase.Attribute {
        ID("Id"),
        CHECKSUM("Checksum"),
        VERSION("Version"),
        COMPONENT("Component"),
        LICENSE("License"),
        GROUPID("Group Id"),
        TYPE("Type"),
        COMPONENT_SOURCE_TYPE("Component Source Type"),
        PURL("PURL"),
        ARCHIVE_PATH("Archive Path"),
        ANALYSIS_PATH("Analysis Path"),
        ROOT_PATHS("Root Paths"),
        SUPPLIER("Supplier"),
        SUPPLIER_URL("Supplier URL"),
        PUBLISHER("Publisher"),
        PUBLISHER_URL("Publisher URL"),
        ORGANIZATION("Organization"),
        ORGANIZATION_URL("Organization URL");

        private final String key;

        Attribute(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /** Derived from id and version by {@link #deriveArtifactId()}; not a column of the sheet. */
    private String artifactId;

    public Artifact() {
    }

    public Artifact(Artifact artifact) {
        super(artifact);
        this.artifactId = artifact.artifactId;
    }

    public String getId() {
        return get(Attribute.ID);
    }

    public void setId(String id) {
        set(Attribute.ID, id);
    }

    public String getChecksum() {
        return get(Attribute.CHECKSUM);
    }

    public void setChecksum(String checksum) {
        set(Attribute.CHECKSUM, checksum);
    }

    public String getGroupId() {
        return get(Attribute.GROUPID);
    }

    public String getVersion() {
        return get(Attribute.VERSION);
    }

    public void setVersion(String version) {
        set(Attribute.VERSION, version);
    }

    public String getComponent() {
        return get(Attribute.COMPONENT);
    }

    public void setComponent(String component) {
        set(Attribute.COMPONENT, component);
    }

    public String getLicense() {
        return get(Attribute.LICENSE);
    }

    public void setLicense(String license) {
        set(Attribute.LICENSE, license);
    }

    /**
     * The licenses of the {@code License} attribute as a list (empty when none is set).
     */
    public List<String> getLicenses() {
        return InventoryUtils.tokenizeLicense(getLicense(), false, false);
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * Derives the artifact id from the id when none is set: the part of the id before the
     * version, without a trailing '-' (for example "foo-1.0.jar" with version "1.0" gives "foo",
     * "lodash@4.17.21" with version "4.17.21" gives "lodash@"). Without a version in the id the
     * id itself is taken.
     */
    public void deriveArtifactId() {
        if (artifactId != null && !artifactId.isEmpty()) {
            return;
        }
        final String id = getId();
        if (id == null) {
            return;
        }
        final String version = getVersion();
        String derived = id;
        if (version != null && !version.isEmpty()) {
            final int index = id.indexOf(version);
            if (index > 0) {
                derived = id.substring(0, index);
                if (derived.endsWith("-")) {
                    derived = derived.substring(0, derived.length() - 1);
                }
            }
        }
        this.artifactId = derived;
    }

    /**
     * A readable qualifier of the artifact for messages: id, version and checksum as far as set.
     */
    public String deriveQualifier() {
        return Arrays.asList(getId(), getVersion(), getChecksum()).stream()
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.joining("-"));
    }

    public Set<String> getRootPaths() {
        final Set<String> rootPaths = new LinkedHashSet<>();
        final String value = get(Attribute.ROOT_PATHS);
        if (value != null) {
            for (String path : value.split("\\|\n?")) {
                if (!path.trim().isEmpty()) {
                    rootPaths.add(path.trim());
                }
            }
        }
        return rootPaths;
    }

    /**
     * Replaces the root paths; an empty set removes the attribute.
     */
    public void setRootPaths(Set<String> rootPaths) {
        if (rootPaths == null || rootPaths.isEmpty()) {
            set(Attribute.ROOT_PATHS, null);
        } else {
            set(Attribute.ROOT_PATHS, String.join(ROOT_PATH_DELIMITER, new ArrayList<>(rootPaths)));
        }
    }

    /**
     * Takes over every attribute of the other artifact that is empty here; values already set
     * are kept. Root paths are united.
     */
    public void merge(Artifact other) {
        final Set<String> rootPaths = getRootPaths();
        rootPaths.addAll(other.getRootPaths());
        for (String key : other.getAttributes()) {
            final String value = get(key);
            if (value == null || value.isEmpty()) {
                set(key, other.get(key));
            }
        }
        setRootPaths(rootPaths);
        if (artifactId == null) {
            artifactId = other.artifactId;
        }
    }
}
