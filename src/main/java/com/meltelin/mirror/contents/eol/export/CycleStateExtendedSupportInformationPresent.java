package com.meltelin.mirror.contents.eol.export;

/**
 * The support state of a product cycle with extended support.
 */
public enum CycleStateExtendedSupportInformationPresent {
    SUPPORT_VALID,
    SUPPORT_ENDING_SOON,
    /**
     * Regular support has ended and only extended support still applies.
     */
    EXTENDED_SUPPORT_VALID,
    EXTENDED_SUPPORT_ENDING_SOON,
    EXTENDED_SUPPORT_EXPIRED
}
