package com.meltelin.mirror;

import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.index.Index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the downloads an index is built from and the indexes it reads while being built.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexDependencies {
    /**
     * Retained at runtime, so the dependencies can be read by reflection. Both lists default to
     * empty.
     */
    Class<? extends Download>[] requiredDownloads() default {};

    Class<? extends Index>[] requiredIndexes() default {};
}
