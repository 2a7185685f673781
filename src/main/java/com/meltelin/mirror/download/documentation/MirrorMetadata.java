package com.meltelin.mirror.download.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the directory of a download or index within the mirror and the Maven property that
 * configures it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MirrorMetadata {
    /**
     * Neither element has a default, so every annotated class must set both; runtime retention
     * allows reflective reading.
     */
    String directoryName();

    String mavenPropertyName();
}
