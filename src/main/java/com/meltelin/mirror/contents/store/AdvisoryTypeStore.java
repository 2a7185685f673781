/*
 * Defines the advisory kinds known at start as constants, each added to one shared store instance
 * while the class initialises. Further kinds are created when an unknown name/implementation pair
 * is looked up. Most constants are OSV kinds that pair a name with an id pattern. GHSA and MSRC
 * use their own implementation, and the BSI CSAF kind has no pattern. Created kinds get an OSV
 * entry factory for the OSV implementation and a general one otherwise.
 */
package com.meltelin.mirror.contents.store;

import com.meltelin.mirror.contents.advisory.AdvisoryEntry;
import com.meltelin.mirror.contents.advisory.GeneralAdvisorEntry;
import com.meltelin.mirror.contents.advisory.GhsaAdvisorEntry;
import com.meltelin.mirror.contents.advisory.MsrcAdvisorEntry;
import com.meltelin.mirror.contents.advisory.OsvAdvisorEntry;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The advisory kinds. OSV advisories are named by the prefix of their ids ("DSA", "GHSA", ...); a
 * CSAF advisory kind is named by the publisher namespace of its documents.
 */
public class AdvisoryTypeStore extends ContentIdentifierStore<AdvisoryTypeIdentifier<?>> {

    /**
     * Must be declared before the constants. Static fields initialise in order, and each register
     * call below adds to INSTANCE, which would otherwise still be null.
     */
    private static final AdvisoryTypeStore INSTANCE = new AdvisoryTypeStore();

    /**
     * Also declared before the osv constants, which pass it as their implementation. Declared
     * later, it would still be null when they are built.
     */
    private static final String OSV = ContentImplementationType.OSV.getKey();

    /**
     * GHSA is registered twice: here with its own implementation, and below as an OSV kind. A
     * lookup by name with a null implementation returns the first registered, which is this one.
     */
    public static final AdvisoryTypeIdentifier<GhsaAdvisorEntry> GHSA = register("GHSA", "GHSA", "GHSA(-[23456789cfghjmpqrvwx]{4}){3}", GhsaAdvisorEntry::new);
    public static final AdvisoryTypeIdentifier<MsrcAdvisorEntry> MSRC = register("MSRC", "MSRC", "(CVE-\\d{4}-\\d+|ADV\\d+)", MsrcAdvisorEntry::new);
    /**
     * With a null pattern, patternMatchesId is false for every id of this kind.
     */
    public static final AdvisoryTypeIdentifier<GeneralAdvisorEntry> CSAF_BSI = register("https://www.bsi.bund.de", ContentImplementationType.CSAF.getKey(), null, GeneralAdvisorEntry::new);

    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_GHSA = osv("GHSA", "GHSA(-[23456789cfghjmpqrvwx]{4}){3}");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_CVE = osv("CVE", "CVE-\\d{4}-\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_OSV = osv("OSV", "OSV-\\d{4}-\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_ASB_A = osv("ASB-A", "ASB-A-\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_PUB_A = osv("PUB-A", "PUB-A-\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_ALSA = osv("ALSA", "ALSA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_ALBA = osv("ALBA", "ALBA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_ALEA = osv("ALEA", "ALEA-\\d{4}:\\d+");
    /**
     * The optional trailing group accepts ids with or without a second number, for example
     * DSA-5000 and DSA-5000-1.
     */
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_DSA = osv("DSA", "DSA-\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_DLA = osv("DLA", "DLA-\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_DTSA = osv("DTSA", "DTSA-\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_RLSA = osv("RLSA", "RLSA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_RXSA = osv("RXSA", "RXSA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_SUSE_SU = osv("SUSE-SU", "SUSE-SU-\\d{4}:\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_SUSE_RU = osv("SUSE-RU", "SUSE-RU-\\d{4}:\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_SUSE_FU = osv("SUSE-FU", "SUSE-FU-\\d{4}:\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_SUSE_OU = osv("SUSE-OU", "SUSE-OU-\\d{4}:\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_OPENSUSE_SU = osv("openSUSE-SU", "openSUSE-SU-\\d{4}:\\d+(-\\d+)?");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_RHSA = osv("RHSA", "RHSA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_RHBA = osv("RHBA", "RHBA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_RHEA = osv("RHEA", "RHEA-\\d{4}:\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_PSF = osv("PSF", "PSF-\\d{4}-\\d+");
    public static final AdvisoryTypeIdentifier<OsvAdvisorEntry> OSV_PSF_CVE = osv("PSF-CVE", "PSF-CVE-\\d{4}-\\d+");

    private static <T extends AdvisoryEntry> AdvisoryTypeIdentifier<T> register(String name, String implementation, String idRegex, Supplier<T> factory) {
        // A null regex yields a null pattern instead of being passed to Pattern.compile.
        final AdvisoryTypeIdentifier<T> identifier = new AdvisoryTypeIdentifier<>(name, implementation,
                idRegex == null ? null : Pattern.compile(idRegex), factory);
        INSTANCE.register(identifier);
        return identifier;
    }

    private static AdvisoryTypeIdentifier<OsvAdvisorEntry> osv(String name, String idRegex) {
        return register(name, OSV, idRegex, OsvAdvisorEntry::new);
    }

    public static AdvisoryTypeStore get() {
        return INSTANCE;
    }

    /**
     * @return the advisory kinds represented by OSV documents
     */
    public List<AdvisoryTypeIdentifier<?>> osvValues() {
        // Filters the copy returned by values(), so the list is a snapshot. It includes OSV kinds
        // created by lookups before this call.
        return values().stream().filter(identifier -> OSV.equals(identifier.getImplementation())).collect(Collectors.toList());
    }

    @Override
    protected AdvisoryTypeIdentifier<?> createIdentifier(String name, String implementation) {
        // Created kinds have no id pattern, so no id is ever matched to them by pattern.
        return new AdvisoryTypeIdentifier<>(name, implementation, null,
                OSV.equals(implementation) ? OsvAdvisorEntry::new : GeneralAdvisorEntry::new);
    }
}
