/*
 * Exposes a page's secret key, picture file path and picture resource id.
 */
package com.normeto.playbook.model;

public interface PicturePage {
    String getSecretKey();
    String getPicturePath();
    int getPictureRes();
}
