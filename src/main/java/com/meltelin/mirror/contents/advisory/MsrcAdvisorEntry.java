/*
 * Builds Microsoft advisory entries from a CVRF XML document and carries one extra field,
 * nvdEquivalent, through map, JSON and index document conversions. fromDownloadXml walks each
 * Vulnerability element and drops any without CVE text. For the rest it fills the summary, one
 * description paragraph per note, the create and update dates from the revisions, the distinct
 * CVSS 3.1 vectors and the referenced CVE. The url is derived from the id and the type is fixed,
 * so neither is stored. Listing nvdEquivalent among the conversion keys keeps
 * AmbDataClass.appendFromMap from also copying it into the additional attributes.
 */
package com.meltelin.mirror.contents.advisory;

import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.mirror.contents.base.DescriptionParagraph;
import com.meltelin.mirror.contents.store.AdvisoryTypeStore;
import com.meltelin.mirror.contents.store.VulnerabilityTypeStore;
import com.meltelin.mirror.index.Index;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.report.model.AdvisoryUtils;
import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.KnownCvssEntities;
import org.meltelin.core.security.cvss.v3.Cvss3P1;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An advisory of the Microsoft Security Response Center, read from the monthly CVRF documents. The
 * title becomes the summary, every note becomes a description paragraph headed "Type: Title"
 * (for example "Tag: Microsoft Windows").
 */
public class MsrcAdvisorEntry extends AdvisoryEntry {

    /**
     * Copies the superclass keys and adds one. conversionKeysMap returns this set, so the generic
     * map reading skips "nvdEquivalent" and appendFromMap reads it into its own field.
     */
    protected static final Set<String> CONVERSION_KEYS_MAP = new HashSet<>(AdvisoryEntry.CONVERSION_KEYS_MAP) {{
        add("nvdEquivalent");
    }};

    /**
     * One source is shared by every vector parsed in fromDownloadXml; it names Microsoft as the
     * scoring entity and CVSS 3.1 as the version.
     */
    private static final CvssSource MSRC_CVSS_SOURCE = new CvssSource(KnownCvssEntities.findByNameOrMailOrCreateNew("Microsoft"), Cvss3P1.class);

    /**
     * The CVE this advisory is equivalent to in NVD; null when it adds information NVD does not have.
     */
    private String nvdEquivalent;

    public MsrcAdvisorEntry() {
        super(AdvisoryTypeStore.MSRC);
    }

    public static MsrcAdvisorEntry fromDocument(Document document) {
        return AdvisoryEntry.fromDocument(document, MsrcAdvisorEntry::new);
    }

    /**
     * @return one entry per vulnerability of the CVRF document
     */
    public static List<MsrcAdvisorEntry> fromDownloadXml(org.w3c.dom.Document document) {
        final List<MsrcAdvisorEntry> entries = new ArrayList<>();
        for (Element vulnerability : Index.elements(document.getDocumentElement(), "Vulnerability")) {
            final MsrcAdvisorEntry entry = new MsrcAdvisorEntry();
            entry.setId(text(vulnerability, "CVE"));
            // text returns null both for a missing CVE element and for one holding only
            // whitespace, so both cases skip the vulnerability.
            if (entry.getId() == null) {
                continue;
            }
            entry.setSummary(text(vulnerability, "Title"));
            for (Element note : Index.elements(vulnerability, "Note")) {
                // DOM getAttribute returns an empty string for a missing attribute, so a note
                // without Type or Title still yields a heading, for example ": Title" or "Type: ".
                entry.addDescription(DescriptionParagraph.fromTitleAndContent(
                        note.getAttribute("Type") + ": " + note.getAttribute("Title"), note.getTextContent().trim()));
            }
            final List<Date> revisions = new ArrayList<>();
            for (Element revision : Index.elements(vulnerability, "Revision")) {
                // Revision dates that cannot be parsed are left out instead of aborting the entry.
                final Date date = TimeUtils.tryParse(text(revision, "Date"));
                if (date != null) {
                    revisions.add(date);
                }
            }
            // The earliest parseable revision becomes the create date and the latest the update
            // date; with three revisions, the first and third in time are used. With no parseable
            // revision, neither date is set.
            revisions.stream().min(Comparator.naturalOrder()).ifPresent(entry::setCreateDate);
            revisions.stream().max(Comparator.naturalOrder()).ifPresent(entry::setUpdateDate);
            final Set<String> vectors = new HashSet<>();
            for (Element scoreSet : Index.elements(vulnerability, "ScoreSet")) {
                final String vector = text(scoreSet, "Vector");
                // Set.add returns false for a vector already seen, so a vector repeated across
                // several score sets is added only once.
                if (vector != null && vectors.add(vector)) {
                    entry.getCvssVectors().addCvssVector(new Cvss3P1(vector, MSRC_CVSS_SOURCE));
                }
            }
            // The CVE reference is added only when the id matches the CVE pattern, so an id of
            // another form gets no referenced vulnerability.
            if (entry.getCveFromId() != null) {
                entry.addReferencedVulnerability(VulnerabilityTypeStore.CVE, entry.getCveFromId());
            }
            entries.add(entry);
        }
        return entries;
    }

    private static String text(Element parent, String localName) {
        // The search covers all descendants in any namespace, so the first element with this local
        // name in document order is used, however deeply it is nested.
        final NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        final String text = nodes.item(0).getTextContent().trim();
        // Whitespace-only content is treated as absent so that callers only need a null check.
        return text.isEmpty() ? null : text;
    }

    /**
     * @return the id when it is a CVE id, else null
     */
    public String getCveFromId() {
        return VulnerabilityTypeStore.CVE.patternMatchesId(getId()) ? getId() : null;
    }

    public String getNvdEquivalent() {
        return nvdEquivalent;
    }

    public void setNvdEquivalent(String nvdEquivalent) {
        this.nvdEquivalent = nvdEquivalent;
    }

    @Override
    public String getUrl() {
        // The id is appended without escaping; the url is built every time and never stored.
        return "https://msrc.microsoft.com/update-guide/vulnerability/" + getId();
    }

    @Override
    public String getType() {
        // Every entry of this class reports the same normalized type.
        return AdvisoryUtils.normalizeType("alert");
    }

    @Override
    protected Set<String> conversionKeysMap() {
        return CONVERSION_KEYS_MAP;
    }

    @Override
    public void appendFromMap(Map<String, Object> map) {
        super.appendFromMap(map);
        nvdEquivalent = (String) map.get("nvdEquivalent");
    }

    @Override
    public void appendToJson(JSONObject json) {
        super.appendToJson(json);
        json.put("nvdEquivalent", nvdEquivalent);
    }

    @Override
    public void appendFromDocument(Document document) {
        super.appendFromDocument(document);
        nvdEquivalent = document.get("nvdEquivalent");
    }

    @Override
    public void appendToDocument(Document document) {
        super.appendToDocument(document);
        // A null or empty value writes no field, and appendFromDocument then reads null back.
        addToDocumentAsTextFieldIfNotEmpty(document, "nvdEquivalent", nvdEquivalent);
    }
}
