/*
 * Collects a dashboard dialog's settings and child content and renders them into one HTML div. The
 * setters and with must be called before generateContent or getSidebarElement, since both read the
 * fields only at call time. getSidebarElement links a sidebar entry to the dialog through the same
 * id that generateContent puts on the outer element.
 */
package com.meltelin.artifact.analysis.dashboard;

import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static j2html.TagCreator.div;
import static j2html.TagCreator.h2;
import static j2html.TagCreator.rawHtml;
import static j2html.TagCreator.script;
import static j2html.TagCreator.span;

/**
 * A dialog of the dashboard, opened with {@code openModal(id)} and closed with {@code closeAllModals()}. The
 * outer element (class {@code modal}) covers the page, a click on it closes the dialog. With an active toggle key
 * (a {@code KeyboardEvent.code} such as {@code KeyL}) the key opens and closes the dialog.
 */
public class Modal {

    /**
     * The chosen size only sets a CSS class on the inner dialog element.
     */
    public enum Size {
        NORMAL("modal-normal"),
        LARGE("modal-large");

        private final String cssClass;

        Size(String cssClass) {
            this.cssClass = cssClass;
        }
    }

    private String id;
    private String title;
    private boolean showInSidebar = true;
    private String toggleKey;
    /**
     * The key script is emitted only when this flag is set and a toggle key is given. Setting the
     * key alone has no effect.
     */
    private boolean toggleKeyActive;
    private Size size = Size.NORMAL;
    private SvgIcon svgIcon;
    private final List<DomContent> contents = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowInSidebar() {
        return showInSidebar;
    }

    public void setShowInSidebar(boolean showInSidebar) {
        this.showInSidebar = showInSidebar;
    }

    public String getToggleKey() {
        return toggleKey;
    }

    public void setToggleKey(String toggleKey) {
        this.toggleKey = toggleKey;
    }

    public void setToggleKeyActive(boolean toggleKeyActive) {
        this.toggleKeyActive = toggleKeyActive;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setSvgIcon(SvgIcon svgIcon) {
        this.svgIcon = svgIcon;
    }

    public Modal with(DomContent... content) {
        // Content is appended in call order after the title. Returning this allows chained calls.
        contents.addAll(Arrays.asList(content));
        return this;
    }

    /**
     * @return the sidebar entry that opens this dialog, with the dialog's title and icon
     */
    public SidebarElement getSidebarElement() {
        // The id is placed inside a JavaScript string, so it must match the id generateContent
        // sets on the outer div.
        return new SidebarElement(title, svgIcon, "openModal('" + id + "');");
    }

    public DivTag generateContent() {
        // The "×" span closes every open dialog, not only this one. A null title renders as an
        // empty heading.
        final DivTag dialog = div().withClasses("modal-content", "card-design", size.cssClass).with(
                span(rawHtml("&times;")).withClasses("modal-close", "clickable").attr("onclick", "closeAllModals();"),
                h2(title == null ? "" : title).withClass("modal-title"));
        contents.forEach(dialog::with);

        // The outer div carries the id that openModal and the key script look up.
        final DivTag modal = div().withId(id).withClass("modal").with(dialog);
        if (toggleKeyActive && toggleKey != null) {
            // The key is ignored when a modifier key is held or the focus is in an input, textarea
            // or select. Otherwise it closes all dialogs if this one is shown and opens it if its
            // computed display is none.
            modal.with(script(rawHtml("document.addEventListener('keydown', function (event) {\n" +
                    "    if (event.code !== '" + toggleKey + "' || event.altKey || event.ctrlKey || event.metaKey) return;\n" +
                    "    const target = event.target.tagName;\n" +
                    "    if (target === 'INPUT' || target === 'TEXTAREA' || target === 'SELECT') return;\n" +
                    "    if (getComputedStyle(document.getElementById('" + id + "')).display !== 'none') closeAllModals();\n" +
                    "    else openModal('" + id + "');\n" +
                    "});")));
        }
        return modal;
    }
}
