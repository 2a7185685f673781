/*
 * Builds a two-slice pie chart with JFreeChart and checks how GeneratedSvgChart writes it. A named
 * chart is written as <name>.svg into the given directory, sized 430 by 320, with labels of the
 * form "name: value (percentage)". A chart named timeline_cve produces no file, and a builder
 * given no name throws IllegalStateException.
 */
package com.meltelin.artifact.enrichment.other.chart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedSvgChartTest {

    @TempDir
    File dir;

    private static JFreeChart severityPie() {
        final DefaultPieDataset<String> dataset = new DefaultPieDataset<>();
        // High 3 and Low 2 give High a share of 3 / 5 = 60%, which the label assertion expects.
        dataset.setValue("High", 3);
        dataset.setValue("Low", 2);
        return ChartFactory.createPieChart("Severity", dataset);
    }

    @Test
    void writesNamedChartAsSvgWithLabels() throws Exception {
        final GeneratedSvgChart chart = new GeneratedChartBuilder()
                .setjFreeChart(severityPie())
                .setjFreeChartName("cvss_severity")
                .createGeneratedChart();

        // The charts subdirectory does not exist yet; the file is expected inside it afterwards,
        // so writeSvgTo creates the directory.
        chart.writeSvgTo(new File(dir, "charts"));

        final File svg = new File(dir, "charts/cvss_severity.svg");
        assertTrue(svg.isFile());
        final String content = Files.readString(svg.toPath(), StandardCharsets.UTF_8);
        assertTrue(content.contains("<svg"));
        assertTrue(content.contains("width='430.0' height='320.0'"));
        // pie section label "name: value (percentage)", wrapped in the label box
        assertTrue(content.contains("High: 3") && content.contains("(60%)"));
    }

    @Test
    void timelineChartIsNotWritten() {
        // Same chart as before, but named timeline_cve; the name alone must keep it from being
        // written.
        new GeneratedChartBuilder().setjFreeChart(severityPie()).setjFreeChartName("timeline_cve")
                .createGeneratedChart().writeSvgTo(dir);

        assertFalse(new File(dir, "timeline_cve.svg").exists());
    }

    @Test
    void halfConfiguredChartIsRejected() {
        // A chart with no name set must fail when it is created, not later when it is written.
        assertThrows(IllegalStateException.class,
                () -> new GeneratedChartBuilder().setjFreeChart(severityPie()).createGeneratedChart());
    }
}
