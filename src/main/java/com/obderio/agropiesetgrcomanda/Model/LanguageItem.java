package com.obderio.agropiesetgrcomanda.Model;

/**
 * A row of the language spinner: the name shown and the code stored as lang.
 */
public class LanguageItem {
    private final String language;
    private final String lang;

    public LanguageItem(String language, String lang) {
        this.language = language;
        this.lang = lang;
    }

    public String getLanguage() {
        return language;
    }

    public String getLang() {
        return lang;
    }
}
