package com.meltelin.mirror.contents.eol.export;

/**
 * The support state of a product cycle without extended support.
 */
public enum CycleStateExtendedSupportInformationNotPresent {
    SUPPORT_VALID,
    SUPPORT_ENDING_SOON,
    /**
     * Without extended support, the end of regular support is final.
     */
    SUPPORT_EXPIRED
}
