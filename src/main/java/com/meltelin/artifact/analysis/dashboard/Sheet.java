package com.meltelin.artifact.analysis.dashboard;

import j2html.tags.specialized.DivTag;

import java.util.ArrayList;
import java.util.List;

import static j2html.TagCreator.div;

/**
 * A content sheet of the dashboard: its paragraphs form the page shown when the sheet is selected, its
 * navigation row the line of the sheet in the navigation table.
 */
public class Sheet {

    private final String id;
    /**
     * The page is built from this live list, so paragraphs added through getParagraphs appear in
     * it.
     */
    private final List<SheetParagraph> paragraphs = new ArrayList<>();
    private final NavigationRow navigationRow = new NavigationRow();

    public Sheet(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<SheetParagraph> getParagraphs() {
        return paragraphs;
    }

    public NavigationRow getNavigationRow() {
        return navigationRow;
    }

    /**
     * Sets the value shown for this sheet in the given navigation column, replacing an earlier one.
     */
    public void addNavigationEntry(String column, Object value) {
        // The column style then gets null as its additional value.
        addNavigationEntry(column, value, null);
    }

    /**
     * Sets the value shown for this sheet in the given navigation column, replacing an earlier one; the additional
     * value is passed on to the cell style of the column.
     */
    public void addNavigationEntry(String column, Object value, Object additionalValue) {
        // The key is the column name; a second call for the same column replaces the entry.
        navigationRow.getEntries().put(column, new NavigationRow.Entry(value, additionalValue));
    }

    /**
     * @return the page of the sheet: its paragraphs in order
     */
    public DivTag getContent() {
        final DivTag content = div().withClass("sheet-content");
        // Paragraphs are rendered in list order.
        for (SheetParagraph paragraph : paragraphs) {
            content.with(paragraph.generateContent());
        }
        return content;
    }
}
