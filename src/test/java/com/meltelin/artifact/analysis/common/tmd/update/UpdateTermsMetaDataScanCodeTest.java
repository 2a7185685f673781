package com.meltelin.artifact.analysis.common.tmd.update;

import com.meltelin.artifact.analysis.scancode.ScanCodeSupport;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;
import scancode.stub.ScanCodeServiceStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs the ScanCode TMD update helper on a copy of the sample TMD against the ScanCode service
 * stand-in, with a small ScanCode licence data folder written here.
 */
class UpdateTermsMetaDataScanCodeTest extends AbstractUpdateTermsMetaDataScanCodeTest {

    /**
     * Everything the test writes goes under this directory, which setUp deletes first.
     */
    private final File baseDir = new File("target/scancode-tmd-update");
    private final File tmdDir = new File(baseDir, "tmd");
    private final File localProperties = new File(baseDir, "local.properties");

    private ScanCodeServiceStub service;

    @BeforeEach
    void setUp() throws IOException {
        // Deleting first clears the matched and update files from an earlier run. copyDirectory
        // would leave those in place, and the assertions would read them.
        FileUtils.deleteQuietly(baseDir);
        FileUtils.copyDirectory(new File("example/tmd"), tmdDir);

        final File scanCodeDir = new File(baseDir, "scancode-toolkit");
        final File licenses = new File(scanCodeDir, "src/licensedcode/data/licenses");
        final File rules = new File(scanCodeDir, "src/licensedcode/data/rules");
        writeLicense(licenses, "apache-2.0", "Apache License 2.0", "Apache-2.0");
        writeLicense(licenses, "bsd-new", "BSD-3-Clause", "BSD-3-Clause");
        writeLicense(licenses, "lgpl-2.1", "GNU Lesser General Public License 2.1", "LGPL-2.1-only");
        writeLicense(licenses, "mit", "MIT License", "MIT");
        writeLicense(licenses, "public-domain", "Public Domain", "LicenseRef-scancode-public-domain");
        // This rule is a licence reference whose text spans two lines. Joined by single spaces,
        // its words give the MIT term's alternative name "the MIT license".
        write(new File(rules, "mit_1.RULE"), "---\nlicense_expression: mit\nis_license_reference: yes\n---\nthe MIT\n license\n");
        write(new File(rules, "mit_2.RULE"), "---\nlicense_expression: mit\nis_license_notice: yes\n---\nLicensed under the MIT License.\n");

        // Backslashes become slashes so that Windows paths survive properties-file parsing, where
        // a backslash is an escape character.
        write(localProperties, "scancode.toolkit.src.path=" + scanCodeDir.getAbsolutePath().replace('\\', '/') + "\n"
                + "ae.terms.metadata.path=" + tmdDir.getAbsolutePath().replace('\\', '/') + "\n");

        // Port 0 asks for any free port, which getPort reads back for the service URL.
        service = new ScanCodeServiceStub(0);
        service.start();
        System.setProperty(ScanCodeSupport.PROPERTY_SERVICE_URL, "http://127.0.0.1:" + service.getPort() + "/");
    }

    @AfterEach
    void tearDown() {
        // System properties are global to the JVM, so clearing this one keeps the stub's URL out
        // of later tests.
        System.clearProperty(ScanCodeSupport.PROPERTY_SERVICE_URL);
    }

    @Test
    void matchAndUpdateFromScanCode() throws IOException {
        final NormalizationMetaData normalizationMetaData = new NormalizationMetaData(tmdDir);

        matchLicensesUsingScanCode(normalizationMetaData, localProperties, null, true);

        // each term's result lands in its own .meta
        final Map<String, String> scanCodeKeys = Map.of("licenses/Apache-2.0", "apache-2.0", "licenses/BSD-3-Clause", "bsd-new",
                "licenses/LGPL-2.1-only", "lgpl-2.1", "licenses/MIT", "mit", "markers/Public-Domain-Marker", "public-domain");
        for (Map.Entry<String, String> entry : scanCodeKeys.entrySet()) {
            // Each term's matched file lists its ScanCode key, with a scancode: prefix, under
            // otherIds.
            final Map<String, Object> matched = readYaml(new File(tmdDir, entry.getKey() + "/.meta/scancode-tmd_matched.yaml"));
            assertEquals(List.of("scancode:" + entry.getValue()), matched.get("otherIds"));
        }
        assertEquals(List.of("the MIT license"), readYaml(new File(tmdDir, "licenses/MIT/.meta/scancode-tmd_matched.yaml")).get("alternativeNames"));

        updateTermsMetaDataFromScanCode(normalizationMetaData, localProperties);

        assertEquals("Apache-2.0", readYaml(new File(tmdDir, "licenses/Apache-2.0/.meta/scancode-tmd.yaml")).get("spdxIdentifier"));
        assertEquals("BSD-3-Clause", readYaml(new File(tmdDir, "licenses/BSD-3-Clause/.meta/scancode-tmd.yaml")).get("spdxIdentifier"));
        assertEquals("LGPL-2.1-only", readYaml(new File(tmdDir, "licenses/LGPL-2.1-only/.meta/scancode-tmd.yaml")).get("spdxIdentifier"));
        assertEquals("MIT", readYaml(new File(tmdDir, "licenses/MIT/.meta/scancode-tmd.yaml")).get("spdxIdentifier"));
        // No scancode-tmd.yaml is written for the marker, unlike for the four licences.
        assertFalse(new File(tmdDir, "markers/Public-Domain-Marker/.meta/scancode-tmd.yaml").exists());
    }

    private static void writeLicense(File dir, String key, String name, String spdxKey) throws IOException {
        write(new File(dir, key + ".LICENSE"), "---\nkey: " + key + "\nshort_name: " + name + "\nname: " + name
                + "\ncategory: Permissive\nspdx_license_key: " + spdxKey + "\n---\n\nText of " + name + ".\n");
    }

    private static void write(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    /**
     * SnakeYAML loads the file into plain maps and lists, which is why list values compare equal
     * to List.of.
     */
    private static Map<String, Object> readYaml(File file) throws IOException {
        return new Yaml().load(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }
}
