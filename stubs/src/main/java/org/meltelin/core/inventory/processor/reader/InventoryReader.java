/*
 * Loads an Inventory from a file chosen by its extension: a .ser file is deserialized directly,
 * while an .xls or .xlsx workbook is opened read-only through Apache POI and each known sheet name
 * is routed to its list, with a sheet naming an assessment context going to that context's
 * vulnerability list and any other sheet skipped. readSheet takes a sheet's first row as the
 * column names and turns each later row into a model, setting only non-empty formatted cells under
 * a named column and dropping rows whose model reports no attributes.
 */
package org.meltelin.core.inventory.processor.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.InventoryInfo;
import org.meltelin.core.inventory.processor.model.LicenseData;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;
import org.meltelin.core.inventory.processor.model.ReportData;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.meltelin.core.inventory.processor.model.InventorySerializationContext.*;

/**
 * Stand-in for the maker's inventory reader (outside code that cannot be had). Reads an inventory
 * from an {@code .xls} or {@code .xlsx} workbook in the layout {@code InventoryWriter} writes, or
 * from a {@code .ser} file (Java serialization). Sheets with other names are ignored.
 */
public class InventoryReader {

    public Inventory readInventory(File file) throws IOException {
        final String name = file.getName().toLowerCase();
        if (name.endsWith(".ser")) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (Inventory) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException("Cannot read serialized inventory " + file + ": " + e.getMessage(), e);
            }
        }
        if (!name.endsWith(".xls") && !name.endsWith(".xlsx")) {
            throw new IOException("Unsupported inventory file format: " + file);
        }
        final Inventory inventory = new Inventory();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : workbook) {
                final String sheetName = sheet.getSheetName();
                switch (sheetName) {
                    case SHEET_ARTIFACTS: readSheet(sheet, inventory.getArtifacts(), Artifact::new); break;
                    case SHEET_LICENSE_DATA: readSheet(sheet, inventory.getLicenseData(), LicenseData::new); break;
                    case SHEET_LICENSE_META_DATA: readSheet(sheet, inventory.getLicenseMetaData(), LicenseMetaData::new); break;
                    case SHEET_ASSETS: readSheet(sheet, inventory.getAssetMetaData(), AssetMetaData::new); break;
                    case SHEET_INVENTORY_INFO: readSheet(sheet, inventory.getInventoryInfo(), InventoryInfo::new); break;
                    case SHEET_REPORT_DATA: readSheet(sheet, inventory.getReportData(), ReportData::new); break;
                    case SHEET_ADVISORIES: readSheet(sheet, inventory.getAdvisoryMetaData(), AdvisoryMetaData::new); break;
                    default:
                        final String assessmentContext = assessmentContextOf(sheetName);
                        if (assessmentContext != null) {
                            readSheet(sheet, inventory.getVulnerabilityMetaData(assessmentContext), VulnerabilityMetaData::new);
                        }
                }
            }
        }
        return inventory;
    }

    private static <T extends AbstractModelBase> void readSheet(Sheet sheet, List<T> target, Supplier<T> factory) {
        final DataFormatter formatter = new DataFormatter();
        final Row header = sheet.getRow(sheet.getFirstRowNum());
        if (header == null) {
            return;
        }
        final List<String> columns = new ArrayList<>();
        for (int i = 0; i < header.getLastCellNum(); i++) {
            final Cell cell = header.getCell(i);
            columns.add(cell == null ? null : formatter.formatCellValue(cell).trim());
        }
        for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
            final Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            final T model = factory.get();
            for (int i = 0; i < columns.size(); i++) {
                final String column = columns.get(i);
                final Cell cell = row.getCell(i);
                if (column == null || column.isEmpty() || cell == null) {
                    continue;
                }
                final String value = formatter.formatCellValue(cell);
                if (!value.isEmpty()) {
                    model.set(column, value);
                }
            }
            if (!model.getAttributes().isEmpty()) {
                target.add(model);
            }
        }
    }
}
