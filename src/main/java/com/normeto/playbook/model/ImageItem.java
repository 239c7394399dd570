/*
 * Adds an icon resource id to OperationItem; the id stays 0 until setImageRes is called.
 */
package com.normeto.playbook.model;

/**
 * An operation shown with an icon above its text.
 */
public class ImageItem extends OperationItem {
    private int imageRes;

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }
}
