package com.meltelin.mirror.download.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an inventory enricher: its name, phase, the suffix of the intermediate inventory it
 * writes and the Maven property that configures it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnricherMetadata {
    /**
     * Runtime retention lets these values be read reflectively from the annotated enricher class.
     */
    String name();

    InventoryEnrichmentPhase phase();

    String intermediateFileSuffix();

    String mavenPropertyName();
}
