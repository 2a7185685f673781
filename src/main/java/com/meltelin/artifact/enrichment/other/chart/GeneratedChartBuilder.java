/*
 * Collects the parts of a chart that can be output as a JFreeChart SVG file, as a Chart.js canvas
 * with its script, or both, through chained setters that each return the same builder.
 * createGeneratedChart validates the two groups of fields separately and then hands every value to
 * the GeneratedSvgChart constructor. Nothing is reset after building, so one builder can create
 * several charts with the same values.
 */
package com.meltelin.artifact.enrichment.other.chart;

import de.yanwittmann.j2chartjs.chart.Chart;

import j2html.tags.ContainerTag;

import org.jfree.chart.JFreeChart;

public class GeneratedChartBuilder {

    private JFreeChart jFreeChart;
    private String jFreeChartName;

    private Chart<?, ?, ?, ?> chartJsChart;
    private String chartJsChartId;
    private ContainerTag<?> canvasOrParentTag; // can be a canvas tag or a parent tag of the canvas
    private String charJsChartJsVarName;

    public GeneratedChartBuilder setjFreeChart(JFreeChart jFreeChart) {
        this.jFreeChart = jFreeChart;
        return this;
    }

    public GeneratedChartBuilder setjFreeChartName(String jFreeChartName) {
        this.jFreeChartName = jFreeChartName;
        return this;
    }

    public GeneratedChartBuilder setChartJsChart(Chart<?, ?, ?, ?> chartJsChart) {
        this.chartJsChart = chartJsChart;
        return this;
    }

    public GeneratedChartBuilder setChartJsChartId(String chartJsChartId) {
        this.chartJsChartId = chartJsChartId;
        return this;
    }

    public GeneratedChartBuilder setCanvasOrParentTag(ContainerTag<?> canvasOrParentTag) {
        this.canvasOrParentTag = canvasOrParentTag;
        return this;
    }

    public GeneratedChartBuilder setCharJsChartJsVarName(String charJsChartJsVarName) {
        this.charJsChartJsVarName = charJsChartJsVarName;
        return this;
    }

    /**
     * Counts the non-null fields in each group. A partly filled group throws
     * IllegalStateException, and leaving both groups empty is allowed; such a chart's output
     * methods produce nothing.
     */
    public GeneratedSvgChart createGeneratedChart() {
        int jFreeChartAttributes = 0;
        if (jFreeChart != null) jFreeChartAttributes++;
        if (jFreeChartName != null) jFreeChartAttributes++;
        // A count of 1 fails here, for example a JFreeChart set without a name.
        if (jFreeChartAttributes != 0 && jFreeChartAttributes != 2) {
            throw new IllegalStateException("jFreeChart and jFreeChartName must either both be null or both be set");
        }

        int chartJsChartAttributes = 0;
        if (chartJsChart != null) chartJsChartAttributes++;
        if (chartJsChartId != null) chartJsChartAttributes++;
        if (canvasOrParentTag != null) chartJsChartAttributes++;
        if (charJsChartJsVarName != null) chartJsChartAttributes++;
        // Any count from 1 to 3 fails, so a Chart.js chart is rejected unless its id, its canvas
        // or parent tag and its variable name are all present.
        if (chartJsChartAttributes != 0 && chartJsChartAttributes != 4) {
            throw new IllegalStateException("chartJsChart, chartJsChartId, canvasOrParentTag and charJsChartJsVarName must either all be null or all be set");
        }

        return new GeneratedSvgChart(jFreeChart, jFreeChartName, chartJsChart, chartJsChartId, canvasOrParentTag, charJsChartJsVarName);
    }
}
