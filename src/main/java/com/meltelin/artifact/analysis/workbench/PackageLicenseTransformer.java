/*
 * Rewrites free-text license labels on inventory artifacts into normalized license expressions and
 * records the labels that could not be resolved. For each artifact, transform clears the two
 * output attributes and reads the specified-license attribute. The value then passes through
 * preprocessLicenseExpression, which rewrites the string so conjunctions become ", " and
 * alternatives become " + ". transformLicenseExpression then tokenizes it and maps each
 * alternative through the normalization metadata lookups in applyMapping and
 * findMyShortNameSPDXorOtherId. postprocessLicenseExpression resolves the remaining placeholders.
 * The unmapped set is shared state that grows across every artifact handled by one instance until
 * dumpUnmapped logs it.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms package licenses (or component licenses respectively) from faulty labels to valid SPDX IDs
 * or expression and stores the transformed value in the artifact.
 */
public class PackageLicenseTransformer {

    /**
     * Used for debug traces of each rewrite, info and warn output for artifacts with unresolved
     * labels, and the bracket checks.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PackageLicenseTransformer.class);

    /**
     * Input key for package licenses; transform also uses an exact match on this key to enable the
     * two alternative key spellings.
     */
    public static final String PACKAGE_SPECIFIED_LICENSE = "Package Specified License";
    /**
     * Output key that receives the final mapped expression for packages.
     */
    public static final String PACKAGE_SPECIFIED_LICENSE_MAPPED = "Package Specified License (mapped)";
    /**
     * Output key that receives the joined labels no lookup could resolve; it stays null when
     * everything mapped.
     */
    public static final String PACKAGE_SPECIFIED_LICENSE_UNMAPPED = "Package Specified License (unknown)";

    /**
     * Component input key; unlike the package key, it has no fallback spellings.
     */
    public static final String COMPONENT_SPECIFIED_LICENSE = "Component Specified License";
    public static final String COMPONENT_SPECIFIED_LICENSE_MAPPED = "Component Specified License (mapped)";
    public static final String COMPONENT_SPECIFIED_LICENSE_UNMAPPED = "Component Specified License (unknown)";

    /**
     * Instance-wide collection fed from each artifact's unresolved labels; being a set, a label
     * seen on many artifacts is kept once.
     */
    private final Set<String> unmapped = new HashSet<>();

    /** Joins the given licenses as alternatives using " + ". */
    public static String joinDisjunctiveLicenses(Collection<String> licenses) {
        // Example: ["MIT", "Apache-2.0"] gives "MIT + Apache-2.0"; an empty collection gives "".
        return licenses.stream().collect(Collectors.joining(" + "));
    }

    /**
     * The inventory is changed in place and the same instance is returned; a null inventory is
     * passed straight back.
     */
    public Inventory transformPackageLicenses(Inventory inventory) {
        if (inventory != null) {
            inventory.getArtifacts().forEach(this::transformPackageLicenses);
        }
        return inventory;
    }

    /**
     * Same flow as the package variant, but each artifact goes through the component keys.
     */
    public Inventory transformComponentLicenses(Inventory inventory) {
        if (inventory != null) {
            inventory.getArtifacts().forEach(this::transformComponentLicenses);
        }
        return inventory;
    }

    /**
     * Uses the package keys, so transform also tries the fallback spellings of the input
     * attribute.
     */
    public void transformPackageLicenses(Artifact artifact) {
        transform(artifact, PACKAGE_SPECIFIED_LICENSE, PACKAGE_SPECIFIED_LICENSE_MAPPED, PACKAGE_SPECIFIED_LICENSE_UNMAPPED);
    }

    /**
     * Uses the component keys; only the single component input attribute is read.
     */
    public void transformComponentLicenses(Artifact artifact) {
        transform(artifact, COMPONENT_SPECIFIED_LICENSE, COMPONENT_SPECIFIED_LICENSE_MAPPED, COMPONENT_SPECIFIED_LICENSE_UNMAPPED);
    }

    /**
     * Both output attributes are set to null before anything is read, so a repeated run never
     * keeps results from an earlier pass, and an artifact with no input license ends up with null
     * in both.
     */
    private void transform(Artifact artifact, String attributeKey, String attributeKeyMapped, String attributeKeyUnmapped) {
        // Holds only this artifact's unresolved labels; they are copied into the instance-wide set
        // at the end, and only when the list is non-empty.
        List<String> artifactUnmappedLicenses = new ArrayList<>();
        artifact.set(attributeKeyMapped, null);
        artifact.set(attributeKeyUnmapped, null);

        String specifiedLicenses = artifact.get(attributeKey);

        // NOTE: if we're processing the license fields of a package we need to consider three different types
        if (attributeKey.equals(PACKAGE_SPECIFIED_LICENSE)) {
            // Lookup order is "Package Specified License", then "Package Specified Licenses", then
            // "Specified Package License"; the first non-null value wins.
            if (specifiedLicenses == null) {
                specifiedLicenses = artifact.get("Package Specified Licenses");
            }
            if (specifiedLicenses == null) {
                specifiedLicenses = artifact.get("Specified Package License");
            }
        }

        // With no input value, nothing is logged and the artifact keeps only the two cleared
        // outputs.
        if (specifiedLicenses != null) {
            // perfom all cleanup operations on the specified package licenses
            final String preprocessLicenseExpression = preprocessLicenseExpression(specifiedLicenses);

            // apply transformations (incl. minimal preprocessing)
            String licenseExpression = transformLicenseExpression(preprocessLicenseExpression, artifactUnmappedLicenses);

            // postprocess license expression
            licenseExpression = postprocessLicenseExpression(licenseExpression);

            // check license expression
            checkBrackets(licenseExpression, artifact);

            // update mapped license
            artifact.set(attributeKeyMapped, licenseExpression);

            // The two lines trace raw input to preprocessed form, then preprocessed form to final
            // expression; %-60s pads the left side so the arrows line up.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%-60s --> (%s)", specifiedLicenses, preprocessLicenseExpression));
                LOG.debug(String.format("%-60s --> %s", "(" + preprocessLicenseExpression + ")", licenseExpression));
            }

            // if unmapped licenses are left, log them
            if (!artifactUnmappedLicenses.isEmpty()) {
                // Several unresolved labels on one artifact are combined by
                // InventoryUtils.joinLicenses into a single attribute value.
                final String unmappedLicense = InventoryUtils.joinLicenses(artifactUnmappedLicenses);

                // store unmapped license
                artifact.set(attributeKeyUnmapped, unmappedLicense);

                // The same two-step trace is repeated at info level, but only for artifacts with
                // unresolved labels, so they show up without debug logging.
                LOG.info(String.format("%-60s --> (%s)", specifiedLicenses, preprocessLicenseExpression));
                LOG.info(String.format("%-60s --> %s", "(" + preprocessLicenseExpression + ")", licenseExpression));

                // "%-60s --> " puts 65 characters before the value, and "%64s " also puts 65, so
                // the unmapped list lines up under the mapped expression.
                LOG.warn(String.format("%64s %s", "unmapped licenses:", unmappedLicense));

                // Kept for dumpUnmapped; this is the only place the shared set grows.
                unmapped.addAll(artifactUnmappedLicenses);
            }
        }
    }

    /**
     * Applied to the final expression in transform and to each unresolved label in applyMapping,
     * so the unmapped attribute shows the same text form as the mapped one. Example: "ANY + MIT"
     * becomes "MIT".
     */
    private String postprocessLicenseExpression(String license) {
        // resolve additional placeholders; note that the placeholders are tunneled out of the mapping
        // procedure (measure against unintended replacement)

        // resolve the placeholder for ","; use ";;" to prevent application of
        // internal mapping rules due to appearance of ","
        license = license.replace("XX;;XX", ",");

        // fix via substitution of applicable exclusion placeholders
        license = license.replace("ANY + ", "");

        return license;
    }

    /**
     * Exact whole-string rules run first, each one in sequence on the possibly already rewritten
     * value, so a later rule sees the output of an earlier one. Generic token rewrites follow.
     * Example: "(MIT OR BSD)" has its outer brackets stripped to "MIT OR BSD", then " OR " turns
     * it into "MIT + BSD". If StringUtils.isEmpty reports the input empty, it is returned as is,
     * which also covers null.
     */
    public String preprocessLicenseExpression(String specifiedPackageLicenses) {
        if (StringUtils.isEmpty(specifiedPackageLicenses)) {
            return specifiedPackageLicenses;
        }

        // these transformations help to obtain valid license expressions not supported by the
        // internal mapping rules (use tool compatible syntax)

        if ("LGPL-3.0-or-later, or, GPL-2.0-or-later, or, (LGPL-3.0-or-later, GPL-2.0-or-later)".equals(specifiedPackageLicenses)) {
            // These first rules compare with equals, so they fire only on an exact, case-sensitive
            // match of the entire value.
            specifiedPackageLicenses = "LGPL-3.0-or-later, or, GPL-2.0-or-later";
        }

        if ("BSD-3-Clause GPL-2.0-or-later".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "BSD-3-Clause, GPL-2.0-or-later";
        }

        if ("(IBM and GPLv2+) or (EPL-2.0 and GPLv2+)".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "IBM Public License 1.0 + Eclipse Public License 2.0, GPLv2+";
        }

        if ("BSD or Apache License, Version 2.0".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "BSD + Apache-2.0";
        }

        if ("GPL-2.0-or-later LGPL-2.1-or-later".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GPL-2.0-or-later, LGPL-2.1-or-later";
        }

        if ("MIT BSD GPL2+".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT, BSD, GPL2+";
        }

        if ("MPL-2.0 GPL-2.0-or-later".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MPL-2.0, GPL-2.0-or-later";
        }

        if ("LGPLv2.1/MIT".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "LGPLv2.1, MIT";
        }

        if ("[\"AFLv2.1\",\"BSD\"]".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "AFLv2.1, BSD";
        }

        if ("GPL-3.0+, with, exception".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GNU General Public License 3.0 (or any later version, with exceptions)";
        }

        if ("ISC, AND, (, BSD-3-Clause, OR, MIT, )".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "ISC, BSD-3-Clause or MIT";
        }

        if ("[\"AFLv2.1\",\"BSD\"]".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "AFLv2.1, BSD";
        }

        if ("Public, Domain".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "Public Domain";
        }

        if ("GPL-2.0-only, WITH, Classpath-exception-2.0".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GNU General Public License 2.0 (with classpath exception)";
        }

        if ("(IBM and GPLv2+) or (EPL-2.0 and GPLv2+)".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "IBM or EPL-2.0, GPLv2+";
        }

        if ("2-clause, BSD-like, license".equals(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "BSD 2-Clause License, BSD alike";
        }

        // case-insensitive variants
        if ("GPLv2+ BSD LGPL-2.1+ LGPL-2.0+".equalsIgnoreCase(specifiedPackageLicenses)) {
            // Many of these outputs use lower-case "and" or "or", which the generic replacements
            // below turn into separators. For example, "GPLv3+ and GFDL" ends up as "GPLv3+,
            // GFDL".
            specifiedPackageLicenses = "GPLv2+ and BSD and LGPL-2.1+ and LGPL-2.0+";
        }

        if ("GPLv2+, LGPLv2+, MIT".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GPLv2+ and LGPLv2+ and MIT";
        }

        if ("GPLv3+, GFDL".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GPLv3+ and GFDL";
        }

        if ("LGPLv2+ Public Domain".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "LGPLv2+ and Public Domain";
        }

        if ("(MIT and BSD and BSD with advertising) and GPLv2".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT, BSD, BSD with advertising, GPLv2";
        }

        if ("(MIT or AFL), (MIT or GPLv2)".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT or AFL, MIT or GPLv2";
        }

        if ("GPL-2.0-or-later LGPL-2.0-or-later".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GPL-2.0-or-later and LGPL-2.0-or-later";
        }

        if ("GFDL-1.3-or-later GPL-2.0-or-later WITH Font-exception-2.0".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GNU General Public License 2.0 (or any later version; with Font exception (GPL))";
        }

        if ("BSD-2-Clause custom".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "BSD-2-Clause and custom";
        }

        if ("LGPL-2.1-or-later BSD-2-Clause".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "LGPL-2.1-or-later and BSD-2-Clause";
        }

        if ("(MIT or AFL), (MIT or GPLv2)".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT or AFL, MIT or GPLv2";
        }

        if ("GPL-2.0-or-later WITH Font-exception-2.0".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT or AFL, MIT or GPLv2";
        }

        if ("(MIT and BSD and BSD with advertising) and GPLv2".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT, BSD, BSD with advertising, GPLv2";
        }

        if ("(MIT or AFL) and (MIT or GPLv2)".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT or AFL, MIT or GPLv2";
        }

        if ("(MIT or AFL) and (MIT or GPLv2)".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "MIT or AFL, MIT or GPLv2";
        }

        if ("BSD-3-Clause, AND, BSD-2-Clause, AND, ISC, AND, Beerware, AND, Public, Domain".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "BSD 3-Clause, BSD-2-Clause, ISC, Beerware, Public Domain";
        }

        if ("Public, Domain".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "Public Domain";
        }

        if ("GPLv2+ and (LGPLv2+ and MIT and BSD and Public Domain)".equalsIgnoreCase(specifiedPackageLicenses)) {
            specifiedPackageLicenses = "GPLv2+, LGPLv2+, MIT, BSD, Public Domain";
        }

        // cleanup
        specifiedPackageLicenses = specifiedPackageLicenses.replace("Redistributable, no modification permitted", "Redistributable (no modification permitted)");

        // using internal tokens for "or later" or "or any later" to avoid interference with internal transformations
        specifiedPackageLicenses = specifiedPackageLicenses.replace("or later", "XX+XX");
        // Example: "GPL-2.0 or later and MIT" becomes "GPL-2.0 XX+XX and MIT", so " or " cannot
        // split it. " and " then gives "GPL-2.0 XX+XX, MIT", and the restore step yields "GPL-2.0
        // or later, MIT". "or any later" does not contain "or later", so the two tokens do not
        // collide.
        specifiedPackageLicenses = specifiedPackageLicenses.replace("or any later", "XX++XX");

        // remove brackets on entire expression
        specifiedPackageLicenses = removeOutterBrackets(specifiedPackageLicenses);

        // avoid introducing "and" through other mapping
        specifiedPackageLicenses = specifiedPackageLicenses.replace("Notice and License", "NoticeXXANDXXLicense");

        // resolve composite operators ", OR, " using the token method
        specifiedPackageLicenses = specifiedPackageLicenses.replace(", OR, ", " + ");
        // Upper-case OR in either form becomes the alternative separator; e.g. "MIT, OR, BSD" and
        // "MIT OR BSD" both give "MIT + BSD".
        specifiedPackageLicenses = specifiedPackageLicenses.replace(" OR ", " + ");

        // Upper-case AND in either form becomes a plain comma separator; e.g. "ISC AND MIT" gives
        // "ISC, MIT".
        specifiedPackageLicenses = specifiedPackageLicenses.replace(", AND, ", ", ");
        specifiedPackageLicenses = specifiedPackageLicenses.replace(" AND ", ", ");

        // resolve composite operators "," using the token method
        specifiedPackageLicenses = specifiedPackageLicenses.replace(", or, ", " + ");
        // String.replace is case-sensitive, so mixed forms such as " Or " are left untouched by
        // both passes.
        specifiedPackageLicenses = specifiedPackageLicenses.replace(" or ", " + ");

        specifiedPackageLicenses = specifiedPackageLicenses.replace(", and, ", ", ");
        // "Notice and License" was hidden as "NoticeXXANDXXLicense" above, so this replacement
        // does not split it; the marker is turned back into " and " below.
        specifiedPackageLicenses = specifiedPackageLicenses.replace(" and ", ", ");

        // restore the "or later" and "or any later" placeholders
        specifiedPackageLicenses = specifiedPackageLicenses.replace("XX+XX", "or later");
        // "XX+XX" is not a substring of "XX++XX", so restoring the shorter token first leaves the
        // longer one intact.
        specifiedPackageLicenses = specifiedPackageLicenses.replace("XX++XX", "or any later");

        // resolve placeholders introduced to evade the token methods
        specifiedPackageLicenses = specifiedPackageLicenses.replace("XXANDXX", " and ");

        // remove a trailing ", AND"
        if (specifiedPackageLicenses.endsWith(", AND")) {
            // The 5 is the length of ", AND", so exactly that suffix is cut; "MIT, AND" becomes
            // "MIT".
            specifiedPackageLicenses = specifiedPackageLicenses.substring(0, specifiedPackageLicenses.length() - 5);
        }

        return specifiedPackageLicenses;
    }

    /**
     * The expression is tokenized with InventoryUtils.tokenizeLicense, each token is mapped, and
     * the tokens are rejoined; unresolved labels are appended to the caller's list as a side
     * effect.
     */
    public String transformLicenseExpression(final String license, List<String> artifactUnmappedLicenses) {
        final List<String> rawLicenses = InventoryUtils.tokenizeLicense(license, false, true);

        final List<String> mappedLicenses = mapLicenses(rawLicenses, artifactUnmappedLicenses);

        return InventoryUtils.joinLicenses(mappedLicenses);
    }

    /**
     * Logs one warning per accumulated label in HashSet order, which is unspecified; an empty set
     * logs nothing.
     */
    public void dumpUnmapped() {
        unmapped.forEach(l -> LOG.warn("Unmapped license {}", l));
    }

    /**
     * @param licenses Collection of strings of licenses to be mapped.
     * @return List of mapped licenses.
     */
    public List<String> mapLicenses(final Collection<String> licenses) {
        // Null input gives null. Unresolved labels go into a throwaway set, so this public entry
        // point never adds to the instance-wide unmapped set.
        if (licenses == null) {
            return null;
        }
        return mapLicenses(licenses, new HashSet<>());
    }

    /**
     * Each entry is trimmed, stripped of enclosing brackets and tokenized again. Each token is
     * split into alternatives, and each alternative is mapped and rejoined with " + ". Example:
     * "(GPLv2 + BSD)" becomes "GPLv2 + BSD", splits into ["GPLv2", "BSD"], and each part is mapped
     * on its own. The result keeps input order, with one entry per token.
     */
    private List<String> mapLicenses(final Collection<String> licenses, final Collection<String> unmapped) {
        final List<String> mappedLicenses = new ArrayList<>();
        for (String license : licenses) {
            // each license *may* contain spaces due to mapping of license without brackets
            license = license.trim();
            license = removeOutterBrackets(license);

            List<String> licenseParts = InventoryUtils.tokenizeLicense(license, false, true);
            for (String licensePart : licenseParts) {
                // The plus is escaped because it is a regex quantifier, and only the spaced form
                // is split, so "GPL-2.0+" keeps its trailing plus.
                final String[] atomicLicenses = licensePart.split(" \\+ ");
                final List<String> multiLicense = new ArrayList<>();
                for (String atomicLicense : atomicLicenses) {
                    multiLicense.add(applyMapping(atomicLicense, unmapped));
                }
                mappedLicenses.add(joinDisjunctiveLicenses(multiLicense));
            }
        }
        return mappedLicenses;
    }

    private String removeOutterBrackets(String license) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(license)) {
            return license;
        }
        // if entire expression is in brackets, remove the entire brackets [i.e., (... + ...)]
        if (license.startsWith("(") && license.endsWith(")") &&
                org.springframework.util.StringUtils.countOccurrencesOf(license, "(") == 1 &&
                org.springframework.util.StringUtils.countOccurrencesOf(license, ")") == 1 ) {
            // Stripped only when the value starts with "(", ends with ")" and holds exactly one of
            // each. "(MIT + BSD)" becomes "MIT + BSD", while "(A) + (B)" is kept because its
            // brackets belong to separate groups.
            license = license.substring(1, license.length() - 1);
        }
        return license;
    }

    /**
     * Four lookups run in order and the first hit returns its canonical name. If all miss, the
     * label is recorded in postprocessed form and returned raw, so the expression keeps it and
     * transform postprocesses the whole expression later.
     */
    private String applyMapping(String license, final Collection<String> unmapped) {
        // The metadata is fetched from InventoryUtils on every call rather than cached in this
        // class.
        final NormalizationMetaData normalizationMetaData = InventoryUtils.getNormalizationMetaData();

        // strict lookup
        TermsMetaData tmd = normalizationMetaData.getTermsMetaData(license);
        if (tmd != null) {
            return tmd.getCanonicalName();
        }

        // handle cases where synonyms are public (e.g. "GPLV2" and not "GPL-2.0")
        TermsMetaData tmdMapping = normalizationMetaData.findTermsMetaData(license);
        if (tmdMapping != null) {
            return tmdMapping.getCanonicalName();
        }

        // additional mapping rules
        TermsMetaData tmdMappingAlternative = findMyShortNameSPDXorOtherId(license);
        if (tmdMappingAlternative != null) {
            return tmdMappingAlternative.getCanonicalName();
        }

        // handle cases where only the shortname is public (e.g. "GFDL")
        TermsMetaData tmdShortNameMapped = normalizationMetaData.findByShortName(license);
        if (tmdShortNameMapped != null) {
            return tmdShortNameMapped.getCanonicalName();
        }

        unmapped.add(postprocessLicenseExpression(license));
        return license;
    }

    private TermsMetaData findMyShortNameSPDXorOtherId(final String name) {
        final NormalizationMetaData normalizationMetaData = InventoryUtils.getNormalizationMetaData();
        final String shortName = name.replace(" ", "-");

        // Each call walks the whole metadata map, and a recursive alias adds more full walks.
        for (TermsMetaData termsMetaData : normalizationMetaData.getLicenseMetaDataMap().values()) {
            if (name.equalsIgnoreCase(termsMetaData.getSpdxIdentifier())) {
                return termsMetaData;
            }
        }

        // match by short name (spaces replaced by dashes)
        for (TermsMetaData termsMetaData : normalizationMetaData.getLicenseMetaDataMap().values()) {
            if (shortName.equalsIgnoreCase(termsMetaData.getShortName())) {
                return termsMetaData;
            }
        }

        // special cases: "?" is a placeholder for usual suffixes (beside VERSION) as e.g. 1.1, 2.0 etc.
        if (name.equals("OFL")) {
            // The alias comparisons use equals, so they are exact and case-sensitive. Each alias
            // recurses and reruns both scans on its target name.
            return findMyShortNameSPDXorOtherId("OFL-?");
        }

        if (name.equals("LGPLv2")) {
            return findMyShortNameSPDXorOtherId("LGPL-2.0");
        }

        if (name.equals("GPL+")) {
            return findMyShortNameSPDXorOtherId("GPL-?+");
        }

        if (name.equals("GPLv2")) {
            return findMyShortNameSPDXorOtherId("GPL-2.0");
        }

        if (name.equals("GPLv2 with exception")) {
            return findMyShortNameSPDXorOtherId("GPL-2.0-exceptions");
        }

        if (name.equals("GPLv2+ with exception")) {
            return findMyShortNameSPDXorOtherId("GPL-2.0+-exceptions");
        }

        if (name.equals("GPLv2 with exceptions")) {
            return findMyShortNameSPDXorOtherId("GPL-2.0-exceptions");
        }

        if (name.equals("GPLv2+ with exceptions")) {
            return findMyShortNameSPDXorOtherId("GPL-2.0+-exceptions");
        }

        if (name.equals("LGPLv2+ with exceptions")) {
            return findMyShortNameSPDXorOtherId("LGPL-2.0+-exceptions");
        }

        if (name.equals("LGPLv2.1+ with exceptions")) {
            return findMyShortNameSPDXorOtherId("LGPL-2.1+-exceptions");
        }

        if (name.equals("GPLv3 with exception")) {
            return findMyShortNameSPDXorOtherId("GPL-3.0-exceptions");
        }

        if (name.equals("GPLv3+ with exception")) {
            return findMyShortNameSPDXorOtherId("GPL-3.0+-exceptions");
        }

        if (name.equals("GPLv3 with exceptions")) {
            return findMyShortNameSPDXorOtherId("GPL-3.0-exceptions");
        }

        if (name.equals("GPLv3+ with exceptions")) {
            return findMyShortNameSPDXorOtherId("GPL-3.0+-exceptions");
        }

        if (name.equals("LGPLv3+ with exceptions")) {
            return findMyShortNameSPDXorOtherId("LGPL-3.0+-exceptions");
        }

        if (name.equals("BSD")) {
            return findMyShortNameSPDXorOtherId("BSD-?");
        }

        // Resolves to the same target as plain "BSD".
        if (name.equals("BSD with advertising")) {
            return findMyShortNameSPDXorOtherId("BSD-?");
        }

        if (name.equals("Lucida")) {
            // The target contains spaces, so in the recursive call the short-name scan compares
            // "Lucida-Legal-Notice".
            return findMyShortNameSPDXorOtherId("Lucida Legal Notice");
        }

        if (name.equals("JasPer")) {
            return findMyShortNameSPDXorOtherId("JasPer-?");
        }

        if (name.equals("OpenLDAP")) {
            return findMyShortNameSPDXorOtherId("OLDAP-?");
        }

        if (name.equals("Boost")) {
            return findMyShortNameSPDXorOtherId("BSL-1.0");
        }

        if (name.equals("UCD")) {
            return findMyShortNameSPDXorOtherId("UCD-TOU");
        }

        // A name already containing "-?" skips this branch, which stops the recursion after a
        // single "-?" suffix; e.g. "OFL" tries "OFL-?" once and then returns null if that also
        // misses.
        if (!name.contains("-?")) {
            // try as last option
            TermsMetaData resolveUnspecific = findMyShortNameSPDXorOtherId(shortName + "-?");
            if (resolveUnspecific != null) {
                return resolveUnspecific;
            }
        }

        // nothing found
        return null;
    }

    /**
     * Only logs; the artifact and expression are left unchanged and nothing is thrown. It runs on
     * the postprocessed value, which is the one stored as the mapped expression.
     */
    public void checkBrackets(String licenseExpression, Artifact artifact) {
        // count brackets
        if (org.apache.commons.lang3.StringUtils.countMatches(licenseExpression, "(") != org.apache.commons.lang3.StringUtils.countMatches(licenseExpression, ")")) {
            LOG.error("Odd number of brackets found in {}", artifact.getId());
        }

        // empty brackets
        if (licenseExpression.matches(".*\\(\\).*")) {
            LOG.warn("Empty brackets found in {}", artifact.getId());
        }
    }

}
