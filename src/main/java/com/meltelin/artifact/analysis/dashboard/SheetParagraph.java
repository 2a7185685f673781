package com.meltelin.artifact.analysis.dashboard;

import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static j2html.TagCreator.div;
import static j2html.TagCreator.h2;

/**
 * A titled part of a sheet. Paragraphs with an identifier can be shown and hidden by the reader in the display
 * settings of the dashboard; the secure identifier is the form of the identifier used in HTML ids, class names
 * and scripts.
 */
public class SheetParagraph {

    private String title;
    private String identifier;
    private final List<DomContent> contents = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the identifier in lower case with every run of other characters than letters and digits replaced by
     * a dash, or null if the paragraph has no identifier
     */
    public String getSecureIdentifier() {
        // A paragraph without an identifier has no secure form and gets no extra class.
        if (identifier == null) {
            return null;
        }
        // Locale.ROOT keeps the result independent of the default locale. "Code Smells!" gives
        // "code-smells-". Letters outside a to z become dashes too. Different identifiers can
        // collide: "A B" and "a-b" both give "a-b".
        return identifier.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    public SheetParagraph with(DomContent... content) {
        contents.addAll(Arrays.asList(content));
        return this;
    }

    public DivTag generateContent() {
        final String secureIdentifier = getSecureIdentifier();
        // The extra class sheet-paragraph-<id> is what showing and hiding the paragraph targets.
        final DivTag paragraph = secureIdentifier == null
                ? div().withClass("sheet-paragraph")
                : div().withClasses("sheet-paragraph", "sheet-paragraph-" + secureIdentifier);
        // Without a title, no heading is added.
        if (title != null) {
            paragraph.with(h2(title));
        }
        contents.forEach(paragraph::with);
        return paragraph;
    }
}
