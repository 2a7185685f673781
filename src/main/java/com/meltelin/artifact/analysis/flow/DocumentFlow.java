/*
 * Turns the rows of a document control workbook into plain-text license notices, one file per row.
 * process reads the control rows, resolves each row's pattern to scanner output inventories, skips
 * rows whose document is newer than all of its inputs, and passes the rest to generate. The
 * reference inventory is read at most once per call and shared by every document of that call.
 * generate merges the matched inventories, applies curation and derived licenses, and writes a
 * component list followed by the license texts, going through a temp file when a temp dir is set.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.workbench.ProjectInventoryFilter;
import com.meltelin.artifact.terms.model.LicenseTextEntry;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.flow.common.AbstractFlow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates license notices from the scanner output inventories, as the document control file
 * asks for. The control file is a workbook; its first sheet has the column names in the first row
 * and one row per document:
 * <ul>
 *     <li>{@value #KEY_DOCUMENT}: file name of the document in the publish dir (required),</li>
 *     <li>{@value #KEY_SCANNER_INVENTORY}: file name pattern ({@code *} and {@code ?}) of the
 *     scanner output inventories the document covers (required),</li>
 *     <li>{@value #KEY_TITLE}: heading of the document (optional; default the document name).</li>
 * </ul>
 * A document is a text file: the artifacts of the matching inventories with their licenses, then
 * the text of every license. The artifacts are completed from the reference inventory (curated
 * license, component, version) and take the licenses the scan derived where no license is
 * curated. A document is generated again only when the control file or one of its inventories is
 * newer than it; a row without matching inventory gives no document.
 */
public class DocumentFlow extends AbstractFlow {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentFlow.class);

    public static final String KEY_DOCUMENT = "Document";
    public static final String KEY_SCANNER_INVENTORY = "Scanner Inventory";
    public static final String KEY_TITLE = "Title";

    public void process(DocumentFlowParam param) throws IOException {
        final File documentControlFile = param.getDocumentControlFile();
        // A missing control file is a normal case rather than an error: the call returns without
        // producing any output.
        if (documentControlFile == null || !documentControlFile.isFile()) {
            LOG.debug("No document control file [{}]; no documents to generate.", documentControlFile);
            return;
        }

        // Read only when the first row actually needs generating, so a run in which every document
        // is up to date never loads it; the later rows reuse it.
        Inventory referenceInventory = null;
        for (Map<String, String> row : readDocumentControl(documentControlFile)) {
            final String documentName = row.get(KEY_DOCUMENT);
            final String inventoryPattern = row.get(KEY_SCANNER_INVENTORY);
            // Rows without a document name or an inventory pattern are skipped silently; both
            // values are trimmed below, so surrounding whitespace in the cells does no harm.
            if (!StringUtils.hasText(documentName) || !StringUtils.hasText(inventoryPattern)) {
                continue;
            }

            final List<File> inventoryFiles = findScannerInventories(param, inventoryPattern.trim());
            if (inventoryFiles.isEmpty()) {
                continue;
            }

            final File documentFile = new File(param.getResultTargetDir(), documentName.trim());
            // The newest input starts at the control file, so editing the control file regenerates
            // every document. E.g. control file at 100, inventories at 150 and 120, document at
            // 160: the newest input is 150, and 160 > 150 skips the row; a document at exactly 150
            // is regenerated, because the comparison is strict.
            long newestInput = documentControlFile.lastModified();
            for (File inventoryFile : inventoryFiles) {
                newestInput = Math.max(newestInput, inventoryFile.lastModified());
            }
            if (documentFile.isFile() && documentFile.lastModified() > newestInput) {
                continue;
            }

            if (referenceInventory == null) {
                referenceInventory = readReferenceInventory(param);
            }
            final String title = StringUtils.hasText(row.get(KEY_TITLE)) ? row.get(KEY_TITLE).trim() : documentName.trim();
            generate(param, title, inventoryFiles, referenceInventory, documentName.trim());
            LOG.info("Document [{}] generated from {}.", documentFile.getAbsolutePath(), inventoryFiles);
        }
    }

    /**
     * Only the first sheet is read. Its first row is the header, and each later non-null row
     * becomes a map from trimmed header text to cell text as DataFormatter displays it. Value
     * cells are not trimmed here, so callers trim them. A header column with no cell in a row
     * leaves that key absent, and a repeated header name keeps the later column. A sheet without a
     * header row yields no rows.
     */
    private List<Map<String, String>> readDocumentControl(File documentControlFile) throws IOException {
        final List<Map<String, String>> rows = new ArrayList<>();
        final DataFormatter formatter = new DataFormatter();
        // The third argument opens the workbook read-only so the control file is left untouched;
        // the null is the absent password.
        try (Workbook workbook = WorkbookFactory.create(documentControlFile, null, true)) {
            final Sheet sheet = workbook.getSheetAt(0);
            final Row header = sheet.getRow(sheet.getFirstRowNum());
            if (header == null) {
                return rows;
            }
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                final Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                final Map<String, String> values = new LinkedHashMap<>();
                for (Cell cell : header) {
                    final Cell valueCell = row.getCell(cell.getColumnIndex());
                    if (valueCell != null) {
                        values.put(formatter.formatCellValue(cell).trim(), formatter.formatCellValue(valueCell));
                    }
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * Lists the scanner output dir with the configured output pattern, then keeps the relative
     * paths that also match the row's pattern. wildcardMatch compares the whole relative path
     * case-sensitively, so a pattern for files in subfolders must include the folder part.
     */
    private List<File> findScannerInventories(DocumentFlowParam param, String inventoryPattern) {
        final List<File> files = new ArrayList<>();
        final String[] paths = FileUtils.scanDirectoryForFiles(param.getScannerOutputDir(),
                new String[]{param.getScannerInventoryOutputPattern()});
        for (String path : paths) {
            if (FilenameUtils.wildcardMatch(path, inventoryPattern)) {
                files.add(new File(param.getScannerOutputDir(), path));
            }
        }
        return files;
    }

    private Inventory readReferenceInventory(DocumentFlowParam param) throws IOException {
        // Without both a dir and an include pattern, the documents are filtered against an empty
        // reference inventory.
        if (param.getReferenceInventoryDir() == null || param.getReferenceInventoryIncludes() == null) {
            return new Inventory();
        }
        return InventoryUtils.readInventory(param.getReferenceInventoryDir(), param.getReferenceInventoryIncludes());
    }

    private void generate(DocumentFlowParam param, String title, List<File> inventoryFiles,
                          Inventory referenceInventory, String documentName) throws IOException {
        final Inventory inventory = new Inventory();
        final InventoryReader reader = new InventoryReader();
        // All matched inventories are collected into one before duplicates are merged and the
        // artifacts sorted, so an artifact found in several inventories is listed once.
        for (File inventoryFile : inventoryFiles) {
            inventory.getArtifacts().addAll(reader.readInventory(inventoryFile).getArtifacts());
        }
        inventory.mergeDuplicates();
        inventory.sortArtifacts();

        // Initialized for each document before filtering, with the same normalization metadata
        // that marker removal uses below.
        InventoryUtils.initialize(param.getNormalizationMetaData());
        final ProjectInventoryFilter projectInventoryFilter = new ProjectInventoryFilter();
        projectInventoryFilter.setEnableApplyCurationData(true);
        projectInventoryFilter.setEnableUseDerivedLicense(true);
        projectInventoryFilter.process(inventory, referenceInventory);

        final StringBuilder document = new StringBuilder();
        heading(document, title, '=');
        final List<String> inventoryNames = new ArrayList<>();
        inventoryFiles.forEach(f -> inventoryNames.add(f.getName()));
        document.append("Generated from: ").append(String.join(", ", inventoryNames)).append("\n\n");

        heading(document, "Components", '-');
        // The TreeSet keeps each license token once, in sorted order, across all artifacts; this
        // order becomes the order of the license sections.
        final TreeSet<String> licenses = new TreeSet<>();
        for (Artifact artifact : inventory.getArtifacts()) {
            document.append(artifact.getId());
            // The component is added in brackets only when it is set and differs from the id, with
            // the version appended when present; e.g. id foo-1.2.jar, component foo, version 1.2
            // gives "foo-1.2.jar (foo 1.2): " followed by the license.
            if (StringUtils.hasText(artifact.getComponent()) && !artifact.getComponent().equals(artifact.getId())) {
                document.append(" (").append(artifact.getComponent());
                if (StringUtils.hasText(artifact.getVersion())) {
                    document.append(' ').append(artifact.getVersion());
                }
                document.append(')');
            }
            final String license = artifact.getLicense();
            document.append(": ").append(StringUtils.hasText(license) ? license : "no license identified").append('\n');
            licenses.addAll(InventoryUtils.tokenizeLicense(license, false, false));
        }
        document.append('\n');

        final List<String> licenseList = new ArrayList<>(licenses);
        // Markers are removed before the text lookup, so the section headings and the keys passed
        // to the provider are plain license names.
        InventoryUtils.removeMarkers(licenseList, param.getNormalizationMetaData());
        final LicenseTextProvider licenseTextProvider = param.getLicenseTextProvider();
        // With no provider or no license the map is empty, so the provider is never asked with an
        // empty list and every section falls back to the placeholder text.
        final Map<String, LicenseTextEntry> licenseTexts = licenseTextProvider == null || licenseList.isEmpty()
                ? Collections.emptyMap() : licenseTextProvider.resolve(licenseList);

        heading(document, "Licenses", '-');
        for (String license : licenseList) {
            heading(document, license, '~');
            final LicenseTextEntry entry = licenseTexts.get(license);
            if (entry != null && StringUtils.hasText(entry.getLicenseText())) {
                document.append(entry.getLicenseText().trim());
            } else {
                document.append("(license text not available)");
            }
            document.append("\n\n");
        }

        // written aside first, so that the publish dir never holds a partial document
        final File documentFile = new File(param.getResultTargetDir(), documentName);
        // The temp file uses the same relative name below the temp dir; without a temp dir the
        // document is written straight to the publish dir.
        final File tempFile = param.getTempBaseDir() == null ? null : new File(param.getTempBaseDir(), documentName);
        final File writtenFile = tempFile != null ? tempFile : documentFile;
        FileUtils.forceMkdirParent(writtenFile);
        Files.writeString(writtenFile.toPath(), document.toString(), StandardCharsets.UTF_8);
        if (tempFile != null) {
            FileUtils.forceMkdirParent(documentFile);
            // REPLACE_EXISTING lets a regenerated document take the place of the older one.
            Files.move(tempFile.toPath(), documentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Underlines the text with the given character repeated to the text's length and ends with a
     * blank line; e.g. "Licenses" with '-' gets eight dashes.
     */
    private static void heading(StringBuilder document, String text, char underline) {
        document.append(text).append('\n').append(String.valueOf(underline).repeat(text.length())).append("\n\n");
    }
}
