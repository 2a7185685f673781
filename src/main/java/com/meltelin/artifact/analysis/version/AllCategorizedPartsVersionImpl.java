/*
 * Splits a raw version and an optional update into up to six categorized tokens (spec, semver,
 * build, other, modifier, after-all part) and orders versions by comparing those slots in a fixed
 * priority. The constructor first looks up curated extractors for the combined version string and
 * context. If the first extractor yields parts directly, those parts are used. Otherwise the
 * tokenizer's output is dealt into slots left to right and then rebalanced by several shift rules.
 * Every matched extractor then applies its second step before the slots are copied into final
 * fields, which compareTo and the toString methods read.
 */
package com.meltelin.artifact.analysis.version;

import com.meltelin.artifact.analysis.version.curation.ConditionalCuratedVersionPartsExtractor;
import com.meltelin.artifact.analysis.version.curation.ConditionalCuratedVersionPartsExtractorCollection;
import com.meltelin.artifact.analysis.version.curation.ExtractedCuratedVersionParts;
import com.meltelin.artifact.analysis.version.curation.VersionContext;
import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;
import com.meltelin.artifact.analysis.version.token.VersionTokenizer;
import com.meltelin.artifact.analysis.vulnerability.enrichment.VersionComparator;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AllCategorizedPartsVersionImpl implements Version {

    protected final String rawVersion;
    protected final String rawUpdate;

    /**
     * Specification version.
     */
    protected final VersionToken specVersion;

    /**
     * SemVer version.
     */
    protected final VersionToken semVersion;

    /**
     * Build version. If the semver part consists of 4 segments, the 4th segment is stored with this token.
     */
    protected final VersionToken buildVersion;

    /**
     * Other version parts that do not fit into the other parts.
     */
    protected final VersionToken otherVersionPart;

    /**
     * The version modifier, like alpha, beta or early access. Only the first modifier found is stored here.
     */
    protected final VersionToken versionModifier;

    /**
     * The part following the version modifier (e.g. the add on), like ESR, LTSC...
     */
    protected final VersionToken afterAllPart;

    /**
     * Only subclasses call this directly; the public entry point without an update is the
     * two-argument constructor below.
     */
    protected AllCategorizedPartsVersionImpl(String version, String update, VersionContext versionContext) {
        this.rawVersion = version;
        this.rawUpdate = update;

        // The combined string is used only for extractor lookup and the first step; the plain
        // tokenization path further down receives version and update separately.
        String effectiveVersion = VersionTokenizer.buildEffectiveVersionString(version, update);
        
        List<ConditionalCuratedVersionPartsExtractor> conditionalCuratedVersionPartsExtractors = ConditionalCuratedVersionPartsExtractorCollection.findExtractors(effectiveVersion, versionContext);
        // Only the first matching extractor runs the first step, but every matching extractor runs
        // the second step after the slots are filled.
        Optional<ConditionalCuratedVersionPartsExtractor> conditionalCuratedVersionPartsExtractor = conditionalCuratedVersionPartsExtractors
                .stream().findFirst();
        
        // An empty result means no curated parts, and the default tokenizing path runs on the raw
        // version and update.
        Optional<ExtractedCuratedVersionParts> result = ConditionalCuratedVersionPartsExtractorCollection.applyFirstStep(conditionalCuratedVersionPartsExtractor, effectiveVersion, versionContext);

        boolean isCurratedResultExistingInLeft = result.isPresent();
        // A preprocessor-type result supplies only a rewritten string to tokenize, not finished
        // parts, so it still goes through the default slot assignment below.
        boolean hasCurratedResultAddedPreprocessedVersion = isCurratedResultExistingInLeft && result.get().isPreprocessorType();

        final ExtractedCuratedVersionParts effectiveResult;
        if (isCurratedResultExistingInLeft && !hasCurratedResultAddedPreprocessedVersion) {
            effectiveResult = result.get();
        } else {
            // either no result or preprocessing result -> proceed with tokenization

            // check for preprocessing version first, otherwise use version string
            List<VersionToken> tokens;
            if (hasCurratedResultAddedPreprocessedVersion) {
                tokens = VersionTokenizer.tokenize(result.get().getPreprocessedVersionToBeTokenized());
            } else {
                tokens = VersionTokenizer.tokenize(version, update);
            }

            // continue with default parser
            effectiveResult = new ExtractedCuratedVersionParts();

            // for the filtering we want to check on how many string parts we have
            boolean containsThreeOrMoreStringVersionParts = tokens.stream()
                    .filter(t -> t.getType() == VersionTokenType.STRING && t.isComparableByString())
                    .count() >= 3;

            // separate tokens into spec and build accordingly
            for (int i = 0; i < tokens.size(); i++) {
                VersionToken token = tokens.get(i);

                // if the version begins with a single letter like "r34", "b35", "a37", we ignore the letter
                if (i == 0 && token.getType() == VersionTokenType.STRING && token.getValue().length() == 1) {
                    // Only index 0 is checked, so a one-character STRING token later in the list
                    // is kept. The three-or-more count above was taken before this skip, so a
                    // dropped leading letter still counts toward it.
                    continue;
                }

                // Modifier tokens never occupy a numeric slot. Only the first one is stored and
                // any later ones are discarded by the continue below.
                if (token.getType() == VersionTokenType.VERSION_MODIFIER) {
                    if (effectiveResult.getVersionModifier() == null) {
                        effectiveResult.setVersionModifier(token);
                    }
                    continue;
                }

                // Tokens that are not comparable by string are dropped outright and take no slot.
                if (!token.isComparableByString()) {
                    continue;
                }

                // with three or more string parts, string tokens are skipped
                if (containsThreeOrMoreStringVersionParts && token.getType() == VersionTokenType.STRING) {
                    // This applies to every STRING token, so with three or more such tokens only
                    // non-STRING tokens reach the slots.
                    continue;
                }

                // The first surviving token after a modifier goes to the after-all part whatever
                // its type. Remaining tokens fill spec, sem, build and other in that order, and
                // anything beyond the fifth slot is silently dropped.
                if (effectiveResult.getVersionModifier() != null && effectiveResult.getAfterAllPart() == null) {
                    effectiveResult.setAfterAllPart(token);
                } else if (effectiveResult.getSpecVersion() == null) {
                    effectiveResult.setSpecVersion(token);
                } else if (effectiveResult.getSemVersion() == null) {
                    effectiveResult.setSemVersion(token);
                } else if (effectiveResult.getBuildVersion() == null) {
                    effectiveResult.setBuildVersion(token);
                } else if (effectiveResult.getOtherVersionPart() == null) {
                    effectiveResult.setOtherVersionPart(token);
                }
            }

            // a numeric or date-based first part is treated as semver part rather than spec version
            if (effectiveResult.getOtherVersionPart() == null
                    && effectiveResult.getSpecVersion() != null
                    && (effectiveResult.getSpecVersion().getType() == VersionTokenType.NUMBER_OR_SEMVER
                    || effectiveResult.getSpecVersion().getType() == VersionTokenType.DATE)
            ) {
                // shift everything to the right
                effectiveResult.setOtherVersionPart(effectiveResult.getBuildVersion());
                // Only done when the other slot is free, so the shift loses nothing. Slots are
                // copied right to left (build into other first) so each value is moved before its
                // source is overwritten, leaving spec empty.
                effectiveResult.setBuildVersion(effectiveResult.getSemVersion());
                effectiveResult.setSemVersion(effectiveResult.getSpecVersion());
                effectiveResult.setSpecVersion(null);
            }

            // The threshold is 8 characters. For example, a STRING or DATE build token of that
            // length is demoted, while a NUMBER_OR_SEMVER build token of any length stays.
            if (effectiveResult.getOtherVersionPart() == null
                    && effectiveResult.getBuildVersion() != null
                    && effectiveResult.getBuildVersion().getValue().length() >= 8
                    && effectiveResult.getBuildVersion().getType() != VersionTokenType.NUMBER_OR_SEMVER) {
                // a long non-numeric build part is assumed to be less important -> move it to the other part
                effectiveResult.setOtherVersionPart(effectiveResult.getBuildVersion());
                // Clearing build here lets the four-segment split below refill it from the semver.
                effectiveResult.setBuildVersion(null);
            }

            // split semver if required (buildVersion part)
            if (effectiveResult.getBuildVersion() == null
                    && effectiveResult.getSemVersion() != null
                    && effectiveResult.getSemVersion().getValue().split("\\.").length == 4) {
                // make part a build version
                String[] parts = effectiveResult.getSemVersion().getValue().split("\\.");
                effectiveResult.setBuildVersion(
                        new VersionToken(parts[3], VersionTokenType.NUMBER_OR_SEMVER));
                effectiveResult.setSemVersion(
                        new VersionToken(StringUtils.join(parts, ".", 0, 3), VersionTokenType.NUMBER_OR_SEMVER));
            }

            // A dotless semver is replaced by the first dotted token found in spec, build, then
            // other. The old semver value is discarded, not moved, and the donor slot is cleared.
            if (effectiveResult.getSemVersion() != null && !effectiveResult.getSemVersion().getValue().contains(".")) {
                if (effectiveResult.getSpecVersion() != null && effectiveResult.getSpecVersion().getValue().contains(".")) {
                    effectiveResult.setSemVersion(effectiveResult.getSpecVersion());
                    effectiveResult.setSpecVersion(null);
                } else if (effectiveResult.getBuildVersion() != null && effectiveResult.getBuildVersion().getValue().contains(".")) {
                    effectiveResult.setSemVersion(effectiveResult.getBuildVersion());
                    effectiveResult.setBuildVersion(null);
                } else if (effectiveResult.getOtherVersionPart() != null && effectiveResult.getOtherVersionPart().getValue().contains(".")) {
                    effectiveResult.setSemVersion(effectiveResult.getOtherVersionPart());
                    effectiveResult.setOtherVersionPart(null);
                }
            }
        }

        // The second step runs for all matched extractors, in list order, even when the first step
        // supplied the parts directly.
        for (ConditionalCuratedVersionPartsExtractor curratedVersionExtractor : conditionalCuratedVersionPartsExtractors) {
            curratedVersionExtractor.applySecondStep(effectiveResult);
        }

        // Fields are copied only after all second steps, so extractor adjustments are reflected
        // here and the instance is immutable afterwards.
        specVersion = effectiveResult.getSpecVersion();
        semVersion = effectiveResult.getSemVersion();
        buildVersion = effectiveResult.getBuildVersion();
        versionModifier = effectiveResult.getVersionModifier();
        otherVersionPart = effectiveResult.getOtherVersionPart();
        afterAllPart = effectiveResult.getAfterAllPart();
    }

    public AllCategorizedPartsVersionImpl(String version, VersionContext versionContext) {
        this(version, null, versionContext);
    }

    @Override
    public int compareTo(Version o) {
        // Any Version that is not this class or a subclass ranks below this one, so the comparison
        // is not symmetric across implementations.
        if (!(o instanceof AllCategorizedPartsVersionImpl)) {
            return +1;
        }

        // The cast selects the typed overload below; subclasses such as CommonPartsVersionImpl
        // also land here unless they override this method.
        return compareTo((AllCategorizedPartsVersionImpl) o);
    }

    /**
     * Implements a quick comparison of versions. Obtains the integer comparison result between this and
     * other version.
     *
     * @param o other version
     * @return Returns an integer comparison result.
     */
    public int compareTo(AllCategorizedPartsVersionImpl o) {
        if (o == null) {
            return +1;
        }

        int result;
        // Priority is spec, sem, build, other, then modifier, then after-all part. A modifier
        // decides only when all four numeric slots tie.
        result = compareByPart(specVersion, o.specVersion);
        if (result == 0) result = compareByPart(semVersion, o.semVersion);
        if (result == 0) result = compareByPart(buildVersion, o.buildVersion);
        if (result == 0) result = compareByPart(otherVersionPart, o.otherVersionPart);

        if (result == 0) result = compareByPart(versionModifier, o.versionModifier);
        if (result == 0) result = compareByPart(afterAllPart, o.afterAllPart);

        return result;
    }

    private int compareByPart(VersionToken o1, VersionToken o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }

        if (o1 == null || o2 == null) {
            // When just one side is missing, it is replaced by a neutral token of the present
            // side's type. For example, semver "1.2" against a missing semver is compared with
            // "0".
            VersionToken nonNull = ObjectUtils.firstNonNull(o1, o2);
            // assign type specific "neutral" version token
            VersionToken defaultValue;
            switch (nonNull.getType()) {
                case NUMBER_OR_SEMVER:
                    defaultValue = DEFAULT_NUMBER_OR_SEMVER;
                    break;
                case DATE:
                    defaultValue = DEFAULT_DATE;
                    break;
                case STRING:
                    defaultValue = DEFAULT_STRING;
                    break;
                case VERSION_MODIFIER:
                    defaultValue = DEFAULT_VERSION_MODIFIER;
                    break;
                default:
                    // Only the four listed types have a neutral value; any other type fails here.
                    throw new IllegalStateException("Unknown version token type: " + nonNull.getType());
            }
            if (o1 == null) {
                o1 = defaultValue;
            } else {
                o2 = defaultValue;
            }
        }

        boolean is1VersionModifier = o1.getType() == VersionTokenType.VERSION_MODIFIER;
        boolean is2VersionModifier = o2.getType() == VersionTokenType.VERSION_MODIFIER;

        if (is1VersionModifier && is2VersionModifier) {
            return VersionToken.VERSION_MODIFIER_COMPARATOR.compare(o1, o2);
        } else if (is1VersionModifier || is2VersionModifier) {
            // A modifier on one side only ranks that side higher, whatever the token values are.
            return is1VersionModifier ? +1 : -1;
        }

        // If either side is letters-only, plain String.compareTo decides; otherwise the version
        // comparator orders the values.
        if (o1.isLettersOnly() || o2.isLettersOnly()) {
            return o1.getValue().compareTo(o2.getValue());
        }
        return VersionComparator.INSTANCE.compare(o1.getValue(), o2.getValue());
    }

    private static final VersionToken DEFAULT_NUMBER_OR_SEMVER = new VersionToken("0", VersionTokenType.NUMBER_OR_SEMVER);
    private static final VersionToken DEFAULT_DATE = new VersionToken("00000000", VersionTokenType.DATE);
    /**
     * The NUL character is the lowest char value, so in a lexical comparison this default sorts
     * before any value that starts with another character.
     */
    private static final VersionToken DEFAULT_STRING = new VersionToken("\0", VersionTokenType.STRING);
    private static final VersionToken DEFAULT_VERSION_MODIFIER = new VersionToken(
            VersionModifier.NEUTRAL_TOKEN.getValue(), VersionTokenType.VERSION_MODIFIER);

    @Override
    public String getVersion() {
        return rawVersion;
    }

    @Override
    public String getUpdate() {
        return rawUpdate;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Version) && this.equals((Version) obj);
    }

    public VersionToken getSpecVersion() {
        return specVersion;
    }

    public VersionToken getSemVersion() {
        return semVersion;
    }

    public VersionToken getBuildVersion() {
        return buildVersion;
    }

    public VersionToken getOtherVersionPart() {
        return otherVersionPart;
    }

    public VersionToken getVersionModifier() {
        return versionModifier;
    }

    public VersionToken getAfterAllPart() {
        return afterAllPart;
    }

    /**
     * Produces the shape "<spec>-<sem> [<build>-<other>]" from each token's string form, omitting
     * empty parts. The final trim drops the leading space of " [" when spec and sem are both
     * absent.
     */
    public String toStringPreModifierPart() {
        StringBuilder sb = new StringBuilder();
        if (nonNullAndNotEmpty(specVersion)) {
            sb.append(specVersion);
        }
        if (nonNullAndNotEmpty(semVersion)) {
            if (sb.length() > 0) {
                sb.append("-");
            }
            sb.append(semVersion);
        }
        if (nonNullAndNotEmpty(buildVersion) || nonNullAndNotEmpty(otherVersionPart)) {
            sb.append(" [");
            if (nonNullAndNotEmpty(buildVersion)) {
                sb.append(buildVersion);
            }
            if (nonNullAndNotEmpty(otherVersionPart)) {
                if (nonNullAndNotEmpty(buildVersion)) {
                    sb.append("-");
                }
                sb.append(otherVersionPart);
            }
            sb.append("]");
        }
        return sb.toString().trim();
    }

    public String toStringModifierPart() {
        StringBuilder sb = new StringBuilder();
        if (nonNullAndNotEmpty(versionModifier)
                && versionModifier != VersionModifier.NEUTRAL_TOKEN) {
            sb.append("(").append(versionModifier).append(")");
        }
        if (nonNullAndNotEmpty(afterAllPart)) {
            sb.append(" ").append(afterAllPart);
        }
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        // The trim removes the joining space when either half is empty.
        return (toStringPreModifierPart() + " " + toStringModifierPart()).trim();
    }

    private static boolean nonNullAndNotEmpty(VersionToken t) {
        // A token counts as present only when its value has text, so a token holding an empty or
        // blank value is skipped like null.
        return t != null && com.meltelin.artifact.analysis.utils.StringUtils.hasText(t.getValue());
    }
}
