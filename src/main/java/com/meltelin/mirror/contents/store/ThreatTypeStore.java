/*
 * Keeps one shared store of threat content kinds. CWE and CAPEC are registered when the class
 * loads, each with an id pattern and a factory for its entry class. Any other identifier the base
 * store asks for is built by createIdentifier, which picks a blank-entry factory from the
 * implementation key alone.
 */
package com.meltelin.mirror.contents.store;

import com.meltelin.mirror.contents.attack.pattern.CapecEntry;
import com.meltelin.mirror.contents.attack.pattern.GeneralAttackPattern;
import com.meltelin.mirror.contents.threat.Threat;
import com.meltelin.mirror.contents.weakness.CweEntry;
import com.meltelin.mirror.contents.weakness.Weakness;

import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The threat content kinds: weaknesses (CWE), attack patterns (CAPEC and others) and threats.
 */
public class ThreatTypeStore extends ContentIdentifierStore<ThreatTypeIdentifier<?>> {

    /**
     * Must stay above CWE and CAPEC, since static fields initialize in textual order and add runs
     * on this instance.
     */
    private static final ThreatTypeStore INSTANCE = new ThreatTypeStore();

    public static final ThreatTypeIdentifier<CweEntry> CWE = INSTANCE.add("CWE", ContentImplementationType.WEAKNESS, "CWE-\\d+", CweEntry::new);
    public static final ThreatTypeIdentifier<CapecEntry> CAPEC = INSTANCE.add("CAPEC", ContentImplementationType.ATTACK_PATTERN, "CAPEC-\\d+", CapecEntry::new);

    /**
     * Builds the identifier from the implementation's key and the compiled regex, registers it,
     * and returns that same instance so the constants hold the registered object.
     */
    private <T> ThreatTypeIdentifier<T> add(String name, ContentImplementationType implementation, String idRegex, Supplier<T> factory) {
        final ThreatTypeIdentifier<T> identifier = new ThreatTypeIdentifier<>(name, implementation.getKey(), Pattern.compile(idRegex), factory);
        register(identifier);
        return identifier;
    }

    public static ThreatTypeStore get() {
        return INSTANCE;
    }

    /**
     * The factory follows the implementation: attack patterns, weaknesses or threats.
     */
    @Override
    protected ThreatTypeIdentifier<?> createIdentifier(String name, String implementation) {
        // The checks run in order: attack pattern, then weakness, then threat. An implementation
        // matching none of them gets a null factory, and every identifier made here has a null id
        // pattern.
        final Supplier<?> factory = ContentImplementationType.ATTACK_PATTERN.matches(implementation) ? GeneralAttackPattern::new
                : ContentImplementationType.WEAKNESS.matches(implementation) ? Weakness::new
                : ContentImplementationType.THREAT.matches(implementation) ? Threat::new : null;
        return new ThreatTypeIdentifier<>(name, implementation, null, factory);
    }
}
