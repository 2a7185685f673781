/*
 * Builds a version-parts extractor from one YAML mapping and applies it to version strings in two
 * steps. matches() first checks the optional context matcher, then requires the compiled pattern
 * to match the whole version string. applyFirstStep repeats those checks and then does one of two
 * things: if a preprocessor template is set, it returns one rewritten string; otherwise it expands
 * each segment template against the match and tokenizes the result. applySecondStep then runs the
 * post-processing functions in list order on the parts from the first step. A null result from the
 * first step passes through the second step unchanged.
 */
package com.meltelin.artifact.analysis.version.curation;

import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.version.curation.functions.CuratedVersionFunction;
import com.meltelin.artifact.analysis.version.token.VersionToken;
import com.meltelin.artifact.analysis.version.token.VersionTokenType;
import com.meltelin.artifact.analysis.version.token.VersionTokenizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which extracts the relevant parts of a version string and
 * generate {@link VersionToken}s from them.
 */
public class ConditionalCuratedVersionPartsExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(ConditionalCuratedVersionPartsExtractor.class);

    /**
     * Restricts the extractor to matching contexts; null accepts every context.
     */
    private final VersionContextMatcher matcher;
    /**
     * Null when the YAML pattern is missing or empty.
     */
    private final Pattern pattern;

    /**
     * The segment fields below are Matcher.replaceAll templates, so they may refer to capture
     * groups such as $1; a null template leaves that segment null.
     */
    private final String specVersion;
    private final String semVersion;

    private final String buildVersion;
    private final String versionModifier;
    private final String otherVersionPart;

    private final String afterAllPart;

    /**
     * When set, this template takes precedence and the six segment templates are not used in the
     * first step.
     */
    private final String preprocessingPattern;

    private final List<CuratedVersionFunction> postProcessingFunctions; // Functions applied to the extracted parts.

    public ConditionalCuratedVersionPartsExtractor(VersionContextMatcher matcher, String pattern, int patternFlags, String specVersion, String semVersion, String buildVersion, String versionModifier, String otherVersionPart, String afterAllPart, String preprocessingPattern, List<CuratedVersionFunction> postProcessingFunctions) {
        this.matcher = matcher;
        this.pattern = pattern == null ? null : Pattern.compile(pattern, patternFlags);
        this.specVersion = specVersion;
        this.semVersion = semVersion;
        this.buildVersion = buildVersion;
        this.versionModifier = versionModifier;
        this.otherVersionPart = otherVersionPart;
        this.afterAllPart = afterAllPart;
        this.preprocessingPattern = preprocessingPattern;
        this.postProcessingFunctions = postProcessingFunctions;
    }

    /**
     * ORs one flag per character, so "ix" gives CASE_INSENSITIVE | COMMENTS, repeated letters
     * change nothing and null gives 0. Any other character throws, which rejects the whole entry.
     */
    private static int parsePatternFlags(String patternFlagsString) {
        int patternFlags = 0;

        if (patternFlagsString != null) {
            for (char c : patternFlagsString.toCharArray()) {
                patternFlags |= switch (c) {
                    case 'u' -> Pattern.UNICODE_CASE;
                    case 'x' -> Pattern.COMMENTS;
                    case 'm' -> Pattern.MULTILINE;
                    case 's' -> Pattern.DOTALL;
                    case 'i' -> Pattern.CASE_INSENSITIVE;
                    default -> throw new IllegalArgumentException("Unknown pattern flag: " + c);
                };
            }
        }
        return patternFlags;
    }

    /**
     * Returns null if the context is rejected, the version or pattern is null, or the pattern does
     * not match the entire string.
     */
    public ExtractedCuratedVersionParts applyFirstStep(String version, VersionContext context) {
        // Check if the context matches before proceeding.
        if (matcher != null && !matcher.matches(context)) return null;

        // This local Matcher shadows the context-matcher field; from here on, the name refers to
        // the regex matcher.
        Matcher matcher = matcherForExtractorPattern(version);
        // matches() has to succeed before replaceAll is used, so each template replaces the whole
        // version; for example, pattern "([0-9]+)u([0-9]+)" with template "$1" turns "8u202" into
        // "8".
        if (matcher != null && matcher.matches()) {
            if (preprocessingPattern != null) {
                return new ExtractedCuratedVersionParts(applyPreprocessingPattern(matcher));
            }

            return new ExtractedCuratedVersionParts(
                    applySpecVersion(matcher),
                    applySemVersion(matcher),
                    applyBuildVersion(matcher),
                    applyVersionModifier(matcher),
                    applyOtherVersionPart(matcher),
                    applyAfterAllPart(matcher)
            );
        }
        return null;
    }

    /**
     * Each function mutates the same parts object, so a function sees what the earlier ones
     * changed.
     */
    public void applySecondStep(ExtractedCuratedVersionParts parts) {
        if(parts == null) return;
        for (CuratedVersionFunction function : postProcessingFunctions) {
            function.apply(parts);
        }
    }

    /**
     * Unlike applyFirstStep, an extractor without a pattern counts as matching any version once
     * the context is accepted.
     */
    public boolean matches(String version, VersionContext context) {
        // Check if the context matches before proceeding.
        if (matcher != null && !matcher.matches(context)) return false;

        // If no pattern is defined, we assume a match
        if (pattern == null) return true;

        Matcher matcher = matcherForExtractorPattern(version);

        // Check if the version matches the extractor pattern.
        return matcher != null && matcher.matches();
    }

    /**
     * Returns null for a null version or when no pattern was configured.
     */
    private Matcher matcherForExtractorPattern(String version) {
        if (version == null || pattern == null) return null;
        return pattern.matcher(version);
    }

    private VersionToken applySpecVersion(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, specVersion));
    }

    private VersionToken applySemVersion(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, semVersion));
    }

    private VersionToken applyBuildVersion(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, buildVersion));
    }

    private VersionToken applyVersionModifier(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, versionModifier));
    }

    private VersionToken applyOtherVersionPart(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, otherVersionPart));
    }

    private VersionToken applyAfterAllPart(Matcher matcher) {
        return applyTokenization(applyPattern(matcher, afterAllPart));
    }

    private String applyPreprocessingPattern(Matcher matcher) {
        return applyPattern(matcher, preprocessingPattern);
    }

    /**
     * Tokenizes without a context; a single token is returned unchanged, several tokens are
     * collapsed into one STRING token holding the raw text, and no tokens yield null.
     */
    private VersionToken applyTokenization(String str) {
        List<VersionToken> tokenizedVersion = VersionTokenizer.tokenize(str, null);
        if (tokenizedVersion.size() == 1) {
            return tokenizedVersion.get(0);
        } else if (!tokenizedVersion.isEmpty()) {
            return new VersionToken(str, VersionTokenType.STRING);
        }
        return null;
    }

    /**
     * replaceAll resets the matcher before it scans, so the same matcher can be reused for every
     * template in turn.
     */
    private String applyPattern(Matcher matcher, String replacement) {
        if (replacement == null) {
            return null;
        }

        return matcher.replaceAll(replacement);
    }

    /**
     * Writes the pattern after placeholder expansion and the flags as their integer bit mask; the
     * preprocessor template is stored under "full".
     */
    public JSONObject toJson() {
        return new JSONObject()
                .put("pattern", pattern == null ? null : pattern.pattern())
                .put("pattern-flags", pattern == null ? null : pattern.flags())
                .put("segments", new JSONObject()
                        .put("spec", specVersion)
                        .put("sem", semVersion)
                        .put("build", buildVersion)
                        .put("modifier", versionModifier)
                        .put("other", otherVersionPart)
                        .put("after-all", afterAllPart)
                        .put("full", preprocessingPattern)
                )
                .put("context", matcher == null ? null : matcher.toJson())
                .put("second-part-functions", postProcessingFunctions.stream().map(CuratedVersionFunction::toJson).collect(Collectors.toList()))
                ;
    }

    /**
     * Reads the pattern, flags, segment templates, preprocessor, context and functions from the
     * mapping. Before compiling, it expands the __YEAR__, __SEMVER__, __LETTER__, __SEPARATOR__
     * and __NUMBER__ placeholders into the regexes defined at the bottom of the class.
     */
    public static ConditionalCuratedVersionPartsExtractor fromYaml(Map<String, Object> yaml) {
        String pattern = (String) yaml.get("pattern");
        String patternFlagsString = (String) yaml.get("pattern-flags");
        int patternFlags = parsePatternFlags(patternFlagsString);
        String specVersion, semVersion, buildVersion, versionModifier, otherVersionPart, afterAllPart;
        {
            // If the segments mapping is missing, all six templates stay null, so a
            // non-preprocessor extractor produces parts that are all null.
            Map<String, Object> segments = (Map<String, Object>) yaml.get("segments");
            if (segments != null) {
                specVersion = (String) segments.get("spec");
                semVersion = (String) segments.get("sem");
                buildVersion = (String) segments.get("build");
                versionModifier = (String) segments.get("modifier");
                otherVersionPart = (String) segments.get("other");
                afterAllPart = (String) segments.get("after-all");
            } else {
                specVersion = null;
                semVersion = null;
                buildVersion = null;
                versionModifier = null;
                otherVersionPart = null;
                afterAllPart = null;
            }
        }

        String preprocessorPart = (String) yaml.get("preprocessor");

        VersionContextMatcher matcher;
        if (yaml.containsKey("context")) {
            // Only a LinkedHashMap is accepted as a context definition; any other value is logged
            // and ignored, which leaves the extractor unrestricted by context.
            if (yaml.get("context") instanceof LinkedHashMap) {
                matcher = VersionContextMatcher.fromYaml((Map<String, Object>) yaml.get("context"));
            } else {
                LOG.warn("Invalid context definition in extractor: {}", yaml.get("context"));
                matcher = null;
            }
        } else {
            matcher = null;
        }

        // handle special entries transparently (we use our own notation)
        String effectivePattern = StringUtils.isEmpty(pattern) ? null :
                pattern
                        .replace("__YEAR__", __YEAR__.pattern())
                        .replace("__SEMVER__", __SEMVER__.pattern())
                        .replace("__LETTER__", __LETTER__.pattern())
                        .replace("__SEPARATOR__", __SEPARATOR__.pattern())
                        .replace("__NUMBER__", __NUMBER__.pattern());

        // Entries in the function list that are not maps are skipped without a warning.
        List<CuratedVersionFunction> postProcessingFunctions = new ArrayList<>();
        if (yaml.containsKey("functions") && yaml.get("functions") instanceof List) {
            for (Object function : (List<?>) yaml.get("functions")) {
                if (function instanceof LinkedHashMap) {
                    postProcessingFunctions.add(CuratedVersionFunction.fromYaml((LinkedHashMap<String, Object>) function));
                }
            }
        }
        // Drops the entries for which CuratedVersionFunction.fromYaml returned null, so
        // applySecondStep can call every element.
        postProcessingFunctions.removeIf(Objects::isNull);

        return new ConditionalCuratedVersionPartsExtractor(
                matcher,
                effectivePattern,
                patternFlags,
                specVersion,
                semVersion,
                buildVersion,
                versionModifier,
                otherVersionPart,
                afterAllPart,
                preprocessorPart,
                postProcessingFunctions
        );
    }


    // define special expression options
    private static final Pattern __YEAR__ = Pattern.compile("[0-9]{4}");
    /**
     * Neither this group nor the others are capturing, so placeholders do not shift the group
     * numbers that templates use. The lazy tail takes as few extra ".n" parts as the rest of the
     * full pattern permits.
     */
    private static final Pattern __SEMVER__ = Pattern.compile("[0-9]+\\.[0-9]+(?:\\.[0-9]+)*?");
    private static final Pattern __NUMBER__ = Pattern.compile("[0-9]+");
    private static final Pattern __LETTER__ = Pattern.compile("[a-zA-Z]+");
    /**
     * Matches exactly one character: a hyphen, an underscore, a space or a colon.
     */
    private static final Pattern __SEPARATOR__ = Pattern.compile("[-_ :]");
}
