/*
 * Plain Jackson binding classes for reading a STIX JSON bundle: Bundle holds the object list, and
 * each object's type property picks its class. Objects typed attack-pattern and relationship get
 * their own subclasses, and any other or missing type falls back to GenericStixObject. Fields
 * accept both plain and x_mitre_-prefixed property names through aliases. List fields start empty,
 * so an absent property leaves an empty list rather than null.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

public class StixParsingModel {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Bundle {
        public List<StixObject> objects;
    }

    /**
     * visible = true keeps the type value in the type field as well as using it to choose the
     * subclass.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type",
            visible = true,
            defaultImpl = GenericStixObject.class
    )
    @JsonSubTypes({
            // AttackPattern here is the nested class below, not the package-level AttackPattern
            // that StixEntry extends.
            @JsonSubTypes.Type(value = AttackPattern.class, name = "attack-pattern"),
            @JsonSubTypes.Type(value = Relationship.class, name = "relationship")
    })
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class StixObject {
        public String id;
        public String type;
        public String name;
        public String description;
        // Primitive booleans read as false when the property is absent.
        public boolean revoked;
        @JsonProperty("deprecated")
        @JsonAlias("x_mitre_deprecated")
        public boolean deprecated;
        @JsonProperty("external_references")
        public List<ExternalReference> externalReferences = new ArrayList<>();
        @JsonProperty("domains")
        @JsonAlias("x_mitre_domains")
        public List<String> domains = new ArrayList<>();
        @JsonProperty("aliases")
        @JsonAlias("x_mitre_aliases")
        public List<String> aliases = new ArrayList<>();
        @JsonProperty("x_mitre_analytic_refs")
        public List<String> analyticRefs = new ArrayList<>();
        @JsonProperty("x_mitre_log_source_references")
        public List<LogSourceReference> logSourceReferences = new ArrayList<>();
        @JsonProperty("platforms")
        @JsonAlias("x_mitre_platforms")
        public List<String> platforms = new ArrayList<>();
    }

    /**
     * Subtechnique status and kill chain phases are parsed only for objects typed attack-pattern.
     */
    public static class AttackPattern extends StixObject {
        @JsonProperty("isSubtechnique")
        @JsonAlias("x_mitre_is_subtechnique")
        public boolean isSubtechnique;
        @JsonProperty("kill_chain_phases")
        public List<KillChainPhase> killChainPhases = new ArrayList<>();
    }

    public static class GenericStixObject extends StixObject {}

    /**
     * Holds the ids of the two objects a relationship connects and its kind; all three stay null
     * when absent.
     */
    public static class Relationship extends StixObject {
        @JsonProperty("source_ref")
        public String sourceRef;
        @JsonProperty("target_ref")
        public String targetRef;
        @JsonProperty("relationship_type")
        public String relationshipType;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogSourceReference {
        @JsonProperty("x_mitre_data_component_ref")
        public String dataComponentRef;
        public String name;
        public String channel;
    }

    /**
     * Unknown keys in nested reference objects are ignored too, so only the source name, external
     * id and url are kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExternalReference {
        @JsonProperty("source_name")
        public String sourceName;
        @JsonProperty("external_id")
        public String externalId;
        public String url;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KillChainPhase {
        @JsonProperty("kill_chain_name")
        public String killChainName;
        @JsonProperty("phase_name")
        public String phaseName;
    }
}
