/*
 * Drives DocumentFlow end to end. The test builds a document-control workbook that names one
 * document, a scan inventory that the output pattern finds, and a reference inventory. It then
 * checks the generated notice text, and checks that a rerun regenerates the output only when an
 * input is newer than it. The helpers build one-artifact inventories and join them.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.terms.model.LocalTermsMetaDataLicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class DocumentFlowTest {

    @TempDir
    Path tmp;

    @Test
    void generatesTheNoticeOnceAndAgainWhenTheScanIsNewer() throws Exception {
        final File documents = tmp.resolve("documents").toFile();
        documents.mkdirs();
        // Row 0 is the header. Row 1 maps app-notice.txt to the scanner inventories that match
        // *-app*, under the title that opens the document.
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(documents, "document-control.xlsx"))) {
            final Sheet sheet = workbook.createSheet("Documents");
            final String[][] rows = {{"Document", "Scanner Inventory", "Title"}, {"app-notice.txt", "*-app*", "App Notice"}};
            for (int r = 0; r < rows.length; r++) {
                final Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            workbook.write(out);
        }
        // alpha carries what the scan derived; beta is curated in the reference inventory by its SPDX id
        final File scan = tmp.resolve("scanner/output/license-scanner-inventory-app.xlsx").toFile();
        // The file name license-scanner-inventory-app.xlsx matches both the scanner output pattern
        // set below and the *-app* selector in the control sheet.
        new InventoryWriter().writeInventory(merge(inventory("alpha-1.0.jar", "Derived Licenses", "MIT License"),
                inventory("beta-2.0.jar", null, null)), scan);
        new InventoryWriter().writeInventory(inventory("beta-2.0.jar", "License", "Apache-2.0"),
                tmp.resolve("reference/inventory/reference.xlsx").toFile());

        final NormalizationMetaData nmd = new NormalizationMetaData(new File("example/tmd"));
        final DocumentFlowParam param = new DocumentFlowParam()
                .withDocumentControl(new File(documents, "document-control.xlsx"))
                .useScannerOutputDir(scan.getParentFile())
                .useScannerInventoryOutputPattern("license-scanner-inventory-*.xls*")
                .useTempBaseDir(new File(documents, "tmp"))
                .publishResultsTo(new File(documents, "output"))
                .using(nmd)
                .using(new LocalTermsMetaDataLicenseTextProvider(nmd))
                .withReferenceInventory(tmp.resolve("reference").toFile(), "inventory/*.xls*");

        new DocumentFlow().process(param);

        final Path document = documents.toPath().resolve("output/app-notice.txt");
        final String text = Files.readString(document);
        // The document starts with the Title from the control sheet, followed by one line per
        // artifact in the form id (component version): license. Component and version are not set
        // here, so the flow takes them from the file names.
        Assertions.assertTrue(text.startsWith("App Notice\n"), text);
        Assertions.assertTrue(text.contains("alpha-1.0.jar (alpha 1.0): MIT License\n"), text);
        Assertions.assertTrue(text.contains("beta-2.0.jar (beta 2.0): Apache License 2.0\n"), text);
        // The license texts follow the list: MIT is recognised by its grant sentence, and Apache
        // appears under its name with an underline of tildes.
        Assertions.assertTrue(text.contains("Permission is hereby granted"), text);
        Assertions.assertTrue(text.contains("Apache License 2.0\n~~~"), text);

        // output newer than control file and scan: left alone
        Files.writeString(document, "kept");
        // Ten seconds past the scan keeps the rewritten output newer than both the control file
        // and the scan, so the second run skips it.
        document.toFile().setLastModified(scan.lastModified() + 10_000);
        new DocumentFlow().process(param);
        Assertions.assertEquals("kept", Files.readString(document));

        // a newer scan: generated again
        scan.setLastModified(document.toFile().lastModified() + 10_000);
        new DocumentFlow().process(param);
        Assertions.assertTrue(Files.readString(document).contains("alpha-1.0.jar"));
    }

    /**
     * Builds an inventory holding one artifact. A null key leaves the artifact with only its id.
     */
    private static Inventory inventory(String id, String key, String value) {
        final Artifact artifact = new Artifact();
        artifact.setId(id);
        if (key != null) artifact.set(key, value);
        final Inventory inventory = new Inventory();
        inventory.getArtifacts().add(artifact);
        return inventory;
    }

    /**
     * Moves b's artifacts into a and returns a, which is changed in place.
     */
    private static Inventory merge(Inventory a, Inventory b) {
        a.getArtifacts().addAll(b.getArtifacts());
        return a;
    }
}
