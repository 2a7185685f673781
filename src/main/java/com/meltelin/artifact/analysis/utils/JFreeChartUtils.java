package com.meltelin.artifact.analysis.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.svg.SVGGraphics2D;
import org.jfree.svg.SVGUtils;

/**
 * Styling and export helpers for JFreeChart charts that are embedded into generated documents.
 */
public abstract class JFreeChartUtils {

    /**
     * Alpha 0 makes this colour fully transparent, so its RGB part never shows.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Applies the font family and style to the chart title, subtitles, legend and (for pie charts)
     * the section labels; the size of each text element is kept relative to the given font size.
     */
    public static void setFont(JFreeChart chart, Font font) {
        if (chart.getTitle() != null) {
            // The title is bold and 1.2 times the base size, for example 12pt for a 10pt font.
            chart.getTitle().setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.2f));
        }
        for (int i = 0; i < chart.getSubtitleCount(); i++) {
            final Title subtitle = chart.getSubtitle(i);
            // Only text subtitles and legends are restyled; other subtitle kinds keep their fonts.
            if (subtitle instanceof TextTitle) {
                ((TextTitle) subtitle).setFont(font);
            } else if (subtitle instanceof LegendTitle) {
                ((LegendTitle) subtitle).setItemFont(font);
            }
        }
        if (chart.getPlot() instanceof PiePlot) {
            ((PiePlot<?>) chart.getPlot()).setLabelFont(font);
        }
    }

    /**
     * Makes the chart, plot and legend backgrounds transparent so the chart takes the colour of the
     * page it is placed on.
     */
    public static void setTransparentBackground(JFreeChart chart) {
        chart.setBackgroundPaint(TRANSPARENT);
        final Plot plot = chart.getPlot();
        plot.setBackgroundPaint(TRANSPARENT);
        // The plot fills its background with this alpha, so the plot area stays clear even if a
        // paint is set later.
        plot.setBackgroundAlpha(0f);
        // Charts without a legend return null here.
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(TRANSPARENT);
        }
    }

    /**
     * Removes the border around the chart and the outline around the plot area.
     */
    public static void removeChartOutline(JFreeChart chart) {
        chart.setBorderVisible(false);
        chart.getPlot().setOutlineVisible(false);
        if (chart.getLegend() != null) {
            // The legend frame would otherwise still draw a border after the chart border is
            // hidden.
            chart.getLegend().setFrame(org.jfree.chart.block.BlockBorder.NONE);
        }
    }

    /**
     * Sets the label format of a pie chart; charts of other kinds are left unchanged. The label is
     * made of the section name, the value and the percentage, as far as enabled, for example
     * "High: 3 (42%)".
     *
     * @param showName       show the section name
     * @param showValue      show the absolute value
     * @param showPercentage show the share of the total
     * @param background     background of the label boxes
     * @param foreground     text colour of the labels
     */
    public static void setPieChartLabelGenerator(JFreeChart chart, boolean showName, boolean showValue, boolean showPercentage,
                                                 Color background, Color foreground) {
        if (!(chart.getPlot() instanceof PiePlot)) {
            return;
        }
        final PiePlot<?> plot = (PiePlot<?>) chart.getPlot();

        final StringBuilder format = new StringBuilder();
        if (showName) {
            format.append("{0}");
        }
        if (showValue) {
            // A separator is only added after an earlier part. All three give "{0}: {1} ({2})",
            // value and percentage alone give "{1} ({2})", and none gives an empty format.
            format.append(format.length() > 0 ? ": {1}" : "{1}");
        }
        if (showPercentage) {
            format.append(format.length() > 0 ? " ({2})" : "{2}");
        }

        // {1} uses the default locale's number format, and {2} a whole percent, so a share of
        // 0.416 prints as "42%".
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator(format.toString(),
                NumberFormat.getNumberInstance(), new DecimalFormat("0%")));
        plot.setLabelBackgroundPaint(background);
        plot.setLabelPaint(foreground);
        // Null outline and shadow paints mean no outline and no shadow is drawn around the label
        // boxes.
        plot.setLabelOutlinePaint(null);
        plot.setLabelShadowPaint(null);
    }

    /**
     * Draws the chart at the given size and writes it as SVG file.
     */
    public static void writeGraphToFile(JFreeChart chart, File file, int width, int height) throws IOException {
        final SVGGraphics2D graphics = new SVGGraphics2D(width, height);
        // The drawing area matches the canvas size, so the chart fills the SVG exactly.
        chart.draw(graphics, new Rectangle2D.Double(0, 0, width, height));
        SVGUtils.writeToSVG(file, graphics.getSVGElement());
    }
}
