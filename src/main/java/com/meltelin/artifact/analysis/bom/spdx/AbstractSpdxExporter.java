package com.meltelin.artifact.analysis.bom.spdx;

import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.PatternHelper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.facade.SpdxApiFacade;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.library.ListedLicenses;
import org.spdx.library.SpdxModelFactory;

/**
 * Common part of the SPDX exporters: the export options, the attribute patterns read from the
 * option's pattern files, and the licenses referenced while mapping (each once), whose texts are
 * added to the document. A subclass writes the document of its SPDX version.
 */
public abstract class AbstractSpdxExporter {

    protected final NormalizationMetaData normalizationMetaData;

    protected final LicenseTextProvider licenseTextProvider;

    protected final ExportParameters exportParameters;

    protected final List<Pattern> includedAttributePatterns;

    protected final List<Pattern> excludedAttributePatterns;

    protected final Set<TermsMetaData> referencedLicenses = new HashSet<>();

    protected AbstractSpdxExporter(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider,
                                   ExportParameters exportParameters) {
        // The pattern files are read before any null check, so a null exportParameters fails here
        // with NullPointerException.
        this.includedAttributePatterns = PatternHelper.readPatternFile(exportParameters.getAttributeInclusionFile());
        this.excludedAttributePatterns = PatternHelper.readPatternFile(exportParameters.getAttributeExclusionFile());
        this.exportParameters = exportParameters;
        // normalizationMetaData must not be null; licenseTextProvider is not checked.
        this.normalizationMetaData = Objects.requireNonNull(normalizationMetaData);
        this.licenseTextProvider = licenseTextProvider;
    }

    /**
     * Exports the inventory to the file; without the include-assets option the assets and their
     * references are removed from the inventory first.
     */
    public void exportToSpdxDocument(Inventory inventory, File outFile, DocumentSpec documentSpec) {
        try {
            // A null outFile fails here. The parent directories are created before any other step,
            // so they remain even when the export later fails.
            FileUtils.createParentDirectories(Objects.requireNonNull(outFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // This changes the inventory passed in, and the caller sees the change after the export.
        if (!exportParameters.isIncludeAssets()) {
            InventoryUtils.removeAssetsAndReferences(inventory);
        }
        // registers the SPDX model versions with the library before any model object is created
        SpdxModelFactory.init();
        // as in the SPDX 2 export, the bundled license list is used instead of the one at spdx.org
        if (exportParameters.isUseLocalLicenseStore()) {
            // The system property is set for the whole JVM, and the reset affects every later user
            // of ListedLicenses. The reset is needed because the library reads the switch only
            // when the list is initialized.
            System.setProperty("org.spdx.useJARLicenseInfoOnly", "true");
            ListedLicenses.resetListedLicenses();
        }
        // getSpdxFormat falls back to JSON, so the format handed to the subclass is never null.
        createDocument(inventory, documentSpec, SpdxApiFacade.getSpdxFormat(documentSpec, exportParameters.isPrettyPrint()), outFile);
    }

    /**
     * Writes the SPDX document of the inventory to the file.
     */
    protected abstract void createDocument(Inventory inventory, DocumentSpec documentSpec, MultiFormatStore.Format spdxFormat, File outFile);
}
