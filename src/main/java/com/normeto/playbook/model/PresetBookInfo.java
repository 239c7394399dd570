/*
 * Extends BookInfo with one more string, the cover of a preset book.
 */
package com.normeto.playbook.model;

public class PresetBookInfo extends BookInfo {

    private String assetCover;

    public String getAssetCover () {
        return assetCover;
    }

    public void setAssetCover (String assetCover) {
        this.assetCover = assetCover;
    }
}
