package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.version.curation.VersionContext;

/**
 * A parsed version (with an optional update, as CPEs carry it) that orders against other versions.
 * {@link #of(String)} parses with {@link CommonPartsVersionImpl}, the implementation used to match
 * versions against vulnerable ranges.
 */
public interface Version extends Comparable<Version> {

    /**
     * @return the version string as given
     */
    String getVersion();

    /**
     * @return the update string as given; may be null
     */
    String getUpdate();

    /**
     * Parses a version without update and without context.
     *
     * @param version the version string
     * @return the parsed version, null when no version is given
     */
    static Version of(String version) {
        // The single-argument form parses with CommonPartsVersionImpl, while matchesVersionOf
        // parses check versions and limits with AllCategorizedPartsVersionImpl.
        return of(version, null, VersionContext.EMPTY, CommonPartsVersionImpl::new);
    }

    /**
     * Passes a null update, so a null version here always gives null.
     */
    static <T extends Version> T of(String version, VersionContext context, VersionConstructor<T> constructor) {
        return of(version, null, context, constructor);
    }

    /**
     * Returns null when neither version nor update is given, and when the constructor fails on the
     * input; callers treat such a version as one that could not be built.
     */
    static <T extends Version> T of(String version, String update, VersionContext context, VersionConstructor<T> constructor) {
        if (version == null && update == null) {
            return null;
        }
        // Only runtime exceptions are caught. create declares no checked ones, so any parse
        // failure of an implementation ends as null.
        try {
            return constructor.create(version, update, context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Versions are equal when neither orders before the other.
     */
    default boolean equals(Version other) {
        // This overloads Object.equals rather than overriding it, so hashCode, hash-based
        // collections and equals(Object) calls ignore it.
        return other != null && compareTo(other) == 0;
    }

    default boolean before(Version other) {
        return compareTo(other) < 0;
    }

    default boolean beforeOrEqual(Version other) {
        return compareTo(other) <= 0;
    }

    default boolean after(Version other) {
        return compareTo(other) > 0;
    }

    default boolean afterOrEqual(Version other) {
        return compareTo(other) >= 0;
    }

    /**
     * Trims a version, update or range limit. Blank text, "*" (any) and "-" (none) carry no version
     * and give null.
     */
    default String normalizePart(String part) {
        if (part == null) {
            return null;
        }
        final String trimmed = part.trim();
        // For example, " 1.2 " gives "1.2" and " * " gives null.
        if (trimmed.isEmpty() || "*".equals(trimmed) || "-".equals(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * A version is empty when neither its version nor its update carries a version after
     * {@link #normalizePart(String)}.
     */
    default boolean isEmpty() {
        return normalizePart(getVersion()) == null && normalizePart(getUpdate()) == null;
    }

    default boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Checks this version against a vulnerable-software entry: an exact check version (and update)
     * or a range given by its limits. This plain form compares all parts;
     * {@link CommonPartsVersionImpl} refines it for versions written in different detail.
     *
     * @return true when this version equals the check version or lies within all given limits
     */
    default boolean matchesVersionOf(String checkVersion, String checkUpdate,
                                     String versionEndIncluding, String versionEndExcluding,
                                     String versionStartExcluding, String versionStartIncluding,
                                     VersionContext context) {
        // check is null when both parts normalize to null or parsing throws. Its static type is
        // Version, so equals(check) resolves to the ordering overload, not to Object.equals.
        final Version check = of(normalizePart(checkVersion), normalizePart(checkUpdate), context, AllCategorizedPartsVersionImpl::new);
        if (check != null && equals(check)) {
            return true;
        }

        // A limit that fails to parse also becomes null and is then treated as absent.
        final Version endIncluding = of(normalizePart(versionEndIncluding), context, AllCategorizedPartsVersionImpl::new);
        final Version endExcluding = of(normalizePart(versionEndExcluding), context, AllCategorizedPartsVersionImpl::new);
        final Version startExcluding = of(normalizePart(versionStartExcluding), context, AllCategorizedPartsVersionImpl::new);
        final Version startIncluding = of(normalizePart(versionStartIncluding), context, AllCategorizedPartsVersionImpl::new);

        // check is also null when its text failed to parse, and then every version matches.
        if (endIncluding == null && endExcluding == null && startExcluding == null && startIncluding == null) {
            // without limits only the check version decides
            return check == null;
        }

        // Every given limit must hold, compared by this version's compareTo. With start-including
        // 1.0 and end-excluding 2.0, 1.5 matches and 2.0 does not.
        return (endIncluding == null || beforeOrEqual(endIncluding))
                && (endExcluding == null || before(endExcluding))
                && (startExcluding == null || after(startExcluding))
                && (startIncluding == null || afterOrEqual(startIncluding));
    }
}
