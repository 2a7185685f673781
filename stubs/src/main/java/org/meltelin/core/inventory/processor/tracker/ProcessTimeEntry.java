package org.meltelin.core.inventory.processor.tracker;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the time
 * (epoch milliseconds, UTC) at which a kind of processing took place.
 */
public class ProcessTimeEntry {

    private final ProcessType processType;
    private final long timestamp;

    public ProcessTimeEntry(ProcessType processType, long timestamp) {
        this.processType = processType;
        this.timestamp = timestamp;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
