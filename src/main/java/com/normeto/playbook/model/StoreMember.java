/*
 * Gson model of one store member, plus Members, the wrapper that matches the list response. Every
 * field is filled from the JSON key named in its annotation. Only alias has a setter, so it is the
 * one field a caller can change after parsing.
 */
package com.normeto.playbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a book store member as the members list sends it.
 */
public class StoreMember {
    @SerializedName("id")
    private int id;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("headimgurl")
    private String headImgUrl;
    /**
     * The name the store owner gave the member; may be null or empty.
     */
    @SerializedName("alias")
    private String alias;
    /**
     * Join time in epoch seconds.
     */
    @SerializedName("joined_at")
    private int joinedAt;
    /**
     * How often the member opened the app.
     */
    @SerializedName("open_num")
    private int openNum;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getJoinedAt() {
        return joinedAt;
    }

    public int getOpenNum() {
        return openNum;
    }

    /**
     * Matches a JSON object whose "members" array holds the members.
     */
    public static class Members {
        /**
         * members is null when the key is missing, while an empty JSON array gives an empty list.
         */
        @SerializedName("members")
        public List<StoreMember> members;
    }
}
