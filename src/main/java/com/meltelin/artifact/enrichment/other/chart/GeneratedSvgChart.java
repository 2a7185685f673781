/*
 * Holds an optional JFreeChart with a file name, and an optional Chart.js chart with its element
 * id, canvas markup and JavaScript variable name, and renders each of them. The constructor binds
 * the Chart.js id to the canvas once, so generateChartJsChart can emit the canvas followed by a
 * script that finds that element by id. writeSvgTo restyles the JFreeChart and writes it as an SVG
 * file named after the chart, with a size chosen by the name's prefix. Each output method returns
 * quietly when the fields it needs are null.
 */
package com.meltelin.artifact.enrichment.other.chart;

import com.meltelin.artifact.analysis.utils.JFreeChartUtils;

import de.yanwittmann.j2chartjs.chart.Chart;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.DomContent;
import j2html.tags.UnescapedText;
import j2html.tags.specialized.CanvasTag;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import org.jfree.chart.JFreeChart;

public class GeneratedSvgChart {

    private final String chartJsChartId;
    private final Chart<?, ?, ?, ?> chartJsChart;
    private final String jFreeChartName;
    private final JFreeChart jFreeChart;
    private final DomContent canvasTag;
    private final String charJsChartJsVarName;

    GeneratedSvgChart(JFreeChart jFreeChart, String jFreeChartName, Chart<?, ?, ?, ?> chartJsChart, String chartJsChartId, ContainerTag<?> canvasOrParentTag, String charJsChartJsVarName) {
        this.jFreeChartName = jFreeChartName;
        this.jFreeChart = jFreeChart;
        this.chartJsChartId = chartJsChartId;
        this.chartJsChart = chartJsChart;

        if (canvasOrParentTag == null) {
            this.canvasTag = null;
        } else if (canvasOrParentTag instanceof CanvasTag) {
            this.canvasTag = canvasOrParentTag.withId(chartJsChartId);
        } else { // parent tag
            // A parent that already contains a canvas is flattened to raw HTML, and the id is
            // inserted into every "<canvas" occurrence. This is why the field is DomContent rather
            // than a tag.
            if (canvasOrParentTag.render().contains("<canvas")) {
                this.canvasTag = TagCreator.rawHtml(canvasOrParentTag.render().replace("<canvas", "<canvas id=\"" + chartJsChartId + "\""));
            } else {
                // Otherwise a new canvas carrying the id is appended as a child of the parent.
                this.canvasTag = canvasOrParentTag.with(TagCreator.canvas().withId(chartJsChartId));
            }
        }

        this.charJsChartJsVarName = charJsChartJsVarName;
    }

    public UnescapedText generateChartJsChart() {
        if (canvasTag == null || chartJsChartId == null || chartJsChart == null || charJsChartJsVarName == null) {
            return TagCreator.rawHtml("");
        }

        // With variable name c1 and id chart1, this produces the canvas followed by "var c1 = new
        // Chart(document.getElementById('chart1'), …)", where the second argument is the text
        // returned by build().
        return TagCreator.join(
                canvasTag,
                TagCreator.script(
                        TagCreator.rawHtml("var " + charJsChartJsVarName + " = " +
                                "new Chart(\n" +
                                "  document.getElementById('" + chartJsChartId + "'),\n" +
                                "  " + chartJsChart.build() + "\n" +
                                ");")
                ));
    }

    public void writeSvgTo(File dir) {
        if (dir == null) {
            return;
        }

        // mkdirs returns false if the directory appears between the two calls, so exists is
        // checked again. The directory is created even when no JFreeChart is set.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IllegalStateException("Could not create directory " + dir.getAbsolutePath());
        }

        if (jFreeChart == null || jFreeChartName == null) {
            return;
        }

        // These calls change the chart object itself, not a copy made for the file.
        JFreeChartUtils.setFont(jFreeChart, new Font("Helvetica", Font.PLAIN, 14));
        JFreeChartUtils.setTransparentBackground(jFreeChart);
        JFreeChartUtils.removeChartOutline(jFreeChart);
        JFreeChartUtils.setPieChartLabelGenerator(jFreeChart, true, true, true, new Color(242, 242, 242), new Color(45, 45, 45));

        final int width;
        final int height;
        // Timeline charts are restyled but return here before any file is written.
        if (jFreeChartName.startsWith("timeline_")) {
            width = 1600;
            height = 300;
            // timeline charts are not written to file
            return;
        } else if (jFreeChartName.startsWith("cvss_") || jFreeChartName.startsWith("overview_") || jFreeChartName.startsWith("vulnerability-overview-")) {
            width = 430;
            height = 320;
        } else {
            width = 640;
            height = 460;
        }

        final File targetFile = new File(dir, jFreeChartName + ".svg");
        try {
            JFreeChartUtils.writeGraphToFile(jFreeChart, targetFile, width, height);
        } catch (Exception e) {
            throw new RuntimeException("Failed to write SVG chart [" + jFreeChartName + "] to file " + targetFile.getAbsolutePath(), e);
        }
    }

    public String getChartJsChartId() {
        return chartJsChartId;
    }

    public Chart<?, ?, ?, ?> getChartJsChart() {
        return chartJsChart;
    }

    public String getJFreeChartName() {
        return jFreeChartName;
    }

    public JFreeChart getJFreeChart() {
        return jFreeChart;
    }

    public DomContent getCanvasTag() {
        return canvasTag;
    }

    public String getCharJsChartJsVarName() {
        return charJsChartJsVarName;
    }
}
