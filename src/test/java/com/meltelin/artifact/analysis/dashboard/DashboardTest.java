/*
 * Checks that a dashboard with two sheets writes one HTML page that registers both sheets, carries
 * the sheet-switching script and the modal styles, and embeds the Chart.js bundle only while that
 * option is enabled.
 */
package com.meltelin.artifact.analysis.dashboard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardTest {

    @Test
    void writesPageWithBothSheetsAndTheScriptsItNeeds(@TempDir File dir) throws IOException {
        final Dashboard dashboard = new Dashboard();
        dashboard.addSheet(new Sheet("first"));
        dashboard.addSheet(new Sheet("second"));
        dashboard.setChartJsEnabled(true);

        final File page = new File(dir, "dashboard.html");
        dashboard.generateIntoFile(page);
        // a second run replaces the page instead of adding a second document to it
        dashboard.generateIntoFile(page);
        final String html = Files.readString(page.toPath());

        // The first and last positions of the doctype are equal only when it occurs once, so the
        // second generateIntoFile call overwrote the page rather than appending to it.
        Assertions.assertEquals(html.indexOf("<!DOCTYPE html>"), html.lastIndexOf("<!DOCTYPE html>"));
        Assertions.assertTrue(html.contains("sheetsMap.set('first'") && html.contains("sheetsMap.set('second'"));
        Assertions.assertTrue(html.contains("function showSheet(") && html.contains(".modal{"));
        Assertions.assertTrue(html.contains("Chart.js v4.4.1"));

        dashboard.setChartJsEnabled(false);
        // generate().render() builds the page in memory without writing a file, so the disabled
        // state can be checked directly.
        Assertions.assertFalse(dashboard.generate().render().contains("Chart.js v4.4.1"));
    }
}
