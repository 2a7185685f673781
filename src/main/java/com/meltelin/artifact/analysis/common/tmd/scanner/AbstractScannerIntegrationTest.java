package com.meltelin.artifact.analysis.common.tmd.scanner;

import com.meltelin.artifact.analysis.common.tmd.utils.NormalizationMetaDataUtils;
import com.meltelin.artifact.analysis.flow.ScanFlow;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.metascan.MetaScanSupport;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Assertions;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All paths are relative (target/scanner, src/test/resources), so tests must run with the module
 * root as working directory.
 */
public abstract class AbstractScannerIntegrationTest {

    private static final Logger log = LoggerFactory.getLogger(AbstractScannerIntegrationTest.class);

    /**
     * Scans the license file of each terms metadata, starting at skipUntilLicense, and asserts that the
     * term is identified. Mismatches fail the test unless listed in the excludes; excluded terms that
     * match also fail the test.
     * Mismatched terms are printed into the result.txt file for detailed information.
     * @param normalizationMetaData the normalisation metadata.
     * @param excludes the excludes list
     * @param skipUntilLicense The license test will skip to
     * @param deleteAnalysisFolder setting to configure whether the analysis folder should be deleted
     * @throws IOException on error reading the files
     */
    public void assertUniqueLicenseIdentification(
            final NormalizationMetaData normalizationMetaData, final List<String> excludes, String skipUntilLicense, boolean deleteAnalysisFolder)
            throws IOException {

        // Excludes are validated before any scan, so an exclude that names no known term fails the
        // test at once.
        List<String> allCanonicalNamesList = new ArrayList<>();
        for (TermsMetaData termsMetaData : NormalizationMetaDataUtils.getOrderedTermsMetaData(normalizationMetaData)) {
            allCanonicalNamesList.add(termsMetaData.getCanonicalName());
        }

        for (String exclude :  excludes) {
            if (!allCanonicalNamesList.contains(exclude)) {
                log.error("Exclude [{}] is not a known canonical name", exclude);
                Assertions.fail();
            }
        }

        // deletes analysis folder when canonical analysis starts
        File analysis = new File("target/scanner/analysis");
        if(deleteAnalysisFolder) {
            deleteResults();
        }
        // mkdirs returns false when the folder already exists, so the message appears only for a
        // fresh folder.
        boolean analysisDirCreated = analysis.mkdirs();
        if(analysisDirCreated) {
            log.info("New analysis folder created.");
        }

        // Same skip rule as below: empty means start at the first term, matching is
        // case-insensitive, and an unknown name scans nothing and still passes.
        boolean skip = !skipUntilLicense.isEmpty();

        // File for scan results
        File resultFile = new File("target/scanner/results/result.txt");

        // Folder used by workbench to save license analysis results
        File workbenchAnalysisPath = new File("target/scanner/analysis");
        File workbenchControlProperties = new File("src/test/resources/scanner-test/test-control.properties");
        FileUtils.forceMkdir(workbenchAnalysisPath);

        // The analysis folder always exists after forceMkdir. Without the control properties file,
        // nothing is scanned and the test does not fail; it only logs an error.
        if (workbenchControlProperties.exists() && workbenchAnalysisPath.exists()) {
            // deletes results file when canonical analysis starts
            if(resultFile.exists()) {
                resultFile.delete();
                log.info("Old results file deleted.");
            }
            // printResults writes with APPEND but without CREATE, which throws on a missing file.
            // The file must therefore exist and start empty each run.
            FileUtils.touch(resultFile);
            log.info("New results file created.");

            InventoryUtils.initialize(normalizationMetaData);

            final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
            Properties properties = PropertyUtils.loadProperties(workbenchControlProperties);

            propertyProvider.putAll(properties);

            // setup params
            ScanFlowParam param = ScanFlowParam.build().using(workbenchAnalysisPath).using(normalizationMetaData)
                    .configuredBy(propertyProvider);

            final ScanFlow.ScanSupport scanSupport = new ScanFlow.ScanSupport(param);

            // loop over all terms metadata
            for (TermsMetaData termsMetaData : NormalizationMetaDataUtils.getOrderedTermsMetaData(normalizationMetaData)) {

                final String canonicalName = termsMetaData.getCanonicalName();

                if (skip && canonicalName.equalsIgnoreCase(skipUntilLicense)) {
                    skip = false;
                }
                if (skip) {
                    continue;
                }

                final String licensePath = termsMetaData.getLicenseFile();
                if (licensePath == null) {
                    log.debug("Skipping missing license file: [{}]", canonicalName);
                    continue;
                }

                final File licenseFile = new File(licensePath);

                File targetFolder = new File(workbenchAnalysisPath, deriveLicenseFolderName(termsMetaData));
                FileUtils.copyFile(licenseFile, new File(targetFolder, licenseFile.getName()));
                log.debug("Copying terms metadata [{}].", canonicalName);

                // analyze
                final Artifact artifact = new Artifact();
                artifact.setId(deriveLicenseFolderName(termsMetaData));
                // The scan fills the artifact attributes ("Derived Licenses", "Derived Markers")
                // that the checks below read.
                scanSupport.scan(artifact, targetFolder, deriveLicenseFolderName(termsMetaData));

                log.debug("Processing license [{}].", canonicalName);

                // Deprecated terms that are ignored are still copied and scanned, but never
                // asserted.
                if (termsMetaData.isDeprecated() && termsMetaData.ignore()) {
                    continue;
                }

                // check that matched license equal derived license
                String derivedLicenses = artifact.get("Derived Licenses");

                if ("marker".equals(termsMetaData.getType())) {
                    // in particular for markers we want to ensure the matched term is
                    // a marker not a license
                    String derivedMarkers = artifact.get("Derived Markers");
                    List<String> derivedMarkerList = org.meltelin.core.inventory.InventoryUtils.tokenizeLicense(derivedMarkers, false, true);
                    // On a mismatch, identifyLicense also touches a .marker file. The else branch
                    // is only reached when this call returned true, so there the excludes check
                    // alone decides.
                    if (!identifyLicense(termsMetaData, derivedMarkerList, targetFolder)) {

                        printResults(termsMetaData, derivedMarkers, resultFile);
                        // mismatches are tolerated for excluded terms
                        if (!excludes.contains(canonicalName)) {
                            log.error("License mismatch for [{}]", canonicalName);
                            Assertions.fail();
                        }
                    } else if (identifyLicense(termsMetaData, derivedMarkerList, targetFolder)
                            && excludes.contains(canonicalName)) {
                        log.error("License [{}] is still listed in excludes", canonicalName);
                        Assertions.fail();
                    }
                    // A marker that also derives a license only logs a warning; the test does not
                    // fail.
                    if (StringUtils.hasText(derivedLicenses)) {
                        log.warn(" The marker [{}] must not match a license.",
                                termsMetaData.getCanonicalName());
                    }

                } else {
                    List<String> derivedLicenseList = org.meltelin.core.inventory.InventoryUtils.tokenizeLicense(derivedLicenses, false, true);
                    if (!identifyLicense(termsMetaData, derivedLicenseList, targetFolder)) {
                        printResults(termsMetaData, derivedLicenses, resultFile);

                        if (!excludes.contains(canonicalName)) {
                            log.error("License mismatch for [{}]", canonicalName);
                            Assertions.fail();
                        }
                    }
                    else if (identifyLicense(termsMetaData, derivedLicenseList, targetFolder)
                            && excludes.contains(canonicalName)) {
                        log.error("License [{}] is matched but still listed in excludes", canonicalName);
                        Assertions.fail();
                    }
                }
            }
        } else {
            log.error("Could not create the workbench control properties file");
        }
    }

    public void deleteResults(){
        File analysis = new File("target/scanner/analysis");
        if (analysis.exists()) {
            FileUtils.deleteDir(analysis);
            log.info("Old analysis folder deleted.");
        }
    }

    /**
     * This method checks if the analyzed license equals the matched one. Two cases pass the check:
     * 1. expected license, the canonical name is listed in the matched terms
     * 2. expected match, the expected matches of the terms metadata equal the matched terms
     * On a mismatch a marker file is created in the intermediate folder.
     * @param termsMetaData Provides the expected match, if present
     * @param matchedTerms The license matches of the analyzed file
     * @param targetFolder The folder of the analyzed files
     * @return true if the license is identified
     * @throws IOException on error reading the files
     */
    private static boolean identifyLicense(TermsMetaData termsMetaData, List<String> matchedTerms, File targetFolder) throws IOException {
        // Passes if the canonical name is among the matched terms, or if the expected matches
        // equal the whole matched list, not just a subset of it.
        String canonicalName = termsMetaData.getCanonicalName();
        boolean matched = false;
        boolean isExpectedMatch = false;
        if (matchedTerms.contains(canonicalName)) {
            matched = true;
        }
        if(termsMetaData.getExpectedMatches() != null) {
            if(termsMetaData.getExpectedMatches().equals(matchedTerms)) {
                isExpectedMatch = true;
            }
        }

        if (!matched && !isExpectedMatch) {
            log.info("License mismatch for [{}]", canonicalName);

            log.info("TMD license YAML: [{}] ", escapedPath(termsMetaData));

            // This path is only logged; its existence is not checked.
            File segmentationFile = new File(MetaScanSupport.deriveAnalysisFolder(targetFolder), deriveLicenseFolderName(termsMetaData) + "_license-segmentation.txt");
            log.info("TMD analysis folder: [{}]", escapedPath(segmentationFile));


            // add marker
            File markerFile = new File(MetaScanSupport.deriveIntermediateFolder(targetFolder), ".marker");
            FileUtils.touch(markerFile);
            log.info("Markerfile in TMD intermediate folder: [{}] \n", escapedPath(markerFile));
            return false;
        }
        return true;

    }

    /**
     * This method is used to note down the not detected terms into a result file in target\scanner\results
     * @param termsMetaData the not detected term
     * @param derivedTerms the derived terms
     * @param results the result file
     * @throws IOException on error writing the file
     */
    private static void printResults(TermsMetaData termsMetaData, String derivedTerms, File results) throws IOException {
        // Appends one line per mismatch, "name; derived", with "none" when nothing was derived.
        Path path = Paths.get(results.getPath());
        Files.write(path, termsMetaData.getCanonicalName().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Files.write(path, "; ".getBytes(), StandardOpenOption.APPEND);
        if(derivedTerms == null) {
            derivedTerms = "none";
        }
        Files.write(path, derivedTerms.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Files.write(path, "\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static String escapedPath(final TermsMetaData termsMetaData) {
        return escapedPath(termsMetaData.getFile());
    }

    private static String escapedPath(final File file) {
        try {
            return "file://" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            return "file://" + file.getAbsolutePath();
        }
    }

    /**
     * The same value names the analysis subfolder, the artifact id and the scan id, so all three
     * stay aligned.
     */
    private static String deriveLicenseFolderName(TermsMetaData termsMetaData) {
        if (termsMetaData.getShortName() != null) {
            return termsMetaData.getShortName();
        }
        return termsMetaData.getSpdxIdentifier();
    }
}
