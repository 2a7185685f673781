/*
 * Keeps one shared store of other content kinds, with CWE registered when the class loads under
 * the id pattern CWE- followed by digits.
 */
package com.meltelin.mirror.contents.store;

import java.util.regex.Pattern;

/**
 * Other content referenced by entries, for example the CWE ids that advisories name.
 */
public class OtherTypeStore extends ContentIdentifierStore<OtherTypeIdentifier> {

    /**
     * Declared before CWE because static fields initialize in textual order, and registering CWE
     * needs this instance.
     */
    private static final OtherTypeStore INSTANCE = new OtherTypeStore();

    public static final OtherTypeIdentifier CWE = INSTANCE.register(new OtherTypeIdentifier("CWE", "CWE", Pattern.compile("CWE-\\d+"), null));

    public static OtherTypeStore get() {
        return INSTANCE;
    }

    @Override
    protected OtherTypeIdentifier createIdentifier(String name, String implementation) {
        // Identifiers made here carry neither an id pattern nor a factory, so getFactory returns
        // null for them.
        return new OtherTypeIdentifier(name, implementation, null, null);
    }
}
