/*
 * Reuses the parent's parsing into categorized slots but compares two versions only on the slots
 * both sides have filled, so parts present on one side alone never decide the order. Any other
 * Version implementation is re-parsed from its raw version and update with an empty context before
 * comparing. matchesVersionOf decides whether this version matches a check version and update, or
 * falls inside start/end bounds. For exclusive bounds it uses part counts to choose between a
 * strict and a non-strict check.
 */
package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.curation.VersionContext;
import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;
import com.meltelin.artifact.analysis.vulnerability.enrichment.VersionComparator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CommonPartsVersionImpl extends AllCategorizedPartsVersionImpl {

    public CommonPartsVersionImpl(String version, String update, VersionContext versionContext) {
        super(version, update, versionContext);
    }

    public CommonPartsVersionImpl(String version, VersionContext versionContext) {
        this(version, null, versionContext);
    }

    /**
     * These package-private constructors fix the context to EMPTY; compareTo(Version) uses one of
     * them to re-parse foreign versions.
     */
    CommonPartsVersionImpl(String version, String update) {
        super(version, update, VersionContext.EMPTY);
    }

    CommonPartsVersionImpl(String version) {
        this(version, null, VersionContext.EMPTY);
    }

    /**
     * Unlike the parent, the modifier is compared before the other part. The first non-zero result
     * among the shared slots wins. For example, if only this version has a build token, the build
     * slot is ignored entirely.
     */
    public int compareTo(CommonPartsVersionImpl o) {
        if (o == null) {
            return +1;
        }

        VersionTokenComparison specVersionResult = new VersionTokenComparison(specVersion, o.specVersion);
        VersionTokenComparison semVerResult = new VersionTokenComparison(semVersion, o.semVersion);
        VersionTokenComparison buildVersionResult = new VersionTokenComparison(buildVersion, o.buildVersion);
        VersionTokenComparison versionModifierResult = new VersionTokenComparison(versionModifier, o.versionModifier);
        VersionTokenComparison otherVersionPartResult = new VersionTokenComparison(otherVersionPart, o.otherVersionPart);
        VersionTokenComparison afterAllPartResult = new VersionTokenComparison(afterAllPart, o.afterAllPart);

        List<VersionTokenComparison> nonEmptyParts = VersionTokenComparison.getAllPartsWhereBothAreNonEmpty(
                specVersionResult,
                semVerResult,
                buildVersionResult,
                versionModifierResult,
                otherVersionPartResult,
                afterAllPartResult
        );

        // With no slot filled on both sides, for instance one version having only spec and the
        // other only semver, the two count as equal.
        if (nonEmptyParts.isEmpty()) {
            return 0;
        }

        for (VersionTokenComparison part : nonEmptyParts) {
            if (part.getResult() != 0) {
                return part.getResult();
            }
        }
        return 0;
    }

    /**
     * Static because it is called from the static nested comparison class. It uses the
     * common-parts variants of the modifier and version comparators instead of the parent's.
     */
    private static int compareByPart(VersionToken o1, VersionToken o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }

        boolean is1VersionModifier = o1.getType() == VersionTokenType.VERSION_MODIFIER;
        boolean is2VersionModifier = o2.getType() == VersionTokenType.VERSION_MODIFIER;

        if (is1VersionModifier && is2VersionModifier) {
            return VersionToken.VERSION_MODIFIER_COMPARATOR_COMMON_PARTS.compare(o1, o2);
        } else if (is1VersionModifier || is2VersionModifier) {
            return is1VersionModifier ? +1 : -1;
        }

        if (o1.isLettersOnly() || o2.isLettersOnly()) {
            return o1.getValue().compareTo(o2.getValue());
        }
        return VersionComparator.INSTANCE_COMMON_PARTS.compare(o1.getValue(), o2.getValue());
    }

    /**
     * Returns 0 to 6, the number of non-empty slots.
     */
    public int getPartsCount() {
        return countParts(specVersion, semVersion, buildVersion, versionModifier, otherVersionPart, afterAllPart);
    }

    public int getSemVerPartsCount() {
        // Returns the dot-separated segment count plus one, for example 4 for "1.2.3". It returns
        // 0 when the semver is absent or empty.
        return (semVersion == null || StringUtils.isEmpty(semVersion.getValue())) ? 0 : semVersion.getValue().split("\\.").length + 1;
    }

    /**
     * Obtains the number of sub tokens of the version modifier.
     *
     * @return the sub token count of the modifier, 0 if there is no modifier
     */
    public int getModifierPartsCount() {
        if (versionModifier == null) {
            return 0;
        }
        // Delegates to the token's own sub-token count; 0 means no modifier at all.
        return versionModifier.getSubTokenCount();
    }

    private int countParts(VersionToken... tokens) {
        int count = 0;
        for (VersionToken token : tokens) {
            if (!VersionToken.isEmpty(token)) {
                count += 1;
            }
        }
        return count;
    }

    @Override
    public int compareTo(Version o) {
        if (o == null) {
            return +1;
        }

        if (o instanceof CommonPartsVersionImpl) {
            return compareTo((CommonPartsVersionImpl) o);
        }

        // Only the raw version and update are carried over, so any context the other version was
        // built with is replaced by EMPTY.
        return compareTo(new CommonPartsVersionImpl(o.getVersion(), o.getUpdate()));
    }

    /**
     * Checks whether a version is within the expected range as defined by parameters.
     *
     * @param checkVersion            version to be checked (and compared against range)
     * @param checkUpdate             update to be checked (the range will be adjusted to match the update)
     * @param versionEndIncluding     upper end of range
     * @param versionEndExcluding     upper end of range (excluding)
     * @param versionStartExcluding   lower end of range (excluding)
     * @param versionStartIncluding   lower end of range
     * @param context                 version context
     * @return Boolean value for match status
     */
    @Override
    public boolean matchesVersionOf(String checkVersion, String checkUpdate,
                                    String versionEndIncluding, String versionEndExcluding,
                                    String versionStartExcluding, String versionStartIncluding,
                                    VersionContext context) {
        // treat * and - version without update as matching with "everything"
        if (getVersion() != null && getUpdate() == null && ("*".equals(getVersion()) || "-".equals(getVersion()))) {
            // A bare "*" or "-" with no update matches every check and every range.
            return true;
        }
        
        // if checkVersion is empty and this version present then exit
        if ("-".equals(checkVersion)) {
            // A "-" check version means "no version", so a concrete own version cannot match it.
            // The update check below runs only when the check version is not "-".
            if (StringUtils.hasText(getVersion()) && !"*".equals(getVersion()) && !"-".equals(getVersion())) {
                return false;
            }
        // if checkUpdate is empty and this update present then exit
        } else if ("-".equals(checkUpdate)) {
            if (StringUtils.hasText(getUpdate()) && !"*".equals(getUpdate()) && !"-".equals(getUpdate())) {
                return false;
            }
        }
        
        // Later steps treat a null from normalizePart as absent.
        final String normalisedCheckVersion = normalizePart(checkVersion);
        final String normalisedCheckUpdate = normalizePart(checkUpdate);

        final boolean hasVsVersion = StringUtils.hasText(normalisedCheckVersion);
        
        // The check update is attached to range bounds only when there is no check version. For
        // example, bound B and update U become "B_U" through joinIfFirstNonNull.
        String normalizedCheckUpdateAppendixForRangeLimits = StringUtils.hasText(normalisedCheckUpdate) && !hasVsVersion ?
                normalisedCheckUpdate : null;
        
        // The check version is parsed with this same class so that equals and the range
        // comparisons below use common-part semantics.
        final Version vsVersion = Version.of(normalisedCheckVersion, normalisedCheckUpdate, context, CommonPartsVersionImpl::new);       
        
        // check a match for equals
        if (hasVsVersion && (vsVersion == null || vsVersion.equals(this))) {
            // A check version that Version.of turns into null also counts as a match here.
            return true;
        }
        
        // without a version of its own, no range checks are made
        if (normalizePart(getVersion()) == null) {
           // With no own version after normalizing, nothing can be compared, so it matches.
           return true;
        }

        final String normalisedVersionEndIncluding = joinIfFirstNonNull(normalizePart(versionEndIncluding), normalizedCheckUpdateAppendixForRangeLimits);
        final String normalisedVersionEndExcluding = joinIfFirstNonNull(normalizePart(versionEndExcluding), normalizedCheckUpdateAppendixForRangeLimits);
        final String normalisedVersionStartExcluding = joinIfFirstNonNull(normalizePart(versionStartExcluding), normalizedCheckUpdateAppendixForRangeLimits);
        final String normalisedVersionStartIncluding = joinIfFirstNonNull(normalizePart(versionStartIncluding), normalizedCheckUpdateAppendixForRangeLimits);
        
        // These counts are computed once and reused for both exclusive bounds.
        int partsCountThis = getPartsCount();
        int semVerPartsCountThis = getSemVerPartsCount();
        int modifierPartsCountThis = getModifierPartsCount();

        // if there is no parameter, but a version to match, false
        if (normalisedVersionEndIncluding == null && normalisedVersionEndExcluding == null
                && normalisedVersionStartExcluding == null && normalisedVersionStartIncluding == null) {
            // if the vs version is specified - we required match
            if (vsVersion != null && !vsVersion.isEmpty()) {
                // With no bounds at all, only the equality check above could have matched a
                // non-empty check version.
                return false;
            }
            return true;
        }

        // vsVersionStartExcluding
        CommonPartsVersionImpl vsVersionStartExcluding = Version.of(normalisedVersionStartExcluding, context, CommonPartsVersionImpl::new);
        // The strict after check is used only when this version has no more parts, semver segments
        // or modifier sub-tokens than the bound. A richer version can tie on shared slots yet
        // really differ. For example, semver 1.2 with a modifier against a bound of plain semver
        // 1.2 compares as 0, so afterOrEqual is used and it passes.
        if (vsVersionStartExcluding != null && vsVersionStartExcluding.isNotEmpty()) {
            int partsCountStartExcluding = vsVersionStartExcluding.getPartsCount();
            int semVerPartsCountStartExcluding = vsVersionStartExcluding.getSemVerPartsCount();
            int modifierPartsCountStartExcluding = vsVersionStartExcluding.getModifierPartsCount();
            if (partsCountThis <= partsCountStartExcluding && modifierPartsCountThis <= modifierPartsCountStartExcluding && semVerPartsCountThis <= semVerPartsCountStartExcluding) {
                if (!this.after(vsVersionStartExcluding)) {
                    return false;
                }
            } else if (!this.afterOrEqual(vsVersionStartExcluding)) {
                return false;
            }
        }

        // vsVersionEndExcluding
        CommonPartsVersionImpl vsVersionEndExcluding = Version.of(normalisedVersionEndExcluding, context, CommonPartsVersionImpl::new);
        // This mirrors the start-exclusive rule: a strict before check is used only when this
        // version has at least as many parts in every count as the bound.
        if (vsVersionEndExcluding != null && vsVersionEndExcluding.isNotEmpty()) {
            int partsCountEndExcluding = vsVersionEndExcluding.getPartsCount();
            int semVerPartsCountEndExcluding = vsVersionEndExcluding.getSemVerPartsCount();
            int modifierPartsCountEndExcluding = vsVersionEndExcluding.getModifierPartsCount();
            if (partsCountThis >= partsCountEndExcluding && modifierPartsCountThis >= modifierPartsCountEndExcluding && semVerPartsCountThis >= semVerPartsCountEndExcluding) {
                if (!this.before(vsVersionEndExcluding)) {
                    return false;
                }
            } else if (!this.beforeOrEqual(vsVersionEndExcluding)) {
                return false;
            }
        }

        // vsVersionStartIncluding
        Version vsVersionStartIncluding = Version.of(
                StringUtils.nonNull(normalisedVersionStartIncluding, normalisedVersionStartExcluding, normalisedCheckVersion),
                context, CommonPartsVersionImpl::new);
        // The inclusive start falls back to the exclusive start and then to the check version. An
        // exclusive start bound is therefore checked again inclusively here.
        if (vsVersionStartIncluding != null && vsVersionStartIncluding.isNotEmpty()) {
            if (!this.afterOrEqual(vsVersionStartIncluding)) {
                return false;
            }
        }

        // vsVersionEndIncluding
        Version vsVersionEndIncluding = Version.of(
                StringUtils.nonNull(normalisedVersionEndIncluding, normalisedVersionEndExcluding, normalisedCheckVersion),
                context, CommonPartsVersionImpl::new);
        // The inclusive end falls back the same way, to the exclusive end and then to the check
        // version.
        if (vsVersionEndIncluding != null && vsVersionEndIncluding.isNotEmpty()) {
            if (!this.beforeOrEqual(vsVersionEndIncluding)) {
                return false;
            }
        }

        // Reached only when every bound that was present has passed.
        return true;
    }

    private String joinIfFirstNonNull(String str1, String str2) {
        if (StringUtils.hasText(str1)) {
            // Example: "2.0" and "sp1" give "2.0_sp1". The result is null whenever the first
            // string has no text, even if the second does.
            return str1 + (StringUtils.hasText(str2) ? ("_" +str2) : "");
        }
        return null;
    }

    /**
     * Holds the emptiness of each side and the compare result, which is computed only when both
     * sides are non-empty and is 0 otherwise.
     */
    private static class VersionTokenComparison {
        private final boolean isNotEmpty1;
        private final boolean isNotEmpty2;
        private final int result;

        public VersionTokenComparison(VersionToken o1, VersionToken o2) {
            this.isNotEmpty1 = !VersionToken.isEmpty(o1);
            this.isNotEmpty2 = !VersionToken.isEmpty(o2);

            if (isBothNotEmpty()) {
                this.result = compareByPart(o1, o2);
            } else {
                this.result = 0;
            }
        }

        public boolean isNotEmpty1() {
            return isNotEmpty1;
        }

        public boolean isNotEmpty2() {
            return isNotEmpty2;
        }

        public int getResult() {
            return result;
        }

        public boolean isBothNotEmpty() {
            return isNotEmpty1 && isNotEmpty2;
        }

        /**
         * The filter keeps argument order, which sets the priority that compareTo walks.
         */
        public static List<VersionTokenComparison> getAllPartsWhereBothAreNonEmpty(VersionTokenComparison... versions) {
            return Arrays.stream(versions)
                    .filter(VersionTokenComparison::isBothNotEmpty)
                    .collect(Collectors.toList());
        }

        @Override
        public String toString() {
            return "VersionTokenComparison{" +
                    "isNotEmpty1=" + isNotEmpty1 +
                    ", isNotEmpty2=" + isNotEmpty2 +
                    ", result=" + result +
                    '}';
        }
    }
}
