/*
 * Turns CycloneDX components into inventory items one call at a time. `map` picks the identifier
 * (the id property, else the component name) and chooses an asset or an artifact. It then copies
 * the native fields and finally the remaining properties, whose names go through a mapping read
 * once from a classpath resource when the mapper is built. Each successful call also records the
 * component name against the chosen identifier in a map kept by the instance. That map only
 * reflects the components mapped so far, so read it after all `map` calls.
 */
package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Hash;
import org.cyclonedx.model.License;
import org.cyclonedx.model.LicenseChoice;
import org.cyclonedx.model.OrganizationalEntity;
import org.cyclonedx.model.Property;
import org.cyclonedx.model.license.Acknowledgement;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps CycloneDX components to inventory items: assets (see {@link CycloneDxUtils#isAsset}) to
 * asset metadata, all other components to artifacts. It is the reverse of
 * {@link CycloneDxComponentMapper}: the native component fields give the id, version, group, PURL,
 * supplier, publisher, manufacturer, checksums and licenses; every other property becomes the
 * attribute of its name, unless the attribute patterns exclude it.
 */
public class InventoryModelBaseMapper {

    private static final Logger log = LoggerFactory.getLogger(InventoryModelBaseMapper.class);

    /**
     * Every property whose name starts with this prefix is skipped by `mapProperties`, including
     * the id property below, which is used only to pick the identifier.
     */
    private static final String PROPERTY_PREFIX_TECHNICAL = "com.meltelin.component.";
    private static final String PROPERTY_ID = "com.meltelin.component.id";

    /**
     * Either list may be null or empty; `PatternHelper.isExcluded` then treats that side as having
     * no patterns.
     */
    private final List<Pattern> includedAttributePatterns;
    private final List<Pattern> excludedAttributePatterns;

    /**
     * Property name to attribute key, as written by the exporter.
     */
    private final Map<String, String> propertyMappings;

    /**
     * Component name to the identifier of the inventory item it was mapped to.
     */
    private final Map<String, String> componentToInventoryNameMap = new HashMap<>();

    /**
     * The import parameters hold no option of the mapping itself (the patterns are read from their
     * files by the importer); they are taken for the importer's call form.
     */
    public InventoryModelBaseMapper(List<Pattern> includedAttributePatterns, List<Pattern> excludedAttributePatterns, ImportParameters importParameters) {
        this.includedAttributePatterns = includedAttributePatterns;
        this.excludedAttributePatterns = excludedAttributePatterns;
        // A missing resource or an unreadable one gives an empty map, so every property name is
        // taken over unchanged as its attribute key.
        this.propertyMappings = readPropertyMappings();
    }

    private static Map<String, String> readPropertyMappings() {
        try (InputStream inputStream = InventoryModelBaseMapper.class.getClassLoader().getResourceAsStream("sbom/cyclonedxPropertyMappings.json")) {
            if (inputStream == null) {
                return new HashMap<>();
            }
            return new ObjectMapper().readValue(inputStream, new TypeReference<Map<String, String>>() {});
        } catch (IOException e) {
            log.warn("Failed to read property mappings file; properties are taken over by name.");
            return new HashMap<>();
        }
    }

    /**
     * @return the asset or artifact of the component; null for a component without name and id
     */
    public AbstractModelBase map(Component component) {
        // The id property wins over the name when it is not blank: id "lib-a" and name "a" give
        // "lib-a", while a blank id and name "a" give "a". If both are null or blank,
        // `firstNonBlank` returns null.
        final String identifier = StringUtils.firstNonBlank(propertyValue(component, PROPERTY_ID), component.getName());
        if (identifier == null) {
            log.warn("Skipping component without name [{}].", component.getBomRef());
            return null;
        }

        final AbstractModelBase modelBase;
        if (CycloneDxUtils.isAsset(component)) {
            modelBase = new AssetMetaData();
            modelBase.set(AssetMetaData.Attribute.ASSET_ID, identifier);
        } else {
            modelBase = new Artifact();
            modelBase.set(Artifact.Attribute.ID, identifier);
        }

        // Blank component fields leave the attribute unset rather than writing an empty value.
        setIfNotBlank(modelBase, Artifact.Attribute.VERSION.getKey(), component.getVersion());
        setIfNotBlank(modelBase, Artifact.Attribute.GROUPID.getKey(), component.getGroup());
        setIfNotBlank(modelBase, Artifact.Attribute.PURL.getKey(), component.getPurl());
        setIfNotBlank(modelBase, Artifact.Attribute.PUBLISHER.getKey(), component.getPublisher());
        // The supplier fills the supplier attributes and the manufacturer fills the organization
        // attributes. Only the first URL of each entity is kept.
        mapOrganizationalEntity(modelBase, component.getSupplier(), Artifact.Attribute.SUPPLIER, Artifact.Attribute.SUPPLIER_URL);
        mapOrganizationalEntity(modelBase, component.getManufacturer(), Artifact.Attribute.ORGANIZATION, Artifact.Attribute.ORGANIZATION_URL);
        mapHashes(modelBase, component.getHashes());
        mapLicenses(modelBase, component.getLicenses());
        mapProperties(modelBase, component.getProperties());

        // The map is keyed by name, not identifier, so a later component with the same name
        // replaces the earlier entry. A component identified only by its id property is not
        // recorded.
        if (component.getName() != null) {
            componentToInventoryNameMap.put(component.getName(), identifier);
        }
        return modelBase;
    }

    public Map<String, String> getComponentToInventoryNameMap() {
        return componentToInventoryNameMap;
    }

    private void mapOrganizationalEntity(AbstractModelBase modelBase, OrganizationalEntity entity,
                                         Artifact.Attribute nameAttribute, Artifact.Attribute urlAttribute) {
        if (entity == null) {
            return;
        }
        setIfNotBlank(modelBase, nameAttribute.getKey(), entity.getName());
        if (entity.getUrls() != null && !entity.getUrls().isEmpty()) {
            setIfNotBlank(modelBase, urlAttribute.getKey(), entity.getUrls().get(0));
        }
    }

    private void mapHashes(AbstractModelBase modelBase, List<Hash> hashes) {
        if (hashes == null) {
            return;
        }
        for (Hash hash : hashes) {
            final String key;
            // The algorithm is compared by its spec string. Any other algorithm is skipped, and a
            // second hash of the same algorithm overwrites the first.
            if (Hash.Algorithm.MD5.getSpec().equals(hash.getAlgorithm())) {
                key = "Checksum";
            } else if (Hash.Algorithm.SHA1.getSpec().equals(hash.getAlgorithm())) {
                key = "Hash (SHA-1)";
            } else if (Hash.Algorithm.SHA_256.getSpec().equals(hash.getAlgorithm())) {
                key = "Hash (SHA-256)";
            } else if (Hash.Algorithm.SHA_512.getSpec().equals(hash.getAlgorithm())) {
                key = "Hash (SHA-512)";
            } else {
                continue;
            }
            setIfNotBlank(modelBase, key, hash.getValue());
        }
    }

    /**
     * An expression is taken as is; single licenses are joined to a license list, the declared
     * ones in preference to the concluded ones.
     */
    private void mapLicenses(AbstractModelBase modelBase, LicenseChoice licenseChoice) {
        if (licenseChoice == null) {
            return;
        }
        // An expression takes precedence, and any single licenses in the same choice are then
        // ignored.
        if (licenseChoice.getExpression() != null) {
            setIfNotBlank(modelBase, Artifact.Attribute.LICENSE.getKey(), licenseChoice.getExpression().getValue());
            return;
        }
        final List<License> licenses = licenseChoice.getLicenses();
        if (licenses == null || licenses.isEmpty()) {
            return;
        }
        // Licenses with no acknowledgement also count as declared. For example, declared MIT plus
        // concluded Apache-2.0 gives "MIT". If every license is concluded, all of them are used.
        List<License> selected = licenses.stream()
                .filter(l -> l.getAcknowledgement() != Acknowledgement.CONCLUDED)
                .collect(Collectors.toList());
        if (selected.isEmpty()) {
            selected = licenses;
        }
        final List<String> names = new ArrayList<>();
        for (License license : selected) {
            // The id is preferred over the name, and repeats are dropped: ids MIT, MIT and name
            // Apache-2.0 give "MIT, Apache-2.0". If no license has an id or name, the joined
            // string is empty and no attribute is set.
            final String name = StringUtils.firstNonBlank(license.getId(), license.getName());
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        setIfNotBlank(modelBase, Artifact.Attribute.LICENSE.getKey(), String.join(", ", names));
    }

    /**
     * Technical properties (class, id, type, version) only steer the mapping and are not taken over.
     */
    private void mapProperties(AbstractModelBase modelBase, List<Property> properties) {
        if (properties == null) {
            return;
        }
        for (Property property : properties) {
            final String name = property.getName();
            if (name == null || name.startsWith(PROPERTY_PREFIX_TECHNICAL)) {
                continue;
            }
            // The mapping is applied before the patterns, so the patterns must match the attribute
            // key, not the property name.
            final String attribute = propertyMappings.getOrDefault(name, name);
            if (!PatternHelper.isExcluded(attribute, includedAttributePatterns, excludedAttributePatterns)) {
                // Properties are applied after the native fields. A property whose attribute key
                // equals, say, the version key therefore overwrites the value taken from the
                // component.
                setIfNotBlank(modelBase, attribute, property.getValue());
            }
        }
    }

    private static String propertyValue(Component component, String name) {
        if (component.getProperties() == null) {
            return null;
        }
        // If several properties share the name, the first one in the list wins.
        return component.getProperties().stream()
                .filter(p -> name.equals(p.getName()))
                .map(Property::getValue)
                .findFirst().orElse(null);
    }

    /**
     * Null, empty and whitespace-only values are all skipped.
     */
    private static void setIfNotBlank(AbstractModelBase modelBase, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            modelBase.set(key, value);
        }
    }
}
