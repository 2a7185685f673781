package org.meltelin.core.util;

import java.util.Locale;

/**
 * Stand-in for the maker's core colour palette (outside code that cannot be had): the named colours of the
 * generated HTML documents, published as CSS custom properties (for example {@code var(--strong-red)}).
 */
public enum ColorScheme {

    STRONG_BLUE("#0d6efd"),
    STRONG_RED("#dc3545"),
    STRONG_YELLOW("#ffc107"),
    STRONG_LIGHT_ORANGE("#fd9843");

    private final String hex;

    ColorScheme(String hex) {
        this.hex = hex;
    }

    /**
     * @return the name of the CSS custom property without the leading dashes, e.g. {@code strong-light-orange}
     */
    public String getCssRootName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * @return a CSS rule that declares every colour of the scheme as custom property on {@code :root}
     */
    public static String cssRoot() {
        final StringBuilder css = new StringBuilder(":root{");
        for (ColorScheme color : values()) {
            css.append("--").append(color.getCssRootName()).append(':').append(color.hex).append(';');
        }
        return css.append('}').toString();
    }
}
