/*
 * Holds two strings that Gson reads from "key_for_android" and "qq".
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

public class QQGroupInfo {

    @SerializedName("key_for_android")
    private String key;
    @SerializedName("qq")
    private String qq;

    public String getKey () {
        return key;
    }

    public void setKey (String key) {
        this.key = key;
    }

    public String getQq () {
        return qq;
    }

    public void setQq (String qq) {
        this.qq = qq;
    }
}
