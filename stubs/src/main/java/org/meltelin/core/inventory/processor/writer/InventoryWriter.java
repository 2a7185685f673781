package org.meltelin.core.inventory.processor.writer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.InventorySerializationContext;
import org.meltelin.core.inventory.processor.model.SheetSerializationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.meltelin.core.inventory.processor.model.InventorySerializationContext.*;

/**
 * Stand-in for the maker's inventory writer (outside code that cannot be had). Writes an
 * inventory as {@code .xls} or {@code .xlsx} workbook or as {@code .ser} (Java serialization),
 * chosen by the file extension. Workbook layout: sheet {@code Artifacts}, first row the column
 * names, one row per artifact, each cell the attribute's text; the further sheets in the same
 * layout, only for the lists that hold rows. The column layout comes from the inventory's
 * serialization context where one was created for the sheet.
 */
public class InventoryWriter {

    public void writeInventory(Inventory inventory, File file) throws IOException {
        final String name = file.getName().toLowerCase();
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        if (name.endsWith(".ser")) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(inventory);
            }
            return;
        }
        final Workbook workbook;
        if (name.endsWith(".xlsx")) {
            workbook = new XSSFWorkbook();
        } else if (name.endsWith(".xls")) {
            workbook = new HSSFWorkbook();
        } else {
            throw new IOException("Unsupported inventory file format: " + file);
        }
        try (Workbook wb = workbook) {
            final InventorySerializationContext context = inventory.getSerializationContext();
            // the artifact sheet is always written, even when empty
            writeSheet(wb, SHEET_ARTIFACTS, inventory.getArtifacts(), context, true);
            writeSheet(wb, SHEET_LICENSE_DATA, inventory.getLicenseData(), context, false);
            writeSheet(wb, SHEET_LICENSE_META_DATA, inventory.getLicenseMetaData(), context, false);
            writeSheet(wb, SHEET_ASSETS, inventory.getAssetMetaData(), context, false);
            writeSheet(wb, SHEET_INVENTORY_INFO, inventory.getInventoryInfo(), context, false);
            writeSheet(wb, SHEET_REPORT_DATA, inventory.getReportData(), context, false);
            writeSheet(wb, SHEET_ADVISORIES, inventory.getAdvisoryMetaData(), context, false);
            for (String assessmentContext : inventory.getVulnerabilityMetaDataContexts()) {
                writeSheet(wb, vulnerabilitySheetName(assessmentContext),
                        inventory.getVulnerabilityMetaData(assessmentContext), context, false);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
    }

    private static void writeSheet(Workbook workbook, String sheetName, List<? extends AbstractModelBase> rows,
                                   InventorySerializationContext context, boolean always) {
        if (rows == null || (rows.isEmpty() && !always)) {
            return;
        }
        SheetSerializationContext layout = context.get(sheetName);
        if (layout == null) {
            layout = new SheetSerializationContext(rows);
        }
        final List<String> columns = layout.getColumns();

        final Sheet sheet = workbook.createSheet(sheetName);
        final Row header = sheet.createRow(0);
        for (int i = 0; i < columns.size(); i++) {
            header.createCell(i).setCellValue(columns.get(i));
        }
        int rowIndex = 1;
        for (AbstractModelBase model : rows) {
            final Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < columns.size(); i++) {
                final String value = layout.valueOf(model, columns.get(i));
                if (value != null) {
                    row.createCell(i).setCellValue(value);
                }
            }
        }
    }
}
