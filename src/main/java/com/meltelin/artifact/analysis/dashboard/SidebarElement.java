package com.meltelin.artifact.analysis.dashboard;

/**
 * A clickable entry of the dashboard sidebar: a title (shown as tooltip or text), an optional icon and the
 * JavaScript run on click.
 */
public class SidebarElement {

    private final String title;
    private final SvgIcon icon;
    private final String js;

    /**
     * Stores the arguments as given without checks; the icon is optional and may be null.
     */
    public SidebarElement(String title, SvgIcon icon, String js) {
        this.title = title;
        this.icon = icon;
        this.js = js;
    }

    public String getTitle() {
        return title;
    }

    public SvgIcon getIcon() {
        return icon;
    }

    public String getJs() {
        return js;
    }
}
