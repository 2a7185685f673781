package com.meltelin.mirror.contents.eol.export;

/**
 * Whether the vendor of a product cycle offers extended support after the regular support.
 */
public enum CycleStateScenario {
    /**
     * Selects which state enum of ExportedCycleState holds the cycle's state.
     */
    EXTENDED_SUPPORT_NOT_PRESENT,
    EXTENDED_SUPPORT_INFORMATION_PRESENT
}
