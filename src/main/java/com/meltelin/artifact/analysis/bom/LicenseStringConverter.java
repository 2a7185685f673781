package com.meltelin.artifact.analysis.bom;

import com.meltelin.artifact.analysis.bom.spdx.LicenseStringUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.library.ListedLicenses;

/**
 * Reusable spdx license string conversion logic.
 * <p>
 * The tool provides the following converters:
 * <ul>
 *     <li>TmdProtoExpression to valid spdx license expression (internal use)</li>
 *     <li>Kontinuum license string to valid spdx license expression (bom export)</li>
 *     <li>Valid spdx license expression to kontinuum license string (bom import)</li>
 * </ul>
 */
public class LicenseStringConverter {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseStringConverter.class);
    public static final int MAX_RECURSION_DEPTH = 64;
    /**
     * Detects that the text built so far ends in a WITH operator, so the next bracket must resolve
     * to an exception id.
     */
    private static final Pattern ENDS_WITH_WITH_PATTERN = Pattern.compile("WITH *$");
    /**
     * Operators are matched case-insensitively and only with a single space on each side.
     */
    private static final Pattern SPDX_OR_PATTERN = Pattern.compile(" OR ", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPDX_AND_PATTERN = Pattern.compile(" AND ", Pattern.CASE_INSENSITIVE);


    private final NormalizationMetaData normalizationMetaData;
    private final Map<String, String> spdxToLicenseStringAssessments;
    /**
     * Names already warned about, so each unknown name is logged once per converter instance;
     * grows without limit.
     */
    private final List<String> alreadyScannedLicenses = new ArrayList<>();

    public static class ToSpdxResult {
        /**
         * Spdx license expression (valid according to the spdx spec).
         */
        private final String convertedExpression;
        /**
         * Licenses that were referenced during the conversion. Can be used to determine which licenses to add to the
         * sbom, and which to remove.
         */
        private final Set<TermsMetaData> referencedLicenses;
        /**
         * Set of string in license string to which no tmds could be assigned. Ideally, this should be empty.
         */
        private final Set<String> referencedMissingTmd;

        public ToSpdxResult(String convertedExpression, Set<TermsMetaData> referencedLicenses, Set<String> referencedMissingTmd) {
            this.convertedExpression = convertedExpression;
            this.referencedLicenses = referencedLicenses;
            this.referencedMissingTmd = referencedMissingTmd;
        }

        public String getExpression() {
            return convertedExpression;
        }

        public Set<TermsMetaData> getReferencedLicenses() {
            return referencedLicenses;
        }

        public Set<String> getReferencedMissingTmd() {
            return referencedMissingTmd;
        }
    }

    /**
     * Contructor for {@link LicenseStringConverter}. Requires a non-null {@link NormalizationMetaData}.
     *
     * @param normalizationMetaData
     * @param spdxToLicenseStringAssessments
     */
    public LicenseStringConverter(NormalizationMetaData normalizationMetaData, Map<String, String> spdxToLicenseStringAssessments) {
        // Fails fast here instead of on the first lookup.
        Objects.requireNonNull(normalizationMetaData, "This class requires non-null NormalizationMetaData.");
        this.normalizationMetaData = normalizationMetaData;
        // Copied so later changes by the caller do not affect lookups; null becomes an empty map.
        this.spdxToLicenseStringAssessments = spdxToLicenseStringAssessments == null ? new HashMap<>() : new HashMap<>(spdxToLicenseStringAssessments);
    }

    /**
     * Looks up the custom mapping, maps legacy names and custom-structured expressions to spdx expressions.
     *
     * @param expression The expression to search for.
     * @return The mapped expression, if available; null otherwise.
     */
    protected String findSpdxAssessment(String expression) {
        // Null input yields null instead of a map lookup.
        if (expression != null) {
            return this.spdxToLicenseStringAssessments.get(expression);
        } else {
            return null;
        }
    }

    /**
     * Lookup tmd by canonical name, falling back to previous canonical names.
     *
     * @param inputName The name to search for.
     * @return The found tmd, if available; null otherwise.
     */
    protected TermsMetaData findTmdForCanonicalName(String inputName) {
        // Current canonical names win over historical ones when both match.
        TermsMetaData resolvedMeta = normalizationMetaData.findTermsMetaData(inputName);
        if (resolvedMeta == null) {
            resolvedMeta = normalizationMetaData.findUsingCanonicalNameInHistory(inputName);
        }
        return resolvedMeta;
    }

    /**
     *
     * Use a custom name to derive an SPDX representation.
     * <p>
     * If it is unclear from the name which purpose it is used in, use this function.
     * It will derive a representation as literally as possible,
     * using known license names and listed exception ids wholesale.
     * If this would create an invalid representation or no tmd could be ascertained, a licenseRef is returned instead.
     *
     * @param inputName
     * @param referencedLicenses
     * @param referencedWithoutTmd
     * @return an SPDX representation for the given input name, to the best capabilities.
     */
    protected String deriveSpdxRepresentation(String inputName, Set<TermsMetaData> referencedLicenses, Set<String> referencedWithoutTmd) {
        TermsMetaData resolvedMeta = findTmdForCanonicalName(inputName);
        // Unknown names are recorded in referencedWithoutTmd and turned into a license ref built
        // from the raw name.
        if (resolvedMeta == null) {
            // if no tmd could be found, we create the licenseRef according to standards
            if (!alreadyScannedLicenses.contains(inputName)) {
                // warn
                LOG.warn("No terms metadata found for [{}].", inputName);
                alreadyScannedLicenses.add(inputName);
            }
            referencedWithoutTmd.add(inputName);
            String licenseRef = LicenseStringUtils.createUnknownLicenseRef(inputName);
            LOG.debug("Created ref [{}] using raw name [{}].", licenseRef, inputName);
            return licenseRef;
        } else {
            // search spdx identifier and deriveLicenseExpressionFromTmd if none is available.
            return deriveLicenseExpressionFromTmd(resolvedMeta, referencedLicenses, referencedWithoutTmd);
        }
    }

    /**
     * Somewhat working conversion from kontinuum legacy license string to valid spdx expression (not necessarily correct).
     * Tries all of the following options to find a working tmd. If all steps fail, it creates a license ref for the given input.
     * <ul>
     * <li>find tmd by canonical name</li>
     * <li>find tmd by previous canonical name</li>
     * <li>find spdx identifier from found tmd</li>
     * <li>use saved spdxExpression and transform it</li>
     * <li>use scancodeId to create license ref</li>
     * <li>use shortName (representative) to create license ref</li>
     * <li>use spdxIdentifier to create license ref</li>
     * </ul>
     *
     * @param metaLicensesString Kontinuum license string to be converted.
     * @return Equivalent spdx expression.
     */
    public ToSpdxResult licenseStringToSpdxExpression(String metaLicensesString) {
        // if == null -> return null
        if (metaLicensesString == null) {
            // Null in, null expression out; the empty sets are immutable.
            return new ToSpdxResult(null, Collections.emptySet(),  Collections.emptySet());
        }
        // if == "" -> return ""
        if (StringUtils.isBlank(metaLicensesString)) {
            // Blank input maps to an empty expression, not to null.
            return new ToSpdxResult("",  Collections.emptySet(),  Collections.emptySet());
        }

        StringJoiner andJoiner = new StringJoiner(" AND ");
        // Commas separate licenses that all apply, joined with AND.
        String[] andSplit = metaLicensesString.split(",");

        Set<TermsMetaData> referencedLicenses = new HashSet<>();
        Set<String> referencedWithoutTmd = new HashSet<>();

        for (String foundLicense : andSplit) {
            foundLicense = foundLicense.trim();

            // transform license
            foundLicense = transformLicense(foundLicense);

            // " + " with surrounding spaces separates alternatives, joined with OR.
            String[] licenseFound = foundLicense.trim().split(" \\+ "); // split alternative/option licenses
            StringJoiner orJoiner;
            // Brackets are added only when OR groups sit inside an AND, e.g. "A + B, C" becomes
            // "(A OR B) AND C"; a lone "A + B" stays unbracketed.
            if (licenseFound.length > 1 && andSplit.length > 1) {
                // brackets needed to explicitly show or precedence
                orJoiner = new StringJoiner(" OR ", "(", ")");
            } else {
                orJoiner = new StringJoiner(" OR ");
            }
            for (String licenseName : licenseFound) {
                licenseName = licenseName.trim();
                // Empty alternatives such as "A + , B" cannot be expressed and abort the whole
                // conversion.
                if (StringUtils.isBlank(licenseName)) {
                    throw new IllegalStateException("Invalid license string '" + metaLicensesString + "' could not be parsed.");
                }
                if (licenseName.length() < 3) {
                    LOG.info("Suspicious input name [{}]. Bad license string [{}] in input inventory?", licenseName, metaLicensesString);
                }

                String spdxRepresentation = deriveSpdxRepresentation(licenseName, referencedLicenses, referencedWithoutTmd);
                // A listed exception id cannot stand alone as a license term, so a license ref for
                // the tmd is used instead.
                if (ListedLicenses.getListedLicenses().isSpdxListedExceptionId(spdxRepresentation)) {
                    // license ref needs to be created to reference exception
                    TermsMetaData tmdToRef = findTmdForCanonicalName(licenseName);
                    // The exception id came from a tmd, so this lookup is expected to succeed.
                    referencedLicenses.add(tmdToRef);
                    spdxRepresentation = getLicenseRefForTmd(tmdToRef);
                }
                orJoiner.add(spdxRepresentation);
            }
            // Defensive check; split always yields at least one part, so this should not trigger.
            if (orJoiner.length() == 0) {
                throw new RuntimeException("Sanity check failed: Invalid empty orJoiner output for non-empty input.");
            }
            andJoiner.add(orJoiner.toString());
        }

        return new ToSpdxResult(andJoiner.toString(), referencedLicenses, referencedWithoutTmd);
    }

    /**
     * Transform previous canonical names to the current canonical name.
     *
     * @param foundLicense
     * @return the current canonical name, or the input if no tmd was found.
     */
    private String transformLicense(String foundLicense) {
        TermsMetaData termsMetaData = normalizationMetaData.findUsingCanonicalNameInHistory(foundLicense);
        if (termsMetaData != null) {
            return termsMetaData.getCanonicalName();
        }

        return foundLicense;
    }

    /**
     * Recursively handle bracket content of the given spdx expression sub snippet.
     *
     * @param spdxExpressionSnippet
     * @return the snippet with "()" placeholders and the converted bracket contents in order.
     */
    private Pair<String, List<String>> recurseBrackets(String spdxExpressionSnippet, Artifact artifact) {
        // Empty brackets would be indistinguishable from the "()" placeholders inserted below.
        if (spdxExpressionSnippet.contains("()")) {
            LOG.warn("Spdx license expression contains '()' (empty brackets). This may lead to problems.");
        }

        List<String> values = new ArrayList<>();

        StringBuilder placeholderSnippet = new StringBuilder();
        // Index just past the last bracket copied, so the text between brackets is kept.
        int added = 0; // the last char that was added to the placeholderSnippet.
        for (Map.Entry<Integer, Integer> bracketPositions : LicenseStringUtils.findTopBrackets(spdxExpressionSnippet).entrySet()) {
            int contentBegin = bracketPositions.getKey();
            int contentEnd = bracketPositions.getValue();
            String sub = spdxExpressionSnippet.substring(contentBegin + 1, contentEnd);
            // Each top-level bracket content is converted on its own, so nesting is resolved depth
            // first.
            String convertedContent = spdxExpressionToLicenseString(sub, artifact);
            // The bracket with its content becomes "()", and the converted content is stored in
            // values in the same order.
            placeholderSnippet.append(spdxExpressionSnippet, added, contentBegin).append("()");
            added = contentEnd + 1;
            values.add(convertedContent);
        }
        placeholderSnippet.append(spdxExpressionSnippet, added, spdxExpressionSnippet.length());

        return Pair.of(placeholderSnippet.toString(), values);
    }

    public String spdxExpressionToLicenseString(String spdxExpression) {
        return spdxExpressionToLicenseString(spdxExpression, null);
    }

    /**
     * Try to interpret an SPDX expression with {@link NormalizationMetaData}.
     *
     * @param spdxExpression
     * @param artifact artifact to record conversion errors on; may be null.
     */
    public String spdxExpressionToLicenseString(String spdxExpression, Artifact artifact) {
        if (spdxExpression == null) {
            return null;
        }
        if (StringUtils.isBlank(spdxExpression)) {
            return "";
        }
        spdxExpression = spdxExpression.trim();
        // prevents recursion when manually defined.
        // prevents problems with irregularities like 'LGPL 2.1 + or later'
        String lookupAssessment = findSpdxAssessment(spdxExpression);
        if (lookupAssessment != null) {
            return lookupAssessment;
        }
        Pair<String, List<String>> recursionResult = recurseBrackets(spdxExpression, artifact);
        String expressionWithPlaceholders = recursionResult.getLeft();
        List<String> values = recursionResult.getRight();
        String[] orParts = SPDX_OR_PATTERN.split(expressionWithPlaceholders);
        StringJoiner orJoiner = new StringJoiner(" + ");
        for (String orPart : orParts) {
            String[] andParts = SPDX_AND_PATTERN.split(orPart);
            // Mixing both operators at one level would need brackets in the license string, which
            // has no bracket syntax.
            if (orParts.length > 1 && andParts.length > 1) {
                // the parsed expression doesn't have a valid representation in kontinuum,
                // because the conversion would require brackets in-code.
                // this will probably require a manual assessment.
                throw new RuntimeException("Logic incompatibility due to differing operator precedence: '" + orPart + "' in Expression '" + spdxExpression + "' would require bracketing. Please provide a manual assessment for this exact expression.");
            }
            StringJoiner andJoiner = new StringJoiner(", ");
            for (String spdxPart : andParts) {
                spdxPart = spdxPart.trim();
                if (spdxPart.equals("()")) {
                    // Placeholders are consumed in order, matching the order recurseBrackets
                    // stored them.
                    String toInsert = values.remove(0);
                    // contains a logic incompatibility between spdx and spec implementation. Is only valid if something around the brackets
                    // is still factually needed.
                    if (LicenseStringUtils.containsTopAnd(toInsert) && andParts.length == 1 && orParts.length != 1) {
                        throw new RuntimeException("Cannot ignore brackets around '" + toInsert + "' inserted into '"
                                + spdxPart.replaceFirst(Pattern.quote("()"), "(INSERT_GOES_HERE)")
                                + "'. Logic may be incompatble between spdx and license strings.");
                    }
                    andJoiner.add(spdxPart.replace("()", toInsert));
                } else {
                    if (spdxPart.startsWith("LicenseRef-ae-")) {
                        // look up via shortName.
                        String unwrappedLicenseRef = LicenseStringUtils.unwrapLicenseRef(spdxPart);
                        TermsMetaData foundMeta = normalizationMetaData.findByShortName(unwrappedLicenseRef);
                        // The short name is written out even when unknown, and an error is
                        // recorded on the artifact.
                        if (foundMeta == null) {
                            LOG.warn("Unknown license short name [{}].", unwrappedLicenseRef);
                            addError(artifact, "No tmd '" + unwrappedLicenseRef + "'");
                        }
                        andJoiner.add(unwrappedLicenseRef);
                    } else {
                        // for spdxExpressions, the identifier is irrelevant at this point.
                        // for LicenseRefs, the documentId is not used, as this is optional. It's tough to reference tmds in other sbom exports,
                        // so we're trying to bypass that with the shortName
                        TermsMetaData foundMeta = normalizationMetaData.findTermsMetaData(spdxPart);
                        if (foundMeta == null) {
                            // Falls back to a manual assessment for the single id before marking
                            // it as unconverted.
                            String mapped = spdxToLicenseStringAssessments.get(spdxPart);
                            if (mapped == null) {
                                mapped = "SpdxLicense-(" + spdxPart + ")";
                                LOG.warn("Can't find spdx expression '" + spdxPart + "' in tmd. Writing '" + mapped + "'.");
                                addError(artifact, "No data for spdxId '" + spdxPart + "'");
                            }
                            andJoiner.add(mapped);
                        } else {
                            andJoiner.add(foundMeta.getCanonicalName());
                        }
                    }
                }
            }
            orJoiner.add(andJoiner.toString());
        }
        return orJoiner.toString();
    }

    protected static void addError(Artifact artifact, String errorString) {
        if (artifact != null) {
            // Errors accumulate in the "Errors" attribute, separated by ", "; a null artifact
            // silently drops them.
            artifact.append("Errors", errorString, ", ");
        }
    }

    /**
     * Get shortName checked for blankness.
     *
     * @param tmd
     * @return the shortName of the tmd.
     */
    public static String getRepresentativeName(TermsMetaData tmd) {
        String name = tmd.getShortName();
        // A blank short name is logged but still returned; callers must test for blankness.
        if (StringUtils.isBlank(name)) {
            LOG.warn("Could not create meta representation for tmd [{}]. Indicates a processing error or invalid tmd.", tmd.getCanonicalName());
        }
        return name;
    }

    protected String parseProtoExpressionBottomLevel(String protoExpression, String canonicalName, Set<TermsMetaData> referencedLicenses, Set<String> referencedWithoutTmd, int recursionDepth) {
        String nameForPlaceholderBracket;
        // A single bracketed placeholder such as "[Name]" is unwrapped to its name before lookup.
        if (protoExpression.startsWith("[") && protoExpression.endsWith("]")) {
            nameForPlaceholderBracket = protoExpression.substring(1, protoExpression.length() - 1);
        } else {
            nameForPlaceholderBracket = protoExpression;
        }
        TermsMetaData resolvedTmdForPlaceholder = normalizationMetaData.findTermsMetaData(nameForPlaceholderBracket);

        if (resolvedTmdForPlaceholder == null) {
            resolvedTmdForPlaceholder = normalizationMetaData.findUsingCanonicalNameInHistory(nameForPlaceholderBracket);
            if (resolvedTmdForPlaceholder != null) {
                LOG.info("Deprecated canonicalName [{}] still used in expression of tmd [{}].", nameForPlaceholderBracket, canonicalName);
            }
        }

        // if the placeholder inserted in the expression was not found, null is returned so that the caller
        // falls back to a licenseRef. this case should be handled and/or prevented.
        if (resolvedTmdForPlaceholder == null) {
            LOG.warn("No terms metadata found for [{}] referenced in spdxExpression of tmd [{}].", nameForPlaceholderBracket, canonicalName);
            referencedWithoutTmd.add(nameForPlaceholderBracket);
            // Null makes the caller abandon the whole expression and use a license ref.
            return null;
        } else {
            return deriveLicenseExpressionFromTmd(resolvedTmdForPlaceholder, referencedLicenses, referencedWithoutTmd, recursionDepth + 1);
        }
    }

    /**
     * Parses the given expression and substitutes placeholders for license ids of other tmds.
     * <p>
     * The optimum is to assemble a valid SPDX expression according to the spdx spec.
     * This is, however, not always possible due to changing license names in kontinuum vs. spdx, rewritting spdx expressions
     * in agreed forms, or SPDX not always having a valid expression for our concept. If no valid expression can be
     * assembled, null is returned.
     * <p>
     * Valid in:
     * LicenseRef ::= 'LicenseRef-' IdString
     * IdString ::= (letter | digit | '-' | '.')+
     * letter ::= [a-z] | [A-Z]
     * digit ::= [0-9]
     *
     * @param protoExpression
     * @param canonicalName
     * @param referencedLicenses
     * @param referencedWithoutTmd
     * @return Valid SPDX representation of proto expression; null if none could be assembled.
     */
    public String parseProtoExpression(String protoExpression, String canonicalName, Set<TermsMetaData> referencedLicenses, Set<String> referencedWithoutTmd, int recursionDepth) {
        if (protoExpression == null) {
            return null;
        }
        if (recursionDepth > MAX_RECURSION_DEPTH) {
            throw new RuntimeException("Recursion depth exceeded while parsing expression [" + protoExpression + "] in [" + canonicalName + "].");
        }

        NavigableMap<Integer, Integer> topBrackets = LicenseStringUtils.findTopBrackets(protoExpression, '[', ']');
        // Zero or one top bracket means the expression is a single placeholder and is resolved
        // directly.
        if (topBrackets.size() <= 1) {
            return parseProtoExpressionBottomLevel(protoExpression, canonicalName, referencedLicenses, referencedWithoutTmd, recursionDepth + 1);
        } else {
            // for suspicious groups in spdxExpression, start with next recursion depth level.
            StringBuilder outputExpression = new StringBuilder();
            int lastEnd = 0;
            // Brackets are visited in ascending start order, so text between them is copied in
            // sequence.
            for (int i : topBrackets.keySet()) {
                outputExpression.append(protoExpression, lastEnd, i);
                int end = topBrackets.get(i);
                String topBracketContent = protoExpression.substring(i + 1, end);
                // Checked before appending the resolved text so it sees only the text up to this
                // bracket.
                boolean isAfterWith = ENDS_WITH_WITH_PATTERN.matcher(outputExpression.toString()).find();
                String parsedSubstring = parseProtoExpression(topBracketContent, canonicalName, referencedLicenses, referencedWithoutTmd, recursionDepth + 1);
                // One unresolved placeholder invalidates the whole expression.
                if (parsedSubstring == null) {
                    return null;
                }
                // WITH must be followed by a listed exception id, so a license ref there would be
                // invalid.
                if (isAfterWith && parsedSubstring.startsWith("LicenseRef-")) {
                    // do not append
                    return null;
                }
                outputExpression.append(parsedSubstring);
                lastEnd = end + 1;
            }
            // included last segment of string too.
            outputExpression.append(protoExpression, lastEnd, protoExpression.length());
            return outputExpression.toString();
        }
    }

    /**
     * Derive an SPDX-compliant SPDX expression from the given terms metadata.
     *
     * @param tmd                  The terms metadata object.
     * @param referencedLicenses
     * @param referencedWithoutTmd
     * @return An SPDX expression or license id for the tmd.
     */
    public String deriveLicenseExpressionFromTmd(TermsMetaData tmd, Set<TermsMetaData> referencedLicenses, Set<String> referencedWithoutTmd) {
        return deriveLicenseExpressionFromTmd(tmd, referencedLicenses, referencedWithoutTmd, 0);
    }

    public String getLicenseRefForTmd(TermsMetaData tmd) {
        String expressionOrId = null;

        String nullableScancodeId = tmd.getOtherId("scancode");
        if (StringUtils.isNotBlank(nullableScancodeId)) {
            expressionOrId = LicenseStringUtils.createScancodeLicenseRef(nullableScancodeId);
        }

        if (StringUtils.isBlank(expressionOrId)) {
            String representativeName = getRepresentativeName(tmd);
            if (StringUtils.isNotBlank(representativeName)) {
                expressionOrId = LicenseStringUtils.createAeLicenseRef(representativeName);
            }
        }

        if (StringUtils.isBlank(expressionOrId)) {
            String spdxIdentifier = tmd.getSpdxIdentifier();
            if (StringUtils.isNotBlank(spdxIdentifier)) {
                expressionOrId = LicenseStringUtils.createSpdxLicenseRef(spdxIdentifier);
            }
        }

        // Only logged; a null or blank value is still returned to the caller.
        if (StringUtils.isBlank(expressionOrId)) {
            LOG.error("Sanity check failed: will return empty license expression (should never happen).");
        }

        return expressionOrId;
    }

    /**
     * Derive an SPDX-compliant SPDX expression from the given terms metadata.
     *
     * @param tmd                  The terms metadata object.
     * @param referencedLicenses
     * @param referencedWithoutTmd
     * @return An SPDX expression or license id for the tmd.
     */
    public String deriveLicenseExpressionFromTmd(TermsMetaData tmd, Set<TermsMetaData> referencedLicenses, Set<String> referencedWithoutTmd, int recursionDepth) {
        Objects.requireNonNull(tmd);
        String expressionOrId;
        LOG.trace("deriving spdx expression from tmd [{}] at recursion depth [{}].", tmd.getCanonicalName(), recursionDepth);

        expressionOrId = tmd.getSpdxIdentifier();

        // check if spdx knows that id
        ListedLicenses listedLicenses = ListedLicenses.getListedLicenses();
        if (StringUtils
                .isNotBlank(expressionOrId)
                && !listedLicenses.getSpdxListedLicenseIds().contains(expressionOrId)
                && !listedLicenses.isSpdxListedExceptionId(expressionOrId)) {
            LOG.debug("The spdxIdentifier [{}] listed in tmd does not exist according to the SPDX library. Using other id.", expressionOrId);
            expressionOrId = null;
        }

        if (StringUtils.isBlank(expressionOrId) && tmd.getSpdxExpression() != null) {
            // using brackets around it to generate it independent of the containing expression.
            expressionOrId = parseProtoExpression(tmd.getSpdxExpression(), tmd.getCanonicalName(), referencedLicenses, referencedWithoutTmd, recursionDepth + 1);
            if (StringUtils.isNotBlank(expressionOrId)) {
                // Brackets keep the operators of the derived expression from binding to the
                // surrounding expression.
                expressionOrId = "(" + expressionOrId + ")";
            }
        }

        // fall back to a LicenseRef (scancode id, shortName or spdx identifier)
        if (StringUtils.isBlank(expressionOrId)) {
            expressionOrId = getLicenseRefForTmd(tmd);
            // Only tmds ending in a license ref are recorded, since those need their own license
            // entry in the sbom.
            referencedLicenses.add(tmd);
        }

        return expressionOrId;
    }

}
