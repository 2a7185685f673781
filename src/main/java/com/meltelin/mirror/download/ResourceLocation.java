package com.meltelin.mirror.download;

/**
 * A remote location a download reads from; the URL can be configured, the default is given by the
 * constant. Defaults may contain {@link String#format} placeholders.
 */
public interface ResourceLocation {
    String getDefault();

    /**
     * Matches Enum.name(), so enum constants implement it without extra code.
     */
    String name();
}
