package org.meltelin.common.notice.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's notice library (outside code that cannot be had): one component (or
 * subcomponent) of a notice parameter, with its associated licenses, copyrights, license variable
 * values and an optional status remark. Unset fields are null.
 */
public class ComponentDefinition {

    private List<String> associatedLicenses;
    private List<String> copyrights;
    private Map<String, String> variables;
    private String componentStatus;

    public List<String> getAssociatedLicenses() {
        return associatedLicenses;
    }

    public void setAssociatedLicenses(List<String> associatedLicenses) {
        this.associatedLicenses = associatedLicenses == null ? null : new ArrayList<>(associatedLicenses);
    }

    public List<String> getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(List<String> copyrights) {
        this.copyrights = copyrights == null ? null : new ArrayList<>(copyrights);
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables == null ? null : new LinkedHashMap<>(variables);
    }

    public void setComponentStatus(String componentStatus) {
        this.componentStatus = componentStatus;
    }

    Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        putIfSet(map, "associatedLicenses", associatedLicenses);
        putIfSet(map, "copyrights", copyrights);
        putIfSet(map, "variables", variables);
        putIfSet(map, "componentStatus", componentStatus);
        return map;
    }

    @SuppressWarnings("unchecked")
    static ComponentDefinition fromMap(Map<String, Object> map) {
        final ComponentDefinition componentDefinition = new ComponentDefinition();
        componentDefinition.setAssociatedLicenses(NoticeParameters.stringList(map.get("associatedLicenses")));
        componentDefinition.setCopyrights(NoticeParameters.stringList(map.get("copyrights")));
        final Object variables = map.get("variables");
        if (variables instanceof Map) {
            final Map<String, String> values = new LinkedHashMap<>();
            ((Map<Object, Object>) variables).forEach((k, v) -> values.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            componentDefinition.setVariables(values);
        }
        final Object status = map.get("componentStatus");
        componentDefinition.setComponentStatus(status == null ? null : String.valueOf(status));
        return componentDefinition;
    }

    static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
