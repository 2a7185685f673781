package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.PropertyProvider;

/**
 * Base of the flow parameter objects: carries the property provider that configures the flow.
 *
 * @param <T> the concrete parameter type returned by {@link #configuredBy(PropertyProvider)}
 */
public abstract class ConfiguredFlowParam<T extends ConfiguredFlowParam<T>> {

    private PropertyProvider propertyProvider;

    protected ConfiguredFlowParam() {
    }

    /**
     * Copies the property provider of the given parameter object.
     */
    protected ConfiguredFlowParam(ConfiguredFlowParam<?> param) {
        this.propertyProvider = param.getPropertyProvider();
    }

    @SuppressWarnings("unchecked")
    public T configuredBy(PropertyProvider propertyProvider) {
        this.propertyProvider = propertyProvider;
        // The cast is correct only if each subclass passes itself as T, as the two parameter
        // classes here do.
        return (T) this;
    }

    public PropertyProvider getPropertyProvider() {
        return propertyProvider;
    }

}
