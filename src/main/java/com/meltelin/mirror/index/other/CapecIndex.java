package com.meltelin.mirror.index.other;

import com.meltelin.mirror.contents.attack.pattern.CapecEntry;
import com.meltelin.mirror.contents.store.ThreatTypeStore;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The CAPEC attack patterns, from the CAPEC catalog XML ({@code <Attack_Pattern ID=".." Name="..">})
 * placed in {@code <mirror>/download/capec}; the related weaknesses of a pattern become its
 * referenced CWE ids ("CWE-89").
 */
@MirrorMetadata(directoryName = "capec", mavenPropertyName = "capecIndex")
public class CapecIndex extends MitreCatalogIndex<CapecEntry> {

    public CapecIndex(File baseMirrorDirectory) {
        // Children come from Related_Attack_Pattern elements with Nature="ChildOf"; their CAPEC_ID
        // values get the prefix "CAPEC-".
        super(baseMirrorDirectory, CapecIndex.class, "Attack_Pattern", "Related_Attack_Pattern", "CAPEC_ID", "CAPEC-");
    }

    @Override
    protected CapecEntry createEntry(Element element) {
        final CapecEntry entry = new CapecEntry();
        for (Element weakness : elements(element, "Related_Weakness")) {
            // A CWE_ID of "89" becomes "CWE-89".
            entry.addReferencedThreatId(ThreatTypeStore.CWE, "CWE-" + weakness.getAttribute("CWE_ID"));
        }
        return entry;
    }

    @Override
    protected Set<String> getChildren(CapecEntry entry) {
        // This must return the entry's own mutable set, because the base class adds the child ids
        // into it.
        return entry.getChildrenAttackPatternIds();
    }
}
