/*
 * Two passes over the ordered terms metadata use a ScanCode toolkit source checkout whose path
 * comes from a local properties file. The first scans each license file with ScanCode. When
 * exactly one plain license is derived, it writes the toolkit's parsed metadata for that license
 * as scancode-tmd_matched.yaml in a .meta folder and touches a .marker file there so incremental
 * runs can skip the entry. The second pass uses the scancode id already recorded in each entry to
 * write or delete .meta/scancode-tmd.yaml in the entry's definition folder.
 */
package com.meltelin.artifact.analysis.common.tmd.update;

import com.meltelin.artifact.analysis.common.tmd.utils.NormalizationMetaDataUtils;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.scancode.ScanCodeParser;
import com.meltelin.artifact.analysis.scancode.ScanCodeSupport;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractUpdateTermsMetaDataScanCodeTest {

    final private static Logger LOG = LoggerFactory.getLogger(AbstractUpdateTermsMetaDataScanCodeTest.class);

    /**
     * Delegates with incremental set to true, so entries that already have a result or marker file
     * are not scanned again.
     */
    @Deprecated
    public void matchLicensesUsingScanCode(NormalizationMetaData normalizationMetaData, File localProperties, String skipUntilLicense) throws IOException {
        matchLicensesUsingScanCode(normalizationMetaData, localProperties, skipUntilLicense, true);
    }


        public void matchLicensesUsingScanCode(NormalizationMetaData normalizationMetaData, File localProperties, String skipUntilLicense, boolean incremental) throws IOException{

        Properties p = PropertyUtils.loadProperties(localProperties);
        File scanCodeDir = new File(p.getProperty("scancode.toolkit.src.path"));

        Collection<TermsMetaData> lmdList = NormalizationMetaDataUtils.getOrderedTermsMetaData(normalizationMetaData);

        // i counts every entry, including skipped ones, so the progress log shows the position in
        // the full ordered list, for example 12/340.
        int i = 0;
        // started latches to true at the first entry whose canonical name equals skipUntilLicense,
        // ignoring case; with an empty skipUntilLicense processing begins at the first entry.
        boolean started = false;

        for(TermsMetaData termsMetaData : lmdList) {
            i++;

            // skip all until the entry is encountered
            if (!started && StringUtils.notEmpty(skipUntilLicense)
                    && !skipUntilLicense.equalsIgnoreCase(termsMetaData.getCanonicalName())) {
                continue;
            }
            started = true;

            // Entries without a license file get neither a scan nor a marker.
            if (!StringUtils.isEmpty(termsMetaData.getLicenseFile())) {
                File licenseFile = new File(termsMetaData.getLicenseFile());

                File resultDir = new File(licenseFile.getParentFile().getParentFile(), ".meta");

                File targetFile = new File(resultDir, "scancode-tmd_matched.yaml");
                File markerFile = new File(resultDir, ".marker");

                // skip files with existing result
                if (incremental) {
                    // Either file is enough to skip, so an entry that earlier produced only a
                    // marker, meaning no usable match, is not rescanned.
                    if (targetFile.exists() || markerFile.exists()) {
                        continue;
                    }
                }

                if (licenseFile.exists()) {
                    // setup scan code support
                    LOG.info(i + "/" + lmdList.size() + ": file://" + licenseFile);
                    final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
                    // Overwrite flags make ScanCode redo both the scan and the parse on every run
                    // instead of reusing earlier output in resultDir.
                    propertyProvider.setProperty("analyze.scan.scancode.enabled", "true");
                    propertyProvider.setProperty("analyze.scan.scancode.parse.overwrite", "true");
                    propertyProvider.setProperty("analyze.scan.scancode.overwrite", "true");
                    propertyProvider.setProperty("analyze.scan.scancode.clientType", "service");
                    ScanCodeSupport scanCodeSupport = new ScanCodeSupport(propertyProvider);

                    if (!resultDir.exists()) {
                        resultDir.mkdirs();
                    }

                    // execute scan code to determine closest license
                    final Artifact artifact = new Artifact();
                    artifact.setId("local");
                    LOG.info("Scancode will produce results in " + resultDir.getAbsolutePath());
                    // The whole parent folder of the license file is scanned, not just the single
                    // file, and ScanCode writes its output into resultDir.
                    scanCodeSupport.execute(artifact, licenseFile.getParentFile(), resultDir);

                    // parse the derived license from scanCode
                    String scanCodeLicense = artifact.get("Derived Licenses (ScanCode)");
                    // The derived value is stripped of array boundaries before tokenizing; zero or
                    // several licenses write nothing and leave any existing target file untouched.
                    scanCodeLicense = StringUtils.stripArrayBoundaries(scanCodeLicense);
                    List<String> scanCodeLicenses = InventoryUtils.tokenizeLicense(scanCodeLicense, false, true);

                    if (scanCodeLicenses.size() == 1) {
                        File licenseSrcDir = new File(scanCodeDir, "src/licensedcode/data/licenses");
                        File rulesSrcDir = new File(scanCodeDir, "src/licensedcode/data/rules");

                        for (String license : scanCodeLicenses) {
                            // Compound expressions are skipped, so a single WITH or OR result
                            // writes nothing.
                            if (license.contains(" WITH ") || license.contains(" OR ")) continue;

                            // find scancode reference of the license and write it
                            TermsMetaData scancodeTMD = new ScanCodeParser().parseTermsMetaData(license, licenseSrcDir, rulesSrcDir);
                            // When the toolkit has no data for the license id, an existing target
                            // file is deleted so it cannot contradict this scan.
                            if (scancodeTMD != null) {
                                scancodeTMD.writeToFile(targetFile);
                            } else {
                                // clean target file
                                if (targetFile.exists()) {
                                    FileUtils.forceDelete(targetFile);
                                }
                            }
                        }
                    }
                }
                // Touched even when the license file is missing or nothing matched, which marks
                // the entry as visited for later incremental runs.
                FileUtils.touch(markerFile);
            }
        }
    }

    public void updateTermsMetaDataFromScanCode(NormalizationMetaData normalizationMetaData, File localProperties) throws IOException {

        Properties p = PropertyUtils.loadProperties(localProperties);

        File termsMetaDataDir = new File(p.getProperty("ae.terms.metadata.path"));
        File scanCodeDir = new File(p.getProperty("scancode.toolkit.src.path"));
        File licenseSrcDir = new File(scanCodeDir, "src/licensedcode/data/licenses");
        File rulesSrcDir = new File(scanCodeDir, "src/licensedcode/data/rules");

        List<TermsMetaData> lmdList = NormalizationMetaDataUtils.getOrderedTermsMetaData(normalizationMetaData);

        // Reorders the list by TermsMetaData.COMPARATOR, which fixes the order in which target
        // files are written.
        Collections.sort(lmdList, TermsMetaData.COMPARATOR);

        for (TermsMetaData termsMetaData : lmdList) {
            File termsDefinitionDir = termsMetaData.getFile().getParentFile();
            // A non-empty scancode id writes the parsed metadata if the toolkit knows it; an empty
            // id deletes any earlier scancode-tmd.yaml, while an unknown id leaves an existing
            // file as it is.
            String scancodeId = termsMetaData.getOtherId("scancode");
            if (StringUtils.notEmpty(scancodeId)) {
                TermsMetaData scancodeTmd = new ScanCodeParser().parseTermsMetaData(scancodeId, licenseSrcDir, rulesSrcDir);
                if (scancodeTmd != null && termsDefinitionDir.exists()) {
                    File targetFile = new File(termsDefinitionDir, ".meta/scancode-tmd.yaml");
                    scancodeTmd.writeToFile(targetFile);
                }
            } else {
                if (termsDefinitionDir.exists()) {
                    File targetFile = new File(termsDefinitionDir, ".meta/scancode-tmd.yaml");
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }
            }
        }
    }
}
