package com.meltelin.artifact.analysis.scancode;

import com.meltelin.artifact.analysis.metascan.MetaScanSupport;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a ScanCode scan of a folder through the ScanCode scan service and records the licences
 * found on the artifact (<code>Derived Licenses (ScanCode)</code>). The result is kept as
 * <code>&lt;id&gt;_scancode.json</code> in the result folder.
 * <p>
 * Settings: <code>analyze.scan.scancode.enabled</code> (default false),
 * <code>analyze.scan.scancode.overwrite</code> (scan again although a result exists, default false),
 * <code>analyze.scan.scancode.parse.overwrite</code> (set the licences again although the artifact
 * has them, default false), <code>analyze.scan.scancode.clientType</code> (only <code>service</code>),
 * <code>analyze.scan.scancode.service.url</code> (base URL of the service; when the settings do not
 * hold it, the system property of the same name, else <code>http://127.0.0.1:8000/</code>).
 */
public class ScanCodeSupport {

    private static final Logger LOG = LoggerFactory.getLogger(ScanCodeSupport.class);

    public static final String KEY_DERIVED_LICENSES_SCANCODE = "Derived Licenses (ScanCode)";

    public static final String PROPERTY_SERVICE_URL = "analyze.scan.scancode.service.url";

    private static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8000/";

    private final PropertyProvider propertyProvider;

    public ScanCodeSupport(PropertyProvider propertyProvider) {
        this.propertyProvider = propertyProvider;
    }

    /**
     * Scans the folder (if enabled and no result exists or overwrite is set) and sets
     * <code>Derived Licenses (ScanCode)</code> from the result.
     *
     * @param artifact  the artifact; its id names the result file
     * @param folder    the folder (or file) to scan
     * @param resultDir the folder receiving <code>&lt;id&gt;_scancode.json</code>
     * @throws IOException if the service refuses the scan or its result does not appear in time
     */
    public void execute(Artifact artifact, File folder, File resultDir) throws IOException {
        if (!propertyProvider.isProperty("analyze.scan.scancode.enabled", "true", "false")) {
            return;
        }

        final String clientType = propertyProvider.getProperty("analyze.scan.scancode.clientType", "service");
        // The client type is compared trimmed and ignoring case, so " Service " is accepted.
        if (!"service".equalsIgnoreCase(clientType.trim())) {
            LOG.warn("ScanCode client type [{}] is not supported; use [service]. Skipping ScanCode for [{}].", clientType, artifact.getId());
            return;
        }

        // The stem comes from MetaScanSupport.deriveResultFileName, so it follows the naming of
        // the other per-artifact result files.
        final File resultFile = new File(resultDir, MetaScanSupport.deriveResultFileName(artifact.getId()) + "_scancode.json");

        final boolean scan = !resultFile.exists()
                || propertyProvider.isProperty("analyze.scan.scancode.overwrite", "true", "false");
        if (scan) {
            // The folder exists before the service is told to write the result file into it.
            FileUtils.forceMkdir(resultDir);
            final String serviceUrl = getServiceUrl();
            LOG.info("Scanning [{}] with the ScanCode service at [{}].", folder.getAbsolutePath(), serviceUrl);
            // Absolute paths are passed because the service receives them as plain strings and not
            // relative to this process's working directory.
            createClient(serviceUrl).scan(folder.getAbsolutePath(), resultFile.getAbsolutePath());
        }

        // A fresh scan always sets the licences again. Without one, an existing value is kept
        // unless parse.overwrite is set, and an empty value is filled from the stored result.
        final boolean parse = scan
                || propertyProvider.isProperty("analyze.scan.scancode.parse.overwrite", "true", "false")
                || StringUtils.isEmpty(artifact.get(KEY_DERIVED_LICENSES_SCANCODE));
        if (parse) {
            final Map<String, List<String>> licenseFileMap = new HashMap<>();
            new ScanCodeParser().parseScanCodeResult(FileUtils.readFileToString(resultFile, StandardCharsets.UTF_8),
                    licenseFileMap, new HashMap<>(), new HashMap<>());
            artifact.set(KEY_DERIVED_LICENSES_SCANCODE, InventoryUtils.joinLicenses(new TreeSet<>(licenseFileMap.keySet())));
        }
    }

    private String getServiceUrl() {
        // Precedence is the settings first, then the system property, then the default.
        String url = propertyProvider.getProperty(PROPERTY_SERVICE_URL, System.getProperty(PROPERTY_SERVICE_URL, DEFAULT_SERVICE_URL)).trim();
        // the service's paths are relative to the base URL, which therefore ends with a slash
        return url.endsWith("/") ? url : url + "/";
    }

    private ScanCodeClient createClient(String serviceUrl) {
        // A new client is built for each scan from the resolved URL.
        final ScanCodeBackend backend = new ScanCodeDefaultBackend(ScanCodeService.create(serviceUrl), ScanCodeService.getErrorConverter(serviceUrl));
        return new ScanCodeHttpClient(backend, new AwaitConclusionStrategy());
    }
}
