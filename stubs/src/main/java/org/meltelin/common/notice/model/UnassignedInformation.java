package org.meltelin.common.notice.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's notice library (outside code that cannot be had): information of a
 * notice parameter that belongs to no component, i.e. copyrights found without a license. The
 * copyrights stay null until some are added.
 */
public class UnassignedInformation {

    private List<String> copyrights;

    public List<String> getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(List<String> copyrights) {
        this.copyrights = copyrights == null ? null : new ArrayList<>(copyrights);
    }

    public void addCopyrights(List<String> copyrights) {
        if (this.copyrights == null) {
            this.copyrights = new ArrayList<>();
        }
        this.copyrights.addAll(copyrights);
    }

    Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        ComponentDefinition.putIfSet(map, "copyrights", copyrights);
        return map;
    }

    static UnassignedInformation fromMap(Map<String, Object> map) {
        final UnassignedInformation unassignedInformation = new UnassignedInformation();
        unassignedInformation.setCopyrights(NoticeParameters.stringList(map.get("copyrights")));
        return unassignedInformation;
    }
}
