// Stand-in for the maker's security-policy configuration (core inventory library): only the
// handling of JSON schema validation errors that the curated-version loader passes on.
package org.meltelin.core.inventory.processor.report.configuration;

public class CentralSecurityPolicyConfiguration {

    /**
     * How a configuration file that breaks its JSON schema is treated.
     */
    public enum JsonSchemaValidationErrorsHandling {
        /** The violation fails the load. */
        STRICT,
        /** The violation is logged and the file is used anyway. */
        LENIENT
    }

    public static final JsonSchemaValidationErrorsHandling JSON_SCHEMA_VALIDATION_ERRORS_DEFAULT = JsonSchemaValidationErrorsHandling.STRICT;
}
