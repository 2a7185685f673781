package com.meltelin.flow.common;

/**
 * Common base of the flows. The flows carry their own logic; no member is inherited.
 */
public abstract class AbstractFlow {

    /**
     * Protected because only subclasses create flows.
     */
    protected AbstractFlow() {
    }

}
