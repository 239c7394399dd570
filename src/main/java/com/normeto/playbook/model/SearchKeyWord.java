/*
 * A plain bean whose two strings stay null until their setters run. The text shown and the keyword
 * searched are stored apart, so they may differ.
 */
package com.normeto.playbook.model;

/**
 * A suggested search: the text shown and the keyword searched when it is tapped.
 */
public class SearchKeyWord {
    private String display;
    private String keyword;

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
