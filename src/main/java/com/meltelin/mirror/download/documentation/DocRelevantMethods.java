package com.meltelin.mirror.download.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the methods ({@code Class#method}) that document what a method does with the data.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DocRelevantMethods {
    /**
     * Source retention: the names exist for source tools only and are gone at runtime.
     */
    String[] value();
}
