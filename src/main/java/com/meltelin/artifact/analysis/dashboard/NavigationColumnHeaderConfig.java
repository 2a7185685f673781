package com.meltelin.artifact.analysis.dashboard;

/**
 * A column of the dashboard navigation table: its name (also the key of the entries in the navigation rows),
 * an optional cell style, the alignment of the header and whether the column is left out when no row has data
 * in it.
 */
public class NavigationColumnHeaderConfig {

    /**
     * CSS class put on the column header, e.g. RIGHT gives text-right.
     */
    public enum Alignment {
        LEFT("text-left"),
        CENTER("text-center"),
        RIGHT("text-right");

        private final String cssClass;

        Alignment(String cssClass) {
            this.cssClass = cssClass;
        }

        public String cssClass() {
            return cssClass;
        }
    }

    private final String name;
    private final NavigationCellStyle styler;
    private final Alignment alignment;
    private final boolean hideIfNoData;

    /**
     * The name must equal the column key given to Sheet.addNavigationEntry, or the column finds no
     * entries in the rows.
     */
    public NavigationColumnHeaderConfig(String name, NavigationCellStyle styler, Alignment alignment, boolean hideIfNoData) {
        this.name = name;
        this.styler = styler;
        this.alignment = alignment;
        this.hideIfNoData = hideIfNoData;
    }

    public String getName() {
        return name;
    }

    public NavigationCellStyle getStyler() {
        return styler;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public boolean isHideIfNoData() {
        return hideIfNoData;
    }
}
