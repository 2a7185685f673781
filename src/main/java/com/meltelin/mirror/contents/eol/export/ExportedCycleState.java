package com.meltelin.mirror.contents.eol.export;

import com.meltelin.mirror.contents.eol.EolCycle;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The support state of a product cycle at a point in time. The spans are the time until the
 * (extended) support ends, negative once it has ended; the state enum that applies is the one of
 * the scenario.
 */
@Data
@Accessors(chain = true)
public class ExportedCycleState {

    private EolCycle cycle;
    private CycleStateScenario cycleStateScenario;
    private CycleStateExtendedSupportInformationNotPresent cycleStateExtendedSupportInformationNotPresent;
    private CycleStateExtendedSupportInformationPresent cycleStateExtendedSupportInformationPresent;
    /**
     * In milliseconds, fit for EolCycle.formatTimeUntilOrAgo: a positive span renders as "in ...",
     * a negative one as "... ago".
     */
    private long supportMillis;
    private long extendedSupportMillis;
}
