package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.meltelin.artifact.analysis.bom.AbstractAttributeMapper;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.LicenseProcessor;
import com.meltelin.artifact.analysis.bom.LicenseStringConverter;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.LicenseStringUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.AttachmentText;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Hash;
import org.cyclonedx.model.License;
import org.cyclonedx.model.LicenseChoice;
import org.cyclonedx.model.OrganizationalEntity;
import org.cyclonedx.model.Property;
import org.cyclonedx.model.license.Acknowledgement;
import org.cyclonedx.model.license.Expression;
import org.cyclonedx.util.LicenseResolver;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.relationship.InventoryObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps inventory artifacts and asset metadata to CycloneDX components. An instance keeps state
 * across map calls: the bom-ref counter, the identifier-to-component map and the collected
 * referencedLicenses. Refs and collected licenses therefore span all components mapped by one
 * instance.
 */
@Getter
@Setter
public class CycloneDxComponentMapper extends AbstractAttributeMapper {

    private static final Logger log = LoggerFactory.getLogger(CycloneDxComponentMapper.class);

    public DocumentSpec documentSpec;

    public Inventory inventory;

    public LicenseStringConverter licenseStringConverter;

    public LicenseTextProvider licenseTextProvider;

    public NormalizationMetaData normalizationMetaData;

    public Set<TermsMetaData> referencedLicenses = new HashSet<>();

    private ExportParameters exportParameters;

    private Map<String, String> customLicenseMappings;

    private Map<String, String> propertyMappings;

    private Map<String, Component> identiferToComponentMap;

    private int currentId;

    public CycloneDxComponentMapper(DocumentSpec documentSpec, Inventory inventory, LicenseStringConverter licenseStringConverter, NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, List<Pattern> includedAttributePatterns, List<Pattern> excludedAttributePatterns, ExportParameters exportParameters) {
        super(includedAttributePatterns, excludedAttributePatterns);
        this.exportParameters = exportParameters;
        this.documentSpec = documentSpec;
        this.inventory = inventory;
        this.licenseStringConverter = licenseStringConverter;
        this.licenseTextProvider = licenseTextProvider;
        this.normalizationMetaData = normalizationMetaData;
        this.identiferToComponentMap = new HashMap<>();
        // Property mappings come from a classpath resource. A read failure only logs a warning and
        // leaves propertyMappings null.
        try(InputStream inputStream = InventoryModelBaseMapper.class.getClassLoader().getResourceAsStream("sbom/cyclonedxPropertyMappings.json")) {
            ObjectMapper objectMapper = new ObjectMapper();
            this.propertyMappings = objectMapper.readValue(inputStream, new TypeReference<Map<String, String>>(){});
        } catch (IOException e) {
            this.propertyMappings = null;
            log.warn("Failed to read property mappings file, falling back to default mappings.");
        }

        // File.length() is 0 for a missing file as well, so a nonexistent path is treated like no
        // custom mappings rather than as an error.
        File licenseMappingsFile = exportParameters.getCustomLicenseMappings();
        if (licenseMappingsFile == null || licenseMappingsFile.length() == 0) {
            this.customLicenseMappings = null;
            return;
        }
        parseLicenseMappings(licenseMappingsFile);
    }

    private void parseLicenseMappings(File licenseMappingsFile) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            customLicenseMappings = objectMapper.readValue(licenseMappingsFile, Map.class);
        } catch (IOException e) {
            // Unlike the property mapping resource, an unreadable custom license mapping file
            // fails construction.
            throw new RuntimeException("Failed to read custom license mappings file: " + licenseMappingsFile, e);
        }

    }

    /**
     * Order matters here. mapIncludesExcludes turns every attribute not yet in writtenAttributes
     * into a generic property, so every mapper that marks attributes written runs before it.
     */
    public Component map(AbstractModelBase modelBase) {

        // Initialize a new component to be mapped
        Component component = new Component();

        // Keeps track of the written attributes of the cdx component
        Set<String> writtenAttributes = new HashSet<>();

        // Map base component with required fields
        mapBaseComponent(component, modelBase, writtenAttributes);

        // Map supplier  field if present
        mapSupplier(component, modelBase, writtenAttributes);

        // Map publisher field if present
        mapPublisher(component, modelBase, writtenAttributes);

        // Map manufacturer field if present
        mapManufacturer(component, modelBase, writtenAttributes);

        // Map checksums if one is present
        mapChecksums(component, modelBase, writtenAttributes);

        // Map root paths if present
        mapRootPaths(component, modelBase, writtenAttributes);

        // Map type information if present
        mapFileTypeInformation(component, modelBase, writtenAttributes);

        // Map type if present
        mapType(component, modelBase, writtenAttributes);

        // Map additional properties from file
        mapAdditionalProperties(component, modelBase, writtenAttributes);

        // Map includes and excludes if present
        mapIncludesExcludes(component, modelBase, writtenAttributes);

        // Map license information if present
        if (modelBase instanceof Artifact) {
            mapLicenses(component, (Artifact) modelBase);
        }

        // Sets CDX properties containing technical information
        if (exportParameters.isIncludeTechnicalProperties()) {
            mapTechnicalProperties(component, modelBase);
        }

        // Register the component in the identifier-to-component mapping
        identiferToComponentMap.put(InventoryObjectIdentifier.createIdentifier(modelBase), component);

        // Return the mapped component
        return component;
    }

    /**
     * "Id" is tried before "Asset Id", and only the key that supplied the name is marked written.
     * Name and PURL have no PURL fallback; version and group fall back to the PURL version and
     * namespace.
     */
    private void mapBaseComponent(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        // The bom-ref is the organization URL followed by "/Component-" and a counter per mapper
        // instance that starts at 1. The second mapped component gets the URL plus "/Component-2",
        // so refs are unique only within one instance.
        component.setBomRef(getNextId());

        // Set name from the Id field, or from the Asset Id field for assets
        setFieldOrFallbackFromPurl(
                Component::setName,
                component, modelBase,
                Arrays.asList("Id", "Asset Id"),
                purl -> null,
                writtenAttributes
        );

        // Set version, falling back to the version derived from the PURL
        setFieldOrFallbackFromPurl(
                Component::setVersion,
                component,
                modelBase,
                Collections.singletonList("Version"),
                PackageURL::getVersion,
                writtenAttributes
        );

        // Set the optional group field with fallback purl group
        setFieldOrFallbackFromPurl(
                Component::setGroup,
                component,
                modelBase,
                Collections.singletonList("Group Id"),
                PackageURL::getNamespace,
                writtenAttributes
        );

        // Set the optional purl field
        // no fallback, it is a purl anyway
        setFieldOrFallbackFromPurl(
                Component::setPurl,
                component,
                modelBase,
                Collections.singletonList("PURL"),
                purl -> null,
                writtenAttributes
        );

    }

    /**
     * Supplier name and URL are marked written even when blank, so they never reappear as generic
     * properties. The same holds for publisher and manufacturer.
     */
    private void mapSupplier(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        // Fetch the supplier name and URL
        String supplierName = modelBase.get(Artifact.Attribute.SUPPLIER);
        String supplierUrl = modelBase.get(Artifact.Attribute.SUPPLIER_URL);

        // Create a new OrganizationalEntity object to hold supplier information
        OrganizationalEntity supplier = new OrganizationalEntity();

        // Track whether at least one of supplier attributes is successfully mapped
        boolean setAValue = false;

        // Set the supplier's name if it's not blank
        if (StringUtils.isNotBlank(supplierName)) {
            supplier.setName(supplierName);
            setAValue = true;
        }
        // Set the supplier's URL if it's not blank
        if (StringUtils.isNotBlank(supplierUrl)) {
            supplier.setUrls(Collections.singletonList(supplierUrl));
            setAValue = true;
        }
        // If at least one supplier attribute was set, assign the supplier to the component
        if (setAValue) {
            component.setSupplier(supplier);
        }

        // Mark supplier-related attributes as written
        writtenAttributes.add(Artifact.Attribute.SUPPLIER.getKey());
        writtenAttributes.add(Artifact.Attribute.SUPPLIER_URL.getKey());
    }

    private void mapPublisher(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {
        // Fetch the publisher name and URL from the modelBase
        String publisherName = modelBase.get(Artifact.Attribute.PUBLISHER);
        String publisherUrl = modelBase.get(Artifact.Attribute.PUBLISHER_URL);

        // Use a StringJoiner to store valid attributes separated by dashes
        StringJoiner stringJoiner = new StringJoiner("-");

        // Check if the publisher name is not blank, then add it to the StringJoiner
        if (StringUtils.isNotBlank(publisherName)) {
            stringJoiner.add(publisherName);
        }

        // Check if the publisher URL is not blank, then add it to the StringJoiner
        if (StringUtils.isNotBlank(publisherUrl)) {
            stringJoiner.add(publisherUrl);
        }

        // If the StringJoiner has values, set it as the publisher in the component
        if (StringUtils.isNotBlank(stringJoiner.toString())) {
            // Name and URL are joined by "-", so both present give "name-url", while only one
            // gives that value alone.
            component.setPublisher(stringJoiner.toString());
        }

        // Mark the publisher attributes as successfully written
        writtenAttributes.add(Artifact.Attribute.PUBLISHER.getKey());
        writtenAttributes.add(Artifact.Attribute.PUBLISHER_URL.getKey());
    }

    /**
     * The manufacturer entity is set only when name or URL is non-blank; an empty entity is never
     * attached.
     */
    private void mapManufacturer(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        // Fetch the manufacturer name and URL from the modelBase
        String manufacturerName = modelBase.get(Artifact.Attribute.ORGANIZATION);
        String manufacturerUrl = modelBase.get(Artifact.Attribute.ORGANIZATION_URL);

        // Create a new OrganizationalEntity object to hold manufacturer information
        OrganizationalEntity manufacturer = new OrganizationalEntity();
        // Track whether at least one of manufacturer attributes is successfully mapped
        boolean setAValue = false;

        // Set the manufacturer's name if it's not blank
        if (StringUtils.isNotBlank(manufacturerName)) {
            manufacturer.setName(manufacturerName);
            setAValue = true;
        }

        // Set the manufacturer's URL if it's not blank
        if (StringUtils.isNotBlank(manufacturerUrl)) {
            manufacturer.setUrls(Collections.singletonList(manufacturerUrl));
            setAValue = true;
        }

        // If at least one manufacturer attribute was set, assign the manufacturer to the component
        if (setAValue) {
            component.setManufacturer(manufacturer);
        }

        // Mark manufacturer-related attributes as written
        writtenAttributes.add(Artifact.Attribute.ORGANIZATION.getKey());
        writtenAttributes.add(Artifact.Attribute.ORGANIZATION_URL.getKey());
    }

    /**
     * Each hash key is marked written only when its value is present. The "Checksum" attribute is
     * taken as an MD5 hash.
     */
    private void mapChecksums(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        // Check if SHA-1 hash is present and add it as a Hash object
        if (StringUtils.isNotEmpty(modelBase.get("Hash (SHA-1)"))) {
            component.addHash(new Hash(Hash.Algorithm.SHA1, modelBase.get("Hash (SHA-1)")));
            writtenAttributes.add("Hash (SHA-1)");
        }

        // Check if SHA-256 hash is present and add it as a Hash object
        if (StringUtils.isNotEmpty(modelBase.get("Hash (SHA-256)"))) {
            component.addHash(new Hash(Hash.Algorithm.SHA_256, modelBase.get("Hash (SHA-256)")));
            writtenAttributes.add("Hash (SHA-256)");
        }

        // Check if MD5 hash is present and add it as a Hash object
        if (StringUtils.isNotEmpty(modelBase.get("Checksum"))) {
            component.addHash(new Hash(Hash.Algorithm.MD5, modelBase.get("Checksum")));
            writtenAttributes.add("Checksum");
        }

        // Check if SHA-512 hash is present and add it as a Hash object
        if (StringUtils.isNotEmpty(modelBase.get("Hash (SHA-512)"))) {
            component.addHash(new Hash(Hash.Algorithm.SHA_512, modelBase.get("Hash (SHA-512)")));
            writtenAttributes.add("Hash (SHA-512)");
        }

        // Check if Digest is present and starts with "sha256", then extract the hash after the prefix
        if (StringUtils.isNotEmpty(modelBase.get("Digest")) && modelBase.get("Digest").startsWith("sha256")) {
            // Skips the "sha256" prefix plus one separator character, so "sha256:ab12" yields
            // "ab12". A digest with any other prefix is neither added as a hash nor marked
            // written.
            component.addHash(new Hash(Hash.Algorithm.SHA_256, modelBase.get("Digest").substring(7)));
            writtenAttributes.add("Digest");
        }
    }

    /**
     * Root paths are joined with newlines, so paths a and b give the value "a\nb".
     */
    private void mapRootPaths(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        // Check if root paths are present
        if (StringUtils.isNotEmpty(modelBase.get(Artifact.Attribute.ROOT_PATHS))) {

            // Create a new property for root paths
            Property property = new Property();
            property.setName(Artifact.Attribute.ROOT_PATHS.getKey());

            // Join root paths into a single string separated by newlines
            property.setValue(String.join("\n", ((Artifact) modelBase).getRootPaths()));

            // Add the property to the component
            component.addProperty(property);
            writtenAttributes.add(Artifact.Attribute.ROOT_PATHS.getKey());
        }
    }

    private void mapType(Component component, AbstractModelBase modelBase, Set<String> writtenAttributes) {

        String modelBaseType = modelBase.get("Type");
        // The PURL type is used only when "Type" is blank and derivation is enabled.
        if (StringUtils.isBlank(modelBaseType) && exportParameters.isDeriveAttributesFromPurl()) {
            try {
                modelBaseType = new PackageURL(modelBase.get("PURL")).getType();
            } catch (MalformedPackageURLException e) {
                // do not pollute console too much
                log.debug("Cannot derive type from PURL for: [{}]", modelBase);
            }
        }

        // Only null stops here. A blank "Type" with derivation disabled goes on and matches only
        // if the type map lists a blank value.
        if (modelBaseType == null) return;

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Load the JSON resource from the classpath
            JsonNode jsonNode = objectMapper.readTree(getClass().getResource("/sbom/typeMap.json"));

            // Iterate over each field in the JSON object
            Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();
            // Every key is checked, so a type listed under several keys ends with the last
            // matching key. Keys must be Component.Type constant names, since valueOf throws for
            // anything else. "Type" is marked written once the map has at least one entry, whether
            // or not a key matched, and the component type stays unset without a match.
            while (iterator.hasNext()) {

                // Store current key and value of the field
                Map.Entry<String, JsonNode> entry = iterator.next();

                // List of all types associated with this key
                List<String> valuesList = new ArrayList<>();

                // Check if the value is an array
                if (entry.getValue().isArray()) {
                    // Add each item of the array to the valuesList
                    entry.getValue().forEach(e -> valuesList.add(e.asText()));
                }

                // Check if the valuesList contains the Type
                if (valuesList.contains(modelBaseType)) {

                    // Set the component type based on the key
                    component.setType(Component.Type.valueOf(entry.getKey()));
                }

                // Mark the "Type" attribute as written
                writtenAttributes.add("Type");
            }
        } catch (IOException e) {
            // Catch any IO exceptions and re-throw them as runtime exceptions
            throw new RuntimeException(e);
        }

    }

    /**
     * "Structured" is emitted here only when "Archive" is non-blank. Otherwise it stays unmarked
     * and falls through to the generic properties unless excluded.
     */
    private void mapFileTypeInformation(
            Component component,
            AbstractModelBase modelBase,
            Set<String> writtenAttributes
    ) {

        // Retrieve the values for the properties from the model base
        String archive = modelBase.get("Archive"); // Property for archive information
        String structured = modelBase.get("Structured"); // Property for structured information
        String executable = modelBase.get("Executable"); // Property for executable information

        // Check if the "Archive" property is not blank
        if (StringUtils.isNotBlank(archive)) {
            // Create a new Property for "Archive" and add it to the component
            Property archiveProperty = new Property();
            archiveProperty.setName("Archive");
            archiveProperty.setValue(archive);
            component.addProperty(archiveProperty);
            writtenAttributes.add("Archive");

            // Check if "Structured" property is set
            if (StringUtils.isNotBlank(structured)) {
                // Create a new Property for "Structured" and add it to the component
                Property structuredProperty = new Property();
                structuredProperty.setName("Structured");
                structuredProperty.setValue(structured);
                component.addProperty(structuredProperty);
                writtenAttributes.add("Structured");
            }
        }

        // Check if the "Executable" property is set
        if (StringUtils.isNotBlank(executable)) {
            // Create a new Property for "Executable" and add it to the component
            Property executableProperty = new Property();
            executableProperty.setName("Executable");
            executableProperty.setValue(executable);
            component.addProperty(executableProperty);
            writtenAttributes.add("Executable");
        }
    }

    /**
     * Asset IDs of the inventory are marked written first, so attribute keys named after assets
     * are not emitted as properties. The component id property is added regardless of the include
     * and exclude patterns.
     */
    private void mapIncludesExcludes(
            Component component,
            AbstractModelBase modelBase,
            Set<String> writtenAttributes
    ) {
        // Set of keys from the current modelBase
        Set<String> attributes = modelBase.getAttributes();

        // Mark all asset IDs of the inventory as written
        inventory.getAssetMetaData().forEach(a -> writtenAttributes.add(a.get(AssetMetaData.Attribute.ASSET_ID)));

        // Loop through the attributes and check if they are already written or excluded, to determine if they should
        // become a property or not
        for (String attribute : attributes) {
            boolean excluded = PatternHelper.isExcluded(
                    attribute,
                    getIncludedAttributePatterns(),
                    getExcludedAttributePatterns()
            );

            // An attribute becomes a property only if no earlier mapper marked it written and the
            // patterns do not exclude it.
            if ((!excluded && !writtenAttributes.contains(attribute))) {
                Property property = new Property();
                property.setName(attribute);
                property.setValue(modelBase.get(attribute));
                component.addProperty(property);
            }
        }

        // Specify the key for retrieving the ID. If the modelBase is an instance of AssetMetaData,
        // use the Asset ID key; otherwise, use the Artifact ID key.
        String idKey = modelBase instanceof AssetMetaData ?
                // Asset ID key - this will be something like AssetMetaData.Attribute.ASSET_ID
                AssetMetaData.Attribute.ASSET_ID.getKey() :
                // If modelBase is not an AssetMetaData, default to Artifact ID - this will be something like Artifact.Attribute.ID
                Artifact.Attribute.ID.getKey();

        // Retrieves the ID from the modelBase using the specified key (either asset ID or artifact ID).
        String id = modelBase.get(idKey);

        // Check if the retrieved ID is not null; only proceed if a valid ID is found.
        if (id != null) {
            // Create a new Property object to store the component ID
            Property idProperty = new Property();

            // Set the name of the property to a constant key "com.meltelin.component.id"
            idProperty.setName("com.meltelin.component.id");

            // Set the value of the ID property to the retrieved ID string
            idProperty.setValue(id);

            // Add the id property to the component
            component.addProperty(idProperty);
        }
    }

    /**
     * The class property is added even for other model base types, then without a value. Version
     * and type are added whenever non-null, even if blank.
     */
    private void mapTechnicalProperties(
            Component component,
            AbstractModelBase modelBase
    ) {

        // Create a new Property object to store the component class
        Property property = new Property();

        // Set the name of the property to a constant key "com.meltelin.component.class"
        property.setName("com.meltelin.component.class");

        // Check if the modelBase is an instance of Artifact
        if (modelBase instanceof Artifact) {

            // Set the value of the property to "artifact" if it's an Artifact
            property.setValue("artifact");

            // Check if the modelBase is an instance of AssetMetaData
        } else if (modelBase instanceof AssetMetaData) {

            // Set the value of the property to "asset" if it's AssetMetaData
            property.setValue("asset");

            // If the modelBase is neither an Artifact nor AssetMetaData, log an error
        } else {

            // Log an error message if modelBase is not an instance of Artifact or AssetMetaData
            log.error("[{}] is not an instance of artifact or asset.", modelBase.toString());
        }

        // Add the property to the component
        component.addProperty(property);

        // Retrieve the version from the modelBase
        String version = modelBase.get("Version");

        // Check if the version string is not null
        if (version != null) {

            // Create a new Property object to store the component version
            Property versionProperty = new Property();

            // Set the name of the property to a constant key "com.meltelin.component.version"
            versionProperty.setName("com.meltelin.component.version");

            // Set the value of the version property to the retrieved version string
            versionProperty.setValue(version);

            // Add the version property to the component
            component.addProperty(versionProperty);
        }

        // Retrieve the type from the modelBase
        String type = modelBase.get("Type");

        // Check if the type string is not null
        if (type != null) {

            // Create a new Property object to store the component type
            Property componentType = new Property();

            // Set the name of the property to a constant key "com.meltelin.component.type"
            componentType.setName("com.meltelin.component.type");

            // Set the value of the type property to the retrieved type string
            componentType.setValue(type);

            // Add the type property to the component
            component.addProperty(componentType);
        }
    }

    private void mapAdditionalProperties(
            Component component,
            AbstractModelBase modelBase,
            Set<String> writtenAttributes
    ) {

        // Mapping keys become property names, and mapping values are the attribute keys read from
        // the model base. Every mapped attribute key is marked written even when its value is
        // blank.
        for (Map.Entry<String, String> propertyMapping : this.propertyMappings.entrySet()) {

            // Retrieve the valueString associated with the property key from the current modelBase
            String modelBaseValue = modelBase.get(propertyMapping.getValue());

            // If the valueString is not blank, create a new Property and add it to the component
            if (StringUtils.isNotBlank(modelBaseValue)) {

                // Create a new Property instance to hold metadata information
                Property property = new Property();

                // Set the property name using the key from the propertyMapping
                property.setName(propertyMapping.getKey());

                // Set the property value using the valueString retrieved from the artifact
                property.setValue(modelBaseValue);

                // Add the newly created property to the component
                component.addProperty(property);
            }

            // Mark the property value as written to avoid duplication
            writtenAttributes.add(propertyMapping.getValue());
        }

    }

    private void mapLicenses(Component component, Artifact artifact) {

        NoticeParameters noticeParameters = LicenseProcessor.readNoticeParameters(artifact);
        if (noticeParameters == null) return;

        List<String> effectiveLicenses = LicenseProcessor.aggregateEffectiveLicenses(noticeParameters);
        List<String> associatedLicenses = noticeParameters.aggregateAssociatedLicenses();

        // Both lists must be non-empty and free of blank entries, otherwise the component gets no
        // license data at all.
        if (effectiveLicenses.isEmpty() || effectiveLicenses.stream().anyMatch(StringUtils::isBlank)) return;
        if (associatedLicenses.isEmpty() || associatedLicenses.stream().anyMatch(StringUtils::isBlank)) return;

        List<LicenseStringConverter.ToSpdxResult> concludedLicenseResults = effectiveLicenses.stream()
                .map(s -> licenseStringConverter. licenseStringToSpdxExpression(s)).collect(Collectors.toList());

        List<LicenseStringConverter.ToSpdxResult> declaredLicenseResults = associatedLicenses.stream()
                .map(s -> licenseStringConverter. licenseStringToSpdxExpression(s)).collect(Collectors.toList());

        if (!exportParameters.isUseLicenseExpressions()) {

            if (!concludedLicenseResults.isEmpty()) {
                addSingleLicenses(concludedLicenseResults, exportParameters.isIncludeLicenseTexts(), "concluded", component);
            }

            if (!declaredLicenseResults.isEmpty()) {
                addSingleLicenses(declaredLicenseResults, exportParameters.isIncludeLicenseTexts(), "declared", component);
            }
        } else if (!concludedLicenseResults.isEmpty()) {
            addLicenseExpression(concludedLicenseResults, component, "concluded");
        } else if (!declaredLicenseResults.isEmpty()) {
            addLicenseExpression(declaredLicenseResults, component, "declared");
        }
    }

    /**
     * A blank expression in any result ends the method early. In that case no license choice is
     * set from this list, including licenses gathered before it.
     */
    private void addSingleLicenses(
            List<LicenseStringConverter.ToSpdxResult> results,
            boolean includeLicenseTexts,
            String acknowledgement,
            Component component
    ) {

        // Create a license choice instance
        LicenseChoice licenseChoice = new LicenseChoice();

        // result list is the list of effective or associated licenses
        for (LicenseStringConverter.ToSpdxResult result : results) {

            // Return if no valid expression was generated
            if (StringUtils.isBlank(result.getExpression())) return;

            // Initialize effective expression
            String expression = result.getExpression();

            // Loop through licenses without terms metadata
            for  (String licenseValue : result.getReferencedMissingTmd()) {

                // Logic to map the license if a mapping is available
                if (customLicenseMappings != null) {

                    // Map the license if a mapping is available
                    if (customLicenseMappings.containsKey(licenseValue)) {
                        // Only the license ref of the mapped license is replaced, so "A AND B"
                        // with B mapped to "X" becomes "A AND X".
                        expression = expression.replace(LicenseStringUtils.createUnknownLicenseRef(licenseValue), customLicenseMappings.get(licenseValue));
                    }
                }
            }

            // Optimistically resolve a license choice
            LicenseChoice licenseChoiceResolved = LicenseResolver.resolve(
                    expression,
                    new LicenseResolver.LicenseTextSettings(includeLicenseTexts, LicenseResolver.LicenseEncoding.NONE)
            );

            // If the license is known and resolved add it as known license
            if (licenseChoiceResolved != null) {
                // Every resolved license gets the acknowledgement tag, and continue skips the
                // named-license path below.
                licenseChoiceResolved.getLicenses().forEach(e -> {
                    e.setAcknowledgement(Acknowledgement.fromString(acknowledgement));
                    licenseChoice.addLicense(e);
                });
                continue;
            }

            // Otherwise, add the expression as a named license
            Map<String, String> licenseToText = LicenseProcessor.getReferencedLicenseText(
                    result.getReferencedLicenses(),
                    licenseTextProvider,
                    normalizationMetaData
            );

            License license = new License();

            // Add licenses texts if active
            if (includeLicenseTexts && licenseToText != null) {

                AttachmentText attachmentText = new AttachmentText();
                // The text is looked up by the final expression. After a custom mapping, or for a
                // compound expression, it is null unless licenseToText has that exact key.
                attachmentText.setText(licenseToText.get(expression));
                license.setLicenseText(attachmentText);
            }

            // An expression that cannot be resolved becomes a license named by the expression
            // itself.
            license.setName(expression);
            license.setAcknowledgement(Acknowledgement.fromString(acknowledgement));
            licenseChoice.addLicense(license);
        }

        // setLicenses replaces any license choice already on the component rather than merging
        // into it.
        component.setLicenses(licenseChoice);
    }

    private void addLicenseExpression(
            List<LicenseStringConverter.ToSpdxResult> results,
            Component component,
            String acknowledgement
    ) {

        // Create a string joiner that adds brackets around the joined elements
        StringJoiner joiner = new StringJoiner(" AND ", "(", ")");

        // result list is the list of effective or associated licenses
        for (LicenseStringConverter.ToSpdxResult converterResult : results) {

            // only process non-blank expressions
            if (StringUtils.isNotBlank(converterResult.getExpression())) {

                // initiate the current String expression
                String expression = converterResult.getExpression();

                // Map the license name if a mapping is available
                for  (String licenseValue : converterResult.getReferencedMissingTmd()) {

                    if (customLicenseMappings != null && customLicenseMappings.containsKey(licenseValue)) {
                        // As in addSingleLicenses, a mapping replaces the license ref of that license.
                        expression = expression.replace(LicenseStringUtils.createUnknownLicenseRef(licenseValue), customLicenseMappings.get(licenseValue));
                    }
                }

                // Try to resolve a known license from expression
                LicenseChoice resolvedLicenseChoice = LicenseResolver.resolve(expression);

                // If the license is not known, save the original result for later resolving license references
                if (resolvedLicenseChoice == null) {
                    // Referenced licenses of unresolved expressions accumulate in
                    // referencedLicenses across all map calls of this instance; nothing here
                    // clears the set.
                    referencedLicenses.addAll(converterResult.getReferencedLicenses());
                }

                // proof for cases like LicenseRef-3LI-xmlpull-1.1.1 AND
                // (Apache-2.0 AND LicenseRef-3LI-xmlpull-1.1.1) wrapping the last operand into brackets
                if (expression.startsWith("(") && expression.endsWith(")")) {
                    joiner.add(expression);
                } else {
                    joiner.add("(" + expression + ")");
                }
            }
        }

        // Without a non-blank expression there is no license to write.
        if (joiner.toString().equals("()")) {
            return;
        }

        LicenseChoice licenseChoice = new LicenseChoice();

        // Each operand was parenthesized unless it already started with "(" and ended with ")",
        // and the joiner adds the outer pair. So "MIT" and "Apache-2.0 OR MIT" become "((MIT) AND
        // (Apache-2.0 OR MIT))".
        Expression expression = new Expression(joiner.toString());

        // Cyclonedx allows specifying the acknowledgment on an expression
        expression.setAcknowledgement(Acknowledgement.fromString(acknowledgement));
        licenseChoice.setExpression(expression);

        component.setLicenses(licenseChoice);
    }

    /**
     * Values taken from the PURL are set but not marked written, since no attribute key was
     * consumed. A blank extractor result leaves the field unset.
     */
    private void setFieldOrFallbackFromPurl(
            BiConsumer<Component, String> setter,
            Component component,
            AbstractModelBase modelBase,
            List<String> keys,
            Function<PackageURL, String> purlExtractor,
            Set<String> writtenAttributes
    ) {

        // Check, if any of the keys are exposed and not blank on the modelBase
        boolean found = setIfNotBlank(setter, component, modelBase, keys, writtenAttributes);

        // Fallback to the PURL informations
        if (!found && exportParameters.isDeriveAttributesFromPurl()) {
            try {
                // An unparsable PURL is logged at debug level only and leaves the field unset.
                String purlValue = purlExtractor.apply(new PackageURL(modelBase.get("PURL")));
                if (StringUtils.isNotBlank(purlValue)) {
                    setter.accept(component, purlValue);
                }
            } catch (MalformedPackageURLException e) {
                // do not pollute console too much
                log.debug("Cant extract info from invalid purl in: [{}]", modelBase);
            }
        }
    }

    /**
     * Keys are tried in list order. The first non-blank value is set and only its key is marked
     * written; later keys stay unmarked.
     */
    private boolean setIfNotBlank(
            BiConsumer<Component, String> setter,
            Component component,
            AbstractModelBase modelBase,
            List<String> keys,
            Set<String> writtenAttributes
    ) {
        for (String key : keys) {
            String value = modelBase.get(key);
            if (StringUtils.isNotBlank(value)) {
                setter.accept(component, value);
                writtenAttributes.add(key);
                return true;
            }
        }
        return false;
    }

    private String getNextId() {
        currentId++;
        // A "/" separates the URL from "Component-" unless the URL ends with one.
        return  StringUtils.appendIfMissing(documentSpec.getOrganizationUrl(), "/") + "Component-" + currentId;
    }
}
