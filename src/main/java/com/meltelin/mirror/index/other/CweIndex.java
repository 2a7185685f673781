package com.meltelin.mirror.index.other;

import com.meltelin.mirror.contents.weakness.CweEntry;
import com.meltelin.mirror.download.documentation.MirrorMetadata;

import java.io.File;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The CWE weaknesses, from the CWE catalog XML ({@code <Weakness ID=".." Name="..">}) placed in
 * {@code <mirror>/download/cwe}.
 */
@MirrorMetadata(directoryName = "cwe", mavenPropertyName = "cweIndex")
public class CweIndex extends MitreCatalogIndex<CweEntry> {

    public CweIndex(File baseMirrorDirectory) {
        // Child relations come from Related_Weakness elements with Nature="ChildOf" and a CWE_ID;
        // child ids get the prefix "CWE-".
        super(baseMirrorDirectory, CweIndex.class, "Weakness", "Related_Weakness", "CWE_ID", "CWE-");
    }

    @Override
    protected CweEntry createEntry(Element element) {
        // Id, name and description are filled in by the base class.
        return new CweEntry();
    }

    @Override
    protected Set<String> getChildren(CweEntry entry) {
        // This must return the entry's own mutable set, because the base class adds to it.
        return entry.getChildrenWeaknessIds();
    }
}
