package org.meltelin.common.notice.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for the maker's notice library (outside code that cannot be had): the notice parameter
 * of an artifact — a main component, optional subcomponents and unassigned information — held in
 * an inventory cell as YAML:
 * <pre>
 * component:
 *   associatedLicenses: [MIT License]
 *   copyrights: [Copyright (c) 2020 Jane Doe]
 *   variables: {owner: Jane Doe}
 *   componentStatus: ...
 * subcomponents:
 *   - associatedLicenses: [Apache License 2.0]
 * unassignedInformation:
 *   copyrights: [...]
 * </pre>
 * Unset parts are left out.
 */
public class NoticeParameters {

    private ComponentDefinition component;
    private List<ComponentDefinition> subcomponents;
    private UnassignedInformation unassignedInformation;

    public void setComponent(ComponentDefinition component) {
        this.component = component;
    }

    public void setSubcomponents(List<ComponentDefinition> subcomponents) {
        this.subcomponents = subcomponents == null ? null : new ArrayList<>(subcomponents);
    }

    public UnassignedInformation getUnassignedInformation() {
        return unassignedInformation;
    }

    public void setUnassignedInformation(UnassignedInformation unassignedInformation) {
        this.unassignedInformation = unassignedInformation;
    }

    /**
     * The associated licenses of the component followed by those of the subcomponents, in order;
     * a license named twice is listed twice.
     */
    public List<String> getAllAssociatedLicense() {
        final List<String> licenses = new ArrayList<>();
        for (ComponentDefinition componentDefinition : allComponents()) {
            if (componentDefinition.getAssociatedLicenses() != null) {
                licenses.addAll(componentDefinition.getAssociatedLicenses());
            }
        }
        return licenses;
    }

    /**
     * Like {@link #getAllAssociatedLicense()}, each license once (first occurrence kept).
     */
    public List<String> aggregateAssociatedLicenses() {
        return new ArrayList<>(new LinkedHashSet<>(getAllAssociatedLicense()));
    }

    /**
     * The component (if set) followed by the subcomponents.
     */
    public List<ComponentDefinition> allComponents() {
        final List<ComponentDefinition> components = new ArrayList<>();
        if (component != null) {
            components.add(component);
        }
        if (subcomponents != null) {
            components.addAll(subcomponents);
        }
        return components;
    }

    public String toYamlString() {
        final Map<String, Object> map = new LinkedHashMap<>();
        if (component != null) {
            map.put("component", component.toMap());
        }
        if (subcomponents != null) {
            final List<Object> list = new ArrayList<>();
            subcomponents.forEach(subcomponent -> list.add(subcomponent.toMap()));
            map.put("subcomponents", list);
        }
        if (unassignedInformation != null) {
            map.put("unassignedInformation", unassignedInformation.toMap());
        }
        final DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(dumperOptions).dump(map);
    }

    /**
     * Reads the YAML form written by {@link #toYamlString()}; unknown keys are ignored.
     *
     * @throws RuntimeException If the text is no YAML or its top level is not a map.
     */
    @SuppressWarnings("unchecked")
    public static NoticeParameters readYaml(String yaml) {
        final Object document = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(document instanceof Map)) {
            throw new IllegalArgumentException("Notice parameter is not a YAML map.");
        }
        final Map<String, Object> map = (Map<String, Object>) document;
        final NoticeParameters noticeParameters = new NoticeParameters();
        if (map.get("component") instanceof Map) {
            noticeParameters.setComponent(ComponentDefinition.fromMap((Map<String, Object>) map.get("component")));
        }
        if (map.get("subcomponents") instanceof List) {
            final List<ComponentDefinition> subcomponents = new ArrayList<>();
            for (Object subcomponent : (List<Object>) map.get("subcomponents")) {
                if (subcomponent instanceof Map) {
                    subcomponents.add(ComponentDefinition.fromMap((Map<String, Object>) subcomponent));
                }
            }
            noticeParameters.setSubcomponents(subcomponents);
        }
        if (map.get("unassignedInformation") instanceof Map) {
            noticeParameters.setUnassignedInformation(UnassignedInformation.fromMap((Map<String, Object>) map.get("unassignedInformation")));
        }
        return noticeParameters;
    }

    /**
     * A YAML list as strings; a single scalar becomes a one-element list; missing gives null.
     */
    static List<String> stringList(Object value) {
        if (value == null) {
            return null;
        }
        final List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object element : (List<?>) value) {
                if (element != null) {
                    list.add(String.valueOf(element));
                }
            }
        } else {
            list.add(String.valueOf(value));
        }
        return list;
    }
}
