package org.meltelin.common.notice.model;

/**
 * Stand-in for the maker's notice library (outside code that cannot be had): the project settings
 * notices are written for — the language of the notice texts (English unless set) and, if set,
 * how the source code is offered.
 */
public class ProjectContext {

    public enum LanguageMode {
        de_DE, en_US
    }

    public enum SourceMode {
        /** The source code is available on demand; each notice says so. */
        ON_DEMAND
    }

    private LanguageMode languageMode = LanguageMode.en_US;

    private SourceMode sourceMode;

    public LanguageMode getLanguageMode() {
        return languageMode;
    }

    public void setLanguageMode(LanguageMode languageMode) {
        this.languageMode = languageMode;
    }

    public SourceMode getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(SourceMode sourceMode) {
        this.sourceMode = sourceMode;
    }
}
