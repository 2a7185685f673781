/*
 * Holds an advisory's url and type as plain strings, read from one of three sources: the base
 * model attributes "Url" and "Type", the map keys "url" and "type", or index document fields with
 * those lower-case names. Each append method lets the superclass read its part first.
 */
package com.meltelin.mirror.contents.advisory;

import java.util.Map;

import org.apache.lucene.document.Document;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;

/**
 * An advisory of a kind without its own entry class; url and type are kept as given.
 */
public class GeneralAdvisorEntry extends AdvisoryEntry {

    private String url;
    private String type;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void appendFromBaseModel(AdvisoryMetaData amd) {
        super.appendFromBaseModel(amd);
        // A missing attribute sets the field to null and overwrites an earlier value, unlike the
        // id in AmbDataClass, which is only replaced by a non-null value.
        url = amd.get("Url");
        type = amd.get("Type");
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        // The cast throws ClassCastException when the map holds a non-String value under this key.
        url = (String) map.get("url");
        type = (String) map.get("type");
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        url = document.get("url");
        type = document.get("type");
    }
}
